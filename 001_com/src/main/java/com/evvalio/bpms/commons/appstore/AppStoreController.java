/*
 * Maps three console actions for app-store sign-in: a service check, an explicit login with uid
 * and pwd, and an automatic login that passes no credentials. Each one builds a new
 * AppStoreLoginWeb for the caller and returns its string result.
 */
package com.evvalio.bpms.commons.appstore;

import com.evvalio.bpms.commons.appstore.web.AppStoreLoginWeb;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;

@Controller
public class AppStoreController {

	@Mapping("CONSOLE_APPSTORE_SERVICE")
	public String appStoreService(UserContext me) {
		AppStoreLoginWeb loginWeb = new AppStoreLoginWeb(me);
		return loginWeb.checkService();
	}
	
	@Mapping("CONSOLE_APPSTORE_LOGIN")
	public String appSotreLogin(UserContext me,String uid, String pwd ) {
		AppStoreLoginWeb loginWeb = new AppStoreLoginWeb(me);
		return loginWeb.userLogin(uid, pwd);
	}
	
	@Mapping("CONSOLE_APPSTORE_LOGIN_AUTO")
	public String appStoreLoginAuto(UserContext me) {
		AppStoreLoginWeb loginWeb = new AppStoreLoginWeb(me);
		return loginWeb.userLogin();
	}
}
