/*
 * Builds the HTML property page for a process definition in the BPMN designer and supplies the
 * listener class lookups that page uses. getPropertiesPage reads the definition from the request's
 * extended parameters and turns its settings into strings, option lists and JSON. It gathers them
 * into one macro map and merges that map into a page template. The private and public set* helpers
 * each add their own keys to that same map, so they must run before the merge.
 * getClassInfoByEvent, buildClassInfoArrayByName and buildClassInfoByName find and describe
 * listener implementations through reflection and return JSON.
 */
package com.evvalio.bpms.bpmn.modeler.designer.properties.impl;

import com.evvalio.apps.AppPlatformConfig;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.AppTeam;
import com.evvalio.apps.resource.plugin.profile.ProcessTrackPluginProfile;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.web.BOBaseDataTabWeb;
import com.evvalio.bpms.bpmn.constant.values.ProcessListenerNames;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.listener.BizBeanInterface;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListenerInterface;
import com.evvalio.bpms.bpmn.engine.listener.InterruptListenerInterface;
import com.evvalio.bpms.bpmn.engine.listener.ValueListenerInterface;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.MessageModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessVarModel;
import com.evvalio.bpms.bpmn.engine.model.def.SignalModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.ListenerModel;
import com.evvalio.bpms.bpmn.modeler.designer.properties.base.BasePropertiesWeb;
import com.evvalio.bpms.bpmn.modeler.io.ProcessDefPropertiesUtil;
import com.evvalio.bpms.cc.util.ClassUtil;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.managed.ManagedWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.portal.notification.SystemNotificationUtil;
import com.evvalio.bpms.commons.security.ac.cache.AccessControlCache;
import com.evvalio.bpms.commons.security.ac.model.AccessControlModel;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.high.model.HighSecurityModel;
import com.evvalio.bpms.commons.track.ProcessTrackProfileManager;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nMetadataUtil;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Property page for the process element itself; the constructor only passes the user context to
 * the base page.
 */
public class ProcessPropertiesWeb extends BasePropertiesWeb {

    public ProcessPropertiesWeb(UserContext me) {
        super(me);
    }

    /**
     * Renders the process property form. Every value the template needs is first converted to a
     * string, an HTML fragment or a JSON text and put into macroLibraries. Later puts overwrite
     * earlier ones with the same key. The filled map is merged into
     * "console.m.process.design.process.properties.htm" for the "_bpm.platform" app.
     */
    @Override
    public String getPropertiesPage(String processDefId, String elementId, String extendParamJson) {
        // The extended parameters must be JSON with a "processProperties" object; the group fields
        // are read from it below.
        JSONObject extendParamJO = JSONObject.parseObject(extendParamJson);
        JSONObject processPropertyJO = extendParamJO.getJSONObject("processProperties");

        // An edit needs the cached definition, which getProcessDefinition reads, so the check
        // comes first.
        if (this.getOperateType().equals("edit") && ProcessDefCache.getInstance().getModel(processDefId) == null) {
            return AlertWindow.getNotFoundMessagePage(I18nRes.findValue("_bpm.platform", "流程定义未找到"), "[processDefId=" + processDefId + "]");
        }
        // The definition comes from the request JSON rather than the cache, so unsaved edits in
        // the designer are shown. An empty app id falls back to the page's own app.
        ProcessDefinition processDef = ProcessDefPropertiesUtil.getProcessDefinition(extendParamJO, this.getOperateType());
        if (UtilString.isEmpty(processDef.getAppId())) {
            processDef.setAppId(getAppId());
        }

        // 流程版本ID
        String versionId = processDef.getVersionId();

        // 流程分组
        String processGroupId = UtilJson.optString(processPropertyJO, "processGroupId");
        String processGroupName = UtilJson.optString(processPropertyJO, "processGroupName");

        // 流程类别
        String categoryName = processDef.getCategoryName();
        // equals("") needs a non-null category name; an empty one falls back to the category sent
        // with the request.
        if (categoryName.equals("")) {
            categoryName = UtilJson.optString(processPropertyJO, "categoryName");
        }
        StringBuilder selectGroupName = new StringBuilder();
        // Lists every category of the app as an option and marks the one equal to categoryName as
        // selected. Option text and values are HTML-escaped.
        ArrayList<String> cs = AppsAPIManager.getInstance().getCategorys(processDef.getAppId());
        for (String c : cs) {
            selectGroupName.append("<option value='" + Html.escape(c) + "' " + (categoryName.equals(c) ? "selected" : "") + ">" + Html.escape(c) + "</option>");
        }

        // For a process that is not cached yet, and whose app has no categories, the request's own
        // category becomes the only option so the select is not empty.
        if (ProcessDefCache.getInstance().getModel(processDefId) == null && cs.size() == 0) {
            selectGroupName.append("<option value='" + Html.escape(categoryName) + "'>" + Html.escape(categoryName) + "</option>");
        }

        // engineType
        String engineType = String.valueOf(processDef.getEngineType());

        // 版本号
        String processVer = String.valueOf(processDef.getVersionNo());

        // 版本状态
        String versionStatus = String.valueOf(processDef.getVersionStatus());

        // 流程管理员
        String processAdministrator = processDef.getProcessAdministrator().equals("") ? getContext().getUID() : processDef.getProcessAdministrator();

        String createUser = processDef.getCreateUser();
        String createTime = UtilDate.datetimeFormat(processDef.getCreateTime());
        String updateUser = processDef.getUpdateUser();
        String updateTime = UtilDate.datetimeFormat(processDef.getUpdateTime());
        int historyMaxVersion = processDef.getHistoryMaxVersion();
        String releaseUser = processDef.getReleaseUser();
        String releaseTime = UtilDate.datetimeFormat(processDef.getReleaseTime());

        String messageDigest = processDef.getMessageDigest();

        // 流程启动方式
        String processType = processDef.getProcessType().toString();

        // 流程属性
        String isExecutable = String.valueOf(processDef.isExecutable());
        boolean isClosed = processDef.isClosed();
        String dataShare = String.valueOf(processDef.isDataShare());
        String quickStart = String.valueOf(processDef.isQuickStart());
        String defaultInstanceTitle = processDef.getDefaultInstanceTitle();
        String trackForm = String.valueOf(processDef.isTrackForm());
        String securityLayer = String.valueOf(processDef.isSecurityLayer());
        String initSecurityLayer = String.valueOf(processDef.getInitSecurityLayer());
        String accessSecurityType = String.valueOf(processDef.getAccessSecurityType());

        String mobileStart = String.valueOf(processDef.isMobileStart());
        String timeDurationText = processDef.getTimeDurationText();
        String timeDuration = String.valueOf(processDef.getTimeDuration());
        String wariningTimeDuration = String.valueOf(processDef.getWariningTimeDuration());
        String wariningTimeDurationText = processDef.getWariningTimeDurationText();

        String durationDays = "0";
        String durationHours = "0";
        String durationMinutes = "0";
        String durationSeconds = "0";
        String durationMilliseconds = "0";

        // Splits the overdue text on commas and strips each unit suffix by its length. For example
        // "3Days,2Hours" gives durationDays "3" (5 chars minus 4) and durationHours "2". Units
        // that are missing keep their default "0".
        List<String> durationList = new UtilString(timeDurationText).split(",");
        for (int i = 0; i < durationList.size(); i++) {
            String durationPart = durationList.get(i);
            if (durationPart.lastIndexOf("Days") > -1) {
                durationDays = durationPart.substring(0, durationPart.length() - 4);
            }
            if (durationPart.lastIndexOf("Hours") > -1) {
                durationHours = durationPart.substring(0, durationPart.length() - 5);
            }
            if (durationPart.lastIndexOf("Minutes") > -1) {
                durationMinutes = durationPart.substring(0, durationPart.length() - 7);
            }
            if (durationPart.lastIndexOf("Seconds") > -1) {
                durationSeconds = durationPart.substring(0, durationPart.length() - 7);
            }
            if (durationPart.lastIndexOf("Milliseconds") > -1) {
                durationMilliseconds = durationPart.substring(0, durationPart.length() - 12);
            }
        }

        // 超期时间
        boolean isTimeDurationComplex = false;
        // Empty parts count as zero. Integer.parseInt throws if a part left after stripping is not
        // a whole number.
        int durationD = 0;
        if (!UtilString.isEmpty(durationDays)) {
            durationD = Integer.parseInt(durationDays);
        }
        int durationH = 0;
        if (!UtilString.isEmpty(durationHours)) {
            durationH = Integer.parseInt(durationHours);
        }
        int durationM = 0;
        if (!UtilString.isEmpty(durationMinutes)) {
            durationM = Integer.parseInt(durationMinutes);
        }
        int durationS = 0;
        if (!UtilString.isEmpty(durationSeconds)) {
            durationS = Integer.parseInt(durationSeconds);
        }
        // The overdue time is flagged as complex when days, hours, minutes or seconds are
        // positive. Milliseconds alone never set the flag.
        if ((durationD > 0) || (durationH > 0) || (durationM > 0) || (durationS > 0)) {
            isTimeDurationComplex = true;
        }

        // Five text inputs for days, hours, minutes, seconds and milliseconds, each prefilled with
        // its parsed part. Each input calls the page script checkRange with its unit name when it
        // changes. maxlength is 3 for days, 4 for milliseconds and 2 for the others.
        String timeDurationComplex = "<td><input type='text' class='txt' style='width:40px;vertical-align: middle;' name='durationDays' id='durationDays' size=1 maxlength=3 value='" + durationDays + "'" + " onchange=\"checkRange('Days',this)\"> " + I18nRes.findValue("_bpm.platform", "工作日") + ",</td>";
        timeDurationComplex += "<td><input type=text class='txt' style='width:40px;vertical-align: middle;' name=durationHours id='durationHours' size=1 maxlength=2 value='" + durationHours + "'" + " onchange=\"checkRange('Hours',this)\"> " + I18nRes.findValue("_bpm.platform", "小时") + ",</td>";
        timeDurationComplex += "<td><input type=text class='txt' style='width:40px;vertical-align: middle;' name=durationMinutes id='durationMinutes' size=1 maxlength=2 value='" + durationMinutes + "'" + " onchange=\"checkRange('Minutes',this)\"> " + I18nRes.findValue("_bpm.platform", "分钟") + ",</td>";
        timeDurationComplex += "<td><input type=text class='txt' style='width:40px;vertical-align: middle;' name=durationSeconds id='durationSeconds' size=1 maxlength=2 value='" + durationSeconds + "'" + " onchange=\"checkRange('Seconds',this)\"> " + I18nRes.findValue("_bpm.platform", "秒") + ",</td>";
        timeDurationComplex += "<td><input type=text class='txt' style='width:40px;vertical-align: middle;' name=durationMilliseconds id='durationMilliseconds' size=1 maxlength=4 value='" + durationMilliseconds + "'" + " onchange=\"checkRange('Milliseconds',this)\"> " + I18nRes.findValue("_bpm.platform", "毫秒") + "</td>";

        // 超期提醒时间
        String durationWarningDays = "0";
        String durationWarningHours = "0";
        String durationWarningMinutes = "0";
        String durationWarningSeconds = "0";
        String durationWarningMilliseconds = "0";
        // Same suffix parsing as the overdue time, applied to the warning text. For example
        // "1Days,30Minutes" yields durationWarningDays "1" and durationWarningMinutes "30".
        List durationWarningList = new UtilString(wariningTimeDurationText).split(",");
        for (int i = 0; i < durationWarningList.size(); i++) {
            String durationPart = (String) durationWarningList.get(i);
            if (durationPart.lastIndexOf("Days") > -1) {
                durationWarningDays = durationPart.substring(0, durationPart.length() - 4);
            }
            if (durationPart.lastIndexOf("Hours") > -1) {
                durationWarningHours = durationPart.substring(0, durationPart.length() - 5);
            }
            if (durationPart.lastIndexOf("Minutes") > -1) {
                durationWarningMinutes = durationPart.substring(0, durationPart.length() - 7);
            }
            if (durationPart.lastIndexOf("Seconds") > -1) {
                durationWarningSeconds = durationPart.substring(0, durationPart.length() - 7);
            }
            if (durationPart.lastIndexOf("Milliseconds") > -1) {
                durationWarningMilliseconds = durationPart.substring(0, durationPart.length() - 12);
            }
        }

        // 超期提醒时间
        boolean isWariningTimeDurationComplex = false;
        int durationWarningD = 0;
        if (!UtilString.isEmpty(durationWarningDays)) {
            durationWarningD = Integer.parseInt(durationWarningDays);
        }
        int durationWarningH = 0;
        if (!UtilString.isEmpty(durationWarningHours)) {
            durationWarningH = Integer.parseInt(durationWarningHours);
        }
        int durationWarningM = 0;
        if (!UtilString.isEmpty(durationWarningMinutes)) {
            durationWarningM = Integer.parseInt(durationWarningMinutes);
        }
        int durationWarningS = 0;
        if (!UtilString.isEmpty(durationWarningSeconds)) {
            durationWarningS = Integer.parseInt(durationWarningSeconds);
        }
        // As with the overdue time, only a positive day, hour, minute or second count marks the
        // warning time as complex.
        if ((durationWarningD > 0) || (durationWarningH > 0) || (durationWarningM > 0) || (durationWarningS > 0)) {
            isWariningTimeDurationComplex = true;
        }

        // Warning inputs mirror the overdue inputs but use durationWarning* names and ids, so both
        // groups can be read back separately.
        String wariningTimeDurationComplex = "<td><input type=text class='txt' style='width:40px;vertical-align: middle;' name=durationWarningDays id=durationWarningDays size=1 maxlength=3 value='" + durationWarningDays + "'" + " onchange=\"checkRange('Days',this)\"> " + I18nRes.findValue("_bpm.platform", "工作日") + ",</td>";
        wariningTimeDurationComplex += "<td><input type=text class='txt' style='width:40px;vertical-align: middle;' name=durationWarningHours id=durationWarningHours size=1 maxlength=2 value='" + durationWarningHours + "'" + " onchange=\"checkRange('Hours',this)\"> " + I18nRes.findValue("_bpm.platform", "小时") + ",</td>";
        wariningTimeDurationComplex += "<td><input type=text class='txt' style='width:40px;vertical-align: middle;' name=durationWarningMinutes id=durationWarningMinutes size=1 maxlength=2 value='" + durationWarningMinutes + "'" + " onchange=\"checkRange('Minutes',this)\"> " + I18nRes.findValue("_bpm.platform", "分钟") + ",</td>";
        wariningTimeDurationComplex += "<td><input type=text class='txt' style='width:40px;vertical-align: middle;' name=durationWarningSeconds id=durationWarningSeconds size=1 maxlength=2 value='" + durationWarningSeconds + "'" + " onchange=\"checkRange('Seconds',this)\"> " + I18nRes.findValue("_bpm.platform", "秒") + ",</td>";
        wariningTimeDurationComplex += "<td><input type=text class='txt' style='width:40px;vertical-align: middle;' name=durationWarningMilliseconds id=durationWarningMilliseconds size=1 maxlength=4 value='" + durationWarningMilliseconds + "'" + " onchange=\"checkRange('Milliseconds',this)\"> " + I18nRes.findValue("_bpm.platform", "毫秒") + "</td>";

        // 最小化弹出
        String worklistPopMini = String.valueOf(processDef.isWorklistPopMini());

        // 工作列表撤销办理开关
        String cancelTask = String.valueOf(processDef.isCancelTask());

        // 流程跟踪图形配置
        String trackDiagramType = String.valueOf(processDef.getTrackDiagramType());

        // 删除草稿实例开关
        String draftRemove = String.valueOf(processDef.isDraftRemove());

        // 短信模板配置
        String shortMessageNotifyTemplate = processDef.getShortMessageNotifyTemplate();

        // 邮件模板配置
        String mailNotifyTemplate = processDef.getMailNotifyTemplate();
        StringBuilder mailNotifyTemplateHtml = new StringBuilder();
        // The first option, with an empty value, means no mail reminder. It is the only option
        // unless the mail add-on app is active.
        mailNotifyTemplateHtml.append("<option templateContent='' value=''>" + I18nRes.findValue("_bpm.platform", "无需邮件催办") + "</option>");
        if (SDK.getAppAPI().isActive("com.evvalio.apps.addons.mail")) {
            String queryMailTemplateAslp = "aslp://com.evvalio.apps.addons.mail/queryTemplatesByType";
            Map<String, Object> params = new HashMap<>();
            params.put("type", "taskRemind");
            // Asks the mail add-on over ASLP for its "taskRemind" templates. The call is made in
            // the "_bpm.platform" app context, and a failed response leaves only the empty option.
            ResponseObject responseObject = SDK.getAppAPI().callASLP(SDK.getAppAPI().getAppContext("_bpm.platform"), queryMailTemplateAslp, params);
            if (responseObject.isOk()) {
                String mailTemplatesStr = responseObject.toDataString();
                JSONArray mailTemplateJA = JSONArray.parseArray(mailTemplatesStr);
                // Each template needs "id", "name" and "email_content". A template is marked
                // selected only when a non-blank stored template id equals its id. Its content is
                // JavaScript-escaped into the templateContent attribute so the page script can
                // show it.
                for (Object obj : mailTemplateJA) {
                    JSONObject mailTemplateJO = JSONObject.parseObject(JSON.toJSONString(obj));
                    String selected = "";
                    if (mailNotifyTemplate != null && mailNotifyTemplate.trim().length() != 0) {
                        selected = mailTemplateJO.getString("id").equals(mailNotifyTemplate) ? "selected" : "";
                    }
                    mailNotifyTemplateHtml.append("<option templateContent='" + JavascriptEscape.escape(mailTemplateJO.getString("email_content")) + "' "
                            + selected + " value='" + mailTemplateJO.getString("id") + "' >"
                            + mailTemplateJO.getString("name") + "</option>");
                }
            }
        }

        // 取消流程开关
        String cancelProcess = String.valueOf(processDef.isCancelProcess());

        // 转移优先级
        String isTransferPriority = String.valueOf(processDef.isTransferPriority());

        // 启用流程矩阵协同
        String isMatrixDistributed = String.valueOf(processDef.isMatrixDistributed());

        // 追回任务时重置丢失环节
        String isResetLostHistory = String.valueOf(processDef.isResetLostHistory());

        // 取消流程互斥环节
        String cancelProcessExclusiveActivities = processDef.getCancelProcessExclusiveActivities();

        // 取消流程互斥规则
        StringBuilder cancelProcessExclusiveRuleList = new StringBuilder();
        // Rule "1" is selected when the stored rule is empty or "1", and rule "2" when it is "2".
        // The second check calls equals on the rule, so it must not be null.
        cancelProcessExclusiveRuleList.append("<option value='1'").append(UtilString.isEmpty(processDef.getCancelProcessExclusiveRule()) || processDef.getCancelProcessExclusiveRule().equals("1") ? " selected" : "").append(">").append("经过</option>");
        cancelProcessExclusiveRuleList.append("<option value='2'").append((processDef.getCancelProcessExclusiveRule().equals("2") ? " selected" : "")).append(">").append("到达</option>");

        // Turns the space-separated exclusive activity ids into a comma list. For example "t1 t2"
        // becomes "t1,t2"; an empty string stays empty.
        String[] checkedUserTaskIds = cancelProcessExclusiveActivities.split(" ");
        String checkedUserTaskIdsStr = "";
        for (int i = 0; i < checkedUserTaskIds.length; i++) {
            checkedUserTaskIdsStr += checkedUserTaskIds[i];
            if (i != checkedUserTaskIds.length - 1) {
                checkedUserTaskIdsStr += ",";
            }
        }
        List<ActivityModel> tasks = processDef.getTaskList();

        JSONArray array = new JSONArray();
        JSONArray selarray = new JSONArray();

        StringBuilder selectArrayStr = new StringBuilder();
        String selectedActivityIds = "";

        // Builds id/label/value JSON for every user task, used as the choices of the exclusive
        // activity picker. A task counts as chosen when its id occurs anywhere in the
        // space-separated string; chosen ids are collected with a trailing comma.
        for (int i = 1; i <= tasks.size(); i++) {
            JSONObject json = new JSONObject();
            ActivityModel taskModel = tasks.get(i - 1);

            json.put("id", taskModel.getId());
            json.put("label", taskModel.getName());
            json.put("value", taskModel.getId());
            array.add(json);

            if (cancelProcessExclusiveActivities.indexOf(taskModel.getId()) > -1) {
                selarray.add(json);
                selectArrayStr.append(taskModel.getId()).append(",");
            }
        }

        // Drops the final comma. For example "t1,t2," becomes "t1,t2", and no chosen tasks gives
        // "".
        if (selectArrayStr.indexOf(",") > -1) {
            selectedActivityIds = selectArrayStr.substring(0, selectArrayStr.toString().lastIndexOf(","));
        } else {
            selectedActivityIds = selectArrayStr.toString();
        }

        // 流程级别
        String processLevelType = String.valueOf(processDef.getProcessLevelType());

        // 访问权限主体
        Iterator<AccessControlModel> acList = AccessControlCache.getACList("platform.process", processDefId);
        boolean isAC = false;
        if (acList.hasNext()) {
            isAC = true;
        }

        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("isReadOnlyAppAuth", AMCAPIManager.isJustReadonlyAppAuth(processDef.getAppId(), getContext().getUID()));
        macroLibraries.put("sid", super.getSIDFlag());
        macroLibraries.put("sessionId", getContext().getSessionId());
        // "true" only when the definition is already in the cache; the template uses it to tell
        // saved processes from new ones.
        macroLibraries.put("isProcessSaved", (ProcessDefCache.getInstance().getModel(processDefId) == null) ? "false" : "true");
        macroLibraries.put("id", processDef.getId());
        macroLibraries.put("name", processDef.getName());
        macroLibraries.put("description", processDef.getDescription());
        macroLibraries.put("iconFontCode", processDef.getIconFontCode());
        macroLibraries.put("iconFontColor", processDef.getIconFontColor());
        macroLibraries.put("processDefId", processDef.getId());
        macroLibraries.put("processVersionId", processDef.getVersionId());
        // Localised process name keyed by app, "PROCESS_NAME_" and version id. The stored name is
        // the fallback when no translation exists for the user's language.
        macroLibraries.put("processName", I18nMetadataUtil.findValue(processDef.getAppId(), "PROCESS_NAME_", processDef.getVersionId(), getContext().getLanguage(), processDef.getName()));
        // This key is overwritten further down by the elementId argument, so the template receives
        // the argument's value.
        macroLibraries.put("elementId", processDef.getId());
        macroLibraries.put("propertyType", getPropertyType());
        macroLibraries.put("operateType", getOperateType());
        macroLibraries.put("isAC", isAC);
        macroLibraries.put("isTpl", processDef.isTpl());
        macroLibraries.put("tplSource", processDef.getTplSource());
        macroLibraries.put("tplLockedInfo", processDef.getTplLockedInfo());
        macroLibraries.put("processAccessPerm", processDef.getProcessAccessPerm());
        macroLibraries.put("notifyConfig", processDef.getNotifyConfig());
        // 流程模板应用是否启用
        boolean tplApp = false;
        // 子管理员权限开关
        String subAdminPower = "";
        // The template add-on flag is set only when that app is active. subAdminPower becomes
        // "true" only when its "subAdminRole" property is set and the current user holds that
        // role; otherwise it stays an empty string.
        if (SDK.getAppAPI().isActive("com.evvalio.apps.addons.processdeftpl")) {
            tplApp = true;
            String subAdminRole = SDK.getAppAPI().getProperty("com.evvalio.apps.addons.processdeftpl", "subAdminRole");
            if (!UtilString.isEmpty(subAdminRole) && RoleCache.confirmRole(getContext().getUID(), subAdminRole)) {
                subAdminPower = "true";
            }
        }
        macroLibraries.put("tplApp", tplApp);
        macroLibraries.put("subAdminPower", subAdminPower);
        macroLibraries.put("checkedUserTaskIds", checkedUserTaskIdsStr);

        macroLibraries.put("extendProperty", processDef.getExtendProperty());

        macroLibraries.put("versionId", versionId);
        macroLibraries.put("processGroupId", processGroupId);
        macroLibraries.put("processGroupName", processGroupName);
        // The key holds the category option list built above, not the plain category name.
        macroLibraries.put("categoryName", selectGroupName);
        macroLibraries.put("engineType", engineType);
        macroLibraries.put("versionNo", processVer);
        macroLibraries.put("versionStatus", versionStatus);

        macroLibraries.put("processAdministrator", processAdministrator);
        String processAdministratorTeam = "";
        String processAdministratorRole = "";
        macroLibraries.put("historyMaxVersion", historyMaxVersion);
        macroLibraries.put("createUser", createUser);
        macroLibraries.put("createTime", createTime);
        macroLibraries.put("updateUser", updateUser);
        macroLibraries.put("updateTime", updateTime);
        macroLibraries.put("releaseUser", releaseUser);
        macroLibraries.put("releaseTime", releaseTime);
        macroLibraries.put("messageDigest", messageDigest);
        macroLibraries.put("leanStandard", processDef.getLeanStandard());

        macroLibraries.put("processType", processType);
        macroLibraries.put("isExecutable", isExecutable);
        macroLibraries.put("isClosed", isClosed);
        macroLibraries.put("isDataShare", dataShare);
        macroLibraries.put("isQuickStart", quickStart);
        macroLibraries.put("defaultInstanceTitle", defaultInstanceTitle);
        macroLibraries.put("isTrackForm", trackForm);
        macroLibraries.put("isSecurityLayer", securityLayer);
        macroLibraries.put("initSecurityLayer", initSecurityLayer);
        macroLibraries.put("accessSecurityType", accessSecurityType);
        macroLibraries.put("isMobileStart", mobileStart);
        macroLibraries.put("timeDuration", timeDuration);
        macroLibraries.put("timeDurationText", timeDurationText);
        macroLibraries.put("isTimeDurationComplex", isTimeDurationComplex);
        macroLibraries.put("durationDays", durationDays);
        macroLibraries.put("durationHours", durationHours);
        macroLibraries.put("durationMinutes", durationMinutes);
        macroLibraries.put("durationSeconds", durationSeconds);
        macroLibraries.put("durationMilliseconds", durationMilliseconds);
        macroLibraries.put("wariningTimeDuration", wariningTimeDuration);
        macroLibraries.put("wariningTimeDurationText", wariningTimeDurationText);
        macroLibraries.put("isWariningTimeDurationComplex", isWariningTimeDurationComplex);
        macroLibraries.put("durationWarningDays", durationWarningDays);
        macroLibraries.put("durationWarningHours", durationWarningHours);
        macroLibraries.put("durationWarningMinutes", durationWarningMinutes);
        macroLibraries.put("durationWarningSeconds", durationWarningSeconds);
        macroLibraries.put("durationWarningMilliseconds", durationWarningMilliseconds);
        macroLibraries.put("isIgnoreMapRoleSelect", processDef.isIgnoreMapRoleSelect());
        macroLibraries.put("isMapRoleSelectAtStart", processDef.isMapRoleSelectAtStart());
        macroLibraries.put("isWorklistPopMini", worklistPopMini);
        macroLibraries.put("isCancelTask", cancelTask);
        macroLibraries.put("isDraftRemove", draftRemove);
        macroLibraries.put("shortMessageNotifyTemplate", shortMessageNotifyTemplate);
        // The mail template key receives the option HTML, not the stored template id.
        macroLibraries.put("mailNotifyTemplate", mailNotifyTemplateHtml);
        macroLibraries.put("isCancelProcess", cancelProcess);
        macroLibraries.put("isTransferPriority", isTransferPriority);
        macroLibraries.put("matrixActive", SDK.getAppAPI().isActive("com.evvalio.apps.addons.matrix"));
        macroLibraries.put("isMatrixDistributed", isMatrixDistributed);
        macroLibraries.put("isResetLostHistory", isResetLostHistory);
        macroLibraries.put("cancelProcessExclusiveActivities", cancelProcessExclusiveActivities);
        macroLibraries.put("cancelProcessExclusiveRuleList", cancelProcessExclusiveRuleList);
        macroLibraries.put("cancelProcessExclusiveActivitiesArray", selectedActivityIds);
        // JSON text of all user tasks, while the "Array" key above carries only the chosen ids.
        macroLibraries.put("cancelProcessExclusiveActivitiesHtml", array.toString());
        macroLibraries.put("processLevelType", processLevelType);
        macroLibraries.put("propertyTypeStart", "startEvent");
        // Replaces the earlier "elementId" value with the element id of this request.
        macroLibraries.put("elementId", elementId);
        // The raw request JSON is JavaScript-escaped so the template can embed it in a script
        // string.
        macroLibraries.put("extendParamJson", JavascriptEscape.escape(extendParamJson));

        //流程管理员
        String appId = processDef.getAppId();
        macroLibraries.put("appId", appId);

        JSONArray arr = new JSONArray();
        // loadModelManager returns the model managers of the app, based on the app id and the
        // process creator, as plain user ids.
        arr = BOBaseDataTabWeb.loadModelManager(appId, processDef.getCreateUser());

        // Rotates the array in place: each pass takes the head id, removes it and appends a
        // {value, text} object. The size never changes, so after n passes every id has been
        // converted once and the original order is kept. Display names are also collected,
        // space-separated, for processAdministratorTeam.
        for (int i = 0; i < arr.size(); i++) {
            String userId = arr.get(0).toString();
            String userName = SDK.getORGAPI().getUserNames(userId);
            arr.remove(0);

            JSONObject user = new JSONObject();
            user.put("value", userId);
            user.put("text", I18nRes.findValue("_bpm.platform", userName));
            arr.add(user);

            processAdministratorTeam += " "+SDK.getORGAPI().getUserNames(userId);
        }
        macroLibraries.put("processAdministratorTeam", processAdministratorTeam.trim());
        // The manager JSON must be rendered to a string before clear(), because the same array is
        // reused for the role list.
        macroLibraries.put("modelManager", arr.toString());
        arr.clear();

        List<AppTeam> teams = AppPlatformConfig.getTeams();

        // 防止角色重复出现
        Map<String, String>  map = new HashMap<String, String>();
        for (AppTeam team : teams) {
            Map<String, String> per = team.getAppsPermissions();
            if (!per.containsKey(appId))
                continue;

            // Only teams whose permission string for this app contains "B" contribute their roles.
            // Roles missing from the cache are skipped and do not appear in either the JSON or the
            // name list.
            if (per.get(appId).contains("B")) {
                List<String> memberRoles = team.getRoles();
                for (String roleId : memberRoles) {
                    if(!map.containsKey(roleId)){
                        map.put(roleId,roleId);
                    }else{
                        continue;
                    }
                    RoleModel role = RoleCache.getModel(roleId);
                    if (role != null) {
                        JSONObject json = new JSONObject();
                        json.put("value", roleId);
                        json.put("text", I18nRes.findValue("_bpm.platform", role.toName()));
                        arr.add(json);

                        processAdministratorRole += " "+role.toName();
                    }
                }
            }
        }
        macroLibraries.put("processAdministratorRole", processAdministratorRole.trim());

        //流程初始密级
        String initSecurityLayerHtml = "<option value='-1'>手动选择</option>";
        HighSecurityModel highSecurityMod = HighSecurity.getSecModel();
        List<List<String>> formSecurityList = highSecurityMod.getFormSecurityList();
        for (List listItem : formSecurityList) {
            String label = I18nRes.findValue("_bpm.platform", listItem.get(1).toString());
            if (listItem.size() ==2 && !UtilString.isEmpty(label)) {
                initSecurityLayerHtml += "<option value='" + listItem.get(0).toString() + "'>" + label + "</option>";
            }
        }
        macroLibraries.put("initSecurityLayerHtml", initSecurityLayerHtml);

        // Role JSON built from teams, in the array reused after the manager list was cleared.
        macroLibraries.put("modelRoleManager", arr.toString());

        // 受控配置
        macroLibraries.put("managedInfo", new ManagedWeb(getContext()).getManagedWebHtml(processDef));

        //流程跟踪图形配置
        macroLibraries.put("trackDiagramType", trackDiagramType);
        macroLibraries.put("trackTypeList", getTrackTypeList(trackDiagramType));
        // Task open type options, with the stored value preselected.
        macroLibraries.put("taskOpenTypeList", getTtaskOpenTypeList(processDef.getTaskOpenType()));
        //工时配置缺省值
        macroLibraries.put("WORKDAY", 8);
        macroLibraries.put("activeTabId", getActiveTabId());

        // Each helper adds its own keys to the shared map: listener options and class info,
        // variables, signals, messages, and the signal and message type selects. initExtendAttr
        // comes from the base class.
        setEvent(processDef, macroLibraries);
        setProcessVariable(processDef, macroLibraries);
        setSignals(processDef, macroLibraries);
        setMessages(processDef, macroLibraries);
        setType(processDef, macroLibraries);
        initExtendAttr(processDef, null, macroLibraries);

        JSONObject filterSchemeObj = SDK.getAppAPI().getPropertyJSONObjectValue("_bpm.platform", "filterScheme", new JSONObject());
        // The scheme id comes from the current request's "schemeId" parameter. The platform
        // "filterScheme" property maps ids to objects, and their "datas" string is used. "{}" is
        // used when the id is absent or has no "datas".
        String filterSchemeId = DispatcherRequest.getContext().getExchange().getParameters().get("schemeId");
        macroLibraries.put("filterScheme", filterSchemeObj.containsKey(filterSchemeId) && filterSchemeObj.getJSONObject(filterSchemeId).containsKey("datas") ? filterSchemeObj.getJSONObject(filterSchemeId).getString("datas") : "{}");

        initNotifyStatus(macroLibraries);

        //过程通知
        JSONArray process_channelRadioNames = new JSONArray();
        JSONObject process_mailChannel = new JSONObject();
        process_mailChannel.put("channel", "mail");
        process_mailChannel.put("radioName", "process_mailradiogroup");
        JSONObject process_smsChannel = new JSONObject();
        process_smsChannel.put("channel", "sms");
        process_smsChannel.put("radioName", "process_smsradiogroup");
        JSONObject process_dingdingChannel = new JSONObject();
        process_dingdingChannel.put("channel", "dingding");
        process_dingdingChannel.put("radioName", "process_dingdingradiogroup");
        JSONObject process_wechatChannel = new JSONObject();
        process_wechatChannel.put("channel", "wechat");
        process_wechatChannel.put("radioName", "process_wechatradiogroup");
        JSONObject process_feishuChannel = new JSONObject();
        process_feishuChannel.put("channel", "feishu");
        process_feishuChannel.put("radioName", "process_feishuradiogroup");
        process_channelRadioNames.add(process_mailChannel);
        process_channelRadioNames.add(process_smsChannel);
        process_channelRadioNames.add(process_dingdingChannel);
        process_channelRadioNames.add(process_wechatChannel);
        process_channelRadioNames.add(process_feishuChannel);
        // Builds the process-level task reminder notification template HTML for all five channels
        // from the shared notification utility.
        macroLibraries.put("process-notifyTplHtml", SystemNotificationUtil.getInstance().getNotificationTplHtmlByType("process-notifyTpl", "taskRemind", "mail,sms,wechat,dingding,feishu", process_channelRadioNames, false, "", false));

        return HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.process.properties.htm", macroLibraries);
    }

    /**
     * Options for the tracking diagram type. "0" is the built-in BPMN diagram, then one option per
     * tracking plugin profile id, and finally "-1" for no tracking. An option is selected when its
     * value string equals type, so at most the matching entry is marked.
     */
    private String getTrackTypeList(String type) {
        StringBuilder option = new StringBuilder();
        option.append("<option value='").append("0").append("' ").append(String.valueOf("0").equals(type) ? "selected" : "").append(">").append(I18nRes.findValue("_bpm.platform", "BPMN流程图")).append("</option>");
        List<ProcessTrackPluginProfile> list = ProcessTrackProfileManager.getList();
        for (ProcessTrackPluginProfile processTrackPluginProfile : list) {
            // Plugin titles are localised in the plugin's own app context, not the platform's.
            option.append("<option value='").append(processTrackPluginProfile.getId()).append("' ").append(processTrackPluginProfile.getId().equals(type) ? "selected" : "").append(">").append(I18nRes.findValue(processTrackPluginProfile.getAppContext().getId(), processTrackPluginProfile.getTitle())).append("</option>");
        }
        option.append("<option value='").append("-1").append("' ").append(String.valueOf("-1").equals(type) ? "selected" : "").append(">").append(I18nRes.findValue("_bpm.platform", "不提供流程跟踪")).append("</option>");
        return option.toString();
    }

    /**
     * Two task open choices: an empty value that defers to the workbench setting, and "_blank" for
     * a new browser tab. Only "_blank" can be shown as selected; any other value leaves the
     * browser showing the first option.
     */
    private String getTtaskOpenTypeList(String openType) {
        StringBuilder option = new StringBuilder();
        option.append("<option value='' ").append(">").append(I18nRes.findValue("_bpm.platform", "默认使用工作台工作箱的配置")).append("</option>");
        option.append("<option value='_blank' ").append("_blank".equals(openType) ? "selected" : "").append(">").append(I18nRes.findValue("_bpm.platform", "新窗口打开浏览器标签页")).append("</option>");
        return option.toString();
    }

    /**
     * Builds the option list of business object structures, limited to apps that exist and that
     * the current user may develop. The same list is wrapped in two selects, "signalType" and
     * "messageType", and both are stored in the map.
     */
    private void setType(ProcessDefinition pd, Map<String, Object> macroLibraries) {
        StringBuilder option = new StringBuilder();
        List<BOModel> list = BOCache.getInstance().getStructureList();
        if (list != null && list.size() > 0) {
            Iterator<BOModel> ite = list.iterator();
            while (ite.hasNext()) {
                BOModel model = ite.next();
                String appId = model.getAppId();
                AppContext appContext = AppsAPIManager.getInstance().getAppContext(appId);
                // Both checks must pass: an unknown app id gives a null context and the model is
                // skipped.
                if (appContext != null && AMCAPIManager.isDevelopApp(appId, this.getContext().getUID())) {
                    boolean addGroup = false;
                    if (!addGroup) {
                        option.append("<optgroup label=\"" + appContext.getName() + "\">");
                        addGroup = true;
                    }
                    // Option value is the business object name; the visible text is its title
                    // followed by the name in parentheses.
                    option.append("<option value='" + model.getName() + "'>" + model.getTitle() + "(" + model.getName() + ")</option>");
                }
            }
        }
        String[] typeList = {"signalType", "messageType"};
        for (int i = 0; i < typeList.length; i++) {
            String type = typeList[i];
            StringBuilder sb = new StringBuilder();
            // Each select starts with an empty "please choose" option, so no type is chosen by
            // default.
            sb.append("<select  name='" + type + "' id=\"" + type + "\" style=\"width: 100%;\">");
            sb.append("<option value=''>" + I18nRes.findValue("_bpm.platform", "请选择") + "...</option>");
            sb.append(option.toString());
            sb.append("</select>");
            macroLibraries.put(type, sb);
        }
    }

    /**
     * Fills "rtType" with the process listener type options and "classInfo" with the result of
     * validateListenerClass for every execution listener of the definition. A null model still
     * yields the full type list and empty class info.
     */
    public void setEvent(ProcessDefinition model, Map<String, Object> macroLibraries) {
        // A fresh ListenerModel supplies the default event, which decides the preselected option;
        // the definition's own listeners are not used for that choice.
        ListenerModel listenerModel = new ListenerModel();

        //流程监听器列表
        StringBuilder rtTypeHtml = new StringBuilder();
        List<String> listenerTypes = ProcessListenerNames.getListenerTypes();
        List<String> listenerNames = ProcessListenerNames.getListenerNames();
        for (int i = 0; i < listenerTypes.size(); i++) {
            // For engine type 1 the after-complete, after-terminate and ad-hoc branch listener
            // types are left out. Every other type is listed with its code and localised name.
            if (!(model != null && model.getEngineType() == 1 && (
                    listenerTypes.get(i).equals("PROCESS_AFTER_COMPLETE")
                            || listenerTypes.get(i).equals("PROCESS_AFTER_TERMINATE")
                            || listenerTypes.get(i).equals("PROCESS_ACTIVITY_ADHOC_BRANCH")
            )))
                rtTypeHtml.append("<option value='").append(listenerTypes.get(i)).append("' ").append(listenerModel.getEvent().equals(listenerTypes.get(i)) ? "selected" : "").append('>').append(i + 1 >= 10 ? (Object) Integer.valueOf(i + 1) : (Object) ("0" + (i + 1))).append(".").append(listenerTypes.get(i) + "  " + I18nRes.findValue("_bpm.platform", listenerNames.get(i))).append("</option>");
        }

        //类路径
        StringBuilder classInfo = new StringBuilder();
        // The class info step needs both the model and its app context; if either is missing
        // "classInfo" is an empty string.
        AppContext app = model == null ? null : AppsAPIManager.getInstance().getAppContext(model.getAppId());
        if (model != null && app != null) {
            Map<String, ListenerModel> rtList = model.getExecutionListeners();
            for (String key : rtList.keySet()) {
                ListenerModel currentListenerModel = rtList.get(key);
                classInfo.append(validateListenerClass(app, currentListenerModel));
            }
        }
        macroLibraries.put("classInfo", classInfo.toString());
        macroLibraries.put("rtType", rtTypeHtml.toString());
    }

    /**
     * Returns a JSON response listing candidate listener classes. When the listener has a class
     * name only that class is described. When it has none, the event's group in getEventTypeMap
     * decides which listener interface the implementations must have.
     */
    public String getClassInfoByEvent(String appId, ListenerModel currentListenerModel) {
        ResponseObject ro = ResponseObject.newOkResponse();
        //根据流程图反向寻找到实现此接口的实例类
        if (!UtilString.isNotEmpty(currentListenerModel.getClazz())) {
            // The map is two levels: group ("execute", "interrupt", "value") to event name to
            // config. A JSONObject config is kept as specialConfig so it can narrow the candidates
            // with an "extends" class.
            JSONObject eventTypeMap = getEventTypeMap();
            String type = null;
            JSONObject specialConfig = new JSONObject();
            for (Map.Entry<String, Object> keyVal : eventTypeMap.entrySet()) {
                JSONObject values = (JSONObject) keyVal.getValue();
                for (Map.Entry<String, Object> event : values.entrySet()) {
                    if (event.getKey().equals(currentListenerModel.getEvent())) {
                        type = keyVal.getKey();
                        if (event.getValue() instanceof JSONObject) {
                            specialConfig = (JSONObject) event.getValue();
                        }
                    }
                }
                // The outer loop stops after the first group that contains the event; within that
                // group the last matching entry wins.
                if (type != null) {
                    break;
                }
            }
            // An event found in no group returns an error response instead of a list.
            if (type == null)
                return ResponseObject.newErrResponse(I18nRes.findValue("_bpm.platform", "未找到事件对应的实现类")).toString();
            try {
                List events = null;
                JSONArray datas = null;
                if (type.equals("execute")) {
                    // Looks up implementations of the matching interface within the app; the true
                    // flag is passed through to ClassUtil.lookForImpl as given.
                    events = ClassUtil.lookForImpl(ExecuteListenerInterface.class, appId, true);
                    datas = buildClassInfoArrayByName(events, appId, specialConfig);
                } else if (type.equals("interrupt")) {
                    events = ClassUtil.lookForImpl(InterruptListenerInterface.class, appId, true);
                    datas = buildClassInfoArrayByName(events, appId, specialConfig);
                } else if (type.equals("value")) {
                    events = ClassUtil.lookForImpl(ValueListenerInterface.class, appId, true);
                    datas = buildClassInfoArrayByName(events, appId, specialConfig);
                }
                // Sorts the results by class name ("id") in string order so the list is stable.
                // datas stays null for a group name not handled here.
                if (datas != null) {
                    Collections.sort(datas, new Comparator<Object>() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            return ((JSONObject) o1).getString("id").compareTo(((JSONObject) o2).getString("id"));
                        }
                    });
                }
                ro.put("list", datas);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // A listener with a class shows just that class, with no "extends" limit.
            ro.put("list", buildClassInfoByName(currentListenerModel.getClazz(), appId, null));
        }
        return ro.toString();
    }

    /**
     * Describes each class path and drops those for which buildClassInfoByName returns null, that
     * is, classes the "extends" limit rejects. Order follows the input list.
     */
    public JSONArray buildClassInfoArrayByName(List<String> classPathList, String appId, JSONObject specialConfig) {
        JSONArray classes = new JSONArray();
        for (String classPath : classPathList) {
            JSONObject clazzInfo = buildClassInfoByName(classPath, appId, specialConfig);
            if (clazzInfo != null)
                classes.add(clazzInfo);
        }
        return classes;
    }

    /**
     * Always starts with id and text set to the class path. It creates the class within the app
     * and reads provider, version and description through BizBeanInterface. It also lists every
     * declared field's name and type. Returns null only when specialConfig names an "extends"
     * class that this class neither extends nor implements.
     */
    public JSONObject buildClassInfoByName(String classPath, String appId, JSONObject specialConfig) {
        JSONObject data = new JSONObject();
        data.put("id", classPath);
        data.put("text", classPath);
        try {
            Object classObj = ClassUtil.getInstance(classPath, appId);
            //拓展监听方式,对实现反射类做限制
            BizBeanInterface listener = (BizBeanInterface) classObj;
            if (specialConfig != null) {
                String extendsClass = specialConfig.getString("extends");
                // Class.forName loads the required base type. If it is not found the exception is
                // swallowed like the rest, and the partial data is returned.
                if (extendsClass != null && !ClassUtil.implementsOrExtends(classObj.getClass(), Class.forName(extendsClass)))
                    return null;
            }
            data.put("provider", listener.getProvider());
            data.put("version", listener.getVersion());
            data.put("description", listener.getDescription());

            // Only fields declared on the class itself are listed; inherited fields are not.
            Field[] declaredFields = classObj.getClass().getDeclaredFields();
            JSONArray fieldOs = new JSONArray();
            for (Field field : declaredFields) {
                field.setAccessible(true);
                JSONObject fieldO = new JSONObject();
                fieldO.put("name", field.getName());
                fieldO.put("type", field.getType());
                fieldOs.add(fieldO);
            }
            data.put("fields", fieldOs);
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Lists each signal of the definition as a table row with its name, the local part of its type
     * (blank when none) and a delete link. A hidden input carries every name followed by a comma,
     * for example "s1,s2,". A null model gives an empty value.
     */
    public void setSignals(ProcessDefinition model, Map<String, Object> macroLibraries) {
        StringBuilder listHtml = new StringBuilder();
        StringBuilder variableName = new StringBuilder();
        if (model != null) {
            Iterator<SignalModel> modelsIte = model.getSignals().values().iterator();
            while (modelsIte.hasNext()) {
                SignalModel modelIte = modelsIte.next();
                listHtml.append("<tr height='26' class='messageRowCls'>\n");
                // Names are written into the HTML and the onclick string without escaping.
                listHtml.append("<td class='messageContent'>").append("<b><font color='#676767' name='signalName'>").append(modelIte.getName()).append("</font></b>(<font name='signalType'>" + (modelIte.getType() == null ? "" : modelIte.getType().getLocalPart()) + "</font>)\n");
                listHtml.append("</td><td class='messagebtn'><a  class='messageDelBtnCls' href='#' onclick='deleteSignal(this,\"" + modelIte.getName() + "\");return false;'><i class='awsui-iconfont'>&#58918;</i></a></td>\n");
                listHtml.append("</tr>\n");
                variableName.append(modelIte.getName()).append(',');
            }
        }
        listHtml.append("<input type='hidden' name='signalNameArray' id= 'signalNameArray' value='" + variableName.toString() + "'>");
        macroLibraries.put("listSignals", listHtml.toString());
    }

    /**
     * Same row layout as signals but without a type. A hidden comma-terminated name list is added,
     * for example "m1,m2,", and the result is stored under "listMessages".
     */
    public void setMessages(ProcessDefinition model, Map<String, Object> macroLibraries) {
        StringBuilder listHtml = new StringBuilder();
        StringBuilder variableName = new StringBuilder();
        if (model != null) {
            Iterator<MessageModel> modelsIte = model.getMessages().values().iterator();
            while (modelsIte.hasNext()) {
                MessageModel modelIte = modelsIte.next();
                listHtml.append("<tr height='26' class='messageRowCls'>\n");
                listHtml.append("<td class='messageContent'>");
                listHtml.append("<b><font color='#676767' name='messageName'>").append(modelIte.getName()).append("</font></b>");
                listHtml.append("</td><td class='messagebtn'><a class='messageDelBtnCls' href='#' onclick='deleteMessage(this,\"" + modelIte.getName() + "\");return false;'><i class='awsui-iconfont'>&#58918;</i></a></td>\n");
                listHtml.append("</tr>\n");
                variableName.append(modelIte.getName()).append(',');
            }
        }
        // The hidden input is always added, even when there are no messages, so the page can
        // always read the field.
        listHtml.append("<input type='hidden' name='messageNameArray' id= 'messageNameArray' value='" + variableName.toString() + "'>");
        macroLibraries.put("listMessages", listHtml.toString());
    }

    /**
     * One row per process variable showing name, type and the displayed default. A hidden textarea
     * holds the HTML-escaped stored default, so the real value survives even when the shown text
     * is only a placeholder. Names are gathered comma-terminated in "variableNameArray".
     */
    public void setProcessVariable(ProcessDefinition model, Map<String, Object> macroLibraries) {
        StringBuilder listHtml = new StringBuilder();
        StringBuilder variableName = new StringBuilder();
        if (model != null) {
            Iterator<ProcessVarModel> modelsIte = model.getProcessVars().values().iterator();
            while (modelsIte.hasNext()) {
                ProcessVarModel modelIte = modelsIte.next();
                listHtml.append("<tr height='26' class='messageRowCls'>\n");
                listHtml.append("<td  class='messageContent'>");
                listHtml.append("<b><font color='#676767' name='variableName'>").append(modelIte.getVariableName()).append("</font></b>(<font name='variableType'>" + modelIte.getVariableType() + "</font>)&nbsp;=&nbsp;");
                listHtml.append(getDefaultValue(modelIte)).append("<textarea style='display:none;' name='defaultValue'>" + Html.escape(modelIte.getDefaultValue()) + "</textarea>\n");
                listHtml.append("</td><td class='messagebtn'><a href='#' class='messageDelBtnCls' onclick='deleteVariable(this,\"" + modelIte.getVariableName() + "\");return false;'><i class='awsui-iconfont'>&#58918;</i></a></div></td>\n");
                listHtml.append("</tr>\n");
                variableName.append(modelIte.getVariableName()).append(',');
            }
        }
        listHtml.append("<input type='hidden' name='variableNameArray' id= 'variableNameArray' value='" + variableName.toString() + "'>");
        macroLibraries.put("listVars", listHtml.toString());
    }

    /**
     * Text shown after "=" for a variable. A non-empty stored default is HTML-escaped and shown as
     * is. Otherwise the type sets the placeholder: "" for String, "0" for Number, "0.0" for
     * Double, and the text "null" for any other type.
     */
    private String getDefaultValue(ProcessVarModel v) {
        if (!UtilString.isEmpty(v.getDefaultValue())) {
            return Html.escape(v.getDefaultValue());
        }
        if ("String".equals(v.getVariableType())) {
            return "";
        }
        if ("Number".equals(v.getVariableType())) {
            return "0";
        }
        if ("Double".equals(v.getVariableType())) {
            return "0.0";
        }
        return "null";
    }
}
