/*
 * Holds one delegation with its scope entries. It also derives the post an account names, and that
 * post's company, from the account text. The department and role getters cut them out of a
 * uid<departmentId|roleId> account with postPart. The company getters then look the department up
 * in DepartmentCache. The setters turn null into defaults, so the account, scope type and scope
 * list fields are never null.
 */
package com.evvalio.bpms.commons.security.delegation.model;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.model.DepartmentModel;

/**
 * A delegation (SYS_DELEGATION): the applicant hands the tasks of a period to the delegate users.
 * Scope type 0: all tasks, 1: the processes of the scope, 2: the departments of the scope, 3: the
 * activities of the scope. An account may name the post it acts in as uid&lt;departmentId|roleId&gt;;
 * the delegation then only holds in that post.
 */
public class DelegationModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String applicantUser = "";
	private String delegateUser = "";
	/**
	 * "0" means all tasks, and setScopeType restores it when given null.
	 */
	private String scopeType = "0";
	private String delegateReason;
	private Timestamp beginTime;
	private Timestamp endTime;
	private Timestamp createTime;
	private String processInstId;
	private List<DelegationScopeModel> scope = new ArrayList<DelegationScopeModel>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getApplicantUser() {
		return applicantUser;
	}

	public void setApplicantUser(String applicantUser) {
		// A null account becomes "" and any other is trimmed, so postPart always sees a string
		// without outer spaces.
		this.applicantUser = applicantUser == null ? "" : applicantUser.trim();
	}

	public String getDelegateUser() {
		return delegateUser;
	}

	public void setDelegateUser(String delegateUser) {
		this.delegateUser = delegateUser == null ? "" : delegateUser.trim();
	}

	public String getScopeType() {
		return scopeType;
	}

	public void setScopeType(String scopeType) {
		// Null falls back to "0", the all-tasks scope; any other text is kept as given.
		this.scopeType = scopeType == null ? "0" : scopeType;
	}

	public String getDelegateReason() {
		return delegateReason;
	}

	public void setDelegateReason(String delegateReason) {
		this.delegateReason = delegateReason;
	}

	public Timestamp getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(Timestamp beginTime) {
		this.beginTime = beginTime;
	}

	public Timestamp getEndTime() {
		return endTime;
	}

	public void setEndTime(Timestamp endTime) {
		this.endTime = endTime;
	}

	public Timestamp getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	public String getProcessInstId() {
		return processInstId;
	}

	public void setProcessInstId(String processInstId) {
		this.processInstId = processInstId;
	}

	public List<DelegationScopeModel> getScope() {
		return scope;
	}

	public void setScope(List<DelegationScopeModel> scope) {
		// A null list is replaced by a new empty one, so getScope never returns null.
		this.scope = scope == null ? new ArrayList<DelegationScopeModel>() : scope;
	}

	/**
	 * The department of the post the applicant delegates, "" for all posts
	 */
	public String getApplicantDeptId() {
		return postPart(applicantUser, 0);
	}

	/**
	 * The role of the post the applicant delegates, "" for all posts
	 */
	public String getApplicantRoleId() {
		return postPart(applicantUser, 1);
	}

	/**
	 * The company of the department of the applicant's post, "" for all posts
	 */
	public String getApplicantCompanyId() {
		// Empty when the account names no post or its department is not in DepartmentCache.
		return companyOf(getApplicantDeptId());
	}

	/**
	 * The department of the post the delegate acts in, "" for any post
	 */
	public String getDelegateDeptId() {
		return postPart(delegateUser, 0);
	}

	/**
	 * The role of the post the delegate acts in, "" for any post
	 */
	public String getDelegateRoleId() {
		return postPart(delegateUser, 1);
	}

	/**
	 * The company of the department of the delegate's post, "" for any post
	 */
	public String getDelegateCompanyId() {
		// Empty when the account names no post or its department is not in DepartmentCache.
		return companyOf(getDelegateDeptId());
	}

	/**
	 * @param account uid or uid&lt;departmentId|roleId&gt;
	 * @param index 0: department, 1: role
	 */
	private static String postPart(String account, int index) {
		if (account == null) {
			return "";
		}
		// The closing bracket is searched only after the opening one, so a '>' in front of '<' is
		// not taken as the end.
		int b = account.indexOf('<');
		int e = account.indexOf('>', b + 1);
		// A plain uid with no complete <...> part yields "" for both department and role.
		if (b < 0 || e < 0) {
			return "";
		}
		// The limit -1 keeps empty parts. Example: "u1<d1|r1>" cuts to "d1|r1", so index 0 gives
		// d1 and index 1 gives r1. "u1<|r1>" gives an empty department. "u1<d1>" has one part, so
		// the role is "".
		String[] post = account.substring(b + 1, e).split("\\|", -1);
		return index < post.length ? post[index].trim() : "";
	}

	private static String companyOf(String departmentId) {
		// An empty department id skips the cache lookup.
		if (departmentId.length() == 0) {
			return "";
		}
		DepartmentModel dept = DepartmentCache.getModel(departmentId);
		// An unknown department or a null company id both give "".
		return dept == null || dept.getCompanyId() == null ? "" : dept.getCompanyId();
	}
}
