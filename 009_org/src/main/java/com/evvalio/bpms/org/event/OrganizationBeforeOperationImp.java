/*
 * Implements every before-operation hook by returning true, so nothing is blocked whatever the
 * model or operation code. The arguments are never read.
 */
package com.evvalio.bpms.org.event;

import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.TeamModel;
import com.evvalio.bpms.org.model.UserModel;

/**
 * 默认实现，允许所有操作
 */
public class OrganizationBeforeOperationImp implements OrganizationBeforeOperationInterface{

	/**
	 * A subclass can override only the hooks it needs to restrict and keep the permissive answer
	 * for the rest.
	 */
	@Override
	public boolean beforeOperationCompany(CompanyModel oldCompanyModel, int operation) {
		return true;
	}

	@Override
	public boolean beforeOperationDepartment(DepartmentModel oldDepartModel, int operation) {
		return true;
	}

	@Override
	public boolean beforeOperationRole(RoleModel oldRoleModel, int operation) {
		return true;
	}

	@Override
	public boolean beforeOperationTeam(TeamModel oldTeamModel, int operation) {
		return true;
	}

	@Override
	public boolean beforeOperationUser(UserModel oldUserModel, int operation) {
		return true;
	}

}
