/*
 * Builds a process definition as JSON from "process" and "usertask" templates, then converts it to
 * BPMN `Definitions` through `JsonToBpmn` and saves it through `BPMNFile`. The public create, add,
 * remove and update methods each fill a `DWSchemeUtilModel` with parallel lists holding one entry
 * per user task. Each then calls `getBPMNJsonStrFromTemplate`, which renders the process JSON,
 * renders one user-task JSON per list index, and keys every element by its id. All those lists are
 * read with the same index, so they must stay aligned. Errors are printed, and the public methods
 * report them through their return value instead of throwing.
 */
package com.evvalio.bpms.bpmn.modeler.imp;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.BOPropertyModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.FormSetModel;
import com.evvalio.bpms.bpmn.modeler.io.helper.BPMNFile;
import com.evvalio.bpms.bpmn.modeler.io.helper.JsonToBpmnUtil;
import com.evvalio.bpms.bpmn.modeler.io.in.BpmnToJson;
import com.evvalio.bpms.bpmn.modeler.io.out.JsonToBpmn;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.evvalio.bpms.bpmn.modeler.util.AWSPropertiesUtil;
import com.evvalio.bpms.bpmn.modeler.util.Base64Util;
import com.evvalio.bpms.dw.design.model.DWSchemeUtilModel;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.BPMNDefException;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 根据模板组装出args.json对象
 */
public class BpmnTemplate {
	/**
	 * User context handed to `JsonToBpmn` and to some `BPMNFile.getInstance` calls; its UID
	 * becomes the process administrator tag when a process JSON is rendered.
	 */
	public UserContext me = null;

	public BpmnTemplate(UserContext _me) {
		this.me = _me;
	}

	/**
	 * 根据模板组装出args.json对象
	 * 
	 * @return
	 * @throws IOException
	 */
	public JSONObject getBPMNJsonStrFromTemplate(String appId, String processGroupId, String processName,
			String categoryName, DWSchemeUtilModel schemeUtilModel, String processDefId, String AWSProperties,
			String userTaskChangeId) throws IOException {
		// 1-获取流程TAG
		String processJsonStr = getProcessJsonStrFromTemplate(processGroupId, processName, categoryName,
				this.me.getUID(), 1, processDefId);
		// 2-获取所有节点TAG(1+N)
		List<String> userTaskJsonList = getUserTaskJsonStrFromTemplate(appId, schemeUtilModel, AWSProperties,
				processDefId, userTaskChangeId);

		// 3-合成TAG

		JSONObject processJson = JSONObject.parseObject(processJsonStr);
		// The rendered template may carry its own name, so the caller's process name is written
		// over it after rendering.
		processJson.put("processName", processName);
		// The managed flag is copied from the cached definition only when such a definition exists
		// and the rendered JSON has a non-null `processProperties` object; otherwise the
		// template's value stays.
		ProcessDefinition model = ProcessDefCache.getInstance().getModel(processDefId);
		if (model != null && processJson.containsKey("processProperties")) {
			if (processJson.getJSONObject("processProperties") != null)
				processJson.getJSONObject("processProperties").put("isManaged", Boolean.valueOf(model.isManaged()));
		}
		// The template's `elements` object is turned into an array so the generated user-task
		// nodes can be appended to it.
		JSONArray elements = JsonToBpmnUtil.getElementsJSONObjectToArray(processJson.getJSONObject("elements"));// args.json对象
		// Each user-task string comes from the `usertask` template, in the order of the scheme
		// lists.
		for (String usertaskJsonStr : userTaskJsonList) {
			JSONObject usertaskJson = JSONObject.parseObject(usertaskJsonStr);
			elements.add(usertaskJson);
		}
		// Elements are re-keyed by their `id`, so an element whose id repeats an earlier one
		// replaces it in the final object.
		JSONObject elementsJO = new JSONObject();
		for (Object obj : elements) {
			JSONObject jo = (JSONObject) obj;
			elementsJO.put(jo.getString("id"), jo);

		}
		processJson.put("elements", elementsJO);
		return processJson;
	}

	/**
	 * Creates and saves a new process whose user tasks come from `usertaskNodes`, a
	 * ":_:"-separated list of names. Every task gets the same `formModelId`, no printing, a print
	 * limit of -1, an empty policy and the id "-", meaning no id yet. Returns the uuid of the
	 * rendered process, or "" if rendering threw `IOException`; a failed save is only printed.
	 */
	public String createBPMNBOFileOfTemplateForDw(String appId, String processGroupId, String processName,
			String categoryName, String usertaskNodes, String formModelId, String isPrint, String printTimes,
			String userTaskChangeId) {
		JSONObject obj = null;
		String processDefId = "";
		DWSchemeUtilModel schemeUtilModel = new DWSchemeUtilModel();
		// Example: "Draft:_:Approve" gives two tasks, numbered 1 and 2 in that order; a value
		// without the separator gives a single task numbered 1.
		if (usertaskNodes.indexOf(":_:") > -1) {
			UtilString st = new UtilString(usertaskNodes);
			List<String> v = st.split(":_:");
			int m = v.size();
			for (int i = 0; i < m; i++) {
				schemeUtilModel.getUserTaskIdList().add("-");
				schemeUtilModel.getNoList().add((i + 1) + "");
				schemeUtilModel.getPrintList().add("false");
				schemeUtilModel.getPrintTimeList().add("-1");
				schemeUtilModel.getFormModelIdList().add(formModelId);
				schemeUtilModel.getUserTaskNameList().add(v.get(i));
				schemeUtilModel.getAppSchemaPolicyList().add("");
			}
		} else {
			// An empty string adds no user task, so the saved process holds only the template's
			// own elements.
			if (!"".equals(usertaskNodes)) {
				schemeUtilModel.getUserTaskIdList().add("-");
				schemeUtilModel.getNoList().add("1");
				schemeUtilModel.getPrintList().add("false");
				schemeUtilModel.getPrintTimeList().add("-1");
				schemeUtilModel.getFormModelIdList().add(formModelId);
				schemeUtilModel.getUserTaskNameList().add(usertaskNodes);
				schemeUtilModel.getAppSchemaPolicyList().add("");
			}
		}
		try {
			// An empty process id and empty `AWSProperties` make every task take its properties
			// from defaults built from its model, since there is no saved file to read.
			obj = getBPMNJsonStrFromTemplate(appId, processGroupId, processName, categoryName, schemeUtilModel, "", "",
					userTaskChangeId);
			// An empty uuid was passed in, so the id used for saving is whatever the rendered
			// process JSON holds.
			processDefId = UtilJson.optString(obj, "uuid");
			// 合并对象
			if (obj != null) {
				Definitions definitions = new JsonToBpmn(this.me, processDefId, "new").getJsonToBPMN(obj);
				BPMNFile bpmnfile = BPMNFile.getInstance(appId, processDefId, this.me);
				try {
					// Save errors are printed and swallowed; the id is still returned.
					bpmnfile.saveBPMN(appId, definitions, "", false, "");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return processDefId;
	}

	/**
	 * Collects the process-level tags, including administrator, category, engine type and
	 * timestamps, and renders them through the overload below.
	 */
	private String getProcessJsonStrFromTemplate(String processGroupId, String processName, String categoryName,
			String currentUserName, int engineType, String processDefId) throws IOException {
		Map<String, Object> tags = new HashMap<String, Object>();
		tags.put("uuid", processDefId);
		tags.put("processGroupId", processGroupId);
		// `getPubTags` returns the map that is used from here on, so later puts go into its
		// result, not necessarily the original map.
		tags = BpmnTemplateHelper.getPubTags(tags, processName);
		tags.put("processAdministrator", currentUserName);
		tags.put("categoryName", categoryName);
		tags.put("engineType", engineType);
		// Creation and update times are both set to the current moment, and the release time is
		// left empty.
		tags.put("createTime", UtilDate.datetimeFormat(new Date()));
		tags.put("updateTime", UtilDate.datetimeFormat(new Date()));
		tags.put("releaseTime", "");
		return this.getProcessJsonStrFromTemplate(tags);
	}

	/**
	 * Applies `getPubTags` again, using the tag map's "title" (or "" when absent), then renders
	 * the "process" template with the final tags.
	 */
	private String getProcessJsonStrFromTemplate(Map<String, Object> tags) throws IOException {
		TemplateInterface instance = BpmnTemplateFactory.getTemplateInstance("process");
		tags = BpmnTemplateHelper.getPubTags(tags, tags.get("title") == null ? "" : String.valueOf(tags.get("title")));
		return instance.getComponentJsonStrFromTemplate(tags);
	}

	/**
	 * The size of the name list sets how many tasks are rendered; the other lists are read at the
	 * same index. Fallbacks apply as follows. The policy is used only when the id and policy lists
	 * have equal, non-zero sizes. The form id is used only when the form list matches the name
	 * list in size, otherwise "0". A number of 0 or "" falls back to the position: an empty
	 * `noList` entry at index 2 gives number 3.
	 */
	private List<String> getUserTaskJsonStrFromTemplate(String appId, DWSchemeUtilModel schemeUtilModel,
			String AWSProperties, String processDefId, String userTaskChangeId) throws IOException {
		List<String> nodeJsonStrs = new ArrayList<String>();

		List<String> userTaskNameList = schemeUtilModel.getUserTaskNameList();
		List<String> userTaskIdList = schemeUtilModel.getUserTaskIdList();
		List<String> appSchemaPolicyList = schemeUtilModel.getAppSchemaPolicyList();
		List<String> printList = schemeUtilModel.getPrintList();
		List<String> printTimeList = schemeUtilModel.getPrintTimeList();
		List<String> formModelIdList = schemeUtilModel.getFormModelIdList();
		List<String> noList = schemeUtilModel.getNoList();
		for (int i = 0; i < userTaskNameList.size(); i++) {
			// "-" marks a task that has no id yet; it is passed on as an empty uuid.
			String id = userTaskIdList.get(i).toString();
			if (id.equals("-")) {
				id = "";
			}
			String userTaskName = userTaskNameList.get(i);
			String dwAppSchemaPolicy = "";
			boolean isPrint = false;
			int printTime = -1;
			String formModelId = "0";
			int no = 0;
			if (userTaskIdList.size() == appSchemaPolicyList.size() && appSchemaPolicyList.size() > 0) {
				dwAppSchemaPolicy = appSchemaPolicyList.get(i);
			}
			if (printList.size() > 0) {
				// `Boolean.valueOf` treats anything but "true" (case-insensitive) as false.
				isPrint = Boolean.valueOf(printList.get(i)).booleanValue();
			}
			if (printTimeList.size() > 0) {
				// The print limit must be an integer string here; `Integer.parseInt` throws
				// `NumberFormatException` otherwise.
				printTime = Integer.parseInt(printTimeList.get(i));
			}
			// `Integer.parseInt` is only reached for non-empty entries, so "" safely keeps the
			// number at 0 and triggers the positional fallback below.
			if ((noList.size() > 0) && (!"".equals(noList.get(i)))) {
				no = Integer.parseInt(noList.get(i));
			}
			if ((formModelIdList.size() > 0) && (userTaskNameList.size() == formModelIdList.size())) {
				formModelId = formModelIdList.get(i);
			}
			if (no == 0) {
				no = i + 1;
			}
			String usertaskJsonStr = getSingleUserTaskJsonStrFromTemplate(appId, userTaskName, id, formModelId, no,
					dwAppSchemaPolicy, isPrint, printTime, AWSProperties, processDefId, userTaskChangeId);

			nodeJsonStrs.add(usertaskJsonStr);
		}
		return nodeJsonStrs;
	}

	/**
	 * 根据模板生成单个用户任务节点的json
	 * 
	 * @param appId
	 * @param usertaskName
	 *            节点名称
	 * @param userTaskId
	 *            节点ID
	 * @param formModelId
	 *            表单ID，多个以|分隔:formId1|formId2
	 * @return
	 */
	private String getSingleUserTaskJsonStrFromTemplate(String appId, String usertaskName, String userTaskId,
			String formModelId, int no, String dwAppSchemaPolicy, boolean isPrint, int printTimes, String AWSProperties,
			String processDefId, String userTaskChangeId) {
		String usertaskJsonStr = "";
		Map<String, Object> tags = new HashMap<String, Object>();
		tags.put("uuid", userTaskId);
		tags.put("no", Integer.valueOf(no));
		// The model's id and name are taken from the tags after `getPubTags`, so they reflect
		// whatever that helper sets for "uuid" and "title".
		tags = BpmnTemplateHelper.getPubTags(tags, usertaskName);

		UserTaskModel model = new UserTaskModel();
		model.setId(String.valueOf(tags.get("uuid")));
		model.setName(String.valueOf(tags.get("title")));
		model.setNo(no);
		model.setDwAppSchemaPolicy(dwAppSchemaPolicy);
		model.setPrintForm(isPrint);
		model.setPrintFormMaxTimes(printTimes);

		// The form id string is split on "|", and entries that are "0" or empty are skipped.
		// Example: "f1|0|f2" yields at most two form sets, f1 and f2.
		UtilString ut = new UtilString(formModelId);
		List<String> v = ut.split("\\|");
		List<FormSetModel> formSets = new ArrayList<FormSetModel>();
		if (v.size() > 0) {
			for (int i = 0; i < v.size(); i++) {
				List<BOPropertyModel> boPropertys = new ArrayList<BOPropertyModel>();
				String vformModelId = v.get(i);
				if ((!"0".equals(vformModelId)) && (!"".equals(vformModelId))) {
					FormSetModel formSetModel = new FormSetModel();
					formSetModel.setFormId(vformModelId);
					// 获取单据
					FormItemModel formItemModel = FormCache.getInstance().getMastFormItemModel(vformModelId);
					if (formItemModel != null) {
						BOModel metaDataModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
						// Each field of the master form's BO becomes a `BOPropertyModel` tagged
						// with that BO's id; null items are skipped.
						List<BOItemModel> h = BOCache.getInstance().getBOItemList(metaDataModel);
						if (h != null) {
							for (BOItemModel boM : h) {
								if (boM != null) {
									BOPropertyModel boProperty = new BOPropertyModel();
									boProperty.setBoDefId(metaDataModel.getId());
									boProperty.setFieldName(boM.getName());
									boPropertys.add(boProperty);
								}
							}
						}

						// 获取子单据
						List<FormItemModel> sheets = FormCache.getInstance().getSubFormItemList(vformModelId);
						if ((sheets != null) && (sheets.size() > 0)) {
							for (int p = 0; p < sheets.size(); p++) {
								FormItemModel subSheetModel = sheets.get(Integer.valueOf(p));
								BOModel boModel = BOCache.getInstance().getModel(subSheetModel.getBoModelId());
								h = BOCache.getInstance().getBOItemList(boModel);
								if (h != null) {
									for (BOItemModel boM : h) {
										if (boM != null) {
											BOPropertyModel boProperty = new BOPropertyModel();
											boProperty.setBoDefId(boModel.getId());
											boProperty.setFieldName(boM.getName());
											boPropertys.add(boProperty);
										}
									}
								}
							}
						}

						// The combined master and sub-form property list is attached to this form
						// set.
						formSetModel.setBoPropertys(boPropertys);
						formSets.add(formSetModel);
					}
				}
			}
		}
		model.setFormSets(formSets);
		String awsProperties = "";
		// `AWSProperties` is chosen in this order. First, when both the process and task ids are
		// set, the caller supplied `AWSProperties` and this task is the changed one, that JSON is
		// unescaped and its number, name, print settings and policy are overwritten. Second, when
		// both ids are set but the first case does not apply, the value stored in the saved BPMN
		// file is used. Third, if the value is still empty, it is built from the model.
		if ((!UtilString.isEmpty(processDefId)) && (!UtilString.isEmpty(userTaskId))) {
			if ((!UtilString.isEmpty(AWSProperties)) && (userTaskId.equals(userTaskChangeId))) {
				JSONObject json = JSONObject.parseObject(JavascriptEscape.unescape(AWSProperties));
				json.put("no", Integer.valueOf(no));
				json.put("name", model.getName());
				json.put("isPrintForm", Boolean.valueOf(isPrint));
				json.put("printFormMaxTimes", Integer.valueOf(printTimes));
				json.put("dwAppSchemaPolicy", model.getDwAppSchemaPolicy());
				// The edited JSON is escaped again so it has the same encoding as values read from
				// the file.
				awsProperties = JavascriptEscape.escape(json.toString());
			} else {
				awsProperties = getAwsProperties(appId, processDefId, userTaskId);
			}
		}
		// The default properties are derived from the model. Execution listeners are stored as a
		// JSON string, and `extendProperty` is Base64-encoded before the whole object is escaped.
		if (awsProperties.equals("")) {
			JSONObject obj = AWSPropertiesUtil.getAWSProperties("userTask", model);
			obj.put("executionListeners", JSON.toJSONString(model.getExecutionListeners().values()));
			obj.put("extendProperty", Base64Util.base64Encoder(UtilJson.optString(obj, "extendProperty")));
			tags.put("AWSProperties", JavascriptEscape.escape(obj.toString()));
		} else {
			tags.put("AWSProperties", awsProperties);
		}
		// On `IOException` the stack trace is printed and an empty string is returned.
		try {
			usertaskJsonStr = geUserTaskJsonStrFromTemplate(tags);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return usertaskJsonStr;
	}

	/**
	 * Parses the saved BPMN file for the process, converts it to JSON, and returns the value of
	 * the `AWSProperties` entry in the `dataAttributes` of the element whose id matches. It
	 * returns "" when no such element or entry exists; parse errors are only printed.
	 */
	private String getAwsProperties(String appId, String processDefId, String userTaskId) {
		String value = "";
		BPMNFile bpmnFile = BPMNFile.getInstance(appId, processDefId);
		Definitions definitions = null;
		try {
			definitions = bpmnFile.parseBPMN();
		} catch (BPMNDefException e) {
			e.printStackTrace();
		}
		String jsonstr = new BpmnToJson().getJsonString(definitions);
		JSONObject jsons = JSONObject.parseObject(jsonstr);
		JSONObject elements = jsons.getJSONObject("elements");
		Iterator elementsIte = elements.values().iterator();
		while (elementsIte.hasNext()) {
			JSONObject element = (JSONObject) elementsIte.next();
			// Only the first element with a matching id is examined; the loop stops there whether
			// or not the attribute is found.
			if (UtilJson.optString(element, "id").equals(userTaskId)) {
				// 找到dataAttributes
				JSONArray businessProperties = element.getJSONArray("dataAttributes");
				for (int j = 0; j < businessProperties.size(); j++) {
					JSONObject property = businessProperties.getJSONObject(j);
					// The first data attribute named `AWSProperties` wins.
					if (property.get("name").equals("AWSProperties")) {
						value = UtilJson.optString(property, "value");
						return value;
					}
				}
				return value;
			}
		}

		return value;
	}

	/**
	 * 
	 * @param appId
	 * @param processDefId
	 * @param userTaskId
	 *            变化的用户任务ID
	 * @param usertaskNode
	 *            变化的用户节点
	 * @param userTaskDefId
	 *            对应原来的用户节点ID
	 * @param formModelId
	 *            对应表单ID
	 * @param no
	 *            顺序号，从1开始
	 * @param extendId
	 *            命令类型
	 * @param elementProperties
	 * @return
	 */
	public String addSingleUserTaskJsonToProcess(String appId, String processDefId, String userTaskId,
			String usertaskNode, String userTaskDefId, String formModelId, int no, String extendId,
			String proccessProperties, String elementProperties) {
		// Rebuilds the whole process from the cached user tasks, optionally renaming one of them
		// and appending a new one, then saves it. Returns "1", or "-1" if rendering or saving
		// failed. `elementProperties` travels as `AWSProperties`, and `userTaskDefId` acts as the
		// changed task id, so only the task with that id gets those properties.
		String flag = "1";
		ProcessDefinition processDefModel = ProcessDefCache.getInstance().getModel(processDefId);
		String processJsonStr = "";
		List<UserTaskModel> userList = ProcessDefCache.getInstance().getUserTaskListOfProcess(processDefId);
		int size = userList.size();
		DWSchemeUtilModel schemeUtilModel = new DWSchemeUtilModel();
		for (int i = 0; i < size; i++) {
			UserTaskModel userTaskmodel = userList.get(i);
			schemeUtilModel.getUserTaskIdList().add(userTaskmodel.getId());
			// Only the task whose id equals a non-empty `userTaskId` takes the new name and
			// `extendId` as its policy; with "" every task keeps its cached name and policy.
			if (("".equals(userTaskId)) || (!userTaskId.equals(userTaskmodel.getId()))) {
				schemeUtilModel.getUserTaskNameList().add(userTaskmodel.getName());
				schemeUtilModel.getAppSchemaPolicyList().add(userTaskmodel.getDwAppSchemaPolicy());
			} else {
				schemeUtilModel.getUserTaskNameList().add(usertaskNode);
				schemeUtilModel.getAppSchemaPolicyList().add(extendId);
			}
			// Existing tasks are renumbered by their position in the cache list, 1 to n.
			schemeUtilModel.getNoList().add((i + 1) + "");
			schemeUtilModel.getPrintList().add(userTaskmodel.isPrintForm() + "");
			schemeUtilModel.getPrintTimeList().add(userTaskmodel.getPrintFormMaxTimes() + "");
			List<FormSetModel> formSet = userTaskmodel.getFormSets();
			int j = 0;
			String formIds = "";
			for (FormSetModel formSetModel : formSet) {
				if (j == 0)
					formIds = formSetModel.getFormId();
				else {
					formIds += "|" + formSetModel.getFormId();
				}
				j++;
			}
			// Form ids are joined with "|"; for example, forms f1 and f2 give "f1|f2", and a task
			// without forms gives "0".
			schemeUtilModel.getFormModelIdList().add(j == 0 ? "0" : formIds);
		}
		// An empty `userTaskDefId` appends a new task last in the lists, with the id "-" (no id
		// yet) and numbered with the caller's `no`.
		if (userTaskDefId.equals("")) {
			schemeUtilModel.getUserTaskIdList().add("-");
			schemeUtilModel.getNoList().add(no + "");
			schemeUtilModel.getPrintList().add("false");
			schemeUtilModel.getPrintTimeList().add("-1");
			schemeUtilModel.getFormModelIdList().add(formModelId);
			schemeUtilModel.getUserTaskNameList().add(usertaskNode);
			schemeUtilModel.getAppSchemaPolicyList().add(extendId);
		}
		try {
			processJsonStr = getBPMNJsonStrFromTemplate(appId, processDefModel.getProcessGroupId(),
					processDefModel.getName(), processDefModel.getCategoryName(), schemeUtilModel,
					processDefId, elementProperties, userTaskDefId).toString();
			// The caller's process properties are overlaid after rendering; an empty string leaves
			// the rendered JSON as is.
			processJsonStr = putParamToProcessProperties(proccessProperties, processJsonStr);
		} catch (IOException e) {
			flag = "-1";
			e.printStackTrace();
		}

		JSONObject processJson = JSONObject.parseObject(processJsonStr);
		processJson.put("processName", processDefModel.getName());
		// The save uses the uuid carried by the rendered JSON, not the id that was passed in.
		processDefId = UtilJson.optString(processJson, "uuid");

		// 合并对象
		if (processJson != null) {
			Definitions definitions = new JsonToBpmn(this.me, processDefId, "new").getJsonToBPMN(processJson);
			BPMNFile bpmnfile = BPMNFile.getInstance(appId, processDefId);
			try {
				bpmnfile.saveBPMN(appId, definitions, "", false, "");
			} catch (Exception ex) {
				flag = "-1";
				ex.printStackTrace();
			}
		}
		return flag;
	}

	/**
	 * 
	 * @param appId
	 * @param processDefId
	 * @param userTaskId
	 * @return
	 */
	public String removeSingleUserTaskJsonToProcess(String appId, String processDefId, String userTaskId) {
		// Rebuilds the process from every cached user task except `userTaskId`, then saves it and
		// returns "1" or "-1". Number entries are "" so the remaining tasks are renumbered by
		// position. Form ids are "0", so no form sets are built from the cache. Each remaining
		// task's `AWSProperties` is read back from the saved file, because both ids are non-empty,
		// and is built from the model only if that read comes back empty.
		String flag = "1";
		ProcessDefinition processDefModel = ProcessDefCache.getInstance().getModel(processDefId);
		String processJsonStr = "";
		List<UserTaskModel> userList = ProcessDefCache.getInstance().getUserTaskListOfProcess(processDefId);
		List<UserTaskModel> newUserList = new ArrayList<UserTaskModel>();
		for (UserTaskModel usertask : userList) {
			if (!usertask.getId().equals(userTaskId)) {
				newUserList.add(usertask);
			}
		}
		DWSchemeUtilModel schemeUtilModel = new DWSchemeUtilModel();
		for (int i = 0; i < newUserList.size(); i++) {
			UserTaskModel userTaskmodel = newUserList.get(i);
			schemeUtilModel.getUserTaskIdList().add(userTaskmodel.getId());
			schemeUtilModel.getNoList().add("");
			schemeUtilModel.getPrintList().add(userTaskmodel.isPrintForm() + "");
			schemeUtilModel.getPrintTimeList().add(userTaskmodel.getPrintFormMaxTimes() + "");
			schemeUtilModel.getFormModelIdList().add("0");
			schemeUtilModel.getUserTaskNameList().add(userTaskmodel.getName());
			schemeUtilModel.getAppSchemaPolicyList().add(userTaskmodel.getDwAppSchemaPolicy());
		}
		try {
			processJsonStr = getBPMNJsonStrFromTemplate(appId, processDefModel.getProcessGroupId(),
					processDefModel.getName(), processDefModel.getCategoryName(), schemeUtilModel, processDefId, "", "")
							.toString();
		} catch (IOException e) {
			flag = "-1";
			e.printStackTrace();
		}
		JSONObject processJson = JSONObject.parseObject(processJsonStr);
		// As when adding, the saved id is whatever uuid the rendered JSON holds.
		processDefId = UtilJson.optString(processJson, "uuid");
		// 合并对象
		if (processJson != null) {
			Definitions definitions = new JsonToBpmn(this.me, processDefId, "new").getJsonToBPMN(processJson);
			BPMNFile bpmnfile = BPMNFile.getInstance(appId, processDefId);
			try {
				bpmnfile.saveBPMN(appId, definitions, "", false, "");
			} catch (Exception ex) {
				flag = "-1";
				ex.printStackTrace();
			}
		}
		return flag;
	}

	/**
	 * 
	 * @param appId
	 * @param processDefId
	 *            流程ID
	 * @param userTaskId
	 *            用户任务ID
	 * @param usertaskNode
	 *            用户任务名
	 * @param isPrint
	 *            是否打印
	 * @param printTimes
	 *            打印次数
	 * @param extendId
	 *            扩展ID
	 * @param otherConfig
	 * @param AWSProperties
	 * @return
	 */
	public String updateSingleUserTaskJsonToProcess(String appId, String processDefId, String userTaskId,
			String usertaskNode, boolean isPrint, int printTimes, String extendId, String otherConfig,
			String AWSProperties, String proccessProperties) {
		// Updates one task, applies the process-property overlay and saves. Returns the flag, a
		// "|", and a JSON array of the cached user-task properties. For example, "1|[...]" on
		// success, or "-1|" when an `IOException` occurred before the array was built.
		String flag = "1";
		String elementsProperties = "";
		String processJsonStr = "";
		try {
			processJsonStr = updateSingleUserTaskJsonToProcessTmp(appId, processDefId, userTaskId, usertaskNode,
					isPrint, printTimes, extendId, otherConfig, AWSProperties);
			processJsonStr = putParamToProcessProperties(proccessProperties, processJsonStr);
			flag = saveBpmnToFile(appId, processJsonStr, processDefId, flag);
			// The property array is read from `ProcessDefCache` after saving.
			elementsProperties = getElementsProperties(processDefId);
		} catch (IOException e) {
			flag = "-1";
			e.printStackTrace();
		}
		return flag + "|" + elementsProperties;
	}

	/**
	 * 将流程属性填充到模板中，并且替换流程名称、流程任务类型属性值
	 * @param proccessProperties
	 * @param processJsonStr
	 * @return
	 */
	private String putParamToProcessProperties(String proccessProperties, String processJsonStr) {
		// Overlays the caller's process properties only when the string is non-empty and the
		// rendered JSON has a `processProperties` object. In that case, title, process name and
		// task open type are also set at the top level. The argument must not be null.
		JSONObject process = JSONObject.parseObject(processJsonStr);
		if (!proccessProperties.equals("")) {
			// 左侧的param和右侧的一一对应填充
			JSONObject target = JSONObject.parseObject(proccessProperties);
			JSONObject processProperties = process.getJSONObject("processProperties");
			if (processProperties!=null) {
				putPropertiesJson(target, processProperties);
				process.put("title", UtilJson.optString(target, "processName"));
				process.put("processName", UtilJson.optString(target, "processName"));
				process.put("taskOpenType", UtilJson.optString(target, "taskOpenType"));
			}
		}
		return process.toString();
	}

	/**
	 * Each listed key is overwritten even when absent from `target`: missing booleans become false
	 * through `getBooleanValue`, and missing arrays become null.
	 */
	private void putPropertiesJson(JSONObject target, JSONObject processProperties) {
		processProperties.put("taskOpenType", UtilJson.optString(target, "taskOpenType"));
		processProperties.put("processName", UtilJson.optString(target, "processName"));
		processProperties.put("categoryName", UtilJson.optString(target, "categoryName"));
		processProperties.put("processGroupName", UtilJson.optString(target, "processGroupName"));
		processProperties.put("isDraftRemove", target.getBooleanValue("isDraftRemove"));
		processProperties.put("isWorklistPopMini", target.getBooleanValue("isWorklistPopMini"));
		processProperties.put("isSecurityLayer", target.getBooleanValue("isSecurityLayer"));
		processProperties.put("initSecurityLayer", UtilJson.optString(target, "initSecurityLayer"));
		processProperties.put("accessSecurityType", UtilJson.optString(target, "accessSecurityType"));
		processProperties.put("extendProperty", UtilJson.optString(target, "extendProperty"));
		processProperties.put("processType", UtilJson.optString(target, "processType"));
		processProperties.put("processAdministrator", UtilJson.optString(target, "processAdministrator"));
		processProperties.put("isMobileStart", target.getBooleanValue("isMobileStart"));
		processProperties.put("isQuickStart", target.getBooleanValue("isQuickStart"));
		processProperties.put("defaultInstanceTitle", UtilJson.optString(target, "defaultInstanceTitle"));
		processProperties.put("executionListeners", target.getJSONArray("executionListeners"));
		processProperties.put("processVars", target.getJSONArray("processVars"));
	}

	/**
	 * Puts the edited task first in the scheme lists and the others after it, then renders the
	 * process without saving it. The cached model of the edited task gets the new name, print
	 * settings and policy. `AWSProperties` must be escaped JSON text, since it is unescaped and
	 * parsed as an object. When `otherConfig` is given, it is an escaped JSON array of per-task
	 * settings keyed by "elementId".
	 */
	public String updateSingleUserTaskJsonToProcessTmp(String appId, String processDefId, String userTaskId,
			String usertaskNode, boolean isPrint, int printTimes, String extendId, String otherConfig,
			String AWSProperties) throws IOException {
		ProcessDefinition processDefModel = ProcessDefCache.getInstance().getModel(processDefId);
		String processJsonStr = "";
		List<UserTaskModel> userList = ProcessDefCache.getInstance().getUserTaskListOfProcess(processDefId);
		DWSchemeUtilModel schemeUtilModel = new DWSchemeUtilModel();
		JSONArray joa = null;
		if (!UtilString.isEmpty(otherConfig)) {
			joa = JSONArray.parseArray(JavascriptEscape.unescape(otherConfig));
		}
		for (UserTaskModel userTaskmodel : userList) {
			if (userTaskmodel.getId().equals(userTaskId)) {
				userTaskmodel.setName(usertaskNode);
				userTaskmodel.setPrintForm(isPrint);
				userTaskmodel.setPrintFormMaxTimes(printTimes);
				userTaskmodel.setDwAppSchemaPolicy(extendId);
				// The edited task's name, policy and print settings are mirrored into its
				// `AWSProperties` so both sources agree.
				JSONObject json = JSONObject.parseObject(JavascriptEscape.unescape(AWSProperties));
				json.put("name", usertaskNode);
				json.put("dwAppSchemaPolicy", extendId);
				json.put("isPrintForm", Boolean.valueOf(isPrint));
				json.put("printFormMaxTimes", Integer.valueOf(printTimes));
				AWSProperties = JavascriptEscape.escape(json.toString());

				schemeUtilModel.getUserTaskIdList().add(userTaskmodel.getId());
				if (joa != null) {
					// If `otherConfig` has no entry for the edited task, its number falls back to
					// 1.
					int no = 1;
					int size = joa.size();
					for (int i = 0; i < size; i++) {
						JSONObject jo = joa.getJSONObject(i);
						if (userTaskmodel.getId().equals(UtilJson.optString(jo, "elementId"))) {
							no = jo.getIntValue("no");
							break;
						}
					}
					schemeUtilModel.getNoList().add(String.valueOf(no));
				} else {
					schemeUtilModel.getNoList().add(String.valueOf(userTaskmodel.getNo()));
				}
				schemeUtilModel.getPrintList().add(userTaskmodel.isPrintForm() + "");
				schemeUtilModel.getPrintTimeList().add(userTaskmodel.getPrintFormMaxTimes() + "");
				// Form ids are "0", so form sets are not rebuilt from the cache for this task.
				schemeUtilModel.getFormModelIdList().add("0");
				schemeUtilModel.getUserTaskNameList().add(userTaskmodel.getName());
				schemeUtilModel.getAppSchemaPolicyList().add(userTaskmodel.getDwAppSchemaPolicy());
			}

		}
		// With `otherConfig`, each other task takes its number, print settings, name and policy
		// from its matching entry, and the first match is used.
		if (joa != null) {
			for (int i = 0; i < userList.size(); i++) {
				UserTaskModel userTaskmodel = userList.get(i);
				if (!userTaskId.equals(userTaskmodel.getId())) {
					schemeUtilModel.getUserTaskIdList().add(userTaskmodel.getId());
					int size = joa.size();
					for (int k = 0; k < size; k++) {
						JSONObject jo = joa.getJSONObject(k);
						if (userTaskmodel.getId().equals(UtilJson.optString(jo, "elementId"))) {
							schemeUtilModel.getNoList().add(String.valueOf(jo.getIntValue("no")));
							schemeUtilModel.getFormModelIdList().add("0");
							schemeUtilModel.getPrintList()
									.add("1".equals(UtilJson.optString(jo, "isPrint")) ? "true" : "false");
							schemeUtilModel.getPrintTimeList().add(UtilJson.optString(jo, "printTime"));
							// 任务级为虚拟手工分段的时候 要去掉（默认）标签
							schemeUtilModel.getUserTaskNameList().add(
									UtilJson.optString(jo, "stepName").replaceAll("\\(\\u9ed8\\u8ba4\\)$", ""));
							schemeUtilModel.getAppSchemaPolicyList().add(UtilJson.optString(jo, "extendId"));
							break;
						}
					}
				}
			}
		} else {
			// Without `otherConfig`, the other tasks keep their cached number, print settings and
			// policy.
			for (int i = 0; i < userList.size(); i++) {
				UserTaskModel userTaskmodel = userList.get(i);
				if (!userTaskId.equals(userTaskmodel.getId())) {
					schemeUtilModel.getUserTaskIdList().add(userTaskmodel.getId());
					schemeUtilModel.getNoList().add(String.valueOf(userTaskmodel.getNo()));
					schemeUtilModel.getPrintList().add(userTaskmodel.isPrintForm() + "");
					schemeUtilModel.getPrintTimeList().add(userTaskmodel.getPrintFormMaxTimes() + "");
					schemeUtilModel.getFormModelIdList().add("0");
					// 任务级为虚拟手工分段的时候 要去掉（默认）标签
					schemeUtilModel.getUserTaskNameList()
							.add(userTaskmodel.getName().replaceAll("\\(\\u9ed8\\u8ba4\\)$", ""));
					schemeUtilModel.getAppSchemaPolicyList().add(userTaskmodel.getDwAppSchemaPolicy());
				}
			}
		}
		// The edited task's id is passed as the changed id, so only it receives the edited
		// `AWSProperties`; other tasks read theirs from the saved file.
		processJsonStr = getBPMNJsonStrFromTemplate(appId, processDefModel.getProcessGroupId(),
				processDefModel.getName(), processDefModel.getCategoryName(), schemeUtilModel, processDefId,
				AWSProperties, userTaskId).toString();
		return processJsonStr;
	}

	/**
	 * 保存修改虚拟的手工分段属性
	 * @param appId
	 * @param processJsonStr
	 * @param processDefId
	 * @param flag
	 * @return
	 */
	public String saveBpmnToFile(String appId, String processJsonStr, String processDefId, String flag) {
		// Returns the incoming flag unchanged, or "-1" if saving throws. A string that parses to
		// null is not saved and also leaves the flag unchanged.
		JSONObject processJson = JSONObject.parseObject(processJsonStr);
		if (processJson != null) {
			Definitions definitions = new JsonToBpmn(this.me, processDefId, "new").getJsonToBPMN(processJson);
			BPMNFile bpmnfile = BPMNFile.getInstance(appId, processDefId, this.me);
			try {
				bpmnfile.saveBPMN(appId, definitions, "", false, "");
			} catch (Exception ex) {
				flag = "-1";
				ex.printStackTrace();
			}
		}
		return flag;
	}

	/**
	 * Builds a JSON array with one `AWSProperties` object per cached user task of the process, in
	 * cache order.
	 */
	private String getElementsProperties(String processDefId) {
		JSONArray elementsProperties = new JSONArray();
		List<UserTaskModel> userTaskList = ProcessDefCache.getInstance().getUserTaskListOfProcess(processDefId);
		for (UserTaskModel userTaskModel : userTaskList) {
			JSONObject node = AWSPropertiesUtil.getAWSProperties("userTask", userTaskModel);
			elementsProperties.add(node);

		}
		return elementsProperties.toString();
	}

	/**
	 * 根据模板生成节点的模板json
	 * 
	 * @param tags
	 * @return
	 * @throws IOException
	 */
	private String geUserTaskJsonStrFromTemplate(Map<String, Object> tags) throws IOException {

		// Applies `getPubTags` again with the node's "title", then renders the "usertask" template
		// with the final tags.
		TemplateInterface instance = BpmnTemplateFactory.getTemplateInstance("usertask");
		String tilte = (String) tags.get("title");
		tags = BpmnTemplateHelper.getPubTags(tags, tilte);

		return instance.getComponentJsonStrFromTemplate(tags);

	}

}
