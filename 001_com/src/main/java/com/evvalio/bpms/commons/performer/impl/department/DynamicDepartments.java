/*
 * Resolves task performers from one department chosen at run time, either real or virtual. The
 * departmentIds value is trimmed, passed through the inherited convertAtAndTrim, and then looked
 * up as a single department id. For a real department, active members are collected by UID,
 * optionally with active mapped users. For a virtual department, all its virtual users are
 * collected through PerformerUtil.getModelStr. The set is joined with spaces in first-seen order.
 */
package com.evvalio.bpms.commons.performer.impl.department;

import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerAbst;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerInterface;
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

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jodd.util.StringUtil;

public class DynamicDepartments extends HumanPerformerAbst implements HumanPerformerInterface {

	/**
	 * Returns null, because no settings markup is provided.
	 */
	public String getSetting(UserContext user, Map<String,Object> params) {
		return null;
	}

	@Override
	public String getHumanPerformer(UserContext user, ProcessInstance processInst,TaskInstance taskInst, UserTaskModel userTaskDefModel,Map<String,Object> params) {
		String departmentIds=(String)params.get("departmentIds");
		String departmentType=(String)params.get("departmentType");
		// isSupportMap must be present as a Boolean. Unboxing a missing entry throws
		// NullPointerException.
		boolean isSupportMap=(boolean)params.get("isSupportMap");
		if (UtilString.isEmpty(departmentIds)) {
			return "";
		}
		departmentIds=departmentIds.trim();
		departmentIds = convertAtAndTrim(departmentIds, user, processInst, taskInst, userTaskDefModel);
		Set<String> performersList = new LinkedHashSet<String>();
		// Any departmentType other than department or vdepartment leaves the set empty and returns
		// an empty string.
		if("department".equals(departmentType)){
			DepartmentModel departmentModel = DepartmentCache.getModel(departmentIds);
			if (departmentModel != null) {
				// 以下在添加 用户部门中的所拥有的用户 = 成员
				Iterator<UserModel> users = UserCache.getUserListOfDepartment(departmentModel.getId());
				while (users.hasNext()) {
					UserModel model = users.next();
					if (model == null || model.isClosed()) {
						continue;
					}
					performersList.add(model.getUID());
				}
			}
			
			// The mapping lookup uses the id string directly. So mapped users can be added even
			// when the department itself is not found in the cache.
			if(isSupportMap){
				List<UserMapModel> uMapList=UserMapCache.getMapListOfDepartment(departmentIds);
				for(UserMapModel umm:uMapList){
					UserModel umodel=UserCache.getModel(umm.getUID());
					// Mappings whose user is missing or closed are skipped.
					if (umodel == null || umodel.isClosed()) {
						continue;
					}
					performersList.add(PerformerUtil.getModelStr(umm));
				}
			}
			
		}else if("vdepartment".equals(departmentType)){
			VDeptModel vod=VDeptCache.getModel(departmentIds);
			// An unknown virtual department adds nothing.
			if(vod!=null){
				List<VUserModel> users=VUserCache.getUserListOfDepartment(vod.getId());
				for(VUserModel vu:users){
					performersList.add(PerformerUtil.getModelStr(vu));
				}
			}
		}
		// With no matches this returns an empty string, and exact duplicate entries appear only
		// once.
		return StringUtil.join(performersList.toArray(), " ");
	}

}
