/*
 * Renders a time-entry form field and its grid cell, and builds the page script calls that start
 * and validate it. getTimeFmt sets the display format: it evaluates @-expressions in the field's
 * component setting and reads its dateFmt, with HH:mm:ss as the fallback. getUI and
 * getGridDisplayHtmlValue both reformat the stored text with that format. getUI draws an input
 * only for TEXT columns bound to the AWSUI.Time component, and shows an error plus a hidden field
 * for anything else.
 */
package com.evvalio.bpms.ui.common.time;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.base.AbstractUIComponent;
import com.evvalio.bpms.ui.base.UIContext;
import com.evvalio.bpms.ui.constant.UIConstant;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

/**
 * 时间控件组件接口的实现
 */
public class FormUIComponentTimeImpl extends AbstractUIComponent {

	public FormUIComponentTimeImpl(final UIContext context) {
		super(context);
	}

	public static String getTimeFmt(final BOItemModel boItemModel,final UserContext userContext, final ProcessInstance processInst,
			final TaskInstance taskInst) {
		// The setting is resolved against the user, process and task first, so a dateFmt written
		// as an @-expression gives its evaluated result.
		String setting = boItemModel.getComponentSetting();
		setting = SDK.getRuleAPI().executeAtScript(setting, userContext, processInst, taskInst, null);
		String fmt = "HH:mm:ss";
		try {
			final JSONObject json = UtilSerialize.parseObject(setting);
			if (json.containsKey("dateFmt") && !UtilString.isEmpty(json.getString("dateFmt"))) {
				fmt = json.getString("dateFmt");
			}
		} catch (final Exception e) {
			return fmt;
		}
		return fmt;
	}

	public String getInitScript(final UIContext context, final boolean readonly) {
		
		BOItemModel boItemModel = context.getBoItemModel();
		final StringBuilder initScript = new StringBuilder();
		String data = SDK.getRuleAPI().executeAtScript(boItemModel.getComponentSetting());
		// An empty setting is replaced by "{}" so the script call always gets a JSON object
		// argument.
		if(UtilString.isEmpty(data)) {
			data = "{}";
		}
		initScript.append("UIInit.initUIComponentTime('" + boItemModel.getName() + "',"
				+ Html.encodeForJSON(data) + ");\n");
	
        return initScript.toString();
	}

	public String getUI(final UIContext context, final boolean readonly) {
		final boolean isMobile = isMobile(context.getUserContext());
		final BOItemModel boItemModel = context.getBoItemModel();
		JSONObject config  = getConfigJson(boItemModel, context); 
		
		final StringBuilder html = new StringBuilder();
		// Both conditions are needed: a non-TEXT column, or a different component id on this
		// class, takes the error branch at the bottom.
		if(boItemModel.getColumnType().equals("TEXT")&&
				boItemModel.getComponentId().equals(UIConstant.AWSUI_COMMON_TIME)){
			String value = context.getValue();
			if (!readonly) {
				String type = "text";
				final String ua = DispatcherRequest.getContext().getUserAgent();
				String fmt = getTimeFmt(context.getBoItemModel(),context.getUserContext(),context.getProcessInstance(), context.getTaskInstance());
				// iPhone and iPad get a native time input. A format without "mm" and a
				// two-character value such as "09" is padded to "09:00", so the native control
				// receives hours and minutes.
				if (ua.toLowerCase().contains("iphone") || ua.toLowerCase().contains("ipad")) {
					type = "time";
					if(fmt.indexOf("mm")<0&&value.length()==2){
						value += ":00";
					}
				} else {
					// For other agents the value is normalised by parsing and reformatting with
					// the same format. If it does not parse, the catch leaves it as stored.
					try {
						Date date = UtilDate.parse(value, fmt);
						value = UtilDate.datetimeFormat(date, fmt);
					}catch(Exception e){
						
					}
				}	
				String innerHtml = getInnerHtml(
						config,
						boItemModel,
						"txt",
						"mui-input-clear",
						isMobile,
						readonly);
				html.append("<input type='")
						.append(type)
						.append("' ")
						.append(" id='" + boItemModel.getName() + "' ")
						.append(" title='")
						.append(Html.escape(SDK.getRuleAPI().executeAtScript(boItemModel.getTooltip(),context.getUserContext()))).append("'");
				html.append(" autocomplete=\"off\"");
				html.append("\" ")
						.append(innerHtml);	
				if(isMobile){
					html.append(" data-options='{\"type\":\"time\"}' ");
					// On mobile Android the input is marked readonly, so the value is set through
					// the time picker that the data-options enable.
					if(ua.toLowerCase().indexOf("android")>-1){
						html.append(" readonly='readonly'");
					}
				}
				html.append(" name='")
						.append(boItemModel.getName())
						.append("' maxlength=10 ")
						.append("value='")
						.append(Html.escape(value))
						.append("' >");
	
				// A TEXT column shorter than 8 characters cannot hold a full HH:mm:ss value, which
				// is 8 characters, so a red warning is appended after the input.
				if (boItemModel.getColumnType().equals("TEXT")
						&& Integer.parseInt(boItemModel.getLength()) < 8) {
					html.append("<font color='red'>* ").append(I18nRes.findValue("_bpm.platform","注意字段长度设置过短不能完全存储日期和时间请至少设置8个字符长度")).append("</font>");
				}
				StringBuilder isNull=new StringBuilder();
				// A required field is wrapped in a span with class "required" and returned here
				// directly.
				if (!boItemModel.isNullable()){
					isNull.append("<span class='required'>")
					.append(html.toString()).append("</span>");
					return isNull.toString();
				}
			} else {
				html.append(getReadonlyUI(context,context.getValue()));
			}
		}else{
			html.append("<font color='red'>");
			html.append(I18nRes.findValue(context.getFormModel().getAppId(),I18nRes.findValue("_bpm.platform","时间组件仅支持字段类型为文本的字段"))); 
			html.append("</font>");
			html.append(getHiddenUI(context));
		}
		return html.toString();
	}

	public String getGridDisplayHtmlValue(final UIContext context, final boolean readonly,
			final String eventStart, final String eventEnd) {
		final StringBuilder columnHtml = new StringBuilder();
		String value = context.getValue();
		columnHtml.append(eventStart);
		if (value != null && !UtilString.isEmpty(value)) {
			try {
				String fmt = getTimeFmt(context.getBoItemModel(),context.getUserContext(),context.getProcessInstance(), context.getTaskInstance());
				// The split is taken before any padding, so both checks below see the original
				// part count. With HH:mm:ss, "09" has 1 part, becomes "09:00" and then "09:00:00".
				// "09:30" has 2 parts and only gets ":00" for the seconds.
				String[] values = value.split(":");
				if(fmt.indexOf("mm")>0 && values.length==1){
					value += ":00";
				}
				if(fmt.indexOf("ss")>0 && values.length<3){
					value += ":00";
				}
				Date date = UtilDate.parse(value, fmt);
				value = UtilDate.datetimeFormat(date, fmt);
			} catch (Exception e) {
				// A stored value that cannot be padded and parsed with the configured format stops
				// grid rendering with an exception naming the field, rather than showing raw text.
				throw new AWSException("字段["+context.getBoItemModel().getName()+"]不是时间类型的数据或者不符合配置");
			}
		}
		columnHtml.append(FormEngineHelper.getInstance().getBoItemDisplayValue(
				context.getUserContext(), context.getFormModel().getAppId(),
				context.getBoItemModel(), value));
		columnHtml.append(eventEnd);
		return columnHtml.toString();
	}

	public String getValidateScript(final UIContext context, final boolean readonly) {
		final BOItemModel boItemModel = context.getBoItemModel();
		JSONObject configJson = super.getConfigJson(boItemModel, context);
		String boName = "";
		// The BO name comes from the model cache. If the model is not cached, an empty name is
		// passed to the validator.
		BOModel model = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		if (model != null) {
			boName = model.getName();
		}
		// cellvalue and record are written as bare identifiers, so the calling page script must
		// define them where this call runs.
		return "UIValidate.validateUIComponentTime('" + boName + "','"
				+ boItemModel.getName() + "','"
				+ getI18NValue(context, boItemModel.getTitle()) + "',"
				+ Html.encodeForJSON(configJson.toString()) + ", cellvalue, record)\n";
	}
}
