/*
 * Holds the user, process, task, business-object and form-item data for a form grid import or
 * export, and builds a form engine context from them as the constructor's last step. The
 * constructor resolves the target form and its app id from the form cache and, when a task
 * instance is given, the user task definition. getDisplayPolicy later runs the form's before-load
 * event and security on a context and returns the item names to show.
 */
package com.evvalio.bpms.form.engine.helper.iae.excel;

import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.core.BehaviorController;
import com.evvalio.bpms.bpmn.engine.core.delegate.TaskBehaviorContext;
import com.evvalio.bpms.bpmn.engine.event.EventBus;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemDisplayModel;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.engine.FormEngineContext;
import com.evvalio.bpms.form.engine.FormEngineContextHelper;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.server.UserContext;

import java.util.List;

public class AbstractIAEFormGridData {
	private UserContext userContext;
	/**
	 * Id under which the running job is tracked; it is supplied by the caller and only stored
	 * here.
	 */
	private String cacheId;
	private ProcessInstance processInst;
	/**
	 * May be null, in which case no user task model is looked up.
	 */
	private TaskInstance taskInst;

	private BOModel boModel;
	private FormItemModel formItemModel;
	private FormModel formModel;// 导入的目标表单
	private UserTaskModel userTaskModel;
	private String appId;// 所属套件编号

	/**
	 * Built by initFormEngineContext; the other setters do not rebuild it, so call
	 * initFormEngineContext again after changing those fields.
	 */
	private FormEngineContext formEngineContext;

	/**
	 * Replaces the context using the current user, process instance, task instance and form item
	 * id, so those fields must be set first; formItemModel must be non-null because its id is
	 * read.
	 */
	public void initFormEngineContext() {
		TaskBehaviorContext taskContext = BehaviorController.getInstance().initTaskContextFromValue(userContext,
				processInst, taskInst, null);
		this.formEngineContext = FormEngineContextHelper.getInstance().initContext(taskContext, "", 1, 1,
				this.formItemModel.getId(), "", false);
	}

	public FormEngineContext getFormEngineContext() {
		return formEngineContext;
	}

	public void setFormEngineContext(FormEngineContext formEngineContext) {
		this.formEngineContext = formEngineContext;
	}

	public TaskInstance getTaskInst() {
		return taskInst;
	}

	public void setTaskInst(TaskInstance taskInst) {
		this.taskInst = taskInst;
	}

	public ProcessInstance getProcessInst() {
		return processInst;
	}

	public void setProcessInst(ProcessInstance processInst) {
		this.processInst = processInst;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public FormModel getFormModel() {
		return formModel;
	}

	public void setFormModel(FormModel formModel) {
		this.formModel = formModel;
	}

	public BOModel getBoModel() {
		return boModel;
	}

	public void setBoModel(BOModel boModel) {
		this.boModel = boModel;
	}

	public FormItemModel getFormItemModel() {
		return formItemModel;
	}

	public void setFormItemModel(FormItemModel formItemModel) {
		this.formItemModel = formItemModel;
	}

	public UserTaskModel getUserTaskModel() {
		return userTaskModel;
	}

	public void setUserTaskModel(UserTaskModel userTaskModel) {
		this.userTaskModel = userTaskModel;
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext me) {
		this.userContext = me;
	}

	public String getCacheId() {
		return cacheId;
	}

	public void setCacheId(String cacheId) {
		this.cacheId = cacheId;
	}

	public AbstractIAEFormGridData(UserContext me, ProcessInstance processInst, TaskInstance taskInst, BOModel boModel,
			FormItemModel formItemModel, String cacheId) {
		this.userContext = me;
		this.processInst = processInst;
		this.cacheId = cacheId;
		this.boModel = boModel;
		this.formItemModel = formItemModel;
		// formItemModel must be non-null here; if the form is not in the cache, formModel and
		// appId stay null.
		this.formModel = FormCache.getInstance().getModel(this.formItemModel.getFormId());
		if (this.formModel != null) {
			this.appId = this.formModel.getAppId();
		}
		this.taskInst = taskInst;
		// With a task instance, processInst must be non-null for the definition lookup.
		if (this.taskInst != null) {// 有任务实例编号的
			this.userTaskModel = ProcessDefUtil.getUserTaskModel(processInst.getProcessDefId(),
					taskInst.getActivityDefId());
		}
		// Runs last because it reads the fields assigned above.
		initFormEngineContext();
	}

	/**
	 * The $BOID, $BONAME and $FORMID parameters are set before FORM_BEFORE_LOAD fires so its
	 * handlers can read them, and a missing BO or form model gives an empty string. The execution
	 * context must be a TaskBehaviorContext for the cast, and this object's BO model must be
	 * non-null because its items feed the policy lookup.
	 */
	protected List<String> getDisplayPolicy(FormEngineContext formEngineContext) {
		// FormBeforeLoad
		formEngineContext.getProcessExecutionContext().setParameter("$BOID", formEngineContext.getBoId());
		formEngineContext.getProcessExecutionContext().setParameter("$BONAME",
				formEngineContext.getBoModel() == null ? "" : formEngineContext.getBoModel().getName());
		formEngineContext.getProcessExecutionContext().setParameter("$FORMID",
				formEngineContext.getFormModel() == null ? "" : formEngineContext.getFormModel().getId());
		EventBus.getInstance().handlerFormExecuteEvent(
				(TaskBehaviorContext) formEngineContext.getProcessExecutionContext(), formEngineContext,
				"FORM_BEFORE_LOAD");
		FormEngineHelper.getInstance().initFormBeforeLoadSecurity(formEngineContext);
		List<String> displayPolicy = FormEngineHelper.getInstance().getDisplayPolicy(formEngineContext,
				this.getFormItemModel(), this.getBoModel().getBoItems());

		// Names of display items marked to use their value are appended with no membership check,
		// so a name already in the policy can appear twice.
		List<FormItemDisplayModel> itemDisplays = this.getFormItemModel().getItemDisplays();
		for (FormItemDisplayModel item : itemDisplays) {
			if (item.isUseValue()) {
				displayPolicy.add(item.getItemName());
			}
		}
		return displayPolicy;
	}
}
