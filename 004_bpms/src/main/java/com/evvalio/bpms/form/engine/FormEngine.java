/*
 * Renders business-process forms for a user task and serves the grid (sub-table) requests that a
 * rendered form sends back. Each constructor builds one FormEngineContext from a task or process
 * context. Every later call reads that shared context and writes $-prefixed parameters into its
 * process execution context, so form events fired through EventBus can see and change the BO data,
 * form id and connection. getFormPage checks models, access and the security layer, runs the
 * before-load event, picks a PC or mobile page strategy, runs the after-load event and merges a
 * template. It falls back to getFormPageNoTemplate when there is no form. Save, copy and remove
 * calls end in saveDataAction or batch BO API calls, with veto events before them, notification
 * events after them, and field change history written on background threads.
 */
package com.evvalio.bpms.form.engine;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.TaskAPIManager;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.core.BPMEngineFactory;
import com.evvalio.bpms.bpmn.engine.core.BehaviorController;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.core.delegate.TaskBehaviorContext;
import com.evvalio.bpms.bpmn.engine.core.helper.TaskInstanceHelper;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.event.EventBus;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessVarModel;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.FormSetModel;
import com.evvalio.bpms.bpmn.engine.model.run.TaskCommentTempModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.HistoryTaskInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.bpmn.engine.variable.ProcessVariableInstance;
import com.evvalio.bpms.client.form.UserTaskCommentWeb;
import com.evvalio.bpms.client.process.exec.UserTaskExecuteWeb;
import com.evvalio.bpms.commons.bigtext.WorkFlowBigText;
import com.evvalio.bpms.commons.database.LocalTxManager;
import com.evvalio.bpms.commons.formfile.FormFileUtil;
import com.evvalio.bpms.commons.formfile.dao.FormFileDao;
import com.evvalio.bpms.commons.formfile.model.delegate.FormFile;
import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.commons.htmlframework.HtmlFormTemplate;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.log.sla.collection.core.SLATimeCollectionContext;
import com.evvalio.bpms.commons.log.sla.collection.core.collector.push.FormEnginePush;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.basic.PermAPIManager;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.high.model.HighSecurityModel;
import com.evvalio.bpms.commons.security.processor.SecurityProcessorHelper;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.design.util.FormDesignUtil;
import com.evvalio.bpms.form.design.util.FormTemplateUtil;
import com.evvalio.bpms.form.design.util.FormURLUtil;
import com.evvalio.bpms.form.engine.buildform.BuildFormPageInterface;
import com.evvalio.bpms.form.engine.buildform.grid.AbstFormGridBehavior;
import com.evvalio.bpms.form.engine.buildform.grid.AbstGridRender;
import com.evvalio.bpms.form.engine.buildform.grid.FormGridBehaviorInterface;
import com.evvalio.bpms.form.engine.buildform.mobile.ConcreteStrategyMobileForm;
import com.evvalio.bpms.form.engine.buildform.mobile.grid.MobileCommonGridRender;
import com.evvalio.bpms.form.engine.buildform.mobile.grid.impl.RuntimeBuildMobileGridCommonImpl;
import com.evvalio.bpms.form.engine.buildform.mobile.grid.impl.RuntimeBuildMobileGridMultiColumnImpl;
import com.evvalio.bpms.form.engine.buildform.pc.ConcreteStrategyPCForm;
import com.evvalio.bpms.form.engine.buildform.pc.grid.CommonGridRender;
import com.evvalio.bpms.form.engine.buildform.pc.grid.FormGridHelper;
import com.evvalio.bpms.form.engine.buildform.pc.grid.impl.RuntimeBuildGridCommonImpl;
import com.evvalio.bpms.form.engine.buildform.pc.grid.impl.RuntimeBuildGridEditGridImpl;
import com.evvalio.bpms.form.engine.buildform.pc.grid.impl.RuntimeBuildGridMultiColumnImpl;
import com.evvalio.bpms.form.engine.buildform.pc.grid.impl.RuntimeBuildGridPQGridImpl;
import com.evvalio.bpms.form.engine.buildform.pc.model.setting.AbstFormItemSettingModel;
import com.evvalio.bpms.form.engine.buildform.pc.model.setting.FormItemSettingCommonGridModel;
import com.evvalio.bpms.form.engine.buildform.pc.model.setting.FormItemSettingMultiColumnModel;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.HandlerExceptionResolver;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.TypeUtil;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.exception.BPMNError;
import com.evvalio.exception.ExceptionUtil;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.BOQueryAPI;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import jodd.util.StringUtil;

import org.apache.commons.lang3.reflect.MethodUtils;

/**
 * One engine instance serves one form request. The context field is shared by every method and by
 * the history threads, so a caller that swaps it with setContext changes what those methods and
 * threads read.
 */
public class FormEngine {
	/**
	 * Built by FormEngineContextHelper in the constructors. Most methods read it through
	 * getContext(). Some write lookup keys such as fieldTableBindId, prevBoId or
	 * gridFilterCondition into its extend params before they call a grid renderer.
	 */
	private FormEngineContext context;
	/**
	 * The page-building strategy. It stays null until getFormPage picks a PC or mobile strategy,
	 * and only the private buildFormPage reads it.
	 */
	private BuildFormPageInterface page;

	/**
	 * Creates a blank task context with no user, no form id, openState 0 and page 1. Callers must
	 * supply the context later through setContext before any method that reads the user or the
	 * process can work.
	 */
	public FormEngine() {
		TaskBehaviorContext ctx = BPMEngineFactory.getInstance().createTaskBehaviorContext();
		this.context = FormEngineContextHelper.getInstance().initContext(ctx, "", 0, 1, "", "", false);
	}

	/**
	 * Same as the no-argument form but attaches the user, so @-formula evaluation and user-based
	 * helpers have an identity. It still has no form id, no process and openState 0.
	 */
	public FormEngine(UserContext uc) {
		TaskBehaviorContext ctx = BPMEngineFactory.getInstance().createTaskBehaviorContext();
		ctx.setUserContext(uc);
		this.context = FormEngineContextHelper.getInstance().initContext(ctx, "", 0, 1, "", "", false);
	}

	/**
	 * Loads a form by definition id with openState 1 and no process or task instance.
	 * getFormPreview is meant to work with an engine built this way.
	 */
	public FormEngine(UserContext uc, String formDefId) {
		TaskBehaviorContext ctx = BPMEngineFactory.getInstance().createTaskBehaviorContext();
		ctx.setUserContext(uc);
		this.context = FormEngineContextHelper.getInstance().initContext(ctx, formDefId, 1, 1, "", "", false);
	}

	/**
	 * Loads the task context from the process and task ids. The isFullParam flag is set after
	 * loading so the context helper treats this as a complete task context. No BO id is passed, so
	 * the helper resolves the BO itself.
	 */
	public FormEngine(UserContext uc, String processInstId, String taskInstId, int openState, int currentPage) {
		TaskBehaviorContext taskContext = null;
		try {
			taskContext = BehaviorController.getInstance().initTaskContextFromValue(processInstId, taskInstId, uc,
					null);
		} catch (AWSException e) {
			// A lookup failure whose message carries the task-not-found text is rethrown as
			// AWSObjectNotFindException with a withdrawn-task message. The page layer can then
			// show that a task was taken back instead of a generic error. Every other AWSException
			// is rethrown unchanged.
			if (e.getMessage().contains("任务实例未找到"))
				throw new AWSObjectNotFindException("任务实例已被撤回");
			else {
				throw e;
			}
		}
		taskContext.setParameter("isFullParam", Boolean.valueOf(true));
		this.context = FormEngineContextHelper.getInstance().initContext(taskContext, "", openState, currentPage, "",
				"", false);
	}

	/**
	 * Variant used to open one particular form item and BO row. The last argument passed to
	 * initContext is true only when boId is non-empty, so an empty boId behaves like the
	 * five-argument constructor.
	 */
	public FormEngine(UserContext uc, String processInstId, String taskInstId, int openState, int currentPage,
			String formItemDefId, String boId) {
		TaskBehaviorContext taskContext = null;
		try {
			taskContext = BehaviorController.getInstance().initTaskContextFromValue(processInstId, taskInstId, uc,
					null);
		} catch (AWSException e) {
			if (e.getMessage().contains("任务实例未找到"))
				throw new AWSObjectNotFindException("任务实例已被撤回");
			else {
				throw e;
			}
		}
		taskContext.setParameter("isFullParam", Boolean.valueOf(true));
		this.context = FormEngineContextHelper.getInstance().initContext(taskContext, "", openState, currentPage,
				formItemDefId, boId, !UtilString.isEmpty(boId));
	}

	/**
	 * Wraps an existing process execution context. isFullParam is set to true first and then reset
	 * to false when the context has no process instance, so the context helper knows whether
	 * process-level data can be loaded.
	 */
	public FormEngine(ProcessExecutionContext ctx) {
		ctx.setParameter("isFullParam", Boolean.valueOf(true));
		if (ctx.getProcessInstance() == null) {
			ctx.setParameter("isFullParam", Boolean.valueOf(false));
		}
		this.context = FormEngineContextHelper.getInstance().initContext(ctx, "", 0, 1, "", "", false);
	}

	/**
	 * Opens a given form definition inside an existing process context with a caller-chosen
	 * openState. The final initContext flag is always true here, even for an empty boId.
	 * initFormBo builds engines this way with an empty boId and then checks whether the context
	 * found a BO.
	 */
	public FormEngine(ProcessExecutionContext ctx, String formDefId, int openState, String boId) {
		ctx.setParameter("isFullParam", Boolean.valueOf(true));
		if (ctx.getProcessInstance() == null) {
			ctx.setParameter("isFullParam", Boolean.valueOf(false));
		}
		this.context = FormEngineContextHelper.getInstance().initContext(ctx, formDefId, openState, 1, "", boId, true);
	}

	/**
	 * 计算文本中的@公式（如 @uid、@date），在本引擎的上下文（用户、流程和任务）中取值；
	 * 空文本原样返回
	 */
	public String convertMacrosValue(String value) {
		// Any text without an '@' is returned as it is, without calling the rule engine. For
		// example "abc" comes back unchanged and only "@uid" goes through executeAtScript.
		if (value == null || value.indexOf('@') == -1) {
			return value;
		}
		return SDK.getRuleAPI().executeAtScript(value, this.context);
	}

	public FormEngineContext getContext() {
		return this.context;
	}

	public void setContext(FormEngineContext context) {
		this.context = context;
	}

	public BuildFormPageInterface getBuildFormPage() {
		return this.page;
	}

	private void setBuildFormPage(BuildFormPageInterface buildFormPage) {
		this.page = buildFormPage;
	}

	/**
	 * Only getFormPage calls this, and only after setBuildFormPage has picked a strategy. The
	 * strategy fills macroLibraries with the rendered field markup that the template merge later
	 * uses.
	 */
	private void buildFormPage(FormEngineContext context, int currentPage, Map<String, Object> macroLibraries) {
		this.page.buildFormPage(context, currentPage, macroLibraries);
	}

	/**
	 * 获取表单页面内容
	 * 
	 * @param currentPage
	 *            当前页
	 * @return 页面内容
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public String getFormPage(int currentPage) {
		// Gates are checked in a fixed order: process definition, then user task model, then the
		// access check. Each returns a ready-made HTML alert page instead of throwing, so the
		// caller always gets displayable HTML.
		if (getContext().getProcessDefinition() == null) {
			return AlertWindow.getNotFoundMessagePage(I18nRes.findValue("_bpm.platform", "流程模型定义未找到"),
					null);
		}
		if (getContext().getUserTaskModel() == null) {
			return AlertWindow.getNotFoundMessagePage(I18nRes.findValue("_bpm.platform", "人工节点模型定义未找到"),
					null);
		}
		if (!FormEngineHelper.getInstance().checkAccessSecurity(getContext())) {
			return AlertWindow.getAuthorityMessagePage(I18nRes.findValue("_bpm.platform", "您暂时无法访问该页面"),
					I18nRes.findValue("_bpm.platform", "权限不够"));
		}
		// The security-layer check applies only when the process definition enables it. The
		// process instance's layer is compared with the user's level and document-layer
		// permissions, and a non-empty tip means access is refused.
		if (getContext().getProcessDefinition().isSecurityLayer()) {
			String tip = "";
			ProcessInstance processInst = getContext().getProcessExecutionContext().getProcessInstance();
			String uid = getContext().getUserContext().getUID();
			UserModel usermod = UserCache.getModel(uid);
			// A user missing from the user cache is treated as level 1, the lowest value the code
			// assumes. Such a user passes only where no entry or fixed rule refuses them.
			int userSecurityLevel = 1;
			if (usermod != null) {
				userSecurityLevel = usermod.getSecurityLevel();
			}
			HighSecurityModel highSecurityMod = HighSecurity.getSecModel();
			// Two rule sets exist. When high-security configuration holds a form security map,
			// each configured entry is tested. Otherwise only the fixed layers 1, 2 and 3 with
			// their built-in level names are checked.
			String formSecurity = highSecurityMod.getFormSecurityMap();
			if (!UtilString.isEmpty(formSecurity)) {
				List<List<String>> formSecurityList = highSecurityMod.getFormSecurityList();
				// Each entry is a two-element list: index 0 holds the layer number and index 1 the
				// level label. The permission tested is the label with the AWFDocumentLayerUnit_
				// prefix. The first entry that refuses access sets the tip and ends the loop.
				for (List l : formSecurityList) {
					String text = l.get(1).toString();
					String des = "AWFDocumentLayerUnit_" + text;
					// An entry refuses access when the instance layer equals the entry's layer,
					// the user lacks that layer permission, the user's level is below the instance
					// layer, and the uid does not appear in the creator string. Example: layer 2,
					// user level 1, no permission, not the creator gives that entry's label as the
					// tip. A separate clause refuses a level-71 user on a layer-70 instance
					// whatever the entry.
					if (((userSecurityLevel == 71) && (processInst.getSecurityLayer() == 70))
							|| ((processInst.getSecurityLayer() == Integer.parseInt(l.get(0).toString()))
									&& !PermAPIManager.getInstance().havingDocumentLayerPermission(uid, des)
									&& (userSecurityLevel < processInst.getSecurityLayer())
									&& (processInst.getCreateUser().indexOf(uid) == -1))) {
						tip = I18nRes.findValue("_bpm.portal", l.get(1).toString());
						break;
					}
				}
			} else {
				// Fallback with no configured map. The same four-part test runs against layers 1,
				// 2 and 3, each with its own fixed permission name. At most one branch sets the
				// tip because the layers are exclusive.
				if ((processInst.getSecurityLayer() == 1
						&& !(PermAPIManager.getInstance().havingDocumentLayerPermission(uid, "AWFDocumentLayerUnit_秘密")))
						&& (userSecurityLevel < processInst.getSecurityLayer())
						&& (processInst.getCreateUser().indexOf(uid) == -1)) {
					tip = I18nRes.findValue("_bpm.portal", "秘密");
				} else if ((processInst.getSecurityLayer() == 2
						&& !(PermAPIManager.getInstance().havingDocumentLayerPermission(uid, "AWFDocumentLayerUnit_机密")))
						&& (userSecurityLevel < processInst.getSecurityLayer())
						&& (processInst.getCreateUser().indexOf(uid) == -1)) {
					tip = I18nRes.findValue("_bpm.portal", "机密");
				} else if ((processInst.getSecurityLayer() == 3
						&& !(PermAPIManager.getInstance().havingDocumentLayerPermission(uid, "AWFDocumentLayerUnit_绝密")))
						&& (userSecurityLevel < processInst.getSecurityLayer())
						&& (processInst.getCreateUser().indexOf(uid) == -1)) {
					tip = I18nRes.findValue("_bpm.portal", "绝密");
				}
			}
			// The refusal is written to the unauthorized-access log with the level name before the
			// authority page is returned, so a denied read leaves a trace even though the user
			// only sees a generic message.
			if (!UtilString.isEmpty(tip)) {
				SDK.getLogAPI().unauthorizedAccess(this.context.getUserContext(),
						I18nRes.findValue("_bpm.platform", "没有") + "[" + tip + "]"
								+ I18nRes.findValue("_bpm.platform", "级别的安全身份") + "，"
								+ I18nRes.findValue("_bpm.platform", "试图阅读该数据时被拒绝"));
				return AlertWindow.getAuthorityMessagePage(I18nRes.findValue("_bpm.platform", "您暂时无法访问该页面"),
						I18nRes.findValue("_bpm.platform", "保密级别不够"));
			}
		}

		String boName = getContext().getBoModel() == null ? "" : getContext().getBoModel().getName();
		BO boTemp = null;
		Map<String, Object> macroLibraries = new HashMap();
		// The default is the two-character JavaScript empty-string literal, because the template
		// inserts this value into script. A before-load error below replaces it with a serialized
		// error response.
		macroLibraries.put("beforeLoadEventErrorMsg", "''");
		boolean formReadonly = false;
		// A form whose BO models need the hash or encryption processor is refused with a warning
		// page when that processor cannot be reached. This happens before any event runs, so no
		// data is loaded without the processor.
		if (!isAvailableSecurity(getContext().getFormModel())) {
			return AlertWindow.getWarningMessagePage("安全处理服务无法连接", "安全处理机制不可用，请稍后再试");
		}

		try {
			formReadonly = FormEngineHelper.getInstance().isTaskReadonlyState(this.context,
					getContext().getFormModel());
			// The null check is taken before the event runs. The prepare step below then runs only
			// when the BO was supplied by a before-load handler, not by the context, and that BO
			// is still new.
			boolean boDataIsNull = getContext().getBoData() == null;
			// Handlers of FORM_BEFORE_LOAD read these parameters: readonly state, BO id, BO name,
			// current BO data and form id. The BO data entry is also how a handler can hand back a
			// different BO.
			getContext().getProcessExecutionContext().setParameter("$READONLY", Boolean.valueOf(formReadonly));
			getContext().getProcessExecutionContext().setParameter("$BOID", getContext().getBoId());
			getContext().getProcessExecutionContext().setParameter("$BONAME", boName);
			getContext().getProcessExecutionContext().setParameter("$BODATA", getContext().getBoData());
			getContext().getProcessExecutionContext().setParameter("$FORMID",
					getContext().getFormModel() == null ? "" : getContext().getFormModel().getId());

			EventBus.getInstance().handlerFormExecuteEvent(
					(TaskBehaviorContext) getContext().getProcessExecutionContext(), getContext(), "FORM_BEFORE_LOAD");
			// Reads $BODATA back after the event, because a handler may have replaced it. Only a
			// BO instance is taken over; any other value is ignored and the context keeps its
			// data.
			Object obj = getContext().getProcessExecutionContext().getParameter("$BODATA");
			if ((obj instanceof BO)) {
				BO bo = (BO) obj;
				boTemp = bo;
				if ((boDataIsNull) && (bo.isNew())) {
					BOModel boM = BOCache.getInstance().getModelByEntityName(boName);
					// Calls the BO API's prepare method by reflection with forced access, passing
					// the BO model, the BO, the process instance and the user. A newly created BO
					// is filled the same way a normally created one would be.
					MethodUtils.invokeMethod(SDK.getBOAPI(), true, "prepare", new Object[] { boM, bo,
							getContext().getProcessExecutionContext().getProcessInstance(),
							getContext().getUserContext() });
				}
				// Writing the BO back needs the concrete FormEngineContextImpl, so this step
				// assumes the context built by FormEngineContextHelper is of that type.
				FormEngineContextImpl impl = (FormEngineContextImpl) getContext();
				impl.setBoData(bo);
			}
			FormEngineHelper.getInstance().initFormBeforeLoadSecurity(getContext());
		} catch (BPMNError e) {
			ResponseObject ro = ResponseObject.newErrResponse();
			ro.put("BPMNError", "true");
			ro.put("alert", Boolean.valueOf(!e.getMessage().startsWith(" (errorCode=")));
			ro.err(I18nRes.findValue("_bpm.portal", ExceptionUtil.getMessage(e)));
			macroLibraries.put("beforeLoadEventErrorMsg", ro.toString());
		} catch (Exception e) {
			e.printStackTrace();
			return AlertWindow.getWaitMessagePage(I18nRes.findValue("_bpm.platform", "内容暂时无法显示"),
					ExceptionUtil.getMessage(e));
		}

		// No form model, or a form model with an empty id, means the task has no designed form, so
		// the generic page without a template is built instead.
		if (getContext().getFormModel() == null) {
			return getFormPageNoTemplate();
		}
		if ("".equals(getContext().getFormModel().getId())) {
			return getFormPageNoTemplate();
		}

		FormItemModel formItemModel = FormCache.getInstance()
				.getMastFormItemModel(getContext().getFormModel().getId());
		// A missing master form item falls back to the template-less page, except when the process
		// engine type is 1. In that case a no-accessible-form message is shown, since
		// getFormPageNoTemplate throws for engine type 1.
		if (formItemModel == null) {
			if (getContext().getProcessDefinition().getEngineType() == 1) {
				return AlertWindow.getWaitMessagePage(I18nRes.findValue("_bpm.platform", "内容暂时无法显示"),
						I18nRes.findValue("_bpm.platform", "没有可访问的表单"));
			}
			return getFormPageNoTemplate();
		}
		if (!FormDesignUtil.hasTemplateFile(getContext().getUserContext(), formItemModel)) {
			return AlertWindow.getWaitMessagePage(I18nRes.findValue("_bpm.platform", "内容暂时无法显示"),
					I18nRes.findValue("_bpm.platform", "没有可访问的页面模板"));
		}
		// A mismatch between the stored hash and the hash of the loaded data switches the context
		// to openState 2 and queues a warning banner under the BO name. The page still renders.
		if (!FormEngineHelper.getInstance().compareHash(getContext().getBoModel(), boTemp)) {
			FormEngineContextImpl context = (FormEngineContextImpl) getContext();
			context.setOpenState(2);
			getContext().getProcessExecutionContext().addAlertMessageWarn(boName,
					getContext().getBoModel().getTitle() + "关键数据被篡改。");
		}

		// Non-mobile clients always get the PC strategy. Mobile devices are split by device type:
		// "pc" gets the PC strategy and the four mobile-like types get the mobile strategy. Any
		// other type sets no strategy.
		if (!FormEngineHelper.getInstance().isMobileDevice(getContext().getUserContext())) {
			setBuildFormPage(new ConcreteStrategyPCForm());
		} else {
			switch (getContext().getUserContext().getDeviceType()) {
			case "mobileweb":
				setBuildFormPage(new ConcreteStrategyMobileForm());
				break;
			case "mobile":
				setBuildFormPage(new ConcreteStrategyMobileForm());
				break;
			case "pc":
				setBuildFormPage(new ConcreteStrategyPCForm());
				break;
			case "tablet":
				setBuildFormPage(new ConcreteStrategyMobileForm());
				break;
			case "weixin":
				setBuildFormPage(new ConcreteStrategyMobileForm());
			}
		}

		buildFormPage(getContext(), currentPage, macroLibraries);

		// After-load handlers see the whole macro map through $TAGS and can add or overwrite
		// entries, such as the form title set here, before the template merge below uses them.
		macroLibraries.put("%AWS_FORM_TITLE%", getContext().getFormModel().getTitle());
		macroLibraries.put("afterLoadEventErrorMsg", "''");
		try {
			// Readonly is worked out again after the page is built, this time together with the
			// before-load security state for this BO name, so handlers of the after-load event see
			// the final value.
			formReadonly = FormEngineHelper.getInstance().isTaskReadonlyStateAndBeforeLoadSecurity(this.context,
					getContext().getFormModel(), boName);
			getContext().getProcessExecutionContext().setParameter("$READONLY", Boolean.valueOf(formReadonly));
			getContext().getProcessExecutionContext().setParameter("$BOID", getContext().getBoId());
			getContext().getProcessExecutionContext().setParameter("$BONAME", boName);
			getContext().getProcessExecutionContext().setParameter("$FORMID",
					getContext().getFormModel() == null ? "" : getContext().getFormModel().getId());
			getContext().getProcessExecutionContext().setParameter("$TAGS", macroLibraries);
			EventBus.getInstance().handlerFormExecuteEvent(
					(TaskBehaviorContext) getContext().getProcessExecutionContext(), getContext(), "FORM_AFTER_LOAD");
		} catch (BPMNError e) {
			ResponseObject ro = ResponseObject.newErrResponse();
			ro.put("BPMNError", "true");
			ro.put("alert", Boolean.valueOf(!e.getMessage().startsWith(" (errorCode=")));
			ro.err(I18nRes.findValue("_bpm.portal", ExceptionUtil.getMessage(e)));
			macroLibraries.put("afterLoadEventErrorMsg", ro.toString());
		} catch (Exception e) {
			e.printStackTrace();
			return HandlerExceptionResolver.getInstance("W").resolveThrowable(e);
		}
		// The toolbar is shown unless the extend params hold isDisplayToolbar. The value is parsed
		// from its string form, so "false" hides it and any text other than "true" (case aside)
		// also hides it.
		boolean isDisplayToolbar = true;
		if (this.context.getExtendParams().containsKey("isDisplayToolbar")) {
			isDisplayToolbar = Boolean.valueOf(this.context.getExtendParams().get("isDisplayToolbar").toString())
					.booleanValue();
		}
		String msg = "";
		// Queued alert messages for this BO name become the banner only when the toolbar is
		// displayed. Otherwise bannerMsg stays empty.
		if (isDisplayToolbar) {
			msg = getContext().getProcessExecutionContext().getAlertMessage(boName);
		}
		macroLibraries.put("bannerMsg", msg);

		FormEngineHelper.getInstance().getAWSUIImportLibraries(getContext().getUserContext(), macroLibraries,
				getContext(), formItemModel);
		String url = "";
		// A urlOfForm entry already placed in the map by the UI library import wins over the
		// form's configured URL for this client type.
		if (macroLibraries.containsKey("urlOfForm")) {
			url = macroLibraries.get("urlOfForm").toString();
		} else {
			url = FormURLUtil.getURLFormByClient(getContext().getFormModel().getId(),
					getContext().getUserContext().getDeviceType());
		}
		// A non-empty URL first has its @-formulas resolved against the context. It then gets
		// runtime process, task, node and readonly information added, and is written back for the
		// template.
		if (!UtilString.isEmpty(url)) {
			url = SDK.getRuleAPI().executeAtScript(url, this.context);
			url = FormEngineHelper.getInstance().getURLFormRuntimeURL(url,
					getContext().getProcessExecutionContext().getProcessInstance(),
					getContext().getTaskInstanceId(), getContext().getUserTaskModel().getId(), formReadonly);

			macroLibraries.put("urlOfForm", url);
		}

		// The merge uses the form's app id and the master item's template file chosen for this
		// user's client, together with the collected macros and the context.
		String page = HtmlFormTemplate.merge(getContext().getFormModel().getAppId(),
				FormDesignUtil.getTemplateFile(formItemModel, getContext().getUserContext()), macroLibraries,
				getContext());
		return page;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public String getFormPageNoTemplate() {
		UserTaskModel userTaskDefModel = getContext().getUserTaskModel();
		String taskInstId = getContext().getTaskInstanceId();
		int openState = getContext().getOpenState();

		Map<String, Object> macroLibraries = new HashMap();

		StringBuilder hiddenValue = new StringBuilder();
		ProcessDefinition pd = getContext().getProcessDefinition();
		// Engine type 1 has no template-less page at all, so it throws AWSObjectNotFindException
		// instead of returning an alert page as the other paths do.
		if (pd.getEngineType() == 1) {
			throw new AWSObjectNotFindException(I18nRes.findValue("_bpm.platform", "数据窗口不支持模拟运行数据方案没有可访问的表单模型"));
		}

		// isInitTaskOpen is taken from the extend params and defaults to false when absent. It is
		// passed on to both the PC comment box and the mobile audit window.
		boolean isInitTaskOpen = context.getExtendParams().get("isInitTaskOpen") == null ? false
				: ((Boolean) context.getExtendParams().get("isInitTaskOpen")).booleanValue();

		boolean isParallelReceiveTask = FormEngineHelper.getInstance().isParallelReceiveTask(
				getContext().getProcessExecutionContext().getProcessInstance(),
				getContext().getProcessExecutionContext().getTaskInstance(), getContext().getUserTaskModel());

		boolean ifShowAdhocComment = SDK.getAppAPI().getPropertyBooleanValue("_bpm.portal", "IfShowAdhocComment",
				false);
		// The PC comment box appears only when the task is not a parallel receive task, the
		// comment position is 0, and openState is 1, or openState is 11 with the
		// IfShowAdhocComment property on.
		if (((!isParallelReceiveTask)
				&& ((getContext().getOpenState() == 1)
						|| ((context.getOpenState() == 11) && (ifShowAdhocComment))))
				&& (getContext().getUserTaskModel().getCommentPosition() == 0)) {
			// Claim tasks get no comment box. Other tasks load any saved draft comment for this
			// task instance, so the user sees what was typed before.
			boolean isClaimTask = TaskAPIManager.getInstance()
					.isClaimTask(context.getProcessExecutionContext().getTaskInstance());
			if (!isClaimTask) {
				TaskCommentTempModel taskCommentTempModel = ProcessRuntimeDaoFactory.createTaskCommentTemp()
						.getInstanceByTask(context.getProcessExecutionContext().getTaskInstance().getId());

				// The readonly-style argument is true only for openState 11 with
				// IfShowAdhocComment off. Because of the outer condition that combination cannot
				// reach here, so this call always passes false.
				hiddenValue.append(new UserTaskCommentWeb().getCommentHtml(getContext().getUserContext(),
						context.getProcessExecutionContext().getTaskInstance(), taskCommentTempModel,
						getContext().getProcessExecutionContext().getTaskInstance().getActivityDefId(),
						(context.getOpenState() == 11) && (!ifShowAdhocComment), 0, -1, isInitTaskOpen));
			}
		}

		// The hidden tag map is built for the whole context and marked with simulation=true before
		// it is turned into hidden inputs.
		Map<String, Object> hidden = FormEngineHelper.getInstance().getFormHiddenTag(context, null, true);
		hidden.put("simulation", Boolean.valueOf(true));
		hiddenValue.append(FormEngineHelper.getInstance().getHiddenHtml(hidden));

		// History opinions are added for non-sequential nodes with trace-opinion on, and for
		// sequential nodes only when share-opinion and trace-opinion are both on. Both cases skip
		// openState 7 and require the process group's engine type to be 0.
		if ((getContext().getUserTaskModel() != null) && (getContext().getOpenState() != 7)
				&& (getContext().getUserTaskModel().getSequential() != 1)) {
			if ((getContext().getUserTaskModel().isTraceOpinion()) && (ProcessDefCache.getInstance()
					.getEngineType(getContext().getProcessExecutionContext().getProcessInstance()
							.getProcessGroupId()) == 0)) {
				hiddenValue.append(FormAPIManager.getInstance().getHistoryOpinionHTML(getContext().getUserContext(),
						getContext().getProcessExecutionContext().getProcessInstance()));
			}
		} else if ((getContext().getUserTaskModel() != null) && (getContext().getOpenState() != 7)
				&& (getContext().getUserTaskModel().getSequential() == 1)
				&& (getContext().getUserTaskModel().isShareOpinion())
				&& (getContext().getUserTaskModel().isTraceOpinion()) && (ProcessDefCache.getInstance()
						.getEngineType(getContext().getProcessExecutionContext().getProcessInstance()
								.getProcessGroupId()) == 0)) {
			hiddenValue.append(FormAPIManager.getInstance().getHistoryOpinionHTML(getContext().getUserContext(),
					getContext().getProcessExecutionContext().getProcessInstance()));
		}

		// Each defined process variable gets a row. Stored values are converted to text, run
		// through @-formulas with the user context and HTML-escaped. Variables with no stored
		// value show an empty string.
		StringBuilder processVars = new StringBuilder();
		if (getContext().getProcessDefinition().getProcessVars().size() > 0) {
			processVars.append("<b>" + I18nRes.findValue("_bpm.platform", "当前流程的业务变量") + "</b>");
			processVars.append("<table class='table table-bordered table-striped'>");
			Map<String, Object> vars = ProcessVariableInstance.getInstance()
					.getVariables(getContext().getProcessExecutionContext().getProcessInstance(), null);

			for (ProcessVarModel varModel : getContext().getProcessDefinition().getProcessVars().values()) {
				String varName = varModel.getVariableName();
				String varValue = "";
				if ((vars != null) && (vars.get(varName) != null)) {
					varValue = TypeUtil.convert(vars.get(varName), String.class);
					if (varValue != null && varValue.length() > 0) {
						varValue = SDK.getRuleAPI().executeAtScript(varValue, getContext().getUserContext());
					}
				}
				processVars.append("<tr><td width=150 align=left>").append(varName).append("</td>");
				String escapedVarValue = varValue == null ? null : Html.escape(varValue);
				String value = escapedVarValue;
				String saveBtn = "";
				// In openState 1 the value becomes an editable input named _PROCESS_VAR_ plus the
				// variable name, with a save button that calls saveProcessVar. For a variable
				// AMOUNT the button reads frmMain._PROCESS_VAR_AMOUNT.value. Other states show the
				// escaped text only.
				if (getContext().getOpenState() == 1) {
					value = "<input type=text name='_PROCESS_VAR_" + varName + "' id='_PROCESS_VAR_" + varName
							+ "' class='txt' style='width:99%;' value=\"" + escapedVarValue + "\">";
					saveBtn = "<input type=button class='button green small' value='"
							+ I18nRes.findValue("_bpm.platform", "保存")
							+ "' onclick=\"saveProcessVar('" + varName + "',frmMain._PROCESS_VAR_" + varName
							+ ".value);\">";
				}

				processVars.append("<td>" + value + "</td>");
				processVars.append(
						"<td width='80' align='center' style='padding-left:16px;'>" + saveBtn + "</td>");
				processVars.append("</tr>");
			}
			processVars.append("</table>");
		}
		// All hidden markup collected so far is wrapped by the tag helper inside a printControl
		// div and placed under the tag macro key.
		String evvalio = hiddenValue.toString();
		macroLibraries.put("Evvalio",
				"\n<div id=printControl >"
						+ FormEngineHelper.getInstance().getEvvalioTagHtml(context, evvalio.toString(), true)
						+ "</div>");

		macroLibraries.put("processVars", processVars.toString());
		macroLibraries.put("sid", getContext().getUserContext().getSessionId());

		StringBuilder historyOpinions = new StringBuilder();
		StringBuilder mobileComments = new StringBuilder();
		// Mobile clients add an audit window when engine type is 0, openState is 1 and comments
		// sit at position 0. They also get mobile history opinions by the same sequential and
		// share-opinion rules as the PC branch, except that openState 6 also shows them for shared
		// sequential nodes.
		if (FormEngineHelper.getInstance().isMobileDevice(context.getUserContext())) {
			if (context.getUserTaskModel() != null) {
				if ((pd.getEngineType() == 0) && (context.getOpenState() == 1)
						&& (context.getUserTaskModel().getCommentPosition() == 0)) {
					mobileComments.append(new UserTaskCommentWeb().getMobileAuditWindow(context.getUserContext(),
							context.getProcessExecutionContext().getTaskInstance(),
							userTaskDefModel.getProcessDefinition().getId(), userTaskDefModel.getId(),
							taskInstId, openState == 11, 2, isInitTaskOpen));
				}
			}

			if ((context.getUserTaskModel() == null) || (context.getUserTaskModel().getSequential() == 1)) {
				if ((context.getUserTaskModel() != null) && (context.getUserTaskModel().getSequential() == 1)
						&& (context.getUserTaskModel().isShareOpinion())) {
					if ((context.getUserTaskModel() != null)
							&& ((context.getUserTaskModel().isTraceOpinion()) || (context.getOpenState() == 6))
							&& (ProcessDefCache.getInstance().getEngineType(context.getProcessExecutionContext()
									.getProcessInstance().getProcessGroupId()) == 0)) {
						historyOpinions.append(FormAPIManager.getInstance().getMobileHistoryOpinionHTML(
								context.getProcessExecutionContext().getUserContext(),
								context.getProcessExecutionContext().getProcessInstance().getId(),
								context.getOpenState()));
					}
				}
			} else if ((context.getUserTaskModel() != null) && (context.getUserTaskModel().isTraceOpinion())
					&& (ProcessDefCache.getInstance().getEngineType(
							context.getProcessExecutionContext().getProcessInstance().getProcessGroupId()) == 0)) {
				historyOpinions.append(FormAPIManager.getInstance().getMobileHistoryOpinionHTML(
						context.getProcessExecutionContext().getUserContext(),
						context.getProcessExecutionContext().getProcessInstance().getId(), context.getOpenState()));
			}

		}

		// The StringBuilder objects themselves go into the map, so the template sees their text.
		// Both stay empty for PC clients.
		macroLibraries.put("historyOpinions", historyOpinions);
		macroLibraries.put("mobileComments", mobileComments);
		macroLibraries.put("noForm", Boolean.valueOf(true));

		macroLibraries.put("title",
				I18nRes.findValueByProcessTitle(getContext().getUserContext().getLanguage(),
						getContext().getProcessExecutionContext().getTaskInstance().getTitle(), pd.getId()));
		FormEngineHelper.getInstance().getAWSUIImportLibraries(getContext().getUserContext(), macroLibraries,
				getContext(), null);

		try {

			// Opening the page clears the trash flag on the process instance and on all its task
			// instances. A failure here is only logged, so the page still renders.
			ProcessRuntimeDaoFactory.createProcessInstance()
					.setTrash(context.getProcessExecutionContext().getProcessInstance().getId(), false);
			ProcessRuntimeDaoFactory.createTaskInstance()
					.setTrashByProcessInstId(context.getProcessExecutionContext().getProcessInstance().getId(), false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// Uses the general execute-event call, not the form variant, because there is no form
			// context to pass. Failures are printed and do not block the page.
			EventBus.getInstance().handlerExecuteEvent(
					(TaskBehaviorContext) getContext().getProcessExecutionContext(), "FORM_AFTER_LOAD");
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}

		String page = HtmlPageTemplate.merge("_bpm.portal", "client.bpm.form.no.template.htm",
				macroLibraries);
		return page;
	}

	/**
	 * 获得表单快照
	 * @return
	 */
	public String getSnapshotPage() {
		// A snapshot is the normal form page rendered at page 1, with the same security gates and
		// events.
		return getFormPage(1);
	}
	
	/**
	 * 获取表单预览内容
	 * @param formDefId 表单共享定义Id
	 * @return
	 */
	
	public String getFormPreview(String formDefId) {
		// Defaults the client to "pc". The two-argument version does not use its client argument
		// and always renders the PC way.
		return getFormPreview(formDefId, "pc");
	}

	/**
	 * 获取表单预览内容
	 * @param formDefId 表单共享定义Id
	 * @param client 客户端类型
	 * @return
	 */
	
	@SuppressWarnings("static-access")
	public String getFormPreview(String formDefId, String client) {
		
		// The preview reads the form model and master item from formDefId, but builds fields, the
		// URL and the template from the engine's own context. It expects an engine created for the
		// same form.
		FormModel formModel = FormCache.getInstance().getModel(formDefId);
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		FormItemModel formItemModel = FormCache.getInstance().getMastFormItemModel(formDefId);
		if (formItemModel == null) {
			return AlertWindow.getWaitMessagePage(I18nRes.findValue("_bpm.platform", "内容暂时无法显示"),
					I18nRes.findValue("_bpm.platform", "没有可访问的表单数据"));
		}

		// 通过PC端的模式来执行
		new ConcreteStrategyPCForm().buildFormPage(getContext(), 1, macroLibraries);
			
		List<FormItemModel> subFormItems = FormCache.getInstance().getSubFormItemList(formDefId);
		FormItemModel subFormItemModel = null;  //子表信息
		
		// Each sub-table is shown as a bracketed title placeholder instead of a live grid. The
		// first one is also bound to plain Grid. With sub items A and B the map gets Grid="[A]…",
		// Grid1="[A]…" and Grid2="[B]…".
		if (subFormItems != null && subFormItems.size() > 0) {
			subFormItemModel = subFormItems.get(0);
			macroLibraries.put("Grid", "["+subFormItemModel.getTitle()+"]" + I18nRes.findValue("_bpm.platform", "表格内容"));
			for (int i = 0; i < subFormItems.size(); i++) {
				subFormItemModel = subFormItems.get(i);
				macroLibraries.put("Grid" + (i + 1), "["+subFormItemModel.getTitle()+"]" + I18nRes.findValue("_bpm.platform", "表格内容"));

			}
		}
		// Passes a null context to the UI library import, since a preview has no task or BO state
		// to expose.
		FormEngineHelper.getInstance().getAWSUIImportLibraries(getContext().getUserContext(), macroLibraries, null,
				formItemModel);
		macroLibraries.put("title", formModel.getTitle());
		macroLibraries.put("sid", getContext().getUserContext().getSessionId());
		String url = FormURLUtil.getURLFormByClient(getContext().getFormModel().getId(), getContext().getUserContext().getDeviceType());
		if (!UtilString.isEmpty(url)) {
			url = SDK.getRuleAPI().executeAtScript(url,context);
			macroLibraries.put("urlOfForm", url);
		}
		// Preview has no history, so the macro is set empty to keep the template from showing an
		// unfilled placeholder.
		macroLibraries.put("historyOpinions","");
		return HtmlFormTemplate.merge(getContext().getFormModel().getAppId(), FormDesignUtil.getTemplateFile(formItemModel, getContext().getUserContext()), macroLibraries, getContext());
	}

	/**
	 * Opens one row of a common grid in its own dialog. Each non-empty lookup argument is copied
	 * into the extend params where the grid renderer reads it, and then the PC or mobile renderer
	 * builds the row page.
	 */
	public String openCommonGridRowData(UserContext me, String formItemDefId, String boId,
			String fieldTableBindId, String prevFormItemDefId, String prevBoId, boolean isDetail,
			String fieldTableBoItemName, String bindId, String mainFormData, boolean openByBOUrl) {
		FormEngineContext context = getContext();
		FormItemModel formItemModel = FormCache.getInstance().getItemModel(formItemDefId);
		if (!UtilString.isEmpty(fieldTableBindId)) {
			context.getExtendParams().put("fieldTableBindId", fieldTableBindId);
		}
		if (!UtilString.isEmpty(prevFormItemDefId)) {
			context.getExtendParams().put("prevFormItemDefId", prevFormItemDefId);
		}
		if (!UtilString.isEmpty(prevBoId)) {
			context.getExtendParams().put("prevBoId", prevBoId);
		}
		if (!UtilString.isEmpty(Boolean.valueOf(isDetail))) {
			context.getExtendParams().put("isDetail", isDetail);
		}
		if (!UtilString.isEmpty(fieldTableBoItemName)) {
			context.getExtendParams().put("fieldTableBoItemName", fieldTableBoItemName);
		}
		if (!UtilString.isEmpty(mainFormData)) {
			context.getExtendParams().put("mainFormData", mainFormData);
		}
		// openByBOUrl is always written, so a stale value from an earlier request on the same
		// context is overwritten.
		context.getExtendParams().put("openByBOUrl",Boolean.valueOf(openByBOUrl));
		AbstGridRender web = new CommonGridRender();
		if(me.isMobileClient()){
			web = new MobileCommonGridRender();
		}
		return web.getCommonGridRowDataPage(context, formItemModel, boId,bindId);
	}

	/**
	 * Returns grid page data as JSON. Like a full page load, it first exposes BO id, BO name and
	 * form id and runs FORM_BEFORE_LOAD and the before-load security setup, so grid data follows
	 * the same rules as the form.
	 */
	public String getCommonGridPageData(UserContext me, String formItemDefId,
			String fieldTableBindId, boolean isDetail) {
		if (!UtilString.isEmpty(fieldTableBindId)) {
			this.context.getExtendParams().put("fieldTableBindId", fieldTableBindId);
		}
		if (!UtilString.isEmpty(Boolean.valueOf(isDetail))) {
			this.context.getExtendParams().put("isDetail", isDetail);
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		getContext().getProcessExecutionContext().setParameter("$BOID", getContext().getBoId());
		getContext().getProcessExecutionContext().setParameter("$BONAME",
				getContext().getBoModel() == null ? "" : getContext().getBoModel().getName());
		getContext().getProcessExecutionContext().setParameter("$FORMID",
				getContext().getFormModel() == null ? "" : getContext().getFormModel().getId());
		EventBus.getInstance().handlerFormExecuteEvent((TaskBehaviorContext) getContext().getProcessExecutionContext(),
				getContext(), "FORM_BEFORE_LOAD");
		FormEngineHelper.getInstance().initFormBeforeLoadSecurity(getContext());
		FormEngineContext context = getContext();
		FormItemModel formItemModel = FormCache.getInstance().getItemModel(formItemDefId);
		FormModel formModel = FormCache.getInstance().getModel(formItemModel.getFormId());
		String gridHtml = "";

		AbstFormItemSettingModel setting = FormGridHelper.getInstance().getFormItemSettingModel(formItemModel);
		// Mobile uses the multi-column builder when the setting model is multi-column or the grid
		// control's isMultiColumn property is "true", and the common builder otherwise. PC uses
		// the common builder (adding pageHtml pagination markup) or the multi-column builder,
		// chosen by setting type.
		if (FormEngineHelper.getInstance().isMobileDevice(getContext().getUserContext())) {
			if (((setting instanceof FormItemSettingMultiColumnModel))
					|| ("true".equals(FormEngineHelper.getInstance().getGridControlPropertyVal(formItemModel, "isMultiColumn")))) {
				RuntimeBuildMobileGridMultiColumnImpl multiGrid = new RuntimeBuildMobileGridMultiColumnImpl(context);
				gridHtml = multiGrid.getPageData(context, formItemModel);
			} else {
				RuntimeBuildMobileGridCommonImpl commonGrid = new RuntimeBuildMobileGridCommonImpl(context);
				gridHtml = commonGrid.getPageData(context, formItemModel);
			}
		} else {
			if ((setting instanceof FormItemSettingCommonGridModel)) {
				RuntimeBuildGridCommonImpl commonGrid = new RuntimeBuildGridCommonImpl(context);
				gridHtml = commonGrid.getPageData(context, formItemModel);
				BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
				String tablePageHtml = commonGrid.getTablePageHtml(context, formItemModel, boModel);

				ro.put("pageHtml", tablePageHtml);

			}

			if ((setting instanceof FormItemSettingMultiColumnModel)) {
				RuntimeBuildGridMultiColumnImpl multiGrid = new RuntimeBuildGridMultiColumnImpl(context);
				gridHtml = multiGrid.getPageData(context, formItemModel);
			}
		}
		ro.put("gridHtml", gridHtml);

		// For sub-table items the master form's computed fields are returned as well. The loop
		// keeps the last non-grid item, that item's BO row is read by the context's BO id, and a
		// missing row is replaced by an empty BO so the calculation still runs.
		if (formItemModel.isGrid()) {
			FormItemModel masterFormItemModel = null;
			List<FormItemModel> formItemModels = formModel.getFormItems();
			for (FormItemModel f : formItemModels) {
				if (!f.isGrid()) {
					masterFormItemModel = f;
				}
			}
			String boModelId = masterFormItemModel.getBoModelId();
			BOModel masterBoModel = BOCache.getInstance().getModel(boModelId);
			BOQueryAPI boQuery = SDK.getBOAPI().query(masterBoModel.getName(), true);
			BO data = boQuery.detailById(context.getBoId());
			if (data == null) {
				data = new BO();
			}
			JSONObject mustCalcJsonMasterObject = FormEngineHelper.getInstance().getMustCalcData(context,data, masterFormItemModel, false);
			ro.put("MustCalcMasterData", mustCalcJsonMasterObject);
		}
		return ro.toString();
	}

	/**
	 * Deletes every row of boModel whose bind id equals boId, using the given connection when
	 * there is one. It then cascades through checkFieldTableData into the field tables nested
	 * under each deleted row.
	 */
	public void removeFieldTableData(BOModel boModel, String boId, Connection conn) {
		List<BO> list = SDK.getBOAPI().query(boModel.getName()).bindId(boId).list();
		for (BO bo : list) {
			String newBoId = bo.getId();
			if (conn != null)
				SDK.getBOAPI().remove(boModel.getName(), newBoId, conn);
			else {
				SDK.getBOAPI().remove(boModel.getName(), newBoId);
			}
			checkFieldTableData(newBoId, boModel, conn);
		}
	}

	/**
	 * Finds FieldTable components in boModel, reads the bound formItemId from each component
	 * setting and deletes the sub BO's rows bound to boId. Items whose form item or BO model is
	 * missing are skipped. The two methods call each other until no nested field table is left.
	 */
	public void checkFieldTableData(String boId, BOModel boModel, Connection conn) {
		List<BOItemModel> list = boModel.getBoItems();

		boolean isFind = false;
		for (BOItemModel boItemModel : list) {
			if (boItemModel.getComponentId().equals("AWSUI.FieldTable")) {
				isFind = true;

				String formItemId = UtilSerialize.parseObject(boItemModel.getComponentSetting()).getString("formItemId");

				FormItemModel iModel = FormCache.getInstance().getItemModel(formItemId);
				if (iModel == null) {
					continue;
				}
				BOModel subBoModel = BOCache.getInstance().getModel(iModel.getBoModelId());
				if (subBoModel == null) {
					isFind = false;
					continue;
				}
				removeFieldTableData(subBoModel, boId, conn);
			}
		}

		if (!isFind)
			return;
	}

	/**
	 * Deletes grid rows from a comma-separated id list inside a local transaction. A
	 * FORM_BEFORE_REMOVE veto on any row marks the whole request as failed and rolls back.
	 * Successful deletes are logged to edit history in the background, and mobile clients get the
	 * grid rebuilt.
	 */
	public String removeCommonGridRowData(UserContext me, String formItemDefId, String ids) {
		boolean isOk = true;
		String err = "";
		ResponseObject ro = ResponseObject.newOkResponse();

		FormItemModel formItemModel = FormCache.getInstance().getItemModel(formItemDefId);
		if (formItemModel == null) {
			ro = ResponseObject.newErrResponse();
			ro.err(I18nRes.findValue("_bpm.platform", "表单子表项定义不存在") + "，formItemDefId：" + formItemDefId);
			return ro.toString();
		}

		BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
		if (boModel == null) {
			ro = ResponseObject.newErrResponse();
			ro.err(I18nRes.findValue("_bpm.platform", "子表模型定义不存在") + "，boModel：" + formItemModel.getBoModelId());
			return ro.toString();
		}

		// Form id and BO name are set once for all rows. The row being deleted and the open
		// connection are updated on every loop pass so handlers can read them.
		getContext().getProcessExecutionContext().setParameter("$FORMID", formItemModel.getFormId());
		getContext().getProcessExecutionContext().setParameter("$BONAME", boModel.getName());

		List<BO> removeList = new ArrayList();
		Connection conn = null;
		try {
			LocalTxManager.getInstance().begin();
			conn = DBSql.open();

			// Ids are trimmed and blanks skipped, so "a, ,b" removes a and b only.
			String[] idsArray = ids.split(",");
			for (int i = 0; i < idsArray.length; i++) {
				String boId = idsArray[i].trim();
				if (boId.length() != 0) {

					// The row is read through the open connection before deletion, so the
					// before-remove handler and the history record both get its last values.
					BO bo = SDK.getBOAPI().query(boModel.getName(), true).connection(conn).detailById(boId);

					getContext().getProcessExecutionContext().setParameter("$REMOVED_BO", bo);
					getContext().getProcessExecutionContext().setParameter("$CONNECTION", conn);

					boolean isReachable = EventBus.getInstance().handlerFormInterruptEvent(
							(TaskBehaviorContext) getContext().getProcessExecutionContext(), getContext(),
							"FORM_BEFORE_REMOVE");
					// A cleared veto deletes the row, cascades into its field tables and keeps the
					// BO for history only when the delete touched a row. After the first veto isOk
					// stays false: later rows are still processed, but their after-remove events
					// are skipped and the transaction ends in a rollback.
					if (isReachable) {
						int r = SDK.getBOAPI().remove(boModel.getName(), boId);

						checkFieldTableData(boId, boModel, conn);
						if (r > 0)
							removeList.add(bo);
					} else {
						isOk = false;
					}
					if (isOk) {
						EventBus.getInstance().handlerFormExecuteEvent(
								(TaskBehaviorContext) getContext().getProcessExecutionContext(), getContext(),
								"FORM_AFTER_REMOVE");
					}
				}
			}
			// Commit happens only when no row was vetoed. The history write runs after the commit,
			// on its own thread, and its errors are only logged.
			if (isOk) {
				LocalTxManager.getInstance().commit();
				ro = ResponseObject.newOkResponse();
				ro.ok(I18nRes.findValue("_bpm.platform", "删除成功"));

				if (removeList.size() > 0) {
					try {
						insertEditHistoryData(formItemModel.getFormId(), boModel, null, null, removeList);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Mobile clients need the updated grid markup. The stored bind id for this field
				// table is removed so the rebuilt grid reads the master's rows again, and the new
				// HTML is returned under ghtml.
				if (context.getUserContext().isMobileClient()) {
					String fieldTableFieldName = "";
					if (context.getExtendParams().containsKey("fieldTableFieldName")) {
						fieldTableFieldName = context.getExtendParams().get("fieldTableFieldName").toString();
					}
					context.getExtendParams().remove("fieldTableBindId" + fieldTableFieldName);
					FormGridBehaviorInterface formGrid = FormGridHelper.getInstance().creator(context, formItemModel);
					String mobileGridHtml = formGrid.getWidget(context, formItemModel);
					ro.put("ghtml", mobileGridHtml);
					ro.put("boDefName", boModel.getName());
				}
				return ro.toString();
			}

			LocalTxManager.getInstance().rollback();
			ro = ResponseObject.newErrResponse();
			ro.err(I18nRes.findValue("_bpm.platform", "删除失败") + "<br/>"
					+ I18nRes.findValue("_bpm.platform", "原因") + "："
					+ I18nRes.findValue("_bpm.platform", "业务事件不允许该操作"));
			return ro.toString();
		} catch (BPMNError e) {
			LocalTxManager.getInstance().rollback();

			ro = ResponseObject.newErrResponse();
			ro.put("BPMNError", "true").put("alert", Boolean.valueOf(!e.getMessage().startsWith(" (errorCode=")));
			err = FormEngineHelper.getInstance().showFriendlyConstraintException(e, boModel.getName());
			ro.err(I18nRes.findValue("_bpm.platform", "删除失败") + "<br/>"
					+ I18nRes.findValue("_bpm.platform", "原因") + "：" + ("".equals(err) ? "" : err));
			return ro.toString();
		} catch (AWSException e) {
			e.printStackTrace();
			LocalTxManager.getInstance().rollback();
			ro = ResponseObject.newErrResponse();
			err = FormEngineHelper.getInstance().showFriendlyConstraintException(e, boModel.getName());
			ro.err(I18nRes.findValue("_bpm.platform", "删除失败") + "<br/>"
					+ I18nRes.findValue("_bpm.platform", "原因") + "：" + err);
			return ro.toString();
		} catch (RuntimeException e) {
			LocalTxManager.getInstance().rollback();
			throw e;
		} finally {
			DBSql.close(conn);
		}
	}

	/**
	 * Copies one grid row cpCount times. Each copy is the source row turned back into form JSON
	 * and saved through saveDataAction as a new record, and File fields are duplicated to the new
	 * row.
	 */
	public String copyCommonGridRowData(UserContext me, String formItemDefId, String sourceRowBoId, int cpCount,
			String fieldTableBindId, String prevFormItemDefId, String prevBoId) {
		FormEngineContext context = getContext();
		if (!UtilString.isEmpty(fieldTableBindId)) {
			context.getExtendParams().put("fieldTableBindId", fieldTableBindId);
		}
		if (!UtilString.isEmpty(prevFormItemDefId)) {
			context.getExtendParams().put("prevFormItemDefId", prevFormItemDefId);
		}
		if (!UtilString.isEmpty(prevBoId)) {
			context.getExtendParams().put("prevBoId", prevBoId);
		}

		// Rows cannot be added to a finished task. The reply is a script that alerts and closes
		// the window, not a JSON response.
		if ((context.getProcessExecutionContext().getTaskInstance() instanceof HistoryTaskInstance))
			return "<script>alert('" + I18nRes.findValue("_bpm.platform", "该任务已经结束不允许再继续追加记录") + "');window.close();</script>";
		FormItemModel formItemModel = FormCache.getInstance().getItemModel(formItemDefId);
		// A missing form item is answered with a simulated-success response instead of an error,
		// the same way the save methods treat it.
		if (formItemModel == null) {
			ResponseObject ro = ResponseObject.newOkResponse();
			ro.msg(I18nRes.findValue("_bpm.portal", I18nRes.findValue("_bpm.platform", "模拟成功")));
			return ro.toString();
		}
		BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());

		BO sourceBoData = SDK.getBOAPI().query(boModel.getName(), true).detailById(sourceRowBoId);
		// When the source row has a bind id, that bind id replaces any passed-in value and the
		// previous form item is cleared, so copies attach to the same parent as the source.
		if ((sourceBoData != null) && (sourceBoData.get("BINDID") != null)) {
			context.getExtendParams().put("fieldTableBindId", sourceBoData.get("BINDID"));
			context.getExtendParams().put("prevFormItemDefId", "");
		}
		boolean isCopy = true;

		int r = 0;
		Connection conn = null;
		try {
			conn = DBSql.open();
			for (int i = 0; i < cpCount; i++) {
				// isCopy is true, so saveDataAction clears the ID and creates a new row. After
				// creation $BOID holds the new id, and the file copy below uses it as the target.
				r = saveDataAction(context,
						FormEngineHelper.getInstance().getJSONBoDataByBO(context, formItemModel, sourceBoData),
						formItemModel, true, isCopy, false, conn, null);

				List<BOItemModel> list = boModel.getBoItems();
				for (int j = 0; j < list.size(); j++) {
					BOItemModel boItem = list.get(j);
					if ("AWSUI.File".equals(boItem.getComponentId())) {
						SDK.getBOAPI().copyFileTo(sourceRowBoId, boItem.getName(),
								(String) context.getProcessExecutionContext().getParameter("$BOID"), boModel.getName(),
								boItem.getName(), sourceBoData.getString("BINDID"), context.getTaskInstanceId());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBSql.close(conn);
		}

		if (r <= 0) {
			ResponseObject ro = ResponseObject.newErrResponse();
			ro.err(I18nRes.findValue("_bpm.portal", I18nRes.findValue("_bpm.platform", "复制失败")));
			return ro.toString();
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.msg(I18nRes.findValue("_bpm.portal", I18nRes.findValue("_bpm.platform", "复制成功")));

		return ro.toString();
	}

	/**
	 * The response starts as an error and is replaced with an ok response only when the comment
	 * model was saved.
	 */
	public String saveComment(UserContext me, String processInstId, String taskInstId, String commentInfo) {
		boolean isSave = saveCommentModel(me, processInstId, taskInstId, commentInfo);
		ResponseObject ro = ResponseObject.newErrResponse();
		if (!isSave) {
			ro.err(I18nRes.findValue("_bpm.portal", I18nRes.findValue("_bpm.platform", "保存审核菜单失败")));
			return ro.toString();
		}
		ro = ResponseObject.newOkResponse(I18nRes.findValue("_bpm.portal", I18nRes.findValue("_bpm.platform", "保存成功")));
		return ro.toString();
	}

	/**
	 * Turns the comment JSON into a TaskCommentTempModel and stores it as the task's audit menu
	 * data. Empty input or a missing commentId counts as success with nothing stored, so callers
	 * without a comment go on saving.
	 */
	private boolean saveCommentModel(UserContext me, String processInstId, String taskInstId, String commentInfo) {
		if (UtilString.isEmpty(commentInfo)) {
			return true;
		}
		JSONObject comment = UtilSerialize.parseObject(commentInfo);
		if (UtilString.isEmpty(comment.getString("commentId"))) {
			return true;
		}

		TaskCommentTempModel model = new TaskCommentTempModel();
		model.setId(comment.getString("commentId"));
		model.setActionName(comment.getString("commentOption") == null ? "" : comment.getString("commentOption"));
		model.setProcessInstId(processInstId);
		model.setTaskInstId(taskInstId);
		// The message is HTML-escaped before it is stored. The raw message is what goes to the
		// comment library below.
		model.setMsg(Html.escape(comment.getString("msg")));
		model.setFiles(comment.getString("files") == null ? "" : comment.getString("files"));
		model.setDigitalSignature(comment.getString("DIGITALSIGNATURE"));
		model.setSignKey(comment.getString("SIGNKEY"));
		boolean isSave = TaskInstanceHelper.getInstance().saveAuditMenuData(model,
				comment.getBooleanValue("isCommentCreate"));
		// The comment is also added to the comment library only when both setComments and
		// isTransact are true. saveData injects isTransact before it calls here. A failure in that
		// call turns into an AWSException with a library-error message.
		if ((comment.containsKey("setComments")) && (comment.getBooleanValue("setComments"))
				&& (comment.containsKey("isTransact")) && (comment.getBooleanValue("isTransact"))) {
			try {
				String addCommentsLibAslp = "aslp://com.evvalio.apps.addons.comments/addCommentsLib";
				Map<String, Object> params = new HashMap();
				params.put("createUser", me.getUID());
				params.put("processDefId", comment.getString("processDefId"));
				params.put("msg", comment.getString("msg"));
				params.put("menus", comment.getString("commentOption"));
				params.put("isEnd", Integer.valueOf(0));
				params.put("isActive", Integer.valueOf(1));
				params.put("isAdmin", "0");
				params.put("orderIndex", Integer.valueOf(99));
				SDK.getAppAPI().callASLP(SDK.getAppAPI().getAppContext("_bpm.platform"), addCommentsLibAslp, params);
			} catch (Exception e) {
				throw new AWSException(I18nRes.findValue("_bpm.portal", "调用审批意见库出错"));
			}
		}
		return isSave;
	}

	/**
	 * Convenience overload without the old form data, so no field change history is written for
	 * this save.
	 */
	public String saveData(FormEngineContext context, String processInstId, int openState, int currentPage,
			String formDefId, String boId, String boDefId, String formData, String commentInfo, boolean isCreate,
			boolean isTransact, boolean isValidateForm) {
		return saveData(context, processInstId, openState, currentPage, formDefId, boId, boDefId, formData, null,
				commentInfo, isCreate, isTransact, isValidateForm);
	}

	/**
	 * Main form save. It checks that the process and the active task still exist, stores the audit
	 * comment, returns early for transact-only calls, and saves the master BO through
	 * saveDataAction. It then maps the result code to a message and may record field changes in
	 * the background.
	 */
	public String saveData(FormEngineContext context, String processInstId, int openState, int currentPage,
			String formDefId, String boId, String boDefId, String formData, String oldFormData, String commentInfo,
			boolean isCreate, boolean isTransact, boolean isValidateForm) {
		ResponseObject ro = null;

		ProcessDefinition pd = context.getProcessDefinition();

		String taskInstId = context.getTaskInstanceId();

		// The SLA timing context starts here and is closed by saveEnd only on a successful save.
		// Error paths never call saveEnd.
		SLATimeCollectionContext slaContext = FormEnginePush.getInstance().begin();

		ProcessInstance processInst = null;
		TaskInstance taskInst = null;
		processInst = this.context.getProcessExecutionContext().getProcessInstance();
		if (processInst == null) {
			processInst = ProcessRuntimeDaoFactory.createProcessInstance().getInstance(processInstId);
		}
		// A missing process instance is not an error while transacting, so handing over a finished
		// process does not fail. A plain save gets the process-not-found message. Both replies
		// carry the ids.
		if (processInst == null) {
			if (isTransact)
				ro = ResponseObject.newOkResponse();
			else {
				ro = ResponseObject.newErrResponse(
						I18nRes.findValue("_bpm.portal", UserTaskExecuteWeb.PROCESSINST_NOTFOUND_MSG));
			}
			ro.put("processInstId", processInstId).put("taskInstId", taskInstId);
			return ro.toString();
		}
		// For engine type 0, a transact or an openState 1 save requires an active task. A missing
		// or historic instance answers with an error and close=true. A task whose control state is
		// "cancel" gets the task-cancelled message instead of the task-ended one.
		if ((pd.getEngineType() == 0) && ((isTransact) || (openState == 1))) {
			taskInst = this.context.getProcessExecutionContext().getTaskInstance();
			if (taskInst == null) {
				taskInst = TaskAPIManager.getInstance().getInstanceOfActive(taskInstId);
			}

			if ((taskInst == null) || ((taskInst instanceof HistoryTaskInstance))) {
				String msg = UserTaskExecuteWeb.TASKINST_END_MSG;
				if (taskInst != null && taskInst.getControlState().equals("cancel"))
					msg = "任务被取消";
				ro = ResponseObject.newErrResponse(I18nRes.findValue("_bpm.portal", msg));

				ro.put("processInstId", processInstId).put("taskInstId", taskInstId).put("close", Boolean.valueOf(true));
				return ro.toString();
			}
		}

		// The comment is saved unless the node puts comments at position 1, which a mobile client
		// overrides. isTransact is added to the comment JSON here so saveCommentModel can decide
		// on the comment library.
		if ((pd.getEngineType() == 0) && ((context.getUserTaskModel().getCommentPosition() != 1) || 
				(context.getUserContext().isMobileClient()))) {  //处理审批意见(工具条)
			if (!UtilString.isEmpty(commentInfo)) {
				JSONObject comment = UtilSerialize.parseObject(commentInfo);
				comment.put("isTransact", Boolean.valueOf(isTransact));
				commentInfo = UtilSerialize.toJSONString(comment);
			}

			boolean isSave = saveCommentModel(context.getUserContext(), processInstId, context.getTaskInstanceId(),
					commentInfo);

			if (!isSave) {
				ro = ResponseObject.newErrResponse();
				ro.err(I18nRes.findValue("_bpm.portal", I18nRes.findValue("_bpm.platform", "保存审核菜单失败")));
				return ro.toString();
			}
		}
		// A transact that neither validates the form nor creates a record stops here with ok. The
		// form data is not saved in that case.
		if ((isTransact) && (!isValidateForm) && (!isCreate)) {
			ro = ResponseObject.newOkResponse();
			return ro.toString();
		}

		// An empty formData string gives an empty JSON object, and saveDataAction treats that as
		// success with nothing written.
		JSONObject jsonBoData = formData.length() == 0 ? new JSONObject() : UtilSerialize.parseObject(formData);

		FormItemModel formItemModel = FormCache.getInstance().getMastFormItemModel(formDefId);
		if (formItemModel == null) {
			ro = ResponseObject.newOkResponse();
			ro.msg(I18nRes.findValue("_bpm.portal", I18nRes.findValue("_bpm.platform", "模拟成功")));
			return ro.toString();
		}
		BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
		// The hash is computed from the submitted fields before ID is set, and the ID key is then
		// overwritten with boId, so the update always targets the requested row.
		calcHash(boModel, jsonBoData);
		jsonBoData.put("ID", boId);
		int r = 0;
		try {
			ro = ResponseObject.newOkResponse();
			context.getProcessExecutionContext().setParameter("$ISTRANSACT", Boolean.valueOf(isTransact));

			// Passing the response object lets create or update errors come back as -99 with the
			// message in ro, and lets after-save event failures record saveState in it.
			r = saveDataAction(context, jsonBoData, formItemModel, isCreate, false, false, ro);

			FormEngineHelper.getInstance().getBannerMsg(context, ro);
		} catch (AWSDataAccessException e) {
			e.printStackTrace(System.err);
			FormEngineHelper.getInstance().getBannerMsg(context, ro);
			ro.err(I18nRes.findValue("_bpm.portal", I18nRes.findValue("_bpm.platform", "保存失败")) + "\n"
					+ I18nRes.findValue("_bpm.portal",
							I18nRes.findValue("_bpm.platform", "数据库异常请联系管理员") + "：")
					+ ExceptionUtil.getMessage(e));
			return ro.toString();
		} catch (BPMNError e) {
			e.printStackTrace(System.err);
			FormEngineHelper.getInstance().getBannerMsg(context, ro);
			String msg = I18nRes.findValue("_bpm.portal", I18nRes.findValue("_bpm.platform", "保存动作被终止")) + "\n"
					+ I18nRes.findValue("_bpm.portal", ExceptionUtil.getMessage(e));
			ro.put("BPMNError", "true");
			ro.put("alert", Boolean.valueOf(!e.getMessage().startsWith(" (errorCode=")));
			ro.err(msg);
			return ro.toString();
		} catch (AWSException e) {
			e.printStackTrace(System.err);
			FormEngineHelper.getInstance().getBannerMsg(context, ro);
			String msg = I18nRes.findValue("_bpm.portal", I18nRes.findValue("_bpm.platform", "保存动作被终止")) + "\n"
					+ I18nRes.findValue("_bpm.portal", ExceptionUtil.getMessage(e));
			Object saveStateValue = ro.get("saveState");
			if (saveStateValue != null) {
				int saveState = ((Integer) saveStateValue).intValue();
				if (saveState > 0) {
					msg = I18nRes.findValue("_bpm.portal", I18nRes.findValue("_bpm.platform", "保存成功")) + "\n"
							+ I18nRes.findValue("_bpm.portal",
									I18nRes.findValue("_bpm.platform", "执行业务事件失败")) + "\n"
							+ I18nRes.findValue("_bpm.portal", ExceptionUtil.getMessage(e));
				}

			}

			ro.err(msg);
			return ro.toString();
		}
		// Any non-negative result counts as success here, including 0. Change history is written
		// only for updates with old form data, using the model given by boDefId.
		if (r >= 0) {
			FormEnginePush.getInstance().saveEnd(slaContext,
					(TaskBehaviorContext) context.getProcessExecutionContext());
			ro.msg(I18nRes.findValue("_bpm.portal", I18nRes.findValue("_bpm.platform", "保存成功")));

			BOModel boModel1 = BOCache.getInstance().getModel(boDefId);
			if ((boModel1 != null) && (!isCreate) && (oldFormData != null)) {
				try {
					saveChangedBoData(context.getUserTaskModel(), formDefId, oldFormData, boModel1, boId,
							processInstId, taskInstId, jsonBoData);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return ro.toString();
		}
		// -9 comes from a FORM_BEFORE_SAVE veto and -99 from a create or update exception whose
		// text saveDataAction left in ro. Other negative results are reported as no record
		// updated.
		if (r == -9) {
			ro.err(I18nRes.findValue("_bpm.portal", I18nRes.findValue("_bpm.platform", "保存动作被终止"))	+ "\n"
					+ I18nRes.findValue("_bpm.portal",
							I18nRes.findValue("_bpm.platform", "业务事件不允许该操作")));
			return ro.toString();
		}
		if (r == -99) {
			String msg = ro.getMsg();

			ro.err(I18nRes.findValue("_bpm.portal", I18nRes.findValue("_bpm.platform", "保存动作被终止")) + "\n"
					+ msg);
			return ro.toString();
		}

		ro.err(I18nRes.findValue("_bpm.portal", I18nRes.findValue("_bpm.platform", "保存失败")) + "\n"
				+ I18nRes.findValue("_bpm.portal", I18nRes.findValue("_bpm.platform", "未更新记录")));

		return ro.toString();
	}

	/**
	 * Writes field change history for one saved BO on a new thread, so the save reply does not
	 * wait. The thread reads the engine's context when it runs, not when it is started.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void saveChangedBoData(final UserTaskModel userTaskModel, final String formDefId, String oldFormData,
			final BOModel boModel, final String boId, final String processInstId, final String taskInstId,
			final JSONObject jsonBoData) throws Exception {
		if (oldFormData == null)
			return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The author shown in history is the department path plus user name. It uses the
				// task's target department when there is a task and the user's own department
				// otherwise. An unknown department gives only the user name.
				TaskInstance ts = FormEngine.this.context.getProcessExecutionContext().getTaskInstance();
				String deptName = "";
				if (ts != null) {
					String targetDepid = ts.getTargetDepartmentId();
					DepartmentModel dept = DepartmentCache.getModel(targetDepid);
					if (dept != null)
						deptName = dept.getPathNameOfCache();
				} else {
					DepartmentModel dept = FormEngine.this.context.getUserContext().getDepartmentModel();
					if (dept != null)
						deptName = dept.getPathNameOfCache();
				}
				String modifyUser = deptName + FormEngine.this.context.getUserContext().getUserName();

				// History is written only for fields listed in the matching form set's history
				// config. selectField is keyed by BO model id, and inside that by BO item id. An
				// empty config, a config without this model, or no matching form set writes
				// nothing.
				List<FormSetModel> formSets = userTaskModel.getFormSets();
				String historyConfigStr = "";
				for (FormSetModel mod : formSets) {
					if (mod.getFormId().equals(formDefId)) {
						historyConfigStr = mod.getHistoryConfig();

						break;
					}
				}

				if (!UtilString.isEmpty(historyConfigStr)) {
					String filterUI = "AWSUI.iweboffice,AWSUI.iwebpdf,AWSUI.BOAC,AWSUI.KnwlPortal,AWSUI.wpsoaassistant,AWSUI.LogoPhoto,AWSUI.AWSCachet,AWSUI.FieldTable";
					JSONObject historyConfig = JSONObject.parseObject(historyConfigStr);
					if (historyConfig.containsKey("selectField")) {
						JSONObject selectField = historyConfig.getJSONObject("selectField");
						if (selectField.containsKey(boModel.getId())) {
							JSONObject selectItems = selectField.getJSONObject(boModel.getId());

							JSONObject oldBoData = oldFormData.length() == 0 ? new JSONObject()
									: UtilSerialize.parseObject(oldFormData);

							List<BOItemModel> itemList = boModel.getBoItems();
							List<Map<String, Object>> dataList = new ArrayList();
							// Components in filterUI are never tracked. The test is a substring
							// search in that list, so any component id found inside the text is
							// also excluded.
							for (BOItemModel item : itemList) {
								if ((filterUI.indexOf(item.getComponentId()) >= 0)
										|| (!selectItems.containsKey(item.getId())))
									continue;
								String fieldName = item.getName();
								// Only fields present in both the old and new data are compared.
								// Nulls become empty strings, so null against "" is no change.
								if ((oldBoData.containsKey(fieldName)) && (jsonBoData.containsKey(fieldName))) {
									String ov;
									String newValue = jsonBoData.getString(fieldName);
									ov = oldBoData.getString(fieldName);
									newValue = newValue == null ? "" : newValue;
									ov = ov == null ? "" : ov;

									// Time and DateTime values are parsed and formatted again with
									// the field's own dateFmt, so two spellings of the same moment
									// compare equal. Values that fail to parse are compared as
									// they are.
									if ((item.getComponentId().equals("AWSUI.Time"))
											|| (item.getComponentId().equals("AWSUI.DateTime"))) {
										JSONObject componentSetting = JSONObject
												.parseObject(item.getComponentSetting());
										if (componentSetting.containsKey("dateFmt")) {
											String dateFmt = componentSetting.getString("dateFmt");
											try {
												DateFormat format1 = new SimpleDateFormat(dateFmt);
												SimpleDateFormat sdf = new SimpleDateFormat(dateFmt);
												if (!UtilString.isEmpty(ov)) {
													Date oldDate = format1.parse(ov);
													ov = sdf.format(oldDate);
												}
												if (!UtilString.isEmpty(newValue)) {
													Date newDate = format1.parse(newValue);
													newValue = sdf.format(newDate);
												}
											} catch (Exception e) {
											}
										}
									}
									// Values are trimmed before comparison, so whitespace-only
									// edits are not recorded. All changed fields are sent in a
									// single createValueHistory call.
									if (!ov.trim().equals(newValue.trim())) {
										Map map = new HashMap();
										map.put("tableName", boModel.getName());
										map.put("fieldName", fieldName);
										map.put("fieldTitle", item.getTitle());
										map.put("fieldType", item.getComponentId());
										map.put("modifyUser", modifyUser);
										map.put("modifyUid", FormEngine.this.getContext().getUserContext().getUID());
										map.put("sourceId", boId);
										map.put("ov", ov);
										map.put("nv", newValue);
										map.put("extData1", "");
										map.put("processInstId", processInstId);
										map.put("taskInstId", taskInstId);
										map.put("ip", FormEngine.this.getContext().getUserContext().getClientIP());

										dataList.add(map);
									}
								}
							}
							if (dataList.size() > 0)
								SDK.getBOAPI().createValueHistory(dataList);
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Writes grid edit history on a new thread. With selected fields and both old and new arrays
	 * present it diffs rows by ID. Otherwise it records every selected field of each removed BO
	 * with an empty new value.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void insertEditHistoryData(final String formDefId, final BOModel boModel, final String oldData,
			final JSONArray jaGridData, final List<BO> removeList) throws Exception {
		new Thread(new Runnable() {
			@Override
			public void run() {
				TaskInstance ts = FormEngine.this.context.getProcessExecutionContext().getTaskInstance();
				String deptName = "";
				if (ts != null) {
					String targetDeptid = ts.getTargetDepartmentId();
					DepartmentModel dept = DepartmentCache.getModel(targetDeptid);
					if (dept != null)
						deptName = dept.getPathNameOfCache();
				}
				String modifyUser = deptName + FormEngine.this.context.getUserContext().getUserName();

				List<FormSetModel> formSets = FormEngine.this.context.getUserTaskModel().getFormSets();
				String historyConfigStr = "";
				for (FormSetModel mod : formSets) {
					if (mod.getFormId().equals(formDefId)) {
						historyConfigStr = mod.getHistoryConfig();

						break;
					}
				}
				if (!UtilString.isEmpty(historyConfigStr)) {
					String filterUI = "AWSUI.iweboffice,AWSUI.iwebpdf,AWSUI.BOAC,AWSUI.KnwlPortal,AWSUI.wpsoaassistant,AWSUI.LogoPhoto,AWSUI.AWSCachet,AWSUI.FieldTable";
					// Process and task ids are read from the context's instances when the thread
					// runs, so both instances must exist at that time.
					String processInstId = FormEngine.this.getContext().getProcessExecutionContext()
							.getProcessInstance().getId();
					String taskInstId = FormEngine.this.getContext().getProcessExecutionContext().getTaskInstance()
							.getId();
					JSONObject historyConfig = JSONObject.parseObject(historyConfigStr);
					if (historyConfig.containsKey("selectField")) {
						JSONObject selectField = historyConfig.getJSONObject("selectField");
						if (selectField.containsKey(boModel.getId())) {
							JSONObject selectItems = selectField.getJSONObject(boModel.getId());

							JSONArray oldGridData = JSON.parseArray(oldData);

							List<BOItemModel> boItems = boModel.getBoItems();
							List<Map<String, Object>> dataList = new ArrayList();
							if ((selectItems.size() > 0) && (oldGridData != null) && (jaGridData != null)) {
								// Each new row is matched to the old row with the same ID. Fields
								// missing from the new row are skipped. A row with no old match,
								// or a field with no old value, is recorded with an empty old
								// value, which logs new rows field by field.
								for (int n = 0; n < jaGridData.size(); n++) {
									JSONObject newObj = jaGridData.getJSONObject(n);
									String id = newObj.getString("ID");

									JSONObject oldObjTemp = null;
									for (int k = 0; k < oldGridData.size(); k++) {
										JSONObject itemObj = oldGridData.getJSONObject(k);
										String oldId = itemObj.getString("ID");
										if (id.equals(oldId)) {
											oldObjTemp = itemObj;

											break;
										}
									}

									for (BOItemModel boItem : boItems) {
										if ((filterUI.indexOf(boItem.getComponentId()) >= 0)
												|| (!selectItems.containsKey(boItem.getId())))
											continue;
										String fieldName = boItem.getName();
										if (!newObj.containsKey(fieldName))
											continue;
										String nv;
										if ((oldObjTemp != null) && (oldObjTemp.containsKey(fieldName))) {
											String ov = oldObjTemp.getString(fieldName);
											nv = newObj.getString(fieldName);
											ov = ov == null ? "" : ov;
											nv = nv == null ? "" : nv;
											if ((boItem.getComponentId().equals("AWSUI.Time"))
													|| (boItem.getComponentId().equals("AWSUI.DateTime"))) {
												JSONObject componentSetting = JSONObject
														.parseObject(boItem.getComponentSetting());
												if (componentSetting.containsKey("dateFmt")) {
													String dateFmt = componentSetting.getString("dateFmt");
													try {
														DateFormat format1 = new SimpleDateFormat(dateFmt);
														SimpleDateFormat sdf = new SimpleDateFormat(dateFmt);

														if (!UtilString.isEmpty(ov)) {
															Date oldDate = format1.parse(ov);
															ov = sdf.format(oldDate);
														}
														if (!UtilString.isEmpty(nv)) {
															Date newDate = format1.parse(nv);
															nv = sdf.format(newDate);
														}
													} catch (Exception e) {
													}
												}
											}
											// Unlike saveChangedBoData, values are compared
											// without trimming, after the same date normalisation.
											if (!ov.equals(nv)) {
												Map map = FormEngine.this.getMap(boModel.getName(), boItem, nv, ov,
														id, processInstId, taskInstId, modifyUser);
												dataList.add(map);
											}
										} else {
											nv = newObj.getString(fieldName);
											nv = nv == null ? "" : nv;

											Map map = FormEngine.this.getMap(boModel.getName(), boItem, nv, "", id,
													processInstId, taskInstId, modifyUser);
											dataList.add(map);
										}
									}
								}
							} else {
								if (removeList != null) {
									for (int n = 0; n < removeList.size(); n++) {
										BO bo = removeList.get(n);
										if (bo != null) {
											String id = bo.getId();
											for (BOItemModel boItem : boItems) {
												if ((filterUI.indexOf(boItem.getComponentId()) >= 0)
														|| (!selectItems.containsKey(boItem.getId())))
													continue;
												String fieldName = boItem.getName();
												String ov = bo.getString(fieldName);
												ov = ov == null ? "" : ov;
												Map map = FormEngine.this.getMap(boModel.getName(), boItem, "", ov, id,
														processInstId, taskInstId, modifyUser);
												dataList.add(map);
											}
										}
									}
								}
							}
							if (dataList.size() > 0)
								SDK.getBOAPI().createValueHistory(dataList);
						}
					}
				}
			}
		}).start();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map<String, Object> getMap(String tableName, BOItemModel itemMod, String nv, String ov, String sourceId,
			String processInstId, String taskInstId, String modifyUser) {
		Map map = new HashMap();

		if ("AWSUI.File".equals(itemMod.getComponentId())) {
			// Commas are turned into the @@@@ separator only when the value does not already use
			// it. A value that already uses @@@@ keeps any commas inside names.
			if ((ov.indexOf("@@@@") < 0) && (ov.indexOf(",") > -1)) {
				ov = ov.replaceAll(",", "@@@@");
			}
			String[] oldParts = ov.split("@@@@");
			String newOv = "";
			// A part is kept only if it is not already contained in the result, then the trailing
			// four-character separator is cut off. An empty value stays empty, because the single
			// empty part is found in the empty result.
			for (int m = 0; m < oldParts.length; m++) {
				if (newOv.indexOf(oldParts[m]) < 0) {
					newOv = newOv + oldParts[m] + "@@@@";
				}
			}
			if (newOv.length() > 0) {
				newOv = newOv.substring(0, newOv.length() - 4);
				ov = newOv;
			}

			if ((nv.indexOf("@@@@") < 0) && (nv.indexOf(",") > -1)) {
				nv = nv.replaceAll(",", "@@@@");
			}
			String[] newParts = nv.split("@@@@");
			String newNv = "";
			for (int n = 0; n < newParts.length; n++) {
				if (newNv.indexOf(newParts[n]) < 0) {
					newNv = newNv + newParts[n] + "@@@@";
				}
			}
			if (newNv.length() > 0) {
				newNv = newNv.substring(0, newNv.length() - 4);
				nv = newNv;
			}
		}

		map.put("tableName", tableName);
		map.put("fieldName", itemMod.getName());
		map.put("fieldTitle", itemMod.getTitle());
		map.put("fieldType", itemMod.getComponentId());
		map.put("sourceId", sourceId);
		map.put("modifyUser", modifyUser);
		map.put("modifyUid", getContext().getUserContext().getUID());
		map.put("ov", ov);
		map.put("nv", nv);
		map.put("extData1", "");
		map.put("processInstId", processInstId);
		map.put("taskInstId", taskInstId);
		map.put("ip", getContext().getUserContext().getClientIP());
		return map;
	}

	/**
	 * Opens and always closes its own connection for one save. Exceptions from the inner call are
	 * rethrown unchanged.
	 */
	public int saveDataAction(FormEngineContext context, JSONObject jsonBoData, FormItemModel formItemModel,
			boolean isCreate, boolean isCopy, boolean isExcelImp, ResponseObject ro)
			throws AWSException, BPMNError {
		Connection conn = null;
		try {
			conn = DBSql.open();
			return saveDataAction(context, jsonBoData, formItemModel, isCreate, isCopy, isExcelImp, conn, ro);
		} catch (BPMNError e) {
			throw e;
		} catch (AWSException e) {
			throw e;
		} finally {
			DBSql.close(conn);
		}
	}

	/**
	 * Without a response object, create or update exceptions propagate to the caller instead of
	 * becoming -99.
	 */
	public int saveDataAction(FormEngineContext context, JSONObject jsonBoData, FormItemModel formItemModel,
			boolean isCreate, boolean isCopy, boolean isExcelImp, Connection conn)
			throws AWSException, BPMNError {
		return saveDataAction(context, jsonBoData, formItemModel, isCreate, isCopy, isExcelImp, conn, null);
	}

	/**
	 * Core save for one BO row. It returns 1 when there is nothing to save or no BO model, -9 when
	 * FORM_BEFORE_SAVE vetoes, -99 when create or update fails and ro can carry the message, and
	 * otherwise the create or update result. Only a positive result goes on to the quick-start
	 * title and the after-save event.
	 */
	public int saveDataAction(FormEngineContext context, JSONObject jsonBoData, FormItemModel formItemModel,
			boolean isCreate, boolean isCopy, boolean isExcelImp, Connection conn, ResponseObject ro)
			throws AWSException, BPMNError {

		int r = 0;
		if (jsonBoData.size() == 0) {
			return 1;
		}
		BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
		if (boModel == null) {
			return 1;
		}

		BO boData = new BO();
		boData = FormEngineHelper.getInstance().convertJSONDataToBO(context, jsonBoData, formItemModel, isCopy,
				isCreate, false);
		String boId = "";
		if (boData.containsKey("ID")) {
			boId = boData.getString("ID");
		}
		// A copy always saves with an empty id, so the create below makes a new row instead of
		// overwriting the source.
		if (isCopy) {
			boId = "";
		}
		// Readonly is judged against the engine's own form model, not formItemModel, and exposed
		// to handlers together with the other $ parameters.
		boolean formReadonly = FormEngineHelper.getInstance().isTaskReadonlyState(context,
				getContext().getFormModel());
		context.getProcessExecutionContext().setParameter("$READONLY", Boolean.valueOf(formReadonly));

		context.getProcessExecutionContext().setParameter("$BOID", boId);
		context.getProcessExecutionContext().setParameter("$FORMID", formItemModel.getFormId());
		context.getProcessExecutionContext().setParameter("$BONAME", boModel != null ? boModel.getName() : "");
		// $FORMDATA is the same BO object that is saved after the event, so before-save handlers
		// can change field values in place. $CONNECTION lets them work in the caller's connection.
		context.getProcessExecutionContext().setParameter("$FORMDATA", boData);
		context.getProcessExecutionContext().setParameter("$ISCREATE", Boolean.valueOf(isCreate));
		context.getProcessExecutionContext().setParameter("$ISCOPY", Boolean.valueOf(isCopy));
		context.getProcessExecutionContext().setParameter("$FORMENGINECONTEXT", getContext());
		context.getProcessExecutionContext().setParameter("$CONNECTION", conn);

		boolean isReachable = false;
		isReachable = EventBus.getInstance().handlerFormInterruptEvent(
				(TaskBehaviorContext) context.getProcessExecutionContext(), context, "FORM_BEFORE_SAVE");
		if (!isReachable) {
			return -9;
		}
		// The id is set again after the event with the value taken before it, so a handler
		// changing the BO's ID cannot redirect the save.
		boData.setId(boId);
		if (isCreate) {
			try {
				r = SDK.getBOAPI().create(boModel.getName(), boData, context.getProcessExecutionContext()
						.getProcessInstance(), context.getProcessExecutionContext().getUserContext(), conn);
			} catch (Exception e) {
				e.printStackTrace();
				if (ro == null) {
					throw e;
				}
				String msg = e.getMessage();
				// A NumberFormatException cause is reported with the non-numeric data message and
				// the parser's text. Other causes use the exception message as it is.
				if ((e.getCause() instanceof NumberFormatException)) {
					msg = e.getCause().getMessage();
					msg = I18nRes.findValue("_bpm.platform", "数据有非数值类型请检查") + "：" + msg;
				}

				ro.msg(msg);
				return -99;
			}
			if (r <= 0) {
				return r;
			}
			// After a successful create $BOID is updated to the generated id.
			// copyCommonGridRowData reads it to copy files to the new row.
			context.getProcessExecutionContext().setParameter("$BOID", boData.getId());
		} else {
			try {
				r = SDK.getBOAPI().update(boModel.getName(), boData, conn);
			} catch (Exception e) {
				e.printStackTrace();
				if (ro == null) {
					throw e;
				}
				String msg = e.getMessage();
				if ((e.getCause() instanceof NumberFormatException)) {
					msg = e.getCause().getMessage();
					msg = I18nRes.findValue("_bpm.platform", "数据有非数值类型请检查") + "：" + msg;
				}
				ro.msg(msg);
				return -99;
			}
		}
		// $isCreate in the extend params tells the must-calc helper whether the row is new. The
		// computed values go to the client under MustCalcData only for a positive result.
		context.getExtendParams().put("$isCreate", Boolean.valueOf(isCreate));
		JSONObject mustCalcJsonObject = FormEngineHelper.getInstance().getMustCalcData(context, boData,
				formItemModel, isCopy);
		if ((r > 0) && (ro != null)) {
			ro.put("MustCalcData", mustCalcJsonObject);
		}

		// For quick-start processes with a default title formula, the title is evaluated and
		// stored on the process. Excel imports and grid rows skip this. The task title gets the
		// node name in brackets, for example "(Approve)Order 7", except in openState 11. Errors
		// are only logged.
		if (context.getProcessExecutionContext().getProcessDef().isQuickStart()) {
			if ((context.getProcessDefinition().getDefaultInstanceTitle().length() > 0) && (!isExcelImp)
					&& (!formItemModel.isGrid())) {
				try {
					String newTitle = SDK.getRuleAPI()
							.executeAtScript(context.getProcessDefinition().getDefaultInstanceTitle(), context);
					ProcessRuntimeDaoFactory.createProcessInstance()
							.setTitle(context.getProcessExecutionContext().getProcessInstance().getId(), newTitle);
					if ((context.getProcessExecutionContext().getTaskInstance() != null)
							&& (context.getUserTaskModel() != null) && (context.getOpenState() != 11)) {
						ProcessRuntimeDaoFactory.createTaskInstance().setTitle(conn,
								context.getProcessExecutionContext().getTaskInstance().getId(),
								"(" + context.getUserTaskModel().getName() + ")" + newTitle);
					}
				} catch (Exception e) {
					e.printStackTrace(System.err);
				}
			}
		}
		// Excel imports skip the after-save event. A BPMNError or AWSException from it is rethrown
		// after saveState is recorded, so saveData can tell the user the data was saved but the
		// event failed.
		if (!isExcelImp)
			try {
				EventBus.getInstance().handlerFormExecuteEvent(
						(TaskBehaviorContext) context.getProcessExecutionContext(), getContext(),
						"FORM_AFTER_SAVE");
			} catch (BPMNError e) {
				e.printStackTrace();
				if (ro == null) {
					ro = ResponseObject.newErrResponse(ExceptionUtil.getMessage(e));
				}
				ro.put("saveState", Integer.valueOf(r));
				throw e;
			} catch (AWSException e) {
				e.printStackTrace();
				if (ro == null) {
					ro = ResponseObject.newErrResponse(ExceptionUtil.getMessage(e));
				}
				ro.put("saveState", Integer.valueOf(r));
				throw e;
			}

		return r;
	}

	public String saveEditGridData(String formItemDefId, String boDefId, String gridData, String fieldTableBindId) {
		return saveEditGridData(formItemDefId, boDefId, gridData, fieldTableBindId, null);
	}

	/**
	 * Saves a whole edit grid posted as a JSON array. Rows are split into new and modified, one
	 * FORM_BEFORE_SAVE veto is asked for the batch, new rows are created in one batch call and
	 * changed rows are updated one by one, then FORM_AFTER_SAVE runs.
	 */
	public String saveEditGridData(String formItemDefId, String boDefId, String gridData, String fieldTableBindId,
			String oldData) {
		if (!UtilString.isEmpty(fieldTableBindId)) {
			getContext().getExtendParams().put("fieldTableBindId", fieldTableBindId);
		}
		SLATimeCollectionContext slaContext = FormEnginePush.getInstance().begin();
		getContext().getProcessExecutionContext().getProcessInstance().getId();

		ResponseObject ro = ResponseObject.newOkResponse();

		JSONArray jaGridData = JSON.parseArray(gridData);

		FormItemModel formItemModel = FormCache.getInstance().getItemModel(formItemDefId);
		BOModel boModel = BOCache.getInstance().getModel(boDefId);
		List<BO> newRecordDatas = new ArrayList();
		List<BO> modifyDatas = new ArrayList();

		for (int i = 0; i < jaGridData.size(); i++) {
			JSONObject rowData = jaGridData.getJSONObject(i);
			// Only rows carrying the edit-grid data attribute column or a BINDID are saved. The
			// attribute's isCreate value decides whether a row is created or updated.
			if ((rowData.containsKey("FORM_EDITGRID_DATA_ATTR_COLUMN")) || (rowData.containsKey("BINDID"))) {
				String dataAttr = rowData.getString("FORM_EDITGRID_DATA_ATTR_COLUMN");
				boolean isCreate = Boolean
						.parseBoolean(FormGridHelper.getInstance().getEditGridDataAttrValue(dataAttr, "isCreate"));

				BO recordData = FormEngineHelper.getInstance().convertJSONDataToBO(getContext(), rowData, formItemModel,
						false, isCreate, true);

				recordData.set("isCreate", Boolean.valueOf(isCreate));
				if (isCreate) {
					// New rows get creation and update times spaced one second apart by row
					// position, so row 0 gets now and row 2 gets now plus two seconds, and
					// ordering by creation time keeps the grid order.
					Timestamp timestamp = new Timestamp(new Date().getTime() + i * 1000);
					recordData.setCreateDate(timestamp);
					recordData.setUpdateDate(timestamp);
					newRecordDatas.add(recordData);
				} else {
					modifyDatas.add(recordData);
				}
			}
		}
		List<BO> datas = new ArrayList();
		datas.addAll(newRecordDatas);
		datas.addAll(modifyDatas);

		Connection conn = null;
		int[] newResult = null;
		int modifyResult = 0;
		try {
			boolean formReadonly = FormEngineHelper.getInstance().isTaskReadonlyState(context,
					getContext().getFormModel(), formItemModel);
			context.getProcessExecutionContext().setParameter("$READONLY", Boolean.valueOf(formReadonly));

			// In grid saves $BOID is the master BO id and $FORMDATA is null. Handlers get the row
			// list through $GRIDDATA, with new rows first.
			context.getProcessExecutionContext().setParameter("$BOID", context.getBoId());
			context.getProcessExecutionContext().setParameter("$FORMID", formItemModel.getFormId());
			context.getProcessExecutionContext().setParameter("$BONAME", boModel.getName());
			context.getProcessExecutionContext().setParameter("$FORMDATA", null);
			context.getProcessExecutionContext().setParameter("$GRIDDATA", datas);

			boolean isReachable = EventBus.getInstance().handlerFormInterruptEvent(
					(TaskBehaviorContext) context.getProcessExecutionContext(), context, "FORM_BEFORE_SAVE");
			if (!isReachable) {
				ro = ResponseObject.newErrResponse();
				ro.err(I18nRes.findValue("_bpm.platform", "保存动作被终止") + "<br/>"
						+ I18nRes.findValue("_bpm.platform", "业务事件不允许该操作"));
				return ro.toString();
			}
			// The connection is opened only after the veto check, so a vetoed save never touches
			// the database.
			conn = DBSql.open();
			if (newRecordDatas.size() > 0) {
				newResult = SDK.getBOAPI().create(boModel.getName(), newRecordDatas, context
						.getProcessExecutionContext().getProcessInstance(), getContext().getUserContext(), conn);
			}
			if (modifyDatas.size() > 0) {
				for (BO bo : modifyDatas) {
					// The first update returning a negative count stops the loop with a
					// data-update error. Rows already created or updated by then are not undone.
					modifyResult = SDK.getBOAPI().update(boModel.getName(), bo, conn);
					if (modifyResult >= 0)
						continue;
					ro = ResponseObject.newErrResponse();
					ro.err(I18nRes.findValue("_bpm.platform", "数据更新失败"));
					return ro.toString();
				}

			}

			if (context.getProcessExecutionContext().getProcessDef().isQuickStart())
				if (context.getProcessDefinition().getDefaultInstanceTitle().length() > 0) {
					String newTitle = SDK.getRuleAPI()
							.executeAtScript(context.getProcessDefinition().getDefaultInstanceTitle(), context);
					try {
						ProcessRuntimeDaoFactory.createProcessInstance()
								.setTitle(context.getProcessExecutionContext().getProcessInstance().getId(), newTitle);
						if ((context.getProcessExecutionContext().getTaskInstance() != null)
								&& (context.getUserTaskModel() != null) && (context.getOpenState() != 11)) {
							ProcessRuntimeDaoFactory.createTaskInstance().setTitle(conn,
									context.getProcessExecutionContext().getTaskInstance().getId(),
									"(" + context.getUserTaskModel().getName() + ")" + newTitle);
						}
					} catch (Exception e) {
						e.printStackTrace(System.err);
					}
				}
			EventBus.getInstance().handlerFormExecuteEvent(
					(TaskBehaviorContext) context.getProcessExecutionContext(), getContext(),
					"FORM_AFTER_SAVE");
		} catch (AWSDataAccessException e) {
			e.printStackTrace();
			ro = ResponseObject.newErrResponse();
			ro.err(I18nRes.findValue("_bpm.portal", I18nRes.findValue("_bpm.platform", "保存失败")) + "\n"
					+ I18nRes.findValue("_bpm.portal",
							I18nRes.findValue("_bpm.platform", "数据库异常请联系管理员") + "：")
					+ ExceptionUtil.getMessage(e));
			return ro.toString();
		} catch (BPMNError e) {
			ro = ResponseObject.newErrResponse();
			ro.put("BPMNError", "true").put("alert", Boolean.valueOf(!e.getMessage().startsWith(" (errorCode=")));
			ro.err(I18nRes.findValue("_bpm.portal", I18nRes.findValue("_bpm.platform", "保存动作被终止")) + "\n"
					+ I18nRes.findValue("_bpm.portal", ExceptionUtil.getMessage(e)));
			return ro.toString();
		} catch (AWSException e) {
			e.printStackTrace();
			ro = ResponseObject.newErrResponse();
			ro.err(I18nRes.findValue("_bpm.platform", "保存失败") + "\n" + ExceptionUtil.getMessage(e));
			return ro.toString();
		} finally {
			DBSql.close(conn);
		}

		// Success needs no update to have gone negative and, when rows were created, one create
		// result for every new row. History is written only when old data was given.
		if (((newResult == null) && (modifyResult >= 0)) || ((newResult != null)
				&& (newResult.length == newRecordDatas.size()) && (modifyResult >= 0))) {
			FormEnginePush.getInstance().saveEnd(slaContext,
					(TaskBehaviorContext) context.getProcessExecutionContext());
			ro.msg(I18nRes.findValue("_bpm.portal", I18nRes.findValue("_bpm.platform", "保存成功")));

			if ((jaGridData.size() > 0) && (oldData != null))
				try {
					insertEditHistoryData(formItemModel.getFormId(), boModel, oldData, jaGridData, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
		} else {
			ro = ResponseObject.newErrResponse();
			ro.err(I18nRes.findValue("_bpm.platform", "保存失败"));
		}
		return ro.toString();
	}

	/**
	 * Puts the bind id into the extend params, then copies with empty previous-item arguments so
	 * copyCommonGridRowData keeps this bind id unless the source row has its own.
	 */
	public String copyEditGridRowData(UserContext me, String formItemDefId, String sourceRowBoId, int cpCount,
			String fieldTableBindId) {
		if (!UtilString.isEmpty(fieldTableBindId))
			getContext().getExtendParams().put("fieldTableBindId", fieldTableBindId);
		return copyCommonGridRowData(me, formItemDefId, sourceRowBoId, cpCount, "", "", "");
	}

	public String saveCommonGridRowData(FormEngineContext context, String formItemDefId, String rowBoId,
			String formData, boolean isCreate, String fieldTableBindId, String prevFormItemDefId, String prevBoId,
			boolean isMulti) {
		return saveCommonGridRowData(context, formItemDefId, rowBoId, formData, null, isCreate, fieldTableBindId,
				prevFormItemDefId, prevBoId, isMulti);
	}

	/**
	 * Saves one common-grid row, or with isMulti an array of rows as updates. Each row is hashed
	 * and saved through saveDataAction on a shared connection, and change history is written for
	 * the saved row.
	 */
	public String saveCommonGridRowData(FormEngineContext context, String formItemDefId, String rowBoId,
			String formData, String oldFormData, boolean isCreate, String fieldTableBindId, String prevFormItemDefId,
			String prevBoId, boolean isMulti) {
		// The bind id is stored only when the previous form item is not the master item. When
		// fieldTableBindId is non-empty, prevFormItemDefId must be non-null for this check.
		if ((!UtilString.isEmpty(fieldTableBindId))
				&& (!prevFormItemDefId.endsWith(context.getMasterFormItemModel().getId()))) {
			context.getExtendParams().put("fieldTableBindId", fieldTableBindId);
		}
		if (!UtilString.isEmpty(prevFormItemDefId)) {
			context.getExtendParams().put("prevFormItemDefId", prevFormItemDefId);
		}
		if (!UtilString.isEmpty(prevBoId)) {
			context.getExtendParams().put("prevBoId", prevBoId);
		}

		SLATimeCollectionContext slaContext = FormEnginePush.getInstance().begin();
		JSONObject jsonBoData = new JSONObject();
		JSONArray datas = new JSONArray();
		if (isMulti) {
			datas = JSON.parseArray(formData);
		} else {
			jsonBoData = JSON.parseObject(formData);
		}
		FormItemModel formItemModel = FormCache.getInstance().getItemModel(formItemDefId);
		if (formItemModel == null) {
			ResponseObject ro = ResponseObject.newOkResponse();
			ro.msg(I18nRes.findValue("_bpm.portal", I18nRes.findValue("_bpm.platform", "模拟成功")));
			return ro.toString();
		}
		BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
		// ID is set before hashing here, so the row id is part of the hash when it is one of the
		// hash fields.
		jsonBoData.put("ID", rowBoId);
		calcHash(boModel, jsonBoData);
		int r = 0;
		ResponseObject ro = null;
		Connection conn = null;
		try {
			conn = DBSql.open();
			ro = ResponseObject.newOkResponse();
			if (isMulti) {
				// Multi rows are always updates and keep their own IDs. The loop stops at the
				// first result of zero or less, and that result decides the reply.
				for (int i = 0; i < datas.size(); i++) {
					jsonBoData = datas.getJSONObject(i);
					calcHash(boModel, jsonBoData);
					r = saveDataAction(context, jsonBoData, formItemModel, false, false, false, conn, ro);
					if (r <= 0)
						break;
				}
			} else {
				r = saveDataAction(context, jsonBoData, formItemModel, isCreate, false, false, conn, ro);
			}

		} catch (AWSDataAccessException e) {
			e.printStackTrace();
			ro = ResponseObject.newErrResponse();
			ro.err(I18nRes.findValue("_bpm.portal", I18nRes.findValue("_bpm.platform", "保存失败")) + "\n"
					+ I18nRes.findValue("_bpm.portal",
							I18nRes.findValue("_bpm.platform", "数据库异常请联系管理员") + "：")
					+ e.getCause().getMessage());
			return ro.toString();
		} catch (BPMNError e) {
			ro = ResponseObject.newErrResponse();
			ro.put("BPMNError", "true").put("alert", Boolean.valueOf(!e.getMessage().startsWith(" (errorCode=")));
			ro.err(I18nRes.findValue("_bpm.portal", I18nRes.findValue("_bpm.platform", "保存动作被终止")) + "\n"
					+ ExceptionUtil.getMessage(e));
			return ro.toString();
		} catch (AWSException e) {
			e.printStackTrace();
			ro = ResponseObject.newErrResponse();
			ro.err(I18nRes.findValue("_bpm.portal", I18nRes.findValue("_bpm.platform", "保存失败")) + "\n"
					+ ExceptionUtil.getMessage(e));
			return ro.toString();
		} finally {
			DBSql.close(conn);
		}
		// Only a positive result counts as success here, unlike saveData. In multi mode the
		// history uses rowBoId and the last saved row's data.
		if (r > 0) {
			FormEnginePush.getInstance().saveEnd(slaContext,
					(TaskBehaviorContext) context.getProcessExecutionContext());
			ro.msg(I18nRes.findValue("_bpm.portal", I18nRes.findValue("_bpm.platform", "保存成功")));

			if (boModel != null) {
				try {
					saveChangedBoData(context.getUserTaskModel(), formItemModel.getFormId(), oldFormData, boModel,
							rowBoId, context.getProcessExecutionContext().getProcessInstance().getId(),
							context.getTaskInstanceId(), jsonBoData);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return ro.toString();
		}
		if (r == -9) {
			ro = ResponseObject.newErrResponse();
			ro.msg(I18nRes.findValue("_bpm.portal", I18nRes.findValue("_bpm.platform", "保存动作被终止"))	+ "\n"
					+ I18nRes.findValue("_bpm.portal",
							I18nRes.findValue("_bpm.platform", "业务事件不允许该操作")));
			return ro.toString();
		}
		if (r == -99) {
			String msg = ro.getMsg();

			ro.err(I18nRes.findValue("_bpm.portal", I18nRes.findValue("_bpm.platform", "保存动作被终止")) + "\n"
					+ msg);
			return ro.toString();
		}

		ro = ResponseObject.newErrResponse();
		ro.err(I18nRes.findValue("_bpm.portal", I18nRes.findValue("_bpm.platform", "保存失败")) + "\n"
				+ I18nRes.findValue("_bpm.portal", I18nRes.findValue("_bpm.platform", "未更新记录")));

		return ro.toString();
	}

	/**
	 * Returns edit-grid page data, using the PQ grid builder or the older edit-grid builder
	 * depending on the helper setting. The filter condition is passed through the extend params,
	 * and master must-calc values are added inside the data object for sub-tables.
	 */
	public String getEditGridData(FormEngineContext context, String formItemDefId, int start, String condition,
			String fieldTableBindId) {
		if (!UtilString.isEmpty(fieldTableBindId)) {
			context.getExtendParams().put("fieldTableBindId", fieldTableBindId);
		}
		FormItemModel formItemModel = FormCache.getInstance().getItemModel(formItemDefId);
		FormModel formModel = FormCache.getInstance().getModel(formItemModel.getFormId());
		String pageData = null;

		AbstFormGridBehavior editGrid = null;

		if (FormEngineHelper.getInstance().isNewGrid())
			editGrid = new RuntimeBuildGridPQGridImpl(context);
		else {
			editGrid = new RuntimeBuildGridEditGridImpl(context);
		}
		context.getExtendParams().put("gridFilterCondition", condition);

		pageData = editGrid.getPageData(context, formItemModel);
		JSONObject jsonPageData = JSONObject.parseObject(pageData);
		// The last non-grid item in the form is taken as the master. A missing master row by the
		// context's BO id is replaced by an empty BO.
		if (formItemModel.isGrid()) {
			FormItemModel masterFormItemModel = null;
			List<FormItemModel> formItemModels = formModel.getFormItems();
			for (FormItemModel f : formItemModels) {
				if (!f.isGrid()) {
					masterFormItemModel = f;
				}
			}
			String boModelId = masterFormItemModel.getBoModelId();
			BOModel masterBoModel = BOCache.getInstance().getModel(boModelId);
			BOQueryAPI boQuery = SDK.getBOAPI().query(masterBoModel.getName(), true);
			BO data = boQuery.detailById(context.getBoId());
			if (data == null) {
				data = new BO();
			}
			JSONObject mustCalcJsonMasterObject = FormEngineHelper.getInstance().getMustCalcData(context,data, masterFormItemModel, false);
			((JSONObject) jsonPageData.get("data")).put("MustCalcMasterData", mustCalcJsonMasterObject);
		}
		return jsonPageData.toString();
	}

	public String removeEditGridData(UserContext me, String formItemDefId, String ids) {
		return removeCommonGridRowData(me, formItemDefId, ids);
	}

	/**
	 * Summary data always comes from the PQ grid builder, whichever grid style the form uses. The
	 * filter condition and current page data are applied as in getEditGridData.
	 */
	public String getEditGridSummary(String formItemDefId, String condition, String fieldTableBindId,
			String curPageData) {
		if (!UtilString.isEmpty(fieldTableBindId)) {
			context.getExtendParams().put("fieldTableBindId", fieldTableBindId);
		}

		FormItemModel formItemModel = FormCache.getInstance().getItemModel(formItemDefId);

		RuntimeBuildGridPQGridImpl editGrid = new RuntimeBuildGridPQGridImpl(context);

		context.getExtendParams().put("gridFilterCondition", condition);

		ResponseObject ro = ResponseObject.newOkResponse();

		ro.put("summaryData",
				JSONObject.parse(editGrid.getSummaryJson(context, formItemModel, "grid", curPageData)));
		return ro.toString();
	}

	/**
	 * Returns sum, count, average, min and max of one column. Rows on the current page, as the
	 * client holds them, are combined with stored rows whose IDs are not on the page, so unsaved
	 * edits count.
	 */
	public String executeGridFunction(String boDefName, String processInstId, String column, String curPageData) {
		ResponseObject ro = ResponseObject.newOkResponse();
		FormEngineHelper helper = FormEngineHelper.getInstance();
		// The default pattern prints whole numbers. A NUMBER length like "10,2" gives the pattern
		// "######0.00", so a sum of 3.456 is returned as "3.46".
		DecimalFormat df = new DecimalFormat("######0");
		double sum = 0.0D;
		double avg = 0.0D;
		double max = 0.0D;
		double min = 0.0D;
		int count = 0;
		BOItemModel item = BOCache.getInstance().getBOItemModelByBOName(boDefName, column);
		// A known column of a non-NUMBER type returns all zeros with count 0. An unknown column
		// returns only the merged row count, with zero values.
		if (item != null) {
			if (item.getColumnType().equals("NUMBER")) {
				String length = item.getLength();
				if ((length.contains(",")) && (!"0".equals(length.split(",")[1]))) {
					int pointLen = Integer.parseInt(length.split(",")[1]);
					String decimalFormat = "######0.";
					int j = 0;
					while (j < pointLen) {
						decimalFormat = decimalFormat + "0";
						j++;
					}
					df = new DecimalFormat(decimalFormat);
				}
				List<BO> listFinal = new ArrayList<BO>();
				JSONArray rowDatas = new JSONArray();
				if (StringUtil.isNotEmpty(curPageData)) {
					rowDatas = JSONArray.parseArray(curPageData);
					for (Object o : rowDatas) {
						JSONObject rowData = (JSONObject) o;
						Map<String, Object> rowMap = rowData;
						BO bo = new BO();
						bo.setAll(rowMap);
						listFinal.add(bo);
					}
				}
				List<BO> list = helper.getBOQueryData(boDefName, processInstId, "", 0, 0, "");
				for (BO bo : list) {
					boolean isExist = false;
					for (Object o : rowDatas) {
						JSONObject rowData = (JSONObject) o;
						if (!bo.getId().equals(rowData.getString("ID")))
							continue;
						isExist = true;

						break;
					}

					if (!isExist) {
						listFinal.add(bo);
					}
				}
				count = listFinal.size();
				// min and max start from the first row. Empty values count as 0, and avg is sum
				// divided by the row count.
				if (listFinal.size() > 0) {
					max = Double.parseDouble(
							StringUtil.isEmpty(listFinal.get(0).getString(column)) ? "0"
									: listFinal.get(0).getString(column));
					min = Double.parseDouble(
							StringUtil.isEmpty(listFinal.get(0).getString(column)) ? "0"
									: listFinal.get(0).getString(column));
					for (BO bo : listFinal) {
						double value = Double
								.parseDouble(StringUtil.isEmpty(bo.getString(column)) ? "0" : bo.getString(column));
						sum += value;
						if (max < value) {
							max = value;
						}
						if (min > value) {
							min = value;
						}
					}
					avg = sum / count;
				}
			}

		} else {
			List<BO> listFinal = new ArrayList<BO>();
			JSONArray rowDatas = new JSONArray();
			if (StringUtil.isNotEmpty(curPageData)) {
				rowDatas = JSONArray.parseArray(curPageData);
				for (Object o : rowDatas) {
					JSONObject rowData = (JSONObject) o;
					Map<String, Object> rowMap = rowData;
					BO bo = new BO();
					bo.setAll(rowMap);
					listFinal.add(bo);
				}
			}
			List<BO> list = helper.getBOQueryData(boDefName, processInstId, "", 0, 0, "");
			for (BO bo : list) {
				boolean isExist = false;
				for (Object o : rowDatas) {
					JSONObject rowData = (JSONObject) o;
					if (!bo.getId().equals(rowData.getString("ID")))
						continue;
					isExist = true;

					break;
				}

				if (!isExist) {
					listFinal.add(bo);
				}
			}
			count = listFinal.size();
		}
		ro.put("sum", df.format(sum));
		ro.put("count", Integer.valueOf(count));
		ro.put("avg", df.format(avg));
		ro.put("min", df.format(min));
		ro.put("max", df.format(max));
		return ro.toString();
	}

	/**
	 * Applies a formula to one target field of stored grid rows that are not on the current page
	 * and updates each row. targetField has the form BO.FIELD, and calcField holds master form
	 * values as JSON.
	 */
	public String batchExecuteGridRule(String boDefName, String processInstId, String taskInstId, String targetField,
			String formula, String fields, String calcField, String curPageData) {
		ResponseObject ro = ResponseObject.newOkResponse();
		FormEngineHelper helper = FormEngineHelper.getInstance();
		DecimalFormat df = new DecimalFormat("######0");
		JSONObject calcFieldO = new JSONObject();
		if (StringUtil.isNotEmpty(calcField)) {
			calcFieldO = JSONObject.parseObject(calcField);
		}

		String[] target = targetField.split("\\.");
		// For NUMBER targets the result is formatted to the column's decimal places before it is
		// stored, and rows whose formula comes out empty are skipped. Other types store the raw
		// double.
		BOItemModel item = BOCache.getInstance().getBOItemModelByBOName(boDefName, target[1]);
		if (item != null) {
			if (item.getColumnType().equals("NUMBER")) {
				String length = item.getLength();
				if ((length.contains(",")) && (!"0".equals(length.split(",")[1]))) {
					int pointLen = Integer.parseInt(length.split(",")[1]);
					String decimalFormat = "######0.";
					int j = 0;
					while (j < pointLen) {
						decimalFormat = decimalFormat + "0";
						j++;
					}
					df = new DecimalFormat(decimalFormat);
				}
				List<BO> listFinal = new ArrayList<BO>();
				JSONArray rowDatas = new JSONArray();
				if (StringUtil.isNotEmpty(curPageData)) {
					rowDatas = JSONArray.parseArray(curPageData);
				}
				List<BO> list = helper.getBOQueryData(boDefName, processInstId, "", 0, 0, "");
				for (BO bo : list) {
					boolean isExist = false;
					for (Object o : rowDatas) {
						JSONObject rowData = (JSONObject) o;
						if (!bo.getId().equals(rowData.getString("ID")))
							continue;
						isExist = true;

						break;
					}

					if (!isExist) {
						listFinal.add(bo);
					}
				}
				Connection conn = null;
				try {
					conn = DBSql.open();
					for (BO bo : listFinal) {
						String formulaRef = formula;
						formulaRef = replaceGridFields(formulaRef, fields.split(","), boDefName, bo);
						formulaRef = replaceMainFields(formulaRef, fields.split(","), calcFieldO);
						// Each row's formula gets its own grid field values, then master values,
						// then @-formulas, and is evaluated as arithmetic. An error stops the
						// remaining rows, is only logged, and the reply is always ok.
						formulaRef = SDK.getRuleAPI().executeAtScript(formulaRef, getContext().getUserContext(),
								processInstId, taskInstId, null);
						if (UtilString.isNotEmpty(formulaRef)) {
							double result = UtilString.analysisStrFormula(formulaRef);
							bo.set(target[1], df.format(result));
							SDK.getBOAPI().update(boDefName, bo, conn);
						}
					}
				} catch (Exception e) {
					e.printStackTrace(System.err);
				} finally {
					DBSql.close(conn);
				}
			} else {
				List<BO> listFinal = new ArrayList<BO>();
				JSONArray rowDatas = new JSONArray();
				if (StringUtil.isNotEmpty(curPageData)) {
					rowDatas = JSONArray.parseArray(curPageData);
				}
				List<BO> list = helper.getBOQueryData(boDefName, processInstId, "", 0, 0, "");
				for (BO bo : list) {
					boolean isExist = false;
					for (Object o : rowDatas) {
						JSONObject rowData = (JSONObject) o;
						if (!bo.getId().equals(rowData.getString("ID")))
							continue;
						isExist = true;

						break;
					}

					if (!isExist) {
						listFinal.add(bo);
					}
				}
				Connection conn = null;
				try {
					conn = DBSql.open();
					for (BO bo : listFinal) {
						String formulaRef = formula;
						formulaRef = replaceGridFields(formulaRef, fields.split(","), boDefName, bo);
						formulaRef = replaceMainFields(formulaRef, fields.split(","), calcFieldO);
						formulaRef = SDK.getRuleAPI().executeAtScript(formulaRef, getContext().getUserContext(),
								processInstId, taskInstId, null);
						double result = UtilString.analysisStrFormula(formulaRef);
						bo.set(target[1], result);
						SDK.getBOAPI().update(boDefName, bo, conn);
					}
				} catch (Exception e) {
					e.printStackTrace(System.err);
				} finally {
					DBSql.close(conn);
				}
			}

		}

		return ro.toString();
	}

	/**
	 * Replaces every token of the form BO.FIELD whose BO name matches with that row's value, and a
	 * null value with empty text. The token is used as a regular expression, so its dot matches
	 * any character. The value is quoted so $ or \ in it stay literal.
	 */
	public String replaceGridFields(String formula, String[] fields, String boDefName, BO bo) {
		for (String field : fields) {
			if (field.split("\\.")[0].equals(boDefName)) {
				String value = bo.getString(field.split("\\.")[1]);
				formula = formula.replaceAll(field, Matcher.quoteReplacement(value == null ? "" : value));
			}
		}
		return formula;
	}

	/**
	 * Replaces each listed field found in the master values. The same regular-expression matching
	 * and literal quoting as in replaceGridFields apply.
	 */
	public String replaceMainFields(String formula, String[] fields, JSONObject calcField) {
		for (String field : fields) {
			if (calcField.containsKey(field)) {
				String value = calcField.getString(field);
				formula = formula.replaceAll(field, Matcher.quoteReplacement(value == null ? "" : value));
			}
		}
		return formula;
	}

	/**
	 * Deletes stored content for the given row ids. Big-text storage is deleted for file-storage
	 * items when process definition and instance ids are given. Form files are removed for File
	 * components, found by row id and field name. The reply is always ok.
	 */
	public String removeEditGridDataFile(UserContext me, String processInstId, String ids, String processDefId,
			String boDefName) {
		BOModel boModel = BOCache.getInstance().getModelByEntityName(boDefName);
		List<BOItemModel> list = boModel.getBoItems();
		for (BOItemModel boItemModel : list) {
			if (boItemModel.isFileStorage())
				if ((processDefId != null) && (processInstId != null)) {
					for (String id : ids.split(",")) {
						WorkFlowBigText bigText = new WorkFlowBigText(processDefId, processInstId, id,
								boItemModel);
						bigText.getDc().delete();
					}
				}
			if (!boItemModel.getComponentId().equals("AWSUI.File")) {
				continue;
			}
			for (String id : ids.split(",")) {
				List<FormFile> files = new FormFileDao()
						.query("BOID=? AND BOFIELDNAME=?", new Object[] { id, boItemModel.getName() }).list();

				for (FormFile formFileModel : files) {
					BOModel boModel2 = BOCache.getInstance().getModelByEntityName(formFileModel.getBoName());
					BOItemModel boItem = BOCache.getInstance().getBOItemModelByItemName(boModel2,
							formFileModel.getBoItemName());

					FormFileUtil.getInstance().removeFile(null, formFileModel.getId(),
							formFileModel.getAppId(), boModel2.getId(), boItem.getName(),
							formFileModel.getFileName());
				}
			}

		}

		return ResponseObject.newOkResponse().toString();
	}

	/**
	 * Joins the values of the model's hash fields in listed order, skipping absent keys, and
	 * stores the processor's hash under _AWSHASH. Fields "A,B" with A="1" and B="2" hash the text
	 * "12". Nothing is stored when the model has no hash fields, no hash is required, or the
	 * processor returns null.
	 */
	public void calcHash(BOModel boModel, JSONObject jsonBoData) {
		if (boModel == null) {
			return;
		}
		String HashFields = boModel.getHashFields();
		if ((UtilString.isNotEmpty(HashFields)) && (FormEngineHelper.getInstance().ifHasHash(boModel))) {
			String data = "";
			for (String key : HashFields.split(",")) {
				if (jsonBoData.containsKey(key)) {
					data = data + jsonBoData.getString(key);
				}
			}
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("data", data);
			String hash = SecurityProcessorHelper.fireCalculateHashcode(params);
			if (hash != null)
				jsonBoData.put("_AWSHASH", hash);
		}
	}

	/**
	 * Checks form items in order. A missing BO model answers true. The first model with hash
	 * fields, or with an item whose title starts with "**", answers with the security processor's
	 * availability. When no item needs the processor, true.
	 */
	public boolean isAvailableSecurity(FormModel formModel) {
		if (formModel == null) {
			return true;
		}
		List<FormItemModel> formItems = formModel.getFormItems();
		for (FormItemModel formItemModel : formItems) {
			BOModel boModel = BOCache.getInstance().get(formItemModel.getBoModelId());
			if (boModel == null) {
				return true;
			}
			if (UtilString.isNotEmpty(boModel.getHashFields())) {
				Map<String, Object> params = new HashMap<String, Object>();
				return SecurityProcessorHelper.isAvailable(params);
			}
			List<BOItemModel> boItems = boModel.getBoItems();
			for (BOItemModel boItemModel : boItems) {
				if (boItemModel.getTitle().indexOf("**") == 0) {
					Map<String, Object> params = new HashMap<String, Object>();
					return SecurityProcessorHelper.isAvailable(params);
				}
			}
		}
		return true;
	}

	/**
	 * Returns grid page data for a form item only when its BO has FieldTable components. The data
	 * object gets the list of those items, the form item id and type "sub". Otherwise it returns
	 * an empty JSON object.
	 */
	public String getFieldFormDataPoc(FormEngine eng, String processInstId, String taskInstId, String boId,
			String fieldTableBindId, String formItemDefId, String type) {
		FormItemModel formItemModel = FormCache.getInstance().getItemModel(formItemDefId);
		BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());

		JSONObject jsonPageData = new JSONObject();
		List<BOItemModel> newList = new ArrayList<BOItemModel>();
		List<BOItemModel> subBoItemList = BOCache.getInstance().getBOItemList(boModel);
		for (BOItemModel mod1 : subBoItemList) {
			if ("AWSUI.FieldTable".equals(mod1.getComponentId())) {
				newList.add(mod1);
			}
		}
		if (newList.size() > 0) {
			if (!UtilString.isEmpty(fieldTableBindId)) {
				context.getExtendParams().put("fieldTableBindId", fieldTableBindId);
			}
			AbstFormGridBehavior editGrid = null;
			if (FormEngineHelper.getInstance().isNewGrid())
				editGrid = new RuntimeBuildGridPQGridImpl(context);
			else {
				editGrid = new RuntimeBuildGridEditGridImpl(context);
			}
			context.getExtendParams().put("gridFilterCondition", "");
			String pageData = null;
			pageData = editGrid.getPageData(context, formItemModel);
			jsonPageData = JSONObject.parseObject(pageData);
			((JSONObject) jsonPageData.get("data")).put("newList", newList);
			((JSONObject) jsonPageData.get("data")).put("formItemDefId", formItemDefId);
			((JSONObject) jsonPageData.get("data")).put("type", "sub");
		}
		return jsonPageData.toString();
	}

	/**
	 * Builds tree nodes for sub forms placed in the master's PC template. The template name is the
	 * "pc" entry of the first non-grid item's template JSON.
	 */
	public String getTreeData(String processInstId, String taskInstId, String boId, String formDefId) {
		ResponseObject r = ResponseObject.newOkResponse();

		FormModel formModel = FormCache.getInstance().getModel(formDefId);
		List<FormItemModel> list = formModel.getFormItems();
		JSONArray subArr = new JSONArray();

		String pcFormTemplateName = "";
		for (FormItemModel ft : list) {
			if (ft.isGrid())
				continue;
			JSONObject templeteObj = JSONArray.parseObject(ft.getTemplateFile());
			pcFormTemplateName = UtilJson.optString(templeteObj, "pc");

			break;
		}

		if (UtilString.isNotEmpty(pcFormTemplateName)) {
			String htmlContent = FormTemplateUtil.getHtmlFile(formModel.getAppId(), pcFormTemplateName);
			if (!UtilString.isEmpty(htmlContent)) {
				int i = 0;
				// The placeholder index is the item's position in the full list, master included.
				// For [master, sub1, sub2] sub1 is found by [#Grid1]. Only items with a known BO
				// model become nodes under MAINFORM_ plus the form id.
				for (FormItemModel ft : list) {
					if (htmlContent.indexOf("[#Grid" + i + "]") > -1) {
						BOModel bom = BOCache.getInstance().getModel(ft.getBoModelId());
						if (bom != null) {
							JSONObject icon = new JSONObject();
							icon.put("code", "&#58995");
							icon.put("color", "#f5bf46");
							JSONObject obj = new JSONObject();
							obj.put("formId", ft.getFormId());
							obj.put("id", "SUBFORM_" + ft.getId());
							obj.put("pid", "MAINFORM_" + formDefId);
							obj.put("boName", bom.getName());
							obj.put("name", ft.getTitle());
							obj.put("iconFont", icon);
							obj.put("formItemDefId", ft.getId());
							obj.put("param1", boId);
							obj.put("type", "sub");
							obj.put("open", Boolean.valueOf(false));
							subArr.add(obj);
						}
					}
					i++;
				}

			}

		}

		r.put("data", subArr);
		return r.toString();
	}

	/**
	 * Makes sure each form listed in a space-separated id string has a master BO row for the
	 * process, and returns a map from form id to BO id.
	 */
	public String initFormBo(String processInstId, String taskInstId, String formDefIds) {
		ResponseObject r = ResponseObject.newOkResponse();

		String[] formDefIdArr = formDefIds.split(" ");
		JSONObject formBoId = new JSONObject();
		ProcessInstance processInst = ProcessRuntimeDaoFactory.createProcessInstance().getInstance(processInstId);
		TaskInstance taskInst = ProcessRuntimeDaoFactory.createTaskInstance().getInstance(taskInstId);

		for (int i = 0; i < formDefIdArr.length; i++) {
			String formDefId = formDefIdArr[i];
			if (UtilString.isEmpty(formDefId)) {
				continue;
			}
			FormModel formModel = FormCache.getInstance().getModel(formDefId);
			List<FormItemModel> list = formModel.getFormItems();
			FormItemModel mft = null;
			// The first non-grid item is the master, and its BO model is used for the row.
			for (FormItemModel ft : list) {
				if (!ft.isGrid()) {
					mft = ft;

					break;
				}
			}

			BOModel boM = BOCache.getInstance().getModel(mft.getBoModelId());
			TaskBehaviorContext taskContext = BehaviorController.getInstance()
					.initTaskContextFromValue(getContext().getUserContext(), processInst, taskInst, null);

			// A separate engine is opened for each form in openState 1 with an empty BO id, and
			// its context finds any existing row. When none is found, a row with every field set
			// to empty text is created and its new id returned.
			FormEngine reportWeb = new FormEngine(taskContext, formDefId, 1, "");
			List<BOItemModel> boItems = boM.getBoItems();
			if (UtilString.isEmpty(reportWeb.getContext().getBoId())) {
				BO boData = new BO();
				for (BOItemModel m : boItems) {
					boData.set(m.getName(), "");
				}

				SDK.getBOAPI().create(boM.getName(), boData, processInstId, getContext().getUserContext().getUID());
				formBoId.put(formDefId, boData.getId());
			} else {
				formBoId.put(formDefId, reportWeb.getContext().getBoId());
			}
		}

		r.put("formBoId", formBoId);
		return r.toString();
	}
}
