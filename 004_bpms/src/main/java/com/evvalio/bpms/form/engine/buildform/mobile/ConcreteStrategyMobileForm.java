/*
 * Builds the content of a mobile form page into macroLibraries and picks one of two paths from
 * whether a URL form is set for the client's device type. Without one, each master BO field listed
 * among the form's template fields becomes a macro keyed by the field name, rendered only through
 * mobile-capable UI components. The same pass also generates validateForm and initFormUI scripts,
 * hidden fields, the data version, an optional audit window and history opinions, and then the
 * sub-table grids. With a URL form, the tag content comes from getURLEvvalioTag. Both paths end by
 * wrapping the collected tag text into the "Evvalio" macro.
 */
package com.evvalio.bpms.form.engine.buildform.mobile;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.client.form.UserTaskCommentWeb;
import com.evvalio.bpms.commons.editPermissions.AWSEditPermission;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.design.util.FormURLUtil;
import com.evvalio.bpms.form.engine.FormAPIManager;
import com.evvalio.bpms.form.engine.FormEngineContext;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.form.engine.buildform.AbstractBuildFormPage;
import com.evvalio.bpms.ui.base.FormUIManager;
import com.evvalio.bpms.ui.base.UIComponent;
import com.evvalio.bpms.ui.base.UIComponentModel;
import com.evvalio.bpms.ui.base.UIContextImpl;
import com.evvalio.bpms.util.UtilString;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Mobile form builder. Template forms render only template fields with mobile-capable UI
 * components. URL forms use getURLEvvalioTag.
 */
public class ConcreteStrategyMobileForm extends AbstractBuildFormPage {

	/**
	 * 获取支持移动化的UI组件ID
	 * 
	 * @return
	 */
	public List<String> initMobileSupportUIs() {
		// The list is rebuilt from FormUIManager's registry on every call, so it reflects
		// whichever components are registered at that moment.
		List<String> mobileSupportUIs = new ArrayList<String>();
		Map<String, UIComponentModel> uiList = FormUIManager.getUIList();
		for (UIComponentModel ui : uiList.values()) {
			if (ui.isSupportMobile()) {
				mobileSupportUIs.add(ui.getId());
			}
		}
		return mobileSupportUIs;
	}

	/**
	 * 构建移动表单的内容
	 */
	@Override
	public void buildFormPage(FormEngineContext context, int currentPage, Map<String, Object> macroLibraries) {
		StringBuilder evvalioTag = new StringBuilder();// 分离文件中actionsoft标签需要替换的内容
		StringBuilder historyOpinions = new StringBuilder();// 移动化版本的历史意见框
		FormModel formModel = context.getFormModel();
		// 获取移动表单的模板字段
		List<String> tplFields = context.getMasterFormItemModel().getFormTplFields();
		boolean readonly = false; // 表单是否为只读
		// An empty URL for this form and device type selects the template-form path.
		if (UtilString.isEmpty(FormURLUtil.getURLFormByClient(formModel.getId(),context.getUserContext().getDeviceType()))) {
			readonly = FormEngineHelper.getInstance().isTaskReadonlyStateAndBeforeLoadSecurity(context, context.getFormModel(),
					context.getBoModel().getName()); // 已办，或者是只读的事项
			// The computed readonly flag is also stored in the context's extendParams under
			// "readonly".
			context.getExtendParams().put("readonly", readonly);
			BOModel boModel = BOCache.getInstance().getModel(context.getMasterFormItemModel().getBoModelId());
			UserTaskModel userTaskModel = context.getUserTaskModel();
			BO boData = context.getBoData();
			// Collects the default value of each rendered field, which is later passed to
			// getFormHiddenTag.
			BO boDefaultValue = new BO();// 表单默认值的业务数据集
			AWSEditPermission awsep = null;
			boolean isEditPermission = false;
			boolean isEditSecurity = FormEngineHelper.getInstance().isEditSecurity(userTaskModel, formModel);
			// An edit-permission object is made only for tasks with sequential 1 that are not
			// claim tasks and have edit security. Its key joins the process instance, user task
			// and form ids with "~", for example "p1~t2~f3".
			if (userTaskModel != null && userTaskModel.getSequential() == 1 && !userTaskModel.isClaimTask() && isEditSecurity) {
				awsep = new AWSEditPermission(context.getUserContext(),
						context.getProcessExecutionContext().getProcessInstance().getId() + "~"
								+ userTaskModel.getId() + "~" + formModel.getId());
				isEditPermission = awsep.hasEditorPermissionst();
			}
			/**
			 * 校验JS
			 */
			StringBuilder validateJs = new StringBuilder();
			StringBuilder initUIJs = new StringBuilder();
			initUIJs.append("\n<!--初始化UI组件-->\n<script>\n");
			// The permission init script is placed at the top of the script block, before
			// initFormUI is defined.
			if (awsep != null) {
				initUIJs.append(awsep.getInitJavaScript(isEditPermission));
			}
			initUIJs.append("function initFormUI(){\n");
			validateJs.append("\n<!--表单校验-->\n<script>\n");
			validateJs.append("function validateForm() {\n");
			validateJs.append("var cellvalue='',record='';\n");
			for (BOItemModel tmp : boModel.getBoItems()) {
				// A new BOItemModel is filled from tmp via setModel, and the per-field
				// customization below is applied to this object.
				BOItemModel boItemModel = new BOItemModel();
				boItemModel.setModel(tmp);
				// Fields missing from the template list get no macro, so their placeholders are
				// left as they are.
				if (!tplFields.contains(boItemModel.getName())) { // 表单中的字段包含有提供给表单编辑的字段才放行进入
					continue;
				}
				FormEngineHelper.getInstance().customBoItemModel(context, tmp.getId(), boItemModel);
				String fieldValue = "";
				boolean isShow = FormEngineHelper.getInstance().isBOItemDisplayInForm(context.getUserContext(),
						context.getUserTaskModel(), context.getMasterFormItemModel(), boItemModel, context);
				// fieldValue starts as "" and is replaced by the default derived from the master
				// item model and the current BO data.
				fieldValue = FormEngineHelper.getInstance().getBoItemDefaultValue(context.getMasterFormItemModel(), boData, boItemModel, context, fieldValue);
				boDefaultValue.set(boItemModel.getName(), fieldValue);
				StringBuilder html = new StringBuilder();
				UIContextImpl uiContext = FormEngineHelper.getInstance().getUIContext(context, context.getMasterFormItemModel(),
						boItemModel, (boData != null ? boData.getId() : ""), fieldValue, "");
				String componentId = boItemModel.getComponentId();
				UIComponent ui = null;
				// 移动表单，只为支持移动的UI组件创建实例
				if (isMobileSupportComponentUI(componentId)) {
					ui = FormUIManager.getInstance(boItemModel, fieldValue, uiContext);
				}
				boItemModel.setComponentId(componentId);
				// 开始构建单个组件代码块
				if (ui != null) {
					int boItemSecurity = FormEngineHelper.getInstance().isBOItemSecurity(readonly, context.getUserContext(), userTaskModel,
							context.getMasterFormItemModel(), boItemModel, context);
					// Only a security value of 1 makes the init and validate scripts read-only,
					// while getUIHtml receives the raw value.
					boolean uiReadonly = (boItemSecurity == 1);
					String init = ui.getInitScript(uiContext, uiReadonly);// 获取控件的初始化脚本
					String uiHtml = FormEngineHelper.getInstance().getUIHtml(ui, uiContext, isShow, boItemSecurity);
					html.append(uiHtml).append("\n");
					// 装载初始化JS
					if (!UtilString.isEmpty(init)) {
						// Each init script gets its own try/catch, so one failing component logs
						// to the console and the rest still initialise. A newline is added when
						// the script lacks one.
						initUIJs.append("try {\n");
						initUIJs.append("  ").append(init).append((init.endsWith("\n") ? "" : "\n"));
						initUIJs.append("}catch(e){\n");
						initUIJs.append("  if(window.console){console.log(e)};\n");
						initUIJs.append("}\n");
					}
					// 装载校验JS
					String validate = ui.getValidateScript(uiContext, uiReadonly);
					if (!UtilString.isEmpty(validate)) {
						// The validator's result goes into a variable named "validate" plus the
						// field name, for example validateAMOUNT. If the result is the string
						// "break", validateForm returns false at once, while a thrown error is
						// only logged.
						String vName = "validate" + boItemModel.getName();
						validateJs.append("try {\n");
						validateJs.append("  var ").append(vName).append(" = ").append(validate).append((validate.endsWith("\n") ? "" : "\n"));
						validateJs.append("  if (").append(vName).append(" == \"break\" ) {\n");
						validateJs.append("    return false;\n");
						validateJs.append("  }\n");
						validateJs.append("}catch(e){\n");
						validateJs.append("  if(window.console){console.log(e)};\n");
						validateJs.append("}\n");
					}
				} else {
					html.append("尚未实现的UI组件");
				}
				// 替换成宏匹配形成的Map
				macroLibraries.put(boItemModel.getName(), html);
			}
			// validateForm returns true only when no validator returned "break".
			validateJs.append("  return true;\n");
			validateJs.append("}//end of ValidateJS\n");
			validateJs.append("</script>\n");
			initUIJs.append("}//end of InitUIJS").append("\n");
			initUIJs.append("</script>\n\n");
			// The validation script comes first, then the init script, then the hidden inputs and
			// the data version.
			evvalioTag.append(validateJs).append(initUIJs);
			Map<String, Object> hidden = FormEngineHelper.getInstance().getFormHiddenTag(context, boDefaultValue, readonly);
			// The false flag marks a template form, unlike the URL path.
			hidden.put("isURLForm", false);
			evvalioTag.append(FormEngineHelper.getInstance().getHiddenHtml(hidden));
			evvalioTag.append(FormEngineHelper.getInstance().getFormDataVersion(context));
			com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel userTaskDefModel = context.getUserTaskModel();
			TaskInstance taskInst = context.getProcessExecutionContext().getTaskInstance();
			String taskInstId = context.getTaskInstanceId();
			context.getUserContext().getDeviceType();
			// 如果是待办，就增加手风琴窗口
			if (FormEngineHelper.getInstance().isMobileDevice(context.getUserContext())) {
				if (context.getUserTaskModel() != null && context.getProcessDefinition().getEngineType() == 0
						&& context.getOpenState() == 1) {
					boolean isInitTaskOpen = context.getExtendParams().get("isInitTaskOpen") == null ? false
							: (Boolean) context.getExtendParams().get("isInitTaskOpen");
					evvalioTag.append(new UserTaskCommentWeb().getMobileAuditWindow(context.getUserContext(),
							context.getProcessExecutionContext().getTaskInstance(), userTaskDefModel.getProcessDefinition().getId(),
							userTaskDefModel.getId(), taskInstId, (taskInst.getState() == 11), 2, isInitTaskOpen));
				}
				// History opinions are added in two cases, both needing engine type 0. One is a
				// non-sequential task with trace opinion. The other is a sequential-1 task with
				// share opinion and either trace opinion or open state 6. A null user task model
				// adds nothing.
				if (context.getUserTaskModel() == null || context.getUserTaskModel().getSequential() != 1) {
					if (context.getUserTaskModel() != null && context.getUserTaskModel().isTraceOpinion()
							&& ProcessDefCache.getInstance().getEngineType(context.getProcessExecutionContext().getProcessInstance().getProcessGroupId()) == 0) {
						historyOpinions.append(FormAPIManager.getInstance().getMobileHistoryOpinionHTML(context.getProcessExecutionContext().getUserContext(),
								context.getProcessExecutionContext().getProcessInstance().getId(), context.getOpenState()));
					}
				} else if (context.getUserTaskModel() != null && context.getUserTaskModel().getSequential() == 1
						&& context.getUserTaskModel().isShareOpinion()) {
					if (context.getUserTaskModel() != null && (context.getUserTaskModel().isTraceOpinion() || context.getOpenState() == 6)
							&& ProcessDefCache.getInstance().getEngineType(context.getProcessExecutionContext().getProcessInstance().getProcessGroupId()) == 0) {
						historyOpinions.append(FormAPIManager.getInstance().getMobileHistoryOpinionHTML(context.getProcessExecutionContext().getUserContext(),
								context.getProcessExecutionContext().getProcessInstance().getId(), context.getOpenState()));
					}
				}
			}
			// 表单GRID
			buildGrid(context, currentPage, macroLibraries);
		} else { // 如果是URL表单，就构造其Actionsoft标签内容
			getURLEvvalioTag(context, evvalioTag);
		}
		// 构造<Evvalio>
		String evvalio = FormEngineHelper.getInstance().getEvvalioTagHtml(context, evvalioTag.toString(), readonly) + historyOpinions;
		// 历史意见
		macroLibraries.put("historyOpinions", "");
		macroLibraries.put("Evvalio", evvalio);

	}

	/**
	 * 判断UI组件是否支持移动
	 * 
	 * @param componentId
	 * @return
	 */
	public boolean isMobileSupportComponentUI(String componentId) {
		// Every call rescans the component registry, once for each rendered field in
		// buildFormPage.
		List<String> mobileSupportUIs = initMobileSupportUIs();
		if (mobileSupportUIs.contains(componentId)) {
			return true;
		}
		return false;
	}

}
