/*
 * Loads the BO fields behind either a form's master item (minus its hidden fields) or a single
 * sub-table item. It then splits them into three groups, each returned as a map keyed 0, 1, 2, …
 * in list order, which ThemeUtil walks with get(i). boItems is set only by init or initSub, so one
 * of them must run before any getRowPart call.
 */
package com.evvalio.bpms.form.design.util;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 自动生成表单模板页面
 */
public class GenerateFormTemplateUtil {
	/**
	 * Field list read by the three getRowPart methods; each call to init or initSub replaces it.
	 */
	List<BOItemModel> boItems;
	
	public Map<Integer, BOItemModel> getRowPart1(){
		Map<Integer, BOItemModel> re = new HashMap<Integer, BOItemModel>();
		int j = 0;
		for (BOItemModel model : boItems) {
			String length = model.getLength();
			// A length such as "10,2" is cut to the part before the comma, giving 10. A
			// non-numeric length throws NumberFormatException on the parse below.
			if (length.indexOf(",") > -1) {
				length = length.substring(0, length.indexOf(","));
			}
			// Single fields with length 200 or less go here, and longer ones go to getRowPart2, so
			// those two groups never overlap.
			if (Integer.parseInt(length) <= 200&&isSingle(model.getComponentId())) {
				re.put(j, model);
				j++;
			}
		}
		return re;
	}
	
	
	public Map<Integer, BOItemModel> getRowPart2(){
		Map<Integer, BOItemModel> re = new HashMap<Integer, BOItemModel>();
		int j = 0;
		for (BOItemModel model : boItems) {
			String length = model.getLength();
			if (length.indexOf(",") > -1) {
				length = length.substring(0, length.indexOf(","));
			}
			if (Integer.parseInt(length) > 200&&isSingle(model.getComponentId())) {
				re.put(j, model);
				j++;
			}
		}
		return re;
	}
	
	
	public Map<Integer, BOItemModel> getRowPart3(){
		Map<Integer, BOItemModel> re = new HashMap<Integer, BOItemModel>();
		int j = 0;
		for (BOItemModel model : boItems) {
			// This group takes the items that isSingle rejects.
			if(!isSingle(model.getComponentId())){
				re.put(j, model);
				j++;
			}
		}
		return re;
	}
	
	public boolean init(String formId){
		FormItemModel pSheetModel = FormCache.getInstance().getMastFormItemModel(formId);
		if(pSheetModel==null){
			return false;
		}
		// A failure while reading the hidden-field list is treated as having no hidden fields.
		String hiddenFields = "";
		try {
			hiddenFields = pSheetModel.getHiddenFields();
		} catch (Exception e) {
			hiddenFields="";
		}
		List<String> arr = Arrays.asList(hiddenFields.split(","));
		BOModel boModel = BOCache.getInstance().getModel(pSheetModel.getBoModelId());
		boItems = BOCache.getInstance().getBOItemList(boModel);
		List<BOItemModel> newH = new ArrayList<BOItemModel>();
		for (BOItemModel model : boItems) {
			// Hidden fields are matched by BO item name against the comma-separated list.
			if(!arr.contains(model.getName())){
				newH.add(model);
			}
		}
		boItems = newH;
		return true;
	}
	
	/**
	 * 初始化子表显示模板
	 * @param formId
	 * @param formItemDefId
	 * @return
	 */
	public boolean initSub(String formId,String formItemDefId){
		FormItemModel item = FormCache.getInstance().getItemModel(formItemDefId);
		if(item!=null){
			BOModel boModel = BOCache.getInstance().getModel(item.getBoModelId());
			boItems = BOCache.getInstance().getBOItemList(boModel);
		}
		// Returns true even when the item is not found; in that case boItems keeps its previous
		// value.
		return true;
	}
	
	public boolean isSingle(String displayType){
		if(!displayType.equals("BIGTEXT")||!displayType.equals("AWSUI.Textarea")||!displayType.equals("AWSUI.HTMLEditor")||!displayType.equals("AWSUI.File")||!displayType.equals("AWSUI.AWSCachet")){
			return true;
		}else{
			return false;
		}
	}
	
}
