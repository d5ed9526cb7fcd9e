/*
 * Builds the quick-search markup and toolbar buttons for a data window view from search
 * conditions. Each condition has a group, a position type and a scope string, and the scope's
 * prefix ("fixed:", "scope:" or "sql:") decides how its query value is produced. getLeft and
 * getRight render the label and select list for a whole group. getRight pulls same-group "flat"
 * conditions from the view's searcher and drops any that fail the access check or are disabled or
 * hidden. toString joins both and returns an empty string when no condition survives, while the
 * toolbar methods turn this one condition into a button, the report variant counting its matching
 * rows through getSearcherTotal.
 */
package com.evvalio.bpms.dw.exec.component;

import com.evvalio.bpms.commons.database.RowCallbackHandler;
import com.evvalio.bpms.dw.design.security.SecurityAcUtil;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.design.util.FuncCustomObj;
import com.evvalio.bpms.dw.exec.data.DataSourceFactory;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 查询面板条件组件对象
 * 
 */
public class Condition extends AbstractComponent{
    private String group = "";
    private String fieldname = "";
    private String positionType = "";
    private String position = "";
    private String treeConfig="";
    private String scope = "";
    /**
     * Besides the setter, getRight overwrites this field with the value part of each fixed option
     * it renders.
     */
    private String value="";
    private String security = "";
    private Map.Entry[] showSet = null;
    private boolean disable = false;
    private String textCls = "";
    private boolean tile = false;
    
	public Map.Entry[] getShowSet() {
		return showSet;
	}
	public void setShowSet(Map.Entry[] showSet) {
		this.showSet = showSet;
	}
	public String getSecurity() {
		return security;
	}
	public void setSecurity(String security) {
		// Null is normalised to empty here and in the other scope and position setters, so the
		// render methods can call indexOf and equals on these values without null checks.
		this.security = security != null ? security : "";
	}
	public String getGroup() {
		return group;
	}
	public void setGroup(String group) {
		this.group = group;
	}
	public String getTextCls() {
		return textCls;
	}
	public void setTextCls(String textCls) {
		this.textCls = textCls;
	}
	public String getFieldname() {
		return fieldname;
	}
	public void setFieldname(String fieldname) {
		this.fieldname = fieldname;
	}
	public String getPositionType() {
		return positionType;
	}
	public void setPositionType(String positionType) {
		this.positionType = positionType != null ? positionType : "";
	}
	public String getPosition() {
		return position;
	}
	public void setPosition(String position) {
		this.position = position != null ? position : "";
	}
	public String getScope() {
		return scope;
	}
	public void setScope(String scope) {
		this.scope = scope != null ? scope : "";
	}
	public void setValue(String value){
		this.value=value;
	}
	public String getValue(){
		return this.value;
	}
	public String getTreeConfig() {
		return treeConfig;
	}
	public void setTreeConfig(String treeConfig) {
		this.treeConfig=treeConfig;
	}
	public boolean isDisable() {
		return disable;
	}
	public void setDisable(boolean disable) {
		this.disable = disable;
	}
	public boolean isTile() {
		return tile;
	}
	public void setTile(boolean tile) {
		this.tile = tile;
	}
	/**
	 * The user context supplies the language for resource lookups and the identity used for access
	 * checks and script evaluation.
	 */
	public Condition(UserContext me) {
		super(me);
		
	}
	
	/**
	 * 返回查询动作条件左侧的描述文本 DIV
	 * 
	 * @return
	 */
	public StringBuffer getLeft() {
		StringBuffer cLeft = new StringBuffer();
		// Tile mode emits the bare localized group text, with no wrapping div or tooltip.
		if (this.isTile())
			cLeft.append(I18nRes.findValue(this.getAppId(), this.me.getLanguage(), this.getGroup()));
		else{
			// The localized group name is used as both tooltip and text, and textCls is inserted
			// into the class attribute as given.
			cLeft.append("<div class=\"" + this.getTextCls() + "\" title=\"")
			.append(I18nRes.findValue(this.getAppId(), this.me.getLanguage(), this.getGroup()))
			.append("\">")
			.append(I18nRes.findValue(this.getAppId(), this.me.getLanguage(), this.getGroup()))
			.append("</div>");
		}		
		return cLeft;
	}

	/**
	 * 返回查询动作条件右侧的下拉选择框
	 * 
	 * @return
	 */
	public StringBuffer getRight() {
		StringBuffer cRight = new StringBuffer();
		// The width marker stays in the markup as a literal token unless tile mode replaces it
		// with an empty style attribute.
		String width = "<#replace:width>";
		if (this.isTile())
			width = "style=''";
			// Despite the indentation, only the width assignment above is conditional; the select
			// is always opened.
			cRight.append("<select");
			if(!this.isTile())
			cRight.append(" onchange='getFixedValue(\""+this.getId()+"\")'");
			cRight.append(" id=\"").append(this.getId()).append("\"");
			cRight.append(" name=\"qkcond\"");
			cRight.append(" class=\"awsui-select\" ").append(width).append(">");
			// The "0|0" option is always first and its text comes from the portal resource bundle,
			// not this app's.
			cRight.append("<option value='0|0'>").append(I18nRes.findValue("_bpm.portal", this.me.getLanguage(), "全部")).append("</option>");
		
		
		String list = "";
		String []array = null;
		String displayValue = "";
		String tmp = "";
		String conditionValue = "";
		String relationship = "";
		String type = "";
		String compare = "";
		String field = "";
		String dwViewId = super.getDwViewId();
		DataWindow dw = super.getDw();
		DataView view = dw.getViewById(dwViewId);
		// Sibling conditions of this group placed "flat" are taken from the view's searcher and
		// ordered by sortHashMap into entries.
		HashMap label = this.getLabel(this.getGroup(),"flat", view.getSearcher().getConditions());
		Map.Entry[] set = view.sortHashMap(label);		
		
		// Counts conditions that pass every filter below; zero makes the method return an empty
		// buffer.
		int countInt=0;	
		try {			
			for(int i = 0; i < set.length; i ++){	
				Condition cc = (Condition)(set[i]).getValue();	
				//检查权限
				if(!SecurityAcUtil.checkAC(this.me,cc)) 
					continue;
				if(cc.isDisable())
					continue;
				if(!cc.getIsShow())
					continue;
				countInt ++;
				String scopeTemp = cc.getScope();				
				// Only the first object of the fixed JSON array is used, and it is mutated before
				// each option is written. The whole array is serialized again each time, so every
				// option value carries a full copy with its own ConditionValue.
				if(scopeTemp.indexOf("fixed:") > -1){
					list = scopeTemp.substring("fixed:".length());
					JSONArray jsonarray = JSONArray.parseArray(list);
					if(null!=jsonarray && jsonarray.size() > 0){									
						JSONObject jsonitem = jsonarray.getJSONObject(0);
						conditionValue = jsonitem.getString("ConditionValue");
						//替换内嵌脚本值
						conditionValue = SDK.getRuleAPI().executeAtScript(conditionValue, this.me);
						field = jsonitem.getString("Field");
						// A leading underscore is removed from the field name and written back
						// into the item, so the serialized option uses the bare name.
						if(field.startsWith("_"))field=field.substring(1); 
						DataWindowUtil.jsonElement(jsonitem, "Field", field);
																
							// The script-evaluated value is split on '|'; for example,
							// "A:Open|B:Closed" yields two options whose values are A and B and
							// whose texts are Open and Closed.
							array = conditionValue.split("\\|");
							//添加条件分组
							if(!cc.getLabel().equals("")){
								// A labelled condition with a single value gives one option
								// showing the localized label rather than the value.
								if(array.length==1){
									DataWindowUtil.jsonElement(jsonitem, "ConditionValue", array[0]);										
									String labeltemp=cc.getLabel();
									labeltemp=UtilString.isEmpty(labeltemp)?I18nRes.findValue(this.getAppId(), this.me.getLanguage(), "无显示值"):I18nRes.findValue(this.getAppId(), this.me.getLanguage(), labeltemp);
									cRight.append("<option value='")
									.append("fixed|"+jsonarray.toString())
									.append("'>")
									.append(labeltemp).append("</option>\n");
								}
								else{
									// Several values under a label are wrapped in an optgroup
									// named by the localized label, one option per non-blank
									// piece.
									cRight.append("<optgroup label='"+I18nRes.findValue(this.getAppId(), this.me.getLanguage(), cc.getLabel())+"'>");
									for(int j=0;j<array.length;j++){										
										tmp = array[j];
										if (tmp.trim().length() > 0) {
											// A piece without a colon is both value and text;
											// otherwise UtilString splits it into value and
											// display text.
											if(tmp.indexOf(":")==-1){
												value=tmp;
												displayValue=tmp;
											}
											else{
												UtilString datas=new UtilString(tmp);
												List<String> vs= datas.split(":");
												if(vs.size()==2){
													value=vs.get(0).toString();
													displayValue=vs.get(1).toString();
												}
												else if(vs.size()==1){
													value=vs.get(0).toString();
												}
											}									
										
										// ConditionValue must be set before the array is
										// serialized on the next line, so this option's value
										// embeds the current piece.
										DataWindowUtil.jsonElement(jsonitem, "ConditionValue", value);										
										
										cRight.append("<option value='")
										.append("fixed|"+jsonarray.toString())
										.append("'>")
										.append(I18nRes.findValue(this.getAppId(), this.me.getLanguage(), displayValue)).append("</option>\n");
										}
									}
									cRight.append("</optgroup>");
								}								
							}
							else{
								// An unlabelled condition uses the same piece handling, but its
								// options are placed directly in the select with no optgroup.
								for(int j = 0; j < array.length; j ++){										
									tmp = array[j];
									if (tmp.trim().length() > 0) {
										if(tmp.indexOf(":")==-1){
											value=tmp;
											displayValue=tmp;
										}
										else{
											UtilString datas=new UtilString(tmp);
											List<String> vs= datas.split(":");
											if(vs.size()==2){
												value=vs.get(0).toString();
												displayValue=vs.get(1).toString();
											}
											else if(vs.size()==1){
												value=vs.get(0).toString();
											}
										}									
									
									DataWindowUtil.jsonElement(jsonitem, "ConditionValue", value);										
									
									cRight.append("<option value='")
									.append("fixed|"+jsonarray.toString())
									.append("'>")
									.append(I18nRes.findValue(this.getAppId(), this.me.getLanguage(), displayValue)).append("</option>\n");
									}
								}
							}
					}
				}else if(scopeTemp.indexOf("scope:") > -1){
					// Everything after the first colon is evaluated by the rule engine and emitted
					// as one "scope|" option with the localized label.
					String sc = scopeTemp.substring(scopeTemp.indexOf(":") + 1, scopeTemp.length());

					sc = SDK.getRuleAPI().executeAtScript(sc, this.me);

							cRight.append("<option value='")
							.append("scope|"+sc)
							.append("'>")
							.append(I18nRes.findValue(this.getAppId(), this.me.getLanguage(), cc.getLabel())).append("</option>\n");
					
				}
				// After script evaluation, the sql ConditionValue needs at least three
				// '|'-separated parts: value column, label column and query text. For example,
				// "|NAME|select NAME from T" reads NAME as both value and label.
				if(scopeTemp.startsWith("sql:")){
					String sqlstr = scopeTemp.substring(scopeTemp.indexOf(":") + 1, scopeTemp.length());
					JSONArray jsonArray = JSONArray.parseArray(sqlstr);
					if(jsonArray.size()>0){
						JSONObject jsono  = jsonArray.getJSONObject(0);
						relationship = DataWindowUtil.jsonNullDef(jsono, "Relationship");
						field = DataWindowUtil.jsonNullDef(jsono, "Field");
						if (field.startsWith("_"))
							field = field.substring(1);
						type = jsono.getString("Type");
						compare = jsono.getString("Compare");
						conditionValue = jsono.getString("ConditionValue");
						conditionValue = SDK.getRuleAPI().executeAtScript(conditionValue, this.me);
						// A one-element array lets the row callback flip the flag; only the first
						// row's option carries the info attribute holding the whole condition
						// JSON.
						final boolean[] isFirst = {true};
						if(cc.getLabel().equals("")){
							if(conditionValue.indexOf("|")>-1){
								String[] sqlst = conditionValue.split("\\|");
								String sql = sqlst[2];
								final String t = type;
								DBSql.query(sql, (RowCallbackHandler) rs -> {
									String valstr=null;
									// The value column is the first part, or the label column when
									// the first part is empty.
									String col = sqlst[0].equals("")?sqlst[1]:sqlst[0];
									// The Type field chooses the read: dates via getDate with a
									// trailing ".0" removed, numbers via getInt (a SQL NULL reads
									// as 0 under JDBC), and anything else as a string.
									if(t.equals("日期")){
										Object val = rs.getDate(col);
										valstr = (val != null ? val.toString().replaceAll("(\\.0)$", "") : "");
									}else if(t.equals("数值")){
										valstr = rs.getInt(col)+"";
									}else{
										valstr = rs.getString(col);
									}
									DataWindowUtil.jsonElement(jsono, "ConditionValue", valstr);	
									// The label is read from the second-part column; an empty
									// label becomes the "no display value" resource, otherwise the
									// label itself is looked up as a resource key.
									String labeltemp= rs.getString(sqlst[1]);
									labeltemp=UtilString.isEmpty(labeltemp)?I18nRes.findValue(this.getAppId(), this.me.getLanguage(), "无显示值"):I18nRes.findValue(this.getAppId(), this.me.getLanguage(), labeltemp);
									// Unlike the fixed branches, sql options pass every attribute
									// and the text through htmlEncode.
									if(isFirst[0]){
										isFirst[0]=false;
										cRight.append("<option info='")
										.append(htmlEncode(jsono.toString()))
										.append("' value='")
										.append(htmlEncode("sql|"+valstr))
										.append("'>")
										.append(htmlEncode(labeltemp)).append("</option>\n");
									}else{
										cRight.append("<option  value='")
										.append(htmlEncode("sql|"+valstr))
										.append("'>")
										.append(htmlEncode(labeltemp)).append("</option>\n");
									}
									
								});
							}
							
						}else{
							
							// A labelled sql condition wraps its rows in an optgroup. When the
							// label column part is empty, the value doubles as the label.
							cRight.append("<optgroup label='"+I18nRes.findValue(this.getAppId(), this.me.getLanguage(), cc.getLabel())+"'>");
							if(conditionValue.indexOf("|")>-1){
								String[] sqlst = conditionValue.split("\\|");
								String sql = sqlst[2];
								final String t = type;
								DBSql.query(sql, (RowCallbackHandler) rs -> {
									String valstr=null;
									if(sqlst[0].equals("")){
										if(t.equals("日期")){
											Object val = rs.getDate(sqlst[1]);
											valstr = (val != null ? val.toString().replaceAll("(\\.0)$", "") : "");
										}else if(t.equals("数值")){
											valstr = rs.getInt(sqlst[1])+"";
										}else{
											valstr = rs.getString(sqlst[1]);
										}
									}else{
										if(t.equals("日期")){
											Object val = rs.getDate(sqlst[0]);
											valstr = (val != null ? val.toString().replaceAll("(\\.0)$", "") : "");
										}else if(t.equals("数值")){
											valstr = rs.getInt(sqlst[0])+"";
										}else{
											valstr = rs.getString(sqlst[0]);
										}
									}									
									DataWindowUtil.jsonElement(jsono, "ConditionValue", valstr);	
									String labeltemp= UtilString.isEmpty(sqlst[1])?valstr:rs.getString(sqlst[1]);
									labeltemp=UtilString.isEmpty(labeltemp)?I18nRes.findValue(this.getAppId(), this.me.getLanguage(), "无显示值"):I18nRes.findValue(this.getAppId(), this.me.getLanguage(), labeltemp);
									if(isFirst[0]){
										isFirst[0] = false;
										cRight.append("<option info='")
										.append(htmlEncode(jsono.toString()))
										.append("' value='")
										.append(htmlEncode("sql|"+valstr))
										.append("'>")
										.append(htmlEncode(labeltemp)).append("</option>\n");
									}else{
										cRight.append("<option  value='")
										.append(htmlEncode("sql|"+valstr))
										.append("'>")
										.append(htmlEncode(labeltemp)).append("</option>\n");
									}
									
								});
							}
							cRight.append("</optgroup>");
						}						
					}
				}
				

				
			}		
			//没有可用条件,不显示。
			if(countInt==0) {
				// Returning an empty buffer tells toString to drop the whole panel, label
				// included.
				return new StringBuffer();
			}
		} catch (Exception e) {
			// An exception is printed and rendering falls through to close the select, so any
			// options written before the failure stay in the output.
			e.printStackTrace();
		}
		
		
	
		cRight.append("</select>");
		return cRight;		
	}
	
	/**
	 * 输出高级查询面板所需的页面对象HTML
	 */
	public String toString() {
		
		StringBuffer c = new StringBuffer();
		String width = "<#replace:width>";
		// The width marker is left on the wrapper div as a literal token.
		c.append("<div class=\"dwQseacherSel\" ").append(width).append(">");
		c.append(this.getLeft());
		StringBuffer cRight = this.getRight();
		// An empty right side means no visible condition in the group, so nothing is emitted.
		if(cRight.length() == 0){
			return "";
		}
		c.append(this.getRight());
		c.append("</div>");
		return c.toString();
	}
	
	/**
	 * 用于Toolbar中输出查询功能按钮
	 */
	public JSONObject toToolbarSearcherObject(boolean showCount){
		// Builds a toolbar button config for this condition alone; its id is "s" plus the
		// component id, which the render function passes to doBtnQuery.
		JSONObject tsbtn = new JSONObject();
		tsbtn.put("type", "button");
		tsbtn.put("cls", "dw-sbtn-unselect");
		JSONObject attr = new JSONObject();
		// New-style grids read the attributes from a nested "attr" object, while older grids get
		// them merged into the top level of the button.
		Boolean isNewGridForDw=DataWindowUtil.isNewGridForDW();
		attr.put("id", "s" + this.getId());
		attr.put("name", "DW_toobar_searcher");
		String scopeTemp = "";
		String list = "";
		String conditionValue = "";
		String field = "";
		String dwViewId = super.getDwViewId();
		DataWindow dw = super.getDw();
		dw.getViewById(dwViewId);
			Condition cc=this;
			scopeTemp = cc.getScope();
			// The count stays "-" on every path, so showCount only appends "(-)" to the label.
			String total="-";
			if(scopeTemp.indexOf("fixed:") > -1){
				list = scopeTemp.substring("fixed:".length());
				JSONArray jsonarray = JSONArray.parseArray(list);
				if(null!=jsonarray && jsonarray.size() > 0){									
					JSONObject jsonitem = jsonarray.getJSONObject(0);
					conditionValue = jsonitem.getString("ConditionValue");
					//替换内嵌脚本值
					conditionValue = SDK.getRuleAPI().executeAtScript(conditionValue, this.me);
					field = jsonitem.getString("Field");
					if(field.startsWith("_"))field=field.substring(1); 
					jsonitem.put("Field", field);
					jsonitem.put("ConditionValue", conditionValue);
					if(showCount){
						total="-";
					}					
					attr.put("value","fixed|"+JavascriptEscape.escape(jsonarray.toString()));
				}
			}else if(scopeTemp.indexOf("scope:") > -1){
				String sc = scopeTemp.substring(scopeTemp.indexOf(":") + 1, scopeTemp.length());
				sc = SDK.getRuleAPI().executeAtScript(sc, this.me);
				if(showCount){
					total="-";
				}				
				// The scope text is evaluated by the rule engine and escaped the same way as fixed
				// values.
				attr.put("value", "scope|" +JavascriptEscape.escape(sc));
			}
			if(isNewGridForDw){
				tsbtn.put("attr", attr);
			}else{
				tsbtn.putAll(attr);
			}
			tsbtn.put("label", I18nRes.findValue(this.getAppId(), this.me.getLanguage(), cc.getLabel())+(showCount?"<span>("+total+")</span>":""));			
			tsbtn.put("render",new FuncCustomObj("function(){doBtnQuery('s" + this.getId() + "');}"));
		return tsbtn;
		
	}
	
	/**
	 * 用于报表Toolbar中输出带统计数的查询按钮
	 */
	public String toReportToolbarSearcherString(Boolean isFirst){
		// The value attribute opened here is closed by the quote that the fixed or scope branch
		// appends.
		StringBuffer buttonCon = new StringBuffer();
		buttonCon.append("<button id='s" + this.getId() + "' name='DW_toobar_searcher' type='button' value='");
		String scopeTemp = "";
		String list = "";
		String conditionValue = "";
		String field = "";
		String dwViewId = super.getDwViewId();
		DataWindow dw = super.getDw();
		DataView view = dw.getViewById(dwViewId);
		int total = 0;
			Condition cc = this;
			scopeTemp = cc.getScope();
			
			
			if(scopeTemp.indexOf("fixed:") > -1){
				list = scopeTemp.substring("fixed:".length());
				JSONArray jsonarray = JSONArray.parseArray(list);
				if(null!=jsonarray && jsonarray.size() > 0){									
					JSONObject jsonitem = jsonarray.getJSONObject(0);
					conditionValue = jsonitem.getString("ConditionValue");
					//替换内嵌脚本值
					conditionValue = SDK.getRuleAPI().executeAtScript(conditionValue, this.me);
					field = jsonitem.getString("Field");
					if(field.startsWith("_"))field=field.substring(1); 
					jsonitem.put("Field", field);
					jsonitem.put("ConditionValue", conditionValue);
					JSONObject condition = new JSONObject();
					// A "condition" object in the grid's extend params is passed to the count, so
					// the total reflects it.
					HashMap<String, Object> extendParams = view.getDatagrid().getExtendParams();
					if (extendParams.containsKey("condition")) {
						condition = (JSONObject) extendParams.get("condition");
					}
					total = this.getSearcherTotal(this.me, view, jsonarray,condition);
					buttonCon.append("fixed|" + jsonarray.toString() + "'");
				}
			}else if(scopeTemp.indexOf("scope:") > -1){
				String sc = scopeTemp.substring(scopeTemp.indexOf(":") + 1, scopeTemp.length());
				sc = SDK.getRuleAPI().executeAtScript(sc, this.me);
				// The evaluated scope text is parsed as a JSON array to serve as the count's
				// condition list.
				total = this.getSearcherTotal(this.me, view, JSONArray.parseArray(sc),null);
				buttonCon.append("scope|" + sc + "'");
			}
				
			buttonCon.append(" class='button tag");
			// A zero count gives a disabled, unselected button with no click handler. A non-zero
			// count gets the handler, and isFirst marks that button as selected.
			if(total == 0){
				buttonCon.append(" disable");
				buttonCon.append(" dw-sbtn-unselect'");
			}else{
				if(isFirst){
					buttonCon.append(" dw-sbtn-select'");
					buttonCon.append(" onclick='doBtnQuery(\"s" + this.getId() + "\");'");
				}else{
					buttonCon.append(" dw-sbtn-unselect'");
					buttonCon.append(" onclick='doBtnQuery(\"s" + this.getId() + "\");'");
				}
			}
			
			
			// The label shows the count in parentheses, for example "Open(12)", or "(0)" when
			// counting failed.
			buttonCon.append(">").append(I18nRes.findValue(this.getAppId(), this.me.getLanguage(), cc.getLabel())).append("(").append(total).append(")").append("</button>");
		
		return buttonCon.toString();
	}
	/**
	 * 按分组和位置类型筛选条件
	 * @param groupName
	 * @param positiontype
	 * @param hashMap
	 * @return
	 */
	public HashMap getLabel(String groupName,String positiontype,HashMap hashMap){
		// Entries are read by integer keys 0 to size-1, so the input map must be keyed that way.
		// Matches are re-keyed 0, 1, 2… in their original order.
		HashMap label = new HashMap();
		int size = hashMap.size();
		for(int i=0;i<size;i++){
			Condition c = (Condition)hashMap.get(i);
			if(c.getGroup().equals(groupName)&&c.getPositionType().equals(positiontype)){
				label.put(label.size(), c);
			}
		}
		return label;
	}

	/**
     * 获取应用查询方案总数
     */
    public int getSearcherTotal(UserContext me,DataView view,JSONArray tcond,JSONObject jo){
    	// The condition list is stored in jo as {"tcond":{"qk":[...]}}. A caller's object is
    	// changed in place, so the extend-params condition passed by the report method gains this
    	// key.
    	try {
    		if(null==jo){
    			jo=new JSONObject();
    		}			
			JSONObject jo1=new JSONObject();
			jo1.put("qk", tcond);
			jo.put("tcond", jo1);					
			//报表类型的统计
			if(view.getDw().getDwType()==2 && view.getDwReportType()==2) {
				CrossGrid cg = (CrossGrid) view.getDatagrid();
				return cg.getDStotal(view,jo);
			}
			//普通列表数据源类型的统计。
			else if(view.getDw().getDwType()==2 && view.getDwReportType()==1) {
				CommonGrid cg = (CommonGrid) view.getDatagrid();
				JSONObject likeC = new JSONObject();
				JSONArray arr = cg.getCondition();
				if(arr!=null && arr.size()>0){
					likeC.put("likeC", arr);
					jo.put("cond", likeC);
				}				
				// Both remaining cases count through a data source built from the app id and the
				// grid's data source setting.
				return DataSourceFactory.creator(this.getAppId(),view.getDatagrid().getDataSource()).getDStotal(this.getProcessGroupId(), me, view,jo);
			//普通业务类型的统计。
			}else
				return DataSourceFactory.creator(this.getAppId(),view.getDatagrid().getDataSource()).getDStotal(this.getProcessGroupId(), me, view,jo);
		} catch (Exception e) {
			// Any failure is printed and yields 0, which the report button shows as disabled.
			e.printStackTrace();
		}
		return 0;
    }

	/**
	 * Escapes both quote kinds so the text fits inside the single-quoted attributes used above,
	 * e.g. "a'b" becomes "a&#39;b". Null is returned unchanged.
	 */
	private static String htmlEncode(String s) {
		if (s == null) {
			return s;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}
}
