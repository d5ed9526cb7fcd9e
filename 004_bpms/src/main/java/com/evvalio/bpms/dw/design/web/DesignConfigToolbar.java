/*
 * Serves the data-window designer's toolbar screens. It renders the toolbar design page, the
 * custom-button editor and the import-config page by merging HTML templates, and it answers JSON
 * calls that list, save, renumber and delete toolbar buttons and user extension buttons. Every
 * method works through the ConfigUtil it gets from the DesignConfig base class, using the appId
 * and processGroupId that class holds. Editing calls fetch it with getConfigUtil(true), change the
 * DWModel's view toolbar button list in place, set the update user and then call
 * saveOrUpdateModel. Two methods filter the button palette by the same rules (report type, layout
 * class, view implementation class, engine type and sql data source), so those rule sets must be
 * changed together. The import methods walk process definitions, their user tasks, form sets,
 * forms and BO models to build the JSON that the import mapping page uses.
 */
package com.evvalio.bpms.dw.design.web;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.FormSetModel;
import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.logging.model.Action;
import com.evvalio.bpms.dw.design.cache.DWGlobalConfigCache;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.model.awsdw.DataViewModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.ToolbarModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.toolbar.ButtonModel;
import com.evvalio.bpms.dw.design.security.SecurityAcUtil;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.design.util.SortForListUtil;
import com.evvalio.bpms.dw.exec.component.Button;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.component.Toolbar;
import com.evvalio.bpms.dw.exec.config.ConfigUtil;
import com.evvalio.bpms.dw.exec.config.global.GlobalButton;
import com.evvalio.bpms.dw.exec.config.userextend.UserExtendButton;
import com.evvalio.bpms.dw.exec.event.ideimport.DataWindowImportEvent;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.design.util.FormDesignUtil;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.server.Quota;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each instance is tied to one user, app and process group through the base constructor. The
 * inherited appId, processGroupName and processGroupId fields drive every engine-type and
 * process-definition lookup below.
 */
public class DesignConfigToolbar extends DesignConfig {
	public DesignConfigToolbar(UserContext user, String appId, String processGroupName, String processGroupId) {
		super(user, appId, processGroupName, processGroupId);
	}

	/**
	 * 获取工具栏按钮
	 * 
	 * @param dwViewId
	 * @return
	 */
	public String getToolbarButtons(String dwViewId) {
		// The engine type of the process group is passed to the template. Elsewhere in this class,
		// 0 is treated as the workflow engine and 1 selects the single-definition branch of the
		// import pages.
		int engineType = ProcessDefCache.getInstance().getEngineType(processGroupId);
		DataView view = this.getConfigUtil().getViewById(dwViewId);
		// An unknown view id falls back to the entry stored under key 0 of the map from
		// getAllViews. When that map is empty, the method returns a localized not-found page
		// instead of the toolbar page.
		if (view == null) {
			HashMap views = this.getConfigUtil().getAllViews();
			if (views.size() <= 0) {
				return AlertWindow.getNotFoundMessagePage(
						I18nRes.findValue("_bpm.platform", "暂无可用的模型配置"),
						I18nRes.findValue("_bpm.platform", "请点击左侧新建按钮进行操作"));
			}
			view = (DataView) views.get(0);
			// dwViewId is reassigned to the fallback view's id because getToolbarButtonsToArray
			// below looks the view up again by id. Keeping the old id would repeat the failed
			// lookup.
			dwViewId = view.getId();
		}
		// The definitions are read for the view's own app, which is not necessarily this.appId. A
		// null list leaves processDefIds as an empty JSON array.
		List<ProcessDefinition> processDefList = DataWindowUtil.getProcessDefList(view.getAppId(), processGroupId);
		JSONArray processDefIds = new JSONArray();
		if (processDefList != null) {
			boolean displayDesignVersionProcess = true;
			String property = SDK.getAppAPI().getProperty("_bpm.portal","displayDesignVersionProcess");
			if(!UtilString.isEmpty(property)){
				displayDesignVersionProcess = Boolean.valueOf(property);
			}
			boolean isDev = Quota.getEnvType().equals("DEV");
			for (int i = 0; i < processDefList.size(); i++) {
				ProcessDefinition model = processDefList.get(i);
            	// Only definitions with version number 1 or lower are listed. Each one is added as
            	// a two-element [id, name] array, so a definition at version 2 is left out of
            	// processDefIds.
            	if (model.getVersionNo() <= 1) {
            		String[] IdAndName = new String[2];
            		IdAndName[0] = model.getId();
            		IdAndName[1] = model.getName();
            		processDefIds.add(UtilJson.parseArray(IdAndName));
                }
			}
		}

		// These are the template variables. "buttons" is the JavaScript array literal built by
		// getToolbarButtonsToArray, processDefIds is serialized to a JSON string, and layoutValue
		// is the full class name of the view's layout.
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("buttons", getToolbarButtonsToArray(dwViewId));
		macroLibraries.put("sid", this.getContext().getSessionId());
		macroLibraries.put("dwViewId", dwViewId);
		macroLibraries.put("appId", this.appId);
		macroLibraries.put("engineType", engineType);
		macroLibraries.put("processDefIds", processDefIds.toString());
		macroLibraries.put("dwType", getConfigUtil().getAwsDwModel().getDwType());
		macroLibraries.put("dwReportType", view.getDwReportType());
		macroLibraries.put("layoutValue", view.getLayout().getClassName());

		return HtmlPageTemplate.merge("_bpm.platform", "console.m.dw.design.toolbar.htm", macroLibraries);
	}

	/**
	 * 删除自定义按钮
	 * 
	 * @param dwViewId
	 * @param toolbarId
	 * @param buttons
	 * @return
	 */
	public String deleteToolbarButton(String dwViewId, String toolbarId, String buttons) {
		// listb is the live button list of the view's toolbar inside the model held by cu. The
		// renumbering after the loop works on this same list.
		ConfigUtil cu = getConfigUtil(true);
		ResponseObject result = ResponseObject.newOkResponse();
		List<ButtonModel> listb = cu.getAwsDwModel().getViewById(dwViewId).getToolbar().getButton();
		List<String> arrayDelfunctions = new ArrayList<String>();
		try {
			// buttons must be a JSON array of objects that carry BID, BUTTON_ID and BUTTON_NAME.
			// Only an entry whose BID is exactly the empty string is skipped; a missing BID reads
			// as null and still goes on to deletion.
			JSONArray array = JSONArray.parseArray(buttons);
			for (int i = 0; i < array.size(); i++) {
				JSONObject json = array.getJSONObject(i);
				String id = json.getString("BID");// 拖动排序的信息唯一标识
				if (!"".equals(id)) {
					String refid = json.getString("BUTTON_ID");// refbuttonid的值，对应按钮类型
					String name = json.getString("BUTTON_NAME"); // 按钮名称

					// The toolbar entry is deleted first. The reference scans that follow
					// therefore see the model as deleteButtonByIds left it.
					boolean isButtonDeleted = cu.deleteButtonByIds(dwViewId, id);
					boolean isFunctionHandled = false;
					int count = 1;// 按钮refid复用的次数
					// A refid longer than 32 characters, or one ending in "_ID" such as new_ID or
					// delete_ID made by getCustomButtonSave, is handled as a user extension
					// button. Any other refid names a global button, so no extension function is
					// touched.
					if (refid.length() > 32 || refid.endsWith("_ID")) {// 自定义按钮的ref还有new_ID或delete_ID
						boolean isDelFunc = true;// 是否删除自定义function,默认删除
						// Every data view's toolbar is scanned for a button that still points at
						// refid. One hit anywhere stops both loops and keeps the extension
						// function.
						for (DataViewModel dv : cu.getAwsDwModel().getDataView()) {
							for (ButtonModel bt : dv.getToolbar().getButton()) {
								if (bt.getRefbuttonid().equals(refid)) {// 被其他视图引用过
									isDelFunc = false;
									break;
								}
							}
							if (!isDelFunc) {
								break;
							}
						}
						if (isDelFunc) {
							// 自定义按钮不能复用被删除而对应的自定JS function一起也删除掉
							for (ButtonModel b : listb) {
								if (b.getRefbuttonid().equals(refid)) {// 被同视图中其他按钮复用
									count += 1;
								}
							}
							if (count == 1) {
								// ref只存在一次时删除function
								arrayDelfunctions.add(refid);
								// The refid is also collected into functionIds. The success of
								// this extension-button deletion decides whether the entry counts
								// as handled.
								isFunctionHandled = cu.deleteUserExtendButtonByIds(dwViewId, refid);
								result.put("isDelFunctionId", true);
							} else {
								result.put("isDelFunctionId", false);
							}
						} else {
							isFunctionHandled = true;
						}
					} else {
						isFunctionHandled = true;
					}

					// An entry passes when its button was deleted and either the function step
					// succeeded or the refid was still shared. A failing entry returns an error at
					// once, which skips the renumbering and saveOrUpdateModel below, even though
					// earlier entries were already processed.
					if ((isFunctionHandled || count != 1) && isButtonDeleted) {
					} else {
						return result.err(I18nRes.findValue("_bpm.platform", "错误信息请查看日志")).toString();
					}
				}
			}
			// 重新按顺序排序
			for (int i = 0; i < listb.size(); i++) {
				listb.get(i).setOrderindex(i + 1);
			}
			DWModel awsDwModel = cu.getAwsDwModel();
			awsDwModel.setUpdateUser(getContext().getUID());
			cu.saveOrUpdateModel(awsDwModel);
		} catch (JSONException e) {
			e.printStackTrace(System.err);
		}

		// functionIds holds each refid that was handed to deleteUserExtendButtonByIds during this
		// call.
		result.put("functionIds", arrayDelfunctions);
		return result.toString();
	}

	/**
	 * 保存(编辑&&新建)自定义按钮
	 * 
	 * @param dwViewId
	 * @param toolbarId
	 * @param buttons
	 * @return
	 */
	public String saveToolbarButton(String dwViewId, String toolbarId, String buttons) {
		Action ty = null;
		String bname = "";
		String opt = "";
		boolean issuccess = true;
		try {
			// Each JSON entry is matched to an existing ButtonModel of the view by BID. A match is
			// updated in place; no match creates a new model. BID must be present, because a null
			// BID throws here.
			JSONArray buttonJA = JSONArray.parseArray(buttons);
			DWModel awsdwModel = this.getConfigUtil(true).getAwsDwModel();
			ToolbarModel tb = this.getConfigUtil().getViewModelById(dwViewId).getToolbar();// 获取配置文件中的按钮信息
			List<ButtonModel> btns = tb.getButton();
			for (int i = 0; i < buttonJA.size(); i++) {
				JSONObject buttonJO = buttonJA.getJSONObject(i);
				ButtonModel b = null;
				// 先判断是新增还是修改
				for (ButtonModel buttonOld : btns) {
					if (buttonJO.getString("BID").equals(buttonOld.getId())) {// 修改
						b = buttonOld;
						// ORDERINDEX is applied only when several buttons arrive together, as a
						// reorder does; a single-button edit keeps its current order. A
						// non-numeric ORDERINDEX throws NumberFormatException, which the
						// JSONException handler below does not catch.
						if (buttonJA.size() > 1) {
							b.setOrderindex(Integer.parseInt(buttonJO.getString("ORDERINDEX")));// 这里只单个按钮修改时候，ORDERINDEX顺序不变
						}
						break;
					}
				}
				if (b == null) {// 新增
					b = new ButtonModel();
					// A new button gets the next order value before it is appended. For example,
					// with three existing buttons it gets 4.
					b.setOrderindex(btns.size() + 1);
					btns.add(b);
				}
				b.setRefbuttonid(buttonJO.getString("BUTTON_ID"));
				b.setCls(buttonJO.getString("CLS"));
				b.setConfig(UtilJson.optString(buttonJO, "CONFIG"));
				// MOBILESHOW is read with getBooleanValue, so a missing key gives false. ISSHOW
				// and SELECTSHOW use getBoolean, which gives null for a missing key.
				b.setMobileShow(buttonJO.getBooleanValue("MOBILESHOW"));
				b.setIsshow(buttonJO.getBoolean("ISSHOW"));
				b.setSelectShow(buttonJO.getBoolean("SELECTSHOW"));
				b.setConfig(UtilJson.optString(buttonJO, "CONFIG"));
				bname = buttonJO.getString("BUTTON_NAME");
				// A button with an empty id, or any button on a toolbar whose id is "0", is
				// classed as a create; every other button is classed as an update.
				if ("".equals(b.getId()) || "0".equals(tb.getId())) {// 做新增按钮操作
					opt = I18nRes.findValue("_bpm.platform", "新增自定义按钮");
					ty = Action.CREATE;
				} else {
					ty = Action.UPDATE;
					opt = I18nRes.findValue("_bpm.platform", "修改自定义按钮");
				}
			}
			// The list is ordered by the values returned from getOrderindex before the model is
			// saved, so the stored list order follows orderindex.
			SortForListUtil<ButtonModel> sortList = new SortForListUtil<ButtonModel>();
			sortList.sortInteger(btns, "getOrderindex", null);
			awsdwModel.setUpdateUser(getContext().getUID());
			this.getConfigUtil().saveOrUpdateModel(awsdwModel);
		} catch (JSONException e) {
			issuccess = false;
			e.printStackTrace(System.err);
		}
		// The same ok response is built whether the try block completes or a JSONException was
		// caught.
		return ResponseObject.newOkResponse().toString();
	}

	/**
	 * 获取视图工具栏按钮的JSON数据
	 * 
	 * @param dwViewId
	 */
	public String getToolbarButtonsToJSON(String dwViewId) {
		// Builds {"buttons":[...]} from the runtime Toolbar of the view. Each button carries its
		// refid, id, order, flags, CONFIG, display name and security string, and filtered buttons
		// are left out.
		ConfigUtil cu = getConfigUtil();
		DataView view = cu.getViewById(dwViewId);
		Toolbar tb = view.getToolbar();
		String layoutName = view.getLayout().getClassName();

		List<ButtonModel> bModelList = cu.getViewModelById(dwViewId).getToolbar().getButton();
		// Both maps are read by integer keys: the runtime buttons by 0..size-1 and the global
		// buttons by refid. A missing index yields null, and the resulting exception ends in the
		// catch that returns an empty string.
		HashMap buttons = tb.getButtons();
		HashMap globalBtns = DWGlobalConfigCache.getModel().getButtons();// 按钮名模型

		// datagrid 数据源类型
		boolean isSqlDataSource = false;
		// A datagrid whose data source starts with "sql:" hides the new and delete buttons in the
		// filters below.
		if (view.getDatagrid().getDataSource().startsWith("sql:")) { // 数据源
			isSqlDataSource = true;
		}

		JSONArray array = new JSONArray();
		JSONObject json = new JSONObject();
		boolean isWorkFlow = ProcessDefCache.getInstance().getEngineType(processGroupId) == 0;
		// dwType 2 marks a report model. Reports skip every filter below, so all of their buttons
		// are listed.
		boolean isReport = cu.getAwsDwModel().getDwType() == 2;
		try {
			if (buttons != null && globalBtns != null) {
				JSONObject jsonObject = null;
				for (int i = 0; i < buttons.size(); i++) {
					jsonObject = new JSONObject();
					Button b = (Button) buttons.get(i);
					// For non-report views, these filters drop buttons with an empty refid and
					// show save only under the LayoutC layout. They hide delete on the two task
					// views and on CommonDataView under engine type 0, hide new and delete on sql
					// sources, and hide importDWData on the two task views.
					if (!isReport) {// 普通视图需要过滤的按钮
						if (b.getRefbuttonid().equals("")) {
							continue;
						} else {// 非LayoutC布局不显示保存按钮
							if (layoutName.equals("com.evvalio.bpms.dw.exec.layout.LayoutC")) {
							} else {
								if (b.getRefbuttonid().equals("save")) {
									continue;
								}
							}
						}
						if (b.getRefbuttonid().equals("print")) {
						}
						if (b.getRefbuttonid().equals("delete")) {// 我创建的、我参与的视图及流程类型的共用数据视图隐藏删除按钮
							if (view.getImplClassName().equals("com.evvalio.bpms.dw.design.dataview.MyCreadeTaskDataView")
									|| view.getImplClassName().equals("com.evvalio.bpms.dw.design.dataview.MyFinishTaskDataView")
									|| (isWorkFlow && view.getImplClassName().equals("com.evvalio.bpms.dw.design.dataview.CommonDataView"))) {
								continue;
							}
						}
						if (isSqlDataSource && (b.getRefbuttonid().equals("delete") || b.getRefbuttonid().equals("new"))) {
							continue;
						}
						if (b.getRefbuttonid().equals("importDWData") && (view.getImplClassName().equals("com.evvalio.bpms.dw.design.dataview.MyCreadeTaskDataView")
								|| view.getImplClassName().equals("com.evvalio.bpms.dw.design.dataview.MyFinishTaskDataView"))) {
							continue;
						}
					}
					jsonObject.put("BUTTON_ID", b.getRefbuttonid());
					jsonObject.put("BID", b.getId());
					jsonObject.put("ORDERINDEX", b.getOrderIndex());
					jsonObject.put("ISSHOW", b.getIsShow());
					jsonObject.put("CLS", b.getCls());
					jsonObject.put("SELECTSHOW", b.isSelectShow());
					jsonObject.put("MOBILESHOW", b.isMobileShow());
					jsonObject.put("CONFIG", b.getConfig());
					// The display name is resolved in order: the global button label first, then a
					// matching extension button label over it, then btnName from the first CONFIG
					// element, localized, over both. For example, CONFIG [{"btnName":"X"}] shows
					// the localized X.
					String btnName = "";
					if (UtilString.isNotEmpty(b.getConfig())) {
						// A non-empty CONFIG must parse as a JSON array. A parse failure is caught
						// by the outer handler, and the whole call then returns an empty string.
						JSONArray configArr = JSONArray.parseArray(b.getConfig());
						if (configArr.size() > 0) {
							JSONObject configJ = configArr.getJSONObject(0);
							if (configJ != null && configJ.containsKey("btnName")) {
								btnName = configJ.getString("btnName");
							}
						}
					}

					GlobalButton gb = (GlobalButton) globalBtns.get(b.getRefbuttonid());
					if (gb != null) {
						jsonObject.put("BUTTON_NAME", gb.getLabel());
					}
					UserExtendButton ueb = DataWindowUtil.getUserExtendButtonById(this.getConfigUtil().getUserExtendButtons(), b.getRefbuttonid());
					if (ueb != null) {
						jsonObject.put("BUTTON_NAME", ueb.getLabel());
					}
					if (UtilString.isNotEmpty(btnName)) {
						jsonObject.put("BUTTON_NAME", I18nRes.findValue("_bpm.platform",btnName));
					}

					// The access-control string for the button id is written to the JSON, to the
					// runtime Button and, when it is non-empty, to each ButtonModel with the same
					// id. This method does not save the model after that change.
					String ac = SecurityAcUtil.getACList(b.getId());
					jsonObject.put("SECURITY", ac);
					if (!"".equals(ac)) {
						for (ButtonModel bm : bModelList) {
							if (bm.getId().equals(b.getId())) {
								bm.setSecurity(ac);
							}
						}
					}
					b.setSecurity(ac);
					array.add(jsonObject);
				}
			}
			json.put("buttons", array);
			return json.toString();
		} catch (Exception e) {
			e.printStackTrace(System.err);
			return "";
		}
	}

	/**
	 * 获取工具栏按钮数据
	 * 
	 * @param dwViewId
	 * @return
	 */
	public String getToolbarButtonsToArray(String dwViewId) {
		// Builds a JavaScript array literal of [label, key, localized label] triples. The global
		// buttons come first, after filtering by the view's rules, and the app's user extension
		// buttons follow.
		DataView view = this.getConfigUtil().getViewById(dwViewId);
		// datagrid 数据源类型
		boolean isSqlDataSource = false;
		if (view.getDatagrid().getDataSource().startsWith("sql:")) { // 数据源
			isSqlDataSource = true;
		}
		String layout = view.getLayout().getClassName();
		boolean isWorkFlow = ProcessDefCache.getInstance().getEngineType(processGroupId) == 0;

		boolean isReport = this.getConfigUtil().getAwsDwModel().getDwType() == 2;
		// A chart is a report whose dwReportType is 3. Charts get their own extra exclusions
		// below.
		boolean isChart = isReport && view.getDwReportType() == 3;

		StringBuffer btns = new StringBuffer("[");
		HashMap buttons = DWGlobalConfigCache.getModel().getButtons();
		if (buttons != null) {
			Set set = buttons.keySet();
			for (Iterator it = set.iterator(); it.hasNext();) {
				String key = (String) it.next();
				// Report models never offer save, new or delete (compared case-insensitively) or
				// importDWData. Charts also drop refresh and separator, and other reports drop
				// chartDataView.
				if (isReport) {
					if (key.toLowerCase().equals("save") || key.toLowerCase().equals("new")
							|| key.toLowerCase().equals("delete") || key.equals("importDWData")) {// 统计视图不允许把新建、删除、导入、保存默认按钮拖入工作栏
						continue;
					}
					if (isChart) {
						if (key.toLowerCase().equals("refresh") || key.toLowerCase().equals("separator")) {// 图表不提供刷新和分隔符
							continue;
						}
					} else {
						if (key.equals("chartDataView")) {// 数据视图控件不允许添加到工作栏
							continue;
						}
					}
				} else {
					// Ordinary views drop chartDataView and then apply the same rules as
					// getToolbarButtonsToJSON. Here the keys are compared in lower case, except
					// for importDWData and chartDataView.
					if (key.equals("chartDataView")) {// 数据视图控件不允许添加到工作栏
						continue;
					}

					if (layout.equals("com.evvalio.bpms.dw.exec.layout.LayoutC")) {
					} else {
						if (key.toLowerCase().equals("save")) {
							continue;
						}
					}
					if (key.toLowerCase().equals("print")) {
					}
					if (key.toLowerCase().equals("delete")) {
						if (view.getImplClassName().equals("com.evvalio.bpms.dw.design.dataview.MyCreadeTaskDataView")
								|| view.getImplClassName().equals("com.evvalio.bpms.dw.design.dataview.MyFinishTaskDataView")
								|| (isWorkFlow && view.getImplClassName().equals("com.evvalio.bpms.dw.design.dataview.CommonDataView"))) {
							continue;
						}
					}
					if (isSqlDataSource && (key.toLowerCase().equals("delete") || key.toLowerCase().equals("new"))) {
						continue;
					}
					if (key.equals("importDWData") && (view.getImplClassName().equals("com.evvalio.bpms.dw.design.dataview.MyCreadeTaskDataView")
								|| view.getImplClassName().equals("com.evvalio.bpms.dw.design.dataview.MyFinishTaskDataView"))) {
						continue;
					}
				}
				GlobalButton b = (GlobalButton) buttons.get(key);
				// Each palette entry takes the form ['label','key','localized label'], followed by
				// a comma that is trimmed at the end.
				btns.append("['").append(b.getLabel()).append("','");
				btns.append(key).append("','").append(I18nRes.findValue("_bpm.platform",b.getLabel())).append("']").append(",");
			}
		}

		HashMap uebtns = this.getConfigUtil().getUserExtendButtons();
		if (uebtns != null) {
			// The extension-button map is read by integer keys 0..size-1, so its entries must be
			// stored under consecutive indexes.
			for (int i = 0; i < uebtns.size(); i++) {
				UserExtendButton b = (UserExtendButton) uebtns.get(i);
				// Extension labels and their localized form pass through Html.encodeForJavaScript
				// before they are placed between single quotes.
				btns.append("['").append(Html.encodeForJavaScript(b.getLabel())).append("','");
				btns.append(b.getId()).append("','").append(Html.encodeForJavaScript(I18nRes.findValue("_bpm.platform",b.getLabel()))).append("']").append(",");
			}
		}

		// 去掉末尾多余的逗号
		if (btns.charAt(btns.length() - 1) == ',') {
			// Only a trailing comma is removed. With no entries, the buffer is just "[" and the
			// result becomes "[]"; with two entries it becomes "[[...],[...]]".
			btns.setLength(btns.length() - 1);
		}
		btns.append("]");

		return btns.toString();
	}

	/**
	 * An empty btId renders a blank editor with a grey style. Any other btId must name an existing
	 * extension button, whose label and event calls and scripts fill the form. The built-in new_ID
	 * and delete_ID buttons are rendered read-only.
	 */
	public String getCustomButtonHtml(String btId, String rowindex) {
		String btname = "";
		String readonly = "";
		String eventcall = "";
		String eventscript = "";
		String beforeeventcall = "";
		String beforeeventscript = "";
		String aftereventcall = "";
		String style = "color:gray;";
		if (!btId.equals("")) {
			UserExtendButton extbutton = DataWindowUtil.getUserExtendButtonById(this.getConfigUtil().getUserExtendButtons(), btId);
			btname = extbutton.getLabel();
			eventcall = extbutton.getEventCall();
			eventscript = extbutton.getEventScript();
			beforeeventcall = extbutton.getBeforeEventCall();
			beforeeventscript = extbutton.getBeforeEventScript();
			aftereventcall = extbutton.getAfterEventCall();
			style = "";

			if (btId.equals("new_ID") || btId.equals("delete_ID")) {
				readonly = "readonly";
			}
		}

		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("btname", btname);
		macroLibraries.put("style", style);
		macroLibraries.put("eventcall", eventcall);
		macroLibraries.put("eventscript", eventscript);
		macroLibraries.put("beforeeventcall", beforeeventcall);
		macroLibraries.put("beforeeventscript", beforeeventscript);
		macroLibraries.put("aftereventcall", aftereventcall);

		macroLibraries.put("sid", this.getContext().getSessionId());
		macroLibraries.put("btid", btId);
		macroLibraries.put("appId", this.appId);
		macroLibraries.put("rowIndexs", rowindex);
		macroLibraries.put("readonly", readonly);

		return HtmlPageTemplate.merge("_bpm.platform", "console.m.dw.custom.button.htm", macroLibraries);
	}

	/**
	 * A non-empty btId updates the extension button with that id. An empty btId creates one
	 * instead, and type "delete" or "new" fixes the id to delete_ID or new_ID. When an extension
	 * with that fixed id already exists, nothing is created and extendbutid comes back empty; for
	 * example, a second create with type "new" returns "".
	 */
	public String getCustomButtonSave(String btId, String btname, String eventcall, String eventscript,
			String beforeeventcall, String beforeeventscript, String aftereventcall, String type) {
		UserExtendButton userButton = new UserExtendButton();
		String extendbutid = "";
		String id = "";
		boolean canAdd = true;
		userButton.setAfterEventCall(aftereventcall);
		userButton.setBeforeEventCall(beforeeventcall);
		userButton.setBeforeEventScript(beforeeventscript);
		userButton.setEventCall(eventcall);
		userButton.setEventScript(eventscript);
		userButton.setLabel(btname);
		Action ty = null;
		String opt = "";
		if (!btId.equals("")) {// 更新按扭配置
			ty = Action.UPDATE;
			if (btId.equals("new_ID")) {
				opt = I18nRes.findValue("_bpm.platform", "修改");
			} else if (btId.equals("delete_ID")) {
				opt = I18nRes.findValue("_bpm.platform", "修改");
			}
			extendbutid = btId;
			userButton.setId(extendbutid);
			this.getConfigUtil(true).updateUserExtendButton(userButton);
		} else {// 新增新建或删除事件
			if (type.equals("delete")) {// 创建删除事件
				id = "delete_ID";
			} else if (type.equals("new")) {// 创建新建事件
				id = "new_ID";
			}
			// The existence check runs only for a non-empty type. With an empty type,
			// createUserExtendButton is called with an empty id.
			if (!type.equals("")) {
				UserExtendButton ub = DataWindowUtil.getUserExtendButtonById(this.getConfigUtil().getUserExtendButtons(), id);
				if (ub != null) {
					canAdd = false;
				}
			}
			if (canAdd) {
				extendbutid = this.getConfigUtil(true).createUserExtendButton(userButton, type, id);
			}
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		// The response carries status 1, the resulting extension id (empty when nothing was
		// created) and the submitted name.
		ro.put("status", 1).put("extendbutid", extendbutid).put("btname", btname);
		return ro.toString();
	}

	/**
	 * Uses the same fallback to the view under key 0 as getToolbarButtons, but dwViewId is not
	 * reassigned here. The fallback view supplies only the appId passed to the template.
	 */
	public String getDWImportConfigPage(String dwViewId, String config, String btnName) {
		int engineType = ProcessDefCache.getInstance().getEngineType(processGroupId);
		DataView view = this.getConfigUtil().getViewById(dwViewId);
		if (view == null) {
			HashMap views = this.getConfigUtil().getAllViews();
			if (views.size() <= 0) {
				return AlertWindow.getNotFoundMessagePage(
						I18nRes.findValue("_bpm.platform", "暂无可用的模型配置"),
						I18nRes.findValue("_bpm.platform", "请点击左侧新建按钮进行操作"));
			}
			view = (DataView) views.get(0);
		}

		AppContext app = AppsAPIManager.getInstance().getAppContext(appId);

		JSONArray formArray = new JSONArray();
		// An empty config is treated as "[]". A non-empty config must be a JSON array of objects,
		// because each element is cast to JSONObject below.
		if (UtilString.isEmpty(config)) {
			config = "[]";
		}
		JSONArray processDefData = new JSONArray();
		String processDefId = "";
		// Engine type 1 lists the forms of the first process definition only, of its user tasks.
		if (1 == engineType) {
			List<ProcessDefinition> processList = ProcessDefCache.getInstance().getListOfGroupIdAndDependencies(appId,
					processGroupId);
			if (null != processList && processList.size() > 0) {
				ProcessDefinition pdef = processList.get(0);
				processDefId = pdef.getId();
				List<ActivityModel> amList = pdef.getTaskList();
				for (ActivityModel am : amList) {
					if (!(am instanceof UserTaskModel)) {
						continue;
					}
					UserTaskModel userTask = (UserTaskModel) am;
					List<FormSetModel> formSetList = userTask.getFormSets();
					for (FormSetModel formSet : formSetList) {
						String formDefId = formSet.getFormId();
						// Every form set must point at a form held in FormCache; a missing model
						// fails on getId. On this branch the same form can appear more than once
						// in formArray.
						FormModel formModel = FormCache.getInstance().getModel(formDefId);
						JSONObject fitem = new JSONObject();
						fitem.put("id", formModel.getId());
						fitem.put("text", formModel.getTitle());
						formArray.add(fitem);
					}
				}
			}
		} else if (0 == engineType) {
			List<ProcessDefinition> processList = ProcessDefCache.getInstance().getListOfGroupIdAndDependencies(appId,
					processGroupId);
			if (null != processList && processList.size() > 0) {
				for (ProcessDefinition p : processList) {
					JSONObject process = new JSONObject();
					process.put("id", p.getId());
					// Each definition is shown as "group name/process name" with its own
					// formListData list.
					process.put("text", p.getProcessGroupName() + "/" + p.getName());
					JSONArray formList = new JSONArray();
					List<ActivityModel> amList = p.getTaskList();
					for (ActivityModel am : amList) {
						if (am instanceof UserTaskModel) {
							UserTaskModel userTask = (UserTaskModel) am;
							List<FormSetModel> formSetList = userTask.getFormSets();
							for (FormSetModel formSet : formSetList) {
								String formDefId = formSet.getFormId();
								FormModel formModel = FormCache.getInstance().getModel(formDefId);
								// Duplicates are removed only within one definition's list, so a
								// form used by two definitions appears under each of them.
								if (!this.existInFormList(formList, formModel.getId())) {
									JSONObject fitem = new JSONObject();
									fitem.put("id", formModel.getId());
									fitem.put("text", formModel.getTitle());
									formList.add(fitem);
								}
							}
						}
					}
					process.put("formListData", formList);
					processDefData.add(process);
				}
			}
		}
		JSONArray configArr = JSONArray.parseArray(config);
		for (Object o : configArr) {
			JSONObject jsonO = (JSONObject) o;
			// Each config entry's formDefId is expected in the form "processDefId|formDefId". The
			// exist flag records whether that pair is still bound, according to hasBindToDw.
			if (hasBindToDw(jsonO.getString("formDefId"))) {
				jsonO.put("exist", true);
			} else {
				jsonO.put("exist", false);
			}
		}
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("formListData", formArray);
		macroLibraries.put("processGroupName", processGroupName);
		macroLibraries.put("processGroupId", processGroupId);
		macroLibraries.put("processDefData", processDefData.toString());
		macroLibraries.put("processDefId", processDefId);
		macroLibraries.put("engineType", engineType);
		macroLibraries.put("sid", this.getContext().getSessionId());
		// The app id sent to the template is the view's app id, not this.appId.
		macroLibraries.put("appId", view.getAppId());
		macroLibraries.put("config", configArr.toJSONString());
		macroLibraries.put("btnName", btnName);

		return HtmlPageTemplate.merge("_bpm.platform", "console.m.dw.design.import.config.htm", macroLibraries);
	}

	/**
	 * Linear scan comparing each element's "id" with formDefId. An empty list returns false.
	 */
	private boolean existInFormList(JSONArray formList, String formDefId) {
		for (int i = 0; i < formList.size(); i++) {
			JSONObject formModel = formList.getJSONObject(i);
			if (formModel.getString("id").equals(formDefId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true as soon as any form of the app lists uid as an administrator. An app with no
	 * forms returns false.
	 */
	private static boolean isAppVisible(String appId, String uid) {
		Map<String, FormModel> forms = FormCache.getInstance().getListByApp(appId);
		for (FormModel model : forms.values()) {
			if (model.isAdministrator(uid)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true when formDefIdConfig equals processDefId + "|" + formId for a user-task form
	 * set, for example "P1|F1". Engine type 1 checks only the first definition, engine type 0
	 * checks every definition, and any other engine type returns false. The engine type and
	 * definition list are fetched again on each call.
	 */
	private boolean hasBindToDw(String formDefIdConfig) {
		int engineType = ProcessDefCache.getInstance().getEngineType(processGroupId);
		if (1 == engineType) {
			List<ProcessDefinition> processList = ProcessDefCache.getInstance().getListOfGroupIdAndDependencies(appId,
					processGroupId);
			if (null != processList && processList.size() > 0) {
				ProcessDefinition pdef = processList.get(0);
				String processDefId = pdef.getId();
				List<ActivityModel> amList = pdef.getTaskList();
				for (ActivityModel am : amList) {
					if (!(am instanceof UserTaskModel)) {
						continue;
					}
					UserTaskModel userTask = (UserTaskModel) am;
					List<FormSetModel> formSetList = userTask.getFormSets();
					for (FormSetModel formSet : formSetList) {
						String formDefId = formSet.getFormId();
						if (formDefIdConfig.equals((processDefId + "|" + formDefId))) {
							return true;
						}
					}
				}
			}
		} else if (0 == engineType) {
			List<ProcessDefinition> processList = ProcessDefCache.getInstance().getListOfGroupIdAndDependencies(appId,
					processGroupId);
			if (null != processList && processList.size() > 0) {
				for (ProcessDefinition p : processList) {
					JSONArray formList = new JSONArray();
					List<ActivityModel> amList = p.getTaskList();
					for (ActivityModel am : amList) {
						if (!(am instanceof UserTaskModel)) {
							continue;
						}
						UserTaskModel userTask = (UserTaskModel) am;
						List<FormSetModel> formSetList = userTask.getFormSets();
						for (FormSetModel formSet : formSetList) {
							String formDefId = formSet.getFormId();
							if (formDefIdConfig.equals((p.getId() + "|" + formDefId))) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns an ok response whose formInfo holds boModels, one entry per BO with its usable
	 * fields, and mainBomodel. Non-grid form items come first, then grid items, then BOs reached
	 * through field tables. An unknown formDefId gives an empty boModels array and an empty
	 * mainBomodel.
	 */
	public String getDWImportFormInfo(String formDefId) {
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject formInfo = new JSONObject();
		JSONArray boModels = new JSONArray();
		// 主表模型
		JSONObject mainBomodel = new JSONObject();
		FormModel formModel = FormCache.getInstance().getModel(formDefId);
		if (formModel != null) {
			// 普通BO模型
			List<FormItemModel> formItemModels = formModel.getFormItems();
			for (FormItemModel formItemModel : formItemModels) {
				if (!formItemModel.isGrid()) {
					BOModel bm = BOCache.getInstance().getModel(formItemModel.getBoModelId());
					JSONObject boModel = new JSONObject();
					boModel.put("boDefName", bm.getName());
					boModel.put("boDefId", bm.getId());
					boModel.put("boDefTitle", bm.getTitle());
					// 主表模型
					mainBomodel.put("boDefName", bm.getName());
					mainBomodel.put("boDefId", bm.getId());
					mainBomodel.put("boDefTitle", bm.getTitle());

					JSONArray boItems = new JSONArray();
					List<BOItemModel> boItemList = BOCache.getInstance().getBOItemList(bm);
					for (BOItemModel boItemModel : boItemList) {
						// Fields whose component is one of the listed editor, file, media, button
						// or location types, or whose persistence type is VIRTUAL or one of the
						// listed plug-in types, are left out of boItems. The same list appears in
						// two more places below and must be kept in step.
						if (boItemModel.getComponentId().equals("AWSUI.HTMLEditor")
								|| boItemModel.getComponentId().equals("AWSUI.LogoPhoto")
								|| boItemModel.getComponentId().equals("AWSUI.FieldTable")
								|| boItemModel.getComponentId().equals("AWSUI.File")
								|| boItemModel.getComponentId().equals("AWSUI.XCode")
								|| boItemModel.getComponentId().equals("AWSUI.AWSCachet")
								|| boItemModel.getComponentId().equals("AWSUI.Stream")
								|| boItemModel.getComponentId().equals("AWSUI.MobileGetBarCode")
								|| boItemModel.getComponentId().equals("AWSUI.Button")
								|| boItemModel.getComponentId().equals("AWSUI.BOAC")
								|| boItemModel.getComponentId().equals("AWSUI.MobileLocation")
								|| boItemModel.getPersistenceType().equals("VIRTUAL")
								|| boItemModel.getPersistenceType().equals("AWSUI.iweboffice")
								|| boItemModel.getPersistenceType().equals("AWSUI.iwebpdf")
								|| boItemModel.getPersistenceType().equals("AWSUI.hwsignature")) {
							continue;
						}
						JSONObject boItem = new JSONObject();
						boItem.put("title", boItemModel.getTitle());
						boItem.put("name", boItemModel.getName());
						boItems.add(boItem);
					}
					boModel.put("boItems", boItems);
					boModels.add(boModel);
				}
			}

			// 明细BO模型
			List<FormItemModel> subFormItemModels = FormDesignUtil.getFiledGridByFormId(formDefId);
			for (FormItemModel formItemModel : subFormItemModels) {
				BOModel bm = BOCache.getInstance().getModel(formItemModel.getBoModelId());
				JSONObject boModel = new JSONObject();
				boModel.put("boDefName", bm.getName());
				boModel.put("boDefId", bm.getId());
				boModel.put("boDefTitle", bm.getTitle());

				JSONArray boItems = new JSONArray();
				List<BOItemModel> boItemList = BOCache.getInstance().getBOItemList(bm);
				for (BOItemModel boItemModel : boItemList) {
					if (boItemModel.getComponentId().equals("AWSUI.HTMLEditor")
							|| boItemModel.getComponentId().equals("AWSUI.LogoPhoto")
							|| boItemModel.getComponentId().equals("AWSUI.FieldTable")
							|| boItemModel.getComponentId().equals("AWSUI.File")
							|| boItemModel.getComponentId().equals("AWSUI.XCode")
							|| boItemModel.getComponentId().equals("AWSUI.AWSCachet")
							|| boItemModel.getComponentId().equals("AWSUI.Stream")
							|| boItemModel.getComponentId().equals("AWSUI.MobileGetBarCode")
							|| boItemModel.getComponentId().equals("AWSUI.Button")
							|| boItemModel.getComponentId().equals("AWSUI.BOAC")
							|| boItemModel.getComponentId().equals("AWSUI.MobileLocation")
							|| boItemModel.getPersistenceType().equals("VIRTUAL")
							|| boItemModel.getPersistenceType().equals("AWSUI.iweboffice")
							|| boItemModel.getPersistenceType().equals("AWSUI.iwebpdf")
							|| boItemModel.getPersistenceType().equals("AWSUI.hwsignature")) {
						continue;
					}
					JSONObject boItem = new JSONObject();
					boItem.put("title", boItemModel.getTitle());
					boItem.put("name", boItemModel.getName());
					boItems.add(boItem);
				}
				boModel.put("boItems", boItems);
				boModels.add(boModel);
			}

			// 获取子明细关联BO模型
			for (FormItemModel formItemModel : subFormItemModels) {
				this.getFromFiledSubGrid(boModels, formDefId, formItemModel.getId());
			}
		}

		formInfo.put("boModels", boModels);
		formInfo.put("mainBomodel", mainBomodel);
		ro.put("formInfo", formInfo);
		return ro.toString();
	}

	/**
	 * Looks at the BO behind formItemDefId. For each field-table field, it finds the referenced
	 * sub-sheet among the sub-sheets of formDefId, appends that sheet's BO marked isFieldTable
	 * with the parent BO's id and name, and then recurses into the sub-sheet. Recursion stops
	 * where no field-table field resolves to a sheet.
	 */
	public void getFromFiledSubGrid(JSONArray boModels, String formDefId, String formItemDefId) {
		List<FormItemModel> subSheetModels = FormCache.getInstance().getSubFormItemList(formDefId);
		FormItemModel fim = FormCache.getInstance().getItemModel(formItemDefId);
		BOModel boModel = BOCache.getInstance().getModel(fim.getBoModelId());
		List<BOItemModel> boItemList = BOCache.getInstance().getBOItemList(boModel);
		for (BOItemModel boItemModel : boItemList) {
			if (boItemModel.getComponentId().equals("AWSUI.FieldTable")) {
				FormItemModel subFormItemModel = FormEngineHelper.getInstance().getRefSheet(boItemModel, subSheetModels);
				// A field-table field that getRefSheet cannot resolve is skipped without adding
				// anything.
				if (subFormItemModel != null) {
					BOModel bm = BOCache.getInstance().getModel(subFormItemModel.getBoModelId());
					JSONObject boModelJ = new JSONObject();
					boModelJ.put("boDefName", bm.getName());
					boModelJ.put("boDefId", bm.getId());
					boModelJ.put("boDefTitle", bm.getTitle());

					boModelJ.put("isFieldTable", true);
					boModelJ.put("fieldTableBoDefId", boModel.getId());
					boModelJ.put("fieldTableBoDefName", boModel.getName());

					JSONArray boItems = new JSONArray();
					List<BOItemModel> subBoItemList = BOCache.getInstance().getBOItemList(bm);
					for (BOItemModel subBoItemModel : subBoItemList) {
						if (subBoItemModel.getComponentId().equals("AWSUI.HTMLEditor")
								|| subBoItemModel.getComponentId().equals("AWSUI.LogoPhoto")
								|| subBoItemModel.getComponentId().equals("AWSUI.FieldTable")
								|| subBoItemModel.getComponentId().equals("AWSUI.File")
								|| subBoItemModel.getComponentId().equals("AWSUI.XCode")
								|| subBoItemModel.getComponentId().equals("AWSUI.AWSCachet")
								|| subBoItemModel.getComponentId().equals("AWSUI.Stream")
								|| subBoItemModel.getComponentId().equals("AWSUI.MobileGetBarCode")
								|| subBoItemModel.getComponentId().equals("AWSUI.Button")
								|| subBoItemModel.getComponentId().equals("AWSUI.BOAC")
								|| subBoItemModel.getComponentId().equals("AWSUI.MobileLocation")
								|| subBoItemModel.getPersistenceType().equals("VIRTUAL")
								|| subBoItemModel.getPersistenceType().equals("AWSUI.iweboffice")
								|| subBoItemModel.getPersistenceType().equals("AWSUI.iwebpdf")
								|| subBoItemModel.getPersistenceType().equals("AWSUI.hwsignature")) {
							continue;
						}
						JSONObject boItem = new JSONObject();
						boItem.put("title", subBoItemModel.getTitle());
						boItem.put("name", subBoItemModel.getName());
						boItems.add(boItem);
					}
					boModelJ.put("boItems", boItems);
					boModels.add(boModelJ);
					// The recursion uses the sub-sheet's own form id, so deeper field tables are
					// looked up among that form's sub-sheets.
					this.getFromFiledSubGrid(boModels, subFormItemModel.getFormId(), subFormItemModel.getId());
				}
			}
		}
	}

	/**
	 * 模型导入校验包名是否存在
	 * 
	 * @param appId
	 * @param eventType
	 * @param className
	 * @return
	 */
	public String validateImportEvent(String appId, String eventType, String className) {
		AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
		String eventName = "";
		String checkClassName = "";
		if (app != null && "ideAfterImportEvent".equals(eventType)) {
			eventName = I18nRes.findValue("_bpm.platform", "导入后事件");
			checkClassName = DataWindowImportEvent.validateAfterImportEvent(getContext(), appId, eventType, className);
		} else if (app != null && "ideBeforeImportEvent".equals(eventType)) {
			eventName = I18nRes.findValue("_bpm.platform", "导入前事件");
			checkClassName = DataWindowImportEvent.validateBeforeImportEvent(getContext(), appId, eventType, className);
		} else if (app != null && "ideValidateImportEvent".equals(eventType)) {
			eventName = I18nRes.findValue("_bpm.platform", "校验事件");
			checkClassName = DataWindowImportEvent.validateValidateImportEvent(getContext(), appId, eventType, className);
		}
		StringBuffer sb = new StringBuffer();
		// eventType and className are escaped because they sit inside single-quoted attributes,
		// where escapeHtml turns a quote into &#39;. The event name and the validator's check
		// result are appended without escaping.
		sb.append("<div class='flopName' eventtype='" + escapeHtml(eventType) + "' classname='" + escapeHtml(className) + "' style='margin:10px 0px 0px 0px;'>");
		sb.append("<img src='../apps/_bpm.platform/img/model/javaclass.gif' align='top'>");
		sb.append("<span  class='LoginName' style='padding-left:2px;color:green;font-size:14px;'>");
		sb.append(escapeHtml(className)).append("</span><br/>");
		sb.append("<span style='font-size:14px;'><font color='blue'>");
		sb.append(eventName).append("</font>&nbsp;&nbsp;");
		sb.append("<button class=\"button red\" type=\"button\" onclick=\"removeImportEvent(this)\" >")
				.append(I18nRes.findValue("_bpm.platform", "卸载")).append("</button>");
		sb.append("</span>");
		sb.append("<span style='font-size:14px;'>").append(checkClassName);
		sb.append("</font>");
		sb.append("</div>");
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("html", sb.toString());
		return ro.toString();
	}



	/**
	 * Replaces the five HTML-significant characters with entities; for example, a<'b becomes
	 * a&lt;&#39;b. A null input returns null, which string concatenation then writes as "null".
	 */
	private static String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				out.append("&amp;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&#39;");
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Builds the same markup as validateImportEvent for each element of the events JSON array and
	 * joins the results. Each element must be a JSON object with eventType and className. An empty
	 * events string returns empty html, so the two markup builders must stay identical.
	 */
	public String initImportEvent(String appId, String events) {
		AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
		StringBuffer sb = new StringBuffer();
		if (UtilString.isNotEmpty(events)) {
			JSONArray eventArray = JSONArray.parseArray(events);
			for(Object o : eventArray){
				JSONObject event = (JSONObject)o;
				String eventType = event.getString("eventType");
				String className = event.getString("className");
				String eventName = "";
				String checkClassName = "";
				if (app != null && "ideAfterImportEvent".equals(eventType)) {
					eventName = I18nRes.findValue("_bpm.platform", "导入后事件");
					checkClassName = DataWindowImportEvent.validateAfterImportEvent(getContext(), appId, eventType, className);
				} else if (app != null && "ideBeforeImportEvent".equals(eventType)) {
					eventName = I18nRes.findValue("_bpm.platform", "导入前事件");
					checkClassName = DataWindowImportEvent.validateBeforeImportEvent(getContext(), appId, eventType, className);
				} else if (app != null && "ideValidateImportEvent".equals(eventType)) {
					eventName = I18nRes.findValue("_bpm.platform", "校验事件");
					checkClassName = DataWindowImportEvent.validateValidateImportEvent(getContext(), appId, eventType, className);
				}
				sb.append("<div class='flopName' eventtype='" + escapeHtml(eventType) + "' classname='" + escapeHtml(className) + "' style='margin:10px 0px 0px 0px;'>");
				sb.append("<img src='../apps/_bpm.platform/img/model/javaclass.gif' align='top'>");
				sb.append("<span  class='LoginName' style='padding-left:2px;color:green;font-size:14px;'>");
				sb.append(escapeHtml(className)).append("</span><br/>");
				sb.append("<span style='font-size:14px;'><font color='blue'>");
				sb.append(eventName).append("</font>&nbsp;&nbsp;");
				sb.append("<button class=\"button red\" type=\"button\" onclick=\"removeImportEvent(this)\" >")
				.append(I18nRes.findValue("_bpm.platform", "卸载")).append("</button>");
				sb.append("</span>");
				sb.append("<span style='font-size:14px;'>").append(checkClassName);
				sb.append("</font>");
				sb.append("</div>");
			}
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("html", sb.toString());
		return ro.toString();
	}
}
