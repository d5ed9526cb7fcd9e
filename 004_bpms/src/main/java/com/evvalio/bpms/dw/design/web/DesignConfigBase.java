/*
 * Handles the server side of a data-window view's basic settings screen: it saves, deletes and
 * renders the settings of one view in the data-window model held by the inherited config utility.
 * saveSetting merges edited values from a client-built view into the stored view, persists the
 * whole model, and then syncs a few properties onto the first process definition and the icon-font
 * config. getSettingWeb builds the map of template values (layout choices, show-type options,
 * category options, administrators, roles, report-header fields) and merges it into the page
 * template. The static helpers build grouped category option lists per app, and perfectDatas
 * creates process instances for business-object rows that have no BINDID.
 */
package com.evvalio.bpms.dw.design.web;

import com.evvalio.apps.AppPlatformConfig;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.AppTeam;
import com.evvalio.bpms.bo.design.web.BOBaseDataTabWeb;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.managed.ManagedWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.dw.design.cache.DWCache;
import com.evvalio.bpms.dw.design.cache.DWGlobalConfigCache;
import com.evvalio.bpms.dw.design.constant.DWConfigConst;
import com.evvalio.bpms.dw.design.dao.DWUserProfileDaoFactory;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.model.awsdw.DataViewModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.DataGridModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.LayoutModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.NavTreeModel;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.component.Layout;
import com.evvalio.bpms.dw.exec.config.ConfigUtil;
import com.evvalio.bpms.dw.exec.config.global.GlobalLayout;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.repository.ModelRepositoryWeb;
import com.evvalio.bpms.repository.smart.modeller.SmartModellerHelper;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.MD5;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Relies on the inherited appId, processGroupName, processGroupId and dwModel fields and on
 * getConfigUtil() and getContext() from DesignConfig for all model access.
 */
public class DesignConfigBase extends DesignConfig {

	/**
	 * Holds the ready-made hidden input with the session id, built once in the constructor and
	 * handed to the page template as "sid".
	 */
	private String _sid = "";

	public DesignConfigBase(UserContext user, String appId, String processGroupName, String processGroupId) {
		super(user, appId, processGroupName, processGroupId);
		this._sid = "<input type=hidden name=sid id=sid value="+user.getSessionId()+" />\n";
	}

	/**
	 * Returns a ResponseObject JSON string whose "isSave" is true only when a save ran and the
	 * last saveOrUpdateModel call returned null. defaultShow picks the mode: 1 makes this view the
	 * default, 2 copies edited fields from oldView, and any other value clears this view's default
	 * flag. If oldView is null, nothing is saved and "isSave" is false.
	 */
	public String saveSetting(DataViewModel oldView, LayoutModel layout, int defaultShow, boolean isManaged, String extendParam,String iconFontCode,String iconFontColor) {
		boolean isSave = false;
		ResponseObject ro = ResponseObject.newOkResponse();
		ConfigUtil cu = this.getConfigUtil();
		String master = null;
		String categoryName = null;
		Boolean isSecurityLayer = null;
		JSONObject extendJson = null;
		String processDefId = null;
		// 解析扩展属性
		if (!UtilString.isEmpty(extendParam)) {
			// extendParam arrives JavaScript-escaped, so it is unescaped before parsing;
			// getBooleanValue yields false for a missing key, so isSecurityLayer is non-null
			// whenever extendParam is non-empty.
			extendJson = JSONObject.parseObject(JavascriptEscape.unescape(extendParam));
			master = extendJson.getString("master");
			processDefId = extendJson.getString("processDefId");
			categoryName = extendJson.getString("categoryName");
			isSecurityLayer = extendJson.getBooleanValue("isSecurityLayer");
		}
		DWModel awsdw = null;
		if (oldView != null) {
			awsdw = cu.getAwsDwModel();
			awsdw.setManaged(isManaged);
			awsdw.setProcessGroupName(processGroupName);
			awsdw.setProcessGroupId(processGroupId);
			awsdw.setCategoryName(categoryName);
			awsdw.setProcessAdministrator(master);
			awsdw.setUpdateUser(this.getContext().getUID());
			awsdw.setIconFontCode(iconFontCode);
			awsdw.setIconFontColor(iconFontColor);
			// oldView only carries the edited values; the stored view is looked up by its id, and
			// if it is gone the method answers with isSave false without touching the model.
			DataViewModel view = cu.getViewModelById(oldView.getId());
			if (view == null) {
				ro.put("isSave", false);
				return ro.toString();
			}
			List<DataViewModel> allView = awsdw.getDataView();
			// In edit mode the label and show type are copied only when non-blank, so a blank
			// field keeps the stored value, while URL, high-security flag, category type and
			// layout are always overwritten.
			if (defaultShow == 2) {
				// 设置名字
				if (oldView.getLabel().trim().length()>0) {
					view.setLabel(oldView.getLabel());
				}
				// URL设置
				view.setURL(oldView.getURL());
				// 高级设置- 显示隐私数据逻辑组
				view.setShowHighSecurity(oldView.isShowHighSecurity());
				// 高级设置- 选择设置
				view.setLayoutECategoryType(oldView.getLayoutECategoryType());
				
				view.setLayoutECategoryTypeLast(oldView.getLayoutECategoryTypeLast());
				
				// 基本配置- 视图显示方式
				if (oldView.getShowType().trim().length()>0) {
					view.setShowType(oldView.getShowType());
				}
				// 布局设置 如果改变了布局这个字段将会跟随改变
				view.setLayout(layout);
				// 如果是导航树布局
				if (layout.getClassname().equals("com.evvalio.bpms.dw.exec.layout.LayoutB")) {
					// Only LayoutB uses a navigation tree: an existing tree is reused and switched
					// on, otherwise a visible one is created; every other layout gets a fresh
					// NavTreeModel in place of the old one.
					if (view.getNavTree() == null) {
						NavTreeModel nt = new NavTreeModel();
						nt.setIsshow(true);
						view.setNavTree(nt);
					} else {
						view.getNavTree().setIsshow(true);
					}
				} else {
					view.setNavTree(new NavTreeModel());
				}
			}
			// 扩展参数赋值
			if (extendJson != null) {
				// 报表抬头样式相关设置
				JSONObject jo = extendJson.getJSONObject("reportTitle");
				// Report header settings are merged key by key, so keys the client did not send
				// survive; for example stored {"title":"A","footer":"F"} plus {"title":"B"}
				// becomes {"title":"B","footer":"F"}, then it is escaped again for storage.
				if (jo != null) {
					String rs = JavascriptEscape.unescape(view.getReportSetting());
					if (UtilString.isEmpty(rs)) {
						view.setReportSetting(JavascriptEscape.escape(jo.toJSONString()));
					} else {
						JSONObject rso = JSONObject.parseObject(rs);
						rso.putAll(jo);
						view.setReportSetting(JavascriptEscape.escape(rso.toJSONString()));
					}
				}
			}
			String ty = "";
			String layoutName = "";
			// Walks every view, clearing any existing default and marking the chosen one; a
			// non-empty show type from oldView is applied to all views. The model is saved after
			// each change, so isSave reflects the most recent save in the loop.
			if (defaultShow == 1) {
				for (int i = 0; i < allView.size(); i++) {
					DataViewModel tmpView = allView.get(i);
					if(tmpView!=null){
						 if(UtilString.isNotEmpty(oldView.getShowType())){
							 tmpView.setShowType(oldView.getShowType());
						 }
						 if(tmpView.getIsDefault()){
							 tmpView.setIsDefault(false);
							 isSave = null == cu.saveOrUpdateModel(awsdw);
						 }
						 if(view.getId().equals(tmpView.getId())){
							 view.setIsDefault(true);
							 isSave = null == cu.saveOrUpdateModel(awsdw);
						 }
						if (tmpView.getLayout().getClassname()
								.equals("com.evvalio.bpms.dw.exec.layout.LayoutA")) {
							layoutName = I18nRes.findValue("_bpm.platform","传统布局");
						} else if (tmpView.getLayout().getClassname()
								.equals("com.evvalio.bpms.dw.exec.layout.LayoutB")) {
							layoutName = I18nRes.findValue("_bpm.platform","导航树布局");
						} else if (tmpView.getLayout().getClassname()
								.equals("com.evvalio.bpms.dw.exec.layout.LayoutC")) {
							layoutName = I18nRes.findValue("_bpm.platform","单记录布局");
						} else {
							layoutName = "URL" + I18nRes.findValue("_bpm.platform","布局");
						}
						if (tmpView.getShowType().equals("link")) {
							ty = I18nRes.findValue("_bpm.platform","平铺按钮");
						} else {
							ty = I18nRes.findValue("_bpm.platform","下拉列表");
						}
					}
				}
			} else if (defaultShow == 2) {
				// Edit mode saves the whole model once, which persists the field copies and the
				// report-setting merge made above.
				isSave = null == cu.saveOrUpdateModel(awsdw);
				if (view.getLayout().getClassname()
						.equals("com.evvalio.bpms.dw.exec.layout.LayoutA")) {
					layoutName = I18nRes.findValue("_bpm.platform","传统布局");
				} else if (view.getLayout().getClassname()
						.equals("com.evvalio.bpms.dw.exec.layout.LayoutB")) {
					layoutName = I18nRes.findValue("_bpm.platform","导航树布局");
				} else if (view.getLayout().getClassname()
						.equals("com.evvalio.bpms.dw.exec.layout.LayoutC")) {
					layoutName = I18nRes.findValue("_bpm.platform","单记录布局");
				} else {
					layoutName = "URL"+ I18nRes.findValue("_bpm.platform","布局");
				}
				if (view.getShowType().equals("link")) {
					ty = I18nRes.findValue("_bpm.platform","平铺按钮");
				} else {
					ty = I18nRes.findValue("_bpm.platform","下拉列表");
				}
			} else {
				// Any other defaultShow value only clears this view's default flag, then saves.
				view.setIsDefault(false);
				isSave = null == cu.saveOrUpdateModel(awsdw);
				if (view.getLayout().getClassname()
						.equals("com.evvalio.bpms.dw.exec.layout.LayoutA")) {
					layoutName = I18nRes.findValue("_bpm.platform","传统布局");
				} else if (view.getLayout().getClassname()
						.equals("com.evvalio.bpms.dw.exec.layout.LayoutB")) {
					layoutName = I18nRes.findValue("_bpm.platform","导航树布局");
				} else if (view.getLayout().getClassname()
						.equals("com.evvalio.bpms.dw.exec.layout.LayoutC")) {
					layoutName = I18nRes.findValue("_bpm.platform","单记录布局");
				} else {
					layoutName = "URL"+ I18nRes.findValue("_bpm.platform","布局");
				}
				if (view.getShowType().equals("link")) {
					ty = I18nRes.findValue("_bpm.platform","平铺按钮");
				} else {
					ty = I18nRes.findValue("_bpm.platform","下拉列表");
				}
			}
		}
		if (isSave) {
			// For a process-type model (dwType 1) with a processDefId, the managed flag, security
			// layer and category are written onto the cached process definition and persisted
			// through ProcessDefUtil.
			if (processDefId!=null && awsdw.getDwType() == 1 && awsdw != null) {
				ProcessDefinition pro = ProcessDefCache.getInstance().get(processDefId);
				pro.setManaged(isManaged);
				pro.setSecurityLayer(isSecurityLayer);
				pro.setCategoryName(categoryName);
				ProcessDefUtil.modifyProcessDefinitionProperties(appId, pro);
			}
			// 字体图标设置独立于流程方案处理
			if(awsdw!=null){
				// The icon font config is passed on for every model type once the save succeeded,
				// not only for process models.
				SmartModellerHelper.findIconFontConfigByDWModel(awsdw, iconFontCode, iconFontColor);
			}
		}
		
		ro.put("isSave", isSave);
		return ro.toString();
	}

	/**
	 * Deletes one view by id and returns a ResponseObject JSON string: a warning when it is the
	 * last view, ok on success, error otherwise.
	 */
	public String deleteSetting(DataView view) {
		boolean isDelete = false;
		ConfigUtil cu = this.getConfigUtil(true);
		HashMap listview = cu.getAllViews();
		ResponseObject ro = ResponseObject.newOkResponse();
		// A model must keep at least one view, so the delete is refused when only one remains.
		if (listview.size() == 1) {
			ro.warn(I18nRes.findValue("_bpm.platform", "不能删除最后一个视图"));
			return ro.toString();
		}
		if (cu != null) {
			isDelete = cu.deleteViewById(view.getId());
		}
		if (isDelete) {
			// 删除已存储的用户列显配置
			DWUserProfileDaoFactory.createDWUserProfileDao().removeByViewId(view.getId());
			ro.ok();
		} else {
			ro.err();
		}
		return ro.toString();
	}

	/**
	 * Renders the settings page for view ccId into the "console.m.dw.design.base.htm" template;
	 * dwType 2 marks a report model and changes which layouts and fields are offered.
	 */
	public String getSettingWeb(String ccId, String processGroupName, String processGroupId) {
		DWModel awsdw = this.getConfigUtil().getAwsDwModel();
		boolean isReport = (awsdw.getDwType() == 2);
		DataViewModel view = this.getConfigUtil().getViewModelById(ccId);
		// An unknown ccId falls back to the model's first view; a model with no views gets a
		// not-found page instead of the form.
		if (view == null) {
			List<DataViewModel> views = this.getConfigUtil().getAwsDwModel().getDataView();
			if (views.size() > 0) {
				view = views.get(0);
			} else {
				return AlertWindow.getNotFoundMessagePage(I18nRes.findValue("_bpm.platform", "暂无可用的模型配置"),
						I18nRes.findValue("_bpm.platform", "请点击左侧新建按钮进行操作"));
			}
		}
		String reportTitle = null;
		String reportHeader = null;
		String reportFooter = null;
		// 报表中抬头样式的相关设置信息
		if (isReport ) {
			// The stored report setting is escaped JSON; its title, header and footer fill the
			// form, and each stays null, later shown as an empty string, when absent.
			String rs = JavascriptEscape.unescape(view.getReportSetting());
			if (!UtilString.isEmpty(rs)) {
				JSONObject jo = JSONObject.parseObject(rs);
				reportTitle = jo.getString("title");
				reportHeader = jo.getString("header");
				reportFooter = jo.getString("footer");
			}
		}

		view.setProcessGroupId(processGroupId);
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		Layout layout = this.getConfigUtil().getLayoutByDwViewId(ccId);
		awsdw.getDataView();
		// The engine type of the process group is one of the conditions that hides LayoutC from
		// the list below.
		int engineType = ProcessDefCache.getInstance().getEngineType(processGroupId);
		JSONArray layoutArr = new JSONArray();
		HashMap layouts = DWGlobalConfigCache.getModel().getLayouts();
		Object[] keys = layouts.keySet().toArray();
		// The global layout map is sorted by key so the option order is the same on every render.
		Arrays.sort(keys);
		String layoutName = "";
		String highlayoutId = "";
		JSONObject layoutObj;
		for (int i = 0; i < keys.length; i++) {
			String key = keys[i].toString();
			GlobalLayout tmpLayout = (GlobalLayout) layouts.get(key);
			if (tmpLayout != null) {
				DataGridModel dg = view.getDatagrid();
				boolean isSqlDs = false;
				// A datagrid whose data source resolves to "sql" rules out LayoutC, as do engine
				// type 0 and report models.
				if (dg!=null) {
					String ds = DataWindowUtil.getDataSourceType(dg.getDatasource());
					isSqlDs = ds.equals("sql");
				}
				// 如果不是数据库实现的bo对象过滤掉布局C
				if ((isSqlDs || engineType == 0 || isReport) && tmpLayout.getClassname().equals("com.evvalio.bpms.dw.exec.layout.LayoutC")) {
					continue;
				}// 如果不是报表过滤掉布局F
				if (!isReport && tmpLayout.getClassname().equals("com.evvalio.bpms.dw.exec.layout.LayoutF")) {
					continue;
				} // 如果是报表过滤掉导航树布局和布局D
				else if (isReport && (tmpLayout.getClassname().equals("com.evvalio.bpms.dw.exec.layout.LayoutB") ||
						tmpLayout.getClassname().equals("com.evvalio.bpms.dw.exec.layout.LayoutD"))) {
					continue;
				} else {
					// LayoutA can still be the selected layout, setting layoutName and
					// highlayoutId, even though it is skipped just below and never appears as an
					// option.
					boolean selectedFlag = ((view.getLayout().getClassname() != null) && view.getLayout().getClassname().equals(tmpLayout.getClassname()));
					if (selectedFlag) {
						layoutName = I18nRes.findValue("_bpm.platform", tmpLayout.getLabel());
						highlayoutId = tmpLayout.getClassname();
					}
					// 传统布局不列入可选布局
					if("com.evvalio.bpms.dw.exec.layout.LayoutA".equals(tmpLayout.getClassname())){
						continue;
					}
					// Each offered layout becomes {id, name, value, active}, where id and value
					// are both the layout class name and active is "selected" for the current one.
					layoutObj = new JSONObject();
					layoutObj.put("id", tmpLayout.getClassname());
					layoutObj.put("name", I18nRes.findValue("_bpm.platform", tmpLayout.getLabel()));
					layoutObj.put("value", tmpLayout.getClassname());
					layoutObj.put("active", selectedFlag ? "selected":"");
					layoutArr.add(layoutObj);
				}
			}
		}
		macroLibraries.put("layoutArr", layoutArr);
		macroLibraries.put("layoutName", layoutName);
		macroLibraries.put("highlayoutId", highlayoutId);

		StringBuffer viewShowStoreData = new StringBuffer();
		String[][] view_show = DWConfigConst.VIEW_SHOW;
		// Builds the show-type option tags from DWConfigConst.VIEW_SHOW; a blank show type on the
		// view is treated as "link" when picking the selected option.
		for (int i = 0; i < view_show.length; i++) {
			String value = view_show[i][0];
			String display = view_show[i][1];
			viewShowStoreData.append("<option value=\"" + value
					+ "\" "
					+ (value.equals(view.getShowType().trim().length() == 0
							? "link" : view.getShowType()) ? "selected" : "")
					+ ">" + I18nRes.findValue("_bpm.platform", display) + "</option>");

		}
		String sbf = getCategoryOption(super.getContext(), this.appId, view);

		macroLibraries.put("categoryOption", sbf);
		macroLibraries.put("sid", this._sid);
		macroLibraries.put("appId", this.appId);
		// "none" hides the layout section for report type 4; the reportTitle value below likewise
		// hides the header fields unless the model is a report of a type other than 3 or 4.
		macroLibraries.put("layoutHide", (view.getDwReportType() == 4) ? "none"
				: "");
		macroLibraries.put("layoutId",
				((layout != null) && (layout.getId() != null)) ? layout.getId()
						: "");
		macroLibraries.put("processGroupName", processGroupName);
		macroLibraries.put("processGroupId", processGroupId);
		macroLibraries.put("ccId", view.getId());
		macroLibraries.put("isShow_showHighSecurity_Cfg",
				(HighSecurity.isSecurityLevel() && dwModel.getDwType() != 2) ? ""
						: "none;");
		macroLibraries.put("showHighSecurity", view.isShowHighSecurity());

		macroLibraries.put("viewNamelabel", view.getLabel());
		macroLibraries.put("viewUrl", view.getURL());
		macroLibraries.put("reportTitle",( isReport && view.getDwReportType() != 3 && view.getDwReportType() != 4) ? "" : "none");
		macroLibraries.put("title", (reportTitle == null ? "" : reportTitle));
		macroLibraries.put("header", (reportHeader == null ? "" : reportHeader));
		macroLibraries.put("footer", (reportFooter == null ? "" : reportFooter));
		
		
		macroLibraries.put("defaultValue", (view.getIsDefault() ? "1" : "0"));
		macroLibraries.put("dwReportType",view.getDwReportType());
		macroLibraries.put("dwType",awsdw.getDwType());
		macroLibraries.put("viewShowStoreData", viewShowStoreData.toString());

		macroLibraries.put("managedInfo", new ManagedWeb(this.getContext()).getManagedWebHtml(dwModel));
		
		String categoryName = awsdw.getCategoryName();
		StringBuffer selectGroupName = new StringBuffer();
		// The app's categories become option tags, with the model's current category marked
		// selected.
		ArrayList<String> cs = AppsAPIManager.getInstance().getCategorys(appId);
		for(String c: cs) {
			selectGroupName.append("<option value=\""+ c + "\" "
					+ (categoryName.equals(c) ? "selected" : "")
					+ ">"+ c +"</option>");
		}
		macroLibraries.put("categoryName", selectGroupName);
		
		boolean isSecurityLayer = false;
		// Process-type models (dwType 1) send details of only the first process definition of the
		// group; other types get empty values and the access-control block hidden.
		if(awsdw.getDwType()==1){
			//只传输一个流程方案信息。
			ProcessDefinition firstProcessDef = null;
			List<ProcessDefinition> processDefList = DataWindowUtil.getProcessDefList(this.appId, processGroupId);
			if(processDefList!=null && processDefList.size()>0){
				firstProcessDef = processDefList.get(0);
			}
			JSONObject processDWInfo = new JSONObject();
			if(firstProcessDef!=null){
				processDWInfo.put("appId", firstProcessDef.getAppId());
				processDWInfo.put("categoryName", firstProcessDef.getCategoryName());
				processDWInfo.put("capdId", getGroupId(firstProcessDef));
			}
			isSecurityLayer = (firstProcessDef!=null ? firstProcessDef.isSecurityLayer() : false);
			macroLibraries.put("processDWInfo",JavascriptEscape.escape(processDWInfo.toJSONString()));
			macroLibraries.put("accessControl","");
			macroLibraries.put("processDefId", firstProcessDef!=null ? firstProcessDef.getId() : "");
		}else{
			macroLibraries.put("processDWInfo","");
			macroLibraries.put("accessControl","none");
			macroLibraries.put("processDefId","");
		}
		macroLibraries.put("isSecurityLayer", isSecurityLayer);
		
		// A blank process administrator defaults to the current user's UID in the form.
		String processAdministrator = awsdw.getProcessAdministrator().equals("")?this.getContext().getUID():awsdw.getProcessAdministrator();
		String createUser = awsdw.getCreateUser();
		String processAdministratorTeam = "";
		String processAdministratorRole = "";

		macroLibraries.put("processAdministrator",processAdministrator);
		macroLibraries.put("createUser",createUser);
		JSONArray arr = new JSONArray();
		arr = JSONArray.parseArray(BOBaseDataTabWeb.loadModelManager(awsdw.getAppId(), awsdw.getCreateUser()).toString());
		
		// Each pass removes the head element (a user id) and appends a {value, text} object at the
		// end; after size passes every id has been replaced in its original order, e.g.
		// ["u1","u2"] becomes [{u1}, {u2}], while the names are collected into a space-separated
		// string.
		for (int i = 0; i < arr.size(); i++) {
			String userId = arr.get(0).toString();
			String userName = SDK.getORGAPI().getUserNames(userId);
			arr.remove(0);
			JSONObject user = new JSONObject();
			user.put("value", userId);
			user.put("text", userName);
			arr.add(user);
			processAdministratorTeam = processAdministratorTeam + " " + userName;
		}
		macroLibraries.put("processAdministratorTeam",processAdministratorTeam.trim());
		macroLibraries.put("modelManager",arr.toString());
		arr.clear();
		
		// --管理角色----------------//
		List<AppTeam> teams = AppPlatformConfig.getTeams();
		// Roles of every team whose permission string for this app contains "B" are collected once
		// each, using the map to skip duplicates; unknown role ids are left out.
		Map<String, String> map = new HashMap<String, String>();
		for(AppTeam team:teams){
			Map<String,String> per = team.getAppsPermissions();
			if(per.containsKey(appId) && per.get(appId).contains("B")){
				List<String> memberRoles = team.getRoles();
				for (String roleId:memberRoles) {
					if(!map.containsKey(roleId)){
						map.put(roleId,roleId);
						RoleModel role = RoleCache.getModel(roleId);
						if(role!=null){
							JSONObject json = new JSONObject();
							json.put("value", roleId);
							json.put("text", role.toName());
							arr.add(json);
							processAdministratorRole	= processAdministratorRole + " " + role.toName();
						}
					}
				}
			}
		}
		// Users with read-only app rights get no save button, and the flag is also passed to the
		// template.
		boolean isReadOnlyAppAuth = AMCAPIManager.isJustReadonlyAppAuth(appId,this.getContext().getUID());
		String saveBtn = "";
		if(!isReadOnlyAppAuth){
			saveBtn = "<button id=\"saveBtn\" class=\"awsui-btn awsui-btn-green\" type=\"button\" move=\"false\">"+I18nRes.findValue("_bpm.platform","保存")+"</button>";
		}
		macroLibraries.put("saveBtn", saveBtn);
		macroLibraries.put("iconFontCode", awsdw.getIconFontCode());
		macroLibraries.put("iconFontColor", awsdw.getIconFontColor());
		macroLibraries.put("isReadOnlyAppAuth", isReadOnlyAppAuth);
		macroLibraries.put("processAdministratorRole",processAdministratorRole.trim());
		macroLibraries.put("modelRoleManager",arr.toString());
		macroLibraries.put("urlHead",AWSPortalConf.getUrl());
		// The i18n key combines the model id and the view id with an underscore.
		macroLibraries.put("i18nViewId", awsdw.getId()+"_"+view.getId());
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.dw.design.base.htm", macroLibraries);
	}

	/**
	 * Builds a select list of "appId|category" options grouped per app, across the apps installed
	 * and visible to the user; an app contributes an optgroup only if at least one of its
	 * categories has data.
	 */
	public static String getCategoryOption(UserContext me, String appId, DataViewModel view) {
		StringBuffer sbf = new StringBuffer("<option value=''>" + I18nRes.findValue("_bpm.platform", "请选择") + "...</option>");
		List<AppContext> apps = new ArrayList<AppContext>();
		apps = ModelRepositoryWeb.getVisibleInstalledApps(me.getUID());
		// This helper is created with empty group name and id and is used only to ask
		// getLayoutEData how many records a category holds.
		DWPortalDesignWeb ddweb = new DWPortalDesignWeb(me, appId, "", "");
		for (AppContext appContext : apps) {
			String appIdt = appContext.getId();
			// 获取各应用下的数据视图模型分类
			if (!isAppVisible(appContext, me.getUID())) {
				continue;
			}
			Collection<String> cs = getCategorysByApp(appIdt);
			if (cs.size() > 0) {
				StringBuilder strs = new StringBuilder();
				for (String c : cs) {
					String value = appIdt + "|" + c;
					String obj = ddweb.getLayoutEData(view.getId(), value, true);
					JSONObject jo = UtilSerialize.parseObject(obj);
					
					// A category whose data total is below 1 gets no option, so empty categories
					// never reach the list.
					if (jo.getJSONObject("data").getDouble("total") < 1) {
						continue;
					}
					strs.append("<option ")
						.append(view.getLayoutECategoryType()
							.equals(value) ? "selected" : "").append(" value='")
							.append(value).append("'>").append(c).append("</option>");
				}
				if (strs.length() > 0) {
					sbf.append("<optgroup label='").append(appContext.getName()).append("'>");
					sbf.append(strs);
					sbf.append("</optgroup>");
				}
			}
		}
		return sbf.toString();
	}
	
	/**
	 * Builds an id from the group id, category and group name, with spaces removed and "." and "-"
	 * turned into "_", and returns its MD5 digest; e.g. category "Sales Ops.v-2" contributes
	 * "SalesOps_v_2" to the hashed text.
	 */
	private String getGroupId(ProcessDefinition processDef){
		if(processDef==null){
			return "";
		}
		MD5 md5 = new MD5();
		StringBuilder id = new StringBuilder();
		id.append(processDef.getProcessGroupId()).append("_");
		id.append(processDef.getCategoryName().replaceAll(" ", "").replaceAll("\\.", "_").replaceAll("-", "_")).append("_");
		id.append(processDef.getProcessGroupName().replaceAll(" ", "").replaceAll("\\.", "_").replaceAll("-", "_"));
		return  md5.toDigest(id.toString());
	}

	/**
	 * Like getCategoryOption, but limited to the given app and its dependencies in the order
	 * queryDependenciesIncludeSelfAndSort returns, skipping apps that are not active.
	 */
	public static String getCategoryOptionByApp(UserContext me,String appId, DataViewModel view) {
		AppContext appContext =  AppsAPIManager.getInstance().getAppContext(appId);
		StringBuffer sbf = new StringBuffer("<option value=''>" + I18nRes.findValue("_bpm.platform", "请选择") + "...</option>");
		List<AppContext> list =  AppsAPIManager.getInstance().queryDependenciesIncludeSelfAndSort(appContext);
		for ( AppContext context : list) {
			String id = context.getId();
			if(!SDK.getAppAPI().isActive(id)) {
				continue;
			}
			sbf.append(getCategoryOptionStr(me, id, view));
		}
		return sbf.toString();
	}
	
	/**
	 * Returns one optgroup for the app, or an empty string when none of its categories has data.
	 */
	private static String getCategoryOptionStr(UserContext me, String appId, DataViewModel view) {
		AppContext appContext =  AppsAPIManager.getInstance().getAppContext(appId);
		// 获取各应用下的数据视图模型分类
		StringBuffer sbf = new StringBuffer();
		DWPortalDesignWeb ddweb = new DWPortalDesignWeb(me, appId, "", "");
		Collection<String> cs = getCategorysByApp(appId);
		if (cs.size() > 0) {
			StringBuilder strs = new StringBuilder();
			for (String c : cs) {
				String value = appId + "|" + c;
				String obj = ddweb.getLayoutEData(view.getId(), value, true);
				JSONObject jo = UtilSerialize.parseObject(obj);
				
				if (jo.getJSONObject("data").getDouble("total") < 1) {
					continue;
				}
				strs.append("<option ").append(view.getLayoutECategoryType().equals(value) ? "selected" : "").append(" value='").append(value).append("'>").append(c).append("</option>");
			}
			if (strs.length() > 0) {
				sbf.append("<optgroup label='").append(appContext.getName()).append("'>");
				sbf.append(strs);
				sbf.append("</optgroup>");
			}
		}
		return sbf.toString();
	}
	
	/**
	 * An app is visible when it is not "OFFLINE" and the user can access at least one of its
	 * data-window models.
	 */
	private static boolean isAppVisible(AppContext appContext ,String uid) {
		if("OFFLINE".equals(appContext.getRuntimeState())) {
			return false;
		}
		Map<String, DWModel> list = DWCache.getInstance().getListByApp(appContext.getId());
		for (DWModel model : list.values()) {
			if(AMCAPIManager.isXModelAccess(model, uid)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Collects each non-empty category name once, keeping first-seen order in the LinkedHashMap
	 * keys, and then sorts them.
	 */
	private static Collection<String> getCategorysByApp(String appId) {
		Map<String, String> l = new LinkedHashMap<String, String>();
		ArrayList<String> categoryList = new ArrayList<String>();
		Map<String,DWModel> dws = DWCache.getInstance().getListByApp(appId);
		for(DWModel dw : dws.values())
			if(!"".equals(dw.getCategoryName())) {
				l.put(dw.getCategoryName(), "");
		}
		for (String category : l.keySet()) {
		    categoryList.add(category);
		}
	    // Sorting uses the Chinese-locale collator, so names are ordered by that locale's rules
	    // rather than by raw character codes.
	    Collections.sort(categoryList,Collator.getInstance(Locale.CHINA));
		return categoryList;
	}

	/**
	 * 为未绑定流程实例的数据补建流程实例并回写BINDID
	 */
	public String perfectDatas(String dwViewId) {
		ResponseObject ro = ResponseObject.newOkResponse();
		DWModel awsdw = this.getConfigUtil().getAwsDwModel();
		DataViewModel view = awsdw.getViewById(dwViewId);
		String dataString = view.getDatagrid().getDatasource();
		// Only data sources backed by a database table qualify; the table name is the data source
		// with its "bo:" prefix removed.
		boolean isHas = DataWindowUtil.hasDBImp(super.getContext(), dataString);
		if (isHas) {
			String sql = "SELECT ID FROM "
					+ dataString.replace("bo:", "")
					+ " WHERE BINDID IS NULL OR BINDID = ''";
			List<String> ls = DBSql.getList(sql, String.class);
			try {
				String title = "";
				List<ProcessDefinition> processList  = ProcessDefCache.getInstance().getListOfProcessGroup(appId, this.processGroupId);
				ProcessDefinition processDef = null;
				// The first process definition of the group is used for every new instance; with
				// none, an error is returned before any row is changed.
				if(null==processList || processList.size()<=0){
					return ro.err(I18nRes.findValue("_bpm.platform","流程模型不存在")).toString();
				}else{
					processDef = processList.get(0);
				}
				// The title is worked out once and shared by all new instances: a quick-start
				// process with a default title script gets the script's result.
				if (title.equals("") && processDef.isQuickStart()
						&& !"".equals(processDef.getDefaultInstanceTitle())) {
					title = SDK.getRuleAPI()
							.executeAtScript(
									processDef.getDefaultInstanceTitle(),
									this.getContext());
				}
				// With no default title, the title becomes the localized data-view label, then "["
				// plus the group name plus "](" plus the current time as yyyy-MM-dd HH:mm:ss and
				// ")".
				if ("".equals(processDef.getDefaultInstanceTitle())) {
					Date date = new Date();
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					String time = sdf.format(date);
					title += "](" + time + ")";
					title = I18nRes.findValue("_bpm.platform", "数据视图") + "["
							+ processDef.getProcessGroupName() + title;
				}
				String tableName = dataString.replace("bo:", "");
				StringBuffer insql = new StringBuffer();
				insql.append("UPDATE ").append(tableName)
						.append(" SET BINDID =? WHERE ID =?");
				// Each unbound row gets its own new process instance owned by the current user,
				// and its BINDID is set to that instance id.
				for (String id : ls) {
					ProcessInstance p = SDK.getProcessAPI()
							.createProcessInstance(processDef.getId(),
									this.getContext().getUID(), title);
					DBSql.update(insql.toString(), new Object[] { p.getId(),
							id });
				}
			} catch (AWSDataAccessException awse) {
				// A data access failure ends the loop with an error response; rows handled before
				// it keep the BINDID already written.
				return ro.err(I18nRes.findValue("_bpm.platform", "数据错误请检查"))
						.toString();
			}
			return ro.toString();
		} else {
			return ro.err(I18nRes.findValue("_bpm.platform", "没有可修复的数据")).toString();
		}
	}
}
