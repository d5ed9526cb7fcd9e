/*
 * Holds how one grid row looks. There are no setters, so values come only from a constructor and
 * an instance does not change after it is made.
 */
package com.evvalio.bpms.bpmn.engine.listener;

/**
 * 子表一行数据的显示方式：是否显示、能否点击、能否删除及单元格样式
 */
public class FormGridRowLookAndFeel {

	private boolean display = true;
	private boolean link = true;
	private boolean remove = true;
	private String cellCSS = "";

	/**
	 * A row shown the usual way: shown, clickable, removable, without extra style.
	 */
	public FormGridRowLookAndFeel() {
	}

	public FormGridRowLookAndFeel(boolean display, boolean link, boolean remove, String cellCSS) {
		this.display = display;
		this.link = link;
		this.remove = remove;
		// A null style becomes "", so getCellCSS never returns null.
		this.cellCSS = cellCSS == null ? "" : cellCSS;
	}

	public boolean isDisplay() {
		return display;
	}

	public boolean isLink() {
		return link;
	}

	public boolean isRemove() {
		return remove;
	}

	public String getCellCSS() {
		return cellCSS;
	}
}
