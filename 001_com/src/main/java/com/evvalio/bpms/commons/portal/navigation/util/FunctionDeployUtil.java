/*
 * Builds one HTML string holding a button and the script function it calls. The server writes the
 * escaped url and the config object into the button's onclick handler. In the browser, a click
 * reads the page's sid field, puts it into the url and opens the deploy dialog in a pop-up window.
 */
package com.evvalio.bpms.commons.portal.navigation.util;

import com.evvalio.bpms.util.JavascriptEscape;

import java.util.Hashtable;

/**
 * The "deploy to navigation" button of the pages that can be shown as a menu
 */
public class FunctionDeployUtil {

	/**
	 * The button that opens the deploy dialog (CONSOLE_COMMON_NAVIGATION_DESIGN_DEPLOY_OPEN) of a
	 * page
	 *
	 * @param t url: the address the menu opens; config: a script object whose functionName is the
	 *            proposed name of the menu, e.g. {functionName:'Orders'}
	 * @return the html of the button with its script
	 */
	public static String getDeployButton(Hashtable<?, ?> t) {
		Object url = t.get("url");
		Object config = t.get("config");
		// A missing or blank config becomes an empty object literal, so the generated function
		// still has an object to return.
		String configScript = config == null || config.toString().trim().length() == 0 ? "{}" : config.toString();
		StringBuilder html = new StringBuilder();
		// Double quotes in the config become &quot; because the handler sits inside a
		// double-quoted attribute.
		html.append("<input type='button' class='button' value='发布到导航' onclick=\"deployToNavigation('")
				.append(JavascriptEscape.escape(url == null ? "" : url.toString())).append("', function(){return ")
				.append(configScript.replace("\"", "&quot;")).append(";});\">");
		html.append("<script type='text/javascript'>");
		html.append("function deployToNavigation(url, config){");
		// A config function that throws, or returns nothing, falls back to an empty object.
		html.append("var c = {};try{c = config() || {};}catch(e){}");
		html.append("var sidField = document.getElementsByName('sid');");
		html.append("var sid = sidField.length > 0 ? sidField[0].value : '';");
		// The url is unescaped in the browser, and then a '<#sid>' placeholder in it is replaced
		// by the session id.
		html.append("url = unescape(url).replace('<#sid>', sid);");
		html.append("window.open('./w?sid=' + encodeURIComponent(sid) + '&cmd=CONSOLE_COMMON_NAVIGATION_DESIGN_DEPLOY_OPEN&url=' + encodeURIComponent(url)");
		// functionName is URI-encoded twice, while sid and url are encoded once.
		html.append(" + '&functionName=' + encodeURIComponent(encodeURIComponent(c.functionName || '')), 'deployNavigation', 'width=620,height=460');");
		html.append("}");
		html.append("</script>");
		return html.toString();
	}
}
