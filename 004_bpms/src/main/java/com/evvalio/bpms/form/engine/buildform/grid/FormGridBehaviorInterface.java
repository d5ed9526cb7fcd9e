package com.evvalio.bpms.form.engine.buildform.grid;

import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.engine.FormEngineContext;

/**
 * 表单从表组件构造器接口
 */
public interface FormGridBehaviorInterface {
	/**
	 * 得到从表
	 * 
	 * @param context
	 *            表单上下文
	 * @param gridItemModel
	 *            从表模型
	 * @return 返回做完标签渲染后的HTML
	 */
	public String getWidget(FormEngineContext context, FormItemModel gridItemModel);

	/**
	 * Returns the sub-table's data for the given grid item model as a string; the format is left
	 * to implementations.
	 */
	public String getPageData(FormEngineContext context, FormItemModel gridItemModel);

	/**
	 * 保存记录
	 * 
	 * @param context
	 * @return
	 */
	public int saveRow(FormEngineContext context);

	/**
	 * 删除记录
	 * 
	 * @param context
	 * @return
	 */
	public int removeRow(FormEngineContext context);

}
