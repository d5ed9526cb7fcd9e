/*
 * Produces the same two-column table as ColumnTwo by calling ThemeUtil.getLayoutHtml with a column
 * count of 2. LayoutFactory uses it for any layout type it does not recognize.
 */
package com.evvalio.bpms.form.design.layout.impl;

import com.evvalio.bpms.form.design.layout.Layout;
import com.evvalio.bpms.form.design.util.ThemeUtil;

/**
 *
 *  简单表格
 *
 */
public class SimpleTable implements Layout {

	@Override
	public String getContent(String formId,String formItemDefId) {
		int columnNum=2;
		String simpleTable=ThemeUtil.getLayoutHtml(formId,formItemDefId,columnNum);
		return simpleTable;
	}

}
