/*
 * Base for formulas on a task instance. execute resolves the task from the first argument or from
 * the context, and the subclass getValue reads one value; null or a missing task gives an empty
 * string. getTaskRow and getDueTime read the stored task row, looking in the open-task table first
 * and the history table second.
 */
package com.evvalio.bpms.commons.at.impl.process.runtime;

import java.sql.Timestamp;
import java.util.List;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

/**
 * The task instance formulas @name(taskInstId): the task of the id, or the task of the context.
 */
public abstract class AbstTaskExpression extends AbstExpression {

	public AbstTaskExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	protected abstract String getValue(TaskInstance taskInst);

	@Override
	public String execute(String expression) {
		TaskInstance taskInst = getTaskInstance(getParameter(expression, 1));
		if (taskInst == null) {
			return "";
		}
		String v = getValue(taskInst);
		return v == null ? "" : v;
	}

	protected TaskInstance getTaskInstance(String taskInstId) {
		String id = taskInstId.trim();
		// An empty or blank id means the context's task, which may be null and then gives an empty
		// result.
		if (UtilString.isEmpty(id)) {
			return getAtContext().getTaskInstance();
		}
		return SDK.getTaskAPI().getInstanceById(id);
	}

	/**
	 * The stored row of a task, from the tasks to do or else the tasks done; null if there is none
	 */
	protected static RowMap getTaskRow(String taskInstId) {
		List<RowMap> rows = DBSql.getMaps("SELECT EXPIRETIME, COSTTTIME FROM WFC_TASK WHERE ID=?", taskInstId);
		if (rows.isEmpty()) {
			// The history table is queried only when no open row exists, so an open row always
			// wins.
			rows = DBSql.getMaps("SELECT EXPIRETIME, COSTTTIME FROM WFH_TASK WHERE ID=?", taskInstId);
		}
		return rows.isEmpty() ? null : rows.get(0);
	}

	/**
	 * The deadline of a task (EXPIRETIME), null when none is set
	 */
	protected static Timestamp getDueTime(String taskInstId) {
		RowMap row = getTaskRow(taskInstId);
		// A missing row or an empty EXPIRETIME both mean no deadline; the date is copied into a
		// new Timestamp.
		if (row == null || row.getDate("EXPIRETIME") == null) {
			return null;
		}
		return new Timestamp(row.getDate("EXPIRETIME").getTime());
	}
}
