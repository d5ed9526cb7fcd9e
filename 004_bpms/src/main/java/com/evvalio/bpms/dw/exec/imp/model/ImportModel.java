/*
 * Mutable, serializable holder for one imported record. It holds the record's row, id, BO
 * definition name, sheet name, form id and BO. Both children and the field table map a string key
 * to lists of further ImportModel objects, so records can nest to any depth. Validation outcomes
 * are kept per string key. Setters assign the given reference directly and getters return it, with
 * no copying or null checks.
 */
package com.evvalio.bpms.dw.exec.imp.model;

import com.evvalio.bpms.bo.engine.BO;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class ImportModel implements Serializable {
	/**
	 * Defaults to 0 until setRow is called.
	 */
	private int row;
	private String id;

	private String boDefName;
	private String sheetName;
	/**
	 * Null until setChildren is called; each key maps to a list of nested records.
	 */
	private Map<String,List<ImportModel>> children;

	//字段映射表
	private Map<String, List<ImportModel>> fieldTable;

	//导入的表单编号
	private String formDefId;

	/**
	 * Null until setBo is called.
	 */
	private BO bo;

	//验证结果缓存
	private Map<String, ValidateResult> validateResults;

	public Map<String, List<ImportModel>> getFieldTable() {
		return fieldTable;
	}

	public void setFieldTable(Map<String, List<ImportModel>> fieldTable) {
		this.fieldTable = fieldTable;
	}

	public String getFormDefId() {
		return formDefId;
	}

	public void setFormDefId(String formDefId) {
		this.formDefId = formDefId;
	}

	public String getSheetName() {
		return sheetName;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}

	public BO getBo() {
		return bo;
	}

	public void setBo(BO bo) {
		this.bo = bo;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBoDefName() {
		return boDefName;
	}

	public void setBoDefName(String boDefName) {
		this.boDefName = boDefName;
	}

	public Map<String, List<ImportModel>> getChildren() {
		return children;
	}

	public void setChildren(Map<String, List<ImportModel>> children) {
		this.children = children;
	}

	public Map<String, ValidateResult> getValidateResults() {
		return validateResults;
	}

	public void setValidateResults(Map<String, ValidateResult> validateResults) {
		this.validateResults = validateResults;
	}
}
