/*
 * Answers permission questions by handing each call to one of two singletons. Access-control-list
 * lookups and checks go to AccessControlAPI. Process start, navigation menu and business object
 * checks go to PermAPIManager. No state is kept, because every method fetches the singleton on
 * each call.
 */
package com.evvalio.sdk.local.api.internal;

import java.util.List;
import java.util.Map;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.security.ac.AccessControlAPI;
import com.evvalio.bpms.commons.security.ac.model.AccessControlModel;
import com.evvalio.bpms.commons.security.basic.PermAPIManager;
import com.evvalio.bpms.commons.security.basic.model.PermissionListModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.PermAPI;

/**
 * The permission API on the access control lists (AccessControlAPI) and the permission manager.
 */
public class PermAPIImpl implements PermAPI {
	/**
	 * All access modes of a resource.
	 */
	private static final int ALL_ACCESS_MODES = -1;

	@Override
	public List<AccessControlModel> getACListByResource(String resourceType, String resourceId) {
		// The -1 mode keeps the lookup from being narrowed to one access mode, so every entry for
		// the resource type and id comes back.
		return AccessControlAPI.getInstance().getAccessModelListByResource(resourceType, resourceId, ALL_ACCESS_MODES);
	}

	@Override
	public boolean havingACPermission(String uid, String resourceType, String resourceId, int accessMode, boolean defaultValue) {
		// A uid the org API cannot find yields false even when defaultValue is true; defaultValue
		// is only handed on once the user exists.
		if (SDK.getORGAPI().getUser(uid) == null) {
			return false;
		}
		// The uid is turned into a UserContext here because the access control check works on a
		// context rather than a plain id.
		return AccessControlAPI.getInstance().havingPermission(UserContext.fromUID(uid), resourceType, resourceId, accessMode, defaultValue);
	}

	@Override
	public boolean havingStartProcessPermission(String uid, String processDefVerId) {
		return PermAPIManager.getInstance().checkProcessStartOfUser(uid, processDefVerId);
	}

	@Override
	public boolean havingNavMenuPermission(String uid, String navId) {
		return PermAPIManager.getInstance().havingModelPermission(uid, navId);
	}

	@Override
	public boolean havingBoModelPermission(UserContext me, String boModelId, String action, ProcessInstance processInst, TaskInstance taskInst, Map<String, List<PermissionListModel>> bufferData) {
		// bufferData is passed through unchanged, so a caller running many checks can hand the
		// same map to each of them.
		return PermAPIManager.getInstance().havingBoModelPermission(me, boModelId, action, processInst, taskInst, bufferData);
	}

	@Override
	public boolean havingBoItemModelPermission(UserContext me, String boModelId, String boItemModelId, String action, ProcessInstance processInst, TaskInstance taskInst, Map<String, List<PermissionListModel>> bufferData) {
		// Same delegation as the model check, with boItemModelId added to name one item of that
		// model.
		return PermAPIManager.getInstance().havingBoItemModelPermission(me, boModelId, boItemModelId, action, processInst, taskInst, bufferData);
	}
}
