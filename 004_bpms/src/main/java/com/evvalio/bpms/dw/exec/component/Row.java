/*
 * Holds row display settings for a data window grid: alternating background colours, the
 * selected-row colour, height, multi-select and a detail action. It renders no markup of its own;
 * toString only fires the customize-component event with this row.
 */
package com.evvalio.bpms.dw.exec.component;

import com.evvalio.bpms.dw.design.event.DataWindowEvent;
import com.evvalio.bpms.server.UserContext;

public class Row extends AbstractComponent {

	public Row(UserContext me) {
		super(me);
	}

	// 是否切换背景颜色
	private boolean isswitchcolor = true;
	// 背景颜色1
	private String color1 = "";
	// 背景颜色2
	private String color2 = "";
	// 选中行的背景颜色
	private String selectColor = "";
	// 行高
	private String height = "";
	// 是否支持多选
	private boolean isMultiple = true;
	// 查看行明细
	private String detailListAction = "";

	public boolean isIsswitchcolor() {
		return isswitchcolor;
	}

	public void setIsswitchcolor(boolean isswitchcolor) {
		this.isswitchcolor = isswitchcolor;
	}

	public String getColor1() {
		return color1;
	}

	public void setColor1(String color1) {
		this.color1 = color1;
	}

	public String getColor2() {
		return color2;
	}

	public void setColor2(String color2) {
		this.color2 = color2;
	}

	public String getSelectColor() {
		return selectColor;
	}

	public void setSelectColor(String selectColor) {
		this.selectColor = selectColor;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getDetailListAction() {
		return detailListAction;
	}

	public boolean getIsMultiple() {
		return isMultiple;
	}

	public void setIsMultiple(boolean isMultiple) {
		this.isMultiple = isMultiple;
	}

	public void setDetailListAction(String detailListAction) {
		this.detailListAction = detailListAction;
	}

	/**
	 * The event runs for its side effects on this component; the empty return means the row adds
	 * nothing to the page at this point.
	 */
	@Override
	public String toString() {
		// 执行直接插入内容路由
		DataWindowEvent.executeCustomizeComponentEvent(me, this);
		return "";
	}

}
