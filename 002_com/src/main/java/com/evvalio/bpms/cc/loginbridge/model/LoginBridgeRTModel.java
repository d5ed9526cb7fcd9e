/*
 * Holds one stored value per user for one field mapping, as a bean over the EAI_LOGIN_BRIDGE_RT
 * entity, linking a user id, a mapping id and a login bridge id.
 */
package com.evvalio.bpms.cc.loginbridge.model;

import com.evvalio.bpms.commons.mvc.model.PlatformMetaModelBean;

public class LoginBridgeRTModel extends PlatformMetaModelBean {
	public static final String DATABASE_ENTITY = "EAI_LOGIN_BRIDGE_RT";
	public static final String FIELD_ID = "ID";
	public static final String FIELD_UID = "USERID";
	public static final String FIELD_MAP_ID = "MAP_ID";
	public static final String FIELD_MAP_VALUE = "MAP_VALUE";
	public static final String FIELD_LOGIN_BRIDGE_ID = "LBID";
	public String _id;
	public String _uid = "";
	/**
	 * Id of the mapping row whose value this record carries.
	 */
	public String _mapId;
	public String _mapValue = "";
	public String _loginBridgeId = "";
}
