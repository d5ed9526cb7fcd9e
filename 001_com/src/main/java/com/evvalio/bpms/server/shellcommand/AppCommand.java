/*
 * Dispatches the shell's app lifecycle commands. Each branch of executeCommand matches a fixed
 * prefix, takes the rest of the input as an app id or a comma-separated file list, and calls the
 * lifecycle APIs to start, stop, restart, install, upgrade, uninstall, recover, delete, package,
 * show or initialize apps. Partial app ids are resolved by findAppContext, which tries an exact
 * lookup first and then a unique substring match among installed apps. Results and errors are
 * printed to standard output rather than thrown, and a matched branch returns true so the caller
 * stops looking for another handler.
 */
package com.evvalio.bpms.server.shellcommand;

import com.evvalio.apps.lifecycle.AppDist;
import com.evvalio.apps.lifecycle.AppInstaller;
import com.evvalio.apps.lifecycle.AppServiceController;
import com.evvalio.apps.lifecycle.AppUninstaller;
import com.evvalio.apps.lifecycle.AppUpgrader;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.lifecycle.install.InstallDictPackage;
import com.evvalio.apps.lifecycle.log.AppLogMsg;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.AppDependencyHelper;
import com.evvalio.apps.resource.AppsResource;
import com.evvalio.bpms.server.apps.AppCmd;
import com.evvalio.bpms.server.apps.AppController;
import com.evvalio.bpms.server.apps.AppLoader;
import com.evvalio.bpms.server.apps.AppsLoader;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppCommand  implements BaseCommand{

	/**
	 * Resolves a typed id to an installed app: the trimmed text is looked up exactly first, and
	 * only when that finds nothing is it matched as a substring of each installed app's id.
	 */
	private AppContext findAppContext(String appId){
		appId = appId.trim();
		AppContext appContext = AppsAPIManager.getInstance().getAppContext(appId);
    	if(appContext == null){
	    	int hits = 0;
	    	List<AppContext> installedApps = AppsResource.getInstalledApps();
	    	for(AppContext ac : installedApps){
	    		if(ac.getId().indexOf(appId) > -1){
	    			appContext = ac;
	    			hits++;
	    		}
	    	}
	    	// One substring hit is accepted; for example "crm" against ids "app.crm" and
	    	// "app.crmext" gives two hits, so a message is printed and null returned instead of
	    	// picking one.
	    	if(hits == 1){
	    		return appContext;
	    	}else if(hits > 1){
	    		System.out.println("名称[" + appId + "]被多个AppId模糊命中，不能自动识别!");
	    		return null;
	    	}
    	}
    	// Reached with the exact match, or with null when the substring search found nothing.
    	return appContext;
	}
	
	@Override
	public boolean executeCommand(String cmd) {
		// Each prefix must sit at index 0; the branches are tried in order and the first match
		// handles the command.
		if(cmd.indexOf("start app") == 0){
			// The text after the prefix is the app id; an empty id makes the command apply to the
			// service controller as a whole rather than to one app.
			String appId = cmd.substring("start app".length()).trim();
			if(appId.length() > 0){
				AppContext appContext = findAppContext(appId);
		    	if(appContext == null){
		    		System.out.println("Not find App[" + appId + "]");
		    	}else{
			    	try {
						// The returned context is used to print the resulting runtime state.
						appContext = AppsAPIManager.getInstance().start(appContext);
						System.out.println("STATE=" + appContext.getRuntimeState());
					} catch (Exception e) {
						System.out.println(e.getMessage());
					}
		    	}
			}else{
				try {
					// With no id the start goes to the service controller as a whole.
					AppServiceController.getInstance().start();
				} catch (Exception e) {
					System.out.println(e.getMessage());
				}
			}

			return true;
		}else if(cmd.indexOf("stop app") == 0){
			String appId = cmd.substring("stop app".length()).trim();
			if(appId.length() > 0){
				AppContext appContext = findAppContext(appId);
		    	if(appContext == null){
		    		System.out.println("Not find App[" + appId + "]");
		    	}else{
			    	try {
						appContext = AppsAPIManager.getInstance().stop(appContext);
						System.out.println("STATE=" + appContext.getRuntimeState());
					} catch (Exception e) {
						System.out.println(e.getMessage());
					}
		    	}
			}else{
				try {
					// With no id the stop goes to the service controller as a whole.
					AppServiceController.getInstance().stop();
				} catch (Exception e) {
					System.out.println(e.getMessage());
				}
			}
			return true;
		}else if(cmd.indexOf("restart app") == 0){
			String appId = cmd.substring("restart app".length()).trim();
			if(appId.length() > 0){
				AppContext appContext = findAppContext(appId);
		    	if(appContext == null){
		    		System.out.println("Not find App[" + appId + "]");
		    	}else{
			    	try {
		    			// Unlike start and stop, a single-app restart goes through the service
		    			// controller instead of the apps API manager.
		    			appContext = AppServiceController.getInstance().restart(appContext);
			    		System.out.println("STATE=" + appContext.getRuntimeState());
			    		
					} catch (Exception e) {
						System.out.println(e.getMessage());
					}
		    		
		    	}
			}else{
				try {
	    			AppServiceController.getInstance().restart();
				} catch (Exception e) {
					System.out.println(e.getMessage());
				}
			}
			return true;
		}else if(cmd.indexOf("install app") == 0){
			// Here the argument is a list of app file names separated by commas, not an app id.
			String appId = cmd.substring("install app".length()).trim();
			try{
				UtilString us = new UtilString(appId);
				List<String> fileNames = us.split(",");
				List<String> newApps = new ArrayList<String>();
				// Null and blank entries are dropped and the rest are trimmed, so "a.app, ,b.app"
				// becomes [a.app, b.app].
				for(int i = 0;i < fileNames.size(); i++ ){
					String fileName = fileNames.get(i);
					if(fileName == null){
						continue;
					}
					if(fileName.trim().length() > 0){
						newApps.add(fileName.trim());
					}
				}
				// Only the keys of the returned map are used, as the ids of the installed apps.
				Map<String,String> appIds = AppInstaller.install(newApps);
				for(String installedAppId : appIds.keySet()){
					// An id whose context cannot be found is skipped instead of started.
					if(AppsResource.getAppContext(installedAppId) != null){
						AppsAPIManager.getInstance().start(AppsResource.getAppContext(installedAppId));
					}
				}

			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
			return true;
		}else if(cmd.indexOf("upgrade app") == 0){
			String appId = cmd.substring("upgrade app".length()).trim();
			try{
				/**
				 * 这里支持同时升级多个本地.app文件，通过半角逗号隔开
				 */
				UtilString us = new UtilString(appId);
				List<String> fileNames = us.split(",");
				List<String> newApps = new ArrayList<String>();
				for(int i = 0;i < fileNames.size(); i++ ){
					String fileName = fileNames.get(i);
					if(fileName == null){
						continue;
					}
					if(fileName.trim().length() > 0){
						newApps.add(fileName.trim());
					}
				}
		    	// Each upgraded app is started one by one, and then the service controller is
		    	// started as a whole.
		    	Map<String,String> appIds = AppUpgrader.upgrade(newApps);
		    	for(String upgradedAppId : appIds.keySet()){
		    		AppsAPIManager.getInstance().start(AppsResource.getAppContext(upgradedAppId));
				}
				AppServiceController.getInstance().start();
		    		
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
			return true;
		}else if(cmd.indexOf("uninstall app") == 0){
			String appId = cmd.substring("uninstall app".length()).trim();
			AppContext appContext = findAppContext(appId);
	    	if(appContext == null){
	    		System.out.println("Not find App[" + appId + "]");
	    	}else{
		    	try {
					// Uninstall returns a map that is printed as one "key==>value" line per entry.
					Map<String,String> appIds = AppUninstaller.uninstall(appContext);
					for(String app : appIds.keySet()){
						System.out.println(app+"==>" + appIds.get(app));
					}
		    	} catch (Exception e) {
		    		e.printStackTrace();
					System.out.println(e.getMessage());
				}
	    		
	    	}
			return true;
		}else if(cmd.indexOf("recovery app") == 0){
			String appId = cmd.substring("recovery app".length()).trim();
			AppContext appContext = findAppContext(appId);
	    	if(appContext == null){
	    		System.out.println("Not find App[" + appId + "]");
	    	}else{
		    	try {
					// A recovered app is started right away; if recovery throws, the start is not
					// attempted.
					AppUninstaller.recovery(appContext);
					AppsAPIManager.getInstance().start(appContext);
		    	} catch (Exception e) {
		    		e.printStackTrace();
					System.out.println(e.getMessage());
				}
	    		
	    	}
			return true;
		}else if(cmd.indexOf("remove app") == 0){
			String appId = cmd.substring("remove app".length()).trim();
			AppContext appContext = findAppContext(appId);
	    	if(appContext == null){
	    		System.out.println("Not find App[" + appId + "]");
	    	}else{
	    		/**
	    		 * 物理删除一般用于已经卸载的组件的
	    		 */
		    	try {
					AppUninstaller.physicalDelete(appContext);
		    	} catch (Exception e) {
		    		e.printStackTrace();
					System.out.println(e.getMessage());
				}
	    		
	    	}
			return true;
		}else if(cmd.indexOf("dist app") == 0){
			String appId = cmd.substring("dist app".length()).trim();
			boolean isDistSource = false;
			// A trailing " src" selects a source build: "dist app app.a src" gives appId "app.a
			// src", and cutting its last four characters leaves "app.a".
			if(cmd.endsWith(" src")){
				appId = appId.substring(0,appId.length()-4);
				isDistSource = true;
			}
			AppContext appContext = findAppContext(appId);
			if(appContext == null){
	    		System.out.println("Not find App[" + appId + "]");
	    	}else{
		    	try {
		    		// makeApp returns the path of the package it wrote, which is echoed to the
		    		// user.
		    		String filePath = AppDist.makeApp(appContext, isDistSource);
		    		System.out.println("可分发的app安装文件已完成:"+ filePath);
		    	} catch (Exception e) {
					System.out.println(e.getMessage());
				}
	    		
	    	}

			return true;
		}else if(cmd.indexOf("tree app") == 0){
			String appId = cmd.substring("tree app".length()).trim();
			// Tree uses only the exact lookup, and an unknown or empty id falls back to the
			// "_bpm.platform" context as the root.
			AppContext appContext = AppsAPIManager.getInstance().getAppContext(appId);
			if(appContext == null){
	    		appContext = AppsResource.getAppContext("_bpm.platform");
	    	}
			try{
				List<AppContext> treeApps = AppDependencyHelper.queryAppsTree(appContext);
				// Maps each printed app id to its indent prefix so that a child can extend its
				// parent's prefix.
				Map<String,String> prefixes = new HashMap<String,String>();
				for(AppContext ac : treeApps){
					String prefix = "";
					// Apps without a parent print with no prefix and store none, so their children
					// get the base "  +--". A grandchild then gets "  " + "  +--" + "--", which is
					// "    +----". A parent's prefix is found only if the parent was printed
					// earlier in treeApps; otherwise the child gets the base prefix.
					if(ac.getParentContext() != null){
						prefix = prefixes.get(ac.getParentContext().getId());
						if(prefix == null){
							prefixes.put(ac.getId(), prefix = "  +--");
						}else{
							prefix = "  "+prefix+"--";
							prefixes.put(ac.getId(), prefix);
						}
					}
					// Each line reads prefix, id, the table prefix in brackets, then version and
					// state joined by an underscore in parentheses, then the name.
					System.out.println(prefix+ac.getId()+"["+ac.getTablePrefix()+"]"+"(" + ac.getVersion()+"_"+ ac.getRuntimeState()+")"+ac.getName());
				}
				
	    	} catch (Exception e) {
				System.out.println(e.getMessage());
			}
			return true;
		}else if(cmd.indexOf("initdict app") == 0){
			String appId = cmd.substring("initdict app".length()).trim();
			// As in tree app, only an exact id is looked up, and "_bpm.platform" is used when
			// nothing matches.
			AppContext appContext = AppsAPIManager.getInstance().getAppContext(appId);
			if(appContext == null){
	    		appContext = AppsResource.getAppContext("_bpm.platform");
	    	}
			try{
				InstallDictPackage dictPackage = new InstallDictPackage("安装字典文件",false);
				dictPackage.execute(appContext, null, null, -1);	
	    	} catch (Exception e) {
				System.out.println(e.getMessage());
			}
			return true;
		}else if(cmd.indexOf("list app") != -1){
			try {
				// The filter is whatever follows the first eight characters, trimmed; an empty
				// filter lists every installed app.
				String appId = cmd.substring("list app".length(), cmd.length()).trim();
				List<AppContext> apps = new ArrayList<AppContext>();
				if (appId.length() > 0) {
					List<AppContext> installedApps = AppsAPIManager.getInstance().getInstalledApps();
					for (AppContext context : installedApps) {
						// A filter selects apps whose id contains it as a substring, so several
						// apps can be listed.
						if (context.getId().indexOf(appId) != -1) {
							apps.add(context);
						}
					}
				} else {
					apps = AppsAPIManager.getInstance().getInstalledApps();
				}

				int i = 0;
				for (AppContext context : apps) {
					i++;
					System.out.println("=====================" + i + "=====================");
					System.out.println("AppId=[" + context.getId() + "]");
					System.out.println("AppName=[" + context.getName() + "]"); 
					System.out.println("DeveloperName=[" + context.getDeveloperName() + "]");
					System.out.println("TablePrefix=[" + context.getTablePrefix() + "]");
					System.out.println("DeveloperUrl=[" + context.getDeveloperUrl() + "]");
					System.out.println("State=[" + context.getRuntimeState() + "]");
					// A missing install or start date is shown as the current time.
					System.out.println("InstallTime=[" + UtilDate.datetimeFormat(context.getInstallDate() == null ? new Date() : context.getInstallDate()) + "]");
					System.out.println("StartTime=[" + UtilDate.datetimeFormat(context.getStartTime() == null ? new Date() : context.getStartTime()) + "]");
					// Controller and command details are printed only when a filter was given and
					// the app has a loader.
					if (appId.length() > 0) {
						AppLoader appLoader = AppsLoader.getInstance().getAppLoader(context.getId());
						if (appLoader != null) {
							Map<String, AppController> cs = appLoader.getAppController();
							JSONArray ja = new JSONArray();
							for (Map.Entry<String, AppController> entry : cs.entrySet()) {
								JSONObject jo = new JSONObject();
								jo.put("jar", entry.getValue().getArchiveName());
								jo.put("controller", entry.getKey());
								Map<String, AppCmd> maps = entry.getValue().getCmds();
								List<String> cmds = new ArrayList<String>();
								for (Map.Entry<String, AppCmd> appCmd : maps.entrySet()) {
									String args = getCmdArgsInfo(appCmd.getValue());
									// Each command is printed as its key, its parameter names in
									// brackets, then a slash and its access value.
									cmds.add(appCmd.getKey() + "[" + args + "]" + "/" + appCmd.getValue().getAccess());
								}
								jo.put("cmds", cmds);
								ja.add(jo);
							}
							System.out.println("Controllers=" + ja.toString());
						}
					}
					System.out.println("Notification=[" + context.getNotification().size() + "]");
					if (context.getNotification().size() > 0) {
						int beanNum = 0;
						for (AppLogMsg bean : context.getNotification()) {
							beanNum++;
							System.out.println(beanNum + ".[" + UtilDate.datetimeFormat(new Timestamp(bean.getTime())) + "][" + bean.getLevel() + "][" + bean.getMsg() + "]");
						}
					}
				}
				System.out.println("---------------------------------------------------------------");

				// The summary counts states among the listed apps only, so a filter narrows it
				// too.
				int ready = 0;
				int active = 0;
				int stopped = 0;
				int failed = 0;
				// UNINSTALLED starts from the size of the resource's uninstalled list and then
				// also adds listed apps in that state; states other than the five named are not
				// counted.
				int uninstalled = AppsResource.getUninstalledApps().size();

				for (AppContext app : apps) {
					if (app.getRuntimeState().equals("ACTIVE")) {
						active++;
					} else if (app.getRuntimeState().equals("FAILED")) {
						failed++;
					} else if (app.getRuntimeState().equals("READY")) {
						ready++;
					} else if (app.getRuntimeState().equals("STOPPED")) {
						stopped++;
					} else if (app.getRuntimeState().equals("UNINSTALLED")) {
						uninstalled++;
					}
				}
				System.out.println("READY(" + ready + "),ACTIVE(" + active + "),STOPPED(" + stopped + "),FAILED(" + failed + "),UNINSTALLED(" + uninstalled + ")");
				System.out.println("---------------------------------------------------------------");
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
			return true;
		}
		return false;
	}
	
	// Reads the parameter names from the array field of AppCmd via reflection
	private static String getCmdArgsInfo(AppCmd cmd){
		try {
			// Finds the array field declared on AppCmd and reads it reflectively; if there are
			// several array fields, the last one in the order getDeclaredFields returns wins.
			Field[] fields = AppCmd.class.getDeclaredFields();
			Object[] metas = null;
			for(Field f : fields){
				Class<?> fType = f.getType();  
				if(fType.isArray()){
					f.setAccessible(true);
					metas = (Object[]) f.get(cmd);
				}
			}
			List<Object> list = new ArrayList<Object>();
			if(metas != null){
				for(Object o : metas){
					// Each element must have a public no-argument getParameterName method; the
					// results are collected in array order and joined with commas.
					Method m = o.getClass().getMethod("getParameterName");
					m.setAccessible(true);
					list.add(m.invoke(o));
				}
			}
			return UtilString.join(list,",");
		} catch (Exception e) {
			// Any reflection failure prints the stack trace to standard output and yields an empty
			// argument string.
			e.printStackTrace(System.out);
		}
		return "";
	}
	
	/**
	 * Demonstrates the list app filter extraction: cutting the eight-character prefix from "list
	 * app context" prints " context", with the leading space kept because nothing is trimmed.
	 */
	public static void main(String[] args) {
		String prefix = "list app";
		String command = "list app context";
		System.out.println(command.substring(prefix.length(), command.length()));
	}

	/**
	 * Returns usage for each subcommand handled above, each as a bracketed syntax line, a rule and
	 * a description.
	 */
	public String help() {
		StringBuilder sb = new StringBuilder();
		sb.append("[list app]\n");
		sb.append("-----------------------------------\n");
		sb.append("列出当前平台全部App信息\n");
		sb.append("[tree app]\n");
		sb.append("-----------------------------------\n");
		sb.append("树形显示App的依赖关系\n");
		sb.append("[start app %AppId%]\n");
		sb.append("-----------------------------------\n");
		sb.append("启动全部或指定的App\n");
		sb.append("[stop app %AppId%]\n");
		sb.append("-----------------------------------\n");
		sb.append("暂停全部或指定的App\n");
		sb.append("[restart app %AppId%]\n");
		sb.append("-----------------------------------\n");
		sb.append("重启全部或指定的App\n");
		sb.append("[install app %.app%,%.app%..]\n");
		sb.append("-----------------------------------\n");
		sb.append("安装指定的App文件，多个文件名用半角逗号隔开\n");
		sb.append("[upgrade app %.app%,%.app%..]\n");
		sb.append("-----------------------------------\n");
		sb.append("升级指定的App文件，多个文件名用半角逗号隔开\n");
		sb.append("[initdict app %AppId%]\n");
		sb.append("-----------------------------------\n");
		sb.append("初始化App的基础字典信息\n");
		sb.append("[dist app %AppId%]\n");
		sb.append("-----------------------------------\n");
		sb.append("打包成可分发的app安装文件，生成到/apps/dist目录下\n");
		sb.append("[uninstall app %AppId%]\n");
		sb.append("-----------------------------------\n");
		sb.append("卸载指定的App\n");
		sb.append("[recovery app %AppId%]\n");
		sb.append("-----------------------------------\n");
		sb.append("还原卸载的App\n");
		sb.append("[remove app %AppId%]\n");
		sb.append("-----------------------------------\n");
		sb.append("物理删除已卸载的App\n");
		return sb.toString();
	}

}
