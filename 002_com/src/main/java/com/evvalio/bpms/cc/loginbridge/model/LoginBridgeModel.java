/*
 * Holds the definition of one login bridge as a bean over the EAI_LOGIN_BRIDGE entity: a title
 * plus the name, action, method and extra settings of the form it describes.
 */
package com.evvalio.bpms.cc.loginbridge.model;

import com.evvalio.bpms.commons.mvc.model.PlatformMetaModelBean;

public class LoginBridgeModel extends PlatformMetaModelBean {
	public static final String DATABASE_ENTITY = "EAI_LOGIN_BRIDGE";
	public static final String FIELD_ID = "ID";
	public static final String FIELD_TITLE = "TITLE";
	public static final String FIELD_FORM_NAME = "FORM_NAME";
	public static final String FIELD_FORM_ACTION = "FORM_ACTION";
	public static final String FIELD_FORM_METHOD = "FORM_METHOD";
	public static final String FIELD_FORM_OTHER = "FORM_OTHER";
	public String _id;
	public String _title = "";
	/**
	 * Defaults apply when a bridge is created with only a title, as createLoginBridge does, so the
	 * base-data form then shows POST as the selected method.
	 */
	public String _formName = "AutoLoginForm";
	public String _formAction = "";
	public String _formMethod = "POST";
	public String _formOther = "";
}
