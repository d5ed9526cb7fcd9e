/*
 * Describes who a command runs for, in one of two modes. Built from an open SessionModel, it reads
 * uid, IP, language and device from the session and keeps extra values there. Built from a uid, it
 * has no session and keeps extra values in its own map. User, department, company and role are
 * looked up from the caches on every call, never stored. validateSession re-reads the session from
 * its cache and, when it is valid, replaces the held model with the fresh one.
 */
package com.evvalio.bpms.server;

import java.util.HashMap;
import java.util.Map;

import com.evvalio.bpms.commons.session.cache.SessionCache;
import com.evvalio.bpms.commons.session.model.SessionModel;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSObjectNotFindException;

/**
 * The user a command runs for: the signed-in session (sid) and the user's organisation
 * (user, department, company, role), the client's device, IP address and language.
 * A context built from a uid alone (a user that acts without signing in, e.g. in the engine)
 * has no session.
 */
public class UserContext {

	/**
	 * validateSession(): the session is valid
	 */
	public static final int SESSION_VALID = 1;
	/**
	 * validateSession(): the session was not used within the session timeout
	 */
	public static final int SESSION_TIMEOUT = 7;
	/**
	 * validateSession(): the check itself failed
	 */
	public static final int SESSION_ERROR = 8;
	/**
	 * validateSession(): the session does not exist (never opened, closed or removed)
	 */
	public static final int SESSION_NOT_EXIST = 9;
	/**
	 * validateSession(): the user of the session does not exist or is closed
	 */
	public static final int SESSION_USER_NOT_EXIST = 10;

	public static final String DEVICE_PC = "pc";
	public static final String DEVICE_MOBILE = "mobile";
	public static final String DEVICE_TABLET = "tablet";

	/**
	 * Null exactly when the context was built without a session; several getters below branch on
	 * this.
	 */
	private SessionModel sessionModel;
	private String uid;
	private String clientIP;
	private String language;
	private String deviceType;
	/**
	 * Values of a context without session; a session's own values are kept in the session
	 */
	private Map<String, Object> extParams;

	/**
	 * A context of a session
	 *
	 * @param sessionModel the open session
	 * @param clientIP the IP address of the request, null to take the session's
	 */
	public UserContext(SessionModel sessionModel, String clientIP) {
		this.sessionModel = sessionModel;
		this.uid = sessionModel.getUid();
		// An empty IP, such as the null that fromSessionId(sid) passes, falls back to the address
		// stored in the session.
		this.clientIP = UtilString.isEmpty(clientIP) ? sessionModel.getIp() : clientIP;
		this.language = UtilString.isEmpty(sessionModel.getLanguage()) ? AWSPortalConf.getDefaultLanguage() : sessionModel.getLanguage();
		// Device types are lower-cased so the comparisons with DEVICE_PC and DEVICE_TABLET match
		// whatever case was stored. An empty type counts as a PC.
		this.deviceType = UtilString.isEmpty(sessionModel.getDeviceType()) ? DEVICE_PC : sessionModel.getDeviceType().toLowerCase();
	}

	/**
	 * A context of a user without session
	 */
	public UserContext(String uid, String clientIP, String language, String deviceType) {
		this.uid = uid;
		this.clientIP = clientIP == null ? "" : clientIP;
		this.language = UtilString.isEmpty(language) ? AWSPortalConf.getDefaultLanguage() : language;
		this.deviceType = UtilString.isEmpty(deviceType) ? DEVICE_PC : deviceType.toLowerCase();
		// Only this constructor creates extParams. A session context leaves it null and uses the
		// session's map instead.
		this.extParams = new HashMap<String, Object>();
	}

	/**
	 * The context of an open session
	 *
	 * @throws AWSObjectNotFindException if there is no such session
	 */
	public static UserContext fromSessionId(String sid) {
		return fromSessionId(sid, null);
	}

	/**
	 * The context of an open session, seen from a request of clientIP
	 *
	 * @throws AWSObjectNotFindException if there is no such session
	 */
	public static UserContext fromSessionId(String sid, String clientIP) {
		SessionModel model = UtilString.isEmpty(sid) ? null : SessionCache.getModel(sid);
		if (model == null) {
			throw new AWSObjectNotFindException("Session [" + sid + "] does not exist or has expired");
		}
		return new UserContext(model, clientIP);
	}

	/**
	 * The context of a user without session
	 *
	 * @throws AWSObjectNotFindException if there is no such user
	 */
	public static UserContext fromUID(String uid) {
		if (UtilString.isEmpty(uid) || UserCache.getModel(uid) == null) {
			throw new AWSObjectNotFindException("User [" + uid + "] does not exist");
		}
		// A uid context always gets the loopback address and the PC device. The null language
		// gives it the portal's default language.
		return new UserContext(uid, "127.0.0.1", null, DEVICE_PC);
	}

	/**
	 * Checks the session of this context
	 *
	 * @return {@link #SESSION_VALID}, {@link #SESSION_TIMEOUT}, {@link #SESSION_ERROR},
	 *         {@link #SESSION_NOT_EXIST} or {@link #SESSION_USER_NOT_EXIST}
	 */
	public int validateSession() {
		try {
			if (sessionModel == null) {
				return SESSION_NOT_EXIST;
			}
			SessionModel current = SessionCache.getModel(sessionModel.getSessionId());
			// The cache is read again instead of trusting the held model, so a session that was
			// closed or removed since this context was built is caught.
			if (current == null || current.isClosed()) {
				return SESSION_NOT_EXIST;
			}
			UserModel user = UserCache.getModel(current.getUid());
			if (user == null || user.isClosed()) {
				return SESSION_USER_NOT_EXIST;
			}
			// The setting is taken as minutes, e.g. 30 gives 30 * 60 * 1000 = 1,800,000 ms. A
			// refresh time of 0 or less skips the timeout check.
			long timeout = AWSServerConf.getMainServerSessionTimeout() * 60 * 1000;
			if (current.getRefreshTime() > 0 && System.currentTimeMillis() - current.getRefreshTime() > timeout) {
				return SESSION_TIMEOUT;
			}
			// Only a valid check swaps in the fresh model, so later getters see the cache's
			// current state. A failed check leaves the old model.
			this.sessionModel = current;
			return SESSION_VALID;
		} catch (RuntimeException e) {
			// Any runtime failure in the caches becomes SESSION_ERROR instead of reaching the
			// caller.
			e.printStackTrace(System.err);
			return SESSION_ERROR;
		}
	}

	public String getUID() {
		return uid;
	}

	/**
	 * null for a context without session
	 */
	public String getSessionId() {
		return sessionModel == null ? null : sessionModel.getSessionId();
	}

	/**
	 * The scope of the session: "A" console, "C" CoE, others the client; "" without session
	 */
	public String getSessionScope() {
		return sessionModel == null || sessionModel.getSessionScope() == null ? "" : sessionModel.getSessionScope();
	}

	public String getClientIP() {
		return clientIP;
	}

	public String getLanguage() {
		return language;
	}

	/**
	 * Sets the language of this context, e.g. from the lang parameter of a request
	 */
	public void setLanguages(String language) {
		// A null or empty language is ignored and the previous one kept.
		if (UtilString.isNotEmpty(language)) {
			this.language = language;
		}
	}

	/**
	 * The client: "pc", "mobile", "tablet", "weixin", "mobileweb" ...
	 */
	public String getDeviceType() {
		return deviceType;
	}

	public boolean isMobileClient() {
		// Anything other than pc and tablet counts as mobile, e.g. "weixin" or "mobileweb".
		return !DEVICE_PC.equals(deviceType) && !DEVICE_TABLET.equals(deviceType);
	}

	public boolean isTabletClient() {
		return DEVICE_TABLET.equals(deviceType);
	}

	/**
	 * Values kept with the session (or with this context, if it has no session)
	 */
	public Map<String, Object> getExtParams() {
		// With a session, values go into the session's own map rather than into this context.
		if (sessionModel != null) {
			return sessionModel.getExtParams();
		}
		return extParams;
	}

	public Object getExtParam(String key) {
		return getExtParams().get(key);
	}

	public void setExtParam(String key, Object value) {
		getExtParams().put(key, value);
	}

	/**
	 * @throws AWSObjectNotFindException if the user no longer exists
	 */
	public UserModel getUserModel() {
		// Looked up on every call, so a user removed after the context was built makes this
		// method, and the getters built on it, throw.
		UserModel user = UserCache.getModel(uid);
		if (user == null) {
			throw new AWSObjectNotFindException("User [" + uid + "] does not exist");
		}
		return user;
	}

	/**
	 * The name of the user
	 */
	public String getUserName() {
		return getUserModel().getUserName();
	}

	public DepartmentModel getDepartmentModel() {
		return DepartmentCache.getModel(getUserModel().getDepartmentId());
	}

	public CompanyModel getCompanyModel() {
		DepartmentModel department = getDepartmentModel();
		// The company is reached through the user's department, so no department means no company
		// and isSaaSModel gives false.
		return department == null ? null : CompanyCache.getModel(department.getCompanyId());
	}

	public RoleModel getRoleModel() {
		return RoleCache.getModel(getUserModel().getRoleId());
	}

	/**
	 * true if the user's company runs in SaaS mode (each company sees only itself)
	 */
	public boolean isSaaSModel() {
		CompanyModel company = getCompanyModel();
		return company != null && company.isSaaSModel();
	}

	@Override
	public String toString() {
		return "UserContext[uid=" + uid + ",sid=" + getSessionId() + ",device=" + deviceType + ",lang=" + language + "]";
	}
}
