/*
 * Each test drives the console and client commands through the inherited helpers and checks the
 * outcome in the org tables or in the returned JSON or HTML. `ok` returns the parsed reply, `post`
 * and `page` return raw text, `column` reads one value or null, and `execute` writes straight to
 * the database. Records carry a base-36 millisecond suffix, so reruns do not collide with
 * leftovers, and each test removes what it made in a finally block. Tests that switch to the
 * design version switch back to release before ending, because every other test reads the live
 * tables.
 */
package com.evvalio.bpms.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.server.AWSServerTestBase;

/**
 * The organisation (job 5) and the address book (job 6) through the running program: a company, a
 * department and a user created by the console's commands and found in the org tables, a security
 * group kept with its members, the address book of admin's company; and the rules the jobs rest on
 * (a duplicate account is refused, a department holding accounts is not deleted, the stored
 * password is encoded, no account beyond the licensed number).
 */
public class OrgJobsTest extends AWSServerTestBase {

	/**
	 * Runs once before the class; a failed assumption here marks every test in the class as
	 * skipped rather than failed when either controller class cannot be found.
	 */
	@BeforeClass
	public static void orgInBuild() {
		Assume.assumeTrue("the org classes are not in the build yet", exists("com.evvalio.bpms.org.OrgModelController") && exists("com.evvalio.bpms.org.AddressUIController"));
	}

	@Test
	public void companyDepartmentAndUserAreCreatedAndRemoved() throws Exception {
		// The millisecond clock in base 36 is about eight characters, which keeps the tagged names
		// short while still differing from run to run.
		String tag = Long.toString(System.currentTimeMillis(), 36);
		String companyName = "OrgTest" + tag;
		String uid = "orgtest" + tag;
		try {
			// An empty companyId makes this a new company, so its id can only be found afterwards
			// by the unique tagged name.
			ok("CONSOLE_M_ORG_COMPANY_SAVE", "companyId", "", "companyName", companyName, "companyDesc", "", "companyType", "", "companyNo", "T1", "t1", "", "workcanlendar", "", "param", "{}");
			String companyId = column("SELECT ID FROM ORGCOMPANY WHERE COMPANYNAME=?", companyName);
			assertNotNull("company not stored", companyId);

			ok("CONSOLE_M_ORG_DEPT_SAVE", "departmentId", "", "workcalendar", "", "companyId", companyId, "departmentName", "Dept" + tag, "parentDepartmentId", "", "departmentNo", "D1", "departmentZone", "", "param", "{}");
			// The new company holds only this department, so looking it up by company id finds
			// exactly the row just saved.
			String deptId = column("SELECT ID FROM ORGDEPARTMENT WHERE COMPANYID=?", companyId);
			assertNotNull("department not stored", deptId);

			// a user with the role of admin
			String roleId = column("SELECT ROLEID FROM ORGUSER WHERE USERID=?", "admin");
			// The same array is posted twice, so the second save differs from the first only by
			// coming after it.
			String[] userForm = { "companyId", companyId, "departmentId", deptId, "user_id", "", "uid", uid, "userName", "Tester", "roleId", roleId, "isManager", "0", "userNo", "U1", "officeTel", "", "officeFax", "",
					"mobile", "", "email", "", "userIp", "", "isSingleLogin", "0", "extend1", "", "extend2", "", "positionName", "", "positionNo", "", "positionLayer", "", "extend3", "", "extend4", "", "extend5", "",
					"workcanlendar", "", "reportTo", "", "securityLevel", "0" };
			JSONObject user = JSONObject.parseObject(post("CONSOLE_M_ORG_USER_SAVE", userForm));
			// Read before the branch, because both outcomes check it: the row id in one and its
			// absence in the other.
			String uniqueId = column("SELECT ID FROM ORGUSER WHERE USERID=?", uid);
			if ("ok".equals(user.getString("result"))) {
				// the stored password is never the plain one: MD5 of the account and the default password
				String password = column("SELECT PASSWORD FROM ORGUSER WHERE USERID=?", uid);
				// 32 characters is the length of an MD5 digest in hex.
				assertEquals(32, password.length());
				assertFalse(password.equals(uid));
				// the same account a second time is refused
				JSONObject again = JSONObject.parseObject(post("CONSOLE_M_ORG_USER_SAVE", userForm));
				assertFalse(again.toJSONString(), "ok".equals(again.getString("result")));

				// a department holding accounts is not deleted
				post("CONSOLE_M_ORG_DEPT_REMOVE", "companyId", companyId, "departmentId", deptId);
				assertNotNull(column("SELECT ID FROM ORGDEPARTMENT WHERE ID=?", deptId));
				// Removal goes by the row id read above, not by the account name in uid.
				post("CONSOLE_M_ORG_USER_REMOVE", "companyId", companyId, "departmentId", deptId, "user_id", uniqueId);
				assertNull(column("SELECT ID FROM ORGUSER WHERE USERID=?", uid));
			} else {
				// without a licence for more users the account is refused and nothing is stored
				assertTrue(user.toJSONString(), user.toJSONString().contains("超出许可"));
				assertNull(uniqueId);
			}
			// By this point the department holds no accounts in either branch, so this removal is
			// expected to succeed.
			post("CONSOLE_M_ORG_DEPT_REMOVE", "companyId", companyId, "departmentId", deptId);
			assertNull(column("SELECT ID FROM ORGDEPARTMENT WHERE ID=?", deptId));
			post("CONSOLE_M_ORG_COMPANY_REMOVE", "boxType", "0", "companyId", companyId);
			assertNull(column("SELECT ID FROM ORGCOMPANY WHERE ID=?", companyId));
		} finally {
			// The SQL cleanup runs even when an assertion failed midway; departments go before the
			// company because their delete finds the company by name.
			execute("DELETE FROM ORGUSER WHERE USERID=?", uid);
			execute("DELETE FROM ORGDEPARTMENT WHERE COMPANYID IN (SELECT ID FROM ORGCOMPANY WHERE COMPANYNAME=?)", companyName);
			execute("DELETE FROM ORGCOMPANY WHERE COMPANYNAME=?", companyName);
		}
	}

	@Test
	public void theFormOfAnotherAccountSentWithAdminsNameLeavesAdmin() throws Exception {
		// The current name is kept so the finally block can write it back if the edit did change
		// it.
		String name = column("SELECT USERNAME FROM ORGUSER WHERE USERID=?", "admin");
		// the form of an account removed meanwhile, whose account name admin now holds
		JSONObject edit = JSONObject.parseObject(post("CONSOLE_M_ORG_USER_SAVE", adminForm("a6c1f0d2-0000-4f5a-8c9d-0e1f2a3b4c51", "Changed")));
		try {
			assertFalse(edit.toJSONString(), "ok".equals(edit.getString("result")));
			assertEquals(name, column("SELECT USERNAME FROM ORGUSER WHERE USERID=?", "admin"));
		} finally {
			// Restores admin with its real row id and the saved name, so later tests see admin
			// unchanged even if the refused edit had gone through.
			post("CONSOLE_M_ORG_USER_SAVE", adminForm(column("SELECT ID FROM ORGUSER WHERE USERID=?", "admin"), name));
		}
	}

	/**
	 * Builds admin's full user form with a chosen row id and name; department, role and user
	 * number are read from admin's stored row so only those two values differ.
	 */
	private static String[] adminForm(String userId, String userName) throws Exception {
		return new String[] { "companyId", "", "departmentId", column("SELECT DEPARTMENTID FROM ORGUSER WHERE USERID=?", "admin"), "user_id", userId, "uid", "admin", "userName", userName,
				"roleId", column("SELECT ROLEID FROM ORGUSER WHERE USERID=?", "admin"), "isManager", "0", "userNo", column("SELECT USERNO FROM ORGUSER WHERE USERID=?", "admin"), "officeTel", "", "officeFax", "",
				"mobile", "", "email", "", "userIp", "", "isSingleLogin", "0", "extend1", "", "extend2", "", "positionName", "", "positionNo", "", "positionLayer", "", "extend3", "", "extend4", "", "extend5", "",
				"workcanlendar", "", "reportTo", "", "securityLevel", "0" };
	}

	@Test
	public void securityGroupIsCreatedAssignedAndRemoved() throws Exception {
		String name = "g" + Long.toString(System.currentTimeMillis(), 36);
		// The reply carries the new group's id under data.t.
		JSONObject created = ok("CONSOLE_M_SEC_GROUP_CREATE", "groupName", name, "perminssionDesc", "test", "categoryName", "T");
		String groupId = created.getJSONObject("data").getString("t");
		try {
			String list = post("CONSOLE_M_SEC_GROUP_JSON_DATA", "categoryName", "T", "start", "0", "limit", "50");
			assertTrue(list, list.contains(groupId));
			// Admin is one of the two entries in the pipe-joined list, and only admin is checked
			// on the members page.
			ok("CONSOLE_M_SEC_GROUP_ADDUSER", "groupId", groupId, "userList", "admin|user");
			String users = page("CONSOLE_M_SEC_GROUP_USER_OPEN", "groupId", groupId);
			assertTrue(users, users.contains("admin"));
			String base = page("CONSOLE_M_SEC_GROUP_BASE_OPEN", "groupId", groupId);
			assertTrue(base, base.contains(name));
		} finally {
			post("CONSOLE_M_SEC_GROUP_REMOVE", "groupId", groupId, "categoryName", "T");
		}
		// Checked outside the try, so the listing after removal is only checked once the group
		// checks before it have passed.
		String list = post("CONSOLE_M_SEC_GROUP_JSON_DATA", "categoryName", "T", "start", "0", "limit", "50");
		assertFalse(list, list.contains(groupId));
	}

	@Test
	public void aCategoryWithAnAmpersandCountsItsGroups() throws Exception {
		// The ampersand in the category name is the case under test; the tag keeps the category
		// unique, so exactly one group should be counted.
		String category = "R&D " + Long.toString(System.currentTimeMillis(), 36);
		String groupId = ok("CONSOLE_M_SEC_GROUP_CREATE", "groupName", "g", "perminssionDesc", "", "categoryName", category).getJSONObject("data").getString("t");
		try {
			// An empty category asks for the list of categories; the limit of 1000 is meant to
			// reach the new category among the existing ones.
			JSONArray rows = JSONObject.parseObject(post("CONSOLE_M_SEC_GROUP_JSON_DATA", "categoryName", "", "start", "0", "limit", "1000")).getJSONArray("data");
			JSONObject row = null;
			for (int i = 0; i < rows.size(); i++) {
				// Each row names its category in val; the loop keeps the last match.
				if (category.equals(rows.getJSONObject(i).getString("val"))) {
					row = rows.getJSONObject(i);
				}
			}
			assertNotNull(rows.toJSONString(), row);
			assertEquals(1, row.getIntValue("secNum"));
		} finally {
			post("CONSOLE_M_SEC_GROUP_REMOVE", "groupId", groupId, "categoryName", category);
		}
	}

	@Test
	public void aGroupGrantedAnEarlierDirectorySeesItsSystem() throws Exception {
		String name = "s" + Long.toString(System.currentTimeMillis(), 36);
		String systemId = ok("CLIENT_P_NAV_DESIGN_SYSTEM_SAVE", "id", "", "systemName", name, "linkUrl", "", "workTarget", "mainFrame", "isHidden", "0",
				"isActivity", "1", "navDesc", "", "orderIndex", "0").getJSONObject("data").getString("id");
		String groupId = ok("CONSOLE_M_SEC_GROUP_CREATE", "groupName", name, "perminssionDesc", "", "categoryName", "T").getJSONObject("data").getString("t");
		try {
			// Two directories are made, but only the first is granted, so the system must show
			// through a single earlier directory.
			String[] directories = new String[2];
			for (int i = 0; i < 2; i++) {
				directories[i] = ok("CLIENT_P_NAV_DESIGN_DIRECTORY_SAVE", "systemId", systemId, "directoryId", "", "directoryName", name + i, "directoryTarget",
						"mainFrame", "isActivity", "1", "directoryUrl", "", "navDesc", "", "orderIndex", "0").getJSONObject("data").getString("id");
			}
			// securityList is a JSON object whose navselected value is itself a JSON array written
			// as a string, hence the second level of escaped quotes.
			ok("CONSOLE_M_SEC_GROUP_APPMODEL_SAVE", "groupId", groupId, "securityList",
					"{\"navselected\":\"[{\\\"id\\\":\\\"" + directories[0] + "\\\",\\\"isChecked\\\":true}]\",\"dwselected\":\"[]\"}");
			String tree = page("CONSOLE_M_SEC_GROUP_APPMODEL_OPEN", "groupId", groupId);
			assertTrue(tree, tree.contains(systemId));
		} finally {
			// The delete command takes the system id with the prefix s_; the directories are not
			// removed by a separate call here.
			post("CONSOLE_P_NAV_DESIGN_DELETE", "naviid", "s_" + systemId);
			post("CONSOLE_M_SEC_GROUP_REMOVE", "groupId", groupId, "categoryName", "T");
		}
	}

	@Test
	public void addressBookShowsTheDepartmentsOfTheCompany() throws Exception {
		String deptId = column("SELECT DEPARTMENTID FROM ORGUSER WHERE USERID=?", "admin");
		// The company is found through admin's department, so the address book is asked for
		// admin's own company.
		String companyId = column("SELECT COMPANYID FROM ORGDEPARTMENT WHERE ID=?", deptId);
		String tree = post("CLIENT_UI_ADDRESS_JSON", "companyId", companyId, "group", "0", "addressType", "user", "sourceField", "");
		assertTrue(tree, tree.contains(deptId));
	}

	@Test
	public void departmentWithoutWorkCalendarIsSaved() throws Exception {
		// the empty work calendar is written as a typed null
		String deptId = column("SELECT DEPARTMENTID FROM ORGUSER WHERE USERID=?", "admin");
		// Re-saves admin's own department with its stored name and number, so the only field at
		// issue is the empty work calendar; parentDepartmentId 0 is sent as the parent.
		JSONObject saved = ok("CONSOLE_M_ORG_DEPT_SAVE", "departmentId", deptId, "workcalendar", "", "companyId", column("SELECT COMPANYID FROM ORGDEPARTMENT WHERE ID=?", deptId), "departmentName",
				column("SELECT DEPARTMENTNAME FROM ORGDEPARTMENT WHERE ID=?", deptId), "parentDepartmentId", "0", "departmentNo", column("SELECT DEPARTMENTNO FROM ORGDEPARTMENT WHERE ID=?", deptId),
				"departmentZone", "", "param", "{}");
		assertEquals(saved.toJSONString(), "修改成功", saved.getString("msg"));
	}

	@Test
	public void removingADepartmentAdministratorKeepsTheOthers() throws Exception {
		String deptId = column("SELECT DEPARTMENTID FROM ORGUSER WHERE USERID=?", "admin");
		// Writes two entries straight to the table; the first, li|W, is also the tail of the
		// second, ali|W, so a removal that matched by substring would damage both.
		execute("UPDATE ORGDEPARTMENT SET ADMINISTRATORS='li|W ali|W' WHERE ID=?", deptId);
		try {
			page("CONSOLE_M_ORG_DEPT_GRADESECURITY_OPEN", "departmentId", deptId, "type", "", "refresh", "true");
			page("CONSOLE_M_ORG_DEPT_GRADESECURITY_REMOVE", "departmentId", deptId, "type", "", "departmentMaster", "li|W");
			// Only the whole entry li|W may go, leaving the single entry ali|W.
			assertEquals("ali|W", column("SELECT ADMINISTRATORS FROM ORGDEPARTMENT WHERE ID=?", deptId));
		} finally {
			// Clears the column and opens the page again with refresh set, as was done before the
			// removal.
			execute("UPDATE ORGDEPARTMENT SET ADMINISTRATORS=NULL WHERE ID=?", deptId);
			page("CONSOLE_M_ORG_DEPT_GRADESECURITY_OPEN", "departmentId", deptId, "type", "", "refresh", "true");
		}
	}

	@Test
	public void aTeamNameAndATeamMemberStandOnce() throws Exception {
		String name = "team" + Long.toString(System.currentTimeMillis(), 36);
		String teamId = ok("CONSOLE_M_ORG_TEAM_SAVE", "team_id", "", "team_name", name, "pid", "", "teamDesc", "", "ext1", "", "ext2", "", "ext3", "", "ext4", "", "ext5", "").getJSONObject("data").getString("teamId");
		try {
			JSONObject again = JSONObject.parseObject(post("CONSOLE_M_ORG_TEAM_SAVE", "team_id", "", "team_name", name, "pid", "", "teamDesc", "", "ext1", "", "ext2", "", "ext3", "", "ext4", "", "ext5", ""));
			// The duplicate name is refused with this exact message.
			assertEquals(again.toJSONString(), "保存失败团队小组已存在", again.getString("msg"));
			ok("CONSOLE_M_ORG_TEAM_MEMBER_APPEND", "team_id", teamId, "member_user", "admin");
			// The second append of the same account still reports ok, and its message mentions the
			// duplicate it dropped.
			assertTrue(ok("CONSOLE_M_ORG_TEAM_MEMBER_APPEND", "team_id", teamId, "member_user", "admin").getString("msg").contains("去除重复人员"));
			assertEquals("1", column("SELECT COUNT(*) FROM ORGTEAM_MEMBER WHERE TEAMID=?", teamId));
		} finally {
			post("CONSOLE_M_ORG_TEAM_REMOVE", "team_id", teamId);
		}
	}

	@Test
	public void aDesignVersionIsReleased() throws Exception {
		// The design version is created in the background, so its row with version number -1 is
		// polled for.
		ok("CONSOLE_M_ORG_EXEC_CREATEDESIGN", "config", "");
		assertNotNull("no design version", waitFor("SELECT ID FROM ORGVERSION WHERE VERSIONNO=?", "-1"));
		// in the design version too a team name and a team member stand once
		String[] team = { "team_id", "", "team_name", "design" + Long.toString(System.currentTimeMillis(), 36), "pid", "", "teamDesc", "", "ext1", "", "ext2", "", "ext3", "", "ext4", "", "ext5", "" };
		// From here team commands act on the design tables, which is why the member count below is
		// read from ORGDESIGNTEAM_MEMBER.
		ok("CONSOLE_M_ORG_CHANGEORGVERSION", "config", "{\"version\":\"design\"}");
		String teamId;
		try {
			teamId = ok("CONSOLE_M_ORG_TEAM_SAVE", team).getJSONObject("data").getString("teamId");
			// The second save of the same array must be refused in the design version as well.
			assertEquals("保存失败团队小组已存在", JSONObject.parseObject(post("CONSOLE_M_ORG_TEAM_SAVE", team)).getString("msg"));
			ok("CONSOLE_M_ORG_TEAM_MEMBER_APPEND", "team_id", teamId, "member_user", "admin");
			ok("CONSOLE_M_ORG_TEAM_MEMBER_APPEND", "team_id", teamId, "member_user", "admin");
			assertEquals("1", column("SELECT COUNT(*) FROM ORGDESIGNTEAM_MEMBER WHERE TEAMID=?", teamId));
		} finally {
			// Switching back to release in finally keeps later tests from running against the
			// design tables.
			ok("CONSOLE_M_ORG_CHANGEORGVERSION", "config", "{\"version\":\"release\"}");
		}
		// The release also runs in the background; its backup row is matched by version numbers
		// other than 0 and -1 and by its remarks prefix.
		ok("CONSOLE_M_ORG_EXEC_RELEASE", "config", "");
		// the release keeps the live tables in a backup version, which is removed again
		String backup = waitFor("SELECT ID FROM ORGVERSION WHERE VERSIONNO NOT IN ('0', '-1') AND REMARKS LIKE ?", "备份%");
		assertNotNull("the release ended without its backup version", backup);
		ok("CONSOLE_M_ORG_DELETE_VERSION", "id", backup);
		// After the backup is deleted, the live organisation must still hold admin.
		assertNotNull(column("SELECT USERID FROM ORGUSER WHERE USERID=?", "admin"));
		// The team was made in the design version, so one member in the live table shows the
		// release carried the design team over.
		assertEquals("1", column("SELECT COUNT(*) FROM ORGTEAM_MEMBER WHERE TEAMID=?", teamId));
		// Not in a finally block, so the team stays behind if an assertion above fails.
		post("CONSOLE_M_ORG_TEAM_REMOVE", "team_id", teamId);
	}

	@Test
	public void theVirtualUnitGroupsAreListed() throws Exception {
		String group = "vg" + Long.toString(System.currentTimeMillis(), 36);
		ok("CONSOLE_M_ORG_V_COMPANY_SAVE", "companyId", "", "status", "0", "rDeptId", "", "companyName", group, "companyGroup", group, "companyMaster", "admin", "companyDesc", "", "ext1", "", "ext2", "", "ext3", "", "ext4", "", "ext5", "");
		try {
			String list = post("CONSOLE_M_ORG_V_COMPANY_GROUP");
			// Contains compares whole objects, so the list must hold an entry whose only field is
			// name with the group's value.
			assertTrue(list, JSONObject.parseObject(list).getJSONArray("fields").contains(JSONObject.parseObject("{\"name\":\"" + group + "\"}")));
		} finally {
			// The unit is found by its tagged group, which only this test uses.
			post("CONSOLE_M_ORG_V_COMPANY_REMOVE", "companyId", column("SELECT ID FROM VORGUNIT WHERE UNITGROUP=?", group));
		}
	}

	/**
	 * Polls up to 60 times with a half-second sleep before each query, so it waits at least 0.5 s
	 * and at most about 30 s, and returns null if the row never appears.
	 */
	private static String waitFor(String sql, String arg) throws Exception {
		String value = null;
		for (int i = 0; i < 60 && value == null; i++) {
			Thread.sleep(500);
			value = column(sql, arg);
		}
		return value;
	}

	@Test
	public void addressBookKeepsThePickHistory() throws Exception {
		// Clears admin's stored profile rows so the history starts empty and the first record read
		// back can only be the one just added; nothing is restored afterwards.
		execute("DELETE FROM SYS_USER_PROFILE_SCHEMA WHERE USERID=?", "admin");
		ok("CLIENT_AWSUI_ADDRESS_ADD_HISTORY_DATA", "historyData", "[\"admin\"]");
		JSONObject history = ok("CLIENT_AWSUI_ADDRESS_GET_HISTORY_DATA", "config", "{\"filter\":{}}", "appId", "_bpm.platform");
		// The check reads the first history record only.
		assertEquals(history.toJSONString(), "admin", history.getJSONObject("data").getJSONArray("historyRecords").getJSONObject(0).getString("uid"));
	}

	@Test
	public void addressBookListsTheOtherCompanyItsCompanyListNames() throws Exception {
		String companyName = "AddrList" + Long.toString(System.currentTimeMillis(), 36);
		// Both ids start as null so the finally block can tell how far the setup got.
		String companyId = null;
		String deptId = null;
		try {
			ok("CONSOLE_M_ORG_COMPANY_SAVE", "companyId", "", "companyName", companyName, "companyDesc", "", "companyType", "", "companyNo", "T2", "t1", "", "workcanlendar", "", "param", "{}");
			companyId = column("SELECT ID FROM ORGCOMPANY WHERE COMPANYNAME=?", companyName);
			ok("CONSOLE_M_ORG_DEPT_SAVE", "departmentId", "", "workcalendar", "", "companyId", companyId, "departmentName", "Dept" + companyName, "parentDepartmentId", "", "departmentNo", "D2", "departmentZone", "", "param", "{}");
			deptId = column("SELECT ID FROM ORGDEPARTMENT WHERE COMPANYID=?", companyId);
			// a picker limited to a company that is not admin's own shows that company
			String tree = post("CLIENT_AWSUI_ADDRESSBOOK_GROUPDATA", "groupType", "org", "appId", "_bpm.platform", "leafType", "user", "address",
					"{\"filter\":{\"addressType\":\"user\",\"companyList\":\"" + companyId + "\"}}");
			// The tree must name the new company in its COMPANYID field, quotes included, so the
			// id has to appear as that field's value and not just anywhere.
			assertTrue(tree, tree.contains("\"COMPANYID\":\"" + companyId + "\""));
		} finally {
			if (deptId != null) {
				post("CONSOLE_M_ORG_DEPT_REMOVE", "companyId", companyId, "departmentId", deptId);
			}
			if (companyId != null) {
				post("CONSOLE_M_ORG_COMPANY_REMOVE", "boxType", "0", "companyId", companyId);
			}
			// SQL backstop for rows the console removal left behind; departments go first because
			// their delete finds the company by name.
			execute("DELETE FROM ORGDEPARTMENT WHERE COMPANYID IN (SELECT ID FROM ORGCOMPANY WHERE COMPANYNAME=?)", companyName);
			execute("DELETE FROM ORGCOMPANY WHERE COMPANYNAME=?", companyName);
		}
	}

	@Test
	public void mobilePickerKeepsAnApostropheOfTheKeywordInItsSearchField() throws Exception {
		String html = ok("CLIENT_UI_MOBILE_CHOOSE_TASK_PERSON", "keyWord", "O'Neil", "dept", "", "type", "", "havaChooseUser", "", "addressConfig", "", "taskType", "", "appId", "_bpm.platform")
				.getJSONObject("data").getString("html");
		// The keyword sits inside a single-quoted value attribute, so the apostrophe must come
		// back as the entity &#39;; left raw it would end the attribute early.
		assertTrue(html, html.contains("id='searchPerson' value='O&#39;Neil'"));
	}

	@Test
	public void acAddressSearchShowsEveryMatchingRootDepartment() throws Exception {
		// Both departments share this prefix, and the search uses the prefix alone so both must
		// match.
		String name = "acroot" + Long.toString(System.currentTimeMillis(), 36);
		String companyId = column("SELECT COMPANYID FROM ORGDEPARTMENT WHERE ID=?", column("SELECT DEPARTMENTID FROM ORGUSER WHERE USERID=?", "admin"));
		String[] deptIds = new String[2];
		try {
			for (int i = 0; i < 2; i++) {
				// An empty parentDepartmentId makes each one a root department of admin's company.
				ok("CONSOLE_M_ORG_DEPT_SAVE", "departmentId", "", "workcalendar", "", "companyId", companyId, "departmentName", name + i, "parentDepartmentId", "", "departmentNo", "A" + i, "departmentZone", "", "param", "{}");
				deptIds[i] = column("SELECT ID FROM ORGDEPARTMENT WHERE DEPARTMENTNAME=?", name + i);
			}
			String tree = page("CLIENT_UI_AC_ADDRESSBOOK_PAGE", "resourceType", "platform.processStart", "resourceId", "", "orgType", "0", "search", name, "invoke", "Console");
			assertTrue(tree, tree.contains(deptIds[0]) && tree.contains(deptIds[1]));
		} finally {
			for (String deptId : deptIds) {
				if (deptId != null) {
					post("CONSOLE_M_ORG_DEPT_REMOVE", "companyId", companyId, "departmentId", deptId);
				}
			}
		}
	}

	@Test
	public void acAddressRoleViewListsTheRolesOfAGroupNamedInTheUsersLanguage() throws Exception {
		String roleId = column("SELECT ROLEID FROM ORGUSER WHERE USERID=?", "admin");
		String group = column("SELECT CATEGORYNAME FROM ORGROLE WHERE ID=?", roleId);
		// Gives admin's role group a label only in cn, marked by the suffix (cn) so it can be told
		// apart from the plain group name.
		ok("CONSOLE_I18N_METADATA_SAVE", "appId", "_bpm.platform", "metadataType", "ROLE_GROUPNAME_", "key", "ROLE_GROUPNAME_" + group, "res", "{\"cn\":\"" + group + " (cn)\"}");
		try {
			String tree = page("CLIENT_UI_AC_ADDRESSBOOK_PAGE", "resourceType", "platform.processStart", "resourceId", "", "orgType", "1", "search", "", "invoke", "Console");
			// Passes only if the role view uses the translated group label and still lists admin's
			// role under it.
			assertTrue(tree, tree.contains(group + " (cn)") && tree.contains(roleId));
		} finally {
			// Writes the cn label back as empty instead of deleting the metadata entry.
			ok("CONSOLE_I18N_METADATA_SAVE", "appId", "_bpm.platform", "metadataType", "ROLE_GROUPNAME_", "key", "ROLE_GROUPNAME_" + group, "res", "{\"cn\":\"\"}");
		}
	}

	@Test
	public void addressPickerListsAUserWhoseIdOnlyBeginsAnExcludedAccount() throws Exception {
		String deptId = column("SELECT DEPARTMENTID FROM ORGUSER WHERE USERID=?", "admin");
		// The excluded id is admin2 with a leading space; admin is only a prefix of it, so admin
		// must still be listed.
		String config = "{\"filter\":{\"addressSetting\":{\"leafType\":\"user\",\"excludeUser\":\" admin2\"},\"sourceField\":\"\",\"targetField\":\"\"}}";
		String list = post("CLIENT_UI_ADDRESS_ADVANCED_SUBJSON", "requestType", "Department", "param1", deptId, "param2", "", "param3", deptId, "param4", "0", "config", config, "appId", "_bpm.platform");
		// The quotes make the match the exact id admin, not the longer admin2.
		assertTrue(list, list.contains("\"admin\""));
	}

	@Test
	public void daoRenamingAVirtualDepartmentRenamesTheFullNameOfItsSubDepartment() throws Exception {
		String group = "dao" + Long.toString(System.currentTimeMillis(), 36);
		ok("CONSOLE_M_ORG_V_COMPANY_SAVE", "companyId", "", "status", "0", "rDeptId", "", "companyName", group, "companyGroup", group, "companyMaster", "admin", "companyDesc", "", "ext1", "", "ext2", "", "ext3", "", "ext4", "", "ext5", "");
		String unitId = column("SELECT ID FROM VORGUNIT WHERE UNITGROUP=?", group);
		String parentId = null;
		String subId = null;
		try {
			// Parent department 0 puts P at the top of the unit; S is then saved under P.
			ok("CONSOLE_M_ORG_V_DEPARTMENT_SAVE", "departmentId", "", "companyId", unitId, "departmentName", group + "P", "parentDepartmentId", "0", "departmentNo", "", "ext1", "", "ext2", "", "ext3", "", "ext4", "", "ext5", "");
			parentId = column("SELECT ID FROM VORGDEPT WHERE DEPARTMENTNAME=?", group + "P");
			ok("CONSOLE_M_ORG_V_DEPARTMENT_SAVE", "departmentId", "", "companyId", unitId, "departmentName", group + "S", "parentDepartmentId", parentId, "departmentNo", "", "ext1", "", "ext2", "", "ext3", "", "ext4", "", "ext5", "");
			subId = column("SELECT ID FROM VORGDEPT WHERE DEPARTMENTNAME=?", group + "S");
			// the parent is renamed
			ok("CONSOLE_M_ORG_V_DEPARTMENT_SAVE", "departmentId", parentId, "companyId", unitId, "departmentName", group + "Q", "parentDepartmentId", "0", "departmentNo", "", "ext1", "", "ext2", "", "ext3", "", "ext4", "", "ext5", "");
			String form = page("CONSOLE_M_ORG_V_DEPARTMENT_OPEN", "companyId", unitId, "parentId", parentId, "departmentId", subId);
			// The full path in S's form must be built from the new parent name, Q/S/ with a
			// trailing slash.
			assertTrue(form, form.contains("部门全路径名称：" + group + "Q/" + group + "S/"));
		} finally {
			// The sub-department is removed before its parent.
			for (String id : new String[] { subId, parentId }) {
				if (id != null) {
					post("CONSOLE_M_ORG_V_DEPARTMENT_REMOVE", "companyId", unitId, "departmentId", id);
				}
			}
			post("CONSOLE_M_ORG_V_COMPANY_REMOVE", "companyId", unitId);
		}
	}

	@Test
	public void daoMovingARoleUpAndDownInTheDesignVersionGivesBackItsOrder() throws Exception {
		String group = "dao" + Long.toString(System.currentTimeMillis(), 36);
		String[] ids = new String[3];
		for (int i = 0; i < 3; i++) {
			ok("CONSOLE_M_ORG_ROLE_SAVE", "role_id", "", "roleName", group + i, "groupName", group, "roleNo", "", "roleDesc", "", "t1", "", "t2", "", "t3", "", "t4", "", "t5", "");
			ids[i] = column("SELECT ID FROM ORGROLE WHERE ROLENAME=?", group + i);
		}
		ok("CONSOLE_M_ORG_EXEC_CREATEDESIGN", "config", "");
		ok("CONSOLE_M_ORG_CHANGEORGVERSION", "config", "{\"version\":\"design\"}");
		try {
			// the design version is ready once its roles are listed
			for (int i = 0; i < 60 && !post("CONSOLE_M_ORG_ROLE_DATA_JSON", "groupName", group, "start", "0", "limit", "50", "searchKey", "").contains(ids[2]); i++) {
				Thread.sleep(500);
			}
			ok("CONSOLE_M_ORG_ROLE_ARRORUP", "role_id", ids[2], "groupName", group);
			ok("CONSOLE_M_ORG_ROLE_ARRORDOWN", "role_id", ids[2], "groupName", group);
			// After the move up and back down, the last created role must again hold the highest
			// ORDERINDEX in the design table for the group.
			assertEquals(ids[2], column("SELECT ID FROM ORGDESIGNROLE WHERE CATEGORYNAME=? ORDER BY ORDERINDEX DESC LIMIT 1", group));
		} finally {
			ok("CONSOLE_M_ORG_CHANGEORGVERSION", "config", "{\"version\":\"release\"}");
			// Finds the design version by version number -1 and deletes it, so later tests start
			// without one.
			String design = column("SELECT ID FROM ORGVERSION WHERE VERSIONNO=?", "-1");
			if (design != null) {
				post("CONSOLE_M_ORG_DELETE_VERSION", "id", design);
			}
			// The three role ids are sent as one space-joined list.
			post("CONSOLE_M_ORG_ROLE_REMOVE", "role_id", String.join(" ", ids), "groupName", group);
		}
	}

	@Test
	public void daoAddressBookShowsTheDepartmentPathWhenItsNameLacksTheUsersLanguage() throws Exception {
		String name = "dao" + Long.toString(System.currentTimeMillis(), 36);
		String companyId = column("SELECT COMPANYID FROM ORGDEPARTMENT WHERE ID=?", column("SELECT DEPARTMENTID FROM ORGUSER WHERE USERID=?", "admin"));
		ok("CONSOLE_M_ORG_DEPT_SAVE", "departmentId", "", "workcalendar", "", "companyId", companyId, "departmentName", name, "parentDepartmentId", "", "departmentNo", "", "departmentZone", "", "param", "{}");
		String deptId = column("SELECT ID FROM ORGDEPARTMENT WHERE DEPARTMENTNAME=?", name);
		try {
			// a name translated to English only
			ok("CONSOLE_I18N_METADATA_SAVE", "appId", "_bpm.platform", "metadataType", "DEPARTMENT_NAME_", "key", "DEPARTMENT_NAME_" + deptId, "res", "{\"en\":\"" + name + " (en)\"}");
			String tree = post("CLIENT_AWSUI_ADDRESSBOOK_GROUPDATA", "groupType", "org", "appId", "_bpm.platform", "leafType", "user", "address",
					"{\"filter\":{\"addressType\":\"user\",\"companyList\":\"" + companyId + "\"}}");
			// The path must be the stored name followed by a slash.
			assertTrue(tree, tree.contains("\"fullPathName\":\"" + name + "/\""));
		} finally {
			ok("CONSOLE_I18N_METADATA_SAVE", "appId", "_bpm.platform", "metadataType", "DEPARTMENT_NAME_", "key", "DEPARTMENT_NAME_" + deptId, "res", "{\"en\":\"\"}");
			post("CONSOLE_M_ORG_DEPT_REMOVE", "companyId", companyId, "departmentId", deptId);
		}
	}

	@Test
	public void consoleCompanyFormKeepsAnApostropheOfTheDescription() throws Exception {
		String companyName = "Desc" + Long.toString(System.currentTimeMillis(), 36);
		try {
			ok("CONSOLE_M_ORG_COMPANY_SAVE", "companyId", "", "companyName", companyName, "companyDesc", "Smith's shop", "companyType", "", "companyNo", "T3", "t1", "", "workcanlendar", "", "param", "{}");
			String html = page("CONSOLE_M_ORG_COMPANY_OPENBASEFORM", "companyId", column("SELECT ID FROM ORGCOMPANY WHERE COMPANYNAME=?", companyName));
			assertTrue(html, html.contains("value='Smith&#39;s shop'"));
		} finally {
			// Console removal first, then a direct delete as a backstop for the same name.
			post("CONSOLE_M_ORG_COMPANY_REMOVE", "boxType", "0", "companyId", column("SELECT ID FROM ORGCOMPANY WHERE COMPANYNAME=?", companyName));
			execute("DELETE FROM ORGCOMPANY WHERE COMPANYNAME=?", companyName);
		}
	}

	@Test
	public void consoleMovesSeveralDepartmentsAboveADepartmentOfAnotherParent() throws Exception {
		String name = "mv" + Long.toString(System.currentTimeMillis(), 36);
		String companyId = column("SELECT COMPANYID FROM ORGDEPARTMENT WHERE ID=?", column("SELECT DEPARTMENTID FROM ORGUSER WHERE USERID=?", "admin"));
		String[] ids = new String[4];
		try {
			for (int i = 0; i < 4; i++) {
				// When i is 3, ids[0] is already filled, so department 3 becomes a child of
				// department 0 while 0, 1 and 2 stay top-level.
				ok("CONSOLE_M_ORG_DEPT_SAVE", "departmentId", "", "workcalendar", "", "companyId", companyId, "departmentName", name + i, "parentDepartmentId", i == 3 ? ids[0] : "", "departmentNo", "M" + i, "departmentZone", "", "param", "{}");
				ids[i] = column("SELECT ID FROM ORGDEPARTMENT WHERE DEPARTMENTNAME=?", name + i);
			}
			// the top departments 1 and 2 above department 3, a child of department 0
			ok("CONSOLE_M_ORG_DEPT_MOVE_SAVE", "companyId", companyId, "departmentId", ids[1] + " " + ids[2], "newDeptId", ids[3], "point", "above");
			// Department 0 had one child, 3; moving 1 and 2 beside it gives 0 three children.
			assertEquals("3", column("SELECT COUNT(*) FROM ORGDEPARTMENT WHERE PARENTDEPARTMENTID=?", ids[0]));
		} finally {
			// Removes in reverse order, so children 3, 2 and 1 go before their parent 0.
			for (int i = 3; i >= 0; i--) {
				if (ids[i] != null) {
					post("CONSOLE_M_ORG_DEPT_REMOVE", "companyId", companyId, "departmentId", ids[i]);
				}
			}
		}
	}

	@Test
	public void consoleKeepsTheRoleGroupWhenTheNewGroupNameIsBlank() throws Exception {
		String group = "rg" + Long.toString(System.currentTimeMillis(), 36);
		ok("CONSOLE_M_ORG_ROLE_SAVE", "role_id", "", "roleName", group, "groupName", group, "roleNo", "R1", "roleDesc", "", "t1", "", "t2", "", "t3", "", "t4", "", "t5", "");
		String roleId = column("SELECT ID FROM ORGROLE WHERE ROLENAME=?", group);
		try {
			// A single space as the new group name is the blank case; the reply is not checked,
			// only the stored category.
			post("CONSOLE_M_ORG_ROLE_GROUP_MODIFY", "groupName", group, "newGroupName", " ");
			assertEquals(group, column("SELECT CATEGORYNAME FROM ORGROLE WHERE ID=?", roleId));
		} finally {
			post("CONSOLE_M_ORG_ROLE_REMOVE", "role_id", roleId, "groupName", group);
			// Backstop for a role row the console removal left behind.
			execute("DELETE FROM ORGROLE WHERE ROLENAME=?", group);
		}
	}

	@Test
	public void consoleOpensTheNewTeamFormForTeamIdZero() throws Exception {
		// Team id 0 is the case under test; the page must contain the teamDesc field.
		String html = page("CONSOLE_M_ORG_TEAM_OPENBASEFORM", "team_id", "0");
		assertTrue(html, html.contains("name='teamDesc'"));
	}

	@Test
	public void userViewMovesAVirtualDepartmentAboveOneOfAnotherParent() throws Exception {
		String tag = "vm" + Long.toString(System.currentTimeMillis(), 36);
		String unitId = userViewUnit(tag, tag);
		try {
			// a and b are top-level; c is placed under a and d under b, so moving c above d
			// changes its parent.
			String first = userViewDept(unitId, tag + "a", "0");
			String second = userViewDept(unitId, tag + "b", "0");
			String moved = userViewDept(unitId, tag + "c", first);
			String target = userViewDept(unitId, tag + "d", second);
			ok("CONSOLE_M_ORG_V_DEPARTMENT_MOVE_SAVE", "companyId", unitId, "departmentId", moved, "targetId", target, "point", "above");
			// Moving c above d must give c d's parent, b.
			assertEquals(second, column("SELECT PARENTDEPARTMENTID FROM VORGDEPT WHERE ID=?", moved));
		} finally {
			userViewRemoveUnits(tag);
		}
	}

	@Test
	public void userViewSavesAVirtualUnitNamedLikeOneOfAnotherGroup() throws Exception {
		String tag = "vc" + Long.toString(System.currentTimeMillis(), 36);
		try {
			// The first unit and the third share the name tag but sit in different groups; the
			// third reuses the group of the second, which is named tag+b.
			userViewUnit(tag, tag + "a");
			userViewUnit(tag + "b", tag + "b");
			userViewUnit(tag, tag + "b");
			// Two units named tag shows the third save was kept.
			assertEquals("2", column("SELECT COUNT(*) FROM VORGUNIT WHERE UNITNAME=?", tag));
		} finally {
			userViewRemoveUnits(tag);
		}
	}

	@Test
	public void userViewListsAVirtualSubDepartmentWithAnApostrophe() throws Exception {
		String tag = "vt" + Long.toString(System.currentTimeMillis(), 36);
		String unitId = userViewUnit(tag, tag);
		try {
			String parentId = userViewDept(unitId, tag, "0");
			// The apostrophe goes into a sub-department under the tagged parent, which is the
			// parent the tree is asked for.
			userViewDept(unitId, "O'Neil " + tag, parentId);
			JSONArray nodes = JSONArray.parseArray(post("CLIENT_M_XMLDICT_PUBLIC_TREE_JSON", "requestType", "VD", "param1", parentId, "param2", "false", "param3", ""));
			// The name is compared unescaped, as it comes back in the JSON reply.
			assertEquals("O'Neil " + tag, nodes.getJSONObject(0).getString("name"));
		} finally {
			userViewRemoveUnits(tag);
		}
	}

	@Test
	public void userViewReportsAVirtualUserRowThatIsNotStored() throws Exception {
		String tag = "vu" + Long.toString(System.currentTimeMillis(), 36);
		String unitId = userViewUnit(tag, tag);
		try {
			String deptId = userViewDept(unitId, tag, "0");
			// an extension field longer than its column
			String data = "_AWSSHEETMODIFYCOUNT{0}AWSSHEETMODIFYCOUNT__AWSSHEETMODIFYRECORD0{_uid{admin}uid__roleId{}roleId__isManager{否}isManager_ext1{" + "x".repeat(300) + "}ext1_}AWSSHEETMODIFYRECORD0_";
			JSONObject saved = JSONObject.parseObject(post("CONSOLE_M_ORG_V_USER_BATCH_REG_SAVE", "companyId", unitId, "departmentId", deptId, "data", data));
			// No row may be stored for the department, and the reply must report error rather than
			// ok.
			assertNull(column("SELECT ID FROM VORGUSER WHERE DEPARTMENTID=?", deptId));
			assertEquals(saved.toJSONString(), "error", saved.getString("result"));
		} finally {
			userViewRemoveUnits(tag);
		}
	}

	/**
	 * Saves a virtual unit and reads its id back by group, so the group passed in must belong to
	 * one unit for the id to be that unit's.
	 */
	private static String userViewUnit(String name, String group) throws Exception {
		ok("CONSOLE_M_ORG_V_COMPANY_SAVE", "companyId", "", "status", "0", "rDeptId", "", "companyName", name, "companyGroup", group, "companyMaster", "admin", "companyDesc", "", "ext1", "", "ext2", "", "ext3", "", "ext4", "", "ext5", "");
		return column("SELECT ID FROM VORGUNIT WHERE UNITGROUP=?", group);
	}

	/**
	 * Reads the new department back by name, so names must be unique across VORGDEPT; the callers
	 * build them from the test tag.
	 */
	private static String userViewDept(String unitId, String name, String parentId) throws Exception {
		ok("CONSOLE_M_ORG_V_DEPARTMENT_SAVE", "departmentId", "", "companyId", unitId, "departmentName", name, "parentDepartmentId", parentId, "departmentNo", "", "ext1", "", "ext2", "", "ext3", "", "ext4", "", "ext5", "");
		return column("SELECT ID FROM VORGDEPT WHERE DEPARTMENTNAME=?", name);
	}

	private static void userViewRemoveUnits(String tag) throws Exception {
		// Departments are deleted by SQL first; every group made by a test starts with its tag, so
		// LIKE tag% catches them all.
		execute("DELETE FROM VORGDEPT WHERE UNITID IN (SELECT ID FROM VORGUNIT WHERE UNITGROUP LIKE ?)", tag + "%");
		// GROUP_CONCAT joins the ids with spaces, so every unit of the tag is removed in one
		// console call.
		post("CONSOLE_M_ORG_V_COMPANY_REMOVE", "companyId", column("SELECT GROUP_CONCAT(ID SEPARATOR ' ') FROM VORGUNIT WHERE UNITGROUP LIKE ?", tag + "%"));
	}
}
