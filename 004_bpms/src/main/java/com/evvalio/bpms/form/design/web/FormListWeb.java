/*
 * Serves the form-model console: it renders the create page and its JSON data and the per-category
 * form list, deletes forms, creates or updates form models and their items, and generates
 * per-client templates. Creation runs from formModelCreateAndAjaxSave through getTemplateFile,
 * which builds each item's template JSON, then persists through FormDaoFactory, then calls
 * saveTemplateHtml to write one template per client, and ends by writing one check file per
 * client. Models are read from FormCache and BOCache and written only through the DAO factory. The
 * class keeps no state of its own beyond the UserContext given to the constructor. Each public
 * method returns either a merged HTML page template or a ResponseObject JSON string.
 */
package com.evvalio.bpms.form.design.web;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.managed.ManagedControl;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.AppDependencyHelper;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.bo.design.web.BOFlowWeb;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.htmlframework.HtmlFormTemplate;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.commons.xmetadata.XDaoUtil;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.dao.FormDaoFactory;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.design.util.FormCheckoutUtil;
import com.evvalio.bpms.form.design.util.FormCreateUtil;
import com.evvalio.bpms.form.design.util.FormDesignUtil;
import com.evvalio.bpms.form.design.util.FormTemplateUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.i18n.I18nMetadataUtil;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Every method reads the session id, UID, language and client IP from getContext(), which holds
 * the UserContext passed in here, so one instance answers for one user session.
 */
public class FormListWeb extends ActionWeb {
	public FormListWeb(UserContext me) {
		super(me);
	}

	/**
	 * Builds the create page, whose group select lists the app's categories. A groupName that is
	 * not among them and not empty is appended, so the page can still preselect it. Example:
	 * categories [A, B] and groupName "C" give options A, B, C, with C selected.
	 */
	public String getFormModelCreatePage(String appId, String groupName) {
		String sid = getContext().getSessionId();
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", sid);
		macroLibraries.put("sessionId", sid);
		macroLibraries.put("appId", appId);
		StringBuilder select = new StringBuilder();
		String appIcon = AppsAPIManager.getInstance().getIcon64URL(appId, getContext());
		String appName = AppsAPIManager.getInstance().getAppContext(appId).getName();
		select.append("<select name=\"groupName\" class=\"awsui-select\">");
		ArrayList<String> cs = AppsAPIManager.getInstance().getCategorys(appId);
		// An empty groupName is never appended, so the select never gains a blank option.
		if (!cs.contains(groupName) && !"".equals(groupName)) {
			cs.add(groupName);
		}
		for (String c : cs) {
			// The escaped text fills both the value attribute and the label, while the selected
			// test compares the raw, unescaped strings.
			String text = escapeHtml(c);
			select.append("<option value=\"" + text + "\"  " + (c.equals(groupName) ? "selected" : "") + ">" + text + "</option>");
		}
		select.append("</select>");
		macroLibraries.put("selectGroupName", select.toString());
		macroLibraries.put("appIcon", appIcon);
		macroLibraries.put("appName", appName);
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.form.create.page.htm", macroLibraries);
	}

	/**
	 * Null becomes an empty string. The ampersand is replaced first so that the entities the later
	 * replacements produce are not escaped a second time. Example: a<"b" becomes
	 * a&lt;&quot;b&quot;.
	 */
	private static String escapeHtml(String value) {
		if (value == null) {
			return "";
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
	
	/**
	 * JSON counterpart of the create page. It gathers categories, the template lists for three
	 * client types, existing form titles, BO data sources and icon settings into one ok response.
	 * When formId is given and its model is managed, it throws AWSForbiddenException before any of
	 * this is built.
	 */
	public String getFormModelCreateJSON(String appId, String groupName,String formId) {
		ResponseObject response = ResponseObject.newOkResponse();
		if(!UtilString.isEmpty(formId)){
			FormModel model = FormCache.getInstance().getModel(formId);
			if(ManagedControl.getInstance().isManaged(model)){
				// The inner lookup's result is used as the key of the outer lookup; every message
				// in this class goes through the same double lookup.
				throw new AWSForbiddenException(I18nRes.findValue(
						"_bpm.platform", 
						I18nRes.findValue("_bpm.platform","模型受管操作被拒绝")));
			}			
		}
		JSONObject json = new JSONObject();
		String sid = getContext().getSessionId();
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", sid);
		macroLibraries.put("sessionId", sid);
		macroLibraries.put("appId", appId);
		String appIcon = AppsAPIManager.getInstance().getIcon64URL(appId, getContext());
		String appName = AppsAPIManager.getInstance().getAppContext(appId).getName();
		ArrayList<String> cs = AppsAPIManager.getInstance().getCategorys(appId);
		
		JSONArray array = new JSONArray();
		
		for (String item : cs) {
			JSONObject js = new JSONObject();
			// Only the label is translated; the value keeps the raw category name so that what the
			// client submits matches the stored category.
			js.put("label", I18nRes.findValue("_bpm.platform", item));
			js.put("value", item);
			array.add(js);
		}
		// Applies the same extra-group rule as the HTML page, placing the unknown group after the
		// known categories.
		if (!cs.contains(groupName) && !"".equals(groupName)) {
			JSONObject js = new JSONObject();
			js.put("label", I18nRes.findValue("_bpm.platform", groupName));
			js.put("value", groupName);
			array.add(js);
		}
		String selectedData = groupName;
		for (String c : cs) {
			if(c.equals(groupName)){
				selectedData = c;
			}
		}
		StringBuilder themes = FormDesignUtil.getThemeListHtml(true, "pc");
		// Each call returns a JSON array string of {label, value} entries built from the current
		// app's templates and those of its visible dependencies.
		String comboxDatas = getTemplateHtmlDatas("pc", appId);
		String mobileComboxDatas = getTemplateHtmlDatas("mobile", appId);
		String tabletComboxDatas = getTemplateHtmlDatas("tablet", appId);
		
		// Titles of every form in the app go out as formTitles; null map values are skipped.
		Map<String,FormModel> formModels = FormCache.getInstance().getListByApp(appId);
		Iterator keys = formModels.keySet().iterator();
		List<String> titles = new ArrayList<String>();
		String key;
		FormModel formModel;
		while(keys.hasNext()){
			key = (String)keys.next();
			formModel = formModels.get(key);
			if(formModel != null){
				titles.add(formModel.getTitle());
			}
		}
		
		// getDataSources returns fragments that each end in a comma. The last comma is cut before
		// closing the bracket, so "[a],[b]," becomes "[[a],[b]]". With no BOs the result is "[]".
		StringBuilder sb = new StringBuilder();
		JSONArray hashStepName = new JSONArray();
		sb.append('[');
		// The same call also fills hashStepName with {boId, boTitle} objects, in the same order as
		// the array fragments.
		sb.append(getDataSources(appId,hashStepName));

		if (sb.toString().endsWith(",")) {
			sb.setLength(sb.length() - 1);
		}
		sb.append(']');
		boolean imgDisplay = true;
		String iconColor = "";
		String iconCode = "";
		AppContext appContext = AppsAPIManager.getInstance().getAppContext(appId);
		// For icon-font apps the image is hidden and the font colour and code are sent; otherwise
		// both stay empty and imgDisplay stays true.
		if (appContext.isIconFont()) {
			imgDisplay = false;
			iconColor = appContext.getIconFontColor();
			iconCode = appContext.getIconFontCode();
		}
		
		json.put("imgDisplay", imgDisplay);
		json.put("iconColor", iconColor);
		json.put("iconCode", iconCode);
		json.put("formTitles", titles);
		json.put("selectData", array);
		json.put("selected", selectedData);
		json.put("themes", themes.toString());
		json.put("appIcon", appIcon);
		json.put("appName", appName);
		json.put("appId", appId);
		json.put("comboxDatas", comboxDatas);
		json.put("mobileComboxDatas", mobileComboxDatas);
		json.put("tabletComboxDatas", tabletComboxDatas);
		json.put("hashStepName", hashStepName);
		json.put("BoTypeGroupSelect", sb.toString());
		
		response.setData(json);
		
		return response.toString();
	}
	
	/**
	 * Starts with the current app and continues with each dependency whose category is visible,
	 * appending to both the returned string and hashStepName in that order. An unknown app gives
	 * an empty string and leaves hashStepName untouched.
	 */
	public String getDataSources(String currentAppId,JSONArray hashStepName){
		StringBuilder sb = new StringBuilder();
		AppContext appContext = AppsAPIManager.getInstance().getAppContext(currentAppId);
		if (appContext != null) {
			sb.append(getDataSource(appContext.getId(),hashStepName));
			List<AppContext> dependApps = AppDependencyHelper.queryDependencies(appContext);
			for (AppContext app : dependApps) {
				if(app.isCategoryVisible()){
					sb.append(getDataSource(app.getId(),hashStepName));
				}
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Lists every BO of the app (the category argument is null) and skips the ones this user may
	 * not pick. Each kept BO adds a {boId, boTitle} object to hashStepName and a fragment
	 * ['id','name【title】',isLocal], to the returned string.
	 */
	private String getDataSource(String appId,JSONArray hashStepName){
		StringBuilder sb = new StringBuilder();
		
		List<BOModel> boModels = BOCache.getInstance().getListByCategoryName(appId, null);
		if(boModels != null){
			for(BOModel bo : boModels){
		    	// Super masters and system masters see every BO; other users see only the BOs they
		    	// administer. The result is the same for every BO of the loop.
		    	final boolean isSuperMaster = GradeSecurityUtil.isSuperMaster(getContext().getUID())|| GradeSecurityUtil.isSystemMaster(getContext().getUID());
		    	  // Skipped: BOs a non-master user does not administer, VIEW entities with an
		    	  // empty view SQL, VIEW entities whose view type is COMMON, and STRUCTURE
		    	  // entities.
		    	  if ((!isSuperMaster && bo != null && !bo.isAdministrator(getContext().getUID())) 
		    			  ||(bo.getEntityType().equals("VIEW")&& bo.getViewSql().equals("")) 
		    			  ||(bo.getEntityType().equals("VIEW")&& bo.getViewType().equals("COMMON"))
		    			  ||(bo.getEntityType().equals("STRUCTURE"))) {
		    			continue;
		    	  }
				JSONObject item = new JSONObject();
				item.put("boId", bo.getId());
				// Only < and > are escaped in the name and title; the title is wrapped in 【】 after
				// the name, as in the array fragment below.
				item.put("boTitle", bo.getName().replace("<", "&lt;").replace(">", "&gt;") + "【" + bo.getTitle().replace("<", "&lt;").replace(">", "&gt;") + "】");
				hashStepName.add(item);
				// The third element of each fragment is BOUtil.isLocal of the BO target, written
				// as true or false.
				sb.append("['").append(bo.getId()).append("','").append(bo.getName().replace("<", "&lt;").replace(">", "&gt;")).append("【").append(bo.getTitle().replace("<", "&lt;").replace(">", "&gt;")).append("】',").append(BOUtil.isLocal(bo.getTarget())).append("]").append(',');
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * For each template entry, the label is the i18n lookup of the first piece of the entry split
	 * on "|", and the value is the whole entry followed by "|_bpm.platform". Example: "a|b" gives
	 * label lookup("a") and value "a|b|_bpm.platform".
	 */
	private String getTemplateHtmlDatas(String clientType,String appId){
		List<String> templateNames = getAllTemplateDependApp(clientType,appId);
		JSONArray array = new JSONArray();
		for (int i = 0; i < templateNames.size(); i++) {
			String val = templateNames.get(i);
			List<String> args = new UtilString (val).split("\\|");
			String name = args.get(0);
			JSONObject json = new JSONObject();
			json.put("label", I18nRes.findValue("_bpm.platform", name));
			json.put("value", val + "|" + "_bpm.platform");
			array.add(json);
		}
		return array.toString();
	}
	
	/**
	 * The current app's templates come first, then those of each visible dependency. Duplicates
	 * are kept, so a name supplied by two apps appears twice.
	 */
	public List<String> getAllTemplateDependApp(String clientType,String currentAppId) {
		List<String> newTemplateNames = new ArrayList<String>();
		List<String> templateNames = FormDesignUtil.getFormTemplates(clientType, currentAppId);
		for (String template : templateNames) {
			newTemplateNames.add(template);
		}
		AppContext appContext = AppsAPIManager.getInstance().getAppContext(currentAppId);
		if (appContext != null) {
			List<AppContext> dependApps = AppDependencyHelper.queryDependencies(appContext);
			for (AppContext app : dependApps) {
				if(app.isCategoryVisible()){
					List<String> dependTemplates = FormDesignUtil.getFormTemplates(clientType,app.getId());
					for (String dependTemplate : dependTemplates) {
						newTemplateNames.add(dependTemplate);
					}
				}
			}
		} 
		
		return newTemplateNames;
	}

	/**
	 * Renders the form list page for one category or one filter, along with toolbar buttons that
	 * depend on the user's rights. Each row shows the form's number, checkbox, linked title,
	 * client icons, BO data sources, preview link and id.
	 */
	public String getFormList(String appId, String groupName, String filterValue) {
		String uploadResult = "none";
		// groupName may carry a result prefix. "ok:Sales" gives uploadResult "ok" and groupName
		// "Sales"; only the first two pieces are used. Without a colon, uploadResult stays "none".
		if (groupName.indexOf(":") > -1) {
			uploadResult = groupName.split(":")[0];
			groupName = groupName.split(":")[1];
		}
		StringBuilder htmlList = new StringBuilder("");
		List<FormModel> forms = new ArrayList<FormModel>();
		String sid = "<input type=hidden name=sid id=sid value=" + getContext().getSessionId() + ">\n";
		String findName = "<input type=text class='txt' length='40' name='filterName' >";
		HashMap<String, String> bo_list = new HashMap<String, String>();
		// A filter search takes precedence over the category. When both are empty, forms stays an
		// empty list and the table body is empty.
		if (filterValue != null && !filterValue.equals("")) {
			forms = FormCache.getInstance().getListOfFilter(appId, filterValue);
		} else if (groupName != null && !groupName.equals("")) {
			forms = FormCache.getInstance().getListByCategoryName(appId, groupName);
		}
		// Orders forms by title using Chinese-locale collation; a Collator is obtained on every
		// comparison.
		Collections.sort(forms, new Comparator<FormModel>() {

			@Override
			public int compare(FormModel o1, FormModel o2) {
				Collator myCollator = Collator.getInstance(Locale.CHINA);
				return myCollator.compare(o1.getTitle(), o2.getTitle());
			}
		});
		String addButton = "";
		String addtoolbar = "";
		String delButton = "";
		String saveAsButton = "";
		// Developers of the app get the create button, the toolbar link and the delete button; the
		// delete button starts hidden.
		if (AMCAPIManager.isDevelopApp(appId, getContext().getUID())) {
			addButton = "<button id='add' type='button' class='awsui-btn awsui-btn-blue' style='margin-right:10px;'>" + I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "新建")) + "</button>";
			addtoolbar = "<a class='awsui-linkbutton' id='add' onclick='createBizModel()' awsui-qtip='" + I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "新建")) + "'> <img src='../apps/_bpm.platform/img/model/add.gif'> </a>";
			delButton = "<button id='delete' type='button' class='awsui-btn awsui-btn-danger' style='display:none;margin-right:10px;'>" + I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "删除")) + "</button>";
		}
		// Save-as is offered to anyone whose rights on the app are not read-only, and it also
		// starts hidden.
		if (!AMCAPIManager.isJustReadonlyAppAuth(appId, getContext().getUID())) {
			saveAsButton = "<button id=\"saveAs\" type=\"button\" class=\"awsui-btn\" onclick=\"saveAsBut();return false;\" style=\"margin-right:10px;display: none;\">" + I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "另存为")) + "</button>";
		}
		if (forms != null) {
			// count numbers only the rows actually rendered, so skipped forms leave no gaps in the
			// numbering, the checkbox names or the checkbox ids.
			int count = 0;
			String onclick = "";
			String cls = "BMForm";
			for (FormModel model : forms) {
				// Uses the same rule as getDataSource: non-masters see only forms they administer.
				final boolean isSuperMaster = GradeSecurityUtil.isSuperMaster(getContext().getUID())|| GradeSecurityUtil.isSystemMaster(getContext().getUID());
				if ((!isSuperMaster && model != null && !model.isAdministrator(getContext().getUID()))){
						continue;
				}
					// bo_list maps a BO property to "title:id" for the master item's BO and for
					// every sub-item BO; split(":") later takes [0] as the title and [1] as the
					// id. Because it is a HashMap, entries iterate in hash order, and that order
					// decides which BOs are shown inline.
					FormItemModel formItemModel = FormCache.getInstance().getMastFormItemModel(model.getId());
					BOFlowWeb boFlowWeb = new BOFlowWeb(getContext());
					String imges  = "";
					if (formItemModel != null) {
						String boId = formItemModel.getBoModelId();
						// A master item with an empty BO id, as URL forms are saved, adds no data
						// source but still gets its client icons.
						if (!boId.equals("")) {
							String value = boFlowWeb.getBOTitle(boId) + ":" + boId;
							bo_list.put(boFlowWeb.getBOProperty(formItemModel.getBoModelId()), value);
						}
						imges = FormDesignUtil.getClientListIcon(formItemModel);
					}
					//关联子表BO
					List<FormItemModel> subItems = FormCache.getInstance().getSubFormItemList(model.getId());
					// A BO used by several items keeps only one entry, because its property key
					// overwrites the earlier one.
					if (subItems.size() > 0) {
						for (int j = 0; j < subItems.size(); j++) {
							FormItemModel subItem = subItems.get(new Integer(j));
							String value = boFlowWeb.getBOTitle(subItem.getBoModelId()) + ":" + subItem.getBoModelId();
							bo_list.put(boFlowWeb.getBOProperty(subItem.getBoModelId()), value);
						}
					}
					// The localized form name falls back to the model title when no translation
					// exists.
					String formTitle = I18nMetadataUtil.findValue(appId, "FORM_NAME_", model.getId(), getContext().getLanguage(), model.getTitle());
					// bo_list.size() is passed as the number of data sources; by this point every
					// data source of the form has been collected.
					onclick = Html.toCallJS("parent.openFormCard", new Object[] { model.getId(), formTitle.replace("<", "&lt;").replace(">", "&gt;"), "icon" + cls, bo_list.size(), model.getAppId(), model.getCategoryName() });
					htmlList.append("<tr>");
					htmlList.append("<td align='center'>" + (count + 1) + "</td>\n");
					// The checkbox name and id are the 1-based row number and its value is the
					// form id; formName is escaped in full.
					htmlList.append("<td align='center'><input class=\"awsui-checkbox\" type=\"checkbox\" formName='" + escapeHtml(formTitle) + "' name=\"" + (count + 1) + "\" id= \"" + (count + 1) + "\" value=\"" + model.getId() + "\"></td>\n");
					htmlList.append("<td>\n");
					String img = "<i class='awsui-iconfont' style='color:#57c6bc;font-size: 32px;'>&#xe706;</i>";
					htmlList.append("<table cellspacing='0' width='100%' border='0'>");
					htmlList.append("<tr><td width=1>" + img + "&nbsp;</td><td valign='top'><a i18n=\"{'position':'right','css':{'margin-left':'4px','height':'22px','width':'19px','line-height':'15px'},'metadataType':'FORM_NAME_','keyID':'"
					+ model.getId() + "'}\" href='#' style='font-size:14px;white-space:normal;font-weight:bold;margin-right:23px;'");
					htmlList.append(" \tonclick=\"" + onclick + ";return false;\" title=\"").append(formTitle.replace("<", "&lt;").replace(">", "&gt;")).append("\">");
					htmlList.append(formTitle.replace("<", "&lt;").replace(">", "&gt;"));
					htmlList.append("</a>");
					htmlList.append(imges);
					htmlList.append("<br>");
					StringBuilder menuList = new StringBuilder();
					menuList.append("<div style='border:1px;border-color:red;position:absolute;font-size:11px;filter:alpha(opacity=20);-moz-opacity:0.80;color:#777777;line-height:20px;display:none;background:#FFFFFF' onmouseout=closeMenu('"
							+ model.getId() + "') id='" + model.getId() + "'>");
					boolean isPop = false;
					// titles gathers the BO titles of the third and later entries and becomes the
					// tooltip of the "......" marker.
					StringBuilder titles = new StringBuilder();
					if (bo_list.size() > 0) {
						int t = 1;
						for (Map.Entry<String, String> m : bo_list.entrySet()) {
							if (t > 2) {
								titles.append(m.getValue().toString().split(":")[0]).append(" ");
							}
							t++;
						}
					}
					// The first two data sources are shown inline. At the third, the marker is
					// added once (tmp == 3), and every data source from then on goes into the
					// hidden menu div. Example: four BOs give two inline links, the marker, and
					// two links in the menu.
					if(bo_list.size() > 0){
						int tmp = 1;
						for (Map.Entry<String, String> m : bo_list.entrySet()) {
							if (tmp > 2) {
								isPop = true;
								if (tmp == 3) {
									htmlList.append("<div style='float:left;width:20px;'><font style='font-weight:bold;'  title='" + titles.toString() + "'>......</font><div>");
								}
								menuList.append("<a href='#' " + Html.toHtmlJSEvent("onclick", "openMetaDataCard", new Object[] { m.getValue().toString().split(":")[1], m.getKey(), "iconBMBO" }) + "title='"
								+ m.getValue().toString().split(":")[0] + "'>" + m.getKey() + "</a>&nbsp;&nbsp;");
								tmp++;
							} else {
								htmlList.append("<div style='float:left;margin-right:7px;'><a href='#' " + Html.toHtmlJSEvent("onclick", "openMetaDataCard", new Object[] { m.getValue().toString().split(":")[1], m.getKey(), "iconBMBO" }) + "title='"
								+ m.getValue().toString().split(":")[0] + "'>" + m.getKey() + "</a></div>");
								tmp++;
						}
					}
					}else{
						// A form with no data source shows this grey placeholder instead.
						String noData = I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "暂无数据源"));
						htmlList.append("<font color='#777777' title='"+noData+"'>"+noData+"</font>");
					}
					menuList.append("</div>");
					// The menu div is emitted only when isPop was set, which means more than two
					// data sources.
					if (isPop) {
						htmlList.append(menuList);
					}
					htmlList.append("</td></tr>\n");
					htmlList.append("</table></td>");
					htmlList.append("<td align='center'>");
					htmlList.append("<a href='#' " + Html.toHtmlJSEvent("onclick", "viewFormCard", new Object[] { model.getId() }) + " awsui-qtip='" + I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "预览当前表单模板")) + "' id='" + model.getId() + "' name='" + model.getId() + "'>"
					+ I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "预览")) + "</a>");
					htmlList.append("</td>");
					htmlList.append("<td class='monospaced center'>" + model.getId() + "</td>");
					count++;
					// Cleared so the next form starts with no data sources.
					bo_list.clear();
			}
		}
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("filterName", findName);
		macroLibraries.put("groupName", groupName);
		macroLibraries.put("list", htmlList.toString());
		// sid holds hidden-input markup, while sessionId holds the raw id.
		macroLibraries.put("sid", sid);
		macroLibraries.put("sessionId", getContext().getSessionId());
		macroLibraries.put("uploadResult", uploadResult);
		macroLibraries.put("appId", appId);
		macroLibraries.put("addButton", addButton);
		macroLibraries.put("addtoolbar", addtoolbar);
		macroLibraries.put("delButton", delButton);
		macroLibraries.put("saveAsButton", saveAsButton);
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.form.list.htm", macroLibraries);
	}

	/**
	 * list holds space-separated form ids, handled in order. The first missing model or failed DAO
	 * removal returns an error at once, and forms already removed stay removed. The response
	 * becomes ok only after every id succeeds.
	 */
	public String removeForm(String groupName, String list) {
		ResponseObject ro = ResponseObject.newErrResponse();
		List<String> myArray = new UtilString(list.trim()).split(" ");
		String info = "";
		for (int i = 0; i < myArray.size(); i++) {
			String formDefId = myArray.get(i).toString();
			FormItemModel formItemModel = FormCache.getInstance().getMastFormItemModel(formDefId);
			FormModel model = FormCache.getInstance().getModel(formDefId);
			// A missing id aborts the rest of the batch, even when earlier ids were already
			// removed.
			if(model == null){
				ro.err(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "表单模型不存在")));
				return ro.toString();
			}
			// A form without a master item has only its DAO record removed; no files are touched.
			if(formItemModel == null){
				try {
					FormDaoFactory.createForm().remove(myArray.get(i).toString());
				} catch (AWSDataAccessException ex) {
					ex.printStackTrace(System.err);
					info = I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "删除表单模型失败详情请检查日志"));
				}
				if (!info.equals("")) {
					ro.err(info);
					return ro.toString();
				}
			}else{
				
				// With a master item, the record is removed first, then the physical template
				// files of the master item and of every item in model.getFormItems() are deleted
				// for all three clients.
				List<String> clients = new ArrayList<String>();
				clients.add("pc");
				clients.add("mobile");
				clients.add("tablet");
				
				try {
					FormDaoFactory.createForm().remove(formDefId);
					
				} catch (AWSDataAccessException ex) {
					info = I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "删除表单模型失败详情请检查日志"));
					System.err.println(ex.getMessage());
				}
				if (!info.equals("")) {
					ro.err(info);
					return ro.toString();
				}
				//删除物理文件
				if(model != null && formItemModel != null){				
					// model and formItemModel were read from the cache before the removal, so
					// their item data is still available here.
					FormDesignUtil.deleteFormPhysicalFile(clients,model,formItemModel);
					List<FormItemModel> subFormsItems = model.getFormItems();
					for(FormItemModel subItemModel : subFormsItems){
						FormDesignUtil.deleteFormPhysicalFile(clients,model,subItemModel);		
					}
				}

				
			}		
		}

		ro.ok();
		return ro.toString();
	}

	/**
	 * Creates a form, extends an existing one, or updates one item's templates, all driven by the
	 * createFormData JSON. isCreate goes through Boolean.valueOf, so only a case-insensitive
	 * "true" selects creation. After persistence, saveTemplateHtml writes each client's template
	 * and a check file is written for each client in clientType.
	 */
	public String formModelCreateAndAjaxSave(String appId,String formName,String formType,String isCreate,String createFormData,String columnType,boolean isShowSuc){
		JSONObject createFormJson = new JSONObject ();
		String data = "";
		String clients = "";
		String programType = "";
		String themeAppIds = "";
		String templateName = "";
		String mobileTemplateName = "";
		String tabletTemplateName = "";
		String uploadHtml = "";
		String mobileUploadHtml = "";
		String tabletUploadHtml = "";
		String formDefId = "";
		String layoutType = "";
		String formItemId = "";
		String masterFormName = "";
		boolean isURLForm = false;
		String urlJson = "";
		String urlHeightJson = "";
		// An empty createFormData leaves every field empty, including the client list and the
		// theme app ids.
		if(!createFormData.equals("")){
			createFormJson = JSONObject.parseObject(createFormData);
			data = UtilJson.optString(createFormJson, "data");
			formItemId = UtilJson.optString(createFormJson, "formItemId");
			clients = UtilJson.optString(createFormJson,"clientType");
			programType = UtilJson.optString(createFormJson,"programType");
			// A missing or empty targetAppId falls back to _bpm.platform.
			themeAppIds = UtilJson.optString(createFormJson,"targetAppId").equals("") ? "_bpm.platform" : UtilJson.optString(createFormJson,"targetAppId");
			templateName = UtilJson.optString(createFormJson,"templateName");
			// Template and upload names are stored without their suffix: ".htm" for pc, "_m.htm"
			// for mobile and "_t.htm" for tablet. Example: "base_m.htm" becomes "base".
			if(templateName.indexOf(".htm") >-1){
				templateName = templateName.replaceAll(".htm", "");
			}
			mobileTemplateName = UtilJson.optString(createFormJson,"mobileTemplateName");
			if(mobileTemplateName.indexOf("_m.htm") >-1){
				mobileTemplateName = mobileTemplateName.replaceAll("_m.htm", "");
			}
			tabletTemplateName = UtilJson.optString(createFormJson,"tabletTemplateName");
			if(tabletTemplateName.indexOf("_t.htm") >-1){
				tabletTemplateName = tabletTemplateName.replaceAll("_t.htm", "");
			}
			uploadHtml = UtilJson.optString(createFormJson,"uploadHtml");
			if(uploadHtml.indexOf(".htm") >-1){
				uploadHtml = uploadHtml.replaceAll(".htm", "");
			}
			mobileUploadHtml = UtilJson.optString(createFormJson,"mobileUploadHtml");
			if(mobileUploadHtml.indexOf("_m.htm") >-1){
				mobileUploadHtml = mobileUploadHtml.replaceAll("_m.htm", "");
			}		
			tabletUploadHtml = UtilJson.optString(createFormJson,"tabletUploadHtml");
			if(tabletUploadHtml.indexOf("_t.htm") >-1){
				tabletUploadHtml = tabletUploadHtml.replaceAll("_t.htm", "");
			}	
			formDefId = UtilJson.optString(createFormJson,"formDefId");
			layoutType = UtilJson.optString(createFormJson,"layoutType");
			// getBooleanValue yields false when isURL is absent. urlJson and urlHeightJson may be
			// null when their keys are missing.
			isURLForm = createFormJson.getBooleanValue("isURL");
			urlJson = createFormJson.getString("urlJson");
			urlHeightJson = createFormJson.getString("urlHeightJson");
		}
		// This per-client theme JSON is put on every new item and merged into the item's existing
		// theme in the update path.
		String theme = FormDesignUtil.getClientAndThemeStr(clients,themeAppIds);
		// The response starts as a warning, so every early return reports a warning; only the
		// success block at the end sets ok.
		ResponseObject ro = ResponseObject.newWarnResponse();
		FormModel model = null;
		String info = "";
		if(Boolean.valueOf(isCreate)){
			// With no formDefId a new model is built: < and > are escaped in the title, formType
			// becomes the category, and the current user becomes administrator and creator. With a
			// formDefId, the cached model is extended instead.
			if(formDefId.equals("")){
				model = new FormModel();
				model.setAppId(appId);
				model.setDeleted(false);
				model.setTitle(formName.replace("<", "&lt;").replace(">", "&gt;"));
				model.setCategoryName(formType);
				model.setAdministrator(getContext().getUID());
				model.setCreateUser(getContext().getUID());
			}else{
				model = FormCache.getInstance().getModel(formDefId);
			}
			// A URL form gets one master item with no BO, and the model stores the URL and height
			// JSON. The model is created when its id is empty and stored otherwise.
			if(isURLForm){
				FormItemModel masterFormItemModel = new FormItemModel();
				String templateFile = getTemplateFile(formName,programType,templateName,mobileTemplateName,tabletTemplateName,uploadHtml,mobileUploadHtml,tabletUploadHtml,formType,masterFormItemModel,"");
				masterFormItemModel.setGrid(false);
				masterFormItemModel.setBoModelId("");
				masterFormItemModel.setFormId(model.getId());
				masterFormItemModel.setTitle(formName);
				masterFormItemModel.setPageLimit(0);
				masterFormItemModel.setTemplateFile(templateFile);
				masterFormItemModel.setTheme(theme);
				model.getFormItems().add(masterFormItemModel);
				model.setUrl(urlJson);
				model.setUrlHeight(urlHeightJson);
				if("".equals(model.getId())){
					try {
						FormDaoFactory.createForm().create(model);
					} catch (AWSDataAccessException ex) {
						System.err.println(ex.getMessage());
						info = ex.getMessage();
					}	
				}else{
					try {
						FormDaoFactory.createForm().store(model);
					} catch (AWSDataAccessException ex) {
						System.err.println(ex.getMessage());
						info = ex.getMessage();
					}
				}
				if(!info.equals("")){
					ro.msg(info);
					return ro.toString();
				}
			}else{
				// data holds _AWSFORMMODIFYCOUNT{n}AWSFORMMODIFYCOUNT_ followed by records
				// _AWSFORMMODIFYRECORDi{...}AWSFORMMODIFYRECORDi_ for i from 0 to n−1. Each record
				// contains _BO_NAME{id}BO_NAME_ and _BO_TYPE{type}BO_TYPE_. Example: count 2 reads
				// records 0 and 1.
				UtilString usData = new UtilString(data);
				// data must contain the localized master-table label somewhere; otherwise a
				// warning is returned and nothing is saved.
				if(data.indexOf(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "主表"))) == -1){
					ro.msg(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "新增时出错解决方法请选择一个主表")));
					return ro.toString();
				}
				int bo_model_count = 0;
				
				try{
					// A count that is not a number becomes 0. No record is read and nothing is
					// persisted here, but a non-null model still goes on to saveTemplateHtml
					// below.
					bo_model_count = Integer.parseInt(usData.matchValue("_AWSFORMMODIFYCOUNT{", "}AWSFORMMODIFYCOUNT_"));
				}catch(NumberFormatException e){
					bo_model_count = 0;
				}
				
				for(int i =0; i<bo_model_count; i++){
					String rowData = usData.matchValue("_AWSFORMMODIFYRECORD"+i+"{", "}AWSFORMMODIFYRECORD"+i+"_");
					// A record without the BO name markers aborts with a warning; records already
					// processed have been persisted.
					if (!rowData.contains("_BO_NAME{") && !rowData.contains("}BO_NAME_")) {
						ro.msg(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "请重新选择已存在的模型")));
						return ro.toString();
					}
					UtilString rowUtil = new UtilString(rowData);
					String bo_id = rowUtil.matchValue("_BO_NAME{", "}BO_NAME_");
					String bo_type = rowUtil.matchValue("_BO_TYPE{", "}BO_TYPE_");
				
					// A record whose type equals the master label becomes a non-grid item carrying
					// the form name as its title.
					if (I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "主表")).equals(bo_type)) {// 主表信息
						FormItemModel sModel = new FormItemModel();
						String templateFile = getTemplateFile(formName, programType, templateName, mobileTemplateName, tabletTemplateName, uploadHtml, mobileUploadHtml, tabletUploadHtml, formType, sModel, "");
						sModel.setGrid(false);
						sModel.setBoModelId(bo_id);
						sModel.setFormId(model.getId());
						sModel.setTitle(formName);
						sModel.setPageLimit(0);
						sModel.setTemplateFile(templateFile);
						sModel.setTheme(theme);
						model.getFormItems().add(sModel);
					}
					// A child record becomes a grid item titled with the BO title and given a
					// fresh uuid. Its template name is built as "category-title". Its pc, mobile
					// and tablet template entries are blanked, so on this path child items get no
					// per-client file names.
					if (I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "子表")).equals(bo_type)) {// 子表
						BOModel boModel = BOCache.getInstance().getModel(bo_id);
						String modelName = "";
						FormItemModel sModel = new FormItemModel();
						if (boModel != null) {
							modelName = boModel.getCategoryName() + "-" + boModel.getTitle();
						}
						//生成子表的内容
						String templateFile = getTemplateFile(modelName, programType, templateName, mobileTemplateName, tabletTemplateName, uploadHtml, mobileUploadHtml, tabletUploadHtml, formType, sModel, formName);
						if (!templateFile.equals("")) {
							JSONObject templateJson = JSONObject.parseObject(templateFile);
							templateJson.put("pc", "");
							templateJson.put("mobile", "");
							templateJson.put("tablet", "");
							templateFile = templateJson.toString();
						}						
						sModel.setGrid(true);
						sModel.setTemplateFile(templateFile);
						sModel.setTheme(theme);
						sModel.setBoModelId(bo_id);
						sModel.setFormId(model.getId());
						sModel.setTitle(boModel != null ? boModel.getTitle() : "");
						sModel.setPageLimit(0);
						sModel.setId(XDaoUtil.uuid());
						model.getFormItems().add(sModel);
					}
					// The model is persisted after every record, so N records mean one create
					// followed by N−1 stores. A failure partway keeps the earlier items saved.
					if ("".equals(model.getId())) {
						try {
							FormDaoFactory.createForm().create(model);
						} catch (AWSDataAccessException ex) {
							System.err.println(ex.getMessage());
							info = ex.getMessage();
						}	
					} else {
						try {
							FormDaoFactory.createForm().store(model);
						} catch (AWSDataAccessException ex) {
							System.err.println(ex.getMessage());
							info = ex.getMessage();
						}
					}
					if(!info.equals("")){
						ro.msg(info);
						return ro.toString();
					}
				}				
			}
		}else{
			// Update path. An empty formItemId targets the master item; otherwise it targets that
			// item and passes the parent form's title as masterFormName.
			model = FormCache.getInstance().getModel(formDefId);
			FormItemModel itemModel = null;
			if(formItemId.equals("")){
				itemModel = FormCache.getInstance().getMastFormItemModel(formDefId);				
			}else{
				itemModel = FormCache.getInstance().getItemModel(formItemId);
				masterFormName = FormCache.getInstance().getModel(formDefId).getTitle();
			}
			// For an existing item, new template file names fill only the clients whose current
			// name is empty (getNewTemplateFile). Its theme takes the new per-client values
			// (getNewTheme).
			if(model != null && itemModel != null){
				
				String newTemplateFile = getTemplateFile(formName,programType,templateName,mobileTemplateName,tabletTemplateName,uploadHtml,mobileUploadHtml,tabletUploadHtml,formType,itemModel,masterFormName);
				String templateFile = itemModel.getTemplateFile();
				String themes = itemModel.getTheme();
				itemModel.setTemplateFile(getNewTemplateFile(templateFile,newTemplateFile, clients));
				itemModel.setTheme(getNewTheme(themes, theme, clients));
				
				FormDaoFactory.createFormItem().store(itemModel);
			}else if(isURLForm){
				FormItemModel masterFormItemModel = new FormItemModel();
				String templateFile = getTemplateFile(formName,programType,templateName,mobileTemplateName,tabletTemplateName,uploadHtml,mobileUploadHtml,tabletUploadHtml,formType,masterFormItemModel,"");
				masterFormItemModel.setGrid(false);
				masterFormItemModel.setBoModelId("");
				masterFormItemModel.setFormId(model.getId());
				masterFormItemModel.setTitle(formName);
				masterFormItemModel.setPageLimit(0);
				masterFormItemModel.setTemplateFile(templateFile);
				masterFormItemModel.setTheme(theme);
				model.getFormItems().add(masterFormItemModel);
				model.setUrl(urlJson);
				model.setUrlHeight(urlHeightJson);
				if("".equals(model.getId())){
					try {
						FormDaoFactory.createForm().create(model);
					} catch (AWSDataAccessException ex) {
						System.err.println(ex.getMessage());
						info = ex.getMessage();
					}	
				}else{
					try {
						FormDaoFactory.createForm().store(model);
					} catch (AWSDataAccessException ex) {
						System.err.println(ex.getMessage());
						info = ex.getMessage();
					}
				}
				if(!info.equals("")){
					ro.msg(info);
					return ro.toString();
				}
			}else{
				// Otherwise items are added from data as on the create path, except that child
				// items keep their per-client template entries here.
				UtilString usData = new UtilString(data);
				if(data.indexOf(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "主表"))) == -1){
					ro.msg(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "新增时出错解决方法请选择一个主表")));
					return ro.toString();
				}
				int bo_model_count;
				try{
					bo_model_count = Integer.parseInt(usData.matchValue("_AWSFORMMODIFYCOUNT{", "}AWSFORMMODIFYCOUNT_"));
				}catch(NumberFormatException e){
					bo_model_count = 0;
				}
				
				for(int i =0; i<bo_model_count; i++){
					String rowData = usData.matchValue("_AWSFORMMODIFYRECORD"+i+"{", "}AWSFORMMODIFYRECORD"+i+"_");
					if(!rowData.contains("_BO_NAME{") && !rowData.contains("}BO_NAME_")){
						ro.msg(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "请重新选择已存在的模型")));
						return ro.toString();
					}
					UtilString rowUtil = new UtilString(rowData);
					String bo_id = rowUtil.matchValue("_BO_NAME{", "}BO_NAME_");
					String bo_type = rowUtil.matchValue("_BO_TYPE{", "}BO_TYPE_");
				
					if (I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "主表")).equals(bo_type)) {// 主表信息
						FormItemModel sModel = new FormItemModel();
						String templateFile = getTemplateFile(formName, programType, templateName, mobileTemplateName, tabletTemplateName, uploadHtml, mobileUploadHtml, tabletUploadHtml, formType, sModel, "");
						sModel.setGrid(false);
						sModel.setBoModelId(bo_id);
						sModel.setFormId(model.getId());
						sModel.setTitle(formName);
						sModel.setPageLimit(0);
						sModel.setTemplateFile(templateFile);
						sModel.setTheme(theme);
						model.getFormItems().add(sModel);
					}
					if (I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "子表")).equals(bo_type)) {// 子表
						BOModel boModel = BOCache.getInstance().getModel(bo_id);
						String modelName = "";
						FormItemModel sModel = new FormItemModel();
						if (boModel != null) {
							modelName = boModel.getCategoryName() + "-" + boModel.getTitle();
						}
						//生成子表的内容
						String templateFile = getTemplateFile(modelName, programType, templateName, mobileTemplateName, tabletTemplateName, uploadHtml, mobileUploadHtml, tabletUploadHtml, formType, sModel, formName);
						sModel.setGrid(true);
						sModel.setTemplateFile(templateFile);
						sModel.setTheme(theme);
						sModel.setBoModelId(bo_id);
						sModel.setFormId(model.getId());
						sModel.setTitle(boModel != null ? boModel.getTitle() : "");
						sModel.setPageLimit(0);
						sModel.setId(XDaoUtil.uuid());
						model.getFormItems().add(sModel);
					}
					if ("".equals(model.getId())) {
						try {
							FormDaoFactory.createForm().create(model);
						} catch (AWSDataAccessException ex) {
							System.err.println(ex.getMessage());
							info = ex.getMessage();
						}	
					} else {
						try {
							FormDaoFactory.createForm().store(model);
						} catch (AWSDataAccessException ex) {
							System.err.println(ex.getMessage());
							info = ex.getMessage();
						}
					}
					if(!info.equals("")){
						ro.msg(info);
						return ro.toString();
					}
				}
			}
		}

		// With a model, templates are written for each client, a check file is recorded with the
		// user's UID and IP, and an ok response returns type "fm", the id and the title. Without a
		// model the response is an error.
		if(model != null){
			saveTemplateHtml(formName, clients, programType, themeAppIds, model, templateName, mobileTemplateName, tabletTemplateName, uploadHtml, mobileUploadHtml, tabletUploadHtml, layoutType, columnType, "", formType, isShowSuc, isURLForm);
			UtilString clinetTypeList = new UtilString(clients);
			List<String> listStr = clinetTypeList.split(" ");
			for(String client: listStr){
				FormCheckoutUtil.createOrUpdateCheckFile(appId, model.getId(),getContext().getUID(),getContext().getClientIP(),client);
			}
			ro.ok();
			ro.msg(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "创建成功")));
			ro.put("type", "fm").put("id", model.getId()).put("name", model.getTitle()).toString();	
		}else{
			ro.err();
			ro.msg(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "创建失败")));
		}
		return ro.toString();
	}
	
	/**
	 * Starts from the old template JSON. For each client key there whose file name is empty, it
	 * takes the new file name when that is non-empty. Clients present only in the new JSON are not
	 * added. Example: old {"pc":"a","mobile":""} and new {"pc":"b","mobile":"c","tablet":"d"} give
	 * {"pc":"a","mobile":"c"}.
	 */
	public String getNewTemplateFile(String templateFile,String newTemplateFile,String clients){
		JSONObject allJson = new JSONObject();
		JSONObject templateJson = JSONObject.parseObject(UtilString.isEmpty(templateFile) ? "{}" :templateFile);
		JSONObject newJson = JSONObject.parseObject(newTemplateFile);
		allJson.putAll(templateJson);
		for (Object clientType : templateJson.keySet()) {
			if(!UtilString.isEmpty(clientType)){
				String fileName = templateJson.getString((String)clientType);
				if(UtilString.isEmpty(fileName)){
					String newFileName = newJson.getString((String)clientType);
					if(!UtilString.isEmpty(newFileName)){
						allJson.put(clientType.toString(), newFileName);
					}
				}
			}
		}
		return allJson.toString();
	}
	
	/**
	 * Unites both theme objects, with the new keys winning. Example: {"pc":"x"} and
	 * {"pc":"y","mobile":"z"} give {"pc":"y","mobile":"z"}. An empty old theme counts as {}.
	 */
	public String getNewTheme(String themes,String theme,String clients){
		JSONObject allTheme = new JSONObject();
		JSONObject themesJson = JSONObject.parseObject(UtilString.isEmpty(themes) ? "{}" : themes);
		JSONObject themeJson = JSONObject.parseObject(theme);
		allTheme.putAll(themesJson);
		allTheme.putAll(themeJson);
		return allTheme.toString();
	}
	
	/**
	 * "template" passes the chosen template names and "upLoadhtml" passes the uploaded file names.
	 * Any other program type passes empty names and a null item model.
	 */
	private String getTemplateFile(String formName,String programType,String templateName,String mobileTemplateName,String tabletTemplateName,String uploadHtml,String mobileUploadHtml,String tabletUploadHtml,String formType,FormItemModel itemModel,String masterFormName){
		String templateFile = "";
		if(programType.equals("template")){
			templateFile = FormDesignUtil.getTemplateFileJSONByProgramType(programType, formName, templateName, mobileTemplateName, tabletTemplateName,formType,itemModel,masterFormName);		
		}else if(programType.equals("upLoadhtml")){
			templateFile = FormDesignUtil.getTemplateFileJSONByProgramType(programType, formName, uploadHtml, mobileUploadHtml, tabletUploadHtml,formType,itemModel,masterFormName);
		}else{
			templateFile = FormDesignUtil.getTemplateFileJSONByProgramType(programType, formName, "", "", "",  formType,null,masterFormName);
		}	
		return templateFile;
	}
	
	/**
	 * Sets themeAppId on every entry whose client matches, changing the passed array in place.
	 * When none matches, it appends {client, themeAppId}. Returns the array as a string.
	 */
	public String getArrayStrByClient(JSONArray tmpJSONArray,String clientType,String themeAppId){
		JSONObject js = null;

		for(int i =0;i<tmpJSONArray.size();i++){
			JSONObject json = (JSONObject)tmpJSONArray.get(i);
			String client = UtilJson.optString(json, "client");
			if(client.equals(clientType)){
				js = json;		
				json.put("themeAppId", themeAppId);
			}
		}
		
		if(js == null){
			JSONObject item = new JSONObject();
			item.put("client", clientType);
			item.put("themeAppId", themeAppId);
			tmpJSONArray.add(item);
		}
		
		return tmpJSONArray.toString();
	}
	
	/**
	 * Adds each space-separated source entry that is not already a substring of the new value,
	 * then returns only which of pc, mobile and tablet occur, always in that order. Example:
	 * source "pc mobile" with new "tablet" gives "tablet pc mobile", then "pc mobile tablet".
	 */
	public String getNewThemAppIdsStr(String sourceThemeAppIds,String newThemeAppId){
		StringBuilder newThemeAppIdStr = new StringBuilder(newThemeAppId);
		StringBuilder newThemeApps = new StringBuilder();
		if(sourceThemeAppIds.indexOf(" ") >-1){
			List<String> listStr = new UtilString (sourceThemeAppIds).split(" ");
			for(String item: listStr){				
				if(newThemeAppId.indexOf(item) == -1){
					newThemeAppIdStr.append(" ").append(item);
				}
			}
		}else{
			if(newThemeAppId.indexOf(sourceThemeAppIds) == -1){
				newThemeAppIdStr.append(" ").append(sourceThemeAppIds);
			}
		}
		if(newThemeAppIdStr.indexOf("pc") > -1){
			newThemeApps.append(" ").append("pc");
		}
		if(newThemeAppIdStr.indexOf("mobile") > -1){
			newThemeApps.append(" ").append("mobile");
		}
		if(newThemeAppIdStr.indexOf("tablet") > -1){
			newThemeApps.append(" ").append("tablet");
		}
		return newThemeApps.toString().trim();
	}
	
	/**
	 * The client list and the target app id list are parallel: the i-th client uses the i-th app
	 * id, so targetAppIds needs at least as many entries as clientType. pc keeps the default
	 * names; mobile and tablet switch to their own names for the matching program type.
	 */
	private void saveTemplateHtml(String formName,String clientType,String programType,String targetAppIds,FormModel model,String templateName,String mobileTemplateName,String tabletTemplateName,String uploadHtml,String mobileUploadHtml,String tabletUploadHtml,String layoutType,String columnType,String scheme,String formType,boolean isShowSuc,boolean isURLForm){
		UtilString clinetTypeList = new UtilString (clientType);
		UtilString appIdList = new UtilString(targetAppIds);
		List<String> listStr = clinetTypeList.split(" ");
		List<String> appIds = appIdList.split(" ");
		int count = 0;
		for(String client: listStr){
			String targetAppId = appIds.get(count);
			String clientTemplateName = templateName;
			String clientUploadHtml = uploadHtml;
			if(programType.equals("template")){
				if(client.equals("mobile")){
					clientTemplateName = mobileTemplateName;
				}else if(client.equals("tablet")){
					clientTemplateName = tabletTemplateName;
				}		
			}else if(programType.equals("upLoadhtml")){
				if(client.equals("mobile")){
					clientUploadHtml = mobileUploadHtml;
				}else if(client.equals("tablet")){
					clientUploadHtml = tabletUploadHtml;
				}
			}
			FormCreateUtil.createFormTemplateByClient(client, programType, model, targetAppId, formName, clientTemplateName, clientUploadHtml, getContext(), layoutType, columnType,scheme,formType, isShowSuc,isURLForm);
			count++;
		}
	}
	
	/**
	 * Refuses managed models. It then renders the client's theme template, strips the editor CSS
	 * and saves the result as formFileName under the form's app. After reloading that app's
	 * templates it reads the file back, adds the editor CSS and returns the content with its UI
	 * keys. Finally it updates the item's theme, scheme and template entries and stores the item.
	 */
	public String createFormTemplateOfAjax(String client,String formDefId,String formFileName,String formItemDefId,String themeAppId,String preThemeAppId,String layoutType,String categoryName,boolean isGrid,boolean isURLForm){
		ResponseObject response = ResponseObject.newOkResponse();
		FormModel formModel = FormCache.getInstance().getModel(formDefId);
		if(ManagedControl.getInstance().isManaged(formModel)){
			throw new AWSForbiddenException(I18nRes.findValue(
					"_bpm.platform", 
					"模型受管操作被拒绝"));
		}
		FormItemModel masterModel = FormCache.getInstance().getMastFormItemModel(formDefId);
		String clinetTemplate = FormCreateUtil.getThemeTemplate(client);
		String content = FormCreateUtil.getFormTmplateContent("bo", themeAppId, client, clinetTemplate, formModel, "", "", false, formItemDefId, getContext(),"",preThemeAppId,layoutType,isURLForm);		
		String saveContent = FormCreateUtil.removeEditorCss(content, themeAppId, client);
		FormTemplateUtil.saveHtmlFile(formModel.getAppId(), saveContent, formFileName);
		// The reload comes before getHtmlContent so that the file just saved is what gets read
		// back.
		HtmlFormTemplate.loadInstancesByApp(formModel.getAppId());
		content = FormDesignUtil.getHtmlContent(formDefId, formFileName, formItemDefId);
		content = FormCreateUtil.addEditorCss(formDefId, formItemDefId, content, themeAppId, client, preThemeAppId);
		//模板中可能有脚本有"</script>"字样，需要将反斜杠"\"去除掉
		content = content.replace("<\\/script>", "</script>");
		JSONObject data = new JSONObject();
		data.put("content", content);
		data.put("keys", FormDesignUtil.getUIKeys(formDefId, formItemDefId));
		data.put("templateFileName", formFileName);
		// The incoming layoutType is replaced by the column count found in the generated content.
		layoutType = FormDesignUtil.getColumnCount(content);
		data.put("layoutType", layoutType);
		response.setData(data);
		FormItemModel model = null;
		// For a sub-item, the master's theme app id for this client is copied into the item's
		// theme whenever the master has one.
		if(formItemDefId.equals("")){
			model = FormCache.getInstance().getMastFormItemModel(formDefId);			
		}else{
			masterModel = FormCache.getInstance().getMastFormItemModel(formDefId);
			model = FormCache.getInstance().getItemModel(formItemDefId);
			String themeId = FormDesignUtil.getThemeAppId(client, masterModel);
			if(!themeId.equals("")){
				model.setTheme(FormDesignUtil.updateThemeJsonStr(masterModel, client, themeId));
			}
		}
		// Non-grid items record themeAppId as this client's theme.
		if(!isGrid){
			String jsonStr = model.getTheme();
			model.setTheme(FormDesignUtil.updateThemeAppIdToJSONStr(client, themeAppId, jsonStr));
		}
		// Scheme precedence runs in three steps. First the theme app's "scheme" property gives its
		// file name when it ends in .css (".../blue.css" gives "blue.css"); otherwise
		// scheme_aws.css is used. Next the item's own scheme for the client overrides that. Last,
		// for a sub-item (id neither empty nor "0"), the master's scheme overrides both.
		String scheme = "";
		AppContext app = AppsAPIManager.getInstance().getAppContext(themeAppId);
		String schemeCss = app.getProperty("scheme");
		if(!schemeCss.equals("") && schemeCss.endsWith(".css")){
			scheme = schemeCss.substring(schemeCss.lastIndexOf("/")+1, schemeCss.length());
		}else{
			scheme = "scheme_aws.css";
		}
		String tmpScheme = FormDesignUtil.getScheme(client, model);
		if(!tmpScheme.equals("")){
			scheme = tmpScheme;
		}
		if (!"".equals(formItemDefId) && !"0".equals(formItemDefId)){
			scheme = FormDesignUtil.getScheme(client, masterModel);
		}
		String schemeJson = FormDesignUtil.setSchemeJsonStr(client,scheme, model);
		String templateJson = FormDesignUtil.updateTemplateJsonStr(model, formFileName, client);
		model.setScheme(schemeJson);
		model.setTemplateFile(templateJson);
		// Vertical layout is kept only for the gdui theme app; with any other theme it is reset to
		// false.
		if(!"com.evvalio.apps.form.theme.gdui".equals(themeAppId)){
			model.setVerticalLayout(false);
		}
		FormDaoFactory.createFormItem().store(model);
		return response.toString();
	}
	
	/**
	 * Returns an error when a form with this title already exists in the app, and ok otherwise.
	 */
	public String formExist(String appId,String formTitle){
		ResponseObject ro = ResponseObject.newOkResponse();
		if(FormCache.getInstance().getModelByTitle(appId, formTitle)!=null){
			ro.err();
			ro.msg(I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "创建表单模型失败请检查特殊字符")));
		}
		
		return ro.toString();
	}
	
	/**
	 * isExist is true when the item has a template file for this client and its grid render type
	 * is multicolumn, common or unset; an empty gridSetting counts as unset. For mobile, any
	 * template file is enough. The answer is returned through toDataString.
	 */
	public String checkFormDesignExistTemplate(String client,String formItemDefId){
		boolean exist = false;
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject data = new JSONObject();
		FormItemModel formItemModel = FormCache.getInstance().getItemModel(formItemDefId);
		String templateFileName = FormDesignUtil.getTemplateFile(formItemModel.getTemplateFile(),client);
		String gridSetting = formItemModel.getGridSetting();
		String renderType = "";
		if(!gridSetting.equals("")){
			renderType = UtilJson.optString(JSONObject.parseObject(gridSetting), "renderType");
		}
		
		if(UtilString.isNotEmpty(templateFileName) && (renderType.equals("multicolumn") || renderType.equals("common") || renderType.equals(""))){
			exist = true;
		}
		if(UtilString.isNotEmpty(templateFileName) && "mobile".equals(client)){
			exist = true;
		}
		data.put("isExist", exist);
		ro.setData(data);
		return ro.toDataString();
	}
	
	/**
	 * Delegates the check to FormDesignUtil.existFildGrid and wraps the result as isExist; client
	 * is not used.
	 */
	public String checkFormDesignFiledGridExist(String client,String formDefId,String filedName){
		boolean exist = false;
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject data = new JSONObject();
		exist = FormDesignUtil.existFildGrid(formDefId, filedName);
		data.put("isExist", exist);
		ro.setData(data);
		return ro.toDataString();
	}
}
