/*
 * Stores, loads and deletes CC models through XDaoObject and keeps CCCache and the connectors in
 * step with each change. store assigns an id, fires a before-change event whose listener checks
 * unique service and identity ids and encrypts secret properties, then saves, reloads the model so
 * its properties come back decrypted, caches it, fires an after-change event that updates
 * DBHandler or republishes web service providers, and audits. remove drops the stored and cached
 * model and fires a delete event for connector teardown. Secrets are AES-encrypted with the model
 * id as password and kept as Base64 inside the JSON properties.
 */
package com.evvalio.bpms.cc.dao;

import com.evvalio.bpms.cc.CCUtil;
import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.connector.db.DBHandler;
import com.evvalio.bpms.cc.connector.ws.WSHandler;
import com.evvalio.bpms.cc.connector.ws.WsdlUtils;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.mvc.dao.XDaoObject;
import com.evvalio.bpms.commons.mvc.model.PlatformXMetaModelBean;
import com.evvalio.bpms.commons.xmetadata.XDaoUtil;
import com.evvalio.bpms.server.ws.WsServer;
import com.evvalio.bpms.util.AES;
import com.evvalio.bpms.util.Base64;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.alibaba.fastjson.JSONObject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class CC extends XDaoObject {

	public static final Charset UTF8 = Charset.forName("UTF-8");
	/**
	 * Change codes passed to DBHandler.onModelChange: update of an existing jdbc model, deletion,
	 * addition.
	 */
	public static final int DAO_CHANGER = 0;

	public static final int DAO_DELETE = 1;

	public static final int DAO_ADD = 2;

	/**
	 * An exception thrown by a listener propagates out of firePropertyChange to the caller of
	 * store or remove.
	 */
	private PropertyChangeSupport modelListener = new PropertyChangeSupport(this);

	private static final String ACTION_SAVE_BEFORE = "beforeChange";

	private static final String ACTION_SAVE_AFTER = "afterChange";

	private static final String ACTION_DELETE_AFTER = "delete";

	/**
	 * Each instance registers its own listener objects, so events fired by one CC reach only its
	 * own listeners.
	 */
	public CC() {
		super("repository/cc");
		modelListener.addPropertyChangeListener(ACTION_SAVE_BEFORE, new SaveBefore());
		modelListener.addPropertyChangeListener(ACTION_SAVE_AFTER, new SaveAfter());

		modelListener.addPropertyChangeListener(ACTION_DELETE_AFTER, new DeleteAfter());

	}

	/**
	 * Whether store() writes an audit record of the save (on by default).
	 */
	private boolean auditSave = true;

	/**
	 * Turns the audit record of store() on or off, for a caller that audits the change itself.
	 */
	public CC auditSave(boolean audit) {
		this.auditSave = audit;
		return this;
	}

	public void create(CCModel model) {
		store(model);
	}

	/**
	 * Goes through the overriding loadModel, so secret fields come back decrypted and appId is
	 * set.
	 */
	public CCModel getInstance(String appId, String id) {
		return loadModel(appId, id, CCModel.class);
	}

	@Override
	protected <T extends PlatformXMetaModelBean> T loadModel(AppContext app, String id, Class<T> jaxbElementClass) {
		T t = super.loadModel(app, id, jaxbElementClass);
		CCModel ccModel = (CCModel) t;
		if ("keystore".equals(ccModel.getType())) {
			String props = decrypt(ccModel.getProperties(), ccModel.getId(), "storepwd");
			ccModel.setProperties(props);
		} else if ("sysidentity".equals(ccModel.getType())) {
			String props = decrypt(ccModel.getProperties(), ccModel.getId(), "ut_pwd", "keypass");
			ccModel.setProperties(props);
		} else if ("jdbc".equals(ccModel.getType())) {
			String props = decrypt(ccModel.getProperties(), ccModel.getId(), "password");
			ccModel.setProperties(props);
		}
		ccModel.setAppId(app.getId());
		return t;
	}

	/**
	 * 创建/更新应用集成
	 */
	public void store(CCModel model) {
		String appId = model.getAppId();
		if (UtilString.isEmpty(appId)) {
			throw new AWSIllegalArgumentException("CC模型未指定appId , name = " + model.getName(), "NULL");
		}
		CCModel old = null;
		// The id must exist before SaveBefore runs, since encryption uses it as password and the
		// duplicate checks compare ids.
		if (UtilString.isEmpty(model.getId())) {
			model.setId(XDaoUtil.uuid());
		} else {
			// The cached copy from before the save decides Create versus Update, supplies the
			// original create time and tells SaveAfter whether a jdbc model is added or changed.
			old = CCCache.getInstance().getModel(model.getId());
		}
		// SaveBefore works on this same object: it may throw to abort before anything is saved,
		// and it replaces the properties with their encrypted form, which the passed model keeps
		// after store returns.
		modelListener.firePropertyChange(ACTION_SAVE_BEFORE, null, model);
		String now = UtilDate.datetimeFormat(new Date());
		// A new model (or one stored before without it) gets its creation time; lists sort by it.
		if (UtilString.isEmpty(model.getCreateTime())) {
			model.setCreateTime(old != null && !UtilString.isEmpty(old.getCreateTime()) ? old.getCreateTime() : now);
		}
		model.setUpdateTime(now);
		saveModel(appId, model, CCModel.class);
		// Reloading yields a copy with decrypted properties for the cache and listeners, since
		// model now holds encrypted ones.
		CCModel ccModel=getInstance(appId, model.getId());
		CCCache.getInstance().putModel(ccModel);
		modelListener.firePropertyChange(ACTION_SAVE_AFTER, old, ccModel);
		if (auditSave) {
			// With no user context, the audit names admin and an empty client IP.
			UserContext me = DispatcherRequest.getUserContext();
			SDK.getLogAPI().audit("SYSTEM", "cc", me == null ? "admin" : me.getUID(), old == null ? "Create" : "Update", ccModel.getId(),
					CCUtil.getModelAudit(ccModel), me == null ? "" : me.getClientIP(), Level.INFO);
		}
	}

	/**
	 * 手工删除
	 */
	public void remove(String id) {
			// An id not in CCCache does nothing; the stored model is removed under the cached
			// model's appId.
			CCModel ccModel = CCCache.getInstance().getModel(id);
			if (ccModel != null) {
				super.remove(ccModel.getAppId(), ccModel.getId());
				CCCache.getInstance().removeModel(id);

				modelListener.firePropertyChange(ACTION_DELETE_AFTER, null, ccModel);
			}
	}

	/**
	 * 查询应用下所有CC
	 */
	public Map<String, CCModel> getInstanceByApp(AppContext app) {
		return loadAllByAppId(app, CCModel.class);
	}

	private class DeleteAfter implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Tears down the connector by type: jdbc notifies DBHandler, providers leave WsServer,
			// ws drops its definition and handler.
			CCModel ccModel = (CCModel) evt.getNewValue();
			if (ccModel.getType().equals("jdbc")) {
				DBHandler.getInstance().onModelChange(ccModel.getId(), DAO_DELETE);
			} else if (ccModel.getType().equals("wsprovider") || ccModel.getType().equals("httpApi")) {
				WsServer.getInstance().unregiest(ccModel);
			} else if (ccModel.getType().equals("ws")) {
				WsdlUtils.removeDefinition(ccModel);
				WSHandler.unregist(ccModel.getId());
			}
		}
	}

	private class SaveBefore implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			CCModel model = (CCModel) evt.getNewValue();
			if (model.getType().equals("wsprovider")) {
				Map<Integer, CCModel> list = CCCache.getInstance().getListByType("wsprovider");
				// With no cached wsprovider list, the save goes on unchecked.
				if (list == null) {
					return;
				}
				for (CCModel ccModel : list.values()) {
					String service = model.getString("serviceId");
					if (service == null || "".equals(service)) {
						throw new AWSIllegalArgumentException("CC模型未指定服务ID");
					}
					// Skipping the model's own id lets an update keep its serviceId; another model
					// with the same serviceId aborts the save.
					if (!ccModel.getId().equals(model.getId())) {
						if (ccModel.getString("serviceId").equals(service)) {
							throw new AWSIllegalArgumentException("CC模型服务ID不允许重复，重复的模型：" + ccModel);
						}
					}
				}
			} else if ("keystore".equals(model.getType())) {
				String props = encrypt(model.getProperties(), model.getId(), "storepwd");
				model.setProperties(props);
			} else if ("sysidentity".equals(model.getType())) {
				String ut = model.getString("ut");
				Map<Integer, CCModel> list = CCCache.getInstance().getListByType("sysidentity");
				if (list != null)
				for (CCModel ccModel : list.values()) {
					// An empty ut skips the check; another cached sysidentity with the same ut
					// aborts the save.
					if (!UtilString.isEmpty(ut) && ut.equals(ccModel.getString("ut"))) {
						if (!model.getId().equals(ccModel.getId())) {
							throw new AWSIllegalArgumentException("身份ID和[" + ccModel + "]重复");
						}
					}
				}
				String props = encrypt(model.getProperties(), model.getId(), "ut_pwd", "keypass");
				model.setProperties(props);
			} else if ("jdbc".equals(model.getType())) {
				String props = encrypt(model.getProperties(), model.getId(), "password");
				model.setProperties(props);
			} else if ("ws".equals(model.getType())) {
				WsdlUtils.removeDefinition(model);
			}
		}
	}

	private class SaveAfter implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// A null old value means the model was not cached before, so jdbc gets DAO_ADD.
			CCModel model = (CCModel) evt.getOldValue();
			CCModel ccModel = (CCModel) evt.getNewValue();
			if (ccModel.getType().equals("jdbc")) {
				DBHandler.getInstance().onModelChange(ccModel.getId(), model == null ? DAO_ADD : DAO_CHANGER);
			} else if (ccModel.getType().equals("wsprovider") || ccModel.getType().equals("httpApi")) {
				// Unregister first, so the provider is republished with the new settings; one
				// switched off stays off.
				WsServer.getInstance().unregiest(ccModel);
				if (CCUtil.isPolicyEffect(ccModel)) {
					WsServer.getInstance().regiest(ccModel);
				}
			}

		}
	}

	/**
	 * Parses the JSON properties and replaces each listed key that has a non-empty value with
	 * Base64 of its AES encryption under pwd; missing or empty keys stay as they are. Any failure
	 * becomes a RuntimeException, which aborts store before saving.
	 */
	private static String encrypt(String properties, String pwd, String... key) {
		JSONObject props = JSONObject.parseObject(properties);
		for (int i = 0; i < key.length; i++) {
			String value = props.getString(key[i]);
			if (!UtilString.isEmpty(value)) {
				try {
					props.put(key[i],
							new String(Base64.encode(AES.encrypt(value.getBytes(UTF8), pwd)),
									UTF8));
				} catch (Exception e) {
					throw new RuntimeException("加密密码字段出错", e);
				}
			}

		}
		return props.toString();
	}

	/**
	 * Reverses encrypt for the listed keys; a value that fails to decrypt is kept as stored, so it
	 * still loads.
	 */
	public static String decrypt(String properties, String pwd, String... key) {
		JSONObject props = JSONObject.parseObject(properties);
		for (int i = 0; i < key.length; i++) {
			String value = props.getString(key[i]);
			if (!UtilString.isEmpty(value)) {
				try {
					props.put(key[i], decrypt(value, pwd));
				} catch (Exception e) {
					props.put(key[i], value);
				}
			}

		}
		return props.toString();
	}

	/**
	 * Tries AES only when the bytes pass the Base64 check; otherwise, and for an empty value,
	 * returns value unchanged.
	 */
	private static String decrypt(String value, String pwd) throws Exception {
		if (!UtilString.isEmpty(value)) {
			byte[] bytes = value.getBytes(UTF8);
			if (Base64.isArrayByteBase64(bytes)) {
				return new String(AES.decrypt(Base64.decode(bytes), pwd), UTF8);
			}
		}
		return value;
	}
}
