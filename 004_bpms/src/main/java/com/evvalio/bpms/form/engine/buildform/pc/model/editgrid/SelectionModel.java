/*
 * Holds two selection options, with type starting as "row" and cbAll starting true; both setters
 * store what they are given unchecked.
 */
package com.evvalio.bpms.form.engine.buildform.pc.model.editgrid;

/**
 * selectionModel of the edit grid: select by row (or cell) and, with a checkbox column, let the
 * header box select all rows.
 */
public class SelectionModel extends AbstractModel {

	private String type = "row";
	private boolean cbAll = true;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isCbAll() {
		return cbAll;
	}

	public void setCbAll(boolean cbAll) {
		this.cbAll = cbAll;
	}
}
