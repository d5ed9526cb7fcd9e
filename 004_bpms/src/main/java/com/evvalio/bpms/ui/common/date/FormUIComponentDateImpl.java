/*
 * Renders a date field of a business object form: editable or read-only HTML input, hidden input,
 * grid cell text, and the browser scripts that set it up and validate it. On desktop,
 * getInitScript stores the field's config in a global window.config variable named from the BO
 * model name plus the field name, and the desktop script from getValidateScript reads that same
 * variable, so the init script must run in the page before validation. Mobile clients get the
 * config inlined instead, with a row id added for sub-table rows. Display patterns come from
 * getDateFmt, and read-only rendering is handed to the date-time component.
 */
package com.evvalio.bpms.ui.common.date;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.form.engine.FormEngineContext;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.base.AbstractUIComponent;
import com.evvalio.bpms.ui.base.UIContext;
import com.evvalio.bpms.ui.common.datetime.FormUIComponentDateTimeImpl;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

/**
 * 日期类型的组件
 * 
 */
public class FormUIComponentDateImpl extends AbstractUIComponent {

	public FormUIComponentDateImpl(UIContext context) {
		super(context);
	}

	@Override
	public String getInitScript(UIContext uiContext, boolean readonly) {
		BOItemModel boItemModel = uiContext.getBoItemModel();
		StringBuilder initScript = new StringBuilder();
		boolean isMobile = isMobile(uiContext.getUserContext());
		// A missing config becomes an empty JSON object, so both script branches still embed a
		// valid object literal.
		JSONObject date = super.getConfigJson(boItemModel, uiContext);
		if (date == null) {
			date = new JSONObject();
		}
		if (isMobile) {
			String ua = DispatcherRequest.getContext().getUserAgent();
			boolean isIphone = false;
			if (ua.toLowerCase().indexOf("iphone") > -1 || ua.toLowerCase().contains("ipad")) {
				isIphone = true;
			}

			// For sub-table rows the boRowDataId extend parameter is passed as a third argument;
			// it must be set, because toString is called on it directly.
			if (isMultiGrid(uiContext)) {
				String boRowDataId = uiContext.getExtendParams().get("boRowDataId").toString();
				initScript.append("UIInit.initMobileUIComponentDate('" + boItemModel.getName() + "',"
						+ date.toString() + ",'"+boRowDataId+"');\n");
			} else {
				initScript.append("UIInit.initMobileUIComponentDate('" + boItemModel.getName() + "',"
						+ date.toString() + ");\n");
			}
		} else {
			// The global name joins model name and field name with no separator, e.g. model ORDER
			// and field START give window.configORDERSTART; getValidateScript builds the identical
			// name. The config JSON is encoded before it is embedded.
			initScript.append("window.config"
					+ BOCache.getInstance().getModel(boItemModel.getBoModelId()).getName() + boItemModel.getName()
					+ " = " + Html.encodeForJSON(date.toString()) + ";\n");

			initScript.append("UIInit.initUIComponentDate('" + boItemModel.getName() + "',window.config"
					+ BOCache.getInstance().getModel(boItemModel.getBoModelId()).getName() + boItemModel.getName()
					+ ");\n");

		}
		return initScript.toString();
	}

	@Override
	public String getUI(UIContext uiContext, boolean readonly) {
		boolean isMobile = isMobile(uiContext.getUserContext());
		BOItemModel boItemModel = uiContext.getBoItemModel();
		JSONObject config = getConfigJson(boItemModel, uiContext);
		StringBuilder html = new StringBuilder();
		// The pattern comes from the date-time component's getDateFmt, which resolves it by the
		// same rules as getDateFmt in this class.
		String fmt = FormUIComponentDateTimeImpl.getDateFmt(boItemModel, uiContext.getUserContext(),
				uiContext.getProcessInstance(), uiContext.getTaskInstance());
		String val = uiContext.getValue();
		if (!readonly) {
			String type = "text";
			// 移动端ios优先使用原生时间选择控件
			String ua = DispatcherRequest.getContext().getUserAgent();
			// iPhone and iPad get a native type='date' input; every other browser gets a plain
			// text input.
			if (ua.toLowerCase().contains("iphone") || ua.toLowerCase().contains("ipad")) {
				type = "date";
			}
			String innerHtml = getInnerHtml(config, boItemModel, "txt", "mui-input-clear", isMobile, readonly);
			html.append("<input type='").append(type).append("'").append(" id='" + boItemModel.getName() + "' ");
			// 移除文本框自动完成，设为off
			html.append(" autocomplete=\"off\"");
			// 扩展属性，作用：日期控件提示
			if (!UtilString.isEmpty(SDK.getRuleAPI().executeAtScript(boItemModel.getTooltip(), uiContext))) {
				html.append(" title='").append(Html.escape(SDK.getRuleAPI().executeAtScript(boItemModel.getTooltip(), uiContext)))
						.append("' ");
			}

			if (isMobile) {

				html.append(" data-options='{\"type\":\"date\"}' ");
				// 安卓端设为只读
				if (ua.toLowerCase().indexOf("android") > -1) {
					html.append(" readonly='readonly'");
				}
			}

			// 当组件为日期类型，取cal1.setDate程序中使用的格式yyyy-MM-dd将日期格式
			// 是输出页面，格式为该字段在form设计器中设置的格式
			html.append(" name='").append(boItemModel.getName()).append("' maxlength=10  ").append(innerHtml);
			// DATE columns hold yyyy-MM-dd values, which are re-rendered in the field's pattern,
			// e.g. with fmt dd/MM/yyyy the day comes first. If parsing fails, the raw value is
			// kept without any message.
			if (boItemModel.getColumnType().equals("DATE")) {
				try {
					val = UtilDate.datetimeFormat(UtilDate.parse(uiContext.getValue(), "yyyy-MM-dd"), fmt);
				} catch (Exception e) {
				}
			}
			html.append(" value='").append(Html.encodeForHTMLAttribute(val)).append("' >");

			// A TEXT column shorter than 10 characters cannot hold a full yyyy-MM-dd value, so a
			// red warning is placed after the input.
			if (boItemModel.getColumnType().equals("TEXT") && Integer.parseInt(boItemModel.getLength()) < 10) {
				html.append("<font color='red'>* ")
						.append(I18nRes.findValue("_bpm.platform","字段长度设置过短不能完全存储日期请至少设置10个字符长度"))
						.append("</font>");
			}
			StringBuilder isNull = new StringBuilder();
			// Non-nullable fields return the whole markup, warning included, wrapped in a required
			// span.
			if (!boItemModel.isNullable() && !readonly) {
				isNull.append("<span class='required'>").append(html.toString()).append("</span>");
				return isNull.toString();
			}

		} else {
			// Read-only mode passes the raw value and fmt to the date-time helper, which emits a
			// hidden input plus a label.
			html.append(FormUIComponentDateTimeImpl.getReadonlyUIHtml(uiContext.getBoItemModel(), config, fmt,
					uiContext.getValue()));
		}
		return html.toString();
	}

	@Override
	public String getValidateScript(UIContext uiContext, boolean readonly) {
		BOItemModel boItemModel = uiContext.getBoItemModel();
		JSONObject configJson = super.getConfigJson(boItemModel, uiContext);
		if (configJson == null) {
			configJson = new JSONObject();
		}
		String boName = "";
		BOModel model = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		if (model != null) {
			boName = model.getName();
		}
		// Mobile validation uses the common mobile validator with the config inlined rather than
		// the global variable.
		if (isMobile(uiContext.getUserContext())) {
			String validateParams = "'" + boName + "','" + boItemModel.getName() + "','"
					+ super.getI18NValue(uiContext, boItemModel.getTitle()) + "',"
					+ Html.encodeForJSON(configJson.toString()) + ", cellvalue, record,false";
			// 子表才要加
			if (isMultiGrid(uiContext)) {
				String boRowDataId = uiContext.getExtendParams().get("boRowDataId").toString();
				validateParams += ",'" + boRowDataId + "'";
			}
			// 移动端使用自定义的一个方法
			return "UIValidate.validateMobileUIComponentCommon(" + validateParams + ")\n";
		}

		// The desktop validator reads the global config that getInitScript assigned, so the two
		// methods must agree on the model and field names.
		return "UIValidate.validateUIComponentDate('" + boName + "','" + boItemModel.getName() + "','"
				+ super.getI18NValue(uiContext, boItemModel.getTitle()) + "',window.config"
				+ BOCache.getInstance().getModel(boItemModel.getBoModelId()).getName() + boItemModel.getName()
				+ ",cellvalue, record);\n";
	}

	/**
	 * 隐藏组建的样式
	 * 
	 * @param uiContext
	 *            组件上下文
	 * @param value
	 *            值
	 * @return
	 */
	@Override
	public String getHiddenUI(UIContext uiContext, String value) {
		String val = value;
		BOItemModel boItemModel = uiContext.getBoItemModel();

		String fmt = FormUIComponentDateTimeImpl.getDateFmt(boItemModel, uiContext.getUserContext(),
				uiContext.getProcessInstance(), uiContext.getTaskInstance());
		// For DATE columns the context's value, not the value argument, is parsed as yyyy-MM-dd
		// and reformatted. On failure, or for other column types, the value argument is written as
		// is.
		if (boItemModel.getColumnType().equals("DATE")) {
			try {
				val = UtilDate.datetimeFormat(UtilDate.parse(uiContext.getValue(), "yyyy-MM-dd"), fmt);
			} catch (Exception e) {
			}
		}
		StringBuilder html = new StringBuilder();
		html.append("<input type=\"hidden\" name=\"").append(boItemModel.getName()).append("\" id=\"")
				.append(boItemModel.getName()).append("\"");
		html.append(" componentId='").append(boItemModel.getComponentId()).append("' value=\"")
				.append(Html.encodeForHTMLAttribute(val)).append("\"/>");
		return html.toString();
	}

	/**
	 * 表格控件展示值，这里做值替换获取
	 */
	@Override
	public String getGridDisplayHtmlValue(UIContext uiContext, boolean readonly, String eventStart, String eventEnd) {
		StringBuilder columnHtml = new StringBuilder();
		String value = uiContext.getValue();
		columnHtml.append(eventStart);
		// Empty values skip conversion and go straight to the display lookup.
		if (value != null && !UtilString.isEmpty(value)) {

			try {

				String fmt = getDateFmt(getContext().getBoItemModel(), getContext().getUserContext(),
						getContext().getProcessInstance(), getContext().getTaskInstance());

				// DATE columns store yyyy-MM-dd, but TEXT columns store text already in the
				// field's pattern, so that pattern is used for parsing; either way the output uses
				// fmt. Any parse failure keeps the raw value.
				String dateFmt = "yyyy-MM-dd";
				/**
				 * 遇到编辑表格如果是text类型的，换个取值格式去获取
				 */
				if (getContext().getBoItemModel().getColumnType().equals("TEXT")) {
					dateFmt = fmt;
				}
				Date date = UtilDate.parse(value, dateFmt);

				value = UtilDate.datetimeFormat(date, fmt);
			} catch (Exception e) {
			}
		}

		// The value, reformatted or not, goes through the form engine's display lookup for this
		// app and field before it is wrapped in the event markup.
		columnHtml.append(FormEngineHelper.getInstance().getBoItemDisplayValue(uiContext.getUserContext(),
				uiContext.getFormModel().getAppId(), uiContext.getBoItemModel(), value));
		columnHtml.append(eventEnd);

		return columnHtml.toString();

	}

	@Override
	public String getEditGridDisplayValue(FormEngineContext formEngineContext) {

		// Starts as the raw context value, which is returned unchanged when it is empty or cannot
		// be parsed.
		String diplayValue = getContext().getValue();
		String value = getContext().getValue();
		if (value != null && !UtilString.isEmpty(value)) {

			try {

				String fmt = getDateFmt(getContext().getBoItemModel(), getContext().getUserContext(),
						getContext().getProcessInstance(), getContext().getTaskInstance());

				// Same rule as the grid display: TEXT columns are parsed with the field pattern,
				// DATE columns with yyyy-MM-dd.
				String dateFmt = "yyyy-MM-dd";
				/**
				 * 遇到编辑表格如果是text类型的，换个取值格式去获取
				 */
				if (getContext().getBoItemModel().getColumnType().equals("TEXT")) {
					dateFmt = fmt;
				}
				Date date = UtilDate.parse(value, dateFmt);

				diplayValue = UtilDate.datetimeFormat(date, fmt);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return diplayValue;
	}

	/**
	 * 从字段设置中获取数据格式
	 * 
	 * @param boItemModel
	 * @param userContext
	 * @param processInst
	 * @param taskInst
	 * @return
	 */
	public static String getDateFmt(BOItemModel boItemModel, UserContext userContext, ProcessInstance processInst,
			TaskInstance taskInst) {
		/**
		 * 时间控件规则验证
		 */
		String setting = boItemModel.getComponentSetting();
		// The setting text is first run through the rule engine with the user, process and task,
		// so it may contain expressions that resolve per request.
		setting = SDK.getRuleAPI().executeAtScript(setting, userContext, processInst, taskInst, null);
		// The default is the full date-time pattern; only the AWSUI.Date component defaults to
		// date only.
		String fmt = "yyyy-MM-dd HH:mm:ss";
		if (boItemModel.getComponentId().equals("AWSUI.Date")) {
			fmt = "yyyy-MM-dd";
		}
		// Any exception in this block, e.g. from a setting that is not JSON, keeps the pattern
		// chosen so far.
		try {
			JSONObject json = UtilSerialize.parseObject(setting);
			// A non-empty top-level dateFmt replaces the default.
			if (json.containsKey("dateFmt") && !UtilString.isEmpty(json.getString("dateFmt"))) {
				fmt = json.getString("dateFmt");
			}

			// 编辑表格的高级设置--我想要改日期格式
			if (json.containsKey("advSetting")
					&& json.getJSONObject("advSetting").containsKey("dateFmt")) {
				fmt = json.getJSONObject("advSetting").getString("dateFmt");
			}

		} catch (Exception e) {

		}
		return fmt;
	}

}
