/*
 * Holds the one value every import row shares, its sheet row number, for subclasses that add that
 * row's columns.
 */
package com.evvalio.bpms.org.expimp.imp.model;

import java.io.Serializable;

/**
 * Base of the import models: one data row of an imported sheet. The row number is 1-based, as the
 * spreadsheet shows it, and keys the validation messages of that row.
 */
public class ImportModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private int row;

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}
}
