/*
 * Plain holder for a layout's id, label and class name. DesignWeb lists these as options and takes
 * the label of the entry whose classname equals its default layout.
 */
package com.evvalio.bpms.dw.exec.config.global;

/**
 * A layout offered by the data window configuration (global-layout): classname names the layout
 * class that a data view uses.
 */
public class GlobalLayout {

	//id
	private String id;
	//标签
	private String label;
	//布局实现类
	private String classname;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getClassname() {
		return classname;
	}

	public void setClassname(String classname) {
		this.classname = classname;
	}

}
