/*
 * Records taken flows and decides which flows may be taken. openTransitionToken stores an active
 * transition for a flow. isConditionTrue first runs the flow's condition SQL as a gate, then
 * evaluates its condition items group by group. Each item's value comes from valueOf, and holds
 * compares it with the item's compare value through compare.
 */
package com.evvalio.bpms.bpmn.engine.core.behavior;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.TaskBehaviorContext;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.def.ConditionItem;
import com.evvalio.bpms.bpmn.engine.model.def.SequenceFlowModel;
import com.evvalio.bpms.bpmn.engine.model.run.TransitionInstanceModel;
import com.evvalio.bpms.bpmn.engine.variable.ProcessVariableInstance;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 顺序流行为：流转记录与条件判断
 *
 * A flow holds when its condition SQL (compensateSQL, @-formulas run first) finds a row with a
 * value other than 0, and its condition items hold: items of one group are joined by AND, the
 * groups by OR; a flow without conditions always holds. An item compares a value (a process
 * variable, a field of a business object of the instance, an @-formula or a parameter of the
 * run) with its compare value by its compare type (=, !=, >, >=, <, <=, like, notLike, isNull,
 * isNotNull); numbers compare as numbers.
 */
public class SequenceFlowBehavior {

	/**
	 * Records that the run takes the flow: an active transition into its target.
	 */
	public void openTransitionToken(TaskBehaviorContext ctx, SequenceFlowModel seq) {
		TransitionInstanceModel t = new TransitionInstanceModel();
		t.setProcessInstId(ctx.getProcessInstance().getId());
		// Missing parts are stored as empty strings rather than null, for example for a run
		// without a task or a flow without a source.
		t.setTaskInstId(ctx.getTaskInstance() == null ? "" : ctx.getTaskInstance().getId());
		t.setSequenceFlowDefId(seq.getId());
		t.setSourceDefId(seq.getSource() == null ? "" : seq.getSource().getId());
		t.setSourceType(seq.getSource() == null ? "" : seq.getSource().getProcessElemenetType());
		t.setTargetDefId(seq.getTarget() == null ? "" : seq.getTarget().getId());
		t.setTargetType(seq.getTarget() == null ? "" : seq.getTarget().getProcessElemenetType());
		t.setActive(true);
		Connection conn = DBSql.open();
		try {
			ProcessRuntimeDaoFactory.createTransitionInstance().insert(conn, t);
		} finally {
			DBSql.close(conn);
		}
	}

	/**
	 * Whether the flow may be taken in this run.
	 */
	public boolean isConditionTrue(TaskBehaviorContext ctx, SequenceFlowModel seq) {
		if (!UtilString.isEmpty(seq.getCompensateSQL())) {
			String sql = ctx.execAtScript(seq.getCompensateSQL());
			String v = DBSql.getString(sql);
			// An empty or null result, or one that is "0" after trimming, rejects the flow before
			// any item is checked.
			if (UtilString.isEmpty(v) || "0".equals(v.trim())) {
				return false;
			}
		}
		List<ConditionItem> items = seq.getConditionItem();
		if (items == null || items.isEmpty()) {
			return true;
		}
		Map<String, Boolean> groups = new LinkedHashMap<String, Boolean>();
		for (ConditionItem item : items) {
			// Items without a group all share one default group.
			String group = UtilString.isEmpty(item.getGroup()) ? "group1" : item.getGroup();
			boolean holds = holds(ctx, item);
			// A group stays true only while all its items hold. Every item is still evaluated,
			// including those after the first false one.
			groups.put(group, groups.containsKey(group) ? groups.get(group) && holds : holds);
		}
		// For A(g1 true), B(g1 false) and C(g2 true), g1 is false and g2 is true, so the flow
		// holds.
		return groups.containsValue(Boolean.TRUE);
	}

	private boolean holds(TaskBehaviorContext ctx, ConditionItem item) {
		Object value = valueOf(ctx, item);
		String v = value == null ? null : value.toString();
		// The compare value may contain @-formulas; a null one compares as the empty string.
		String expected = item.getCompareValue() == null ? "" : ctx.execAtScript(item.getCompareValue());
		String type = UtilString.isEmpty(item.getCompareType()) ? "=" : item.getCompareType().trim();
		switch (type) {
		case "isNull":
			return UtilString.isEmpty(v);
		case "isNotNull":
			return !UtilString.isEmpty(v);
		case "like":
			// This is a plain substring test, not a SQL pattern. A null value never matches "like"
			// and always matches "notLike".
			return v != null && v.indexOf(expected) > -1;
		case "notLike":
			return v == null || v.indexOf(expected) < 0;
		default:
			// A null value compares as the empty string, so "=" with an empty compare value holds
			// for a missing value.
			int c = compare(v == null ? "" : v, expected);
			switch (type) {
			case "!=":
			case "<>":
				return c != 0;
			case ">":
				return c > 0;
			case ">=":
				return c >= 0;
			case "<":
				return c < 0;
			case "<=":
				return c <= 0;
			default:
				// Any unknown compare type falls back to equality.
				return c == 0;
			}
		}
	}

	private int compare(String a, String b) {
		try {
			// "10" against "9" gives 1 as numbers, where string order would give -1, and "1.0"
			// equals "1". If either side is not a number, both sides compare as strings.
			return new BigDecimal(a.trim()).compareTo(new BigDecimal(b.trim()));
		} catch (NumberFormatException e) {
			return a.compareTo(b);
		}
	}

	private Object valueOf(TaskBehaviorContext ctx, ConditionItem item) {
		// itemName takes precedence, and the item's name is used only when itemName is empty.
		String name = UtilString.isEmpty(item.getItemName()) ? item.getName() : item.getItemName();
		if (name == null) {
			return null;
		}
		String scope = item.getContextScope() == null ? "" : item.getContextScope();
		if (name.startsWith("@") || "formula".equalsIgnoreCase(scope)) {
			return ctx.execAtScript(name);
		}
		// The instance's business object record is found by the instance id as its bind id. A
		// missing record yields null.
		if ("BO".equalsIgnoreCase(scope) && !UtilString.isEmpty(item.getResourceSet())) {
			BO bo = SDK.getBOAPI().query(item.getResourceSet()).detailByBindId(ctx.getProcessInstance().getId());
			return bo == null ? null : bo.get(name);
		}
		// A process variable takes precedence over a run parameter of the same name.
		Object v = ProcessVariableInstance.getInstance().getVariable(ctx.getProcessInstance(), name, null);
		return v != null ? v : ctx.getParameter(name);
	}
}
