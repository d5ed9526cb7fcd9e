/*
 * Adds, alters and drops columns of a business-object table in SQL Server. The add and modify
 * paths share one mapping from a column type and its length text to a SQL Server type. They then
 * run the ALTER statement, followed by a statement that replaces the column's MS_Description with
 * the field title. All three methods pass their SQL to BOUtil.execute through a callback whose
 * DBSql and RDSAPI methods issue identical statements. Each returns true only after that call
 * completes, and failures surface as exceptions.
 */
package com.evvalio.bpms.bo.design.dao.sqlserver;

import com.evvalio.bpms.bo.design.dao.BOItem;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.bo.design.util.ModelCallback;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.sdk.local.api.cc.RDSAPI;

import java.sql.SQLException;

public class BOItemAdapter extends BOItem {

	@Override
	public boolean alterTableOfAddField(final BOModel boModel, final BOItemModel model) {
		boolean flag=false;
		// The table name comes from the inherited getName(boModel).
		final String tableName = getName(boModel);
		
		if(model.getName().length()>30){
			throw new AWSForbiddenException("在某些特定数据库下，数据库对象名称不允许超过30个字符");
		}
		final StringBuilder sql = new StringBuilder();
			sql.append("ALTER TABLE ").append(tableName).append(" ADD ").append(model.getName());
			if(model.getColumnType().equals("TEXT")){
				//nvarchar 最多8000
				if(Integer.parseInt(model.getLength())>8000){
					throw new AWSIllegalArgumentException("文本长度最大为8000");
				}
				sql.append(" NVARCHAR(").append(model.getLength()).append(") ");
			}else if(model.getColumnType().equals("NUMBER")){
				// NUMBER lengths take three forms: 0 gives NUMERIC(17); text with a comma is split
				// at the first comma into precision and scale, so 10,2 gives NUMERIC(10,2); any
				// other value is parsed as a digit count.
				if(model.getLength().equals("0")){
					sql.append(" NUMERIC(17) ");
				}else if(model.getLength().indexOf(",")!=-1){
					String fLenth = model.getLength().substring(0, model.getLength().indexOf(","));
					String bLenth = model.getLength().substring(model.getLength().indexOf(",")+1, model.getLength().length());
					sql.append(" NUMERIC(").append(fLenth+","+bLenth).append(") ");
				}else{
					int len = Integer.parseInt(model.getLength()) ;
					// Digit counts map to integer types in a ladder: 1 or 2 give tinyint, 3 or 4
					// give smallint, values below the inherited int_length threshold give int, and
					// anything else gives bigint. For example, 4 gives smallint.
					if(len<3){
						sql.append(" tinyint ");
					}else if(len<5){
						sql.append(" smallint");
					}else if(len<int_length){
						sql.append(" int ");
					}else{
						sql.append(" bigint ");
					}
				}
			}else if(model.getColumnType().equals("DATE")){
				sql.append(" DATETIME ");
			}else if(model.getColumnType().equals("BIGTEXT")){
				// Column types other than TEXT, NUMBER, DATE and BIGTEXT append no type after the
				// column name.
				sql.append(" NVARCHAR(2000) ");
			}
			sql.append("");
			// 标题作为 SQL 字符串字面量，单引号需转义
			final String title = model.getTitle() == null ? null : model.getTitle().replace("'", "''");
			BOUtil.execute(boModel, new ModelCallback<Object>() {
				public Object doInDBsql() throws SQLException {
					DBSql.update(sql.toString());	
					// The ALTER runs first so the column exists when its description is set. The
					// IF exists check drops any previous MS_Description on the column, because
					// sp_addextendedproperty fails if one is already present.
					DBSql.update("IF exists(SELECT 1 FROM fn_listextendedproperty('MS_Description', 'SCHEMA', 'dbo', 'TABLE', '"+tableName+"', 'COLUMN', '"+model.getName()+"') WHERE name = 'MS_Description') EXEC sp_dropextendedproperty 'MS_Description', 'SCHEMA', 'dbo', 'TABLE', '"+tableName+"', 'COLUMN', '"+model.getName()+"';EXEC sp_addextendedproperty 'MS_Description', '"+title+"', 'SCHEMA', 'dbo', 'TABLE', '"+tableName+"', 'COLUMN', '"+model.getName()+"';");	
					return null;
				}
				
				public Object doInRDSAPI(RDSAPI rds) throws SQLException {
					rds.update(sql.toString(), new Object[0]);
					rds.update("IF exists(SELECT 1 FROM fn_listextendedproperty('MS_Description', 'SCHEMA', 'dbo', 'TABLE', '"+tableName+"', 'COLUMN', '"+model.getName()+"') WHERE name = 'MS_Description') EXEC sp_dropextendedproperty 'MS_Description', 'SCHEMA', 'dbo', 'TABLE', '"+tableName+"', 'COLUMN', '"+model.getName()+"';EXEC sp_addextendedproperty 'MS_Description', '"+title+"', 'SCHEMA', 'dbo', 'TABLE', '"+tableName+"', 'COLUMN', '"+model.getName()+"';", new Object[0]);	
					return null;
				}
			});
			// This line is reached only when execute returns normally, so the method either
			// returns true or throws.
			flag=true;
	
		return flag;
	}

	
	/**
	 * Changes an existing column's type with ALTER COLUMN and then refreshes its description,
	 * using the same type ladder as alterTableOfAddField. Here TEXT lengths are appended as given,
	 * with no upper-bound check, and the table name is read directly from boModel.getName.
	 */
	@Override
	public boolean alterTableOfModifyField(final BOModel boModel, final BOItemModel model) {
		boolean flag=false;
		if(model.getName().length()>30){
			throw new AWSForbiddenException("在某些特定数据库下，数据库对象名称不允许超过30个字符");
		}
		final String tableName = boModel.getName();
		final StringBuilder sql = new StringBuilder();
			sql.append("ALTER TABLE ").append(tableName).append(" ALTER COLUMN ").append(model.getName());
			if(model.getColumnType().equals("TEXT")){
				sql.append(" NVARCHAR(").append(model.getLength()).append(") ");
			}else if(model.getColumnType().equals("NUMBER")){
				if(model.getLength().equals("0")){
					sql.append(" NUMERIC(17) ");
				}else if(model.getLength().indexOf(",")!=-1){
					String fLenth = model.getLength().substring(0, model.getLength().indexOf(","));
					String bLenth = model.getLength().substring(model.getLength().indexOf(",")+1, model.getLength().length());
					sql.append(" NUMERIC(").append(fLenth+","+bLenth).append(") ");
				}else{
					int len = Integer.parseInt(model.getLength()) ;
					if(len<3){
						sql.append(" tinyint ");
					}else if(len<5){
						sql.append(" smallint");
					}else if(len<int_length){
						sql.append(" int ");
					}else{
						sql.append(" bigint ");
					}
				}
			}else if(model.getColumnType().equals("DATE")){
				sql.append(" DATETIME ");
			}else if(model.getColumnType().equals("BIGTEXT")){
				sql.append(" NVARCHAR(2000) ");
			}
			sql.append("");		
			// 标题作为 SQL 字符串字面量，单引号需转义
			final String title = model.getTitle() == null ? null : model.getTitle().replace("'", "''");
			BOUtil.execute(boModel, new ModelCallback<Object>() {
				public Object doInDBsql() throws SQLException {
					DBSql.update(sql.toString());	
					// This follows the same two-step order as the add path: the type change runs
					// first, then the column's MS_Description is dropped and added again.
					DBSql.update("IF exists(SELECT 1 FROM fn_listextendedproperty('MS_Description', 'SCHEMA', 'dbo', 'TABLE', '"+tableName+"', 'COLUMN', '"+model.getName()+"') WHERE name = 'MS_Description') EXEC sp_dropextendedproperty 'MS_Description', 'SCHEMA', 'dbo', 'TABLE', '"+tableName+"', 'COLUMN', '"+model.getName()+"';EXEC sp_addextendedproperty 'MS_Description', '"+title+"', 'SCHEMA', 'dbo', 'TABLE', '"+tableName+"', 'COLUMN', '"+model.getName()+"';");	
					return null;
				}
				
				public Object doInRDSAPI(RDSAPI rds) throws SQLException {	
					rds.update(sql.toString(), new Object[0]);	
					rds.update("IF exists(SELECT 1 FROM fn_listextendedproperty('MS_Description', 'SCHEMA', 'dbo', 'TABLE', '"+tableName+"', 'COLUMN', '"+model.getName()+"') WHERE name = 'MS_Description') EXEC sp_dropextendedproperty 'MS_Description', 'SCHEMA', 'dbo', 'TABLE', '"+tableName+"', 'COLUMN', '"+model.getName()+"';EXEC sp_addextendedproperty 'MS_Description', '"+title+"', 'SCHEMA', 'dbo', 'TABLE', '"+tableName+"', 'COLUMN', '"+model.getName()+"';", new Object[0]);	
					return null;
				}
			});
			flag=true;
		return flag;
	}

	/**
	 * Drops the named column from the table resolved through getName(boModel). It applies no
	 * 30-character name check and sets no description.
	 */
	@Override
	public boolean alterTableOfRemoveField(final BOModel boModel, final BOItemModel model) {
		boolean flag=false;		
		final String tableName = getName(boModel);
		final StringBuilder sql = new StringBuilder();
		sql.append("ALTER TABLE ").append(tableName).append(" drop column ").append(model.getName());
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
		flag=true;
		return flag;
	}
}
