/*
 * Carries a signal event definition's name and ItemDefinition on top of EventDefModel. Both fields
 * are read and written only through plain getters and setters, with no validation or defaults.
 */
package com.evvalio.bpms.bpmn.engine.model.def;

import com.evvalio.bpms.bpmn.engine.servicetask.bpmn.data.ItemDefinition;

public class SignalEventDefModel extends EventDefModel {
	private static final long serialVersionUID = 2110877786868596489L;

	private String name;

	private ItemDefinition itemDefinition;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ItemDefinition getItemDefinition() {
		return itemDefinition;
	}

	public void setItemDefinition(ItemDefinition itemDefinition) {
		this.itemDefinition = itemDefinition;
	}
}
