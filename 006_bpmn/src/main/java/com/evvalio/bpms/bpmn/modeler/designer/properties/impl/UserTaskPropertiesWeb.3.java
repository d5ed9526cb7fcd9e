package com.evvalio.bpms.bpmn.modeler.designer.properties.impl;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.NotifyPolicyModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.CommentModel;
import com.evvalio.bpms.bpmn.modeler.designer.properties.base.BasePropertiesWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the HTML fragments for a user task's property panels in the process designer:
 * notification policy rows and audit menu rows.
 */
public class UserTaskPropertiesWeb extends BasePropertiesWeb {
    /**
     * Resolved once when the class loads, so this default title stays fixed for the life of the
     * JVM.
     */
    public static final String TASK_CLOSE_NOTIFY_TEMPLETE_DEFAULT = I18nRes.findValue("_bpm.platform", "任务通知已办理完毕");

    /** 获取通知策略Html */
    public String getNotifyHtmlList(ProcessDefinition pd, StringBuilder listHtml, int i, NotifyPolicyModel model) {

        String messageTypeTitle = I18nRes.findValue("_bpm.platform", "通知类任务");
        String unInstallMsg = null;
        // The notify type must not be null, or equals throws. An unknown type keeps the generic
        // title and shows no warning icon.
        if (model.getNotifyType().equals("mail")) {
            if (!SDK.getAppAPI().isActive("com.evvalio.apps.addons.mail")) {
                // 邮件通知未启用
                unInstallMsg = I18nRes.findValue("_bpm.platform", "邮件通知未启用");
            }
            messageTypeTitle = I18nRes.findValue("_bpm.platform", "邮件通知");
        } else if (model.getNotifyType().equals("message")) {
            if (!SDK.getAppAPI().isActive("com.evvalio.apps.addons.sms")) {
                // 短信群发未启用
                unInstallMsg = I18nRes.findValue("_bpm.platform", "短信群发未启用");
            }
            messageTypeTitle = I18nRes.findValue("_bpm.platform", "短信通知");
        } else if (model.getNotifyType().equals("enterpriseWechat")) {
            if (!SDK.getAppAPI().isActive("com.evvalio.apps.wechat")) {
                // 企业微信集成未启用
                unInstallMsg = I18nRes.findValue("_bpm.platform", "企业微信集成未启用");
            }
            messageTypeTitle = I18nRes.findValue("_bpm.platform", "企业微信通知");
        } else if (model.getNotifyType().equals("dingTalk")) {
            if (!SDK.getAppAPI().isActive("com.evvalio.apps.dingding")) {
                // 钉钉集成未启用
                unInstallMsg = I18nRes.findValue("_bpm.platform", "钉钉集成未启用");
            }
            messageTypeTitle = I18nRes.findValue("_bpm.platform", "阿里钉钉通知");
        } else if (model.getNotifyType().equals("feishu")) {
            if (!SDK.getAppAPI().isActive("com.evvalio.apps.feishu.open")) {
                // 飞书集成未启用
                unInstallMsg = I18nRes.findValue("_bpm.platform", "飞书集成未启用");
            }
            messageTypeTitle = I18nRes.findValue("_bpm.platform", "飞书通知");
        }
        listHtml.append("<div class=\"datas_list_content_row\" index='" + i + "'>"
                + "<table class=\"datas_list_table\" style=\"width:100%\" cellpadding=\"0\" cellspacing=\"0\"><tr class=\"datas_list_tr\">");

        // The whole policy is serialized to JSON and attribute-encoded into a hidden field, so the
        // row carries its complete model to the client.
        listHtml.append("<input type='hidden' name='messageModel' value='" + Html.encodeForHTMLAttribute(JSON.toJSONString(model)) + "'/>");
        String auditMenuTitle = "";
        // The audit menu name must not be null. Empty means when the task completes, and "adhoc"
        // and "leave" are reserved values. Any other value is shown as a menu name.
        if (model.getAuditMenuName().length() > 0) {
            if (model.getAuditMenuName().equals("adhoc")) {
                auditMenuTitle = I18nRes.findValue("_bpm.platform", "当沟通任务办理完毕时");
            } else if (model.getAuditMenuName().equals("leave")) {
                auditMenuTitle = I18nRes.findValue("_bpm.platform", "当节点向下一节点推进时");
            } else {
                auditMenuTitle = I18nRes.findValue("_bpm.platform", "当用户选择") + "'" + Html.encodeForHTMLAttribute(model.getAuditMenuName()) + "'" + I18nRes.findValue("_bpm.platform", "审核菜单时");
            }
        } else {
            auditMenuTitle = I18nRes.findValue("_bpm.platform", "当任务办理完毕时");
        }
        // The warning icon appears only when the addon for this notify type is not active.
        if (unInstallMsg != null) {
            auditMenuTitle += "<i class='awsui-iconfont' style='color:red;cursor: help;' title='" + unInstallMsg + "'>&#58890;</i>";
        }
        listHtml.append("<td style='width: 300px;'>").append(auditMenuTitle).append("</td>");
        listHtml.append("<td style='white-space: normal;' class='datas_list_center_text'>");
        listHtml.append("发送[" + messageTypeTitle + "]");
        if (NotifyPolicyModel.RANGE_TYPE_TASKS.equals(model.getRangeType())) {// 给指定的节点成员
            listHtml.append(I18nRes.findValue("_bpm.platform", "给节点") + " [");
            // The task range is comma separated. Java's split drops trailing empty pieces, and
            // inner empty pieces are skipped below. For example, "t1,,t2" gives three pieces and
            // shows two nodes.
            String[] myArray = model.getRange().split(",");
            for (int ii = 0; ii < myArray.length; ii++) {
                if (myArray[ii] != null && !myArray[ii].equals("")) {

                    // A task id that matches a task which is not a UserTaskModel makes this cast
                    // throw. A missing id gets a placeholder name instead.
                    UserTaskModel stepModel = (UserTaskModel) pd.getTasks().get(myArray[ii]);
                    if (stepModel == null) {// 可能已经删除了该节点
                        stepModel = new UserTaskModel();
                        stepModel.setName(I18nRes.findValue("_bpm.platform", "无效的节点应该移走此策略"));
                    }
                    // Only the last piece gets no trailing space inside the font tag.
                    if (ii == myArray.length - 1) {
                        listHtml.append("<font color=red>'<strong>" + Html.encodeForHTMLAttribute(stepModel.getName()) + "</strong>'</font>");
                    } else {
                        listHtml.append("<font color=red>'<strong>" + Html.encodeForHTMLAttribute(stepModel.getName()) + "</strong>' </font>");
                    }
                }
            }

            listHtml.append("]");
        } else if (NotifyPolicyModel.RANGE_TYPE_USERS.equals(model.getRangeType())) {// 给指定的用户
            listHtml.append(I18nRes.findValue("_bpm.platform", "给用户") + "[");
            // A range of "adhoc" leaves the brackets empty.
            if (!model.getRange().equals("adhoc")) {//排除沟通的意见
                String userNameRef = "";
                // The user range is space separated. A uid with no resolvable name is shown as the
                // raw uid.
                List<String> list = new UtilString(model.getRange().trim()).split(" ");
                for (String uid : list) {
                    String userName = SDK.getORGAPI().getUserNames(uid);
                    if (UtilString.isNotEmpty(userName)) {
                        userNameRef += userName + " ";
                    } else {
                        userNameRef += uid + " ";
                    }
                }
                // Strips the single trailing separator. For example, "u1 u2" becomes "Name1 Name2
                // " and then "Name1 Name2".
                if (userNameRef.length() > 0) {
                    userNameRef = userNameRef.substring(0, userNameRef.length() - 1);
                }
                listHtml.append(Html.encodeForHTMLAttribute(userNameRef));

            }
            listHtml.append("]");

        } else if (NotifyPolicyModel.RANGE_TYPE_EVENT.equals(model.getRangeType())) {
            listHtml.append(I18nRes.findValue("_bpm.platform", "给自定义范围事件指定的用户") + "[" + Html.encodeForHTMLAttribute(model.getClassName()) + "]");

        } else if (NotifyPolicyModel.RANGE_TYPE_ADHOC.equals(model.getRangeType())) { //发给沟通的参与者
            listHtml.append(I18nRes.findValue("_bpm.platform", "给发起沟通的用户"));

        }

        listHtml.append("<br>");
        // A blank title falls back to the default. The mail and message branches below do not use
        // this value.
        String title = Html.encodeForHTMLAttribute(model.getNotifyTitle().trim().length() == 0 ? TASK_CLOSE_NOTIFY_TEMPLETE_DEFAULT
                : model.getNotifyTitle());

        if (model.getNotifyType().equals("mail")) {
            String getMailTemplate = "aslp://com.evvalio.apps.addons.mail/getTemplate";
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("id", model.getMailTemplate());
            // If the call fails, the link is still rendered, built from an empty JSON object.
            ResponseObject responseObject = SDK.getAppAPI().callASLP(SDK.getAppAPI().getAppContext("_bpm.platform"), getMailTemplate, params);
            JSONObject mailTemplateJO = new JSONObject();
            if (responseObject.isOk()) {
                mailTemplateJO = JSON.parseObject(responseObject.toDataString());
            }
            // The template name and content sit in a JS string inside a single-quoted onclick
            // attribute, so they are JavaScript-escaped. The visible name is HTML-encoded instead.
            String templeteLink = "<span style='color: #2196F3;cursor: pointer;' " +
                    "onclick='previewMailTemplate(\"" + JavascriptEscape.escape(UtilJson.optString(mailTemplateJO, "name")) + "\",\"" + JavascriptEscape.escape(UtilJson.optString(mailTemplateJO, "email_content")) + "\")' " +
                    "href='#' title='" + I18nRes.findValue("_bpm.platform", "点击可预览邮件模板") + "'>" +
                    Html.encodeForHTMLAttribute(UtilJson.optString(mailTemplateJO, "name")) + "</span>";
            listHtml.append(I18nRes.findValue("_bpm.platform", "模板为") + "[" + templeteLink + "]");

        } else if (model.getNotifyType().equals("message")) {
            String templateId = model.getMsgTemplate();
            // The template id is shown unless the SMS app is active, the call succeeds and it
            // returns templateInfo. Only then is the template name used.
            String templateText = templateId;
            boolean isInstallSms = SDK.getAppAPI().isActive("com.evvalio.apps.addons.sms");
            if (isInstallSms) {
                String queryMsgTemplateAslp = "aslp://com.evvalio.apps.addons.sms/queryTemplateById";
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("templateId", model.getMsgTemplate());
                ResponseObject responseObject = SDK.getAppAPI().callASLP(SDK.getAppAPI().getAppContext("_bpm.platform"), queryMsgTemplateAslp, params);
                if (responseObject.isOk()) {
                    JSONObject msgObject = (JSONObject) responseObject.get("templateInfo");
                    if (msgObject != null) {
                        templateText = msgObject.getString("templateName");
                    }
                }
            }

            String templateTitle = Html.encodeForHTMLAttribute(templateText);
            listHtml.append(I18nRes.findValue("_bpm.platform", "模板为") + "[" + templateTitle + "]");

        } else if (model.getNotifyType().equals("enterpriseWechat")) {
            listHtml.append(I18nRes.findValue("_bpm.platform", "通知标题为") + "[" + title + "]");
        } else if (model.getNotifyType().equals("dingTalk")) {
            listHtml.append(I18nRes.findValue("_bpm.platform", "通知标题为") + "[" + title + "]");
        } else if (model.getNotifyType().equals("feishu")) {
            listHtml.append(I18nRes.findValue("_bpm.platform", "通知标题为") + "[" + title + "]");
        } else {
            listHtml.append(I18nRes.findValue("_bpm.platform", "通知标题为") + "[" + title + "]");
        }
        listHtml.append("</td>");
        listHtml.append("<td align='center' style='width:80px'><i class=\"awsui-iconfont datas_list_btn_edit\" onclick=\"notifyPolicyRender.edit(this,'" + i + "')\">&#58934;</i>" +
                "<span class=\"awsui-iconfont datas_list_btn_del\" style=\"cursor:pointer;\"  onclick=\"notifyPolicyRender.remove(this);return false;\">&#58918;</span></td>");
        listHtml.append("</td></tr></table></div>");
        return listHtml.toString();
    }



    /**
     * Renders one row per audit menu, numbering rows from m. Returns the next free index so
     * numbering can continue across calls. Each row's hidden fields carry that index in their
     * names.
     */
    private int getCommentHtml(String processDefId, List<CommentModel> commentModels,
                               StringBuilder auditMenusListHtml, int m, String userTaskId) {

        for (CommentModel model : commentModels) {
            String actionType = model.getActionType();
            StringBuilder listHtml = new StringBuilder();
            ProcessDefinition pd = (ProcessDefinition) ProcessDefCache.getInstance().getModel(processDefId);

            String buttonDown = "<i class=\"awsui-iconfont order_icon\" onClick=\"execAuditMenuOrder('" + model.getId() + "','CONSOLE_M_PROCESS_USERTASK_AUDITMENUS_ARRORDOWN');return false;\">&#xe707;</i>";
            String buttonUp = "<i class=\"awsui-iconfont order_icon\" onClick=\"execAuditMenuOrder('" + model.getId() + "','CONSOLE_M_PROCESS_USERTASK_AUDITMENUS_ARRORUP');return false;\">&#xe70f;</i>";

            // The up_down class is applied only when there are more than two menus.
            listHtml.append("<span class='" + (commentModels.size() > 2 ? "up_down" : "") + "'>");
            // With three menus and m starting at 0, row 0 gets only a down arrow, row 1 gets both
            // and row 2 gets only an up arrow. The bounds compare m with this list's size.
            listHtml.append((m > 0 & commentModels.size() > 1 ? buttonUp : ""))
                    .append(m < commentModels.size() - 1 ? buttonDown : "").append("</span>");
            auditMenusListHtml.append("<div class='console-item trrow' ><div class='console-main' id='tr_" + m + "'>");
            auditMenusListHtml.append("<div class='awsui-col-sm-2 awsui-col-md-2 awsui-col-xs-2 ' >");
            String isDefault = "<span class=\"isDefault_label\" isDefault='" + model.isDefault() + "'>" + (model.isDefault() ? "(" + I18nRes.findValue("_bpm.platform", "默认") + ")" : "") + "</span> ";
            auditMenusListHtml.append("<label id=\"optionName_label\" " + (model.isDefault() ? " class='isDefault_option'" : "") + "><span class='commentI18Name'>" + Html.encodeForHTMLAttribute(I18nRes.findValue("_bpm.platform", model.getActionName())) + "</span>" + isDefault + "</label>");
            auditMenusListHtml.append("</div>");
            auditMenusListHtml.append("<div class='awsui-col-sm-8 awsui-col-md-8 awsui-col-xs-8 console-type' style='text-align:left'>");
            String desc = getCommentActionTypeDesc(processDefId, model);
            String info = model.isValidateForm()
                    ? I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "校验表单"))
                    : I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "不校验表单"));
            auditMenusListHtml.append(info);
            // The full-width comma goes in only when a description follows.
            if (desc.length() > 0) {
                auditMenusListHtml.append('，');
            }

            auditMenusListHtml.append("<label id=\"actionType_label\" actionType='" + Html.encodeForHTMLAttribute(actionType) + "'>" + I18nRes.findValue("_bpm.platform", desc) + "</label> ");
            auditMenusListHtml.append("</div>");

            auditMenusListHtml.append("<div class='comments_op'><span class='comment_i'>");
            auditMenusListHtml.append("<i class='awsui-iconfont ' onclick=\"editComment(" + m + ", '" + model.getId() + "');return false;\" style='margin-left:8px; '>&#58934;</i>");
            auditMenusListHtml.append("<i class='awsui-iconfont remove_icon' onclick=\"removeAuditList('" + model.getId() + "');\" style='margin-left:8px; '>&#58918;</i>");
            // The order index is 1-based. The ordering arrows built above go inside this label.
            auditMenusListHtml.append("<label class='orderindex' id='orderindex' orderIndex=" + (m + 1) + " >" + listHtml + "</label> ");
            auditMenusListHtml.append("</span></div>");

            // The _m suffix keeps the field names and ids of each row distinct within one form.
            auditMenusListHtml.append("<input type='hidden' id=\"optionName_" + (m) + "\" name=\"optionName_" + (m) + "\" value='" + Html.encodeForHTMLAttribute(model.getActionName()) + "'>");
            auditMenusListHtml.append("<input type='hidden' id=\"actionType_" + (m) + "\" name=\"actionType_" + (m) + "\" value='" + Html.encodeForHTMLAttribute(model.getActionType()) + "'>");
            auditMenusListHtml.append("<input type='hidden' id=\"commentId_" + (m) + "\" name=\"commentId_" + (m) + "\" value='" + model.getId() + "'>");
            auditMenusListHtml.append("<input type='hidden' id=\"isDefault_" + (m) + "\" name=\"isDefault_" + (m) + "\" value='" + model.isDefault() + "'>");
            auditMenusListHtml.append("<input type='hidden' id=\"isValidateForm_" + (m) + "\" name=\"isValidateForm_" + (m) + "\" value='" + model.isValidateForm() + "'>");


            // String.valueOf writes a null value as the literal text "null".
            auditMenusListHtml.append("<input type='hidden' id=\"remindType_" + (m) + "\" name=\"remindType_" + (m) + "\" value='" + Html.encodeForHTMLAttribute(String.valueOf(model.getRemindType())) + "'>");
            auditMenusListHtml.append("<input type='hidden' id=\"remindClazz_" + (m) + "\" name=\"remindClazz_" + (m) + "\" value='" + Html.encodeForHTMLAttribute(String.valueOf(model.getRemindClazz())) + "'>");


            auditMenusListHtml.append("<input type='hidden' id=\"targetDefId_" + (m) + "\" name=\"targetDefId_" + (m) + "\" value='" + Html.encodeForHTMLAttribute(String.valueOf(model.getTargetDefId())) + "'>");
            auditMenusListHtml.append("<input type='hidden' id=\"compensateSQL_" + (m) + "\" name=\"compensateSQL_" + (m) + "\" value='" + Html.encodeForHTMLAttribute(String.valueOf(model.getCompensateSQL())) + "'>");

            auditMenusListHtml.append("</div></div>");
            // Advanced once per menu, so the value returned equals the starting m plus the number
            // of menus.
            m++;
        }
        return m;
    }
}
