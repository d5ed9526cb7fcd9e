/*
 * Static entry points that move a process model between its stored BPMN file, the designer's JSON
 * and rendered PNG images. Reads go through BPMNFile.parseBPMN and BpmnToJson; saves and
 * validation go through JsonToBpmn, and ProcessDefCache supplies the cached ProcessDefinition for
 * file naming, appId lookup and the before and after models on save. Images are drawn by
 * ChartGraphics from the designer JSON and stored beside the BPMN file as processDefId.png or
 * processDefId_small.png, which the image getters read back as Base64.
 */
package com.evvalio.bpms.bpmn.modeler.io;

import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.modeler.designer.DesignerFileUtil;
import com.evvalio.bpms.bpmn.modeler.io.helper.BPMNFile;
import com.evvalio.bpms.bpmn.modeler.io.in.BpmnToJson;
import com.evvalio.bpms.bpmn.modeler.io.out.JsonToBpmn;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.evvalio.bpms.bpmn.modeler.util.BPMNFileUtil;
import com.evvalio.bpms.bpmn.modeler.util.draw.ChartGraphics;
import com.evvalio.bpms.repository.smart.modeller.SmartModellerHelper;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.Base64;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.exception.BPMNDefException;
import com.alibaba.fastjson.JSONObject;

public class BPMNIO {
	/**
	 * 根据数字版ID获取流程定义对象，封装成操作对象
	 * 
	 * @param appId
	 * @param processDefId
	 * @return
	 * @throws BPMNDefException
	 */
	public static Definitions getDefinitions(String appId, String processDefId)
			throws BPMNDefException {
		// A null UserContext is passed on to JsonToBpmn unchanged.
		return getDefinitions(null, appId, processDefId);
	}

	/**
	 * 根据数字版ID获取流程定义对象，封装成操作对象
	 * 
	 * @param me
	 * @param appId
	 * @param processDefId
	 * @return
	 * @throws BPMNDefException
	 */
	public static Definitions getDefinitions(UserContext me, String appId, String processDefId)
			throws BPMNDefException {
		// 获取bpmn文档解析成BPMN对象
		BPMNFile bpmnfile = BPMNFile.getInstance(appId, processDefId);
		Definitions definitions = bpmnfile.parseBPMN();
		// The parsed ProcessDefinition of the first process is kept aside because definitions is
		// rebuilt below by converting to JSON and back through JsonToBpmn, and this object is then
		// put back onto the rebuilt first process; at least one process is assumed.
		ProcessDefinition pd = definitions.getProcesses().get(0).getProcessExtensionModel().getProcessDef();
		// Json对象
		BpmnToJson b2j = new BpmnToJson();
		JSONObject definitionJO = b2j.getJsonObject(definitions);
		JsonToBpmn jsonToBpmn = new JsonToBpmn(me, processDefId, "");
		definitions = jsonToBpmn.getJsonToBPMN(definitionJO);
		definitions.getProcesses().get(0).getProcessExtensionModel().setProcessDef(pd);
		return definitions;
	}

	public static JSONObject getBPMNDesignerJSONObject(UserContext me, String appId, String processDefId) {
		BPMNFile bpmnfile = BPMNFile.getInstance(appId, processDefId);
		try {
			Definitions definitions = bpmnfile.parseBPMN();
			BpmnToJson b2j = new BpmnToJson();
			// Any parse or conversion failure is printed and null is returned, so callers must
			// handle a null result.
			return JSONObject.parseObject(b2j.getJsonString(definitions));
		} catch (BPMNDefException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static JSONObject getBPMNDesignerJSONObject2(UserContext me, String appId, String processDefId) {
		BPMNFile bpmnfile = BPMNFile.getInstance(appId, processDefId);
		try {
			Definitions definitions = bpmnfile.parseBPMN();
			BpmnToJson b2j = new BpmnToJson();
			// Same steps and null-on-failure result as getBPMNDesignerJSONObject.
			return JSONObject.parseObject(b2j.getJsonString(definitions));
		} catch (BPMNDefException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 将设计器JSON数据保存为BPMN文档并发布
	 * 
	 * @param me
	 * @param appId
	 * @param processDefId
	 * @param op
	 * @param define
	 * @param isAjax
	 * @param drawMessage
	 * @return
	 * @throws BPMNDefException
	 */
	public static String saveJsonToBPMNFile(UserContext me, String appId, String processDefId, String op, String define,
			boolean isAjax, String drawMessage) throws BPMNDefException {
		JsonToBpmn jsonToBPMN = new JsonToBpmn(me, processDefId, op);
		// 获取流程定义
		ProcessDefinition oldProcessDef = ProcessDefCache.getInstance().getModel(processDefId);
		JSONObject result = jsonToBPMN.jsonToBPMNFile(appId, define, op, isAjax, false, drawMessage);
		// From here processDefId is the id reported by the save result, and the post-save model is
		// looked up under it.
		processDefId = UtilJson.optString(result, "processDefId");

		// 如果模型来源为空，需要签出文件保存模型源信息
		ProcessDefinition processDef = ProcessDefCache.getInstance().getModel(processDefId);
		// A model with no template source gets a check-out file for the current user, and the
		// result reports that user as checkOutUser; me must be non-null on this path.
		if (processDef != null && UtilString.isEmpty(processDef.getTplSource())) {
			DesignerFileUtil.createOrUpdateCheckFile(appId, processDefId, me.getUID(), me.getClientIP());
			result.put("checkOutUser", me.getUID());
		}
		if (processDef != null) {
			/* 同步数智建模器的图标 */
			SmartModellerHelper.findIconFontConfigByProcessModel(processDef, oldProcessDef);
		}

		return result.toString();
	}

	/**
	 * 验证数据有效性并返回相应的验证结果JSON
	 * 
	 * @param me
	 * @param appId
	 * @param processDefId
	 * @param define
	 * @return
	 * @throws BPMNDefException
	 */
	public static String validateBPMNFile(UserContext me, String appId, String processDefId, String define)
			throws BPMNDefException {
		JsonToBpmn j2b = new JsonToBpmn(me, processDefId, "");
		boolean isOnlyValidate = true;
		// Runs the same conversion as a save but with the only-validate flag set, no op and isAjax
		// false, and returns its result JSON.
		JSONObject result = j2b.jsonToBPMNFile(appId, define, "", false, isOnlyValidate, "");
		return result.toString();
	}

	/**
	 * 变更BPMN标题
	 * 
	 * @param me
	 * @param appId
	 * @param processDefId
	 * @param title
	 * @return
	 */
	public static boolean changeTitle(UserContext me, String appId, String processDefId, String title) {
		BPMNFile bpmnfile = BPMNFile.getInstance(appId, processDefId);
		return bpmnfile.changeTitle(appId, title);
	}

	/**
	 * 获取模型的XML文本
	 * 
	 * @param me
	 * @param processDefId
	 * @param designerDefineJSON
	 * @return
	 */
	public static String getProcessBPMNXMLText(UserContext me, String processDefId, String designerDefineJSON) {
		ProcessDefinition model = ProcessDefCache.getInstance().getModel(processDefId);
		JsonToBpmn j2b = new JsonToBpmn(me, processDefId, "");
		// The definition must be in the cache, since the appId is read from the cached model.
		return j2b.getBPMNXMLTextFromJSON(model.getAppId(), designerDefineJSON);
	}

	/**
	 * 获取模型图形的URL
	 * 
	 * @param appId
	 * @param processDefId
	 * @param diagramType
	 *            1为原尺寸图形，其他为缩略图
	 * @param sessionId
	 * @param historyVer
	 * @return
	 * @throws AWSException
	 * @throws Exception
	 */
	public static String getBPMNDiagramUrl(String appId, String processDefId, int diagramType, String sessionId,
			int historyVer) throws AWSException, Exception {
		// Only the full-size image is regenerated before the URL is built; a thumbnail URL points
		// at whatever _small.png file already exists.
		if (diagramType == 1) {
			BPMNIO.genBPMNImage(appId, processDefId);
		}
		ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processDefId);
		if (pd == null) {
			throw new AWSObjectNotFindException("流程定义未发现，processDefId:" + processDefId);
		}
		// Example: category HR, name Leave, id p1, historyVer 2 and diagramType 0 give display
		// name HR-Leave-p1_2_small.png and stored name p1_2_small.png; historyVer 0 drops the _2
		// part.
		String fileNameShow = pd.getCategoryName() + "-" + pd.getName() + "-" + processDefId
				+ ((historyVer == 0) ? "" : ("_" + historyVer))
				+ ((diagramType == 1) ? ".png" : "_small.png");
		String fileName = processDefId + ((historyVer == 0) ? "" : ("_" + historyVer))
				+ ((diagramType == 1) ? ".png" : "_small.png");
		// The download URL is built for the user of sessionId, with fileNameShow as the name shown
		// for the download.
		UserContext uc = UserContext.fromSessionId(sessionId);
		DCContext dc = new DCContext(uc, DCProfileManager.getDCProfile("_bpm.platform", "!appresource"), appId,
				"bpmnimg", processDefId, fileName);
		dc.setFileNameShow(fileNameShow);
		return dc.getDownloadURL();
	}

	/**
	 * 重新生成流程定义的图形文件
	 * 
	 * @param appId
	 * @param processDefId
	 * @throws Exception
	 */
	public static void generateBPMNImage(String appId, String processDefId) throws Exception {
		Definitions definitions = BPMNFile.getInstance(appId, processDefId).parseBPMN();
		BpmnToJson bpmntojson = new BpmnToJson();
		String json = bpmntojson.getJsonString(definitions);
		ChartGraphics chartGraphics = new ChartGraphics();
		// The two null arguments are what set this full-size drawing apart from the thumbnail,
		// which passes 200 and 200.
		byte[] processImg = chartGraphics.draw(json, null, null);
		// This is the same path genBPMNImage writes and getBPMNImage reads.
		new UtilFile(BPMNFileUtil.getBPMNFileRealpath(appId, processDefId) + processDefId + ".png").write(processImg);
	}

	/**
	 * 重新生成流程图元缩略图
	 * 
	 * @param appId
	 * @param processDefId
	 * @throws Exception
	 */
	public static void generateBPMNImageThumbnail(String appId, String processDefId) throws Exception {
		Definitions definitions = BPMNFile.getInstance(appId, processDefId).parseBPMN();
		BpmnToJson bpmntojson = new BpmnToJson();
		String json = bpmntojson.getJsonString(definitions);
		ChartGraphics chartGraphics = new ChartGraphics();
		byte[] processImg = chartGraphics.draw(json, 200, 200);
		new UtilFile(BPMNFileUtil.getBPMNFileRealpath(appId, processDefId) + processDefId + "_small.png").write(processImg);
	}

	/**
	 * 获取PNG图形的BASE64
	 * 
	 * @param appId
	 * @param processDefId
	 * @return
	 */
	public static String getBPMNImage(String appId, String processDefId) {
		// The image is redrawn first so the Base64 text reflects the current BPMN file rather than
		// an older PNG.
		genBPMNImage(appId, processDefId);
		String imageFilePath = BPMNFileUtil.getBPMNFileRealpath(appId, processDefId) + processDefId + ".png";
		UtilFile utilFile = new UtilFile(imageFilePath);
		byte[] base64Bytes = Base64.encode(utilFile.readBytes());
		return new String(base64Bytes);
	}

	/**
	 * 运行时动态生成流程图
	 * 
	 * @param appId
	 * @param processDefId
	 */
	private static void genBPMNImage(String appId, String processDefId) {
		String imageFilePath = BPMNFileUtil.getBPMNFileRealpath(appId, processDefId) + processDefId + ".png";
		UtilFile uf = new UtilFile(imageFilePath);

		ChartGraphics graphics = new ChartGraphics();
		try {
			// Drawn from the JSON getBPMNDesignerJSONObject returns; if that is null, the
			// resulting exception is rethrown, like any other failure here, as a RuntimeException.
			byte[] processImg = graphics.draw(getBPMNDesignerJSONObject(null, appId, processDefId).toString(), null,
					null);
			// An empty drawing is not written, leaving any earlier PNG in place.
			if (processImg.length > 0) {
				uf.write(processImg);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 获取缩略PNG图形的BASE64
	 * 
	 * @param appId
	 * @param processDefId
	 * @return
	 */
	public static String getBPMNImageThumbnail(String appId, String processDefId) {
		// Unlike getBPMNImage, nothing is regenerated; the existing thumbnail file is read as is.
		String imageFilePath = com.evvalio.bpms.bpmn.modeler.util.BPMNFileUtil.getBPMNFileRealpath(appId,
				processDefId) + processDefId + "_small.png";
		UtilFile utilFile = new UtilFile(imageFilePath);
		byte[] base64Bytes = Base64.encode(utilFile.readBytes());
		return new String(base64Bytes);
	}
}
