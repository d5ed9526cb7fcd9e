/*
 * Builds the action toolbar and the security-level selector that sit on a workflow task form, as
 * HTML fragments for desktop and mobile clients. The constructor reads the task definition, the
 * user's default form and the caller's extra parameters once, and sets flags (parallel-receive
 * task, hidden save, hidden transact). getButtons then turns those flags, the process and task
 * control states and the openState into ordered button groups, using getButtonsMap for the
 * per-group rules. The three HTML methods each call getButtons and render or filter its groups;
 * getButtonsHtml also records systemBtnCount as a side effect. getSecurityOption is independent of
 * the buttons and shares only the parallel-receive flag.
 */
package com.evvalio.bpms.form.engine.buildform.toolbar;

import com.evvalio.bpms.bpmn.engine.TaskAPIManager;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.UserTaskDefUtil;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.ButtonModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.FormSetModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.HistoryTaskInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.editPermissions.AWSEditPermission;
import com.evvalio.bpms.commons.security.ac.AccessControlAPI;
import com.evvalio.bpms.commons.security.ac.model.ProcessACCM;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.high.model.HighSecurityModel;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.design.util.FormURLUtil;
import com.evvalio.bpms.form.engine.FormAPIManager;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.form.engine.buildform.toolbar.model.FormToolbarButtonGroupModel;
import com.evvalio.bpms.form.engine.buildform.toolbar.model.FormToolbarButtonModel;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 表单工具条
 * 
 */
public class FormToolbar {

	/**
	 * Set once by the constructor; when true the save, circulate, print, delegate, ad hoc and
	 * unusual-transfer buttons are withheld and the transact button is replaced by a receive
	 * button.
	 */
	private boolean isParallelReceiveTask = false;
	/**
	 * Becomes true when the default form has a device-specific URL, when the "readonly" extra
	 * parameter is "true", or when a task button is labelled NO!SAVE; save buttons are still
	 * emitted but carry the "hide" class.
	 */
	private boolean isHiddenSaveBtn = false;
	/**
	 * Becomes true when a task button is labelled NO!TRANS; the transact button then gets the
	 * "hide" class instead of being dropped.
	 */
	private boolean isHiddenTransBtn = false;
	/**
	 * Counts groups, not single buttons, and stays 0 until getButtonsHtml has run.
	 */
	private int systemBtnCount = 0;
	/**
	 * Null when the cache has no model for the default form id; getButtons checks this before the
	 * edit-lock logic and before matching copy-from-template settings.
	 */
	private FormModel formModel = null;
	/**
	 * Filled by putAll in the constructor, so later changes to the caller's map do not add or
	 * remove entries here.
	 */
	private Map<String, Object> extendParams = new HashMap<String, Object>();

	public boolean isParallelReceiveTask() {
		return isParallelReceiveTask;
	}

	public boolean isHiddenTransBtn() {
		return isHiddenTransBtn;
	}

	/**
	 * Only meaningful after getButtonsHtml, which is where the count is written.
	 */
	public int getSystemBtnCount() {
		return systemBtnCount;
	}

	public boolean isHiddenSaveBtn() {
		return isHiddenSaveBtn;
	}

	/**
	 * Portal端使用构造方法
	 * 
	 * @param userContext
	 * @param processInst
	 * @param taskInst
	 * @param userTaskModel
	 * @param extendParams
	 */
	public FormToolbar(UserContext userContext, ProcessInstance processInst, TaskInstance taskInst, UserTaskModel userTaskModel,
			Map<String, Object> extendParams) {
		// Computed before anything else because getButtonsMap and getSecurityOption both read this
		// flag to suppress buttons and the security selector.
		this.isParallelReceiveTask = FormEngineHelper.getInstance().isParallelReceiveTask(processInst, taskInst,
				userTaskModel);
		// 处理工具条的自绘隐藏按钮事件
		String defaultFormId = UserTaskDefUtil.getAccessDefaultForm(userTaskModel, userContext);
		// The form id is chosen per user by UserTaskDefUtil; the cache lookup can yield null, so
		// every later use of formModel is guarded.
		formModel = FormCache.getInstance().getModel(defaultFormId);
		if (formModel != null) {
			// A non-empty client-specific URL for the form hides the built-in save button for this
			// device type.
			String formURLByClient = FormURLUtil.getURLFormByClient(formModel.getId(), userContext.getDeviceType());
			if (!UtilString.isEmpty(formURLByClient)) {
				isHiddenSaveBtn = true;
			}
		}
		// String.valueOf lets both a Boolean true and the string "true" match; other spellings
		// such as "TRUE" do not hide save.
		if (extendParams != null && extendParams.containsKey("readonly")
				&& "true".equals(String.valueOf(extendParams.get("readonly")))) {
			isHiddenSaveBtn = true;
		}
		// Marker labels among the configured buttons only ever switch flags on; a task with both
		// markers hides both save and transact.
		List<ButtonModel> extButList = userTaskModel.getButtons();
		for (int i = 0; i < extButList.size(); i++) {
			ButtonModel bm = extButList.get(i);
			if ("NO!SAVE".equals(bm.getLabel())) {
				isHiddenSaveBtn = true;
			} else if ("NO!TRANS".equals(bm.getLabel())) {
				isHiddenTransBtn = true;
			}
		}
		if (extendParams != null) {
			this.extendParams.putAll(extendParams);
		}
	}

	/**
	 * Portal端获得工具条的表现对象
	 * 
	 * @param userContext
	 * @param processInst
	 * @param taskInst
	 * @param userTaskDefModel
	 * @param openState
	 * @return
	 */
	public String getButtonsHtml(UserContext userContext, ProcessInstance processInst, TaskInstance taskInst,
			UserTaskModel userTaskDefModel, int openState) {

		// 获得系统原生按钮
		List<FormToolbarButtonModel> toolbar = getButtons(userContext, processInst, taskInst, userTaskDefModel, openState);

		// For example, if only the common and print groups are non-empty, the count is 2 however
		// many buttons those groups hold.
		systemBtnCount = toolbar.size();
		StringBuilder bar = new StringBuilder();
		for (FormToolbarButtonModel btn : toolbar) {
			// Each group's toString supplies its own markup; nothing separates the groups here.
			bar.append(btn.toString());
		}
		return bar.toString();
	}

	/**
	 * 移动端顶部，更多按钮组里的按钮
	 * 
	 * @param userContext
	 * @param processInst
	 * @param taskInst
	 * @param userTaskDefModel
	 * @param openState
	 * @return 每个按钮包在一个div中，各占一行
	 */
	public String getMobileTopButtonsHtml(UserContext userContext, ProcessInstance processInst, TaskInstance taskInst,
			UserTaskModel userTaskDefModel, int openState) {
		// This list is rebuilt on every call, so calling the top and bottom methods on the same
		// form queries the engine twice.
		List<FormToolbarButtonModel> toolbar = getButtons(userContext, processInst, taskInst, userTaskDefModel, openState);
		StringBuilder bar = new StringBuilder();
		for (FormToolbarButtonModel btn : toolbar) {
			// The cast holds because getButtons only ever adds FormToolbarButtonGroupModel
			// instances to its list.
			FormToolbarButtonGroupModel model = (FormToolbarButtonGroupModel) btn;
			List<FormToolbarButtonModel> buttonList = model.getButtons();
			// Void, save and transact are left out here because getMobileBottomButtonsHtml emits
			// exactly those three ids, so the two methods split each group between them; "-" text
			// entries land on top.
			for (FormToolbarButtonModel button : buttonList) {
				// 作废、保存、办理按钮显示在底部
				if (!("BTN_DEL_TASK".equals(button.getId()) || "BTN_SAVE".equals(button.getId())
						|| "BTN_TRANSACT".equals(button.getId()))) {
					// Each remaining button is wrapped in its own div so it takes a full row in
					// the mobile overflow menu.
					bar.append("<div class='more-button-div'>" + button.toString() + "</div>");
				}
			}
		}

		return bar.toString();
	}

	/**
	 * 移动端底部的按钮
	 * 
	 * @param userContext
	 * @param processInst
	 * @param taskInst
	 * @param userTaskDefModel
	 * @param openState
	 * @return
	 */
	public String getMobileBottomButtonsHtml(UserContext userContext, ProcessInstance processInst, TaskInstance taskInst,
			UserTaskModel userTaskDefModel, int openState) {
		List<FormToolbarButtonModel> toolbar = getButtons(userContext, processInst, taskInst, userTaskDefModel, openState);
		StringBuilder bar = new StringBuilder();
		for (FormToolbarButtonModel btn : toolbar) {
			FormToolbarButtonGroupModel model = (FormToolbarButtonGroupModel) btn;
			List<FormToolbarButtonModel> buttonList = model.getButtons();
			for (FormToolbarButtonModel button : buttonList) {
				// This is the exact complement of the filter in getMobileTopButtonsHtml, and these
				// buttons are appended without a wrapper.
				if ("BTN_DEL_TASK".equals(button.getId()) || "BTN_SAVE".equals(button.getId())
						|| "BTN_TRANSACT".equals(button.getId())) {
					bar.append(button.toString());
				}
			}
		}

		return bar.toString();
	}

	/**
	 * 获得工具条的数据模型
	 * 
	 * @param userContext
	 * @param processInst
	 * @param taskInst
	 * @param userTaskModel
	 * @param openState
	 * @return
	 */
	public List<FormToolbarButtonModel> getButtons(UserContext userContext, ProcessInstance processInst, TaskInstance taskInst,
			UserTaskModel userTaskModel, int openState) {

		// Works in three stages: early exits for suspended or cancelled instances and tasks, an
		// edit-lock check for concurrent approval tasks, and finally the groups built by
		// getButtonsMap.
		List<FormToolbarButtonModel> toolbar = new ArrayList<FormToolbarButtonModel>();

		FormToolbarButtonGroupModel basicOP = new FormToolbarButtonGroupModel();

		// The control state is compared as a literal string; only "suspend" and "cancel" have any
		// effect here.
		boolean processIsSuspend = processInst.getControlState().equals("suspend") ? true : false;
		boolean processIsCancel = processInst.getControlState().equals("cancel") ? true : false;
		boolean taskIsSuspend = false;
		boolean taskIsCancel = false;
		if (taskInst != null) {
			taskIsSuspend = taskInst.getControlState().equals("suspend") ? true : false;
			taskIsCancel = taskInst.getControlState().equals("cancel") ? true : false;
		}

		// These four exits apply only when openState is 1, and the first match wins (process
		// suspend, process cancel, task suspend, task cancel); each returns one group holding a
		// single right-aligned "-" text entry instead of buttons.
		if (processIsSuspend && openState == 1) {
			basicOP.addButton("-", "流程实例已挂起，不允许操作", "align-right");
			toolbar.add(basicOP);
			return toolbar;
		}

		if (processIsCancel && openState == 1) {
			basicOP.addButton("-", "流程实例已取消，不允许操作", "align-right");
			toolbar.add(basicOP);
			return toolbar;
		}

		if (taskIsSuspend && openState == 1) {
			basicOP.addButton("-", "任务实例已挂起，不允许操作", "align-right");
			toolbar.add(basicOP);
			return toolbar;
		}

		if (taskIsCancel && openState == 1) {
			basicOP.addButton("-", "任务实例已取消，不允许操作", "align-right");
			toolbar.add(basicOP);
			return toolbar;
		}

		// 在处理之前判断,当前节点是否是审批式节点+当前节点的任务个数>1，并且领取打开的表单后不能编辑状态为只读
		if (userTaskModel.getSequential() == 1 && !userTaskModel.isClaimTask() && openState == 1
				&& formModel != null && FormEngineHelper.getInstance().isFormDataModify(userTaskModel, formModel)
				&& FormEngineHelper.getInstance().isEditSecurity(userTaskModel, formModel)) {
			// 判断是否并发的审批节点
			long taskCount = SDK.getTaskQueryAPI().processInstId(processInst.getId())
					.activityDefId(userTaskModel.getId()).taskState(1).count();
			// A lock is needed only when more than one active task (task state 1) exists on this
			// activity of this instance; the lock key joins the instance id, activity id and form
			// id with "~".
			if (taskCount > 1) {
				// 防止多人同时编辑
				AWSEditPermission awsep = new AWSEditPermission(userContext,
						processInst.getId() + "~" + userTaskModel.getId() + "~" + formModel.getId());
				// When the user does not hold the lock, mobile gets a refresh button while desktop
				// gets a message naming the holder and lock time plus a take-edit-right button;
				// either way the method returns with no other groups.
				if (!awsep.hasEditorPermissionst()) {
					// 不存在编辑权获得编辑权
					if (userContext.isMobileClient()) {
						basicOP.addButton("BTN_CHECKOUT", I18nRes.findValue("_bpm.portal", "刷新"), "blue");
					} else {
						StringBuilder msg = new StringBuilder();
						msg.append(I18nRes.findValue("_bpm.portal", "表单已经被打开")).append(", ");
						msg.append(I18nRes.findValue("_bpm.portal", "操作人")).append(": ")
								.append(SDK.getORGAPI().getUserNames(awsep.getUser())).append(", ");
						msg.append(I18nRes.findValue("_bpm.portal", "时间")).append(": ")
								.append(UtilDate.datetimeFormat(awsep.getTime()));
						basicOP.addButton("-", msg.toString(), "");
						basicOP.addButton("BTN_CHECKOUT", I18nRes.findValue("_bpm.portal", "获取编辑权"), "blue");
					}
					toolbar.add(basicOP);
					return toolbar;
				} else {
					// 存在编辑权，且为用户自己持有，则点击按钮释放编辑权，并执行关闭表单操作。
					if (userContext.isMobileClient()) {
						// A lock holder on mobile also gets a release-and-close button; on desktop
						// nothing is added and building continues normally.
						basicOP.addButton("BTN_CLOSE_EDITPERMISSIONS",
								I18nRes.findValue("_bpm.portal", "释放编辑权并关闭"), "");
						// Added before the other groups so the release button comes first in the
						// toolbar.
						toolbar.add(basicOP);
					}

				}
			}
		}

		// Only the four keys read below are used from this map.
		Map<String, FormToolbarButtonGroupModel> buttonsMap = getButtonsMap(userContext, processInst, taskInst,
				userTaskModel, openState);
		FormToolbarButtonGroupModel commonOP = buttonsMap.get("commonOP");// 常用
		FormToolbarButtonGroupModel adhocOP = buttonsMap.get("adhocOP");// 临时修改
		FormToolbarButtonGroupModel specialOP = buttonsMap.get("specialOP");// 特事特办
		FormToolbarButtonGroupModel printOP = buttonsMap.get("printOP");// 打印
		// Empty groups are skipped, so a fully empty result is possible; the order is fixed as
		// common, ad hoc, special, print.
		if (commonOP.getButtons().size() > 0 && !toolbar.contains(commonOP)) {
			toolbar.add(commonOP);
		}
		if (adhocOP.getButtons().size() > 0 && !toolbar.contains(adhocOP)) {
			toolbar.add(adhocOP);
		}
		if (specialOP.getButtons().size() > 0 && !toolbar.contains(specialOP)) {
			toolbar.add(specialOP);
		}
		if (printOP.getButtons().size() > 0 && !toolbar.contains(printOP)) {
			toolbar.add(printOP);
		}

		return toolbar;
	}

	/**
	 * Fills four groups for either engine type 0 or engine type 1. openState is a parameter copy,
	 * so rewriting it to 2 for general visitors changes the branches taken in this call only, not
	 * the caller's value.
	 */
	private Map<String, FormToolbarButtonGroupModel> getButtonsMap(UserContext userContext,
			ProcessInstance processInst, TaskInstance taskInst, UserTaskModel userTaskModel, int openState) {
		Map<String, FormToolbarButtonGroupModel> btn = new HashMap<String, FormToolbarButtonGroupModel>();
		FormToolbarButtonGroupModel basicOP = new FormToolbarButtonGroupModel("grid", true);
		// All groups are built with the same "grid" style and flag.
		FormToolbarButtonGroupModel commonOP = new FormToolbarButtonGroupModel("grid", true);
		FormToolbarButtonGroupModel adhocOP = new FormToolbarButtonGroupModel("grid", true);
		FormToolbarButtonGroupModel specialOP = new FormToolbarButtonGroupModel("grid", true);
		FormToolbarButtonGroupModel printOP = new FormToolbarButtonGroupModel("grid", true);

		ProcessDefinition processDefModel = ProcessDefCache.getInstance()
				.getModel(processInst.getProcessDefId());
		// Unlike getButtons, suspended and cancelled are merged into one flag here, so both block
		// the same buttons.
		boolean processIsSuspend = processInst.getControlState().equals("suspend")
				|| processInst.getControlState().equals("cancel") ? true : false;

		boolean taskIsSuspend = false;
		if (taskInst != null) {
			taskIsSuspend = taskInst.getControlState().equals("suspend")
					|| taskInst.getControlState().equals("cancel") ? true : false;
		}

		// 业务端
		if (processDefModel.getEngineType() == 0) {

			// 是否需要认领操作按钮
			boolean isClaimTask = false;
			// Claim status comes from the task engine; with no task instance the task is treated
			// as not claimable.
			if (taskInst != null) {
				isClaimTask = TaskAPIManager.getInstance().isClaimTask(taskInst);
			}

			// 任务是认领任务且尚未被认领
			boolean isNoExecutor = false;
			// 是否需要交回按钮
			boolean isNeedUnClaim = false;
			if (taskInst != null) {
				// Claim type -1 together with an empty target is the case where the claim button
				// is withheld.
				isNoExecutor = (taskInst.getClaimType() == -1) && (UtilString.isEmpty(taskInst.getTarget()));
				// 认领类型不是普通任务，目标不等于空则判断为被领取过，若被领取过并且目标是当前用户，需要交回
				if (openState == 1 && taskInst.getClaimType() != 0 && UtilString.isNotEmpty(taskInst.getTarget())
						&& userContext.getUID().equals(taskInst.getTarget())) {
					// The give-back button needs edit mode, a non-zero claim type and the current
					// user as target; for example claim type 1 with target equal to the user's UID
					// sets it.
					isNeedUnClaim = true;

				}
			}

			// Claim is offered only in edit mode and not in the claim-type -1, empty-target case.
			if (isClaimTask && !isNoExecutor && openState == 1) {

				commonOP.addButton("BTN_CLAIMTASK", "认领");
			}

			if (isNeedUnClaim) {
				commonOP.addButton("BTN_UNCLAIMTASK", "交回");
			}

			/**
			 * 是否允许处理，必须满足如下几个条件
			 * 1.没有被待认领
			 * 2.流程与任务未被挂起或取消
			 * 3.当前用户为任务持有者、委托人或一般访问者
			 */
			boolean isParallelReceiveTask = isParallelReceiveTask();

			// Every handling button below requires a non-claim task, so a claim task ends with at
			// most claim and give-back.
			if (!isClaimTask) {
				// Only openState 0 with neither process nor task suspended takes this save-only
				// branch; every other combination falls to the else branch.
				if (!processIsSuspend && !taskIsSuspend && openState == 0) {
					// 新建表单时只提供保存按钮
					if (userTaskModel != null && !isParallelReceiveTask) {
						commonOP.addButton("BTN_SAVE", "保存", (isHiddenSaveBtn ? "hide" : ""));
					}
				} else {
					// Owner means the task target equals the current user's UID.
					boolean isOwner = taskInst.getTarget().equals(userContext.getUID()) ? true : false;// 是否当前步骤的当前用户持有任务
					boolean isDelegateTask = FormEngineHelper.getInstance().isDelegateTask(userContext, taskInst);// 是否是委托人的角度打开表单
					// 任务的访问安全性为在管理后台对任务设置是否能够查看表单以及表单以何种openState打开的配置属性
					boolean isVisitorNormal = false;// 访问安全-一般访问者的角色判断，如果是一般访问者，则要处理openState
					// Only when the definition enables access security and the user is neither
					// owner nor delegate is the VISIT permission checked; granting it forces
					// openState to 2, which steers all later branches to the read-only case.
					if (processDefModel.getAccessSecurityType() != 0 && !isOwner && !isDelegateTask) {
						// 除持有者（包括委托）以外的其它人，判断是否为一般访问者，如果是，则重置opState
						isVisitorNormal = AccessControlAPI.getInstance().havingPermission(userContext,
								ProcessACCM.resourceType, String.valueOf(processInst.getProcessDefId()),
								ProcessACCM.VISIT.getType());
						if (isVisitorNormal) {
							// 当前用户有一般访问权限，则客户端以只读方式打开
							openState = 2;// 重置表单的打开方式
						}
					}

					// Buttons below need an active process and task and a user who is owner,
					// delegate or general visitor; anyone else gets nothing from this block.
					if (!processIsSuspend && !taskIsSuspend && (isOwner || isDelegateTask || isVisitorNormal)) {
						// 如果任务为传阅任务，需要增加传阅按钮
						if (userTaskModel != null && userTaskModel.isCCTask() && !isParallelReceiveTask) {
							// An empty configured label falls back to "传阅" before translation.
							String label = userTaskModel.getCcTaskButtonLabel();
							if (UtilString.isEmpty(label)) {
								label = "传阅";
							}
							adhocOP.addButton("BTN_CIRCULATED", I18nRes.findValue("_bpm.portal", label));
						}

						// 是否允许打印
						if (!userContext.isMobileClient() && userTaskModel != null && userTaskModel.isPrintForm()
								&& !isParallelReceiveTask
								&& !UtilString.isEmpty(UserTaskDefUtil.getAccessDefaultForm(userTaskModel, userContext))) {
							// Print requires a non-mobile client, the print flag on the task, no
							// parallel receive, and a non-empty default form id for this user.
							printOP.addButton("BTN_PRINT", "打印");
						}

						// 标题以(协同)开头的协同任务可修改表单
						boolean isJQXT_Modify = false;
						// Co-handling edit applies only with openState 11, form-modify rights, and
						// a title that starts exactly with "(协同)" at index 0.
						if (FormEngineHelper.getInstance().isFormDataModify(userTaskModel, userContext)
								&& openState == 11) {

							String taskTitle = taskInst.getTitle();
							if (taskTitle != null && taskTitle.indexOf("(协同)") == 0) {
								isJQXT_Modify = true;
							}
						}
						// Void, copy-from-template and save appear only in edit mode (openState 1)
						// or co-handling edit.
						if (userTaskModel != null && (openState == 1 || isJQXT_Modify) && !isParallelReceiveTask) {
							// 在有修改模式下才出现"作废"按钮
							if ((FormEngineHelper.getInstance().isFormDataModify(userTaskModel, userContext)
									|| userTaskModel.getFormSets().isEmpty()) // 无权限表单也是可作废=isEmpty
									&& processDefModel.isDraftRemove() && // 开启了草稿作废
									(taskInst.getParentTaskInstId().equals("00000000-0000-0000-0000-000000000000") ||
									// 启动节点
											(UtilString.isNotEmpty(processInst.getStartActivityId()) &&
													processInst.getStartActivityId().equals(taskInst.getActivityDefId())))) { // 开始节点是可作废
								// Void needs modify rights or no form sets at all, draft removal
								// enabled on the definition, and a task that is either the
								// drafting node (by its parent task id) or on the instance's start
								// activity.
								commonOP.addButton("BTN_DEL_TASK", "作废", "red");
							}

							// 增加从表单模版复制表单
							if (!isJQXT_Modify) {
								// Each form set whose form id equals the default form id (ignoring
								// case) is checked; its copyConfig must look like JSON and have
								// isAllowCopy "true" in any case, and a missing key reads as false
								// through Boolean.valueOf. Two matching sets would add two
								// buttons.
								List<FormSetModel> formSetModels = userTaskModel.getFormSets();

								for (int i = 0; i < formSetModels.size(); i++) {
									String copyformId = formSetModels.get(i).getFormId();
									if (formModel != null) {
										String formModelId = formModel.getId();
										if (formModelId.equalsIgnoreCase(copyformId)) {
											String copyConfig = formSetModels.get(i).getCopyConfig();
											if (copyConfig != null && !"".equals(copyConfig)
													&& UtilJson.mayBeJSON(copyConfig)) {
												JSONObject config = JSON.parseObject(copyConfig);
												Boolean isAllowCopy = Boolean
														.valueOf(config.getString("isAllowCopy"));
												if (isAllowCopy) {
													commonOP.addButton("BTN_COPY_FORM", "从模板复制",
															(isHiddenSaveBtn ? "hide" : ""));
												}
											}
										}
									}
								}

							}

							// Save is added here after void and copy, so it follows them inside
							// the common group.
							if (!isParallelReceiveTask) {
								commonOP.addButton("BTN_SAVE", "保存", (isHiddenSaveBtn ? "hide" : ""));
							}
						}

						/**
						 * 修改表单状态下的转办、沟通、增减人员、特事特办与办理按钮
						 */
						if (openState == 1) {
							if (userTaskModel != null) {

								if (userTaskModel.isDelegateTask() && !isParallelReceiveTask) {

									// The stored label "委托办理" is shown as "转办", and an empty label
									// uses the platform's translated default.
									String defaultLabel = userTaskModel.getDelegateTaskButtonLabel();
									if (defaultLabel.equals("委托办理")) {
										defaultLabel = "转办";
									}
									String action = defaultLabel.equals("")
											? I18nRes.findValue("_bpm.platform", "aws.common.efrom.trust")
											: defaultLabel;

									// 委托次数的控制
									Map<String, Object> param = new HashMap<String, Object>();
									param.put("PROCESSINSTID", processInst.getId());
									param.put("TASKINSTID", taskInst.getId());

									String sql = "SELECT COUNT(ID) CNT FROM WFC_COMMENT WHERE PROCESSINSTID=:PROCESSINSTID AND TASKINSTID=:TASKINSTID AND ACTIONNAME='转办'";
									// With isAllowDelegateAgain true (the default), delegate is
									// always offered; when false it is offered only if ext2 does
									// not start with "SECONDADD" and no "转办" comment exists for
									// this instance and task.
									if (SDK.getAppAPI().getPropertyBooleanValue("_bpm.portal", "isAllowDelegateAgain",
											true)) {
										// true的情况，允许转办任务再转办
										specialOP.addButton("BTN_DELEGATE_TASK", action);
									} else {

										boolean isFirstAdd = !(taskInst.getExt2()).startsWith("SECONDADD");
										if (isFirstAdd) {
											// The count query binds the instance and task ids by
											// name; any count above zero withholds the button.
											int cnt = DBSql.getInt(sql, "CNT", param);
											if (cnt == 0)// 如果转办的次数为0则可以再转办
												specialOP.addButton("BTN_DELEGATE_TASK", action);
										}

									} // 委托次数的控制

								}

								// The ad hoc button shows when the task is dynamic or any
								// behaviour type is configured.
								if ((userTaskModel.isDynamicTask()
										|| UtilString.isNotEmpty(userTaskModel.getDynamicBehaviorType().trim()))
										&& !isParallelReceiveTask) {

									String key = "沟通";
									String dynamicBehaviorType = userTaskModel.getDynamicBehaviorType().trim();
									// With exactly one behaviour type (no space), the button is
									// named after that type; several space-separated types, or
									// none, keep "沟通".
									if (UtilString.isNotEmpty(dynamicBehaviorType)) {
										// 只配置了一种任务类型时按钮名称取该类型
										if (!dynamicBehaviorType.contains(" ")) {
											key = FormAPIManager.getInstance().getType(dynamicBehaviorType);
										}
									}
									adhocOP.addButton("BTN_ADHOC_TASK", key);// 临时修改

								}

								/**
								 * 判断是否是起草节点
								 * 
								 */
								boolean isFirstNode = false;
								// The drafting node is detected by the parent task id; without a
								// task instance it counts as not drafting.
								if (taskInst != null
										&& taskInst.getParentTaskInstId().equals("00000000-0000-0000-0000-000000000000")) {
									// 起草节点
									isFirstNode = true;
								}

								// Add/remove users is withheld on the drafting node, when
								// sequential is -1, and when sequential is 1 on a claim task;
								// isAllowAddAgain false adds the same ext2 "SECONDADD" check used
								// for delegation.
								if ((userTaskModel.getSequential() != 1 || !userTaskModel.isClaimTask())
										&& (userTaskModel.isAddUser() || userTaskModel.isRemoveUser())
										&& !isFirstNode && userTaskModel.getSequential() != -1) {
									boolean isAllowAddAgain = SDK.getAppAPI()
											.getPropertyBooleanValue("_bpm.portal", "isAllowAddAgain", true);
									if (isAllowAddAgain) {
										// true的情况，允许会签任务再加签
										adhocOP.addButton("BTN_NODE_COUNTERSIGN_TASK", "增减人员");// 临时修改
									} else {

										boolean isFirstAdd = !(taskInst.getExt2()).startsWith("SECONDADD");
										if (isFirstAdd) {
											adhocOP.addButton("BTN_NODE_COUNTERSIGN_TASK", "增减人员");// 临时修改

										}
									}

								} // 增减人员次数控制

								// The task count is checked only when sequential is not -1 and
								// loop cardinality is not 1; for example two tasks on the node
								// hide the unusual-transfer button.
								if (userTaskModel.isSupplyUnusualTransfer() && !isParallelReceiveTask) {
									// 节点上已有多个任务时不显示特事特办
									boolean isShow = true;
									if (userTaskModel.getSequential() != -1
											&& userTaskModel.getLoopCardinality() != 1) {
										int countOfTask = ProcessRuntimeDaoFactory.createTaskMID()
												.getCountOfTask(processInst.getId(), userTaskModel.getId());
										if (countOfTask > 1) {
											isShow = false;
										}
									}
									if (isShow)
										specialOP.addButton("BTN_TRANSACTION_URGE",
												I18nRes.findValue("_bpm.portal", "特事特办"));// 特事特办
								}
							}

							/**
							 * 是否为并行接收任务，如果是，则提交按钮呈现为“接收办理”
							 */
							if (isParallelReceiveTask) {

								// A parallel-receive task gets this in place of the transact
								// button, in blue.
								commonOP.addButton("BTN_RECEIVE_TRANSACT", "接收办理", "blue");

							} else {
								// 通过后台配置的评论单击
								boolean commentShowButton = SDK.getAppAPI().getProperty("_bpm.portal", "transactSingleTap")
										.toString().toLowerCase().equals("true");

								if (processDefModel.getEngineType() == 0) {

									// An empty completion label becomes "办理", which on the
									// drafting node is shown as "提交"; a custom label is never
									// changed.
									String label = !UtilString.isEmpty(userTaskModel.getCompleteButtonLabel())
											? userTaskModel.getCompleteButtonLabel()
											: "办理";
									if ("00000000-0000-0000-0000-000000000000".equals(taskInst.getParentTaskInstId())
											&& label.equals("办理")) {
										label = "提交";
									}
									// 意见位置的不同而导致的显示的样式的不同
									if (userTaskModel.getCommentPosition() == 2) {
										// With comment position 2, transact is added only when no
										// comment models are configured, or on a mobile device
										// with single-tap off; with comments configured on desktop
										// no transact button is added here. The no-comments case
										// also carries the commentPositionTop class.
										if (userTaskModel.getCommentModels().size() == 0
												|| (FormEngineHelper.getInstance().isMobileDevice(userContext)
														&& !commentShowButton)) {
											if (userTaskModel.getCommentModels().size() == 0) {// 未配置意见
												commonOP.addButton("BTN_TRANSACT", label,
														isHiddenTransBtn ? "blue hide commentPositionTop"
																: "blue commentPositionTop");
											} else {
												commonOP.addButton("BTN_TRANSACT", label,
														isHiddenTransBtn ? "blue hide" : "blue");
											}

										}
									} else {
										// Any other comment position always gets the transact
										// button, hidden by class when NO!TRANS was set.
										commonOP.addButton("BTN_TRANSACT", label, isHiddenTransBtn ? "blue hide" : "blue");
									}
								}

							}
						}

						else if (openState == 11) {
							// 查出所有的子任务，若有未完成的则不可提交
							int subAdHocTasks = ProcessRuntimeDaoFactory.createTaskInstance()
									.getCountOfActiveAdHocTaskByParentTask(taskInst.getId());

							// Any active ad hoc child task blocks completion; its count replaces
							// {0} in the message, for example 2 pending tasks give a text entry
							// instead of buttons.
							if (subAdHocTasks > 0) {
								adhocOP.addButton("-",
										I18nRes.findValue("_bpm.platform", userContext.getLanguage(),
												"您有{0}个协同人的任务尚未办理结束，请等待",
												subAdHocTasks + ""),
										"align-right");
							} else {
								// 对于不再允许协办的处理
								boolean isAllowSigningAgain = SDK.getAppAPI().getPropertyBooleanValue("_bpm.portal",
										"isAllowSigningAgain", true);
								if (isAllowSigningAgain) {
									adhocOP.addButton("BTN_ADHOC_TASK", I18nRes.findValue("_bpm.portal",
											userContext.getLanguage(), "沟通"));
								}

								boolean ifShowAdhocComment = SDK.getAppAPI().getPropertyBooleanValue("_bpm.portal",
										"IfShowAdhocComment", false);
								// 添加是否展示“完毕”提交按钮的配置
								if (userTaskModel.getCommentPosition() == 2
										&& openState == 11
										&& ifShowAdhocComment) {
									// The finish button is hidden by class only when comment
									// position is 2 and IfShowAdhocComment is true (default
									// false).
									adhocOP.addButton("BTN_ADHOC_TASK_OK", I18nRes.findValue("_bpm.portal",
											userContext.getLanguage(), "完毕"), "blue hide");
								} else {
									adhocOP.addButton("BTN_ADHOC_TASK_OK", I18nRes.findValue("_bpm.portal",
											userContext.getLanguage(), "完毕"), "blue");
								}
							}

						} else if (openState == 4) {
							// openState 4 gets only the take-back button.
							adhocOP.addButton("BTN_ADHOC_TAKEBACK", I18nRes.findValue("_bpm.portal",
									userContext.getLanguage(), "沟通收回"));
						}
						// 流程未结束，只读打开
						else if (!processInst.isEnd() && openState == 2) {

							// 收回配置
							if (processDefModel.isCancelTask() && taskInst instanceof HistoryTaskInstance
									&& ((HistoryTaskInstance) taskInst).isUndo()) {
								// Any exception from the undo check leaves isUndo false, so the
								// take-back button is simply not shown.
								boolean isUndo = false;
								try {
									// 可恢复
									isUndo = TaskAPIManager.getInstance().isUndoTask(taskInst.getId());
								} catch (Exception e) {
								}
								if (isUndo) {

									commonOP.addButton("BTN_UNDO",
											I18nRes.findValue("_bpm.portal", userContext.getLanguage(), "收回"));
								}

							}

							// Revoke needs all of: a title without "(传阅)", the current user as
							// instance creator, cancelProcess on the definition, and the task on
							// the instance's start activity.
							boolean isCancel = true;

							// 传阅任务不可撤销
							if (taskInst.getTitle().contains("(传阅)")) {
								isCancel = false;
							}
							// 当前用户不是流程创建人
							if (!processInst.getCreateUser().equals(userContext.getUID()))
								isCancel = false;

							ProcessDefinition processDef = (ProcessDefCache.getInstance()
									.getModel(processInst.getProcessDefId()));
							// 流程定义为创建人 并且可以撤回 并且 第一个节点
							if (isCancel && processDef != null && processDef.isCancelProcess()) {
								if (taskInst.getActivityDefId().equals(processInst.getStartActivityId())) {
									commonOP.addButton("BTN_REVOCATION",
											I18nRes.findValue("_bpm.portal", userContext.getLanguage(),"撤销"));
								}

							}

						}

						// #################传阅任务待办模式始终显示传阅按钮#################
						else if (openState == 8) {
							//移除默认按钮，并做其他处理
							commonOP.clear();
							// With openState 8 the groups are rebuilt; print goes into the common
							// group here because the print group is cleared just below.
							commonOP.addButton("BTN_CIRCULATED", I18nRes.findValue("_bpm.portal", userContext.getLanguage(),"传阅"), "");
							if (!userContext.isMobileClient()) {
								commonOP.addButton("BTN_PRINT", I18nRes.findValue("_bpm.portal", userContext.getLanguage(),"打印"), "");
							}
							adhocOP.clear();//临时修改 隐藏
							printOP.clear();//打印的按钮
						}

					}
				}

			}

		}

		// DW端
		if (processDefModel.getEngineType() == 1 && userTaskModel != null) {
			// 非只读模式下才出现"作废"按钮
			if (processDefModel.isDraftRemove() && openState != 2) {

				// For engine type 1, void needs draft removal enabled and any openState other than
				// 2.
				commonOP.addButton("BTN_DEL_TASK", I18nRes.findValue("_bpm.portal", userContext.getLanguage(), "作废"),
						"red");
			}

			// Save is likewise offered for every openState except 2.
			if (openState != 2) {
				commonOP.addButton("BTN_SAVE", I18nRes.findValue("_bpm.portal", userContext.getLanguage(), "保存"),
						isHiddenSaveBtn ? "hide" : "");
			}

			if (!userContext.isMobileClient() && ((userTaskModel != null && userTaskModel.isPrintForm())
					|| (userTaskModel != null && userTaskModel.isPrintForm()))) {
				// Print needs a non-mobile client and the print flag.
				printOP.addButton("BTN_PRINT", I18nRes.findValue("_bpm.portal", userContext.getLanguage(), "打印"));
			}

		}

		// 设置最终返回元素
		btn.put("commonOP", commonOP);
		// getButtons reads exactly these four keys, and each group is present even when empty.
		btn.put("adhocOP", adhocOP);
		btn.put("specialOP", specialOP);
		btn.put("printOP", printOP);
		return btn;
	}

	/**
	 * 获取表单保密级别选项
	 * 
	 * @param uc
	 * @param processInst
	 * @param taskInst
	 * @param openState
	 * @param processDefModel
	 * @return
	 */
	public String getSecurityOption(UserContext uc, ProcessInstance processInst, TaskInstance taskInst, int openState,
			ProcessDefinition processDefModel) {
		// 并行接收任务不显示保密级别
		if (isParallelReceiveTask())
			return "";

		// The checks above and below return an empty string early for parallel-receive tasks, for
		// non-owners without VISIT permission when access security is on, and for suspended or
		// cancelled instances or tasks.
		boolean isMobile = uc.isMobileClient();

		// Engine type is read from the cached definition of the instance, while access and layer
		// settings come from the processDefModel argument.
		ProcessDefinition processDefC = ProcessDefCache.getInstance()
				.get(processInst.getProcessDefId());
		boolean isDw = processDefC.getEngineType() == 1;

		// With engine type 1 the instance creator counts as owner; otherwise the task target does.
		boolean isOwner = isDw ? processInst.getCreateUser().equals(uc.getUID())
				: taskInst.getTarget().equals(uc.getUID()) ? true : false;// 是否当前步骤的当前用户持有任务
		boolean isVisitorNormal = false;// 访问安全-一般访问者的角色判断
		if (processDefModel.getAccessSecurityType() != 0 && !isOwner) {
			isVisitorNormal = AccessControlAPI.getInstance().havingPermission(uc, ProcessACCM.resourceType,
					String.valueOf(processInst.getProcessDefId()), ProcessACCM.VISIT.getType());
			if (!isVisitorNormal) {
				return "";
			}
		}

		boolean processIsSuspend = processInst.getControlState().equals("suspend") ? true : false;
		boolean processIsCancel = processInst.getControlState().equals("cancel") ? true : false;

		if (processIsSuspend || processIsCancel) {
			return "";
		}

		boolean taskIsSuspend = false;
		boolean taskIsCancel = false;
		if (taskInst != null) {
			taskIsSuspend = taskInst.getControlState().equals("suspend") ? true : false;
			taskIsCancel = taskInst.getControlState().equals("cancel") ? true : false;

			if (taskIsSuspend || taskIsCancel) {
				return "";
			}
		}

		StringBuilder securityHtml = new StringBuilder();
		StringBuilder mobileSecurityHtml = new StringBuilder();

		// The language falls back to the portal default when reading the current request's context
		// throws; it is used only to build the image file name below.
		String lang = AWSPortalConf.getDefaultLanguage();
		try {
			lang = DispatcherRequest.getUserContext().getLanguage();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// With security layers disabled both builders stay empty, so an empty string is returned.
		if (processDefModel.isSecurityLayer()) {
			// 表单初始化用此保密级别
			int initSecurityLayer = processDefModel.getInitSecurityLayer();
			if (isMobile) {
				mobileSecurityHtml.append("<div style='padding:0px 12px;line-height:40px;height:40px;'>");
			} else {
				// Only the exact value "false" aligns left; any other value, including none,
				// aligns right.
				String alignRight = FormEngineHelper.getInstance().getFormRuntimeParamVal("buttonAlignRight");
				securityHtml.append("<span id='securityOptionZone' class='toolbarText ");
				if ("false".equals(alignRight)) {
					securityHtml.append("align-left");
				} else {
					securityHtml.append("align-right");
				}
				securityHtml.append("' style='vertical-align: middle;'>");
			}

			// DW端的创建人，或起草/开始节点上的任务持有人可选择保密级别
			boolean isEdit = false;
			// Editable for the creator under engine type 1; otherwise only for the task target on
			// the drafting node or start activity with openState 0 or 1.
			if (isDw) {
				if (uc.getUID().equals(processInst.getCreateUser())) {
					isEdit = true;
				}
			} else if ((openState == 1 || openState == 0)
					&& (taskInst.getParentTaskInstId().equals("00000000-0000-0000-0000-000000000000")
							|| taskInst.getActivityDefId().equals(processInst.getStartActivityId()))
					&& uc.getUID().equals(taskInst.getTarget())) {
				isEdit = true;
			}

			if (isEdit) {
				HighSecurityModel highSecurityMod = HighSecurity.getSecModel();
				List<List<String>> formSecurityList = highSecurityMod.getFormSecurityList();
				// The starting level is the definition's initial layer, replaced by the user's own
				// level when level checking is on or isUIFileSecurityLevel is "1".
				int selectedSecurity = initSecurityLayer;
				int mySecurityLevel;
				String isUIFileSecurityLevel = SDK.getAppAPI().getProperty("_bpm.platform", "isUIFileSecurityLevel");
				if (HighSecurity.isSecurityLevel() || "1".equals(isUIFileSecurityLevel)) {
					selectedSecurity = UserCache.getModel(uc.getUID()).getSecurityLevel();
				}

				if (initSecurityLayer > -1) {
					// This takes the lower of the two, for example initial 3 and user 5 give 3
					// while user 2 gives 2; an initial layer of -1 or less uses the highest form
					// level instead, and the result is then capped at the user's level when
					// checking is on.
					mySecurityLevel = selectedSecurity >= initSecurityLayer ? initSecurityLayer : selectedSecurity;
				} else {
					// 未配置时取表单的最高保密级别
					JSONObject highestSec = HighSecurity.getHighestSec("form");
					mySecurityLevel = highestSec.getIntValue("val");
				}
				// 配置的保密级别高于用户的保密级别时，取用户的级别
				if ((HighSecurity.isSecurityLevel() || "1".equals(isUIFileSecurityLevel))
						&& uc.getUserModel().getSecurityLevel() < mySecurityLevel) {
					mySecurityLevel = uc.getUserModel().getSecurityLevel();
				}

				String label;
				if (isMobile) {
					mobileSecurityHtml
							.append("<div style='width:30%;float:left;line-height:40px;height:40px;'>保密级别</div>");
					mobileSecurityHtml.append("<div class='mui-icon-div' style='width:70%;float:left;'>");
					StringBuilder optionHtml = new StringBuilder();
					int num = 0;
					// Each list entry holds a value and a label key; only two-item entries with a
					// non-empty translated label and a value at or below the allowed level become
					// options, and the option equal to the instance's current layer is
					// preselected.
					for (List listItem : formSecurityList) {
						label = I18nRes.findValue("_bpm.platform", listItem.get(1).toString());
						if (listItem.size() == 2 && !UtilString.isEmpty(label)
								&& (Integer.parseInt(listItem.get(0).toString())) <= mySecurityLevel) {
							optionHtml.append("<option value='").append(listItem.get(0).toString()).append("' "
									+ (processInst.getSecurityLayer() == Integer.parseInt(listItem.get(0).toString())
											? "selected"
									: "")
									+ ">" + label + "</option>");
							num = num + 1;
						}
					}
					String display = "";
					// With no eligible option the select is hidden but still emitted with one
					// value-0 option, so the securityLayer field keeps a value.
					if (num == 0) {
						display = "display:none";
						optionHtml.append("<option value=0></option>");
					}

					mobileSecurityHtml.append("<select isHighSec=" + HighSecurity.isON()
							+ " name='securityLayer' id='securityLayer' style='margin-bottom:0px;" + display
							+ "' onchange='AWSFormMainUtil.setSecurity(this.value)'>");

					mobileSecurityHtml.append(optionHtml);
					mobileSecurityHtml.append("</select>");
					mobileSecurityHtml
							.append("<span class='mui-icon-span' style='background:#EBEBEB;'><span class='mui-icon mui-icon-select'></span></span>");
					mobileSecurityHtml.append("</div>");
				} else {
					StringBuilder optionHtml = new StringBuilder();
					int num = 0;
					for (List listItem : formSecurityList) {
						label = I18nRes.findValue("_bpm.platform", listItem.get(1).toString());
						if (listItem.size() == 2 && !UtilString.isEmpty(label)
								&& (Integer.parseInt(listItem.get(0).toString())) <= mySecurityLevel) {
							/**
							 * 此处拦截安全员选择安全保密等级
							 */
							if ( UserCache.getModel(uc.getUID()).getSecurityLevel()==71&& Integer.parseInt(listItem.get(0).toString())==70) {
								continue;
							}

							optionHtml.append("<option value='").append(listItem.get(0).toString()).append("' "
									+ (processInst.getSecurityLayer() == Integer.parseInt(listItem.get(0).toString())
											? "selected"
									: "") 	+ ">" + label + "</option>");
							num = num + 1;
						}
					}
					String display = "";
					if (num == 0) {
						display = "display:none";
						// The desktop fallback option is marked selected, unlike the mobile one.
						optionHtml.append("<option value=0 selected='selected'></option>");
					}

					securityHtml.append("<select isHighSec=" + HighSecurity.isON()
							+ " name='securityLayer' class='awsui-select' id='securityLayer' style='margin-bottom:0px;width:140px;height:20px;"
							+ display + "' onchange='AWSFormMainUtil.setSecurity(this.value)'>");
					securityHtml.append(optionHtml);
					securityHtml.append("</select>");
				}
			} else {
				// 不可修改时只显示当前的保密级别
				String imgName = "security_" + processInst.getSecurityLayer() + '_' + lang + ".png";
				// Layers above 3 show the matching list label as a styled badge; with no matching
				// entry the label stays empty and nothing visible is added.
				if (processInst.getSecurityLayer() > 3) {
					String label = "";
					HighSecurityModel highSecurityMod = HighSecurity.getSecModel();
					List<List<String>> formSecurityList = highSecurityMod.getFormSecurityList();
					for (List listItem : formSecurityList) {
						if (listItem.size() == 2
								&& (Integer.parseInt(listItem.get(0).toString())) == processInst.getSecurityLayer()) {
							label = "<span style='display:inline-block;padding:0px 10px;color:#e8e70c;background:#da1925;font-weight:700;border-radius:13px;font-size:15px;'>"
									+ I18nRes.findValue("_bpm.platform", listItem.get(1).toString()) + "</span>";
							break;
						}
					}
					if (isMobile) {
						mobileSecurityHtml.append(label);
					} else {
						securityHtml.append(label);
					}
				} else {
					if (isMobile) {
						mobileSecurityHtml
								.append("<img height='22' src='../apps/_bpm.portal/img/process/" + imgName + "'/>");
					} else {
						securityHtml.append("<img height='22' src='../apps/_bpm.portal/img/process/" + imgName + "' />");
					}
				}
			}

			// Closes the wrapper opened at the top of the security block for whichever client type
			// is active.
			if (isMobile) {
				mobileSecurityHtml.append("</div>");
			} else {
				securityHtml.append("</span>");
			}
		}

		// Only the builder for the current client type was filled, so the other is ignored.
		if (isMobile) {
			return mobileSecurityHtml.toString();
		} else {
			return securityHtml.toString();
		}

	}
}
