/*
 * Builds the design-console pages and JSON for a data view's search panel, and saves edits to its
 * query conditions and layout. There are two condition lists: simple "like" conditions and scoped
 * multi-condition entries. Each edit loads the DW model through ConfigUtil, changes the view's
 * SearcherModel in place, then saves the whole DWModel with saveOrUpdateModel. A save reports
 * failure through the returned message string. Page methods fill a macro map and merge it into an
 * HTML template. The JSON readers also write the fetched access-control list back onto each
 * condition model.
 */
package com.evvalio.bpms.dw.design.web;

import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.logging.model.Action;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.model.TreeSqlModel;
import com.evvalio.bpms.dw.design.model.awsdw.DataViewModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.DataGridModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.SearcherModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.datagrid.ColumnModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.searcher.ConditionModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.searcher.LikeconditionModel;
import com.evvalio.bpms.dw.design.security.SecurityAcUtil;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.design.util.SortForListUtil;
import com.evvalio.bpms.dw.exec.component.AbstractDataGrid;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.component.ui.DataViewUIComponentConstant;
import com.evvalio.bpms.dw.exec.config.ConfigUtil;
import com.evvalio.bpms.dw.exec.data.grid.GridColumn;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 参数选择处理
 * 
 */
public class DesignConfigSearcher extends DesignConfig {
	public static final String SOURCEKEY = "DBSOURCE";
	public static final String BPMSOURCE = "local";
	
	/**
	 * Passes the user context, app and process-group identifiers to DesignConfig; every other
	 * method reads them back through getContext(), appId and getConfigUtil().
	 */
	public DesignConfigSearcher(UserContext userContext, String appId,String processGroupName,String processGroupId) {
		super(userContext, appId,processGroupName,processGroupId);
	}
	/**跳转到多条件查询配置页面**/
	public String getSearcherConditons(String dwViewId){
		DataView view = this.getConfigUtil().getViewById(dwViewId);
		// A DW type of 2 marks a report; combined with report type 2 or 3 below, columns come from
		// the report setting instead of the grid model.
		boolean isReport = this.getConfigUtil().getAwsDwModel().getDwType() == 2;
		int reportType  =view.getDwReportType();
		AbstractDataGrid grid = view.getDatagrid();
		String tableName = "";
		// The table name is the part after the first colon of the grid data source; for
		// "db:ORDERS" it is "ORDERS", and with no colon it stays empty.
		String[] tablenames = grid.getDataSource().split(":");
		if(tablenames.length >= 2 ){
			tableName = grid.getDataSource().split(":")[1];
		}
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		JSONArray columnName = new JSONArray();
		JSONArray columnDisplay = new JSONArray();
		JSONArray columnType = new JSONArray();
		// Builds a literal such as [['a','A label'],['b','B label']] by hand; the trailing comma
		// is trimmed afterwards, and an empty constant array yields "[]".
		StringBuffer uiComponent = new StringBuffer("[");
		String[] uicomps = DataViewUIComponentConstant.UI_COMPONENT;
		for(int i=0;i<uicomps.length;i++){
			uiComponent.append("['").append(uicomps[i]).append("','").append(I18nRes.findValue("_bpm.platform", uicomps[i])).append("'],");
		}
		if(uiComponent.toString().endsWith(",")){
			uiComponent.setLength(uiComponent.length()-1);
		}
		uiComponent.append("]");
		if(isReport && ((reportType == 3) || (reportType == 2))){//自定义展现参数
			//拼接列信息
			//取出报表配置信息
			String set = JavascriptEscape.unescape(view.getReportSetting());
			if(!UtilString.isEmpty(set)){
				JSONObject config = JSONObject.parseObject(set);
				JSONObject sourceConfig = config.getJSONObject("sourceConfig");
				if(sourceConfig != null){
					JSONObject datasource = sourceConfig.getJSONObject("dataSource");
					if(datasource != null){
						DesignConfigReport dcr = new DesignConfigReport(this.getContext(),this.appId, view.getId(), view.getProcessGroupId());
						// Asks DesignConfigReport for the columns the report data source produces;
						// each row supplies the datatype, label and field used below.
						JSONArray ja = dcr.getReportDataColumnByParams(datasource);
						for(int i=0,size=ja.size();i<size;i++){
							JSONObject jo = ja.getJSONObject(i);
							String type = jo.getString("COLUMN_DATATYPE");
							String label =  jo.getString("COLUMN_LABEL");
							String field =  jo.getString("COLUMN_FIELD");
							String display =  field + "(" +label + ")";
							// columnName holds [display, field] pairs and columnType holds [field,
							// type] pairs, so the page can map a chosen field to its datatype.
							columnName.add(new String[]{display,field});
							columnType.add(new String[]{field,type});
						}
					}
				}
			}
		}else{//普通报表
			DataGridModel datagrid =this.getConfigUtil().getViewModelById(dwViewId).getDatagrid();
			List<ColumnModel> colums = datagrid.getColumn();
			if(colums != null && colums.size() > 0){
				for(ColumnModel cm : colums){
					String display = "";
					// Columns with handle type 2 or 3 are left out of the selectable fields.
					if(cm.getHandleType()!=2&&cm.getHandleType()!=3){
							// The label is shown in brackets only when it differs from the field
							// ignoring case: field "NAME" with label "name" shows "NAME", but
							// label "Customer" shows "NAME(Customer)".
							if(cm.getField().equalsIgnoreCase(cm.getLabel())){
								display = cm.getField();
							}else{
								display = cm.getField() + "(" + cm.getLabel() + ")";
							}
							// A marker is appended only when the column is hidden and not used as
							// a value, so hidden value columns look like normal ones.
							if(cm.isIshidden()&& !cm.isIsusedvalue()){
								display = display + "[" + I18nRes.findValue("_bpm.platform", "列已经隐藏") + "]";
							}
							columnName.add(new String[]{display,cm.getField()});
							columnType.add(new String[]{cm.getField(),cm.getDatatype()});
						}
					}
				}
		}
		macroLibraries.put("tableName", tableName);
		macroLibraries.put("columnType", columnType.toString());
		macroLibraries.put("columnName", columnName.toString());
		// columnDisplay is always the JavaScript empty-string literal.
		macroLibraries.put("columnDisplay", "''");
		JSONArray uiNames = new JSONArray();
		// Each UI name becomes a three-element array: code, localized label, and the untranslated
		// key.
		for(String[] sa : DataViewUIComponentConstant.UI_NAME){
			JSONArray uiName =new JSONArray();
			uiName.add(sa[0]);
			uiName.add(I18nRes.findValue("_bpm.platform", sa[1]));
			uiName.add(sa[1]);
			uiNames.add(uiName);
		}
		String btnStyle = "";
		// For users with read-only rights on the app, the template receives a style that hides the
		// action buttons.
		if(AMCAPIManager.isJustReadonlyAppAuth(appId, this.getContext().getUID())){
			btnStyle = "display:none";
		}
		macroLibraries.put("uiName", uiNames);
		macroLibraries.put("btnStyle", btnStyle);
		macroLibraries.put("uiComponent", uiComponent.toString());
		macroLibraries.put("sid", super.getContext().getSessionId());
		macroLibraries.put("layout", view.getLayout().getClassName());
		macroLibraries.put("dwViewId", dwViewId);
		macroLibraries.put("appId", appId);
		macroLibraries.put("categoryName", this.getConfigUtil().getAwsDwModel().getCategoryName());
		return HtmlPageTemplate.merge("_bpm.platform","console.m.dw.design.searcher.htm", macroLibraries);
	}
	/**获得参数信息**/
	public String getSearcherLikeConditionToJson(String dwViewId){
		JSONArray array=new JSONArray();
		ConfigUtil cu = this.getConfigUtil();
		// The return value is discarded; the call only loads the model before the view lookup.
		cu.getAwsDwModel();
		SearcherModel sc = cu.getViewModelById(dwViewId).getSearcher();
		List<LikeconditionModel> likesModel = sc.getLikecondition();
		try{
				if(likesModel!=null){
					for(int i=0;i<likesModel.size();i++){
						Map con=new HashMap();
						LikeconditionModel lc = likesModel.get(i); 
			
							con.put("FIELD", lc.getField());
							con.put("LABEL", lc.getLabel());
							con.put("COMPARETYPE", lc.getComparetype());
							con.put("UINAME", lc.getUiname());
							con.put("RSHIP", lc.getRelationship());
							con.put("UIDEFAULT", lc.getUidefault());
							con.put("UICOMPONET", lc.getUicomponent());
							con.put("UIREF",lc.getUiref());
							con.put("ID", lc.getId());
							con.put("ORDERINDEX",lc.getOrderindex());
							// The access-control list is written both into the JSON and back onto
							// the model object, so later reads of the same model see it.
							String ac = SecurityAcUtil.getACList(lc.getId());
							con.put("AC", ac); 
							array.add(con);
							lc.setSecurity(ac);
					}
				}
			}catch (Exception e) {
				e.printStackTrace(System.err);
			}
		return array.toString();
	}
	/**获得多条件查询参数1信息**/
	public String getSearcherConditionToJson(String dwViewId){
		JSONArray array=new JSONArray();
		ConfigUtil cu = this.getConfigUtil();
		cu.getAwsDwModel();
		SearcherModel sc = cu.getViewModelById(dwViewId).getSearcher();
		List<ConditionModel> buttons = sc.getCondition();
		try{
				if(buttons!=null){
					for(int i=0;i<buttons.size();i++){
						Map con = new HashMap();
						ConditionModel c = buttons.get(i); 
						String sco =c.getScope();
						String scop="";
						  // Scopes are stored as "kind:rules". The substring drops the colon, so
						  // "sql:select 1" gives SCOPE "sql" and RULES "select 1" (escaped). A
						  // scope with none of the four prefixes gets an empty SCOPE and no RULES
						  // key.
						  if(sco.startsWith("fixed:")){
								 scop = sco.substring(0,("fixed:".length()-1));
								 con.put("RULES", JavascriptEscape.escape(sco.substring("fixed:".length(), sco.length())));
							 }else if(sco.startsWith("scope:")){
								 scop = sco.substring(0,("scope:".length()-1));
								 con.put("RULES", JavascriptEscape.escape(sco.substring("scope:".length(), sco.length())));
							 }else if(sco.startsWith("sql:")){
								 scop = sco.substring(0,("sql:".length()-1));
								 con.put("RULES", JavascriptEscape.escape(sco.substring("sql:".length(), sco.length())));
							 }else if(sco.startsWith("treesql:")){
								 scop = sco.substring(0,("treesql:".length()-1)); 
								 con.put("RULES", JavascriptEscape.escape(sco.substring("treesql:".length(), sco.length())));
							 }
							String scope = scop;
							// As with like conditions, the fetched access-control list is also
							// stored onto the model through setSecurity.
							String ac = SecurityAcUtil.getACList(c.getId());
							con.put("SCOPE", scope);
							con.put("GROUP", c.getGroup());
							con.put("SHOWNAME",c.getLabel());
							con.put("POSITIONTYPE",c.getPositiontype());
							con.put("TREECONFIG", c.getTreeConfig());
							con.put("POSITION",c.getPosition());
							con.put("AC", ac);
							c.setSecurity(ac);
							con.put("ID",c.getId());
							con.put("ORDERINDEX",c.getOrderindex());
							array.add(con);
						}
				}
			}catch (Exception e) {
				e.printStackTrace(System.err);
			}
		return array.toString();
	}
	/**获得多条件查询参数2信息**/
	public String getCfgToJson(String dwViewId,String processGroupName,String conditions,String ccid,String orderIndex){
		JSONArray array=new JSONArray();
		JSONObject json=new JSONObject();
		JSONObject jsonitem;
		JSONObject conditionsJson;
		try{
				// An empty conditions string returns {"conditions":[]}; a parse or lookup failure
				// returns {} without the key.
				if(!conditions.equals("")){
					
					 conditionsJson=JSONObject.parseObject(conditions);
					
					// Entries are read by index keys up to size(), so {"0":{...},"1":{...}} yields
					// two items; any other key layout makes getJSONObject return null and the loop
					// fails into the catch.
					for(int i=0;i<conditionsJson.size();i++){
			    			JSONObject con = new JSONObject();
			    			jsonitem = conditionsJson.getJSONObject(i+"");
			    			con.put("Field",jsonitem.getString("Field"));
			    			con.put("Type",jsonitem.getString("Type"));
			    			con.put("Compare",jsonitem.getString("Compare"));
			    			con.put("ConditionValue",jsonitem.getString("ConditionValue"));
			    			con.put("ID",jsonitem.getString("ID"));
			    			array.add(con);
					}
			}
			json.put("conditions", array);
		}catch (Exception e) {
				e.printStackTrace(System.err);
			}
		return json.toString();
	}
	/**获得多条件查询参数X信息**/
	public String getSearcherXConditionToJson(String dwViewId){
		// Always returns an empty JSON object.
		JSONObject json = new JSONObject();
		return json.toString();
	}
	/**保存参数信息**/
	public String saveSearcherConditions(String dwViewId,String searcherId,String conditions){
		String type = I18nRes.findValue("_bpm.platform", "新增");//新建还是修改类型type
		Action t=Action.CREATE;
		JSONObject json = JSONObject.parseObject(conditions);
		JSONArray lcs = json.getJSONArray("likeconditions");
		// The save below goes through getConfigUtil(), while this method loads with
		// getConfigUtil(true); the edits are made on the SearcherModel obtained from that call.
		ConfigUtil cu= this.getConfigUtil(true);
		DWModel dwModel =cu.getAwsDwModel();
		SearcherModel searcher = cu.getViewModelById(dwViewId).getSearcher();
		Map<String,LikeconditionModel> likeconditionmap = new HashMap<String,LikeconditionModel>();
		List<LikeconditionModel> contains = searcher.getLikecondition();
		for(int i=0;i<lcs.size();i++){
			JSONObject lcJson = lcs.getJSONObject(i);
			LikeconditionModel lc = new LikeconditionModel();
			if(!("0").equals(lcJson.getString("ID"))){
				// The scan does not stop at the first hit, so if IDs repeat, the last matching
				// condition is the one updated.
				for(LikeconditionModel c : contains){
					if(c.getId().equals(lcJson.getString("ID"))){
						lc = c;
					}
				}
			}else{
				// The new model is added to the live list before its fields are set, so the
				// setters below fill the entry that will be saved.
				contains.add(lc);
			}

			String fieldName = lcJson.getString("FIELD");
			for(int m=0;m<contains.size();m++){
				LikeconditionModel li = contains.get(m);
				if (fieldName.equals(li.getField())){
					fieldName=li.getField();
				}
			}
			lc.setField(fieldName);
			lc.setLabel(lcJson.getString("LABEL"));
			lc.setComparetype(lcJson.getString("COMPARETYPE"));
			lc.setUiname(lcJson.getString("UINAME"));
			lc.setRelationship(lcJson.getString("RSHIP"));
			lc.setUidefault(lcJson.getString("UIDEFAULT"));
			lc.setUicomponent(lcJson.getString("UICOMPONET"));
			// UIREF arrives escaped from the page and is stored unescaped.
			lc.setUiref(JavascriptEscape.unescape(lcJson.getString("UIREF")));
			// getInteger returns null for a missing ORDERINDEX; setOrderindex's handling of that
			// is not shown here.
			lc.setOrderindex(lcJson.getInteger("ORDERINDEX"));
			if(lcs.size()>1){
				if(lc!=null&&!("0").equals(lc.getId())){
					type =I18nRes.findValue("_bpm.platform", "修改");
					t=Action.UPDATE;
				}
			}else{
				if(lc!=null&&!("0").equals(lc.getId())){
					type =I18nRes.findValue("_bpm.platform", "修改");
					t=Action.UPDATE;
				}
			}

			}
		SortForListUtil<LikeconditionModel> sortList =new SortForListUtil<LikeconditionModel>();
		// The list is sorted by getOrderindex before saving, so new entries take their place by
		// order index rather than by when they were added.
		sortList.sortInteger(contains, "getOrderindex", null);
		dwModel.setUpdateUser(this.getContext().getUID());
		String message = this.getConfigUtil().saveOrUpdateModel(dwModel);
		// Both null and the empty string count as success here.
		if(null != message && !"".equals(message)){
			return ResponseObject.newErrResponse(message).toString();
		}
		return ResponseObject.newOkResponse().msg(I18nRes.findValue("_bpm.platform", super.getContext().getLanguage(), "保存成功")).toString();
	}
	
	/**保存多条件查询1**/
	public String saveQuickSearcherConditions(String dwViewId,String searcherId,String conditions){
		JSONObject qjson = JSONObject.parseObject(conditions);
		
		ConfigUtil cu= this.getConfigUtil(true);
		DWModel dwModel =cu.getAwsDwModel();
		SearcherModel searcher = cu.getViewModelById(dwViewId).getSearcher();
		ConditionModel clc;
		List<ConditionModel> conditionlist = searcher.getCondition();
		JSONArray qlcs = qjson.getJSONArray("condintions");
		String type = I18nRes.findValue("_bpm.platform", "新增");//新建还是修改类型type
		Action t=Action.CREATE;
		boolean isSave = true;
		// An empty array skips the save entirely and still returns the success response.
		if(qlcs.size()>0){
			for(int i=0;i<qlcs.size();i++){
				JSONObject qlcJson = qlcs.getJSONObject(i);
				clc = new ConditionModel();
				if(!("0").equals(qlcJson.getString("ID"))){
					for(ConditionModel c:conditionlist){
						if(c.getId().equals(qlcJson.getString("ID"))){
							clc = c;
						} 
					}
					// The posted ID is written back onto the found model; if no existing condition
					// matched, it lands on a fresh model that is not in the list.
					clc.setId(qlcJson.getString("ID"));
				}else{
					conditionlist.add(clc);
				}
				// Example: SCOPE "treesql" with RULES "{...}" is stored as "treesql:{...}", which
				// getSearcherConditionToJson splits again.
				clc.setScope(qlcJson.getString("SCOPE")+":"+qlcJson.getString("RULES"));
				clc.setGroup(qlcJson.getString("GROUP"));
				clc.setLabel(qlcJson.getString("SHOWNAME"));
				clc.setOrderindex(qlcJson.getInteger("ORDERINDEX"));
				clc.setPosition(qlcJson.getString("POSITION"));
				clc.setPositiontype(qlcJson.getString("POSITIONTYPE"));
				clc.setTreeConfig(qlcJson.getString("TREECONFIG"));
				if(qlcs.size()>1){
					if((qlcJson.getString("SCOPE").equals("sql"))||(qlcJson.getString("SCOPE").equals("treesql"))||(qlcJson.getString("SCOPE").equals("fixed"))||(qlcJson.getString("SCOPE").equals("scope"))){
					}
					if(clc!=null&&!("0").equals(clc.getId())){
						type =I18nRes.findValue("_bpm.platform", "修改");
						t=Action.UPDATE;
					}
				}else{
					if(clc!=null&&!("0").equals(clc.getId())){
						type =I18nRes.findValue("_bpm.platform", "修改");
						t=Action.UPDATE;
					}
				}
			}
			SortForListUtil<ConditionModel> sortList =new SortForListUtil<ConditionModel>();
			sortList.sortInteger(conditionlist, "getOrderindex", null);
			dwModel.setUpdateUser(this.getContext().getUID());
			String saveMessage = this.getConfigUtil().saveOrUpdateModel(dwModel);
			// Unlike saveSearcherConditions, only a null message counts as success; an
			// empty-string message is returned as an error.
			isSave = (null == saveMessage);//isSave为true表示保存成功
			if(!isSave){
				return ResponseObject.newErrResponse(saveMessage).toString();
			}
		}
		return ResponseObject.newOkResponse().msg(I18nRes.findValue("_bpm.platform", super.getContext().getLanguage(), "保存成功")).toString();
	}
	/**打开多条件查询规则配置页面**/
	public String configureBusinessRulesConditions(String dwViewId,String processGroupName,String conditions,String scope,String ccid,String orderindex,String processGroupId,String istree){
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", super.getContext().getSessionId());
		macroLibraries.put("dwViewId", dwViewId);
		macroLibraries.put("processGroupName", processGroupName);
		macroLibraries.put("processGroupId", processGroupId);
		macroLibraries.put("scope",scope);
		macroLibraries.put("ccid", ccid);
		macroLibraries.put("orderindex", orderindex);
		// The generic page always receives a JSON array string, using "[]" for an empty value.
		macroLibraries.put("conditions", UtilString.isEmpty(conditions)?"[]":conditions);
		macroLibraries.put("istree", istree);
		if(scope.equals("sql")){
			 UtilString us = null;
			 String con="";
			 String fieid="";
			 String type="";
			 String compare="0";
			 String conditionValue="";
			 StringBuffer opt = new StringBuffer();
			 // Only the first element of the conditions array prefills the form; later elements
			 // are ignored. An empty array leaves the defaults (empty field and type, compare
			 // "0").
			 if(!conditions.equals("")){
				JSONArray jsonarray=new JSONArray();	
				JSONObject jsonitem=new JSONObject();
					if(!"".equals(conditions.toString())){
						jsonarray=JSONArray.parseArray(conditions.toString());
						if(null!=jsonarray&&jsonarray.size()>0){
							jsonitem=jsonarray.getJSONObject(0);
							
						}
						fieid=jsonitem.getString("Field")!=null?jsonitem.getString("Field"):fieid;
						type=jsonitem.getString("Type")!=null?jsonitem.getString("Type"):type;
						compare=jsonitem.getString("Compare")!=null?jsonitem.getString("Compare"):compare;
						conditionValue=jsonitem.getString("ConditionValue")!=null?jsonitem.getString("ConditionValue"):conditionValue;
						// ConditionValue packs getField|showField|sql. "ID|NAME|select ID,NAME
						// from T" splits into three parts; any other count, including SQL text
						// that itself contains "|", blanks all three.
						String[] st = conditionValue.split("\\|");
						// Only one of the three type options is marked selected; an unknown type
						// produces no options at all.
						if(type.equals("文本")){
							opt.append("<option value=''>"+I18nRes.findValue("_bpm.platform", "请选择")+"...</option>");
							opt.append(" <option value='文本' selected>"+I18nRes.findValue("_bpm.platform", "文本")+"</option>");
							opt.append("<option value='数值'>"+I18nRes.findValue("_bpm.platform", "数值")+"</option>");
							opt.append("<option value='日期'>"+I18nRes.findValue("_bpm.platform", "日期")+"</option>");
						}else if(type.equals("数值")){
							opt.append("<option value=''>"+I18nRes.findValue("_bpm.platform", "请选择")+"...</option>");
							opt.append(" <option value='文本'>"+I18nRes.findValue("_bpm.platform", "文本")+"</option>");
							opt.append("<option value='数值' selected>"+I18nRes.findValue("_bpm.platform", "数值")+"</option>");
							opt.append("<option value='日期'>"+I18nRes.findValue("_bpm.platform", "日期")+"</option>");
						}else if(type.equals("日期")){
							opt.append("<option value=''>"+I18nRes.findValue("_bpm.platform", "请选择")+"...</option>");
							opt.append(" <option value='文本'>"+I18nRes.findValue("_bpm.platform", "文本")+"</option>");
							opt.append("<option value='数值'>"+I18nRes.findValue("_bpm.platform", "数值")+"</option>");
							opt.append("<option value='日期' selected>"+I18nRes.findValue("_bpm.platform", "日期")+"</option>");
						}
						StringBuffer select = new StringBuffer();
						select.append("<select id='columnName' class='awsui-select' style='width:135px' onChange='changeOpt()'>");
						select.append("<option value='0^0'>").append(I18nRes.findValue("_bpm.platform", "请选择")+"...").append("</option>");
						DataView view = this.getConfigUtil().getViewById(dwViewId);
						// Options are built from the data window's runtime columns. Each option
						// value is "column^type" so the page can recover both parts, with "0^0" as
						// the placeholder.
						List colums = DataWindowUtil.getDataWindowColumn(this.getContext(), super.appId, view);
						if(colums != null && colums.size() > 0){
							for(Iterator iterator = colums.iterator(); iterator.hasNext();){
								GridColumn gc = (GridColumn)iterator.next();
								String display = "";
								String gcName = gc.getColumnName();
								if(gcName.equalsIgnoreCase(gc.getColumnTitle())){
									display = gcName+(gc.isHidden() ? ("[" + I18nRes.findValue("_bpm.platform", "列已经隐藏") + "]") : "");
								}else{
									display = gcName + "(" +gc.getColumnTitle() + ")"+(gc.isHidden() ? ("[" + I18nRes.findValue("_bpm.platform", "列已经隐藏") + "]") : "");
								}
								// The stored field is matched to the column name case-sensitively;
								// no match leaves the placeholder as the default choice.
								if(fieid.equals(gcName)){
									select.append("<option value='"+gcName+"^"+gc.getColumnType()+"' selected>").append(display).append("</option>");
								}else{
									select.append("<option value='"+gcName+"^"+gc.getColumnType()+"'>").append(display).append("</option>");
								}
							}
						}
						 select.append("</select>");
						 macroLibraries.put("columnname", select.toString());
						macroLibraries.put("types", opt.toString());
						if(st.length==3){
							macroLibraries.put("getField", st[0]);
							macroLibraries.put("showField", st[1]);
							macroLibraries.put("sql", st[2]);
						}else{
							macroLibraries.put("getField", "");
							macroLibraries.put("showField", "");
							macroLibraries.put("sql", "");
						}
						macroLibraries.put("ct", compare);
					}
			}else{
				// With no saved conditions, the same option lists are built without preselection
				// and the SQL parts start empty.
				opt.append("<option value=''>"+I18nRes.findValue("_bpm.platform", "请选择")+"...</option>");
				opt.append(" <option value='文本'>"+I18nRes.findValue("_bpm.platform", "文本")+"</option>");
				opt.append("<option value='数值'>"+I18nRes.findValue("_bpm.platform", "数值")+"</option>");
				opt.append("<option value='日期'>"+I18nRes.findValue("_bpm.platform", "日期")+"</option>");
				StringBuffer select = new StringBuffer();
				select.append("<select id='columnName' class='awsui-select' style='width:135px' onChange='changeOpt()' >");
				select.append("<option value='0^0' selected>").append(I18nRes.findValue("_bpm.platform", "请选择")+"...").append("</option>");
				DataView view = this.getConfigUtil().getViewById(dwViewId);
				List colums = DataWindowUtil.getDataWindowColumn(this.getContext(), super.appId, view);
				if(colums != null && colums.size() > 0){
					for(Iterator iterator = colums.iterator(); iterator.hasNext();){
						GridColumn gc = (GridColumn)iterator.next();
						String display = "";
						String gcName = gc.getColumnName();
						if(gcName.equalsIgnoreCase(gc.getColumnTitle())){
							display = gcName+(gc.isHidden() ? ("[" + I18nRes.findValue("_bpm.platform", "列已经隐藏") + "]") : "");
						}else{
							display = gcName + "(" +gc.getColumnTitle() + ")"+(gc.isHidden() ? ("[" + I18nRes.findValue("_bpm.platform", "列已经隐藏") + "]") : "");
						}
						if(fieid.equals(gcName)){
							select.append("<option value='"+gcName+"^"+gc.getColumnType()+"' selected>").append(display).append("</option>");
						}else{
							select.append("<option value='"+gcName+"^"+gc.getColumnType()+"'>").append(display).append("</option>");
						}
					}

				}
				select.append("</select>");
				macroLibraries.put("getField", "");
				macroLibraries.put("showField", "");
				macroLibraries.put("sql", "");
				macroLibraries.put("ct", compare);
				 macroLibraries.put("types", opt.toString());
				 macroLibraries.put("columnname", select.toString());
			}				
			 return HtmlPageTemplate.merge("_bpm.platform","console.m.dw.design.sqlrule.htm", macroLibraries);
		}else if(scope.equals("treesql")){
			// The conditions string is handed straight to TreeSqlModel, which supplies the data
			// source, root SQL, tree keys and click settings.
			TreeSqlModel tm = new TreeSqlModel(null,conditions);
			String datasource = DataWindowUtil.getComboxUISettingDBSource(tm.getDBSOURCE(), "442px", this.appId,super.getContext().getUID()); 
			// The stored SQL holds literal backslash-n and backslash-r-backslash-n pairs; both are
			// turned into real newlines for the text area, replacing the longer pair first.
			String rootsql=tm.getSourceSql().replace("\\r\\n","\n");
			rootsql=rootsql.replace("\\n","\n");
			String pid=tm.getFpid();
			String did=tm.getFdid();
			String showtext=tm.getTextField();
			String conditioncolumn=tm.getConditionColumn();
			boolean eventStrengthen = tm.isEventStrengthen();
			String click = tm.getTreeClick();
			String dataField = tm.getDataField();
			String clickjs=tm.getClickJs().replace("\\r\\n","\n");
			clickjs=clickjs.replace("\\n","\n");
			// After the newline conversion, any backslash left in the click script is removed.
			if(clickjs.indexOf("\\") > -1){
				clickjs = clickjs.replace("\\", "");
			}
			String treefilter = tm.getTreeFilter();
			macroLibraries.put("sid", super.getContext().getSessionId());
			macroLibraries.put("datasource", datasource);
			macroLibraries.put("rootsql", rootsql);
			macroLibraries.put("pid", pid);
			macroLibraries.put("did", did);
			macroLibraries.put("click", click);
			macroLibraries.put("showtext", showtext);
			macroLibraries.put("conditioncolumn", conditioncolumn);
			
			// The flag becomes the checkbox attribute text " checked " or nothing.
			macroLibraries.put("eventStrengthen", eventStrengthen ? " checked " : "");
			
			macroLibraries.put("clickjs", clickjs);
			macroLibraries.put("dataField", dataField);
			macroLibraries.put("ccid", ccid);
			macroLibraries.put("treefilter", treefilter);
			return HtmlPageTemplate.merge("_bpm.platform","console.m.dw.treesqlconfig.htm", macroLibraries);
		}else{
			return HtmlPageTemplate.merge("_bpm.platform","console.m.dw.design.rules.htm", macroLibraries);
		}
		

	}
	
	
	/**删除参数**/
	public String deleteSearcherConditions(String dwViewId,String conditions){
		JSONObject json = JSONObject.parseObject(conditions);
		JSONArray lcs = json.getJSONArray("likeconditions");
		ConfigUtil cu=this.getConfigUtil(true);
		for(int i=0;i<lcs.size();i++){
			JSONObject lcJson = lcs.getJSONObject(i);
			String id= (String) lcJson.get("ID");
			// Deletion goes through getConfigUtil(), while the list read back and saved below
			// comes from cu.
			this.getConfigUtil().deleteModelLikeCondition(dwViewId, id);
		}
		List<LikeconditionModel>likeconditionlist=cu.getViewModelById(dwViewId).getSearcher().getLikecondition();
		SortForListUtil<LikeconditionModel> sortList=new SortForListUtil<LikeconditionModel>();
		sortList.sortInteger(likeconditionlist, "getOrderindex", null);
		// After sorting, order indexes are rewritten as 1..n to close gaps; survivors with 1, 3
		// and 4 become 1, 2 and 3.
		for(int i=0;i<likeconditionlist.size();i++){
			likeconditionlist.get(i).setOrderindex(i+1);
		}
		// The save result is not checked; this method always reports success.
		cu.saveOrUpdateModel(cu.getAwsDwModel());
		return ResponseObject.newOkResponse().msg(I18nRes.findValue("_bpm.platform", super.getContext().getLanguage(), "删除成功")).toString();
	}
	
	/**
	 * Deletes scoped conditions by posted ID from the "condintions" array and renumbers the rest.
	 * Unlike deleteSearcherConditions, a non-null save message is returned as an error.
	 */
	public String deleteSearcherCond(String dwViewId,String searcherId,String conditions){
		JSONObject json = JSONObject.parseObject(conditions);
		ConfigUtil cu= this.getConfigUtil(true);
		JSONArray lcs = json.getJSONArray("condintions");
		for(int i=0;i<lcs.size();i++){
			JSONObject lcJson = lcs.getJSONObject(i);
			String id= (String) lcJson.get("ID");
			// SCOPE is read for each item, so an item without SCOPE throws before its deletion.
			if((lcJson.getString("SCOPE").equals("sql"))||(lcJson.getString("SCOPE").equals("treesql"))||(lcJson.getString("SCOPE").equals("fixed"))||(lcJson.getString("SCOPE").equals("scope"))){
			}
			this.getConfigUtil().deleteModelConditionByIds(dwViewId, id);
		}
		List<ConditionModel>conditionlist = this.getConfigUtil().getViewModelById(dwViewId).getSearcher().getCondition();
		SortForListUtil<ConditionModel> sortList=new SortForListUtil<ConditionModel>();
		sortList.sortInteger(conditionlist, "getOrderindex", null);
		// Same 1..n renumbering as for like conditions, so order indexes stay continuous after
		// deletes.
		for(int i=0;i<conditionlist.size();i++){
			conditionlist.get(i).setOrderindex(i+1);
		}
		String delMessage = cu.saveOrUpdateModel(this.getConfigUtil().getAwsDwModel());
		if(null != delMessage){
			return ResponseObject.newErrResponse(delMessage).toString();
		}
		return ResponseObject.newOkResponse().msg(I18nRes.findValue("_bpm.platform", super.getContext().getLanguage(), "删除成功")).toString();
	}
	
	/**打开参数布局管理**/
	public String openSearcherLayout(String dwViewId){
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		ConfigUtil cu = this.getConfigUtil();
		DataViewModel view = cu.getViewModelById(dwViewId);
		SearcherModel searcher = view.getSearcher();
		macroLibraries.put("layoutType", searcher.getLayoutType());
		macroLibraries.put("open", searcher.isTileOpen()?"checked":"");
		macroLibraries.put("hide", !searcher.isTileOpen()?"checked":"");
		macroLibraries.put("tdGroup", searcher.getTdGroup());
		macroLibraries.put("dwLeftCls", searcher.getDwLeftCls());
		macroLibraries.put("dwRightCls", searcher.getDwRightCls());
		macroLibraries.put("textCls", searcher.getTextCls());
		// The auto-search setting lives on the data grid, not on the searcher.
		macroLibraries.put("autoSearch", view.getDatagrid().isAutoSearch()?"checked":"");
		return HtmlPageTemplate.merge("_bpm.platform","console.m.dw.design.searcher.layout.htm", macroLibraries);
	}
	/**保存参数布局管理**/
	public String saveSearcherLayout(String dwViewId,String layoutType,String tdGroup,String textCls,String dwLeftCls,String dwRightCls,boolean autoSearch,boolean tileOpen){
		ConfigUtil cu =  this.getConfigUtil(true);
		DataViewModel view =cu.getViewModelById(dwViewId);
		SearcherModel searcher = view.getSearcher();
		view.getDatagrid().setAutoSearch(autoSearch);//保存后是否默认搜索集合
		searcher.setLayoutType(layoutType);//保存布局方式
		searcher.setTileOpen(tileOpen);//保存是否默认展开
		searcher.setTextCls(textCls);//保存TEXT样式
		searcher.setDwLeftCls(dwLeftCls);//保存标题样式
		searcher.setDwRightCls(dwRightCls);//保存输入框样式
		// An empty tdGroup becomes 0. A null or non-numeric value makes Integer.parseInt throw
		// NumberFormatException before anything is saved.
		if("0".equals(tdGroup) || "".equals(tdGroup) ){
			tdGroup = "0";
		}
		searcher.setTdGroup(Integer.parseInt(tdGroup));
 		String message = cu.saveOrUpdateModel(cu.getAwsDwModel());
 		ResponseObject ro = ResponseObject.newOkResponse();
 		if(null != message && !"".equals(message)){
 			ro.err(message);
 		}
		return ro.toString();
	}
}
