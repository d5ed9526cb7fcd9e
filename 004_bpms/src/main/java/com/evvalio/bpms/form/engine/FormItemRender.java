/*
 * Renders one grid form item as markup for a form engine context. FormGridHelper picks a
 * FormGridBehaviorInterface implementation for the context and item, and its getWidget produces
 * the content. The context must be supplied through the constructor or setContext before
 * getGridContent is called.
 */
package com.evvalio.bpms.form.engine;

import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.engine.buildform.grid.FormGridBehaviorInterface;
import com.evvalio.bpms.form.engine.buildform.pc.grid.FormGridHelper;
import com.evvalio.exception.ExceptionUtil;

public class FormItemRender {

	private FormEngineContext context;

	public FormItemRender() {

	}

	public FormItemRender(FormEngineContext context) {
		this.context = context;
	}

	public FormEngineContext getContext() {
		return context;
	}

	public void setContext(FormEngineContext context) {
		this.context = context;
	}

	public String getGridContent(FormItemModel formItemModel, int currentPage) {
		try {

			FormGridBehaviorInterface formGrid = FormGridHelper.getInstance().creator(context, formItemModel);
			return formGrid.getWidget(context, formItemModel);
		} catch (Exception e) {
			// Any failure in creating or rendering the grid is printed, and a message string with
			// the exception text is returned in place of the widget, so callers never receive an
			// exception.
			e.printStackTrace();
			return "子表实现类出现异常，请参考以下信息修改：<br/>" + ExceptionUtil.getMessage(e);
		}
	}

}
