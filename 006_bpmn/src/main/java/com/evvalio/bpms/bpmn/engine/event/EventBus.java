/*
 * Finds the listener classes that a process definition and its current activity register for a
 * named event. Each class is turned into an object for the process's app, checked for the expected
 * type, and run. Execute events run every listener, while interrupt events stop at the first one
 * that returns false. The create* methods instead return a single listener object for the caller
 * to use. Form variants first put the form context into the task context, where listeners read it;
 * the one shared instance keeps no state of its own.
 */
package com.evvalio.bpms.bpmn.engine.event;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bpmn.engine.core.delegate.TaskBehaviorContext;
import com.evvalio.bpms.bpmn.engine.event.impl.ExecuteHandler;
import com.evvalio.bpms.bpmn.engine.event.impl.InterruptHandler;
import com.evvalio.bpms.bpmn.engine.event.impl.ValueHandler;
import com.evvalio.bpms.bpmn.engine.listener.ExcelTransformListener;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListenerInterface;
import com.evvalio.bpms.bpmn.engine.listener.FormGridFilterListener;
import com.evvalio.bpms.bpmn.engine.listener.FormToolbarBuilderListener;
import com.evvalio.bpms.bpmn.engine.listener.InterruptListenerInterface;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.ListenerModel;
import com.evvalio.bpms.form.engine.FormEngineContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.BPMNError;

/**
 * 流程事件总线：按事件名称执行流程、活动上登记的监听类
 *
 * An event runs the listener the current activity registers for it and the one the process
 * registers: a process listener of a form event is registered as "PROCESS_" + event (e.g.
 * PROCESS_FORM_BEFORE_LOAD), the process events (PROCESS_*) under their own name. A BPMNError
 * thrown by a listener reaches the caller unchanged; other failures become an AWSException.
 */
public final class EventBus {

	/**
	 * The only instance: the private constructor stops others, and no field holds per-call state.
	 */
	private static final EventBus INSTANCE = new EventBus();

	private EventBus() {
	}

	public static EventBus getInstance() {
		return INSTANCE;
	}

	/**
	 * Runs the execute listeners of the event.
	 */
	public void handlerExecuteEvent(TaskBehaviorContext ctx, String eventName) {
		// Listeners run in the order listeners() returns them: the process's, then the activity's.
		for (ListenerModel listener : listeners(ctx, eventName)) {
			Object o = ExecuteHandler.create(eventName).getBeans(listener.getClazz(), app(ctx));
			// The type is checked before the call, so a wrongly registered class fails with its
			// own name and the interface it lacks, not with a ClassCastException.
			if (!(o instanceof ExecuteListenerInterface)) {
				throw new AWSException("EventHandler[" + eventName + "] [" + listener.getClazz() + "] must implement " + ExecuteListenerInterface.class.getName());
			}
			try {
				((ExecuteListenerInterface) o).execute(ctx);
			} catch (BPMNError e) {
				// BPMNError and AWSException pass through unchanged, so they keep their type.
				// Anything else is wrapped with the event and class name, and the original becomes
				// the cause.
				throw e;
			} catch (AWSException e) {
				throw e;
			} catch (Exception e) {
				throw new AWSException("EventHandler[" + eventName + "] [" + listener.getClazz() + "] failed: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Runs the interrupt listeners of the event; false as soon as one refuses, true when all
	 * agree or none is registered.
	 */
	public boolean handlerInterruptEvent(TaskBehaviorContext ctx, String eventName) {
		for (ListenerModel listener : listeners(ctx, eventName)) {
			Object o = InterruptHandler.create(eventName).getBeans(listener.getClazz(), app(ctx));
			if (!(o instanceof InterruptListenerInterface)) {
				throw new AWSException("EventHandler[" + eventName + "] [" + listener.getClazz() + "] must implement " + InterruptListenerInterface.class.getName());
			}
			try {
				// The first false ends the loop, so later listeners do not run, e.g. the
				// activity's listener after the process's listener refuses.
				if (!((InterruptListenerInterface) o).execute(ctx)) {
					return false;
				}
			} catch (BPMNError e) {
				throw e;
			} catch (AWSException e) {
				throw e;
			} catch (Exception e) {
				throw new AWSException("EventHandler[" + eventName + "] [" + listener.getClazz() + "] failed: " + e.getMessage(), e);
			}
		}
		return true;
	}

	/**
	 * Runs the execute listeners of a form event; the form's context is in the parameter
	 * "$FORMENGINECONTEXT".
	 */
	public void handlerFormExecuteEvent(TaskBehaviorContext ctx, FormEngineContext formContext, String eventName) {
		// The context stays in ctx after the call. The shown code never removes it, so a later
		// event on the same ctx sees it unless it is set again.
		ctx.setParameter("$FORMENGINECONTEXT", formContext);
		handlerExecuteEvent(ctx, eventName);
	}

	/**
	 * Runs the interrupt listeners of a form event; false when one refuses.
	 */
	public boolean handlerFormInterruptEvent(TaskBehaviorContext ctx, FormEngineContext formContext, String eventName) {
		ctx.setParameter("$FORMENGINECONTEXT", formContext);
		return handlerInterruptEvent(ctx, eventName);
	}

	/**
	 * The toolbar builder the user task registers (FORM_TOOLBAR_BUILD), or null.
	 */
	public FormToolbarBuilderListener createFormToolbarBuilder(TaskBehaviorContext ctx, UserTaskModel userTaskModel) {
		// Only the user task is asked; unlike the grid filter, there is no process-level fallback.
		ListenerModel listener = userTaskModel == null ? null : userTaskModel.getExecutionListener("FORM_TOOLBAR_BUILD");
		return (FormToolbarBuilderListener) create(ctx, listener, "FORM_TOOLBAR_BUILD", FormToolbarBuilderListener.class);
	}

	/**
	 * The grid filter of the task (FORM_GRID_FILTER), else of the process
	 * (PROCESS_FORM_GRID_FILTER), or null.
	 */
	public FormGridFilterListener createFormGridFilter(TaskBehaviorContext ctx, FormEngineContext formContext) {
		ctx.setParameter("$FORMENGINECONTEXT", formContext);
		ListenerModel listener = activityListener(ctx, "FORM_GRID_FILTER");
		String eventName = "FORM_GRID_FILTER";
		// The event name changes with the lookup so the ValueHandler is created for the name the
		// listener was found under, e.g. "PROCESS_FORM_GRID_FILTER" when only the process
		// registers one.
		if (listener == null && ctx.getProcessDef() != null) {
			listener = ctx.getProcessDef().getExecutionListener("PROCESS_FORM_GRID_FILTER");
			eventName = "PROCESS_FORM_GRID_FILTER";
		}
		return (FormGridFilterListener) create(ctx, listener, eventName, FormGridFilterListener.class);
	}

	/**
	 * The Excel transform the task registers (FORM_GRID_EXCEL_TRANSFORM), or null.
	 */
	public ExcelTransformListener createExcelTransform(TaskBehaviorContext ctx, FormEngineContext formContext) {
		ctx.setParameter("$FORMENGINECONTEXT", formContext);
		// Looked up on the current activity only; when no activity is found, null is returned.
		return (ExcelTransformListener) create(ctx, activityListener(ctx, "FORM_GRID_EXCEL_TRANSFORM"), "FORM_GRID_EXCEL_TRANSFORM", ExcelTransformListener.class);
	}

	private Object create(TaskBehaviorContext ctx, ListenerModel listener, String eventName, Class<?> type) {
		// No registration, or one with an empty class name, means no listener rather than an
		// error.
		if (listener == null || UtilString.isEmpty(listener.getClazz())) {
			return null;
		}
		Object o = ValueHandler.create(eventName).getBeans(listener.getClazz(), app(ctx));
		// isInstance is false for null, so a null result from getBeans ends in the same exception.
		if (!type.isInstance(o)) {
			throw new AWSException("EventHandler[" + eventName + "] [" + listener.getClazz() + "] must extend " + type.getName());
		}
		return o;
	}

	/**
	 * The listeners of the event: the process one first, then the activity one.
	 */
	private java.util.List<ListenerModel> listeners(TaskBehaviorContext ctx, String eventName) {
		java.util.List<ListenerModel> list = new java.util.ArrayList<ListenerModel>();
		ProcessDefinition pd = ctx.getProcessDef();
		if (pd != null) {
			// Example: "FORM_BEFORE_LOAD" looks up "PROCESS_FORM_BEFORE_LOAD" on the process, then
			// "FORM_BEFORE_LOAD" on the activity. A name that already starts with "PROCESS_" is
			// looked up as is.
			ListenerModel l = pd.getExecutionListener(eventName.startsWith("PROCESS_") ? eventName : "PROCESS_" + eventName);
			if (l != null && !UtilString.isEmpty(l.getClazz())) {
				list.add(l);
			}
		}
		// Process events skip the activity lookup, so they run at most one listener.
		if (!eventName.startsWith("PROCESS_")) {
			ListenerModel l = activityListener(ctx, eventName);
			if (l != null && !UtilString.isEmpty(l.getClazz())) {
				list.add(l);
			}
		}
		return list;
	}

	private ListenerModel activityListener(TaskBehaviorContext ctx, String eventName) {
		ActivityModel activity = null;
		// The element being executed is used when it is an activity. Otherwise the activity is
		// looked up among the definition's tasks by the task instance's activity definition id.
		if (ctx.getProcessElement() instanceof ActivityModel) {
			activity = (ActivityModel) ctx.getProcessElement();
		} else if (ctx.getProcessDef() != null && ctx.getTaskInstance() != null) {
			activity = ctx.getProcessDef().getTasks().get(ctx.getTaskInstance().getActivityDefId());
		}
		return activity == null ? null : activity.getExecutionListener(eventName);
	}

	private AppContext app(TaskBehaviorContext ctx) {
		// With no process definition, the bean lookup gets a null app context.
		return ctx.getProcessDef() == null ? null : AppsAPIManager.getInstance().getAppContext(ctx.getProcessDef().getAppId());
	}
}
