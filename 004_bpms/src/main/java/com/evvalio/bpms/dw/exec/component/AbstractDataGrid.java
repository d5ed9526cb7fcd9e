/*
 * Abstract base for a data grid component in a data window. It holds the grid's design-time
 * settings: columns, order groups, paging, multi-row headers, condition parameters and toolbar
 * JSON. Where a per-user profile exists in DWUserProfileCache, that profile value takes the place
 * of the design-time value. It builds the data SQL and count SQL for BO-backed or SQL-backed
 * sources, joined by the "!sql_count!" marker, and sorts columns into show, hide and export lists.
 * It also turns the condition string into a normalized JSON array and into client-side script.
 * Subclasses render the grid through toString() and supply getStatement.
 */
package com.evvalio.bpms.dw.exec.component;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.cc.Adapter;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.dw.design.cache.DWUserProfileCache;
import com.evvalio.bpms.dw.design.dataview.IDataViewCategory;
import com.evvalio.bpms.dw.design.event.DataWindowEvent;
import com.evvalio.bpms.dw.design.model.DWUserProfileModel;
import com.evvalio.bpms.dw.design.security.SecurityAcUtil;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.data.DataSourceEngine;
import com.evvalio.bpms.dw.exec.data.DataSourceFactory;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 绘制数据集
 */
public abstract class AbstractDataGrid extends AbstractComponent {

	/**
	 * Seeds the popup target settings. Every value except the empty title carries its own single
	 * quotes, so each one is text that includes a quoted literal rather than a bare number.
	 */
	public AbstractDataGrid(UserContext me) {
		super(me);
		targetParams = new HashMap<String, String>();
		targetParams.put("title", "");
		targetParams.put("width", "'70%'");
		targetParams.put("height", "'70%'");
		targetParams.put("iheight", "'50%'");
		targetParams.put("swidth", "'50%'");
	}

	/**
	 * The view this grid belongs to. getStatementString and the helpers below take their view as a
	 * parameter and read its datagrid rather than using this field.
	 */
	private DataView view = null;

	/**
	 * Extra named SQL parameters. The map is created on the first setSqlParams call and merged
	 * into on every later call.
	 */
	private Map<String, Object> sqlParams = null;

	/**
	 * 数据源。
	 */
	private String dataSource = "";

	/**
	 * Popup options exposed through getTargetParams. The constructor fills them in.
	 */
	private Map<String, String> targetParams = null;

	/**
	 * （针对DataWindow）用于生成页码信息的语句。
	 */
	private String countSql = "";

	/**
	 * （针对DataWindow）用于页面分页显示的数据行数，默认为15
	 */
	private int pageSize = 0;

	/**
	 * 是否多选
	 */
	private boolean isMultiple = true;

	/**
	 * 是否显示行号
	 */
	private boolean isShowNumbercol = true;

	/**
	 * 是否显示选择框
	 */
	private boolean showCheckBox = true;

	/**
	 * 行号列是否显示合计
	 */
	private boolean numberCellTotal = false;

	/**
	 * 行号列宽度
	 */
	private String showNumberColWidth = "";

	/**
	 * Connection name read by callers. getConnectionBySet reads a key of the same name from its
	 * JSON argument, not this field.
	 */
	private String dataBaseConn = "";

	/**
	 * 冻结列
	 */
	private int freezeCols = 0;

	/**
	 * 是否换行
	 */
	private boolean wrap = false;

	/**
	 * 标题不换行
	 */
	private boolean nowrapTitle = false;

	/**
	 * 绑定行为的IDENTIFIER
	 */
	@Deprecated
	private String refBehaviorId = "";

	@Deprecated
	private String behaviorTarget = "";

	/**
	 * 绑定行为的配置信息
	 */
	private String behaviorConfig = "";

	/**
	 * 数据组件的IDENTIFIER
	 */
	private String identifier = "";

	/**
	 * Extra WHERE fragment. getBOStatement runs it through the at-script engine and appends it as
	 * AND (...) to both the data SQL and the count SQL.
	 */
	private String extendSql = "";

	/**
	 * 所定义的多列的集合
	 */
	private HashMap columns = new HashMap();

	/**
	 * 排序列表集合
	 */
	private HashMap orderGroups = new HashMap();

	/**
	 * 行单击动作
	 */
	private String dynamicRule = "";

	/**
	 * 默认行高（默认为25）
	 */
	private int rowDefHeight = 25;

	/**
	 * 选择器所在的数据视图的标识
	 */
	private String dwViewId = "";

	/**
	 * Marks the grid as used inside a selector.
	 */
	private boolean isSelect = false;

	/**
	 * 是否自动执行查询
	 */
	private boolean autoSearch = true;

	/**
	 * 是否显示个性化设置按钮
	 */
	private boolean customSet = true;

	/**
	 * 条件参数
	 */
	private String condition = "";

	/**
	 * Design-time multi-row header text. The empty string and "%22%22" both count as unset.
	 */
	private String multiHeader = "";

	/**
	 * Filled by isFinalHideAndPublicSet. Each call appends, so classifying the same column twice
	 * lists it twice.
	 */
	List<Column> listShowColumns = new ArrayList<Column>();

	List<Column> listHideColumns = new ArrayList<Column>();

	List<Column> listExportColumns = new ArrayList<Column>();

	/**
	 * Set by toString(JSONObject) just before rendering, so that subclass toString()
	 * implementations can read it through getToolbarJSON.
	 */
	private JSONObject toolbarJSON = null;

	public List<Column> getListShowColumns() {
		return listShowColumns;
	}

	public void setListShowColumns(List<Column> listShowColumns) {
		this.listShowColumns = listShowColumns;
	}

	public String getDataBaseConn() {
		return dataBaseConn;
	}

	public void setDataBaseConn(String dataBaseConn) {
		this.dataBaseConn = dataBaseConn;
	}

	/**
	 * True when the current user has saved a multi-header profile for this view, whatever its
	 * content.
	 */
	public boolean isUserMultiHeaderSet() {
		return DWUserProfileCache.getMultiHeaderModel(me.getUID(),
				this.getDwViewId()) != null;
	}

	public boolean isMultiHeaderSet() {
		return !"".equals(multiHeader) && !"%22%22".equals(multiHeader);
	}

	/**
	 * A user profile can switch an existing design-time header off by saving an empty value, but
	 * it cannot switch one on. When the design-time header is unset, the result is false
	 * regardless of the profile.
	 */
	public boolean isMultiHeader() {
		if (isMultiHeaderSet()) {
			if (isUserMultiHeaderSet()) {
				String mult = getUserProMultiHeader();
				return !"".equals(mult) && !"%22%22".equals(mult);
			} else {
				return isMultiHeaderSet();
			}
		} else {
			return false;
		}
	}

	/**
	 * Unescapes the user profile header, or the design-time header when no profile exists, for
	 * rendering.
	 */
	public String getMultiHeaderBase() {
		String mult = this.getUserProMultiHeader();
		return JavascriptEscape.unescape(mult);
	}

	public String getUserProMultiHeader() {
		DWUserProfileModel dm = DWUserProfileCache.getMultiHeaderModel(
				me.getUID(), this.getDwViewId());
		return dm != null ? dm.getProfileVal() : this.multiHeader;
	}

	public String getMultiHeader() {
		return multiHeader;
	}

	public void setMultiHeader(String multiHeader) {
		this.multiHeader = multiHeader;
	}

	public boolean isShowCheckBox() {
		return showCheckBox;
	}

	public void setShowCheckBox(boolean showCheckBox) {
		this.showCheckBox = showCheckBox;
	}

	public List<Column> getListHideColumns() {
		return listHideColumns;
	}

	public void setListHideColumns(List<Column> listHideColumns) {
		this.listHideColumns = listHideColumns;
	}

	public List<Column> getListExportColumns() {
		return listExportColumns;
	}

	public void setListExportColumns(List<Column> listExportColumns) {
		this.listExportColumns = listExportColumns;
	}

	public boolean isSelect() {
		return isSelect;
	}

	public void setSelect(boolean isSelect) {
		this.isSelect = isSelect;
	}

	@Override
	public String getDwViewId() {
		return dwViewId;
	}

	@Override
	public void setDwViewId(String dwViewId) {
		this.dwViewId = dwViewId;
	}

	@Override
	public void init(HashMap params) {
		super.init(params);
		// Looks up integer keys 0 to size-1 in the columns map, so the map must be keyed by
		// position.
		for (int i = 0; i < this.columns.size(); i++) {
			Column col = (Column) this.columns.get(i);
			col.init(params);
		}
	}

	@Override
	public abstract String toString();

	public String getRefBehaviorId() {
		return refBehaviorId;
	}

	public void setRefBehaviorId(String refBehaviorId) {
		this.refBehaviorId = refBehaviorId;
	}

	/**
	 * Newlines are flattened to spaces each time this is read, so multi-line SQL entered at design
	 * time becomes a single line.
	 */
	public String getExtendSql() {
		return extendSql.replaceAll("\n", " ");
	}

	public void setExtendSql(String extendSql) {
		this.extendSql = extendSql != null ? extendSql : "";
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public boolean getIsMultiple() {
		return isMultiple;
	}

	public int getRowDefHeight() {
		return rowDefHeight;
	}

	public void setRowDefHeight(int rowDefHeight) {
		this.rowDefHeight = rowDefHeight;
	}

	public void setIsMultiple(boolean isMultiple) {
		this.isMultiple = isMultiple;
	}

	public boolean getIsShowNumbercol() {
		return isShowNumbercol;
	}

	public void setIsShowNumbercol(boolean isShowNumbercol) {
		this.isShowNumbercol = isShowNumbercol;
	}

	public boolean isNumberCellTotal() {
		return numberCellTotal;
	}

	public void setNumberCellTotal(boolean numberCellTotal) {
		this.numberCellTotal = numberCellTotal;
	}

	public String getShowNumberColWidth() {
		return showNumberColWidth;
	}

	public void setShowNumberColWidth(String showNumberColWidth) {
		this.showNumberColWidth = showNumberColWidth;
	}

	public int getFreezeCols() {
		return freezeCols;
	}

	/**
	 * A saved freeze-column profile overrides the design value. Integer.parseInt throws
	 * NumberFormatException if the stored profile text is not numeric.
	 */
	public int getUserProFreezeCols() {
		DWUserProfileModel dm = DWUserProfileCache.getFreezeColModel(me.getUID(), this.getDwViewId());
		return dm != null ? Integer.parseInt(dm.getProfileVal()) : freezeCols;
	}

	public void setFreezeCols(int freezeCols) {
		this.freezeCols = freezeCols;
	}

	public boolean isWrap() {
		return wrap;
	}

	public void setWrap(boolean wrap) {
		this.wrap = wrap;
	}

	public boolean isNowrapTitle() {
		return nowrapTitle;
	}

	public void setNowrapTitle(boolean nowrapTitle) {
		this.nowrapTitle = nowrapTitle;
	}

	public String getBehaviorTarget() {
		return behaviorTarget;
	}

	public void setBehaviorTarget(String behaviorTarget) {
		this.behaviorTarget = behaviorTarget != null ? behaviorTarget : "";
	}

	public String getBehaviorConfig() {
		return behaviorConfig;
	}

	public void setBehaviorConfig(String behaviorConfig) {
		this.behaviorConfig = behaviorConfig;
	}

	/**
	 * （针对DataWindow）用于页面分页显示的数据行数，默认为15
	 * 
	 * @return
	 */
	public int getPageSize() {
		// Values below 1, including the initial 0, are replaced by 15 and stored back into the
		// field.
		if (pageSize < 1) {
			pageSize = 15;
		}
		return pageSize;
	}

	public int getUserProPageSize() {
		// An "exportLimit" in the extended params takes priority over both the profile and the
		// design value. An export can then fetch that many rows as one page.
		Integer exportLimit = (Integer) this.getExtendParams().get("exportLimit");
		if (exportLimit != null) {
			return exportLimit;
		}
		if (pageSize < 1) {
			pageSize = 15;
		}
		// The page size is kept in the same profile record as freeze columns. A stored page of 0
		// or more wins. For example, page -1 falls back to pageSize, while page 30 returns 30.
		DWUserProfileModel dm = DWUserProfileCache.getFreezeColModel(me.getUID(), this.getDwViewId());
		return (dm != null && dm.getPage() > -1) ? dm.getPage() : pageSize;
	}

	/**
	 * （针对DataWindow）用于页面分页显示的数据行数，默认为15
	 */
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * 数据源
	 * 
	 * @return
	 */
	public String getDataSource() {
		// As with the other SQL getters, newlines become spaces. getStatementString also tests the
		// result's prefix to choose the BO path.
		return dataSource.replaceAll("\n", " ");
	}

	/**
	 * 数据源
	 * 
	 * @param dataSource
	 */
	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * （针对DataWindow）用于生成页码信息的语句。
	 * 
	 * @return
	 */
	public String getCountSql() {
		return countSql.replaceAll("\n", " ");
	}

	/**
	 * （针对DataWindow）用于生成页码信息的语句。
	 */
	public void setCountSql(String countSql) {
		this.countSql = countSql;
	}

	/**
	 * 所定义的多列的集合
	 * 
	 * @return
	 */
	public HashMap getColumns() {
		return columns;
	}

	/**
	 * 所定义的多列的集合
	 * 
	 * @param columns
	 */
	public void setColumns(HashMap columns) {
		// Every lookup in this class calls get(i) with i from 0 to size-1. Callers must therefore
		// key the map by Integer position and leave no gaps.
		this.columns = columns;
	}

	public HashMap getOrderGroups() {
		return orderGroups;
	}

	public void setOrderGroups(HashMap orderGroups) {
		this.orderGroups = orderGroups;
	}

	public boolean isAutoSearch() {
		return autoSearch;
	}

	public void setAutoSearch(boolean autoSearch) {
		this.autoSearch = autoSearch;
	}

	public boolean isCustomSet() {
		return customSet;
	}

	public void setCustomSet(boolean customSet) {
		this.customSet = customSet;
	}

	public Map<String, String> getTargetParams() {
		return targetParams;
	}

	/**
	 * Returns the raw stored condition string, unlike getCondition, which parses and normalizes
	 * it.
	 */
	public String getConditionValue() {
		return condition;
	}

	protected JSONObject getToolbarJSON() {
		return toolbarJSON;
	}

	private void setToolbarJSON(JSONObject toolbarJSON) {
		this.toolbarJSON = toolbarJSON;
	}

	public DataView getView() {
		return view;
	}

	public void setView(DataView view) {
		this.view = view;
	}

	public String getDynamicRule() {
		return dynamicRule;
	}

	public void setDynamicRule(String dynamicRule) {
		this.dynamicRule = dynamicRule;
	}

	/**
	 * Builds client-side script that fills each search field with its condition value. For the
	 * "grid" type it also assigns the condition JSON to $grid.urlcont. When getCondition returns
	 * null, the raw condition string is returned unchanged.
	 */
	public String getJSCondition(String type) {

		String conditionDefault = "";
		JSONArray ja = this.getCondition();
		if (ja != null) {
			for (int i = 0; i < ja.size(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				String field = jo.getString("Field");
				String value = jo.getString("ConditionValue");
				// For Field NAME and value abc this produces
				// $('#NAME').val('abc').trigger('change.select2');, which both sets the control
				// and notifies the select2 widget.
				conditionDefault += ("$('#" + escapeJsString(field) + "').val('" + escapeJsString(value)
						+ "').trigger('change.select2');");
			}
			if ("grid".equals(type)) {
				return conditionDefault + "$grid.urlcont = " + escapeJsonForScript(ja.toString());
			} else {
				return conditionDefault;
			}
		} else {
			return this.condition;
		}

	}

	private static String escapeJsString(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '\\') {
				sb.append("\\\\");
			} else if (ch == '\'') {
				sb.append("\\'");
			} else if (ch == '"') {
				sb.append("\\\"");
			} else if (ch == '\n') {
				sb.append("\\n");
			} else if (ch == '\r') {
				sb.append("\\r");
			} else if (ch == '<' || ch == '>' || ch == '&' || ch == 0x2028 || ch == 0x2029) {
				sb.append(String.format("\\u%04x", (int) ch));
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Only the five characters also handled above are escaped here, because the JSON text already
	 * carries its own string quoting.
	 */
	private static String escapeJsonForScript(String json) {
		if (json == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(json.length() + 16);
		for (int i = 0; i < json.length(); i++) {
			char ch = json.charAt(i);
			if (ch == '<' || ch == '>' || ch == '&' || ch == 0x2028 || ch == 0x2029) {
				sb.append(String.format("\\u%04x", (int) ch));
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Parses the condition into a list of objects with the keys Type, Compare, Field,
	 * ConditionValue and url. Any failure while parsing or normalizing becomes an
	 * AWSIllegalArgumentException with code FORMAT, which describes the expected format.
	 */
	@SuppressWarnings("restriction")
	public JSONArray getCondition() {
		if (UtilString.isNotEmpty(condition)) {
			try {
				JSONArray ja1 = new JSONArray();
				JSONArray ja = null;
				try {
					// The condition is first parsed as a JSON array. If that fails, it is parsed
					// as an object, and the array at cond.likeC is used instead. If either level
					// is missing, ja stays null and the method returns null.
					ja = JSONArray.parseArray(condition);
				} catch (Exception e) {
					JSONObject conobj = JSONObject.parseObject(condition);
					if (conobj != null) {
						JSONObject cond = conobj.getJSONObject("cond");
						if (cond != null) {
							ja = cond.getJSONArray("likeC");
						}
					}
				}

				if (ja == null) {
					return null;
				}
				for (int i = 0; i < ja.size(); i++) {
					JSONObject jo1 = new JSONObject();
					JSONObject jo = ja.getJSONObject(i);
					// Long keys win over the short ones. Missing type defaults to text and missing
					// comparison defaults to "=".
					jo1.put("Type", jo.containsKey("Type") ? jo.getString("Type")
							: (jo.containsKey("tp") ? jo.getString("tp") : "text"));
					jo1.put("Compare", jo.containsKey("Compare") ? jo.getString("Compare")
							: (jo.containsKey("cp") ? jo.getString("cp") : "="));
					String field = jo.containsKey("Field") ? jo.getString("Field") : jo.getString("fd");
					if (this.getDw().isPrinting() && null != field) {
						// When printing, the field is cut before the first "OBJ_". For example,
						// AMOUNT_OBJ_1 becomes AMOUNT_. A field that starts with "OBJ_" becomes
						// empty.
						field = field.split("OBJ_")[0];
					}
					jo1.put("Field", field);
					String value = jo.containsKey("ConditionValue") ? jo.getString("ConditionValue")
							: jo.getString("cv");
					// Each value passes through the at-script engine with the current user before
					// it is stored.
					value = SDK.getRuleAPI().executeAtScript(value, me);
					jo1.put("ConditionValue", value);
					jo1.put("url", true);
					ja1.add(jo1);
				}
				return ja1;
			} catch (Exception e) {
				throw new AWSIllegalArgumentException("条件参数错误：格式应该为[" + "{tp:'字段类型(文本/日期/数值)',cp:'比较符(like/not like/=/!=/>/>=/</<=)',fd:'名称+ID',cv:'值'}"
						+ "]", "FORMAT");
			}
		} else {
			return null;
		}

	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public Map<String, Object> getSqlParams() {
		return sqlParams;
	}

	/**
	 * Merges rather than replaces, so keys from earlier calls survive unless they are overwritten.
	 * A null argument makes putAll throw.
	 */
	public void setSqlParams(Map<String, Object> sqlParams) {
		if (this.sqlParams == null) {
			this.sqlParams = new HashMap<String, Object>();
		}
		this.sqlParams.putAll(sqlParams);
	}

	/**
	 * Linear search over positional keys. Returns null when no group's id equals queryOrder.
	 */
	public OrderGroup getOrderGroupsById(String queryOrder) {
		int size = this.getOrderGroups().size();
		for (int i = 0; i < size; i++) {
			OrderGroup o = (OrderGroup) this.getOrderGroups().get(i);
			if (o.getId().equals(queryOrder)) {
				return o;
			}
		}

		return null;
	}

	/**
	 * Builds a hidden menu of the enabled order groups. If every group is disabled, or there are
	 * none, an empty buffer is returned.
	 */
	public StringBuffer orderToString() {
		HashMap lo = this.getOrderGroups();
		StringBuffer sb = new StringBuffer();
		if (lo.size() > 0) {
			StringBuffer sbli = new StringBuffer();
			int size = lo.size();
			for (int i = 0; i < size; i++) {
				OrderGroup o = (OrderGroup) lo.get(i);
				if (!o.isDisable()) {
					// Mobile clients get plain list items. Desktop clients get a radio button per
					// group.
					if (me.isMobileClient()) {
						sbli.append("<li value='" + o.getId() + "' name='DWorders' >"
								+ I18nRes.findValue(this.getAppId(), o.getName()) + "</li>");
					} else {
						sbli.append("<li value='" + o.getId()
								+ "' name='DWorders' ><input type='radio' class='awsui-radio' "
								+ (i == 0 ? "checked = 'checked'" : "") + " name='dwordername' id='" + o.getId()
								+ "' />&nbsp;<label for='" + o.getId() + "' >"
								+ I18nRes.findValue(this.getAppId(), o.getName()) + "</label></li>");
					}
				}
			}
			if (sbli.length() > 0) {
				sb.append("<ul id='orderSel' class='awsui-menu' style='display:none;width:auto;'>\n");
				sb.append(sbli);
				sb.append("</ul>");
			}
		}
		return sb;
	}

	/**
	 * Returns a JSON holder whose "type" entry is the markup for the sort button. The button opens
	 * the menu from orderToString through orderSel().
	 */
	public JSONObject toOrderBtnString() {
		JSONObject sb = new JSONObject();
		sb.put("type",
				"<span  id='orderListBtn' style='float:right;margin-top: 5px;margin-right: 7px;cursor: pointer;' onclick='orderSel()' awsui-qtip='"
						+ com.evvalio.i18n.I18nRes.findValue("_bpm.portal", "排序")
						+ "'> <span class='awsui-iconfont' style='font-size:16px;color:#000000'>&#xe7aa;</span></span>");
		return sb;
	}

	protected JSONObject getDatasByCondition(int pageNow, JSONObject cond) {
		// Fetches one page of rows for the view matching dwViewId, through the data source engine
		// chosen by the app id and data source.
		DataView dataview = dw.getViewById(this.getDwViewId());
		return DataSourceFactory.creator(this.getAppId(), this.getDataSource())
				.getDSJson(this.getProcessGroupId(), this.getMe(), dataview, pageNow, cond);
	}

	/**
	 * Asks the view's searcher for its default condition, then fetches with the same arguments as
	 * getDatasByCondition.
	 */
	protected JSONObject getDefaultDatasByCondition(int pageNow, JSONObject cond) {
		DataView dataview = dw.getViewById(this.getDwViewId());
		dataview.getSearcher().getDefaultCondition();
		return getDatasByCondition(pageNow, cond);
	}

	public String toString(JSONObject toolbarJSON) {
		// The toolbar must be stored before toString() runs, because subclasses read it during
		// rendering.
		setToolbarJSON(toolbarJSON);
		return toString();
	}

	/**
	 * 最终各权限控制下是否隐藏
	 * 
	 * @return
	 */
	protected boolean isFinalHideAndPublicSet(Column c) {
		// 是否设置为非外网客户端（特殊控制）显示
		if (!SecurityAcUtil.checkAC(me, c)) {
			// A true result means the column is left out of the grid. The checks run in this
			// order: access control, security level, data permission, the custom component event,
			// the show flag and back-end hiding. Only a column that passes all of them is added to
			// the export list and then to either the show list or the hide list.
			return true;
		}
		// 如果开启密级，则对比表单字段设置的保密级别
		if (HighSecurity.isSecurityLevel()) {
			// The column's security level is only compared when the security level mode is on. A
			// column whose level is above the user's level is hidden.
			if (c.getSecurityLevel() > UserCache.getModel(me.getUID()).getSecurityLevel()) {
				return true;
			}
		}
		// The user and data window are set on the column first, because the data permission check
		// and the custom event that follow use them.
		c.setMe(me);
		c.setDw(dw);
		// 数据权限控制是否隐藏(该列就不要了，该用户没有权限查看)
		if (!c.isDataSercurity("FH")) {
			return true;
		}

		// 客户如果设置了这个动作，就可以处理了
		DataWindowEvent.executeCustomizeComponentEvent(me, c);
		if (!c.getIsShow()) {
			return true;
		}

		if (c.isBackHide()) { // 后台隐藏不能被自定义
			return true;
		}
		// A column reaches the export list even if it ends up in the hide list below.
		listExportColumns.add(c);
		// When printing with a printConfig.columns list, that list alone decides visibility. A
		// column is shown only if its field appears in the list.
		if (getDw().isPrinting() && this.getExtendParams().containsKey("printConfig")
				&& ((JSONObject) this.getExtendParams().get("printConfig")).containsKey("columns")) {
			JSONArray printColumns = ((JSONObject) this.getExtendParams().get("printConfig")).getJSONArray("columns");
			int size = printColumns.size();
			for (int i = 0; i < size; i++) {
				if (printColumns.getString(i).equals(c.getField())) {
					listShowColumns.add(c);
					return false;
				}
			}
			listHideColumns.add(c);
			return true;
		}
		// && binds tighter than ||, so a column is hidden when it is both flagged hidden and has
		// user hide type 2, or whenever its user hide type is 0. For example, ishidden false with
		// type 0 is hidden, while ishidden true with type 1 is shown.
		if (c.getIshidden() && ((c.getUserHideType() == 2))
				|| (c.getUserHideType() == 0)) {
			listHideColumns.add(c);
			return true;
		} else {
			listShowColumns.add(c);
			return false;
		}

	}

	/**
	 * Subclasses build the final statement for one view and condition.
	 */
	public abstract String getStatement(UserContext me, DataView view, JSONObject condition, DataSourceEngine dse);

	/**
	 * Returns one BO model per form item, in item order. Items that share a BO model yield
	 * repeated entries.
	 */
	public List<BOModel> getDatasourceByFormId(String formId) {
		List<FormItemModel> forms = FormCache.getInstance().getFormItemList(formId);
		List<BOModel> boModels = new ArrayList<BOModel>();
		for (FormItemModel fm : forms) {
			BOModel boModel = BOCache.getInstance().get(fm.getBoModelId());
			boModels.add(boModel);
		}
		return boModels;
	}

	/**
	 * Dispatches on the view's datagrid data source, not on this instance's. A source starting
	 * with "bo" uses the BO path, and any other source uses the SQL path.
	 */
	@SuppressWarnings("restriction")
	public String getStatementString(UserContext me, DataView view, JSONObject condition, DataSourceEngine dse) {
		AbstractDataGrid datagrid = view.getDatagrid();
		if (datagrid.getDataSource().startsWith("bo")) {
			return getBOStatement(me, view, condition, dse);
		} else {
			return getSQLStatement(me, view, condition, dse);
		}
	}

	/**
	 * Builds the data SQL and count SQL for a BO view. The view category's SQL must contain the
	 * "!sql_count!" marker, because the count part is read from index 1 of the split.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private String getBOStatement(UserContext me, DataView view, JSONObject condition, DataSourceEngine dse) {
		AbstractDataGrid datagrid = view.getDatagrid();
		String implClassName = view.getImplClassName();
		IDataViewCategory vc = null;
		vc = DataWindowUtil.getViewCategoryInstance(implClassName);

		String statements = vc.getViewSQL(view);
		String[] statementArray = statements.split("!sql_count!");
		String statement = statementArray[0];
		// 页数的sql语句
		String cSql = statementArray[1];
		StringBuffer sql = new StringBuffer();
		StringBuffer countSql = new StringBuffer();
		countSql.append(cSql);
		sql.append(statement);
		HashMap cols = datagrid.getColumns();
		// The same WHERE text is appended to both statements, so the page count matches the
		// filtered rows.
		String sqlWhere = dse.getSQLWhereConditionAll(me, cols, condition, view);
		sql.append(sqlWhere);
		countSql.append(sqlWhere);

		String extendsql = datagrid.getExtendSql();
		if (!extendsql.trim().equals("")) {
			String es = " AND (" + SDK.getRuleAPI().executeAtScript(extendsql, me) + ") ";
			sql.append(es);
			countSql.append(es);
		}

		String queryOrder = null;
		JSONArray headOrder = null;
		if (condition != null) {
			queryOrder = DataWindowUtil.jsonNullDef(condition, "queryOrder");
			headOrder = condition.getJSONArray("headOrder");
		}
		String orderby = "";
		if (headOrder != null) {
			orderby = dse.getSQLOrderBy(headOrder);
		}
		// The order groups are consulted unless there is no header order, no query order and no
		// groups at all. In that last case the column-derived order is used.
		if (headOrder == null && UtilString.isEmpty(queryOrder) && view.getDatagrid().getOrderGroups().size() == 0) {
			orderby = dse.getSQLOrderBy(cols);
		} else {
			// With no query order the first group is used. If only a header order exists and there
			// are no groups, get(0) returns null, and the header order stands alone.
			OrderGroup og = UtilString.isEmpty(queryOrder) ? (OrderGroup) view.getDatagrid().getOrderGroups().get(0)
					: view.getDatagrid().getOrderGroupsById(queryOrder);
			if (og != null) {
				if (headOrder != null) {
					orderby += ",";
				}
				orderby += og.toSqlString();
			}
		}
		JSONObject timer = null;
		JSONObject con = DataWindowUtil.getModeConfig(view.getDataParams());
		if (con != null) {
			JSONObject mode = con.getJSONObject(DataWindowUtil.isMobile(me) ? "mobile" : "pc");
			if (mode != null && "timer".equals(mode.getString("type"))) {
				timer = mode;
			}
		}
		if (timer != null) {
			// A leading underscore is stripped from the timer field and the timer order goes
			// first. For example, field _CREATEDATE with order desc and an existing NAME asc gives
			// CREATEDATE desc,NAME asc.
			String timerOrder = timer.getString("field").replaceAll("^_", "") + " " + timer.getString("order");
			orderby = UtilString.isEmpty(orderby) ? timerOrder : timerOrder + "," + orderby;
		} else if (UtilString.isEmpty(orderby)) {
			// The category's default order is used only when no timer applies and nothing else
			// produced an order.
			orderby = vc.getViewSQLDefaultOrderByStatement(view);
		}
		// ORDER BY is applied to the data SQL only. The count SQL is left unsorted.
		if (UtilString.isNotEmpty(orderby)) {
			sql.replace(0, sql.length(), changeOrderBy(sql.toString(), orderby));
		}
		return sql.append("!sql_count!").append(countSql).toString();
	}

	/**
	 * Builds the SQL path. Unlike the BO path, the WHERE text is not appended. It is substituted
	 * into a placeholder in both the data SQL and the count SQL.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private String getSQLStatement(UserContext me, DataView view, JSONObject condition, DataSourceEngine dse) {
		AbstractDataGrid datagrid = view.getDatagrid();
		String implClassName = view.getImplClassName();
		IDataViewCategory vc = null;
		vc = DataWindowUtil.getViewCategoryInstance(implClassName);

		String statement = vc.getViewSQL(view);
		StringBuffer sql = new StringBuffer();
		sql.append(statement);
		HashMap cols = datagrid.getColumns();
		// The leading " 1=1 " lets the condition text, which can begin with AND, follow directly.
		String sqlWhere = " 1=1 " + dse.getSQLWhereConditionAll(me, cols, condition, view);
		String queryOrder = null;
		JSONArray headOrder = null;
		if (null != condition) {
			queryOrder = DataWindowUtil.jsonNullDef(condition, "queryOrder");
			headOrder = condition.getJSONArray("headOrder");
		}
		String orderby = "";
		if (headOrder != null) {
			orderby = dse.getSQLOrderBy(headOrder);
		}
		if (headOrder == null && UtilString.isEmpty(queryOrder) && view.getDatagrid().getOrderGroups().size() == 0) {
			orderby = dse.getSQLOrderBy(cols);
		} else {
			OrderGroup og = UtilString.isEmpty(queryOrder) ? (OrderGroup) view.getDatagrid().getOrderGroups().get(0)
					: view.getDatagrid().getOrderGroupsById(queryOrder);
			if (og != null) {
				if (headOrder != null) {
					orderby += ",";
				}
				orderby += og.toSqlString();
			}
		}
		JSONObject timer = null;
		JSONObject con = DataWindowUtil.getModeConfig(view.getDataParams());
		if (con != null) {
			JSONObject mode = con.getJSONObject(DataWindowUtil.isMobile(me) ? "mobile" : "pc");
			if (mode != null && "timer".equals(mode.getString("type"))) {
				timer = mode;
			}
		}
		if (timer != null) {
			String timerOrder = timer.getString("field").replaceAll("^_", "") + " " + timer.getString("order");
			orderby = UtilString.isEmpty(orderby) ? timerOrder : timerOrder + "," + orderby;
		} else if (UtilString.isEmpty(orderby)) {
			orderby = vc.getViewSQLDefaultOrderByStatement(view);
		}
		if (UtilString.isNotEmpty(orderby)) {
			sql.replace(0, sql.length(), changeOrderBy(sql.toString(), orderby));
		}
		// The count SQL comes from getCountSql after at-script evaluation. Ordering has already
		// been applied, so only the data part is ever reordered.
		String finalSql = sql.toString() + "!sql_count!"
				+ SDK.getRuleAPI().executeAtScript(view.getDatagrid().getCountSql(), view.getMe());
		// Every placeholder matched by this pattern is replaced, in both the data part and the
		// count part, with the WHERE text built above.
		finalSql = finalSql.replaceAll("\\u003F\\u003F\\u003F", sqlWhere.toString());
		return finalSql;

	}

	/**
	 * Places the order clause into the SQL. Where the SQL contains &&& markers, each one becomes
	 * the ORDER BY clause.
	 */
	private String changeOrderBy(String sql, String order) {
		if (sql.indexOf("&&&") > -1) {
			return sql.replaceAll("&&&", " ORDER BY " + order);
		}
		String regex = "";
		// The ORDER BY search ignores case. An existing clause followed later by a ")" is taken to
		// sit inside parentheses, and the SQL is then returned unchanged. In that case no outer
		// ORDER BY is added.
		if (isContains("order\\s+by", sql)) {
			regex = "(order\\s+by)(.+?)(\\))";
			String orders = getMatchedString(regex, sql);
			if (orders == null) {
				// Otherwise everything from the first ORDER BY to the end is replaced, keeping the
				// keyword's original case through $1. For example, "select * from t order by a"
				// with "b desc" becomes "select * from t order by b desc". quoteReplacement stops
				// a $ in the order text from being read as a group reference.
				regex = "(order\\s+by)(.+)($)";
				sql = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(sql)
						.replaceFirst("$1" + Matcher.quoteReplacement(" " + order));
			}
			return sql;
		}
		// SQL with no ORDER BY and no marker simply has the clause appended.
		return sql + " ORDER BY " + order;

	}

	/**
	 * Returns the text between the keyword and the closing parenthesis (group 2) from the first
	 * match, or null if there is no match.
	 */
	private String getMatchedString(String regex, String sql) {
		Pattern pattern = java.util.regex.Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(sql);
		if (matcher.find()) {
			return matcher.group(2);
		} else
			return null;
	}

	private boolean isContains(String regex, String sql) {
		Pattern pattern = java.util.regex.Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(sql);
		return matcher.find();
	}

	/**
	 * 根据字段名称查找对应的列对象。
	 */
	protected Column findColumnByAllName(String aDotB) {
		if (UtilString.isEmpty(aDotB)) {
			return null;
		}
		// "NAME" matches on field alone. "T.NAME" requires field NAME and either table name T or
		// alias T. Three or more dot-separated parts always return null.
		String[] aDotBs = aDotB.split("\\.");
		if (aDotBs.length == 1) {
			int size = this.getColumns().size();
			for (int i = 0; i < size; i++) {
				Column c = (Column) this.getColumns().get(i);

				if (c.getField().equals(aDotBs[0])) {
					return c;
				}
			}
		} else if (aDotBs.length == 2) {
			int size = this.getColumns().size();
			for (int i = 0; i < size; i++) {
				Column c = (Column) this.getColumns().get(i);

				if (c.getField().equals(aDotBs[1])
						&& (c.getColTable().equals(aDotBs[0]) || c.getColTableAlias().equals(aDotBs[0]))) {
					return c;
				}
			}
		}
		return null;
	}

	/**
	 * Opens a connection from a JSON configuration and returns it open. Nothing here closes it.
	 */
	public static Connection getConnectionBySet(JSONObject set) {
		JSONObject sourceConfig = set.getJSONObject("sourceConfig");
		JSONObject dataSource = sourceConfig.getJSONObject("dataSource");
		String sqlType = dataSource.getString("type");
		Connection conn = null;
		// sql数据连接
		if (sqlType.equals("sql")) {
			String ccID = dataSource.getString("ccId");
			// For SQL sources, an empty ccId or the value "local" uses the platform database. Any
			// other value is bound through the adapter.
			if (UtilString.isEmpty(ccID) || ccID.equals("local")) {
				conn = DBSql.open();
			} else {
				Adapter.DB dbc = Adapter.DB.binding(ccID);
				conn = dbc.open();
			}
		} else {
			// For other sources, a dataBaseConn set on the top-level JSON, other than "local", is
			// used through the adapter. Otherwise the connection comes from the BO model of the
			// first item of the form named by formId.
			if (UtilString.isNotEmpty(set.getString("dataBaseConn"))
					&& !"local".equals(set.getString("dataBaseConn"))) {
				Adapter.DB dbc = Adapter.DB.binding(set.getString("dataBaseConn"));
				conn = dbc.open();
			} else {
				conn = DataWindowUtil.getConnectionByBoModel(BOCache.getInstance().get(
						(FormCache.getInstance().get(dataSource.getString("formId")))
								.getFormItems().get(0).getBoModelId()));
			}
		}
		return conn;
	}
	
	/**
	 * 获取旧查询器参数
	 * @param ep
	 * @return
	 */
	public JSONObject getCondByExtendParams(Map ep) {
		// Reads the legacy search condition from the extended params. An empty string gives null.
		// A value that is neither a String nor a JSONObject fails the cast.
		JSONObject cond = null;
		Object o = ep.get("condition");
		if (o != null) {
			String condstr = null;
			if (o instanceof String) {
				condstr = (String) o;
				if (!"".equals(condstr)) {
					cond = JSONObject.parseObject(condstr);
				}
			} else {
				cond = (JSONObject) o;
			}
			// 外部直接传入查询条件值
			if (cond != null) {
				Object innerCond = ep.get("innerCond");
				// innerCond is copied in even when it is absent, in which case it is stored as
				// null under the "innerCond" key.
				cond.put("innerCond", innerCond);
			}
		}
		return cond;
	}
}
