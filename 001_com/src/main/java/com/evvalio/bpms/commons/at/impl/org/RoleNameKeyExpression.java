/*
 * Yields the category name and the name of the role that OrgContext resolves, joined by a dot; for
 * example, category Sales and name Manager give "Sales.Manager".
 */
package com.evvalio.bpms.commons.at.impl.org;

import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.org.model.RoleModel;

/**
 * 角色的分类加角色名称，格式为：分类名.角色名
 */
public class RoleNameKeyExpression extends AbstRoleExpression {

	public RoleNameKeyExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	protected String getValue(RoleModel model) {
		return model.getCategoryName() + "." + model.getName();
	}
}
