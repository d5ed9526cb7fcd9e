/*
 * Renders the form's field table in four columns by passing a column count of 4 to
 * ThemeUtil.getLayoutHtml and returning its HTML unchanged.
 */
package com.evvalio.bpms.form.design.layout.impl;

import com.evvalio.bpms.form.design.layout.Layout;
import com.evvalio.bpms.form.design.util.ThemeUtil;

/**
 *
 *  四列表格
 *
 */
public class ColumnFour implements Layout {

	@Override
	public String getContent(String formId,String formItemDefId) {
		int columnNum=4;
		String columnFourTable=ThemeUtil.getLayoutHtml(formId,formItemDefId,columnNum);
		return columnFourTable;
	}

}
