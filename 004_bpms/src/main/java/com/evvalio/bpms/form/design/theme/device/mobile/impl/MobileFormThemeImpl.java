/*
 * Renders a mobile form page by filling the mobile base macros plus a CONTENT macro and merging
 * them into an HTML template. getContent picks the title and template: the main-form template for
 * a main form, or a child-table template when the base class's formItemId is set.
 * getColumnOneTable produces CONTENT as table rows, one field per row, with a label cell and a
 * [#fieldName] placeholder. For a main form it also appends one [#GridN] placeholder row per sub
 * form. Fields listed as hidden on the form item are skipped, and wide components get a stacked
 * label-over-value layout.
 */
package com.evvalio.bpms.form.design.theme.device.mobile.impl;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.design.theme.device.mobile.MobileFormTheme;
import com.evvalio.bpms.form.design.util.FormTemplateUtil;
import com.evvalio.bpms.form.design.util.GenerateFormTemplateUtil;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 移动版主表单主题默认替换宏的实现类
 */
public class MobileFormThemeImpl extends MobileFormTheme {
	
	GenerateFormTemplateUtil uti =new GenerateFormTemplateUtil();
	
	/**
	 * Comma-terminated list of wide component ids; the lookup appends "," to the id so only whole
	 * entries match, e.g. "AWSUI.Text," is not found inside "AWSUI.Textarea,", and the trailing
	 * comma lets the last entry match too.
	 */
	private static String uiType = "AWSUI.File,AWSUI.ComboBox,AWSUI.RelatedProcessTask,AWSUI.Stream,AWSUI.Textarea"
			+",AWSUI.HTMLEditor,AWSUI.LogoPhoto,";

	public MobileFormThemeImpl(String templateFileName, String fromId , String formItemId) {
		super(templateFileName, fromId ,formItemId);
	}

	/**
	 * The formItemId field from the base constructor chooses the mode: empty means the main form
	 * titled by the form model, otherwise a child table titled by its BO model and rendered with
	 * the child-table template; formItemModel must then be non-null.
	 */
	public String getContent(String themeAppId, FormModel formModel, FormItemModel formItemModel) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		String formName = "";
		String htmlTemplateName = this.htmlTemplateName;
		if(formItemId.equals("")){
			formName = formModel.getTitle();
		}else{
			//子表
			FormItemModel item = FormCache.getInstance().getItemModel(formItemModel.getId());
			BOModel boModel = BOCache.getInstance().getModel(item.getBoModelId());
			// With no BO model the child-table title stays empty.
			if(boModel!=null){
				formName = boModel.getTitle();
			}
			htmlTemplateName = "console.m.form.theme.mobile.childtable.htm";
		}
		macroLibraries = super.getMobileBaseMacroLibraries(themeAppId, formName);
		macroLibraries.put("CONTENT",getColumnOneTable(formModel,formItemModel));
		return HtmlPageTemplate.formStyleMerge(themeAppId,htmlTemplateName,macroLibraries);
	}
	
	
	/**
	 * Returns the table rows that fill the CONTENT macro; a non-null formItemModel renders that
	 * sub form, otherwise the form's master item is used.
	 */
	public String getColumnOneTable(FormModel formModel,FormItemModel formItemModel) {
		boolean isAutoColspan = SDK.getAppAPI().getPropertyBooleanValue("_bpm.platform", "isAutoColspan",true);
		String formId = formModel.getId();
		StringBuilder columnOneTable= new StringBuilder();
		GenerateFormTemplateUtil uti =new GenerateFormTemplateUtil();
		FormModel fromModel = FormCache.getInstance().getModel(formId);
		boolean isNull = uti.init(formId);
		// When init reports false, the rows are replaced by the HTML file from the form's app.
		if(!isNull){
			 return  FormTemplateUtil.getHtmlFile(fromModel.getAppId(),null);
		}
		FormItemModel itmeModel = FormCache.getInstance().getMastFormItemModel(formId);
		boolean isSub = false;
		if(formItemModel!=null){
			itmeModel = formItemModel;
			isSub = true;
		}
		if(itmeModel!=null){
			String hiddenFields = itmeModel.getHiddenFields();
			List<String> hiddenArrs = new ArrayList<String>();
			// Hidden fields are stored as one comma-separated list of field names; with none set,
			// the list stays empty and every field is shown.
			if(!UtilString.isEmpty(hiddenFields)){
				hiddenArrs = Arrays.asList(hiddenFields.split(","));
			}
			BOModel boModel = BOCache.getInstance().getModel(itmeModel.getBoModelId());
	    	List<BOItemModel> boItems = BOCache.getInstance().getBOItemList(boModel);
	    	for(BOItemModel model : boItems){
	    		if(hiddenArrs.contains(model.getName())){
	    			continue;
	    		}
	    		// Wide components get two full-width rows (label, then a padded value) only when
	    		// the platform's isAutoColspan property is true (default true); otherwise they
	    		// fall through to the normal two-cell row.
	    		if(uiType.contains(model.getComponentId()+",") && isAutoColspan){
	    			columnOneTable.append("<tr>");
	    			columnOneTable.append("<td class='awsui-ux-title' colspan=2>");
	    			columnOneTable.append("<label id='"+model.getName()+"Label' for='"+model.getName()+"'>"+model.getTitle()+"</label></td>");
	    			columnOneTable.append("</tr><tr>");
	    			columnOneTable.append("<td  class='aws-form-ux-content' colspan=2 style='padding-left:12px;'>[#"+model.getName()+"]</td>");
	    			columnOneTable.append("</tr>");
	    			continue;
	    		}
	    		// Normal row: label cell and value cell whose [#name] placeholder is later
	    		// replaced by the field's control.
	    		columnOneTable.append("<tr>");
	    		columnOneTable.append("<td class='awsui-ux-title'>");
	    		columnOneTable.append("<label id='"+model.getName()+"Label' for='"+model.getName()+"'>"+model.getTitle()+"</label></td>");
	    		columnOneTable.append("<td  class='aws-form-ux-content'>[#"+model.getName()+"]</td>");
	    		columnOneTable.append("</tr>");	    			    		
	    	}
	    	// Grid rows are added only for the main form, numbered from 1 in sub-form list order;
	    	// with two sub forms this yields [#Grid1] and [#Grid2].
	    	if(!isSub){
	    		List<FormItemModel> subList = FormCache.getInstance().getSubFormItemList(formId);
		    	for(int i = 0 ;i<subList.size();i++){
		    		columnOneTable.append("<tr class = 'tr1'><td colspan='2' class='aws-form-ux-gridbg'>[#" + "Grid" + (i+ 1) + "]</td></tr>");	
		    	}
	    	}	
		}else{
			// No master item means no rows, so a message is returned as the content instead.
			columnOneTable.append("没有定义主表单");
		}
    	 return columnOneTable.toString();
    }
	
}
