/*
 * Turns a receiving-side security configuration read from JSON into a map of template values. The
 * constructor sets PREFIX to "R_" and then calls init. createConfig collects the user-token,
 * encryption and signature settings. addPrefix then renames every key with that prefix.
 */
package com.evvalio.bpms.cc.connector.ws;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SecRecConf extends SecConf{
	public SecRecConf(JSONObject jo){//for  json config init
		super();
		PREFIX="R_";
		this.init(jo);
	}
	public Map<String,Object> createConfig(String id){
		Map<String,Object> macroLibraries = new HashMap<String,Object>();
		// Flags become "checked" or an empty string for checkbox state; e.g. an enabled digest
		// gives ut_digest = "checked", returned as R_ut_digest.
		macroLibraries.put("useUT", this.isUserNameToke()?"checked":"");
		macroLibraries.put("ut_userName",this.getUTName());
		macroLibraries.put("ut_pw", this.getUTPW());
		macroLibraries.put("ut_cb", this.getUTCB());
		macroLibraries.put("ut_digest", this.isUTDigest()?"checked":"");
		macroLibraries.put("ut_digest_diy", this.isUTDigestDiy()?"checked":"");
		
		macroLibraries.put("useX509", this.isX509Encrypt()?"checked":"");
		// Key identifier and store type go through helpers that receive the field name along with
		// the stored value.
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
		return this.addPrefix(macroLibraries);
	}
	
	
	
	/**
	 * Copies each entry into a new map under PREFIX plus the key, then clears the input map, so a
	 * caller must not reuse the map it passed in.
	 */
	private Map<String,Object> addPrefix(Map<String,Object>  h){
		Map<String,Object> macroLibraries = new HashMap<String,Object>();
		Iterator it=h.keySet().iterator();
		Object k;
		while(it.hasNext()){
			k=it.next();
			macroLibraries.put(PREFIX+k, h.get(k));
		}
		h.clear();
		return macroLibraries;
	}
	
}
