/*
 * Holds the data-source settings of a grid: sorting, request method, record key, inline data and
 * hooks given as function text. Its output comes from the reflective toString it inherits, so any
 * field added here appears in that text according to its type.
 */
package com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid;

import com.alibaba.fastjson.JSONArray;

public class DataModel extends AbstractModel {
    private String sorting = "local";
    /**
     * This one-element array with an empty string is written only when UtilString.isNotEmpty
     * accepts the empty element; after a setter stores two or more entries, it becomes a JSON
     * array.
     */
    private String[] sortIndx = {""};
    /**
     * Written as sortDir:"up" by default, because it holds a single non-empty element.
     */
    private String[] sortDir = {"up"};
    private String dataType = "JSON";
    private String method = "POST";
    private String location = "remote";
    /**
     * Non-empty by default, so recIndx:"ID" always appears unless it is set to an empty string.
     */
    private String recIndx = "ID";
    private String addSort = "bottom";
    /**
     * Starts empty and is therefore left out. Once it has rows, it is written as a JSON array.
     */
    private JSONArray data = new JSONArray();
    /**
     * These three hooks are written as raw function text only when their function text is
     * non-empty. Setting one to null drops it, because null fields are skipped.
     */
    private FunctionModel getUrl = new FunctionModel();
    private FunctionModel getData = new FunctionModel();
    private FunctionModel beforeSend = new FunctionModel();

    public String getSorting() {
        return sorting;
    }

    public void setSorting(String sorting) {
        this.sorting = sorting;
    }

    public String[] getSortIndx() {
        return sortIndx;
    }

    public void setSortIndx(String[] sortIndx) {
        this.sortIndx = sortIndx;
    }

    public String[] getSortDir() {
        return sortDir;
    }

    public void setSortDir(String[] sortDir) {
        this.sortDir = sortDir;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getAddSort() {
        return addSort;
    }

    public void setAddSort(String addSort) {
        this.addSort = addSort;
    }

    public FunctionModel getGetUrl() {
        return getUrl;
    }

    public void setGetUrl(FunctionModel getUrl) {
        this.getUrl = getUrl;
    }

    public FunctionModel getGetData() {
        return getData;
    }

    public void setGetData(FunctionModel getData) {
        this.getData = getData;
    }

    public FunctionModel getBeforeSend() {
        return beforeSend;
    }

    public void setBeforeSend(FunctionModel beforeSend) {
        this.beforeSend = beforeSend;
    }

    public JSONArray getData() {
        return data;
    }

    public void setData(JSONArray data) {
        this.data = data;
    }

    public String getRecIndx() {
        return recIndx;
    }

    public void setRecIndx(String recIndx) {
        this.recIndx = recIndx;
    }


}
