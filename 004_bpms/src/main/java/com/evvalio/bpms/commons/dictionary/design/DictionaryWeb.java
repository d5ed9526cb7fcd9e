/*
 * Serves the console screens and JSON or HTML replies used to design dictionary XML models for an
 * app: listing, creating, editing, saving and deleting the XML files, and storing named query
 * conditions inside them. Models are read through Xml2DictUtil and XmlUtil, turned into HTML
 * fragments or macro maps, and merged into page templates by HtmlPageTemplate. Saving rebuilds the
 * whole file: createDom makes an empty document, bulidXml fills it from a DictModel, and closeXML
 * writes it to disk. Two kinds of file live in separate folders, chosen by an isDic flag that is
 * false for the "createCD" type or when a model has a target table. Each write or delete first
 * passes isInDictionaryFolder, and managed models are refused with AWSForbiddenException.
 */
package com.evvalio.bpms.commons.dictionary.design;

import com.evvalio.apps.AppPlatformConfig;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.managed.ManagedControl;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.AppTeam;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.cc.connector.ws.StringUtils;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.amc.util.AMCUtil;
import com.evvalio.bpms.commons.dictionary.core.base.AdapterData;
import com.evvalio.bpms.commons.dictionary.core.base.DataAdapterConfigInterface;
import com.evvalio.bpms.commons.dictionary.core.base.DataFactoryInterface;
import com.evvalio.bpms.commons.dictionary.core.base.DataResult;
import com.evvalio.bpms.commons.dictionary.core.datasource.jdbc.CCDBData;
import com.evvalio.bpms.commons.dictionary.core.datasource.local.AWSDBData;
import com.evvalio.bpms.commons.dictionary.core.datasource.soap.RestfulServiceData;
import com.evvalio.bpms.commons.dictionary.core.datasource.soap.WsServiceData;
import com.evvalio.bpms.commons.dictionary.core.datasource.xbus.XBUSData;
import com.evvalio.bpms.commons.dictionary.model.DictConditionModel;
import com.evvalio.bpms.commons.dictionary.model.DictFieldModel;
import com.evvalio.bpms.commons.dictionary.model.DictModel;
import com.evvalio.bpms.commons.dictionary.model.QueryModel;
import com.evvalio.bpms.commons.dictionary.util.Xml2DictUtil;
import com.evvalio.bpms.commons.dictionary.util.XmlUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.managed.ManagedWeb;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.dw.design.cache.DWCache;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.model.awsdw.DataViewModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.searcher.LikeconditionModel;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.repository.smart.modeller.SmartModellerHelper;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.common.checkboxgroups.run.GridCheckboxGroups;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jodd.util.StringUtil;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.dom.DOMComment;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Page actions run against the current request's user context from ActionWeb.getContext(). The
 * class is also created directly, as getDictionaryEditMainWeb does, just to reach its XML building
 * helpers.
 */
public class DictionaryWeb extends ActionWeb
{

	/**
	 * Shared adapter list whose order sets the order of data source options in selectDataSource
	 * and of the script fragments in getDataAdapterJS. The array is built once and shared by all
	 * instances.
	 */
	private static final DataAdapterConfigInterface[] dataAdapterCfgList = new DataAdapterConfigInterface[] { new AWSDBData() ,new CCDBData() ,new XBUSData() ,new RestfulServiceData() , new WsServiceData()};

	/**
	 * Gathers the distinct category names of the app's DW models and sorts them. The LinkedHashMap
	 * drops duplicates, and blank names are skipped, so DW models named "B", "A", "B" and "" give
	 * the list ["A", "B"].
	 */
	private static Collection<String> getCategorysByApp(String appId)
	{
		Map<String, String> categoryMap = new LinkedHashMap<String, String>();
		ArrayList<String> categoryList = new ArrayList<String>();
		Map<String,DWModel> dws= DWCache.getInstance().getListByApp(appId);
		for (DWModel dw : dws.values()) {
			if(!"".equals(dw.getCategoryName())){
				categoryMap.put(dw.getCategoryName(), "");
			}
		}
		for (String  category: categoryMap.keySet()) {
			categoryList.add(category);
		}
		// Sorts with the collation rules of the Chinese locale rather than by plain char codes, so
		// mixed-script names come out in locale order.
		Collections.sort(categoryList , Collator.getInstance(Locale.CHINA));
		return categoryList;
	}

	/**
	 * Builds the main edit page for one dictionary. It fixes up the file name, writes a stub file
	 * for a new dictionary when a title is given, and passes names, permissions and flags to the
	 * page template.
	 */
	public String getDictionaryEditMainWeb(String appId, String dictName, String dictTitle, String boId, String type,
			String categoryName, boolean isHiddenDataSource)
	{
		boolean isDic = true;
		// The reference-entry kind is stored in the non-dictionary folder and has no data source
		// choice, so the hidden flag is forced on whatever the caller sent.
		if (type.equals("createCD"))
		{
			isDic = false;
			isHiddenDataSource = true;
		}
		// An empty name gets a generated one: "dic_" plus a UUID with its hyphens removed plus
		// ".xml". A name without the suffix just gets ".xml" appended.
		if (dictName.equals(""))
		{
			dictName = "dic_" + UUIDGener.getUUID().replace("-", "") + ".xml";
		}
		else
		{
			if (!dictName.endsWith(".xml"))
			{
				dictName = dictName + ".xml";
			}
		}
		// The model is loaded before the existence check because its category name helps decide
		// whether a stub must be written.
		DictModel oldModel = Xml2DictUtil.getModel(appId, dictName, isDic);
		File file = new File(XmlUtil.getDictionaryFile(appId, dictName, isDic));
		// A stub is written only when the file is absent, the loaded model has no category and a
		// title was supplied. The stub holds that title, empty data and the caller's category.
		if (!file.exists())
		{
			if ((UtilString.isEmpty(oldModel.getCategoryName())) && (!UtilString.isEmpty(dictTitle)))
			{
				DictModel model = new DictModel(appId);
				model.setTitle(dictTitle);

				model.setData("");
				model.setCategoryName(categoryName);

				// A separate instance builds the stub document. bulidXml reads the "type"
				// parameter of the current dispatcher request, so this path needs a live request.
				// An empty mapping string produces no field elements because getFieldList skips
				// blank rows.
				DictionaryWeb web = new DictionaryWeb();
				Document doc = web.createDom();
				web.bulidXml(doc, model, "");
				web.closeXML(appId, doc, dictName, isDic);
			}
		}
		Map<String, Object> macroLibraries = new HashMap<>();
		macroLibraries.put("sid", getSIDFlag());
		macroLibraries.put("dictName", dictName);

		// A title ending in ".xml" is really a file name, so the escaped localized title of the
		// loaded model is shown in its place.
		if (dictTitle.endsWith(".xml"))
		{
			macroLibraries.put("dictTitle", Html.htmlEscape(oldModel.getTitleI18N()));
		}
		else
		{
			macroLibraries.put("dictTitle", Html.htmlEscape(dictTitle));
		}
		// Users with read-only access to the app get the template's buttons hidden through an
		// inline display:none style.
		boolean isReadOnlyAppAuth = AMCAPIManager.isJustReadonlyAppAuth(appId, getContext().getUID());
		String btnStyle = "";
		if (isReadOnlyAppAuth)
		{
			btnStyle = "display:none;";
		}
		macroLibraries.put("isReadOnlyAppAuth", Boolean.valueOf(isReadOnlyAppAuth));
		macroLibraries.put("btnStyle", btnStyle);

		macroLibraries.put("categoryName", categoryName);
		macroLibraries.put("boId", boId);
		macroLibraries.put("isHiddenDataSource", Boolean.valueOf(isHiddenDataSource));
		macroLibraries.put("createType", type);
		macroLibraries.put("appId", appId);
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.xmldict.create.page.htm", macroLibraries);
	}

	/**
	 * Builds the "create dictionary" dialog. It merges the app's icon, name, the category options
	 * and the allowed dictionary kinds into the template.
	 */
	public String newXml(String appId, String groupName, String type)
	{
		String appIcon = AppsAPIManager.getInstance().getIcon64URL(appId, getContext());

		HashMap<String, Object> map = new HashMap<String, Object>();
		ArrayList<String> cs = AppsAPIManager.getInstance().getCategorys(appId);
		StringBuilder selectGroupName = new StringBuilder();
		// A group name that is not yet one of the app's categories is added to the list, so it can
		// still appear as the selected option.
		if ((!cs.contains(groupName)) && (!"".equals(groupName))) {
			cs.add(groupName);
		}
		for (String c : cs)
		{
			// Each option is escaped for both its value and its label. Only the option equal to
			// groupName gets the selected attribute.
			selectGroupName.append(
					"<option value='" + Html.htmlEscape(c) + "' " + (groupName.equals(c) ? "selected" : "") + ">" + Html.htmlEscape(c) + "</option>");
		}
		StringBuilder typeHtml = new StringBuilder();
		// "DD" offers only the data dictionary kind, "DR" only reference entry, and any other
		// value offers both kinds.
		if (type.equals("DD"))
		{
			typeHtml.append(
					"<option value='createXD'>" + I18nRes.findValue("_bpm.platform", "数据字典") + "</option>");
		}
		else if (type.equals("DR"))
		{
			typeHtml.append(
					"<option value='createCD'>" + I18nRes.findValue("_bpm.platform", "参考录入") + "</option>");
		}
		else
		{
			typeHtml.append(
					"<option value='createXD'>" + I18nRes.findValue("_bpm.platform", "数据字典") + "</option>");
			typeHtml.append(
					"<option value='createCD'>" + I18nRes.findValue("_bpm.platform", "参考录入") + "</option>");
		}
		String appName = AppsAPIManager.getInstance().getAppContext(appId).getName();
		map.put("appId", appId);
		map.put("selectGroupName", selectGroupName.toString());
		map.put("appIcon", appIcon);
		map.put("type", typeHtml.toString());
		map.put("appName", appName);
		map.put("newAppName", AMCUtil.getAppNewName(appName, 17));
		String iconDisplay = "";
		String imgDisplay = "";
		String iconColor = "";
		String iconCode = "";
		AppContext appContext = AppsAPIManager.getInstance().getAppContext(appId);
		// Icon-font apps hide the image and pass the font color and code. Other apps hide the font
		// icon, so exactly one of the two display styles is set to none.
		if(appContext.isIconFont()){
			imgDisplay = "display:none;";
			iconColor = appContext.getIconFontColor();
			iconCode = appContext.getIconFontCode();
		}else{
			iconDisplay = "display:none;";
		}
		map.put("iconDisplay",iconDisplay);
		map.put("imgDisplay", imgDisplay);
		map.put("iconColor", iconColor);
		map.put("iconCode",iconCode);
		map.put("sessionId", getContext().getSessionId());
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.xmldict.create.htm", map);
	}

	

	/**
	 * Lists every dictionary and reference-entry file of a category as table rows, then adds
	 * create and delete controls for users allowed to develop the app.
	 */
	public String getList(UserContext me, String appId, String categoryName, String pid)
	{
		StringBuilder list = new StringBuilder();
		int cnt = 1;
		// Dictionaries are listed first, and the counter returned by that pass carries on into the
		// second pass. With three dictionaries, rows are numbered 1 to 3 and the reference entries
		// start at 4.
		cnt =getDicList(appId, categoryName, list, true, cnt);
		getDicList(appId, categoryName, list, false, cnt);

		String addButton = "";
		String addtoolbar = "";
		String delButton = "";
		// Only app developers get the new and delete controls. The delete button starts hidden and
		// is left for the page script to reveal.
		if (AMCAPIManager.isDevelopApp(appId, me.getUID()))
		{
			addButton = "<button id='add' onclick='createXML()' type='button' class='awsui-btn awsui-btn-blue' style=';margin-right:10px;'>"
					+ I18nRes.findValue("_bpm.platform", "新建") + "</button>";
			delButton = "<button id='delete' onclick='removeXML()' type='button' class='awsui-btn awsui-btn-danger' style='display:none;margin-right:10px;'>"
					+ I18nRes.findValue("_bpm.platform", "删除") + "</button>";


			addtoolbar = "<a class='awsui-linkbutton' id='add' onclick='createBizModel()' awsui-qtip='"
					+ I18nRes.findValue("_bpm.platform", "新建") + "'> <img src='../apps/_bpm.platform/img/model/add.gif'> </a>";
		}

		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("sid", getSIDFlag());
		map.put("appId", appId);
		map.put("pid", pid);
		map.put("categoryName", categoryName);
		map.put("list", list.toString());
		map.put("addButton", addButton);
		map.put("addtoolbar", addtoolbar);
		map.put("delButton", delButton);
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.xmldict.list.all.htm", map);
	}

	/**
	 * Appends one table row per model and returns the next row number. Each checkbox carries the
	 * file name as its value and the isDic flag as an attribute, so the page can tell which folder
	 * a selected file lives in.
	 */
	private int getDicList(String appId, String categoryName, StringBuilder list, boolean isDic, int cnt)
	{
		List<DictModel> dicModel = Xml2DictUtil.getList(appId, isDic, categoryName, getContext().getUID());
		for (DictModel model : dicModel)
		{
			list.append("<tr>");
			list.append("<td align='center'>").append(cnt).append("</td>");
			list.append("<td align='center'>").append("<input class='awsui-checkbox' type='checkbox'  xmlName='"
					+ Html.htmlEscape(model.getTitleI18N()) + "' isDic='" + isDic + "' value='" + model.getName() + "'>")
					.append("</td>");
			list.append("<td>");
			list.append("<table><tr>");
			// The icon differs by kind. The orange glyph marks a dictionary and the red grid glyph
			// marks a reference entry.
			if (isDic)
			{
				list.append("<td>").append("<i class='awsui-iconfont' style='color:#fb9a66;font-size: 32px;'>&#xe7dc;</i>")

				.append("</td>");
			}
			else
			{
				list.append("<td>")
						.append("<i class='awsui-iconfont copy_grid' style='color:rgb(248, 123, 121);font-size: 32px;'>&#59063;</i>")
						.append("</td>");
			}
			// The i18n attribute attaches the title translation widget keyed by the model id. It
			// is dropped when the escaped title is empty or the user only has read access.
			String i18n = " i18n=\"{'position':'right','metadataType':'DD_NAME_','keyID':'" + model.getId()
					+ "','css':{'margin-left':'3px','height':18,'line-height':'16px','width':18},'iconCss':{'font-size':18}}\" ";
			if ((UtilString.isEmpty(Html.htmlEscape(model.getTitleI18N())))
					|| (AMCAPIManager.isJustReadonlyAppAuth(appId, getContext().getUID())))
			{
				i18n = "";
			}
			// Clicking the title calls parent.openDicCard with the title, "createCD" for a
			// reference entry or "" for a dictionary, the app, the category, the file name and the
			// model id.
			list.append("<td><a href='#' title='" + Html.htmlEscape(model.getTitleI18N()) + "'" + i18n
					+ " style='font-size:14px;font-weight:bold;' onclick=\"parent.openDicCard('" + model.getTitleI18N()
					+ "','" + (isDic ? "" : "createCD") + "','" + appId + "','" + categoryName + "','" + model.getName()
					+ "','" + model.getId() + "')\">");
			// The visible link text is the title shortened by XmlUtil.getNewName to a limit of 30;
			// the full title stays in the tooltip.
			list.append(Html.htmlEscape(XmlUtil.getNewName(model.getTitleI18N(), 30)))
					.append("</a><br/><font color='gray' class='monospaced center'>" + model.getName()
							+ "</font></td></tr></table>");
			list.append("<td class='monospaced center'>").append(model.getId()).append("</td>");
			list.append("</tr>");
			cnt++;
		}
		return cnt;
	}

	/**
	 * Deletes the files named in a JSON object whose "xd" and "cd" keys hold space-separated file
	 * names, for example {"xd":"a.xml b.xml","cd":""}. The first file that is missing or resolves
	 * outside its folder stops the loop with an error reply. Files removed before that point stay
	 * deleted.
	 */
	public String remove(UserContext me, String appId, String categoryName, String fileNames)
	{
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject files = JSONObject.parseObject(fileNames);
		String xdFiles = UtilJson.optString(files, "xd");
		String cdFiles = UtilJson.optString(files, "cd");
		// Names under "xd" are looked up in the dictionary folder (isDic true).
		if (!UtilString.isEmpty(xdFiles))
		{
			String[] xdFile = xdFiles.split(" ");
			for (int i = 0; i < xdFile.length; i++)
			{
				// 验证模型受管禁止删除
				 DictModel model = Xml2DictUtil.getModel(appId ,xdFile[i], true);
				 // A managed model stops the whole request with an exception rather than an error
				 // reply.
				 if ( ManagedControl.getInstance().isManaged(model)){
				 throw new AWSForbiddenException(I18nRes.findValue("_bpm.platform",
				 "模型受管操作被拒绝"));
			 }
				File file = new File(XmlUtil.getDictionaryFile(appId, xdFile[i], true));
				// The folder check guards against names that resolve elsewhere, such as ones
				// containing "..", before anything is deleted.
				if (!file.exists() || !isInDictionaryFolder(appId, file, true))
				{
					ro = ResponseObject.newErrResponse();
					ro.msg(I18nRes.findValue("_bpm.platform", "删除失败"));
					return ro.toString();
				}
				file.delete();
			}
		}
		// Names under "cd" go through the same checks, but in the reference-entry folder (isDic
		// false).
		if (!UtilString.isEmpty(cdFiles))
		{
			String[] cdFile = cdFiles.split(" ");
			for (int i = 0; i < cdFile.length; i++)
			{
				// 验证模型受管禁止删除
				 DictModel model = Xml2DictUtil.getModel(appId ,cdFile[i], false);
				 if ( ManagedControl.getInstance().isManaged(model)){
				 throw new AWSForbiddenException(I18nRes.findValue("_bpm.platform",
				 "模型受管操作被拒绝"));
			 }
				File file = new File(XmlUtil.getDictionaryFile(appId, cdFile[i], false));
				if (!file.exists() || !isInDictionaryFolder(appId, file, false))
				{
					ro = ResponseObject.newErrResponse();
					ro.msg(I18nRes.findValue("_bpm.platform", "删除失败"));
					return ro.toString();
				}
				file.delete();
			}
		}
		ro.msg(I18nRes.findValue("_bpm.platform", "删除成功"));
		return ro.toString();
	}

	/**
	 * Builds the base-info tab of the editor. It loads the stored model, fills defaults for a new
	 * one, and passes SQL, scripts, flags, data source options, field combos, managers and UI
	 * components to the template.
	 */
	@SuppressWarnings("unchecked")
	public String getDictionaryEditTabBaseInfo(String appId, String fileName, String boId, String type, String sour)
	{
		UserContext me = super.getContext();

		Map<String, Object> macroLibraries = new HashMap<>();
		int page = 0;

		String dataType = "";

		String data = "";
		String dictTitle = "";
		String jsAfter = "";
		String jsBefore = "";
		String source = "";
		String target = "";
		boolean isDic = true;
		boolean isWarp = false;

		boolean isSaveForm = false;
		// These defaults are used when no file name is given or the model has no title. For
		// example, the not-null check and the after-save alert start on, while line wrapping, form
		// saving and showing chosen items start off.
		boolean isCheckNotNull = true;
		boolean isAftersaveAlert = true;
		boolean isShowChoose = false;

		String master = "";
		String createUser = "";
		if (type.equals("createCD"))
		{
			isDic = false;
		}
		DictModel dictModel = null;
		if (fileName.trim().length() > 0)
		{
			// Adds the ".xml" suffix when it is missing. A bare ".xml" (an empty name) keeps a
			// fresh empty DictModel instead of loading a file.
			if (fileName.indexOf(".xml") == -1)
			{
				fileName = fileName + ".xml";
			}
			dictModel = new DictModel(appId);
			if (!fileName.equals(".xml"))
			{
				dictModel = Xml2DictUtil.getModel(appId, fileName, isDic);
			}
			// A model without a title counts as new, so none of its stored values replace the
			// defaults.
			if (dictModel.getTitle() != null)
			{
				page = dictModel.getPage();

				data = dictModel.getData();

				dictTitle = dictModel.getTitleI18N();

				jsAfter = dictModel.getJsAfter();

				jsBefore = dictModel.getJsBefore();

				source = dictModel.getSource();
				// A non-empty sour argument overrides the stored source table.
				if (!sour.equals(""))
				{
					source = sour;
				}
				target = dictModel.getTarget();
				dataType = dictModel.getDataTye();
				isWarp = dictModel.isWordWrap();
				isSaveForm = dictModel.isSaveForm();
				isCheckNotNull = dictModel.isCheckNotNull();
				isAftersaveAlert = dictModel.isAftersaveAlert();
				isShowChoose = dictModel.isShowChoose();
				// An empty stored administrator or creator falls back to the current user, so a
				// new model is credited to whoever opens it.
				master = "".equals(dictModel.getAdministrator()) ? me.getUID() : dictModel.getAdministrator();
				createUser = "".equals(dictModel.getCreateUser()) ? me.getUID() : dictModel.getCreateUser();
			}
		}
		StringBuilder fromTargetTable = new StringBuilder();
		BOModel mdModel = null;
		if (!boId.equals(""))
		{
			mdModel = BOCache.getInstance().getModel(boId);
		}
		// With no stored target, the name of the business object given by boId becomes the target
		// table.
		if (((target == null) || (target.trim().length() == 0)) && (mdModel != null))
		{
			target = mdModel.getName();
		}
		// Only the reference-entry kind gets the source and target table rows. The source field is
		// left blank when no name is given, because the query's own table is then used, as the
		// placeholder explains.
		if (type.equals("createCD"))
		{
			fromTargetTable.append("<tr class=\"dictTitle\" id=\"dictFromTableTR\" "
					+ (type.equals("createMD") ? "style=\"display:none\"" : "") + ">");
			fromTargetTable.append("<td class='awsui-ux-title'>"
					+ I18nRes.findValue("_bpm.platform", "源数据表") + "</td>");
			fromTargetTable.append(
					"<td colspan=3><input type=text placeholder ='" + I18nRes.findValue("_bpm.platform",
							"不填写会依据查询语句中的表名") + "' name=\"source\" id=\"source\" class=\"awsui-textbox\" value=\""
							+ (source == null ? "" : Html.htmlEscape(source)) + "\" ></td>");
			fromTargetTable.append("</tr>");
			fromTargetTable.append("<tr class=\"dictTitle\" id=\"dictTargetTableTR\" "
					+ (type.equals("createMD") ? "style=\"display:none\"" : "") + ">");
			fromTargetTable.append("<td class='awsui-ux-title'>"
					+ I18nRes.findValue("_bpm.platform", "目标数据表") + "</td>");
			fromTargetTable.append(
					"<td colspan=3><span class='required'><input type=text name=\"target\" id=\"target\" class=\"awsui-textbox\"  value=\""
							+ (target == null ? "" : target) + "\" ></span></td>");
			fromTargetTable.append("</tr>");
		}
		macroLibraries.put("sid", "<input type=hidden name=sid id=sid value=" + getContext().getSessionId() + ">");
		macroLibraries.put("dictTitle", Html.htmlEscape(dictTitle));

		macroLibraries.put("lineNum", Integer.valueOf(page));

		macroLibraries.put("isWarp", Boolean.valueOf(isWarp));
		macroLibraries.put("isSaveForm", Boolean.valueOf(isSaveForm));
		macroLibraries.put("isCheckNotNull", Boolean.valueOf(isCheckNotNull));
		macroLibraries.put("isAftersaveAlert", Boolean.valueOf(isAftersaveAlert));
		macroLibraries.put("isShowChoose", Boolean.valueOf(isShowChoose));

		// Double quotes in the SQL are turned into &quot; so the text can sit inside an HTML
		// attribute value.
		macroLibraries.put("dictSqllocalValue", UtilString.isEmpty(data) ? "" : data.replaceAll("\"", "&quot;"));
		macroLibraries.put("dictName", fileName.equals(".xml") ? "" : fileName);
		macroLibraries.put("insertAfterJavascript", jsAfter == null ? "" : jsAfter);
		macroLibraries.put("insertBeforeJavascript", jsBefore == null ? "" : jsBefore);

		macroLibraries.put("sourceTitleJSONData", "''");
		macroLibraries.put("sourceComboxJSONData", getSourceComboxJSONData(appId, fileName, isDic));
		macroLibraries.put("sourceTitleJSONData", getSourceFieldTitleArray(data));
		// When no business object id is passed, the target table name is used to look one up.
		// getTargetFieldComboxJson tries it first as an id and then as an entity name.
		if ((UtilString.isEmpty(boId)) && (!UtilString.isEmpty(target)))
		{
			boId = target;
		}
		macroLibraries.put("targetComboxJSONData", getTargetFieldComboxJson(boId, false));

		macroLibraries.put("fromTargetTable", fromTargetTable.toString());
		macroLibraries.put("ccprofile", selectDataSource(dictModel, type, appId));

		// The type sent to the page depends on whether the table rows were built, so it is
		// "createCD" only for reference entries.
		macroLibraries.put("type", fromTargetTable.toString().trim().length() == 0 ? "createXD" : "createCD");

		macroLibraries.put("dataAdapter", dataType == null ? "" : dataType.replaceAll("\"", "&quot;"));
		macroLibraries.put("appId", appId);

		macroLibraries.put("boList", getBoList(appId));

		String selectValue = "";
		// For any data factory other than the local database one, the preselected data source
		// becomes the text after the last "." of the data type plus ":::" plus the adapter's
		// "uuid" property. The ":::" separator is what getDataSource in getDataAdapterJS splits
		// on.
		if ((dictModel.getDataFactory() != null) && (!"AWSDBData".equals(dictModel.getDataFactory().getClass().getSimpleName())))
		{
			String dbDataType = dictModel.getDataTye();
			AdapterData adapterData = (AdapterData) dictModel.getDataFactory();
			if (!"AWSDBData".equals(dbDataType.substring(
					dbDataType.lastIndexOf(".") + 1, dbDataType.length())))
			{
				Element property = (Element) adapterData.getProperties().get("uuid");
				selectValue = dbDataType.substring(
						dbDataType.lastIndexOf(".") + 1,
						dbDataType.length() )
						+ ":::" + property.getData();
			}
		}

		macroLibraries.put("selectValue", selectValue);
		macroLibraries.put("categoryOption", getDWcategory(appId));
		macroLibraries.put("getDataSourceFunc", getDataAdapterJS());
		macroLibraries.put("isSaveFormVisible", isDic ? "display:none;" : "");
		macroLibraries.put("isShowChooseOptions", isDic ? "" : "display:none;");
		macroLibraries
				.put("managedInfo", new ManagedWeb(getContext()).getManagedWebHtml(dictModel, isDic));

		// 管理员
		String users = "";
		String roles = "";

		macroLibraries.put("master", master);
		macroLibraries.put("createUserUID", createUser);
		JSONArray arr = new JSONArray();
		// Developers of the app, minus the creator, become the candidate model managers.
		Map<String, String> members = AMCAPIManager.getDevAppMembers(appId);
		for (String adm : members.values())
		{
			if (adm.equals(createUser))
			{
				continue;
			}
			arr.add(adm);
		}

		// Each pass takes the head of the array, removes it and appends a {value, text} object, so
		// the size stays the same and the loop runs once per user. For example, [u1,u2] becomes
		// [u2,{u1}] and then [{u1},{u2}], keeping the original order. The user names are also
		// collected into a space-separated string.
		for (int i = 0; i < arr.size(); i++)
		{
			String userId = arr.get(0).toString();
			String userName = SDK.getORGAPI().getUserNames(userId);
			arr.remove(0);
			JSONObject user = new JSONObject();
			user.put("value", userId);
			user.put("text", userName);
			arr.add(user);
			users += " " + userName;
		}
		macroLibraries.put("dictAdministrator", users.trim());
		macroLibraries.put("modelManager", arr.toString());

		arr.clear();

		// Roles come from teams whose permission string for this app contains "B". The map makes
		// each role id count once, and ids missing from RoleCache are left out of both the JSON
		// and the name list.
		List<AppTeam> teams = AppPlatformConfig.getTeams();
		Map<String, String> map = new HashMap<String, String>();
		for (AppTeam team : teams)
		{
			Map<String, String> per = team.getAppsPermissions();
			if ((per.containsKey(appId)) && ((per.get(appId)).contains("B")))
			{
				List<String> memberRoles = team.getRoles();
				for (String roleId : memberRoles)
				{
					if (!map.containsKey(roleId))
					{
						map.put(roleId, roleId);
						RoleModel role = RoleCache.getModel(roleId);
						if (role != null)
						{
							JSONObject json = new JSONObject();
							json.put("value", roleId);
							json.put("text", role.toName());
							arr.add(json);
							roles += " " + role.toName();
						}
					}
				}
			}
		}
		macroLibraries.put("dictMangeRole", roles.trim());
		macroLibraries.put("modelRoleManager", arr.toString());

		// A model without an id gives the template an empty string instead of null.
		String dictId = dictModel.getId();
		if (dictId == null)
		{
			dictId = "";
		}

		// 设置组件
		StringBuffer xmlUIComponent = new StringBuffer("[");

		String[] uicomps = XmlUtil.COMPONENT;
		for (int i = 0; i < uicomps.length; i++) {
			xmlUIComponent.append("['").append(uicomps[i]+"").append("'").append(",'")
					.append(I18nRes.findValue("_bpm.platform",uicomps[i]+"" ) + "").append("'],");
		}
		// Trims the trailing comma by cutting one character, the length of "'", so the closing
		// bracket follows the last pair directly.
		if (xmlUIComponent.toString().endsWith(","))
		{
			xmlUIComponent.setLength(xmlUIComponent.length() - "'".length());
		}
		xmlUIComponent.append("]");

		macroLibraries.put("isReadOnlyAppAuth", Boolean.valueOf(AMCAPIManager.isJustReadonlyAppAuth(appId,getContext().getUID())));
		macroLibraries.put("dictId", dictId);
		macroLibraries.put("config", dictModel.getConfig());
		macroLibraries.put("uiComponent", xmlUIComponent);
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.xmldict.info.page.htm", macroLibraries);
	}
	/**
	 * Builds grouped category options from this app and the apps it depends on. A category is
	 * offered only when findDWSearcher finds at least one searchable data view in it, and an app's
	 * optgroup is kept only if it ends up with an option.
	 */
	private String getDWcategory(String appId){
		StringBuffer sbf = new StringBuffer();
		AppContext context  = SDK.getAppAPI().getAppContext(appId);
		List<AppContext> apps = AppsAPIManager.getInstance().queryDependenciesIncludeSelfAndSort(context);
		for (AppContext appContext : apps) {
			String appIdt = appContext.getId();
			if (isAppVisible(appContext, getContext().getUID())) {
				Collection<String> cs = getCategorysByApp(appIdt);
				if (cs.size() > 0) {
					StringBuffer groupHtml = new StringBuffer();
					groupHtml.append("<optgroup label='").append(appContext.getName()).append("'>");
					boolean isAdd= false;
					for (String c : cs) {
						// The option value "appId|category" is the same format that findDWSearcher
						// splits on "|".
						String value =  appIdt+"|"+c;
						JSONObject jo = JSONObject.parseObject(findDWSearcher(value));
						// The isFind flag is read from the "data" object of the JSON reply
						// returned by findDWSearcher.
						if(jo.getJSONObject("data")!=null&&jo.getJSONObject("data").getBooleanValue("isFind")){
							groupHtml.append("<option  value='").append(value).append("'>").append(c).append("</option>");
							isAdd =true;
						}
					}
					groupHtml.append("</optgroup>");
					if(isAdd){
						sbf.append(groupHtml);
					}
				}
			}
		}
		return sbf.toString();
	}
	/**
	 * An offline app is hidden. Otherwise the app is visible once any of its DW models is
	 * accessible to the user, so an app with no DW models is hidden.
	 */
	private boolean isAppVisible(AppContext appContext,String uid){
		if ("OFFLINE".equals(appContext.getRuntimeState())) {
			return false;
		}
		Map<String, DWModel> dwModels = DWCache.getInstance().getListByApp(appContext.getId());
		for (DWModel model:dwModels.values()) {
			if (AMCAPIManager.isXModelAccess(model, uid)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the stored XML text in a JSON reply. A model without a title, or a missing document,
	 * gives an empty "dictionary" skeleton instead. An empty name leaves the xml value as an empty
	 * string.
	 */
	public String getDictXmlSource(String appId, String dictXMLName, String type)
	{
		Document doc = null;
		StringBuilder xml = new StringBuilder();
		boolean isDic = true;
		if (type.equals("createCD"))
		{
			isDic = false;
		}
		DictModel dictModel = null;
		if (dictXMLName.trim().length() > 0)
		{
			if (dictXMLName.indexOf(".xml") == -1)
			{
				dictXMLName = dictXMLName + ".xml";
			}
			dictModel = new DictModel(appId);
			if (!dictXMLName.equals(".xml"))
			{
				doc = XmlUtil.read(appId, dictXMLName, isDic);
				dictModel = Xml2DictUtil.getModel(appId, dictXMLName, isDic);
			}
			if ((doc != null) && (dictModel.getTitle() != null))
			{
				xml.append(doc.asXML());
			}
			else
			{
				xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
				xml.append(" <dictionary>\n");
				xml.append(" </dictionary>\n");
			}
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject json = new JSONObject();
		json.put("xml", xml.toString());
		ro.setData(json);
		return ro.toDataString();
	}

	/**
	 * Loads the model again from its file and returns the column combo JSON for its SQL, or "[]"
	 * when there is no name or the model has no title.
	 */
	public String getSourceComboxJSONData(String appId, String fileName, boolean isDic)
	{
		DictModel dictModel = null;
		if (fileName.trim().length() > 0)
		{
			if (fileName.indexOf(".xml") == -1)
			{
				fileName = fileName + ".xml";
			}
			dictModel = new DictModel(appId);
			if (!fileName.equals(".xml"))
			{
				dictModel = Xml2DictUtil.getModel(appId, fileName, isDic);
			}
			if (dictModel.getTitle() != null)
			{
				String data = dictModel.getData();

				return getSourceFieldComboxJson(dictModel, data);
			}
		}
		return new JSONArray().toString();
	}

	/**
	 * Lists the business objects of the app and its dependencies as option groups, one per app
	 * that has any. Each option's value is the object name and its label is "name-title".
	 */
	public String getBoList(String appId)
	{
		StringBuilder boList = new StringBuilder();
		AppContext context  = SDK.getAppAPI().getAppContext(appId);
		List<AppContext> contexts = AppsAPIManager.getInstance().queryDependenciesIncludeSelfAndSort(context);
		for (AppContext appContext : contexts) {
			List<BOModel> boModels = BOCache.getInstance().getListByCategoryName(appContext.getId(), null);
			if(boModels != null && boModels.size()>0){
				boList.append("<optgroup label='").append(appContext.getName()).append("'>");
				for (BOModel boModel : boModels) {
					boList.append("<option ").append(" value='").append(boModel.getName())
					.append("'>").append(boModel.getName()+"-"+boModel.getTitle()).append("</option>");
				}
				boList.append("</optgroup>");
			}
		}

		return boList.toString();
	}

	/**
	 * Fixes up the file name and then dispatches on the operation type. A bare ".xml" becomes the
	 * model title plus ".xml", an empty name gets a generated "dic_" name, and a name without the
	 * suffix gets ".xml". An unknown type returns an empty string.
	 */
	public String operateFile(String appId, String type, String fileName, DictModel model, String dictMapping)
			throws IOException
	{
		if (fileName.trim().length() != 0 && fileName.equals(".xml"))
		{
			fileName = fileName.substring(0, fileName.length() - ".xml".length());
			fileName = model.getTitle() + ".xml";
		}
		if (UtilString.isEmpty(fileName))
		{
			fileName = "dic_" + UUIDGener.getUUID().replace("-", "") + ".xml";
		}
		if (fileName.indexOf(".xml") == -1)
		{
			fileName = fileName + ".xml";
		}
		if (type.equals("delete"))
		{
			// Deletion through this path only looks in the dictionary folder.
			return deleteFile(appId, fileName);
		}
		if (type.equals("saveBySwitch"))
		{
			// When saving during a switch of tabs fails, the reply is still flipped to ok and
			// carries the file name, source combo and SQL, so the page goes on with the switch.
			try
			{
				return saveFile(appId, fileName, model, dictMapping);
			}
			catch (Exception e)
			{
				ResponseObject ro = ResponseObject.newErrResponse();
				boolean isDic = true;
				// As in saveFile, a model with a target table belongs to the reference-entry
				// folder.
				if (!UtilString.isEmpty(model.getTarget()))
				{
					isDic = false;
				}
				ro.ok();
				ro.put("dicName", fileName);

				ro.put("sourceNameCombox",

				getSourceComboxJSONData(appId, fileName, isDic));

				ro.put("sql", model.getData());
				ro.put("msg", "success");

				ro.msg("success");
				return ro.toDataString();
			}
		}
		if (type.equals("save"))
		{
			return saveFile(appId, fileName, model, dictMapping);
		}
		if (type.equals("saveAs"))
		{
			return saveFile(appId, fileName, model, dictMapping);
		}
		if (type.equals("new"))
		{
			return addFile(appId, fileName);
		}
		if (type.equals("decide"))
		{
			// The "decide" type only returns a fixed localized message; the file name is not used.
			return deleteAndTip(fileName);
			
		}
		return "";
	}

	/**
	 * Finds the table named in a SQL statement and asks SmartModellerHelper to update that
	 * business object's fields, returning the first notification produced. The SQL is lower-cased
	 * and split on "from" and then on "where". For example, "select a from t where x=1" yields the
	 * table "t".
	 */
	public String smartUpdateBO(String data, String updateFields, String dictTitle)
	{
		ResponseObject rs = ResponseObject.newOkResponse();
		if (updateFields.length() > 0)
		{
			BOModel model;
			String[] parts = new String[2];
			data = data.toLowerCase().trim();
			// "from" must appear after the first character, so a statement that starts with it is
			// ignored and the reply stays an empty ok.
			if (data.indexOf("from") > 0)
			{
				parts = data.split("from");
				if ((parts != null) && (parts[1].length() > 0) && (parts[1].indexOf("where") > 0))
				{
					data = parts[1].trim();
					parts = new String[2];
					parts = data.split("where");
					model = BOCache.getInstance().getModelByEntityName(parts[0].trim());
					if (model != null)
					{

						List<JSONObject> boNotifies = SmartModellerHelper.updateBOFields(updateFields, model,
								dictTitle);
						if (boNotifies.size() > 0)
						{
							rs.put("boNotify", boNotifies.get(0));
						}
					}
				}
				else if ((parts != null) && (parts[1].length() > 0))
				{

					model = BOCache.getInstance().getModelByEntityName(parts[1].trim());
					if (model != null)
					{

						List<JSONObject> boNotifies = SmartModellerHelper.updateBOFields(updateFields, model,
								dictTitle);
						if (boNotifies.size() > 0)
						{
							rs.put("boNotify", boNotifies.get(0));
						}
					}
				}
			}
		}
		return rs.toString();
	}

	/**
	 * Removes the saved query whose id attribute equals uuId and rewrites the file. When several
	 * queries match, the last one found is removed. The file is rewritten even when nothing
	 * matched.
	 */
	@SuppressWarnings("unchecked")
	public String removeCondition(UserContext me, String appId, String dictName, String uuId, boolean isDict)
	{
		Document doc = XmlUtil.read(appId, dictName, isDict);
		List<Element> elments = new java.util.ArrayList<Element>();
		for (Object node : doc.selectNodes("//query")) {
			elments.add((Element) node);
		}
		Element removeElemeny = null;
		for (Element element : elments)
		{
			String id = element.attribute("id").getValue();
			if (id.equals(uuId))
			{
				removeElemeny = element;
			}
		}		
		if (removeElemeny != null)
		{
			doc.getRootElement().remove(new DOMComment( removeElemeny,I18nRes.findValue("_bpm.platform", "唯一表示查询方案名称方案创建者方案是否分享默认分享为字段的字段类型")));
			doc.getRootElement().remove(removeElemeny);
		}
		closeXML(appId, doc, dictName, isDict);
		return "";
	}

	/**
	 * Renders the conditions of one saved query as editable rows: a field select, an operator
	 * select and a value box for each condition, with mobile and desktop layouts. It returns JSON
	 * holding the share flag and the HTML.
	 */
	@SuppressWarnings("unchecked")
	public String getCondition(UserContext me, String appId, String dictName, String uuId, String boId, boolean isDict)
	{
		int num = 0;
		Document doc = XmlUtil.read(appId, dictName, isDict);
		StringBuilder sb = new StringBuilder();
		JSONObject json = new JSONObject();
		List<QueryModel> models = Xml2DictUtil.parseConditions(doc);
		for (QueryModel model : models)
		{
			String id = model.getId();
			if (id.equals(uuId))
			{
				json.put("share", Boolean.valueOf(model.isShare()));
				DictModel SourceDictModel = Xml2DictUtil.getModel(appId, dictName, isDict);
				String tableName = "";
				if (SourceDictModel != null)
				{
					String sql = SourceDictModel.getData();
					// The table name is the first word after the first "FROM", upper-cased. For
					// example, "select * from bo_x where a=1" gives "BO_X", which is used to find
					// the business object.
					if ((!StringUtil.isEmpty(sql)) && (sql.toUpperCase().indexOf("FROM") > -1))
					{
						String remaining = sql.substring(sql.toUpperCase().indexOf("FROM") + 4, sql.length()).trim();
						tableName = remaining
								.substring(0, remaining.indexOf(" ") == -1 ? remaining.length() : remaining.indexOf(" "))
								.trim().toUpperCase();
					}
				}
				BOModel boModel = null;
				if (!StringUtil.isEmpty(tableName))
				{
					boModel = BOCache.getInstance().getModelByEntityName(tableName);
				}

				List<DictConditionModel> conditionModel = model.getConditionModel();
				StringBuilder fieldSelect =  new StringBuilder();
				List<DictFieldModel> fieldsModel = Xml2DictUtil.parserField(doc);
				for (DictConditionModel con : conditionModel )
				{
					// num numbers the rows, and each control id uses it, such as resourceSet0 and
					// compareType0. renderUI and deleteCon receive the same index.
					if(me.isMobileClient()){
						fieldSelect.append("<span class='required'><select class='awsui-selects' onchange=\"renderUI(this,"+ num+");return false;\" name='resourceSet"+num+"' id='resourceSet"+num+"'  style='width:100px;'>");

					}else{
						fieldSelect.append("<span class='required'><select class='awsui-selects' onchange=\"renderUI(this,"+ num+");return false;\" name='resourceSet"+num+"' id='resourceSet"+num+"'  style='width:150px;'>");
					}
					fieldSelect.append("<option value='0'>"+I18nRes.findValue("_bpm.platform", "请选择")+"</option>");
					if (fieldsModel.size() > 0)
						for (DictFieldModel  dictModel : fieldsModel) {
							BOItemModel boItem =  BOCache.getInstance().getBOItemModelByItemName(
									boModel, dictModel.getName());
							String type="";
							if (boItem != null) {
								type = boItem.getComponentId();
							}else{
								if(I18nRes.findValue("_bpm.platform", "日期").equals(dictModel.getNameType())){
									type ="AWSUI.Date";
								}else if(I18nRes.findValue("_bpm.platform", "文本").equals(dictModel.getNameType())){
									type ="AWSUI.Text";
								}else if(I18nRes.findValue("_bpm.platform", "数值").equals(dictModel.getNameType())){
									type ="AWSUI.Number";
								}
							}

							if(con.getField().equals(dictModel.getName())){
								fieldSelect.append("<option type='"+type+"' value="+dictModel.getName()+" selected='selected'>")
									.append(dictModel.getTitle()).append("</option>");
							}else{
								fieldSelect.append("<option type='"+type+"' value="+dictModel.getName()+" >")
									.append(dictModel.getTitle()).append("</option>");
							}
						}
					fieldSelect.append("</select></span>");
					if(me.isMobileClient())
					{
						sb.append("<div name='num"+num+"' class='select_field_con_mobile'>");
						sb.append("<div class='searchview_extended_prop_and mobile_and'>且</div>");
						sb.append("<div class='mobile_select_con'>")
						.append("<table width='100%'>")
						.append("<tr>")
	  					.append("<td>")
	  					.append("<div id='expval_"+num+"' class='mobile_select'>"+fieldSelect.toString()+"</div>");
	  					fieldSelect = new StringBuilder();
	  					sb.append("</td>")
						  .append("<td>")
						  .append("<div id='comdiv_"+num+"'>")
						  .append("<select class='awsui-selects' name='compareType"+num+"' id='compareType"+num+"' >");
						// compareCondition returns a HashMap, so the operator options follow hash
						// order rather than a fixed order. The option whose operator equals the
						// stored one is selected.
						Map<String, String> compareCondition = compareCondition();
						for (Map.Entry<String, String> entry : compareCondition.entrySet()) {
						    String key = entry.getKey().toString();
						    String value = entry.getValue().toString();
						    if(con.getOp().equals(value)){
						    	sb.append("<option value='"+value+"'  selected='selected'>")
						    	.append(key).append("</option>");
						    }else{
						    	sb.append("<option value='"+value+"' >")
						    	.append(key).append("</option>");
						    }

						}
						sb.append("</select>")
						.append("</div>")
						.append("</td>")
						.append("</tr>")
						.append("</table>");
						sb.append("</div>")
						  .append("<div  id='comvaldiv_"+num+"' class='mui-input-row con_content_mobile con_content_mobile_val'>"+
								  "<span class='required'><input type='text' value='"+Html.htmlEscape(con.getValue())+"' id='compareValue"+num+"' name='compareValue"+num+"' class='mui-input-clear con_content_mobile_input'></span></div>");
						sb.append("<div class='mobile_remove'><div class='mobile_remove_text'><span onclick='deleteCon("+num+");'>删除</span></div>");
						sb.append("</div>");
						sb.append("</div>");
					}else{
						sb.append("<div name='num"+num+"' class='select_field_con'>");
						sb.append("<span class='searchview_extended_prop_and'>"+I18nRes.findValue("_bpm.platform", "且")+"</span>");
						sb.append("<div class='tddiv' id='expval_"+num+"'  >\n")
						.append(fieldSelect.toString());
	  					fieldSelect = new StringBuilder();
						sb.append("</div>\n")
						.append("<div class='tddiv' id='comdiv_"+num+"' >\n")
						.append("<select class='awsui-selects' style='width:85px;' name='compareType"+num+"' id='compareType"+num+"' >\n");
						Map<String, String> compareCondition = compareCondition();
						for (Map.Entry<String, String> entry : compareCondition.entrySet()) {
						    String key = entry.getKey().toString();
						    String value = entry.getValue().toString();
						    if(con.getOp().equals(value)){
						    	sb.append("<option value='"+value+"'  selected='selected'>")
						    	.append(key).append("</option>\n");
						    }else{
						    	sb.append("<option value='"+value+"' >")
						    	.append(key).append("</option>\n");
						    }
						}
						sb.append("</select>\n")
						.append("</div>\n")
						.append("<div class='tddiv' id='comvaldiv_"+num+"' ><span class='required'><input class='txt' value='"+Html.htmlEscape(con.getValue())+"' id='compareValue"+num+"' name='compareValue"+num+"' style='width:165px;height:19px;'/></span></div>")
						.append("<a id='span_"+num+"' class='select_field_con_del'  onclick='deleteCon("+num+");'><i class='awsui-iconfont'>&#58918;</i></a>\n");
						sb.append("</div>\n");
					}
					num++;
				}
			}
		}
		json.put("data", sb.toString());
		return json.toString();
	}

	/**
	 * Returns the field definitions of a file as a JSON array for the mapping grid. A missing UI
	 * component gets the default text component label and a missing reference gets "". The keys
	 * UICOMPONET and UIREF match the tags that getFieldList reads back on save.
	 */
	public String getMappingJson(String appId, String dictName, String type)
	{
		boolean isDic = true;
		if (!UtilString.isEmpty(type) && "createCD".equals(type))
		{
			isDic = false;
		}
		List<DictFieldModel> models = Xml2DictUtil.parserField(XmlUtil.read(appId, dictName, isDic));
		JSONArray array = new JSONArray();
		for (DictFieldModel model : models)
		{
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("name", model.getName());
			map.put("nameType", model.getNameType());
			map.put("width", model.getWidth());
			map.put("title", Html.htmlEscape(model.getTitle()));
			map.put("targetName", model.getTargetName());
			map.put("isFilter", Boolean.valueOf(model.isFilter()));
			map.put("isHidden", Boolean.valueOf(model.isHidden()));
			map.put("DWID", model.getDWID());
			if (model.getUicomponent() == null)
			{
				model.setUicomponent("文本");
			}
			if (model.getUiref() == null)
			{
				model.setUiref("");
			}
			
			map.put("exact", Boolean.valueOf(model.isExact()));
			map.put("UICOMPONET", model.getUicomponent());
			map.put("UIREF", model.getUiref());
			array.add(map);
		}
		return array.toString();
	}
	
	private String deleteAndTip(String fileName){
		 ResponseObject  object = ResponseObject.newOkResponse();
		 object.msg(I18nRes.findValue("_bpm.platform", "其它没有"));
		 return object.toString();
	}

	/**
	 * Creates an empty file in the dictionary folder. The reply is a warning with "failure" when
	 * the path leaves the folder, the file already exists, creation returns false or an
	 * IOException occurs.
	 */
	private String addFile(String appId, String fileName)
	{
		ResponseObject ro = ResponseObject.newErrResponse();
		File file = new File(XmlUtil.getDictionaryFile(appId, fileName, true));
		if (!isInDictionaryFolder(appId, file, true))
		{
			ro.warn();
			ro.msg("failure");
			return ro.toString();
		}
		if (file.exists())
		{
			ro.setData("");
			ro.warn();
			ro.msg("failure");
			return ro.toString();
		}
		try
		{
			boolean flags = file.createNewFile();
			if (flags)
			{
				ro.ok();
				ro.msg(I18nRes.findValue("_bpm.platform", "保存成功"));

				return ro.toString();
			}
			ro.warn();

			ro.msg("failure");
			return ro.toString();
		}
		catch (IOException e)
		{
			e.printStackTrace(System.err);
			ro.warn();
			ro.msg("failure");
			return ro.toString();
		}
	}

	/**
	 * Rewrites a model's file and reports which field widths changed. Read-only users skip the
	 * write but still get the ok reply with the refreshed combos. The old model is loaded before
	 * the file is deleted, so its queries and field widths are still available for the steps that
	 * follow.
	 */
	private String saveFile(String appId, String fileName, DictModel model, String dictMapping)
	{
		// 验证模型受管禁止保存
		 if ( ManagedControl.getInstance().isManaged(model)){
			 throw new AWSForbiddenException(I18nRes.findValue("_bpm.platform",
					 "模型受管操作被拒绝"));
		 }
		ResponseObject ro = ResponseObject.newErrResponse();
		if (model == null)
		{
			ro.msg("failure");
			return ro.toString();
		}
		boolean isReadOnlyAppAuth = AMCAPIManager.isJustReadonlyAppAuth(appId, getContext().getUID());
		boolean isDic = true;
		// A model with a target table is a reference entry, so it is stored in the non-dictionary
		// folder.
		if (!UtilString.isEmpty(model.getTarget()))
		{
			isDic = false;
		}
		if (!isReadOnlyAppAuth)
		{
			DictModel oldModel = Xml2DictUtil.getModel(appId, fileName, isDic);

			File file = new File(XmlUtil.getDictionaryFile(appId, fileName, isDic));
			if (!isInDictionaryFolder(appId, file, isDic))
			{
				ro.msg("failure");
				return ro.toString();
			}
			if (file.exists())
			{
				file.delete();
			}
			Document doc = createDom();
			// Saved query plans survive a save, unless the SQL changed. Spaces are removed before
			// comparing, so "select a from t" and "select  a from t" count as unchanged, while any
			// other change drops all queries because their fields may no longer exist.
			if(oldModel.getQueryList().size()>0)
			{
				model.setQueryList(oldModel.getQueryList());
			}
			if (oldModel.getData() != null && (model.getData() != null))
			{
				if (!oldModel.getData().trim().replaceAll(" ", "").equals(model.getData().trim().replaceAll(" ", "")))
				{
					model.setQueryList(new ArrayList<QueryModel>());
				}
			}

			bulidXml(doc, model, dictMapping);
			closeXML(appId, doc, fileName, isDic);
			List<DictFieldModel> oldFieldList = oldModel.getFieldList();

			// The file is read back after writing so the comparison uses the widths exactly as
			// stored.
			DictModel currentModel = Xml2DictUtil.getModel(appId, fileName, isDic);

			JSONArray updateField = new JSONArray();
			if (currentModel != null)
			{
				List<DictFieldModel> currentFieldList = currentModel.getFieldList();
				if (currentFieldList.size() > 0)
				{
					// For each current field, the first old field with the same name and a
					// different non-empty width adds {fieldName, oldWidth, currentWidth} to
					// updateField.
					for (DictFieldModel current : currentFieldList)
					{
						for (DictFieldModel old : oldFieldList)
						{
							if ((!StringUtils.isNullOrEmpty(old.getName())) && (!StringUtils.isNullOrEmpty(old.getWidth()))
									&& ((!StringUtils.isNullOrEmpty(current.getWidth()))) && (!StringUtils.isNullOrEmpty(current.getName()))
									&& ((current.getName().equals(old.getName())) && (!current.getWidth().equals(old.getWidth()))))
							{
								JSONObject obj = new JSONObject();
								obj.put("fieldName", current.getName());
								obj.put("oldWidth", old.getWidth());
								obj.put("currentWidth", current.getWidth());
								updateField.add(obj);
								break;
							}
						}
					}
				}
			}
			ro.put("updateField", updateField);
		}
		ro.ok();
		ro.put("dicName", fileName);

		ro.put("sourceNameCombox", getSourceComboxJSONData(appId, fileName, isDic));
		ro.put("sourceTitleJSONData", getSourceFieldTitleArray(model.getData()));
		ro.put("targetTitleJSONData", getTargetFieldComboxJson(model.getTarget(), false));
		ro.put("sql", model.getData());
		ro.put("msg", "success");

		ro.msg("success");
		return ro.toDataString();
	}

	/**
	 * Deletes a file from the dictionary folder only when it exists and lies inside that folder.
	 * Otherwise it replies "failure".
	 */
	private String deleteFile(String appId, String fileName)
	{
		ResponseObject ro = ResponseObject.newErrResponse();
		File file = new File(XmlUtil.getDictionaryFile(appId, fileName, true));
		if (file.exists() && isInDictionaryFolder(appId, file, true))
		{
			file.delete();
			ro.ok();
			ro.msg("sucess");
			return ro.toString();
		}
		ro.msg("failure");
		return ro.toString();
	}

	/**
	 * Reports in key "s" whether the named file exists in the dictionary folder.
	 */
	public String isExistsFile(String appId, String fileName)
	{
		ResponseObject ro = ResponseObject.newOkResponse();
		File file = new File(XmlUtil.getDictionaryFile(appId, fileName, true));
		if (file.exists())
		{
			return ro.put("s", Boolean.valueOf(true)).toString();
		}
		return ro.put("s", Boolean.valueOf(false)).toString();
	}

	public Document createDom()
	{
		DocumentFactory df = DocumentFactory.getInstance();
		return df.createDocument("UTF-8");
	}

	/**
	 * Writes the document as pretty-printed UTF-8 with text trimmed. It creates the folder if it
	 * is missing and returns quietly when the target lies outside it. Encoding and I/O errors are
	 * logged and rethrown as RuntimeException.
	 */
	public void closeXML(String appId, Document doc, String fileName, boolean isDic)
	{
		// 生成Xml
		OutputFormat opf = OutputFormat.createPrettyPrint();
		opf.setEncoding("UTF-8");
		opf.setTrimText(true);
		try
		{
			String dirStr = XmlUtil.getDictionaryContext(appId, isDic);
			File targetFile = new File(XmlUtil.getDictionaryFile(appId, fileName, isDic));
			if (!isInDictionaryFolder(appId, targetFile, isDic))
			{
				return;
			}
			File dir = new File(dirStr);
			if (!dir.exists())
			{
				dir.mkdirs();
			}
			XMLWriter xmlOut = new XMLWriter(
					new FileOutputStream(targetFile), opf);
			xmlOut.write(doc);
			xmlOut.flush();
			xmlOut.close();
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Resolves both paths to canonical form, which removes "..", "." and symbolic links, and
	 * accepts only a strict descendant of the folder. Path.startsWith compares whole name
	 * elements, so "/d/dict2/a.xml" is not inside "/d/dict". The folder itself is rejected, and
	 * any IOException counts as outside.
	 */
	private static boolean isInDictionaryFolder(String appId, File file, boolean isDic)
	{
		try
		{
			File dir = new File(XmlUtil.getDictionaryContext(appId, isDic)).getCanonicalFile();
			File target = file.getCanonicalFile();
			return !target.equals(dir) && target.toPath().startsWith(dir.toPath());
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Fills an empty document with the "dictionary" root. Scalar settings are written as child
	 * elements, followed by the field definitions parsed from dictMapping, the data adapter parsed
	 * from the model's data type, and the saved queries. Blank optional values are left out, while
	 * page, wordWrap, saveForm, checkNotNull, aftersaveAlert, showChoose and managed are written
	 * every time.
	 */
	public void bulidXml(Document doc, DictModel model, String dictMapping)
	{
		
		 if ( ManagedControl.getInstance().isManaged(model)){
				 throw new AWSForbiddenException(I18nRes.findValue("_bpm.platform",
						 "模型受管操作被拒绝"));
		 }
		doc.addComment(I18nRes.findValue("_bpm.platform", "AWS字典描述文件适用于60以上版本"));
		Element dictionaryElement = doc.addElement("dictionary");
		doc.addComment(I18nRes.findValue("_bpm.platform", "AWS字典描述UUID"));
		Element id = dictionaryElement.addElement("id");
		// The operation type comes from the current dispatcher request. A "saveAs" gives the model
		// a fresh UUID so the copy does not share the original's id, and a model with no id also
		// gets a new one.
		String type = DispatcherRequest.getContext().getExchange().getParameters().get("type");
		if ((!type.isEmpty()) && (type.equals("saveAs")))
		{
			model.setId(UUIDGener.getUUID());
		}
		if (!UtilString.isEmpty(model.getId()))
		{
			id.addText(model.getId());
		}
		else
		{
			id.addText(UUIDGener.getUUID());
		}
		dictionaryElement.addComment(I18nRes.findValue("_bpm.platform", "App分类"));
		if (!UtilString.isEmpty(model.getCategoryName()))
		{

			Element titleElement = dictionaryElement.addElement("categoryName");
			titleElement.addText(model.getCategoryName());
		}
		dictionaryElement.addComment(I18nRes.findValue("_bpm.platform", "字典显示的标题"));
		if ((model.getTitle() != null) && (model.getTitle().trim().length() > 0))
		{
			Element titleElement = dictionaryElement.addElement("title");
			titleElement.addText(model.getTitle());
		}
		dictionaryElement.addComment(I18nRes.findValue("_bpm.platform",
				"要显示的记录条件支持所有命令这个应该是一个完整的经过调试的除命令外"));
		if ((model.getData() != null) && (model.getData().trim().length() > 0))
		{
			Element sqlElement = dictionaryElement.addElement("data");
			sqlElement.addCDATA(model.getData());
		}
		dictionaryElement.addComment(I18nRes.findValue("_bpm.platform", "每页显示行数"));
		Element lineElement = dictionaryElement.addElement("page");
		lineElement.addText(String.valueOf(model.getPage()));
		dictionaryElement.addComment(I18nRes.findValue("_bpm.platform", "是否换行显示"));
		Element wordWrapElement = dictionaryElement.addElement("wordWrap");
		wordWrapElement.addText(String.valueOf(model.isWordWrap()));
		dictionaryElement.addComment(I18nRes.findValue("_bpm.platform", "插入前保存表单"));
		Element saveFormElement = dictionaryElement.addElement("saveForm");
		saveFormElement.addText(String.valueOf(model.isSaveForm()));
		dictionaryElement.addComment(I18nRes.findValue("_bpm.platform", "插入前非空校验"));
		Element checkNotNullElement = dictionaryElement.addElement("checkNotNull");
		checkNotNullElement.addText(String.valueOf(model.isCheckNotNull()));
		dictionaryElement.addComment(I18nRes.findValue("_bpm.platform", "插入后非空提示"));
		Element aftersaveAlertElement = dictionaryElement.addElement("aftersaveAlert");
		aftersaveAlertElement.addText(String.valueOf(model.isAftersaveAlert()));
		dictionaryElement.addComment(I18nRes.findValue("_bpm.platform",
				"数据字典多选时是否显示已选中项"));
		Element showChooseElement = dictionaryElement.addElement("showChoose");
		showChooseElement.addText(String.valueOf(model.isShowChoose()));
		dictionaryElement.addComment(I18nRes.findValue("_bpm.platform",
				"字典模型是否受管"));
		Element managedElement = dictionaryElement.addElement("managed");
		managedElement.addText(String.valueOf(model.isManaged()));
		if ((model.getSource() != null) && (model.getSource().trim().length() > 0))
		{
			dictionaryElement.addComment(I18nRes.findValue("_bpm.platform", "源数据表"));
			Element fromTableElement = dictionaryElement.addElement("source");
			fromTableElement.addText(model.getSource());
		}
		if ((model.getTarget() != null) && (model.getTarget().trim().length() > 0))
		{
			dictionaryElement.addComment(I18nRes.findValue("_bpm.platform", "目的数据表"));
			Element targetTableElement = dictionaryElement.addElement("target");
			targetTableElement.addText(model.getTarget());

		}
		if (model.getConfig() != null)
		{
			Element configElement = dictionaryElement.addElement("configParam");
			// Extra configuration is stored as JSON text in a CDATA section, so quotes and angle
			// brackets need no escaping.
			configElement.addCDATA(model.getConfig().toJSONString());
		}

		if ((model.getJsAfter() != null) && (model.getJsAfter().trim().length() > 0))
		{
			Element jsAfterJavascriptElement = dictionaryElement.addElement("insert-after-javascript");
			// The "__eol__" markers sent from the page are turned back into real line breaks in
			// the stored script.
			jsAfterJavascriptElement.addCDATA(model.getJsAfter().replaceAll("__eol__", "\n"));
		}
		if ((model.getJsBefore() != null) && (model.getJsBefore().trim().length() > 0))
		{
			Element jsBeforeJavascriptElement = dictionaryElement.addElement("insert-before-javascript");
			jsBeforeJavascriptElement.addCDATA(model.getJsBefore().replaceAll("__eol__", "\n"));
		}
		if ((model.getAdministrator() != null) && (model.getAdministrator().trim().length() > 0))
		{
			dictionaryElement.addComment(I18nRes.findValue("_bpm.platform", "管理员"));
			Element fromTableElement = dictionaryElement.addElement("administrator");
			fromTableElement.addText(model.getAdministrator());

		}
		if ((model.getCreateUser() != null) && (model.getCreateUser().trim().length() > 0))
		{
			dictionaryElement.addComment(I18nRes.findValue("_bpm.platform", "创建人"));
			Element fromTableElement = dictionaryElement.addElement("createUser");
			fromTableElement.addText(model.getCreateUser());

		}

		// Field rows are keyed 0, 1, 2 in input order by getFieldList. An empty or blank mapping
		// writes no field section.
		Map<Integer, DictFieldModel> fieldHash = getFieldList(dictMapping);
		if ((fieldHash != null) && (fieldHash.size() > 0))
		{
			dictionaryElement.addComment(I18nRes.findValue("_bpm.platform",
					"参与显示的字段定义"));
			Iterator iterator = fieldHash.entrySet().iterator();
			while (iterator.hasNext())
			{
				Map.Entry entry = (Map.Entry) iterator.next();
				DictFieldModel fieldModel = fieldHash.get(entry.getKey());
				if (fieldModel != null)
				{
					Element fieldElement = dictionaryElement.addElement("field");
					fieldElement.addComment(I18nRes.findValue("_bpm.platform", "字段名称"));

					if ((fieldModel.getName() != null) && (!fieldModel.getName().trim().isEmpty()))
					{
						Element nameElement = fieldElement.addElement("name");
						nameElement.addText(fieldModel.getName());
					}
					fieldElement.addComment(I18nRes.findValue("_bpm.platform",
							"该字段是否用来返回给父级窗口的控件为控件名"));
					if ((fieldModel.getTargetName() != null) && (fieldModel.getTargetName().trim().length() > 0))
					{
						Element targetNameElement = fieldElement.addElement("targetName");
						targetNameElement.addText(fieldModel.getTargetName());
					}
					if ((fieldModel.getNameType() != null) && (fieldModel.getNameType().trim().length() > 0))
					{
						Element nameTypeElement = fieldElement.addElement("nameType");
						nameTypeElement.addText(fieldModel.getNameType());
					}
					if ((fieldModel.getUiref() != null) && (fieldModel.getUiref().trim().length() > 0))
					{
						Element uiTypeElement = fieldElement.addElement("uiref");
						uiTypeElement.addText(fieldModel.getUiref());
					}
					if ((fieldModel.getUicomponent() != null) && (fieldModel.getUicomponent().trim().length() > 0))
					{
						Element uiConfElement = fieldElement.addElement("uicomponent");
						uiConfElement.addText(fieldModel.getUicomponent());
					}
					fieldElement.addComment(I18nRes.findValue("_bpm.platform",
							"列表显示的标题"));
					if ((fieldModel.getTitle() != null) && (fieldModel.getTitle().trim().length() > 0))
					{
						Element displayElement = fieldElement.addElement("title");
						displayElement.addText(fieldModel.getTitle());
					}
					fieldElement.addComment(I18nRes.findValue("_bpm.platform",
							"列表显示宽度支持象素单位和百分比宽度"));
					if ((fieldModel.getWidth() != null) && (fieldModel.getWidth().trim().length() > 0))
					{
						Element widthElement = fieldElement.addElement("width");
						widthElement.addText(fieldModel.getWidth());
					}
					fieldElement.addComment(I18nRes.findValue("_bpm.platform",
							"是否该字段参与模糊检索目前只允许为字符类型的字段支持模糊检索"));
					if ((String.valueOf(fieldModel.isHidden()) != null)
							&& (String.valueOf(fieldModel.isHidden()).length() > 0))
					{
						Element filterElement = fieldElement.addElement("filter");
						filterElement.addText(String.valueOf(fieldModel.isFilter()));
					}
					if ((String.valueOf(fieldModel.isExact()) != null)
							&& (String.valueOf(fieldModel.isExact()).length() > 0))
					{
						Element exactElement = fieldElement.addElement("exact");
						exactElement.addText(String.valueOf(fieldModel.isExact()));
					}
					if ((String.valueOf(fieldModel.isFilter()) != null)
							&& (String.valueOf(fieldModel.isHidden()).length() > 0))
					{
						Element isHiddenElement = fieldElement.addElement("hidden");
						isHiddenElement.addText(String.valueOf(fieldModel.isHidden()));
					}
					fieldElement.addComment(I18nRes.findValue("_bpm.platform",
							"DW查询条件的数据字典时回填策略需要组合来进行回填"));
					if ((fieldModel.getDWID() != null) && (fieldModel.getDWID().trim().length() > 0))
					{
						Element dwidElement = fieldElement.addElement("DWID");
						dwidElement.addText(fieldModel.getDWID());
					}
				}
			}
		}
		dictionaryElement.addComment(I18nRes.findValue("_bpm.platform", "连接数据源"));

		Document docAdapter = null;
		try
		{
			// The data type holds adapter XML. When it cannot be parsed, the error is logged and
			// the file is written without an adapter element.
			if ((model.getDataTye() != null) && (model.getDataTye().trim().length() > 0))
			{
				docAdapter = DocumentHelper.parseText(model.getDataTye());
			}
		}
		catch (DocumentException e)
		{
			e.printStackTrace(System.err);
		}
		if (docAdapter != null)
		{
			Element adapterElementTemp = docAdapter.getRootElement();
			if (adapterElementTemp != null)
			{
				// Copies the adapter's root element name and class attribute, then each child
				// element as a "property" with its name attribute and trimmed text.
				Element adapterElement = dictionaryElement.addElement(adapterElementTemp.getName());
				adapterElement.addAttribute("class", adapterElementTemp.attributeValue("class"));
				Iterator adjs = adapterElementTemp.elements().iterator();
				while (adjs.hasNext())
				{
					Element adj = (Element) adjs.next();
					if (adj != null)
					{
						Element propertyElement = adapterElement.addElement("property");
						propertyElement.addAttribute("name", adj.attributeValue("name"));
						propertyElement.addText(adj.getTextTrim());
					}
				}
			}
		}
		// Each query becomes a "query" element under the root, with id, name, share and user
		// attributes, and its conditions serialized to a JSON array as text.
		if(model.getQueryList().size()>0){
			List<QueryModel> queryModels = model.getQueryList();
			for (QueryModel queryModel : queryModels) {
				Element root = doc.getRootElement();
				Element queryElement = root.addElement("query");
				queryElement.addComment(I18nRes.findValue("_bpm.platform",
							"属性唯一表示查询方案名称方案创建者方案是否分享默认分享为字段的字段类型" ));
				queryElement.addAttribute("id", queryModel.getId());
				queryElement.addAttribute("name", queryModel.getName());
				queryElement.addAttribute("share", String.valueOf(queryModel.isShare()));
				queryElement.addAttribute("user", queryModel.getUser());
				JSONArray condtion = JSONArray.parseArray(JSON.toJSONString(queryModel.getConditionModel()));
				queryElement.addText(condtion.toString());
			}
		}
	}

	/**
	 * Saves a query plan into the file. With an existing uuId, the old query is removed and
	 * rewritten first, so the plan keeps its id; an empty uuId gets a new one. A new plan also
	 * returns the HTML card for it, using mobile CSS classes on mobile clients.
	 */
	public String addConditions(String appId, String fileName, String conditions, String uuId, boolean isDic)
	{
		if(!"".equals(uuId))
		{
			removeCondition(getContext(), appId, fileName, uuId, isDic);
		}
		ResponseObject object = ResponseObject.newOkResponse();
		// The document is read after removeCondition has written its change, so the stale query is
		// not written back.
		Document doc = XmlUtil.read(appId, fileName, isDic);
		if(conditions == null || "".equals(conditions)){
			object = ResponseObject.newErrResponse();
			object.msg(I18nRes.findValue("_bpm.platform", "保存失败"));
			return object.toString();
		}
		Map<String , String> map = getConditions(conditions, uuId );
		Element root =doc.getRootElement();

		Element queryElement = root.addElement("query");
		queryElement.addComment(I18nRes.findValue("_bpm.platform",
					"属性唯一表示查询方案名称方案创建者方案是否分享默认分享为字段的字段类型" ));
		queryElement.addAttribute("id", map.get("id"));
		queryElement.addAttribute("name", map.get("name"));
		queryElement.addAttribute("share", map.get("share"));
		queryElement.addAttribute("user", map.get("user"));
		queryElement.addText(map.get("conditions"));
		closeXML(appId, doc, fileName, isDic);
		object.msg(I18nRes.findValue("_bpm.platform", "保存成功"));

		if(!"".equals(uuId)){
			object.put("name", "");
		}else{
			String groupDefCss = "condition_group";
			String editConCss = "condition_edit";
			String conNameCss = "condition_name";
			if(getContext().isMobileClient()){
				groupDefCss = "condition_group_mobile";
				editConCss = "condition_edit_mobile";
				conNameCss = "condition_name_mobile";

			}
			StringBuilder conditionHtml = new StringBuilder();
			conditionHtml.append("<div class='"+groupDefCss+"' id='"+map.get("id")+"'>");
			conditionHtml.append("<div class='condition_name_edit'>");
			conditionHtml.append("<div class='"+conNameCss+"'>"+Html.escape(map.get("name"))+"</div>");
			conditionHtml.append("<div class=\"condition_edit_del\">");
			conditionHtml.append("<div class='"+editConCss+"' id='"+map.get("id")+"' val='"+Html.escape(map.get("name"))+"'  value='"+Html.escape(map.get("name"))+"'><i style='cursor: pointer;' class=\"awsui-iconfont\">&#58934;</i></div>");
			conditionHtml.append("<div class=\"condition_del\"><i class=\"awsui-iconfont\">&#58918;</i></div>");
			conditionHtml.append("</div>");
			conditionHtml.append("</div>");
			conditionHtml.append("<div class='condition_edit_item' id='"+map.get("id")+"' value='"+Html.escape(map.get("name"))+"' ></div>");
			conditionHtml.append("</div>");
			object.put("name", conditionHtml);
		}

		return object.toString();
	}

	/**
	 * Parses the mapping text sent by the page. Rows are separated by "@@@@" and each value sits
	 * between tags, as in "<name>a</name><width>80</width>". Blank rows are skipped, so keys stay
	 * consecutive: three rows with one blank give keys 0 and 1.
	 */
	private Map<Integer, DictFieldModel> getFieldList(String fieldList)
	{
		UtilString util = new UtilString(fieldList);
		Map<Integer, DictFieldModel> hash = new HashMap<>();
		List<String> rowList = util.split("@@@@");
		DictFieldModel model = null;
		int j = 0;
		for (int i = 0; i < rowList.size(); i++)
		{
			String rows = rowList.get(i).toString();
			if (rows.trim().length() != 0)
			{
				model = new DictFieldModel();
				UtilString utilRows = new UtilString(rows);

				model.setName(utilRows.matchValue("<name>", "</name>"));
				model.setTargetName(utilRows.matchValue("<targetName>", "</targetName>"));
				model.setNameType(utilRows.matchValue("<nameType>", "</nameType>"));
				model.setTitle(utilRows.matchValue("<title>", "</title>"));
				model.setWidth(utilRows.matchValue("<width>", "</width>"));
				// An empty UI component falls back to the same default text component label that
				// getMappingJson uses.
				if ((!utilRows.matchValue("<UICOMPONET>", "</UICOMPONET>").isEmpty())
						&& (utilRows.matchValue("<UICOMPONET>", "</UICOMPONET>") != null))
				{
					model.setUicomponent(utilRows.matchValue("<UICOMPONET>", "</UICOMPONET>"));
				}
				else
				{
					model.setUicomponent("文本");
				}
				if ((!utilRows.matchValue("<UIREF>", "</UIREF>").isEmpty())
						&& (utilRows.matchValue("<UIREF>", "</UIREF>") != null))
				{
					model.setUiref(utilRows.matchValue("<UIREF>", "</UIREF>"));
				}
				else
				{
					model.setUiref("");
				}
				String isHidden = utilRows.matchValue("<isHidden>", "</isHidden>");
				// Boolean.valueOf treats anything other than "true" (in any case), including a
				// missing tag, as false.
				model.setHidden(Boolean.valueOf(isHidden));
				String isFilter = utilRows.matchValue("<isFilter>", "</isFilter>");
				model.setFilter(Boolean.valueOf(isFilter));
				String isExact = utilRows.matchValue("<exact>", "</exact>");
				model.setExact(Boolean.valueOf(isExact));
				String dwid = utilRows.matchValue("<DWID>", "</DWID>");
				model.setDWID(dwid);

				hash.put( Integer.valueOf(j), model);
				j++;
			}
		}
		return hash;
	}
	/**
	 * Reads queryName, share and conditions from the JSON and records the current user as owner.
	 * It reuses uuId when one is given and generates a new id otherwise.
	 */
	private Map<String, String> getConditions( String condition,String uuId)
	{
		Map<String, String> map = new HashMap<>();
		JSONObject conditionJson = JSONObject.parseObject(condition);

		map.put("name", UtilJson.optString(conditionJson, "queryName"));
		map.put("share", UtilJson.optString(conditionJson, "share") );
		map.put("user",getContext().getUID());
		if(!"".equals(uuId)){
			map.put("id",uuId);
		}else{
			map.put("id", UUIDGener.getUUID());
		}
		String conditions = UtilJson.optString(conditionJson, "conditions");
		map.put("conditions", conditions);
		return map;
	}
	
	/**
	 * Builds the data source options. A placeholder option comes first only when the model has no
	 * data factory. Only the local database, JDBC and REST adapters contribute options, each given
	 * the app id, type and user id.
	 */
	private String selectDataSource(DictModel model, String type, String appId)
	{
		StringBuilder sb = new StringBuilder();
		if ((model == null) || (model.getDataFactory() == null))
		{
			sb.append("<option value=''>" + I18nRes.findValue("_bpm.platform", "请选择") + "</option>");
		}

		int len = dataAdapterCfgList.length;
		Map<String, Object> params = new HashMap<>();
		params.put("appId", appId);
		params.put("type", type);
		params.put("uid", getContext().getUID());
		for (int i = 0; i < len; i++)
		{
			DataAdapterConfigInterface adapterCfg = dataAdapterCfgList[i];
			if ((adapterCfg instanceof AWSDBData)
					|| (adapterCfg instanceof CCDBData)	|| adapterCfg instanceof RestfulServiceData)
			{
				sb.append(adapterCfg.getOptionsHtml(params));
			}
		}
		return sb.toString();
	}
	/**
	 * Produces the page's getDataSource(val) function. It splits the selected value on ":::" into
	 * adapter name and id, and appends each adapter's own script in list order.
	 */
	private String getDataAdapterJS()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("function getDataSource(val){\n");
		sb.append("\tvar params = val.split(':::');\n");
		for (int i = 0; i < dataAdapterCfgList.length; i++)
		{
			DataAdapterConfigInterface adapterCfg = dataAdapterCfgList[i];
			sb.append(adapterCfg.getDataAdapterJS());
		}
		sb.append("\n}");
		return sb.toString();
	}

	/**
	 * Lists the columns that the model's query returns. The data parameter only decides between
	 * returning "[]" and running the query. Each row from querySourceField becomes {label, value}
	 * with the same text, and any error gives "[]".
	 */
	private String getSourceFieldComboxJson(DictModel model, String data)
	{
		if ((data == null) || (data.trim().length() == 0))
		{
			return "[]";
		}
		StringBuilder json = new StringBuilder();
		json.append('[');
		DataResult dataResult = null;
		try
		{
			String sql = model.getData();
			// The query is reduced so it returns no rows but still exposes its columns. For
			// example, "select a from t where x=1" becomes "select a from t where 1<>1". Text with
			// ORDER BY is left as is, because a where clause after ORDER BY is not valid SQL. The
			// model's data is changed in place.
			if ((sql != null) && (sql.contains(" where")))
			{
				sql = sql.split(" where")[0];
				model.setData(sql + " where 1<>1");
			}
			else if ((sql != null) && (!sql.toLowerCase().contains(" where")))
			{
				if (sql.toUpperCase().indexOf("ORDER BY") > 0)
				{
					model.setData(sql);
				}
				else
				{
					model.setData(sql + " where 1<>1");
				}
			}
			DataFactoryInterface factory = model.getDataFactory();

			dataResult = factory.querySourceField();
			if (dataResult == null)
			{
				return "[]";
			}
			while (dataResult.next())
			{
				json.append("{label:'").append(dataResult.getFiledValue(""))
						.append("',");
				json.append("value:'").append(dataResult.getFiledValue("")).append("'},");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
			return "[]";
		}
		finally
		{
			if (dataResult != null)
			{
				dataResult.close();
			}
		}
		if (json.length() > 1)
		{
			json.setLength(json.length() - 1);
		}
		json.append(']');
		return json.toString();
	}

	/**
	 * Builds a JavaScript "new Array(...)" of [name, title, width, type] entries for the table
	 * named after "from" in the SQL. The table is found the same way as in smartUpdateBO. SQL with
	 * no "from" past its start, an unknown table or any error gives an empty array.
	 */
	public String getSourceFieldTitleArray(String data)
	{
		if ((data == null) || (data.trim().length() == 0))
		{
			return "new Array()";
		}
		StringBuilder json = new StringBuilder();
		json.append("new Array(");

		String[] parts = new String[2];
		data = data.toLowerCase().trim();
		try
		{
			if (data.indexOf("from") > 0)
			{
				BOModel model;
				parts = data.split("from");
				if ((parts != null) && (parts[1].length() > 0) && (parts[1].indexOf("where") > 0))
				{
					data = parts[1].trim();
					parts = new String[2];
					parts = data.split("where");
					model = BOCache.getInstance().getModelByEntityName(parts[0].trim());
					if (model == null)
					{
						return "new Array()";
					}
					List<BOItemModel> mdModels = BOCache.getInstance().getEntityBOItemList(model);
					for (BOItemModel mdModel : mdModels)
					{
						if (mdModel != null)
						{
							json.append("['").append(mdModel.getName()).append("','").append(mdModel.getTitle())
									.append("',").append(mdModel.getColumnWidth()).append(",'")
									.append(mdModel.getColumnType()).append("']");
							json.append(',');
						}
					}
				}
				else if ((parts != null) && (parts[1].length() > 0))
				{

					model = BOCache.getInstance().getModelByEntityName(parts[1].trim());
					if (model == null)
					{
						return "new Array()";
					}
					List<BOItemModel> mdModels = BOCache.getInstance().getEntityBOItemList(model);
					for (BOItemModel mdModel : mdModels)
					{
						if (mdModel != null)
						{
							json.append("['").append(mdModel.getName()).append("','").append(mdModel.getTitle())
									.append("',").append(mdModel.getColumnWidth()).append(",'")
									.append(mdModel.getColumnType()).append("']");
							json.append(',');
						}
					}
				}
				if (json.toString().endsWith(","))
				{
					json.setLength(json.length() - 1);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
			return "new Array()";
		}
		json.append(')');
		return json.toString();
	}

	/**
	 * Builds combo JSON for a business object's fields with labels like "NAME(Title)". isFile is
	 * true for file upload components. boId is tried first as a model id and then as an entity
	 * name. isWeb wraps the JSON under "fields" in an ok reply.
	 */
	public String getTargetFieldComboxJson(String boId, boolean isWeb)
	{
		StringBuilder json = new StringBuilder();
		if (boId.equals(""))
		{
			return "[]";
		}
		json.append('[');
		BOModel boModel = BOCache.getInstance().getModel(boId);
		if (boModel == null)
		{
			boModel = BOCache.getInstance().getModelByEntityName(boId);
		}
		List<BOItemModel> metaList = BOCache.getInstance().getBOItemList(boModel);
		for (BOItemModel model : metaList)
		{
			json.append("{label:'").append(model.getName()).append("(").append(model.getTitle())
					.append(")'").append(',');
			json.append("value:'").append(model.getName()).append("'")	.append(",isFile:")
					.append(model.getComponentId().equals("AWSUI.File")).append("},");
		}
		if (json.toString().endsWith(","))
		{
			json.setLength(json.length() - 1);
		}

		json.append(']');
		ResponseObject data = ResponseObject.newOkResponse();
		data.put("fields", json.toString());
		if (isWeb)
		{
			return data.toDataString();
		}
		return json.toString();
	}

	/**
	 * Returns a message when the SQL is empty or contains "@", the marker for runtime values that
	 * cannot be debugged here. Otherwise it returns "".
	 */
	public String isFileMerageSql(String dictLocalSql)
	{
		if (dictLocalSql.trim().length() == 0)
		{
			return "<sql></sql>"
					+ I18nRes.findValue("_bpm.platform", "标签中的SQL语句为空");
		}
		if (dictLocalSql.indexOf("@") != -1)
		{
			return "<sql></sql>" + I18nRes.findValue("_bpm.platform",
					"标签中的语句为运行时刻数据模拟使用无法正常调试");
		}
		return "";
	}
	
	/**
	 * Maps localized operator labels to the SQL operators stored in conditions. The HashMap keeps
	 * no particular order.
	 */
	public Map<String,String> compareCondition()
	{

		Map<String,String> map = new HashMap<String, String>();
		map.put(I18nRes.findValue("_bpm.platform", "等于"), "=");
		map.put(I18nRes.findValue("_bpm.platform", "大于"), ">");
		map.put(I18nRes.findValue("_bpm.platform", "小于"), "<");
		map.put(I18nRes.findValue("_bpm.platform", "大于等于"), ">=");
		map.put(I18nRes.findValue("_bpm.platform", "小于等于"), "<=");
		map.put(I18nRes.findValue("_bpm.platform", "包含"), "like");
		map.put(I18nRes.findValue("_bpm.platform", "不等于"), "!=");
		map.put(I18nRes.findValue("_bpm.platform", "不包含"), "not like");

		return map;
	}
		
	/**
	 * Finds the named field of a business object and returns checkbox-group configuration built
	 * from its component setting. The setting first goes through the rule API's @ script
	 * evaluation. An unknown field name leaves the reply without data.
	 */
	public String getSelectData(UserContext me ,String boId ,String boItemName) {
		ResponseObject response = ResponseObject.newOkResponse();
		BOModel boModel = BOCache.getInstance().getModel(boId);
		List<BOItemModel> boItems = boModel.getBoItems();
		BOItemModel boItemModel = null;
		for (BOItemModel boItem : boItems) {
			if(boItemName.equals(boItem.getName())){
				boItemModel = boItem;
				break;
			}
		}
		 GridCheckboxGroups gridCheckboxGroups = new GridCheckboxGroups();
		 if(boItemModel!= null){
			 String data = gridCheckboxGroups.getConfig(null,SDK.getRuleAPI().executeAtScript(boItemModel.getComponentSetting(), getContext()));
			 response.put("data", data);
		 }
		
		return response.toString();
	}
	
	/**
	 * Builds grouped options of searchable data views for an "appId|category" value, together with
	 * the fuzzy-search fields of each view. Only DW models the user administers, or any model for
	 * a super master, are included. isFind reports whether any option was produced.
	 */
	public  String findDWSearcher(String appIdandCate) {
		if("".equals(appIdandCate))
		{
			return ResponseObject.newOkResponse()
					.put("options", "<option value=''>" + I18nRes.findValue("_bpm.platform", "请选择") + "</option>")
					.put("num", 0).toString();
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		// The "|" is escaped because String.split takes a regular expression, where a bare "|"
		// would split between every character.
		String[] parts = appIdandCate.split("\\|");
		String appIdt = parts[0];
		String categoryName = parts[1];
		String dwUrl = "";
		JSONObject fieldsObj = new JSONObject();
		boolean isFind = false ;
		StringBuffer sbf = new StringBuffer("<option value=''>"+I18nRes.findValue("_bpm.platform", "请选择")+"</option>");
		if (!UtilString.isEmpty(categoryName)) {
			List<DWModel> list = DWCache.getInstance().getListByAppAndCategoryName(appIdt, categoryName);
			for (DWModel dw : list) {
				if (!GradeSecurityUtil.isSuperMaster(getContext().getUID()) && !dw.isAdministrator(getContext().getUID())) {
					continue;
				}
				boolean dwFileExsit = true;
				String processGroupName = dw.getProcessGroupName();
				String processGroupId = dw.getProcessGroupId();
				if (dwFileExsit) {
					String name = dw.getTitle() == null ? processGroupName : dw.getTitle().getLabel();
					StringBuffer sbOption = new StringBuffer();
					for (DataViewModel dvm : dw.getDataView()) {
						// Views without fuzzy-search conditions are skipped, so only views that
						// can be searched become options.
						if (dvm.getSearcher().getLikecondition().size() == 0) {
							continue;
						}
						String value = processGroupId + "|" + dvm.getId();
						if (dwUrl.equals(value)) {
							ro.put("default", value);
						}
						sbOption.append("<option value='" + value + "'>" + dvm.getLabel() + "</option>");
						isFind = true;
						JSONArray jlike = new JSONArray();
						for (LikeconditionModel like : dvm.getSearcher().getLikecondition()) {
							JSONObject jo = new JSONObject();
							jo.put("label", like.getLabel());
							// Each field value joins the field name and the upper-cased condition
							// id with "~", and the same upper-cased id is also stored as dwid.
							jo.put("value", like.getField() + "~" + like.getId().toUpperCase());
							jo.put("dwid", like.getId().toUpperCase());
							jlike.add(jo);
						}
						fieldsObj.put(value, jlike);
					}
					if (sbOption.length() > 0) {
						sbf.append("<optgroup label='" + name + "'>");
						sbf.append(sbOption);
						sbf.append("</optgroup>");

					}
				}
			}
		}
		return ro.put("options", sbf.toString()).put("fields", fieldsObj).put("isFind",isFind ).toString();
	}

}
