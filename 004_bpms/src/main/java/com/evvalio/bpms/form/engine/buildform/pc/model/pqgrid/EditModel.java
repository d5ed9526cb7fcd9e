/*
 * Holds the grid's edit trigger settings: how many clicks start editing, and a save key passed on
 * as text; the inherited toString always writes both fields.
 */
package com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid;

/**
 * editModel.clicksToEdit
 */
public class EditModel extends AbstractModel {

    /**
     * Integers are always written, so clicksToEdit:1 appears by default.
     */
    private int clicksToEdit = 1;

    /**
     * {ctrl:true, keyCodes:[83]}
     */
    private String saveKey = "";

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
