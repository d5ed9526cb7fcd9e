/*
 * Parses an imported process file held in the platform's temporary file store and returns the
 * outcome as a response string. The file is located by the import group, the file value and the
 * decoded file name. A parser is chosen through BPMNImpProfileManager by process type and is given
 * the target definition's name, id, app id and the user context in a parameter map.
 */
package com.evvalio.bpms.bpmn.modeler.imp.bpmntrans;

import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.bpmn.modeler.imp.BPMNImpProfileManager;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class ProcessImportWeb extends ActionWeb {

	public ProcessImportWeb(UserContext me) {
		super(me);
	}

	/**
	 * 解析导入的文件 并返回流程定义
	 * @param importedProcessType 流程类型
	 * @param fileValue 文件唯一标识
	 * @param fileName 文件名
	 * @param processDefName 流程定义名称
	 * @param processDefId 流程定义ID
	 * @param appId 应用ID
	 */	
	public String parseImportedBPMNFile(String importedProcessType, String fileValue, String fileName, 
			String processDefName, String processDefId, String appId) {
		ResponseObject responseObject = ResponseObject.newOkResponse();
		// The "tmp" store profile of the "_bpm.platform" app; the DCContext below resolves the
		// uploaded file inside it.
		DCPluginProfile tmpPluginProfile = SDK.getDCAPI().getDCProfile("_bpm.platform", "tmp");
		
		try {
			// The name arrives URL-encoded; if decoding fails the stack trace is printed and the
			// raw name is used for the lookup.
			fileName = URLDecoder.decode(fileName,"UTF-8");
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		DCContext dcContext = new DCContext(super.getContext(), tmpPluginProfile, "_bpm.platform",
				ProcessImportConst.GROUP_VALUE, fileValue, fileName);
		if(dcContext.existFile()){
			String filePath = dcContext.getFilePath();
			
			BPMNParser bpmnParser = BPMNImpProfileManager.getBPMNParserObject(importedProcessType);
			try {
				Map<String,Object> param = new HashMap<String,Object>();
				param.put("processDefName", processDefName);
				param.put("processDefId", processDefId);
				param.put("userContext", this.getContext());
				param.put("appId", appId);
				
				// A parser failure of any Exception type is turned into an error response that
				// carries the exception message, so the caller always gets a response string.
				responseObject = bpmnParser.parseFile(filePath, param);
			} catch (Exception e) {
				e.printStackTrace();
				responseObject = ResponseObject.newErrResponse("文件解析出错："+e.getMessage());
			}
			// Serializes the response, parses it back and stores its "data" member as a
			// JSONObject, so the reply carries the definition as a JSON object rather than
			// whatever type the parser set.
			JSONObject definition = UtilSerialize.parseObject(responseObject.toString()).getJSONObject("data");
			responseObject.setData(definition);
		}else{
			responseObject = ResponseObject.newErrResponse();
			responseObject.msg("文件不存在");
		}
		return responseObject.toString();
	}
}
