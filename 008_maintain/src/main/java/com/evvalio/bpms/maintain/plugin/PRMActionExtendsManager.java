/*
 * Static registry of action-extension plugin profiles, keyed by class name. PRMActionExtendsPlugin
 * fills and empties it through registerPlugin and destroyPlugin. getList returns only the profiles
 * whose owning app is active. getObject builds a plugin instance only after three checks: the
 * class is registered, its registration id matches, and its app is active. It then creates the
 * instance through the app's bound class loader.
 */
package com.evvalio.bpms.maintain.plugin;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSClassLoaderException;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class PRMActionExtendsManager {
    /**
     * Holds at most one profile per class name, because registerPlugin refuses a class name that
     * is already present.
     */
    private static List<PRMActionExtendsPluginProfile> _list = new ArrayList<PRMActionExtendsPluginProfile>();

    private PRMActionExtendsManager() {
    }

    public static boolean registerPlugin(AppContext app, PRMActionExtendsPluginProfile profile) {
        for (PRMActionExtendsPluginProfile p : _list) {
            // On a duplicate class name the earlier profile stays in the list, an error is logged
            // to the app, and false is returned.
            if (p.getClazzName().equals(profile.getClazzName())) {
                p = profile;
                SDK.getAppAPI().err(app, I18nRes.findValue("_bpm.platform", "实例运行管理动作扩展") + "[" + profile.getId() + "]" + I18nRes.findValue("_bpm.platform", "已被注册"));
                return false;
            }
        }
        _list.add(profile);
        return true;
    }

    public static boolean destroyPlugin(AppContext app, PRMActionExtendsPluginProfile profile) {
        // Removal matches by class name, so it removes the stored profile even if a different
        // profile object is passed in; the method returns true either way.
        PRMActionExtendsPluginProfile p = getProfile(profile.getClazzName());
        if (p != null) {
            _list.remove(p);
        }
        return true;
    }

    public static PRMActionExtendsPluginProfile getProfile(String clazzName) {
        for (PRMActionExtendsPluginProfile p : _list) {
            if (p.getClazzName().equals(clazzName)) {
                return p;
            }
        }
        return null;
    }

    public static List<PRMActionExtendsPluginProfile> getList() {
        // Builds a fresh list each call, so callers can change it without affecting the registry.
        List<PRMActionExtendsPluginProfile> list = new ArrayList<PRMActionExtendsPluginProfile>();
        for (PRMActionExtendsPluginProfile p : _list) {

            if (SDK.getAppAPI().isActive(p.getAppContext().getId())) {
                list.add(p);
            }

        }
        return list;
    }

    public static PRMActionExtendsInterface getObject(String clazzName, String id) {
        // A null or empty class name is rejected before any lookup.
        if (UtilString.isEmpty(clazzName)) {
            throw new AWSIllegalArgumentException("实例运行管理动作扩展插件类", "EMPT");
        }
        // Only a class registered under this id is built.
        PRMActionExtendsPluginProfile profile = getProfile(clazzName);
        // The caller's id must equal the id the class was registered with; for example, a class
        // registered as "a" and requested with "b" is refused.
        if (profile == null || !profile.getId().equals(id)) {
            throw new AWSForbiddenException("实例运行管理动作扩展插件类" + "[" + clazzName + "]" + "没有注册，操作被拒绝。");
        }
        // Registration alone is not enough: a plugin whose app is stopped cannot be instantiated.
        if (SDK.getAppAPI().isActive(profile.getAppContext().getId()) == false) {
            throw new AWSForbiddenException("应用[" + profile.getAppContext().getName() + "]已停止，安全处理服务[" + profile.getName() + "]暂不可用");
        }
        Constructor<?> cons = null;

        try {
            Class[] parameterTypes = {};
            // The no-argument constructor is resolved in the plugin's own app context rather than
            // the caller's.
            cons = ClassReflect.getConstructor(clazzName, parameterTypes, profile.getAppContext());
            profile.getAppContext().getBindClassLoader().loadClass(clazzName);
            return (PRMActionExtendsInterface) cons.newInstance();
        } catch (AWSException e) {
            SDK.getAppAPI().err(profile.getAppContext(), clazzName + "--" + e.toString());
            throw e;
        } catch (Exception e) {
            SDK.getAppAPI().err(profile.getAppContext(), clazzName + "--" + e.toString());
            throw new AWSClassLoaderException(e);
        }
    }

    /**
     * Returns the first registered profile whose id equals id, or null when no profile matches.
     */
    public static PRMActionExtendsPluginProfile getFormCommentProfile(String id) {
        PRMActionExtendsPluginProfile profile = null;
        for (PRMActionExtendsPluginProfile sp : _list) {
            if (sp.getId().equals(id)) {
                profile = sp;
                return profile;
            }
        }
        if (profile == null) {
            for (PRMActionExtendsPluginProfile sp : _list) {
                if (sp.getId().equals(id)) {
                    if (sp.isCommon()) {
                        profile = sp;
                        return profile;
                    }
                }
            }
        }
        return profile;
    }

}
