/*
 * Builds the designer's settings for the forms bound to a BPMN user task. It renders the HTML rows
 * for each bound form, the field permission tables and the form copy and history pages, and it
 * returns JSON to the page. The page sends the task's form sets as a JSON array. Reordering,
 * removal and permission saves rebuild that list in memory and hand it back, and the first three
 * finish in saveFormSetModel, which makes fresh order indexes, default field properties and the
 * row HTML together. Rows link to the page's own JavaScript functions by form, process and task
 * ids. Field checkboxes are tied to their table's select-all box through shared group attributes.
 * Templates are filled from maps of macro values.
 */
package com.evvalio.bpms.bpmn.modeler.designer.properties.impl;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.cache.util.UserTaskDefUtil;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.BOPropertyModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.FormSetModel;
import com.evvalio.bpms.bpmn.modeler.io.BPMNIOControl;
import com.evvalio.bpms.bpmn.modeler.io.BPMNIOHandler;
import com.evvalio.bpms.bpmn.modeler.util.AWSPropertiesUtil;
import com.evvalio.bpms.bpmn.modeler.util.Base64Util;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.ac.cache.AccessControlCache;
import com.evvalio.bpms.commons.security.ac.model.FormACCM;
import com.evvalio.bpms.commons.security.ac.model.FormBOACCM;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.design.util.FormDesignUtil;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gets its session either from the UserContext given to the constructor or from
 * ActionWeb.getContext(); the methods below differ in which one they read.
 */
public class UserTaskPropertiesActiveAppWeb extends ActionWeb {

	/**
	 * Set only by the constructor. Supplies the session id for getSelectForm and the preview
	 * links, and the user passed to FormDesignUtil when listing forms.
	 */
	private UserContext _me = null;

	public UserTaskPropertiesActiveAppWeb(UserContext me) {
		this._me = me;
	}

	/**
	 * Fills the template values for the task's form list: one row per bound form that the form
	 * cache still has, ordering arrows, the readonly flag, and the raw form sets as JSON for the
	 * page script.
	 */
	public void getActiveApp(ProcessDefinition processDef, UserTaskModel userTaskModel, int activityType, Map<String, Object> macroLibraries) {
		StringBuilder formList = new StringBuilder();
		List<FormSetModel> formSets = userTaskModel.getFormSets();
		// A null or empty form set list leaves formList empty, but the map entries below are still
		// written.
		if (formSets != null && formSets.size() > 0) {
			for (int i = 0; i < formSets.size(); i++) {
				FormSetModel model = formSets.get(i);
				FormModel tmpForm = FormCache.getInstance().getModel(model.getFormId());
				if (tmpForm != null) {
					// The arrow links call the page's execOrder with process, task and form ids
					// plus a command name; upIndex and downIndex below do the actual swap.
					String buttonUp = "&nbsp;<a href=''  onClick=\"execOrder('" + processDef.getId() + "','" + userTaskModel.getId() + "','" + tmpForm.getId() + "','" + "CONSOLE_M_PROCESS_USERTASK_ACTIVEAPP_FORM_ARRORUP_SAVE" + "');return false;\"><img src='../apps/_bpm.platform/img/model/navup.gif' alt='"+I18nRes.findValue("_bpm.platform","上移一个位置")+"' align='bottom' border=0></a>";
					String buttonDown = "&nbsp;<a href=''  onClick=\"execOrder('" + processDef.getId() + "','" + userTaskModel.getId() + "','" + tmpForm.getId() + "','" + "CONSOLE_M_PROCESS_USERTASK_ACTIVEAPP_FORM_ARRORDOWN_SAVE" + "');return false;\"><img src='../apps/_bpm.platform/img/model/navdown.gif' alt='"+I18nRes.findValue("_bpm.platform","下移一个位置")+"' align='bottom' border=0></a>";
					StringBuilder listHtml = new StringBuilder();
					// The up arrow is shown on every row except index 0 and the down arrow on
					// every row except the last. Example with three forms: row 0 gets down only,
					// row 1 gets both, row 2 gets up only.
					listHtml.append("<div style=\"width:40px;float:right;\">").append(i > 0 & formSets.size() > 1 ? buttonUp : "").append(i < formSets.size() - 1 ? buttonDown : "").append("</div>");
					// Each call also writes formReadonly into the same map, so the value left
					// after the loop comes from the last form rendered.
					formList.append(getBindFormFieldToList(userTaskModel, tmpForm, model.getId(), false, listHtml.toString(), macroLibraries));
				}
			}
		}
		// Defaults to readonly only when no form row set the flag, for example when the task has
		// no forms still in the cache.
		if (!macroLibraries.containsKey("formReadonly")) {
			macroLibraries.put("formReadonly", true);
		}
		macroLibraries.put("processDefId", processDef.getId());
		macroLibraries.put("elementId", userTaskModel.getId());
		macroLibraries.put("formList", formList.toString());
		// The page receives the form set models as given, not the rendered subset, so entries
		// whose form is missing from the cache are still included here.
		macroLibraries.put("formSets", JSON.toJSONString(formSets));
	}

	/**
	 * Replaces the five HTML-special characters with entities so names and titles can be put into
	 * element text and quoted attributes. A null input gives null, and StringBuilder.append prints
	 * that as "null".
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Backslash-escapes quotes, backslashes and line breaks so a value can sit inside a JavaScript
	 * string literal. The import/export link applies escapeHtml on top, because the browser
	 * decodes entities before the script runs. Example: title a'b becomes a\'b, then a\&#39;b in
	 * the attribute, and the script sees a\'b again.
	 */
	private static String escapeJsString(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Linear search that returns the first form set whose formId equals the given id, or null when
	 * none matches.
	 */
	private FormSetModel getFormSetModel(List<FormSetModel> formSets, String formDefId) {
		for (int i = 0; i < formSets.size(); i++) {
			FormSetModel fsm = formSets.get(i);
			if (fsm.getFormId().equals(formDefId)) {
				return fsm;
			}
		}
		return null;
	}

	/**
	 * Moves a form one place later by swapping its orderIndex with the next higher one. The
	 * swapped list is then saved through saveFormSetModel, which also returns the rebuilt HTML.
	 */
	public String downIndex(String processDefId, String userTaskDefId, String formDefId, String formSetsJson) {
		List<FormSetModel> formSets = getFormSetsListByJSON(formDefId, formSetsJson);
		FormSetModel model = getFormSetModel(formSets, formDefId);
		// The old index is kept before sorting so the two entries can trade values after the
		// neighbour is found.
		int oldIndex = model.getOrderIndex();
		// The sort uses FormSetModel's own ordering so that the scan below meets entries in
		// ascending position.
		Collections.sort(formSets);
		FormSetModel targetModel = null;
		// Stops on the first entry with a larger index. If none is larger, the loop ends on the
		// last element, which is the form itself, and the swap changes nothing. Example: indexes
		// 0,1,2, moving the form at 1, stops at 2, after which the form holds 2 and the neighbour
		// holds 1.
		for (int i = 0; i < formSets.size(); i++) {
			targetModel = formSets.get(i);
			if (targetModel.getOrderIndex() > model.getOrderIndex()) {
				break;
			}
		}
		model.setOrderIndex(targetModel.getOrderIndex());
		targetModel.setOrderIndex(oldIndex);
		Collections.sort(formSets);
		// saveFormSetModel expects "<json>|<formId>". The neighbour's id is passed, which is
		// already in the list, so nothing is appended.
		String parameter = JSON.toJSONString(formSets) + "|" + targetModel.getFormId();
		return saveFormSetModel(processDefId, userTaskDefId, parameter);
	}

	/**
	 * Mirror of downIndex: walks the sorted list from the end to find the nearest entry with a
	 * smaller index and swaps the two indexes before saving.
	 */
	public String upIndex(String processDefId, String userTaskDefId, String formDefId, String formSetsJson) {
		List<FormSetModel> formSets = getFormSetsListByJSON(formDefId, formSetsJson);
		FormSetModel model = getFormSetModel(formSets, formDefId);
		int oldIndex = model.getOrderIndex();
		Collections.sort(formSets);
		FormSetModel targetModel = null;
		// Counts i down from size to 1 and reads i - 1. When the form is already first, the scan
		// ends on element 0, which is the form itself, and the indexes stay as they were.
		for (int i = formSets.size(); i > 0; i--) {
			targetModel = formSets.get(i - 1);
			if (targetModel.getOrderIndex() < model.getOrderIndex()) {
				break;
			}
		}
		model.setOrderIndex(targetModel.getOrderIndex());
		targetModel.setOrderIndex(oldIndex);
		Collections.sort(formSets);
		String parameter = JSON.toJSONString(formSets) + "|" + targetModel.getFormId();
		return saveFormSetModel(processDefId, userTaskDefId, parameter);
	}

	/**
	 * Renders the form picker page. The app id and the "from" value come from the cached process
	 * definition when one is found.
	 */
	public String getSelectForm(String processDefId, String elementId, String appId, String from) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("elementId", elementId);
		macroLibraries.put("processDefId", processDefId);
		ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processDefId);
		// Only an exactly empty appId is replaced; a null appId is kept as it is.
		if ("".equals(appId)) {
			appId = (pd != null) ? pd.getAppId() : "";
		}
		macroLibraries.put("appId", appId);
		macroLibraries.put("sid", _me.getSessionId());
		// The incoming from argument is not used; engine type 1 maps to "dw", and any other type
		// or a missing definition maps to "process".
		macroLibraries.put("from", (pd != null && pd.getEngineType() == 1) ? "dw" : "process");
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.usertask.activeapp.selectform.htm",
				macroLibraries);
	}

	/**
	 * Renders one bound-form row: title link, readonly lock icon, and action links for preview,
	 * field permissions, import/export, access control, copy, history and delete, followed by the
	 * ordering HTML from the caller. Both callers here pass isMain as false, so the "(Default)"
	 * tag and delete flag 1 come only from other callers.
	 */
	private String getBindFormFieldToList(UserTaskModel userTaskDefModel, FormModel formModel, String formSetModelId,
			boolean isMain, String orderBut, Map<String, Object> macroLibraries) {
		if (formModel == null) {
			return "";
		}
		StringBuilder formList = new StringBuilder();
		formList.append("<tr><td>");
		formList.append("<div class=\"xboxcontent\">");
		formList.append("<table cellspacing='5' cellpadding='0' border='0' width='100%'>");
		formList.append("<tr>");
		formList.append("<td width='5%'>");
		formList.append("<i class='awsui-iconfont' style='color:#57c6bc;font-size: 32px;'>&#xe706;</i>");
		formList.append("</td>");
		formList.append("<td>");
		JSONObject obj = new JSONObject();
		// The id given to the page's openFormModel is the form id with fifteen zeros in front.
		// appId, name and type complete the object.
		obj.put("id", "000000000000000" + formModel.getId());
		obj.put("appId", formModel.getAppId());
		obj.put("name", I18nRes.findValue("_bpm.platform", formModel.getTitle()));
		obj.put("type", "BMForm");
		formList.append("<span style='font-size:18px;'>");
		formList
				.append("<a style='font-size:18px;' onclick='")
				.append(Html.toCallJS("openFormModel", new Object[] { Html.toJSObj(obj.toString()) }))
				.append("'>");
		// The visible title is HTML-escaped; the JSON object above goes through Html.toCallJS and
		// Html.toJSObj instead.
		formList.append(escapeHtml(I18nRes.findValue("_bpm.platform", formModel.getTitle())));
		formList.append("</a></span>");
		if (isMain) {
			formList.append("<span style='font-weight:bold;font-size:13px;padding-left:5px;'>(Default)</span>");
		}
		formList.append("<span id='FormLockFlag-" + formModel.getId() + "'>");
		boolean isFormDataModify = FormEngineHelper.getInstance().isFormDataModify(userTaskDefModel, formModel);
		// A form is locked only when its data is not modifiable for this task and its id appears
		// somewhere in the task's operating authorization text. Either way the shared map's
		// formReadonly flag is overwritten.
		if (!isFormDataModify && (userTaskDefModel.getOperatingAuthorization().indexOf(formModel.getId()) > -1)) {
			macroLibraries.put("formReadonly", true);
			formList.append("<img src='../commons/img/lock_16.png' style='vertical-align: initial;margin-left: 5px;' title='"+I18nRes.findValue("_bpm.platform", "表单不可修改")+"' />");
		} else {
			macroLibraries.put("formReadonly", false);
		}
		formList.append("</span>");
		formList.append("</td>");
		formList.append("<td align='right' width='551px'>");
		//预览按钮
		formList.append("<a href='#' style='display:inline-block' onclick=\"openPreviewForm('./w?sid=").append(_me.getSessionId()).append("&cmd=CONSOLE_M_FORM_DESIGN_DISPLAY_PREVIEW").append("&formDefId=").append(formModel.getId()).append("');return false;\"")
				.append(" title='" + I18nRes.findValue("_bpm.platform", "预览表单模板") + "'>" + I18nRes.findValue("_bpm.platform", "预览") + "</a>");
		//操作权限
		formList.append("<a href='#' style='margin-left: 15px;display:inline-block' onclick=\"setFieldPermission('"+formModel.getId()+"');return false;\"")
				.append(" title='" + I18nRes.findValue("_bpm.platform", "设置表单字段的操作权限") + "'>" + I18nRes.findValue("_bpm.platform", "操作权限") + "</a>");
		//导出导入
		formList.append("<a href='#' style='margin-left: 15px;display:inline-block' onclick=\"impAndExpFormData('"+formModel.getId()+"','"+escapeHtml(escapeJsString(formModel.getTitle()))+"');return false;\"")
				.append(" title='" + I18nRes.findValue("_bpm.platform", "设置表单数据导入导出策略") + "'>" + I18nRes.findValue("_bpm.platform", "导入导出") + "</a>");
		//访问权限
		formList.append("<a href='#' style='margin-left: 15px;display:inline-block' onclick=\"openAC('"+formModel.getId()+"','"+FormACCM.resourceType+"');return false;\"")
				.append(" title='" + I18nRes.findValue("_bpm.platform", "限定哪些用户可以访问该表单") + "'>" + I18nRes.findValue("_bpm.platform", "访问权限") + "</a>");
		//非DW流程才显示表单复制
		if (userTaskDefModel.getProcessDefinition().getEngineType() != 1) {
			// The copy link passes the process and task ids so the copy page can load the task's
			// stored model. It appears only when the engine type is not 1, the value getSelectForm
			// treats as "dw".
			formList.append("<a href='#' style='margin-left: 15px;display:inline-block' onclick=\"openCopy('"+formModel.getId()+"','"+userTaskDefModel.getProcessDefinition().getId()+"','"+userTaskDefModel.getId()+"');return false;\"")
					.append(" title='" + I18nRes.findValue("_bpm.platform", "设定历史表单作为模板，提高用户填单效率") + "'>" + I18nRes.findValue("_bpm.platform", "表单复制") + "</a>");
		}
		//表单留痕
		formList.append("<a href='#' style='margin-left: 15px;display:inline-block' onclick=\"formDataHistoryField('"+formModel.getId()+"','"+userTaskDefModel.getProcessDefinition().getId()+"','"+userTaskDefModel.getId()+"');return false;\"")
				.append(" title='" + I18nRes.findValue("_bpm.platform", "记录表单字段数据修改历史") + "'>" + I18nRes.findValue("_bpm.platform", "表单留痕") + "</a>");
		//删除
		formList.append("<a class='readonlycls' href='#' style='margin-left: 15px;display:inline-block' onclick=\"removeBindReport('").append(userTaskDefModel.getProcessDefinition().getId()).append("','").append(userTaskDefModel.getId()).append("','").append(formModel.getId()).append("',").append(isMain ? 1 : 0)
				.append(");return false;\">" + I18nRes.findValue("_bpm.platform", "删除") + "</a>");
		//排序
		formList.append(orderBut);
		// orderBut is appended as given, so the caller decides which arrows appear.
		formList.append("</td>");
		formList.append("</tr>");
		formList.append("</table>");
		formList.append("</div>");
		return formList.toString();
	}

	/**
	 * Builds the permission table rows for one form. A header row for the main table comes first,
	 * then one row per main-table field, then for each sub-sheet a header row with add, remove and
	 * related options followed by its field rows. Each row carries the hidden and readonly
	 * checkboxes and, for fields, an access-control icon and button.
	 */
	private String getBOPropertiesListPage(UserTaskModel stepModel, String formId, List<FormSetModel> formSets) {
		StringBuilder sb = new StringBuilder();
		FormItemModel formItemModel = FormCache.getInstance().getMastFormItemModel(formId);
		FormModel formModel = FormCache.getInstance().getModel(formId);
		BOModel boModel = null;
		// Without a main form item there is no bound data model, so only a message row is produced
		// and sub-sheets are skipped.
		if (formItemModel == null) {
			sb.append("<tr><td colspan='2' align='center' valign='middle'><b>"+I18nRes.findValue("_bpm.platform","当前表单模型没有绑定数据存储模型") +"！</b></td></tr>");
		} else {
			String isAcImg = "";
			String accessButton = "";
			boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
			if (boModel != null) {
				sb.append("<tr><td valign='middle' style='background-color:#f9f9f9;'><b>").append(I18nRes.findValue("_bpm.platform",  "主表")).append(":").append(escapeHtml(boModel.getName())).append("(").append(escapeHtml(boModel.getTitle())).append(")</b></td>");
				sb.append("<td valign='middle' style='background-color:#f9f9f9;'>");
				// checkIndex -1 marks a table header: the checkbox becomes the select-all box, and
				// its state comes from checkAll over the form sets.
				sb.append(getHiddenCheckBox(formId, boModel, null, null, "fieldIsDisplay_" + boModel.getId(), -1, "saveFieldSecurity", formSets));
				sb.append("</td>");
				sb.append("<td style='background-color:#f9f9f9;'>");
				sb.append(getReadonlyCheckBox(formId, boModel, null, null, "fieldIsRead_" + boModel.getId(), -1, "saveFieldSecurity", formSets));
				sb.append("</td>");
				sb.append("<td style='background-color:#f9f9f9;'>");
				sb.append("</td>");
				sb.append("</tr>");
			} else {
				sb.append("<tr><td  colspan='4' align='center' valign='middle'><b>"+I18nRes.findValue("_bpm.platform","主表绑定的存储模型丢失") +"</b></td></tr>");
			}
			// Runs even when the main model lookup failed above, in which case the item list
			// depends on how BOCache handles a null model.
			List<BOItemModel> boItemList = BOCache.getInstance().getBOItemList(boModel);
			if (boItemList != null) {
				// Counts only non-null items, so element ids fieldIsDisplay_N and fieldIsRead_N,
				// bindField_N and img_N stay consecutive from 0.
				int checkIndex = 0;
				for (BOItemModel model : boItemList) {
					if (model != null) {
						sb.append("<tr><td style='width:53%;line-height:9px;'><i class=\"awsui-iconfont\" style='display:inline-block;margin-right:2px;color:#b2abdb;font-size:13px'>&#xe7ff;</i>").append(escapeHtml(boModel.getName())).append(".").append(escapeHtml(model.getName())).append("<br/><br/><font color=gray>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;").append(escapeHtml(boModel.getTitle())).append(".").append(escapeHtml(model.getTitle())).append("</font></td>");
						// Looks up the stored property for this field within the form sets by form
						// id, model id and field name. Its id keys both the access-control link
						// and the hidden input.
						BOPropertyModel bindFieldModel = ProcessDefUtil.getUserTaskFormSetsOfBOPropertyModel(formSets,formItemModel.getFormId(), boModel.getId(), model.getName());
						// ##display## is a placeholder that is replaced below with "" or "none",
						// so the same markup can be shown or hidden.
						accessButton = "<span id='bindField_" + checkIndex + "' style='cursor:pointer;display:##display##;'>" + "<a href='#' onclick=\"openAc('" + bindFieldModel.getId() + "','" + FormBOACCM.resourceType + "'); return false;\">" + "<img src='../apps/_bpm.platform/img/model/primaryKey.gif' align='absmiddle' border=0 style='display:inline-block;'></a></span>";
						// The icon colour and tooltip depend only on whether any access-control
						// entry exists for this field's property id.
						boolean isAc = AccessControlCache.getACList(FormBOACCM.resourceType, bindFieldModel.getId()).hasNext();
						isAcImg = "<i id='img_"+ checkIndex +"' " + " class=\"awsui-iconfont\" style='cursor:pointer;display:##display##;color:"+(isAc ? "#f0bd3d" : "green")+"' " + " title='"+(isAc ? I18nRes.findValue("_bpm.platform", "已授予身份访问权限") : I18nRes.findValue("_bpm.platform", "未授予身份访问权限"))+"'>" +"&#xe6d5;</i>";
						sb.append("<td>");
						sb.append(getHiddenCheckBox(formId, boModel, model, bindFieldModel, "fieldIsDisplay_" + checkIndex, checkIndex, "saveFieldSecurity", formSets));
						sb.append("</td>");
						sb.append("<td>");
						sb.append(getReadonlyCheckBox(formId, boModel, model, bindFieldModel, "fieldIsRead_" + checkIndex, checkIndex, "saveFieldSecurity", formSets));
						sb.append("</td>");
						sb.append("<td>");
						// The access icon and button are visible only when the field is
						// displayable in the data model and the task's property does not hide it.
						if (model.isDisplay() && bindFieldModel.isDisplay()) {
							sb.append("&nbsp;" + isAcImg.replaceAll("##display##", "")).append("&nbsp;&nbsp;");
							sb.append(accessButton.replaceAll("##display##", "")).append("&nbsp;&nbsp;");
						} else {
							sb.append("&nbsp;" + isAcImg.replaceAll("##display##", "none")).append("&nbsp;&nbsp;");
							sb.append(accessButton.replaceAll("##display##", "none")).append("&nbsp;&nbsp;");
						}
						sb.append("</td></tr>\n");
						checkIndex++;
					}
				}
			}
			// Sub-sheets of the form, each bound to its own data model and rendered after the main
			// fields.
			List<FormItemModel> sheets = FormCache.getInstance().getSubFormItemList(formId);
			if (sheets != null && sheets.size() > 0) {
				// Declared outside the sheet loop, so sub-table ids (sfieldIsDisplay_N,
				// bindFieldS_N, imgs_N) keep counting across all sub-sheets and never repeat
				// within one page.
				int sCheckIndex = 0;
				for (int p = 0; p < sheets.size(); p++) {
					FormItemModel subSheetModel = sheets.get(p);
					String opa = stepModel.getOperatingAuthorization();
					// When the sub-sheet id is absent from the operating authorization text, the
					// sheet is treated as newly configured and both add and remove start checked.
					boolean isCreate = (opa.indexOf(subSheetModel.getId()) == -1);
					boModel = BOCache.getInstance().getModel(subSheetModel.getBoModelId());
					boItemList = BOCache.getInstance().getBOItemList(boModel);
					if (boItemList != null) {
						if (boModel != null) {
							// FormEngineHelper is asked about the stored setting only when the
							// sheet already appears in the operating authorization.
							boolean isAddCheck = isCreate || FormEngineHelper.getInstance().isFormItemDataAdd(stepModel, formModel, subSheetModel.getId());
							String addCheck = isAddCheck ? "checked" : "";
							String removeCheck = isCreate || FormEngineHelper.getInstance().isFormItemDataRemove(stepModel, formModel, subSheetModel.getId()) ? "checked" : "";
							sb.append("<tr><td valign='middle' name='paramArea' style='background-color:#f9f9f9;'><b>").append(I18nRes.findValue("_bpm.platform", "子表")).append("："+escapeHtml(boModel.getName())+"(").append(escapeHtml(boModel.getTitle())).append(")</b><br/>");
							sb.append("<input class=\"awsui-checkbox\" ").append(addCheck).append(" id=\"isFormDataAdd").append(boModel.getId()).append("\" name=\"isFormDataAdd\" value=\"").append(subSheetModel.getId()).append("\" type=\"checkbox\"/>");
							sb.append("<label class=\"awsui-checkbox-label\" for=\"isFormDataAdd").append(boModel.getId()).append("\">"+I18nRes.findValue("_bpm.platform", "允许新增")+"</label>");
							boolean isSaveMain = FormEngineHelper.getInstance().isFormItemSaveMainWhenAdded(stepModel, formModel, subSheetModel.getId());
							String saveMainCheck = isSaveMain ? "checked" : "";
							// The "save main when added" option is wrapped in a span that is
							// hidden while adding is unchecked; the page script presumably toggles
							// it, and the server only sets its starting state.
							sb.append("<span name=\"isFISaveMainWhenAddedSpan\" style=\"" + (isAddCheck ? "" : "display:none;") + "\">( ");
							sb.append("<input class=\"awsui-checkbox\" ").append(saveMainCheck).append(" id=\"isFISaveMainWhenAdded").append(boModel.getId()).append("\" name=\"isFISaveMainWhenAdded\" value=\"").append(subSheetModel.getId()).append("\" type=\"checkbox\"/>");
							sb.append("<label class=\"awsui-checkbox-label\" for=\"isFISaveMainWhenAdded").append(boModel.getId()).append("\">"+I18nRes.findValue("_bpm.platform", "提示保存主表")+"</label>");
							sb.append(" )</span>");
							if (!UtilString.isEmpty(subSheetModel.getDictionaryFileName())) {//是参考数据的
								boolean isRefBtn = FormEngineHelper.getInstance().isFormItemRefBtn(stepModel,formModel, subSheetModel.getId());
								String refBtn = isRefBtn ? "checked" : "";
								// For dictionary-backed sheets the related-entry option is shown
								// in the opposite case: its span is hidden while adding is
								// checked.
								sb.append("<span name=\"isFIRefBtnSpan\" style=\"" + (isAddCheck ? "display:none;" : "") + "\"><input class=\"awsui-checkbox\" ").append(refBtn).append(" id=\"isFIRefBtn").append(boModel.getId()).append("\" name=\"isFIRefBtn\" value=\"").append(subSheetModel.getId()).append("\" type=\"checkbox\"/>");
								sb.append("<label class=\"awsui-checkbox-label\" for=\"isFIRefBtn").append(boModel.getId()).append("\">"+I18nRes.findValue("_bpm.platform", "允许参考录入")+"</label></span>");
							}
							sb.append("<input class=\"awsui-checkbox\" ").append(removeCheck).append(" id=\"isFormDataRemove").append(boModel.getId()).append("\" name=\"isFormDataRemove\" value=\"").append(subSheetModel.getId()).append("\" type=\"checkbox\"/>");
							sb.append("<label class=\"awsui-checkbox-label\" for=\"isFormDataRemove").append(boModel.getId()).append("\">"+I18nRes.findValue("_bpm.platform", "允许删除")+"</label></td>");
							sb.append("</td>");
							sb.append("<td valign='middle' style='background-color:#f9f9f9;'>");
							// The sub-table header uses the S-suffixed save function name, so
							// setCheckBox emits true as the last saveFieldSecurity argument for
							// sub-table fields.
							sb.append(getHiddenCheckBox(formId, boModel, null, null, "sfieldIsDisplay_" + boModel.getId(), -1,"saveFieldSecurityS", formSets));
							sb.append("</td>");
							sb.append("<td style='background-color:#f9f9f9;'>");
							sb.append(getReadonlyCheckBox(formId, boModel, null, null, "sfieldIsRead_" + boModel.getId(), -1,"saveFieldSecurityS", formSets));
							sb.append("</td>");
							sb.append("<td style='background-color:#f9f9f9;'>");
							sb.append("</td>");
							sb.append("</tr>");
						} else {
							sb.append("<tr><td  colspan='4' align='center' valign='middle'><b>"+I18nRes.findValue("_bpm.platform","子表绑定的存储模型丢失") +"</b></td></tr>");
						}
						// Runs even when the sheet's data model was missing; the rows then read
						// names from that model.
						for (int i = 0; i < boItemList.size(); i++) {
							BOItemModel boItemModel = boItemList.get(i);
							if (boItemModel != null) {
								sb.append("<tr><td nowrap><i class=\"awsui-iconfont\" style='display:inline-block;margin-right:2px;color:#b2abdb;font-size:13px'>&#xe7ff;</i>").append(escapeHtml(boModel.getName())).append(".").append(escapeHtml(boItemModel.getName())).append("<br><font color=gray>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;").append(escapeHtml(boModel.getTitle())).append(".").append(escapeHtml(boItemModel.getTitle())).append("</font></td>");
								// Sub-sheet fields are looked up with the main form item's form
								// id, because all properties of a form, sub-sheets included, are
								// stored in that form's one form set.
								BOPropertyModel bindFieldModel = ProcessDefUtil.getUserTaskFormSetsOfBOPropertyModel(formSets,formItemModel.getFormId(), boModel.getId(), boItemModel.getName());
								accessButton = "<span id='bindFieldS_" + sCheckIndex + "' style='cursor:pointer;display:##display##;'>" + "<a href='#' onclick=\"openAc('" + bindFieldModel.getId() + "','" + FormBOACCM.resourceType + "'); return false;\">" + "<img src='../apps/_bpm.platform/img/model/primaryKey.gif' style='display:inline-block;' align='absmiddle' border=0></a>";
								sb.append("<td>");
								sb.append(getHiddenCheckBox(formId, boModel, boItemModel, bindFieldModel, "sfieldIsDisplay_" + sCheckIndex, sCheckIndex, "saveFieldSecurityS", formSets));
								sb.append("</td>");
								sb.append("<td>");
								sb.append(getReadonlyCheckBox(formId, boModel, boItemModel, bindFieldModel, "sfieldIsRead_" + sCheckIndex, sCheckIndex, "saveFieldSecurityS", formSets));
								sb.append("</td>");
								sb.append("<td>");
								boolean isAc = AccessControlCache.getACList(FormBOACCM.resourceType, bindFieldModel.getId()).hasNext();
								isAcImg = "<i id='imgs_"+ sCheckIndex +"' " + " class=\"awsui-iconfont\" style='cursor:pointer;display:##display##;color:"+(isAc ? "#f0bd3d" : "green")+"' " + " title='"+(isAc ? I18nRes.findValue("_bpm.platform", "已授予身份访问权限") : I18nRes.findValue("_bpm.platform", "未授予身份访问权限"))+"'>" +"&#xe6d5;</i>";
								// Same visibility rule as for main fields: both the item and the
								// stored property must be displayed for the access icon and button
								// to show.
								if (boItemModel.isDisplay() && bindFieldModel.isDisplay()) {
									sb.append("&nbsp;" + isAcImg.replaceAll("##display##", "")).append("&nbsp;&nbsp;");
									sb.append(accessButton.replaceAll("##display##", "")).append("&nbsp;&nbsp;");
								} else {
									sb.append("&nbsp;" + isAcImg.replaceAll("##display##", "none")).append("&nbsp;&nbsp;");
									sb.append(accessButton.replaceAll("##display##", "none")).append("&nbsp;&nbsp;");
								}
								sb.append("</td></tr>\n");
								sCheckIndex++;
							}
						}
					}
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Readonly checkbox wrapper. The name is the id text before the first underscore, for example
	 * fieldIsRead_3 gives fieldIsRead, so each column shares one name. An id without an underscore
	 * would make substring throw.
	 */
	private String getReadonlyCheckBox(String formDefId, BOModel boModel, BOItemModel boItemModel, BOPropertyModel bindFieldModel, String id, int checkIndex, String saveFunctionName, List<FormSetModel> formSets) {
		StringBuilder html = new StringBuilder();
		String name = id.substring(0, id.indexOf("_"));
		// Header boxes (checkIndex -1) get the select-all label; setCheckBox compares against that
		// same translated text to add a tooltip.
		String label = checkIndex == -1 ? I18nRes.findValue("_bpm.platform",  "全选") : I18nRes.findValue("_bpm.platform", "只读");
		String type = "readonly";
		setCheckBox(formDefId, boModel, boItemModel, bindFieldModel, id, name, checkIndex, saveFunctionName, html, type, label, formSets);
		return html.toString();
	}

	/**
	 * Same as getReadonlyCheckBox but for the hidden column; setCheckBox then uses type "hidden"
	 * to read display instead of modify.
	 */
	private String getHiddenCheckBox(String formDefId, BOModel boModel, BOItemModel boItemModel, BOPropertyModel bindFieldModel, String id, int checkIndex, String saveFunctionName, List<FormSetModel> formSets) {
		StringBuilder html = new StringBuilder();
		String name = id.substring(0, id.indexOf("_"));
		String label = checkIndex == -1 ? I18nRes.findValue("_bpm.platform", "全选") : I18nRes.findValue("_bpm.platform", "隐藏");
		String type = "hidden";
		setCheckBox(formDefId, boModel, boItemModel, bindFieldModel, id, name, checkIndex, saveFunctionName, html, type, label, formSets);
		return html.toString();
	}

	/**
	 * Appends one checkbox, its label and, for field rows, a change handler. Header boxes (no
	 * item) get the check-all class and a checked state from checkAll. Field boxes take their
	 * checked and disabled state from the stored property and the data model item.
	 */
	private void setCheckBox(String formId, BOModel boModel, BOItemModel boItemModel, BOPropertyModel bindFieldModel,
			String id, String name, int checkIndex, String saveFunctionName, StringBuilder html, String type, String label,
			List<FormSetModel> formSets) {
		// The hidden input carries the property id together with the item id, model id, field name
		// and AC flag, for the page to read back when saving. A property without an item would
		// fail here, and the callers pass both or neither.
		if (bindFieldModel != null) {
			html.append("<input type='hidden' id='").append(bindFieldModel.getId()).append("'");
			html.append(" boItemModelId='").append(boItemModel.getId()).append("'");
			html.append(" boDefId='").append(boModel.getId()).append("'");
			html.append(" fieldName='").append(boItemModel.getName()).append("'");
			html.append(" acSetting='").append(bindFieldModel.isACSetting()).append("'");
			html.append(">");
		}
		// The group attribute below is "all" + type + model id, so a header box and its field
		// boxes in the same column and table share one group.
		html.append("<input class='awsui-checkbox").append(boItemModel == null ? " check-all" : "").append("' type='checkbox' ftype='");
		html.append(type);
		html.append("' ");
		html.append(boModel != null ? "boModel='" + boModel.getId() + "'" : "");
		// A field not displayable in the data model is disabled in both columns. A displayable but
		// non-modifiable field is disabled only in the readonly column, and boitemmodify tells the
		// script which case applies.
		if (boItemModel != null) {
			if (boItemModel.isDisplay()) {
				if (type.equals("readonly")) {
					html.append(boItemModel.isModify() ? "" : " disabled");
					html.append(" boitemmodify='").append(boItemModel.isModify()).append("'");
				}
			} else {
				html.append(" disabled");
			}
		}
		// The value is "field*modelId" for field rows and empty for headers, so the script can
		// tell which field a box belongs to.
		html.append(" id='" + id + "' name='" + name + "' value='");
		if (boItemModel != null) {
			html.append(boItemModel.getName() + "*" + boModel.getId());
		}
		html.append("'");
		// A field box in the hidden column is checked when the stored property is not displayed;
		// in the readonly column it is checked when the property is not modifiable.
		if (type.equals("hidden")) {
			if (bindFieldModel == null) {
				html.append(checkAll(formId, boModel.getId(), type, formSets) ? "checked" : "");
			} else {
				html.append(!bindFieldModel.isDisplay() ? "checked" : "");
			}
		}
		if (type.equals("readonly")) {
			if (bindFieldModel == null) {
				html.append(checkAll(formId, boModel.getId(), type, formSets) ? "checked" : "");
			} else {
				html.append(!bindFieldModel.isModify() ? "checked" : "");
			}
		}
		// Links each field box to its column header; see the note above on how the group value is
		// formed.
		html.append(" group='all").append(type).append(boModel.getId()).append("'");
		html.append(">");
		html.append("<label class='awsui-checkbox-label'");
		html.append(boItemModel != null ? " style='padding-right: 9px;'" : "");
		// Only the select-all header gets a tooltip naming its column, since its label alone does
		// not say hidden or readonly.
		if (label.equals(I18nRes.findValue("_bpm.platform", "全选"))) {
			html.append(" title='").append(label).append(type.equals("hidden") ? I18nRes.findValue("_bpm.platform", "隐藏字段") : I18nRes.findValue("_bpm.platform", "只读字段")).append("'");
		}
		html.append(" for='" + id + "'>" + label + "</label>");

		// Only field rows get a handler. It binds to the ifChanged event on this id and calls the
		// page's saveFieldSecurity with the save command, index, form, model and field. The final
		// boolean is true only for sub-table save names ending in "S".
		if (boItemModel != null) {
			html.append("\n<script>\n");
			html.append("$('#").append(id).append("').on('ifChanged',function(){").append("\n");
			html.append("saveFieldSecurity('" + (bindFieldModel == null ? "" : bindFieldModel.getId()) + "',frmMain,'" + "CONSOLE_M_PROCESS_USERTASK_ACTIVEAPP_BINDFIELD_SAVE" + "'," + checkIndex + ",'" + formId + "','" + boModel.getId() + "','"
					+ (boItemModel == null ? "" : boItemModel.getName()) + "',this, "+saveFunctionName.endsWith("S")+");\nreturn false;\n");
			html.append("});\n");
			html.append("</script>");
		}
	}

	/**
	 * Decides whether a header select-all box starts checked. It is false as soon as a matching
	 * form set has, for this data model, a displayed property (hidden column) or a modifiable one
	 * (readonly column), or has no property for that model at all. Null form sets or no matching
	 * form id give true.
	 */
	private boolean checkAll(String formDefId, String boDefId, String type, List<FormSetModel> formSets) {
		if (formSets != null) {
			for (int i = 0; i < formSets.size(); i++) {
				FormSetModel fsm = formSets.get(i);
				// Every form set with this form id is checked, not only the first.
				if (fsm.getFormId().equals(formDefId)) {
					int size = fsm.getBoPropertys().size();
					boolean isFind = false;
					for (int j = 0; j < size; j++) {
						BOPropertyModel model = fsm.getBoPropertys().get(j);
						// Example for the hidden column: properties for model B with display
						// false,false give true, while false,true returns false at the second one.
						if (model.getBoDefId().equals(boDefId)) {
							isFind = true;
							switch (type) {
							case "hidden":
								if (model.isDisplay()) {
									return false;
								}
								break;
							case "readonly":
								if (model.isModify()) {
									return false;
								}
								break;
							default:
								break;
							}
						}
					}
					// A form set that lists nothing for this model counts as "not all", so a
					// freshly bound model does not start with select-all checked.
					if (!isFind) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * parameter is "<formSets JSON>|<formId>". The formIds and their order are read from the JSON.
	 * Entries already in the JSON keep their settings and properties; an entry without properties
	 * gets a fresh property list taken from the current BO models. formId is appended at the end
	 * when it is not already found in the list.
	 */
	public String saveFormSetModel(String processDefId, String userTaskDefId, String parameter) {
		// Produces a JSON object with the rebuilt form sets, the form rows HTML, the import/export
		// select options, and the default operating authorization for the form named after the
		// "|".
		StringBuilder formIdList = new StringBuilder();
		// Without a "|" the array has one element and reading param[1] throws. Callers here always
		// add one, and removeFormSetModel passes "0" as the form id.
		String[] param = parameter.split("\\|");
		String formSetsJson = param[0];
		String formId = param[1];
		StringBuilder formListHtml = new StringBuilder();
		List<FormSetModel> formSets = new ArrayList<FormSetModel>();
		JSONArray currentList;
		// Bad JSON is printed and treated as an empty list, so the result is then built from the
		// form id after "|" alone.
		try {
			currentList = JSONArray.parseArray(formSetsJson);
		} catch (Exception e) {
			e.printStackTrace();
			currentList = new JSONArray();
		}
		Map<String, Class> propertyMap = new HashMap<String, Class>();
		Map<String, FormSetModel> existingSets = new HashMap<String, FormSetModel>();
		propertyMap.put("boPropertys", BOPropertyModel.class);
		// Form ids are collected space-separated in JSON order; this text, not the JSON array,
		// decides the final order and the new orderIndex values.
		for (int i = 0; i < currentList.size(); i++) {
			FormSetModel fsm = JSONObject.toJavaObject(currentList.getJSONObject(i), FormSetModel.class);
			formIdList.append(fsm.getFormId()).append(" ");
			// On a duplicate form id the first entry's settings are kept. The second occurrence
			// later finds nothing in the map and starts from a fresh FormSetModel.
			if (!existingSets.containsKey(fsm.getFormId())) {
				existingSets.put(fsm.getFormId(), fsm);
			}
		}
		// A substring test on the joined text; when the id is not found it is appended as the last
		// entry. Ids that have no cached form are skipped in the loop below, so they never reach
		// the result.
		if (formIdList.indexOf(formId) == -1) {
			formIdList.append(formId);
		}
		FormModel newFormModel = FormCache.getInstance().getModel(formId);
		
		// When no stored task exists, a placeholder task with only its id and a process definition
		// holding the id is used, so the row rendering can still read the process id.
		UserTaskModel userTaskModel = UserTaskDefUtil.getModel(processDefId, userTaskDefId);
		if (userTaskModel == null) {
			ProcessDefinition tmpPd=new ProcessDefinition();
			tmpPd.setId(processDefId);
			userTaskModel = new UserTaskModel(userTaskDefId,tmpPd);
		}
		if (formIdList.length() > 0) {
			// Position j becomes the orderIndex, so the indexes are rewritten to 0..n-1 on every
			// save, counting skipped ids as well.
			String[] form = formIdList.toString().split(" ");
			for (int j = 0; j < form.length; j++) {
				String id = form[j];
				FormModel tmpForm = FormCache.getInstance().getModel(id);
				if (tmpForm != null) {
					// Taking the entry out of the map keeps the existing id, settings and
					// properties; a form that was only appended starts fresh.
					FormSetModel fsm = existingSets.remove(id);
					if (fsm == null) {
						fsm = new FormSetModel();
					}
					fsm.setFormId(id);
					fsm.setOrderIndex(j);
					// Default properties, one per non-null field of the main model and of each
					// sub-sheet model, with only model id and field name set. They are used only
					// when the entry has none.
					List<BOPropertyModel> boPropertys =new ArrayList<BOPropertyModel>();
					FormItemModel formItemModel = FormCache.getInstance().getMastFormItemModel(tmpForm.getId());
					if (formItemModel != null) {
						BOModel metaDataModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
						List<BOItemModel> boItemList = BOCache.getInstance().getBOItemList(metaDataModel);
						if (boItemList != null) {
							int checkIndex = 0;
							for (BOItemModel model : boItemList) {
								if (model != null) {
									BOPropertyModel boProperty = new BOPropertyModel();
									boProperty.setBoDefId(metaDataModel.getId());
									boProperty.setFieldName(model.getName());
									boPropertys.add(boProperty);
								}
							}
						}

						// Sub-sheet fields are added to the same list as the main fields, so one
						// form set holds all of a form's field properties.
						List<FormItemModel> sheets = FormCache.getInstance().getSubFormItemList(tmpForm.getId());
						if (sheets != null && sheets.size() > 0) {
							for (int p = 0; p < sheets.size(); p++) {
								FormItemModel subSheetModel = sheets.get(p);
								BOModel boModel = BOCache.getInstance().getModel(subSheetModel.getBoModelId());
								boItemList = BOCache.getInstance().getBOItemList(boModel);
								if (boItemList != null) {
									for (BOItemModel model : boItemList) {
										if (model != null) {
											BOPropertyModel boProperty = new BOPropertyModel();
											boProperty.setBoDefId(boModel.getId());
											boProperty.setFieldName(model.getName());
											boPropertys.add(boProperty);
										}
									}
								}
							}
						}
					}
					// Existing non-empty property lists are kept unchanged even if the data model
					// has gained or lost fields since.
					if (fsm.getBoPropertys() == null || fsm.getBoPropertys().isEmpty()) {
						fsm.setBoPropertys(boPropertys);
					}
					formSets.add(fsm);

					String buttonUp = "&nbsp;<a href=''  onClick=\"execOrder('" + processDefId + "','" + userTaskDefId + "','" + id + "','" + "CONSOLE_M_PROCESS_USERTASK_ACTIVEAPP_FORM_ARRORUP_SAVE" + "');return false;\"><img src='../apps/_bpm.platform/img/model/navup.gif' alt='"+I18nRes.findValue("_bpm.platform","上移一个位置")+"' align='bottom' border=0></a>";
					String buttonDown = "&nbsp;<a href=''  onClick=\"execOrder('" + processDefId + "','" + userTaskDefId + "','" + id + "','" + "CONSOLE_M_PROCESS_USERTASK_ACTIVEAPP_FORM_ARRORDOWN_SAVE" +"');return false;\"><img src='../apps/_bpm.platform/img/model/navdown.gif' alt='"+I18nRes.findValue("_bpm.platform","下移一个位置")+"' align='bottom' border=0></a>";
					StringBuilder listHtml = new StringBuilder();
					// Same arrow rules as getActiveApp, but counted over form.length, which
					// includes any ids skipped above for lacking a cached form.
					listHtml.append("<div style=\"width:40px;float:right;\">").append(j > 0 & form.length > 1 ? buttonUp : "").append(j < form.length - 1 ? buttonDown : "").append("</div>");
					// A throwaway map is passed, so the readonly flag written by the row renderer
					// is discarded here.
					formListHtml.append(getBindFormFieldToList(userTaskModel, tmpForm, id, false, listHtml.toString(), new HashMap<String, Object>()));
				}
			}
		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("formSets", JSON.toJSONString(formSets));
		map.put("html", formListHtml.toString());
		// The select options are built from the final list by UserTaskPropertiesWeb, with this
		// action's context.
		map.put("ImpExpSelectOption",new UserTaskPropertiesWeb(getContext()).getFormSetsSelectOption(formSets));
		// Only the form named in the parameter is used, and a form missing from the cache gives an
		// empty array.
		map.put("opaDefault", getOpaDefault(newFormModel));
		return JSON.toJSONString(map);
	}

	/**
	 * Default operating-authorization entries for a newly bound form: one main entry with data
	 * add, modify and remove allowed and snapshots off, then one entry per sub-sheet with add and
	 * remove allowed. A form without a main item gives an empty array.
	 */
	private JSONArray getOpaDefault(FormModel newFormModel) {
		JSONArray opaArr = new JSONArray();
		if (newFormModel == null) {
			return opaArr;
		} 
		FormItemModel formItemModel = FormCache.getInstance().getMastFormItemModel(newFormModel.getId());
		//主表
		if (formItemModel != null) {
			// The main entry is keyed by formDefId with isMain true, while sub-sheet entries are
			// keyed by formItemDefId instead.
			JSONObject opa = new JSONObject();
			opa.put("formDefId", newFormModel.getId());
			opa.put("isMain", true);
			opa.put("isFormDataAdd", true);
			opa.put("isFormDataModify", true);
			opa.put("isFormDataRemove", true);
			opa.put("isFormDataSnapshot", false);
			opa.put("isSaveRequired", true);
			opa.put("isEditSecurity", false);
			opa.put("isFormDataSnapshotList", false);
			opaArr.add(opa);
			List<FormItemModel> sheets = FormCache.getInstance().getSubFormItemList(newFormModel.getId());
			if (sheets != null && sheets.size() > 0) {
				for (int p = 0; p < sheets.size(); p++) {
					FormItemModel subSheetModel = sheets.get(p);
					JSONObject sub = new JSONObject();
					sub.put("formItemDefId", subSheetModel.getId());
					sub.put("isFormDataAdd", true);
					sub.put("isFormDataRemove", true);
					sub.put("isFISaveMainWhenAdded", false);
					sub.put("isFIRefBtn", false);
					opaArr.add(sub);
				}
			}
		}
		return opaArr;
	}

	/**
	 * Copies one kind of setting to several user tasks and returns a JSON object keyed by each
	 * target task id. The ids are "|"-separated. type "comments" copies comment models, "event"
	 * copies execution listeners, and anything else copies form sets and import/export settings.
	 */
	public String copyFormToAll(String userTaskDefIds, String formSets,String formImpExps, String commentModels, String executionListeners, String type) {
		String[] userTaskDefIdArray = userTaskDefIds.split("\\|");
		// Each copied comment gets a new object id; every copy is a fresh object made by a JSON
		// round trip, so targets do not share instances.
		if ("comments".equals(type)) {
			JSONObject commentModelJO = new JSONObject();
			JSONArray currentCommentJA = JSONArray.parseArray(commentModels);
			for (String userTaskDefId : userTaskDefIdArray) {
				JSONArray commentModelsJR = new JSONArray();
				for (Object currentComment : currentCommentJA) {
					JSONObject commentItem = JSONObject.parseObject(JSON.toJSONString(currentComment));
					// targetDefId is read as "<comma list>|<rest>" and is rewritten only when it
					// splits into exactly two parts; a missing targetDefId would fail on split.
					String[] itemArr = commentItem.getString("targetDefId").split("\\|");
					String newTarget = "";
					// The target task's own id is dropped from the comma list. Example:
					// targetDefId t1,t2|x copied to t2 becomes t1|x, and copied to t3 stays
					// t1,t2|x.
					if (itemArr.length == 2) {
						String newTargetOne = "";
						String[] oneArr = itemArr[0].split(",");
						for (int i = 0; i < oneArr.length; i++) {
							if (!userTaskDefId.equals(oneArr[i])) {
								newTargetOne += oneArr[i] + ",";
							}
						}
						if (newTargetOne.length() > 0) {
							newTargetOne = newTargetOne.substring(0, newTargetOne.length() - 1);
						}
						newTarget = newTargetOne + "|" + itemArr[1];
						commentItem.put("targetDefId", newTarget);
					}
					commentItem.put("id", UUIDGener.getObjectId());
					commentModelsJR.add(commentItem);
				}
				commentModelJO.put(userTaskDefId, commentModelsJR);
			}
			return commentModelJO.toString();
		} else if ("event".equals(type)) {
			JSONObject eventJO = new JSONObject();
			JSONArray currentEventJR = JSONArray.parseArray(executionListeners);
			for (String userTaskDefId : userTaskDefIdArray) {
				JSONArray eventJR = new JSONArray();
				for (Object eventItem : currentEventJR) {
					JSONObject eventItemJO = JSONObject.parseObject(JSON.toJSONString(eventItem));
					eventJR.add(eventItemJO);
				}
				eventJO.put(userTaskDefId, eventJR);
			}
			return eventJO.toString();
		} else {
			JSONObject formJO = new JSONObject();
			JSONObject formSetsAllJO = new JSONObject();
			JSONObject impExpJOO = new JSONObject();
			JSONArray currFormSetsJA = JSONArray.parseArray(formSets);
			JSONArray currentFormImpExps = JSONArray.parseArray(formImpExps);
			for (String userTaskDefId : userTaskDefIdArray) {
				JSONArray formSetsJA = new JSONArray();
				for (Object currFormSet : currFormSetsJA) {
					JSONObject currFormSetJO = JSONObject.parseObject(JSON.toJSONString(currFormSet));
					JSONObject formSetJO = new JSONObject();
					formSetJO.put("formId", currFormSetJO.getString("formId"));
					// New ids keep the copies from sharing ids with the source task or with each
					// other.
					formSetJO.put("id", UUIDGener.getObjectId());
					formSetJO.put("orderIndex", currFormSetJO.getIntValue("orderIndex"));
					JSONArray boPropertys = new JSONArray();
					JSONArray boPropertysArray = currFormSetJO.getJSONArray("boPropertys");
					int size = boPropertysArray.size();
					// A form set without a boPropertys array would fail on size(); each property
					// keeps ACSetting, boDefId, display, fieldName and modify.
					for (int i = 0; i < size; i++) {
						JSONObject currBoPropertyJO = boPropertysArray.getJSONObject(i);
						JSONObject boProperty = new JSONObject();
						boProperty.put("ACSetting", currBoPropertyJO.getBoolean("ACSetting"));
						boProperty.put("boDefId", currBoPropertyJO.getString("boDefId"));
						boProperty.put("display", currBoPropertyJO.getBoolean("display"));
						boProperty.put("fieldName", currBoPropertyJO.getString("fieldName"));
						boProperty.put("id", UUIDGener.getObjectId());
						boProperty.put("modify", currBoPropertyJO.getBoolean("modify"));
						boPropertys.add(boProperty);
					}
					formSetJO.put("boPropertys", boPropertys);
					formSetsJA.add(formSetJO);
				}
				// Import/export entries are copied whole, with only the id replaced.
				JSONArray impExpArr = new JSONArray();
				for(Object impExp : currentFormImpExps) {
					JSONObject impExpJO = JSONObject.parseObject(JSON.toJSONString(impExp));
					impExpJO.put("id", UUIDGener.getObjectId());
					impExpArr.add(impExpJO);
				}
				impExpJOO.put(userTaskDefId, impExpArr);
				formSetsAllJO.put(userTaskDefId, formSetsJA);
			}
			formJO.put("formSetsAllJO", formSetsAllJO);
			formJO.put("impExpJOO", impExpJOO);
			return formJO.toString();
		}
	}

	/**
	 * Produces the default property JSON for a new user task: values from AWSPropertiesUtil, then
	 * defaults filled in by the first userTask IO handler.
	 */
	public String getDefaultUserTaskProperties(String userTaskDefId) {
		UserTaskModel userTaskModel = new UserTaskModel(userTaskDefId);
		JSONObject value = AWSPropertiesUtil.getAWSProperties("userTask", userTaskModel);
		BPMNIOHandler handler = BPMNIOControl.getHandlerEventFirst("userTask");
		// The handler may add listeners to the model, which is why executionListeners is read from
		// the model after this call.
		handler.initDefaultPropertiesValue(userTaskModel, value);
		value.put("executionListeners", JSONArray.parseArray(JSON.toJSONString(userTaskModel.getExecutionListeners().values())));
		// extendProperty is Base64-encoded before it is returned; a missing value is encoded from
		// whatever UtilJson.optString returns for an absent key.
		value.put("extendProperty", Base64Util.base64Encoder(UtilJson.optString(value, "extendProperty")));
		return value.toString();
	}

	// 删除tab调用接口
	public String removeFormSetModel(String processDefId, String userTaskDefId, String formDefId, boolean isFirst, String formSetsJson) {
		// Removes one form and re-saves the list. With isFirst the first element in JSON order is
		// removed whatever formDefId says; otherwise the first entry with that form id is removed,
		// and nothing is removed when none matches.
		List<FormSetModel> formSets = getFormSetsListByJSON(formDefId, formSetsJson);
		if (isFirst) {
			formSets.remove(0);
		} else {
			FormSetModel fsm = getFormSetModel(formSets, formDefId);
			formSets.remove(fsm);
		}
		// 赋值时检验排序调用方法
		Collections.sort(formSets);
		// "0" is passed as the form id to add, so saveFormSetModel only rebuilds the existing
		// entries and renumbers them from 0.
		String parameter = JSON.toJSONString(formSets) + "|" + "0";
		return saveFormSetModel(processDefId, userTaskDefId, parameter);
	}

	// 点击查看表单设置，获取配置权限列表
	public String getBoPropertiesList(String processDefId, String elementId, String formDefId, String formSetsJson, String operatingAuthorization, String isDw) {
		// Renders the permission page for one form. The form sets come from the client JSON, and
		// the default form is chosen from them by ProcessDefUtil.
		List<FormSetModel> formSets = getFormSetsListByJSON(formDefId, formSetsJson);
		UserTaskModel userTaskModel = ProcessDefUtil.getUserTaskModel(processDefId, elementId);
		String opa = operatingAuthorization;
		// An empty list or an uncached default form leaves defaultFormModel null; it is
		// dereferenced only inside the non-empty branch.
		FormModel defaultFormModel = FormCache.getInstance().getModel(ProcessDefUtil.getUserTaskDefaultFormId(formSets));
		boolean isFormDataAdd = true;
		boolean isFormDataModify = true;
		boolean isFormDataRemove = true;
		boolean isFormDataSnapshot = false;
		boolean isFormDataSnapshotList = false;
		boolean isChildrenTable = false;
		boolean isEditSecurity = false;
		boolean isSaveRequired = true;
		// 其它tab切换时
		UserTaskModel tmpUserTaskModel = null;
		// When the page sends an operating authorization text, every flag is computed from a
		// temporary task and form built only from that text and form id, so unsaved edits are
		// reflected.
		if(!UtilString.isEmpty(opa)){
			tmpUserTaskModel = new UserTaskModel();
			tmpUserTaskModel.setOperatingAuthorization(operatingAuthorization);
			FormModel tmpFormModel = new FormModel();
			tmpFormModel.setId(formDefId);		
			isFormDataAdd = FormEngineHelper.getInstance().isFormDataAdd(tmpUserTaskModel, tmpFormModel);
			isFormDataModify = FormEngineHelper.getInstance().isFormDataModify(tmpUserTaskModel, tmpFormModel);
			isFormDataRemove = FormEngineHelper.getInstance().isFormDataRemove(tmpUserTaskModel, tmpFormModel);
			isFormDataSnapshot = FormEngineHelper.getInstance().isFormDataSnapshot(tmpUserTaskModel, tmpFormModel);
			isFormDataSnapshotList = FormEngineHelper.getInstance().isFormDataSnapshotList(tmpUserTaskModel,tmpFormModel);
			isSaveRequired = FormEngineHelper.getInstance().isSaveRequired(tmpUserTaskModel, tmpFormModel);
			isEditSecurity = FormEngineHelper.getInstance().isEditSecurity(tmpUserTaskModel, tmpFormModel);
		}else{
			// Without a sent text the stored task model is used for the sub-sheet options, and the
			// page flags keep their defaults: add, modify, remove and save-required true, the rest
			// false.
			tmpUserTaskModel = userTaskModel;	
		}
		String disabledTitle="";
		String disabledFlag="";
		
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		StringBuilder sb = new StringBuilder();
		if (formSets.size() > 0) {
			// The default form and any other selected form produce the same table; the two
			// branches differ only in how the form id is found.
			if (formDefId.equals(defaultFormModel.getId())) {
				String formId = ProcessDefUtil.getUserTaskDefaultFormId(formSets);
				sb.append(getBOPropertiesListPage(tmpUserTaskModel, formId, formSets));
				List<FormItemModel> sheets = FormCache.getInstance().getSubFormItemList(formId);
				if (null != sheets && sheets.size() > 0) {
					isChildrenTable = true;
				}
			}
			// 切换tab
			if (!formDefId.equals(defaultFormModel.getId())) {
				// Every matching form set in the list renders a table, so a duplicated form id
				// would repeat its rows.
				for (int i = 0; i < formSets.size(); i++) {
					FormSetModel model = formSets.get(i);
					FormModel tempformModel = FormCache.getInstance().getModel(formDefId);
					if (model.getFormId().equals(tempformModel.getId())) {
						FormModel fm = FormCache.getInstance().getModel(model.getFormId());
						sb.append(getBOPropertiesListPage(tmpUserTaskModel, fm.getId(), formSets));
						List<FormItemModel> sheets = FormCache.getInstance().getSubFormItemList(fm.getId());
						if (null != sheets && sheets.size() > 0) {
							isChildrenTable = true;
						}
					}
				}
			}
		} else {
			// Shown when the form set list is empty.
			sb.append("<td colspan=2 align=center bgcolor=gray><img src=../apps/_bpm.platform/img/model/nondynamic.gif>"+I18nRes.findValue("_bpm.platform", "请指定一个表单")+"</tr>");
		}
		FormModel tempformModel = FormCache.getInstance().getModel(formDefId);
		String appId = "";
		if (tempformModel != null) {
			appId = tempformModel.getAppId();
		}
		macroLibraries.put("formSets", sb.toString());
		macroLibraries.put("appId", appId);
		// The same HTML is placed under both formSets and formAccessList for the template.
		macroLibraries.put("formAccessList", sb.toString());
		macroLibraries.put("processDefId", processDefId);
		macroLibraries.put("elementId", elementId);
		macroLibraries.put("isFormDataAdd", isFormDataAdd);
		macroLibraries.put("isFormDataModify", isFormDataModify);
		macroLibraries.put("isFormDataRemove", isFormDataRemove);
		macroLibraries.put("isFormDataSnapshot", isFormDataSnapshot);
		macroLibraries.put("isFormDataSnapshotList", isFormDataSnapshotList);
		macroLibraries.put("isSaveRequired", isSaveRequired);
		macroLibraries.put("isEditSecurity", isEditSecurity);
		macroLibraries.put("formDefId", formDefId);
		// Template values are style text: "display:none;" hides the sub-table options when the
		// selected form has no sub-sheets, and the isDw entry does the same when the isDw argument
		// is "1".
		macroLibraries.put("isChildrenT", !isChildrenTable ? "display:none;" : "");
		macroLibraries.put("isDw", "1".equals(isDw) ? "display:none;" : "");
		macroLibraries.put("sid", getContext().getSessionId());
		macroLibraries.put("disabledTitle", disabledTitle);
		macroLibraries.put("disabledFlag", disabledFlag);
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.usertask.activeapp.accesslist.htm", macroLibraries);
	}

	/**
	 * Parses form sets without replacing any properties.
	 */
	private List<FormSetModel> getFormSetsListByJSON(String formDefId, String formSetsJson) {
		return getFormSetsListByJSON(formDefId, formSetsJson, "");
	}

	/**
	 * Parses the client JSON into FormSetModel objects. Bad JSON is printed and gives an empty
	 * list. When boPorpertyStr is non-empty, the first form set with formDefId has its boPropertys
	 * replaced by that array before conversion.
	 */
	private List<FormSetModel> getFormSetsListByJSON(String formDefId, String formSetsJson, String boPorpertyStr) {
		List<FormSetModel> formSets = new ArrayList<FormSetModel>();
		JSONArray currentList;
		try {
			currentList = JSONArray.parseArray(formSetsJson);
		} catch (Exception e) {
			e.printStackTrace();
			currentList = new JSONArray();
		}
		Map<String, Object> propertyMap = new HashMap<String, Object>();
		propertyMap.put("boPropertys", BOPropertyModel.class);
		// Only the first matching form set is replaced, because the loop breaks after it.
		if (!UtilString.isEmpty(boPorpertyStr)) {
			JSONArray newBoPorperty = JSONArray.parseArray(boPorpertyStr);
			for (int i = 0; i < currentList.size(); i++) {
				JSONObject json = currentList.getJSONObject(i);
				if (UtilJson.optString(json, "formId").equals(formDefId)) {
					json.put("boPropertys", newBoPorperty);
					break;
				}
			}
		}
		// The conversion relies on fastjson mapping the JSON keys onto FormSetModel and its
		// properties.
		for (int i = 0; i < currentList.size(); i++) {
			JSONObject json = currentList.getJSONObject(i);
			FormSetModel fsm = JSONObject.toJavaObject(json, FormSetModel.class);
			formSets.add(fsm);
		}
		return formSets;
	}

	// 权限设置，每行数据的保存按钮
	public String saveBOPropertyModels(String formDefId, String boPorpertyStr, String formSetsJson) {
		// The array is expected to hold objects with boDefId, fieldName, hidden and readonly. The
		// same array is also installed as the form's properties by the call below.
		JSONArray ja = JSONArray.parseArray(boPorpertyStr);
		// After this call the target form set's properties are the posted objects, so the loop
		// below matches each one against its own entry.
		List<FormSetModel> formSets = getFormSetsListByJSON(formDefId, formSetsJson, boPorpertyStr);
		if (formSets != null) {
			for (int i = 0; i < formSets.size(); i++) {
				FormSetModel fsm = formSets.get(i);
				if (fsm.getFormId().equals(formDefId)) {
					int size = fsm.getBoPropertys().size();
					for (int j = 0; j < size; j++) {
						BOPropertyModel model = fsm.getBoPropertys().get(j);
						// Matches on model id plus field name; properties with no posted entry
						// keep their values.
						JSONObject jo = getJSONObject(ja, model.getBoDefId(), model.getFieldName());
						if (jo != null) {
							// The page sends hidden and readonly, the inverse of display and
							// modify. Example: hidden true and readonly false gives display false
							// and modify true, and a missing key reads as false.
							model.setDisplay(!jo.getBooleanValue("hidden"));
							model.setModify(!jo.getBooleanValue("readonly"));
						}
					}
				}

			}
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("formSets", JSONArray.parseArray(JSON.toJSONString(formSets)));
		return ro.toString();
	}

	/**
	 * Linear search for the first entry with the same model id and field name, or null. Entries
	 * that are not JSON objects would fail the cast.
	 */
	private JSONObject getJSONObject(JSONArray ja, String boDefId, String fieldName) {
		for (Object object : ja) {
			JSONObject jo = (JSONObject) object;
			if (UtilJson.optString(jo, "boDefId").equals(boDefId) && UtilJson.optString(jo, "fieldName").equals(fieldName)) {
				return jo;
			}
		}
		return null;
	}

	/**
	 * Returns the tree data for the form picker. When both groupName and filter are non-empty the
	 * result is an empty array.
	 */
	public String getFormsToJSON(String appId, String groupName, String filter, String type, String pid, String from, String processDefId) {
		JSONArray narray = new JSONArray();
		if (filter.equals("") || groupName.equals("")) {
			if (groupName.equals("")) {
				// A root library node is added only for the top level, which is an empty
				// groupName.
				JSONArray rootArray = getFormJSON();
				for (int i = 0; i < rootArray.size(); i++) {
					narray.add(rootArray.get(i));
				}
			}
			// FormDesignUtil builds the item list as a JSON string, which is parsed here and
			// appended after the root node.
			JSONArray items = JSONArray.parseArray(FormDesignUtil.getFormsToJson(_me, appId, groupName, filter, pid, from,processDefId));
			for (int i = 0; i < items.size(); i++) {
				narray.add(items.get(i));
			}
		}
		return narray.toString();
	}

	/**
	 * One root tree node, opened by default, carrying the icon code and colour as an iconFont
	 * object for the tree widget.
	 */
	private JSONArray getFormJSON() {
		JSONArray array = new JSONArray();
		JSONObject json = new JSONObject();
		json.put("id", "root");
		json.put("name", I18nRes.findValue("_bpm.platform", "表单库"));
		json.put("open", true);
		JSONObject ifj = new JSONObject();
		ifj.put("code", "&#xe7b2;");
		ifj.put("color", "#616161");
		json.put("iconFont", ifj);
		array.add(json);
		return array;
	}

	/**
	 * Takes the page's escaped property JSON, lets the first userTask IO handler fill in default
	 * values on a blank task, and returns the result escaped again for the page.
	 */
	public static String getInitFirstUserTaskDefaultVal(String awsPropertiesJson) {
		BPMNIOHandler handler = BPMNIOControl.getHandlerEventFirst("userTask");
		// The input is unescaped before parsing and the output is escaped again, so the page sends
		// and receives the same encoding.
		String awsProperties = JavascriptEscape.unescape(awsPropertiesJson);
		JSONObject data = JSONObject.parseObject(awsProperties);
		// A blank UserTaskModel is passed, so the defaults come only from the handler and the data
		// object.
		handler.initDefaultPropertiesValue(new UserTaskModel(), data);
		ResponseObject.newOkResponse();
		return JavascriptEscape.escape(data.toString());
	}

	/**
	 * Wraps the escaped defaults under awsProperties in an OK response.
	 */
	public String initFirstUserTaskDefaultVal(String awsPropertiesJson) {
		ResponseObject r = ResponseObject.newOkResponse();
		r.put("awsProperties", getInitFirstUserTaskDefaultVal(awsPropertiesJson));
		return r.toString();
	}

	/**表单复制**/
	public String getFormCopyPage(UserContext me, String formDefId, String formSetsJson, String processDefId, String elementId,
			String userTaskModelVersionId, String userTaskProcessActivityId,String copyOrHistoryType) {
		// Renders the form copy or field history page for one form; copyOrHistoryType
		// "historyField" selects history mode. The structure follows getBoPropertiesList, using
		// the copy checkbox builder.
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		UserTaskModel userTaskModel = ProcessDefUtil.getUserTaskModel(processDefId, elementId);
		boolean isChildrenTable = false;
		boolean isCopyConfig = false;
		List<FormSetModel> formSets = getFormSetsListByJSON(formDefId, formSetsJson, "");
		// An empty list leaves the default form null; it is dereferenced only when the list is not
		// empty.
		FormModel defaultFormModel = FormCache.getInstance().getModel(ProcessDefUtil.getUserTaskDefaultFormId(formSets));
		String copyConfig = "";
		String historyConfig = "";
		StringBuilder sb = new StringBuilder();
		if (formSets.size() > 0) {
			if (formDefId.equals(defaultFormModel.getId())) {
				String formId = ProcessDefUtil.getUserTaskDefaultFormId(formSets);
				// Both configs are read from the first form set in the list, not from the set
				// whose form id matched.
				FormSetModel formSetModel=formSets.get(0);
				if("historyField".equals(copyOrHistoryType)){
					historyConfig=formSetModel.getHistoryConfig();
				}
				copyConfig=formSetModel.getCopyConfig();
				// Tells the template whether a stored copy config exists, judged by whether the
				// text looks like JSON.
				if (UtilJson.mayBeJSON(copyConfig)) {
					isCopyConfig = true;
				}
				sb.append(getBOPropertiesListCopyPage(userTaskModel, formId, formSets,copyOrHistoryType));
				List<FormItemModel> sheets = FormCache.getInstance().getSubFormItemList(formId);
				if (null != sheets && sheets.size() > 0) {
					isChildrenTable = true;
				}
			}
			// 切换tab
			if (!formDefId.equals(defaultFormModel.getId())) {
				for (int i = 0; i < formSets.size(); i++) {
					FormSetModel model = formSets.get(i);
					FormModel tempformModel = FormCache.getInstance().getModel(formDefId);
					if (model.getFormId().equals(tempformModel.getId())) {
						FormModel fm = FormCache.getInstance().getModel(model.getFormId());
						sb.append(getBOPropertiesListCopyPage(userTaskModel, fm.getId(), formSets,copyOrHistoryType));
						List<FormItemModel> sheets = FormCache.getInstance().getSubFormItemList(fm.getId());
						if (null != sheets && sheets.size() > 0) {
							isChildrenTable = true;
						}
					}
				}
			}
		}
		FormModel formModel = FormCache.getInstance().getModel(formDefId);
		String appId = "";
		if (formModel != null) {
			appId = formModel.getAppId();
		}
		// The builder itself, not its string, is stored; the template engine prints it through
		// toString.
		macroLibraries.put("formAccessList", sb);
		macroLibraries.put("sid", getContext().getSessionId());
		macroLibraries.put("userTaskModelVersionId", userTaskModelVersionId);
		macroLibraries.put("userTaskProcessActivityId", userTaskProcessActivityId);
		macroLibraries.put("total", 0);
		macroLibraries.put("copyOrHistoryType", copyOrHistoryType);
		macroLibraries.put("isCopyConfig", isCopyConfig);
		macroLibraries.put("historyConfig", historyConfig);
		macroLibraries.put("copyConfig", copyConfig);
		// me is the argument, not the constructor's context, while the session id comes from
		// getContext().
		macroLibraries.put("isMobile", me.isMobileClient());
		macroLibraries.put("appId", appId);
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.usertask.form.copy.htm",macroLibraries);
	}
	/**
	 * Copy-page variant of getBOPropertiesListPage, with one checkbox column. It has the same row
	 * order (main header, main fields, then each sub-sheet header and fields) and the same failure
	 * messages.
	 */
	private String getBOPropertiesListCopyPage(UserTaskModel stepModel, String formId, List<FormSetModel> formSets,String copyOrHistoryType) {
		StringBuilder formCopyFiles = new StringBuilder();
		FormItemModel formItemModel = FormCache.getInstance().getMastFormItemModel(formId);
		FormModel formModel = FormCache.getInstance().getModel(formId);
		BOModel boModel = null;
		if (formItemModel == null) {
			formCopyFiles.append("<tr><td colspan='2' align='center' valign='middle'><b>"+I18nRes.findValue("_bpm.platform","当前表单模型没有绑定数据存储模型") +"！</b></td></tr>");
		} else {
			boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
			if (boModel != null) {
				formCopyFiles.append("<tr><td valign='middle' style='background-color:#f9f9f9;'><b>").append(I18nRes.findValue("_bpm.platform", "主表")).append(":").append(escapeHtml(boModel.getName())).append("(").append(escapeHtml(boModel.getTitle())).append(")</b></td>");
				formCopyFiles.append("<td valign='middle' align='center' style='background-color:#f9f9f9;'>");
				// Header boxes pass checkIndex -1 and checkType "check", which gives them the
				// select-all label.
				formCopyFiles.append(getFromCopyCheckBox(formId, boModel, null, null, "fieldIsDisplay_" + boModel.getId(), -1, "saveFieldSecurity", formSets,"check",copyOrHistoryType));
				formCopyFiles.append("</td>");
				formCopyFiles.append("</tr>");
			} else {
				formCopyFiles.append("<tr><td  colspan='4' align='center' valign='middle'><b>"+I18nRes.findValue("_bpm.platform","主表绑定的存储模型丢失") +"</b></td></tr>");
			}
			List<BOItemModel> boItemList = BOCache.getInstance().getBOItemList(boModel);
			if (boItemList != null) {
				int checkIndex = 0;
				for (BOItemModel model : boItemList) {
					if (model != null) {
						formCopyFiles.append("<tr><td  style='width:53%;line-height:9px;'><i style='display:inline-block;margin-right:2px;color:#b2abdb;font-size:13px' class=\"awsui-iconfont\">&#xe7ff;</i>").append(escapeHtml(boModel.getName())).append(".").append(escapeHtml(model.getName())).append("<br><br><font color=gray>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;").append(escapeHtml(boModel.getTitle())).append(".").append(escapeHtml(model.getTitle())).append("</font></td>");
						// Properties for sub-sheet fields are looked up under the main form id
						// here too.
						BOPropertyModel bindFieldModel = ProcessDefUtil.getUserTaskFormSetsOfBOPropertyModel(formSets,formItemModel.getFormId(), boModel.getId(), model.getName());
						formCopyFiles.append("<td align='center' valign='middle'>");
						formCopyFiles.append(getFromCopyCheckBox(formId, boModel, model, bindFieldModel, "fieldIsDisplay_" + checkIndex, checkIndex, "saveFieldSecurity", formSets,"check",copyOrHistoryType));
						formCopyFiles.append("</td>");
						formCopyFiles.append("</tr>");
						checkIndex++;
						
					}
				}
			}
			List<FormItemModel> sheets = FormCache.getInstance().getSubFormItemList(formId);
			if (sheets != null && sheets.size() > 0) {
				// Shared across sub-sheets so that sfieldIsDisplay_N ids do not repeat on the
				// page.
				int sCheckIndex = 0;
				for (int p = 0; p < sheets.size(); p++) {
					FormItemModel subSheetModel = sheets.get(p);
					String opa = stepModel.getOperatingAuthorization();
					boolean isCreate = (opa.indexOf(subSheetModel.getId()) == -1);
					boModel = BOCache.getInstance().getModel(subSheetModel.getBoModelId());
					boItemList = BOCache.getInstance().getBOItemList(boModel);
					if (boItemList != null) {
						if (boModel != null) {
							formCopyFiles.append("<tr><td valign='middle'  name='paramArea' style='background-color:#f9f9f9;'><b>").append(I18nRes.findValue("_bpm.platform", "子表")).append("："+escapeHtml(boModel.getName())+"(").append(escapeHtml(boModel.getTitle())).append(")</b><br/>");
							formCopyFiles.append("<td valign='middle' align='center' style='background-color:#f9f9f9;'>");
							// The sub-table header id starts with sfieldIsRead, so its name
							// attribute differs from the field boxes' sfieldIsDisplay.
							formCopyFiles.append(getFromCopyCheckBox(formId, boModel, null, null, "sfieldIsRead_" + boModel.getId(), -1,"saveFieldSecurityS", formSets,"check",copyOrHistoryType));
							formCopyFiles.append("</td>");
							formCopyFiles.append("</tr>");
						} else {
							formCopyFiles.append("<tr><td  colspan='4' align='center' valign='middle'><b>"+I18nRes.findValue("_bpm.platform","子表绑定的存储模型丢失") +"</b></td></tr>");
						}
						for (int i = 0; i < boItemList.size(); i++) {
							BOItemModel boItemModel = boItemList.get(i);
							if (boItemModel != null) {
								formCopyFiles.append("<tr><td nowrap><i style='display:inline-block;color:#b2abdb;font-size:13px;padding-right:2px' class=\"awsui-iconfont\">&#xe7ff;</i>").append(escapeHtml(boModel.getName())).append(".").append(escapeHtml(boItemModel.getName())).append("<br><font color=gray>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;").append(escapeHtml(boModel.getTitle())).append(".").append(escapeHtml(boItemModel.getTitle())).append("</font></td>");
								BOPropertyModel bindFieldModel = ProcessDefUtil.getUserTaskFormSetsOfBOPropertyModel(formSets,formItemModel.getFormId(), boModel.getId(), boItemModel.getName());
								formCopyFiles.append("<td align='center' valign='middle'>");
								formCopyFiles.append(getFromCopyCheckBox(formId, boModel, boItemModel, bindFieldModel, "sfieldIsDisplay_" + sCheckIndex, sCheckIndex, "saveFieldSecurityS", formSets,"check",copyOrHistoryType));
								formCopyFiles.append("</td>");
								formCopyFiles.append("</tr>\n");
								sCheckIndex++;
							}
						}
					}
				}
			}
		}
		return formCopyFiles.toString();
	}
	
	/**
	 * The name is the id before the first underscore; the label is the literal select-all text
	 * only for headers with checkType "check", and empty otherwise.
	 */
	private String getFromCopyCheckBox(String formDefId, BOModel boModel, BOItemModel boItemModel, BOPropertyModel bindFieldModel, String id, int checkIndex, String saveFunctionName, List<FormSetModel> formSets,String checkType,String copyOrHistoryType) {
		StringBuilder html = new StringBuilder();
		String name = id.substring(0, id.indexOf("_"));
		String label="";
		// The untranslated literal is used because setFromCopyCheckBox compares against this same
		// literal.
		if(checkIndex == -1 && "check".equals(checkType)){
			label="全选";
		}
		setFromCopyCheckBox(formDefId, boModel, boItemModel, bindFieldModel, id, name, checkIndex, saveFunctionName, html, label, formSets,copyOrHistoryType);
		return html.toString();
	}
	/**
	 * Appends one copy checkbox. Header boxes start checked with the check-all class. Field boxes
	 * start checked, except in history mode, where fields whose component is not in the list below
	 * are disabled and unchecked.
	 */
	private void setFromCopyCheckBox(String formId, BOModel boModel, BOItemModel boItemModel, BOPropertyModel bindFieldModel,String id, String name, int checkIndex, String saveFunctionName, StringBuilder html, String label,List<FormSetModel> formSets,String copyOrHistoryType) {
		//组件的展示类型组件
		String awsuis="AWSUI.Text,AWSUI.Textarea,AWSUI.Number,AWSUI.Currency,AWSUI.ComboBox,AWSUI.RadioGroups,AWSUI.CheckboxGroups,AWSUI.File,AWSUI.Date,AWSUI.Time,AWSUI.DateTime,AWSUI.HTMLEditor,AWSUI.Slider,"
				+ "AWSUI.Button,AWSUI.Rating,AWSUI.SwitchButton,AWSUI.GridDictionary,AWSUI.FlatDictionary,AWSUI.TreeDictionary,AWSUI.Address,AWSUI.RelatedProcessTask";
		// A comma-joined list of component ids, searched with indexOf, so a component id matches
		// when it occurs anywhere in this text.
		awsuis+=",AWSUI.Team,AWSUI.MobileGetBarCode,AWSUI.MobileLocation,AWSUI.ProcessDefScope";
		if (bindFieldModel != null) {
			html.append("<input type='hidden' id='").append(bindFieldModel.getId()).append("'");
			html.append(" boItemModelId='").append(boItemModel.getId()).append("'");
			html.append(" boDefId='").append(boModel.getId()).append("'");
			html.append(" fieldName='").append(boItemModel.getName()).append("'");
			html.append(">");
		}
		// A select-all header gets the model id as its group, the same group the enabled field
		// boxes use.
		if("全选".equals(label)){
			html.append("<input checked class='awsui-checkbox  check-all' type='checkbox' group='"+boModel.getId() +"'");
		}else{
			String disabled="";
			String checked="checked";
			String groupId=boModel.getId();
			// Disabled history fields also get an empty group, so toggling the header box does not
			// select them.
			if(copyOrHistoryType.equals("historyField") && awsuis.indexOf(boItemModel.getComponentId())<0){
				disabled="disabled";
				checked="";
				groupId="";
			}
			html.append("<input group='"+groupId +"' "+disabled+" "+checked+" name='formcopyfiled' class='awsui-checkbox' fieldName='"+boItemModel.getName()+"' type='checkbox'");
		}
		html.append(boModel != null ? "boModel='" + boModel.getId() + "'" : "");
		// bodefid always carries the model id, so boModel must not be null here, even though the
		// line above checks for it.
		html.append(" id='" + id + "'  bodefid='"+boModel.getId() +"' name='" + name + "'");
		if (bindFieldModel != null) {
			html.append(" bindFieldModelId='").append(bindFieldModel.getId()).append("'");
			html.append(" boItemModelId='").append(boItemModel.getId()).append("'");
		}
		// A second group attribute is appended after the first one in the same tag.
		html.append(" group='all" + boModel.getId() + "'>");
		html.append("<label class='awsui-checkbox-label'");
		html.append(boItemModel != null ? " style=''" : "");
		html.append(" for='" + id + "'></label>");
	}
}
