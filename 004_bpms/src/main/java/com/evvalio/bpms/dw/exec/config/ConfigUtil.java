/*
 * Turns a stored data-window configuration (DWModel) into runtime components, and edits that
 * configuration in place. getDataWindow builds a DataWindow in two steps. First, getAllViews
 * creates one DataView per view model and fills its layout, toolbar, searcher and grid through the
 * private get…ByView builders. Then a default view is picked by shown flag, access check and
 * mobile layout. The methods share the user context, the model, the process group id taken at
 * init, the preview type handed to the grid factory, and the cached window dw, which searcher
 * parts receive. Edit methods change the model's lists directly, and only some of them persist
 * through saveOrUpdateModel.
 */
package com.evvalio.bpms.dw.exec.config;

import com.evvalio.bpms.dw.design.dao.AWSDWDaoFactory;
import com.evvalio.bpms.dw.design.event.DataWindowEvent;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.model.awsdw.DataViewModel;
import com.evvalio.bpms.dw.design.model.awsdw.TitleModel;
import com.evvalio.bpms.dw.design.model.awsdw.UserextendbehaviorModel;
import com.evvalio.bpms.dw.design.model.awsdw.UserextendbuttonModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.DataGridModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.LayoutModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.NavTreeModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.SearcherModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.ToolbarModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.datagrid.ColumnModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.datagrid.OrderGroup.OrderModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.datagrid.OrderGroupModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.searcher.ConditionModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.searcher.LikeconditionModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.searcher.XconditionModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.toolbar.ButtonModel;
import com.evvalio.bpms.dw.design.security.SecurityAcUtil;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.AbstractComponent;
import com.evvalio.bpms.dw.exec.component.AbstractDataGrid;
import com.evvalio.bpms.dw.exec.component.Button;
import com.evvalio.bpms.dw.exec.component.Column;
import com.evvalio.bpms.dw.exec.component.Condition;
import com.evvalio.bpms.dw.exec.component.DataGrid;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.component.DataWindow;
import com.evvalio.bpms.dw.exec.component.Layout;
import com.evvalio.bpms.dw.exec.component.LikeCondition;
import com.evvalio.bpms.dw.exec.component.NavTree;
import com.evvalio.bpms.dw.exec.component.Order;
import com.evvalio.bpms.dw.exec.component.OrderGroup;
import com.evvalio.bpms.dw.exec.component.Searcher;
import com.evvalio.bpms.dw.exec.component.Title;
import com.evvalio.bpms.dw.exec.component.Toolbar;
import com.evvalio.bpms.dw.exec.component.XCondition;
import com.evvalio.bpms.dw.exec.component.factory.ButtonFactory;
import com.evvalio.bpms.dw.exec.component.factory.ColumnFactory;
import com.evvalio.bpms.dw.exec.component.factory.ConditionFactory;
import com.evvalio.bpms.dw.exec.component.factory.DataGridFactory;
import com.evvalio.bpms.dw.exec.component.factory.LikeConditionFactory;
import com.evvalio.bpms.dw.exec.component.factory.SearcherFactory;
import com.evvalio.bpms.dw.exec.component.factory.TitleFactory;
import com.evvalio.bpms.dw.exec.component.factory.ToolbarFactory;
import com.evvalio.bpms.dw.exec.component.factory.XconditionFactory;
import com.evvalio.bpms.dw.exec.config.userextend.UserExtendBehavior;
import com.evvalio.bpms.dw.exec.config.userextend.UserExtendButton;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
* 配置生成工具
*/
@SuppressWarnings({"rawtypes"})
public class ConfigUtil {
	
	/** 用户操作上下文*/
	private UserContext me;
	/** 数据窗口配置   */
	private DWModel _awsdw;
	/** 流程分组id    */
	private String processGroupId = "";

	// Grid preview mode handed to DataGridFactory whenever a grid is built. It stays null until
	// setPreviewType is called, so set it before getDataWindow or any grid lookup for it to take
	// effect.
	private String previewType;
	
	public void setPreviewType(String previewType) {
		this.previewType = previewType;
	}

	// Stores the model first and then lets initDataWindowConfig replace a null model with a
	// freshly stamped one, so the getters below work on a model even when none was supplied.
	public ConfigUtil(final UserContext me,final DWModel awsdw)throws Exception,IOException{
		this._awsdw = awsdw;
		this.me = me;
		initDataWindowConfig(me,awsdw);
	}

	public DWModel getAwsDwModel(){
		return _awsdw;
	}

	// With a null model, creates a new DWModel with create and update times, and with the current
	// user's UID as creator when there is a user; processGroupId then keeps its empty default.
	// With a non-null model, only its process group id is copied into processGroupId, and _awsdw
	// is left as it was. In both cases me is replaced and the current _awsdw is returned.
	public synchronized DWModel initDataWindowConfig(final UserContext me,final DWModel awsdw) throws Exception {
		this.me = me;
		if(null == awsdw){
			_awsdw = new DWModel();
			if(me!=null){
				_awsdw.setCreateUser(me.getUID());
			}			
			if(_awsdw.getCreateTime()==null){
				_awsdw.setCreateTime(UtilDate.datetimeFormat(new Date()));
			}
			_awsdw.setUpdateTime(UtilDate.datetimeFormat(new Date()));
		}else{
			this.processGroupId = awsdw.getProcessGroupId();
		}
		return _awsdw;
	}
	
	// Window cache. It is set at the start of each getDataWindow(String) build, before any view is
	// assembled, so getAllViews and the searcher builders see the window being built. It is reset
	// to null when no view qualifies, and getViewById searches its views before falling back to
	// the model.
	private DataWindow dw;
	
	// Returns the cached window if there is one. Otherwise it builds one with the request
	// "default", which picks the highest-indexed usable view.
	public DataWindow getDataWindow(){
		if(dw != null){
			return dw;
		}
		return getDataWindow("default");		
	}
	
	/**
     * 获取数据窗口views和searcher、datagrid等信息
     * 移动端跳过LayoutC布局的视图
     * id='' 取默认视图
     * id='default' 取首个可获取的视图
     * id='xxxxViewId' 取指定id视图
     * @return
     */
	public DataWindow getDataWindow(String defaultDwId){
		// Walks the views map (Integer keys 0..n-1 in model order) from the highest key down. A
		// view is usable when it is shown, passes SecurityAcUtil.checkAC and, on mobile, is not
		// laid out with LayoutC. Each usable view replaces the candidate, and the walk stops on a
		// match. Example with A (default), B and C usable at keys 0, 1, 2: "default" stops at C,
		// "" passes C and B and stops at A, and "B" stops at B. With no default-flagged view, ""
		// ends on the lowest usable key.
		DataView view = null;
		//数据窗信息
		DataWindow dw = this.dw = new DataWindow(me,_awsdw.getAppId());
		//数据视图
		HashMap views = this.getAllViews();
		//默认视图
		
		for(int i=views.size()-1;i>-1;i--){
			DataView tempView = (DataView)views.get(i);
			if(tempView.getIsShow()){
				if(!SecurityAcUtil.checkAC(me, tempView)){
					// A requested view the user may not access turns the request into "", so the
					// walk falls back to the default-flagged view. If B in the example above is
					// denied, "B" yields A.
					if(defaultDwId.equals(tempView.getId())){
						defaultDwId = "";						
					}
					continue;
				}
				// On mobile, LayoutC views are skipped without changing the request, so a
				// requested LayoutC view falls through to the lowest-keyed usable view.
				if(DataWindowUtil.isMobile(me) && tempView.getLayout().getClassName().equals("com.evvalio.bpms.dw.exec.layout.LayoutC")){
					continue;
				}
				view = tempView;				
				if(defaultDwId.equals("default") || (defaultDwId.equals("") && tempView.isDefault()) || defaultDwId.equals(tempView.getId())){
					break;
				}
			}
		}
		// No usable view: the cache is cleared so the next getDataWindow() call rebuilds instead
		// of returning a half-filled window.
		if(view==null){
			this.dw = null;
			return null;
		}
		
		// The whole views map and the chosen view go onto the window. The metadata is read through
		// the getters below, which fall back to "" on error.
		dw.setId(this.getAwsDwModel().getId());
		Title t = this.getTitle();
		dw.setTitle(t);
		dw.setViews(views);
		dw.setDefaultView(view);
		dw.setUserExtendBehaviors(this.getUserExtendBehaviors());
		dw.setUserExtendButtons(this.getUserExtendButtons());
		dw.setAppId(_awsdw.getAppId());
		dw.setDwType(_awsdw.getDwType());
		dw.setProcessAdministrator(_awsdw.getProcessAdministrator());
		dw.setCategoryName(_awsdw.getCategoryName());
		dw.setCreateUser(this.getCreateUser());
		dw.setProcessGroupId(this.getProcessGroupId());
		dw.setCreateTime(this.getCreateTime());
		dw.setUpdateTime(this.getUpdateTime());
		return dw;
	}

	/**
	* 获取appId
	*/
	public String getAppId(){
		// Getters in this group print any exception to stderr and return "" instead of throwing.
		try{
			return _awsdw.getAppId();
		}catch(Exception e){
			e.printStackTrace(System.err);
			return "";
		}
	}

	/**
	* 获取流程分组名称
	*/
	public String getProcessGroupName(){
		try{
			DWModel awsDwModel = this.getAwsDwModel();
			return awsDwModel.getProcessGroupName();
		}catch(Exception e){
			e.printStackTrace(System.err);
			return "";
		}
	}

	/**
	* 获取流程分组id
	*/
	public String getProcessGroupId(){
		try{
			DWModel awsDwModel = this.getAwsDwModel();
			return awsDwModel.getProcessGroupId();
		}catch(Exception e){
			e.printStackTrace(System.err);
			return "";
		}
	}

	/**
	* 修改流程分组名称
	*/
	public synchronized boolean updateProcessGroupName(final String newName){
		// The new name is passed through DataWindowUtil.convertProcessGroupId before it is stored.
		// The string returned by saveOrUpdateModel is not inspected, so true only means no
		// exception occurred.
		try{
			DWModel awsdw = this.getAwsDwModel();			
			awsdw.setProcessGroupName(DataWindowUtil.convertProcessGroupId(newName));
			this.saveOrUpdateModel(awsdw);			
			return true;			
		}catch(Exception e){
			e.printStackTrace(System.err);
			return false;
		}
	}

	/**
	* 获取创建人
	*/
	public String getCreateUser(){
		try{
			DWModel awsdw = this.getAwsDwModel();
			return awsdw.getCreateUser();
		}catch(Exception e){
			e.printStackTrace(System.err);
			return "";
		}
	}

	public String getCreateTime(){
		try{
			DWModel awsdw = this.getAwsDwModel();
			return awsdw.getCreateTime();
		}catch(Exception e){
			e.printStackTrace(System.err);
			return "";
		}
	}

	public String getUpdateTime(){
		try{
			DWModel awsdw = this.getAwsDwModel();
			return awsdw.getUpdateTime();
		}catch(Exception e){
			e.printStackTrace(System.err);
			return "";
		}
	}

	/**
	* 获取标题栏
	*/
	public Title getTitle(){
		// Returns null when the model has no title. Otherwise the factory builds the Title, and
		// id, label, extend code, event and app id are copied onto it. On an exception, the Title
		// as far as built is returned, or null if the factory failed.
		Title t = null;
		try{
			DWModel awsdw = this.getAwsDwModel();
			if(awsdw.getTitle() == null) return t;

			t = TitleFactory.createModel(me,awsdw);
			t.setId(awsdw.getTitle().getId());
			t.setLabel(awsdw.getTitle().getLabel());
			t.setExtendCode(awsdw.getTitle().getExtendcode());
			t.setEvent(awsdw.getTitle().getEvent());
			t.setAppId(this.getAppId());
		}catch(Exception e){
			e.printStackTrace(System.err);
		}
		return t;
	}

	/**
	* 通过id获取布局
	* @param dwViewId
	* @return
	*/
	public Layout getLayoutByDwViewId(String dwViewId){
		// Scans the view models in order and builds a Layout from the first one whose id equals
		// dwViewId. Returns null when no id matches, or when an exception occurs (the exception is
		// printed).
		Layout l = null;
		try{
			List<DataViewModel> views = this.getAwsDwModel().getDataView();
			for(int i=0;i<views.size();i++){
				if(views.get(i).getId().equals(dwViewId)){
					l = new Layout(me);
					l.setId(views.get(i).getLayout().getId());
					l.setLabel(views.get(i).getLayout().getLabel());
					l.setClassName(views.get(i).getLayout().getClassname());
					l.setDwViewId(views.get(i).getId());
					l.setProcessGroupId(this.processGroupId);
					l.setAppId(this.getAppId());
					break;
				}
			}
		}catch(Exception e){
			e.printStackTrace(System.err);
		}
		return l;
	}

	/**
	* 通过xml数据获取布局
	* @return
	*/
	private Layout getLayoutByView(DataViewModel view){
		// Same mapping as getLayoutByDwViewId, but for a view model already in hand. There is no
		// try block, so a view without a layout model throws to the caller.
		Layout l = new Layout(me);
		l.setId(view.getLayout().getId());
		l.setLabel(view.getLayout().getLabel());
		l.setClassName(view.getLayout().getClassname());
		l.setDwViewId(view.getId());
		l.setProcessGroupId(this.processGroupId);
		l.setAppId(this.getAppId());
		return l;
	}

	/**
	* 判断是否有视图
	* @return
	*/
	public boolean isHaveViewsExceptAc(){
		// Returns true at the first view whose id passes SecurityAcUtil.checkAC, skipping LayoutC
		// views on mobile. A bare DataView carrying only the id is built for the check. Unlike
		// getDataWindow, the view's shown flag is not consulted, so a hidden but accessible view
		// still counts.
		boolean ishave = false;
		List<DataViewModel> views = this.getAwsDwModel().getDataView();
		DataView dv;
		for (DataViewModel dvm : views) {
			if(DataWindowUtil.isMobile(me) && dvm.getLayout().getClassname().equals("com.evvalio.bpms.dw.exec.layout.LayoutC")){
				continue;
			}
			dv = new DataView(me);
			dv.setId(dvm.getId());
			if(SecurityAcUtil.checkAC(me, dv)){
				ishave = true;
				break;
			}
		}
		return ishave;
	}
	
	/**
	* 获取所有视图
	* @return
	*/
	public HashMap getAllViews(){
		// Builds one fully wired DataView per view model, keyed by its Integer list index so
		// getDataWindow can read keys 0..n-1. Returns null when the model has no view list. On an
		// exception, the map holding the views built so far is returned.
		HashMap h = null;
		try{
			DWModel awsdw = this.getAwsDwModel();
			List<DataViewModel> views = awsdw.getDataView();
			if(views!=null){
				h = new HashMap();
				DataView v = null;
				for(int i=0;i<views.size();i++){
					v = new DataView(me);
					//数据窗视图
					v.setDw(this.getDataWindow());
					v.setId(views.get(i).getId());
					v.setLabel(views.get(i).getLabel());
					v.setURL(views.get(i).getURL());
					v.setShowHighSecurity(views.get(i).isShowHighSecurity());
					v.setLayoutECategoryType(views.get(i).getLayoutECategoryType());
					v.setLayoutECategoryTypeLast(views.get(i).getLayoutECategoryTypeLast());
					v.setShowType(views.get(i).getShowType());
					v.setDefault(views.get(i).getIsDefault());
					v.setCategory(views.get(i).getCategory());
					v.setImplClassName(views.get(i).getImplClassName());
					v.setProcessGroupId(this.processGroupId);
					v.setSecurity(views.get(i).getSecurity());
					v.setEvent(views.get(i).getEvent());
					//图表视图
					v.setDwReportType(views.get(i).getDwReportType());
					v.setReportSetting(views.get(i).getReportSetting());
					v.setChartSetting(views.get(i).getChartSetting());
					//前端配置
					v.setOrderIndex(views.get(i).getOrderIndex());
					// Stored load scripts are unescaped with JavascriptEscape, and a null script
					// becomes "" first.
					v.setAfterLoadEventCall(JavascriptEscape.unescape(views.get(i).getAfterLoadEventCall()==null ? "" : views.get(i).getAfterLoadEventCall()));
					v.setAfterLoadEventScript(JavascriptEscape.unescape(views.get(i).getAfterLoadEventScript()==null ? "" : views.get(i).getAfterLoadEventScript()));
					//用户扩展开关
					v.setUserExtendJs(views.get(i).getUserExtendJs());
					v.setDataParams(views.get(i).getDataParams());
					//获取layout
					Layout layout = this.getLayoutByView(views.get(i));
					v.setLayout(layout);
					//获取工具条
					Toolbar toolbar = this.getToolbarByView(views.get(i));
					v.setToolbar(toolbar);
					//获取树
					NavTree nt = new NavTree(me);
					if(views.get(i).getNavTree()!=null){
						nt.setId(views.get(i).getNavTree().getId());
						nt.setIsShow(views.get(i).getNavTree().isIsshow());
						nt.setRootCls(views.get(i).getNavTree().getRootcls());
						nt.setLeafCls(views.get(i).getNavTree().getLeafcls());
						nt.setIsMultiple(views.get(i).getNavTree().isIsmultiple());
						nt.setIsExpanded(views.get(i).getNavTree().isIsexpanded());
						nt.setProcessGroupId(this.processGroupId);
						nt.setDwViewId(views.get(i).getId());
						nt.setAppId(this.getAppId());
						v.setNavTree(nt);
					}
					//获取查询器
					Searcher searcher = this.getSearcherByView(views.get(i));
					v.setSearcher(searcher);
					//获取表格
					AbstractDataGrid dataGrid = this.getDataGridByView(views.get(i));
					if(dataGrid!=null){
						dataGrid.setView(v);
					}
					v.setDatagrid(dataGrid);
					v.setAppId(this.getAppId());
					//执行用户显示事件脚本
					DataWindowEvent.executeCustomizeComponentEvent(me, v);
					h.put(i, v);
				}
			}
		}catch(Exception e){
			e.printStackTrace(System.err);
		}
		return h;
	}

	/**
	* 通过id获取树
	* @param dwViewId
	* @return
	*/
	public NavTree getNavTreeByDwViewId(final String dwViewId){
		// Builds the NavTree of the first view with the given id, or returns null when no id
		// matches. If the matching view has no tree model, the exception is printed and the new
		// NavTree is returned with none of these fields set.
		NavTree nt = null;
		try{
			this.getAwsDwModel();
			List<DataViewModel> views = this.getAwsDwModel().getDataView();
			for(int i=0;i<views.size();i++){
				if(views.get(i).getId().equals(dwViewId)){
					nt = new NavTree(me);
					nt.setId(views.get(i).getNavTree().getId());
					nt.setIsShow(views.get(i).getNavTree().isIsshow());
					nt.setRootCls(views.get(i).getNavTree().getRootcls());
					nt.setLeafCls(views.get(i).getNavTree().getLeafcls());
					nt.setIsMultiple(views.get(i).getNavTree().isIsmultiple());
					nt.setIsExpanded(views.get(i).getNavTree().isIsexpanded());
					nt.setDwViewId(dwViewId);
					nt.setProcessGroupId(this.processGroupId);
					nt.setAppId(this.getAppId());
					break;
				}
			}
		}catch(Exception e){
			e.printStackTrace(System.err);
		}
		return nt;
	}

	/**
	* 获取一组窗口上所有的视图
	* @return
	*/
	public HashMap getViews(){
		// Lightweight variant of getAllViews that copies only each view's own properties. It sets
		// no layout, toolbar, tree, searcher, grid or window link, and fires no customization
		// event. Keys are list indexes, and on an exception the views built so far are returned.
		HashMap h = null;
		try{
			DWModel awsdw = this.getAwsDwModel();
			List<DataViewModel> views = awsdw.getDataView();
			h = new HashMap();
			DataView v = null;
			for(int i=0;i<views.size();i++){
				v = new DataView(me);
				v.setId(views.get(i).getId());
				v.setLabel(views.get(i).getLabel());
				v.setURL(views.get(i).getURL());
				v.setShowHighSecurity(views.get(i).isShowHighSecurity());
				v.setLayoutECategoryType(views.get(i).getLayoutECategoryType());
				v.setLayoutECategoryTypeLast(views.get(i).getLayoutECategoryTypeLast());
				v.setShowType(views.get(i).getShowType());
				v.setDwReportType(views.get(i).getDwReportType());
				v.setReportSetting(views.get(i).getReportSetting());
				v.setChartSetting(views.get(i).getChartSetting());
				v.setDefault(views.get(i).getIsDefault());
				v.setCategory(views.get(i).getCategory());
				v.setImplClassName(views.get(i).getImplClassName());
				v.setSecurity(views.get(i).getSecurity());
				v.setOrderIndex(views.get(i).getOrderIndex());
				v.setAfterLoadEventCall(JavascriptEscape.unescape(views.get(i).getAfterLoadEventCall()==null ? "" : views.get(i).getAfterLoadEventCall()));
				v.setAfterLoadEventScript(JavascriptEscape.unescape(views.get(i).getAfterLoadEventScript()==null ? "" : views.get(i).getAfterLoadEventScript()));
				//用户扩展开关
				v.setUserExtendJs(views.get(i).getUserExtendJs());
				v.setDataParams(views.get(i).getDataParams());
				//事件
				v.setEvent(views.get(i).getEvent());
				v.setProcessGroupId(this.processGroupId);
				v.setAppId(this.getAppId());
				h.put(i, v);
			}
		}catch(Exception e){
			e.printStackTrace(System.err);
		}
		return h;
	}

	/**
	* 通过id获取工具条
	* @param dwViewId
	* @return
	*/
	public Toolbar getToolbarByDwViewId(String dwViewId){
		// Builds the toolbar of the first view whose id matches, creating Toolbar and Button
		// directly instead of through the factories used by getToolbarByView. The process group id
		// and the per-button view id are left unset. Buttons are keyed by list index, and the
		// result is null when nothing matches.
		Toolbar t = null;
		try{
			DWModel awsdw = this.getAwsDwModel();
			List<DataViewModel> views = awsdw.getDataView();

			for(int i=0;i<views.size();i++){
				if(views.get(i).getId().equals(dwViewId)){
					t = new Toolbar(me);
					t.setId(views.get(i).getToolbar().getId());
					t.setIsShow(views.get(i).getToolbar().getIsshow());
					t.setExtendCode(views.get(i).getToolbar().getExtendcode());
					t.setEvent(views.get(i).getToolbar().getEvent());
					t.setDwViewId(views.get(i).getId());
					List<ButtonModel> buttons = views.get(i).getToolbar().getButton();
					HashMap bHT = new HashMap();
					for(int ii=0;ii<buttons.size();ii++){
						Button b = new Button(me);
						b.setId(buttons.get(ii).getId());
						b.setRefbuttonid(buttons.get(ii).getRefbuttonid());
						b.setCls(buttons.get(ii).getCls());
						b.setConfig(buttons.get(ii).getConfig());
						b.setSecurity(buttons.get(ii).getSecurity());
						b.setIsShow(buttons.get(ii).getIsshow());
						b.setSelectShow(buttons.get(ii).isSelectShow());
						b.setMobileShow(buttons.get(ii).isMobileShow());
						b.setOrderIndex(buttons.get(ii).getOrderindex());
						b.setEvent(buttons.get(ii).getEvent());
						b.setAppId(this.getAppId());
						bHT.put(ii, b);
					}
					t.setAppId(this.getAppId());
					t.setButtons(bHT);
					break;
				}
			}
		}catch(Exception e){
			e.printStackTrace(System.err);
		}
		return t;
	}

	/**
	 * 通过xml数据获取工具条
	 * @return
	 */
	private Toolbar getToolbarByView(DataViewModel view){
		// Builds the toolbar for one view model through ToolbarFactory and ButtonFactory. Each
		// button carries the view id, process group id and app id and is keyed by its list index.
		// An exception is printed, and the Toolbar as far as built is returned.
		Toolbar t = null;
		try{
			t = ToolbarFactory.createModel(me, this.getAwsDwModel());
			t.setId(view.getToolbar().getId());
			t.setIsShow(view.getToolbar().getIsshow());
			t.setExtendCode(view.getToolbar().getExtendcode());
			t.setEvent(view.getToolbar().getEvent());
			t.setDwViewId(view.getId());
			t.setProcessGroupId(this.processGroupId);
			List<ButtonModel> buttons = view.getToolbar().getButton();
			HashMap bHT = new HashMap();
			for(int ii=0;ii<buttons.size();ii++){
				Button b = ButtonFactory.createModel(me, this.getAwsDwModel());
				b.setId(buttons.get(ii).getId());
				b.setRefbuttonid(buttons.get(ii).getRefbuttonid());
				b.setCls(buttons.get(ii).getCls());
				b.setConfig(buttons.get(ii).getConfig());
				b.setSecurity(buttons.get(ii).getSecurity());
				b.setIsShow(buttons.get(ii).getIsshow());
				b.setSelectShow(buttons.get(ii).isSelectShow());
				b.setMobileShow(buttons.get(ii).isMobileShow());
				b.setOrderIndex(buttons.get(ii).getOrderindex());
				b.setEvent(buttons.get(ii).getEvent());
				b.setProcessGroupId(this.processGroupId);
				b.setDwViewId(view.getId());
				b.setAppId(this.getAppId());
				bHT.put(ii, b);
			}
			t.setAppId(getAppId());
			t.setButtons(bHT);
		}catch(Exception e){
			e.printStackTrace(System.err);
		}
		return t;
	}

	/**
	 * 通过xml数据获取查询条件
	 * @return
	 */
	private Searcher getSearcherByView(DataViewModel view){
		// Builds the view's Searcher and marks each like-condition and exact condition disabled
		// when its field is not among the grid's column fields. The column fields are gathered
		// outside the try block, so a view without a grid throws to the caller. Later failures are
		// printed, and the Searcher as far as built is returned.
		Searcher sh = null;
		List ls = new ArrayList();
		boolean isSpecialReport = false;
		// Report windows (dwType 2) whose view report type is 2 or 3 compare condition fields
		// verbatim. Every other view strips a table prefix first, as described below.
		if(_awsdw.getDwType() == 2 && (view.getDwReportType()==3 || view.getDwReportType() ==2)){
			isSpecialReport = true;
		}
		List<ColumnModel> columnList = view.getDatagrid().getColumn();
		for(ColumnModel cm : columnList){
			ls.add(cm.getField());
		}
		try{
			sh = SearcherFactory.createModel(me, _awsdw);
			SearcherModel sml = view.getSearcher();
			sh.setId(sml.getId());
			sh.setIsShow(sml.getIsshow());
			sh.setEvent(sml.getEvent());
			sh.setDwRightCls(sml.getDwRightCls());
			sh.setTextCls(sml.getTextCls());
			sh.setDwLeftCls(sml.getDwLeftCls());
			sh.setLayoutType(sml.getLayoutType());
			sh.setTileOpen(sml.isTileOpen());
			sh.setTdGroup(sml.getTdGroup());
			sh.setXconditionEvent(sml.getXconditionEvent());
			sh.setDwViewId(view.getId());
			sh.setProcessGroupId(this.processGroupId);
			// dw is the cached window. During getDataWindow(String) it is the window being built.
			sh.setDw(dw);
			// Only the first advanced condition in the model becomes the searcher's XCondition;
			// any further entries are not read here.
			if(sml.getXcondition() != null && sml.getXcondition().size()>0){
				XCondition xcon = XconditionFactory.createModel(me, this.getAwsDwModel());
				xcon.setId(sml.getXcondition().get(0).getId());
				xcon.setLabel(sml.getXcondition().get(0).getLabel());
				xcon.setIsShow(sml.getXcondition().get(0).getIsshow());
				xcon.setEvent(sml.getXcondition().get(0).getEvent());
				xcon.setDwViewId(view.getId());
				xcon.setProcessGroupId(this.processGroupId);
				xcon.setAppId(this.getAppId());
				xcon.setDw(dw);
				sh.setxCondition(xcon);
			}
			List<LikeconditionModel> lcs = sml.getLikecondition();
			LikeCondition lc;
			HashMap lcHT = new HashMap();
			int lsize = lcs.size();
			for(int ii=0;ii<lsize;ii++){
				lc = LikeConditionFactory.createModel(me, this.getAwsDwModel());
				lc.setId(lcs.get(ii).getId());
				lc.setField(lcs.get(ii).getField());				
				String as = lcs.get(ii).getExtend1();
				// Without an explicit alias in extend1, the alias is the field followed by the id,
				// upper-cased. For example, field name and id 7 give NAME7.
				if(as==null || as.length() == 0){
					as = ((lcs.get(ii).getField())+lcs.get(ii).getId()).toUpperCase();
				}
				lc.setAsField(as);
				lc.setLabel(lcs.get(ii).getLabel());
				lc.setCompareType(lcs.get(ii).getComparetype());
				lc.setRelationship(lcs.get(ii).getRelationship());
				lc.setUiName(lcs.get(ii).getUiname());
				lc.setUiDefault(lcs.get(ii).getUidefault());
				lc.setUiComponent(lcs.get(ii).getUicomponent());
				lc.setUiRef(lcs.get(ii).getUiref());
				lc.setOrderIndex(lcs.get(ii).getOrderindex());
				lc.setEvent(lcs.get(ii).getEvent());
				lc.setSecurity(lcs.get(ii).getSecurity());
				lc.setDwViewId(view.getId());
				lc.setProcessGroupId(this.processGroupId);
				lc.setAppId(this.getAppId());
				lc.setDw(dw);
				// Special reports need an exact match. For other views the regex keeps the text
				// after the last dot, and "_" followed by the full field is also accepted. For
				// example, T.NAME stays enabled if the columns contain NAME or _T.NAME, and a
				// field without a dot is compared as it is.
				if(isSpecialReport){
					if(!ls.contains(lc.getField())){
						lc.setDisable(true);
					}					
				}else{
					if(!ls.contains(lc.getField().replaceAll("^.*\\.(.*)$", "$1")) && !ls.contains("_"+(lc.getField()))){
						lc.setDisable(true);						
					}
				}
				lcHT.put(ii, lc);
			}
			sh.setLikeConditions(lcHT);
			List<ConditionModel> cons = sml.getCondition();
			Condition con;
			HashMap conHT = new HashMap();
			int csize = cons.size();
			for(int iii=0;iii<csize;iii++){
				con = ConditionFactory.createModel(me, this.getAwsDwModel());
				con.setId(cons.get(iii).getId());
				con.setFieldname(cons.get(iii).getFieldname());
				con.setLabel(cons.get(iii).getLabel());
				con.setPositionType(cons.get(iii).getPositiontype());
				con.setTreeConfig(cons.get(iii).getTreeConfig());
				con.setPosition(cons.get(iii).getPosition());
				con.setScope(cons.get(iii).getScope());
				con.setGroup(cons.get(iii).getGroup());
				con.setOrderIndex(cons.get(iii).getOrderindex());
				con.setEvent(cons.get(iii).getEvent());
				con.setSecurity(cons.get(iii).getSecurity());
				con.setProcessGroupId(this.processGroupId);
				con.setDwViewId(view.getId());
				con.setAppId(this.getAppId());
				// conFieldcontains returns true when the condition's scope names a field the grid
				// lacks, which disables the condition.
				con.setDisable(conFieldcontains(con,ls,isSpecialReport));
			    con.setDw(dw);
				conHT.put(iii, con);
			}
			sh.setAppId(this.getAppId());
			sh.setConditions(conHT);
		}catch(Exception e){
			e.printStackTrace(System.err);
		}
		return sh;
	}
	
	/**
	 * 判断条件的字段是否不在list内，不在时返回true
	 * @param con
	 * @param ls
	 * @param isSpecialReport
	 * @return
	 */
	private boolean conFieldcontains(Condition con,List ls,boolean isSpecialReport){
		// Finds the scope's prefix, parses the JSON array after the first colon and takes the
		// field from its first element. The key is Field for fixed:, scope: and sql: scopes, and
		// conditioncolumn for treesql: scopes. The field is then checked against the column list
		// the same way like-conditions are. A scope matching no prefix returns false. Example:
		// fixed:[{"Field":"T.CODE"}] with a column CODE gives false.
		boolean ok = false;
		String scope = con.getScope();
		String field = "";
		 /*固定值*/		
		if(scope.indexOf("fixed:")>-1 || scope.indexOf("scope:")>-1){
			// fixed: and scope: may appear anywhere in the scope, while sql: must start it. An
			// empty array leaves the field empty, which disables the condition unless the list
			// holds an empty string, or "_" outside special reports.
			String sc = scope.substring(scope.indexOf(":") + 1, scope.length());
			JSONArray jsonarray = JSONArray.parseArray(sc);
			if(null != jsonarray && jsonarray.size()>0){
				JSONObject jsonitem = jsonarray.getJSONObject(0);
				field = jsonitem.getString("Field");
			}
			if(isSpecialReport){
				if(!ls.contains(field)){
					return true;
				}					
			}else{
				if(!ls.contains(field.replaceAll("^.*\\.(.*)$", "$1")) && !ls.contains("_"+field)){
					return true;
				}
			}
		}
		/*SQL语句*/		
		if(scope.startsWith("sql:")){
			String sqlstr = scope.substring(scope.indexOf(":") + 1, scope.length());
			JSONArray jsonArray = JSONArray.parseArray(sqlstr);
			if(jsonArray.size()>0){
				JSONObject jsono = jsonArray.getJSONObject(0);
				field = DataWindowUtil.jsonNullDef(jsono,"Field");
			}
			if(isSpecialReport){
				if(!ls.contains(field)){
					return true;
				}					
			}else{
				if(!ls.contains(field.replaceAll("^.*\\.(.*)$", "$1")) && !ls.contains("_"+field)){
					return true;
				}
			}
		}
		/*树-sql*/	
		if(scope.indexOf("treesql:")>-1){
			// treesql: scopes read conditioncolumn. Outside special reports the field is
			// upper-cased before the prefix is stripped, so tree.parent_id is looked up as
			// PARENT_ID or _TREE.PARENT_ID.
			String configjson = scope.substring(scope.indexOf(":") + 1, scope.length());
			if(null != configjson && !"".equals(configjson)){
				JSONArray jsonarray = JSONArray.parseArray(configjson);
				if(null != jsonarray && jsonarray.size()>0){
					JSONObject jsonitem = jsonarray.getJSONObject(0);
					field = DataWindowUtil.jsonNullDef(jsonitem,"conditioncolumn");
				}
			}			
			if(isSpecialReport){
				if(!ls.contains(field)){
					return true;
				}					
			}else{
				if(!ls.contains(field.toUpperCase().replaceAll("^.*\\.(.*)$", "$1")) && !ls.contains("_"+field.toUpperCase())){
					return true;
				}
			}
		}
		return ok;
	}

	/**
	 * 通过id获取查询条件
	 * @param dwViewId
	 * @return
	 */
	public Searcher getSearcherByDwViewId(String dwViewId){
		// Delegates to getSearcherByView for the first view whose id matches, and returns null
		// when none does.
		Searcher sh = null;
		try{
			//获取视图
			List<DataViewModel> views = this.getAwsDwModel().getDataView();
			for(int i=0;i<views.size();i++){
				if(views.get(i).getId().equals(dwViewId)){
					return getSearcherByView(views.get(i));
				}
			}
		}catch(Exception e){
			e.printStackTrace(System.err);
		}
		return sh;
	}

	/**
	 * @category 获取视图的过滤条件
	 * @param dwViewId
	 * @return
	 */
	@SuppressWarnings({"unchecked"})
	public HashMap getConditionsByDwViewId(String dwViewId){
		// Reads exact conditions straight from the view model found by getXViewById. Unlike
		// getSearcherByView, it unescapes each scope with JavascriptEscape. Keys are list indexes.
		// If the view or its searcher is missing, the exception is printed and the empty map is
		// returned.
		HashMap h = null;
		try{
			h = new HashMap();
			List<ConditionModel> cs = this.getXViewById(dwViewId).getSearcher().getCondition();			
			for(int j=0;j<cs.size();j++){
				Condition c = new Condition(me);
				c.setId(cs.get(j).getId());
				c.setFieldname(cs.get(j).getFieldname());
				c.setLabel(cs.get(j).getLabel());
				c.setPosition(cs.get(j).getPosition());
				c.setPositionType(cs.get(j).getPositiontype());
				c.setTreeConfig(cs.get(j).getTreeConfig());
				c.setScope(JavascriptEscape.unescape(cs.get(j).getScope()));
				c.setGroup(cs.get(j).getGroup());
				c.setOrderIndex(cs.get(j).getOrderindex());
				c.setSecurity(cs.get(j).getSecurity());
				c.setEvent(cs.get(j).getEvent());
				c.setAppId(this.getAppId());
				h.put(j, c);
			}
		}catch(Exception e){
			e.printStackTrace(System.err);
		}
		return h;
	}

	/**
	 * 通过字段名称获取列
	 * @param ViewId
	 * @param cField
	 * @return
	 */
	public Column getColumnByField(String ViewId,final String cField){
		// Returns a Column for the first grid column whose field equals cField exactly, or null;
		// an empty ViewId selects the first view. Here extend1 feeds showUpRule, and extend2 is
		// parsed as a boolean for count: only "true" in any case gives true, and null gives false.
		// getDataGridByView instead reads upshowrule and isCount. There is no try block, so an
		// unknown view id throws a NullPointerException.
		Column c = null;
		DataViewModel view = this.getViewModelById(ViewId);
		DataGridModel dModel = view.getDatagrid();
		List<ColumnModel> clist = dModel.getColumn();
		for(int i=0;i<clist.size();i++){
			 ColumnModel xc = clist.get(i);
			 if(xc.getField().equals(cField)){
				 c = new Column(me);
				 c.setId(xc.getId());
				 c.setSort(xc.getSort());
				 c.setIsFilter(xc.isIsfilter());
				 c.setBgColor(xc.getBgcolor());
				 c.setFontColor(xc.getFontcolor());
				 c.setFontSize(xc.getFontsize());
				 c.setWidth(xc.getWidth());
				 c.setAlign(xc.getAlign());
				 c.setShowRule(xc.getShowrule());
				 c.setUpDataClassName(xc.getUpDataClassName());
				 c.setShowUpRule(xc.getExtend1());
				 c.setCount(Boolean.parseBoolean(xc.getExtend2()));
				 c.setHandleType(xc.getHandleType());
				 c.setBackHide(xc.isBackHide());
				 c.setSecurity(xc.getSecurity());
				 c.setSecurityLevel(xc.getSecurityLevel());
				 c.setEvent(xc.getEvent());
				 c.setField(xc.getField());
				 c.setLabel(xc.getLabel());
				 c.setLength(xc.getLength());
				 c.setColumnAction(xc.getColumnAction());
				 c.setColTable(xc.getColTable());
				 c.setColTableAlias(xc.getColTableAlias());
				 c.setColALias(xc.getColALias());
				 c.setRequired(xc.getRequired());
				 c.setOrderIndex(xc.getOrderindex());
				 c.setAppId(this.getAppId());
				 break;
			 }
		}
		return c;
	}

	// Builds one complete DataView from a model, like an entry of getAllViews. The difference is
	// that layout and tree come from the id-based lookups, and no window link or customization
	// event is applied.
	public DataView getDataView(DataViewModel view){
		DataView v = new DataView(me);
		v.setId(view.getId());
		v.setLabel(view.getLabel());
		v.setURL(view.getURL());
		v.setShowHighSecurity(view.isShowHighSecurity());
		v.setLayoutECategoryType(view.getLayoutECategoryType());
		v.setLayoutECategoryTypeLast(view.getLayoutECategoryTypeLast());
		v.setShowType(view.getShowType());
		v.setDwReportType(view.getDwReportType());
		v.setReportSetting(view.getReportSetting());
		v.setChartSetting(view.getChartSetting());
		v.setDefault(view.getIsDefault());
		v.setCategory(view.getCategory());
		v.setImplClassName(view.getImplClassName());
		v.setSecurity(view.getSecurity());
		v.setOrderIndex(view.getOrderIndex());
		//事件
		v.setEvent(view.getEvent());
		//前端配置
		v.setAfterLoadEventCall(JavascriptEscape.unescape(view.getAfterLoadEventCall()==null ? "" : view.getAfterLoadEventCall()));
		v.setAfterLoadEventScript(JavascriptEscape.unescape(view.getAfterLoadEventScript()==null ? "" : view.getAfterLoadEventScript()));
		//用户扩展开关
		v.setUserExtendJs(view.getUserExtendJs());
		v.setDataParams(view.getDataParams());
		
		Layout layout = this.getLayoutByDwViewId(view.getId());
		v.setLayout(layout);

		view.getToolbar();
		Toolbar toolbar = this.getToolbarByView(view);
		v.setToolbar(toolbar);

		NavTree nt = this.getNavTreeByDwViewId(view.getId());
		v.setNavTree(nt);

		Searcher searcher = this.getSearcherByView(view);
		v.setSearcher(searcher);

		AbstractDataGrid dataGrid = this.getDataGridByView(view);
		if(dataGrid!=null){
			dataGrid.setView(v);
		}
		v.setDatagrid(dataGrid);
		v.setProcessGroupId(this.processGroupId);
		v.setAppId(this.getAppId());
		return v;
	}

	/**
	* 通过id获取视图xml
	* @param dwViewId
	* @return
	*/
	public DataViewModel getViewModelById(String dwViewId){
		// An empty id returns the first view when the list is not empty. Otherwise the first exact
		// id match is returned, or null when there is none.
		List<DataViewModel> views = this.getAwsDwModel().getDataView();
		for(int i=0;i<views.size();i++){
			if("".equals(dwViewId)){
				return views.get(0);
			}
			if(views.get(i).getId().equals(dwViewId)){
				return views.get(i);
			}			
		}
		return null;
	}

	// Returns the first view whose label equals label exactly, or null.
	public DataViewModel getViewByLabel(String label){
		List<DataViewModel> views = this.getAwsDwModel().getDataView();
		for(int i=0;i<views.size();i++){
			DataViewModel view = views.get(i);
			if(view.getLabel().equals(label)){
				return view;
			}			
		}
		return null;
	}
	
	/**
	 * 通过id获取视图
	 * @param dwViewId
	 * @return
	 */
	public DataView getViewById(String dwViewId) {
		// Prefers the views of the cached window (keys 0..size-1), so callers get the same
		// instances the window holds; an empty id returns the view at key 0. Otherwise it builds a
		// new DataView from the model, or returns null when no view matches.
		if(dw!=null && dw.getViews()!=null){
			int size = dw.getViews().size();
			for (int i = 0; i < size; i++) {
				DataView dv = (DataView)dw.getViews().get(i);
				if("".equals(dwViewId)){
					return dv;
				}
				if(dv.getId().equals(dwViewId)){
					return dv;
				}
			}
		}
		DataViewModel  viewModel = 	getViewModelById(dwViewId);
		if(null!=viewModel){
			return getDataView(viewModel);
		}		
		return null;
	}

	// Builds the grid for one view. DataGridFactory picks the concrete grid from the window type,
	// previewType and the view, and then grid settings, columns and order groups are copied from
	// the view's grid model.
	private AbstractDataGrid getDataGridByView(DataViewModel view){
		 	// Exceptions here are logged, not thrown. The result may be null when the
		 	// factory fails, or partly filled.
		 	AbstractDataGrid dg = null;
		 	try{
				 int dwType = this.getAwsDwModel().getDwType();
				 DataGridModel dgDoc = view.getDatagrid();
				 dg = DataGridFactory.createGridModelByView(dwType,previewType,view,me);
				 dg.setId(dgDoc.getId());
				 dg.setIsShow(dgDoc.getIsshow());
				 dg.setDataSource(dgDoc.getDatasource());
				 dg.setCountSql(dgDoc.getCountSql());
				 dg.setAutoSearch(dgDoc.isAutoSearch());
				 dg.setCustomSet(dgDoc.isCustomSet());
				 dg.setPageSize(dgDoc.getPagesize());
				 dg.setEvent(dgDoc.getEvent());
				 dg.setRowDefHeight(dgDoc.getRowDefHeight());
				 dg.setIsMultiple(dgDoc.getIsmultiple());
				 dg.setShowCheckBox(dgDoc.isShowCheckBox());	
				 dg.setIsShowNumbercol(dgDoc.getIsshownumbercol());	
				 dg.setShowNumberColWidth(dgDoc.getShownumbercolwidth());
				 dg.setDataBaseConn(dgDoc.getDataBaseConn());	
				 dg.setNumberCellTotal(dgDoc.isNumberCellTotal());
				 dg.setFreezeCols(dgDoc.getFreezeCols());
				 dg.setWrap(dgDoc.isWrap());
				 dg.setNowrapTitle(dgDoc.isNowrapTitle());
				 dg.setRefBehaviorId(dgDoc.getRefbehaviorid());			
				 dg.setBehaviorTarget(dgDoc.getBehaviortarget());
				 dg.setBehaviorConfig(dgDoc.getBehaviorConfig());
				 dg.setExtendSql(dgDoc.getExtendsql());
				 dg.setIdentifier(dgDoc.getIdentifier());
				 dg.setSelect(dgDoc.isSelect());
				 dg.setMultiHeader(dgDoc.getMultiHeader());
				 dg.setDynamicRule(dgDoc.getDynamicRule());
				 dg.setDwViewId(view.getId());
				 dg.setProcessGroupId(this.processGroupId);
				 List<ColumnModel> columnDoc = view.getDatagrid().getColumn();
				 Column column;

				 HashMap columnHashtable = new HashMap();
				 List columnList = new ArrayList();
				 // Type derived from the grid's data source. It is set on each column before that
				 // column's own datatype is applied further down in the same loop.
				 String dsType = DataWindowUtil.getDataSourceType(dg.getDataSource());

				 int csize = columnDoc.size();
				 for (int i=0; i< csize; i++) {
					// Columns whose field is OWNER_LOCAL in any case are skipped, but the loop
					// index is still used as the map key, so keys can have gaps. For example,
					// fields A, owner_local and B give keys 0 and 2. deepCloneViwe therefore
					// iterates the actual column keys.
					if(columnDoc.get(i).getField().toUpperCase().equals("OWNER_LOCAL")) continue;
					column = ColumnFactory.createModel(me, this.getAwsDwModel());
					column.setDataType(dsType);
					column.setId(columnDoc.get(i).getId());
					column.setLabel(columnDoc.get(i).getLabel());
					column.setSort(columnDoc.get(i).getSort());
					column.setIsFilter(columnDoc.get(i).isIsfilter());
					column.setBgColor(columnDoc.get(i).getBgcolor());
					column.setFontColor(columnDoc.get(i).getFontcolor());
					column.setFontSize(columnDoc.get(i).getFontsize());
					column.setWidth(columnDoc.get(i).getWidth());
					column.setAlign(columnDoc.get(i).getAlign());
					column.setShowRule(columnDoc.get(i).getShowrule());
					column.setShowUpRule(columnDoc.get(i).getUpshowrule());
					column.setSecurity(columnDoc.get(i).getSecurity());
					column.setSecurityLevel(columnDoc.get(i).getSecurityLevel());
					column.setEvent(columnDoc.get(i).getEvent());
					column.setField(columnDoc.get(i).getField());
					column.setColRefBehaviorId(columnDoc.get(i).getColrefbehaviorid());
					column.setColBehaviorTarget(columnDoc.get(i).getColbehaviortarget());
					column.setIsUsedValue(columnDoc.get(i).isIsusedvalue());
					column.setIshidden(columnDoc.get(i).isIshidden());
					column.setExport(columnDoc.get(i).isExport());
					column.setCount(columnDoc.get(i).isCount());
					column.setHandleType(columnDoc.get(i).getHandleType());
					column.setTableheadsort(columnDoc.get(i).isTableheadsort());
					column.setOrderIndex(columnDoc.get(i).getOrderindex());
					column.setDataType(columnDoc.get(i).getDatatype());
					column.setLength(columnDoc.get(i).getLength());
					column.setColumnAction(columnDoc.get(i).getColumnAction());
					column.setColTable(columnDoc.get(i).getColTable());
					column.setColTableAlias(columnDoc.get(i).getColTableAlias());
					column.setColALias(columnDoc.get(i).getColALias());
					column.setRequired(columnDoc.get(i).getRequired());
					column.setProcessGroupId(this.processGroupId);
					column.setDwViewId(view.getId());
					column.setBackHide(columnDoc.get(i).isBackHide());
					column.setAppId(this.getAppId());
					// Only the fields of columns with handle type 0 or 1 are collected, and they
					// are used to validate the sort orders below.
					if(columnDoc.get(i).getHandleType()==0 || columnDoc.get(i).getHandleType()==1){
						columnList.add(columnDoc.get(i).getField());
					}
					columnHashtable.put(i, column);
				 }
				 dg.setAppId(this.getAppId());
				 dg.setColumns(columnHashtable);
				 List<OrderGroupModel> orderGroups = view.getDatagrid().getOrderList();
				 OrderGroup om;//排序组
				 Order o;//排序
				 HashMap orderMaps = new HashMap();
				 int osize = orderGroups.size();
				 for(int i=0;i<osize;i++){
					 om = new OrderGroup(me);
					 om.setId(orderGroups.get(i).getId());
					 om.setName(orderGroups.get(i).getName());
					 om.setShow(orderGroups.get(i).isShow());
					 om.setOrderIndex(orderGroups.get(i).getOrderIndex());
					 om.setAppId(this.getAppId());
					 // A group with free order text keeps only that text. Otherwise its orders are
					 // built one by one and checked against the columns.
					 if(UtilString.isEmpty(orderGroups.get(i).getOrderText())){
						 HashMap orders = om.getOrder();
						 List<OrderModel> og = orderGroups.get(i).getOrderModelList();
						 int ogsize = og.size();
						 for(int k=0;k<ogsize;k++){
							 o = new Order(me);   
							 o.setId(og.get(k).getId());
							 o.setHandleType(og.get(k).getHandleType());
							 o.setOrderIndex(og.get(k).getOrderIndex());
							 o.setField(og.get(k).getField());
							 // A group is disabled as soon as one of its order fields,
							 // upper-cased, is missing from the collected column fields both
							 // directly and with a leading underscore. Column fields are compared
							 // as stored, without upper-casing. Example: with column NAME at
							 // handle type 0, an order on name keeps the group enabled and an
							 // order on age disables it.
							 if(!columnList.contains(o.getField().toUpperCase()) && !columnList.contains("_"+o.getField().toUpperCase())){
								 om.setDisable(true);
							 }
							 o.setSort(og.get(k).getSort());
							 o.setAppId(this.getAppId());							
							 // Orders are put into the map the OrderGroup already holds, keyed by
							 // their list index.
							 orders.put(k, o);
						}
						om.setOrder(orders);
					 }else{
						 om.setOrderText(orderGroups.get(i).getOrderText()); 						
					}
				    orderMaps.put(i, om);					 
				}
				dg.setOrderGroups(orderMaps);
		 	}catch(Exception e){
		 		e.printStackTrace(System.err);
		 	}		
			return dg;
	}

	/**
	* 通过id获取表格
	* @param dwViewId
	* @return
	*/
	public AbstractDataGrid getDataGridByDwViewId(String dwViewId){
		// Delegates to getDataGridByView for the first view whose id matches, and returns null
		// when none does.
		DataGrid dg = null;
		try{
			List<DataViewModel> views = this.getAwsDwModel().getDataView();
			for(int j=0;j<views.size();j++){
				if(views.get(j).getId().equals(dwViewId)){
					return getDataGridByView(views.get(j));					
				}
			}
		}catch(Exception e){
			e.printStackTrace(System.err);
		}
		return dg;
	}

	/**
	* 设置并保存标题栏
	*/
	public boolean createComponent(TitleModel title){
		// Replaces the title and persists the model. Success means saveOrUpdateModel returned
		// null, the same success test deleteViewById uses.
		boolean isSuccess = false;
		synchronized(this){
			try{
				_awsdw.setTitle(title);
				isSuccess = (null == saveOrUpdateModel(_awsdw));			
			}catch(Exception e){
				e.printStackTrace(System.err);
			}
		}
		return isSuccess;
	}

	/**
	 * 删除指定视图
	 * @param viewId
	 * @return
	 */
	public boolean deleteViewById(String viewId){
		// For the first view with this id, removes each user extend button referenced by one of
		// its toolbar buttons (the first match per button), then removes the view and persists.
		// Returns true only when the store reports no message.
		boolean isSucess = false;
		try{
			List<DataViewModel> views = this.getAwsDwModel().getDataView();
			for(int i=0;i<views.size();i++){
				if(views.get(i).getId().equals(viewId)){
					//同步删除视图按钮对应的扩展按钮
					List<ButtonModel> buttonModels = views.get(i).getToolbar().getButton();
					List<UserextendbuttonModel> listbutton = this.getAwsDwModel().getUserextendbutton();
					for(ButtonModel b : buttonModels){
						for(int j=0;j<listbutton.size();j++){
							if(b.getRefbuttonid().equals(listbutton.get(j).getId())){
								// Removing by index inside the loop is harmless here because the
								// loop breaks right after.
								listbutton.remove(j);
								break;
							}
						}
					}
					views.remove(i);
					String msg = saveOrUpdateModel(this.getAwsDwModel());
					isSucess = (msg == null);
					break;
				}
			}
		}catch(Exception e){
			e.printStackTrace(System.err);
		}
		return isSucess;
	}

	/**
	 * 删除普通按钮
	 * @param viewId
	 * @param buttonId
	 * @return
	 */
	public boolean deleteButtonByIds(final String viewId, final String buttonId){
		// Removes the first toolbar button with this id from the model in memory only. Nothing is
		// persisted here, so a later save is needed. There is no try block, so an unknown view id
		// throws a NullPointerException.
		DataViewModel view = getViewModelById(viewId);
		ToolbarModel toolbarModel = view.getToolbar();
		List<ButtonModel> bModel = toolbarModel.getButton();
		boolean isSuccess = false;
		for(int i=0;i<bModel.size();i++){
			if(bModel.get(i).getId().equals(buttonId)){
				bModel.remove(i);
				isSuccess = true;
				break;
			}
		}		
		return isSuccess;
	}
	
	/**
	 * 删除高级条件
	 * @param viewId
	 * @param xConditionId
	 * @return
	 */
	public boolean deleteXConditionByIds(final String viewId, final String xConditionId) {
		// Unlike the other condition removals, this one persists right away, inside the same
		// monitor that saveOrUpdateModel uses. The store's message is not checked.
		boolean isSucess = false;
		synchronized(this){
			try{
				DataViewModel view = getViewModelById(viewId);
				SearcherModel searcherModel = view.getSearcher();
				List<XconditionModel>  xModel =searcherModel.getXcondition();
				for(int i = 0 ; i<xModel.size();i++){
					if(xModel.get(i).getId().equals(xConditionId)){
						xModel.remove(i);
						this.saveOrUpdateModel(this.getAwsDwModel());
						isSucess = true;
						break;
					}
				}
			}catch(Exception e){
				e.printStackTrace(System.err);
			}	
		}		
		return isSucess;
	}
	
	
	/**
	 * 删除模糊条件
	 * @param viewId
	 * @param likeConditionId
	 * @return
	 */
	public boolean deleteModelLikeCondition(final String viewId,
			final String likeConditionId) {
		// Removes the first like-condition with this id in memory only and leaves persistence to a
		// later saveOrUpdateModel. A missing view or searcher is printed and yields false.
		boolean isSucess = false;
		try{
			DataViewModel view = getViewModelById(viewId);
			SearcherModel searcherModel = view.getSearcher();
			List<LikeconditionModel> lModel = searcherModel.getLikecondition();
			for(int i=0;i<lModel.size();i++){
				if(lModel.get(i).getId().equals(likeConditionId)){
					lModel.remove(i);
					isSucess = true;
					break;
				}
			}
		}catch(Exception e){
			e.printStackTrace(System.err);
		}
		return isSucess;

	}

	/**
	 * 删除精确条件
	 * @param viewId
	 * @param conditionId
	 * @return
	 */
	public boolean deleteModelConditionByIds(final String viewId, final String conditionId) {
		// Removes the first exact condition with this id in memory only, without saving. A missing
		// view or searcher is printed and yields false.
		boolean isSucess = false;
		try{
			DataViewModel view = getViewModelById(viewId);
			SearcherModel searcherModel = view.getSearcher();
			List<ConditionModel> cModel = searcherModel.getCondition();
			for(int i=0;i<cModel.size();i++){
				if(cModel.get(i).getId().equals(conditionId)){
					cModel.remove(i);					
					isSucess = true;
					break;
				}
			}
		}catch(Exception e){
			e.printStackTrace(System.err);
		}
		return isSucess;
	}

	/**
	 * 删除表格
	 * @param viewId
	 * @return
	 */
	public DataGridModel deleteDataGridByViewId(final String viewId) {
		// Replaces the view's grid with an empty DataGridModel in memory and returns it for the
		// caller to fill. Nothing is persisted, and an unknown view id throws.
		DataGridModel newGrid = new DataGridModel();
		DataViewModel view = getViewModelById(viewId);
		view.setDatagrid(newGrid);
		return newGrid;
	}
	
	/**
	 * @category 通过ID获取DW保存时用到的新视图
	 * @param dwViewId
	 * @return
	 */
	private DataViewModel getXViewById(String dwViewId)throws Exception{
		// Compares with dwViewId.equals, so a null id throws and an empty id matches only a view
		// whose id is empty. Unlike getViewModelById, there is no first-view shortcut.
		List<DataViewModel> views = this.getAwsDwModel().getDataView();
		for(int i=0;i<views.size();i++){
			if(dwViewId.equals(views.get(i).getId())){
				return views.get(i);
			}			
		}
		return null;
	}
	
	/**
	 * @category 通过ID获取DW保存时用到的新布局
	 * @param dwViewId
	 * @return
	 */
	private LayoutModel getXLayoutByDwViewId(String dwViewId)throws Exception{
		// Returns the layout model of the first view with this id, or null.
		List<DataViewModel> views = this.getAwsDwModel().getDataView();
		for(int i=0;i<views.size();i++){
			if(views.get(i).getId().equals(dwViewId)){
				return views.get(i).getLayout();
			}			
		}
		return null;
	}
	
	/**
	 * @category 保存或者更新数据窗口模型
	 * @param awsDwModel
	 * @return
	 */
	public synchronized String saveOrUpdateModel(DWModel awsDwModel){
		// Persists the whole model through the DAO. Callers in this class treat a null result as
		// success and a non-null string as a failure message. Being synchronized, it shares the
		// instance monitor with the other synchronized edits.
		return AWSDWDaoFactory.createAwsDw().store(awsDwModel);
	}
	
	/**
	 * @category 获取用户扩展按钮集合
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public HashMap getUserExtendButtons() {		
		// Converts the model's extend buttons into UserExtendButton objects keyed by list index,
		// unescaping the stored scripts. Returns null, not an empty map, when any exception
		// occurs.
		HashMap huebs = new HashMap();
		try{
			DWModel awsdw = this.getAwsDwModel();
				List<UserextendbuttonModel> uebs = awsdw.getUserextendbutton();
				for(int i=0;i<uebs.size();i++){
					UserextendbuttonModel b = uebs.get(i);
					UserExtendButton u = new UserExtendButton();
					u.setAfterEventCall(JavascriptEscape.unescape(b.getAftereventcall()));
					u.setBeforeEventCall(JavascriptEscape.unescape(b.getBeforeeventcall()));
					u.setBeforeEventScript(JavascriptEscape.unescape(b.getBeforeeventscript()));
					u.setEventCall(JavascriptEscape.unescape(b.getEventcall()));
					u.setEventScript(JavascriptEscape.unescape(b.getEventscript()));
					u.setIcon(b.getIcon());
					u.setId(b.getId());
					u.setLabel(b.getLabel());
					u.setTip(b.getTip());
					huebs.put(i, u);
				}
		}catch(Exception e){
			e.printStackTrace(System.err);
			return null;
		}
		return huebs;		
	}

	/**
	 * 创建用户扩展按钮记录
	 * @param ueb
	 * @param type
	 * @param eid
	 * @return
	 */
	public synchronized String createUserExtendButton(final UserExtendButton ueb, final String type, final String eid)  {
		// An empty eid gets a new id from UUIDGener; any other eid is used as given, with no check
		// against existing entries, so reusing an id appends a second record. Scripts are escaped
		// before storing, the record is appended and the model saved. Returns the id, or "" after
		// an exception; the store's message is not checked.
		try{
			String id = "";
			if (eid.equals("")) {
				id = UUIDGener.getObjectId();
			} else {
				id = eid;
			}
			DWModel awsdw = this.getAwsDwModel();
			UserextendbuttonModel newUeb = new UserextendbuttonModel();
			List<UserextendbuttonModel> newUebList = awsdw.getUserextendbutton();
			newUeb.setId(id);
			newUeb.setIcon(ueb.getIcon());
			newUeb.setLabel(ueb.getLabel());
			newUeb.setTip(ueb.getTip());
			newUeb.setAftereventcall(JavascriptEscape.escape(ueb.getAfterEventCall()));				
			newUeb.setBeforeeventcall(JavascriptEscape.escape(ueb.getBeforeEventCall()));		
			newUeb.setBeforeeventscript(JavascriptEscape.escape(ueb.getBeforeEventScript()));		
			newUeb.setEventcall(JavascriptEscape.escape(ueb.getEventCall().toString()));		
			newUeb.setEventscript(JavascriptEscape.escape(ueb.getEventScript().toString()));
			newUebList.add(newUeb);
			this.saveOrUpdateModel(awsdw);
			return id;
		}catch(Exception e){
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 删除用户扩展按钮
	 * @param viewId
	 * @param extendButtonId
	 * @return
	 */
	public boolean deleteUserExtendButtonByIds(final String viewId, final String extendButtonId){
		// Removes the first extend button with this id in memory only. Nothing is saved here, and
		// viewId is not consulted.
		boolean isSucess = false;
		DWModel awsdw = this.getAwsDwModel();
		List<UserextendbuttonModel> lulist = awsdw.getUserextendbutton();
		int size = lulist.size();
		for (int i = 0; i < size; i++) {
			if (lulist.get(i).getId().equals(extendButtonId)) {
				lulist.remove(i);
				isSucess = true;
				break;
			}
		}
		return isSucess;
	}

	/**
	 * 保存用户扩展按钮记录
	 * @param ueb
	 * @return
	 */
	public synchronized boolean updateUserExtendButton(final UserExtendButton ueb) {
		// Finds the stored button by id and returns false when it is absent. Otherwise it
		// overwrites the escaped scripts, icon, label and tip, stamps the model's update time and
		// saves. True only means no exception occurred.
		try{
			DWModel awsdw = this.getAwsDwModel();
			UserextendbuttonModel nueb = null;
			List<UserextendbuttonModel> uebs = awsdw.getUserextendbutton();
			for(int i=0;i<uebs.size();i++){
				if(uebs.get(i).getId().equals(ueb.getId())){
					nueb = uebs.get(i);
					break;
				}
			}
			if(nueb==null)return false;
			nueb.setAftereventcall(JavascriptEscape.escape(ueb.getAfterEventCall()));				
			nueb.setBeforeeventcall(JavascriptEscape.escape(ueb.getBeforeEventCall()));		
			nueb.setBeforeeventscript(JavascriptEscape.escape(ueb.getBeforeEventScript()));		
			nueb.setEventcall(JavascriptEscape.escape(ueb.getEventCall().toString()));		
			nueb.setEventscript(JavascriptEscape.escape(ueb.getEventScript().toString()));
			nueb.setIcon(ueb.getIcon());
			nueb.setLabel(ueb.getLabel());
			nueb.setTip(ueb.getTip());
			awsdw.setUpdateTime(UtilDate.datetimeFormat(new Date()));
			this.saveOrUpdateModel(awsdw);
			return true;
		}catch(Exception e){
			e.printStackTrace(System.err);
			return false;
		}
	}

	/**
	 * @category 获取行为配置
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public HashMap getUserExtendBehaviors() {
		// Same conversion as getUserExtendButtons, applied to behaviors: id, name and unescaped
		// templates, keyed by list index. Returns null on any exception.
		HashMap huebs = new HashMap();
		try{
			DWModel awsdw = this.getAwsDwModel();
			List<UserextendbehaviorModel> uebs = awsdw.getUserextendbehavior();
			for (int i = 0; i < uebs.size(); i++) {
				UserextendbehaviorModel b = uebs.get(i);
				UserExtendBehavior u = new UserExtendBehavior();
				u.setId(b.getId());
				u.setName(b.getName());
				u.setTemplateCall(JavascriptEscape.unescape(b.getTemplatecall()));
				u.setTemplateScript(JavascriptEscape.unescape(b.getTemplatescript()));
				huebs.put(i, u);
			}
		}catch(Exception e){
			e.printStackTrace(System.err);
			return null;
		}
		return huebs;
	}

	/**
	 * 创建行为
	 * @param newUeb
	 * @return
	 */
	public synchronized String createUserExtendBehavior(final UserextendbehaviorModel newUeb) {
		// Appends the caller's model object itself, stamps the update time and saves. Returns its
		// id, or "" after an exception. Templates are stored as given, with no escaping here.
		try{
			DWModel awsdw = this.getAwsDwModel();
			List<UserextendbehaviorModel> newUebList = awsdw.getUserextendbehavior();
			newUebList.add(newUeb);
			awsdw.setUpdateTime(UtilDate.datetimeFormat(new Date()));
			this.saveOrUpdateModel(awsdw);
			return newUeb.getId();
		}catch(Exception e){
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 根据ID删除行为
	 * @param extendBehaviorId
	 * @return
	 */
	public boolean deleteUserExtendBehaviorById( final String extendBehaviorId) {
		// Removes the first behavior with this id in memory only; nothing is persisted here.
		boolean isSucess = false;
		DWModel awsdw = this.getAwsDwModel();
		List<UserextendbehaviorModel> lulist = awsdw.getUserextendbehavior();
		for (int i = 0; i < lulist.size(); i++) {
			if (lulist.get(i).getId().equals(extendBehaviorId)) {
				lulist.remove(i);
				isSucess = true;
				break;
			}
		}
		return isSucess;
	}

	/**
	 * 修改行为
	 * @param btname
	 * @param eventcall
	 * @param eventscript
	 * @param id
	 * @return
	 */
	public String updateUserExtendBehaviorById(String btname, final String eventcall,
			final String eventscript, final String id) {
		// Returns a fixed failure message when no behavior has this id. Otherwise it stores the
		// name and escaped templates and returns saveOrUpdateModel's result, which is null on
		// success. Not synchronized, unlike createUserExtendBehavior.
		DWModel awsdw = this.getAwsDwModel();
		UserextendbehaviorModel nueb = null;
		List<UserextendbehaviorModel> uebs = awsdw.getUserextendbehavior();
		for (int i = 0; i < uebs.size(); i++) {
			if (uebs.get(i).getId().equals(id)) {
				nueb = uebs.get(i);
				break;
			}
		}
		
		if (nueb==null) return "保存失败，不存在此行为数据";
		
		nueb.setName(btname);
		nueb.setTemplatecall(JavascriptEscape.escape(eventcall));
		nueb.setTemplatescript(JavascriptEscape.escape(eventscript));
		return saveOrUpdateModel(awsdw);
	}

    // Returns the first public method, inherited ones included, whose name equals the given name
    // regardless of its parameters, or null. getMethods has no defined order, so with overloaded
    // setters the choice is not fixed.
    private Method getSetMethod(AbstractComponent targetComponent,String fieldName){
    	Class targetClz=targetComponent.getClass();
    	Method[] methods = targetClz.getMethods();
    	for (int i = 0; i < methods.length; i++) {
			if(methods[i].getName().equals(fieldName)){
    			return methods[i];
    		}
		}
    	return null;
    }
	/**
	 * @category 通过反射机制从sourceComponent中获取getMethod()后，将结果写入到targetComponent的setMethod()中
	 * @param sourceComponent
	 * @param targetComponent
	 * @return
	 */
	private AbstractComponent copyComponentProperties(AbstractComponent sourceComponent,AbstractComponent targetComponent){
		
		// Copies each public getX value from source to a same-named setX on target and returns
		// target itself. Getters for id and for the child components and collections (buttons,
		// conditions, layout, toolbar, searcher, tree, grid) are skipped so deepCloneViwe can
		// clone them separately. Getters without a matching setter are skipped, getClass included
		// unless a setClass exists.
		Class sourceClz = sourceComponent.getClass();
		targetComponent.getClass();
		
		Method[] sourceMethods = sourceClz.getMethods();
		for(int i=0;i<sourceMethods.length;++i){
			Method sourceMethod = sourceMethods[i];
			String sourceMethodName = sourceMethod.getName();
			if(!sourceMethodName.startsWith("get")){
				continue;
			}
			String fieldName = sourceMethodName.substring(3);
			if(fieldName.toLowerCase().equals("id") || fieldName.toLowerCase().equals("buttons") || fieldName.toLowerCase().equals("likeconditions") || fieldName.toLowerCase().equals("conditions") ||
					fieldName.toLowerCase().equals("xcondition") || fieldName.toLowerCase().equals("layout") || fieldName.toLowerCase().equals("toolbar") || 
					fieldName.toLowerCase().equals("searcher") || fieldName.toLowerCase().equals("navtree") || fieldName.toLowerCase().equals("datagrid") ||
					fieldName.toLowerCase().equals("extendParams")){
				continue;
			}
			String sourceSetMethodName = sourceMethodName.replaceFirst("get", "set");
			Method targetSetMethod = null;
			try{
				targetSetMethod = getSetMethod(targetComponent,sourceSetMethodName);
			}catch(Exception e){
				e.printStackTrace(System.err);
				continue;
			}
			if(targetSetMethod==null){
				continue;
			}
			try{
				// The getter is called with no arguments and its result is passed unchanged to the
				// setter. A getter needing arguments, or a type mismatch, is printed and that
				// property is skipped.
				Object result = sourceMethod.invoke(sourceComponent, null);
				targetSetMethod.invoke(targetComponent, result);
			}catch(Exception e){
				e.printStackTrace(System.err);
			}
		}
		return targetComponent;
	}
	
	/**
	 * @category 通过反射机制从sourceView中获取所有的fields属性，通过fiels属性生成getCopyedCompFieldName()方法，使用getMethod()获取相应的值
	 * @param sourceView
	 * @param copyedCompFieldName
	 * @return
	 */
	private Object getCopyedComponentFromView(AbstractComponent sourceView, String copyedCompFieldName){
		// Looks only at fields declared on the runtime class itself, not its superclasses. For the
		// field named copyedCompFieldName it calls the getter formed by capitalizing the first
		// letter (navTree gives getNavTree), which must also be declared on that class. Returns
		// null when the field or getter is missing or the call fails.
		Class sourceClz = sourceView.getClass();
		Field[] fields = sourceClz.getDeclaredFields();
		for(int i=0;i<fields.length;++i){
			String fieldName = fields[i].getName();
			if(fieldName.equals(copyedCompFieldName)){
				String getMethodName = "get" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
				Method getMethod = null;
				try{
					getMethod = sourceClz.getDeclaredMethod(getMethodName);
					return getMethod.invoke(sourceView);
				}catch(Exception e){
					e.printStackTrace(System.err);
				}
			}
		}
		
		return null;
	}
	
	/**
	 * @category 深度克隆视图
	 * @param sourceView
	 * @param targetView
	 * @return
	 */
	public DataView deepCloneViwe(DataView sourceView, DataView targetView){
		// Copies the simple properties first. Then, for each declared field of the source class
		// named layout, navtree, toolbar, searcher or datagrid in any case, it clones that child
		// into a new component and clones its buttons, conditions or columns into fresh maps. Of
		// the five children, only the tree is checked for null.
		Class sourceClz = sourceView.getClass();
		Field[] fields = sourceClz.getDeclaredFields();
		//复制简单属性
		targetView = (DataView)copyComponentProperties(sourceView,targetView);
		//复制布局、导航树、工具栏、查询器、表格
		for(int i=0;i<fields.length;++i){
			String fieldName = fields[i].getName();
			Field targetField = null;
			if(fieldName.toLowerCase().equals("layout")){
				Layout layout = (Layout)getCopyedComponentFromView(sourceView, fieldName);
				Layout cloneLayout = (Layout)copyComponentProperties(layout, new Layout(me));
				targetView.setLayout(cloneLayout);
			}
			if(fieldName.toLowerCase().equals("navtree")){
				NavTree navTree = (NavTree)getCopyedComponentFromView(sourceView, fieldName);
				if(navTree != null){
					NavTree cloneNavTree = (NavTree)copyComponentProperties(navTree, new NavTree(me));
					targetView.setNavTree(cloneNavTree);
				}
			}
			if(fieldName.toLowerCase().equals("toolbar")){
				Toolbar toolbar = (Toolbar)getCopyedComponentFromView(sourceView, fieldName);
				Toolbar cloneToolbar = (Toolbar)copyComponentProperties(toolbar, new Toolbar(me));
				cloneToolbar.setButtons(new HashMap());
				targetView.setToolbar(cloneToolbar);
				
				//遍历按钮
				HashMap btns = toolbar.getButtons();
				// Buttons, like-conditions and exact conditions are read by keys 0..size-1,
				// matching how the builders key them.
				for(int j=0;j<btns.size();++j){
					Button button = (Button)btns.get(j);
					Button cloneButton = (Button)copyComponentProperties(button, new Button(me));
					targetView.getToolbar().getButtons().put(j, cloneButton);
				}
			}
			if(fieldName.toLowerCase().equals("searcher")){
				Searcher searcher = (Searcher)getCopyedComponentFromView(sourceView, fieldName);
				Searcher cloneSearcher = (Searcher)copyComponentProperties(searcher, new Searcher(me));
				cloneSearcher.setLikeConditions(new HashMap());
				cloneSearcher.setConditions(new HashMap());
				targetView.setSearcher(cloneSearcher);
				//赋值模糊条件
				HashMap likeConds = searcher.getLikeConditions();
				for(int j=0;j<likeConds.size();++j){
					LikeCondition likeCond = (LikeCondition)likeConds.get(j);
					LikeCondition cloneLikeCondition = (LikeCondition)copyComponentProperties(likeCond, new LikeCondition(me));
					targetView.getSearcher().getLikeConditions().put(j, cloneLikeCondition);
				}
				//赋值精确条件
				HashMap conds = searcher.getConditions();
				for(int j=0;j<conds.size();++j){
					Condition cond = (Condition)conds.get(j);
					Condition cloneCondition = (Condition)copyComponentProperties(cond, new Condition(me));
					targetView.getSearcher().getConditions().put(j, cloneCondition);
				}
				//赋值高级条件
				XCondition xCond = searcher.getxCondition();
				if(xCond != null){
					XCondition cloneXCondition = (XCondition)copyComponentProperties(xCond, new XCondition(me));
					targetView.getSearcher().setxCondition(cloneXCondition);
				}
			}
			if(fieldName.toLowerCase().equals("datagrid")){
				DataGrid dataGrid = (DataGrid)getCopyedComponentFromView(sourceView, fieldName);
				DataGrid cloneDataGrid = (DataGrid)copyComponentProperties(dataGrid, new DataGrid(me));
				cloneDataGrid.setColumns(new HashMap());
				targetView.setDatagrid(cloneDataGrid);
				// The cloned grid points back to the target view, as getAllViews does for the
				// original.
				cloneDataGrid.setView(targetView);
				
				//赋值列属性
				HashMap cloumns = dataGrid.getColumns();
				// Columns are copied under their actual keys, keeping any gaps left by skipped
				// OWNER_LOCAL columns.
				for(Object key : cloumns.keySet()){
					Column column = (Column)cloumns.get(key);
					Column cloneColumn = (Column)copyComponentProperties(column, new Column(me));
					targetView.getDatagrid().getColumns().put(key, cloneColumn);
				}
			}
		}
		//克隆新视图，则新视图不作为默认
		targetView.setDefault(false);
		return targetView;
	}
	
	/**
	 * 用户行为克隆
	 * @param newUBM
	 * @param oldUBM
	 */
	public void copyUserextendbehavior(UserextendbehaviorModel newUBM, UserextendbehaviorModel oldUBM){
		// Copies the name and templates but not the id, so the target keeps its own id.
		newUBM.setName(oldUBM.getName());
		newUBM.setTemplatecall(oldUBM.getTemplatecall());
		newUBM.setTemplatescript(oldUBM.getTemplatescript());
	}
	
	/**
	 * 按钮克隆
	 * @param newUBM
	 * @param oldUBM
	 */
	public void copyUserextendbutton(UserextendbuttonModel newUBM, UserextendbuttonModel oldUBM){
		// Copies every display and script property listed here except the id.
		newUBM.setAftereventcall(oldUBM.getAftereventcall());
		newUBM.setAftereventscript(oldUBM.getAftereventscript());
		newUBM.setBeforeeventcall(oldUBM.getBeforeeventcall());
		newUBM.setBeforeeventscript(oldUBM.getBeforeeventscript());
		newUBM.setEventcall(oldUBM.getEventcall());
		newUBM.setEventscript(oldUBM.getEventscript());
		newUBM.setIcon(oldUBM.getIcon());
		newUBM.setLabel(oldUBM.getLabel());
		newUBM.setTip(oldUBM.getTip());
	}
	
	/**
	 * @category 按视图id复制视图
	 * @param view
	 * @param dwViewId
	 */
	public void copyByDwViewId(DataViewModel view, String dwViewId, DWModel dwModel, DWModel baseDwModel, boolean isLabel){
		// Resolves the source view by id within this configuration, where an empty id means the
		// first view.
		copyByDwViewId(view, this.getViewModelById(dwViewId), dwModel, baseDwModel,isLabel);
	}
	

	/**
	 * @category 复制视图，同时复制标题
	 * @param view
	 * @param baseModel
	 */
	public void copyByDwViewId(DataViewModel view, DataViewModel baseModel, DWModel dwModel, DWModel baseDwModel)	{
		// Same as the full copy, with the label always copied.
		copyByDwViewId(view, baseModel, dwModel, baseDwModel,true);
	}
	
	/**
	 * @category 复制视图
	 * @param view
	 * @param baseModel
	 */
	public void copyByDwViewId(DataViewModel view, DataViewModel baseModel, DWModel dwModel, DWModel baseDwModel, boolean isLabel){
		// Fills view from baseModel, building new layout, tree, toolbar, searcher and grid models
		// so no child list is shared with the source. Child ids are not copied. The copy is never
		// default: isDefault is copied and then forced to false. User extend buttons referenced by
		// the source toolbar are looked up in baseDwModel and duplicated into dwModel.
		view.setShow(baseModel.isShow());
		view.setCategory(baseModel.getCategory());
		if(isLabel){
			view.setLabel(baseModel.getLabel());
		}
		view.setCategory(baseModel.getCategory());
		//自定义脚本开关
		view.setUserExtendJs(baseModel.getUserExtendJs());
		view.setDataParams(baseModel.getDataParams());
		view.setProcessGroupId(baseModel.getProcessGroupId());
		view.setShowType(baseModel.getShowType());
		view.setIsDefault(baseModel.getIsDefault());
		view.setSecurity(baseModel.getSecurity());
		view.setEvent(baseModel.getEvent());
		view.setLayoutECategoryType(baseModel.getLayoutECategoryType());
		view.setLayoutECategoryTypeLast(baseModel.getLayoutECategoryTypeLast());
		//前端配置
		view.setAfterLoadEventCall(baseModel.getAfterLoadEventCall());
		view.setAfterLoadEventScript(baseModel.getAfterLoadEventScript());
		//图表配置
		view.setDwReportType(baseModel.getDwReportType());
		view.setReportSetting(baseModel.getReportSetting());
		view.setChartSetting(baseModel.getChartSetting());
		//URL和视图
		view.setURL(baseModel.getURL());
		view.setShowHighSecurity(baseModel.isShowHighSecurity());
		view.setIsDefault(false);
		//布局
		LayoutModel layout = new LayoutModel();
		LayoutModel baseLayout = baseModel.getLayout();
		layout.setLabel(baseLayout.getLabel());
		layout.setClassname(baseLayout.getClassname());
		layout.setEvent(baseLayout.getEvent());
		view.setLayout(layout);
		//导航树
		NavTreeModel navTree = new NavTreeModel();
		NavTreeModel baseNavTree = baseModel.getNavTree();
		navTree.setIsmultiple(baseNavTree.isIsmultiple());
		navTree.setIsexpanded(baseNavTree.isIsexpanded());
		navTree.setOrderindex(baseNavTree.getOrderindex());
		navTree.setEvent(baseNavTree.getEvent());
		navTree.setIsshow(baseNavTree.isIsshow());
		navTree.setType(baseNavTree.getType());
		navTree.setRootcls(baseNavTree.getRootcls());
		navTree.setLeafcls(baseNavTree.getLeafcls());
		view.setNavTree(navTree);
		//工具栏
		ToolbarModel toolbar = new ToolbarModel();
		ToolbarModel baseToolbar = baseModel.getToolbar();
		toolbar.setIsshow(baseToolbar.getIsshow());
		toolbar.setExtendcode(baseToolbar.getExtendcode());
		toolbar.setEvent(baseToolbar.getEvent());
		List<ButtonModel> listButton = new ArrayList();
		for(ButtonModel b : baseToolbar.getButton()){
			ButtonModel button = new ButtonModel();
			button.setOrderindex(b.getOrderindex());
			button.setEvent(b.getEvent());
			button.setCls(b.getCls());
			button.setConfig(b.getConfig());
			// A reference of at least 36 characters is treated as a user extend button. A new
			// UserextendbuttonModel is created, its id is given to the copied button, and its
			// fields are filled from the base window's button with the old id. The new record is
			// appended to dwModel even when no base button matches, and then it has no fields
			// copied. Shorter references are kept as they are.
			if(b.getRefbuttonid().length()>=36){
				//重新生成按钮行为
				List<UserextendbuttonModel> ubmListBase = baseDwModel.getUserextendbutton();
				UserextendbuttonModel ubm = new UserextendbuttonModel();
				button.setRefbuttonid(ubm.getId());
				for(UserextendbuttonModel u : ubmListBase){
					if(b.getRefbuttonid().equals(u.getId())){
						ubm.setAftereventcall(u.getAftereventcall());
						ubm.setAftereventscript(u.getAftereventscript());
						ubm.setBeforeeventcall(u.getBeforeeventcall());
						ubm.setBeforeeventscript(u.getBeforeeventscript());
						ubm.setEventcall(u.getEventcall());
						ubm.setEventscript(u.getEventscript());
						ubm.setIcon(u.getIcon());
						ubm.setLabel(u.getLabel());
						ubm.setTip(u.getTip());
						break;
					}					
				}
				dwModel.getUserextendbutton().add(ubm);
			}else{
				button.setRefbuttonid(b.getRefbuttonid());
			}			
			button.setSecurity(b.getSecurity());
			button.setIsshow(b.getIsshow());
			button.setSelectShow(b.isSelectShow());
			button.setMobileShow(b.isMobileShow());
			listButton.add(button);
		}
		toolbar.setButton(listButton);
		view.setToolbar(toolbar);
		//查询器
		SearcherModel searcher = new SearcherModel();
		SearcherModel baseSearcher = baseModel.getSearcher();
		searcher.setIsshow(baseSearcher.getIsshow());
		searcher.setExtendcode(baseSearcher.getExtendcode());
		searcher.setEvent(baseSearcher.getEvent());
		searcher.setXconditionEvent(baseSearcher.getXconditionEvent());
		searcher.setLayoutType(baseSearcher.getLayoutType());
		searcher.setTileOpen(baseSearcher.isTileOpen());
		searcher.setTdGroup(baseSearcher.getTdGroup());
		searcher.setDwLeftCls(baseSearcher.getDwLeftCls());
		searcher.setTextCls(baseSearcher.getTextCls());
		searcher.setDwRightCls(baseSearcher.getDwRightCls());		
		//高级条件
		List<XconditionModel> listXcondition = new ArrayList();
		// Advanced, like and exact conditions are rebuilt one by one. For like-conditions,
		// extend1, which getSearcherByView uses as the alias, is copied too.
		for(XconditionModel x : baseSearcher.getXcondition()){
			XconditionModel xcondition = new XconditionModel();
			xcondition.setIsshow(x.getIsshow());			
			xcondition.setLabel(x.getLabel());
			xcondition.setEvent(x.getEvent());
			listXcondition.add(xcondition);
		}
		searcher.setXcondition(listXcondition);
		//模糊条件
		List<LikeconditionModel> listLikecondition = new ArrayList();
		for(LikeconditionModel l : baseSearcher.getLikecondition()){
			LikeconditionModel likecondition = new LikeconditionModel();
			likecondition.setComparetype(l.getComparetype());
			likecondition.setUiname(l.getUiname());
			likecondition.setRelationship(l.getRelationship());
			likecondition.setUidefault(l.getUidefault());
			likecondition.setUicomponent(l.getUicomponent());
			likecondition.setUiref(l.getUiref());
			likecondition.setSecurity(l.getSecurity());
			likecondition.setOrderindex(l.getOrderindex());
			likecondition.setEvent(l.getEvent());
			likecondition.setField(l.getField());
			likecondition.setExtend1(l.getExtend1());
			likecondition.setLabel(l.getLabel());
			listLikecondition.add(likecondition);
		}
		searcher.setLikecondition(listLikecondition);
		//精确条件
		List<ConditionModel> listCondition = new ArrayList();
		for(ConditionModel c : baseSearcher.getCondition()){
			ConditionModel condition = new ConditionModel();
			condition.setFieldname(c.getFieldname());
			condition.setLabel(c.getLabel());
			condition.setOrderindex(c.getOrderindex());
			condition.setEvent(c.getEvent());
			condition.setTreeConfig(c.getTreeConfig());
			condition.setPosition(c.getPosition());
			condition.setPositiontype(c.getPositiontype());
			condition.setScope(c.getScope());
			condition.setGroup(c.getGroup());
			condition.setSecurity(c.getSecurity());
			listCondition.add(condition);
		}
		searcher.setCondition(listCondition);
		view.setSearcher(searcher);
		//表格
		DataGridModel datagrid = new DataGridModel();
		DataGridModel baseDatagrid = baseModel.getDatagrid();
		datagrid.setSelect(baseDatagrid.isSelect());
		datagrid.setFreezeCols(baseDatagrid.getFreezeCols());
		datagrid.setWrap(baseDatagrid.isWrap());
		datagrid.setNowrapTitle(baseDatagrid.isNowrapTitle());
		datagrid.setAutoSearch(baseDatagrid.isAutoSearch());
		datagrid.setCustomSet(baseDatagrid.isCustomSet());
		datagrid.setIsshow(baseDatagrid.getIsshow());
		datagrid.setDatasource(baseDatagrid.getDatasource());
		datagrid.setCountSql(baseDatagrid.getCountSql());
		datagrid.setPagesize(baseDatagrid.getPagesize());
		datagrid.setEvent(baseDatagrid.getEvent());
		datagrid.setRowDefHeight(baseDatagrid.getRowDefHeight());
		datagrid.setIsmultiple(baseDatagrid.getIsmultiple());
		datagrid.setShowCheckBox(baseDatagrid.isShowCheckBox());
		datagrid.setIsshownumbercol(baseDatagrid.getIsshownumbercol());
		datagrid.setNumberCellTotal(baseDatagrid.isNumberCellTotal());
		datagrid.setShownumbercolwidth(baseDatagrid.getShownumbercolwidth());
		datagrid.setDataBaseConn(baseDatagrid.getDataBaseConn());
		datagrid.setRefbehaviorid(baseDatagrid.getRefbehaviorid());		
		datagrid.setBehaviorConfig(baseDatagrid.getBehaviorConfig());
		datagrid.setBehaviortarget(baseDatagrid.getBehaviortarget());
		datagrid.setExtendsql(baseDatagrid.getExtendsql());
		datagrid.setIdentifier(baseDatagrid.getIdentifier());
		datagrid.setExtend1(baseDatagrid.getExtend1());
		datagrid.setMultiHeader(baseDatagrid.getMultiHeader());
		datagrid.setDynamicRule(baseDatagrid.getDynamicRule());
		//表格列
		List<ColumnModel> listColumn = new ArrayList();
		// Columns copy extend1, extend2, upshowrule and the other settings that getDataGridByView
		// and getColumnByField read.
		for(ColumnModel c : baseDatagrid.getColumn()){
			ColumnModel column = new ColumnModel();
			column.setSort(c.getSort());
			column.setIsfilter(c.isIsfilter());
			column.setBgcolor(c.getBgcolor());
			column.setFontcolor(c.getFontcolor());
			column.setFontsize(c.getFontsize());
			column.setWidth(c.getWidth());
			column.setAlign(c.getAlign());
			column.setShowrule(c.getShowrule());
			column.setExtend1(c.getExtend1());
			column.setExtend2(c.getExtend2());
			column.setSecurity(c.getSecurity());
			column.setSecurityLevel(c.getSecurityLevel());
			column.setEvent(c.getEvent());
			column.setField(c.getField());
			column.setLabel(c.getLabel());
			column.setOrderindex(c.getOrderindex());
			column.setColbehaviortarget(c.getColbehaviortarget());
			column.setIshidden(c.isIshidden());
			column.setIsusedvalue(c.isIsusedvalue());
			column.setTableheadsort(c.isTableheadsort());
			column.setColrefbehaviorid(c.getColrefbehaviorid());
			column.setColumnAction(c.getColumnAction());
			column.setDatatype(c.getDatatype());
			column.setCount(c.isCount());
			column.setExport(c.isExport());
			column.setUpshowrule(c.getUpshowrule());
			column.setUpDataClassName(c.getUpDataClassName());
			column.setRequired(c.getRequired());
			column.setHandleType(c.getHandleType());
			column.setBackHide(c.isBackHide());
			column.setColTable(c.getColTable());
			column.setLength(c.getLength());
			column.setColALias(c.getColALias());
			column.setColTableAlias(c.getColTableAlias());
			listColumn.add(column);
		}
		datagrid.setColumn(listColumn);
		
		//表格排序组合
		List<OrderGroupModel> listOrderList = new ArrayList();
		// Order groups keep both their free text and their order list, so getDataGridByView
		// chooses between them the same way it does for the source.
		for(OrderGroupModel o : baseDatagrid.getOrderList()){
			OrderGroupModel orderGroup = new OrderGroupModel();
			orderGroup.setShow(o.isShow());
			orderGroup.setOrderText(o.getOrderText());
			orderGroup.setOrderIndex(o.getOrderIndex());
			orderGroup.setName(o.getName());			
			//排序
			List<OrderModel> listOrder = new ArrayList();
			for(OrderModel om : o.getOrderModelList()){
				OrderModel order = new OrderModel();
				order.setSort(om.getSort());
				order.setField(om.getField());
				order.setOrderIndex(om.getOrderIndex());
				order.setHandleType(om.getHandleType());
				order.setBackHide(om.isBackHide());
				listOrder.add(order);
			}
			orderGroup.setOrderModelList(listOrder);
			listOrderList.add(orderGroup);
		}
		datagrid.setOrderList(listOrderList);
		
		view.setDatagrid(datagrid);
	}
	
}
