/*
 * Renders a numeric slider form field, with its page setup and client validation call.
 * getInitScript passes the evaluated component settings to the client slider initialiser, and
 * getCustomUIJoinScript adds the slider stylesheet. getUI clamps the stored value to the
 * configured min and max. On desktop it emits a scripted slider with value and unit labels; on
 * mobile it emits a native range input. In both cases a hidden input named after the item holds
 * the value, and each method re-reads the base config JSON on its own.
 */
package com.evvalio.bpms.ui.common.slider;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.ui.base.AbstractUIComponent;
import com.evvalio.bpms.ui.base.UIContext;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

public class FormUIComponentSliderImpl extends AbstractUIComponent
{
	public FormUIComponentSliderImpl(UIContext anUIContext)
	{
		super(anUIContext);
	}
	
  
	@Override
	public String getInitScript(UIContext anUIContext, boolean readonly)
	{		
		BOItemModel boItemModel = anUIContext.getBoItemModel();
		StringBuilder initScript = new StringBuilder();
		// The component setting text is first evaluated by the rule API's executeAtScript, then
		// JSON-encoded into the init call.
		initScript.append("UIInit.initUIComponentSlider('"+boItemModel.getName()+"',"+Html.encodeForJSON(SDK.getRuleAPI().executeAtScript(boItemModel.getComponentSetting()))+");\n");
		return initScript.toString();
	}
	
	@Override
	public String getCustomUIJoinScript(UIContext context) {
		
		StringBuilder css = new StringBuilder();
		css.append("<link rel='stylesheet' type = 'text/css' href='../commons/js/jquery/scripts/ui/slider/css/green/green.css'/>");
		return css.toString();
	}
	
	@Override
	public String getUI(UIContext anUIContext, boolean readonly)
	{	
		StringBuilder html = new StringBuilder();
		
		BOItemModel boItemModel = anUIContext.getBoItemModel();
		JSONObject json = super.getConfigJson(boItemModel,anUIContext);
		
		String value = anUIContext.getValue();		
		String direction=json.getString("direction");
		int minValue=json.getIntValue("min");
		int maxValue=json.getIntValue("max");
		int realValue=0;
		boolean isMobile =this.isMobile(anUIContext.getUserContext());
		// Out-of-range values are clamped, max first and then min; with min 0 and max 100, 150
		// becomes 100 and -5 becomes 0. An empty value starts at min, and a non-integer value
		// returns a localized message instead of markup.
		if(!UtilString.isEmpty(value)){
			try {
				realValue=Integer.parseInt(value);
				if(realValue>maxValue){
					realValue=maxValue;
				}
				if(realValue<minValue){
					realValue=minValue;
				}
			} catch (Exception e) {
				return I18nRes.findValue("_bpm.platform","字段需要数值类型");
			}			
		}else{
			realValue=minValue;
		}
		
		// The tooltip is evaluated against the current context and HTML-escaped before it goes
		// into the title attribute.
		String tooltip = Html.escape(SDK.getRuleAPI().executeAtScript(boItemModel.getTooltip(), anUIContext));
		String required = "";
		// Required marking applies only to editable fields whose item is not nullable.
		if (!readonly && !boItemModel.isNullable())
		{
			required = "required";
		}		
		// A missing unit prints as nothing.
		String unit=json.getString("unit")==null?"":json.getString("unit");
		if(!isMobile){
			// Direction "v" gets a 300px-tall track and anything else a 40px strip; the read-only
			// flag reaches the client as the input's status attribute.
			html.append("<div class='slider "+required+"' style='height:"+(direction.equals("v")?"300px":"40px")+";float:left;' id='slider-"+boItemModel.getName()+"' title='"+tooltip+"'>");		
			html.append("<input class='slider-input' id='slider-input-"+boItemModel.getName()+"' status='"+readonly+"'/></div>");		
			html.append("<div class='dynamic-slider-control-text'>");								
			html.append("<font color='"+json.getString("unitColor")+"' style='font-size:"+json.getString("unitFontsize")+"px;' id='slider-"+boItemModel.getName()+"-value' class='val'>"+realValue+"</font>");		    
			html.append("<font color='"+json.getString("unitColor")+"' style='font-size:"+json.getString("unitFontsize")+"px;' id='slider-"+boItemModel.getName()+"-unit' class='unit'>"+unit+"</font>");				
			html.append("</div>");					
			// This hidden input, whose name and id are the item name, is the named form field that
			// holds the clamped value.
			html.append("<input type='hidden' value='").append(realValue).append("' name='").append(boItemModel.getName()).append("' id='").append(boItemModel.getName()).append("'/>");					
		}else{
			html.append("<div class='mui-input-row mui-input-range'>\n");
			html.append("<div style='width:70%;float:left;'>\n");
			String disabled="";
			if(readonly){
				disabled="disabled";
			}
			// The mobile range input carries min and max itself and is disabled in read-only mode;
			// the item's extend code is appended as raw extra attributes.
			html.append("<input type='range' "+disabled+" id='slider-").append(boItemModel.getName()).append("-value' value='").append(realValue).append("'");
			html.append(" min='").append(minValue).append("' max='").append(maxValue).append("' ").append(boItemModel.getComponentExtendCode()).append(" />\n");
			html.append("</div>\n");
			
			html.append("<input type='hidden' name='"+boItemModel.getName()+"' id='").append(boItemModel.getName()).append("' value='").append(realValue).append("' />");
			// The span shows the current number, followed by the unit text.
			String spanHtml="<span id='slider-"+boItemModel.getName()+"-value-html'>"+realValue+"</span>";
			html.append("<div style='margin-top:6px;float:left;margin-left:5px;'>").append(spanHtml+unit).append("</div>");
			html.append("</div>\n");
		}
		
		return html.toString();
	}
	
	@Override
	public String getValidateScript(UIContext anUIContext, boolean readonly)
	{
		// Read-only fields get no validation call; an uncached BO model leaves the BO name empty.
		if (readonly)
		{
			return null;
		}
		BOItemModel boItemModel = anUIContext.getBoItemModel();
		JSONObject configJsonMap = super.getConfigJson(boItemModel, anUIContext);
		String boName = "";
		BOModel model = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		if (model != null)
		{
			boName = model.getName();
		}
		return "UIValidate.validateUISilder('" + boName + "','" + boItemModel.getName() + "','" + getI18NValue(anUIContext, boItemModel.getTitle()) + "',"
				+ configJsonMap.toString() + ",cellvalue, record)\n";
	}
}
