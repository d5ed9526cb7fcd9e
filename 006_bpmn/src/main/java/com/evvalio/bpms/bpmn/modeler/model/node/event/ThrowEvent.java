/*
 * Event subtype that adds no fields of its own to Event.
 */
package com.evvalio.bpms.bpmn.modeler.model.node.event;

public class ThrowEvent extends Event {
}
