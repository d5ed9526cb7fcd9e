/*
 * Reads a field of the parent record that a field sub-table is bound to. The parent row's ID comes
 * from the context's extension parameter fieldTableBindId rather than from BINDID, so the row is
 * selected by ID directly instead of through query.
 */
package com.evvalio.bpms.commons.at.impl.form;

import java.util.List;

import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;

/**
 * @parentForm(*boName,*parentBoName,*parentFieldName)：字段子表boName中，父级子表parentBoName的记录的字段parentFieldName的值。
 * 父级记录是上下文中字段子表所绑定的记录(扩展参数fieldTableBindId)，仅在字段子表(及其数据字典)中可用
 */
public class ParentFormExpression extends AbstGridExpression {

	public ParentFormExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	@Override
	public String execute(String expression) {
		// The child BO is only validated and its model is not used further, but an unknown name
		// still throws here.
		getBO(getParameter(expression, 1));
		BOModel parent = getBO(getParameter(expression, 2));
		String column = getColumn(parent, getParameter(expression, 3));
		Object bindId = getAtContext().getExtParam().get("fieldTableBindId");
		// Without the extension parameter, as outside a field sub-table, the result is an empty
		// string; names are still validated first.
		if (bindId == null || UtilString.isEmpty(String.valueOf(bindId))) {
			return "";
		}
		List<String> values = DBSql.getList("SELECT " + column + " FROM " + parent.getName() + " WHERE ID=?", String.class, String.valueOf(bindId));
		return values.isEmpty() || values.get(0) == null ? "" : values.get(0);
	}
}
