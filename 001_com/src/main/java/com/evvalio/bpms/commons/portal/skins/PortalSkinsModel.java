/*
 * Describes one registered portal theme: the contributing app context, its plugin profile, and the
 * reflective constructor the manager sets after creation. The id, description and icon URLs all
 * come from the app context, and icon lookups also take the user session.
 */
package com.evvalio.bpms.commons.portal.skins;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.SkinsPluginProfile;
import com.evvalio.bpms.server.UserContext;

import java.lang.reflect.Constructor;

public class PortalSkinsModel {
	
	private AppContext appContext;//应用对象
	private SkinsPluginProfile profile;//插件对象
	/**
	 * Null until setCons is called; the manager sets it before adding the model to its list.
	 */
	private Constructor<PortalSkinsInterface> cons;//JAVA反射的构造
	
	public PortalSkinsModel(AppContext appContext, SkinsPluginProfile profile) {
		super();
		this.appContext = appContext;
		this.profile = profile;
	}
	
	/**
	 * This app id is the key that lookup, duplicate checks and removal in the manager match on.
	 */
	public String getId(){
		return appContext.getId();
	}
	
	public String getDesc(){
		return appContext.getDescription();
	}
	
	public String getIcon16URL(UserContext session) {
		return AppsAPIManager.getInstance().getIcon16URL(appContext.getId(), session);
	}
	
	public String getIcon64URL(UserContext session) {
		return AppsAPIManager.getInstance().getIcon64URL(appContext.getId(), session);
	}
	
	public String getIcon96URL(UserContext session) {
		return AppsAPIManager.getInstance().getIcon96URL(appContext.getId(), session);
	}
	
	public String getClazz(){
		return profile.getClazzName();
	}

	public Constructor<PortalSkinsInterface> getCons() {
		return cons;
	}

	public void setCons(Constructor<PortalSkinsInterface> cons) {
		this.cons = cons;
	}

	public AppContext getAppContext() {
		return appContext;
	}

	public SkinsPluginProfile getProfile() {
		return profile;
	}
	
}
