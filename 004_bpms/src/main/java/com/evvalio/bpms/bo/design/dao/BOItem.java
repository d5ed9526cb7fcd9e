/*
 * Base for database-specific field adapters that keep a BO model's items and its table's columns
 * in step. Each new item goes through doCreateField, which adds the column unless the model is a
 * structure or the item is virtual, and then fills in a default length, column width and id.
 * alterField creates a missing table, matches each item by name against the known items, then
 * creates or modifies it, and gathers all failures into one exception. remove drops the indexes
 * that contain the field before dropping its column. Subclasses supply the three ALTER TABLE
 * operations.
 */
package com.evvalio.bpms.bo.design.dao;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.constant.BOConst;
import com.evvalio.bpms.bo.design.constant.BOItemConst;
import com.evvalio.bpms.bo.design.model.BOIndexModel;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.bo.design.web.BOViewDataTabWeb;
import com.evvalio.bpms.commons.xmetadata.XDaoUtil;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.exception.ExceptionUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class BOItem {
	public short int_length = 11;

	protected static String getName(BOModel model) {
		return BOViewDataTabWeb.getTableName(model);
	}

	/**
	 * 将字段的修改存储到模型中
	 * 
	 * @param biModel
	 * @throws AWSDataAccessException
	 */
	public void storeModel(BOItemModel biModel) throws AWSDataAccessException {
		// Adds the item to a clone of the cached model and stores the clone; no column is added,
		// changed or dropped here.
		BOModel oModel = BOCache.getInstance().getModel(biModel.getBoModelId());
		BOModel nModel = BOUtil.cloneBOModel(oModel);
		nModel.addBOItem(biModel);
		XBO dao = BODaoFactory.createBO(nModel);
		dao.store(nModel);
	}

	public void createField(BOModel model) {
		List<BOItemModel> biList = model.getBoItems();

		if (biList != null) {
			for (BOItemModel biModel : biList) {
				doCreateField(model, biModel);
			}
		}
	}

	public void doCreateField(BOModel model, BOItemModel biModel) {
		biModel.setBoModelId(model.getId());
		// The name is upper-cased before the column is added, so mixed-case input maps to one
		// upper-case column.
		biModel.setName(biModel.getName().toUpperCase());
		boolean isAltered = false;
		if (!model.getEntityType().equals(BOConst.BO_STRUCTURE) && !biModel.getPersistenceType().equals(BOItemConst.MAP_MAP_VIRTUAL)) {
			isAltered = alterTableOfAddField(model, biModel);
		} else {
			isAltered = true;
		}
		// Defaults are filled only when the column was added or no column is needed. If
		// alterTableOfAddField returns false, the item keeps its empty id.
		if (biModel.getPersistenceType().equals(BOItemConst.MAP_MAP_VIRTUAL) || isAltered) {
			if (biModel.getLength().equals("")) {
				biModel.setLength("0");
			}
			// 新字段按长度估算列宽，限制在70到120之间
			if (biModel.getId().equals("") && biModel.getColumnWidth() < 1) {
				biModel.setColumnWidth(Integer.parseInt(biModel.getLength()) * 4);
				if (biModel.getColumnWidth() < 70) {
					biModel.setColumnWidth(70);
				} else if (biModel.getColumnWidth() > 120) {
					biModel.setColumnWidth(120);
				}
			}
			if (biModel.getId().equals("")) {
				biModel.setId(XDaoUtil.uuid());
			}
		}
	}

	/**
	 * 新增字段
	 * 
	 * @param model
	 * @param biModel
	 */
	protected abstract boolean alterTableOfAddField(BOModel model, BOItemModel biModel);

	/**
	 * 修改字段
	 * 
	 * @param model
	 * @param biModel
	 */
	protected abstract boolean alterTableOfModifyField(BOModel model, BOItemModel biModel);

	/**
	 * 删除字段
	 * 
	 * @param model
	 * @param biModel
	 */
	protected abstract boolean alterTableOfRemoveField(BOModel model, BOItemModel biModel);

	public void alterField(BOModel model) {
		// View models are left as they are, with no table check and no item changes.
		if (model.getEntityType().equals(BOConst.BO_VIEW)) {
			return;
		}
		List<BOItemModel> biList = model.getBoItems();

		// The cached model with the same entity name supplies the previous items to compare
		// against.
		BOModel oModel = BOCache.getInstance().getModelByEntityName(model.getName());
		String storage = model.getTarget();

		String tableName = BOViewDataTabWeb.getTableName(model);

		// A missing table is created from the whole model before any item is compared.
		boolean hasTables = BOUtil.hasTables(storage, tableName);
		if (hasTables == false) {
			BODaoFactory.createBO(model).createTable(model);
		}
		List<BOItemModel> itemList = null;
		if (oModel != null) {
			itemList = oModel.getBoItems();
		}

		// For TABLE models, the comparison uses the items BOUtil.getBOItemModels returns for the
		// name and storage, not the cached items.
		if (model.getEntityType().equals(BOConst.BO_TABLE)) {
			itemList = BOUtil.getBOItemModels(model.getName(), storage);
		}
		if (biList != null) {
			// Every failure is appended and the loop goes on, and the combined text is thrown once
			// after all items.
			String error = "";
			for (Iterator<BOItemModel> it = biList.iterator(); it.hasNext();) {
				BOItemModel biModel = it.next();
				boolean exist = exist(biModel, itemList);
				boolean isCreateField = !exist;
				try {
					if (isCreateField) {
						doCreateField(model, biModel);
					} else {
						doModifyField(model, biModel, itemList);
					}
				} catch (Exception e) {
					// A failed new item is removed from the list unless the _local lookup already
					// reports it. A failed modified item is passed the cached item of the same
					// exact name, or null if none matches.
					if (isCreateField) {
						List<BOItemModel> nowItems = BOUtil.getBOItemModels(model.getName(), "_local");
						if (!exist(biModel, nowItems)) {
							it.remove();
						}
					} else if (oModel != null) {
						biModel.setModel(getExist(biModel, oModel.getBoItems()));
					}
					error += (isCreateField ? "新增" : "修改") + "[" + biModel.getName() + "]失败" + "\n" + ExceptionUtil.getMessage(e) + "</br>";
				}
				// Items still lacking an id get one here, even if their create or modify failed.
				if (UtilString.isEmpty(biModel.getId())) {
					biModel.setId(XDaoUtil.uuid());
				}
			}
			if (!UtilString.isEmpty(error)) {
				throw new AWSIllegalArgumentException(error);
			}
		}
	}

	private BOItemModel getExist(BOItemModel biModel, List<BOItemModel> biList) {
		if (!UtilString.isEmpty(biList)) {
			for (BOItemModel item : biList) {
				if (item.getName().equals(biModel.getName())) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * Matching ignores case, unlike getExist, so an item can exist here yet get null there.
	 */
	private boolean exist(BOItemModel biModel, List<BOItemModel> biList) {
		if (!UtilString.isEmpty(biList)) {
			for (BOItemModel boModel : biList) {
				if (boModel.getName().equalsIgnoreCase(biModel.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	private void doModifyField(BOModel model, BOItemModel biModel, List<BOItemModel> itemList) throws Exception {
		BOItemModel old = null;

		// The labelled block stops at the first case-insensitive name match.
		yx: {
			if (!UtilString.isEmpty(itemList)) {
				for (BOItemModel item : itemList) {
					if (item.getName().equalsIgnoreCase(biModel.getName())) {
						old = item;
						break yx;
					}
				}
			}
		}

		if (UtilString.isEmpty(biModel.getBoModelId())) {
			biModel.setBoModelId(model.getId());
		}

		boolean alterTable = true;
		// The same column type and length normally means no ALTER. A changed title still alters,
		// unless the adapter package is in the set below.
		if (old != null && (old.getColumnType().equals(biModel.getColumnType()) && old.getLength().equals(biModel.getLength()))) {
			alterTable = false;

			// 这些数据库的适配器不因标题变化而修改字段
			Set<String> isCheckTitle = new HashSet<String>();
			isCheckTitle.add("db2");
			isCheckTitle.add("informix");
			isCheckTitle.add("sqlserver");
			isCheckTitle.add("sybase");

			// The adapter package is the second-to-last part of its class name, so a class ending
			// in dao.db2.BOItemAdapter gives db2.
			String[] packages = this.getClass().getName().split("\\.");
			if (!old.getTitle().equalsIgnoreCase(biModel.getTitle()) && !isCheckTitle.contains(packages[packages.length - 2])) {
				alterTable = true;
			}
		}
		// An item missing from itemList is created here unless it is virtual.
		if (old == null) {
			if (!biModel.getPersistenceType().equals(BOItemConst.MAP_MAP_VIRTUAL)) {
				doCreateField(model, biModel);
			}
		} else {
			// Turning an existing item virtual drops its column. Otherwise the column is modified
			// only on TABLE models, and only when alterTable is set.
			if (biModel.getPersistenceType().equals(BOItemConst.MAP_MAP_VIRTUAL)) {
				String tableName = getName(model);
				alterTableOfRemoveField(model, biModel);
			} else {
				if (alterTable && model.getEntityType().equals(BOConst.BO_TABLE)) {
					String tableName = getName(model);
					alterTableOfModifyField(model, biModel);
				}
			}

		}
	}

	public void remove(BOModel boModel, BOItemModel biModel) throws Exception {
		// 删除索引中字段
		List<BOIndexModel> indexList = boModel.getBoIndexes();
		if (indexList != null) {
			for (Iterator<BOIndexModel> it = indexList.iterator(); it.hasNext();) {
				BOIndexModel index = it.next();
				// Wrapping both sides in commas matches whole names. ,ID, is found in ,ID,ORGID,
				// but not in ,ORGID,BINDID,.
				String items = "," + index.getBoItems() + ",";
				String name = "," + biModel.getName() + ",";
				if (items.indexOf(name) != -1) {
					BODaoFactory.createBOIndex(boModel).dropIndex(boModel, index);
					// Removing through the iterator lets the index list shrink during the loop
					// without a ConcurrentModificationException.
					it.remove();
				}
			}
		}

		// Only entity items on non-structure models have a column to drop, and a false result from
		// the adapter becomes an exception.
		if (boModel != null && (biModel.getPersistenceType().equals(BOItemConst.MAP_MAP_ENTITY) && !boModel.getEntityType().equals("STRUCTURE"))) {
			boolean isDropColumn = alterTableOfRemoveField(boModel, biModel);
			if (!isDropColumn) {
				throw new Exception("列[" + biModel.getName() + "]删除失败，如果是DB2数据库不支持删除列");
			}
		}
	}

}
