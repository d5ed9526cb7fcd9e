/*
 * Holds a static list of toolbar-action profiles, keyed by class name, that the plugin hook adds
 * to and removes from. Unlike the comment manager, it accepts many profiles but refuses a second
 * one with the same class name. getFormToolbarActionExtendJavaScript looks a profile up by class
 * name, builds a new instance in the owning app and returns its script, falling back to an empty
 * string on every failure.
 */
package com.evvalio.bpms.form.engine.plugin;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FormToolbarActionExtendsManager
{
  private static List<FormToolbarActionExtendsPluginProfile> _list = new ArrayList();

  private FormToolbarActionExtendsManager() {
  }

  public static boolean registerPlugin(AppContext app, FormToolbarActionExtendsPluginProfile profile) {
    // A duplicate class name is refused and the profile already held is kept; the error shows the
    // new profile's id.
    for (FormToolbarActionExtendsPluginProfile p : _list)
    {
      if (p.getClazzName().equals(profile.getClazzName())) {
        p = profile;
        SDK.getAppAPI().err(app, I18nRes.findValue("_bpm.platform", "表单工具条动作扩展") + "[" + profile.getId() + "]" + I18nRes.findValue("_bpm.platform", "已被注册"));
        return false;
      }
    }
    _list.add(profile);
    return true;
  }

  public static boolean destoryPlugin(AppContext app, FormToolbarActionExtendsPluginProfile profile)
  {
    FormToolbarActionExtendsPluginProfile p = getProfile(profile.getClazzName());
    if (p != null)
      _list.remove(p);
    return true;
  }

  public static FormToolbarActionExtendsPluginProfile getProfile(String clazzName)
  {
    Iterator iter = _list.iterator();
    while (iter.hasNext()) {
      FormToolbarActionExtendsPluginProfile p = (FormToolbarActionExtendsPluginProfile)iter.next();
      if (p.getClazzName().equals(clazzName))
        return p;
    }
    return null;
  }

  /**
   * Returns a copy of the registry with the profiles of stopped apps left out.
   */
  public static List<FormToolbarActionExtendsPluginProfile> getList() {
    List list = new ArrayList();

    Iterator iter = _list.iterator();
    while (iter.hasNext()) {
      FormToolbarActionExtendsPluginProfile p = (FormToolbarActionExtendsPluginProfile)iter.next();
      if (SDK.getAppAPI().isActive(p.getAppContext().getId()))
        list.add(p);
    }
    return list;
  }

  public static String getFormToolbarActionExtendJavaScript(String clazzName)
  {
    // An empty name, an unknown class, a stopped app or a failed construction all yield an empty
    // string rather than an error.
    if (UtilString.isEmpty(clazzName)) {
      return "";
    }
    FormToolbarActionExtendsPluginProfile profile = getProfile(clazzName);
    if (profile == null) {
      return "";
    }
    if (!SDK.getAppAPI().isActive(profile.getAppContext().getId())) {
      return "";
    }
    try
    {
      Class[] parameterTypes = new Class[0];
      Constructor cons = ClassReflect.getConstructor(clazzName, parameterTypes, profile.getAppContext());
      FormToolbarActionExtendsInterface obj = (FormToolbarActionExtendsInterface)cons.newInstance(new Object[0]);
      return obj.getJavaScript();
    }
    catch (AWSException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return "";
  }
}
