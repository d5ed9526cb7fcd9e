/*
 * Saves, loads and deletes data window models as files under repository/dw and keeps DWCache in
 * step with each write or delete. store writes the model, then reads it back from storage. It
 * caches that reloaded copy with its appId set, so the cache holds what was saved rather than the
 * caller's object. Failures come back as a message string and success as null. A managed model
 * raises AWSForbiddenException instead. store2 follows the same path as store but skips the
 * managed check.
 */
package com.evvalio.bpms.dw.design.dao;

import com.evvalio.apps.managed.ManagedControl;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.log.auditing.Auditor;
import com.evvalio.bpms.commons.mvc.dao.XDaoObject;
import com.evvalio.bpms.dw.design.cache.DWCache;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSForbiddenException;

import java.io.File;
import java.util.Date;
import java.util.Map;

public class AWSDW extends XDaoObject {

	public AWSDW() {
		super("repository/dw");
	}

	/**
	 * The file that holds the data window model of a process group in the app, whether or not it
	 * exists yet (the designer checks it before creating a model).
	 */
	@Override
	public File getModelFile(String appId, String id) {
		return super.getModelFile(appId, id);
	}

	public DWModel getInstance(String appId, String id) {

		return loadModel(appId, id, DWModel.class);

	}

	public String create(DWModel dwModel) {

		return store(dwModel);
	}

	public String remove(String id) {

		// The model is looked up only in the cache. An id missing from DWCache returns null
		// without touching storage or writing an audit entry.
		DWModel dwModel = DWCache.getInstance().getModel(id);

		if (dwModel != null) {
			if( ManagedControl.getInstance().isManaged(dwModel)){
				throw new AWSForbiddenException("模型受管，不允许删除");
			}
			try {
				// 删除模型
				if (super.remove(dwModel.getAppId(), dwModel.getId())) {
					return "删除数据窗口模型失败，详情请检查日志";
				}
				// 清除缓存
				DWCache.getInstance().removeModel(id);
			} catch (AWSDataAccessException e) {

				e.printStackTrace(System.err);
				return "删除数据窗口模型失败，详情请检查日志";
			}
			Auditor.log("model", "delete", dwModel.getId() + "/" + dwModel.getTitle(), "删除DW");

		}

		return null;
	}

	public String store(DWModel dwModel) {

		String appId = dwModel.getAppId();

		if( ManagedControl.getInstance().isManaged(dwModel)){

			throw new AWSForbiddenException("模型受管，操作被拒绝");
		}

		//如果是新增
		if ("".equals(dwModel.getId())) {
			// 判断是否存在同名的数据窗口模型
			DWModel model = DWCache.getInstance().getModelByTitle(appId, dwModel.getProcessGroupName());
			if (model != null) {

				return "创建数据窗口模型模型失败，请检查标题是否重复";
			}

			dwModel.setId(dwModel.getProcessGroupId());

		}

		try {

			// 必须设置更新时间

			dwModel.setUpdateTime(UtilDate.datetimeFormat(new Date()));
			// The create time is set once, on the first save, while the update time changes on
			// every save.
			if (dwModel.getCreateTime() == null) {
				dwModel.setCreateTime(UtilDate.datetimeFormat(new Date()));
			}

			super.saveModel(appId, dwModel, DWModel.class);

			DWModel model = getInstance(appId, dwModel.getId());

			model.setAppId(appId);

			// 更新缓存
			DWCache.getInstance().updateModel(model);

		} catch (Exception e) {

			e.printStackTrace(System.err);
			return "创建数据窗口模型模型失败，详情请检查日志";
		}
		return null;

	}
	public String store2(DWModel dwModel) {

		String appId = dwModel.getAppId();


		//如果是新增
		if ("".equals(dwModel.getId())) {
			// 判断是否存在同名的数据窗口模型
			DWModel model = DWCache.getInstance().getModelByTitle(appId, dwModel.getProcessGroupName());
			if (model != null) {

				return "创建数据窗口模型模型失败，请检查标题是否重复";
			}

			dwModel.setId(dwModel.getProcessGroupId());

		}

		try {

			// 必须设置更新时间

			dwModel.setUpdateTime(UtilDate.datetimeFormat(new Date()));
			if (dwModel.getCreateTime() == null) {
				dwModel.setCreateTime(UtilDate.datetimeFormat(new Date()));
			}

			super.saveModel(appId, dwModel, DWModel.class);

			DWModel model = getInstance(appId, dwModel.getId());

			model.setAppId(appId);

			// 更新缓存
			DWCache.getInstance().updateModel(model);

		} catch (Exception e) {

			e.printStackTrace(System.err);
			return "创建数据窗口模型模型失败，详情请检查日志";
		}
		return null;

	}


	public Map<String, DWModel> getInstanceByApp(AppContext app) {

		return super.loadAllByAppId(app, DWModel.class);
	}

}
