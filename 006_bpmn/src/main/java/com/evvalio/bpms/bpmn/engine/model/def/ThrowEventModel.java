package com.evvalio.bpms.bpmn.engine.model.def;

/**
 * An event that throws its result.
 */
public abstract class ThrowEventModel extends EventModel {
}
