/*
 * Base export row holding only its row number, which starts at zero.
 */
package com.evvalio.bpms.org.expimp.exp.model;

public class ExportModel {
	
	private int row;

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

}
