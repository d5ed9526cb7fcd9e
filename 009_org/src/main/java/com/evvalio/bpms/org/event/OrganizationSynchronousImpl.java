/*
 * Implements every OrganizationSyncListener callback as an empty method. Configured as
 * org.sync.adapter, it makes OrganizationSyncEvent call hooks that change nothing. A subclass can
 * override only the callbacks it needs.
 */
package com.evvalio.bpms.org.event;

import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.TeamModel;
import com.evvalio.bpms.org.model.UserModel;

/**
 * 组织同步监听接口实现类（无任何内容，可以根据需求再复写）
 *
 */
public class OrganizationSynchronousImpl implements OrganizationSyncListener {

	/**
	 * Before-hooks return nothing, so an override can interrupt a change only by throwing an
	 * unchecked exception, which reaches the caller of beforeOperationExecuteEvent.
	 */
	@Override
	public void beforeOperationCompany(CompanyModel model, int action) {
		//no-op
	}
	
	@Override
	public void beforeOperationDepartment(DepartmentModel model, int action) {
		//no-op
	}
	
	@Override
	public void beforeOperationRole(RoleModel model, int action) {
		//no-op
	}
	
	@Override
	public void beforeOperationTeam(TeamModel model, int action) {
		//no-op
	}
	
	@Override
	public void beforeOperationUser(UserModel model, int action) {
		//no-op
	}
	
	/**
	 * After-hooks receive both models, and OrganizationSyncEvent calls them only when the adapter
	 * is not also an OrganizationSynchronousInterface.
	 */
	@Override
	public void afterOperationCompany(CompanyModel oldModel, CompanyModel newModel, int action) {
		//no-op
	}

	@Override
	public void afterOperationDepartment(DepartmentModel oldModel, DepartmentModel newModel, int action) {
		//no-op
	}

	@Override
	public void afterOperationRole(RoleModel oldModel, RoleModel newModel, int action) {
		//no-op
	}

	@Override
	public void afterOperationTeam(TeamModel oldModel, TeamModel newModel, int action) {
		//no-op
	}

	@Override
	public void afterOperationUser(UserModel oldModel, UserModel newModel, int action) {
		//no-op
	}


}
