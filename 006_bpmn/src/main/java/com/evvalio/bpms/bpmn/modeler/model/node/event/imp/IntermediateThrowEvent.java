/*
 * ThrowEvent subtype with no fields of its own; only its class differs.
 */
package com.evvalio.bpms.bpmn.modeler.model.node.event.imp;

import com.evvalio.bpms.bpmn.modeler.model.node.event.ThrowEvent;

public class IntermediateThrowEvent extends ThrowEvent {
}
