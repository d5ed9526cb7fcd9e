/*
 * Static factory that returns a new LoginBridge, LoginBridgeRT or LoginBridgeMap DAO on each call,
 * with no shared state.
 */
package com.evvalio.bpms.cc.loginbridge.dao;

import com.evvalio.bpms.commons.database.DaoFactory;

public class LoginBridgeDaoFactory extends DaoFactory {
	public static LoginBridge createLoginBridge() {
		return new LoginBridge();
	}

	public static LoginBridgeRT createLoginBridgeRT() {
		return new LoginBridgeRT();
	}

	public static LoginBridgeMap createLoginBridgeMap() {
		return new LoginBridgeMap();
	}
}
