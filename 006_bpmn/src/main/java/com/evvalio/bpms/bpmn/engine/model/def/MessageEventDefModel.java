/*
 * Holds a message event definition's name and its ItemDefinition on top of EventDefModel. Each
 * getter returns exactly what its setter last stored, with no checks or defaults.
 */
package com.evvalio.bpms.bpmn.engine.model.def;

import com.evvalio.bpms.bpmn.engine.servicetask.bpmn.data.ItemDefinition;

public class MessageEventDefModel extends EventDefModel {
	private static final long serialVersionUID = -637913657154019451L;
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
