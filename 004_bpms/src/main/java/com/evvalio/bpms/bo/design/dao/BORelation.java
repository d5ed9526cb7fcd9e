/*
 * Base for database-specific foreign-key adapters. createRelation and dropRelation touch the
 * database only when the constraint type is CONSTRAINT_DB; any other type returns true at once.
 * Subclasses build the constraint in createConstraint. dropConstraint issues a plain ALTER TABLE
 * DROP CONSTRAINT on the relation's ftable and runs it through BOUtil.execute, which receives both
 * a DBSql path and an RDSAPI path.
 */
package com.evvalio.bpms.bo.design.dao;

import com.evvalio.bpms.bo.design.constant.BORelationConst;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.model.BORelationModel;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.bo.design.util.ModelCallback;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.api.cc.RDSAPI;

import java.sql.SQLException;

public abstract class BORelation {
	public static final String FK_PREFIX = "EVVALIO_FK_";

	/**
	 * 创建外键
	 * 
	 * @param model
	 * @param brModel
	 */
	public boolean createRelation(BOModel model, BORelationModel brModel) {
		boolean isCreate = true;
		// 仅数据库级约束需要创建
		if (brModel.getConstraintType() == BORelationConst.CONSTRAINT_DB) {
			isCreate = createConstraint(model, brModel);	// 创建数据库级约束
		}
		return isCreate;
	}

	protected abstract boolean createConstraint(BOModel model, BORelationModel brModel);

	/**
	 * 销毁约束关系
	 * 
	 * @param model
	 * @param brModel
	 */
	public boolean dropRelation(BOModel model, BORelationModel brModel) {
		boolean isDropRelation = true;
		if (brModel.getConstraintType() == BORelationConst.CONSTRAINT_DB) { // 数据库级
			// A relation with a null or empty name has no constraint to drop, so the drop is
			// skipped.
			if (brModel.getName() != null && !"".equals(brModel.getName())) {
				dropConstraint(model,brModel);
			}
		}
		return isDropRelation;
	}

	/**
	 * 删除单个约束
	 *
	 * @param model
	 * @param brModel
	 */
	protected boolean dropConstraint(BOModel model, BORelationModel brModel) {
		// For ftable ORDERS and name FK_A, the statement is ALTER TABLE ORDERS DROP CONSTRAINT
		// FK_A.
		final String sql = "ALTER TABLE " + brModel.getFtable() + " DROP CONSTRAINT " + brModel.getName();
		// Both callbacks send the same SQL; the RDSAPI one passes an empty parameter array.
		BOUtil.execute(model, new ModelCallback<Object>() {
			@Override
            public Object doInDBsql() throws SQLException {
				return DBSql.update(sql);
			}

			@Override
            public Object doInRDSAPI(RDSAPI rdsapi) throws SQLException {
				return rdsapi.update(sql, new Object[0]);
			}
		});
		return true;
	}
}
