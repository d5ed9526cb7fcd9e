/*
 * Drives the running server end to end through HTTP commands, checking answers, pages and database
 * rows. installProcess designs a BO and a form through the console. With the server stopped, it
 * then writes two process definitions into the app repository; the second is a copy whose first
 * step binds the form. It restarts the server so the definitions load, opens a console and a
 * client session, and grants admin the start. The ids made there sit in static fields shared by
 * the tests and removeProcess. Each test that starts an instance deletes it through maintain at
 * its end.
 */
package com.evvalio.bpms.client;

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

import com.evvalio.bpms.server.AWSServerTestBase;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The end-user client and the process maintenance console, through the program: the server is
 * started as the README does (its own process, working directory bin/, MariaDB on 127.0.0.1), a
 * two-step process (start, Apply, a gateway, Approve, end; both steps performed by admin) is
 * installed in the platform app, a security group grants admin its start, and admin starts it,
 * finds each task on the worklist, completes it, follows the track, and maintains instances in the
 * console.
 */
public class ClientAndMaintainTest extends AWSServerTestBase {

	/** the working directory of the server (its conf/ and, one level up, apps/) */
	private static final File BIN = new File(System.getProperty("aws.test.bin", "bin")).getAbsoluteFile();
	/**
	 * The id of the first definition; it is also the name of its folder, of its .bpmn file and of
	 * the classpath resource it is read from.
	 */
	private static final String PROCESS = "obj_client_test";
	/**
	 * Passed as processGroupId to every worklist command.
	 */
	private static final String GROUP = "grp_client_test";
	/** the same process with a form bound to its first step */
	private static final String FORM_PROCESS = "obj_client_form";
	private static final String APP = "_bpm.platform";
	/**
	 * The run's milliseconds in base 36, upper case (1000 ms would give RS), so each run's table
	 * and template names differ from those left by earlier runs.
	 */
	private static final String RUN = Long.toString(System.currentTimeMillis(), 36).toUpperCase();
	/**
	 * The BO's table: the console is given the entity name without the BO__ prefix, and the test
	 * expects the table to carry that prefix.
	 */
	private static final String TABLE = "BO__CLTRIP" + RUN;
	private static final String TEMPLATE = "test-ClientTripForm" + RUN + ".htm";

	/**
	 * Set by installProcess and read by removeProcess; they stay null if installation stopped
	 * before them.
	 */
	private static File processDir;
	private static File formProcessDir;
	private static String boDefId;
	private static String formDefId;
	/** the admin's client session (the console session is the base's sid) */
	private static String csid;
	/**
	 * The client session used by worklist, form and track commands.
	 */
	private static String clientSid;
	/** the security group that grants the start */
	private static String groupId;

	@BeforeClass
	public static void installProcess() throws Exception {
		// Both controllers must be on the classpath, otherwise the whole class is skipped.
		Assume.assumeTrue("the client is not in the build yet", exists("com.evvalio.bpms.client.BPMSClientController") && exists("com.evvalio.bpms.maintain.MaintainController"));
		// a BO and a form over it, designed in the console, to be bound to the first step of a second process
		JSONObject bo = ok("CONSOLE_M_BO_DESIGN_CREATE", "appId", APP, "entityName", TABLE.substring("BO__".length()), "entityTitle", "Trip", "groupName", "test", "boType", "TABLE", "viewType", "", "viewSQL", "",
				"target", "_local");
		// The new BO's id is read from the answer's data; the mappings, the form and the form set
		// of the step all refer to it.
		boDefId = bo.getJSONObject("data").getString("id");
		// Two fields: CITY, text of 64 and not nullable, and DAYS, number of 8 and nullable;
		// CITY's rule is what the form test later finds in the page's check.
		ok("CONSOLE_M_BO_DESIGN_MAPS_SAVE", "boDefId", boDefId, "data", "[" + field("CITY", "TEXT", "64", false) + "," + field("DAYS", "NUMBER", "8", true) + "]");
		JSONObject create = new JSONObject();
		// The creation data embeds the new BO's id, which links the form to it.
		create.put("data", "_AWSFORMMODIFYCOUNT{1}AWSFORMMODIFYCOUNT__AWSFORMMODIFYRECORD0{_BO_NAME{" + boDefId + "}BO_NAME__BO_TYPE{主表}BO_TYPE_}AWSFORMMODIFYRECORD0_");
		create.put("clientType", "pc");
		create.put("targetAppId", APP);
		formDefId = ok("CONSOLE_M_FORM_DESIGN_CREATE_AND_MAPS_SAVE", "appId", APP, "isCreate", "true", "formName", "ClientTripForm" + RUN, "formType", "test", "createFormData", create.toJSONString(),
				"columnType", "").getJSONObject("data").getString("id");
		// Writes the form's template under the name TEMPLATE, which removeProcess deletes.
		ok("CONSOLE_M_FORM_DESIGN_CREATE_AND_MAPS_SAVE_AJAX", "client", "pc", "formDefId", formDefId, "formFileName", TEMPLATE, "formItemDefId", "", "themeAppId", APP, "preThemeAppId", APP, "layoutType",
				"columnOne", "categoryName", "test", "isgrid", "false", "isURLForm", "false", "themeStructure", "");
		// definitions are read at the start
		stopServer();
		// the process definition, as the designer stores it in the app's repository
		processDir = new File(BIN.getParentFile(), "apps/install/_bpm.platform/repository/process/" + PROCESS);
		// The repository path is relative to the parent of bin.
		processDir.mkdirs();
		try (InputStream in = ClientAndMaintainTest.class.getResourceAsStream(PROCESS + ".bpmn")) {
			byte[] bpmn = in.readAllBytes();
			Files.write(new File(processDir, PROCESS + ".bpmn").toPath(), bpmn);
			// the first step binds the form, every field shown and modifiable
			String formSet = "<aws:formSet id=\"fs_apply\" formId=\"" + formDefId + "\" orderIndex=\"0\" copyConfig=\"\" historyConfig=\"\">"
					+ "<aws:boProperty id=\"bp_city\" boId=\"" + boDefId + "\" fieldName=\"CITY\" isDisplay=\"true\" isModify=\"true\"/>"
					+ "<aws:boProperty id=\"bp_days\" boId=\"" + boDefId + "\" fieldName=\"DAYS\" isDisplay=\"true\" isModify=\"true\"/></aws:formSet>";
			// replace renames every occurrence of the process id so the copy is a definition of
			// its own. replaceFirst puts the form set before the first routeTxt element.
			// quoteReplacement keeps any $ or backslash in the ids literal.
			String withForm = new String(bpmn, "UTF-8").replace(PROCESS, FORM_PROCESS).replaceFirst("<aws:routeTxt>", Matcher.quoteReplacement(formSet) + "<aws:routeTxt>");
			formProcessDir = new File(processDir.getParentFile(), FORM_PROCESS);
			formProcessDir.mkdirs();
			Files.write(new File(formProcessDir, FORM_PROCESS + ".bpmn").toPath(), withForm.getBytes("UTF-8"));
		}
		// Fresh sessions are made after the restart, because the definitions are only loaded then.
		startServer();
		// The console and the client each have their own login command and session.
		sid = login("CONSOLE_USER_LOGIN");
		csid = sid;
		clientSid = login("CLIENT_USER_LOGIN");
		// admin may start both processes: a security group names them and admin is its member
		groupId = grantStart("Client test starters " + RUN, "test", PROCESS, FORM_PROCESS);
	}

	@AfterClass
	public static void removeProcess() throws Exception {
		// Files are removed first, so they go even when no session was made.
		delete(processDir);
		delete(formProcessDir);
		// Without a console session nothing can be removed through the server.
		if (sid == null) {
			return;
		}
		removeGrant(groupId, "test");
		// Each id is checked because installation may have stopped before it was created.
		if (formDefId != null) {
			post("CONSOLE_M_FORM_DESIGN_REMOVE", "groupName", "test", "formDefId", formDefId);
		}
		if (boDefId != null) {
			post("CONSOLE_M_BO_DESIGN_REMOVE", "appId", APP, "groupName", "test", "boDefId", boDefId);
		}
		File app = new File(BIN.getParentFile(), "apps/install/" + APP);
		// Repository folders are named with an underscore before the id.
		deleteTree(new File(app, "repository/form/_" + formDefId));
		deleteTree(new File(app, "repository/bo/_" + boDefId));
		new File(app, "template/form/" + TEMPLATE).delete();
		// The BO's table is dropped directly in MariaDB; IF EXISTS covers a table that was never
		// made.
		try (Connection conn = DriverManager.getConnection(database(), "root", "")) {
			conn.createStatement().executeUpdate("DROP TABLE IF EXISTS " + TABLE);
		}
	}

	/**
	 * Builds one row of the BO mapping grid as JSON text, with the field shown, copied and
	 * modifiable.
	 */
	private static String field(String name, String type, String length, boolean nullable) {
		// With true, fastjson keeps insertion order, so the keys are written in the order they are
		// put.
		JSONObject f = new JSONObject(true);
		f.put("rowid", "");
		f.put("MAP_TYPE", "ENTITY");
		f.put("FIELD_NAME", name);
		f.put("FIELD_TITLE", name);
		f.put("FIELD_TYPE", type);
		f.put("FIELD_LENGTH", length);
		f.put("FIELD_NULLABLE", Boolean.toString(nullable));
		f.put("FIELD_DEFAULT", "");
		f.put("ISCOPY", "true");
		f.put("ISDISPLAY", "true");
		f.put("ISMODIFY", "true");
		f.put("DISPLAY_TYPE", "");
		return f.toJSONString();
	}

	@Test
	public void aTaskOpensSavesAndCompletesItsForm() throws Exception {
		// The client session as a URL parameter, appended to every command below.
		String s = "&sid=" + URLEncoder.encode(clientSid, "UTF-8");
		// Starting an instance answers with the URL of its first task's form; param reads the
		// instance and task ids from it.
		String url = send("jd", "cmd=CLIENT_BPM_WORKLIST_PROCESSINST_CREATE_AJAX&processGroupId=" + GROUP + "&processDefId=" + FORM_PROCESS + "&title=Trip+to+Nantes&createUserLocation=&startEventId=&transferPriority=1" + s);
		String processInstId = param(url, "processInstId");
		String apply = param(url, "taskInstId");

		// the worklist opens the task's form: the bound form with its fields
		String page = send("w", "cmd=CLIENT_BPM_FORM_MAIN_PAGE_OPEN&processInstId=" + processInstId + "&taskInstId=" + apply + "&openState=1&currentPage=1" + s);
		assertTrue(page, page.contains("id='CITY'") && page.contains("id='DAYS'"));
		// No template directive opening with <# may be left unrendered.
		assertFalse(page, page.contains("<#"));
		// the page holds its hidden fields and its check, which refuses the required CITY empty
		assertTrue(page, page.contains("name=\"formDefId\" value=\"" + formDefId + "\"") && page.contains("var ruleControl = "));
		// DOTALL lets .* run across lines from validateForm to the CITY check; the group captures
		// the options object, kept to one line by [^\n]*.
		Matcher check = Pattern.compile("function validateForm\\(\\) \\{.*validateUIComponentText\\('" + TABLE + "','CITY','CITY',(\\{[^\n]*\\}),cellvalue", Pattern.DOTALL).matcher(page);
		assertTrue(page, check.find());
		// CITY was designed not nullable, so isNullable must be false.
		assertFalse(check.group(1), JSONObject.parseObject(check.group(1)).getBooleanValue("isNullable"));

		// the form saves its data into a row of the BO, bound to the instance
		JSONObject saved = JSONObject.parseObject(send("jd", "cmd=CLIENT_BPM_FORM_PAGE_P_SAVE_DATA&processInstId=" + processInstId + "&taskInstId=" + apply + "&openState=1&currentPage=1&formDefId="
				+ formDefId + "&boDefId=" + boDefId + "&boId=&isCreate=true&isTransact=false&isValidateForm=false&commentInfo=&formData=" + URLEncoder.encode("{\"CITY\":\"Nantes\",\"DAYS\":\"3\"}", "UTF-8") + s));
		assertEquals(saved.toJSONString(), "ok", saved.getString("result"));
		assertEquals("Nantes", column("SELECT CITY FROM " + TABLE + " WHERE BINDID=?", processInstId));
		// Reopening the task must fill CITY from the saved row.
		String reopened = send("w", "cmd=CLIENT_BPM_FORM_MAIN_PAGE_OPEN&processInstId=" + processInstId + "&taskInstId=" + apply + "&openState=1&currentPage=1" + s);
		assertTrue(reopened, Pattern.compile("id='CITY'[^>]*value=\"Nantes\"").matcher(reopened).find());

		// the form exported as a PDF file, which its address gives
		JSONObject pdf = JSONObject.parseObject(send("jd", "cmd=CLIENT_BPM_TASK_FORM_EXPORT_PDF&processInstId=" + processInstId + "&taskInstId=" + apply + "&openState=1&currentPage=1&formId=" + formDefId + s));
		String address = pdf.getJSONObject("data").getString("downloadUrl");
		// The address is relative to the server and begins with ./df?.
		assertTrue(pdf.toJSONString(), address != null && address.startsWith("./df?"));
		// the values entered, and not the hidden field of the data read (escaped JSON)
		String text = pdfText(address);
		assertTrue(text, text.contains("CITY Nantes") && !text.contains("quot;"));

		// completing the task keeps the row
		JSONObject done = JSONObject.parseObject(send("jd", "cmd=CLIENT_BPM_TASK_TRANSACT_COMPLETE_TASK&processInstId=" + processInstId + "&taskInstId=" + apply
				+ "&activityDefId=ut_approve&isBranchValue=1&priority=1&title=Trip+to+Nantes&param=%7B%7D&participants=admin" + s));
		assertEquals(done.toJSONString(), "ok", done.getString("result"));
		assertEquals("ut_approve", column("SELECT ACTIVITYDEFID FROM WFC_TASK WHERE PROCESSINSTID=?", processInstId));
		assertEquals("3", column("SELECT DAYS FROM " + TABLE + " WHERE BINDID=?", processInstId));

		// Removes the instance so later lists start without it.
		maintain(processInstId, "delete");
	}

	@Test
	public void aProcessRunsFromItsStartToItsEnd() throws Exception {
		String s = "&sid=" + URLEncoder.encode(clientSid, "UTF-8");

		// the worklist of the process and the page that starts it
		String main = send("w", "cmd=CLIENT_BPM_WORKLIST_MAIN&processGroupId=" + GROUP + s);
		// The worklist names the process and links to the task commands.
		assertTrue(main, main.contains("Client test process") && main.contains("CLIENT_BPM_WORKLIST_TASK"));
		String prepare = send("w", "cmd=CLIENT_BPM_WORKLIST_PROCESSINST_CREATE_PREPARE&processGroupId=" + GROUP + "&processDefId=" + PROCESS + "&isAjax=false" + s);
		// The start page offers the start event as a choice.
		assertTrue(prepare, prepare.contains("<option value='start'>Start</option>"));

		// start: the first task is admin's
		String url = send("jd", "cmd=CLIENT_BPM_WORKLIST_PROCESSINST_CREATE_AJAX&processGroupId=" + GROUP + "&processDefId=" + PROCESS + "&title=Trip+to+Lyon&createUserLocation=&startEventId=&transferPriority=1" + s);
		String processInstId = param(url, "processInstId");
		String apply = param(url, "taskInstId");
		// The start answers with the first task's form, and that task must be on the to-do list.
		assertTrue(url, url.contains("CLIENT_BPM_FORM_MAIN_PAGE_OPEN"));
		assertTrue(todo(s).contains(id(apply)));

		// transact: the dialog names the next step and its performer, then the task is completed
		String dialog = send("jd", "cmd=CLIENT_BPM_TASK_TRANSACT&processInstId=" + processInstId + "&taskInstId=" + apply + "&openState=1&currentPage=1" + s);
		// The dialog offers ut_approve as the next step and admin as its performer.
		assertTrue(dialog, dialog.contains("value=\"ut_approve\"") && dialog.contains("value='admin'"));
		JSONObject done = JSONObject.parseObject(send("jd", "cmd=CLIENT_BPM_TASK_TRANSACT_COMPLETE_TASK&processInstId=" + processInstId + "&taskInstId=" + apply
				+ "&activityDefId=ut_approve&isBranchValue=1&priority=1&title=Trip+to+Lyon&param=%7B%7D&participants=admin" + s));
		assertEquals(done.toJSONString(), "ok", done.getString("result"));
		// The answer names the new task, which must differ from the one just completed.
		String approve = done.getJSONObject("data").getString("taskInstId");
		assertFalse(approve.equals(apply));
		String list = todo(s);
		assertTrue(list, list.contains(id(approve)) && !list.contains(id(apply)));
		// After completion the first task leaves the to-do list (box 2) and shows in box 5.
		assertTrue(box(s, 5).contains(id(apply)));

		// the last step ends the process
		String end = send("jd", "cmd=CLIENT_BPM_TASK_TRANSACT&processInstId=" + processInstId + "&taskInstId=" + approve + "&openState=1&currentPage=1" + s);
		assertTrue(end, end.contains("流程结束"));
		assertEquals("end", column("SELECT CONTROLSTATE FROM WFC_PROCESS WHERE ID=?", processInstId));
		// Both tasks have become history rows.
		assertEquals("2", column("SELECT COUNT(*) FROM WFH_TASK WHERE PROCESSINSTID=?", processInstId));
		assertFalse(todo(s).contains(id(approve)));
		// Box 1 lists the ended instance.
		assertTrue(box(s, 1).contains(id(processInstId)));

		// the track shows both steps done
		String track = send("w", "cmd=CLIENT_BPM_FORM_TRACK_OPEN&processInstId=" + processInstId + s);
		// The track lists both step ids in order and reports the process as ended.
		assertTrue(track, track.contains("stepIds</th><td>ut_apply,ut_approve<") && track.contains("流程已结束"));

		// a task that is done cannot be transacted again
		String again = send("jd", "cmd=CLIENT_BPM_TASK_TRANSACT&processInstId=" + processInstId + "&taskInstId=" + apply + "&openState=1&currentPage=1" + s);
		// The first task, now history, is refused with the task-ended message.
		assertTrue(again, again.contains("任务结束"));

		// the console removes the instance
		maintain(processInstId, "delete");
		assertEquals("0", column("SELECT COUNT(*) FROM WFC_PROCESS WHERE ID=?", processInstId));
	}

	@Test
	public void theConsoleSuspendsResumesAndRemovesInstances() throws Exception {
		String s = "&sid=" + URLEncoder.encode(clientSid, "UTF-8");
		// Console commands use the console session.
		String c = "&sid=" + URLEncoder.encode(csid, "UTF-8");
		String url = send("jd", "cmd=CLIENT_BPM_WORKLIST_PROCESSINST_CREATE_AJAX&processGroupId=" + GROUP + "&processDefId=" + PROCESS + "&title=Maintained&createUserLocation=&startEventId=&transferPriority=1" + s);
		String processInstId = param(url, "processInstId");
		String taskInstId = param(url, "taskInstId");

		// the console pages and lists
		String mainPage = send("w", "cmd=CONSOLE_PRM_MAIN_OPEN&appId=_bpm.platform" + c);
		// No task has been claimed, so claimCount on the main page is 0.
		assertTrue(mainPage, mainPage.contains("<tr><th>claimCount</th><td>0</td></tr>"));
		assertFalse(mainPage, mainPage.contains("<#"));
		String listPage = send("w", "cmd=CONSOLE_PRM_MAIN_PROCESSINST_OPEN" + c);
		assertTrue(listPage, listPage.contains("isSupportSAD") && listPage.contains("CONSOLE_PRM_MAIN_PROCESSINST_SEARCH_HTML"));
		// Lists from row 0, 50 rows a page, with no conditions; the new instance and its task must
		// appear.
		JSONObject inst = JSONObject.parseObject(send("jd", "cmd=CONSOLE_PRM_MAIN_PROCESSINST_SEARCH_HTML&appId=_bpm.platform&requestType=root&start=0&limit=50&param1=&condition=[]" + c));
		assertTrue(inst.toJSONString(), inst.getJSONObject("data").getString("html").contains(processInstId));
		JSONObject tasks = JSONObject.parseObject(send("jd", "cmd=CONSOLE_PRM_MAIN_TASKINST_SEARCH_HTML&appId=_bpm.platform&requestType=root&start=0&limit=50&param1=&condition=[]" + c));
		assertTrue(tasks.toJSONString(), tasks.getJSONObject("data").getString("html").contains(taskInstId));

		// process and task states, each change stored
		maintain(processInstId, "suspend");
		assertEquals("suspend", column("SELECT CONTROLSTATE FROM WFC_PROCESS WHERE ID=?", processInstId));
		maintain(processInstId, "resume");
		assertEquals("active", column("SELECT CONTROLSTATE FROM WFC_PROCESS WHERE ID=?", processInstId));
		// A task is suspended on its own, and successSize counts the tasks changed, here 1.
		JSONObject suspended = JSONObject.parseObject(send("jd", "cmd=CONSOLE_PRM_MAIN_TASKINST_OPERATION_SAVE&taskInstId=" + taskInstId + "&operationFlag=suspend&otherData={}" + c));
		assertEquals(suspended.toJSONString(), 1, suspended.getJSONObject("data").getIntValue("successSize"));
		assertEquals("suspend", column("SELECT CONTROLSTATE FROM WFC_TASK WHERE ID=?", taskInstId));
		send("jd", "cmd=CONSOLE_PRM_MAIN_TASKINST_OPERATION_SAVE&taskInstId=" + taskInstId + "&operationFlag=resume&otherData={}" + c);
		assertEquals("active", column("SELECT CONTROLSTATE FROM WFC_TASK WHERE ID=?", taskInstId));

		maintain(processInstId, "delete");
		// Deletion removes the instance and its current tasks alike.
		assertEquals("0", column("SELECT COUNT(*) FROM WFC_PROCESS WHERE ID=?", processInstId));
		assertEquals("0", column("SELECT COUNT(*) FROM WFC_TASK WHERE PROCESSINSTID=?", processInstId));
	}

	@Test
	public void theSenderRemindsTakesBackAndRevokes() throws Exception {
		String s = "&sid=" + URLEncoder.encode(clientSid, "UTF-8");
		String url = send("jd", "cmd=CLIENT_BPM_WORKLIST_PROCESSINST_CREATE_AJAX&processGroupId=" + GROUP + "&processDefId=" + PROCESS + "&title=Taken+back&createUserLocation=&startEventId=&transferPriority=1" + s);
		String processInstId = param(url, "processInstId");
		String apply = param(url, "taskInstId");

		// a reminder by mail counts on the instance and its open tasks
		JSONObject remind = JSONObject.parseObject(send("jd", "cmd=CLIENT_BPM_WORKLIST_PROCESS_REMINDERS&processInstId=" + processInstId + "&type=email" + s));
		assertEquals(remind.toJSONString(), "ok", remind.getString("result"));
		assertEquals("1", column("SELECT REMINDTIMES FROM WFC_PROCESS WHERE ID=?", processInstId));
		assertEquals("1", column("SELECT REMINDTIMES FROM WFC_TASK WHERE ID=?", apply));

		// a comment on the task is kept
		JSONObject comment = JSONObject.parseObject(send("jd", "cmd=CLIENT_BPM_FORM_PAGE_SAVE_COMMENT&processInstId=" + processInstId + "&taskInstId=" + apply + "&commentInfo=%7B%7D" + s));
		assertEquals(comment.toJSONString(), "ok", comment.getString("result"));

		// the sender takes the sent task back: Apply is open again
		send("jd", "cmd=CLIENT_BPM_TASK_TRANSACT_COMPLETE_TASK&processInstId=" + processInstId + "&taskInstId=" + apply
				+ "&activityDefId=ut_approve&isBranchValue=1&priority=1&title=Taken+back&param=%7B%7D&participants=admin" + s);
		assertEquals("ut_approve", column("SELECT ACTIVITYDEFID FROM WFC_TASK WHERE PROCESSINSTID=?", processInstId));
		// Undo is addressed by the id of the sent task and carries a reason.
		JSONObject undo = JSONObject.parseObject(send("jd", "cmd=CLIENT_BPM_WORKLIST_TASK_UNDO&taskInstId=" + apply + "&undoReason=wrong+step" + s));
		assertEquals(undo.toJSONString(), "ok", undo.getString("result"));
		assertEquals("ut_apply", column("SELECT ACTIVITYDEFID FROM WFC_TASK WHERE PROCESSINSTID=?", processInstId));

		// revoking puts the process back to its first step
		JSONObject revoke = JSONObject.parseObject(send("jd", "cmd=CLIENT_BPM_WORKLIST_PROCESS_REVOCATION&processInstId=" + processInstId + "&revocationReason=not+needed" + s));
		// After revocation a single current task remains.
		assertEquals(revoke.toJSONString(), "ok", revoke.getString("result"));
		assertEquals("1", column("SELECT COUNT(*) FROM WFC_TASK WHERE PROCESSINSTID=?", processInstId));

		maintain(processInstId, "delete");
	}

	@Test
	public void refusals() throws Exception {
		String s = "&sid=" + URLEncoder.encode(clientSid, "UTF-8");
		// no command answers without a session
		JSONObject refused = JSONObject.parseObject(send("jd", "cmd=CONSOLE_PRM_MAIN_OPEN"));
		assertEquals("error", refused.getString("result"));
		// a process that does not exist can be neither listed nor started
		assertTrue(send("w", "cmd=CLIENT_BPM_WORKLIST_MAIN&processGroupId=nothing" + s).contains("nothing"));
		assertTrue(send("w", "cmd=CLIENT_BPM_WORKLIST_PROCESSINST_CREATE_PREPARE&processGroupId=nothing&processDefId=nothing&isAjax=false" + s).contains("nothing"));
		// nor tracked
		assertTrue(send("w", "cmd=CLIENT_BPM_FORM_TRACK_OPEN&processInstId=nothing" + s).contains("nothing"));
	}

	@Test
	public void aReactivationWithoutAValidPerformerLeavesTheInstanceEnded() throws Exception {
		String s = "&sid=" + URLEncoder.encode(clientSid, "UTF-8");
		String processInstId = param(send("jd", "cmd=CLIENT_BPM_WORKLIST_PROCESSINST_CREATE_AJAX&processGroupId=" + GROUP + "&processDefId=" + PROCESS + "&title=Reactivated&createUserLocation=&startEventId=&transferPriority=1" + s), "processInstId");
		// Terminating first gives reactivation an ended instance to work on.
		maintain(processInstId, "terminate");
		// targetUser names no user, so no performer can be found for ut_apply.
		String other = URLEncoder.encode("{\"activitySelect\":\"ut_apply\",\"isClearHistory\":true,\"targetUser\":\"nobody\"}", "UTF-8");
		String r = send("jd", "cmd=CONSOLE_PRM_MAIN_PROCESSINST_OPERATION_SAVE&processInstId=" + processInstId + "&operationFlag=reactive&otherData=" + other + "&sid=" + URLEncoder.encode(csid, "UTF-8"));
		assertTrue(r, r.contains("没有有效的参与者"));
		// refused: still terminated, with its end time and its done task, and nothing to do
		assertEquals("terminate|1|1|0", column("SELECT CONCAT(CONTROLSTATE, '|', ENDTIME IS NOT NULL, '|', (SELECT COUNT(*) FROM WFH_TASK WHERE PROCESSINSTID=P.ID), '|', (SELECT COUNT(*) FROM WFC_TASK WHERE PROCESSINSTID=P.ID)) FROM WFC_PROCESS P WHERE ID=?", processInstId));
		maintain(processInstId, "delete");
	}

	/** a row of a worklist, by the id of its task or process */
	private static String id(String id) {
		return "\"id\":\"" + id + "\"";
	}

	private static String todo(String s) throws Exception {
		// The to-do list is box 2.
		return box(s, 2);
	}

	private static String box(String s, int boxType) throws Exception {
		// The parameters left empty put no filter on the list.
		String data = send("jd", "cmd=CLIENT_BPM_WORKLIST_TASK_SRAECH&boxType=" + boxType + "&start=0&limit=50&begin=&end=&title=&owner=&processGroupId=" + GROUP
				+ "&appId=_bpm.platform&iobd=&ior=&ios=&ioc=" + s);
		// Parsing fails the test if the answer is not a JSON array; the raw text is returned for
		// contains checks.
		JSONArray.parseArray(data);
		return data;
	}

	private static void maintain(String processInstId, String op) throws Exception {
		// Runs with the console session, and every operation must answer ok.
		JSONObject r = JSONObject.parseObject(send("jd", "cmd=CONSOLE_PRM_MAIN_PROCESSINST_OPERATION_SAVE&processInstId=" + processInstId + "&operationFlag=" + op + "&otherData={}&sid="
				+ URLEncoder.encode(csid, "UTF-8")));
		assertEquals(r.toJSONString(), "ok", r.getString("result"));
	}

	@Test
	public void theTrackShowsTheGatewayPathTheOpinionsAndEachNode() throws Exception {
		String s = "&sid=" + URLEncoder.encode(clientSid, "UTF-8");
		String url = send("jd", "cmd=CLIENT_BPM_WORKLIST_PROCESSINST_CREATE_AJAX&processGroupId=" + GROUP + "&processDefId=" + PROCESS + "&title=Tracked&createUserLocation=&startEventId=&transferPriority=1" + s);
		String processInstId = param(url, "processInstId");
		String apply = param(url, "taskInstId");

		// each step drafts its opinion and is completed; the process passes the gateway and ends
		comment(s, processInstId, apply, "Apply opinion");
		JSONObject done = JSONObject.parseObject(send("jd", "cmd=CLIENT_BPM_TASK_TRANSACT_COMPLETE_TASK&processInstId=" + processInstId + "&taskInstId=" + apply
				+ "&activityDefId=ut_approve&isBranchValue=1&priority=1&title=Tracked&param=%7B%7D&participants=admin" + s));
		String approve = done.getJSONObject("data").getString("taskInstId");
		comment(s, processInstId, approve, "Approve opinion");
		// Transacting the last step ends the process.
		send("jd", "cmd=CLIENT_BPM_TASK_TRANSACT&processInstId=" + processInstId + "&taskInstId=" + approve + "&openState=1&currentPage=1" + s);
		assertEquals("end", column("SELECT CONTROLSTATE FROM WFC_PROCESS WHERE ID=?", processInstId));

		// the opinions are committed with their tasks, no draft is left
		assertEquals("Apply opinion|Approve opinion", column("SELECT GROUP_CONCAT(MSG ORDER BY ACTIVITYNAME SEPARATOR '|') FROM WFC_COMMENT WHERE PROCESSINSTID=?", processInstId));
		// Drafts are moved out once their tasks are done.
		assertEquals("0", column("SELECT COUNT(*) FROM WFC_COMMENT_TEMP WHERE PROCESSINSTID=?", processInstId));

		// the flows into and out of the gateway are recorded, and the track shows them run
		assertEquals("f1,f2,f3,f4", column("SELECT GROUP_CONCAT(SEQUENCEFLOWDEFID ORDER BY SEQUENCEFLOWDEFID) FROM WFC_TRANSITION WHERE PROCESSINSTID=?", processInstId));
		String track = send("w", "cmd=CLIENT_BPM_FORM_TRACK_OPEN&processInstId=" + processInstId + s);
		// The gateway and the flows f2 and f4 must each be pushed with the run style.
		for (String id : new String[] { "gw", "f2", "f4" }) {
			assertTrue(track, track.contains("jsonIds.push('" + id + "');\n\tjson.push(processEndStyle.run);"));
		}

		// the detail of each node, the gateway and the events included
		for (String node : new String[] { "start:startEvent", "ut_apply:userTask", "gw:exclusiveGateway", "end:endEvent" }) {
			String detail = send("w", "cmd=CLIENT_BPM_FORM_TRACK_DEFAULT_DETAIL_OPEN&processInstId=" + processInstId + "&activityDefId=" + node.split(":")[0] + "&type=" + node.split(":")[1] + s);
			assertTrue(node + ": " + detail, detail.contains("client.bpm.form.track.style.default.detail.htm"));
		}
		// the detail of a step names it, who did it and the step it went to
		String detail = send("w", "cmd=CLIENT_BPM_FORM_TRACK_DEFAULT_DETAIL_OPEN&processInstId=" + processInstId + "&activityDefId=ut_apply&type=userTask" + s);
		// The detail names the step Apply, its performer's display name, and the next step
		// Approve.
		assertTrue(detail, detail.contains("<td>Apply</td>") && detail.contains("owner\">管理员</span>") && detail.contains("<span class=\"two\">Approve</span>"));
		// the pop-up of a user task, named by its task
		JSONObject pop = JSONObject.parseObject(send("jd", "cmd=CLIENT_BPM_FORM_TRACK_DEFAULT_DETAIL_POPBOX_OPEN&processInstId=" + processInstId + "&targetUser=admin&taskInstId=" + approve + s));
		assertEquals(pop.toJSONString(), "ok", pop.getString("result"));

		// a box the worklist does not list answers only its summary
		JSONArray box4 = JSONArray.parseArray(box(s, 4));
		// Box 4 answers an array of a single element.
		assertEquals(box4.toJSONString(), 1, box4.size());

		maintain(processInstId, "delete");
	}

	private static void comment(String s, String processInstId, String taskInstId, String msg) throws Exception {
		JSONObject info = new JSONObject();
		info.put("commentOption", "同意");
		info.put("msg", msg);
		info.put("isCommentCreate", true);
		// commentId is made distinct per call from nanoTime in base 36.
		info.put("commentId", Long.toString(System.nanoTime(), 36));
		JSONObject r = JSONObject.parseObject(send("jd", "cmd=CLIENT_BPM_FORM_PAGE_SAVE_COMMENT&processInstId=" + processInstId + "&taskInstId=" + taskInstId + "&commentInfo="
				+ URLEncoder.encode(info.toJSONString(), "UTF-8") + s));
		assertEquals(r.toJSONString(), "ok", r.getString("result"));
	}

	@Test
	public void theDelegatePageShowsATitleWithAQuoteAsItIs() throws Exception {
		String s = "&sid=" + URLEncoder.encode(clientSid, "UTF-8");
		String url = send("jd", "cmd=CLIENT_BPM_WORKLIST_PROCESSINST_CREATE_AJAX&processGroupId=" + GROUP + "&processDefId=" + PROCESS + "&title=Tom%27s+trip&createUserLocation=&startEventId=&transferPriority=1" + s);
		String processInstId = param(url, "processInstId");
		String page = send("w", "cmd=CLIENT_BPM_TASK_DELEGATE_TASK_PAGE&processInstId=" + processInstId + "&taskInstId=" + param(url, "taskInstId") + "&appId=" + APP + s);
		// The title sits in a single-quoted attribute, so its apostrophe must come out as &#39;.
		assertTrue(page, page.contains(")Tom&#39;s trip'>"));
		maintain(processInstId, "delete");
	}

	@Test
	public void theSubProcessPageShowsATitleWithMarkupAsItIs() throws Exception {
		String s = "&sid=" + URLEncoder.encode(clientSid, "UTF-8");
		String url = send("jd", "cmd=CLIENT_BPM_WORKLIST_PROCESSINST_CREATE_AJAX&processGroupId=" + GROUP + "&processDefId=" + PROCESS + "&title=Tom+%3Cb%3Etrip%3C%2Fb%3E&createUserLocation=&startEventId=&transferPriority=1" + s);
		String processInstId = param(url, "processInstId");
		String page = send("w", "cmd=CONSOLE_PRM_MAIN_SUBPROCESSINST_DATA_HTML&processInstId=" + processInstId + "&subProcessPath=&sid=" + URLEncoder.encode(csid, "UTF-8"));
		// The markup must come out as entities in the link text, and never as a live b element.
		assertTrue(page, page.contains(">Tom &lt;b&gt;trip&lt;/b&gt;</a>") && !page.contains("<b>trip"));
		maintain(processInstId, "delete");
	}

	@Test
	public void theAdHocPageOfADoneTaskSaysTheTaskHasEnded() throws Exception {
		String s = "&sid=" + URLEncoder.encode(clientSid, "UTF-8");
		String url = send("jd", "cmd=CLIENT_BPM_WORKLIST_PROCESSINST_CREATE_AJAX&processGroupId=" + GROUP + "&processDefId=" + PROCESS + "&title=Ad+hoc&createUserLocation=&startEventId=&transferPriority=1" + s);
		String processInstId = param(url, "processInstId");
		String apply = param(url, "taskInstId");
		send("jd", "cmd=CLIENT_BPM_TASK_TRANSACT_COMPLETE_TASK&processInstId=" + processInstId + "&taskInstId=" + apply
				+ "&activityDefId=ut_approve&isBranchValue=1&priority=1&title=Ad+hoc&param=%7B%7D&participants=admin" + s);
		// The first task, completed just before, is opened as an ad hoc page.
		String page = send("w", "cmd=CLIENT_BPM_TASK_ADHOC_TASK_PAGE&appId=" + APP + "&processInstId=" + processInstId + "&taskInstId=" + apply + "&activeType=0" + s);
		assertTrue(page, page.contains("任务结束"));
		maintain(processInstId, "delete");
	}

	@Test
	public void aPrintWithoutATaskSaysTheTaskIsMissing() throws Exception {
		String s = "&sid=" + URLEncoder.encode(clientSid, "UTF-8");
		String url = send("jd", "cmd=CLIENT_BPM_WORKLIST_PROCESSINST_CREATE_AJAX&processGroupId=" + GROUP + "&processDefId=" + PROCESS + "&title=Printed&createUserLocation=&startEventId=&transferPriority=1" + s);
		String processInstId = param(url, "processInstId");
		// An empty taskInstId names no task.
		String page = send("w", "cmd=CLIENT_BPM_FORM_PAGE_PRINT&processInstId=" + processInstId + "&taskInstId=&formDefId=" + s);
		// The instance is deleted before the assertion, so it goes even when the page is wrong.
		maintain(processInstId, "delete");
		assertTrue(page, page.contains("任务实例不存在"));
	}

	@Test
	public void theToDoListKeepsOnlyTheTasksOfTheChosenIOC() throws Exception {
		String s = "&sid=" + URLEncoder.encode(clientSid, "UTF-8");
		String url = send("jd", "cmd=CLIENT_BPM_WORKLIST_PROCESSINST_CREATE_AJAX&processGroupId=" + GROUP + "&processDefId=" + PROCESS + "&title=Cost+center&createUserLocation=&startEventId=&transferPriority=1" + s);
		String processInstId = param(url, "processInstId");
		String apply = param(url, "taskInstId");
		// The task's IOC is set directly in the table, where the worklist filter reads it.
		execute("UPDATE WFC_TASK SET IOC='CC-1' WHERE ID=?", apply);
		String query = "cmd=CLIENT_BPM_WORKLIST_TASK_SRAECH&boxType=2&start=0&limit=50&begin=&end=&title=&owner=&processGroupId=" + GROUP + "&appId=" + APP + "&iobd=&ior=&ios=&ioc=";
		// The ioc filter keeps the task for CC-1 and drops it for CC-2.
		assertTrue(send("jd", query + "CC-1" + s).contains(id(apply)));
		assertFalse(send("jd", query + "CC-2" + s).contains(id(apply)));
		maintain(processInstId, "delete");
	}
}
