/*
 * Renders a form field for a device location and emits the client script that selects how the
 * location is obtained. getCustomUIJoinScript sets a global locationType from the device type and
 * the user agent. For an agent containing "alibaba" or "DingTalk" it also writes ddCorpId and
 * ddAgentId, read from the workbench app properties. getUI renders empty longitude and latitude
 * containers with a location icon on mobile, or an editable text input elsewhere. getInitScript
 * hands the field name and config JSON to UIInit.initUIComponentMobileLocation.
 */
package com.evvalio.bpms.ui.mobile.location;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.ui.base.AbstractUIComponent;
import com.evvalio.bpms.ui.base.UIContext;
import com.evvalio.bpms.util.Html;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 手机端定位组件
 *
 */

public class FormUIComponentMobileLocation extends AbstractUIComponent {
	public FormUIComponentMobileLocation(UIContext context) {
		super(context);
	}

	@Override
	public String getInitScript(UIContext context, boolean readonly){
		BOItemModel boItemModel = context.getBoItemModel();
		// Reloads the item model from BOCache by model id and item id, so the config comes from
		// the cached copy.
		boItemModel = BOCache.getInstance().getBOItemModel(boItemModel.getBoModelId(), boItemModel.getId());
		StringBuilder initScript = new StringBuilder();
		JSONObject config = getConfigJson(boItemModel, context);
		initScript.append("UIInit.initUIComponentMobileLocation('"+boItemModel.getName()+"',"+Html.encodeForJSON(config.toString())+");\n");
		return initScript.toString();
	}
	
	@Override
	public String getUI(UIContext context, boolean readonly){
		boolean isMobile = isMobile(context.getUserContext());
		String appId = context.getFormModel() == null ? (context.getExtendParams().get("appId") == null ? "_bpm.platform" : (String)context.getExtendParams().get("appId")) : context.getFormModel().getAppId();
		StringBuilder html = new StringBuilder();
		BOItemModel boItemModel = context.getBoItemModel();
		JSONObject configJson = super.getConfigJson(boItemModel, context);
		// Read-only rendering is delegated before the placeholder or the required wrapper are
		// considered.
		if(readonly){
			return getReadonlyUI(context);
		}
		String placeholder = configJson.get("placeholder") == null ? "" : configJson.getString("placeholder");
		if(isMobile){
			html.append("<div class='mui-icon-div'>");
			// The longitude-NAME and latitude-NAME divs start empty. Unlike the desktop branch,
			// the mobile branch emits no element with the field's own name or its value.
			html.append("<div id='longitude-"+boItemModel.getName()+"'></div>")
			.append("<div id='latitude-"+boItemModel.getName()+"'></div>")
			.append("<div id=''></div>");
	   		html.append("<span class='mui-icon-span'>");
	   		html.append("<span class='mui-icon mui-icon-location'></span>");
			html.append("</span>");
		}else{
			html.append("<input type='text' class='txt'")
			.append(" id='"+boItemModel.getName()+"' name='"+boItemModel.getName()+"' placeholder=\"")
			.append(encodeHtml(placeholder)).append("\" value=\"").append(encodeHtml(context.getValue())).append("\">");
		}
		
		// A non-nullable BO item gets the required span around the whole markup.
		if(!boItemModel.isNullable()){
			return "<span class='required'>"+html.toString()+"</span>";
		}
		return html.toString();
	}
	
	@Override
	public String getValidateScript(UIContext context, boolean readonly){
		// Returns null rather than a script, so the field adds no validation call.
		return null;
	}

	/**
	 * Uses the same escaping as the bar code component: & < > " and ' become entities, and null
	 * comes back as null.
	 */
	private static String encodeHtml(String s) {
		if (s == null) {
			return s;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	  * WEIXIN api  配置  
	  */
	@Override
	public JSONObject getWeixinJSApiList() {
		JSONObject jo = new JSONObject();
		JSONArray winxinapi = new JSONArray();
		// Returns {"winxinapi":["getLocation"]}.
		winxinapi.add("getLocation");
		jo.put("winxinapi", winxinapi);
		return jo;
	}
	/***
	  * 自定义的JS
	  */
	@Override
	public String getCustomUIJoinScript(UIContext context){
		StringBuilder js = new StringBuilder();
		boolean isMobile = isMobile(context.getUserContext());
		boolean isWeiXin = context.getUserContext().getDeviceType().equals("weixin");
		boolean isDingDing = context.getUserContext().getDeviceType().equals("dingding");
		// The user-agent test overwrites the device-type result, so a null agent always yields
		// false here.
		String userAgent = DispatcherRequest.getContext().getUserAgent();
		//根据UserAgent判断是否为钉钉
		isDingDing = userAgent != null && (userAgent.contains("alibaba")
				|| userAgent.contains("DingTalk"));
		String locationType = "";
		if(isMobile){
			if(isWeiXin){//微信端
				locationType = "WXLocation";//微信定位
			}else{
				locationType = "cordovaLocation";
				js.append(initCordovaScript());
			}
			// This check runs last, so it overrides both the weixin and the Cordova choice.
			// ddCorpId and ddAgentId come from the properties dd-corpid and dd-agentId of app
			// com.evvalio.apps.workbench, and are written unescaped into single-quoted JS strings.
			if(isDingDing){//钉钉
				locationType = "DDLocation";//钉钉定位
				
				String corpId =SDK.getAppAPI().getProperty("com.evvalio.apps.workbench","dd-corpid");
				String agentId = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench","dd-agentId");
				js.append("<script>");
				js.append("ddCorpId='").append(corpId).append("';");
				js.append("ddAgentId='").append(agentId).append("';");
				js.append("</script>");
				
			}
			// This block follows the ddCorpId and ddAgentId block, so on that path both globals
			// are set before locationType.
			js.append("<script>");
			js.append("locationType='").append(locationType).append("';");
			js.append("</script>");
		}
		return js.toString();
	}
	
}
