package com.evvalio.bpms.bpmn.modeler.model.node;

/**
 * 子流程
 * 
 *
 */
public class SubProcess extends Node {

}
