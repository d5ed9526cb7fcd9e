/*
 * Finds the managers of the accounts named by the first argument. For each account it climbs from
 * its main department and its extra departments from UserMapCache through the parent departments,
 * asking UserCache for the managers at each level. Found UIDs are deduplicated in first-found
 * order, mapped back to UserModel objects and passed to the inherited join with the delimiter;
 * getValue gives each account's UID.
 */
package com.evvalio.bpms.commons.at.impl.org;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.util.UtilString;

/**
 * @userManager(uidAliasName,type,delimiter,includeSelf)：账户的管理者。从账户所在部门(及兼职部门)起向上查找部门管理者；
 * type为one(默认)时找到即停止，为all时找到全部上级管理者；includeSelf为1(默认)时账户本身是管理者也返回，为0时不返回。
 */
public class UserManagerByUIDExpression extends AbstUserExpression {

	public UserManagerByUIDExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		// Only all, in any letter case, keeps climbing past a level with a manager; an empty or
		// other type stops at the first such level.
		boolean all = "all".equalsIgnoreCase(getParameter(expression, 2).trim());
		String delimiter = getParameter(expression, 3);
		// Only an exact 0 drops the account itself; an empty value or any other value keeps it.
		boolean includeSelf = !"0".equals(getParameter(expression, 4).trim());
		Set<String> uids = new LinkedHashSet<String>();
		for (UserModel user : getUsers(getParameter(expression, 1))) {
			List<String> departments = new ArrayList<String>();
			departments.add(user.getDepartmentId());
			// The main department stays first and duplicate extra department ids are skipped, so
			// each chain is walked once per account.
			for (UserMapModel map : UserMapCache.getMapListOfUser(user.getUID())) {
				if (!departments.contains(map.getDepartmentId())) {
					departments.add(map.getDepartmentId());
				}
			}
			for (String departmentId : departments) {
				String id = departmentId;
				while (!UtilString.isEmpty(id)) {
					boolean found = false;
					for (UserModel manager : UserCache.getUserManager(id, user.getUID(), null, true)) {
						// A skipped self match does not set found, so the search goes on to the
						// parent department.
						if (!includeSelf && manager.getUID().equals(user.getUID())) {
							continue;
						}
						uids.add(manager.getUID());
						found = true;
					}
					// With type one, the first level that produced a manager ends this
					// department's walk. For example, managers at the department and at its parent
					// give one UID for one and two UIDs for all.
					if (found && !all) {
						break;
					}
					DepartmentModel department = DepartmentCache.getModel(id);
					// A department missing from the cache or the root department ends the climb by
					// setting id to null.
					id = department == null || department.isRoot() ? null : department.getParentDepartmentId();
				}
			}
		}
		List<UserModel> managers = new ArrayList<UserModel>();
		// UIDs no longer in UserCache are dropped rather than joined.
		for (String uid : uids) {
			UserModel m = UserCache.getModel(uid);
			if (m != null) {
				managers.add(m);
			}
		}
		return join(managers, delimiter);
	}

	@Override
	protected String getValue(UserModel user) {
		return user.getUID();
	}
}
