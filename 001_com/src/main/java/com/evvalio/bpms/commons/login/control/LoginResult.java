/*
 * Holds the outcome of one credentials check, fixed at construction since there are no setters;
 * LoginController switches on the status and reads the account only when it is 99.
 */
package com.evvalio.bpms.commons.login.control;

/**
 * The answer of ValidateIdentity. Status: 1 wrong account or password, 2 account not allowed
 * (closed, frozen after too many failures, or signing in from an address it may not use),
 * 3 the server is starting, 4 the server is paused for maintenance, 5 system error, 99 passed.
 */
public class LoginResult {

	public static final int STATUS_PWD_ERROR = 1;

	public static final int STATUS_FORBIDDEN = 2;

	public static final int STATUS_STARTING = 3;

	public static final int STATUS_PAUSING = 4;

	public static final int STATUS_ERROR = 5;

	public static final int STATUS_OK = 99;

	private int status;

	private String localUID;

	/**
	 * Free text; LoginController shows it, in brackets, only in the system-error reply.
	 */
	private String msg;

	public LoginResult(int status, String localUID, String msg) {
		this.status = status;
		this.localUID = localUID;
		this.msg = msg;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * The platform account the credentials belong to; null when no account matched.
	 */
	public String getLocalUID() {
		return localUID;
	}

	public String getMsg() {
		return msg;
	}

	/**
	 * True when the credentials passed (status 99).
	 */
	public boolean isOk() {
		return status == STATUS_OK;
	}
}
