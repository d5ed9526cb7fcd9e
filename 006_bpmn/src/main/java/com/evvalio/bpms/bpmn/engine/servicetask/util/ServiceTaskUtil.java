/*
 * Looks up a service task in a cached process definition, works out the connection it calls from
 * the task's JSON setting, and finds that connection's app icon. getCC and getIconOfCC both build
 * on getServiceTask, and every failed step returns null instead of throwing.
 */
package com.evvalio.bpms.bpmn.engine.servicetask.util;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessNode;
import com.evvalio.bpms.bpmn.engine.model.def.ServiceTaskModel;
import com.evvalio.bpms.bpmn.engine.servicetask.soap.SoapService;
import com.evvalio.bpms.bpmn.modeler.designer.properties.service.ServiceRegister;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 服务任务工具
 */
public final class ServiceTaskUtil {

	private ServiceTaskUtil() {
	}

	/**
	 * The connection (CC) a service task of a process definition calls: the "id" of its service
	 * setting when the service type is not the plain delegate class; null otherwise.
	 */
	public static CCModel getCC(String processDefId, String activityDefId) {
		ServiceTaskModel task = getServiceTask(processDefId, activityDefId);
		if (task == null || UtilString.isEmpty(task.getOptSetting())) {
			return null;
		}
		JSONObject setting;
		try {
			// Malformed setting text is treated as no connection rather than as an error.
			setting = JSONObject.parseObject(task.getOptSetting());
		} catch (RuntimeException e) {
			return null;
		}
		// The default type runs a plain delegate class, so its "id" is not read as a connection
		// id.
		if (setting == null || ServiceRegister.ID_DEFAULT.equals(setting.getString("typeId"))) {
			return null;
		}
		String ccId = setting.getString("id");
		// The cache lookup can still give null for an id that names no connection.
		return UtilString.isEmpty(ccId) ? null : CCCache.getInstance().getModel(ccId);
	}

	/**
	 * The service task of that id in a process definition, or null.
	 */
	public static ServiceTaskModel getServiceTask(String processDefId, String activityDefId) {
		ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processDefId);
		if (pd == null) {
			return null;
		}
		ProcessNode node = pd.findProcessNode(activityDefId);
		// A node of another kind under that id counts as not found.
		return node instanceof ServiceTaskModel ? (ServiceTaskModel) node : null;
	}

	/**
	 * The 64-pixel icon (PNG) of the connection a service task calls: the icon64.png of the app
	 * that holds the connection, else that of the SOAP connector app for SOAP services; null when
	 * the task calls no connection or no icon exists (the caller keeps its default icon). The
	 * caller closes the stream.
	 */
	public static InputStream getIconOfCC(String processDefId, String activityDefId) {
		CCModel cc = getCC(processDefId, activityDefId);
		if (cc == null) {
			return null;
		}
		InputStream is = appIcon(cc.getAppId());
		// Only connections of type soap, in any letter case, fall back to the connector app's
		// icon. Other types with no app icon return null.
		if (is == null && "soap".equalsIgnoreCase(cc.getType())) {
			is = appIcon(SoapService.SOAP_APP_ID);
		}
		return is;
	}

	private static InputStream appIcon(String appId) {
		if (UtilString.isEmpty(appId)) {
			return null;
		}
		// The resource path is tried first without and then with a leading slash, and only an
		// existing regular file is opened.
		File f = new File(AppsAPIManager.getInstance().getResourceRealpath(appId, "icon64.png"));
		if (!f.isFile()) {
			f = new File(AppsAPIManager.getInstance().getResourceRealpath(appId, "/icon64.png"));
		}
		if (!f.isFile()) {
			return null;
		}
		try {
			// FileNotFoundException is an IOException, so a file removed after the check also
			// yields null.
			return new FileInputStream(f);
		} catch (IOException e) {
			return null;
		}
	}
}
