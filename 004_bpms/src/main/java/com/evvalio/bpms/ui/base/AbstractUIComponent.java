/*
 * Provides the base behaviour for form field controls, rendering each field as hidden, readonly or
 * configuration HTML from a UIContext that carries the business-object item, form, user and
 * process data. getConfigJson is the central step. It parses the item's component settings, runs
 * at-expressions when a process instance exists, and adds column metadata, display-rule values and
 * dictionary details. getReadonlyUI and subclasses then read that result. getReadonlyUI writes a
 * hidden input with the raw value, then a label with the localized display value, which may be
 * wrapped in links to a URL or a related form record. The mobile helpers choose an attachment
 * preview URL through optional add-on apps and fall back to a download link.
 */
package com.evvalio.bpms.ui.base;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.dictionary.model.DictFieldModel;
import com.evvalio.bpms.commons.dictionary.model.DictModel;
import com.evvalio.bpms.commons.dictionary.util.Xml2DictUtil;
import com.evvalio.bpms.commons.dictionary.util.XmlUtil;
import com.evvalio.bpms.commons.formfile.FormFileUtil;
import com.evvalio.bpms.commons.formfile.dao.FormFileDao;
import com.evvalio.bpms.commons.formfile.model.delegate.FormFile;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemDisplayModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.engine.FormEngineContext;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.ui.helper.UIDBSourceUtil;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jodd.util.URLDecoder;

import org.dom4j.Document;

public abstract class AbstractUIComponent implements UIComponent {

	/**
	 * File endings that matchExt accepts for online preview; each is tested with endsWith against
	 * the lowercased file name.
	 */
	private static String[] exts = { ".doc", ".docx", ".xls", ".xlsx", ".wps", ".rtf", ".ppt", ".pptx", ".dps", ".pdf", ".txt", ".java", ".js", ".css", ".sh", ".bat", ".html", ".htm",
			".jpg", ".png", ".bmp", ".gif", "jpeg" };
	/**
	 * Set by the constructor or setContext; getInnerHtml, getValueByKey and
	 * getEditGridDisplayValue read this field rather than any context passed to them.
	 */
	private UIContext context = null;
	/**
	 * Holds one function body, and stays an empty string until addFunction is called.
	 */
	private String function = "";

	public AbstractUIComponent(UIContext context) {
		this.context = context;
	}

	/**
	 * Delegates device detection to FormEngineHelper; it is static so helpers such as
	 * isMobilePortal can call it without an instance.
	 */
	public static boolean isMobile(UserContext userContext) {
		return FormEngineHelper.getInstance().isMobileDevice(userContext);
	}

	public UIContext getContext() {
		return context;
	}

	public void setContext(UIContext context) {
		this.context = context;
	}

	public String getFunction() {
		return this.function;
	}

	/**
	 * Only the body is kept: fnName is not stored, and each call replaces the previous body, so
	 * getFunction returns the last body passed.
	 */
	public void addFunction(String fnName, String fnBody) {
		this.function = fnBody;
	}

	/**
	 * True only when the form has a sheet display entry for this field that hides the field and
	 * still marks its value as used; a missing entry gives false. The context must have a master
	 * form item model, because its id is read directly.
	 */
	protected boolean isUseValue(UIContext context) {
		BOItemModel boItemModel = context.getBoItemModel();
		FormItemDisplayModel formItemDisplayModel = FormCache.getInstance().getSheetDisplayByFieldName(context.getMasterFormItemModel().getId(), boItemModel.getName());
		boolean isUseValue = formItemDisplayModel == null ? false : !formItemDisplayModel.isDisplay() && formItemDisplayModel.isUseValue();
		return isUseValue;
	}

	/**
	 * Inverts FormEngineHelper's modify check for the current user task and form, so true means
	 * the field data cannot be edited.
	 */
	protected boolean isFormDataReadonly(UIContext context) {
		FormModel formModel = context.getFormModel();
		UserTaskModel userTaskModel = context.getUserTaskModel();
		boolean isFormDataModify = FormEngineHelper.getInstance().isFormDataModify(userTaskModel, formModel);
		return !isFormDataModify;
	}

	@Override
	public String getConfigWebPage(UIContext context) {
		return getCommonConfigWebPage(context, new HashMap<String, Object>());
	}

	/**
	 * Fills the caller's map in place with the session id, the shared URL-setting fragment and the
	 * JSON-encoded component setting, then merges the template that getTemplateName picks for the
	 * subclass. An empty setting becomes "{}" so the template always receives a JSON object. These
	 * three keys overwrite any values the caller already put under the same names.
	 */
	protected String getCommonConfigWebPage(UIContext context, Map<String, Object> macroLibraries) {
		BOItemModel boItemModel = context.getBoItemModel();
		String componentSetting = UtilString.isEmpty(boItemModel.getComponentSetting()) ? "{}" : boItemModel.getComponentSetting();
		Map<String, Object> macro = new HashMap<String, Object>();
		// The common fragment is merged with an empty macro map, so it carries no per-field
		// values.
		String commonHtm = HtmlPageTemplate.merge("_bpm.platform", "console.m.ui.design.common.url.setting.htm", macro);
		macroLibraries.put("sid", context.getUserContext().getSessionId());
		macroLibraries.put("commonHtm", commonHtm);
		macroLibraries.put("componentSetting", Html.encodeForJSON(componentSetting));
		return HtmlPageTemplate.merge("_bpm.platform", getTemplateName(context), macroLibraries);
	}

	/**
	 * Builds attribute text for an input element, starting from the item's extend code and adding
	 * class, disabled, readonly and placeholder attributes. Both checks are case-insensitive
	 * substring matches, so "Disabled" sets the disable flag and "READONLY" sets readonly.
	 * Example: a PC request with no such words and pcClass "txt" adds " class='txt' " and then the
	 * placeholder.
	 */
	protected String getInnerHtml(JSONObject config, BOItemModel boItemModel, String pcClass, String mobileClass, boolean isMobile, boolean readonly) {
		StringBuilder innerHtml = new StringBuilder(boItemModel.getComponentExtendCode());
		String innerClass = "";
		boolean isDisabled = false;
		boolean isReadonly = false;
		if (innerHtml.toString().toLowerCase().indexOf("disable") > -1) {
			isDisabled = true;
		}
		if (innerHtml.toString().toLowerCase().indexOf("readonly") > -1) {
			isReadonly = true;
		}
		if (isMobile) {
			if (isDisabled) {
				innerClass = " class='mui-disable " + mobileClass + "' ";
			} else {
				innerClass = " class='" + mobileClass + "' ";
			}
		} else {
			if (isDisabled) {
				innerClass = " class='disable " + pcClass + "' ";
			} else {
				innerClass = " class='" + pcClass + "' ";
			}
		}
		// A disabled field gets both the disable CSS class chosen above and the HTML disabled
		// attribute.
		if (isDisabled) {
			innerClass = innerClass + " disabled='disabled' ";
		}
		if (isReadonly) {
			innerClass = innerClass + " readonly='readonly'";
		}
		innerHtml.append(innerClass);
		// The placeholder is added only for editable rendering; it is localized, then
		// attribute-encoded, and a missing config key gives an empty placeholder.
		if (!readonly) {
			String placeholder = config.getString("placeholder") == null ? "" : config.getString("placeholder");
			placeholder = getI18NValue(context, placeholder);
			innerHtml.append(" placeholder=\"").append(Html.encodeForHTMLAttribute(placeholder)).append("\"");
		}
		return innerHtml.toString();
	}

	/**
	 * 获取UI内容,默认为上下文中的Value值,子类可根据业务情况重载本函数，以实现只读展现，如：datetime,在查看表单时，只读状态下，应转换成yyyy-MM-dd hh:mm:ss形式
	 * 
	 * <pre>
	 * 默认直接输出上下文中的值
	 * </pre>
	 * 
	 * @param context
	 *            UI控件上下文
	 * @return 只读UI形式内容
	 */
	@Override
	public String getReadonlyUI(UIContext context) {
		return getReadonlyUI(context, context.getValue());
	}

	/**
	 * Delegates with the display rule applied by default.
	 */
	public String getReadonlyUI(UIContext context, String value) {
		return getReadonlyUI(context, value, true);
	}

	/**
	 * The hidden input is written first so the raw value is always posted with the form, and the
	 * visible text follows inside a label whose id is the item name plus "_Readonly". The
	 * isApplyDisplayRule flag is not read in this method body.
	 */
	public String getReadonlyUI(UIContext context, String value, boolean isApplyDisplayRule) {
		boolean isMobile = isMobile(context.getUserContext());
		StringBuilder html = new StringBuilder();
		html.append(getHiddenUI(context));
		BOItemModel boItemModel = context.getBoItemModel();
		JSONObject configJson = getConfigJson(boItemModel, context);
		String showValue = "";
		// When evalHtml is "1" the display value is output as raw HTML; otherwise it is escaped.
		if (configJson.containsKey("evalHtml") && "1".equals(configJson.getString("evalHtml"))) {
			showValue = FormEngineHelper.getInstance().getBoItemDisplayValue(context.getUserContext(), context.getFormModel().getAppId(), context.getBoItemModel(), value);
		} else {
			showValue = Html.escape(FormEngineHelper.getInstance().getBoItemDisplayValue(context.getUserContext(), context.getFormModel().getAppId(), context.getBoItemModel(), value));
		}
		html.append("<label id='").append(context.getBoItemModel().getName()).append("_Readonly'>");
		// getValueByKey keeps the display value when it is non-empty and differs from the raw
		// context value; otherwise it falls back to getEditGridDisplayValue, which subclasses may
		// override.
		showValue = getValueByKey(context.getFormEngineContext(), showValue);
		String appId = "";
		// The app id used for localization comes from the process definition when a process
		// instance exists, otherwise from the form, and stays empty if neither is present.
		if (context.getProcessInstance() != null) {
			String processDefId = context.getProcessInstance().getProcessDefId();
			ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processDefId);
			appId = pd.getAppId();
		} else if (context.getFormModel() != null) {
			appId = context.getFormModel().getAppId();
		}
		showValue = I18nRes.findValue(appId, showValue);
		// An empty value becomes &nbsp; so the label keeps its height; the link and multi-value
		// checks below compare against this marker to skip rendering.
		if (UtilString.isEmpty(showValue)) {
			showValue = "&nbsp;";
		}
		boolean hasRelateForm = false;
		// boUrlFormData controls linking: hrefSelVal "nothing" turns it off, "setUrl" links to a
		// URL built by an at-expression, and any other value links to a related form record.
		if (configJson.containsKey("boUrlFormData") && !"&nbsp;".equals(showValue)) {
			String urlFormDataStr = configJson.getString("boUrlFormData");
			if (!UtilString.isEmpty(urlFormDataStr)) {
				JSONObject urlFormData = JSONObject.parseObject(urlFormDataStr);
				String hrefSelVal = urlFormData.getString("hrefSelVal");
				if (!"nothing".equals(hrefSelVal)) {
					if ("setUrl".equals(hrefSelVal)) {
						hasRelateForm = true;
						String url = SDK.getRuleAPI().executeAtScript(urlFormData.getString("urlVal"), context);
						String target = urlFormData.getString("winPosition");
						// Unless a side bar is requested, mobile uses the client gotoRelateForm
						// handler and PC opens the URL in a new tab; the side bar passes the
						// URL-decoded, HTML-encoded bar title and the bar width to the handler.
						if(!"sideBarWin".equals(target)) {
							if (isMobile) {
								html.append("<a style='color:#3a8edf;cursor:pointer;' ").append(
										Html.toHtmlJSEvent("onClick", "AWSFormUI.gotoRelateForm", new Object[] { "", "", "", "", url, "", "", Boolean.valueOf(isMobile), Boolean.valueOf(false) }))
										.append(">");
							}else{
								html.append("<a style='color:#3a8edf;cursor:pointer;' target='_blank' href='").append(Html.encodeForHTMLAttribute(url)).append("'>");
							}
						}else {
							String barTitle = urlFormData.getString("barTitle");
							String barWidth = urlFormData.getString("barWidth");
							html.append("<a style='color:#3a8edf;cursor:pointer;' ")
								.append(Html.toHtmlJSEvent("onClick", "AWSFormUI.gotoRelateForm", new Object[] { "", "", "", "", url,Html.encodeForHTML(URLDecoder.decode(barTitle)),barWidth, Boolean.valueOf(isMobile), Boolean.valueOf(false) }))
								.append(">");
						}
						html.append(showValue).append("</a>");
					} else {
						// In the related-form branch fieldVal starts as this field's raw value and
						// may be replaced by another field's value or by a script result.
						String fieldVal = value;
						String formDefId = urlFormData.getString("formModelId");
						String sourceField = urlFormData.getString("sourceFieldVal");
						boolean isCurrentField = true;
						if (sourceField != null) {
							hasRelateForm = true;
							// "$[NAME]" names a field: removing two leading characters and one
							// trailing character gives NAME, so "$[AMOUNT]" becomes "AMOUNT". If
							// it names another field, or this field's value is empty, the value is
							// read from the form's BO data instead.
							if (sourceField.startsWith("$[")) {
								sourceField = sourceField.substring(2, sourceField.length() - 1);
								if (!sourceField.equals(context.getBoItemModel().getName()) || "".equals(fieldVal)) {
									FormEngineContext formEngine = context.getFormEngineContext();
									BO boData = formEngine.getBoData();
									isCurrentField = false;
									if (boData != null) {
										fieldVal = ((String) boData.get(sourceField));
									}
									// When the field is not found, a marker string built from the
									// field name is used so the link still renders.
									if (fieldVal == null) {
										fieldVal = "error_not_find_" + sourceField;
									}
								}
							} else {
								fieldVal = SDK.getRuleAPI().executeAtScript(sourceField, context);
							}
							String boItemDefId = boItemModel.getId();
							// For non-Text components on the current field that have a separator,
							// each separated display part gets its own link, keyed by the raw
							// value at the same index. Example: display "A;B", raw "1;2",
							// separator ";" gives two links that pass "1" and "2"; any extra
							// display parts get an empty key.
							if (!"AWSUI.Text".equals(boItemModel.getComponentId()) && isCurrentField && configJson.containsKey("separator")) {
								String separator = configJson.getString("separator");
								// ComboBox values joined with commas are rejoined with the
								// configured separator, so the display and raw arrays split the
								// same way.
								if ("AWSUI.ComboBox".equals(boItemModel.getComponentId()) && showValue.contains(",")) {
									showValue = showValue.replaceAll(",", separator);
									fieldVal = fieldVal.replaceAll(",", separator);
								}
								String[] showValArr = new String[]{};
								String[] fieldValArr = new String[]{};
								// "|" is a regex metacharacter, so it is escaped here; any other
								// separator is passed to split as a regex just as it is given.
								if ("|".equals(separator)) {
									showValArr = showValue.split("\\|");
									fieldValArr = fieldVal.split("\\|");
								} else {
									showValArr = showValue.split(separator);
									fieldValArr = fieldVal.split(separator);
								}
								for (int m = 0; m < showValArr.length; m++) {
									String fieldValue = "";
									if (m < fieldValArr.length) {
										fieldValue = fieldValArr[m];
									}
									html.append("<a style='color:#3a8edf;cursor:pointer;' ")
											.append(Html.toHtmlJSEvent("onClick", "AWSFormUI.gotoRelateForm", new Object[] { boItemModel.getBoModelId(), formDefId, URLEncoder.encode(fieldValue), boItemDefId, "", "", "",
													Boolean.valueOf(isMobile), Boolean.valueOf(true) }))
											.append(">");
									// The separator is placed inside every link except the last,
									// so the joined text reads like the original value.
									if (m < showValArr.length - 1) {
										html.append(showValArr[m]).append(separator).append("</a>");
									} else {
										html.append(showValArr[m]).append("</a>");
									}
								}
							} else {
								html.append("<a style='color:#3a8edf;cursor:pointer;' ").append(
										Html.toHtmlJSEvent("onClick", "AWSFormUI.gotoRelateForm", new Object[] { boItemModel.getBoModelId(), formDefId, URLEncoder.encode(fieldVal), boItemDefId, "", "", "",
												Boolean.valueOf(isMobile), Boolean.valueOf(false) })).append(">");
								html.append(showValue).append("</a>");
							}
						}
					}
				}
			}
		}
		// Without a related link, multiple="true" renders each part as a grey chip, splitting on
		// the configured separator or on "," when none is set.
		if (!hasRelateForm) {
			String multiple = configJson.getString("multiple");
			String separator = UtilString.isNotEmpty(configJson.getString("separator"))?configJson.getString("separator"):",";
			if (!"&nbsp;".equals(showValue) && "true".equals(multiple)) {
				String[] showValueArr = null;
				if (separator.equals("|")) {
					showValueArr = showValue.split("\\|");
				} else {
					showValueArr = showValue.split(separator);
				}
				for (int i = 0; i < showValueArr.length; i++) {
					html.append("<label style='padding: 0px 0 0px 6px;border-radius: 3px;margin: 0px 3px 1px 0;display:inline-block;background-color:#E4E4E4;padding-right: 3px;border-color: #eee;'>");
					html.append(showValueArr[i]);
					html.append("</label>");
				}
			} else {
				html.append(showValue);
			}
		}
		html.append("</label>");
		// Mobile and PC receive the same markup.
		if (isMobile) {
			StringBuilder mobile = new StringBuilder();
			mobile.append(html.toString());
			return mobile.toString();
		}
		return html.toString();
	}

	/**
	 * 获取隐藏域UI内容
	 * 
	 * <pre>
	 * 被隐藏规则限制或只读控件时，不加载本控件的内容，只输出隐藏域
	 * </pre>
	 */
	@Override
	public String getHiddenUI(UIContext context) {
		return getHiddenUI(context, context.getValue());
	}

	/**
	 * Name and id are both set to the item name so form posting and scripts can find the input;
	 * only the value is attribute-encoded.
	 */
	public String getHiddenUI(UIContext context, String value) {
		BOItemModel boItemModel = context.getBoItemModel();
		StringBuilder html = new StringBuilder();
		html.append("<input type=\"hidden\" name=\"").append(boItemModel.getName()).append("\" id=\"").append(boItemModel.getName()).append("\"");
		html.append(" componentId='").append(boItemModel.getComponentId()).append("' value=\"").append(Html.encodeForHTMLAttribute(value)).append("\"/>");
		return html.toString();
	}

	/**
	 * Resolves the app id the same way as getReadonlyUI. At-expressions are evaluated only when a
	 * process instance exists: first the barTitle inside boUrlFormData, then the whole setting
	 * string, with the "!@" escape turned into "@" before evaluation. XCode components whose
	 * setting is a sequence expression are not evaluated here.
	 */
	@Override
	public JSONObject getConfigJson(BOItemModel boItemModel, UIContext context) {
		String appId = "";
		if (context.getProcessInstance() != null) {
			String processDefId = context.getProcessInstance().getProcessDefId();
			ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processDefId);
			appId = pd.getAppId();
		} else if (context.getFormModel() != null) {
			appId = context.getFormModel().getAppId();
		}
		String componentSetting = boItemModel.getComponentSetting();
		JSONObject tempObj = new JSONObject();
		String newBarTitle = "";
		if (context.getProcessInstance() != null) {
			if (!UtilString.isEmpty(componentSetting) && !"\"\"".equals(componentSetting)) {
				tempObj = UtilSerialize.parseObject(componentSetting);
				if (tempObj.containsKey("boUrlFormData")) {
					JSONObject boUrlFormData = tempObj.getJSONObject("boUrlFormData");
					if (boUrlFormData.containsKey("barTitle")) {
						String barTitle = boUrlFormData.getString("barTitle");
						if (barTitle.contains("@")) {
							newBarTitle = Html.encodeForHTML(SDK.getRuleAPI().executeAtScript(barTitle.replace("!@", "@"), context));
							boUrlFormData.put("barTitle", newBarTitle);
							tempObj.put("boUrlFormData", boUrlFormData);
							componentSetting = tempObj.toString();
						}
					}
				}
			}
			if (!("AWSUI.XCode".equals(boItemModel.getComponentId()) && FormEngineHelper.getInstance().isSequenceExp(componentSetting))) {
				if (componentSetting.toLowerCase().indexOf("!@") > -1) {
					componentSetting = SDK.getRuleAPI().executeAtScript(componentSetting.replace("!@", "@"), context);
				}else{
					componentSetting = SDK.getRuleAPI().executeAtScript(componentSetting,context);
				}
			}
		}
		JSONObject object = null;
		if (!UtilString.isEmpty(componentSetting) && !"\"\"".equals(componentSetting)) {
			object = UtilSerialize.parseObject(componentSetting);
		} else {
			object = new JSONObject();
		}
		// SQL held in a data object, including rootSql, is Base64-encoded before the configuration
		// is returned.
		if (object.containsKey("data")) {
			Object data = object.get("data");
			if (data instanceof JSONObject) {
				JSONObject jsonDataObj = (JSONObject) data;
				if (jsonDataObj.containsKey("sql")) {
					jsonDataObj.put("sql", UIDBSourceUtil.encodeSqlToBase64(jsonDataObj.getString("sql")));
				}
				if (jsonDataObj.containsKey("rootSql")) {
					jsonDataObj.put("rootSql", UIDBSourceUtil.encodeSqlToBase64(jsonDataObj.getString("rootSql")));
				}
			}
		}
		BOModel boModel = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		if (boModel != null) {
			object.put("boDefId", boModel.getId());
		}
		object.put("boItemId", boItemModel.getId());
		object.put("columnType", boItemModel.getColumnType());
		object.put("isNullable", Boolean.valueOf(boItemModel.isNullable()));
		// A "precision,scale" length splits into integer digits and decimals: "10,2" gives length
		// 8, decimalDigits "2" and lengthStr "10,2". A plain length is copied unchanged.
		if (boItemModel.getLength().indexOf(",") > -1) {
			String[] len = boItemModel.getLength().split(",");
			object.put("length", Integer.valueOf(Integer.parseInt(len[0]) - Integer.parseInt(len[1])));
			object.put("decimalDigits", len[1]);
			object.put("lengthStr", boItemModel.getLength());
		} else {
			object.put("length", boItemModel.getLength());
		}
		// The placeholder is localized with the app id resolved above.
		String placeholder = object.getString("placeholder");
		placeholder = I18nRes.findValue(appId, placeholder);
		object.put("placeholder", placeholder);
		String displayRule = "";
		if (!UtilString.isEmpty(context.getBoItemModel())) {
			displayRule = context.getBoItemModel().getDisplayRule();
		}
		JSONObject ruleJson = new JSONObject();
		// With a non-empty display rule, displayRule is set to an empty JSON object and
		// displayValue to the formatted current value, or "" when there is no value; without a
		// rule both are empty strings.
		if (false == UtilString.isEmpty(displayRule)) {
			object.put("displayRule", ruleJson);
			if (UtilString.isEmpty(context.getValue())) {
				object.put("displayValue", "");
			} else {
				object.put(
						"displayValue",
						FormEngineHelper.getInstance().getBoItemDisplayValue(context.getUserContext(), context.getFormModel() != null ? context.getFormModel().getAppId() : "",
								context.getBoItemModel(), context.getValue()));
			}
		} else {
			object.put("displayRule", "");
			object.put("displayValue", "");
		}
		// Dictionary components get the title and id of the dictionary XML named under
		// "dictionryName" (the key spelled as the settings use it), looked up under the BO model's
		// app.
		if (boItemModel.getComponentId().equals("AWSUI.GridDictionary") || boItemModel.getComponentId().equals("AWSUI.FlatDictionary")
				|| boItemModel.getComponentId().equals("AWSUI.TreeDictionary")) {
			String xmlName = object.getString("dictionryName");
			if (!UtilString.isEmpty(xmlName)) {
				DictModel dictModel = Xml2DictUtil.getModel(boModel.getAppId(), xmlName, true);
				if (dictModel != null) {
					object.put("dicTitle", dictModel.getTitle());
					object.put("dicId", dictModel.getId());
				}
			}
			// GridDictionary also receives clearField, the pipe-joined target field names from
			// getDictTargetFields, or "" when there is no form or dictionary name.
			if (boItemModel.getComponentId().equals("AWSUI.GridDictionary")) {
				String clearField = "";
				if (context.getFormModel() != null && !UtilString.isEmpty(object.getString("dictionryName"))) {
					clearField = getDictTargetFields(context.getFormModel().getAppId(), object.getString("dictionryName"));
				}
				object.put("clearField", clearField);
			}
		}
		return object;
	}

	@Override
	public String getCustomUIJoinScript(UIContext context) {
		return "";
	}

	@Override
	public Boolean getEditGridUIEditableState(UIContext context, boolean readonly) {
		return null;
	}

	@Override
	public String getEditGridUIEditorFn(UIContext context, boolean readonly) {
		return "";
	}

	@Override
	public String getEditGridUIRenderFn(UIContext context, boolean readonly) {
		return "";
	}

	@Override
	public String getEditGridUIGetEditCellDataFn(UIContext context, boolean readonly) {
		return "";
	}

	/**
	 * Replaces "__eol__" markers and newlines with <br>, formats the value through
	 * FormEngineHelper, and wraps it in the given event prefix and suffix.
	 */
	@Override
	public String getGridDisplayHtmlValue(UIContext context, boolean readonly, String eventStart, String eventEnd) {
		StringBuilder columnHtml = new StringBuilder();
		String currentData = context.getValue();
		columnHtml.append(eventStart);
		currentData = new UtilString(currentData).replace("__eol__", "<br>");
		currentData = new UtilString(currentData).replace("\n", "<br>");
		columnHtml.append(FormEngineHelper.getInstance().getBoItemDisplayValue(context.getUserContext(), context.getFormModel().getAppId(), context.getBoItemModel(),
				currentData));
		columnHtml.append(eventEnd);
		return columnHtml.toString();
	}

	@Override
	public String getEditGridDisplayValue(FormEngineContext formEngineContext) {
		return getContext().getValue();
	}

	/**
	 * Returns showValue when it already differs from the raw value held by the stored context;
	 * otherwise it uses the edit-grid display value.
	 */
	private String getValueByKey(FormEngineContext formEngineContext, String showValue) {
		if(UtilString.isNotEmpty(showValue)&&!showValue.equals(getContext().getValue())) {
			return showValue;
		}
		return getEditGridDisplayValue(formEngineContext);
	}

	@Override
	public String getDWGridDisplayHtml(UserContext uc, BOItemModel boItemModel, ProcessInstance processInst, String value, Map<String, Object> params) {
		return value;
	}

	@Override
	public void execFieldMapping(UserContext uc, ProcessInstance targetProcessInst, BOItemModel sourceBoItemModel, BOItemModel targetBoItemModel, String sourceFieldValue,
			Map<String, Object> params) {
	}

	/**
	 * Derives the template from the class's package, minus the base ui package prefix. Example: a
	 * class in the ui.text subpackage gives "console.m.ui.design.text.htm". A class outside that
	 * package keeps its full package path in the name.
	 */
	protected String getTemplateName(UIContext context) {
		String htmTemplateRootName = "console.m.ui.design.";
		String htmlTemplate = "";
		String className = this.getClass().getName();
		String path = className.substring(0, className.lastIndexOf("."));
		path = path.replace("com.evvalio.bpms.ui.", "");
		htmlTemplate = htmTemplateRootName + path + ".htm";
		return htmlTemplate;
	}

	/**
	 * The tooltip is evaluated as an at-expression, then escaped for HTML.
	 */
	public String getTitle(UIContext context) {
		BOItemModel boItemModel = context.getBoItemModel();
		String title = boItemModel.getTooltip();
		title = SDK.getRuleAPI().executeAtScript(title, context);
		title = Html.escape(title);
		return title;
	}

	/**
	 * Returns the target names of the dictionary XML fields joined by "|", so targets A and B give
	 * "A|B" and no targets gives "". The table name is taken from the dictionary SQL: the first
	 * word after the first FROM, uppercased, then used to look up a BO model. sourceTableId does
	 * not affect the result.
	 */
	public String getDictTargetFields(String appId, String xmlFile) {
		String targetFields = "";
		String sourceTableId = "";
		Document doc = XmlUtil.read(appId, xmlFile, true);
		List<DictFieldModel> fields = Xml2DictUtil.parserField(doc);
		DictModel dictModel = Xml2DictUtil.getModel(appId, xmlFile, true);
		String tableName = "";
		if (dictModel != null) {
			String sql = dictModel.getData();
			if (!UtilString.isEmpty(sql) && sql.toUpperCase().indexOf("FROM") > -1) {
				String str = sql.substring(sql.toUpperCase().indexOf("FROM") + 4, sql.length()).trim();
				tableName = str.substring(0, str.indexOf(" ")==-1?str.length():str.indexOf(" ")).trim().toUpperCase();
			}
		}
		BOModel boModel = null;
		if (!UtilString.isEmpty(tableName)) {
			boModel = BOCache.getInstance().getModelByEntityName(tableName);
		}
		if (fields.size() > 0) {
			if (boModel != null) {
				sourceTableId = boModel.getId();
			}
			for (DictFieldModel model : fields) {
				if(!UtilString.isEmpty(model.getTargetName())) {
					targetFields += "|" + model.getTargetName();
				}
			}
		}
		// Removes the leading "|" left by the loop above.
		if (targetFields.startsWith("|")) {
			targetFields = targetFields.substring(1, targetFields.length());
		}
		return targetFields;
	}

	/**
	 * A field counts as being in a multi-row grid when the extend params contain boRowDataId.
	 */
	public boolean isMultiGrid(UIContext context) {
		boolean isMulti = false;
		if (context.getExtendParams().containsKey("boRowDataId")) {
			isMulti = true;
		}
		return isMulti;
	}
	
	/**
	 * Localizes a value with the process definition's app id, or the form's app id, or an empty id
	 * when neither is present.
	 */
	public String getI18NValue(UIContext context, String value) {
		String appId = "";
		if (context.getProcessInstance() != null) {
			String processDefId = context.getProcessInstance().getProcessDefId();
			ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processDefId);
			appId = pd.getAppId();
		} else if (context.getFormModel() != null) {
			appId = context.getFormModel().getAppId();
		}
		value = I18nRes.findValue(appId, value);
		return value;
	}

	/**
	 * Matches the device type "weixin" or "mobileweb" case-insensitively; a null context gives
	 * false.
	 */
	protected boolean isMobileWeb(UserContext me) {
		return me != null && (me.getDeviceType().equalsIgnoreCase("weixin") || me.getDeviceType().equalsIgnoreCase("mobileweb"));
	}

	/**
	 * Requires a mobile device and a user agent containing the mobile portal token; it reads the
	 * dispatcher request context without a null check.
	 */
	protected boolean isMobilePortal(UserContext me) {
		if (AbstractUIComponent.isMobile(me)) {
			String userAgent = DispatcherRequest.getContext().getUserAgent();
			if (userAgent.toLowerCase().contains("awsmobileportal"))
				return true;
		}
		return false;
	}

	private boolean matchExt(String fileName) {
		for (String ext : exts) {
			if (fileName.toLowerCase().endsWith(ext)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Preview order: the online document add-on if active, otherwise the POI converter for office
	 * and PDF files, otherwise the download URL. mobileFilePreview defaults to true when the
	 * property is unset.
	 */
	protected String getFileUrlForMobile(String fileName, UserContext me, DCContext dcContext) {
		boolean mobileFilePreview = SDK.getAppAPI().getPropertyBooleanValue("_bpm.portal", "mobileFilePreview", true);
		if (mobileFilePreview) {
			if (SDK.getAppAPI().isActive("com.evvalio.apps.addons.onlinedoc")) {
				if (matchExt(fileName)) {
					// Clients whose user agent contains "wxwork" receive the plain download URL
					// instead of a preview.
					if (me.getDeviceType().equals("weixin") && DispatcherRequest.getContext() != null) {
						String ua = DispatcherRequest.getContext().getUserAgent();
						if (ua.contains("wxwork")) {
							return dcContext.getDownloadURL();
						}
					}
					AppAPI appAPI = SDK.getAppAPI();
					String sourceAppId = "_bpm.platform";
					String formFileId = dcContext.getGroupValue();
					FormFile formFielModel = new FormFileDao().queryById(formFileId);
					// The encryption flag comes from the stored form-file record for the dc
					// context's group value.
					boolean isEncrypt = FormFileUtil.getInstance().isEncrypt(formFielModel.getBoItemName(), formFielModel.getBoName());

					Map<String, Object> params = new HashMap<String, Object>();
					params.put("sid", me.getSessionId());
					params.put("fileNameOriginal", fileName);
					params.put("sourceDc", dcContext);
					params.put("isCopy", true);
					params.put("isPrint", false);
					params.put("isEncrypt", isEncrypt);
					params.put("isDownload", false);
					params.put("isShowDefaultToolbar", false);
					ResponseObject responseObject = appAPI.callASLP(appAPI.getAppContext(sourceAppId), "aslp://com.evvalio.apps.addons.onlinedoc/filePreview", params);
					if (responseObject != null) {
						if (responseObject.isOk()) {
							String url = responseObject.get("url").toString();
							if(!UtilString.isEmpty(url)) {
								// A relative "./w…" URL is made absolute: the mobile base URL,
								// then "/r", then the URL without its leading dot, so "./w?x=1"
								// becomes base + "/r/w?x=1".
								if (url.startsWith("./w")) {
									url = SDK.getConfAPI().getMobileUrl() + "/r" + url.substring(1);
								}
								// Mobile portal clients get openNewWebview=true appended.
								return url + (isMobilePortal(me) ? "&openNewWebview=true" : "");
							}
						}
					}
				}
			} else if (SDK.getAppAPI().isActive("com.evvalio.apps.poi.converter")) {
				if (fileName.endsWith(".doc") || fileName.endsWith(".docx") || fileName.endsWith(".ppt") || fileName.endsWith(".pptx") || fileName.endsWith(".xls")
						|| fileName.endsWith(".xlsx")|| fileName.endsWith(".pdf")) {
					String aslp = "aslp://com.evvalio.apps.poi.converter/fileToHTML";
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("dcContext", dcContext.toJson());
					params.put("sid", me.getSessionId());
					ResponseObject ro = SDK.getAppAPI().callASLP(SDK.getAppAPI().getAppContext("com.evvalio.apps.poi.converter"), aslp, params);
					if (ro.isOk()) {
						String url = (String) ro.get("url");
						if(!UtilString.isEmpty(url)) {
							if (url.startsWith("./w")) {
								url = SDK.getConfAPI().getMobileUrl() + "/r" + url.substring(1);
							}
							// The converter path adds the same flag unless the client is mobile
							// web.
							return url + (!isMobileWeb(me) ? "&openNewWebview=true" : "");
						}
					}
				}
			}
		}
		// The fallback download URL gets mobileAttachment=true for non-images, joined with "&"
		// when it already has a query string and "?" otherwise.
		String downloadURL = dcContext.getDownloadURL();
		if (downloadURL.contains("?")) {
			downloadURL += (isImage(fileName) ? "" : "&mobileAttachment=true");
		} else {
			downloadURL += (isImage(fileName) ? "" : "?mobileAttachment=true");
		}
		return downloadURL;
	}

	/**
	 * Case-insensitive check for common image extensions; only these skip the mobileAttachment
	 * flag.
	 */
	protected boolean isImage(String fileName) {
		return fileName.toLowerCase().endsWith(".jpg") || fileName.toLowerCase().endsWith(".png") || fileName.toLowerCase().endsWith(".bmp") || fileName.toLowerCase().endsWith(".gif")
				|| fileName.toLowerCase().endsWith(".jpeg");
	}

	@Override
	public JSONObject getWeixinJSApiList() {
		return null;
	}
	
	/**
	 * Returns the cordova script tag (iOS or Android) when running inside the mobile portal, otherwise an empty string.
	 */
	protected String initCordovaScript(){
		// Without a request context the user agent stays empty, so no script is returned.
		StringBuilder js = new StringBuilder();
		String userAgent = "";
		if (DispatcherRequest.getContext() != null) {
			userAgent = DispatcherRequest.getContext().getUserAgent().toLowerCase();
		}
		if(userAgent.contains("awsmobileportal")){
			// iOS is detected by "iphone os", "ios" or "ipad" in the user agent; any other mobile
			// portal client gets the Android script.
			if (userAgent.indexOf("iphone os") > -1 || userAgent.indexOf("ios") > -1 || userAgent.indexOf("ipad") > -1) {
				js.append("<script type='text/javascript' src='../commons/plug-in/cordova/ios/www/cordova.js'></script>");
			} else {
				js.append("<script type='text/javascript' src='../commons/plug-in/cordova/android/www/cordova.js'></script>");
			}
		}
		return js.toString();
	}

}
