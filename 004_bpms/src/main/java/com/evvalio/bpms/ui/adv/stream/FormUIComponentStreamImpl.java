/*
 * Builds a follow-up stream component for a business form: a settings page, a client init script,
 * the input markup, the script and style includes, and a validation script. getInitScript and
 * getCustomUIJoinScript read the item's settings through getConfigJson from the base class.
 * getInitScript then passes them to UIInit.initUIComponentStream as JSON. getUI writes hidden
 * inputs that the client script reads: the readonly flag, the item id, flags for whether some apps
 * are active, the user's UID and the current year-month. The markup has a mobile layout and a PC
 * layout that share the same element ids, so one client script can drive either layout.
 */
package com.evvalio.bpms.ui.adv.stream;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.ui.base.AbstractUIComponent;
import com.evvalio.bpms.ui.base.UIContext;
import com.evvalio.bpms.ui.helper.UIDBSourceUtil;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Each public method takes its own UIContext, reads the BO item model from it, and returns HTML or
 * JavaScript text for the page.
 */
public class FormUIComponentStreamImpl extends AbstractUIComponent{

	  /**
	   * The context is handed to AbstractUIComponent; the methods below read state from the
	   * context passed to each call.
	   */
	  public FormUIComponentStreamImpl(UIContext context)
	  {
	    super(context);
	  }
	  
	  /**
	   * Collects two macro values, networkIsActive and dataSource, and renders the page through
	   * the base class's getCommonConfigWebPage.
	   */
	  public String getConfigWebPage(UIContext context)
	  {
		BOItemModel boItemModel = context.getBoItemModel();
		// The model is looked up in the cache by the item's model id and is dereferenced below
		// with no null check, so the model must be cached before this page is built.
		BOModel boModel = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		AppContext voteApp = null;
		boolean networkIsActive = false;//动态
		voteApp = SDK.getAppAPI().getAppContext("com.evvalio.apps.network");
        // The flag becomes true only when the app context exists and the app API reports it
        // active; a missing app leaves it false.
        if (voteApp != null&&SDK.getAppAPI().isActive(voteApp.getId())) {
        	networkIsActive = true;
      	}
        macroLibraries.put("networkIsActive",networkIsActive);
        // The data source for the settings is scoped to the model's app id and the current user's
        // UID, with an empty first argument.
        macroLibraries.put("dataSource", UIDBSourceUtil.getRadioImplUISettingDBSource("", boModel.getAppId(), context.getUserContext().getUID()));
	    return getCommonConfigWebPage(context, macroLibraries);
	  }
	  
	  /**
	   * Returns one line of JavaScript that starts the stream widget on the client, named by the
	   * BO item and fed a JSON payload built from the component settings.
	   */
	  public String getInitScript(UIContext context, boolean readonly)
	  {
	    StringBuilder initScript = new StringBuilder();
	    JSONObject jsonObject = new JSONObject();
	    // Settings come from the base class's getConfigJson; isActiveStream is set true first, and
	    // each failure path below turns it off.
	    JSONObject componentJson =getConfigJson(context.getBoItemModel(),context);
	    BOItemModel boItemModel = context.getBoItemModel();
	    try{
		    componentJson.put("isActiveStream", true);
		    // If the settings have no sourceId, getString returns null and indexOf throws; the
		    // catch below then marks the stream inactive.
		    String sourceId = componentJson.getString("sourceId");//单选条件
		    // A value containing "@" is treated as a script expression and is evaluated against
		    // the context. An empty result disables the stream, while a value without "@" is used
		    // as it stands.
		    if(sourceId.indexOf("@")>-1){//引用脚本
		    	sourceId = SDK.getRuleAPI().executeAtScript(sourceId, context);
		    	if(UtilString.isEmpty(sourceId)){
		    		componentJson.put("isActiveStream", false);
		    	}
		    }
		    // srcObjectContent is copied to the top-level payload only when the key is present and
		    // not empty. If it cannot be read as a JSON object, the exception falls into the catch
		    // and isActiveStream becomes false.
		    if((componentJson.containsKey("srcObjectContent"))&&(!UtilString.isEmpty(componentJson.getString("srcObjectContent")))){
		    	jsonObject.put("srcObjectContent", componentJson.getJSONObject("srcObjectContent"));
		    }
	    }catch(Exception e){
	    	componentJson.put("isActiveStream", false);
	    }
	    // The field is blanked after the copy so baseContent does not carry it a second time. The
	    // payload ends up as
	    // {"srcObjectContent":{...},"baseContent":{...,"srcObjectContent":"","isActiveStream":true}}.
	    componentJson.put("srcObjectContent", "");
	    jsonObject.put("baseContent", componentJson);
	    // The JSON is encoded for embedding in script. The item name goes inside single quotes as
	    // it stands.
	    initScript.append("UIInit.initUIComponentStream('" + boItemModel.getName() + "',"+Html.encodeForJSON(jsonObject.toString()) +");\n");
	    return initScript.toString();
	  }
	  
	  
	  /**
	   * Returns the input and feed markup. A device type of "pc" selects the desktop layout, and
	   * any other value selects the mobile layout with fixed bottom bars.
	   */
	  public String getUI(UIContext context, boolean readonly)
	  {
		// The returned settings are not used here.
		getConfigJson(context.getBoItemModel(),context);
		// equals is called on the device type, so the context must supply a non-null value; only
		// the exact string "pc" counts as desktop.
		boolean isPC = context.getDeviceType().equals("pc");
		boolean networkIsActive = false;//动态
		AppContext voteApp = SDK.getAppAPI().getAppContext("com.evvalio.apps.network");
        if ((voteApp != null) && (SDK.getAppAPI().isActive(voteApp.getId()))) {
        	networkIsActive = true;
      	}
        // Each app flag below follows the same rule: true only when the app context is found and
        // the app is active.
        boolean existMydriverApp = false;
        AppContext myDriverApp = SDK.getAppAPI().getAppContext("com.evvalio.apps.mydriver");
        if ((myDriverApp != null) && (SDK.getAppAPI().isActive(myDriverApp.getId()))) {
        	existMydriverApp = true;
      	}
        
        // This flag is written into its own hidden input, favoriteIsActive, for the client script.
        boolean favoriteIsActive = false;
        AppContext favoriteApp = SDK.getAppAPI().getAppContext("com.evvalio.apps.mydriver");
        if (favoriteApp != null&&SDK.getAppAPI().isActive(favoriteApp.getId())) {
        	favoriteIsActive = true;
      	}
	    StringBuilder html = new StringBuilder();
	    
	    //移动端
	    if(!isPC){
	    	html.append("<div id=\"stream_input\" title=\"init\" class='mui-bar mui-bar-tab' style=' z-index: 999; background-color:#efefef;margin-bottom: 74px;' >");
	    	    html.append("<div id=\"content_input\" style=\"padding-left:10px;padding-right: 10px;height:36px;margin-top:6px;margin-bottom:7px;background-color:#efefef;\">");
	    	    html.append("<div style=\"position:relative;float:left;width:100%\">");
        		html.append("<span class=\"mui-icon mui-icon-compose\" style=\"position: absolute;top: -4px;color: #ccc;padding-left:3px;\">");
        		html.append("</span>");
        		html.append("<input type=\"text\" id=\"streamContent_input\" name=\"content\" class=\"txt awsui-textarea awsui-at-someone\" style=\"height: 36px;border-radius:5px;padding: 8px 10px 8px 25px !important; \" placeholder=\"写跟进...\">");
        		html.append("<input type=\"file\" style=\"display:none;\"  id=\"upfile_networkStreamAttachmentAdd\">");
        		html.append("</div>");
        		html.append("</div>");
	    		html.append("</div>");
	    		html.append("<br>");
		    	html.append("<div id='stream' style='height:auto;'>");
		    	html.append("<div style='padding-bottom: 5px;'><span style='font-size: 16px;margin-left: 15px;color:#000'>跟进(<span id='count'></span>)</span></div>");
		    	html.append("<form id='dynamicStreamForm' action=''>");
		    	// These hidden inputs are how server-side state reaches the client script;
		    	// readonly is rendered as the text true or false.
		    	html.append("<input type='hidden' id='streamReadonly' name='streamReadonly' value='"+readonly+"'>");
		    	html.append("<input type='hidden' id='streamType' name='streamType' value='1'>");
		    	// The item id lets the client tie posts to this form field.
		    	html.append("<input type='hidden' id='streamBoItemId' name='streamBoItemId' value='"+context.getBoItemModel().getId()+"'>");
		    	html.append("<input type='hidden' id='networkIsActive' name='networkIsActive' value='"+networkIsActive+"'>");
		    	html.append("<input type='hidden' id='existMydriverApp' name='existMydriverApp' value='"+existMydriverApp+"'>");
		    	html.append("<input type='hidden' id='favoriteIsActive' name='favoriteIsActive' value='"+favoriteIsActive+"'>");
		    	html.append("<input type='hidden' id='networkAppId' name='networkAppId' value='com.evvalio.apps.network'>");
		    	html.append("<input type='hidden' id='uid' name='uid' value='" + context.getUserContext().getUID() + "'>");
		    	Date date = new Date();
		    	// The year and month formats of the current server date are joined with no
		    	// separator.
		    	html.append("<input type='hidden' id='yearMonth' name='yearMonth' value='"+UtilDate.yearFormat(date)+UtilDate.monthFormat(date)+"'>");
		    	// The notifier, link, tags and attachment panels start with display:none, and the
		    	// client script reveals them.
		    	html.append("<div id='notifierDiv' class='awsui-superinput' style='position: relative;border: 0; outline: none; min-height: 24px; border-bottom: 1px dotted #CCCCCC;display:none;'><div style='overflow:auto;'></div>");
		    	html.append("<span class='icon-type-content' style='top:8px;left: 5px;'><img src='../apps/_bpm.platform/ui/adv/stream/img/users.png' /><img class='split-content' src='../apps/_bpm.platform/ui/adv/stream/img/split.png' /></span>");
		    	html.append("<input id='notifier' type='text' class='txt' style='display: block;border: none; outline: none; width: 98%; padding: 6px 4px;border: 0; margin: 0;margin-left:30px;' placeholder='输入你想通知的人' title='输入你想通知的人'/>");
		    	html.append("</div>");
		    	html.append("<div class='network-stream-link' style='display: none;'>");
		    	html.append("<span class='icon-type-content'><img src='../apps/_bpm.platform/ui/adv/stream/img/link.png' /><img class='split-content' src='../apps/_bpm.platform/ui/adv/stream/img/split.png' /></span>");
		    	html.append("<div class='awsui-superinput' style='min-height: 24px;margin-left: 30px;border:0;'>");
		    	html.append("<input id='dynamicStreamLink' name='link' type='text' style='margin: 0; width: 99.3%;border: 0; border-bottom: 0; ' placeholder='输入链接地址' title='输入链接地址'>");
		    	html.append("</div>");
		    	html.append("</div>");
		    	html.append("<div class='network-stream-tags' style='display: none;'>");
		    	html.append("<div id='networkStreamTags' class='awsui-superinput' style='min-height: 24px;'><div></div>");
		    	html.append("<input id='dynamicStreamTags' type='text' style='margin: 0; width: 99.3%; border-bottom: 0; ' placeholder='输入标签，通过回车添加多个，最多5个' title='输入标签，通过回车添加多个，最多5个'>");
		    	html.append("</div>");
		    	html.append("</div>");
		      
		        // Attachment preview areas are split into an image list and a file list, both
		        // filled on the client.
		        html.append("<div class='network-stream-attachment' style='display: none;'>");
		    	html.append("<span class='icon-type-content' style='left: 5px;'><img src='../apps/_bpm.platform/ui/adv/stream/img/attatchment.png' /><img class='split-content' src='../apps/_bpm.platform/ui/adv/stream/img/split.png' /></span><span class='attatchment-span-content'>附件预览</span>");
		    	html.append("<div class='network-stream-attachment-image' style='margin-top: 30px;padding-left: 5px;'></div>");
		    	html.append("<div class='network-stream-attachment-file' style='padding-left: 5px;'></div>");
		    	html.append("</div>");
		    	
		        // The location panel appears only in the mobile layout; its text div starts empty.
		        html.append("<div  class='network-stream-location' style='display:none'>");
		    	html.append("<div class='network-stream-location-text' style='margin-top: 5px;height:20px;line-height:20px;'></div>");
		    	html.append("</div>");
		   
		    	html.append("</form>");
		        // The feed list container is rendered empty and is filled on the client.
		        html.append("<!-- 动态列表 --><div class='network-dynamic-panel' style='overflow:auto;width: 100%;padding: 0px 15px;' ></div>");
		        
		        // The forward dialog has a comment textarea, a select for the forwarding scope and
		        // a forward button.
		        html.append("<!-- 转发 --><div id='nwTranspondDialog' class='awsui-dialog nw-transpond-dialog'>");
		    	html.append("<div class='nw-transpond-layer'>");
		    	html.append("<div class='nw-transpond-layer-relate'>@发布人：转发内容</div>");
		    	html.append("<textarea type='textArea' id='transpondCommentContent' class='txt awsui-textarea nw-transpond-layer-content'></textarea>");
		    	html.append("<div style='text-align: right; padding: 5px 0;'>");
		    	html.append("<div id='transpondTeamLayer' style='display:inline-block; height: 30px;line-height: 30px;margin-right: 3px;vertical-align: middle;text-align:left; '><select type='select' class='network-stream-select' id='transpondTeam' placeholder='转发范围' title='转发范围'></select></div>");
		    	html.append("<span class='button blue transpond custom' style='margin-right: 0;'>转发</span>");
		    	html.append("</div>");
		    	html.append("</div>");
		    	html.append("</div>");
		    	html.append("</div>");
	    	
	    	// The second fixed bar uses the same 74px bottom margin as the top input bar, so the
	    	// two stack at the same offset.
	    	html.append("<div class='mui-bar mui-bar-tab' style='background-color: #f3f3f3;z-index:999;background-color:#efefef;margin-bottom: 74px;' >");
	    	html.append("<div id='contentN'  style='height: 120px;background:  #fefefe;'>");
			html.append("<textarea type='text' id='streamContent' name='content'  style='height: 80px;width: 100%;padding: 5px 0 0 5px;'></textarea >");
            html.append("<div id='dynamicStreamPubBtn' type='button' class='button blue custom' style='font-size: 13px;height: 30px;width: 17%;line-height: 27px;background: #4882D2;float:right;margin-bottom:  4px;border-radius: 5px;text-align-last:  center;padding:0 0 0 0 '>提交</div>");
	      
	    	// changetype() is bound to the wrapper div here, while the PC layout binds it to the
	    	// select itself.
	    	html.append("<div id='dynamicStreamTeamLayer' onchange='changetype()' style='margin-top: -1px;float:right;margin-right:10px;width: 17%;height: 25px;y: inline-block;margin-bottom: 0px;padding-right: 5px;px;'>");
	    	html.append("<select type='select' style='font-size: 13px;float:  right;height: 30px;width: 96%;padding-left:28%;color:#4882D2;border:1px solid #cccccc !important;border-radius: 5px;' class='network-stream-select' id='dynamicStreamTeam'></select>");
	    	html.append("</div>");
	    	html.append("<div class='network-publish-icon attachment' style='height:25px;width:12%;float:right;background-position:center center;background-repeat:no-repeat;background-size: 20px 20px;background-image:url(../apps/_bpm.platform/ui/adv/stream/img/fujian.png);' id='networkStreamAttachmentAdd'></div>");
	    	html.append("</div>");
	    	html.append("</div>");
	    	html.append("<br><br><br>");
	    }else{
	    	html.append("<div id='dynamicStreamForm' class='network-popbox network-publish-popbox' style='display: block; min-height: 100px;width:94%;'>");
		    html.append("<input type='hidden' id='streamReadonly' name='streamReadonly' value='"+readonly+"'>");
		    html.append("<input type='hidden' id='streamType' name='streamType' value='1'>");
		    html.append("<input type='hidden' id='streamBoItemId' name='streamBoItemId' value='"+context.getBoItemModel().getId()+"'>");
		    html.append("<input type='hidden' id='networkIsActive' name='networkIsActive' value='"+networkIsActive+"'>");
		    html.append("<input type='hidden' id='existMydriverApp' name='existMydriverApp' value='"+existMydriverApp+"'>");
		    html.append("<input type='hidden' id='favoriteIsActive' name='favoriteIsActive' value='"+favoriteIsActive+"'>");
		    html.append("<input type='hidden' id='networkAppId' name='networkAppId' value='com.evvalio.apps.network'>");
		    html.append("<input type='hidden' id='uid' name='uid' value='" + context.getUserContext().getUID() + "'>");
		    Date date = new Date();
		    html.append("<input type='hidden' id='yearMonth' name='yearMonth' value='"+UtilDate.yearFormat(date)+UtilDate.monthFormat(date)+"'>");
		    html.append("<div class='network-dynamic-content-container'><textarea id='streamContent' name='content' class='txt awsui-textarea awsui-at-someone'  style='height:55px; width: 98%; border:0; border-bottom: 1px dotted #CCCCCC;' placeholder='输入你想分享的信息' title='输入你想分享的信息'></textarea></div>");
	        html.append("<div id='notifierDiv' class='awsui-superinput' style='position: relative;border: 0; outline: none; min-height: 24px; border-bottom: 1px dotted #CCCCCC;display:none;'><div style='overflow:auto;'></div>");
	        html.append("<span class='icon-type-content' style='top:8px;left: 5px;'><img src='../apps/_bpm.platform/ui/adv/stream/img/users.png' /><img class='split-content' src='../apps/_bpm.platform/ui/adv/stream/img/split.png' /></span>");
	        html.append("<input id='notifier' type='text' class='txt' style='display: block;border: none; outline: none; width: 98%; padding: 6px 4px;border: 0; margin: 0;margin-left:30px;' placeholder='输入你想通知的人' title='输入你想通知的人'/>"); 
	        html.append("</div>");
	        html.append("<div class='network-stream-link' style='display: none;'>");
	        html.append("<span class='icon-type-content'><img src='../apps/_bpm.platform/ui/adv/stream/img/link.png' /><img class='split-content' src='../apps/_bpm.platform/ui/adv/stream/img/split.png' /></span>");
	        html.append("<div class='awsui-superinput' style='min-height: 24px;margin-left: 30px;border:0;'>");
	        html.append("<input id='dynamicStreamLink' name='link' type='text' style='margin: 0; width: 99.3%;border: 0; border-bottom: 0; ' placeholder='输入链接地址' title='输入链接地址'>");
	        html.append("</div>");
	        html.append("</div>");
	        html.append("<div class='network-stream-tags' style='display: none;'>");
	        html.append("<div id='networkStreamTags' class='awsui-superinput' style='min-height: 24px;'><div></div><input id='dynamicStreamTags' type='text' style='margin: 0; width: 99.3%; border-bottom: 0; ' placeholder='输入标签，通过回车添加多个，最多5个' title='输入标签，通过回车添加多个，最多5个'></div>"); 
	        html.append("</div>");
	        html.append("<div class='network-stream-attachment' style='display: none;'>");
	    	html.append("<span class='icon-type-content' style='left: 5px;'><img src='../apps/_bpm.platform/ui/adv/stream/img/attatchment.png' /><img class='split-content' src='../apps/_bpm.platform/ui/adv/stream/img/split.png' /></span><span class='attatchment-span-content'>附件添加</span>");
	    	html.append("<div class='network-stream-attachment-image' style='margin-top: 30px;padding-left: 5px;'></div>");
	    	html.append("<div class='network-stream-attachment-file' style='padding-left: 5px;'></div>");
	    	html.append("</div>");
	        html.append("<div class='network-stream-pub-content' style='height: 36px; line-height: 34px;margin-bottom: 2px;margin-top: 6px;background: #F3F3F3; '>");
	        // The desktop layout has two hidden file inputs, upfile_1 and upfile_0, where the
	        // mobile layout has one with a different id.
	        html.append("<span class='network-publish-icon attachment' id='networkStreamAttachmentAdd' title='添加附件'></span><input type='file' style='display:none;' id='upfile_1'><input type='file' style='display:none;' id='upfile_0'>");
	        html.append("<span class='network-publish-icon link' title='添加链接'></span>");
	    	html.append("<span class='network-publish-icon tags' style='display:none;' title='添加标签'></span>");
	    	html.append("<div style='display: block; float: right; '>");
	    	html.append("<div id='dynamicStreamTeamLayer' style='width:70px; vertical-align: middle; display: inline-block; padding-bottom: 2px;padding-right: 10px;'>");
	    	html.append("<select type='select' class='network-stream-select' onchange='changetype()' id='dynamicStreamTeam' placeholder='频道类型' title='频道类型'></select>");
	    	html.append("</div>");
	    	html.append("<span id='dynamicStreamPubBtn' type='button' class='button blue custom' style='vertical-align: middle; display: inline-block;background: #09A57E; '>提交</span></div>");
	        html.append("</div>");
	        html.append("</div>");
	        // The feed panel and forward dialog match the mobile ones apart from styling, so the
	        // client script finds the same ids.
	        html.append("<!-- 动态列表 --><div class='network-dynamic-panel'></div>");
	        html.append("<!-- 转发 --><div id='nwTranspondDialog' class='awsui-dialog nw-transpond-dialog'>");
	    	html.append("<div class='nw-transpond-layer'>");
	    	html.append("<div class='nw-transpond-layer-relate'>@发布人：转发内容</div>");
	    	html.append("<textarea type='textArea' id='transpondCommentContent' class='txt awsui-textarea nw-transpond-layer-content'></textarea>");
	    	html.append("<div style='text-align: right; padding: 5px 0;'>");
	    	html.append("<div id='transpondTeamLayer' style='display:inline-block; height: 30px;line-height: 30px;margin-right: 3px;vertical-align: middle;text-align:left; '><select type='select' class='network-stream-select' id='transpondTeam' placeholder='转发范围' title='转发范围'></select></div>");
	    	html.append("<span class='button blue transpond custom' style='margin-right: 0;'>转发</span>");
	    	html.append("</div>");
	    	html.append("</div>");
	    	html.append("</div>");
	    }
	    return html.toString();
	  }
	  
	  /**
	   * Returns the stylesheet and script tags the widget needs, including the @-mention script.
	   * Map scripts are added only for mobile devices that have a configured key.
	   */
	  public String getCustomUIJoinScript(UIContext context)
	  {
		  boolean isPC = context.getDeviceType().equals("pc");
		  JSONObject componentJson = getConfigJson(context.getBoItemModel(),context);
		  // The cast needs the secretkey setting to be a string or absent; an absent key gives
		  // null, which the emptiness check below treats as empty.
		  String secretkey = (String) componentJson.get("secretkey");
		  StringBuilder html = new StringBuilder();
		  html.append("<link rel='stylesheet' href='../apps/_bpm.platform/ui/adv/stream/css/stream.css'>\n");
		  // The query parameter on stream.js is a fixed cache-busting value.
		  html.append("<script type='text/javascript' src='../apps/_bpm.platform/ui/adv/stream/js/stream.js?v=131315'></script>\n");
		  html.append("<link rel='stylesheet' href='../apps/_bpm.platform/ui/adv/stream/fancybox/fancybox.css'>\n");
		  html.append("<script type='text/javascript' src='../apps/_bpm.platform/ui/adv/stream/fancybox/fancybox.js'></script>\n");
		  html.append("<script type='text/javascript' src='../commons/js/jquery/scripts/ui/atSomeone.js'></script>\n");
		  // The map API and coordinate converter scripts load only when the key is non-empty and
		  // the device is not "pc", matching the location panel that only the mobile markup has.
		  // The key is inserted into the script URL.
		  if(!UtilString.isEmpty(secretkey)&&!isPC){
			  html.append("<script type='text/javascript' src='http://api.map.baidu.com/api?v=2.0&ak="+secretkey+"'></script>\n"); 
			  html.append("<script type='text/javascript' src='http://developer.baidu.com/map/jsdemo/demo/convertor.js'></script>\n"); 
		  }
		  return html.toString();
	  }
	  
	  
	  /**
	   * Returns a validation call for the client grid or form with the item's length and
	   * nullability as JSON.
	   */
	  public String getValidateScript(UIContext context, boolean readonly)
	  {
	    BOItemModel boItemModel = context.getBoItemModel();
	    JSONObject configJson = new JSONObject();
	    configJson.put("length", boItemModel.getLength());
	    configJson.put("isNullable", Boolean.valueOf(boItemModel.isNullable()));
	    // If the model is not cached, the BO name stays empty rather than failing, unlike the
	    // lookup in getConfigWebPage.
	    String boName = "";
	    BOModel model = BOCache.getInstance().getModel(boItemModel.getBoModelId());
	    if (model != null) {
	      boName = model.getName();
	    }
	    // The expression refers to cellvalue and record, which must exist where the caller
	    // evaluates it. The item title is passed through getI18NValue for the current context.
	    return "UIValidate.validateUIStream('" + boName + "','" + boItemModel
	      .getName() + "','" + getI18NValue(context, boItemModel.getTitle()) + "'," + Html.encodeForJSON(configJson.toString()) + ",cellvalue, record)\n";
	  }
}
