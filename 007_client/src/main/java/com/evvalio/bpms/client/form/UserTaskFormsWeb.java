/*
 * Builds the HTML form page for a process or task form and answers the form page's JSON requests,
 * all for the one user context passed to the constructor. The public getFormPage overloads check
 * the ids, load the process and task instances, settle which task and open state to use, and hand
 * off to the private getFormPage. That method decides ownership, delegation and visit permission,
 * may record the task's read time, and has FormEngine render the page with a map of extend params.
 * The other methods handle checkout locks through CheckoutCache, favorite and unfavorite calls to
 * another app, a QR-code image of the mobile form URL, and finding a related form URL from a BO
 * item's component setting. Results come back as strings, mostly ResponseObject JSON.
 */
package com.evvalio.bpms.client.form;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.ProcessAPIManager;
import com.evvalio.bpms.bpmn.engine.TaskAPIManager;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.core.BehaviorController;
import com.evvalio.bpms.bpmn.engine.core.delegate.TaskBehaviorContext;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.HistoryTaskInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.cache.checkout.CheckoutCache;
import com.evvalio.bpms.commons.cache.checkout.model.CheckoutModel;
import com.evvalio.bpms.commons.log.sla.collection.core.SLATimeCollectionContext;
import com.evvalio.bpms.commons.log.sla.collection.core.collector.push.FormEnginePush;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.ac.AccessControlAPI;
import com.evvalio.bpms.commons.security.ac.cache.AccessControlCache;
import com.evvalio.bpms.commons.security.ac.model.AccessControlModel;
import com.evvalio.bpms.commons.security.ac.model.FormACCM;
import com.evvalio.bpms.commons.security.ac.model.ProcessACCM;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.engine.FormEngine;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.form.engine.buildform.toolbar.FormToolbar;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.SSOUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCUtil;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.exception.ExceptionUtil;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.BOQueryAPI;
import com.evvalio.sdk.local.api.HistoryTaskQueryAPI;
import com.evvalio.sdk.local.api.LogAPI;
import com.evvalio.sdk.local.api.TaskQueryAPI;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.ValueFilter;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps only the user context, so one instance serves one user; every method takes identity,
 * language, session id and client IP from it.
 */
public class UserTaskFormsWeb {

	private UserContext userContext;

	public UserTaskFormsWeb(UserContext me) {
		userContext = me;
	}

	private UserContext getUserContext() {
		return userContext;
	}

	/**
	 * 获得数据窗口表单页面
	 *
	 * @param processInstId
	 *            流程实例ID
	 * @param displayToolbar
	 *            是否显示工具栏
	 * @return
	 */
	public String getDWFormPage(String processInstId, boolean displayToolbar) {
		// Stays 0 unless the definition's engine type is 0, where the default task instance is
		// used and the state becomes 2.
		int openstate = 0;
		if (UtilString.isEmpty(processInstId)) {
			throw new AWSIllegalArgumentException("processInstId", "EMPT");
		}
		ProcessInstance processInst = ProcessAPIManager.getInstance().getInstance(processInstId);

		ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
		String taskInstId = "";
		TaskInstance taskInst = null;
		// Only for engine type 0 is a default task looked up through DataWindowUtil; for any other
		// engine type taskInstId stays empty and taskInst null, and the string-based getFormPage
		// settles the task itself.
		if (pd.getEngineType() == 0) {
			taskInst = DataWindowUtil.getDefaultTaskInstance(processInstId, this.getUserContext());
			openstate = 2;
			taskInstId = taskInst.getId();
		}

		StringBuilder sb = new StringBuilder();
		// Uses page 1 with an empty formDefId and boId; openState is non-null here, so it is used
		// as given unless getFormPage replaces it.
		sb.append(this.getFormPage(processInstId, taskInstId, openstate, 1, "", "", displayToolbar));

		// The script after the form HTML tells the parent window whether to show a security layer:
		// with the layer on, the toolbar's security option string goes inside the JavaScript
		// string literal and DWSecurityLayer is true; otherwise an empty string is passed and the
		// flag is false.
		if (pd.isSecurityLayer()) {
			FormToolbar toolbar = new FormToolbar(getUserContext(), processInst, taskInst, new UserTaskModel(), null);
			String ss = toolbar.getSecurityOption(getUserContext(), processInst, taskInst, openstate, pd);
			sb.append("<script>parent.insertSecurityLayer(\"").append(ss).append("\");var DWSecurityLayer = true;</script>");
		} else {
			sb.append("<script>parent.insertSecurityLayer(\"\");var DWSecurityLayer = false;</script>");
		}

		return sb.toString();
	}

	/**
	 * 获取流程实例中最后一个人工任务的任务实例ID
	 *
	 * @param processInstId
	 * @param extendParam
	 * @return
	 */
	public String getTaskInstId(String processInstId, String extendParam) {
		// Returns JSON with one key, taskInstId, which is empty unless the engine type is 0 and
		// getLastUserTaskInstId finds a user task. An empty id, a missing instance or a missing
		// definition throws instead of returning an error response.
		ResponseObject ro = ResponseObject.newOkResponse();
		String taskInstId = "";
		if (UtilString.isEmpty(processInstId)) {
			throw new AWSIllegalArgumentException("processInstId", "EMPT");
		}
		ProcessInstance processInst = ProcessAPIManager.getInstance().getInstance(processInstId);
		if (processInst == null) {
			throw new AWSObjectNotFindException(new StringBuilder(
					I18nRes.findValue("_bpm.platform", getUserContext().getLanguage(), "流程实例不存在。")).append("processInstId：").append(processInstId).toString());
		}
		ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
		if (pd == null) {
			throw new AWSObjectNotFindException(new StringBuilder(
					I18nRes.findValue("_bpm.platform", getUserContext().getLanguage(), "流程定义模型未找到。")).append("processDefId：").append(processInst.getProcessDefId()).toString());
		}
		if (pd.getEngineType() == 0) {
			TaskInstance lastUserTask = getLastUserTaskInstId(processInst);
			taskInstId = (lastUserTask != null ? lastUserTask.getId() : "");
		}
		ro.put("taskInstId", taskInstId);

		return ro.toString();
	}

	/**
	 * 获得流程表单页面
	 *
	 * @param processInstId
	 *            流程实例ID
	 * @param taskInstId
	 *            任务实例ID
	 * @param openState
	 *            打开状态，若此值为null则根据具体实例的状态决定
	 * @return
	 */
	public String getFormPage(String processInstId, String taskInstId, Integer openState, int currentPage, String formDefId, String boId, boolean displayToolbar,
			JSONObject extParamJO) {
		// Rejects an empty process id and a process instance that cannot be found, using a
		// localized message that has the id appended.
		if (UtilString.isEmpty(processInstId)) {
			throw new AWSIllegalArgumentException("processInstId", "EMPT");
		}
		ProcessInstance processInst = ProcessAPIManager.getInstance().getInstance(processInstId);
		if (processInst == null) {
			throw new AWSObjectNotFindException(new StringBuilder(
					I18nRes.findValue("_bpm.platform", getUserContext().getLanguage(), "流程实例不存在。")).append("processInstId：").append(processInstId).toString());
		}
		// A task that is not of activity type "userTask" is dropped, so the form is only opened
		// against a user task or against the one resolved below.
		TaskInstance taskInst = TaskAPIManager.getInstance().getInstance(taskInstId);
		if (taskInst != null && !taskInst.getActivityType().equals("userTask")) {
			taskInst = null;
		}
		ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
		if (pd == null) {
			throw new AWSObjectNotFindException(new StringBuilder(
					I18nRes.findValue("_bpm.platform", getUserContext().getLanguage(), "流程定义模型未找到。")).append("processDefId：").append(processInst.getProcessDefId()).toString());
		}
		// For engine type 0 with no usable task, the latest user task of the process is used and
		// openState is forced to 9, whatever the caller passed; if there is no such task it
		// throws. Otherwise a null openState falls back to the task's state, or to 0 without a
		// task. For example, null with a task in state 1 opens with 1.
		if (pd.getEngineType() == 0 && taskInst == null) {
			taskInst = getLastUserTaskInstId(processInst);
			taskInstId = taskInst != null ? taskInst.getId() : "";

			if (UtilString.isEmpty(taskInstId) || taskInst == null) {
				throw new AWSObjectNotFindException(new StringBuilder(
						I18nRes.findValue("_bpm.platform", getUserContext().getLanguage(), "任务实例不存在。")).append("taskInstId:").append(taskInstId).toString());
			}
			openState = 9;
		} else {
			if (openState == null) {
				openState = taskInst != null ? taskInst.getState() : 0;
			}
		}

		// openState is non-null on every path, so unboxing it in the int overload is safe; that
		// overload passes isInitTaskOpen as false.
		return getFormPage(processInst, taskInst, openState, currentPage, formDefId, boId, displayToolbar, extParamJO);
	}

	/**
	 * For an ended process, returns the history user task with the latest end time. For a running
	 * one, it returns the user task with the latest begin time and falls back to the most recently
	 * ended history task when none is active. Returns null when neither query finds anything.
	 */
	public TaskInstance getLastUserTaskInstId(ProcessInstance processInst) {
		TaskInstance taskInst = null;
		if (processInst.isEnd()) {
			List<HistoryTaskInstance> list = (((SDK.getHistoryTaskQueryAPI()
					.processInstId(processInst.getId())).userTask()).orderByEndTime()).desc().list();
			if ((list != null) && (!list.isEmpty())) {
				// A history entry is returned as a TaskInstance; the private getFormPage tells it
				// apart with instanceof HistoryTaskInstance before it tags read time.
				taskInst = (TaskInstance) list.get(0);
			}
		} else {
			List<TaskInstance> list = (((SDK.getTaskQueryAPI()
					.processInstId(processInst.getId())).userTask()).orderByBeginTime()).desc().list();
			if ((list != null) && (!list.isEmpty())) {
				taskInst = list.get(0);
			}
			if (taskInst == null) {
				List<HistoryTaskInstance> historyTasks = (((SDK.getHistoryTaskQueryAPI()
						.processInstId(processInst.getId())).userTask()).orderByEndTime()).desc().list();
				if ((historyTasks != null) && (!historyTasks.isEmpty())) {
					taskInst = (TaskInstance) historyTasks.get(0);
				}
			}
		}
		return taskInst;
	}

	/**
	 * Same as the overload with extParamJO, with no extra params.
	 */
	public String getFormPage(String processInstId, String taskInstId, Integer openState, int currentPage, String formDefId, String boId, boolean displayToolbar) {
		return getFormPage(processInstId, taskInstId, openState, currentPage, formDefId, boId, displayToolbar, null);
	}

	private String getFormPage(ProcessInstance processInst, TaskInstance taskInst, Integer openState, int currentPage, String formDefId, String boId, boolean displayToolbar,
			boolean isInitTaskOpen, JSONObject extParamJO) {
		// startTime is both the log correlation id and the base for the build time logged at the
		// end.
		long startTime = System.currentTimeMillis();
		String id = String.valueOf(startTime);
		LogAPI.getLogger("com.evvalio.form").info("\n\n$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");
		LogAPI.getLogger("com.evvalio.form").info("timestamp====" + id);
		LogAPI.getLogger("com.evvalio.form").info("processInst==" + processInst);
		LogAPI.getLogger("com.evvalio.form").info("taskInst=====" + taskInst);

		// The SLA timing context opened here is closed by formBuildingEnd only after the page is
		// built on the normal path.
		SLATimeCollectionContext context = FormEnginePush.getInstance().begin();
		UserContext userContext = getUserContext();
		// The process definition is read from the task context built here, not fetched again from
		// the cache.
		TaskBehaviorContext taskContext = BehaviorController.getInstance().initTaskContextFromValue(userContext, processInst, taskInst, null);
		ProcessDefinition pd = taskContext.getProcessDef();
		boolean tagReadTime = false;

		// Ownership compares the task's target with the current UID. Visit permission is only
		// asked for when the definition's access security type is non-zero and the user is neither
		// owner nor delegate.
		boolean isOwner = taskInst != null ? taskInst.getTarget().equals(userContext.getUID()) : false;
		boolean isDelegateTask = taskInst != null ? FormEngineHelper.getInstance().isDelegateTask(userContext, taskInst) : false;
		boolean isClaimTask = false;
		if (taskInst != null) {
			isClaimTask = TaskAPIManager.getInstance().isClaimTask(taskInst);
		}
		boolean isVisitorNormal = false;
		if ((pd.getAccessSecurityType() != 0) && (!isOwner) && (!isDelegateTask)) {
			isVisitorNormal = AccessControlAPI.getInstance().havingPermission(userContext, ProcessACCM.resourceType, String.valueOf(processInst.getProcessDefId()),
					ProcessACCM.VISIT.getType());
		}
		// Owners, delegates and permitted visitors may mark the read time; claim candidates may
		// not.
		if ((isOwner) || (isDelegateTask) || (isVisitorNormal)) {
			tagReadTime = true;
		}
		// For engine type 0, a user who is not owner, delegate, permitted visitor or claim
		// candidate always gets openState 2. A caller's 0, for example, is overridden, and 2 is
		// the value openRelateForm uses for "readState".
		if ((pd.getEngineType() == 0) && (!isOwner) && (!isDelegateTask) && (!isVisitorNormal) && (!isClaimTask)) {
			openState = new Integer(2);
		}
		boolean firstOpen = false;

		// Read time is recorded once: only for a live, non-history task of engine type 0 with no
		// read time yet, and only in state 1, 11, 2 or 9. Any other state leaves firstOpen false
		// and records nothing.
		if ((tagReadTime) && (taskInst != null) && (pd.getEngineType() == 0) && (!(taskInst instanceof HistoryTaskInstance)) && (taskInst.getReadTime() == null)) {
			if ((taskInst.getState() == 1) || (taskInst.getState() == 11)) {
				firstOpen = true;
				TaskAPIManager.getInstance().tagReadTime(taskInst, userContext);
			}
			if ((taskInst.getState() == 2) || (taskInst.getState() == 9)) {
				firstOpen = true;
				TaskAPIManager.getInstance().tagReadTime(taskInst, userContext);
			}
		}

		// formDefId and boId go to FormEngine as given; an empty formDefId is left for FormEngine
		// to handle.
		FormEngine reportWeb = new FormEngine(taskContext, formDefId, openState.intValue(), boId);

		// Extend params are filled in order: computed flags, then extParamJO entries, then request
		// parameters. Later puts overwrite earlier keys, so a request parameter named firstOpen
		// replaces the computed value.
		reportWeb.getContext().getExtendParams().put("isDisplayToolbar", displayToolbar);
		reportWeb.getContext().getExtendParams().put("firstOpen", firstOpen);
		reportWeb.getContext().getExtendParams().put("isInitTaskOpen", isInitTaskOpen);
		if (extParamJO != null) {
			for (Object key : extParamJO.keySet()) {
				reportWeb.getContext().getExtendParams().put(key.toString(), extParamJO.get(key));
			}
		}
		// Request parameters are only merged when a dispatcher context with an exchange is
		// present; outside a request this step is skipped.
		if ((DispatcherRequest.getContext() != null) && (DispatcherRequest.getContext().getExchange() != null)) {
			Map<String, String> parameters = DispatcherRequest.getContext().getExchange().getParameters();
			reportWeb.getContext().getExtendParams().putAll(parameters);
		}
		// The page number goes straight to FormEngine; the string overloads default it to nothing,
		// while getDWFormPage passes 1.
		String page = reportWeb.getFormPage(currentPage);
		FormEnginePush.getInstance().formBuildingEnd(context, taskInst);
		LogAPI.getLogger("com.evvalio.form").info("timestamp=====" + id + "==表单构建时间===" + (System.currentTimeMillis() - startTime));
		LogAPI.getLogger("com.evvalio.form").info("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$\n\n");
		return page;
	}

	/**
	 * Variant that sets isInitTaskOpen and passes no extra params.
	 */
	public String getFormPage(ProcessInstance processInst, TaskInstance taskInst, int openState, int currentPage, String formDefId, String boId, boolean displayToolbar,
			boolean isInitTaskOpen) {
		return getFormPage(processInst, taskInst, Integer.valueOf(openState), currentPage, formDefId, boId, displayToolbar, isInitTaskOpen, null);
	}

	/**
	 * Variant that takes extra params and always passes isInitTaskOpen false.
	 */
	public String getFormPage(ProcessInstance processInst, TaskInstance taskInst, int openState, int currentPage, String formDefId, String boId, boolean displayToolbar,
			JSONObject extParamJO) {
		return getFormPage(processInst, taskInst, Integer.valueOf(openState), currentPage, formDefId, boId, displayToolbar, false, extParamJO);
	}

	/**
	 * Variant with neither isInitTaskOpen nor extra params.
	 */
	public String getFormPage(ProcessInstance processInst, TaskInstance taskInst, int openState, int currentPage, String formDefId, String boId, boolean displayToolbar) {
		return getFormPage(processInst, taskInst, openState, currentPage, formDefId, boId, displayToolbar, null);
	}

	/**
	 * 获取表单信息，判断是否已被锁定，如果是则返回当前签出人姓名
	 * 
	 * @param formDefId
	 * @param processInstId
	 * @param userTaskDefId
	 * @return
	 */
	public String getFormPageCheckoutInfo(String formDefId, String processInstId, String userTaskDefId) {
		// Gives three outcomes. If the current user holds the checkout, a bare OK with no
		// checkoutJSON is returned. If another user holds it, checkoutJSON is built from that
		// checkout. If nobody holds it, checkoutJSON is an IDLE placeholder with an empty user.
		ResponseObject ro = ResponseObject.newOkResponse();
		FormModel formModel = FormCache.getInstance().getModel(formDefId);
		CheckoutModel selfModel = FormEngineHelper.getInstance().getFormPageSelfCheckOutState(userContext, formModel, processInstId, userTaskDefId);
		if (selfModel == null) {
			CheckoutModel othersModel = FormEngineHelper.getInstance().getFormPageOthersCheckOutState(userContext, formModel, processInstId, userTaskDefId);
			if (othersModel != null) {
				// The ValueFilter formats Timestamp values as datetime strings, or as an empty
				// string if formatting throws, and replaces the "user" value with names from the
				// ORG API. The result is serialized and parsed back into a JSONObject so it can be
				// put in the response.
				JSONObject jsonObj = JSONObject.parseObject(JSON.toJSONString(othersModel, new ValueFilter() {
					@Override
					public Object process(Object o, String key, Object value) {
						if ((value instanceof Timestamp)) {
							try {
								Timestamp timeStamp = (Timestamp) value;
								return UtilDate.datetimeFormat(timeStamp);
							} catch (Exception e) {
								return "";
							}
						} else {
							if ("user".equals(key)) {
								return SDK.getORGAPI().getUserNames(value.toString());
							}
						}
						return value;
					}
				}, new SerializerFeature[0]));

				ro.put("checkoutJSON", jsonObj);
				return ro.toString();
			}

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("user", "");
			jsonObject.put("state", "IDLE");
			ro.put("checkoutJSON", jsonObject);

			return ro.toString();
		}
		ro = ResponseObject.newOkResponse();

		return ro.toString();
	}

	/**
	 * 由当前用户签出表单
	 * 
	 * @param formDefId
	 * @param processInstId
	 * @param userTaskDefId
	 * @return
	 */
	public String getFormPageCheckoutRight(String formDefId, String processInstId, String userTaskDefId) {
		// Writes a CHECKOUT entry for the current user with no check for another holder, so it
		// overwrites whatever is stored under the same key.
		FormModel formModel = FormCache.getInstance().getModel(formDefId);
		CheckoutModel checkOutModel = new CheckoutModel();
		// The key is processInstId~userTaskDefId~formId, for example "p1~ut2~f3"; a null
		// processInstId becomes the text "null" through String.valueOf.
		checkOutModel.setId(new StringBuilder(String.valueOf(processInstId)).append("~").append(userTaskDefId).append("~").append(formModel.getId()).toString());
		checkOutModel.setAppId(formModel.getAppId());
		checkOutModel.setUser(userContext.getUID());
		checkOutModel.setIp(userContext.getClientIP());
		checkOutModel.setState("CHECKOUT");
		checkOutModel.setClientType(userContext.getDeviceType());
		checkOutModel.setTime(new Timestamp(System.currentTimeMillis()));
		CheckoutCache.putValue(checkOutModel.getId(), checkOutModel);
		return ResponseObject.newOkResponse().toString();
	}

	/**
	 * Needs the favorite app to be installed and active, and returns a localized error otherwise.
	 * It sends the four ids as one JSON string under "id", plus session id and title. The ASLP
	 * result becomes the response, with a success message when it is OK and an error on any
	 * exception.
	 */
	public String getFavoriteResult(String processInstId, String taskInstId, String formDefId, String lang, String title) {

		ResponseObject result = ResponseObject.newOkResponse();
		AppContext notificationApp = SDK.getAppAPI().getAppContext("com.evvalio.apps.favorite");
		if (notificationApp == null) {
			result.err(I18nRes.findValue("_bpm.portal", "请安装[我的收藏]应用"));
		} else if (!SDK.getAppAPI().isActive(notificationApp)) {
			result.err(I18nRes.findValue("_bpm.portal", "请启动[我的收藏]应用"));
		} else {

			AppContext sourceApp = SDK.getAppAPI().getAppContext("_bpm.platform");
			String aslp = "aslp://com.evvalio.apps.favorite/favorite";
			Map<String, Object> params = new HashMap<>();

			try {
				JSONObject obj = new JSONObject();
				obj.put("processInstId", processInstId);
				obj.put("taskInstId", taskInstId);
				obj.put("formDefId", formDefId);
				obj.put("lang", lang);
				params.put("sid", getUserContext().getSessionId());
				params.put("title", title);
				params.put("id", obj.toString());

				result = SDK.getAppAPI().callASLP(sourceApp, aslp, params);
				if (result.isOk()) {
					result.msg(I18nRes.findValue("_bpm.portal", "收藏成功"));
				}
			} catch (Exception e) {
				result.err(I18nRes.findValue("_bpm.portal", "收藏失败"));
			}
		}

		return result.toString();
	}

	/**
	 * Mirrors getFavoriteResult with the unfavorite endpoint, but sends only the "id" JSON;
	 * session id and title are not passed and the title argument is unused.
	 */
	public String getCancelFavoriteResult(String processInstId, String taskInstId, String formDefId, String lang, String title) {

		ResponseObject result = ResponseObject.newOkResponse();
		AppContext notificationApp = SDK.getAppAPI().getAppContext("com.evvalio.apps.favorite");
		if (notificationApp == null) {
			result.err(I18nRes.findValue("_bpm.portal", "请安装[我的收藏]应用"));
		} else if (!SDK.getAppAPI().isActive(notificationApp)) {
			result.err(I18nRes.findValue("_bpm.portal", "请启动[我的收藏]应用"));
		} else {

			AppContext sourceApp = SDK.getAppAPI().getAppContext("_bpm.platform");
			String aslp = "aslp://com.evvalio.apps.favorite/unfavorite";
			Map<String, Object> params = new HashMap<>();

			try {
				JSONObject obj = new JSONObject();
				obj.put("processInstId", processInstId);
				obj.put("taskInstId", taskInstId);
				obj.put("formDefId", formDefId);
				obj.put("lang", lang);
				params.put("id", obj.toString());

				result = SDK.getAppAPI().callASLP(sourceApp, aslp, params);
				if (result.isOk()) {
					result.msg(I18nRes.findValue("_bpm.portal", "取消收藏成功"));
				}
			} catch (Exception e) {
				result.err(I18nRes.findValue("_bpm.portal", "取消收藏失败"));
			}
		}

		return result.toString();
	}

	/**
	 * Registers a new mobile session for the current user and builds the mobile form URL with that
	 * session id. It encodes the URL as a 240x240 PNG QR code in a temp file, and returns an img
	 * tag pointing at the file's download URL together with the raw URL. Any exception becomes an
	 * error response carrying its message.
	 */
	public String getFormUrlQRCode(RequestParams params) {
		ResponseObject ro = ResponseObject.newOkResponse();
		try {
			params.get("appId");
			String processInstId = params.get("processInstId");
			String taskInstId = params.get("taskInstId");
			String formDefId = params.get("formDefId", "");
			String lang = params.get("lang");
			params.get("title");
			// Defaults: openState 0, empty formDefId and boId, and displayToolbar true.
			int openState = params.getInt("openState", 0);
			params.getInt("currentPage", 1);
			String boId = params.get("boId", "");
			SSOUtil ssoUtil = new SSOUtil();
			String sid = ssoUtil.registerClientSessionNoPassword(getUserContext().getUID(), lang, getUserContext().getClientIP(), "mobile");
			UserContext userContext = UserContext.fromSessionId(sid);
			boolean isDisplayToolbar = params.getBoolean("displayToolbar", true);
			String formURL = SDK.getFormAPI().getFormURL(AWSPortalConf.getMobileUrl(), sid, processInstId, taskInstId, openState, formDefId, boId, lang, isDisplayToolbar);
			String format = "png";
			// The image is named after the task id, for example "t1.png"; the temp file context is
			// keyed by process and task id.
			String fileName = taskInstId + "." + format;

			DCContext dcContext = DCUtil.getInstance().createTempFileContext("_bpm.platform", processInstId, taskInstId, format);
			dcContext.setSession(userContext);
			dcContext.setFileName(fileName);

			File outputFile = new File(dcContext.getFilePath());
			int size = 240;
			Hashtable<EncodeHintType, String> hints = new Hashtable<>();
			// The UTF-8 hint makes ZXing encode the URL's characters as UTF-8 in the QR payload.
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			BitMatrix bitMatrix = new MultiFormatWriter().encode(formURL, BarcodeFormat.QR_CODE, size, size, hints);
			MatrixToImageWriter.writeToFile(bitMatrix, format, outputFile);

			ro.put("html", new StringBuilder("<img src=\"").append(dcContext.getDownloadURL()).append("\"/>").toString());
			ro.put("mobileUrl", formURL);
		} catch (Exception e) {
			ro = ResponseObject.newErrResponse();
			ro.err(ExceptionUtil.getMessage(e));
			return ro.toString();
		}
		return ro.toString();
	}

	public String openRelateForm(String boDefId, String boItemDefId, String value, String formDefId, boolean isSplit) {
		ResponseObject rs = ResponseObject.newOkResponse();
		// An empty boDefId, or an item setting without boUrlFormData, returns a bare OK with no
		// url.
		if (!UtilString.isEmpty(boDefId)) {
			BOItemModel boItemModel = BOCache.getInstance().getBOItemModel(boDefId, boItemDefId);
			String componentSetting = boItemModel.getComponentSetting();
			JSONObject settingJson = JSONObject.parseObject(componentSetting);
			// boUrlFormData is a JSON string nested inside the componentSetting JSON and is parsed
			// a second time.
			if (settingJson.containsKey("boUrlFormData")) {
				JSONObject configJson = JSONObject.parseObject(settingJson.getString("boUrlFormData"));
				String hrefSelVal = configJson.getString("hrefSelVal");
				// mainForm and subForm search BO data for a matching record, setUrl evaluates a
				// configured URL, and any other value produces no url but still echoes
				// winPosition.
				if (("mainForm".equals(hrefSelVal)) || ("subForm".equals(hrefSelVal))) {
					String relateFieldVal = configJson.getString("relateFieldVal");
					String relateFieldId = relateFieldVal;
					String relateBoDefId = "";
					// For subForm, relateFieldVal has the form "field|boName", so "ORDER_NO|ITEMS"
					// matches field ORDER_NO only in grids whose BO model name is ITEMS. Without a
					// pipe, relateBoDefId stays empty and no grid passes the name check. For
					// mainForm the whole value is the field.
					if ("subForm".equals(hrefSelVal)) {
						String[] relateFieldArr = relateFieldVal.split("\\|");
						relateFieldId = relateFieldArr[0];
						if (relateFieldArr.length > 1) {
							relateBoDefId = relateFieldArr[1];
						}
					}

					String stateVal = configJson.getString("stateVal");
					FormModel fModel = FormCache.getInstance().getModel(formDefId);
					List<FormItemModel> fList = fModel.getFormItems();
					// "readState" maps to 2 and "editState" to 0; any other stateVal leaves null,
					// to be filled per engine type or from the task.
					Integer openState = null;
					if ("readState".equals(stateVal)) {
						openState = 2;
					} else if ("editState".equals(stateVal)) {
						openState = 0;
					}
					String url = "";
					boolean getTarget = false;
					// mainForm looks only at non-grid items and subForm only at grid items; the
					// first item that yields a target ends the search.
					for (FormItemModel item : fList) {
						if (("mainForm".equals(hrefSelVal)) && (item.isGrid())) {
							continue;
						}
						if (("subForm".equals(hrefSelVal)) && (!item.isGrid())) {
							continue;
						}
						BOModel boModel = BOCache.getInstance().getModel(item.getBoModelId());
						if (("subForm".equals(hrefSelVal)) && (!relateBoDefId.equals(boModel.getName()))) {
							continue;
						}
						// An exact-match query runs first; only when it finds nothing and isSplit
						// is set is a LIKE "%value%" query used, so value "A1" would match a
						// stored "A1,B2".
						List<BO> boList = SDK.getBOAPI().query(boModel.getName()).addQuery(new StringBuilder(String.valueOf(relateFieldId)).append("=")
								.toString(), value).list();
						if ((boList.size() == 0) && (isSplit)) {
							boList = (SDK.getBOAPI().query(boModel.getName())
									.addQuery(new StringBuilder(String.valueOf(relateFieldId)).append(" LIKE ").toString(), new StringBuilder("%").append(value).append("%").toString()))
											.list();
						}
						// Each BO's bindId is taken as a process instance id; BOs with no such
						// instance are skipped.
						for (BO bo : boList) {
							String processInstId = bo.getBindId();
							ProcessInstance processInstance = ProcessAPIManager.getInstance().getInstance(processInstId);
							if (processInstance == null) {
								continue;
							}
							ProcessDefinition model = ProcessDefCache.getInstance().getModel(processInstance.getProcessDefId());
							boolean hasAuthor = true;
							// With no access-control entries for the form, access is allowed;
							// otherwise the user's visit permission on those entries decides.
							Iterator<AccessControlModel> acIterator = AccessControlCache.getACList(FormACCM.resourceType, formDefId);
							if (acIterator.hasNext()) {
								hasAuthor = AccessControlAPI.getInstance().havingPermission(getUserContext().getUID(), acIterator, FormACCM.VISIT.getType());
							}
							// For engine type 1, openState defaults to 1 and keeps that value for
							// later BOs. mainForm gets a form URL from the form API and subForm
							// gets a grid-row command URL; without permission, url becomes
							// "noauthor".
							if (model.getEngineType() == 1) {
								if (hasAuthor) {
									if (openState == null) {
										openState = 1;
									}
									if (!"subForm".equals(hrefSelVal)) {
										url = SDK.getFormAPI().getDWFormURL("", getUserContext().getSessionId(), processInstId, formDefId, openState.intValue());
									} else {
										url = new StringBuilder("./w?sid=").append(getUserContext().getSessionId())
												.append("&cmd=CLIENT_BPM_FORM_PAGE_S_COMMONGRID_OPEN_ROWDATA&processInstId=").append(processInstId).append("&openState=")
												.append(openState).append("&currentPage=1&formItemDefId=").append(item.getId()).append("&rowBoId=").append(bo.getId())
												.append("&openByBOUrl=true").toString();
									}
									getTarget = true;
									continue;
								}
								url = "noauthor";
								continue;
							}
							String targetTaskInstId = "";
							// Other engine types take the first task of a union history query
							// ordered by begin time. With "commonState", openState is 2 for a
							// history task and the task's own state otherwise.
							List<HistoryTaskInstance> taskInstList = SDK.getHistoryTaskQueryAPI().supportUnion().processInstId(processInstId).orderByBeginTime().list();
							if (taskInstList.size() > 0) {
								TaskInstance inst = (TaskInstance) taskInstList.get(0);
								if ("commonState".equals(stateVal)) {
									if (((TaskInstance) taskInstList.get(0)).isHistoryTask()) {
										openState = 2;
									} else {
										openState = Integer.valueOf(inst.getState());
									}
								}
								targetTaskInstId = inst.getId();
							}
							// A URL is only built once openState is known. subForm uses the
							// grid-row command with the task id, while mainForm takes its URL from
							// the form API for the engine type.
							if (openState != null) {
								if (hasAuthor) {
									if (!"".equals(targetTaskInstId)) {
										url = new StringBuilder("./w?sid=").append(getUserContext().getSessionId())
												.append("&cmd=CLIENT_BPM_FORM_PAGE_S_COMMONGRID_OPEN_ROWDATA&processInstId=").append(processInstId).append("&taskInstId=")
												.append(targetTaskInstId).append("&openState=").append(openState).append("&currentPage=1&formItemDefId=").append(item.getId())
												.append("&rowBoId=").append(bo.getId()).append("&openByBOUrl=true").toString();
									}
								} else {
									url = "noauthor";
								}
								if (!"subForm".equals(hrefSelVal)) {
									if (!hasAuthor) {
										formDefId = "";
									}
									if (model.getEngineType() == 0) {
										url = SDK.getFormAPI().getFormURL("", getUserContext().getSessionId(), processInstId, targetTaskInstId, openState.intValue(), "", bo.getId(),
												getUserContext().getLanguage());
									} else if (model.getEngineType() == 1) {
										url = SDK.getFormAPI().getDWFormURL("", getUserContext().getSessionId(), processInstId, formDefId, openState.intValue());
									}
								}
								getTarget = true;
							}
							if (getTarget) {
								break;
							}
						}
						if (getTarget) {
							break;
						}
					}
					// "noauthor" is a non-empty value, so it is returned as the url for the client
					// to act on.
					if (!"".equals(url)) {
						rs.put("url", url);
					}
				} else if ("setUrl".equals(hrefSelVal)) {
					// urlVal is run through the rule API's executeAtScript with the user context,
					// and the result is returned unchanged.
					String url = configJson.getString("urlVal");
					url = SDK.getRuleAPI().executeAtScript(url, getUserContext());
					rs.put("url", url);
				}
				// Whenever boUrlFormData exists, hrefSelVal and winPosition are echoed;
				// "sideBarWin" also adds the localized bar title and the bar width as configured.
				String winPosition = configJson.getString("winPosition");
				if ("sideBarWin".equals(winPosition)) {
					String barTitle = configJson.getString("barTitle");
					String barWidth = configJson.getString("barWidth");
					rs.put("barTitle", I18nRes.findValue("_bpm.platform", barTitle));
					rs.put("barWidth", barWidth);
				}
				rs.put("hrefSelVal", hrefSelVal);
				rs.put("winPosition", winPosition);
			}
		}
		return rs.toString();
	}
}
