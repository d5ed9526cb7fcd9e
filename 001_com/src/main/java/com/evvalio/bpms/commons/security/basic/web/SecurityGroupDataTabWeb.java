/*
 * Builds the console page and JSON for a security group's data permissions on BO tables and
 * fields, and saves or deletes those permissions. Each permission row is keyed by a resource id:
 * boId|TS, boId|TA or boId|TD hold a table's hide, add and delete flags, and boId|fieldId|FH or
 * boId|fieldId|FR hold a field's hide and read flags, with the flag value kept in ext1.
 * getSecurityData turns the group's rows into nested table and field objects. saveSecurityData
 * takes that nested shape back and writes one row per flag present, and delSecurityData removes
 * rows by the ids it is given. getBoDataTreeAjaxData serves a BO tree one level per request,
 * filtered by what the current user may access, and its BO nodes carry the same table keys.
 */
package com.evvalio.bpms.commons.security.basic.web;

import com.evvalio.apps.AppPlatformConfig;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.dictionary.model.DictModel;
import com.evvalio.bpms.commons.dictionary.util.Xml2DictUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.basic.cache.PermissionListCache;
import com.evvalio.bpms.commons.security.basic.dao.PermissionDaoFactory;
import com.evvalio.bpms.commons.security.basic.model.PermissionListModel;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.dw.design.cache.DWCache;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.repository.ModelRepositoryWeb;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SecurityGroupDataTabWeb {
	/**
	 * Supplies the session id for the pages, the uid for every visibility and access check, the
	 * context for icon URL lookups, and the actor written to the audit log.
	 */
	private UserContext _me;

	public SecurityGroupDataTabWeb(UserContext me) {
		this._me = me;
	}

	/**
	 * Renders the group's data-permission page, giving the template the nested permission JSON as
	 * a string, the hidden sid input and the group id.
	 */
	public String getSecurityData(String groupId) {
		// Built as ready HTML markup that the template places into the page.
		String sid = new StringBuilder().append("<input type=hidden name=sid value=").append(_me.getSessionId()).append(">\n").toString();
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		// buildJsonByList keeps only FormTable and FormField rows and drops rows of any other
		// type.
		List<PermissionListModel> list = PermissionListCache.getProcessPermissionFormList(groupId);
		JSONArray ja = buildJsonByList(list);
		macroLibraries.put("data", ja.toString());
		macroLibraries.put("sid", sid);
		macroLibraries.put("groupId", groupId);
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.sec.group.page.datasecurity.htm", macroLibraries);
	}
	/**
	 * Groups permission rows into one JSON object per BO table, each with a fields array of
	 * per-field objects. Three maps hold state across the loop: tableParam maps boId to its table
	 * object, fieldParam maps boId+fieldId to its field object, and tablefParam maps boId to the
	 * list of that table's field keys. Fields are attached only after the tables are sorted, so a
	 * field row whose BO never appeared in a FormTable row is collected but never emitted.
	 */
	private JSONArray buildJsonByList(List<PermissionListModel> list) {
		JSONArray ja = new JSONArray();
		//tablefParam记录了每一个table的field的组合关系
		JSONObject tablefParam = new JSONObject(); 
		JSONObject tableParam = new JSONObject();
		JSONObject fieldParam = new JSONObject();
		
		for (PermissionListModel pm : list) {
			// Resource ids are pipe separated and the first segment is always the BO id, e.g.
			// B1|TA splits to [B1, TA] and B1|F1|FH to [B1, F1, FH].
			String splits[] = pm.getResourceId().split("\\|");
			String boId = splits[0];
			String value = pm.getExt1();
			if (pm.getResourceType().equals("FormTable")) {				
				// A table row must have exactly two segments; any other count is skipped.
				if(splits.length!=2){
					continue;
				}
				String type = splits[1];
				JSONObject jo = tableParam.getJSONObject(boId);
				if (jo == null) {
					jo = new JSONObject();
					BOModel boModel = BOCache.getInstance().getModel(boId);
					// The lookup happens before the object is stored, so for a BO missing from the
					// cache no entry is kept, and every later row for that BO repeats the lookup
					// and is skipped as well.
					if(boModel==null){
						continue;
					}
					AppContext appContext = AppsAPIManager.getInstance().getAppContext(boModel.getAppId());
					jo.put("appId", appContext.getId());
					jo.put("appName", appContext.getName());
					jo.put("appImgUrl", appContext.getIcon16Url(_me));
					jo.put("category", boModel.getCategoryName());
					jo.put("boId", boId);
					jo.put("boName", new StringBuilder().append(boModel.getTitle()).append("(").append(boModel.getName()).append(")").toString());
					// True when some form bound to this BO shows it as a grid item.
					jo.put("isSub", isSub(boModel));
					tableParam.put(boId, jo);
					ja.add(jo);
				}
				
				// TS, TA and TD set hide, add and del; any other code still creates the table
				// object but sets nothing on it.
				if(type.equals("TS")){
					setValue(jo,"hide",value);
				}
				if(type.equals("TA")){
					setValue(jo,"add",value);
				}
				if(type.equals("TD")){
					setValue(jo,"del",value);
				}
			}
			if (pm.getResourceType().equals("FormField")){
				// 03614|AC_ACTIVATED_CODE|FR
				if(splits.length!=3){
					continue;
				}
				String fid = splits[1];
				// The key joins the BO id and field id with no separator, e.g. B1 and F1 give
				// B1F1.
				JSONObject jo = fieldParam.getJSONObject(boId+fid);
				if(jo==null){
					jo = new JSONObject();
					jo.put("id", fid);
					BOItemModel boItemModel = BOCache.getInstance().getBOItemModel(boId, fid);
					// A field unknown to the BO is skipped before it is registered, so it never
					// appears in fields.
					if(boItemModel==null){
						continue;
					}
					jo.put("name", boItemModel.getName());
					jo.put("label", boItemModel.getTitle());
					fieldParam.put(boId+fid, jo);
		
					JSONArray fields = tablefParam.getJSONArray(boId);
					if(fields==null){
						fields = new JSONArray();
						tablefParam.put(boId,fields);
					}
					
					// The key is recorded only on first sight, so tablefParam keeps each field in
					// the order its first row arrived.
					fields.add(boId+fid);
				}

				String type = splits[2];
				// FH and FR set hide and read; flags from several rows for the same field merge
				// into one object.
				if(type.equals("FH")){
					setValue(jo,"hide",value);
				}	
				if(type.equals("FR")){
					setValue(jo,"read",value);
				}				
			}
		}

		// sortTables returns a new array, but the table objects are shared, so the fields put on
		// them below appear in the returned array.
		ja = sortTables(ja);
		
		// The loop only adds keys to the table objects, so the array length read once here stays
		// valid.
		int size = ja.size();
		for (int i = 0; i < size; i++) {
			JSONObject jo = ja.getJSONObject(i);			
			String boId = jo.getString("boId");
			JSONArray fieldstr = tablefParam.getJSONArray(boId);
			JSONArray fields = new JSONArray();
			

			// A table with only table-level rows still gets an empty fields array, so every
			// returned table object has a fields key.
			if(fieldstr!=null){
				int sizej = fieldstr.size();
				for (int j = 0; j < sizej; j++) {
					fields.add(fieldParam.getJSONObject(fieldstr.getString(j)));
				}
				jo.put("fields", sortFields(fields,boId));
			}else{
				jo.put("fields",new JSONArray());
			}		
		}
		return ja;
	}
	/**
	 * Reorders table objects to follow the console tree: visible installed apps by name, then each
	 * app's visible categories in Chinese collation order, then that category's BOs by name in
	 * Chinese collation. Each match is removed from the input array, so no table is added twice,
	 * and the caller's array is left holding only the unmatched tables. Unmatched tables, and all
	 * tables when the user has no valid team, are appended in their original order.
	 */
	private JSONArray sortTables(JSONArray tables) {
		JSONArray listArray = new JSONArray();
		if (AppPlatformConfig.hasValidTeam(_me.getUID())) {
			List<AppContext> apps = new ArrayList<AppContext>();
			apps = ModelRepositoryWeb.getVisibleInstalledApps(_me.getUID());
			AppsAPIManager.getInstance().sortAppByName(apps);
			for (AppContext appContext : apps) {
				Collection<String> cs = getCategorysByApp(appContext.getId());
				for (String categoryName : cs) {
					if(!isAppCategoryVisible(appContext.getId(), categoryName, _me.getUID())){
						continue;
					}
					List<BOModel> boList = BOCache.getInstance().getListByCategoryName(appContext.getId(), categoryName);
					// A Collator for Locale.CHINA orders names by that locale's collation rules,
					// not by code point.
					Collections.sort(boList, new Comparator<BOModel>() {
						@Override
						public int compare(BOModel o1, BOModel o2) {
							Collator myCollator = Collator.getInstance(Locale.CHINA);
							return myCollator.compare(o1.getName(), o2.getName());
						}
					});
					for (BOModel boModel : boList) {
						int size = tables.size();
						for (int i = 0; i < size; i++) {
							JSONObject jot = tables.getJSONObject(i);
							String boId = jot.getString("boId");
							if (boModel.getId().equals(boId)) {
								listArray.add(tables.getJSONObject(i));
								// The break right after the removal keeps the loop from reading
								// with the now stale size.
								tables.remove(i);
								break;
							}
						}										
					}
				}			
			}
		}
		int size = tables.size();
		for (int i = 0; i < size; i++) {
			listArray.add(tables.getJSONObject(i));
		}
		return listArray;
	}
	/**
	 * Orders field objects by the BO's item order from getBoItems, moving each match out of the
	 * input array; fields not among the BO items are appended last in their arrival order. For
	 * example, items [A, B, C] and fields [C, X, A] give [A, C, X].
	 */
	private JSONArray sortFields(JSONArray fields,String boId) {
		BOModel boModel = BOCache.getInstance().getModel(boId);
		JSONArray listArray = new JSONArray();
		for (BOItemModel bo : boModel.getBoItems()) {
			int size = fields.size();
			for (int i = 0; i < size; i++) {
				JSONObject jot = fields.getJSONObject(i);
				String fid = jot.getString("id");
				if (bo.getId().equals(fid)) {
					listArray.add(fields.getJSONObject(i));
					fields.remove(i);
					break;
				}
			}								
		}
		
		int size = fields.size();
		for (int i = 0; i < size; i++) {
			listArray.add(fields.getJSONObject(i));
		}
		
		return listArray;
	}
	/**
	 * Stores the ext1 text true or false as a JSON boolean and any other non-empty text as a
	 * string, e.g. true becomes JSON true while 1 stays the string 1; an empty string leaves the
	 * key absent.
	 */
	private void setValue(JSONObject jo,String key,String value){
		if("true".equals(value)){				
			jo.put(key, true);
		}else if("false".equals(value)){
			jo.put(key, false);
		}else if(!"".equals(value)){
			jo.put(key, value);
		}
	}
	/**
	 * Expects escaped JSON of the form {table:[...], field:[...]}, and both arrays must be
	 * present. The strings from both arrays are merged into one list and passed to a single DAO
	 * call scoped to the group.
	 */
	public String delSecurityData(String groupId, String delData) {
		if ("".equals(delData)) {
			// An empty payload is rejected before any parsing.
			throw new AWSIllegalArgumentException("delData", "NULL");
		}
		JSONObject jo = JSONObject.parseObject(JavascriptEscape.unescape(delData));
		JSONArray table = jo.getJSONArray("table");
		JSONArray field = jo.getJSONArray("field");
		List<String> ls = new ArrayList<String>();
		
		int size = table.size();
		for (int i = 0; i < size; i++) {
			ls.add(table.getString(i));
		}
		
		int size1 = field.size();
		for (int i = 0; i < size1; i++) {
			ls.add(field.getString(i));
		}
		
		// The OK response is built before the delete, and an exception from the DAO propagates
		// instead of returning it.
		ResponseObject ro = ResponseObject.newOkResponse();
		PermissionDaoFactory.createPermissionList().deleteModelsByPermissionIdAndLikeType(groupId, ls);
		return ro.toString();
	}

	/**
	 * Accepts the nested shape buildJsonByList produces: an array of table objects with boId,
	 * optional hide, add and del, and a fields array of objects with id and optional hide and
	 * read. Each flag that is present becomes one permission row, reusing the cached row for that
	 * group and resource id when one exists and creating a new row otherwise. Absent flags are not
	 * deleted here, and all rows are written in one batch before the audit entry.
	 */
	public String saveSecurityData(String groupId, String securityData) {
		if ("".equals(securityData)) {
			throw new AWSIllegalArgumentException("securityData", "NULL");
		}
		List<PermissionListModel> lpl = new ArrayList<PermissionListModel>();
		JSONArray ja = JSONArray.parseArray(JavascriptEscape.unescape(securityData));
		int size = ja.size();
		for (int i = 0; i < size; i++) {
			JSONObject jo = ja.getJSONObject(i);
			String boId = jo.getString("boId");
			// getString renders a JSON boolean as the text true or false, so values produced by
			// setValue come back into ext1 unchanged.
			String hide = jo.getString("hide");
			String add = jo.getString("add");
			String del = jo.getString("del");
			if(hide!=null){
				// E.g. boId B1 with hide present gives resource id B1|TS, matching the split done
				// in buildJsonByList.
				String reId = new StringBuilder().append(boId).append("|").append("TS").toString();
				PermissionListModel pm = PermissionListCache.getPermissionByPermissionIdAndResourceId(groupId, reId);
				if(pm==null){
					pm = new PermissionListModel();
				}			
				pm.setPermissionId(groupId);
				pm.setResourceType("FormTable");
				pm.setResourceId(reId);
				pm.setExt1(hide);
				lpl.add(pm);
			}
			if(add!=null){
				String reId = new StringBuilder().append(boId).append("|").append("TA").toString();
				PermissionListModel pm = PermissionListCache.getPermissionByPermissionIdAndResourceId(groupId, reId);
				if(pm==null){
					pm = new PermissionListModel();
				}
				
				pm.setPermissionId(groupId);
				pm.setResourceType("FormTable");
				pm.setResourceId(reId);
				pm.setExt1(add);
				lpl.add(pm);
			}
			if(del!=null){
				String reId = new StringBuilder().append(boId).append("|").append("TD").toString();
				PermissionListModel pm = PermissionListCache.getPermissionByPermissionIdAndResourceId(groupId, reId);
				if(pm==null){
					pm = new PermissionListModel();
				}
			
				pm.setPermissionId(groupId);
				pm.setResourceType("FormTable");
				pm.setResourceId(reId);
				pm.setExt1(del);
				lpl.add(pm);
			}
			
			// Every table object must carry a fields array, even an empty one, because its size is
			// read directly.
			JSONArray fields = jo.getJSONArray("fields");
			int sizej = fields.size();
			for (int j = 0; j < sizej; j++) {
				JSONObject f = fields.getJSONObject(j);
				String id = f.getString("id");
				String hidef = f.getString("hide");
				String readf = f.getString("read");
				
				
				if(hidef!=null){
					// Field ids follow boId|fieldId|flag, e.g. B1|F1|FH.
					String reId = new StringBuilder().append(boId).append("|").append(id).append("|").append("FH").toString();
					PermissionListModel pm = PermissionListCache.getPermissionByPermissionIdAndResourceId(groupId, reId);
					if(pm==null){
						pm = new PermissionListModel();
					}
					
					pm.setPermissionId(groupId);
					pm.setResourceType("FormField");
					pm.setResourceId(reId);
					pm.setExt1(hidef);
					lpl.add(pm);
				}
				if(readf!=null){
					String reId = new StringBuilder().append(boId).append("|").append(id).append("|").append("FR").toString();
					PermissionListModel pm = PermissionListCache.getPermissionByPermissionIdAndResourceId(groupId, reId);
					if(pm==null){
						pm = new PermissionListModel();
					}
					
					pm.setPermissionId(groupId);
					pm.setResourceType("FormField");
					pm.setResourceId(reId);
					pm.setExt1(readf);
					lpl.add(pm);
				}
			}
		}
		
		ResponseObject ro = ResponseObject.newOkResponse();
		// One batch call writes every collected row, and the audit entry is logged afterwards with
		// the group id.
		PermissionDaoFactory.createPermissionList().batchCreateOrUpdate(lpl);
		HighSecurity.auditLog(_me, "access", "授权", groupId, "授权数据权限",Level.INFO);
		return ro.toString();
	}	
	
	/**
	 * Renders the BO tree page, passing the session id both as a hidden input and as a plain
	 * value.
	 */
	public String getBoDataTree() {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		String sid = new StringBuilder().append("<input type=hidden name=sid value=").append(_me.getSessionId()).append(">\n").toString(); 
		macroLibraries.put("sid", sid);
		macroLibraries.put("sessionId", _me.getSessionId());
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.groupdata.template.page.htm", macroLibraries);  
	}

	/**
	 * Returns one tree level as a JavaScript-style array literal chosen by requestType: BMRoot
	 * gives the root node and one node per visible app, BMApps gives appId's visible categories,
	 * and BMBOCategory gives the BOs of category param4 that the user manages. param3 equal to 1
	 * leaves nocheck off app and category nodes, param1 is the parent index used in category node
	 * ids, and param2 is the domData passed to BO nodes. Any other requestType yields [].
	 */
	public String getBoDataTreeAjaxData(String appId, String requestType, String param1, String param2, String param3,
			String param4) {
		boolean isTemplateNode = param3.equals("1");
		StringBuilder jsonStr = new StringBuilder("[");
		if (requestType.equals("BMRoot")) {
			jsonStr.append("{id: 'root',nocheck:true,name: '微应用',open: true,iconFont:{code:'&#xe7b2;',color:'#616161'},iconCls:'tree_root',menu:false,type:'root'},");
			if (AppPlatformConfig.hasValidTeam(_me.getUID())) {
				List<AppContext> apps = new ArrayList<AppContext>();
				apps = ModelRepositoryWeb.getVisibleInstalledApps(_me.getUID());
				AppsAPIManager.getInstance().sortAppByName(apps);
				int i = 0;
				for (AppContext appContext : apps) {
					// Security masters see every app; other users see only apps that are not
					// offline and contain a BO model they can access.
					if (!isAppVisible(appContext, _me.getUID()) && !GradeSecurityUtil.isSecurityMaster(_me.getUID())) {
						continue;
					}
					i++;
					jsonStr.append(getBizModelAppsJson(i, appContext, isTemplateNode)).append(',');
				}
			}
		} else if (requestType.equals("BMApps")) {
			Collection<String> cs = getCategorysByApp(appId);
			int i = 0;
			for (String c : cs) {
				if (!isAppCategoryVisible(appId, c, _me.getUID()) && !GradeSecurityUtil.isSecurityMaster(_me.getUID())) {
					continue;
				}
				// i counts only the categories emitted, so node ids are numbered consecutively
				// among the shown categories.
				i++;
				jsonStr.append(getBizModelCategorysJson(param1, i, appId, c, isTemplateNode)).append(',');
			}
		} else if (requestType.equals("BMBOCategory")) {
			String categoryName = param4;
			String domData = param2;
			List<BOModel> boList = BOCache.getInstance().getListByCategoryName(appId, categoryName);
			Collections.sort(boList, new Comparator<BOModel>() {
				@Override
				public int compare(BOModel o1, BOModel o2) {
					Collator myCollator = Collator.getInstance(Locale.CHINA);
					return myCollator.compare(o1.getName(), o2.getName());
				}
			});
			for (BOModel boModel : boList) {
				// BOs the user may not manage are skipped, with no exception for security masters.
				if (!BOUtil.modelManager(_me.getUID(), boModel)) {
					continue;
				}
				jsonStr.append(getBOJson(appId, boModel, isTemplateNode, "", param4,domData)).append(',');
			}
		}
		
		// Every appended piece ends in a comma, so dropping the last character removes the
		// trailing separator; when nothing was appended there is no comma and the result is [].
		if(jsonStr.toString().lastIndexOf(",")>-1){
			jsonStr.setLength(jsonStr.length() - 1);
		}
		jsonStr.append(']');
		return jsonStr.toString();
	}

	/**
	 * An app is hidden when its runtime state is OFFLINE; otherwise it is shown as soon as one of
	 * its BO models is accessible to uid, so an app with no BO models is hidden.
	 */
	private boolean isAppVisible(AppContext appContext, String uid) {
		if ("OFFLINE".equals(appContext.getRuntimeState())) {
			return false;
		}
		Map<String, BOModel> boModels = BOCache.getInstance().getListByApp(appContext.getId());
		for (BOModel model : boModels.values()) {
			if (AMCAPIManager.isXModelAccess(model, uid)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds an app node as a JavaScript object literal with unquoted keys and single-quoted
	 * values. The id replaces dots with underscores, e.g. com.x.app becomes com_x_app, which
	 * category nodes reuse as their pid. STOPPED and READY apps get their name wrapped in a grey
	 * span with a status tooltip.
	 */
	private String getBizModelAppsJson(int index, AppContext appContext, boolean isTemplateNode) {
		String id = appContext.getId().replace('.', '_');
		StringBuilder jsonStr = new StringBuilder();
		String text = appContext.getName();
		appContext.getRuntimeState();
		jsonStr.append('{');
		if ("STOPPED".equals(appContext.getRuntimeState())) {
			text = new StringBuilder().append("<span style=\"color:#999\" title=\"已暂停\">").append(text).append("</span>").toString();
			jsonStr.append("title:\"已暂停").append("\",");
		}
		if ("READY".equals(appContext.getRuntimeState())) {
			text = new StringBuilder().append("<span style=\"color:#999\" title=\"已就绪\">").append(text).append("</span>").toString();
			jsonStr.append("title:\"已就绪").append("\",");
		}
		jsonStr.append("id:'");
		jsonStr.append(id);
		jsonStr.append("',name:'");
		jsonStr.append(text);
		jsonStr.append("',");
		jsonStr.append("appid:'").append(appContext.getId()).append("',");
		jsonStr.append("appname:'").append(appContext.getName()).append("',");
		jsonStr.append("type:'BMApps',");
		if (!isTemplateNode) {
			jsonStr.append("nocheck:true,");
		}
		
		// The app's own icon URL is used only when its 16px icon file exists on disk; otherwise
		// the node falls back to the treeBMApps icon class.
		File icon = new File(appContext.getIcon16FilePath());
		if (icon.exists()) {
			jsonStr.append(new StringBuilder().append("icon:'").append(AppsAPIManager.getInstance().getIcon16URL(appContext.getId(), _me)).append("',").toString());
		} else {
			jsonStr.append("iconCls:'treeBMApps',");
		}
		jsonStr.append("leaf:false,");
		jsonStr.append("title:").append("'").append(appContext.getId()).append("',");
		jsonStr.append("draggable:false");
		jsonStr.append(",open:false");
		jsonStr.append(",pid:'root'");
		jsonStr.append(",menu:false");
		jsonStr.append('}');
		return jsonStr.toString();

	}

	/**
	 * Collects the distinct category names of the app's process definitions, BO models, forms and
	 * DW models that the user can access, or of all of them for a security master. Dictionary
	 * categories are added without an access check, and only when the app is active. The set is
	 * returned as a list sorted in Chinese collation order.
	 */
	private Collection<String> getCategorysByApp(String appId) {
		Set<String> categoryNames = new HashSet<String>();
		Map<String, ProcessDefinition> ps = ProcessDefCache.getInstance().getListByApp(appId);
		for (ProcessDefinition model : ps.values()) {
			if (!AMCAPIManager.isXModelAccess(model, _me.getUID()) && !GradeSecurityUtil.isSecurityMaster(_me.getUID())) {
				continue;
			}
			categoryNames.add(model.getCategoryName());
		}
		Map<String, BOModel> bos = BOCache.getInstance().getListByApp(appId);
		for (BOModel model : bos.values()) {
			if (!AMCAPIManager.isXModelAccess(model, _me.getUID()) && !GradeSecurityUtil.isSecurityMaster(_me.getUID())) {
				continue;
			}

			categoryNames.add(model.getCategoryName());
		}
		Map<String, FormModel> forms = FormCache.getInstance().getListByApp(appId);
		for (FormModel model : forms.values()) {
			if (!AMCAPIManager.isXModelAccess(model, _me.getUID()) && !GradeSecurityUtil.isSecurityMaster(_me.getUID())) {
				continue;
			}
			categoryNames.add(model.getCategoryName());
		}
		Map<String, DWModel> dws = DWCache.getInstance().getListByApp(appId);
		for (DWModel model : dws.values()) {
			if (!AMCAPIManager.isXModelAccess(model, _me.getUID()) && !GradeSecurityUtil.isSecurityMaster(_me.getUID())) {
				continue;
			}
			categoryNames.add(model.getCategoryName());
		}

		if (AppsAPIManager.getInstance().isActive(appId)) {
			List<DictModel> dicts = Xml2DictUtil.getList(appId, true);
			for (DictModel dict : dicts) {
				categoryNames.add(dict.getCategoryName());
			}
			List<DictModel> dictDrs = Xml2DictUtil.getList(appId, false);
			for (DictModel dr : dictDrs) {
				categoryNames.add(dr.getCategoryName());
			}
		}

		ArrayList<String> categoryList = new ArrayList<String>(categoryNames);
		Collections.sort(categoryList, Collator.getInstance(Locale.CHINA));
		return categoryList;
	}

	// reports the category as visible when the user can access one of its BO models
	private boolean isAppCategoryVisible(String appId, String category, String uid) {
		// Only BO models are checked, so a category found by getCategorysByApp only through
		// processes, forms, DW models or dictionaries is reported as not visible here.
		Map<String, BOModel> boModels = BOCache.getInstance().getListByApp(appId);
		for (BOModel model : boModels.values()) {
			if (category.equals(model.getCategoryName()) && AMCAPIManager.isXModelAccess(model, uid)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a category node whose id joins the parent index string and this category's position,
	 * e.g. index 2 and indexMe 3 give AWS_NODE_BC_ID_23. Its pid is the app id with dots replaced
	 * by underscores, which places it under that app's node.
	 */
	private String getBizModelCategorysJson(String index, int indexMe, String appId, String bcName,
			boolean isTemplateNode) {
		StringBuilder jsonStr = new StringBuilder();
		AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
		String id = new StringBuilder().append("AWS_NODE_BC_ID_").append(index).append(indexMe).toString();
		String pid = appId.replace('.', '_');
		jsonStr.append('{');
		jsonStr.append("id:'");
		jsonStr.append(id);
		jsonStr.append("',name:'");
		jsonStr.append(bcName);
		jsonStr.append("',");
		jsonStr.append("appid:'").append(appId).append("',");
		jsonStr.append("appname:'").append(app.getName()).append("',");
		jsonStr.append("type:'BMCategory',");
		if (!isTemplateNode) {
			jsonStr.append("nocheck:true,");
		}
		jsonStr.append("iconCls:'treeBMCategory',");
		jsonStr.append("leaf:false,");
		jsonStr.append("draggable:false");
		jsonStr.append(",open:false");
		jsonStr.append(new StringBuilder().append(",pid:'").append(pid).append("'").toString());
		jsonStr.append(",menu:false");
		jsonStr.append('}');
		return jsonStr.toString();
	}

	/**
	 * Builds a BO node as strict JSON, with id AWS_NODE_BO_ID_ plus the BO id, a display name of
	 * title(name), and an icon class chosen by the entity type and, for views, by the view type.
	 */
	private String getBOJson(String appId, BOModel boModel, boolean isTemplateNode, String templateType,
			String categoryId,String domData) {
		JSONObject jo = new JSONObject();
	    StringBuilder tempStr = new StringBuilder();
		String id = "";
		String name = "";
		String pid = "";
		tempStr.append("AWS_NODE_BO_ID_").append(boModel.getId());
		id = tempStr.toString();
		jo.put("id", id);
		tempStr.setLength(0);
		tempStr.append(boModel.getTitle()).append("(").append(boModel.getName()).append(")");
		name = tempStr.toString();
		jo.put("name", name);
		// A BO without an entity type yields an empty string instead of a node.
		if (boModel.getEntityType() == null) {
			return "";
		} else if (boModel.getEntityType().equals("VIEW") && boModel.getViewType().equals("BOVIEW")) {
			jo.put("iconCls", "treeBMBOVBOView");
		} else if (boModel.getEntityType().equals("VIEW") && boModel.getViewType().equals("COMMON")) {
			jo.put("iconCls", "treeBMBOVCommon");
		} else if (boModel.getEntityType().equals("STRUCTURE")) {
			jo.put("iconCls", "treeBMBOStructure");
		} else {
			jo.put("iconCls", "treeBMBO");
		}
		jo.put("qtip", boModel.getName()); 
		// The only caller here passes an empty templateType, so a template node matches none of
		// the three template branches and stays checkable.
		if (!isTemplateNode) {
			jo.put("nocheck", true);
		} else if (isTemplateNode && templateType.equals("bo")) {
			jo.put("nocheck", true);
			jo.put("templateNode", true);
		} else if (isTemplateNode && templateType.equals("bofield")) {
			jo.put("open", false);
		} else if (isTemplateNode && templateType.equals("exp")) {
			jo.put("nocheck", true);
		}
		jo.put("category", boModel.getCategoryName());
		jo.put("type", "BMBO");
		jo.put("draggable", false);

		// exist is set to false for non-structure BOs that BOUtil reports as having no tables;
		// otherwise the key is absent.
		if (!boModel.getEntityType().equals("STRUCTURE") && !BOUtil.hasTables(boModel)) {
			jo.put("exist", false);
		}
		tempStr.setLength(0);
		// Spaces are stripped from the category for the parent id, e.g. category Sales Data gives
		// AWS_NODE_BC_BO_SalesData.
		tempStr.append("AWS_NODE_BC_BO_").append(categoryId.replaceAll(" ", ""));
		pid = tempStr.toString();
		jo.put("appid", appId);
		jo.put("title", boModel.getName());
		jo.put("pid", pid);
	    
	    // Adds the table keys and the full field list, and sets category again to the same value.
	    buildParamData(jo, boModel, domData);
	    if (jo.getBoolean("undo") != null) {
	      return "";
	    }
		return jo.toString();
	}

	/**
	 * Returns true as soon as a form bound to this BO holds an item bound to the same BO that is a
	 * grid; items bound to other BOs are ignored.
	 */
	private boolean isSub(BOModel boModel) {
		Map<String, FormModel> forms = FormCache.getInstance().getListByBoModelId(boModel.getId());
		for (FormModel f : forms.values()) {
			for (FormItemModel ft : f.getFormItems()) {
				if (ft.getBoModelId().equals(boModel.getId())) {
					if (ft.isGrid()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Gives the tree node the same appId, appName, appImgUrl, category, boName, boId and isSub
	 * keys as a table object from buildJsonByList. It also adds a fields array of id, name and
	 * label for every BO item, with no hide, add, del or read flags.
	 */
	private void buildParamData(JSONObject jo, BOModel boModel,String domData) {
		AppContext appContext = AppsAPIManager.getInstance().getAppContext(boModel.getAppId());
		jo.put("appId", appContext.getId());
		jo.put("appName", appContext.getName());
		jo.put("appImgUrl", appContext.getIcon16Url(_me));
		jo.put("category", boModel.getCategoryName());
		jo.put("boName", new StringBuilder().append(boModel.getTitle()).append("(").append(boModel.getName()).append(")").toString());
		jo.put("boId", boModel.getId());
		jo.put("isSub", isSub(boModel));
		JSONArray baseJa = null;
		boolean undo = false;
		if (!"".equals(domData)) {
			baseJa = JSONArray.parseArray(JavascriptEscape.unescape(domData));
		}
		JSONArray ja = new JSONArray();
		// The field order here follows BOCache.getBOItemList, whereas sortFields orders by
		// getBoItems.
		List<BOItemModel> fields = BOCache.getInstance().getBOItemList(boModel);
		for (BOItemModel bom : fields) {
			JSONObject jof = new JSONObject();
			jof.put("id", bom.getId());
			jof.put("name", bom.getName()); 
			jof.put("label", bom.getTitle());
			ja.add(jof);
		}
		jo.put("fields", ja);
	}
	
}
