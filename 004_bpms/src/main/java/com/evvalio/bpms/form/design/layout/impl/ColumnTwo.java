/*
 * Renders the form's field table in two columns by passing a column count of 2 to
 * ThemeUtil.getLayoutHtml and returning its HTML unchanged.
 */
package com.evvalio.bpms.form.design.layout.impl;

import com.evvalio.bpms.form.design.layout.Layout;
import com.evvalio.bpms.form.design.util.ThemeUtil;

/**
 *
 *  两列表格
 *
 */
public class ColumnTwo implements Layout {

	@Override
	public String getContent(String formId,String formItemDefId) {
		int columnNum=2;
		String columnTwoTable=ThemeUtil.getLayoutHtml(formId,formItemDefId,columnNum);
		return columnTwoTable;
	}

}
