/*
 * Base for formulas that turn a list of users into one delimited string. execute gets the users
 * named by argument 1 through getUsers, and join maps each user through the subclass's getValue,
 * gluing the results with argument 2. Subclasses may override execute to build the list in another
 * way and still reuse join.
 */
package com.evvalio.bpms.commons.at.impl.org;

import java.util.ArrayList;
import java.util.List;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

/**
 * The user formulas @name(uidAliasName,delimiter): a value of the operator, or of each account
 * the first argument names (accounts or friendly addresses, separated by blanks or commas); the
 * values of several accounts are joined by the delimiter, a blank by default. An account that
 * does not exist gives no value.
 */
public abstract class AbstUserExpression extends AbstExpression {

	public AbstUserExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	/**
	 * The value of one user
	 */
	protected abstract String getValue(UserModel user);

	@Override
	public String execute(String expression) {
		List<UserModel> users = getUsers(getParameter(expression, 1));
		String delimiter = getParameter(expression, 2);
		return join(users, delimiter);
	}

	protected String join(List<UserModel> users, String delimiter) {
		// An empty delimiter falls back to one blank. For example, two users whose values are a
		// and b give "a,b" with delimiter "," and "a b" with an empty one.
		if (delimiter.length() == 0) {
			delimiter = " ";
		}
		StringBuilder sb = new StringBuilder();
		for (UserModel user : users) {
			String v = getValue(user);
			// The delimiter goes before every value except the first, so a null value still keeps
			// its slot as an empty string between delimiters.
			if (sb.length() > 0) {
				sb.append(delimiter);
			}
			sb.append(v == null ? "" : v);
		}
		return sb.toString();
	}

	/**
	 * The users an argument names; the operator when it is empty
	 */
	protected List<UserModel> getUsers(String uidAliasNames) {
		List<UserModel> users = new ArrayList<UserModel>();
		// A blank argument means the current operator. With no user context, or an account missing
		// from the cache, the list is empty.
		if (UtilString.isEmpty(uidAliasNames.trim())) {
			UserContext me = getAtContext().getUserContext();
			UserModel user = me == null ? null : UserCache.getModel(me.getUID());
			if (user != null) {
				users.add(user);
			}
			return users;
		}
		// The org API turns the names into account ids. The result is split on runs of blanks,
		// commas or semicolons, and empty pieces, such as the one a leading separator leaves, are
		// skipped.
		String uids = SDK.getORGAPI().getUserIds(uidAliasNames.trim());
		for (String uid : uids.split("[\\s,;]+")) {
			if (uid.length() == 0) {
				continue;
			}
			// Ids with no cached user are dropped and leave no empty slot in the joined result.
			UserModel user = UserCache.getModel(uid);
			if (user != null) {
				users.add(user);
			}
		}
		return users;
	}
}
