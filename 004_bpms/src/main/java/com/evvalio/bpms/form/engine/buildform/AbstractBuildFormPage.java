/*
 * Supplies the shared steps that concrete form-page builders call while filling a caller-owned
 * macro map and tag buffer. buildGrid renders each sub-table item into a "Grid" or numbered
 * "GridN" macro, but only when the processed template contains the matching placeholder.
 * getURLEvvalioTag appends the hidden markup a URL form needs: an optional mobile audit window,
 * the history-opinion JSON, hidden fields and the form data version. Both read everything from the
 * FormEngineContext. buildGrid also leaves a "perBufferData" HashMap in the context's extendParams
 * and passes it to every sub-table permission check.
 */
package com.evvalio.bpms.form.engine.buildform;

import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.client.form.UserTaskCommentWeb;
import com.evvalio.bpms.commons.htmlframework.HtmlFormTemplate;
import com.evvalio.bpms.commons.log.sla.collection.core.SLACollectionContext;
import com.evvalio.bpms.commons.log.sla.collection.core.collector.push.FormEnginePush;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.util.FormDesignUtil;
import com.evvalio.bpms.form.engine.FormAPIManager;
import com.evvalio.bpms.form.engine.FormEngineContext;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.form.engine.FormItemRender;
import com.evvalio.bpms.util.Html;
import com.evvalio.sdk.local.SDK;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractBuildFormPage implements BuildFormPageInterface {

	/**
	 * 构造主表单Grid
	 * 
	 * @param context
	 * @param currentPage
	 * @param macroLibraries
	 */
	public void buildGrid(FormEngineContext context, int currentPage, Map<String, Object> macroLibraries) {
		// With no process instance the method returns before the SLA timer starts, so no Grid
		// macros are written and no begin is left without its gridBuildingEnd.
		if (context.getProcessExecutionContext().getProcessInstance() == null) {
			return;
		}
		SLACollectionContext slaContext = FormEnginePush.getInstance().begin();
		// 得到附表值，加入到宏替换中
		String htmlContent = HtmlFormTemplate.getTemplateContent(context.getFormModel().getAppId(),
				FormDesignUtil.getTemplateFile(context.getMasterFormItemModel(), context.getUserContext()));
		// The template text is only searched for Grid placeholders here, after at-script
		// execution, so placeholders produced by scripts are found too.
		htmlContent = SDK.getRuleAPI().executeAtScript(htmlContent, context);
		List<FormItemModel> subFormItems = FormCache.getInstance().getSubFormItemList(context.getFormModel().getId());
		if (subFormItems != null && subFormItems.size() > 0) {
			// i is the 1-based position of the sub-table in the cached list. For example, with
			// three sub-tables and a template holding only [#Grid1] and [#Grid3], the first fills
			// Grid1, the second writes nothing and the third fills Grid3.
			int i = 1;
			for (FormItemModel eachSheetModel : subFormItems) {
				FormItemRender sheetRender = new FormItemRender(context);
				String grid = "";
				// The map is created only when absent, so every permission check in this loop, and
				// any later call on the same context, receives the same instance.
				if (context.getExtendParams().get("perBufferData") == null) {
					context.getExtendParams().put("perBufferData", new HashMap());
				}
				boolean isShow = SDK.getPermAPI().havingBoModelPermission(context.getUserContext(),
						eachSheetModel.getBoModelId(), "TS", context.getProcessExecutionContext().getProcessInstance(),
						context.getProcessExecutionContext().getTaskInstance(),
						(HashMap) context.getExtendParams().get("perBufferData"));
				// The unnumbered [#Grid] is honoured only for the first sub-table. If it is
				// present, the first sub-table goes to "Grid" and a [#Grid1] placeholder stays
				// unfilled.
				if (htmlContent.indexOf("[#Grid]") > -1 && i == 1) {
					// 如果只有一个附表，就把新写的放到Grid中
					if (isShow) {
						grid = sheetRender.getGridContent(eachSheetModel, currentPage);
						macroLibraries.put("Grid", grid);
					} else {
						// A sub-table the user may not see still gets an empty value, so its
						// placeholder is replaced with nothing.
						macroLibraries.put("Grid", "");
					}
				} else if (htmlContent.indexOf("[#Grid" + i + "]") > -1) {// 如果有多个附表，放在Grid1,Grid2...中去
					if (isShow) {
						grid = sheetRender.getGridContent(eachSheetModel, currentPage);
						macroLibraries.put("Grid" + i, grid);
					} else {
						macroLibraries.put("Grid" + i, "");
					}
				}
				i++;
			}
		}
		FormEnginePush.getInstance().gridBuildingEnd(slaContext, context);
	}

	/**
	 * 将需要动态插入HTML标签进行组织
	 * 
	 * @param context
	 * @param evvalioTag
	 *            待组装的Html标签内容
	 */
	protected void getURLEvvalioTag(FormEngineContext context, StringBuilder evvalioTag) {

		// Hidden fields are built with no default BO values and readonly false, then flagged as a
		// URL form.
		Map<String, Object> hidden = FormEngineHelper.getInstance().getFormHiddenTag(context, null, false);
		hidden.put("isURLForm", true);
		String historyOpinionJSON = "";
		com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel userTaskModel = context.getUserTaskModel();
		TaskInstance taskInst = context.getProcessExecutionContext().getTaskInstance();
		String taskInstId = context.getTaskInstanceId();
		// 如果是待办，就增加手风琴窗口
		if (FormEngineHelper.getInstance().isMobileDevice(context.getUserContext())) {
			// The audit window is added only on a mobile device, with a user task model, engine
			// type 0 and open state 1. taskInst is dereferenced in that case.
			if (context.getUserTaskModel() != null && context.getProcessDefinition().getEngineType() == 0
					&& context.getOpenState() == 1) {
				// A missing "isInitTaskOpen" flag counts as false.
				boolean isInitTaskOpen = context.getExtendParams().get("isInitTaskOpen") == null
						? false
						: (Boolean) context.getExtendParams().get("isInitTaskOpen");
				evvalioTag.append(new UserTaskCommentWeb().getMobileAuditWindow(context.getUserContext(),
						context.getProcessExecutionContext().getTaskInstance(), userTaskModel.getProcessDefinition().getId(), userTaskModel.getId(),
						taskInstId, (taskInst.getState() == 11), 2, isInitTaskOpen));
			}
		}
		// URL增加历史意见内容记录
		if (context.getProcessExecutionContext().getProcessInstance() != null) {
			// Without a process instance the JSON stays an empty string, and the textarea is still
			// written.
			historyOpinionJSON = FormAPIManager.getInstance().getHistoryOpinionJSON(context.getUserContext(),
					context.getProcessExecutionContext().getProcessInstance().getId());
		}

		// The JSON is encoded and placed in a hidden textarea before the hidden inputs and the
		// data version, so all three are always appended in this order.
		evvalioTag.append("<textarea style='display:none;' id=\"historyOpinionJSON\" name=\"historyOpinionJSON\">").append(Html.encodeForJSON(historyOpinionJSON))
				.append("</textarea>\n");
		evvalioTag.append(FormEngineHelper.getInstance().getHiddenHtml(hidden));
		evvalioTag.append(FormEngineHelper.getInstance().getFormDataVersion(context));
	}

}
