/*
 * Base for toolbar builder listeners. The description is the class name, provider and version come
 * from ValueListener's app lookup, and the defaults keep the toolbar as the task defines it.
 */
package com.evvalio.bpms.bpmn.engine.listener;

import com.evvalio.bpms.bpmn.engine.core.delegate.TaskBehaviorContext;
import com.evvalio.bpms.bpmn.engine.model.def.ext.ButtonModel;

import java.util.List;

/**
 * 表单工具栏构建监听（FORM_TOOLBAR_BUILD）：增减任务表单的扩展按钮，及是否显示办理、保存按钮
 */
public abstract class FormToolbarBuilderListener implements BizBeanInterface {

	public String getDescription() {
		return getClass().getName();
	}

	public String getProvider() {
		return ValueListener.providerOf(getClass());
	}

	public String getVersion() {
		return ValueListener.versionOf(getClass());
	}


	/**
	 * The extra buttons to show, built from those the task defines.
	 */
	public List<ButtonModel> buttonFactory(TaskBehaviorContext ctx, List<ButtonModel> buttons) {
		// The default returns the very list it was given, unchanged.
		return buttons;
	}

	/** whether the complete (transact) button is shown */
	public boolean isCompleteButton() {
		// Both button flags default to true, so both buttons show unless a subclass overrides
		// them.
		return true;
	}

	/** whether the save button is shown */
	public boolean isSaveButton() {
		return true;
	}
}
