/*
 * Declares a hook that runs a to-do notification extension for a given process instance and task
 * instance.
 */
package com.evvalio.bpms.client.workbench;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;

/**
 * 个人工作台 待办通知关联扩展
 */
public interface WorkbenchNotificationExtendInterface {

    void execute(ProcessInstance pi, TaskInstance ti);
}
