/*
 * Holds the grid's selection settings: selection type, a cbAll flag and whether select events
 * fire. The inherited toString writes all three by default, since type is non-empty and both flags
 * are booleans, which are always written.
 */
package com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid;

/**
 * selectionModel.type
 */
public class SelectionModel extends AbstractModel {

    private String type = "row";

    private boolean cbAll = true;


    /**
     * 是否触发select事件
     */
    private boolean fireSelectChange = true;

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

    public boolean isFireSelectChange() {
        return fireSelectChange;
    }

    public void setFireSelectChange(boolean fireSelectChange) {
        this.fireSelectChange = fireSelectChange;
    }
}
