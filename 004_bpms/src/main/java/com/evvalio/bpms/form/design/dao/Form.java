/*
 * Persists form models under the "repository/form" resource path through XDaoObject and keeps
 * FormCache in step. store saves the model, reads it back and puts the reloaded model into the
 * cache. remove deletes a form from storage, evicts it, drops its links from process nodes and
 * writes an audit entry. store and remove refuse managed models with AWSForbiddenException, while
 * storeNoCheck skips that check but otherwise does the same as store.
 */
package com.evvalio.bpms.form.design.dao;

import com.evvalio.apps.managed.ManagedControl;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bpmn.modeler.dao.ProcessDesignDaoFactory;
import com.evvalio.bpms.commons.log.auditing.Auditor;
import com.evvalio.bpms.commons.mvc.dao.XDaoObject;
import com.evvalio.bpms.commons.xmetadata.XDaoUtil;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSForbiddenException;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 表单的设计器DAO
 *
 */
public class Form extends XDaoObject {

	public Form() {
		super("repository/form");
	}

	public FormModel getInstance(String appId, String id) {
		return loadModel(appId, id, FormModel.class);
	}

	/**
	 * 创建表单
	 *
	 * @param model 业务模型
	 * @throws AWSDataAccessException
	 */
	public void create(FormModel model) throws AWSDataAccessException {
		// Delegates to store, so creating a form applies the same managed, title and id rules.
		store(model);
	}

	/**
	 * 移除表单
	 *
	 * @param formId 指定表单ID
	 * @throws AWSDataAccessException
	 */
	public void remove(String formId) throws AWSDataAccessException {
		FormModel fm = FormCache.getInstance().getModel(formId);
		// The managed check runs on the cached model before the null check below.
		if (ManagedControl.getInstance().isManaged(fm)) {
			throw new AWSForbiddenException("模型受管，操作被拒绝");
		}
		// An id that is not cached removes nothing and writes no audit entry.
		if (fm != null) {
			super.remove(fm.getAppId(), fm.getId());
			FormCache.getInstance().removeModel(formId);
			
			ProcessDesignDaoFactory.createProcessDef().removeForm(fm.getAppId(), fm.getId());// 处理流程节点的关联表单记录
			
			Auditor.log("model", "delete", fm.getId() + "/" + fm.getTitle(), "删除表单");
		}
	}

	/**
	 * 保存表单
	 *
	 * @param model
	 * @throws AWSDataAccessException
	 */
	public void store(FormModel model) throws AWSDataAccessException {
		if (ManagedControl.getInstance().isManaged(model)) {
			throw new AWSForbiddenException("模型受管，操作被拒绝");
		}
		String appId = model.getAppId();
		// An empty id marks a new form; a duplicate title in the same app is rejected only here,
		// at creation.
		if ("".equals(model.getId())) {
			if (FormCache.getInstance().getModelByTitle(appId, model.getTitle()) != null) {
				throw new AWSDataAccessException("创建表单模型失败，请检查标题是否重复");
			}
			model.setId(XDaoUtil.uuid());
			List<FormItemModel> items = model.getFormItems();
			if (items != null) {
				for (FormItemModel formItemModel : items) {
					// Each item gets a fresh id and the new form's id, so items point at their
					// parent.
					formItemModel.setId(XDaoUtil.uuid());
					formItemModel.setFormId(model.getId());
				}
			}
		}
		// The update time is stamped on every save.
		model.setUpdateTime(UtilDate.datetimeFormat(new Date()));
		saveModel(appId, model, FormModel.class);
		// The cache receives the model read back from storage, not the caller's object, with appId
		// set on it before caching.
		FormModel now = getInstance(appId, model.getId());
		now.setAppId(appId);
		FormCache.getInstance().updateModel(now);
	}
	
	
	/**
	 * 保存表单，不做受管检查
	 *
	 * @param model
	 * @throws AWSDataAccessException
	 */
	public void storeNoCheck(FormModel model) throws AWSDataAccessException {
		String appId = model.getAppId();
		if ("".equals(model.getId())) {
			if (FormCache.getInstance().getModelByTitle(appId, model.getTitle()) != null) {
				throw new AWSDataAccessException("创建表单模型失败，请检查标题是否重复");
			}
			model.setId(XDaoUtil.uuid());
			List<FormItemModel> items = model.getFormItems();
			if (items != null) {
				for (FormItemModel formItemModel : items) {
					formItemModel.setId(XDaoUtil.uuid());
					formItemModel.setFormId(model.getId());
				}
			}
		}
		model.setUpdateTime(UtilDate.datetimeFormat(new Date()));
		saveModel(appId, model, FormModel.class);
		FormModel now = getInstance(appId, model.getId());
		now.setAppId(appId);
		FormCache.getInstance().updateModel(now);
	}

	public Map<String, FormModel> getInstanceByApp(AppContext app) {
		// Returns one app's forms; FormCache.loadOfApp uses this to fill its per-app map.
		return loadAllByAppId(app, FormModel.class);
	}
}
