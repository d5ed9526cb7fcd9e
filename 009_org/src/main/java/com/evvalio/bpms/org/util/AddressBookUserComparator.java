/*
 * Orders address book users: managers first, then lower department layer numbers, then ascending
 * order index.
 */
package com.evvalio.bpms.org.util;

import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;

import java.util.Comparator;

public class AddressBookUserComparator implements Comparator<UserModel> {
	@Override
	public int compare(UserModel u1, UserModel u2) {
		// A null user, or a department missing from DepartmentCache, makes the pair compare equal.
		if (u1 == null || u2 == null) return 0;

		// 上级组织的负责人在优先级上比较高
		int m1 = u1.isManager() ? 1 : 0;
		int m2 = u2.isManager() ? 1 : 0;
		// m2 - m1 is -1 when only u1 is a manager, so u1 sorts first.
		if (m1 != m2) return m2 - m1;

		// 所在部门层级低的优先级比较高
		DepartmentModel d1 = DepartmentCache.getModel(u1.getDepartmentId());
		DepartmentModel d2 = DepartmentCache.getModel(u2.getDepartmentId());
		if (d1 == null || d2 == null) return 0;
		int l1 = d1.getLayer();
		int l2 = d2.getLayer();
		if (l1 != l2) return l1 - l2;

		return u1.getOrderIndex() - u2.getOrderIndex();
	}
}
