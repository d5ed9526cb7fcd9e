/*
 * Collects the string keys read from and written to the JSON settings of data window reports and
 * their charts, along with a relative map script directory, a file extension and a table of map
 * regions. Keys prefixed D_ cover data source, sorting, grouping and chart data settings. The
 * unprefixed ones cover chart option sections, layout and styling. Several constants hold the same
 * text, so code using different names can still address one JSON key. The class has no methods and
 * holds no state beyond these constants.
 */
package com.evvalio.bpms.dw.design.constant;

/**
 * This is only a constant holder. Nothing in this class reads or combines the values, so what each
 * key means is set by the code that uses it.
 */
public class ReportConst {
	public final static String D_MERGEROWS = "mergeRows";
	/**
	 * Holds the same text as COLOR further down. Both names reach the same key, and renaming one
	 * leaves the other untouched.
	 */
	public final static String D_COLOR = "color";
	public final static String D_SHOWTITLE = "showTitle";
	public final static String D_TABLEALIGN = "tableAlign";
	public final static String D_TABLEWIDTH = "tableWidth";
	public final static String D_SCHEME = "scheme";

	/*************** 数据源设置(start) *************/
	public final static String D_SOURCECONFIG = "sourceConfig";//数据源配置
	public final static String D_DATASOURCE = "dataSource";
	/**
	 * The text "type" is also used by D_COUNT_TYPE, D_CHARTTYPE and AXISTYPE. If two of these are
	 * written into one JSON object, the later put overwrites the earlier one.
	 */
	public final static String D_DATATYPE = "type";
	public final static String D_FORMID = "formId";
	public final static String D_CCID = "ccId";
	public final static String D_SQL = "sql"; /*** 拼接SQL ***/
	public final static String D_EXTENDSQL = "extendSQL"; /*** 扩展SQL属性 ***/
	public final static String D_SORTCOLUMN = "sortColumn"; /*** 排序字段 sort **/
	public final static String D_ORDERRULE = "orderRule"; //正逆序规则 sort desc
	public final static String D_EXPRESSIONULE = "expRule"; //优先级处理公式
	public final static String D_ORDERLIST = "orderList"; // 排序字段和规则 filed:asc
	public final static String D_GROUPCOLUMN = "groupColumn"; /*** 分组字段 group color**/
	public final static String D_FIELD = "field";
	public final static String D_ALIAS = "alias";
	public final static String D_TABLENAME = "tableName";
	public final static String D_TABLENAMEALIAS = "tableNameAlias";
	public final static String D_ORDERINDEX = "orderIndex";

	/**
	 * Upper-case "ID", unlike the camel-case keys around it. JSON key lookups are case-sensitive,
	 * so reading "id" would not find this entry.
	 */
	public final static String D_ID = "ID";

	/*************** 数据源设置(end) *************/

	/***
	 * 计数字段配置
	 ***/
	public final static String D_COUNT_TYPE = "type";
	/**
	 * Upper-case key with an underscore, matched exactly as written.
	 */
	public final static String D_IS_GROUP = "COLUMN_GROUP";
	/***
	 * 计数字段配置
	 ***/

	/***
	 * 图型配置 （字段以()标识）
	 ***/
	public final static String D_CHART_OPTION = "chartOption";//全部配置
	/**
	 * Same text as SORT in the chart group below.
	 */
	public final static String D_SORT_TYPE = "sort";
	public final static String D_CHARTDATASET = "chartDataSet";//数据集设置
	public final static String D_DATASETTING = "dataSetting";//数据设置
	public final static String D_SHOWRULE = "showRule";//数据过滤规则设置
	public final static String SHOWRULESUFFIX = "showRuleSuffix";//后缀
	/**
	 * This is the key name under which the version marker string is stored, not the marker itself.
	 */
	public final static String DWDATAFORMAT = "DWData_Format";//版本号标记 (String)
	///-----data(start)------
	public final static String D_CHARTTYPE = "type";//图型类别
	public final static String D_SERIESNAME = "seriesName"; //(String)系列名
	public final static String D_SERIESEVENTS = "seriesEvents"; //(JsonObject) 组件关联事件
	public final static String D_SHOWCOLUMN = "showColumn";//(String) 显示字段
	public final static String D_VALUECOLUMN = "valueColumn";//(String) 值GROUP_COLUMN
	/**
	 * Mixed case with an underscore, so lookups must use all_Stack exactly.
	 */
	public final static String D_ALL_STACK = "all_Stack";//全部同一组
	public final static String D_XAXISCOLUMN = "xAxisColumn";//(String) x轴GROUP_COLUMN
	public final static String D_YAXISCOLUMN = "yAxisColumn";//(String)y轴GROUP_COLUMN
	public final static String D_ZAXISCOLUMN = "zAxisColumn";//(String)
	/**
	 * Same text as COORDINATESYSTEM in the map group.
	 */
	public final static String D_COORDINATESYSTEM = "coordinateSystem";//(String) 图形排版方式
	public final static String D_SERIESCATEGORY = "seriesCategory";//分类 （X轴） GROUP_COLUM

	public final static String D_ROOTCONDITION = "rootCondition";//过滤条件关系连接符
	public final static String D_OTHERPARAM = "otherParam";//其他特殊参数
	public final static String D_GETVALUE = "getValue";//数量计算方式
	public final static String D_SHOWNAME = "showName";//显示字段
	///-----data(end)------

	public final static String D_EXTENDJSON = "extendJSON";//全局扩展JSON

	//标题
	public final static String D_TITLE = "title";
	public final static String D_HEADER = "header";
	public final static String D_FOOTER = "footer";

	public final static String BACKGROUNDCOLOR = "backgroundColor";
	/**
	 * Duplicates the text of D_COLOR.
	 */
	public final static String COLOR = "color";
	public final static String RENDERASIMAGE = "renderAsImage";
	public final static String CALCULABLE = "calculable";
	public final static String ANIMATION = "animation";
	/**
	 * Duplicates the text of D_TITLE.
	 */
	public final static String TITLE = "title";
	public final static String TOOLBOX = "toolbox";
	public final static String FEATURE = "feature";
	public final static String ICON = "icon";
	public final static String ONCLICK = "onclick";
	public final static String TOOLTIP = "tooltip";
	public final static String LEGEND = "legend";
	public final static String DATARANGE = "dataRange";
	public final static String DATAZOOM = "dataZoom";
	public final static String VISUALMAP = "visualMap";
	public final static String BRUSH = "brush";
	public final static String GRAPHIC = "graphic";
	public final static String TIMELINE = "timeline";
	public final static String ROAMCONTROLLER = "roamController";
	public final static String GRID = "grid";
	public final static String XAXIS = "xAxis";
	public final static String YAXIS = "yAxis";
	public final static String SERIES = "series";
	public final static String SERIESINDEX = "seriesIndex";
	/**
	 * This is a JavaScript fragment, not a key. It begins with a dot, so it forms valid script
	 * only when placed right after an array expression. It orders items ascending by their value
	 * property: values 5, 2, 9 come out as 2, 5, 9.
	 */
	public final static String DATA_SORT_FUNTION = ".sort(function(a,b){return a.value- b.value})";

	public final static String DATA = "data";

	public final static String NAME = "name";
	public final static String VALUE = "value";
	public final static String TEXT = "text";
	public final static String FONTSIZE = "fontSize";
	public final static String RADIUS = "radius";
	public final static String FORMATTER = "formatter";
	public final static String LABEL = "label";
	public final static String NORMAL = "normal";
	public final static String TEXTSTYLE = "textStyle";
	public final static String STYLE = "style";
	public final static String CENTER = "center";
	public final static String WIDTH = "width";
	public final static String HEIGHT = "height";
	public final static String ITEMWIDTH = "itemWidth";
	public final static String ITEMHEIGHT = "itemHeight";
	public final static String TOP = "top";
	public final static String LEFT = "left";
	public final static String RIGHT = "right";
	public final static String BOTTOM = "bottom";
	public final static String PLUGINSPARAMS = "pluginsParams";

	//柱\线\曲线等
	public final static String STACK = "stack";
	public final static String ROSETYPE = "roseType";
	public final static String SORT = "sort";
	public final static String FUNNELALIGN = "funnelAlign";
	public final static String GAP = "gap";
	public final static String XNAME = "xname";
	public final static String YNAME = "yname";
	public final static String ROTATE = "rotate";
	/**
	 * Named for axes, but equal to the other "type" keys.
	 */
	public final static String AXISTYPE = "type";
	public final static String START = "start";
	public final static String END = "end";
	public final static String SLIDER = "slider";
	public final static String INSIDE = "inside";
	public final static String XAXISINDEX = "xAxisIndex";
	public final static String YAXISINDEX = "yAxisIndex";
	public final static String GRIDINDEX = "gridIndex";
	public final static String XPOSITION = "xposition";
	public final static String YPOSITION = "yposition";
	public final static String POSITION = "position";
	public final static String ISAREASTYLE = "isAreaStyle";
	public final static String SMOOTH = "smooth";
	public final static String INVERSE = "inverse";
	public final static String LINECOLOR = "lineColor";
	public final static String AREASTYLE = "areaStyle";
	public final static String ITEMSTYLE = "itemStyle";

	//地图
	public final static String GEO = "geo";
	public final static String COORDINATESYSTEM = "coordinateSystem";
	public final static String COORDINATEDATA = "coordinateData"; //坐标数据
	public final static String GEOINDEX = "geoIndex";
	public final static String ROAM = "roam";
	public final static String MAPTYPE = "mapType";
	public final static String MAP = "map";

	public final static String MAPJSPATH = "mapJSPath";
	public final static String DWREPORTNODEINDEX = "DWReportNodeIndex";
	public final static String DWHIDETITLE = "hideTitle"; //数据填充是否显示标题

	/////---rander node add---
	public final static String CATEGORY = "category";
	public final static String SYMBOLSIZE = "symbolSize";
	public final static String RADARINDEX = "radarIndex";
	public final static String RADAR = "radar";
	public final static String INDICATOR = "indicator";
	public final static String MAX = "max";
	public final static String MIN = "min";
	public final static String SPLITNUMBER = "splitNumber";
	public final static String STARTANGLE = "startAngle";
	public final static String ENDANGLE = "endAngle";
	public final static String SHAPE = "shape";

	public final static String VISIBLEMIN = "visibleMin";
	public final static String LEAFDEPTH = "leafDepth";
	public final static String PATH = "path";
	public final static String APPLYNODE = "applyNode";//应用节点

	public final static String AXISLABEL = "axisLabel";

	/**
	 * Separator for several parameters packed into one setting string; for example, "a;b;c" holds
	 * three parts.
	 */
	public final static String SETTING_PARAM_SEPARATOR = ";";
	/////---add END---

	public static final String mapUrl = "../commons/js/jquery/scripts/ui/echarts/mapJsonJs/";

	/**
	 * Extension for map script files. mapUrl above is a relative directory under an echarts
	 * scripts folder and ends in a slash, so a file name can follow it directly.
	 */
	public static final String fileType = ".js";

	/**
	 * Each row starts with a display name and a lower-case file stem, followed by a group label.
	 * Only the first two rows carry a fourth entry, which repeats the stem. Code reading index 3
	 * must check the row length first, or it gets ArrayIndexOutOfBoundsException. Every stem is
	 * unique, including shanxi1 and shanxi2.
	 */
	public static final String[][] MAPJSPATHS = {{"世界地图", "world", "世界", "world"}, {"中国地图", "china", "国家", "china"}, {"北京",
			"beijing", "各省地图"}, {"上海", "shanghai", "各省地图"}, {"天津", "tianjin", "各省地图"}, {"安徽", "anhui", "各省地图"}, {"澳门",
					"aomen", "各省地图"}, {"重庆", "chongqing", "各省地图"}, {"福建", "fujian", "各省地图"}, {"甘肃", "gansu", "各省地图"}, {
					"广东", "guangdong", "各省地图"}, {"广西", "guangxi", "各省地图"}, {"贵州", "guizhou", "各省地图"}, {"海南", "hainan",
					"各省地图"}, {"河北", "hebei", "各省地图"}, {"黑龙江", "heilongjiang", "各省地图"}, {"河南", "henan", "各省地图"}, {"湖北",
							"hubei", "各省地图"}, {"湖南", "hunan", "各省地图"}, {"江苏", "jiangsu", "各省地图"}, {"江西", "jiangxi", "各省地图"},
			{"吉林", "jilin", "各省地图"}, {"辽宁", "liaoning", "各省地图"}, {"内蒙古", "neimenggu", "各省地图"}, {"宁夏", "ningxia", "各省地图"},
			{"青海", "qinghai", "各省地图"}, {"山东", "shandong", "各省地图"}, {"陕西", "shanxi1", "各省地图"}, {"山西", "shanxi2", "各省地图"},
			{"四川", "sichuan", "各省地图"}, {"台湾", "taiwan", "各省地图"}, {"香港", "xianggang", "各省地图"}, {"新疆", "xinjiang", "各省地图"},
			{"西藏", "xizang", "各省地图"}, {"云南", "yunan", "各省地图"}, {"浙江", "zhejiang", "各省地图"}, };

}
