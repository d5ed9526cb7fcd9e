package com.evvalio.bpms.commons.at;

import java.util.Map;

import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

/**
 * Builds the expression contexts of the engine and the forms.
 */
public final class AtEngineHelper {

	private static final AtEngineHelper INSTANCE = new AtEngineHelper();

	private AtEngineHelper() {
	}

	public static AtEngineHelper getInstance() {
		return INSTANCE;
	}

	/**
	 * The context of an operator within a process instance and a task; every argument may be
	 * null. Without a process instance, the one of the task is taken. The macro libraries go into
	 * the context's extra values.
	 */
	public ExpressionContext processInst2Context(UserContext me, ProcessInstance processInst, TaskInstance taskInst, Map<String, Object> macroLibraries) {
		ExpressionContextImpl ec = new ExpressionContextImpl();
		ec.setUserContext(me);
		if (processInst == null && taskInst != null && !UtilString.isEmpty(taskInst.getProcessInstId())) {
			processInst = SDK.getProcessAPI().getInstanceById(taskInst.getProcessInstId());
		}
		ec.setProcessInstance(processInst);
		ec.setTaskInstance(taskInst);
		if (processInst != null && !UtilString.isEmpty(processInst.getProcessDefId())) {
			ec.setProcessDefinition(ProcessDefCache.getInstance().getModel(processInst.getProcessDefId()));
		}
		if (macroLibraries != null) {
			ec.getExtParam().putAll(macroLibraries);
		}
		return ec;
	}
}
