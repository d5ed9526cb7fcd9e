package com.evvalio.bpms.bpmn.modeler.model.node.task.imp;

import com.evvalio.bpms.bpmn.modeler.model.node.task.Task;

/**
* 手工任务节点
*
*/
public class ManualTask extends Task{

}
