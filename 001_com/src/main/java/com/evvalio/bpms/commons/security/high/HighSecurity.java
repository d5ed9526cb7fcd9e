/*
 * Holds the high-security configuration, read from an XML file into one shared static model, and
 * answers access questions from it. The static initializer loads the file once through
 * load3PConfig, so every check reads the same model; setSecModel replaces that model and store
 * writes its values back to the same file. Role checks look for a user id in space-separated lists
 * of original and derivative ids for three roles: system administrator, security administrator and
 * auditor. Command and menu checks look for an id in each role's space-separated allow list.
 * checkHighSecurityConfig and initUser open or close the built-in admin account, create missing
 * role users and keep a team of them.
 */
package com.evvalio.bpms.commons.security.high;

import com.evvalio.apps.AppPlatformConfig;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.AppTeam;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.amc.util.AMCUtil;
import com.evvalio.bpms.commons.log.auditing.Auditor;
import com.evvalio.bpms.commons.log.auditing.model.AuditConfModel;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.ac.model.CompanyACCM;
import com.evvalio.bpms.commons.security.ac.model.NavACCM;
import com.evvalio.bpms.commons.security.ac.web.AccessControlWeb;
import com.evvalio.bpms.commons.security.high.model.HighSecurityModel;
import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AppContainerException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class HighSecurity {
	/**
	 * Shared by every static method here; load3PConfig creates it when null, so after class
	 * loading it is non-null unless setSecModel(null) is called.
	 */
	private static HighSecurityModel tpModel = null;
	/**
	 * Relative path, so both reading and writing resolve it against the process working directory.
	 */
	private static final String xml = "conf/aws-high-security.xml";

	static {
		// Runs once, on first use of the class; a parse failure is only printed, leaving the
		// fields set before it and defaults for the rest.
		load3PConfig();
	}

	public static HighSecurityModel getSecModel() {
		return tpModel;
	}

	/**
	 * Swaps the model that all checks read from; nothing is written to the file until store is
	 * called.
	 */
	public static void setSecModel(HighSecurityModel model) {
		tpModel = model;
	}

	/**
	 * Prints a message naming the role and returns false when the configured id list is null or
	 * empty.
	 */
	private static boolean checkNull(String v, String roleName) {
		if (v == null || "".equals(v)) {
			printMsg("三员配置不正确，必须为" + roleName + "指定AWS账户!!!");
			return false;
		}
		return true;
	}

	/**
	 * With the service off, admin is reopened and the check passes. With it on, each role list
	 * must be non-empty and no id may appear twice across or within the lists: the union of all
	 * ids must be as large as the total count. Example: sysadmin "a b", secadmin "c", auditor "a"
	 * gives the set {a,b,c} of size 3 against 4 ids, so the check fails and admin stays as it was.
	 */
	public static boolean checkHighSecurityConfig() {
		if (!HighSecurity.isON()) {
			activeAdmin();// 服务未开启，则激活admin账号
			return true;
		}

		if (!checkNull(tpModel.getSysAdmin(), "系统管理员")) {
			return false;
		}

		if (!checkNull(tpModel.getSecAdmin(), "安全保密员")) {
			return false;
		}

		if (!checkNull(tpModel.getAuditor(), "系统审计员")) {
			return false;
		}

		String[] sysAdmins = tpModel.getSysAdmin().split(" ");
		String[] secAdmins = tpModel.getSecAdmin().split(" ");
		String[] auditors = tpModel.getAuditor().split(" ");
		Set<String> uniqueNames = new HashSet<String>();
		uniqueNames.addAll(Arrays.asList(sysAdmins));
		uniqueNames.addAll(Arrays.asList(secAdmins));
		uniqueNames.addAll(Arrays.asList(auditors));
		if (uniqueNames.size() == sysAdmins.length + secAdmins.length + auditors.length) {// 三个角色对应的账户不能有重复
			System.out.println("***************************************************************");
			System.out.println("AWS以三员安全保密控制模式运行");
			System.out.println("***************************************************************");

			// Only reached when the configuration is valid, so an invalid configuration never
			// locks out admin.
			deActiveAdmin();// 服务开启时默认将admin停用
			return true;
		} else {
			printMsg("三员配置不正确，相应角色AWS账户不能重复!!!");
		}
		return false;
	}

	public static void initUser() {
		// The team id is the platform team prefix followed by "Security"; the same id is removed
		// when the service is off.
		String teamId = AppPlatformConfig.awsteam + "Security";
		AuditConfModel conf = Auditor.getLgConf();

		if (tpModel.isON()) {
			// 先创建缺失的账号
			initDefaultUser(tpModel.getAuditor());
			initDefaultUser(tpModel.getSecAdmin());
			initDefaultUser(tpModel.getSysAdmin());
			// Refreshes the derivative id lists in the model; derivative users are not added to
			// the team below, only the original role ids are.
			initDerivativeUser();

			AppTeam team = AppPlatformConfig.getAppTeamById(teamId);
			// 默认创建组织
			if (team == null) {
				team = new AppTeam();
				// Permissions are set only when the team is first created; an existing team keeps
				// the permissions it already has.
				team.setAppsPermissions(getAppsPermissions());
				team.setDesc("AWS三员默认组");
				team.setName("AWS Security Team1");
				team.setValid(true);
				team.setId(teamId);
				AppPlatformConfig.addTeam(team);
			}

			// 将三员配置的账号添加到该团队
			HighSecurity.addMemberByTeam(team, tpModel.getAuditor());
			HighSecurity.addMemberByTeam(team, tpModel.getSecAdmin());
			HighSecurity.addMemberByTeam(team, tpModel.getSysAdmin());
			// Saves the team every time, so role ids added to the configuration since the last
			// start become members.
			AppPlatformConfig.modifyTeam(team);
			if (conf != null) {
				// The audit configuration is flagged only when one exists and only while the
				// service is on.
				conf.setDao(true);
			}
		} else {
			// 删除默认的三员组织
			AppPlatformConfig.removeTeam(teamId);
		}
	}

	/**
	 * Splits on single spaces and appends only ids not already members, so repeated startups add
	 * no duplicates.
	 */
	private static void addMemberByTeam(AppTeam team, String users) {
		String[] usersArray = users.split(" ");
		for (String user : usersArray) {
			if (!team.getMembers().contains(user)) {
				team.getMembers().add(user);
			}
		}
	}

	private static List<AppContext> getApps() {
		List<AppContext> installApps = new ArrayList<>();

		try {
			// On AppContainerException the trace is printed and the empty list stays, so the new
			// team gets no app permissions.
			installApps = AMCUtil.queryAllAppsList();
		} catch (AppContainerException e) {
			e.printStackTrace();
		}

		List<AppContext> list = new ArrayList<>();
		for (AppContext app : installApps) {
			list.add(app);
		}
		return list;
	}

	private static Map<String, String> getAppsPermissions() {
		Map<String, String> appsPermissions = new HashMap<>();
		List<AppContext> list = getApps();
		for (int i = 0; i < list.size(); i++) {
			AppContext app = list.get(i);
			// Every installed app receives the same permission value.
			appsPermissions.put(app.getId(), "AB");
		}
		return appsPermissions;
	}

	private static void printMsg(String msg) {
		// Goes to both stdout and stderr, with a blank line first on stdout, so configuration
		// errors show in either log.
		System.out.println(" ");
		System.out.println(msg);
		System.err.println(msg);
	}

	/**
	 * 角色对应的功能权限,防止非法访问
	 * 
	 * @param me
	 * @param cmd
	 * @return
	 */
	public static boolean checkBPMCmdAccess(UserContext me, String cmd) {
		// Only commands named in at least one role's command list are restricted; all others, and
		// every command while the service is off, pass. A restricted command passes if the user
		// holds any role whose list includes it; e.g. a command in both the system and security
		// lists is open to either role. A denial is recorded as unauthorized access.
		if (HighSecurity.isON() && is3pCmd(cmd)) {
			boolean chk = (HighSecurity.is3PSysAdmin(me) && hasAc(tpModel.getSysCmd(), cmd));
			chk = chk || (HighSecurity.is3PSecAdmin(me) && hasAc(tpModel.getSecCmd(), cmd));
			chk = chk || (HighSecurity.is3PAuditor(me) && hasAc(tpModel.getAuditorCmd(), cmd));
			if (!chk) {
				SDK.getLogAPI().unauthorizedAccess(me, "越权访问三员保护功能");
			}
			return chk;
		}
		return true;
	}

	public static void addNavSysAdministrator(UserContext uc, String rid) {
		// The built-in admin is skipped; others get manager access to the navigation resource,
		// granted to "uid|user" in their own company. Failures are printed, not thrown.
		if (!"admin".equals(uc.getUID())) {
			AccessControlWeb web = new AccessControlWeb(uc);
			String resourceId = rid;
			String tableName = NavACCM.resourceType;
			int accessMode = NavACCM.MANAGER.getType();
			String acOrg = uc.getUserModel().getUID() + "|user";
			try {
				web.appendACResource(resourceId, tableName, acOrg, accessMode, uc.getCompanyModel().getId(), 0,
						"Console");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void addCompanyAdministrator(UserContext uc, String rid) {
		if (!"admin".equals(uc.getUID())) {
			AccessControlWeb web = new AccessControlWeb(uc);
			String resourceId = rid;
			String resourceType = CompanyACCM.resourceType;
			int type = CompanyACCM.VISIT.getType();
			String acOrg = uc.getUserModel().getUID() + "|user";
			// Unlike addNavSysAdministrator, this grant has no catch, so any exception reaches the
			// caller.
			web.appendACResource(resourceId, resourceType, acOrg, type, uc.getCompanyModel().getId(), 0, "Console");

		}
	}

	/**
	 * 菜单
	 */
	public static boolean checkBPMMenuAccess(String uid, String menuId) {
		return checkBPMMenuAccessInner(uid, menuId);
	}

	/**
	 * Does not test isON, and returns false for any user outside the three roles. Derivative
	 * accounts of any role are denied the one fixed menu id before role lists are consulted. Roles
	 * are tried in the order system, security, auditor, and the first role the user holds decides
	 * alone, so a user in two roles sees only the first role's menus.
	 */
	private static boolean checkBPMMenuAccessInner(String uid, String menuId) {
		if ("obj_2376d8ca158247eabbf717c61a9fa797".equals(menuId)
				&& (isDerivativeSysAdmin(uid) || isDerivativeAuditor(uid) || isDerivativeSecAdmin(uid))) {
			return false;
		}
		if (HighSecurity.is3PSysAdmin(uid)) {
			return hasAc(tpModel.getSysAdminMenu(), menuId);
		} else if (HighSecurity.is3PSecAdmin(uid)) {
			return hasAc(tpModel.getSecAdminMenu(), menuId);
		} else if (HighSecurity.is3PAuditor(uid)) {
			return hasAc(tpModel.getAuditorMenu(), menuId);
		}
		return false;
	}

	/**
	 * 查找list中是否含有id
	 * 
	 * @param list
	 * @param item
	 * @return
	 */
	public static boolean hasAc(String list, String item) {
		// Padding both sides with spaces makes the match whole-token: list "a bc" with item "b"
		// searches " a bc " for " b " and fails, while item "bc" matches.
		if ((' ' + list + ' ').indexOf(' ' + item + ' ') != -1) {
			return true;
		}
		return false;
	}

	/**
	 * 激活系统内置管理员账号admin
	 */
	private static boolean activeAdmin() {
		// The CLOSED=1 condition makes a repeat call a no-op; the return value is always true.
		String sql = "UPDATE ORGUSER SET CLOSED=0 WHERE USERID='admin' AND CLOSED=1";
		DBSql.update(sql);
		return true;
	}

	/**
	 * 高安全服务启用时关闭系统内置管理员账号admin
	 */
	private static boolean deActiveAdmin() {
		// Mirror of activeAdmin: only an open admin row is closed, and the result is always true.
		String sql = "UPDATE ORGUSER set CLOSED=1 WHERE USERID='admin' AND CLOSED=0";

		DBSql.update(sql);

		return true;
	}

	private static boolean is3PSysAdmin(UserModel model) {
		// A null model is not in any role; otherwise the decision is made by the uid overload.
		if (model == null) {
			return false;
		}
		if (is3PSysAdmin(model.getUID())) {
			return true;
		}
		return false;
	}

	private static boolean is3PSecAdmin(UserModel model) {
		if (model == null) {
			return false;
		}
		if (is3PSecAdmin(model.getUID())) {
			return true;
		}
		return false;
	}

	private static boolean is3PAuditor(UserModel model) {
		if (model == null) {
			return false;
		}
		if (is3PAuditor(model.getUID())) {
			return true;
		}
		return false;
	}

	/**
	 * 系统管理员
	 * 
	 * @param uc
	 * @return
	 */
	public static boolean is3PSysAdmin(UserContext uc) {
		// A null context, or one whose user model is null, yields false; otherwise the uid lists
		// decide.
		if (uc == null) {
			return false;
		}
		if (is3PSysAdmin(uc.getUserModel())) {
			return true;
		}
		return false;
	}

	/**
	 * 安全保密员
	 * 
	 * @param uc
	 * @return
	 */
	public static boolean is3PSecAdmin(UserContext uc) {
		if (uc == null) {
			return false;
		}
		if (is3PSecAdmin(uc.getUserModel())) {
			return true;
		}
		return false;
	}

	/**
	 * 审计员
	 * 
	 * @param uc
	 * @return
	 */
	public static boolean is3PAuditor(UserContext uc) {
		if (uc == null) {
			return false;
		}
		if (is3PAuditor(uc.getUserModel())) {
			return true;
		}
		return false;
	}

	/**
	 * 是否是三员菜单
	 * 
	 * @param menuId
	 * @return
	 */
	public static boolean is3pMenu(String menuId) {
		// Tests membership in any role's menu list without looking at isON or at the user.
		if (hasAc(tpModel.getSysAdminMenu(), menuId) || hasAc(tpModel.getSecAdminMenu(), menuId)
				|| hasAc(tpModel.getAuditorMenu(), menuId)) {
			return true;
		}
		return false;
	}

	/**
	 * 是否是三员功能
	 */
	private static boolean is3pCmd(String cmd) {
		// Decides which commands checkBPMCmdAccess restricts: a command absent from all three
		// lists is never checked.
		if (hasAc(tpModel.getSysCmd(), cmd) || hasAc(tpModel.getSecCmd(), cmd)
				|| hasAc(tpModel.getAuditorCmd(), cmd)) {
			return true;
		}
		return false;
	}

	public static boolean is3pRole(String uid) { // 判断是否是3员角色账号
		if (is3PSysAdmin(uid) || is3PSecAdmin(uid) || is3PAuditor(uid)) {
			return true;
		}
		return false;
	}

	public static boolean isDerivativeSysAdmin(String uid) { // 判断是否是衍生系统管理员账号
		// Derivative lists are filled by initDerivativeUser; until it has run, or when it finds no
		// users, they are empty and this returns false.
		return hasAc(tpModel.getDerivativeSysAdmin(), uid);
	}

	public static boolean isOriginalSysAdmin(String uid) { // 判断是否是原生系统管理员账号
		return hasAc(tpModel.getSysAdmin(), uid);
	}

	/**
	 * A user counts as a system administrator whether listed as an original or as a derivative
	 * account; the other two roles follow the same pattern.
	 */
	public static boolean is3PSysAdmin(String uid) { // 判断是否是系统管理员账号体系（包含原生和衍生）
		if (isOriginalSysAdmin(uid) || isDerivativeSysAdmin(uid)) {
			return true;
		}
		return false;
	}

	public static boolean isDerivativeSecAdmin(String uid) { // 判断是否是安全保密员衍生账号
		return hasAc(tpModel.getDerivativeSecAdmin(), uid);
	}

	public static boolean isOriginalSecAdmin(String uid) { // 判断是否是安全保密员原生账号
		return hasAc(tpModel.getSecAdmin(), uid);
	}

	public static boolean is3PSecAdmin(String uid) { // 判断是否是安全保密员账号体系（包含原生和衍生）
		if (isOriginalSecAdmin(uid) || isDerivativeSecAdmin(uid)) {
			return true;
		}
		return false;
	}

	public static boolean isDerivativeAuditor(String uid) { // 判断是否是衍生审计员账号
		return hasAc(tpModel.getDerivativeAuditor(), uid);
	}

	public static boolean isOriginalAuditor(String uid) { // 判断是否是审计员原生账号
		return hasAc(tpModel.getAuditor(), uid);
	}

	public static boolean is3PAuditor(String uid) { // 判断是否是审计员账号体系（包含原生和衍生）
		if (isOriginalAuditor(uid) || isDerivativeAuditor(uid)) {
			return true;
		}
		return false;
	}

	private static void load3PConfig() { // 读取aws-high-security.xml高安全配置文件
		if (tpModel == null) {
			tpModel = new HighSecurityModel();
		}
		// External entities and external DTD loading are switched off before parsing, so the read
		// touches only the configuration file itself.
		SAXReader saxReader = new SAXReader();

		try {
			// 不解析外部实体
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// 读取aws的三员配置文件
			Document doc = saxReader.read(xml);
			Element el = (Element) doc.getRootElement().selectSingleNode("/AWSHighSecurity/SecurityPlugs");
			// A missing attribute yields null, which equalsIgnoreCase treats as not "on", so the
			// service and security levels default to off.
			tpModel.setON("on".equalsIgnoreCase(el.attributeValue("service")));
			tpModel.setSecurityLevel("on".equalsIgnoreCase(el.attributeValue("securityLevel")));
			// getElementText turns absent elements into "", so the id, menu and command lists are
			// never null after a successful load.
			tpModel.setSysAdmin(getElementText(el.selectSingleNode("sysadmin/uids")));
			tpModel.setSysAdminMenu(getElementText(el.selectSingleNode("sysadmin/accessmenu")));
			tpModel.setSysCmd(getElementText(el.selectSingleNode("sysadmin/accesscmd")));

			tpModel.setSecAdmin(getElementText(el.selectSingleNode("secadmin/uids")));
			tpModel.setSecAdminMenu(getElementText(el.selectSingleNode("secadmin/accessmenu")));
			tpModel.setSecCmd(getElementText(el.selectSingleNode("secadmin/accesscmd")));

			tpModel.setAuditor(getElementText(el.selectSingleNode("auditor/uids")));
			tpModel.setAuditorMenu(getElementText(el.selectSingleNode("auditor/accessmenu")));
			tpModel.setAuditorCmd(getElementText(el.selectSingleNode("auditor/accesscmd")));

			tpModel.setLevel0MinLength(getElementText(el.selectSingleNode("pwd/level0MinLength")));
			tpModel.setLevel1MinLength(getElementText(el.selectSingleNode("pwd/level1MinLength")));
			tpModel.setLevel2MinLength(getElementText(el.selectSingleNode("pwd/level2MinLength")));
			tpModel.setLevel3MinLength(getElementText(el.selectSingleNode("pwd/level3MinLength")));

			tpModel.setLevel0Cycle(getElementText(el.selectSingleNode("pwd/level0Cycle")));
			tpModel.setLevel1Cycle(getElementText(el.selectSingleNode("pwd/level1Cycle")));
			tpModel.setLevel2Cycle(getElementText(el.selectSingleNode("pwd/level2Cycle")));
			tpModel.setLevel3Cycle(getElementText(el.selectSingleNode("pwd/level3Cycle")));
			tpModel.setComplexityRegular(getElementText(el.selectSingleNode("pwd/complexityRegular")));
			String s0 = getElementText(el.selectSingleNode("retentionTime/s0"));

			String s1 = getElementText(el.selectSingleNode("retentionTime/s1"));
			String s2 = getElementText(el.selectSingleNode("retentionTime/s2"));
			// Retention days are taken only when the text is all digits and above zero: "30" sets
			// 30, while "", "0", "-5" or "abc" keep the model default. A digit string beyond int
			// range makes parseInt throw, which ends loading at that point through the catch
			// below.
			if (UtilString.isNotEmpty(s0) && s0.matches("[0-9]+")) {
				if (Integer.parseInt(s0) > 0) {
					tpModel.setS0(Integer.parseInt(s0));
				}
			}
			if (UtilString.isNotEmpty(s1) && s1.matches("[0-9]+")) {
				if (Integer.parseInt(s1) > 0) {
					tpModel.setS1(Integer.parseInt(s1));
				}
			}
			if (UtilString.isNotEmpty(s2) && s2.matches("[0-9]+")) {
				if (Integer.parseInt(s2) > 0) {
					tpModel.setS2(Integer.parseInt(s2));
				}
			}

			String accessWarningTime = getElementText(el.selectSingleNode("accessWarningTime"));
			// Same rule as the retention values: only a positive all-digit number of hours
			// replaces the default.
			if (UtilString.isNotEmpty(accessWarningTime) && accessWarningTime.matches("[0-9]+")) {
				if (Integer.parseInt(accessWarningTime) > 0) {
					tpModel.setAccessWarningTime(Integer.parseInt(accessWarningTime));
				}
			}
			tpModel.setUserDefaultRole(getElementText(el.selectSingleNode("userDefaultRole")));
			// Each child under properties is stored in the model's shared properties map under its
			// trimmed, upper-cased name attribute, with its trimmed text; a later duplicate name
			// overwrites an earlier one.
			Element properties = (Element) el.selectSingleNode("properties");
			Iterator propertyIterator = properties.elementIterator();
			while (propertyIterator.hasNext()) {
				Element property = (Element) propertyIterator.next();
				String name = property.attributeValue("name");
				String value = property.getTextTrim();
				HighSecurityModel.getProperties().put(name.trim().toUpperCase(), value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rereads the file and overwrites the text of elements that already exist; the // paths search
	 * the whole document, not just below SecurityPlugs, and missing elements are skipped rather
	 * than created. Derivative lists and properties are not written. The service and securityLevel
	 * attributes must already exist, since dom4j's attribute returns null for a missing one.
	 */
	public static void store() throws Exception { // 更新存储aws的三员配置属性到aws-high-security.xml
		SAXReader saxReader = new SAXReader();
		// 不解析外部实体
		saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = saxReader.read(new File(xml));
		Element el = (Element) doc.getRootElement().selectSingleNode("/AWSHighSecurity/SecurityPlugs");
		setElementText(el, "//sysadmin/uids", tpModel.getSysAdmin());
		setElementText(el, "//sysadmin/accessmenu", tpModel.getSysAdminMenu());
		setElementText(el, "//sysadmin/accesscmd", tpModel.getSysCmd());

		setElementText(el, "//secadmin/uids", tpModel.getSecAdmin());
		setElementText(el, "//secadmin/accessmenu", tpModel.getSecAdminMenu());
		setElementText(el, "//secadmin/accesscmd", tpModel.getSecCmd());

		setElementText(el, "//auditor/uids", tpModel.getAuditor());
		setElementText(el, "//auditor/accessmenu", tpModel.getAuditorMenu());
		setElementText(el, "//auditor/accesscmd", tpModel.getAuditorCmd());

		setElementText(el, "//pwd/level0MinLength", tpModel.getLevel0MinLength());
		setElementText(el, "//pwd/level1MinLength", tpModel.getLevel1MinLength());
		setElementText(el, "//pwd/level2MinLength", tpModel.getLevel2MinLength());
		setElementText(el, "//pwd/level3MinLength", tpModel.getLevel3MinLength());

		setElementText(el, "//pwd/level0Cycle", tpModel.getLevel0Cycle());
		setElementText(el, "//pwd/level1Cycle", tpModel.getLevel1Cycle());
		setElementText(el, "//pwd/level2Cycle", tpModel.getLevel2Cycle());
		setElementText(el, "//pwd/level3Cycle", tpModel.getLevel3Cycle());
		setElementText(el, "//pwd/complexityRegular", tpModel.getComplexityRegular());

		// Numbers are written as plain decimal text, which load3PConfig reads back only if
		// positive.
		setElementText(el, "//retentionTime/s0", tpModel.getS0() + "");
		setElementText(el, "//retentionTime/s1", tpModel.getS1() + "");
		setElementText(el, "//retentionTime/s2", tpModel.getS2() + "");

		setElementText(el, "//accessWarningTime", tpModel.getAccessWarningTime() + "");
		setElementText(el, "//userDefaultRole", tpModel.getUserDefaultRole());

		el.attribute("service").setText((tpModel.isON()) ? "on" : "off");
		el.attribute("securityLevel").setText((tpModel.isSecurityLevel()) ? "on" : "off");

		// The whole document is rewritten in place, pretty-printed as UTF-8, replacing the file's
		// previous layout.
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding("utf-8");
		XMLWriter writer = null;
		try {
			writer = new XMLWriter(new FileOutputStream(new File(xml)), format);
			writer.write(doc);
		} finally {
			try {
				// Closing in finally releases the file stream even when writing fails.
				writer.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static boolean isON() {
		return tpModel.isON();
	}

	public static boolean isSecurityLevel() {
		return tpModel.isSecurityLevel();
	}

	/**
	 * 验证用户 密级 与实例密级
	 * 
	 * @param uid
	 * @param processInstId
	 * @return
	 */
	public static boolean hasSecurityLevel(String uid, String processInstId) {
		// With security levels off every user passes; otherwise the user is fetched from the cache
		// and the instance by id.
		if (HighSecurity.isSecurityLevel()) {
			return hasSecurityLevel(UserCache.getModel(uid),
					SDK.getProcessAPI().getInstanceById(processInstId));
		}
		return true;
	}

	/**
	 * 验证用户密级 与实例密级
	 * 
	 * @param uid
	 * @param processInstance
	 * @return
	 */
	public static boolean hasSecurityLevel(String uid, ProcessInstance processInstance) {
		if (HighSecurity.isSecurityLevel()) {
			return hasSecurityLevel(UserCache.getModel(uid), processInstance);
		}
		return true;
	}

	/**
	 * 验证用户密级 与实例密级
	 * 
	 * @param model
	 * @param processInstance
	 * @return
	 */
	public static boolean hasSecurityLevel(UserModel model, ProcessInstance processInstance) {
		if (HighSecurity.isSecurityLevel()) {
			// The instance's required level comes from getSecurityLevelByProcessInstance, which
			// yields -1 when no level applies.
			return hasSecurityLevel(model, getSecurityLevelByProcessInstance(processInstance));
		}
		return true;
	}

	/**
	 * Returns the instance's own level only when levels are on, the instance is non-null and its
	 * cached definition enables security layers; every other case returns -1, which
	 * hasSecurityLevel accepts for any user whose level is at least -1.
	 */
	public static int getSecurityLevelByProcessInstance(ProcessInstance processInstance) {
		if (HighSecurity.isSecurityLevel()) {
			if (processInstance == null) {
				return -1;
			}
			ProcessDefinition pdf = ProcessDefCache.getInstance()
					.get(processInstance.getProcessDefId());
			if (pdf != null && pdf.isSecurityLayer()) {
				return processInstance.getSecurityLayer();
			}

		}
		return -1;
	}

	/**
	 * 验证用户密级
	 * 
	 * @param model
	 * @param securityLayer
	 * @return
	 */
	public static boolean hasSecurityLevel(UserModel model, int securityLayer) {
		// Passes when the user's level is at least the required one: level 2 against layer 3
		// fails, against layer 2 or -1 passes. The model must be non-null, since it is
		// dereferenced here.
		if (model.getSecurityLevel() < securityLayer) {
			return false;
		}
		return true;
	}

	private static void setElementText(Element root, String xp, String text) {
		// A path that matches nothing leaves the document unchanged.
		Element el = (Element) root.selectSingleNode(xp);
		if (el != null) {
			el.setText(text);
		}
	}

	private static String getElementText(Node n) {
		if (n != null) {
			// Returns trimmed text, so surrounding whitespace and line breaks in the file never
			// reach the id lists.
			return ((Element) n).getTextTrim();
		}
		return "";
	}

	/**
	 * 初始化缺失的默认账号
	 * 
	 * @param users
	 */
	private static void initDefaultUser(String users) {
		// A null or blank list creates nothing.
		if (users == null || users.trim().equals("")) {
			return;
		}

		UserModel admin = UserCache.getModel("admin");
		if (admin == null) {
			return;
		}
		String deptId = admin.getDepartmentId();
		String roleId = admin.getRoleId();
		// New accounts use the portal's default security password and are created as non-managers.
		String password = AWSPortalConf.getSecurityPwdDefault();
		boolean isManager = false;

		// 默认账号与用户名称的对应关系
		String strDefaultNames = "{\"system1\":\"系统管理员1\",\"system2\":\"系统管理员2\","
				+ "\"security1\":\"安全保密管理员1\",\"security2\":\"安全保密管理员2\","
				+ "\"auditor1\":\"安全审计员1\",\"auditor2\":\"安全审计员2\"}";
		// Known default ids get fixed display names; any other id is used as its own name, e.g.
		// "system1" is named "系统管理员1" while "ops9" is named "ops9".
		JSONObject defaultNames = JSONObject.parseObject(strDefaultNames);

		for (String user : users.split(" ")) {
			if (UserCache.getModel(user) == null) {
				String userId = user;
				String userName = defaultNames.getString(user) == null ? user : defaultNames.getString(user);

				SDK.getORGAPI().createUser(deptId, userId, userName, roleId, password, isManager);
			}
		}

	}

	public static void initDerivativeUser() {
		JSONArray derivativeUsers = null;
		// The derivative users come from the security app's queryDerivativeUser service, called
		// only when that app is installed and active; an error or absent users leaves the
		// derivative lists unchanged.
		AppContext app = SDK.getAppAPI().getAppContext("com.evvalio.apps.high.security");
		if (app != null && SDK.getAppAPI().isActive("com.evvalio.apps.high.security")) {
			String aslp = "aslp://com.evvalio.apps.high.security/queryDerivativeUser";
			ResponseObject ro = SDK.getAppAPI().callASLP(app, aslp, null);
			if (ro.isErr()) {
				return;
			}
			derivativeUsers = (JSONArray) ro.get("users");
		}
		if (derivativeUsers == null) {
			return;
		} else {
			// The first-entry flags keep each list free of a leading space, so hasAc's whole-token
			// match sees clean space-separated ids.
			boolean auditorFirst = true;
			boolean secAdminFirst = true;
			boolean sysAdminFirst = true;
			StringBuilder auditor = new StringBuilder();
			StringBuilder secadmin = new StringBuilder();
			StringBuilder sysadmin = new StringBuilder();
			int size = derivativeUsers.size();
			for (int i = 0; i < size; i++) {
				JSONObject derivativeUser = derivativeUsers.getJSONObject(i);
				String securityType = derivativeUser.getString("securityType");
				String userId = derivativeUser.getString("userId");
				// Users are grouped by securityType and other types are ignored:
				// [{auditor,u1},{sysadmin,u2},{auditor,u3}] gives auditor "u1 u3", sysadmin "u2"
				// and secadmin "". Each entry must carry a non-null securityType, as equals is
				// called on it.
				if (securityType.equals("auditor")) {
					if (auditorFirst) {
						auditor.append(userId);
						auditorFirst = false;
					} else {
						auditor.append(" ").append(userId);
					}
				} else if (securityType.equals("secadmin")) {
					if (secAdminFirst) {
						secadmin.append(userId);
						secAdminFirst = false;
					} else {
						secadmin.append(" ").append(userId);
					}
				} else if (securityType.equals("sysadmin")) {
					if (sysAdminFirst) {
						sysadmin.append(userId);
						sysAdminFirst = false;
					} else {
						sysadmin.append(" ").append(userId);
					}
				}
			}
			// All three lists are replaced together, so a role with no entries is emptied.
			tpModel.setDerivativeAuditor(auditor.toString());
			tpModel.setDerivativeSecAdmin(secadmin.toString());
			tpModel.setDerivativeSysAdmin(sysadmin.toString());
		}
	}

	public static void auditLog(UserContext context, String catalog, String op, String obj, String info, Level level) {
		// Takes the acting user from the context, so the context must be non-null here, unlike the
		// overload below.
		auditLog(context, catalog, context.getUID(), op, obj, info, level);
	}

	public static void auditLog(UserContext context, String catalog, String user, String op, String obj, String info,
			Level level) {
		// Audit entries are written only while the service is on, under the "SECURITY" category,
		// with an empty client IP when there is no context.
		if (isON()) {
			SDK.getLogAPI().audit("SECURITY", catalog, user, op, obj, info,
					context != null ? context.getClientIP() : "", level);
		}
	}

	/**
	 * Levels 0, 1 and 2 map to s0, s1 and s2; any other level falls back to s0.
	 */
	public static Integer getSaveDay(int level) {
		if (level == 0) {
			return tpModel.getS0();
		} else if (level == 1) {
			return tpModel.getS1();
		} else if (level == 2) {
			return tpModel.getS2();
		}
		return tpModel.getS0();
	}

	public static Integer getAccessWarningTime() {
		return tpModel.getAccessWarningTime();
	}

	public static String getUserDefaultRole() {
		return tpModel.getUserDefaultRole();
	}

	/**
	 * Raises an alarm when a security administrator, original or derivative, has not accessed the
	 * audit log within the configured number of hours. Nothing happens when the service is off,
	 * the hours are 0, or the user is unknown or closed.
	 */
	public static void warningAccessLog(String uid) {
		if (!HighSecurity.isON()) {
			return;
		}
		if (!is3PSecAdmin(uid)) {
			return;
		}
		if (tpModel.getAccessWarningTime() > 0) {
			UserModel userModel = UserCache.getModel(uid);
			if (userModel != null && !userModel.isClosed()) {
				// The 60L makes the product long: 24 hours gives 24 × 60 × 60 × 1000 = 86,400,000
				// ms, with no int overflow for large hour counts.
				long frequencyTime = tpModel.getAccessWarningTime() * 60L * 60 * 1000;
				Map<String,Object> params = new HashMap<String, Object>();
				params.put("OP", "access");
				params.put("LOG_OBJECT", "审计日志");
				params.put("OP_USER", uid);
				Timestamp time = DBSql.getTimestamp("SELECT MAX(OP_TIME) AS MAXDATE FROM SYS_AUDIT_LOG " +
						" WHERE OP =:OP AND LOG_OBJECT = :LOG_OBJECT AND OP_USER = :OP_USER", "MAXDATE",params);
				// A user who has never accessed the audit log has no latest time, so no alarm is
				// raised.
				if (time == null) {
					return;
				}
				// The elapsed milliseconds since the last access are passed with the alarm once
				// they exceed the window.
				if (System.currentTimeMillis() - time.getTime() > frequencyTime) {
					String msg = userModel.getUserName() + "<" + uid + ">"
							+ I18nRes.findValue("_bpm.platform", "指定时间内未访问日志");
					SDK.getSLAAPI().throwAlarm(msg, uid, 1,
							tpModel.getAccessWarningTime() + I18nRes.findValue("_bpm.platform", "小时内"), "",
							System.currentTimeMillis() - time.getTime(), "");
				}
			}
		}
	}

	/**
	 * The security levels of the kind ("form": files and comments of forms, else users) up to
	 * the level, as [level, name] pairs in level order
	 */
	public static List<List<String>> getLessAndEqualList(int level, String type) {
		List<List<String>> list = new ArrayList<List<String>>();
		for (List<String> item : securityList(type)) {
			// Each item is [level text, name]; with levels 0, 1 and 2 and level 1, the first two
			// items are kept. Level text that is not a number makes parseInt throw.
			if (Integer.parseInt(item.get(0)) <= level) {
				list.add(item);
			}
		}
		return list;
	}

	/**
	 * The highest security level of the kind ("form" or the users'): "val" the level, "name" its
	 * name; level 0 without any level
	 */
	public static JSONObject getHighestSec(String type) {
		JSONObject highest = new JSONObject();
		highest.put("val", 0);
		highest.put("name", "");
		// Starting below every int means the first item is always taken, even one with a negative
		// level; on equal levels the earlier item stays.
		int max = Integer.MIN_VALUE;
		for (List<String> item : securityList(type)) {
			int v = Integer.parseInt(item.get(0));
			if (v > max) {
				max = v;
				highest.put("val", v);
				highest.put("name", item.get(1));
			}
		}
		return highest;
	}

	private static List<List<String>> securityList(String type) {
		HighSecurityModel model = getSecModel();
		// Any type other than "form", including null, selects the user list.
		return "form".equals(type) ? model.getFormSecurityList() : model.getUserSecurityList();
	}
}
