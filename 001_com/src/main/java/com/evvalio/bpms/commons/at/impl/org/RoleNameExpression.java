/*
 * Yields the name of the role that OrgContext resolves from arguments 1 and 2, or an empty string
 * when no role is found.
 */
package com.evvalio.bpms.commons.at.impl.org;

import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.org.model.RoleModel;

/**
 * 角色的名称
 */
public class RoleNameExpression extends AbstRoleExpression {

	public RoleNameExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	protected String getValue(RoleModel model) {
		return model.getName();
	}
}
