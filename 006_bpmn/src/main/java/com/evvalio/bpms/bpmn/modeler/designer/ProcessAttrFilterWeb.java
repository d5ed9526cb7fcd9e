/*
 * Serves the add-on page for editing the process model's attribute filter scheme, a text value
 * kept in the _bpm.platform app property filterScheme. mainPage reads the property, first
 * registering it and storing '{}' when it is empty, then renders the page with the session id and
 * scheme. saveProcessAttrFilterData overwrites the property with what the page submits.
 */
package com.evvalio.bpms.bpmn.modeler.designer;

import com.evvalio.bpms.commons.addons.AddOnsInterface;
import com.evvalio.bpms.commons.amc.web.ApplicationManagementWeb;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.util.HashMap;
import java.util.Map;

public class ProcessAttrFilterWeb implements AddOnsInterface {

	@Override
	public String mainPage(UserContext context) {
		String filterScheme = SDK.getAppAPI().getProperty("_bpm.platform","filterScheme");
		// Seeding '{}' means later visits skip this registration step.
		if(UtilString.isEmpty(filterScheme)){
			ApplicationManagementWeb web = new ApplicationManagementWeb(context);
			web.addParam("_bpm.platform", "{\"title\":\"流程模型-属性过滤\",\"name\":\"filterScheme\",\"value\":\"\",\"group\":\"业务建模\",\"action\":\"edit\",\"type\":\"textarea\",\"referenceValue\":\"\",\"desc\":\"\",\"system\":\"false\",\"id\":\"<#id>\"}");
			filterScheme = "{}";
			SDK.getAppAPI().setProperty("_bpm.platform","filterScheme",filterScheme);
		}
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", context.getSessionId());
		macroLibraries.put("filterScheme", filterScheme);
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.processattrfilter.htm", macroLibraries);
	}
	
	public String saveProcessAttrFilterData(String data){
		ResponseObject ro = ResponseObject.newOkResponse();
		// Stores data exactly as given, replacing the previous scheme; the next mainPage call
		// renders it back.
		SDK.getAppAPI().setProperty("_bpm.platform","filterScheme",data);
		return ro.toString();
	}

}
