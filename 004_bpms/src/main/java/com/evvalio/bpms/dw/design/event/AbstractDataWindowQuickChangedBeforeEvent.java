/*
 * Base class for hooks that run before a quick data-window update. Subclasses implement
 * updateBeforeEvent, and the helper methods strip the data source's type prefix to get a
 * connection or a table name.
 */
package com.evvalio.bpms.dw.design.event;

import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.server.UserContext;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.util.Map;

public abstract class AbstractDataWindowQuickChangedBeforeEvent {
	//更新数据前
	public abstract String updateBeforeEvent(UserContext userContext,String dataSource,String id,JSONObject typeMap,Map properties);
	
	/**
	 * Removes the prefix returned by getDataSourceType plus its colon, then passes the rest to
	 * DataWindowUtil.getConnection.
	 */
	public Connection getSqlConn(String dataSource){
		String ds = DataWindowUtil.getDataSourceType(dataSource);
		String assembledSQL = ds + ":";
		assembledSQL = dataSource.substring(assembledSQL.length());
		return DataWindowUtil.getConnection(assembledSQL);
	}
	/**
	 * 获取数据表名称
	 * @param dataSource 数据视图的数据源
	 * @return String 数据表名称
	 */
	public String getTableName(String dataSource){
		String ds = DataWindowUtil.getDataSourceType(dataSource);
		String assembledSQL = ds + ":";
		assembledSQL = dataSource.substring(assembledSQL.length());
		String tableName = "";
		if (assembledSQL.toLowerCase().indexOf(" from ")>-1){//说明是SQL语句
			// The split on " from " ignores case, and the table name is the text after it up to
			// the first space, so "select * from t a" yields "t".
			String[] fromParts = assembledSQL.split("(?i) from ");
			String afterFrom = fromParts[1].trim();
			int spaceIndex = afterFrom.indexOf(" ");
			if (spaceIndex>0){
				//存在表别名的情况
				tableName = afterFrom.substring(0, spaceIndex);
			}else{
				tableName = afterFrom;
			}
		}else{
			tableName = assembledSQL;
		}
		return tableName;
	}

}
