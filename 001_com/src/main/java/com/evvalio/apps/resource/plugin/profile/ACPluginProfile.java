/*
 * Profile of an access control resource type whose behaviour lives in an ACCM instance created on
 * first use. Every getter except getDesc delegates to that instance, so any of them can throw if
 * the model class cannot be created. The class loader used depends on whether the app context was
 * already set.
 */
package com.evvalio.apps.resource.plugin.profile;

import com.evvalio.bpms.commons.security.ac.model.ACAccessMode;
import com.evvalio.bpms.commons.security.ac.model.ACCM;
import com.evvalio.bpms.commons.security.ac.model.AccessControlModel;

import java.util.List;

/**
 * An access control resource type: the control model class (an {@link ACCM}) tells its resource
 * type and name, who may be assigned (company, department, role, team, user) and the access modes.
 */
public class ACPluginProfile extends AWSPluginProfile {

	public static final String ASSN_TYPE_COMPANY = "company";
	public static final String ASSN_TYPE_DEPARTMENT = "department";
	public static final String ASSN_TYPE_ROLE = "role";
	public static final String ASSN_TYPE_TEAM = "team";
	public static final String ASSN_TYPE_USER = "user";

	private String desc;
	/**
	 * Null until the first delegating call creates it through model().
	 */
	private ACCM model;

	public ACPluginProfile(String clazzName, String desc) {
		super(clazzName);
		this.desc = desc;
	}

	/**
	 * The control model, created once through the declaring app's class loader.
	 */
	private synchronized ACCM model() {
		// The method is synchronized, so concurrent first calls create only one instance.
		if (model == null) {
			try {
				// Uses the app's bound class loader once setAppContext has been called, so the
				// model class can come from the app; before that, this class's own loader is used.
				ClassLoader cl = getAppContext() == null ? ACPluginProfile.class.getClassLoader() : getAppContext().getBindClassLoader();
				// Needs an accessible no-argument constructor; a class that is not an ACCM fails
				// the cast.
				model = (ACCM) Class.forName(getClazzName(), true, cl).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException | ClassCastException e) {
				// Rethrown unchecked. Because model stays null, the next call tries to create it
				// again.
				throw new IllegalStateException("Access control model [" + getClazzName() + "] cannot be created: " + e, e);
			}
		}
		return model;
	}

	public String getDesc() {
		return desc;
	}

	public String getResourceType() {
		return model().getResourceType();
	}

	public String getResourceName() {
		return model().getResourceName();
	}

	public String[] getAssignmentTypes() {
		return model().getAssignmentTypes();
	}

	public ACAccessMode[] getAccessModes() {
		return model().getAccessModes();
	}

	public boolean isIsolationCompany() {
		return model().isIsolationCompany();
	}

	public boolean isOrgAdminSecurity() {
		return model().isOrgAdminSecurity();
	}

	/**
	 * Tells the resource type that grants changed (a grant whose id is "--" was withdrawn).
	 */
	public void appendCallBack(String appId, List<AccessControlModel> changed) {
		// Passes the app id through unchanged, and creates the model first if needed.
		model().accessChanged(appId, changed);
	}
}
