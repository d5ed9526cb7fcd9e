/*
 * Adds a foreign-key constraint between two business-object tables in SQL Server when the relation
 * model asks for one. Numeric action codes become referential action keywords, and BOUtil.execute
 * runs the built ALTER TABLE statement through DBSql or RDSAPI.
 */
package com.evvalio.bpms.bo.design.dao.sqlserver;

import com.evvalio.bpms.bo.design.dao.BORelation;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.model.BORelationModel;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.bo.design.util.ModelCallback;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.api.cc.RDSAPI;

import java.sql.SQLException;

public class BORelationAdapter extends BORelation {
	@Override
	public boolean createConstraint(final BOModel boModel, final BORelationModel model) {
		boolean flag=false;

		// Any constraint type other than 0 runs no SQL and returns false.
		if(model.getConstraintType()==0){
			//创建表外键  否则只是关联 
			String casD="NO ACTION ";
			// Codes 1, 2 and 3 select CASCADE, SET NULL and RESTRICT, and every other code keeps
			// NO ACTION. The trailing space in each keyword separates it from the next clause; for
			// example, delete 1 and update 0 give ON DELETE CASCADE ON UPDATE NO ACTION.
			if(model.getDeleteAction()==1){
				casD="CASCADE ";
			}else if(model.getDeleteAction()==2){
				casD="SET NULL  ";
			}else if(model.getDeleteAction()==3){
				casD="RESTRICT ";
			}
			String casU="NO ACTION ";
			if(model.getUpdateAction()==1){
				casU="CASCADE ";
			}else if(model.getUpdateAction()==2){
				casU="SET NULL ";
			}else if(model.getUpdateAction()==3){
				casU="RESTRICT ";
			}
			final StringBuilder sql = new StringBuilder();
			sql.append("ALTER TABLE "+model.getFtable()+" ADD CONSTRAINT "+model.getName());
			sql.append(" FOREIGN KEY("+model.getFkey()+")REFERENCES "+model.getPtable()+"("+model.getPkey()+") ON DELETE "+casD+"ON UPDATE "+casU);			
			BOUtil.execute(boModel, new ModelCallback<Object>() {
				public Object doInDBsql() throws SQLException {
					DBSql.update(sql.toString());				
					return null;
				}
				
				public Object doInRDSAPI(RDSAPI rds) throws SQLException {
					rds.update(sql.toString (), new Object[0]);
					return null;
				}
			});
			flag = true;
		}
		return flag;
	}

}
