/*
 * Describes row grouping: the grouping columns, a title function, and per-level collapse,
 * direction and icon lists. Through the inherited toString, only fields that have been set appear
 * in the output.
 */
package com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid;

import java.util.List;

public class GroupModel extends AbstractModel {

    /**
     * dataIndx: ["category"],
     */
    private List<String> dataIndx;

    /**
     * 分组行
     * title:function(rowData,indx,column){ return rowData.category + "" --  (" + (rowData.children.length) +
     * " items )";}
     */
    private FunctionModel title = new FunctionModel();

    /**
     * This field and the next two start as null and are skipped until they are set. A list whose
     * first element is not a String, such as this Boolean list, is written with List.toString.
     */
    private List<Boolean> collapsed;

    private List<String> dir;

    /**
     * Nested lists are written with the outer List.toString, giving for example [[a, b]] without
     * quotes.
     */
    private List<List<String>> icon;

    /**
     * 新增一行数据自定义分组
     */
    private String newGroupTitle = "";

    public List<String> getDataIndx() {
        return dataIndx;
    }

    public void setDataIndx(List<String> dataIndx) {
        this.dataIndx = dataIndx;
    }

    public FunctionModel getTitle() {
        return title;
    }

    public void setTitle(FunctionModel title) {
        this.title = title;
    }

    public List<Boolean> getCollapsed() {
        return collapsed;
    }

    public void setCollapsed(List<Boolean> collapsed) {
        this.collapsed = collapsed;
    }

    public List<String> getDir() {
        return dir;
    }

    public void setDir(List<String> dir) {
        this.dir = dir;
    }

    public List<List<String>> getIcon() {
        return icon;
    }

    public void setIcon(List<List<String>> icon) {
        this.icon = icon;
    }

    public String getNewGroupTitle() {
        return newGroupTitle;
    }

    public void setNewGroupTitle(String newGroupTitle) {
        this.newGroupTitle = newGroupTitle;
    }

}
