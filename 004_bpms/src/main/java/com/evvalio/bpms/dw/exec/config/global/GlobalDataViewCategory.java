/*
 * Plain holder for a category's id, name and implementation class. DesignWeb matches a chosen
 * group against the id or the category, and uses its default class when implclassname is empty.
 */
package com.evvalio.bpms.dw.exec.config.global;

/**
 * A category of data view (global-view-category), such as a grid, tree or chart, with the class
 * that implements it.
 */
public class GlobalDataViewCategory {

	//id
	private String id;
	//分类
	private String category;
	//实现类
	private String implclassname;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getImplclassname() {
		return implclassname;
	}

	public void setImplclassname(String implclassname) {
		this.implclassname = implclassname;
	}

}
