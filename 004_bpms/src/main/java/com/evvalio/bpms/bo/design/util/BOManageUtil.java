/*
 * Brings a BO model's database table in line with the model. It creates or alters the table, then
 * adds the indexes and foreign keys the model has but the database lacks, and drops those the
 * database has but the model no longer lists. Structure entities are skipped, and views are
 * installed instead of tables. Index and constraint lists read from database metadata are compared
 * with the model by name, and indexes also by column.
 */
package com.evvalio.bpms.bo.design.util;

import com.evvalio.bpms.bo.design.dao.BODaoFactory;
import com.evvalio.bpms.bo.design.dao.BOIndex;
import com.evvalio.bpms.bo.design.model.BOIndexModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.model.BORelationModel;
import com.evvalio.bpms.bo.design.web.BOViewDataTabWeb;
import com.evvalio.bpms.commons.database.ConnectionCallback;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class BOManageUtil {
	
	
	/**
	 * 创建或修改表
	 * @param boModels
	 */
	public static void createOrUpdateTable(BOModel boModels){
		
		if("STRUCTURE".equals(boModels.getEntityType())){
			return;
		}
		
		if("VIEW".equals(boModels.getEntityType())){
			BOViewDataTabWeb.installView(boModels);
			return;
		}
		 
		// Table, field and index work below uses this clone, while constraint creation and
		// dropping use the original boModels.
		BOModel boModel = BOUtil.cloneBOModel(boModels);
		
		
		// A missing table is created together with its fields, while an existing table only has
		// its fields altered.
		if(!BOUtil.hasTables(boModel)){
			BODaoFactory.createBO(boModel).createTable(boModel);
			BODaoFactory.createBOItem(boModel).createField(boModel);
		}else{
			//alter字段
			BODaoFactory.createBOItem(boModel).alterField(boModel);
		}
		 
		//获取表中的索引
		List<BOIndexModel> dbIndexs = getIndexsFromDB(boModel);
		//索引
		List<BOIndexModel> indexs = null;
		if(!UtilString.isEmpty(boModel.getBoIndexes())){
			indexs = boModel.getBoIndexes();
			BOIndex indexDAO = null;
			for(BOIndexModel index:indexs){
				index.setBoModelId(boModel.getId());
				// An index counts as present when a database index has the same name or the same
				// boItems. The DAO is built only when the first missing index is found.
				if(!hasIndex(index, dbIndexs)){
					if(indexDAO == null){
						indexDAO = BODaoFactory.createBOIndex(boModel);
					}
					indexDAO.createIndex(boModel, index);
				}
			}
		}
		
		
		//获取表中的约束
		List<BORelationModel> dbRls = BORelationUtil.getBORelationModels(boModel);
		//约束
		List<BORelationModel> rs = boModel.getBoRelations();
		
		
		
		if(!UtilString.isEmpty(rs)){
			for(BORelationModel boRelationModel:rs){
				// Constraint names are compared ignoring case, and a missing one is created on the
				// original model.
				if(!hasConstraints(boRelationModel.getName(), dbRls)){
					BODaoFactory.createBORelation(boModels).createRelation(boModels, boRelationModel);
				}
			}
		}
		
		
		// Only EVVALIO_FK_ constraints that are missing from the model are dropped, so other
		// foreign keys are left alone. A failed drop is ignored when BOUtil.isDatabaseUsage() is
		// true; otherwise it is rethrown.
		for(BORelationModel boRelationModel:dbRls){
			if(!hasConstraints(boRelationModel.getName(), rs) && boRelationModel.getName().toUpperCase().startsWith("EVVALIO_FK_")){
				try {
					BODaoFactory.createBORelation(boModels).dropRelation(boModels, boRelationModel);
				} catch (Exception e) {
					if(!BOUtil.isDatabaseUsage()){
						throw e;
					}
				}
			}
		}
		
		
		List<BOIndexModel> dropped = new ArrayList<BOIndexModel>();
		for(BOIndexModel index:dbIndexs){
			// A multi-column index comes back as one row per column, all with the same name. The
			// dropped list keeps each name from being dropped more than once, so AWS_IDX1 on
			// columns A and B gives two rows but only one drop.
			if(!hasIndex(index, boModel.getBoIndexes()) && !hasIndex(index.getName(), dropped)){
				dropped.add(index);
				try {
					BODaoFactory.createBOIndex(boModel).dropIndex(boModel,index);
				} catch (Exception e) {
					if(!BOUtil.isDatabaseUsage()){
						throw e;
					}
				}
			}
		}
		
	}
	
	/**
	 * 验证是否存在同名的约束
	 * @param name
	 * @param rls
	 * @return
	 */
	public static boolean hasConstraints(String name,List<BORelationModel> rls){
		// A null or empty list gives false.
		if(!UtilString.isEmpty(rls)){
			for(BORelationModel boRelationModel:rls){
				if(boRelationModel.getName().equalsIgnoreCase(name)){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 验证是否存在同名的索引
	 * @param name
	 * @param indexs
	 * @return
	 */
	public static boolean hasIndex(String name,List<BOIndexModel> indexs){
		if(!UtilString.isEmpty(indexs)){
			for(BOIndexModel index:indexs){
				if(index.getName().equalsIgnoreCase(name)){return true;}
			}
		}
		return false;
	}
	
	
	/**
	 * 验证是否存在同名的索引
	 * @param now
	 * @param indexs
	 * @return
	 */
	public static boolean hasIndex(BOIndexModel now,List<BOIndexModel> indexs){
		if(!UtilString.isEmpty(indexs)){
			for(BOIndexModel index:indexs){
				// Either a case-insensitive name match or an equal boItems value is enough, so an
				// index under another name on the same boItems is not created again.
				if(index.getName().equalsIgnoreCase(now.getName()) || index.getBoItems().equals(now.getBoItems())){return true;}
			}
		}
		return false;
	}
	
	
	
	/**
	 * 获取数据库中的索引列表
	 * @param boModels
	 * @return
	 */
	public static List<BOIndexModel> getIndexsFromDB(final BOModel boModels){
		final List<BOIndexModel> list = new ArrayList<BOIndexModel>();
		BOUtil.execute(boModels, new ConnectionCallback<Object>() {
			@Override
			public Object doInConnection(Connection conn) throws SQLException {
				ResultSet rs = null;
				String table = boModels.getName();
				// PostgreSQL folds unquoted names to lower case, so the table is looked up in
				// lower case there.
				if(AWSServerConf.isPostgreSQL()){
					table = table.toLowerCase();
				}
				try{
					DatabaseMetaData data = conn.getMetaData();
					// Passing unique false asks for all indexes, and approximate true lets the
					// driver return cached statistics.
					rs = data.getIndexInfo(conn.getCatalog(), null, table, false, true);
					while (rs.next()) {
						String indexName = rs.getString("INDEX_NAME");
						if(!UtilString.isEmpty(indexName) && indexName.toUpperCase().startsWith("AWS_")){
							BOIndexModel boIndexModel = new BOIndexModel();
							boIndexModel.setName(indexName);
							// NON_UNIQUE true maps to TYPE_INDEX and false maps to TYPE_UNIQUE.
							boIndexModel.setType(rs.getBoolean("NON_UNIQUE")?BOIndexModel.TYPE_INDEX:BOIndexModel.TYPE_UNIQUE);
							boIndexModel.setBoItems(rs.getString("COLUMN_NAME"));
							list.add(boIndexModel);
						}
					}
				}finally{
					DBSql.close(null, rs);
				}
				return null;
			}
		});
		
		// The list is filled inside the callback and read only after execute returns.
		return list;
	}

	
}
