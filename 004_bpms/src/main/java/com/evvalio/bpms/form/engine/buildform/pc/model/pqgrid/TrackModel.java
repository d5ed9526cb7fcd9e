/*
 * Holds change-tracking options: tracking starts on and dirtyClass starts as "pq-cell-dirty", and
 * both setters store values unchecked.
 */
package com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid;

/**
 * trackModel: tracks changed cells so that only dirty rows are saved; dirty cells get dirtyClass.
 */
public class TrackModel extends AbstractModel {

	private boolean on = true;
	private String dirtyClass = "pq-cell-dirty";

	public boolean isOn() {
		return on;
	}

	public void setOn(boolean on) {
		this.on = on;
	}

	public String getDirtyClass() {
		return dirtyClass;
	}

	public void setDirtyClass(String dirtyClass) {
		this.dirtyClass = dirtyClass;
	}
}
