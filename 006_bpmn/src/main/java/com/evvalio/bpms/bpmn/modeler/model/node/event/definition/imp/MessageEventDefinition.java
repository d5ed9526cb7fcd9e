/*
 * Empty EventDefinition subtype; its class alone marks the definition kind.
 */
package com.evvalio.bpms.bpmn.modeler.model.node.event.definition.imp;

import com.evvalio.bpms.bpmn.modeler.model.node.event.definition.EventDefinition;

public class MessageEventDefinition extends EventDefinition {
}
