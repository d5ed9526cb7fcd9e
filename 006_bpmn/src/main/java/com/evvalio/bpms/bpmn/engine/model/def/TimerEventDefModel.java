package com.evvalio.bpms.bpmn.engine.model.def;

/**
 * A timer event definition; its time settings are kept in the extension JSON.
 */
public class TimerEventDefModel extends EventDefModel {
}
