/*
 * Checks the HTTP Basic credentials of a caller of a published service against the system identity
 * models in the CC cache. The header is decoded and split into id and password, which are then
 * compared with each candidate identity whose policy is in effect.
 */
package com.evvalio.bpms.api;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.evvalio.bpms.cc.CCUtil;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.connector.ws.SysIdUtil;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.util.UtilString;

/**
 * Checks of the callers of the published services
 */
public class Utils {

	private static final String BASIC = "Basic ";

	/**
	 * Checks an HTTP Basic Authorization header against the system identities (CC models of type
	 * sysidentity) that may call the service: the identities of certIds, or all identities if
	 * certIds is empty. Only identities whose policy is in effect count.
	 *
	 * @param authorization the header, "Basic " and the base64 of "sysId:password"
	 * @param certIds ids of the CC models of the identities, or null
	 * @return true if the header names an identity with its password
	 */
	public static boolean checkedBasic(String authorization, JSONArray certIds) {
		// The "Basic " prefix is matched without regard to case, so a header starting with "basic
		// " is accepted too.
		if (UtilString.isEmpty(authorization) || !authorization.regionMatches(true, 0, BASIC, 0, BASIC.length())) {
			return false;
		}
		String decoded;
		try {
			// A header whose base64 part cannot be decoded ends in false, not in an exception.
			decoded = new String(java.util.Base64.getDecoder().decode(authorization.substring(BASIC.length()).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return false;
		}
		int colon = decoded.indexOf(':');
		// colon <= 0 rejects both a missing colon and an empty id. The password is everything
		// after the first colon, so "app:se:cret" gives id "app" and password "se:cret".
		if (colon <= 0) {
			return false;
		}
		String user = decoded.substring(0, colon);
		String pass = decoded.substring(colon + 1);
		Iterator<CCModel> ids;
		// When certIds is given, only those models are tried and unknown ids are skipped. If none
		// is found the list is empty and the result is false; there is no fallback to all
		// identities.
		if (certIds != null && certIds.size() > 0) {
			List<CCModel> list = new ArrayList<CCModel>();
			for (int i = 0; i < certIds.size(); i++) {
				CCModel cc = CCCache.getInstance().getModel(certIds.getString(i));
				if (cc != null) {
					list.add(cc);
				}
			}
			ids = list.iterator();
		} else {
			ids = CCCache.getInstance().getListByType2("sysidentity");
		}
		while (ids.hasNext()) {
			CCModel cc = ids.next();
			// Identities whose policy is not in effect are skipped before any comparison.
			if (!CCUtil.isPolicyEffect(cc)) {
				continue;
			}
			SysIdUtil util = new SysIdUtil(cc);
			// Both values must match exactly, as SysIdUtil reads them, and the first identity that
			// matches ends the search with true.
			if (user.equals(util.getSysId()) && pass.equals(util.getPass())) {
				return true;
			}
		}
		return false;
	}
}
