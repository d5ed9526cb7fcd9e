package com.evvalio.bpms.form.engine;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bpmn.engine.cache.util.UserTaskDefUtil;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.BOPropertyModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.FormImpExpModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.cache.checkout.CheckoutCache;
import com.evvalio.bpms.commons.cache.checkout.model.CheckoutModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.security.ac.AccessControlAPI;
import com.evvalio.bpms.commons.security.ac.model.FormBOACCM;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemDisplayModel;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.engine.buildform.toolbar.FormExtendToolbar;
import com.evvalio.bpms.form.engine.buildform.toolbar.FormToolbar;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormEngineHelper {

	/**
	 * 取得移动端表单工具栏的HTML
	 */
	private String getMobileToolbarHtml(FormEngineContext context, boolean formReadonly) {
		StringBuilder toolbarHtml = new StringBuilder();

		UserContext uc = context.getUserContext();
		ProcessDefinition processDefModel = context.getProcessDefinition();
		UserTaskModel userTaskDefModel = context.getUserTaskModel();
		ProcessInstance processInst = context.getProcessExecutionContext().getProcessInstance();
		TaskInstance taskInst = context.getProcessExecutionContext().getTaskInstance();
		int openState = context.getOpenState();

		boolean isMobileForm = FormEngineHelper.getInstance().isMobileDevice(uc);

		StringBuilder mobileComment = new StringBuilder();
		StringBuilder extendButtons = new StringBuilder();

		StringBuilder systemCoreToolbar = new StringBuilder();

		StringBuilder systemCoreMobileBottomToolbar = new StringBuilder();
		StringBuilder systemCoreMobileTopToolbar = new StringBuilder();
		String mobileSecurityHtml = "";
		if (processInst != null) {
			FormToolbar toolbar = new FormToolbar(uc, processInst, taskInst, userTaskDefModel,
					context.getExtendParams());

			// Mobile devices get separate top and bottom bars and leave the PC toolbar empty;
			// other devices fill only the PC toolbar.
			if (isMobileForm) {
				systemCoreMobileTopToolbar.append(toolbar.getMobileTopButtonsHtml(uc, processInst, taskInst,
						userTaskDefModel, openState));
				systemCoreMobileBottomToolbar.append(toolbar.getMobileBottomButtonsHtml(uc, processInst, taskInst,
						userTaskDefModel, openState));
			} else {
				systemCoreToolbar.append(toolbar.getButtonsHtml(uc, processInst, taskInst, userTaskDefModel, openState));
			}

			if (processDefModel.isSecurityLayer()) {
				mobileSecurityHtml = toolbar.getSecurityOption(uc, processInst, taskInst, openState, processDefModel);
			}
			FormExtendToolbar extendToolbar = new FormExtendToolbar();
			if (processDefModel != null) {

				// Extend buttons are used twice: once in the PC toolbar and once in the mobile top
				// bar.
				extendButtons.append(extendToolbar.getExtendButtonsHtml(uc, processInst, taskInst, userTaskDefModel,
						openState));
			}
		}
		// 填充PC端的toolbar
		toolbarHtml.append(systemCoreToolbar);
		toolbarHtml.append(extendButtons); // 并入扩展按钮
		// The PDF export button is added only when the htmltopdf app is active. It applies only to
		// rules with action exportPDF and exchange type PDF whose source form is the form being
		// rendered. Rules whose source form is not in the cache are skipped.
		if (SDK.getAppAPI().isActive("com.evvalio.apps.htmltopdf")) {
			List<FormImpExpModel> formImpExps = userTaskDefModel.getFormImpExps();
			for (int i = 0; i < formImpExps.size(); i++) {
				FormImpExpModel formImpExpModel = formImpExps.get(i);
				FormModel fromModelTmp = FormCache.getInstance().getModel(formImpExpModel.getSourceId());
				if (UtilString.isEmpty(fromModelTmp)) {
					continue;
				}
				if (!formImpExpModel.getActionType().equals("exportPDF")) {// 非导出PDF
					continue;
				}
				if (!formImpExpModel.getExchangeType().equals("PDF")) {
					continue;
				}
				if (fromModelTmp.getId().equals(context.getFormModel().getId())) {
					systemCoreMobileBottomToolbar.append("<div class=\"mui-tab-item\"><button class=\"mobile-button\" type=\"button\" id=\"BTN_EXPORT_PDF_MAIN\" formid=\""
							+ formImpExpModel.getSourceId() + "\" name=\"BTN_EXPORT_PDF_MAIN\" class=\"button align-right\">"+ "导出PDF" +"</button></div>");
				}
			}
		}

		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("EvvalioFormToolbarCommentFilesZone", "");
		// 安全策略
		macroLibraries.put("mobileSecurityHtml", mobileSecurityHtml);

		macroLibraries.put("taskTitle", getTaskTitle(taskInst));
		macroLibraries.put("toolbar", toolbarHtml.toString());
		String buttonToolbar = systemCoreMobileTopToolbar.toString() + extendButtons.toString();
		macroLibraries.put("buttonToolTopbarMobile", buttonToolbar);
		macroLibraries.put("buttonToolBottombarMobile", systemCoreMobileBottomToolbar.toString());
		macroLibraries.put("mobileComment", mobileComment.toString());

		String transactSingleTap = SDK.getAppAPI().getProperty("_bpm.portal", "transactSingleTap");
		String isShowGroupchat = SDK.getAppAPI().getProperty("_bpm.portal", "isShowGroupchat");
		String moreButtonDisplay = "none";
		// Any value other than exactly "true", including null, shows the more button.
		if (!"true".equals(isShowGroupchat)) {
			moreButtonDisplay = "block";
		}
		macroLibraries.put("isShowGroupchat", isShowGroupchat);
		macroLibraries.put("moreButtonDisplay", moreButtonDisplay);
		macroLibraries.put("transactSingleTap", transactSingleTap);

		// The track button stays hidden unless a task exists, the track label resolves,
		// trackDiagramType is not "-1", the engine type is 0, and the task state is neither 2 nor
		// 9.
		String display = "display:none;";
		if (taskInst != null) {
			boolean supportTrack = true;
			String trackLabel = I18nRes.findValue("_bpm.portal", "跟踪");
			if (UtilString.isEmpty(trackLabel) || processDefModel.getTrackDiagramType().equals("-1")) {
				supportTrack = false;
			}

			if (supportTrack && processDefModel.getEngineType() == 0
					&& (taskInst.getState() != 2
							&& taskInst.getState() != 9)) {
				display = "";
			}
		}

		macroLibraries.put("trackDisplay", display);
		String html = HtmlPageTemplate.merge("_bpm.portal", "client.bpm.form.page.import.toolbar.mobile.htm",
				macroLibraries);
		return html;
	}

	/**
	 * 取得表单中用到的模态操作面板框
	 */
	public String getActionDialogHtml(FormEngineContext context) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		String html = HtmlPageTemplate.merge("_bpm.portal", "client.bpm.form.page.import.action.dialog.pc.htm",
				macroLibraries);
		return html;
	}

	/**
	 * The parameter is copied into extend params only when it is a Map of read-only flags or a
	 * List of string rules. Any other value, including null, leaves extend params unchanged.
	 */
	public void initFormBeforeLoadSecurity(FormEngineContext context) {
		Object tmp = context.getProcessExecutionContext().getParameter("$FORM_BEFORE_LOAD_SECURITY");
		Map<String, Boolean> formBeforeLoadSecurity = null;
		List<String> formBeforeLoadSecurity2 = null;
		if (tmp instanceof Map) {
			formBeforeLoadSecurity = (Map<String, Boolean>) tmp;
			context.getExtendParams().put("$FORM_BEFORE_LOAD_SECURITY", formBeforeLoadSecurity);
		}
		if (tmp instanceof List) {
			formBeforeLoadSecurity2 = (List<String>) tmp;
			context.getExtendParams().put("$FORM_BEFORE_LOAD_SECURITY", formBeforeLoadSecurity2);
		}

	}

	public void initFormPageCheckOutState(UserContext userContext, UserTaskModel userTaskModel, FormModel formModel,
			String processInstId) {
		// Checkout is recorded only for tasks whose sequential value is 1 and that are not claim
		// tasks.
		if (userTaskModel.getSequential() == 1) {
			if (!userTaskModel.isClaimTask()) {
				String userTaskDefId = userTaskModel.getId();
				String checkoutstate = "IDLE";
				// The key is processInstId~userTaskDefId~formId, e.g. "p1~t1~f1"; the same key is
				// built again below.
				CheckoutModel checkoutModel = (CheckoutModel) CheckoutCache
						.getValue((new StringBuilder(processInstId)).append("~").append(userTaskDefId).append("~")
								.append(formModel.getId()).toString());
				// A missing record or an empty state counts as IDLE.
				if (checkoutModel != null && !checkoutModel.getState().equals(""))
					checkoutstate = checkoutModel.getState();
				// Only IDLE is overwritten, so an existing CHECKOUT keeps its original user, IP
				// and time.
				if (checkoutstate.equals("IDLE")) {
					CheckoutModel checkOutModel = new CheckoutModel();
					checkOutModel.setId((new StringBuilder(processInstId)).append("~").append(userTaskDefId).append("~")
							.append(formModel.getId()).toString());
					checkOutModel.setAppId(formModel.getAppId());
					checkOutModel.setUser(userContext.getUID());
					checkOutModel.setIp(userContext.getClientIP());
					checkOutModel.setState("CHECKOUT");
					checkOutModel.setClientType(userContext.getDeviceType());
					checkOutModel.setTime(new Timestamp(System.currentTimeMillis()));
					CheckoutCache.putValue(checkOutModel.getId(), checkOutModel);
				}
			}
		}
	}

	/**
	 * 判断BO字段在表单中是否显示<br>
	 * 依次考虑节点字段设置、访问控制、表单加载前的安全设置及移动端显示设置
	 */
	public boolean isBOItemDisplayInForm(UserContext me, UserTaskModel userTaskModel, FormItemModel formItemModel,
			BOItemModel boItemModel, FormEngineContext context) {
		// The BO name taken from the form item prefixes every before-load key, e.g.
		// "B1-F1-hidden".
		BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
		boolean stepDisplay = true;
		if (userTaskModel != null) {
			FormModel formModel = FormCache.getInstance().getModel(formItemModel.getFormId());

			String processModelId = userTaskModel.getProcessDefinition().getId();

			BOPropertyModel boPropertyModel = UserTaskDefUtil.getBoPropertyModel(processModelId, userTaskModel.getId(),
					formModel.getId(), boItemModel.getBoModelId(), boItemModel.getName());

			stepDisplay = boPropertyModel.isDisplay();// 节点中的字段是否显示
			// A field that the task shows but access control hides returns at once, so the
			// before-load "display" entries below never apply to it.
			if (stepDisplay) {
				if (AccessControlAPI.getInstance().havingPermission(me, FormBOACCM.resourceType,
						boPropertyModel.getId(), FormBOACCM.HIDE.getType())) {
					return false;
				}
			}
		}
		boolean isDisplay = true;

		isDisplay = boItemModel.isDisplay() && stepDisplay;
		List<String> formBeforeLoadSecurity2 = FormEngineHelper.getInstance().getFormBeforeLoadSecurityList(context);

		// "hidden" is checked after "display", so if both entries exist the field is hidden. For
		// grid items, the grid pair below then overrides both.
		if (formBeforeLoadSecurity2 != null && formBeforeLoadSecurity2.contains(boModel.getName() + "-"
				+ boItemModel.getName() + "-" + "display")) {
			isDisplay = true;
		}

		if (formBeforeLoadSecurity2 != null && formBeforeLoadSecurity2.contains(
				boModel.getName() + "-" + boItemModel.getName() + "-" + "hidden")) {
			isDisplay = false;
		}
		if (formItemModel.isGrid()) {
			if (formBeforeLoadSecurity2 != null && formBeforeLoadSecurity2
					.contains(boModel.getName() + "-" + boItemModel.getName() + "-" + "gridfileddisplay")) {
				isDisplay = true;
			}
			if (formBeforeLoadSecurity2 != null && formBeforeLoadSecurity2
					.contains(boModel.getName() + "-" + boItemModel.getName() + "-" + "gridfiledhidden")) {
				isDisplay = false;
			}
		}
		// The mobile sheet setting can only hide a field that is already shown; a missing setting
		// keeps it shown.
		if (isDisplay && me.isMobileClient()) {
			FormItemDisplayModel formItemDisplayModel = FormCache.getInstance()
					.getSheetDisplayByFieldName(formItemModel.getId(), boItemModel.getName());
			isDisplay = formItemDisplayModel == null ? true
					: formItemDisplayModel.isDisplay();
		}
		return isDisplay;
	}

	/**
	 * 判断子表单实例字段是否显示
	 */
	public boolean isBOItemDisplayInGrid(UserContext me, UserTaskModel userTaskModel, FormItemModel formItemModel,
			BOItemModel boItemModel, FormEngineContext context) {
		FormItemDisplayModel formItemDisplayModel = FormCache.getInstance()
				.getSheetDisplayByFieldName(formItemModel.getId(), boItemModel.getName());
		BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
		// The field is shown only if the form-level rule shows it and the sheet display setting is
		// missing or true.
		boolean isShow = (isBOItemDisplayInForm(me, userTaskModel, formItemModel, boItemModel, context)
				&& (formItemDisplayModel != null && formItemDisplayModel.isDisplay()
				|| formItemDisplayModel == null));
		if (isShow) {// 权限过滤判断
			// This is created lazily and shares the same perBufferData map as isBOItemSecurity.
			if (context.getExtendParams().get("perBufferData") == null) {
				context.getExtendParams().put("perBufferData", new HashMap<>());
			}
			isShow = SDK.getPermAPI().havingBoItemModelPermission(context.getUserContext(), boModel.getId(),
					boItemModel.getId(), "FH",
					context.getProcessExecutionContext().getProcessInstance(),
					context.getProcessExecutionContext().getTaskInstance(),
					(HashMap) context.getExtendParams().get("perBufferData"));
		}

		// Here the before-load entries can reveal a field denied by the FH permission. The grid
		// entries apply without checking isGrid, and the last match wins, so "gridfiledhidden"
		// beats every other entry.
		List<String> formBeforeLoadSecurity2 = FormEngineHelper.getInstance().getFormBeforeLoadSecurityList(context);
		if (formBeforeLoadSecurity2 != null && formBeforeLoadSecurity2.contains(boModel.getName() + "-"
				+ boItemModel.getName() + "-" + "display")) {
			isShow = true;
		}

		if (formBeforeLoadSecurity2 != null && formBeforeLoadSecurity2.contains(
				boModel.getName() + "-" + boItemModel.getName() + "-" + "hidden")) {
			isShow = false;
		}
		if (formBeforeLoadSecurity2 != null && formBeforeLoadSecurity2
				.contains(boModel.getName() + "-" + boItemModel.getName() + "-" + "gridfileddisplay")) {
			isShow = true;
		}
		if (formBeforeLoadSecurity2 != null && formBeforeLoadSecurity2
				.contains(boModel.getName() + "-" + boItemModel.getName() + "-" + "gridfiledhidden")) {
			isShow = false;
		}

		return isShow;
	}

	/**
	 * 判断BO字段是否只读<br>
	 * 依次考虑调用参数、字段及节点的修改设置、访问控制、字段权限及表单加载前的安全设置
	 *
	 * @return -1表示不显示 0表示可编辑 1表示只读
	 */
	public int isBOItemSecurity(boolean readonly, UserContext me, UserTaskModel userTaskModel,
			FormItemModel formItemModel, BOItemModel boItemModel, FormEngineContext context) {
		// The overrides below run in a fixed order, and each later match replaces the earlier
		// result. Field-level before-load settings therefore beat table-level ones, and in the
		// list form a "-false" entry beats a "-true" one. For example, with BO "B1" and field
		// "F1", the entries "B1-true" and "B1-F1-false" give 0.
		Map<String, Boolean> formBeforeLoadSecurity = FormEngineHelper.getInstance().getFormBeforeLoadSecurity(context);
		List<String> formBeforeLoadSecurity2 = FormEngineHelper.getInstance().getFormBeforeLoadSecurityList(context);
		BOModel boModel = BOCache.getInstance().getModel(boItemModel.getBoModelId());

		boolean uiReadonly = readonly;
		// The readonly argument survives only when the BO item itself allows modification;
		// otherwise the field starts read-only.
		uiReadonly = boItemModel.isModify() ? readonly : true;
		if (userTaskModel != null) {
			BOPropertyModel boPropertyModel = UserTaskDefUtil.getBoPropertyModel(
					userTaskModel.getProcessDefinition().getId(), userTaskModel.getId(), formItemModel.getFormId(),
					boItemModel.getBoModelId(), boItemModel.getName());
			boolean boPropertyModify = boPropertyModel.isModify();

			if (!boPropertyModify) {
				uiReadonly = true;
			}

			// Access control of type R forces read-only but does not hide the field.
			if (AccessControlAPI.getInstance().havingPermission(me, FormBOACCM.resourceType, boPropertyModel.getId(),
					FormBOACCM.R.getType()))
				uiReadonly = true;
			// Grid items get the FH hide check only when extend params contain "isFormOpen".
			if (!formItemModel.isGrid() || (formItemModel.isGrid()
					&& (context.getExtendParams().containsKey("isFormOpen")))) {
				// 字段权限过滤
				if (context.getExtendParams().get("perBufferData") == null) {
					context.getExtendParams().put("perBufferData", new HashMap<>());
				}
				boolean permDataShowSecurity = SDK.getPermAPI().havingBoItemModelPermission(me, boModel.getId(),
						boItemModel.getId(), "FH",
						context.getProcessExecutionContext().getProcessInstance(),
						context.getProcessExecutionContext().getTaskInstance(),
						(HashMap) context.getExtendParams().get("perBufferData"));
				if (!permDataShowSecurity) {
					// -1 is returned before the before-load overrides, so no before-load entry can
					// reveal a field that the FH permission hides.
					return -1;
				}
			}

			// The FR check runs only while the field is still editable, so it can only turn it
			// read-only.
			if (!uiReadonly) {
				if (context.getExtendParams().get("perBufferData") == null) {
					context.getExtendParams().put("perBufferData", new HashMap<>());
				}

				boolean permDataSecurity = SDK.getPermAPI().havingBoItemModelPermission(me, boModel.getId(),
						boItemModel.getId(), "FR",
						context.getProcessExecutionContext().getProcessInstance(),
						context.getProcessExecutionContext().getTaskInstance(),
						(HashMap) context.getExtendParams().get("perBufferData"));// 权限过滤判断
				if (!permDataSecurity) {
					uiReadonly = true;
				}
			}
		}
		// In the map form, a key with the bare BO name sets read-only for every field of that BO.
		if (formBeforeLoadSecurity != null && formBeforeLoadSecurity.containsKey(boModel.getName())) {
			boolean tableReadonly = formBeforeLoadSecurity.get(boModel.getName()).booleanValue();
			uiReadonly = tableReadonly;
		}
		if (formBeforeLoadSecurity2 != null
				&& formBeforeLoadSecurity2.contains(boModel.getName() + "-" + true)) {
			uiReadonly = true;
		}
		if (formBeforeLoadSecurity2 != null
				&& formBeforeLoadSecurity2.contains(boModel.getName() + "-" + false)) {
			uiReadonly = false;
		}
		// A map key of "BOName-FieldName" overrides the table-level value set above.
		if (formBeforeLoadSecurity != null
				&& formBeforeLoadSecurity.containsKey(boModel.getName() + "-" + boItemModel.getName())) {
			boolean fieldReadonly = formBeforeLoadSecurity.get(boModel.getName() + "-" + boItemModel.getName())
					.booleanValue();
			uiReadonly = fieldReadonly;
		}

		if (formBeforeLoadSecurity2 != null && formBeforeLoadSecurity2
				.contains(boModel.getName() + "-" + boItemModel.getName() + "-" + true)) {
			uiReadonly = true;
		}
		if (formBeforeLoadSecurity2 != null && formBeforeLoadSecurity2
				.contains(boModel.getName() + "-" + boItemModel.getName() + "-" + false)) {
			uiReadonly = false;
		}
		return uiReadonly ? 1 : 0;
	}

	/**
	 * 判断该表单项是否被其他子表中的字段子表组件引用
	 */
	public boolean isFieldSubSheet(FormItemModel formItemModel) {
		// Returns true if another grid item of the same form has a BO field using the
		// AWSUI.FieldTable component whose setting's "formItemId" equals this item's id. The item
		// itself is skipped.
		List<FormItemModel> formItemModels = FormCache.getInstance().getFormItemList(formItemModel.getFormId());
		for (FormItemModel f : formItemModels) {
			if (!f.isGrid()) {
				continue;
			}
			if (f.getId().equals(formItemModel.getId())) {
				continue;
			}
			BOModel boModel = BOCache.getInstance().getModel(f.getBoModelId());
			List<BOItemModel> boItemModels = boModel.getBoItems();
			for (BOItemModel mapModel : boItemModels) {
				if ("AWSUI.FieldTable".equals(mapModel.getComponentId())) {
					String componentSettingStr = mapModel.getComponentSetting();
					if (UtilString.isNotEmpty(componentSettingStr)) {
						if (formItemModel.getId()
								.equals(JSONObject.parseObject(componentSettingStr).getString("formItemId"))) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * 按表单项ID判断是否被字段子表组件引用
	 */
	public boolean isFieldSubSheet(String formItemDefId) {
		return isFieldSubSheet(FormCache.getInstance().getItemModel(formItemDefId));
	}

	/**
	 * 表单权限判断，属性字符串中是否有此权限属性
	 */
	public boolean getOPAByForm(String opa, String formDefId, String param) {
		// Null or empty rules grant nothing.
		if (UtilString.isEmpty(opa))
			return false;
		JSONArray ja = null;
		try {
			ja = UtilSerialize.parseArray(opa);
		} catch (Exception e) {
		}
		// Any rule string that parses as a JSON array grants the permission, whatever param is.
		if (ja != null) {// JSON数组格式
			return true;
		}
		// In the text form, param is searched as a plain substring in the part matched for
		// "formDefId:<id>," up to ";".
		String formOpa = matchValue(opa, "formDefId:" + formDefId + ",", ";");
		return formOpa.indexOf(param) > -1;
	}

	/**
	 * 表单权限判断
	 */
	private boolean getOPA(String opa, String formDefId, String propertyName) {
		// A parse failure is swallowed and the text form below is used instead.
		JSONArray ja = null;
		try {
			ja = UtilSerialize.parseArray(opa);
		} catch (Exception e) {
		}
		if (ja != null) {// JSON数组格式
			if (ja.size() == 0)// 空代表全部权限
				return true;
			int si = ja.size();
			for (int i = 0; i < si; i++) {
				JSONObject formOpa = ja.getJSONObject(i);
				JSONObject formOpaParams = formOpa.getJSONObject(formDefId);
				// Only the first array element containing formDefId decides. If none contains it,
				// the text parse below runs on the JSON string.
				if (formOpaParams != null) {
					// 未设置的属性默认有权限
					return formOpaParams.getBoolean(propertyName) == null ? true
							: formOpaParams.getBoolean(propertyName).booleanValue();
				}
			}
		}
		// The trailing "," lets the last property be matched with "," as its terminator; e.g.
		// "isFormDataAdd:true" becomes "isFormDataAdd:true,".
		String formOpa = matchValue(opa, "formDefId:" + formDefId + ",", ";") + ",";
		// Text after the first "~" holds field-level rules and is ignored here.
		if (formOpa.indexOf("~") > -1) {
			String[] formOpas = formOpa.split("~");
			formOpa = formOpas[0];
		}
		String pV = matchValue(formOpa, propertyName + ":", ",");
		if (pV.length() > 0) {
			return Boolean.parseBoolean(pV);
		}
		// A property absent from the text form denies, unlike the JSON form, where an absent
		// property grants.
		return false;
	}

	/**
	 * 表单字段权限判断
	 */
	private boolean getOPA(String opa, String formDefId, String propertyName, String formItemDefId) {
		JSONArray ja = null;
		try {
			ja = UtilSerialize.parseArray(opa);
		} catch (Exception e) {
		}
		if (ja != null) {// JSON数组格式
			if (ja.size() == 0) {// 空代表全部权限
				return true;
			}
			int si = ja.size();
			for (int i = 0; i < si; i++) {
				JSONObject formOpa = ja.getJSONObject(i);
				JSONObject formOpaParams = formOpa.getJSONObject(formItemDefId);
				if (formOpaParams != null) {
					// Unlike the form-level check, a property missing from a field entry denies.
					return formOpaParams.containsKey(propertyName) ? formOpaParams.getBoolean(propertyName).booleanValue()
							: false;
				}
			}
			// With no entry for this field, add and remove are granted; other properties fall
			// through to the text parse below.
			if (propertyName.equals("isFormDataAdd") || propertyName.equals("isFormDataRemove")) {
				return true;
			}
		}
		String formOpa = matchValue(opa, "formDefId:" + formDefId + ",", ";");
		String pV = "";
		if (formOpa.indexOf("~") > -1) {// 区分表单字段
			String[] formOpas = formOpa.split("~");
			for (int i = 0; i < formOpas.length; i++) {
				// This picks the first "~" part that contains formItemDefId as a substring. The
				// appended ";" gives the next match its terminator.
				if (formOpas[i].indexOf(formItemDefId) > -1) {
					formOpa = formOpas[i] + ";";
					break;
				}
			}
			// The trailing "," lets the last property match, as in the form-level check.
			String formItemOpa = matchValue(formOpa, "formItemDefId:" + formItemDefId + ",", ";") + ",";
			pV = matchValue(formItemOpa, propertyName + ":", ",");
		} else {
			pV = matchValue(formOpa, propertyName + ":", ",");
		}
		if (pV.length() > 0) {
			return Boolean.parseBoolean(pV);
		}
		// Add and remove default to granted when the text sets no value; every other property
		// defaults to denied.
		if (propertyName.equals("isFormDataAdd") || propertyName.equals("isFormDataRemove")) {
			return true;
		}
		return false;
	}
}
