/*
 * When an app ships a repository/dictionary folder, this step calls the dictionary app's ASLP
 * service installDictPackage. The call passes the app id, the folder path, the caller's uid and
 * any extra parameters. The required flag decides whether a missing dictionary app or a refused
 * call fails the installation or is only logged.
 */
package com.evvalio.apps.lifecycle.install;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * An install step: hands the dictionary data an app ships (repository/dictionary/) to the
 * dictionary app, which stores it.
 */
public class InstallDictPackage {

	private static final String DICT_APP = "com.evvalio.apps.dict";

	private final String title;
	private final boolean required;

	/**
	 * @param title the step's name in the app log
	 * @param required whether a failure of the step fails the installation
	 */
	public InstallDictPackage(String title, boolean required) {
		this.title = title;
		this.required = required;
	}

	/**
	 * @param me who runs the step, or null for the server
	 * @param params further values for the dictionary app, or null
	 * @param step the number of the step in the installation, -1 when run alone
	 * @return whether the step succeeded (or may be skipped)
	 */
	public boolean execute(AppContext app, UserContext me, Map<String, Object> params, int step) {
		File dir = new File(app.getPath(), "repository/dictionary");
		// An app without a dictionary folder has nothing to install, and the step succeeds.
		if (!dir.isDirectory()) {
			return true;
		}
		// Step 3 with the title Dictionary is logged as "3.Dictionary"; step -1 shows the title
		// alone.
		String label = (step >= 0 ? step + "." : "") + title;
		AppsAPIManager api = AppsAPIManager.getInstance();
		if (!api.isActive(DICT_APP)) {
			String msg = label + "[失败]，原因是字典应用[" + DICT_APP + "]未启动";
			if (required) {
				AppsLogger.err(app, msg);
				return false;
			}
			AppsLogger.warn(app, msg);
			return true;
		}
		// appId, path and uid are put after the caller's params, so they replace caller values
		// under the same keys.
		Map<String, Object> call = new HashMap<String, Object>();
		if (params != null) {
			call.putAll(params);
		}
		call.put("appId", app.getId());
		call.put("path", dir.getPath());
		if (me != null) {
			call.put("uid", me.getUID());
		}
		ResponseObject ro = api.callASLP(app, "aslp://" + DICT_APP + "/installDictPackage", call);
		if (ro.isOk()) {
			AppsLogger.info(app, label + "[成功]");
			return true;
		}
		AppsLogger.err(app, label + "[失败]" + ro.getMsg());
		// A refused call fails the step only when it is required.
		return !required;
	}
}
