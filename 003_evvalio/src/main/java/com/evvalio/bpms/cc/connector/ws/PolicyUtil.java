/*
 * Reads web-service security policy settings from a connector model as typed values. Flags are
 * looked up under fixed option keys. The related system identity, keystore and truststore
 * connectors are resolved through CCCache by the id stored in the model. Timeouts and key
 * identifier types fall back to defaults when they are unset.
 */
package com.evvalio.bpms.cc.connector.ws;

import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.util.UtilString;

public class PolicyUtil {

	private static final String SYS_ID = "sysIdentity";
	private static final String SYS_CLIENT_ID = "clientSysId";

	private static final String HTTP_BASIC = "http_basic";
	private static final String HTTP_SSL = "http_SSL";

	private static final String R_useUT = "R_useUT";
	private static final String R_ut_digest = "R_ut_digest";
	private static final String R_useX509 = "R_useX509";
	private static final String R_useX509Sign = "R_useX509Sign";

	private static final String useUT = "useUT";
	private static final String ut_digest = "ut_digest";

	private static final String useX509 = "useX509";
	private static final String enc_keyIdentifier = "enc_keyIdentifier";
	private static final String enc_parts = "enc_parts";

	private static final String useX509Sign = "useX509Sign";
	private static final String sig_keyIdentifier = "sig_keyIdentifier";
	private static final String sig_parts = "sig_parts";

	/**
	 * The outgoing timestamp settings use keys ending in Out, while the incoming ones use the bare
	 * useTimestamp and timeToLive keys.
	 */
	private static final String useTimestamp = "useTimestampOut";
	private static final String timeToLive = "timeToLiveOut";
	private static final String useTimestampin = "useTimestamp";
	private static final String timeToLivein = "timeToLive";

	/**
	 * Default key identifier type, returned when the model leaves the enc or sig identifier empty.
	 */
	private static final String KEY_REF = "IssuerSerial";

	private CCModel ccModel;

	public PolicyUtil(CCModel ccModel) {
		this.ccModel = ccModel;
	}

	public CCModel getModel() {
		return ccModel;
	}

	public boolean isClientPolicy() {
		// A model counts as a client policy only when serviceType is exactly "call".
		return "call".equals(ccModel.optString("serviceType"));
	}

	public SysIdUtil getClientSysId() {
		return getSysId(SYS_CLIENT_ID);
	}

	public SysIdUtil getServerSysId() {
		return getSysId(SYS_ID);
	}

	/**
	 * Returns null when the model has no id under the key or the cache holds no model for that id,
	 * so callers must check for null.
	 */
	private SysIdUtil getSysId(String key) {
		String id = ccModel.optString(key);
		if (!UtilString.isEmpty(id)) {
			CCModel sysIdModel = CCCache.getInstance().getModel(id);
			if (sysIdModel != null) {
				return new SysIdUtil(sysIdModel);
			}
		}
		return null;
	}

	public StoreUtil getKeyStore() {
		return getStore("keystore");
	}

	public StoreUtil getTrustStore() {
		return getStore("truststore");
	}

	/**
	 * Follows the same null rule as getSysId. The local ccModel hides the field only inside this
	 * method.
	 */
	public StoreUtil getStore(String key) {
		String id = this.ccModel.optString(key);
		StoreUtil util = null;
		CCModel ccModel;
		if (!UtilString.isEmpty(id)) {
			ccModel = CCCache.getInstance().getModel(id);
			if (ccModel != null) {
				util = new StoreUtil(ccModel);
			}
		}
		return util;
	}

	public boolean isHttpBasic() {
		// Basic authentication is on when either the http_basic flag is set or secType is
		// "HTTPSec".
		return ccModel.optBoolean(HTTP_BASIC) || "HTTPSec".equals(ccModel.getString("secType"));
	}

	public boolean isHttpSSL() {
		return ccModel.optBoolean(HTTP_SSL);
	}

	public boolean isRecUT() {
		return ccModel.optBoolean(R_useUT);
	}

	public boolean isRecUTDigest() {
		return ccModel.optBoolean(R_ut_digest);
	}

	public boolean isRecEnc() {
		return ccModel.optBoolean(R_useX509);
	}

	public boolean isRecSign() {
		return ccModel.optBoolean(R_useX509Sign);
	}

	public boolean isUT() {
		return ccModel.optBoolean(useUT);
	}

	public boolean isUTDigest() {
		return ccModel.optBoolean(ut_digest);
	}

	public boolean isEnc() {
		return ccModel.optBoolean(useX509);
	}

	public String getEncKeyRef() {
		if (!UtilString.isEmpty(ccModel.optString(enc_keyIdentifier))) {
			return ccModel.optString(enc_keyIdentifier);
		}
		return KEY_REF;
	}

	public String getEncParts() {
		return ccModel.optString(enc_parts);
	}

	public boolean isSign() {
		return ccModel.optBoolean(useX509Sign);
	}

	public String getSignKeyRef() {
		if (!UtilString.isEmpty(ccModel.optString(sig_keyIdentifier))) {
			return ccModel.optString(sig_keyIdentifier);
		}
		return KEY_REF;
	}

	public String getSignParts() {
		return ccModel.optString(sig_parts);
	}

	public boolean isTimeOut() {
		return ccModel.optBoolean(useTimestamp);
	}

	public String getTimeOut() {
		// An empty value becomes "300" silently. A value that is not an integer, such as "5m",
		// fails parseInt and is also replaced by "300", with the model printed to stderr. A valid
		// value is returned as the original string.
		String time = ccModel.optString(timeToLive);
		if (UtilString.isEmpty(time)) {
			time = "300";
		}
		try {
			Integer.parseInt(time);
		} catch (Exception e) {
			time = "300";
			System.err.println("不正确的时限配置 , ccModel = " + ccModel);
			e.printStackTrace();
		}
		return time;
	}

	public boolean isTimeOutIN() {
		return ccModel.optBoolean(useTimestampin);
	}

	public String getTimeOutIN() {
		// There is no separate empty check here: an empty value fails parseInt and also ends as
		// "300", but with a stack trace printed.
		String time = ccModel.optString(timeToLivein);
		try {
			Integer.parseInt(time);
		} catch (Exception e) {
			time = "300";
			System.err.println("不正确的时限配置 , ccModel = " + ccModel);
			e.printStackTrace();
		}
		return time;
	}

}
