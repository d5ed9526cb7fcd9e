/*
 * Renders a form field that holds a scanned bar code and emits the client script that picks the
 * scanner to use. getCustomUIJoinScript chooses a scanner kind from the device type and the user
 * agent, and publishes it as a global barCodeType variable. getUI builds a read-only search box
 * with a scan icon on mobile, or an editable text input elsewhere. getInitScript and
 * getValidateScript pass the field name and its JSON config to the client-side UIInit and
 * UIValidate functions. getWeixinJSApiList names the single client API the field needs,
 * scanQRCode.
 */
package com.evvalio.bpms.ui.mobile.getbarcode;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.ui.base.AbstractUIComponent;
import com.evvalio.bpms.ui.base.UIContext;
import com.evvalio.bpms.util.Html;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class FormUIComponentMobileGetBarCode extends AbstractUIComponent{
	public FormUIComponentMobileGetBarCode(UIContext context) {
		super(context);
		 
	}
	@Override
	public String getCustomUIJoinScript(UIContext context){
		StringBuilder js = new StringBuilder();
		boolean isMobile = isMobile(context.getUserContext());
		boolean isWeiXin = context.getUserContext().getDeviceType().equals("weixin");
		boolean isDingDing = context.getUserContext().getDeviceType().equals("dingding");
		// The user-agent test below replaces the device-type result entirely. isDingDing ends up
		// true only when the agent contains "alibaba" or "DingTalk", and false for a null agent
		// even if the device type was "dingding".
		String userAgent = DispatcherRequest.getContext().getUserAgent();
		//根据UserAgent判断是否为钉钉
		isDingDing = userAgent != null && (userAgent.contains("alibaba")
				|| userAgent.contains("DingTalk"));
		String barCodeType = "";
		// Off mobile nothing is emitted, so the page gets an empty string and no barCodeType
		// global.
		if(isMobile){
			if(isWeiXin){//微信端
				barCodeType = "WXBarCode";//微信扫码
			}else{
				barCodeType = "cordovaBarCode";
				js.append(initCordovaScript());
			}
			// This check runs after the weixin branch so it can override it. For example, a
			// non-weixin mobile agent containing "DingTalk" still gets the Cordova init script
			// appended, but ends with barCodeType='DDBarCode'.
			if(isDingDing){
				barCodeType = "DDBarCode";//钉钉扫码
			}
			
			js.append("<script>");
			js.append("barCodeType='").append(barCodeType).append("';");
			js.append("</script>");
		}
		return js.toString();
	}
	@Override
	public String getInitScript(UIContext context, boolean readonly){
		BOItemModel boItemModel = context.getBoItemModel();
		// Reloads the item model from BOCache by model id and item id, and the config below is
		// built from this cached copy rather than from the context's instance.
		boItemModel = BOCache.getInstance().getBOItemModel(boItemModel.getBoModelId(), boItemModel.getId());
		StringBuilder initScript = new StringBuilder();
		JSONObject config = getConfigJson(boItemModel, context);
		// The config JSON goes through Html.encodeForJSON, while the field name is written as-is
		// inside single quotes.
		initScript.append("UIInit.initUIComponentMobileGetBarCode('"+boItemModel.getName()+"',"+Html.encodeForJSON(config.toString())+");\n");
		return initScript.toString();
	}
	
	@Override
	public String getUI(UIContext context, boolean readonly){
		boolean isMobile = isMobile(context.getUserContext());
		String appId = context.getFormModel() == null ? (context.getExtendParams().get("appId") == null ? "_bpm.platform" : (String)context.getExtendParams().get("appId")) : context.getFormModel().getAppId();
		StringBuilder html = new StringBuilder();
		BOItemModel boItemModel = context.getBoItemModel();
		JSONObject configJson = super.getConfigJson(boItemModel, context);
		// Read-only rendering is handed off before any markup is built, so neither the placeholder
		// nor the required wrapper applies to it.
		if(readonly){
			return getReadonlyUI(context);
		}
		
		String placeholder = configJson.get("placeholder") == null ? "" : configJson.getString("placeholder");
				
		if(isMobile){
			html.append("<div class='mui-icon-div'>");
			// On mobile the input carries the readonly attribute, so the user cannot type a value
			// into it. Both branches escape the placeholder and value with encodeHtml.
			html.append("<input type='search' class='txt'")
			.append(" id='"+boItemModel.getName()+"' name='"+boItemModel.getName()+"' readonly placeholder=\"")
			.append(encodeHtml(placeholder)).append("\" value=\"").append(encodeHtml(context.getValue())).append("\">");
			html.append("<span class='mui-icon-span'>");
	   		html.append("<span class='mui-icon mui-icon-scanbarcode-img'></span>");
	   		html.append("</span>");
		}else{
			html.append("<input type='text' class='txt'")
			.append(" id='"+boItemModel.getName()+"' name='"+boItemModel.getName()+"' placeholder=\"")
			.append(encodeHtml(placeholder)).append("\" value=\"").append(encodeHtml(context.getValue())).append("\">");
		}

		// A BO item that is not nullable is wrapped in a span with class required.
		if(!boItemModel.isNullable()){
			return "<span class='required'>"+html.toString()+"</span>";
		}
		return html.toString();
	}
	
	@Override
	public String getHiddenUI(UIContext context, String value){
		BOItemModel boItemModel = context.getBoItemModel();
		StringBuilder html = new StringBuilder();
		// The value is escaped with encodeHtml, and the field name is written unescaped into both
		// name and id.
		html.append("<input type=\"hidden\" name=\"").append(boItemModel.getName()).append("\" id=\"").append(boItemModel.getName()).append("\" value=\"").append(encodeHtml(value)).append("\">");
		return html.toString();
	}

	/**
	 * Escapes & < > " and ' so that a value cannot close a single- or double-quoted attribute. For
	 * example, a"b<c becomes a&quot;b&lt;c. Null is returned as null.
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
	
	@Override
	public String getGridDisplayHtmlValue(UIContext context, boolean readonly, String eventStart, String eventEnd){
        // Grid cells for this component always render as an empty string.
        StringBuilder columnHtml = new StringBuilder();
        return columnHtml.toString();
	}
	
	@Override
	public String getValidateScript(UIContext context, boolean readonly){
		BOItemModel boItemModel = context.getBoItemModel();
		JSONObject configJson = super.getConfigJson(boItemModel, context);
		
		String boName = "";
		// boName stays empty when the BO model is not in the cache.
		BOModel model = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		if(model != null){
			boName = model.getName();
		}
		// Unlike getInitScript, the config JSON is inserted without encodeForJSON. cellvalue and
		// record are left as bare identifiers for the client code that evaluates this snippet.
		return "UIValidate.validateUIComponentMobileGetBarCode('"+boName+"','"+boItemModel.getName()+"','"
		+getI18NValue(context, boItemModel.getTitle())+"',"+configJson.toString()+", cellvalue, record)\n";
	}
	@Override
	public JSONObject getConfigJson(BOItemModel boItemModel, UIContext context) {
		return super.getConfigJson(boItemModel, context);
	}
	
	
	/**
	  * WEIXIN api  配置  
	  */
	@Override
	public JSONObject getWeixinJSApiList() {
		// Returns {"winxinapi":["scanQRCode"]}, keyed by that exact spelling.
		JSONObject jo = new JSONObject();
		JSONArray winxinapi = new JSONArray();
		winxinapi.add("scanQRCode");
		
		jo.put("winxinapi", winxinapi);
		return jo;
	}
}
