/*
 * Base for background chart-report exports. The constructor stores the request context and looks
 * up an optional formatting hook. run() rebuilds the data window for the view and reads chart rows
 * from the view's datagrid when that grid is an AbstractChartsReport. It records total and state
 * in the IAE cache entry for cacheId, then passes the rows to the subclass's exportData. Failures
 * are written to that cache entry rather than thrown. Helpers for subclasses adjust column labels
 * and visibility, parse widths, resolve BO item models, call the hook's formatGridExport and strip
 * HTML from values.
 */
package com.evvalio.bpms.dw.exec.exportdata;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.commons.cache.iae.IAECache;
import com.evvalio.bpms.commons.cache.iae.model.IAEModel;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.dw.design.event.DataWindowEvent;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.model.awsdw.DataViewModel;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.AbstractChartsReport;
import com.evvalio.bpms.dw.exec.component.AbstractDataGrid;
import com.evvalio.bpms.dw.exec.component.Column;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.component.DataWindow;
import com.evvalio.bpms.dw.exec.control.ComponentsMgr;
import com.evvalio.bpms.dw.exec.exportdata.chart.ExportChartDataPDF;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSClassLoaderException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractExportReportChartData extends AbstractDWExport {

	private UserContext me;// 当前操作人
	private DWModel dw;// 数据窗口模型对象
	private String viewId;// 视图id
	private String cacheId;// 缓存id
	private JSONObject configJson;// 前端配置文件信息（主要有过滤条件)
	/**
	 * Starts empty. Subclasses fill it or replace it through setShowColumnList, and
	 * findColumnByList searches whatever list is current.
	 */
	private List<Column> showColumnList = new ArrayList<>();// 显示列
	private String msgTitle = "";// 错误提示

	public AbstractExportReportChartData(UserContext me, DWModel dw, String viewId, String cacheId, JSONObject configJson) {
		this.me = me;
		this.dw = dw;
		this.viewId = viewId;
		this.cacheId = cacheId;
		this.configJson = configJson;
		// setMethod reads dw and viewId, so it has to run after they are assigned. Any lookup
		// failure leaves formatting turned off.
		setMethod();
	}

	/**
	 * Linear scan that returns the first column whose field matches exactly, or null when none
	 * does.
	 */
	public Column findColumnByList(String field) {
		for (Column c : showColumnList) {
			if (c.getField().equals(field)) {
				return c;
			}
		}
		return null;
	}

	public UserContext getMe() {
		return me;
	}

	public void setMe(UserContext me) {
		this.me = me;
	}

	public DWModel getDw() {
		return dw;
	}

	public void setDw(DWModel dw) {
		this.dw = dw;
	}

	public String getViewId() {
		return viewId;
	}

	public void setViewId(String viewId) {
		this.viewId = viewId;
	}

	public JSONObject getConfigJson() {
		return configJson;
	}

	public void setConfigJson(JSONObject configJson) {
		this.configJson = configJson;
	}

	public String getCacheId() {
		return cacheId;
	}

	public void setCacheId(String cacheId) {
		this.cacheId = cacheId;
	}

	public List<Column> getShowColumnList() {
		return showColumnList;
	}

	public void setShowColumnList(List<Column> showColumnList) {
		this.showColumnList = showColumnList;
	}

	abstract public void exportData(JSONArray dataSource) throws Exception;

	// 线程启动
	@Override
	public void run() {
		// 根据查询当前viewId查询当前页数据窗口对象
		DataWindow dataWindow = ComponentsMgr.getDataWindow(me, dw.getAppId(), dw, viewId);
		// 获取数据窗口对象中DataGrid对象代表匹配到对应的表格视图对应的datagrid
		DataView view = dataWindow.getViewById(viewId);
		
		AbstractDataGrid adg = view.getDatagrid();
		// Stays an empty array when the grid is not a charts report, so the export then runs with
		// a total of 0.
		JSONArray dataSource = new JSONArray();
		adg.setMe(me);
		adg.setView(view);
		adg.setDw(dataWindow);
		// The front-end filter condition is put into the grid's extend params before the data is
		// read, so the rows come back already filtered.
		adg.getExtendParams().put("condition", this.configJson.getJSONObject("condition"));
		if (adg instanceof AbstractChartsReport) {
			AbstractChartsReport ar = (AbstractChartsReport) adg;
			// The PDF flag is set before getChartExcelDatas so that call sees it.
			if (this instanceof ExportChartDataPDF) {
				ar.setExportingPdf(true);
			}
			dataSource = ar.getChartExcelDatas();
		}

		IAEModel iaeModel = IAECache.getValue(getCacheId());
		// A null result marks the cache entry as an error with a warning message and ends the run
		// without exporting.
		if (dataSource == null) {
			iaeModel.error(ResponseObject.newErrResponse().warn("读取数据失败，请查看错误日志").toString());// 刷新缓存状态为错误
			return;
		}
		try {
			// 设置数据总数
			Integer total = dataSource.size();
			// When checkMax rejects the row count, the run stops before total or state is set
			// here.
			if (!checkMax(iaeModel, total)) {
				return;
			}
			iaeModel.setTotal(new Long(total));
			iaeModel.setState("reading");// 读取数据状态
			// 导出数据
			exportData(dataSource);

		} catch (Exception e) {
			// Any exception from exportData is caught and recorded as an error in the cache entry.
			// The thread ends normally.
			iaeModel.error(ResponseObject.newErrResponse().msg("数据导出错误，详细请查看日志").toString());// 刷新缓存状态为错误
			e.printStackTrace();
		}

	}

	/**
	 * 对数据进行转换准备与过滤
	 */
	public void filterChangeColumn(Column colModel) {
		// Only views whose implementation class name lacks "CommonDataView" are adjusted. The
		// passed column is changed in place: _PRIORITY is relabelled and resized, and the four
		// flag columns are hidden.
		if (getDw().getViewById(viewId).getImplClassName().indexOf("CommonDataView") == -1) {
			switch (colModel.getField()) {
			case "_PRIORITY":
				colModel.setLabel("优先级");
				colModel.setWidth("60");
				break;
			case "_ISUNDO":
				colModel.setIshidden(true);;
				break;
			case "_TRACK":
				colModel.setIshidden(true);;
				break;
			case "_REVOKE":
				colModel.setIshidden(true);;
				break;
			case "_PRESS":
				colModel.setIshidden(true);;
				break;
			default:
				break;
			}
		}

	}

	/**
	 * 设置excel列宽度
	 * 
	 * @param colModel-列模型对象
	 * @return
	 */
	public int getColumnWidthNum(Column colModel) {
		int width = 0;
		// 设置列宽度
		String colwidth = colModel.getWidth().replaceAll("px", "");
		// Examples: "120px" becomes "120" and gives 120; "50%" gives 0; "" gives 0. Zero leaves
		// the Excel column at its default width.
		if (!"".equals(colwidth) && colwidth.indexOf("%") == -1)
			width = Integer.parseInt(colwidth);// 后端可能存在列宽度为null的情况，EXCEL使用默认宽度

		return width;
	}
	
	
	public BOItemModel getBOItemModel(String field){
		DWModel dw = getDw();
		DataViewModel dvModel=dw.getViewById(viewId);
		String dataSource = dvModel.getDatagrid().getDatasource();
		String datasourceType = DataWindowUtil.getDataSourceType(dataSource);
		String displayType = "";
		if(datasourceType.equals("bo"))
		{															  
			 // Only "bo" data sources resolve. The BO name is everything after the first ':', so
			 // "x:ORDER" looks up "ORDER". Every other source type gives null.
			 return BOCache.getInstance().getBOItemModelByBOName(dataSource.substring(dataSource.indexOf(":")+1, dataSource.length()), field);
		}
		return null;
	}


	/**
	 * method and ro are set together by setMethod. Both stay null when there is no hook or no
	 * matching method.
	 */
	private Method method =null;
	private Object ro =null;
	
	/**
	 * Looks for formatGridExport(UserContext, JSONArray, Column, String) on the format_grid event
	 * bean; any lookup failure leaves method null, so values go unformatted.
	 */
	private void setMethod()
	{
		// The view's datagrid event list is searched for a format_grid entry. An empty result
		// skips the lookup entirely.
		String eventClassName = DataWindowEvent.getEventClassName("format_grid", dw.getViewById(viewId).getDatagrid().getEvent());
		if (eventClassName.length() > 0) {
			try {
				AppContext appContext = SDK.getAppAPI().getAppContext(dw.getAppId());
				 ro = DataWindowEvent.create(eventClassName).getBeans(eventClassName, appContext);
				if(ro!=null)
				{
					try {
						// Reflection needs these exact parameter types. A hook with a different
						// signature leaves method null, so values are exported unformatted.
						method = ro.getClass().getMethod("formatGridExport", UserContext.class,JSONArray.class,Column.class,String.class);
					} catch (NoSuchMethodException | SecurityException e) {
					}
				}
			} catch (AWSClassLoaderException ie) {

			} catch (ClassCastException cce) {

			}
		}

	}

	/**
	 * Returns null both when no hook is set and when the call fails, so callers have to treat null
	 * as "use the raw value".
	 */
	protected String execInterfaceMethod(JSONArray dataSource,Column colModel,String fieldId) {
		if(method!=null)
		{
			try {
				return (String) method.invoke(ro, me,dataSource,colModel,fieldId);
			} catch (IllegalAccessException e) {
				System.out.println("DW的JAVA触发器格式化数据接口出错");
				e.printStackTrace();
				return null;
			} catch (IllegalArgumentException e) {
				System.out.println("DW的JAVA触发器格式化数据接口出错");
				e.printStackTrace();
				return null;
			} catch (InvocationTargetException e) {
				System.out.println("DW的JAVA触发器格式化数据接口出错");
				e.printStackTrace();
				return null;
			}
		}
		
		return null;
	}
	
	/**
	 * 去掉字符串中的HTML标签
	 * 
	 * @param text
	 *            列值
	 * @return
	 */
	private String fixedBigTextStr(String text) {

		// Null or empty text is returned as it is, before any regex work.
		if (UtilString.isEmpty(text))
			return text;

		// 去掉HTML标签
		text = delHTMLTag(text);
		return text;
	}

	/**
	 * 删除html标签
	 * 
	 * @param htmlStr
	 * @return
	 */
	public static String delHTMLTag(String htmlStr) {

		// Script and style blocks are removed whole, contents included, before the generic tag
		// pass. Otherwise their body text would stay in the value. Example:
		// "<p>a<script>x()</script>b</p>" becomes "<p>ab</p>", then "ab".
		String regEx_script = "<script[^>]*?>[\\s\\S]*?<\\/script>";

		String regEx_style = "<style[^>]*?>[\\s\\S]*?<\\/style>";

		// Matches any run from '<' to the next '>'. A stray '<' in plain text can therefore eat
		// text up to a later '>'.
		String regEx_html = "<[^>]+>";
		Pattern p_script = Pattern.compile(regEx_script, Pattern.CASE_INSENSITIVE);
		Matcher m_script = p_script.matcher(htmlStr);

		htmlStr = m_script.replaceAll("");
		Pattern p_style = Pattern.compile(regEx_style, Pattern.CASE_INSENSITIVE);
		Matcher m_style = p_style.matcher(htmlStr);

		htmlStr = m_style.replaceAll("");

		Pattern p_html = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE);
		Matcher m_html = p_html.matcher(htmlStr);

		htmlStr = m_html.replaceAll("");
		return htmlStr;
	}

}
