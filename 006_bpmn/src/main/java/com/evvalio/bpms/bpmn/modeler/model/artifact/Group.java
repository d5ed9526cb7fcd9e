package com.evvalio.bpms.bpmn.modeler.model.artifact;

/**
 * An Artifact subtype with no members, carrying only what it inherits.
 */
public class Group extends Artifact{
	
}
