package com.evvalio.bpms.bpmn.modeler.designer.properties.impl;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bpmn.engine.model.def.MonitoringModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.FormImpExpModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.FormSetModel;
import com.evvalio.bpms.bpmn.modeler.designer.properties.base.BasePropertiesWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserTaskPropertiesWeb extends BasePropertiesWeb {
	/**
	 * 获取“表单导入导出”相关配置
	 * 
	 * @param pd
	 * @param model
	 * @param macroLibraries
	 */
	public void getFormImpExpsHtmlList(ProcessDefinition pd, final UserTaskModel model,
			final Map<String, Object> macroLibraries) {
		StringBuilder sourceId = new StringBuilder();
		sourceId.append(getFormSetsSelectOption(model.getFormSets()));

		StringBuilder action = new StringBuilder();
		// The empty-value first option acts as a "please choose" placeholder and submits nothing.
		action.append("<option value=''>" + I18nRes.findValue("_bpm.platform", "请选择") + "...</option>")
				.append("<option value=Import>" + I18nRes.findValue("_bpm.platform", "允许用户从本地导入") + "</option>")
				.append("<option value=Export>" + I18nRes.findValue("_bpm.platform", "允许用户导出至PC机") + "</option>");
		action.append(
				"<option value=Copy>" + I18nRes.findValue("_bpm.platform", "允许用户复制该记录") + "</option>");

		// Exporting to PDF is offered only while the htmltopdf app is active.
		if (SDK.getAppAPI().isActive("com.evvalio.apps.htmltopdf")) {
			// 是否在线安装htmltopdf插件
			action.append(
					"<option value=exportPDF>" + I18nRes.findValue("_bpm.platform", "允许用户导出PDF") + "</option>");
		}

		StringBuilder dataType = new StringBuilder();
		dataType.append("<option value=Excel>Excel" + I18nRes.findValue("_bpm.platform", "文件") + "</option>")
				.append("<option value=Record>" + I18nRes.findValue("_bpm.platform", "数据记录") + "</option>");
		if (SDK.getAppAPI().isActive("com.evvalio.apps.htmltopdf")) {
			// 是否在线安装htmltopdf插件
			dataType.append("<option value=PDF>PDF" + I18nRes.findValue("_bpm.platform", "文件") + "</option>");
		}

		StringBuilder listHtml = new StringBuilder();

		java.util.List<FormImpExpModel> formImpExps = model.getFormImpExps();
		for (int i = 0; i < formImpExps.size(); i++) {
			FormImpExpModel formImpExpModel = formImpExps.get(i);

			String sourceTitle = "No Support";
			String formTitle = "No Support";
			String formId = "";
			// A source id of "0" means no source is bound; the row is still rendered, with "No
			// Support" as form and source title and an empty form id.
			if (!formImpExpModel.getSourceId().equals(String.valueOf(0))) {
				// Only the exportPDF/PDF pair treats the source id as a whole-form id. Every other
				// pair resolves it as a sub-form item and then looks up the form that item belongs
				// to.
				if (formImpExpModel.getActionType().equals("exportPDF")
						&& formImpExpModel.getExchangeType().equals("PDF")) {
					formTitle = I18nRes.findValue("_bpm.platform", "主表单");
					FormModel fromModel = (FormModel) FormCache.getInstance().getModel(formImpExpModel.getSourceId());
					if (fromModel != null) {
						sourceTitle = I18nRes.findValue("_bpm.platform", "主表");
						formTitle = fromModel.getTitle();
						formId = fromModel.getId();
					}
				} else {
					FormItemModel tmpModel = FormCache.getInstance().getItemModel(formImpExpModel.getSourceId());
					// Items no longer in the form cache drop the whole row, but listImpExpTRMaxNum
					// still counts them and the remove-button numbering keeps a gap at their
					// position.
					if (tmpModel == null) {
						continue;
					}

					FormModel fromModel = (FormModel) FormCache.getInstance().getModel(tmpModel.getFormId());
					if ((tmpModel != null) && (fromModel != null)) {
						sourceTitle = I18nRes.findValue("_bpm.platform", "子表") + ":"
								+ I18nRes.findValue("_bpm.platform", tmpModel.getTitle());
						formTitle = fromModel.getTitle();
						formId = fromModel.getId();
					}
				}
			}
			// Values are escaped because they land inside single-quoted attributes, and escapeHtml
			// turns ' into &#39;.
			listHtml.append("<tr formname='" + escapeHtml(formTitle) + "' formid='" + escapeHtml(formId) + "'>");

			listHtml.append("<td><input type='hidden' name='iaeId' value='").append(escapeHtml(formImpExpModel.getId()))
					.append("'/><img src='../commons/img/model/biz/form16.png' style='margin-top:-4px' width='16' >"
							+ I18nRes.findValue("_bpm.platform", "表单") + "：")
					.append(escapeHtml(I18nRes.findValue("_bpm.platform", formTitle))).append("</td>");

			listHtml.append("<td><input type='hidden' name='sourceId' value='").append(escapeHtml(formImpExpModel.getSourceId()))
					.append("'/><img src='../commons/img/model/biz/bo16.png' style='margin-top:-4px' width='16'>")
					.append(escapeHtml(I18nRes.findValue("_bpm.platform", sourceTitle))).append("</td>");

			listHtml.append("<td><input type='hidden' name='actionType' value='")
					.append(escapeHtml(formImpExpModel.getActionType())).append("'/>")
					.append(escapeHtml(formImpExpModel.getActionType())).append("</td>");

			listHtml.append("<td><input type='hidden' name='exchangeType' value='")
					.append(escapeHtml(formImpExpModel.getExchangeType())).append("'/>");

			if (formImpExpModel.getExchangeType().equals("Excel")) {
				listHtml.append(
						"<img src='../commons/img/fileSuffix/xls.png' style='margin-top:-4px' width='16px' align='absmiddle'> Excel"
								+ I18nRes.findValue("_bpm.platform", "文件") + "</td>");
			} else if (formImpExpModel.getExchangeType().equals("PDF")) {
				listHtml.append(
						"<img src='../commons/img/fileSuffix/pdf.png' width='16px' style='margin-top:-4px' align='absmiddle'> PDF"
								+ I18nRes.findValue("_bpm.platform", "文件") + "</td>");
			}
			if (formImpExpModel.getExchangeType().equals("Record")) {
				listHtml.append(I18nRes.findValue("_bpm.platform", "数据记录") + "</td>");
			}
			// The remove button receives the 1-based position of the entry in formImpExps, not the
			// count of rendered rows.
			listHtml.append("<td align='center' nowrap>").append(getRemoveButton(formImpExpModel.getId(), i + 1))
					.append("</td>");
			listHtml.append("</tr>");
		}

		macroLibraries.put("source", sourceId.toString());
		macroLibraries.put("action", action.toString());
		macroLibraries.put("dataType", dataType.toString());
		macroLibraries.put("listImpExp", listHtml.toString());
		// This is the size of the configured list, including entries skipped above.
		macroLibraries.put("listImpExpTRMaxNum", formImpExps.size());
	}

	/**
	 * 获取表单集合选项
	 * 
	 * @param formSets
	 * @return
	 */
	public String getFormSetsSelectOption(java.util.List<FormSetModel> formSets) {
		StringBuilder sourceId = new StringBuilder();
		// The empty first option lets the selection stay unset.
		sourceId.append("<option value=''>" + I18nRes.findValue("_bpm.platform", "请选择") + "...</option>");
		for (int j = 0; j < formSets.size(); j++) {
			FormSetModel formSetModel = formSets.get(j);
			FormModel fromModel = (FormModel) FormCache.getInstance().getModel(formSetModel.getFormId());
			// A form set whose form is not in the cache adds nothing, not even an empty optgroup.
			if ((formSetModel != null) && (fromModel != null)) {
				java.util.List<FormItemModel> sheetList = FormCache.getInstance()
						.getSubFormItemList(fromModel.getId());
				sourceId.append("<optgroup label=\"" + escapeHtml(fromModel.getTitle()) + "\">");
				// The 'mainform' option, the exportPDF action and the PDF data type share this one
				// check, so they appear or disappear together.
				if (SDK.getAppAPI().isActive("com.evvalio.apps.htmltopdf")) {
					sourceId.append("<option value='mainform'>" + I18nRes.findValue("_bpm.platform", "主表单") + "</option>");
				}
				if (sheetList.size() > 0) {
					for (int i = 0; i < sheetList.size(); i++) {
						FormItemModel formItemModel = (FormItemModel) sheetList.get(Integer.valueOf(i));
						BOModel boModel = (BOModel) BOCache.getInstance().getModel(formItemModel.getBoModelId());
						// Sub-form items whose BO model is missing from the cache are left out of
						// the group.
						if ((formItemModel != null) && (boModel != null)) {
							sourceId.append("<option value='").append(escapeHtml(formItemModel.getId()))
									.append("'>" + I18nRes.findValue("_bpm.platform", "子表标题") + "：")
									.append(escapeHtml(I18nRes.findValue("_bpm.platform", formItemModel.getTitle())))
									.append("；" + I18nRes.findValue("_bpm.platform", "存储") + "：")
									.append(escapeHtml(I18nRes.findValue("_bpm.platform", boModel.getTitle()))).append("(")
									.append(escapeHtml(I18nRes.findValue("_bpm.platform", boModel.getName()))).append(")</option>");
						}
					}
				}
				sourceId.append(" </optgroup>");
			}
		}
		return sourceId.toString();
	}

	/**
	 * 构建改造活动定时器监控
	 * 
	 * @param processDefModel
	 * @param userTaskModel
	 * @param macroLibraries
	 */
	public void getMonitorings(ProcessDefinition processDefModel, UserTaskModel userTaskModel,
			Map<String, Object> macroLibraries) {
		boolean isTaskTimeoutAppActive = SDK.getAppAPI().isActive("com.evvalio.apps.addons.tasktimeout");
		boolean isMailAppActive = SDK.getAppAPI().isActive("com.evvalio.apps.addons.mail");

		// The session id is handed to the template as a hidden field, so that form posts carry the
		// session.
		String sid = "<input type=hidden name=sid value=" + super.getContext().getSessionId() + ">\n";
		// 动作选项列表
		StringBuilder costPolicy = new StringBuilder();
		costPolicy.append("<option value=''>" + I18nRes.findValue("_bpm.platform", "请选择") + "...</option>");
		costPolicy.append("<option value=").append(-99).append(">" + I18nRes.findValue("_bpm.platform", "无动作只记录日志")
				+ "</option>");
		costPolicy.append("<option value=").append(-1)
				.append(">" + I18nRes.findValue("_bpm.platform", "自动向下执行") + "</option>");
		costPolicy.append("<option value=").append(-4)
				.append(">" + I18nRes.findValue("_bpm.platform", "自动退回到上个节点") + "</option>");
		costPolicy.append("<option value=").append(-6)
				.append(">" + I18nRes.findValue("_bpm.platform", "给办理者发送超时提醒") + "</option>");
		costPolicy.append("<option value=").append(-100)
				.append(">" + I18nRes.findValue("_bpm.platform", "触发一个自定义事件") + "</option>");
		costPolicy.append("<option value=").append(-10)
				.append(">" + I18nRes.findValue("_bpm.platform", "跳转到指定节点") + "</option>");
		costPolicy.append("<option value=").append(-15)
				.append(">" + I18nRes.findValue("_bpm.platform", "结束流程") + "</option>");
		costPolicy.append("<option value=").append(-20)
				.append(">" + I18nRes.findValue("_bpm.platform", "执行一个SQL语句") + "</option>");

		// 目标节点列表
		StringBuilder taskNodes = new StringBuilder();
		java.util.List<UserTaskModel> userTaskModels = processDefModel.getUserTaskList();
		new JSONArray();
		for (int i = 0, size = userTaskModels.size(); i < size; i++) {
			UserTaskModel tempUsertaskModel = userTaskModels.get(i);
			// The task being edited is excluded, so a timer cannot target its own node.
			if (tempUsertaskModel.getId().equals(userTaskModel.getId())) {
				continue;
			} else {
				taskNodes.append("<option value=").append(escapeHtml(tempUsertaskModel.getId())).append(">")
						.append(escapeHtml(I18nRes.findValue("_bpm.platform", tempUsertaskModel.getName()))).append("</option>");
			}
		}

		// 计算类型
		StringBuilder calcType = new StringBuilder();
		// The options are listed as 0, 1, 3, 2 so "time from business data" is last. The string
		// also closes the select element, so the template must open it without closing it.
		calcType.append("<option value='0'>" + I18nRes.findValue("_bpm.platform", "从接收到任务后开始计算")
				+ "</option><option value=1>" + I18nRes.findValue("_bpm.platform", "从阅读任务后开始计算")
				+ "</option><option value=3>" + I18nRes.findValue("_bpm.platform", "固定的周期频率") + "</option>"
				+ "<option value=2>" + I18nRes.findValue("_bpm.platform", "时间来自业务数据") + "...</option></select>");

		// 定时监控列表
		java.util.List<MonitoringModel> monitoringModels = userTaskModel.getMonitorings();
		StringBuilder listHtml = getCostHtml(monitoringModels, processDefModel);

		// 构建可选邮件模板
		StringBuilder costMailTemplateListHtml = new StringBuilder();
		// When the mail app is inactive or the call fails, the template list stays empty rather
		// than raising an error.
		if (SDK.getAppAPI().isActive("com.evvalio.apps.addons.mail")) {
			// 目前的邮件模板类型为taskTimeoutNotification，故采用如下的逻辑
			String queryMailTemplateAslp = "aslp://com.evvalio.apps.addons.mail/queryTemplatesByType";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("type", "taskTimeoutNotification");
			ResponseObject responseObject = SDK.getAppAPI().callASLP(SDK.getAppAPI().getAppContext("_bpm.platform"),
					queryMailTemplateAslp, params);
			if (responseObject.isOk()) {
				String mailTemplatesStr = responseObject.toDataString();
				// The data string can arrive wrapped in one pair of double quotes. Those outer
				// quotes are stripped so parseArray sees the bare array, e.g. "[{...}]" becomes
				// [{...}].
				if (mailTemplatesStr.startsWith("\"") && mailTemplatesStr.endsWith("\""))
					mailTemplatesStr = mailTemplatesStr.substring(1, mailTemplatesStr.length() - 1);

				JSONArray mailTemplateJA = JSON.parseArray(mailTemplatesStr);
				for (int i = 0; i < mailTemplateJA.size(); i++) {
					JSONObject mailTemplateJO = mailTemplateJA.getJSONObject(i);
					// getIntValue yields 0 when isdefault is absent, so only templates flagged
					// exactly 1 get the selected attribute.
					String selected = mailTemplateJO.getIntValue("isdefault") == 1 ? "selected" : "";
					costMailTemplateListHtml
							.append("<option " + selected + " value='" + escapeHtml(mailTemplateJO.getString("id")) + "' >"
									+ escapeHtml(I18nRes.findValue("_bpm.platform", mailTemplateJO.getString("name"))) + "</option>");
				}
			}
		}

		// 填充宏，动作选项列表/目标节点列表/计算类型/定时监控列表
		macroLibraries.put("costPolicy", costPolicy.toString());
		macroLibraries.put("taskNodes", taskNodes);
		macroLibraries.put("calcType", calcType.toString());
		macroLibraries.put("list", listHtml.toString());
		macroLibraries.put("sid", sid);
		macroLibraries.put("costMailTemplateListHtml", costMailTemplateListHtml.toString());
		
		// This is the number of configured monitorings, taken from the same list that getCostHtml
		// rendered.
		macroLibraries.put("constList", monitoringModels.size());
		macroLibraries.put("isTaskTimeoutAppActive", isTaskTimeoutAppActive);
		macroLibraries.put("isMailAppActive", isMailAppActive);
	}

	/**
	 * Escapes the five characters that matter inside text and inside single- or double-quoted
	 * attributes, e.g. a'b<c becomes a&#39;b&lt;c. Null input is returned as null.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
