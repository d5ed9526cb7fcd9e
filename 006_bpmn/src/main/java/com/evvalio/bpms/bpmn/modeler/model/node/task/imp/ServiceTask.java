package com.evvalio.bpms.bpmn.modeler.model.node.task.imp;

import com.evvalio.bpms.bpmn.modeler.model.node.task.Task;

/**
* 服务任务节点
*
*/
public class ServiceTask extends Task{

}
