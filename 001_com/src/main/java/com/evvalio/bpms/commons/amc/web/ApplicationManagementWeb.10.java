package com.evvalio.bpms.commons.amc.web;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.AppContextProperty;
import com.evvalio.apps.resource.AppContextPropertyImpl;
import com.evvalio.apps.resource.AppContextWrapper;
import com.evvalio.apps.resource.deployment.DeploymentFunction;
import com.evvalio.apps.resource.deployment.NavTpl;
import com.evvalio.bpms.commons.amc.util.DeployUtil;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationDirectoryCache;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationFunctionCache;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationSystemCache;
import com.evvalio.bpms.commons.portal.navigation.dao.NavigationDaoFactory;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationDirectoryModel;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationFunctionModel;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationSystemModel;
import com.evvalio.bpms.commons.portal.navigation.model.impl.NavigationDirectoryModelImpl;
import com.evvalio.bpms.commons.security.basic.PermAPIManager;
import com.evvalio.bpms.commons.security.basic.dao.PermissionDaoFactory;
import com.evvalio.bpms.commons.security.basic.model.PermissionListModel;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.ExceptionUtil;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ApplicationManagementWeb extends AMCWeb {

    /**
     * Resolve the manifest file of an installed application, or null if the
     * resolved file lies outside the install directory.
     */
    private File getInstallManifestFile(String appId) {
        File baseDir = new File("../apps/install/");
        // The manifest path is relative to the process working directory:
        // ../apps/install/<appId>/manifest.xml.
        File file = new File(new StringBuilder("../apps/install/").append(appId).append("/").append("manifest.xml").toString());
        try {
            String basePath = baseDir.getCanonicalPath() + File.separator;
            // The trailing separator keeps a sibling directory from passing the prefix test:
            // without it "../apps/install2/x/manifest.xml" would match the base "../apps/install".
            // Comparing canonical paths means an appId such as "../../x" is resolved first, lands
            // outside the base, and yields null.
            if (!file.getCanonicalPath().startsWith(basePath)) {
                return null;
            }
        } catch (IOException e) {
            // If a canonical path cannot be resolved, the file is treated as out of bounds, so
            // callers get the same null they get for an escaping appId.
            return null;
        }
        return file;
    }

    /**
     * Build the HTML options for the property type select box,
     * marking the given option as selected.
     */
    private String getTypeOptionHtml(String typeoption) {
        StringBuilder html = new StringBuilder();
        // The placeholder has value '0', so the receiving side can tell "nothing chosen" apart
        // from a real type.
        html.append(new StringBuilder("<option value='0'>")
                .append(I18nRes.findValue("_bpm.platform", "请选择")).append("...</option>").toString());

        // typeoption must not be null, because equals is called on it. At most one option is
        // marked selected. Any value outside input, textarea, combox, password and address,
        // including "0", selects none, and the browser then shows the "0" placeholder first.
        if (typeoption.equals("input")) {
            html.append(new StringBuilder("<option selected value='input'>")
                    .append(I18nRes.findValue("_bpm.platform", "单行输入框")).append("</option>").toString());
        } else {
            html.append(new StringBuilder("<option  value='input'>")
                    .append(I18nRes.findValue("_bpm.platform", "单行输入框")).append("</option>").toString());
        }
        if (typeoption.equals("textarea")) {
            html.append(new StringBuilder("<option selected value='textarea'>")
                    .append(I18nRes.findValue("_bpm.platform", "多行输入框")).append("</option>").toString());
        } else {
            html.append(new StringBuilder("<option  value='textarea'>")
                    .append(I18nRes.findValue("_bpm.platform", "多行输入框")).append("</option>").toString());
        }
        if (typeoption.equals("combox")) {
            html.append(new StringBuilder("<option selected value='combox'>")
                    .append(I18nRes.findValue("_bpm.platform", "下拉列表框")).append("</option>").toString());
        } else {
            html.append(new StringBuilder("<option value='combox'>")
                    .append(I18nRes.findValue("_bpm.platform", "下拉列表框")).append("</option>").toString());
        }
        if (typeoption.equals("password")) {
            html.append(new StringBuilder("<option selected value='password'>")
                    .append(I18nRes.findValue("_bpm.platform", "密码输入框")).append("</option>").toString());
        } else {
            html.append(new StringBuilder("<option value='password'>")
                    .append(I18nRes.findValue("_bpm.platform", "密码输入框")).append("</option>").toString());
        }
        if (typeoption.equals("address")) {
            html.append(new StringBuilder("<option selected value='address'>")
                    .append(I18nRes.findValue("_bpm.platform", "地址簿")).append("</option>").toString());
        } else {
            html.append(new StringBuilder("<option value='address'>")
                    .append(I18nRes.findValue("_bpm.platform", "地址簿")).append("</option>").toString());
        }
        return html.toString();
    }

    /**
     * Build the HTML options for the property behaviour select box,
     * marking the given option as selected.
     */
    private String getActionOptionHtml(String actionoption) {
        StringBuilder html = new StringBuilder();
        html.append(new StringBuilder("<option value='0'>")
                .append(I18nRes.findValue("_bpm.platform", "请选择")).append("...</option>").toString());

        // actionoption must not be null. Only disabled, edit and hidden can be marked selected;
        // anything else leaves the "0" placeholder showing.
        if (actionoption.equals("disabled")) {
            html.append(new StringBuilder("<option selected value='disabled'>")
                    .append(I18nRes.findValue("_bpm.platform", "只读")).append("</option>").toString());
        } else {
            html.append(new StringBuilder("<option  value='disabled'>")
                    .append(I18nRes.findValue("_bpm.platform", "只读")).append("</option>").toString());
        }
        if (actionoption.equals("edit")) {
            html.append(new StringBuilder("<option selected value='edit'>")
                    .append(I18nRes.findValue("_bpm.platform", "编辑")).append("</option>").toString());
        } else {
            html.append(new StringBuilder("<option  value='edit'>")
                    .append(I18nRes.findValue("_bpm.platform", "编辑")).append("</option>").toString());
        }
        if (actionoption.equals("hidden")) {
            html.append(new StringBuilder("<option  selected value='hidden'>")
                    .append(I18nRes.findValue("_bpm.platform", "隐藏")).append("</option>").toString());
        } else {
            html.append(new StringBuilder("<option   value='hidden'>")
                    .append(I18nRes.findValue("_bpm.platform", "隐藏")).append("</option>").toString());
        }
        return html.toString();
    }

    /**
     * Add a property to the application context and persist all of the
     * application's properties to its manifest.
     */
    public String addParam(String appId, String propertyJson) {
        ResponseObject ro = ResponseObject.newOkResponse();
        AppsAPIManager apm = AppsAPIManager.getInstance();
        AppContext app = apm.getAppContext(appId);

        JSONObject info = new JSONObject();

        // Every newline is replaced with <br> before parsing, including newlines inside values
        // such as desc. Values are therefore stored with HTML breaks.
        propertyJson = propertyJson.replaceAll("\n", "<br>");

        // An empty payload returns a fail status without touching the application context or the
        // manifest.
        if (!propertyJson.equals("")) {
            String action = "";
            String group = "";
            String name = "";
            String title = "";
            String type = "";
            String desc = "";
            String value = "";
            String referenceValue = "";
            boolean isSystem = false;

            if (propertyJson.equals("")) {
                propertyJson = "{}";
            }

            JSONObject json = JSONObject.parseObject(propertyJson);

            action = json.getString("action");
            name = json.getString("name");
            group = json.getString("group");
            title = json.getString("title");
            type = json.getString("type");

            desc = json.getString("desc");
            referenceValue = json.getString("referenceValue");
            value = json.getString("value");
            // The "system" key must be present. getBoolean returns a Boolean, and a missing key
            // unboxes to null and throws before the try block.
            isSystem = json.getBoolean("system");

            AppContextProperty property = new AppContextPropertyImpl();
            AppContextWrapper wproperty = AppContextWrapper
                    .createAppContextProperty(property);
            wproperty.setAction(action);
            wproperty.setPropertyName(name);
            wproperty.setPropertyGroup(group);
            wproperty.setPropertyTitle(title);
            wproperty.setPropertyType(type);
            wproperty.setPropertyDesc(desc);
            wproperty.setValue(value);
            wproperty.setPropertySystem(isSystem);
            wproperty.setPropertyRef(referenceValue);
            // The manifest is resolved before the application context is touched, so a rejected
            // appId leaves the in-memory properties unchanged.
            File appConfigFile = getInstallManifestFile(appId);
            // The early return mirrors the normal exit, setting info as data so the client always
            // receives a status field.
            if (appConfigFile == null) {
                info.put("status", "fail");
                ro.msg(I18nRes.findValue("_bpm.platform", "获取参数信息失败"));
                ro.warn();
                ro.setData(info);
                return ro.toString();
            }
            try {
                if (app != null) {
                    AppContextWrapper wapp = AppContextWrapper
                            .createWrapper(app);
                    Map<String, AppContextProperty> properties = app
                            .getProperty();
                    // Properties are keyed by name, so adding a name that already exists replaces
                    // the earlier property.
                    properties.put(name, property);
                    wapp.setProperty(properties);
                }
                // The whole property set is rewritten, not just the new entry, because
                // saveProperties receives the full list built from the context.
                List<AppContextProperty> properties = new ArrayList<AppContextProperty>();
                Iterator nit = app.getProperty().values().iterator();
                while (nit.hasNext()) {
                    AppContextProperty myproperty = (AppContextProperty) nit
                            .next();
                    properties.add(myproperty);
                }
                apm
                        .saveProperties(appConfigFile, properties);
                info.put("status", "ok");
                ro.ok();
            } catch (Exception e) {
                info.put("status", "fail");
                e.printStackTrace();
                ro.msg(e.getMessage());
                ro.warn();
            }

        } else {
            info.put("status", "fail");
            ro.msg(I18nRes.findValue("_bpm.platform", "获取参数信息失败"));
            ro.warn();
        }
        ro.setData(info);
        return ro.toString();
    }

    /**
     * Delete a navigation item (system / directory / function). Return
     * the operation state in the response.
     */
    public String delNavDeploy(String navId, String type) {
        ResponseObject ro = ResponseObject.newOkResponse();
        JSONObject info = new JSONObject();
        // A system is only deleted when it has no directories, which keeps directories from being
        // left without a parent system.
        if (type.equals("system")) {
            List<com.evvalio.bpms.commons.portal.navigation.model.NavigationDirectoryModel> list = NavigationDirectoryCache
                    .getListOfSystem(navId);
            if (list.size() > 0) {
                info.put("info", I18nRes.findValue("_bpm.platform", "该子系统下含有目录不可删除"));
                info.put("state", "fail");
                ro.warn();
                ro.msg(I18nRes.findValue("_bpm.platform", "该子系统下含有目录不可删除"));
            } else {
                try {
                    int r = 0;
                    r = NavigationDaoFactory.createNavigationSystem().delete(
                            navId);
                    // The DAO returns the number of rows removed. Zero means nothing matched navId
                    // and is reported as a failure.
                    if (r > 0) {
                        info.put("state", "ok");
                        ro.ok();
                        ro.msg(I18nRes.findValue("_bpm.platform", "删除成功"));
                    } else {
                        info.put("state", "fail");
                        ro.warn();
                        ro.msg(I18nRes.findValue("_bpm.platform", "删除失败"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    info.put("state", "fail");
                    ro.warn();
                    ro.msg(I18nRes.findValue("_bpm.platform", "删除失败"));
                }
            }
        } else if (type.equals("directory")) {
            // A directory is only deleted when it has no functions, for the same reason.
            List<com.evvalio.bpms.commons.portal.navigation.model.NavigationFunctionModel> list = NavigationFunctionCache
                    .getListOfDirectory(navId);
            if (list.size() > 0) {
                info.put("state", "fail");
                ro.warn();
                ro.msg(I18nRes.findValue("_bpm.platform", "该目录下含有功能不可删除"));
            } else {
                try {
                    int r = 0;
                    r = NavigationDaoFactory.createNavigationDirectory().delete(
                            navId);
                    if (r > 0) {
                        info.put("state", "ok");
                        ro.ok();
                        ro.msg(I18nRes.findValue("_bpm.platform", "删除成功"));
                    } else {
                        info.put("state", "fail");
                        ro.warn();
                        ro.msg(I18nRes.findValue("_bpm.platform", "删除失败"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // For any other type, the caches are probed in a fixed order: system, then directory,
            // then function. The first cache holding navId decides what gets deleted, and the
            // method returns there. If no cache holds it, info stays empty and the response keeps
            // its initial ok state.
            NavigationSystemModel model = NavigationSystemCache.getModel(navId);

            if (model != null) {
                try {
                    int r = 0;
                    r = NavigationDaoFactory.createNavigationSystem().delete(
                            navId);
                    if (r > 0) {
                        info.put("state", "ok");
                        ro.ok();
                        ro.msg(I18nRes.findValue("_bpm.platform", "删除成功"));
                    } else {
                        info.put("state", "fail");
                        ro.warn();
                        ro.msg(I18nRes.findValue("_bpm.platform", "删除失败"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    info.put("state", "fail");
                    ro.err();
                    ro.msg(I18nRes.findValue("_bpm.platform", "删除失败"));
                }
                ro.setData(info);
                return ro.toString();
            }

            NavigationDirectoryModel directoryModel = NavigationDirectoryCache
                    .getModel(navId);

            if (directoryModel != null) {
                try {
                    int r = 0;
                    r = NavigationDaoFactory.createNavigationDirectory().delete(
                            navId);
                    if (r > 0) {
                        info.put("state", "ok");
                        info.put("info", I18nRes.findValue("_bpm.platform", "删除成功"));
                        ro.ok();
                        ro.msg(I18nRes.findValue("_bpm.platform", "删除成功"));
                    } else {
                        info.put("state", "fail");
                        info.put("info", I18nRes.findValue("_bpm.platform", "删除失败"));
                        ro.warn();
                        ro.msg(I18nRes.findValue("_bpm.platform", "删除失败"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    info.put("state", "fail");
                    info.put("info", I18nRes.findValue("_bpm.platform", "删除失败"));
                    ro.err();
                    ro.msg(I18nRes.findValue("_bpm.platform", "删除失败"));
                }
                ro.setData(info);
                return ro.toString();
            }

            NavigationFunctionModel functionModel = NavigationFunctionCache
                    .getModel(navId);

            if (functionModel != null) {
                int r = 0;
                try {
                    r = NavigationDaoFactory.createNavigationFunction().delete(
                            navId);
                    if (r > 0) {
                        info.put("state", "ok");
                        info.put("info", I18nRes.findValue("_bpm.platform", "删除成功"));
                        ro.ok();
                        ro.msg(I18nRes.findValue("_bpm.platform", "删除成功"));
                    } else {
                        info.put("state", "fail");
                        info.put("info", I18nRes.findValue("_bpm.platform", "删除失败"));
                        ro.warn();
                        ro.msg(I18nRes.findValue("_bpm.platform", "删除失败"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    info.put("state", "fail");
                    info.put("info", I18nRes.findValue("_bpm.platform", "删除失败"));
                    ro.err();
                    ro.msg(I18nRes.findValue("_bpm.platform", "删除失败"));
                }
                ro.setData(info);
                return ro.toString();
            }
        }
        ro.setData(info);
        return ro.toString();
    }

    /**
     * Deploy a navigation item (system / directory / function) defined in the
     * application manifest into the portal, granting the default menu
     * permission to the related resources.
     */
    public String deployNav(String appId, String appDeployId,
                            String deployType, String pid, String functionType) {
        ResponseObject ro = ResponseObject.newOkResponse();
        JSONObject json = new JSONObject();

        File appConfigFile = getInstallManifestFile(appId);
        if (appConfigFile == null) {
            json.put("state", "fail");
            ro.warn();
            ro.setData(json);
            return ro.toString();
        }
        boolean isSuccess = true;
        // deployType chooses what kind of navigation node is created. functionType chooses which
        // manifest section the template is read from. If functionType matches neither expected
        // value, nav stays null, nothing is created, and isSuccess keeps its initial true.
        if (deployType.equals("system")) {
            NavTpl nav = null;
            if (functionType.equals("function")) {
                nav = DeployUtil.getDeploymentFunctionById(appConfigFile,
                        appDeployId);
            }
            if (functionType.equals("system")) {
                nav = DeployUtil
                        .getDeploymentSystemById(appConfigFile, appDeployId);
            }
            if (nav != null) {
                // createNavSystem signals failure with an empty string, so any non-empty result
                // counts as success.
                isSuccess = !DeployUtil.createNavSystem(nav, appId).equals("");
            }
        } else if (deployType.equals("directory")) {
            NavTpl nav = null;
            if (functionType.equals("function")) {
                nav = DeployUtil.getDeploymentFunctionById(appConfigFile,
                        appDeployId);
            }
            if (functionType.equals("directory")) {
                nav = DeployUtil.getDeploymentDirectoryById(appConfigFile,
                        appDeployId);
            }
            // A directory needs a parent id. With an empty pid no directory is created and the
            // result stays ok.
            if (!pid.equals("")) {
                if (nav != null) {
                    isSuccess = !DeployUtil.createNavDirectory(nav, appId, pid)
                            .equals("");
                }
            }
        } else { // function
            DeploymentFunction deploymentFunction = DeployUtil
                    .getDeploymentFunctionById(appConfigFile, appDeployId);
            // Permissions are only granted after the function has been created.
            isSuccess = DeployUtil.createNavFucntion(deploymentFunction, appId,
                    pid);
            if (isSuccess) {
                PermissionListModel permissionListModel = new PermissionListModel();
                // The same menu permission id is granted to the function, its parent directory,
                // and that directory's system, so the new entry can be reached from the top of the
                // menu down.
                permissionListModel
                        .setPermissionId("ff6a0ce9-1a01-4091-b8c2-7eb3547b0c31");
                permissionListModel.setResourceId(appDeployId);
                permissionListModel.setResourceType("FunctionObject");
                // Each grant first checks isAccessMenuPermission, so repeated deployments do not
                // insert duplicate permission rows.
                if (!PermAPIManager.getInstance().isAccessMenuPermission(
                        "ff6a0ce9-1a01-4091-b8c2-7eb3547b0c31", appDeployId)) {
                    PermissionDaoFactory.createPermissionList().insert(
                            permissionListModel);
                }
                // The cached model is cast to NavigationDirectoryModelImpl to read its system id.
                NavigationDirectoryModelImpl model = (NavigationDirectoryModelImpl) NavigationDirectoryCache
                        .getModel(pid);
                // If pid is not a cached directory, systemId is empty and the system-level grant
                // below is skipped.
                String systemId = model == null ? "" : model.getSystemId();
                // 添加默认目录的权限
                if (!UtilString.isEmpty(pid)) {
                    permissionListModel = new PermissionListModel();
                    permissionListModel
                            .setPermissionId("ff6a0ce9-1a01-4091-b8c2-7eb3547b0c31");
                    permissionListModel.setResourceId(pid);
                    permissionListModel.setResourceType("FunctionObject");
                    if (!PermAPIManager.getInstance().isAccessMenuPermission(
                            "ff6a0ce9-1a01-4091-b8c2-7eb3547b0c31", pid)) {
                        PermissionDaoFactory.createPermissionList().insert(
                                permissionListModel);
                    }
                }
                // 添加默认系统的权限
                if (!UtilString.isEmpty(systemId)) {
                    permissionListModel = new PermissionListModel();
                    permissionListModel
                            .setPermissionId("ff6a0ce9-1a01-4091-b8c2-7eb3547b0c31");
                    permissionListModel.setResourceId(systemId);
                    permissionListModel.setResourceType("FunctionObject");
                    if (!PermAPIManager.getInstance().isAccessMenuPermission(
                            "ff6a0ce9-1a01-4091-b8c2-7eb3547b0c31", systemId)) {
                        PermissionDaoFactory.createPermissionList().insert(
                                permissionListModel);
                    }
                }
            }
        }
        if (isSuccess) {
            json.put("state", "ok");
            ro.ok();
        } else {
            json.put("state", "fail");
            ro.warn();
        }
        ro.setData(json);
        return ro.toString();
    }

    /**
     * Set or clear the suspend flag of an application in its manifest
     * configuration file.
     */
    public String setAppSuspendVal(String appId, boolean suspend) {
        // This method locates the manifest through AppsAPIManager rather than the
        // install-directory lookup used by the other methods.
        File appConfigFile = AppsAPIManager.getInstance()
                .getAppManifestXMLFile(appId);
        Map<String, String> values = new HashMap<String, String>();
        // The flag is stored as the text "true" or "false".
        values.put("suspend", String.valueOf(suspend));
        ResponseObject ro = ResponseObject.newOkResponse(I18nRes.findValue("_bpm.platform", "操作成功"));
        try {
            AppsAPIManager.getInstance().saveKeyValue(appConfigFile,
                    values);
        } catch (Exception e) {
            // On a save error, the initial success message is replaced by the exception text.
            ro.err(ExceptionUtil.getMessage(e));
        }
        return ro.toString();
    }

    /**
     * Batch deploy all navigation items selected in the front end,
     * given as a JSON array of deploy descriptors.
     */
    public String deployAllNav(String deployDatas, String appId) {
        ResponseObject ro = ResponseObject.newOkResponse();

        JSONArray arr = JSONArray.parseArray(deployDatas);
        // An empty array deploys nothing and still returns ok.
        if (arr.size() > 0) {
            for (int i = 0; i < arr.size(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                String id = obj.getString("id");
                String deployType = obj.getString("type");
                String pid = obj.getString("pid");
                // Both the deploy type and the function type are read from the same "type" field.
                // Each entry is deployed as the kind it names, and its template is read from the
                // matching manifest section.
                String functionType = obj.getString("type");
                deployNav(appId, id, deployType, pid, functionType);
            }
        }
        // Per-item results from deployNav are not collected, so this response reports ok whatever
        // the individual deployments returned.
        return ro.toString();
    }

}
