/*
 * Builds the HTML for a dictionary option grid: the header cells, a colgroup and one table row per
 * data record. Field definitions come from the dictionary's XML file, and business-object item
 * data comes from BOCache or from a lookup on the dictionary's SQL. The header and the colgroup
 * each start with a fixed 20px column for the row's radio button, then add one entry per visible
 * field, so they line up with the cells getGridRow writes. getGridRow formats each field value for
 * display. It also gathers the values of fields that have a target name into a JSON array for the
 * row's onclick getValue call and into a separator-joined string stored as the radio button's
 * value.
 */
package com.evvalio.bpms.commons.dictionary.impl.optiongrid;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.dictionary.core.AbstractDictionaryObject;
import com.evvalio.bpms.commons.dictionary.core.DictionaryContext;
import com.evvalio.bpms.commons.dictionary.core.base.DataResult;
import com.evvalio.bpms.commons.dictionary.model.DictFieldModel;
import com.evvalio.bpms.commons.dictionary.model.DictModel;
import com.evvalio.bpms.commons.dictionary.model.QueryModel;
import com.evvalio.bpms.commons.dictionary.util.Xml2DictUtil;
import com.evvalio.bpms.commons.dictionary.util.XmlUtil;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jodd.util.StringUtil;

import org.dom4j.Document;

/**
 * Option-grid dictionary renderer that relies on the inherited context for the app id, XML file,
 * BO id and current user.
 */
public class CommonDictionaryImpl extends AbstractDictionaryObject {

	public CommonDictionaryImpl(DictionaryContext context) {
		super(context);
	}

	/**
	 * Delegates unchanged to the base page builder.
	 */
	@Override
	public String getMainPage(String uiConfig,boolean isFuzzySearch,String runModel,Map<String, String> custom) {
		return super.getMainPage(uiConfig,isFuzzySearch,runModel,custom);
	}

	@Override
	public String getHeader() {
		StringBuilder thead = new StringBuilder();
		Document doc = XmlUtil.read(context.getAppId(), context.getXmlFile(), true);
		List<DictFieldModel> fields = Xml2DictUtil.parserField(doc);

		BOModel boModel = BOCache.getInstance().getModel(context.getBoId());
		List<BOItemModel> boItems = null;
		if (boModel != null) {
			boItems = boModel.getBoItems();
		}
		// Empty leading cell sized to match the radio-button column in every row.
		thead.append("<td style='width:20px;padding-left: 10px;'><div style='width:20px'>&nbsp;</div></td>\n");
		if (fields.size() > 0) {
			for (DictFieldModel model : fields) {
				if (!model.isHidden()) {
					String width = model.getWidth();
					// A bare number becomes pixels ("120" -> "120px"), a percentage is kept, and
					// an empty width produces "width:;".
					if (UtilString.isEmpty(width)) {
						width = "";
					} else if (width.indexOf("%") == -1) {
						width = width + "px";
					}
					// The column title is translated for the current user's language before it is
					// written.
					thead.append("<td style='width:").append(width).append(";'>")
							.append("<div style='" + "width:" + width + ";"
									+ "white-space: nowrap;overflow: hidden;text-overflow: ellipsis;" + "'>")
							.append(I18nRes.findValue(context.getAppId(), context.getUserContext().getLanguage(),
									model.getTitle())).append("</div></td>");
				}
			}
		}
		return thead.toString();
	}

	public String getcolGroupHtml() {
		StringBuilder colGroup = new StringBuilder();
		Document doc = XmlUtil.read(context.getAppId(), context.getXmlFile(), true);

		List<DictFieldModel> fields = Xml2DictUtil.parserField(doc);

		BOModel boModel = BOCache.getInstance().getModel(context.getBoId());
		List<BOItemModel> boItems = null;
		if (boModel != null) {
			boItems = boModel.getBoItems();
		}
		// 设置td样式
		colGroup.append("<colgroup>");
		// First column reserves the 20px radio-button slot, matching getHeader and the rows.
		colGroup.append("<col  style='width:20px'>").append("</col>\n");
		if (fields.size() > 0) {
			for (DictFieldModel model : fields) {// 遍历显示字段
				if (!model.isHidden()) {
					String width = model.getWidth();
					// The width is turned into a whole style attribute here, e.g. "80" ->
					// "style='width:80px'"; an empty width leaves the col without a style.
					if (UtilString.isEmpty(width)) {
						width = "";
					} else {
						String cssWidth = width;
						if (width.indexOf("%") == -1) {
							cssWidth = width + "px";
						}
						width = "style='width:" + cssWidth + "'";
					}

					if (boItems != null) {
						for (BOItemModel boItem : boItems) {
							if (model.getTargetName().equals(boItem.getName())) {
								break;
							}
						}
					}
					colGroup.append("<col ").append(width).append("</col>\n");
				}
			}
		}
		// A trailing auto-width column takes up whatever width the fixed columns leave over.
		colGroup.append("<col ").append("style='width:auto;'").append("</col>\n");
		colGroup.append("</colgroup>");
		return colGroup.toString();
	}

	@Override
	public String getGridRow(DataResult dataResult, StringBuilder colGroup, int index, Map<String, String> custom,
			String symbo) {
		StringBuilder row = new StringBuilder();
		// The dictionary model is re-read from XML on each row call.
		DictModel dictModel = Xml2DictUtil.getModel(context.getAppId(), context.getXmlFile(), true);
		List<QueryModel> list = dictModel.getQueryList();
		// Keeps only queries that are shared or owned by the current user, then replaces the
		// model's query list with that filtered copy.
		List<QueryModel> copyList = new ArrayList<QueryModel>();
		for (QueryModel model : list) {
			if (model.isShare() || context.getUserContext().getUID().equals(model.getUser())) {
				copyList.add(model);
			}
		}
		dictModel.setQueryList(copyList);
		List<DictFieldModel> _fields = dictModel.getFieldList();
		String returnVal = "";
		JSONArray ja = new JSONArray();
		String boId = "";
		StringBuilder clickEvent = new StringBuilder();
		StringBuilder td = new StringBuilder();
		// Loops over every field, hidden ones included, so hidden fields can still supply target
		// values.
		for (int i = 0; i < _fields.size(); i++) {
			DictFieldModel model = _fields.get(i);
			boolean isFile = false;
			boolean isHtml = false;
			Object obj = dataResult.getFiledValue(model);
			String value = this.changeObjectToString(obj,model,dictModel);
			String showValue = value;
			// Resolves the BO model from the dictionary's SQL, once per field; a null result skips
			// all file handling.
			BOModel bm = super.getBoModelBySql(dictModel.getData());
			if (bm != null) {
				for (BOItemModel mmo : bm.getBoItems()) {
					if (mmo.getName().equalsIgnoreCase(model.getName())) {
						// For a file-storage item, the row ID is read once and cached in boId, and
						// the stored detail replaces the value. The display becomes an openHTML
						// link whose arguments are escaped for a single-quoted JS string; isHtml
						// keeps this link from being HTML-escaped later.
						if (mmo.isFileStorage()) {
							if ("".equals(boId)) {
								boId = (String) dataResult.getFiledValue("ID");
							}
							Object oval = SDK.getBOAPI().query(bm.getName(), true).detailByField(boId, mmo.getName());
							value = oval != null ? (String)oval : value;
							showValue = "<a onclick=\"openHTML('"+toJsAttrString(bm.getName().trim().toUpperCase())+"','"+toJsAttrString(boId)+"','"+toJsAttrString(mmo.getName())+"');return false;\">详细信息</a>";
							isHtml = true;
						}
						// File components store several names joined by "@@@@"; they are shown
						// comma-separated, e.g. "a.pdf@@@@b.pdf" -> "a.pdf,b.pdf".
						if (mmo.getComponentId().equals("AWSUI.File")) {
							if ("".equals(boId)) {
								boId = (String) dataResult.getFiledValue("ID");
							}
							isFile = true;
							showValue = value != null ? value.replaceAll("@@@@", ",") : value;
						}
					}
				}
			}
			
			// Keeps the raw value before the display substitutions, because target output must not
			// carry <br> or the added leading zero.
			String targetValue = value;
			if (value == null) {
				value = " ";
			}

			value = new UtilString(value).replace("\n", "<br>");
			value = new UtilString(value).replace("__eol__", "<br>");

			// A leading decimal point gets a zero, e.g. ".5" -> "0.5".
			if (value.indexOf(".") == 0) {
				value = "0" + value;
			}

			// For date fields with a non-empty value, a midnight time is removed, then each ".0"
			// is removed, applied to both the value and the text shown.
			if ("日期".equals(model.getNameType())) {
				if (!UtilString.isEmpty(obj)) {
					if (value.lastIndexOf("00:00:00") > 0) {
						showValue = new UtilString(value).replace("00:00:00", "").trim();
						value = new UtilString(value).replace("00:00:00", "").trim();
					}
				}
			}
			if ("日期".equals(model.getNameType())) {
				if (!UtilString.isEmpty(obj)) {
					if (value.lastIndexOf(".0") > 0) {
						showValue = new UtilString(value).replace(".0", "").trim();
						value = new UtilString(value).replace(".0", "").trim();
					}
				}
			}

			boolean isWrap = dictModel.isWordWrap();
			String wrapCss = "";
			if (!model.isHidden()) {
				String cssWidth = "";
				// A width without "%" gets "px". A width with "%" after its first character is
				// kept. A width starting with "%" leaves cssWidth empty.
				if (model.getWidth().indexOf("%") == -1) {
					cssWidth = model.getWidth() + "px";
				} else if (model.getWidth().indexOf("%") > 0) {
					cssWidth = model.getWidth();
				}
				if (!isWrap) {
					wrapCss = "width:" + cssWidth + ";" + "white-space: nowrap;overflow: hidden;text-overflow: ellipsis;";
				} else {
					wrapCss = "width:" + cssWidth + ";";
				}

				// An empty value shows a single space; otherwise the display text is translated.
				showValue = UtilString.isEmpty(value) ? " "
						: I18nRes.findValue(context.getAppId(), context.getUserContext().getLanguage(), showValue);
				if (!isHtml) {
					showValue = Html.htmlEscape(showValue);
				}
				
				// The tooltip is dropped when the text holds markup (the file link), and
				// apostrophes are encoded because the title attribute is single-quoted.
				String title = showValue.contains("<")?"":showValue.replace("'", "&#39;");
				
				// A tooltip is added only when wrapping is off, because then the ellipsis can hide
				// text.
				td.append("<td  style='width:" + cssWidth + ";' ")
						.append(UtilString.isEmpty(value) ? "" : isWrap ? "" : "title='"+title+"'").append(">")
						.append("<div style='" + wrapCss + "'>").append(showValue).append("</div>").append("</td>")
						.append("\n");

			}

			// Fields with a target name start again from the raw value, with null turned into ""
			// instead of a space.
			if (!model.getTargetName().equals("")) {
				value = targetValue;
				if (value == null) {
					value = "";
				}
				value = new UtilString(value).replace("__eol__", "<br>");
				// Non-empty target dates are re-formatted from the original object, which must
				// therefore be a Date at this point.
				if ("日期".equals(model.getNameType())) {
					if (!UtilString.isEmpty(value)) {
						value = UtilDate.datetimeFormat((Date) obj);
					}
				}
				if ("日期".equals(model.getNameType())) {
					if (!UtilString.isEmpty(obj)) {
						if (value.lastIndexOf(".0") > 0) {
							showValue = new UtilString(value).replace(".0", "").trim();
							value = new UtilString(value).replace(".0", "").trim();
						}
					}
				}
				clickEvent.append("_P_").append(value).append("')");
				ja.add(value);
			}

			// Target values are joined with the symbo separator; each one is added with a
			// separator in front, so the string starts with it.
			if (!StringUtil.isEmpty(model.getTargetName())) {
				returnVal = returnVal + symbo + value;
			}
		}

		// Missing customField or customVal entries are passed to getValue as empty strings.
		String customField = custom.get("customField") == null ? "" : custom.get("customField");
		String customVal = custom.get("customVal") == null ? "" : custom.get("customVal");
		
		// The JSON array is written as it is: toHtmlJSEvent encodes the whole call for the
		// double-quoted onclick attribute, so the values come back unchanged when it is decoded.
		String click = Html.toHtmlJSEvent("onclick", "getValue", 
				new Object[] { 
						Html.toJSObj(ja), 
							!UtilString.isEmpty(context.getIsGrid()),
								customField,
								customVal,
									Html.toJSObj("this"),
										Html.toJSObj("event") });

		
		// boId stays empty unless a file field set it from the row's ID column.
		row.append("<tr style='cursor:pointer;'  boId='").append(toAttrString(boId)).append("' ").append(click).append("")
				.append(">\n");
		// Drops the leading separator, e.g. symbo "|" turns "|a|b" into "a|b".
		if (!UtilString.isEmpty(returnVal) && returnVal.startsWith(symbo)) {
			returnVal = returnVal.substring(1, returnVal.length());
		}
		
		// After attribute encoding, quotes are also turned into entities because the radio value
		// is single-quoted.
		returnVal = Html.encodeForHTMLAttribute(returnVal);
		
		returnVal = returnVal.replaceAll("\"", "&quot;").replaceAll("'", "&#39;");
		
		row.append("<td  style='width:20px;padding-left: 10px;'>")
				.append("<input  type=radio class=awsui-radio  name=radio value='").append(returnVal)
				.append("'></td>\n").append("");
		row.append(td);
		row.append("</tr>\n");
		return row.toString();
	}

	/**
	 * String.valueOf turns null into the text "null" before encoding.
	 */
	private static String toAttrString(String s) {
		return Html.encodeForHTMLAttribute(String.valueOf(s));
	}

	/**
	 * Backslashes are doubled before quotes are escaped, so the added escapes are not doubled
	 * again (O'Brien -> O\'Brien). The result is then HTML-attribute encoded for the double-quoted
	 * onclick.
	 */
	private static String toJsAttrString(String s) {
		return toAttrString(String.valueOf(s).replace("\\", "\\\\").replace("'", "\\'"));
	}

	/**
	 * Simpler cell builder with no BO lookup, tooltip or file handling.
	 */
	@Deprecated
	public String getInnerTable(List<DictFieldModel> _fields, DataResult dataResult, DictModel dictModel) {
		boolean isWrap = dictModel.isWordWrap();
		String wrapCss = "";
		StringBuffer td = new StringBuffer();
		for (int i = 0; i < _fields.size(); i++) {
			DictFieldModel model = _fields.get(i);
			Object obj = dataResult.getFiledValue(model);
			// Null values become "" here, so the space fallback below is never reached.
			String value = obj == null ? "" : String.valueOf(obj);

			if (value == null) {
				value = " ";
			}
			value = new UtilString(value).replace("\n", "<br>");
			value = new UtilString(value).replace("__eol__", "<br>");
			if ("日期".equals(model.getNameType())) {
				// Date values are parsed and re-formatted in the standard datetime form.
				value = UtilDate.datetimeFormat(UtilDate.parseDatetime(value));
			}

			if (value.indexOf(".") == 0) {
				value = "0" + value;
			}
			if (!model.isHidden()) {
				String cssWidth = "";
				if (model.getWidth().indexOf("%") == -1) {
					cssWidth = model.getWidth() + "px";
				} else if (model.getWidth().indexOf("%") > 0) {
					cssWidth = model.getWidth();
				}
				if (!isWrap) {
					
					wrapCss = "width:" + cssWidth + ";" + "white-space: nowrap;overflow: hidden;text-overflow: ellipsis;";
				} else {
					wrapCss = "width:" + cssWidth + ";";
				}

				// Angle brackets are escaped by hand before translation; ">" becomes "&gt; " with
				// a trailing space.
				value = UtilString.isEmpty(value) ? " " : value.replaceAll("<", "&lt;").replaceAll(">", "&gt; ");
				td.append("<td  style='width:" + cssWidth + ";'>").append("<div style='" + wrapCss + "'>")
						.append(I18nRes.findValue(context.getAppId(), context.getUserContext().getLanguage(), value))
						.append("</div>").append("</td>").append("\n");

			}

		}
		return td.toString();
	}
}
