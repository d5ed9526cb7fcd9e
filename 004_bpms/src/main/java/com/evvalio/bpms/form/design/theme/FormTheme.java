package com.evvalio.bpms.form.design.theme;

import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;

import java.util.Map;

/**
 * 渲染表单HTML骨架的接口
 * <br>
 * 该接口由表单风格可视化设计插件实现
 * <br>
 * 该接口支持表单设计器、表单运行时自动适配PC、mobile终端的渲染。
 */
public interface FormTheme
{
	/**
	 * 获取PC终端模式下的Form的HTML骨架网页内容
	 * @param appContext 表单主题插件上下文
	 * @param formModel 当前的表单模型,如果为新建表单或尚未保存的表单 则 formModel为空
	 * @param formItemModel 当前表单的dataitem实例，如果为新建表单或尚未保存的实例 则 formItemModel为空
	 * @param extParams 扩展参数
	 */
	String getContent(String appContext, FormModel formModel, FormItemModel formItemModel,Map<String, String> extParams);
	
	/**
	 * 获取Mobile终端模式下的Form的HTML骨架网页内容
	 * @param appContext 表单主题插件上下文
	 * @param formModel 当前的表单模型,如果为新建表单或尚未保存的表单 则 formModel为空
	 * @param formItemModel 当前表单的dataitem实例，如果为新建表单或尚未保存的实例 则 formItemModel为空
	 * @param extParams 扩展参数
	 */
	String getMobileContent(String appContext, FormModel formModel, FormItemModel formItemModel,Map<String, String> extParams);
}
