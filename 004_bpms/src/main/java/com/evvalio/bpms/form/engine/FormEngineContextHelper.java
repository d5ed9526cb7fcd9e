/*
 * Builds a form engine context from a process execution context. initContext fills a
 * FormEngineContextImpl with the open state, process definition, ids and user context, then runs
 * initUserTaskDefModel, initFormModel and initBOData in that order. The order matters because the
 * form lookup depends on the user task model, and the BO load depends on the BO model that form
 * initialization sets. Last, it flags the context when a sequential, non-claim task under edit
 * security has more than one active task on the same node. The getFormEngineContextById overloads
 * first build a task context from ids and then delegate to initContext.
 */
package com.evvalio.bpms.form.engine;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.cache.util.UserTaskDefUtil;
import com.evvalio.bpms.bpmn.engine.core.BehaviorController;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.core.delegate.TaskBehaviorContext;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessNode;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.htmlframework.HtmlFormTemplate;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.design.util.FormDesignUtil;
import com.evvalio.bpms.form.design.util.FormURLUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.BOQueryAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormEngineContextHelper {

	/**
	 * Created eagerly when the class loads; with the private constructor, getInstance is the only
	 * way to reach it.
	 */
	private static FormEngineContextHelper helper = new FormEngineContextHelper();

	private FormEngineContextHelper() {
	}

	public static FormEngineContextHelper getInstance() {
		return helper;
	}

	/**
	 * 使用流程上下文初始化表单上下文
	 */
	public FormEngineContextImpl initContext(ProcessExecutionContext processExecutionContext, String formDefId,
			int openState, int currentPage, String formItemDefId, String boId, boolean initBOData)
			throws AWSDataAccessException {
		long startTime = System.currentTimeMillis();
		// The flag is read only when the raw parameter exists, so an absent flag skips this check.
		// In full-parameter mode, a missing process definition aborts with a localized message
		// that ends with the instance's process definition id.
		if (processExecutionContext.getParameter("isFullParam") != null
				&& processExecutionContext.getParameterOfBoolean("isFullParam")) {
			// 全参数模式下
			if (processExecutionContext.getProcessDef() == null) {
				throw new AWSObjectNotFindException(
						I18nRes.findValue("_bpm.platform", processExecutionContext.getUserContext().getLanguage(),
								"流程定义模型未找到。") + "processDefId：" + processExecutionContext.getProcessInstance().getProcessDefId());
			}
		}
		FormEngineContextImpl context = new FormEngineContextImpl();
		context.setOpenState(openState);
		context.setProcessDefinition(processExecutionContext.getProcessDef());
		context.setProcessExecutionCcontext(processExecutionContext);
		context.setBoId(boId);
		context.setCurrentPage(currentPage);
		// With no task instance, the id becomes the empty string rather than null;
		// initUserTaskDefModel tests it with isEmpty.
		if (processExecutionContext.getTaskInstance() == null) {
			// 未绑定任务环节
			context.setTaskInstanceId("");
		} else {
			context.setTaskInstanceId(processExecutionContext.getTaskInstance().getId());

			// A history task requested in edit state 1 is downgraded to state 2 in the context
			// only; the sequential check below still tests the openState argument, so it can run
			// for such tasks.
			if (processExecutionContext.getTaskInstance().isHistoryTask() && openState == 1) {
				// 历史任务:改变打开状态
				context.setOpenState(2);
			}
		}

		context.setUserContext(processExecutionContext.getUserContext());
		// These calls must stay in this order: initFormModel reads the user task model, and
		// initBOData returns early unless initFormModel has set a BO model.
		initUserTaskDefModel(context);
		initFormModel(context, formDefId, formItemDefId);
		initBOData(context, formItemDefId, initBOData);

		// Applies only when all four hold: the task is sequential (value 1), it is not a claim
		// task, it was opened in state 1, and a form model was resolved.
		if (context.getUserTaskModel() != null && context.getUserTaskModel().getSequential() == 1
				&& !context.getUserTaskModel().isClaimTask() && openState == 1
				&& context.getFormModel() != null) {
			// 串行且被编辑安全策略控制的模式
			if (FormEngineHelper.getInstance().isFormDataModify(context.getUserTaskModel(), context.getFormModel())
					&& FormEngineHelper.getInstance().isEditSecurity(context.getUserTaskModel(), context.getFormModel())) {
				// 统计该节点上状态为1的任务数
				long taskCount = SDK.getTaskQueryAPI()
						.processInstId(processExecutionContext.getProcessInstance().getId())
						.activityDefId(context.getUserTaskModel().getId())
						.taskState(1).count();
				// The count covers tasks in state 1 on this activity in this process instance. For
				// example, two such tasks give 2 and set the flag, while the current task alone
				// gives 1 and leaves it false.
				if (taskCount > 1) {
					context.setSequentialAsyncAndEditSecurity(true);
				}
			}
		}
		return context;
	}

	/**
	 * 初始化表单模型到FormContext
	 */
	private void initFormModel(FormEngineContextImpl context, String formDefId, String formItemDefId) {
		// Form selection with a user task: an explicit formDefId wins, then the form that owns
		// formItemDefId, then the task's default form for this user. Without a user task, only
		// formDefId is used. If nothing resolves, the context keeps no form, master item or BO
		// model.
		FormModel formModel = null;
				
		if (context.getUserTaskModel() != null) {
			if (UtilString.isEmpty(formDefId)) {
				if (UtilString.isEmpty(formItemDefId)) {
					String defaultFormId = UserTaskDefUtil.getAccessDefaultForm(context.getUserTaskModel(), context.getUserContext());
					formModel = FormCache.getInstance().getModel(defaultFormId);
				} else {
					FormItemModel formItemModel = FormCache.getInstance().getItemModel(formItemDefId);
					if(formItemModel!=null){
						formModel = FormCache.getInstance().getModel(formItemModel.getFormId());
					}
				}
			} else {
				formModel = FormCache.getInstance().getModel(formDefId);
			}
		} else {
			if (!UtilString.isEmpty(formDefId)) {
				formModel = FormCache.getInstance().getModel(formDefId);
			}
		}

		if (formModel != null) {
			// 设置主表单定义模型
			context.setFormModel(formModel);
			// The master form item is looked up by the resolved form's id, and all BO setup below
			// hangs on it.
			context.setMasterFormItemModel(FormCache.getInstance().getMastFormItemModel(context.getFormModel().getId()));

			// Template fields are scanned only when a master item exists and no URL form is
			// configured for the user's device type.
			if (context.getMasterFormItemModel() != null
					&& UtilString.isEmpty(FormURLUtil.getURLFormByClient(formModel.getId(), context.getUserContext().getDeviceType()))) {
				// 初始化模板中存在的Bo字段
				BOModel boModel = BOCache.getInstance().getModel(context.getMasterFormItemModel().getBoModelId());
				if (boModel != null) {
					context.setBoModel(boModel);

					// html模板表单
					String tpl = HtmlFormTemplate.getTemplateContent(formModel.getAppId(),
							FormDesignUtil.getTemplateFile(context.getMasterFormItemModel(), context.getUserContext()));
					// 解析模板中的@公式
					tpl = SDK.getRuleAPI().executeAtScript(tpl, context);
					List<String> fields = new ArrayList<String>();
					List<BOItemModel> boItemlist = boModel.getBoItems();
					// A BO item counts as a template field when the text contains "[#" + name +
					// "]". For example, an item AMOUNT matches "[#AMOUNT]", and the list keeps BO
					// item order.
					for (BOItemModel boItemModel : boItemlist) {
						if (tpl.indexOf("[#" + boItemModel.getName() + "]") > -1) {
							fields.add(boItemModel.getName());
						}
					}
					context.getMasterFormItemModel().setFormTplFields(fields);
				}
			}

			// For a named form item with a BO model, the field list is the BO items present in its
			// own template, or every BO item name when it has no template file. This template is
			// not passed through executeAtScript.
			if (!UtilString.isEmpty(formItemDefId)) {
				// 当标识了formtitem时，需要判断formItem是否已经绑定bo，若绑定了bo，需要初始化bo字段与模板字段的交集
				FormItemModel formItemModel = FormCache.getInstance().getItemModel(formItemDefId);
				BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
				boolean isUserDefineHtmlModel = FormDesignUtil.hasTemplateFile(formItemModel);
				if (boModel != null) {
					List<String> fields = new ArrayList<String>();
					if (isUserDefineHtmlModel) {
						// html模板表单
						String tpl = HtmlFormTemplate.getTemplateContent(formModel.getAppId(),
								FormDesignUtil.getTemplateFile(formItemModel, context.getUserContext()));
						List<BOItemModel> boItemlist = boModel.getBoItems();
						for (BOItemModel boItemModel : boItemlist) {
							if (tpl.indexOf("[#" + boItemModel.getName() + "]") > -1) {
								fields.add(boItemModel.getName());
							}
						}
					} else {
						List<BOItemModel> boItemlist = boModel.getBoItems();
						for (BOItemModel boItemModel : boItemlist) {
							fields.add(boItemModel.getName());
						}
					}
					formItemModel.setFormTplFields(fields);
				}
			}
		}
	}

	/**
	 * Resolution order: a process element that is a UserTaskModel; otherwise the definition node
	 * for the task instance's activity; otherwise, with a process instance and no task id, the
	 * default user task from the data window. The context's task instance id must already be set.
	 */
	private void initUserTaskDefModel(FormEngineContextImpl context) {
		if (context.getProcessExecutionContext() != null) {
			if (context.getProcessExecutionContext().getProcessElement() != null) {
				if (context.getProcessExecutionContext().getProcessElement() instanceof UserTaskModel) {
					context.setUserTaskModel((UserTaskModel) context.getProcessExecutionContext().getProcessElement());
				}
			} else {
				if (!UtilString.isEmpty(context.getProcessExecutionContext().getTaskInstance())) {
					ProcessNode node = context.getProcessExecutionContext().getProcessDef()
							.findProcessNode(context.getProcessExecutionContext().getTaskInstance().getActivityDefId());
					if (node instanceof UserTaskModel) {
						context.setUserTaskModel((UserTaskModel) node);
					}
				} else {
					// 无任务实例的情况
					if (context.getProcessExecutionContext().getProcessInstance() != null) {
						if (!context.getProcessExecutionContext().getProcessInstance().isProcess()
								|| UtilString.isEmpty(context.getTaskInstanceId())) {
							// 需要判断数据方案
							ProcessDefUtil.getUserTasks(context.getProcessExecutionContext().getProcessInstance().getProcessDefId());
							UserTaskModel model = DataWindowUtil.getDefaultUserTask(context.getProcessExecutionContext().getProcessInstance(),
									context.getUserContext());
							if (model == null) {
								// With no task instance and no matching data scheme, the context
								// cannot be built, and the call fails as forbidden.
								throw new AWSForbiddenException("权限不足，没有匹配到数据方案，请检查");
							} else {
								context.setUserTaskModel(model);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 初始化实例对应的的单表数据
	 */
	public Map<String, BO> getBoDataList(String boTableName, String boId) {
		// Returns a one-entry map keyed by the given boId, holding whatever the BO API returns for
		// that table and id.
		BO boData = SDK.getBOAPI().get(boTableName, boId);
		Map<String, BO> data = new HashMap<String, BO>();
		data.put(boId, boData);
		return data;
	}

	/**
	 * 初始化表单上下文的BO数据
	 */
	private void initBOData(FormEngineContextImpl context, String formItemDefId, boolean initBOData)
			throws AWSDataAccessException {
		// Without a process instance or a BO model there is nothing to bind, so boId and boData
		// stay as initContext set them.
		ProcessInstance processInst = context.getProcessExecutionContext().getProcessInstance();
		if (processInst == null) {
			return;
		}
		String bindId = processInst.getId();
		if (context.getBoModel() == null) {
			return;
		}
		BO data = null;

		// With a form item, the grid item's BO record is loaded by the context's boId. Otherwise
		// the master BO record is loaded by bindId, the process instance id.
		if (!UtilString.isEmpty(formItemDefId)) {
			FormItemModel formItemModel = FormCache.getInstance().getItemModel(formItemDefId);
			BOModel gridBoModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
			BOQueryAPI boQuery = SDK.getBOAPI().query(gridBoModel.getName(), true);
			data = boQuery.detailById(context.getBoId());
		} else {
			BOQueryAPI boQuery = SDK.getBOAPI().query(context.getBoModel().getName(), true);
			data = boQuery.detailByBindId(bindId);
		}

		// With no boId and no record, a fresh UUID becomes the boId and boData stays null. When a
		// record is found, its id replaces boId. Data is stored only if initBOData is true, and it
		// can be null when a boId was given but no record matched.
		if (UtilString.isEmpty(context.getBoId()) && data == null) {
			String boId = UUIDGener.getUUID();
			context.setBoId(boId);
		} else {
			if (data != null) {
				context.setBoId(data.getId());
			}
			if (initBOData) {
				context.setBoData(data);
			}
		}
	}

	/**
	 * 通过流程实例和任务实例获取表单引擎上下文
	 */
	public FormEngineContext getFormEngineContextById(UserContext userContext, String processInstId,
			String taskInstId) {
		// Uses fixed defaults: no form or form item id, open state 0, page 1, no boId and no BO
		// data load. Failures reach the caller.
		try {
			TaskBehaviorContext taskContext = BehaviorController.getInstance().initTaskContextFromValue(processInstId,
					taskInstId, userContext, null);
			return initContext(taskContext, "", 0, 1, "", "", false);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * 通过流程实例和任务实例获取表单引擎上下文
	 */
	public FormEngineContext getFormEngineContextById(UserContext userContext, String processInstId, String taskInstId,
			int openState, boolean initBoData) {
		// Same as the overload above but with the caller's open state and BO-load choice. Any
		// failure is printed to stderr and null is returned, so callers must check for null.
		try {
			TaskBehaviorContext taskContext = BehaviorController.getInstance().initTaskContextFromValue(processInstId,
					taskInstId, userContext, null);
			return initContext(taskContext, "", openState, 1, "", "", initBoData);
		} catch (Exception e) {
			e.printStackTrace(System.err);
			return null;
		}
	}

	/**
	 * These accessors do no lookup: the list methods return null and getFormTemplate returns an
	 * empty string.
	 */
	@SuppressWarnings("rawtypes")
	public List getSecurityList() {
		return null;
	}

	public String getFormTemplate() {
		return "";
	}

	@SuppressWarnings("rawtypes")
	public List getFormItemList() {
		return null;
	}

	@SuppressWarnings("rawtypes")
	public List getFormItemDisplayList() {
		return null;
	}
}
