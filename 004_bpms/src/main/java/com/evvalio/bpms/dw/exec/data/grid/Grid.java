package com.evvalio.bpms.dw.exec.data.grid;

import java.util.ArrayList;
import java.util.List;

/**
 * 主要是实现Grid的取得,设置创建行对象
 */
@Deprecated
public class Grid {
    /**
     * Raw list; any element that is not a GridRow makes getRow throw ClassCastException.
     */
    private List rows = new ArrayList();

    public Grid() {
    }

    /**
     * 取得所有的数据行对象
     * @return
     */
    public List getRows() {
        return this.rows;
    }

    /**
     * 设置行对象列表
     * @param rows
     */
    public void setRows(List rows) {
        // Stores the caller's list itself, so later addRow/removeRow calls change that list; a
        // null list makes every later call throw NullPointerException.
        this.rows = rows;
    }

    /**
     * 获得指定索引位的Row对象行
     * @param index
     * @return
     */
    public GridRow getRow(int index) {
        return (GridRow)this.rows.get(index);
    }

    /**
     * 设置固定位置行的Row对象
     * @param index
     * @param row
     * @return 返回替换掉的对象
     */
    public GridRow setRow(int index, GridRow row) {
        return (GridRow)this.rows.set(index, row);
    }

    /**
     * 添加行对象到grid中
     * @param row
     * @return
     */
    public Grid addRow(GridRow row) {
        // A null row is ignored and the grid is still returned, so chained calls go on.
        if(row == null) {
            return this;
        } else {
            this.rows.add(row);
            return this;
        }
    }

    /**
     * 添加行对象到grid中
     * @param index
     * @param row
     * @return
     */
    public Grid addRow(int index, GridRow row) {
        if(row == null) {
            return this;
        } else {
            this.rows.add(index, row);
            return this;
        }
    }


    /**
     * 移除指定的行对象
     * @param row
     * @return
     */
    public boolean removeRow(GridRow row) {
        // Removes only the first element equal to row; GridRow does not override equals, so only
        // that same instance matches.
        return this.rows.remove(row);
    }

    /**
     * 移除指定索引位置的行对象
     * @param index
     * @return
     */
    public GridRow removeRow(int index) {
        return (GridRow)this.rows.remove(index);
    }
}
