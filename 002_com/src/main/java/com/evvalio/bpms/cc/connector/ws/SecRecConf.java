/*
 * Fills the settings form for the R_ side. The constructor sets PREFIX to R_ before init, so the
 * section array is read from R_sec. createConfig turns the username-token, encryption and
 * signature sections into template values and renames every key with the prefix; the timestamp and
 * HTTP basic sections are not used here.
 */
package com.evvalio.bpms.cc.connector.ws;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SecRecConf extends SecConf {

	public SecRecConf(JSONObject jo) {
		this.PREFIX = "R_";
		init(jo);
	}

	@Override
	public Map<String, Object> createConfig(String id) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		// Boolean settings become checked or the empty string so they can be dropped into a
		// checkbox tag; key identifiers, store types and stores become prebuilt HTML.
		macroLibraries.put("useUT", isUserNameToke() ? "checked" : "");
		macroLibraries.put("ut_userName", getUTName());
		macroLibraries.put("ut_pw", getUTPW());
		macroLibraries.put("ut_cb", getUTCB());
		macroLibraries.put("ut_digest", isUTDigest() ? "checked" : "");
		macroLibraries.put("ut_digest_diy", isUTDigestDiy() ? "checked" : "");

		macroLibraries.put("useX509", isX509Encrypt() ? "checked" : "");
		macroLibraries.put("enc_keyIdentifier", getKeyIdentifier("enc_keyIdentifier", getEncKeyId()));
		macroLibraries.put("enc_parts", getEncParts());
		macroLibraries.put("enc_storetype", getKeyStoreType("enc_storetype", getEncStoreType()));
		macroLibraries.put("enc_alias", getEncAlias());
		macroLibraries.put("enc_store_pw", getEncStorePW());
		macroLibraries.put("enc_truststore", getTruststore(id));
		macroLibraries.put("useX509Sign", isX509Sign() ? "checked" : "");
		macroLibraries.put("sig_keyIdentifier", getKeyIdentifier("sig_keyIdentifier", getSignKeyId()));
		macroLibraries.put("sig_parts", getSignParts());
		macroLibraries.put("sig_storetype", getKeyStoreType("sig_storetype", getSignStoreType()));
		macroLibraries.put("sig_alias", getSignAlias());
		macroLibraries.put("sig_pw", getSignPW()); 
		macroLibraries.put("sig_store_pw", getSignStorePW());
		macroLibraries.put("sig_keystore", getKeyStore(id));
		return addPrefix(macroLibraries);
	}
	
	/**
	 * Copies each entry under PREFIX plus its key (e.g. useUT becomes R_useUT), then clears the
	 * input map, so the caller must use only the returned map.
	 */
	private Map<String,Object> addPrefix(Map<String,Object> h){
		Map<String,Object> macroLibraries = new HashMap<String, Object>();
        Iterator it = h.keySet().iterator();
        while(it.hasNext()){
        	Object k = it.next();
        	macroLibraries.put(PREFIX + k, h.get(k));
        }
        h.clear();
        return macroLibraries;
	}

}
