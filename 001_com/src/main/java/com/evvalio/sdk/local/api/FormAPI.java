/*
 * Renders form pages and builds their addresses, both for task forms and for data window forms.
 * The get...Page methods take the user and the instance, either as an object or by id, and return
 * the page as a string. The get...URL methods take a portal address and a session id and return an
 * address to open, so a form can be shown inside a request or linked from outside. openState and
 * formDefId choose how the form opens and which form it is.
 */
package com.evvalio.sdk.local.api;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.server.UserContext;

/**
 * Form pages and their addresses.
 */
public interface FormAPI {

	/**
	 * The form page of a data window (BO) instance.
	 */
	public String getDWFormMainPage(UserContext me, ProcessInstance processInst, int openState);

	/**
	 * Takes the process instance id in place of the object.
	 */
	public String getDWFormMainPage(UserContext me, String processInstId, int openState);

	/**
	 * The form page of a task.
	 */
	public String getFormPage(UserContext me, ProcessInstance processInst, TaskInstance taskInst, int openState, int currentPage, String formDefId, String boId);

	/**
	 * Takes the process and task instance ids in place of the objects.
	 */
	public String getFormPage(UserContext me, String processInstId, String taskInstId, int openState, int currentPage, String formDefId, String boId);

	/**
	 * Also sets the language of the page and whether its toolbar is shown.
	 */
	public String getFormPage(UserContext me, String processInstId, String taskInstId, int openState, int currentPage, String formDefId, String boId, String lang, boolean displayToolbar);

	/**
	 * The address of the form page of a task.
	 *
	 * @param portalUrl the address of the portal, empty for an address relative to it
	 */
	public String getFormURL(String portalUrl, String sessionId, String processInstId, String taskInstId, int openState, String formDefId, String boId, String lang);

	/**
	 * Also sets whether the toolbar is shown.
	 */
	public String getFormURL(String portalUrl, String sessionId, String processInstId, String taskInstId, int openState, String formDefId, String boId, String lang, boolean displayToolbar);

	/**
	 * The address of the form page of a data window (BO) instance.
	 */
	public String getDWFormURL(String portalUrl, String sessionId, String processInstId, String formDefId, int openState);
}
