/*
 * Fills the mail connector's create and edit console pages from the one template
 * console.i.cc.mail.create.page.htm. Create supplies blank defaults and edit reads the values
 * stored on the CCModel in CCCache. The PROFILE_ key constants are also read by MailHandler, so
 * renaming a key here changes what the handler finds.
 */
package com.evvalio.bpms.cc.connector.mail;

import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.connector.CCPropertiesWeb;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;

import java.util.HashMap;
import java.util.Map;

/**
 * 邮箱配置
 * 
 */
public class MailProfile extends CCPropertiesWeb {
	/**
	 * 邮箱服务器地址
	 */
	public static final String PROFILE_SMTPHOST = "smtpHost";
	/**
	 * 邮箱服务器端口
	 */
	public static final String PROFILE_SMTPPORT = "smtpPort";
	
	/**
	 * SSL加密
	 */
	public static final String PROFILE_SSL = "ssl";

	@Override
	public String getCreateWeb(String appId) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("name", "");
		macroLibraries.put("user", "");
		macroLibraries.put("password", "");
		macroLibraries.put(PROFILE_SMTPHOST, "");
		// New connectors default to port 25, a connection time of 3000, logging on and SSL
		// unchecked.
		macroLibraries.put(PROFILE_SMTPPORT, "25");
		macroLibraries.put("id", "");
		macroLibraries.put("appId", appId);
		macroLibraries.put(PROFILE_SSL, getCheckbox(PROFILE_SSL, "", false));
		macroLibraries.put("debug", true);
		macroLibraries.put("smtpConnectionTime", 3000);
		macroLibraries.put("type", "mail");
		return HtmlPageTemplate.merge("_bpm.platform",
				"console.i.cc.mail.create.page.htm", macroLibraries);
	}

	@Override
	public String getEditWeb(String id, String appId) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		// The model is looked up by id in CCCache, and its stored user and password are put back
		// into the page.
		CCModel cc = CCCache.getInstance().getModel(id);
		macroLibraries.put(PROFILE_SMTPHOST, cc.optString(PROFILE_SMTPHOST));
		macroLibraries.put(PROFILE_SMTPPORT, cc.optString(PROFILE_SMTPPORT));
		macroLibraries.put("name", cc.getName());
		macroLibraries.put("user",
				cc.optString("user"));
		
		macroLibraries.put("password",
				cc.optString("password"));
		
		String ssl = cc.optString(PROFILE_SSL);
		// The checkbox state comes from yes(ssl) applied to the stored ssl string, which
		// MailHandler treats as on only when it is "1".
		macroLibraries.put(PROFILE_SSL, getCheckbox(PROFILE_SSL, "", yes(ssl)));
		macroLibraries.put("debug", cc.isLog());
		// Edit passes smtpConnectionTime as the stored string, while create passes the number
		// 3000.
		macroLibraries.put("smtpConnectionTime", cc.optString("smtpConnectionTime"));
		macroLibraries.put("id", id);
		macroLibraries.put("appId", appId);
		macroLibraries.put("type", "mail");
		return HtmlPageTemplate.merge("_bpm.platform",
				"console.i.cc.mail.create.page.htm", macroLibraries);
	}
}
