/*
 * Builds the console page for choosing the platform's security processor and saves that choice.
 * securityHome reads the SecurityProcessorId property of _bpm.platform, lists every registered
 * profile with the current one marked as selected, and merges the list into an HTML template.
 * saveSecurityProfile checks the posted id against the same registry and writes it back to that
 * property, so the next securityHome call shows it as selected.
 */
package com.evvalio.bpms.commons.security.processor.addons;

import com.evvalio.bpms.commons.addons.AddOnsInterface;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.processor.SecurityProcessorProfile;
import com.evvalio.bpms.commons.security.processor.SecurityProcessorProfileManager;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SecurityAddOnsWeb extends ActionWeb implements AddOnsInterface {

	public SecurityAddOnsWeb() {
	}

	public SecurityAddOnsWeb(UserContext uc) {
		super(uc);
	}

	@Override
	public String mainPage(UserContext context) {
		return new SecurityAddOnsWeb(context).securityHome();
	}

	/**
	 * 系统身份验证处理器
	 * 
	 * @return
	 */
	public String securityHome() {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		String securityId = SDK.getAppAPI().getProperty("_bpm.platform", "SecurityProcessorId");

		JSONArray securityList = new JSONArray();

		// The first option carries an empty id, which saveSecurityProfile accepts without a
		// registry lookup.
		JSONObject empty = new JSONObject();
		empty.put("id", "");
		empty.put("text", "请选择");
		securityList.add(empty);

		List<SecurityProcessorProfile> profiles = SecurityProcessorProfileManager.getProfileList();
		for (SecurityProcessorProfile p : profiles) {
			JSONObject j = new JSONObject();
			// equals is called on the profile's id, so a stored property that is null simply
			// matches no profile and nothing is marked.
			if (p.getSecurityId().equals(securityId)) {
				j.put("selected", true);
			}
			j.put("id", p.getSecurityId());
			j.put("text", p.getName());
			securityList.add(j);
		}

		macroLibraries.put("sid", super.getContext().getSessionId());
		macroLibraries.put("securityList", securityList);
		return HtmlPageTemplate.merge("_bpm.platform", "console.common.addons.securityprofile.home.htm", macroLibraries);
	}

	/**
	 * 安全验证更新视图
	 * 
	 * @param securityId
	 * @return
	 */
	public String saveSecurityProfile(String securityId) {
		// Empty selects the default processor; any other id must be a registered processor, or
		// every later encryption call would find none.
		if (securityId == null) {
			securityId = "";
		}
		// For example, an id such as abc with no registered profile returns an error response, and
		// the property is left unchanged.
		if (securityId.length() > 0 && SecurityProcessorProfileManager.getSecurityProfile(securityId) == null) {
			return ResponseObject.newErrResponse("安全处理器[" + securityId + "]未注册").toString();
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		SDK.getAppAPI().setProperty("_bpm.platform", "SecurityProcessorId", securityId);
		return ro.toString();
	}
}
