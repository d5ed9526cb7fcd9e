/*
 * Adds nothing to BaseElement; a shared supertype for artifacts.
 */
package com.evvalio.bpms.bpmn.modeler.model.artifact;

import com.evvalio.bpms.bpmn.modeler.model.BaseElement;

public class Artifact extends BaseElement {

}
