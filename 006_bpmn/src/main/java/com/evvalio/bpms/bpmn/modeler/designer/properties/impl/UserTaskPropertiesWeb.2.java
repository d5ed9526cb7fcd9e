package com.evvalio.bpms.bpmn.modeler.designer.properties.impl;

import com.evvalio.bpms.bpmn.engine.model.def.NotifyPolicyModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.CommentModel;
import com.evvalio.bpms.bpmn.modeler.designer.properties.base.BasePropertiesWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.portal.notification.SystemNotificationUtil;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserTaskPropertiesWeb extends BasePropertiesWeb
{
	public static final String TASK_CLOSE_NOTIFY_TEMPLETE_DEFAULT = I18nRes.findValue("_bpm.platform", "任务通知已办理完毕");

	/**
	 * 审批菜单的动作类型下拉选项
	 */
	private String getCommentActionTypeList()
	{
		StringBuilder html = new StringBuilder();
		html.append("<option value='").append("").append("' ").append("'>").append(I18nRes.findValue("_bpm.platform", "无特殊动作")).append("</option>");
		html.append("<optgroup label='" + I18nRes.findValue("_bpm.platform", "跳转") + "'>");
		html.append("<option value='").append("JUMP_TO_USERSTART").append("'>").append(I18nRes.findValue("_bpm.platform", "跳转到开始节点")).append("</option>");
		html.append("<option value='").append("JUMP_TO_SPECIFY_USERTASK").append("'>").append(I18nRes.findValue("_bpm.platform", "跳转到指定节点")).append("</option>");
		html.append("<option value='").append("JUMP_TO_USERTASK").append("'>").append(I18nRes.findValue("_bpm.platform", "跳转等待（指定节点处理完再回来）")).append("</option>");
		html.append("<option value='").append("JUMP_PARENTPROCESS_TO_USERTASK").append("'>").append("跳转等待（终止当前任务，跳转到父流程节点处理完再回来）").append("</option>");
		html.append("</optgroup>");
		html.append("<optgroup label='" + I18nRes.findValue("_bpm.platform", "退回") + "'>");
		html.append("<option value='").append("BACK_TO_USERTASK_HISTORY").append("'>").append(I18nRes.findValue("_bpm.platform", "退回（当前节点前的历史任务节点）")).append("</option>");
		html.append("<option value='").append("BACK_TO_USERTASK").append("'>").append(I18nRes.findValue("_bpm.platform", "退回（从哪来回哪去）")).append("</option>");
		html.append("<option value='").append("BACK_TO_PRE_USERTASK").append("'>").append(I18nRes.findValue("_bpm.platform", "退回（前一个节点）")).append("</option>");
		html.append("<option value='").append("BACK_TO_USERTASK_TERMINATE_TASK").append("'>").append(I18nRes.findValue("_bpm.platform", "退回（结束指定节点任务）")).append("</option>");
		html.append("<option value='").append("BACK_PARENTPROCESS_TO_USERTASK").append("'>").append("退回（终止所有子流程实例，退回到父流程节点）").append("</option>");
		html.append("</optgroup>");
		html.append("<optgroup label='" + I18nRes.findValue("_bpm.platform", "结束") + "'>");
		html.append("<option value='").append("END_EVENT").append("'>").append(I18nRes.findValue("_bpm.platform", "自然结束（结束当前分支，如果没有其他活动分支，流程自然结束）")).append("</option>");
		html.append("<option value='").append("TERMINATE_EVENT").append("'>").append(I18nRes.findValue("_bpm.platform", "终止结束（终止当前分支和其他分支，流程被终止）")).append("</option>");
		html.append("</optgroup>");
		return html.toString();
	}

	/**
	 * 准备通知策略及通知模板的页面数据
	 */
	private void getNotifyPolicys(ProcessDefinition pd, UserTaskModel userTaskModel, Map<String, Object> macroLibraries)
	{
		StringBuilder auditMenuName = new StringBuilder();
		// Trigger values: empty means the task is completed, 'leave' means the node advances to
		// the next one, and 'adhoc' means a consultation task is completed.
		auditMenuName.append("<option value=''>" + I18nRes.findValue("_bpm.platform", "当任务办理完毕时") + "</option>");
		auditMenuName.append("<option value='leave'>" + I18nRes.findValue("_bpm.platform", "当节点向下一节点推进时") + "</option>");
		auditMenuName.append("<option value='adhoc'>" + I18nRes.findValue("_bpm.platform", "当沟通任务办理完毕时") + "</option>");// 沟通完成
		List<CommentModel> commentModels = userTaskModel.getCommentModels();
		// A null or empty comment list leaves only the three fixed triggers above.
		if (commentModels != null && commentModels.size() > 0)
		{
			for (int i = 0; i < commentModels.size(); i++)
			{
				CommentModel model = commentModels.get(i);
				// The option value is the raw action name. Only the label is localized, so the
				// saved trigger matches the menu's action name rather than its translation.
				auditMenuName.append("<option value='" + model.getActionName() + "'>" + I18nRes.findValue("_bpm.platform", "当用户选择") + "'" + I18nRes.findValue("_bpm.platform", model.getActionName()) + "'" + I18nRes.findValue("_bpm.platform", "菜单时") + "</option>");
			}
		}

		initNotifyStatus(macroLibraries);

		StringBuilder messagePolicy = new StringBuilder();
		messagePolicy.append("")
				.append("<option value=''>" + I18nRes.findValue("_bpm.platform", "请选择") + "...</option>");
		// Negative values mark special recipient scopes: -2 is users who handled a chosen node, -1
		// is chosen users, -3 is the consultation initiator, and -100 is a custom scope event.
		messagePolicy.append("<option value=-2>" + I18nRes.findValue("_bpm.platform", "指定节点的已办用户") + "</option>");
		messagePolicy.append("<option value=-1>" + I18nRes.findValue("_bpm.platform", "指定的用户") + "</option>");
		// The name attribute tags the only option that belongs with the 'adhoc' trigger.
		messagePolicy.append("<option name=adhocopt value=-3>" + I18nRes.findValue("_bpm.platform", "发起沟通的用户") + "</option>");// 沟通完成
		messagePolicy.append("<option value=-100>" + I18nRes.findValue("_bpm.platform", "自定义范围事件") + "</option>");// 范围

		StringBuilder listHtml = new StringBuilder();
		List<NotifyPolicyModel> notifyPolicyModels = null;
		notifyPolicyModels = userTaskModel.getNotifyPolicys();
		// Each existing policy is rendered with its list position, giving indexes 0 to n-1.
		for (int i = 0; i < notifyPolicyModels.size(); i++)
		{
			NotifyPolicyModel model = notifyPolicyModels.get(i);
			getNotifyHtmlList(pd, listHtml, i, model);
		}

		/**获取关联节点**/
		StringBuilder userTaskIdsData = new StringBuilder();
		List<UserTaskModel> userTaskModels = pd.getUserTaskList();
		UserTaskModel tempUsertaskModel = null;
		JSONArray array = new JSONArray();
		int size = userTaskModels.size();
		for (int i = 0; i < size; i++)
		{
			tempUsertaskModel = userTaskModels.get(i);
			// The current task is left out so that a policy cannot point at its own node.
			if (!tempUsertaskModel.getId().equals(userTaskModel.getId()))
			{
				JSONObject json = new JSONObject();
				json.put("text", I18nRes.findValue("_bpm.platform", tempUsertaskModel.getName()));
				json.put("id", tempUsertaskModel.getId());
				array.add(json);
			}
		}
		// For example, this yields [{"text":"Review","id":"obj_1"}], with the text localized.
		userTaskIdsData.append(array.toString());

		//--------------------------------------------------
		StringBuilder notifyMailTemplateListHtml = new StringBuilder();
		// Mail templates are listed only when the mail app is active.
		if (SDK.getAppAPI().isActive("com.evvalio.apps.addons.mail"))
		{
			String queryMailTemplateAslp = "aslp://com.evvalio.apps.addons.mail/queryTemplatesByType";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("type", "taskCompleteNotification");

			ResponseObject responseObject = SDK
					.getAppAPI()
					.callASLP(SDK.getAppAPI().getAppContext("_bpm.platform"), queryMailTemplateAslp, params);

			// A failed call leaves the list empty instead of stopping the page.
			if (responseObject.isOk())
			{
				String mailTemplatesStr = responseObject.toDataString();

				// 返回数据可能被包在一对引号中
				if (mailTemplatesStr.startsWith("\"") && mailTemplatesStr.endsWith("\""))
				{
					mailTemplatesStr = mailTemplatesStr.substring(1, mailTemplatesStr.length() - 1);//去除前后引号
				}

				JSONArray mailTemplateJA = JSON.parseArray(mailTemplatesStr);
				for (int i = 0; i < mailTemplateJA.size(); i++)
				{
					JSONObject mailTemplateJO = mailTemplateJA.getJSONObject(i);
					// fastjson's getIntValue gives 0 for a missing key, so a template without the
					// flag is never preselected.
					String selected = mailTemplateJO.getIntValue("isdefault") == 1 ? "selected" : "";
					notifyMailTemplateListHtml.append("<option " + selected + " value='" + mailTemplateJO.getString("id") + "' >" + I18nRes.findValue("_bpm.platform", mailTemplateJO.getString("name")) + "</option>");
				}
			}
		}

		// This key is always set, even when the app is inactive or the call fails, in which case
		// the value is an empty string.
		macroLibraries.put("notifyMailTemplateListHtml", notifyMailTemplateListHtml.toString());
		//--------------------------------------------------
		StringBuilder notifyMsgTemplateListHtml = new StringBuilder();
		if (SDK.getAppAPI().isActive("com.evvalio.apps.addons.sms"))
		{
			String queryMsgTemplateAslp = "aslp://com.evvalio.apps.addons.sms/queryTemplateByType";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("type", "taskCompleteNotification");

			ResponseObject responseObject = SDK
					.getAppAPI()
					.callASLP(SDK.getAppAPI().getAppContext("_bpm.platform"), queryMsgTemplateAslp, params);

			if (responseObject.isOk())
			{
				// Unlike the mail branch, the SMS data is used directly as a JSONArray object and
				// is not parsed from a string.
				JSONArray msgTemplateJA = (JSONArray) responseObject.getData();
				for (int i = 0; i < msgTemplateJA.size(); i++)
				{
					JSONObject msgTemplateJO = msgTemplateJA.getJSONObject(i);
					String selected = msgTemplateJO.getIntValue("isdefault") == 1 ? "selected" : "";
					notifyMsgTemplateListHtml.append("<option " + selected + " value='" + msgTemplateJO.getString("id") + "' >" + I18nRes.findValue("_bpm.platform", msgTemplateJO.getString("name")) + "</option>");
				}
			}
		}

		// This key is always set, even when no SMS options were built.
		macroLibraries.put("notifyMsgTemplateListHtml", notifyMsgTemplateListHtml.toString());
		//--------------------------------------------------

		// 消息
		macroLibraries.put("auditMenuName", auditMenuName.toString());// 事件节点
		macroLibraries.put("messagePolicy", messagePolicy.toString());// 推送范围
		macroLibraries.put("userTaskIdsData", userTaskIdsData.toString());// 关联的节点数据
		macroLibraries.put("listMessage", listHtml.toString());
		// This count matches the indexes 0 to n-1 passed to getNotifyHtmlList above.
		macroLibraries.put("listMessageMaxNum", notifyPolicyModels.size());

		//通知模板
		//任务完成通知
		JSONArray channelRadioNames = new JSONArray();
		JSONObject mailChannel = new JSONObject();
		mailChannel.put("channel", "mail");
		mailChannel.put("radioName", "notify-mailradiogroup");

		JSONObject smsChannel = new JSONObject();
		smsChannel.put("channel", "sms");
		smsChannel.put("radioName", "notify-smsradiogroup");

		JSONObject dingdingChannel = new JSONObject();
		dingdingChannel.put("channel", "dingding");
		dingdingChannel.put("radioName", "notify-dingdingradiogroup");

		JSONObject wechatChannel = new JSONObject();
		wechatChannel.put("channel", "wechat");
		wechatChannel.put("radioName", "notify-wechatradiogroup");

		JSONObject feishuChannel = new JSONObject();
		feishuChannel.put("channel", "feishu");
		feishuChannel.put("radioName", "notify-feishuradiogroup");

		// The order of channels here is the order passed to the template renderer.
		channelRadioNames.add(mailChannel);
		channelRadioNames.add(smsChannel);
		channelRadioNames.add(dingdingChannel);
		channelRadioNames.add(wechatChannel);
		channelRadioNames.add(feishuChannel);

		macroLibraries
				.put("notifyTplHtml", SystemNotificationUtil
						.getInstance()
						.getNotificationTplHtmlByType("notify-notifyTpl", "taskCompleteNotification", "mail,sms,wechat,dingding,feishu", channelRadioNames, false, "", false));

		//任务到达通知
		JSONArray start_channelRadioNames = new JSONArray();
		JSONObject start_mailChannel = new JSONObject();
		start_mailChannel.put("channel", "mail");
		start_mailChannel.put("radioName", "start_mailradiogroup");

		JSONObject start_smsChannel = new JSONObject();
		start_smsChannel.put("channel", "sms");
		start_smsChannel.put("radioName", "start_smsradiogroup");

		JSONObject start_dingdingChannel = new JSONObject();
		start_dingdingChannel.put("channel", "dingding");
		start_dingdingChannel.put("radioName", "start_dingdingradiogroup");

		JSONObject start_wechatChannel = new JSONObject();
		start_wechatChannel.put("channel", "wechat");
		start_wechatChannel.put("radioName", "start_wechatradiogroup");

		JSONObject start_feishuChannel = new JSONObject();
		start_feishuChannel.put("channel", "feishu");
		start_feishuChannel.put("radioName", "start_feishuradiogroup");

		start_channelRadioNames.add(start_mailChannel);
		start_channelRadioNames.add(start_smsChannel);
		start_channelRadioNames.add(start_dingdingChannel);
		start_channelRadioNames.add(start_wechatChannel);
		start_channelRadioNames.add(start_feishuChannel);

		macroLibraries.put("start_notifyTplHtml", SystemNotificationUtil
				.getInstance()
				.getNotificationTplHtmlByType("start_notifyTpl", "taskReceivedNotification", "mail,sms.wechat,dingding,feishu", start_channelRadioNames, false, "无需邮件通知", true));

		//任务抄送通知
		JSONArray taskcc_channelRadioNames = new JSONArray();
		JSONObject taskcc_mailChannel = new JSONObject();
		taskcc_mailChannel.put("channel", "mail");
		taskcc_mailChannel.put("radioName", "taskcc_mailradiogroup");

		JSONObject taskcc_smsChannel = new JSONObject();
		taskcc_smsChannel.put("channel", "sms");
		taskcc_smsChannel.put("radioName", "taskcc_smsradiogroup");

		JSONObject taskcc_dingdingChannel = new JSONObject();
		taskcc_dingdingChannel.put("channel", "dingding");
		taskcc_dingdingChannel.put("radioName", "taskcc_dingdingradiogroup");

		JSONObject taskcc_wechatChannel = new JSONObject();
		taskcc_wechatChannel.put("channel", "wechat");
		taskcc_wechatChannel.put("radioName", "taskcc_wechatradiogroup");

		JSONObject taskcc_feishuChannel = new JSONObject();
		taskcc_feishuChannel.put("channel", "feishu");
		taskcc_feishuChannel.put("radioName", "taskcc_feishuradiogroup");

		taskcc_channelRadioNames.add(taskcc_mailChannel);
		taskcc_channelRadioNames.add(taskcc_smsChannel);
		taskcc_channelRadioNames.add(taskcc_dingdingChannel);
		taskcc_channelRadioNames.add(taskcc_wechatChannel);
		taskcc_channelRadioNames.add(taskcc_feishuChannel);

		macroLibraries.put("taskcc-notifyTplHtml", SystemNotificationUtil.getInstance().getNotificationTplHtmlByType("taskcc-notifyTpl", "taskCCNotification", "mail,sms.wechat,dingding,feishu", taskcc_channelRadioNames, false, "无需邮件通知", false));

		//待办任务超时提醒
		JSONArray taskTimeout_channelRadioNames = new JSONArray();
		JSONObject taskTimeout_mailChannel = new JSONObject();
		taskTimeout_mailChannel.put("channel", "mail");
		taskTimeout_mailChannel.put("radioName", "taskTimeout_mailradiogroup");

		JSONObject taskTimeout_smsChannel = new JSONObject();
		taskTimeout_smsChannel.put("channel", "sms");
		taskTimeout_smsChannel.put("radioName", "taskTimeout_smsradiogroup");

		JSONObject taskTimeout_dingdingChannel = new JSONObject();
		taskTimeout_dingdingChannel.put("channel", "dingding");
		taskTimeout_dingdingChannel.put("radioName", "taskTimeout_dingdingradiogroup");

		JSONObject taskTimeout_wechatChannel = new JSONObject();
		taskTimeout_wechatChannel.put("channel", "wechat");
		taskTimeout_wechatChannel.put("radioName", "taskTimeout_wechatradiogroup");

		JSONObject taskTimeout_feishuChannel = new JSONObject();
		taskTimeout_feishuChannel.put("channel", "feishu");
		taskTimeout_feishuChannel.put("radioName", "taskTimeout_feishuradiogroup");

		taskTimeout_channelRadioNames.add(taskTimeout_mailChannel);
		taskTimeout_channelRadioNames.add(taskTimeout_smsChannel);
		taskTimeout_channelRadioNames.add(taskTimeout_dingdingChannel);
		taskTimeout_channelRadioNames.add(taskTimeout_wechatChannel);
		taskTimeout_channelRadioNames.add(taskTimeout_feishuChannel);

		macroLibraries.put("taskTimeout-notifyTplHtml", SystemNotificationUtil
				.getInstance()
				.getNotificationTplHtmlByType("taskTimeout-notifyTpl", "taskTimeoutNotification", "mail,sms,wechat,dingding,feishu", taskTimeout_channelRadioNames, false, "无需邮件通知", false));

		// This is the localized default title, resolved once when the class loads.
		macroLibraries.put("taskTitle", TASK_CLOSE_NOTIFY_TEMPLETE_DEFAULT);
	}
}
