/*
 * Runs service tasks and script tasks. run creates the recording task and calls runTask. execute
 * finds an existing service task, runs it through runTask and leaves the node on success. runTask
 * resolves the delegate, invokes it, and marks the task complete or error, restoring the context's
 * previous task in every case. runScript evaluates a decoded JavaScript script with the context
 * bound as "ctx".
 */
package com.evvalio.bpms.bpmn.engine.core.behavior;

import com.evvalio.bpms.bpmn.engine.core.BehaviorController;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionTrack;
import com.evvalio.bpms.bpmn.engine.core.delegate.ServiceTaskBehaviorInterface;
import com.evvalio.bpms.bpmn.engine.core.delegate.TaskBehaviorContext;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.ScriptTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ServiceTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.TaskInstanceModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.bpmn.engine.servicetask.ServiceDelegate;
import com.evvalio.bpms.bpmn.modeler.designer.properties.service.ServiceRegister;
import com.evvalio.bpms.bpmn.modeler.util.Base64Util;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.BPMNError;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * 服务任务与脚本任务的行为
 *
 * A service task runs its service (its setting's typeId: "delegateService" a ServiceDelegate
 * class of the process's app, else the executor class the service type registers) while a task
 * of type "serviceTask" records the run. A script task runs its JavaScript with the run's
 * context as "ctx".
 */
public class ServiceTaskBehavior implements ServiceTaskBehaviorInterface {

	/**
	 * Runs a service task the engine reached; true when the process may leave it.
	 */
	public boolean run(TaskBehaviorContext ctx, ServiceTaskModel serviceTask) {
		// Every call creates a new recording task, even when the same node runs again.
		TaskInstanceModel t = UserTaskBehavior.newTask(ctx, serviceTask, "serviceTask", ctx.getProcessInstance().getTitle(), 1, 1);
		ProcessRuntimeDaoFactory.createTaskInstance().insert(t);
		List<TaskInstance> created = new ArrayList<TaskInstance>();
		created.add(t);
		ctx.trackBehaviorResult(created, "[create]");
		// run does not leave the node; its caller decides on the returned value.
		return runTask(ctx, serviceTask, t);
	}

	public boolean execute(TaskBehaviorContext ctx) {
		TaskInstance t = ctx.getTaskInstance();
		if (t == null) {
			List<ProcessExecutionTrack> tracks = ctx.getProcessExecutionTracks();
			// With no task in the context, the newest "[create]" track is searched, and the last
			// TaskInstance in its list is used.
			for (int i = tracks.size() - 1; i >= 0 && t == null; i--) {
				if (tracks.get(i).getDescription().startsWith("[create]")) {
					for (Object o : tracks.get(i).getObjectList()) {
						if (o instanceof TaskInstance) {
							t = (TaskInstance) o;
						}
					}
				}
			}
		}
		if (t == null || !(ctx.getProcessDef().findProcessNode(t.getActivityDefId()) instanceof ServiceTaskModel)) {
			throw new AWSException("no service task to run");
		}
		ServiceTaskModel serviceTask = (ServiceTaskModel) ctx.getProcessDef().findProcessNode(t.getActivityDefId());
		// The found node becomes the context's element before running, so the delegate and leave
		// see the service task.
		ctx.setProcessElement(serviceTask);
		if (runTask(ctx, serviceTask, (TaskInstanceModel) t)) {
			BehaviorController.getInstance().leave(ctx, serviceTask);
			return true;
		}
		return false;
	}

	private boolean runTask(TaskBehaviorContext ctx, ServiceTaskModel serviceTask, TaskInstanceModel t) {
		TaskInstance previous = ctx.getTaskInstance();
		// The delegate sees the recording task as the context's task; the finally block puts the
		// previous one back.
		ctx.setTaskInstance(t);
		try {
			// A false answer leaves the task in error and returns false, so the process stays on
			// the node.
			if (!delegate(ctx, serviceTask).execute(ctx)) {
				fail(t, "the service answered false");
				return false;
			}
			complete(ctx, t, serviceTask);
			return true;
		} catch (BPMNError e) {
			fail(t, "BPMNError " + e.getMessage());
			// A BPMNError is recorded on the task and still propagates to the caller. Any other
			// exception is recorded, tracked as "[error]" and turned into false.
			throw e;
		} catch (Exception e) {
			fail(t, e.toString());
			ctx.trackBehaviorResult(null, "[error]");
			return false;
		} finally {
			ctx.setTaskInstance(previous);
		}
	}

	private ServiceDelegate delegate(TaskBehaviorContext ctx, ServiceTaskModel serviceTask) throws Exception {
		// With no setting, typeId and id are both null, so the empty-className check below throws.
		JSONObject setting = UtilString.isEmpty(serviceTask.getOptSetting()) ? new JSONObject() : JSONObject.parseObject(serviceTask.getOptSetting());
		String typeId = setting.getString("typeId");
		String className;
		String appId = ctx.getProcessDef().getAppId();
		if (UtilString.isEmpty(typeId) || ServiceRegister.ID_DEFAULT.equals(typeId)) {
			className = setting.getString("id");
		} else {
			Class<?> exec = ServiceRegister.getExecClassById(typeId);
			if (exec == null) {
				throw new AWSException("unknown service type [" + typeId + "]");
			}
			className = exec.getName();
		}
		if (UtilString.isEmpty(className)) {
			throw new AWSException("the service task " + serviceTask.getName() + " names no service");
		}
		// The class is created with its no-argument constructor in the context of the process's
		// app.
		Object o = ClassReflect.getInstance(className, new Class<?>[0], new Object[0], appId);
		if (!(o instanceof ServiceDelegate)) {
			throw new AWSException("[" + className + "] must implement " + ServiceDelegate.class.getName());
		}
		return (ServiceDelegate) o;
	}

	private void complete(TaskBehaviorContext ctx, TaskInstanceModel t, ActivityModel activity) {
		t.setControlState("complete");
		t.setEndTime(new Timestamp(System.currentTimeMillis()));
		Connection conn = DBSql.open();
		try {
			ProcessRuntimeDaoFactory.createTaskInstance().moveToHistory(conn, t);
			ProcessRuntimeDaoFactory.createTransitionInstance().closeByTarget(conn, t.getProcessInstId(), activity.getId());
		} finally {
			DBSql.close(conn);
		}
		List<TaskInstance> done = new ArrayList<TaskInstance>();
		done.add(t);
		ctx.trackBehaviorResult(done, "[complete]");
	}

	private void fail(TaskInstanceModel t, String reason) {
		t.setControlState("error");
		String info = t.getTaskInfo() == null ? "" : t.getTaskInfo();
		// The reason is appended to the existing task info. Empty info and the reason "the service
		// answered false" give "->(time)the service answered false".
		ProcessRuntimeDaoFactory.createTaskInstance().setControlState(t.getId(), "error", info + "->(" + UtilDate.datetimeFormat(new Date()) + ")" + reason);
	}

	/**
	 * Runs a script task: its script (kept Base64-encoded) as JavaScript, with the context as
	 * "ctx". Other script languages are refused.
	 */
	public void runScript(TaskBehaviorContext ctx, ScriptTaskModel scriptTask) {
		// A null format is treated as JavaScript.
		if (scriptTask.getScriptFormat() != null && scriptTask.getScriptFormat() != ScriptTaskModel.ScriptFormat.JavaScript) {
			throw new AWSException("script format " + scriptTask.getScriptFormat().getName() + " is not supported, use JavaScript");
		}
		String script = Base64Util.base64Decoder(scriptTask.getScript());
		// enter and exit are paired in finally. A fresh scope per run keeps script globals from
		// one run out of the next.
		Context cx = Context.enter();
		try {
			Scriptable scope = cx.initStandardObjects();
			ScriptableObject.putProperty(scope, "ctx", Context.javaToJS(ctx, scope));
			cx.evaluateString(scope, script, scriptTask.getId(), 1, null);
		} finally {
			Context.exit();
		}
		// Tracked only when the script returned without an exception.
		ctx.trackBehaviorResult(null, "[through]");
	}
}
