/*
 * Reads and writes the per-client JSON maps (pc, mobile, tablet) that a form item keeps for its
 * template file names, themes and color schemes. It also builds template file names, deletes
 * template files, and renders HTML and JSON fragments for the form designer. Client names always
 * pass through normalizeClient, and stored JSON goes through parseJson, so legacy or malformed
 * values become empty objects instead of exceptions. Form, item and BO data are read from
 * FormCache and BOCache. The only side effects are deleting template files, reloading the template
 * cache, and setting the template field of a passed-in FormItemModel.
 */
package com.evvalio.bpms.form.design.util;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.htmlframework.HtmlFormTemplate;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.design.theme.FormThemeModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.base.FormUIManager;
import com.evvalio.bpms.ui.base.UIComponentModel;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表单设计的公共方法。
 *
 * 表单元素（FormItemModel）的模板文件、主题和配色方案都按客户端存成JSON，例如
 * templateFile = {"pc":"订单.htm","mobile":"订单_m.htm","tablet":""}，theme = {"pc":"_bpm.platform"}，
 * scheme = {"pc":"scheme_aws.css"}。模板文件名的后缀：pc为.htm，移动端为_m.htm，平板为_t.htm。
 * 模板中字段的占位符为[#字段名]，子表的占位符为[#Grid序号]。
 */
public class FormDesignUtil {

	public static final String CLIENT_PC = "pc";
	public static final String CLIENT_MOBILE = "mobile";
	public static final String CLIENT_TABLET = "tablet";

	/**
	 * The order pc, mobile, tablet is relied on in two places: it lines up with the three name
	 * arguments in getTemplateFileJSONByProgramType, and it sets key order in getNewThemesJson.
	 * Reordering it changes both.
	 */
	private static final String[] CLIENTS = new String[] { CLIENT_PC, CLIENT_MOBILE, CLIENT_TABLET };

	/**
	 * 按表单标题排序（中文按拼音）
	 */
	public static final Comparator<FormModel> TitleComparator = new Comparator<FormModel>() {
		// A single Collator for the Chinese locale is shared by every comparison, so titles sort
		// by that locale's collation rather than by char code.
		private final Collator collator = Collator.getInstance(Locale.CHINA);

		@Override
		public int compare(FormModel o1, FormModel o2) {
			// Null titles compare as empty strings, so they sort before any non-empty title.
			return collator.compare(o1.getTitle() == null ? "" : o1.getTitle(), o2.getTitle() == null ? "" : o2.getTitle());
		}
	};

	/**
	 * Only static members; never instantiated.
	 */
	private FormDesignUtil() {
	}

	/**
	 * 老的微信端、手机端按移动端处理
	 */
	private static String normalizeClient(String client) {
		// The two legacy names become mobile and an empty value becomes pc. Any other value, such
		// as "tablet" or an unknown name, passes through unchanged and becomes its own JSON key.
		if ("weixin".equals(client) || "mobileweb".equals(client)) {
			return CLIENT_MOBILE;
		}
		return UtilString.isEmpty(client) ? CLIENT_PC : client;
	}

	private static JSONObject parseJson(String json) {
		// Empty input, or anything that does not start with "{" after trimming (a legacy bare file
		// name, an array), yields an empty object. So do parse failures and a null parse result.
		// Callers can therefore always put into the result.
		if (UtilString.isEmpty(json) || !json.trim().startsWith("{")) {
			return new JSONObject();
		}
		try {
			JSONObject jo = JSONObject.parseObject(json);
			return jo == null ? new JSONObject() : jo;
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	/**
	 * A null user means pc. isMobileClient takes priority over the reported device type, which is
	 * then normalized.
	 */
	private static String getClient(UserContext me) {
		if (me == null) {
			return CLIENT_PC;
		}
		if (me.isMobileClient()) {
			return CLIENT_MOBILE;
		}
		return normalizeClient(me.getDeviceType());
	}

	// ------------------------------------------------------------------ 模板文件

	/**
	 * 从模板文件JSON中取某个客户端的文件名。老数据是单个文件名（不是JSON），视为pc的模板
	 */
	public static String getTemplateFile(String templateFile, String client) {
		if (UtilString.isEmpty(templateFile)) {
			return "";
		}
		client = normalizeClient(client);
		// Without a brace the value is a legacy single file name that belongs only to pc. For
		// example, "a.htm" gives "a.htm" for pc and "" for mobile or tablet.
		if (templateFile.indexOf("{") == -1) {
			return CLIENT_PC.equals(client) ? templateFile : "";
		}
		// The key is the normalized client, so "weixin" reads the "mobile" entry.
		return UtilJson.optString(parseJson(templateFile), client);
	}

	/**
	 * 当前用户所用客户端的模板文件；平板和移动端没有自己的模板时用pc的模板
	 */
	public static String getTemplateFile(FormItemModel formItemModel, UserContext me) {
		if (formItemModel == null) {
			return "";
		}
		String client = getClient(me);
		String file = getTemplateFile(formItemModel.getTemplateFile(), client);
		// This is a fallback to the pc template for any non-pc client. For example,
		// {"pc":"a.htm","mobile":""} asked for by a mobile user returns "a.htm". A user with an
		// unknown device type also falls back to pc.
		if (UtilString.isEmpty(file) && !CLIENT_PC.equals(client)) {
			file = getTemplateFile(formItemModel.getTemplateFile(), CLIENT_PC);
		}
		return file;
	}

	public static boolean hasTemplateFile(FormItemModel formItemModel, String client) {
		// Checks only the exact client, with no pc fallback. A null item gives false.
		return formItemModel != null && UtilString.isNotEmpty(getTemplateFile(formItemModel.getTemplateFile(), client));
	}

	/**
	 * pc端是否有自定义模板
	 */
	public static boolean hasTemplateFile(FormItemModel formItemModel) {
		return hasTemplateFile(formItemModel, CLIENT_PC);
	}

	/**
	 * 当前用户的客户端（或作为后备的pc端）是否有模板
	 */
	public static boolean hasTemplateFile(UserContext me, FormItemModel formItemModel) {
		// Unlike the other overloads this includes the pc fallback, so it is true for a mobile
		// user when only a pc template exists. A null item gives false.
		return UtilString.isNotEmpty(getTemplateFile(formItemModel, me));
	}

	/**
	 * 把某个客户端的模板文件名写入元素的模板文件JSON，返回新的JSON
	 */
	public static String updateTemplateJsonStr(FormItemModel model, String fileName, String client) {
		// model must not be null here. A legacy bare name parses to an empty object, so it is
		// moved under pc next; otherwise it would be lost.
		JSONObject json = parseJson(model.getTemplateFile());
		if (model.getTemplateFile() != null && model.getTemplateFile().length() > 0 && model.getTemplateFile().indexOf("{") == -1) {
			// Example: the legacy value "a.htm" updated with mobile "a_m.htm" gives
			// {"pc":"a.htm","mobile":"a_m.htm"}.
			json.put(CLIENT_PC, model.getTemplateFile());
		}
		// A null file name is stored as "" so the client key is still present.
		json.put(normalizeClient(client), fileName == null ? "" : fileName);
		return json.toString();
	}

	/**
	 * 规范表单文件名（不含扩展名）：去掉.htm/.html，文件名中不允许的字符换成下划线
	 */
	public static String getFormName(String templateFileName, String clientType) {
		if (templateFileName == null) {
			return "";
		}
		String name = templateFileName.trim();
		// Strips one trailing .html or .htm, matched case-insensitively. Only the outermost
		// extension is removed.
		if (name.toLowerCase().endsWith(".html")) {
			name = name.substring(0, name.length() - 5);
		} else if (name.toLowerCase().endsWith(".htm")) {
			name = name.substring(0, name.length() - 4);
		}
		// Each backslash, slash, colon, asterisk, question mark, double quote, angle bracket, pipe
		// and whitespace character becomes an underscore. For example, "my form:v2.htm" becomes
		// "my_form_v2".
		return name.replaceAll("[\\\\/:*?\"<>|\\s]", "_");
	}

	/**
	 * 生成某客户端的模板文件名。子表的名称前加主表单名称，formType（或分类）作为前缀，
	 * 例如（订单, mobile, main, ""）得到 main-订单_m.htm
	 */
	public static String getFormNameByClient(String name, String client, String formType, String masterFormName) {
		String base = name == null ? "" : name;
		if (UtilString.isNotEmpty(masterFormName)) {
			base = masterFormName + "-" + base;
		}
		// The prefix is skipped when the base already starts with formType and a hyphen, so it is
		// never doubled. Trace: name "Lines", master "Order", formType "main", tablet gives
		// "Order-Lines", then "main-Order-Lines", then "main-Order-Lines_t.htm".
		if (UtilString.isNotEmpty(formType) && !base.startsWith(formType + "-")) {
			base = formType + "-" + base;
		}
		// Sanitizing after prefixing also cleans the master name and formType. Any .htm ending is
		// removed before the client suffix is added.
		base = getFormName(base, client);
		// Unknown clients fall through to the pc suffix ".htm".
		client = normalizeClient(client);
		if (CLIENT_MOBILE.equals(client)) {
			return base + "_m.htm";
		} else if (CLIENT_TABLET.equals(client)) {
			return base + "_t.htm";
		}
		return base + ".htm";
	}

	/**
	 * 按创建方式生成各客户端的模板文件名JSON：按模板或上传创建时用选定的文件名，
	 * 其余方式（设计器、默认）按表单名称生成
	 */
	public static String getTemplateFileJSONByProgramType(String programType, String formName, String pcName, String mobileName, String tabletName, String formType, FormItemModel itemModel, String masterFormName) {
		JSONObject json = new JSONObject();
		if ("template".equals(programType) || "upLoadhtml".equals(programType)) {
			// Indexed in step with CLIENTS, so pcName, mobileName and tabletName fill the pc,
			// mobile and tablet keys.
			String[] names = new String[] { pcName, mobileName, tabletName };
			for (int i = 0; i < CLIENTS.length; i++) {
				String n = names[i];
				if (UtilString.isEmpty(n)) {
					json.put(CLIENTS[i], "");
				} else {
					// Removes a trailing _m or _t and the .htm or .html, so the suffix is rebuilt
					// for the slot's client. For example, "a_m.htm" passed as the tablet name is
					// stored as "a_t.htm".
					n = n.replaceAll("(_m|_t)?\\.html?$", "");
					// Empty formType and master name, so chosen files keep their own names without
					// prefixes.
					json.put(CLIENTS[i], getFormNameByClient(n, CLIENTS[i], "", ""));
				}
			}
		} else {
			for (String client : CLIENTS) {
				// All clients share one base name. For example, formName "Order" with an empty
				// formType and master gives "Order.htm", "Order_m.htm" and "Order_t.htm".
				json.put(client, getFormNameByClient(formName, client, formType, masterFormName));
			}
		}
		// Only clients whose new name is empty are filled from the existing JSON. A legacy bare
		// name parses to an empty object and contributes nothing.
		if (itemModel != null && UtilString.isNotEmpty(itemModel.getTemplateFile())) {
			JSONObject old = parseJson(itemModel.getTemplateFile());
			for (String client : CLIENTS) {
				if (UtilString.isEmpty(json.getString(client)) && UtilString.isNotEmpty(old.getString(client))) {
					json.put(client, old.getString(client));
				}
			}
		}
		return json.toString();
	}

	/**
	 * 取一个应用的表单模板文件，按客户端筛选，每项为 "文件名|应用ID"
	 */
	public static List<String> getFormTemplates(String clientType, String appId) {
		List<String> list = new ArrayList<String>();
		String client = normalizeClient(clientType);
		for (String fileName : HtmlFormTemplate.getTemplateFileNames(appId)) {
			String lower = fileName.toLowerCase();
			if (!lower.endsWith(".htm") && !lower.endsWith(".html")) {
				continue;
			}
			// The client is decided only by the _m.htm or _t.htm ending. Every other .htm or .html
			// file is listed for pc.
			boolean isMobile = lower.endsWith("_m.htm");
			boolean isTablet = lower.endsWith("_t.htm");
			if ((CLIENT_MOBILE.equals(client) && isMobile) || (CLIENT_TABLET.equals(client) && isTablet)
					|| (CLIENT_PC.equals(client) && !isMobile && !isTablet)) {
				list.add(fileName + "|" + appId);
			}
		}
		// Entries are sorted as whole "name|appId" strings, which in effect orders them by file
		// name.
		java.util.Collections.sort(list);
		return list;
	}

	/**
	 * 删除应用模板目录下的模板文件并更新模板缓存
	 */
	public static boolean deleteFormTemplet(String appId, String fileName) {
		// Empty names and names containing "..", "/" or "\" are refused with false, so fileName
		// can only be a bare file name, never a path.
		if (UtilString.isEmpty(fileName) || fileName.indexOf("..") > -1 || fileName.indexOf('/') > -1 || fileName.indexOf('\\') > -1) {
			return false;
		}
		File file = new File(FormTemplateUtil.getHtmlFileName(appId, fileName));
		// false when the file is missing or the delete fails.
		boolean deleted = file.exists() && file.delete();
		// The app's template cache is reloaded even when nothing was deleted.
		HtmlFormTemplate.loadInstancesByApp(appId);
		return deleted;
	}

	/**
	 * 删除表单元素在给定客户端的模板文件（别的表单元素仍在使用的文件保留），并清空元素中的文件名
	 */
	public static void deleteFormPhysicalFile(List<String> clients, FormModel model, FormItemModel itemModel) {
		if (model == null || itemModel == null || clients == null) {
			return;
		}
		JSONObject templateJson = parseJson(itemModel.getTemplateFile());
		boolean changed = false;
		for (String client : clients) {
			String fileName = getTemplateFile(itemModel.getTemplateFile(), client);
			if (UtilString.isEmpty(fileName)) {
				continue;
			}
			// A file still named by another item of the same app, for any client, stays on disk.
			// The item's own key is cleared either way.
			if (!isTemplateUsedByOthers(model.getAppId(), fileName, itemModel.getId())) {
				deleteFormTemplet(model.getAppId(), fileName);
			}
			// Written under the normalized client. A legacy bare name parsed to an empty object,
			// so clearing pc yields {"pc":""}.
			templateJson.put(normalizeClient(client), "");
			changed = true;
		}
		if (changed) {
			// Only the passed-in item object is changed. Nothing here writes it back to FormCache.
			itemModel.setTemplateFile(templateJson.toString());
		}
	}

	/**
	 * Scans every item of every form in the app except exceptItemId and checks all three clients.
	 * Legacy bare names count as pc. A null map means no other users.
	 */
	private static boolean isTemplateUsedByOthers(String appId, String fileName, String exceptItemId) {
		Map<String, FormModel> forms = FormCache.getInstance().getListByApp(appId);
		if (forms == null) {
			return false;
		}
		for (FormModel fm : forms.values()) {
			for (FormItemModel item : fm.getFormItems()) {
				if (item.getId().equals(exceptItemId)) {
					continue;
				}
				for (String client : CLIENTS) {
					if (fileName.equals(getTemplateFile(item.getTemplateFile(), client))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 表单列表中表示已有模板的客户端图标
	 */
	public static String getClientListIcon(FormItemModel formItemModel) {
		// Icons are appended in pc, mobile, tablet order. Each checks its exact client with no pc
		// fallback. A null item gives "".
		StringBuilder sb = new StringBuilder();
		if (hasTemplateFile(formItemModel, CLIENT_PC)) {
			sb.append("<i class='awsui-iconfont client-icon' title='PC").append(I18nRes.findValue("_bpm.platform", "表单")).append("'>&#xe6a0;</i>");
		}
		if (hasTemplateFile(formItemModel, CLIENT_MOBILE)) {
			sb.append("<i class='awsui-iconfont client-icon' title='").append(I18nRes.findValue("_bpm.platform", "移动表单")).append("'>&#xe6a1;</i>");
		}
		if (hasTemplateFile(formItemModel, CLIENT_TABLET)) {
			sb.append("<i class='awsui-iconfont client-icon' title='").append(I18nRes.findValue("_bpm.platform", "平板表单")).append("'>&#xe6a2;</i>");
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------ 主题与配色方案

	/**
	 * 某客户端的主题应用ID
	 */
	public static String getThemeAppId(String client, FormItemModel model) {
		if (model == null) {
			return "";
		}
		// Normalizing first lets array and legacy theme formats work. An empty theme reads as pc =
		// "_bpm.platform" and "" for other clients.
		return UtilJson.optString(parseJson(getNewThemesJson(model.getTheme())), normalizeClient(client));
	}

	/**
	 * 以model的主题JSON为基础，设置某客户端的主题
	 */
	public static String updateThemeJsonStr(FormItemModel model, String client, String themeAppId) {
		return updateThemeAppIdToJSONStr(client, themeAppId, model == null ? "" : model.getTheme());
	}

	public static String updateThemeAppIdToJSONStr(String client, String themeAppId, String jsonStr) {
		// Re-normalizing means empty input gains the pc default before the client is set. For
		// example, "" with mobile "x" gives an object holding pc "_bpm.platform" and mobile "x".
		JSONObject json = parseJson(getNewThemesJson(jsonStr));
		json.put(normalizeClient(client), themeAppId == null ? "" : themeAppId);
		return json.toString();
	}

	/**
	 * 去掉某客户端的主题
	 */
	public static String getRemoveItemToStr(String themeJsonStr, String client) {
		// Because of the pc default, removing pc from an empty theme string gives "{}".
		JSONObject json = parseJson(getNewThemesJson(themeJsonStr));
		json.remove(normalizeClient(client));
		return json.toString();
	}

	/**
	 * 把"pc mobile"和"主题1 主题2"两组以空格分隔的值按位置组成主题JSON；主题个数少于客户端时用最后一个
	 */
	public static String getClientAndThemeStr(String clients, String themeAppIds) {
		// The ordered JSONObject keeps client insertion order. Example: clients "pc mobile tablet"
		// with themes "a b" gives pc a, mobile b, tablet b. Missing themes use "_bpm.platform".
		// Clients that normalize to the same key ("mobile weixin") overwrite each other, and the
		// later one wins.
		JSONObject json = new JSONObject(true);
		if (UtilString.isEmpty(clients)) {
			return json.toString();
		}
		String[] cs = clients.trim().split("\\s+");
		String[] ts = UtilString.isEmpty(themeAppIds) ? new String[] { "_bpm.platform" } : themeAppIds.trim().split("\\s+");
		for (int i = 0; i < cs.length; i++) {
			json.put(normalizeClient(cs[i]), i < ts.length ? ts[i] : ts[ts.length - 1]);
		}
		return json.toString();
	}

	/**
	 * 规范主题JSON：接受对象 {"pc":"appId"} 或数组 [{"client":"pc","themeAppId":"appId"}]，
	 * 按 pc、mobile、tablet 的顺序输出对象；为空时pc使用平台主题
	 */
	public static String getNewThemesJson(String themes) {
		JSONObject source = new JSONObject();
		if (UtilString.isNotEmpty(themes)) {
			String trimmed = themes.trim();
			try {
				// Array form: each element supplies its client and themeAppId as a key/value pair.
				if (trimmed.startsWith("[")) {
					JSONArray array = JSONArray.parseArray(trimmed);
					for (int i = 0; i < array.size(); i++) {
						JSONObject item = array.getJSONObject(i);
						source.put(UtilJson.optString(item, "client"), UtilJson.optString(item, "themeAppId"));
					}
				} else if (trimmed.startsWith("{")) {
					source = JSONObject.parseObject(trimmed);
				} else {
					// A bare string is taken as the pc theme app ID.
					source.put(CLIENT_PC, trimmed);
				}
			} catch (Exception e) {
				// Any parse failure discards the input entirely. The pc default below then
				// applies.
				source = new JSONObject();
			}
		}
		if (source.isEmpty()) {
			source.put(CLIENT_PC, "_bpm.platform");
		}
		// The output lists known clients first in CLIENTS order, then any other non-empty keys in
		// the source's iteration order.
		JSONObject ordered = new JSONObject(true);
		for (String client : CLIENTS) {
			if (source.containsKey(client)) {
				ordered.put(client, source.getString(client));
			}
		}
		for (String key : source.keySet()) {
			if (!ordered.containsKey(key) && UtilString.isNotEmpty(key)) {
				ordered.put(key, source.getString(key));
			}
		}
		return ordered.toString();
	}

	/**
	 * 可选的表单主题。withDefault为true时默认主题排在最前并选中
	 */
	public static StringBuilder getThemeListHtml(boolean withDefault, String client) {
		StringBuilder sb = new StringBuilder();
		List<FormThemeModel> themes = FormThemeConfigUtil.getAllList();
		boolean first = true;
		for (FormThemeModel theme : themes) {
			// For mobile, themes with a non-empty layout map lacking a mobile entry are hidden,
			// except the platform theme. Themes with no layout map are always shown.
			if (CLIENT_MOBILE.equals(normalizeClient(client)) && theme.getLayoutMap() != null && !theme.getLayoutMap().isEmpty()
					&& !theme.getLayoutMap().containsKey(CLIENT_MOBILE) && !theme.getId().equals("_bpm.platform")) {
				continue;
			}
			sb.append("<option value='").append(theme.getId()).append("'");
			if (withDefault && first) {
				sb.append(" selected");
			}
			sb.append(" preview='").append(theme.getPreviewImg() == null ? "" : theme.getPreviewImg()).append("'>");
			sb.append(I18nRes.findValue(theme.getId(), theme.getName())).append("</option>");
			// Cleared only after an option is written, so a hidden theme does not take the
			// selection; the first option actually written is selected.
			first = false;
		}
		return sb;
	}

	/**
	 * 创建表单向导中可选的主题、布局和创建方式（JavaScript对象）。inner表示在设计器内打开，
	 * 此时不提供上传和按模板创建
	 */
	public static String getWizardOptionsString(String type) {
		// Ordered so the keys come out as themes, layouts, programTypes, clients.
		JSONObject options = new JSONObject(true);
		JSONArray themes = new JSONArray();
		for (FormThemeModel theme : FormThemeConfigUtil.getAllList()) {
			JSONObject themeJson = new JSONObject();
			themeJson.put("id", theme.getId());
			themeJson.put("name", I18nRes.findValue(theme.getId(), theme.getName()));
			themeJson.put("desc", theme.getDesc());
			themeJson.put("previewImg", theme.getPreviewImg());
			themes.add(themeJson);
		}
		options.put("themes", themes);
		JSONArray layouts = new JSONArray();
		String[] layoutNames = new String[] { "columnOne", "columnTwo", "columnThree", "columnFour" };
		// Aligned by index with layoutNames; each title is looked up as an i18n key.
		String[] layoutTitles = new String[] { "单列", "两列", "三列", "四列" };
		for (int i = 0; i < layoutNames.length; i++) {
			JSONObject layout = new JSONObject();
			layout.put("id", layoutNames[i]);
			layout.put("name", I18nRes.findValue("_bpm.platform", layoutTitles[i]));
			layouts.add(layout);
		}
		options.put("layouts", layouts);
		JSONArray programTypes = new JSONArray();
		programTypes.add("bo");
		programTypes.add("designer");
		if (!"inner".equals(type)) {
			programTypes.add("template");
			programTypes.add("upLoadhtml");
		}
		options.put("programTypes", programTypes);
		JSONArray clients = new JSONArray();
		for (String c : CLIENTS) {
			clients.add(c);
		}
		options.put("clients", clients);
		// Returned as a JavaScript statement declaring wizardOptions, not as bare JSON.
		return "var wizardOptions = " + options.toJSONString() + ";";
	}

	/**
	 * 某客户端的配色方案（css文件名）
	 */
	public static String getScheme(String client, FormItemModel model) {
		if (model == null) {
			return "";
		}
		return UtilJson.optString(parseJson(model.getScheme()), normalizeClient(client));
	}

	/**
	 * 从页面内容中找出引用的配色方案css文件名，没有时返回""
	 */
	public static String getScheme(String content) {
		if (UtilString.isEmpty(content)) {
			return "";
		}
		// Only the first match counts. For example, "<link href='css/scheme_blue.css'>" gives
		// "scheme_blue.css".
		Matcher m = Pattern.compile("(scheme_[\\w\\-]*\\.css)").matcher(content);
		return m.find() ? m.group(1) : "";
	}

	/**
	 * 设置某客户端的配色方案，返回新的JSON
	 */
	public static String setSchemeJsonStr(String client, String scheme, FormItemModel model) {
		// Unlike updateTemplateJsonStr, a null model is allowed and starts from an empty object.
		JSONObject json = parseJson(model == null ? "" : model.getScheme());
		json.put(normalizeClient(client), scheme == null ? "" : scheme);
		return json.toString();
	}

	// ------------------------------------------------------------------ 内容与布局

	/**
	 * 设计器中编辑用的表单内容：读取模板文件，把[#字段]换成字段的设计控件，[#Grid序号]换成子表控件
	 */
	public static String getHtmlContent(String formDefId, String templateFileName, String formItemDefId) {
		FormModel formModel = FormCache.getInstance().getModel(formDefId);
		if (formModel == null) {
			return "";
		}
		String content = FormTemplateUtil.getHtmlFile(formModel.getAppId(), templateFileName);
		if (content == null) {
			// A missing template returns a visible error message in place of content, so callers
			// cannot tell it apart from real content by checking for empty.
			return "<font style='color:red;font-size:23px;'>" + I18nRes.findValue("_bpm.platform", " 当前模版已不存在请重新选择") + "!</font>";
		}
		BOModel boModel = getBOModel(formDefId, formItemDefId);
		if (boModel != null) {
			// The exact-case placeholder is preferred. The upper-case form is tried only when the
			// exact one is absent. replace swaps every occurrence.
			for (BOItemModel item : BOCache.getInstance().getBOItemList(boModel)) {
				String key = "[#" + item.getName() + "]";
				if (content.indexOf(key) > -1) {
					content = content.replace(key, getComponentHtml(item));
				} else if (content.indexOf("[#" + item.getName().toUpperCase() + "]") > -1) {
					content = content.replace("[#" + item.getName().toUpperCase() + "]", getComponentHtml(item));
				}
			}
		}
		// Grids are substituted only for the main form (empty formItemDefId). Numbering is 1-based
		// in getSubFormItemList order, the same numbering getGridJSON uses.
		if (UtilString.isEmpty(formItemDefId)) {
			List<FormItemModel> subs = FormCache.getInstance().getSubFormItemList(formDefId);
			for (int i = 0; i < subs.size(); i++) {
				String key = "[#Grid" + (i + 1) + "]";
				if (content.indexOf(key) > -1) {
					content = content.replace(key, getGridHtml(subs.get(i)));
				}
			}
		}
		return content;
	}

	private static BOModel getBOModel(String formDefId, String formItemDefId) {
		// An empty or "0" item ID selects the form's master item.
		FormItemModel item = UtilString.isEmpty(formItemDefId) || "0".equals(formItemDefId) ? FormCache.getInstance().getMastFormItemModel(formDefId)
				: FormCache.getInstance().getItemModel(formItemDefId);
		if (item == null) {
			return null;
		}
		return BOCache.getInstance().getModel(item.getBoModelId());
	}

	private static String getGridHtml(FormItemModel subItem) {
		BOModel bm = BOCache.getInstance().getModel(subItem.getBoModelId());
		if (bm == null) {
			return "";
		}
		// The item ID and BO name identify the sub-table control, and the BO title is its visible
		// value. A missing BO yields "", so its placeholder is replaced with nothing.
		return "<input id='" + subItem.getId() + "' class='subReport' name='" + bm.getName() + "' type='text' value='" + bm.getTitle() + "' />";
	}

	/**
	 * 字段在设计器中显示的控件：带字段名和控件类型的只读输入框
	 */
	public static String getComponentHtml(BOItemModel boItemModel) {
		String componentId = boItemModel.getComponentId();
		// Falls back to the raw component ID when FormUIManager has no entry for it.
		String uiTitle = componentId;
		Map<String, UIComponentModel> uiList = FormUIManager.getUIList();
		if (uiList != null && uiList.get(componentId) != null) {
			uiTitle = uiList.get(componentId).getTitle();
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<input type='text' readonly='readonly' class='aws-form-ux-design awsui-input' id='").append(boItemModel.getName());
		sb.append("' name='").append(boItemModel.getName()).append("' componentId='").append(componentId);
		// Attributes use single quotes, which is why Html escapes the apostrophe.
		sb.append("' title='").append(Html(boItemModel.getTitle())).append("(").append(Html(uiTitle)).append(")' value='");
		sb.append(Html(boItemModel.getTitle())).append("' />");
		return sb.toString();
	}

	/**
	 * 字段在模板中的占位符，设计器保存时用它替换设计控件
	 */
	public static String getComponentHtmlCopy(BOItemModel boItemModel) {
		return "[#" + boItemModel.getName() + "]";
	}

	private static String Html(String s) {
		if (s == null) {
			return "";
		}
		// "&" is replaced first so the ampersands added by the later replacements are not escaped
		// twice.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
	}

	/**
	 * 表单元素所用BO的全部字段名（JSON数组）
	 */
	public static String getUIKeys(String formDefId, String formItemDefId) {
		JSONArray keys = new JSONArray();
		BOModel boModel = getBOModel(formDefId, formItemDefId);
		if (boModel != null) {
			for (BOItemModel item : BOCache.getInstance().getBOItemList(boModel)) {
				keys.add(item.getName());
			}
		}
		return keys.toString();
	}

	/**
	 * 字段控件设置中的样式（componentSetting的style），键为字段名
	 */
	public static String getUIStyles(String formDefId, String formItemDefId, String clientType) {
		JSONObject styles = new JSONObject();
		BOModel boModel = getBOModel(formDefId, formItemDefId);
		if (boModel == null) {
			return styles.toString();
		}
		// Mobile reads mobileStyle and falls back to style; other clients read style. For example,
		// {"style":"color:red"} on mobile gives "color:red". Fields without a style are left out.
		String styleKey = CLIENT_MOBILE.equals(normalizeClient(clientType)) ? "mobileStyle" : "style";
		for (BOItemModel item : BOCache.getInstance().getBOItemList(boModel)) {
			JSONObject setting = parseJson(item.getComponentSetting());
			String style = UtilJson.optString(setting, styleKey);
			if (UtilString.isEmpty(style)) {
				style = UtilJson.optString(setting, "style");
			}
			if (UtilString.isNotEmpty(style)) {
				styles.put(item.getName(), style);
			}
		}
		return styles.toString();
	}

	/**
	 * 根据内容中第一个布局表格的列数得到布局方式（columnOne…columnFour）
	 */
	public static String getColumnCount(String content) {
		int count = 0;
		if (UtilString.isNotEmpty(content)) {
			// Only the first colgroup is examined. Without one, the first table row is used
			// instead.
			int start = content.indexOf("<colgroup>");
			int end = start > -1 ? content.indexOf("</colgroup>", start) : -1;
			if (start > -1 && end > start) {
				String colgroup = content.substring(start, end);
				count = countOf(colgroup, "awsui-ux-title");
				if (count == 0) {
					count = countOf(colgroup, "<col");
				}
			} else {
				int tr = content.indexOf("<tr");
				int trEnd = tr > -1 ? content.indexOf("</tr>", tr) : -1;
				if (tr > -1 && trEnd > tr) {
					// Counts title cells in the first row. For example, a row with two
					// "awsui-ux-title" cells gives 2, which ThemeUtil.getColNum maps to a layout
					// name.
					count = countOf(content.substring(tr, trEnd), "awsui-ux-title");
				}
			}
		}
		return ThemeUtil.getColNum(count);
	}

	/**
	 * Counts non-overlapping occurrences by resuming the search after each match. Callers always
	 * pass non-empty markers.
	 */
	private static int countOf(String s, String part) {
		int n = 0;
		int i = s.indexOf(part);
		while (i > -1) {
			n++;
			i = s.indexOf(part, i + part.length());
		}
		return n;
	}

	/**
	 * 设计器新建表单的结构。content为 "容器HTML-布局JSON"，布局JSON为
	 * {"type":"columnN","row":行数,"column":列数}；容器中的[#Evvalio]换成空白的布局表格，
	 * 主表单后面加上各子表的占位
	 */
	public static String getFormStructure(UserContext me, String content, FormModel model) {
		// lastIndexOf finds the final "-{", so hyphens inside the container HTML do not break the
		// split. split + 1 starts at the brace.
		int split = content.lastIndexOf("-{");
		String container = split > -1 ? content.substring(0, split) : content;
		JSONObject layout = split > -1 ? parseJson(content.substring(split + 1)) : new JSONObject();
		// Defaults are 5 rows and 1 column, and columns are capped at 4. For example,
		// {"row":2,"column":3} builds 2 rows of 3 title/content cell pairs.
		int rows = layout.getIntValue("row") > 0 ? layout.getIntValue("row") : 5;
		int columns = layout.getIntValue("column") > 0 ? layout.getIntValue("column") : 1;
		if (columns > 4) {
			columns = 4;
		}
		String layoutType = ThemeUtil.getColNum(columns);
		StringBuilder table = new StringBuilder();
		table.append("<table class='awsui-ux aws-form-ux-maintable' id='aws-form-maintable' cellpadding='0' cellspacing='0'>");
		table.append(ThemeUtil.getCol(layoutType));
		table.append("<tbody>");
		for (int r = 0; r < rows; r++) {
			table.append("<tr class='aws-form-ux-formcontent'>");
			for (int c = 0; c < columns; c++) {
				table.append("<td class='awsui-ux-title'></td><td class='aws-form-ux-content'></td>");
			}
			table.append("</tr>");
		}
		table.append("</tbody></table>");
		// Sub-table placeholders follow the main table except for mobile users.
		if (model != null && !(me != null && me.isMobileClient())) {
			table.append(ThemeUtil.getSubHtml(model.getId(), columns));
		}
		// If the container has no [#Evvalio] marker, the generated table is discarded.
		return container.replace("[#Evvalio]", table.toString());
	}

	// ------------------------------------------------------------------ 子表

	/**
	 * 字段子表（AWSUI.FieldTable）配置中引用的表单元素ID，配置值形如 "元素ID|标题"
	 */
	private static String getFieldTableItemId(BOItemModel item) {
		// Only AWSUI.FieldTable fields carry a reference. The stored value is cut at the first
		// "|", so "abc|Lines" gives "abc". A null item gives "".
		if (item == null || !"AWSUI.FieldTable".equals(item.getComponentId())) {
			return "";
		}
		String id = UtilJson.optString(parseJson(item.getComponentSetting()), "formItemId");
		if (id.indexOf("|") > -1) {
			id = id.substring(0, id.indexOf("|"));
		}
		return id;
	}

	/**
	 * 表单中所有被字段子表引用的表单元素ID
	 */
	private static List<String> getFieldGridIds(String formDefId) {
		List<String> ids = new ArrayList<String>();
		// Covers every item of the form, master and sub-tables alike. IDs are kept once each.
		for (FormItemModel item : FormCache.getInstance().getFormItemList(formDefId)) {
			BOModel bm = BOCache.getInstance().getModel(item.getBoModelId());
			if (bm == null) {
				continue;
			}
			for (BOItemModel bi : BOCache.getInstance().getBOItemList(bm)) {
				String id = getFieldTableItemId(bi);
				if (UtilString.isNotEmpty(id) && !ids.contains(id)) {
					ids.add(id);
				}
			}
		}
		return ids;
	}

	/**
	 * 表单的全部子表元素（有BO模型的）
	 */
	public static List<FormItemModel> getSubItemModelsByFromId(String formDefId) {
		List<FormItemModel> list = new ArrayList<FormItemModel>();
		for (FormItemModel item : FormCache.getInstance().getSubFormItemList(formDefId)) {
			if (BOCache.getInstance().getModel(item.getBoModelId()) != null) {
				list.add(item);
			}
		}
		return list;
	}

	/**
	 * 作为普通子表显示的子表元素：去掉被字段子表引用的元素
	 */
	public static List<FormItemModel> getFiledGridByFormId(String formDefId) {
		// Sub-tables referenced by some field table are shown inside that field, so they are left
		// out here.
		List<String> fieldGridIds = getFieldGridIds(formDefId);
		List<FormItemModel> list = new ArrayList<FormItemModel>();
		for (FormItemModel item : getSubItemModelsByFromId(formDefId)) {
			if (!fieldGridIds.contains(item.getId())) {
				list.add(item);
			}
		}
		return list;
	}

	/**
	 * 收集某表单元素的字段子表引用的元素（包括字段子表中再引用的），加入fi并返回
	 */
	public static List<FormItemModel> getFromFiledSubGrid(List<FormItemModel> fi, String formDefId, String formItemDefId) {
		FormItemModel item = FormCache.getInstance().getItemModel(formItemDefId);
		if (item == null) {
			return fi;
		}
		BOModel bm = BOCache.getInstance().getModel(item.getBoModelId());
		if (bm == null) {
			return fi;
		}
		for (BOItemModel bi : BOCache.getInstance().getBOItemList(bm)) {
			String id = getFieldTableItemId(bi);
			if (UtilString.isEmpty(id)) {
				continue;
			}
			FormItemModel sub = FormCache.getInstance().getItemModel(id);
			// fi is both the result and the visited list. Entries already present, and
			// self-references, are skipped before recursing into each new referenced item.
			// formDefId is only passed along.
			if (sub == null || fi.contains(sub) || sub.getId().equals(formItemDefId)) {
				continue;
			}
			fi.add(sub);
			getFromFiledSubGrid(fi, formDefId, sub.getId());
		}
		return fi;
	}

	/**
	 * 主表的某个字段是否已配置了存在的字段子表
	 */
	public static boolean existFildGrid(String formDefId, String fieldName) {
		// "" selects the master item's BO.
		BOModel boModel = getBOModel(formDefId, "");
		if (boModel == null) {
			return false;
		}
		BOItemModel item = BOCache.getInstance().getBOItemModelByItemName(boModel, fieldName);
		String id = getFieldTableItemId(item);
		// A reference to an item no longer in FormCache counts as not configured.
		return UtilString.isNotEmpty(id) && FormCache.getInstance().getItemModel(id) != null;
	}

	/**
	 * 主表中字段子表与其表单元素的对应 {字段名:元素ID}
	 */
	public static String getFiledFormItemJSON(String formDefId) {
		JSONObject json = new JSONObject();
		BOModel boModel = getBOModel(formDefId, "");
		if (boModel != null) {
			for (BOItemModel item : BOCache.getInstance().getBOItemList(boModel)) {
				String id = getFieldTableItemId(item);
				if (UtilString.isNotEmpty(id)) {
					json.put(item.getName(), id);
				}
			}
		}
		return json.toString();
	}

	/**
	 * 子表在设计器中的控件与占位符：第一个对象 {BO名:子表控件}，第二个 {BO名:[#Grid序号]}
	 */
	public static List<JSONObject> getGridJSON(String formDefId) {
		// Both maps are keyed by BO name, so two sub-tables on the same BO overwrite each other.
		// Skipped entries still use up their index, keeping [#Grid n] aligned with getHtmlContent.
		JSONObject subMap = new JSONObject();
		JSONObject subMapCopy = new JSONObject();
		List<FormItemModel> subs = FormCache.getInstance().getSubFormItemList(formDefId);
		for (int i = 0; i < subs.size(); i++) {
			FormItemModel sub = subs.get(i);
			BOModel bm = BOCache.getInstance().getModel(sub.getBoModelId());
			if (bm == null) {
				continue;
			}
			subMap.put(bm.getName(), getGridHtml(sub));
			subMapCopy.put(bm.getName(), "[#Grid" + (i + 1) + "]");
		}
		List<JSONObject> list = new ArrayList<JSONObject>();
		list.add(subMap);
		list.add(subMapCopy);
		return list;
	}

	/**
	 * 不是字段子表的子表元素ID（JSON数组）
	 */
	public static String getSubGridNoFieldGrid(String formDefId) {
		JSONArray ids = new JSONArray();
		for (FormItemModel item : getFiledGridByFormId(formDefId)) {
			ids.add(item.getId());
		}
		return ids.toString();
	}

	/**
	 * 各子表的显示方式 {元素ID:renderType}，未设置时为common
	 */
	public static String getGridType(String formDefId) {
		JSONObject json = new JSONObject();
		for (FormItemModel item : FormCache.getInstance().getSubFormItemList(formDefId)) {
			String renderType = UtilJson.optString(parseJson(item.getGridSetting()), "renderType");
			// Sub-tables with no renderType get "common".
			json.put(item.getId(), UtilString.isEmpty(renderType) ? "common" : renderType);
		}
		return json.toString();
	}

	/**
	 * 各子表在某客户端的模板文件 {元素ID:文件名}
	 */
	public static String getGridTemplateFilesToJSON(String formDefId, String client) {
		JSONObject json = new JSONObject();
		for (FormItemModel item : FormCache.getInstance().getSubFormItemList(formDefId)) {
			json.put(item.getId(), getTemplateFile(item.getTemplateFile(), client));
		}
		return json.toString();
	}

	/**
	 * 子表设置中的自定义样式代码
	 */
	public static String getCssFromGridSetting(String formItemDefId) {
		FormItemModel item = FormCache.getInstance().getItemModel(formItemDefId);
		if (item == null) {
			return "";
		}
		// The stored css is escaped and is unescaped before returning.
		return JavascriptEscape.unescape(UtilJson.optString(parseJson(item.getGridSetting()), "css"));
	}

	// ------------------------------------------------------------------ 模型

	/**
	 * 复制表单模型（连同表单元素），修改副本不影响缓存中的模型
	 */
	public static FormModel cloneFormModel(FormModel model) {
		if (model == null) {
			return null;
		}
		// A new FormModel and a new FormItemModel per item are filled via setModel. The copy gets
		// its own item list, so adding or removing items on it leaves the original list untouched.
		FormModel copy = new FormModel();
		copy.setModel(model);
		List<FormItemModel> items = new ArrayList<FormItemModel>();
		for (FormItemModel item : model.getFormItems()) {
			FormItemModel itemCopy = new FormItemModel();
			itemCopy.setModel(item);
			items.add(itemCopy);
		}
		copy.setFormItems(items);
		return copy;
	}

	/**
	 * 表单选择树的节点：groupName为空时是各分类（挂在pid下），否则是该分类下的表单；
	 * filter不为空时按标题过滤
	 */
	public static String getFormsToJson(UserContext me, String appId, String groupName, String filter, String pid, String from, String processDefId) {
		JSONArray array = new JSONArray();
		// With no group and no filter, one parent node is returned per category. Its ID is
		// "category_" plus the name, and it hangs under pid or "root".
		if (UtilString.isEmpty(groupName) && UtilString.isEmpty(filter)) {
			String[] categories = FormCache.getInstance().getCategoryNameList(appId);
			for (String category : categories) {
				JSONObject node = new JSONObject();
				node.put("id", "category_" + category);
				node.put("name", I18nRes.findValue(appId, category));
				node.put("pId", UtilString.isEmpty(pid) ? "root" : pid);
				node.put("groupName", category);
				node.put("isParent", true);
				node.put("from", from);
				JSONObject ifj = new JSONObject();
				ifj.put("code", "&#xe605;");
				ifj.put("color", "#f3b731");
				node.put("iconFont", ifj);
				array.add(node);
			}
			return array.toString();
		}
		// A filter takes precedence over groupName. Group listings are sorted by TitleComparator,
		// while filtered results keep the order the cache returns.
		List<FormModel> forms = UtilString.isEmpty(filter) ? FormCache.getInstance().getListByCategoryName(appId, groupName, TitleComparator)
				: FormCache.getInstance().getListOfFilter(appId, filter);
		for (FormModel fm : forms) {
			if (fm == null || fm.isDeleted()) {
				continue;
			}
			JSONObject node = new JSONObject();
			node.put("id", fm.getId());
			node.put("name", fm.getTitle());
			// Without pid, each form hangs under its category node's ID.
			node.put("pId", UtilString.isEmpty(pid) ? "category_" + groupName : pid);
			node.put("isParent", false);
			node.put("appId", fm.getAppId());
			node.put("categoryName", fm.getCategoryName());
			node.put("from", from);
			node.put("processDefId", processDefId);
			FormItemModel master = FormCache.getInstance().getMastFormItemModel(fm.getId());
			if (master != null) {
				BOModel bm = BOCache.getInstance().getModel(master.getBoModelId());
				// boName comes from the master item's BO. It is "" when that BO is missing and is
				// absent when the form has no master item.
				node.put("boName", bm == null ? "" : bm.getName());
			}
			JSONObject ifj = new JSONObject();
			ifj.put("code", "&#xe60d;");
			ifj.put("color", "#3b8ad8");
			node.put("iconFont", ifj);
			array.add(node);
		}
		return array.toString();
	}
}
