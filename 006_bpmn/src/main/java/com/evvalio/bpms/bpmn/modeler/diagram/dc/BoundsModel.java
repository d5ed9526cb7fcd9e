/*
 * A plain bean that holds shape or label bounds as text. Each coordinate and size starts as "0",
 * so bounds that are never set are written as zeros rather than left out.
 */
package com.evvalio.bpms.bpmn.modeler.diagram.dc;

/**
 * Bounds of a drawn shape or label, as written in BPMN DC (numbers kept as text).
 */
public class BoundsModel {
	private String x = "0";
	private String y = "0";
	private String width = "0";
	private String height = "0";

	public String getX() {
		return x;
	}

	public void setX(String x) {
		this.x = x;
	}

	public String getY() {
		return y;
	}

	public void setY(String y) {
		this.y = y;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

}
