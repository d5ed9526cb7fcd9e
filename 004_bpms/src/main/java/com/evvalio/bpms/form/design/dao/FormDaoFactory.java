/*
 * Static helpers that get the Form, FormItem and FormItemDisplay DAOs from DaoFactory.create and
 * cast the result to the requested class.
 */
package com.evvalio.bpms.form.design.dao;

import com.evvalio.bpms.commons.database.DaoFactory;

public class FormDaoFactory extends DaoFactory {
	/**
	 * 获得表单DAO
	 *
	 * @return
	 */
	public static Form createForm() {
		return (Form) create(Form.class);
	}

	/**
	 * 获得表单明细DAO
	 *
	 * @return
	 */
	public static FormItem createFormItem() {
		return (FormItem) create(FormItem.class);
	}
	/**
	 * 获得表单明细显示类型DAO
	 *
	 * @return
	 */
	public static FormItemDisplay createFormItemDisplay() {
		return (FormItemDisplay) create(FormItemDisplay.class);
	}
}
