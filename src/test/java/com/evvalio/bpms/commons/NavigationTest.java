/*
 * Designs navigation entries through console commands, finds them in the tree, the forms, the
 * graph and the search, then deletes them. Tree node ids carry a type prefix: s_ for a system, d_
 * for a directory, f_ for a function. Each test deletes the system it created by its s_ id in a
 * finally block. Names take a base-36 time suffix so that repeated runs do not collide.
 */
package com.evvalio.bpms.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.server.AWSServerTestBase;

/**
 * Navigation design (job 19) through the running program: a system, a directory and a function
 * designed, found and removed; and the rules it rests on (a page deployed as a menu needs a name and
 * an existing directory, the system menu takes no page and stays a system).
 */
public class NavigationTest extends AWSServerTestBase {

	/**
	 * The system menu's id: used as both ends of a drag check and as the id saved in
	 * theSystemMenuStaysLastWhenSaved.
	 */
	private static final String SYSTEM_MENU = "obj_007801f265cbfd38310eb1acdd53dc02";

	@BeforeClass
	public static void navigationInBuild() {
		// Both controller classes must be present, or every test here is skipped rather than
		// failed.
		Assume.assumeTrue("the navigation design is not in the build yet", exists("com.evvalio.bpms.commons.portal.navigation.NavigationController")
				&& exists("com.evvalio.bpms.commons.portal.navigation.web.FunctionDeployWeb"));
	}

	@Test
	public void systemDirectoryAndFunctionAreDesignedAndRemoved() throws Exception {
		String name = "nav" + Long.toString(System.currentTimeMillis(), 36);
		String home = page("CONSOLE_P_NAV_MAIN_PAGE");
		assertFalse(home, home.contains("<#"));
		assertTrue(home, home.contains("CONSOLE_P_NAV_DESIGN_TREE_GETDATA"));

		// An empty id creates a new system; the reply's data.id is the id that every later step
		// uses.
		String systemId = ok("CLIENT_P_NAV_DESIGN_SYSTEM_SAVE", "id", "", "systemName", name, "linkUrl", "", "workTarget", "mainFrame", "isHidden", "0",
				"isActivity", "1", "navDesc", "test", "orderIndex", "0").getJSONObject("data").getString("id");
		// From here on the system exists, so the finally block deletes it whatever fails.
		try {
			// Requesting node ROOT lists the systems as s_<id> nodes.
			String tree = post("CONSOLE_P_NAV_DESIGN_TREE_GETDATA", "node", "ROOT");
			assertTrue(tree, tree.contains("s_" + systemId));
			String form = page("CONSOLE_P_NAV_DESIGN_SYSTEM_OPEN", "systemId", systemId);
			assertTrue(form, form.contains(name) && form.contains("CLIENT_P_NAV_DESIGN_SYSTEM_SAVE"));

			// The directory hangs on the system through systemId; the function below needs both
			// systemId and directoryId.
			String directoryId = ok("CLIENT_P_NAV_DESIGN_DIRECTORY_SAVE", "systemId", systemId, "directoryId", "", "directoryName", name + "-d",
					"directoryTarget", "mainFrame", "isActivity", "1", "directoryUrl", "", "navDesc", "", "orderIndex", "0").getJSONObject("data").getString("id");
			String functionId = ok("CONSOLE_P_NAV_DESIGN_FUNCTION_SAVE", "systemId", systemId, "directoryId", directoryId, "functionId", "", "functionName",
					name + "-f", "functionUrl", "./w?cmd=CONSOLE_LOG_MAIN", "workTarget", "mainFrame", "isActivity", "1", "navDesc", "", "orderIndex", "0")
					.getJSONObject("data").getString("id");

			// Expanding the s_ node lists its directories as d_ nodes.
			String directories = post("CONSOLE_P_NAV_DESIGN_TREE_GETDATA", "node", "s_" + systemId);
			assertTrue(directories, directories.contains("d_" + directoryId));
			String functionForm = page("CONSOLE_P_NAV_DESIGN_FUNCTION_OPEN", "systemId", systemId, "directoryId", directoryId, "functionId", functionId);
			assertTrue(functionForm, functionForm.contains(name + "-f") && functionForm.contains("CONSOLE_LOG_MAIN"));
			String graph = page("CONSOLE_P_NAV_DESIGN_OPENGRAPH", "naviid", "s_" + systemId);
			assertTrue(graph, graph.contains(name + "-d") && graph.contains(name + "-f"));
			// The search finds the function by its name and answers with its node as f_<id>.
			String found = post("CONSOLE_NAV_DESIGN_SEARCH_JSON", "currentPage", "1", "limit", "20", "query", name + "-f");
			assertTrue(found, found.contains("f_" + functionId));
		} finally {
			ok("CONSOLE_P_NAV_DESIGN_DELETE", "naviid", "s_" + systemId);
		}
		// After deletion, ROOT no longer lists the system.
		assertFalse(post("CONSOLE_P_NAV_DESIGN_TREE_GETDATA", "node", "ROOT").contains("s_" + systemId));
	}

	@Test
	public void pageIsDeployedAsMenuOfADirectory() throws Exception {
		String name = "dep" + Long.toString(System.currentTimeMillis(), 36);
		// isCreateSys true deploys the page as a new system; that id is then passed as directoryId
		// to create a directory under it, and the directory id places a function, whose reply has
		// type function.
		String systemId = ok("CLIENT_COMMON_NAVIGATION_DESIGN_DEPLOY_SAVE", "functionName", name, "functionUrl", "./w?cmd=CONSOLE_LOG_MAIN", "workTarget",
				"mainFrame", "isCreateSys", "true", "isCreateDir", "false", "directoryId", "").getJSONObject("data").getString("id");
		try {
			String directoryId = ok("CLIENT_COMMON_NAVIGATION_DESIGN_DEPLOY_SAVE", "functionName", name + "-d", "functionUrl", "./w?cmd=CONSOLE_LOG_AUDIT",
					"isCreateSys", "false", "isCreateDir", "true", "directoryId", systemId).getJSONObject("data").getString("id");
			JSONObject fn = ok("CLIENT_COMMON_NAVIGATION_DESIGN_DEPLOY_SAVE", "functionName", name + "-f", "functionUrl", "./w?cmd=CONSOLE_LOG_RT",
					"workTarget", "_blank", "isCreateSys", "false", "isCreateDir", "false", "directoryId", directoryId);
			assertEquals("function", fn.getJSONObject("data").getString("type"));

			// The system's directory options come back as HTML and are checked only for the new
			// directory id.
			String options = ok("CLIENT_COMMON_NAVIGATION_DESIGN_DEPLOY_DIRECTORYOFSYS_HTML", "systemId", systemId).getJSONObject("data").getString("html");
			assertTrue(options, options.contains(directoryId));
			String dialog = page("CONSOLE_COMMON_NAVIGATION_DESIGN_DEPLOY_OPEN", "url", "./w?cmd=CONSOLE_LOG_MAIN", "functionName", name);
			assertFalse(dialog, dialog.contains("<#"));
			assertTrue(dialog, dialog.contains(systemId));
			// The dialog lists the new system but leaves out SYSTEM_MENU.
			assertFalse("the system menu takes no deployed page", dialog.contains(SYSTEM_MENU));

			// Parsed from post rather than through ok, which the successful steps use, so the
			// error reply can be read; an empty name gives result error.
			JSONObject noName = JSONObject.parseObject(post("CLIENT_COMMON_NAVIGATION_DESIGN_DEPLOY_SAVE", "functionName", "", "functionUrl", "x",
					"isCreateSys", "false", "isCreateDir", "false", "directoryId", directoryId));
			assertEquals("error", noName.getString("result"));
			// A directoryId that names no directory, here none, is refused as well.
			JSONObject noDirectory = JSONObject.parseObject(post("CLIENT_COMMON_NAVIGATION_DESIGN_DEPLOY_SAVE", "functionName", name, "functionUrl", "x",
					"isCreateSys", "false", "isCreateDir", "false", "directoryId", "none"));
			assertEquals("error", noDirectory.getString("result"));
		} finally {
			ok("CONSOLE_P_NAV_DESIGN_DELETE", "naviid", "s_" + systemId);
		}
	}

	@Test
	public void systemMenuStaysASystem() throws Exception {
		// Dropping the system menu onto itself with append asks it to become a child; the answer
		// is warning, so it keeps its place as a system.
		JSONObject r = JSONObject.parseObject(post("CONSOLE_P_NAV_DESIGN_TREENODE_CHECKDD", "sNode", "s_" + SYSTEM_MENU, "tNode", "s_" + SYSTEM_MENU, "point",
				"append"));
		assertEquals(r.toJSONString(), "warning", r.getString("result"));
	}

	@Test
	public void theSystemMenuStaysLastWhenSaved() throws Exception {
		// orderIndex 9000 is sent, yet ORDERINDEX reads 9999 afterwards: saving the system menu
		// forces its order to 9999.
		ok("CLIENT_P_NAV_DESIGN_SYSTEM_SAVE", "id", SYSTEM_MENU, "systemName", "系统", "linkUrl", "", "workTarget", "mainFrame", "isHidden", "0", "isActivity", "1",
				"navDesc", "", "appid", "", "icon16", "", "icon64", "", "icon96", "", "notifier", "", "orderIndex", "9000");
		assertEquals("9999", column("SELECT ORDERINDEX FROM SYS_NAV_SYSTEM WHERE ID=?", SYSTEM_MENU));
	}
}
