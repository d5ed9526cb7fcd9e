package com.evvalio.bpms.bpmn.engine.model.def;

/**
 * A terminate event definition: ends the whole process instance.
 */
public class TerminateEventDefModel extends EventDefModel {
}
