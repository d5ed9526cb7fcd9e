/*
 * Builds the page that embeds a form's external URL in an iframe, and reads or rewrites the
 * per-client URL and height settings that a form keeps as small JSON objects keyed by client name.
 * getURLContent picks a mobile or desktop template, sizes the iframe from the stored height, and
 * passes the row, the title and the colour-scheme link to HtmlPageTemplate.formStyleMerge. The
 * lookup methods return an empty string when the form, its JSON or the client key is absent, and
 * isURLFormByClient treats any non-empty URL as a URL form. The two getNew…JsonStr methods only
 * build and return the updated JSON string; they do not store it.
 */
package com.evvalio.bpms.form.design.util;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilJson;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 表单URL集成表单工具类
 */
public class FormURLUtil {
	public static String getURLContent(String client, String formId, String themeAppId,
			UserContext context) {
		// Any client other than "mobile" uses the desktop template, and client must be non-null
		// because equals is called on it.
		String html = "console.m.form.theme.htm";
		if(client.equals("mobile")){
			html = "console.m.form.theme.mobile.htm";
		}
		StringBuilder content = new StringBuilder();
		Map<String, Object> macroLibraries = getBaseMacroLibraries(themeAppId,
				formId, "");
		String iframeHeight = "400px";
		// An empty height falls back to 400px, and a bare number gains a px suffix, so "600"
		// becomes "600px". Values that already contain % or px, such as "80%", pass through
		// unchanged.
		iframeHeight = getURLFormHeightByClient(formId, client);
		if(iframeHeight.equals("")){
			iframeHeight = "400px";
		}else{
			if((iframeHeight.indexOf("%")==-1)&&(iframeHeight.indexOf("px")==-1)){
				iframeHeight = iframeHeight+"px";
			}
		}
		// The [#urlOfForm] macro is left in place for the template merge to fill in.
		content.append("<tr><td><iframe src='[#urlOfForm]' frameborder=0 id='urlFormIframe' "
						+"name='urlFormIframe' style='width:100%;height:"+iframeHeight+";'></iframe></td></tr>");
		macroLibraries.put("CONTENT", content);
		return HtmlPageTemplate.formStyleMerge(themeAppId,html,macroLibraries);
	}

	private static Map<String, Object> getBaseMacroLibraries(
			String themeAppId, String formId, String formItemId) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
			AppContext themeApp = AppsAPIManager.getInstance().getAppContext(themeAppId);
			// The scheme is chosen in this order: the form item's pc scheme file if one is set,
			// then the theme app's scheme property, then the built-in default stylesheet when both
			// are empty.
			String scheme = themeApp.getProperty("scheme");
			if(!formId.equals("")){
				//方案处理
				FormItemModel itemModel = FormCache.getInstance().getMastFormItemModel(formId);
				// A non-empty formItemId switches the scheme source from the form's master item to
				// that specific item.
				if(!formItemId.equals("")){
					itemModel = FormCache.getInstance().getItemModel(formItemId);
				}
				String tmpScheme = FormDesignUtil.getScheme("pc",itemModel);
				if(!tmpScheme.equals("")){
					scheme = "../apps/_bpm.platform/css/colorschemes/"+tmpScheme;
				}
			}
			
			if(scheme.equals("")){
				scheme = "../apps/_bpm.platform/css/colorschemes/scheme_aws.css";
			}
			String schemeCss = "<link rel='stylesheet' id='schemeCss' href='"+ scheme +"'  name='schemeCss'/>";
		// The returned map is the one built by getCommonMacroLibraries, so it holds the title
		// entries before the scheme link and an empty COLGROUP are added.
		macroLibraries = getCommonMacroLibraries(themeAppId,formId,formItemId);
		macroLibraries.put("SCHEMECSS", schemeCss);
		macroLibraries.put("COLGROUP", "");
		return macroLibraries;
	}
	
	private static Map<String, Object> getCommonMacroLibraries(
			String themeAppId, String formId, String formItemId) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		if (!formId.equals("")) {
			// The title is stored under both FORM:TITLE and title. With an empty formId, neither
			// key is set.
			FormModel model = FormCache.getInstance().getModel(formId);
			String title = model.getTitle();
			// When a specific item is given, the title of the BO model bound to that item replaces
			// the form title.
			if(!formItemId.equals("")){
				FormItemModel itemModel = FormCache.getInstance().getItemModel(formItemId);
				String boId = itemModel.getBoModelId();
				BOModel boModel = BOCache.getInstance().getModel(boId);
				title = boModel.getTitle();
			}
			macroLibraries.put("FORM:TITLE", title);
			macroLibraries.put("title", title);
		}
		return macroLibraries;
	}
	/**
	 * 根据客户端获取表单URL
	 * 
	 * @param formId
	 * @param client
	 * @return
	 */
	public static String getURLFormByClient(String formId, String client) {
		// The older weixin and mobileweb client names are read as mobile, so all three share one
		// stored URL.
		if("weixin".equals(client)||"mobileweb".equals(client)){//兼容老的微信端和手机端数据
			client = "mobile";
		}
		String clientURL = "";
		if (!formId.equals("")) {
			FormModel formModel = FormCache.getInstance().getModel(formId);
			if (formModel != null) {
				String urlJson = formModel.getUrl();
				if (!urlJson.equals("")) {
					// The stored JSON maps client names to URLs, for example
					// {"pc":"…","mobile":""}; a missing key yields "" from optString.
					String url = UtilJson.optString(JSONObject.parseObject(urlJson), client);
					if (!url.equals("")) {
						clientURL = url;
					}
				}
			}
		}

		return clientURL;
	}
	
	/**
	 * 根据客户端获取表单URL高度
	 * 
	 * @param formId
	 * @param client
	 * @return
	 */
	public static String getURLFormHeightByClient(String formId, String client) {

		String clientURLHeight = "";
		if (!formId.equals("")) {
			FormModel formModel = FormCache.getInstance().getModel(formId);
			if (formModel != null) {
				String urlHeightJson = formModel.getUrlHeight();
				if (!urlHeightJson.equals("")) {
					// Unlike getURLFormByClient, this method does not normalise the client name,
					// so the name is looked up exactly as given.
					String urlHeight = UtilJson.optString(JSONObject.parseObject(urlHeightJson), client);
					if (!urlHeight.equals("")) {
						clientURLHeight = urlHeight;
					}
				}
			}
		}

		return clientURLHeight;
	}
	
	/**
	 * 判断表单当前客户端是否属于URL表单
	 * 
	 * @param formId
	 * @param client
	 * @return
	 */
	public static boolean isURLFormByClient(String formId, String client) {
		String url = getURLFormByClient(formId,client);
		if(!url.equals("")){
			return true;
		}else{
			return false;
		}
		
	}
	
	/**
	 * 得到URL表单的新json字符串
	 * 
	 * @param client
	 * @param formId
	 * @param newUrl
	 * @return
	 */
	public static String getNewURLJsonStr(String client, String formId, String newUrl) {
		
		// formId is expected to resolve to a cached form model. The result is only returned, and
		// the model is left unchanged.
		FormModel formModel = FormCache.getInstance().getModel(formId);
		String urlJson = formModel.getUrl();
		if(!urlJson.equals("")){
			JSONObject json = JSONObject.parseObject(urlJson);
			// Entries for other clients are kept; only this client's entry is replaced or added.
			json.put(client,newUrl);
			urlJson = json.toString();
		}else{
			 JSONObject json = new JSONObject();
			 json.put(client,newUrl);
			 // When no JSON is stored, a new object is built with this client's URL, and then an
			 // empty mobile entry is put into it.
			 json.put("mobile","");
			 urlJson = json.toString();
		}
		return urlJson;
	}
	
	/**
	 * 得到URL表单高度的新json字符串
	 * 
	 * @param client
	 * @param formId
	 * @param newUrlHeight
	 * @return
	 */
	public static String getNewURLHeightJsonStr(String client, String formId, String newUrlHeight) {
		
		FormModel formModel = FormCache.getInstance().getModel(formId);
		String urlHeightJson = formModel.getUrlHeight();
		if(!urlHeightJson.equals("")){
			JSONObject json = JSONObject.parseObject(urlHeightJson);
			// This is the same merge as getNewURLJsonStr, applied to the height JSON.
			json.put(client,newUrlHeight);
			urlHeightJson = json.toString();
		}else{
			 JSONObject json = new JSONObject();
			 json.put(client,newUrlHeight);
			 json.put("mobile","");
			 urlHeightJson = json.toString();
		}
		return urlHeightJson;
	}
	
}
