/*
 * Builds the HTML page that renders a data window view in the portal, choosing a mobile or desktop
 * template. The constructor settles the app id, then getPortalWeb loads the data window from
 * DWCache and applies URL-driven hiding through buildUrlUI. It also applies print-mode changes,
 * checks access and fills a macro map that HtmlPageTemplate merges into the page. getImportJS and
 * initWeixinTicket decide which script tags go into the page, depending on client type, report
 * type and grid version. The app id held by the instance is the fallback whenever a request
 * carries no appId parameter.
 */
package com.evvalio.bpms.dw.exec.web;

import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.dw.design.cache.DWCache;
import com.evvalio.bpms.dw.design.dao.AWSDWDaoFactory;
import com.evvalio.bpms.dw.design.event.DataWindowEvent;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.security.SecurityAcUtil;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.AbstractDataGrid;
import com.evvalio.bpms.dw.exec.component.Column;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.component.DataWindow;
import com.evvalio.bpms.dw.exec.component.Searcher;
import com.evvalio.bpms.dw.exec.component.Toolbar;
import com.evvalio.bpms.dw.exec.config.ConfigUtil;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.server.mvc.WebParams;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Page builder bound to one user context; every lookup goes through getContext() and the app id
 * fixed in the constructor.
 */
public class SysDWPortalWeb extends ActionWeb {
	/**
	 * Ready-made hidden input holding the session id, put into the page under the "sid" macro.
	 */
	private String _sid;
	/**
	 * App id used when a request does not name one; set once in the constructor.
	 */
	private String appId;

	/**
	 * Resolves the app id up front: an explicit appId wins, otherwise it is read from the model of
	 * the given view id.
	 */
	public SysDWPortalWeb(UserContext user,String dwViewId,String appId) {
		super(user);
		this._sid="<input type=\"hidden\" id=\"sid\" name=\"sid\" value=\""+user.getSessionId()+"\"/>";
		
		// With no appId, the view id must be at least 10 characters long, or an illegal-argument
		// exception is thrown before any cache lookup.
		if(UtilString.isEmpty(appId)){
			if ((dwViewId == null) || (dwViewId.length() < 10)) {
				throw new AWSIllegalArgumentException(I18nRes.findValue("_bpm.portal", "未获得正确的")+"appId");
			}
			// A view id that DWCache does not know leads to a not-found exception, so the instance
			// never holds a null app id from this path.
			DWModel viewModel = DWCache.getInstance().getModelByDwViewId(dwViewId);
			if(viewModel==null){
				throw new AWSObjectNotFindException(I18nRes.findValue("_bpm.portal","指定视图窗口已不存在请检查配置"));
			}
			
			this.appId = viewModel.getAppId();
		}else{
			this.appId = appId;
		}
	}

	/**
	 * Renders the multi-header dialog page, passing the header rule into the template as MRule.
	 */
	public static String openMultiHeader(String value) {
		Map<String, Object> macroLibraries;
		macroLibraries = new HashMap<String, Object>();
		// An empty value becomes the JSON empty array "[]"; otherwise the escaped input is
		// unescaped first, so callers send it escaped.
		macroLibraries.put("MRule",  UtilString.isEmpty(value)?"[]":JavascriptEscape.unescape(value));

		return HtmlPageTemplate.merge("_bpm.portal", "client.dw.multiHeader.htm", macroLibraries);
	}

	public String getPortalWeb(String dwViewId, String processGroupId, String condition,String st) {
		// Convenience overloads fill the missing arguments with an empty backUrl and false for
		// print and every hide flag.
		return getPortalWeb(dwViewId, processGroupId, condition, st, "", false);
	}

	public String getPortalWeb(String dwViewId, String processGroupId, String condition,String st,String backUrl) {
		return getPortalWeb(dwViewId, processGroupId, condition, st,  backUrl, false);
	}

	public String getPortalWeb(String dwViewId, String processGroupId, String condition,String st,String backUrl, boolean print) {	
		return getPortalWeb(dwViewId, processGroupId, condition, st,backUrl, print, false, false, false,false);
	}
	
    /**
     * Packs positional arguments into a WebParams map so the RequestParams version does all the
     * work; booleans travel as "true"/"false" strings.
     */
    @Deprecated
	public String getPortalWeb(String dwViewId, String processGroupId, String condition, String st,String backUrl, boolean print, boolean hideSearcher,
			boolean hideToolbar, boolean hideTitle,boolean hideTab) {
    	Map<String,String> mp = new HashMap<String,String>();
    	mp.put("dwViewId", dwViewId);
    	mp.put("processGroupId", processGroupId);
    	mp.put("condition", condition);
    	mp.put("st", st);
    	mp.put("backUrl", backUrl);
    	mp.put("print", String.valueOf(print));
    	mp.put("hideSearcher", String.valueOf(hideSearcher));
    	mp.put("hideToolbar", String.valueOf(hideToolbar));
    	mp.put("hideTitle", String.valueOf(hideTitle));
    	mp.put("hideTab", String.valueOf(hideTab));
    	// Keys must match the names read back in getPortalWeb(RequestParams), or the value is
    	// lost.
    	RequestParams rp = new WebParams(mp);    	
		return getPortalWeb(rp);
	}
    
	/**
	 * Main entry point: validates the model and access, adjusts the data window for URL flags and
	 * printing, and merges everything into the portal template.
	 */
	public String getPortalWeb(RequestParams params) {		
		// 获取参数
		String processGroupId = params.get("processGroupId");
		String condition = params.get("condition");
		String st = params.get("st");
		String backUrl = params.get("backUrl");
		boolean print = params.getBoolean("print");
		boolean hideSearcher = params.getBoolean("hideSearcher");
		boolean hideToolbar = params.getBoolean("hideToolbar");
		boolean hideTitle = params.getBoolean("hideTitle");
		boolean hideTab = params.getBoolean("hideTab");
		String dwViewId = params.get("dwViewId");
		// A per-request appId overrides the instance's app id.
		String appId = UtilString.isEmpty(params.get("appId"))?this.appId:params.get("appId");
		
		Map<String, Object> macroLibraries = new HashMap<String, Object>();		
		// 获取是否为新版本DW
		boolean isNewGridForDw = DataWindowUtil.isNewGridForDW();
		// 确定DW模型是否存在
		File xmlfile = AWSDWDaoFactory.createAwsDw().getModelFile(appId, processGroupId);
		// The model file for the app and process group must be readable; otherwise a not-found
		// exception is raised before anything is loaded.
		if (!xmlfile.canRead()) {
			throw new AWSObjectNotFindException(I18nRes.findValue("_bpm.portal", "DW模型未找到")+"。dwDefId："+dwViewId);
		}
		
		// 对权限以外的视图排查后不显示
		ConfigUtil cu = null;
		try {
			// Errors while building ConfigUtil are only printed, and the access check below runs
			// on cu.
			cu=new ConfigUtil(getContext(), DWCache.getInstance().getListByApp(appId).get(processGroupId));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Throws when no view is left once access-controlled views are left out.
		if(!cu.isHaveViewsExceptAc()) {
			throw new AWSForbiddenException(I18nRes.findValue("_bpm.portal","没有可访问的内容请检查配置"));
		}
		// 加载dw模型
		DataWindow dw = DWCache.getInstance().getAwsdwView(getContext(), appId, processGroupId, dwViewId);
		
		
		// urlConfig is attached to the data window's extend params before buildUrlUI runs, because
		// buildUrlUI casts and writes into this same map for the xpages flag.
		Map<String, Object> urlConfig = new HashMap<String, Object>();
		dw.getExtendParams().put("urlConfig", urlConfig); 
		
		// 从新构建屏蔽后的ui
		JSONObject urlParam = new JSONObject();
		// The map nests urlParam under the key "urlConfig"; urlParam is also serialised into the
		// page later as the urlParam macro.
		urlConfig.put("urlConfig", urlParam);
		buildUrlUI(dw, urlParam, hideSearcher, hideToolbar, hideTitle,hideTab,st);
		
			
		// 去掉附加组件
		if (print) {
			// Print mode hides the toolbar, title and searcher and clears the user extend
			// behaviors, so the page shows only the data.
			dw.setPrinting(true);
			dw.getDefaultView().getToolbar().setIsShow(false);
			dw.getTitle().setIsShow(false);
			dw.setUserExtendBehaviors(new HashMap<>());
			DataView dv = dw.getDefaultView();
			dv.getSearcher().setIsShow(false);
			HashMap extendParams = dw.getDefaultView().getDatagrid().getExtendParams();
			JSONObject cond = null;
			if (!UtilString.isEmpty(condition)) {
				cond = JSONObject.parseObject(condition);
			}
			extendParams.put("condition", cond);
	
			// pageNow must be present and numeric in the request, since Integer.parseInt throws on
			// a missing or non-numeric value.
			String pageNow = DispatcherRequest.getContext().getExchange().getParameters().get("pageNow");
	
			extendParams.put("pageNow", Integer.parseInt(pageNow));
			
			
			String printConfigStr = DispatcherRequest.getContext().getExchange().getParameters().get("printConfig");
			
			JSONObject printConfig = null;
			
			// printConfig is optional; without it the per-column print adjustments below are
			// skipped.
			if(UtilString.isNotEmpty(printConfigStr)) {
				printConfig = JSONObject.parseObject(printConfigStr);
				extendParams.put("printConfig", printConfig);
			}
			
			// 报表打印时表格左对齐
			if(dw.getDwType()==2 && dv.getDwReportType()==1) {
				// For a report of type 2 with report type 1, the escaped JSON settings are
				// unescaped, tableAlign is set to left and the result is escaped again, so the
				// stored format stays the same.
				JSONObject set = JSONObject.parseObject(JavascriptEscape.unescape(dv.getReportSetting()));
				set.put("tableAlign", "left");
				dv.setReportSetting(JavascriptEscape.escape(set.toJSONString()));
			}
			
			// 取消行为、勾选框及表头排序，调整列字体
			AbstractDataGrid dg = dv.getDatagrid();
			// Clears row behaviors and the checkbox column so clicks on the printout do nothing.
			dg.setBehaviorConfig("");
			dg.setRefBehaviorId("");
			dg.setAutoSearch(true);
			dg.setBehaviorConfig("");
			dg.setBehaviorTarget("");
			dg.setShowCheckBox(false);
			
			// Columns are read by integer keys 0 to size-1, so the column map is expected to be
			// keyed by position.
			if(printConfig != null) {
				
				Map columns = dg.getColumns();
				int size = columns.size();
				
				for(int i=0;i<size;i++) {
					Column column = (Column) columns.get(i);
					column.setColBehaviorTarget("");
					column.setColRefBehaviorId("");
					column.setTableheadsort(false);
					// Font size is printConfig's fontSize plus "px", for example 12 becomes
					// "12px"; a missing fontSize gives "nullpx".
					column.setFontSize(printConfig.getString("fontSize") + "px");
				}
			}
			
			// Print mode always switches the default view to the LayoutF layout class.
			dw.getDefaultView().getLayout().setClassName("com.evvalio.bpms.dw.exec.layout.LayoutF");
		}
		// 获取DW模型
		DWModel dwModel = DWCache.getInstance().getModel(appId, processGroupId);
		// A model with no data views is treated as a configuration error.
		if (dwModel.getDataView().size() < 1) {
			throw new AWSForbiddenException(I18nRes.findValue("_bpm.portal", "DW模型配置文件校验错误请检查配置"));
		}
		
		if ((dw == null)) {
			throw new AWSForbiddenException(I18nRes.findValue("_bpm.portal", "无法查看该视图的内容请检查配置"));
		}

		// 判断用户是否有权访问
		String isUserOk = DataWindowEvent.executeBeforeLoadEvent(getContext(), dw.getDefaultView().getDatagrid().getEvent(), dw.getDefaultView());
		// The before-load event can veto display; only the exact string "false" blocks access.
		if ("false".equals(isUserOk)) {
			throw new AWSForbiddenException(I18nRes.findValue("_bpm.portal", "当前用户没有权限访问请检查配置"));
		}
		
		// 隐藏视图链接
		if (!UtilString.isEmpty(backUrl) && !backUrl.equals("[]")) {
			// A back link other than the empty JSON array hides the link-view switch in the title.
			dw.getTitle().setIsShowLinkView(false);

		}
		// 取dw目录写到页面上
		String content = dw.toString(condition);
		// DW的视图类型
		String viewType = dw.getDefaultView().getLayout().getClassName();

		// viewSpecies is "1" by default, "2" for the to-do view category and empty for the done
		// view category.
		String viewSpecies = "1";
		String viewCategory = dw.getDefaultView().getCategory();
		if (viewCategory.equals("我的待办视图")) {
			viewSpecies = "2";
		} else if (viewCategory.equals("我的已办视图")) {
			viewSpecies = "";
		}
		// 是否是编辑器配置的流程
		int engineType = ProcessDefCache.getInstance().getEngineType(processGroupId);
		String dataSourceType = "";
		String boName = "";
		String viewName = dw.getDefaultView().getLabel();
		// dwViewId is replaced by the resolved default view's id, so the page gets the view
		// actually shown, which may differ from the requested one.
		dwViewId = dw.getDefaultView().getId();
		AbstractDataGrid defaultDatagrid = dw.getDefaultView().getDatagrid();
		dataSourceType = defaultDatagrid.getDataSource();
		// A data source containing "bo" is a BO source with its name after "bo:", for example
		// "bo:ORDER" gives boName "ORDER"; any other non-empty source is "sql", and an empty one
		// is "bo".
		if (!dataSourceType.equals("")) {
			if (dataSourceType.indexOf("bo") > -1) {
				boName = dataSourceType.replace("bo:", "");
				dataSourceType = "bo";
			} else {
				dataSourceType = "sql";
			}
		} else {
			dataSourceType = "bo";
		}
		// 用户个性化配置
		SysDWUserProfile userProfile = new SysDWUserProfile(getContext());
		// The user profile HTML also writes into macroLibraries, so it has to run before the page
		// is merged.
		String userProfileHtml = userProfile.getUserProfileHtml(appId,dw, dwViewId, defaultDatagrid, macroLibraries);

		//用户模板的调整屏蔽
		if(DataWindowUtil.isMobile(getContext()) && dwModel.getDwType()!=2) {
			// On mobile the profile block is dropped except for reports (dwType 2).
			userProfileHtml="";			
		}
		
		String behaviorConfig;
		JSONObject joTarget = new JSONObject();
		// The grid's own target is the default; a non-empty target in the escaped behaviorConfig
		// JSON overrides it.
		String target = defaultDatagrid.getBehaviorTarget();
		behaviorConfig = defaultDatagrid.getBehaviorConfig();
		if (UtilString.isNotEmpty(behaviorConfig)) {
			JSONObject json = JSONObject.parseObject(JavascriptEscape.unescape(behaviorConfig));
			target = UtilString.isEmpty(json.getString("target")) ? target : json.getString("target");
		}
		// Each target puts its size options into joTarget with quotes removed, for example a width
		// of "'800'" becomes "800".
		switch (target) {
		case "dialog":
			joTarget.put("w", defaultDatagrid.getTargetParams().get("width").replaceAll("'", ""));
			joTarget.put("h", defaultDatagrid.getTargetParams().get("height").replaceAll("'", ""));
			break;
		case "side":
			joTarget.put("sw", defaultDatagrid.getTargetParams().get("swidth").replaceAll("'", ""));
			joTarget.put("m", defaultDatagrid.getTargetParams().get("isMask"));
			break;
		case "inner":
			// The inner target stores iheight under the same "sw" key the side target uses.
			joTarget.put("sw", defaultDatagrid.getTargetParams().get("iheight").replaceAll("'", ""));
			break;
		}
		joTarget.put("target", target);

		String processDefid = "";
		List<ProcessDefinition> processList = ProcessDefCache.getInstance().getListOfGroupIdAndDependencies(appId, processGroupId);
		// With no process definitions, non-report windows return a not-found page rather than
		// throwing; reports go on with an empty processDefid.
		if ((null == processList) || (processList.size()<=0)) {
			// 报表不需要查找流程
			if(dwModel.getDwType() != 2 ) {
				return AlertWindow.getNotFoundMessagePage(I18nRes.findValue("_bpm.portal", "流程模型未找到"), "[processGroupId=" + processGroupId + "]");
			}
		} else {
			// The first definition in the group list supplies processDefid.
			ProcessDefinition pdef = processList.get(0);
			processDefid = pdef.getId();
		}
		boolean isBoForm = true;
		if (!UtilString.isEmpty(defaultDatagrid.getDataSource()) && (defaultDatagrid.getDataSource().toUpperCase().indexOf("")==-1) && engineType ==1) {
			isBoForm = false;
		}
		// trackOpenStyle is read from the app's properties and passed through unchanged.
		String trackOpenStyle = SDK.getAppAPI().getProperty("_bpm.portal", "trackOpenStyle");

		macroLibraries.put("importLink", getImportJS(isNewGridForDw,dw.getDefaultView()));
		macroLibraries.put("userProfileHtml", userProfileHtml);
		macroLibraries.put("sessionId", getContext().getSessionId());
		// Row heights of 25 or at most 15 add no style; otherwise vertical padding is (height -
		// 16) / 2, for example 31 gives "padding:7px 5px".
		macroLibraries.put("defalutHeight", ((defaultDatagrid.getRowDefHeight() == 25) || (defaultDatagrid.getRowDefHeight() <= 15)) ? "" : "<style> td div.pq-td-div{padding:" + ((defaultDatagrid.getRowDefHeight() - 16) / 2) + "px 5px;}</style>");

		macroLibraries.put("appId", appId);
		macroLibraries.put("processGroupName", dwModel.getProcessGroupName());
		macroLibraries.put("processGroupId", processGroupId);
		macroLibraries.put("processDefid", processDefid);
		macroLibraries.put("activityDefid", "");
		macroLibraries.put("boId", "");
		macroLibraries.put("dwType", dwModel.getDwType());
		
		macroLibraries.put("dwReportType", dw.getDefaultView().getDwReportType());
		macroLibraries.put("dataBaseType", AWSServerConf.getDatabaseProvider());
		macroLibraries.put("boName", boName);
		macroLibraries.put("dwId", dwModel.getId());
		macroLibraries.put("dwViewId", dwViewId);
		macroLibraries.put("sid", _sid);
		macroLibraries.put("uid", getContext().getUID());
		macroLibraries.put("content", content);
		macroLibraries.put("viewSpecies", viewSpecies);
		macroLibraries.put("engineType", engineType);
		macroLibraries.put("viewType", viewType);
		macroLibraries.put("viewName", viewName);
		
		// DW新模式相关
		macroLibraries.put("urlParam", urlParam.toJSONString());

		// ... 移动端待办使用到
		macroLibraries.put("datasourcetype", dataSourceType);
		macroLibraries.put("isBoForm", isBoForm);
		macroLibraries.put("DWcustomSet", defaultDatagrid.isCustomSet());// bo模式下是否自定义列设置
		macroLibraries.put("dsearch", dw.getDefaultView().getSearcher().getDefaultSerch());//SearchFormTab
		macroLibraries.put("dTarget", joTarget.toString());
		macroLibraries.put("title", defaultDatagrid.getTargetParams().get("title"));// 接口打开主页title
		macroLibraries.put("trackOpenStyle", trackOpenStyle);

		// The view's escaped user JS is unescaped; for a non-table list mode with a style, that
		// style is appended as a style block.
		String userExtendJs = JavascriptEscape.unescape(dw.getDefaultView().getUserExtendJs());
		JSONObject con = DataWindowUtil.getModeConfig(dw.getDefaultView().getDataParams());
		if(con !=null) {
			// The mode config is picked per client, mobile or pc, and is expected to carry a type.
			JSONObject listconfig = con.getJSONObject(getContext().isMobileClient() ? "mobile" : "pc");			
			if(!listconfig.getString("type").equals("table") && UtilString.isNotEmpty(listconfig.getString("style"))) {
				userExtendJs +="<style>\n" + listconfig.getString("style") +"\n</style>";
			}
		}		
		macroLibraries.put("userExtendJs", userExtendJs);		
		macroLibraries.put("isLike", dw.getDefaultView().getSearcher().isLike());
		// backUrl and condition are parsed and serialised again with BrowserSecure, which escapes
		// HTML-sensitive characters before they go into the script; an empty condition becomes the
		// JS literal ''.
		macroLibraries.put("backUrl", UtilString.isEmpty(backUrl) ? "[]" : JSON.toJSONString(JSON.parse(backUrl), SerializerFeature.BrowserSecure));
		macroLibraries.put("urlCondition", UtilString.isEmpty(condition)? "''" :JSON.toJSONString(JSON.parse(condition), SerializerFeature.BrowserSecure));

		// 导出判断
		String showExportInfo = "";
		String showUseShowRule = "none;"; 
		// Only reports affect these flags: report type 3 hides export info, and other reports
		// reveal the show-rule option when any shown column has a showRule.
		if (dwModel.getDwType() == 2) {
			int dwReportType = dw.getDefaultView().getDwReportType();
			if (dwReportType == 3) {
				showExportInfo = "none";
			} else {
				List<Column> list = defaultDatagrid.getListShowColumns();
				for (Column c:list) {
					if (!UtilString.isEmpty(c.getShowRule())) {
						showUseShowRule = "";
						break;
					}
				}
			}
		}
		
		macroLibraries.put("showExportInfo", showExportInfo);
		macroLibraries.put("showUseShowRule", showUseShowRule);
		
		// The search is logged with the condition before the page is rendered.
		DataWindowUtil.setSearchDataLog(getContext(), dwModel.getDwType(), dwViewId, condition, dwModel.getTitle().getLabel());
		
		macroLibraries.put("isMobile", getContext().isMobileClient());
		
		
		// Mobile clients get the mobile template; the macro map is the same in both cases.
		if (DataWindowUtil.isMobile(getContext())) {
			return HtmlPageTemplate.merge("_bpm.portal", "client.dw.portal.mobile.htm", macroLibraries);
		} else {
			return HtmlPageTemplate.merge("_bpm.portal", "client.dw.portal.htm", macroLibraries);
		}
	}


	/**
	 * 初始化DW新模式及DW报表的URLUI
	 * @param dw
	 */
	private void buildUrlUI(DataWindow dw,JSONObject urlParam,boolean hideSearcher,boolean hideToolbar,boolean hideTitle,boolean hideTab,String st) {
		// 过滤搜索栏
		if (hideSearcher) {
			// Each hide flag is recorded in urlParam and applied to the component, so the client
			// sees the same choices the server used.
			urlParam.put("hideSearcher", true);
			dw.getDefaultView().getSearcher().setIsShow(false);
		}
		// 过滤工具栏
		if (hideToolbar) {
			urlParam.put("hideToolbar", true);
			dw.getDefaultView().getToolbar().setIsShow(false);
		}
		
		// Hiding tabs turns off the title's link view, and hideTitle then hides the whole title.
		if(hideTab) {
			urlParam.put("hideTab", true);
			dw.getTitle().setIsShowLinkView(false);

			if(hideTitle) {
				urlParam.put("hideTitle", true);
				dw.getTitle().setIsShow(false);
			}
		} else {
			// 判断title 其中AC验证不贴片
			// 针对多视图的情况
			if (hideTitle) {
				// Without hideTab, hideTitle depends on how many views are visible and pass the
				// access check.
				urlParam.put("hideTitle", true);
				HashMap views = dw.getViews();
				// Counting stops once it passes 1, since only one view versus several matters.
				int count = 0;
				for (int j = 0; j < views.size(); ++j) {
					DataView v = (DataView) views.get(j);
					if (v.getIsShow() && SecurityAcUtil.checkAC(getContext(), v)) {
						count++;
						if (count > 1)
							break;
					}
				}
		
				// With several accessible views only the title text is hidden, so the tabs stay
				// usable; with one the title is hidden entirely.
				if (count > 1) {
					dw.getTitle().setShowText(false);
				} else {
					// 针对单视图
					dw.getTitle().setIsShow(false);
				}
			}
		}

		
		// st "0" hides the title; any other non-empty st is parsed as JSON.
		if("0".equals(st)) {
			urlParam.put("st", "0");
			dw.getTitle().setIsShow(false);
		} else if(UtilString.isNotEmpty(st)) {
			JSONObject config = null;
			try {
				// st that is not valid JSON is ignored, and urlParam then gets no "st" key.
				config =  JSONObject.parseObject(st);
				urlParam.put("st", config);
			} catch(Exception e) {

			}
			// A "t" of "xpages", in any letter case, sets the xpages flag in the urlConfig map
			// that getPortalWeb attached earlier.
			if (config != null && config.containsKey("t") && "xpages".equals(config.getString("t").toLowerCase())) {
				((HashMap<String,Object>) dw.getExtendParams().get("urlConfig")).put("xpages", true);
			}
		}
	}

	/**
	 * Lists the component ids of every view in the data window as key=value pairs.
	 */
	public String getRemainView(String processGroupName, String dwViewId, String processGroupId) {

		StringBuffer returnDwViewId = new StringBuffer();
		DataWindow dw = DWCache.getInstance().getAwsdwView(getContext(), appId, processGroupId, dwViewId);
		Map<String, Object> macroLibraries = new HashMap();
		// A data window missing from the cache gives a not-found page naming the view and group
		// ids.
		if (dw == null) {
			String models = "[dwViewId=" + dwViewId + "][processGroupId=" + processGroupId + "]";
			return AlertWindow.getNotFoundMessagePage(I18nRes.findValue("_bpm.portal", "DW模型未找到"), models);
		}
		HashMap views = dw.getViews();
		if (views.size() > 0) {
			// Each view adds its view, toolbar, searcher and grid ids; nothing separates one
			// view's entry from the next.
			for (Iterator it = views.keySet().iterator(); it.hasNext();) {
				DataView viewVal = (DataView) views.get(it.next());
				String dwViewId1 = viewVal.getId();
				Toolbar toolbar = viewVal.getToolbar();
				String toolbarId = toolbar.getId();
				AbstractDataGrid dateGrid = viewVal.getDatagrid();
				String dategridId = dateGrid.getId();
				Searcher searcher = viewVal.getSearcher();
				String searcherId = searcher.getId();
				// An empty view map gives an empty string.
				returnDwViewId.append("dwViewId=").append(dwViewId1).append(",").append("toolBarId=").append(toolbarId).append(",").append("searcherId=").append(searcherId).append(",").append("dataGridId=").append(dategridId);
			}
		}
		return returnDwViewId.toString();
	}

	/**
	 * 获取自定义树图HTML
	 * 
	 * @param dwViewId
	 * @return
	 */
	public String getCustomTreeHtml(String dwViewId) {
		// Only the session id goes to the custom tree template.
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sessionId", getContext().getSessionId());
		return HtmlPageTemplate.merge("_bpm.portal", "client.dw.customTree.htm", macroLibraries);
	}


	/**
	 * 异步加载js
	 * 
	 */
	private String getImportJS(boolean isNewGrid,DataView defaultView) {
		// apiJS collects the client SDK script tags picked by DataWindowUtil's client checks.
		StringBuilder apiJS = new StringBuilder();
		//钉钉jsApi
		if(DataWindowUtil.isDingDing()) {
			// Both SDK checks run on their own, so both tags can be added.
			apiJS.append("<script src=\"https://g.alicdn.com/dingding/dingtalk-jsapi/2.7.13/dingtalk.open.js\"></script>").append("\n");
		} 
	
		//飞书jssdk
		if(DataWindowUtil.isFeishu()) {
			apiJS.append("<script src=\"https://s3.pstatp.com/toutiao/tmajssdk/jssdk.js\"></script>").append("\n");
		}
		//移动端jsapi加载
		if(DataWindowUtil.isMobile(getContext())) {
			// The mobile branch builds its own script list, adding pagination for reports, charts
			// for report type 3, and list and calendar scripts otherwise.
			StringBuilder importLink = new StringBuilder();
			//报表移动端需要分页相关才需要加载该尺
			if(defaultView.getDw().getDwType() == 2) {
				importLink.append("<script src=\"../commons/js/jquery/scripts/ui/awsui.pagination.js\"></script>");
				if(defaultView.getDwReportType()==3) {
					importLink.append("\n<script type=\"text/javascript\" src=\"../commons/js/jquery/scripts/ui/echarts/echarts.min.js\"></script>\n"
							+ "<script type=\"text/javascript\" src=\"../apps/_bpm.portal/js/client.dw.report.chart.js\"></script>");
				}	
			} else {
				// 移动端的listTable的js单独加载
				importLink.append("<script type=\"text/javascript\" src=\"../apps/_bpm.portal/js/client.dw.dataList.js\"></script>");
				importLink.append("<script type=\"text/javascript\" src=\"../apps/_bpm.portal/js/client.dw.calendar.js\"></script>");
			}
			
			// The SDK tags come after the mobile scripts.
			importLink.append(apiJS);

			//微信jssdk ticket加载
			Map<String, Object> weixinParams = new HashMap();
			// For the weixin device type the ticket template is merged with the values
			// initWeixinTicket puts into weixinParams, including the hideMenuItems API list.
			if (getContext().getDeviceType().equals("weixin")) {
				JSONArray jsApiList = new JSONArray();
				jsApiList.add("hideMenuItems");
				weixinParams.put("jsApiList", jsApiList.toString());
				initWeixinTicket(getContext(), weixinParams);
				importLink.append("\n").append(HtmlPageTemplate.merge("_bpm.portal", "client.bpm.form.page.import.js.weixin.htm", weixinParams));
			} 
		return importLink.toString();	
		} else  {		
			// On desktop, card and timer list modes use the mode resource template only, without
			// the SDK tags in apiJS.
			JSONObject conf = DataWindowUtil.getModeConfig(defaultView.getDataParams());
			String pc_type = conf == null?"":conf.getJSONObject("pc").getString("type");
			// A view with no mode config has an empty type and falls through to the grid
			// resources.
			if("card".equals(pc_type) || "timer".equals(pc_type)){//如果为自定义数据窗口模式（型），则加载自定义数据窗口模式（型）资源
				return HtmlPageTemplate.merge("_bpm.portal", "client.dw.importResource.mode.htm", null);
			} else{
				// gridJs loads for non-reports and echartsJs only for chart reports (type 3); both
				// default to empty so the template always gets a value.
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("gridJs", "");
				params.put("echartsJs", "");
				if(defaultView.getDw().getDwType() == 2) {
					if(defaultView.getDwReportType()==3) {
						params.put("echartsJs", "<script type=\"text/javascript\" src=\"../commons/js/jquery/scripts/ui/echarts/echarts.min.js\"></script>\n"
							+ "<script type=\"text/javascript\" src=\"../apps/_bpm.portal/js/client.dw.report.chart.js\"></script>");
					}
				} else  {
					params.put("gridJs", "<script src=\"../commons/js/jquery/scripts/ui/aws.pqgrid.js\"></script>\n" + 
						"<script src=\"../commons/js/jquery/scripts/ui/aws.pqgrid.custom.js\"></script>");//biz
				}
				params.put("print","");
				// The print resource template is added only when the data window is printing,
				// which getPortalWeb sets before this call.
				if (defaultView.getDw().isPrinting()) {
					params.put("print", HtmlPageTemplate.merge("_bpm.portal", "client.dw.importResource.pqGrid.print.htm", null));
				}
				params.put("apiJS", apiJS);
				StringBuilder js = new StringBuilder();
				// The new-grid flag picks between the pqGrid and the older grid resource
				// templates.
				if (isNewGrid) {
					// 新版本
					js.append(HtmlPageTemplate.merge("_bpm.portal", "client.dw.importResource.pqGrid.htm", params));
		
				} else {
					// 老版本
					js.append(HtmlPageTemplate.merge("_bpm.portal", "client.dw.importResource.awsGrid.htm", params));
				}
				return js.toString();
			} 
		}
	}
	/**
	 * Fills map with jsapiTicket, and on the direct path also corpId and agentId, for the weixin
	 * import template.
	 */
	private void initWeixinTicket(UserContext context,Map<String, Object> map) {
		String jsapiTicket = "";
		boolean isWechat = true;// 为false时表示使用saas
		
		AppAPI appAPI = SDK.getAppAPI();
		// If the SaaS app is active, a token is first requested by the user's uid; a non-empty
		// result skips the direct path.
		if(appAPI.isActive("com.evvalio.apps.wechatsaas")){
			String saasAslp = "aslp://com.evvalio.apps.wechatsaas/getCorpAccessTokenByUid"; 
			Map<String, Object> params = new HashMap();
			params.put("uid", context.getUID());
			
			ResponseObject ro = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.workbench"), saasAslp, params);
			
			
			// The call counts only when the response is ok and has a jsapiTicket key; the value
			// taken is the accessToken entry.
			if (ro.isOk() && ro.containsKey("jsapiTicket")) {
				jsapiTicket = (String) ro.get("accessToken");
				if(UtilString.isNotEmpty(jsapiTicket)){
					isWechat = false;
				}
			} 
		}

		// The direct path runs when there is no SaaS app or it returned nothing usable.
		if(isWechat){
			
			// The "Cookies" header is parsed as JSON; without it corpId and agentId stay null and
			// reach the map as empty strings.
			String cookies = DispatcherRequest.getContext().getExchange().getHeader().get("Cookies");
			String corpId = null;
			String agentId = null;
			// 从用户自定cookie中提取wechat的参数
			if (cookies != null) {
				// A missing cookie value falls back to the first comma-separated entry of the
				// workbench property.
				JSONObject cookieJson = JSONObject.parseObject(cookies);
				corpId = cookieJson.getString("wechatCorpId");
				// 提取微信企业号id
				if (corpId == null || corpId.length() == 0) {
					// 取应用配置的微信企业号id
					corpId = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "wx-corpid").split(",")[0];
				}
				agentId = cookieJson.getString("wechatAgentId");
				// 提取微信企业号应用id
				if (agentId == null || agentId.length() == 0) {
					// 取应用配置的微信企业号应用id
					agentId = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "agentId").split(",")[0];
				}
			}
			// The ticket service gets the corpId and agentId found above, even when they are null.
			String aslp = "aslp://com.evvalio.apps.wechat/getJsapiTicket"; 
			Map<String, Object> params = new HashMap();
			params.put("corpId", corpId);
			params.put("agentId", agentId);
			map.put("corpId", UtilString.isEmpty(corpId) ? "" : corpId);
			map.put("agentId", UtilString.isEmpty(agentId) ? "" : agentId);
			ResponseObject ro = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.workbench"), aslp, params);
			
			
			// A failed call or one without a jsapiTicket key leaves the ticket empty.
			if (ro.isOk() && ro.containsKey("jsapiTicket")) {
				jsapiTicket = (String) ro.get("jsapiTicket");
			} 
		}
		// jsapiTicket is always put into the map, empty if no call succeeded.
		map.put("jsapiTicket", jsapiTicket);
	}
	
}
