/*
 * Maps navigation console and client commands to handlers that read request parameters, fill
 * system, directory and function models, and pass the work to DesignNavigationWeb or
 * FunctionDeployWeb. Each handler creates a fresh helper bound to the calling UserContext and
 * returns that helper's string result. The three save handlers follow one pattern. They start from
 * the cached model when an id is given, or a new model otherwise, then copy the form fields onto
 * it and merge sidebarWidth into its ext2 JSON where that applies. When the requested order index
 * differs from the stored one, they give the old index to whichever sibling holds the new one
 * before saving. The form-open handlers turn a missing id into "0" and pass that as the new-object
 * flag.
 */
package com.evvalio.bpms.commons.portal.navigation;

import com.evvalio.bpms.commons.portal.navigation.cache.NavigationDirectoryCache;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationFunctionCache;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationSystemCache;
import com.evvalio.bpms.commons.portal.navigation.dao.NavigationDaoFactory;
import com.evvalio.bpms.commons.portal.navigation.model.impl.NavigationDirectoryModelImpl;
import com.evvalio.bpms.commons.portal.navigation.model.impl.NavigationFunctionModelImpl;
import com.evvalio.bpms.commons.portal.navigation.model.impl.NavigationSystemModelImpl;
import com.evvalio.bpms.commons.portal.navigation.web.DesignNavigationWeb;
import com.evvalio.bpms.commons.portal.navigation.web.FunctionDeployWeb;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.server.conf.ConfigConst;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

@Controller
public class NavigationController {

    /**
     * functionName arrives URL-encoded and is decoded as UTF-8, so "My%20Menu" becomes "My Menu".
     * If decoding throws, the name stays unset and the page is still built.
     */
    @Mapping("CONSOLE_COMMON_NAVIGATION_DESIGN_DEPLOY_OPEN")
    public String Navigation_Design_Deploy_Open(UserContext me, String url, String functionName) {
        FunctionDeployWeb web = new FunctionDeployWeb(me);
        NavigationFunctionModelImpl model = new NavigationFunctionModelImpl();
        model.setLinkUrl(url);
        try {
            model.setFunctionName(URLDecoder.decode(functionName, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return web.getWeb(model);
    }

    /**
     * Client entry point that reuses the console handler unchanged.
     */
    @Mapping("CLIENT_COMMON_NAVIGATION_DESIGN_DEPLOY_OPEN")
    public String Navigation_Design_Deploy_Open_Client(UserContext me, String url, String functionName) {
        return Navigation_Design_Deploy_Open(me, url, functionName);
    }

    /**
     * Returns the menu that FunctionDeployWeb builds for the given systemId.
     */
    @Mapping("CLIENT_COMMON_NAVIGATION_DESIGN_DEPLOY_DIRECTORYOFSYS_HTML")
    public String Navigation_Design_Deploy_DirectoryOfSys(UserContext me, String systemId) {
        FunctionDeployWeb web = new FunctionDeployWeb(me);
        return web.getMenuBySystemId(systemId);
    }

    /**
     * Builds a function model from the deploy form and hands it to deploy, together with the
     * isCreateSys and isCreateDir flags read from the request.
     */
    @Mapping("CLIENT_COMMON_NAVIGATION_DESIGN_DEPLOY_SAVE")
    public String Navigation_Design_Deploy_Save(UserContext me, RequestParams params) {
        FunctionDeployWeb web = new FunctionDeployWeb(me);
        NavigationFunctionModelImpl model = new NavigationFunctionModelImpl();
        params.get("systemId");
        model.setDirectoryId(params.get("directoryId"));
        model.setId(params.get("functionId"));
        model.setLinkUrl(params.get("functionUrl"));
        model.setLinkTarget(params.get("workTarget"));
        model.setFunctionName(params.get("functionName"));
        // A missing navDesc is stored as an empty string, not null.
        model.setNavDesc(params.get("navDesc") == null ? "" : params.get("navDesc"));
        model.setIcon16(params.get("navIcon"));
        boolean isCreateSys = params.getBoolean("isCreateSys");
        boolean isCreateDir = params.getBoolean("isCreateDir");
        return web.deploy(model, isCreateSys, isCreateDir);
    }

    @Mapping("CONSOLE_P_NAV_MAIN_PAGE")
    public String getMainDesignConsole(UserContext me, RequestParams params) {
        DesignNavigationWeb web = new DesignNavigationWeb(me);
        return web.getMainDesignConsole();
    }

    /**
     * Passes the tid parameter unchanged to getGridData.
     */
    @Mapping("CONSOLE_P_NAV_REQUEST_GRIDDATA")
    public String getGridData(UserContext me, RequestParams params) {
        DesignNavigationWeb web = new DesignNavigationWeb(me);
        String tid = params.get("tid");
        return web.getGridData(tid);
    }

    @Mapping("CONSOLE_P_NAV_EXPORT_NAVS")
    public String exportNavs(UserContext me) {
        DesignNavigationWeb web = new DesignNavigationWeb(me);
        return web.exportNavs();
    }

    @Mapping("CONSOLE_P_NAV_DESIGN_SYSTEM_OPEN")
    public String getForm(UserContext me, RequestParams params) {
        DesignNavigationWeb web = new DesignNavigationWeb(me);
        String systemId = params.get("systemId");
        // An absent or empty systemId becomes "0", which also sets the last argument. No id gives
        // getForm("0", false, true), while systemId "12" gives getForm("12", false, false).
        if (systemId == null || systemId.equals("")) {
            systemId = "0";
        }
        return web.getForm(systemId, false, "0".equals(systemId));
    }

    @Mapping("CONSOLE_P_NAV_DESIGN_DIRECTORY_OPEN")
    public String getDirectoryForm(UserContext me, RequestParams params) {
        DesignNavigationWeb web = new DesignNavigationWeb(me);
        String systemId = params.get("systemId");
        String directoryId = params.get("directoryId");
        // Same "0" rule as the system form, applied to directoryId; systemId is passed through as
        // received, even if null.
        if (directoryId == null || directoryId.equals("")) {
            directoryId = "0";
        }
        return web.getForm(systemId, directoryId, false, "0".equals(directoryId));
    }

    @Mapping("CONSOLE_P_NAV_DESIGN_FUNCTION_OPEN")
    public String getFunctionForm(UserContext me, RequestParams params) {
        DesignNavigationWeb web = new DesignNavigationWeb(me);
        String systemId = params.get("systemId");
        String directoryId = params.get("directoryId");
        String functionId = params.get("functionId");
        // Same "0" rule, applied to functionId; systemId and directoryId are passed through as
        // received.
        if (functionId == null || functionId.equals("")) {
            functionId = "0";
        }
        return web.getForm(systemId, directoryId, functionId, false, "0".equals(functionId));
    }

    @Mapping("CONSOLE_P_NAV_DESIGN_FUNCTION_SAVE")
    public String saveNavigationFunction(UserContext me, RequestParams params) {
        DesignNavigationWeb web = new DesignNavigationWeb(me);
        String id = params.get("functionId");
        // A non-empty functionId loads the existing model from NavigationFunctionCache, and each
        // field below is then overwritten from the form.
        NavigationFunctionModelImpl model = UtilString.isEmpty(id) ? new NavigationFunctionModelImpl()
                : (NavigationFunctionModelImpl) NavigationFunctionCache.getModel(id);
        model.setDirectoryId(params.get("directoryId"));
        model.setId(params.get("functionId"));
        model.setLinkUrl(params.get("functionUrl"));
        model.setLinkTarget(params.get("workTarget"));
        model.setActivity("1".equals(params.get("isActivity")));
        model.setFunctionName(params.get("functionName"));
        model.setNavDesc(params.get("navDesc"));
        model.setIcon16(params.get("icon16"));
        model.setIcon64(params.get("icon64"));
        model.setIcon96(params.get("icon96"));
        String sidebarWidth = params.get("sidebarWidth");
        String ext2Str = model.getExt2();
        // Only the sidebarWidth key in ext2 is replaced and other stored keys are kept, so {"a":1}
        // becomes {"a":1,"sidebarWidth":"240"}. If parsing the stored text throws, the exception
        // is caught and ext2 keeps its old value.
        try {
            JSONObject ext2;
            if (UtilString.isEmpty(ext2Str)) {
                ext2 = new JSONObject();
            } else {
                ext2 = JSONObject.parseObject(ext2Str);
            }
            ext2.put("sidebarWidth", sidebarWidth);
            model.setExt2(ext2.toString());
        } catch (Exception e) {
        }
        String appId = params.get("appid");
        model.setAppId(appId == null ? "" : appId);
        model.setNotifier(params.get("notifier"));
        // Unlike the directory and system saves, there is no default of 0 here, so a missing or
        // non-numeric orderIndex makes Integer.valueOf throw NumberFormatException.
        int orderIndex = Integer.valueOf(params.get("orderIndex"));// 传入的

        int initOrderIndex = model.getOrderIndex();// 原始

        // Example: moving a function from position 2 to position 5 finds the sibling at 5 in the
        // same directory, sets it to 2 and saves it, then sets this model to 5. If no sibling is
        // at 5, only this model moves.
        if (orderIndex != initOrderIndex) { // 序号发生更改，该变另一个
            NavigationFunctionModelImpl modelSql = NavigationDaoFactory
                    .createNavigationFunction().queryBy("ORDERINDEX=? AND DIRECTORYID=?", orderIndex,
                            model.getDirectoryId());
            if (modelSql != null) {
                // The database query only finds which sibling holds the position; the object that
                // is changed and saved is the cached model for that id.
                NavigationFunctionModelImpl modelCache = (NavigationFunctionModelImpl) NavigationFunctionCache
                        .getModel(modelSql.getId());
                modelCache.setOrderIndex(initOrderIndex);
                web.saveNavigationFunction(modelCache);
            }
            model.setOrderIndex(orderIndex);
        }
        return web.saveNavigationFunction(model);
    }

    @Mapping("CLIENT_P_NAV_DESIGN_DIRECTORY_SAVE")
    public String _Navigation_Design_Directory_Save(UserContext me, RequestParams params) {
        DesignNavigationWeb web = new DesignNavigationWeb(me);
        String id = params.get("directoryId");
        // Same flow as the function save, with siblings limited to the same systemId. Two
        // differences: appId is kept from the model instead of read from the request, and an empty
        // orderIndex counts as 0.
        NavigationDirectoryModelImpl model = UtilString.isEmpty(id) ? new NavigationDirectoryModelImpl()
                : (NavigationDirectoryModelImpl) NavigationDirectoryCache.getModel(id);
        model.setSystemId(params.get("systemId"));
        model.setId(params.get("directoryId"));
        model.setLinkTarget(params.get("directoryTarget"));
        model.setActivity("1".equals(params.get("isActivity")));
        model.setDirectoryName(params.get("directoryName"));
        model.setLinkUrl(params.get("directoryUrl"));
        model.setNavDesc(params.get("navDesc"));
        model.setIcon16(params.get("icon16"));
        model.setIcon64(params.get("icon64"));
        model.setIcon96(params.get("icon96"));
        String sidebarWidth = params.get("sidebarWidth");
        String ext2Str = model.getExt2();
        try {
            JSONObject ext2;
            if (UtilString.isEmpty(ext2Str)) {
                ext2 = new JSONObject();
            } else {
                ext2 = JSONObject.parseObject(ext2Str);
            }
            ext2.put("sidebarWidth", sidebarWidth);
            model.setExt2(ext2.toString());
        } catch (Exception e) {
        }
        model.setNotifier(params.get("notifier"));
        String appId = model.getAppId();
        // A null appId on the model is stored as an empty string.
        model.setAppId(appId == null ? "" : appId);
        // An empty orderIndex parses as 0, so "" gives 0 and "3" gives 3.
        int orderIndex = Integer
                .valueOf(UtilString.isEmpty(params.get("orderIndex")) ? "0" : params.get("orderIndex"));// 传入的

        int initOrderIndex = model.getOrderIndex(); // 原始

        if (orderIndex != initOrderIndex) { // 序号发生更改，该变另一个
            NavigationDirectoryModelImpl modelSql = NavigationDaoFactory
                    .createNavigationDirectory().queryBy("ORDERINDEX=? AND SYSTEMID=?", orderIndex,
                            model.getSystemId());
            if (modelSql != null) {
                NavigationDirectoryModelImpl modelCache = (NavigationDirectoryModelImpl) NavigationDirectoryCache
                        .getModel(modelSql.getId());
                modelCache.setOrderIndex(initOrderIndex);
                web.saveNavigationDirectory(modelCache);
            }
            model.setOrderIndex(orderIndex);
        }
        return web.saveNavigationDirectory(model);
    }

    @Mapping("CLIENT_P_NAV_DESIGN_SYSTEM_SAVE")
    public String saveNavigationSystem(UserContext me, RequestParams params) {
        DesignNavigationWeb web = new DesignNavigationWeb(me);
        String id = params.get("id");
        // Same order swap as the other saves, but the query filters only on ORDERINDEX, so the
        // sibling is searched across all systems. The hidden and activity flags are true only for
        // the value "1".
        NavigationSystemModelImpl model = UtilString.isEmpty(id) ? new NavigationSystemModelImpl()
                : (NavigationSystemModelImpl) NavigationSystemCache.getModel(id);
        model.setId(params.get("id"));
        model.setIcon16(params.get("icon16"));
        model.setIcon64(params.get("icon64"));
        model.setIcon96(params.get("icon96"));
        String linkUrl = params.get("linkUrl");
        model.setLinkUrl(linkUrl);
        model.setLinkTarget(params.get("workTarget"));
        model.setHidden("1".equals(params.get("isHidden")));
        model.setActivity("1".equals(params.get("isActivity")));
        String systemName = params.get("systemName");
        model.setSystemName(systemName);
        model.setNavDesc(params.get("navDesc"));
        String appId = params.get("appid");
        model.setAppId(appId == null ? "" : appId);
        model.setNotifier(params.get("notifier"));
        int orderIndex = Integer
                .valueOf(UtilString.isEmpty(params.get("orderIndex")) ? "0" : params.get("orderIndex"));// 传入的

        int initOrderIndex = model.getOrderIndex(); // 原始

        if (orderIndex != initOrderIndex) { // 序号发生更改，该变另一个
            NavigationSystemModelImpl modelSql = NavigationDaoFactory
                    .createNavigationSystem().queryBy("ORDERINDEX=?", orderIndex);
            // When the system being saved is the one whose id equals
            // ConfigConst.SYS_NAV_MAINTAIN_MENU_ID, the other system does not get the old index,
            // and only this system's index changes.
            if (modelSql != null && !ConfigConst.SYS_NAV_MAINTAIN_MENU_ID.equals(model.getId())) {
                NavigationSystemModelImpl modelCache = (NavigationSystemModelImpl) NavigationSystemCache
                        .getModel(modelSql.getId());
                modelCache.setOrderIndex(initOrderIndex);
                web.saveNavigationSystem(modelCache);
            }
            model.setOrderIndex(orderIndex);
        }

        return web.saveNavigationSystem(model);
    }

    @Mapping("CONSOLE_P_NAV_DESIGN_TREENODE_CHECKDD")
    public String navigationCheckDD(UserContext me, RequestParams params) {
        // Takes the same three parameters as the TREENODE_DD handler below and passes them
        // unchanged to navigationCheckDD.
        String sNode = params.get("sNode");
        String tNode = params.get("tNode");
        String point = params.get("point");
        DesignNavigationWeb web = new DesignNavigationWeb(me);
        return web.navigationCheckDD(sNode, tNode, point);
    }

    @Mapping("CONSOLE_P_NAV_DESIGN_TREENODE_DD")
    public String navigationObjectDD(UserContext me, RequestParams params) {
        String sNode = params.get("sNode");
        String tNode = params.get("tNode");
        String point = params.get("point");
        DesignNavigationWeb web = new DesignNavigationWeb(me);
        return web.navigationObjectDD(sNode, tNode, point);
    }

    @Mapping("CONSOLE_P_NAV_DESIGN_TREE_GETDATA")
    public String _Navigation_Design_Tree_GetData(UserContext me, RequestParams params) {
        DesignNavigationWeb web = new DesignNavigationWeb(me);
        // The node id comes from the request parameter named node, not tid as in getGridData.
        String tid = params.get("node");
        return web.getNavigationTreeNodes(tid);
    }

    @Mapping("CONSOLE_NAV_DESIGN_SEARCH_JSON")
    public String _getSearcherJson(UserContext me, RequestParams params) {
        DesignNavigationWeb web = new DesignNavigationWeb(me);
        // currentPage and limit come from getInt; together with query, they are passed unchanged
        // to getSearcherJson.
        int currentPage = params.getInt("currentPage");
        int limit = params.getInt("limit");
        String searchKey = params.get("query");
        return web.getSearcherJson(currentPage, limit, searchKey);
    }

    @Mapping("CONSOLE_P_NAV_DESIGN_DELETE")
    public String _Navigation_Design_Delete(UserContext me, RequestParams params) {
        DesignNavigationWeb web = new DesignNavigationWeb(me);
        // The id comes from naviid, the same parameter the open-graph handler reads.
        String deleteId = params.get("naviid");
        return web.deleteNavigationObject(deleteId);
    }

    @Mapping("CONSOLE_P_NAV_DESIGN_OPENGRAPH")
    public String _Navigation_Design_OpenGraph(UserContext me, RequestParams params) {
        DesignNavigationWeb web = new DesignNavigationWeb(me);
        String nodeId = params.get("naviid");
        return web.openNavGraph(nodeId);
    }

    @Mapping("CONSOLE_P_NAV_DESIGN_TREENODE_SAVE_ORDERINDEX")
    public String navigationSaveOrderIndex(UserContext me, RequestParams params) {
        DesignNavigationWeb web = new DesignNavigationWeb(me);
        // navIndexArr is passed on as the raw request string, and navigationSaveOrderIndex parses
        // it.
        String navIndexArr = params.get("navIndexArr");
        return web.navigationSaveOrderIndex(navIndexArr);
    }

}
