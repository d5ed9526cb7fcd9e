/*
 * CatchEvent subtype with no extra fields; it inherits attachedToRef and the event definitions.
 */
package com.evvalio.bpms.bpmn.modeler.model.node.event.imp;

import com.evvalio.bpms.bpmn.modeler.model.node.event.CatchEvent;

public class BoundaryEvent extends CatchEvent {
}
