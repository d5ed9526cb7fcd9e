/*
 * Builds a report export for one data-window view. The constructor picks the columns to export
 * from the view's grid model and the request config into showColumnList, then resolves an optional
 * format hook into method and ro. run() reads data from the runtime grid (cross grid, common grid
 * or chart report) into a JSONArray of title, header, footer and data objects. It then updates the
 * IAEModel progress state and hands the array to the subclass's exportData. Subclasses read the
 * chosen columns through findColumnByList or getShowColumnList, and the hook through
 * execInterfaceMethod.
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
import com.evvalio.bpms.dw.design.model.awsdw.dataView.DataGridModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.datagrid.ColumnModel;
import com.evvalio.bpms.dw.design.security.SecurityAcUtil;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.AbstractChartsReport;
import com.evvalio.bpms.dw.exec.component.AbstractDataGrid;
import com.evvalio.bpms.dw.exec.component.Column;
import com.evvalio.bpms.dw.exec.component.CommonGrid;
import com.evvalio.bpms.dw.exec.component.CrossGrid;
import com.evvalio.bpms.dw.exec.component.DataGrid;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.component.DataWindow;
import com.evvalio.bpms.dw.exec.control.ComponentsMgr;
import com.evvalio.bpms.dw.exec.exportdata.report.ExportReportDataPDF;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSClassLoaderException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.Element;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * 导出报表抽象类
 */
public abstract class AbstractExportReportData extends AbstractDWExport {
	private UserContext me;
	private DWModel dw;// 报表模型
	private String viewId;// 具体报表
	private String cacheId;// 缓存id
	private JSONObject configJson;// 导出配置
	private List<Column> showColumnList = new ArrayList<Column>();// 显示列列表
	private String msgTitle = "";// 消息提示

	public AbstractExportReportData(UserContext me, DWModel dw, String viewId, String cacheId, JSONObject configJson) {
		this.me = me;
		this.dw = dw;
		this.viewId = viewId;
		this.cacheId = cacheId;
		this.configJson = configJson;
		// hideName is a comma-separated list of the fields chosen for export; when it is the empty
		// string, hideFields stays null and no field filter applies.
		String hideF = DataWindowUtil.jsonNullDef(configJson, "hideName");
		// isUserOrder defaults to true, so with a field list present the export follows the order
		// of that list unless the config turns this off.
		boolean isUserOrder = DataWindowUtil.jsonNullDef(configJson, "isUserOrder", true);
		String[] hideFields = null;
		if (!"".equals(hideF))
			hideFields = hideF.split(",");
		DataViewModel viewModel = dw.getViewById(viewId);
		DataGridModel dgm = viewModel.getDatagrid();
		DataGrid dg = new DataGrid(me);
		dg.setAppId(this.getDw().getAppId());
		dg.setDwViewId(viewId);
		dg.setMultiHeader(dgm.getMultiHeader());
		dg.setDynamicRule(dgm.getDynamicRule());
		List<ColumnModel> columnList = dgm.getColumn();
		String djHeader = dg.getMultiHeaderBase();// 动态列
		// Strips one leading '[' and one trailing ']' from the multi-header text, so "[a,b]"
		// becomes "a,b".
		djHeader = djHeader.replaceAll("(^\\[)|(\\]$)", "");
		// Starts with every requested field. Either branch removes each field it matches to a
		// grid column. Keys still left at the end become bare columns with only the field
		// set, which is how cross-table fields outside the column model get exported.
		JSONObject crossFieldJson = new JSONObject();
		if (hideFields != null)
			for (String f : hideFields)
				crossFieldJson.put(f, "1");
		// Walks the requested fields in request order, so hideName "b,a" puts b before a in
		// showColumnList; only the first column model with a matching field is kept.
		if (isUserOrder && hideFields != null) {
			for (String hiddenField : hideFields) {// 根据前台选择的字段进行导出
				ColumnModel cm = null;
				for (int i = 0; i < columnList.size(); i++) {
					cm = columnList.get(i);
					if (cm.getField().equals(hiddenField)) {
						crossFieldJson.remove(hiddenField);
						Column c = copyColumn(cm);
						DataWindowEvent.executeCustomizeComponentEvent(me, c);
						// A column hidden at the back end or denied by the access check is
						// skipped; continue resumes the scan of columnList, so a later column with
						// the same field can still be added.
						if (cm.isBackHide() || !SecurityAcUtil.checkAC(this.getMe(), c)) {
							continue;
						}
						showColumnList.add(c);
						break;
					}
				}
			}
		} else {
			// Follows column-model order instead; with no field list, every column is a candidate.
			for (int i=0;i<columnList.size();i++) {// 根据前台界面显示的字段名导出数据
				ColumnModel cm = columnList.get(i);
				Column c = new Column(this.getMe());
				// A column whose field is not in the request is skipped, but its field is still
				// removed from crossFieldJson when it matches.
				if(null != hideFields) {
					boolean isContinue = true;
					for (String hiddenField : hideFields) {
						if (cm.getField().equals(hiddenField)) {
							crossFieldJson.remove(hiddenField);
							isContinue = false;
							break;
						}
					}					
					if (isContinue) {
						continue;
					}
				}				
		
				c = copyColumn(cm);
				DataWindowEvent.executeCustomizeComponentEvent(me, c);
				if (cm.isBackHide() || !SecurityAcUtil.checkAC(this.getMe(), c)) {
					continue;
				}
				showColumnList.add(c);
			}
		}
		// Fields that matched no column model, for example a requested "x" with no column "x",
		// each become a bare Column appended after the matched ones.
		if (crossFieldJson.keySet().size() > 0) {// 交叉表单独处理
			for (String key : crossFieldJson.keySet()) {
				Column c = new Column(me);
				c.setField(key);
				showColumnList.add(c);
			}
		}
		// Must run after dw and viewId are assigned, because the hook lookup reads the view's grid
		// event from them.
		setMethod();
	}

	/**
	 * Copies display and data attributes from the design-time model into a runtime Column; the
	 * count flag is true only when extend2 parses as "true", ignoring case.
	 */
	private Column copyColumn(ColumnModel cm) {
		Column c = new Column(me);
		c.setId(cm.getId());
		c.setSort(cm.getSort());
		c.setIsFilter(cm.isIsfilter());
		c.setBgColor(cm.getBgcolor());
		c.setFontColor(cm.getFontcolor());
		c.setFontSize(cm.getFontsize());
		c.setWidth(cm.getWidth());
		c.setAlign(cm.getAlign());
		c.setCount(Boolean.parseBoolean(cm.getExtend2()));
		c.setHandleType(cm.getHandleType());
		c.setField(cm.getField());
		c.setLabel(cm.getLabel());
		c.setOrderIndex(cm.getOrderindex());
		c.setDataType(cm.getDatatype());
		c.setIshidden(cm.isIshidden());
		c.setColTable(cm.getColTable());
		c.setColTableAlias(cm.getColTableAlias());
		return c;
	}

	/**
	 * Linear search of showColumnList by field; returns the first match, or null when no exported
	 * column has that field.
	 */
	public Column findColumnByList(String field) {
		for (Column c : showColumnList)
			if (c.getField().equals(field))
				return c;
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

	/**
	 * 开始导出的方法，供子类重写
	 * 
	 * @param dataSource
	 * @throws Exception
	 */
	public abstract void exportData(JSONArray dataSource) throws Exception;

	@Override
	public void run() {
		// The runtime grid is given the user, view, window and request condition before any data
		// is read from it.
		DataWindow dataWindow = ComponentsMgr.getDataWindow(this.me, this.dw.getAppId(), dw, viewId);
		DataView view = dataWindow.getViewById(viewId);
		AbstractDataGrid adg = view.getDatagrid();
		JSONArray dataSource = new JSONArray();// 导出数据源的关键
		adg.setMe(me);
		adg.setView(view);
		adg.setDw(dataWindow);
		adg.getExtendParams().put("condition", configJson.getJSONObject("condition"));
		if (adg instanceof CrossGrid) {// 交叉表处理
			IAEModel iaeModel = IAECache.getValue(this.getCacheId());
			CrossGrid cg = (CrossGrid) adg;
			// A missing or null maxNum falls back to DEFAULT_EXPORT_LIMIT; the limit and the
			// export flag travel to the grid through its extend params.
			int maxNum = (configJson.containsKey("maxNum") && configJson.getInteger("maxNum") != null) ? configJson.getInteger("maxNum") : DEFAULT_EXPORT_LIMIT;
			cg.getExtendParams().put("exportLimit", maxNum);
			cg.getExtendParams().put("isExport", true);
			// The cache model's title is the default; a non-empty title in the report setting
			// replaces it.
			JSONObject json = new JSONObject();
			json.put("title", iaeModel.getTitle());
			try {
				// Any failure here, such as an unparsable report setting, is swallowed, and the
				// entries already put into json are kept.
				JSONObject set = JSONObject.parseObject(JavascriptEscape.unescape(view.getReportSetting()));
				String label = set.getString("title");
				if(!UtilString.isEmpty(label)) {
					// Title, header and footer each go through executeAtScript for the current
					// user and are then reduced to plain text by getHtmlValue.
					label = SDK.getRuleAPI().executeAtScript(label, me);
					json.put("title", getHtmlValue(label));
				}
				
				String header = set.getString("header");
				if(!UtilString.isEmpty(header)) {
					header = SDK.getRuleAPI().executeAtScript(header, me);
					json.put("header", getHtmlValue(header));
				}
				
				String footer = set.getString("footer");
				if(!UtilString.isEmpty(footer)) {
					footer = SDK.getRuleAPI().executeAtScript(footer, me);
					json.put("footer", getHtmlValue(footer));
				}
			} catch (Exception e) {}
			try {
				// If reading the cross data throws, json is still exported, but without a data
				// key.
				json.put("data", cg.getDatas(true));
			} catch (Exception e) {
			}
			dataSource.add(json);
		} else if (adg instanceof CommonGrid) {
			IAEModel iaeModel = IAECache.getValue(this.getCacheId());
			CommonGrid bg = (CommonGrid) adg;
			int maxNum = 0;
			int pageNow = 1;
			boolean isCp = DataWindowUtil.jsonNullDef(configJson, "isCp", false);
			// Exporting the current page uses pageSize as the limit and raises a pageNow below 1
			// to 1. Otherwise the limit falls back to 50000 when maxNum is absent or empty.
			if (isCp) {
				maxNum = configJson.getInteger("pageSize");
				pageNow = configJson.getInteger("pageNow")<1?1:configJson.getInteger("pageNow");
			} else {
				maxNum = (configJson.containsKey("maxNum") && configJson.getInteger("maxNum") != null) ? configJson.getInteger("maxNum") : DEFAULT_EXPORT_LIMIT;
			}
			bg.getExtendParams().put("exportLimit", maxNum);
			bg.getExtendParams().put("isExport", true);
			// Maps each exported field to 1; grid columns whose field appears here are flagged
			// runtimeExport before the data is read.
			JSONObject exportJson = new JSONObject();
			for (Column c : showColumnList)
				exportJson.put(c.getField(), 1);
			// 设置运行时导出
			HashMap<String, Column> cs = bg.getColumns();
			for (Column c : cs.values()) {
				if(exportJson.containsKey(c.getField()))
					c.getExtendParams().put("runtimeExport", true);
			}			
			bg.setExportJson(exportJson);

			JSONObject json = new JSONObject();
			json.put("title", iaeModel.getTitle());
			try {
				JSONObject set = JSONObject.parseObject(JavascriptEscape.unescape(view.getReportSetting()));
				String label = set.getString("title");
				if(!UtilString.isEmpty(label)) {
					label = SDK.getRuleAPI().executeAtScript(label, me);
					json.put("title", getHtmlValue(label));
				}
				
				String header = set.getString("header");
				if(!UtilString.isEmpty(header)) {
					header = SDK.getRuleAPI().executeAtScript(header, me);
					json.put("header", getHtmlValue(header));
				}
				
				String footer = set.getString("footer");
				if(!UtilString.isEmpty(footer)) {
					footer = SDK.getRuleAPI().executeAtScript(footer, me);
					json.put("footer", getHtmlValue(footer));
				}
			} catch (Exception e) {

			}
			
			// Header rows come first and body rows are appended to the same array, so data holds
			// the headers followed by the rows of page pageNow.
			JSONArray headDatas = bg.getHeaderDatas();
			JSONObject condition = configJson.getJSONObject("condition");
			JSONArray bodyDatas = bg.getBodyDatas(pageNow, condition);
			headDatas.addAll(bodyDatas);
			json.put("data", headDatas);

			dataSource.add(json);
		} else if (adg instanceof AbstractChartsReport) {
			AbstractChartsReport ar = (AbstractChartsReport) adg;
			// The PDF flag is set before getChartExcelDatas, which supplies the whole data source
			// for charts and may return null.
			if (this instanceof ExportReportDataPDF) {// 标记为pdf导出
				ar.setExportingPdf(true);
			}
			dataSource = ar.getChartExcelDatas();

		}
		// Fetched again because only the grid branches looked it up.
		IAEModel iaeModel = IAECache.getValue(this.getCacheId());
		// Only the chart branch can leave dataSource null, since both grid branches add to the
		// array created above.
		if (dataSource == null) {
			iaeModel
					.error(ResponseObject.newErrResponse().warn("读取数据失败，请查看错误日志").toString());
			return;
		}
		try {
			// total counts top-level entries, not rows: it is 1 for either grid branch.
			Integer total = dataSource.size();
			if (!this.checkMax(iaeModel, total)) {
				return;
			}
			iaeModel.setTotal(new Long(total));
			iaeModel.setState("reading");
			this.exportData(dataSource);
		} catch (Exception e) {
			// Any exception from the limit check, the state updates or exportData is reported to
			// the cache model as an error, and the trace is printed.
			iaeModel.error(ResponseObject.newErrResponse().msg("数据导出错误，详细请查看日志").toString());
			e.printStackTrace();
		}
	}

	/**
	 * 获取列宽数字
	 * 
	 * @param colModel
	 * @return
	 */
	public int getColumnWidthNum(Column colModel) {
		// Removes "px" and parses the rest: "120px" gives 120, while "30%" or an empty width gives
		// 0; any other non-numeric text throws NumberFormatException.
		int width = 0;
		String colwidth = colModel.getWidth().replaceAll("px", "");
		if (!"".equals(colwidth)) {
			if (colwidth.indexOf("%") == -1)
				width = Integer.parseInt(colwidth);
		}
		return width;
	}

	/**
	 * 取得bo属性模型
	 * 
	 * @param field
	 */
	public BOItemModel getBOItemModel(String field) {
		// Only a "bo" data source yields a model; the BO name is the text after the first ':' of
		// the data source string, and any other source type returns null.
		DWModel dw = this.getDw();
		DataViewModel dvModel = dw.getViewById(viewId);// 取DataViewModel
		String dataSource = dvModel.getDatagrid().getDatasource();// 取数据源
		String datasourceType = DataWindowUtil.getDataSourceType(dataSource);
		String displayType = "";
		BOItemModel mdm = null;
		if (datasourceType.equals("bo")) {
			mdm = BOCache.getInstance()
					.getBOItemModelByBOName(dataSource.substring(dataSource.indexOf(":") + 1, dataSource.length()), field);
		} else {// 如果取不到
			return null;
		}
		return mdm;
	}

	/**********************************
	 * 处理函数
	 ***********************************/
	private Method method = null;
	private Object ro = null;

	/**
	 * Looks up formatGridExport(UserContext, JSONArray, Column, String) on the grid's format event
	 * bean. Any lookup or class-loading failure leaves method null, which disables custom
	 * formatting.
	 */
	private void setMethod() {
		String eventClassName = DataWindowEvent.getEventClassName("format_grid",
				dw.getViewById(viewId).getDatagrid().getEvent());
		// An empty class name means no format_grid event is configured, so method stays null.
		if (eventClassName.length() > 0) {
			try {
				AppContext appContext = SDK.getAppAPI().getAppContext(dw.getAppId());
				ro = DataWindowEvent.create(eventClassName).getBeans(eventClassName, appContext);
				if (ro != null) {
					try {
						method = ro.getClass().getMethod("formatGridExport", UserContext.class, JSONArray.class,
								Column.class, String.class);
					} catch (NoSuchMethodException | SecurityException e) {

					}
				}
			} catch (AWSClassLoaderException e) {

			} catch (ClassCastException e) {

			}
		}
	}

	/**
	 * Returns the hook's String result for a column and field; null means either that no hook was
	 * resolved or that invoking it failed, and callers cannot tell these apart.
	 */
	protected String execInterfaceMethod(JSONArray dataSource, Column colModel, String fieldId) {
		if (method != null) {
			try {
				return (String) method.invoke(ro, me, dataSource, colModel, fieldId);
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

	// 处理字符串里面的html标签
	private String fixedBigTextStr(String str) {
		// Null or empty input is returned as is, and anything else goes through delHTMLTag.
		if (UtilString.isEmpty(str)) {
			return str;
		}
		return delHTMLTag(str);
	}

	/**
	 * Script and style blocks are removed together with their content before the generic tag pass;
	 * in the reverse order, "<script>y</script>" would leave "y" behind. For example,
	 * "<b>x</b><script>y</script>" becomes "x".
	 */
	public static String delHTMLTag(String htmlStr) {
		String regEx_script = "<script[^>]*?>[\\s\\S]*?<\\/script>"; // 定义script的正则表达式
		String regEx_style = "<style[^>]*?>[\\s\\S]*?<\\/style>"; // 定义style的正则表达式
		String regEx_html = "<[^>]+>"; // 定义HTML标签的正则表达式

		Pattern p_script = Pattern.compile(regEx_script, Pattern.CASE_INSENSITIVE);
		Matcher m_script = p_script.matcher(htmlStr);
		htmlStr = m_script.replaceAll(""); // 过滤script标签

		Pattern p_style = Pattern.compile(regEx_style, Pattern.CASE_INSENSITIVE);
		Matcher m_style = p_style.matcher(htmlStr);
		htmlStr = m_style.replaceAll(""); // 过滤style标签

		Pattern p_html = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE);
		Matcher m_html = p_html.matcher(htmlStr);
		htmlStr = m_html.replaceAll(""); // 过滤html标签
		
		return htmlStr;
	}
	
	/**
	 * Parses the fragment with Swing's HTML kit and reads the document text paragraph by
	 * paragraph.
	 */
	private String getHtmlValue(String htmlStr) {
		try {
			HTMLEditorKit kit = new HTMLEditorKit();
			HTMLDocument doc = (HTMLDocument) kit.createDefaultDocument();
			kit.insertHTML(doc, doc.getLength(), htmlStr, 0, 0, null);
			
			StringBuffer sb = new StringBuffer();
			int lines = 0;
			int lastPos = -1;

			// lastPos starts at -1 so the first paragraph is read at offset 0; each pass jumps to
			// the paragraph after the current one's end offset, with a newline between paragraphs.
			while (lastPos < doc.getLength()) {
				if (lines > 0) sb.append("\n");
				Element line = doc.getParagraphElement(lastPos + 1);
				lastPos = line.getEndOffset();
				for (int elIdx = 0; elIdx < line.getElementCount(); elIdx++) {
					Element frag = line.getElement(elIdx);
					String subtext = doc.getText(frag.getStartOffset(), frag.getEndOffset() - frag.getStartOffset());
					sb.append(subtext);
				}
				lines++;
			}
			
			// Empty lines are dropped and the remaining ones are joined by single spaces, so
			// multi-line HTML becomes one trimmed line.
			String[] arr = sb.toString().split("\n");
			sb = new StringBuffer();
			for(int i=0; i<arr.length; i++) {
				if(!UtilString.isEmpty(arr[i])) {
					sb.append(" ").append(arr[i]);
				}
			}
			
			return sb.toString().trim();
		} catch (Exception e) {
			
		}
		// If parsing fails, the input is returned unchanged, tags included.
		return htmlStr;
	}
}
