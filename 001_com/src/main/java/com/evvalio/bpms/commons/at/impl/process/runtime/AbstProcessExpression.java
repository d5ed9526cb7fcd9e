/*
 * Base for formulas on a process instance. execute reads contextType and contextId at
 * getContextTypeIndex and the next position, getProcessInstance resolves the instance, and the
 * subclass getValue reads one value, with null becoming an empty string. Subclasses with leading
 * arguments of their own move the pair by overriding getContextTypeIndex. Static helpers map
 * between business keys and instance ids in WFC_PROCESS and format times and flags for the formula
 * output.
 */
package com.evvalio.bpms.commons.at.impl.process.runtime;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.List;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

/**
 * The process instance formulas @name(contextType,contextId): contextType id takes the instance
 * of the id contextId, businessKey the instance bound to the business key contextId; without them
 * the instance of the context (or of the context's task) is taken.
 */
public abstract class AbstProcessExpression extends AbstExpression {

	public AbstProcessExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	/**
	 * The value of an instance
	 */
	protected abstract String getValue(ProcessInstance processInst);

	/**
	 * The position of contextType among the arguments
	 */
	protected int getContextTypeIndex() {
		return 1;
	}

	@Override
	public String execute(String expression) {
		// With the default index 1 the pair is arguments 1 and 2; an override returning 3 reads
		// arguments 3 and 4.
		int i = getContextTypeIndex();
		ProcessInstance processInst = getProcessInstance(getParameter(expression, i), getParameter(expression, i + 1));
		if (processInst == null) {
			return "";
		}
		String v = getValue(processInst);
		return v == null ? "" : v;
	}

	protected ProcessInstance getProcessInstance(String contextType, String contextId) {
		String type = contextType.trim();
		String id = contextId.trim();
		// A given id always wins over the context; any type other than businessKey, including an
		// empty one, treats the id as an instance id.
		if (!UtilString.isEmpty(id)) {
			if (type.equalsIgnoreCase("businessKey")) {
				id = getProcessInstIdOfBusinessKey(id);
				// A business key with no matching row yields null here, so execute returns an
				// empty string.
				if (UtilString.isEmpty(id)) {
					return null;
				}
			}
			return SDK.getProcessAPI().getInstanceById(id);
		}
		// Without an id, the context's own instance is used first, then the instance of the
		// context's task; both missing gives null.
		ProcessInstance processInst = getAtContext().getProcessInstance();
		if (processInst == null && getAtContext().getTaskInstance() != null) {
			processInst = SDK.getProcessAPI().getInstanceById(getAtContext().getTaskInstance().getProcessInstId());
		}
		return processInst;
	}

	/**
	 * The id of the instance bound to a business key, null if there is none. An instance created
	 * without a business key is bound to its own id.
	 */
	public static String getProcessInstIdOfBusinessKey(String businessKey) {
		// The OR branch lets an instance id stand in as the key of an instance stored without one.
		// With several matches, the first row returned is taken.
		List<String> ids = DBSql.getList("SELECT ID FROM WFC_PROCESS WHERE BUSINESSKEY=? OR (ID=? AND (BUSINESSKEY IS NULL OR BUSINESSKEY=''))", String.class, businessKey, businessKey);
		return ids.isEmpty() ? null : ids.get(0);
	}

	/**
	 * The business key an instance is bound to; its own id (36 characters) when it was created
	 * without one
	 */
	public static String getBusinessKey(String processInstId) {
		List<String> keys = DBSql.getList("SELECT BUSINESSKEY FROM WFC_PROCESS WHERE ID=?", String.class, processInstId);
		String key = keys.isEmpty() ? null : keys.get(0);
		// An empty or missing key falls back to the given id, so an id with no row returns itself.
		return UtilString.isEmpty(key) ? processInstId : key;
	}

	public static String format(Timestamp t) {
		// A fresh SimpleDateFormat per call is used because that class is not thread-safe; the
		// output uses the JVM default time zone, and a null time gives an empty string.
		return t == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(t);
	}

	public static String toLogic(boolean b) {
		// Logical results are the upper-case words TRUE and FALSE.
		return b ? "TRUE" : "FALSE";
	}
}
