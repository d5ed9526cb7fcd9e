package com.evvalio.bpms.commons.at.impl.org;

import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.model.DepartmentModel;

/**
 * 部门的路径Id，格式：/部门a的Id/部门b的Id
 */
public class DepartmentPathIdExpression extends AbstDepartmentExpression {

	public DepartmentPathIdExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	protected String getValue(DepartmentModel model) {
		return DepartmentCache.getFullID(model.getId());
	}
}
