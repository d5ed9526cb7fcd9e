/*
 * Index key for password-cycle records: it groups them by user id, so getCurrentPwds can fetch the
 * records of one user.
 */
package com.evvalio.bpms.org.cache;

import com.evvalio.bpms.commons.cache.ListValueIndex;
import com.evvalio.bpms.org.model.UserPwdCycleModel;

public class UserPwdCycleIndex extends ListValueIndex<String, UserPwdCycleModel> {

    @Override
    public String key(UserPwdCycleModel t) {
        return t.getUserId();
    }

}
