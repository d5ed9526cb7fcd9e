/*
 * Computes the performers of a user task from a role id given in params and returns them as a
 * space-separated string. With filter type all, it gathers the role's open users itself, or every
 * active user when the role id is empty. Any other filter type hands the role and an optional
 * evaluated range filter to UserCache.getUserAddressOfRole.
 */
package com.evvalio.bpms.commons.performer.impl.role;

import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerAbst;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerInterface;
import com.evvalio.bpms.commons.performer.util.PerformerUtil;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.cache.VUserCache;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.model.VUserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jodd.util.StringUtil;

public class DynamicRoles extends HumanPerformerAbst implements HumanPerformerInterface {

	public String getSetting(UserContext user, Map<String, Object> params) {
		return null;
	}

	@Override
	public String getHumanPerformer(UserContext user, ProcessInstance processInst, TaskInstance taskInst, UserTaskModel userTaskDefModel, Map<String, Object> params) {
		StringBuffer performers = new StringBuffer();
		String roleId = (String) params.get("roleIds");
		// Unboxed directly before the roleIds null check, so params must always carry
		// isSupportMap, even when roleIds is absent.
		boolean isSupportMap = (boolean) params.get("isSupportMap");
		List<Map<String, String>> filterRangeList = new ArrayList<Map<String, String>>();
		List<String> roleIds = new ArrayList<String>();
		if (roleId == null) {
			return performers.toString();
		}
		roleId = roleId.trim();
		roleId = convertAtAndTrim(roleId, user, processInst, taskInst, userTaskDefModel);
		roleIds.add(roleId);
		String filterRangeType = (String) params.get("filterRangeType");
		String filterRangeIds = (String) params.get("filterRangeIds");

		if ("all".equals(filterRangeType)) {
			// An empty role id under filter type all selects all active users; the trailing space
			// after the last id is removed by the final trim.
			if (roleId == null || "".equals(roleId)) {
				List<UserModel> aum = UserCache.getActiveList();
				for (UserModel um : aum) {
					performers.append(um.getUID()).append(" ");
				}
			} else {
				// The LinkedHashSet drops duplicate entries and keeps insertion order: direct
				// members first, then virtual users, then mapped users.
				Set<String> userList = new LinkedHashSet<String>();
				List<UserModel> um = UserCache.getUserListOfRole(roleId);
				for (UserModel model : um) {
					// Closed accounts are skipped; e.g. members u1 and u2 with u2 closed yield
					// just u1.
					if (model != null && !model.isClosed()) {
						userList.add(model.getUID());
					}
				}
				List<VUserModel> vum = VUserCache.getVUserListOfRole(roleId);
				for (VUserModel m : vum) {
					// A virtual user counts only when the user it points to exists and is not
					// closed; it is added in the form built by PerformerUtil.getModelStr.
					UserModel model = UserCache.getModel(m.getUID());
					if (model != null && !model.isClosed()) {
						userList.add(PerformerUtil.getModelStr(m));
					}
				}

				if (isSupportMap) {
					List<UserMapModel> umm = UserMapCache.getMapListOfRole(roleId);
					for (UserMapModel model : umm) {
						UserModel userModel = UserCache.getModel(model.getUID());
						if (userModel != null && !userModel.isClosed()) {
							userList.add(PerformerUtil.getModelStr(model));
						}
					}
				}
				performers.append(StringUtil.join(userList.toArray(), " "));
				return performers.toString().trim();
			}
		} else {
			// Without filterRangeIds the range list stays empty; with it, filterRangeType must be
			// non-null, and the ids are evaluated as an @ script with params as context.
			if (filterRangeIds != null) {
				Map<String, String> ms = new HashMap<String, String>();
				ms.put("rangeType", filterRangeType.trim());
				String addressIds = SDK.getRuleAPI().executeAtScript(filterRangeIds.trim(), user, processInst, taskInst, params);
				ms.put("rangeId", addressIds);
				filterRangeList.add(ms);
			}
			// roleIds holds just the single converted role id.
			performers.append(UserCache.getUserAddressOfRole(roleIds, user, processInst, taskInst, isSupportMap, filterRangeList).trim());
		}

		return performers.toString().trim();
	}

}
