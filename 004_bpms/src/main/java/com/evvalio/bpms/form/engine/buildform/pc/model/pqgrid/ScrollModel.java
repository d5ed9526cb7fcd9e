/*
 * Holds the grid's scroll settings: drag pace and horizontal and vertical scrollbars. The
 * inherited toString writes all three fields, since pace is non-empty by default and booleans are
 * always written.
 */
package com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid;

/**
 * scrollModel.pace为拖曳时候的速度
 */
public class ScrollModel extends AbstractModel {
    private String pace = "fast";
    private boolean horizontal = true; // 水平滚动条开启
    private boolean vertical = false; // 垂直滚动条开启

    public boolean isVertical() {
        return vertical;
    }

    public void setVertical(boolean vertical) {
        this.vertical = vertical;
    }

    public String getPace() {
        return pace;
    }

    public void setPace(String pace) {
        this.pace = pace;
    }

    public boolean isHorizontal() {
        return horizontal;
    }

    public void setHorizontal(boolean horizontal) {
        this.horizontal = horizontal;
    }

}
