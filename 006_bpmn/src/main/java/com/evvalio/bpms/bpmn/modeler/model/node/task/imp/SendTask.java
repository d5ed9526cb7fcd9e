package com.evvalio.bpms.bpmn.modeler.model.node.task.imp;

import com.evvalio.bpms.bpmn.modeler.model.node.task.Task;

/**
 * A send task of the designer model.
 */
public class SendTask extends Task {
}
