/*
 * Stores schedule models as files in each app's repository folder and keeps AWSScheduleCache in
 * step with every write and delete. Both create and store fill a missing id and create time before
 * saving. store also stamps the update time and refuses a model without an app. remove finds the
 * model through the cache, so only cached models can be deleted, while the two getInstance methods
 * read the repository and not the cache.
 */
package com.evvalio.bpms.schedule.dao;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.mvc.dao.XDaoObject;
import com.evvalio.bpms.commons.xmetadata.XDaoUtil;
import com.evvalio.bpms.schedule.cache.AWSScheduleCache;
import com.evvalio.bpms.schedule.model.AWSScheduleModel;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSIllegalArgumentException;

import java.util.Date;
import java.util.Map;

/**
 * The schedule models of the apps, as XML files under "repository/schedule" of each app. Each
 * change is put into AWSScheduleCache.
 */
public class AWSSchedule extends XDaoObject {

	public AWSSchedule() {
		// The repository folder handed to XDaoObject for this kind of model.
		super("repository/schedule");
	}

	/**
	 * Stores a new model: an empty id gets a uuid, the create time is now
	 */
	public void create(AWSScheduleModel model) {
		if (UtilString.isEmpty(model.getId())) {
			model.setId(XDaoUtil.uuid());
		}
		// store applies the same defaults again, so a model created with its own id or create time
		// keeps it.
		if (UtilString.isEmpty(model.getCreateTime())) {
			model.setCreateTime(UtilDate.datetimeFormat(new Date()));
		}
		store(model);
	}

	/**
	 * Stores the model into the repository of its app and puts it into the cache
	 *
	 * @throws AWSIllegalArgumentException if the model names no app
	 */
	public void store(AWSScheduleModel model) {
		if (UtilString.isEmpty(model.getAppId())) {
			throw new AWSIllegalArgumentException("定时任务未指定appId , name = " + model.getName(), "NULL");
		}
		if (UtilString.isEmpty(model.getId())) {
			model.setId(XDaoUtil.uuid());
		}
		String now = UtilDate.datetimeFormat(new Date());
		if (UtilString.isEmpty(model.getCreateTime())) {
			model.setCreateTime(now);
		}
		// The update time is always overwritten while an existing create time is kept, so storing
		// again changes only the update time.
		model.setUpdateTime(now);
		// The model is saved before it is cached, so if saveModel throws, the cache keeps its
		// former entry.
		saveModel(model.getAppId(), model, AWSScheduleModel.class);
		AWSScheduleCache.getInstance().putModel(model);
	}

	/**
	 * Deletes the model of the id (its file and the cache entry); an id that is not in the cache is
	 * ignored
	 */
	public void remove(String id) {
		AWSScheduleModel model = AWSScheduleCache.getInstance().getModel(id);
		if (model != null) {
			// The app id comes from the cached model, so the caller needs only the id.
			super.remove(model.getAppId(), model.getId());
			AWSScheduleCache.getInstance().removeModel(id);
		}
	}

	/**
	 * The model of the app, null if it has none of this id
	 */
	public AWSScheduleModel getInstance(String appId, String id) {
		return loadModel(appId, id, AWSScheduleModel.class);
	}

	/**
	 * All models of the app by id
	 */
	public Map<String, AWSScheduleModel> getInstanceByApp(AppContext app) {
		return loadAllByAppId(app, AWSScheduleModel.class);
	}
}
