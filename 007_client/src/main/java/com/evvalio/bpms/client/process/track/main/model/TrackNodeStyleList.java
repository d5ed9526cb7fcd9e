/*
 * Re-adding an element equal to a held one removes the first equal element, then appends the new
 * one at the end.
 */
package com.evvalio.bpms.client.process.track.main.model;

import java.util.ArrayList;

public class TrackNodeStyleList<TrackNodeStyleModel> extends ArrayList<TrackNodeStyleModel> {

	@Override
	public boolean add(TrackNodeStyleModel e) {
		if (contains(e)) {
			remove(e);
			return super.add(e);
		} else {
			return super.add(e);
		}
	}
}
