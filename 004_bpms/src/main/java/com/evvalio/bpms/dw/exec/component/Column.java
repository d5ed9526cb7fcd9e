/*
 * Holds the settings of one data window grid column (database field, table alias, styling, edit
 * rule, visibility, security level) and turns them into a JavaScript column-definition object
 * literal for the front-end grid through toString. toString resolves the grid data type and BO
 * item metadata, then hands editor generation to buildEditorHtmlByShowUpRule. That method parses
 * the showUpRule JSON and may run a SQL query or read a dictionary to build select options, with
 * getEditFuncParams and getValidateParams supplying argument strings. isDataSercurity asks the
 * permission API and caches answers in the shared extend-params map under "perBufferData", while
 * isRealhide and isRealNotUsedValue decide whether a column's value is fetched at all.
 */
package com.evvalio.bpms.dw.exec.component;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.commons.database.JQueryParser;
import com.evvalio.bpms.commons.portal.navigation.util.NavigationUtil;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.helper.UIDBSourceUtil;
import com.evvalio.bpms.ui.helper.UIDictUtil;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 数据窗中的列定义
 * 
 * 
 */
public class Column extends AbstractComponent {
	/**
	 * Database source name used for select-list SQL when the edit rule's "dbsource" is null or
	 * empty.
	 */
	public static final String BPMSOURCE = "local";
	public Column(UserContext me) {
		super(me);
	}

	//列数据库字段
	private String field = "";
	//列别名
	private String colALias = "";
	//列所在表名
	private String colTable = "";
	//表别名
	private String colTableAlias = "";
	/**   
	 * 返回列名，有表名或表别名时加上表前缀
	 */ 
	public String getFieldName() {
		// The table alias wins over the table name. For example, field "NAME" with table "T_USER"
		// and alias "u" gives "u.NAME". The check indexOf(".")<=0 returns a field such as "t.NAME"
		// unchanged, but a field starting with a dot (index 0) still gets a prefix.
		String tableName = !UtilString.isEmpty(colTableAlias)?colTableAlias:colTable;
		if(!UtilString.isEmpty(tableName) && field.indexOf(".")<=0){
			return tableName+"."+field;	
		}else
			return field;
		
	}
	
	public String getColumnAction() {
		return columnAction;
	}

	public void setColumnAction(String columnAction) {
		this.columnAction = columnAction;
	}

	
	public String getLength() {
		return length;
	}

	public void setLength(String length) {
		this.length = length;
	}



	public String getColALias() {
		return colALias;
	}

	public void setColALias(String colALias) {
		this.colALias = colALias;
	}




	public String getColTableAlias() {
		return colTableAlias;
	}

	public void setColTableAlias(String colTableAlias) {
		this.colTableAlias = colTableAlias;
	}
	private String dataBaseType = "";
	
	
	public String getDataBaseType() {
		return dataBaseType;
	}

	public void setDataBaseType(String dataBaseType) {
		this.dataBaseType = dataBaseType;
	}


	public String getColTable() {
		return colTable;
	}

	public void setColTable(String colTable) {
		this.colTable = colTable;
	}

	public int getRequired() {
		return required;
	}

	public void setRequired(int required) {
		this.required = required;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getColRefBehaviorId() {
		return colRefBehaviorId;
	}

	public void setColRefBehaviorId(String colRefBehaviorId) {
		this.colRefBehaviorId = colRefBehaviorId;
	}

	 //是否为使用值类型
	private boolean isUsedValue = false;
	/**
	 * When true, a column that is really hidden still has its value fetched; see
	 * isRealNotUsedValue.
	 */
	public boolean getIsUsedValue() {
		return isUsedValue;
	}

	public void setIsUsedValue(boolean isUsedValue) {
		this.isUsedValue = isUsedValue;
	}

	private boolean isFixed = false;
	public boolean getIsFixed(){
		return this.isFixed;
	}
	public void setFixed(boolean isFixed){
		this.isFixed = isFixed;
	}
	
	private String colBehaviorTarget = "";

	public String getColBehaviorTarget() {
		return this.colBehaviorTarget;
	}

	public void setColBehaviorTarget(String behaviorTarget) {
		// Null is stored as "", so the getter never returns null.
		this.colBehaviorTarget = (behaviorTarget != null ? behaviorTarget : "");
	}
	
	/**
	 * Emitted by toString as the grid's "sortable" flag; defaults to sortable.
	 */
	private boolean tableheadsort = true;
	public boolean getTableheadsort() {
		return this.tableheadsort;
	}

	public void setTableheadsort(boolean tableheadsort) {
		this.tableheadsort = tableheadsort;
	}
	
	
	public boolean getIshidden() {
		return this.isHidden;
	}

	public boolean isExport() {
		return export;
	}

	public void setExport(boolean export) {
		this.export = export;
	}

	/**
	 * 处理真正的隐藏
	 * @return
	 */
	public boolean isRealhide(){
		// userHideType 0 always hides and 2 hides only when isHidden is set; any other value, such
		// as 1, never hides. toString emits the same expression as the grid "hidden" flag.
		return (this.getIshidden() && getUserHideType() == 2) || getUserHideType() == 0;
	}
	
	
	  
	/**
	 * 列是否不取值：真正隐藏且不使用值、非函数占位，或列安全级别高于当前用户
	 * @return
	 */
	public boolean isRealNotUsedValue(){
		//运行时导出时总是取值
		if(super.getExtendParams().containsKey("runtimeExport")){
			return false;
		}
		// A column is skipped when it is really hidden, has no used-value flag and is not a
		// function placeholder (handleType 1). It is also skipped when high security is on and its
		// level exceeds the current user's level from UserCache, whatever its visibility.
		return (this.isRealhide() && !this.getIsUsedValue() && this.getHandleType()!=1)||(HighSecurity.isSecurityLevel() && this.getSecurityLevel()>UserCache.getModel(me.getUID()).getSecurityLevel());
	}
	/** 
	 *  isHidden menas if the column will be shown from render 
	 */
	private boolean isHidden = false;
	/**
	 * Defaults to true, so columns take part in export unless turned off.
	 */
	private boolean export=true;
	public void setIshidden(boolean isHidden) {
		this.isHidden = isHidden;
	}
	/**
	 * Written by both setFilter and setIsFilter.
	 */
	private boolean isFilter = false;

	public void setFilter(boolean isFilter) {
		this.isFilter = isFilter;
	}
	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getSort() {
		return sort;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}

	public boolean getIsFilter() {
		return isFilter;
	}

	public void setIsFilter(boolean isFilter) {
		this.isFilter = isFilter;
	}

	public String getBgColor() {
		return bgColor;
	}

	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}

	public String getFontColor() {
		return fontColor;
	}

	public void setFontColor(String fontColor) {
		this.fontColor = fontColor;
	}

	public String getFontSize() {
		return fontSize;
	}

	public void setFontSize(String fontSize) {
		this.fontSize = fontSize;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getAlign() {
		return align;
	}

	public void setAlign(String align) {
		this.align = align;
	}

	public String getShowRule() {
		return showRule;
	}

	public void setShowRule(String showRule) {
		this.showRule = showRule;
	}
	
	public String getSecurity() {
		return security;
	}

	public void setSecurity(String security) {
		this.security = security;
	}
	
	public int getSecurityLevel() {
		return securityLevel;
	}

	public void setSecurityLevel(int securityLevel) {
		this.securityLevel = securityLevel;
	}

	public String getShowUpRule() {
		return showUpRule;
	}

	public void setShowUpRule(String showUpRule) {
		this.showUpRule = showUpRule;
	}

	public String getUpDataClassName() {
		return upDataClassName;
	}

	public void setUpDataClassName(String upDataClassName) {
		this.upDataClassName = upDataClassName;
	}
	public boolean isCount() {
		return isCount;
	}

	public void setCount(boolean isCount) {
		this.isCount = isCount;
	}

	public int getHandleType() {
		return handleType;
	}

	public void setHandleType(int handleType) {
		this.handleType = handleType;
	}

	public int getUserHideType() {
		return userHideType;
	}

	public void setUserHideType(int userHideType) {
		this.userHideType = userHideType;
	}

	private String sort = "";// 排序规则
	private String bgColor = "";
	private String fontColor = "";
	private String fontSize = "";
	private String width = "";//单元格宽度
	private String align = "";//单元格文字对齐方式
	private String showRule = "";//隐藏/显示规则，如果满足规则，则应该在前台隐藏该单元格
	private String showUpRule = "";//可编辑规则
	private String upDataClassName = "";//修改后数据触发类名
	private String security="";//安全天锁
	/**
	 * Compared against the user's security level in isRealNotUsedValue when high security is
	 * enabled.
	 */
	private int securityLevel = 0;
	private String colRefBehaviorId ="";//关联计算属性ID
	private String columnAction = "";//列计算属性
	private boolean backHide;
	
	private String dataType = "";//列数据类型
	private String length = "";//列长度
	/**
	 * Used as the fallback "required" value in getEditFuncParams and getValidateParams when the
	 * edit rule gives none.
	 */
	private int required = 0;//是否必填
	private boolean isCount = false;//是否交计算
	private int handleType = 0;// 0占位符为对应列 1 占位符为函数
	/**
	 * 0 forces the column hidden and 2 follows isHidden; this drives both isRealhide and the
	 * emitted hidden flag.
	 */
	private int userHideType = 2;//用户是否可配置属性，默认从引擎层设定
	
	public boolean isBackHide() {
		return backHide;
	}

	public void setBackHide(boolean backHide) {
		this.backHide = backHide;
	}

	/**
	 * 生成该列在前台表格中的列定义脚本
	 */
	@Override
	public String toString() {
		DataWindow dw = super.getDw();
		// The view is found by this column's view id and dereferenced below with no null check, so
		// the data window and view id must already be set.
		DataView view = dw.getViewById(this.getDwViewId());
		String dataType = this.getDataType();

		// Only "NUMBER" maps to the grid type float; every other data type, dates included, is
		// sent as string.
		switch(this.getDataType()){
		case "NUMBER":
			dataType = "float";
			break;
		default:
			dataType = "string";
			break;
		}
		int fix=0;
		boolean isNotNull = false;
		String displayType = "";
		// For a "bo" data source the BO name is the text after the first colon, e.g. "bo:ORDER"
		// gives "ORDER". The matching BO item then supplies the component id that decides which
		// editor is emitted.
		String datasourceType = DataWindowUtil.getDataSourceType(view.getDatagrid().getDataSource());
		if(datasourceType.equals("bo")){
			String datas = view.getDatagrid().getDataSource();
			BOItemModel mdm = BOCache.getInstance().getBOItemModelByBOName(datas.substring(datas.indexOf(":")+1,datas.length()), this.getField());			
			if(mdm!=null){
				displayType = mdm.getComponentId();
				String st1 = mdm.getLength();
				isNotNull = mdm.isNullable();
				// A length such as "18,2" yields 2, the part after the comma.
				if(st1.indexOf(",")>-1){
					fix = Integer.parseInt(st1.substring(st1.indexOf(",") + 1, st1.length()));
				}
			}
		}
		// A column that is not shown produces an empty string, so no definition is emitted for it;
		// the BO lookup above has already run.
		if (!getIsShow()) {
			return "";
		}
		StringBuffer b = new StringBuffer();
		b.append("   {title:'")
		 .append(I18nRes.findValue(getAppId(), getMe().getLanguage(), this.getLabel()))
		 .append("'");
		// Double quotes in the field are escaped with a backslash so dataIndx stays a valid JS
		// string, e.g. a"b becomes a\"b.
		b.append(",dataIndx:\"").append(this.getField().replaceAll("\"", "\\\\\"")).append("\"");
		b.append(",sortable:").append(this.getTableheadsort());
		b.append(",align:'"+this.getAlign()+"'");
		//列的显示和隐藏
		b.append(",hidden:").append((this.getIshidden() && getUserHideType() == 2) || getUserHideType() == 0);

		// The width is only written when non-blank, and then maxWidth is fixed at 10000.
		if (!"".equals(this.getWidth().trim()))
			b.append(",width:'").append(this.getWidth()).append("'").append(",maxWidth:10000");
		// 列宽调整回调
		b.append(",resizeCallBack : function(a,b){columnSet.saveResize(a,b)}");
		String ty = "rd";
		// Appends the editable, editor and validation parts to b and returns the edit type ("rd",
		// "select", "date", "num", "text", "edit"), which the render formatter receives.
		ty = buildEditorHtmlByShowUpRule(showUpRule,b,displayType);
		//表格输入控制
		b.append(",dataType:").append("'"+dataType+"'");
		b.append(getColumnFormatter(ty));
		// The two grid styles differ. The new grid puts cell styles in attr.style with a height of
		// the row default height minus 8 px. The old grid uses fixed header styles plus
		// cellStyles. In both, the font color falls back to black.
		boolean isNewGridForDw = DataWindowUtil.isNewGridForDW();
		if(isNewGridForDw){
			b.append(",attr:{style:'");
			if(!"".equals(getAlign().trim())) b.append("text-align:").append(getAlign()).append(";");
			if(!"".equals(getBgColor().trim())) b.append("background-color:").append(getBgColor()).append(";");
			if(!"".equals(getFontColor().trim())) b.append("color:").append(getFontColor()).append(";");
			else b.append("color:").append("black").append(";");
			if(!"".equals(getFontSize().trim())) b.append("font-size:").append(getFontSize()).append(";");
			b.append("height:").append(view.getDatagrid().getRowDefHeight()-8).append("px;");
			b.append("'}");
		}else{
			b.append(", styles:'text-align:center;color:black;font-size:12px;',")
			 .append(" cellStyles:'");
			if(!"".equals(getAlign().trim())) b.append("text-align:").append(getAlign()).append(";");
			if(!"".equals(getBgColor().trim())) b.append("background-color:").append(getBgColor()).append(";");
			if(!"".equals(getFontColor().trim())) b.append("color:").append(getFontColor()).append(";");
			else b.append("color:").append("black").append(";");
			if(!"".equals(getFontSize().trim())) b.append("font-size:").append(getFontSize()).append(";");
			b.append("'");
		}
		b.append("},\n");
		return b.toString();
	}
	/**
	 * 判断是否可编辑，并生成编辑器脚本
	 * @param showUpRule
	 * @param b
	 * @param displayType
	 * @return 编辑类型，rd为只读
	 */
	private String buildEditorHtmlByShowUpRule(String showUpRule,StringBuffer b,String displayType){
		// Checks run in order: an empty rule, type "rd", the FR data-security check, then special
		// display types. Each can end early as read-only before any editor is built.
		String ty = "rd";
		if(showUpRule.equals("")){
			b.append(",editable:").append("false").toString();
			return ty;
		}
		// The rule's "type" picks the editor: containing "sel", "date", "val", or anything else as
		// text unless a display type overrides it.
		JSONObject showupjson = JSONObject.parseObject(showUpRule);
		String type = showupjson.getString("type");
		if("rd".equals(type)){
			b.append(",editable:").append("false").toString();
			return ty;
		}
		//判断数据天锁，如果有数据天锁，并且 是不可查看字段；则列不可编辑
		if(!this.isDataSercurity("FR")){
			b.append(",editable:").append("false").toString();
			return "rd";
		}
		// These display types carry the whole rule as checkData but stay non-editable in the grid.
		// They return "edit" so formatShow receives that type.
		if("AWSUI.File".equals(displayType) || "AWSUI.HTMLEditor".equals(displayType) || "AWSUI.Textarea".equals(displayType) || "AWSUI.LogoPhoto".equals(displayType)){
			b.append(",checkData:").append(showupjson.toString()).append(",editable:").append("false").toString();
			return "edit";
		}
		if("AWSUI.XCode".equals(displayType) || "AWSUI.SwitchButton".equals(displayType) || "AWSUI.RelatedProcessTask".equals(displayType) || "AWSUI.AWSCachet".equals(displayType)){
			b.append(",editable:").append("false").toString();
			return "rd";
		}
		//数据窗新窗口,判断列是否只读
		boolean isNewGridForDw = DataWindowUtil.isNewGridForDW();
		// In the new grid, editability is decided at runtime by DWGrid.columnEditable, with the
		// validation rule from getValidateParams. The old grid is simply editable.
		if(isNewGridForDw){
			b.append(",editable:").append("DWGrid.columnEditable");
			b.append(",editRule:").append(getValidateParams(showupjson));//验证属性
		}else {
			b.append(",editable:").append("true");
		}
		
		
		// Any type containing "sel" builds two parallel lists, va for values and op for labels,
		// which are later placed into initSelect as JS arrays.
		if(type.indexOf("sel")>-1){//选择框
			ty = "select";
			StringBuffer op = new StringBuffer();
			StringBuffer va = new StringBuffer();
			String opp = "";
			String vaa = "";
			if(showupjson.getString("selecttype").indexOf("sql")>-1){//查询sql
				Connection conn = null;
				ResultSet rs = null;
				PreparedStatement stmt = null;
				String db = showupjson.getString("dbsource");
				String sql = showupjson.getString("sqlselect");
				String value = showupjson.getString("sqlget");
				String show = showupjson.getString("sqlshow");
				// Macros in the SQL and in the value and label column names are resolved before
				// the connection opens.
				sql = SDK.getRuleAPI().executeAtScript(sql, me);//值宏替换
				value = SDK.getRuleAPI().executeAtScript(value, me);//值宏替换
				show = SDK.getRuleAPI().executeAtScript(show, me);//值宏替换
				if(db==null || "".equals(db)) db = BPMSOURCE;
				try {
					// The statement is built by JQueryParser with an empty parameter map as a
					// scroll-insensitive, read-only query. Each row's value and label columns are
					// read by the resolved names.
					conn = UIDBSourceUtil.open(db, me);
					JQueryParser jp = new JQueryParser(sql);
					Map<String, Object> sqlParams = new HashMap<String, Object>();
					stmt = jp.buildStatement(conn, sqlParams,ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
					rs = stmt.executeQuery();
					while(rs.next()){
						String v = rs.getString(value);
						String t = rs.getString(show);
						if(v==null) v = "";
						if(t==null) t = "";
						// Double quotes become the typographic quote before JS encoding.
						if(v.indexOf("\"")>-1) v = v.replaceAll("\"", "“");//替换双引号，不然报错
						if(t.indexOf("\"")>-1) t = t.replaceAll("\"", "“");//替换双引号，不然报错
						va.append(" \"").append(Html.encodeForJavaScript(v)).append("\"").append(",");
						op.append(" \"").append(Html.encodeForJavaScript(t)).append("\"").append(",");
					}
					// Drops the trailing comma. When the query returns no rows, lastIndexOf gives
					// -1 and substring throws; the generic catch prints it and leaves opp and vaa
					// empty.
					opp = op.substring(0, op.lastIndexOf(","));
					vaa = va.substring(0, va.lastIndexOf(","));
				} catch (SQLException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The connection is closed through UIDBSourceUtil with the same source name,
					// then the statement and result set are closed, even after an exception.
					UIDBSourceUtil.close(db, conn);
					DBSql.close(stmt, rs);
				}
			}else if(showupjson.getString("selecttype").indexOf("KEYDICT")>-1){//关键字字典
				String keydict = SDK.getRuleAPI().executeAtScript(showupjson.getString("keydict"), me);
				String dictkeyField = SDK.getRuleAPI().executeAtScript(DataWindowUtil.jsonNullDef(showupjson, "dictkeyField", ""), me);
				String dkFieldS = SDK.getRuleAPI().executeAtScript(DataWindowUtil.jsonNullDef(showupjson, "dkFieldS", ""), me);
				String dkFieldValue = SDK.getRuleAPI().executeAtScript(DataWindowUtil.jsonNullDef(showupjson, "dkFieldValue", ""), me);
				StringBuffer sf = new StringBuffer();
				// A single filter entry is sent only when dictkeyField is non-empty; otherwise an
				// empty buffer is passed to the dictionary lookup.
				if(!"".equals(dictkeyField)){
					sf.append("[{\"filter\":\"").append(dictkeyField)
					.append("\",\"filterCondition\":\"").append(dkFieldS)
					.append("\",\"filterValue\":\"").append(dkFieldValue)
					.append("\"}]");
				}
				JSONArray dataArray = UIDictUtil.getDictDataArray(me, keydict, this.getAppId(), sf);
				// Each dictionary entry gives ITEMNO as the value and a translated NAME as the
				// label. Only the first entry has no leading comma.
				for (int i = 0; i < dataArray.size(); i++) {
					JSONObject dictObj = dataArray.getJSONObject(i);
					String key = dictObj.getString("ITEMNO");
					String value = I18nRes.findValue(this.getAppId(), me.getLanguage(), dictObj.getString("NAME"));
					if(i==0){
						va.append(" \"").append(Html.encodeForJavaScript(key)).append("\"");
						op.append(" \"").append(Html.encodeForJavaScript(value)).append("\"");
					}else{
						va.append(",").append(" \"").append(Html.encodeForJavaScript(key)).append("\"");
						op.append(",").append(" \"").append(Html.encodeForJavaScript(value)).append("\"");
					}
				}
				opp = op.toString();
				vaa = va.toString();
			}else{
				// The "cons" text is split on "|", and each entry is "value:label" or a bare
				// label. For example, "1:Yes|0:No" gives values "1","0" and labels "Yes","No".
				// split with -1 keeps an empty label such as "1:".
				String op_[] = null;
				String cons = SDK.getRuleAPI().executeAtScript(showupjson.getString("cons"), me);
				// An empty constant list leaves op_ null, so the loop is skipped and both arrays
				// stay empty.
				if(!"".equals(cons)) op_ = cons.split("\\|");
				for (int i = 0; op_!=null && i < op_.length; i++) {
					String o = op_[i];
					if(o.indexOf(":")>-1){
						String[] co = o.split(":", -1);
						if(i==op_.length-1){
							va.append(" \"").append(co[0]).append("\"").append("");
							op.append(" \"").append(co[1]).append("\"").append("");
						}else{
							va.append(" \"").append(co[0]).append("\"").append(",");
							op.append(" \"").append(co[1]).append("\"").append(",");
						}
					}else{
						// When the last entry has no colon, the value list is replaced by the
						// label list. For "A|B", op becomes "A", "B" and va is that same buffer.
						if(i==op_.length-1){
							op.append(" \"").append(o).append("\"").append("");
							va = op;
						}else{
							op.append(" \"").append(o).append("\"").append(",");
						}
					}
				}
				opp = op.toString();
				vaa = va.toString();
			}
			// The new grid needs the editor as an object with getData. The old grid takes a bare
			// function plus a separate getEditCellData.
			if(isNewGridForDw){
				b.append(", editor: {type: function(ui){initSelect(ui, [" + vaa + "],["+opp + "],"+getEditFuncParams(showupjson) + ");},getData:saveCell}\n");
			}else{
				b.append(", editor: function(ui){initSelect(ui, [" + vaa + "],["+opp + "],"+getEditFuncParams(showupjson) + ");}\n");
				b.append(", getEditCellData: saveCell\n");
			}
		}else if("date".equals(type)){//日期控件
			ty = "date";
			String datefmt = DataWindowUtil.jsonNullDef(showupjson, "fmtdate");
			// An empty "fmtdate" falls back to yyyy-MM-dd.
			datefmt = "".equals(datefmt)?"yyyy-MM-dd":datefmt;
			if(isNewGridForDw){
				b.append(", editor: {type: function(ui){initDateEditor(ui,'"+datefmt+"',"+getEditFuncParams(showupjson)+");},getData:saveCell}\n");
			}else{
				b.append(", editor: function(ui){initDateEditor(ui,'"+datefmt+"',"+getEditFuncParams(showupjson)+");}\n");
				b.append(", getEditCellData: saveCell\n");
			}
		}else if("val".equals(type)){//数字
			ty = "num";
			String fmtnum = DataWindowUtil.jsonNullDef(showupjson, "fmtnum");
			// fmtnum is inserted as raw JS, so an empty format becomes the literal null.
			fmtnum = "".equals(fmtnum)?"null":fmtnum;
			if(isNewGridForDw){
				b.append(", editor:{type: function(ui){initText(ui,"+getEditFuncParams(showupjson)+","+fmtnum+",'num');},getData:saveCellNum}\n");
			}else{
				b.append(", editor: function(ui){initText(ui,"+getEditFuncParams(showupjson)+","+fmtnum+",'num');}\n");
				b.append(", getEditCellData: saveCellNum ");
			}
		}else if("AWSUI.Textarea".equals(displayType)){
			ty = "multiline";
			if(isNewGridForDw){
				b.append(", editor: {type:function(ui){initTextarea(ui,"+getEditFuncParams(showupjson)+");},getData:saveCell}\n");
			}else{
				b.append(", editor: function(ui){initTextarea(ui,"+getEditFuncParams(showupjson)+");}\n");
				b.append(", getEditCellData: saveCell\n");
			}
		}else if("AWSUI.Currency".equals(displayType)){
			// Currency, Slider and the default branch all emit the same plain text editor.
			ty = "text";
			if(isNewGridForDw){
				b.append(", editor: {type:function(ui){initText(ui,"+getEditFuncParams(showupjson)+");},getData:saveCell}\n");
			}else{
				b.append(", editor: function(ui){initText(ui,"+getEditFuncParams(showupjson)+");}\n");
				b.append(", getEditCellData: saveCell\n");
			}
		}else if("AWSUI.Slider".equals(displayType)){
			ty = "text";
			if(isNewGridForDw){
				b.append(", editor: {type:function(ui){initText(ui,"+getEditFuncParams(showupjson)+");},getData:saveCell}\n");
			}else{
				b.append(", editor: function(ui){initText(ui,"+getEditFuncParams(showupjson)+");}\n");
				b.append(", getEditCellData: saveCell\n");
			}
		}else{//字符串编辑
			ty = "text";
			if(isNewGridForDw){
				b.append(", editor: {type:function(ui){initText(ui,"+getEditFuncParams(showupjson)+");},getData:saveCell}\n");
			}else{
				b.append(", editor: function(ui){initText(ui,"+getEditFuncParams(showupjson)+");}\n");
				b.append(", getEditCellData: saveCell\n");
			}
		}
		//新表格的单元格校验
		if(isNewGridForDw){
			b.append(",validations : [{type : function(obj){return DWGrid.validate(obj,'").append(ty)
			.append("');}}]");
		}
		return ty;
	}
	private String getColumnFormatter(String ty){
		StringBuffer functionStr = new StringBuffer();
		// For type "select" this yields ",render:function(ui){return formatShow(ui,'select');}".
		functionStr.append(",render:")
		.append("function(ui){return formatShow(ui,'"+ty+"');}");
		return functionStr.toString();
	}
	/**
	 * The passed rule object is changed in place. It gains "lable" with the translated label and
	 * "dateType", and gets "required" and "length" from the column when they are missing. Because
	 * the caller reuses that object, later getEditFuncParams calls see those values already
	 * filled.
	 */
	private String getValidateParams(JSONObject jo){
		StringBuffer efp = new StringBuffer();
		efp.append("'")
		.append(NavigationUtil.getLangName(me.getLanguage(), this.getLabel()));
		if(jo!=null){
			jo.put("lable", NavigationUtil.getLangName(me.getLanguage(), this.getLabel()));
			String required = DataWindowUtil.jsonNullDef(jo, "required");
			String maxLength = DataWindowUtil.jsonNullDef(jo, "length");
			if(required.equals("")) jo.put("required", this.getRequired());
			if(maxLength.equals("")) jo.put("length", this.getLength());
		}else{
			jo = new JSONObject();
			jo.put("required", this.getRequired());
			jo.put("length", this.getLength());
		}
		jo.put("dateType", this.getDataType());
		return jo.toString();
	}
	private String getEditFuncParams(JSONObject jo){
		StringBuffer efp = new StringBuffer();
		// Builds the shared argument list 'label',required,'length','dataType'. For example, label
		// "Amount", rule required "true", empty rule length, column length "10" and type "NUMBER"
		// give 'Amount',1,'10','NUMBER'.
		efp.append("'")
		.append(NavigationUtil.getLangName(me.getLanguage(), this.getLabel()));
		if(jo!=null){
			String required = DataWindowUtil.jsonNullDef(jo, "required");
			String maxLength = DataWindowUtil.jsonNullDef(jo, "length");
			// A rule value of "true" or "1" is emitted as 1 and any other non-empty value as 0. Only an
			// empty value falls back to the column's required.
			if(!required.equals("")) efp.append("',").append((required.equals("true")||required.equals("1"))?1:0);
			else efp.append("',").append(this.getRequired());
			// A rule "length" wins; otherwise the column's own length is used.
			if(!maxLength.equals("")) efp.append(",'").append(maxLength);
			else efp.append(",'").append(this.getLength());
		}else{
			efp.append("',").append(this.getRequired());
			efp.append(",'").append(this.getLength());
		}
		efp.append("','").append(this.getDataType());
		efp.append("'");
		return efp.toString();
	}
	/**
	 * 若绑定的是BO，则需要处理数据天锁
	 * @return
	 */
	public boolean isDataSercurity(String type){
		// Permission only applies to BO-bound columns that map to a real field (handleType 0);
		// every other column is allowed.
		String dataSource = this.getDw().getViewById(this.getDwViewId()).getDatagrid().getDataSource();
		String dsType = DataWindowUtil.getDataSourceType(dataSource);
		if(!dsType.equals("bo") || this.getHandleType()!=0){
			return true;
		}
		// Strips the "bo:" prefix to get the BO name.
		String boName = dataSource.substring((dsType+":").length());
		String boItemName = this.getField();
		//从BO缓存查询数据库字段
		BOItemModel boItemModel = BOCache.getInstance().getBOItemModelByBOName(boName,boItemName);
		if(boItemModel!=null){
			if(this.getExtendParams().get("perBufferData")==null){//缓存天锁查询结果，减少每次的开销
				this.getExtendParams().put("perBufferData", new HashMap<>());
			}
			// type is the permission code, e.g. "FR" from the editor check. Results are cached in
			// the shared "perBufferData" map, so repeated checks for the same item reuse earlier
			// answers. A field with no BO item is allowed.
			return SDK.getPermAPI().havingBoItemModelPermission(this.getMe(), boItemModel.getBoModelId(), boItemModel.getId(), type+"", null, null, (HashMap)this.getExtendParams().get("perBufferData"));
		}
		return true;
	}
}
