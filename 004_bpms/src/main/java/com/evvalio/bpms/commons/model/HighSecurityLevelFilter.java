/*
 * Address-picker filter that, when high security is on and the picker is tied to a process
 * instance, checks users against that instance's security layer. The check applies only if the
 * instance's definition is marked as a security-layer process. Users whose security level is below
 * the instance's layer are then hidden. Companies and departments always pass. Every user passes
 * when high security is off, the instance id is empty, or the instance or its definition is not
 * found.
 */
package com.evvalio.bpms.commons.model;

import com.evvalio.bpms.bpmn.engine.ProcessAPIManager;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.dict.address.base.AddressUIFilterInterface;
import com.evvalio.bpms.ui.dict.address.model.AdvancedAddressModel;
import com.evvalio.bpms.util.UtilString;

public class HighSecurityLevelFilter implements AddressUIFilterInterface {

	@Override
	public boolean addressUIFlexCompanyFilter(UserContext uc, CompanyModel companyModel, AdvancedAddressModel aa) {
		return true;
	}

	@Override
	public boolean addressUIFlexDepartmentFilter(UserContext uc, DepartmentModel departmentModel,
			AdvancedAddressModel aa) {
		return true;
	}

	@Override
	public boolean addressUIFlexUserFilter(UserContext uc, UserModel userModel, AdvancedAddressModel aa) {
		String processInstId = aa.getInstanceId();
		if (HighSecurity.isON() && !UtilString.isEmpty(processInstId)) {
			ProcessInstance instance = ProcessAPIManager.getInstance().getInstance(processInstId);
			if (instance != null) {
				String processDefId = instance.getProcessDefId();
				ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processDefId);
				if (pd != null && pd.isSecurityLayer()) {
					//如果流程是保密流程，则比较流程实例密级与用户密级
					if(instance.getSecurityLayer() == 70 && userModel.getSecurityLevel() == 71){
						return false;
					}
					// For example, instance layer 60 with user level 70 shows the user, while
					// layer 70 with level 60 hides them.
					if (instance.getSecurityLayer() <= userModel.getSecurityLevel()) {
						return true;
					}
					return false;
				}
				// The definition is not a security-layer process or was not found, so the user is
				// shown.
				return true;
			}
		}
		return true;
	}

}
