package com.evvalio.sdk.local.api.internal;

import java.util.HashMap;
import java.util.Map;

import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.wechat.bean.WechatMessage;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.evvalio.sdk.local.api.NotificationAPI;

/**
 * The notification API: each channel is served by the ASLP services of its app (mail:
 * com.evvalio.apps.addons.mail, SMS: com.evvalio.apps.addons.sms, WeChat: com.evvalio.apps.wechat,
 * DingTalk: com.evvalio.apps.dingding, Feishu: com.evvalio.apps.feishu.open). A notice is sent in a
 * thread of its own; when the app of its channel does not run, it is not sent and a warning is
 * written to the platform's app log.
 */
public class NotificationAPIImpl implements NotificationAPI {
	/**
	 * The app whose context is the caller of every ASLP call and the owner of the warning when a
	 * channel app is inactive.
	 */
	private static final String PLATFORM = "_bpm.platform";
	private static final String MAIL_APP = "com.evvalio.apps.addons.mail";
	private static final String SMS_APP = "com.evvalio.apps.addons.sms";
	private static final String WECHAT_APP = "com.evvalio.apps.wechat";
	private static final String DINGDING_APP = "com.evvalio.apps.dingding";
	private static final String FEISHU_APP = "com.evvalio.apps.feishu.open";

	/**
	 * Calls a service of a channel app in a thread of its own.
	 */
	private static void send(String appId, String service, Map<String, Object> params) {
		AppAPI appAPI = SDK.getAppAPI();
		if (!appAPI.isActive(appId)) {
			appAPI.warn(appAPI.getAppContext(PLATFORM), "应用[" + appId + "]未安装或未启动，通知未发送");
			return;
		}
		appAPI.asynCallASLP(appAPI.getAppContext(PLATFORM), "aslp://" + appId + "/" + service, params);
	}

	/**
	 * Calls a service of a channel app and waits for its answer; an error answer when the app does
	 * not run.
	 */
	private static ResponseObject call(String appId, String service, Map<String, Object> params) {
		AppAPI appAPI = SDK.getAppAPI();
		if (!appAPI.isActive(appId)) {
			// An inactive app throws nothing here; the caller gets an error response instead.
			return ResponseObject.newErrResponse("应用[" + appId + "]未安装或未启动");
		}
		return appAPI.callASLP(appAPI.getAppContext(PLATFORM), "aslp://" + appId + "/" + service, params);
	}

	@Override
	public void sendEMailAsync(String from, String to, String cc, String title, String content) {
		Map<String, Object> params = new HashMap<String, Object>();
		// A null sender or copy list is sent as an empty string; recipient, title and content are
		// passed as given.
		params.put("from", from == null ? "" : from);
		params.put("to", to);
		params.put("cc", cc == null ? "" : cc);
		params.put("title", title);
		params.put("content", content);
		send(MAIL_APP, "sendMail", params);
	}

	@Override
	public void sendSMSAsync(String mobileNo, String smsTemplateId, Map<String, String> params) {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("mobile", mobileNo);
		p.put("templateId", smsTemplateId);
		// A null parameter map is replaced by an empty one, so the service always receives a
		// params entry.
		p.put("params", params == null ? new HashMap<String, String>() : params);
		send(SMS_APP, "sendSMS", p);
	}

	@Override
	public void sendWechatAsync(WechatMessage msg, String corpId, String agentId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("corpId", corpId);
		params.put("agentId", agentId);
		// The message is sent as its JSON text; a null message throws NullPointerException before
		// the WeChat app is checked.
		params.put("message", msg.toJSON().toJSONString());
		send(WECHAT_APP, "sendMessage", params);
	}

	@Override
	public void sendDingdingAsync(String corpId, String agentId, String toUsers, String content) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("corpId", corpId);
		params.put("agentId", agentId);
		params.put("toUsers", toUsers);
		params.put("content", content);
		send(DINGDING_APP, "sendMessage", params);
	}

	@Override
	public void sendFeishuAsync(String feishuAppId, String toUsers, String content) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("appId", feishuAppId);
		params.put("toUsers", toUsers);
		params.put("content", content);
		send(FEISHU_APP, "sendMessage", params);
	}

	@Override
	public ResponseObject getEmailTemplate(String templateId) {
		Map<String, Object> params = new HashMap<String, Object>();
		// The mail service takes the template id under "id", while the SMS service below takes it
		// under "templateId".
		params.put("id", templateId);
		return call(MAIL_APP, "getTemplate", params);
	}

	@Override
	public ResponseObject getSMSTemplate(String templateId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("templateId", templateId);
		return call(SMS_APP, "queryTemplateById", params);
	}
}
