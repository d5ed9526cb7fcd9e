/*
 * Gives form pages and form addresses. The pages come from the FormAPIManager singleton, and the
 * addresses are built here as query strings on the portal's web command path. Overloads without a
 * language use the user's language and show the toolbar. The DW address is a form address with no
 * task, BO id or language.
 */
package com.evvalio.sdk.local.api.internal;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.form.engine.FormAPIManager;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.api.FormAPI;

/**
 * The form API on the form engine (FormAPIManager); the addresses open the form main page command
 * (CLIENT_BPM_FORM_MAIN_PAGE_OPEN) of the portal.
 */
public class FormAPIImpl implements FormAPI {
	private static final String CMD_FORM_MAIN_PAGE = "CLIENT_BPM_FORM_MAIN_PAGE_OPEN";

	@Override
	public String getDWFormMainPage(UserContext me, ProcessInstance processInst, int openState) {
		return FormAPIManager.getInstance().getDWFormMainPage(me, processInst, openState);
	}

	@Override
	public String getDWFormMainPage(UserContext me, String processInstId, int openState) {
		return FormAPIManager.getInstance().getDWFormMainPage(me, processInstId, openState);
	}

	@Override
	public String getFormPage(UserContext me, String processInstId, String taskInstId, int openState, int currentPage, String formDefId, String boId) {
		// The language comes from the user context, so me must not be null; the toolbar is shown.
		return FormAPIManager.getInstance().getFormPage(me, processInstId, taskInstId, openState, currentPage, formDefId, boId, me.getLanguage(), true);
	}

	@Override
	public String getFormPage(UserContext me, ProcessInstance processInst, TaskInstance taskInst, int openState, int currentPage, String formDefId, String boId) {
		return FormAPIManager.getInstance().getFormPage(me, processInst, taskInst, openState, currentPage, formDefId, boId, me.getLanguage(), true);
	}

	@Override
	public String getFormPage(UserContext me, String processInstId, String taskInstId, int openState, int currentPage, String formDefId, String boId, String lang, boolean displayToolbar) {
		return FormAPIManager.getInstance().getFormPage(me, processInstId, taskInstId, openState, currentPage, formDefId, boId, lang, displayToolbar);
	}

	@Override
	public String getFormURL(String portalUrl, String sessionId, String processInstId, String taskInstId, int openState, String formDefId, String boId, String lang) {
		return getFormURL(portalUrl, sessionId, processInstId, taskInstId, openState, formDefId, boId, lang, true);
	}

	@Override
	public String getFormURL(String portalUrl, String sessionId, String processInstId, String taskInstId, int openState, String formDefId, String boId, String lang, boolean displayToolbar) {
		StringBuilder url = new StringBuilder(base(portalUrl));
		// Values are URL-encoded, so a null id becomes an empty parameter; processInstId and
		// taskInstId are always written.
		url.append("?sid=").append(encode(sessionId)).append("&cmd=").append(CMD_FORM_MAIN_PAGE);
		url.append("&processInstId=").append(encode(processInstId));
		url.append("&taskInstId=").append(encode(taskInstId));
		url.append("&openState=").append(openState);
		// The address always opens page one.
		url.append("&currentPage=1");
		// The form definition, BO id and language are added only when non-empty.
		if (!UtilString.isEmpty(formDefId)) {
			url.append("&formDefId=").append(encode(formDefId));
		}
		if (!UtilString.isEmpty(boId)) {
			url.append("&boId=").append(encode(boId));
		}
		if (!UtilString.isEmpty(lang)) {
			url.append("&lang=").append(encode(lang));
		}
		url.append("&displayToolbar=").append(displayToolbar);
		return url.toString();
	}

	@Override
	public String getDWFormURL(String portalUrl, String sessionId, String processInstId, String formDefId, int openState) {
		// Empty task, BO id and language leave out boId and lang and write an empty taskInstId.
		return getFormURL(portalUrl, sessionId, processInstId, "", openState, formDefId, "", "", true);
	}

	/**
	 * The web command address: relative to the page ("./w") without a portal address.
	 */
	private static String base(String portalUrl) {
		if (UtilString.isEmpty(portalUrl)) {
			return "./w";
		}
		// One trailing slash is dropped before /r/w is added, so an address with or without the
		// slash gives the same base.
		String p = portalUrl.endsWith("/") ? portalUrl.substring(0, portalUrl.length() - 1) : portalUrl;
		return p + "/r/w";
	}

	private static String encode(String v) {
		if (v == null) {
			return "";
		}
		try {
			// UTF-8 is a charset every Java platform supports, so the fallback to the raw value is
			// not expected to run.
			return URLEncoder.encode(v, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return v;
		}
	}
}
