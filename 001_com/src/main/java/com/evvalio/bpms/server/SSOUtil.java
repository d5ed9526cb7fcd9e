/*
 * Opens a session for a uid after checking only that the user exists and is not closed, and
 * returns the new sid. No password or other credential is checked, so the caller must already have
 * established who the user is.
 */
package com.evvalio.bpms.server;

import com.evvalio.bpms.commons.session.SessionImpl;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSObjectNotFindException;

/**
 * Opens sessions for a user who is already known to the caller (single sign-on), without the
 * user's password: e.g. a session on a mobile device for the signed-in user of the console, or a
 * session of a task's target that an administrator looks through
 */
public class SSOUtil {

	/**
	 * Opens a client session ("P") for the user
	 *
	 * @return the sid of the new session
	 * @throws AWSObjectNotFindException if the user does not exist or is closed
	 */
	public String registerClientSessionNoPassword(String uid, String lang, String ip, String deviceType) {
		// An empty uid is not looked up and ends in the same not-found error as an unknown one.
		UserModel user = UtilString.isEmpty(uid) ? null : UserCache.getModel(uid);
		if (user == null || user.isClosed()) {
			throw new AWSObjectNotFindException("User [" + uid + "] does not exist or is closed");
		}
		return new SessionImpl().registerSession("P", uid, ip, lang, deviceType, true, null).getSessionId();
	}
}
