/*
 * Describes one kind of protected resource for the access control list. A model gives its resource
 * type key and display name, the assignee kinds it accepts, and its numbered access modes. The
 * access control screens read these to offer grants, and they call accessChanged with the changed
 * grants. The default accessChanged writes one audit entry per grant and reads only the grant
 * fields and getResourceName.
 */
package com.evvalio.bpms.commons.security.ac.model;

import com.evvalio.bpms.commons.log.auditing.Auditor;
import com.evvalio.bpms.commons.log.auditing.constant.AuditConst;
import com.evvalio.bpms.commons.log.auditing.model.LogModel;

import java.util.List;

/**
 * An access control model: a kind of resource whose access is granted by the access control list
 * (SYS_AC), with its access modes and the kinds of assignees (company, department, role, team,
 * user) it may be granted to. Apps declare their models as AC plugins; the subclasses need a
 * public constructor without arguments.
 */
public abstract class ACCM {

	/**
	 * The resource type, the key of the model in the access control list
	 */
	public abstract String getResourceType();

	/**
	 * The name of the resource type shown to the administrator
	 */
	public abstract String getResourceName();

	/**
	 * The kinds of assignees the resource may be granted to, null for all
	 */
	public abstract String[] getAssignmentTypes();

	/**
	 * Each mode's number is what a grant of this resource type stores in
	 * AccessControlModel._accessModel.
	 */
	public abstract ACAccessMode[] getAccessModes();

	/**
	 * true if an administrator sees only the assignees of his own company
	 */
	public abstract boolean isIsolationCompany();

	/**
	 * true if the organisation administrators manage the grants of this resource type
	 */
	public abstract boolean isOrgAdminSecurity();

	/**
	 * Called when grants of this resource type changed (from the access control screens): each
	 * grant given, a grant whose id is "--" was withdrawn. The platform records the changes in the
	 * audit log (security channel, catalog "ac"); a model of an app may override this to follow
	 * the grants of its resources.
	 *
	 * @param appId the app that declares the resource type
	 */
	public void accessChanged(String appId, List<AccessControlModel> changed) {
		// One audit entry per grant, so a batch of n changes writes n entries in list order.
		for (AccessControlModel m : changed) {
			LogModel lg = new LogModel();
			lg.setLogChannel(AuditConst.CHANNEL_SECURITY);
			lg.setLogCatalog("ac");
			// The id marker "--" is the only thing that tells a withdrawal from a grant given.
			lg.setOp("--".equals(m._id) ? AuditConst.OP_DELETE : AuditConst.OP_UPDATE);
			lg.setLogObj(m._resourceType + "/" + m._resourceId);
			// For app "a", mode 0 and user u1 this gives "[a][" + resource name + "][0]user:u1".
			lg.setOpInfo("[" + appId + "][" + getResourceName() + "][" + m._accessModel + "]" + m._assignmentType + ":" + m._assignmentId);
			lg.setOpLevel(LogModel.LEVEL_INFO);
			Auditor.log(lg);
		}
	}
}
