/*
 * Renders the start-event property page from request values alone. getPropertiesPage fills the
 * template map with the given processDefId, elementId, property and operate types, session id and
 * SID flag, and it never reads extendParamJson. isProcessSaved is the string true or false,
 * depending on whether ProcessDefCache holds a model for processDefId.
 */
package com.evvalio.bpms.bpmn.modeler.designer.properties.impl;

import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.modeler.designer.properties.base.BasePropertiesWeb;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.i18n.I18nRes;

import java.util.HashMap;
import java.util.Map;

public class StartEventPropertiesWeb extends BasePropertiesWeb {
	public StartEventPropertiesWeb(UserContext me) {
		super(me);
	}

	/**
	 * Static button markup with localized labels, built once when the class is initialized.
	 * Clicking a button runs execMyCommand on frmMain with the named command and returns false.
	 */
	private static String _assentButton = "<input type=button value='"
			+ I18nRes.findValue("_bpm.platform","授权")
			+ "'  class ='evvalioButton' onClick=\"execMyCommand(frmMain,'PROCESS_DEF_Security_Save');return false;\" name='add'  border='0' >";

	private static final String _refButton = "<input type=button value='"
			+ I18nRes.findValue("_bpm.platform","刷新")
			+ "'  class ='evvalioButton' onClick=\"execMyCommand(frmMain,'WorkFlow_Flex_Design_Start_Security_List');return false;\" name='save'  border='0'>";

	@Override
	public String getPropertiesPage(String processDefId, String elementId, String extendParamJson) {

		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("processDefId", processDefId);
		macroLibraries.put("elementId", elementId);
		macroLibraries.put("propertyType", this.getPropertyType());
		macroLibraries.put("operateType", this.getOperateType());
		macroLibraries.put("sessionId", this.getContext().getSessionId());
		macroLibraries.put("sid", super.getSIDFlag());
		// 判断流程是否保存过
		macroLibraries.put("isProcessSaved", ProcessDefCache.getInstance().getModel(processDefId) == null ? "false" : "true");

		return HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.startevent.properties.htm", macroLibraries);
	}

}
