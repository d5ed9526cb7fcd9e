/*
 * Shared string constants for login-bridge field map types, form submit methods and an
 * ENCRYPT_CODE marker.
 */
package com.evvalio.bpms.cc.loginbridge.constant;

public interface LoginBridgeConst {
	public static final String MAP_TYPE_INPUT = "_INPUT";
	public static final String MAP_TYPE_PWD = "_PWD";
	public static final String MAP_TYPE_HIDDEN = "_HIDDEN";
	public static final String METHOD_TYPE_POST = "POST";
	public static final String METHOD_TYPE_GET = "GET";
	public static final String ENCRYPT_CODE = "<ENCRYPT_CODE>";
}
