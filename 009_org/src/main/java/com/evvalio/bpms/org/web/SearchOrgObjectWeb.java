/*
 * Runs in-memory searches over the organization caches (companies, departments, users, roles,
 * teams and their virtual counterparts) on behalf of the current user, and returns paged JSON
 * strings for the UI. Each public entry point first picks candidate models from a cache through
 * one of the get*Object helpers. Those helpers collect matches into maps keyed 0..n-1 in scan
 * order, so callers can walk them with an index loop. The entry point then drops entries the
 * caller may not see, flattens each survivor into a map with upper-case keys, and cuts out the
 * requested page. The current user comes from the UserContext given to the constructor and is read
 * through getContext() everywhere.
 */
package com.evvalio.bpms.org.web;

import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.security.ac.AccessControlAPI;
import com.evvalio.bpms.commons.security.ac.model.TeamACCM;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.high.model.HighSecurityModel;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.TeamCache;
import com.evvalio.bpms.org.cache.TeamMemberCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.cache.VCompanyCache;
import com.evvalio.bpms.org.cache.VDeptCache;
import com.evvalio.bpms.org.cache.VUserCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.TeamModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.model.VDeptModel;
import com.evvalio.bpms.org.model.VUnitModel;
import com.evvalio.bpms.org.model.VUserModel;
import com.evvalio.bpms.org.util.SecurityUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.dict.address.base.AddressUIFilterInterface;
import com.evvalio.bpms.ui.dict.address.model.AdvancedAddressModel;
import com.evvalio.bpms.ui.dict.address.util.AddressUIUtil;
import com.evvalio.bpms.ui.dict.address.util.AdvancedAdrressUtil;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 搜索组织和人员对象
 * 
 */
public class SearchOrgObjectWeb extends ActionWeb {

	/**
	 * Every permission check and per-user cache lookup below reads this context through
	 * getContext().
	 */
	public SearchOrgObjectWeb(UserContext me) {
		super(me);
	}

	/**
	 * Scans every cached user and keeps those that match filterValue on any searched field, are
	 * not closed, and belong to a company the current user has company security on. The result can
	 * span several companies; getUserSearchResultToJson narrows it to one company afterwards.
	 */
	public Map<Integer, UserModel> getUsersByCompanyId(String companyId,
			String filterValue) {
		Map<Integer, UserModel> h = new HashMap<Integer, UserModel>();
		Iterator<UserModel> userList = UserCache.getCache().iterator();
		boolean filterUnit = true;
		while (userList.hasNext()) {
			UserModel model = userList.next();
			filterUnit = true;
			// The user's department is looked up only after the cheaper field match passes, and
			// that department's company decides the security check.
			if (model != null && filterUnit && this.filterUserModel(filterValue, model) && ! model.isClosed()) {
				DepartmentModel myDeptModel = DepartmentCache.getModel(model
						.getDepartmentId());
				if (!SecurityUtil.hasCompanySec(getContext(),
						myDeptModel.getCompanyId())) {
					continue;
				}
				// h.size() is the next free key, so keys stay dense (0, 1, 2...) in scan order.
				h.put(h.size(), model);
			}
		}
		return h;
	}

	/**
	 * 过滤不满足条件的用户
	 * 
	 * @param filterValue
	 * @param model
	 * @return
	 */
	public static boolean filterUserModel(String filterValue, UserModel model) {
		// Case-insensitive OR match: the filter and each user field are upper-cased, and the user
		// matches when any field contains the filter. An empty filter matches every user, because
		// every string contains "". Example: filter "zh" becomes "ZH", so a user whose spell is
		// "zhangsan" matches through "ZHANGSAN".
		filterValue = filterValue.toUpperCase();
		List<Boolean> r = new ArrayList<Boolean>();
		r.add(model.getUID().toUpperCase().contains(filterValue)); // getUID
		r.add(model.getUserName().toUpperCase().contains(filterValue)); // getUserName
		r.add(model.getSpell().toUpperCase().contains(filterValue)); // spell
		r.add(model.getPreSpell().toUpperCase().contains(filterValue)); // preSpell
		r.add(model.getUserNo().toUpperCase().contains(filterValue)); // userNo
		r.add(model.getExt1().toUpperCase().contains(filterValue)); // getExt1
		r.add(model.getExt2().toUpperCase().contains(filterValue)); // getExt2
		r.add(model.getExt3().toUpperCase().contains(filterValue)); // getExt3
		r.add(model.getExt4().toUpperCase().contains(filterValue)); // getExt4
		r.add(model.getExt5().toUpperCase().contains(filterValue)); // getExt5
		r.add(model.getMobile().toUpperCase().contains(filterValue)); // getMobile
		r.add(model.getMobile().toUpperCase().contains(filterValue));
		r.add(model.getEmail().toUpperCase().contains(filterValue)); // getEmail
		r.add(model.getPositionName().toUpperCase().contains(filterValue)); // getPositionName

		// All fields are evaluated first; the user matches if at least one collected result is
		// true.
		return r.contains(true);
	}

	/**
	 * 过滤不满足条件的用户
	 * 
	 * @param filterValue
	 * @param model
	 * @return
	 */
	private static boolean filterUserModel(String filterValue, String upper,
			UserModel model, boolean ignoreCase) {
		// upper must be the upper-cased form of filterValue. When ignoreCase is true, the
		// upper-cased fields are compared with upper. Otherwise the fields are compared as stored
		// with filterValue, except spell and preSpell, which are still compared with upper.
		// getUserObject chooses ignoreCase by the user's position in its scan.
		List<Boolean> r = new ArrayList<Boolean>();
		if (ignoreCase) {
			r.add(model.getUID().toUpperCase().contains(upper)); // getUID
			r.add(model.getUserName().toUpperCase().contains(upper)); // getUserName
			r.add(model.getSpell().toUpperCase().contains(upper)); // spell
			r.add(model.getPreSpell().toUpperCase().contains(upper)); // preSpell
			r.add(model.getUserNo().toUpperCase().contains(upper)); // userNo
			r.add(model.getExt1().toUpperCase().contains(upper)); // getExt1
			r.add(model.getExt2().toUpperCase().contains(upper)); // getExt2
			r.add(model.getExt3().toUpperCase().contains(upper)); // getExt3
			r.add(model.getExt4().toUpperCase().contains(upper)); // getExt4
			r.add(model.getExt5().toUpperCase().contains(upper)); // getExt5
			r.add(model.getMobile().toUpperCase().contains(upper)); // getMobile
			r.add(model.getMobile().toUpperCase().contains(upper));
			r.add(model.getEmail().toUpperCase().contains(upper)); // getEmail
			r.add(model.getPositionName().toUpperCase().contains(upper)); // getPositionName
		} else {
			r.add(model.getUID().contains(filterValue)); // getUID
			r.add(model.getUserName().contains(filterValue)); // getUserName
			r.add(model.getSpell().contains(upper)); // spell
			r.add(model.getPreSpell().contains(upper)); // preSpell
			r.add(model.getUserNo().contains(filterValue)); // userNo
			r.add(model.getExt1().contains(filterValue)); // getExt1
			r.add(model.getExt2().contains(filterValue)); // getExt2
			r.add(model.getExt3().contains(filterValue)); // getExt3
			r.add(model.getExt4().contains(filterValue)); // getExt4
			r.add(model.getExt5().contains(filterValue)); // getExt5
			r.add(model.getMobile().contains(filterValue)); // getMobile
			r.add(model.getMobile().contains(filterValue));
			r.add(model.getEmail().contains(filterValue)); // getEmail
			r.add(model.getPositionName().contains(filterValue)); // getPositionName
		}

		return r.contains(true);
	}

	@SuppressWarnings("rawtypes")
	public String getUserSearchResultToJson(String companyId, String query,
			int limit, int currentPage) {
		// currentPage is 1-based and start is the zero-based index of the first row on that page;
		// page 2 with limit 20 gives start 20.
		int start = (currentPage - 1) * limit;
		List<Map> array = new ArrayList<Map>();
		// A query starting with "dept_" searches department names of companyId; any other query is
		// used as a user filter.
		if (!query.startsWith("dept_")) {
			Map<Integer, UserModel> userList = getUsersByCompanyId(companyId,
					query);
			for (UserModel user : userList.values()) {
				DepartmentModel departmentModel = DepartmentCache.getModel(user
						.getDepartmentId());
				CompanyModel companyModel = CompanyCache
						.getModel(departmentModel.getCompanyId());
				// Only users whose department's company id equals companyId are kept.
				if (companyId.equals(companyModel.getId())) {
					Map jo = new HashMap();
					jo.put("USERID", user.getUID());
					jo.put("COMPANYNAME", companyModel.getName());
					jo.put("COMPANYNO", companyModel.getId());
					jo.put("DEPTID", departmentModel.getId());
					jo.put("DEPTFULLPATHNAME",
							DepartmentCache.getFullName(departmentModel.getId()));
					jo.put("DEPTFULLPATHID",
							DepartmentCache.getFullID(departmentModel.getId()));
					jo.put("DEPTFULLPATHNAMEWITHCOMPNAY", companyModel.getName()
							+ "//" + departmentModel.getPathNameOfCache());
					jo.put("USERNAME", user.getUserName());
					jo.put("USERNAME", user.getUserName());
					jo.put("USERNAMEALIAS", user.getUserNameAlias());
					jo.put("USERNO", user.getUserNo());
					jo.put("ROLEID", user.getRoleId());
					jo.put("EMAIL", user.getEmail());
					jo.put("DEPTNAME", departmentModel.getName());
					jo.put("ROLE", RoleCache.getModel(user.getRoleId())
							.getName());
					// Custom callback fields are merged last, so any key they return replaces the
					// built-in value of the same name.
					jo.putAll(AdvancedAdrressUtil.getCustomCallBack("user",
							user, null));
					array.add(jo);
				}
			}
		} else {
			// Drops the five-character "dept_" prefix. The rest is matched with indexOf, so this
			// department match is case-sensitive, and only departments whose isValid() is true are
			// kept.
			query = query.substring(5, query.length());
			List<DepartmentModel> data = DepartmentCache
					.getListOfCompany(companyId);
			for (DepartmentModel model : data) {
				if (model.getName().indexOf(query) > -1 && model.isValid()) {
					CompanyModel companyModel = CompanyCache.getModel(model
							.getCompanyId());
					Map jo = new HashMap();
					jo.put("USERID", "");
					jo.put("COMPANYNAME", companyModel.getName());
					jo.put("COMPANYNO", companyModel.getId());
					jo.put("DEPTID", model.getId());
					jo.put("DEPTFULLPATHNAME",
							DepartmentCache.getFullName(model.getId()));
					jo.put("DEPTFULLPATHID",
							DepartmentCache.getFullID(model.getId()));
					jo.put("DEPTFULLPATHNAMEWITHCOMPNAY",
							companyModel.getName() + "//"
									+ model.getPathNameOfCache());
					jo.put("USERNAME", "");
					jo.put("USERNAME", "");
					jo.put("USERNAMEALIAS", "");
					jo.put("USERNO", "");
					jo.put("ROLEID", "");
					jo.put("EMAIL", "");
					jo.put("DEPTNAME", model.getName());
					jo.put("ROLE", "");
					jo.putAll(AdvancedAdrressUtil.getCustomCallBack("dept",
							null, model));
					array.add(jo);
				}
			}
		}
		// The JSON envelope is built by hand: totalRecords is the count before paging, written as
		// a quoted string, and data holds only the rows of the current page.
		StringBuilder result = new StringBuilder();
		result.append("{\"totalRecords\":\"" + array.size()
				+ "\",\"curPage\":\"" + currentPage + "\",\"data\":[");
		// Stops at the end of the page or of the list, whichever comes first. With 25 rows, limit
		// 10 and page 3, start is 20 and rows 20 to 24 are written.
		for (int i = start; i < start + limit && i <= array.size() - 1; i++) {
			result.append(UtilSerialize.toJSONString((array.get(i))));
			// A comma follows every written row except the last: in the example, commas follow
			// rows 20 to 23 but not 24.
			if (i < start + limit - 1 && i < array.size() - 1) {
				result.append(",");
			}
		}
		result.append("]}");
		return result.toString();
	}

	@SuppressWarnings("rawtypes")
	public String getAddressSearchResultToJSON(String query, int groupType,
			String companyId, int limit, int currentPage) {
		// The query arrives as "<prefix><text>^<config JSON>". Everything after the first "^" is
		// parsed as the settings object and everything before it is the search text, so callers
		// must always include a "^".
		JSONObject config = JSONArray.parseObject(query.substring(query
				.indexOf("^") + 1));
		query = query.substring(0, query.indexOf("^"));
		int start = (currentPage - 1) * limit;
		List<Map> data = new ArrayList<Map>();
		// records is filled only when there are matches; the empty case builds its own reply.
		JSONObject records = new JSONObject();
		// entityData is true when companyId names a company in CompanyCache. Then real departments
		// and users are searched; otherwise the virtual caches are used, with companyId taken as a
		// virtual unit id.
		boolean entityData = !UtilString.isEmpty(companyId)
				&& CompanyCache.getModel(companyId) != null;
		if (query != null) {
			boolean isUser = false;
			boolean isDept = false;
			boolean isTeam = false;
			// The prefix is compared upper-cased, so "user_", "USER_" and "User_" all select the
			// user search. With no known prefix all three flags stay false and no branch below
			// adds rows.
			if (query.toUpperCase().startsWith("USER_")) {
				isUser = true;
			} else if (query.toUpperCase().startsWith("DEPT_")) {
				isDept = true;
			} else if (query.toUpperCase().startsWith("TEAM_")) {
				isTeam = true;
			}
			// Every supported prefix is five characters long, so this strips it. queryraw keeps
			// the original case for the case-sensitive path of the user filter; query is
			// upper-cased for all other matching.
			query = query.substring(5);
			String queryraw = query;
			query = query.toUpperCase();
			// 获取通讯录过滤配置条件参数
			AdvancedAddressModel addressModel = new AdvancedAddressModel();
			// Settings are read only when the config has a "filter" object; otherwise addressModel
			// keeps its defaults. Most values come from filter.addressSetting, while sourceField
			// and targetField are read from filter itself.
			JSONObject filter = config.getJSONObject("filter");
			if (filter != null) {
				JSONObject addressSetting = filter
						.getJSONObject("addressSetting");
				String choiceType = UtilJson.optString(addressSetting,
						"choiceType");
				boolean isDisplayOtherMap = addressSetting
						.getBooleanValue("isDisplayOtherMap");
				boolean isDisplayMap = addressSetting
						.getBooleanValue("isDisplayMap");
				addressModel.setChoiceType(choiceType);
				addressModel.setDisplayMap(isDisplayMap);
				addressModel.setDisplayOtherMap(isDisplayOtherMap);
				addressModel.setDelimiter(UtilJson.optString(addressSetting,
						"delimiter"));
				addressModel.setRange(UtilJson.optString(addressSetting,
						"range"));
				addressModel.setFilterClass(UtilJson.optString(addressSetting,
						"filterClass"));
				addressModel.setLayerFrom(UtilJson.optString(addressSetting,
						"layerFrom"));
				addressModel.setLayerTo(UtilJson.optString(addressSetting,
						"layerTo"));
				addressModel.setRootDetpId(UtilJson.optString(addressSetting,
						"rootDetpId"));
				addressModel.setHideSubDeptAsCompany(addressSetting
						.getBooleanValue("hideSubDeptAsCompany"));
				addressModel.setRootHide(addressSetting
						.getBooleanValue("rootHide"));
				addressModel.setSourceField(UtilJson.optString(filter,
						"sourceField"));
				addressModel.setLeafType(UtilJson.optString(addressSetting,
						"leafType"));
				addressModel.setTargetField(filter.getString("targetField"));
				addressModel.setExcludeUser(UtilJson.optString(addressSetting,
						"excludeUser"));
				// Process instance, task instance and transfer type are copied only when their key
				// is present, so absent keys leave the model's values untouched.
				String value = null;
				if (filter.containsKey("processInstId")) {
					value = filter.getString("processInstId");
					addressModel.setInstanceId(value);
				}
				if (filter.containsKey("taskInstId")) {
					value = filter.getString("taskInstId");
					addressModel.setTaskId(value);
				}
				if (filter.containsKey("transType")) {
					value = filter.getString("transType");
					addressModel.setTransType(value);
				}
			}

			AddressUIFilterInterface addressUIFilter = null;
			// The custom filter class named in the settings is loaded through AddressUIUtil. If
			// loading throws, addressUIFilter stays null and every filter check below counts as
			// passed.
			try {
				AddressUIUtil.getInstance();
				addressUIFilter = AddressUIUtil.getAddressUIFlexFilterInstance(
						addressModel.getFilterClass());
			} catch (Exception e) {
				// 加载自定义的人员组织图过滤接口实例失败
			}
			// Real departments come from getAddressDepartmentObject, which returns DepartmentModel
			// or VDeptModel entries depending on groupType.
			if (isDept && entityData) {
				List<?> departmentList = getAddressDepartmentObject(
						query, groupType, companyId);
				if (departmentList != null) {
					for (int d = 0; d < departmentList.size(); d++) {
						Object deptObj = departmentList.get(d);
						// With groupType 4 the list holds VDeptModel entries, which this check
						// skips, so that combination yields no department rows here.
						if (!(deptObj instanceof DepartmentModel)) {
							continue;
						}
						DepartmentModel dModel = (DepartmentModel) deptObj;
						CompanyModel ucModel = CompanyCache
								.getModel(dModel.getCompanyId());
						if (null == addressUIFilter || addressUIFilter
								.addressUIFlexDepartmentFilter(getContext(),
										dModel, addressModel)) {
							// Departments that pass the custom filter are still dropped unless
							// isValid() is true.
							if (dModel.isValid()) {
								Map json = new HashMap();
								// RESULT is HTML: an icon plus the escaped name, so a name
								// containing markup shows as text.
								json.put("RESULT",
										"<img src='../apps/_bpm.platform/img/model/org-1.gif' border=0>"
												+ Html.escape(dModel.getName()));
								json.put("DEPTNAME", dModel.getName());
								json.put("DEPTID", dModel.getId());
								json.put("DEPTNO", dModel.getNo());
								json.put("EXT1", dModel.getExt1());
								json.put("EXT2", dModel.getExt2());
								json.put("EXT3", dModel.getExt3());
								json.put("EXT4", dModel.getExt4());
								json.put("EXT5", dModel.getExt5());
								json.put("DEPTZONE", dModel.getZone());
								json.put("DEPTFULLPATHID",
										DepartmentCache
												.getFullID(dModel.getId()));
								json.put("DEPTFULLPATHNAME",
										DepartmentCache
												.getFullName(dModel.getId()));
								json.put("COMPANYNAME", ucModel.getName());
								json.put("COMPANYID", ucModel.getId());
								json.put("COMPANYNO", ucModel.getNo());
								json.putAll(AdvancedAdrressUtil
										.getCustomCallBack("dept", null,
												dModel));
								data.add(json);
							}
						}
					}
				}
			} else if (isDept && !entityData) {
				// Virtual departments visible to the current user are matched by upper-cased name
				// against the upper-cased query. Departments whose virtual unit is not active are
				// skipped.
				List<VDeptModel> vDMap = VDeptCache
						.getAllDepartmentList(getContext().getUID());
				for (VDeptModel vDept : vDMap) {
					if (vDept.getName().toUpperCase().indexOf(query) > -1) {
						VUnitModel vcModel = VCompanyCache.getCache()
								.get(vDept.getUnitId());
						if (!vcModel.isActive()) {
							continue;
						}
						Map json = new HashMap();
						json.put("RESULT",
								"<img src='../apps/_bpm.platform/img/model/org-1.gif' border=0>"
										+ Html.escape(vDept.getName()));
						json.put("DEPTNAME", vDept.getName());
						json.put("DEPTID", vDept.getId());
						json.put("DEPTNO", vDept.getNo());
						json.put("EXT1", vDept.getExt1());
						json.put("EXT2", vDept.getExt2());
						json.put("EXT3", vDept.getExt3());
						json.put("EXT4", vDept.getExt4());
						json.put("EXT5", vDept.getExt5());
						json.put("DEPTZONE", "");
						json.put("DEPTFULLPATHID",
								VDeptCache.getFullID(vDept.getId()));
						json.put("DEPTFULLPATHNAME",
								VDeptCache.getFullName(vDept.getId()));
						json.put("COMPANYNAME", vcModel.getName());
						json.put("COMPANYID", vcModel.getId());
						json.put("COMPANYNO", vcModel.getId());
						data.add(json);
					}
				}
			} else if (isUser && entityData) {
				// Passing false leaves out closed users. queryraw and query supply the
				// case-sensitive and upper-cased forms that the private filterUserModel needs.
				Map<Integer, UserModel> userList = getUserObject(queryraw,
						query, false);
				if (userList != null && userList.size() > 0) {
					String rootDetpId = addressModel.getRootDetpId();
					for (int u = 0; u < userList.size(); u++) {
						// getUserObject keys its matches 0..n-1, so get(u) reaches every match in
						// order.
						UserModel uModel = userList.get(u);
						DepartmentModel udModel = DepartmentCache
								.getModel(uModel.getDepartmentId());
						if (udModel != null) {
							boolean isOk = false;
							// When rootDetpId is set (ids separated by "|"), a user is kept only
							// if DepartmentCache.getFullID of their department contains every
							// listed id as a substring. Example: "d1|d7" keeps a user whose full
							// id contains both d1 and d7. When rootDetpId is empty, the department
							// must belong to companyId instead.
							if (!UtilString.isEmpty(rootDetpId)) {
								List<String> rootDetpIdList = new UtilString(
										rootDetpId).split("\\|");
								// 部门全路径需包含所有根部门
								isOk = true;
								for (String deptId : rootDetpIdList) {
									if (DepartmentCache.getFullID(
											udModel.getId()).indexOf(
													deptId) < 0) {
										isOk = false;
										break;
									}
								}
							} else {
								if (udModel.getCompanyId().equals(companyId)) {
									isOk = true;
								}
							}
							if (isOk) {
								if (null == addressUIFilter
										|| addressUIFilter
												.addressUIFlexUserFilter(
														getContext(), uModel,
														addressModel)) {
									CompanyModel ucModel = CompanyCache
											.getModel(udModel.getCompanyId());
									Map json = new HashMap();
									json.put("RESULT",
											"<img src='../apps/_bpm.platform/img/model/online_moderator.gif' border=0>"
													+ Html.escape(uModel
															.getUserNameAlias()));
									// PARAMS packs type, company id, department id, unique id and
									// alias into one comma-separated string.
									json.put("PARAMS",
											"user," + ucModel.getId() + ","
													+ udModel.getId() + ","
													+ uModel.getUniqueId()
													+ ","
													+ uModel.getUserNameAlias());
									// DESC is HTML with labels for department, office phone,
									// external mail, EXT1 and EXT2; each value is escaped before
									// it is inserted.
									json.put("DESC",
											"<strong>所属部门:</strong>"
													+ Html.escape(udModel.getName())
													+ " <strong> 办公电话:</strong>"
													+ Html.escape(uModel.getOfficeTel())
													+ " <strong> 外部邮件:</strong>"
													+ Html.escape(uModel.getEmail())
													+ " <strong>EXT1:</strong> "
													+ Html.escape(uModel.getExt1())
													+ " <strong>EXT2:</strong> "
													+ Html.escape(uModel.getExt2()));

									json.put("USERNAME", uModel.getUserName());
									json.put("USERNAMEALIAS",
											uModel.getUserNameAlias());
									json.put("USERID", uModel.getUniqueId());
									json.put("UID", uModel.getUID());
									json.put("DEPTFULLPATHNAME",
											DepartmentCache
													.getFullName(udModel
															.getId()));
									json.put("DEPTFULLPATHID",
											udModel.getPathIdOfCache());
									json.put("DEPTFULLPATHNAMEWITHCOMPNAY",
											ucModel.getName() + "//"
													+ udModel
															.getPathNameOfCache());
									json.put("COMPANYNAME", ucModel.getName());
									json.put("COMPANYID", ucModel.getId());
									json.put("COMPANYNO", ucModel.getNo());
									json.put("DEPTID", udModel.getId());
									json.put("DEPTNO", udModel.getNo());

									json.put("USERNO", uModel.getUserNo());
									json.put("POSITIONNAME",
											uModel.getPositionName());
									json.put("POSITIONNO",
											uModel.getPositionNo());
									json.put("POSITIONLAYER",
											uModel.getPositionLayer());

									json.put("ROLEID", uModel.getRoleId());
									json.put("EMAIL", uModel.getEmail());
									json.put("OFFICETEL", uModel.getOfficeTel());
									json.put("MOBILE", uModel.getMobile());
									json.put("OFFICEFAX", uModel.getOfficeFax());
									json.put("DEPTNAME", udModel.getName());
									json.put("ROLE", "");
									json.put("EXT1", uModel.getExt1());
									json.put("EXT2", uModel.getExt2());
									json.put("EXT3", uModel.getExt3());
									json.put("EXT4", uModel.getExt4());
									json.put("EXT5", uModel.getExt5());
									json.putAll(AdvancedAdrressUtil
											.getCustomCallBack("user", uModel,
													null));
									data.add(json);
								}
							}
						}
					}
				}
			} else if (isUser && !entityData) {
				// Virtual users are matched with the upper-cased query. Each one must have an open
				// real account and be listed under the virtual unit companyId.
				Map<Integer, VUserModel> vUserList = getVUserObject(query);
				for (int i = 0; i < vUserList.size(); i++) {
					VUserModel vUser = vUserList.get(i);
					// getVUserObject returns only virtual users that have a cached real user, so
					// the UserCache lookups in this block find a model as long as the cache does
					// not change between the two lookups.
					if (vUser != null
							&& !UserCache.getModel(vUser.getUID()).isClosed()
							&& findUserFromVUnit(vUser.getId(), companyId)) {
						// The company columns describe the virtual unit that was searched, so
						// COMPANYNO is left empty.
						VUnitModel vCompany = VCompanyCache.getModel(companyId);
						VDeptModel vDept = VDeptCache.getModel(vUser
								.getDeptId());
						UserModel uModel = UserCache.getModel(vUser.getUID());
						Map json = new HashMap();
						json.put("USERNAME", uModel.getUserName());
						json.put("USERNAMEALIAS", uModel.getUserNameAlias());
						json.put("USERID", uModel.getUniqueId());
						json.put("UID", uModel.getUID());
						json.put("DEPTFULLPATHNAME",
								VDeptCache.getFullName(vDept.getId()));
						json.put("DEPTFULLPATHID",
								VDeptCache.getFullID(vDept.getId()));
						json.put("COMPANYNAME", vCompany.getName());
						json.put("COMPANYID", vCompany.getId());
						json.put("COMPANYNO", "");
						json.put("DEPTID", vDept.getId());
						json.put("DEPTNO", vDept.getNo());
						json.put("USERNO", uModel.getUserNo());
						json.put("POSITIONNAME", uModel.getPositionName());
						json.put("POSITIONNO", uModel.getPositionNo());
						json.put("POSITIONLAYER", uModel.getPositionLayer());
						json.put("ROLEID", vUser.getRoleId());
						json.put("EMAIL", uModel.getEmail());
						json.put("OFFICETEL", uModel.getOfficeTel());
						json.put("MOBILE", uModel.getMobile());
						json.put("OFFICEFAX", uModel.getOfficeFax());
						json.put("DEPTNAME", vDept.getName());
						json.put("ROLE",
								RoleCache.getModel(vUser.getRoleId()));
						json.put("EXT1", vUser.getExt1());
						json.put("EXT2", vUser.getExt2());
						json.put("EXT3", vUser.getExt3());
						json.put("EXT4", vUser.getExt4());
						json.put("EXT5", vUser.getExt5());
						json.putAll(AdvancedAdrressUtil
								.getCustomCallBack("user", uModel, null));
						data.add(json);
					}
				}
			} else if (isTeam) {
				// Only teams that TeamCache.getListByUser returns for the current user are
				// searched. A team matches when its upper-cased name contains the query or its
				// upper-cased id equals the query exactly.
				List<TeamModel> list = TeamCache.getListByUser(getContext()
						.getUID());
				for (TeamModel model : list) {
					if (model.getName().toUpperCase().contains(query)
							|| model.getId().toUpperCase().equals(query)) {
						Map json = new HashMap();
						json.put("TEAMID", model.getId());
						json.put("TEAMNAME", model.getName());
						data.add(json);
					}
				}
			}
		}

		// When nothing matched, the reply reports totalRecords 0, curPage 1 and an empty string
		// for data, whatever page was requested.
		if (data.size() == 0) {
			JSONObject json = new JSONObject();
			JSONArray datas = new JSONArray();
			JSONObject recode = new JSONObject();
			recode.put("result", "");
			json.put("DEPTFULLPATHNAME", "");
			recode.put("params", "");
			recode.put("desc",
					"<img src=../commons/img/performance_warn.gif>&nbsp;<font color=red>没有搜索到信息</font>");
			datas.add(recode);
			json.put("totalRecords", 0);
			json.put("curPage", 1);
			json.put("data", "");
			return json.toString();
		} else {
			List<Map> pageData = new ArrayList<Map>();
			// Uses the same slice rule as the other searches. totalRecords counts all matches, and
			// data is the page serialized to a JSON string, stored as a string value inside the
			// outer object.
			for (int i = start; i < start + limit && i <= data.size() - 1; i++) {
				pageData.add(data.get(i));
			}
			records.put("totalRecords", data.size());
			records.put("curPage", currentPage);
			records.put("data", UtilSerialize.toJSONString(pageData));
			return records.toString();
		}
	}

	/**
	 * 该单位是否有对应的 vuid的用户
	 * 
	 * @param vuid
	 * @param vCompanyId
	 * @return
	 */
	private boolean findUserFromVUnit(String vuid, String vCompanyId) {
		// Walks VUserCache's user list for the unit and returns true at the first entry whose id
		// equals vuid and whose UID has a cached real user. It returns false if there is no such
		// entry, including when the list is empty.
		List<VUserModel> userListOfVUnit = VUserCache
				.getUserListOfVUnit(vCompanyId);
		for (int i = 0; i < userListOfVUnit.size(); i++) {
			VUserModel vu = userListOfVUnit.get(i);
			if (vu.getId().equals(vuid) && UserCache.getModel(vu.getUID()) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * query must already be upper-case and len must be its length. The match position is found in
	 * the upper-cased name, then the original-case text at that position is wrapped in a highlight
	 * span, with each piece escaped separately. Example: name "Sales Dept", query "DEPT", len 4:
	 * index 6 gives "Sales " + span("Dept") + "". With no match, the escaped name is returned.
	 */
	private static String highlightName(String name, String query, int len) {
		int index = name.toUpperCase().indexOf(query);
		if (index > -1) {
			return Html.escape(name.substring(0, index))
					+ "<span class='awsui-search-highlight'>"
					+ Html.escape(name.substring(index, len + index))
					+ "</span>"
					+ Html.escape(name.substring(len + index, name.length()));
		}
		return Html.escape(name);
	}

	/**
	 * Escapes both strings and wraps every exact occurrence of the escaped query in a span. The
	 * replace is case-sensitive, so with the upper-cased query used by the organization search,
	 * only text already in upper case is highlighted.
	 */
	private static String highlight(String text, String query) {
		String escapedQuery = Html.escape(query);
		return Html.escape(text).replace(escapedQuery,
				"<span class='awsui-search-highlight'>" + escapedQuery
						+ "</span>");
	}

	/**
	 * 获得搜索组织角色的JSON数据
	 * 
	 * @param query
	 * @param limit
	 * @param currentPage
	 * @return
	 */
	public String getOrganizationSearchResultToJSON(String query, int limit,
			int currentPage) {
		// The raw query is kept for the case-sensitive fallback of the department and user scans.
		// All other matching uses the upper-cased copy, and len sets the width of the highlight.
		String queuryRaw = query;
		query = query.toUpperCase();
		int len = query.length();
		int start = (currentPage - 1) * limit;
		JSONArray data = new JSONArray();
		JSONObject records = new JSONObject();
		// Global and system masters see every matching company, department and user, whatever the
		// per-object permissions.
		boolean isModelMaster = GradeSecurityUtil.isGlobalMaster(getContext()
				.getUID())
				|| GradeSecurityUtil.isSystemMaster(getContext().getUID());
		if (query != null) {
			// Results are gathered in a fixed order (companies, departments, users, roles, teams)
			// into one list and only then paged, so one page can mix several kinds.
			Map<Integer, CompanyModel> companyList = getCompanyObject(query);
			if (companyList != null) {
				for (int c = 0; c < companyList.size(); c++) {
					CompanyModel cModel = companyList.get(c);
					// A company is listed when the caller manages it, has read-only management of
					// it, or is a super, system or global master.
					if (SecurityUtil
							.isCompanyManager(getContext(), cModel.getId())
							|| SecurityUtil.isCompanyReadonlyManager(
									getContext(), cModel.getId())
							|| GradeSecurityUtil.isSuperMaster(getContext()
									.getUID())
							|| GradeSecurityUtil.isSystemMaster(getContext()
									.getUID())
							|| isModelMaster) {
						JSONObject json = new JSONObject();
						String name = highlightName(cModel.getName(), query, len);
						json.put(
								"result",
								"<span style='margin-right:2px;'><i class='awsui-iconfont' style='font-size:14px;color:#1296db;'>&#59128;</i></span>&nbsp;"
										+ name);
						// params is a comma-separated string whose first field names the kind of
						// object; the fields after it differ per kind.
						json.put("params",
								"company," + cModel.getId() + ","
										+ cModel.getName());
						json.put("desc", highlight(cModel.getDesc(), query));
						data.add(json);
					}
				}
			}
			Map<Integer, DepartmentModel> departmentList = null;
			// Security masters get no department results: departmentList stays null and the loop
			// below is skipped.
			if (!GradeSecurityUtil.isSecurityMaster(getContext().getUID())) {
				departmentList = getDepartmentObject(queuryRaw, query);
			}
			if (departmentList != null) {
				for (int d = 0; d < departmentList.size(); d++) {
					DepartmentModel dModel = departmentList.get(d);
					boolean isCurrentMaster = false;
					// Each department needs department-level permission for the current user,
					// unless isModelMaster already grants access to all.
					isCurrentMaster = GradeSecurityUtil
							.hasPermissionOfDepartment(getContext().getUID(),
									dModel.getId(), true);
					if (isCurrentMaster || isModelMaster) {
						String departmentFullId = DepartmentWeb
								.getFullIdNav(dModel.getId());
						JSONObject json = new JSONObject();
						String name = highlightName(dModel.getName(), query, len);
						json.put(
								"result",
								"<span style='margin-right:2px;'><i class='awsui-iconfont' style='font-size:13px;color:#555;'>&#59318;</i></span>"
										+ name);
						json.put("params",
								"dept," + dModel.getParentDepartmentId() + ","
										+ dModel.getId() + ","
										+ dModel.getCompanyId() + ","
										+ departmentFullId + "," + name);
						json.put("desc",
								highlight(dModel.getPathNameOfCache(), query));
						json.put("DEPTNAME", dModel.getName());
						json.put("DEPTID", dModel.getId());
						json.put("DEPTFULLPATHNAME",
								DepartmentCache.getFullName(dModel.getId()));
						data.add(json);
					}
				}
			}
			// Passing true includes closed users; they are shown with a red marker instead of
			// being dropped.
			Map<Integer, UserModel> userList = getUserObject(queuryRaw, query,
					true);
			if (userList != null) {
				String show3PUser = HighSecurityModel
						.getProperty("show3PUser");
				for (int u = 0; u < userList.size(); u++) {
					UserModel uModel = userList.get(u);
					// Three conditions hide privileged accounts. When HighSecurity is on, super
					// masters are hidden, and so are auditor, security and system masters unless
					// the show3PUser property is "true". When HighSecurity is off, users flagged
					// as three-party security admin, system admin or auditor are hidden instead.
					if ((!GradeSecurityUtil.isSuperMaster(uModel.getUID())
							|| !HighSecurity.isON())
							&& (HighSecurity.isON()
									|| (!HighSecurity.is3PSecAdmin(uModel
											.getUID())
											&& !HighSecurity.is3PSysAdmin(uModel
													.getUID()) && !HighSecurity
												.is3PAuditor(uModel.getUID())))
							&& (!HighSecurity.isON()
									|| show3PUser.equals("true")
									|| (!GradeSecurityUtil
											.isAuditorMaster(uModel.getUID())
											&& !GradeSecurityUtil
													.isSecurityMaster(uModel
															.getUID()) && !GradeSecurityUtil
																.isSystemMaster(uModel
																		.getUID())))) {
						DepartmentModel udModel = DepartmentCache
								.getModel(uModel.getDepartmentId());

						// Users whose department is not in the cache are skipped.
						if (udModel != null) {
							boolean isCurrentMaster = false;
							isCurrentMaster = GradeSecurityUtil
									.hasPermissionOfDepartment(getContext()
											.getUID(), udModel.getId(), true);
							if (isCurrentMaster || isModelMaster) {
								CompanyModel ucModel = CompanyCache
										.getModel(udModel.getCompanyId());
								JSONObject json = new JSONObject();
								String departmentFullId = DepartmentWeb
										.getFullIdNav(udModel.getId());
								String name = highlightName(uModel.getUserName(), query, len);
								String isClosed = "";
								if (uModel.isClosed()) {
									// The red marker labels the account as closed.
									isClosed = "<font  style=\"color: red;\">[已注销]</font>";
								}
								json.put(
										"result",
										"<span style='margin-right:2px;'><i class='awsui-iconfont' style='font-size:13px;color:#555;'>&#58939;</i></span>"
												+ name + isClosed);
								json.put(
										"params",
										"user," + ucModel.getId() + ","
												+ udModel.getId() + ","
												+ uModel.getUniqueId() + ","
												+ uModel.getUserName() + ","
												+ departmentFullId);
								String desc = "<strong>所属部门:</strong>"
										+ highlight(DepartmentCache
												.getFullName(udModel.getId()), query)
										+ " <strong> 办公电话:</strong>"
										+ highlight(uModel.getOfficeTel(), query)
										+ " <strong> 外部邮件:</strong>"
										+ highlight(uModel.getEmail(), query)
										+ " <strong>EXT1:</strong> "
										+ highlight(uModel.getExt1(), query)
										+ " <strong>EXT2:</strong> "
										+ highlight(uModel.getExt2(), query);
								json.put("desc", desc);
								json.put("USERNAME", uModel.getUserName());
								json.put("USERID", uModel.getUID());
								json.put("DEPTFULLPATHNAME",
										DepartmentCache.getFullName(udModel
												.getId()));
								data.add(json);
							}
						}
					}
				}
			}
			// A role is listed only when hasRoleGroupACSec grants the caller access to the role's
			// category.
			Map<Integer, RoleModel> roleList = getRoleObject(query);
			if (roleList != null) {
				for (int r = 0; r < roleList.size(); r++) {
					RoleModel rModel = roleList.get(r);
					// 角色要求有所属组或者不属于组的可分管角色权限

					if (SecurityUtil.hasRoleGroupACSec(getContext(),
							rModel.getCategoryName())) {
						JSONObject json = new JSONObject();
						String name = highlightName(rModel.getName(), query, len);
						json.put(
								"result",
								"<span style='margin-right:2px;'><i class='awsui-iconfont' style='font-size:13px;color:#555;'>&#59048;</i></span>"
										+ name);
						json.put("params",
								"role," + rModel.getId() + "," + rModel.getName());
						json.put("desc",
								"<strong>所在分类:</strong>"
										+ highlight(rModel.getCategoryName(), query));
						data.add(json);
					}
				}
			}
			Map<Integer, TeamModel> teamList = getTeamObject(query);
			if (teamList != null) {
				for (int r = 0; r < teamList.size(); r++) {
					TeamModel tModel = teamList.get(r);
					// A team is listed for the user "admin", a system master, its creator, anyone
					// with VISIT permission on it, and its members.
					if (getContext().getUID().equals("admin")
							|| GradeSecurityUtil.isSystemMaster(getContext()
									.getUID())
							|| getContext().getUID().equals(
									tModel.getCreateUser())
							|| AccessControlAPI.getInstance().havingPermission(
									getContext(), TeamACCM.resourceType,
									tModel.getId(), TeamACCM.VISIT.getType())
							|| TeamMemberCache.isExistMemeber(tModel.getId(),
									getContext().getUID())) {

						JSONObject json = new JSONObject();
						String name = highlightName(tModel.getName(), query, len);
						json.put(
								"result",
								"<span style='margin-right:2px;'><i class='awsui-iconfont' style='font-size:13px;color:#555;'>&#58958;</i></span>"
										+ name);
						json.put("params",
								"team," + tModel.getId() + ","
										+ tModel.getName());
						json.put("desc", "");
						data.add(json);
					}
				}
			}
		}

		// Here data stays a nested JSON array, unlike the address search, which stores the page as
		// a serialized string.
		JSONArray pageData = new JSONArray();
		for (int i = start; i < start + limit && i <= data.size() - 1; i++) {
			pageData.add(data.get(i));
		}
		records.put("totalRecords", data.size());
		records.put("curPage", currentPage);
		records.put("data", pageData);
		return records.toString();

	}

	/**
	 * 获取公司
	 * 
	 * @param filterValue
	 * @return
	 */
	public Map<Integer, CompanyModel> getCompanyObject(String filterValue) {
		// filterValue must already be upper-case. The id must equal it exactly, while name and
		// number only need to contain it. Keys run 0..n-1 in cache order.
		HashMap<Integer, CompanyModel> h = new HashMap<Integer, CompanyModel>();
		Iterator<CompanyModel> companyList = CompanyCache.getCache().iterator();
		while (companyList.hasNext()) {
			CompanyModel model = companyList.next();
			if (model.getId().toUpperCase().equals(filterValue)
					|| model.getName().toUpperCase().contains(filterValue)
					|| model.getNo().toUpperCase().contains(filterValue)) {
				h.put(h.size(), model);
			}
		}
		return h;
	}

	public List getAddressDepartmentObject(String filterValue, int groupType,
			String companyId) {
		List h = new ArrayList();
		// groupType 3 limits the search to the subtrees under the current user's own department
		// and under each department mapped to the user in UserMapCache, all within companyId.
		// groupType 4 searches the user's virtual departments. Any other value searches every
		// department of companyId.
		if (groupType == 3) {
			List<DepartmentModel> departmentList = new ArrayList<DepartmentModel>();
			List<DepartmentModel> allDepartmentList = DepartmentCache
					.getListOfCompany(companyId);
			DepartmentModel model = getContext().getDepartmentModel();
			if (model.getCompanyId().equals(companyId)) {
				for (int i = 0; i < allDepartmentList.size(); i++) {
					// A department lies in a subtree when its cached id path starts with the id
					// path of the subtree's root.
					if (allDepartmentList.get(i).getPathIdOfCache()
							.startsWith(model.getPathIdOfCache())) {
						departmentList.add(allDepartmentList.get(i));
					}
				}

			}
			List<UserMapModel> userMap = UserMapCache
					.getMapListOfUser(getContext().getUID());
			for (int i = 0; i < userMap.size(); i++) {
				UserMapModel mapModel = userMap.get(i);
				DepartmentModel departmentModel = DepartmentCache
						.getModel(mapModel.getDepartmentId());
				// Mapped departments that belong to other companies add nothing.
				if (departmentModel.getCompanyId().equals(companyId)) {
					for (int j = 0; j < allDepartmentList.size(); j++) {
						if (allDepartmentList.get(j).getPathIdOfCache()
								.startsWith(
										departmentModel.getPathIdOfCache())) {
							departmentList.add(allDepartmentList.get(j));
						}
					}
				}
			}

			// A department matches when its upper-cased name or number contains filterValue, which
			// must already be upper-case.
			for (DepartmentModel deptModel : departmentList) {
				if (deptModel.getName().toUpperCase().contains(filterValue)
						|| deptModel.getNo().toUpperCase().contains(filterValue)) {
					h.add(deptModel);
				}
			}
		} else if (groupType == 4) {
			List<VDeptModel> vDMap = VDeptCache.getAllDepartmentList(getContext().getUID());
			for(VDeptModel model : vDMap){
				if(model.getName().toUpperCase().contains(filterValue) || model.getNo().toUpperCase().contains(filterValue)){
					h.add(model);
				}
			}
		}else{
			List<DepartmentModel> departmentList = DepartmentCache
					.getListOfCompany(companyId);
			for(DepartmentModel model : departmentList){
				if(model.getName().toUpperCase().contains(filterValue) || model.getNo().toUpperCase().contains(filterValue)){
					h.add(model);
				}
			}
		}
		return h;
	}

	/**
	 * 获取部门
	 * 
	 * @param filterValue
	 * @return
	 */
	private Map<Integer, DepartmentModel> getDepartmentObject(
			String filterValue, String upper) {
		Map<Integer, DepartmentModel> h = new HashMap<Integer, DepartmentModel>();
		Iterator<DepartmentModel> departmentList = DepartmentCache.getCache()
				.iterator();
		// c counts the departments scanned. The first 10000 are matched case-insensitively against
		// upper. From the 10001st on, id, name and number are compared as stored against the raw
		// filterValue.
		int c = 0;
		while (departmentList.hasNext()) {
			DepartmentModel model = departmentList.next();
			c++;
			if (c > 10000) {
				if (model.getId().equals(filterValue)
						|| model.getName().contains(filterValue)
						|| model.getNo().contains(filterValue)) {
					h.put(h.size(), model);
				}
			} else {
				if (model.getId().toUpperCase().equals(upper)
						|| model.getName().toUpperCase().contains(upper)
						|| model.getNo().toUpperCase().contains(upper)) {
					h.put(h.size(), model);
				}
			}
		}
		return h;
	}

	/**
	 * 获取人员
	 * 
	 * @param filterValue
	 * @return
	 */
	private Map<Integer, UserModel> getUserObject(String filterValue,
			String upper, boolean isAll) {
		Map<Integer, UserModel> h = new HashMap<Integer, UserModel>();
		Iterator<UserModel> userList = UserCache.getCache().iterator();
		int i = 0;
		while (userList.hasNext()) {
			UserModel model = userList.next();
			// When isAll is false, closed users are skipped. Because && short-circuits, i is
			// incremented only for users that pass this check. So the first 99999 such users are
			// matched case-insensitively, and later ones go through the case-sensitive branch of
			// filterUserModel.
			boolean isOk = isAll ? isAll : !model.isClosed();
			if (isOk && this.filterUserModel(filterValue, upper, model, ++i < 100000)) {
				h.put(h.size(), model);
			}
		}
		return h;
	}
	
	/**
	 * 获取人员
	 * 
	 * @param filterValue
	 * @return
	 */
	public Map<Integer, UserModel> getUserObject(String filterValue,
			 boolean isAll) {
		// Matches every user case-insensitively through the static filterUserModel, which
		// upper-cases filterValue itself, so callers may pass any case.
		Map<Integer, UserModel> h = new HashMap<Integer, UserModel>();
		Iterator<UserModel> userList = UserCache.getCache().iterator();
		while (userList.hasNext()) {
			UserModel model = userList.next();
			// 用户为非禁用 or forAll
			boolean isOk = isAll ? isAll : !model.isClosed();
			if (isOk &&  this.filterUserModel(filterValue, model)) {
				h.put(h.size(), model);
			}
		}
		return h;
	}

	/**
	 * filterValue must already be upper-case. Each virtual user is matched through its real
	 * account: the virtual id must equal the filter, or the real user's name, UID, number, EXT1 or
	 * EXT2 must contain it. Virtual users without a cached real account are skipped.
	 */
	public Map<Integer, VUserModel> getVUserObject(String filterValue) {
		Map<Integer, VUserModel> h = new HashMap<Integer, VUserModel>();
		Iterator<VUserModel> vUserList = VUserCache.getCache().iterator();
		while (vUserList.hasNext()) {
			VUserModel vModel = vUserList.next();
			UserModel model = UserCache.getModel(vModel.getUID());
			if ((model != null))
				if (vModel.getId().toUpperCase().equals(filterValue)
						|| model.getUserName().toUpperCase()
								.contains(filterValue)
						|| model.getUID().toUpperCase().contains(filterValue)
						|| model.getUserNo().toUpperCase()
								.contains(filterValue)
						|| model.getExt1().toUpperCase()
								.contains(filterValue)
						|| model.getExt2().toUpperCase()
								.contains(filterValue)) {
					h.put(h.size(), vModel);
				}
		}
		return h;
	}

	/**
	 * 获取角色
	 * 
	 * @param filterValue
	 * @return
	 */
	public Map<Integer, RoleModel> getRoleObject(String filterValue) {
		// A role matches when its id equals the upper-case filter, or its name, category name or
		// number contains it. The number is checked only when it is non-empty.
		@SuppressWarnings("rawtypes")
		Hashtable<Integer, RoleModel> h = new Hashtable();
		Iterator<RoleModel> roleList = RoleCache.getCache().iterator();
		while (roleList.hasNext()) {
			RoleModel model = roleList.next();
			if (model.getId().toUpperCase().equals(filterValue)
					|| model.getName().toUpperCase().contains(filterValue)
					|| model.getCategoryName().toUpperCase()
							.contains(filterValue)
					|| (!UtilString.isEmpty(model.getNo()) && model.getNo().toUpperCase().contains(filterValue))) {
				h.put(h.size(), model);
			}
		}
		return h;
	}

	/**
	 * 获取群组
	 * 
	 * @param filterValue
	 * @return
	 */
	public Map<Integer, TeamModel> getTeamObject(String filterValue) {
		// Searches every team in TeamCache, not only the current user's; the caller applies
		// visibility. A team matches when its id equals the upper-case filter or its name contains
		// it.
		Map<Integer, TeamModel> h = new HashMap<Integer, TeamModel>();

		Iterator<TeamModel> teamList = TeamCache.getInstance().iterator();
		while (teamList.hasNext()) {
			TeamModel model = teamList.next();
			if (model.getId().toUpperCase().equals(filterValue)
					|| model.getName().toUpperCase().contains(filterValue)) {
				h.put(h.size(), model);
			}
		}

		return h;
	}
}
