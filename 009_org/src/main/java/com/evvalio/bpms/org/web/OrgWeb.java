/*
 * Serves the organization console: it renders the shared extension-field and validity parts of org
 * edit forms, lists and switches org versions, compares the released org with the design version,
 * and stores per-type extension-field definitions in a key-value dictionary app. Creating and
 * releasing a design version run on background threads whose progress lives in IAECache under a
 * fixed id per action, and a new task is refused while one of the same kind is unfinished;
 * checkVersionChangeState polls these entries and clears completed ones. checkReleaseData produces
 * uid/state entries in the shape syncReleaseData reads, and syncReleaseData copies missing
 * companies, departments, roles, part-time mappings and users into the design tables through
 * design DAOs with cache refresh turned off. Extension-field definitions go from page JSON to
 * dictionary rows through buildDictItems on save, and back through buildOrgDatas and
 * toArrayByString on load.
 */
package com.evvalio.bpms.org.web;

import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.commons.cache.iae.IAECache;
import com.evvalio.bpms.commons.cache.iae.model.IAEModel;
import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.session.cache.SessionCache;
import com.evvalio.bpms.commons.session.model.SessionModel;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.DepartmentRoleCache;
import com.evvalio.bpms.org.cache.OrgCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.cache.version.CompanyDesignCache;
import com.evvalio.bpms.org.cache.version.DepartmentDesignCache;
import com.evvalio.bpms.org.cache.version.RoleDesignCache;
import com.evvalio.bpms.org.cache.version.UserDesignCache;
import com.evvalio.bpms.org.cache.version.UserMapDesignCache;
import com.evvalio.bpms.org.dao.Company;
import com.evvalio.bpms.org.dao.Department;
import com.evvalio.bpms.org.dao.DepartmentRole;
import com.evvalio.bpms.org.dao.OrgDaoFactory;
import com.evvalio.bpms.org.dao.Role;
import com.evvalio.bpms.org.dao.User;
import com.evvalio.bpms.org.dao.UserMap;
import com.evvalio.bpms.org.dao.Version;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.DepartmentRoleModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.model.VersionModel;
import com.evvalio.bpms.org.model.impl.CompanyModelImpl;
import com.evvalio.bpms.org.model.impl.DepartmentModelImpl;
import com.evvalio.bpms.org.model.impl.DepartmentRoleModelImpl;
import com.evvalio.bpms.org.model.impl.RoleModelImpl;
import com.evvalio.bpms.org.model.impl.UserMapModelImpl;
import com.evvalio.bpms.org.model.impl.UserModelImpl;
import com.evvalio.bpms.org.util.OrgUtil;
import com.evvalio.bpms.org.versionchange.VersionChange;
import com.evvalio.bpms.org.versionchange.VersionCreateDesign;
import com.evvalio.bpms.org.versionchange.VersionReleaseDesign;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.server.conf.portal.LanguageModel;
import com.evvalio.bpms.ui.helper.UIDictUtil;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OrgWeb extends ActionWeb {

	/**
	 * 手动创建组织结构设计版的缓存Id
	 */
	public static final String ORG_CREATE_DESIGN_CACHE_ID = "ORG_CREATE_DESIGN";
	/**
	 * 手动创建组织结构设计版 action定义
	 */
	public static final String ACTION_ORG_CREATE_DESIGN = "ORG_CREATE_DESIGN";
	/**
	 * 手动发布组织结构设计版的缓存Id
	 */
	public static final String ORG_RELEASE_DESIGN_CACHE_ID = "ORG_RELEASE_DESIGN";
	/**
	 * 手动发布组织结构设计版 action定义
	 */
	public static final String ACTION_ORG_RELEASE_DESIGN = "ORG_RELEASE_DESIGN";

	public OrgWeb(UserContext context) {
		super(context);
	}

	/**
	 * Fills macroLibraries with the extension inputs, their localized labels and the validity
	 * block for the object stored in model under type. type picks the five label keys: company,
	 * dept, team and role each have their own set, and any other type keeps the default set.
	 * Getters are called by reflection, so any model class with getExt1..getExt5, isClosed and the
	 * date getters works; a missing getter or a failing call only leaves that one entry out,
	 * because each exception is swallowed.
	 */
	protected void initCommonProperties(String type, Map<String, Object> model,
			Map<String, Object> macroLibraries) {
		// 初始化扩展属性
		String extend1Label = "扩展标记1";
		String extend2Label = "扩展标记2";
		String extend3Label = "扩展标记3";
		String extend4Label = "扩展标记4";
		String extend5Label = "扩展标记5";
		// clazz stays null when nothing is stored under type; then every extend input is rendered
		// empty and the Closed and date entries are put as empty strings.
		Class clazz = null;
		if (model.get(type) != null) {
			clazz = model.get(type).getClass();
		}
		if (type.equals("company")) {
			extend1Label = "扩展标记i";
			extend2Label = "扩展标记ii";
			extend3Label = "扩展标记iii";
			extend4Label = "扩展标记iv";
			extend5Label = "扩展标记v";
		} else if (type.equals("dept")) {
			extend1Label = "扩展标记A";
			extend2Label = "扩展标记B";
			extend3Label = "扩展标记C";
			extend4Label = "扩展标记D";
			extend5Label = "扩展标记E";
		} else if (type.equals("team")) {
			extend1Label = "扩展标记F";
			extend2Label = "扩展标记G";
			extend3Label = "扩展标记H";
			extend4Label = "扩展标记I";
			extend5Label = "扩展标记J";
		} else if (type.equals("role")) {
			extend1Label = "扩展标记K";
			extend2Label = "扩展标记L";
			extend3Label = "扩展标记M";
			extend4Label = "扩展标记N";
			extend5Label = "扩展标记O";
		}
		// For i from 1 to 5 calls getExt<i>, e.g. getExt3 for extend3, and writes a text input
		// whose value is HTML-escaped; a null value prints as the text null because of
		// String.valueOf.
		for (int i = 1; i <= 5; i++) {
			try {
				Object val = "";
				if (clazz != null) {
					Method m = clazz.getMethod("getExt" + i);
					val = m.invoke(model.get(type));
				}
				macroLibraries.put("extend" + i,
						"<input type='text' id='extend" + i + "' name='extend"
								+ i + "' class='txt' value='" + escapeHtmlAttribute(String.valueOf(val)) + "'>");
			} catch (Exception e) {

			}
		}
		// Labels are resolved for the session language only after the type-specific keys are
		// chosen, so an unconfigured key falls back to the key text itself.
		String lang= getContext().getLanguage();
		macroLibraries.put("extend1Label", getExtendLabel(lang,extend1Label));
		macroLibraries.put("extend2Label", getExtendLabel(lang,extend2Label));
		macroLibraries.put("extend3Label", getExtendLabel(lang,extend3Label));
		macroLibraries.put("extend4Label", getExtendLabel(lang,extend4Label));
		macroLibraries.put("extend5Label", getExtendLabel(lang,extend5Label));
		
		Map<String, Object> map = new HashMap<String, Object>();
		// Index 0 gets the is prefix and the rest get, giving isClosed, getBeginDate, getEndDate,
		// getCloseDate, getCreateDate, getUpdateDate, getId. The branches below rely on this
		// order: 1 and 2 are dates, 3 to 5 are date-times, and the last is the id.
		String[] method = new String[] { "Closed", "BeginDate", "EndDate",
				"CloseDate", "CreateDate",  "UpdateDate", "Id" };
		// For one fixed company id the Closed checkbox is rendered with the disabled attribute.
		String flag = "";
		if (model.get(type) instanceof CompanyModel) {
			CompanyModel cm = (CompanyModel) model.get(type);
			if (cm.getId().equals("8911e732-b42a-4556-853f-ad32761bcbee")) {
				flag = " disabled";
			}
		}
		String modelId = "";
		for (int i = 0; i < method.length; i++) {
			String name = (i == 0 ? "is" : "get") + method[i];
			try {
				String val = "";
				if (clazz != null) {
					Method m = clazz.getMethod(name);
					Object v = m.invoke(model.get(type));
					// Closed becomes "1" or "0"; e.g. true gives Closed=1 and ClosedCheck=checked,
					// with " disabled" appended for the fixed company.
					if (i == 0) {
						val = v.toString().equals("true") ? "1" : "0";
						map.put("ClosedCheck", (val.equals("1") ? "checked" : "")+flag);
					}
					if (i == 1 || i == 2) {
						val = UtilDate.dateFormat((Timestamp) v);
					} else if (i >= 3 && i < method.length - 1) {
						val = UtilDate.datetimeFormat((Timestamp) v,"yyyy-MM-dd HH:mm");
					} else if (i == method.length - 1) {
						// The id is kept only in modelId; the Id map entry keeps the empty val.
						modelId = (String) v;
					}
				}
				map.put(method[i], val);
			} catch (Exception e) {

			}
		}

		// Users are tested by their unique id instead of getId for the emptiness check below.
		if (model.get(type) instanceof UserModel) {
			UserModel um = (UserModel) model.get(type);
			modelId = um.getUniqueId();
		}

		// An empty modelId, which includes the case of no object at all, hides both the close
		// option and the date rows.
		if (UtilString.isEmpty(modelId)) { // 没有关闭和关闭日期
			map.put("closeDisplay", "display:none;");
			macroLibraries.put("dateDisplay", "display:none;");
		} else {
			map.put("closeDisplay", "");
			macroLibraries.put("dateDisplay", "");
		}
		// The same map is exposed to the page directly and also merged into the validity
		// sub-template, so that template sees closeDisplay and ClosedCheck too.
		macroLibraries.putAll(map);
		String validity = HtmlPageTemplate.merge("_bpm.platform",
				"console.m.org.common.validity.htm", map);
		macroLibraries.put("validity", validity);
	}

	/**
	 * Replaces the five HTML-special characters one at a time, so an "&" in the input is never
	 * escaped twice. Example: a'b becomes a&#39;b.
	 */
	private static String escapeHtmlAttribute(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Reads the platform property named by label and expects a JSON object keyed by language code,
	 * e.g. {"en":"Level"} with lang en gives Level. An empty property, or one that does not parse,
	 * returns label itself; valid JSON without an entry for lang returns null.
	 */
	public static String getExtendLabel(String lang,String label) {
		String str = SDK.getAppAPI().getProperty("_bpm.platform",label);
		if (!UtilString.isEmpty(str)) {
			try {
				JSONObject json = UtilSerialize
						.parseObject(str);
				return json.getString(lang);
			} catch (Exception e) {
				return label;
			}
		}
		return label;
	}

	/**
	 * Builds one JSON row per record from the version DAO's getInstance list, with dates formatted
	 * as date-times, and merges them into the version list page.
	 */
	public String openVersionManagerPage(String config) {
		Map<String, Object> macroLibraries = new HashMap<>();
		List<VersionModel> versionList = OrgDaoFactory.createVersion()
				.getInstance();
		JSONArray datas = new JSONArray();
		for (VersionModel vm : versionList) {
			JSONObject jo = new JSONObject();
			jo.put("archiveDate", UtilDate.datetimeFormat(vm.getArchiveDate()));
			jo.put("createDate", UtilDate.datetimeFormat(vm.getCreateDate()));
			jo.put("desc", vm.getDesc());
			jo.put("ext2", vm.getExt2());
			jo.put("ext1", vm.getExt1());
			jo.put("ext3", vm.getExt3());
			jo.put("id", vm.getId());
			jo.put("orderIndex", vm.getOrderIndex());
			jo.put("versionState", vm.getVersionState());
			jo.put("versionNo", vm.getVersionNo());
			datas.add(jo);
		}
		macroLibraries.put("datas", datas);
		// isDesign and isRelease are CSS display values: in the design version isDesign is none,
		// otherwise isRelease is none, so exactly one of the two page sections is hidden.
		boolean isDesign = OrgUtil.isOrgDesignVersion(DispatcherRequest
				.getContext());
		macroLibraries.put("isDesign", isDesign ? "none" : "");
		macroLibraries.put("isRelease", !isDesign ? "none" : "");
		return HtmlPageTemplate.merge("_bpm.platform",
				"console.m.org.version.list.htm", macroLibraries);
	}

	/**
	 * 检查与设计版的差异数据
	 * 
	 * @return
	 */
	public String checkReleaseData() {
		// Compares every released user with the design version by UID. A user missing from design
		// is reported as new; a user closed in the released org but open in design is reported as
		// close; every other user is left out. Each entry carries uid, name, department path,
		// company, role and state, so the array under data has the shape syncReleaseData reads.
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONArray differences = new JSONArray();
		// Users are walked in department id order, so entries of one department come out next to
		// each other.
		Iterator<UserModel> users = UserCache.getCache(false)
				.iteratorSorted(new Comparator<UserModel>() {
					@Override
					public int compare(UserModel o1, UserModel o2) {
						return o1.getDepartmentId().compareTo(o2.getDepartmentId());
					}
				});
		UserDesignCache designUsersCache = (UserDesignCache) UserDesignCache
				.getCache();
		while (users.hasNext()) {
			UserModel userModel = users.next();
			UserModel userDesignModel = designUsersCache.get(userModel.getUID());
			if (userDesignModel != null) {
				if (userModel.isClosed() && !userDesignModel.isClosed()) {
					JSONObject d = new JSONObject();
					buildInfoByUserModel(d, userModel);
					d.put("state", "close");
					differences.add(d);
				}
			} else {
				JSONObject d = new JSONObject();
				buildInfoByUserModel(d, userModel);
				d.put("state", "new");
				differences.add(d);
			}
		}
		ro.put("data", differences);
		return ro.toString();
	}

	/**
	 * Precondition: the user's department, that department's company and the user's role are all
	 * present in the released caches, since each lookup result is used directly for its display
	 * name.
	 */
	private void buildInfoByUserModel(JSONObject user, UserModel userModel) {
		DepartmentModelImpl dl = (DepartmentModelImpl) DepartmentCache
				.getCache(false).get(userModel.getDepartmentId());
		CompanyModelImpl cml = (CompanyModelImpl) CompanyCache.getCache(false)
				.get(dl.getCompanyId());
		RoleModelImpl rml = (RoleModelImpl) RoleCache.getCache(false).get(
				userModel.getRoleId());
		user.put("uid", userModel.getUID());
		user.put("name", userModel.getUserNameAlias());
		user.put("dept", dl.getPathNameI18NOfCache(false));
		user.put("company", cml.getNameI18N());
		user.put("role", rml.getNameI18N());
	}

	/**
	 * Makes sure a released department and its ancestors exist in the design tables. It recurses
	 * up the parent chain before touching the current department, so ancestors are written first;
	 * the recursion stops at a department whose parent id is one of the two fixed values tested
	 * below, and there the department's company is inserted into design if missing. The department
	 * is then inserted if absent, or updated if its design parent differs; one with the same
	 * parent is left as is.
	 */
	private void checkAndInsertDepartMent(String departmentId,
			Company companyDao, Department deptDao, Connection conn) {
		DepartmentModel department = DepartmentCache.getCache(
				false).get(departmentId);
		DepartmentModel designDepartment = DepartmentDesignCache
				.getCache(true).get(departmentId);
		if (!"00000000-0000-0000-0000-000000000000".equals(department
				.getParentDepartmentId())
				&& !"0".equals(department.getParentDepartmentId())) {
			checkAndInsertDepartMent(department.getParentDepartmentId(),
					companyDao, deptDao, conn);
		} else {
			// 单位
			CompanyModel companyDesign = CompanyDesignCache
					.getCache(true).get(department.getCompanyId());
			if (companyDesign == null) {
				CompanyModel companyModel = CompanyCache
						.getCache(false).get(department.getCompanyId());
				companyDao.insert(conn, (CompanyModelImpl) companyModel);
			}
		}
		if (designDepartment == null)
			deptDao.insert(conn, (DepartmentModelImpl) department);
		else {
			if(!department.getParentDepartmentId().equals(designDepartment.getParentDepartmentId())){
				deptDao.update(conn, (DepartmentModelImpl) department);
			}
		}
	}

	//数据说明： 在发布组织结构的时候，只是简单的把新的重复的数据在设计版插入新的数据，不理会一些脏数据
	public void syncReleaseData(Connection conn, JSONObject obj) {
		// For each entry of obj.data, state new copies the released user into design along with
		// what it depends on, and state close disables the user's design account; any other state
		// is ignored. Every design DAO is created once with refreshCache set to false and all
		// inserts use the caller's conn.
		JSONArray datas = obj.getJSONArray("data");
		Company comDao = OrgDaoFactory.createDesignCompany();
		comDao.getParams().put("refreshCache", false);
		Department departDao = OrgDaoFactory.createDesignDepartment();
		departDao.getParams().put("refreshCache", false);
		User userDao = OrgDaoFactory.createDesignUser();
		userDao.getParams().put("refreshCache", false);
		Role roleDao = OrgDaoFactory.createDesignRole();
		roleDao.getParams().put("refreshCache", false);
		UserMap userMapDao = OrgDaoFactory.createDesignUserMap();
		userMapDao.getParams().put("refreshCache", false);
		DepartmentRole drDao = OrgDaoFactory.createDesignDepartmentRole();
		drDao.getParams().put("refreshCache", false);
		int size = datas.size();
		for (int i = 0; i < size; i++) {
			JSONObject data = datas.getJSONObject(i);
			String uid = data.getString("uid");
			String state = data.getString("state");
			if ("new".equals(state)) {
				UserModel userModel = UserCache.getCache(false)
						.get(uid);
				// The order is department chain and company, then role, then part-time mappings,
				// then the user row and its department-role links, so department, company and role
				// rows are written before the rows that name them.
				checkAndInsertDepartMent(userModel.getDepartmentId(), comDao,
						departDao, conn);
				// 角色
				RoleModel roleDesignModel = RoleDesignCache
						.getCache(true).get(userModel.getRoleId());
				if (roleDesignModel == null) {
					roleDao.insert(conn, (RoleModelImpl) RoleCache.getCache(
							false).get(userModel.getRoleId()),true);
				}
				// 兼职关系
				List<UserMapModel> userMapList =  UserMapCache.getMapListOfUser(uid, false);
				// Only mappings whose id is absent from design are copied, and each gets the same
				// department and role check as the main position before its mapping row is
				// inserted.
				for(UserMapModel umm : userMapList){
					UserMapModel designUmm = UserMapDesignCache
							.getCache(true).get(umm.getId());
					if(designUmm==null){
						checkAndInsertDepartMent(umm.getDepartmentId(), comDao,
								departDao, conn);
						RoleModel ummRoleDesignModel = RoleDesignCache
								.getCache(true).get(umm.getRoleId());
						if (ummRoleDesignModel == null) {
							roleDao.insert(conn, (RoleModelImpl) RoleCache.getCache(
									false).get(umm.getRoleId()));
						}
						userMapDao.insert(conn, (UserMapModelImpl) umm);
					}
				}
				// 人员
				userDao.insert(conn, (UserModelImpl) userModel, true);

				// Creates the design department-role links for the user; the DAO derives them from
				// the user model.
				drDao.insertDepartmentRoleByUserModel(conn, userModel);
			}
			if ("close".equals(state)) {
				// For close the user is read from the design cache, so the unique id is that of
				// the design record; the account is disabled through a fresh design user DAO
				// rather than userDao.
				UserModel userModel = UserDesignCache.getCache()
						.get(uid);
				OrgDaoFactory.createDesignUser().disableAccount(
						userModel.getUniqueId(), true);
			}
		}
	}

	/**
	 * 创建设计版（手动比较）
	 * 
	 * @param config
	 * @return
	 */
	public String createDesignVersion(JSONObject config) {
		// Starts the create-design background task unless one is unfinished, in which case it
		// answers with a message and the existing cacheId. The task model is stored in IAECache
		// under the fixed id ORG_CREATE_DESIGN before the thread starts, so a poll right after
		// this returns already finds it.
		ResponseObject json = ResponseObject.newOkResponse();
		List<IAEModel> unFList = IAECache
				.getUnFinishedModelsByObjId(ACTION_ORG_CREATE_DESIGN);
		// 在任务期间不能创建新的任务
		if (unFList.size() > 0) {
			json.msg("已存在创建组织结构设计版任务，请等待完成");
			json.put("cacheId", unFList.get(0).getId());
			return json.toString();
		}
		IAEModel iaeModel = new IAEModel(getContext());
		iaeModel.setId(ACTION_ORG_CREATE_DESIGN);
		iaeModel.setAction(ACTION_ORG_CREATE_DESIGN);
		iaeModel.setState("loading");
		iaeModel.setObjectId(ACTION_ORG_CREATE_DESIGN);
		VersionCreateDesign createDesign = new VersionCreateDesign(getContext(),
				iaeModel.getId(), DispatcherRequest.getContext());
		IAECache.putValue(iaeModel.getId(), iaeModel);
		json.put("cacheId", iaeModel.getId());
		// The task runs on a plain new thread; this method returns the cacheId at once while
		// VersionCreateDesign works.
		Thread worker = new Thread(createDesign);
		worker.start();
		return json.toString();
	}

	/**
	 * 发布设计版（手动比较）
	 * 
	 * @param config
	 * @return
	 */
	public String releaseDesignVersion(JSONObject config) {
		// Follows the same task pattern as createDesignVersion for release, with the caller's
		// config handed to the task and one extra check before anything is registered.
		ResponseObject json = ResponseObject.newOkResponse();
		List<IAEModel> unFList = IAECache
				.getUnFinishedModelsByObjId(ACTION_ORG_RELEASE_DESIGN);
		// 在任务期间不能创建新的任务
		if (unFList.size() > 0) {
			json.msg("已存在发布组织结构设计版任务，请等待完成");
			json.put("cacheId", unFList.get(0).getId());
			return json.toString();
		}
		IAEModel iaeModel = new IAEModel(getContext());
		iaeModel.setId(ACTION_ORG_RELEASE_DESIGN);
		iaeModel.setAction(ACTION_ORG_RELEASE_DESIGN);
		iaeModel.setState("loading");
		iaeModel.setObjectId(ACTION_ORG_RELEASE_DESIGN);
		VersionReleaseDesign releaseDesign = new VersionReleaseDesign(getContext(),
				iaeModel.getId(), DispatcherRequest.getContext());
		releaseDesign.setConfig(config);
		int maxNo = 0;
		Connection conn = null;
		try {
			conn = DBSql.open();
			Version versionDao = OrgDaoFactory.createVersion();
			// The highest version index is given to the task; if an archive table ORG_<maxNo>_USER
			// already exists, e.g. ORG_3_USER for maxNo 3, the request is refused and no task is
			// registered. The finally block closes the connection on that early return too, and
			// any exception is rethrown as AWSException.
			maxNo = versionDao.getMaxIndex(conn);
			releaseDesign.setMaxNo(maxNo);
			if(BOUtil.hasTables("ORG_"+maxNo+"_USER")){
				return json.err("历史归档备份数据与版本号不匹配，请联系运维人员检查相关表的备份情况").toString();
			}
						
		} catch (Exception e) {
			throw new AWSException(e);
		} finally {
			DBSql.close(conn);
		}
		IAECache.putValue(iaeModel.getId(), iaeModel);
		json.put("cacheId", iaeModel.getId());
		Thread worker = new Thread(releaseDesign);
		worker.setName(ACTION_ORG_CREATE_DESIGN);
		worker.start();
		return json.toString();
	}

	/**
	 * Reports one version-change task in fixed priority: unfinished create, unfinished release,
	 * completed create, completed release; with none it answers state none. The cache ids looked
	 * up here are the same strings as the action ids used as task object ids above, which is how
	 * this finds those tasks. A completed task is removed after being reported once, so the next
	 * poll moves on to the other task or to none.
	 */
	public String checkVersionChangeState() {
		ResponseObject ro = ResponseObject.newOkResponse();
		List<IAEModel> unFListCreate = IAECache
				.getUnFinishedModelsByObjId(OrgWeb.ORG_CREATE_DESIGN_CACHE_ID);
		IAEModel iaeModel = null;
		if (unFListCreate.size() > 0) {
			iaeModel = unFListCreate.get(0);
		} else {
			List<IAEModel> unFListRelease = IAECache
					.getUnFinishedModelsByObjId(OrgWeb.ORG_RELEASE_DESIGN_CACHE_ID);
			if (unFListRelease.size() > 0) {
				iaeModel = unFListRelease.get(0);
			}
		}
		if (iaeModel == null) {
			List<IAEModel> fListCreate = IAECache
					.getCompletedModelsByObjId(OrgWeb.ORG_CREATE_DESIGN_CACHE_ID);
			if (fListCreate.size() > 0) {
				iaeModel = fListCreate.get(0);
			} else {
				List<IAEModel> unFListRelease = IAECache
						.getCompletedModelsByObjId(OrgWeb.ORG_RELEASE_DESIGN_CACHE_ID);
				if (unFListRelease.size() > 0) {
					iaeModel = unFListRelease.get(0);
				}
			}
		}
		if (iaeModel == null) {
			ro.put("state", "none");
		} else {
			ro.put("state", iaeModel.getState());
			ro.put("action", iaeModel.getAction());
			try {
				// A urlJson that fails to parse is ignored and the response goes out without it.
				ro.put("urlJson", JSONObject.parseObject(iaeModel.getUrlJson()));
			} catch (Exception e) {
			}
			if (iaeModel.isComplete()) {
				IAECache.removeValue(iaeModel.getId());
			}
		}
		return ro.toString();
	}

	/**
	 * Switches which org version this session works on by storing config.version under
	 * versionState in the session's extension params; putModel writes the changed model back to
	 * the session cache.
	 */
	public String changeOrgVersion(String config) {
		SessionModel sm = SessionCache.getModel(super.getContext()
				.getSessionId());
		sm.getExtParams().put(
				"versionState",
				JSONObject.parseObject(config).getString("version"));
		SessionCache.putModel(sm);
		return ResponseObject.newOkResponse().toString();
	}

	/**
	 * Deletes a version record together with its tables. Version 0 is refused. Version -1 runs
	 * VersionChange's delete-table SQL on the eight design tables (second column of orgs) and
	 * reloads the design cache; any other number acts on its archive tables (third column), e.g.
	 * version 2 gives ORG_2_COMPANY through ORG_2_USERMAP. The record is removed only after the
	 * table SQL has run, and any exception, including a non-numeric version number, ends in an
	 * error response.
	 */
	public String deleteVersion(String id) {
		Version versionDao = OrgDaoFactory.createVersion();
		Connection conn = null;
		try {
			conn = DBSql.open();
			VersionModel vm = (VersionModel) versionDao.queryById(conn, id);
			if(vm.getVersionNo().equals("0")){
				return ResponseObject.newErrResponse("正式版本不允许删除").toString();
			}
			int versionNo = Integer.parseInt(vm.getVersionNo());
			String orgs[][] = new String[][] {
					{ "ORGCOMPANY", "ORGDESIGNCOMPANY",
							"ORG_" + versionNo + "_COMPANY" },
					{ "ORGDEPARTMENT", "ORGDESIGNDEPARTMENT",
							"ORG_" + versionNo + "_DEPARTMENT" },
					{ "ORGUSER", "ORGDESIGNUSER", "ORG_" + versionNo + "_USER" },
					{ "ORGTEAM", "ORGDESIGNTEAM", "ORG_" + versionNo + "_TEAM" },
					{ "ORGTEAM_MEMBER", "ORGDESIGNTEAM_MEMBER",
							"ORG_" + versionNo + "_TEAM_MEMBER" },
					{ "ORGROLE", "ORGDESIGNROLE", "ORG_" + versionNo + "_ROLE" },
					{ "ORGDEPARTMENTROLE", "ORGDESIGNDEPARTMENTROLE",
							"ORG_" + versionNo + "_DEPARTMENTROLE" },
					{ "ORGUSERMAP", "ORGDESIGNUSERMAP",
							"ORG_" + versionNo + "_USERMAP" } };
			if (vm.getVersionNo().equals("-1")) {
				int size = orgs.length;
				for (int i = 0; i < size; i++) {
					String sql = VersionChange.getDeleteTableSqlByName(orgs[i][1]);
					VersionChange.dbSqlUpdateIgnoreNull(conn, sql);
				}
				// Reloads the design cache so cached design data reflects the SQL just run.
				OrgCache.reloadOrgDesignCahce();
			} else {// 删除表
				int size = orgs.length;
				for (int i = 0; i < size; i++) {
					String sql = VersionChange.getDeleteTableSqlByName(orgs[i][2]);
					VersionChange.dbSqlUpdateIgnoreNull(conn, sql);
				}
			}
			versionDao.delete(vm.getId());
		} catch (Exception e) {
			e.printStackTrace();
			return ResponseObject.newErrResponse("删除版本失败").toString();
		} finally {
			DBSql.close(conn);
		}
		return ResponseObject.newOkResponse().toString();
	}

	/**
	 * Removes a department-role link only when it exists and neither a user nor a part-time
	 * mapping in that department still holds the role; the checks answer with an error in that
	 * order and nothing is deleted then.
	 */
	public String departmentRoleDelete(String departmentId, String roleId){
		ResponseObject ro = ResponseObject.newOkResponse();
		DepartmentRoleModel drModel = DepartmentRoleCache.getDepartmentRoleOfDepartmentIdAndRoleId(departmentId, roleId);
		if(drModel==null){
			return ResponseObject.newErrResponse("该部门下不存在此角色关系").toString();
		}
		List<UserModel> userList = UserCache.getUserListOfDepartmentRole(departmentId, roleId, getContext().getUID());
		if(userList.size()>0){
			return ResponseObject.newErrResponse("该部门下存在此角色的用户，不能解除此关联").toString();
		}
		List<UserMapModel> userMapList = UserMapCache.getMapListOfDepartmentRole(departmentId, roleId);
		if(userMapList.size()>0){
			return ResponseObject.newErrResponse("该部门下存在此角色的兼职用户，不能解除此关联").toString();
		}
		DepartmentRole drDao = OrgDaoFactory.createDepartmentRole();
		drDao.delete(drModel.getId());
		ro.msg("删除成功");
		return ro.toString();
	}
	/**
	 * Creates a department-role link with a new UUID and the department's max order index from the
	 * DAO, unless the pair is already linked, which answers with an error.
	 */
	public String departmentRoleAdd(String departmentId, String roleId){
		ResponseObject ro = ResponseObject.newOkResponse();
		DepartmentRoleModel drModel = DepartmentRoleCache.getDepartmentRoleOfDepartmentIdAndRoleId(departmentId, roleId);
		if(drModel==null){
			DepartmentRoleModelImpl drModelImpl = new DepartmentRoleModelImpl();
			drModelImpl.setId(UUIDGener.getUUID());
			drModelImpl.setDepartmentId(departmentId);
			drModelImpl.setRoleId(roleId);
			DepartmentRole drDao = OrgDaoFactory.createDepartmentRole();
			int maxNo = drDao.getMaxIndexByDepartmentId(departmentId);
			drModelImpl.setOrderIndex(maxNo);
			drDao.insert(drModelImpl);
			ro.msg("绑定成功");
		}else{
			return ResponseObject.newErrResponse("该部门下已有此角色关系").toString();
		}
		return ro.toString();
	}
	/***************扩展字段控制********************/
	private JSONArray buildDictItems(String orgType, JSONArray datas) {
		// Turns the page's list of extension definitions into dictionary items. Position m becomes
		// key extend<m+1>, so the first dept definition becomes item dept.extend1; names, ui type
		// and default go to fixed columns and required goes to extInt1 as 1 or 0. For the list ui
		// type the options are flattened into extText4.
		JSONArray items = new JSONArray();
		for (int m = 0, sizem = datas.size(); m < sizem; m++) {
			String key = "extend" + (m + 1);
			String itemNo = orgType + "." + key;
			JSONObject data = datas.getJSONObject(m);

			JSONObject showName = data.getJSONObject("showName");
			JSONObject item = new JSONObject();
			item.put("itemNo", itemNo);
			item.put("orderIndex", m);
			item.put("cnName", showName.getString("cn"));
			item.put("enName", showName.getString("en"));
			item.put("big5Name", showName.getString("big5"));
			item.put("extText1", itemNo);
			item.put("extText2", data.get("uiType"));
			item.put("extText3", data.get("defaultVal"));
			item.put("extDate1", "");
			item.put("extDate2", "");
			StringBuilder config = new StringBuilder();
			if ("list".equals(data.get("uiType"))) {
				JSONObject uiConfig = data.getJSONObject("uiConfig");
				JSONArray list = uiConfig.getJSONArray("list");
				// Each option is written as id, then :text only when text differs, then :true when
				// defaultVal is set, joined by |; literal | and : are first replaced by
				// placeholder tokens so they do not break the format. Example: options a/a/false
				// and b/B/true give a|b:B:true.
				for (int i = 0, size = list.size(); i < size; i++) {
					JSONObject l = list.getJSONObject(i);
					String id = l.getString("id").replace("|", "#*sx*#")
							.replace(":", "#*mh*#");
					String text = l.getString("text").replace("|", "#*sx*#")
							.replace(":", "#*mh*#");
					boolean required = l.getBooleanValue("defaultVal");
					config.append(i > 0 ? "|" : "").append(id)
							.append(id.equals(text) ? "" : (":" + text))
							.append(required ? (":" + required) : "");
				}
			}
			item.put("extText4", config.toString());
			item.put("extInt1", data.getBooleanValue("required") ? 1 : 0);
			items.add(item);
		}
		return items;
	}

	/**
	 * Parses the extText4 format back into a list config, the reverse of the loop in
	 * buildDictItems. Example: a|b:B:true gives options {id a, text a, defaultVal false} and {id
	 * b, text B, defaultVal true} with listDefaultVal b. Placeholder tokens in id and text are
	 * turned back into | and :.
	 */
	private static JSONObject toArrayByString(String listStr) {
		JSONObject config = new JSONObject();
		String list[] = listStr.split("\\|");
		JSONArray datas = new JSONArray();
		String def = null;
		for (String lstr : list) {
			String[] ls = lstr.split(":");
			JSONObject data = new JSONObject();
			data.put("id", ls[0].replace("#*sx*#", "|")
					.replace("#*mh*#", ":"));
			data.put("text", ls.length == 1 ? data.get("id") : ls[1]
					.replace("#*sx*#", "|").replace("#*mh*#", ":"));
			// With three parts defaultVal is set only when the third part is true; with one or two
			// parts it is set to false.
			if (ls.length == 3) {
				if ("true".equals(ls[2])) {
					def = ls[0];
					data.put("defaultVal", "true".equals(ls[2]));
				}
			} else {
				data.put("defaultVal", false);
			}
			datas.add(data);
		}
		config.put("list", datas);
		if (def != null) {
			config.put("listDefaultVal", def);
		}
		return config;
	}

	/**
	 * Rebuilds the page's definitions from dictionary rows of all org types, keeping only rows
	 * whose EXTTEXT1 starts with orgType and keying each by the rest of it, e.g. dept.extend2
	 * becomes extend2. EXTINT1 counts as required only when its text is 1.
	 */
	private static JSONObject buildOrgDatas(String orgType, JSONArray items) {
		JSONObject datas = new JSONObject();
		for (int m = 0, sizem = items.size(); m < sizem; m++) {
			HashMap item = (HashMap) items.get(m);
			if (((String) item.get("EXTTEXT1")).startsWith(orgType)) {
				JSONObject data = new JSONObject();
				JSONObject showName = new JSONObject();
				data.put("showName", showName);
				showName.put("cn", item.get("CNNAME"));
				showName.put("en", item.get("ENNAME"));
				showName.put("big5", item.get("BIG5NAME"));
				data.put("uiType", item.get("EXTTEXT2"));
				data.put("defaultVal", item.get("EXTTEXT3"));
				data.put("required", "1".equals(item.get("EXTINT1") + ""));
				if ("list".equals(item.get("EXTTEXT2"))) {
					JSONObject uiConfig = new JSONObject();
					uiConfig.putAll(toArrayByString((String) item
							.get("EXTTEXT4")));
					data.put("uiConfig", uiConfig);
				}
				datas.put(((String) item.get("EXTTEXT1")).replace(orgType + ".",
						""), data);
			}
		}
		return datas;
	}

	/**
	 * Replaces the extension items of one org type: rows whose ITEMNO and EXTTEXT1 both match
	 * <orgType>.extend% are deleted first, then the built-in dictionary definition, with its items
	 * list set to items, is sent to the dictionary app's import service with action upgrade. With
	 * a null orgType nothing is deleted, which getDictData uses to create the dictionary with no
	 * items. The import response is returned either way.
	 */
	private static ResponseObject saveDictData(String orgType, JSONArray items) {
		String defalutDictConfig = "{\"kvDict\":[{\"dictMeta\":\"{\\\"optionsSet\\\":{\\\"ENNAME\\\":{\\\"enabled\\\":\\\"true\\\",\\\"title\\\":\\\"英文名称\\\",\\\"control\\\":\\\"\\\",\\\"orderIndex\\\":\\\"10\\\"},\\\"BIG5NAME\\\":{\\\"enabled\\\":\\\"true\\\",\\\"title\\\":\\\"繁体名称\\\",\\\"control\\\":\\\"\\\",\\\"orderIndex\\\":\\\"20\\\"},\\\"EXTTEXT1\\\":{\\\"enabled\\\":\\\"true\\\",\\\"title\\\":\\\"分类标识\\\",\\\"control\\\":\\\"\\\",\\\"orderIndex\\\":\\\"30\\\"},\\\"EXTTEXT2\\\":{\\\"enabled\\\":\\\"true\\\",\\\"title\\\":\\\"UI类型\\\",\\\"control\\\":\\\"\\\",\\\"orderIndex\\\":\\\"40\\\"},\\\"EXTTEXT3\\\":{\\\"enabled\\\":\\\"true\\\",\\\"title\\\":\\\"默认值\\\",\\\"control\\\":\\\"\\\",\\\"orderIndex\\\":\\\"50\\\"},\\\"EXTTEXT4\\\":{\\\"enabled\\\":\\\"true\\\",\\\"title\\\":\\\"组件配置\\\",\\\"control\\\":\\\"\\\",\\\"orderIndex\\\":\\\"60\\\"},\\\"EXTTEXT5\\\":{\\\"enabled\\\":\\\"false\\\",\\\"title\\\":\\\"扩展文本5\\\",\\\"control\\\":\\\"\\\",\\\"orderIndex\\\":\\\"70\\\"},\\\"EXTTEXT6\\\":{\\\"enabled\\\":\\\"false\\\",\\\"title\\\":\\\"扩展文本6\\\",\\\"control\\\":\\\"\\\",\\\"orderIndex\\\":\\\"80\\\"},\\\"EXTTEXT7\\\":{\\\"enabled\\\":\\\"false\\\",\\\"title\\\":\\\"扩展文本7\\\",\\\"control\\\":\\\"\\\",\\\"orderIndex\\\":\\\"90\\\"},\\\"EXTTEXT8\\\":{\\\"enabled\\\":\\\"false\\\",\\\"title\\\":\\\"扩展文本8\\\",\\\"control\\\":\\\"\\\",\\\"orderIndex\\\":\\\"100\\\"},\\\"EXTTEXT9\\\":{\\\"enabled\\\":\\\"false\\\",\\\"title\\\":\\\"扩展文本9\\\",\\\"control\\\":\\\"\\\",\\\"orderIndex\\\":\\\"110\\\"},\\\"EXTTEXT10\\\":{\\\"enabled\\\":\\\"false\\\",\\\"title\\\":\\\"扩展文本10\\\",\\\"control\\\":\\\"\\\",\\\"orderIndex\\\":\\\"120\\\"},\\\"EXTINT1\\\":{\\\"enabled\\\":\\\"true\\\",\\\"title\\\":\\\"是否必填\\\",\\\"control\\\":\\\"\\\",\\\"orderIndex\\\":\\\"130\\\"},\\\"EXTINT2\\\":{\\\"enabled\\\":\\\"false\\\",\\\"title\\\":\\\"扩展整数2\\\",\\\"control\\\":\\\"\\\",\\\"orderIndex\\\":\\\"140\\\"},\\\"EXTINT3\\\":{\\\"enabled\\\":\\\"false\\\",\\\"title\\\":\\\"扩展整数3\\\",\\\"control\\\":\\\"\\\",\\\"orderIndex\\\":\\\"150\\\"},\\\"EXTINT4\\\":{\\\"enabled\\\":\\\"false\\\",\\\"title\\\":\\\"扩展整数4\\\",\\\"control\\\":\\\"\\\",\\\"orderIndex\\\":\\\"160\\\"},\\\"EXTINT5\\\":{\\\"enabled\\\":\\\"false\\\",\\\"title\\\":\\\"扩展整数5\\\",\\\"control\\\":\\\"\\\",\\\"orderIndex\\\":\\\"170\\\"},\\\"EXTDOUBLE1\\\":{\\\"enabled\\\":\\\"false\\\",\\\"title\\\":\\\"扩展浮点1\\\",\\\"control\\\":\\\"\\\",\\\"orderIndex\\\":\\\"180\\\"},\\\"EXTDOUBLE2\\\":{\\\"enabled\\\":\\\"false\\\",\\\"title\\\":\\\"扩展浮点2\\\",\\\"control\\\":\\\"\\\",\\\"orderIndex\\\":\\\"190\\\"},\\\"EXTDOUBLE3\\\":{\\\"enabled\\\":\\\"false\\\",\\\"title\\\":\\\"扩展浮点3\\\",\\\"control\\\":\\\"\\\",\\\"orderIndex\\\":\\\"200\\\"},\\\"EXTDATE1\\\":{\\\"enabled\\\":\\\"false\\\",\\\"title\\\":\\\"扩展日期1\\\",\\\"control\\\":\\\"\\\",\\\"orderIndex\\\":\\\"210\\\"},\\\"EXTDATE2\\\":{\\\"enabled\\\":\\\"false\\\",\\\"title\\\":\\\"扩展日期2\\\",\\\"control\\\":\\\"\\\",\\\"orderIndex\\\":\\\"220\\\"}},\\\"eventSet\\\":{\\\"formBeforeRemove\\\":\\\"\\\",\\\"formAfterRemove\\\":\\\"\\\",\\\"formBeforeSave\\\":\\\"\\\",\\\"formAfterSave\\\":\\\"\\\"}}\",\"isCache\":1,\"isTree\":0,\"appId\":\"com.actionsoft.apps.dict\",\"memo\":\"配置组织服务中的单位、部门、人员、角色、群组的扩展属性\",\"componentSetting\":\"{\\\"ENNAME\\\":{\\\"uiType\\\":\\\"\\\",\\\"config\\\":\\\"\\\"},\\\"BIG5NAME\\\":{\\\"uiType\\\":\\\"\\\",\\\"config\\\":\\\"\\\"},\\\"EXTTEXT1\\\":{\\\"uiType\\\":\\\"\\\",\\\"config\\\":\\\"\\\"},\\\"EXTTEXT2\\\":{\\\"uiType\\\":\\\"\\\",\\\"config\\\":\\\"\\\"},\\\"EXTTEXT3\\\":{\\\"uiType\\\":\\\"AWSUI.ComboBox\\\",\\\"config\\\":\\\"{\\\\\\\"placeholder\\\\\\\":\\\\\\\"\\\\\\\",\\\\\\\"boItemId\\\\\\\":\\\\\\\"6e3db9bd-fe36-410a-af63-dfd5dea6419c\\\\\\\",\\\\\\\"isAdvance\\\\\\\":false,\\\\\\\"dataType\\\\\\\":\\\\\\\"sampleText\\\\\\\",\\\\\\\"data\\\\\\\":\\\\\\\"0|1\\\\\\\",\\\\\\\"mode\\\\\\\":\\\\\\\"common\\\\\\\",\\\\\\\"exportDataValidity\\\\\\\":true,\\\\\\\"setunival\\\\\\\":true,\\\\\\\"boUrlFormData\\\\\\\":{\\\\\\\"hrefSelVal\\\\\\\":\\\\\\\"nothing\\\\\\\"}}\\\"},\\\"EXTTEXT4\\\":{\\\"uiType\\\":\\\"\\\",\\\"config\\\":\\\"\\\"},\\\"EXTTEXT5\\\":{\\\"uiType\\\":\\\"\\\",\\\"config\\\":\\\"\\\"},\\\"EXTTEXT6\\\":{\\\"uiType\\\":\\\"\\\",\\\"config\\\":\\\"\\\"},\\\"EXTTEXT7\\\":{\\\"uiType\\\":\\\"\\\",\\\"config\\\":\\\"\\\"},\\\"EXTTEXT8\\\":{\\\"uiType\\\":\\\"\\\",\\\"config\\\":\\\"\\\"},\\\"EXTTEXT9\\\":{\\\"uiType\\\":\\\"\\\",\\\"config\\\":\\\"\\\"},\\\"EXTTEXT10\\\":{\\\"uiType\\\":\\\"\\\",\\\"config\\\":\\\"\\\"},\\\"EXTINT1\\\":{\\\"uiType\\\":\\\"AWSUI.ComboBox\\\",\\\"config\\\":\\\"{\\\\\\\"placeholder\\\\\\\":\\\\\\\"\\\\\\\",\\\\\\\"boItemId\\\\\\\":\\\\\\\"6e3db9bd-fe36-410a-af63-dfd5dea6419c\\\\\\\",\\\\\\\"isAdvance\\\\\\\":false,\\\\\\\"dataType\\\\\\\":\\\\\\\"sampleText\\\\\\\",\\\\\\\"data\\\\\\\":\\\\\\\"0:否|1:是\\\\\\\",\\\\\\\"mode\\\\\\\":\\\\\\\"common\\\\\\\",\\\\\\\"exportDataValidity\\\\\\\":true,\\\\\\\"setunival\\\\\\\":true,\\\\\\\"boUrlFormData\\\\\\\":{\\\\\\\"hrefSelVal\\\\\\\":\\\\\\\"nothing\\\\\\\"}}\\\"},\\\"EXTINT2\\\":{\\\"uiType\\\":\\\"\\\",\\\"config\\\":\\\"\\\"},\\\"EXTINT3\\\":{\\\"uiType\\\":\\\"\\\",\\\"config\\\":\\\"\\\"},\\\"EXTINT4\\\":{\\\"uiType\\\":\\\"\\\",\\\"config\\\":\\\"\\\"},\\\"EXTINT5\\\":{\\\"uiType\\\":\\\"\\\",\\\"config\\\":\\\"\\\"},\\\"EXTDOUBLE1\\\":{\\\"uiType\\\":\\\"\\\",\\\"config\\\":\\\"\\\"},\\\"EXTDOUBLE2\\\":{\\\"uiType\\\":\\\"\\\",\\\"config\\\":\\\"\\\"},\\\"EXTDOUBLE3\\\":{\\\"uiType\\\":\\\"\\\",\\\"config\\\":\\\"\\\"},\\\"EXTDATE1\\\":{\\\"uiType\\\":\\\"\\\",\\\"config\\\":\\\"\\\"},\\\"EXTDATE2\\\":{\\\"uiType\\\":\\\"\\\",\\\"config\\\":\\\"\\\"}}\",\"dictName\":\"组织服务扩展字段属性列表\",\"dictCategory\":\"\",\"dictKey\":\"ORGANIZATION.EXTEND.PROP.LIST\",\"items\":[],\"isSys\":1}]}";
		String sourceAppId = "com.evvalio.apps.dict";
		String aslp = "aslp://com.evvalio.apps.dict/importDict";
		Connection conn = null;
		ResponseObject ro = null;
		try {
			// 组织数据清空
			if (orgType != null) {
				conn = DBSql.open();
				Map<String, Object> param = new HashMap<String, Object>();
				// The LIKE pattern matches keys such as dept.extend1 and dept.extend12.
				param.put("EXT1", orgType + ".extend%");
				param.put("NO", orgType + ".extend%");
				DBSql.update(
						conn,
						"DELETE FROM BO_ACT_DICT_KV_ITEM WHERE ITEMNO LIKE :NO AND EXTTEXT1 LIKE :EXT1",
						param);
			}
			// 插入数据
			Map params = new HashMap();
			JSONObject datas = JSONObject.parseObject(defalutDictConfig);
			JSONObject data = datas.getJSONArray("kvDict").getJSONObject(0);
			// Only the items array of the parsed template is replaced; the rest of the dictionary
			// definition is sent unchanged.
			data.put("items", items);
			params.put("data", datas);
			params.put("action", "upgrade");
			AppAPI appAPI = SDK.getAppAPI();
			ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp,
					params);
			if (ro.isErr()) {// 插入不成功
				return ro;
			}
		} finally {
			DBSql.close(conn);
		}
		return ro;
	}

	/**
	 * Returns the extension definitions of orgType as an escaped JSON string. If the dictionary
	 * app is not active the object carries only a message; if the dictionary has no rows it is
	 * created empty and no definitions are returned; otherwise they come from buildOrgDatas. The
	 * params_lang, params_isCreate and params_orgType entries are added in every case.
	 */
	public static String getDictData(String orgType, UserContext userContext,
			boolean isCreate) {
		JSONObject data = new JSONObject();
		String sourceAppId = "com.evvalio.apps.dict";
		if (SDK.getAppAPI().isActive(sourceAppId)) {
			JSONObject dictData = JSONObject.parseObject(UIDictUtil
					.getDictFilterData(userContext, "ORGANIZATION.EXTEND.PROP.LIST",
							sourceAppId));
			int count = dictData.getJSONObject("data").getJSONArray("list")
					.size();
			if (count == 0) {
				saveDictData(null, new JSONArray());
			} else {
				JSONArray dicts = SDK.getDictAPI().queryValue(sourceAppId,
						"ORGANIZATION.EXTEND.PROP.LIST");
				JSONObject orgDatas = buildOrgDatas(orgType, dicts);
				data = orgDatas == null ? data : orgDatas;
			}
		} else {
			data.put("msg", "基础字典应用未安装或未启动");
		}
		data.put("params_lang", userContext.getLanguage());
		data.put("params_isCreate", isCreate);
		data.put("params_orgType", orgType);
		return JavascriptEscape.escape(data.toJSONString());
	}

	/**
	 * Opens the extension-field manager page, or an info page when the dictionary app is not
	 * active; an empty config gives an empty configObj and a null orgType. The language list puts
	 * the default language first and keeps the others in configured order.
	 */
	public String extendParamOpen(String config) {
		String sourceAppId = "com.evvalio.apps.dict";
		if (!SDK.getAppAPI().isActive(sourceAppId)) {
			return AlertWindow.getInfoMessagePage("提示", "基础字典应用未安装或未启动");
		}
		JSONObject configObj = null;
		if (UtilString.isEmpty(config)) {
			configObj = new JSONObject();
		} else {
			configObj = JSONObject.parseObject(config);
		}
		String orgType = configObj.getString("orgType");
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", getContext().getSessionId());
		macroLibraries.put("datas", getDictData(orgType, getContext(), false));
		List<LanguageModel> languages = AWSPortalConf.getLanguages();
		JSONArray array = new JSONArray();
		for (LanguageModel language : languages) {
			JSONObject object = new JSONObject();
			object.put("name", language.getName());
			object.put("title", language.getTitle());
			if (language.isDefault()) {
				array.add(0, object);
			} else {
				array.add(object);
			}
		}
		macroLibraries.put("awsLangs", array);
		macroLibraries.put("configObj", configObj);
		return HtmlPageTemplate.merge("_bpm.platform",
				"console.m.org.extendParamManager.htm", macroLibraries);
	}

	/**
	 * Saves the page's definitions for configObj.orgType: buildDictItems converts datas,
	 * saveDictData replaces the stored rows, and its response is returned as text. An empty config
	 * is rejected with an exception before anything is touched.
	 */
	public String extendParamSave(String config) {
		JSONObject configObj = null;
		if (UtilString.isEmpty(config)) {
			throw new AWSIllegalArgumentException("缺少必要的存储参数");
		} else {
			configObj = JSONObject.parseObject(config);
		}
		return saveDictData(
				configObj.getString("orgType"),
				buildDictItems(configObj.getString("orgType"),
						configObj.getJSONArray("datas"))).toString();

	}
}
