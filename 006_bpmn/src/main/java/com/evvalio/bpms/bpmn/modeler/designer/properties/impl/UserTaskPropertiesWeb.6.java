package com.evvalio.bpms.bpmn.modeler.designer.properties.impl;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.listener.ValueListener;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.ButtonModel;
import com.evvalio.bpms.bpmn.modeler.designer.properties.base.BasePropertiesWeb;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.ac.model.ExtButtonACCM;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UserTaskPropertiesWeb extends BasePropertiesWeb {

	/**
	 * 加载审批人的综合属性列表
	 */
	public String getRouteRefPage(String processDefId, String elementId, int selectRouteType,
			final String transferRestriction, String index, String tempRouteRef) {
		ProcessDefinition pd = ((ProcessDefinition)ProcessDefCache.getInstance().getModel(processDefId));
		if (pd == null) {
			pd = new ProcessDefinition();
			pd.setId(processDefId);
		}
		UserTaskModel userTaskModel = ProcessDefUtil.getUserTaskModel(processDefId, elementId);
		if(userTaskModel == null){
			userTaskModel = new UserTaskModel(elementId,pd);
		}
		Map<String,Object> macroLibraries = new HashMap<String,Object>();
		buildRouteRefParams(userTaskModel, selectRouteType, transferRestriction, index, tempRouteRef, macroLibraries);
		macroLibraries.put("processDefId",pd.getId());
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.usertask.route.ref.htm", macroLibraries);
	}
	
	
	public void buildRouteRefParams(UserTaskModel userTaskModel, int selectRouteType, String transferRestriction,
			String index, String tempRouteRef, Map<String, Object> macroLibraries) {
		String routeRef = "";
		if (userTaskModel != null) {
			if (selectRouteType > 0) {
				if (tempRouteRef.equals("{}")) {
					tempRouteRef = "";
				}
				routeRef = " " + tempRouteRef + " ";
			} else if (selectRouteType == -1) {
	
				if (transferRestriction.equals("undefined") || transferRestriction.equals("")) {
					transferRestriction = userTaskModel.getTransferRestriction();
				}
				routeRef = " " + transferRestriction + " ";
			}
		}
		JSONArray list = new JSONArray();
		List<String> routeRoleList = new UtilString(routeRef.trim()).split(" ");
		for (int i = 0; i < routeRoleList.size(); i++) {
			String roleId = routeRoleList.get(i);
			if (roleId.length() != 0) {
				RoleModel roleModel = RoleCache.getModel(roleId);
				if (roleModel != null) {
					JSONObject jo = new JSONObject();
					jo.put("id", roleModel.getId());
					jo.put("name", I18nRes.findValue("_bpm.platform", roleModel.getName()));
					jo.put("category", I18nRes.findValue("_bpm.platform", roleModel.getCategoryName()));
					list.add(jo);
				}
			}
		}
	
		macroLibraries.put("sid", getContext().getSessionId());
		macroLibraries.put("list", list);
		macroLibraries.put("selectRouteType", Integer.toString(selectRouteType));
		macroLibraries.put("elementId", userTaskModel.getId());
		macroLibraries.put("index", index);
		macroLibraries.put("routeRef", routeRef);
	}
	
	/**
	 * 列表树形结构
	 * @param requestType "RoleGroup" 返回角色分类节点，"Role" 返回某分类下的角色节点
	 * @param param1 父节点id
	 * @param param2 角色分类名称
	 * @param param3 已选的角色路由
	 * @return
	 */
	public String getJsonOfRoleGroup(String requestType, String param1, String param2, String param3) {
		JSONArray jsonArray = new JSONArray();
		if ("RoleGroup".equals(requestType)) {
			JSONObject root = new JSONObject();
			root.put("id", "AWS_TREE_ROOT");
			root.put("name", I18nRes.findValue("_bpm.platform", "角色列表"));
			root.put("open", true);
			root.put("nocheck", true);
			JSONObject iconFont = new JSONObject();
			iconFont.put("code", "&#59208;");
			iconFont.put("color", "rgb(230, 155, 67)");
			root.put("iconFont", iconFont);
			jsonArray.add(root);
	
			String[] groupNames = RoleCache.getCategoryNames();
			for (int i = 0; i < groupNames.length; i++) {
				String groupName = groupNames[i];
				JSONObject jsonObj = new JSONObject();
				String id = "AWS_NODE_RG_ID_" + String.valueOf(i);
				jsonObj.put("id", id);
				jsonObj.put("pid", "AWS_TREE_ROOT");
				jsonObj.put("name", I18nRes.findValue("_bpm.platform", groupName));
				jsonObj.put("open", false);
				jsonObj.put("nocheck", true);
				JSONObject role = new JSONObject();
				role.put("code", "&#58995;");
				role.put("color", "rgb(230, 155, 67)");
				jsonObj.put("iconFont", role);
				jsonArray.add(jsonObj);
			}
		} else if ("Role".equals(requestType)) {
			String pid = param1;
			String groupName = param2;
			String routeRef = param3;
			Iterator<RoleModel> roleList = RoleCache.getCache().iteratorSorted(RoleCache.SORT_ROLENAME);
			while (roleList.hasNext()) {
				RoleModel roleModel = roleList.next();
				if (roleModel.getCategoryName().equals(groupName)) {
					JSONObject jsonObj = getJsonOfRole(roleModel, pid, routeRef);
					jsonArray.add(jsonObj);
				}
			}
		}
		return jsonArray.toString();
	}
	
	/**
	 * 保存选择的人员信息对象
	 * @param processDefId
	 * @param elementId
	 * @param selectRouteType
	 * @param sourceIds
	 * @param opt
	 * @param transferRestriction
	 * @param index
	 * @param tempRouteRef
	 * @return
	 */
	public String saveRouteRefObj(String processDefId, String elementId, int selectRouteType, String sourceIds, int opt,
			String transferRestriction, String index, String tempRouteRef) {
		ProcessDefinition pd = ((ProcessDefinition)ProcessDefCache.getInstance().getModel(processDefId));
		if (pd == null) {
			pd = new ProcessDefinition();
			pd.setId(processDefId);
		}
		UserTaskModel userTaskModel = ((UserTaskModel)pd.getTasks().get(elementId));
		if(userTaskModel == null){
			userTaskModel = new UserTaskModel(elementId,pd);
		}
		if (opt != 0) {
			if (opt == -1) {
				ResponseObject ro = ResponseObject.newOkResponse();
				userTaskModel.setTransferRestriction("");
				userTaskModel.setTransferRestrictionType(0);
				return ro.toString();
			}
			String tmpRef = userTaskModel.getRouteRef() == null ? "" : userTaskModel.getRouteRef();
			if (tmpRef.equals("{}")) {
				tmpRef = "";
			}
			tmpRef = " " + tmpRef.trim() + " ";
			String newRef = "";
			List<String> tmpList = new UtilString(sourceIds.trim()).split(" ");
			for (int i = 0; i < tmpList.size(); i++) {
				String tmpId = tmpList.get(i);
				if ((tmpId.trim().length() != 0) && (tmpRef.indexOf(" " + tmpId + " ") == -1)) {
					newRef = newRef + " " + tmpId;
				}
			}
			sourceIds = tmpRef.trim() + " " + newRef.trim();
		}
		if (selectRouteType > 0) {
			userTaskModel.setRouteRef(sourceIds.trim());
			userTaskModel.setRouteType(String.valueOf(selectRouteType));
		} else if (selectRouteType == -1) {
			userTaskModel.setTransferRestriction(sourceIds.trim());
			userTaskModel.setTransferRestrictionType(1);
		}
		Map<String, Object> mso = new HashMap<String, Object>();
		buildRouteRefParams(userTaskModel, selectRouteType, sourceIds, index, sourceIds, mso);
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put(mso);
		return ro.toString();
	}

	/**
	 * 角色列表树形结构对象
	 * @param model
	 * @param pid
	 * @param routeRef
	 * @return
	 */
	private JSONObject getJsonOfRole(RoleModel model, String pid, String routeRef) {
		boolean checked = false;
		if (routeRef.indexOf(" " + model.getId() + " ") > -1) {
			checked = true;
		}
		String id = "AWS_NODE_OR_ID_" + model.getId();
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("id", id);
		jsonObj.put("pid", pid);
		jsonObj.put("name", I18nRes.findValue("_bpm.platform", model.getName()));
		jsonObj.put("nocheck", false);
		JSONObject role = new JSONObject();
		role.put("code", "&#59048");
		role.put("color", "#555");
		jsonObj.put("iconFont", role);
		jsonObj.put("checked", checked);
		return jsonObj;
	}
	
	public void getButton(ProcessDefinition pd,UserTaskModel userTaskModel, Map<String, Object> macroLibraries) {
		macroLibraries.put("resource", ExtButtonACCM.resourceType);
		String buttonListHtml = getButtonListHtml(userTaskModel, userTaskModel.getId());
		macroLibraries.put("buttonList", pd.getEngineType() == 1 ? "" : buttonListHtml);
		macroLibraries.put("dwExtendBtnHtml", pd.getEngineType() == 1 ? buttonListHtml : "");
		macroLibraries.put("buttonOpType", pd.getEngineType() == 1 ? "DW" : "PROCESS");
		ButtonModel model = new ButtonModel();
		macroLibraries.put("butName", I18nRes.findValue("_bpm.platform", model.getLabel()));
		macroLibraries.put("butExec", model.getClazz());
		macroLibraries.put("butScript", model.getBeforeScript());
		macroLibraries.put("butIsSave", model.isSaveForm() ? "checked" : "");
		macroLibraries.put("butTarget", getTarget(model.getTarget()));
		setRef(macroLibraries, model.getTarget(), model.getFeatures());
		macroLibraries.put("butReturn", getReturn(model.getReturnType()));
		setAjaxCode(macroLibraries, model.getTarget(), model.getAfterScript());
		macroLibraries.put("STYLE_FORM", ButtonModel.STYLE_FORM);
		macroLibraries.put("id", "0");
		macroLibraries.put("stateDisplay", pd.getEngineType() == 1 ? "display:none;" : "");
	}

	/**
	 * 生成按钮UUID
	 * @return
	 */
	public String getUUID(){
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("uuid", UUIDGener.getObjectId());
		return ro.toString();
	}

	private void setAjaxCode(Map<String, Object> macroLibraries, String ret, String ajaxcode) {
		if (ButtonModel.STYLE_AJAX.equals(ret)) {
			macroLibraries.put("butAjaxCode", ajaxcode);
		} else {
			macroLibraries.put("butAjaxCode", "");
		}
	}

	private void setRef(Map<String, Object> macroLibraries, String style, String ref) {

		String[] ss = { "_blank", "_self", "_parent" };
		if (style.equals(ButtonModel.STYLE_FORM) && !"".equals(ref)) {
			JSONObject jo = JSON.parseObject(ref);
			macroLibraries.put("hv", jo.getString(ButtonModel.WINDOW_REF_H) == null ? ""
					: jo.getString(ButtonModel.WINDOW_REF_H));
			macroLibraries.put("wv", jo.getString(ButtonModel.WINDOW_REF_W) == null ? ""
					: jo.getString(ButtonModel.WINDOW_REF_W));
			macroLibraries.put("tv", jo.getString(ButtonModel.WINDOW_REF_T) == null ? ""
					: jo.getString(ButtonModel.WINDOW_REF_T));
			String target = jo.getString(ButtonModel.WINDOW_REF_TARGET);
			StringBuilder t = new StringBuilder();
			t.append("<select id = '" + ButtonModel.WINDOW_REF_TARGET + "' name = '" + ButtonModel.WINDOW_REF_TARGET
					+ "' onchange = 'isBlank(this.value);return false;'>");
			if (target != null && !"".equals(target)) {
				t.append("<option value = '" + target + "'>" + target);
				for (int i = 0; i < ss.length; i++) {
					if (!ss[i].equals(target)) {
						t.append("<option value = '" + ss[i] + "'>" + ss[i]);
					}
				}
			} else {
				for (int i = 0; i < ss.length; i++) {
					t.append("<option value = '" + ss[i] + "'>" + ss[i]);
				}
			}
			t.append("</select>");
			macroLibraries.put(ButtonModel.WINDOW_REF_TARGET, t.toString());
		} else {
			macroLibraries.put("hv", "");
			macroLibraries.put("wv", "");
			macroLibraries.put("tv", "");
			macroLibraries.put("rv", "");
			StringBuilder t = new StringBuilder();
			t.append("<select id = '" + ButtonModel.WINDOW_REF_TARGET + "' name = '" + ButtonModel.WINDOW_REF_TARGET
					+ "' onchange = 'isBlank(this.value);return false;'>");
			for (int i = 0; i < ss.length; i++) {
				t.append("<option value = '" + ss[i] + "'>" + ss[i]);
			}
			t.append("</select>");
			macroLibraries.put(ButtonModel.WINDOW_REF_TARGET, t.toString());
		}

	}

	public String checkButExec(String butExec, String appId) {
		if ("".equals(butExec)) {
			return "";
		}
		try {
			Class cls = ClassReflect.forName(butExec, appId);
			if (ValueListener.class.isAssignableFrom(cls)) {
				return "";
			} else {
				return I18nRes.findValue("_bpm.platform", "输入的类必须继承") + "：" + ValueListener.class.getName();
			}
		} catch (ClassNotFoundException e) {
			return I18nRes.findValue("_bpm.platform", "类") + "：" + butExec + I18nRes.findValue("_bpm.platform", "不存在");

		}
	}

	@SuppressWarnings("unused")
	private String getRemoveButton(String id, int index) {
		String _removeButton = "<span class=\"awsui-iconfont\" style=\"cursor:pointer;color:red\" " + " onclick=\"removePro(this,'" + id + "');return false;\">&#58918;</span>";
		return _removeButton;
	}
	
	/**
	 * 修改按钮
	 * @param id
	 * @param index
	 * @return
	 */
	@SuppressWarnings("unused")
	private String getModifyButton(String id, int index) {
		String _modifyButton = "<input style='display:none;' type=checkbox name='chk_" + index + "' value =" + id + " >"
				+ "<a style='display:inline-block' href='#' onclick=\"modifyBut(this,'" + id + "');return false;\"><img src='../apps/_bpm.platform/img/model/comments.gif' style='vertical-align: text-top;' bordor='0'/></a>";
		return _modifyButton;
	}
	
	/**
	 * 展现按钮列表html
	 * @param userTaskModel
	 * @param elementId
	 * @return
	 */
	private String getButtonListHtml(UserTaskModel userTaskModel, String elementId) {
		StringBuilder listHtml = new StringBuilder();
		List<ButtonModel> buttons = userTaskModel.getButtons();
		listHtml.append("<input type='hidden' id='buttonListNum' value='" + buttons.size() + "'/>");
		for (int i = 0; i < buttons.size(); i++) {
			ButtonModel button = buttons.get(Integer.valueOf(i));
			String buttonUp = "<i onClick=\"butExecOrder(this,'up');return false;\" class='awsui-iconfont order_icon'>&#xe70f;</i>";
			String buttonDown = "<i onClick=\"butExecOrder(this ,'down');return false;\" class='awsui-iconfont order_icon'>&#xe707;</i>";
			String buttonJson = "{\"id\":\"" + button.getId() + "\",\"label\":\"" + button.getLabel() + "\",\"clazz\":\"" + button.getClazz().replaceAll("\"", "\\\\\"").replaceAll("'", "\\\\'") + "\",\"beforeScript\":\"" + ""
					+ "\",\"isSaveForm\":" + button.isSaveForm() + ",\"target\":\"" + button.getTarget() + "\",\"returnType\":\"" + "" + "\",\"afterScript\":\"\",\"features\":\"" + button.getFeatures() + "\"}";
			String features = JavascriptEscape.unescape(button.getFeatures());
			JSONObject featuresObj = new JSONObject();
			featuresObj = JSON.parseObject(features);
			listHtml.append("<div class='console-item'><div class='console-main'>");
			listHtml.append("<input type='hidden' name='buttonJsonHidden' value='" + escapeHtml(buttonJson) + "'/>");
			listHtml.append("<div class='awsui-col-sm-2 awsui-col-md-2 awsui-col-xs-2'>");
			listHtml.append("<span class='console-opt-title'>" + escapeHtml(button.getLabel()) + "</span>");
			listHtml.append("</div>"); // console-opt-item
			listHtml.append("<div class='awsui-col-sm-8 awsui-col-md-8 awsui-col-xs-8'><span class='console-type'>");

			boolean isScript = false;
			if (featuresObj.containsKey("actionType")) {
				if (featuresObj.get("actionType").equals("JavaScript")) {
					isScript = true;
					listHtml.append("JavaScript" + I18nRes.findValue("_bpm.platform", "执行") + ",");
				} else {
					listHtml.append(button.getClazz().equals("") ? "" : escapeHtml(button.getClazz()) + ",")
					.append(button.isSaveForm() ? I18nRes.findValue("_bpm.platform", "执行前保存表单") : I18nRes.findValue("_bpm.platform", "执行前不保存表单")).append(",");
					listHtml.append(escapeHtml(button.getTarget()));
				}
			} else {
				listHtml.append(button.getClazz().equals("") ? "" : escapeHtml(button.getClazz()) + ",")
				.append(button.isSaveForm() ? I18nRes.findValue("_bpm.platform", "执行前保存表单") : I18nRes.findValue("_bpm.platform", "执行前不保存表单")).append(",");
				listHtml.append(escapeHtml(button.getTarget()));
			}

			String rwSta = "";
			if (featuresObj.containsKey("rwStatus")) {
				for (int k = 0; k < featuresObj.getJSONArray("rwStatus").size(); k++) {
					rwSta += featuresObj.getJSONArray("rwStatus").getString(k) + "、";
				}
				if (!UtilString.isEmpty(rwSta)) {
					rwSta = rwSta.substring(0, rwSta.length() - 1);
				}
			}
			if (rwSta.length() > 0) {
				listHtml.append(isScript == false && button.getTarget().length() != 0 ? "," : "").append(escapeHtml(rwSta));
			}

			listHtml.append("</span></div>");
			listHtml.append("<div class='extend_op'><span>");
			listHtml.append("<i onclick=\"modifyBut(this,'" + button.getId() + "');return false;\" class='awsui-iconfont'>&#58934;</i>");
			listHtml.append("<a onclick=\"authBut('" + getContext().getSessionId() + "','" + button.getId() + "','" + ExtButtonACCM.resourceType
					+ "'); return false;\"  class='awsui-iconfont'><img src='../apps/_bpm.platform/img/model/primaryKey.gif'></a>");
			listHtml.append(
					"<i onclick=\"btnRemovePro(this,'" + button.getId() + "');return false;\" class='awsui-iconfont remove_icon'>&#58918;</i>");

			listHtml.append("<span class='ordercls " + (buttons.size() > 2 ? "up_down" : "") + "'>");
			listHtml.append(((i > 0 ? 1 : 0) & (buttons.size() > 1 ? 1 : 0)) != 0 ? buttonUp : "").append(i < buttons.size() - 1 ? buttonDown : "");
			listHtml.append("</span></span></div>");
			listHtml.append("</div></div>");

		}

		return listHtml.toString();
	}

	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
	
	private String getReturn(String r) {
		StringBuilder t = new StringBuilder();
		String[] ss = { ButtonModel.RETURN_AJAX, ButtonModel.RETURN_HTML, ButtonModel.RETURN_REFRESHFORM };
		t.append("<select class='awsui-select' id = 'butReturn' name = 'butReturn' onchange = 'returnChange(this.value);'>");
		if (r != null && !"".equals(r)) {
			t.append("<option value = '" + r + "'>" + r);
			for (int i = 0; i < ss.length; i++) {
				if (!ss[i].equals(r)) {
					t.append("<option value = '" + ss[i] + "'>" + ss[i]);
				}
			}
		} else {
			for (int i = 0; i < ss.length; i++) {
				t.append("<option value = '" + ss[i] + "'>" + ss[i]);
			}
		}
		t.append("</select>");
		return t.toString();
	}

	private String getTarget(String target) {
		StringBuilder t = new StringBuilder();
		String[] ss = { ButtonModel.STYLE_FORM, ButtonModel.STYLE_AJAX };
		t.append("<select id = 'butTarget' name = 'butTarget' onchange = 'targetChange(this.value);'>");
		if (target != null && !"".equals(target)) {
			t.append("<option value = '" + target + "'>" + target);
			for (int i = 0; i < ss.length; i++) {
				if (!ss[i].equals(target)) {
					t.append("<option value = '" + ss[i] + "'>" + I18nRes.findValue("_bpm.platform", ss[i]));
				}
			}
		} else {
			for (int i = 0; i < ss.length; i++) {
				t.append("<option value = '" + ss[i] + "'>" + I18nRes.findValue("_bpm.platform", ss[i]));
			}
		}
		t.append("</select>");
		return t.toString();
	}

}
