/*
 * Singleton plugin hook that checks a profile's type before handing it to the comment-extension
 * manager for registration or removal. Both methods log an error and return false when the profile
 * is of another type; otherwise they pass on the manager's result.
 */
package com.evvalio.bpms.form.engine.plugin;

import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.AWSPlugin;
import com.evvalio.apps.resource.plugin.meta.PluginMetas;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;

public class FormCommentExtendsPlugin
  implements AWSPlugin
{
  /**
   * Created eagerly at class load; the private constructor makes getInstance the only way to reach
   * it.
   */
  private static FormCommentExtendsPlugin formCommentExtendsPlugin = new FormCommentExtendsPlugin();

  private FormCommentExtendsPlugin()
  {
  }

  public static FormCommentExtendsPlugin getInstance()
  {
    return formCommentExtendsPlugin;
  }

  public boolean registerPlugin(AppContext app, AWSPluginProfile plugin)
  {
    if (!(plugin instanceof FormCommentExtendsPluginProfile)) {
      AppsLogger.err(app, "注册" + PluginMetas.getName(plugin) + "[" + plugin.getClazzName() + "]失败，原因是该Profile不是"+
        "AWSPluginProfile实现类");
      return false;
    }
    // Returns false when another comment extension is already registered.
    return FormCommentExtendsManager.registerPlugin(app, (FormCommentExtendsPluginProfile)plugin);
  }

  public boolean destoryPlugin(AppContext app, AWSPluginProfile plugin)
  {
    if (!(plugin instanceof FormCommentExtendsPluginProfile)) {
      AppsLogger.err(app, "销毁" + PluginMetas.getName(plugin) + "[" + plugin.getClazzName() + "]失败，原因是该Profile"+
        "不是AWSPluginProfile实现类");
      return false;
    }
    return FormCommentExtendsManager.destoryPlugin(app, (FormCommentExtendsPluginProfile)plugin);
  }
}
