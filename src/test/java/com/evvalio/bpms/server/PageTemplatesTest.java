/*
 * Opens many console and client pages through the shared server and checks that each came out
 * whole. A whole page is HTML, has no 500 title and no leftover <# template directive, and on some
 * pages has a form that carries the session. Setup installs a process file into the platform app
 * before a server restart and grants admin its start. The tests record the ids of the BO and form
 * they design in static fields, which removeModels uses to remove the designs, their files, the
 * BO's table and the grant. merged, assertMerged, assertFormSession and assertSession hold the
 * checks the tests share.
 */
package com.evvalio.bpms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.util.JavascriptEscape;

/**
 * Pages of the process designer, the data windows, the forms, the flat dictionary, the client's task
 * actions, the application management console, the SLA alarm detail and the organisation, each
 * opened with the parameters that its own page or code sends: every value that a page's template
 * names is filled on the path that opens it, so no raw placeholder shows.
 * A two-step process (Apply, Approve; both performed by admin) is installed in the platform app,
 * and a BO with a form over it is designed.
 */
public class PageTemplatesTest extends AWSServerTestBase {

	/**
	 * The server's working directory; its parent holds apps/install.
	 */
	private static final File BIN = new File(System.getProperty("aws.test.bin", "bin")).getAbsoluteFile();
	private static final String APP = "_bpm.platform";
	private static final String PROCESS = "obj_page_tpl";
	private static final String GROUP = "grp_page_tpl";
	/**
	 * Current millis in base 36, upper-cased, so names made here differ between runs: the BO
	 * table, form name, group name and alarm id all carry it.
	 */
	private static final String RUN = Long.toString(System.currentTimeMillis(), 36).toUpperCase();
	/**
	 * The table the BO is created over; removeModels drops it.
	 */
	private static final String TABLE = "BO__PAGETPL" + RUN;

	private static File processDir;
	private static String boDefId;
	private static String formDefId;
	private static String groupId;

	@BeforeClass
	public static void installProcess() throws Exception {
		// This runs after the base class's signIn has already started the server and signed in.
		Assume.assumeTrue("the designer and the client are not in the build yet", exists("com.evvalio.bpms.bpmn.modeler.ProcessBPMNDesignerController") && exists("com.evvalio.bpms.client.BPMSClientController"));
		// definitions and grants are read at the start
		stopServer();
		processDir = new File(BIN.getParentFile(), "apps/install/" + APP + "/repository/process/" + PROCESS);
		processDir.mkdirs();
		try (InputStream in = PageTemplatesTest.class.getResourceAsStream("/com/evvalio/bpms/client/obj_client_test.bpmn")) {
			// The test resource's process and group ids are replaced with this class's own, so the
			// copy installs as a separate process.
			String bpmn = new String(in.readAllBytes(), "UTF-8").replace("obj_client_test", PROCESS).replace("grp_client_test", GROUP);
			Files.write(new File(processDir, PROCESS + ".bpmn").toPath(), bpmn.getBytes("UTF-8"));
		}
		startServer();
		// sid is replaced with a session of the restarted server, which form then sends.
		sid = login("CONSOLE_USER_LOGIN");
		// the start is granted through a security group that names the process
		groupId = grantStart("Page test starters " + RUN, "test", PROCESS);
	}

	@AfterClass
	public static void removeModels() throws Exception {
		// Deleted first and regardless of sign-in, since the file was written before the server
		// restarted.
		deleteTree(processDir);
		if (sid == null) {
			return;
		}
		removeGrant(groupId, "test");
		if (formDefId != null) {
			post("CONSOLE_M_FORM_DESIGN_REMOVE", "groupName", "test", "formDefId", formDefId);
		}
		if (boDefId != null) {
			post("CONSOLE_M_BO_DESIGN_REMOVE", "appId", APP, "groupName", "test", "boDefId", boDefId);
		}
		File app = new File(BIN.getParentFile(), "apps/install/" + APP);
		// Model folders are named with an underscore before the definition id.
		deleteTree(new File(app, "repository/form/_" + formDefId));
		deleteTree(new File(app, "repository/bo/_" + boDefId));
		new File(app, "template/form/test-PageTpl" + RUN + ".htm").delete();
		new File(app, "template/form/test-PageTpl" + RUN + ".m.htm").delete();
		// IF EXISTS keeps this quiet when the BO was never created.
		try (Connection conn = DriverManager.getConnection(database(), "root", "")) {
			conn.createStatement().executeUpdate("DROP TABLE IF EXISTS " + TABLE);
		}
	}

	@Test
	public void processDesignerPages() throws Exception {
		// the user task's property page is the size of its tabs
		JSONObject task = JSONObject.parseObject("{\"no\":1,\"routeTxt\":{\"routeType\":\"com.evvalio.bpms.commons.performer.impl.user.FixUsers\",\"multiSelect\":true},"
				+ "\"humanPerformer\":{\"id\":\"hp1\",\"name\":\"admin\",\"resourceAssignmentExpressionModel\":{\"formalExpression\":\"admin\"}}}");
		// The designer's own data for the process supplies the process properties and the element
		// list that the property page expects in extendParamJson.
		JSONObject define = ok("CONSOLE_M_PROCESS_DESIGNER_DEFINE_DATA_JSON", "appId", APP, "processDefId", PROCESS, "operateType", "").getJSONObject("data");
		JSONObject extend = new JSONObject();
		extend.put("processDefId", PROCESS);
		extend.put("processProperties", define.getString("processProperties"));
		extend.put("nodeList", define.getJSONObject("elements").values());
		extend.put("elementName", "Apply");
		// Escaped once here and again along with the whole extend object, so the element
		// properties arrive as text nested inside text.
		extend.put("elementProperties", JavascriptEscape.escape(task.toJSONString()));
		String taskPage = merged("CONSOLE_M_PROCESS_DESIGNER_PROPERTIES_PAGE", "appId", APP, "processDefId", PROCESS, "elementId", "ut_apply", "operateType", "edit", "propertyType", "userTask",
				"extendParamJson", JavascriptEscape.escape(extend.toJSONString()), "schemeId", "", "activeTabId", "");
		// The page must use the user task's template, and staying under 200000 characters is the
		// size bound.
		assertTrue(taskPage.length() + " chars", taskPage.contains("console.m.process.design.usertask.properties.start.htm") && taskPage.length() < 200000);
		assertSession("CONSOLE_M_PROCESS_DESIGNER_PROPERTIES_PAGE", taskPage, sid);
		// the call activity and the automatic tasks: the gateway tab holds the values that all four fill before it
		extend.put("elementProperties", JavascriptEscape.escape("{\"errorStrategyModel\":{\"strategyType\":4}}"));
		// Each type is opened with the same extend object, varying only elementId and
		// propertyType.
		for (String type : new String[] { "callActivityCallingProcess", "serviceTask", "scriptTask", "businessRuleTask" }) {
			merged("CONSOLE_M_PROCESS_DESIGNER_PROPERTIES_PAGE", "appId", APP, "processDefId", PROCESS, "elementId", "obj_" + type, "operateType", "edit", "propertyType", type,
					"extendParamJson", JavascriptEscape.escape(extend.toJSONString()), "schemeId", "", "activeTabId", "");
		}

		assertSession("CONSOLE_M_PROCESS_DESIGNER_PORTAL", merged("CONSOLE_M_PROCESS_DESIGNER_PORTAL", "appId", APP, "processDefId", PROCESS), sid);
		merged("CONSOLE_M_PROCESS_DOC_TAB_OPEN", "processDefId", PROCESS);
		merged("CONSOLE_M_PROCESS_DOCUMENT_MAIN_READ", "uuid", PROCESS);
		merged("CONSOLE_M_PROCESS_USERTASK_ACTIVEAPP_SELECTFORM_OPEN", "processDefId", PROCESS, "elementId", "ut_apply", "appId", APP, "from", "process");
		merged("CONSOLE_M_PROCESS_USERTASK_SETTINGROUTEREF_PAGE", "processDefId", PROCESS, "elementId", "ut_apply", "routeType", "0", "index", "0", "transferRestriction", "", "tempRouteRef", "");
		assertSession("CONSOLE_M_PROCESS_DEF_LIST_PAGE", merged("CONSOLE_M_PROCESS_DEF_LIST_PAGE", "appId", APP, "categoryName", "", "searchKey", ""), sid);
	}

	@Test
	public void dataWindowAndFormPages() throws Exception {
		for (String scope : new String[] { "treesql", "rules" }) {
			// Opened once for each scope, with empty ids.
			merged("CONSOLE_M_DW_DESIGN_CFG_OPEN", "appId", APP, "dwViewId", "", "processGroupName", "", "processGroupId", "", "scope", scope, "ccid", "", "orderIndex", "0", "conditions", "", "istree", "false");
		}
		merged("CONSOLE_M_FORM_DESIGN_CONTAINER_SETTING_PAGE", "type", "grid", "includeSearcher", "", "includeToolbar", "", "hideTitle", "", "hideTab", "");
		assertFormSession("CONSOLE_M_DW_DESIGN_SEARCHER_UICONFIG", merged("CONSOLE_M_DW_DESIGN_SEARCHER_UICONFIG", "uiComponent", "地址簿", "uiRef", "", "tableName", "", "appId", APP));

		// a form over a BO, with a PC and a mobile template
		boDefId = ok("CONSOLE_M_BO_DESIGN_CREATE", "appId", APP, "entityName", TABLE.substring("BO__".length()), "entityTitle", "Page", "groupName", "test", "boType", "TABLE", "viewType", "", "viewSQL", "",
				"target", "_local").getJSONObject("data").getString("id");
		// Adds one text column, CITY of length 64, to the BO just created, whose entity name is
		// TABLE without its BO__ prefix.
		ok("CONSOLE_M_BO_DESIGN_MAPS_SAVE", "boDefId", boDefId, "data", "[{\"rowid\":\"\",\"MAP_TYPE\":\"COMMON\",\"FIELD_NAME\":\"CITY\",\"FIELD_TITLE\":\"City\",\"FIELD_TYPE\":\"TEXT\",\"FIELD_LENGTH\":\"64\","
				+ "\"FIELD_NULLABLE\":\"true\",\"FIELD_DEFAULT\":\"\",\"ISCOPY\":\"true\",\"ISDISPLAY\":\"true\",\"ISMODIFY\":\"true\",\"DISPLAY_TYPE\":\"\"}]");
		JSONObject create = new JSONObject();
		// The record text carries boDefId in the designer's record markers.
		create.put("data", "_AWSFORMMODIFYCOUNT{1}AWSFORMMODIFYCOUNT__AWSFORMMODIFYRECORD0{_BO_NAME{" + boDefId + "}BO_NAME__BO_TYPE{主表}BO_TYPE_}AWSFORMMODIFYRECORD0_");
		create.put("clientType", "pc");
		create.put("targetAppId", APP);
		// The new form's id is kept in formDefId for removeModels.
		formDefId = ok("CONSOLE_M_FORM_DESIGN_CREATE_AND_MAPS_SAVE", "appId", APP, "isCreate", "true", "formName", "PageTpl" + RUN, "formType", "test", "createFormData", create.toJSONString(), "columnType", "")
				.getJSONObject("data").getString("id");
		for (String client : new String[] { "pc", "mobile" }) {
			// Writes the PC template as test-PageTpl<RUN>.htm and the mobile one with .m before
			// .htm; removeModels deletes both.
			ok("CONSOLE_M_FORM_DESIGN_CREATE_AND_MAPS_SAVE_AJAX", "client", client, "formDefId", formDefId, "formFileName", "test-PageTpl" + RUN + ("pc".equals(client) ? "" : ".m") + ".htm", "formItemDefId", "",
					"themeAppId", APP, "preThemeAppId", APP, "layoutType", "columnOne", "categoryName", "test", "isgrid", "false", "isURLForm", "false", "themeStructure", "");
		}
		merged("CONSOLE_M_FORM_DESIGN_OPEN", "formDefId", formDefId, "pageType", "1", "selectIndex", "0", "appId", APP);
		String mobile = merged("CLIENT_M_FORM_DESIGN_MOBILE_DISPLAY_PREVIEW", "formDefId", formDefId, "client", "mobile");
		assertTrue(mobile, mobile.contains("client.bpm.form.page.import.js.mobile.htm") && mobile.contains("name=\"boId\""));
		// the mobile template that the designer wrote passes its verify
		String template = Files.readString(new File(BIN.getParentFile(), "apps/install/" + APP + "/template/form/test-PageTpl" + RUN + ".m.htm").toPath());
		JSONObject verify = ok("CONSOLE_M_FORM_DESIGN_DISPLAY_VERIFY", "formDefId", formDefId, "formItemDefId", "", "client", "mobile", "html", template, "hiddenFields", "").getJSONObject("data");
		assertEquals(verify.toJSONString(), 0, verify.getIntValue("error"));
		// Opens the copy page for the form at the Apply step of the installed process.
		merged("CLIENT_COMMON_FORM_COPY", "resourceId", formDefId, "formSets", "[{\"id\":\"fs1\",\"formId\":\"" + formDefId + "\",\"orderIndex\":0,\"copyConfig\":\"\",\"historyConfig\":\"\"}]",
				"processDefId", PROCESS, "elementId", "ut_apply", "userTaskModelVersionId", PROCESS, "userTaskProcessActivityId", "ut_apply", "copyOrHistoryType", "copy");
	}

	@Test
	public void flatDictionaryPages() throws Exception {
		String config = "{\"dataType\":\"localJDBC\",\"data\":{\"sql\":\"SELECT USERID,USERNAME,DEPARTMENTID FROM ORGUSER\",\"originalSql\":\"SELECT USERID,USERNAME,DEPARTMENTID FROM ORGUSER\"},"
				+ "\"display\":{\"source1\":\"DEPARTMENTID\",\"source2\":\"\"},\"mapping\":{\"source\":\"USERID\",\"showName\":\"USERNAME\"},\"fuzzySearch\":0}";
		// Opened first with the console session.
		merged("CLIENT_UI_FLATDICTIONARY_OPEN", "boItemValue", "", "boItemName", "CITY", "config", config, "grid", "", "group1Value", "");
		// A second client sign-in with deviceType=mobile; its session opens the mobile template of
		// the same page.
		String phone = JSONObject.parseObject(send("jd", "cmd=CLIENT_USER_LOGIN&userid=admin&pwd=1&lang=cn&deviceType=mobile")).getJSONObject("data").getString("sid");
		// Built by hand because page would add the console session instead of this one.
		String page = send("w", "cmd=CLIENT_UI_FLATDICTIONARY_OPEN&boItemValue=&boItemName=CITY&grid=&group1Value=&config=" + URLEncoder.encode(config, "UTF-8") + "&sid=" + URLEncoder.encode(phone, "UTF-8"));
		assertTrue(page, page.contains("console.m.ui.run.dict.flatdictionary.mobile.htm"));
		assertMerged("CLIENT_UI_FLATDICTIONARY_OPEN", page);
	}

	@Test
	public void managementConsolePages() throws Exception {
		assertFormSession("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_TAB_PAGE", merged("CONSOLE_ADMIN_AMC_APPLICATION_MANAGEMENT_TAB_PAGE", "appId", APP, "tabId", "toolbar-info"));
		assertFormSession("CONSOLE_ADMIN_AMC_DASHBOARD_PAGE", merged("CONSOLE_ADMIN_AMC_DASHBOARD_PAGE", "param", "{\"navIndex\":1}"));
		// the alarm detail's application row stands in the table, not in a cell
		String alarm = "page.tpl." + RUN;
		// A row for the alarm detail, keyed by this run's id and deleted again in the finally
		// block.
		execute("INSERT INTO SYS_SLA_ALARM(ID,INSTNAME,ALARMNAME,EVENTTIME,ALARMLEVEL,METRICID,TAKEVALUE,TAKEDETAIL,APPID,RESOURCEID,ISREAD) VALUES(?,'test','test',NOW(),1,'page.tpl',1,'','_bpm.platform','',0)", alarm);
		try {
			String detail = merged("CONSOLE_SLA_ALARM", "id", alarm);
			assertTrue(detail, detail.contains("<tr height=\"28\"><td>应用ID</td>") && !detail.contains("<td><tr"));
		} finally {
			execute("DELETE FROM SYS_SLA_ALARM WHERE ID=?", alarm);
		}
	}

	@Test
	public void taskActionPages() throws Exception {
		// Task pages are opened with a client session, not the console one.
		String client = login("CLIENT_USER_LOGIN");
		String csid = "&sid=" + URLEncoder.encode(client, "UTF-8");
		// The create answer carries a url with processInstId and taskInstId, which param pulls
		// out.
		String url = send("jd", "cmd=CLIENT_BPM_WORKLIST_PROCESSINST_CREATE_AJAX&processGroupId=" + GROUP + "&processDefId=" + PROCESS + "&title=Pages&createUserLocation=&startEventId=&transferPriority=1" + csid);
		String task = "&processInstId=" + param(url, "processInstId") + "&taskInstId=" + param(url, "taskInstId") + "&appId=" + APP + csid;
		// Some entries carry extra parameters after the command name; since cmd is joined
		// unencoded, these arrive as parameters of their own.
		for (String cmd : new String[] { "CLIENT_BPM_TASK_URGE_TASK_PAGE", "CLIENT_BPM_TASK_DELEGATE_TASK_PAGE", "CLIENT_BPM_TASK_ADHOC_TASK_PAGE&activeType=0", "CLIENT_BPM_TASK_CC_TASK_PAGE&readToType=",
				"CLIENT_BPM_TASK_NODE_COUNTERSIGN_PAGE&readToType=" }) {
			String page = send("w", "cmd=" + cmd + task);
			assertMerged(cmd, page);
			assertSession(cmd, page, client);
		}
		// Deletes the started instance through the console session.
		post("CONSOLE_PRM_MAIN_PROCESSINST_OPERATION_SAVE", "processInstId", param(url, "processInstId"), "operationFlag", "delete", "otherData", "{}");
	}

	@Test
	public void organisationPages() throws Exception {
		merged("CONSOLE_M_ORGANIZATION");
		merged("CONSOLE_M_ORG_ROLE_BATCH_REG_PAGE", "groupName", "Pages");
		merged("CONSOLE_M_TREEDICT_DEPARTMENT", "grid", "false", "idField", "", "nameField", "", "entityName", "", "valueType", "");
	}

	/**
	 * Opens a page with the console session and asserts that it came out whole.
	 */
	private static String merged(String cmd, String... params) throws Exception {
		// Uses the console session that page adds.
		String page = page(cmd, params);
		assertMerged(cmd, page);
		return page;
	}

	private static void assertMerged(String cmd, String page) {
		assertTrue(cmd + ": " + page, page.contains("<html") && !page.contains("<title>500"));
		// <# opens a template directive, so any occurrence means part of the template went
		// unfilled; up to 80 characters from it go into the message.
		int raw = page.indexOf("<#");
		assertFalse(cmd + ": " + (raw < 0 ? "" : page.substring(raw, Math.min(page.length(), raw + 80))), raw >= 0);
	}

	/**
	 * Every form of the page sends the session: a sid field of its own, or the one that the page's
	 * script takes from its address.
	 */
	private static void assertFormSession(String cmd, String page) {
		// Pages whose script reads sid from the address pass without a field.
		boolean fromAddress = page.contains("/[?&]sid=([^&#]*)/.exec(window.location.search)");
		// Matches name=sid with or without quotes, an optional id=sid, then the console's sid as
		// the value.
		Pattern field = Pattern.compile("name=\"?sid\"?( id=\"?sid\"?)? value=\"?" + Pattern.quote(sid));
		Matcher form = Pattern.compile("<form[^>]*>(.*?)</form>", Pattern.DOTALL).matcher(page);
		// At least one form must exist; every form found is then checked in turn.
		assertTrue(cmd + ": " + page, form.find());
		do {
			assertTrue(cmd + ": a form without the session: " + form.group(1), fromAddress || field.matcher(form.group(1)).find());
		} while (form.find());
	}

	/**
	 * The page's form sends the session: the sid field that its code fills, inside the form.
	 */
	private static void assertSession(String cmd, String page, String session) {
		// Only the first form is checked, from its opening tag to the first closing tag.
		String form = page.substring(page.indexOf("<form"), page.indexOf("</form>"));
		// Rejects a value that holds an input tag, and accepts three spellings of the sid field
		// carrying the given session.
		assertTrue(cmd + ": " + form, !form.contains("value=\"<input type=hidden") && (form.contains("name=sid value=" + session + ">")
				|| form.contains("name=sid id=sid value=" + session + ">") || form.contains("name=\"sid\" id=\"sid\" value=" + session + ">")));
	}
}
