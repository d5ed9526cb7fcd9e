package com.evvalio.bpms.form.engine;

import com.evvalio.apps.AppPlatformConfig;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.FormImpExpModel;
import com.evvalio.bpms.bpmn.engine.model.run.TaskCommentTempModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.client.form.UserTaskCommentWeb;
import com.evvalio.bpms.client.worklist.web.WorkListWeb;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.design.util.FormDesignUtil;
import com.evvalio.bpms.form.engine.buildform.toolbar.FormExtendToolbar;
import com.evvalio.bpms.form.engine.buildform.toolbar.FormToolbar;
import com.evvalio.bpms.form.engine.plugin.FormToolbarActionExtendsManager;
import com.evvalio.bpms.form.engine.plugin.FormToolbarActionExtendsPluginProfile;
import com.evvalio.bpms.server.Quota;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormEngineHelper {

	/**
	 * Builds the PC form toolbar page from the approval box, core buttons, the "更多" menu and the
	 * PDF button, then merges it into the portal toolbar template.
	 */
	private String getPCToolbarHtml(FormEngineContext context, boolean formReadonly) {
		StringBuilder toolbarHtml = new StringBuilder();
		StringBuilder tbComment = new StringBuilder();
		
		UserContext uc = context.getUserContext();
		ProcessDefinition processDefModel = context.getProcessDefinition();
		processDefModel.getProcessGroupId();
		UserTaskModel userTaskDefModel = context.getUserTaskModel();
		ProcessInstance processInst = context.getProcessExecutionContext().getProcessInstance();
		TaskInstance taskInst = context.getProcessExecutionContext().getTaskInstance();
		String taskInstId = context.getTaskInstanceId();
		int openState = context.getOpenState();
		boolean isMobileForm = FormEngineHelper.getInstance().isMobileDevice(uc);
		
		StringBuilder systemCoreToolbar = new StringBuilder();
		StringBuilder extendButtons = new StringBuilder();

		// A missing key counts as false. A present value must be a Boolean for the cast.
		boolean isInitTaskOpen = context.getExtendParams().get("isInitTaskOpen") == null ? false : (boolean) context
				.getExtendParams().get("isInitTaskOpen");
		String auditWindow = null;
		TaskCommentTempModel taskCommentTempModel = null;
		boolean isAuditQueried = false;

		FormToolbar toolbar = null;
		FormExtendToolbar extendToolbar = null;
		if (processInst != null) {
			toolbar = new FormToolbar(uc, processInst, taskInst, userTaskDefModel, context.getExtendParams());
			// Parallel receive tasks and claim tasks do not get the approval box here.
			if (!isMobileForm) {//首先判断是不是PC端表单
				boolean isComment = true;
				if (toolbar.isParallelReceiveTask()) {
					isComment = false;
				} else if (taskInst != null && SDK.getTaskAPI().isClaimTask(taskInst)) {
					isComment = false;
				}
				//非会签和抢占任务可查看与填写审批框
				if (isComment && userTaskDefModel != null && userTaskDefModel.getCommentPosition() == 2
						&& processDefModel != null && processDefModel.getEngineType() == 0
						&& (openState == 1 || context.getOpenState() == 11 && SDK.getAppAPI()
								.getPropertyBooleanValue("_bpm.portal", "IfShowAdhocComment", false))) {
					// The comment box is shown only when the comment position is 2 and the engine
					// type is 0. The open state must be 1, or 11 when the portal property
					// IfShowAdhocComment is true.
					taskCommentTempModel = ProcessRuntimeDaoFactory.createTaskCommentTemp().getInstanceByTask(
							taskInstId);
					auditWindow = new UserTaskCommentWeb().getCommentHtml(uc, taskInst, taskCommentTempModel,
							userTaskDefModel.getId(), false, 2, -1, isInitTaskOpen);
					isAuditQueried = true;
					tbComment.append(auditWindow);
				}
				// Add 审批框
				systemCoreToolbar.append(tbComment.toString());
			}
			
			/**
			 * 扩展按钮集成在“更多”菜单中
			 */
			extendToolbar = new FormExtendToolbar();
			if (processDefModel != null) {
				extendButtons.append(extendToolbar.getExtendButtonsHtml(uc, processInst, taskInst, userTaskDefModel,
						openState));
			}
			// Add 工具栏按钮
			systemCoreToolbar.append(toolbar.getButtonsHtml(uc, processInst, taskInst, userTaskDefModel, openState));
			if(processDefModel.isSecurityLayer()){
				extendButtons.append(toolbar.getSecurityOption(uc, processInst, taskInst, openState,processDefModel));
			}
		}
		
		toolbarHtml.append(systemCoreToolbar);
		// "更多"按钮的工具条区域
		toolbarHtml.append(extendButtons);
		if (SDK.getAppAPI().isActive("com.evvalio.apps.htmltopdf")) {
			List<FormImpExpModel> formImpExps = userTaskDefModel.getFormImpExps();
			for (int i = 0; i < formImpExps.size(); i++) {
				FormImpExpModel formImpExpModel = formImpExps.get(i);
				FormModel fromModelTmp = FormCache.getInstance().getModel(formImpExpModel.getSourceId());
				// The PDF export button goes outside the "更多" menu. This happens only when the
				// htmltopdf app is active and the entry is an exportPDF/PDF export whose source is
				// the current form.
				if (fromModelTmp != null && formImpExpModel.getActionType().equals("exportPDF")
						&& formImpExpModel.getExchangeType().equals("PDF") && context.getFormModel() != null
						&& fromModelTmp.getId().equals(context.getFormModel().getId())) {
					// 不放进更多按钮
					toolbarHtml.append("<button type=\"button\" id=\"BTN_EXPORT_PDF_MAIN\" formid=\""
							+ formImpExpModel.getSourceId()
							+ "\" name=\"BTN_EXPORT_PDF_MAIN\" class=\"button align-right\">导出PDF</button>");
				}
			}
		}
		Map<String, Object> macroLibraries = new HashMap<>();
		// 工具栏审批框区域
		if (!isMobileForm && userTaskDefModel != null && userTaskDefModel.getCommentPosition() == 2
				&& processDefModel.getEngineType() == 0 && (openState == 1 || context.getOpenState() == 11 && SDK.getAppAPI()
						.getPropertyBooleanValue("_bpm.portal", "IfShowAdhocComment", false))) {
			// The first block sets isAuditQueried after fetching the saved comment and building
			// the approval box, so that work is done once. This block has no parallel-receive or
			// claim check, so for those tasks the fetch happens here instead.
			if (!isAuditQueried) {
				taskCommentTempModel = ProcessRuntimeDaoFactory.createTaskCommentTemp().getInstanceByTask(taskInstId);
				// Unlike the first block, the readonly flag here is true when the task state is
				// 11.
				auditWindow = new UserTaskCommentWeb().getCommentHtml(uc, taskInst, taskCommentTempModel,
						userTaskDefModel.getId(), taskInst.getState() == 11, 2, -1, isInitTaskOpen);
			}
			tbComment.append(auditWindow);
			macroLibraries.put("EvvalioFormToolbarCommentFilesZone", new UserTaskCommentWeb()
					.getToolbarCommentHtml(uc, userTaskDefModel.getProcessDefinition().getId(),
							userTaskDefModel.getId(), taskCommentTempModel, taskInst.getState() == 11, 2,
							isInitTaskOpen));
		} else {
			macroLibraries.put("EvvalioFormToolbarCommentFilesZone", "");
		}

		macroLibraries.put("taskTitle", this.getTaskTitle(taskInst));
		macroLibraries.put("toolbar", toolbarHtml.toString());
		String toolbarPosition = this.getFormRuntimeParamVal("toolbarPosition");
		if(UtilString.isEmpty(toolbarPosition)){
			toolbarPosition="top";
		}
		// Any value other than "top" selects the bottom toolbar class.
		macroLibraries.put("aws-form-main-toolbar",toolbarPosition.equals("top")?"aws-form-main-toolbar":"aws-form-main-toolbar-bottom");

		this.initFormToolbarActionExtends(macroLibraries, processDefModel.getAppId(), context);
		String formRuntimeParam=FormEngineHelper.getInstance().getFormRuntimeParam();
		JSONObject param= UtilSerialize.parseObject(formRuntimeParam);
		//没有底部控制工具栏，默认正常模式。
		macroLibraries.put("marginTop","55px");
		if(param.containsKey("toolbarPosition") && "bottom".equals(param.getString("toolbarPosition"))){
			macroLibraries.put("marginTop","35px");
		}

		//主表沒有按钮，也无系统和扩展按钮时，不展现工具栏
		macroLibraries.put("hideToolbar","");
		// The toolbar is hidden only for engine type 1 with zero system and zero extended buttons.
		// Both toolbars exist only when a process instance exists, so without one this never
		// applies.
		if(context.getProcessDefinition().getEngineType()==1 && toolbar!=null&&toolbar.getSystemBtnCount()==0&&extendToolbar!=null&&extendToolbar.getExtendButtonCount()==0){
			macroLibraries.put("marginTop","0");
			macroLibraries.put("hideToolbar","display:none;");
		}
		String html = HtmlPageTemplate.merge("_bpm.portal", "client.bpm.form.page.import.toolbar.pc.htm",
				macroLibraries);

		return html;
	}

	/**
	 * Collects the "更多" menu entries and the plugin JavaScript into macroLibraries under
	 * formToolbarActionExtends and formToolbarActionExtendsJavaScript.
	 */
	private void initFormToolbarActionExtends(Map<String, Object> macroLibraries, String appId,
			FormEngineContext context) {
		ProcessInstance processInst = context.getProcessExecutionContext().getProcessInstance();
		TaskInstance taskInst = context.getProcessExecutionContext().getTaskInstance();
		ProcessDefinition processDefModel = context.getProcessDefinition();
		StringBuilder js = new StringBuilder();
		JSONArray jsonArray = new JSONArray();
		if (taskInst != null) {
			boolean supportTrack = true;
			String trackLabel = I18nRes.findValue("_bpm.portal", "跟踪");
			// Tracking is offered only when the label resolves and trackDiagramType is not "-1".
			if (UtilString.isEmpty(trackLabel) || processDefModel.getTrackDiagramType().equals("-1")) {
				supportTrack = false;
			}
			if (supportTrack && processDefModel.getEngineType() == 0) {
				jsonArray.add(JSON
						.parseObject("{\"text\":\"<i18n#跟踪>\", \"tit\":\"track\","
								+ "\"icon\":\"../apps/_bpm.portal/img/form.toolbar.more.menu.track.png\", "
								+ "\"method\":\"AWSFormEvent.gotoTrackPage()\",\"orderIndex\":10}"));
			}
		}
		macroLibraries.put("trackOpenStyle", SDK.getAppAPI().getProperty("_bpm.portal", "trackOpenStyle"));
		// 流程热力图
		if (processDefModel.getEngineType() == 0) {
			if (SDK.getAppAPI().isActive("com.evvalio.apps.processheatmap")) {
				jsonArray.add(JSON
						.parseObject("{\"text\":\"<i18n#流程热力图>\", \"tit\":\"processHeatMap\","
								+ "\"icon\":\"../apps/_bpm.portal/img/form.toolbar.more.menu.processheatmap.png\", "
								+ "\"method\":\"AWSFormEvent.gotoProcessHeatMapPage()\",\"orderIndex\":20}"));
			}
		}

		// 生成测试用例
		if (processDefModel.getEngineType() == 0
				&& SDK.getAppAPI().isActive("com.evvalio.apps.addons.pat")
				&& (Quota.isDEV() || Quota.isQAS())
				&& "true".equals(SDK.getAppAPI().getProperty("com.evvalio.apps.addons.pat",
						"isShowFormToolbarButton"))) {
			jsonArray.add(JSON
					.parseObject("{\"text\":\"<i18n#生成测试用例>\", \"tit\":\"pat\","
							+ "\"icon\":\"../apps/_bpm.platform/js/designer/extend/images/test.png\", "
							+ "\"method\":\"AWSFormEvent.genTestCase()\",\"orderIndex\":30}"));
		}

		// 【收藏】
		AppContext favoriteApp = SDK.getAppAPI().getAppContext("com.evvalio.apps.favorite");
		if (favoriteApp != null && SDK.getAppAPI().isInstalled(favoriteApp)
				&& SDK.getAppAPI().isActive(favoriteApp)
				&& processInst != null) {
			AppContext sourceApp = SDK.getAppAPI().getAppContext("_bpm.platform");
			String aslp = "aslp://com.evvalio.apps.favorite/isfavorite";
			Map<String, Object> params = new HashMap<String, Object>();
			// Any failure of the favorite call leaves the menu without a favorite entry. The
			// entry's text and method toggle on the current isFavorite state.
			try {

				JSONObject obj = new JSONObject();
				obj.put("processInstId", processInst.getId());
				obj.put("taskInstId", taskInst.getId());
				obj.put("formDefId", context.getFormModel()==null?"":context.getFormModel().getId());
				obj.put("lang", context.getUserContext().getLanguage());
				params.put("favoriteId", obj.toString());
				params.put("appId", "_bpm.platform");

				ResponseObject result = SDK.getAppAPI().callASLP(sourceApp, aslp, params);
				if (result.isOk()) {
					if (Boolean.valueOf(result.get("isFavorite").toString())) {
						jsonArray.add(JSON
								.parseObject("{\"text\":\"<i18n#取消收藏>\", \"tit\":\"formFavorite\","
										+ "\"icon\":\"../apps/_bpm.portal/img/form.toolbar.more.menu.cancel.favorite.png\", "
										+ "\"method\":\"AWSFormEvent.gotoFavorite(true)\",\"orderIndex\":40}"));
					} else {
						jsonArray.add(JSON
								.parseObject("{\"text\":\"<i18n#收藏>\", \"tit\":\"formFavorite\","
										+ "\"icon\":\"../apps/_bpm.portal/img/form.toolbar.more.menu.favorite.png\", "
										+ "\"method\":\"AWSFormEvent.gotoFavorite(false)\",\"orderIndex\":40}"));
					}
				}
			} catch (Exception e) {
			}
		}

		// 业务帮助说明
		WorkListWeb worklist = new WorkListWeb();
		JSONObject ro = UtilSerialize.parseObject(worklist
				.getProcessGroupDocument(context.getUserContext(), context.getProcessDefinition().getProcessGroupId()));

		if (ro.containsKey("data")) {
			JSONArray doc = ro.getJSONArray("data");
			if (doc != null && doc.size() > 0) {
				jsonArray
						.add(JSON
								.parseObject("{\"text\":\"<i18n#帮助说明>\", \"tit\":\"processDoc\","
										+ "\"icon\":\"../apps/_bpm.portal/img/form.toolbar.more.menu.doc.png\", "
										+ "\"method\":\"AWSFormEvent.openProcessDoc()\",\"orderIndex\":60}"));
			}
		}

		// 自定义更多菜单
		List<FormToolbarActionExtendsPluginProfile> list = FormToolbarActionExtendsManager.getList();
		for (FormToolbarActionExtendsPluginProfile formToolbarActionExtendsPluginProfile : list) {
			Object o3 = JSON.toJSON(formToolbarActionExtendsPluginProfile);
			JSONObject jsonObject = null;
			if (o3 instanceof JSONObject) {
				jsonObject = (JSONObject) o3;
				// The plugin id becomes tit, and text and title are localized against the process
				// app id.
				jsonObject.put("tit", jsonObject.getString("id"));
				jsonObject.put("text", I18nRes.findValue(appId, jsonObject.getString("text")));
				jsonObject.put("title", I18nRes.findValue(appId, jsonObject.getString("title")));
				// 清除无法显示的对象
				jsonObject.remove("common");
				jsonObject.remove("appContext");
				jsonObject.remove("desc");
			}
			String formToolbarActionExtendJavaScript = FormToolbarActionExtendsManager
					.getFormToolbarActionExtendJavaScript(formToolbarActionExtendsPluginProfile.getClazzName());
			// A plugin whose action JavaScript is empty is skipped entirely, so it gets no menu
			// entry either.
			if (UtilString.isEmpty(FormToolbarActionExtendsManager
					.getFormToolbarActionExtendJavaScript(formToolbarActionExtendsPluginProfile.getClazzName()))) {
				continue;
			}
			int scope = formToolbarActionExtendsPluginProfile.getScope();
			// A scope of -1 places the plugin under every engine type. Any other scope must equal
			// the process engine type.
			if (scope == -1) {
				jsonArray.add(jsonObject);
				js.append(formToolbarActionExtendJavaScript).append("\n");
				continue;
			}
			if (scope == context.getProcessDefinition().getEngineType()) {
				jsonArray.add(jsonObject);
				js.append(formToolbarActionExtendJavaScript).append("\n");
			}
		}

		// 二维码
		String qrCodeDisplay = "display:none;";
		// The QR entry needs mobile start and the formToolbarQRCode property, which defaults to
		// true. It also needs either no master form item or a master form item with a mobile
		// template. The dingtalk apps filter always hides it.
		if (processDefModel.isMobileStart())
			if (SDK.getAppAPI().getPropertyBooleanValue("_bpm.portal", "formToolbarQRCode", true)) {
				FormItemModel masterFormItemModel = context.getMasterFormItemModel();
				if (masterFormItemModel != null) {
					boolean hasTemplateFile = FormDesignUtil.hasTemplateFile(masterFormItemModel, "mobile");
					if (hasTemplateFile) {
						qrCodeDisplay = "";
					}
				} else {
					qrCodeDisplay = "";
				}
				if ("dingtalk".equals(AppPlatformConfig.getAppsFilter())) {
					qrCodeDisplay = "display:none;";
				}
			}

		// An empty display style means the QR entry is shown.
		if (UtilString.isEmpty(qrCodeDisplay)) {
			jsonArray
					.add(JSON
							.parseObject("{\"text\":\"<span>"
									+ I18nRes.findValue("_bpm.portal", "扫码或点击调试移动表单")
									+ "</span>\", \"tit\":\"qrCode\", "
									+ "\"method\":\"AWSFormEvent.getQRCode(this)\",\"orderIndex\":9999}"));
		}

		try {
			// Entries are ordered by orderIndex. The built-in ones use 10, 20, 30, 40 and 60, and
			// the QR entry uses 9999 so it stays last. An entry with no orderIndex reads as 0 and
			// sorts first. A failed sort leaves insertion order.
			Collections.sort(jsonArray, new Comparator<Object>() {
				@Override
				public int compare(Object o1, Object o2) {
					JSONObject j1 = (JSONObject) o1;
					JSONObject j2 = (JSONObject) o2;
					if (j1 != null && j2 != null) {
						return j1.getIntValue("orderIndex") - j2.getIntValue("orderIndex");
					}
					return 0;
				}
			});
		} catch (Exception e) {
		}

		macroLibraries.put("formToolbarActionExtends", jsonArray.toString());
		macroLibraries.put("formToolbarActionExtendsJavaScript", js.toString());
	}

	/**
	 * Returns "" for a null task. Otherwise it returns the localized title encoded for use in an
	 * HTML attribute.
	 */
	public String getTaskTitle(TaskInstance taskInst) {
		if (taskInst == null) {
			return "";
		}
		// When the company name contains this literal, the raw title is returned with straight
		// double quotes replaced by closing quotes. The i18n lookup and attribute encoding are
		// skipped.
		if (Quota.getCompanyName().contains("示例集团")) {
			return taskInst.getTitle().replaceAll("\"", "”");
		}
		String title = I18nRes.findValueByProcessTitle(I18nRes.getUserLanguage(),
				taskInst.getTitle(), taskInst.getProcessDefId());
		// "&lt;" is turned back into "<" before encoding so it is escaped only once: "a &lt; b"
		// becomes "a < b", then is encoded again a single time.
		if (title.contains("&lt;")) {
			title = title.replace("&lt;", "<");
		}
		return Html.encodeForHTMLAttribute(title);
	}

}
