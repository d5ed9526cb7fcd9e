/*
 * Answers user lookups for a picker. It scans active users, applies the process security layer,
 * text matching and company or department permission checks, and returns at most 11
 * displayField/valueField pairs. Flags parsed from the constructor's opt JSON decide what goes
 * into valueField. checkUser separately validates a whitespace-separated user list against the
 * active users.
 */
package com.evvalio.bpms.ui.helper;

import com.evvalio.bpms.bpmn.engine.ProcessAPIManager;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.util.SecurityUtil;
import com.evvalio.bpms.org.web.SearchOrgObjectWeb;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

public class UserQuery extends ActionWeb {

	/**
	 * Option keys read from the opt JSON; each flag is false when its key is absent.
	 */
	public static String ShortUid = "shortUid";
	public static String UseFilter = "useFilter";
	public static String showUid = "showUid";

	/**
	 * Also serves as the query value that counts as empty.
	 */
	public static String split = " ";
	private String query = "";
	private JSONObject params = new JSONObject();

	public UserQuery(UserContext me, String query, String opt) {
		super(me);

		// A single-space (or missing) query counts as empty and lists users without text matching.
		if (query != null && !query.equals(split)) {
			this.query = query;
		}

		// Missing or unparseable options leave params empty, so every flag reads false.
		try {
			JSONObject options = UtilSerialize.parseObject(opt);
			if (options != null) {
				this.params = options;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Users whose department is not cached are excluded. With useFilter, the caller must be
	 * company manager and grade master of the department; otherwise, company access or company
	 * manager is enough.
	 */
	private boolean canQuery(UserModel um) {
		DepartmentModel dept = DepartmentCache.getModel(um.getDepartmentId());
		if (dept == null) {
			return false;
		}
		boolean companyManager = SecurityUtil.isCompanyManager(this.getContext(), dept.getCompanyId());
		if (useFilter()) {
			boolean masterForDepartment = GradeSecurityUtil.checkMasterForDepartment(this.getContext().getUID(), dept.getId());
			return companyManager && masterForDepartment;
		}
		boolean companyVisit = SecurityUtil.hasCompanySec(this.getContext(), dept.getCompanyId());
		return companyVisit || companyManager;
	}

	private boolean useFilter() {
		return params.getBooleanValue(UseFilter);
	}

	private boolean isShortUid() {
		return params.getBooleanValue(ShortUid);
	}

	private boolean getShowUid() {
		return params.getBooleanValue(showUid);
	}

	/**
	 * Returns false only when high security is on, the instance and its definition exist, the
	 * definition uses security layers, and the instance layer exceeds the user's level. Layer 3
	 * excludes a level-2 user but admits a level-3 user.
	 */
	private boolean isHigherUser(String processInstId, UserModel userModel) {
		if (HighSecurity.isON()) {
			ProcessInstance instance = ProcessAPIManager.getInstance().getInstance(processInstId);
			if (instance != null) {
				String processDefId = instance.getProcessDefId();
				ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processDefId);
				if (pd != null && pd.isSecurityLayer()) {
					if (instance.getSecurityLayer() <= userModel.getSecurityLevel()) {
						return true;
					}
					return false;
				}
				return true;
			}
			return true;
		}
		return true;
	}

	public String getWeb(String param1, String param2, String param3) {
		// the query is matched as plain text (SearchOrgObjectWeb.filterUserModel), not as a pattern
		List users = UserCache.getActiveList();

		int count = 0;
		ResponseObject response = ResponseObject.newOkResponse();

		for (int i = 0; i < users.size(); i++) {
			UserModel userModel = (UserModel) users.get(Integer.valueOf(i));
			// The process check applies only when param1 is "processInstId" and param2 holds a
			// non-empty id; param3 is not used.
			if ("processInstId".equals(param1)) {
				if ((!UtilString.isEmpty(param2)) && (!isHigherUser(param2, userModel)))
					continue;
			}
			String uid = userModel.getUID();
			// An empty query lists permitted users in cache order; otherwise only users matching
			// the text are considered.
			if ("".equals(this.query)) {
				if (!this.canQuery(userModel)) {
					continue;
				}
				String conv = SDK.getORGAPI().getUserAliasNames(uid);
				// valueField priority: with shortUid and a "<" in the alias, the text before "<"
				// is used ("u1<Name>" gives "u1"); otherwise showUid gives the uid; otherwise the
				// alias itself.
				if (isShortUid() && conv.indexOf("<") > -1) {
					String uidmail = conv.substring(0, conv.indexOf("<"));
					response.addObject().put("displayField", conv).put("valueField", uidmail);
					count++;
					// count is checked after incrementing, so the loop stops after the eleventh
					// entry.
					if (count > 10) {
						break;
					}
				} else if (getShowUid()) {
					response.addObject().put("displayField", conv).put("valueField", uid);
					count++;
					if (count > 10) {
						break;
					}
				} else {
					response.addObject().put("displayField", conv).put("valueField", conv);
					count++;
					if (count > 10) {
						break;
					}
				}
			} else if (SearchOrgObjectWeb.filterUserModel(this.query, userModel)) {
				if (this.canQuery(userModel)) {
					String conv = SDK.getORGAPI().getUserAliasNames(uid);
					if (isShortUid() && conv.indexOf("<") > -1) {
						String uidmail = conv.substring(0, conv.indexOf("<"));
						response.addObject().put("displayField", conv).put("valueField", uidmail);
						count++;
						if (count > 10) {
							break;
						}
					} else if (getShowUid()) {
						response.addObject().put("displayField", conv).put("valueField", uid);
						count++;
						if (count > 10) {
							break;
						}
					} else {
						response.addObject().put("displayField", conv).put("valueField", conv);
						count++;
						if (count > 10)
							break;
					}
				}
			}
		}
		return response.toDataString();
	}

	private static boolean hasUser(String user) {
		List users = UserCache.getActiveList();
		for (int i = 0; i < users.size(); i++) {
			UserModel userModel = (UserModel) users.get(Integer.valueOf(i));
			if (userModel != null) {
				// Accepts either the bare uid or the "uid<userName>" form, scanning the active
				// list on every call.
				if ((userModel.getUID().equals(user)) || (user.equals(userModel.getUID() + "<" + userModel.getUserName() + ">"))) {
					return true;
				}
			}
		}
		return false;
	}

	public static String checkUser(String userList) {
		if (userList == null) {
			userList = "";
		}
		// Entries are separated by any run of whitespace. "a b<Name>" checks "a" and then
		// "b<Name>", and the first unknown entry is named in the returned message.
		String[] users = userList.trim().split("\\s+");
		for (int i = 0; i < users.length; i++) {
			if (!hasUser(users[i])) {
				return "[" + users[i] + "]不是合法的用户!";
			}
		}
		// "-1" signals that every entry was found.
		return "-1";
	}
}
