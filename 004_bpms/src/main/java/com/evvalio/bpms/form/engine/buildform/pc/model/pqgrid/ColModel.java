/*
 * Describes one pqgrid column as a mutable bean that mixes plain strings and flags with nested
 * objects. These are a FuncCustomObj for editability, a FunctionModel renderer, an EditModel
 * editor, two fastjson JSONObject maps and a child list of this same class. Every field starts
 * non-null, so a fresh column can be read and filled in straight away, while setters replace
 * references without checks. Children in colModel make a header tree whose nodes are full columns
 * with their own settings.
 */
package com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid;

import com.evvalio.bpms.dw.design.util.FuncCustomObj;
import com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid.column.EditModel;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.List;

/**
 * One column of the pqgrid options. String fields are written quoted when not empty, editable and
 * render are written raw as JavaScript, and colModel holds the sub-columns of a grouped header.
 */
public class ColModel extends AbstractModel {

	private String id = "";// 列标识
	private String title = "";// 列标题
	private String dataIndx = "";// 数据字段
	private String dataType = "";// integer、float、string
	private String type = "";// checkBoxSelection为勾选列
	private String align = "";
	private String width = "";
	private boolean hidden = false;
	private boolean resizable = false;
	private boolean checkbox = false;
	/**
	 * Editability here is an object rather than the boolean of the edit-grid column, and a new
	 * column holds one built from an empty string until setEditable replaces it.
	 */
	private FuncCustomObj editable = new FuncCustomObj("");// true、false或function(ui){}
	private FunctionModel render = new FunctionModel();
	private EditModel editor = new EditModel();// 编辑器
	private List<ColModel> colModel = new ArrayList<ColModel>();// 多表头的子列
	/**
	 * JSONObject works as a map and getAttr hands out this same instance, so putting a key such as
	 * style on it changes this column's attributes in place.
	 */
	private JSONObject attr = new JSONObject();// 单元格属性，如style
	private JSONObject extendedParams = new JSONObject();// 扩展参数，如componentId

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

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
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

	public FuncCustomObj getEditable() {
		return editable;
	}

	public void setEditable(FuncCustomObj editable) {
		this.editable = editable;
	}

	public FunctionModel getRender() {
		return render;
	}

	public void setRender(FunctionModel render) {
		this.render = render;
	}

	public EditModel getEditor() {
		return editor;
	}

	public void setEditor(EditModel editor) {
		this.editor = editor;
	}

	/**
	 * Returns the live child list, so adding to it adds sub-columns to this column.
	 */
	public List<ColModel> getColModel() {
		return colModel;
	}

	public void setColModel(List<ColModel> colModel) {
		this.colModel = colModel;
	}

	public JSONObject getAttr() {
		return attr;
	}

	public void setAttr(JSONObject attr) {
		this.attr = attr;
	}

	/**
	 * Returns the field's own instance, so callers can add parameters such as componentId in
	 * place.
	 */
	public JSONObject getExtendedParams() {
		return extendedParams;
	}

	public void setExtendedParams(JSONObject extendedParams) {
		this.extendedParams = extendedParams;
	}
}
