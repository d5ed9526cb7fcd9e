/*
 * Builds the display text of a process definition's version from its name, version number and
 * version status: plain "name vN.0", or HTML with the status in a coloured span or a bordered
 * label. getVersionName maps the status code to the resource key whose text is shown, and
 * statusColor maps it to a colour. When a language and an app id are given, the name is translated
 * through the app's own resources, otherwise the stored name is used.
 */
package com.evvalio.bpms.bpmn.engine.cache.util;

import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.i18n.I18nRes;

/**
 * 流程版本的名称与显示
 *
 * A definition's versionStatus is 0 for a design version, 1 for the published (running)
 * version and -1 for a version that a later one replaced. Its version number shows as
 * "v" + versionNo + ".0".
 */
public class ProcessDefVersionUtil {

	/**
	 * The name of a version status, the key of its text in the "_bpm.platform" resources.
	 */
	public static String getVersionName(int versionStatus) {
		switch (versionStatus) {
		case 0:
			return "设计";
		case 1:
			return "运行";
		case -1:
			return "停用";
		default:
			// Any other status yields an empty key; the styled name tests for it and leaves the
			// status out.
			return "";
		}
	}

	/**
	 * The process name with its version, e.g. "Leave v2.0".
	 */
	public static String getProcessNameOfVersion(ProcessDefinition processDef) {
		if (processDef == null) {
			return "";
		}
		return processDef.getName() + " v" + processDef.getVersionNo() + ".0";
	}

	/**
	 * The process name in the given language with its version.
	 */
	public static String getProcessNameOfVersion(String lang, ProcessDefinition processDef) {
		if (processDef == null) {
			return "";
		}
		return localName(lang, processDef) + " v" + processDef.getVersionNo() + ".0";
	}

	/**
	 * The process name with its version and version status for a tree or list, the status
	 * coloured: design blue, running green, stopped red.
	 */
	public static String getProcessNameOfVersionStyle(ProcessDefinition processDef) {
		// A null language makes the styled name use the stored name and the status text of the
		// default language.
		return getProcessNameOfVersionStyle(null, processDef);
	}

	/**
	 * The same as getProcessNameOfVersionStyle(processDef), the name and status in the given
	 * language.
	 */
	public static String getProcessNameOfVersionStyle(String lang, ProcessDefinition processDef) {
		if (processDef == null) {
			return "";
		}
		String status = getVersionName(processDef.getVersionStatus());
		// Even with a language, localName falls back to the stored name when the definition has no
		// app id.
		String name = lang == null ? processDef.getName() : localName(lang, processDef);
		StringBuilder s = new StringBuilder(name).append(" v").append(processDef.getVersionNo()).append(".0");
		// An unknown status gives an empty key, so no span is appended: status 2 shows just "Leave
		// v3.0".
		if (status.length() > 0) {
			s.append("<span style='color:").append(statusColor(processDef.getVersionStatus())).append("'>(")
					.append(lang == null ? I18nRes.findValue("_bpm.platform", status) : I18nRes.findValue("_bpm.platform", lang, status)).append(")</span>");
		}
		return s.toString();
	}

	/**
	 * A small label with the version number and status of the definition, coloured by the
	 * status.
	 */
	public static String getVersionImg(String lang, ProcessDefinition processDef) {
		if (processDef == null) {
			return "";
		}
		String status = getVersionName(processDef.getVersionStatus());
		// Unlike the styled name, an unknown status still yields a label, with empty text and the
		// blue colour from statusColor.
		String text = status.length() == 0 ? "" : I18nRes.findValue("_bpm.platform", lang, status);
		return "<span class='version-img' title='" + text + "' style='border:1px solid " + statusColor(processDef.getVersionStatus()) + ";color:" + statusColor(processDef.getVersionStatus()) + ";border-radius:3px;padding:0 4px;'>v" + processDef.getVersionNo() + ".0 " + text + "</span>";
	}

	private static String statusColor(int versionStatus) {
		// Every status other than 1 and -1, including 0 and unknown codes, is shown blue.
		return versionStatus == 1 ? "green" : (versionStatus == -1 ? "red" : "blue");
	}

	private static String localName(String lang, ProcessDefinition processDef) {
		// The app id names the resources the name is translated in, with the stored name as the
		// key.
		if (lang == null || processDef.getAppId() == null) {
			return processDef.getName();
		}
		return I18nRes.findValue(processDef.getAppId(), lang, processDef.getName());
	}
}
