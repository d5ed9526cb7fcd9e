/*
 * Holds the toolbar's CSS class and its list of button models. The parent grid omits the whole
 * toolbar while the list is empty.
 */
package com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid;

import java.util.ArrayList;
import java.util.List;

public class GridToolbarModel extends AbstractModel {

    /**
     * Non-empty by default, so cls is always written unless it is cleared.
     */
    private String cls = "ui-grid-toolbar";
    /**
     * When it has items, it is written through List.toString, which joins the elements' own
     * toString inside square brackets.
     */
    private List<GridToolbarButtonModel> items = new ArrayList<GridToolbarButtonModel>();

    public String getCls() {
        return cls;
    }

    public void setCls(String cls) {
        this.cls = cls;
    }

    public List<GridToolbarButtonModel> getItems() {
        return items;
    }

    public void setItems(List<GridToolbarButtonModel> items) {
        this.items = items;
    }

}
