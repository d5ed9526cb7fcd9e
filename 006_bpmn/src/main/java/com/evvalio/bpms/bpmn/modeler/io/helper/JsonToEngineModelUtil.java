/*
 * Copies a process's property JSON onto a ProcessDefinition, mutating it in place.
 * setProcessDefinitionFromJson sets the scalar and flag fields, then calls
 * setProcessDefinitionDeployProperties for version, ownership and timestamp fields. It then
 * appends process variables, signals, messages and execution listeners from their arrays. Integer
 * fields go through fastjson getIntValue and so become 0 when absent. Each flag is read with
 * UtilJson.optBoolean, which is given the value of the matching "is"-prefixed key as its default.
 */
package com.evvalio.bpms.bpmn.modeler.io.helper;

import com.evvalio.bpms.bpmn.engine.model.def.MessageModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessVarModel;
import com.evvalio.bpms.bpmn.engine.model.def.SignalModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.ListenerModel;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;

import javax.xml.namespace.QName;

public class JsonToEngineModelUtil {
	/**
	 * The tpl, processAccessPerm and notifyConfig fields are set here and again in
	 * setProcessDefinitionDeployProperties from the same keys, so the two writes agree and the
	 * later one takes effect.
	 */
	public static void setProcessDefinitionFromJson(ProcessDefinition processDefinition, JSONObject propertiesMap) {
		processDefinition.setId(UtilJson.optString(propertiesMap, "id"));
		processDefinition.setName(UtilJson.optString(propertiesMap, "name"));
		processDefinition.setDescription(UtilJson.optString(propertiesMap, "description"));
		processDefinition.setIconFontCode(UtilJson.optString(propertiesMap, "iconFontCode"));
		processDefinition.setIconFontColor(UtilJson.optString(propertiesMap, "iconFontColor"));
		processDefinition.setDefaultInstanceTitle(UtilJson.optString(propertiesMap, "defaultInstanceTitle"));
		processDefinition.setAccessSecurityType(propertiesMap.getIntValue("accessSecurityType"));
		processDefinition.setTimeDurationText(UtilJson.optString(propertiesMap, "timeDurationText"));
		processDefinition.setTimeDuration(propertiesMap.getIntValue("timeDuration"));
		processDefinition.setExtendProperty(UtilJson.optString(propertiesMap, "extendProperty"));
		processDefinition.setProcessLevelType(propertiesMap.getIntValue("processLevelType"));
		processDefinition.setWariningTimeDuration(propertiesMap.getIntValue("wariningTimeDuration"));
		processDefinition.setWariningTimeDurationText(UtilJson.optString(propertiesMap, "wariningTimeDurationText"));
		processDefinition.setTrackDiagramType(UtilJson.optString(propertiesMap, "trackDiagramType"));
		processDefinition.setTaskOpenType(UtilJson.optString(propertiesMap, "taskOpenType"));
		processDefinition.setShortMessageNotifyTemplate(
				UtilJson.optString(propertiesMap, "shortMessageNotifyTemplate"));
		processDefinition.setMailNotifyTemplate(UtilJson.optString(propertiesMap, "mailNotifyTemplate"));
		processDefinition.setCancelProcessExclusiveActivities(
				UtilJson.optString(propertiesMap, "cancelProcessExclusiveActivities"));
		processDefinition.setCancelProcessExclusiveRule(UtilJson.optString(propertiesMap, "cancelProcessExclusiveRule"));
		// The third argument is the value under the "is"-prefixed key, which fastjson's
		// getBooleanValue turns into false when that key is absent as well.
		processDefinition.setDataShare(UtilJson.optBoolean(propertiesMap, "dataShare", propertiesMap.getBooleanValue("isDataShare")));
		processDefinition.setQuickStart(UtilJson.optBoolean(propertiesMap, "quickStart", propertiesMap.getBooleanValue("isQuickStart")));
		processDefinition.setTrackForm(UtilJson.optBoolean(propertiesMap, "trackForm", propertiesMap.getBooleanValue("isTrackForm")));
		processDefinition.setSecurityLayer(UtilJson.optBoolean(propertiesMap, "securityLayer", propertiesMap.getBooleanValue("isSecurityLayer")));
		processDefinition.setMobileStart(UtilJson.optBoolean(propertiesMap, "mobileStart", propertiesMap.getBooleanValue("isMobileStart")));
		processDefinition.setWorklistPopMini(UtilJson.optBoolean(propertiesMap, "worklistPopMini", propertiesMap.getBooleanValue("isWorklistPopMini")));
		processDefinition.setCancelTask(UtilJson.optBoolean(propertiesMap, "cancelTask", propertiesMap.getBooleanValue("isCancelTask")));
		processDefinition.setDraftRemove(UtilJson.optBoolean(propertiesMap, "draftRemove", propertiesMap.getBooleanValue("isDraftRemove")));
		processDefinition.setCancelProcess(UtilJson.optBoolean(propertiesMap, "cancelProcess", propertiesMap.getBooleanValue("isCancelProcess")));
		processDefinition.setTransferPriority(UtilJson.optBoolean(propertiesMap, "transferPriority", propertiesMap.getBooleanValue("isTransferPriority")));
		processDefinition.setMatrixDistributed(UtilJson.optBoolean(propertiesMap, "matrixDistributed", propertiesMap.getBooleanValue("isMatrixDistributed")));
		processDefinition.setResetLostHistory(UtilJson.optBoolean(propertiesMap, "resetLostHistory", propertiesMap.getBooleanValue("isResetLostHistory")));
		processDefinition.setTpl(UtilJson.optBoolean(propertiesMap, "tpl", propertiesMap.getBooleanValue("isTpl")));
		processDefinition.setTplSource(UtilJson.optString(propertiesMap, "tplSource"));
		processDefinition.setTplUpdateLog(UtilJson.optString(propertiesMap, "tplUpdateLog"));
		processDefinition.setTplLockedInfo(UtilJson.optString(propertiesMap, "tplLockedInfo"));
		processDefinition.setProcessAccessPerm(UtilJson.optString(propertiesMap, "processAccessPerm"));
		processDefinition.setNotifyConfig(UtilJson.optString(propertiesMap, "notifyConfig"));
		processDefinition.setManaged(UtilJson.optBoolean(propertiesMap, "managed", propertiesMap.getBooleanValue("isManaged")));
		processDefinition.setIgnoreMapRoleSelect(UtilJson.optBoolean(propertiesMap, "ignoreMapRoleSelect", propertiesMap.getBooleanValue("isIgnoreMapRoleSelect")));
		processDefinition.setMapRoleSelectAtStart(UtilJson.optBoolean(propertiesMap, "mapRoleSelectAtStart", propertiesMap.getBooleanValue("isMapRoleSelectAtStart")));
		// Deploy properties are applied before the collections below are read, so the order of
		// these steps does not affect the collections.
		setProcessDefinitionDeployProperties(processDefinition, propertiesMap);
		// Each entry becomes a ProcessVarModel holding its default value, name and type, appended
		// in array order; a missing array adds nothing.
		JSONArray processVars = propertiesMap.getJSONArray("processVars");
		if(processVars != null){
			int size = processVars.size();
			for (int i = 0; i < size; i++) {
				JSONObject processVar = processVars.getJSONObject(i);
				ProcessVarModel processVarModel = new ProcessVarModel();
				processVarModel.setDefaultValue(UtilJson.optString(processVar, "defaultValue"));
				processVarModel.setVariableName(UtilJson.optString(processVar, "variableName"));
				processVarModel.setVariableType(UtilJson.optString(processVar, "variableType"));
				processDefinition.addProcessVar(processVarModel);
			}
		}
		// 解析信号
		parseSignal(processDefinition,propertiesMap);
		// 解析消息
		parseMessage(processDefinition,propertiesMap);
		// Each listener is registered under the event name read into lm, with its class name as
		// clazz; a missing array registers none.
		JSONArray executionListeners = propertiesMap.getJSONArray("executionListeners");
		if(executionListeners != null){
			int size = executionListeners.size();
			for (int i = 0; i < size; i++) {
				JSONObject executionListener = executionListeners.getJSONObject(i);
				ListenerModel lm = new ListenerModel();
				lm.setClazz(UtilJson.optString(executionListener, "clazz"));
				lm.setEvent(UtilJson.optString(executionListener, "event"));
				processDefinition.addExecutionListener(lm.getEvent(), lm);
			}
		}
	}
	
	/**
	 * 解析信号
	 * @param processDefinition
	 * @param propertiesMap
	 */
	public static void parseSignal(ProcessDefinition processDefinition,JSONObject propertiesMap) {
		// Adds one SignalModel per entry in "signals". A string type is read by QName.valueOf, so
		// "{ns}local" sets both the namespace and the local part, while a bare name gets no
		// namespace. An object type takes its "localPart" under the fixed vendor namespace, and an
		// empty or absent type leaves the signal's type unset.
		JSONArray ja = propertiesMap.getJSONArray("signals");
		if(ja != null){
			for(int i = 0; i < ja.size(); i++){
				JSONObject sig = ja.getJSONObject(i);
				SignalModel signal = new SignalModel();
				signal.setName(sig.getString("name"));
				if(UtilJson.optString(sig, "type") != null&& !"".equals(UtilJson.optString(sig, "type"))){
					Object o = sig.get("type");
					if(o instanceof String){
						signal.setType(QName.valueOf(UtilJson.optString(sig, "type")));
					}else{
						signal.setType(new QName("http://www.vendor.example/bpmn",UtilJson.optString(sig.getJSONObject("type"), "localPart")));
					}
				}
				processDefinition.addSignalModel(signal);
			}
		}
	}
	/**
	 * Applies the same type resolution as parseSignal to the "messages" array, storing the
	 * resolved name as the message's itemRef instead of a type.
	 */
	public static void parseMessage(ProcessDefinition processDefinition,JSONObject propertiesMap) {
		JSONArray ja = propertiesMap.getJSONArray("messages");
		if(ja != null){
			for(int i = 0; i < ja.size(); i++){
				JSONObject sig = ja.getJSONObject(i);
				MessageModel message = new MessageModel();
				message.setName(sig.getString("name"));
				if(UtilJson.optString(sig, "type") != null&& !"".equals(UtilJson.optString(sig, "type"))){
					Object o = sig.get("type");
					if(o instanceof String){
						message.setItemRef(QName.valueOf(UtilJson.optString(sig, "type")));
					}else{
						message.setItemRef(new QName("http://www.vendor.example/bpmn",UtilJson.optString(sig.getJSONObject("type"), "localPart")));
					}
				}
				processDefinition.addMessageModel(message);
			}
		}
	}

	/**
	 * Sets the version, group, category, ownership and audit fields. updateUser, releaseUser and
	 * messageDigest pass "" as an explicit fallback to optString.
	 */
	public static void setProcessDefinitionDeployProperties(ProcessDefinition processDefinition, JSONObject propertiesMap) {
		processDefinition.setTpl(UtilJson.optBoolean(propertiesMap, "tpl", propertiesMap.getBooleanValue("isTpl")));
		processDefinition.setVersionId(UtilJson.optString(propertiesMap, "versionId"));
		processDefinition.setProcessGroupId(UtilJson.optString(propertiesMap, "processGroupId"));
		processDefinition.setProcessGroupName(UtilJson.optString(propertiesMap, "processGroupName"));
		processDefinition.setCategoryName(UtilJson.optString(propertiesMap, "categoryName"));
		processDefinition.setEngineType(propertiesMap.getIntValue("engineType"));
		processDefinition.setVersionNo(propertiesMap.getIntValue("versionNo"));
		processDefinition.setVersionStatus(propertiesMap.getIntValue("versionStatus"));
		processDefinition.setProcessAdministrator(UtilJson.optString( propertiesMap, "processAdministrator"));
		processDefinition.setProcessAccessPerm(UtilJson.optString( propertiesMap, "processAccessPerm"));
		processDefinition.setNotifyConfig(UtilJson.optString( propertiesMap, "notifyConfig"));
		processDefinition.setCreateUser(UtilJson.optString(propertiesMap, "createUser"));
		processDefinition.setUpdateUser(UtilJson.optString(propertiesMap, "updateUser", ""));
		String createTime = UtilJson.optString(propertiesMap, "createTime");
		String updateTime = UtilJson.optString(propertiesMap, "updateTime");
		// An empty or literal "null" time string becomes a null Timestamp. Any other value must
		// match yyyy-MM-dd HH:mm:ss, and the result of UtilDate.getTimes is passed to the
		// Timestamp constructor as milliseconds.
		processDefinition.setCreateTime((UtilString.isEmpty(createTime) || "null".equals(createTime)) ? null : new Timestamp(UtilDate.getTimes(createTime, "yyyy-MM-dd HH:mm:ss")));
		processDefinition.setUpdateTime((UtilString.isEmpty(updateTime) || "null".equals(updateTime)) ? null : new Timestamp(UtilDate.getTimes(updateTime, "yyyy-MM-dd HH:mm:ss")));
		processDefinition.setHistoryMaxVersion(propertiesMap.getIntValue("historyMaxVersion"));
		processDefinition.setReleaseUser(UtilJson.optString(propertiesMap, "releaseUser", ""));
		String releaseTime = UtilJson.optString(propertiesMap, "releaseTime");
		// Release time follows the same rule, testing the string against "" and "null" before it
		// is parsed with the same pattern.
		processDefinition.setReleaseTime("".equals(releaseTime) || "null".equals(releaseTime) ? null : new Timestamp(UtilDate.getTimes((releaseTime), "yyyy-MM-dd HH:mm:ss")));
		processDefinition.setMessageDigest(UtilJson.optString(propertiesMap, "messageDigest", ""));
		
	}
	
	
	
}
