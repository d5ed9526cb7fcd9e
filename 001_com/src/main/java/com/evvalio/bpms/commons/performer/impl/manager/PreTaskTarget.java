/*
 * Picks approvers from the department path of the task instance that hasUserTaskInstModel returns
 * for the current task. It uses the same layer, roadType and abort rules as the other performers
 * in this package. The department id from getCurrentContextDepartmentId is loaded into a
 * DeptEAndVModel, the tail of its id path is scanned level by level, and putUser appends each
 * level's users from PerformerUtil.getUserManager to one list. That list is passed with a
 * LinkedHashSet to PerformerUtil.buildMapByList, and the set is returned joined with spaces.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jodd.util.StringUtil;

/**
 * 
 * @ClassName: PreTaskTarget
 * @Description: 获取上一个任务的上级或者下级
 *
 */
public class PreTaskTarget extends HumanPerformerAbst implements HumanPerformerInterface{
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
		// A missing isSupportMap throws NullPointerException on unboxing, and a missing or
		// non-numeric layer makes Integer.parseInt throw NumberFormatException.
		boolean isSupportMap = (boolean) params.get("isSupportMap");
		String abort = (String)params.get("abort");

		String layerStr = (String) params.get("layer");
		Integer layer = Integer.parseInt(layerStr);
		
		String roadType = (String) params.get("roadType");
		
		// When this is null, putUser passes a null target to getUserManager for every department.
		TaskInstance preTask = hasUserTaskInstModel(taskInst); 
		
		String currentDepartmentId = getCurrentContextDepartmentId(user, processInst, preTask);
		/*此处应该做处理上下级是否为同单位机构，上下级是否是实体*/
		DeptEAndVModel deavm = new DeptEAndVModel(currentDepartmentId);
		// With no department data, the lookup ends with an empty string before any path is read.
		if(deavm.isNoData()) {
			return "";
		}
		int eandv = deavm.getEntityDeptList()==null?1:0;
		// The route must give a non-blank string for any level to be searched; otherwise userList
		// stays empty.
		String routText = userTaskDefModel.getRouteJSONObject().toString();
		List<Object> userList = new ArrayList<Object>();
		if (routText != null && routText.trim().length()>0) {
			String deptPathArray[] = deavm.getPathOfId().split("/");	
			// 只保留路径末尾 layer 级部门
			if(layer<deptPathArray.length) {
				// Example: a path of five ids with layer 3 keeps the last three; a layer of five
				// or more keeps all of them, and a layer of 0 keeps none.
				deptPathArray = Arrays.copyOfRange(deptPathArray, deptPathArray.length-layer, deptPathArray.length);
			}
			if (deptPathArray.length>0 && layer>0) {
				if(UP_TO_DOWN.equals(roadType)) {
					for (int i = 0; i < deptPathArray.length; i++) {
						// With abort "all", every kept level adds its users; any other value stops
						// after the first level that leaves the initially empty userList
						// non-empty.
						if ("all".equals(abort)) {
							putUser(processInst, preTask, userList, deptPathArray[i], isSupportMap,eandv);
						} else {
							putUser(processInst, preTask, userList, deptPathArray[i], isSupportMap,eandv);
							if (userList.size() > 0) {
								break;
							}
						}
					}
				}else {
					for (int i = deptPathArray.length-1; i >= 0; i--) {
						if ("all".equals(abort)) {
							putUser(processInst, preTask, userList, deptPathArray[i], isSupportMap,eandv);
						} else {
							putUser(processInst, preTask, userList, deptPathArray[i], isSupportMap,eandv);
							if (userList.size() > 0) {
								break;
							}
						}
					}
				}
			}
		}
		
		// The LinkedHashSet drops repeated entries while keeping first-insertion order.
		Set performersList = new LinkedHashSet<String>();

		PerformerUtil.buildMapByList(performersList, userList);
		
		return StringUtil.join(performersList.toArray(), " ");// 防止数据重复 避免出现重复的情况下无法生成实例
	}

	private void putUser(ProcessInstance processInst, TaskInstance taskInst,   List<Object> userList, String deptId,boolean isSupportMap,int eandv) {
		deptId=(deptId == null || deptId.trim().length() == 0) ? "" : deptId;
		userList.addAll(PerformerUtil.getUserManager(deptId, taskInst==null?null:taskInst.getTarget(), processInst.getId(), isSupportMap,eandv));
	}
	
}
