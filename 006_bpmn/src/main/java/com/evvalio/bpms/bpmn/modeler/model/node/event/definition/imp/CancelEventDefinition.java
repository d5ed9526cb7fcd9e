/*
 * Empty EventDefinition subtype; only its class tells this definition apart.
 */
package com.evvalio.bpms.bpmn.modeler.model.node.event.definition.imp;

import com.evvalio.bpms.bpmn.modeler.model.node.event.definition.EventDefinition;

public class CancelEventDefinition extends EventDefinition {
}
