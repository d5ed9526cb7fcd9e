/*
 * A plain bean for one point of an edge. x and y are text and start as "0".
 */
package com.evvalio.bpms.bpmn.modeler.diagram.di;

/**
 * A point of a drawn edge, as written in BPMN DI (numbers kept as text).
 */
public class WayPointModel {
	private String x = "0";
	private String y = "0";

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

}
