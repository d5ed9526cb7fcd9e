/*
 * Holds the settings of one edit-grid column as a mutable bean. It has strings that identify and
 * bind the column, display flags, four script slots typed as the pqgrid FunctionModel, and a child
 * list of this same class. Every field starts with a non-null value, so a fresh column can be read
 * or extended without null checks, but the setters store whatever they are given unchecked.
 * Through colModel, columns nest into a tree in which each child is a full column with its own
 * settings.
 */
package com.evvalio.bpms.form.engine.buildform.pc.model.editgrid;

import com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid.FunctionModel;
import java.util.ArrayList;
import java.util.List;

/**
 * One column of the edit grid options. colModel holds the sub-columns of a grouped header; render,
 * editor, getEditCellData and resizeCallBack are written raw as JavaScript functions.
 */
public class ColModel extends AbstractModel {

	private String id = "";// 列标识
	private String title = "";// 列标题
	private String dataIndx = "";// 数据字段
	private String align = "";
	private String width = "";
	private boolean hidden = false;
	/**
	 * editable is the one flag that starts true, so a new column counts as editable until
	 * setEditable(false) is called, while hidden, resizable and checkbox start false.
	 */
	private boolean editable = true;
	private boolean resizable = false;
	private boolean checkbox = false;
	private String boDefId = "";// BO模型id
	private String boItemId = "";// BO字段id
	private String cellStyles = "";// 单元格样式
	/**
	 * Each script slot gets its own empty FunctionModel, whose toString returns its function text,
	 * so an unset slot yields an empty string.
	 */
	private FunctionModel render = new FunctionModel();
	private FunctionModel editor = new FunctionModel();
	private FunctionModel getEditCellData = new FunctionModel();
	private FunctionModel resizeCallBack = new FunctionModel();
	private List<ColModel> colModel = new ArrayList<ColModel>();// 多表头的子列

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDataIndx() {
		return dataIndx;
	}

	public void setDataIndx(String dataIndx) {
		this.dataIndx = dataIndx;
	}

	public String getAlign() {
		return align;
	}

	public void setAlign(String align) {
		this.align = align;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public boolean isResizable() {
		return resizable;
	}

	public void setResizable(boolean resizable) {
		this.resizable = resizable;
	}

	public boolean isCheckbox() {
		return checkbox;
	}

	public void setCheckbox(boolean checkbox) {
		this.checkbox = checkbox;
	}

	public String getBoDefId() {
		return boDefId;
	}

	public void setBoDefId(String boDefId) {
		this.boDefId = boDefId;
	}

	public String getBoItemId() {
		return boItemId;
	}

	public void setBoItemId(String boItemId) {
		this.boItemId = boItemId;
	}

	public String getCellStyles() {
		return cellStyles;
	}

	public void setCellStyles(String cellStyles) {
		this.cellStyles = cellStyles;
	}

	public FunctionModel getRender() {
		return render;
	}

	public void setRender(FunctionModel render) {
		this.render = render;
	}

	public FunctionModel getEditor() {
		return editor;
	}

	public void setEditor(FunctionModel editor) {
		this.editor = editor;
	}

	public FunctionModel getGetEditCellData() {
		return getEditCellData;
	}

	public void setGetEditCellData(FunctionModel getEditCellData) {
		this.getEditCellData = getEditCellData;
	}

	public FunctionModel getResizeCallBack() {
		return resizeCallBack;
	}

	public void setResizeCallBack(FunctionModel resizeCallBack) {
		this.resizeCallBack = resizeCallBack;
	}

	/**
	 * Returns the live list rather than a copy, so adding sub-columns to it changes this column
	 * directly.
	 */
	public List<ColModel> getColModel() {
		return colModel;
	}

	/**
	 * Stores the caller's list itself, so later changes to that list show through here, and null
	 * replaces the empty default.
	 */
	public void setColModel(List<ColModel> colModel) {
		this.colModel = colModel;
	}
}
