/*
 * Mobile version of the common grid: the widget is a separator div followed by the parent's widget
 * HTML, the toolbar is the mobile table header, and the grid id is "MobileGrid". The collapse grid
 * extends this class.
 */
package com.evvalio.bpms.form.engine.buildform.mobile.grid.impl;

import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.engine.FormEngineContext;
import com.evvalio.bpms.form.engine.buildform.pc.grid.FormGridHelper;
import com.evvalio.bpms.form.engine.buildform.pc.grid.impl.RuntimeBuildGridCommonImpl;
import com.evvalio.bpms.util.UtilString;

public class RuntimeBuildMobileGridCommonImpl extends RuntimeBuildGridCommonImpl {

	public RuntimeBuildMobileGridCommonImpl(FormEngineContext context) {
		super(context);
	}

	@Override
	public String getWidget(FormEngineContext context,
			FormItemModel formItemModel) {
		StringBuilder tableHtml = new StringBuilder();
		//小屏移动手机端分隔条样式
		tableHtml.append("<div class='form-grid-mobile-separator'></div>");
		StringBuilder toolbarContent = new StringBuilder();
		if (!UtilString.isEmpty(formItemModel.getIcon())) {
			toolbarContent.append("<img src='")
				.append(formItemModel.getIcon())
				.append("'/>");
		}
		FormGridHelper.getInstance().getFormItemSettingModel(formItemModel);
		FormModel formModel = FormCache.getInstance().getModel(formItemModel.getFormId());
		// The three trailing empty strings are passed for the parent's extra widget parameters.
		tableHtml.append(super.getWidgetHtml(context, formItemModel, "", "", ""));
		return tableHtml.toString();
	}
	
	

	@Override
	public String getPageData(FormEngineContext context,
			FormItemModel formItemModel) {
		return super.getPageData(context, formItemModel);
	}
	

	@Override
	public String getToolbar(BOModel metaDataModel, FormItemModel formItemModel,String renderType) {
		// Uses the context stored by the constructor rather than a context passed per call.
		return getMobileTableHeader(getContext(),formItemModel,getContext().getUserTaskModel());
	}
	
	
	@Override
	public String getGridId() {
		return "MobileGrid";
	}

	

}
