/*
 * Indexes cached users by their department id, so that UserCache can list a department's users.
 */
package com.evvalio.bpms.org.cache;

import com.evvalio.bpms.commons.cache.ListValueIndex;
import com.evvalio.bpms.org.model.UserModel;

public class UserDepartmentIndex extends ListValueIndex<String,UserModel>{

	@Override
	public String key(UserModel t) {
		return t.getDepartmentId();
	}

}
