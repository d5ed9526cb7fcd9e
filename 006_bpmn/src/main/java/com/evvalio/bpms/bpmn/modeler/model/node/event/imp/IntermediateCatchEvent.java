/*
 * CatchEvent subtype that adds nothing; all of its data comes from CatchEvent.
 */
package com.evvalio.bpms.bpmn.modeler.model.node.event.imp;

import com.evvalio.bpms.bpmn.modeler.model.node.event.CatchEvent;

public class IntermediateCatchEvent extends CatchEvent {
}
