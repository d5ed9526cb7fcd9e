/*
 * Yields extension field 5 of the role that OrgContext resolves; the base class gives an empty
 * string when the role or the field is missing.
 */
package com.evvalio.bpms.commons.at.impl.org;

import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.org.model.RoleModel;

/**
 * 角色的扩展字段5的值
 */
public class RoleExt5Expression extends AbstRoleExpression {

	public RoleExt5Expression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	protected String getValue(RoleModel model) {
		return model.getExt5();
	}
}
