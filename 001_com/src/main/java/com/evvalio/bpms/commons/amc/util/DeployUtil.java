/*
 * Creates, removes and enables or disables an app's portal navigation entries at three levels
 * (system, directory and function) from the deployment menus in its manifest.xml. Creation runs
 * top-down: createNavFucntion checks which parents exist using manifest lookups and cache scans,
 * inserts only what is missing, or hands off to createThreeNav, which chains createNavSystem,
 * createNavDirectory and createNavFucntion. Removal and activity changes walk the app's menu tree
 * bottom-up: functions, then their directory, then the system. The per-item helpers return "1" on
 * success, "-1" on failure and "" when nothing was attempted.
 */
package com.evvalio.bpms.commons.amc.util;

import com.evvalio.apps.lifecycle.AppInstaller;
import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.AppsResource;
import com.evvalio.apps.resource.ManifestXML;
import com.evvalio.apps.resource.deployment.DeploymentDirectory;
import com.evvalio.apps.resource.deployment.DeploymentFunction;
import com.evvalio.apps.resource.deployment.DeploymentSystem;
import com.evvalio.apps.resource.deployment.NavTpl;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationDirectoryCache;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationFunctionCache;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationSystemCache;
import com.evvalio.bpms.commons.portal.navigation.dao.NavigationDaoFactory;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationDirectoryModel;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationFunctionModel;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationSystemModel;
import com.evvalio.bpms.commons.portal.navigation.model.impl.NavigationDirectoryModelImpl;
import com.evvalio.bpms.commons.portal.navigation.model.impl.NavigationFunctionModelImpl;
import com.evvalio.bpms.commons.portal.navigation.model.impl.NavigationSystemModelImpl;
import com.evvalio.bpms.commons.portal.navigation.util.NavigationUtil;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AppContainerException;
import com.evvalio.i18n.I18nRes;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * @className: DeployUtil
 * @description: 导航的部署工具类。
 */
public class DeployUtil {
	
	/**
	 * 创建二级系统菜单
	 * @param nav
	 * @return 系统ID
	 */
	public static String  createNavSystem(NavTpl nav, String appId){
		
		// Each icon is resolved for appId, and the name goes through JavascriptEscape.unescape, so
		// the stored system name is the unescaped text.
		NavigationSystemModelImpl systemModel=new NavigationSystemModelImpl();
		systemModel.setAppId(appId);
		systemModel.setId(nav.getId());
		systemModel.setSystemName(JavascriptEscape.unescape(nav.getName()));
		systemModel.setIcon16(nav.getIcon16(appId));
		systemModel.setIcon64(nav.getIcon64(appId));
		systemModel.setNotifier(nav.getNotifier());
		systemModel.setIcon96(nav.getIcon96(appId));
		systemModel.setLinkUrl(nav.getUrl());
		systemModel.setLinkTarget(nav.getTarget());
		
		// Any insert result of 0 or more counts as success and returns the template id, so callers
		// can use it as the parent id. A result below 0 returns "", which createThreeNav treats as
		// failure.
		int r=NavigationDaoFactory.createNavigationSystem().insert(systemModel);
		if (r>-1) {
			return systemModel.getId();
		}else {
			return "";
		}
	}
	
	/**
	 * 创建三级目录菜单
	 * @param nav
	 * @param appId
	 * @param systemId
	 * @return	目录ID
	 */
	public static String createNavDirectory(NavTpl nav,String appId,String systemId){
		NavigationDirectoryModelImpl directoryModel=new NavigationDirectoryModelImpl();
		directoryModel.setAppId(appId);
		directoryModel.setId(nav.getId());
		directoryModel.setDirectoryName(JavascriptEscape.unescape(nav.getName()));
		directoryModel.setIcon16(nav.getIcon16(appId));
		directoryModel.setIcon64(nav.getIcon64(appId));
		directoryModel.setNotifier(nav.getNotifier());
		directoryModel.setIcon96(nav.getIcon96(appId));
		directoryModel.setLinkUrl(nav.getUrl());
		directoryModel.setLinkTarget(nav.getTarget());
		directoryModel.setSystemId(systemId);
		// Only a positive order index is copied. A value of 0 or below leaves the model's default
		// ordering in place.
		if (nav.getOrderIndex()>0) {
			directoryModel.setOrderIndex(nav.getOrderIndex());
		}
		
		// Same result rule as createNavSystem: r >= 0 yields the directory id, and anything lower
		// yields "".
		int r=NavigationDaoFactory.createNavigationDirectory().insert(directoryModel);
		if (r>-1) {
			return directoryModel.getId();
		}else {
			return "";
		}
	}
	
	/**
	 * 创建四级功能菜单，所需的系统或目录不存在时一并创建
	 * @param deploymentFunction
	 * @param appId
	 * @param directoryId
	 * @return	是否创建成功
	 */
	public static boolean createNavFucntion(DeploymentFunction deploymentFunction,String appId,String directoryId){
		NavigationFunctionModelImpl functionModel=new NavigationFunctionModelImpl();
		
		boolean dirIsExt=true;
		boolean systemExt=true;
		 
		// The path is relative, so java.io.File resolves it against the process working directory,
		// and both lookups below read that file by directoryId.
		File appConfigFile = new File("../apps/install/" +appId+ "/" + "manifest.xml");
		// getSystemFromDir returns null when no manifest system holds directoryId, and
		// isExtSystemFromDir then yields false.
		DeploymentSystem deploymentSystem=DeployUtil.getSystemFromDir(appConfigFile,directoryId);
		DeploymentDirectory deploymentDirectory=DeployUtil.getDeploymentFromDirId(directoryId,appConfigFile);
		systemExt=DeployUtil.isExtSystemFromDir(deploymentSystem);
		dirIsExt=DeployUtil.isExtDeploymentFromDirId(deploymentDirectory);
		// If the manifest lookup fails, for example because directoryId is absent from
		// manifest.xml so deploymentDirectory is null, but NavigationDirectoryCache already has
		// that id, then both flags are forced true. Only the function is then inserted under the
		// existing directory.
		if (!dirIsExt) {
			NavigationDirectoryModel dmodel = NavigationDirectoryCache.getModel(directoryId);
			if (dmodel!=null) {
				systemExt=true;
				dirIsExt=true;
			}
		}
		
		// There are three cases. If system and directory both exist, only the function is
		// inserted. If the system exists but the directory does not, the directory is inserted
		// first and then the function. If the system is missing, createThreeNav builds every
		// level.
		if (systemExt&&dirIsExt) {
			//创建四级功能
			NavigationFunctionModel model =NavigationFunctionCache. getModel(deploymentFunction.getId());
			// A function id that is already cached returns true without any DAO call, so deploying
			// the same function again still reports success.
			if (model==null) {
				functionModel.setAppId(appId);
				functionModel.setDirectoryId(directoryId);
				functionModel.setId(deploymentFunction.getId());
				functionModel.setFunctionName(JavascriptEscape.unescape(deploymentFunction.getName()));
				functionModel.setIcon16(deploymentFunction.getIcon16(appId));
				functionModel.setIcon64(deploymentFunction.getIcon64(appId));
				functionModel.setNotifier(deploymentFunction.getNotifier());
				functionModel.setIcon96(deploymentFunction.getIcon96(appId));
				functionModel.setLinkUrl(deploymentFunction.getUrl());
				functionModel.setLinkTarget(deploymentFunction.getTarget());
				if (deploymentFunction.getOrderIndex()>0) {
					functionModel.setOrderIndex(deploymentFunction.getOrderIndex());
				}
				
				int r=NavigationDaoFactory.createNavigationFunction().insert(functionModel);
				if (r>-1) {
					return true;
				}else {
					return false;
				}
			}else{
				return true;
			}					
		}else if (systemExt&&!dirIsExt) {
    			//创建三级目录
    			NavigationDirectoryModel model =NavigationDirectoryCache. getModel(directoryId);
    			// The function below is inserted whether or not this directory insert succeeds,
    			// and only the function insert result decides the return value.
    			if (model==null) {
    				NavigationDirectoryModelImpl navDireModel=new NavigationDirectoryModelImpl();
    				navDireModel.setAppId(appId);
    				// The parent system id is the manifest system found for directoryId, which in
    				// this branch was found in NavigationSystemCache.
    				navDireModel.setSystemId(deploymentSystem.getId());
    				navDireModel.setId(directoryId);
    				navDireModel.setDirectoryName(JavascriptEscape.unescape(deploymentDirectory.getName()));
    				navDireModel.setIcon16(deploymentDirectory.getIcon16(appId));
    				navDireModel.setIcon64(deploymentDirectory.getIcon64(appId));
    				navDireModel.setNotifier(deploymentDirectory.getNotifier());
    				navDireModel.setIcon96(deploymentDirectory.getIcon96(appId));
    				navDireModel.setLinkUrl(deploymentDirectory.getUrl());
    				navDireModel.setLinkTarget(deploymentDirectory.getTarget());
    				if (deploymentDirectory.getOrderIndex()>0) {
    					navDireModel.setOrderIndex(deploymentDirectory.getOrderIndex());
    				}
    				
    				NavigationDaoFactory.createNavigationDirectory().insert(navDireModel);
    			}
    				
				//创建四级功能
				NavigationFunctionModel funModel =NavigationFunctionCache. getModel(deploymentFunction.getId());
				if (funModel==null) {
					functionModel.setAppId(appId);
					functionModel.setDirectoryId(directoryId);
					functionModel.setId(deploymentFunction.getId());
					functionModel.setFunctionName(JavascriptEscape.unescape(deploymentFunction.getName()));
					functionModel.setIcon16(deploymentFunction.getIcon16(appId));
					functionModel.setIcon64(deploymentFunction.getIcon64(appId));
					functionModel.setNotifier(deploymentFunction.getNotifier());
					functionModel.setIcon96(deploymentFunction.getIcon96(appId));
					functionModel.setLinkUrl(deploymentFunction.getUrl());
					functionModel.setLinkTarget(deploymentFunction.getTarget());
					if (deploymentFunction.getOrderIndex()>0) {
						functionModel.setOrderIndex(deploymentFunction.getOrderIndex());
					}
					
					int rr=NavigationDaoFactory.createNavigationFunction().insert(functionModel);
					if (rr>-1) {
						return true;
					}else {
						return false;
					}
				}else{
					return true;
				}
					
			}else {
					// Passes isShowlog false, so no deploy message is recorded. createThreeNav
					// finishes by calling createNavFucntion with the directory id it found or
					// created.
					return DeployUtil.createThreeNav(appId, deploymentSystem, deploymentDirectory, deploymentFunction,false,"");
			}
	}
	
	
	/**
	 * 卸载功能权限
	 * @param appId
	 * @param functionModel
	 */
	public static String removeAppFunctionDeployInfo(String appId,NavigationFunctionModel functionModel){
		StringBuffer error=new StringBuffer();
		int r=0;
		// Returns "" when the model is null or owned by another app. It returns "1" when delete
		// reports at least one row, and "-1" on zero rows or any exception. Callers test only for
		// "-1", so "" is logged like success.
		if(functionModel != null&&functionModel.getAppId().equals(appId)){
			try{
				r = NavigationDaoFactory.createNavigationFunction().delete(functionModel.getId());
				if(r > 0){
					error.append("1");
				}else {
					error.append("-1");
				}
			}catch (Exception e) {
				e.printStackTrace();
				error.append("-1");
			}
		}
		return error.toString();
	}
	
	/**
	 * 卸载目录权限
	 * @param appId
	 * @param directoryModel
	 * @return
	 */
	public static String removeAppDirectoryDeployInfo(String appId,NavigationDirectoryModel directoryModel){
		StringBuffer error=new StringBuffer();
		int r=0;
		if(directoryModel != null){
			List<NavigationFunctionModel> functions=NavigationFunctionCache. getListOfDirectory(directoryModel.getId());
			// The directory is deleted only when appId owns it and NavigationFunctionCache lists
			// no functions for it at this moment. A directory that still has functions yields ""
			// rather than "-1".
			if(directoryModel.getAppId().equals(appId)&&functions.size()==0){
				try{
					r = NavigationDaoFactory.createNavigationDirectory().delete(directoryModel.getId());
					if(r > 0){
						error.append("1");
					}else {
						error.append("-1");
					}
				}catch (Exception e) {
					e.printStackTrace();
					error.append("-1");
				}
			}
		}
		return error.toString();
	}
	
	/**
	 * 卸载系统权限
	 * @param appId
	 * @param systemModel
	 * @return
	 */
	public static String removeAppSystemDeployInfo(String appId,NavigationSystemModel systemModel){
		StringBuffer error=new StringBuffer();
		if(systemModel != null){
			List<NavigationDirectoryModel> directorys=NavigationDirectoryCache.getListOfSystem(systemModel.getId());
			// Same rule one level up: the system is deleted only if NavigationDirectoryCache lists
			// no directories under it when checked.
			if(systemModel.getAppId().equals(appId)&&directorys.size()==0){
				int r=0;
				try{
					r = NavigationDaoFactory.createNavigationSystem().delete(systemModel.getId());
					if(r > 0){
						error.append("1");
					}else {
						error.append("-1");
					}
				}catch (Exception e) {
					e.printStackTrace();
					error.append("-1");
				}
			}
		}
		return error.toString();
	}
	
	/**
	 * 系统启用或停用
	 * @param appId
	 * @param systemModel
	 * @param isActivity  true启用,false停用
	 * @return
	 */
	public static String modifyAppSystemActivity(String appId,NavigationSystemModel systemModel,boolean isActivity){
		StringBuffer error=new StringBuffer();
		if(systemModel != null){
			List<NavigationDirectoryModel> directorys=NavigationDirectoryCache.getListOfSystem(systemModel.getId());
			// Only systems owned by appId change activity, whether or not they still have cached
			// directories.
			if(systemModel.getAppId().equals(appId)){
				int r=0;
				try{
					// If systemModel is not this Impl class, the ClassCastException is caught
					// below and "-1" is returned.
					NavigationSystemModelImpl sysImpl=(NavigationSystemModelImpl)systemModel;
					if (sysImpl != null) {
						sysImpl.setActivity(isActivity);
						r = NavigationDaoFactory.createNavigationSystem().update(sysImpl);
					}
					// r stays 0 when no update runs, and a count of 0 also means failure, so only
					// a positive row count gives "1".
					if(r > 0){
						error.append("1");
					}else {
						error.append("-1");
					}
				}catch (Exception e) {
					e.printStackTrace();
					error.append("-1");
				}
			}
		}
		return error.toString();
	}
	
	/**
	 * 功能启用或停用
	 * @param appId
	 * @param functionModel
	 * @param isActivity true启用,false停用
	 * @return
	 */
	public static String modifyAppFunctionActivity(String appId,NavigationFunctionModel functionModel,boolean isActivity){
		StringBuffer error=new StringBuffer();
		int r=0;
		// Same ownership check as the removal helper: a function of another app returns "" and is
		// left unchanged.
		if(functionModel != null&&functionModel.getAppId().equals(appId)){
			try{
				NavigationFunctionModelImpl functionModelImpl=(NavigationFunctionModelImpl) functionModel;
				if (functionModelImpl != null) {
					functionModelImpl.setActivity(isActivity);
					r = NavigationDaoFactory.createNavigationFunction().update(functionModelImpl);
				}
				if(r > 0){
					error.append("1");
				}else {
					error.append("-1");
				}
			}catch (Exception e) {
				e.printStackTrace();
				error.append("-1");
			}
		}
		return error.toString();
	}
	
	/**
	 * 目录启用或停用
	 * @param appId
	 * @param directoryModel
	 * @param isActivity true启用,false停用
	 * @return
	 */
	public static String modifyAppDirectoryActivity(String appId,NavigationDirectoryModel directoryModel,boolean isActivity){
		StringBuffer error=new StringBuffer();
		if(directoryModel != null){
			List<NavigationFunctionModel> functions=NavigationFunctionCache. getListOfDirectory(directoryModel.getId());
			// Only directories owned by appId change activity, whether or not they still list
			// functions.
			if(directoryModel.getAppId().equals(appId)){
				int r=0;
				try{
					NavigationDirectoryModelImpl navigationDirectoryModelImpl=(NavigationDirectoryModelImpl) directoryModel;
					if (navigationDirectoryModelImpl != null) {
						// The flag is set on the passed-in object before the update, so the object
						// keeps the new value even when the update returns 0 or throws.
						navigationDirectoryModelImpl.setActivity(isActivity);
						r = NavigationDaoFactory.createNavigationDirectory().update(navigationDirectoryModelImpl);
					}
					if(r > 0){
						error.append("1");
					}else {
						error.append("-1");
					}
				}catch (Exception e) {
					e.printStackTrace();
					error.append("-1");
				}
			}
		}
		return error.toString();
	}
	/**
	 * Makes sure the system, directory and function exist in that order, reusing cached entries by
	 * manifest id and creating missing ones. Returns false if deploymentSystem is null or a system
	 * or directory insert fails. Returns true if the function already exists or its creation
	 * succeeds.
	 */
	public static boolean createThreeNav(String appId,DeploymentSystem deploymentSystem,DeploymentDirectory deploymentDirectory,DeploymentFunction deploymentFunction,boolean isShowlog,String mes){
		if (deploymentSystem!=null) {
			//自动创建三级目录系统
			String id = deploymentSystem.getId();
			NavigationSystemModel sysModel = NavigationSystemCache.getModel(id);
			// When the system is cached, id keeps the manifest id. Otherwise it becomes
			// createNavSystem's result, which is "" on insert failure and is checked next.
			if (sysModel==null) {
				id=DeployUtil.createNavSystem(deploymentSystem, appId);
			}
			if (!id.equals("")) {
				String did = deploymentDirectory.getId();
				NavigationDirectoryModel dirModel = NavigationDirectoryCache.getModel(did);
				// Same pattern for the directory, created under the system id settled above if it
				// is not cached.
				if (dirModel==null) {
					did = DeployUtil.createNavDirectory(deploymentDirectory, appId,id);
				}
				if (!did.equals("")) {
					// The message is stored in AppInstaller.deployMessageMap keyed by appId, with
					// mes naming the item that triggered the creation.
					if (isShowlog) {
						AppInstaller.deployMessageMap.put(appId,"信息:["+mes+"]自动创建三级导航菜单");
					}
					String fid=deploymentFunction.getId();
					NavigationFunctionModel fmodel = NavigationFunctionCache.getModel(fid);
					// iscreat defaults to true, so an already cached function counts as success.
					boolean iscreat=true;
					if (fmodel==null) {
						iscreat=DeployUtil.createNavFucntion(deploymentFunction, appId, did);
					}
					return iscreat;
				}
			}
		}
		return false;
	}
	
	private static DeploymentDirectory getDeploymentFromDirId(String directoryId,File appConfigFile) {
		return DeployUtil.getDeploymentDirectoryById(appConfigFile, directoryId);
	}
	
	/**
	 * 查询是否与本地创建的导航菜单目录ID相同
	 * @param directory
	 * @return true存在，false不存在
	 */
	private static boolean isExtDeploymentFromDirId(DeploymentDirectory directory) {
		// Despite the helper's name, getDirectoryNameIsHas compares ids only, so this is true
		// exactly when the manifest directory is non-null and its id is in
		// NavigationDirectoryCache.
		if (directory!=null) {
			String existingId = getDirectoryNameIsHas(directory);
			if (!existingId.equals("")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 判断是否存在系统
	 * @param deploymentSystem
	 * @return 存在系统则返回系统ID，不存在返回空字符串
	 */
	public static String getSystemNameIsHas(DeploymentSystem deploymentSystem) {
		// Linear scan of the whole system cache by id. It returns the matching id, which equals
		// deploymentSystem.getId(), or "" when none matches.
		String id="";
		Iterator<NavigationSystemModel> ns = NavigationSystemCache.getCache().iterator();
		while (ns.hasNext()) {
			NavigationSystemModel navigationSystemModel = ns.next();
			if (navigationSystemModel.getId().equals(deploymentSystem.getId())) {
				id=navigationSystemModel.getId();
				return id;
			}
		}
		return id;
	}
	/**
	 * 判断是否存在目录
	 * @param deploymentDirectory
	 * @return 存在目录则返回目录ID，不存在返回空字符串
	 */
	public static String getDirectoryNameIsHas(DeploymentDirectory deploymentDirectory) {
		String id="";
		Iterator<NavigationDirectoryModel> nd = NavigationDirectoryCache.getCache().iterator();
		while (nd.hasNext()) {
			NavigationDirectoryModel navigationDirectoryModel = nd.next();
			if (deploymentDirectory.getId().equals(navigationDirectoryModel.getId())) {
				id=navigationDirectoryModel.getId();
				return id;
			}
		}
		return id;
	}
	/**
	 * 按名称和链接地址判断是否存在功能
	 * @param deploymentFunction
	 * @return 存在功能则返回功能ID，不存在返回空字符串
	 */
	public static String getFunctionNameIsHas(DeploymentFunction deploymentFunction) {
		// Matches on the cached function name localized to the current user's language plus the
		// link URL. A deployment function with an empty name never matches, so "" is returned.
		Iterator<NavigationFunctionModel> nf = NavigationFunctionCache.getCache().iterator();
		while (nf.hasNext()) {
			NavigationFunctionModel navigationFunctionModel = nf.next();
			String name = NavigationUtil.getLangName(I18nRes.getUserLanguage(),navigationFunctionModel.getFunctionName());
			if (!deploymentFunction.getName().equals("")&& name.equals(deploymentFunction.getName())
					&&deploymentFunction.getUrl().equals(navigationFunctionModel.getLinkUrl())) {
				return navigationFunctionModel.getId();
			}
		}
		return "";
	}
	
	/**
	 * 通过系统信息获得系统模型
	 * @param deploymentSystem
	 * @return
	 */
	public static NavigationSystemModel getSystemModelByDeploymentSystem(DeploymentSystem deploymentSystem){
		// Both link URL and id must be equal, so a cached system with the same id but a different
		// URL gives null.
		Iterator<NavigationSystemModel> ns = NavigationSystemCache.getCache().iterator();
		while (ns.hasNext()) {
			NavigationSystemModel navigationSystemModel = ns.next();
			if (deploymentSystem.getUrl().equals(navigationSystemModel.getLinkUrl())&&deploymentSystem.getId().equals(navigationSystemModel.getId())) {
				return navigationSystemModel;
			}
		}
		return null;
	}
	/**
	 * 通过目录信息获得目录模型
	 * @param deploymentDirectory
	 * @return
	 */
	public static NavigationDirectoryModel getDirectoryModelByDeploymentDirectory(DeploymentDirectory deploymentDirectory){
		Iterator<NavigationDirectoryModel> nd = NavigationDirectoryCache.getCache().iterator();
		while (nd.hasNext()) {
			NavigationDirectoryModel navigationDirectoryModel = nd.next();
			// Compares the localized cached name with the unescaped deployment name, plus the URL.
			// Ids are not compared, so the first cache entry with equal name and URL is returned.
			String name =NavigationUtil.getLangName(I18nRes.getUserLanguage(), navigationDirectoryModel.getDirectoryName());
			if (name.equals(JavascriptEscape.unescape(deploymentDirectory.getName())) &&deploymentDirectory.getUrl().equals(navigationDirectoryModel.getLinkUrl())) {
				return navigationDirectoryModel;
			}
		}
		return null;
	}
	/**
	 * 通过功能信息获得功能模型
	 * @param deploymentFunction
	 * @return
	 */
	public static NavigationFunctionModel getFunctionByDeploymentFunction(DeploymentFunction deploymentFunction){
		Iterator<NavigationFunctionModel> nf = NavigationFunctionCache.getCache().iterator();
		while (nf.hasNext()) {
			NavigationFunctionModel navigationFunctionModel = nf.next();
			// Matches on id only, unlike the directory lookup above.
			if (navigationFunctionModel.getId().equals(deploymentFunction.getId())) {				
				return navigationFunctionModel;
			}
		}
		
		return null;
	}
	
	/**
	 * 通过目录ID获取系统信息
	 * @param appConfigFile
	 * @param directoryId
	 * @return
	 */
	public static DeploymentSystem getSystemFromDir(File appConfigFile,String directoryId) {
		// For each system, the manifest is queried again for its directories. The first system
		// holding directoryId is returned, or null when the manifest declares no such directory.
		List<DeploymentSystem> systems = DeployUtil.getDeploymentSystems(appConfigFile);
		
		for(DeploymentSystem deploymentSystem : systems){
			
			List<DeploymentDirectory> dirs = DeployUtil.getDeploymentDirectorys(appConfigFile, deploymentSystem.getId());
			for(DeploymentDirectory deploymentDirectory : dirs){
				if (directoryId.equals(deploymentDirectory.getId())) {
					return deploymentSystem; 
				}
			}
		}
		return null;
	}
	
	/**
	 * 判断根据文件获取的系统ID是否与本地创建的相同
	 * @param deploymentSystem
	 * @return true存在，false不存在
	 */
	public static boolean isExtSystemFromDir(DeploymentSystem deploymentSystem){
		// A null system, which getSystemFromDir returns for an unknown directory, gives false
		// without scanning the cache.
		if (deploymentSystem!=null) {
			String existingId = getSystemNameIsHas(deploymentSystem);
			if (!existingId.equals("")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 获得二级系统菜单
	 */
	public static List<DeploymentSystem> getDeploymentSystems(File appConfigFile) {
		// This and the lookups below pass their arguments unchanged to the ManifestXML singleton.
		return ManifestXML.getInstance().getDeploymentSystems(appConfigFile);
	}
	
	/**
	 * 获得四级功能菜单
	 */
	public static List<DeploymentFunction> getDeploymentFunctions(File appConfigFile) {
		return ManifestXML.getInstance().getDeploymentFunctions(appConfigFile);
	}
	
	/**
	 * 获得二级系统菜单
	 */
	public static DeploymentSystem getDeploymentSystemById(File appConfigFile, String id) {
		return ManifestXML.getInstance().getDeploymentSystemById(appConfigFile,id);
	}
	
	/**
	 * 获得三级目录菜单
	 */
	public static DeploymentDirectory getDeploymentDirectoryById(File appConfigFile, String id) {
		return ManifestXML.getInstance().getDeploymentDirectoryById(appConfigFile, id);
	}
	
	/**
	 * 获得四级功能菜单
	 */
	public static DeploymentFunction getDeploymentFunctionById(File appConfigFile, String id) {
		return ManifestXML.getInstance().getDeploymentFunctionsById(appConfigFile,id);
	}
	
	/**
	 * 获得三级目录集合
	 */
	public static List<DeploymentDirectory> getDeploymentDirectorys(File appConfigFile,String systemId) {
		return ManifestXML.getInstance().getDeploymentDirectorys(appConfigFile, systemId);
	}
	
	/**
	 * 获得三级目录集合
	 */
	public static List<DeploymentDirectory> getDeploymentDirectorys(File appConfigFile) {
		return ManifestXML.getInstance().getDeploymentDirectorys(appConfigFile);
	}
	
	/**
	 * 获得三级目录
	 */
	public DeploymentDirectory getDeploymentDirectorysById(File appConfigFile,String id, String systemId) {
		return ManifestXML.getInstance().getDeploymentDirectorysById(appConfigFile,id, systemId);
	}


	/**
	 * 获得四级功能集合
	 */
	public static List<DeploymentFunction> getDeploymentFunctions(File appConfigFile,String deploymentDirectoryId) {
		return ManifestXML.getInstance().getDeploymentFunctions(appConfigFile, deploymentDirectoryId);
	}
	
	/**
	 * 获得四级功能
	 * @param deploymentDirectoryId 三级目录菜单id
	 */
	public DeploymentFunction getDeploymentFunctionById(File appConfigFile,String id, String deploymentDirectoryId) {
		return ManifestXML.getInstance().getDeploymentFunctionById(appConfigFile, id, deploymentDirectoryId);
	}
	
	public static void deleteAppPortalAndSystemResource(AppContext app) throws AppContainerException{
		 // Refreshes the app's resources from manifest.xml under app.getPath() when that file
		 // exists, then removes the navigation entries found through app.getDeploymentMenus().
		 String scanXML = app.getPath() + "manifest.xml";
		 File xmlFile = new File(scanXML);
		 if(xmlFile.exists()) {
			 AppsResource.updateByFile(app, xmlFile);
		 }
		 List<DeploymentSystem> systems = app.getDeploymentMenus();
		 String appId = app.getId();
		 // A null or empty menu list skips the tree walk, but the flat function pass at the end
		 // still runs.
		 if(systems != null && systems.size() > 0){
			 for (DeploymentSystem deploymentSystem : systems) {
				 List<DeploymentDirectory> dirs = deploymentSystem.getDeploymentDirectory();
				 // A directory's functions are removed before the directory, and all directories
				 // before their system. The directory and system removals skip any entry whose
				 // cache still lists children.
				 for (DeploymentDirectory deploymentDirectory : dirs) {
					 List<DeploymentFunction> functions = deploymentDirectory.getDeploymentFunction();
					 for (DeploymentFunction deploymentFunction : functions) {
						 if(deploymentFunction != null){
							 NavigationFunctionModel functionModel = NavigationFunctionCache.getModel(deploymentFunction.getId());
							 if(functionModel != null){
								 String mes = removeAppFunctionDeployInfo(appId, functionModel);
								 // Only "-1" logs a warning. Both "1" and "" (an entry not owned
								 // by appId) log the success message.
								 if (mes.equals("-1")) {
									 AppsLogger.warn(app, "导航菜单[" + NavigationUtil.getLangName(I18nRes.getUserLanguage(),functionModel.getFunctionName()) + "]删除失败");
								 }else{
									 AppsLogger.info(app, "导航菜单[" + NavigationUtil.getLangName(I18nRes.getUserLanguage(),functionModel.getFunctionName()) + "]删除成功");
								 }
							 }
						 }
					 }
					 if(deploymentDirectory != null){
						 NavigationDirectoryModel directoryModel = NavigationDirectoryCache.getModel(deploymentDirectory.getId());
						 if(directoryModel != null){
							 String mes = removeAppDirectoryDeployInfo(appId, directoryModel);
							 if (mes.equals("-1")) {
								 AppsLogger.warn(app, "导航菜单[" + NavigationUtil.getLangName(I18nRes.getUserLanguage(),directoryModel.getDirectoryName()) + "]删除失败");
							 }else{
								 AppsLogger.info(app, "导航菜单[" + NavigationUtil.getLangName(I18nRes.getUserLanguage(),directoryModel.getDirectoryName()) + "]删除成功");
							 }
						 }
					 }
				 }
				 if(deploymentSystem != null){
					 NavigationSystemModel systemModel = NavigationSystemCache.getModel(deploymentSystem.getId());
					 if(systemModel != null){
						 String mes = removeAppSystemDeployInfo(appId, systemModel);
						 if (mes.equals("-1")) {
							 AppsLogger.warn(app, "导航菜单[" + NavigationUtil.getLangName(I18nRes.getUserLanguage(),systemModel.getSystemName()) + "]删除失败");
						 }else{
							 AppsLogger.info(app, "导航菜单[" + NavigationUtil.getLangName(I18nRes.getUserLanguage(),systemModel.getSystemName()) + "]删除成功");
						 }
					 }
				 }
			 }
		 }
		 // A second pass over the flat function list from the same manifest removes any of those
		 // functions that NavigationFunctionCache still returns, under the same ownership rule.
		 File appConfigFile = new File(app.getPath() + "manifest.xml");
		List<DeploymentFunction> functions = getDeploymentFunctions(appConfigFile);
		for (DeploymentFunction deploymentFunction : functions) {
			NavigationFunctionModel functionModel = NavigationFunctionCache.getModel(deploymentFunction.getId());
			if(functionModel != null){
				String mes = removeAppFunctionDeployInfo(appId, functionModel);
				if (mes.equals("-1")) {
					AppsLogger.warn(app, "导航菜单[" + NavigationUtil.getLangName(I18nRes.getUserLanguage(),functionModel.getFunctionName()) + "]删除失败");
				}else{
					AppsLogger.info(app, "导航菜单[" + NavigationUtil.getLangName(I18nRes.getUserLanguage(),functionModel.getFunctionName()) + "]删除成功");
				}
			}
		 }
	 }
	
	/**
	 * 修改应用 系统和导航模块状态
	 * @param app
	 * @param isActivity true启用,false停用
	 * @throws Exception
	 * @throws AppContainerException
	 */
	public static void modifyAppPortalAndSystemResource(AppContext app, boolean isActivity)throws Exception, AppContainerException{
		// Label for the log messages: 启用 when enabling, 停用 when disabling.
		String activity = isActivity ? "启用" : "停用";
		String scanXML = app.getPath() + "manifest.xml";
		File xmlFile = new File(scanXML);
		if (xmlFile.exists()) {
			AppsResource.updateByFile(app, xmlFile);
		}
		 List<DeploymentSystem> systems = app.getDeploymentMenus();
		 String appId = app.getId();
		 if(systems != null && systems.size() > 0){
			 for (DeploymentSystem deploymentSystem : systems) {
				 List<DeploymentDirectory> dirs = deploymentSystem.getDeploymentDirectory();
				 for (DeploymentDirectory deploymentDirectory : dirs) {
					 List<DeploymentFunction> functions = deploymentDirectory.getDeploymentFunction();
					 for (DeploymentFunction deploymentFunction : functions) {
						 // Entries with an empty id are skipped before any cache lookup, which the
						 // delete walk does not do.
						 if(deploymentFunction != null && !UtilString.isEmpty(deploymentFunction.getId())){
							 NavigationFunctionModel functionModel = NavigationFunctionCache.getModel(deploymentFunction.getId());
							 if(functionModel != null){
								 String mes = modifyAppFunctionActivity(appId, functionModel, isActivity);
								 if (mes.equals("-1")) {
									 AppsLogger.warn(app, "导航菜单[" + NavigationUtil.getLangName(I18nRes.getUserLanguage(),functionModel.getFunctionName()) + "]"+activity+"失败");
								 }else{
									 AppsLogger.info(app, "导航菜单[" + NavigationUtil.getLangName(I18nRes.getUserLanguage(),functionModel.getFunctionName()) + "]"+activity+"成功");
								 }
							 }
						 }
					 }
					 if(deploymentDirectory != null && !UtilString.isEmpty(deploymentDirectory.getId())){
						 NavigationDirectoryModel directoryModel = NavigationDirectoryCache.getModel(deploymentDirectory.getId());
						 if(directoryModel != null){
							 String mes = modifyAppDirectoryActivity(appId, directoryModel, isActivity);
							 if (mes.equals("-1")) {
								 AppsLogger.warn(app, "导航菜单[" + NavigationUtil.getLangName(I18nRes.getUserLanguage(),directoryModel.getDirectoryName()) + "]"+activity+"失败");
							 }else{
								 AppsLogger.info(app, "导航菜单[" + NavigationUtil.getLangName(I18nRes.getUserLanguage(),directoryModel.getDirectoryName()) + "]"+activity+"成功");
							 }
						 }
					 }
				 }
				 if(deploymentSystem != null && !UtilString.isEmpty(deploymentSystem.getId())){
					 NavigationSystemModel systemModel = NavigationSystemCache.getModel(deploymentSystem.getId());
					 if(systemModel != null){
						 // Activity changes do not depend on children, unlike removal, so every
						 // owned cached system and directory is switched regardless of what lies
						 // under it.
						 String mes = modifyAppSystemActivity(appId, systemModel, isActivity);
						 if (mes.equals("-1")) {
							 AppsLogger.warn(app, "导航菜单[" + NavigationUtil.getLangName(I18nRes.getUserLanguage(),systemModel.getSystemName()) + "]"+activity+"失败");
						 }else{
							 AppsLogger.info(app, "导航菜单[" + NavigationUtil.getLangName(I18nRes.getUserLanguage(),systemModel.getSystemName()) + "]"+activity+"成功");
						 }
					 }
				 }
			 }
		 }
		 // This pass reads the manifest from ../apps/install/<appId>/ relative to the working
		 // directory, not from app.getPath() as the refresh above does.
		 File appConfigFile = new File("../apps/install/" +appId+ "/" + "manifest.xml");
		List<DeploymentFunction> functions = getDeploymentFunctions(appConfigFile);
		for (DeploymentFunction deploymentFunction : functions) {
			NavigationFunctionModel functionModel = NavigationFunctionCache.getModel(deploymentFunction.getId());
			if(functionModel != null){
				String mes = modifyAppFunctionActivity(appId, functionModel, isActivity);
				if (mes.equals("-1")) {
					AppsLogger.warn(app, "导航菜单[" + NavigationUtil.getLangName(I18nRes.getUserLanguage(),functionModel.getFunctionName()) + "]"+activity+"失败");
				}else{
					AppsLogger.info(app, "导航菜单[" + NavigationUtil.getLangName(I18nRes.getUserLanguage(),functionModel.getFunctionName()) + "]"+activity+"成功");
				}
			}
		 }
	}
}
