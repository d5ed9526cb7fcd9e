/*
 * Decides whether the chosen task's executor also handles another node of the same process
 * instance, by checking its target against the targets stored for that node and, optionally, that
 * node's participants.
 */
package com.evvalio.bpms.commons.at.impl.process.runtime;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

/**
 * @TaskSameHuman(*nextUserTaskDefId,isPerformer,taskInstId)：任务的办理人与节点nextUserTaskDefId的办理人相同时返回TRUE。
 * 节点的办理人是该节点在本流程实例中的任务执行人；isPerformer不为true时还包括该节点的可选参与者
 */
public class TaskSameHumanExpression extends AbstTaskExpression {

	/**
	 * Both fields are set by execute and then read by getValue, so getValue only sees them after
	 * execute has run.
	 */
	private String activityDefId;
	private boolean performerOnly;

	public TaskSameHumanExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		activityDefId = getParameter(expression, 1).trim();
		// Any value other than "true" in any letter case, including blank, also counts the node's
		// participants.
		performerOnly = "true".equalsIgnoreCase(getParameter(expression, 2).trim());
		if (activityDefId.length() == 0) {
			return "FALSE";
		}
		TaskInstance taskInst = getTaskInstance(getParameter(expression, 3));
		// Parameter 3 picks the task, and a task that cannot be resolved gives FALSE rather than
		// empty text.
		return taskInst == null ? "FALSE" : getValue(taskInst);
	}

	@Override
	protected String getValue(TaskInstance taskInst) {
		String target = taskInst.getTarget();
		if (UtilString.isEmpty(target)) {
			return "FALSE";
		}
		Set<String> humans = new HashSet<String>();
		String sql = "SELECT TARGET FROM %s WHERE PROCESSINSTID=? AND ACTIVITYDEFID=?";
		// Both task tables are queried with the same statement, with only the table name formatted
		// into the SQL and the ids bound as parameters.
		for (String table : new String[] { "WFC_TASK", "WFH_TASK" }) {
			List<String> targets = DBSql.getList(String.format(sql, table), String.class, taskInst.getProcessInstId(), activityDefId);
			humans.addAll(targets);
		}
		if (!performerOnly) {
			String participants = SDK.getTaskAPI().getParticipants(target, taskInst.getProcessInstId(), taskInst.getId(), activityDefId);
			if (!UtilString.isEmpty(participants)) {
				// Splitting on runs of whitespace, commas and semicolons turns "u1, u2;u3" into
				// u1, u2 and u3.
				for (String uid : participants.split("[\\s,;]+")) {
					humans.add(uid);
				}
			}
		}
		return humans.contains(target) ? "TRUE" : "FALSE";
	}
}
