/*
 * Filters login bridge models into a result map keyed by their integer id; a title matches when it
 * contains findKey ignoring case, and matches are added only when owner is "admin".
 */
package com.evvalio.bpms.cc.loginbridge.search;

import com.evvalio.bpms.cc.loginbridge.model.LoginBridgeModel;

import java.util.HashMap;
import java.util.Map;

public class LoginBridgeSearch {
	public static void getSearchResult(String findKey, HashMap result, String owner){
		Map  list = new HashMap();
		LoginBridgeModel model;
		for (int i = 0; i < list.size(); i++) {
			model  = (LoginBridgeModel)list.get(i); 
			// Both sides are upper-cased first, so findKey "mail" matches the title "Webmail
			// Login".
			if(model._title.toUpperCase().indexOf(findKey.toUpperCase()) > -1 ){
				//仅管理员拥有检索
				if(owner.equals("admin"))
					result.put(Integer.valueOf(model._id), model);
			}
		}
	}
}
