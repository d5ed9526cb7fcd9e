package com.evvalio.bpms.bpmn.engine.model.def;

/**
 * An artifact of a process diagram (group, text annotation).
 */
public class ArtifactModel extends BaseElement {
}
