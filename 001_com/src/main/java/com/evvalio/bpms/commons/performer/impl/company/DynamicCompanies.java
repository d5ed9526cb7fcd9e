/*
 * Resolves task performers from one company chosen at run time, real or virtual. The trimmed
 * companyIds value goes through the inherited convertAtAndTrim, and then each department of that
 * company is walked. Active members are added by UID, and mapped or virtual users are added
 * through PerformerUtil.getModelStr. The result is joined with spaces in first-seen order.
 */
package com.evvalio.bpms.commons.performer.impl.company;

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

public class DynamicCompanies extends HumanPerformerAbst implements HumanPerformerInterface {

	/**
	 * Returns null, because this performer provides no settings markup.
	 */
	public String getSetting(UserContext user, Map<String,Object> params) {
		return null;
	}

	@Override
	public String getHumanPerformer(UserContext user, ProcessInstance processInst,TaskInstance taskInst, UserTaskModel userTaskDefModel,Map<String,Object> params) {
		String companyIds=(String) params.get("companyIds");
		String companyType=(String) params.get("companyType");
		// params must hold isSupportMap as a Boolean. Unboxing a missing entry throws
		// NullPointerException.
		boolean isSupportMap=(boolean) params.get("isSupportMap");
		if (UtilString.isEmpty(companyIds)) {
			return "";
		}
		companyIds=companyIds.trim();
		companyIds = convertAtAndTrim(companyIds, user, processInst, taskInst, userTaskDefModel);
		Set<String> performersList = new LinkedHashSet<String>();
		// Only the types company and vcompany collect anything. Any other companyType leaves the
		// set empty, and the method returns an empty string.
		if("company".equals(companyType)){
			List<DepartmentModel> DeList=DepartmentCache.getListOfCompany(companyIds);
			for(DepartmentModel dm:DeList){
				// 以下在添加 用户部门中的所拥有的用户 = 成员
				Iterator<UserModel> userIter = UserCache.getUserListOfDepartment(dm.getId());
				while (userIter.hasNext()) {
					UserModel model = userIter.next();
					// Null entries and closed users are skipped. For example, a department with
					// u1, u2 and a closed u3 contributes "u1 u2".
					if (model == null || model.isClosed()) {
						continue;
					}
					performersList.add(model.getUID());
				}
				if(isSupportMap){
					List<UserMapModel> uMapList=UserMapCache.getMapListOfDepartment(dm.getId());
					for(UserMapModel umm:uMapList){
						UserModel umodel=UserCache.getModel(umm.getUID());
						// A mapping is kept only while the mapped user's own account exists and is
						// not closed.
						if (umodel == null || umodel.isClosed()) {
							continue;
						}
						performersList.add(PerformerUtil.getModelStr(umm));
					}
				}
			}
			
		}else if("vcompany".equals(companyType)){
			List<VDeptModel> lvm=VDeptCache.getListOfCompany(companyIds);
			for(VDeptModel vd:lvm){
				List<VUserModel> users=VUserCache.getUserListOfDepartment(vd.getId());
				for(VUserModel vu:users){
					// Virtual users are added as the virtual user cache returns them, with no
					// closed check.
					performersList.add(PerformerUtil.getModelStr(vu));
				}
			}
		}
		// The LinkedHashSet drops only identical strings. A member UID and a getModelStr entry are
		// both kept unless the strings are equal, and an empty set joins to an empty string.
		return StringUtil.join(performersList.toArray(), " ");
	}

}
