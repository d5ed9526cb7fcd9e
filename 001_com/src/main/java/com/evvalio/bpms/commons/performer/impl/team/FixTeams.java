/*
 * Resolves performers from fixed team ids. getHumanPerformer hands the teamIds text to membersOf,
 * which DynamicTeams also calls after evaluating its formula. membersOf walks each team's members
 * in TeamMemberCache and joins the open accounts with spaces.
 */
package com.evvalio.bpms.commons.performer.impl.team;

import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerAbst;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerInterface;
import com.evvalio.bpms.org.cache.TeamMemberCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.TeamMemberModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 固定群组: the members of one or more teams (params "teamIds", separated by spaces or commas);
 * closed accounts are left out
 */
public class FixTeams extends HumanPerformerAbst implements HumanPerformerInterface {

	public String getSetting(UserContext user, Map<String, Object> params) {
		return null;
	}

	@Override
	public String getHumanPerformer(UserContext user, ProcessInstance processInst, TaskInstance taskInst, UserTaskModel userTaskDefModel, Map<String, Object> params) {
		Object ids = params.get("teamIds");
		return ids == null ? "" : membersOf(ids.toString());
	}

	/**
	 * The accounts of the members of the teams (ids separated by spaces or commas)
	 */
	static String membersOf(String teamIds) {
		// The LinkedHashSet keeps first-seen order and drops repeats, so u1, a member of both t1
		// and t2, appears once.
		Set<String> performers = new LinkedHashSet<String>();
		for (String teamId : teamIds.trim().split("[\\s,]+")) {
			if (teamId.length() == 0) {
				continue;
			}
			Iterator<TeamMemberModel> members = TeamMemberCache.getListOfMember(teamId);
			while (members.hasNext()) {
				TeamMemberModel member = members.next();
				UserModel u = UserCache.getModel(member.getUserId());
				// Members whose user the cache does not know, or whose account is closed, are
				// skipped.
				if (u != null && !u.isClosed()) {
					performers.add(u.getUID());
				}
			}
		}
		// Empty ids, or teams without open members, give "".
		return String.join(" ", performers);
	}
}
