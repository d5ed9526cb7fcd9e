/*
 * Mutable holder that implements UIContext. Callers fill it through the setters and then hand it
 * to UI components, which read the same values back through the interface getters. Each getter
 * returns exactly the reference last set, with no copying or defaulting, so any field that was
 * never set stays null except extendParams. Nothing here checks that the values belong together,
 * for example that a task instance matches the process instance; that is left to whoever populates
 * the object.
 */
package com.evvalio.bpms.ui.base;

import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.engine.FormEngineContext;
import com.evvalio.bpms.server.UserContext;

import java.util.HashMap;
import java.util.Map;

/**
 * UI上下文实现
 *
 */
public class UIContextImpl implements UIContext {

	private BOItemModel boItemModel;

	private FormEngineContext formEngineContext;

	private String value;

	private String id;

	private ProcessInstance processInstance;

	private TaskInstance taskInstance;

	private UserTaskModel userTaskModel;

	private FormModel formModel;

	private FormItemModel masterFormItemModel;

	private FormItemModel formItemModel;

	private UserContext userContext;

	private String containerId;

	private String deviceType;

	/**
	 * Starts as an empty HashMap, so getExtendParams returns a usable map even when no setter was
	 * called. Callers can add entries directly to the returned map.
	 */
	private Map<String, Object> extendParams = new HashMap<String, Object>();

	public FormItemModel getFormItemModel() {
		return formItemModel;
	}

	public void setFormItemModel(FormItemModel formItemModel) {
		this.formItemModel = formItemModel;
	}

	public void setBoItemModel(BOItemModel boItemModel) {
		this.boItemModel = boItemModel;
	}

	public void setFormEngineContext(FormEngineContext formEngineContext) {
		this.formEngineContext = formEngineContext;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setUserTaskModel(UserTaskModel userTaskModel) {
		this.userTaskModel = userTaskModel;
	}

	public void setFormModel(FormModel formModel) {
		this.formModel = formModel;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	public void setContainerId(String containerId) {
		this.containerId = containerId;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	/**
	 * Stores the given reference instead of copying it, so later changes made by the caller are
	 * visible here. Passing null makes getExtendParams return null.
	 */
	public void setExtendParams(Map<String, Object> extendParams) {
		this.extendParams = extendParams;
	}

	@Override
	public BOItemModel getBoItemModel() {
		return this.boItemModel;
	}

	@Override
	public FormEngineContext getFormEngineContext() {
		return this.formEngineContext;
	}

	@Override
	public String getValue() {
		return this.value;
	}

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public UserTaskModel getUserTaskModel() {
		return this.userTaskModel;
	}

	@Override
	public FormModel getFormModel() {
		return this.formModel;
	}

	@Override
	public UserContext getUserContext() {
		return this.userContext;
	}

	@Override
	public String getContainerId() {
		return this.containerId;
	}

	@Override
	public String getDeviceType() {
		return this.deviceType;
	}

	@Override
	public Map<String, Object> getExtendParams() {
		return this.extendParams;
	}

	@Override
	public ProcessInstance getProcessInstance() {
		return processInstance;
	}

	public void setProcessInstance(ProcessInstance processInstance) {
		this.processInstance = processInstance;
	}

	@Override
	public TaskInstance getTaskInstance() {
		return taskInstance;
	}

	public void setTaskInstance(TaskInstance taskInstance) {
		this.taskInstance = taskInstance;
	}

	@Override
	public FormItemModel getMasterFormItemModel() {
		return masterFormItemModel;
	}

	public void setMasterFormItemModel(FormItemModel masterFormItemModel) {
		this.masterFormItemModel = masterFormItemModel;
	}

	
}
