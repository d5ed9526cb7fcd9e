/*
 * Holds options for a client-side pager and serializes them as a JavaScript object literal.
 * toString walks the declared non-static fields by reflection. String values are quoted, while int
 * and boolean values are written bare. The callback string becomes the body of a function(pageNum,
 * start, dom) that returns false. prevText, nextText and display are looked up in the _bpm.portal
 * resources when the object is created.
 */
package com.evvalio.bpms.util;

import com.evvalio.i18n.I18nRes;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class PaginationModel {
	// toString() emits the fields in declaration order; callback must stay last
	private int pageLimit = 10;
	private int showItem = 10;
	private int ellipseCount = 2;
	private String ellipseText = "...";
	private boolean showIfSinglePage = true;
	private boolean loadFirstPage = false;
	private String linkTo = "#";
	private String prevText = I18nRes.findValue("_bpm.portal", "");
	private String nextText = I18nRes.findValue("_bpm.portal", "");
	private boolean prevShowAlways = true;
	private boolean nextShowAlways = true;
	private boolean showDisplay = true;
	private String display = I18nRes.findValue("_bpm.portal", "显示0到1条共2条");
	// the page selected when the pager is drawn, 0 for the first page
	private int currentPage = 0;
	private String callback = "";

	public boolean isShowDisplay() {
		return showDisplay;
	}

	public void setShowDisplay(boolean showDisplay) {
		this.showDisplay = showDisplay;
	}

	public String getDisplay() {
		return display;
	}

	public void setDisplay(String display) {
		this.display = display;
	}

	public boolean isPrevShowAlways() {
		return prevShowAlways;
	}

	public void setPrevShowAlways(boolean prevShowAlways) {
		this.prevShowAlways = prevShowAlways;
	}

	public boolean isNextShowAlways() {
		return nextShowAlways;
	}

	public void setNextShowAlways(boolean nextShowAlways) {
		this.nextShowAlways = nextShowAlways;
	}

	public int getPageLimit() {
		return pageLimit;
	}

	public void setPageLimit(int pageLimit) {
		this.pageLimit = pageLimit;
	}

	public int getShowItem() {
		return showItem;
	}

	public void setShowItem(int showItem) {
		this.showItem = showItem;
	}

	public int getEllipseCount() {
		return ellipseCount;
	}

	public void setEllipseCount(int ellipseCount) {
		this.ellipseCount = ellipseCount;
	}

	public String getEllipseText() {
		return ellipseText;
	}

	public void setEllipseText(String ellipseText) {
		this.ellipseText = ellipseText;
	}

	public boolean isShowIfSinglePage() {
		return showIfSinglePage;
	}

	public void setShowIfSinglePage(boolean showIfSinglePage) {
		this.showIfSinglePage = showIfSinglePage;
	}

	public boolean isLoadFirstPage() {
		return loadFirstPage;
	}

	public void setLoadFirstPage(boolean loadFirstPage) {
		this.loadFirstPage = loadFirstPage;
	}

	public String getPrevText() {
		// The stored text is looked up again on read, while toString writes the raw field, so the
		// getter and the serialized value can differ.
		return I18nRes.findValue("_bpm.portal", prevText);
	}

	public void setPrevText(String prevText) {
		this.prevText = prevText;
	}

	public String getNextText() {
		return I18nRes.findValue("_bpm.portal", nextText);
	}

	public void setNextText(String nextText) {
		this.nextText = nextText;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public String getCallback() {
		return callback;
	}

	public void setCallback(String callback) {
		this.callback = callback;
	}

	public String getLinkTo() {
		return linkTo;
	}

	public void setLinkTo(String linkTo) {
		this.linkTo = linkTo;
	}

	@Override
	public String toString() {
		StringBuilder to = new StringBuilder();
		Field[] fileds = getClass().getDeclaredFields();
		try {
			for (int i = 0; i < fileds.length; i++) {
				Field field = fileds[i];
				boolean isStatic = Modifier.isStatic(field.getModifiers());
				if (isStatic) {
					continue;
				}
				// The fields are private, so access has to be enabled before get.
				field.setAccessible(true);
				// A null String field fails instanceof and is skipped entirely, emitting no key.
				if (field.get(this) instanceof String) {
					String v = (String) field.get(this);
					if (field.getName().equals("callback")) {
						to.append(field.getName()).append(":").append("function(pageNum, start, dom) {\n");
						to.append(v).append("\n");
						to.append("return false;\n");
						to.append("}");
					} else {
						// Values go out between quotes exactly as stored, e.g. the default linkTo
						// gives linkTo:"#", on its own line.
						to.append(field.getName()).append(":\"").append(v).append("\",").append("\n");
					}
				} else if (field.get(this) instanceof Integer) {
					int v = (Integer) field.get(this);
					// Ints and booleans go out unquoted, e.g. pageLimit:10, and
					// showIfSinglePage:true,.
					to.append(field.getName()).append(':').append(v).append(',').append("\n");
				} else if (field.get(this) instanceof Boolean) {
					boolean v = (Boolean) field.get(this);
					to.append(field.getName()).append(':').append(v).append(',').append("\n");
				}
			}
		} catch (Exception e) {
		}
		// If reflection fails midway, the loop stops and the fields emitted so far are still
		// wrapped into an object.
		String body = to.toString();
		if (body.trim().length() > 0) {
			// Drops the comma after the last entry. With callback last, the body ends in the
			// function's closing brace and is left alone. If callback is null it is skipped, so
			// currentPage:0, becomes the last entry and loses its comma.
			if (body.endsWith(",\n")) {
				body = body.substring(0, body.length() - ",\n".length());
			}
		}
		body += "\n";
		return "{\n" + body + "}";
	}
}
