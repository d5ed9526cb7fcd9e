/*
 * Finds which installed apps can load a given class. For each app with a bound class loader, it
 * loads the named class without initializing it and records the URL of its .class file under the
 * app's id. Apps whose loader cannot find the class are skipped, and the map is printed as JSON.
 */
package com.evvalio.bpms.server.shellcommand;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.util.UtilSerialize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InfoCommand implements BaseCommand  {

	@Override
	public boolean executeCommand(String cmd) {
		if(cmd.indexOf("info class")!=-1){
			// The class name is whatever follows the first "info class", trimmed; "info class
			// a.b.C" looks up the resource "/a/b/C.class".
			String className=cmd.substring((cmd.indexOf("info class")+"info class".length())).trim();
			List<AppContext> apps=AppsAPIManager.getInstance().getInstalledApps();
			Map<String,Object> classUrls=new HashMap<String,Object>();
			for(AppContext appContext:apps){
				ClassLoader loader=appContext.getBindClassLoader();
				if(loader!=null){
					try {
						Class clazz=Class.forName(className, false, loader);
						classUrls.put(appContext.getId(), clazz.getResource("/"+className.replace('.', '/')+".class"));
					} catch (ClassNotFoundException e) {
						continue;
					}
				}
			}
		
			System.out.println(UtilSerialize.toJSONString(classUrls));
			return true;
		}
		return false;
	}

	@Override
	public String help() {
		StringBuilder sb = new StringBuilder();
		sb.append("[info class %className%]\n");
		sb.append("-----------------------------------\n");
		sb.append("列出容器中所有的类定义\n");
		return sb.toString();
	}

	
}
