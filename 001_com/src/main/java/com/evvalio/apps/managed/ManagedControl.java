/*
 * Decides whether a managed model is locked on this server by comparing this server's developer id
 * with the developer id of the model's app, which it looks up through the apps API. The three
 * isManaged overloads differ only in model type, and each passes the model's own managed flag and
 * app id to the private check. interceptor turns a locked model into an AWSForbiddenException so
 * callers can stop the change.
 */
package com.evvalio.apps.managed;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.commons.dictionary.model.DictModel;
import com.evvalio.bpms.commons.mvc.model.PlatformXMetaModelBean;
import com.evvalio.bpms.server.DeveloperKey;
import com.evvalio.exception.AWSForbiddenException;

/**
 * Managed models: a model marked managed may only be changed on a server of the developer of its
 * app (the developer id of the app's manifest equals the developer id of this server's licence).
 * Elsewhere changes to it are refused.
 */
public final class ManagedControl {

	/**
	 * Created eagerly; the class keeps no state, so every caller shares this one object.
	 */
	private static final ManagedControl INSTANCE = new ManagedControl();

	private ManagedControl() {
	}

	public static ManagedControl getInstance() {
		return INSTANCE;
	}

	/**
	 * Whether this server may change the managed models of the app (and their managed flag).
	 */
	public boolean isManagedChange(String appId) {
		AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
		// An app id unknown to the container counts as not changeable here, so managed models of
		// such apps stay locked.
		if (app == null) {
			return false;
		}
		String developerId = DeveloperKey.getDeveloperId();
		// A server with no developer id, or an empty one, never matches, even an app whose
		// developer id is empty.
		return developerId != null && developerId.length() > 0 && developerId.equals(app.getDeveloperId());
	}

	private boolean isManaged(boolean managed, String appId) {
		return managed && !isManagedChange(appId);
	}

	/**
	 * Whether the model is managed and may not be changed here.
	 */
	public boolean isManaged(PlatformXMetaModelBean model) {
		return model != null && isManaged(model.isManaged(), model.getAppId());
	}

	public boolean isManaged(ProcessDefinition model) {
		return model != null && isManaged(model.isManaged(), model.getAppId());
	}

	public boolean isManaged(DictModel model) {
		return model != null && isManaged(model.isManaged(), model.getAppId());
	}

	/**
	 * Refuses a change of a managed model.
	 *
	 * @throws AWSForbiddenException if the model may not be changed here
	 */
	public void interceptor(PlatformXMetaModelBean model) {
		if (isManaged(model)) {
			throw new AWSForbiddenException("模型受管，操作被拒绝");
		}
	}
}
