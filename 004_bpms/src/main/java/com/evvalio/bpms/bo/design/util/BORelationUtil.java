/*
 * Reads the foreign keys that reference a BO table from JDBC metadata and turns them into
 * BORelationModel objects, one per constraint name. The single-model method does the reading and
 * folds multi-column keys into comma-joined column lists. The no-argument method runs that reading
 * for each cached BO table. Delete and update rules are remapped for the database provider before
 * they are stored.
 */
package com.evvalio.bpms.bo.design.util;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.model.BORelationModel;
import com.evvalio.bpms.commons.database.ConnectionCallback;
import com.evvalio.bpms.commons.xmetadata.XDaoUtil;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.DBSql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 以表为单位查询约束
 *
 */
public class BORelationUtil {
	
	/**
	 * These constants are the column labels of the result set that JDBC getExportedKeys returns.
	 */
	public final static String PKTABLE_NAME = "PKTABLE_NAME";
	public final static String PKCOLUMN_NAME = "PKCOLUMN_NAME";
	public final static String FKTABLE_NAME = "FKTABLE_NAME";
	public final static String FKCOLUMN_NAME = "FKCOLUMN_NAME";
	public final static String UPDATE_RULE = "UPDATE_RULE";
	public final static String DELETE_RULE = "DELETE_RULE";
	public final static String FK_NAME = "FK_NAME";
	
	
	/**
	 * 获取BORelationModel集合
	 * @return
	 */
	public static Map<Integer, List<BORelationModel>> getBORelationModels(){
		Map<Integer, List<BORelationModel>> boreMap=new HashMap<Integer, List<BORelationModel>>();
		List<BOModel> boModels = BOCache.getInstance().getBOTableList();
		for(BOModel boModel:boModels){
			List<BORelationModel> boRelationModels = getBORelationModels(boModel);
			if(boRelationModels.size() > 0){
				// Using the current size as the key gives consecutive keys 0, 1, 2 and so on, but
				// only for tables that have at least one constraint. Tables with none get no
				// entry.
				boreMap.put(boreMap.size(), boRelationModels);
			}
		}
		return boreMap;
	}
	
	/**
	 * 查询数据库中的约束
	 * @param boModel
	 */
	public static List<BORelationModel> getBORelationModels(BOModel boModel){
		
		final String _tableName = boModel.getName(); 
		
		final List<BORelationModel> boRelationList = new ArrayList<BORelationModel>();
		BOUtil.execute(boModel, new ConnectionCallback<Object>() {

			@Override
			public Object doInConnection(Connection conn) throws SQLException {
				
				ResultSet rs = null;
				try{
					DatabaseMetaData data = conn.getMetaData();
					// getExportedKeys returns the foreign keys in other tables that point at this
					// table's primary key. The case of the table name follows what the metadata
					// reports the database stores.
					rs = data.getExportedKeys(conn.getCatalog(), null, data.storesLowerCaseIdentifiers() ? _tableName.toLowerCase() : _tableName.toUpperCase());
					while (rs.next()) {
						boolean isCreate = true;
						for(BORelationModel boRelationModel:boRelationList){
							// All rows of one multi-column constraint share FK_NAME, so later rows
							// extend the model made from the first row. For example, two rows with
							// key columns ID and CODE give the pkey "ID,CODE". This name match is
							// case-sensitive.
							if(boRelationModel.getName().equals(rs.getString(FK_NAME))){
								isCreate = false;
								boRelationModel.setPkey(boRelationModel.getPkey()+","+rs.getString(PKCOLUMN_NAME).toUpperCase());
								boRelationModel.setFkey(boRelationModel.getFkey()+","+rs.getString(FKCOLUMN_NAME).toUpperCase());
								break;
							}
						}
						if(isCreate){
							BORelationModel boRelationModel = new BORelationModel();
							boRelationModel.setId(XDaoUtil.uuid());
							boRelationModel.setConstraintType(0);
							boRelationModel.setName(rs.getString(FK_NAME));
							boRelationModel.setPtable(rs.getString(PKTABLE_NAME).toUpperCase());
							boRelationModel.setPkey(rs.getString(PKCOLUMN_NAME).toUpperCase());
							boRelationModel.setFtable(rs.getString(FKTABLE_NAME).toUpperCase());
							boRelationModel.setFkey(rs.getString(FKCOLUMN_NAME).toUpperCase());
							
							// The rules are taken from the row that creates the model, and later
							// rows of the same constraint do not change them.
							int[] action = returnAction(rs.getInt(DELETE_RULE),rs.getInt(UPDATE_RULE));
							boRelationModel.setDeleteAction(action[0]);
							boRelationModel.setUpdateAction(action[1]);
							boRelationList.add(boRelationModel);
						}
					}
				}finally{
					DBSql.close(null, rs);
				}
				return null;
			}
		});
		
		return boRelationList;
		
	}
	
	
	/**
	 * 返回约束动作
	 * @param del
	 * @param upd
	 * @return
	 */
	private static int[] returnAction(int del,int upd){
		// On sqlserver a raw rule of 1 becomes 0 and any other value becomes 1. On mysql a 3
		// becomes 0 and any other value becomes 1. Other providers keep the raw values. Index 0 of
		// the result holds the delete action and index 1 the update action.
		String dbType = AWSServerConf.getDatabaseProvider().toLowerCase();
		if(dbType.equals("sqlserver")){
			del = del==1?0:1;
			upd = upd==1?0:1;
		}else if(dbType.equals("mysql")){
			del = del==3?0:1;
			upd = upd==3?0:1;
		}
		return new int[]{del,upd};
	}
}
