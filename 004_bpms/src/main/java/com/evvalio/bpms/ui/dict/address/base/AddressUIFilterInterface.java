/*
 * Declares three boolean checks that each take the current user context, one organization entity
 * (a user, a department or a company) and the advanced address model, and decide whether that
 * entity is filtered; AddressUIFilterAbs implements this alongside the sort interface.
 */
package com.evvalio.bpms.ui.dict.address.base;

import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.dict.address.model.AdvancedAddressModel;

public interface AddressUIFilterInterface {

	/**
	 * 根据AddressModel和用户Model进行判定是否过滤，基于用户的过滤
	 */
	boolean addressUIFlexUserFilter(UserContext me, UserModel user, AdvancedAddressModel addressModel);

	/**
	 * 根据AddressModel和部门Model进行判定是否过滤，基于部门的过滤
	 */
	boolean addressUIFlexDepartmentFilter(UserContext me, DepartmentModel dept, AdvancedAddressModel addressModel);

	/**
	 * 根据AddressModel和公司Model进行判定是否过滤，基于公司的过滤
	 */
	boolean addressUIFlexCompanyFilter(UserContext me, CompanyModel company, AdvancedAddressModel addressModel);
}
