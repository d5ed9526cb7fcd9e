/*
 * Lookups on process definitions, all keyed by the definition id. A caller holding only a version
 * id first turns it into a definition id through the release or work lookup, then uses that id for
 * the definition, its document, its element models or its extended attributes. The release lookup
 * can return null, so check its result before passing it on.
 */
package com.evvalio.sdk.local.api;

import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;

/**
 * Process definitions and their elements.
 */
public interface RepositoryAPI {

	public ProcessDefinition getProcessDefinition(String processDefId);

	/**
	 * The id of the released definition of a process version, null if none is released.
	 */
	public String getProcessDefIdOfRelease(String processDefVerId);

	/**
	 * The id of the working (designed) definition of a process version.
	 */
	public String getProcessDefIdOfWork(String processDefVerId);

	/**
	 * The document (description) of a process definition.
	 */
	public String getProcessDocument(String processDefId);

	/**
	 * Both element lookups take the definition id plus the id of the element inside that
	 * definition.
	 */
	public ActivityModel getActivityModel(String processDefId, String activityDefId);

	public UserTaskModel getUserTaskModel(String processDefId, String userTaskDefId);

	/**
	 * An extended attribute of a process definition, null if not set.
	 */
	public String getProcessExtendAttribute(String processDefId, String name);

	/**
	 * An extended attribute of an activity of a process definition, null if not set.
	 */
	public String getActivityExtendAttribute(String processDefId, String activityDefId, String name);
}
