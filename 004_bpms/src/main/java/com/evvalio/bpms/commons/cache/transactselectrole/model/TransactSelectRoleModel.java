/*
 * Immutable, serializable holder of the company, department and role chosen when handling a task;
 * all three are fixed at construction, and nothing checks them for null.
 */
package com.evvalio.bpms.commons.cache.transactselectrole.model;

import java.io.Serializable;

/**
 * 办理任务时选定的身份(单位、部门、角色)，任务的归属与办理者选定的身份不一致时按任务ID暂存
 */
public class TransactSelectRoleModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String companyId;

	private final String deptId;

	private final String roleId;

	public TransactSelectRoleModel(String companyId, String deptId, String roleId) {
		this.companyId = companyId;
		this.deptId = deptId;
		this.roleId = roleId;
	}

	public String getCompanyId() {
		return this.companyId;
	}

	public String getDeptId() {
		return this.deptId;
	}

	public String getRoleId() {
		return this.roleId;
	}
}
