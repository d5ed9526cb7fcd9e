/*
 * Builds the HTML for a process's documentation tab and returns its stored documentation text with
 * session ids refreshed. openProcessTab and getMainWeb fill template variables and merge a page
 * template from the _bpm.platform app. getProcessDocData looks the definition up in
 * ProcessDefCache and picks a documentation model. It passes that model's text through
 * coverURLAndSID, which rewrites each sid parameter to the caller's current session id.
 */
package com.evvalio.bpms.bpmn.modeler.designer;

import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDocumentModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.security.logging.AuditLogger;
import com.evvalio.bpms.commons.security.logging.model.AuditObj;
import com.evvalio.bpms.commons.security.logging.model.Catalog;
import com.evvalio.bpms.commons.security.logging.model.Channel;
import com.evvalio.bpms.server.UserContext;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProcessDocumentWeb extends ActionWeb {

	AuditLogger logger = AuditLogger.getLogger(Channel.SYSTEM, Catalog.MODEL, AuditObj.MODEL_WF);

	public ProcessDocumentWeb(UserContext me) {
		super(me);
	}

	public String openProcessTab(String processDefId) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("processDefId", processDefId);
		macroLibraries.put("sid", this.getContext().getSessionId());
		// The flag is passed as the string "true" or "false", not a boolean; it is "true" only
		// when the cache holds a definition for this id.
		macroLibraries.put("isProcessSaved", ProcessDefCache.getInstance().getModel(processDefId) == null ? "false" : "true");
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.process.doc.page.htm",
				macroLibraries);
	}

	/**
	 * 获取流程文档主页面
	 * @param processDefId
	 * @return
	 */
	public String getMainWeb(String processDefId) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", this.getContext().getSessionId());
		// docType is always empty here, and getProcessDocData treats a blank type the same as
		// "doc".
		String docType = "";
		macroLibraries.put("processDefId", processDefId);
		macroLibraries.put("docType", docType);
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.process.doc.htm", macroLibraries);
	}

	public String getProcessDocData(String processDefId, String docType, String processDocument) {
		ProcessDefinition processDef = ProcessDefCache.getInstance().getModel(processDefId);

		ProcessDocumentModel model = null;
		// When several documentation models exist, the loop leaves model set to the last entry the
		// key set yields, and only that one is used.
		for (String processDocId : processDef.getDocumentationModels().keySet()) {
			model = processDef.getDocumentationModels().get(processDocId);
		}
		// Only "doc" or a blank type returns the document text; any other type, or no model at
		// all, gives an empty string.
		if (model != null) {
			if (docType.equals("doc")) {
				return coverURLAndSID(model.getDocument());
			} else if (docType.trim().length() == 0) {
				return coverURLAndSID(model.getDocument());
			}
		}

		return "";
	}

	/**
	 * 将文档中的 sid 参数替换为当前会话的 sid
	 * @param doc
	 * @return
	 */
	private String coverURLAndSID(String doc) {

		Pattern pattern = Pattern.compile("http(s?)://([^\"]*)");
		Matcher matcher = pattern.matcher(doc);
		pattern = Pattern.compile("sid=([^&\"]*)");
		matcher = pattern.matcher(doc);
		// The matcher scans the original text, so replacements made in doc do not shift it;
		// String.replace swaps every copy of the matched text, e.g. "a?sid=old&b=1" becomes
		// "a?sid=<current id>&b=1".
		while (matcher.find()) {
			String oldSidParam = matcher.group();

			String currentSidParam = "sid=" + this.getContext().getSessionId();
			doc = doc.replace(oldSidParam, currentSidParam);
		}
		return doc;
	}

}
