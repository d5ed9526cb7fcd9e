/*
 * Holds scroll settings; through AbstractModel.toString the defaults are written as pace:"fast",
 * horizontal:true, vertical:false, and an empty pace would be left out.
 */
package com.evvalio.bpms.form.engine.buildform.pc.model.editgrid;

public class ScrollModel extends AbstractModel {
	private String pace ="fast";
	private boolean horizontal = true;
	private boolean vertical = false;
	public ScrollModel(){}
	
	public boolean isVertical() {
		return vertical;
	}

	public void setVertical(boolean vertical) {
		this.vertical = vertical;
	}

	public String getPace() {
		return pace;
	}
	public void setPace(String pace) {
		this.pace = pace;
	}
	public boolean isHorizontal() {
		return horizontal;
	}
	public void setHorizontal(boolean horizontal) {
		this.horizontal = horizontal;
	}
	
}
