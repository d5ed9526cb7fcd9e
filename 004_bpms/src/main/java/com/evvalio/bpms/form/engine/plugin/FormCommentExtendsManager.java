/*
 * Keeps a static list of comment-extension profiles that the plugin hook fills and empties,
 * accepting a profile only while the list is empty. Lookups go by class name or by id, and only
 * profiles of active apps are listed or instantiated. getObject finds the profile by id, checks
 * that its app is running, then builds a new instance through that app on each call, logging and
 * rethrowing any failure.
 */
package com.evvalio.bpms.form.engine.plugin;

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
import java.util.Iterator;
import java.util.List;

/**
 * 表单审批记录扩展插件的管理，只允许注册一个
 */
public class FormCommentExtendsManager {
    /**
     * Holds zero or one profile, since registerPlugin refuses any second entry.
     */
    private static List<FormCommentExtendsPluginProfile> _list = new ArrayList<FormCommentExtendsPluginProfile>();

    private FormCommentExtendsManager() {
    }

    public static boolean registerPlugin(AppContext app, FormCommentExtendsPluginProfile profile) {

        // The refusal applies even to the same class name; the message names the profile already
        // held at index 0.
        if(_list.size() == 1 ) {
            SDK.getAppAPI().err(
                    app,
                    I18nRes.findValue("_bpm.platform",
                            "表单审批记录扩展只能注册一个，已被") + "["
                            + _list.get(0).getName()
                            + "]" + I18nRes.findValue("_bpm.platform", "注册"));
            return false;
        }
        _list.add(profile);
        return true;
    }

    /**
     * Removes by class name and returns true whether or not a profile was found.
     */
    public static boolean destoryPlugin(AppContext app, FormCommentExtendsPluginProfile profile) {
        FormCommentExtendsPluginProfile p = getProfile(profile.getClazzName());
        if (p != null)
            _list.remove(p);
        return true;
    }

    /**
     * Returns the first exact class-name match, or null; a null argument matches nothing because
     * equals runs on the stored name.
     */
    public static FormCommentExtendsPluginProfile getProfile(String clazzName) {
        Iterator iter = _list.iterator();
        while (iter.hasNext()) {
            FormCommentExtendsPluginProfile p = (FormCommentExtendsPluginProfile) iter.next();
            if (p.getClazzName().equals(clazzName))
                return p;
        }
        return null;
    }

    /**
     * Returns a new list filtered at call time, so callers cannot change the registry, and
     * profiles of stopped apps stay registered.
     */
    public static List<FormCommentExtendsPluginProfile> getList() {

        List<FormCommentExtendsPluginProfile> list = new ArrayList<FormCommentExtendsPluginProfile>();

        Iterator iter = _list.iterator();
        while (iter.hasNext()) {
            FormCommentExtendsPluginProfile p = (FormCommentExtendsPluginProfile) iter.next();
            if (SDK.getAppAPI().isActive(p.getAppContext().getId())) {
                list.add(p);
            }

        }
        return list;
    }

    public static FormCommentExtendsInterface getObject(String clazzName, String id) {
        if (UtilString.isEmpty(clazzName)) {
            throw new AWSIllegalArgumentException("审批记录扩展插件类", "EMPT");
        }
        // The profile is looked up by id; clazzName only names the class to construct.
        FormCommentExtendsPluginProfile profile = getFormCommentProfile(id);
        if (profile == null) {
            throw new AWSForbiddenException("审批记录扩展插件类[" + clazzName + "]没有注册，操作被拒绝。");
        }
        if (!SDK.getAppAPI().isActive(profile.getAppContext().getId())) {
            throw new AWSForbiddenException("应用[" + profile.getAppContext().getName() + "]已停止，安全处理服务[" + profile.getName() + "]暂不可用");
        }
        Constructor<?> cons = null;
        try {
            Class[] parameterTypes = new Class[0];
            // The no-argument constructor is resolved in the profile's app context, so the class
            // comes from that app.
            cons = ClassReflect.getConstructor(clazzName, parameterTypes, profile.getAppContext());
            profile.getAppContext().getBindClassLoader().loadClass(clazzName);
            FormCommentExtendsInterface obj =
                    (FormCommentExtendsInterface) cons.newInstance(new Object[0]);
            return obj;
        } catch (AWSException e) {
            SDK.getAppAPI().err(profile.getAppContext(), clazzName + "--" + e.toString());
            throw e;
        } catch (Exception e) {
            SDK.getAppAPI().err(profile.getAppContext(), clazzName + "--" + e.toString());
            throw new AWSClassLoaderException(e);
        }
    }

    /**
     * Returns the first profile whose id equals the given one, or null when none matches.
     */
    public static FormCommentExtendsPluginProfile getFormCommentProfile(String id) {
        FormCommentExtendsPluginProfile profile = null;

        for (FormCommentExtendsPluginProfile sp : _list) {
            if (sp.getId().equals(id)) {
                profile = sp;
                break;
            }
        }
        if (profile == null) {
            for (FormCommentExtendsPluginProfile sp : _list) {
                if ((sp.getId().equals(id)) && (sp.isCommon())) {
                    profile = sp;
                    break;
                }
            }
        }
        return profile;
    }
}
