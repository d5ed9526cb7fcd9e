/*
 * Renders a grid-dictionary form field, a value picked from a data dictionary, in its four forms:
 * designer config page, client init script, input HTML and grid cell HTML. The config page offers
 * only the dictionaries, in the field's app and the apps it depends on, that the current user
 * administers. getInitScript and getValidateScript emit JavaScript calls that carry the field's
 * config JSON. getUI builds different markup for mobile and desktop clients and adds a hidden
 * popup iframe when the selection mode is not "dialog". getGridDisplayHtmlValue resolves the
 * stored value to display text and shows one label per item when the field allows multiple values.
 */
package com.evvalio.bpms.ui.dict.griddictionary;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.amc.util.AMCUtil;
import com.evvalio.bpms.commons.dictionary.model.DictModel;
import com.evvalio.bpms.commons.dictionary.util.Xml2DictUtil;
import com.evvalio.bpms.commons.dictionary.util.XmlUtil;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.ui.base.AbstractUIComponent;
import com.evvalio.bpms.ui.base.UIContext;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nMetadataUtil;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormUIComponentGridDictionaryImpl extends AbstractUIComponent {
	public FormUIComponentGridDictionaryImpl(UIContext context) {
		super(context);
	}
	@Override
	public String getConfigWebPage(UIContext context) {
		String categoryName = "";
		BOModel boModel=null;
		BOItemModel  boItemModel = context.getBoItemModel();
		// The BO model is looked up by the item's model id; when none is cached, the app id falls
		// back to "_bpm.platform" and the category stays empty.
		boModel = BOCache.getInstance().getModel(context.getBoItemModel().getBoModelId());
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		String appId = "";
		if(boModel == null){
			appId = "_bpm.platform";
		}else{
		   appId = boModel.getAppId();
		   categoryName = boModel.getCategoryName();
		}
		macroLibraries.put("categoryName", categoryName);
		AppContext appContext = SDK.getAppAPI().getAppContext(appId);
		// The list includes the app itself and its dependencies in sorted order, which sets the
		// order of entries in the dictionary dropdown.
		List<AppContext> apps = AppsAPIManager.getInstance().queryDependenciesIncludeSelfAndSort(appContext);
		List<Map<String,String>> data = new ArrayList<Map<String,String>>();
		int cnt = 1;
		
		for(AppContext app:apps){
			//app 范围内已有的数据字典
			List<String> fileName = XmlUtil.getFileName(app.getId(), true);
			for(String string:fileName){
				DictModel oldModel = Xml2DictUtil.getModel(app.getId(),string,true);
				// Dictionaries the current user does not administer are left out of the list.
				if(!oldModel.isAdministrator(context.getUserContext().getUID())){
					continue;
				}
				String dictName = oldModel.getTitle();
				Map<String, String> value = new HashMap<String,String>();
				String img = AMCUtil.getAppIconNoClass(app.getId());
				// The label joins the dictionary title and the app name, e.g. title "Colors" in
				// app "Sales" gives "Colors   (Sales)".
				value.put("label",dictName+"   ("+app.getName()+")");
				value.put("value", string);
				value.put("imgs", img);
				value.put("id", string);
				value.put("title", dictName);
				value.put("categoryName", categoryName);
				value.put("sourceAppId", app.getId());
				data.add(value);
				cnt++;
			}
			
		}
		// cnt starts at 1 and grows once per listed dictionary, so cnt == 1 means no entry was
		// added and the literal "[]" is passed.
		macroLibraries.put("fileName", cnt == 1 ? "[]" : JSON.toJSONString(data));
		macroLibraries.put("appId", appId);
		return this.getCommonConfigWebPage(context, macroLibraries);
	}
	@Override
	public String getInitScript(UIContext context, boolean readonly) {
		String appId = context.getFormModel().getAppId();
		BOItemModel  boItemModel = context.getBoItemModel();
		StringBuilder initScript = new StringBuilder();
		JSONObject config = this.getConfigJson(boItemModel, context);
		String dicTitle = config.getString("dicTitle");
		// A non-empty title is localized under the "DD_NAME_" key prefix and the dictId, falling
		// back to the stored title, then HTML-escaped. An empty title is normalized to "".
		if(UtilString.isNotEmpty(dicTitle)){
			//数据字典控件的国际化
			dicTitle = I18nMetadataUtil.findValue(appId, "DD_NAME_", config.getString("dicId"), context.getUserContext().getLanguage(), dicTitle);
			config.put("dicTitle",Html.htmlEscape(dicTitle));
		}else{
			config.put("dicTitle","");
		}
		config.put("boId", boItemModel.getBoModelId());
		// The config is JSON-encoded before it is embedded as the second argument of the init
		// call.
		initScript.append("UIInit.initUIComponentGridDictionary('" +boItemModel.getName()+"'," + Html.encodeForJSON(config.toString()) + ");\n");
		return initScript.toString();
	}
	@Override
	public String getUI(UIContext context,boolean readonly) {
		StringBuilder html = new StringBuilder();
		boolean isMobile = context.getUserContext().isMobileClient();
		BOItemModel boItemModel = context.getBoItemModel();
		JSONObject  configJson = this.getConfigJson(boItemModel, context);
		String value = context.getValue();
		String type = "text";
		String innerClass = getInnerHtml(configJson,boItemModel,"txt dict","mui-input-right",isMobile,readonly);
		String mode="";
		// Read-only rendering returns the base read-only markup at once, so mode, required marker
		// and popup markup do not apply.
		if(readonly){
			html.append(getReadonlyUI( context));
			return html.toString();
		}
		// When the config has no "mode" key, the dialog selection style is assumed.
		if(configJson.containsKey("mode")){
			mode = configJson.getString("mode");
		}else{
			mode ="dialog";//系统默认选择数据字典的方式 是dialog窗口方式
		}
		StringBuilder isNotNull = new StringBuilder();
		// The mobile markup carries no tooltip and no popup iframe. A required field wraps the
		// whole built HTML in a required span.
		if(isMobile){
			html.append("<div class='mui-icon-div'>");
			html.append("<input type='" + type + "' " + innerClass + " name='").append(boItemModel.getName()).append("' ")
			.append(" id='").append(boItemModel.getName()+"' ")   
			.append(" value=\"").append(Html.escape(value)).append("\">");
			html.append("<span class='mui-icon-span'><span class='mui-icon mui-input-right'></span></span></div>");
			
			html.append("</div>");
			if(!boItemModel.isNullable()){
				isNotNull.append("<span class='required'>").append(html.toString()).append("</span>");
				return isNotNull.toString();
			}
			
		}else{
			
			if(!boItemModel.isNullable()){
				html.append("<span class='required'>");
			}
			// The tooltip is evaluated as an @-script against the context before it is escaped
			// into the title attribute.
			html.append("<input type='" + type + "' " + innerClass + " name='").append(boItemModel.getName()).append("'  title='")
			.append(Html.escape(SDK.getRuleAPI().executeAtScript(boItemModel.getTooltip(), context))).append("'")
			.append(" id='").append(boItemModel.getName()+"' ")
			.append(" value=\"").append(Html.escape(value))
			.append("\">");
			
			if(!boItemModel.isNullable()){
				html.append("</span>");
			}
			// In any mode other than "dialog", a hidden popbox with an iframe is added. Its ids
			// derive from the field name, e.g. field "CITY" gives "popbox_CITY" and
			// "popbox_CITY_grid_frm".
			if(!"dialog".equals(mode)){
				//grid中显示的弹层框
				html.append("<div id='popbox_"+boItemModel.getName()+"' class='awsui-popbox' style='display:none;border: 1px solid #C0C2C4;' >");
				html.append("<iframe name='popbox_"+boItemModel.getName()+"_frm' id='popbox_"+boItemModel.getName()+"_grid_frm'  frameborder='0' style='width:100%;height:100%' src=''></iframe></div>");
			}
		}
		return html.toString();
	}
	@Override
	public String getValidateScript(UIContext context, boolean readonly) {
		BOItemModel boItemModel = context.getBoItemModel();
		JSONObject  configJson = super.getConfigJson(boItemModel, context);
		String boName = "";
		BOModel model = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		if(model!=null){
			boName = model.getName();
		}
		// The emitted call passes cellvalue and record as bare names, so they must exist in the
		// client scope where this expression runs. boName is "" when the BO model is not cached.
		return "UIValidate.validateUIGridDictionary('"+boName+"','"+boItemModel.getName()+"','"+this.getI18NValue(context, boItemModel.getTitle())+"',"+Html.encodeForJSON(configJson.toString())+",cellvalue, record)\n";
	}
	@Override
	public String getGridDisplayHtmlValue(UIContext context, boolean readonly, String eventStart,String eventEnd) {
		StringBuilder columnHtml = new StringBuilder();
		String currentData = context.getValue();
		columnHtml.append(eventStart);
		// Both "__eol__" markers and real newlines become <br> before the value is resolved to
		// display text.
		currentData = new UtilString(currentData).replace("__eol__", "<br>");
		currentData = new UtilString(currentData).replace("\n", "<br>");
		
		String dispalyValue = FormEngineHelper.getInstance().getBoItemDisplayValue(context.getUserContext(), context.getFormModel().getAppId(), context.getBoItemModel(), currentData);
		BOItemModel model = context.getBoItemModel();
		String componentSetting = model.getComponentSetting();
		JSONObject  configJson = UtilSerialize.parseObject(componentSetting);
		
		// "multiple" is compared as a string. The separator is used as a regular expression by
		// split, e.g. "Red,Blue" with "," gives two labels.
		if("true".equals(configJson.getString("multiple"))){
			//多选，需要显示为多个标签
			String separator = configJson.getString("separator");
			String[] dispalyValueArr = dispalyValue.split(separator);
			for(int i=0;i<dispalyValueArr.length;i++){
				columnHtml.append("<label style='padding: 0px 0 0px 6px;border-radius: 3px;margin: 0px 3px 1px 0;display:inline-block;background-color:#E4E4E4;padding-right: 3px;border-color: #eee;'>");
			   columnHtml.append(dispalyValueArr[i]);
			   columnHtml.append("</label>");
			}
			
		}else{
			columnHtml.append(dispalyValue);
		}
		columnHtml.append(eventEnd);
		return columnHtml.toString();
	}
}
