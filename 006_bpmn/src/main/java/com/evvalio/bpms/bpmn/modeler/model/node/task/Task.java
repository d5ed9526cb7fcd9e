package com.evvalio.bpms.bpmn.modeler.model.node.task;

import com.evvalio.bpms.bpmn.modeler.model.node.Activity;

/**
* 任务节点
*
*/
public class Task extends Activity {
	
}
