/*
 * Orders GridColumn objects by ascending orderIndex for GridRow's sorting; both arguments are
 * cast, so anything else throws ClassCastException.
 */
package com.evvalio.bpms.dw.exec.data.grid;

import java.util.Comparator;

/**
 * 按列的orderIndex升序比较两个列对象
 */
class ColumnComparatorOrderIndex implements Comparator {
    public int compare(Object o1, Object o2) {
        GridColumn gc1 = (GridColumn) o1;
        GridColumn gc2 = (GridColumn) o2;
        return Integer.valueOf(gc1.getOrderIndex()).compareTo(gc2.getOrderIndex());
    }
}
