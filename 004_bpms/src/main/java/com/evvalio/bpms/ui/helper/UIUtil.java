/*
 * Helpers for field UI configuration: one copies chosen keys from a field's stored setting into
 * its page config, the other checks a display type against a fixed list of AWSUI control types.
 */
package com.evvalio.bpms.ui.helper;

import com.alibaba.fastjson.JSONObject;

public class UIUtil {

	/**
	 * Takes the given keys of a field's page config from the field's stored setting; a key that the
	 * setting lacks is dropped from the config.
	 */
	public static JSONObject putStoredSetting(JSONObject uiConfig, JSONObject setting, String... keys) {
		// Removing each key first means a key missing from the setting does not keep a stale page
		// value. With keys ("a","b"), uiConfig {a:1,b:2} and setting {a:5}, the result is {a:5}.
		// uiConfig is changed in place and also returned.
		for (String key : keys) {
			uiConfig.remove(key);
			if (setting.containsKey(key)) {
				uiConfig.put(key, setting.get(key));
			}
		}
		return uiConfig;
	}

	public static boolean runOuter(String displayType) {

		// Returns true only for the exact, case-sensitive AWSUI names listed and false for any
		// other string. displayType must not be null, since equals is called on it.
		if (displayType.equals("AWSUI.Text")) {
			return true;
		} else if (displayType.equals("AWSUI.Number")) {
			return true;
		} else if (displayType.equals("AWSUI.Currency")) {
			return true;
		} else if (displayType.equals("AWSUI.Date")) {
			return true;
		} else if (displayType.equals("AWSUI.DateTime")) {
			return true;
		} else if (displayType.equals("AWSUI.Time")) {
			return true;
		} else if (displayType.equals("AWSUI.Textarea")) {
			return true;
		} else if (displayType.equals("AWSUI.ComboBox")) {
			return true;
		} else if (displayType.equals("AWSUI.RadioGroups")) {
			return true;
		} else if (displayType.equals("AWSUI.CheckboxGroups")) {
			return true;
		} else if (displayType.equals("AWSUI.File")) {
			return true;
		}  else if (displayType.equals("AWSUI.HTMLEditor")) {
			return true;
		} else if (displayType.equals("AWSUI.Slider")) {
			return true;
		} else if (displayType.equals("AWSUI.Button")) {
			return true;
		} else if (displayType.equals("AWSUI.Rating")) {
			return true;
		} else if (displayType.equals("AWSUI.GridDictionary")) {
			return true;
		} else if (displayType.equals("AWSUI.FlatDictionary")) {
			return true;
		} else if (displayType.equals("AWSUI.TreeDictionary")) {
			return true;
		} else if (displayType.equals("AWSUI.Address")) {
			return true;
		} else if (displayType.equals("AWSUI.DeptAddress")) {
			return true;
		} else if (displayType.equals("AWSUI.AdvAddress")) {
			return true;
		} else if (displayType.equals("AWSUI.SerialNumber")) {/*序列号自动生成*/
			return true;
		} 
		return false;
	}

}
