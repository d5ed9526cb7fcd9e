/*
 * Builds the business-object console pages and JSON feeds for relations (constraints) between a
 * primary table and a foreign table, and saves or deletes those relations. Every method reads
 * models from BOCache. Writes go to a copy of the cached model: the database constraint is created
 * or dropped through BODaoFactory first, and then the model is stored. The list page puts
 * "id,ptable,ftable" into each row checkbox; deleteRelation parses those values back, so the two
 * formats must stay in step. The detail page feeds its field pickers from getData and renders a
 * form that posts to saveRelation.
 */
package com.evvalio.bpms.bo.design.web;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.dao.BODaoFactory;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.model.BORelationModel;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.commons.xmetadata.XDaoUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.ExceptionUtil;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BORelationTabWeb {
	/**
	 * Session user of this instance; supplies the session id for page forms and the UID used for
	 * permission checks.
	 */
	private UserContext _me;

	/**
	 * Built-in columns offered beside a BO's own items in the key pickers; each row is title,
	 * name, localized type label and length.
	 */
	private final static String[][]	SYS_COL		= {
			{ "ID", "ID", I18nRes.findValue("_bpm.platform", "文本"), "36" },	   	
			{ "ORGID", "ORGID", I18nRes.findValue("_bpm.platform", "文本"), "36" },
			{ "BINDID", "BINDID", I18nRes.findValue("_bpm.platform", "文本"), "36" }
			};
	
	/**
	 * Maps a BO item's column type code to its localized label; getData looks up every non-BIGTEXT
	 * item here, so each type code reaching getData needs an entry.
	 */
	private static final Map<String, String> columntype = new HashMap(){{
		put("TEXT", I18nRes.findValue("_bpm.platform", "文本"));
		put("NUMBER", I18nRes.findValue("_bpm.platform", "数值"));
		put("DATE", I18nRes.findValue("_bpm.platform", "日期"));
		put("BIGTEXT", I18nRes.findValue("_bpm.platform", "大文本"));		
	}};
	
	public BORelationTabWeb(UserContext me) {
		_me = me;
	}
	
	/**
	 * Localized labels keyed by the integer constraint type stored on a relation; the detail page
	 * shows code 0 for new relations and looks up the stored code for existing ones.
	 */
	private static final Map constraintTypeLabels=new HashMap();
    static{
    	constraintTypeLabels.put(1, I18nRes.findValue("_bpm.platform", "逻辑约束"));
    	constraintTypeLabels.put(0, I18nRes.findValue("_bpm.platform", "数据库约束"));
    	constraintTypeLabels.put(2, I18nRes.findValue("_bpm.platform", "不约束"));
    }
	/**
	 * Renders the relation list of one BO into the list template, with one table row per relation
	 * in cache order.
	 */
	public String getRelationPage(String boDefId) {
		// Hidden field that lets the template's forms post back the current session id.
		String sid = "<input type=hidden name=sid value=" + _me.getSessionId() + ">\n";

		BOModel bo = BOCache.getInstance().getModel(boDefId);
		StringBuilder htmlList = new StringBuilder();

		List<BORelationModel> relations = BOCache.getInstance().getBORelationList(bo);
		if (relations != null) {
			int i = 0;
			for (BORelationModel m : relations) {			
				htmlList.append("<tr>");
				// Rows are numbered from 1, so the third relation gets number 3 and checkbox name
				// chk_3.
				htmlList.append("<td  align='center'>" + (i + 1) + "</td>");
				String[] keyInfo = new String[] { m.getId(), m.getPtable(), m.getFtable()};
				// The checkbox value is id,ptable,ftable joined by commas; deleteRelation splits
				// on commas and matches only the first part against relation ids.
				htmlList.append("<td  align='center'><input class='awsui-checkbox' type=checkbox group='all_select' name='chk_" + (i + 1) + "' value='" + UtilString.join(Arrays.asList(keyInfo), ",") + "'></td>");
				
				String primaryTableImg=bo.getName().equals(m.getPtable())?"<img src='../aws_img/plan-arr.gif'>":"";
				String foreignTableImg=bo.getName().equals(m.getFtable())?"<img src='../aws_img/e_back.gif'>":"";
				primaryTableImg="";
				foreignTableImg="";
				// Every cell opens the same detail view, keyed by the relation name rather than by
				// the cell's own text.
				htmlList.append("<td  align='left'>" + getALink(m.getName(),m.getName()) + "</td>");
				htmlList.append("<td  align='left'>" + getALink(m.getPtable()+primaryTableImg,m.getName()) + "</td>");
				htmlList.append("<td  align='left'>" + getALink(m.getPkey(),m.getName()) + "</td>");
				htmlList.append("<td  align='left'>" + getALink(foreignTableImg+m.getFtable(),m.getName()) + "</td>");
				htmlList.append("<td  align='left'>" + getALink(m.getFkey(),m.getName()) + "</td>");
				htmlList.append("</tr>");
				i++;
			}
		}
				
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		// Users with read-only rights on the owning app get the action buttons hidden through
		// btnStyle; the flag is also handed to the template.
		boolean isReadOnlyAppAuth = AMCAPIManager.isJustReadonlyAppAuth(bo.getAppId(),_me.getUID());
		String btnStyle="";
		if(isReadOnlyAppAuth){
			btnStyle="display:none;";
		}
		macroLibraries.put("btnStyle", btnStyle);
		macroLibraries.put("isReadOnlyAppAuth", isReadOnlyAppAuth);
		macroLibraries.put("sid", sid);
		macroLibraries.put("list", htmlList.toString());
		macroLibraries.put("boDefId", boDefId);
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.bo.relation.page.htm", macroLibraries);
	}
	
	/**
	 * Builds an anchor whose click calls the page's openDetail with r and cancels navigation;
	 * title is the visible text.
	 */
	private static String getALink(Object title,String r){
		return "<a href = '#' onclick = \"openDetail('" +r+"');return false;\">"+title+"</a>";		
	}
	
	/**
	 * Returns JSON for the detail form's pickers; dtype "pk" or "fk" lists the fields of the
	 * entity named keyId, and "r" lists the key pairs of the relation with id keyId. Any other
	 * dtype returns "[]".
	 */
	public String getData(String dtype, String keyId, String fieldName) {
		String json = "[]";
		if ("pk".equals(dtype)) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			// An empty keyId skips the lookup, and an empty list is serialized to "[]".
			if (!"".equals(keyId)) {
				BOModel boModel = BOCache.getInstance().getModelByEntityName(keyId);
				
				// With a filter, the match is a substring test against upper-cased names; filter
				// "id" becomes "ID" and matches all three built-in columns ID, ORGID and BINDID.
				if(!UtilString.isEmpty(fieldName)){
					for (int i=0;i<3;i++) {
						if (SYS_COL[i][1].contains(fieldName.toUpperCase())) {
							Map<String, Object> row = new HashMap<String, Object>();
							row.put("title", SYS_COL[i][0]);
							row.put("name", SYS_COL[i][1]);
							row.put("type", SYS_COL[i][2]);
							row.put("length", SYS_COL[i][3]);
							list.add(row);
						}			
					}

					// BO items must contain the upper-cased filter in their name; BIGTEXT columns
					// are left out so they are never offered as key fields.
					for (BOItemModel map : boModel.getBoItems()) {
						if (map.getName().contains(fieldName.toUpperCase())) {
							String coluType=map.getColumnType();
							if(!coluType.equals("BIGTEXT")){
								Map<String, Object> row = new HashMap<String, Object>();
								row.put("title", map.getTitle());
								row.put("name", map.getName());
								// The type label comes from columntype, so a type code missing
								// from that map fails here.
								row.put("type", columntype.get(coluType).toString());
								row.put("length", map.getLength());
								list.add(row);
							}
						}						
					}
				}
				else{
					// Without a filter, all three built-in columns come first, followed by every
					// non-BIGTEXT item of the BO.
					for (int i=0;i<3;i++) {
						Map<String, Object> row = new HashMap<String, Object>();
						row.put("title", SYS_COL[i][0]);
						row.put("name", SYS_COL[i][1]);
						row.put("type", SYS_COL[i][2]);
						row.put("length", SYS_COL[i][3]);
						list.add(row);			
					}					
					for (BOItemModel map : boModel.getBoItems()) {
						String coluType=map.getColumnType();
						if(!coluType.equals("BIGTEXT")){
							Map<String, Object> row = new HashMap<String, Object>();
							row.put("title", map.getTitle());
							row.put("name", map.getName());
							row.put("type", columntype.get(coluType).toString());
							row.put("length", map.getLength());
							list.add(row);
						}
					}
				}
			}
			json = JSON.toJSONString(list);
		} else if ("fk".equals(dtype)) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			if (!"".equals(keyId)) {
			
				BOModel boModel = BOCache.getInstance().getModelByEntityName(keyId);
				
				if(!UtilString.isEmpty(fieldName)){
					for (int i=0;i<3;i++) {
						if (SYS_COL[i][1].contains(fieldName.toUpperCase())) {
							Map<String, Object> row = new HashMap<String, Object>();
							row.put("title", SYS_COL[i][0]);
							row.put("name", SYS_COL[i][1]);
							row.put("type", SYS_COL[i][2]);
							row.put("length", SYS_COL[i][3]);
							list.add(row);
						}			
					}
					
					// When the entity is unknown, the filtered result holds only the matching
					// built-in columns.
					if(boModel!=null){
						for (BOItemModel map : boModel.getBoItems()) {
							if (map.getName().contains(fieldName.toUpperCase())) {
								String coluType=map.getColumnType();
								if(!coluType.equals("BIGTEXT")){
									Map<String, Object> row = new HashMap<String, Object>();
									row.put("title", map.getTitle());
									row.put("name", map.getName());
									row.put("type", columntype.get(coluType).toString());
									row.put("length", map.getLength());
									list.add(row);
								}
							}						
						}
					}
				}
				else{

					for (int i=0;i<3;i++) {
						Map<String, Object> row = new HashMap<String, Object>();
						row.put("title", SYS_COL[i][0]);
						row.put("name", SYS_COL[i][1]);
						row.put("type", SYS_COL[i][2]);
						row.put("length", SYS_COL[i][3]);
						list.add(row);			
					}					
					for (BOItemModel map : boModel.getBoItems()) {
						String coluType=map.getColumnType();
						if(!coluType.equals("BIGTEXT")){
							Map<String, Object> row = new HashMap<String, Object>();
							row.put("title", map.getTitle());
							row.put("name", map.getName());
							row.put("type", columntype.get(coluType).toString());
							row.put("length", map.getLength());
							list.add(row);
						}
					}
				}				
			}
			json = JSON.toJSONString(list);
		} else if ("r".equals(dtype)) {
			// An empty keyId leaves the result at "[]".
			if (!"".equals(keyId)) {
				BORelationModel rm = BOCache.getInstance().getBORelationModel(keyId);
				// Key lists are comma separated and paired by position: pkey "A,B" with fkey "X,Y"
				// yields [{pname:A,fname:X},{pname:B,fname:Y}]; the loop follows the pkey count.
				String[] pks = rm.getPkey().split(",");
				String[] fks = rm.getFkey().split(",");
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (int i = 0; i < pks.length; i++) {
					Map<String, Object> row = new HashMap<String, Object>();
					row.put("pname", pks[i]);
					row.put("fname", fks[i]);
					list.add(row);
				}
				json = JSON.toJSONString(list);
			}
		}
		return json;
	}

	/**
	 * Adds a relation to BO boDefId. If an equal relation exists it returns an OK response whose
	 * message says the constraint already exists, and nothing is changed.
	 */
	public String saveRelation(String boDefId, BORelationModel model) {
		model.setBoModelId(boDefId);
		BOModel boModel = BOCache.getInstance().getModel(boDefId);
		List<BORelationModel> relations = boModel.getBoRelations();
		
		if(relations!=null){
			for (BORelationModel c : relations) {
				if(eq(c,model)){
					return ResponseObject.newOkResponse(I18nRes.findValue("_bpm.platform", "约束已经存在请先删除")).toString();			
				}
			}
		}
		// Changes go to a clone so the cached model is untouched unless creation and storage run.
		BOModel newModel = BOUtil.cloneBOModel(boModel);
		// Each new relation gets a fresh uuid and a generated constraint name that is unique among
		// the existing relations.
		model.setId(XDaoUtil.uuid());
		model.setName(getConstraintName(relations,model));
		newModel.addBoRelation(model);
		try {
			// The database constraint is created before the model is stored, so if creation
			// throws, the store is skipped and the relation is not saved.
			BODaoFactory.createBORelation(newModel).createRelation(newModel, model);
	        BODaoFactory.createBO(newModel).store(newModel);
	        return ResponseObject.newOkResponse(I18nRes.findValue("_bpm.platform", "新建成功")).toString();
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the error names the primary table and key and suggests giving that key a
			// unique index, followed by the exception message.
			return ResponseObject
					.newErrResponse(I18nRes.findValue("_bpm.platform", "新建失败请尝试增加")+"["+model.getPtable()+"]"+I18nRes.findValue("_bpm.platform", "的")+"["+model.getPkey()+"]"+I18nRes.findValue("_bpm.platform", "为不重复索引")+"。"+I18nRes.findValue("_bpm.platform", "信息")+"：\n" + ExceptionUtil.getMessage(e)).toString();
		}
	}
	
	// Random 8-character constraint name, regenerated if it collides with an existing one
	private static String getConstraintName(List<BORelationModel> relations,BORelationModel model) {

		// round(random*35) yields an index from 0 to 35, covering every character of the
		// 36-character alphabet.
		int length = 8;
		String KeyString = "abcdefghijklmnopqrstuvwxyz0123456789";
		StringBuffer sb = new StringBuffer();
		int len = KeyString.length();
		for (int i = 0; i < length; i++) {
			sb.append(KeyString.charAt((int) Math.round(Math.random() * (len - 1))));
		}
		// The eight random characters follow a fixed prefix, and only the full name is compared
		// for collisions.
		String constraintName= "EVVALIO_FK_" + sb.toString();
		if (relations != null) {
			for (BORelationModel c : relations) {
				if(constraintName.equals(c.getName())){
					// On a clash it recurses with the same inputs until a fresh name comes up.
					return getConstraintName(relations,model);
				}
			}
		}
		return constraintName;
	}

	/**
	 * Two relations are equal when primary table, primary key, foreign table, foreign key and both
	 * index names all match ignoring case; the order of the key lists matters.
	 */
	private boolean eq(BORelationModel first,BORelationModel second){
		if(first.getPtable().equalsIgnoreCase(second.getPtable())&&
			first.getPkey().equalsIgnoreCase(second.getPkey())&&
			first.getFtable().equalsIgnoreCase(second.getFtable())&&
			first.getFkey().equalsIgnoreCase(second.getFkey())){
			if(first.getpIndex().equalsIgnoreCase(second.getpIndex())&&first.getfIndex().equalsIgnoreCase(second.getfIndex())){
				return true;
			}else{
				return false;
			}
		}	
		return false;
	}

	/**
	 * Deletes the relations named in list, a space-separated run of checkbox values such as
	 * "id1,T1,T2 id2,T1,T3", and on success returns the refreshed list page.
	 */
	public String deleteRelation(String boDefId, String list) {
		BOModel cachedModel = BOCache.getInstance().getModel(boDefId);
		// Works on a new BOModel filled from the cached one; removals are made on its relation
		// list before each store.
		BOModel bo = new BOModel();
		bo.setModel(cachedModel);
		List<BORelationModel> relations = bo.getBoRelations();
		list = list.trim();
		// Extra spaces inside the list produce empty keys; trim only removes them at the ends.
		String[] keys = list.split(" ");
		StringBuilder err = new StringBuilder();
		for (int i = 0; i < keys.length; i++) {
			String keyInfo[] = keys[i].split(",");
			BORelationModel boRelationModel = null;
			if(relations!=null){
				for (BORelationModel rel : relations) {
					// Only the id part of each key is used to find the relation.
					if (rel.getId().equals(keyInfo[0])) {
						boRelationModel = rel;
						break;
					}
				}
			}
			try {
				BODaoFactory.createBORelation(cachedModel).dropRelation(cachedModel, boRelationModel);
			} catch (Exception e) {
				// Drop errors are collected only when BOUtil.isDatabaseUsage() is false; otherwise
				// they are ignored.
				if(!BOUtil.isDatabaseUsage()){
					err.append(ExceptionUtil.getMessage(e) + "\\\n");
				}
			}
	        // The relation is removed from the model and stored even when dropping the database
	        // constraint threw, so the model and the database can disagree afterwards.
	        relations.remove(boRelationModel);
	        BODaoFactory.createBO(bo).storeBO(bo);
		}
		// Any collected error replaces the list page with a warning page that holds all the
		// messages.
		if (err.length() > 0) {
			return AlertWindow.getWarningMessagePage(I18nRes.findValue("_bpm.platform", "删除关系时发生错误"), err.toString());
		}
		return getRelationPage(boDefId);
	}

	/**
	 * Renders the create or edit form for one relation; an empty relationId means a new relation,
	 * and any other value loads that relation from the cache.
	 */
	public String getRelationItemPage(String boDefId,String relationId) {

		BORelationModel rm = null;
		if (relationId.length()>0) {
			rm = BOCache.getInstance().getBORelationModel(relationId);
		}

		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		BOModel meta = null;
		// For a new relation the foreign table is always the current BO; for an existing one it is
		// the relation's stored foreign table.
		if(relationId.equals("")){
			meta=BOCache.getInstance().getModel(boDefId);
			macroLibraries.put("ftable", meta.getName() + "(" + meta.getTitle()+")<input type='hidden' id=\"ftable\" name = \"ftable\" value = '"+meta.getName()+"'>" );
		}
		else{
			meta=BOCache.getInstance().getModelByEntityName(rm.getFtable());
			macroLibraries.put("ftable", meta.getName() + "(" + meta.getTitle()+")<input type='hidden' id=\"ftable\" name = \"ftable\" value = '"+meta.getName()+"'>" );
		}
		StringBuilder ptable = new StringBuilder();
		// New relations get a picker of candidate primary tables grouped by app category, and
		// existing ones show the primary table as fixed text with a hidden input.
		if(relationId.equals("")){
			ptable.append("<select  class='awsui-select' id=\"ptable\" name = \"ptable\" style = \"width:320px\" >");
			ptable.append("<option value=''>" + I18nRes.findValue("_bpm.platform", "请选择") + "</option>");
			List<AppContext> apps = AppsAPIManager.getInstance().getInstalledApps();
			for (AppContext app : apps) {
				ArrayList<String> cs = AppsAPIManager.getInstance().getCategorys(app.getId());
				for (String c : cs) {
					List<BOModel> models = BOCache.getInstance().getListByCategoryName(app.getId(), c);
					boolean flag = false;
					if (models != null && models.size() > 0) {
						for (BOModel model : models) {
							// A candidate must use the same database as the foreign table, meaning
							// both are local or share the same target, and its table must exist
							// there.
							boolean sameDb = (BOUtil.isLocal(meta.getTarget()) && BOUtil.isLocal(model.getTarget())) || (meta.getTarget().equals(model.getTarget()));
							if(sameDb && BOUtil.hasTables(model.getTarget(), model.getName())) {
							    boolean isSuperMaster = GradeSecurityUtil.isSuperMaster(_me.getUID())
								    || GradeSecurityUtil.isSystemMaster(_me.getUID());

								// Super or system masters see every candidate; other users only
								// see BOs they administer.
								if (isSuperMaster || (model != null && model.isAdministrator(_me.getUID())))
								{
									// Views with empty SQL, COMMON views and the foreign table
									// itself are skipped.
									if((model.getEntityType().equals("VIEW") && model.getViewSql().equals("")) 
											||(model.getEntityType().equals("VIEW") && model.getViewType().equals("COMMON")) 
											|| model.getName().equals(meta.getName()))
										continue;									
									// The category label is written once, before its first listed
									// model, so categories with no listed model get no group.
									if (!flag) {
										ptable.append("<optgroup label=\"" + c + "\"/>");
										flag = true;
									}
									// Preselects the option whose name equals the relation's
									// foreign table; rm is null for new relations, so nothing is
									// preselected there.
									ptable.append("<option value='").append(model.getName()).append("'"
											+ (rm != null && rm.getFtable().equals(model.getName()) ? " selected" : "") + ">").append(model.getName()).append("【").append(model.getTitle()).append("】").append("</option>");
								}
							}
						}
					}
				}
			}
			ptable.append("</select>");
		}
		else{
			BOModel pt=BOCache.getInstance().getModelByEntityName(rm.getPtable());
			ptable.append(pt.getName() + "(" + pt.getTitle()+")<input type='hidden' id=\"ptable\" name = \"ptable\" value = '"+pt.getName()+"'>");
		}
		StringBuilder constrainttype = new StringBuilder();
		// New relations may only pick type 0; existing relations show their stored type as a label
		// plus a hidden value.
		if(relationId.equals("")){
			constrainttype.append("<select  class='awsui-select' id=\"constrainttype\" name = \"constrainttype\" onchange=\"setVA();\" style = \"width:160px\">");
				constrainttype.append("<option value =0" + (rm != null && rm.getConstraintType() == 0 ? " selected" : "") + ">" + constraintTypeLabels.get(0)+ "</option>");
			constrainttype.append("</select>");
		}
		else{
			constrainttype.append(constraintTypeLabels.get(rm.getConstraintType()) +"<input type=hidden id=\"constrainttype\" name = \"constrainttype\" value="+rm.getConstraintType()+">");
		}
		
		// For an existing relation of constraint type 0 all update and delete action radios are
		// disabled.
		String disable=rm != null && rm.getConstraintType() == 0 ? " disabled ": "";
		// The "not allowed" choice is checked when there is no relation or its update action is 0;
		// update action 1 checks the second choice instead.
		String updateaction = "<label><input class='awsui-radio' id='updateaction_action_no' name=\"updateaction\" onclick = 'setA();' type=\"radio\" value='0'" + (rm != null && (rm == null || rm.getUpdateAction() != 0) ? "" : " checked ") + disable+ " />";
			updateaction += "<label class='awsui-radio-label' for='updateaction_action_no'>" + I18nRes.findValue("_bpm.platform", "不允许") + "</label></label>";
			updateaction += "<label><input class='awsui-radio' id=updateaction2 onclick ='setA();' name=\"updateaction\" type=\"radio\" value='1'" + (rm != null && rm.getUpdateAction() == 1 ? " checked " : "") + disable+ " />";
			updateaction += "<label class='awsui-radio-label' for='updateaction2'>" + I18nRes.findValue("_bpm.platform", "修改") + "</label></label>";

		macroLibraries.put("updateaction", updateaction);

		// Delete actions follow the same rule: "not allowed" is checked for a new relation or
		// delete action 0, and the delete choice for action 1.
		String deleteaction = "<label><input class='awsui-radio' id='deleteaction_action_no' name=\"deleteaction\" type=\"radio\" value=0" + (rm != null && (rm == null || rm.getDeleteAction() != 0) ? "" : " checked ") + disable+ " />";
			deleteaction += "<label class='awsui-radio-label' for='deleteaction_action_no'>" + I18nRes.findValue("_bpm.platform", "不允许") + "</label></label><label><input class='awsui-radio'  id='deleteaction_del' name=\"deleteaction\" type=\"radio\" value=" + 1 + (rm != null && rm.getDeleteAction() == 1 ? " checked " : "") + disable + " />";
			deleteaction += "<label class='awsui-radio-label' for='deleteaction_del'>" + I18nRes.findValue("_bpm.platform", "删除") + "</label></label>";
		
		// The index shown is the foreign index when the current BO is the relation's foreign
		// table, otherwise the primary index; a null index shows as empty.
		if (relationId.equals("")) {
			macroLibraries.put("indexName", "");
		} else {
			BOModel bo = BOCache.getInstance().getModel(boDefId);
			macroLibraries.put("indexName", bo.getName().equals(rm.getFtable()) ? (rm.getfIndex()==null ? "" : rm.getfIndex()) : (rm.getpIndex()==null ? "" : rm.getpIndex()));
		}
		macroLibraries.put("ptable", ptable.toString());
		// New relations start with empty key lists, update fields and action expressions.
		macroLibraries.put("pkey", rm != null ? rm.getPkey() : "");
		macroLibraries.put("fkey", rm != null ? rm.getFkey() : "");
		macroLibraries.put("updatefields", rm != null ? rm.getUpdateFields() : "");
		macroLibraries.put("deleteaction", deleteaction);
		macroLibraries.put("deleteEx", rm != null ? rm.getDeleteEx() : "");
		macroLibraries.put("updateEx", rm != null ? rm.getUpdateEx() : "");
		macroLibraries.put("sid", _me.getSessionId());
		macroLibraries.put("constrainttype", constrainttype.toString());
		macroLibraries.put("relationId", "" + relationId);
		macroLibraries.put("boDefId", boDefId);
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.bo.relation.item.htm", macroLibraries);
	}


}
