/*
 * Builds a JNDI environment from an ldap model's properties and opens an InitialLdapContext with
 * it. fromInner hands each binding a new context. test() opens one, reads the root entry and
 * closes it. Both go through getEnvironment, so a setting that works in test works for bindings.
 */
package com.evvalio.bpms.cc.connector.ldap;

import com.evvalio.bpms.cc.CCUtil;
import com.evvalio.bpms.cc.connector.HandlerAbst;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONObject;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;

/**
 * Opens a JNDI/LDAP context from the java.naming.* settings of an ldap model. Every binding gets a
 * context of its own, which the caller closes.
 */
public class LDAPHandler extends HandlerAbst {

	private static LDAPHandler handler = new LDAPHandler();

	private LDAPHandler() {
	}

	public static LDAPHandler getInstance() {
		return handler;
	}

	@Override
	protected Object fromInner(CCModel model) throws NamingException {
		return new InitialLdapContext(getEnvironment(model), null);
	}

	/**
	 * Every non-empty java.naming.* property, @-formulas resolved; diyData entries are added as
	 * further environment entries. Without a factory the JDK LDAP provider is used.
	 */
	private Hashtable<String, String> getEnvironment(CCModel model) {
		Hashtable<String, String> env = new Hashtable<String, String>();
		JSONObject jo = JSONObject.parseObject(model.getProperties());
		for (String key : jo.keySet()) {
			// The host and port keys are skipped here because they are not environment entries;
			// they are used below only to build the provider URL.
			if (key.startsWith("java.naming.") && !LDAPProfile.PORT.equals(key) && !LDAPProfile.HOST.equals(key)) {
				String v = jo.getString(key);
				if (!UtilString.isEmpty(v)) {
					env.put(key, CCUtil.getAt(model, v));
				}
			}
		}
		// Defaults are filled in only after the copy, so a factory set in the model wins.
		if (!env.containsKey(Context.INITIAL_CONTEXT_FACTORY)) {
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		}
		if (!env.containsKey(Context.PROVIDER_URL)) {
			String host = jo.getString(LDAPProfile.HOST);
			String port = jo.getString(LDAPProfile.PORT);
			if (!UtilString.isEmpty(host)) {
				env.put(Context.PROVIDER_URL, "ldap://" + host + (UtilString.isEmpty(port) ? "" : ":" + port));
			}
		}
		// A principal without an authentication kind gets "simple", so a bind with user and
		// password is attempted.
		if (env.containsKey(Context.SECURITY_PRINCIPAL) && !env.containsKey(Context.SECURITY_AUTHENTICATION)) {
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
		}
		// 10-second connect timeout of the JDK LDAP provider.
		env.put("com.sun.jndi.ldap.connect.timeout", "10000");
		Map<String, String> diy = CCUtil.getDiyData(model);
		// Added last, so a diyData entry replaces any value above, the timeout included.
		env.putAll(diy);
		return env;
	}

	@Override
	public boolean test(String id, String properties) throws Exception {
		CCModel model = new CCModel();
		model.setProperties(properties);
		InitialLdapContext ctx = new InitialLdapContext(getEnvironment(model), null);
		try {
			// Reading the attributes of the empty name makes a round trip to the server; a failure
			// throws and is not turned into false.
			ctx.getAttributes("");
			return true;
		} finally {
			ctx.close();
		}
	}
}
