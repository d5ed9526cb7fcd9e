/*
 * Builds an awsui-qtip HTML attribute for a tooltip. The text and any non-null position, style and
 * arrow_left settings go into an ok ResponseObject. Its data string loses its first and last
 * characters, is HTML-escaped and is wrapped as awsui-qtip="..." with a space on each side, so it
 * can be placed straight inside a tag.
 */
package com.evvalio.bpms.util;

import com.evvalio.bpms.commons.mvc.view.ResponseObject;

public class UtilQTip {
	
	public static String STYLE_DEFAULT ="default";
	
	public static String POSITION_BOTTON ="bottom";

	public static String getString(String title) {
		return getString(title, null);
	}

	public static String getString(String title,String arrowLeft) {
		return getString(title,arrowLeft,null, null);
	}
	
	public static String getString(String title,String arrowLeft,String position,String style) {
		ResponseObject r = ResponseObject.newOkResponse();
		r.put("text", title);
		if (position != null) {
			r.put("position", position);
		}
		if (style != null) {
			r.put("style", style);
		}
		if (arrowLeft != null) {
			r.put("arrow_left", arrowLeft);
		}
		String s = r.toDataString();
		s = s.substring(1, s.length() - 1);
		return " awsui-qtip=\"" + Html.escape(s) + "\" ";
	}
	
	public static void main(String[] args) {
		System.out.println(
				"<input type='text' " + UtilQTip.getString("my test title") + ">");					
	}
}
