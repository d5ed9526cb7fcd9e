package com.evvalio.bpms.org.event;

import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.TeamModel;
import com.evvalio.bpms.org.model.UserModel;

/**
 * Pre-operation check for each organization entity. Each method gets the model as it was before
 * the change and an operation code. True allows the operation and false refuses it.
 */
public interface OrganizationBeforeOperationInterface {

	/**
	 * 之前
	 * @param oldUserModel
	 * @param operation
	 * @return
	 */
	public boolean beforeOperationUser(UserModel oldUserModel, int operation);

	/**
	 * 之前
	 * @param oldTeamModel
	 * @param operation
	 * @return
	 */
	public boolean beforeOperationTeam(TeamModel oldTeamModel, int operation);
	
	/**
	 * 之前
	 * @param oldDepartModel
	 * @param operation
	 * @return
	 */
	public boolean beforeOperationDepartment(DepartmentModel oldDepartModel, int operation);
	/**
	 * 之前
	 * @param oldCompanyModel
	 * @param operation
	 * @return
	 */
	public boolean beforeOperationCompany(CompanyModel oldCompanyModel, int operation);
	/**
	 * 之前
	 * @param oldRoleModel
	 * @param operation
	 * @return
	 */
	public boolean beforeOperationRole(RoleModel oldRoleModel, int operation);
	
}
