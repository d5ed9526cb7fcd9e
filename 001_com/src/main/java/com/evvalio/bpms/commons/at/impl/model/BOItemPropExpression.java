/*
 * Looks up an extended property of a BO model field in the BO cache. Unlike the grid helpers, it
 * never throws for an unknown BO or field and returns an empty string instead, as it does for a
 * missing property.
 */
package com.evvalio.bpms.commons.at.impl.model;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;

/**
 * @boItemPropVal(*boName,*fieldName,*prop)：BO模型字段的扩展属性prop的值，没有时为空
 */
public class BOItemPropExpression extends AbstExpression {

	public BOItemPropExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		BOModel bo = BOCache.getInstance().getModelByEntityName(getParameter(expression, 1).trim());
		if (bo == null) {
			return "";
		}
		String fieldName = getParameter(expression, 2).trim();
		for (BOItemModel item : bo.getBoItems()) {
			// The field name matches ignoring case, and the first matching field is used.
			if (item.getName().equalsIgnoreCase(fieldName)) {
				String v = item.getPropVal(getParameter(expression, 3).trim());
				return v == null ? "" : v;
			}
		}
		return "";
	}
}
