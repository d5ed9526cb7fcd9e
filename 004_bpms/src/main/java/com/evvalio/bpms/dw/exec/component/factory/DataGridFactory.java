/*
 * Picks and builds the component that renders a data view, either a grid, a card list, a mobile
 * list or a chart. createGridModelByView branches on dwType, then on the view's report type, or on
 * its mode config, layout class and whether the user is mobile. Chart views go through
 * getChartObject. It looks a chart type up in the global chart registry and creates the registered
 * class by reflection, falling back to a pie report.
 */
package com.evvalio.bpms.dw.exec.component.factory;

import com.evvalio.bpms.dw.design.cache.DWGlobalConfigCache;
import com.evvalio.bpms.dw.design.model.awsdw.DataViewModel;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.AbstractDataGrid;
import com.evvalio.bpms.dw.exec.component.CommonGrid;
import com.evvalio.bpms.dw.exec.component.CrossGrid;
import com.evvalio.bpms.dw.exec.component.DataCardList;
import com.evvalio.bpms.dw.exec.component.DataGrid;
import com.evvalio.bpms.dw.exec.component.PQDataGrid;
import com.evvalio.bpms.dw.exec.component.chartReport.PieReport;
import com.evvalio.bpms.dw.exec.component.mobile.DataListMobile;
import com.evvalio.bpms.dw.exec.config.global.GlobalChartReport;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class DataGridFactory {

	/***
	 * 根据视图实例化数据展现组件模型
	 *
	 * @param dwType
	 *            数据窗口类型
	 * @param view
	 *            视图模型
	 * @return 数据展现组件模型
	 */
	public static AbstractDataGrid createGridModelByView(int dwType, String previewType, DataViewModel view, UserContext me) {
		int reportType = view.getDwReportType();
		// When dwType is 2 the report type decides the component: 0 or 1 gives a common grid, 2 a
		// cross grid, 3 a chart, and any other value a PQ grid.
		if (dwType == 2) {
			if (reportType == 1 || reportType == 0) {
				return new CommonGrid(me);
			} else if (reportType == 2) {
				return new CrossGrid(me);
			} else if (reportType == 3) {
				// chart 报表 特殊处理
				if (previewType != null) { //图表配置参数 会传递到前台服务端 执行后 需要刷新 图表设置
					return getChartObject(previewType, me);
				} else if (!UtilString.isEmpty(view.getChartSetting())) {
					// The saved setting is stored escaped, so it is unescaped before JSON parsing;
					// its "type" key is the chart registry key.
					JSONObject set = JSONObject.parseObject(JavascriptEscape.unescape(view.getChartSetting()));
					String type = set.getString("type");
					return getChartObject(type,me);
				} else { //首次配置数据源
					return new PieReport(me);
				}

			} else {
				return new PQDataGrid(me);
			}
		} else {
			// Other dwType values get the older DataGrid unless the new-grid switch is on.
			if (DataWindowUtil.isNewGridForDW()) {
				//1.使用PQ
				//2.查询自定义参数
				JSONObject config = DataWindowUtil.getModeConfig(view.getDataParams());
				//如果存在注册板块
				if (config != null && (view.getLayout().getClassname().equals("com.evvalio.bpms.dw.exec.layout.LayoutA") || view.getLayout().getClassname().equals("com.evvalio.bpms.dw.exec.layout.LayoutB"))) {
					if (DataWindowUtil.isMobile(me)) {
						// Mobile users get a card list only when the mobile type is "card"; any
						// other value gives the mobile data list.
						if ("card".equals(config.getJSONObject("mobile").getString("type"))) {
							return new DataCardList(me);
						} else {
							return new DataListMobile(me);
						}
					} else {//pc 不支持移动端卡片
						String pc_type = config.getJSONObject("pc").getString("type");
						// On desktop, "card" and "timer" both give a DataCardList; for example a
						// pc type of "list" gives a PQ grid.
						if ("card".equals(pc_type) || "timer".equals(pc_type)) {
							return new DataCardList(me);
						} else {
							return new PQDataGrid(me);
						}
					}
				} else {
					//如果是移动,并且不存在
					if (DataWindowUtil.isMobile(me)) {
						return new DataListMobile(me);
					} else
						return new PQDataGrid(me);
				}
			} else {
				return new DataGrid(me);
			}
		}
	}

	private static AbstractDataGrid getChartObject(String type, UserContext me) {
		// 按图表类型取全局配置中注册的图表类并实例化，找不到时返回饼图
		DWGlobalConfigCache.getCache();
		HashMap<String, GlobalChartReport> chartReport = DWGlobalConfigCache.getModel().getChartReport();
		GlobalChartReport gc = chartReport.get(type);
		if (gc != null) {
			try {
				// The registered class needs a public constructor taking a UserContext, and the
				// result is cast to AbstractDataGrid. Any reflective failure caught below is
				// printed and falls through to the pie report at the end.
				Constructor<?> object = Class.forName(gc.getClassName()).getConstructor(UserContext.class);
				return (AbstractDataGrid) object.newInstance(me);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		return new PieReport(me);
	}
}
