/*
 * Abstract base for theme renderers, holding the template file name and the ids of the form and
 * data item being rendered. getCommonMacroLibraries builds the shared template variables from
 * these ids.
 */
package com.evvalio.bpms.form.design.theme;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;

import java.util.HashMap;
import java.util.Map;

/**
 * 表单风格抽象
 */
public abstract class FormThemeBase {
	public String htmlTemplateName;
	public String formId = "";
	public String formItemId = "";

	public FormThemeBase(String templateFileName, String formId, String formItemId) {
		this.htmlTemplateName = templateFileName;
		this.formId = formId;
		this.formItemId = formItemId;
	}

	public Map<String, Object> getCommonMacroLibraries(String themeAppId) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();

		// An empty form id, as for an unsaved form, yields an empty map. Otherwise the title comes
		// from the cached form, or from the data item's business object when an item id is set,
		// and is stored under both keys.
		if (!this.formId.equals("")) {
			FormModel model = FormCache.getInstance().getModel(this.formId);
			String title = model.getTitle();
			if (!this.formItemId.equals("")) {
				FormItemModel itemModel = FormCache.getInstance().getItemModel(this.formItemId);
				String boId = itemModel.getBoModelId();
				BOModel boModel = BOCache.getInstance().getModel(boId);
				title = boModel.getTitle();
			}
			macroLibraries.put("FORM:TITLE", title);
			macroLibraries.put("title", title);
		}
		return macroLibraries;
	}

}
