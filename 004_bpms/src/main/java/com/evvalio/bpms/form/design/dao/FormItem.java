/*
 * Edits form items by changing a form model and saving the whole form through Form.store, which
 * applies the managed check and refreshes FormCache. store and remove work on the model returned
 * by FormDesignUtil.cloneFormModel, while removeOfMetaData and updateTitle change forms taken
 * straight from the cache before saving them. Items tied to a business-object model are found by
 * that model's id among the forms of its app.
 */
package com.evvalio.bpms.form.design.dao;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.xmetadata.XDaoUtil;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.design.util.FormDesignUtil;
import com.evvalio.exception.AWSDataAccessException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FormItem{

	/**
	 * 保存表单明细
	 *
	 * @param model
	 * @throws AWSDataAccessException
	 */
	public void store(FormItemModel model) throws AWSDataAccessException {
		// A new item gets a uuid before being added to the owning form's model, which is then
		// saved.
		if ("".equals(model.getId())) {
			model.setId(XDaoUtil.uuid());
		}
		FormModel fm = FormCache.getInstance().getModel(model.getFormId());
		FormModel newfm = FormDesignUtil.cloneFormModel(fm);
		newfm.addFormItem(model);
		FormDaoFactory.createForm().store(newfm);
	}

	/**
	 * 删除系统数据字段是引用该实体的控件
	 *
	 * @param boModelId 实体模型标识
	 * @throws AWSDataAccessException
	 */
	public void removeOfMetaData(String boModelId) throws AWSDataAccessException {
		// A null id or an id with no cached BO model does nothing.
		if(boModelId==null){
			return ;
		}
		BOModel boModel= BOCache.getInstance().getModel(boModelId);
		if(boModel==null){
			return ;
		}
		Map<String,FormModel> appForms=FormCache.getInstance().getListByApp(boModel.getAppId());
		if (appForms != null) {
			for (FormModel fm : appForms.values()) {
				boolean updateFormModel = false;
				List<FormItemModel> items = fm.getFormItems();
				if (items != null) {
					// An explicit iterator lets matching items be removed during the loop; each
					// form is saved at most once, and only if something was removed.
					Iterator<FormItemModel> item=items.iterator();
					while(item.hasNext()) {
						FormItemModel fim=item.next();
						if(boModelId.equals(fim.getBoModelId())) {
							item.remove();
							updateFormModel = true;
						}
					}
				}
				if (updateFormModel) {
					FormDaoFactory.createForm().store(fm);
				}
			}
		}
	}

	/**
	 * Renames every item bound to the BO model in that model's app, saving each changed form once.
	 */
	public void updateTitle(String boModelId, String title) throws AWSDataAccessException {
		BOModel boModel = BOCache.getInstance().getModel(boModelId);
		Map<String,FormModel> appForms = FormCache.getInstance().getList().get(boModel.getAppId());
		if (appForms != null) {
			for (FormModel fm : appForms.values()) {
				boolean update = false;
				List<FormItemModel> items = fm.getFormItems();
				if (items != null) {
					for (FormItemModel formItemModel : items) {
						if (formItemModel.getBoModelId().equals(boModelId)) {
							formItemModel.setTitle(title);
							update = true;
						}
					}
				}
				if (update) {
					FormDaoFactory.createForm().store(fm);
				}
			}
		}
	}

	public void remove(String formDefId, String formItemDefId) throws AWSDataAccessException {
		FormModel fm = FormCache.getInstance().getModel(formDefId);
		FormModel newfm = FormDesignUtil.cloneFormModel(fm);
		List<FormItemModel> items = newfm.getFormItems();
		if (items != null) {
			Iterator<FormItemModel> it = items.iterator();
			while (it.hasNext()) {
				FormItemModel item = it.next();
				// Removes the first item with this id, saves and returns; if no item matches,
				// nothing is saved.
				if (item.getId().equals(formItemDefId)) {
					it.remove();
					FormDaoFactory.createForm().store(newfm);
					return;
				}
			}
		}
	}
}
