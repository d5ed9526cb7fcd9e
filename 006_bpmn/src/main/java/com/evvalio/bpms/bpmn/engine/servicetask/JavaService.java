/*
 * Runs a service task of the Java service type. It parses the task's option JSON, finds the
 * connection named by its id, creates the HelperService class that the connection names within its
 * app, passes it the configData values and returns the result of that service's execute.
 */
package com.evvalio.bpms.bpmn.engine.servicetask;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ValueListener;
import com.evvalio.bpms.bpmn.engine.model.def.ServiceTaskModel;
import com.evvalio.bpms.bpmn.modeler.designer.properties.service.ServiceRegister;
import com.evvalio.bpms.bpmn.modeler.designer.properties.service.ServiceTypeModel;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.exception.AWSException;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 编排服务类型的执行：按服务任务设置的连接（CC）装载其HelperService，代入设置值后执行
 */
public class JavaService implements ServiceDelegate {

	public boolean execute(ProcessExecutionContext ctx) throws Exception {
		// Any other process element is refused before the settings are parsed.
		if (!(ctx.getProcessElement() instanceof ServiceTaskModel)) {
			throw new AWSException("JavaService runs on a service task only");
		}
		JSONObject setting = JSONObject.parseObject(((ServiceTaskModel) ctx.getProcessElement()).getOptSetting());
		// A missing setting or a missing id leaves ccId null, which leads to the same not-found
		// error as an unknown id.
		String ccId = setting == null ? null : setting.getString("id");
		CCModel cc = ccId == null ? null : CCCache.getInstance().getModel(ccId);
		if (cc == null) {
			throw new AWSException("service connection not found [" + ccId + "]");
		}
		// The named class must be a HelperService, or the cast fails.
		HelperService service = (HelperService) ClassReflect.getInstance(cc.optString("className"), null, null, cc.getAppId());
		Map<String, String> values = new HashMap<String, String>();
		// setting is non-null here, because finding a connection required an id taken from it.
		// Each configData value is read as a string, so 5 becomes "5".
		JSONObject configData = setting.getJSONObject("configData");
		if (configData != null) {
			for (String key : configData.keySet()) {
				values.put(key, configData.getString(key));
			}
		}
		service.setConfigValues(values);
		return service.execute(ctx);
	}

	/**
	 * The description of the service type this class runs.
	 */
	public String getDescription() {
		ServiceTypeModel type = ServiceRegister.getTypeMode(ServiceRegister.ID_JAVA);
		// Uses the class name when the Java type is not registered.
		return type == null ? getClass().getName() : type.getDiscription();
	}

	public String getProvider() {
		return ValueListener.providerOf(getClass());
	}

	public String getVersion() {
		return ValueListener.versionOf(getClass());
	}
}
