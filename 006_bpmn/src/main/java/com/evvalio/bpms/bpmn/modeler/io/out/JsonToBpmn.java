/*
 * Converts the designer's JSON into a Definitions model through the registered DefinitionsHandler,
 * validates every node with BPMNValidate, then rewrites the first process's properties (group id,
 * version id and number, create and update metadata) according to the operate type and saves the
 * result through BPMNFile. jsonToBPMNFile returns a JSONObject the designer reads: "result" is
 * "success" or "failure", with either saved-definition details or a list of messages. processDefId
 * is shared state: when it is empty, the id of the first process fills it, and later calls on the
 * same instance keep that id. The static helpers count pools and build the BPMNDI diagram header.
 */
package com.evvalio.bpms.bpmn.modeler.io.out;

import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefVersionUtil;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.modeler.diagram.bpmndi.BPMNDiagramModel;
import com.evvalio.bpms.bpmn.modeler.diagram.bpmndi.BPMNPlaneModel;
import com.evvalio.bpms.bpmn.modeler.io.BPMNIOControl;
import com.evvalio.bpms.bpmn.modeler.io.handler.DefinitionsHandler;
import com.evvalio.bpms.bpmn.modeler.io.helper.BPMNFile;
import com.evvalio.bpms.bpmn.modeler.io.helper.JsonToBpmnUtil;
import com.evvalio.bpms.bpmn.modeler.model.Collaboration;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.evvalio.bpms.bpmn.modeler.model.Process;
import com.evvalio.bpms.bpmn.modeler.validate.BPMNValidate;
import com.evvalio.bpms.bpmn.modeler.validate.ValidateMessageModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.exception.BPMNDefException;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * 设计器JSON数据转存到BPMN文件的入口。<br>
 * 请基于这个类对外提供服务
 */

public class JsonToBpmn {
	private UserContext me;
	/**
	 * May be empty when constructed; it is then replaced by the first process id on the first
	 * conversion.
	 */
	private String processDefId;
	/**
	 * Only getJsonToBPMN reads this field, passing it to the handler; jsonToBPMNFile branches on
	 * its own operateType parameter instead.
	 */
	private String operateType = "";

	/**
	 * 设计器JSON数据转存到BPMN文件的入口。<br>
	 * 请基于这个类对外提供服务
	 * 
	 * @param me
	 *            当前用户上下文信息
	 * @param processDefId
	 *            流程定义的UUID
	 * @param operateType
	 *            操作类型
	 *            <ul>
	 *            <li>new 创建一个新的流程</li>
	 *            <li>edit|流程UUID 表示修改某流程</li>
	 *            <li>newversion|流程UUID|版本序号 表示发起流程新版本操作</li>
	 *            <li>update|需要更新的流程UUID 流程更新</li>
	 *            </ul>
	 */
	public JsonToBpmn(UserContext me, String processDefId, String operateType) {
		super();
		this.processDefId = processDefId;
		this.me = me;
		this.operateType = operateType;
	}

	/**
	 * @param isOnlyValidate
	 *            是否仅执行验证
	 */
	public JSONObject jsonToBPMNFile(String appId, String definitionStr, String operateType, boolean isAjax,
			boolean isOnlyValidate, String drawMessage) throws BPMNDefException {
		JSONObject map = new JSONObject();
		JSONObject definitionJson = JsonToBpmnUtil.strToJson(definitionStr);
		// appId is placed into the JSON before conversion so the handler can see it.
		definitionJson.put("appId", appId);
		Definitions definitions = this.getJsonToBPMN(definitionJson);
		LinkedList<ValidateMessageModel> validateResult = new LinkedList<ValidateMessageModel>();
		// Only the first process is used, so the definitions must contain at least one process or
		// get(0) throws.
		Process process = definitions.getProcesses().get(0);
		validateResult = BPMNValidate.getAllNodeValidateResult(validateResult, definitions);
		// 监测错误返回,并返回所有节点的错误信息
		if (validateResult.size() > 0) {
			// Messages are ordered by ValidateMessageModel's natural ordering before being
			// returned to the designer.
			Collections.sort(validateResult);
			map.put("result", "failure");
			map.put("processDefId", processDefId);
			map.put("processDefVersionId", process.getProcessExtensionModel().getProcessDef().getVersionId());
			map.put("validate", true);
			map.put("jsonList", UtilJson.parseArray(validateResult));
			return map;
		} else if (isOnlyValidate && validateResult.size() == 0) {
			map.put("result", "success");
			map.put("processDefId", processDefId);
			map.put("processDefVersionId", process.getProcessExtensionModel().getProcessDef().getVersionId());
			return map;
		}
		// A null or empty id falls back to the id of the first process, so the save, the cache
		// lookups and the response all use that id.
		if (this.processDefId == null || this.processDefId.equals("")) {
			processDefId = process.getId();
		}

		JSONObject properties = JSONObject.parseObject(process.getProperties());
		String versionId = processDefId;
		// Example: "edit|abc" sets versionId to "abc" and reduces operateType to "edit", while a
		// plain "edit" keeps versionId equal to processDefId.
		if (!operateType.equals("edit") && operateType.startsWith("edit")) {
			String[] array = operateType.split("\\|");
			versionId = array[1];
			operateType = "edit";
		}
		// 设计器发布流程时，流程组ID需要变化一下
		String processGroupId = "";
		// "newversion|..." also starts with "new", so it takes this branch too. The group id of
		// the first cached definition is reused, looked up by group id or, when that is empty, by
		// group name; only when none exists is a fresh object id generated.
		if (operateType.startsWith("new")) {
			String tmpProcessGroupId = UtilJson.optString(properties, "processGroupId");
			String tmpProcessGroupName = UtilJson.optString(properties, "processGroupName");
			List<ProcessDefinition> plist = null;
			if (tmpProcessGroupId.equals("")) {
				plist = ProcessDefCache.getInstance().getListOfGroupName(appId, tmpProcessGroupName);
			} else {
				plist = ProcessDefCache.getInstance().getListOfGroupId(appId, tmpProcessGroupId);
			}
			if (plist.size() == 0) {
				processGroupId = UUIDGener.getObjectId();
			} else {
				processGroupId = plist.get(0).getProcessGroupId();
			}
			properties.put("processGroupId", processGroupId);
		}

		// A missing or zero versionNo is read as 0 and treated as version 1.
		int processVer = properties.getIntValue("versionNo");
		if (processVer == 0) {
			processVer = 1;
		}
		// 设计器更新时按照version配置设置val:UUID
		if (operateType.startsWith("update")) {
			String[] array = operateType.split("\\|");
			// Example: "update|abc" makes the saved versionId "abc".
			versionId = array[1];
		}
		// 设计器二次发布流程版本时
		if (operateType.startsWith("newversion")) {
			// Example: "newversion|abc|3" gives versionId "abc" and version 4 and resets both
			// timestamps; a non-numeric third part throws NumberFormatException.
			String[] array = operateType.split("\\|");
			versionId = array[1];
			processVer = Integer.parseInt(array[2]) + 1;
			properties.put("versionNo", processVer);
			String currentTime = UtilDate.datetimeFormat(new Date());
			properties.put("createTime", currentTime);
			properties.put("updateTime", currentTime);
		}
		ProcessDefinition pdModel = ProcessDefCache.getInstance().getModel(processDefId);
		// -1 marks a definition absent from the cache, so the stored historyMaxVersion becomes 0
		// on a first save, and a cached value of 2 becomes 3.
		int historyMaxVersion = pdModel == null ? -1 : pdModel.getHistoryMaxVersion();
		// 首次保存时初始化创建信息，否则只更新修改信息
		if (historyMaxVersion == -1) {
			String currentTime = UtilDate.datetimeFormat(new Date());
			properties.put("createTime", currentTime);
			properties.put("createUser", me.getUID());
			properties.put("releaseTime", "");
			properties.put("releaseUser", "");
			properties.put("versionNo", 1);
			properties.put("processAdministrator", me.getUID());
			properties.put("versionId", processDefId);
			properties.put("versionStatus", 0);
			List<ProcessDefinition> tmpList = ProcessDefCache.getInstance().getListOfGroupId(appId,
					UtilJson.optString(properties, "processGroupId"));
			if (tmpList.size() > 0) {
				ProcessDefinition preModel = tmpList.get(0);
				properties.put("categoryName", preModel.getCategoryName());
			}
			// An empty group name replaces any category copied from the group with the
			// uncategorized label.
			if (UtilJson.optString(properties, "processGroupName").equals("")) {
				properties.put("categoryName", "未分类");
			}
		} else {
			properties.put("updateTime", UtilDate.datetimeFormat(new Date()));
			properties.put("updateUser", me.getUID());
		}

		properties.put("versionId", versionId);
		properties.put("historyMaxVersion", historyMaxVersion + 1);
		properties.put("versionNo", processVer);
		// Properties are written back as a string, so any later change to the JSONObject must be
		// followed by another setProperties call.
		process.setProperties(properties.toString());

		BPMNFile bpmnFile = BPMNFile.getInstance(appId, processDefId, me);
		// A null result means the save succeeded; otherwise it holds the messages to report. The
		// fourth argument is the negation of isAjax.
		LinkedList<HashMap<String, String>> result = bpmnFile.saveBPMN(appId, definitions, operateType, !isAjax,
				drawMessage);
		if (result == null) {
			// This branch reads the saved definition back from the cache four times and expects
			// getModel(processDefId) to be non-null after the save.
			map.put("result", "success");
			// 流程发布成功后返回流程Id
			map.put("processDefId", processDefId);
			// 将流程分类Id返回设计器
			map.put("processGroupId",
					ProcessDefCache.getInstance().getModel(processDefId).getProcessGroupId());
			map.put("processDefVersionId",
					ProcessDefCache.getInstance().getModel(processDefId).getVersionId());
			map.put("versionStatus",
					ProcessDefCache.getInstance().getModel(processDefId).getVersionStatus());
			map.put("version",
					ProcessDefCache.getInstance().getModel(processDefId).getVersionNo());
			map.put("processProperties", properties);
			String processShowTitle = "";
			// pdModel is the snapshot taken before saving; when it is null, a temporary definition
			// built from the submitted name and properties supplies the versioned title.
			if (pdModel == null) {
				ProcessDefinition unsavedDef = new ProcessDefinition();
				unsavedDef.setName(UtilJson.optString(definitionJson, "processName"));
				unsavedDef.setEngineType(properties.getIntValue("engineType"));
				unsavedDef.setVersionNo(properties.getIntValue("versionNo"));
				unsavedDef.setVersionStatus(properties.getIntValue("versionStatus"));
				processShowTitle = ProcessDefVersionUtil.getProcessNameOfVersion(unsavedDef);
			} else {
				processShowTitle = ProcessDefVersionUtil.getProcessNameOfVersion(pdModel);
			}
			map.put("processShowTitle", processShowTitle);
		} else {
			// Unlike the validation failure above, jsonList here is a JSON string rather than an
			// array, and versionStatus is added only when the cache already holds the definition.
			map.put("result", "failure");
			map.put("processDefId", processDefId);
			map.put("processDefVersionId", process.getProcessExtensionModel().getProcessDef().getVersionId());
			map.put("validate", true);
			map.put("jsonList", JSON.toJSONString(result));
			ProcessDefinition failedModel = ProcessDefCache.getInstance().getModel(processDefId);
			if (failedModel != null) {
				map.put("versionStatus", failedModel.getVersionStatus());
			}
		}
		return map;
	}

	/**
	 * Counts the elements whose node type is horizontalPool or verticalPool; setBPMNDIHeader only
	 * tests whether the count is above zero.
	 */
	private static int getPoolCounts(JSONArray elements) {
		int count = 0;
		for (int j = 0; j < elements.size(); j++) {
			JSONObject map = elements.getJSONObject(j);
			String nodeType = JsonToBpmnUtil.getNodeType(map);
			if ("horizontalPool".equals(nodeType) || "verticalPool".equals(nodeType)) {
				count = count + 1;
			}
		}
		return count;
	}

	/**
	 * Collects the value of each entry named "EventDefinition" in order; the cast means each such
	 * value must be a String or null.
	 */
	public static List<String> getBusinessPropertiesEventDefition(JSONArray businessProperties) {
		List<String> impObjNames = new ArrayList<String>();
		for (int i = 0; i < businessProperties.size(); i++) {
			JSONObject map = businessProperties.getJSONObject(i);
			String name = "";
			name = UtilJson.optString(map, "name");
			if (name.equals("EventDefinition")) {
				String value = (String) map.get("value");
				impObjNames.add(value);
			}
		}

		return impObjNames;
	}

	public Definitions getJsonToBPMN(JSONObject definitionJO) {
		Definitions defintions = new Definitions();
		// The handler fills the empty Definitions in place, using the operateType field rather
		// than any reduced value computed in jsonToBPMNFile.
		DefinitionsHandler dh = BPMNIOControl.getHandler("Definitions", DefinitionsHandler.class);
		dh.jsonToBPMNIOAndEngine(definitionJO, defintions, operateType);
		return defintions;
	}

	public static void setBPMNDIHeader(BPMNDiagramModel bpmnDiagramModel, JSONObject obj,
			Collaboration conCollaboration) {
		JSONArray elements = JsonToBpmnUtil.getElementsJSONObjectToArray(obj);
		// The diagram id and name are fixed, so every generated file carries the same diagram
		// identifier.
		bpmnDiagramModel.setId("bpmnDiagramModel_1");
		bpmnDiagramModel.setName("bpmnDiagramModel_1");

		JSONObject page = obj.getJSONObject("page");
		String backGroundColor = UtilJson.optString(page, "backgroundColor");
		String gridSize = UtilJson.optString(page, "gridSize");
		String width = UtilJson.optString(page, "width");
		String height = UtilJson.optString(page, "height");
		String showGrid = UtilJson.optString(page, "showGrid");
		String padding = UtilJson.optString(page, "padding");
		StringBuffer documentation = new StringBuffer();
		// Page settings are stored as key=value pairs joined by semicolons in a fixed order; a
		// missing setting becomes an empty value.
		documentation.append("backgroundColor=").append(backGroundColor).append(";").append("gridSize=")
				.append(gridSize).append(";").append("width=").append(width).append(";").append("height=")
				.append(height).append(";").append("showGrid=").append(showGrid).append(";").append("padding=")
				.append(padding);
		bpmnDiagramModel.setDocumentation(documentation.toString());

		BPMNPlaneModel bpmnPlaneModel = new BPMNPlaneModel();
		String id = UtilJson.optString(obj, "uuid");
		String name = "";
		// The plane refers to the collaboration only when at least one pool exists; otherwise its
		// bpmnElement stays empty.
		int poolCount = getPoolCounts(elements);
		if (poolCount > 0) {
			name = conCollaboration.getId();
		}
		// The plane id is the page's uuid with a fixed prefix.
		bpmnPlaneModel.setId("AWS_" + id);
		bpmnPlaneModel.setBpmnElement(name);
		bpmnDiagramModel.setBpmnPlane(bpmnPlaneModel);

	}

	/**
	 * 通过设计器JSON文本，获取bpmnXMLText文件文本
	 * 
	 * @param appId
	 * @param designerDefineJSON
	 * @return BPMN XML文本
	 */
	public String getBPMNXMLTextFromJSON(String appId, String designerDefineJSON) {
		// Builds the XML text without validation or property rewrites, and the BPMNFile instance
		// is obtained without a user context.
		Definitions definitions = this.getJsonToBPMN(JsonToBpmnUtil.strToJson(designerDefineJSON));

		// Only an empty string triggers the fallback to the first process id, unlike the
		// null-or-empty check in jsonToBPMNFile.
		if (processDefId.equals("")) {
			Process process = definitions.getProcesses().get(0);
			processDefId = process.getId();
		}
		BPMNFile bpmnFile = BPMNFile.getInstance(appId, processDefId);
		return bpmnFile.getBPMNXMLText(definitions);
	}
}
