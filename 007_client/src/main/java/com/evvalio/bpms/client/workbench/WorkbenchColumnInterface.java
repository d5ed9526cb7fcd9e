/*
 * Declares a hook that returns custom column definitions for a personal workbench to-do entry,
 * built from the user, a JDBC connection and the process and task instances.
 */
package com.evvalio.bpms.client.workbench;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.server.UserContext;

import java.sql.Connection;
import java.util.List;

/**
 * 个人工作台 待办自定义列
 */
public interface WorkbenchColumnInterface {
    List<WorkbenchColumnModel> getColumnDefinitionList(UserContext userContext, Connection conn, ProcessInstance pi, TaskInstance ti);
}
