/*
 * Edits an item's display settings (adding an entry, toggling visibility, setting useValue) on the
 * model from FormDesignUtil.cloneFormModel and saves it through Form.store. Each method returns ""
 * on success, or the AWSDataAccessException message, which is also printed to stderr.
 */
package com.evvalio.bpms.form.design.dao;

import com.evvalio.bpms.form.design.model.FormItemDisplayModel;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.design.util.FormDesignUtil;
import com.evvalio.exception.AWSDataAccessException;

public class FormItemDisplay {
	public String createFormItemDisplayModel(FormModel formModel, String formItemDefId,
			FormItemDisplayModel sheetDisplayModel) {
		FormModel newfm = FormDesignUtil.cloneFormModel(formModel);
		FormItemModel itemModel = newfm.getItemModel(formItemDefId);
		// The new display entry is appended to the item's list; the item id must exist in the
		// form.
		itemModel.getItemDisplays().add(sheetDisplayModel);
		String info="";
		try {
			FormDaoFactory.createForm().store(newfm);
		} catch (AWSDataAccessException ex) {
			System.err.println(ex.getMessage());
			info=ex.getMessage();
		}

		return info;
	}

	public String changeDisplayType(FormModel formModel, String formItemDefId, String field_name) {
		FormModel newfm = FormDesignUtil.cloneFormModel(formModel);
		FormItemModel itemModel = newfm.getItemModel(formItemDefId);
		FormItemDisplayModel displayModel = itemModel.getItemDisplayModelByFieldName(field_name);
		// Flips the current flag: a shown field becomes hidden and a hidden one shown.
		displayModel.setDisplay(!displayModel.isDisplay());
		String info="";
		try {
			FormDaoFactory.createForm().store(newfm);
		} catch (AWSDataAccessException e) {
			System.err.println(e.getMessage());
			info=e.getMessage();
		}
		return info;
	}
	public String changeIsUseValueType(FormModel formModel, String formItemDefId, String field_name, boolean isUseValue) {
		FormModel newfm = FormDesignUtil.cloneFormModel(formModel);
		FormItemModel itemModel = newfm.getItemModel(formItemDefId);
		FormItemDisplayModel displayModel = itemModel.getItemDisplayModelByFieldName(field_name);
		// Sets the flag to the given value instead of toggling it.
		displayModel.setUseValue(isUseValue);
		String info="";
		try {
			FormDaoFactory.createForm().store(newfm);
		} catch (AWSDataAccessException e) {
			System.err.println(e.getMessage());
			info=e.getMessage();
		}
		return info;
	}
}
