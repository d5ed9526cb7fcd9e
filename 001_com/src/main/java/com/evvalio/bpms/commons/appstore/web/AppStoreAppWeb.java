/*
 * Serves the platform's app-store pages: each public method builds a store URL with
 * AppStoreURLCreateUtil, fetches JSON through AppStoreHttpRequestUtil and returns a JSON string
 * for the page. The listing methods run the store reply through appCommontUtil, which filters the
 * app list and gives each AppEntity a display state from the local install and upgrade checks.
 * Single-app operations share the static AppOperateProcessLogs map, keyed by product id:
 * downAppAndOperate adds a log and starts a worker thread, the scan methods read the map, and
 * cancelAppLoad and deleteLog change or remove entries. Solution-package installs also use
 * AppStoreSolutionPackageInstallState. installSolutionPackage claims it first and releases it
 * through emptyInstallSP when it finishes or fails, and cancelPackageLoad and sacnSpDownOperate
 * can release it too.
 */
package com.evvalio.bpms.commons.appstore.web;

import com.evvalio.apps.AppPlatformConfig;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.AppContextDepend;
import com.evvalio.apps.resource.AppTeam;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.appstore.model.APIData;
import com.evvalio.bpms.commons.appstore.model.AppDownLog;
import com.evvalio.bpms.commons.appstore.model.AppEntity;
import com.evvalio.bpms.commons.appstore.util.AppOperateProcessLogs;
import com.evvalio.bpms.commons.appstore.util.AppOperateThreadTag;
import com.evvalio.bpms.commons.appstore.util.AppStoreHttpRequestUtil;
import com.evvalio.bpms.commons.appstore.util.AppStoreJsonUtil;
import com.evvalio.bpms.commons.appstore.util.AppStoreSolutionPackageInstallState;
import com.evvalio.bpms.commons.appstore.util.AppStoreStringUtil;
import com.evvalio.bpms.commons.appstore.util.AppStoreURLCreateUtil;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.emm.mam.apps.MobileAppProfile;
import com.evvalio.emm.mam.apps.MobileAppsResource;
import com.evvalio.exception.AppStoreException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each instance is bound to one UserContext, and the listing code reads the current user's UID
 * from it to decide development rights app by app.
 */
public class AppStoreAppWeb extends ActionWeb {
    public AppStoreAppWeb(UserContext context) {
        super(context);
    }

    /**
     * Walks the keys of the team permission map and returns true on the first key that equals
     * appId exactly. installSolutionPackage uses this so that an app already in the map keeps its
     * existing permission value.
     */
    private static boolean appIsExtPermissions(String appId, Map<String, String> permissions) {
        for (String id : permissions.keySet()) {
            if (id.equals(appId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Posts appJson as the single form field apps and passes the reply to appCommontUtil in
     * upgrade mode, so only apps the user develops that also pass the upgrade check are kept. An
     * AppStoreException becomes an error APIData carrying its message. Any other exception prints
     * a stack trace and returns a fixed generic message, so store and parsing failures reach the
     * page as JSON instead of propagating.
     */
    public String getAppsNeedUpgrade(String jsessionid, String isSolution, String appJson) {
        String url = AppStoreURLCreateUtil.getCheckAppsNeedUpgardeUrl(jsessionid);
        String responseStr = null;
        String str = null;
        try {
            Map<String, String> parammap = new HashMap<String, String>();
            parammap.put("apps", appJson);
            responseStr = AppStoreHttpRequestUtil.doPost(url, parammap);
            str = appCommontUtil(responseStr, isSolution, true);

        } catch (AppStoreException e) {
            APIData apdata = new APIData();
            apdata.setResult("error");
            apdata.setMsg(e.getMessage());
            str = AppStoreJsonUtil.getJsonString4JavaPOJO(apdata);
        } catch (Exception e) {
            e.printStackTrace(System.err);
            APIData apdata = new APIData();
            apdata.setResult("error");
            apdata.setMsg("系统错误");
            str = AppStoreJsonUtil.getJsonString4JavaPOJO(apdata);
        }
        return str;
    }

    /**
     * Lists in plain mode: every recommended app is kept and only gets flagged with updateSec.
     */
    public String appMsgInit(String jsessionid, String isSolution, int page, int size) {
        return appMsgInit(jsessionid, isSolution, page, size, false);
    }

    /**
     * Fetches the apps tagged recommend for the given page and size. The URL is built before the
     * try block, and the error handling is the same as in getAppsNeedUpgrade.
     */
    public String appMsgInit(String jsessionid, String isSolution, int page, int size, boolean isCheckUpdate) {
        String url = AppStoreURLCreateUtil.getAppsByTagUrl(jsessionid, "recommend", page, size);
        String responseStr = null;
        String str = null;
        try {
            responseStr = AppStoreHttpRequestUtil.doGet(url, null);
            str = appCommontUtil(responseStr, isSolution, isCheckUpdate);
        } catch (AppStoreException e) {
            APIData apdata = new APIData();
            apdata.setResult("error");
            apdata.setMsg(e.getMessage());
            str = AppStoreJsonUtil.getJsonString4JavaPOJO(apdata);
        } catch (Exception e) {
            e.printStackTrace(System.err);
            APIData apdata = new APIData();
            apdata.setResult("error");
            apdata.setMsg("系统错误");
            str = AppStoreJsonUtil.getJsonString4JavaPOJO(apdata);
        }
        return str;
    }

    public String getAppByTag(String jsessionid, String tag, String isSolution, int page, int size) {
        // Delegates with isCheckUpdate false, so no app is filtered out by the upgrade check.
        return getAppByTag(jsessionid, tag, isSolution, page, size, false);
    }

    /**
     * Works like appMsgInit with a tag chosen by the caller. Page and size go into the URL
     * unchanged, so the store service decides how paging behaves.
     */
    public String getAppByTag(String jsessionid, String tag, String isSolution, int page, int size, boolean isCheckUpdate) {
        String url = AppStoreURLCreateUtil.getAppsByTagUrl(jsessionid, tag, page, size);
        String responseStr = null;
        String str = null;
        try {
            responseStr = AppStoreHttpRequestUtil.doGet(url, null);
            str = appCommontUtil(responseStr, isSolution, isCheckUpdate);
        } catch (AppStoreException e) {
            APIData apdata = new APIData();
            apdata.setResult("error");
            apdata.setMsg(e.getMessage());
            str = AppStoreJsonUtil.getJsonString4JavaPOJO(apdata);
        } catch (Exception e) {
            e.printStackTrace(System.err);
            APIData apdata = new APIData();
            apdata.setResult("error");
            apdata.setMsg("系统错误");
            str = AppStoreJsonUtil.getJsonString4JavaPOJO(apdata);
        }
        return str;
    }

    public String getAppByKeyword(String jsessionid, String keyword, String isSolution, String where, String sort, int page, int size) {
        return getAppByKeyword(jsessionid, keyword, isSolution, where, sort, page, size, false);
    }

    public String getAppByKeyword(String jsessionid, String keyword, String isSolution, String where, String sort, int page, int size, boolean isCheckUpdate) {
        String str = null;
        try {
            //处理搜索框中可能包含的特殊字符，例如#符号会导致Url传参错误
            keyword = URLEncoder.encode(keyword, "UTF-8");
            // Only keyword is escaped before the URL is built, while where and sort pass through
            // as given. For example, the keyword a b becomes a+b and a#b becomes a%23b.
            String url = AppStoreURLCreateUtil.getAppByKeywordUrl(jsessionid, keyword, where, sort, page, size);
            String responseStr = AppStoreHttpRequestUtil.doGet(url, null);
            str = appCommontUtil(responseStr, isSolution, isCheckUpdate);
        } catch (AppStoreException e) {
            APIData apdata = new APIData();
            apdata.setResult("error");
            apdata.setMsg(e.getMessage());
            str = AppStoreJsonUtil.getJsonString4JavaPOJO(apdata);
        } catch (Exception e) {
            e.printStackTrace(System.err);
            APIData apdata = new APIData();
            apdata.setResult("error");
            apdata.setMsg("系统错误");
            str = AppStoreJsonUtil.getJsonString4JavaPOJO(apdata);
        }
        return str;
    }

    public String getAppByCategory(String storeSid, String categoryType, String categoryId, String isSolution, String where, String sort, int page, int size) {
        // Delegates with isCheckUpdate false, so every app in the category is returned.
        return getAppByCategory(storeSid, categoryType, categoryId, isSolution, where, sort, page, size, false);
    }

    public String getAppByCategory(String storeSid, String categoryType, String categoryId, String isSolution, String where, String sort, int page, int size, boolean isCheckUpdate) {
        // This variant takes a store session id, and its URL is built outside the try block, so an
        // exception while building it reaches the caller instead of turning into an error JSON.
        String url = AppStoreURLCreateUtil.getAppByCategoryUrl(storeSid, categoryType, categoryId, where, sort, page, size);
        String responseStr = null;
        String str = null;
        try {
            responseStr = AppStoreHttpRequestUtil.doGet(url, null);
            str = appCommontUtil(responseStr, isSolution, isCheckUpdate);
        } catch (AppStoreException e) {
            APIData apdata = new APIData();
            apdata.setResult("error");
            apdata.setMsg(e.getMessage());
            str = AppStoreJsonUtil.getJsonString4JavaPOJO(apdata);
        } catch (Exception e) {
            e.printStackTrace(System.err);
            APIData apdata = new APIData();
            apdata.setResult("error");
            apdata.setMsg("系统错误");
            str = AppStoreJsonUtil.getJsonString4JavaPOJO(apdata);
        }
        return str;
    }

    /**
     * Returns the store's category JSON untouched, with no error wrapping, so anything thrown by
     * the request helper reaches the caller.
     */
    public String getAppCategorys(String storeSid) {
        String url = AppStoreURLCreateUtil.getAppCategorysUrl(storeSid);
        return AppStoreHttpRequestUtil.doGet(url, null);
    }

    /**
     * 应用数据转换为APPEntity并且配置应用状态
     * isUpdateCheck 只有升级时,才需要进行权限校验
     */
    private String appCommontUtil(String responseStr, String isSolution, boolean isUpdateCheck) throws Exception {
        // Works in two passes: the first chooses which store apps to keep, and the second
        // decorates the kept ones. Only an ok result is rewritten: the new appList and an
        // isPaaSCloud flag go back into the same APIData, which is serialised again. For any other
        // result the original responseStr is returned unchanged, so store error messages reach the
        // page as sent.
        APIData apiData = AppStoreJsonUtil.getObject4JsonString(responseStr, APIData.class);
        String result = apiData.getResult();
        AppsAPIManager apiManager = AppsAPIManager.getInstance();
        if ("ok".equals(result)) {// 应用存在
            //转list
            Object obj = apiData.getData().get("appList");//将json转换为list
            String jsonListstr = AppStoreJsonUtil.getJsonString4JavaArray(obj);
            // appList arrives as generic JSON inside the data map, so it is serialised and parsed
            // again to get typed AppEntity objects.
            List storeApps = AppStoreJsonUtil.getList4Json(jsonListstr, AppEntity.class);
            List appList = new ArrayList<AppEntity>();
            //1.过滤可升级的应用两种方式 (通过isUpdateCheck判断是升级操作 )
            for (Object objApp : storeApps) {
                AppEntity app = (AppEntity) objApp;
                // In upgrade mode an app is kept only when the current user develops it and
                // isUpgrade reports the store version as newer. If that check throws, for example
                // on a version it cannot parse, the app is kept rather than hidden. In plain mode
                // every app is kept.
                if (isUpdateCheck) {
                    // 是否有权限升级该应用
                    if (AMCAPIManager.isDevelopApp(app.getAppId(), this.getContext().getUID())) {
                        //app 是否可升级，无法判断时保留该应用
                        try {
                            // The version is parsed as a double and the build as an integer, for
                            // example 2.1 and 15. A version such as 2.1.3 fails Double.valueOf and
                            // lands in the catch, which keeps the app.
                            boolean isUpgrade = apiManager.isUpgrade(app.getAppId(), Double.valueOf(app.getVersion()), Integer.valueOf(app.getBuildNo()));
                            if (isUpgrade) {
                                appList.add(app);
                            }
                        } catch (Exception e) {
                            appList.add(app);
                        }
                    }

                } else {
                    appList.add(app);
                }
            }

            for (Object objApp : appList) {
                AppEntity app = (AppEntity) objApp;

                //应用管理权限
                boolean appDevSecurity = true;
                // With no user context the right stays true, so every app is shown as manageable.
                if (this.getContext() != null) {
                    appDevSecurity = AMCAPIManager.isDevelopApp(app.getAppId(), this.getContext().getUID());
                }

                // In upgrade mode updateSec is left unset and apps without the development right
                // get no further processing. In plain mode the right is recorded as 1 or 0 for the
                // page.
                if (isUpdateCheck) {
                    if (!appDevSecurity) {
                        continue;
                    }
                } else {
                    app.setUpdateSec((appDevSecurity) ? 1 : 0);
                }

                // banner3 changes from the stored picture value into the picture URL that
                // AppStoreURLCreateUtil builds for this app.
                app.setBanner3(AppStoreURLCreateUtil.getAppPicUrl(app.getAppId(),
                        app.getBanner3()));
                // description gets the whole tag-free overview and must be set first, because the
                // next statement overwrites overView with a version that subString shortens to a
                // limit of 10 plus the suffix "...".
                app.setDescription(AppStoreStringUtil.removeHtmlTag(app.getOverView()));
                app.setOverView(AppStoreStringUtil.subString(
                        AppStoreStringUtil.removeHtmlTag(app.getOverView()), 10, "..."));
                // The page reads state as upgrade, newest, try, free or other, or as text starting
                // with env when the platform is too old. Only isSolution equal to yes computes the
                // install-based states.
                if ("yes".equals(isSolution)) {// 判断是否是解决方案下面的
                    boolean isUpgrade = false;
                    apiManager.getAppContext(app.getAppId());
                    if (apiManager.isInstalled(app.getAppId())) {// 判断应用是否已安装
                        // If isUpgrade throws, isUpgrade stays false, so an installed app whose
                        // version cannot be parsed shows as newest.
                        try {
                            isUpgrade = apiManager.isUpgrade(
                                    app.getAppId(),
                                    Double.valueOf(app.getVersion()),
                                    Integer.valueOf(app.getBuildNo()));
                        } catch (Exception e) {
                        }
                        if (isUpgrade) {// 判断是否可以升级
                            app.setState("upgrade");
                            // 判断日志中有没有该应用操作完成后的状态记录
                            deleteLog(app);
                        } else {
                            app.setState("newest");
                        }
                    } else {
                        // The price is compared as text: anything other than 0, 0.00 or empty
                        // counts as paid and is offered as try. For example, 9.90, 0.0 and a null
                        // price all give try, and only those three exact strings give free.
                        if (!"0".equals(app.getPdPricing())
                                && !"0.00".equals(app.getPdPricing())
                                && !"".equals(app.getPdPricing())) {
                            app.setState("try");
                        } else {
                            app.setState("free");
                        }
                        // 判断日志中有没有该应用已经安装或卸载完成的状态记录，如果有，就删除该记录
                        deleteLog(app);
                    }

                    // 判断平台版本，应用市场推荐的应用有的和正式版不一样。
                    String platformEnv = app.getPlatformEnv();
                    // The env state overwrites whichever install state was set above. The required
                    // platform version is put inside the text after the env prefix.
                    if (!AppContextDepend.isDependEnvVersion(platformEnv)) {
                        String msg = "当前应用依赖平台版本[" + platformEnv + "]，请升级平台";
                        app.setState("env" + msg);
                    }


                    // 判断应用管理中应用状态是否有异步操作未完成的，有的话，显示读取中
                    if (AppOperateProcessLogs.get(app.getProductId()) != null) {
                        // For upgrade and not-installed apps, deleteLog has already removed
                        // instover, upover and cancel entries, so only other statuses are copied
                        // here. A null error message is sent as an empty string.
                        app.setLoadStatus(AppOperateProcessLogs.get(app.getProductId())
                                .getStatus());
                        String msg = AppOperateProcessLogs.get(app.getProductId()).getErrorMsg();
                        app.setLoadErrMsg(msg == null ? "" : msg);
                    }
                } else {
                    app.setState("other");
                }
            }
            // The filtered and decorated list replaces the original appList in the same data map.
            apiData.getData().put("appList", appList);
            apiData.getData().put("isPaaSCloud", AWSServerConf.isPaaSCloud());
            responseStr = AppStoreJsonUtil.getJsonString4JavaPOJO(apiData);
        }

        return responseStr;
    }

    /**
     * Passes the store's detail JSON for one app straight through, with no error wrapping.
     */
    public String getAppDetail(String jsessionId, String appId) {
        String url = AppStoreURLCreateUtil.getAppDetailUrl(jsessionId, appId);
        return AppStoreHttpRequestUtil.doGet(url, null);
    }

    /**
     * Starts at most one background job per product. A log in loding, insting or uping gets a
     * warning with the message doing. Any other status, including a finished, cancelled or failed
     * one, is replaced by a new log and a new job.
     */
    public String downAppAndOperate(String storeSid, String productId, String optType) {
        APIData resultData = new APIData();
        String responsestr = null;
        //判断是否已在进行该应用的读取操作
        AppDownLog existingLog;
        boolean isreturn = false;
        existingLog = AppOperateProcessLogs.get(productId);
        if (existingLog != null && ("loding".equals(existingLog.getStatus()) || "insting".equals(existingLog.getStatus()) || "uping".equals(existingLog.getStatus()))) {
            //正在执行操作
            resultData.setResult("warning");
            resultData.setMsg("doing");
            isreturn = true;
        }
        if (!isreturn) {
            try {
                // The store is first asked whether the package can be downloaded. Its data
                // supplies the filename, length, MD5, version, appId and build number recorded in
                // the log.
                String urlCheckApp = AppStoreURLCreateUtil.getCheckAppBeforeDownUrl(storeSid, productId);
                String checkStr = AppStoreHttpRequestUtil.doGet(urlCheckApp, null);
                APIData checkData = AppStoreJsonUtil.getObject4JsonString(checkStr, APIData.class);
                if ("ok".equals(checkData.getResult())) {// 能够下载到应用包
                    //添加应用安装日志
                    AppDownLog downLog = new AppDownLog();
                    downLog.setProductId(productId);
                    downLog.setOperateType(optType);
                    downLog.setFilename((String) checkData.getData().get("filename"));
                    // applength is cast to Integer, so any other type in the store data throws
                    // ClassCastException, and the generic catch reports it as a system error.
                    downLog.setFilesize((Integer) checkData.getData().get("applength"));
                    downLog.setAppMd5((String) checkData.getData().get("appMd5"));
                    downLog.setVersion((String) checkData.getData().get("version"));
                    downLog.setAppId((String) checkData.getData().get("appId"));
                    downLog.setBuildNo((String) checkData.getData().get("buildNo"));
                    downLog.setStatus("loding");
                    // The log is placed in the shared map with status loding before the thread
                    // starts, so a scan or a second call sees the job at once.
                    AppOperateProcessLogs.put(productId, downLog);

                    AppOperateThreadTag threadTag = new AppOperateThreadTag(downLog, storeSid);
                    // The worker gets the same downLog instance that is in the map. This method
                    // returns ok as soon as the thread is started, not when the operation ends.
                    new Thread(threadTag).start();
                    resultData.setResult("ok");
                    resultData.setMsg("应用存在");
                } else {
                    resultData.setResult("error");
                    resultData.setMsg(checkData.getMsg());
                }
            } catch (AppStoreException e) {
                e.printStackTrace();
                resultData.setResult("error");
                resultData.setMsg(e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                resultData.setResult("error");
                resultData.setMsg("系统错误");
            }
        }
        responsestr = AppStoreJsonUtil.getJsonString4JavaPOJO(resultData);
        return responsestr;
    }

    /**
     * Copies every value of the shared log map into a list and serialises it, so a poll sees each
     * known operation whatever its status.
     */
    public String sacnAppDownOperate() {
        List<AppDownLog> list = new ArrayList<AppDownLog>();
        Set<Map.Entry<String, AppDownLog>> set = AppOperateProcessLogs.entrySet();
        for (Map.Entry<String, AppDownLog> entry : set) {
            list.add(entry.getValue());
        }
        return AppStoreJsonUtil.getJsonString4JavaArray(list);
    }

    /**
     * The log is serialised before its status is set to cancel, so the reply shows the status from
     * just before cancelling. An unknown product gives an empty string. The entry stays in the map
     * until deleteLog removes it on a later listing.
     */
    public String cancelAppLoad(String productId) {
        String rstr = "";
        AppDownLog downLog = AppOperateProcessLogs.get(productId);
        if (downLog != null) {
            rstr = AppStoreJsonUtil.getJsonString4JavaPOJO(downLog);
            downLog.setStatus("cancel");
        }
        return rstr;
    }

    private void deleteLog(AppEntity app) {
        AppDownLog log = AppOperateProcessLogs.get(app.getProductId());
        if (log != null) {
            // Only the end states instover, upover and cancel cause removal. Any other status
            // stays in the map so that a listing can still show progress or an error.
            if ("instover".equals(log.getStatus())
                    || "upover".equals(log.getStatus())
                    || "cancel".equals(log.getStatus())) {
                // 如果日志中显示已经安装完毕或者已经升级完毕：删除该安装日志。
                //如果日志中显示已经取消：删除该安装日志。
                AppOperateProcessLogs.remove(app.getProductId());
            }
        }
    }

    /**
     * 获取所有解决方案包信息
     */
    public String getAllSolutionPackages(String storeSid, String keyword, String isSolution) {
        // Lists solution packages and adds to each one an appSize and a formatted total price
        // summed over its items. A non-ok store result still gives an ok reply with an empty data
        // array, because jsonList keeps its initial empty value.
        String str = null;
        JSONArray jsonList = new JSONArray();
        try {
            String encodeKeyword = URLEncoder.encode(keyword, "UTF-8");
            String url = AppStoreURLCreateUtil.getSolutionPackages(storeSid, encodeKeyword);
            String responseStr = AppStoreHttpRequestUtil.doGet(url, null);
            APIData apiData = AppStoreJsonUtil.getObject4JsonString(responseStr, APIData.class);
            String result = apiData.getResult();

            if ("ok".equals(result)) {
                Object spList = apiData.getData().get("spList");
                // The round trip through fastjson turns the untyped spList into a JSONArray whose
                // objects can be changed in place before they are returned.
                jsonList = JSONArray.parseArray(JSON.toJSONString(spList));
                for (int i = 0; i < jsonList.size(); i++) {
                    JSONObject object = jsonList.getJSONObject(i);
                    JSONArray apps = object.getJSONArray("items");
                    // price starts again at zero for each package, and a package with no items
                    // array gets appSize 0 and the price 0.00.
                    double price = 0.00;
                    if (apps != null) {
                        object.put("appSize", apps.size());
                        for (int j = 0; j < apps.size(); j++) {
                            JSONObject item = apps.getJSONObject(j);
                            String priceS = item.getString("pdPricing");

                            // On the PaaS cloud the item's pricing field is multiplied by 24 and
                            // 365 to give a yearly figure, so a pricing of 0.5 gives 4380.
                            // Elsewhere pdPricing is added as it is. A missing or non-numeric
                            // price throws, and the whole call returns an error response.
                            if (AWSServerConf.isPaaSCloud()) {
                                //aws 平台入口
                                priceS = item.getString("pricing");
                                price += Double.parseDouble(priceS) * 24 * 365;
                            } else {
                                price += Double.parseDouble(priceS);
                            }
                        }
                    } else {
                        object.put("appSize", 0);
                    }
                    // The pattern ###,##0.00 groups thousands and keeps two decimals, so 4380
                    // prints as 4,380.00 and 0 as 0.00. The unit suffix follows the same PaaS flag
                    // as the sum.
                    DecimalFormat df = new DecimalFormat("###,##0.00");
                    object.put("price", df.format(price) + (AWSServerConf.isPaaSCloud() ? "元/年" : "元/安装版"));
                }
            }
            ResponseObject ro = ResponseObject.newOkResponse();
            ro.put("data", jsonList);
            return ro.toString();
        } catch (AppStoreException e) {
            APIData apdata = new APIData();
            apdata.setResult("error");
            apdata.setMsg(e.getMessage());
            str = AppStoreJsonUtil.getJsonString4JavaPOJO(apdata);
            // The error APIData JSON is placed as the message of an error ResponseObject, unlike
            // the listing methods, which return the APIData JSON directly.
            ResponseObject ro = ResponseObject.newErrResponse(str);
            return ro.toString();
        } catch (Exception e) {
            e.printStackTrace(System.err);
            APIData apdata = new APIData();
            apdata.setResult("error");
            apdata.setMsg("系统错误");
            str = AppStoreJsonUtil.getJsonString4JavaPOJO(apdata);
            ResponseObject ro = ResponseObject.newErrResponse(str);
            return ro.toString();
        }
    }

    /**
     * 根据解决方案id 获取解决方案下应用包的应用列表
     **/
    public String getAllAppsBySolutionPackage(String spId, String obj, String isSolution) {
        // obj is the package's item list as JSON. It is read twice, once as raw JSON objects and
        // once as AppEntity objects, and the loop pairs them by index, so both must keep the same
        // order and length.
        JSONArray appJsonArray = JSONArray.parseArray(obj);
        String jsonListstr = AppStoreJsonUtil.getJsonString4JavaArray(appJsonArray);
        List appList = AppStoreJsonUtil.getList4Json(jsonListstr, AppEntity.class);
        //补全appList
        for (int i = 0; i < appList.size(); i++) {
            AppEntity app = (AppEntity) appList.get(i);
            // banner1 prefers the banner key and falls back to banner1, while banner3 prefers
            // banner1 and falls back to banner before being turned into a picture URL, so items
            // can carry either key.
            app.setBanner1(appJsonArray.getJSONObject(i).containsKey("banner") ? appJsonArray.getJSONObject(i).getString("banner") : appJsonArray.getJSONObject(i).getString("banner1"));
            app.setBanner3(AppStoreURLCreateUtil.getAppPicUrl(app.getAppId(),
                    appJsonArray.getJSONObject(i).containsKey("banner1") ? appJsonArray.getJSONObject(i).getString("banner1") : appJsonArray.getJSONObject(i).getString("banner")));
            // The overview here uses a limit of 40, where the store listings use 10, and the
            // untruncated text again goes to description first.
            app.setDescription(AppStoreStringUtil.removeHtmlTag(app.getOverView()));
            app.setOverView(AppStoreStringUtil.subString(
                    AppStoreStringUtil.removeHtmlTag(app.getOverView()), 40, "..."));
            // The OS type is looked up only for apps that have a local app context and a mobile
            // profile. Type 2 is shown as Android, 1 as iOS, and any other value as an empty
            // string.
            AppContext appContext = SDK.getAppAPI().getAppContext(app.getAppId());
            if (appContext != null) {
                MobileAppProfile mobile = MobileAppsResource.getMobileAppProfile(appContext.getId());
                if (mobile != null) {
                    mobile.getDeviceType();
                    int osType = MobileAppsResource.getOsType(mobile);
                    app.setOsType(osType == 2 ? "Android" : (osType == 1 ? "iOS" : ""));
                }
            }
            if ("yes".equals(isSolution)) {
                AppsAPIManager apiManager = AppsAPIManager.getInstance();
                // isUpgrade has no local catch here, so a version or build number that
                // Double.valueOf or Integer.valueOf cannot parse propagates out of this method.
                if (apiManager.isInstalled(app.getAppId())) {// 判断应用是否已安装
                    if (apiManager.isUpgrade(
                            app.getAppId(),
                            Double.valueOf(app.getVersion()),
                            Integer.valueOf(app.getBuildNo()))) {// 判断是否可以升级
                        app.setState("upgrade");
                        // 判断日志中有没有该应用操作完成后的状态记录
                        deleteLog(app);
                    } else {
                        app.setState("newest");
                    }
                } else {
                    // Here the licence label decides the state: only the exact text 免费 gives free,
                    // and every other value, including null, gives try.
                    if ("免费".equals(app.getLicenseType())) {
                        app.setState("free");
                    } else {
                        app.setState("try");
                    }
                    // 判断日志中有没有该应用已经安装或卸载完成的状态记录，如果有，就删除该记录
                    deleteLog(app);
                }
                // 判断应用管理中应用状态是否有异步操作未完成的，有的话，显示读取中
                if (AppOperateProcessLogs.get(app.getProductId()) != null) {
                    app.setLoadStatus(AppOperateProcessLogs.get(app.getProductId())
                            .getStatus());
                    String msg = AppOperateProcessLogs.get(app.getProductId()).getErrorMsg();
                    app.setLoadErrMsg(msg == null ? "" : msg);
                } else {
                    // 判断平台版本，应用市场推荐的应用有的和正式版不一样。
                    String platformEnv = app.getPlatformEnv();
                    if (!AppContextDepend.isDependEnvVersion(platformEnv)) {
                        String msg = "当前应用依赖平台版本[" + platformEnv + "]，请升级平台";
                        app.setState("env" + msg);
                    }
                }
            } else {
                app.setState("other");
            }
        }
        ResponseObject ro = ResponseObject.newOkResponse();
        ro.put("appList", appList);
        // installingSpId tells the page which package is being installed, so it can resume showing
        // progress after a reload.
        String installingSpId = AppStoreSolutionPackageInstallState.getInstallSP();
        ro.put("installingSpId", installingSpId);
        ro.put("isPaaSCloud", AWSServerConf.isPaaSCloud());
        return ro.toString();
    }

    /**
     * 安装解决方案下的某一解决方案包
     **/
    public String installSolutionPackage(String storeSid, String spId, String appList) {
        // When setInstallSP returns false, an error response is returned at once and the store is
        // never called.
        if (!AppStoreSolutionPackageInstallState.setInstallSP(spId)) {
            ResponseObject ro = ResponseObject.newErrResponse();
            return ro.toString();
        }
        String str = null;
        int errNum = 0;
        try {
            String url = AppStoreURLCreateUtil.installSolutionPackage(storeSid, spId);
            String responseStr = AppStoreHttpRequestUtil.doGet(url, null);
            APIData apiData = AppStoreJsonUtil.getObject4JsonString(responseStr, APIData.class);
            String result = apiData.getResult();
            if ("ok".equals(result)) {
                JSONArray appJsonArray = JSONArray.parseArray(appList);
                AppsAPIManager apiManager = AppsAPIManager.getInstance();
                //判断安装应用中是否已经存在应用了
                Map<String, String> installMap = new LinkedHashMap<String, String>();
                // The first pass recomputes each app's state from the local install, ignoring the
                // state sent by the page. The tracker gets 0 for an app still to install or
                // upgrade and 1 for one already newest. A repeated productId keeps only its last
                // value in the LinkedHashMap, which otherwise keeps the page's order.
                for (int i = 0; i < appJsonArray.size(); i++) {
                    JSONObject app = appJsonArray.getJSONObject(i);
                    String appState = app.getString("state");
                    String appId = app.getString("appId");
                    String productId = app.getString("productId");
                    String state = "-1";
                    // The version and build come from the page JSON. A missing or unparsable value
                    // throws, and the outer catch releases the install slot and returns an error.
                    if (apiManager.isInstalled(appId)) {// 判断应用是否已安装
                        // 判断是否可以升级
                        if (apiManager.isUpgrade(appId, Double.valueOf(app.getString("version")), Integer.valueOf(app.getString("buildNo")))) {
                            appState = "upgrade";
                            state = "0";
                        } else {
                            appState = "newest";
                            state = "1";
                        }
                    } else {
                        // Not-installed apps are split by the licence label in the same way as in
                        // getAllAppsBySolutionPackage.
                        if ("免费".equals(app.getString("licenseType"))) {
                            appState = "free";
                        } else {
                            appState = "try";
                        }
                        state = "0";
                    }
                    // The recomputed state is written back into appJsonArray, so the second loop
                    // acts on it instead of the page's copy.
                    app.put("state", appState);//更新状态信息
                    installMap.put(productId, state);
                }
                //初始化解决方案包安装程序
                AppStoreSolutionPackageInstallState.setApps(spId, installMap);
                // Grants for the team looked up through AppPlatformConfig.awsteam are collected in
                // this map and saved once after the loop. The cancel return below leaves without
                // saving them.
                AppTeam team = AppPlatformConfig.getAppTeamById(AppPlatformConfig.awsteam);
                Map<String, String> permissions = team.getAppsPermissions();
                for (int i = 0; i < appJsonArray.size(); i++) {
                    JSONObject app = appJsonArray.getJSONObject(i);
                    String appState = app.getString("state");
                    // The state field checked here is the one cancelPackageLoad sets, and it is
                    // checked before each app. On cancel, errNum is the total number of apps, and
                    // the slot is not released here because cancelPackageLoad has already released
                    // it.
                    if ("cancel".equals(AppStoreSolutionPackageInstallState.state)) {
                        //取消安装
                        ResponseObject ro = ResponseObject.newErrResponse();
                        ro.put("errNum", appJsonArray.size() + "");
                        return ro.toString();
                    }
                    // Apps that are already newest are skipped and keep tracker state 1.
                    if (!"newest".equals(appState)) {
                        String productId = app.getString("productId");
                        try {
                            String urlCheckApp = AppStoreURLCreateUtil.getCheckAppBeforeDownUrl(storeSid, productId);
                            String checkStr = AppStoreHttpRequestUtil.doGet(urlCheckApp, null);
                            APIData checkData = AppStoreJsonUtil.getObject4JsonString(checkStr, APIData.class);
                            // The cancel flag is checked again after the store round trip, so a
                            // cancel that arrives during the request stops the download from
                            // starting.
                            if ("ok".equals(checkData.getResult()) && !"cancel".equals(AppStoreSolutionPackageInstallState.state)) {// 能够下载到应用包
                                //添加应用安装日志
                                AppDownLog downLog = new AppDownLog();
                                downLog.setProductId(productId);
                                downLog.setOperateType(appState);
                                downLog.setFilename((String) checkData.getData().get("filename"));
                                downLog.setFilesize((Integer) checkData.getData().get("applength"));
                                downLog.setAppMd5((String) checkData.getData().get("appMd5"));
                                downLog.setVersion((String) checkData.getData().get("version"));
                                downLog.setAppId((String) checkData.getData().get("appId"));
                                downLog.setBuildNo((String) checkData.getData().get("buildNo"));
                                downLog.setStatus("loding");
                                AppOperateProcessLogs.put(productId, downLog);
                                //应用操作
                                AppOperateThreadTag appOperate = new AppOperateThreadTag(downLog, storeSid);
                                //针对解决方案模式的特殊处理 异步->同步
                                appOperate.doOpterate();
                                // doOpterate runs in this thread, so the status read next is the
                                // one it left behind. instover or upover records 1. Any other
                                // status records 2 and counts an error. A log that is gone by now
                                // records nothing.
                                AppDownLog log = AppOperateProcessLogs.get(productId);
                                if (log != null) {
                                    if ("instover".equals(log.getStatus())
                                            || "upover".equals(log.getStatus())) {
                                        AppStoreSolutionPackageInstallState.setInstallState(spId, productId, "1");
                                    } else {
                                        AppStoreSolutionPackageInstallState.setInstallState(spId, productId, "2");
                                        errNum++;
                                    }
                                }
                                //将应用增加授权记录
                                String appId = (String) checkData.getData().get("appId");
                                // An app not yet in the team map is granted the value AB, and
                                // existing entries keep their current value.
                                if (!appIsExtPermissions(appId, permissions)) {
                                    permissions.put(appId, "AB");
                                }
                            }
                        } catch (Exception e) {
                            // 碰到异常，暂停该安装包
                            e.printStackTrace();
                            // A failure for one app marks it 2 and counts it, and the loop goes on
                            // with the next app instead of stopping the package.
                            AppStoreSolutionPackageInstallState.setInstallState(spId, productId, "2");
                            errNum++;
                        }

                    }
                }
                //修改该解决方案安装完成
                AppStoreSolutionPackageInstallState.emptyInstallSP();
                //授权解决方案中包含的应用
                team.setAppsPermissions(permissions);
                // modifyTeam saves the collected grants after the slot has been released. An
                // exception here goes to the outer catch, so the reply becomes an error.
                AppPlatformConfig.modifyTeam(team);
            } else {
                // A non-ok store reply releases the slot and puts the store's text unchanged into
                // the error response.
                AppStoreSolutionPackageInstallState.emptyInstallSP();
                ResponseObject ro = ResponseObject.newErrResponse(responseStr);
                return ro.toString();
            }
        } catch (AppStoreException e) {
            APIData apdata = new APIData();
            apdata.setResult("error");
            apdata.setMsg(e.getMessage());
            str = AppStoreJsonUtil.getJsonString4JavaPOJO(apdata);
            //修改该解决方案安装失败
            AppStoreSolutionPackageInstallState.emptyInstallSP();
            ResponseObject ro = ResponseObject.newErrResponse(str);
            return ro.toString();
        } catch (Exception e) {
            e.printStackTrace(System.err);
            APIData apdata = new APIData();
            apdata.setResult("error");
            apdata.setMsg("系统错误");
            str = AppStoreJsonUtil.getJsonString4JavaPOJO(apdata);
            AppStoreSolutionPackageInstallState.emptyInstallSP();
            ResponseObject ro = ResponseObject.newErrResponse(str);
            return ro.toString();
        }
        // errNum counts the apps recorded as state 2, so 0 means no attempted app was recorded as
        // failed.
        ResponseObject ro = ResponseObject.newOkResponse();
        ro.put("errNum", errNum + "");
        return ro.toString();
    }

    /**
     * 监控应用包安装状态，并返回给前台，实现实时动态显示安装进度（包括安装单个应用和批量安装解决方案）;
     **/
    public String sacnSpDownOperate() {
        // Reads the same shared log map as sacnAppDownOperate and adds the successNum, errNum and
        // percentage that AppStoreSolutionPackageInstallState reports.
        List<AppDownLog> list = new ArrayList<AppDownLog>();
        Set<Map.Entry<String, AppDownLog>> set = AppOperateProcessLogs.entrySet();
        for (Map.Entry<String, AppDownLog> entry : set) {
            list.add(entry.getValue());
        }
        ResponseObject ro = ResponseObject.newOkResponse();
        // appLog is put in as a JSON string rather than an array, so the page has to parse it a
        // second time.
        ro.put("appLog", AppStoreJsonUtil.getJsonString4JavaArray(list));
        Map<String, Integer> installedPersent = AppStoreSolutionPackageInstallState.getInstallPersent();
        ro.put("successNum", installedPersent.get("successNum"));
        ro.put("errNum", installedPersent.get("errNum"));
        ro.put("spPersent", installedPersent.get("installedPersent"));
        // At 100 percent the slot is released here as well, so a poll can end a package install
        // before installSolutionPackage does it.
        int spPersent = installedPersent.get("installedPersent").intValue();
        if (spPersent == 100) {
            //修改该安装包安装完成
            AppStoreSolutionPackageInstallState.emptyInstallSP();
        }
        // spId is read after the possible release, so a finished package reports an empty spId.
        String spId = AppStoreSolutionPackageInstallState.getInstallSP();
        ro.put("spId", spId == null ? "" : spId);
        return ro.toString();
    }

    /**
     * 取消安装包的安装
     **/
    public String cancelPackageLoad(String spId, String appList) {
        // Only a cancel for the package being installed has any effect. For any other spId the
        // reply is ok with an empty logs array. spId must not be null, because equals is called on
        // it.
        JSONArray rstr = new JSONArray();
        if (spId.equals(AppStoreSolutionPackageInstallState.spId)) {
            // installSolutionPackage checks this shared state before each app and again before
            // starting each download, so cancelling takes effect at the next of those checks and
            // does not stop a download already running.
            AppStoreSolutionPackageInstallState.state = "cancel";
            if (appList != null && !"".equals(appList)) {
                JSONArray appJsonArray = JSONArray.parseArray(appList);
                for (int i = 0; i < appJsonArray.size(); i++) {
                    JSONObject object = appJsonArray.getJSONObject(i);
                    String productId = object.getString("productId");
                    //取消该安装包中的应用的安装
                    AppDownLog lod = AppOperateProcessLogs.get(productId);
                    // The log objects themselves are added to the reply, so when it is serialised
                    // below they already show the cancel status, unlike in cancelAppLoad.
                    if (lod != null) {
                        rstr.add(lod);
                        lod.setStatus("cancel");
                    }
                }
            }
            //修改该安装包的安装状态信息
            AppStoreSolutionPackageInstallState.emptyInstallSP();
        }
        ResponseObject ro = ResponseObject.newOkResponse();
        ro.put("logs", rstr.toString());
        return ro.toString();
    }

}
