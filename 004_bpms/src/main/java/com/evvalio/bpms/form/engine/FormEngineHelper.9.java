package com.evvalio.bpms.form.engine;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.UserTaskDefUtil;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.FormSetModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.HistoryTaskInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.delegation.DelegationAPIManager;
import com.evvalio.bpms.commons.security.delegation.model.DelegationModel;
import com.evvalio.bpms.commons.security.delegation.model.DelegationScopeModel;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.design.util.FormDesignUtil;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormEngineHelper {
	
	/**
	 * Returns the IDs of users who may act on this task through an active delegation from its
	 * target. It returns an empty list for a null task or when the target has no delegations. Each
	 * ID appears once, in the order first found.
	 */
	public List<String> getDelegateTaskUser(UserContext uc, TaskInstance taskInst) {
		List<String> users = new ArrayList<String>();
		if (taskInst == null) {
			return users;
		}
		// Delegations are looked up by the applicant, so only delegations made by the task's
		// current target are considered.
		List<DelegationModel> delegations = SDK.getDelegationAPI().getListByApplicantUser(taskInst.getTarget());
		if (delegations != null && !delegations.isEmpty()) {
			// 获取该任务的属性
			String target = taskInst.getTarget();
			String processDefId = taskInst.getProcessDefVerId();
			String ownerDeptId = taskInst.getOwnerDepartmentId();
			Timestamp beginTime = taskInst.getBeginTime();
			String targetRoleId = taskInst.getTargetRoleId();
			String activityDefId = taskInst.getActivityDefId();
			String targetCompanyId = taskInst.getTargetCompanyId();
			String targetDeptId = taskInst.getTargetDepartmentId();
			for (DelegationModel delegationModel : delegations) {
				// A delegation whose delegate is the target itself adds nobody and is skipped.
				if (delegationModel.getDelegateUser().equals(taskInst.getTarget())) {// 代理人是任务办理人自己
					continue;
				}
				// With a given user context, only that user's delegations count, so the result is
				// either empty or that one UID. With a null context, every matching delegate is
				// collected.
				if (uc != null && !delegationModel.getDelegateUser().equals(uc.getUID())) {// 给定了执行人，代理人与其不匹配
					continue;
				}
				// Scope "0" covers every task of the applicant. Scope types other than "0" to "3"
				// are ignored.
				if (delegationModel.getScopeType().equals("0")) {// 流程设置了指定委托，一层代理有效
					String delegateUserKey = delegationModel.getDelegateUser();
					// Both ends of the delegation period are inclusive and are compared against
					// the task begin time. Because && binds tighter than ||, an empty applicant
					// role, company or department accepts any identity. Otherwise all three must
					// equal the task's target role, company and department.
					if (delegationModel.getApplicantUser().equals(target)
							&& beginTime.getTime() >= delegationModel.getBeginTime().getTime()
							&& beginTime.getTime() <= delegationModel.getEndTime().getTime()
							&& (UtilString.isEmpty(delegationModel.getApplicantRoleId())||UtilString.isEmpty(delegationModel.getApplicantCompanyId())||UtilString.isEmpty(delegationModel.getApplicantDeptId())||targetCompanyId.equals(delegationModel.getApplicantCompanyId()) && targetRoleId.equals(delegationModel.getApplicantRoleId())&& targetDeptId.equals(delegationModel.getApplicantDeptId()))
							&& DelegationAPIManager.checkDelegateUserIdentity(delegationModel.getDelegateUser(), delegationModel.getDelegateCompanyId(),delegationModel.getDelegateDeptId(),delegationModel.getDelegateRoleId())) {// 委托有效
						// The same delegate can come from several delegations, so duplicates are
						// filtered here.
						if (!users.contains(delegateUserKey)) {
							users.add(delegateUserKey);
						}
					}
				} else if (delegationModel.getScopeType().equals("1")) {// 流程设置了按流程委托，一层代理有效
					String delegateUserKey = delegationModel.getDelegateUser();
					List<DelegationScopeModel> scopeList = delegationModel.getScope();
					boolean findProcessDefId = false;
					// Scope entries for this type hold process definition version IDs, compared
					// with the task's processDefVerId.
					for (DelegationScopeModel delegationScopeModel : scopeList) {// 判断任务所属流程是否在代理范围内，找到即跳出
						String itemKey = delegationScopeModel.getResourceId();
						if (itemKey.equals(processDefId)) {
							findProcessDefId = true;
							break;
						}
					}
					// These are the same applicant, time-window, identity and delegate checks as
					// scope "0", plus the process match.
					if (delegationModel.getApplicantUser().equals(target) && findProcessDefId
							&& beginTime.getTime() >= delegationModel.getBeginTime().getTime()// 该任务在委托时间内
							&& beginTime.getTime() <= delegationModel.getEndTime().getTime()
							&& (UtilString.isEmpty(delegationModel.getApplicantRoleId())||UtilString.isEmpty(delegationModel.getApplicantCompanyId())||UtilString.isEmpty(delegationModel.getApplicantDeptId())||targetCompanyId.equals(delegationModel.getApplicantCompanyId()) && targetRoleId.equals(delegationModel.getApplicantRoleId())&& targetDeptId.equals(delegationModel.getApplicantDeptId()))
							&& DelegationAPIManager.checkDelegateUserIdentity(delegationModel.getDelegateUser(), delegationModel.getDelegateCompanyId(),delegationModel.getDelegateDeptId(),delegationModel.getDelegateRoleId())) {// 委托有效
						if (!users.contains(delegateUserKey)) {
							users.add(delegateUserKey);
						}
					}
				} else if (delegationModel.getScopeType().equals("2")) {// 流程设置了按部门委托，一层代理有效
					String delegateUserKey = delegationModel.getDelegateUser();
					List<DelegationScopeModel> scopeList = delegationModel.getScope();
					boolean findDeptId = false;
					for (DelegationScopeModel delegationScopeModel : scopeList) {
						DepartmentCache.getModel(delegationScopeModel.getResourceId());// 部门id
						String itemKey = delegationScopeModel.getResourceId();
						// The match is against the task's owner department, not the target
						// department. Later entries cannot undo a match.
						if (itemKey.equals(ownerDeptId)) {
							findDeptId = true;
						}
					}
					if (delegationModel.getApplicantUser().equals(target) && findDeptId
							&& beginTime.getTime() >= delegationModel.getBeginTime().getTime()// 该任务在委托时间内
							&& beginTime.getTime() <= delegationModel.getEndTime().getTime()
							&& (UtilString.isEmpty(delegationModel.getApplicantRoleId())||UtilString.isEmpty(delegationModel.getApplicantCompanyId())||UtilString.isEmpty(delegationModel.getApplicantDeptId())||targetCompanyId.equals(delegationModel.getApplicantCompanyId()) && targetRoleId.equals(delegationModel.getApplicantRoleId())&& targetDeptId.equals(delegationModel.getApplicantDeptId()))
							&& DelegationAPIManager.checkDelegateUserIdentity(delegationModel.getDelegateUser(), delegationModel.getDelegateCompanyId(),delegationModel.getDelegateDeptId(),delegationModel.getDelegateRoleId())) {// 委托有效
						if (!users.contains(delegateUserKey)) {
							users.add(delegateUserKey);
						}
					}
				} else if (delegationModel.getScopeType().equals("3")) {// 流程设置了按环节委托，一层代理有效
					String delegateUserKey = delegationModel.getDelegateUser();
					List<DelegationScopeModel> scopeList = delegationModel.getScope();
					boolean findTaskDefId = false;
					for (DelegationScopeModel delegationScopeModel : scopeList) {
						String itemKey = delegationScopeModel.getResourceId();
						if (itemKey.contains("|")) {
							// Only entries of the form "x|activityId" can match, on the part after
							// the first "|". For example, "p1|act2" matches activityDefId "act2".
							// Entries without "|" never match.
							if(itemKey.split("\\|")[1].equals(activityDefId)) {
								findTaskDefId = true;
								break;
							}
						}
					}
					if (delegationModel.getApplicantUser().equals(target) && findTaskDefId
									&& beginTime.getTime() >= delegationModel.getBeginTime().getTime()// 该任务在委托时间内
									&& beginTime.getTime() <= delegationModel.getEndTime().getTime()
									&& (UtilString.isEmpty(delegationModel.getApplicantRoleId())||UtilString.isEmpty(delegationModel.getApplicantCompanyId())||UtilString.isEmpty(delegationModel.getApplicantDeptId())||targetCompanyId.equals(delegationModel.getApplicantCompanyId()) && targetRoleId.equals(delegationModel.getApplicantRoleId())&& targetDeptId.equals(delegationModel.getApplicantDeptId()))
									&& DelegationAPIManager.checkDelegateUserIdentity(delegationModel.getDelegateUser(), delegationModel.getDelegateCompanyId(),delegationModel.getDelegateDeptId(),delegationModel.getDelegateRoleId())) {// 委托有效
						if (!users.contains(delegateUserKey)) {
							users.add(delegateUserKey);
						}
					}
				}
			}
		}
		return users;
	}
	
	public void getBannerMsg(FormEngineContext context, ResponseObject ro) {
		if (context.getBoModel() == null) {
			return;
		}
		boolean isDisplayToolbar = true;
		// Any value other than "true" (case-insensitive) hides the toolbar, and the banner with
		// it.
		if(context.getExtendParams().containsKey("isDisplayToolbar")){
			isDisplayToolbar = Boolean.valueOf(context.getExtendParams().get("isDisplayToolbar").toString());
		}
		if(!isDisplayToolbar){
			return;
		}
		ProcessExecutionContext ctx = context.getProcessExecutionContext();
		String bannerMsg = ctx.getAlertMessage(context.getBoModel().getName());
		JSONArray bannerArray = new JSONArray();
		// With no alert message, "bannerMsg" is left out of the response rather than sent as an
		// empty array.
		if (!UtilString.isEmpty(bannerMsg)) {
			bannerArray = UtilSerialize.parseArray(bannerMsg);
			ro.put("bannerMsg", bannerArray);
		}
	}
	/**
	 * Returns null when the item has no grid control configuration.
	 */
	public JSONObject getGridControl(FormItemModel formItemModel) {
		String gridControl = formItemModel.getGridControl();
		if (!UtilString.isEmpty(gridControl)) {
			JSONObject json = UtilSerialize.parseObject(gridControl);
			return json;
		}
		return null;
	}

	/**
	 * Returns "" when there is no configuration or the key is absent, never null.
	 */
	public String getGridControlPropertyVal(FormItemModel formItemModel,
			String propertyKey) {
		String gridControl = formItemModel.getGridControl();
		if (!UtilString.isEmpty(gridControl)) {
			JSONObject json = UtilSerialize.parseObject(gridControl);
			if (json.containsKey(propertyKey)) {
				return json.getString(propertyKey);
			}
		}
		return "";
	}
	
	public JSONObject getCalcFormula(FormItemModel formItemModel) {
		String gridControl = formItemModel.getCalcFormula();
		if (!UtilString.isEmpty(gridControl)) {
			JSONObject json = UtilSerialize.parseObject(gridControl);
			return json;
		}
		return null;
	}
	
	public JSONObject getConditionControl(FormItemModel formItemModel) {
		String gridControl = formItemModel.getConditionControl();
		if (!UtilString.isEmpty(gridControl)) {
			JSONObject json = UtilSerialize.parseObject(gridControl);
			return json;
		}
		return null;
	}
	
	/**
	 * 判断是否为并行的抢占任务，且同一父任务下存在多个活动的待办
	 * 
	 * @param processInst
	 * @param taskInst
	 * @param userTaskModel
	 * @return
	 */
	public boolean isParallelReceiveTask(ProcessInstance processInst, TaskInstance taskInst, UserTaskModel userTaskModel) {
		// This only applies to a claim task with sequential mode 1. The task's siblings are
		// counted: active tasks (state 1) of the same activity under the same parent task in this
		// process. With no task instance, a fixed parent ID is queried instead.
		if (userTaskModel != null && userTaskModel.getSequential() == 1 && userTaskModel.isClaimTask()) {
			String parent = taskInst != null ? taskInst.getParentTaskInstId() : "00000000-0000-0000-0000-000000000000";
			long taskCount = SDK.getTaskQueryAPI().processInstId(processInst.getId()).parentTaskInstId(parent)
					.taskState(1).activityDefId(userTaskModel.getId()).count();
			// A single active task is not treated as parallel, since nothing competes for it.
			if (taskCount > 1) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A property that is absent or empty in the merged runtime parameters yields "".
	 */
	public String getFormRuntimeParamVal(String propertyName) {

		String formRuntimeParam = getFormRuntimeParam();
		JSONObject jsonObject = UtilSerialize.parseObject(formRuntimeParam);
		String val = jsonObject.getString(propertyName);
		if (UtilString.isNotEmpty(val)) {
			return val;
		} else {
			return "";
		}
		
	}
	
	public boolean isNewGrid() {
		// The new grid is used unless the portal property isOldGrid is set true.
		return !SDK.getAppAPI().getPropertyBooleanValue("_bpm.portal", "isOldGrid",false);
	}
	
	/**
	 * Builds the form runtime defaults, then overlays the portal's "formRuntimeParam" JSON key by
	 * key. Keys present in the property replace the defaults and unknown keys are added. The
	 * result is always a JSON object string.
	 */
	public String getFormRuntimeParam() {
		JSONObject json = new JSONObject();
		json.put("opDlgWidth", 800);
		json.put("opDlgHeight", 425);
		json.put("opDlgHeight_BTN_TRANSACT", 250);
		json.put("opDlgHeight_BTN_DELEGATE_TASK", 305);
		json.put("opDlgHeight_BTN_CIRCULATED", 200);
		json.put("opDlgHeight_BTN_TRANSACTION_URGE", 250);
		json.put("commentMaxLength", 1000);
		List<String> ids = new ArrayList<String>();
		json.put("notAlertProcessDefIdArray", ids.toArray());
		json.put("awsFormSideTopBGColor", "#FFFFFF");
		json.put("autoSendTime", 2);
		json.put("buttonAlignRight", true);
		json.put("toolbarPosition", "top");
		json.put("commentSettingInheritParent", true);
		json.put("userProfile", true);
		json.put("readonlyAllowImport", false);
		json.put("isAnimate", true);
		json.put("commentFilter", "");
		json.put("singleUserSelected", true);
		json.put("isCheckMultiForm", false);
		json.put("notFindUserManualSelect", true);
		json.put("formFileSecurityCheck", true);
		String formParam = SDK.getAppAPI().getProperty("_bpm.portal", "formRuntimeParam");
		if (UtilString.isEmpty(formParam)) {
			return json.toString();
		}

		JSONObject config = null;
		// If the property is not valid JSON, parsing throws before putAll, so the defaults are
		// returned unchanged.
		try {
			config = JSONObject.parseObject(formParam);
			json.putAll(config);
		} catch (Exception e) {
			config = json; 
		}
		return json.toString();
	}
	
	/**
	 * 根据form的id获取所有子表信息
	 * 
	 * 
	 * @param formDefId
	 *            form的id
	 * @return List<FormItemModel>
	 */
	public List<FormItemModel> getSubItemModelsByFromId(String formDefId) {
		List<FormItemModel> models = FormDesignUtil.getFiledGridByFormId(formDefId);
		return models;
	}
	/**
	 * 流程实例完成后自动入库<br>
	 * 按照节点配置的入库规则，先保存为知识卡片，然后发布到知识库<br>
	 * 入库方式：
	 * 页面转换：将表单转换为pdf加入到知识卡片中
	 * 页面地址：记录页面的地址到知识卡片上
	 * 各方式下BO表单的附件都会加入到知识卡片中
	 * @param processInst 流程实例
	 * @param me 当前用户上下文
	 * @return 入库结果信息
	 */
	public String inKMRepository(ProcessInstance processInst,UserContext me) {
		// For each user task whose option is not "none" and which has history tasks and a
		// resolvable default form, this creates a knowledge card, adds content, and publishes it.
		// The returned text joins the success messages of each published node. Any exception ends
		// the whole run with "".
		String auditSubjectUID = "";
		try {
			ProcessDefinition pd = (ProcessDefinition)ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
			if (pd == null){
				return "";
			}
			
			String result = "";
			AppContext appContext = SDK.getAppAPI().getAppContext("_bpm.platform");
			List<UserTaskModel> list = pd.getUserTaskList();
			for(UserTaskModel userTaskModel : list){
				if (UtilString.isEmpty(userTaskModel.getFormToKMSOption())){
					continue;
				}
				JSONObject json = UtilSerialize.parseObject(userTaskModel.getFormToKMSOption());
				if (json.getString("option").equals("none")){
					continue;
				}
				List<HistoryTaskInstance> historyTaskInstances = SDK.getHistoryTaskQueryAPI().processInstId(processInst.getId()).activityDefId(userTaskModel.getId()).list();
				if(historyTaskInstances==null || historyTaskInstances.isEmpty()){
					continue;
				}
				String defaultFormId = UserTaskDefUtil.getAccessDefaultForm(userTaskModel, me);
				FormModel formModel = null;
				if(!UtilString.isEmpty(defaultFormId)){
					formModel = FormCache.getInstance().getModel(defaultFormId);
				}
				//先生成一张知识卡片
				if (formModel!=null){
					UserContext createUser = null;
					String uidOption = json.getString("cardCreateUser");
					// The creator comes from an @-script. An unknown account stops processing of
					// all remaining nodes and returns this message.
					String uid = SDK.getRuleAPI().executeAtScript(uidOption, me);
					UserModel model = UserCache.getModel(uid);
					if (model == null){
						return "[知识创建人]配置的账户不存在";
					}
					createUser = UserContext.fromUID(model.getUID());
					String aslp = "aslp://com.evvalio.apps.kms/CreateKnwl";
					Map params = new HashMap();
					params.put("sid", me.getSessionId());
					params.put("createUser", createUser.getUID());
					auditSubjectUID = createUser.getUID();
					
					params.put("knwlName", SDK.getRuleAPI().executeAtScript(json.getString("cardName"), me, processInst,null,null));
					params.put("onlineLevel",Integer.valueOf(1));
					params.put("securityLevel",Integer.valueOf(0));
					params.put("isComment",Boolean.valueOf(true));
					params.put("isRate",Boolean.valueOf(true));
					ResponseObject ro = SDK.getAppAPI().callASLP(appContext, aslp, params);
					// A failed card creation skips content and publishing for this node only.
					if (ro.isOk()){
						String cardId = ro.get("cardId").toString();
						//生成表单信息
						if (json.getString("option").equals("pdf")){
							//取得表单HTML的内容
							String formContent = SDK.getFormAPI().getFormPage(me, processInst, historyTaskInstances.get(0), 2, 1,null, null);
							// The HTML is written to a uniquely named temporary .txt file so the
							// conversion service can read it from a path.
							DCContext tmpFormDC = new DCContext(me, DCProfileManager.getDCProfile("com.evvalio.apps.kms", "tmp"), "com.evvalio.apps.kms","GV-" + UUIDGener.getUUID(),"FV-" + UUIDGener.getUUID(), formModel.getTitle() + ".txt");
							UtilFile utilFile = new UtilFile(tmpFormDC.getFilePath());
							try {
								utilFile.getParentFile().mkdirs();
								utilFile.createNewFile();
							} catch (IOException e1) {
								// A failure to create the file is only printed, and the write
								// below is still attempted.
								e1.printStackTrace();
							}
							utilFile.writeUTF8(formContent);
							aslp = "aslp://com.evvalio.apps.jod/file2Pdf";
							Map<String, Object> paramsForm = new HashMap();
							paramsForm.put("sid", me.getSessionId());
							paramsForm.put("srcFilePath", tmpFormDC.getFilePath());
							
							DCContext pdfFormDC = new DCContext(me, DCProfileManager.getDCProfile("com.evvalio.apps.kms", "tmp"), "com.evvalio.apps.kms","GV-" + UUIDGener.getUUID(),"FV-" + UUIDGener.getUUID(), formModel.getTitle() + ".pdf");
							paramsForm.put("pdfFilePath", pdfFormDC.getFilePath());
							
							//转换成pdf格式
							ResponseObject roFile2Pdf = SDK.getAppAPI().callASLP(appContext, aslp, paramsForm);
							// The PDF is attached only if conversion reports success. Otherwise
							// the card is published without it.
							if (roFile2Pdf.isOk()){
								//把pdf放入到知识卡片
								aslp = "aslp://com.evvalio.apps.kms/CreateFile";
								Map paramsFile = new HashMap();
								paramsFile.put("sid", me.getSessionId());
								paramsFile.put("cardId", cardId);
								paramsFile.put("dc", pdfFormDC);
								SDK.getAppAPI().callASLP(appContext, aslp, paramsFile);
							}
							
						} else if (json.getString("option").equals("url")){
							aslp = "aslp://com.evvalio.apps.kms/CreateFormLink";
							Map<String, Object> paramsForm = new HashMap();
							paramsForm.put("sid", me.getSessionId());
							paramsForm.put("cardId", cardId);
							JSONObject formJO = new JSONObject();
							formJO.put("processInstId", processInst.getId());
							formJO.put("taskInstId", historyTaskInstances.get(0).getId());
							formJO.put("formName", processInst.getTitle());
							paramsForm.put("formJSON", formJO.toString());
							paramsForm.put("createUser", createUser.getUID());
							SDK.getAppAPI().callASLP(appContext, aslp, paramsForm);
						} else if (json.getString("option").equals("attachment")){
							//附件在下方随BO表单一起入库
						}
						// Regardless of option, attachments from every form the creator may access
						// on this node are added. This covers the main BO and every row of each
						// sub-table bound to this process instance.
						Map<Integer, FormSetModel> formSets=UserTaskDefUtil.getAccessFormList(pd.getId(), userTaskModel.getId(), createUser);
						//得到所有可访问的BO表单
						for(FormSetModel formSet : formSets.values()){
							String formId=formSet.getFormId();
		
							FormItemModel mastFormItemModel=FormCache.getInstance().getMastFormItemModel(formId);
							BOModel boModel = BOCache.getInstance().getModel(mastFormItemModel.getBoModelId());// 主表模型
							BO bo = SDK.getBOAPI().query(boModel.getName()).detailByBindId(processInst.getId());
							for (BOItemModel boItemModel : boModel.getBoItems()) {
								boFilesToKMS(me, appContext, cardId, bo ,boItemModel);
							}
		
							List<FormItemModel> subFormItemList = getSubItemModelsByFromId(formId);
							for (FormItemModel subFormItemModel : subFormItemList) {
								BOModel subBoModel = BOCache.getInstance().getModel(subFormItemModel.getBoModelId());// 子表模型
								List<BO> subBoList = SDK.getBOAPI().query(subBoModel.getName()).bindId(processInst.getId()).list();
								for (BO subBo : subBoList) {
									for (BOItemModel boItemModel : subBoModel.getBoItems()) {
										boFilesToKMS(me, appContext, cardId, subBo, boItemModel);
									}
									fieldFormToKMS(me, appContext, cardId, subBoModel, subBo);
								}
							}
						}
						//执行完上面的处理，最后发布知识
						aslp = "aslp://com.evvalio.apps.kms/PublishKnwl";
						Map paramsPublish = new HashMap();
						paramsPublish.put("sid", me.getSessionId());
						JSONArray arr = new JSONArray();
						arr.add(cardId);
						paramsPublish.put("knwlIDArray", arr.toString());
						paramsPublish.put("dimensionIDArray", json.getString("dimensionIdJsonArray"));
						ro = SDK.getAppAPI().callASLP(appContext, aslp, paramsPublish);
						if (ro.isOk()){
							result += "节点 ["+userTaskModel.getName() + "] 入知识库库成功。";
						}
					}
					auditSubjectUID = "";
				}
			}
			return result;
		} catch (Exception e){
			e.printStackTrace();
			return "";
		}
	}
}
