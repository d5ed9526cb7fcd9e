/*
 * Base for PC form themes: builds the macro map that every PC theme template uses and declares the
 * column layout methods. getPCBaseMacroLibraries starts from the common macros and adds the title,
 * the color scheme stylesheet link, and column group and width macros derived from the layout
 * type. The scheme comes from the theme app's property unless the form's master item, or the given
 * sub-form item, defines its own PC scheme; an empty result falls back to the default stylesheet.
 * The layout methods return text asking for an override and are replaced in subclasses.
 */
package com.evvalio.bpms.form.design.theme.device.pc;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.theme.FormThemeBase;
import com.evvalio.bpms.form.design.util.FormDesignUtil;
import com.evvalio.bpms.form.design.util.ThemeUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * PC主表单主题的抽象类
 * 
 */
public abstract class PcFormTheme extends FormThemeBase {

	public PcFormTheme(String templateFileName, String formId , String formItemId) {
		super(templateFileName, formId, formItemId);
	}

	/**
	 * Uses the formId and formItemId fields set by the constructor; empty formId skips the
	 * per-form scheme lookup.
	 */
	public Map<String, Object> getPCBaseMacroLibraries(String themeAppId,
			String title, String layoutType) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		AppContext themeApp = AppsAPIManager.getInstance().getAppContext(
				themeAppId);
		String scheme = themeApp.getProperty("scheme");
		if (!formId.equals("")) {	
			FormItemModel itemModel = FormCache.getInstance().getMastFormItemModel(formId);
			// A non-empty formItemId selects that sub-form item's scheme instead of the master
			// item's.
			if (!formItemId.equals("")) {				
				itemModel = FormCache.getInstance().getItemModel(formItemId);
			}
				
			String tmpScheme = FormDesignUtil.getScheme("pc", itemModel);
			// A per-form scheme is a file name, so it is prefixed with the platform color-scheme
			// folder.
			if (!tmpScheme.equals("")) {
				
				//scheme 路径  
				scheme = "../apps/_bpm.platform/css/colorschemes/"+tmpScheme;
			}
		}	
		
		if (scheme.equals("")) {
			scheme = "../apps/_bpm.platform/css/colorschemes/scheme_aws.css";
		}
		
		String schemeCss = "<link rel='stylesheet' id='schemeCss' href='" + scheme
				+ "'  name='schemeCss'/>";
		macroLibraries = super.getCommonMacroLibraries(themeAppId);
		// The title the caller computed (the form's, or the rendered child table's) is the one shown.
		macroLibraries.put("FORM:TITLE", title);
		macroLibraries.put("title", title);
		macroLibraries.put("SCHEMECSS", schemeCss);
		// Column group and title width macros depend on the layout type, so one template can serve
		// every column layout.
		macroLibraries.put("COLGROUP", ThemeUtil.getCol(layoutType));
		macroLibraries.put("WIDTH", ThemeUtil.getTitleWidth(layoutType));
		macroLibraries.put("LWIDTH", ThemeUtil.getTitleLabelWidth(layoutType));
		return macroLibraries;
	}

	/**
	 * Returns a placeholder message until a subclass supplies the single-column layout.
	 */
	public String getColumnOne(String formId, String fromItemId) {
		return "请重写单列模式";
	}
	public String getColumnTwo(String formId, String fromItemId) {
		return "请重写双列模式";
	}

	public String getColumnThree(String formId, String fromItemId) {
		return "请重写三列模式";

	}

	public String getColumnFour(String formId, String fromItemId) {
		return "请重写四列模式";

	}

	public String getDefault(String formId, String fromItemId) {
		return "请重写默认风格";

	}

}
