/*
 * Searches the in-memory organization caches (companies, departments, users, roles and teams, plus
 * the virtual unit, department and user caches) on behalf of the user held in _me. Results come
 * back either as HTML table rows or as paged JSON. Each public result method calls the get*Object
 * scanners, which walk one cache and collect matches into a map keyed 0,1,2,… in match order. That
 * key scheme lets callers read the hits with a counted loop. Every hit is then checked against the
 * caller's rights before it is rendered. The JSON methods gather all hits first, then cut one page
 * out using start=(currentPage-1)*limit.
 */
package com.evvalio.bpms.org.web;

import com.evvalio.bpms.commons.security.ac.AccessControlAPI;
import com.evvalio.bpms.commons.security.ac.model.TeamACCM;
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
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * One instance serves one caller. Its methods keep no state between calls apart from _me, so they
 * can be called in any order.
 */
public class SearchOrgObjectWeb {

	/**
	 * The caller whose UID drives every permission test: super master, model master, department
	 * master, role group, company and team access. It is set once, in the constructor.
	 */
	private UserContext _me;
	/**
	 * Static markup for a search button whose click runs the CONSOLE_M_ORG_OBJECT_SEARCH command
	 * on the form frmMain.
	 */
	private static final String _searchButton = "<input type=button value='查  询'  class ='evvalioButton' onClick=\"execMyCommand(frmMain,'CONSOLE_M_ORG_OBJECT_SEARCH');return false;\" name='add'  border='0'>";

	public SearchOrgObjectWeb(UserContext me) {
		_me = me;
	}

	/**
	 * Builds HTML <tr> rows. The four flags pick which object kinds are searched. When
	 * filterResult and all four flags are non-empty, every kind is searched. Otherwise company
	 * wins first (companies only), then department, then user, then role, each on its own.
	 * Example: company="" and department="1" lists only departments. Companies appear only for
	 * super masters; departments and users only where the caller masters the department.
	 */
	public String getOrganizationSearchResultWeb(String filterResult, String company, String department, String user, String role) {
		StringBuilder resultList = new StringBuilder();
		// This is true when the filter is empty or any single flag is empty. The final else, which
		// searches everything, is reached only when all four flags are set.
		if (filterResult == null || filterResult.equals("") || company.equals("") || department.equals("") || user.equals("") || role.equals("")) {
			// Taken when there is no filter or no company flag. The inner chain then takes the
			// first of department, user and role whose flag and filter are both non-empty. If none
			// qualifies, no rows are added and the result is an empty string.
			if ((filterResult == null) || (filterResult.equals("")) || (company == null) || (company.equals(""))) {
				if (filterResult != null && !filterResult.equals("") && department != null && !department.equals("")) {
					// The scanner keys its hits 0..size-1, so get(d) returns every hit in match
					// order.
					Map<Integer, DepartmentModel> departmentList = getDepartmentObject(filterResult);
					if (departmentList != null) {
						for (int d = 0; d < departmentList.size(); d++) {
							DepartmentModel dModel = (DepartmentModel) departmentList.get(d);
							boolean isCurrentMaster = false;
							// The keys of the returned map are master UIDs. The loop below is just
							// a membership test for the caller's UID, so only departments the
							// caller masters are rendered.
							Map masterList = GradeSecurityUtil.getMasterOfDepartment(dModel.getId(), true);
							for (Iterator iterator = masterList.keySet().iterator(); iterator.hasNext();) {
								String masterID = (String) iterator.next();
								if (masterID.equals(_me.getUID())) {
									isCurrentMaster = true;
									break;
								}
							}
							if (isCurrentMaster) {
								resultList.append("<tr>");
								// openDepartment receives the parent department id, the department
								// id, the company id and the command name, in that order.
								resultList.append("<td ><a href=''  onclick=\"openDepartment(frmMain," + dModel.getParentDepartmentId() + "," + dModel.getId() + ","
										+ dModel.getCompanyId() + ",'CONSOLE_M_ORG_DEPT_OPEN'); return false;\"><img src='../apps/_bpm.platform/img/model/org-1.gif' border=0>" + dModel.getName()
										+ "</a></td>");
								resultList.append("<td >" + dModel.getName() + "</td>");
								resultList.append("</tr>");
							}
						}
					}
				} else if (filterResult != null && !filterResult.equals("") && user != null && !user.equals("")) {
					// Passing true includes closed accounts as well.
					Map<Integer, UserModel> userList = getUserObject(filterResult, true);
					if (userList != null) {
						for (int u = 0; u < userList.size(); u++) {
							UserModel uModel = (UserModel) userList.get(u);
							// Users whose department is not in the cache are skipped, because
							// mastership is judged on that department.
							DepartmentModel udModel = DepartmentCache.getModel(uModel.getDepartmentId());
							if (udModel != null) {
								boolean isCurrentMaster = false;
								// The mastership test uses the user's department, not the user: a
								// caller sees a user only when they master the department the user
								// belongs to.
								Map masterList = GradeSecurityUtil.getMasterOfDepartment(udModel.getId(), true);
								for (Iterator iterator = masterList.keySet().iterator(); iterator.hasNext();) {
									String masterID = (String) iterator.next();
									if (masterID.equals(_me.getUID())) {
										isCurrentMaster = true;
										break;
									}
								}
								if (isCurrentMaster) {
									CompanyModel ucModel = CompanyCache.getModel(udModel.getCompanyId());
									String link1 = "<a href=''  onclick=\"openUser(frmMain," + ucModel.getId() + "," + udModel.getId() + "," + uModel.getUniqueId()
											+ ",'CONSOLE_M_ORG_USER_OPEN');return false;\">";
									String link2 = "</a>";
									resultList.append("<tr>");
									resultList.append("<td >")
											.append(link1 + "<img src='../apps/_bpm.platform/img/model/online_moderator.gif' border=0>" + Html.escape(uModel.getUserNameAlias()) + link2 + "</td>");
									resultList.append("<td ><b>所属部门:</b> " + Html.escape(udModel.getName()) + " <b> " + "办公电话:</b>" + uModel.getOfficeTel() + " <b> 外部邮件:</b>"
											+ uModel.getEmail() + " <b>EXT1:</b> " + uModel.getExt1() + " <b>EXT2:</b> " + uModel.getExt2() + "</td>");
									resultList.append("</tr>");
								}
							}
						}
					}
				} else if (filterResult != null && !filterResult.equals("") && role != null && !role.equals("")) {
					Map<Integer, RoleModel> roleList = getRoleObject(filterResult);
					if (roleList != null) {
						String[] groupNames = RoleCache.getCategoryNames();
						String accessGroups = " ";
						for (int i = 0; i < groupNames.length; i++) {
							if (SecurityUtil.hasRoleGroupACSec(_me, groupNames[i])) {
								accessGroups = accessGroups + groupNames[i] + " ";
							}
						}
						for (int r = 0; r < roleList.size(); r++) {
							RoleModel rModel = (RoleModel) roleList.get(r);
							if (accessGroups.indexOf(" " + rModel.getCategoryName() + " ") != -1) {
								resultList.append("<tr>");
								resultList.append("<td ><a href=''   onclick=\"openRole(frmMain," + rModel.getId()
										+ ",'CONSOLE_M_ORG_ROLE_OPEN'); return false;\"><img src='../apps/_bpm.platform/img/model/role.gif' border=0 align='absmiddle'>" + rModel.getName()
										+ "</a></td>");
								resultList.append("<td  align='center'>&nbsp;</td>");
								resultList.append("</tr>");
							}
						}
					}
				}
			} else {
				// Companies are listed only for super masters; other callers get no rows in this
				// branch.
				if (GradeSecurityUtil.isSuperMaster(_me.getUID())) {
					Map companyList = getCompanyObject(filterResult);
					if (companyList != null) {
						for (int c = 0; c < companyList.size(); c++) {
							CompanyModel cModel = (CompanyModel) companyList.get(c);
							resultList.append("<tr>");
							resultList.append("<td ><a href=''  onclick=\"openCompany(frmMain," + cModel.getId()
									+ ",'CONSOLE_M_ORG_COMPANY_OPEN'); return false;\"><img src='../apps/_bpm.platform/img/model/org-1.gif' border=0>" + cModel.getName() + "</a></td>");
							resultList.append("<td >" + cModel.getDesc() + "</td>");
							resultList.append("</tr>");
						}
					}
				}
			}
		} else {
			// In search-all mode rows are appended in a fixed order: companies, then mastered
			// departments, then users of mastered departments, then roles.
			if (GradeSecurityUtil.isSuperMaster(_me.getUID())) {
				Map companyList = getCompanyObject(filterResult);
				if (companyList != null) {
					for (int c = 0; c < companyList.size(); c++) {
						CompanyModel cModel = (CompanyModel) companyList.get(c);
						resultList.append("<tr>");
						resultList.append("<td ><a href=''  onclick=\"openCompany(frmMain," + cModel.getId()
								+ ",'CONSOLE_M_ORG_COMPANY_OPEN'); return false;\"><img src='../apps/_bpm.platform/img/model/org-1.gif' border=0>" + cModel.getName() + "</a></td>");
						resultList.append("<td >" + cModel.getDesc() + "</td>");
						resultList.append("</tr>");
					}
				}
			}
			// Same department rule as the single-kind branch: a department is shown only when the
			// caller is one of its masters.
			Map<Integer, DepartmentModel> departmentList = getDepartmentObject(filterResult);
			if (departmentList != null) {
				for (int d = 0; d < departmentList.size(); d++) {
					DepartmentModel dModel = (DepartmentModel) departmentList.get(d);
					boolean isCurrentMaster = false;
					Map<String, String> masterList = GradeSecurityUtil.getMasterOfDepartment(dModel.getId(), true);
					for (Iterator iterator = masterList.keySet().iterator(); iterator.hasNext();) {
						String masterID = (String) iterator.next();
						if (masterID.equals(_me.getUID())) {
							isCurrentMaster = true;
							break;
						}
					}
					if (isCurrentMaster) {
						resultList.append("<tr>");
						resultList.append("<td ><a href=''  onclick=\"openDepartment(frmMain," + dModel.getParentDepartmentId() + "," + dModel.getId() + "," + dModel.getCompanyId()
								+ ",'CONSOLE_M_ORG_DEPT_OPEN'); return false;\"><img src='../apps/_bpm.platform/img/model/org-1.gif' border=0>" + dModel.getName() + "</a></td>");
						resultList.append("<td >" + dModel.getName() + "</td>");
						resultList.append("</tr>");
					}
				}
			}
			// Closed accounts are included here too. Unlike the single-user branch, the alias and
			// department name in these rows are not escaped.
			Map<Integer, UserModel> userList = getUserObject(filterResult, true);
			if (userList != null) {
				for (int u = 0; u < userList.size(); u++) {
					UserModel uModel = (UserModel) userList.get(u);
					DepartmentModel udModel = DepartmentCache.getModel(uModel.getDepartmentId());
					if (udModel != null) {
						boolean isCurrentMaster = false;
						Map masterList = GradeSecurityUtil.getMasterOfDepartment(udModel.getId(), true);
						for (Iterator iterator = masterList.keySet().iterator(); iterator.hasNext();) {
							String masterID = (String) iterator.next();
							if (masterID.equals(_me.getUID())) {
								isCurrentMaster = true;
								break;
							}
						}
						if (isCurrentMaster) {
							CompanyModel ucModel = CompanyCache.getModel(udModel.getCompanyId());
							String link1 = "<a href=''   onclick=\"openUser(frmMain," + ucModel.getId() + "," + udModel.getId() + "," + uModel.getUniqueId()
									+ ",'CONSOLE_M_ORG_USER_OPEN');return false;\">";
							String link2 = "</a>";
							resultList.append("<tr>");
							resultList.append("<td >")
									.append(link1 + "<img src='../apps/_bpm.platform/img/model/online_moderator.gif' border=0>" + uModel.getUserNameAlias() + link2 + "</td>");
							resultList.append("<td > <strong>所属部门:</strong> " + udModel.getName() + " <strong> " + "办公电话:</strong>" + uModel.getOfficeTel() + " <strong> 外部邮件:</strong>"
									+ uModel.getEmail() + " <strong>EXT1:</strong> " + uModel.getExt1() + " <strong>EXT2:</strong> " + uModel.getExt2() + "</td>");
							resultList.append("</tr>");
						}
					}
				}
			}
			// In this branch roles are listed without the role-group test that the role-only
			// branch applies.
			Map<Integer, RoleModel> roleList = getRoleObject(filterResult);
			if (roleList != null) {
				for (int r = 0; r < roleList.size(); r++) {
					RoleModel rModel = (RoleModel) roleList.get(r);
					resultList.append("<tr>");
					resultList.append("<td ><a href=''  onclick=\"openRole(frmMain," + rModel.getId()
							+ ",'CONSOLE_M_ORG_ROLE_OPEN'); return false;\"><img src='../apps/_bpm.platform/img/model/role.gif' border=0 align='absmiddle'>" + rModel.getName()
							+ "</a></td>");
					resultList.append("<td  align='center'>&nbsp;</td>");
					resultList.append("</tr>");
				}
			}
		}
		return resultList.toString();
	}
	/**
	 * Returns open (not closed) users whose name, UID, spell, pre-spell, number, ext1 or ext2
	 * contains filterValue. The match is case-sensitive, because nothing is upper-cased. A user is
	 * kept only if the caller passes hasCompanySec for that user's company. The result is keyed
	 * 0..n-1 in cache order.
	 */
	public Map<Integer, UserModel> getUsersByCompanyId(String companyId,String filterValue) {
		HashMap<Integer, UserModel> h = new HashMap<Integer, UserModel>();
		Iterator<UserModel> userList = UserCache.getCache().iterator();
		boolean filterUnit = true;
		while (userList.hasNext()) {
			UserModel model = (UserModel) userList.next();
			filterUnit = true;
			// filterUnit is reset to true on every pass, so the result depends only on the null
			// check, the text match and isClosed.
			if ((model != null) && (filterUnit)
					&& ((model.getUserName().indexOf(filterValue) > -1) || (model.getUID().indexOf(filterValue) > -1) 
					|| (model.getSpell().indexOf(filterValue) > -1)||(model.getPreSpell().indexOf(filterValue) > -1)
					|| (model.getUserNo().indexOf(filterValue) > -1)
					|| (model.getExt1().indexOf(filterValue) > -1) || (model.getExt2().indexOf(filterValue) > -1))
					&& (!model.isClosed())) {
				DepartmentModel myDeptModel = DepartmentCache.getModel(model.getDepartmentId());
				// Users in companies the caller has no company right on are dropped before they
				// take a key, so the keys stay gap-free.
				if (!SecurityUtil.hasCompanySec(_me, myDeptModel.getCompanyId())) {
					continue;
				}
				h.put(Integer.valueOf(h.size()), model);
			}
		}

		return h;
	}
	/**
	 * Autocomplete feed for one company. A query starting with the lower-case prefix "dept_"
	 * searches that company's valid departments by name. Any other query searches users and keeps
	 * those whose department belongs to companyId. The JSON envelope is written by hand, and
	 * totalRecords and curPage are quoted as strings. Example: limit=10, currentPage=3 gives
	 * start=20 and emits items 20..29 when they exist.
	 */
	public String getUserSearchResultToJson(String companyId, String query, int limit, int currentPage) {
		int start = (currentPage - 1) * limit;
		List<Map> array = new ArrayList<Map>();
		if (!query.startsWith("dept_")) {
			Map<Integer, UserModel> userList = getUsersByCompanyId(companyId, query);
			for (UserModel user : userList.values()) {
				DepartmentModel departmentModel = DepartmentCache.getModel(user.getDepartmentId());
				CompanyModel companyModel = CompanyCache.getModel(departmentModel.getCompanyId());
				// getUsersByCompanyId only applies company access rights. This equality is what
				// limits the rows to the requested company.
				if(companyId.equals(companyModel.getId())) {
					Map jo = new HashMap();
					jo.put("USERID", user.getUID());
					jo.put("COMPANYNAME", companyModel.getName());
					jo.put("COMPANYNO", companyModel.getId());
					jo.put("DEPTID", departmentModel.getId());
					jo.put("DEPTFULLPATHNAME", DepartmentCache.getFullName(departmentModel.getId()));
					jo.put("DEPTFULLPATHID", DepartmentCache.getFullID(departmentModel.getId()));
					jo.put("DEPTFULLPATHNAMEWITHCOMPNAY", companyModel.getName() + "//" + departmentModel.getPathNameOfCache());
					jo.put("USERNAME", user.getUserName());
					jo.put("USERNAME", user.getUserName());
					jo.put("USERNAMEALIAS", user.getUserNameAlias());
					jo.put("USERNO", user.getUserNo());
					jo.put("ROLEID", user.getRoleId());
					jo.put("EMAIL", user.getEmail());
					jo.put("DEPTNAME", departmentModel.getName());
					jo.put("ROLE", RoleCache.getModel(user.getRoleId()).getName());	
					// Configured custom fields are merged last, so a configured field with the
					// same name replaces the value set above.
					jo.putAll(getCustomCallBack("user", user, null));
					array.add(jo);
				}
			}
		} else {
			// Strips the five-character "dept_" prefix. The remaining text is matched as a
			// case-sensitive substring of the department name.
			query = query.substring(5, query.length());
			List<DepartmentModel> data = DepartmentCache.getListOfCompany(companyId);
			for (DepartmentModel model : data) {
				if (model.getName().indexOf(query) > -1 && model.isValid()) {
					CompanyModel companyModel = CompanyCache.getModel(model.getCompanyId());
					Map jo = new HashMap();
					jo.put("USERID", "");
					jo.put("COMPANYNAME", companyModel.getName());
					jo.put("COMPANYNO", companyModel.getId());
					jo.put("DEPTID", model.getId());
					jo.put("DEPTFULLPATHNAME", DepartmentCache.getFullName(model.getId()));
					jo.put("DEPTFULLPATHID", DepartmentCache.getFullID(model.getId()));
					jo.put("DEPTFULLPATHNAMEWITHCOMPNAY", companyModel.getName() + "//" + model.getPathNameOfCache());
					jo.put("USERNAME", "");
					jo.put("USERNAME", "");
					jo.put("USERNAMEALIAS", "");
					jo.put("USERNO", "");
					jo.put("ROLEID", "");
					jo.put("EMAIL", "");
					jo.put("DEPTNAME", model.getName());
					jo.put("ROLE", "");
					jo.putAll(getCustomCallBack("dept", null, model));
					array.add(jo);
				}
			}
		}
		StringBuilder result = new StringBuilder();
		// totalRecords counts every match, not just the rows on this page.
		result.append("{\"totalRecords\":\"" + array.size() + "\",\"" + "curPage\":\"" + currentPage + "\",\"" + "data\":[");
		// Stops at whichever comes first, the page end or the list end. If start is past the last
		// index, data is an empty array.
		for (int i = start; (i < start + limit) && (i <= array.size() - 1); i++) {
			result.append(UtilSerialize.toJSONString(array.get(i)));
			// A comma is written only when another item follows on this page, so there is no
			// trailing comma after the page's last item or the list's last item.
			if ((i < (start + limit - 1)) && (i < array.size() - 1)) {
				result.append(",");
			}
		}
		result.append("]}");
		return result.toString();
	}
	
	@SuppressWarnings("unchecked")
	public String getAddressSearchResultToJSON(String query, int groupType, String companyId, int limit, int currentPage) {
		JSONObject config = JSONObject.fromObject(query.substring(query.indexOf("^") + 1));
		query = query.substring(0, query.indexOf("^"));
		int start = (currentPage - 1) * limit;

		List<Map> data = new ArrayList<Map>();
		JSONObject records = new JSONObject();
		// True only when companyId names a company in CompanyCache. When it is false, companyId is
		// treated as a virtual unit id and the V* caches are used instead.
		boolean entityData=!UtilString.isEmpty(companyId) && CompanyCache.getModel(companyId)!=null;

		if (query != null) {
			query = query.toUpperCase();
			boolean isUser = false;
			boolean isDept = false;
			boolean isTeam = false;
			if (query.startsWith("USER_")) {
				isUser = true;
			} else if (query.startsWith("DEPT_")) {
				isDept = true;
			} else if (query.startsWith("TEAM_")) {
				isTeam = true;
			}
			// Five characters are removed whatever the prefix was. With no recognized prefix, none
			// of the type branches run and the empty-result reply is returned.
			query = query.substring(5);
			Map json;

			AdvancedAddressModel addressModel = new AdvancedAddressModel();
			// Flags the model as a search request for any filter class that reads the extended
			// parameters.
			addressModel.getExtendParam().put("search", true);
			JSONObject filter = config.optJSONObject("filter");
			// The dialog's address settings are copied onto addressModel so the configured filter
			// class judges each hit with the same settings. Without a "filter" object the model
			// keeps its defaults.
			if (filter != null) {
				JSONObject addressSetting = filter.optJSONObject("addressSetting");
				String choiceType = addressSetting.optString("choiceType");
				boolean isDisplayOtherMap = addressSetting.optBoolean("isDisplayOtherMap");
				boolean isDisplayMap = addressSetting.optBoolean("isDisplayMap");

				addressModel.setChoiceType(choiceType);
				addressModel.setDisplayMap(isDisplayMap);
				addressModel.setDisplayOtherMap(isDisplayOtherMap);

				addressModel.setDelimiter(addressSetting.optString("delimiter"));
				addressModel.setRange(addressSetting.optString("range"));
				addressModel.setFilterClass(addressSetting.optString("filterClass"));
				addressModel.setLayerFrom(addressSetting.optString("layerFrom"));
				addressModel.setLayerTo(addressSetting.optString("layerTo"));
				addressModel.setRootDetpId(addressSetting.optString("rootDetpId"));
				addressModel.setHideSubDeptAsCompany(addressSetting.optBoolean("hideSubDeptAsCompany"));
				addressModel.setRootHide(addressSetting.optBoolean("rootHide"));
				addressModel.setSourceField(filter.optString("sourceField"));
				addressModel.setLeafType(addressSetting.optString("leafType"));
				// Unlike the opt* reads, getString needs targetField to be present whenever a
				// filter object is supplied.
				addressModel.setTargetField(filter.getString("targetField"));
				addressModel.setExcludeUser(addressSetting.optString("excludeUser"));

				if (filter.containsKey("processInstId")) {
					addressModel.setInstanceId(filter.getString("processInstId"));
				}
				if (filter.containsKey("taskInstId")) {
					addressModel.setTaskId(filter.getString("taskInstId"));
				}
				if (filter.containsKey("transType")) {
					addressModel.setTransType(filter.getString("transType"));
				}
			}
			AddressUIFilterInterface addressUIFilter = null;
			// The filter class named in the settings is loaded here. Any failure to load it is
			// swallowed and leaves addressUIFilter null, and null means no extra filtering below.
			try {
				AddressUIUtil.getInstance();
				addressUIFilter = AddressUIUtil.getAddressUIFlexFilterInstance(addressModel.getFilterClass());
			} catch (Exception e) {
			}
			if (isDept) {
				if(entityData){
					// groupType decides the scope: 3 means the caller's own and mapped department
					// subtrees, 4 means the caller's virtual departments, and anything else means
					// the whole company.
					List<DepartmentModel> departmentList = getAddressDepartmentObject(query, groupType,companyId);
					if (departmentList != null) {
						for (int d = 0; d < departmentList.size(); d++) {
							DepartmentModel dModel = (DepartmentModel) departmentList.get(d);
							CompanyModel ucModel = CompanyCache.getModel(dModel.getCompanyId());
							// A department is dropped if the configured filter rejects it, and
							// after that if it is not valid.
							if (addressUIFilter != null) {
								if (!addressUIFilter.addressUIFlexDepartmentFilter(_me, dModel, addressModel)) {
									continue;
								}
							}
							if (!dModel.isValid()) {
								continue;
							}
							json = new HashMap();
							json.put("RESULT", "<img src='../apps/_bpm.platform/img/model/org-1.gif' border=0>" + dModel.getName());
							json.put("DEPTNAME", dModel.getName());
							json.put("DEPTID", dModel.getId());
							json.put("DEPTNO", dModel.getNo());
							json.put("EXT1", dModel.getExt1());
							json.put("EXT2", dModel.getExt2());
							json.put("EXT3", dModel.getExt3());
							json.put("EXT4", dModel.getExt4());
							json.put("EXT5", dModel.getExt5());
							json.put("DEPTZONE", dModel.getZone());
							json.put("DEPTFULLPATHID", DepartmentCache.getFullID(dModel.getId()));
							json.put("DEPTFULLPATHNAME", DepartmentCache.getFullName(dModel.getId()));
							json.put("COMPANYNAME", ucModel.getName());
							json.put("COMPANYID", ucModel.getId());
							json.put("COMPANYNO", ucModel.getNo());
							json.putAll(getCustomCallBack("dept", null, dModel));
							data.add(json);
						}
					}
					
				}else{
					// Virtual mode. The caller's virtual departments are matched by upper-cased
					// name, and those whose unit is not active are skipped. DEPTZONE is left empty
					// and COMPANYNO is set to the unit id.
					List<VDeptModel> vDMap = VDeptCache.getAllDepartmentList(_me.getUID());
					for (VDeptModel vDept : vDMap) {
						if (vDept.getName().toUpperCase().indexOf(query) > -1) {
							VUnitModel vcModel = (VUnitModel) VCompanyCache.getCache().get(vDept.getUnitId());
							if(!vcModel.isActive()){
								continue;
							}
							json = new HashMap();
							json.put("RESULT", "<img src='../apps/_bpm.platform/img/model/org-1.gif' border=0>" + vDept.getName());
							json.put("DEPTNAME", vDept.getName());
							json.put("DEPTID", vDept.getId());
							json.put("DEPTNO", vDept.getNo());
							json.put("EXT1", vDept.getExt1());
							json.put("EXT2", vDept.getExt2());
							json.put("EXT3", vDept.getExt3());
							json.put("EXT4", vDept.getExt4());
							json.put("EXT5", vDept.getExt5());
							json.put("DEPTZONE", "");
							json.put("DEPTFULLPATHID", VDeptCache.getFullID(vDept.getId()));
							json.put("DEPTFULLPATHNAME", VDeptCache.getFullName(vDept.getId()));
							json.put("COMPANYNAME", vcModel.getName());
							json.put("COMPANYID", vcModel.getId());
							json.put("COMPANYNO", vcModel.getId());
							data.add(json);
						}
					}
				}
			} else if (isUser) {
				if(entityData){
					// false excludes closed accounts. Users are then kept only if their department
					// is in the cache and belongs to companyId.
					Map<Integer, UserModel> userList = getUserObject(query, false);
					if (userList != null && userList.size() > 0) {
						String rootDetpId = addressModel.getRootDetpId();
						// String.split always returns at least one element, so the scope test
						// below always runs. An empty setting yields [""], and indexOf("") is 0,
						// so it admits every department.
						String[] rootDetpIds = rootDetpId.split("\\|");
						for (int u = 0; u < userList.size(); u++) {
							UserModel uModel = (UserModel) userList.get(u);
							DepartmentModel udModel = DepartmentCache.getModel(uModel.getDepartmentId());
							if (udModel == null || !udModel.getCompanyId().equals(companyId)) {
								continue;
							}
							if (rootDetpIds.length > 0) {
								boolean isOK = false;
								for (int i = 0; i < rootDetpIds.length; i++) {
									// A substring test on the department's full id path, so a
									// department under a listed root is in scope as well as the
									// root itself.
									if (DepartmentCache.getFullID(udModel.getId()).indexOf(rootDetpIds[i]) >= 0) {
										isOK = true;
										break;
									}
								}
								// The user stays only when the department is in scope and the user
								// filter, if loaded, accepts the user. The department filter is
								// applied separately after this.
								if (!(isOK && (addressUIFilter == null || (addressUIFilter != null && addressUIFilter.addressUIFlexUserFilter(_me, uModel, addressModel))))) {
									continue;
								}
							}
							if (addressUIFilter != null) {
								if (!addressUIFilter.addressUIFlexDepartmentFilter(_me, udModel, addressModel)) {
									continue;
								}
							}
							CompanyModel ucModel = CompanyCache.getModel(udModel.getCompanyId());
							json = new HashMap();
							json.put("RESULT", "<img src='../apps/_bpm.platform/img/model/online_moderator.gif' border=0>" + Html.escape(uModel.getUserNameAlias()));
							// PARAMS is the comma-joined tuple
							// user,companyId,departmentId,uniqueId,alias that the front end reads
							// back.
							json.put("PARAMS", "user," + ucModel.getId() + "," + udModel.getId() + "," + uModel.getUniqueId() + "," + (uModel == null ? "" : uModel.getUserNameAlias()));
							json.put("DESC", "<strong>所属部门:</strong>" + udModel.getName() + " <strong> 办公电话:</strong>" + uModel.getOfficeTel() + " <strong> 外部邮件:</strong>"
									+ uModel.getEmail() + " <strong>EXT1:</strong> " + uModel.getExt1() + " <strong>EXT2:</strong> " + uModel.getExt2());
							json.put("USERNAME", uModel.getUserName());
							json.put("USERNAMEALIAS", uModel.getUserNameAlias());
							json.put("USERID", uModel.getUniqueId());
							json.put("UID", uModel.getUID());
							json.put("DEPTFULLPATHNAME", DepartmentCache.getFullName(udModel.getId()));
							json.put("DEPTFULLPATHID", udModel.getPathIdOfCache());
							json.put("DEPTFULLPATHNAMEWITHCOMPNAY", ucModel.getName() + "//" + udModel.getPathNameOfCache());
							json.put("COMPANYNAME", ucModel.getName());
							json.put("COMPANYID", ucModel.getId());
							json.put("COMPANYNO", ucModel.getNo());
							json.put("DEPTID", udModel.getId());
							json.put("DEPTNO", udModel.getNo());
							json.put("USERNO", uModel.getUserNo());
							json.put("POSITIONNAME", uModel.getPositionName());
							json.put("POSITIONNO", uModel.getPositionNo());
							json.put("POSITIONLAYER", uModel.getPositionLayer());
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
							json.putAll(getCustomCallBack("user", uModel, null));
							data.add(json);
						}
					}
				}else{
					// Virtual mode. A match is kept only when its real user account is not closed
					// and it is listed in the virtual unit companyId with an existing real user
					// (findUserFromVUnit). Names and contact data come from the real user; the
					// department, role and ext fields come from the virtual records.
					Map<Integer, VUserModel> vUserList=getVUserObject(query);
					for (int i = 0; i < vUserList.size(); i++) {
						VUserModel vUser=vUserList.get(i);
						if(vUser!=null && !UserCache.getModel(vUser.getUID()).isClosed() && findUserFromVUnit(vUser.getId(), companyId)){
							VUnitModel vCompany=VCompanyCache.getModel(companyId);
							VDeptModel vDept=VDeptCache.getModel(vUser.getDeptId());
							UserModel uModel=UserCache.getModel(vUser.getUID());
							json = new HashMap();
							json.put("USERNAME", uModel.getUserName());
							json.put("USERNAMEALIAS", uModel.getUserNameAlias());
							json.put("USERID", uModel.getUniqueId());
							json.put("UID", uModel.getUID());
							json.put("DEPTFULLPATHNAME", VDeptCache.getFullName(vDept.getId()));
							json.put("DEPTFULLPATHID", VDeptCache.getFullID(vDept.getId()));
							json.put("COMPANYNAME", vCompany.getName());
							json.put("COMPANYID", vCompany.getId());
							json.put("COMPANYNO","");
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
							json.put("ROLE", RoleCache.getModel(vUser.getRoleId()));
							json.put("EXT1", vUser.getExt1());
							json.put("EXT2", vUser.getExt2());
							json.put("EXT3", vUser.getExt3());
							json.put("EXT4", vUser.getExt4());
							json.put("EXT5", vUser.getExt5());
							json.putAll(getCustomCallBack("user", uModel, null));
							data.add(json);
						}
					}
				}
				

			} else if (isTeam) {
				// Only teams returned for the caller's UID are searched. A team matches when its
				// upper-cased name contains the term or its upper-cased id equals it.
				List<TeamModel> list = TeamCache.getListByUser(_me.getUID());

				for (TeamModel model : list) {
					if ((model.getName().toUpperCase().contains(query)) || (model.getId().toUpperCase().equals(query))) {
						json = new HashMap();

						json.put("TEAMID", model.getId());
						json.put("TEAMNAME", model.getName());

						data.add(json);
					}
				}
			}
		}

		// No hits: a fixed reply with totalRecords 0, curPage 1 and empty data, so the client can
		// always read the same three keys.
		if (data.size() == 0) {
			JSONObject json = new JSONObject();
			JSONArray datas = new JSONArray();
			JSONObject recode = new JSONObject();
			recode.put("result", "");// 显示
			json.put("DEPTFULLPATHNAME", "");
			recode.put("params", "");// 返回给前端
			recode.put("desc", "<img src=../commons/img/performance_warn.gif>&nbsp;<font color=red>没有搜索到信息</font>");// 备注
			datas.add(recode);
			json.put("totalRecords", 0);
			json.put("curPage", 1);
			json.put("data", "");
			return json.toString();
		}

		// Copies rows start..start+limit-1 that exist. The page is then serialized with
		// UtilSerialize and stored as a string, not as a nested array.
		List pageData = new ArrayList();
		for (int i = start; (i < start + limit) && (i <= data.size() - 1); i++) {
			pageData.add(data.get(i));
		}
		records.put("totalRecords", data.size());
		records.put("curPage", currentPage);
		records.put("data", UtilSerialize.toJSONString(pageData));
		return records.toString();
	}

	/**
	 * Adds per-record fields configured in the addressAdvModeCustomCallback property of
	 * _bpm.portal. The property holds a JSON array of {type, fieldName, value} entries. For each
	 * entry whose type matches, #user# is replaced by the user's UID or #dept# by the department
	 * id, the value is evaluated as an @-script, and the result is stored under fieldName. For
	 * "user" the script runs as that user; for any other type it runs as admin. The user or dept
	 * argument matching the type must be non-null. An empty property gives an empty object.
	 */
	private JSONObject getCustomCallBack(String type, UserModel user, DepartmentModel dept) {
		JSONObject json = new JSONObject();
		String addressAdvModeCustomCallback = SDK.getAppAPI().getProperty("_bpm.portal", "addressAdvModeCustomCallback");

		if (!UtilString.isEmpty(addressAdvModeCustomCallback)) {
			UserContext admin = UserContext.fromUID("admin");
			JSONArray arr = JSONArray.fromObject(addressAdvModeCustomCallback);
			for (int i = 0; i < arr.size(); i++) {
				JSONObject item = arr.getJSONObject(i);
				if (type.equals(item.getString("type"))) {
					String fieldName = item.getString("fieldName");
					String value = item.getString("value");
					if (type.equals("user")) {
						value = value.replaceAll("#user#", user.getUID());
						UserContext uc = UserContext.fromUID(user.getUID());
						value = SDK.getRuleAPI().executeAtScript(value, uc);
					} else {
						value = value.replaceAll("#dept#", dept.getId());
						value = SDK.getRuleAPI().executeAtScript(value, admin);
					}
					json.put(fieldName, value);
				}

			}

			return json;
		}

		return json;
	}

	/**
	 * True when the virtual unit's user list holds an entry with id vuid whose real user exists in
	 * UserCache; otherwise false.
	 */
	private boolean findUserFromVUnit(String vuid,String vCompanyId) {
		List<VUserModel> userListOfVUnit=VUserCache.getUserListOfVUnit(vCompanyId);
		for (int i = 0; i < userListOfVUnit.size(); i++) {
			VUserModel vu=userListOfVUnit.get(i);
			if(vu.getId().equals(vuid) && UserCache.getModel(vu.getUID())!=null){
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public String getOrganizationSearchResultToJSON(String query, int limit, int currentPage) {
		query = query.toUpperCase();
		// len is the width of the highlighted slice; the slice runs from index to index+len.
		int len=query.length();
		int start = (currentPage - 1) * limit;

		JSONArray data = new JSONArray();
		JSONObject records = new JSONObject();
		// Model masters pass every company, department and user test below without needing
		// per-department mastership.
		boolean isModelMaster=GradeSecurityUtil.isModelMaster(_me.getUID());

		if (query != null) {
			// Companies are visible only to super masters and model masters.
			if (GradeSecurityUtil.isSuperMaster(_me.getUID()) || isModelMaster) {
				Map companyList = getCompanyObject(query);
				if (companyList != null) {
					for (int c = 0; c < companyList.size(); c++) {
						CompanyModel cModel = (CompanyModel) companyList.get(c);
						JSONObject json = new JSONObject();
						String name=cModel.getName();
						int index=name.toUpperCase().indexOf(query);
						if(index > -1){
							name=name.substring(0, index)+"<span style='background: #55e094'>"+name.substring(index,len+index)+"</span>"+name.substring(len+index,name.length());
						}
						json.put("result", "<img src='../apps/_bpm.platform/img/model/org.company.gif' border=0>&nbsp;" + name);
						json.put("params", "company," + cModel.getId() + "," + cModel.getName());
						json.put("desc", cModel.getDesc());
						data.add(json);
					}

				}
			}
			Map<Integer, DepartmentModel> departmentList = getDepartmentObject(query);
			if (departmentList != null) {
				for (int d = 0; d < departmentList.size(); d++) {
					DepartmentModel dModel = (DepartmentModel) departmentList.get(d);
					boolean isCurrentMaster = false;
					Map<String,String> masterList = GradeSecurityUtil.getMasterOfDepartment(dModel.getId(), true);
					for (Iterator iterator = masterList.keySet().iterator(); iterator.hasNext();) {
						String masterID = (String) iterator.next();
						if (masterID.equals(_me.getUID())) {
							isCurrentMaster = true;
							break;
						}
					}
					if (isCurrentMaster || isModelMaster) {
						// The department's navigation id path is appended to params so the client
						// can expand the tree down to the department.
						String departmentFullId=DepartmentWeb.getFullIdNav(dModel.getId());
						JSONObject json = new JSONObject();
						String name=dModel.getName();
						int index=name.toUpperCase().indexOf(query);
						if(index > -1){
							name=name.substring(0, index)+"<span style='background: #55e094'>"+name.substring(index,len+index)+"</span>"+name.substring(len+index,name.length());
						}
						json.put("result",
								"<img src='../apps/_bpm.platform/img/model/org-1.gif' border=0>" + name);
						json.put("params",
								"dept," + dModel.getParentDepartmentId() + "," + dModel.getId() + "," + dModel.getCompanyId() + "," +departmentFullId+","+name);
						json.put("desc", dModel.getPathNameOfCache());
						json.put("DEPTNAME", dModel.getName());
						json.put("DEPTID", dModel.getId());
						json.put("DEPTFULLPATHNAME", DepartmentCache.getFullName(dModel.getId()));
						data.add(json);
					}
				}
			}
			Map<Integer, UserModel> userList = getUserObject(query, true);
			if (userList != null) {
				for (int u = 0; u < userList.size(); u++) {
					UserModel uModel = (UserModel) userList.get(u);
					DepartmentModel udModel = DepartmentCache.getModel(uModel.getDepartmentId());
					if (udModel != null) {
						boolean isCurrentMaster = false;
						Map masterList = GradeSecurityUtil.getMasterOfDepartment(udModel.getId(), true);
						for (Iterator iterator = masterList.keySet().iterator(); iterator.hasNext();) {
							String masterID = (String) iterator.next();
							if (masterID.equals(_me.getUID())) {
								isCurrentMaster = true;
								break;
							}
						}
						if (isCurrentMaster || isModelMaster) {
							CompanyModel ucModel = CompanyCache.getModel(udModel.getCompanyId());
							JSONObject json = new JSONObject();
							String departmentFullId=DepartmentWeb.getFullIdNav(udModel.getId());
							// The alias is escaped before the search, so the highlight position is
							// found in the escaped text.
							String name=Html.escape(uModel.getUserNameAlias());
							int index=name.toUpperCase().indexOf(query);
							if(index > -1){
								name=name.substring(0, index)+"<span style='background: #55e094'>"+name.substring(index,len+index)+"</span>"+name.substring(len+index,name.length());
							}
							json.put("result",
									"<img src='../apps/_bpm.platform/img/model/online_moderator.gif' border=0>" + name);
							// Params read
							// user,companyId,departmentId,uniqueId,alias,departmentIdPath.
							json.put("params", "user," + ucModel.getId() + "," + udModel.getId() + "," + uModel.getUniqueId() + "," + (uModel == null ? "" : uModel.getUserNameAlias())+","+departmentFullId);
							json.put("desc",
									"<strong>所属部门:</strong>" + DepartmentCache.getFullName(udModel.getId()) + " <strong> " + "办公电话:</strong>"
											+ uModel.getOfficeTel() + " <strong> 外部邮件:</strong>" + uModel.getEmail() + " <strong>EXT1:</strong> "
											+ uModel.getExt1() + " <strong>EXT2:</strong> " + uModel.getExt2());
							json.put("USERNAME", uModel.getUserName());
							json.put("USERID", uModel.getUID());
							json.put("DEPTFULLPATHNAME", DepartmentCache.getFullName(udModel.getId()));
							data.add(json);
						}
					}
				}
			}
			Map<Integer, RoleModel> roleList = getRoleObject(query);
			if (roleList != null) {
				for (int r = 0; r < roleList.size(); r++) {
					RoleModel rModel = (RoleModel) roleList.get(r);
					// Each role is shown only when the caller has access to its category's role
					// group.
					if (SecurityUtil.hasRoleGroupACSec(_me, rModel.getCategoryName())) {
						JSONObject json = new JSONObject();
						String name=rModel.getName();
						int index=name.toUpperCase().indexOf(query);
						if(index > -1){
							name=name.substring(0, index)+"<span style='background:#55e094'>"+name.substring(index,len+index)+"</span>"+name.substring(len+index,name.length());
						}
						json.put("result",
								"<img src='../apps/_bpm.platform/img/model/role.gif' border=0 align='absmiddle'>" + name);
						json.put("params", "role," + rModel.getId() + "," + rModel.getName());
						json.put("desc", "<strong>所在分类:</strong>" + rModel.getCategoryName());
						data.add(json);
					}
				}
			}
			Map<Integer, TeamModel> teamList = getTeamObject(query);
			if (teamList != null) {
				for (int r = 0; r < teamList.size(); r++) {
					TeamModel tModel = (TeamModel) teamList.get(r);
					// The user "admin" sees every matching team.
					if (_me.getUID().equals("admin")) {
						JSONObject json = new JSONObject();
						String name=tModel.getName();
						int index=name.toUpperCase().indexOf(query);
						if(index > -1){
							name=name.substring(0, index)+"<span style='background: #55e094'>"+name.substring(index,len+index)+"</span>"+name.substring(len+index,name.length());
						}
						json.put("result",
								"<img src='../apps/_bpm.platform/img/model/org_unit.gif' border=0 align='absmiddle'>" + name);
						json.put("params", "team," + tModel.getId() + "," + tModel.getName());
						json.put("desc", "");
						data.add(json);
					} else {
						// Other callers see a team only if they created it, hold VISIT permission
						// on it, or are a member of it.
						if ((tModel.getCreateUser().equals(_me.getUID()))|| 
								(AccessControlAPI.getInstance().havingPermission(_me, TeamACCM.resourceType, tModel.getId(), TeamACCM.VISIT.getType())) 
								|| (TeamMemberCache.isExistMemeber(tModel.getId(), _me.getUID()))) {
							JSONObject json = new JSONObject();
							String name=tModel.getName();
							int index=name.toUpperCase().indexOf(query);
							if(index > -1){
								name=name.substring(0, index)+"<span style='background: #55e094'>"+name.substring(index,len+index)+"</span>"+name.substring(len+index,name.length());
							}
							json.put("result",
									new StringBuilder().append("<img src='../apps/_bpm.platform/img/model/org_unit.gif' border=0 align='absmiddle'>").append(name).toString());
							json.put("params", new StringBuilder().append("team,").append(tModel.getId()).append(",").append(tModel.getName()).toString());
							json.put("desc", "");
							data.add(json);
						}
					} 
				}
			}
		}
		// Unlike the address search, the empty reply here carries one placeholder record whose
		// desc holds the not-found message.
		if (data.size() == 0) {
			JSONObject json = new JSONObject();
			JSONArray datas = new JSONArray();
			JSONObject recode = new JSONObject();
			recode.put("result", "");// 显示
			recode.put("params", "");// 返回给前端
			recode.put("desc", "<img src=../commons/img/performance_warn.gif>&nbsp;<font color=red>没有搜索到信息</font>");// 备注
			datas.add(recode);
			json.put("totalRecords", 0);
			json.put("curPage", 1);
			json.put("data", datas);
			return json.toString();
		}
		// Page slice: for limit=5 and currentPage=2 it copies rows 5..9 when they exist, and an
		// out-of-range page yields an empty array.
		JSONArray pageData = new JSONArray();
		for (int i = start; (i < start + limit) && (i <= data.size() - 1); i++) {
			pageData.add(data.get(i));
		}
		records.put("totalRecords", data.size());
		records.put("curPage", currentPage);
		records.put("data", pageData);
		return records.toString();
	}

	/**
	 * Collects companies whose upper-cased id, name or number contains filterValue. Letters in
	 * filterValue only match when it is upper-case. An empty filter matches every company, since
	 * indexOf("") is 0. Keys run 0..n-1 in cache order.
	 */
	public Map<Integer, CompanyModel> getCompanyObject(String filterValue) {
		HashMap<Integer, CompanyModel> h = new HashMap<Integer, CompanyModel>();
		Iterator<CompanyModel> companyList = CompanyCache.getCache().iterator();
		while (companyList.hasNext()) {
			CompanyModel model = (CompanyModel) companyList.next();
			if ((model.getId().toUpperCase().indexOf(filterValue) > -1)
					|| (model.getName().toUpperCase().indexOf(filterValue) > -1)
					|| (model.getNo().toUpperCase().indexOf(filterValue) > -1)) {
				h.put(Integer.valueOf(h.size()), model);
			}
		}
		return h;
	}

	/**
	 * Returns a plain list of department hits whose upper-cased name or number contains
	 * filterValue. For group 3 the hits are DepartmentModel, for group 4 they are VDeptModel, and
	 * for any other groupType they are DepartmentModel drawn from the whole company.
	 */
	public List getAddressDepartmentObject(String filterValue, int groupType, String companyId) {
		List h = new ArrayList();
		
		if (groupType == 3) {
			List<DepartmentModel> departmentList = new ArrayList<DepartmentModel>();
			List<DepartmentModel> allDepartmentList= DepartmentCache.getListOfCompany(companyId);
			// Group 3 starts from the caller's own department. Its subtree is added only when that
			// department is in companyId.
			DepartmentModel model=_me.getDepartmentModel();
			if(model.getCompanyId().equals(companyId)){
				for (int i = 0; i < allDepartmentList.size(); i++) {
					// A department is in the subtree when its cached path id starts with the
					// root's path id. This also includes the root itself.
					if(allDepartmentList.get(i).getPathIdOfCache().startsWith(model.getPathIdOfCache())){
						departmentList.add(allDepartmentList.get(i));
					}
				}
			}
			// Departments mapped to the caller in UserMapCache add their own subtrees, again only
			// within companyId.
			List<UserMapModel> userMap=UserMapCache.getMapListOfUser(_me.getUID());
			for (int i = 0; i < userMap.size(); i++) {
				UserMapModel mapModel=userMap.get(i);
				DepartmentModel departmentModel=DepartmentCache.getModel(mapModel.getDepartmentId());
				if(departmentModel.getCompanyId().equals(companyId)){
					for (int j = 0; j < allDepartmentList.size(); j++) {
						if(allDepartmentList.get(j).getPathIdOfCache().startsWith(departmentModel.getPathIdOfCache())){
							departmentList.add(allDepartmentList.get(j));
						}
					}
				}
			}
			for (DepartmentModel deptModel : departmentList) {
				if ((deptModel.getName().toUpperCase().indexOf(filterValue) > -1)
						|| (deptModel.getNo().toUpperCase().indexOf(filterValue) > -1)) {
					h.add(deptModel);
				}
			}
			return h;
		} else if(groupType == 4){
			// Group 4 ignores companyId and searches the virtual departments returned for the
			// caller's UID.
			List<VDeptModel> vDMap = VDeptCache.getAllDepartmentList(_me.getUID());
			for (VDeptModel model : vDMap) {
				if ((model.getName().toUpperCase().indexOf(filterValue) > -1)
						|| (model.getNo().toUpperCase().indexOf(filterValue) > -1)) {
					h.add(model);
				}
			}
			return h;
		}else{
			List<DepartmentModel> departmentList=DepartmentCache.getListOfCompany(companyId);
			for (DepartmentModel model : departmentList) {
				if ((model.getName().toUpperCase().indexOf(filterValue) > -1)
						|| (model.getNo().toUpperCase().indexOf(filterValue) > -1)) {
					h.add(model);
				}
			}
			return h;
		}
	}
	/**
	 * Same matching as getCompanyObject, but over every cached department regardless of company.
	 */
	public Map<Integer, DepartmentModel> getDepartmentObject(String filterValue) {
		Map<Integer, DepartmentModel> h = new HashMap<Integer, DepartmentModel>();
		Iterator<DepartmentModel> departmentList = DepartmentCache.getCache().iterator();
		while (departmentList.hasNext()) {
			DepartmentModel model = (DepartmentModel) departmentList.next();
			if ((model.getId().toUpperCase().indexOf(filterValue) > -1)
					|| (model.getName().toUpperCase().indexOf(filterValue) > -1)
					|| (model.getNo().toUpperCase().indexOf(filterValue) > -1)) {
				h.put(h.size(), model);
			}
		}
		return h;
	}

	/**
	 * Matches users whose upper-cased unique id equals filterValue exactly, or whose name, UID,
	 * spell, pre-spell, number, ext1 or ext2 contains it. Keys run 0..n-1.
	 */
	public Map<Integer, UserModel> getUserObject(String filterValue, boolean isAll) {
		Map<Integer, UserModel> h = new HashMap<Integer, UserModel>();
		Iterator<UserModel> userList = UserCache.getCache().iterator();
		while (userList.hasNext()) {
			UserModel model = (UserModel) userList.next();
			// With isAll true every user qualifies; with false only accounts that are not closed
			// qualify.
			boolean isOk = isAll ? isAll : !model.isClosed();
			if (isOk && ((model.getUniqueId().toUpperCase().equals(filterValue))
					|| (model.getUserName().toUpperCase().indexOf(filterValue) > -1)
					|| (model.getUID().toUpperCase().indexOf(filterValue) > -1)
					|| (model.getSpell().toUpperCase().indexOf(filterValue) > -1)
					|| (model.getPreSpell().toUpperCase().indexOf(filterValue) > -1)
					|| (model.getUserNo().toUpperCase().indexOf(filterValue) > -1)
					|| (model.getExt1().toUpperCase().indexOf(filterValue) > -1)
					|| (model.getExt2().toUpperCase().indexOf(filterValue) > -1))) {
				h.put(h.size(), model);
			}
		}
		return h;
	}
	/**
	 * Virtual users are kept only when their real user exists. A match is an exact virtual id, or
	 * a name, UID, number, ext1 or ext2 of the real user that contains filterValue.
	 */
	public Map<Integer, VUserModel> getVUserObject(String filterValue) {
		Map<Integer, VUserModel> h = new HashMap<Integer, VUserModel>();
		Iterator<VUserModel> vUserList = VUserCache.getCache().iterator();
		while (vUserList.hasNext()) {
			VUserModel vModel = (VUserModel) vUserList.next();
			UserModel model=UserCache.getModel(vModel.getUID());
			if (model!=null && ((vModel.getId().toUpperCase().equals(filterValue))
					|| (model.getUserName().toUpperCase().indexOf(filterValue) > -1)
					|| (model.getUID().toUpperCase().indexOf(filterValue) > -1)
					|| (model.getUserNo().toUpperCase().indexOf(filterValue) > -1)
					|| (model.getExt1().toUpperCase().indexOf(filterValue) > -1)
					|| (model.getExt2().toUpperCase().indexOf(filterValue) > -1))) {
				h.put(h.size(), vModel);
			}
		}
		return h;
	}

	/**
	 * Matches on id, name or category name, and on number only when the number is non-empty. The
	 * Hashtable is still keyed 0..n-1 like the other scanners.
	 */
	public Map<Integer, RoleModel> getRoleObject(String filterValue) {
		Hashtable<Integer, RoleModel> h = new Hashtable<Integer, RoleModel>();
		Iterator<RoleModel> roleList = RoleCache.getCache().iterator();
		while (roleList.hasNext()) {
			RoleModel model = (RoleModel) roleList.next();
			if ((model.getId().toUpperCase().indexOf(filterValue) > -1)
					|| (model.getName().toUpperCase().indexOf(filterValue) > -1)
					|| (model.getCategoryName().toUpperCase().indexOf(filterValue) > -1)
					|| (!UtilString.isEmpty(model.getNo()) && model.getNo().toUpperCase().indexOf(filterValue) != -1)) {
				h.put(Integer.valueOf(h.size()), model);
			}
		}
		return h;
	}

	/**
	 * Matches teams whose upper-cased id or name contains filterValue, with no access check.
	 * Callers apply visibility rules themselves.
	 */
	public Map<Integer, TeamModel> getTeamObject(String filterValue) {
		Map h = new HashMap();
		Iterator teamList = TeamCache.getInstance().iterator();
		while (teamList.hasNext()) {
			TeamModel model = (TeamModel) teamList.next();
			if ((model.getId().toUpperCase().indexOf(filterValue) > -1)
					|| (model.getName().toUpperCase().indexOf(filterValue) > -1)) {
				h.put(Integer.valueOf(h.size()), model);
			}
		}
		return h;
	}
}
