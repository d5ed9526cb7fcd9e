package com.evvalio.bpms.form.engine;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.model.BORelationModel;
import com.evvalio.bpms.bpmn.engine.cache.util.UserTaskDefUtil;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.FormSnapshotModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.at.ConfigExpressionModel;
import com.evvalio.bpms.commons.at.ExpressionManager;
import com.evvalio.bpms.commons.editPermissions.AWSEditPermission;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 动态表单引擎助手
 */
public class FormEngineHelper {

	/**
	 * 判断某个表单在指定活动中是否允许新增数据
	 * 
	 * @param userTaskModel
	 * @param formModel
	 * @return
	 */
	@Deprecated
	public boolean isFormDataAdd(UserTaskModel userTaskModel, FormModel formModel) {
		// With no authorization configured, adding is allowed. Unlike the modify and remove
		// checks, there is no test that the form id appears in the string.
		String opa = userTaskModel.getOperatingAuthorization();
		boolean isFormDataAdd = true;
		if (!UtilString.isEmpty(opa)) {
			isFormDataAdd = this.getOPA(opa, formModel.getId(), "isFormDataAdd");
		}
		return isFormDataAdd;
	}

	/**
	 * 判断某个表单在指定活动中，某个表单组件是否允许新增数据
	 * 
	 * @param userTaskModel
	 * @param formModel
	 * @param formItemDefId
	 * @return
	 */
	public boolean isFormItemDataAdd(UserTaskModel userTaskModel, FormModel formModel, String formItemDefId) {
		String opa = userTaskModel.getOperatingAuthorization();
		boolean isFormDataAdd = true;
		if (!UtilString.isEmpty(opa)) {
			isFormDataAdd = this.getOPA(opa, formModel.getId(), "isFormDataAdd", formItemDefId);
		}
		return isFormDataAdd;
	}

	/**
	 * Defaults to true when nothing is configured. It is false when the authorization string does
	 * not mention this form.
	 */
	public boolean isFormItemSaveMainWhenAdded(UserTaskModel userTaskModel, FormModel formModel, String formItemDefId) {
		String opa = userTaskModel.getOperatingAuthorization();
		boolean isFormDataAdd = true;
		if (!UtilString.isEmpty(opa)) {
			if (opa.indexOf(formModel.getId()) == -1) {
				return false;
			}
			isFormDataAdd = this.getOPA(opa, formModel.getId(), "isFISaveMainWhenAdded", formItemDefId);
		}
		return isFormDataAdd;

	}

	public boolean isFormItemRefBtn(UserTaskModel userTaskModel, FormModel formModel, String formItemDefId) {
		String opa = userTaskModel.getOperatingAuthorization();
		boolean isFormDataAdd = true;
		if (!UtilString.isEmpty(opa)) {
			if (opa.indexOf(formModel.getId()) == -1) {
				return false;
			}
			isFormDataAdd = this.getOPA(opa, formModel.getId(), "isFIRefBtn", formItemDefId);
		}
		return isFormDataAdd;

	}

	/**
	 * 判断某个表单在指定活动中是否允许新增数据
	 * 
	 * @param userTaskModel
	 * @param userContext
	 * @return
	 */
	@Deprecated
	public boolean isFormDataAdd(UserTaskModel userTaskModel, UserContext userContext) {
		String formDefId = UserTaskDefUtil.getAccessDefaultForm(userTaskModel, userContext);
		FormModel defaultFormModel = FormCache.getInstance().getModel(formDefId);
		return this.isFormDataAdd(userTaskModel, defaultFormModel);
	}

	/**
	 * 判断某个表单在指定活动中是否允许修改数据
	 * 
	 * @param userTaskModel
	 * @param formModel
	 * @return
	 */
	public boolean isFormDataModify(UserTaskModel userTaskModel, FormModel formModel) {
		if (userTaskModel == null) {
			return false;
		}
		if (formModel == null) {
			return false;
		}
		String opa = userTaskModel.getOperatingAuthorization();
		// The literal "[]" is tested before the emptiness check on purpose. An empty list contains
		// no form id, so the indexOf test below would deny modification. This way, an activity
		// with no form settings at all allows editing.
		if ("[]".equals(opa)) {
			// 未配置任何表单权限时允许修改
			return true;
		}

		boolean isFormDataModify = true;
		if (!UtilString.isEmpty(opa)) {
			// The presence test is a plain substring match on the raw authorization string. A form
			// not mentioned there is denied.
			if (opa.indexOf(formModel.getId()) == -1) {
				return false;
			}
			isFormDataModify = this.getOPA(opa, formModel.getId(), "isFormDataModify");
		}
		return isFormDataModify;
	}

	public boolean isFormDataModify(UserTaskModel userTaskModel, UserContext userContext) {
		String formDefId = UserTaskDefUtil.getAccessDefaultForm(userTaskModel, userContext);
		FormModel defaultFormModel = FormCache.getInstance().getModel(formDefId);
		return this.isFormDataModify(userTaskModel, defaultFormModel);
	}

	/**
	 * 判断某个表单在指定活动中是否允许删除数据
	 * 
	 * @param userTaskModel
	 * @param formModel
	 * @return
	 */
	@Deprecated
	public boolean isFormDataRemove(UserTaskModel userTaskModel, FormModel formModel) {
		if (userTaskModel == null) {
			return false;
		}
		if (formModel == null) {
			return false;
		}
		String opa = userTaskModel.getOperatingAuthorization();
		boolean isFormDataRemove = true;
		if (!UtilString.isEmpty(opa)) {
			if (opa.indexOf(formModel.getId()) == -1) {
				return false;
			}
			isFormDataRemove = this.getOPA(opa, formModel.getId(), "isFormDataRemove");
		}
		return isFormDataRemove;
	}

	/**
	 * 判断某个表单组件在指定活动中是否允许删除数据
	 * 
	 * @param userTaskModel
	 * @param formModel
	 * @param formItemDefId
	 * @return
	 */
	public boolean isFormItemDataRemove(UserTaskModel userTaskModel, FormModel formModel, String formItemDefId) {
		String opa = userTaskModel.getOperatingAuthorization();
		boolean isFormDataRemove = true;
		if (!UtilString.isEmpty(opa)) {
			isFormDataRemove = this.getOPA(opa, formModel.getId(), "isFormDataRemove", formItemDefId);
		}
		return isFormDataRemove;
	}

	/**
	 * 判断某个表单在指定活动中是否允许删除数据
	 * 
	 * @param userTaskModel
	 * @param userContext
	 * @return
	 */
	@Deprecated
	public boolean isFormDataRemove(UserTaskModel userTaskModel, UserContext userContext) {
		String formDefId = UserTaskDefUtil.getAccessDefaultForm(userTaskModel, userContext);
		FormModel defaultFormModel = FormCache.getInstance().getModel(formDefId);
		return this.isFormDataRemove(userTaskModel, defaultFormModel);
	}

	/**
	 * 判断某个表单在指定活动中是否启用自动保存快照功能
	 * 
	 * @param userTaskModel
	 * @param formModel
	 * @return
	 */
	public boolean isFormDataSnapshot(UserTaskModel userTaskModel, FormModel formModel) {
		if (userTaskModel == null) {
			return false;
		}
		if (formModel == null) {
			return false;
		}
		String opa = userTaskModel.getOperatingAuthorization();
		// Snapshots default to off when nothing is configured, unlike add, modify and remove,
		// which default to allowed.
		boolean isFormDataSnapshot = false;
		if (!UtilString.isEmpty(opa)) {
			if (opa.indexOf(formModel.getId()) == -1) {
				return false;
			}
			isFormDataSnapshot = this.getOPA(opa, formModel.getId(), "isFormDataSnapshot");
		}
		return isFormDataSnapshot;
	}

	/**
	 * 判断某个表单在指定活动中是否启用自动保存快照功能
	 * 
	 * @param userTaskModel
	 * @param userContext
	 * @return
	 */
	public boolean isFormDataSnapshot(UserTaskModel userTaskModel, UserContext userContext) {
		String formDefId = UserTaskDefUtil.getAccessDefaultForm(userTaskModel, userContext);
		FormModel defaultFormModel = FormCache.getInstance().getModel(formDefId);
		return this.isFormDataSnapshot(userTaskModel, defaultFormModel);
	}

	/**
	 * 判断某个表单在指定活动中是否启用自动保存和版本查看功能
	 * 
	 * @param userTaskModel
	 * @param formModel
	 * @return
	 */
	public boolean isFormDataSnapshotList(UserTaskModel userTaskModel, FormModel formModel) {
		if (userTaskModel == null) {
			return false;
		}
		if (formModel == null) {
			return false;
		}
		String opa = userTaskModel.getOperatingAuthorization();
		boolean isFormDataSnapshotList = false;
		if (!UtilString.isEmpty(opa)) {
			if (opa.indexOf(formModel.getId()) == -1) {
				return false;
			}
			isFormDataSnapshotList = this.getOPA(opa, formModel.getId(), "isFormDataSnapshotList");
		}
		return isFormDataSnapshotList;
	}

	/**
	 * 判断某个表单在指定活动中提交时是否检查必填字段
	 * 
	 * @param userTaskModel
	 * @param formModel
	 * @return
	 */
	public boolean isSaveRequired(UserTaskModel userTaskModel, FormModel formModel) {
		// Any doubtful case keeps required-field checks on: null arguments, the form absent from
		// the authorization, or no form-level setting. Only a value read through getOPA can turn
		// them off.
		if (userTaskModel == null) {
			return true;
		}
		if (formModel == null) {
			return true;
		}
		String opa = userTaskModel.getOperatingAuthorization();
		boolean isSaveRequired = true;
		if (!UtilString.isEmpty(opa)) {
			if (opa.indexOf(formModel.getId()) == -1) {
				return true;
			}
			boolean isNew = this.getOPAByForm(opa, formModel.getId(), "isSaveRequired");
			if (!isNew) {
				return true;
			}
			isSaveRequired = this.getOPA(opa, formModel.getId(), "isSaveRequired");
		}

		return isSaveRequired;
	}

	/**
	 * 判断某个表单在指定活动中是否启用“编辑保护”（占用表单编辑权）
	 * 
	 * @param userTaskModel
	 * @param formModel
	 * @return
	 */
	public boolean isEditSecurity(UserTaskModel userTaskModel, FormModel formModel) {
		// Same defaults as isSaveRequired. Edit protection stays on unless the form's own setting
		// says otherwise.
		if (userTaskModel == null) {
			return true;
		}
		if (formModel == null) {
			return true;
		}
		String opa = userTaskModel.getOperatingAuthorization();
		boolean isSaveRequired = true;
		if (!UtilString.isEmpty(opa)) {
			if (opa.indexOf(formModel.getId()) == -1) {
				return true;
			}
			boolean isNew = this.getOPAByForm(opa, formModel.getId(), "isEditSecurity");

			if (!isNew) {
				return true;
			}
			isSaveRequired = this.getOPA(opa, formModel.getId(), "isEditSecurity");
		}
		return isSaveRequired;
	}

	/**
	 * 判断某个表单在指定活动中是否启用自动保存和版本查看功能
	 * 
	 * @param userTaskModel
	 * @param userContext
	 * @return
	 */
	public boolean isFormDataSnapshotList(UserTaskModel userTaskModel, UserContext userContext) {
		String formDefId = UserTaskDefUtil.getAccessDefaultForm(userTaskModel, userContext);
		FormModel defaultFormModel = FormCache.getInstance().getModel(formDefId);
		return this.isFormDataSnapshotList(userTaskModel, defaultFormModel);
	}

	/**
	 * 判断当前用户是否是移动终端设备
	 * 
	 * @param uc
	 * @return
	 */
	public boolean isMobileDevice(UserContext uc) {
		// An explicit device in the extParam request parameter wins, compared case-insensitively.
		// "mobile" returns true at once, and "pc" forces false. Malformed JSON is ignored, and the
		// user context decides.
		boolean isPc = false;
		if (DispatcherRequest.getContext() != null && DispatcherRequest.getContext().getExchange() != null) {
			Map<String, String> parameters = DispatcherRequest.getContext().getExchange().getParameters();
			if (parameters.containsKey("extParam")) {
				String extParam = parameters.get("extParam");
				if (UtilString.isNotEmpty(extParam)) {
					try {
						JSONObject jsonObject = JSON.parseObject(extParam);
						if (jsonObject.containsKey("device") && "pc".equalsIgnoreCase(jsonObject.getString("device"))) {
							isPc = true;
						}
						if (jsonObject.containsKey("device")
								&& "mobile".equalsIgnoreCase(jsonObject.getString("device"))) {
							return true;
						}
					} catch (Exception e) {
					}
				}
			}
		}
		if (isPc) {
			return false;
		}
		boolean isMobileForm = uc != null && uc.isMobileClient();
		return isMobileForm;
	}

	public boolean isRecount(String fieldDefault) {
		boolean isRecount = false;
		Map<String, ConfigExpressionModel> ruleList = ExpressionManager.getAtList();
		if (ruleList != null && ruleList.size() > 0) {
			Iterator<ConfigExpressionModel> iterator = ruleList.values().iterator();
			while (iterator.hasNext()) {
				ConfigExpressionModel configExpressionModel = iterator.next();
				String id = configExpressionModel.getId();
				String str = "!@" + id;
				if (fieldDefault.toLowerCase().indexOf(str.toLowerCase()) > -1) {
					isRecount = true;
					break;
				}
			}
		}
		return isRecount;
	}

	/**
	 * 判断存储模型是否是子表模型
	 * 
	 * @param boItemModel
	 *            存储模型
	 * @return
	 */
	public boolean isRefMapModel(BOItemModel boItemModel) {
		return "AWSUI.FieldTable".equals(boItemModel.getComponentId());
	}

	public boolean isTaskReadonlyState(FormEngineContext context, FormModel formModel) {
		return isTaskReadonlyState(context, formModel, null);
	}

	/**
	 * 判断表单所在的人工任务实例是否存在只读状态。
	 * 
	 * @param context
	 * @param formModel
	 * @param formItemModel
	 * @return true, 存在只读状态；false, 不存在只读状态；
	 */
	public boolean isTaskReadonlyState(FormEngineContext context, FormModel formModel, FormItemModel formItemModel) {
		// Without a context the form is read-only. Without a process instance it is editable.
		if (context == null) {
			return true;
		}
		int taskState = context.getOpenState();
		ProcessInstance processInst = context.getProcessExecutionContext().getProcessInstance();
		TaskInstance taskInst = context.getProcessExecutionContext().getTaskInstance();
		if (processInst == null) {
			return false;
		}
		if (processInst.getControlState().equals("suspend") || processInst.getControlState().equals("cancel")) {
			// 实例已挂起或已取消
			return true;
		}
		if (context.getProcessDefinition().getEngineType() == 0 && taskInst != null
				&& (taskInst.getControlState().equals("suspend") || taskInst.getControlState().equals("cancel"))) {
			// 任务节点已挂起或已取消
			return true;
		}
		// Edit protection only applies to sequential, non-claim activities. The lock key is
		// "processInstId~activityId~formId". Holders other than the current user see the form
		// read-only.
		if (context.getUserTaskModel() != null && context.getUserTaskModel().getSequential() == 1
				&& !context.getUserTaskModel().isClaimTask() && formModel != null
				&& this.getInstance().isEditSecurity(context.getUserTaskModel(), context.getFormModel())) {
			// 启用编辑保护的串行任务，未取得编辑权时强制只读
			AWSEditPermission awsep = new AWSEditPermission(context.getUserContext(),
					processInst.getId() + "~" + context.getUserTaskModel().getId() + "~" + formModel.getId());
			if (!awsep.hasEditorPermissionst()) {
				return true;
			}
		}
		// For an open sequential claim activity, more than one open task at the same activity
		// makes the form read-only.
		if (taskState == 1 && context.getUserTaskModel() != null
				&& context.getUserTaskModel().getSequential() == 1
				&& context.getUserTaskModel().isClaimTask()) {
			// 串行任务
			long taskCount = SDK.getTaskQueryAPI().processInstId(processInst.getId()).taskState(1)
					.activityDefId(context.getUserTaskModel().getId()).count();
			if (taskCount > 1) {
				// 当前串行任务已被其他人签收
				return true;
			}
		}
		// When form modification is denied, a single form item can still be editable. This needs
		// per-item settings, found by looking up "~" for this form, and add permission on that
		// item. Without formItemModel, the whole form is read-only.
		if (context.getUserTaskModel() != null
				&& !this.getInstance().isFormDataModify(context.getUserTaskModel(), formModel)) {
			if (formItemModel != null) {
				boolean isNew = this.getInstance().getOPAByForm(context.getUserTaskModel().getOperatingAuthorization(),
						formModel.getId(), "~");
				if (isNew) {
					boolean isAdd = this.getInstance().isFormItemDataAdd(context.getUserTaskModel(), formModel,
							formItemModel.getId());
					if (isAdd) {
						return false;
					}
				}
			}

			// 不允许修改表单，则强制表单为只读状态
			return true;
		}
		if (context.getProcessDefinition().getEngineType() == 0 && taskState == 0) {
			// 默认任务节点，在实例不存在只读状态的情况下，填写数据是许可的
			return false;
		}

		boolean isAdHocModify = false;// 是否协同
		// An open state of 11 with modify permission is read-only unless the task title starts
		// with "(协同)". This branch reads the title from taskInst without a null check, so a task
		// instance is expected here.
		if (taskState == 11 && context.getUserTaskModel() != null
				&& this.getInstance().isFormDataModify(context.getUserTaskModel(), formModel)) { // 协同任务如果有编辑权限，则放行
			String taskTitle = taskInst.getTitle();
			isAdHocModify = taskTitle != null && taskTitle.indexOf("(协同)") == 0;
			return !isAdHocModify;
		}

		// A draft is an instance that has not started and is not in task state 2, 6 or 8.
		boolean draft = processInst != null && !processInst.isStart() && taskState != 2
				&& taskState != 6 && taskState != 8
				&& taskState != 2; // 草稿
		// A task whose target is another user is editable only when it was delegated to the
		// current user.
		if (draft || taskState == 1) {
			// 在实例/任务节点不存在只读状态的情况下，草稿或已打开的任务，填写数据是许可的
			if (taskInst != null && !taskInst.getTarget().equals(context.getUserContext().getUID())
					&& taskState != 0) {
				/*
				 * 效验是否是委托任务 如果是：false表示不只读 否则：true 表示只读
				 */
				boolean isDelegateTask = this.isDelegateTask(context.getUserContext(), taskInst);
				if (isDelegateTask) {
					return false;
				}
				return true;
			}
			return false;
		}
		// 其他状态
		return true;
	}

	/**
	 * 是否是协同任务的可编辑状态（从isTaskReadonlyState的判断中提取出来）
	 * 
	 * @param context
	 * @return
	 */
	public boolean isAdHocModify(FormEngineContext context) {
		boolean isAdHocModify = false;
		FormModel formModel = context.getFormModel();
		if (11 == context.getOpenState() && context.getUserTaskModel() != null
				&& this.getInstance().isFormDataModify(context.getUserTaskModel(), formModel)) {
			String taskTitle = context.getProcessExecutionContext().getTaskInstance() != null
					? context.getProcessExecutionContext().getTaskInstance().getTitle() : "";
			isAdHocModify = UtilString.isNotEmpty(taskTitle) && taskTitle.indexOf("(协同)") == 0;
		}

		return isAdHocModify;
	}

	/**
	 * 判断表单只读状态，并应用开发者在加载前事件中设置的只读状态。
	 * 
	 * @param context
	 * @param formModel
	 * @param securityKey
	 * @return
	 */
	public boolean isTaskReadonlyStateAndBeforeLoadSecurity(FormEngineContext context, FormModel formModel,
			String securityKey) {
		return this.isTaskReadonlyStateAndBeforeLoadSecurity(context, formModel, null, securityKey);
	}

	/**
	 * 带表单组件的只读状态判断
	 * 
	 * @param context
	 * @param formModel
	 * @param formItemModel
	 * @param securityKey
	 * @return
	 */
	public boolean isTaskReadonlyStateAndBeforeLoadSecurity(FormEngineContext context, FormModel formModel,
			FormItemModel formItemModel, String securityKey) {
		// The base state is computed for context.getFormModel(), not for the formModel argument.
		// It is then overridden in order: first by the before-load map entry for securityKey, then
		// by the list entries. "-false" is checked after "-true", so false wins when both are
		// present. securityKey must name a known BO entity whenever the list is non-null.
		boolean readonly = this.isTaskReadonlyState(context, context.getFormModel(), formItemModel);
		Map<String, Boolean> formBeforeLoadSecurity = this.getInstance().getFormBeforeLoadSecurity(context);
		if (formBeforeLoadSecurity != null && formBeforeLoadSecurity.containsKey(securityKey)) {
			// 开发者自定义设置了表单的只读状态
			readonly = formBeforeLoadSecurity.get(securityKey);
		}

		List<String> formBeforeLoadSecurity2 = this.getInstance().getFormBeforeLoadSecurityList(context);
		if (formBeforeLoadSecurity2 != null) {
			BOModel boModel = BOCache.getInstance().getModelByEntityName(securityKey);
			if (formBeforeLoadSecurity2.contains(boModel.getName() + "-" + true)) {
				readonly = true;
			}
			if (formBeforeLoadSecurity2.contains(boModel.getName() + "-" + false)) {
				readonly = false;
			}
		}

		return readonly;
	}

	/**
	 * Returns the text between the first strBegin and the first strEnd found from that point on,
	 * or "" if either is missing. Example: source "a[x]b", strBegin "[", strEnd "]". Here begin=1,
	 * tmpstr="[x]b", end=2, and the result is substring(1,2)="x". The search for strEnd starts at
	 * strBegin itself, not after it.
	 */
	private String matchValue(String source, String strBegin, String strEnd) {
		String str = source;
		String result = "";
		int begin = str.indexOf(strBegin);
		String tmpstr = "";
		if (begin > -1) {
			tmpstr = str.substring(begin, str.length());
		}
		int end = tmpstr.indexOf(strEnd);
		if (begin > -1 && end > -1) {
			result = tmpstr.substring(strBegin.length(), end);
		}
		return result;
	}

	/**
	 * 展示友好的SQL异常信息
	 * 
	 * @param e
	 * @param entityName
	 * @return
	 */
	public String showFriendlyConstraintException(Exception e, String entityName) {
		// A friendlier message is built only when all of these hold: the exception is an
		// SQLException, the entity takes part in a BO relation, and the message carries the
		// database's foreign key error text. Otherwise the raw message is returned. The result is
		// "" when there is no exception or message.
		if (e != null && e.getMessage() != null) {
			if (e instanceof SQLException) {
				boolean setRelation = false;
				BOModel boModel = BOCache.getInstance().getModelByEntityName(entityName);
				List<BORelationModel> h = BOCache.getInstance().getBORelationList(boModel);
				for (BORelationModel rm : h) {
					if (rm.getPtable().equals(entityName) || rm.getFtable().equals(entityName)) {
						setRelation = true;
						break;
					}
				}
				if (setRelation) {
					String msg = e.getMessage();
					boolean ce = false;
					if (AWSServerConf.isOracle()) {
						ce = msg.indexOf("ORA-02291") != -1 || msg.indexOf("ORA-02292") != -1;
					} else if (AWSServerConf.isSQLServer()) {
						ce = msg.indexOf("REFERENCE") != -1 || msg.indexOf("FOREIGN KEY") != -1;
					} else if (AWSServerConf.isMySQL()) {
						ce = msg.indexOf("a foreign key constraint fails") != -1;
					}
					if (ce) {
						return "可能违反【存储模型" + entityName + "】【关系】中相关的物理约束，详细：" + msg;
					}
				}
			}
			return e.getMessage();
		}
		return "";
	}

	/**
	 * 获取表单控件脚本
	 * 
	 * @param context
	 * @return
	 */
	public String getFormControlHtml(FormEngineContext context) {
		return getFormControlHtml(context, null);
	}

	/**
	 * 获取表单控件脚本
	 * 
	 * @param context
	 * @param currentFormItemModel
	 * @return
	 */
	public String getFormControlHtml(FormEngineContext context, FormItemModel currentFormItemModel) {
		// An explicit form item takes precedence over the master item. Returns "" when neither
		// exists or no format validation is set.
		FormItemModel formItemModel = currentFormItemModel != null ? currentFormItemModel
				: context.getMasterFormItemModel();
		if (formItemModel == null) {
			return "";
		}
		StringBuilder control = new StringBuilder();

		if (!UtilString.isEmpty(formItemModel.getFormatValidate())) {
			// 格式验证
			control.append("\n\n");
			control.append("<script>\n");
			String validateAt = SDK.getRuleAPI().executeAtScript(formItemModel.getFormatValidate(),
					context.getProcessExecutionContext());
			// The validation script's result is embedded as a JavaScript expression assigned to
			// formValidateRule.formMain.
			control.append("formValidateRule.formMain = ").append(validateAt).append("\n");
			control.append("</script>\n\n");
		}

		return control.toString();
	}

	/**
	 * 获取表单快照版本列表的HTML
	 * 
	 * @param rfm
	 * @return
	 */
	public String getFormDataVersion(FormEngineContext rfm) {
		new StringBuilder();
		if (rfm.getUserTaskModel() != null
				&& this.isFormDataSnapshotList(rfm.getUserTaskModel(), rfm.getFormModel())) {
			Map<String, Object> macroLibraries = new HashMap<String, Object>();
			macroLibraries.put("snapshotList", this.getFormDataVersionJSON(rfm));
			String opinionHtml = HtmlPageTemplate.merge("_bpm.portal", "client.bpm.form.page.snapshot.list.htm",
					macroLibraries);
			return opinionHtml;
		}

		return "";
	}

	/**
	 * 版本数据的JSON格式
	 * 
	 * @param rfm
	 * @return
	 */
	public String getFormDataVersionJSON(FormEngineContext rfm) {
		// Returns "" when the snapshot list is not enabled and "[]" when there are no snapshots.
		// Snapshots are looked up through the activity's default form, then filtered to the
		// current form.
		if (rfm.getUserTaskModel() != null
				&& this.isFormDataSnapshotList(rfm.getUserTaskModel(), rfm.getFormModel())) {
			String processDefId = rfm.getProcessDefinition().getId();
			String defaultFormDefId = UserTaskDefUtil.getUserTaskDefaultFormId(processDefId,
					rfm.getUserTaskModel().getId());
			Map<Integer, FormSnapshotModel> list = ProcessRuntimeDaoFactory.createFormSnapshot()
					.getSnapshotListOfFormByProcess(defaultFormDefId,
							rfm.getProcessExecutionContext().getProcessInstance().getId());
			if (list.size() > 0) {
				JSONArray array = new JSONArray();
				int ver = 1;
				// Snapshots are read from key size-1 down to 0, so the map must be keyed by
				// consecutive indexes. Version numbers count only snapshots of the current form,
				// starting at 1 in this descending order. recordTime must be a string of epoch
				// milliseconds for Long.parseLong.
				for (int i = list.size() - 1; i >= 0; i--) {
					FormSnapshotModel model = list.get(i);
					if (model.getFormId().equals(rfm.getFormModel().getId())) {
						JSONObject json = UtilSerialize.parseObject(JSON.toJSONString(model));
						String recordTime = json.getString("recordTime");
						String fmt = UtilDate.datetimeFormat(new Timestamp(Long.parseLong(recordTime)));
						json.put("recordTime", fmt);
						json.put("authorName", SDK.getORGAPI().getUserNames(model.getAuthorUID()));
						json.put("versionName",
								I18nRes.findValue("_bpm.portal", rfm.getUserContext().getLanguage(), "表单快照版本",
										String.valueOf(ver)));
						array.add(json);
						if (model.getFormId().equals(rfm.getFormModel().getId())) {
							ver++;
						}
					}
				}
				return array.toString();
			}
			return "[]";
		}
		return "";
	}

	/**
	 * 是否是委托的任务
	 * 
	 * @param uc
	 * @param taskInst
	 * @return
	 */
	public boolean isDelegateTask(UserContext uc, TaskInstance taskInst) {
		// True when the delegation lookup yields at least one user.
		return getDelegateTaskUser(uc, taskInst).size() > 0;

	}

}
