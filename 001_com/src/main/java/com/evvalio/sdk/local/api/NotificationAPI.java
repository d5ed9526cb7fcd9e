/*
 * Each channel has a ...Async method that returns nothing, so the caller never learns whether the
 * send succeeded. The template getters are the only methods that answer, with a ResponseObject.
 */
package com.evvalio.sdk.local.api;

import java.util.Map;

import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.wechat.bean.WechatMessage;

/**
 * Notices sent by mail, SMS, WeChat, DingTalk and Feishu, each through the app that serves the
 * channel. Sending runs in a thread of its own.
 */
public interface NotificationAPI {

	/**
	 * @param from the sender, empty for the mail account of the server
	 * @param to the addresses, separated by a comma
	 * @param cc the copy addresses, separated by a comma
	 */
	public void sendEMailAsync(String from, String to, String cc, String title, String content);

	/**
	 * params hold the values for the SMS template that smsTemplateId names.
	 */
	public void sendSMSAsync(String mobileNo, String smsTemplateId, Map<String, String> params);

	/**
	 * corpId and agentId choose the WeChat account that sends the message.
	 */
	public void sendWechatAsync(WechatMessage msg, String corpId, String agentId);

	/**
	 * @param toUsers the accounts, separated by a comma
	 * @param content the message (JSON text)
	 */
	public void sendDingdingAsync(String corpId, String agentId, String toUsers, String content);

	/**
	 * feishuAppId chooses the Feishu app that sends; toUsers and content are as in
	 * sendDingdingAsync.
	 */
	public void sendFeishuAsync(String feishuAppId, String toUsers, String content);

	/**
	 * The mail template of an id; the answer holds it under "data".
	 */
	public ResponseObject getEmailTemplate(String templateId);

	/**
	 * The SMS template of an id; the answer holds it under "data".
	 */
	public ResponseObject getSMSTemplate(String templateId);
}
