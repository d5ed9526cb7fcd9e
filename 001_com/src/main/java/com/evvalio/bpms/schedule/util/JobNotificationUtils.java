/*
 * Decides which notification channels a scheduled job's configuration page can offer, and supplies
 * their template lists. Each channel is tied to an app id, and chargeAppCanUse checks that the app
 * exists and is active. The template getters return an empty array when their app is not usable.
 * Mail and SMS templates come from ASLP calls into those apps, and the returned data string is
 * parsed as a JSON array. WeChat, DingTalk and Feishu get one fixed entry each.
 * chargeNotificationApp checks whether a stored notification setting has entries for a channel,
 * and returnJobNotificationData fills page variables with the selectable notification lists.
 */
package com.evvalio.bpms.schedule.util;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.portal.notification.tools.SystemNotificationTempleteTools;
import com.evvalio.bpms.schedule.model.AWSScheduleModel;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 对于任务配置页面相关的处理逻辑工具类
 */
public class JobNotificationUtils {
	/**
	 * App ids checked by chargeAppCanUse; the mail and SMS ids are also the targets of the ASLP
	 * template queries.
	 */
	public static final String APP_MAIL="com.evvalio.apps.addons.mail";
	public static final String APP_SMS="com.evvalio.apps.addons.sms";
	public static final String APP_WEIXIN="com.evvalio.apps.wechat";
	public static final String APP_DING="com.evvalio.apps.dingding";
	public static final String APP_FEISHU="com.evvalio.apps.feishu.open";
	
	
	/**
	 * 根据事件提醒id与提醒类型判断该提醒列表下是否配置了该类型的提醒
	 */
	public static boolean chargeNotificationApp(String listId, String appType) {
		// Stays false when the setting is not found, the type is unknown or "webhook", or the
		// channel's data array is empty.
		boolean appFlag = false;
		//先根据事件提醒id得到事件提醒设置情况
		JSONObject obj = SystemNotificationTempleteTools.getSystemNotificationById(listId);
		if(!UtilString.isEmpty(obj)) {
			// appType is lowercased before comparing, so "SMS" and "sms" select the same branch.
			if(appType.toLowerCase().equals("sms")) {
				// For sms, mail, wechat and ding, the setting is expected to hold the channel
				// object with a data array; only the feishu branch checks for a missing object
				// first.
				JSONObject smsJson = obj.getJSONObject("sms");
				JSONArray smsArray = smsJson.getJSONArray("data");
				if(smsArray.size() > 0) {
					appFlag = true;
				}
			}else if(appType.toLowerCase().equals("mail")) {
				JSONObject mailJson = obj.getJSONObject("mail");
				JSONArray mailArray = mailJson.getJSONArray("data");
				if(mailArray.size() > 0) {
					appFlag = true;
				}
			}else if(appType.toLowerCase().equals("wechat")) {
				JSONObject wechatJson = obj.getJSONObject("wechat");
				JSONArray wechatArray = wechatJson.getJSONArray("data");
				if(wechatArray.size() > 0) {
					appFlag = true;
				}
			}else if(appType.toLowerCase().equals("ding")) {
				JSONObject dingJson = obj.getJSONObject("ding");
				JSONArray dingArray = dingJson.getJSONArray("data");
				if(dingArray.size() > 0) {
					appFlag = true;
				}
			}else if(appType.toLowerCase().equals("feishu")) {
				JSONObject feishuJson = obj.getJSONObject("feishu");
				// A setting without a feishu object leaves the flag false.
				if(!UtilString.isEmpty(feishuJson)) {
					JSONArray feishuArray = feishuJson.getJSONArray("data");
					if(feishuArray.size() > 0) {
						appFlag = true;
					}
				}
			}else if(appType.toLowerCase().equals("webhook".toLowerCase())) {
				
			}
		}
		return appFlag;
	}
	
	/**
	 * 动态创建配置页面的短信模板
	 */
	public  static JSONArray getSmsTemplateData(String type){
		JSONArray array = new JSONArray();
		// When the SMS app is not usable, querySmsTemplate returns an error response, so the array
		// stays empty.
		ResponseObject result = querySmsTemplate(type);
		if(result.isOk()){
			String jodata = result.toDataString();
			// The response data is read as JSON array text; an empty string also leaves the array
			// empty.
			if(!UtilString.isEmpty(jodata)){
				array = JSONArray.parseArray(jodata);
			}
		}
		return array;
	}
	
	/**
	 * 动态创建配置页面的微信模板
	 */
	public  static JSONArray getWeChatData(){
		JSONArray array = new JSONArray();
		// Offered only while the WeChat app is active, as a single entry with the fixed id
		// "jobwechat".
		boolean appcanUseFlag = chargeAppCanUse(APP_WEIXIN);
		if(appcanUseFlag) {
			JSONObject template = new JSONObject();
			template.put("id", "jobwechat");
			template.put("name", "微信模板");
			array.add(template);
		}
		return array;
	}
	
	/**
	 * 动态创建配置页面的钉钉模板
	 */
	public  static JSONArray getDingdingData(){
		JSONArray array = new JSONArray();
		boolean appcanUseFlag = chargeAppCanUse(APP_DING);
		if(appcanUseFlag) {
			JSONObject template = new JSONObject();
			template.put("id", "jobding");
			template.put("name", "钉钉模板");
			array.add(template);
		}
		return array;
	}
	
	/**
	 * 动态创建配置页面的飞书模板
	 */
	public  static JSONArray getFeishuData(String type){
		// The type argument is not read; one fixed entry is returned when the Feishu app is
		// active.
		JSONArray array = new JSONArray();
		boolean appcanUseFlag = chargeAppCanUse(APP_FEISHU);
		if(appcanUseFlag) {
			JSONObject template = new JSONObject();
			template.put("id", "jobfeishu");
			template.put("name", "飞书模板");
			array.add(template);
		}
		return array;
	}
	
	/**
	 * 动态创建配置页面的邮件模板
	 */
	public  static JSONArray getMailTemplateData(String type){
		JSONArray array = new JSONArray();
		// Same path as the SMS templates: an unusable mail app or an empty data string gives an
		// empty array.
		ResponseObject result = queryMailTemplate(type);
		if(result.isOk()){
			String jodata = result.toDataString();
			if(!UtilString.isEmpty(jodata)){
				array = JSONArray.parseArray(jodata);
			}
		}
		return array;
	}
	
	/**
	 * 得到短信模板方法
	 */
	public static ResponseObject querySmsTemplate(String type){
		ResponseObject result = ResponseObject.newOkResponse();
		boolean smsAppFlag = chargeAppCanUse(APP_SMS);
		if(smsAppFlag) {
			AppAPI appAPI = SDK.getAppAPI();
			String aslp = "aslp://com.evvalio.apps.addons.sms/queryTemplateByType";
			Map<String,Object> params = new HashMap<>();
			params.put("type", type);
			// The call runs in the SMS app's context with the template type as its only parameter,
			// and its response is returned unchanged.
			result = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.addons.sms"), aslp, params);
		}else {
			result = ResponseObject.newErrResponse("需要安装[短信通知应用]，请联系管理员");
		}
		return result;
	}
	
	/**
	 * 得到邮件模板方法
	 */
	public static ResponseObject queryMailTemplate(String type){
		//定一个邮件模板返回格式
		ResponseObject result = ResponseObject.newOkResponse();
		boolean mailAppFlag = chargeAppCanUse(APP_MAIL);
		if(mailAppFlag) {
			AppAPI appAPI = SDK.getAppAPI();
			// The mail service name is plural, unlike the SMS one, so each query names its own
			// service.
			String aslp = "aslp://com.evvalio.apps.addons.mail/queryTemplatesByType";
			Map<String,Object> params = new HashMap<>();
			params.put("type", type);
			result = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.addons.mail"), aslp, params);
		}else {
			result = ResponseObject.newErrResponse("需要安装[邮件通知应用]，请联系管理员");
		}
		return result;
	}
	
	/**
	 * 飞书模板无需查询，直接返回成功结果
	 */
	public static ResponseObject queryFeishuTemplate(String type){
		// Ignores type and always succeeds, since the Feishu entry needs no lookup.
		return ResponseObject.newOkResponse();
	}
	
	/**
	 * 判断某个应用是否可以运用的方法
	 */
	public static boolean chargeAppCanUse(String appId) {
		AppAPI appAPI = SDK.getAppAPI();
		AppContext appCtx = appAPI.getAppContext(appId);
		// An app counts as usable only when its context exists and the API reports it active; an
		// app that is not installed yields false.
		if(appCtx != null && SDK.getAppAPI().isActive(appCtx)) {
			return  true;
		}else {
			return false;
		}
	}
	
	/**
	 * 对于任务调度中关于系统提醒的配置进行匹配处理的数据
	 */
	public static void returnJobNotificationData(Map<String, Object> macroLibraries,AWSScheduleModel scheduleModel) {
		String notificationListStr = scheduleModel.getNotificationList();
		JSONArray notificationList = SystemNotificationTempleteTools.getAllSystemNotifications();
		JSONArray resultNotificationList = new JSONArray();
		// Each option carries the notification's id and uses its groupName as display text.
		for(int i=0;i<notificationList.size();i++){
			JSONObject eachObj = (JSONObject) notificationList.get(i);
			JSONObject obj = new JSONObject();
			obj.put("id", UtilJson.optString(eachObj, "id"));
			obj.put("text", UtilJson.optString(eachObj, "groupName"));
			// Selection is a substring test on the stored list text, so any id that appears inside
			// that text is marked selected.
			if(notificationListStr.contains(UtilJson.optString(eachObj, "id"))) {
				obj.put("selected", true);//存在则默认选中
			}
			resultNotificationList.add(obj);
		}
		// The built options and the raw stored list string are both passed to the page, along with
		// the schedule's event and template settings.
		macroLibraries.put("notificatonList", resultNotificationList);
		macroLibraries.put("notificatonListVal", notificationListStr);
		macroLibraries.put("notificationEvent", scheduleModel.getNotificationEvent());
		macroLibraries.put("notificationTemplate", scheduleModel.getNotificationTemplate());
	}
}
