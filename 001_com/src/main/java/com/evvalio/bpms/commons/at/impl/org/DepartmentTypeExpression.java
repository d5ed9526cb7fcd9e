/*
 * Yields the type of the department that OrgContext resolves from arguments 1 and 2, or an empty
 * string when no department is found.
 */
package com.evvalio.bpms.commons.at.impl.org;

import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.org.model.DepartmentModel;

/**
 * 部门的类型
 */
public class DepartmentTypeExpression extends AbstDepartmentExpression {

	public DepartmentTypeExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	protected String getValue(DepartmentModel model) {
		return model.getType();
	}
}
