/*
 * Renders a business-object field as a group of checkboxes for desktop and mobile forms, along
 * with the settings page, init script and validation script that the client side needs. getUI
 * reads the field's component config and picks one of four option sources by its dataType: fixed
 * text, a JSON data source, a dictionary, or an SQL query. Each source turns its entries into
 * key/label pairs through putData, which in read-only mode may keep only the selected ones.
 * getCheckBoxHtmls then lays those pairs out, as table rows of num cells on desktop or one div per
 * option on mobile. getCheckBoxUIHtml writes each checkbox and marks it checked when its key
 * appears in the stored value split by the configured separator.
 */
package com.evvalio.bpms.ui.common.checkboxgroups;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.database.ResultSetHandler;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.base.AbstractUIComponent;
import com.evvalio.bpms.ui.base.UIContext;
import com.evvalio.bpms.ui.common.checkboxgroups.run.GridCheckboxGroups;
import com.evvalio.bpms.ui.common.combobox.FormUIComponentComboBoxImpl;
import com.evvalio.bpms.ui.helper.UIDBSourceUtil;
import com.evvalio.bpms.ui.helper.UIDictUtil;
import com.evvalio.bpms.ui.helper.UIJsonDataSourceUtil;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.ExceptionUtil;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * CheckBox实现类
 */

public class FormUIComponentCheckBoxImpl extends AbstractUIComponent {

	/**
	 * 构造函数
	 * 
	 * @param context
	 */
	public FormUIComponentCheckBoxImpl(UIContext context) {
		super(context);
	}

	/**
	 * Fills the macro map for the settings page with the app's SQL and JSON data source selectors,
	 * the run-test widget for the "check" type, the dictionary widgets and the app id, then
	 * renders the shared config page with them. The app id comes from the BO model that owns this
	 * field, looked up in the cache by the item's model id.
	 */
	@Override
	public String getConfigWebPage(UIContext context) {
		BOItemModel boItemModel = context.getBoItemModel();
		UserContext uc = context.getUserContext();
		BOModel boModel = BOCache.getInstance().getModel(boItemModel.getBoModelId());

		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("dataSource", UIDBSourceUtil.getTextUISettingDBSource("", boModel.getAppId(), context.getUserContext().getUID()));
		macroLibraries.put("jsonDataSource", UIJsonDataSourceUtil.getDataSourceSelect("", boModel.getAppId(), context.getUserContext().getUID()));
		macroLibraries.put("runtest", UIDBSourceUtil.getRunTest("check"));
		macroLibraries.put("dictRadioHtml", UIDictUtil.getDictRadioHtml());
		macroLibraries.put("dictKey", UIDictUtil.getDictKeyHtml(boModel.getAppId()));
		macroLibraries.put("dictKeyFilter", UIDictUtil.getDictFilterHtml(uc, "", boModel.getAppId()));
		macroLibraries.put("appId", boModel.getAppId());
		return getCommonConfigWebPage(context, macroLibraries);
	}

	/**
	 * Emits one JavaScript call that sets up the checkbox group on the client, passing the field
	 * name and the component setting after @-script rule expansion.
	 */
	@Override
	public String getInitScript(UIContext context, boolean readonly) {
		BOItemModel boItemModel = context.getBoItemModel();

		StringBuilder initScript = new StringBuilder();
		String config = SDK.getRuleAPI().executeAtScript(boItemModel.getComponentSetting(), context);

		// Newlines become spaces before JSON encoding, so the setting fits in the single script
		// line built below.
		config = Html.encodeForJSON(config.toString().replace("\n", " "));

		initScript.append("UIInit.initUIComponentCheckbox('").append(boItemModel.getName()).append("',").append(config).append(");\n");

		return initScript.toString();
	}

	/**
	 * Builds the checkbox group HTML, or returns a localized hint instead when the config has no
	 * dataType.
	 */
	@Override
	public String getUI(UIContext context, boolean readonly) {
		BOItemModel boItemModel = context.getBoItemModel();

		StringBuilder html = new StringBuilder();
		// Calls the superclass version directly, so the data replacement in this class's
		// getConfigJson override is not applied here; each source branch below fills or reads data
		// itself.
		JSONObject config = super.getConfigJson(boItemModel, context);
		if (!config.containsKey("dataType")) {
			return I18nRes.findValue("_bpm.platform", "多选按钮组没有给出参考值请在数据模型中配置此字段");
		}
		List<String[]> dataList = new ArrayList<>();

		// Any dataType other than the three named ones, localJDBC included, is handled as an SQL
		// source.
		String dataType = config.getString("dataType");
		if (dataType.equals("sampleText")) {// 输入固定值
			dataList = getCommonAndConstant(context, readonly, config, html);
		} else if (dataType.equals("json")) {// json绑定
			dataList = getCommonAndJson(context, readonly, config, html);
		} else if (dataType.equals("dictKey")) {// 字典绑定
			// Must run before getCommonAndDict, which reads the dictionary entries this call
			// stores under data in the config.
			UIDictUtil.setConfigJsonDictData(context, config, boItemModel);
			dataList = getCommonAndDict(context, readonly, config, html);
		} else {
			dataList = getCommonAndSql(context, readonly, config, html);
		}
		// The SQL branch may already have appended an error message to html, in which case the
		// checkbox markup follows that text.
		getCheckBoxHtmls(context, readonly, html, config, dataList);

		StringBuilder isNull = new StringBuilder();
		// Only editable, non-nullable fields get the required wrapper; read-only output is
		// returned unwrapped.
		if (!readonly && !boItemModel.isNullable()) {
			isNull.append("<span class='required'>").append(html.toString()).append("</span>");
			return isNull.toString();
		}
		return html.toString();
	}

	/**
	 * Grid cells show the value the way a combo box does, so the call is delegated to a combo box
	 * component built on the same context.
	 */
	@Override
	public String getGridDisplayHtmlValue(UIContext context, boolean readonly, String eventStart, String eventEnd) {
		FormUIComponentComboBoxImpl ui = new FormUIComponentComboBoxImpl(context);
		return ui.getGridDisplayHtmlValue(context, readonly, eventStart, eventEnd);
	}

	/**
	 * Returns a JavaScript validation call. The BO name falls back to an empty string when the
	 * model is not cached. cellvalue and record are passed as bare identifiers, so the script must
	 * run where those names are defined.
	 */
	@Override
	public String getValidateScript(UIContext context, boolean readonly) {
		BOItemModel boItemModel = context.getBoItemModel();

		JSONObject configJson = super.getConfigJson(boItemModel, context);
		String boName = "";
		BOModel model = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		if (model != null) {
			boName = model.getName();
		}

		return "UIValidate.validateUICheckBox('" + boName + "','" + boItemModel.getName() + "','" + getI18NValue(context, boItemModel.getTitle()) + "'," + Html.encodeForJSON(configJson.toString()) + ", cellvalue, record)\n";

	}

	/**
	 * 放数据
	 * 
	 * @param context
	 * @param readonly
	 * @param config
	 * @param dataList
	 * @param key
	 * @param displayValue
	 */
	private void putData(UIContext context, boolean readonly, JSONObject config, List<String[]> dataList, String key, String displayValue) {
		// A missing readonlyDisplayAll counts as true, so read-only fields list every option
		// unless the setting is explicitly false.
		boolean readonlyDisplayAll = config.getBoolean("readonlyDisplayAll") == null ? true : config.getBooleanValue("readonlyDisplayAll");
		String separator = config.getString("separator");
		if (separator == null || separator.equals("")) {
			separator = ",";
		}
		// Wrapping both the stored value and the key in separators makes the substring test match
		// whole items only. With value a,bc, key b becomes ,b, and is not found in ,a,bc, while
		// key bc matches.
		String tmpValue = separator + context.getValue() + separator;
		String tmpKey = separator + key + separator;
		// Editable fields always get every option; only read-only fields with readonlyDisplayAll
		// off drop the unselected keys.
		if (readonly) {// 只读状态下
			if (readonlyDisplayAll) {// 只读状态下全部显示
				dataList.add(new String[] { key, displayValue });
			} else {
				if (tmpValue.indexOf(tmpKey) > -1) {// 只显示选中值
					dataList.add(new String[] { key, displayValue });
				}
			}
		} else {
			dataList.add(new String[] { key, displayValue });
		}
	}

	/**
	 * 通用设置 + 固定文本设置
	 * 
	 * @param context
	 * @param readonly
	 * @param config
	 */
	private List<String[]> getCommonAndConstant(UIContext context, boolean readonly, JSONObject config, StringBuilder html) {
		List<String[]> dataList = new ArrayList<String[]>();

		BOItemModel boItemModel = context.getBoItemModel();
		boolean isMobile = isMobile(context.getUserContext());
		String key = "";

		int num = config.getIntValue("num");
		String tdStyle = "width:" + (100 / num) + "%;vertical-align: top;";
		String displayValue = "";
		// The fixed text lists options separated by |, each written as key:label or as a bare key.
		// For 1:Yes|2:No|3 the pairs are (1,Yes), (2,No) and (3,3). Entries that are blank after
		// trimming are skipped.
		List<String> v = new UtilString(config.getString("data")).split("|");
		for (int i = 0; i < v.size(); i++) {
			String data = v.get(i);
			data = data.trim();
			if (data.length() > 0) {
				UtilString itemText = new UtilString(data);
				List<String> keyAndLabel = itemText.split(":");
				key = keyAndLabel.get(0).toString();
				if (keyAndLabel.size() == 1) {
					displayValue = key;
				} else {
					displayValue = keyAndLabel.get(1).toString();
				}
				putData(context, readonly, config, dataList, key, displayValue);
			}
		}
		return dataList;
	}

	/**
	 * 通用设置 + Json绑定
	 * 
	 * @param context
	 * @param readonly
	 * @param config
	 */
	private List<String[]> getCommonAndJson(UIContext context, boolean readonly, JSONObject config, StringBuilder html) {

		// Overwrites data in the config passed in with the resolved JSON data source, so a caller
		// holding this config sees the array afterwards. Each element is read as an object with
		// value and label.
		config.put("data", UIJsonDataSourceUtil.getDataSource(context.getUserContext(), config));

		JSONArray data = config.getJSONArray("data");

		List<String[]> dataList = new ArrayList<String[]>();
		String key = "";
		String displayValue = "";
		for (int i = 0; i < data.size(); i++) {
			JSONObject dataJo = data.getJSONObject(i);

			key = dataJo.getString("value");
			displayValue = dataJo.getString("label");
			putData(context, readonly, config, dataList, key, displayValue);
		}
		return dataList;
	}

	/**
	 * 通用设置 + 字典绑定
	 * 
	 * @param context
	 * @param readonly
	 * @param config
	 */
	private List<String[]> getCommonAndDict(UIContext context, boolean readonly, JSONObject config, StringBuilder html) {
		List<String[]> dataList = new ArrayList<String[]>();
		// data here is the dictionary array stored by UIDictUtil.setConfigJsonDictData in getUI,
		// with a value and a label on each entry.
		JSONArray dictJa = config.getJSONArray("data");
		String key = "";
		String displayValue = "";

		for (int i = 0; i < dictJa.size(); i++) {
			JSONObject dataJo = dictJa.getJSONObject(i);

			key = dataJo.getString("value");
			displayValue = dataJo.getString("label");
			putData(context, readonly, config, dataList, key, displayValue);
		}
		return dataList;
	}

	/**
	 * 通用设置 + SQL数据源绑定
	 * 
	 * @param context
	 * @param readonly
	 * @param config
	 */
	private List<String[]> getCommonAndSql(UIContext context, boolean readonly, JSONObject config, StringBuilder html) {
		List<String[]> dataList = new ArrayList<String[]>();
		boolean isMobile = isMobile(context.getUserContext());
		BOItemModel boItemModel = context.getBoItemModel();
		String dataType = config.getString("dataType");
		String display = config.getString("display");
		JSONObject mapping = config.getJSONObject("mapping");
		JSONObject data = config.getJSONObject("data");

		// The stored SQL is Base64-encoded; it is decoded first and then @-script expanded against
		// the context before it runs.
		String sql = UIDBSourceUtil.decodeBase64Sql(data.getString("sql"));
		sql = SDK.getRuleAPI().executeAtScript(sql, context);
		// source names the result column used as the checkbox key; display, when non-empty, names
		// the label column.
		String source = mapping.getString("source");

		int num = config.getIntValue("num");
		String tdStyle = "width:" + (100 / num) + "%;vertical-align: top;";

		String ccId = "";
		// 本地数据库使用固定id，否则取配置的数据源id
		if (dataType.equals("localJDBC")) {
			// 客户本地数据源
			ccId = "local";
		} else {
			ccId = data.getString("id");
		}

		Connection conn = null;
		try {
			// The connection is opened through UIDBSourceUtil by data source id. The finally block
			// closes it with the same id even when opening failed and conn is still null.
			conn = UIDBSourceUtil.open(ccId, context.getUserContext());
			DBSql.query(conn, sql, new ResultSetHandler() {
				@Override
				public void handle(ResultSet rs) throws SQLException {
					int cnt = 0;
					String key = "";
					String displayValue = "";
					while (rs.next()) {
						// An empty display setting makes each label the same as its key.
						if ("".equals(display)) {
							key = rs.getString(source);
							displayValue = key;
						} else {
							displayValue = rs.getString(display);
							key = rs.getString(source);
						}

						putData(context, readonly, config, dataList, key, displayValue);
					}
				}
			});
		} catch (Exception e) {
			// A failed open or query does not propagate out of getUI. The localized error text and
			// the exception message go into html, and any rows read before the failure are still
			// returned.
			e.printStackTrace(System.err);
			html.append(I18nRes.findValue("_bpm.platform", "配置错误")).append("[").append(ExceptionUtil.getMessage(e)).append("]");
		} finally {
			UIDBSourceUtil.close(ccId, conn);
		}
		return dataList;
	}

	/**
	 * 手机下和PC下checkbox的输出
	 * @param context
	 * @param readonly
	 * @param html
	 * @param config
	 * @param dataList
	 */
	private void getCheckBoxHtmls(UIContext context, boolean readonly, StringBuilder html, JSONObject config, List<String[]> dataList) {
		boolean isMobile = isMobile(context.getUserContext());
		BOItemModel boItemModel = context.getBoItemModel();
		int num = config.getIntValue("num");
		// num is the number of checkboxes per desktop table row and must be nonzero for this
		// division; with num 4 each cell gets width:25%.
		String tdStyle = "width:" + (100 / num) + "%;vertical-align: top;";
		if (!isMobile) {
			html.append("<table style='width:100%;table-layout: fixed;word-wrap: break-word;'>");
		}

		int dsize = dataList.size();
		for (int i = 0; i < dsize; i++) {
			String[] data = dataList.get(i);
			// 手机默认一列显示 ,因为手机宽度不够,不能设置inline-block
			if (!isMobile) {
				// Rows open and close by index: with num 3 and seven options, rows open at 0, 3
				// and 6 and close after 2 and 5.
				if (i % num == 0) {
					html.append("<tr>");
				}
			}
			getCheckBoxUIHtml(context, readonly, html, boItemModel, data[0], tdStyle, data[1], i);
			if (!isMobile) {
				if ((i + 1) % num == 0 && i != 0) {
					html.append("</tr>");
				}
			}
		}
		// Closes the last row when it is only partly filled, as the seventh option above leaves
		// it; a full last row was already closed inside the loop.
		if (!isMobile && dsize != 0 && dsize % num != 0) {
			html.append("</tr>");
		}
		if (!isMobile) {
			html.append("</table>");
		}
	}

	/**
	 * 获取CheckBox的具体的UI html页面
	 * 
	 * @param context
	 * @param readonly
	 * @param html
	 * @param boItemModel
	 * @param key
	 * @param tdStyle
	 * @param displayValue
	 * @param i
	 */
	private void getCheckBoxUIHtml(UIContext context, boolean readonly, StringBuilder html, BOItemModel boItemModel, String key, String tdStyle, String displayValue, int i) {
		boolean isMobile = isMobile(context.getUserContext());
		// The separator is read from the raw component setting, not from the config passed to
		// putData. An empty or missing separator falls back to a comma, as it does in putData.
		JSONObject config = UtilSerialize.parseObject(boItemModel.getComponentSetting());
		String separator = config.getString("separator");
		if (separator == null || separator.equals("")) {
			separator = ",";
		}
		// num is also read from the raw setting. On mobile, any value above 1 makes each option a
		// half-width inline block, which gives two options per line.
		int num = config.getIntValue("num");

		if (isMobile) {
			// 手机端
			// 只读
			if (readonly) {
				html.append("<div class='mui-input-row mui-checkbox mui-left'");
				if (num > 1) {
					html.append(" style='display:inline-block;width:50%;vertical-align:top;'");
				}
				html.append(">");
				html.append("<label> ").append("<I18N#").append(Html.escape(displayValue)).append(">");
				html.append("</label>");
				html.append("<input style='width:0px;height:0px' ");
				html.append(" type='checkbox' " + boItemModel.getComponentExtendCode());

				// The stored value is split by the separator and each part is compared whole with
				// the key; an empty value leaves every option unchecked.
				if (!"".equals(context.getValue())) {
					UtilString contextValue = new UtilString(context.getValue());
					List<String> contextValues = contextValue.split(separator);
					for (String str : contextValues) {
						if (str.equals(key)) {
							html.append(" checked='checked'");
							break;
						}
					}
				}

				html.append(" name='").append(boItemModel.getName()).append("' ");
				// Each input id is the field name plus the option index, such as fieldName_0, so
				// ids stay distinct within one group.
				html.append(" id='").append(boItemModel.getName()).append("_" + i + "'");
				html.append(" separator='").append(separator).append("'");
				html.append(" value='").append(Html.escape(key)).append("'").append(" disabled />");
				html.append("</div>");
			} else {
				html.append("<div class='mui-input-row mui-checkbox mui-left'");
				if (num > 1) {
					html.append(" style='display:inline-block;width:50%;vertical-align:top;'");
				}
				html.append(">");
				html.append("<label> ").append("<I18N#").append(Html.escape(displayValue)).append(">");
				html.append("</label>");
				html.append("<input ");
				html.append(" type='checkbox' " + boItemModel.getComponentExtendCode());

				if (!"".equals(context.getValue())) {
					UtilString contextValue = new UtilString(context.getValue());
					List<String> contextValues = contextValue.split(separator);
					for (String str : contextValues) {
						if (str.equals(key)) {
							html.append(" checked='checked'");
							break;
						}
					}
				}

				html.append(" name='").append(boItemModel.getName()).append("' ");
				html.append(" id='").append(boItemModel.getName()).append("_" + i + "'");
				html.append(" separator='").append(separator).append("'");
				html.append(" value='").append(Html.escape(key)).append("'/>");
				html.append("</div>");
			}
		} else {
			if (readonly) {
				// 首个单元格带信息提示定位id
				html.append("<td style=" + tdStyle).append((i == 0) ? " id='" + boItemModel.getName() + "_Tip'" : "").append(">");
				// 只读状态下显示选中、未选中的图片
				html.append("<img ");
				// The tooltip is @-script expanded and then escaped before it becomes the title
				// attribute.
				if (!UtilString.isEmpty(boItemModel.getTooltip())) {
					html.append(" title='").append(Html.escape(SDK.getRuleAPI().executeAtScript(boItemModel.getTooltip(), context))).append("' ");
				}
				// checked selects between the checked and the unchecked icon image written next.
				boolean checked = false;
				if (!"".equals(context.getValue())) {
					UtilString contextValue = new UtilString(context.getValue());
					List<String> contextValues = contextValue.split(separator);
					for (String str : contextValues) {
						if (str.equals(key)) {
							html.append(" checked='checked'");
							checked = true;
							break;
						}
					}
				}

				if (checked) {
					html.append("src='../apps/_bpm.portal/img/icheck_checkbox_check.png'/>");
				} else {
					html.append("src='../apps/_bpm.portal/img/icheck_checkbox_uncheck.png'/>");
				}
				// A hidden disabled checkbox next to the icon carries the name, value and checked
				// state, and the label's for attribute points at its id.
				html.append("<input style='display:none;' type='checkbox' disabled");

				html.append(" name='").append(boItemModel.getName()).append("' ");

				if (!"".equals(context.getValue())) {
					UtilString contextValue = new UtilString(context.getValue());
					List<String> contextValues = contextValue.split(separator);
					for (String str : contextValues) {
						if (str.equals(key)) {
							html.append(" checked='checked'");
							break;
						}
					}
				}

				html.append(" id='").append(boItemModel.getName()).append("_" + i + "'");
				html.append(" separator='").append(separator).append("'");
				html.append(" value='").append(Html.escape(key)).append("'/>");
				html.append("<label class='awsui-checkbox-label' for=" + boItemModel.getName() + "_" + i + ">");
				html.append("<I18N#").append(Html.escape(displayValue)).append(">");
				html.append("</label>");
				html.append("</td>");
			} else {
				// 首个单元格带信息提示定位id
				html.append("<td style='" + tdStyle + "'").append((i == 0) ? " id='" + boItemModel.getName() + "_Tip'" : "").append(" >");
				// Editable desktop options are real checkboxes, with the component's extended code
				// appended inside the input tag.
				html.append("<input class='awsui-checkbox'");
				if (!UtilString.isEmpty(boItemModel.getTooltip())) {
					html.append(" title='").append(Html.escape(SDK.getRuleAPI().executeAtScript(boItemModel.getTooltip(), context))).append("' ");
				}
				html.append(" type='checkbox' " + boItemModel.getComponentExtendCode());

				if (!"".equals(context.getValue())) {
					UtilString contextValue = new UtilString(context.getValue());
					List<String> contextValues = contextValue.split(separator);
					for (String str : contextValues) {
						if (str.equals(key)) {
							html.append(" checked='checked'");
							break;
						}
					}
				}

				html.append(" name='").append(boItemModel.getName()).append("' ");
				html.append(" id='").append(boItemModel.getName()).append("_" + i + "'");
				html.append(" separator='").append(separator).append("'");
				html.append(" value='").append(Html.escape(key)).append("'/>");
				html.append("<label class='awsui-checkbox-label' for=" + boItemModel.getName() + "_" + i + ">");
				html.append("<I18N#").append(Html.escape(displayValue)).append(">");
				html.append("</label>");
				html.append("</td>");
			}
		}
	}
	
	/**
	 * Replaces data in the base config with the array that GridCheckboxGroups builds from the
	 * @-script-expanded component setting. getUI and getValidateScript call the superclass version
	 * directly, so they do not get this replacement.
	 */
	@Override
	public JSONObject getConfigJson(BOItemModel boItemModel, UIContext ui) {
		JSONObject config = super.getConfigJson(boItemModel, ui);
		GridCheckboxGroups gridCheckboxGroups = new GridCheckboxGroups();
		String data = gridCheckboxGroups.getConfig(ui, SDK.getRuleAPI().executeAtScript(boItemModel.getComponentSetting(), ui));
		config.put("data",UtilSerialize.parseArray(data));
		return config;
	}
}
