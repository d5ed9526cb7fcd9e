/*
 * Renders a date-time field of a business object form: editable and read-only HTML, hidden inputs,
 * grid cell text, and the desktop scripts that set it up and validate it. Two static helpers are
 * shared with the date component: getDateFmt resolves the display pattern from the field's
 * component setting, and getReadonlyUIHtml builds the read-only hidden input and label.
 * getInitScript stores the config in a global window.config variable named from the model and
 * field names, and the validation script reads it back, so initialisation must come first. Values
 * are parsed and reformatted with the resolved pattern throughout, and iPhone and iPad receive the
 * native datetime-local value form.
 */
package com.evvalio.bpms.ui.common.datetime;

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
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

/**
 * 日期时间类型的组件
 * 
 */
public class FormUIComponentDateTimeImpl extends AbstractUIComponent {

	public FormUIComponentDateTimeImpl(UIContext context) {
		super(context);
	}

	/**
	 * 只读状态下组建的样式
	 * 
	 * @param boItemModel
	 *            字段model
	 * @param config
	 *            组建的auigrid配置信息
	 * @param fmt
	 *            日期格式
	 * @param value
	 *            值
	 * @return
	 */
	public static String getReadonlyUIHtml(BOItemModel boItemModel, JSONObject config, String fmt, String value) {
		// Declared outside the try so the day-of-week step below can reuse whatever date was
		// parsed.
		Date parse = null;

		try {
			// A date-only value shown with a date-time pattern cuts the pattern at its first
			// space, e.g. yyyy-MM-dd HH:mm:ss becomes yyyy-MM-dd, so the value still parses.
			if (!value.contains(" ") && fmt.contains(" ")) {
				// 值不含时间部分时，格式只保留日期部分
				fmt = fmt.substring(0, fmt.indexOf(" "));
			}

			// For DATE columns a yyyy-MM-dd parse is tried first. If the parse with fmt below then
			// throws, this earlier result stays in parse and the value text is left unformatted.
			if (boItemModel.getColumnType().equals("DATE")) {
				try {
					parse = UtilDate.parse(value, "yyyy-MM-dd");

				} catch (Exception e) {

				}
			}
			// Success here both normalises the text and replaces parse.
			parse = UtilDate.parse(value, fmt);
			value = UtilDate.datetimeFormat(parse, fmt);
		} catch (Exception e) {

		}

		StringBuilder html = new StringBuilder();
		// The hidden input keeps the value under the field's name and id, and the label with id
		// <name>_Readonly shows it.
		html.append("<input type=\"hidden\" name=\"").append(boItemModel.getName()).append("\" id=\"")
				.append(boItemModel.getName()).append("\"");
		html.append(" componentId='").append(boItemModel.getComponentId()).append("' value=\"")
				.append(Html.encodeForHTMLAttribute(value)).append("\"/>");
		html.append("<label id='").append(boItemModel.getName()).append("_Readonly").append("'>");
		// When showDayOfWeek is the string true and dwfmt is set, dwfmt is appended to the pattern
		// after a space and the parsed date is reformatted. Without a parsed date, the label keeps
		// the text without the weekday.
		if ("true".equals(config.getString("showDayOfWeek"))) {
			String dwfmt = config.getString("dwfmt");
			if (!UtilString.isEmpty(dwfmt)) {
				fmt += " " + dwfmt;
				if (parse != null) {
					value = UtilDate.datetimeFormat(parse, fmt);
				}
			}

		}
		html.append(Html.escape(value));
		html.append("</label>");
		return html.toString();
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
		// Same resolution as the date component's getDateFmt: the setting is evaluated by the rule
		// engine, then a non-empty dateFmt and after it advSetting.dateFmt override the default.
		setting = SDK.getRuleAPI().executeAtScript(setting, userContext, processInst, taskInst, null);
		String fmt = "yyyy-MM-dd HH:mm:ss";
		// The default is yyyy-MM-dd HH:mm:ss unless the component is AWSUI.Date.
		if (boItemModel.getComponentId().equals("AWSUI.Date")) {
			fmt = "yyyy-MM-dd";
		}
		// Any exception, e.g. from a setting that is not JSON, keeps the pattern chosen so far.
		try {
			JSONObject json = UtilSerialize.parseObject(setting);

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

	@Override
	public String getInitScript(UIContext uiContext, boolean readonly) {
		BOItemModel boItemModel = uiContext.getBoItemModel();
		StringBuilder initScript = new StringBuilder();
		// Unlike the date component, this emits the same desktop script for mobile and desktop
		// clients; a null config becomes an empty object.
		JSONObject date = super.getConfigJson(boItemModel, uiContext);
		if (date == null) {
			date = new JSONObject();
		}
		initScript.append("window.config"
				+ BOCache.getInstance().getModel(boItemModel.getBoModelId()).getName() + boItemModel.getName()
				+ " = " + Html.encodeForJSON(date.toString()) + ";\n");

		initScript.append("UIInit.initUIComponentDateTime('" + boItemModel.getName() + "',window.config"
				+ BOCache.getInstance().getModel(boItemModel.getBoModelId()).getName() + boItemModel.getName()
				+ ");\n");

		return initScript.toString();
	}

	@Override
	public String getUI(UIContext uiContext, boolean readonly) {
		BOItemModel boItemModel = uiContext.getBoItemModel();
		boolean isMobile = isMobile(uiContext.getUserContext());
		StringBuilder html = new StringBuilder();
		JSONObject config = getConfigJson(boItemModel, uiContext);
		String fmt = FormUIComponentDateTimeImpl.getDateFmt(boItemModel, uiContext.getUserContext(),
				uiContext.getProcessInstance(), uiContext.getTaskInstance());
		String value = uiContext.getValue();
		if (!readonly) {
			String innerHtml = getInnerHtml(config, boItemModel, "txt", "mui-input-clear", isMobile, readonly);
			String ua = DispatcherRequest.getContext().getUserAgent();
			String type = "text";
			// iPhone and iPad get a native datetime-local input, whose value needs a T between
			// date and time, so the value is converted here.
			if (ua.toLowerCase().contains("iphone") || ua.toLowerCase().contains("ipad")) {
				type = "datetime-local";
				// The lowercase mm test looks only for minutes. If the pattern lacks them but the
				// value is longer than 13 characters, :mm is added, e.g. the pattern yyyy-MM-dd HH
				// with a 16-character value becomes yyyy-MM-dd HH:mm.
				if (value != null && value.length() > 13 && fmt.indexOf("mm") < 0) {
					fmt += ":mm";
				}
				Date date = value == null ? null : UtilDate.parse(value, fmt);
				if (date != null) {
					// Replacing the space with a quoted T makes the formatter write a literal T
					// between date and time.
					value = UtilDate.datetimeFormat(date, fmt.replace(" ", "'T'"));
				}
				// A pattern still without minutes formats to 13 characters, date, T and hour, so
				// :00 minutes are appended for datetime-local.
				if (fmt.indexOf("mm") < 0 && value != null && value.length() == 13) {
					value += ":00";
				}
			}
			html.append("<input type='" + type + "' ").append(" id='" + boItemModel.getName() + "' ").append(innerHtml);
			// 移除文本框自动完成，设为off
			html.append(" autocomplete=\"off\"");

			// 扩展属性，作用：日期控件提示
			if (!UtilString.isEmpty(SDK.getRuleAPI().executeAtScript(boItemModel.getTooltip(), uiContext))) {
				html.append(" title='").append(Html.escape(SDK.getRuleAPI().executeAtScript(boItemModel.getTooltip(), uiContext)))
						.append("' ");
			}
			if (isMobile) {
				html.append(" data-options='{\"type\":\"datetime\"}' ");
				// 安卓端设为只读
				if (ua.toLowerCase().indexOf("android") > -1) {
					html.append(" readonly='readonly'");
				}
			}

			html.append(boItemModel.getComponentExtendCode()).append(" ");
			// maxlength 19 is the length of yyyy-MM-dd HH:mm:ss.
			html.append(" name='").append(boItemModel.getName()).append("' maxlength=19 ");

			// iPhone and iPad use the converted value, as both get datetime-local above.
			if (ua.toLowerCase().indexOf("iphone") > -1 || ua.toLowerCase().indexOf("ipad") > -1) {
				html.append(" value='").append(Html.encodeForHTMLAttribute(value)).append("' >");
			} else {

				// On other browsers, TEXT columns show the stored text unchanged.
				if (boItemModel.getColumnType().equals("TEXT")) {

					html.append(" value='").append(Html.encodeForHTMLAttribute(uiContext.getValue())).append("' >");
				} else {
					// Other columns are parsed and reformatted with the field pattern; a value
					// that does not parse replaces the whole input with a red error message.
					Date date = null;
					try {
						date = UtilDate.parse(uiContext.getValue(), fmt);
					} catch (Exception e) {
						return "<font color='red'>" + I18nRes.findValue("_bpm.platform", "日期格式错误")
								+ "</font>";
					}
					String datetimeFormat = UtilDate.datetimeFormat(date, fmt);
					html.append(" value='").append(Html.encodeForHTMLAttribute(datetimeFormat)).append("' >");
				}
			}

			// A TEXT column shorter than 19 characters cannot hold a full date-time, so a red
			// warning follows the input.
			if (boItemModel.getColumnType().equals("TEXT") && Integer.parseInt(boItemModel.getLength()) < 19) {
				html.append("<font color='red'>* ")
						.append(I18nRes.findValue("_bpm.platform","字段长度设置过短不能完全存储日期时间请至少设置19个字符长度"))
						.append("</font>");
			}
			StringBuilder isNull = new StringBuilder();
			// Non-nullable fields return all the markup, warning included, wrapped in a required
			// span.
			if (!boItemModel.isNullable()) {
				isNull.append("<span class='required'>").append(html.toString()).append("</span>");
				return isNull.toString();
			}

		} else {
			// Read-only mode hands the unconverted context value to the shared helper.
			html.append(FormUIComponentDateTimeImpl.getReadonlyUIHtml(uiContext.getBoItemModel(), config, fmt,
					value));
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
		configJson.put("columnType", boItemModel.getColumnType());
		String boName = "";
		BOModel model = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		if (model != null) {
			boName = model.getName();
		}

		// The validator reads the global config assigned by getInitScript, so both must build the
		// same model and field names.
		return "UIValidate.validateUIComponentDateTime('" + boName + "','" + boItemModel.getName() + "','"
				+ super.getI18NValue(uiContext, boItemModel.getTitle()) + "',window.config"
				+ BOCache.getInstance().getModel(boItemModel.getBoModelId()).getName() + boItemModel.getName()
				+ ", cellvalue, record)\n";
	}

	@Override
	public String getGridDisplayHtmlValue(UIContext uiContext, boolean readonly, String eventStart, String eventEnd) {
		StringBuilder columnHtml = new StringBuilder();
		String value = uiContext.getValue();
		columnHtml.append(eventStart);
		if (value != null && !UtilString.isEmpty(value)) {
			try {
				// 获取日期格式
				String fmt = getDateFmt(uiContext.getBoItemModel(), uiContext.getUserContext(),
						uiContext.getProcessInstance(), uiContext.getTaskInstance());

				// Missing time parts are padded before parsing by counting colon-separated pieces.
				// With pattern yyyy-MM-dd HH:mm:ss, a value ending in hour 10 has one piece, so it
				// gets :00 for minutes. The check is still against the original split, so it gets
				// another :00 for seconds and ends in 10:00:00.
				String[] values = value.split(":");

				if (fmt.indexOf("mm") > 0 && values.length == 1) {
					value += ":00";
				}
				if (fmt.indexOf("ss") > 0 && values.length < 3) {
					value += ":00";
				}

				// If parsing fails, the padded text, not the original, goes on to the display
				// lookup.
				Date date = UtilDate.parse(value, fmt);
				value = UtilDate.datetimeFormat(date, fmt);
			} catch (Exception e) {
			}
		}

		// The value is resolved through the form engine's display lookup for this app and field,
		// between the event markup.
		columnHtml.append(FormEngineHelper.getInstance().getBoItemDisplayValue(uiContext.getUserContext(),
				uiContext.getFormModel().getAppId(), uiContext.getBoItemModel(), value));
		columnHtml.append(eventEnd);

		return columnHtml.toString();

	}

	@Override
	public String getHiddenUI(UIContext uiContext, String value) {
		String val = value;
		BOItemModel boItemModel = uiContext.getBoItemModel();
		String fmt = FormUIComponentDateTimeImpl.getDateFmt(boItemModel, uiContext.getUserContext(),
				uiContext.getProcessInstance(), uiContext.getTaskInstance());
		// Non-TEXT columns parse the context's value, not the value argument, with the field
		// pattern; a failure returns a red error naming the field instead of a hidden input. TEXT
		// columns write the value argument unchanged.
		if (!boItemModel.getColumnType().equals("TEXT")) {
			Date date = null;
			try {
				date = UtilDate.parse(uiContext.getValue(), fmt);
			} catch (Exception e) {
				return "<font color='red'>" + boItemModel.getName()
						+ I18nRes.findValue("_bpm.platform", "日期格式错误") + "</font>";

			}
			val = UtilDate.datetimeFormat(date, fmt);

		}

		StringBuilder html = new StringBuilder();
		html.append("<input type=\"hidden\" name=\"").append(boItemModel.getName()).append("\" id=\"")
				.append(boItemModel.getName()).append("\"");
		html.append(" componentId='").append(boItemModel.getComponentId()).append("' value=\"")
				.append(Html.encodeForHTMLAttribute(val)).append("\"/>");
		return html.toString();
	}

}
