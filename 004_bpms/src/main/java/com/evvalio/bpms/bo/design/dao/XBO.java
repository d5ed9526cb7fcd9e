/*
 * Manages business data models by keeping the physical table, the saved model metadata and the
 * BOCache entry in step. create asks the database-specific subclass to build the table through
 * createTable, saves the metadata, caches the model and then has the field DAO create columns.
 * store alters columns first, then saves and caches, and syncs title changes to forms and table
 * comments. remove and removeTable delete the cache entry, the metadata and the table or view. The
 * loadModel override links each loaded item to its owning model.
 */
package com.evvalio.bpms.bo.design.dao;

import com.evvalio.apps.managed.ManagedControl;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOIndexModel;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.commons.database.ConnectionCallback;
import com.evvalio.bpms.commons.mvc.dao.XDaoObject;
import com.evvalio.bpms.commons.mvc.model.PlatformXMetaModelBean;
import com.evvalio.bpms.commons.xmetadata.XDaoUtil;
import com.evvalio.bpms.form.design.dao.FormDaoFactory;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.exception.AWSIllegalArgumentException;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;

/**
 * BO模型数据库操作DAO接口
 */
public abstract class XBO extends XDaoObject {
	/**
	 * Gives the parent DAO the repository path under which BO model metadata is kept.
	 */
	public XBO() {
		super("repository/bo");
	}

	/**
	 * Each database subclass implements this. create calls it for every entity type except
	 * STRUCTURE, and metadata, cache and fields are written only when it returns true.
	 */
	public abstract boolean createTable(BOModel model);  
	 

	/**
	 * 创建一个新的业务数据实体对象，实际在数据库中创建一个新的数据表
	 * 
	 * @param model
	 *            业务数据模型
	 */
	public void create(BOModel obj) {
		BOModel model = obj;
		String appId = model.getAppId();
		// The name is uppercased before the cache lookup, so "order" and "ORDER" collide in the
		// duplicate check and the table gets the uppercase name.
		model.setName(model.getName().toUpperCase());
		if (BOCache.getInstance().getModelByEntityName(model.getName()) != null)
			throw new AWSIllegalArgumentException("创建失败，该模型已经存在");

		boolean hasCreateTable = false;
		// STRUCTURE models have no physical table, so they skip createTable and go straight to
		// saving.
		if (model.getEntityType().equals("STRUCTURE")) {
			hasCreateTable = true;
		} else {
			hasCreateTable = createTable(model);
		}
		boolean isCreate = false;
		if (hasCreateTable) {
			// Only an empty-string id is replaced with a new UUID, and that marks the model as
			// new. A null id is left as it is.
			if ("".equals(model.getId())) {
				model.setId(XDaoUtil.uuid());
				isCreate = true;
			}
			List<BOIndexModel> indexs = model.getBoIndexes();
			if (!UtilString.isEmpty(indexs)) {
				for (BOIndexModel index : indexs) {
					// Each index is tied to the model id and gets its own UUID if it has none.
					index.setBoModelId(model.getId());
					if (UtilString.isEmpty(index.getId())) {
						index.setId(XDaoUtil.uuid());
					}
				}
			}
			saveModel(appId, model, BOModel.class);
			// The appId captured at the start is set again so that the cached model carries it.
			model.setAppId(appId);

			BOCache.getInstance().putModel(model);

			// 判断是一般模型生成还是视图创建
			if (!isCreate && model.getEntityType().equals("VIEW")) {
				BODaoFactory.createBOItem(model);
			} else {
				BODaoFactory.createBOItem(model).createField(model);
			}
		}

	}

	/**
	 * 修改一个业务数据实体对象，包括在数据库表中的新增、删除以及修改字段表结构的操作
	 * 
	 * @param model
	 *            业务数据模型
	 */
	public void store(BOModel model) {
		// The cached copy supplies the appId and the title before the change. Both are read before
		// the model is saved and the cache is overwritten.
		BOModel oldModel = BOCache.getInstance().getModel(model.getId());
		String appId = oldModel.getAppId();
		String oldtitle = oldModel.getTitle();
		RuntimeException ex = null;
		// A failure while altering columns is held back so that the save, the cache update and the
		// title sync below still run. Checked exceptions are wrapped in AWSException, and the held
		// exception is rethrown at the very end.
		try {
			BODaoFactory.createBOItem(model).alterField(model);
		} catch (Throwable e) {
			if (e instanceof RuntimeException)
				ex = (RuntimeException) e;
			else
				ex = new AWSException(e);
		}

		model.setUpdateTime(UtilDate.datetimeFormat(new Date()));
		saveModel(appId, model, BOModel.class);

		model.setAppId(appId);

		BOCache.getInstance().updateModel(model);

		// 判断标题有无变换。若表结构正在使用标题则同步变更
		if (!model.getTitle().equals(oldtitle)) {
			if ("TABLE".equals(model.getEntityType())) {
				FormDaoFactory.createFormItem().updateTitle(model.getId(), model.getTitle());
				// 同步修改表备注信息
				String provider = AWSServerConf.getDatabaseProvider();
				if (provider.equals(AWSServerConf.DB_PROVIDER_MYSQL)) {
					DBSql.update("ALTER TABLE " + model.getName() + " COMMENT = '" + model.getTitle().replace("'", "''") + "'");
				} else if (provider.equals(AWSServerConf.DB_PROVIDER_ORACLE)) {
					DBSql.update("COMMENT ON TABLE " + model.getName() + " IS '" + model.getTitle().replace("'", "''") + "'");
				} else if (provider.equals(AWSServerConf.DB_PROVIDER_SQLSERVER)) {
					// SQL Server keeps the table description as the MS_Description extended
					// property, so any existing one is dropped before the new one is added.
					DBSql.update("IF exists(SELECT 1 FROM fn_listextendedproperty('MS_Description', 'SCHEMA', 'dbo', 'TABLE', '" + model.getName()
							+ "', NULL, NULL) WHERE name = 'MS_Description') EXEC sp_dropextendedproperty 'MS_Description', 'SCHEMA', 'dbo', 'TABLE', '"
							+ model.getName() + "' ;EXEC sp_addextendedproperty 'MS_Description', '" + model.getTitle().replace("'", "''") + "', 'SCHEMA', 'dbo', 'TABLE', '"
							+ model.getName() + "';");
				} else if (provider.equals(AWSServerConf.DB_PROVIDER_DB2)) {
					DBSql.update("COMMENT ON TABLE " + model.getName() + " IS '" + model.getTitle().replace("'", "''") + "'");
				}
			}
		}

		if (ex != null)
			throw ex;

	}
	
	
	/**
	 * Saves the metadata and the cache only, without altering any columns, and is refused for
	 * managed models. A changed title is pushed to form items for every entity type, with no table
	 * comment update.
	 */
	public void storeBO(BOModel model) {
		if (ManagedControl.getInstance().isManaged(model)) {
			throw new AWSForbiddenException("模型受管，操作被拒绝");
		}
		
		BOModel oldModel = BOCache.getInstance().getModel(model.getId());
		String appId = oldModel.getAppId();
		String oldtitle = oldModel.getTitle();
		
		model.setUpdateTime(UtilDate.datetimeFormat(new Date()));
		saveModel(appId, model, BOModel.class);

		model.setAppId(appId);

		BOCache.getInstance().updateModel(model);

		// 判断标题有无变换。若表结构正在使用标题则同步变更
		if (!model.getTitle().equals(oldtitle)) {
			FormDaoFactory.createFormItem().updateTitle(model.getId(), model.getTitle());
		}

	}
	

	/**
	 * 删除指定id的业务数据实体模型，同时删除数据库对应的数据表
	 * 
	 * @param id
	 * @return 操作状态标识，true为成功
	 */
	public boolean remove(String id) {
		// Managed models are refused before anything is deleted. Form metadata for the id is
		// removed even when no cached model exists. The table, the stored metadata and the cache
		// entry are removed only when a model exists, and true is returned in every case.
		BOModel boModel = BOCache.getInstance().getModel(id);
		if (ManagedControl.getInstance().isManaged(boModel)) {
			throw new AWSForbiddenException("模型受管，操作被拒绝");
		}
		FormDaoFactory.createFormItem().removeOfMetaData(id);
		if (boModel != null) {
			removeTable(boModel);
			super.remove(boModel.getAppId(), id);
			BOCache.getInstance().removeModel(id);
		}
		return true;
	}

	/**
	 * Drops the table for TABLE models or the view for VIEW models and does nothing for other
	 * types. SQL failures are printed and do not stop the method, which always returns true.
	 */
	public boolean removeTable(final BOModel boModel) {
		BOUtil.execute(boModel, new ConnectionCallback<Object>() {
			@Override
			public Object doInConnection(Connection conn)
					throws SQLException, AWSDataAccessException {
				String dropTableSql = "drop table " + boModel.getName();
				if ("TABLE".equals(boModel.getEntityType()))
					try {
						DBSql.update(conn, dropTableSql);
					} catch (Exception e) {
						e.printStackTrace();
					}
				if ("VIEW".equals(boModel.getEntityType())) {
					String dropViewSql = "drop view " + boModel.getName();
					try {
						DBSql.update(conn, dropViewSql);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return null;
			}

		});
		return true;
	}

	/**
	 * 获取指定id的业务数据实体模型
	 * 
	 * @param appId
	 * @param id
	 * @return
	 */
	public BOModel getInstance(String appId, String id) {
		// The loaded model is stamped with the appId it was requested under.
		BOModel boModel = loadModel(appId, id, BOModel.class);
		boModel.setAppId(appId);
		return boModel;
	}

	/**
	 * 从本地文件加载业务数据实体，并填充BOItem
	 * @param file
	 * @param jaxbElementClass
	 * @throws JAXBException
	 */
	@Override
	public <T extends PlatformXMetaModelBean> T loadModel(final File file,
			final Class<T> jaxbElementClass) throws JAXBException {
		// The result is cast to BOModel, so this override only works for BOModel classes. Each
		// loaded item gets the owning model's id.
		T model = super.loadModel(file, jaxbElementClass);
		BOModel boModel = (BOModel) model;
		for (BOItemModel itemModel : boModel.getBoItems()) {
			itemModel.setBoModelId(boModel.getId());
		}
		return model;
	}

	/**
	 * 获取所有业务数据实体模型
	 * 
	 * @param app
	 * @return
	 */
	public Map<String, BOModel> getInstanceByApp(AppContext app) {
		return loadAllByAppId(app, BOModel.class);
	}

}
