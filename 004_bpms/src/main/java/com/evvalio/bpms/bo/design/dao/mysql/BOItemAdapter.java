/*
 * Adds, redefines and drops columns of a business object's table. Each method turns a BOItemModel
 * into one ALTER TABLE statement and runs it through BOUtil.execute on either the DBSql or the
 * RDSAPI path. Add and modify share the same mapping from column type and length string to a SQL
 * type; they differ in keyword, ADD versus CHANGE, and in using NUMERIC versus DECIMAL for decimal
 * numbers. Every method returns true once its statement has run, and failures surface as
 * exceptions.
 */
package com.evvalio.bpms.bo.design.dao.mysql;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.dao.BOItem;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.bo.design.util.ModelCallback;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.sdk.local.api.cc.RDSAPI;

import java.sql.SQLException;

public class BOItemAdapter extends BOItem {

	@Override
	public boolean alterTableOfAddField(final BOModel boModel,final  BOItemModel model){
		
		String tableName=BOItem.getName(boModel);

		// Column names over 30 characters are refused before any SQL is built.
		if (model.getName().length() > 30) {
			throw new AWSForbiddenException("在某些特定数据库下，数据库对象名称不允许超过30个字符");
		}

		final StringBuilder sql = new StringBuilder();
		// The statement reads ALTER TABLE <table> ADD <name>, followed by a type chosen below and
		// the column comment. An unrecognised column type appends no type.
		sql.append("ALTER TABLE ").append(tableName).append(" ADD ").append(model.getName()).append(" ");
        if(model.getColumnType().equals("TEXT")){
            // The length must parse as an integer here, else NumberFormatException is thrown. For
            // example, 100 gives VARCHAR(100) default '' and 300 gives text.
            if(Integer.parseInt(model.getLength())>255){
                sql.append("  text ");
            }
            else{
                sql.append(" VARCHAR(").append(model.getLength()).append(") default '' ");
            }
        }
        else if(model.getColumnType().equals("NUMBER")){
        	// A length of "0" means no precision. A length such as "10,2" is split at the comma
        	// into NUMERIC(10,2).
        	if(model.getLength().equals("0")){
        		sql.append(" NUMERIC default 0 ");
        	}else if(model.getLength().indexOf(",")!=-1){
        		String fLenth=model.getLength().substring(0, model.getLength().indexOf(","));
        		String bLenth=model.getLength().substring(model.getLength().indexOf(",")+1,model.getLength().length());
        		sql.append(" NUMERIC(").append(fLenth+','+bLenth).append(")  default 0 ");
        	}else{
        		// Otherwise the length picks the smallest integer type by digit count: 2 gives
        		// TINYINT, 4 gives SMALLINT, 6 gives MEDIUMINT, values below int_length give INT,
        		// and the rest give BIGINT.
        		int len=Integer.parseInt(model.getLength());
				if(len<3){
				sql.append("TINYINT ");
				}else if(len<5){
				sql.append("SMALLINT");
				}else if(len<7){
				sql.append("MEDIUMINT ");
				}else if(len<int_length){
				sql.append("INT ");
				}else{
				sql.append("BIGINT ");
				}
				sql.append(" default 0 ");
        	}
        } 
        else if(model.getColumnType().equals("DATE")){
        	sql.append(" DATETIME ");
        }
        else if(model.getColumnType().equals("BIGTEXT")){
        	sql.append("  text ");
        }
		 else if(model.getColumnType().equals("TEXT")){
        	sql.append("  text ");
        }
        // backslashes in the title are escaped and quotes are doubled so the comment literal stays intact
        sql.append(" COMMENT '" + String.valueOf(model.getTitle()).replace("\\", "\\\\").replace("'", "''") + "'");
		BOUtil.execute(boModel, new ModelCallback<Object>(){
			@Override
			public Object doInDBsql() throws SQLException{
				DBSql.update(sql.toString());
				return null;
			}

			@Override
			public Object doInRDSAPI(RDSAPI api) throws SQLException {
				api.update(sql.toString(), new Object[0]);
				return null;
			}});
		return true;
	}
	@Override
	public boolean alterTableOfModifyField(final BOModel boModel,final  BOItemModel model){
		
		String tableName=BOItem.getName(boModel);
		
		if(model.getName().length()>30){
			throw  new AWSForbiddenException("在某些特定数据库下，数据库对象名称不允许超过30个字符");
		}
		final StringBuilder sql = new StringBuilder();
       // CHANGE repeats the column name as both old and new name, so the column keeps its name and
       // only its type and comment are replaced.
       sql.append("ALTER TABLE ").append(tableName).append(" CHANGE ").append(model.getName()).append("  ").append(model.getName()).append(" ");
		
        if(model.getColumnType().equals("TEXT")){
            if(Integer.parseInt(model.getLength())>255){
                sql.append("  text ");
            }
            else{
                sql.append(" VARCHAR(").append(model.getLength()).append(") default '' ");
            }
        }
        else if(model.getColumnType().equals("NUMBER")){
        	if(model.getLength().equals("0")){
        		// This is the same mapping as the add path, except that decimals use DECIMAL, so
        		// "10,2" gives DECIMAL(10,2) default 0.
        		sql.append(" DECIMAL default 0 ");
        	}else if(model.getLength().indexOf(",")!=-1){
        		String fLenth=model.getLength().substring(0, model.getLength().indexOf(","));
        		String bLenth=model.getLength().substring(model.getLength().indexOf(",")+1,model.getLength().length());
        		sql.append(" DECIMAL(").append(fLenth+','+bLenth).append(") default 0 ");
        	}else{
        		int len=Integer.parseInt(model.getLength());
				if(len<3){
				sql.append("TINYINT ");
				}else if(len<5){
				sql.append("SMALLINT");
				}else if(len<7){
				sql.append("MEDIUMINT ");
				}else if(len<int_length){
				sql.append("INT ");
				}else{
				sql.append("BIGINT ");
				}
				sql.append(" default 0 ");
        	}
        } 
        else if(model.getColumnType().equals("DATE")){
        	sql.append(" DATETIME ");
        }
        else if(model.getColumnType().equals("BIGTEXT")){
        	sql.append(" text ");
        }
        else if(model.getColumnType().equals("TEXT")){
        	sql.append(" text ");
        }
        sql.append(" COMMENT '" + String.valueOf(model.getTitle()).replace("\\", "\\\\").replace("'", "''") + "'");
        
		BOUtil.execute(boModel, new ModelCallback<Object>(){
			@Override
			public Object doInDBsql() throws SQLException{
				DBSql.update(sql.toString());
				
				return null;
			}
			@Override
			public Object doInRDSAPI(RDSAPI api) throws SQLException {
				api.update(sql.toString(), new Object[0]);

				return null;
			}
		});
		return true;
    }
	@Override
	public  boolean alterTableOfRemoveField( final BOModel boModel, final BOItemModel model) {
		
		// Unlike add and modify, removal applies no 30-character check and backtick-quotes the
		// column name.
		String tableName=BOItem.getName(boModel);
		
		final StringBuilder sql = new StringBuilder();
		sql.append("ALTER TABLE ").append(tableName).append(" DROP `").append(model.getName()).append("`");
		// The statement runs against the model found in BOCache by the item's boModelId, while the
		// table name still comes from the passed boModel.
		BOModel bo=	BOCache.getInstance().getModel(model.getBoModelId());
		
		BOUtil.execute(bo, new ModelCallback<Object>(){
           @Override
            public Object doInDBsql() throws SQLException{
				DBSql.update(sql.toString());

				return null;
			}

			@Override
			public Object doInRDSAPI(RDSAPI api)throws SQLException {
				api.update(sql.toString(), new Object[0]);

				return null;
			}
		});
		return true;
	}
	
	

}
