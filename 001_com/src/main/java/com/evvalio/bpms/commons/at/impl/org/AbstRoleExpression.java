/*
 * Base for formulas that read one field of the role which OrgContext resolves from arguments 1 and
 * 2. execute finds the role, and subclasses supply the field through getValue.
 */
package com.evvalio.bpms.commons.at.impl.org;

import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.org.model.RoleModel;

/**
 * The role formulas @name(contextType,contextId): a value of the role of the org context (see
 * OrgContext), empty when there is none.
 */
public abstract class AbstRoleExpression extends AbstExpression {

	public AbstRoleExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	protected abstract String getValue(RoleModel model);

	@Override
	public String execute(String expression) {
		RoleModel model = new OrgContext(getAtContext(), getParameter(expression, 1), getParameter(expression, 2)).getRole();
		if (model == null) {
			return "";
		}
		String v = getValue(model);
		// A null field value is returned as an empty string, never as null.
		return v == null ? "" : v;
	}
}
