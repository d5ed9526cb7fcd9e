/*
 * Keeps the static registry of security processor profiles that plugins register and destroy.
 * Lookup is by security id, and getObject turns a looked-up profile into a fresh processor
 * instance using the owning app's class loader. Register, lookup and destroy all work on the one
 * shared list, which destroy replaces rather than edits.
 */
package com.evvalio.bpms.commons.security.processor;

import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSClassLoaderException;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.sdk.local.SDK;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class SecurityProcessorProfileManager {

	/**
	 * A plain ArrayList with no locking; registration order decides which profile a lookup finds
	 * first.
	 */
	private static List<SecurityProcessorProfile> _list = new ArrayList<SecurityProcessorProfile>();

	public static SecurityProcessorProfile getSecurityProfile(String securityId)
	{
		SecurityProcessorProfile obj = null;
		// Returns the first profile whose id matches, in registration order, or null when none
		// does.
		for (SecurityProcessorProfile sp : _list)
		{
			if ((sp.getSecurityId().equals(securityId)))
			{
				obj = (sp);
				break;
			}
		}
		if (obj == null)
		{
			for (SecurityProcessorProfile sp : _list)
			{
				if ((sp.getSecurityId().equals(securityId)) && sp.isCommon())
				{
					obj = (sp);
					break;
				}
			}
		}
		return obj;
	}

	/**
	 * Rejects a profile when one with the same id exists and either of the two is common. Two
	 * non-common profiles with the same id both register, and lookups then return the earlier one.
	 */
	public static boolean registerPlugin(AppContext app, SecurityProcessorProfile plugin)
	{
		for (SecurityProcessorProfile obj : _list)
		{
			if (obj.getSecurityId().equals(plugin.getSecurityId()) && ((obj.isCommon()) || (plugin.isCommon())))
			{
				AppsLogger.err(app , "注册安全处理器["+plugin.getSecurityId()+"]冲突，原因是该根目录名称已被["+obj.getAppContext().getName()+"]声明");
				return false;
			}
		}
		_list.add(plugin);
		return true;
	}

	public static boolean destoryPlugin(AppContext app, SecurityProcessorProfile plugin)
	{
		// Builds a new list and swaps the reference in, so the loop never removes from the list it
		// iterates. Every profile with the same app id and class name is dropped, and the method
		// returns true even when nothing matched.
		List<SecurityProcessorProfile> new_list = new ArrayList<SecurityProcessorProfile>();
		for (SecurityProcessorProfile obj : _list)
		{
			if (!((plugin.getAppContext().getId().equals(obj.getAppContext().getId())) && (plugin.getClazzName().equals(obj.getClazzName()))))
			{
				new_list.add(obj);
			}
		}
		_list = new_list;
		return true;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static AbstractSecurityProcessor getObject(String clazzName, String securityId)
	{
		if (UtilString.isEmpty(clazzName)){
			throw new AWSIllegalArgumentException("安全处理服务", "EMPT");
		}
		// The profile is found by securityId alone, so clazzName is only checked for emptiness and
		// used for loading and messages.
		SecurityProcessorProfile profile = getSecurityProfile(securityId);
		if (profile == null){
			throw new AWSForbiddenException("安全处理服务类[" + clazzName + "]没有注册，操作被拒绝。");
		}else if (!SDK.getAppAPI().isActive(profile.getAppContext().getId())){
			throw new AWSForbiddenException("应用[" + profile.getAppContext().getName() + "]已停止，安全处理服务[" + profile.getName() + "]暂不可用");
		}
	    Constructor cons = null;
		try
	    {
			Class[] parameterTypes = new Class[0];
			cons = ClassReflect.getConstructor(clazzName, parameterTypes, profile.getAppContext());
			// Loading through the app's bound class loader ties the class to the app that
			// registered the profile.
			profile.getAppContext().getBindClassLoader().loadClass(clazzName);
			// Calls the no-argument constructor, so every call yields a new processor instance.
			return (AbstractSecurityProcessor) cons.newInstance(new Object[0]);
	    }
		catch (AWSException e)
		{
			 SDK.getAppAPI().err(profile.getAppContext(), clazzName + "--" + e.toString());
			 throw e;
		}
		catch (Exception e)
	    {
			SDK.getAppAPI().err(profile.getAppContext(), clazzName + "--" + e.toString());
			throw new AWSClassLoaderException(e);
	    }
    }

	/**
	 * Returns the live list, which destroyPlugin may later replace with a new one.
	 */
	public static List<SecurityProcessorProfile> getProfileList()
	{
		return _list;
	}
}
