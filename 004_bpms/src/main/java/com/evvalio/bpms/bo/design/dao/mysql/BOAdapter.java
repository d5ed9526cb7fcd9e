/*
 * Creates the physical table for a business object model. Column types for the two date columns
 * are chosen from the server's major version, and the rest of the column layout is fixed. The
 * table is then created and commented through BOUtil.execute, whose DBSql and RDSAPI paths run the
 * same two statements in the same order.
 */
package com.evvalio.bpms.bo.design.dao.mysql;

import com.evvalio.bpms.bo.design.dao.XBO;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.bo.design.util.ModelCallback;
import com.evvalio.bpms.commons.database.ConnectionCallback;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.sdk.local.api.cc.RDSAPI;

import java.sql.Connection;
import java.sql.SQLException;

public class BOAdapter extends XBO {
	 public boolean createTable(BOModel model){
			// Names over 30 characters are refused with AWSForbiddenException before any SQL is
			// built, since some databases cap object names at that length.
			if(model.getName().length()>30){
				throw  new AWSForbiddenException("在某些特定数据库下，建表的名称不允许超过30个字符");
			} else {
				
				final StringBuilder sql = new StringBuilder();
				// Only the TABLE entity type creates anything; any other type skips all SQL and
				// still returns true.
				if(model.getEntityType().equals("TABLE")){
					
				  String createdatetype =  " DATETIME DEFAULT 'now()' NOT NULL";
                  String updatedatetype =  createdatetype;
					String[] ts = BOUtil.execute(model, new ConnectionCallback<String[]>(){
						public String[] doInConnection(Connection conn) throws SQLException {
							// On major version 5 or later, CREATEDATE becomes a TIMESTAMP
							// defaulting to the current time and UPDATEDATE a TIMESTAMP defaulting
							// to NULL. Older servers return null and keep the DATETIME default for
							// both.
							if(conn.getMetaData().getDatabaseMajorVersion()>=5){
                                String createdatetype =  " TIMESTAMP DEFAULT CURRENT_TIMESTAMP";
                                String updatedatetype =  " TIMESTAMP NULL DEFAULT NULL";
                                return new String[]{createdatetype,updatedatetype};
                            }
                            return null;
                        }
                    });
                    if(ts!=null){
                        createdatetype = ts[0];
                        updatedatetype = ts[1];
                    }
                    // For a model named ORDERS on version 8 this yields create table ORDERS(ID
                    // char(36) NOT NULL,...,CREATEDATE TIMESTAMP DEFAULT
                    // CURRENT_TIMESTAMP,...,PRIMARY KEY(ID)).
                    sql.append("create table ").append(model.getName())
                            .append("(ID char(36) NOT NULL,ORGID varchar(36) default '' ,BINDID char(36) default '' ,CREATEDATE ")
                            .append(createdatetype +",")
                            .append("CREATEUSER varchar(36),UPDATEDATE ")
                            .append(updatedatetype+",UPDATEUSER varchar(36),PROCESSDEFID char(36) default '' ,ISEND SMALLINT(1) default 0 NOT NULL,")
                            .append("PRIMARY KEY(ID))");

			   	BOUtil.execute(model, new ModelCallback<Object>(){
					public Object doInDBsql() throws SQLException{
						// The create runs first because ALTER TABLE ... COMMENT needs the table to
						// exist.
						DBSql.update(sql.toString());
						// backslashes in the title are escaped and quotes are doubled so the comment literal stays intact
						String update_table="ALTER TABLE "+model.getName()+" COMMENT = '"+String.valueOf(model.getTitle()).replace("\\", "\\\\").replace("'", "''")+"'";
						DBSql.update(update_table);
						return null;
					}
					public Object doInRDSAPI(RDSAPI api)throws SQLException{
						api.update(sql.toString(), new Object[0]);
						String update_table="ALTER TABLE "+model.getName()+" COMMENT = '"+String.valueOf(model.getTitle()).replace("\\", "\\\\").replace("'", "''")+"'";
						api.update(update_table,new Object[0]);
						return null;
					}
				});
			}
			
			return true;
		}
	}
}
