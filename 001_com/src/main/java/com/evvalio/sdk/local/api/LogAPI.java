/*
 * Gives code a Logger through its static getLogger factories and leaves the audit methods to a
 * subclass. The audit methods store records by channel, catalog, user, operation and level.
 */
package com.evvalio.sdk.local.api;

import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.api.internal.LoggerImpl;

/**
 * Audit records and class logs.
 */
public abstract class LogAPI {

	/**
	 * The log of a class.
	 */
	public static Logger getLogger(Class<?> clazz) {
		// Names the log by the class's full name, so it matches getLogger(clazz.getName()). Each
		// call makes a new LoggerImpl.
		return new LoggerImpl(clazz.getName());
	}

	/**
	 * The log of a name.
	 */
	public static Logger getLogger(String name) {
		// Makes a new LoggerImpl on each call; nothing is cached here.
		return new LoggerImpl(name);
	}

	/**
	 * Stores an audit record.
	 *
	 * @param channel the channel (SYSTEM, SECURITY, CLIENT ...)
	 * @param catalog the catalog of the audited object (org, model, nav ...)
	 * @param uid the user who acted
	 * @param op the operation (create, update, delete ...)
	 * @param obj the object acted on
	 * @param info what was done
	 * @param ip the address of the user
	 */
	public abstract void audit(String channel, String catalog, String uid, String op, String obj, String info, String ip, Level level);

	/**
	 * Stores an audit record of the client channel.
	 */
	public abstract void auditClient(String catalog, String uid, String op, String obj, String info, String ip, Level level);

	/**
	 * Stores an audit record of an access that was refused to a user.
	 */
	public abstract void unauthorizedAccess(UserContext me, String info);
}
