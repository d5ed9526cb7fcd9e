/*
 * Reads process definitions from ProcessDefCache: definitions by id, the id of the released or
 * in-design definition of a version, the joined documentation, activity models and extended
 * attributes. The lookups that go through definition throw AWSObjectNotFindException for an
 * unknown id, while getProcessDefinition returns null. selectVersion is a static helper that picks
 * the running version from a list.
 */
package com.evvalio.sdk.local.api.internal;

import java.util.List;

import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDocumentModel;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.sdk.local.api.RepositoryAPI;

/**
 * The repository API on the process definitions of ProcessDefCache. The version status of a
 * definition: 1 released, 0 in design, -1 stopped. The extended attributes of a definition or an
 * activity are the entries of its extendProperty JSON.
 */
public class RepositoryAPIImpl implements RepositoryAPI {
	private static final int STATUS_RELEASE = 1;
	private static final int STATUS_WORK = 0;

	/**
	 * The version of a process that runs: the released one, else the one with the highest
	 * version number; null for an empty list.
	 */
	public static ProcessDefinition selectVersion(List<ProcessDefinition> versions) {
		// Returns the first released entry at once and otherwise keeps the highest version number
		// seen. For versions 1 stopped, 3 in design and 2 released, the result is 2; without the
		// released one it is 3. On equal numbers the earlier entry stays.
		ProcessDefinition run = null;
		for (ProcessDefinition pd : versions) {
			if (pd.getVersionStatus() == STATUS_RELEASE) {
				return pd;
			}
			if (run == null || pd.getVersionNo() > run.getVersionNo()) {
				run = pd;
			}
		}
		return run;
	}

	private static ProcessDefinition definition(String processDefId) {
		ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processDefId);
		if (pd == null) {
			throw new AWSObjectNotFindException("流程定义不存在。processDefId:" + processDefId);
		}
		return pd;
	}

	private static String idOfVersion(String processDefVerId, int status) {
		// Scans the active definitions and returns the first id with this version id and status,
		// or null when none matches.
		for (ProcessDefinition pd : ProcessDefCache.getInstance().getActiveDefs()) {
			if (processDefVerId.equals(pd.getVersionId()) && pd.getVersionStatus() == status) {
				return pd.getId();
			}
		}
		return null;
	}

	@Override
	public ProcessDefinition getProcessDefinition(String processDefId) {
		return ProcessDefCache.getInstance().getModel(processDefId);
	}

	@Override
	public String getProcessDefIdOfRelease(String processDefVerId) {
		return idOfVersion(processDefVerId, STATUS_RELEASE);
	}

	@Override
	public String getProcessDefIdOfWork(String processDefVerId) {
		return idOfVersion(processDefVerId, STATUS_WORK);
	}

	@Override
	public String getProcessDocument(String processDefId) {
		StringBuilder sb = new StringBuilder();
		ProcessDefinition pd = definition(processDefId);
		if (pd.getDocumentationModels() != null) {
			// Joins the non-empty documents with newlines in the map's iteration order; with no
			// documents the result is an empty string.
			for (ProcessDocumentModel doc : pd.getDocumentationModels().values()) {
				if (!UtilString.isEmpty(doc.getDocument())) {
					if (sb.length() > 0) {
						sb.append("\n");
					}
					sb.append(doc.getDocument());
				}
			}
		}
		return sb.toString();
	}

	@Override
	public ActivityModel getActivityModel(String processDefId, String activityDefId) {
		// An unknown definition throws, while an activity id missing from the definition's tasks
		// gives null.
		return definition(processDefId).getTasks().get(activityDefId);
	}

	@Override
	public UserTaskModel getUserTaskModel(String processDefId, String userTaskDefId) {
		ActivityModel model = getActivityModel(processDefId, userTaskDefId);
		// An activity that is not a user task gives null instead of a cast error.
		return model instanceof UserTaskModel ? (UserTaskModel) model : null;
	}

	@Override
	public String getProcessExtendAttribute(String processDefId, String name) {
		return attribute(definition(processDefId).getExtendProperty(), name);
	}

	@Override
	public String getActivityExtendAttribute(String processDefId, String activityDefId, String name) {
		ActivityModel model = getActivityModel(processDefId, activityDefId);
		return model == null ? null : attribute(model.getExtendProperty(), name);
	}

	/**
	 * An empty property, text that fails to parse or a missing name all give null, so a parse
	 * failure is swallowed rather than thrown. A value that is not a string comes back as its text
	 * form.
	 */
	private static String attribute(String extendProperty, String name) {
		if (UtilString.isEmpty(extendProperty)) {
			return null;
		}
		try {
			JSONObject json = JSONObject.parseObject(extendProperty);
			return json == null ? null : json.getString(name);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
