/*
 * Holds the open sessions in a static concurrent map shared by all callers and falls back to
 * SYS_SESSION on a miss. Only rows that exist and are not closed are cached, and a cached model
 * flagged closed is reported as absent. addModel only caches, while putModel both caches and
 * stores; load replaces the whole map with the table's open rows.
 */
package com.evvalio.bpms.commons.session.cache;

import com.evvalio.bpms.commons.session.dao.Session;
import com.evvalio.bpms.commons.session.model.SessionModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The open sessions by session id. A session missing here is looked up once in SYS_SESSION, so
 * sessions opened before a restart stay valid until they close or time out.
 */
public final class SessionCache {

	private static final Map<String, SessionModel> sessions = new ConcurrentHashMap<String, SessionModel>();

	/**
	 * The open session with this id, or null.
	 */
	public static SessionModel getModel(String sessionId) {
		// A null or empty id returns at once, without a table lookup.
		if (sessionId == null || sessionId.length() == 0) {
			return null;
		}
		SessionModel model = sessions.get(sessionId);
		if (model == null) {
			model = new Session().getModel(sessionId);
			// Missing or closed rows are not cached, so a later call with the same id queries the
			// table again.
			if (model == null || model.isClosed()) {
				return null;
			}
			sessions.put(sessionId, model);
		}
		return model.isClosed() ? null : model;
	}

	/**
	 * Puts the (changed) session into the cache and stores it.
	 */
	public static void putModel(SessionModel model) {
		sessions.put(model.getSessionId(), model);
		new Session().update(model);
	}

	/**
	 * Adds a new session without storing it (the caller inserts the row).
	 */
	public static void addModel(SessionModel model) {
		sessions.put(model.getSessionId(), model);
	}

	public static SessionModel removeModel(String sessionId) {
		return sessions.remove(sessionId);
	}

	/**
	 * The open sessions.
	 */
	public static Collection<SessionModel> getCache() {
		// A read-only live view of the map, so it changes as sessions open and close.
		return Collections.unmodifiableCollection(sessions.values());
	}

	/**
	 * The open sessions of one user.
	 */
	public static List<SessionModel> getListByUid(String uid) {
		List<SessionModel> list = new ArrayList<SessionModel>();
		for (SessionModel model : sessions.values()) {
			// A null uid matches no session.
			if (model.getUid() != null && model.getUid().equals(uid)) {
				list.add(model);
			}
		}
		return list;
	}

	/**
	 * Loads the sessions that were open when the server stopped.
	 */
	public static void load() {
		sessions.clear();
		for (SessionModel model : new Session().getOpenSessions()) {
			sessions.put(model.getSessionId(), model);
		}
	}
}
