package com.evvalio.bpms.ui.base;

import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.form.engine.FormEngineContext;
import com.evvalio.bpms.server.UserContext;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * <b>功能描述：</b><br/>
 * 控件 特有的要提交时需要特殊处理的方法都要在这个接口中定义(比如文件，多文件控件)<br/>
 * 因为框架处理数据是以接口为基础的，所以特例化处理也必须基于接口开始
 * 
 */
public interface UIComponent {
	/**
	 * 输出控件可配置属性
	 * 
	 * @param boItemModel
	 * @param context
	 * @return
	 */
	public JSONObject getConfigJson(BOItemModel boItemModel,UIContext context);
	
	/**
	 * 返回初始化UI的脚本<br/>
	 * 组件在整个表单中必须做的初始化工作(不带数据值)<br/>
	 * 每个UI渲染过程中的初始化工作
	 * 特例化的输入属性处理<br/>
	 * 
	 * @return
	 */
	public String getInitScript(UIContext context,boolean readonly);

	/**
	 * 返回普通模式UI html代码
	 * <pre>
	 * 普通输入方式模式<br/>
	 * </pre>
	 * 
	 * @return
	 */
	public String getUI(UIContext context,boolean readonly);

	/**
	 * 返回只读模式UI html代码
	 * 
	 * @return
	 */
	public String getReadonlyUI(UIContext context);

	/**
	 * 返回隐藏模式UI html 代码<br/>
	 * 
	 * @return
	 */
	public String getHiddenUI(UIContext context);

	/**
	 * 返回UI表单校验html标签
	 * 
	 * @return
	 */
	public String getValidateScript(UIContext context,boolean readonly);

	/**
	 * 返回自定义组件的关联脚本的页面组装UI<br/>
	 * 返回这些关联js的作用是为了组装到表单的最终页面中<br/>
	 * 此js脚本不仅仅是在实现控件交互前加载的，更是把控件js脚本命名空间递交给最终页面运行步骤中的加载js<br/>
	 * 
	 */
	public String getCustomUIJoinScript(UIContext context);
	
	/**
	 * 返回在微信APP客户端中配置本控件需要使用到的JSApi列表
	 * @return
	 */
	public JSONObject getWeixinJSApiList();
	
	/**
	 * 流程列表字段值显示函数
	 * 
	 * @param context
	 * @return
	 */
	public String getGridDisplayHtmlValue(UIContext context,boolean readonly, String eventStart, String eventEnd);
	
	/**
	 * 流程数据工作中心扩展
	 * @param me
	 * @param boItemModel
	 * @param value
	 * @return
	 */
	public String getDWGridDisplayHtml(UserContext me,BOItemModel boItemModel,ProcessInstance actor,String value,Map<String, Object> params);

	/**
	 * 子表（列表组件） 中显示的值
	 * @param formEngineContext
	 * @return
	 */
	public String getEditGridDisplayValue(FormEngineContext formEngineContext);

	/**
	 * 映射下一步字段值时要做的处理
	 * @param me
	 * @param actor
	 * @param newBoItemModel
	 * @param boItemModel
	 * @param body
	 */
	public void execFieldMapping(UserContext me,ProcessInstance actor,BOItemModel newBoItemModel,BOItemModel boItemModel, String body,Map<String, Object> params);
	
	/**
	 * 子表中读取过来的值是否可编辑（用于设置子表只读编辑事件的处理）
	 * 条件: 同时需要同控件的getEditGridUIGetEditCellDataFn方法配合使用才有用
	 * @param context
	 * @param readonly
	 * @return
	 */
	public Boolean getEditGridUIEditableState(UIContext context, boolean readonly);
	
	/**
	 * js代码段：_getEditCellData(obj, cb) 子表中读取过来的值转换代码
	 * @param context
	 * @param readonly
	 * @return
	 */
	public String getEditGridUIGetEditCellDataFn(UIContext context, boolean readonly);
	
	/**
	 * js代码段：list=>list.____event.render(function(obj) { 子表中读取出来后显示的样式
	 * @param context
	 * @param readonly
	 * @return
	 */
	public String getEditGridUIRenderFn(UIContext context, boolean readonly);
	
	/**
	 * js代码段：从model中读取出来后显示的样式code(可指定编辑器的样式等等)
	 * @param context
	 * @param readonly
	 * @return
	 */
	public String getEditGridUIEditorFn(UIContext context, boolean readonly);
	
	/**
	 * 获取组件配置页面
	 * @param context
	 * @return
	 */
	public String getConfigWebPage(UIContext context);
}
