/*
 * Drives the designers of business objects, forms, dictionaries and data windows through the
 * running server as admin, then uses the designed models as a form user would: file uploads,
 * dictionary dialogs, grids, exports, imports, charts, cross tables and UI data sources. Static
 * fields (boDefId, formDefId, dwViewId, excel) are set by early tests and read by later ones. The
 * name order fixed by the annotation is what makes a model exist before a test uses it, so a
 * renamed test can change what it finds. The table rows also build up across tests: Lyon 3 and
 * Nice 5, then Brest 4 and Metz 2 from the import, and the later sums and orders rest on them.
 * Most model, table and file names carry RUN, and each @AfterClass method removes what the
 * server's own remove commands leave on disk and in the database.
 */
package com.evvalio.bpms.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.evvalio.bpms.server.AWSServerTestBase;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Business objects, forms, form controls, dictionaries and data windows, through the program: the
 * server is started as the README does, and admin designs a BO table with two fields, a form bound
 * to it, a dictionary and a data window over the table, then uses them as a form user does. The
 * tests run in name order: each job works on what the jobs before it designed.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FormsAndDataWindowsTest extends AWSServerTestBase {

	/** the working directory of the server (its conf/ and, one level up, apps/) */
	private static final File BIN = new File(System.getProperty("aws.test.bin", "bin")).getAbsoluteFile();
	/**
	 * The platform app in which every model of this class is designed and installed.
	 */
	private static final String APP = "_bpm.platform";
	/** a name of this run, so that a run never meets the models of an earlier one */
	private static final String RUN = Long.toString(System.currentTimeMillis(), 36).toUpperCase();
	/**
	 * The BO create below is given the name without "BO__" and the table must come out with the
	 * prefix, which is how columns() and the inserts find it.
	 */
	private static final String TABLE = "BO__TRIP" + RUN;
	/**
	 * Group ids are lowercased; the same id names the data window's folder "dw/_" + GROUP and its
	 * model file.
	 */
	private static final String GROUP = "obj_dw_trip" + RUN.toLowerCase();
	private static final String DICT = "trip" + RUN.toLowerCase() + ".xml";
	private static final String TEMPLATE = "test-TripForm" + RUN + ".htm";

	/**
	 * Set by the BO design test and read by nearly every later test. It stays null when that test
	 * fails, and removeModels then skips the BO remove.
	 */
	private static String boDefId;
	private static String formDefId;
	/**
	 * The first view of the trips' data window, created by the e_ test and used by the grid,
	 * export, import, trigger and searcher tests.
	 */
	private static String dwViewId;
	/**
	 * The workbook path the import reads from; checkTripsImport rewrites the same file, and
	 * removeModels deletes it.
	 */
	private static File excel;

	@BeforeClass
	public static void needsTheParts() {
		// Both designers must be on the classpath, or the whole class is skipped.
		Assume.assumeTrue("the forms and data windows are not in the build yet", exists("com.evvalio.bpms.bo.design.BODesignController") && exists("com.evvalio.bpms.dw.exec.DWExecController"));
	}

	@AfterClass
	public static void removeModels() throws Exception {
		// Without a session no command can be sent, so nothing is removed at all.
		if (sid == null) {
			return;
		}
		if (formDefId != null) {
			// The form is removed before the BO it binds.
			post("CONSOLE_M_FORM_DESIGN_REMOVE", "groupName", "test", "formDefId", formDefId);
		}
		if (boDefId != null) {
			post("CONSOLE_M_BO_DESIGN_REMOVE", "appId", APP, "groupName", "test", "boDefId", boDefId);
		}
		// Deletes the dictionary by name even if the dictionary test already deleted it.
		post("CONSOLE_M_XMLDICT_FILE_SAVE", "appId", APP, "type", "delete", "dictName", DICT, "dictLine", "", "config", "");
		// what the removes leave: the model folders, the template and the table
		File repository = new File(BIN.getParentFile(), "apps/install/" + APP + "/repository");
		delete(new File(repository, "form/_" + formDefId));
		delete(new File(repository, "bo/_" + boDefId));
		delete(new File(repository, "dw/_" + GROUP));
		new File(BIN.getParentFile(), "apps/install/" + APP + "/template/form/" + TEMPLATE).delete();
		if (excel != null) {
			excel.delete();
		}
		// The table is dropped directly, since the BO remove alone leaves it.
		try (Connection conn = DriverManager.getConnection(database(), "root", "")) {
			conn.createStatement().executeUpdate("DROP TABLE IF EXISTS " + TABLE);
		}
	}

	@Test
	public void a_boDesignCreatesAndAltersItsTable() throws Exception {
		// A TABLE BO on the local target; the created table must already carry the BINDID system
		// column before any field is added.
		JSONObject bo = ok("CONSOLE_M_BO_DESIGN_CREATE", "appId", APP, "entityName", TABLE.substring("BO__".length()), "entityTitle", "Trip", "groupName", "test", "boType", "TABLE", "viewType", "", "viewSQL", "", "target", "_local");
		boDefId = bo.getJSONObject("data").getString("id");
		assertTrue(columns().contains("BINDID"));

		// Saving the field list alters the table: TEXT 64 becomes varchar(64) and NUMBER 8 becomes
		// int, as the column check below expects.
		ok("CONSOLE_M_BO_DESIGN_MAPS_SAVE", "boDefId", boDefId, "data", "[" + field("CITY", "City", "TEXT", "64") + "," + field("DAYS", "Days", "NUMBER", "8") + "]");
		String cols = columns();
		assertTrue(cols, cols.contains("CITY varchar(64)") && cols.contains("DAYS int"));
		// The field list reports the number field with the number UI component as its display
		// type.
		String list = post("CONSOLE_M_BO_DESIGN_MAP_GET_MAP_LIST_JSON", "boDefId", boDefId);
		assertTrue(list, list.contains("\"FIELD_NAME\":\"CITY\"") && list.contains("\"DISPLAY_TYPE\":\"AWSUI.Number\""));
	}

	@Test
	public void b_formDesignBindsTheBOFields() throws Exception {
		// The create data is a count followed by one record per bound BO; here one record whose
		// BO_TYPE value marks the main table.
		String data = "_AWSFORMMODIFYCOUNT{1}AWSFORMMODIFYCOUNT__AWSFORMMODIFYRECORD0{_BO_NAME{" + boDefId + "}BO_NAME__BO_TYPE{主表}BO_TYPE_}AWSFORMMODIFYRECORD0_";
		JSONObject create = new JSONObject();
		create.put("data", data);
		create.put("clientType", "pc");
		create.put("targetAppId", APP);
		// The form is named with RUN so a list or regex of a later test never meets an earlier
		// run's form.
		JSONObject form = ok("CONSOLE_M_FORM_DESIGN_CREATE_AND_MAPS_SAVE", "appId", APP, "isCreate", "true", "formName", "TripForm" + RUN, "formType", "test", "createFormData", create.toJSONString(), "columnType", "");
		formDefId = form.getJSONObject("data").getString("id");

		// the PC template of the default theme, one row a field
		JSONObject template = ok("CONSOLE_M_FORM_DESIGN_CREATE_AND_MAPS_SAVE_AJAX", "client", "pc", "formDefId", formDefId, "formFileName", TEMPLATE, "formItemDefId", "", "themeAppId", APP, "preThemeAppId", APP,
				"layoutType", "columnOne", "categoryName", "test", "isgrid", "false", "isURLForm", "false", "themeStructure", "");
		assertEquals("[\"CITY\",\"DAYS\"]", template.getJSONObject("data").getString("keys"));
		assertTrue(new File(BIN.getParentFile(), "apps/install/" + APP + "/template/form/" + TEMPLATE).isFile());

		// The preview renders an input per field whose id is the field name.
		String preview = page("CONSOLE_M_FORM_DESIGN_DISPLAY_PREVIEW", "formDefId", formDefId, "client", "pc");
		assertTrue(preview, preview.contains("id='CITY'") && preview.contains("id='DAYS'"));
	}

	/**
	 * Creates a form of the test BO with the same BO as its sub-table and gives its id
	 */
	private String formWithSubTable(String formName) throws Exception {
		// Count 2: record 0 binds the BO as the main table and record 1 binds the same BO again as
		// the sub-table.
		String data = "_AWSFORMMODIFYCOUNT{2}AWSFORMMODIFYCOUNT__AWSFORMMODIFYRECORD0{_BO_NAME{" + boDefId + "}BO_NAME__BO_TYPE{主表}BO_TYPE_}AWSFORMMODIFYRECORD0__AWSFORMMODIFYRECORD1{_BO_NAME{" + boDefId
				+ "}BO_NAME__BO_TYPE{子表}BO_TYPE_}AWSFORMMODIFYRECORD1_";
		JSONObject create = new JSONObject();
		create.put("data", data);
		create.put("clientType", "pc");
		create.put("targetAppId", APP);
		return ok("CONSOLE_M_FORM_DESIGN_CREATE_AND_MAPS_SAVE", "appId", APP, "isCreate", "true", "formName", formName, "formType", "test", "createFormData", create.toJSONString(), "columnType", "").getJSONObject("data").getString("id");
	}

	@Test
	public void b_subTableTemplateStaysWhenItsBOIsRetitled() throws Exception {
		String linesId = formWithSubTable("TripLinesForm" + RUN);
		File model = new File(BIN.getParentFile(), "apps/install/" + APP + "/repository/form/_" + linesId);
		File lines = new File(BIN.getParentFile(), "apps/install/" + APP + "/template/form/test-TripLines" + RUN + ".htm");
		// Base data of the trips' BO, shared by the retitle and by the restore in the finally
		// block, which differ only in entityTitle.
		String[] bo = { "appId", APP, "boDefId", boDefId, "collection", "false", "groupName", "test", "master", "admin", "isManaged", "false", "securityLevel", "0" };
		try {
			// the sub-table's template, under a name that does not end with the BO's title
			Matcher item = Pattern.compile("<id>([^<]+)</id>\\s*<title>Trip</title>").matcher(new String(Files.readAllBytes(new File(model, linesId + ".xml").toPath()), StandardCharsets.UTF_8));
			assertTrue(item.find());
			ok("CONSOLE_M_FORM_DESIGN_CREATE_AND_MAPS_SAVE_AJAX", "client", "pc", "formDefId", linesId, "formFileName", lines.getName(), "formItemDefId", item.group(1), "themeAppId", APP, "preThemeAppId", APP,
					"layoutType", "columnOne", "categoryName", "test", "isgrid", "true", "isURLForm", "false", "themeStructure", "");
			// Length of the generated sub-table template, to compare after the BO's title changes.
			long size = lines.length();
			// Retitles the BO to Trips, then asks the designer to update the form titles that
			// still read Trip.
			ok("CONSOLE_M_BO_DESIGN_BASEDATA_SAVE", concat(bo, "entityTitle", "Trips"));
			ok("CONSOLE_M_BO_DESIGN_SMART_UPDATE_FORM_TITLE", "boDefId", boDefId, "oldTitle", "Trip");
			assertTrue("the sub-table template is lost", size > 0 && lines.length() == size);
		} finally {
			// Restores the title Trip, since later tests find the sub-table item by
			// "<title>Trip</title>" in the form model.
			ok("CONSOLE_M_BO_DESIGN_BASEDATA_SAVE", concat(bo, "entityTitle", "Trip"));
			post("CONSOLE_M_FORM_DESIGN_REMOVE", "groupName", "test", "formDefId", linesId);
			delete(model);
			lines.delete();
		}
	}

	@Test
	public void b_managedBOThatIsNotRemovedStaysBoundInItsForm() throws Exception {
		String table = "BO__KEPT" + RUN;
		// A second BO of its own, so that making it managed never touches the trips' BO the other
		// tests rely on.
		String keptId = ok("CONSOLE_M_BO_DESIGN_CREATE", "appId", APP, "entityName", table.substring("BO__".length()), "entityTitle", "Kept", "groupName", "test", "boType", "TABLE", "viewType", "", "viewSQL", "", "target", "_local").getJSONObject("data").getString("id");
		JSONObject create = new JSONObject();
		create.put("data", "_AWSFORMMODIFYCOUNT{1}AWSFORMMODIFYCOUNT__AWSFORMMODIFYRECORD0{_BO_NAME{" + keptId + "}BO_NAME__BO_TYPE{主表}BO_TYPE_}AWSFORMMODIFYRECORD0_");
		create.put("clientType", "pc");
		create.put("targetAppId", APP);
		String keptFormId = ok("CONSOLE_M_FORM_DESIGN_CREATE_AND_MAPS_SAVE", "appId", APP, "isCreate", "true", "formName", "KeptForm" + RUN, "formType", "test", "createFormData", create.toJSONString(), "columnType", "").getJSONObject("data").getString("id");
		File form = new File(BIN.getParentFile(), "apps/install/" + APP + "/repository/form/_" + keptFormId);
		try {
			// a managed model is made unmanaged by its developer alone, so it is removed by hand below
			ok("CONSOLE_M_BO_DESIGN_BASEDATA_SAVE", "appId", APP, "boDefId", keptId, "entityTitle", "Kept", "collection", "false", "groupName", "test", "master", "admin", "isManaged", "true", "securityLevel", "0");
			// The remove of a managed BO must be refused, and the form model must still hold the
			// BO's id.
			String refused = post("CONSOLE_M_BO_DESIGN_REMOVE", "appId", APP, "groupName", "test", "boDefId", keptId);
			assertFalse(refused, refused.contains("\"result\":\"ok\""));
			assertTrue(new String(Files.readAllBytes(new File(form, keptFormId + ".xml").toPath()), StandardCharsets.UTF_8).contains(keptId));
		} finally {
			post("CONSOLE_M_FORM_DESIGN_REMOVE", "groupName", "test", "formDefId", keptFormId);
			delete(form);
			// Folder and table are removed by hand because the managed BO was never removed by the
			// command.
			delete(new File(BIN.getParentFile(), "apps/install/" + APP + "/repository/bo/_" + keptId));
			try (Connection conn = DriverManager.getConnection(database(), "root", "")) {
				conn.createStatement().executeUpdate("DROP TABLE IF EXISTS " + table);
			}
		}
	}

	@Test
	public void c_formFileControlUploadsListsDownloadsAndRemovesTheFilesOfAField() throws Exception {
		// the upload of the control: the field's place in groupValue, the file in a multipart body
		JSONObject group = new JSONObject();
		// Made-up process, task and BO ids carrying RUN; the stored file row is found later by its
		// BOID.
		group.put("processInstId", "p-" + RUN);
		group.put("taskInstId", "t-" + RUN);
		group.put("boId", "b-" + RUN);
		group.put("boDefId", boDefId);
		group.put("boItemName", "CITY");
		group.put("formFileId", "");
		group.put("remark", "");
		// Shared by the upload and the download. The repository name is URL-encoded for its '!'
		// and '-' characters, and fileValue names the field the file belongs to.
		String file = "appId=" + APP + "&repositoryName=" + URLEncoder.encode("!form-ui-file-", "UTF-8") + "&fileValue=CITY&fileName=plan.txt";
		// Uploads 11 bytes ("Rome, Paris" is 4 + 1 + 1 + 5 characters) as plan.txt.
		String up = http("uf?" + file + "&groupValue=" + URLEncoder.encode(group.toJSONString(), "UTF-8"), "Rome, Paris".getBytes(StandardCharsets.UTF_8));
		assertEquals(up, "ok", JSONObject.parseObject(up).getString("type"));
		String fileId = column("SELECT ID FROM WFC_FORMFILES WHERE BOID=?", "b-" + RUN);
		assertNotNull(fileId);
		// The stored size must equal the 11 uploaded bytes.
		assertEquals("11", column("SELECT FILESIZE FROM WFC_FORMFILES WHERE ID=?", fileId));
		// Some regular file whose path holds the file id must exist under the document center.
		try (Stream<Path> stored = Files.walk(docCenter().toPath())) {
			assertTrue(stored.anyMatch(f -> f.toString().contains(fileId) && Files.isRegularFile(f)));
		}

		// The control's file list for the same ids must show the uploaded name.
		JSONObject files = ok("CLIENT_UI_FILE_RENDER", "appId", APP, "processInstId", "p-" + RUN, "taskInstId", "t-" + RUN, "boDefId", boDefId, "boItemName", "CITY", "boId", "b-" + RUN, "readonly", "false");
		assertTrue(files.toJSONString(), files.getJSONObject("data").getString("html").contains("plan.txt"));
		// The download keyed by the file id in groupValue returns the uploaded text unchanged.
		assertEquals("Rome, Paris", http("df?" + file + "&groupValue=" + fileId, null));

		ok("CLIENT_UI_FILE_SAVE_COMMENT", "uuId", fileId, "remark", "the route");
		assertEquals("the route", column("SELECT REMARK FROM WFC_FORMFILES WHERE ID=?", fileId));
		// The command name is used as the server spells it. Removing the file drops its row, which
		// the null check below proves.
		ok("CLIENT_UI_FILE_ROVEME", "uuId", fileId, "appId", APP, "fileName", "plan.txt", "boDefId", boDefId, "boItemName", "CITY");
		assertEquals(null, column("SELECT ID FROM WFC_FORMFILES WHERE ID=?", fileId));
		// the remove also drops the folders it empties, the file center's own when it held only this file
		if (docCenter().exists()) {
			try (Stream<Path> stored = Files.walk(docCenter().toPath())) {
				assertFalse(stored.anyMatch(f -> f.toString().contains(fileId) && Files.isRegularFile(f)));
			}
		}
	}

	@Test
	public void d_dictionaryListsTheRowsOfItsQuery() throws Exception {
		// Lyon 3 and Nice 5, the rows the dictionary, grid, export, chart and cross table tests
		// count on.
		insertTrips();
		// Field entries are joined by "@@@@"; CITY is filterable and DAYS is not.
		String mapping = "<name>CITY</name><targetName>CITY</targetName><nameType>文本</nameType><title>City</title><width>100</width><isHidden>false</isHidden><isFilter>true</isFilter>@@@@"
				+ "<name>DAYS</name><targetName>DAYS</targetName><nameType>数值</nameType><title>Days</title><width>60</width><isHidden>false</isHidden><isFilter>false</isFilter>";
		// Saves a new dictionary over a plain SELECT of both fields of the trips table.
		String saved = post("CONSOLE_M_XMLDICT_FILE_SAVE", "appId", APP, "dictId", "", "type", "save", "dictName", DICT, "dictTitle", "Cities", "dictLine", "10", "dictSql", "SELECT CITY,DAYS FROM " + TABLE,
				"dataAdapter", "", "dictJsBefore", "", "dictJsAfter", "", "dictMapping", mapping, "source", "", "target", "", "categoryName", "", "administrator", "admin", "config", "");
		assertTrue(saved, saved.contains("\"msg\":\"success\""));

		// The dialog's config names the dictionary by file name; both inserted cities must be
		// listed.
		String dialog = page("CLIENT_UI_XMLDICT_OPEN", "appId", APP, "isGrid", "false", "condition", "", "config", "{\"dictionryName\":\"" + DICT + "\",\"multiple\":false}", "pageIndex", "1", "bindValue", "",
				"containerType", "common", "isFuzzySearch", "false");
		assertTrue(dialog, dialog.contains("Lyon") && dialog.contains("Nice"));
	}

	@Test
	public void d_dictionaryRowClickGetsTheValuesOfTheRow() throws Exception {
		String dialog = page("CLIENT_UI_XMLDICT_OPEN", "appId", APP, "isGrid", "false", "condition", "", "config", "{\"dictionryName\":\"" + DICT + "\",\"multiple\":false}", "pageIndex", "1", "bindValue", "",
				"containerType", "common", "isFuzzySearch", "false");
		// the page decodes the onclick attribute once: getValue(["Lyon","3"],...)
		assertTrue(dialog, dialog.contains("getValue([&quot;Lyon&quot;,&quot;3&quot;]"));
	}

	@Test
	public void d_dictionaryQueryPlanNameIsShownAsText() throws Exception {
		// A query plan name holding markup must come back escaped inside its div, with no raw tag
		// left.
		String plan = ok("CLIENT_UI_XMLDICT_SAVE_CONDITION", "appId", APP, "dictName", DICT, "condition", "{\"queryName\":\"<b>Long</b> trips\",\"share\":\"false\",\"conditions\":\"[]\"}", "uuId", "", "isDic", "true")
				.getJSONObject("data").getString("name");
		assertTrue(plan, plan.contains(">&lt;b&gt;Long&lt;/b&gt; trips</div>") && !plan.contains("<b>"));
	}

	@Test
	public void d_dictionaryTellsItsFileExistsAndDeletesIt() throws Exception {
		// The exists flag reads true before the delete and false after, so the same dictionary was
		// removed.
		assertEquals("true", ok("CONSOLE_M_XMLDICT_EDIT_FILEEXISTS", "appId", APP, "dictName", DICT).getJSONObject("data").getString("s"));
		ok("CONSOLE_M_XMLDICT_FILE_SAVE", "appId", APP, "type", "delete", "dictName", DICT, "dictLine", "", "config", "");
		assertEquals("false", ok("CONSOLE_M_XMLDICT_EDIT_FILEEXISTS", "appId", APP, "dictName", DICT).getJSONObject("data").getString("s"));
	}

	@Test
	public void e_dataWindowDesignStoresAViewOverTheTable() throws Exception {
		// Creates the data window group and its first view, AllTrips; dwType 0 with report type 1
		// is the grid kind the later grid commands use.
		JSONObject dw = JSONObject.parseObject(post("CONSOLE_M_DW_DESIGN_CONTINUOUS_SAVE", "appId", APP, "label", "AllTrips", "group", "common", "processGroupName", "Trips" + RUN, "processGroupId", GROUP, "dwType", "0", "dwReportType", "1", "categoryName", "test"));
		assertEquals(dw.toJSONString(), "ok", dw.getString("result"));
		dwViewId = dw.getJSONObject("data").getString("dwViewId");

		// CITY is filterable, which the searcher tests rely on.
		String columns = "[{\"COLUMN_FIELD\":\"CITY\",\"COLUMN_LABEL\":\"City\",\"COLUMN_ISFILTER\":\"true\"},{\"COLUMN_FIELD\":\"DAYS\",\"COLUMN_LABEL\":\"Days\",\"COLUMN_ISFILTER\":\"false\"}]";
		// The grid reads the BO table itself, identifies rows by ID and pages 15 rows at a time.
		ok("CONSOLE_M_DW_DESIGN_DATAGRID_SAVE", "appId", APP, "processGroupName", "Trips" + RUN, "processGroupId", GROUP, "dwViewId", dwViewId, "ccId", "", "pageSize", "15", "isMultiple", "0", "isShowNumberCol", "1",
				"showNumberColWidth", "", "dataBaseConn", "", "rowDefHeight", "0", "numberCellTotal", "", "wrap", "", "freezeCols", "", "nowrapTitle", "", "dataSourceType", "bo", "sqlDataSourceType", "", "ccUUID", "",
				"dataSource", TABLE, "countSql", "", "extendSql", "", "iDentifier", "ID", "behavior", "", "behaviorTarget", "", "behaviorConfig", "", "column", columns, "isSelect", "", "customSet", "", "reportExtend", "", "dataParams", "");

		// The design page must list the view by label and id.
		String design = page("CONSOLE_M_DW_DESIGN_PAGE", "appId", APP, "processGroupName", "Trips" + RUN, "processGroupId", GROUP, "title", "Trips" + RUN, "dwType", "", "dtt", "0", "categoryName", "test");
		assertTrue(design, design.contains("AllTrips") && design.contains(dwViewId));
		// The model file sits in "dw/_" + GROUP and names the grid's source as "bo:" plus the
		// table.
		String model = new String(Files.readAllBytes(new File(BIN.getParentFile(), "apps/install/" + APP + "/repository/dw/_" + GROUP + "/" + GROUP + ".xml").toPath()), "UTF-8");
		assertTrue(model, model.contains("datasource=\"bo:" + TABLE + "\"") && model.contains("field=\"CITY\""));
	}

	@Test
	public void e_dataWindowSchemePageOpensWithoutAProcess() throws Exception {
		// An empty processDefId must still open the page, which shows the group id in its own
		// cell.
		String scheme = page("CONSOLE_M_DW_DESIGN_DATASCHEME_PAGE", "appId", APP, "processGroupName", "Trips" + RUN, "title", "Trips" + RUN, "processDefId", "", "processGroupId", GROUP, "selId", "");
		assertTrue(scheme, scheme.contains("<td id=\"processGroupId\">" + GROUP + "</td>"));
	}

	@Test
	public void f_dataWindowPagesItsRowsAndExportsThem() throws Exception {
		// Only Lyon and Nice exist at this point, hence a total of "2" with Lyon first; item keys
		// carry a leading "_".
		JSONObject grid = ok("CLIENT_DW_DATA_GRIDJSON", "appId", APP, "processGroupId", GROUP, "dwViewId", dwViewId, "pageNow", "1", "condition", "", "limit", "15", "extend", "");
		JSONObject main = grid.getJSONObject("data").getJSONObject("maindata");
		assertEquals("2", main.getJSONObject("pageInfo").getString("total"));
		JSONArray items = main.getJSONArray("items");
		assertEquals("Lyon", items.getJSONObject(0).getString("_CITY"));

		// The export runs in the background and answers a cacheId. The history is polled every 500
		// ms, at most 30 times (15 s), until it shows the finished status; then it must name an
		// .xlsx file.
		JSONObject export = ok("CLIENT_DW_DATA_EXPORT", "appId", APP, "processGroupId", GROUP, "dwViewId", dwViewId, "condition", "", "type", "excel2007", "config", "{\"maxNum\":\"100\"}");
		assertNotNull(export.toJSONString(), export.getJSONObject("data").getString("cacheId"));
		String history = "";
		for (int i = 0; i < 30 && !history.contains("完成"); i++) {
			Thread.sleep(500);
			history = post("CLIENT_DW_DATA_EXPORT_HISTORY", "appId", APP, "processGroupId", GROUP, "dwViewId", dwViewId);
		}
		assertTrue(history, history.contains(".xlsx") && history.contains("完成"));
	}

	@Test
	public void f_dataWindowExportsSeveralThousandRowsAsAnExcel97File() throws Exception {
		try (Connection conn = DriverManager.getConnection(database(), "root", "")) {
			// 4100 rows sharing the bind id bind-many, all within the 5000 maximum below, so the
			// old Excel format must carry them all.
			PreparedStatement ps = conn.prepareStatement("INSERT INTO " + TABLE + " (ID,BINDID,CITY,DAYS,ISEND) VALUES (?,'bind-many','Many',1,0)");
			for (int i = 0; i < 4100; i++) {
				ps.setString(1, "many-" + i + "-" + RUN);
				ps.addBatch();
			}
			ps.executeBatch();
		}
		try {
			String cacheId = ok("CLIENT_DW_DATA_EXPORT", "appId", APP, "processGroupId", GROUP, "dwViewId", dwViewId, "condition", "", "type", "excel", "config", "{\"maxNum\":\"5000\"}").getJSONObject("data").getString("cacheId");
			JSONObject check = new JSONObject();
			// Polls every 500 ms, at most 60 times (30 s), until the check reports complete.
			for (int i = 0; i < 60 && !check.getBooleanValue("complete"); i++) {
				Thread.sleep(500);
				check = ok("CLIENT_DW_DATA_EXPORT_CHECK", "appId", APP, "processGroupId", GROUP, "cacheId", cacheId, "order", "", "type", "").getJSONObject("data");
			}
			assertEquals(check.toJSONString(), "success", check.getString("state"));
		} finally {
			// Removes the bulk rows by their bind id so later counts, sums and orders see only the
			// trips.
			execute("DELETE FROM " + TABLE + " WHERE BINDID=?", "bind-many");
		}
	}

	@Test
	public void f_dataWindowExportsItsRowsAsAPDF() throws Exception {
		// the title's full-width brackets and the number column's label are Chinese text
		String text = pdfExport("appId", APP, "processGroupId", GROUP, "dwViewId", dwViewId);
		// The title joins the group name and the view label inside full-width brackets, and each
		// row reads "city days", as in "Lyon 3".
		assertTrue(text, text.contains("Trips" + RUN + "（AllTrips）") && text.contains("序号") && text.contains("Lyon 3") && text.contains("Nice 5"));
	}

	/**
	 * The text of the PDF export of a view, once the export is done
	 */
	private static String pdfExport(String... view) throws Exception {
		// A maximum of 100 rows, more than the table holds in any test that calls this.
		return pdfExportOf("{\"maxNum\":\"100\"}", view);
	}

	/**
	 * The text of the PDF export of a view with the export dialog's config
	 */
	private static String pdfExportOf(String config, String... view) throws Exception {
		// The export command gets the view's pairs, then type pdf and the given config.
		String cacheId = ok("CLIENT_DW_DATA_EXPORT", concat(view, "condition", "", "type", "pdf", "config", config)).getJSONObject("data").getString("cacheId");
		JSONObject check = new JSONObject();
		for (int i = 0; i < 30 && !check.getBooleanValue("complete"); i++) {
			Thread.sleep(500);
			// view[3] is the processGroupId value, since the pairs start appId, APP,
			// processGroupId, group.
			check = ok("CLIENT_DW_DATA_EXPORT_CHECK", "appId", APP, "processGroupId", view[3], "cacheId", cacheId, "order", "", "type", "").getJSONObject("data");
		}
		assertEquals(check.toJSONString(), "success", check.getString("state"));
		// The finished check's urljson carries the download URL, whose PDF text is returned.
		return pdfText(check.getJSONObject("urljson").getString("msg"));
	}

	@Test
	public void g_dataWindowImportsTheRowsOfAnExcelFile() throws Exception {
		// without an import button the view offers no import
		JSONObject items = ok("CLIENT_DW_IMPORT_GETFORMITEMS", "appId", APP, "processGroupId", GROUP, "dwViewId", dwViewId);
		assertEquals("暂时没有配置导入规则", items.getJSONObject("data").getString("msg"));

		// the import button of the view: the sheet of the form goes to the BO table as data only
		String key = GROUP + "|" + formDefId;
		// One sheet for the form key with up to 100 rows, added as data only into the trips table,
		// with CITY and DAYS matched by their titles.
		String config = "[{\"formDefId\":\"" + key + "\",\"maxRow\":100,\"javaEvents\":[],\"formExcelShowName\":\"Trips\",\"importStrategy\":{\"addImport\":{\"strategybase\":\"onlyimportdata\","
				+ "\"boList\":[{\"boDefName\":\"" + TABLE + "\",\"boItems\":[{\"name\":\"CITY\",\"title\":\"City\",\"type\":\"TEXT\"},{\"name\":\"DAYS\",\"title\":\"Days\",\"type\":\"NUMBER\"}]}]}}}]";
		JSONObject button = new JSONObject();
		button.put("BID", "");
		button.put("BUTTON_ID", "importDWData");
		button.put("BUTTON_NAME", "Import");
		button.put("CONFIG", config);
		button.put("ISSHOW", true);
		button.put("SELECTSHOW", false);
		// Saves the view's toolbar with this import button; checkTripsImport later reads the
		// button back from the same toolbar.
		ok("CONSOLE_M_DW_DESIGN_BUTTON_SAVE", "appId", APP, "ccid", "", "dwViewId", dwViewId, "processGroupName", "Trips" + RUN, "processGroupId", GROUP, "buttons", "[" + button.toJSONString() + "]");

		// the uploaded workbook, where the upload leaves it in the temporary repository
		excel = new File(docCenter(), APP + "/tmp/ide_import/ide_file/trips" + RUN + ".xlsx");
		// The upload's temporary folder may not exist yet on a fresh document center.
		excel.getParentFile().mkdirs();
		try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = new FileOutputStream(excel)) {
			XSSFSheet sheet = wb.createSheet("Trips");
			// A header row of titles, then two trips; the day cells of data rows are written as
			// numbers, and the header's as text.
			String[][] rows = { { "City", "Days" }, { "Brest", "4" }, { "Metz", "2" } };
			for (int i = 0; i < rows.length; i++) {
				XSSFRow row = sheet.createRow(i);
				row.createCell(0).setCellValue(rows[i][0]);
				if (i == 0) {
					row.createCell(1).setCellValue(rows[i][1]);
				} else {
					row.createCell(1).setCellValue(Integer.parseInt(rows[i][1]));
				}
			}
			wb.write(out);
		}
		String[] view = { "appId", APP, "processGroupId", GROUP, "dwViewId", dwViewId };
		// The check step is told the workbook's file name under the form key and answers the id of
		// the import.
		String id = ok("CLIENT_DW_IMPORT_CHECKEXCELFILE", concat(view, "importFiles", "{\"" + key + "\":\"" + excel.getName() + "\"}", "importStrategy", "add")).getJSONObject("data").getString("id");
		waitFor("CLIENT_DW_IMPORT_GETCHECKPROCESS", concat(view, "id", id));
		String check = post("CLIENT_DW_IMPORT_GETCHECKRESULT", concat(view, "id", id, "header", ""));
		// The check preview must show Brest as the first city and report no errors.
		assertTrue(check, check.contains("\"preview_0\":\"Brest\"") && check.contains("\"errorNum\":0"));

		ok("CLIENT_DW_IMPORT_EXECUTEIMPORTEVENT", concat(view, "id", id));
		waitFor("CLIENT_DW_IMPORT_GETIMPORTPROCESS", concat(view, "id", id));
		String result = post("CLIENT_DW_IMPORT_GETIMPORTRESULT", concat(view, "id", id));
		assertTrue(result, result.contains("成功新增了2条数据"));
		// Metz was stored with its 2 days, read back as text.
		assertEquals("2", column("SELECT DAYS FROM " + TABLE + " WHERE CITY=?", "Metz"));
	}

	@Test
	public void h_aSQLKeywordCannotNameAField() throws Exception {
		// Rebuilds the whole field list from the current fields, keeping their rowids, since the
		// save takes the full list.
		String list = post("CONSOLE_M_BO_DESIGN_MAP_GET_MAP_LIST_JSON", "boDefId", boDefId);
		JSONArray fields = JSONArray.parseArray(list);
		StringBuilder data = new StringBuilder("[");
		for (int i = 0; i < fields.size(); i++) {
			JSONObject f = fields.getJSONObject(i);
			data.append(field(f.getString("rowid"), f.getString("FIELD_NAME"), f.getString("FIELD_TITLE"), f.getString("FIELD_TYPE"), f.getString("FIELD_LENGTH"))).append(',');
		}
		// ORDER is an SQL keyword, appended as a third field.
		data.append(field("ORDER", "Order", "TEXT", "10")).append(']');
		JSONObject ro = JSONObject.parseObject(post("CONSOLE_M_BO_DESIGN_MAPS_SAVE", "boDefId", boDefId, "data", data.toString()));
		assertEquals(ro.toJSONString(), "error", ro.getString("result"));
		assertTrue(ro.getString("msg"), ro.getString("msg").contains("ORDER"));
		// The refused save must leave the table without an ORDER column.
		assertFalse(columns().contains("ORDER"));
	}

	@Test
	public void i_aFormNeedsAMainTable() throws Exception {
		JSONObject create = new JSONObject();
		// A count of 0 binds no BO at all, so the form has no main table.
		create.put("data", "_AWSFORMMODIFYCOUNT{0}AWSFORMMODIFYCOUNT_");
		create.put("clientType", "pc");
		JSONObject ro = JSONObject.parseObject(post("CONSOLE_M_FORM_DESIGN_CREATE_AND_MAPS_SAVE", "appId", APP, "isCreate", "true", "formName", "NoTable" + RUN, "formType", "test", "createFormData", create.toJSONString(), "columnType", ""));
		assertEquals(ro.toJSONString(), "warning", ro.getString("result"));
		assertTrue(ro.getString("msg"), ro.getString("msg").contains("主表"));
	}

	@Test
	public void j_aViewNameStandsOnceInADataWindow() throws Exception {
		// A second view labelled AllTrips in the same group is refused, and the message names the
		// label in brackets.
		JSONObject ro = JSONObject.parseObject(post("CONSOLE_M_DW_DESIGN_SAVE", "appId", APP, "label", "AllTrips", "group", "common", "processGroupName", "Trips" + RUN, "processGroupId", GROUP, "isCopy", "false", "dwViewId", "", "dwReportType", "1"));
		assertEquals(ro.toJSONString(), "error", ro.getString("result"));
		assertTrue(ro.getString("msg"), ro.getString("msg").contains("[AllTrips]"));
	}

	@Test
	public void k_searcherValuesAreBoundNotSpliced() throws Exception {
		// An equality search on Lyon finds its one row.
		String lyon = "{\"cond\":{\"likeC\":[{\"Field\":\"CITY\",\"Compare\":\"=\",\"Type\":\"TEXT\",\"ConditionValue\":\"Lyon\"}]}}";
		JSONObject grid = ok("CLIENT_DW_DATA_GRIDJSON", "appId", APP, "processGroupId", GROUP, "dwViewId", dwViewId, "pageNow", "1", "condition", lyon, "limit", "15", "extend", "");
		assertEquals("1", grid.getJSONObject("data").getJSONObject("maindata").getJSONObject("pageInfo").getString("total"));

		// A value holding quotes and OR is compared as a literal, so no row matches and the total
		// is 0.
		String injected = "{\"cond\":{\"likeC\":[{\"Field\":\"CITY\",\"Compare\":\"=\",\"Type\":\"TEXT\",\"ConditionValue\":\"x' OR '1'='1\"}]}}";
		grid = ok("CLIENT_DW_DATA_GRIDJSON", "appId", APP, "processGroupId", GROUP, "dwViewId", dwViewId, "pageNow", "1", "condition", injected, "limit", "15", "extend", "");
		assertEquals("0", grid.getJSONObject("data").getJSONObject("maindata").getJSONObject("pageInfo").getString("total"));
	}

	/**
	 * A field with no rowid, which the save takes as a new field.
	 */
	private static String field(String name, String title, String type, String length) {
		return field("", name, title, type, length);
	}

	private static String field(String rowid, String name, String title, String type, String length) {
		// The ordered JSONObject keeps the keys in insertion order in the JSON text.
		JSONObject f = new JSONObject(true);
		f.put("rowid", rowid);
		f.put("MAP_TYPE", "COMMON");
		f.put("FIELD_NAME", name);
		f.put("FIELD_TITLE", title);
		f.put("FIELD_TYPE", type);
		f.put("FIELD_LENGTH", length);
		f.put("FIELD_NULLABLE", "true");
		f.put("FIELD_DEFAULT", "");
		f.put("ISCOPY", "true");
		f.put("ISDISPLAY", "true");
		f.put("ISMODIFY", "true");
		f.put("DISPLAY_TYPE", "");
		return f.toJSONString();
	}

	private static void insertTrips() throws Exception {
		try (Connection conn = DriverManager.getConnection(database(), "root", "")) {
			// Each row gets ISEND 0 and ids trip-0-RUN for Lyon and trip-1-RUN for Nice; the
			// update import and XCode tests refer to trip-0 by that id.
			PreparedStatement ps = conn.prepareStatement("INSERT INTO " + TABLE + " (ID,BINDID,CITY,DAYS,ISEND) VALUES (?,?,?,?,0)");
			String[][] rows = { { "Lyon", "3" }, { "Nice", "5" } };
			for (int i = 0; i < rows.length; i++) {
				ps.setString(1, "trip-" + i + "-" + RUN);
				ps.setString(2, "bind-" + i + "-" + RUN);
				ps.setString(3, rows[i][0]);
				ps.setInt(4, Integer.parseInt(rows[i][1]));
				ps.executeUpdate();
			}
		}
	}

	/**
	 * The columns of the test table as "NAME type" lines
	 */
	private static String columns() throws Exception {
		StringBuilder sb = new StringBuilder();
		try (Connection conn = DriverManager.getConnection(database(), "root", "")) {
			// Columns of TABLE in the current database, each line "NAME type", for example "CITY
			// varchar(64)".
			PreparedStatement ps = conn.prepareStatement("SELECT COLUMN_NAME, COLUMN_TYPE FROM information_schema.COLUMNS WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME=?");
			ps.setString(1, TABLE);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				sb.append(rs.getString(1)).append(' ').append(rs.getString(2)).append('\n');
			}
		}
		return sb.toString();
	}

	private static String[] concat(String[] a, String... b) {
		// Returns a new array holding a's items followed by b's; neither input is changed.
		String[] r = new String[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/**
	 * Polls a progress command of the import until it reports 100.
	 */
	private static void waitFor(String cmd, String... params) throws Exception {
		// Checks up to 60 times, sleeping 500 ms only while the progress is below 100, then
		// asserts that 100 was reached.
		int progress = 0;
		for (int i = 0; i < 60 && progress < 100; i++) {
			progress = ok(cmd, params).getJSONObject("data").getIntValue("progress");
			if (progress < 100) {
				Thread.sleep(500);
			}
		}
		assertEquals(cmd, 100, progress);
	}

	/**
	 * The document center of the server (dc.path of its conf/server.xml, relative to bin/)
	 */
	private static File docCenter() throws Exception {
		// Reads the value of the element whose name attribute is dc.path. That path is taken
		// relative to BIN; without it the document center is doccenter next to BIN.
		String conf = new String(Files.readAllBytes(new File(BIN, "conf/server.xml").toPath()), "UTF-8");
		Matcher m = Pattern.compile("name=\"dc.path\">([^<]+)<").matcher(conf);
		return m.find() ? new File(BIN, m.group(1).trim()) : new File(BIN.getParentFile(), "doccenter");
	}

	/**
	 * A GET (content null) or a multipart upload of content to /r/path with the admin's session.
	 */
	private static String http(String path, byte[] content) throws Exception {
		// The port comes from aws.test.port, defaulting to 10008. The path already carries a
		// query, so the sid is joined with '&'.
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + System.getProperty("aws.test.port", "10008") + "/r/" + path + "&sid=" + sid).openConnection();
		if (content != null) {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			// The boundary carries RUN. The body is a single part named file, always called
			// plan.txt, whatever the content.
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=b" + RUN);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(("--b" + RUN + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"plan.txt\"\r\nContent-Type: text/plain\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				out.write(content);
				out.write(("\r\n--b" + RUN + "--\r\n").getBytes(StandardCharsets.UTF_8));
			}
		}
		// An error status returns the error body as the answer text instead of throwing.
		try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static final String CHART_GROUP = "obj_dw_tripchart" + RUN.toLowerCase();
	private static final String VIEW = "VIEW__TRIPV" + RUN;
	/**
	 * Set by the view BO test; removeChartAndView then removes the BO and drops its view.
	 */
	private static String viewDefId;
	/** the appId, processGroupId and dwViewId of the chart */
	private static String[] chartView;

	@AfterClass
	public static void removeChartAndView() throws Exception {
		// The BO is removed only when a session exists and the view BO was created.
		if (sid != null && viewDefId != null) {
			post("CONSOLE_M_BO_DESIGN_REMOVE", "appId", APP, "groupName", "test", "boDefId", viewDefId);
		}
		File repository = new File(BIN.getParentFile(), "apps/install/" + APP + "/repository");
		delete(new File(repository, "dw/_" + CHART_GROUP));
		delete(new File(repository, "bo/_" + viewDefId));
		try (Connection conn = DriverManager.getConnection(database(), "root", "")) {
			conn.createStatement().executeUpdate("DROP VIEW IF EXISTS " + VIEW);
		}
	}

	@Test
	public void l_aChartIsPreviewedSavedAndShownToTheClient() throws Exception {
		// A second data window of its own group; dwType 2 with report type 3 is the chart kind.
		JSONObject dw = ok("CONSOLE_M_DW_DESIGN_CONTINUOUS_SAVE", "appId", APP, "label", "DaysByCity", "group", "common", "processGroupName", "TripChart" + RUN, "processGroupId", CHART_GROUP, "dwType", "2", "dwReportType", "3", "categoryName", "test");
		String[] view = { "appId", APP, "processGroupId", CHART_GROUP, "dwViewId", dw.getJSONObject("data").getString("dwViewId") };
		chartView = view;
		// the data of the chart: the days of the form's BO table summed by city
		String groups = "[{\"field\":\"CITY\",\"tableName\":\"" + TABLE + "\",\"title\":\"City\",\"type\":\"\",\"COLUMN_GROUP\":true},{\"field\":\"DAYS\",\"tableName\":\"" + TABLE + "\",\"title\":\"Days\",\"type\":\"SUM\",\"COLUMN_GROUP\":false}]";
		String columns = "[{\"COLUMN_FIELD\":\"CITY\",\"COLUMN_LABEL\":\"City\",\"COLUMN_TABLE\":\"" + TABLE + "\"},{\"COLUMN_FIELD\":\"DAYS\",\"COLUMN_LABEL\":\"Days\",\"COLUMN_TABLE\":\"" + TABLE + "\"}]";
		ok("CONSOLE_M_DW_DESIGN_REPORT_SAVE", concat(view, "dataSource", "{\"type\":\"bo\",\"formId\":\"" + formDefId + "\"}", "groupColumn", groups, "sortColumn", "", "column", columns, "reportExtend", "", "freezeCols", "",
				"isShowNumberCol", ""));

		// a pie of the sums, on the default option of the pie
		String pie = "{\"type\":\"pie\",\"chartOption\":{},\"chartDataSet\":{\"dataSetting\":[{\"type\":\"pie\",\"seriesName\":\"Days\",\"showColumn\":\"" + TABLE + ".CITY\",\"valueColumn\":\"SUM(" + TABLE
				+ ".DAYS)\"}]}}";
		// The preview's title is the view label, and Lyon's slice is its 3 days.
		JSONObject preview = ok("CONSOLE_M_DW_DESIGN_REPORT_CHART_PREVIEW", concat(view, "options", pie)).getJSONObject("option");
		assertEquals(preview.toJSONString(), "DaysByCity", preview.getJSONObject("title").getString("text"));
		assertEquals(preview.toJSONString(), "3", pieValue(preview, "Lyon"));
		// Saving the same options answers the chart with Nice's 5 days.
		assertEquals("5", pieValue(ok("CONSOLE_M_DW_DESIGN_REPORT_CHART_SAVE", concat(view, "options", pie)).getJSONObject("option"), "Nice"));

		// The client chart and its sheet view both draw from the saved chart.
		JSONObject chart = ok("CLIENT_DW_DATA_CHARTJSON", concat(view, "condition", "")).getJSONObject("data");
		assertEquals(chart.toJSONString(), "3", pieValue(chart, "Lyon"));
		String sheet = ok("CLIENT_DW_DATA_CHARTVIEWJSON", concat(view, "condition", "")).getString("data");
		assertTrue(sheet, sheet.contains("{\"value\":\"Lyon\"},{\"value\":\"3\"}"));
	}

	@Test
	public void l_aSavedChartIsExportedAsAPDF() throws Exception {
		// By now the rows hold Metz 2 from the import, so the export lists it beside Lyon 3.
		String text = pdfExport(chartView);
		assertTrue(text, text.contains("City Days") && text.contains("Lyon 3") && text.contains("Metz 2"));
	}

	@Test
	public void m_theVerifyAsksForTheTagOfTheDesigner() throws Exception {
		String fields = "<table><tr><td>[#CITY]</td><td>[#DAYS]</td></tr></table>";
		// The form HTML carries the designer's tag inside the form container, so the verify finds
		// no error.
		JSONObject tagged = ok("CONSOLE_M_FORM_DESIGN_DISPLAY_VERIFY", "formDefId", formDefId, "formItemDefId", "", "client", "pc", "html",
				"<form name='frmMain'><div id='aws-form-container'>[#Evvalio]</div>" + fields + "</form>", "hiddenFields", "").getJSONObject("data");
		assertEquals(tagged.toJSONString(), 0, tagged.getIntValue("error"));

		// The same fields without the tag give one error, and the fields to validate name the
		// missing tag.
		JSONObject untagged = ok("CONSOLE_M_FORM_DESIGN_DISPLAY_VERIFY", "formDefId", formDefId, "formItemDefId", "", "client", "pc", "html", "<form name='frmMain'>" + fields + "</form>", "hiddenFields", "").getJSONObject("data");
		assertEquals(1, untagged.getIntValue("error"));
		assertTrue(untagged.getString("validateFileds"), untagged.getString("validateFileds").contains("[#Evvalio]"));
	}

	@Test
	public void n_aViewBusinessObjectIsCreatedOnMariaDB() throws Exception {
		// A VIEW BO over the trips table; the server must create a database view named "VIEW__"
		// plus the entity name.
		JSONObject bo = ok("CONSOLE_M_BO_DESIGN_CREATE", "appId", APP, "entityName", VIEW.substring("VIEW__".length()), "entityTitle", "Trip view", "groupName", "test", "boType", "VIEW", "viewType", "COMMON",
				"viewSQL", "SELECT ID,CITY,DAYS FROM " + TABLE, "target", "_local");
		viewDefId = bo.getJSONObject("data").getString("id");
		assertEquals(VIEW, column("SELECT TABLE_NAME FROM information_schema.VIEWS WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME=?", VIEW));
	}

	@Test
	public void o_theProcessOfADataWindowIsHeldToTheProcessQuota() throws Exception {
		// without a licence no process definition is added, this one neither
		File processes = new File(BIN.getParentFile(), "apps/install/" + APP + "/repository/process");
		// Process folders are counted before and after; a missing folder counts as 0.
		String[] before = processes.list();
		JSONObject ro = JSONObject.parseObject(post("CONSOLE_M_DW_BO_PROCESS_CREATE", "appId", APP, "processGroupName", "TripProcess" + RUN, "processName", "TripProcess" + RUN, "groupName", "test",
				"formModelId", formDefId, "initStepName", "Apply,Check", "step", "", "dwType", "0"));
		assertEquals(ro.toJSONString(), "error", ro.getString("result"));
		assertEquals("流程数超出最大配额", ro.getString("msg"));
		String[] after = processes.list();
		// The refused create must leave the count of process definitions unchanged.
		assertEquals(before == null ? 0 : before.length, after == null ? 0 : after.length);
	}

	/**
	 * The value of the named point of the option's first series
	 */
	private static String pieValue(JSONObject option, String name) {
		// Looks through the first series for the point with the given name and returns its value,
		// or null when no point has that name.
		JSONArray data = option.getJSONArray("series").getJSONObject(0).getJSONArray("data");
		for (int i = 0; i < data.size(); i++) {
			if (name.equals(data.getJSONObject(i).getString("name"))) {
				return data.getJSONObject(i).getString("value");
			}
		}
		return null;
	}

	@Test
	public void p_dataWindowDesignPagesOpenWithoutADictionaryApp() throws Exception {
		// the grid's behaviour tab reads its empty behaviour config "id|target"
		String zone = page("CONSOLE_M_DW_DESIGN_ZONE_OPEN", "appId", APP, "ccId", "", "dwViewId", dwViewId, "tabType", "1", "processGroupName", "Trips" + RUN, "processGroupId", GROUP);
		// The zone page must not be a 500 error page.
		assertFalse(zone, zone.contains("<title>500"));
		// the dictionary keys of an answer without data
		String rule = page("CONSOLE_M_DW_DESIGN_DATAGRID_SHOWRULE_CONFIG_OPEN", "appId", APP, "rule", "", "rowIndx", "0", "processGroupName", "Trips" + RUN, "processGroupId", GROUP, "boName", TABLE, "boItemName",
				"CITY", "dataType", "TEXT", "length", "64", "valueType", "");
		// The rule dialog must carry the dictionary key element even when the answer has no data.
		assertTrue(rule, rule.contains("id ='dictkey'"));
	}

	private static final String CROSS_GROUP = "obj_dw_tripcross" + RUN.toLowerCase();
	/** the appId, processGroupId and dwViewId of the cross table */
	private static String[] crossView;

	@AfterClass
	public static void removeCrossTable() {
		delete(new File(BIN.getParentFile(), "apps/install/" + APP + "/repository/dw/_" + CROSS_GROUP));
	}

	@Test
	public void q_aCrossTableSumsTheDaysOfEachCity() throws Exception {
		// A third data window; report type 2 is the cross table kind.
		JSONObject dw = ok("CONSOLE_M_DW_DESIGN_CONTINUOUS_SAVE", "appId", APP, "label", "CityCross", "group", "common", "processGroupName", "TripCross" + RUN, "processGroupId", CROSS_GROUP, "dwType", "2", "dwReportType", "2", "categoryName", "test");
		String[] view = { "appId", APP, "processGroupId", CROSS_GROUP, "dwViewId", dw.getJSONObject("data").getString("dwViewId") };
		crossView = view;
		// a row and a column a city, the days summed in the cells; each column 80px wide
		String column = "{\"COLUMN_FONTCOLOR\":\"_colWidth{80}colWidth__colWidthUnits{px}colWidthUnits_\",\"field\":\"" + TABLE;
		// COLUMN_STATE 0 makes CITY the row, 1 makes CITY the columns, and 2 makes DAYS the summed
		// value.
		String groups = "[" + column + ".CITY\",\"COLUMN_STATE\":\"0\"}," + column + ".CITY\",\"COLUMN_STATE\":\"1\"}," + column + ".DAYS\",\"COLUMN_STATE\":\"2\"}]";
		ok("CONSOLE_M_DW_DESIGN_REPORT_SAVE", concat(view, "dataSource", "{\"type\":\"bo\",\"formId\":\"" + formDefId + "\"}", "groupColumn", groups, "sortColumn", "", "column", "[]", "reportExtend", "", "freezeCols", "",
				"isShowNumberCol", ""));

		// reportData maps keys to row objects; the loop keeps the row whose city cell is Lyon.
		JSONObject rows = ok("CLIENT_DW_TABLE_CROSS", concat(view, "condition", "")).getJSONObject("data").getJSONObject("reportData");
		JSONObject lyon = null;
		for (Object row : rows.values()) {
			if ("Lyon".equals(((JSONObject) row).getString(TABLE + ".CITY"))) {
				lyon = (JSONObject) row;
			}
		}
		assertNotNull(rows.toJSONString(), lyon);
		// the columns are Brest, Lyon, Metz and Nice
		assertEquals(lyon.toJSONString(), "3", lyon.getString("C_1"));
		// Lyon's row holds 3 in its own column and 3 as its row sum.
		assertEquals("3", lyon.getString("CROSSSUM"));
	}

	@Test
	public void q_bTheCrossTableIsExportedAsAPDF() throws Exception {
		// the fields the export dialog offers: the row's city, a column a city, the sum of the row
		String text = pdfExportOf("{\"maxNum\":\"100\",\"hideName\":\"" + TABLE + ".CITY,C_0,C_1,C_2,C_3,CROSSSUM\"}", crossView);
		// The totals row is Brest 4, Lyon 3, Metz 2 and Nice 5, which add to 14.
		assertTrue(text, text.contains("City Brest Lyon Metz Nice 合计") && text.contains("Lyon 3 3") && text.contains("总计 4 3 2 5 14"));
	}

	@Test
	public void r_theBOFieldSearchFindsAFieldByItsTitle() throws Exception {
		// the query is taken in capitals
		String found = post("CONSOLE_M_BO_DESIGN_MAP_GET_MAP_LIST_AJAXJSON", "searchType", "title", "query", "c");
		assertTrue(found, found.contains("{\"title\":\"City\"}"));
	}

	@Test
	public void s_theRemainViewNamesThePartsOfEachView() throws Exception {
		// The answer lists the view's parts as name=value pairs, starting with the view id and
		// then the toolbar id.
		String remain = post("CONSOLE_M_DW_DESIGN_REMAINVIEW_OPEN", "processGroupName", "Trips" + RUN, "dwViewId", dwViewId, "processGroupId", GROUP);
		assertTrue(remain, remain.startsWith("dwViewId=" + dwViewId + ",toolBarId="));
	}

	@Test
	public void q_aTitleChangeMakesNoMobileTemplateThatWasNeverGenerated() throws Exception {
		// Form base data; only the title changes between the retitle and the restore.
		String[] form = { "formDefId", formDefId, "groupName", "test", "master", "admin", "isSupport", "", "url", "", "client", "pc", "urlHeight", "", "isManaged", "false" };
		// Retitling writes a PC template named after the new title, but no mobile "_m" template,
		// since none was generated before.
		ok("CONSOLE_M_FORM_DESIGN_BASEDATA_SAVE", concat(form, "formTitle", "TripTitle" + RUN));
		try {
			assertTrue(new File(BIN.getParentFile(), "apps/install/" + APP + "/template/form/test-TripTitle" + RUN + ".htm").isFile());
			assertFalse(new File(BIN.getParentFile(), "apps/install/" + APP + "/template/form/test-TripTitle" + RUN + "_m.htm").exists());
		} finally {
			// Restores the title, which later tests use to name the form.
			ok("CONSOLE_M_FORM_DESIGN_BASEDATA_SAVE", concat(form, "formTitle", "TripForm" + RUN));
		}
	}

	@Test
	public void t_aGridTriggerIsChangedAndRemovedByItsOwnName() throws Exception {
		// a format_sql trigger stands ahead of the before_load one
		trigger("CONSOLE_M_DW_REGISTER_SAVE", "before_load", "classname", "test.TripLoad");
		// Registering before_load again replaces the first one by its name instead of adding a
		// second.
		trigger("CONSOLE_M_DW_REGISTER_SAVE", "format_sql", "classname", "test.TripSQL");
		trigger("CONSOLE_M_DW_REGISTER_SAVE", "before_load", "classname", "test.TripLoad2");
		// The event attribute holds name:class pairs joined by '|'.
		assertEquals("format_sql:test.TripSQL|before_load:test.TripLoad2", gridEvent());
		trigger("CONSOLE_M_DW_EVENTTRIGGER_REMOVE", "before_load", "dischargeName", "");
		assertEquals("format_sql:test.TripSQL", gridEvent());
		// Removes the last trigger, so the grid ends with no event.
		trigger("CONSOLE_M_DW_EVENTTRIGGER_REMOVE", "format_sql", "dischargeName", "");
	}

	/**
	 * Registers or removes a trigger of the grid of the trips' view.
	 */
	private static void trigger(String cmd, String trigger, String... more) throws Exception {
		// The common pairs of the trips' view come first, then the trigger name, then the
		// command's own pairs.
		ok(cmd, concat(new String[] { "appId", APP, "processGroupName", "Trips" + RUN, "processGroupId", GROUP, "dwViewId", dwViewId, "formattingObject", "", "triggerValue", trigger }, more));
	}

	/**
	 * The event of the grid of the trips' view, as its model file holds it
	 */
	private static String gridEvent() throws Exception {
		String model = new String(Files.readAllBytes(new File(BIN.getParentFile(), "apps/install/" + APP + "/repository/dw/_" + GROUP + "/" + GROUP + ".xml").toPath()), "UTF-8");
		// Takes the event attribute of the first datagrid tag, or null when there is none.
		Matcher m = Pattern.compile("<datagrid [^>]*? event=\"([^\"]*)\"").matcher(model);
		return m.find() ? m.group(1) : null;
	}

	@Test
	public void t_bARemoveGoesOnPastAnIdThatIsGone() throws Exception {
		// A group of its own, so removing it never touches the trips' data window.
		String group = GROUP + "x";
		File model = new File(BIN.getParentFile(), "apps/install/" + APP + "/repository/dw/_" + group);
		try {
			ok("CONSOLE_M_DW_DESIGN_CONTINUOUS_SAVE", "appId", APP, "label", "Spare", "group", "common", "processGroupName", "Spare" + RUN, "processGroupId", group, "dwType", "0", "dwReportType", "1", "categoryName", "test");
			assertTrue(model.isDirectory());
			// Ids are separated by a space. The first id names no view, and the answer must report
			// it while the existing view is still removed.
			String ro = post("CONSOLE_M_DW_VIEW_REMOVE", "appId", APP, "ids", "obj_dw_gone" + RUN + " " + group);
			assertTrue(ro, ro.contains("obj_dw_gone" + RUN));
			assertFalse(ro, model.exists());
		} finally {
			delete(model);
		}
	}

	@Test
	public void t_theMapFormOfAFieldHoldsTheField() throws Exception {
		// The first field of the list opens its map form by rowid, and the form must hold the
		// field name as an input value.
		JSONObject first = JSONArray.parseArray(post("CONSOLE_M_BO_DESIGN_MAP_GET_MAP_LIST_JSON", "boDefId", boDefId)).getJSONObject(0);
		String form = page("CONSOLE_M_BO_DESIGN_VIEW_MAP_VIEW", "boDefId", boDefId, "mapId", first.getString("rowid"));
		assertTrue(form, form.contains("value='" + first.getString("FIELD_NAME") + "'"));
	}

	@Test
	public void u_aDynamicTaskOfNoBehaviourTypeOffersTheAdHocButton() throws Exception {
		// Fixed process folder name, removed in the finally block.
		File process = new File(BIN.getParentFile(), "apps/install/" + APP + "/repository/process/obj_form_dynamic");
		try {
			// a process whose first step binds the form with each field and allows ad hoc tasks of no set type
			String formSet = "<aws:formSet id=\"fs_apply\" formId=\"" + formDefId + "\" orderIndex=\"0\" copyConfig=\"\" historyConfig=\"\">";
			for (Object field : JSONArray.parseArray(post("CONSOLE_M_BO_DESIGN_MAP_GET_MAP_LIST_JSON", "boDefId", boDefId))) {
				String name = ((JSONObject) field).getString("FIELD_NAME");
				formSet += "<aws:boProperty id=\"bp_" + name + "\" boId=\"" + boDefId + "\" fieldName=\"" + name + "\" isDisplay=\"true\" isModify=\"true\"/>";
			}
			// The first step gets isDynamicTask="true" as its extra attribute.
			String page = firstTaskFormPage(process, "dynamic", formSet, " isDynamicTask=\"true\"");
			assertTrue(page, page.contains("id=\"BTN_ADHOC_TASK\""));
		} finally {
			delete(process);
		}
	}

	/**
	 * Installs the test process with the form set in its first step (and the step attributes), restarts the server,
	 * starts the process as a starter of its group and answers the form page of the first task.
	 */
	private String firstTaskFormPage(File process, String kind, String formSet, String stepAttributes) throws Exception {
		// Copies the bundled test process, renaming its id and group and inserting the step
		// attributes after the first empty dynamicBehaviorType; the form set goes before the first
		// routeTxt.
		try (InputStream in = FormsAndDataWindowsTest.class.getResourceAsStream("/com/evvalio/bpms/client/obj_client_test.bpmn")) {
			process.mkdirs();
			String bpmn = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("obj_client_test", process.getName()).replace("grp_client_test", "grp_form_" + kind);
			// quoteReplacement keeps '$' and '\' in the inserted text literal for replaceFirst.
			bpmn = bpmn.replaceFirst("dynamicBehaviorType=\"\"", Matcher.quoteReplacement("dynamicBehaviorType=\"\"" + stepAttributes)).replaceFirst("<aws:routeTxt>", Matcher.quoteReplacement(formSet + "</aws:formSet>") + "<aws:routeTxt>");
			Files.write(new File(process, process.getName() + ".bpmn").toPath(), bpmn.getBytes(StandardCharsets.UTF_8));
		}
		// Restarts the server so it loads the new process, then takes a new admin session in sid.
		stopServer();
		startServer();
		sid = login("CONSOLE_USER_LOGIN");
		// Grants start rights on the process to a new group, removed again in the finally block.
		String groupId = grantStart("Form " + kind + " starters " + RUN, "test", process.getName());
		try {
			String s = "&sid=" + URLEncoder.encode(login("CLIENT_USER_LOGIN"), "UTF-8");
			String url = send("jd", "cmd=CLIENT_BPM_WORKLIST_PROCESSINST_CREATE_AJAX&processGroupId=grp_form_" + kind + "&processDefId=" + process.getName() + "&title=Trips&createUserLocation=&startEventId=&transferPriority=1" + s);
			// The create answer is a URL whose processInstId and taskInstId open the first task's
			// form page.
			String page = send("w", "cmd=CLIENT_BPM_FORM_MAIN_PAGE_OPEN&processInstId=" + param(url, "processInstId") + "&taskInstId=" + param(url, "taskInstId") + "&openState=1&currentPage=1" + s);
			// The instance is deleted before the page is returned.
			post("CONSOLE_PRM_MAIN_PROCESSINST_OPERATION_SAVE", "processInstId", param(url, "processInstId"), "operationFlag", "delete", "otherData", "{}");
			return page;
		} finally {
			removeGrant(groupId, "test");
		}
	}

	@Test
	public void u_removingARowKeepsTheEditorFilesOfItsInstanceUntilItsLastRow() throws Exception {
		JSONArray fields = JSONArray.parseArray(post("CONSOLE_M_BO_DESIGN_MAP_GET_MAP_LIST_JSON", "boDefId", boDefId));
		StringBuilder data = new StringBuilder("[");
		for (int i = 0; i < fields.size(); i++) {
			JSONObject f = fields.getJSONObject(i);
			data.append(field(f.getString("rowid"), f.getString("FIELD_NAME"), f.getString("FIELD_TITLE"), f.getString("FIELD_TYPE"), f.getString("FIELD_LENGTH"))).append(',');
		}
		// Adds a MEMO big text field and keeps the existing fields by their rowids.
		ok("CONSOLE_M_BO_DESIGN_MAPS_SAVE", "boDefId", boDefId, "data", data.append(field("MEMO", "Memo", "BIGTEXT", "0")).append(']').toString());
		// two rows of one instance, and the folder of its editor's files
		String bind = (RUN + "-000000000000000000000000000000000000").substring(0, 36);
		execute("INSERT INTO " + TABLE + " (ID,BINDID,CITY,DAYS,ISEND) VALUES ('u1" + RUN + "',?,'Metz',1,0)", bind);
		execute("INSERT INTO " + TABLE + " (ID,BINDID,CITY,DAYS,ISEND) VALUES ('u2" + RUN + "',?,'Brest',2,0)", bind);
		// The editor folder sits under the last three characters of the bind id, then the whole
		// bind id.
		File editor = new File(docCenter(), APP + "/-form-ui-editor-/" + bind.substring(33) + "/" + bind);
		editor.mkdirs();
		Files.write(new File(editor, "map.png").toPath(), new byte[] { 1 });
		String[] view = { "appId", APP, "processGroupId", GROUP, "dwViewId", dwViewId, "bindid", bind, "boName", TABLE };
		ok("CLIENT_DW_BODATA_REMOVE", concat(view, "id", "u1" + RUN));
		// Removing the first row keeps the instance's editor files, since another row still uses
		// them.
		assertTrue(new File(editor, "map.png").isFile());
		ok("CLIENT_DW_BODATA_REMOVE", concat(view, "id", "u2" + RUN));
		// Removing the last row of the instance removes the folder too.
		assertFalse(editor.exists());
	}

	@Test
	public void u_theGridOfATaskBuildsAHiddenFieldThatKeepsItsValueOnce() throws Exception {
		String id = formWithSubTable("TripGrid" + RUN);
		File model = new File(BIN.getParentFile(), "apps/install/" + APP + "/repository/form/_" + id);
		File template = new File(BIN.getParentFile(), "apps/install/" + APP + "/template/form/test-TripGrid" + RUN + ".htm");
		File process = new File(BIN.getParentFile(), "apps/install/" + APP + "/repository/process/obj_form_grid");
		try {
			ok("CONSOLE_M_FORM_DESIGN_CREATE_AND_MAPS_SAVE_AJAX", "client", "pc", "formDefId", id, "formFileName", template.getName(), "formItemDefId", "", "themeAppId", APP, "preThemeAppId", APP,
					"layoutType", "columnOne", "categoryName", "test", "isgrid", "false", "isURLForm", "false", "themeStructure", "");
			// the grid shows the city and the days, and hides the memo but keeps its value
			Matcher item = Pattern.compile("<id>([^<]+)</id>\\s*<title>Trip</title>").matcher(new String(Files.readAllBytes(new File(model, id + ".xml").toPath()), StandardCharsets.UTF_8));
			assertTrue(item.find());
			// The grid hides MEMO and then keeps its value; items are named
			// "field/d0-itemId*formId".
			ok("CONSOLE_M_FORM_DESIGN_STORE_SAVEDM", "displayInfo", "MEMO/d0-" + item.group(1) + "*" + id);
			ok("CONSOLE_M_FORM_DESIGN_STORE_SAVEUSEVALUE", "displayInfo", "MEMO/d0-" + item.group(1) + "*" + id, "isUseValue", "true");
			// Saves the sub-table item to render as a grid.
			ok("CONSOLE_M_FORM_DESIGN_STORE_SAVE", "formItemDefId", item.group(1), "formDefId", id, "pageNum", "0", "gridSetting", "{\"renderType\":\"grid\"}", "xmlFile", "", "sheetOrderBy", "", "icon", "", "gridControl", "",
					"conditionControl", "", "isTool", "false", "summaryControl", "", "ruleControl", "", "hiddenAddBtn", "false");
			// a process whose first step binds the form, read at the start
			String formSet = "<aws:formSet id=\"fs_apply\" formId=\"" + id + "\" orderIndex=\"0\" copyConfig=\"\" historyConfig=\"\">";
			for (String field : new String[] { "CITY", "DAYS", "MEMO" }) {
				formSet += "<aws:boProperty id=\"bp_" + field + "\" boId=\"" + boDefId + "\" fieldName=\"" + field + "\" isDisplay=\"true\" isModify=\"true\"/>";
			}
			String page = firstTaskFormPage(process, "grid", formSet, "");
			// A split with limit -1 gives one more part than there are matches, so 2 parts means
			// the MEMO type check occurs exactly once.
			assertEquals(page, 2, page.split("if\\(fieldName=='MEMO'\\)\\{return 'string';\\}", -1).length);
		} finally {
			post("CONSOLE_M_FORM_DESIGN_REMOVE", "groupName", "test", "formDefId", id);
			delete(model);
			delete(process);
			template.delete();
		}
	}

	@Test
	public void b_theFormListKeepsAnApostropheOfATitleInsideItsAttribute() throws Exception {
		String data = "_AWSFORMMODIFYCOUNT{1}AWSFORMMODIFYCOUNT__AWSFORMMODIFYRECORD0{_BO_NAME{" + boDefId + "}BO_NAME__BO_TYPE{主表}BO_TYPE_}AWSFORMMODIFYRECORD0_";
		JSONObject create = new JSONObject();
		create.put("data", data);
		create.put("clientType", "pc");
		create.put("targetAppId", APP);
		// An apostrophe in the form name tests the list's quoting.
		String id = ok("CONSOLE_M_FORM_DESIGN_CREATE_AND_MAPS_SAVE", "appId", APP, "isCreate", "true", "formName", "Trip's" + RUN, "formType", "test", "createFormData", create.toJSONString(), "columnType", "").getJSONObject("data").getString("id");
		try {
			String list = page("CONSOLE_M_FORM_DESIGN_LIST", "appId", APP, "filterName", "", "groupName", "test");
			// The list keeps the name inside its single-quoted attribute by writing the apostrophe
			// as &#39;.
			assertTrue(list, list.contains("formName='Trip&#39;s" + RUN + "'"));
		} finally {
			post("CONSOLE_M_FORM_DESIGN_REMOVE", "groupName", "test", "formDefId", id);
			delete(new File(BIN.getParentFile(), "apps/install/" + APP + "/repository/form/_" + id));
		}
	}

	@Test
	public void b_theMainTemplateClosesTheRowOfEachOfItsGrids() throws Exception {
		// Count 3: one main-table record, then the loop adds two sub-table records of the same BO.
		String data = "_AWSFORMMODIFYCOUNT{3}AWSFORMMODIFYCOUNT__AWSFORMMODIFYRECORD0{_BO_NAME{" + boDefId + "}BO_NAME__BO_TYPE{主表}BO_TYPE_}AWSFORMMODIFYRECORD0_";
		for (int i = 1; i < 3; i++) {
			data += "_AWSFORMMODIFYRECORD" + i + "{_BO_NAME{" + boDefId + "}BO_NAME__BO_TYPE{子表}BO_TYPE_}AWSFORMMODIFYRECORD" + i + "_";
		}
		JSONObject create = new JSONObject();
		create.put("data", data);
		create.put("clientType", "pc");
		create.put("targetAppId", APP);
		String id = ok("CONSOLE_M_FORM_DESIGN_CREATE_AND_MAPS_SAVE", "appId", APP, "isCreate", "true", "formName", "TripGrids" + RUN, "formType", "test", "createFormData", create.toJSONString(), "columnType", "").getJSONObject("data").getString("id");
		File template = new File(BIN.getParentFile(), "apps/install/" + APP + "/template/form/test-TripGrids" + RUN + ".htm");
		try {
			// the main form's template in two columns: rows of fields, then a row for each of the two grids
			ok("CONSOLE_M_FORM_DESIGN_CREATE_AND_MAPS_SAVE_AJAX", "client", "pc", "formDefId", id, "formFileName", template.getName(), "formItemDefId", "", "themeAppId", APP, "preThemeAppId", APP,
					"layoutType", "columnTwo", "categoryName", "test", "isgrid", "false", "isURLForm", "false", "themeStructure", "");
			String html = new String(Files.readAllBytes(template.toPath()), StandardCharsets.UTF_8);
			assertTrue(html, html.contains("[#Grid1]") && html.contains("[#Grid2]"));
			// With limit -1, equal split counts mean as many opening as closing row tags.
			assertEquals(html, html.split("<tr>", -1).length, html.split("</tr>", -1).length);
		} finally {
			post("CONSOLE_M_FORM_DESIGN_REMOVE", "groupName", "test", "formDefId", id);
			delete(new File(BIN.getParentFile(), "apps/install/" + APP + "/repository/form/_" + id));
			template.delete();
		}
	}

	@Test
	public void b_theValidationOfTheFormStopsFalseAtABreak() throws Exception {
		String preview = page("CONSOLE_M_FORM_DESIGN_DISPLAY_PREVIEW", "formDefId", formDefId, "client", "pc");
		// The preview's script returns false when the CITY check answers "break".
		assertTrue(preview, preview.contains("if (validateCITY == \"break\" ) {\n    return false;\n"));
	}

	@Test
	public void v_theTeamPickerOpensWithAChosenTeamWhenTheFieldHasNoTeamSettings() throws Exception {
		// An empty config with a chosen team must still open the team dialog page.
		String dialog = page("CLIENT_UI_TEAM_OPEN", "config", "", "boItemValue", "", "boItemName", "CITY", "showval", "Sales", "hidval", "team-" + RUN, "isMobile", "false");
		assertTrue(dialog, dialog.contains("<title>console.m.ui.design.dict.teamdialog.htm</title>"));
	}

	@Test
	public void v_theProcessScopeNamesLeaveOutAProcessThatIsGone() throws Exception {
		// A process|task pair and a process id, neither of which exists, give an empty list of
		// names.
		JSONObject names = ok("CLIENT_UI_PROCESS_DEF_SCOPE_GETNAME", "config", "{\"processType\":\"nodeProcess\"}", "ids", "gone-" + RUN + "|task1,gone-" + RUN);
		assertEquals(names.toJSONString(), 0, names.getJSONObject("data").getJSONArray("showname").size());
	}

	@Test
	public void v_uiCascadeFindsACityWithABackslash() throws Exception {
		// a city with a backslash, which the select2 cascade below finds too
		execute("INSERT INTO " + TABLE + " (ID,BINDID,CITY,DAYS,ISEND) VALUES ('bs" + RUN + "','bind-bs',?,6,0)", "Saint\\Tropez");
		// The field's setting substitutes $CITY into the query.
		String config = "{\"dataType\":\"localJDBC\",\"data\":{\"sql\":\"SELECT CITY FROM " + TABLE + " WHERE CITY='$CITY'\"},\"mapping\":{\"source\":\"CITY\"},\"display\":\"\"}";
		// the page's config names the field, whose own setting gives the SQL
		String page = "{\"boEntityName\":\"" + TABLE + "\",\"boItemName\":\"CITY\"," + config.substring(1).replace("SELECT CITY", "SELECT 'Lyonnais' AS CITY");
		// The JSON value is Saint\Tropez with one backslash, matching the inserted row, which
		// comes back escaped in the answer.
		String found = postWithCitySetting(config, "CLIENT_UI_COMBOBOX_CASCATE", "config", page, "fieldValue", "{\"CITY\":\"Saint\\\\Tropez\"}");
		assertEquals("[{\"label\":\"Saint\\\\Tropez\",\"value\":\"Saint\\\\Tropez\"}]", found);
	}

	@Test
	public void v_uiComboboxSourceRunsTheSQLOfTheFieldsSettingWithATextAndANumber() throws Exception {
		// Both placeholders are filled: $CITY as quoted text and $DAYS as a bare number.
		String config = "{\"dataType\":\"localJDBC\",\"data\":{\"id\":\"\",\"sql\":\"SELECT CITY FROM " + TABLE + " WHERE CITY='$CITY' AND DAYS=$DAYS\"},\"mapping\":{\"source\":\"CITY\"},\"display\":\"\"}";
		// The page's config selects a constant 'Lyonnais'. Getting the inserted city back shows
		// the field's stored setting ran, not the page's.
		String found = postWithCitySetting(config, "CLIENT_UI_COMBOBOX_SOURCE", "boEntityName", TABLE, "boItemName", "CITY", "config", config.replace("SELECT CITY", "SELECT 'Lyonnais' AS CITY"), "query", "localJDBC",
				"bindValue", "{}", "cascadeValue", "{\"CITY\":[\"Saint\\\\Tropez\"],\"DAYS\":[\"6\"]}");
		assertEquals("[{\"label\":\"Saint\\\\Tropez\",\"value\":\"Saint\\\\Tropez\"}]", found);
	}

	@Test
	public void v_uiSelect2CascadeFindsATextAndANumber() throws Exception {
		String config = "{\"dataType\":\"localJDBC\",\"data\":{\"id\":\"\",\"sql\":\"SELECT CITY FROM " + TABLE + " WHERE CITY='$CITY' AND DAYS=$DAYS\"},\"mapping\":{\"source\":\"CITY\"},\"display\":\"\"}";
		String found = postWithCitySetting(config, "CLIENT_UI_SELECT2_SOURCE", "boEntityName", TABLE, "boItemName", "CITY", "config", config.replace("SELECT CITY", "SELECT 'Lyonnais' AS CITY"), "bindValue",
				"{\"CITY\":[\"Saint\\\\Tropez\"],\"DAYS\":[\"6\"]}");
		assertEquals("[{\"text\":\"Saint\\\\Tropez\",\"id\":\"Saint\\\\Tropez\"}]", found);
	}

	/** the answer of a command sent while the CITY field's display settings hold the given component setting */
	private static String postWithCitySetting(String setting, String cmd, String... params) throws Exception {
		// The first listed field is CITY, whose id keys its display settings.
		String mapId = JSONArray.parseArray(post("CONSOLE_M_BO_DESIGN_MAP_GET_MAP_LIST_JSON", "boDefId", boDefId)).getJSONObject(0).getString("id");
		String[] display = { "boDefId", boDefId, "mapId", mapId, "columnWidth", "100", "componentId", "AWSUI.Text", "inputWidth", "", "inputHeight", "", "componentExtendCode", "", "tooltip", "", "displayRule", "" };
		// The setting is stored Base64-encoded as the field's component setting.
		ok("CONSOLE_M_BO_DESIGN_DISPLAY_SAVE", concat(display, "componentSetting", Base64.getEncoder().encodeToString(setting.getBytes(StandardCharsets.UTF_8))));
		try {
			return post(cmd, params);
		} finally {
			// Resets the field to a setting with search off, so later tests start from the same
			// setting.
			ok("CONSOLE_M_BO_DESIGN_DISPLAY_SAVE", concat(display, "componentSetting", Base64.getEncoder().encodeToString("{\"search\":\"0\"}".getBytes(StandardCharsets.UTF_8))));
		}
	}

	@Test
	public void v_uiTreeDictionaryFindsTheCityOfTheFormWithABackslashByTheSQLOfTheFieldsSetting() throws Exception {
		// $getForm(CITY) takes the city from the form data.
		String setting = "{\"dataType\":\"localJDBC\",\"data\":{\"id\":\"\",\"sql\":\"SELECT ID,BINDID,CITY FROM " + TABLE + " WHERE CITY='$getForm(CITY)'\"},\"pId\":\"BINDID\",\"dId\":\"ID\",\"getFields\":\"CITY\",\"fillBackFields\":\"CITY\",\"fileName\":\"CITY\",\"iconCls\":\"\",\"leafField\":\"CITY\",\"leafValue\":\"\",\"leafS\":\"notEql\"}";
		// the page's config names the field, whose own setting gives the SQL
		String page = "{\"boItemId\":\"" + JSONArray.parseArray(post("CONSOLE_M_BO_DESIGN_MAP_GET_MAP_LIST_JSON", "boDefId", boDefId)).getJSONObject(0).getString("id") + "\"," + setting.substring(1).replace("CITY='", "CITY<>'");
		// The only node is the backslash row, found by its id bs + RUN.
		JSONArray nodes = JSONArray.parseArray(postWithCitySetting(setting, "CLIENT_UI_TREEDICTIONARY_FILLBACK_LOADDATA", "config", page, "boItemName", "CITY", "pid", "-1", "isDeep", "false", "formData", "{\"CITY\":\"Saint\\\\Tropez\"}", "rowData", ""));
		assertEquals(nodes.toJSONString(), 1, nodes.size());
		assertEquals("bs" + RUN, nodes.getJSONObject(0).getString("id"));
	}

	@Test
	public void v_uiTreeDictionaryMarksALeafWhoseFieldIsGreaterThanTheLeafValue() throws Exception {
		// A node is a leaf when its DAYS is greater than 5; the row queried has 6 days.
		String setting = "{\"dataType\":\"localJDBC\",\"data\":{\"id\":\"\",\"sql\":\"SELECT ID,BINDID,CITY,DAYS FROM " + TABLE + " WHERE ID='bs" + RUN + "'\"},\"pId\":\"BINDID\",\"dId\":\"ID\",\"getFields\":\"CITY\",\"fillBackFields\":\"CITY\",\"fileName\":\"CITY\",\"iconCls\":\"\",\"leafField\":\"DAYS\",\"leafValue\":\"5\",\"leafS\":\"gt\"}";
		String page = "{\"boItemId\":\"" + JSONArray.parseArray(post("CONSOLE_M_BO_DESIGN_MAP_GET_MAP_LIST_JSON", "boDefId", boDefId)).getJSONObject(0).getString("id") + "\"," + setting.substring(1);
		JSONArray nodes = JSONArray.parseArray(postWithCitySetting(setting, "CLIENT_UI_TREEDICTIONARY_FILLBACK_LOADDATA", "config", page, "boItemName", "CITY", "pid", "-1", "isDeep", "false", "formData", "{}", "rowData", ""));
		// the row of 6 days
		assertEquals(nodes.toJSONString(), "leafCls", nodes.getJSONObject(0).getString("cls"));
	}

	@Test
	public void v_uiTextLiveSearchRunsTheSQLOfTheFieldsSetting() throws Exception {
		JSONObject city = JSONArray.parseArray(post("CONSOLE_M_BO_DESIGN_MAP_GET_MAP_LIST_JSON", "boDefId", boDefId)).getJSONObject(0);
		// Search is on, five results a page, over all cities.
		String search = "{\"search\":\"1\",\"dataType\":\"localJDBC\",\"data\":{\"id\":\"\",\"sql\":\"SELECT CITY FROM " + TABLE + "\"},\"mapping\":{\"source\":\"CITY\"},\"pageSize\":\"5\"}";
		String[] display = { "boDefId", boDefId, "mapId", city.getString("id"), "columnWidth", "100", "componentId", "AWSUI.Text", "inputWidth", "", "inputHeight", "", "componentExtendCode", "", "tooltip", "", "displayRule", "" };
		ok("CONSOLE_M_BO_DESIGN_DISPLAY_SAVE", concat(display, "componentSetting", Base64.getEncoder().encodeToString(search.getBytes(StandardCharsets.UTF_8))));
		try {
			// "ly" finds only Lyon from the field's setting, not the page config's constant.
			String found = post("CLIENT_UI_TEXT_LIVESEARCH", "boEntityName", TABLE, "boItemName", "CITY", "query", "ly", "config", search.replace("SELECT CITY", "SELECT 'Lyonnais' AS CITY"));
			assertEquals("[{\"displayField\":\"Lyon\",\"valueField\":\"Lyon\"}]", found);
		} finally {
			ok("CONSOLE_M_BO_DESIGN_DISPLAY_SAVE", concat(display, "componentSetting", Base64.getEncoder().encodeToString("{\"search\":\"0\"}".getBytes(StandardCharsets.UTF_8))));
		}
	}

	@Test
	public void v_uiXcodeOfAnEditGridRowIsDrawnFromTheFieldOfTheNamedBO() throws Exception {
		// The code element's id joins XCode_, the field and the row's BO id.
		String found = postWithCitySetting("{\"codeType\":\"qrCode\"}", "CLIENT_BPM_FORM_PAGE_S_EDITGRID_GET_GRID_XCODE", "boId", "trip-0-" + RUN, "value", "Lyon", "boItemName", "CITY", "boDefName", TABLE);
		assertTrue(found, found.contains("renderXcodeUI('XCode_CITY_trip-0-" + RUN + "','Lyon','qrCode'"));
	}

	@Test
	public void v_uiHtmlEditorShowsTheFormattingButNoScriptOfAStoredValue() throws Exception {
		String table = "BO__NOTE" + RUN;
		String noteDefId = ok("CONSOLE_M_BO_DESIGN_CREATE", "appId", APP, "entityName", table.substring("BO__".length()), "entityTitle", "Note", "groupName", "test", "boType", "TABLE", "viewType", "", "viewSQL", "", "target", "_local").getJSONObject("data").getString("id");
		try {
			// The TEXT field is saved with map type ENTITY instead of COMMON.
			ok("CONSOLE_M_BO_DESIGN_MAPS_SAVE", "boDefId", noteDefId, "data", "[" + field("TEXT", "Text", "TEXT", "64").replace("COMMON", "ENTITY") + "]");
			try (Connection conn = DriverManager.getConnection(database(), "root", "")) {
				// The stored value holds a bold tag and a script.
				conn.createStatement().executeUpdate("INSERT INTO " + table + " (ID,BINDID,TEXT,ISEND) VALUES ('note-" + RUN + "','bind-" + RUN + "','<b>Rome</b><script>var days = 2;</script>',0)");
			}
			String page = post("CLIENT_BPM_FORM_PAGE_S_EDITGRID_GET_GRID_HTML", "boId", "note-" + RUN, "readonly", "true", "boItemName", "TEXT", "boDefName", table, "rowIndx", "0");
			// The read-only grid HTML keeps the bold tag but drops the script.
			assertTrue(page, page.contains("<b>Rome</b>") && !page.contains("var days"));
		} finally {
			post("CONSOLE_M_BO_DESIGN_REMOVE", "appId", APP, "groupName", "test", "boDefId", noteDefId);
			delete(new File(BIN.getParentFile(), "apps/install/" + APP + "/repository/bo/_" + noteDefId));
			try (Connection conn = DriverManager.getConnection(database(), "root", "")) {
				conn.createStatement().executeUpdate("DROP TABLE IF EXISTS " + table);
			}
		}
	}

	private static final String PLAIN_GROUP = "obj_dw_tripplain" + RUN.toLowerCase();
	/** the appId, processGroupId and dwViewId of the plain report over the trips */
	private static String[] plainView;

	@AfterClass
	public static void removePlainReport() {
		delete(new File(BIN.getParentFile(), "apps/install/" + APP + "/repository/dw/_" + PLAIN_GROUP));
	}

	@Test
	public void v_aPlainReportIsExportedWhenTheMaximumIsLeftEmpty() throws Exception {
		// A fourth data window; dwType 2 with report type 1 is the plain report.
		JSONObject dw = ok("CONSOLE_M_DW_DESIGN_CONTINUOUS_SAVE", "appId", APP, "label", "Plain", "group", "common", "processGroupName", "TripPlain" + RUN, "processGroupId", PLAIN_GROUP, "dwType", "2", "dwReportType", "1", "categoryName", "test");
		String[] view = { "appId", APP, "processGroupId", PLAIN_GROUP, "dwViewId", dw.getJSONObject("data").getString("dwViewId") };
		plainView = view;
		ok("CONSOLE_M_DW_DESIGN_REPORT_SAVE", concat(view, "dataSource", "{\"type\":\"bo\",\"formId\":\"" + formDefId + "\"}", "groupColumn", "[]", "sortColumn", "", "column", "[]", "reportExtend", "", "freezeCols", "",
				"isShowNumberCol", ""));
		String columns = "[{\"COLUMN_FIELD\":\"CITY\",\"COLUMN_LABEL\":\"City\",\"COLUMN_ISFILTER\":\"true\"},{\"COLUMN_FIELD\":\"DAYS\",\"COLUMN_LABEL\":\"Days\",\"COLUMN_ISFILTER\":\"false\"}]";
		// The plain report's grid shows CITY and DAYS with a number column, over the trips table.
		ok("CONSOLE_M_DW_DESIGN_DATAGRID_SAVE", concat(view, "processGroupName", "TripPlain" + RUN, "ccId", "", "pageSize", "15", "isMultiple", "0", "isShowNumberCol", "1", "showNumberColWidth", "", "dataBaseConn", "", "rowDefHeight", "0",
				"numberCellTotal", "", "wrap", "", "freezeCols", "", "nowrapTitle", "", "dataSourceType", "bo", "sqlDataSourceType", "", "ccUUID", "", "dataSource", TABLE, "countSql", "", "extendSql", "", "iDentifier", "ID",
				"behavior", "", "behaviorTarget", "", "behaviorConfig", "", "column", columns, "isSelect", "", "customSet", "", "reportExtend", "", "dataParams", ""));
		// the export dialog sends its maximum field as typed, here empty
		String text = pdfExportOf("{\"maxNum\":\"\"}", plainView);
		// The header starts with the number column, then City and Days.
		assertTrue(text, text.contains("序号 City Days"));
	}

	@Test
	public void v_bPlainReportExportsEachChosenFieldOnceInTheGridOrder() throws Exception {
		// The chosen fields come in reverse order and without the user's order, yet the export
		// follows the grid order, City then Days, each once.
		String text = pdfExportOf("{\"maxNum\":\"100\",\"hideName\":\"DAYS,CITY\",\"isUserOrder\":false}", plainView);
		// the header, then the first of the four trips
		assertTrue(text, text.contains("序号 City Days\n1"));
	}

	@Test
	public void v_cAPlainReportShowsTheMarkupOfACityAsText() throws Exception {
		// The report column is the "_"-prefixed city field of the trips table.
		String columns = "[{\"COLUMN_FIELD\":\"_CITY\",\"COLUMN_TABLE\":\"" + TABLE + "\",\"COLUMN_LABEL\":\"City\"}]";
		ok("CONSOLE_M_DW_DESIGN_REPORT_SAVE", concat(plainView, "dataSource", "{\"type\":\"bo\",\"formId\":\"" + formDefId + "\"}", "groupColumn", "[]", "sortColumn", "", "column", columns, "reportExtend", "", "freezeCols", "",
				"isShowNumberCol", ""));
		// A city holding markup, deleted again in the finally block.
		execute("INSERT INTO " + TABLE + " (ID,BINDID,CITY,DAYS,ISEND) VALUES ('mk" + RUN + "','bind-mk" + RUN + "',?,1,0)", "<b>Rome</b>");
		try {
			String html = ok("CLIENT_DW_TABLE_PAGE", concat(plainView, "pageNow", "1", "condition", "", "limit", "15")).getJSONObject("data").getString("html");
			// The cell shows the markup escaped as text, with no raw tag.
			assertTrue(html, html.contains(">&lt;b&gt;Rome&lt;/b&gt;</td>") && !html.contains("<b>"));
		} finally {
			execute("DELETE FROM " + TABLE + " WHERE ID=?", "mk" + RUN);
		}
	}

	@Test
	public void v_dThePortalTakesTheMarkupOfItsConditionAndBackLinkAsData() throws Exception {
		// The condition and the back link both carry markup.
		String portal = page("CLIENT_DW_PORTAL", concat(plainView, "condition", "[{\"tp\":\"text\",\"cp\":\"=\",\"fd\":\"CITY\",\"cv\":\"<b>Rome</b>\"}]", "backUrl", "[{\"title\":\"<b>Home</b>\"}]"));
		// The condition shows as JSON text in its own cell, and no raw tag reaches the page.
		assertTrue(portal, portal.contains("<td id=\"urlCondition\">[{") && !portal.contains("<b>"));
	}

	@Test
	public void v_eATreeLoadsItsNodesOnlyByTheQueryOfItsView() throws Exception {
		JSONObject tree = JSONObject.parseObject("{\"ID\":\"0\",\"SCOPE\":\"treesql\",\"GROUP\":\"Cities\",\"SHOWNAME\":\"City\",\"ORDERINDEX\":1,\"POSITION\":\"left\",\"POSITIONTYPE\":\"tree\",\"TREECONFIG\":\"\"}");
		// The tree's rule query lists ID as the node id and BINDID as the parent, showing CITY.
		tree.put("RULES", "[{\"AWS_COMBOX_SQLSELECT\":\"SELECT ID,BINDID,CITY FROM " + TABLE + " WHERE DAYS > 0\",\"did\":\"ID\",\"pid\":\"BINDID\",\"AWS_COMBOX_SQLSHOW\":\"CITY\",\"dataField\":\"CITY\",\"conditioncolumn\":\"CITY\"}]");
		ok("CONSOLE_M_DW_DESIGN_SEARCHERCON_SAVE", "appId", APP, "ccid", "", "dwViewId", dwViewId, "processGroupName", "Trips" + RUN, "processGroupId", GROUP, "conditions", "{\"condintions\":[" + tree.toJSONString() + "]}");
		String[] view = { "appId", APP, "processGroupId", GROUP, "dwViewId", dwViewId, "condition", "" };
		// the scope of the tree's label node, as the page sends it back for the nodes below
		String scope = JSONArray.parseArray(post("CLIENT_DW_DATA_TREEJSON", view)).getJSONObject(1).getString("scope");
		// Asks for the nodes under the first tree node, "1-0".
		String[] sub = concat(view, "treeIconJsonStr", "", "pid", "1-0", "treeNodeId", "");
		String nodes = post("CLIENT_DW_DATA_TREESUBJSON", concat(sub, "scope", scope));
		assertTrue(nodes, nodes.contains("\"name\":\"Lyon\""));
		// Rows with DAYS above 4 exist, yet a scope whose query differs from the view's answers no
		// nodes.
		assertEquals("[]", post("CLIENT_DW_DATA_TREESUBJSON", concat(sub, "scope", scope.replace("DAYS > 0", "DAYS > 4"))));
	}

	@Test
	public void w_anUpdateImportChangesTheOpenRecordOfItsKeyNotAnEndedOne() throws Exception {
		// an ended record of Lyon that stands ahead of the open one
		execute("INSERT INTO " + TABLE + " (ID,BINDID,CITY,DAYS,ISEND) VALUES ('!end" + RUN + "',?,'Lyon',9,1)", "bind-end-" + RUN);
		String key = GROUP + "|" + formDefId;
		// The update strategy matches rows by CITY and leaves ended records unchanged.
		String config = "[{\"formDefId\":\"" + key + "\",\"maxRow\":100,\"javaEvents\":[],\"formExcelShowName\":\"Trips\",\"importStrategy\":{\"updateImport\":{\"updateendprocess\":false,"
				+ "\"boList\":[{\"boDefName\":\"" + TABLE + "\",\"keyFields\":\"CITY\",\"boItems\":[{\"name\":\"CITY\",\"title\":\"City\",\"type\":\"TEXT\"},{\"name\":\"DAYS\",\"title\":\"Days\",\"type\":\"NUMBER\"}]}]}}}]";
		// the import button of the view now updates
		String[] view = { "appId", APP, "processGroupId", GROUP, "dwViewId", dwViewId };
		// One Lyon row with 7 days.
		String id = checkTripsImport(config, "update", "Lyon", 7);
		ok("CLIENT_DW_IMPORT_EXECUTEIMPORTEVENT", concat(view, "id", id));
		waitFor("CLIENT_DW_IMPORT_GETIMPORTPROCESS", concat(view, "id", id));
		String result = post("CLIENT_DW_IMPORT_GETIMPORTRESULT", concat(view, "id", id));
		assertTrue(result, result.contains("成功更新了1条数据"));
		// The open Lyon row, trip-0, now holds 7 days.
		assertEquals("7", column("SELECT DAYS FROM " + TABLE + " WHERE ID=?", "trip-0-" + RUN));
		// The ended Lyon row keeps its 9 days.
		assertEquals("9", column("SELECT DAYS FROM " + TABLE + " WHERE ID=?", "!end" + RUN));
	}

	/** Saves the import button of the view with the config, imports one trip and checks it; answers the import's id. */
	private String checkTripsImport(String config, String strategy, String city, int days) throws Exception {
		String[] toolbar = { "appId", APP, "ccid", "", "dwViewId", dwViewId, "processGroupName", "Trips" + RUN, "processGroupId", GROUP };
		// Reads back the view's first button, the import button saved earlier, and gives it the
		// new config.
		JSONObject button = JSONObject.parseObject(post("CONSOLE_M_DW_DESIGN_BUTTON_DATA_JSON", toolbar)).getJSONArray("buttons").getJSONObject(0);
		button.put("CONFIG", config);
		ok("CONSOLE_M_DW_DESIGN_BUTTON_SAVE", concat(toolbar, "buttons", "[" + button.toJSONString() + "]"));
		// Rewrites the same workbook path with a header and one trip.
		try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = new FileOutputStream(excel)) {
			XSSFRow row = wb.createSheet("Trips").createRow(0);
			row.createCell(0).setCellValue("City");
			row.createCell(1).setCellValue("Days");
			row = wb.getSheet("Trips").createRow(1);
			row.createCell(0).setCellValue(city);
			row.createCell(1).setCellValue(days);
			wb.write(out);
		}
		String[] view = { "appId", APP, "processGroupId", GROUP, "dwViewId", dwViewId };
		// The form key is built again from GROUP and formDefId and points at the workbook by name.
		String id = ok("CLIENT_DW_IMPORT_CHECKEXCELFILE", concat(view, "importFiles", "{\"" + GROUP + "|" + formDefId + "\":\"" + excel.getName() + "\"}", "importStrategy", strategy)).getJSONObject("data").getString("id");
		waitFor("CLIENT_DW_IMPORT_GETCHECKPROCESS", concat(view, "id", id));
		return id;
	}

	@Test
	public void k_sqlGridSortedByAColumnHeaderKeepsItsSelectList() throws Exception {
		String group = GROUP + "sorted";
		File model = new File(BIN.getParentFile(), "apps/install/" + APP + "/repository/dw/_" + group);
		try {
			// the statement's own order names a column of its select list
			String viewId = gridView(group, "sql", "SELECT ID, CITY, DAYS FROM " + TABLE + " ORDER BY CITY", "SELECT COUNT(*) FROM " + TABLE);
			JSONObject grid = ok("CLIENT_DW_DATA_GRIDJSON", "appId", APP, "processGroupId", group, "dwViewId", viewId, "pageNow", "1", "condition", "{\"headOrder\":[{\"dataIndx\":\"DAYS\",\"dir\":\"down\"}]}", "limit", "15",
					"extend", "");
			JSONArray items = grid.getJSONObject("data").getJSONObject("maindata").getJSONArray("items");
			// At this point the days are Lyon 3, Nice 5, Brest 4 and Metz 2, so ordering DAYS
			// downward puts Nice first.
			assertEquals(items.toJSONString(), "Nice", items.getJSONObject(0).getString("_CITY"));
		} finally {
			delete(model);
		}
	}

	@Test
	public void k_orSearchConditionKeepsToItsOwnRows() throws Exception {
		String group = GROUP + "or";
		File model = new File(BIN.getParentFile(), "apps/install/" + APP + "/repository/dw/_" + group);
		try {
			String viewId = gridView(group, "bo", TABLE, "");
			// the searcher's city condition is joined with OR
			ok("CONSOLE_M_DW_DESIGN_SEARCHER_SAVE", "appId", APP, "ccid", "", "dwViewId", viewId, "processGroupName", group, "processGroupId", group, "conditions",
					"{\"likeconditions\":[{\"ID\":\"0\",\"FIELD\":\"CITY\",\"LABEL\":\"City\",\"COMPARETYPE\":\"=\",\"UINAME\":\"TEXT\",\"RSHIP\":\"OR\",\"UIDEFAULT\":\"\",\"UICOMPONET\":\"文本\",\"UIREF\":\"\",\"ORDERINDEX\":1}]}");
			String lyon = "{\"cond\":{\"likeC\":[{\"Field\":\"CITY\",\"Compare\":\"=\",\"Type\":\"TEXT\",\"ConditionValue\":\"Lyon\"}]}}";
			JSONObject grid = ok("CLIENT_DW_DATA_GRIDJSON", "appId", APP, "processGroupId", group, "dwViewId", viewId, "pageNow", "1", "condition", lyon, "limit", "15", "extend", "");
			// Even joined with OR, the city condition gives only Lyon's one row.
			assertEquals("1", grid.getJSONObject("data").getJSONObject("maindata").getJSONObject("pageInfo").getString("total"));
		} finally {
			delete(model);
		}
	}

	@Test
	public void k_listConditionWithAnEmptyLabelStillShowsTheView() throws Exception {
		String group = GROUP + "list";
		File model = new File(BIN.getParentFile(), "apps/install/" + APP + "/repository/dw/_" + group);
		try {
			String viewId = gridView(group, "bo", TABLE, "");
			// a list of entered cities, the last one with an empty label
			String ref = "{\\\"type\\\":\\\"NORMAL\\\",\\\"cons\\\":\\\"Lyon:Lyon|Nice:\\\"}";
			ok("CONSOLE_M_DW_DESIGN_SEARCHER_SAVE", "appId", APP, "ccid", "", "dwViewId", viewId, "processGroupName", group, "processGroupId", group, "conditions",
					"{\"likeconditions\":[{\"ID\":\"0\",\"FIELD\":\"CITY\",\"LABEL\":\"City\",\"COMPARETYPE\":\"=\",\"UINAME\":\"TEXT\",\"RSHIP\":\"AND\",\"UIDEFAULT\":\"\",\"UICOMPONET\":\"列表\",\"UIREF\":\"" + ref
							+ "\",\"ORDERINDEX\":1}]}");
			String portal = page("CLIENT_DW_PORTAL", "appId", APP, "processGroupId", group, "dwViewId", viewId);
			// The portal must not be a 500 error page.
			assertFalse(portal, portal.contains("<title>500"));
		} finally {
			delete(model);
		}
	}

	/**
	 * Designs a data window of its own group with one view, whose grid shows the city and the days
	 * of the data source
	 *
	 * @return the id of the view
	 */
	private static String gridView(String group, String sourceType, String source, String countSql) throws Exception {
		// Creates the group and its single view, then saves the grid with the given source type,
		// source and count SQL.
		String viewId = ok("CONSOLE_M_DW_DESIGN_CONTINUOUS_SAVE", "appId", APP, "label", "Trips", "group", "common", "processGroupName", group, "processGroupId", group, "dwType", "0", "dwReportType", "1", "categoryName", "test")
				.getJSONObject("data").getString("dwViewId");
		String columns = "[{\"COLUMN_FIELD\":\"CITY\",\"COLUMN_LABEL\":\"City\",\"COLUMN_ISFILTER\":\"true\"},{\"COLUMN_FIELD\":\"DAYS\",\"COLUMN_LABEL\":\"Days\",\"COLUMN_ISFILTER\":\"false\"}]";
		ok("CONSOLE_M_DW_DESIGN_DATAGRID_SAVE", "appId", APP, "processGroupName", group, "processGroupId", group, "dwViewId", viewId, "ccId", "", "pageSize", "15", "isMultiple", "0", "isShowNumberCol", "1",
				"showNumberColWidth", "", "dataBaseConn", "", "rowDefHeight", "0", "numberCellTotal", "", "wrap", "", "freezeCols", "", "nowrapTitle", "", "dataSourceType", sourceType, "sqlDataSourceType", "", "ccUUID", "",
				"dataSource", source, "countSql", countSql, "extendSql", "", "iDentifier", "ID", "behavior", "", "behaviorTarget", "", "behaviorConfig", "", "column", columns, "isSelect", "", "customSet", "", "reportExtend", "",
				"dataParams", "");
		return viewId;
	}

	@Test
	public void x_aTheMultiHeaderSettingsOfAUserAreJoinedOnceHoweverOftenTheyAreRead() throws Exception {
		String group = GROUP + "mh";
		File model = new File(BIN.getParentFile(), "apps/install/" + APP + "/repository/dw/_" + group);
		String[] view = { "appId", APP, "processGroupId", group };
		try {
			// a report, whose portal opens without a process
			view = concat(view, "dwViewId", ok("CONSOLE_M_DW_DESIGN_CONTINUOUS_SAVE", concat(view, "label", "Trips", "group", "common", "processGroupName", group, "dwType", "2", "dwReportType", "1", "categoryName", "test"))
					.getJSONObject("data").getString("dwViewId"));
			// Saves an empty multi-header rule first.
			ok("CONSOLE_M_DW_DESIGN_DATAGRID_MULTIHEADER_SAVE", concat(view, "multHeaderRule", "[]"));
			// two multi-header settings of admin for the view
			ok("CLIENT_DW_CUSTOMCOLUMN_SAVE", concat(view, "type", "", "config", "[{\"type\":4,\"field\":\"left\",\"isShow\":true},{\"type\":4,\"field\":\"right\",\"isShow\":true}]", "freezeCols", "0", "fieId", "",
					"width", "", "page", "15"));
			for (int i = 0; i < 2; i++) {
				Matcher header = Pattern.compile("<td id=\"customHeader\">([^<]*)</td>").matcher(page("CLIENT_DW_PORTAL", view));
				assertTrue(header.find());
				// Both reads give "leftright", 9 characters, so the second read does not append
				// the settings again.
				assertEquals(header.group(1), "leftright".length(), header.group(1).length());
			}
		} finally {
			// Removes admin's custom columns of the view and then its folder.
			post("CLIENT_DW_CUSTOMCOLUMN_REMOVE", view);
			delete(model);
		}
	}

	@Test
	public void x_bTheImportTellsOfTheSubTableSheetThatTheWorkbookLacks() throws Exception {
		String table = "BO__LEG" + RUN;
		String legId = ok("CONSOLE_M_BO_DESIGN_CREATE", "appId", APP, "entityName", table.substring("BO__".length()), "entityTitle", "Leg", "groupName", "test", "boType", "TABLE", "viewType", "", "viewSQL", "", "target", "_local")
				.getJSONObject("data").getString("id");
		try {
			// A leg BO with a single STOP field.
			ok("CONSOLE_M_BO_DESIGN_MAPS_SAVE", "boDefId", legId, "data", "[" + field("STOP", "Stop", "TEXT", "64") + "]");
			// the import button of the view: the trips with their legs on a second sheet
			String key = GROUP + "|" + formDefId;
			// The import config adds trips into the trips table and legs into the leg table from a
			// second sheet.
			String config = "[{\"formDefId\":\"" + key + "\",\"maxRow\":100,\"javaEvents\":[],\"formExcelShowName\":\"Trips\",\"importStrategy\":{\"addImport\":{\"strategybase\":\"onlyimportdata\",\"boList\":[{\"boDefName\":\"" + TABLE
					+ "\",\"boItems\":[{\"name\":\"CITY\",\"title\":\"City\",\"type\":\"TEXT\"},{\"name\":\"DAYS\",\"title\":\"Days\",\"type\":\"NUMBER\"}]},{\"boDefName\":\"" + table
					+ "\",\"boItems\":[{\"name\":\"STOP\",\"title\":\"Stop\",\"type\":\"TEXT\"}]}]}}}]";
			// a workbook of the trips alone
			String id = checkTripsImport(config, "add", "Toul", 3);
			JSONObject check = ok("CLIENT_DW_IMPORT_GETCHECKRESULT", "appId", APP, "processGroupId", GROUP, "dwViewId", dwViewId, "id", id, "header", "").getJSONObject("data");
			// The check result names the leg table whose sheet the workbook lacks.
			assertTrue(check.toJSONString(), check.getJSONObject("wholeValidateResult").containsKey(table));
		} finally {
			post("CONSOLE_M_BO_DESIGN_REMOVE", "appId", APP, "groupName", "test", "boDefId", legId);
			delete(new File(BIN.getParentFile(), "apps/install/" + APP + "/repository/bo/_" + legId));
			try (Connection conn = DriverManager.getConnection(database(), "root", "")) {
				conn.createStatement().executeUpdate("DROP TABLE IF EXISTS " + table);
			}
		}
	}
}
