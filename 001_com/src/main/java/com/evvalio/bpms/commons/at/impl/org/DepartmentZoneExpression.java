/*
 * Yields the zone that DepartmentCache.getDepartmentZone gives for the department OrgContext
 * resolves; a missing department or a null zone gives an empty string.
 */
package com.evvalio.bpms.commons.at.impl.org;

import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.model.DepartmentModel;

/**
 * 部门的区域(本部门无区域划分时继承上级部门)
 */
public class DepartmentZoneExpression extends AbstDepartmentExpression {

	public DepartmentZoneExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	protected String getValue(DepartmentModel model) {
		return DepartmentCache.getDepartmentZone(model.getId());
	}
}
