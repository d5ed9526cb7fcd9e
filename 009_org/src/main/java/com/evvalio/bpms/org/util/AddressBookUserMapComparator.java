/*
 * Orders user map entries by the same rules as AddressBookUserComparator. Manager entries come
 * first, then lower department layers, then the mapped user's order index from UserCache. A null
 * at any step ends the comparison as equal.
 */
package com.evvalio.bpms.org.util;

import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;

import java.util.Comparator;

public class AddressBookUserMapComparator implements Comparator<UserMapModel> {

	@Override
	public int compare(UserMapModel o1, UserMapModel o2) {
		if (o1 == null || o2 == null) return 0;

		// 上级组织的负责人在优先级上比较高
		int m1 = o1.isManager() ? 1 : 0;
		int m2 = o2.isManager() ? 1 : 0;
		if (m1 != m2) return m2 - m1;

		// 所在部门层级低的优先级比较高
		DepartmentModel d1 = DepartmentCache.getModel(o1.getDepartmentId());
		DepartmentModel d2 = DepartmentCache.getModel(o2.getDepartmentId());
		if (d1 == null || d2 == null) return 0;
		int l1 = d1.getLayer();
		int l2 = d2.getLayer();
		if (l1 != l2) return l1 - l2;

		UserModel u1 = UserCache.getModel(o1.getUID());
		UserModel u2 = UserCache.getModel(o2.getUID());
		if (u1 == null || u2 == null) return 0;

		return u1.getOrderIndex() - u2.getOrderIndex();
	}
}
