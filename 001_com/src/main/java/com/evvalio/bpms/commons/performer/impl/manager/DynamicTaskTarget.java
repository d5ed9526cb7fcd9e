/*
 * Picks approvers by walking the department path above a task chosen at runtime. A rule script
 * turns the configured taskId into a task instance id, and that task's context department is
 * loaded into a DeptEAndVModel. The tail of the department's id path is then scanned level by
 * level. At each level putUser asks PerformerUtil.getUserManager for users and appends them to one
 * shared list. That list is passed with a LinkedHashSet to PerformerUtil.buildMapByList, and the
 * set is returned as a space-separated string. The roadType setting picks the scan direction,
 * layer sets how many levels are kept, and abort decides whether the scan stops at the first level
 * that has users.
 */
package com.evvalio.bpms.commons.performer.impl.manager;

import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerAbst;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerInterface;
import com.evvalio.bpms.commons.performer.model.DeptEAndVModel;
import com.evvalio.bpms.commons.performer.util.PerformerUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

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
public class DynamicTaskTarget extends HumanPerformerAbst implements HumanPerformerInterface {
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
	public String getHumanPerformer(UserContext user, ProcessInstance processInst, TaskInstance taskInst, UserTaskModel userTaskDefModel, Map<String, Object> params) {
		// Unboxing throws NullPointerException when isSupportMap is absent, and Integer.parseInt
		// below throws NumberFormatException for a missing or non-numeric layer.
		boolean isSupportMap = (boolean) params.get("isSupportMap");
		String abort = (String)params.get("abort");

		String layerStr = (String) params.get("layer");
		Integer layer = Integer.parseInt(layerStr);
		
		String roadType = (String) params.get("roadType");
		
		String taskId = (String) params.get("taskId");
		
		if(UtilString.isEmpty(taskId)) {
			return "";
		}
		taskId = taskId.trim();
		
		// The trimmed taskId is run as a rule script with the current user, process, task and
		// params, and the script's result is used as the id of the task whose department anchors
		// the search.
		String nextTaskId = SDK.getRuleAPI().executeAtScript(taskId, user,
				processInst, taskInst, params);
		
		TaskInstance dynamicTask = SDK.getTaskAPI().getInstanceById(nextTaskId);
		
		if(dynamicTask == null) {
			return "";
		}
	
		String currentDepartmentId = getCurrentContextDepartmentId(user, processInst, dynamicTask);
		/*此处应该做处理上下级是否为同单位机构，上下级是否是实体*/
		DeptEAndVModel deavm = new DeptEAndVModel(currentDepartmentId);
		if(deavm.isNoData()) {
			return "";
		}
		// Set to 1 when the model has no entity department list, otherwise 0, and passed unchanged
		// to every getUserManager call.
		int eandv = deavm.getEntityDeptList()==null?1:0;
		String routText = userTaskDefModel.getRouteText();
		List<Object> userList = new ArrayList<Object>();
		if (routText != null && routText.trim().length()>0) {
			String deptPathArray[] = deavm.getPathOfId().split("/");	
			// 只保留路径末尾 layer 级部门
			if(layer<deptPathArray.length) {
				// Example: path "a/b/c/d" with layer 2 keeps ["c","d"], so up2down visits c then d
				// and any other roadType visits d then c; a layer of 4 or more keeps the whole
				// path.
				deptPathArray = Arrays.copyOfRange(deptPathArray, deptPathArray.length-layer, deptPathArray.length);
			}
			// A layer of 0 leaves an empty array from the copy above, so no level is queried and
			// nothing is collected.
			if (deptPathArray.length>0 && layer>0) {
				if(UP_TO_DOWN.equals(roadType)) {
					for (int i = 0; i < deptPathArray.length; i++) {
						// With abort "all", every kept level adds its users; otherwise the loop
						// stops after the first level that leaves userList non-empty, because the
						// list starts empty.
						if ("all".equals(abort)) {
							putUser(processInst, dynamicTask, userList, deptPathArray[i], isSupportMap,eandv);
						} else {
							putUser(processInst, dynamicTask, userList, deptPathArray[i], isSupportMap,eandv);
							if (userList.size() > 0) {
								break;
							}
						}
					}
				}else {
					for (int i = deptPathArray.length-1; i >= 0; i--) {
						if ("all".equals(abort)) {
							putUser(processInst, dynamicTask, userList, deptPathArray[i], isSupportMap,eandv);
						} else {
							putUser(processInst, dynamicTask, userList, deptPathArray[i], isSupportMap,eandv);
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
	
	private void putUser(ProcessInstance processInst, TaskInstance taskInst,   List<Object> userList, String deptId,boolean isSupportMap,int eandv) {
		// A blank element, such as the empty first piece that split gives for a path starting with
		// "/", is passed on as the empty string.
		deptId=(deptId == null || deptId.trim().length() == 0) ? "" : deptId;
		// The dynamic task's target is passed when the task exists, else null.
		userList.addAll(PerformerUtil.getUserManager(deptId, taskInst==null?null:taskInst.getTarget(), processInst.getId(), isSupportMap,eandv));
	}
}
