/*
 * Keeps the app store settings, the apps filter and the development teams in static fields. They
 * are read from apps-platform.xml in the master conf folder and always written back as a whole
 * document. Every public method but hasValidTeam is synchronized on the class and calls
 * ensureLoaded first, so the file is read on first access and again on each explicit initConfig.
 * Mutators change the in-memory team map and then call save, which rebuilds the file from the
 * fields only, so anything initConfig does not read is dropped on the first write. Team membership
 * matches a user id directly or through the user's roles from the org API.
 */
package com.evvalio.apps;

import com.evvalio.apps.resource.AppTeam;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.ClusterFilesHelper;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AppContainerException;
import com.evvalio.sdk.local.SDK;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * The settings of the app platform and its development teams, kept in conf/apps-platform.xml:
 *
 * <pre>
 * &lt;apps-platform&gt;
 *   &lt;appStore service="true" name="App Store" url="http://host:port/appstore"/&gt;
 *   &lt;appsFilter&gt;&lt;/appsFilter&gt;
 *   &lt;teams&gt;
 *     &lt;team id name desc valid&gt;&lt;members&gt;admin&lt;/members&gt;&lt;roles/&gt;
 *       &lt;app id="com.x.y" permission="AB"/&gt;&lt;/team&gt;
 *   &lt;/teams&gt;
 * &lt;/apps-platform&gt;
 * </pre>
 */
public final class AppPlatformConfig {

	/**
	 * The id of the platform's default development team.
	 */
	public static final String awsteam = "awsteam";

	private static boolean appStoreService;
	private static String appStoreName = "";
	private static String appStoreURL = "";
	private static String appsFilter = "";
	/**
	 * Teams keyed by id in file order; the LinkedHashMap keeps that order for getTeams and save,
	 * and a repeated id in the file keeps the first position but the later team.
	 */
	private static final Map<String, AppTeam> TEAMS = new LinkedHashMap<String, AppTeam>();
	/**
	 * Set as soon as a load starts so ensureLoaded does not read again; cleared only on a parse
	 * error, so the next accessor retries the file.
	 */
	private static boolean loaded;

	private AppPlatformConfig() {
	}

	private static File file() {
		return new File(ClusterFilesHelper.getConfMaster() + "apps-platform.xml");
	}

	/**
	 * Reads the settings file again (a missing file means no app store and no team).
	 */
	public static synchronized void initConfig() {
		// Every field is reset before reading, so values from an earlier load never survive a
		// changed or deleted file.
		TEAMS.clear();
		appStoreService = false;
		appStoreName = "";
		appStoreURL = "";
		appsFilter = "";
		// Set before the existence check, so a missing file counts as loaded and is not looked up
		// again on every access.
		loaded = true;
		File f = file();
		if (!f.exists()) {
			return;
		}
		try {
			Element root = new SAXReader().read(f).getRootElement();
			Element store = root.element("appStore");
			if (store != null) {
				// Only the exact text "true" turns the service on; a missing attribute or "TRUE"
				// leaves it off.
				appStoreService = "true".equals(store.attributeValue("service"));
				appStoreName = UtilString.isEmpty(store.attributeValue("name")) ? "" : store.attributeValue("name");
				// The URL is trimmed, the name is kept as written.
				appStoreURL = UtilString.isEmpty(store.attributeValue("url")) ? "" : store.attributeValue("url").trim();
			}
			appsFilter = root.elementTextTrim("appsFilter") == null ? "" : root.elementTextTrim("appsFilter");
			Element teams = root.element("teams");
			if (teams != null) {
				for (Element e : teams.elements("team")) {
					AppTeam t = new AppTeam();
					t.setId(e.attributeValue("id"));
					t.setName(e.attributeValue("name"));
					t.setDesc(e.attributeValue("desc"));
					// A team is valid unless its attribute is exactly "false", so a missing valid
					// attribute means valid.
					t.setValid(!"false".equals(e.attributeValue("valid")));
					t.setMembers(split(e.elementTextTrim("members")));
					t.setRoles(split(e.elementTextTrim("roles")));
					Map<String, String> p = new LinkedHashMap<String, String>();
					for (Element a : e.elements("app")) {
						// A missing permission becomes the empty string; a repeated app id within
						// one team keeps the last permission.
						p.put(a.attributeValue("id"), a.attributeValue("permission") == null ? "" : a.attributeValue("permission"));
					}
					t.setAppsPermissions(p);
					TEAMS.put(t.getId(), t);
				}
			}
		} catch (DocumentException e) {
			// The read failed before any field was filled, so the reset, empty settings stay while
			// loaded is cleared and the error is reported.
			loaded = false;
			throw new AppContainerException("conf/apps-platform.xml is not valid: " + e.getMessage());
		}
	}

	/**
	 * Splits on runs of whitespace and commas, e.g. " admin, u1  u2" gives [admin, u1, u2]; the
	 * empty token from a leading separator is dropped, and null gives an empty list.
	 */
	private static List<String> split(String s) {
		List<String> list = new ArrayList<String>();
		if (s != null) {
			for (String x : s.split("[\\s,]+")) {
				if (x.length() > 0) {
					list.add(x);
				}
			}
		}
		return list;
	}

	private static void ensureLoaded() {
		if (!loaded) {
			initConfig();
		}
	}

	/**
	 * Callers hold the class lock. An IOException surfaces after the in-memory change was already
	 * made, so memory and file then differ until the next successful save or initConfig.
	 */
	private static void save() {
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("apps-platform");
		root.addElement("appStore").addAttribute("service", String.valueOf(appStoreService)).addAttribute("name", appStoreName).addAttribute("url", appStoreURL);
		root.addElement("appsFilter").setText(appsFilter);
		Element teams = root.addElement("teams");
		for (AppTeam t : TEAMS.values()) {
			Element e = teams.addElement("team").addAttribute("id", t.getId()).addAttribute("name", t.getName() == null ? "" : t.getName()).addAttribute("desc", t.getDesc()).addAttribute("valid", String.valueOf(t.isValid()));
			// Joined with single spaces, which split reads back into the same list.
			e.addElement("members").setText(String.join(" ", t.getMembers()));
			e.addElement("roles").setText(String.join(" ", t.getRoles()));
			for (Map.Entry<String, String> p : t.getAppsPermissions().entrySet()) {
				e.addElement("app").addAttribute("id", p.getKey()).addAttribute("permission", p.getValue());
			}
		}
		File f = file();
		// Creates the conf folder if needed, so the first save works when no file exists yet.
		f.getAbsoluteFile().getParentFile().mkdirs();
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding("UTF-8");
		try (OutputStream out = new FileOutputStream(f)) {
			XMLWriter w = new XMLWriter(out, format);
			w.write(doc);
			w.flush();
		} catch (IOException e) {
			throw new AppContainerException("Cannot write conf/apps-platform.xml: " + e.getMessage());
		}
	}

	public static synchronized boolean isAppStoreService() {
		ensureLoaded();
		return appStoreService;
	}

	public static synchronized String getAppStoreName() {
		ensureLoaded();
		return appStoreName;
	}

	/**
	 * The address of the app store's API, e.g. http://127.0.0.1:8089/appstore; empty when none
	 * is configured.
	 */
	public static synchronized String getAppStoreURL() {
		ensureLoaded();
		return appStoreURL;
	}

	/**
	 * Which group of apps this installation shows (e.g. "dingtalk"); empty for all.
	 */
	public static synchronized String getAppsFilter() {
		ensureLoaded();
		return appsFilter;
	}

	public static synchronized List<AppTeam> getTeams() {
		ensureLoaded();
		// Returns a copy of the list so callers can iterate without the lock; the AppTeam objects
		// themselves are the stored ones.
		return new ArrayList<AppTeam>(TEAMS.values());
	}

	public static synchronized AppTeam getAppTeamById(String teamId) {
		ensureLoaded();
		return teamId == null ? null : TEAMS.get(teamId);
	}

	/**
	 * Whether a team of that name exists.
	 */
	public static synchronized boolean isExtAppTeam(String teamName) {
		ensureLoaded();
		for (AppTeam t : TEAMS.values()) {
			// Exact, case-sensitive name match; a team without a name never matches.
			if (t.getName() != null && t.getName().equals(teamName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds a team; a new team without an id is given one.
	 *
	 * @return false when the id is taken
	 */
	public static synchronized boolean addTeam(AppTeam team) {
		ensureLoaded();
		if (UtilString.isEmpty(team.getId())) {
			// The generated id is set on the caller's object, so the caller sees it after the
			// call.
			team.setId(UUIDGener.getUUID());
		}
		// Checked after the id is assigned; on a clash nothing is stored and the file is
		// untouched.
		if (TEAMS.containsKey(team.getId())) {
			return false;
		}
		TEAMS.put(team.getId(), team);
		save();
		return true;
	}

	/**
	 * @return false when there is no team of that id
	 */
	public static synchronized boolean modifyTeam(AppTeam team) {
		ensureLoaded();
		if (!TEAMS.containsKey(team.getId())) {
			return false;
		}
		// The passed object replaces the stored one whole; LinkedHashMap keeps the team's position
		// in the list and file.
		TEAMS.put(team.getId(), team);
		save();
		return true;
	}

	/**
	 * Takes a deleted app out of the app permissions of every team.
	 */
	public static synchronized void removeAppPermissions(String appId) {
		ensureLoaded();
		boolean changed = false;
		for (AppTeam t : TEAMS.values()) {
			if (t.getAppsPermissions().remove(appId) != null) {
				changed = true;
			}
		}
		// The file is rewritten only when at least one team held a permission for the app.
		if (changed) {
			save();
		}
	}

	/**
	 * Removes a team; the platform's default team cannot be removed.
	 */
	public static synchronized boolean removeTeam(String teamId) {
		ensureLoaded();
		// The default team is refused before removal, so it never leaves the map; an unknown id
		// also returns false without a save.
		if (awsteam.equals(teamId) || TEAMS.remove(teamId) == null) {
			return false;
		}
		save();
		return true;
	}

	/**
	 * The roles of a user: the role of its post and those of its part-time posts.
	 */
	private static List<String> rolesOf(String uid) {
		List<String> roles = new ArrayList<String>();
		try {
			// Any RuntimeException from the org API ends the lookup and keeps the roles gathered
			// so far, possibly none.
			UserModel user = SDK.getORGAPI().getUser(uid);
			if (user != null && !UtilString.isEmpty(user.getRoleId())) {
				roles.add(user.getRoleId());
			}
			List<UserMapModel> maps = SDK.getORGAPI().getUserMaps(uid);
			if (maps != null) {
				for (UserMapModel m : maps) {
					if (!UtilString.isEmpty(m.getRoleId())) {
						roles.add(m.getRoleId());
					}
				}
			}
		} catch (RuntimeException e) {
			// an unknown user has no role
		}
		return roles;
	}

	/**
	 * The valid teams a user belongs to, as member or through one of its roles.
	 */
	public static synchronized List<AppTeam> getAppTeamsByMember(String uid) {
		ensureLoaded();
		List<AppTeam> list = new ArrayList<AppTeam>();
		// Roles are fetched lazily, at most once per call, and only when a valid team that does
		// not list the user directly names roles.
		List<String> roles = null;
		for (AppTeam t : TEAMS.values()) {
			if (!t.isValid()) {
				continue;
			}
			// Direct membership is checked first; a matching team is added once and its roles are
			// not looked at.
			if (t.getMembers().contains(uid)) {
				list.add(t);
				continue;
			}
			if (!t.getRoles().isEmpty()) {
				if (roles == null) {
					roles = rolesOf(uid);
				}
				for (String r : roles) {
					if (t.getRoles().contains(r)) {
						list.add(t);
						break;
					}
				}
			}
		}
		return list;
	}

	public static boolean hasValidTeam(String uid) {
		// Not synchronized itself; getAppTeamsByMember takes the lock.
		return !getAppTeamsByMember(uid).isEmpty();
	}

}
