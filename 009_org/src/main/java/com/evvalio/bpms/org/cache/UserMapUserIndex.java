/*
 * Index key for user mapping records: it groups each user's records under that user's UID.
 */
package com.evvalio.bpms.org.cache;

import com.evvalio.bpms.commons.cache.ListValueIndex;
import com.evvalio.bpms.org.model.UserMapModel;

public class UserMapUserIndex extends ListValueIndex<String, UserMapModel> {

	@Override
	public String key(UserMapModel t) {
		return t.getUID();
	}

}
