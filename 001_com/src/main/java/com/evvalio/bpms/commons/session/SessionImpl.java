package com.evvalio.bpms.commons.session;

import com.evvalio.bpms.commons.session.cache.SessionCache;
import com.evvalio.bpms.commons.session.dao.Session;
import com.evvalio.bpms.commons.session.model.OnlineUserModel;
import com.evvalio.bpms.commons.session.model.SessionModel;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.UtilString;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Opens, checks and closes sessions. A session expires after the mainServer sessionTimeout
 * (minutes) without a request.
 */
public class SessionImpl {

	/**
	 * Opens a session for a user who has been identified already.
	 *
	 * @param sessionScope "A" console, "P" portal/client, "C" PAL client
	 * @param uid the user's account
	 * @param ip client address
	 * @param lang language, "cn" when empty
	 * @param deviceType "pc", "tablet" or "mobile"; "pc" when empty
	 * @param sdk true for a session opened by code rather than by a sign-in page
	 * @param extParams values kept with the session, may be null
	 * @return the new session
	 */
	public SessionModel registerSession(String sessionScope, String uid, String ip, String lang, String deviceType, boolean sdk, Map<String, Object> extParams) {
		SessionModel model = new SessionModel();
		model.setSessionId(UUID.randomUUID().toString());
		model.setUid(uid);
		model.setSessionScope(UtilString.isEmpty(sessionScope) ? "P" : sessionScope);
		model.setIp(ip);
		model.setLanguage(UtilString.isEmpty(lang) ? "cn" : lang);
		model.setDeviceType(UtilString.isEmpty(deviceType) ? "pc" : deviceType.toLowerCase());
		long now = System.currentTimeMillis();
		model.setStartTime(now);
		model.setRefreshTime(now);
		model.setSdk(sdk);
		if (extParams != null) {
			model.getExtParams().putAll(extParams);
		}
		new Session().insert(model);
		SessionCache.addModel(model);
		return model;
	}

	/**
	 * The session if it is open and not expired; a request on it moves its refresh time on.
	 * An expired session is closed here.
	 */
	public SessionModel checkSession(String sessionId) {
		SessionModel model = SessionCache.getModel(sessionId);
		if (model == null) {
			return null;
		}
		long now = System.currentTimeMillis();
		long timeout = AWSServerConf.getMainServerSessionTimeout() * 60 * 1000;
		if (now - model.getRefreshTime() > timeout) {
			closeSession(sessionId);
			return null;
		}
		long last = model.getRefreshTime();
		model.setRefreshTime(now);
		// the refresh time is stored at most once a minute, so that a session keeps its time over a restart
		if (now - last > 60000) {
			new Session().update(model);
		}
		return model;
	}

	/**
	 * Closes the session; false when it was not open.
	 */
	public boolean closeSession(String sessionId) {
		int r = new Session().close(sessionId);
		SessionModel model = SessionCache.removeModel(sessionId);
		if (model != null) {
			model.setClosed(true);
		}
		return model != null || r > 0;
	}

	/**
	 * Closes the expired sessions; returns how many.
	 */
	public int closeTimeoutSessions() {
		long now = System.currentTimeMillis();
		long timeout = AWSServerConf.getMainServerSessionTimeout() * 60 * 1000;
		int n = 0;
		for (SessionModel model : new ArrayList<SessionModel>(SessionCache.getCache())) {
			if (now - model.getRefreshTime() > timeout) {
				closeSession(model.getSessionId());
				n++;
			}
		}
		return n;
	}

	public List<OnlineUserModel> getOnlineUserList() {
		List<OnlineUserModel> list = new ArrayList<OnlineUserModel>();
		for (SessionModel model : SessionCache.getCache()) {
			list.add(new OnlineUserModel(model));
		}
		return list;
	}
}
