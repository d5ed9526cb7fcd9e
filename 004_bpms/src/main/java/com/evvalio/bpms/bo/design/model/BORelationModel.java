/*
 * Describes one link between a primary table and a foreign table: the key column on each side, the
 * index on each side, and integer codes for constraint type and cascade behaviour. Equality rests
 * on the id alone, which lets BOModel.addBoRelation replace a stored relation that has the same
 * non-empty id. The owning model's id is kept in boModelId but is left out of the XML.
 */
package com.evvalio.bpms.bo.design.model;

import com.evvalio.bpms.commons.xmetadata.XDaoUtil;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Bo关联关系设置
 */
@XmlType(propOrder = { "id", "name", "pIndex", "fIndex", "ptable", "pkey", "ftable", "fkey",
		"constraintType", "updateAction", "deleteAction", "actionType", "updateFields", "deleteEx", "updateEx" })
public class BORelationModel implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * 关联实例ID
	 */
	private String id = "";
	/**
	 * 关联名
	 */
	private String name = "";
	/**
	 * PTABLE主表主键索引
	 */
	private String pIndex = "";
	/**
	 * FTABLE从表外键索引
	 */
	private String fIndex = "";
	/**
	 * 主表
	 */
	private String ptable = "";
	/**
	 * 主表主键
	 */
	private String pkey = "";
	/**
	 * 从表
	 */
	private String ftable = "";
	/**
	 * 从表外键
	 */
	private String fkey = "";
	/**
	 * 约束类型
	 */
	private int constraintType;
	/**
	 * 更新级联
	 */
	private int updateAction;
	/**
	 * 删除级联
	 */
	private int deleteAction;
	/**
	 * 更新条件
	 */
	private int actionType;
	// Kept as plain strings with empty defaults; nothing in this class reads them.
	private String updateFields = "";
	private String deleteEx = "";	
	private String updateEx = "";
	/**
	 * 所属BO实例ID
	 */
	private String boModelId = "";
	
	// Hands this relation and the given one to XDaoUtil.copyProperties, which decides how the
	// properties are copied.
	public void setModel(BORelationModel model){
		XDaoUtil.copyProperties(this, model);
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	// Marked transient for JAXB, so the owning model's id is neither written to nor read from XML.
	@XmlTransient
	public String getBoModelId() {
		return boModelId;
	}

	public void setBoModelId(String boModelId) {
		this.boModelId = boModelId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setpIndex(String pIndex) {
		this.pIndex = pIndex;
	}

	public String getpIndex() {
		return pIndex;
	}

	public void setfIndex(String fIndex) {
		this.fIndex = fIndex;
	}

	public String getfIndex() {
		return fIndex;
	}

	public void setPtable(String ptable) {
		this.ptable = ptable;
	}

	public String getPtable() {
		return ptable;
	}

	public void setPkey(String pkey) {
		this.pkey = pkey;
	}

	public String getPkey() {
		return pkey;
	}

	public void setFtable(String ftable) {
		this.ftable = ftable;
	}

	public String getFtable() {
		return ftable;
	}

	public void setFkey(String fkey) {
		this.fkey = fkey;
	}

	public String getFkey() {
		return fkey;
	}

	// Constraint and cascade codes are stored as given, with no range check here.
	public void setConstraintType(int constraintType) {
		this.constraintType = constraintType;
	}

	public int getConstraintType() {
		return constraintType;
	}

	public void setUpdateAction(int updateAction) {
		this.updateAction = updateAction;
	}

	public int getUpdateAction() {
		return updateAction;
	}

	public void setDeleteAction(int deleteAction) {
		this.deleteAction = deleteAction;
	}

	public int getDeleteAction() {
		return deleteAction;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	public int getActionType() {
		return actionType;
	}

	public void setUpdateFields(String updateFields) {
		this.updateFields = updateFields;
	}

	public String getUpdateFields() {
		return updateFields;
	}

	public void setDeleteEx(String deleteEx) {
		this.deleteEx = deleteEx;
	}

	public String getDeleteEx() {
		return deleteEx;
	}

	public void setUpdateEx(String updateEx) {
		this.updateEx = updateEx;
	}

	public String getUpdateEx() {
		return updateEx;
	}

	// Ids "r1" and "r1" are equal, but two empty ids are not. Any object that is not a relation is
	// unequal.
	public boolean equals(Object o) {
		if (!(o instanceof BORelationModel)) {
			return false;
		}
		BORelationModel m = (BORelationModel) o;
		return !"".equals(this.getId()) && this.getId().equals(m.getId());
	}

}
