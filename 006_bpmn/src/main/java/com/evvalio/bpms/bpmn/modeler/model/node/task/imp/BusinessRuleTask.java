package com.evvalio.bpms.bpmn.modeler.model.node.task.imp;

import com.evvalio.bpms.bpmn.modeler.model.node.task.Task;

/**
* 业务规则节点
*
*/
public class BusinessRuleTask extends Task{

}
