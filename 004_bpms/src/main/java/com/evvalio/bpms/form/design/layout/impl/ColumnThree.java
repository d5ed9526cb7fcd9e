/*
 * Renders the form's field table in three columns by handing a column count of 3 to
 * ThemeUtil.getLayoutHtml and returning the resulting HTML.
 */
package com.evvalio.bpms.form.design.layout.impl;

import com.evvalio.bpms.form.design.layout.Layout;
import com.evvalio.bpms.form.design.util.ThemeUtil;

/**
 *
 *  三列表格
 *
 */
public class ColumnThree implements Layout {

	@Override
	public String getContent(String formId,String formItemDefId) {
		int columnNum=3;
		String columnThreeTable=ThemeUtil.getLayoutHtml(formId,formItemDefId,columnNum);
		return columnThreeTable;
	}

}
