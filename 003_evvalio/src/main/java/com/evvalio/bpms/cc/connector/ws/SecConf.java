/*
 * Holds a connector's WS-Security settings in five groups: user token, encryption, signature,
 * timestamp and HTTP basic. It also renders parts of the editing form as HTML strings. Subclasses
 * implement createConfig and call init with the stored JSON, and the getters then read fields from
 * the group objects, giving false or empty text when a group or key is absent. PREFIX is put in
 * front of the sec key and of every generated element id and name.
 */
package com.evvalio.bpms.cc.connector.ws;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public abstract class SecConf {

	/**
	 * One JSON object per security group, taken by position from the sec array.
	 */
	JSONObject ut, enc, sign, timestamp, hb;
	String PREFIX = "";

	public abstract Map<String, Object> createConfig(final String idPrefix);

	/**
	 * Positions are fixed: 0 user token, 1 encryption, 2 signature, 3 timestamp, 4 HTTP basic.
	 * Groups past the array's length are set to null, so with a three-element array timestamp and
	 * hb become null. Without a sec key, the groups are not assigned at all.
	 */
	void init(final JSONObject jo) {
		if (jo != null) {
			if (jo.containsKey(PREFIX + "sec")) {
				JSONArray sec = jo.getJSONArray(PREFIX + "sec");
				int s = sec.size();
				ut = s > 0 ? sec.getJSONObject(0) : null;
				enc = s > 1 ? sec.getJSONObject(1) : null;
				sign = s > 2 ? sec.getJSONObject(2) : null;
				timestamp = s > 3 ? sec.getJSONObject(3) : null;
				hb = s > 4 ? sec.getJSONObject(4) : null;
			}
		}
	}

	/**
	 * Builds a select of key identifier types. A non-empty def is added again as the first option,
	 * so it shows as chosen; for example, def "DirectReference" appears first and again in the
	 * fixed list.
	 */
	public String getKeyIdentifier(final String id, final String def) {
		StringBuffer sb = new StringBuffer();
		sb.append("<select class='awsui-select' id ='" + PREFIX + id + "' name = '" + PREFIX + id + "' value = '"
				+ (def == null ? "" : def) + "'>");
		if (def != null && !"".equals(def)) {
			sb.append("<option value = '" + def + "'>" + def + "</option>");
		}
		sb.append("<option value = ''>请选择...</option>");
		sb.append("<option value = 'IssuerSerial'>IssuerSerial</option>");
		sb.append("<option value = 'DirectReference'>DirectReference</option>");
		sb.append("<option value = 'X509KeyIdentifier'>X509KeyIdentifier</option>");
		sb.append("</select>");
		return sb.toString();
	}

	/**
	 * Same layout as getKeyIdentifier, offering JKS, PKCS12 and JCEKS as store types.
	 */
	public String getKeyStoreType(final String id, final String def) {
		StringBuffer sb = new StringBuffer();
		sb.append("<select class='awsui-select' id ='" + PREFIX + id + "' name = '" + PREFIX + id + "' value = '"
				+ (def == null ? "" : def) + "'>");
		if (def != null && !"".equals(def)) {
			sb.append("<option value = '" + def + "'>" + def + "</option>");
		}
		sb.append("<option value = ''>请选择...</option>");
		sb.append("<option value = 'JKS'>JKS</option>");
		sb.append("<option value = 'PKCS12'>PKCS12</option>");
		sb.append("<option value = 'JCEKS'>JCEKS</option>");
		sb.append("</select>");
		return sb.toString();
	}

	/**
	 * When a signature keystore is set, renders it as a hidden field plus a remove link; otherwise
	 * it renders only an upload link. getTruststore passes true to the same script functions where
	 * this method passes false.
	 */
	public String getKeyStore(final String id) {
		String keystore = "";
		if (!"".equals(getSignKeyStore())) {
			keystore += "<input type ='hidden' id = '" + PREFIX + "sig_keystore" + "' name = '" + PREFIX
					+ "sig_keystore" + "' value = '" + getSignKeyStore() + "'>" + getSignKeyStore()
					+ "&nbsp;&nbsp;<a href = '#' onclick =\"remove('" + id + "',false,'" + PREFIX
					+ "');\">删除</a>";
		} else {
			keystore += "<a href ='#' onclick =\"upload('" + id + "',false,'" + PREFIX
					+ "');return false;\">上传</a>";
		}
		return keystore;
	}

	public String getTruststore(final String id) {
		String trust = "";
		if (!"".equals(getEncTrustStore())) {
			trust += "<input type ='hidden' id = '" + PREFIX + "enc_truststore" + "' name = '" + PREFIX
					+ "enc_truststore" + "' value = '" + getEncTrustStore() + "'>" + getEncTrustStore()
					+ "&nbsp;&nbsp;<a href = '#' onclick =\"remove('" + id + "',true,'" + PREFIX
					+ "');\">删除</a>";
		} else {
			trust += "<a href ='#' onclick =\"upload('" + id + "',true,'" + PREFIX
					+ "');return false;\">上传</a>";
		}
		return trust;
	}

	/**
	 * A missing group or key reads as false, so unset flags never throw here.
	 */
	boolean getBool(final JSONObject j, final String key) {
		return j != null && j.containsKey(key) && j.getBoolean(key);
	}

	/**
	 * A missing group or key reads as an empty string, which getKeyStore and getTruststore treat
	 * as no file uploaded.
	 */
	String getStr(final JSONObject j, final String key) {
		return j != null && j.containsKey(key) ? j.getString(key) : "";
	}

	public boolean isUserNameToke() {
		return getBool(ut, "useUT");
	}

	public String getUTName() {
		return getStr(ut, "ut_userName");
	}

	public String getUTCB() {
		return getStr(ut, "ut_cb");
	}

	public String getUTPW() {
		return getStr(ut, "ut_pw");
	}

	public boolean isUTDigest() {
		return getBool(ut, "ut_digest");
	}

	public boolean isUTDigestDiy() {
		return getBool(ut, "ut_digest_diy");
	}

	public boolean isX509Encrypt() {
		return getBool(enc, "useX509");
	}

	public String getEncKeyId() {
		return getStr(enc, "enc_keyIdentifier");
	}

	public String getEncParts() {
		return getStr(enc, "enc_parts");
	}

	public String getEncStoreType() {
		return getStr(enc, "enc_storetype");
	}

	public String getEncAlias() {
		return getStr(enc, "enc_alias");
	}

	public String getEncStorePW() {
		return getStr(enc, "enc_store_pw");
	}

	public String getEncTrustStore() {
		return getStr(enc, "enc_truststore");
	}

	public boolean isX509Sign() {
		return getBool(sign, "useX509Sign");
	}

	public String getSignKeyId() {
		return getStr(sign, "sig_keyIdentifier");
	}

	public String getSignParts() {
		return getStr(sign, "sig_parts");
	}

	public String getSignStoreType() {
		return getStr(sign, "sig_storetype");
	}

	public String getSignAlias() {
		return getStr(sign, "sig_alias");
	}

	public String getSignPW() {
		return getStr(sign, "sig_pw");
	}

	public String getSignStorePW() {
		return getStr(sign, "sig_store_pw");
	}

	public String getSignKeyStore() {
		return getStr(sign, "sig_keystore");
	}

}
