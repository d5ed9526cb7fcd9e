/*
 * Holds one field mapping of a login bridge as a bean over the EAI_LOGIN_BRIDGE_MAP entity; the
 * FIELD_ constants name its columns and the underscore fields carry the values.
 */
package com.evvalio.bpms.cc.loginbridge.model;

import com.evvalio.bpms.commons.mvc.model.PlatformMetaModelBean;

public class LoginBridgeMapModel extends PlatformMetaModelBean {
	public static final String DATABASE_ENTITY = "EAI_LOGIN_BRIDGE_MAP";
	public static final String FIELD_ID = "ID";
	public static final String FIELD_LBID = "LBID";
	public static final String FIELD_FIELD_TITLE = "FIELD_TITLE";
	public static final String FIELD_FIELD_NAME = "FIELD_NAME";
	public static final String FIELD_DEFAULT_VALUE = "DEFAULT_VALUE";
	public static final String FIELD_FIELD_DESC = "FIELD_DESC";
	public static final String FIELD_FIELD_TYPE = "FIELD_TYPE";
	public static final String FIELD_ISLOCK = "ISLOCK";
	public String _id;
	/**
	 * Id of the owning login bridge; LoginBridgeMapTabWeb uses it to re-render that bridge's
	 * mapping list after an insert.
	 */
	public String _lbId;
	public String _fieldTitle = "";
	public String _fieldName = "";
	public String _fieldDesc = "";
	/**
	 * The value "_PWD" makes the mapping list show six asterisks instead of the default value.
	 */
	public String _fieldType = "";
	public String _defaultValue = "";
	public boolean _isLock = false;
}
