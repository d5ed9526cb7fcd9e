/*
 * Renders an on/off switch form field whose stored value is an integer (0/1), a boolean or a
 * custom pair of strings, chosen by the storeFlag setting. getUI turns the stored value into a
 * js-switch checkbox, checked or not. getInitScript passes the settings, with localized on/off
 * labels, to the client initialiser. getGridDisplayHtmlValue shows the same state in grid cells as
 * coloured on or off text. Custom mode expects customVal as two values split by '|': the on value
 * first, the off value second.
 */
package com.evvalio.bpms.ui.common.switchbutton;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.ui.base.AbstractUIComponent;
import com.evvalio.bpms.ui.base.UIContext;
import com.evvalio.bpms.ui.helper.UIDBSourceUtil;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class FormUIComponentSwitchButtonImpl extends AbstractUIComponent
{	
	public FormUIComponentSwitchButtonImpl(UIContext anBaseUIContext)
	{
		super(anBaseUIContext);
	}

	
	@Override
	public String getConfigWebPage(UIContext context)
	{
		BOItemModel boItemModel = context.getBoItemModel();
		BOModel anBoModel = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		Map<String, Object> anMacroMap = new HashMap<String, Object>();
		// The settings page uses the radio-style data source for the BO's app and the current
		// user.
		anMacroMap.put("dataSource", UIDBSourceUtil.getRadioImplUISettingDBSource("", anBoModel.getAppId(),context.getUserContext().getUID()));
		anMacroMap.put("runtest", UIDBSourceUtil.getRunTest("switchbutton"));
		return getCommonConfigWebPage(context, anMacroMap);
	}
	
	@Override
	public String getInitScript(UIContext anUIContext, boolean readonly)
	{		
		BOItemModel boItemModel = anUIContext.getBoItemModel();
		StringBuilder initScript = new StringBuilder();
		JSONObject configJsonMap = super.getConfigJson(boItemModel, anUIContext);
		BOModel model = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		// The on and off labels are looked up as i18n keys under the BO model's app, then the
		// whole config is written into the init call as JSON text.
		String onText = I18nRes.findValue(model.getAppId(), configJsonMap.getString("onText"));
		configJsonMap.put("onText", onText);
		String offText  = I18nRes.findValue(model.getAppId(), configJsonMap.getString("offText"));
		configJsonMap.put("offText",offText);
		initScript.append("UIInit.initUIComponentSwitchButton('"+boItemModel.getName()+"',"+configJsonMap+");\n");
		return initScript.toString();
	}
	
	
	
	@Override
	public String getUI(UIContext anUIContext, boolean readonly)
	{		
		this.isMobile(anUIContext.getUserContext());
		BOItemModel boItemModel = anUIContext.getBoItemModel();
		JSONObject config = super.getConfigJson(boItemModel, anUIContext);
		String storetype=config.getString("storeFlag");
		String fontSize=config.getString("fontSize");
		if(fontSize.equals("")){
			fontSize="13";
		}
		String customVal=config.getString("customVal")==null?"":config.getString("customVal");	
		StringBuilder html = new StringBuilder();
		String value=anUIContext.getValue();	
		String stypestr="";
		// Each store type tags the checkbox with an stype attribute and fills an empty value with
		// that type's off state: 0, false, or the second custom part. The '|' is escaped because
		// split takes a regular expression.
		if(storetype.equals("0")){
			stypestr="stype='int'";
			value=UtilString.isEmpty(value)?"0":value;			
		}else if(storetype.equals("1")){
			stypestr="stype='boolean'";
			value=UtilString.isEmpty(value)?"false":value;			
		}else if(storetype.equals("2")){
			stypestr="stype='custom' customval=\""+customVal+"\"";
			String[] customParts=customVal.split("\\|");
			if(customParts.length==2){					
				value=UtilString.isEmpty(value)?customParts[1]:value;				
			}	
		}
		String isReadonly = "";
		// The field is read-only when the flag is set, or when its extend code contains "readonly"
		// in any letter case.
		if (boItemModel.getComponentExtendCode().toLowerCase().indexOf("readonly")>=0||readonly)
		{
			isReadonly = "readonly";
		}	
		// The box is checked when the value is 1 or true, or when customVal begins with it; for
		// example, customVal "Y|N" with value "Y" is checked.
		if(value.equals("1")||value.equals("true")||customVal.startsWith(value)){
			html.append("<input "+isReadonly+" type='checkbox' class='js-switch' "+stypestr+"  checked  name='").append(boItemModel.getName()).append("'  id='").append(boItemModel.getName()).append("' value=\"").append(Html.escape(value)).append("\">");					
		}else{					
			html.append("<input "+isReadonly+" type='checkbox' class='js-switch' "+stypestr+"  name='").append(boItemModel.getName()).append("'  id='").append(boItemModel.getName()).append("' value=\"").append(Html.escape(value)).append("\">");					
		}
		html.append("<script>");
		// Declares a page-level script variable named after the item, set to an empty string.
		html.append("var switchButton_"+boItemModel.getName()+" ='';");
		html.append("</script>");
		return html.toString();
	}

	@Override
	    public String getGridDisplayHtmlValue(UIContext context, boolean readonly, String eventStart, String eventEnd) {
			StringBuilder columnHtml = new StringBuilder();
			String currentData=context.getValue();	
			BOItemModel model=context.getBoItemModel();
			JSONObject config = getConfigJson(model,context);
			String storetype=config.getString("storeFlag");
			String customVal=config.getString("customVal")==null?"":config.getString("customVal");	
			String stypestr="";
			String displayVal="";
			String color="";
			// Any storeFlag other than 0 or 1 is treated as custom here. With a two-part
			// customVal, a value equal to the second part (an empty value counts as that) maps to
			// an off marker, and any other value to an on marker. So "Y|N" with "N" shows off, and
			// with "Y" shows on.
			if(storetype.equals("0")){
				stypestr="stype='int'";
				currentData=UtilString.isEmpty(currentData)?"0":currentData;			
			}else if(storetype.equals("1")){
				stypestr="stype='boolean'";
				currentData=UtilString.isEmpty(currentData)?"false":currentData;
			}else{
				stypestr="stype='custom' customval=\""+customVal+"\"";
				String[] customParts=customVal.split("\\|");
				if(customParts.length==2){					
					currentData=UtilString.isEmpty(currentData)?customParts[1]:currentData;
					currentData=currentData.equals(customParts[1])?"AWSUI_custom_Off":"AWSUI_custom_On";
				}
			}		
			// Off states show offText in secondColor and all others onText in Color, with the
			// colour prefixed by '#'. The labels are shown as stored, without the i18n lookup used
			// by init and validation.
			if(currentData.equals("0")||currentData.equals("false")||currentData.equals("AWSUI_custom_Off")){
				displayVal=config.getString("offText");
				color=config.getString("secondColor");
			}else{
				displayVal=config.getString("onText");
				color=config.getString("Color");
			}
			columnHtml.append("<span style='color:#").append(color).append("'>");
			columnHtml.append(displayVal);
			columnHtml.append("</span>");
			return columnHtml.toString();
	    }
	
	
	@Override
	public String getValidateScript(UIContext anUIContext, boolean readonly)
	{
		// The readonly flag is not checked here, so a validation call is produced in both modes.
		// The labels are localized the same way as in getInitScript.
		BOItemModel boItemModel = anUIContext.getBoItemModel();
		JSONObject configJsonMap = super.getConfigJson(boItemModel, anUIContext);
		String boName = "";
		BOModel model = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		if (model != null)
		{
			boName = model.getName();
		}
		String onText = I18nRes.findValue(model.getAppId(), configJsonMap.getString("onText"));
		configJsonMap.put("onText", onText);
		String offText  = I18nRes.findValue(model.getAppId(), configJsonMap.getString("offText"));
		configJsonMap.put("offText",offText);
		return "UIValidate.validateUISwitchButton('" + boName + "','" + boItemModel.getName() + "','" + getI18NValue(anUIContext, boItemModel.getTitle()) + "',"
				+ Html.encodeForJSON(configJsonMap.toString()) + ",cellvalue, record)\n";
	}
	
}
