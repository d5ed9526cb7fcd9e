/*
 * Renders a single-line text field of a business-object form and the scripts around it: the field
 * markup, an init call, an optional mobile barcode setup and a client validation call. Each method
 * reads the item model from the UIContext and, where needed, its JSON component setting, so the
 * barCode and search flags shape both the markup and the scripts. getLiveSearch is a static helper
 * that turns a query over a data source into a JSON array of suggestions. Mobile clients get extra
 * markup: tel links for phone numbers when read-only, a scan icon and a row wrapper.
 */
package com.evvalio.bpms.ui.common.text;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.ui.base.AbstractUIComponent;
import com.evvalio.bpms.ui.base.UIContext;
import com.evvalio.bpms.ui.helper.UIDBSearchMetaDataUtil;
import com.evvalio.bpms.ui.helper.UIDBSourceUtil;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FormUIComponentTextImpl extends AbstractUIComponent {
	private static String phoneRegex = "^1([\\d]{10})$|^((\\+[0-9]{2,4})?\\(?[0-9]+\\)?-?)?[0-9]{7,8}$";
	private static Pattern phonePattern = Pattern.compile(phoneRegex);

	public FormUIComponentTextImpl(UIContext context) {
		super(context);
	}

	/**
	 * Returns at most pageSize suggestions whose text contains query, ignoring case, each as
	 * displayField and valueField holding the same string; localJDBC queries the local source, any
	 * other type uses id. Map keys are read as 0 to size-1 in order. Example: pageSize 2 with
	 * Apple, Grape, Pineapple and query "ap" keeps Apple and Grape, then skips Pineapple once the
	 * budget reaches 0. dataType and query must be non-null.
	 */
	public static String getLiveSearch(UserContext me, String dataType, String id, String sql, String query,
			String fieldeName, int pageSize) {
		// 页面的显示控制， 因为数据是动态的， 必须要动态查出来
		String source = "";
		if (dataType.equals("localJDBC")) {
			source = "local";
		} else {
			source = id;
		}
		HashMap<Integer, String> queryValue = UIDBSearchMetaDataUtil.getSearchMetaDataFiledValueResult(source, sql,
				fieldeName, query, pageSize, me);
		JSONArray returnVal = new JSONArray();
		for (int i = 0; i < queryValue.size(); i++) {
			JSONObject json = new JSONObject();
			if (queryValue.get(i).toLowerCase().indexOf(query.toLowerCase()) >= 0 && pageSize > 0) {
				json.put("displayField", queryValue.get(i));
				json.put("valueField", queryValue.get(i));
				pageSize -= 1;
				returnVal.add(json);
			}
		}
		return returnVal.toString();
	}

	@Override
	public String getConfigWebPage(UIContext context) {
		BOItemModel boItemModel = context.getBoItemModel();
		BOModel boModel = BOCache.getInstance().getModel(boItemModel.getBoModelId());

		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		// The config page template receives the data sources of the business object's app as
		// dataSource and the text-type run-test block as runtest.
		macroLibraries.put("dataSource",
				UIDBSourceUtil.getTextUISettingDBSource("", boModel.getAppId(), context.getUserContext().getUID()));
		macroLibraries.put("runtest", UIDBSourceUtil.getRunTest("text"));
		return this.getCommonConfigWebPage(context, macroLibraries);
	}

	@Override
	public String getInitScript(UIContext context, boolean readonly) {
		BOItemModel boItemModel = context.getBoItemModel();
		StringBuilder initScript = new StringBuilder();
		// The setting may hold @-expressions evaluated against the current context; an empty
		// result becomes "{}" so the client call always receives an object literal.
		String setting = SDK.getRuleAPI().executeAtScript(boItemModel.getComponentSetting(), context);
		if (UtilString.isEmpty(setting)) {
			setting = "{}";
		}
		initScript.append("UIInit.initUIComponentText('" + boItemModel.getName() + "',"
				+ Html.encodeForJSON(setting) + ");\n");
		return initScript.toString();
	}

	@Override
	public String getCustomUIJoinScript(UIContext context) {
		JSONObject config = JSONObject.parseObject(context.getBoItemModel().getComponentSetting());
		// 若无加入条码，则不执行下列初始化
		if (config == null || !("true").equals(config.getString("barCode"))) {
			return "";
		}
		boolean isMobile = isMobile(context.getUserContext());
		if (!isMobile) {
			return "";
		}
		StringBuilder js = new StringBuilder();
		boolean isWeiXin = context.getUserContext().getDeviceType().equals("weixin");
		String barCodeType = "";
		// Devices of type weixin use WXBarCode; other mobile devices first get the Cordova init
		// script and use cordovaBarCode, and either choice lands in the page variable barCodeType.
		if (isWeiXin) {
			barCodeType = "WXBarCode";
		} else {
			String userAgent = "";
			barCodeType = "cordovaBarCode";
			js.append(initCordovaScript());
		}
		js.append("<script>");
		js.append("barCodeType='").append(barCodeType).append("';");
		js.append("</script>");
		return js.toString();
	}

	/**
	 * A value counts as a phone number only if no user is cached under it and it fully matches one
	 * pattern: optional +digits then 1 and ten digits, e.g. 13812345678, or optional +digits, an
	 * optional 3 to 4 digit area code with optional hyphen, then 7 to 8 digits, e.g. 010-12345678.
	 */
	private boolean isPhoneNumber(String input) {
		UserModel model = UserCache.getModel(input);
		if (model != null) {
			return false;
		}
		String mobileregex = "(\\+\\d+)?1\\d{10}$";
		String teleregex = "(\\+\\d+)?(\\d{3,4}\\-?)?\\d{7,8}$";
		return Pattern.matches(mobileregex, input) || Pattern.matches(teleregex, input);
	}

	@Override
	public String getUI(UIContext context, boolean readonly) {
		boolean isMobile = isMobile(context.getUserContext());
		BOItemModel boItemModel = context.getBoItemModel();
		StringBuilder html = new StringBuilder();
		if (!boItemModel.isDisplay()) {
			// The hidden input keeps the value in the submitted form, and the escaped value follows it
			// as visible text.
			html.append(this.getHiddenUI(context)).append(Html.escape(context.getValue()));
			return html.toString();
		}
		if (readonly) {
			if (isMobile) { // 手机端只读时，电话号码显示为超链接
				// A recognized number becomes a tel: link followed by the hidden input; anything
				// else, including an empty value, uses the standard read-only markup.
				if (!UtilString.isEmpty(context.getValue()) && isPhoneNumber(context.getValue())) {
					html.append("<a href=\"tel:").append(context.getValue()).append("\">").append(context.getValue())
							.append("</a>");
					html.append(this.getHiddenUI(context));
				} else {
					html.append(this.getReadonlyUI(context, context.getValue()));
				}
			} else {
				html.append(this.getReadonlyUI(context, context.getValue()));
			}
		} else {
			StringBuilder fieldHtml = new StringBuilder();
			// Oracle 下超过1300的长度按2/3缩减
			String length = boItemModel.getLength();
			// length must be numeric or parseInt throws. Example: 2000 on Oracle gives 2000*2/3 =
			// 1333 by integer division; 1300 or less is kept.
			if ((Integer.parseInt(length) > 1300) && (AWSServerConf.isOracle())) {
				int len = Integer.parseInt(length) * 2 / 3;
				length = String.valueOf(len);
			}
			fieldHtml.append("<input type='text' maxlength = '" + length + "' ").append(" ");
			if (!UtilString.isEmpty(SDK.getRuleAPI().executeAtScript(boItemModel.getTooltip(), context))) {
				fieldHtml.append("title='")
						.append(Html.escape(SDK.getRuleAPI().executeAtScript(boItemModel.getTooltip(), context)))
						.append("' ");
			}

			// 配置信息, 包含了barcode和搜索设置
			JSONObject configJson = super.getConfigJson(boItemModel, context);

			String clearClass = "mui-input-clear";
			// disable和readonly都不让加content的样式
			StringBuilder innerHtml = new StringBuilder(boItemModel.getComponentExtendCode());
			boolean extendCode = false;
			// Extend code containing readonly or disable in any case, disabled included, hides the
			// input border and lets the clear button be dropped below.
			if (innerHtml.toString().toLowerCase().indexOf("readonly") > -1
					|| innerHtml.toString().toLowerCase().indexOf("disable") > -1) {
				extendCode = true;
			}

			if (extendCode) {
				fieldHtml.append("style='border-color: #fff !important;'"); // cancel the border.
			}
			// The clear class goes away only when isClearAllText is present and false, or the
			// extend code locks the field; without the key the clear class stays.
			if (configJson.containsKey("isClearAllText")) {
				boolean isClearAll = configJson.getBoolean("isClearAllText");
				if (!isClearAll || readonly || extendCode) {
					clearClass = "";
				}
			}

			String innerClass = getInnerHtml(configJson, boItemModel, "txt", clearClass, isMobile, readonly);
			// An empty config means the item was never configured. Both search settings yield the
			// same attributes; search other than "0" only puts id before name and self-closes the
			// tag.
			if (configJson.size() == 0) {
				// 第一次添加到boItem的UI
				fieldHtml.append(innerClass).append(" name='").append(boItemModel.getName()).append("' id='")
						.append(boItemModel.getName()).append("'").append("  value=\"")
						.append(Html.encodeForHTMLAttribute(context.getValue())).append("\" >");
			} else {
				String search = configJson.getString("search");
				if ("0".equals(search)) {
					fieldHtml.append(innerClass).append(" name='").append(boItemModel.getName()).append("' id='")
							.append(boItemModel.getName()).append("'").append("  value=\"")
							.append(Html.encodeForHTMLAttribute(context.getValue())).append("\" >");
				} else {
					fieldHtml.append(" id='").append(boItemModel.getName()).append("' name='")
							.append(boItemModel.getName() + "' ").append(innerClass).append("  value=\"")
							.append(Html.encodeForHTMLAttribute(context.getValue())).append("\"/>");
				}
			}
			if (isMobile && ("true").equals(configJson.getString("barCode"))) {
				StringBuilder wrapped = new StringBuilder();
				wrapped.append("<div class='mui-icon-div'>");
				wrapped.append(fieldHtml.toString());
				wrapped.append("<span class='mui-icon-span'>");
				wrapped.append("<span class='mui-icon mui-icon-scanbarcode-img'></span>");
				wrapped.append("</span>");
				wrapped.append("</div>");
				fieldHtml = wrapped;
			}
			StringBuilder isNotNull = new StringBuilder();
			// A non-nullable field returns here inside the required span, so it never gets the
			// mobile row wrapper.
			if (!boItemModel.isNullable()) {
				isNotNull.append("<span class='required'>").append(fieldHtml.toString()).append("</span>");
				return isNotNull.toString();
			}
			if (isMobile) {
				String spanClass = "mui-input-row";
				if (innerClass.indexOf("disable") > -1) {
					spanClass += " mui-disable";
				}
				return "<span class ='" + spanClass + "'>" + fieldHtml.toString() + "</span>";

			} else {
				return fieldHtml.toString();
			}
		}
		// Reached only from the read-only branch, since the editable branch returns above.
		return html.toString();
	}

	@Override
	public String getValidateScript(UIContext context, boolean readonly) {
		BOItemModel boItemModel = context.getBoItemModel();
		JSONObject configJson = super.getConfigJson(boItemModel, context);

		String boName = "";
		BOModel model = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		if (model != null) {
			boName = model.getName();
		}

		return "UIValidate.validateUIComponentText('" + boName + "','" + boItemModel.getName() + "','"
				+ getI18NValue(context, boItemModel.getTitle()) + "'," + Html.encodeForJSON(configJson.toString())
				+ ",cellvalue, record)\n";
	}
}
