/*
 * Supplies passwords to WS-Security callbacks by matching each callback's identifier against the
 * configured system identities. handle loads the connector model for id and returns without
 * setting anything if that model has no policy. Otherwise it walks every sysidentity model, trying
 * its sysId with its password and then its alias with its key password, and stops at the first
 * match.
 */
package com.evvalio.bpms.cc.connector.ws;

import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.server.ws.ProxyInvoker;
import com.evvalio.bpms.util.UtilString;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.ws.security.WSPasswordCallback;

/**
 * 登陆权限控制
 */
public class UTPasswordCallback implements CallbackHandler {
	
	private String id;
	
	private boolean isIn;
	
	public UTPasswordCallback(String id,boolean in){
		this.id = id;
		this.isIn = in;
	}

	/**
	 * 入站时，匹配到的系统标识以 cc.id\标识 的格式记录为 cc.ws.sysId
	 */
	@Override
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		CCModel ccModel = CCCache.getInstance().get(id);

		WSConfUtil conf = new WSConfUtil(ccModel);

		PolicyUtil policy = conf.getPolicyUtil();
		if (null == policy) {
			return;
		}
		Map<Integer, CCModel> all = CCCache.getInstance().getListByType("sysidentity");
		Iterator iterator = all.values().iterator();
		while (iterator.hasNext()) {
			CCModel cc = (CCModel) iterator.next();
			SysIdUtil util = new SysIdUtil(cc);

			// A match on sysId ends the search before the alias of the same identity is tried, and
			// the break keeps a later identity from overwriting the password.
			if (setPass(callbacks, util.getSysId(), util.getPass())) {
				if (isIn) {
					ProxyInvoker.set("cc.ws.sysId", cc.getId() + "\\" + util.getSysId());
				}
				break ;
			}
			
			if (setPass(callbacks, util.getAlias(), util.getKeyPass())) {
				if (isIn) {
					ProxyInvoker.set("cc.ws.sysId", cc.getId() + "\\" + util.getAlias());
				}
				break ;
			}
			
		}
	}

	/**
	 * Sets the password on the first callback whose identifier equals user and returns true. An
	 * empty user never matches, and every callback is cast to WSPasswordCallback.
	 */
	private boolean setPass(Callback[] callbacks, String user, String pass) {
		for (int i = 0; i < callbacks.length; i++) {
			WSPasswordCallback pc = (WSPasswordCallback) callbacks[i];
			String sysId = pc.getIdentifier();
			if (!UtilString.isEmpty(user) && user.equals(sysId)) {
				pc.setPassword(pass);
				return true;
			}

		}
		return false;
	}

}
