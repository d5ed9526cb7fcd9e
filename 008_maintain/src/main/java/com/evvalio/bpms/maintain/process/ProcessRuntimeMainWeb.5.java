package com.evvalio.bpms.maintain.process;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefVersionUtil;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.run.TaskCommentModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.HistoryTaskInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;

/**
 * Builds the HTML for task titles in process runtime maintenance, each carrying a tooltip with
 * process and task details.
 */
public class ProcessRuntimeMainWeb extends ActionWeb {
    /**
     * Tooltip for a task being claimed: application, IDs, process name, type, state, node type,
     * creation time and owner.
     */
    private void getClaimTaskInstanceTitle(StringBuilder jsonStr,
                                           TaskInstance TaskInst) {
        // Opens the double-quoted titletip attribute. Everything appended up to the closing "\">"
        // at the end of the method is its value, so the markup inside uses only single quotes and
        // data goes through titleCharOperation or tipValue.
        jsonStr.append("<div style=\"width:80%; white-space:nowrap;overflow:hidden;text-overflow:ellipsis;float:left;\"><span style='cursor: pointer' titletip=\" ");
        ProcessDefinition processDef = ProcessDefCache.getInstance()
                .getModel(TaskInst.getProcessDefId());

        String title = TaskInst.getTitle();

        // Escaped once here for the visible label at the end, and once more below for the tooltip,
        // the same two layers tipValue gives other values.
        title = titleCharOperation(title);
        jsonStr.append("<b style='font-size:18px;padding-bottom:20px;'>"
                + titleCharOperation(title) + "</b>");
        // Without a cached definition the application name row stays empty and the process name
        // shows a "model does not exist" message instead.
        if (processDef != null) {
            AppContext appContext = SDK.getAppAPI().getAppContext(
                    processDef.getAppId());
            jsonStr.append("<ul style='line-height:25px'><li><span>"
                    + I18nRes.findValue("_bpm.platform", "应用名称")
                    + "</span>"
                    + tipValue(appContext.getName())
                    + "</li>");
            jsonStr.append("<li class=monospaced ><span>"
                    + I18nRes.findValue("_bpm.platform", "流程实例")
                    + "ID</span><span class='processInstId'>"
                    + TaskInst.getProcessInstId()
                    + "</span></li>");
            jsonStr.append("<li class=monospaced ><span>"
                    + I18nRes.findValue("_bpm.platform", "任务实例")
                    + "ID</span><span class='taskInstId'>"
                    + TaskInst.getId()
                    + "</span></li>");
            jsonStr.append("<li><span>"
                    + I18nRes.findValue("_bpm.platform", "流程名称")
                    + "</span>"
                    + tipValue(ProcessDefVersionUtil.getProcessNameOfVersion(processDef))
                    + "</li>");
        } else {
            jsonStr.append("<ul style='line-height:25px'><li><span>"
                    + I18nRes.findValue("_bpm.platform", "应用名称")
                    + "</span></li>");
            jsonStr.append("<li class=monospaced ><span>"
                    + I18nRes.findValue("_bpm.platform", "流程实例")
                    + "ID</span><span class='processInstId'>"
                    + TaskInst.getProcessInstId()
                    + "</span></li>");
            jsonStr.append("<li class=monospaced ><span>"
                    + I18nRes.findValue("_bpm.platform", "任务实例")
                    + "ID</span><span class='taskInstId'>"
                    + TaskInst.getId()
                    + "</span></li>");
            jsonStr.append("<li><span>"
                    + I18nRes.findValue("_bpm.platform", "流程名称")
                    + "</span>"
                    + I18nRes.findValue("_bpm.platform", "流程模型不存在")
                    + "</li>");

        }

        // Only the activity type "userTask" counts as a manual task; every other type is labelled
        // a system task. A null activity type throws.
        jsonStr.append("<li><span>"
                + I18nRes.findValue("_bpm.platform", "类型")
                + "</span>"
                + (TaskInst
                .getActivityType().equals("userTask") ? I18nRes
                .findValue("_bpm.platform", "人工任务") : I18nRes
                .findValue("_bpm.platform", "系统任务")) + "</li>");
        jsonStr.append("<li><span>"
                + I18nRes.findValue("_bpm.platform", "状态")
                + "</span>"
                + getTaskControlStateChinese(TaskInst.getControlState())
                + "</li>");
        jsonStr.append("<li><span>"
                + I18nRes.findValue("_bpm.platform", "节点类型")
                + "</span>"
                + getActivityTypeChinase(TaskInst) + "</li>");
        try {
            jsonStr.append("<li><span>"
                    + I18nRes.findValue("_bpm.platform", "创建时间")
                    + "</span>"
                    + TaskInst.getBeginTime().toString().substring(0, 19)
                    + "</li>");
        } catch (Exception e) {
            jsonStr.append("<li><span>"
                    + I18nRes.findValue("_bpm.platform", "创建时间")
                    + "</span>"
                    + TaskInst.getBeginTime().toString().substring(0, 19)
                    + "</li>");
        }

        // Falls back to "none" when the task has no owner. A closed account shows the raw owner ID
        // with a note, an owner missing from the user cache shows the raw ID, and a blank user
        // name falls back to the UID.
        String startName = I18nRes.findValue("_bpm.platform", "无");
        if (TaskInst.getOwner() != null && !"".equals(TaskInst.getOwner())) {
            UserModel startUser = UserCache.getModel(TaskInst.getOwner());
            if (startUser != null) {
                if (startUser.isClosed()) {
                    startName = TaskInst.getOwner() + " "
                            + I18nRes.findValue("_bpm.platform", "注")
                            + "：" + I18nRes.findValue("_bpm.platform", "此账户已注销");
                } else {
                    startName = "".equals(startUser.getUserName()) ? startUser
                            .getUID() : startUser.getUserName();
                }
            } else {
                startName = TaskInst.getOwner();
            }
        }
        jsonStr.append("<li><span>"
                + I18nRes.findValue("_bpm.platform", "发起者")
                + "</span>"
                + tipValue(startName) + "</li>");
        // Closes the titletip attribute and writes the once-escaped title as the visible,
        // ellipsis-truncated label.
        jsonStr.append("</ul>\">" + title + "</span></div>");
    }

    /**
     * Maps a task control state to its localized label; an unrecognized state yields an empty
     * string and a null state throws.
     */
    private String getTaskControlStateChinese(String taskState) {
        if (taskState.equals("active")) {
            return I18nRes.findValue("_bpm.platform", "活动");
        } else if (taskState.equals("suspend")) {
            return I18nRes.findValue("_bpm.platform", "挂起");
        } else if (taskState.equals("error")) {
            return I18nRes.findValue("_bpm.platform", "出错");
        } else if (taskState.equals("complete")) {
            return I18nRes.findValue("_bpm.platform", "完成");
        } else if (taskState.equals("compensate")) {
            return I18nRes.findValue("_bpm.platform", "补偿");
        } else if (taskState.equals("delete")) {
            return I18nRes.findValue("_bpm.platform", "删除");
        } else if (taskState.equals("cancel")) {
            return I18nRes.findValue("_bpm.platform", "取消");
        } else if (taskState.equals("terminate")) {
            return I18nRes.findValue("_bpm.platform", "终止");
        } else {
            return "";
        }
    }

    private String getProcessControlStateChinese(String state) {
        if (state.equals("active")) {
            return I18nRes.findValue("_bpm.platform", "活动");
        } else if (state.equals("suspend")) {
            return I18nRes.findValue("_bpm.platform", "挂起");
        } else if (state.equals("end")) {
            return I18nRes.findValue("_bpm.platform", "结束");
        } else if (state.equals("cancel")) {
            return I18nRes.findValue("_bpm.platform", "取消");
        } else if (state.equals("terminate")) {
            return I18nRes.findValue("_bpm.platform", "终止");
        }
        return "";
    }

    /**
     * Same tooltip as getClaimTaskInstanceTitle, plus end time, target user and delegation or
     * transfer notes.
     */
    private void getTaskInstanceTitle(StringBuilder jsonStr,
                                      TaskInstance taskInst) {
        jsonStr.append("<div style=\"width:80%; white-space:nowrap;overflow:hidden;text-overflow:ellipsis;float:left;\"><span style='cursor: pointer'  titletip=\"");
        ProcessDefinition processDef = ProcessDefCache.getInstance().getModel(
                taskInst.getProcessDefId());

        String title = taskInst.getTitle();

        title = titleCharOperation(title);

        jsonStr.append("<b style='font-size:18px;padding-bottom:10px;'>"
                + titleCharOperation(title) + "</b>");
        // The list is opened once before the branches, so each branch only appends items.
        jsonStr.append("<ul style='line-height:25px'>");
        if (processDef != null) {
            AppContext appContext = SDK.getAppAPI().getAppContext(
                    processDef.getAppId());
            jsonStr.append("<li><span>"
                    + I18nRes.findValue("_bpm.platform", "应用名称")
                    + "</span>"
                    + tipValue(appContext.getName()) + "</li>");
            jsonStr.append("<li class=monospaced ><span>"
                    + I18nRes.findValue("_bpm.platform", "流程实例")
                    + "ID</span><span class='processInstId'>"
                    + taskInst.getProcessInstId()
                    + "</span></li>");
            jsonStr.append("<li class=monospaced ><span >"
                    + I18nRes.findValue("_bpm.platform", "任务实例")
                    + "ID</span><span class='taskInstId'>"
                    + taskInst.getId()
                    + "</span></li>");
            jsonStr.append("<li><span>"
                    + I18nRes.findValue("_bpm.platform", "流程名称")
                    + "</span>"
                    + tipValue(ProcessDefVersionUtil.getProcessNameOfVersion(processDef))
                    + "</li>");
        } else if (taskInst.isEAITask()) {
            // An EAI task without a cached definition shows only the two ID rows, with no
            // application or process name.
            jsonStr.append("<li class=monospaced ><span>"
                    + I18nRes.findValue("_bpm.platform", "流程实例")
                    + "ID</span><span class='processInstId'>"
                    + taskInst.getProcessInstId()
                    + "</span></li>");
            jsonStr.append("<li class=monospaced ><span >"
                    + I18nRes.findValue("_bpm.platform", "任务实例")
                    + "ID</span><span class='taskInstId'>"
                    + taskInst.getId()
                    + "</span></li>");
        } else {
            jsonStr.append("<li><span>"
                    + I18nRes.findValue("_bpm.platform", "应用名称")
                    + "</span></li>");
            jsonStr.append("<li class=monospaced ><span>"
                    + I18nRes.findValue("_bpm.platform", "流程实例")
                    + "ID</span><span class='processInstId'>"
                    + taskInst.getProcessInstId()
                    + "</span></li>");
            jsonStr.append("<li class=monospaced ><span >"
                    + I18nRes.findValue("_bpm.platform", "任务实例")
                    + "ID</span><span class='taskInstId'>"
                    + taskInst.getId()
                    + "</span></li>");
            jsonStr.append("<li><span>"
                    + I18nRes.findValue("_bpm.platform", "流程名称")
                    + "</span>"
                    + I18nRes.findValue("_bpm.platform", "流程模型不存在")
                    + "</li>");
        }

        jsonStr.append("<li><span>"
                + I18nRes.findValue("_bpm.platform", "类型")
                + "</span>"
                + (taskInst.getActivityType().equals("userTask") ? I18nRes
                .findValue("_bpm.platform", "人工任务") : I18nRes.findValue(
                "_bpm.platform", "系统任务")) + "</li>");
        jsonStr.append("<li><span>"
                + I18nRes.findValue("_bpm.platform", "状态")
                + "</span>"
                + getTaskControlStateChinese(taskInst.getControlState())
                + "</li>");
        jsonStr.append("<li><span>"
                + I18nRes.findValue("_bpm.platform", "节点类型")
                + "</span>"
                + getActivityTypeChinase(taskInst) + "</li>");
        try {
            jsonStr.append("<li><span>"
                    + I18nRes.findValue("_bpm.platform", "创建时间")
                    + "</span>"
                    + taskInst.getBeginTime().toString().substring(0, 19)
                    + "</li>");
        } catch (Exception e) {
            jsonStr.append("<li><span>"
                    + I18nRes.findValue("_bpm.platform", "创建时间")
                    + "</span>"
                    + taskInst.getBeginTime().toString().substring(0, 19)
                    + "</li>");
        }


        // The end time row is added only when an end time exists; a failure while formatting it is
        // printed and the row is left out.
        try {
            if (taskInst.getEndTime() != null) {
                jsonStr.append("<li><span>"
                        + I18nRes.findValue("_bpm.platform", "结束时间")
                        + "</span>"
                        + taskInst.getEndTime().toString().substring(0, 19)
                        + "</li>");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String startName = I18nRes.findValue("_bpm.platform", "无");


        if (taskInst.getOwner() != null && !"".equals(taskInst.getOwner())) {
            UserModel startUser = UserCache.getModel(taskInst.getOwner());
            if (startUser != null) {
                if (startUser.isClosed()) {
                    startName = taskInst.getOwner()
                            + " "
                            + I18nRes.findValue("_bpm.platform", " 注此账户已注销");
                } else {
                    startName = "".equals(startUser.getUserName()) ? startUser
                            .getUID() : startUser.getUserName();
                }
            } else {
                startName = taskInst.getOwner();
            }
        }
        // The target user is resolved with the same fallbacks as the owner above.
        String targetName = I18nRes.findValue("_bpm.platform", "无");
        if (taskInst.getTarget() != null && !"".equals(taskInst.getTarget())) {
            UserModel targetUser = UserCache.getModel(taskInst.getTarget());
            if (targetUser != null) {
                if (targetUser.isClosed()) {
                    targetName = taskInst.getTarget()
                            + " "
                            + I18nRes.findValue("_bpm.platform", " 注此账户已注销");
                } else {
                    targetName = "".equals(targetUser.getUserName()) ? targetUser.getUID() :
                            targetUser.getUserName();
                }
            } else {
                targetName = taskInst.getTarget();
            }
        }
        jsonStr.append("<li><span>"
                + I18nRes.findValue("_bpm.platform", "发起者")
                + "</span>"
                + tipValue(startName) + "</li>");

        // 代理信息提示
        String msg = "";
        String delegateUser = taskInst.getDelegateUser();
        if (!UtilString.isEmpty(delegateUser)) {
            String info = "";
            String user = "";
            // This prefix marks a task taken first in a parallel receive; the rest of the string
            // is the user ID passed to getUserNames.
            if (delegateUser.startsWith("##ParallelReceiveTask##")) {
                String userId = delegateUser.substring("##ParallelReceiveTask##".length());
                user = tipValue(SDK.getORGAPI().getUserNames(userId) + "<" + userId + ">");
                info = I18nRes.findValue("_bpm.portal", DispatcherRequest.getUserContext().getLanguage(), "该任务由 {0} 抢先接收", user);
            } else {
                // For a history task the message names the final action by its control state;
                // every other case, including any active task, reads as delegated handling.
                String langKey = "该任务由 {0} 代理办理";
                if (taskInst instanceof HistoryTaskInstance && taskInst.getControlState().equals("complete")) {
                    langKey = "该任务由 {0} 完成";
                } else if (taskInst instanceof HistoryTaskInstance && taskInst.getControlState().equals("delete")) {
                    langKey = "该任务由 {0} 删除";
                } else if (taskInst instanceof HistoryTaskInstance && taskInst.getControlState().equals("cancel")) {
                    langKey = "该任务由 {0} 取消";
                } else if (taskInst instanceof HistoryTaskInstance && taskInst.getControlState().equals("terminate")) {
                    langKey = "该任务由 {0} 终止";
                }
                user = tipValue(SDK.getORGAPI().getUserNames(delegateUser) + "<" + delegateUser + ">");
                info = I18nRes.findValue("_bpm.portal", DispatcherRequest.getUserContext().getLanguage(), langKey, user);
            }
            // The note uses single quotes because it still lands inside the titletip attribute;
            // the user names in it were escaped by tipValue.
            msg = " (<font color='red'>" + info + "</font>)";
        }
        //转办
        TaskCommentModel taskCommentModel = ProcessRuntimeDaoFactory.createTaskComment().getInstanceByTask(taskInst.getId());
        // A transfer comment replaces any delegation note built above rather than adding to it, so
        // this check must stay after the delegation block.
        if (taskCommentModel != null && "转办".equals(taskCommentModel.getActionName())) {
            String from = tipValue(SDK.getORGAPI().getUserNames(taskCommentModel.getCreateUser()) + "<" + taskCommentModel.getCreateUser() + ">");
            String to = tipValue(SDK.getORGAPI().getUserNames(taskInst.getTarget()) + "<" + taskInst.getTarget() + ">");
            msg = " (<font color='red'>" + I18nRes.findValue("_bpm.portal", DispatcherRequest.getUserContext().getLanguage(), "该任务由 {0} 转办给 {1} 处理", new Object[]{from, to}) + "</font>)";
        }

        // targetName is escaped here, while msg is appended as built because its parts were
        // escaped when created.
        jsonStr.append("<li><span>"
                + I18nRes.findValue("_bpm.platform", "办理者")
                + "</span>"
                + tipValue(targetName) + msg + "</li>");
        jsonStr.append("</ul>\">" + title + "</span></div>");
    }

    /**
     * Escapes a string for HTML text or a double-quoted attribute; null comes back as null. The
     * "&" replacement must run first, otherwise the entities added by later steps would be escaped
     * again, turning "&quot;" into "&amp;quot;". Spaces become &nbsp;, so runs of spaces are not
     * collapsed.
     */
    private String titleCharOperation(String title) {
        if (title != null && title.indexOf("&") != -1) {
            title = title.replaceAll("&", "&amp;");
        }
        if (title != null && title.indexOf("\"") != -1) {
            title = title.replaceAll("\"", "&quot;");
        }
        if (title != null && title.indexOf(" ") != -1) {
            title = title.replaceAll(" ", "&nbsp;");
        }
        if (title != null && title.indexOf("<") != -1) {
            title = title.replaceAll("<", "&lt;");
        }
        if (title != null && title.indexOf(">") != -1) {
            title = title.replaceAll(">", "&gt;");
        }
        if (title != null && title.indexOf("'") != -1) {
            title = title.replaceAll("'", "&apos;");
        }
        return title;
    }

    /**
     * Escapes twice because the value sits inside the titletip attribute. The browser removes one
     * layer when it parses the attribute, and the tooltip text is then rendered as markup, so the
     * second layer keeps it literal. For example "<" becomes "&lt;", then "&amp;lt;"; that reads
     * back as "&lt;" and displays as "<".
     */
    private String tipValue(String value) {
        return titleCharOperation(titleCharOperation(value));
    }
}
