/*
 * A bean that lists the lanes of a process.
 */
package com.evvalio.bpms.bpmn.modeler.model;

import com.evvalio.bpms.bpmn.modeler.model.node.Lane;
import java.util.ArrayList;
import java.util.List;

/**
 * The lanes of a process.
 */
public class LaneSet extends BaseElement {
	private List<Lane> lanes = new ArrayList<Lane>();

	public List<Lane> getLanes() {
		return lanes;
	}

	public void setLanes(List<Lane> lanes) {
		this.lanes = lanes;
	}

	public void addLane(Lane lane) {
		// Recreates the list when setLanes was given null, so adding a lane always works.
		if (lanes == null) {
			lanes = new ArrayList<Lane>();
		}
		lanes.add(lane);
	}
}
