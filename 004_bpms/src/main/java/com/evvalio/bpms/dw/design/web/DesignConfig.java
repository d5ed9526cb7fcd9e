/*
 * Base class for the data-window designer helpers. The constructor records the user and app, then
 * loads the cached data-window model for the process group. A ConfigUtil over that model is built
 * lazily on first use and then shared by every later call on the same instance. Subclasses call
 * the boolean overload before any edit so that writes to managed models are refused, and call the
 * plain overload for reads.
 */
package com.evvalio.bpms.dw.design.web;

import com.evvalio.apps.managed.ManagedControl;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.security.logging.AuditLogger;
import com.evvalio.bpms.commons.security.logging.model.AuditObj;
import com.evvalio.bpms.commons.security.logging.model.Catalog;
import com.evvalio.bpms.commons.security.logging.model.Channel;
import com.evvalio.bpms.dw.design.cache.DWCache;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.exec.config.ConfigUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.exception.AWSForbiddenException;

/**
 * 数据窗配置信息，设计器辅助对象
 */
public abstract class DesignConfig extends ActionWeb {

	/**
	 * Stays null when the constructor receives a blank process group id, because setConfigField
	 * returns before looking it up.
	 */
	protected DWModel dwModel;
	/**
	 * Kept privately so the lazily built ConfigUtil is created for the same user that was passed
	 * to the superclass.
	 */
	private UserContext _user;
	protected String processGroupName = "";
	protected String processGroupId = "";
	protected AuditLogger logger = AuditLogger.getLogger(Channel.SYSTEM, Catalog.MODEL, AuditObj.MODEL_UVW);
	
	protected String appId; 
	
	/**
	 * Created on first request. If construction throws, it stays null, and the next call tries
	 * again.
	 */
	protected ConfigUtil configUtil = null;

	public DesignConfig(UserContext user, String appId, String processGroupName, String processGroupId) {
		super(user);
		_user = user;
		this.appId = appId;
		// Runs before the process group fields are assigned, so it must work from its arguments. A
		// null processGroupId throws a NullPointerException at trim.
		setConfigField(appId, processGroupId);
		this.processGroupName = processGroupName;
		this.processGroupId = processGroupId;
	}

	/**
	 * A blank or whitespace-only id leaves dwModel as it was and skips the cache lookup.
	 */
	public void setConfigField(String appId, String processGroupId) {
		if (processGroupId.trim().length() == 0) {
			return;
		}
		dwModel = DWCache.getInstance().getModel(appId, processGroupId);
	}

	protected ConfigUtil getConfigUtil() {
		if (configUtil == null) {
			try {
				configUtil = new ConfigUtil(_user, dwModel);
			} catch (Exception e) {
				// The failure is only printed, so callers may get null back from this method.
				e.printStackTrace();
			}
		}
		return configUtil;
	}
	
	/**
	 * 是受管模型，操作会被拒绝
	 */
	protected ConfigUtil getConfigUtil(boolean isManaged) {
		if (configUtil == null) {
			try {
				configUtil = new ConfigUtil(_user, dwModel);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// With no model loaded, the check is skipped and the util is returned.
		if (dwModel != null  && ManagedControl.getInstance().isManaged(dwModel)) {
			throw new AWSForbiddenException("模型受管，操作被拒绝");
		}
		return configUtil;
	}

}
