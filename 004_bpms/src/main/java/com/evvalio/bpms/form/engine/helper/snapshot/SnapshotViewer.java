/*
 * Wraps one page string that never reads back as null: it starts empty and setPage turns null into
 * an empty string.
 */
package com.evvalio.bpms.form.engine.helper.snapshot;

/**
 * A form snapshot as it is shown again later: the whole HTML page of the form at the time the
 * snapshot was taken, as written to and read from the snapshot's .ver file.
 */
public class SnapshotViewer {

	private String page = "";

	public SnapshotViewer() {
	}

	public String getPage() {
		return page;
	}

	public void setPage(String page) {
		this.page = page == null ? "" : page;
	}
}
