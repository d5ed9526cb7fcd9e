/*
 * Holds a grid's data-source settings: sorting and location mode, sort columns and directions,
 * data type, request method, local rows and three FunctionModel fields. It uses the inherited
 * reflective toString, so the defaults give sorting, sortDir, dataType, method and location. The
 * one-element sortIndx {""} and the empty data array are left out.
 */
package com.evvalio.bpms.form.engine.buildform.pc.model.editgrid;

import com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid.FunctionModel;
import com.alibaba.fastjson.JSONArray;

public class DataModel extends AbstractModel {
	private String sorting = "remote";
	/**
	 * Holds one empty element, which the one-element rule in AbstractModel.toString skips.
	 */
	private String[] sortIndx = new String[]{""};
	private String[] sortDir = new String[] {"up"};
	private String dataType = "JSON";
	private String method = "POST";
	private String location = "remote";
	/**
	 * A fastjson JSONArray counts as a List, so it is written only once it has rows.
	 */
	private JSONArray data = new JSONArray();
	/**
	 * Each FunctionModel is written raw, and only when getFunction() returns non-empty text.
	 */
	private FunctionModel getUrl = new FunctionModel();
	private FunctionModel getData = new FunctionModel();
	private FunctionModel beforeSend = new FunctionModel();
	public DataModel(){}
	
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
}
