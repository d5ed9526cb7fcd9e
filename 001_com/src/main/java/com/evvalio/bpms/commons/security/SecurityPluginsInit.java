/*
 * Adds the platform's security plugin profiles to the list the caller passes. It adds one access
 * control profile per ACCM model class, followed by one security processor profile for
 * AESSecurityProcessor. The method only appends, so profiles already in the list stay ahead of
 * these, and calling it twice adds every profile twice.
 */
package com.evvalio.bpms.commons.security;

import com.evvalio.apps.resource.plugin.profile.ACPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.bpms.commons.security.ac.model.CompanyACCM;
import com.evvalio.bpms.commons.security.ac.model.DWACCM;
import com.evvalio.bpms.commons.security.ac.model.DepartmentACCM;
import com.evvalio.bpms.commons.security.ac.model.ExtButtonACCM;
import com.evvalio.bpms.commons.security.ac.model.FormACCM;
import com.evvalio.bpms.commons.security.ac.model.FormBOACCM;
import com.evvalio.bpms.commons.security.ac.model.NavACCM;
import com.evvalio.bpms.commons.security.ac.model.NavExtACCM;
import com.evvalio.bpms.commons.security.ac.model.NavFunctionACCM;
import com.evvalio.bpms.commons.security.ac.model.ProcessACCM;
import com.evvalio.bpms.commons.security.ac.model.ProcessStartACCM;
import com.evvalio.bpms.commons.security.ac.model.RoleACCM;
import com.evvalio.bpms.commons.security.ac.model.SecurityGroupACCM;
import com.evvalio.bpms.commons.security.ac.model.TeamACCM;
import com.evvalio.bpms.commons.security.ac.model.VCompanyACCM;
import com.evvalio.bpms.commons.security.ac.model.VDepartmentACCM;
import com.evvalio.bpms.commons.security.ac.model.XbusACCM;
import com.evvalio.bpms.commons.security.processor.AESSecurityProcessor;
import com.evvalio.bpms.commons.security.processor.SecurityProcessorProfile;

import java.util.List;

/**
 * The security plugins of the platform app: the access control resource types of the platform
 * (organisation, navigation, processes, forms, data windows) and the AES security processor,
 * the default of the platform property SecurityProcessorId
 */
public class SecurityPluginsInit {

	public static void init(List<AWSPluginProfile> list) {
		// Profiles are added in the order of this array; a model class left out of it gets no
		// profile from here.
		Class<?>[] models = { CompanyACCM.class, DepartmentACCM.class, RoleACCM.class, TeamACCM.class, VCompanyACCM.class, VDepartmentACCM.class, SecurityGroupACCM.class, NavACCM.class, NavFunctionACCM.class, NavExtACCM.class, ProcessACCM.class, ProcessStartACCM.class, FormACCM.class, FormBOACCM.class, ExtButtonACCM.class, DWACCM.class, XbusACCM.class };
		for (Class<?> model : models) {
			// Each profile receives the full class name first and the simple name second. For
			// example, NavACCM passes its fully qualified name and "NavACCM".
			list.add(new ACPluginProfile(model.getName(), model.getSimpleName()));
		}
		// Added after all access control profiles. The implementing class is passed by name rather
		// than as a class object, and the final true is given only to this profile.
		list.add(new SecurityProcessorProfile("AES-SECURITY", "AES", AESSecurityProcessor.class.getName(), true));
	}
}
