/*
 * Checks whether a new BO table name is free and creates BO models from an existing database
 * table. checkCreateBO is meant to run before createBO: it throws if the name is already taken in
 * the BO cache or in the database. createBO then reads the source table's columns, builds a model
 * with fresh ids and persists it through the DAO. BO table names take the form BO_, then the app's
 * table prefix, then an underscore and the rest of the name.
 */
package com.evvalio.bpms.bo.design.util;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.dao.BODaoFactory;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.xmetadata.XDaoUtil;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSIllegalArgumentException;

import java.util.List;

public class BOCreate {

	//创建BO，根据右键中的表名，创建BO字段模型
	public static List<BOItemModel> getBoItemsByTabName(String appId,String _tableName,String groupName,String datasource){
		// Only the table name and the datasource are passed on, and the column models come from
		// BOUtil.
		return BOUtil.getBOItemModels(_tableName, datasource);
	}
	
	/**
	 * @param boTabName TACTEST_TABLE
	 * @param appId test
	 * @param target
	 * @return
	 */
	public static boolean checkCreateBO(String boTabName,String appId,String target){
		String tablePrefix = AppsAPIManager.getInstance().getAppContext(appId).getTablePrefix();
		// A name that already carries the prefix is looked up in the cache as given. Any other
		// name is looked up with the prefix added, so ORDERS with prefix TACTEST becomes
		// BO_TACTEST_ORDERS. In both branches the database check uses boTabName exactly as given.
		if(boTabName.toUpperCase().startsWith("BO_"+tablePrefix+"_")){
			BOModel m = BOCache.getInstance().getModelByEntityName(boTabName);
			if(m != null){
				throw new AWSIllegalArgumentException("["+boTabName.toUpperCase()+"]已经在AWS的存储中存在，请输入另外一个非BO表名");
			}
			if(BOUtil.hasTables(target, boTabName)){
				throw new AWSIllegalArgumentException("["+boTabName.toUpperCase()+"]已经在数据库中存在，请输入另外一个非BO表名");
			}
		}else{
			BOModel m = BOCache.getInstance().getModelByEntityName("BO_"+tablePrefix+"_"+boTabName.toUpperCase());
			if(m != null){
				throw new AWSIllegalArgumentException("["+boTabName.toUpperCase()+"]已经在AWS的存储中存在，请输入另外一个非BO表名");
			}
			if(BOUtil.hasTables(target, boTabName)){
				throw new AWSIllegalArgumentException("["+boTabName.toUpperCase()+"]已经在数据库中存在，请输入另外一个非BO表名");
			}
		}
		// A conflict throws instead of returning false, so reaching this line means neither check
		// found a match.
		return true;
	}
	
	
	/**
	 * 
	 * @param uid
	 * @param appId
	 * @param _tableName EVVALIO_FLOW_EVALUATION
	 * @param groupName
	 * @param msg
	 * @param datasource
	 * @param boTabName BO_TACTEST_EVVALIO_FLOW_EVALUATION
	 * @param target _local
	 * @return
	 */
	public static boolean createBO(String uid,String appId,String _tableName,String groupName,StringBuilder msg,String datasource,String boTabName,String target){
		String tablePrefix = AppsAPIManager.getInstance().getAppContext(appId).getTablePrefix();
		
		List<BOItemModel> boItems = BOUtil.getBOItemModels(_tableName,datasource);
		BOModel boModel = new BOModel();
		boModel.setAppId(appId);
		boModel.setCreateUser(uid);
		// An empty uid leaves the administrator unset, while the create user is still recorded as
		// given.
		if(!UtilString.isEmpty(uid)){
			boModel.setAdministrator(uid);
		}
		boModel.setId(XDaoUtil.uuid());
		// A non-blank boTabName wins. Otherwise the prefix is added to the source table unless it
		// is already there, e.g. EVVALIO_FLOW_EVALUATION with prefix TACTEST becomes
		// BO_TACTEST_EVVALIO_FLOW_EVALUATION. A null boTabName throws.
		boModel.setName(
				!boTabName.trim().equals("")?boTabName:
				_tableName.startsWith("BO_"+tablePrefix+"_")?
						_tableName:"BO_"+tablePrefix+"_"+_tableName);
		boModel.setTitle(_tableName);
		boModel.setTarget(target);
		boModel.setCategoryName(groupName);
		boModel.setEntityType("TABLE");
		
		if(!UtilString.isEmpty(boItems)){
			for(BOItemModel itemModel : boItems){
				// Each column gets a new id and is tied to the new BO id. Every column is made
				// nullable, whatever the source column allowed.
				itemModel.setId(XDaoUtil.uuid());
				itemModel.setBoModelId(boModel.getId());
				itemModel.setNullable(true);
				boModel.addBOItem(itemModel);
			}
		}
		BODaoFactory.createBO(boModel).create(boModel);
		return true;
	}
	
	private static boolean createBO(String appId,String _tableName){
		// Empty uid and boTabName values make the name follow the prefix rule in createBO, and
		// they leave no administrator set. The target is also empty.
		return createBO("",appId, _tableName, "未分类", new StringBuilder(), "_local","","");
	}
	
	
	public static void main(String[] args) {
		// The arguments are appId "test" and table "_bpm.platform", in that order.
		createBO("test", "_bpm.platform");
	}
	
	
}
