/*
 * Holds the cells of one grid row as a list of GridColumn objects kept in ascending orderIndex
 * order. addColumn and putColumn append a new instance and re-sort the whole list with
 * ColumnComparatorOrderIndex; when that same instance is already present they update it instead of
 * adding a duplicate. Values are rewritten through GridColumn.setColumnValue with inner set to
 * true, which bypasses the system-name filter, so the AWS_DW_FIXED_COLUMN_STYLE column carrying
 * the row's JSON style can change. setCurrentRowSelected reads and rewrites that style column, so
 * it must be added first.
 */
package com.evvalio.bpms.dw.exec.data.grid;

import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 主要是实现Grid的取得,设置创建列对象
 */
@Deprecated
public class GridRow {
    /**
     * Raw list; every element is expected to be a GridColumn, since the getters and the comparator
     * cast without checks.
     */
    private List cols = new ArrayList();

    /**
     * 获取所有的列集合
     * @return
     */
    public List getCols() {
        return this.cols;
    }

    /**
     * 设置列集合对象
     * @param cols
     */
    public void setCols(List cols) {
        // The list is stored as given, so later addColumn or putColumn calls sort the caller's
        // list in place.
        this.cols = cols;
    }

    /**
     * 根据指定索引位获取列对象
     * @param index
     * @return
     */
    public GridColumn getColumn(int index) {
        return (GridColumn) this.cols.get(index);
    }

    /**
     * 根据指定字段名获取column对象
     * @param columnName
     * @return
     */
    public GridColumn getColumn(String columnName) {
        // Linear scan returning the first column whose name equals the argument exactly,
        // case-sensitive; returns null when none matches, for example on an empty row.
        for (int i = 0; i < cols.size(); i++) {
            GridColumn column = (GridColumn) this.cols.get(i);
            if (column.getColumnName().equals(columnName)) {
                return column;
            }
        }
        return null;
    }

    /**
     * 指定索引位置存入列对象
     * @param index
     * @param column
     * @return 返回原位置的列对象
     */
    public GridColumn setColumn(int index, GridColumn column) {
        return (GridColumn) this.cols.set(index, column);
    }


    /**
     * 添加指定列对象到列列表中
     * @param column
     * @return
     */
    public GridRow addColumn(GridColumn column) {
        if (column == null) {
            return this;
        } else {
            // GridColumn does not override equals, so contains and lastIndexOf match only the very
            // same instance, not another column with the same name.
            if(this.cols.contains(column)){
                int index = this.cols.lastIndexOf(column);
                // For the style column, the stored and incoming values are parsed as JSON objects
                // and merged, with incoming keys overriding stored ones; any other repeated
                // instance is left unchanged.
                if(column.getColumnName().equals("AWS_DW_FIXED_COLUMN_STYLE")){
                    GridColumn c = (GridColumn) this.cols.get(index);
                    JSONObject jsonObjectAll = new JSONObject();
                    // Empty values are skipped instead of parsed, so merging two empty values
                    // yields "{}".
                    if(!"".equals(c.getColumnValue())) {
                        jsonObjectAll.putAll(JSONObject.parseObject(c.getColumnValue()));
                    }
                    if(!"".equals(column.getColumnValue())) {
                        jsonObjectAll.putAll(JSONObject.parseObject(column.getColumnValue()));
                    }
                    // The inner write is needed because AWS_DW_FIXED_COLUMN_STYLE is in
                    // GridColumn's blocked list, and a plain setColumnValue would drop it.
                    c.setColumnValue(jsonObjectAll.toString(),true);
                }
            }else{
                this.cols.add(column);
            }
            // Sorting runs after every add or update; Collections.sort is stable, so columns A, B
            // and C added with orderIndex 2, 0 and 2 end up in the order B, A, C.
            Comparator ct = new ColumnComparatorOrderIndex();
            Collections.sort(cols, ct);
            return this;
        }
    }

    /**
     * 添加指定列对象到列列表中
     * @param column
     * @return
     */
    public GridRow putColumn(GridColumn column) {
        if (column == null) {
            return this;
        } else {
            // This uses the same identity rule as addColumn, but any repeated column, not just the
            // style column, has its value written back with inner set, so the name filter cannot
            // skip it.
            if(this.cols.contains(column)){
                int index = this.cols.lastIndexOf(column);
                GridColumn c = (GridColumn) this.cols.get(index);
                c.setColumnValue(column.getColumnValue(),true);
            }else{
                this.cols.add(column);
            }
            Comparator ct = new ColumnComparatorOrderIndex();
            Collections.sort(cols, ct);
            return this;
        }
    }

    /**
     * 将所有的列对象添加到行对象中去
     * @param rows
     * @return
     */
    public GridRow addAllColumn(GridRow rows) {
        if (rows == null) {
            return this;
        } else {
            List v = rows.getCols();
            // Each source column goes through addColumn, so the row is re-sorted once per column
            // and holds the source row's instances rather than copies.
            for(int i=0; i<v.size(); i++){
                GridColumn column = (GridColumn)v.get(i);
                addColumn(column);
            }
            return this;
        }
    }

    /**
     * 指定索引位置处添加列对象到行中
     * @param index
     * @param column
     * @return
     */
    public GridRow addColumn(int index, GridColumn column) {
        // Positional insert with no null check and no sort; this order holds only until the next
        // addColumn or putColumn re-sorts by orderIndex.
        this.cols.add(index, column);
        return this;
    }

    /**
     * 移除指定的列对象
     * @param column
     * @return
     */
    public boolean removeColumn(GridColumn column) {
        return this.cols.remove(column);
    }

    /**
     * 移除指定的行对象
     * @param index
     * @return
     */
    public GridRow removeRow(int index) {
        // Removes the column at the given index and returns this row for chaining; an out-of-range
        // index throws IndexOutOfBoundsException.
        this.cols.remove(index);
        return this;
    }

    /**
     * 设置当前行是否可删除
     * @param select
     */
    public void setCurrentRowSelected(boolean select){
        // The flag is passed as 1 for true and 0 for false under the isCanDelete key.
        int del=0;
        if (select){ del=1;}
        // Requires the style column to exist; otherwise getColumn returns null and the next line
        // throws NullPointerException.
        GridColumn styleCol = getColumn("AWS_DW_FIXED_COLUMN_STYLE");
        String val=styleCol.getColumnValue();
        // An empty style value stays empty instead of becoming JSON, so the flag is recorded only
        // when the column already holds an object.
        if(!"".equals(val)) {
            JSONObject jsonO = JSONObject.parseObject(val);
            DataWindowUtil.jsonElement(jsonO, "isCanDelete", del);
            val = jsonO.toString();
        }
        // Again written with inner set, since a filtered write to the style column would be
        // ignored.
        styleCol.setColumnValue(val,true);
    }
}
