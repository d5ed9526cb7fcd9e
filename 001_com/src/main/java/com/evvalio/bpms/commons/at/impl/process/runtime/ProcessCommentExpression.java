/*
 * Lists the approval comments left on one node of a process instance. execute parses activityId
 * and policy into fields and then hands over to the inherited instance lookup, which calls
 * getValue. The fields therefore carry state between the two calls and must be set by execute
 * before getValue runs. Each comment becomes one line of the chosen attributes.
 */
package com.evvalio.bpms.commons.at.impl.process.runtime;

import java.util.List;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;

/**
 * @processComment(*activityId,*policy,contextType,contextId)：流程实例在节点activityId上的审批留言。
 * policy为要提取的属性(time、menuName、comment、file，多个用竖线隔开)，一条留言的属性用空格隔开，多条留言按时间先后用换行隔开
 */
public class ProcessCommentExpression extends AbstProcessExpression {

	private String activityId;
	private String[] policy;

	public ProcessCommentExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		activityId = getParameter(expression, 1).trim();
		String p = getParameter(expression, 2).trim();
		// A blank activityId returns an empty string before any instance lookup or query.
		if (activityId.length() == 0) {
			return "";
		}
		// An empty policy means comment only; for example, time|comment gives the time and then
		// the message of each comment, separated by a space.
		policy = (p.length() == 0 ? "comment" : p).split("\\|");
		return super.execute(expression);
	}

	@Override
	protected int getContextTypeIndex() {
		// contextType and contextId follow activityId and policy, so they are arguments 3 and 4.
		return 3;
	}

	@Override
	protected String getValue(ProcessInstance processInst) {
		// Rows come oldest first, and each row becomes one line with newlines between rows; no
		// rows gives an empty string.
		List<RowMap> rows = DBSql.getMaps("SELECT CREATEDATE, ACTIONNAME, MSG, FILES FROM WFC_COMMENT WHERE PROCESSINSTID=? AND ACTIVITYDEFID=? ORDER BY CREATEDATE", processInst.getId(), activityId);
		StringBuilder sb = new StringBuilder();
		for (RowMap row : rows) {
			if (sb.length() > 0) {
				sb.append('\n');
			}
			StringBuilder line = new StringBuilder();
			for (String name : policy) {
				String v;
				String n = name.trim();
				if (n.equalsIgnoreCase("time")) {
					v = row.getDate("CREATEDATE") == null ? "" : format(new java.sql.Timestamp(row.getDate("CREATEDATE").getTime()));
				} else if (n.equalsIgnoreCase("menuName")) {
					v = row.getString("ACTIONNAME");
				} else if (n.equalsIgnoreCase("comment")) {
					v = row.getString("MSG");
				} else if (n.equalsIgnoreCase("file")) {
					v = row.getString("FILES");
				} else {
					// Unknown policy names are skipped without adding a separator, while a known
					// name with a null value still adds a separator and an empty string.
					continue;
				}
				if (line.length() > 0) {
					line.append(' ');
				}
				line.append(v == null ? "" : v);
			}
			sb.append(line);
		}
		return sb.toString();
	}
}
