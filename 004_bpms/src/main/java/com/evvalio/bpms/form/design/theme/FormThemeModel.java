/*
 * Describes one registered theme plugin: the app that provides it, its plugin profile, display
 * name, description, preview image, layout map, and the constructor used to create instances. Its
 * id and implementation class are not stored here but read live from the app context and the
 * profile.
 */
package com.evvalio.bpms.form.design.theme;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.FormThemePluginProfile;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class FormThemeModel {

	private String name = "";
	private String previewImg = "";
	private String desc = "";
	private String eform;
	/**
	 * Replaced as a whole by setLayoutMap with the profile's column map at registration.
	 */
	private Map<String, String> layoutMap = new HashMap<String, String>();
	/**
	 * Set by the manager only after the constructor resolves. Until then it is null, and the
	 * manager's getInstance returns null.
	 */
	private Constructor<FormTheme> cons;
	private AppContext appContext;
	private FormThemePluginProfile profile;

	public FormThemeModel(AppContext appContext, FormThemePluginProfile profile) {
		this.appContext = appContext;
		this.profile = profile;
	}

	public AppContext getAppContext() {
		return appContext;
	}

	public FormThemePluginProfile getProfile() {
		return profile;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getImpClass() {
		return profile.getClazzName();
	}

	public String getId() {
		return appContext.getId();
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getEform() {
		return eform;
	}

	public void setEform(String eform) {
		this.eform = eform;
	}

	public Constructor<FormTheme> getCons() {
		return cons;
	}

	public void setCons(Constructor<FormTheme> cons) {
		this.cons = cons;
	}

	public Map<String, String> getLayoutMap() {
		return layoutMap;
	}

	public void setLayoutMap(Map<String, String> layoutMap) {
		this.layoutMap = layoutMap;
	}

	public String getPreviewImg() {
		return previewImg;
	}

	public void setPreviewImg(String previewImg) {
		this.previewImg = previewImg;
	}

}
