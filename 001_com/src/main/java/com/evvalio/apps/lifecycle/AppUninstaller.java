package com.evvalio.apps.lifecycle;

import com.evvalio.apps.AppPlatformConfig;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.lifecycle.event.AppEventBus;
import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.AppContextWrapper;
import com.evvalio.apps.resource.AppDependencyHelper;
import com.evvalio.apps.resource.AppsResource;
import com.evvalio.apps.resource.db.DBScript;
import com.evvalio.exception.AppContainerException;
import com.evvalio.exception.ExceptionUtil;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Uninstalling moves an app to apps/uninstall/ (it can be recovered from there); deleting removes
 * it for good, after running its db/uninstall.sql.
 */
public final class AppUninstaller {

	private AppUninstaller() {
	}

	/**
	 * Stops and uninstalls an app. The platform itself and apps other installed apps depend on
	 * are refused.
	 *
	 * @return app id to "ok" or to why it was not uninstalled
	 */
	public static Map<String, String> uninstall(AppContext app) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		if (app == null) {
			return result;
		}
		String appId = app.getId();
		if (AppsAPIManager.ROOT_APP_ID.equals(appId)) {
			result.put(appId, "平台应用不能卸载");
			return result;
		}
		if (!AppsResource.INSTALL.equals(app.getWarehouse())) {
			result.put(appId, "应用已在卸载列表中");
			return result;
		}
		List<AppContext> dependents = AppDependencyHelper.queryDependencies(app);
		if (!dependents.isEmpty()) {
			StringBuilder names = new StringBuilder();
			for (AppContext d : dependents) {
				names.append(names.length() > 0 ? "," : "").append(d.getName()).append("(").append(d.getId()).append(")");
			}
			result.put(appId, "以下应用依赖该应用，请先卸载：" + names);
			return result;
		}
		boolean active = AppsAPIManager.getInstance().isActive(app);
		try {
			AppsAPIManager.getInstance().stop(app);
			if (!AppEventBus.getInstance().before(app, app.getUninstallListener())) {
				result.put(appId, "卸载被卸载监听器拒绝");
				return result;
			}
			AppArchive.toHistory(app, "uninstall", false);
			File target = new File(AppsResource.getWarehouseDir(AppsResource.UNINSTALL), appId);
			AppArchive.move(new File(app.getPath()), target);
			AppContext moved = AppsResource.appRegister(AppsResource.UNINSTALL, appId);
			AppContextWrapper.createWrapper(moved).setRuntimeState("UNINSTALLED");
			AppEventBus.getInstance().after(moved, moved.getUninstallListener());
			AppsLogger.info(moved, "应用已卸载");
			result.put(appId, "ok");
		} catch (IOException | RuntimeException e) {
			AppsLogger.err(app, "卸载失败", "检查错误日志", e);
			result.put(appId, ExceptionUtil.getMessage(e));
		} finally {
			// a running app that stays installed, its folder not moved, runs again
			if (active && AppsResource.INSTALL.equals(app.getWarehouse()) && new File(app.getPath()).isDirectory()) {
				AppsAPIManager.getInstance().start(app);
			}
		}
		return result;
	}

	/**
	 * Moves an uninstalled app back to apps/install/; it is READY afterwards.
	 */
	public static void recovery(AppContext app) throws AppContainerException {
		if (!AppsResource.UNINSTALL.equals(app.getWarehouse())) {
			throw new AppContainerException("App[" + app.getId() + "] is not uninstalled", app);
		}
		File target = new File(AppsResource.getWarehouseDir(AppsResource.INSTALL), app.getId());
		if (target.exists()) {
			throw new AppContainerException("App[" + app.getId() + "] is installed again", app);
		}
		try {
			AppArchive.move(new File(app.getPath()), target);
		} catch (IOException e) {
			throw new AppContainerException(e, app);
		}
		AppContext recovered = AppsResource.appRegister(AppsResource.INSTALL, app.getId());
		AppContextWrapper.createWrapper(recovered).setRuntimeState("READY");
		AppsLogger.info(recovered, "应用已从卸载列表还原");
	}

	/**
	 * Deletes an uninstalled app for good: runs its db/uninstall.sql and removes its folder.
	 */
	public static void physicalDelete(AppContext app) throws AppContainerException {
		if (!AppsResource.UNINSTALL.equals(app.getWarehouse())) {
			throw new AppContainerException("App[" + app.getId() + "] must be uninstalled before it is deleted", app);
		}
		try {
			DBScript.getInstance().execute(DBScript.getInstance().getUninstallStatement(app));
			AppArchive.delete(new File(app.getPath()));
		} catch (IOException e) {
			throw new AppContainerException(e, app);
		}
		AppsResource.appUnregister(app.getId());
		AppPlatformConfig.removeAppPermissions(app.getId());
		AppsLogger.clearLogs(app.getId());
	}
}
