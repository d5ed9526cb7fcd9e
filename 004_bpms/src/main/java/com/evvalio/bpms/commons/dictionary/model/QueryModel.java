/*
 * Holds one saved query scheme and its list of conditions; only the list has behavior, since its
 * setter guards against null.
 */
package com.evvalio.bpms.commons.dictionary.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 字典的查询方案：唯一标识、方案名称、创建者、是否分享及方案中的条件。
 * 对应字典文件中的&lt;query id name user share&gt;节点。
 */
public class QueryModel {

	private String id = "";
	private String name = "";
	private String user = "";
	private boolean share = true;
	private List<DictConditionModel> conditionModel = new ArrayList<DictConditionModel>();

	public QueryModel() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * 方案名称
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 方案创建者
	 */
	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * 是否分享给其他用户，默认分享
	 */
	public boolean isShare() {
		return share;
	}

	public void setShare(boolean share) {
		this.share = share;
	}

	/**
	 * Returns the stored list itself, so conditions added by the caller become part of the scheme.
	 */
	public List<DictConditionModel> getConditionModel() {
		return conditionModel;
	}

	public void setConditionModel(List<DictConditionModel> conditionModel) {
		// Stores the given list without copying it; null is replaced by a new empty list, so the
		// getter never returns null.
		this.conditionModel = conditionModel == null ? new ArrayList<DictConditionModel>() : conditionModel;
	}

}
