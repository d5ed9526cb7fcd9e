/*
 * Adapts the platform plugin lifecycle to the security processor registry: registering and
 * destroying a plugin profile are passed to SecurityProcessorProfileManager when the profile is a
 * SecurityProcessorProfile. Any other profile is logged as an error for the owning app and
 * refused.
 */
package com.evvalio.bpms.commons.security.processor;

import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.AWSPlugin;
import com.evvalio.apps.resource.plugin.meta.PluginMetas;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;

public class SecurityProcessorPlugin implements AWSPlugin
{
	/**
	 * Built eagerly when the class loads; the private constructor keeps this the only instance.
	 */
	private static SecurityProcessorPlugin securityPlugin = new SecurityProcessorPlugin();

	private SecurityProcessorPlugin() {
		
	}

	public static SecurityProcessorPlugin getInstance()
	{
		return securityPlugin;
	}

	public boolean registerPlugin(AppContext app, AWSPluginProfile plugin)
	{
		// A false result here can also come from the manager rejecting a duplicate security id.
		if(plugin instanceof SecurityProcessorProfile){
			return SecurityProcessorProfileManager.registerPlugin(app, (SecurityProcessorProfile) plugin);
		}else{
			AppsLogger.err(app , "注册"+PluginMetas.getName(plugin)+"["+plugin.getClazzName()+"]失败，原因是该Profile不是AWSPluginProfile实现类");
		}
		return false;
	}

	public boolean destoryPlugin(AppContext app, AWSPluginProfile plugin)
	{
		// Destroy removes by app and class name in the manager, not by security id.
		if(plugin instanceof SecurityProcessorProfile){
			return SecurityProcessorProfileManager.destoryPlugin(app, (SecurityProcessorProfile) plugin);
		}else{
			AppsLogger.err(app , "销毁"+PluginMetas.getName(plugin)+"["+plugin.getClazzName()+"]失败，原因是该Profile不是AWSPluginProfile实现类");
		}
		return false;
	}

}
