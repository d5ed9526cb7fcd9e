/*
 * Serves the process designer's version screens: publishing a version, deleting one, listing all
 * versions of a process as JSON rows, and rendering the version-list page. Methods read
 * definitions from ProcessDefCache and delegate changes to ProcessDefUtil, turning its integer
 * result codes into localized messages or a ResponseObject returned as a string. When the _bpm.coe
 * property IS_PAL_MANAGE is on, the listing and the page also consult the PAL repository, which
 * can limit the listed versions or the update right. Text placed into the row HTML goes through
 * the two private escaping helpers.
 */
package com.evvalio.bpms.bpmn.modeler.designer;

import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefVersionUtil;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.coe.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.exception.BPMNDefException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcessVersionWeb extends ActionWeb {
	public ProcessVersionWeb(UserContext me) {
		super(me);
	}

	/**
	 * 发布流程版本
	 * @param processDefId
	 * @return
	 */
	public String publishProcessVersion(String processDefId) {
		try {
			String mes = "";
			// Result code 1 means published and -1 means not published; any other value is
			// reported as a failure. Exceptions are not rethrown: their message is returned in
			// place of a result text.
			int result = ProcessDefUtil.publishProcessVersion(getContext(), processDefId);
			if (result == -1) {
				mes = I18nRes.findValue("_bpm.platform", "未成功发布该流程");
			} else if (result == 1) {
				mes = I18nRes.findValue("_bpm.platform", "流程发布成功");
			} else {
				mes = I18nRes.findValue("_bpm.platform", "流程发布失败");
			}
			return mes;
		} catch (BPMNDefException e) {
			e.printStackTrace();
			return e.getMessage();
		} catch (Exception ex) {
			ex.printStackTrace();
			return ex.getMessage();
		}

	}

	/**
	 * APP 删除版本流程
	 * @param appId
	 * @param processDefId
	 * @param currentProcessDefId
	 * @return
	 */
	public String removeVersionProcess(String appId, String processDefId, String currentProcessDefId) {
		StringBuilder error = new StringBuilder();
		ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processDefId);
		List list = ProcessDefCache.getInstance().getActiveDefsOfVersion(appId, pd.getVersionId());
		ResponseObject ro = ResponseObject.newOkResponse();
		// A definition whose id equals its version id is the first version; it may only be removed
		// when it is the sole active definition of that version group.
		if ((pd.getId().equals(pd.getVersionId())) && (list.size() > 1)) {
			ro = ResponseObject
					.newErrResponse(I18nRes.findValue("_bpm.platform", "第一个版本不允许删除") + "！");
			return ro.toString();
		}
		// -3 means the process does not exist and -2 that history data blocks the removal; both
		// mark the response as an error with result "error".
		int removeResult = ProcessDefUtil.removeProcessVersion(appId, processDefId);
		if (removeResult == -3) {
			error.append(I18nRes.findValue("_bpm.platform", "该流程不存在"));
			ro.err(error.toString());
			ro.put("result", "error");
		} else {
			if (removeResult == -2) {
				error.append(I18nRes.findValue("_bpm.platform", "流程") + "[").append(pd.getName())
						.append("]" + I18nRes.findValue("_bpm.platform", "已经存在历史数据不能执行删除操作若必须删除请首先将与该流程相关的数据清空"));
				ro.err(error.toString());
				ro.put("result", "error");
			}
		}
		// On success, when a version other than the one open in the designer was removed, the
		// response data describes the open definition by id, version id, status and number; if the
		// open one itself was removed, the response is a plain OK without data.
		if ((removeResult == 1) && (!processDefId.equals(currentProcessDefId))) {
			ProcessDefinition currentpd = ProcessDefCache.getInstance()
					.getModel(currentProcessDefId);
			Map<String, Object> map = new HashMap();
			map.put("result", "success");
			map.put("processDefId", currentProcessDefId);
			map.put("processDefVersionId", currentpd.getVersionId());
			map.put("versionStatus", Integer.valueOf(currentpd.getVersionStatus()));
			map.put("version", Integer.valueOf(currentpd.getVersionNo()));
			ro.setData(map);
		}
		return ro.toString();
	}

	/**
	 * 获取流程的多版本信息
	 * @return
	 */
	public String getProcessDefVersionJSON(String appId, String processDefId) {
		ResponseObject ro = ResponseObject.newOkResponse().msg("");
		JSONArray rows = new JSONArray();
		List<ProcessDefinition> versionList = ProcessDefCache.getInstance().getListOfProcessVersion(appId, processDefId);

		// Sorting newest first makes index 0 the latest version, whose version id is used for the
		// PAL lookup below.
		ProcessDefCache.getInstance().sortByCreateTimeDesc(versionList);
		ro.put("curPage",Integer.valueOf(1));
		// totalRecords counts every version in the list, including ones later skipped by the PAL
		// filter, and curPage is always 1.
		ro.put("totalRecords", Integer.valueOf(versionList.size()));
		if ((versionList != null) && (versionList.size() > 0)) {
			boolean editProcess = SDK.getAppAPI().getPropertyBooleanValue("_bpm.coe", "IS_PAL_MANAGE", false);
			String sessionScope = "A";
			if (DispatcherRequest.getUserContext() != null) {
				sessionScope = DispatcherRequest.getUserContext().getSessionScope();
			}
			//客户能否编辑
			if ("C".equals(sessionScope)) {
				editProcess = false;
			}
			List<String> relateProcess = null;
			if (editProcess) {
				String versionId = versionList.get(0).getVersionId();
				// relateProcess is non-null only in PAL mode, where it holds the definition ids
				// used as a whitelist in the loop below.
				relateProcess = PALRepositoryQueryAPIManager.getInstance().getShowBpmProcessList(versionId);
			}
			for (ProcessDefinition processDefinition : versionList) {
				JSONObject element = new JSONObject();
				if (processDefinition == null) {
					continue;
				}
				// In PAL mode an empty whitelist stops the loop so no rows are returned, and a
				// version whose id is not listed is skipped.
				if (relateProcess != null) {
					if (relateProcess.size() == 0) {
						break;
					}
					boolean isShow = false;
					for (String proDefId : relateProcess) {
						if (proDefId.equals(processDefinition.getId())) {
							isShow = true;
							break;
						}
					}
					if (!isShow) {
						continue;
					}
				}
				String versionStatus = "";
				String color = "blue";
				int versionState = processDefinition.getVersionStatus();

				// Status -1 is shown in red, 1 in green, and 0 or any other value in blue; a
				// status outside -1..1 also leaves the label text empty.
				if (versionState == -1) {
					versionStatus = ProcessDefVersionUtil.getVersionName(-1);
					color = "red";
				} else if (versionState == 0) {
					versionStatus = ProcessDefVersionUtil.getVersionName(0);

				} else if (versionState == 1) {
					versionStatus = ProcessDefVersionUtil.getVersionName(1);
					color = "green";
				}

				String releaseTime = processDefinition.getReleaseTime() != null ? UtilDate
						.datetimeFormat(processDefinition.getReleaseTime()) : "";

				String newVersionStatus = "<b><font  color='" + color + "'>"
						+ I18nRes.findValue("_bpm.platform", versionStatus) + "</font></b>";

				String id = processDefinition.getId();
				// For example, version 3 of a non-first definition gives "v3.0" followed by a
				// hidden input whose value is "false".
				String version = "v" + processDefinition.getVersionNo() + ".0"
						+ "<input type=\"hidden\" id=\"firstVersion\" value=\""
						+ processDefinition.getId().equals(processDefinition.getVersionId()) + "\"/>";
				// Values inside onclick are JS-escaped first, then HTML-escaped, because the
				// browser decodes the attribute as HTML before running the script. Example: O'Neil
				// becomes O\'Neil, then O\&#39;Neil, which decodes back to a valid JS string. The
				// link text itself only needs HTML escaping.
				String processName = "<a style='text-decoration:none' href='#' onclick=\"openProcess('"
						+ escapeHtml(escapeJs(processDefinition.getId())) + "','"
						+ escapeHtml(escapeJs(processDefinition.getName() + " v" + processDefinition.getVersionNo()
								+ ".0(" + versionStatus + ")")) + "','iconBMWF','"
						+ escapeHtml(escapeJs(processDefinition.getAppId())) + "'); return false;\">"
						+ escapeHtml(processDefinition.getName()) + "</a>";
				element.put("version", version);
				element.put("versionNo",Integer.valueOf(processDefinition.getVersionNo()));
				element.put("processName", processName);
				element.put("releaseTime", releaseTime);
				element.put("newVersionStatus", newVersionStatus);
				element.put("ID", id);
				// isFirst carries the same test as the hidden firstVersion input, but as a boolean
				// field.
				element.put("isFirst", Boolean.valueOf(processDefinition.getId().equals(processDefinition.getVersionId())));
				element.put("versionStatus", Integer.valueOf(processDefinition.getVersionStatus()));
				rows.add(element);
			}
		}
		ro.put("data", rows);

		return ro.toString();
	}

	/**
	 * A null input is rendered as the text "null". Each character is examined once, so an existing
	 * "&amp;" becomes "&amp;amp;".
	 */
	private static String escapeHtml(String s) {
		String value = String.valueOf(s);
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Escapes for a quoted JS string literal: backslash and both quote kinds get a backslash, line
	 * breaks become \n and \r, and < and > become \x3c and \x3e, so the output holds no raw angle
	 * brackets. A null input yields the text "null"; other control characters pass through
	 * unchanged.
	 */
	private static String escapeJs(String s) {
		String value = String.valueOf(s);
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '<': sb.append("\\x3c"); break;
			case '>': sb.append("\\x3e"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 获取流程版本信息列表
	 * @param processDefId
	 * @param appId
	 * @return
	 */
	public String getProcessDefVersionListWeb(String processDefId, String appId) {
		ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processDefId);
		Map<String, Object> macroLibraries = new HashMap();
		macroLibraries.put("sessionId", super.getContext().getSessionId());
		macroLibraries.put("sid", super.getSIDFlag());
		macroLibraries.put("processDefId", processDefId);
		boolean editProcess = SDK.getAppAPI().getPropertyBooleanValue("_bpm.coe", "IS_PAL_MANAGE", false);
		boolean PALProcessUpdate = true;
		// PALProcessUpdate stays true unless PAL management is on and the definition exists, in
		// which case the repository decides for its version id.
		if (editProcess && pd != null) {
			List versionIds = new ArrayList();
			versionIds.add(pd.getVersionId());
			PALProcessUpdate = PALRepositoryQueryAPIManager.getInstance().BpmUpdateGroup(versionIds);
		}
		JSONArray defGroupNames = new JSONArray();
		JSONArray defGroupIds = new JSONArray();
		if (pd != null) {
			Map<String, String> groups = ProcessDefCache.getInstance().getGroups(pd.getAppId());

			// isAccess is reset for each group so a group is added at most once even when several
			// of its definitions match; defGroupIds and defGroupNames stay in step as parallel
			// arrays.
			boolean isAccess = false;

			for (String groupId : groups.keySet()) {
				String processGroupName = groups.get(groupId);

				isAccess = false;

				List<ProcessDefinition> groupDefs = ProcessDefCache.getInstance().getListOfGroupId(pd.getAppId(),
						groupId);

				for (int i = 0; i < groupDefs.size(); i++) {
					ProcessDefinition model = groupDefs.get(new Integer(i));
					// A definition qualifies when its engine type is not 1, it is not closed, its
					// category equals the current definition's, and the user is "admin" or an
					// administrator of that definition.
					if ((model.getEngineType() != 1) && (!model.isClosed())
							&& (model.getCategoryName() != null && model.getCategoryName().equals(pd.getCategoryName()))) {
						if ((getContext().getUID().equals("admin"))
								|| (ProcessDefUtil.isProcessDefAdminitrator(model, getContext().getUID()))) {
							if (!isAccess) {
								isAccess = true;
								defGroupIds.add(groupId);
								defGroupNames.add(processGroupName);
							}
						}
					}
				}
			}
		}
		macroLibraries.put("PALProcessUpdate", Boolean.valueOf(PALProcessUpdate));
		// isDevelopApp is checked against the appId argument, while the groups above come from the
		// definition's own app id.
		macroLibraries.put("isDevelopApp", Boolean.valueOf(AMCAPIManager.isDevelopApp(appId, getContext().getUID())));

		// Both arrays reach the template as JSON text; when the definition is not cached they are
		// "[]".
		macroLibraries.put("defGroupName", defGroupNames.toString());
		macroLibraries.put("defGroupIds", defGroupIds.toString());

		return HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.process.version.htm", macroLibraries);
	}
}
