/*
 * Holds one shared factory, created when the class loads, that returns a new behavior object or
 * context on every call. Behaviors made here are therefore never shared between calls through this
 * factory.
 */
package com.evvalio.bpms.bpmn.engine.core;

import com.evvalio.bpms.bpmn.engine.core.behavior.CallActivityBehavior;
import com.evvalio.bpms.bpmn.engine.core.behavior.ProcessBehavior;
import com.evvalio.bpms.bpmn.engine.core.behavior.SequenceFlowBehavior;
import com.evvalio.bpms.bpmn.engine.core.behavior.ServiceTaskBehavior;
import com.evvalio.bpms.bpmn.engine.core.behavior.TimerCatchEventBehavior;
import com.evvalio.bpms.bpmn.engine.core.context.TaskBehaviorContextImpl;
import com.evvalio.bpms.bpmn.engine.core.delegate.ServiceTaskBehaviorInterface;
import com.evvalio.bpms.bpmn.engine.core.delegate.TaskBehaviorContext;

/**
 * 引擎工厂：创建行为对象与上下文
 */
public final class BPMEngineFactory {

	private static final BPMEngineFactory INSTANCE = new BPMEngineFactory();

	private BPMEngineFactory() {
	}

	public static BPMEngineFactory getInstance() {
		return INSTANCE;
	}

	/** an empty context */
	public TaskBehaviorContext createTaskBehaviorContext() {
		return new TaskBehaviorContextImpl();
	}

	public ProcessBehavior createProcessBehavior() {
		return new ProcessBehavior();
	}

	public SequenceFlowBehavior createSequenceFlowBehavior() {
		return new SequenceFlowBehavior();
	}

	/**
	 * Returned as its interface type, whereas the other creators return the concrete class.
	 */
	public ServiceTaskBehaviorInterface createServiceTaskBehavior() {
		return new ServiceTaskBehavior();
	}

	public CallActivityBehavior createCallActivityBehavior() {
		return new CallActivityBehavior();
	}

	public TimerCatchEventBehavior createIntermediateTimerCatchEventBehavior() {
		return new TimerCatchEventBehavior();
	}
}
