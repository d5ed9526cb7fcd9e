/*
 * Renders a security group's document-layer tab and saves the levels picked on it. getSecurityTree
 * builds a table of up to four checkboxes, one per level whose key has a non-empty value in the
 * _bpm.platform resource bundle. Each box starts checked when PermAPIManager says the group
 * already has that level. The table is merged into a page template together with the session id,
 * the group id and an admin flag. saveSecurity takes a space-separated list of resource ids and
 * hands it to assentSecurity under resource type DocumentLayerUnit, returning a serialized
 * ResponseObject.
 */
package com.evvalio.bpms.commons.security.basic.web;

import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.ac.AccessControlAPI;
import com.evvalio.bpms.commons.security.ac.model.SecurityGroupACCM;
import com.evvalio.bpms.commons.security.basic.PermAPIManager;
import com.evvalio.bpms.commons.security.basic.cache.PermissionCache;
import com.evvalio.bpms.commons.security.basic.dao.PermissionDaoFactory;
import com.evvalio.bpms.commons.security.basic.model.PermissionListModel;
import com.evvalio.bpms.commons.security.basic.model.PermissionModel;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SecurityGroupDocumentLayerTabWeb {
	/**
	 * Caller's context; its session id fills the hidden sid field, and its UID decides the admin
	 * flag sent to the template.
	 */
	private UserContext _me;

	public SecurityGroupDocumentLayerTabWeb(UserContext me) {
		this._me = me;
	}

	public String getSecurityTree(String groupId) {
		String sid = new StringBuilder("<input type=hidden name=sid value=").append(this._me.getSessionId()).append(">\n").toString();
		PermissionModel sercurityGroupmodel = PermissionCache.getModel(groupId);
		// True for a super master or security master, or for a user holding the MANAGER type of
		// platform.secGroupAdmin on this group's category; the template receives it as the string
		// "true" or "false".
		boolean isSuperMaster = (GradeSecurityUtil.isSuperMaster(this._me.getUID())) || (GradeSecurityUtil.isSecurityMaster(this._me.getUID())) || (AccessControlAPI.getInstance()
				.havingPermission(this._me, "platform.secGroupAdmin", sercurityGroupmodel.getCategoryName(), SecurityGroupACCM.MANAGER.getType()));
		StringBuilder sb = new StringBuilder();
		// Overwritten for each level with either " checked " or "", so a level's state never
		// carries over to the next row.
		String checked = "";

		sb.append("<table >");
		// A level's row is emitted only when its key resolves to a non-empty value, so a missing
		// bundle entry hides that level entirely.
		if (!UtilString.isEmpty(I18nRes.findValue("_bpm.platform", "普通"))) {
			// Name, id and value of the checkbox all equal this resource id, so the ids that
			// saveSecurity receives are the same strings checked here.
			checked = (PermAPIManager.getInstance().isAccessDocumentLayerPermission(groupId, "AWFDocumentLayerUnit_普通")) ? " checked " : "";
			sb.append("<tr><td ><input class='awsui-checkbox' type=checkbox ").append(checked);
			sb.append(" name='").append("AWFDocumentLayerUnit_普通");
			sb.append("' id='").append("AWFDocumentLayerUnit_普通");
			sb.append("' value =").append("AWFDocumentLayerUnit_普通");
			sb.append(">&nbsp;<i class='awsui-iconfont' style='font-size:18px;color:#5FB878;'>&#xe7b3;</i><label class='awsui-checkbox-label' for='AWFDocumentLayerUnit_普通'>可访问（普通）级别的数据</label></td></tr>");
		}
		if (!UtilString.isEmpty(I18nRes.findValue("_bpm.platform", "秘密"))) {
			checked = (PermAPIManager.getInstance().isAccessDocumentLayerPermission(groupId, "AWFDocumentLayerUnit_秘密")) ? " checked " : "";
			sb.append("<tr><td ><input class='awsui-checkbox' type=checkbox ").append(checked);
			sb.append(" name='").append("AWFDocumentLayerUnit_秘密");
			sb.append("' id='").append("AWFDocumentLayerUnit_秘密");
			sb.append("' value =").append("AWFDocumentLayerUnit_秘密");
			sb.append(">&nbsp;<i class='awsui-iconfont' style='font-size:18px;color:#FFB800;'>&#xe7b3;</i><label class='awsui-checkbox-label' for='AWFDocumentLayerUnit_秘密'>可访问（秘密）级别的数据</label></td></tr>");
		}
		if (!UtilString.isEmpty(I18nRes.findValue("_bpm.platform", "机密"))) {
			checked = PermAPIManager.getInstance().isAccessDocumentLayerPermission(groupId, "AWFDocumentLayerUnit_机密") ? " checked " : "";
			sb.append("<tr><td ><input class='awsui-checkbox' type=checkbox ").append(checked);
			sb.append(" name='").append("AWFDocumentLayerUnit_机密");
			sb.append("' id='").append("AWFDocumentLayerUnit_机密");
			sb.append("' value =").append("AWFDocumentLayerUnit_机密");
			sb.append(">&nbsp;<i class='awsui-iconfont' style='font-size:18px;color:#D9422F;'>&#xe7b3;</i><label class='awsui-checkbox-label' for='AWFDocumentLayerUnit_机密'>可访问（机密）级别的数据</label></td></tr>");
		}
		if (!UtilString.isEmpty(I18nRes.findValue("_bpm.platform", "绝密"))) {
			checked = PermAPIManager.getInstance().isAccessDocumentLayerPermission(groupId, "AWFDocumentLayerUnit_绝密") ? " checked " : "";
			sb.append("<tr><td ><input class='awsui-checkbox' type=checkbox ").append(checked);
			sb.append(" name='").append("AWFDocumentLayerUnit_绝密");
			sb.append("' id='").append("AWFDocumentLayerUnit_绝密");
			sb.append("' value =").append("AWFDocumentLayerUnit_绝密");
			sb.append(">&nbsp;<i class='awsui-iconfont' style='font-size:18px;color:#393D49;'>&#xe7b3;</i><label class='awsui-checkbox-label' for='AWFDocumentLayerUnit_绝密'>可访问（绝密）级别的数据</label></td></tr>");
		}
		sb.append("</table>");
		// Template variables: security carries the finished table HTML and sid carries the
		// hidden-input markup built above.
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("isSuperMaster", String.valueOf(isSuperMaster));
		macroLibraries.put("security", sb.toString());
		macroLibraries.put("sid", sid);
		macroLibraries.put("groupId", groupId);
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.sec.group.page.doclayer.htm", macroLibraries);
	}

	public String saveSecurity(String groupId, String securityList) {
		// Starts as a success response; only the catch block below replaces its message with an
		// error.
		ResponseObject responObject = ResponseObject.newOkResponse("授权成功");
		securityList = securityList.trim();

		UtilString myStr = new UtilString(securityList);
		// Tokens are taken between single spaces after the trim, so "a b" yields ["a", "b"].
		List<String> myArray = myStr.split(" ");

		List<PermissionListModel> list = new ArrayList<PermissionListModel>();
		// Each model carries only a resource id; the group and resource type travel as separate
		// arguments to assentSecurity.
		for (int i = 0; i < myArray.size(); i++) {
			PermissionListModel model = new PermissionListModel();
			model.setResourceId(myArray.get(i).toString());
			list.add(model);
		}
		try {
			PermissionDaoFactory.createPermissionList().assentSecurity(groupId, "DocumentLayerUnit", list);
		} catch (Exception e) {
			responObject.err("授权失败");
			e.printStackTrace();
			return responObject.toString();
		}
		return responObject.toString();
	}
}
