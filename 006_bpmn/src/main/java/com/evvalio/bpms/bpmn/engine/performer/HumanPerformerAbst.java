/*
 * Base for performer rules, giving them shared work: building the choice page from the performers
 * a rule computes, running @-formulas, finding the task and department a rule starts from, and
 * expanding department or company ranges into performer ids. getPage calls the subclass's
 * getHumanPerformer and parses the result through HumanPerformerHelper. The range methods return
 * space-separated ids, either plain uids or uid<departmentId|roleId> strings from modelStr, which
 * is the form HumanPerformerUserModel reads back. The class keeps no state.
 */
package com.evvalio.bpms.bpmn.engine.performer;

import com.evvalio.bpms.bpmn.engine.cache.util.UserTaskPropertiesActorUtil;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.cache.VDeptCache;
import com.evvalio.bpms.org.cache.VUserCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.model.VDeptModel;
import com.evvalio.bpms.org.model.VUserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 参与者规则的基类：参与者选择页面及规则共用的计算
 */
public abstract class HumanPerformerAbst implements HumanPerformerInterface {

	/**
	 * The page on which the sender chooses the performers of the next user task among those the
	 * rule gives. Performers of an earlier run of the task ("historyPerformer" of the route
	 * params) are checked. The page sends the choice with CLIENT_BPM_TASK_TRANSACT_COMPLETE_TASK.
	 */
	public String getPage(UserContext user, boolean isBranch, ProcessInstance processInst, TaskInstance taskInst, UserTaskModel userTaskDefModel, JSONObject routeParams) {
		// The rule's raw answer comes first; the helper then drops invalid and duplicate ids and,
		// when the route settings say so, the sender.
		String performers = getHumanPerformer(user, processInst, taskInst, userTaskDefModel, routeParams);
		List<HumanPerformerUserModel> candidates = HumanPerformerHelper.getHumanPerformerUserModelList(user.getUID(), performers, routeParams);
		Set<String> checked = new LinkedHashSet<String>();
		// historyPerformer may be a JSON array or a space-separated string; both become a set of
		// ids to pre-check. A candidate is checked when either its full performer id or its bare
		// uid is in that set.
		Object history = routeParams.get("historyPerformer");
		if (history instanceof Collection) {
			for (Object o : (Collection<?>) history) {
				checked.add(String.valueOf(o));
			}
		} else if (history != null) {
			for (String s : history.toString().trim().split("\\s+")) {
				checked.add(s);
			}
		}
		// Multiple selection stays on unless the key is present and false, so settings without the
		// key give checkboxes and false gives radio buttons.
		boolean multiSelect = !routeParams.containsKey(UserTaskPropertiesActorUtil.KEY_multiSelect) || routeParams.getBooleanValue(UserTaskPropertiesActorUtil.KEY_multiSelect);
		StringBuilder list = new StringBuilder();
		for (HumanPerformerUserModel p : candidates) {
			UserModel u = p.getUserModel();
			DepartmentModel dept = DepartmentCache.getModel(p.getDepartmentId());
			// Each candidate becomes one list item whose value is its escaped full performer id,
			// so a mapped performer posts back as uid<dept|role>. The department shown is the one
			// the performer acts in, and it is left out when the cache has no such department.
			list.append("<li><label><input type='").append(multiSelect ? "checkbox" : "radio").append("' name='participant' value='").append(Html.escape(p.toID())).append("'")
					.append(checked.contains(p.toID()) || checked.contains(p.getUID()) ? " checked" : "").append("/> ")
					.append(Html.escape(u.getUserName())).append(dept == null ? "" : " (" + Html.escape(dept.getName()) + ")").append("</label></li>\n");
		}
		// processInst and taskInst may be null, for example when there is no task yet, and then
		// the template gets empty ids and an empty title.
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", user.getSessionId());
		macroLibraries.put("processInstId", processInst == null ? "" : processInst.getId());
		macroLibraries.put("taskInstId", taskInst == null ? "" : taskInst.getId());
		macroLibraries.put("activityDefId", userTaskDefModel.getId());
		macroLibraries.put("activityName", Html.escape(userTaskDefModel.getName()));
		macroLibraries.put("title", processInst == null ? "" : Html.escape(processInst.getTitle()));
		macroLibraries.put("isBranch", isBranch ? "1" : "0");
		macroLibraries.put("multiSelect", multiSelect ? "true" : "false");
		macroLibraries.put("performerSize", candidates.size());
		macroLibraries.put("performerList", list.toString());
		// The not-found message is filled in only when the candidate list is empty; otherwise the
		// template gets an empty string.
		macroLibraries.put("noPerformer", candidates.isEmpty() ? I18nRes.findValue("_bpm.portal", "没有符合条件的参与者") : "");
		return HtmlPageTemplate.merge("_bpm.portal", "client.bpm.task.exec.performer.htm", macroLibraries);
	}

	/**
	 * Runs the @-formulas of the text for the user, instance and task, and trims the result.
	 */
	protected String convertAtAndTrim(String text, UserContext user, ProcessInstance processInst, TaskInstance taskInst, UserTaskModel userTaskDefModel) {
		if (UtilString.isEmpty(text)) {
			return "";
		}
		// Only text that contains an @ goes through the rule API; other text is just trimmed, so "
		// d1 d2 " gives "d1 d2". A null script result becomes "".
		String s = text.indexOf('@') > -1 ? SDK.getRuleAPI().executeAtScript(text, user, processInst, taskInst, null) : text;
		return s == null ? "" : s.trim();
	}

	/**
	 * The task itself when it is a user task, else the nearest user task done before it, else
	 * null.
	 */
	protected TaskInstance hasUserTaskInstModel(TaskInstance taskInst) {
		// A null task is returned as null here, so the DAO's prior-path search runs only for a
		// task that is not a user task.
		if (taskInst == null || "userTask".equals(taskInst.getActivityType())) {
			return taskInst;
		}
		return ProcessRuntimeDaoFactory.createTaskInstance().findUserTaskByPrePath(taskInst);
	}

	/**
	 * The department the rule starts from: the one the task was sent to, else the department of
	 * the user who creates the process (no task yet), else the user's own.
	 */
	protected String getCurrentContextDepartmentId(UserContext user, ProcessInstance processInst, TaskInstance taskInst) {
		// The order matters: the task's target department wins, and the creator's department is
		// used only when there is no task at all. A task with no target department therefore goes
		// straight to the user's own department, or to "" when the user has none.
		if (taskInst != null && !UtilString.isEmpty(taskInst.getTargetDepartmentId())) {
			return taskInst.getTargetDepartmentId();
		}
		if (taskInst == null && processInst != null && !UtilString.isEmpty(processInst.getCreateUserDeptId())) {
			return processInst.getCreateUserDeptId();
		}
		return user.getDepartmentModel() == null ? "" : user.getDepartmentModel().getId();
	}

	/**
	 * The users of the roles, kept to the departments and companies of the ranges.
	 */
	protected String getUserAddressOfRole(List<String> roleIds, UserContext user, ProcessInstance processInst, TaskInstance taskInst, boolean isSupportMap, List<Map<String, String>> filterRangeList) {
		// A null range list is replaced by an empty one before the cache call.
		return UserCache.getUserAddressOfRole(roleIds, user, processInst, taskInst, isSupportMap, filterRangeList == null ? new ArrayList<Map<String, String>>() : filterRangeList);
	}

	/**
	 * The members of the departments of params "departmentIds" (a list of ranges: rangeId an
	 * @-formula giving department ids, rangeType department or vdepartment, roadType 1 with the
	 * departments above, 2 with those below).
	 */
	protected String departmentGetHumanPerformerByName(UserContext user, ProcessInstance processInst, TaskInstance taskInst, UserTaskModel userTaskDefModel, Map<String, Object> params) {
		return getPerformersOfRanges(user, processInst, taskInst, userTaskDefModel, params.get("departmentIds"), isSupportMap(params));
	}

	/**
	 * The members of the companies of params "companyIds" (a list of ranges: rangeId an
	 * @-formula giving company ids, rangeType company or vcompany).
	 */
	protected String companyGetHumanPerformerByName(UserContext user, ProcessInstance processInst, TaskInstance taskInst, UserTaskModel userTaskDefModel, Map<String, Object> params) {
		return getPerformersOfRanges(user, processInst, taskInst, userTaskDefModel, params.get("companyIds"), isSupportMap(params));
	}

	private boolean isSupportMap(Map<String, Object> params) {
		Object o = params.get("isSupportMap");
		// A Boolean is taken as it is, and any other value counts as true only when its text is
		// "true" in any case; a missing key means false.
		return o instanceof Boolean ? ((Boolean) o).booleanValue() : o != null && "true".equalsIgnoreCase(o.toString());
	}

	/**
	 * Works in two steps. First each range's rangeId is run as an @-formula and split on spaces or
	 * commas, giving one entry per id with the same rangeType and roadType; for example "d1,d2"
	 * gives entries d1 and d2. Then the organization caches expand these entries into users. A
	 * ranges value that is not a List gives no entries.
	 */
	@SuppressWarnings("unchecked")
	private String getPerformersOfRanges(UserContext user, ProcessInstance processInst, TaskInstance taskInst, UserTaskModel userTaskDefModel, Object ranges, boolean isSupportMap) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		if (ranges instanceof List) {
			for (Map<String, String> range : (List<Map<String, String>>) ranges) {
				String ids = convertAtAndTrim(range.get("rangeId"), user, processInst, taskInst, userTaskDefModel);
				for (String id : ids.split("[\\s,]+")) {
					// Splitting "" or text that starts with a comma gives an empty first piece,
					// which is skipped here.
					if (id.length() == 0) {
						continue;
					}
					Map<String, String> m = new HashMap<String, String>();
					m.put("rangeId", id);
					// A missing rangeType becomes "", but a missing roadType stays null.
					m.put("rangeType", range.get("rangeType") == null ? "" : range.get("rangeType"));
					m.put("roadType", range.get("roadType"));
					list.add(m);
				}
			}
		}
		// Insertion order is kept, and a user reached through two overlapping ranges appears only
		// once.
		Set<String> performers = new LinkedHashSet<String>();
		for (Map.Entry<String, String> e : UserCache.getDepartmentsByRange(list).entrySet()) {
			List<DepartmentModel> depts = new ArrayList<DepartmentModel>();
			// A company entry expands to all of its departments; any other key is treated as one
			// department id and ignored when the cache does not have it.
			if ("company".equals(e.getValue())) {
				depts.addAll(DepartmentCache.getListOfCompany(e.getKey()));
			} else if (DepartmentCache.getModel(e.getKey()) != null) {
				depts.add(DepartmentCache.getModel(e.getKey()));
			}
			for (DepartmentModel dept : depts) {
				Iterator<UserModel> users = UserCache.getUserListOfDepartment(dept.getId());
				while (users.hasNext()) {
					UserModel u = users.next();
					if (u != null && !u.isClosed()) {
						performers.add(u.getUID());
					}
				}
				// With map support on, users mapped into the department are added in
				// uid<dept|role> form, but only when their user record exists and is not closed.
				if (isSupportMap) {
					for (UserMapModel umm : UserMapCache.getMapListOfDepartment(dept.getId())) {
						UserModel u = UserCache.getModel(umm.getUID());
						if (u != null && !u.isClosed()) {
							performers.add(modelStr(umm.getUID(), umm.getDepartmentId(), umm.getRoleId()));
						}
					}
				}
			}
		}
		// The virtual pass mirrors the real one using vcompany and the virtual caches, and adds
		// each virtual user through modelStr, so a user with an empty department comes out as a
		// plain uid.
		for (Map.Entry<String, String> e : UserCache.getVDepartmentsByRange(list).entrySet()) {
			List<VDeptModel> depts = new ArrayList<VDeptModel>();
			if ("vcompany".equals(e.getValue())) {
				depts.addAll(VDeptCache.getListOfCompany(e.getKey()));
			} else if (VDeptCache.getModel(e.getKey()) != null) {
				depts.add(VDeptCache.getModel(e.getKey()));
			}
			for (VDeptModel dept : depts) {
				for (VUserModel vu : VUserCache.getUserListOfDepartment(dept.getId())) {
					performers.add(modelStr(vu.getUID(), vu.getDeptId(), vu.getRoleId()));
				}
			}
		}
		// Performers are joined with single spaces; when no range yields anyone the result is "".
		StringBuilder s = new StringBuilder();
		for (String p : performers) {
			s.append(s.length() > 0 ? " " : "").append(p);
		}
		return s.toString();
	}

	/**
	 * The performer id of a user acting in a post other than the main one: uid<departmentId|roleId>
	 * (the form HumanPerformerUserModel(String) reads); the plain uid without a department.
	 */
	protected static String modelStr(String uid, String departmentId, String roleId) {
		// Example: ("u1", "d1", null) gives "u1<d1|>", and ("u1", "", "r1") gives "u1". Unlike
		// toID, this method does not drop a post that is the user's own; HumanPerformerUserModel
		// does that when it reads the id.
		if (departmentId == null || departmentId.length() == 0) {
			return uid;
		}
		return uid + "<" + departmentId + "|" + (roleId == null ? "" : roleId) + ">";
	}
}
