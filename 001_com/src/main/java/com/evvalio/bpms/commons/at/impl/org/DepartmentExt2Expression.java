/*
 * Yields extension field 2 of the department that OrgContext resolves; the base class gives an
 * empty string when the department or the field is missing.
 */
package com.evvalio.bpms.commons.at.impl.org;

import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.org.model.DepartmentModel;

/**
 * 部门的扩展字段2的值
 */
public class DepartmentExt2Expression extends AbstDepartmentExpression {

	public DepartmentExt2Expression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	protected String getValue(DepartmentModel model) {
		return model.getExt2();
	}
}
