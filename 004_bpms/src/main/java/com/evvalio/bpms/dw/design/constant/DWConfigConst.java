/*
 * Holds the string and int codes shared by data-window code. These cover component, button and
 * view kinds, layout and view class names, and open targets. They also cover condition display
 * options, data source types, handle and window types, report types, and a map from system field
 * names to Chinese labels. Several groups reuse the same text, so a value identifies its kind only
 * within its own group. Each two-column array pairs a code with its display label.
 */
package com.evvalio.bpms.dw.design.constant;

import java.util.HashMap;

public class DWConfigConst {

	/**
	 * Top-level component kinds; "view" here is a component type, separate from the VIEW_
	 * constants below.
	 */
	public final static String COMPONENT_TYPE_TITLE = "title";
	public final static String COMPONENT_TYPE_VIEW = "view";
	public final static String COMPONENT_TYPE_LAYOUT = "layout";

	/**
	 * The value "button" of COMPONENT_TYPE_BUTTON is also the value of
	 * CONDITION_POSITION_TYPE_BUTTON.
	 */
	public final static String COMPONENT_TYPE_TOOLBAR = "toolbar";
	public final static String COMPONENT_TYPE_BUTTON = "button";
	public final static String COMPONENT_TYPE_BUTTON_SAVE = "save";
	public final static String COMPONENT_TYPE_BUTTON_NEW = "new";
	public final static String COMPONENT_TYPE_BUTTON_DELETE = "delete";
	/**
	 * The _ID variants append "_ID" to the new and delete values.
	 */
	public final static String COMPONENT_TYPE_BUTTON_NEW_ID = "new_ID";
	public final static String COMPONENT_TYPE_BUTTON_DELETE_ID = "delete_ID";
	public final static String COMPONENT_TYPE_BUTTON_REFRESH = "refresh";
	public final static String COMPONENT_TYPE_BUTTON_SEARCH = "search";
	public final static String COMPONENT_TYPE_BUTTON_PRINT = "print";
	/**
	 * The export, import and data-view button values differ from their constant names, so matching
	 * must use the value.
	 */
	public final static String COMPONENT_TYPE_BUTTON_EXPORT = "exportDWData";
	public final static String COMPONENT_TYPE_BUTTON_IMPORT = "importDWData";
	public final static String COMPONENT_TYPE_BUTTON_DATAVIEW = "chartDataView";
	public final static String COMPONENT_TYPE_BUTTON_SEPARATOR = "separator";

	/* 条件 */
	public final static String COMPONENT_TYPE_SEARCHER = "searcher";
	public final static String COMPONENT_TYPE_XCONDITION = "xcondition";
	public final static String COMPONENT_TYPE_LIKECONDITION = "likecondition";
	public final static String COMPONENT_TYPE_CONDITION = "condition";

	/* 树 */
	public final static String COMPONENT_TYPE_NAVTREE = "navtree";

	/* 表格 */
	public final static String COMPONENT_TYPE_DATAGRID = "datagrid";
	public final static String COMPONENT_TYPE_ROW = "row";
	public final static String COMPONENT_TYPE_COLUMN = "column";

	/* VIEW显示形式 */
	public final static String VIEW_SHOW_TYPE_LINK = "link";
	/**
	 * The value "tab" of VIEW_SHOW_TYPE_TAB equals OPEN_TARGET_TAB, and VIEW_SHOW pairs only link
	 * and select with labels.
	 */
	public final static String VIEW_SHOW_TYPE_SELECT = "select";
	public final static String VIEW_SHOW_TYPE_TAB = "tab";

	/* VIEW类型 */
	public final static String VIEW_CATEGORY_COMMONVIEW = "普通视图";
	/**
	 * The task-view categories are Chinese display names, while MYHISTROYMESSAGEVIEW is an English
	 * string. The _VIEW constants that follow are fully qualified class names held as plain
	 * strings.
	 */
	public final static String VIEW_CATEGORY_MYTASKVIEW = "我的待办视图";
	public final static String VIEW_CATEGORY_MYFINISHTASKVIEW = "我的已办视图";
	public final static String VIEW_CATEGORY_MYCREADETASKVIEW = "发起跟踪视图";
	public final static String VIEW_CATEGORY_MYHISTROYMESSAGEVIEW = "MyHistroyMessageView";
	public final static String VIEW_CATEGORY_COMMONVIEW_VIEW = "com.evvalio.bpms.dw.design.dataview.CommonDataView";
	public final static String VIEW_CATEGORY_MYTASKVIEW_VIEW = "com.evvalio.bpms.dw.design.dataview.MyTaskDataView";
	public final static String VIEW_CATEGORY_MYCREADETASKVIEW_VIEW = "com.evvalio.bpms.dw.design.dataview.MyCreadeTaskDataView";
	public final static String VIEW_CATEGORY_MYFINISHTASKVIEW_VIEW = "com.evvalio.bpms.dw.design.dataview.MyFinishTaskDataView";

	/* LAYOUT样式 */
	public final static String LAYOUT_A = "com.evvalio.bpms.dw.exec.layout.LayoutA";
	/**
	 * Layouts A to F are fully qualified class names in one package and differ only in the final
	 * letter.
	 */
	public final static String LAYOUT_B = "com.evvalio.bpms.dw.exec.layout.LayoutB";
	public final static String LAYOUT_C = "com.evvalio.bpms.dw.exec.layout.LayoutC";
	public final static String LAYOUT_D = "com.evvalio.bpms.dw.exec.layout.LayoutD";
	public final static String LAYOUT_E = "com.evvalio.bpms.dw.exec.layout.LayoutE";
	public final static String LAYOUT_F = "com.evvalio.bpms.dw.exec.layout.LayoutF";

	/* VIEW显示形式 */
	public final static String[][] VIEW_SHOW = { { VIEW_SHOW_TYPE_LINK, "平铺按钮" }, { VIEW_SHOW_TYPE_SELECT, "下拉列表" } };

	/*排序方式*/
	public final static String SORT_ASC = "asc";
	/**
	 * Sort directions are held as lower-case words.
	 */
	public final static String SORT_DESC = "desc";

	/*对齐方式*/
	public final static String ALIGN_LEFT = "left";
	/**
	 * The value "left" of ALIGN_LEFT is shared with CONDITION_POSITION_LEFT.
	 */
	public final static String ALIGN_CENTER = "center";
	public final static String ALIGN_RIGHT = "right";

	/* 打开方式 */
	public final static String OPEN_TARGET_INNER = "inner";
	public final static String OPEN_TARGET_DIALOG = "dialog";
	public final static String OPEN_TARGET_TAB = "tab";
	public final static String OPEN_TARGET_SIDE = "side";
	public final static String OPEN_TARGET_BLANKWIN = "blankwin";
	/**
	 * Each row pairs a target value with its Chinese label. The rows list tab first and inner
	 * fourth, which differs from the declaration order above.
	 */
	public final static String[][] OPEN_TARGET = { { OPEN_TARGET_TAB, "弹出新Tab页" }, { OPEN_TARGET_DIALOG, "弹出层窗口" }, { OPEN_TARGET_SIDE, "弹出侧边栏" }, { OPEN_TARGET_INNER, "内嵌下方" }, { OPEN_TARGET_BLANKWIN, "弹出新窗体(浏览器标签页)" } };

	/*查询条件展现类型*/
	public final static String CONDITION_POSITION_TYPE_FLAT = "flat";
	/**
	 * Condition display types; the value "button" here equals COMPONENT_TYPE_BUTTON.
	 */
	public final static String CONDITION_POSITION_TYPE_TREE = "tree";
	public final static String CONDITION_POSITION_TYPE_BUTTON = "button";
	/*搜索条件展现方式*/
	public final static String CONDITION_SEARCHER_LAYOUTTYPE_TILE = "tile";
	public final static String CONDITION_SEARCHER_LAYOUTTYPE_LIST = "list";
	/*条件展现位置*/
	public final static String CONDITION_POSITION_UP = "up";
	public final static String CONDITION_POSITION_LEFT = "left";

	/*Scope获取方式*/
	public final static String CONDITION_SCOPE_FIXED = "fixed:";
	/**
	 * Each scope constant ends with a colon, shaped as a prefix; CONDITION_TREESQL is the same
	 * word without the colon.
	 */
	public final static String CONDITION_SCOPE_SQL = "sql:";
	public final static String CONDITION_SCOPE_SCOPE = "scope:";
	public final static String CONDITION_SCOPE_TREESQL = "treesql:";

	public final static String CONDITION_TREESQL = "treesql";

	/* 数据源类型 */
	public static final String DATASOURCE_TYPE_BO = "bo";
	/**
	 * The data source kinds are bo, sql and cc, and BO_SEPARATOR is a marker string rather than a
	 * kind.
	 */
	public static final String DATASOURCE_TYPE_BO_SEPARATOR = "!sql_count!";
	public static final String DATASOURCE_TYPE_SQL = "sql";
	public static final String DATASOURCE_TYPE_CC = "cc";

	/* 操作类型 */
	public final static int HANDLE_TYPE_ENTITY = 0;
	/**
	 * Handle types run from 0 to 3, with entity as 0.
	 */
	public final static int HANDLE_TYPE_PROCESS_BUSINESS = 1;
	public final static int HANDLE_TYPE_BO_VIRTUAL = 2;
	public final static int HANDLE_TYPE_DW_VIRTUAL = 3;

	/*专用按钮值定义*/
	public final static String GRID_DOWNLOAD = "下载文件";
	/**
	 * These button values are Chinese display text rather than codes.
	 */
	public final static String GRID_DETAILS = "详细信息";

	/*流水号分隔符*/
	public final static String DW_SCHEME_SEPARATOR = ":_:";

	/* 导出默认字体样式 */
	public static final Short EXPORT_DEFAULT_FONT_COLOR = (short) 8;
	public static final Short EXPORT_DEFAULT_FONT_SIZE = (short) 10;
	public static final String DATASOURCE_SQL_WHEREKEY = "\\u003F\\u003F\\u003F";
	public static final String DATASOURCE_SQL_ORDERKEY = "&&&";
	/*视图数据源自带字段说明*/
	public static HashMap DATASOURCE_SYSTEM_FIELD = new HashMap();
	static {

		// Each key is a system field name with a leading underscore, mapped to its Chinese label.
		// _PROCESSINSTID and _BINDID share one label, as do _TASKTITLE and _PROCESSTITLE. The map
		// is a raw, mutable HashMap filled once when the class loads.
		DATASOURCE_SYSTEM_FIELD.put("_TASKID", "任务ID");
		DATASOURCE_SYSTEM_FIELD.put("_ID", "业务表ID");
		DATASOURCE_SYSTEM_FIELD.put("_PROCESSGROUPID", "流程组ID");
		DATASOURCE_SYSTEM_FIELD.put("_PROCESSINSTID", "流程实例ID");
		DATASOURCE_SYSTEM_FIELD.put("_BINDID", "流程实例ID");
		DATASOURCE_SYSTEM_FIELD.put("_TASKTITLE", "标题");
		DATASOURCE_SYSTEM_FIELD.put("_PROCESSTITLE", "标题");
		DATASOURCE_SYSTEM_FIELD.put("_TASKSTATE", "任务状态");
		DATASOURCE_SYSTEM_FIELD.put("_CREATEDATE", "创建日期");
		DATASOURCE_SYSTEM_FIELD.put("_CREATEUSER", "创建人");
		DATASOURCE_SYSTEM_FIELD.put("_UPDATEDATE", "更新日期");
		DATASOURCE_SYSTEM_FIELD.put("_UPDATEUSER", "更新人");
		DATASOURCE_SYSTEM_FIELD.put("_TARGET", "任务处理人");
		DATASOURCE_SYSTEM_FIELD.put("_READ_TASK", "是否已读");
		DATASOURCE_SYSTEM_FIELD.put("_READTIME", "读取时间");
		DATASOURCE_SYSTEM_FIELD.put("_PROCESSDEFID", "流程模型ID");
		DATASOURCE_SYSTEM_FIELD.put("_ACTIVITYDEFID", "流程节点模型ID");
		DATASOURCE_SYSTEM_FIELD.put("_TASKCOST", "任务处理时间");
		DATASOURCE_SYSTEM_FIELD.put("_ORGID", "单位ID");
		DATASOURCE_SYSTEM_FIELD.put("_DPTID", "部门ID");
		DATASOURCE_SYSTEM_FIELD.put("_ROLEID", "角色ID");
		DATASOURCE_SYSTEM_FIELD.put("_STARTTIME", "流程开始时间");
		DATASOURCE_SYSTEM_FIELD.put("_ENDTIME", "流程结束时间");
		DATASOURCE_SYSTEM_FIELD.put("_EXPIRETIME", "期限");
		DATASOURCE_SYSTEM_FIELD.put("_ISEND", "流程是否结束");

	}

	/* 数据窗口类型 */
	public final static int DATAWINDOW_TYPE_WORKFLOW = 0;
	/**
	 * Window types run from 0 to 2, with workflow as 0.
	 */
	public final static int DATAWINDOW_TYPE_DW = 1;
	public final static int DATAWINDOW_TYPE_REPORT = 2;

	/* 报表类型 */
	public final static int DATAWINDOW_REPORT_TYPE_COMMON = 1;//普通
	/**
	 * Report type codes start at 1 rather than 0, and each has a _NAME label below in the same
	 * order.
	 */
	public final static int DATAWINDOW_REPORT_TYPE_CROSS = 2;//交叉
	public final static int DATAWINDOW_REPORT_TYPE_CHART = 3;//图形
	public final static int DATAWINDOW_REPORT_TYPE_URL = 4;//链接

	/**
	 * Labels for report types 1 to 4, in code order; nothing here maps a code to its label.
	 */
	public final static String DATAWINDOW_REPORT_TYPE_COMMON_NAME = "普通报表";//普通
	public final static String DATAWINDOW_REPORT_TYPE_CROSS_NAME = "交叉报表";//交叉
	public final static String DATAWINDOW_REPORT_TYPE_CHART_NAME = "图形报表";//图形
	public final static String DATAWINDOW_REPORT_TYPE_URL_NAME = "链接报表";//链接

}
