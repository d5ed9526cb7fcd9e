/*
 * Propagates edits made to one model into the other models that refer to it, across the given app
 * and every app that queryDependenciesIncludeSelfAndSort returns for it. When BO field titles are
 * renamed, DW views, dictionaries, reference-entry models and form HTML that mention the BO are
 * rewritten. When a BO title changes, the titles in grid form templates are rewritten. DW column
 * styles are copied between views on the same data source, dictionary column widths are pushed
 * back into BO items, and font icons are synced between a DW model and the process definitions of
 * its process group. Every write first passes the isUpdate gate. Each public method returns
 * notification JSON (HTML-bearing description text) for the client and also writes audit log
 * entries; the class keeps no state between calls.
 */
package com.evvalio.bpms.repository.smart.modeller;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.dw.design.dao.AWSDWDaoFactory;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.dictionary.design.DictionaryWeb;
import com.evvalio.bpms.commons.dictionary.model.DictFieldModel;
import com.evvalio.bpms.commons.dictionary.model.DictModel;
import com.evvalio.bpms.commons.dictionary.util.Xml2DictUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlFormTemplate;
import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.dw.design.cache.DWCache;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.model.awsdw.DataViewModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.DataGridModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.datagrid.ColumnModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.searcher.LikeconditionModel;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.dao.FormDaoFactory;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.design.util.FormTemplateUtil;
import com.evvalio.bpms.server.DeveloperKey;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilIO;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/***
 * <br>BO模型和字典、DW模型、表单模型智能关联辅助类</br>
 */
public class SmartModellerHelper {
	
	/***
	 * <br>判断是否需要更新</br>
	 * 
	 * @apiNote 托管的模型只有开发者自己的应用才能更新
	 * @param isManager 是否托管 
	 * @param app 应用上下文
	 * @return 是否能修改
	 */
	public static boolean isUpdate(boolean isManager, AppContext app) {
		// An unmanaged model is always editable. A managed one is editable only when the app's
		// developer id equals DeveloperKey.getDeveloperId(); for example, managed with differing
		// ids gives false.
		boolean isUpdate = true;
		if (isManager) {
			if (!app.getDeveloperId().equals(DeveloperKey.getDeveloperId())) {
				isUpdate = false;
			}
		}
		return isUpdate;
	}
	
	/***
	 * <br>更新与BO模型相关的DW、数据字典、参考录入和表单模型</br>
	 *
	 * @param me 当前登录人员对象
	 * @param appId 应用id
	 * @param boModel bo模型
	 * @param convertFields oldTitle,newTitle标题集合
	 * @return 需要推送提醒信息
	 */
	public static List<JSONObject> findBoModelAssociated(UserContext me, String appId, BOModel boModel, JSONArray convertFields){
		//最终返回提醒给客户端的数据封装
		List<JSONObject> notifyData = new ArrayList<JSONObject>();
		// With an empty appId nothing is scanned and the empty list is returned.
		if (!UtilString.isEmpty(appId)) {
			// This empty list is only a placeholder; the next statement replaces it with the
			// dependency-sorted app list.
			List<AppContext> installedApps = new ArrayList<AppContext>();
			//查找所有安装的包含自身的应用信息
			installedApps = AppsAPIManager.getInstance().queryDependenciesIncludeSelfAndSort(SDK.getAppAPI().getAppContext(appId));
			//创建一个字典网关对象
			DictionaryWeb dictweb = new DictionaryWeb();
			//DW模型
			String dwNotifyInfo = "";
			// Each model kind keeps two accumulators across all apps: a notify string of bracketed
			// titles for the client, and a log string of titles each followed by "、", whose last
			// character is trimmed before auditing.
			String dwLogInfo = "";
			//数据字典模型
			String dictNotifyInfo = "";
			String dictLogInfo = "";
			//表单模型
			String formNotifyInfo = "";
			String formLogInfo = "";
			//参考录入模型
			String drNotifyInfo = "";
			String drLogInfo = "";
			//循环整个应用节点
			for (AppContext app : installedApps) {
				String appName = app.getName();
				// HTML header with the app's 16px icon and name. Each per-kind block below
				// prepends it to its whole notify string (entries from earlier apps included) only
				// when this app changed something of that kind.
				String appImg = "<div style='width:99%;overflow:hidden;margin-bottom:5px;'><img style='margin-right:7px;vertical-align:sub;' src='" + app.getIcon16Url(me) + "'>"
						+ appName + "</div>";
				// These flags are reset for every app, so headers are added only for apps that
				// actually changed a model.
				boolean dwUpdate = false;
				boolean dictUpdate = false;
				boolean formUpdate = false;
				boolean drUpdate = false;
				//看看有没有需要更新的DW模型
				Map<String, DWModel> dwList = DWCache.getInstance().getListByApp(app.getId());
				for (DWModel dwmodel : dwList.values()) {
					// Managed DW models of another developer's app are skipped entirely.
					if (isUpdate(dwmodel.isManaged(), app)) {
						//遍历数据视图
						List<DataViewModel> viewModelList = dwmodel.getDataView();
						for (DataViewModel dataView : viewModelList) {
							DataGridModel dataGridModel = dataView.getDatagrid();
							String datasource = dataGridModel.getDatasource();
							// Case-insensitive substring test on the datasource. For example, BO
							// name "bo_order" matches a datasource containing "BO_ORDER_ITEM", so
							// longer names sharing the prefix also match.
							if (datasource == null || datasource.toUpperCase().indexOf(boModel.getName().toUpperCase()) <=-1) {
								continue;
							}
							//列表字段列对象
							List<ColumnModel> columnList = dataGridModel.getColumn();
							//模糊查询字段对象
							List<LikeconditionModel> likeCondition = dataView.getSearcher().getLikecondition();
							boolean hasField = false;
							//循环修改对应的图形字段列名称和模糊查询条件名称
							for (int i = 0; i < convertFields.size(); i++) {
								JSONObject convertObj = convertFields.getJSONObject(i);
								String newTitle = convertObj.getString("newTitle");
								String oldTitle = convertObj.getString("oldTitle");
								for (ColumnModel column : columnList) {
									if (column.getLabel().equals(oldTitle)) {
										column.setLabel(newTitle);
										hasField = true;
										break;
									}
								}
								for (LikeconditionModel likeCondModel : likeCondition) {
									if (likeCondModel.getLabel().equals(oldTitle)) {
										likeCondModel.setLabel(newTitle);
										hasField = true;
										break;
									}
								}
							}
							if (hasField) {
								dwUpdate = true;
								// The log entry is "DW title-view label、"; the notify entry is the
								// same text in brackets.
								dwLogInfo += dwmodel.getTitle().getLabel() + '-' + dataView.getLabel() + '、';
								dwNotifyInfo += "[" + dwmodel.getTitle().getLabel() + '-' + dataView.getLabel() + "] ";
							}
							//更新到DW模型对象
							dataGridModel.setColumn(columnList);
							dataView.setDatagrid(dataGridModel);
							dataView.getSearcher().setLikecondition(likeCondition);
						}
						dwmodel.setDataView(viewModelList);
						// updateModel runs for every editable DW model, including those in which
						// no view matched the BO.
						DWCache.getInstance().updateModel(dwmodel);
					}
				}
				if (dwUpdate) {
					dwNotifyInfo = appImg + dwNotifyInfo;
				}
				//数据字典模型
				List<DictModel> dictModelList = Xml2DictUtil.getList(app.getId(), true);
				for (DictModel dictMode : dictModelList) {
					if (isUpdate(dictMode.isManaged(), app)) {
						boolean hasField = false;
						String sourceData = dictMode.getData();
						// Dictionaries match only on their data text; the reference-entry loop
						// also checks the source.
						if (sourceData != null && sourceData.toUpperCase().indexOf(boModel.getName().toUpperCase()) > -1) {
							List<DictFieldModel> fieldList = dictMode.getFieldList();
							//循环修改对应的BO字段名称
							for (int i = 0; i < convertFields.size(); i++) {
								JSONObject convertObj = convertFields.getJSONObject(i);
								for (DictFieldModel dfieldmod : fieldList) {
									// The first field whose title equals oldTitle is renamed for
									// each pair, using the same ordering rule as the DW columns.
									if (dfieldmod.getTitle().equals(convertObj.getString("oldTitle"))) {
										dfieldmod.setTitle(convertObj.getString("newTitle"));
										hasField = true;
										break;
									}
								}
							}
							if (hasField) {
								//如果字段更新后就执行保存操作
								dictUpdate = true;
								dictMode.setFieldList(fieldList);
								// Builds one "|"-prefixed segment per field, carrying name,
								// targetName, nameType, title, width, isHidden, isFilter and a
								// DWID element. A null DWID yields the empty element. The whole
								// string is passed to operateFile with "save".
								String dictMapping = "";
								for (DictFieldModel dfieldmod : fieldList) {
									dictMapping += "|<name>" + dfieldmod.getName() + "</name><targetName>"
											+ dfieldmod.getTargetName() + "</targetName><nameType>" + dfieldmod.getNameType()
											+ "</nameType><title>" + dfieldmod.getTitle() + "</title><width>"
											+ dfieldmod.getWidth() + "</width><isHidden>" + dfieldmod.isHidden()
											+ "</isHidden><isFilter>" + dfieldmod.isFilter() + "</isFilter>"
											+ (dfieldmod.getDWID() == null ? "<DWID/>"
													: "<DWID>" + dfieldmod.getDWID() + "<DWID/>");
								}
								// Any exception from the save is caught and dropped; the notify
								// and log entries below are still added.
								try {
									dictweb.operateFile(app.getId(), "save", dictMode.getName(), (dictMode), dictMapping);
								} catch (Exception e) {

								}
							}
						}
						// hasField is true only when a field title was renamed, so untouched
						// dictionaries add no entry.
						if (hasField) {
							dictNotifyInfo += "[" + dictMode.getTitle() + "] ";
							dictLogInfo += dictMode.getTitle() + "、";
						}
					}
				}
				if (dictUpdate) {
					dictNotifyInfo = appImg + dictNotifyInfo;
				}
				//参考录入模型
				List<DictModel> rdModelList = Xml2DictUtil.getList(app.getId(), false);
				for (DictModel rdictMode : rdModelList) {
					if (isUpdate(rdictMode.isManaged(), app)) {
						String source = rdictMode.getSource();
						String sourceData = rdictMode.getData();
						// A model qualifies when either its data or its source mentions the BO
						// name; both are checked with isEmpty first.
						if ((!UtilString.isEmpty(sourceData) && sourceData.toUpperCase().indexOf(boModel.getName().toUpperCase()) > -1)
								|| (!UtilString.isEmpty(source) && source.toUpperCase().indexOf(boModel.getName().toUpperCase()) > -1)) {
							boolean hasField = false;
							List<DictFieldModel> rfieldList = rdictMode.getFieldList();
							//循环修改对应的BO字段名称
							for (int i = 0; i < convertFields.size(); i++) {
								JSONObject convertObj = convertFields.getJSONObject(i);
								for (DictFieldModel drfield : rfieldList) {
									if (drfield.getTitle().equals(convertObj.getString("oldTitle"))) {
										drfield.setTitle(convertObj.getString("newTitle"));
										hasField = true;
										break;
									}
								}
							}
							if (hasField) {
								//如果字段更新后就执行保存操作
								drUpdate = true;
								rdictMode.setFieldList(rfieldList);
								String drMapping = "";
								for (DictFieldModel drfield : rfieldList) {
									drMapping += "|<name>" + drfield.getName() + "</name><targetName>" + drfield.getTargetName()
											+ "</targetName><nameType>" + drfield.getNameType() + "</nameType><title>"
											+ drfield.getTitle() + "</title><width>" + drfield.getWidth()
											+ "</width><isHidden>" + drfield.isHidden() + "</isHidden><isFilter>"
											+ drfield.isFilter() + "</isFilter>"
											+ (drfield.getDWID() == null ? "<DWID/>" : "<DWID>" + drfield.getDWID() + "<DWID/>");
								}
								try {
									dictweb.operateFile(app.getId(), "save", rdictMode.getName(), (rdictMode), drMapping);
								} catch (Exception e) {

								}
							}
							if (hasField) {
								drNotifyInfo += "["+rdictMode.getTitle()+"] ";
								drLogInfo += rdictMode.getTitle() +"、";
							}
						}
					}
				}
				if (drUpdate) {
					drNotifyInfo = appImg + drNotifyInfo;
				}
				//表单模型
				Map<String, FormModel> formList = FormCache.getInstance().getListByApp(app.getId());
				for (FormModel f : formList.values()) {
					if (isUpdate(f.isManaged(), app)) {
						for (FormItemModel ft : f.getFormItems()) {
							if (ft.getBoModelId().equals(boModel.getId())) {
								// The template file value is JSON with optional "pc" and "mobile"
								// template names. Each named template is loaded, edited and saved
								// on its own.
								JSONObject templeteObj = JSONArray.parseObject(ft.getTemplateFile());
								String pcFormTemplateName = UtilJson.optString(templeteObj, "pc");
								String mobileFormTempName = UtilJson.optString(templeteObj, "mobile");
								if (UtilString.isNotEmpty(pcFormTemplateName)) {
									String html = FormTemplateUtil.getHtmlFile(f.getAppId(), pcFormTemplateName);
									if (!UtilString.isEmpty(html)) {
										boolean hasChange = false;
										for (int i = 0; i < convertFields.size(); i++) {
											JSONObject convertObj = convertFields.getJSONObject(i);
											// Only label text that exactly equals the old title is
											// replaced, and every occurrence is replaced. For
											// example, ">Name</label>" becomes ">Full
											// name</label>", but "> Name</label>" stays.
											if (html.indexOf(">" + convertObj.getString("oldTitle") + "</label>") > -1) {
												html = html.replace(">" + convertObj.getString("oldTitle") + "</label>", ">" + convertObj.getString("newTitle") + "</label>");
												hasChange = true;
											}
										}
										if (hasChange) {
											// The template is saved only when a label changed,
											// then its cached copy is refreshed and its name is
											// recorded for notify and log.
											FormTemplateUtil.saveHtmlFile(f.getAppId(), html, pcFormTemplateName);
											HtmlFormTemplate.updateFileCache(SDK.getAppAPI().getAppContext(f.getAppId()), new File(pcFormTemplateName));
											formLogInfo += pcFormTemplateName + "、";
											formNotifyInfo += "[" + pcFormTemplateName + "] ";
											formUpdate = true;
										}
									}
								}
								// The mobile template gets the same label rewrite as the pc
								// template and is saved and logged under its own name.
								if (UtilString.isNotEmpty(mobileFormTempName)) {
									String mobilehtml = FormTemplateUtil.getHtmlFile(f.getAppId(), mobileFormTempName);
									if (!UtilString.isEmpty(mobilehtml)) {
										boolean mHasChange = false;
										for (int i = 0; i < convertFields.size(); i++) {
											JSONObject convertObj = convertFields.getJSONObject(i);
											if (mobilehtml.indexOf(">" + convertObj.getString("oldTitle") + "</label>") > -1) {
												mobilehtml = mobilehtml.replace(">" + convertObj.getString("oldTitle") + "</label>", ">" + convertObj.getString("newTitle") + "</label>");
												mHasChange = true;
											}
										}
										if (mHasChange) {
											FormTemplateUtil.saveHtmlFile(f.getAppId(), mobilehtml, mobileFormTempName);
											HtmlFormTemplate.updateFileCache(SDK.getAppAPI().getAppContext(f.getAppId()), new File(mobileFormTempName));
											formLogInfo += mobileFormTempName + "、";
											formNotifyInfo += "[" + mobileFormTempName + "] ";
											formUpdate = true;
										}
									}
								}
							}
						}
					}
				}
				if (formUpdate) {
					formNotifyInfo = appImg + formNotifyInfo;
				}
			}
			//更新DW模型日志提示推送
			if (dwLogInfo.length() > 0) {
				JSONObject dwNotifyObj = new JSONObject();
				dwNotifyObj.put("title", "智能分析了DW模型-字段名称自动校对完毕");
				dwNotifyObj.put("description", dwNotifyInfo);
				notifyData.add(dwNotifyObj);
				// Joins all pairs into two lists. For example, pairs A→B and C→D give "A、C，" and
				// "B、D，" once the trailing "、" is swapped for "，".
				String oldFields = "";
				String newFields = "";
				for (int i = 0; i < convertFields.size(); i++) {
					JSONObject convertObj = convertFields.getJSONObject(i);
					newFields += convertObj.getString("newTitle") + "、";
					oldFields += convertObj.getString("oldTitle") + "、";
				}
				if (oldFields.length() > 0) {
					oldFields = oldFields.substring(0, oldFields.length()-1)+"，";
					newFields = newFields.substring(0, newFields.length()-1)+"，";
				}
				//记录日志
				dwLogInfo = "原始字段名："+oldFields+"当前字段名："+newFields+"关联DW数据视图："+dwLogInfo.substring(0, dwLogInfo.length() - 1);
				
				// The audit entry uses the SDK's current user id and client IP, not the me
				// parameter, and is recorded at INFO under category "model" with action "update".
				SDK.getLogAPI().auditClient("model", SDK.getAppAPI().getUserContext().getUID(),
				"update", boModel.getName() + "-->更新DW数据视图字段", dwLogInfo, SDK.getAppAPI().getUserContext().getClientIP(), Level.INFO);
			}
			//更新数据字典模型日志提示推送
			if (dictLogInfo.length() > 0) {
				JSONObject dictNotifyObj = new JSONObject();
				dictNotifyObj.put("title", "智能分析了数据字典模型-字段名称自动校对完毕");
				dictNotifyObj.put("description", dictNotifyInfo);
				notifyData.add(dictNotifyObj);
				String oldFields = "";
				String newFields = "";
				for (int i = 0; i < convertFields.size(); i++) {
					JSONObject convertObj = convertFields.getJSONObject(i);
					newFields += convertObj.getString("newTitle") + "、";
					oldFields += convertObj.getString("oldTitle") + "、";
				}
				if (oldFields.length() > 0) {
					oldFields = oldFields.substring(0, oldFields.length() - 1)+"，";
					newFields = newFields.substring(0, newFields.length()-1)+"，";
				}
				// The trailing "、" of the accumulated titles is cut before they are appended to
				// the field lists.
				dictLogInfo = "原始字段名："+oldFields+"当前字段名："+newFields+"关联数据字典模型："+dictLogInfo.substring(0, dictLogInfo.length() - 1);
				//记录日志
				SDK.getLogAPI().auditClient("model", SDK.getAppAPI().getUserContext().getUID(),
				"update", boModel.getName() + "-->更新数据字典字段", dictLogInfo, SDK.getAppAPI().getUserContext().getClientIP(), Level.INFO);
			}
			//更新表单模型日志提示推送
			if (formLogInfo.length() > 0) {
				// The form block rebuilds the same old/new field lists as the DW block and audits
				// them against the collected template names.
				JSONObject formNofifyObj = new JSONObject();
				formNofifyObj.put("title", "智能分析了表单模型-字段名称自动校对完毕");
				formNofifyObj.put("description", formNotifyInfo);
				notifyData.add(formNofifyObj);
				String oldFields = "";
				String newFields = "";
				for (int i = 0; i < convertFields.size(); i++) {
					JSONObject convertObj = convertFields.getJSONObject(i);
					newFields += convertObj.getString("newTitle") + "、";
					oldFields += convertObj.getString("oldTitle") + "、";
				}
				if (oldFields.length() > 0) {
					oldFields = oldFields.substring(0, oldFields.length() - 1)+"，";
					newFields = newFields.substring(0, newFields.length()-1)+"，";
				}
				formLogInfo = "原始字段名："+oldFields+"当前字段名："+newFields+"关联表单模型："+formLogInfo.substring(0, formLogInfo.length() - 1);
				//记录日志
				SDK.getLogAPI().auditClient("model", SDK.getAppAPI().getUserContext().getUID(),
				"update", boModel.getName() + "-->更新表单模型字段", formLogInfo, SDK.getAppAPI().getUserContext().getClientIP(), Level.INFO);
			}
			//更新参考录入模型日志提示推送
			if (drLogInfo.length() > 0) {
				// The reference-entry block follows the same pattern, using the reference-entry
				// titles gathered in the loop.
				JSONObject drNotifyObj = new JSONObject();
				drNotifyObj.put("title", "智能分析了参考录入模型-字段名称自动校对完毕");
				drNotifyObj.put("description", drNotifyInfo);
				notifyData.add(drNotifyObj);
				String oldFields = "";
				String newFields = "";
				for (int i = 0; i < convertFields.size(); i++) {
					JSONObject convertObj = convertFields.getJSONObject(i);
					newFields += convertObj.getString("newTitle") + "、";
					oldFields += convertObj.getString("oldTitle") + "、";
				}
				if (oldFields.length() > 0) {
					oldFields = oldFields.substring(0, oldFields.length() - 1)+"，";
					newFields = newFields.substring(0, newFields.length()-1)+"，";
				}
				drLogInfo = "原始字段名："+oldFields+"当前字段名："+newFields+"关联表单模型："+drLogInfo.substring(0, drLogInfo.length() - 1);
				//记录日志
				SDK.getLogAPI().auditClient("model", SDK.getAppAPI().getUserContext().getUID(),
				"update", boModel.getName() + "-->更新参考录入模型字段", drLogInfo, SDK.getAppAPI().getUserContext().getClientIP(), Level.INFO);
			}
			// Holds zero to four notification objects, one per model kind that changed.
			return notifyData;
		}
		return notifyData;
	}
	
	/***
	 * <br>更新相关表单的子表标题名</br>
	 *
	 * @param me 当前登录人
	 * @param boModel bo模型
	 * @param oldTitle bo模型旧标题
	 * @return 需要推送提醒信息
	 */
	public static JSONObject updateFormTitle(UserContext me, BOModel boModel, String oldTitle) {
		/*** 查找所有安装到应用 ***/
		List<AppContext> installedApps = new ArrayList<AppContext>();
		// The app set starts from the BO model's own app rather than from a caller-supplied id.
		installedApps = AppsAPIManager.getInstance().queryDependenciesIncludeSelfAndSort(
				SDK.getAppAPI().getAppContext(boModel.getAppId()));
		
		JSONObject boNotify = new JSONObject();
		String logInfo = "";
		String description = "";
				
		for (AppContext app : installedApps) {
			// The cache map is keyed by app id; apps with no form entry give null and are skipped.
			Map<String, FormModel> list = FormCache.getInstance().getList().get(app.getId());
			if (list != null) {
				boolean hasUpdate = false;
				String appName = app.getName();
				String appImg = "<div style='width:99%;overflow:hidden;margin-bottom:5px;'><img style='margin-right:7px;vertical-align:sub;' src='" + app.getIcon16Url(me) + "'>"
						+ appName + "</div>";
				// The BO model's current title is the new title; oldTitle is what the templates
				// are searched for.
				String newTitle = boModel.getTitle();
				for (FormModel fm : list.values()) {
					if (isUpdate(fm.isManaged(), app)) {
						boolean isUpdate = false;
						List<FormItemModel> items = fm.getFormItems();
						if (items != null) {
							for (FormItemModel formItemModel : items) {
								// Only grid items bound to this BO id are touched, and only their
								// "pc" template; any mobile template is left unchanged.
								if (formItemModel.isGrid() && formItemModel.getBoModelId().equals(boModel.getId())) {
									String templateFile = formItemModel.getTemplateFile();
									JSONObject tempObj = JSONObject.parseObject(templateFile);
									String pcHtmlName = tempObj.getString("pc");
									// The form HTML directory of the form's app, used below as the
									// base path for the file move.
									File filePath = new File(FormTemplateUtil.getHtmlFilePath(fm.getAppId()));
									if (!UtilString.isEmpty(pcHtmlName)) {
										String html = FormTemplateUtil.getHtmlFile(fm.getAppId(), pcHtmlName);
										// Skips empty text and text containing the "Not find this
										// html file " marker. Any other loaded template marks the
										// form for storing, whether or not a replacement occurred.
										if(!UtilString.isEmpty(html) && html.indexOf("Not find this html file ")<0) {
											isUpdate= true;
											// Replaces the exact <title> element and the header
											// cell with id aws-form-title. Other occurrences of
											// the old title are left alone.
											html = html.replace("<title>" + oldTitle + "</title>", "<title>" + newTitle + "</title>");
											html = html.replace("<td id=\"aws-form-title\" class=\"aws-form-ux-header\">" + oldTitle + "</td>",
													"<td id=\"aws-form-title\" class=\"aws-form-ux-header\">" + newTitle + "</td>");
											FormTemplateUtil.saveHtmlFile(fm.getAppId(), html, pcHtmlName);
											HtmlFormTemplate.updateFileCache(SDK.getAppAPI().getAppContext(fm.getAppId()), new File(pcHtmlName));
											logInfo += pcHtmlName +",";
											description += "["+pcHtmlName+"] ";
											// Renames the file when its name contains the old
											// title followed by ".htm"; for example, with old
											// "Order" and new "Sales Order", "Order.htm" becomes
											// "Sales Order.htm".
											String newPcHtmlName = pcHtmlName.replace(oldTitle+".htm",newTitle+".htm");
											// The template was just saved under the old name. It
											// is then moved to the new name, and if the move
											// reports failure the item keeps the old name.
											if (!newPcHtmlName.equals(pcHtmlName) && !copyFormFile(pcHtmlName, newPcHtmlName, filePath.getPath())) {
												newPcHtmlName = pcHtmlName;
											}
											// The possibly renamed template name is written back
											// into the item's template JSON, so the stored form
											// points at the file that now exists.
											tempObj.put("pc", newPcHtmlName);
											formItemModel.setTemplateFile(tempObj.toString());
											hasUpdate = true;
										}
									}
								}
							}
						}
						// The form is stored once, after all its grid items have been processed.
						if (isUpdate) {
							FormDaoFactory.createForm().store(fm);
						}
					}
				}
				if (hasUpdate) {
					description = appImg + description;
				}
					
			}
		}
		if(logInfo.length() > 0) {
			boNotify.put("title", "智能分析了表单模型-表单模型子表标题名自动校对完毕");
			boNotify.put("description", description);
			// The trailing comma is cut from the collected template names.
			logInfo = "修改BO模型名称，更新相关表单模型子表标题名，关联子表名称："+logInfo.substring(0, logInfo.length()-1);
			String auditObject = "BO模型名称："+ boModel.getName();
			SDK.getLogAPI().auditClient("model", SDK.getAppAPI().getUserContext().getUID(),
					"update", auditObject, logInfo, SDK.getAppAPI().getUserContext().getClientIP(), Level.INFO);
		}
		// When no template changed, the object is empty with no title or description.
		return boNotify;
	}
	
	/***
	 * <br>文件重命名复制</br>
	 *
	 * @param oldFileName 源文件名
	 * @param newFileName 新文件名
	 * @param path 当前路径
	 */
	private static boolean copyFormFile(String oldFileName, String newFileName, String path) {
		// Moves a file by copying it and then deleting the source, with names joined to path by
		// "/". A missing source does nothing. A failed copy keeps the source and gives false.
		File oldFile = new File(path+"/"+oldFileName);// 源文件
		File newItemFile = new File(path+"/"+newFileName);// 副本文件名
		FileInputStream inputs = null;
		FileOutputStream outs = null;
		try {
			// When the source is missing nothing is copied and the method still returns true, so
			// the caller adopts the new name.
			if(oldFile.exists()) {
				inputs = new FileInputStream(oldFile);
				outs = new FileOutputStream(newItemFile);
				try {
					UtilIO.copy(inputs, outs);
					inputs.close();
					outs.close();
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
				//删除旧文件
				oldFile.delete();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		// Reached after a successful copy and source deletion, or when the source did not exist.
		return true;
	}
	
	/***
	 * <br>更新与之相关的DW模型</br>
	 *
	 * @param me 当前登录人员对象
	 * @param awsdw DW模型
	 * @param dataGridModel dw模型下的对象字段
	 * @param boName BO模型名称
	 * @param isCreate 是否增加字段创建
	 * @param viewLabel 视图标题
	 * @param oldColumnsList 变更字段集合
	 * @return 需要推送提醒信息
	 */
	public static List<JSONObject> findDWModelAssociated(UserContext me, DWModel awsdw, DataGridModel dataGridModel,
			String boName, boolean isCreate, String viewLabel, String oldColumnsList) {
		// Nothing is propagated when the DW model has no app id.
		List<JSONObject> notifyData = new ArrayList<JSONObject>();
		String appId = awsdw.getAppId();
		if (!UtilString.isEmpty(appId)) {
			List<AppContext> installedApps = new ArrayList<AppContext>();
			String dwNotifyInfo = "";
			//查找所有安装的包含自身的应用信息
			installedApps = AppsAPIManager.getInstance().queryDependenciesIncludeSelfAndSort(SDK.getAppAPI().getAppContext(appId));
			//列表字段列对象
			List<ColumnModel> columnList = dataGridModel.getColumn();
			List<ColumnModel> checkColumnList = new ArrayList<ColumnModel>();
			List<ColumnModel> addedColumnList = new ArrayList<ColumnModel>();
			// oldColumnsList is a JSON array of the previous columns (field, align, bgcolor,
			// fontsize, fontcolor, width). A column whose field is found with any differing style
			// goes into checkColumnList; a column whose field is not found goes into
			// addedColumnList. For example, old [A width 100] against new [A width 120, B] gives
			// check=[A] and added=[B].
			if(!UtilString.isEmpty(oldColumnsList)) {
				JSONArray oldColArr = JSONArray.parseArray(oldColumnsList);
				for (ColumnModel newCol : columnList) {
					boolean containflag = false;
					for (int i=0;i<oldColArr.size();i++) {
						JSONObject obj = oldColArr.getJSONObject(i);
						if (newCol.getField().equals(obj.getString("field"))) {
							containflag = true;
							if(!newCol.getAlign().equals(obj.getString("align")) || !newCol.getBgcolor().equals(obj.getString("bgcolor")) 
									|| !newCol.getFontsize().equals(obj.getString("fontsize")) || !newCol.getFontcolor().equals(obj.getString("fontcolor"))
									|| !newCol.getWidth().equals(obj.getString("width"))) {
								checkColumnList.add(newCol);
							}
							break;
						}
					}
					if(!containflag) {
						addedColumnList.add(newCol);
					}
				}
			}else {
				// Without a previous column list, every current column counts as added, and the
				// same list object is used.
				addedColumnList = columnList;
			}
			//新增字段数
			int createColumnSize = addedColumnList.size();
			//没有新增或变更的字段时直接返回
			if (createColumnSize == 0 && checkColumnList.size() == 0) {
				return notifyData;
			}
			
			//当前视图是否已增加提示消息，同一个不存在重复
			boolean hasCurrentDWInfo = false;
			for (AppContext appCont : installedApps) {
				// In create mode the search stops once every added column has been found with
				// identical style elsewhere, which drives createColumnSize to zero.
				if (isCreate && createColumnSize == 0) {
					break;
				}
				Map<String, DWModel> dwList = DWCache.getInstance().getListByApp(appCont.getId());
				String appName = appCont.getName();
				String appImg = "<div style='width:99%;overflow:hidden;margin-bottom:5px;'><img style='margin-right:7px;vertical-align:sub;' src='" + appCont.getIcon16Url(me) + "'>"
						+ appName + "</div>";
				
				boolean hasUpdate = false;
				boolean createUpdate = false;
				for (DWModel dwMod : dwList.values()) {
					if (isCreate && createColumnSize == 0) {
						break;
					}
					if (!isUpdate(dwMod.isManaged(), appCont)) {
						continue;
					}
					boolean updateDw = false;
					List<DataViewModel> dataViewModList = dwMod.getDataView();
					for (DataViewModel dataViewMod : dataViewModList) {
						String infoDW = "";
						DataGridModel dataGridMod = dataViewMod.getDatagrid();
						String dataSource = dataGridMod.getDatasource();
						// Only views whose datasource contains the BO name (case-insensitive) are
						// compared.
						if (dataSource == null || dataSource.toUpperCase().indexOf(boName.toUpperCase()) <= -1) {
							continue;
						}
						List<ColumnModel> colModOthers = dataGridMod.getColumn();
						//找到所有的视图后，根据字段名称判断是否为创建
						if (createColumnSize > 0) {
							for (ColumnModel colMod2 : addedColumnList) {
								for (ColumnModel colModOther : colModOthers) {
									if (colMod2.getField().equals(colModOther.getField())) {
										if(colModOther.getAlign().equals(colMod2.getAlign()) && colModOther.getBgcolor().equals(colMod2.getBgcolor()) 
												&& colModOther.getFontsize().equals(colMod2.getFontsize()) && colModOther.getFontcolor().equals(colMod2.getFontcolor())
												&& colModOther.getWidth().equals(colMod2.getWidth())) {
											createColumnSize--;
											continue;
										}
										infoDW += colMod2.getField()+",";
										hasUpdate = true;
										colMod2.setWidth(colModOther.getWidth());
										colMod2.setFontsize(colModOther.getFontsize());
										colMod2.setFontcolor(colModOther.getFontcolor());
										colMod2.setAlign(colModOther.getAlign());
										colMod2.setBgcolor(colModOther.getBgcolor());
										updateDw = true;
										break;
									}
								}
							}
							if (updateDw) {
								// The columns changed here come from dataGridModel, and awsdw is
								// the model stored.
								DWCache.getInstance().updateModel(awsdw);
							}
						}
						// Outside create mode, each changed column's new style is pushed onto the
						// same field in the other view. Columns already matching are skipped, and
						// the first differing match per column is updated.
						if (!isCreate) {
							for (ColumnModel colModOther : colModOthers) {
								for (ColumnModel colMod2 : checkColumnList) {
									if (colModOther.getField().equals(colMod2.getField())) {
										if(colModOther.getAlign().equals(colMod2.getAlign()) && colModOther.getBgcolor().equals(colMod2.getBgcolor()) 
												&& colModOther.getFontsize().equals(colMod2.getFontsize()) && colModOther.getFontcolor().equals(colMod2.getFontcolor())
												&& colModOther.getWidth().equals(colMod2.getWidth())) {
											continue;
										}
										infoDW += colMod2.getField()+",";
										colModOther.setWidth(colMod2.getWidth());
										colModOther.setFontsize(colMod2.getFontsize());
										colModOther.setFontcolor(colMod2.getFontcolor());
										colModOther.setAlign(colMod2.getAlign());
										colModOther.setBgcolor(colMod2.getBgcolor());
										updateDw = true;
										hasUpdate = true;
										break;
									}
								}
							}
						}
						if(infoDW.length() > 0) {
							// Style pushes name the other view in both the notification and the
							// audit entry.
							if (!isCreate && checkColumnList.size() > 0) {
								dwNotifyInfo += "[" + dwMod.getTitle().getLabel() + "-" + dataViewMod.getLabel() + "] ";
								String auditObject = "数据视图名称："+dwMod.getTitle().getLabel() + "-" + dataViewMod.getLabel();
								String logInfo = "修改字段外观样式："+infoDW.substring(0, infoDW.length()-1);
								SDK.getLogAPI().auditClient("model", SDK.getAppAPI().getUserContext().getUID(),
										"update", auditObject, logInfo, SDK.getAppAPI().getUserContext().getClientIP(), Level.INFO);
							}
							// Adopted styles are logged against the current view, which is named
							// by viewLabel.
							if(addedColumnList.size() >0) {
								if (!hasCurrentDWInfo) {
									dwNotifyInfo += "[" + awsdw.getTitle().getLabel() + "-" + viewLabel + "] ";
									hasCurrentDWInfo = true;
								}
								String auditObject = "数据视图名称："+awsdw.getTitle().getLabel() + "-" + viewLabel;
								String logInfo = "修改字段外观样式："+infoDW.substring(0, infoDW.length()-1);
								SDK.getLogAPI().auditClient("model", SDK.getAppAPI().getUserContext().getUID(),
										"update", auditObject, logInfo, SDK.getAppAPI().getUserContext().getClientIP(), Level.INFO);
							}
							
						}
						//如果是创建一个视图
						if (isCreate) {
							break;
						}
					}
					// DW models with no change are neither stored nor counted.
					if (!updateDw) {
						continue;
					}
					//非创建时保存被修改的DW模型，创建时标记后结束查找
					if (!isCreate) {
						// Outside create mode each changed DW model is stored. In create mode the
						// first change ends both the model loop and the app loop, through
						// createUpdate.
						DWCache.getInstance().updateModel(dwMod);
					} else {
						createUpdate = true;
						break;
					}
					
				}
				if (createUpdate) {
					break;
				}
				if (hasUpdate) {
					dwNotifyInfo = appImg + dwNotifyInfo;
				}
			}
			// A notification is built only if at least one bracketed entry was added.
			if(dwNotifyInfo.indexOf("[") >-1) {
				JSONObject dwNotify = new JSONObject();
				dwNotify.put("title", "智能分析了DW模型-字段外观样式自动校对完毕");
				dwNotify.put("description", dwNotifyInfo);
				notifyData.add(dwNotify);
			}
			return notifyData;
		}
		return notifyData;
	}
	
	/***
	 * <br>更新列表字段宽度提醒</br>
	 *
	 * @param fields 字段集合
	 * @param model BO模型
	 * @param dictTitle 字典模型标题
	 * @return BO模型更新时提醒信息和集合
	 */
	public static List<JSONObject> updateBOFields(String fields, BOModel model, String dictTitle) {
		// fields is a JSON array of objects with fieldName, oldWidth and currentWidth. The widths
		// must parse as integers or parseInt throws.
		JSONArray fieldList = JSONArray.parseArray(fields);
		List<JSONObject> l = new ArrayList<JSONObject>();
		AppContext app = SDK.getAppAPI().getAppContext(model.getAppId());
		// Nothing changes, and an empty list is returned, when the BO model is managed by another
		// developer.
		if (isUpdate(model.isManaged(), app)) {
			boolean hasUpdate = false;
			List<BOItemModel> mdModels = BOCache.getInstance().getEntityBOItemList(model);
			String boLog = "";
			for (int i = 0; i < fieldList.size(); i++) {
				JSONObject obj = fieldList.getJSONObject(i);
				for (BOItemModel item : mdModels) {
					int oldWidth = Integer.parseInt(obj.getString("oldWidth"));
					int currentWidth = Integer.parseInt(obj.getString("currentWidth"));
					// A BO item is updated when its name matches and its width equals oldWidth or
					// is 100. For example, width 100 with oldWidth 80 and currentWidth 150 becomes
					// 150 and logs "NAME:80->150、".
					if (obj.getString("fieldName").equals(item.getName()) && (oldWidth == item.getColumnWidth() || item.getColumnWidth() == 100)) {
						item.setColumnWidth(currentWidth);
						hasUpdate = true;
						boLog += item.getName()+":"+oldWidth+"->"+currentWidth+"、";
						break;
					}
				}
			}
			if (hasUpdate) {
				model.setBoItems(mdModels);
				// The BO model is stored through the cache only when at least one item width
				// changed; the notify and audit entry are built in the same step.
				BOCache.getInstance().updateModel(model);
				JSONObject boNotify = new JSONObject();
				boNotify.put("title", "智能分析了BO模型-字段查询列宽自动校对完毕");
				boNotify.put("description", model.getCategoryName()+"-"+model.getTitle());
				String auditObject = "BO模型名称："+ model.getName();
				boLog = "修改字典模型["+dictTitle+"]字段查询列宽，智能更新关联BO模型["+model.getName()+"]字段查询列宽，"+boLog.substring(0, boLog.length() - 1);
				SDK.getLogAPI().auditClient("model", SDK.getAppAPI().getUserContext().getUID(), "update",
						auditObject, boLog, SDK.getAppAPI().getUserContext().getClientIP(), Level.INFO);
				l.add(boNotify);
			}
		}
		return l;
	}

	/***
	 * <br>流程模型的字体图标变更后，同步到同一业务模型（流程组）的数据窗口</br>
	 *
	 * @param processDef 保存后的流程定义
	 * @param oldProcessDef 保存前的流程定义，新建时为null
	 */
	public static void findIconFontConfigByProcessModel(ProcessDefinition processDef, ProcessDefinition oldProcessDef) {
		// A new definition, where oldProcessDef is null, always continues; a saved one continues
		// only if its icon code or color changed.
		if (oldProcessDef != null && sameIcon(processDef.getIconFontCode(), processDef.getIconFontColor(), oldProcessDef.getIconFontCode(), oldProcessDef.getIconFontColor())) {
			return;
		}
		// The DW model is looked up by the process group id, and nothing happens when none exists
		// or its icon already matches.
		DWModel dw = DWCache.getInstance().getModel(processDef.getAppId(), processDef.getProcessGroupId());
		if (dw == null || sameIcon(dw.getIconFontCode(), dw.getIconFontColor(), processDef.getIconFontCode(), processDef.getIconFontColor())) {
			return;
		}
		AppContext app = AppsAPIManager.getInstance().getAppContext(dw.getAppId());
		// Skips when the DW's app is not found or the DW is managed by another developer.
		if (app == null || !isUpdate(dw.isManaged(), app)) {
			return;
		}
		// The DW takes the definition's code and color as they are, and is stored through the DW
		// DAO.
		dw.setIconFontCode(processDef.getIconFontCode());
		dw.setIconFontColor(processDef.getIconFontColor());
		AWSDWDaoFactory.createAwsDw().store(dw);
	}

	/***
	 * <br>数据窗口的字体图标变更后，同步到同一业务模型（流程组）的流程模型各版本</br>
	 *
	 * @param awsdw 数据窗口模型
	 * @param iconFontCode 字体图标
	 * @param iconFontColor 图标颜色
	 */
	public static void findIconFontConfigByDWModel(DWModel awsdw, String iconFontCode, String iconFontColor) {
		// Every process definition in the DW's process group is a candidate.
		List<ProcessDefinition> list = ProcessDefCache.getInstance().getListOfGroupId(awsdw.getAppId(), awsdw.getProcessGroupId());
		if (list == null) {
			return;
		}
		// The app is looked up once; if it is null, every definition is skipped.
		AppContext app = AppsAPIManager.getInstance().getAppContext(awsdw.getAppId());
		for (ProcessDefinition pd : list) {
			if (sameIcon(pd.getIconFontCode(), pd.getIconFontColor(), iconFontCode, iconFontColor) || app == null || !isUpdate(pd.isManaged(), app)) {
				continue;
			}
			// Null icon values are stored as empty strings before the definition's properties are
			// saved.
			pd.setIconFontCode(iconFontCode == null ? "" : iconFontCode);
			pd.setIconFontColor(iconFontColor == null ? "" : iconFontColor);
			ProcessDefUtil.modifyProcessDefinitionProperties(pd.getAppId(), pd);
		}
	}

	/**
	 * Compares two icon settings field by field, where two values that UtilString.isEmpty reports
	 * as empty count as equal and otherwise the strings must be equal. For example, ("A","#fff")
	 * vs ("A","#fff") is true, while ("A","") vs ("A","#000") is false.
	 */
	private static boolean sameIcon(String code1, String color1, String code2, String color2) {
		return UtilString.isEmpty(code1) == UtilString.isEmpty(code2) && (UtilString.isEmpty(code1) || code1.equals(code2)) && UtilString.isEmpty(color1) == UtilString.isEmpty(color2) && (UtilString.isEmpty(color1) || color1.equals(color2));
	}
}
