/*
 * Answers permission questions for a user named by account or by UserContext. It covers access
 * control entries on typed resources, the right to start a process version, the right to see a
 * navigation item, and rights on BOs and their fields in a form. The BO checks take the form's
 * process and task instance, plus a map the caller keeps across calls to hold the permission lists
 * already read.
 */
package com.evvalio.sdk.local.api;

import java.util.List;
import java.util.Map;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.security.ac.model.AccessControlModel;
import com.evvalio.bpms.commons.security.basic.model.PermissionListModel;
import com.evvalio.bpms.server.UserContext;

/**
 * Permissions: access control lists, start-process rights, navigation menus, BO and field rights.
 */
public interface PermAPI {

	/**
	 * The access control entries set on one resource, named by its type and id.
	 */
	public List<AccessControlModel> getACListByResource(String resourceType, String resourceId);

	/**
	 * Whether a user holds an access right on a resource.
	 *
	 * @param accessMode the access mode asked for
	 * @param defaultValue the answer when no right is set on the resource
	 */
	public boolean havingACPermission(String uid, String resourceType, String resourceId, int accessMode, boolean defaultValue);

	/**
	 * Checks against a process definition version id, not a process definition id.
	 */
	public boolean havingStartProcessPermission(String uid, String processDefVerId);

	/**
	 * Checks one navigation item by its id.
	 */
	public boolean havingNavMenuPermission(String uid, String navId);

	/**
	 * Whether a user may act on a BO of a form (the buffer keeps the permission lists read, for the
	 * next calls of one page) (TS show the sheet, TA add rows ...).
	 */
	public boolean havingBoModelPermission(UserContext me, String boModelId, String action, ProcessInstance processInst, TaskInstance taskInst, Map<String, List<PermissionListModel>> bufferData);

	/**
	 * Whether a user may act on a field of a BO of a form (FH hide ...).
	 */
	public boolean havingBoItemModelPermission(UserContext me, String boModelId, String boItemModelId, String action, ProcessInstance processInst, TaskInstance taskInst, Map<String, List<PermissionListModel>> bufferData);
}
