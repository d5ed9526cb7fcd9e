/*
 * Resolves task performers from a fixed list of company ranges, each either a real or a virtual
 * company. Each range id is run through the rule API's executeAtScript, trimmed, and sorted into
 * one of two lists by its type. Real companies are then expanded before virtual ones. Active
 * members go in by UID, mapped and virtual users go in through PerformerUtil.getModelStr, and the
 * ordered, de-duplicated set is joined with spaces.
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
import com.evvalio.sdk.local.SDK;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jodd.util.StringUtil;

public class FixCompanies extends HumanPerformerAbst implements HumanPerformerInterface {

	public String getSetting(UserContext user, Map<String,Object> params) {
		return null;
	}

	@Override
	public String getHumanPerformer(UserContext user, ProcessInstance processInst,TaskInstance taskInst, UserTaskModel userTaskDefModel,Map<String,Object> params) {
		// params must hold companyIds as a list of maps keyed by rangeType and rangeId. It must
		// also hold isSupportMap as a Boolean, because unboxing a missing entry throws
		// NullPointerException.
		List<Map<String,String>> companyIds=(List<Map<String,String>>) params.get("companyIds");
		boolean isSupportMap=(boolean) params.get("isSupportMap");
		
		List<String> cy=new ArrayList<String>();
		List<String> vCy=new ArrayList<String>();
		for(Map<String,String> range:companyIds){
			String rangeType= range.get("rangeType");
			String rangeId=range.get("rangeId");
			rangeId=SDK.getRuleAPI().executeAtScript(rangeId, user, processInst, taskInst, null);
			// A null script result becomes an empty id instead of stopping the loop.
			rangeId=(rangeId==null?"":rangeId.trim());
			// Ranges of any other type are ignored. A null rangeType makes this String switch
			// throw NullPointerException.
			switch (rangeType) {
			case "company":
				cy.add(rangeId);
				break;
			case "vcompany":
				vCy.add(rangeId);
				break;
			default:
				break;
			}
		}
		// 执行结果
		Set<String> performersList = new LinkedHashSet<String>();
		// All real companies are expanded before any virtual one. So the ranges [company c1,
		// vcompany v1, company c2] are processed in the order c1, c2, v1, and their entries appear
		// in that order.
		for(String cyId:cy){
			List<DepartmentModel> DeList=DepartmentCache.getListOfCompany(cyId);
			for(int i=0,dsize=DeList.size();i<dsize;i++){
				DepartmentModel dm=DeList.get(i);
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
						UserModel um=UserCache.getModel(umm.getUID());
						// Mapped entries are dropped when their own user is missing or closed.
						if (um == null || um.isClosed()) {
							continue;
						}
						performersList.add(PerformerUtil.getModelStr(umm));
					}
				}
			}
		}
		for(String vCyId:vCy){
			List<VDeptModel> lvm=VDeptCache.getListOfCompany(vCyId);
			for(VDeptModel vd:lvm){
				List<VUserModel> users=VUserCache.getUserListOfDepartment(vd.getId());
				for(VUserModel vu:users){
					// Virtual users go in as the cache returns them, without the closed check that
					// real members get.
					performersList.add(PerformerUtil.getModelStr(vu));
				}
			}
		}
		return StringUtil.join(performersList.toArray(), " ");
	}

}
