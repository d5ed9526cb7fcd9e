/*
 * Models one node of a WHERE-condition tree: a relation operator, an id, the condition text, an
 * editable flag, and child groups in DList that are themselves DWSqlWhereModel nodes. Every field
 * starts as an empty string, zero or an empty list; no logic here joins conditions or walks the
 * tree.
 */
package com.evvalio.bpms.dw.exec.data.toolModel;

import java.util.ArrayList;
import java.util.List;

/**
 * @Title DWSqlWhereModel
 * @Description  WhereSql模型解析对象
 *
 */
public class DWSqlWhereModel {
	/**
	 * 关系运算符
	 */
	private String rship="";
	/**
	 * 下级条件组
	 */
	private List<DWSqlWhereModel> DList=new ArrayList<DWSqlWhereModel>();
	/**
	 * 条件组id
	 */
	private String lcId="";
	/**
	 * 条件组语句
	 */
	private String cond="";
	/**
	 * 是否可编辑
	 */ 
	private int creates=0;

	public int getCreates() {
		return creates;
	}
	/**
	 * 设置是否可编辑
	 * @param creates
	 */
	public void setCreates(int creates) {
		this.creates = creates;
	}
	/**
	 * 获取关系运算符
	 * @return
	 */
	public String getRship() {
		return rship;
	}
	/**
	 * 设置关系运算符
	 * @param rship
	 */
	public void setRship(String rship) {
		this.rship = rship;
	}
	/**
	 * Returns the live child list, so callers can append sub-groups directly without calling
	 * setDList.
	 */
	public List<DWSqlWhereModel> getDList() {
		return DList;
	}
	public void setDList(List<DWSqlWhereModel> dList) {
		DList = dList;
	}
	public String getLcId() {
		return lcId;
	}
	public void setLcId(String lcId) {
		this.lcId = lcId;
	}
	/**
	 * 取得sql语句
	 * @return
	 */
	public String getCond() {
		return cond;
	}
	/**
	 * 设置sql语句
	 * @param cond
	 */
	public void setCond(String cond) {
		this.cond = cond;
	}
	
}
