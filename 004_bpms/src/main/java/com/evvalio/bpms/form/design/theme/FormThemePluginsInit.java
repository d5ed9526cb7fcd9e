/*
 * Adds the platform's default theme profile to the given plugin list, with AWSFormDefaultTheme as
 * its implementation class.
 */
package com.evvalio.bpms.form.design.theme;

import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.apps.resource.plugin.profile.FormThemePluginProfile;
import com.evvalio.i18n.I18nRes;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FormThemePluginsInit {
	public static void init(List<AWSPluginProfile> list) {
		// The LinkedHashMap keeps the one-to-four column order. Each key is a count followed by
		// the localized word for column, mapped to a layout name such as columnTwo.
		Map<String, String> columnMap = new LinkedHashMap<String, String>();
		columnMap.put("1" + I18nRes.findValue("_bpm.platform", "列"), "columnOne");
		columnMap.put("2" + I18nRes.findValue("_bpm.platform", "列"), "columnTwo");
		columnMap.put("3" + I18nRes.findValue("_bpm.platform", "列"), "columnThree");
		columnMap.put("4" + I18nRes.findValue("_bpm.platform", "列"), "columnFour");

		list.add(new FormThemePluginProfile(
				I18nRes.findValue("_bpm.platform", "平台默认风格"),
				AWSFormDefaultTheme.class.getName(), columnMap));
	}

}
