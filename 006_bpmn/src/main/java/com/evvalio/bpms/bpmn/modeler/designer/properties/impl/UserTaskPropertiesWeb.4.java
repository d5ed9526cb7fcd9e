package com.evvalio.bpms.bpmn.modeler.designer.properties.impl;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bpmn.constant.values.ActivityListenerNames;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.cache.util.UserTaskDefUtil;
import com.evvalio.bpms.bpmn.engine.model.def.MonitoringModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.CommentModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.ListenerModel;
import com.evvalio.bpms.bpmn.modeler.designer.properties.base.BasePropertiesWeb;
import com.evvalio.bpms.bpmn.modeler.util.Base64Util;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class UserTaskPropertiesWeb extends BasePropertiesWeb {

    /**
     * Builds the label for an action type. The whole composed text, including any names or SQL
     * added to it, is then used as the I18nRes lookup key.
     */
    private String getCommentActionTypeDesc(String processDefId, CommentModel model) {
        String desc = "";
        UserTaskModel utm = ProcessDefUtil.getUserTaskModel(processDefId, model.getTargetDefId());
        if (model.getActionType().equals("JUMP_TO_USERSTART")) {
            desc = "跳转到开始节点";
            desc = appendEndNodeDesc(processDefId, model, desc);
        } else if (model.getActionType().equals("JUMP_TO_USERTASK")) {
            // Inserts the target node's name after each occurrence of the localized word for
            // "node". With no resolvable target, the word is replaced by itself.
            desc = "跳转等待（指定节点处理完再回来）".replaceAll(I18nRes.findValue("_bpm.platform", "节点"), utm != null ? I18nRes.findValue("_bpm.platform", "节点") + "[" + utm.getName() + "]" : I18nRes.findValue("_bpm.platform", "节点"));
        } else if (model.getActionType().equals("BACK_TO_USERTASK")) {
            desc = "退回（从哪来回哪去）";
        } else if (model.getActionType().equals("BACK_TO_PRE_USERTASK")) {
            desc = "退回（前一个节点）";
            desc = appendEndNodeDesc(processDefId, model, desc);
        } else if (model.getActionType().equals("JUMP_PARENTPROCESS_TO_USERTASK")) {
            desc = "跳转等待（终止当前任务，跳转到父流程节点处理完再回来）".replaceAll(I18nRes.findValue("_bpm.platform", "父流程节点"), I18nRes.findValue("_bpm.platform", "父流程节点") + ":[" + model.getTargetDefId() + "]");
        } else if (model.getActionType().equals("BACK_TO_USERTASK_HISTORY")) {
            desc = "退回（当前节点前的历史任务节点）";
            desc = appendEndNodeDesc(processDefId, model, desc);
        } else if (model.getActionType().equals("BACK_PARENTPROCESS_TO_USERTASK")) {
            desc = "退回（终止所有子流程实例，退回到父流程节点）".replaceAll(I18nRes.findValue("_bpm.platform", "父流程节点"), I18nRes.findValue("_bpm.platform", "父流程节点") + ":[" + model.getTargetDefId() + "]");
        } else if (model.getActionType().equals("BACK_TO_USERTASK_TERMINATE_TASK")) {
            desc = "退回（结束指定节点任务）";
            desc = appendEndNodeDesc(processDefId, model, desc);
        } else if (model.getActionType().equals("END_EVENT")) {
            desc = "自然结束（结束当前分支，如果没有其他活动分支，流程自然结束）";
        } else if (model.getActionType().equals("TERMINATE_EVENT")) {
            desc = "终止结束（终止当前分支和其他分支，流程被终止）";
        } else if (model.getActionType().equals("JUMP_TO_SPECIFY_USERTASK")) {
            desc = "跳转到指定节点";
            desc = appendEndNodeDesc(processDefId, model, desc);
        }
        if (UtilString.isNotEmpty(model.getCompensateSQL())) {
            if (UtilString.isNotEmpty(desc)) {
                desc += "，";
            }
            // The compensate SQL is stored Base64-encoded over JavaScript-escaped text, so it is
            // decoded first and unescaped second.
            desc += "SQL:" + JavascriptEscape.unescape(Base64Util.base64Decoder(model.getCompensateSQL()));
        }
        return I18nRes.findValue("_bpm.platform", desc);
    }

    /**
     * Adds target node names to desc. targetDefId has the form "ids%targetId|rest": "a,b%c|x" is
     * cut at "|" to "a,b%c", which gives targetId "c" and ids "a" and "b". Ids that resolve to no
     * user task are skipped, and an empty targetDefId returns desc unchanged.
     */
    private String appendEndNodeDesc(String processDefId, CommentModel model, String desc) {
        String targetDefId = model.getTargetDefId();
        String targetId = "";
        List<String> userTaskNames = new ArrayList<String>();
        if (UtilString.isNotEmpty(targetDefId)) {
            // 截取节点ID
            if (targetDefId.contains("|")) {
                targetDefId = targetDefId.substring(0, targetDefId.indexOf("|"));
            }
            if (targetDefId.contains("%")) {
                targetId = targetDefId.substring(targetDefId.indexOf("%") + 1, targetDefId.length());
                targetDefId = targetDefId.substring(0, targetDefId.indexOf("%"));
            }
            List<String> list = (new UtilString(targetDefId)).split(",");
            for (String s : list) {
                UserTaskModel userTaskModel = UserTaskDefUtil.getModel(processDefId, s);
                if (userTaskModel != null) {
                    userTaskNames.add(userTaskModel.getName());
                }
            }
            // For this type, names go into desc itself. Every other type gets an extra "end
            // specified node tasks" clause, listing the same names.
            if (model.getActionType().equals("BACK_TO_USERTASK_TERMINATE_TASK")) {
                desc = desc.replaceAll(I18nRes.findValue("_bpm.platform", "节点"), I18nRes.findValue("_bpm.platform", "节点") + ":[" + StringUtils.join(userTaskNames, ",") + "]");
            } else {
                if (model.getActionType().equals("JUMP_TO_SPECIFY_USERTASK") && UtilString.isNotEmpty(targetId)) {
                    UserTaskModel utm = UserTaskDefUtil.getModel(processDefId, targetId);
                    if (utm != null) {
                        desc = desc.replaceAll(I18nRes.findValue("_bpm.platform", "跳转到指定节点"), I18nRes.findValue("_bpm.platform", "跳转到指定节点") + ":[" + utm.getName() + "]");
                    }
                }
                String desc2 = "结束指定节点任务";
                desc += "，" + desc2.replaceAll(I18nRes.findValue("_bpm.platform", "节点"),
                        I18nRes.findValue("_bpm.platform", "节点") + ":[" + StringUtils.join(userTaskNames, ",") + "]");
            }
        }
        return desc;
    }

    /**
     * Merges the posted menu list into models and renders it. The result holds "json", "html", and
     * "isexist", which is true when the last entry repeats an earlier actionName.
     */
    public String getAuditMenuListHtml(String processDefId, String elementId, String extendParamJson) {
        JSONArray jsonArray = JSON.parseArray(extendParamJson);
        List<CommentModel> commentModels = new ArrayList<CommentModel>();
        // This must run before getNewAuditMenuList, which drops the duplicate last entry, so the
        // flag still reflects the posted list.
        boolean isExist = isAuditMenuExist(jsonArray);
        jsonArray = getNewAuditMenuList(jsonArray);
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject obj = (JSONObject) jsonArray.get(i);
            CommentModel model = JSON.toJavaObject(obj, CommentModel.class);
            String id = UtilJson.optString(obj, "id");
            // An empty id keeps whatever id came from deserialization.
            if (id.length() > 0) {
                model.setId(id);
            }
            // The client sends the flag as "isDefault", not under the bean's "default" name, so it
            // is set by hand.
            model.setDefault(obj.getBoolean("isDefault"));
            model.setValidateForm(obj.getBoolean("isValidateForm"));
            commentModels.add(model);
        }
        StringBuilder auditMenusListHtml = new StringBuilder();
        int commentIndex = 0;
        commentIndex = getCommentHtml(processDefId, commentModels, auditMenusListHtml, commentIndex, elementId);
        Map map = new HashMap();
        String ja = getJsonStr(commentModels);
        map.put("json", ja);
        map.put("html", auditMenusListHtml.toString());
        map.put("isexist", isExist);
        return JSON.toJSONString(map);
    }

    // The last entry is the newly added menu; true if an earlier entry has the same actionName
    private boolean isAuditMenuExist(JSONArray jsonArray) {
        // With zero or one entry there is nothing to compare against, so the result is false.
        if (jsonArray.size() > 1) {
            JSONObject targetObj = (JSONObject) jsonArray.get(jsonArray.size() - 1);
            for (int i = 0; i < jsonArray.size() - 1; i++) {
                JSONObject obj = (JSONObject) jsonArray.get(i);
                if (UtilJson.optString(targetObj, "actionName").equals(UtilJson.optString(obj, "actionName"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the same array when there is no duplicate. Otherwise it returns a copy without the
     * last entry.
     */
    private JSONArray getNewAuditMenuList(JSONArray jsonArray) {
        JSONArray newJSONArray = new JSONArray();
        if (isAuditMenuExist(jsonArray)) {
            for (int i = 0; i < jsonArray.size() - 1; i++) {
                JSONObject obj = (JSONObject) jsonArray.get(i);
                newJSONArray.add(obj);
            }
        } else {
            newJSONArray = jsonArray;
        }
        return newJSONArray;
    }

    public String getCreateConstAfterHtml(String processDefId, String elementId, String extendParamJson) {
        // This payload arrives JavaScript-escaped, unlike the formSetsJson taken by removeConst.
        JSONArray jsonArray = JSON.parseArray(JavascriptEscape.unescape(extendParamJson));
        List<MonitoringModel> monitoringModels = new ArrayList<MonitoringModel>();
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject obj = (JSONObject) jsonArray.get(i);
            MonitoringModel model = JSON.toJavaObject(obj, MonitoringModel.class);
            monitoringModels.add(model);
        }
        StringBuilder monitoringListHtml = new StringBuilder();
        monitoringListHtml = getCostHtml(monitoringModels, (ProcessDefinition) ProcessDefCache.getInstance().get(processDefId));
        ResponseObject ro = ResponseObject.newOkResponse();
        String ja = getConstJsonStr(monitoringModels);
        ro.put("json", ja);
        ro.put("html", monitoringListHtml.toString());
        return ro.toString();
    }

    /**
     * ids is space-separated. An id with no match yields null, and removing null leaves the list
     * unchanged because it holds no null entries.
     */
    public String removeConst(String ids, String formSetsJson, String processDefId) {
        List<MonitoringModel> auditMenuSets = getMonitoringConstList(formSetsJson);
        UtilString myStr = new UtilString(ids);
        List<String> myArray = myStr.split(" ");
        for (int i = 0; i < myArray.size(); i++) {
            String id = myArray.get(i).toString();
            MonitoringModel model = getMonitoringModel(auditMenuSets, id);
            auditMenuSets.remove(model);
        }
        myStr = null;
        myArray = null;
        String parameter = JSON.toJSONString(auditMenuSets);
        return saveMonitoringModel(parameter, processDefId);
    }

    /**
     * Null entries are skipped. Returns true at the first entry equal to id.
     */
    private boolean isExistInArray(String id, String[] array) {
        boolean isExist = false;
        for (String str : array) {
            if (str != null && str.equals(id)) {
                isExist = true;
                break;
            }
        }
        return isExist;
    }

    /**
     * Swaps orderIndex with the nearest entry below in sort order. If nothing is lower, the loop
     * stops on the first sorted entry, which is the model itself when indexes are distinct, so the
     * order stays unchanged.
     */
    public String upCommentModelIndex(String processDefId, String id, String formSetsJson) {
        List<CommentModel> commentModels = getAuditMenuList(formSetsJson);
        CommentModel model = getAuditMenuModel(commentModels, id);
        int oldIndex = model.getOrderIndex();
        // Sorting by orderIndex is required before the scan, so that walking backwards finds the
        // closest lower index.
        Collections.sort(commentModels);
        CommentModel targetModel = null;
        for (int i = commentModels.size(); i > 0; i--) {
            targetModel = (CommentModel) commentModels.get(i - 1);
            if (targetModel.getOrderIndex() < model.getOrderIndex()) {
                break;
            }
        }
        model.setOrderIndex(targetModel.getOrderIndex());
        targetModel.setOrderIndex(oldIndex);
        // Sorts again so the output order follows the swapped indexes.
        Collections.sort(commentModels);
        String str = getJsonStr(commentModels);
        return saveCommentModels(processDefId, str);
    }

    private List<CommentModel> getAuditMenuList(String formSetsJson) {
        List<CommentModel> commentModels = new ArrayList<CommentModel>();
        JSONArray jsonArray = JSON.parseArray(formSetsJson);
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject obj = (JSONObject) jsonArray.get(i);
            CommentModel model = JSON.toJavaObject(obj, CommentModel.class);
            // Accepts either "isDefault" or the bean-style "default". "isDefault" wins when both
            // are present.
            model.setDefault(UtilJson.optBoolean(obj, "isDefault", obj.getBooleanValue("default")));
            commentModels.add(model);
        }
        return commentModels;
    }

    private List<MonitoringModel> getMonitoringConstList(String formSetsJson) {
        List<MonitoringModel> monitoringModels = new ArrayList<MonitoringModel>();
        JSONArray jsonArray = JSON.parseArray(formSetsJson);
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject obj = (JSONObject) jsonArray.get(i);
            MonitoringModel model = JSON.toJavaObject(obj, MonitoringModel.class);
            monitoringModels.add(model);
        }
        return monitoringModels;
    }

    /**
     * Mirror of upCommentModelIndex. If nothing is higher, the loop ends on the last entry, which
     * is the model itself when indexes are distinct.
     */
    public String downCommentModelIndex(String processDefId, String id, String formSetsJson) {
        List<CommentModel> commentModels = getAuditMenuList(formSetsJson);
        CommentModel model = getAuditMenuModel(commentModels, id);
        int oldIndex = model.getOrderIndex();
        Collections.sort(commentModels);
        CommentModel targetModel = null;
        for (int i = 0; i < commentModels.size(); i++) {
            targetModel = (CommentModel) commentModels.get(i);
            if (targetModel.getOrderIndex() > model.getOrderIndex()) {
                break;
            }
        }
        model.setOrderIndex(targetModel.getOrderIndex());
        targetModel.setOrderIndex(oldIndex);
        Collections.sort(commentModels);
        String str = getJsonStr(commentModels);
        return saveCommentModels(processDefId, str);
    }

    /**
     * ids is space-separated. Unknown ids remove nothing, and the remaining entries are sorted by
     * orderIndex before rendering.
     */
    public String removeAuditMenuModel(String processDefId, String ids, String formSetsJson) {
        List<CommentModel> commentModels = getAuditMenuList(formSetsJson);
        UtilString myStr = new UtilString(ids);
        List<String> myArray = myStr.split(" ");
        for (int i = 0; i < myArray.size(); i++) {
            String id = (String) myArray.get(i).toString();
            CommentModel model = getAuditMenuModel(commentModels, id);
            commentModels.remove(model);
        }
        myStr = null;
        myArray = null;
        Collections.sort(commentModels);
        String str = getJsonStr(commentModels);
        return saveCommentModels(processDefId, str);
    }

    /**
     * Round-trips each model through JSON to rename "default" to "isDefault", the key the readers
     * of this output expect.
     */
    private String getJsonStr(List<CommentModel> commentModels) {
        JSONArray ja = new JSONArray();
        for (int i = 0; i < commentModels.size(); i++) {
            CommentModel model = (CommentModel) commentModels.get(i);
            JSONObject jb = JSON.parseObject(JSON.toJSONString(model));
            jb.remove("default");
            jb.put("isDefault", Boolean.valueOf(model.isDefault()));
            ja.add(jb);
        }
        return ja.toString();
    }

    private String getConstJsonStr(List<MonitoringModel> monitoringModels) {
        JSONArray ja = new JSONArray();
        for (int i = 0; i < monitoringModels.size(); i++) {
            MonitoringModel model = (MonitoringModel) monitoringModels.get(i);
            JSONObject jb = JSON.parseObject(JSON.toJSONString(model));
            ja.add(jb);
        }
        return ja.toString();
    }

    /**
     * Echoes the given JSON back under "auditSets", with html rendered against an empty elementId.
     */
    public String saveCommentModels(String processDefId, String parameter) {
        JSONArray jsonArray = JSON.parseArray(parameter);
        List<CommentModel> commentModels = new ArrayList<CommentModel>();
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject obj = (JSONObject) jsonArray.get(i);
            CommentModel model = JSON.toJavaObject(obj, CommentModel.class);
            model.setDefault(obj.getBoolean("isDefault"));
            commentModels.add(model);
        }
        StringBuilder auditMenusListHtml = new StringBuilder();
        int commentIndex = 0;
        commentIndex = getCommentHtml(processDefId, commentModels, auditMenusListHtml, commentIndex, "");
        Map map = new HashMap();
        map.put("auditSets", parameter);
        map.put("html", auditMenusListHtml.toString());
        return JSON.toJSONString(map);
    }

    private CommentModel getAuditMenuModel(List<CommentModel> formSets, String id) {
        for (int i = 0; i < formSets.size(); i++) {
            CommentModel fsm = (CommentModel) formSets.get(i);
            if (fsm.getId().equals(id)) {
                return fsm;
            }
        }
        return null;
    }

    /**
     * Echoes the given JSON back under "constSets", with html rendered against the process
     * definition from the cache.
     */
    public String saveMonitoringModel(String parameter, String processDefId) {
        JSONArray jsonArray = JSON.parseArray(parameter);
        List<MonitoringModel> monitoringModels = new ArrayList<MonitoringModel>();
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject obj = (JSONObject) jsonArray.get(i);
            MonitoringModel model = JSON.toJavaObject(obj, MonitoringModel.class);
            monitoringModels.add(model);
        }
        StringBuilder monitoringListHtml = new StringBuilder();
        monitoringListHtml = getCostHtml(monitoringModels, (ProcessDefinition) ProcessDefCache.getInstance().get(processDefId));
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("constSets", parameter);
        map.put("html", monitoringListHtml.toString());
        return JSON.toJSONString(map);
    }

    private MonitoringModel getMonitoringModel(List<MonitoringModel> formSets, String id) {
        for (int i = 0; i < formSets.size(); i++) {
            MonitoringModel fsm = (MonitoringModel) formSets.get(i);
            if (fsm.getId().equals(id)) {
                return fsm;
            }
        }
        return null;
    }

    public void getEvents(ProcessDefinition processDefModel, UserTaskModel userTaskModel, String listenerType, Map<String, Object> macroLibraries) {
        boolean isBOProcess = processDefModel.getEngineType() == 1;
        // An empty or null type falls back to the before-leave event.
        if (listenerType == null || listenerType.equals("")) {
            listenerType = "ACTIVITY_BEFORE_LEAVE";
        }
        // With no listener registered for the type, an empty model is used so the page still
        // renders.
        ListenerModel listenerModel = UserTaskDefUtil.getListenerOfEventName(processDefModel.getId(), userTaskModel.getId(), listenerType);
        if (listenerModel == null) {
            listenerModel = new ListenerModel();
        }
        List<String> listenerTypes = ActivityListenerNames.getListenerTypes();
        List<String> listenerNames = ActivityListenerNames.getListenerNames();
        StringBuilder listenerTypeHtml = new StringBuilder();
        int no = 1;
        // listenerTypes and listenerNames are parallel lists read at the same index i.
        for (int i = 0; i < listenerTypes.size(); i++) {
            // BO processes only offer form, sheet and toolbar events, without the form-complete validation
            if (!isBOProcess || !listenerTypes.get(i).equals("FORM_COMPLETE_VALIDATE") && (listenerTypes.get(i).indexOf("FORM_") != -1 || listenerTypes.get(i).indexOf("SHEET_") != -1 || listenerTypes.get(i).indexOf("TOOLBAR_") != -1)) {
                // no counts only the options shown and is zero-padded to two digits, so 1 becomes
                // "01" and 10 stays "10".
                listenerTypeHtml.append("<option value='").append(listenerTypes.get(i)).append("' ").append(listenerModel.getEvent().equals(listenerTypes.get(i)) ? "selected" : "").append('>').append(no >= 10 ? no : "0" + no).append(".")
                        .append(listenerTypes.get(i) + "  " + I18nRes.findValue("_bpm.platform", listenerNames.get(i))).append("</option>");
                no++;
            }
        }
        StringBuilder classInfo = new StringBuilder();
        Map<String, ListenerModel> listenerList = userTaskModel.getExecutionListeners();
        if (listenerList != null) {
            AppContext app = AppsAPIManager.getInstance().getAppContext(processDefModel.getAppId());
            // Validation output covers every listener on the task, not only the selected type.
            for (String key : listenerList.keySet()) {
                ListenerModel currentListenerModel = listenerList.get(key);
                classInfo.append(validateListenerClass(app, currentListenerModel));
            }
        }
        macroLibraries.put("className", listenerModel.getClass());
        macroLibraries.put("classInfo", classInfo.toString());
        macroLibraries.put("rtType", listenerTypeHtml.toString());
        macroLibraries.put("appId", processDefModel.getAppId());
    }

    public void getActiveApp(ProcessDefinition pd, UserTaskModel userTaskModel, Map<String, Object> macroLibraries) {
        UserTaskPropertiesActiveAppWeb activeApp = new UserTaskPropertiesActiveAppWeb(getContext());
        activeApp.getActiveApp(pd, userTaskModel, -1, macroLibraries);
    }
}
