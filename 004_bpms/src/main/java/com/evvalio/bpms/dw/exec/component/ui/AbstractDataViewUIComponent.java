/*
 * Base for the data-view search widgets: each subclass turns a LikeCondition into HTML through
 * getViewDefine and may also supply validation script, value script and settings markup.
 */
package com.evvalio.bpms.dw.exec.component.ui;

import com.evvalio.bpms.dw.exec.component.LikeCondition;

/**
 * 数据视图组件抽象类
 */
public abstract class AbstractDataViewUIComponent {
	/**
	 * Set by the subclass constructors shown; none of their getViewDefine output depends on it.
	 */
	protected boolean optimize = false;
	
	public boolean isOptimize() {
		return optimize;
	}
	public void setOptimize(boolean isOptimize) {
		this.optimize = isOptimize;
	}	
	/**
	 * 获得组件的验证JavaScript脚本
	 * @param likeCondition
	 * @return
	 */
	public abstract String getValidateJavaScript(final LikeCondition likeCondition);
	/**
	 * 根据组件特性获得组件值的获取JavaScript脚本
	 * @param likeCondition
	 * @return
	 */
	public abstract String getValueJavaScript(final LikeCondition likeCondition);
	/**
	 * 根据组件所属定义类型或者视图类型，把组件配置输出 作为数据窗口组建属性的编辑使用
	 * @return 组件配置HTML
	 */
	public abstract String getSettingWeb(Object data);	
		
	/**
	 * 根据组件类型，输出组件HTML标签
	 * @return 视图组件HTML
	 */
	public abstract String getViewDefine(final LikeCondition likeCondition);
			
	
}
