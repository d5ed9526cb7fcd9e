package com.evvalio.bpms.bpmn.modeler.model.artifact;

import com.evvalio.bpms.bpmn.modeler.model.node.Node;

/**
 * Extends Node, not Artifact, so it is typed as a node.
 */
public class TextAnnotation extends Node {

}
