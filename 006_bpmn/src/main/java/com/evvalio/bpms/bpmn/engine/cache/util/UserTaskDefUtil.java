/*
 * Reads the settings of a user task from definitions held in ProcessDefCache: forms, audit menu,
 * field settings, listeners, import and export rules and the print template. Every reader goes
 * through getModel, which yields null for an uncached definition, a null activity id or a node
 * that is no user task. Each reader then turns that null into an empty list, "", false or null, so
 * callers need not check the task themselves. Form lists are sorted copies, and the first sorted
 * form counts as the main form.
 */
package com.evvalio.bpms.bpmn.engine.cache.util;

import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.BOPropertyModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.CommentModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.FormImpExpModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.FormSetModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.ListenerModel;
import com.evvalio.bpms.commons.security.ac.model.FormACCM;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 人工任务定义的读取：表单、审批菜单、监听器、导入导出设置
 */
public class UserTaskDefUtil {

	/**
	 * The user task of a cached definition, or null when the definition is not cached or the
	 * activity is no user task.
	 */
	public static UserTaskModel getModel(String processDefId, String activityDefId) {
		ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processDefId);
		if (pd == null || activityDefId == null) {
			return null;
		}
		ActivityModel activity = pd.getTasks().get(activityDefId);
		// A node that exists under this id but is no user task, e.g. a service task, also yields
		// null.
		return activity instanceof UserTaskModel ? (UserTaskModel) activity : null;
	}

	/**
	 * The forms of the task in their order.
	 */
	private static List<FormSetModel> sortedFormSets(UserTaskModel userTaskModel) {
		List<FormSetModel> list = new ArrayList<FormSetModel>();
		if (userTaskModel != null && userTaskModel.getFormSets() != null) {
			// Copying before sorting leaves the model's own collection in its order; a null task
			// or a null form set gives an empty list.
			list.addAll(userTaskModel.getFormSets());
		}
		// The order comes from FormSetModel's own compareTo.
		Collections.sort(list);
		return list;
	}

	/**
	 * Whether the user may open the form in a task: a form without access settings is open to
	 * everyone.
	 */
	private static boolean isAccess(FormSetModel formSet, UserContext me) {
		// A null user is let through with no permission lookup at all; otherwise the user's access
		// to the form id is asked of the permission API.
		return me == null || SDK.getPermAPI().havingACPermission(me.getUID(), FormACCM.resourceType, formSet.getFormId(), 0, true);
	}

	/**
	 * The first form of the task (its main form), "" when the task has none.
	 */
	public static String getUserTaskDefaultFormId(String processDefId, String activityDefId) {
		List<FormSetModel> forms = sortedFormSets(getModel(processDefId, activityDefId));
		// The main form is chosen without regard to any user; getAccessDefaultForm is the
		// user-aware variant.
		return forms.isEmpty() ? "" : forms.get(0).getFormId();
	}

	/**
	 * The first form of the task that the user may open, "" when there is none.
	 */
	public static String getAccessDefaultForm(UserTaskModel userTaskModel, UserContext me) {
		for (FormSetModel formSet : sortedFormSets(userTaskModel)) {
			if (isAccess(formSet, me)) {
				// Returns at the first allowed form in sorted order, so the forms after it are not
				// checked.
				return formSet.getFormId();
			}
		}
		return "";
	}

	/**
	 * The forms of the task that the user may open, keyed 0, 1, 2 ... in their order.
	 */
	public static Map<Integer, FormSetModel> getAccessFormList(String processDefId, String activityDefId, UserContext me) {
		Map<Integer, FormSetModel> map = new LinkedHashMap<Integer, FormSetModel>();
		for (FormSetModel formSet : sortedFormSets(getModel(processDefId, activityDefId))) {
			if (isAccess(formSet, me)) {
				// Keys come from the map's size, so they stay contiguous when forms are skipped:
				// of A, B and C with B denied, the map is 0 to A, 1 to C.
				map.put(map.size(), formSet);
			}
		}
		return map;
	}

	/**
	 * The form printed instead of the task's forms (printTemplateFormDefId of the print
	 * settings), "" when none is set.
	 */
	public static String getPrintTemplateFormDefId(UserTaskModel userTaskModel) {
		if (userTaskModel == null || UtilString.isEmpty(userTaskModel.getPrintConfig())) {
			return "";
		}
		JSONObject printConfig = JSON.parseObject(userTaskModel.getPrintConfig());
		// Print settings without that key yield "".
		String formId = printConfig == null ? null : printConfig.getString("printTemplateFormDefId");
		return formId == null ? "" : formId;
	}

	/**
	 * The audit menu (comment actions) of the task in their order; empty when the task is
	 * unknown.
	 */
	public static List<CommentModel> getOpinionList(String processDefId, String activityDefId) {
		List<CommentModel> list = new ArrayList<CommentModel>();
		UserTaskModel userTaskModel = getModel(processDefId, activityDefId);
		if (userTaskModel != null && userTaskModel.getCommentModels() != null) {
			list.addAll(userTaskModel.getCommentModels());
		}
		// Comment models sort by their own compareTo; the copy keeps the task's list unchanged.
		Collections.sort(list);
		return list;
	}

	/**
	 * The display and modify setting of a business object field in a form of the task, or null
	 * when none is set.
	 */
	public static BOPropertyModel getBoPropertyModel(String processDefId, String activityDefId, String formId, String boDefId, String fieldName) {
		for (FormSetModel formSet : sortedFormSets(getModel(processDefId, activityDefId))) {
			// Only forms whose id equals formId are searched; a null formId matches none and the
			// result is null.
			if (formId == null || !formId.equals(formSet.getFormId()) || formSet.getBoPropertys() == null) {
				continue;
			}
			for (BOPropertyModel p : formSet.getBoPropertys()) {
				// The first property matching both the business object and the field name wins;
				// both comparisons are case-sensitive.
				if (boDefId != null && boDefId.equals(p.getBoDefId()) && fieldName != null && fieldName.equals(p.getFieldName())) {
					return p;
				}
			}
		}
		return null;
	}

	/**
	 * The listener the task registers for an event, or null.
	 */
	public static ListenerModel getListenerOfEventName(String processDefId, String activityDefId, String eventName) {
		UserTaskModel userTaskModel = getModel(processDefId, activityDefId);
		return userTaskModel == null ? null : userTaskModel.getExecutionListener(eventName);
	}

	/**
	 * Whether the task allows the import or export (actionType, e.g. Export) of a form item's
	 * data in a format (exchangeType, e.g. Excel).
	 */
	public static boolean checkImpExp(String processDefId, String activityDefId, String sourceId, String actionType, String exchangeType) {
		UserTaskModel userTaskModel = getModel(processDefId, activityDefId);
		if (userTaskModel == null || userTaskModel.getFormImpExps() == null) {
			return false;
		}
		for (FormImpExpModel m : userTaskModel.getFormImpExps()) {
			// The source id must match exactly, while action and exchange type ignore case:
			// "export" and "EXCEL" match an entry of Export and Excel.
			if (sourceId != null && sourceId.equals(m.getSourceId()) && actionType != null && actionType.equalsIgnoreCase(m.getActionType()) && exchangeType != null && exchangeType.equalsIgnoreCase(m.getExchangeType())) {
				return true;
			}
		}
		return false;
	}
}
