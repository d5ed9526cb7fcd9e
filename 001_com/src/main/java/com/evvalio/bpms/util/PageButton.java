/*
 * Builds a localized pager button fragment once, in the constructor, and toString returns it.
 */
package com.evvalio.bpms.util;

import com.evvalio.i18n.I18nRes;

public class PageButton {
	private StringBuilder sb = new StringBuilder();

	public PageButton(String appId, String title, int pageType, boolean active, String buttonStyle) {
		title = I18nRes.findValue(appId, title);
		// The handler calls changePage with the page type, then returns false to cancel the
		// element's default action.
		String onclick = "changePage(frmMain,'" + pageType + "')";
		sb.append("").append(title).append("\"");
		sb.append(" onclick=\"").append(onclick).append(";return false;\"");
		if (active)
			sb.append(" class=\"active\"");
		sb.append(">");
		sb.append(title).append("").append("\n");
	}

	@Override
	public String toString() {
		return sb.toString();
	}
}
