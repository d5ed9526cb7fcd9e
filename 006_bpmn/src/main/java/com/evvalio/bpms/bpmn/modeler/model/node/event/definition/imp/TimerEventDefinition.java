/*
 * Adds no fields to EventDefinition; only its class marks the kind.
 */
package com.evvalio.bpms.bpmn.modeler.model.node.event.definition.imp;

import com.evvalio.bpms.bpmn.modeler.model.node.event.definition.EventDefinition;

public class TimerEventDefinition extends EventDefinition {
}
