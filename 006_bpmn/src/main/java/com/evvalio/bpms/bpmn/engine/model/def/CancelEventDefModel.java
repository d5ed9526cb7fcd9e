package com.evvalio.bpms.bpmn.engine.model.def;

/**
 * A cancel event definition.
 */
public class CancelEventDefModel extends EventDefModel {
}
