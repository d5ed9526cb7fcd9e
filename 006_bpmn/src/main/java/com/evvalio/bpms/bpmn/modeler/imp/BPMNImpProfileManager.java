/*
 * Keeps a static registry of BPMN import plugin profiles, matched by exact class name, and builds
 * parser instances from them. Profiles are added through registerPlugin and removed through
 * destoryPlugin. getList and getBPMNParserObject only admit profiles whose owning app is active. A
 * parser is created by reflection from its no-argument constructor, resolved through the profile's
 * app context, so its class must be registered first.
 */
package com.evvalio.bpms.bpmn.modeler.imp;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.BPMNImpPluginProfile;
import com.evvalio.bpms.bpmn.modeler.imp.bpmntrans.BPMNParser;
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

public final class BPMNImpProfileManager {

	private BPMNImpProfileManager(){
		
	}
	
	/**
	 * Shared by every caller; it keeps registration order, and each lookup scans it from the
	 * start.
	 */
	private static List<BPMNImpPluginProfile> _list = new ArrayList<BPMNImpPluginProfile>();
	
	public static boolean registerPlugin(AppContext app,BPMNImpPluginProfile profile){
		for(BPMNImpPluginProfile p:_list){
			// A duplicate class name is rejected with a logged error and false; the profile
			// already in the list stays.
			if(p.getClazzName().equals(profile.getClazzName())){
				p = profile;
				SDK.getAppAPI().err(app, "BPMN导入适配器[" + profile.getTitle() + "]已被注册");
				return false;
			}
		}
		_list.add(profile);
		return true;
	}
	
	public static boolean destoryPlugin(AppContext app,BPMNImpPluginProfile profile){
		BPMNImpPluginProfile p = getProfile(profile.getClazzName());
		if(p!= null){
			_list.remove(p);
		}
		// Returns true whether or not a matching profile was found.
		return true;
	}
	
	public static BPMNImpPluginProfile getProfile(String clazzName){
		for(BPMNImpPluginProfile p:_list){
			if(p.getClazzName().equals(clazzName)){
				return p;
			}
		}
		return null;
	}
	
	public static List<BPMNImpPluginProfile> getList(){
		// Builds a new list, so callers cannot change the registry through the result.
		List<BPMNImpPluginProfile> list = new ArrayList<BPMNImpPluginProfile>();
		for(BPMNImpPluginProfile p:_list){
			if(SDK.getAppAPI().isActive(p.getAppContext().getId())){
				list.add(p);
			}
		}
		return list;
	}
	
	public static BPMNParser getBPMNParserObject(String clazzName) {
		if (UtilString.isEmpty(clazzName)) {
			throw new AWSIllegalArgumentException("BPMN导入适配器类", "EMPT");
		}
		BPMNImpPluginProfile profile = getProfile(clazzName);
		if (profile == null) {
			throw new AWSForbiddenException("BPMN导入适配器类[" + clazzName + "]没有注册，操作被拒绝。");
		}
		if(!SDK.getAppAPI().isActive(profile.getAppContext().getId())){
			throw new AWSForbiddenException("应用[" + profile.getAppContext().getName() + "]已停止，BPMN导入适配器[" + profile.getTitle() + "]暂不可用");
		}
		Constructor<?> cons = null;
		try {
			
			Class<?>[] parameterTypes = new Class<?>[] {};
			cons = ClassReflect.getConstructor(clazzName, parameterTypes, profile.getAppContext());
			profile.getAppContext().getBindClassLoader().loadClass(clazzName);
			return (BPMNParser) cons.newInstance();
		} catch (AWSException e) {
			SDK.getAppAPI().err(profile.getAppContext(),  clazzName + "--" + e.toString());
			throw e;
		} catch (Exception e) {
			SDK.getAppAPI().err(profile.getAppContext(),  clazzName + "--" + e.toString());
			throw new AWSClassLoaderException(e);
		}
	}
}
