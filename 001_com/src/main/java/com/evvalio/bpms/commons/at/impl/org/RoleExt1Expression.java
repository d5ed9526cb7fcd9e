/*
 * Yields extension field 1 of the role that OrgContext resolves; the base class gives an empty
 * string when the role or the field is missing.
 */
package com.evvalio.bpms.commons.at.impl.org;

import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.org.model.RoleModel;

/**
 * 角色的扩展字段1的值
 */
public class RoleExt1Expression extends AbstRoleExpression {

	public RoleExt1Expression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	protected String getValue(RoleModel model) {
		return model.getExt1();
	}
}
