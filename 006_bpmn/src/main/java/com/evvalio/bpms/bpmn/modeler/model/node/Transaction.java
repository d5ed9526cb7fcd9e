package com.evvalio.bpms.bpmn.modeler.model.node;

/**
 * 事务子流程
 * 
 *
 */
public class Transaction extends SubProcess  {

}
