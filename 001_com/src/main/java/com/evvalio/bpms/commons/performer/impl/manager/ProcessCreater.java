/*
 * Picks approvers from the department path of the process creator. The starting department is the
 * creator department recorded on the process instance, or, when DepartmentCache has no such
 * department, the creator's department from UserCache. The tail of that department's cached id
 * path is scanned level by level under the layer, roadType and abort settings. At each level
 * putUser appends users from PerformerUtil.getUserManager, with the creator id as the target. The
 * collected list is passed with a LinkedHashSet to buildMapByList and returned joined with spaces.
 */
package com.evvalio.bpms.commons.performer.impl.manager;

import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerAbst;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerInterface;
import com.evvalio.bpms.commons.performer.util.PerformerUtil;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jodd.util.StringUtil;

/**
 * 
 * @Description: 上下级关系获取审批人
 *
 */
public class ProcessCreater extends HumanPerformerAbst implements HumanPerformerInterface {
	/**
	 * A roadType equal to this walks the kept path from its first element to its last; any other
	 * value, null included, walks it from last to first.
	 */
	private final String UP_TO_DOWN = "up2down";// 由上到下
	private final String DOWN_TO_UP = "down2up";// 由下到上

	public String getSetting(UserContext user, Map<String, Object> params) {
		return null;
	}

	@Override
	public String getHumanPerformer(UserContext user, ProcessInstance processInst, TaskInstance taskInst,
			UserTaskModel userTaskDefModel, Map<String, Object> params) {
		// A missing isSupportMap throws NullPointerException on unboxing, and Integer.parseInt
		// below throws NumberFormatException for a missing or non-numeric layer.
		boolean isSupportMap = (boolean) params.get("isSupportMap");
		String abort = (String)params.get("abort");

		String layerStr = (String) params.get("layer");
		Integer layer = Integer.parseInt(layerStr);
		
		String roadType = (String) params.get("roadType");
		
		String creatUserId = processInst.getCreateUser();
		
		String currentDepartmentId = processInst.getCreateUserDeptId();
		DepartmentModel deptModel = DepartmentCache.getModel(currentDepartmentId);
		// The user's own department is used only when the recorded department is not found in
		// DepartmentCache.
		if(deptModel ==null) {
			UserModel um = UserCache.getModel(processInst.getCreateUser());
			currentDepartmentId = um.getDepartmentId();
		}
		
		// Looked up again so that the fallback department's path is used when the first lookup
		// failed.
		DepartmentModel currentDepartmentModel = DepartmentCache.getModel(currentDepartmentId);
		String performers = "";
		String routText = userTaskDefModel.getRouteJSONObject().toString();
		List<Object> userList = new ArrayList<Object>();
		if (routText != null && routText.trim().length() > 0) {
			String deptPathArray[] = currentDepartmentModel.getPathIdOfCache().split("/");	
			// 只保留路径末尾 layer 级部门
			if(layer<deptPathArray.length) {
				// Example: path "a/b/c/d" with layer 2 keeps ["c","d"]; up2down queries c then d,
				// and other roadType values query d then c.
				deptPathArray = Arrays.copyOfRange(deptPathArray, deptPathArray.length-layer, deptPathArray.length);
			}
			// A layer of 0 gives an empty array from the copy above, so no level is queried.
			if (deptPathArray.length>0 && layer>0) {
				if(UP_TO_DOWN.equals(roadType)) {
					for (int i = 0; i < deptPathArray.length; i++) {
						// With abort "all", every kept level adds its users; otherwise the loop
						// stops after the first level that leaves the initially empty userList
						// non-empty.
						if ("all".equals(abort)) {
							putUser(processInst, creatUserId, userList, deptPathArray[i], isSupportMap);
						} else {
							putUser(processInst, creatUserId, userList, deptPathArray[i], isSupportMap);
							if (userList.size() > 0) {
								break;
							}
						}
					}
				}else {
					for (int i = deptPathArray.length-1; i >= 0; i--) {
						if ("all".equals(abort)) {
							putUser(processInst, creatUserId, userList, deptPathArray[i], isSupportMap);
						} else {
							putUser(processInst, creatUserId, userList, deptPathArray[i], isSupportMap);
							if (userList.size() > 0) {
								break;
							}
						}
					}
				}
			}
		}
		Set performersList = new LinkedHashSet<String>();

		PerformerUtil.buildMapByList(performersList, userList);

		return StringUtil.join(performersList.toArray(), " ");// 防止数据重复 避免出现重复的情况下无法生成实例
	}

	private void putUser(ProcessInstance processInst, String target,   List<Object> userList, String deptId,boolean isSupportMap) {
		// A blank element, such as the empty first piece split gives for a path starting with "/",
		// becomes the empty string.
		deptId=(deptId == null || deptId.trim().length() == 0) ? "" : deptId;
		// Uses the getUserManager form without the eandv flag and passes the creator id as the
		// target.
		userList.addAll(PerformerUtil.getUserManager(deptId, target, processInst.getId(), isSupportMap));
	}
}
