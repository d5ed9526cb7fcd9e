/*
 * Decides whether an account may sign in with a password and returns the outcome as a LoginResult:
 * a status, the account's uid where one was found, and a short reason. validate runs fixed checks
 * in this order: server state, empty input, lookup in UserCache, the closed flag, the freeze, the
 * allowed address, and then the password. It returns at the first check that fails. The count of
 * wrong passwords and the start of a freeze are kept on the cached UserModel, and setFail is the
 * only place that changes them.
 */
package com.evvalio.bpms.commons.login.control;

import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.dao.OrgDaoFactory;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.model.impl.UserModelImpl;
import com.evvalio.bpms.server.AWSServer;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.util.UtilString;

import java.util.Map;

/**
 * Checks an account and its password against the organisation (ORGUSER). It opens no session.
 * After conf/aws-portal.xml security/failLockedTimes wrong passwords in a row the account is
 * frozen for security/unlockTime ms.
 */
public class ValidateIdentity {

	/**
	 * @param sessionScope the scope the caller will open ("A", "P" ...), null when none
	 * @param uid account
	 * @param pwd plain password
	 * @param lang language of the caller
	 * @param ip caller address; checked against the account's allowed addresses when given
	 * @param deviceType "pc", "tablet", "mobile"
	 * @param apiCall true for a service call (no sign-in page): only the credentials are checked,
	 *        not the server state
	 * @param extParams values of the sign-in form, may be null
	 */
	public LoginResult validate(String sessionScope, String uid, String pwd, String lang, String ip, String deviceType, boolean apiCall, Map<String, Object> extParams) {
		// A service call skips the server-state check. A sign-in page gets STATUS_STARTING or
		// STATUS_PAUSING before any account lookup, even for an account that does not exist.
		if (!apiCall) {
			AWSServer server = AWSServer.getInstance();
			if (server.isServiceStarting()) {
				return new LoginResult(LoginResult.STATUS_STARTING, null, "server starting");
			}
			if (server.isServicePausing()) {
				return new LoginResult(LoginResult.STATUS_PAUSING, null, "server paused");
			}
		}
		if (UtilString.isEmpty(uid) || pwd == null) {
			return new LoginResult(LoginResult.STATUS_PWD_ERROR, null, "empty account or password");
		}
		// The trimmed uid is the cache key, so spaces typed around the account do not make the
		// lookup fail.
		uid = uid.trim();
		UserModel user;
		try {
			user = UserCache.getModel(uid);
		} catch (Exception e) {
			e.printStackTrace(System.err);
			return new LoginResult(LoginResult.STATUS_ERROR, null, e.toString());
		}
		// An unknown account gets the same STATUS_PWD_ERROR as a wrong password, but with a null
		// uid.
		if (user == null) {
			return new LoginResult(LoginResult.STATUS_PWD_ERROR, null, "no such account");
		}
		if (user.isClosed()) {
			return new LoginResult(LoginResult.STATUS_FORBIDDEN, user.getUID(), "account closed");
		}
		long now = System.currentTimeMillis();
		// A freeze start of 0 means not frozen. While frozen, the account is refused even with the
		// right password. Once unlockTime ms have passed, the count and the start are reset and
		// the checks go on. Example: with unlockTime 600000 and a freeze at t, a try at t+599999
		// is refused and one at t+600000 is checked.
		if (user.getCachePauseTime() > 0) {
			if (now - user.getCachePauseTime() < AWSPortalConf.getSecurityUnlockTime()) {
				return new LoginResult(LoginResult.STATUS_FORBIDDEN, user.getUID(), "account frozen");
			}
			setFail(user, 0, 0);
		}
		// The address check applies only to sign-in page calls that give a caller address.
		if (!apiCall && !UtilString.isEmpty(ip) && !isIpAllowed(user.getUserIp(), ip)) {
			return new LoginResult(LoginResult.STATUS_FORBIDDEN, user.getUID(), "address not allowed");
		}
		// The typed password is encoded by the user DAO from both the uid and the password, and
		// the result is compared with the stored encoded password.
		String encoded = OrgDaoFactory.createUser().getPassword(user.getUID(), pwd);
		if (!encoded.equals(user.getPassword())) {
			// Example: with a limit of 5 and four earlier failures, fails becomes 5, the freeze
			// starts now and the answer is STATUS_FORBIDDEN; with three earlier failures the count
			// 4 is kept and the answer is STATUS_PWD_ERROR. A limit of 0 or less never freezes.
			int fails = user.getCacheLoginFailTimes() + 1;
			int limit = AWSPortalConf.getSecurityFailLockedTimes();
			if (limit > 0 && fails >= limit) {
				setFail(user, fails, now);
				return new LoginResult(LoginResult.STATUS_FORBIDDEN, user.getUID(), "account frozen");
			}
			setFail(user, fails, 0);
			return new LoginResult(LoginResult.STATUS_PWD_ERROR, user.getUID(), "wrong password");
		}
		// A success clears an earlier count, so the limit counts wrong passwords in a row.
		if (user.getCacheLoginFailTimes() > 0) {
			setFail(user, 0, 0);
		}
		return new LoginResult(LoginResult.STATUS_OK, user.getUID(), "ok");
	}

	/**
	 * Changes the counters only on a UserModelImpl; for any other UserModel it does nothing, so no
	 * failures are counted for it.
	 */
	private void setFail(UserModel user, int fails, long pauseTime) {
		if (user instanceof UserModelImpl) {
			((UserModelImpl) user).setCacheLoginFailTimes(fails);
			((UserModelImpl) user).setCachePauseTime(pauseTime);
		}
	}

	/**
	 * The account's allowed addresses are separated by spaces, commas or semicolons; a trailing *
	 * matches a prefix ("192.168.*"). No list allows every address.
	 */
	private boolean isIpAllowed(String userIp, String ip) {
		if (UtilString.isEmpty(userIp)) {
			return true;
		}
		for (String allowed : userIp.split("[\\s,;]+")) {
			// A list that begins with a separator splits into a leading empty entry, which is
			// skipped.
			if (allowed.length() == 0) {
				continue;
			}
			if (allowed.endsWith("*")) {
				if (ip.startsWith(allowed.substring(0, allowed.length() - 1))) {
					return true;
				}
			} else if (allowed.equals(ip)) {
				return true;
			}
		}
		return false;
	}
}
