/*
 * Checks that TrackNodeStyleList keeps one entry per element id and that a repeated id moves the
 * element to the end, so the list's order follows the latest add.
 */
package com.evvalio.bpms.client;

import static org.junit.Assert.assertEquals;

import com.evvalio.bpms.client.process.track.main.model.TrackNodeStyleList;
import com.evvalio.bpms.client.process.track.main.model.TrackNodeStyleModel;

import org.junit.Test;

/**
 * The track page collects one style state per element of the diagram: a state added later for
 * the same element replaces the earlier one, so a flow first marked "notrun" ends as "run".
 */
public class TrackNodeStyleTest {

	/**
	 * Sets only the id and the state, the two fields the assertions read.
	 */
	private TrackNodeStyleModel model(String id, String state) {
		TrackNodeStyleModel m = new TrackNodeStyleModel();
		m.setId(id);
		m.setState(state);
		return m;
	}

	@Test
	public void laterStateOfAnElementReplacesTheEarlierOne() {
		TrackNodeStyleList<TrackNodeStyleModel> flows = new TrackNodeStyleList<TrackNodeStyleModel>();
		flows.add(model("f1", "notrun"));
		flows.add(model("f2", "notrun"));
		// f1 ends at index 1 behind f2 instead of keeping index 0, so the earlier entry is removed
		// and the new one is appended rather than overwritten in place.
		flows.add(model("f1", "run"));
		assertEquals(2, flows.size());
		assertEquals("f2", flows.get(0).getId());
		assertEquals("f1", flows.get(1).getId());
		assertEquals("run", flows.get(1).getState());
	}
}
