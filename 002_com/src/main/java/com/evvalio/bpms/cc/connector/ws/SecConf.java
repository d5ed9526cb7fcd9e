/*
 * Abstract base for the web-service security settings form. init splits a JSON array stored under
 * PREFIX+sec into five positional sections: username token, encryption, signature, timestamp and
 * HTTP basic. The typed getters read single keys from these sections and fall back to false or the
 * empty string when a section or key is absent. Other helpers build HTML fragments (select lists
 * and upload or remove links) whose ids and names carry PREFIX. Subclasses set PREFIX before
 * calling init and implement createConfig to turn these values into a map for a page template.
 */
package com.evvalio.bpms.cc.connector.ws;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public abstract class SecConf {
	
	JSONObject ut;
	
	JSONObject enc;

	JSONObject sign;
	
	JSONObject timestamp;
	
	JSONObject hb;
	
	/**
	 * Prefix for both the sec array key read in init and every generated HTML id and name; it is
	 * empty here, so a subclass must set it before init runs.
	 */
	String PREFIX = "";

	public abstract Map<String, Object> createConfig(String id);

	/**
	 * Sections are taken by position, so the array order is the contract: with three elements, ut,
	 * enc and sign are set and timestamp and hb stay null. If jo is null or lacks the key, no
	 * field is assigned and the getters return their defaults.
	 */
	void init(JSONObject jo) {
		if(jo!=null && jo.containsKey(this.PREFIX+"sec")){
			JSONArray sec = jo.getJSONArray(this.PREFIX+"sec");
			int s = sec.size();
			ut = (s>0)?sec.getJSONObject(0):null;
			enc = (s>1)?sec.getJSONObject(1):null;
			sign = (s>2)?sec.getJSONObject(2):null;
			timestamp = (s>3)?sec.getJSONObject(3):null;
			hb = (s>4)?sec.getJSONObject(4):null;
		}
	}

	/**
	 * When the stored value def is non-empty, it is emitted as the first option so the browser
	 * shows it selected, followed by an empty prompt and the three fixed identifier types.
	 */
	public String getKeyIdentifier(String id, String def) {
		StringBuffer sb = new StringBuffer();
		sb.append("<select class='awsui-select' id ='" + PREFIX + id + "' name = '" + PREFIX + id + "' value = '" + (def == null ? "" : def) + "'>");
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

	public String getKeyStoreType(String id, String def) {
		StringBuffer sb = new StringBuffer();
		sb.append("<select class='awsui-select' id ='" + PREFIX + id + "' name = '" + PREFIX + id + "' value = '" + (def == null ? "" : def) + "'>");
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
	 * When a signature keystore name is stored, emits a hidden field carrying it, plus the name
	 * and a remove link; otherwise emits only an upload link. The second script argument is false
	 * here and true in getTruststore.
	 */
	public String getKeyStore(String id) {
		String keystore = "";
		if (!("".equals(getSignKeyStore()))) {
			keystore += "<input type ='hidden' id = '" + PREFIX + "sig_keystore" + "' name = '" + PREFIX + "sig_keystore" + "' value = '" + getSignKeyStore() + "'>" + getSignKeyStore() + "&nbsp;&nbsp;<a href = '#' onclick =\"remove('" + id + "',false,'" + PREFIX + "');\">删除</a>";
		} else {
			keystore += "<a href ='#' onclick =\"upload('" + id + "',false,'" + PREFIX + "');return false;\">上传</a>";
		}
		return keystore;
	}

	public String getTruststore(String id) {
		String trust = "";
		if (!("".equals(getEncTrustStore()))) {
			trust += "<input type ='hidden' id = '" + PREFIX + "enc_truststore" + "' name = '" + PREFIX + "enc_truststore" + "' value = '" + getEncTrustStore() + "'>" + getEncTrustStore() + "&nbsp;&nbsp;<a href = '#' onclick =\"remove('" + id + "',true,'" + PREFIX + "');\">删除</a>";
		} else {
			trust += "<a href ='#' onclick =\"upload('" + id + "',true,'" + PREFIX + "');return false;\">上传</a>";
		}
		return trust;
	}

	/**
	 * True only when the section exists, holds the key and its value reads as true; a null section
	 * counts as false.
	 */
	boolean getBool(JSONObject j, String key) {
		if (j != null && j.containsKey(key) && j.getBoolean(key)) {
			return true;
		}
		return false;
	}
	
	String getStr(JSONObject j, String key) {
		if (j != null && j.containsKey(key)) {
			return j.getString(key);
		}
		return "";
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
