package com.evvalio.bpms.bpmn.modeler.model.node.task.imp;

import com.evvalio.bpms.bpmn.modeler.model.node.task.Task;

/**
 * A receive task of the designer model.
 */
public class ReceiveTask extends Task {
}
