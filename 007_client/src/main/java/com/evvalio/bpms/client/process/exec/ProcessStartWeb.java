/*
 * Starts process instances from the portal: it decides whether a definition can be started without
 * a dialog, renders the start dialog when it cannot, and creates and launches the instance when
 * the user submits or quick start applies. startProcessDialog calls startProcessAction directly on
 * the quick-start path, and getStartPageUrl uses the same quick-start test to choose between that
 * path and a URL for the prepare command. The private startProcessAction creates the instance,
 * runs the start event and adjusts task priorities. It then opens the form of a task owned by the
 * caller or shows an info page. In Ajax mode the results are URLs instead of HTML, with info and
 * error pages carried through getInfoPageUrl and rendered later by getInfoPage.
 */
package com.evvalio.bpms.client.process.exec;

import com.evvalio.bpms.bpmn.engine.ProcessAPIManager;
import com.evvalio.bpms.bpmn.engine.TaskAPIManager;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefVersionUtil;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionTrack;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.StartEventModel;
import com.evvalio.bpms.bpmn.engine.model.run.TaskInstanceModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.security.basic.PermAPIManager;
import com.evvalio.bpms.form.engine.FormAPIManager;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.util.OrgUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.APIErrorCode;
import com.evvalio.exception.AWSAPIException;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.exception.AWSQuotaException;
import com.evvalio.exception.BPMNError;
import com.evvalio.exception.ExceptionUtil;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcessStartWeb extends ActionWeb {
	/**
	 * Group id passed into the dialog template; it stays null when the one-argument constructor is
	 * used.
	 */
	private String _processGroupId;

	public ProcessStartWeb(UserContext me, String processGroupId) {
		super(me);
		setProcessGroupId(processGroupId);
	}

	public ProcessStartWeb(UserContext me) {
		super(me);
	}

	private String getProcessGroupId() {
		return _processGroupId;
	}

	private void setProcessGroupId(String _processGroupId) {
		this._processGroupId = _processGroupId;
	}

	/**
	 * True only when the definition's engine type is 0, checkProcessStartOfUser grants the caller
	 * start rights, and quick start survives the overrides below.
	 */
	private boolean getProcessQuickStartState(String processDefId) {
		ProcessDefinition processDef = ProcessDefCache.getInstance().getModel(processDefId);
		boolean processStartPermission = false;
		if ((processDef.getEngineType() == 0)
				&& (PermAPIManager.getInstance().checkProcessStartOfUser(getContext().getUID(), processDef.getVersionId()))) {
			processStartPermission = true;
		}
		boolean isMultiStart = processDef.getStartEvents().size() > 1;

		boolean isHavingMapping = UserMapCache.getMapListOfUser(getContext().getUID()).size() > 0;

		boolean isQuickStart = processDef.isQuickStart();
		boolean isTransferPriority = processDef.isTransferPriority();
		// The overrides form one else-if chain, so the first matching case alone decides. A user
		// with role mappings loses quick start only if the portal property
		// select.role.complete.task is "true" or the definition asks for role selection at start,
		// and then the multi-start and priority checks are never reached. Example: a mapped user,
		// property false, two start events and no role-select flag keeps the definition's own
		// quick-start setting.
		if (processDef.getEngineType() == 1) {
			isQuickStart = true;
		} else if (isHavingMapping) {
			if ((Boolean.parseBoolean(AWSPortalConf.getProperty("select.role.complete.task"))) || (processDef.isMapRoleSelectAtStart())) {
				isQuickStart = false;
			}
		} else if (isMultiStart) {
			isQuickStart = false;
		} else if (isTransferPriority) {
			isQuickStart = false;
		}
		if ((processStartPermission) && (isQuickStart)) {
			return true;
		}
		return false;
	}

	public String startProcessDialog(String processDefId) {
		return startProcessDialog(processDefId, false);
	}

	/**
	 * Builds the start dialog, or starts at once when getProcessQuickStartState allows it; with
	 * isAjax the quick-start result comes back in Ajax form. A missing definition throws rather
	 * than returning an error page.
	 */
	public String startProcessDialog(String processDefId, boolean isAjax) {
		ProcessDefinition processDef = ProcessDefCache.getInstance().getModel(processDefId);
		if (processDef == null) {
			throw new AWSIllegalArgumentException(new StringBuilder().append("流程定义不存在：").append(processDefId).toString(), "NULL");
		}
		boolean havingStartProcessPermission = SDK.getPermAPI().havingStartProcessPermission(getContext().getUID(), processDef.getVersionId());
		if (!havingStartProcessPermission) {
			return AlertWindow.getAuthorityMessagePage("暂时无法访问", "启动权限不够");
		}

		// Only start events without event definitions are offered; if every event has definitions,
		// the first start event is the single option. Example: events A (with a definition), B and
		// C give options B and C, with default B.
		StringBuilder startEventOptions = new StringBuilder();
		List<StartEventModel> startEventModels = new ArrayList();
		String defaultStartEventId = "";
		List<StartEventModel> tmpStartEventModels = processDef.getStartEvents();
		for (int i = 0; i < tmpStartEventModels.size(); i++) {
			StartEventModel startEventModel = tmpStartEventModels.get(i);
			if (startEventModel.getEventDefinitions().size() == 0) {
				// The default is the first plain event; if there is none, it falls back to the
				// first start event of any kind.
				if (UtilString.isEmpty(defaultStartEventId)) {
					defaultStartEventId = startEventModel.getId();
				}
				startEventModels.add(startEventModel);
			}
		}
		// Reads index 0, so a definition with no start events at all throws here.
		if (UtilString.isEmpty(defaultStartEventId)) {
			defaultStartEventId = tmpStartEventModels.get(0).getId();
		}
		if (startEventModels.size() == 0) {
			startEventModels.add(tmpStartEventModels.get(0));
		}
		for (int i = 0; i < startEventModels.size(); i++) {
			StartEventModel startEventModel = startEventModels.get(i);
			startEventOptions.append("<option value='").append(startEventModel.getId()).append("'>").append(startEventModel.getName())
					.append("</option>");
		}
		String createUserLocation = "";
		String path = new StringBuilder().append(getContext().getCompanyModel().getNameI18N()).append("//")
				.append(getContext().getDepartmentModel().getPathNameI18NOfCache()).toString();
		// With role mappings the location is an HTML select built by OrgUtil; otherwise it is the
		// company name and department path joined by "//".
		if (UserMapCache.getMapListOfUser(getContext().getUID()).size() > 0) {
			createUserLocation = new OrgUtil().getUserLocalSelect(getContext(), "createUserLocation", processDefId);
		} else {
			createUserLocation = path;
		}
		String defaultTitle = "";
		// The default title script runs only for quick-start definitions; the same condition hides
		// the title field further down.
		if ((UtilString.isNotEmpty(processDef.getDefaultInstanceTitle())) && (processDef.isQuickStart())) {
			defaultTitle = SDK.getRuleAPI().executeAtScript(processDef.getDefaultInstanceTitle(), getContext());
		}
		boolean isQuickStart = getProcessQuickStartState(processDefId);
		// The quick-start path drops any select, passes the plain path, the already-checked
		// permission and priority 1 to the private overload.
		if (isQuickStart) {
			createUserLocation = path;

			return startProcessAction(processDefId, defaultTitle, createUserLocation, defaultStartEventId, havingStartProcessPermission,
					isAjax, 1);
		}
		String js = "";
		if (processDef.isQuickStart()) {
			js = "<script>setTitle(frmMain);</script>";
		}
		String userTitle = "";
		String userRoles = "";
		// The location is split into title and roles only when "<br>" splits it into exactly two
		// parts; more parts leave both empty, and with no separator the whole value goes to
		// userRoles.
		if (UtilString.isEmpty(createUserLocation)) {
		} else if (createUserLocation.contains("<br>")) {
			String[] arr = createUserLocation.split("<br>");
			if (arr.length == 2) {
				userTitle = arr[0];
				userRoles = arr[1];
			}
		} else {
			userRoles = createUserLocation;
		}

		Map<String, Object> macroLibraries = new HashMap();
		macroLibraries.put("userTitle", userTitle);
		macroLibraries.put("userRoles", userRoles);
		macroLibraries.put("createUserLocation", createUserLocation);
		// The location row is shown only when the value contains a select element, that is when
		// the user must pick a role.
		macroLibraries.put("userLocationInfoDisplay", createUserLocation.contains("<select") ? "" : "display:none;");
		macroLibraries.put("sid", getContext().getSessionId());
		macroLibraries.put("isMobile", Boolean.valueOf(getContext().isMobileClient()));
		macroLibraries.put("processDefId", processDefId);
		macroLibraries.put("processGroupId", getProcessGroupId());
		macroLibraries.put("title", defaultTitle);
		macroLibraries.put("js", js);
		macroLibraries.put("page_title", ProcessDefVersionUtil.getProcessNameOfVersion(getContext().getLanguage(), processDef));
		macroLibraries.put("startEventOptions", startEventOptions.toString());
		// Hides the start-event chooser when there is just one option.
		macroLibraries.put("startEventDisplay", startEventModels.size() == 1 ? "display:none;" : "");
		macroLibraries.put("titleDisplay", (UtilString.isNotEmpty(processDef.getDefaultInstanceTitle())) && (processDef.isQuickStart()) ? "display:none;"
				: "");
		macroLibraries.put("isAjax", Boolean.valueOf(isAjax));
		macroLibraries.put("transferPriorityDisplay", processDef.isTransferPriority() ? "" : "display:none;");
		return HtmlPageTemplate.merge("_bpm.portal", "client.bpm.form.start.process.page.htm", macroLibraries);
	}

	/**
	 * Entry point for the submitted dialog. It checks the definition and that transferPriority is
	 * one of 0 to 3 before reading the start permission, so a missing definition or an
	 * out-of-range priority throws instead of returning a page.
	 */
	public String startProcessAction(String processDefId, String title, String createUserLocation, String startEventId, boolean isAjax,
			int transferPriority) {
		ProcessDefinition processDef = ProcessDefCache.getInstance().getModel(processDefId);
		if (processDef == null) {
			throw new AWSIllegalArgumentException(new StringBuilder().append("流程定义不存在：").append(processDefId).toString(), "NULL");
		}
		if ((transferPriority != 1) && (transferPriority != 0) && (transferPriority != 3) && (transferPriority != 2)) {
			throw new AWSIllegalArgumentException(new StringBuilder().append("任务优先级错误：").append(transferPriority).toString(), "FORMAT");
		}
		boolean havingStartProcessPermission = SDK.getPermAPI().havingStartProcessPermission(getContext().getUID(), processDef.getVersionId());

		return startProcessAction(processDefId, title, createUserLocation, startEventId, havingStartProcessPermission, isAjax, transferPriority);
	}

	/**
	 * Does the actual start. Failures after the permission check become an error page in the catch
	 * below, which also deletes a partly started instance.
	 */
	private String startProcessAction(String processDefId, String title, String createUserLocation, String startEventId,
			boolean havingStartProcessPermission, boolean isAjax, int transferPriority) {
		if (!havingStartProcessPermission) {
			return AlertWindow.getAuthorityMessagePage("暂时无法访问", "启动权限不够");
		}
		Map<String, Object> macroLibraries = null;
		String createUserDeptId = "";
		String createUserRoleId = "";
		// The location has the form "deptId|roleId" and is split at the first bar; without a bar
		// both ids stay empty. Example: "d1|r1|x" gives dept "d1" and role "r1|x".
		if ((createUserLocation != null) && (createUserLocation.indexOf("|") > -1)) {
			createUserDeptId = createUserLocation.substring(0, createUserLocation.indexOf("|"));
			createUserRoleId = createUserLocation.substring(createUserLocation.indexOf("|") + 1);
		}
		ProcessInstance processInst = null;
		try {
			ProcessDefinition processDef = ProcessDefCache.getInstance().getModel(processDefId);
			if (processDef == null) {
				return getErrorPage(new AWSObjectNotFindException(new StringBuilder().append("流程定义模型不存在：").append(processDefId).toString()),
						isAjax);
			}
			// An empty title is filled from the definition's title script for quick-start
			// definitions; a null title throws here and ends as an error page.
			if ((title.equals("")) && (processDef.isQuickStart()) && (!"".equals(processDef.getDefaultInstanceTitle()))) {
				title = SDK.getRuleAPI().executeAtScript(processDef.getDefaultInstanceTitle(), getContext());
			}
			// Engine type 1 creates the instance through createBOProcessInstance and opens its DW
			// form directly, with no start event or task handling.
			if (processDef.getEngineType() == 1) {
				// Without a default title script, the title becomes a fixed prefix, then "[", the
				// given title, "](", the current time as yyyy-MM-dd HH:mm:ss, and ")".
				if ("".equals(processDef.getDefaultInstanceTitle())) {
					Date date = new Date();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String time = sdf.format(date);
					title = new StringBuilder().append(title).append("](").append(time).append(")").toString();
					title = new StringBuilder().append("数据视图[").append(title).toString();
				}
				ProcessInstance processInstDW = ProcessAPIManager.getInstance().createBOProcessInstance(processDefId,
						getContext().getUID(), title);

				if (isAjax) {
					return SDK.getFormAPI().getDWFormURL("", getContext().getSessionId(), processInstDW.getId(), "", 0);
				}
				return SDK.getFormAPI().getDWFormMainPage(getContext(), processInstDW, 0);
			}

			// Assigned before start so that the catch can delete the instance if starting fails.
			processInst = ProcessAPIManager.getInstance().createProcessInstance(processDefId, null, getContext().getUID(), createUserDeptId,
					createUserRoleId, title, null, null);

			// start runs the chosen start event, and fetch returns its tracks; a track may carry
			// the task instances it created.
			List<ProcessExecutionTrack> tracks = SDK.getProcessAPI().start(processInst, startEventId).fetch();
			TaskInstance userTaskInst = null;
			String targetUserInfo = "";
			// When the definition allows a chosen priority, each userTask whose priority differs
			// gets it both in storage and on the in-memory model. A task targeted at the caller is
			// kept so its form can open. The break only leaves the current track's list: later
			// tracks are still scanned, and a later match replaces the kept task. Other targets
			// collect into a space-separated UID string such as "u1 u2 ".
			for (ProcessExecutionTrack track : tracks) {
				if (track.getObjectList() != null) {
					List<?> taskList = track.getObjectList();
					for (Object o : taskList) {
						if ((o instanceof TaskInstance)) {
							TaskInstance taskInst = (TaskInstance) o;
							if (taskInst.getActivityType().equals("userTask")) {
								if (processDef.isTransferPriority()) {
									if (transferPriority != taskInst.getPriority()) {
										TaskAPIManager.getInstance().setPriority(taskInst.getId(), transferPriority);
										TaskInstanceModel taskInstanceModel = (TaskInstanceModel) taskInst;
										taskInstanceModel.setPriority(transferPriority);
									}
								}
								if (taskInst.getTarget().equals(getContext().getUID())) {
									userTaskInst = taskInst;
									break;
								}
								targetUserInfo = new StringBuilder().append(targetUserInfo).append(taskInst.getTarget()).append(" ").toString();
							}
						}
					}
				}
			}
			// No task for the caller: the info page says either how long the finished instance
			// took or to whom tasks were sent.
			if (userTaskInst == null) {
				macroLibraries = new HashMap();
				macroLibraries.put("title", "流程已启动");
				macroLibraries.put("icon", "exec");
				if (processInst.isEnd()) {
					macroLibraries.put("msg", new StringBuilder().append("执行完毕，耗时(").append(processInst.getExecuteCostTime()).append("ms)")
							.toString());
				} else {
					String aliasNames = targetUserInfo.length() > 0 ? SDK.getORGAPI().getUserAliasNames(targetUserInfo) : "";
					// The Ajax message stays raw because getInfoPage escapes it when rendering;
					// for the HTML page it is escaped here.
					macroLibraries.put("msg", targetUserInfo.length() > 0 ? new StringBuilder().append("任务发送给(")
							.append(isAjax ? aliasNames : Html.escape(aliasNames)).append(")").toString() : "");
				}

				if (isAjax) {
					JSONObject info = new JSONObject(macroLibraries);

					return getInfoPageUrl(info);
				}
				return HtmlPageTemplate.merge("_bpm.portal", "client.bpm.form.start.process.info.htm", macroLibraries);
			}
			// The caller's own task opens at once, as a form URL for Ajax or as the form page.
			if (isAjax) {
				return SDK.getFormAPI().getFormURL("", getContext().getSessionId(), processInst.getId(), userTaskInst.getId(), 1, "", "", "");
			}
			return FormAPIManager.getInstance().getFormPage(getContext(), processInst, userTaskInst, 1, 1, true);
		} catch (Exception we) {
			we.printStackTrace();
			// Deletes the new instance; if deletion also fails, the original exception still
			// drives the error page.
			if (processInst != null) {
				try {
					ProcessAPIManager.getInstance().delete(processInst, getContext());
				} catch (Exception e) {
					e.printStackTrace();
					return getErrorPage(we, isAjax);
				}
			}
			return getErrorPage(we, isAjax);
		}
	}

	/**
	 * Maps an exception to an error code, icon and message, rendered as HTML or, for Ajax, as an
	 * info-page URL.
	 */
	private String getErrorPage(Throwable e, boolean isAjax) {
		String errorCode = null;
		// Unwraps one level of InvocationTargetException, so the exception thrown inside a
		// reflected call is the one classified.
		if ((e instanceof InvocationTargetException)) {
			e = ((InvocationTargetException) e).getTargetException();
		}
		String iconNow = "error";
		if ((e instanceof AWSAPIException)) {
			errorCode = ((AWSAPIException) e).getAPIErrorCode();
		} else if ((e instanceof BPMNError)) {
			errorCode = ((BPMNError) e).getAPIErrorCode();
			iconNow = "info";
		} else if ((e instanceof AWSException)) {
			errorCode = ((AWSException) e).getAPIErrorCode();
		} else if ((e instanceof AWSQuotaException)) {
			errorCode = ((AWSQuotaException) e).getAPIErrorCode();
		} else {
			errorCode = "500";
		}
		String msgTitle = "";
		// The title appears only when APIErrorCode has a title for the code, formatted as
		// "title(code)"; otherwise it stays empty.
		if (!UtilString.isEmpty(errorCode)) {
			String errorTitle = APIErrorCode.getTitle(errorCode);
			if (errorTitle != null) {
				msgTitle = new StringBuilder().append(errorTitle).append("(").append(errorCode).append(")").toString();
			}
		}
		Map<String, Object> macroLibraries = new HashMap();

		macroLibraries.put("title", msgTitle);
		macroLibraries.put("icon", iconNow);
		macroLibraries.put("msg", ExceptionUtil.getMessage(e));
		if (isAjax) {
			JSONObject info = new JSONObject(macroLibraries);

			return getInfoPageUrl(info);
		}
		return HtmlPageTemplate.merge("_bpm.portal", "client.bpm.form.start.process.info.htm", macroLibraries);
	}

	/**
	 * Packs the info fields as URL-encoded JSON into a URL for the
	 * CLIENT_BPM_WORKLIST_PROCESSINST_CREATE_AJAX_INFOPAGE command, whose page getInfoPage
	 * renders.
	 */
	private String getInfoPageUrl(JSONObject info) {
		String s = null;
		try {
			s = URLEncoder.encode(info.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return new StringBuilder().append("./w?sid=").append(getContext().getSessionId())
				.append("&cmd=CLIENT_BPM_WORKLIST_PROCESSINST_CREATE_AJAX_INFOPAGE&info=").append(s).toString();
	}

	/**
	 * Reverses getInfoPageUrl: decodes the info parameter, parses the JSON and HTML-escapes each
	 * field, keeping absent fields null.
	 */
	public String getInfoPage(String info) {
		try {
			info = URLDecoder.decode(info.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		JSONObject jsonObject = UtilSerialize.parseObject(info);

		String msgTitle = jsonObject.getString("title");
		String iconNow = jsonObject.getString("icon");
		String msg = jsonObject.getString("msg");
		Map<String, Object> macroLibraries = new HashMap();

		macroLibraries.put("title", msgTitle == null ? null : Html.escape(msgTitle));
		macroLibraries.put("icon", iconNow == null ? null : Html.escape(iconNow));
		macroLibraries.put("msg", msg == null ? null : Html.escape(msg));
		return HtmlPageTemplate.merge("_bpm.portal", "client.bpm.form.start.process.info.htm", macroLibraries);
	}

	/**
	 * Returns an error info URL when the definition is missing and the Ajax result of
	 * startProcessDialog when quick start is allowed. Otherwise it returns a URL for the prepare
	 * command carrying the definition's own group id rather than the field.
	 */
	public String getStartPageUrl(String processDefId) {
		ProcessDefinition processDef = ProcessDefCache.getInstance().getModel(processDefId);
		if (processDef == null) {
			return getErrorPage(new AWSObjectNotFindException(new StringBuilder().append("流程定义模型不存在：").append(processDefId).toString()), true);
		}

		String processGroupId = processDef.getProcessGroupId();
		boolean isQuickStart = getProcessQuickStartState(processDefId);
		String url = "";
		if (isQuickStart) {
			url = startProcessDialog(processDefId, true);
			return url;
		}
		url = new StringBuilder().append("./w?sid=").append(getContext().getSessionId())
				.append("&cmd=CLIENT_BPM_WORKLIST_PROCESSINST_CREATE_PREPARE&processGroupId=").append(processGroupId).append("&processDefId=")
				.append(processDefId).append("&isAjax=true").toString();
		return url;
	}
}
