/*
 * Default PC form theme: renders a main form or a child table as an HTML page by merging layout
 * content into a theme template. The constructor prepares the template helper for the form and,
 * when given, the sub-form item. getContent and getSubContent choose the title and template, get
 * the layout body from ThemeUtil.getLayoutContent for the requested layout type, and add it as
 * CONTENT to the macros from getPCBaseMacroLibraries before merging. The column methods each
 * delegate to a named layout from LayoutFactory.
 */
package com.evvalio.bpms.form.design.theme.device.pc.impl;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.layout.LayoutFactory;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.design.theme.device.pc.PcFormTheme;
import com.evvalio.bpms.form.design.util.FormTemplateUtil;
import com.evvalio.bpms.form.design.util.GenerateFormTemplateUtil;
import com.evvalio.bpms.form.design.util.ThemeUtil;

import java.util.Map;

/**
 * PC版主表单主题默认替换宏的实现类
 */
public class PcFormThemeImpl extends PcFormTheme {
	
	GenerateFormTemplateUtil uti =new GenerateFormTemplateUtil();

	public PcFormThemeImpl(String templateFileName, String formId , String formItemDefId) {
		super(templateFileName,formId ,formItemDefId);
		// The helper is initialized for the form first, then for the sub-form item when an item id
		// is given.
		uti.init(formId);
		if(!formItemDefId.equals("")){
			uti.initSub(formId, formItemDefId);
		}
	}

	/**
	 * A null formItemModel renders the main form with its title and the configured template;
	 * otherwise the child table's BO title and the child-table template are used.
	 */
	public String getContent(String themeAppId, FormModel formModel,
			FormItemModel formItemModel, String layoutType) {
		String formItemId = "";
		if (formItemModel != null) {
			formItemId = formItemModel.getId();
		}
		String content = "";
		String formId = formModel.getId();
		String htmlTemplateName = this.htmlTemplateName;
		String formName = "";
		if(formItemId.equals("")){//主表单
			formName = formModel.getTitle();	
		}else{//子表
			FormItemModel item = FormCache.getInstance().getItemModel(formItemModel.getId());
			BOModel boModel = BOCache.getInstance().getModel(item.getBoModelId());
			// With no BO model the child-table title stays empty.
			if(boModel!=null){
				formName = boModel.getTitle();
			}						
			htmlTemplateName = "console.m.form.theme.childtable.htm";
		}
		new ThemeUtil();
		// The layout body is generated for the requested layout type and then placed into the
		// CONTENT macro of the chosen template.
		content = ThemeUtil.getLayoutContent(PcFormThemeImpl.class,htmlTemplateName,formId,formItemId,layoutType);
		Map<String, Object> macroLibraries = super.getPCBaseMacroLibraries(themeAppId,formName,layoutType);
		macroLibraries.put("CONTENT",content);
		return HtmlPageTemplate.formStyleMerge(themeAppId,htmlTemplateName,macroLibraries);
	}

	/**
	 * Each column method maps to a fixed layout name in LayoutFactory: columnOne, columnTwo,
	 * columnThree, columnFour, and simpleTable for the default.
	 */
	public String getColumnOne(String formId, String fromItemId) {		
		return LayoutFactory.getInstance("columnOne").getContent(formId,fromItemId);
	}
	
	
	public String getColumnTwo(String formId, String fromItemId) {
		return LayoutFactory.getInstance("columnTwo").getContent(formId,fromItemId);
	}

	public String getColumnThree(String formId, String fromItemId) {
		return LayoutFactory.getInstance("columnThree").getContent(formId,fromItemId);
	}

	public String getColumnFour(String formId, String fromItemId) {
		return LayoutFactory.getInstance("columnFour").getContent(formId,fromItemId);		
	}

	public String getDefault(String formId, String fromItemId) {
		return LayoutFactory.getInstance("simpleTable").getContent(formId,fromItemId);		
	}
	
	/**
	 * Renders one sub form given its item id, using the template named in the constructor rather
	 * than the child-table template.
	 */
	public String getSubContent(String themeAppId, FormModel formModel,
			String formItemDefId, String layoutType) {
		String formId = formModel.getId();	
		String formName = "";
		FormItemModel item = FormCache.getInstance().getItemModel(formItemDefId);
		GenerateFormTemplateUtil uti =new GenerateFormTemplateUtil();
		boolean isNull = uti.initSub(formId,formItemDefId);
		// When initSub reports false, the theme app's HTML file is returned without layout or
		// macros.
		if(!isNull){
			 return  FormTemplateUtil.getHtmlFile(themeAppId,null);
		}
		BOModel boModel = BOCache.getInstance().getModel(item.getBoModelId());
		// With no BO model the title stays empty.
		if(boModel!=null){
			formName = boModel.getTitle();
		}
		new ThemeUtil();
		String content = ThemeUtil.getLayoutContent(PcFormThemeImpl.class,htmlTemplateName,formId,formItemDefId,layoutType);
		Map<String, Object> macroLibraries = super.getPCBaseMacroLibraries(themeAppId,formName,layoutType);
		macroLibraries.put("CONTENT",content);
		return HtmlPageTemplate.formStyleMerge(themeAppId,htmlTemplateName,macroLibraries);
	}

}
