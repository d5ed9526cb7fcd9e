package com.evvalio.bpms.ui.base;

import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.engine.FormEngineContext;
import com.evvalio.bpms.server.UserContext;

import java.util.Map;

/**
 * UI上下文
 *
 */
public interface UIContext {

	/**
	 * 获取BO模型实例
	 * @return
	 */
	BOItemModel getBoItemModel();

	/**
	 * 获取表单引擎上下文
	 * @return
	 */
	FormEngineContext getFormEngineContext();

	/**
	 * 获取值
	 * @return
	 */
	String getValue();

	/**
	 * 获取UI实例的ID
	 * @return
	 */
	String getId();

	/**
	 * 获取流程实例
	 * @return
	 */
	ProcessInstance getProcessInstance();

	/**
	 * 获取任务实例
	 * @return
	 */
	TaskInstance getTaskInstance();

	/**
	 * 获取节点模型
	 * @return
	 */
	UserTaskModel getUserTaskModel();

	/**
	 * 获取表单模型
	 * @return
	 */
	FormModel getFormModel();

	/**
	 * 获取主表的项目模型
	 * @return
	 */
	FormItemModel getMasterFormItemModel();

	/**
	 * 获取表单项模型实例
	 * @return
	 */
	FormItemModel getFormItemModel();

	/**
	 * 获取用户上下文
	 * @return
	 */
	UserContext getUserContext();

	/**
	 * 获取容器ID
	 * @return
	 */
	String getContainerId();

	/**
	 * 获取设备类型
	 * <p>null或""表示PC端的 phone表示手机设备</p>
	 * 
	 * @return
	 */
	String getDeviceType();

	/**
	 * 获取扩展参数
	 * <p>由对应BO的UI实现传入此参数值，系统内部不实现此参数值，提供给开发者做定制化UI开发使用</p>
	 * 
	 * @return
	 */
	Map<String, Object> getExtendParams();
}
