/*
 * Opens pages on the running program by their commands and checks each one with assertPage. One
 * test first builds a throwaway business object with a single CITY column, then opens every field
 * component's settings page against that column. The other test opens connection-center and
 * service-task pages, plus the create page of every connection kind. Both tests depend on the base
 * class's session sid, and removeBO deletes the business object afterwards.
 */
package com.evvalio.bpms.form;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.evvalio.bpms.server.AWSServerTestBase;

/**
 * Pages opened by their commands on the running program: the settings page of each field component
 * (CONSOLE_M_UI_CONFIG, one template a component package) and connection-center and service-task
 * pages whose code puts no "sid". Each opens its template, shows no raw placeholder, and each of its
 * forms carries the session: the sid field that its code fills, or the page's script that takes the
 * sid from the page's address.
 */
public class UIComponentSettingsPagesTest extends AWSServerTestBase {

	private static final String APP = "_bpm.platform";
	/**
	 * Current milliseconds in base 36, upper-cased, so each run creates an entity name no earlier
	 * run used; 36 milliseconds would give "10".
	 */
	private static final String RUN = Long.toString(System.currentTimeMillis(), 36).toUpperCase();

	/** the component id and the package of its class, which names its template */
	private static final String[][] COMPONENTS = { { "Text", "common.text" }, { "Textarea", "common.textarea" }, { "Number", "common.number" }, { "Currency", "common.currency" },
			{ "ComboBox", "common.combobox" }, { "RadioGroups", "common.radiogroups" }, { "CheckboxGroups", "common.checkboxgroups" }, { "File", "common.file" }, { "Date", "common.date" },
			{ "Time", "common.time" }, { "DateTime", "common.datetime" }, { "HTMLEditor", "common.htmleditor" }, { "Slider", "common.slider" }, { "Button", "common.button" },
			{ "Rating", "common.rating" }, { "SwitchButton", "common.switchbutton" }, { "GridDictionary", "dict.griddictionary" }, { "FlatDictionary", "dict.flatdictionary" },
			{ "TreeDictionary", "dict.treedictionary" }, { "Address", "dict.address" }, { "Team", "dict.team" }, { "RelatedProcessTask", "process.relatedprocesstask" },
			{ "ProcessDefScope", "process.scope" }, { "FieldTable", "adv.fieldtable" }, { "LogoPhoto", "adv.logophoto" }, { "BOAC", "adv.boac" }, { "XCode", "adv.xcode" },
			{ "MobileGetBarCode", "mobile.getbarcode" }, { "MobileLocation", "mobile.location" } };

	/**
	 * each connection kind, with the values of its template that only its edit page or the other
	 * kind of the same template fills
	 */
	private static final String[][] KINDS = { { "jdbc" }, { "ws" }, { "ldap" }, { "jms" }, { "ftp" }, { "vfs" }, { "nativecall" }, { "http" }, { "com" }, { "sap" }, { "jde" },
			{ "filepoll" }, { "servicetask" }, { "wsprovider", "<#diyData>" }, { "sysidentity" }, { "keystore", "<#href>" }, { "wspolicy", "<#debug>" }, { "redis" },
			{ "mongoDB", "<#username>" }, { "hbase" }, { "kafka" }, { "zookeeper" }, { "spark", "<#user>", "<#authdb>", "<#replSet>" } };

	/**
	 * Static so that removeBO can reach it after the tests finish; it stays null until the create
	 * call succeeds.
	 */
	private static String boDefId;

	@BeforeClass
	public static void needsTheParts() {
		// A failed assumption here skips every test in the class instead of failing it.
		Assume.assumeTrue("the form controls and the connection center are not in the build yet", exists("com.evvalio.bpms.ui.FormUIController") && exists("com.evvalio.bpms.cc.command.CCController"));
	}

	@AfterClass
	public static void removeBO() throws Exception {
		// Removal is skipped when there was no session or the business object was never created.
		if (sid != null && boDefId != null) {
			post("CONSOLE_M_BO_DESIGN_REMOVE", "appId", APP, "groupName", "test", "boDefId", boDefId);
		}
	}

	@Test
	public void eachComponentOpensItsSettingsPage() throws Exception {
		// The id of the new business object is read from the "data" object that ok returns, and
		// every later call is keyed by it.
		boDefId = ok("CONSOLE_M_BO_DESIGN_CREATE", "appId", APP, "entityName", "UICFG" + RUN, "entityTitle", "UiCfg", "groupName", "test", "boType", "TABLE", "viewType", "", "viewSQL", "", "target", "_local")
				.getJSONObject("data").getString("id");
		// Saves exactly one column, CITY, of type TEXT; the empty rowid is what this save is given
		// for a new row.
		ok("CONSOLE_M_BO_DESIGN_MAPS_SAVE", "boDefId", boDefId, "data", "[{\"rowid\":\"\",\"MAP_TYPE\":\"COMMON\",\"FIELD_NAME\":\"CITY\",\"FIELD_TITLE\":\"City\",\"FIELD_TYPE\":\"TEXT\","
				+ "\"FIELD_LENGTH\":\"64\",\"FIELD_NULLABLE\":\"true\",\"FIELD_DEFAULT\":\"\",\"ISCOPY\":\"true\",\"ISDISPLAY\":\"true\",\"ISMODIFY\":\"true\",\"DISPLAY_TYPE\":\"\"}]");
		// Entry 0 is taken because CITY is the only column saved, so it is the item whose settings
		// pages are opened below.
		String boItemId = JSONArray.parseArray(post("CONSOLE_M_BO_DESIGN_MAP_GET_MAP_LIST_JSON", "boDefId", boDefId)).getJSONObject(0).getString("id");
		for (String[] ui : COMPONENTS) {
			// Each component id is prefixed with "AWSUI.", so the first entry asks for uiId
			// "AWSUI.Text".
			String page = page("CONSOLE_M_UI_CONFIG", "uiId", "AWSUI." + ui[0], "boDefId", boDefId, "boItemId", boItemId, "fieldName", "CITY", "config", "{}", "appId", APP);
			// The expected title is built from the package, so { "Text", "common.text" } must show
			// console.m.ui.design.common.text.htm.
			assertTrue(ui[0] + ": " + page, page.contains("<title>console.m.ui.design." + ui[1] + ".htm</title>"));
			assertPage(ui[0], page);
		}
	}

	@Test
	public void pagesWhoseCodePutsNoSidCarryTheSession() throws Exception {
		assertPage("list", page("CONSOLE_I_CC_SERVICE_LIST"));
		assertPage("mapping", page("CONSOLE_M_PROCESS_SERVICETASK_MAPPING_PAGE", "options", "{}"));
		assertPage("native calls", page("CONSOLE_I_CC_DESIGN_SIMULATE_NC_EXELIST", "id", "none"));
		assertPage("keystore upload", page("CC_WS_KEYSTORE", "maxFileSize", "10"));
		assertPage("api", page("CONSOLE_I_CC_API_INFO", "appId", APP, "apiCls", "com.evvalio.bpms.cc.command.CCController"));
		for (String[] kind : KINDS) {
			String page = page("CONSOLE_I_CC_DESIGN_OPEN", "id", "", "appId", APP, "type", kind[0], "operat", "create");
			// Starts at 1 because entry 0 is the kind itself; spark strips "<#user>", "<#authdb>"
			// and "<#replSet>", so only placeholders not listed here fail the check.
			for (int i = 1; i < kind.length; i++) {
				page = page.replace(kind[i], "");
			}
			assertPage(kind[0], page);
		}
	}

	/**
	 * A merged template with no raw placeholder, whose forms carry the session
	 */
	private static void assertPage(String name, String page) {
		assertFalse(name + ": " + page, page.contains("/template/page/"));
		// Matches a placeholder made of word characters, dots or hyphens, such as "<#sid>" or
		// "<#a.b-c>".
		assertFalse(name + " shows a raw placeholder: " + page, Pattern.compile("<#[\\w.-]+>").matcher(page).find());
		// True only when the page holds this exact script text, which reads sid from the query
		// string of the page's address.
		boolean fromAddress = page.contains("/[?&]sid=([^&#]*)/.exec(window.location.search)");
		// DOTALL lets a form span lines, and the lazy match stops at the first closing tag, so
		// each form is checked on its own.
		Matcher form = Pattern.compile("<form[^>]*>(.*?)</form>", Pattern.DOTALL).matcher(page);
		// A page with no form at all fails here, before the loop reads group 1.
		assertTrue(name + ": " + page, form.find());
		do {
			String f = form.group(1);
			// With sid "abc", a form passes if it holds name="sid" value="abc"; otherwise it
			// passes only when the page takes the sid from its address and the form has no sid
			// field of its own.
			assertTrue(name + ": a form without the session: " + f, f.contains("name=\"sid\" value=\"" + sid + "\"") || (fromAddress && !f.contains("name=\"sid\"")));
		} while (form.find());
	}
}
