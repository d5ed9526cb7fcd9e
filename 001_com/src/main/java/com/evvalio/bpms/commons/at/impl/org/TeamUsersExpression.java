/*
 * Lists the accounts of the members of the team whose id is argument 1, joined by argument 2.
 * Members are read from TeamMemberCache and mapped to cached users before the inherited join runs.
 */
package com.evvalio.bpms.commons.at.impl.org;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.org.cache.TeamMemberCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.TeamMemberModel;
import com.evvalio.bpms.org.model.UserModel;

/**
 * @teamUsers(*teamId,delimiter)：小组成员的账户，多个值用delimiter(默认空格)隔开
 */
public class TeamUsersExpression extends AbstUserExpression {

	public TeamUsersExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		String teamId = getParameter(expression, 1).trim();
		List<UserModel> users = new ArrayList<UserModel>();
		// A blank team id leaves the list empty, so the result is an empty string.
		if (teamId.length() > 0) {
			Iterator<TeamMemberModel> members = TeamMemberCache.getListOfMember(teamId);
			// A null iterator is treated as a team with no members.
			while (members != null && members.hasNext()) {
				// Members whose user id is not in the user cache are dropped and leave no empty
				// slot in the result.
				UserModel user = UserCache.getModel(members.next().getUserId());
				if (user != null) {
					users.add(user);
				}
			}
		}
		return join(users, getParameter(expression, 2));
	}

	@Override
	protected String getValue(UserModel user) {
		return user.getUID();
	}
}
