/*
 * Resolves a user task's performers from fixed roles. The roleIds parameter is split into ids, and
 * an optional range filter is evaluated. The inherited getUserAddressOfRole then turns roles,
 * range and the isSupportMap flag into performer text, which is returned trimmed.
 */
package com.evvalio.bpms.commons.performer.impl.role;

import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerAbst;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerInterface;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 固定角色: the users of one or more roles (params "roleIds", separated by spaces or commas), kept
 * to the range of params "filterRangeType" / "filterRangeIds" (all: no limit)
 */
public class FixRoles extends HumanPerformerAbst implements HumanPerformerInterface {

	/**
	 * Returns null, so this rule supplies no setting markup of its own.
	 */
	public String getSetting(UserContext user, Map<String, Object> params) {
		return null;
	}

	@Override
	public String getHumanPerformer(UserContext user, ProcessInstance processInst, TaskInstance taskInst, UserTaskModel userTaskDefModel, Map<String, Object> params) {
		Object ids = params.get("roleIds");
		if (ids == null || UtilString.isEmpty(ids.toString())) {
			return "";
		}
		List<String> roleIds = new ArrayList<String>();
		// The split is on runs of spaces and commas, so "r1, r2" gives r1 and r2; a leading
		// separator leaves an empty first piece, which the length check drops.
		for (String roleId : ids.toString().trim().split("[\\s,]+")) {
			if (roleId.length() > 0) {
				roleIds.add(roleId);
			}
		}
		Object o = params.get("isSupportMap");
		// Accepts a Boolean, or any value whose text is true with case ignored; an absent value
		// means false.
		boolean isSupportMap = o instanceof Boolean ? ((Boolean) o).booleanValue() : o != null && "true".equalsIgnoreCase(o.toString());
		List<Map<String, String>> filterRangeList = new ArrayList<Map<String, String>>();
		String filterRangeType = (String) params.get("filterRangeType");
		String filterRangeIds = (String) params.get("filterRangeIds");
		// A range is used only when a type other than all and ids are both given; the ids may be
		// an @formula, evaluated against this user, process and task before use.
		if (!UtilString.isEmpty(filterRangeType) && !"all".equals(filterRangeType) && !UtilString.isEmpty(filterRangeIds)) {
			Map<String, String> range = new HashMap<String, String>();
			range.put("rangeType", filterRangeType.trim());
			range.put("rangeId", SDK.getRuleAPI().executeAtScript(filterRangeIds.trim(), user, processInst, taskInst, params));
			filterRangeList.add(range);
		}
		return getUserAddressOfRole(roleIds, user, processInst, taskInst, isSupportMap, filterRangeList).trim();
	}
}
