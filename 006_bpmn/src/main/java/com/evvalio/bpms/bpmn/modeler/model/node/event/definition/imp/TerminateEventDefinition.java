/*
 * Empty EventDefinition subtype; it is distinguished by its class only.
 */
package com.evvalio.bpms.bpmn.modeler.model.node.event.definition.imp;

import com.evvalio.bpms.bpmn.modeler.model.node.event.definition.EventDefinition;

public class TerminateEventDefinition extends EventDefinition {
}
