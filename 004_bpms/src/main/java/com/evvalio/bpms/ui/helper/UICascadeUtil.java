package com.evvalio.bpms.ui.helper;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * cascade。 $父ID 通用的替换
 */
public class UICascadeUtil {
	public static final String CASCADE_FORM = "FORM";
	public static final String CASCADE_DIGGER = "DIGGER";
	public static final String CASCADE_XMLDICT = "XMLDICT";
	public static final String REGEX = "\\$([a-zA-Z][0-9a-zA-Z|_|@|#]*)";
	/** encloses the index of a cascade value put in the place of its $field in a SQL */
	public static final String VALUE_MARK = "\u0000";

	/**
	 * Adds value to values and returns its mark, which bindValues turns into a parameter.
	 */
	public static String markValue(String value, List<String> values) {
		values.add(value);
		return VALUE_MARK + (values.size() - 1) + VALUE_MARK;
	}

	/**
	 * Turns each marked cascade value of sql into a parameter, adding its value to params in their
	 * order; a quoted text holding marks, as '%$NAME%', becomes one parameter of that text.
	 */
	public static String bindValues(String sql, List<String> values, List<Object> params) {
		Pattern mark = Pattern.compile(VALUE_MARK + "(\\d+)" + VALUE_MARK);
		Matcher matcher = Pattern.compile("'(?:[^']|'')*'|" + mark.pattern()).matcher(sql);
		StringBuffer bound = new StringBuffer();
		while (matcher.find()) {
			String part = matcher.group();
			if (matcher.group(1) != null) {
				params.add(values.get(Integer.parseInt(matcher.group(1))));
				part = "?";
			} else if (part.contains(VALUE_MARK)) {
				Matcher value = mark.matcher(part.substring(1, part.length() - 1).replace("''", "'"));
				StringBuffer text = new StringBuffer();
				while (value.find()) {
					value.appendReplacement(text, Matcher.quoteReplacement(values.get(Integer.parseInt(value.group(1)))));
				}
				params.add(value.appendTail(text).toString());
				part = "?";
			}
			matcher.appendReplacement(bound, Matcher.quoteReplacement(part));
		}
		return matcher.appendTail(bound).toString();
	}

	/**
	 * Puts the marks of mapValue, whose values are added to values, in the place of fieldName;
	 * bindValues then turns them into parameters.
	 */
	public static String replaceSQL(String sql, String fieldName, String mapValue, List<String> values) {
		if (mapValue == null) {
			mapValue = "";
		}
		if (mapValue.trim().indexOf("|") > -1) {
			sql = replaceSQL$(sql, fieldName.substring(1), mapValue, mapValue.trim().split("\\|"), values);
		} else if (mapValue.trim().indexOf(" ") > -1) {
			sql = replaceSQL$(sql, fieldName.substring(1), mapValue, mapValue.trim().split("\\s"), values);
		} else if (mapValue.trim().indexOf(",") > -1) {
			sql = replaceSQL$(sql, fieldName.substring(1), mapValue, mapValue.trim().split("\\,"), values);
		} else {
			sql = new UtilString(sql).replace(fieldName, markValue(mapValue, values));
		}

		return sql;
	}

	private static String replaceSQL$(String sql, String mark, String mapValue, String[] args, List<String> values) {
		String regex = "((\\w+)\\s*=\\s*('?\\$" + mark + "'?))";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(sql);
		while (matcher.find()) {
			boolean isString = false;
			String cascade = matcher.group();
			if (cascade.indexOf("'") > -1 || cascade.indexOf("\"") > -1) {
				isString = true;
			}
			String field = cascade.split("\\=")[0];
			String value = "(";
			for (int i = 0; i < args.length; i++) {
				if (!(args[i].trim().length() == 0) && !("".equals(args[i].trim()))) {
					value += field + "=" + (isString ? "'" : "") + markValue(args[i], values) + (isString ? "'" : "") + " or ";
				}
			}
			if (args.length > 1) {
				value += field + "=" + (isString ? "'" : "") + markValue(mapValue, values) + (isString ? "'" : "") + " or ";
			}
			value = value.substring(0, value.length() - 4);
			value += ")";
			sql = new UtilString(sql).replace(cascade, value);
		}
		return sql;
	}

	public static String getGridListData(BOItemModel boItemModel, String bindValue, String rowData, UserContext me) {
		JSONArray list = new JSONArray();
		JSONObject row = new JSONObject();

		row.put("SELECT_VALUE", "");
		row.put("SELECT_TITLE", "空");

		list.add(row);
		return "{rows:" + list.toString() + "}";
	}

	/**
	 * 为下拉框组件生成联动字段的 initCascade 脚本。
	 * 
	 * @param boItemModel
	 * @return
	 */
	public static String injectFormCascsdeJS(BOItemModel boItemModel) {
		if ("AWSUI.ComboBox".equals(boItemModel.getComponentId())) {
			String c_setting = boItemModel.getComponentSetting();
			List<String> cascade_fields = matchCascadeFields(c_setting);
			Iterator it = cascade_fields.iterator();
			StringBuilder sb = new StringBuilder();
			while (it.hasNext()) {
				// 哪个字段作为联动的参数
				String fn = ((String) it.next()).substring(1).toUpperCase();
				// 联动的字段
				BOModel boModel = BOCache.getInstance().getModel(boItemModel.getBoModelId());
				BOItemModel cascade = BOCache.getInstance().getBOItemModelByItemName(boModel, fn);
				if (cascade != null)
					sb.append("initCascade('" + CASCADE_FORM + "','" + fn + "','" + cascade.getComponentId() + "','"
							+ boItemModel.getName() + "'," + boItemModel.getId() + ");");
			}
			return sb.toString();
		}
		return "";
	}

	public static String injectDictCascsdeJS(BOItemModel boItemModel, Map condition) {
		if ("AWSUI.ComboBox".equals(boItemModel.getComponentId())) {
			String c_setting = boItemModel.getComponentSetting();
			List<String> cascade_fields = matchCascadeFields(c_setting);
			Iterator it = cascade_fields.iterator();
			StringBuilder sb = new StringBuilder();
			while (it.hasNext()) {
				// 哪个字段作为联动的参数
				((String) it.next()).substring(1).toUpperCase();
			}
			if (sb.length() > 0)
				return "<script type='text/javascript'>" + sb + "</script>";
		}
		return "";
	}

	public static String fireCascadeEvt(String el) {
		return "if(!Ext.isIE){fireEvt(" + el + ",'input');}";
	}

	public static List<String> matchCascadeFields(String text) {
		List<String> fields = new ArrayList<String>();
		String getFormReg = "(?i)getform\\((.*)\\)";
		Pattern getFormPattern = Pattern.compile(getFormReg);
		Matcher getFormMatcher = getFormPattern.matcher(text);
		while (getFormMatcher.find()) {
			fields.add("$" + getFormMatcher.group());
			text = text.replace("$" + getFormMatcher.group(), "");
		}

		String reg = "\\$([a-zA-Z][0-9a-zA-Z|_|@|#]*)";
		Pattern pattern = Pattern.compile(reg);
		Matcher matcher = pattern.matcher(text);
		while (matcher.find()) {
			fields.add(matcher.group());
		}

		return fields;
	}

	public static List<String> matchSwitchFields(String text) {
		List<String> fields = new ArrayList<String>();
		String reg = "\\$\\[.+?\\]";
		Pattern p = Pattern.compile(reg);
		Matcher m = p.matcher(text);
		while (m.find()) {
			fields.add(m.group());
		}
		return fields;
	}

	public static void main(String[] args) {
		System.out.println(matchCascadeFields("select * from ORGUSER where a='$N3' or b = $F4FFF2G"));
	}

}
