/*
 * Holds the row-number column settings, which start shown, 30 wide, not resizable and with an
 * empty title.
 */
package com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid;

/**
 * numberCell: the row number column on the left of the grid.
 */
public class NumberCellModel extends AbstractModel {

	private boolean show = true;
	/**
	 * width is an int, unlike the string widths of the column classes, so it holds a bare number
	 * with no unit text.
	 */
	private int width = 30;
	private boolean resizable = false;
	private String title = "";

	public boolean isShow() {
		return show;
	}

	public void setShow(boolean show) {
		this.show = show;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public boolean isResizable() {
		return resizable;
	}

	public void setResizable(boolean resizable) {
		this.resizable = resizable;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
