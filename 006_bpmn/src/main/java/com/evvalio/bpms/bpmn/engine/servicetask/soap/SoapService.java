/*
 * Runs a SOAP service task. It reads the connection id from the task's JSON setting and hands it,
 * with the context, to an engine class created by reflection from the connector app. The result of
 * that engine's no-argument execute decides whether the process goes on.
 */
package com.evvalio.bpms.bpmn.engine.servicetask.soap;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ValueListener;
import com.evvalio.bpms.bpmn.engine.model.def.ServiceTaskModel;
import com.evvalio.bpms.bpmn.engine.servicetask.ServiceDelegate;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.exception.AWSException;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;

/**
 * WEB服务类型的执行：由SOAP连接应用中的SoapEngine调用服务任务设置的SOAP连接（CC）
 *
 * The SOAP engine ships with the SOAP connector app, so it is loaded through that app; the app
 * must be installed and active.
 */
public class SoapService implements ServiceDelegate {

	/** the app that carries the SOAP engine */
	public static final String SOAP_APP_ID = "com.evvalio.apps.cc.connector.soap";

	private static final String ENGINE_CLASS = "com.evvalio.bpms.bpmn.engine.servicetask.soap.SoapEngine";

	public boolean execute(ProcessExecutionContext ctx) throws Exception {
		if (!(ctx.getProcessElement() instanceof ServiceTaskModel)) {
			throw new AWSException("SoapService runs on a service task only");
		}
		// The setting is the task's JSON text, and its "id" names the SOAP connection. A missing
		// setting or id stops with AWSException before anything is loaded.
		JSONObject setting = JSONObject.parseObject(((ServiceTaskModel) ctx.getProcessElement()).getOptSetting());
		String ccId = setting == null ? null : setting.getString("id");
		if (ccId == null) {
			throw new AWSException("the service task sets no SOAP connection");
		}
		Object engine = ClassReflect.getInstance(ENGINE_CLASS, new Class<?>[] { String.class, ProcessExecutionContext.class }, new Object[] { ccId, ctx }, SOAP_APP_ID);
		try {
			// Only a Boolean true counts as success; false, null or any other return halts the
			// process at the task.
			return Boolean.TRUE.equals(engine.getClass().getMethod("execute").invoke(engine));
		} catch (InvocationTargetException e) {
			// Unwrapping rethrows the engine's own exception. A thrown Error is wrapped in
			// AWSException to fit the throws clause.
			Throwable t = e.getTargetException();
			throw t instanceof Exception ? (Exception) t : new AWSException(t);
		}
	}

	public String getDescription() {
		return getClass().getName();
	}

	public String getProvider() {
		return ValueListener.providerOf(getClass());
	}

	public String getVersion() {
		return ValueListener.versionOf(getClass());
	}
}
