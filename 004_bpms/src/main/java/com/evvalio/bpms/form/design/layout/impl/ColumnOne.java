/*
 * Builds the HTML rows of a one-column form by hand: one label and [#name] placeholder row for
 * each business-object field that is not hidden. For the main form only, it then adds one
 * full-width [#GridN] row for each sub-table the form uses.
 */
package com.evvalio.bpms.form.design.layout.impl;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.layout.Layout;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.util.FormDesignUtil;
import com.evvalio.bpms.util.UtilString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 *
 *  单列表格
 *
 */
public class ColumnOne implements Layout {

	@Override
	public String getContent(String formId,String formItemDefId) {
		StringBuilder columnOneTable=new StringBuilder();
		FormItemModel itemModel=null;
		// An empty formItemDefId selects the main form item of formId and also turns on the
		// sub-table rows below. A null formItemDefId throws NullPointerException here.
		if(formItemDefId.equals("")){
			itemModel=FormCache.getInstance().getMastFormItemModel(formId);
		}else{
			itemModel=FormCache.getInstance().getItemModel(formItemDefId);
		}
		if(itemModel!=null){
			BOModel boModel=BOCache.getInstance().getModel(itemModel.getBoModelId());
			List<BOItemModel> boItemList=BOCache.getInstance().getBOItemList(boModel);
			List<String> hiddenFieldList = new ArrayList<String>();
			String hiddenFields= itemModel.getHiddenFields();
			if(!UtilString.isEmpty(hiddenFields)){
				// Names are split on commas without trimming, so "a, b" hides a and " b", and
				// field b stays visible.
				hiddenFieldList = Arrays.asList(hiddenFields.split(","));
			}
			for(BOItemModel model:boItemList){
				if(!hiddenFieldList.contains(model.getName())){
				columnOneTable.append(
						"<tr>"
				        +"<td class='awsui-ux-title'>"
				           +"<label for='"+model.getName()+"' class='aws-form-ux-label'>"
				                +model.getTitle()
				            +"</label>"
				       +"</td>"
					   +"<td class='aws-form-ux-content'>"
				            +"[#"+model.getName()+"]"
					   +"</td>"
					 +"</tr>"
			     );
				}
			}
			
			 //设置子表部分的显示效果
	        if (formItemDefId.equals("")) {
	            List<FormItemModel> subList = FormDesignUtil.getSubItemModelsByFromId(formId);//获取到所有当前form用到的子表
	            List<FormItemModel> allSubFormList = FormCache.getInstance().getSubFormItemList(formId);   //获取所有的子表元数据
	            int index = 1;//这里占位符是从Grid1,Grid2...这样开始的
	            for (FormItemModel subForm:allSubFormList) {//循环显示所有子表元数据模型
	                FormItemModel gridForm = subForm;//获取子表元数据每一个实例
	                for (int i = 0; i < subList.size(); i++) {//循环判断当前formId的所有子表
	                    FormItemModel subItemModel = subList.get(i);
	                    // Sub-tables are matched by id, and the inner loop stops at the first hit,
	                    // so each definition yields at most one row.
	                    if (gridForm.getId().equals(subItemModel.getId())) {
	                        columnOneTable.append(" <tr>");
	                        String style = "";
	                        columnOneTable.append("<td colspan='2' "+style+" class='aws-form-ux-gridbg'><div class='aws-form-ux-grid' "+style+">" 
	                                                + "[#" + "Grid" + index+"]" 
	                                           + "</div>");
	                        columnOneTable.append("</td></tr>");
	                        break;
	                    }
	                }
	                // The counter advances for every sub-table definition, matched or not, so the
	                // placeholder number is the definition's position in allSubFormList. With
	                // definitions [A, B, C] and only C used, the single row emitted is [#Grid3].
	                index++;
	            }
	            
	        }
		}else{
			// This text becomes the whole content when no form item is found.
			columnOneTable.append("没有定义表单项");
		}
		return columnOneTable.toString();
	}

}
