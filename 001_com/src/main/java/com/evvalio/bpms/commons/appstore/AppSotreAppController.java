/*
 * Exposes app-store console actions as mapped request handlers. Each handler builds a fresh
 * AppStoreAppWeb around the caller's UserContext, passes its arguments straight to one method of
 * it, and returns that method's string unchanged. Nothing is kept between requests, so paging,
 * filtering, upgrade checks and download tracking all happen in the web class.
 */
package com.evvalio.bpms.commons.appstore;

import com.evvalio.bpms.commons.appstore.web.AppStoreAppWeb;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;

@Controller
public class AppSotreAppController {
    
    /**
     * Initial listing for one store, paged by page and size, with isSolution forwarded as a
     * string.
     */
    @Mapping("CONSOLE_APPSTORE_APPINIT")
    public String appStoreInitMsg(UserContext me, String storeSid, String appstoreAgree,String isSolution, int page, int size){
        
        AppStoreAppWeb appWeb = new AppStoreAppWeb(me);
        return appWeb.appMsgInit(storeSid, isSolution, page, size);
    }
    
    /**
     * appJson is passed through unparsed; any decoding of it happens in getAppsNeedUpgrade.
     */
    @Mapping("CONSOLE_APPSTORE_CHECKAPPSNEEDUPGRADE")
    public String appStoreGetAppsNeedUpgrade(UserContext me, String storeSid, String isSolution, String appJson){
        
        AppStoreAppWeb appWeb = new AppStoreAppWeb(me);
        return appWeb.getAppsNeedUpgrade(storeSid, isSolution, appJson);
    }
    
    
    
    /**
     * The tag, keyword and category searches share the page and size pair and the isCheckUpdate
     * flag, each forwarded as is.
     */
    @Mapping("CONSOLE_APPSTORE_TAGAPP")
    public String getAppsByTag(UserContext me, String storeSid,String tag, String isSolution, int page, int size, boolean isCheckUpdate){
        
        AppStoreAppWeb appWeb = new AppStoreAppWeb(me);
        return appWeb.getAppByTag(storeSid, tag, isSolution, page, size, isCheckUpdate);
    }
    
    /**
     * Adds where and sort to the keyword search; both go to the web layer as raw strings in that
     * order.
     */
    @Mapping("CONSOLE_APPSTORE_KEYWORDAPP")
    public String getAppsByKeyword(UserContext me, String storeSid, String keyword, String isSolution, String where, String sort, int page, int size, boolean isCheckUpdate){
             
        AppStoreAppWeb appWeb = new AppStoreAppWeb(me);
        return appWeb.getAppByKeyword(storeSid, keyword, isSolution, where, sort, page, size, isCheckUpdate);
    }
    
    /**
     * Needs only storeSid besides the user, since categories are listed per store rather than per
     * search.
     */
    @Mapping("CONSOLE_APPSTORE_CATEGORYS")
    public String getAppCategorys(UserContext me, String storeSid){
        me.getSessionId();
        AppStoreAppWeb appWeb = new AppStoreAppWeb(me);
        return appWeb.getAppCategorys(storeSid);
    }
    
    /**
     * categoryType and categoryId are forwarded together, followed by the same filter, sort and
     * paging arguments as the keyword search.
     */
    @Mapping("CONSOLE_APPSTORE_CATEGORYAPP")
    public String getAppByCategory(UserContext me, String storeSid, String categoryType, String categoryId, String isSolution, String where, String sort, int page, int size, boolean isCheckUpdate){
            
        AppStoreAppWeb appWeb = new AppStoreAppWeb(me);
        return appWeb.getAppByCategory(storeSid, categoryType, categoryId, isSolution, where, sort, page, size, isCheckUpdate);
    }
    
    /**
     * optType is passed through unchanged and interpreted by downAppAndOperate, not here.
     */
    @Mapping("CONSOLE_APPSTORE_DOWNAPPANDOPERATE")
    public String downAppAndOperate(UserContext me, String storeSid, String productId, String optType){
            
        AppStoreAppWeb appWeb = new AppStoreAppWeb(me);
        return appWeb.downAppAndOperate(storeSid, productId, optType);
    }
    
    /**
     * Takes no arguments besides the user, so whatever it reports comes from state held outside
     * this controller.
     */
    @Mapping("CONSOLE_APPSTORE_SACNAPPDOWNOPERATE")
    public String sacnAppDownOperate(UserContext me){
        
        AppStoreAppWeb appWeb = new AppStoreAppWeb(me);
        return appWeb.sacnAppDownOperate();
    }
    
    /**
     * Cancels by productId alone, without a storeSid.
     */
    @Mapping("CONSOLE_APPSTORE_CANCELAPPLOAD")
    public String cancelAppLoad(UserContext me, String productId){
        
        AppStoreAppWeb appWeb = new AppStoreAppWeb(me);
        return appWeb.cancelAppLoad(productId);
    }
    
    /**
     * The solution-package handlers follow the single-app pattern: list packages, list the apps in
     * one package, install, scan and cancel.
     */
    @Mapping("CONSOLE_APPSTORE_SOLUTIONPACKAGE")
	public String getAllSolutionPackages(UserContext me, String storeSid,
			String packageName, String isSolution) {

		AppStoreAppWeb web = new AppStoreAppWeb(me);
		return web.getAllSolutionPackages(storeSid, packageName, isSolution);
	}
    
    @Mapping("CONSOLE_APPSTORE_SOLUTIONPACKAGE_GETAPPS")
	public String getAllAppsBySolutionPackage(UserContext me, String spId,
			String appList, String isSolution) {

		AppStoreAppWeb web = new AppStoreAppWeb(me);
		return web.getAllAppsBySolutionPackage(spId, appList, isSolution);
	}
    
    /**
     * appList travels with spId here and in the cancel handler below, as an unparsed string.
     */
    @Mapping("CONSOLE_APPSTORE_SOLUTIONPACKAGE_INSTALL")
	public String installSolutionPackage(UserContext me, String storeSid,
			String spId, String appList) {
	
		AppStoreAppWeb web = new AppStoreAppWeb(me);
		return web.installSolutionPackage(storeSid, spId, appList);
	}
    
    @Mapping("CONSOLE_APPSTORE_SACNSPDOWNOPERATE")
	public String sacnSpDownOperate(UserContext me) {
    	
		AppStoreAppWeb appWeb = new AppStoreAppWeb(me);
		return appWeb.sacnSpDownOperate();
	}
    
    @Mapping("CONSOLE_APPSTORE_CANCELPACKAGELOAD")
	public String cancelPackageLoad(UserContext me, String spId, String appList) {
		
		AppStoreAppWeb appWeb = new AppStoreAppWeb(me);
		return appWeb.cancelPackageLoad(spId,appList);
	}
}
