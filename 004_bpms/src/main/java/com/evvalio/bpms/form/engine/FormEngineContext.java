/*
 * Exposes, through getters only, the inputs that form rendering works from: the operating user,
 * the process execution context and definition, the task instance id, the user task, the form
 * model and its master item, the BO model and data, sub-form data, open state, current page and
 * extra parameters. Each implementation decides how these values are obtained and kept.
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

import java.util.List;
import java.util.Map;

public interface FormEngineContext {

	public UserContext getUserContext();

	public ProcessExecutionContext getProcessExecutionContext();

	public String getTaskInstanceId();

	public ProcessDefinition getProcessDefinition();

	public UserTaskModel getUserTaskModel();

	public FormModel getFormModel();

	public FormItemModel getMasterFormItemModel();

	public BOModel getBoModel();

	public int getOpenState();

	public String getBoId();

	public int getCurrentPage();

	/**
	 * 子表单的数据
	 * 
	 * @return
	 */
	public Map<String, List<BO>> getSubBoData();

	/**
	 * 获取当前表单的业务数据
	 * 
	 * @return
	 */
	public BO getBoData();

	/**
	 * 扩展参数列表
	 * 
	 * @return
	 */
	public Map<String, Object> getExtendParams();
	
	/**
	 * 是否异步多实例,否则就是同步
	 * 不支持串行异步能编辑权限(支持自由加签)
	 * @return
	 */
	boolean isSequentialAsyncAndEditSecurity();

}
