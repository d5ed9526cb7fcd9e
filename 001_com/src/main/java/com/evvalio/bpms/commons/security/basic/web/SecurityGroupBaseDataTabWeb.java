/*
 * Builds the basic-data tab of a permission group editor and saves the tab's changes.
 * getBaseDataForm reads the group from PermissionCache and checks the caller's manager right on
 * the group's category and on every known category. It then fills an HTML template with either
 * read-only text or input fields, plus a category combobox source. saveBaseData inserts the
 * submitted model as a new group or updates an existing one, and returns a ResponseObject string
 * whose key t carries the group id.
 */
package com.evvalio.bpms.commons.security.basic.web;

import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.ac.AccessControlAPI;
import com.evvalio.bpms.commons.security.ac.model.SecurityGroupACCM;
import com.evvalio.bpms.commons.security.basic.cache.PermissionCache;
import com.evvalio.bpms.commons.security.basic.dao.PermissionDaoFactory;
import com.evvalio.bpms.commons.security.basic.model.PermissionModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SecurityGroupBaseDataTabWeb {
	/**
	 * Caller's context; it supplies the session id and the UID used by every permission check in
	 * this class.
	 */
	private UserContext _me;
	
	public SecurityGroupBaseDataTabWeb(UserContext me){
		_me=me;
	}
	
	/**
	 * 获取基本信息表单
	 * @param groupId 授权组ID
	 */
	public String getBaseDataForm(String groupId){
		// Hidden sid field embedded in the form so that a later submit from the template carries
		// the current session.
		String sid = new StringBuilder().append("<input type=hidden name=sid value=").append(_me.getSessionId()).append(">\n").toString();
		boolean isSuperMaster = false;
		PermissionModel model =PermissionCache.getModel(groupId);
		// The UID "admin" skips the access-control lookup; anyone else needs the MANAGER access
		// type on platform.secGroupAdmin for this group's category.
		if(_me.getUID().equals("admin")
		||AccessControlAPI.getInstance().havingPermission(_me, "platform.secGroupAdmin", model.getCategoryName(), SecurityGroupACCM.MANAGER.getType())){
			isSuperMaster = true;
		}
		String groupName = ""; 
		String groupDesc = ""; 
		StringBuilder categoryHtml=new StringBuilder();
		// System groups show name and description as plain text so they cannot be edited; other
		// groups get input fields whose values are attribute-encoded.
		if(model.isSystem()){
			groupName = model.getPermissionName(); 
			groupDesc = model.getPermissionDesc();
			categoryHtml.append(new StringBuilder().append("<input type='text' style='width:102.1%;' name='categoryName' id='categoryName' class ='awsui-combobox' value='").append(Html.encodeForHTMLAttribute(model.getCategoryName())).append("'/>").toString());
		}else{
			groupName = new StringBuilder().append("<input class=\"txt\" type=\"text\" name=\"groupName\" value=\"").append(Html.encodeForHTMLAttribute(model.getPermissionName())).append("\"/>").toString();
			groupDesc = new StringBuilder().append("<input class='txt' type='text' name='groupDesc' value='").append(Html.encodeForHTMLAttribute(model.getPermissionDesc())).append("'/>").toString();
			categoryHtml.append(new StringBuilder().append("<input type='text' name='categoryName' id='categoryName' class ='awsui-combobox' value='").append(Html.encodeForHTMLAttribute(model.getCategoryName())).append("'/>").toString());
		}
		
		String[] categorys = PermissionCache.getCategorys();
		
		List<String> list= new ArrayList<String>();
		// Only categories the caller manages become combobox options, each a JavaScript object
		// literal such as {label:'HR',value:'HR'}, with both parts JavaScript-encoded.
		for(int i=0;i<categorys.length;i++)
		{
			if(_me.getUID().equals("admin")
					||AccessControlAPI.getInstance().havingPermission(_me, "platform.secGroupAdmin", categorys[i], SecurityGroupACCM.MANAGER.getType())){
				list.add(new StringBuilder().append("{label:'").append(Html.encodeForJavaScript(categorys[i])).append("',value:'").append(Html.encodeForJavaScript(categorys[i])).append("'}").toString());
			}
		}
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("categoryName",categoryHtml.toString());
		macroLibraries.put("categorySoures",list);
		macroLibraries.put("groupName",groupName);
		macroLibraries.put("groupDesc",groupDesc);
		// The isSystem flag is "true" for any system group; for other groups it is "true" exactly
		// when the caller is not a manager, so a non-manager sees the group locked.
		macroLibraries.put("isSystem", String.valueOf((model.isSystem())?true:!isSuperMaster));
		macroLibraries.put("sid", sid);		
		macroLibraries.put("groupId", groupId);
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.sec.group.page.basedata.htm",
				macroLibraries);
   }
	
	public String saveBaseData(PermissionModel model){
		// Starts as an error response, so every early return reports failure until ok() is called.
		ResponseObject ro = ResponseObject.newErrResponse();
		// An empty id marks a new group. A fresh UUID is assigned before the duplicate check, so
		// the caller's model carries that id even when the save is refused.
		if (UtilString.isEmpty(model.getId())) {
			model.setId(UUIDGener.getUUID());
			List<PermissionModel> models = PermissionCache
					.getListOfCategory(model.getCategoryName());
			for (int i = 0; i < models.size(); i++) {
				PermissionModel m = models.get(i);
				// Name uniqueness is checked only within the target category and by exact,
				// case-sensitive equality, so groups in other categories may share a name.
				if (model.getPermissionName().equals(m.getPermissionName())) {
					ro.msg("保存失败，[权限组名称]已存在，违反数据库唯一约束");
					return ro.toString();
				}
			}
			
			PermissionDaoFactory.createPermission().insert(model);
			ro.ok();
			ro.put("t", String.valueOf(model.getId()));
			return ro.toString();
		}

		// Existing groups are updated without the name check.
		PermissionDaoFactory.createPermission().update(model);
		ro.ok();
		ro.put("t", String.valueOf(model.getId()));
		return ro.toString();
	}
}
