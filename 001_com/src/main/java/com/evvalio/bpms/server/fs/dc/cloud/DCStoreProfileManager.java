/*
 * Process-wide registry of store plugin profiles, held in one static list. Registration appends
 * profiles after conflict checks among push-capable ones. Removal rebuilds the list without the
 * matching app and class. The lookups scan the list in insertion order, so the first match wins.
 * getCloudFileObject resolves a profile by app and store id, checks that its app is active,
 * instantiates the class with a no-arg constructor and binds the context.
 */
package com.evvalio.bpms.server.fs.dc.cloud;

import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.DCStorePluginProfile;
import com.evvalio.bpms.server.fs.DCContext;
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

public class DCStoreProfileManager {
	/**
	 * registerPlugin appends to this list in place, destoryPlugin replaces it with a new list, and
	 * getProfileList hands out this same list.
	 */
	private static List<DCStorePluginProfile> _list=new ArrayList<DCStorePluginProfile>();
	
	/**
	 * 获取应用下某个云存储执行器，未找到时取同标识的公共执行器
	 * @param appId 应用ID
	 * @param cloudId 云存储标识
	 * @return
	 */
	public static DCStorePluginProfile getDCProfile(String appId,String cloudId) {
		// Looks first for an exact app and store id match, then for a common profile with the same
		// store id. For example, app "a" asking for store "s" gets a common "s" from app "b" when
		// "a" has none. Returns null when neither exists.
		DCStorePluginProfile profile = null;
		for(DCStorePluginProfile dc:_list) {
			if(dc.getAppContext().getId().equals(appId) && dc.getStoreId().equals(cloudId)) {
				profile = dc;
				return profile;
			}
		}
		if(profile == null) {
			for(DCStorePluginProfile dc:_list) {
				if(dc.getStoreId().equals(cloudId) && dc.isCommon()) {
					profile = dc;
					return profile;
				}
			}
		}
		
		return profile;
	}
	
	public static boolean registerPlugin(AppContext app, DCStorePluginProfile plugin){
		//判断插件是否已经存在
		if(plugin.isSupportPush()) {
			for(DCStorePluginProfile obj:_list){
				if(obj.isSupportPush()){
					// Conflicts are two global (empty-scope) push stores, two with the same
					// non-empty scope, or the same store id where either side is common.
					if(UtilString.isEmpty(plugin.getScope()) && UtilString.isEmpty(obj.getScope())){
						AppsLogger.err(app, "注册CloudDC文件处理器["+plugin.getStoreId()+"]冲突，原因是全局云存储只能有一个，已被["+obj.getAppContext().getName()+"]声明");
						return false;
					}
					if(UtilString.isNotEmpty(plugin.getScope()) && obj.getScope().equals(plugin.getScope())){
						AppsLogger.err(app, "注册CloudDC文件处理器["+plugin.getStoreId()+"]冲突，原因是该云存储只能有一个，已被["+obj.getAppContext().getName()+"]声明");
						return false;
					}
					if(obj.getStoreId().equals(plugin.getStoreId()) && (obj.isCommon() || plugin.isCommon())){
						AppsLogger.err(app, "注册CloudDC文件处理器["+plugin.getStoreId()+"]冲突，原因是该存储名称已被["+obj.getAppContext().getName()+"]声明");
						return false;
					}
				}
			}
		}
		
		_list.add(plugin);
		return true;
	}
	
	public static boolean destoryPlugin(AppContext app, DCStorePluginProfile plugin){
		// Drops every profile with the same app id and class name, not just the given instance,
		// and returns true in every case.
		List<DCStorePluginProfile> new_list = new ArrayList<DCStorePluginProfile>();
		for(DCStorePluginProfile obj:_list){
			if(plugin.getAppContext().getId().equals(obj.getAppContext().getId()) && plugin.getClazzName().equals(obj.getClazzName())){
				continue;
			}
			new_list.add(obj);
		}
		_list = new_list;
		return true;
	}
	
	public static DCStorePluginProfile getCloudDCProfileAppScope(String scopeAppId){
		List<DCStorePluginProfile> profileList = getProfileList();
		for(DCStorePluginProfile cloudDCPluginProfile:profileList){
			// Matches when the profile's scope equals the app id; unlike
			// getCloudDCProfileAllScope, push support is not checked here.
			if(scopeAppId.equals(cloudDCPluginProfile.getScope())){
				return cloudDCPluginProfile;
			}
		}
		return null;
		
	}
	
	public static DCStorePluginProfile getCloudDCProfileAllScope(){
		List<DCStorePluginProfile> profileList = getProfileList();
		for(DCStorePluginProfile cloudDCPluginProfile:profileList){
			if(UtilString.isEmpty(cloudDCPluginProfile.getScope()) && cloudDCPluginProfile.isSupportPush()){
				return cloudDCPluginProfile;
			}
		}
		return null;
		
	}
	
	public static AbstDCStore getCloudFileObject(String clazzName,String appId,String cloudId) {
		Constructor<?> cons=null;
		if(UtilString.isEmpty(clazzName)) {
			throw new AWSIllegalArgumentException("云文档存储服务", "EMPT");
		}
		DCStorePluginProfile profile = getDCProfile(appId, cloudId);
		if(profile == null) {
			throw new AWSForbiddenException("云文档存储服务类["+clazzName+"]没有注册，操作被拒绝。");
		}
		if(!SDK.getAppAPI().isActive(profile.getAppContext().getId())){
			throw new AWSForbiddenException("应用["+ profile.getAppContext().getName() +"]已停止，云文档存储服务["+ profile.getName() +"]暂不可用");
		}
		try {
			Class<?>[] parameterTypes =new Class<?>[0];
			// Needs a public no-argument constructor. The class is also loaded through the app's
			// bound class loader before the instance is made.
			cons = ClassReflect.getConstructor(clazzName, parameterTypes,profile.getAppContext());

			//通过应用绑定的类加载器加载实现类
			profile.getAppContext().getBindClassLoader().loadClass(clazzName);
			return (AbstDCStore) cons.newInstance(new Object[0]);
		}catch(AWSException e){
			SDK.getAppAPI().err(profile.getAppContext(), clazzName + "--"+e.toString());
			throw e;
		}catch(Exception e) {
			SDK.getAppAPI().err(profile.getAppContext(), clazzName + "--"+e.toString());
			throw new AWSClassLoaderException(e);
		}
	}
	
	/**
	 * The profile passed in supplies the class name, app id and store id, and the registry lookup
	 * then decides which app's activity is checked.
	 */
	public static AbstDCStore getCloudFileObject(DCStorePluginProfile cloudDCPluginProfile,DCContext context) {
		AbstDCStore processor = getCloudFileObject(cloudDCPluginProfile.getClazzName(),cloudDCPluginProfile.getAppContext().getId(), cloudDCPluginProfile.getStoreId());
		processor.setContext(context);
		return processor;
	}

	public static List<DCStorePluginProfile> getProfileList() {
		return _list;
	}
	
	/**
	 * Both filters return new lists, so callers can modify them without touching the registry.
	 */
	public static List<DCStorePluginProfile> getPullProfileList(){
		List<DCStorePluginProfile> pullList = new ArrayList<DCStorePluginProfile>();
		for(DCStorePluginProfile profile:_list){
			if(profile.isSupportPull()){
				pullList.add(profile);
			}
		}
		return pullList;
	}
	
	public static List<DCStorePluginProfile> getPushProfileList(){
		List<DCStorePluginProfile> pushList = new ArrayList<DCStorePluginProfile>();
		for(DCStorePluginProfile profile:_list){
			if(profile.isSupportPush()){
				pushList.add(profile);
			}
		}
		return pushList;
	}
}
