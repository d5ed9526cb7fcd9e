/*
 * Shared steps of the sub-table formulas. A subclass resolves the BO with getBO, maps the field
 * argument with getColumn and picks the process instance with getBindId. It then calls query,
 * which always limits rows to that instance's BINDID. getBO and getColumn throw before any SQL is
 * built, so an unknown BO or field name never reaches the database.
 */
package com.evvalio.bpms.commons.at.impl.form;

import java.util.List;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.at.AbstExpression;
import com.evvalio.bpms.commons.at.ExpressionContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;

/**
 * The form sub table formulas @name(*boName,*fieldName,sqlClause,processInstId): a value over the
 * records of the BO boName bound to the process instance (BINDID), filtered by the sqlClause the
 * formula's author writes; the process instance is the one of the context when it is not given.
 */
public abstract class AbstGridExpression extends AbstExpression {

	public AbstGridExpression(ExpressionContext atContext, String expressionValue) {
		super(atContext, expressionValue);
	}

	/**
	 * The table of a BO
	 *
	 * @throws IllegalArgumentException when there is no such BO
	 */
	protected static BOModel getBO(String boName) {
		BOModel bo = BOCache.getInstance().getModelByEntityName(boName.trim());
		if (bo == null) {
			throw new IllegalArgumentException("BO[" + boName + "]不存在");
		}
		return bo;
	}

	/**
	 * The column name of a field of a BO (a system column such as ID or CREATEDATE, or a field of
	 * the model)
	 *
	 * @throws IllegalArgumentException when the BO has no such field
	 */
	protected static String getColumn(BOModel bo, String fieldName) {
		String name = fieldName.trim();
		// System columns are checked before model fields and come back upper-case, so ' id '
		// yields ID even if the model declares an id field.
		for (String column : new String[] { "ID", "ORGID", "BINDID", "CREATEDATE", "CREATEUSER", "UPDATEDATE", "UPDATEUSER", "PROCESSDEFID", "ISEND" }) {
			if (column.equalsIgnoreCase(name)) {
				return column;
			}
		}
		for (BOItemModel item : bo.getBoItems()) {
			// Fields match ignoring case, but the model's spelling is returned, e.g. the argument
			// amount for field Amount gives Amount.
			if (item.getName().equalsIgnoreCase(name)) {
				return item.getName();
			}
		}
		throw new IllegalArgumentException("BO[" + bo.getName() + "]没有字段[" + fieldName + "]");
	}

	/**
	 * The process instance id of an argument, or of the context
	 */
	protected String getBindId(String processInstId) {
		String id = processInstId.trim();
		// An empty argument falls back to the context's process instance; with neither, the
		// exception below is thrown.
		if (UtilString.isEmpty(id) && getAtContext().getProcessInstance() != null) {
			id = getAtContext().getProcessInstance().getId();
		}
		if (UtilString.isEmpty(id)) {
			throw new IllegalArgumentException("未指定processInstId，上下文中也没有流程实例");
		}
		return id;
	}

	/**
	 * SELECT select FROM table WHERE BINDID=? [AND (sqlClause)] [ORDER BY orderBy]
	 */
	protected static <T> List<T> query(BOModel bo, String select, String sqlClause, String bindId, String orderBy, Class<T> type) {
		StringBuilder sql = new StringBuilder("SELECT ").append(select).append(" FROM ").append(bo.getName()).append(" WHERE BINDID=?");
		// The clause is wrapped in parentheses so an OR in it stays inside the BINDID filter, e.g.
		// A=1 OR B=2 gives WHERE BINDID=? AND (A=1 OR B=2).
		if (!UtilString.isEmpty(sqlClause.trim())) {
			sql.append(" AND (").append(sqlClause).append(')');
		}
		// The aggregate formulas pass null and get no ORDER BY.
		if (orderBy != null) {
			sql.append(" ORDER BY ").append(orderBy);
		}
		return DBSql.getList(sql.toString(), type, bindId);
	}
}
