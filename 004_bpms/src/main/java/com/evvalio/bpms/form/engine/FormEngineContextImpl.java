/*
 * Holds everything the form engine needs to render one form: the user, the process and task, the
 * form and master item, the BO model and record, paging and open state.
 * FormEngineContextHelper.initContext fills it through the setters, and readers use the
 * FormEngineContext getters. The sub-table data and extension parameter maps start empty, boData
 * starts null and the sequential flag starts false.
 */
package com.evvalio.bpms.form.engine;

import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.server.UserContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormEngineContextImpl implements FormEngineContext {
	// 用户上下文
	private UserContext userContext;

	// 流程执行上下文
	private ProcessExecutionContext processExecutionCcontext;

	// 任务实例Id
	private String taskInstanceId;

	// 流程定义模型
	private ProcessDefinition processDefinition;

	// UserTaskModel定义模型
	private UserTaskModel userTaskModel;

	// 表单定义模型
	private FormModel formModel;

	// 主表单定义模型
	private FormItemModel masterFormItemModel;

	// 主表单绑定的BO模型
	private BOModel boModel;

	// 表单的打开状态
	private int openState;

	// BO数据Id
	private String boId;

	// 当前分页号
	private int currentPage;

	// 子表数据
	private Map<String, List<BO>> subBoData = new HashMap<String, List<BO>>();

	// BO模型的默认数据
	private BO boData = null;

	// 表单上下文的扩展数据
	private Map<String, Object> extendParams = new HashMap<String, Object>();

	// 串行模式以及编辑安全策略下，若当前节点有多个在办任务，为true
	public boolean sequentialAsyncAndEditSecurity = false;

	/**
	 * 是否为串行且启用编辑安全策略下,且当前有在办
	 */
	@Override
	public boolean isSequentialAsyncAndEditSecurity() {
		// True only when initContext finds more than one active task on a sequential, non-claim
		// node whose form is under edit security. The field is also public, so it can be set
		// directly.
		return sequentialAsyncAndEditSecurity;
	}

	public void setSequentialAsyncAndEditSecurity(boolean sequentialAsyncAndEditSecurity) {
		this.sequentialAsyncAndEditSecurity = sequentialAsyncAndEditSecurity;
	}

	@Override
	public Map<String, List<BO>> getSubBoData() {
		// Keyed by String and returned as the live map, so changes through the getter alter this
		// context.
		return subBoData;
	}

	public void setSubBoData(Map<String, List<BO>> subBoData) {
		this.subBoData = subBoData;
	}

	@Override
	public BO getBoData() {
		// Null until set; initContext sets it only when BO loading was requested, and even then it
		// can be null when no record exists.
		return boData;
	}

	public void setBoData(BO boData) {
		this.boData = boData;
	}

	@Override
	public FormItemModel getMasterFormItemModel() {
		return masterFormItemModel;
	}

	public void setMasterFormItemModel(FormItemModel masterFormItemModel) {
		this.masterFormItemModel = masterFormItemModel;
	}

	@Override
	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	@Override
	public String getBoId() {
		// Either the caller's value, the id of the loaded record, or a UUID generated when neither
		// exists.
		return boId;
	}

	public void setBoId(String boId) {
		this.boId = boId;
	}

	@Override
	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	@Override
	public BOModel getBoModel() {
		return boModel;
	}

	public void setBoModel(BOModel boModel) {
		this.boModel = boModel;
	}

	@Override
	public ProcessExecutionContext getProcessExecutionContext() {
		return processExecutionCcontext;
	}

	/**
	 * Spelled with a double c while the getter is getProcessExecutionContext, so callers must use
	 * this exact name to set the value.
	 */
	public void setProcessExecutionCcontext(ProcessExecutionContext processExecutionCcontext) {
		this.processExecutionCcontext = processExecutionCcontext;
	}

	@Override
	public String getTaskInstanceId() {
		return taskInstanceId;
	}

	public void setTaskInstanceId(String taskInstanceId) {
		this.taskInstanceId = taskInstanceId;
	}

	/**
	 * @return the processDefinition
	 */
	@Override
	public ProcessDefinition getProcessDefinition() {
		return processDefinition;
	}

	/**
	 * @param processDefinition the processDefinition to set
	 */
	public void setProcessDefinition(ProcessDefinition processDefinition) {
		this.processDefinition = processDefinition;
	}

	/**
	 * @return the userTaskModel
	 */
	@Override
	public UserTaskModel getUserTaskModel() {
		return userTaskModel;
	}

	/**
	 * @param userTaskModel the userTaskModel to set
	 */
	public void setUserTaskModel(UserTaskModel userTaskModel) {
		this.userTaskModel = userTaskModel;
	}

	@Override
	public FormModel getFormModel() {
		return formModel;
	}

	public void setFormModel(FormModel formModel) {
		this.formModel = formModel;
	}

	@Override
	public int getOpenState() {
		// 1 is the state initContext checks for editing, and it changes to 2 for history tasks.
		// The helper's first overload passes 0.
		return openState;
	}

	public void setOpenState(int openState) {
		this.openState = openState;
	}

	@Override
	public Map<String, Object> getExtendParams() {
		// Returns the map itself, so entries put by a caller are shared by everyone holding this
		// context.
		return extendParams;
	}

	public void setExtendParams(Map<String, Object> extendParams) {
		this.extendParams = extendParams;
	}
}
