/*
 * Renders a numeric form field and formats its stored value for display. getShowValue applies the
 * precision from the field length (the part after the comma, as in "10,2") together with the
 * isShowZero and autoZero settings. Grid cells and the editable input both take their value
 * through it, and fixAutoZero trims trailing zeros when autoZero is "false". getInitScript and
 * getValidateScript hand the length and configuration to client-side UIInit and UIValidate calls.
 */
package com.evvalio.bpms.ui.common.number;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.ui.base.AbstractUIComponent;
import com.evvalio.bpms.ui.base.UIContext;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilNumber;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.text.DecimalFormat;

/**
 * 数字组件
 *
 */
public class FormUIComponentNumberImpl extends AbstractUIComponent {

	public FormUIComponentNumberImpl(UIContext UIContext) {
		super(UIContext);
	}

	public static String getShowValue(BOItemModel boItemModel, String itemValue) {

		String componentSetting = boItemModel.getComponentSetting();
		// An empty or "{}" setting counts as isShowZero 0, which means zero is shown. isShowZero
		// "1" hides zero.
		if (UtilString.isEmpty(componentSetting) || componentSetting.equals("{}")) {
			componentSetting = "{isShowZero:0}";
		}

		JSONObject settingObject = UtilSerialize.parseObject(componentSetting);

		String isShowZero = settingObject.getString("isShowZero") == null ? "0" : settingObject.getString("isShowZero");

		// Empty and "Auto Sequence" values skip numeric formatting. Unless isShowZero is "1", an
		// empty value becomes zero padded to the precision: "10,2" gives "0.00", and "10,0" gives
		// "0." and then "0".
		if (UtilString.isEmpty(itemValue) || itemValue.equals("Auto Sequence")) {
			if (UtilString.isEmpty(itemValue) && !isShowZero.equals("1")) {
				itemValue = "0";
				if (boItemModel.getLength().indexOf(",") > -1) {
					itemValue += ".";
					for (int n = 0; n < Integer
							.parseInt(boItemModel.getLength().substring(boItemModel.getLength().indexOf(",") + 1)); n++) {
						itemValue += "0";
					}
					if (itemValue.endsWith(".")) {
						itemValue = itemValue.substring(0, itemValue.length() - 1);
					}
				}
			}
			// Under isShowZero "1" an empty or zero value becomes empty. "Auto Sequence" fails to
			// parse, so number stays 0.0 and it also becomes empty; under "0" it is returned
			// unchanged.
			if (isShowZero.equals("1")) {
				Double number = 0.0;
				try {
					if(!UtilString.isEmpty(itemValue)){
						number = Double.parseDouble(itemValue);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (number == null || number == 0.0) {
					itemValue = "";
				}
			}
			return itemValue;
		}
		/*
		 * 判断0的情况是否显示
		 */
		if (Double.parseDouble(itemValue) == 0 && isShowZero.equals("1")) {
			// Zero yields empty under isShowZero "1" and "0" under "0". Any other isShowZero falls
			// through to formatting. A non-numeric value throws NumberFormatException here.
			return "";
		} else if (Double.parseDouble(itemValue) == 0 && isShowZero.equals("0")) {
			return "0";
		}
		/*
		 * 以下为非零的情况
		 */
		// 取出额外的小数位
		String len = boItemModel.getLength();
		// 取出精度
		int index = len.indexOf(",");
		// Without a comma in the length the value is returned as given. Fitting it to the
		// precision is left to UtilNumber.fixPoint.
		if (index > -1) {
			itemValue = UtilNumber.fixPoint(itemValue, Integer.parseInt(len.substring(index + 1)));
			if (!"false".equals(settingObject.getString("autoZero"))) {
				// 小数补齐位数
				if (!itemValue.contains(".")) {
					itemValue += ".";
				}
				try {
					int decimalLength = Integer.parseInt(len.substring(index + 1));
					// Zeros are appended until the fraction reaches the precision. If fixPoint
					// returns "3.5" at precision 2 the result is "3.50", and "3" becomes "3." and
					// then "3.00". A parse failure here is swallowed.
					int fixLength = itemValue.substring(itemValue.lastIndexOf(".") + 1).length();
					while (decimalLength > fixLength) {
						itemValue += "0";
						decimalLength--;
					}
				} catch (Exception e) {
				}
			} else {
				itemValue = fixAutoZero(itemValue);
			}
		}
		return itemValue;
	}

	public static DecimalFormat getDecimalFormat(String len) {
		return new DecimalFormat(getDecimalFormatStr(len));
	}

	public static String getDecimalFormatStr(String len) {
		// Builds the pattern as one # per integer digit, then "0." and one 0 per decimal, and then
		// drops the first numPrecision characters. "10,2" gives "##########0.00", trimmed to
		// "########0.00"; "5" gives "#####".
		int numLong = 0;
		int numPrecision = 0;
		if (len.contains(",")) {
			numLong = Integer.parseInt(len.substring(0, len.indexOf(",")));
			numPrecision = Integer.parseInt(len.substring(len.indexOf(",") + 1, len.length()));
		} else {
			numLong = Integer.parseInt(len);
		}

		String s = "";
		for (int i = 0; i < numLong; i++) {
			s += "#";
		}
		if (len.contains(",")) {
			s += "0";
			s += ".";
			for (int i = 0; i < numPrecision; i++) {
				s += "0";
			}
			s = s.substring(numPrecision);
		}
		return s;
	}
	
	private static String fixAutoZero(String value) {
		// Zeros are stripped only when a dot follows at least one character, so "100" keeps its
		// zeros. "3.50" becomes "3.5", and "2.00" becomes "2" once the bare dot is cut.
		if (value.indexOf(".") > 0) {
			while (value.endsWith("0")) {
				value = value.substring(0, value.length() - 1);
			}
		}
		if (value.endsWith(".")) {
			value = value.substring(0, value.length() - 1);
		}
		return value;
	}

	@Override
	/**
	 * 初始化脚本，获取对应的组件配置信息，只作用于编辑
	 */
	public String getInitScript(UIContext UIContext, boolean readonly) {
		BOItemModel boItemModel = UIContext.getBoItemModel();

		StringBuilder initScript = new StringBuilder();
		/*
		 * 控件设置
		 */
		String length = boItemModel.getLength();
		// The setting is evaluated as an @-expression and passed as JSON, together with the raw
		// length string.
		String config = SDK.getRuleAPI().executeAtScript(boItemModel.getComponentSetting(), UIContext);
		initScript.append("UIInit.initUIComponentNumber('"
				+ length + "','"
				+ boItemModel.getName() + "'," + Html.encodeForJSON(config) + ");\n");
		return initScript.toString();
	}

	/**
	 * 控件只读情况下，表格展示值
	 */
	@Override
	public String getGridDisplayHtmlValue(UIContext UIContext, boolean readonly, String eventStart, String eventEnd) {
		StringBuilder columnHtml = new StringBuilder();
		String currentData = UIContext.getValue();
		BOItemModel model = UIContext.getBoItemModel();
		columnHtml.append(eventStart);
		columnHtml.append(getShowValue(model, currentData));
		columnHtml.append(eventEnd);
		return columnHtml.toString();
	}

	/**
	 * 根据所需内容生成PC端和移动端的UI页面
	 */
	@Override
	public String getUI(UIContext UIContext, boolean readonly) {
		BOItemModel boItemModel = UIContext.getBoItemModel();
		JSONObject config = this.getConfigJson(boItemModel, UIContext); // BO定义上设置的信息
		// 字段值
		String value = UIContext.getValue();
		boolean isMobile = this.isMobile(UIContext.getUserContext());
		StringBuilder html = new StringBuilder();
		if(readonly) {
			//只读
			String readonlyStr = getReadonlyUI(UIContext);
			
			// With autoZero "false", the raw value between > and < in the read-only markup is
			// replaced by its trimmed form.
			if ("false".equals(config.getString("autoZero"))) {
				String showValue = fixAutoZero(value);
				readonlyStr = readonlyStr.replace(">" +value + "<", ">" + showValue + "<");
			}
			html.append(readonlyStr);
			return html.toString();
		}else {
			StringBuilder fieldHtml = new StringBuilder();
			// 是否有一键清除
			String clearClass = "mui-input-clear";
			// The clear-button class is dropped only when isClearAll is present and false.
			if (config.containsKey("isClearAll")) {
				boolean isClearAll = config.getBoolean("isClearAll");
				if (!isClearAll) {
					clearClass = "";
				}
			}
			String innerClass = this.getInnerHtml(config, boItemModel, "txt", clearClass, isMobile, readonly);
			String type = "text";
			if (isMobile) {
				type = "number";
			}

			fieldHtml.append("<input   componentid= '" + boItemModel.getComponentId()
					+ "' type='" + type + "' ").append(" title='")
					.append(Html.escape(SDK.getRuleAPI().executeAtScript(boItemModel.getTooltip(), UIContext)))
					.append("' ");
			value = getShowValue(boItemModel, value);
			if ("false".equals(config.getString("autoZero"))) {
				value = fixAutoZero(value);
			}
			fieldHtml.append(innerClass).append("  name='").append(boItemModel.getName()).append("' id='")
					.append(boItemModel.getName()).append("'");
			// 根据字段长度限制输入长度
			String len = boItemModel.getLength();
			int index = len.indexOf(",");
			if (index > -1) {
				String[] split = len.split(",");
				String intLen = split[0];
				String floatLen = split[1];
				// maxlength is the integer digit count plus one, so "10,2" allows 11 characters,
				// and a plain length such as "20" is used directly. On mobile the input type is
				// number, where maxlength does not apply, so an oninput handler cuts the value to
				// the same limit.
				fieldHtml.append(" maxlength='").append(Integer.parseInt(intLen) + 1).append("'");
				if (isMobile) {
					fieldHtml.append(" oninput='if(value.length>"+(Integer.parseInt(intLen)+1)+")value=value.slice(0,"+(Integer.parseInt(intLen)+1)+")' ");
				}
			} else {
				fieldHtml.append(" maxlength='").append(len).append("'");
				if (isMobile) {
					fieldHtml.append(" oninput='if(value.length>"+len+")value=value.slice(0,"+len+")' ");
				}
			}
			// HTML转义，防止注入
			fieldHtml.append("  value=\"").append(Html.escape(value)).append("\" >");
			StringBuilder isNotNull = new StringBuilder();
			// Required fields get only the required span. The mui-input-row span is added only for
			// nullable fields on mobile.
			if (!boItemModel.isNullable()) {
				isNotNull.append("<span class='required'>").append(fieldHtml.toString()).append("</span>");
				return isNotNull.toString();
			} else {
				if (isMobile) {
					return "<span class ='mui-input-row'>" + fieldHtml.toString() + "</span>";
				} else {
					return fieldHtml.toString();
				}

			}

		}
	}

	
	/**
	 * 增加或更新时的控件校验
	 */	
	@Override
	public String getValidateScript(UIContext UIContext, boolean readonly) {
		
		BOItemModel boItemModel = UIContext.getBoItemModel();
		JSONObject configJson = super.getConfigJson(boItemModel, UIContext); // BO定义上设置的信息

		String boName = "";
		BOModel model = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		if (model != null) {
			boName = model.getName();
		}
		
		return "UIValidate.validateUIComponentNumber('" 
				+ boName // BO编号
				+ "','" + boItemModel.getName()
				+ "'," + "'" + this.getI18NValue(UIContext, boItemModel.getTitle()) // 字段名称
				+ "'," + Html.encodeForJSON(configJson.toString()) // 控件配置项
				+ ",cellvalue, record)\n";
	}
}
