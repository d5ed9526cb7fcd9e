/*
 * Mobile data-list column that adds no behaviour of its own; construction and rendering both pass
 * straight through to Column.
 */
package com.evvalio.bpms.dw.exec.component.mobile.dataList;

import com.evvalio.bpms.dw.exec.component.Column;
import com.evvalio.bpms.server.UserContext;

public class ColumnMobile extends Column {

	public ColumnMobile(UserContext me) {
		super(me);
	}
	
	@Override
	public String toString() {			
		
		return super.toString();
	}
}
