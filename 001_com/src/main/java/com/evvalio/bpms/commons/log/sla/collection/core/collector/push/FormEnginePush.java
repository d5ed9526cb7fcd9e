/*
 * Maps form engine objects onto push samples. Each end method picks a metric id and takes app,
 * resource and detail from a task, a form model or a task behavior context. The three
 * behavior-context ends share one private end. A missing part becomes a null field rather than a
 * lost sample, unless the whole source object is absent.
 */
package com.evvalio.bpms.commons.log.sla.collection.core.collector.push;

import com.evvalio.bpms.bpmn.engine.core.delegate.TaskBehaviorContext;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.log.sla.collection.core.SLACollectionContext;
import com.evvalio.bpms.commons.log.sla.collection.core.collector.PushMetricDataCollector;
import com.evvalio.bpms.form.engine.FormEngineContext;
import com.evvalio.sdk.local.SDK;

/**
 * Collects the work of the form engine: building a task's form (FormEngine.formBuilding), building
 * a sub-table grid (FormEngine.gridBuilding), saving form data (FormEngine.save), and the Excel
 * export (FormEngine.excelDownload) and import (FormEngine.excelUpload) of a grid; by app and
 * process definition or form.
 */
public final class FormEnginePush extends PushMetricDataCollector {
	private static final FormEnginePush instance = new FormEnginePush();

	private FormEnginePush() {
	}

	public static FormEnginePush getInstance() {
		return instance;
	}

	public void formBuildingEnd(SLACollectionContext ctx, TaskInstance taskInst) {
		if (ctx == null || taskInst == null) {
			return;
		}
		String appId = null;
		// The app is found through the repository API from the task's process definition id; if no
		// definition is found, the sample keeps a null app.
		ProcessDefinition pd = SDK.getRepositoryAPI().getProcessDefinition(taskInst.getProcessDefId());
		if (pd != null) {
			appId = pd.getAppId();
		}
		// The resource is the process definition id and the detail is the task title.
		collection(ctx, "FormEngine.formBuilding", appId, taskInst.getProcessDefId(), taskInst.getTitle(), null);
	}

	public void gridBuildingEnd(SLACollectionContext ctx, FormEngineContext context) {
		// A grid sample needs the form model, which supplies the app, the form id as resource and
		// the form title as detail.
		if (ctx == null || context == null || context.getFormModel() == null) {
			return;
		}
		collection(ctx, "FormEngine.gridBuilding", context.getFormModel().getAppId(), context.getFormModel().getId(), context.getFormModel().getTitle(), null);
	}

	public void saveEnd(SLACollectionContext ctx, TaskBehaviorContext context) {
		end(ctx, "FormEngine.save", context);
	}

	public void excelDownloadEnd(SLACollectionContext ctx, TaskBehaviorContext context) {
		end(ctx, "FormEngine.excelDownload", context);
	}

	public void excelUploadEnd(SLACollectionContext ctx, TaskBehaviorContext context) {
		end(ctx, "FormEngine.excelUpload", context);
	}

	private void end(SLACollectionContext ctx, String metricId, TaskBehaviorContext context) {
		if (ctx == null || context == null) {
			return;
		}
		ProcessDefinition pd = context.getProcessDef();
		TaskInstance task = context.getTaskInstance();
		// Each part is null-checked on its own, so a context with a process definition but no task
		// still gives a sample with app and resource but no detail.
		collection(ctx, metricId, pd == null ? null : pd.getAppId(), pd == null ? null : pd.getId(), task == null ? null : task.getTitle(), null);
	}
}
