package com.evvalio.bpms.bpmn.engine.model.def;

/**
 * An event that waits for (catches) its trigger.
 */
public abstract class CatchEventModel extends EventModel {
}
