/*
 * Builds the HTML for a business object's base-data settings tab and handles saving and creating
 * business objects. getBaseDataForm reads the cached BOModel, builds escaped form fragments plus
 * JSON lists of developers and roles, and merges them into a page template. saveBO and createBO
 * first call checkDBMySQLVersion, which rejects VIEW entities on MySQL major version 4 or lower,
 * then hand the model to the DAO from BODaoFactory. The stored UserContext supplies the session id
 * and the current user's UID for every method.
 */
package com.evvalio.bpms.bo.design.web;

import com.evvalio.apps.AppPlatformConfig;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppTeam;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.dao.BODaoFactory;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.bo.design.util.ModelCallback;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.database.DBUtils;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.managed.ManagedWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.high.constant.SecurityLevelConst;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.repository.smart.modeller.SmartModellerHelper;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.exception.ExceptionUtil;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.cc.RDSAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***
 * BO数据实体设置面板
 * 
 */
public class BOBaseDataTabWeb {

	/**
	 * Request user whose session id is written into the form and whose UID becomes the default
	 * administrator, the update user on save and the subject of the read-only check.
	 */
	private UserContext _me;

	public BOBaseDataTabWeb(UserContext me) {
		this._me = me;
	}

	@SuppressWarnings("unchecked")
	public String getBaseDataForm(String boDefId) {
		// The model is dereferenced without a null check, so an unknown boDefId fails here with a
		// NullPointerException.
		BOModel boModel = BOCache.getInstance().getModel(boDefId);

		String sid = "<input type=hidden name=sid id=sid value=" + _me.getSessionId() + ">\n";
		String name = "<input type='text' disabled name='entityName'  class='disable awsui-textbox' value='"
				+ escapeHtml(boModel.getName()) + "'>";
		String title = "<input type='text' name='entityTitle' "
				+ "id='entityTitle' i18n=\"{'metadataType':'BO_NAME_','keyID':'" + escapeHtml(boModel.getName())
				+ "'}\" class='awsui-textbox' value='" + escapeHtml(boModel.getTitle()) + "'>";
		String createUser = boModel.getCreateUser();
		String creatorUID = boModel.getCreateUser();
		// An empty administrator falls back to the current user's UID, so the field is never blank
		// for a model stored with "".
		String master = "".equals(boModel.getAdministrator()) ? _me.getUID() : boModel.getAdministrator();
		String collection = "<input class=\"awsui-checkbox\" name=\"collection\" id=\"collection\" value=\"true\" type=\"checkbox\""
				+ (boModel.isCollection() ? " checked" : "") + "/>";
		String info = "";
		StringBuilder selectGroupName = new StringBuilder();
		selectGroupName.append("<select name='groupName' class ='awsui-select awsui-select-nofit'>");
		ArrayList<String> cs = AppsAPIManager.getInstance().getCategorys(boModel.getAppId());
		for (String c : cs) {
			selectGroupName.append("<option value='" + escapeHtml(c) + "'" + (boModel.getCategoryName().equals(c) ? " selected" : "") + ">" + escapeHtml(c) + "</option>");
		}
		selectGroupName.append("</select>");

		// The warning image and text are set only for a TABLE entity that has no items; VIEW and
		// STRUCTURE entities always get an empty info.
		if (BOCache.getInstance().getBOItemList(boModel).size() == 0 && boModel.getEntityType().equals("TABLE")) {
			info = "<img src='../apps/_bpm.platform/img/model/nondynamic.gif'>"
					+ I18nRes.findValue("_bpm.platform", " _没有发现可使用的存储字段请在‘存储’选项卡中创建与数据库的映射字段");
		}
		StringBuilder selectBoType = new StringBuilder();
		selectBoType.append("<select name='boType' id='boType'  class ='awsui-select awsui-select-nofit' disabled='disabled' >");

		selectBoType.append("<option value='TABLE' "
				+ (boModel.getEntityType().equals("TABLE") ? "selected" : "")
				+ ">"
				+ I18nRes.findValue("_bpm.platform", "表")
				+ "(Table)</option>");
		selectBoType.append("<option value='VIEW' "
				+ (boModel.getEntityType().equals("VIEW") ? "selected" : "")
				+ ">"
				+ I18nRes.findValue("_bpm.platform", "视图")
				+ "(View)</option>");
		selectBoType.append("<option value='STRUCTURE' "
				+ (boModel.getEntityType().equals("STRUCTURE") ? "selected" : "")
				+ ">"
				+ I18nRes.findValue("_bpm.platform", "结构")
				+ "(Structure)</option>");
		selectBoType.append("</select>");

		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("entityTitle", title);
		macroLibraries.put("entityName", name);
		macroLibraries.put("structure", "STRUCTURE".equals(boModel.getEntityType()));
		macroLibraries.put("collection", collection);
		macroLibraries.put("sessionId", _me.getSessionId());
		String users = "";
		String roles = "";
		macroLibraries.put("master", master);
		macroLibraries.put("selectGroupName", selectGroupName.toString());
		macroLibraries.put("boType", selectBoType.toString());
		macroLibraries.put("sid", sid);
		macroLibraries.put("info", info);
		macroLibraries.put("boDefId", boDefId);
		macroLibraries.put("appId", boModel.getAppId());
		macroLibraries.put("createUserUID", creatorUID);

		// 获取开发人员,用于数据模型管理
		String appId = boModel.getAppId();
		JSONArray arr = new JSONArray();
		// Holds plain user ids at first; the loop below turns each into a {value, text} object for
		// the dropdown.
		arr = loadModelManager(appId, createUser);
		// Rotates the array in place: each pass takes the id at the front, removes it and appends
		// its object at the back, so the size never changes and after size() passes every entry is
		// converted. For ["a","b"]: pass 0 gives ["b",{a}], pass 1 gives [{a},{b}].
		for (int i = 0; i < arr.size(); i++) {
			String userId = arr.get(0).toString();
			String userName = SDK.getORGAPI().getUserNames(userId);
			arr.remove(0);
			JSONObject user = new JSONObject();
			user.put("value", userId);
			user.put("text", userName);
			arr.add(user);
			users += " " + SDK.getORGAPI().getUserNames(userId);

		}
		macroLibraries.put("modelManager", arr.toString());

		macroLibraries.put("processAdministrator", users.trim());
		// The developer JSON was already captured as a string above, so clearing lets the same
		// array collect the role entries without mixing in users.
		arr.clear();

		List<AppTeam> teams = AppPlatformConfig.getTeams();
		// Used only as a seen-set so that a role shared by several teams is added once.
		Map<String, String> map = new HashMap<String, String>();
		// 过滤可操作该应用的角色
		for (AppTeam team : teams) {
			Map<String, String> per = team.getAppsPermissions();
			// Only teams whose permission string for this app contains "B" contribute their roles.
			if (per.containsKey(appId) && per.get(appId).contains("B")) {
				List<String> memberRoles = team.getRoles();
				for (String roleId : memberRoles) {
					if (!map.containsKey(roleId)) {
						map.put(roleId, roleId);
						RoleModel role = RoleCache.getModel(roleId);
						// Roles missing from RoleCache are still marked as seen but are left out
						// of both the JSON list and the name text.
						if (role != null) {
							JSONObject json = new JSONObject();
							json.put("value", roleId);
							json.put("text", role.toName());
							arr.add(json);
							roles += " " + role.toName();
						}
					}
				}

			}

		}
		macroLibraries.put("processMangeRole", roles.trim());

		macroLibraries.put("modelRoleManager", arr.toString());
		// 为mause下拉提供数据
		macroLibraries.put("managedInfo", new ManagedWeb(_me).getManagedWebHtml(boModel));

		// 密级选项
		if (HighSecurity.isSecurityLevel()) {
			macroLibraries.put("securityLevelShow", "");
			StringBuilder securityOption = new StringBuilder();
			// The level is turned into a string so it can be matched against the first column of
			// each SECURITY_LEVEL_DATA row to mark the selected option.
			String level = boModel.getSecurityLevel() + "";
			for (String[] d : SecurityLevelConst.SECURITY_LEVEL_DATA) {
				securityOption.append("<option value='").append(d[0]).append("' ").append(d[0].equals(level) ? "selected" : "").append(">").append(d[1]).append("</option>");
			}
			macroLibraries.put("securityLevelOption", securityOption);
		} else {
			macroLibraries.put("securityLevelShow", "");
			macroLibraries.put("securityLevelOption", "<option value='0'></option>");
		}

		// 生成已经选择的数据源，防止数据源模型后续被删除后无法显示的问题
		String target = "";
		// STRUCTURE entities have no data source, so their label stays empty.
		if (!"STRUCTURE".equals(boModel.getEntityType())) {
			if (BOUtil.isLocal(boModel.getTarget())) {
				target = "BPM" + I18nRes.findValue("_bpm.platform", "本地数据源");
			} else {
				CCModel cc = CCCache.getInstance().getModel(boModel.getTarget());
				// A target that is no longer in CCCache still gets a readable label built from its
				// id, so the saved selection shows up rather than vanishing.
				if (cc == null) {
					target = "CC RDS" + I18nRes.findValue("_bpm.platform", "配置") + boModel.getTarget() + I18nRes.findValue("_bpm.platform", "丢失");
				} else {
					target = cc.toString();
				}
			}
		}

		// Read-only app users get "display:none;" so the template hides the action buttons.
		boolean isReadOnlyAppAuth = AMCAPIManager.isJustReadonlyAppAuth(appId, _me.getUID());
		String btnStyle = "";
		if (isReadOnlyAppAuth) {
			btnStyle = "display:none;";
		}
		macroLibraries.put("btnStyle", btnStyle);
		macroLibraries.put("isReadOnlyAppAuth", isReadOnlyAppAuth);

		// The stored target is always emitted as one preselected option, whether or not its source
		// still exists.
		macroLibraries.put("target", "<option value='" + boModel.getTarget() + "' selected>" + target + "</option>");
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.bo.basedata.htm", macroLibraries);
	}

	/**
	 * Escapes the five characters that matter inside HTML text and quoted attributes, e.g. "a<b'"
	 * becomes "a&lt;b&#39;"; null is returned unchanged.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Lists the app's developer member ids from AMCAPIManager in that map's iteration order,
	 * skipping any value equal to createUser; repeated ids in the map are kept.
	 */
	public static JSONArray loadModelManager(String appId, String createUser) {
		Map<String, String> members = AMCAPIManager.getDevAppMembers(appId);
		// 排除创建者
		JSONArray array = new JSONArray();
		for (String adm : members.values()) {
			if (adm.equals(createUser)) {
				continue;
			}
			array.add(adm);
		}
		return array;
	}

	public String saveBO(BOModel model, String oldTitle) {
		// Runs outside the try blocks, so a rejected MySQL version propagates as an exception
		// instead of becoming an error response.
		checkDBMySQLVersion(model);

		ResponseObject ro = ResponseObject.newOkResponse(I18nRes.findValue("_bpm.platform", "保存成功"));
		// An empty id marks a new model. On success the create path returns the BO card page from
		// BOCardWeb, while the update path returns a JSON response, so callers receive two
		// different formats.
		if (model.getId().equals("")) {
			try {
				BODaoFactory.createBO(model).create(model);
			} catch (Exception e) {
				e.printStackTrace();
				return ResponseObject.newErrResponse(ExceptionUtil.getMessage(e)).toString();
			}

			// Relies on create having given the model its id, since getBOPage is called with
			// model.getId().
			return new BOCardWeb(_me).getBOPage(model.getId(), 0);
		} else {
			try {
				model.setUpdateUser(_me.getUID());
				BODaoFactory.createBO(model).store(model);
				// oldTitle is echoed back so the client can compare it with the new title.
				ro.put("oldTitle", oldTitle);
			} catch (Exception e) {
				e.printStackTrace();
				return ResponseObject.newErrResponse(ExceptionUtil.getMessage(e)).toString();
			}
			return ro.toString();
		}

	}
	
	
	public String smartUpdateFormTitle(UserContext me, String boDefId,String oldTitle) {
		ResponseObject ro = ResponseObject.newOkResponse();
		BOModel model = BOCache.getInstance().getModel(boDefId);
		JSONObject boNotify = new JSONObject();
		if(model!=null){
			// A missing model leaves boNotify as an empty JSON object instead of failing; this
			// uses the passed-in context, not the stored one.
			boNotify = SmartModellerHelper.updateFormTitle(me, model,oldTitle);
		}
		ro.put("boNotify", boNotify);
		return ro.toString();
	}

	/****
	 * 创建业务实体
	 */
	public String createBO(BOModel model) {
		checkDBMySQLVersion(model);

		// VIEW SQL is syntax-checked before anything is created, so invalid SQL throws before the
		// DAO runs; nothing in this method is caught.
		if (model.getEntityType().equals("VIEW")) {
			BOViewDataTabWeb web = new BOViewDataTabWeb(_me);
			web.sqlSyntaxCheck(model, model.getViewType(), model.getViewSql());
		}
		BODaoFactory.createBO(model).create(model);
		if (model.getEntityType().equals("VIEW")) {
			BOViewDataTabWeb web = new BOViewDataTabWeb(_me);
			// The model is reloaded from the cache by its new id before createViewAjax builds the
			// database view.
			model = BOCache.getInstance().getModel(model.getId());
			web.createViewAjax(model);
		}
		return ResponseObject.newOkResponse().put("type", "bo").put("id", model.getId()).put("name", model.getTitle()).toString();
	}

	/**
	 * Applies only to VIEW entities on MySQL. The major version is the part of version() before
	 * the first dot, so "5.7.30" gives 5 and "10.11.19-MariaDB" gives 10. A major version of 4 or
	 * lower is rejected.
	 */
	private void checkDBMySQLVersion(BOModel model) {
		if (model.getEntityType().equals("VIEW")) {
			boolean mysql = false;
			// A local target takes the database type from server configuration; any other target
			// asks the CC RDS API for its supply type.
			if (BOUtil.isLocal(model.getTarget())) {
				mysql = AWSServerConf.isMySQL();
			} else {
				RDSAPI api = SDK.getCCAPI().getRDSAPI(model.getTarget());
				mysql = api.getSupply() == DBUtils.SUPPLY.MYSQL;
			}
			// 判定VIEW时如果当前使用的是mysql数据库,则需要判定当前mysql的版本是否符合要求
			if (mysql) {
				// The callback gives two ways to read the version, through DBSql for a local
				// target and through the RDS API otherwise, and BOUtil.execute is given the model
				// to pick between them.
				int ver = BOUtil.execute(model, new ModelCallback<Integer>() {
					String sql = "select version() as version";

					@Override
					public Integer doInDBsql() throws SQLException {
						String version = DBSql.getString(sql, "version");
						// Integer.parseInt throws NumberFormatException if the text before the
						// first dot is not a plain number.
						int ver = Integer.parseInt(version.split("\\.")[0]);
						return ver;
					}

					@Override
					public Integer doInRDSAPI(RDSAPI api) throws SQLException {
						String version = api.getString(sql);
						int ver = Integer.parseInt(version.split("\\.")[0]);
						return ver;
					}
				});
				if(ver<=4){
					throw new AWSIllegalArgumentException(I18nRes.findValue("_bpm.platform","系统当前使用的是 或以下版本的数据库该版本的数据库暂时不支持视图功能"));
				}
			}
		}
	}
}
