/*
 * Builds the SQL condition that selects unclaimed pool tasks a user may claim, binding every value
 * as a named parameter in the caller's map. The user's own department and role, plus those of each
 * user map entry, are collected into two IN lists: one for department pools and one for role
 * pools.
 */
package com.evvalio.bpms.bpmn.engine.core.helper;

import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 共享任务（任务池）的查询条件
 */
public final class TaskClaimHelper {

	/**
	 * Holds no state, so one shared instance serves all callers.
	 */
	private static final TaskClaimHelper INSTANCE = new TaskClaimHelper();

	private TaskClaimHelper() {
	}

	public static TaskClaimHelper getInstance() {
		return INSTANCE;
	}

	/**
	 * The condition (on WFC_TASK) of the pool tasks the user may claim: not claimed yet, and
	 * pooled to one of his departments (claim type 1) or roles (claim type 2), his own post or
	 * a post he is mapped to. The values are named parameters (":CLAIM_D0" ...) put into vars;
	 * "" when the user is unknown.
	 */
	public String claimSelectTaskSQL(String uid, Map<String, Object> vars) {
		UserModel user = UserCache.getModel(uid);
		if (user == null) {
			return "";
		}
		// LinkedHashSet drops duplicates, such as a mapping in the user's own department, while
		// keeping the user's own values first.
		Set<String> depts = new LinkedHashSet<String>();
		Set<String> roles = new LinkedHashSet<String>();
		depts.add(user.getDepartmentId());
		roles.add(user.getRoleId());
		for (UserMapModel m : UserMapCache.getMapListOfUser(uid)) {
			depts.add(m.getDepartmentId());
			roles.add(m.getRoleId());
		}
		// Parameter names are fixed, so the caller's vars must not use CLAIM_TD, CLAIM_TR or the
		// CLAIM_D and CLAIM_R numbered keys for other values.
		StringBuilder sql = new StringBuilder("(TARGET IS NULL OR TARGET='') AND ((CLAIMTYPE=:CLAIM_TD AND CLAIMRESOURCEID IN (");
		vars.put("CLAIM_TD", 1);
		sql.append(params("CLAIM_D", new ArrayList<String>(depts), vars));
		sql.append(")) OR (CLAIMTYPE=:CLAIM_TR AND CLAIMRESOURCEID IN (");
		vars.put("CLAIM_TR", 2);
		sql.append(params("CLAIM_R", new ArrayList<String>(roles), vars));
		sql.append(")))");
		return sql.toString();
	}

	/**
	 * Builds a comma-separated list of named parameters and binds each value: prefix CLAIM_D with
	 * [d1, d2] gives ":CLAIM_D0,:CLAIM_D1" and puts CLAIM_D0=d1 and CLAIM_D1=d2 into vars. An
	 * empty list gives "".
	 */
	private String params(String prefix, List<String> values, Map<String, Object> vars) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < values.size(); i++) {
			s.append(i > 0 ? "," : "").append(':').append(prefix).append(i);
			vars.put(prefix + i, values.get(i));
		}
		return s.toString();
	}
}
