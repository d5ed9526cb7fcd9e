/*
 * Turns a sending-side security configuration read from JSON into an unprefixed map of template
 * values. Besides the user-token, encryption and signature settings, it adds Timestamp and HTTP
 * Basic entries. These are read from the inherited timestamp and hb sections through getStr and
 * getBool.
 */
package com.evvalio.bpms.cc.connector.ws;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class SecSendConf extends SecConf{
	public SecSendConf(JSONObject jo){
		super();
		this.init(jo);
	}


	
	public Map<String,Object> createConfig(String id){
		Map<String,Object> macroLibraries = new HashMap<String,Object>();
		macroLibraries.put("useUT", this.isUserNameToke()?"checked":"");
		macroLibraries.put("ut_userName",this.getUTName());
		macroLibraries.put("ut_pw", this.getUTPW());
		macroLibraries.put("ut_digest", this.isUTDigest()?"checked":"");
		macroLibraries.put("useX509", this.isX509Encrypt()?"checked":"");
		macroLibraries.put("enc_keyIdentifier", this.getKeyIdentifier("enc_keyIdentifier",this.getEncKeyId()));
		macroLibraries.put("enc_parts", this.getEncParts());
		macroLibraries.put("enc_storetype", this.getKeyStoreType("enc_storetype",this.getEncStoreType()));
		macroLibraries.put("enc_alias", this.getEncAlias());
		macroLibraries.put("enc_store_pw", this.getEncStorePW());
		macroLibraries.put("enc_truststore", this.getTruststore(id));
		
		
		macroLibraries.put("useX509Sign", this.isX509Sign() ?"checked":"");
		macroLibraries.put("sig_keyIdentifier", this.getKeyIdentifier("sig_keyIdentifier",this.getSignKeyId()));
		macroLibraries.put("sig_parts", this.getSignParts());
		macroLibraries.put("sig_storetype", this.getKeyStoreType("sig_storetype",this.getSignStoreType()));
		macroLibraries.put("sig_alias", this.getSignAlias());
		macroLibraries.put("sig_pw", this.getSignPW());
		macroLibraries.put("sig_store_pw", this.getSignStorePW());
		macroLibraries.put("sig_keystore", this.getKeyStore(id));
		// Unlike the other flags, useTimestamp is stored as a Boolean rather than as "checked" or
		// an empty string.
		macroLibraries.put("useTimestamp", this.isUseTimestamp());
		macroLibraries.put("timeToLive", this.getTime2Live());
		macroLibraries.put("useHB", this.isUseHttpBasic()?"checked":"");
		macroLibraries.put("hb_userName", this.getHBUser());
		macroLibraries.put("hb_pw",this.getHBPw());

		// No prefix is added to these keys, unlike the receiving-side map.
		return macroLibraries;
	}
	
	public String getHBUser() {
		return this.getStr(hb, "hb_userName");
	}

	public  String getHBPw() {
		return this.getStr(hb, "hb_pw");
	}

	/**
	 * The HTTP Basic flag, user name and password all come from the hb section.
	 */
	public boolean isUseHttpBasic() {
		return this.getBool(hb, "useHB");
	}
	
	public boolean isUseTimestamp() {
		return this.getBool(timestamp, "useTimestamp");
	}
	
	/**
	 * Falls back to "300" when timeToLive is null or empty; e.g. a stored "60" is returned
	 * unchanged, while an empty value gives "300".
	 */
	public  String getTime2Live() {
		String ttl =  this.getStr(timestamp, "timeToLive");
		return ((ttl==null||"".equals(ttl))?"300":ttl);
	}
}
