/*
 * Builds the macro map shared by mobile form themes: the common macros from the base theme plus a
 * SCHEMECSS stylesheet link taken from the theme app's scheme property, with a built-in color
 * scheme used when that property is empty.
 */
package com.evvalio.bpms.form.design.theme.device.mobile;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.form.design.theme.FormThemeBase;

import java.util.HashMap;
import java.util.Map;

/**
 * 移动版主表单主题的抽象类
 */
public abstract class MobileFormTheme extends FormThemeBase {

	public MobileFormTheme(String templateFileName, String fromId , String formItemDefId) {
		super(templateFileName,fromId ,formItemDefId);
	}

	public Map<String, Object> getMobileBaseMacroLibraries(String themeAppId, String title) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		AppContext themeApp = AppsAPIManager.getInstance().getAppContext(themeAppId);
		String scheme = themeApp.getProperty("scheme");
		// An empty scheme property falls back to the platform's default color scheme stylesheet so
		// the link tag always has a target.
		if(scheme.equals("")){
			scheme = "../apps/_bpm.platform/css/colorschemes/scheme_aws.css";
		}
		
		String schemeCss = "<link rel='stylesheet' id='schemeCss' href='"+scheme+"'  name='schemeCss'/>";
		// The common macros replace the map made above, so SCHEMECSS is added last and overrides
		// any common entry of that name.
		macroLibraries = super.getCommonMacroLibraries(themeAppId);
		macroLibraries.put("SCHEMECSS",schemeCss);
		return macroLibraries;
	}
}
