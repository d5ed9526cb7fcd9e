/*
 * Holds one cell of a grid row: the field name, title, value and display settings such as width,
 * hidden, export and orderIndex, defaulting to empty strings, zero and false, with export
 * defaulting to true. Most members are plain accessors; the value setters carry the logic.
 * setColumnValue(value) drops the write when the column name is one of a fixed set of system
 * names, ends with _SHOW_RULE_SUFFIX, or is judged a BO column by BOViewDataTabWeb, while
 * setColumnValue(value, true) stores it unconditionally. GridRow relies on that inner form to
 * rewrite values of filtered columns such as AWS_DW_FIXED_COLUMN_STYLE.
 */
package com.evvalio.bpms.dw.exec.data.grid;

import com.evvalio.bpms.bo.design.web.BOViewDataTabWeb;

/**
 * 列对象数据传输类
 */
public class GridColumn {
    /**
     * Defaults to empty so the filter in setColumnValue can call toUpperCase before a name is set;
     * setting it to null makes a non-inner setColumnValue throw NullPointerException.
     */
    private String columnName = "";
    private String columnTitle = "";
    private String columnValue = "";
    private String columnType = "";
    private String columnWidth = "";
    private String columnLength = "";
    private int columnRequired = 0;
    private String columnTable = "";
    private String columnTableAlias = "";
    private String columnAlias = "";
    private String baseField = "";
    private boolean isHidden = false;
    private boolean isBoColumn = false;
    private boolean isUsedValue = false;//是否控制字段使用存储的值作为显示值
    private int handleType = 0;//时间字段转换类型
    private boolean backHide = false;
    private boolean export = true;//是否导出Excel,默认导出
    /**
     * Sort key read by ColumnComparatorOrderIndex; GridRow keeps its columns ascending by this
     * value.
     */
    private int orderIndex = 0;//排序
    private String columnStyle = "";// 列样式类名

    public String getColumnStyle() {
        return columnStyle;
    }

    public void setColumnStyle(String columnStyle) {
        this.columnStyle = columnStyle;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    public boolean isUsedValue() {
        return isUsedValue;
    }

    public void setUsedValue(boolean usedValue) {
        isUsedValue = usedValue;
    }

    public boolean isBoColumn() {
        return isBoColumn;
    }

    public void setBoColumn(boolean boColumn) {
        isBoColumn = boColumn;
    }

    public String getColumnWidth() {
        return columnWidth;
    }

    public void setColumnWidth(String columnWidth) {
        this.columnWidth = columnWidth;
    }

    public boolean isHidden() {
        return isHidden;
    }

    public void setHidden(boolean columnHidden) {
        this.isHidden = columnHidden;
    }

    public String getColumnLength() {
        return columnLength;
    }

    public void setColumnLength(String columnLength) {
        this.columnLength = columnLength;
    }

    public int getColumnRequired() {
        return columnRequired;
    }

    public void setColumnRequired(int columnRequired) {
        this.columnRequired = columnRequired;
    }

    /**
     * @return the handleType
     */
    public int getHandleType() {
        return handleType;
    }

    /**
     * @param handleType the handleType to set
     */
    public void setHandleType(int handleType) {
        this.handleType = handleType;
    }

    /**
     * @return the backHide
     */
    public boolean isBackHide() {
        return backHide;
    }

    /**
     * @param backHide the backHide to set
     */
    public void setBackHide(boolean backHide) {
        this.backHide = backHide;
    }

    /**
     * @return the export
     */
    public boolean isExport() {
        return export;
    }

    /**
     * @param export the export to set
     */
    public void setExport(boolean export) {
        this.export = export;
    }

    public String getColumnTable() {
        return columnTable;
    }

    public void setColumnTable(String columnTable) {
        this.columnTable = columnTable;
    }

    public String getBaseField() {
        return baseField;
    }

    public void setBaseField(String baseField) {
        this.baseField = baseField;
    }
    public String getColumnType() {
        return columnType;
    }
    public void setColumnType(String columnType) {
        this.columnType = columnType;
    }
    public String getColumnTableAlias() {
        return columnTableAlias;
    }
    public void setColumnTableAlias(String columnTableAlias) {
        this.columnTableAlias = columnTableAlias;
    }
    public String getColumnAlias() {
        return columnAlias;
    }
    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }
    /**
     * 列标题文字
     *
     * @return
     */
    public String getColumnTitle() {
        return this.columnTitle;
    }

    /**
     * 列标题文字
     *
     * @param title
     */
    public void setColumnTitle(String title) {
        this.columnTitle = title;
    }

    /**
     * 列字段名称
     *
     * @return
     */
    public String getColumnName() {
        return this.columnName;
    }

    /**
     * 列字段名称
     *
     * @param name
     */
    public void setColumnName(String name) {
        this.columnName = name;
    }

    /**
     * 列字段值
     *
     * @return
     */
    public String getColumnValue() {
        // A null stored through the setter is reported as an empty string, so callers such as
        // GridRow can compare with "" without a null check.
        if (columnValue == null) {
            return "";
        }
        return columnValue;
    }

    /**
     * 数据无转化取值,可以用于列的回写赋值(内部使用)
     *
     * @param value
     * @param inner
     */
    public void setColumnValue(String value, boolean inner) {
        // Non-inner writes are judged by the current columnName, so the name must be set before
        // the value; the check is not repeated if the name changes later.
        if (!inner) {
            StringBuffer fieldKey = new StringBuffer();
            fieldKey.append("'ACTIONSOFT','BEGINTIME','DPTID','ENDTIME','EXPIRETIME','ID','ORGID',");
            fieldKey.append("'OWNER','PRIORITY','READTIME','ROLEID','STATUS','TARGET','TASKCOST',");
            fieldKey.append("'TITLE','PROCESSDEFID','ACTIVITYDEFID','ENGINETYPE',");
            fieldKey.append("'AWS_DW_FIXED_COLUMN_FILTER',");
            fieldKey.append("'AWS_DW_FIXED_COLUMN_STYLE',");
            fieldKey.append("'AWS_DW_FIXED_COLUMN_TOOLTIP',");
            fieldKey.append("'AWS_DW_FIXED_COLUMN_TITLE',");
            fieldKey.append("'AWS_DW_FIXED_COLUMN_TASKID',");
            fieldKey.append("'AWS_DW_FIXED_COLUMN_BONAME',");
            fieldKey.append("'AWS_DW_SELECTED_ID',");
            // The upper-cased name is wrapped in quotes and a trailing comma, so only whole names
            // match, ignoring case: "id" becomes 'ID', and is found, so the write is dropped,
            // while "idx" gives 'IDX', which is absent and passes on.
            if (fieldKey.toString().indexOf("'" + columnName.toUpperCase() + "',") > -1) {
                return;
            }
            // Names such as "amount_show_rule_suffix" end with this suffix once upper-cased, so
            // their values are ignored too.
            if (columnName.toUpperCase().endsWith("_SHOW_RULE_SUFFIX")) {
                return;
            } else if (BOViewDataTabWeb.isBoColumn(columnName)) {
                return;
            }
        }
        // Reached for inner writes or for names that passed all three checks; null is stored as is
        // and read back as an empty string.
        this.columnValue = value;
    }

    /**
     * 列字段值
     *
     * @param value
     */
    public void setColumnValue(String value) {
        // The public one-argument setter always goes through the filter; writing a system column
        // needs the two-argument form with inner set to true.
        setColumnValue(value, false);
    }
}
