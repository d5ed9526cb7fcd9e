/*
 * Holds clicksToEdit and saveKey; by default AbstractModel.toString writes clicksToEdit:1 and
 * saveKey:"", even though saveKey is empty.
 */
package com.evvalio.bpms.form.engine.buildform.pc.model.editgrid;

public class EditModel extends AbstractModel {
	private int clicksToEdit = 1;
	private String saveKey="";
	public EditModel(){}
	
	public int getClicksToEdit() {
		return clicksToEdit;
	}
	public void setClicksToEdit(int clicksToEdit) {
		this.clicksToEdit = clicksToEdit;
	}

	public String getSaveKey() {
		return saveKey;
	}

	public void setSaveKey(String saveKey) {
		this.saveKey = saveKey;
	}

}
