/*
 * Singleton adapter the app framework calls to register and destroy action-extension plugins. Each
 * call first checks that the profile is a PRMActionExtendsPluginProfile. If it is not, the call
 * logs an error to the app and returns false. If it is, the profile is cast and handed to
 * PRMActionExtendsManager, whose result is returned.
 */
package com.evvalio.bpms.maintain.plugin;

import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.AWSPlugin;
import com.evvalio.apps.resource.plugin.meta.PluginMetas;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;

public class PRMActionExtendsPlugin implements AWSPlugin {

    /**
     * Created eagerly when the class loads, so getInstance always returns the same object.
     */
    private static PRMActionExtendsPlugin instance = new PRMActionExtendsPlugin();

    private PRMActionExtendsPlugin() {
    }

    public static PRMActionExtendsPlugin getInstance() {
        return instance;
    }

    @Override
    public boolean registerPlugin(AppContext app, AWSPluginProfile plugin) {
        if (!(plugin instanceof PRMActionExtendsPluginProfile)) {
            AppsLogger.err(app, "注册" + PluginMetas.getName(plugin) + "[" + plugin.getClazzName() + "]失败，原因是该Profile不是AWSPluginProfile实现类");
            return false;
        }
        // False here means another profile with the same class name is already registered.
        return PRMActionExtendsManager.registerPlugin(app, (PRMActionExtendsPluginProfile) plugin);
    }

    @Override
    public boolean destoryPlugin(AppContext app, AWSPluginProfile plugin) {
        if (!(plugin instanceof PRMActionExtendsPluginProfile)) {
            AppsLogger.err(app, "销毁" + PluginMetas.getName(plugin) + "[" + plugin.getClazzName() + "]失败，原因是该Profile不是AWSPluginProfile实现类");
            return false;
        }
        // Once the type check passes, the result is always true, because destroyPlugin returns
        // true whether or not anything was removed.
        return PRMActionExtendsManager.destroyPlugin(app, (PRMActionExtendsPluginProfile) plugin);
    }

}
