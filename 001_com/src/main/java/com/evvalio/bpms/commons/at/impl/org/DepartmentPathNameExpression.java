package com.evvalio.bpms.commons.at.impl.org;

import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.model.DepartmentModel;

/**
 * 部门的路径名，格式：/部门a/部门b
 */
public class DepartmentPathNameExpression extends AbstDepartmentExpression {

	public DepartmentPathNameExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	protected String getValue(DepartmentModel model) {
		return DepartmentCache.getFullName(model.getId());
	}
}
