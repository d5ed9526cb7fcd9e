/*
 * Returns a fixed text whatever its arguments; LayoutFactory never selects this layout.
 */
package com.evvalio.bpms.form.design.layout.impl;

import com.evvalio.bpms.form.design.layout.Layout;

/**
 *
 *  标题组表格
 *
 */
public class TitleTable implements Layout {

	@Override
	public String getContent(String formId,String formItemDefId) {
		return "标题分组表格";
	}

}
