/*
 * Collapse variant of the mobile grid: it wraps the collapse HTML for the current process instance
 * in a full-width table tagged as a common grid and shows no header toolbar.
 */
package com.evvalio.bpms.form.engine.buildform.mobile.grid.impl;

import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.engine.FormEngineContext;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.alibaba.fastjson.JSONObject;

public class RuntimeBuildMobileCollapseGridCommonImpl extends
		RuntimeBuildMobileGridCommonImpl {

	public RuntimeBuildMobileCollapseGridCommonImpl(FormEngineContext context) {
		super(context);
	}

	@Override
	public String getWidget(FormEngineContext context,
			FormItemModel formItemModel) {
		// The process instance id is passed to getCollapseHTML as the bind id whose rows are
		// rendered.
		String bindId = context.getProcessExecutionContext().getProcessInstance().getId();
		JSONObject gridControl = FormEngineHelper.getInstance().getGridControl(formItemModel);
		StringBuilder tableHtml = new StringBuilder();
		tableHtml.append("\n<!--AWS ").append(this.getGridId()).append(" Zone-->\n");
		// The table id has the form "AWS-MobileCollapseGrid-Zone-" plus the form item id, since
		// getGridId returns "MobileCollapseGrid".
		tableHtml.append("<table id='")
				 .append("AWS-").append(this.getGridId()).append("-Zone-")
				 .append(formItemModel.getId()).append("' ")
				 .append("commongrid='commongrid' ").append("formitemid='")
				 .append(formItemModel.getId()).append("' ")
				 .append("style='width: 100% !important;'>\n");
		tableHtml.append(getCollapseHTML(bindId, formItemModel, gridControl));
		tableHtml.append("</table>\n\n");
		return tableHtml.toString();
	}

	@Override
	public String getPageData(FormEngineContext context,
			FormItemModel formItemModel) {
		return super.getPageData(context, formItemModel);
	}
	
	@Override
	public String getToolbar(BOModel metaDataModel, FormItemModel formItemModel,String renderType) {
		//富网格隐藏头部 
		return "";
	}
	
	@Override
	public String getGridId() {
		return "MobileCollapseGrid";
	}

}
