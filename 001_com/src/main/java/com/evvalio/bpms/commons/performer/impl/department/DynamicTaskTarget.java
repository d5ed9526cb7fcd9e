/*
 * Resolves performers from the target department of another task that is named at run time. The
 * taskId parameter is evaluated through the rule API and the task is looked up. Its target
 * department id is then wrapped in a DeptEAndVModel, which exposes a real and a virtual department
 * list. When isSupportSub is set, one of those lists is handed to a cache for expansion. Active
 * members, mapped users and virtual users are then gathered into one ordered set and joined with
 * spaces.
 */
package com.evvalio.bpms.commons.performer.impl.department;

import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerAbst;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerInterface;
import com.evvalio.bpms.commons.performer.model.DeptEAndVModel;
import com.evvalio.bpms.commons.performer.util.PerformerUtil;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.cache.VDeptCache;
import com.evvalio.bpms.org.cache.VUserCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.model.VDeptModel;
import com.evvalio.bpms.org.model.VUserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jodd.util.StringUtil;

public class DynamicTaskTarget extends HumanPerformerAbst implements HumanPerformerInterface {

	public String getSetting(UserContext user, Map<String,Object> params) {
		return null;
	}

	@Override
	public String getHumanPerformer(UserContext user, ProcessInstance processInst,TaskInstance taskInst, UserTaskModel userTaskDefModel,Map<String,Object> params) {
		String taskId=(String)params.get("taskId");
		boolean isSupportMap=(boolean)params.get("isSupportMap");
		// Both flags must be present as Booleans. Unboxing a missing entry throws
		// NullPointerException.
		boolean isSupportSub=(boolean)params.get("isSupportSub");
		if (UtilString.isEmpty(taskId)) {
			return "";
		}
		taskId=taskId.trim();
		// Unlike the other performers, this one passes the full params map to executeAtScript.
		taskId=SDK.getRuleAPI().executeAtScript(taskId, user, processInst, taskInst,params);
		
		TaskInstance dynamicTask = SDK.getTaskAPI().getInstanceById(taskId);
		// An unresolvable task id yields no performers instead of an error.
		if (dynamicTask == null) {
			return "";
		}
		DeptEAndVModel dav=new DeptEAndVModel(dynamicTask.getTargetDepartmentId());
		if(isSupportSub){
			// Only one list is handed on, and the real list wins when both are non-null. The loops
			// below read the same list objects afterwards, so any departments the cache adds are
			// included.
			if(dav.getEntityDeptList()!=null){
				DepartmentCache.getAllDepartmentList(dynamicTask.getTargetDepartmentId(),dav.getEntityDeptList());
			}else if(dav.getVirtualDeptList()!=null){
				VDeptCache.getAllDepartmentList(dynamicTask.getTargetDepartmentId(),dav.getVirtualDeptList());
			}
		}
		Set<String> performersList = new LinkedHashSet<String>();
		if(dav.getEntityDeptList()!=null){
			for(DepartmentModel dm:dav.getEntityDeptList()){
				// 以下在添加 用户部门中的所拥有的用户 = 成员
				Iterator<UserModel> userIter = UserCache.getUserListOfDepartment(dm.getId());
				while (userIter.hasNext()) {
					UserModel model = userIter.next();
					if (model == null || model.isClosed()) {
						continue;
					}
					performersList.add(model.getUID());
				}
				if(isSupportMap){
					List<UserMapModel> uMapList=UserMapCache.getMapListOfDepartment(dm.getId());
					for(UserMapModel umm:uMapList){
						UserModel model=UserCache.getModel(umm.getUID());
						if (model == null || model.isClosed()) {
							continue;
						}
						performersList.add(PerformerUtil.getModelStr(umm));
					}
				}
			}
		}
		if(dav.getVirtualDeptList()!=null){
			for(VDeptModel vdm:dav.getVirtualDeptList()){
				List<VUserModel> users=VUserCache.getUserListOfDepartment(vdm.getId());
				for(VUserModel vu:users){
					// Virtual members are checked against the real user cache and skipped when
					// missing or closed. The rest are formatted together with their virtual
					// department.
					UserModel model =UserCache.getModel(vu.getUID());
					if (model == null || model.isClosed()) {
						continue;
					}
					performersList.add(PerformerUtil.getModelStr(vu,vdm));
				}
			}
		}
		// Empty or null department lists give an empty string.
		return StringUtil.join(performersList.toArray(), " ");
	}

}
