/*
 * Event type strings for data-window triggers, with EVENT_LIST pairing four of them with display
 * labels; delete and custom_grid_data events are absent from it.
 */
package com.evvalio.bpms.dw.design.constant;

/**
 * 事件定义常量集
 *
 */
public interface DataWindowEventConst {
	//定义执行事件TYPE

	final String EVENT_FORMAT_SQL = "format_sql";

	final String EVENT_FORMAT_GRID = "format_grid";

	final String EVENT_CUSTOM_GRID_DATA = "custom_grid_data";

	final String EVENT_BEFORE_DELETE = "before_delete";

	final String EVENT_AFTER_DELETE = "after_delete";

	final String EVENT_CUSTOMIZE_COMP = "customize_comp";

	final String EVENT_BEFORE_LOAD = "before_load";

	//事件列表定义
	final String[][] EVENT_LIST = { { EVENT_BEFORE_LOAD, "视图加载前的触发器" }, { EVENT_FORMAT_SQL, "格式化SQL语句的触发器" }, { EVENT_FORMAT_GRID, "格式化表格数据的触发器" }
			, { EVENT_CUSTOMIZE_COMP, "格式化界面元素组件的触发器" } };
}
