/*
 * Maps an app folder's manifest.xml to and from an AppContext using dom4j. parse and fill copy
 * every known element into the context, with defaults for missing or blank values. Each save
 * method reads the whole file, changes one part of the tree and writes it back pretty-printed. The
 * deployment section is a tree of systems holding directories holding functions; its getters parse
 * the file again on every call and return detached objects, so changes reach the file only through
 * the deployment save and remove methods. All callers share one instance, and write is
 * synchronized on it.
 */
package com.evvalio.apps.resource;

import com.evvalio.apps.resource.deployment.DeploymentDirectory;
import com.evvalio.apps.resource.deployment.DeploymentFunction;
import com.evvalio.apps.resource.deployment.DeploymentSystem;
import com.evvalio.apps.resource.deployment.NavTpl;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.emm.mam.apps.MobileAppsResource;
import com.evvalio.exception.AppContainerException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Reads and writes an app's manifest.xml.
 *
 * <pre>
 * &lt;app&gt;
 *   &lt;name/&gt;&lt;version/&gt;&lt;buildNo/&gt;&lt;developer id url tablePrefix/&gt;&lt;categoryVisible/&gt;
 *   &lt;description/&gt;&lt;details/&gt;&lt;installDate/&gt;&lt;releaseDate/&gt;&lt;productId/&gt;&lt;modelAdministrator/&gt;
 *   &lt;reloadable/&gt;&lt;suspend/&gt;&lt;icon code color/&gt;&lt;depend versions&gt;appId&lt;/depend&gt;
 *   &lt;installListener/&gt;&lt;startListener/&gt;&lt;stopListener/&gt;&lt;upgradeListener/&gt;&lt;uninstallListener/&gt;&lt;pluginListener/&gt;
 *   &lt;requires&gt;&lt;require appId notActiveHandler/&gt;&lt;/requires&gt;
 *   &lt;properties&gt;&lt;property group name title type ref desc isSystem action&gt;value&lt;/property&gt;&lt;/properties&gt;
 *   &lt;deployment&gt;&lt;system&gt;&lt;directory&gt;&lt;function/&gt;&lt;/directory&gt;&lt;/system&gt;&lt;/deployment&gt;
 * &lt;/app&gt;
 * </pre>
 */
public class ManifestXML {

	/**
	 * Tried first by date() and also used by formatDate, so a date this class writes parses back
	 * on the first pattern.
	 */
	private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Created eagerly with the class; there are no per-instance fields, so the instance mainly
	 * serves as the lock for write.
	 */
	private static final ManifestXML INSTANCE = new ManifestXML();

	private ManifestXML() {
	}

	public static ManifestXML getInstance() {
		return INSTANCE;
	}

	/* ---------------------------------------------------------------- read / write */

	Document read(File file) throws AppContainerException {
		// A null or missing file is reported as AppContainerException, the same as a parse error,
		// so callers handle one exception type; the string concatenation prints "null" for a null
		// file.
		if (file == null || !file.exists()) {
			throw new AppContainerException("manifest.xml not found: " + file);
		}
		try {
			// A new reader per call keeps concurrent reads apart, and the encoding is set to
			// UTF-8, matching what write produces.
			SAXReader reader = new SAXReader();
			reader.setEncoding("UTF-8");
			return reader.read(file);
		} catch (DocumentException e) {
			throw new AppContainerException("manifest.xml is not valid XML: " + file + ", " + e.getMessage());
		}
	}

	synchronized void write(File file, Document doc) throws AppContainerException {
		// Pretty printing re-indents the whole document, so the file's own layout is not kept
		// after any save.
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding("UTF-8");
		// The FileOutputStream replaces the file's contents; try-with-resources closes it after
		// the flush, also when writing fails.
		try (OutputStream out = new FileOutputStream(file)) {
			XMLWriter writer = new XMLWriter(out, format);
			writer.write(doc);
			writer.flush();
		} catch (IOException e) {
			throw new AppContainerException("Cannot write " + file + ", " + e.getMessage());
		}
	}

	/**
	 * Reads an app folder's manifest into a new context. The app id is the folder name.
	 */
	AppContext parse(File appDir, String warehouse) throws AppContainerException {
		File file = new File(appDir, "manifest.xml");
		Element root = read(file).getRootElement();
		AppContext app = new AppContext();
		// The id comes from the folder name, never from the manifest, and fill uses it as the
		// default name.
		app.id = appDir.getName();
		app.warehouse = warehouse;
		if ("uninstall".equals(warehouse)) {
			app.runtimeState = "UNINSTALLED";
		}
		// Backslashes become "/" and a trailing "/" is added, so the bundlers can append paths
		// such as "repository/bo" directly.
		app.path = appDir.getPath().replace('\\', '/') + "/";
		// Must be set before fill, which falls back to this timestamp for releaseDate.
		app.lastModified = file.lastModified();
		fill(app, root);
		// Called last so it receives the fully filled context.
		app.mobileAppProfile = MobileAppsResource.load(app, appDir);
		return app;
	}

	/**
	 * Copies the manifest values into an existing context (after a change of the file).
	 */
	void fill(AppContext app, Element root) {
		// text() returns the default both for a missing element and for one whose text is blank.
		app.name = text(root, "name", app.id);
		try {
			// A version such as "1.0.2" is not a double, so parseDouble throws and the version
			// falls back to 1.0.
			app.version = Double.parseDouble(text(root, "version", "1.0"));
		} catch (NumberFormatException e) {
			app.version = 1.0;
		}
		try {
			app.buildNo = Integer.parseInt(text(root, "buildNo", "1"));
		} catch (NumberFormatException e) {
			app.buildNo = 1;
		}
		// Developer values are assigned only when the element exists, so refilling an existing
		// context from a manifest without it keeps the old values; the same holds for icon below.
		Element developer = root.element("developer");
		if (developer != null) {
			app.developerName = developer.getTextTrim();
			app.developerId = attr(developer, "id");
			app.developerUrl = attr(developer, "url");
			app.tablePrefix = attr(developer, "tablePrefix");
		}
		// Only the exact text "false" hides the category, and below only the exact text "true"
		// turns reloadable and suspend on, so "TRUE" leaves reloadable false.
		app.categoryVisible = !"false".equals(text(root, "categoryVisible", "true"));
		app.description = text(root, "description", "");
		app.details = text(root, "details", "");
		// Dates that cannot be parsed become null; releaseDate then falls back to installDate and,
		// failing that, to the file's modification time.
		app.installDate = date(text(root, "installDate", ""));
		app.releaseDate = date(text(root, "releaseDate", ""));
		if (app.releaseDate == null) {
			app.releaseDate = app.installDate;
		}
		if (app.releaseDate == null && app.lastModified > 0) {
			// a manifest without dates was released when it was written
			app.releaseDate = new Date(app.lastModified);
		}
		app.upgradeDate = date(text(root, "upgradeDate", ""));
		app.restoreDate = date(text(root, "restoreDate", ""));
		app.productId = text(root, "productId", "");
		app.modelAdministrator = text(root, "modelAdministrator", "");
		app.reloadable = "true".equals(text(root, "reloadable", "false"));
		app.suspend = "true".equals(text(root, "suspend", "false"));
		Element icon = root.element("icon");
		if (icon != null) {
			app.iconFontCode = attr(icon, "code");
			app.iconFontColor = attr(icon, "color");
		}
		app.installListener = text(root, "installListener", "");
		app.startListener = text(root, "startListener", "");
		app.stopListener = text(root, "stopListener", "");
		app.upgradeListener = text(root, "upgradeListener", "");
		app.uninstallListener = text(root, "uninstallListener", "");
		app.pluginListener = text(root, "pluginListener", "");
		// Unlike developer, depend is reset to null when the element is missing or blank, so
		// removing it from the file removes the dependency on refill.
		Element depend = root.element("depend");
		if (depend != null && depend.getTextTrim().length() > 0) {
			AppContextDepend d = new AppContextDepend();
			d.appId = depend.getTextTrim();
			d.versions = attr(depend, "versions");
			app.depend = d;
		} else {
			app.depend = null;
		}
		// Requires and properties are rebuilt from scratch each time, so entries removed from the
		// file also disappear from the context.
		List<AppContextRequire> requires = new ArrayList<AppContextRequire>();
		Element requiresEl = root.element("requires");
		if (requiresEl != null) {
			for (Element e : requiresEl.elements("require")) {
				AppContextRequireImpl r = new AppContextRequireImpl();
				// The appId attribute wins over the element text, which is read only when the
				// attribute is missing or empty.
				r.setAppId(attr(e, "appId").length() > 0 ? attr(e, "appId") : e.getTextTrim());
				// The handler is set only when the attribute is given; otherwise the object keeps
				// its own value.
				if (attr(e, "notActiveHandler").length() > 0) {
					r.setNotActiveHandler(attr(e, "notActiveHandler"));
				}
				requires.add(r);
			}
		}
		app.requires = requires;
		// Keyed by name only, in file order: two properties with the same name in different groups
		// leave just the later one in the map.
		Map<String, AppContextProperty> properties = new LinkedHashMap<String, AppContextProperty>();
		Element propertiesEl = root.element("properties");
		if (propertiesEl != null) {
			for (Element e : propertiesEl.elements("property")) {
				AppContextPropertyImpl p = toProperty(e);
				properties.put(p.name, p);
			}
		}
		app.property = properties;
		app.deploymentMenus = readSystems(root);
	}

	private static AppContextPropertyImpl toProperty(Element e) {
		AppContextPropertyImpl p = new AppContextPropertyImpl();
		p.name = attr(e, "name");
		p.group = attr(e, "group");
		p.title = attr(e, "title");
		// An empty or missing type reads as "input", and only isSystem equal to "true" marks a
		// system property.
		p.type = attr(e, "type").length() == 0 ? "input" : attr(e, "type");
		p.ref = attr(e, "ref");
		p.desc = attr(e, "desc");
		p.system = "true".equals(attr(e, "isSystem"));
		p.action = attr(e, "action");
		// Unlike text(), a blank value stays an empty string rather than becoming a default.
		p.value = e.getText() == null ? "" : e.getText().trim();
		return p;
	}

	private static String text(Element root, String name, String def) {
		Element e = root.element(name);
		if (e == null) {
			return def;
		}
		String t = e.getTextTrim();
		return t.length() == 0 ? def : t;
	}

	/**
	 * Missing attributes read as "", so callers can use length() and equals() without null checks.
	 */
	private static String attr(Element e, String name) {
		String v = e.attributeValue(name);
		return v == null ? "" : v;
	}

	private static Date date(String s) {
		// Null or empty input returns null at once.
		if (UtilString.isEmpty(s)) {
			return null;
		}
		// The full pattern is tried first; a day-only value fails it and then matches
		// "yyyy-MM-dd". Formats are created per call because SimpleDateFormat is not thread-safe.
		// A value matching neither pattern gives null, not an exception.
		String[] patterns = { DATE_TIME, "yyyy-MM-dd" };
		for (String p : patterns) {
			try {
				return new SimpleDateFormat(p).parse(s);
			} catch (ParseException e) {
				// try the next pattern
			}
		}
		return null;
	}

	static String formatDate(Date d) {
		return new SimpleDateFormat(DATE_TIME).format(d);
	}

	/**
	 * Returns the first direct child of that name, or appends a new one at the end when none
	 * exists.
	 */
	private static Element child(Element parent, String name) {
		Element e = parent.element(name);
		if (e == null) {
			e = parent.addElement(name);
		}
		return e;
	}

	/* ---------------------------------------------------------------- app values */

	/**
	 * Sets the text of first level elements, creating missing ones.
	 */
	public void saveKeyValue(File file, Map<String, String> values) throws AppContainerException {
		// A null value is written as empty text, which fill reads back as that element's default.
		Document doc = read(file);
		for (Map.Entry<String, String> e : values.entrySet()) {
			child(doc.getRootElement(), e.getKey()).setText(e.getValue() == null ? "" : e.getValue());
		}
		write(file, doc);
	}

	/**
	 * Sets attributes of first level elements: element name to its attribute values.
	 */
	public void saveAttrValue(File file, Map<String, Map<String, String>> tags) throws AppContainerException {
		Document doc = read(file);
		for (Map.Entry<String, Map<String, String>> tag : tags.entrySet()) {
			// addAttribute replaces an attribute of the same name; attributes not named in the map
			// are left untouched.
			Element e = child(doc.getRootElement(), tag.getKey());
			for (Map.Entry<String, String> a : tag.getValue().entrySet()) {
				e.addAttribute(a.getKey(), a.getValue());
			}
		}
		write(file, doc);
	}

	public void saveDepend(File file, AppContextDepend depend) throws AppContainerException {
		Document doc = read(file);
		Element e = child(doc.getRootElement(), "depend");
		// Empty text makes fill treat the dependency as absent.
		e.setText(depend.getAppId() == null ? "" : depend.getAppId());
		e.addAttribute("versions", depend.getVersions());
		write(file, doc);
	}

	public void saveRequires(File file, List<AppContextRequire> requires) throws AppContainerException {
		Document doc = read(file);
		Element root = doc.getRootElement();
		// The old requires element is dropped and a new one is appended at the end of the root, so
		// a null list leaves an empty requires element and no requires in the context.
		Element old = root.element("requires");
		if (old != null) {
			root.remove(old);
		}
		Element el = root.addElement("requires");
		if (requires != null) {
			for (AppContextRequire r : requires) {
				// The app id goes into the attribute, which fill prefers over the element text.
				el.addElement("require").addAttribute("appId", r.getAppId()).addAttribute("notActiveHandler", r.getNotActiveHandler());
			}
		}
		write(file, doc);
	}

	/**
	 * Adds or replaces (same group and name) app parameters.
	 */
	public void saveProperties(File file, List<AppContextProperty> properties) throws AppContainerException {
		Document doc = read(file);
		Element el = child(doc.getRootElement(), "properties");
		for (AppContextProperty p : properties) {
			Element target = null;
			// A property matches on both name and group, with a null group treated as ""; fill
			// keys by name alone, so same-named properties in two groups still collapse there.
			for (Element e : el.elements("property")) {
				if (attr(e, "name").equals(p.getName()) && attr(e, "group").equals(nvl(p.getGroup()))) {
					target = e;
					break;
				}
			}
			if (target == null) {
				target = el.addElement("property");
			}
			// Every attribute is rewritten, so a null field clears the stored value; an empty type
			// reads back as "input".
			target.addAttribute("group", nvl(p.getGroup()));
			target.addAttribute("name", p.getName());
			target.addAttribute("title", nvl(p.getTitle()));
			target.addAttribute("type", nvl(p.getType()));
			target.addAttribute("ref", nvl(p.getRef()));
			target.addAttribute("desc", nvl(p.getDesc()));
			target.addAttribute("isSystem", String.valueOf(p.isSystem()));
			target.addAttribute("action", nvl(p.getAction()));
			target.setText(nvl(p.getValue()));
		}
		write(file, doc);
	}

	public void delProperties(File file, String group, String name) throws AppContainerException {
		Document doc = read(file);
		Element el = doc.getRootElement().element("properties");
		if (el != null) {
			// The list is copied so elements can be removed during the loop.
			for (Element e : new ArrayList<Element>(el.elements("property"))) {
				// a group removes all of its properties; without a group the property of that name goes
				if (nvl(group).length() > 0 ? attr(e, "group").equals(group) : attr(e, "name").equals(name)) {
					el.remove(e);
				}
			}
			// The file is rewritten whenever a properties element exists, even if nothing matched.
			write(file, doc);
		}
	}

	private static String nvl(String s) {
		return s == null ? "" : s;
	}

	/* ---------------------------------------------------------------- deployment */

	private List<DeploymentSystem> readSystems(Element root) {
		// Builds a fresh tree on each call and reads only direct system, directory and function
		// children, in file order; a manifest without a deployment element gives an empty list.
		List<DeploymentSystem> list = new ArrayList<DeploymentSystem>();
		Element deployment = root.element("deployment");
		if (deployment == null) {
			return list;
		}
		for (Element s : deployment.elements("system")) {
			DeploymentSystem system = new DeploymentSystem();
			toNav(s, system);
			for (Element d : s.elements("directory")) {
				DeploymentDirectory dir = new DeploymentDirectory();
				toNav(d, dir);
				for (Element f : d.elements("function")) {
					DeploymentFunction fun = new DeploymentFunction();
					toNav(f, fun);
					dir.getDeploymentFunction().add(fun);
				}
				system.getDeploymentDirectory().add(dir);
			}
			list.add(system);
		}
		return list;
	}

	private static void toNav(Element e, NavTpl nav) {
		nav.setId(attr(e, "id"));
		nav.setName(attr(e, "name"));
		nav.setIcon16(attr(e, "icon16"));
		nav.setIcon64(attr(e, "icon64"));
		nav.setIcon96(attr(e, "icon96"));
		nav.setNotifier(attr(e, "notifier"));
		nav.setTarget(attr(e, "target"));
		nav.setUrl(attr(e, "url"));
		// deployType is set only when present, so entries without it keep the NavTpl default "1".
		if (attr(e, "deployType").length() > 0) {
			nav.setDeployType(attr(e, "deployType"));
		}
		// Blank or non-numeric source and orderIndex values become 0 through toInt, so "abc" gives
		// 0.
		nav.setSource(toInt(attr(e, "source")));
		nav.setOrderIndex(toInt(attr(e, "orderIndex")));
	}

	private static int toInt(String s) {
		try {
			return s.length() == 0 ? 0 : Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static void toElement(NavTpl nav, Element e, String appId) {
		e.addAttribute("id", nav.getId());
		e.addAttribute("name", nvl(nav.getName()));
		// Icons are read with a null app id, so iconPath returns the stored value and no app path
		// is written into the file.
		e.addAttribute("icon16", nvl(nav.getIcon16(null)));
		e.addAttribute("icon64", nvl(nav.getIcon64(null)));
		e.addAttribute("icon96", nvl(nav.getIcon96(null)));
		e.addAttribute("notifier", nvl(nav.getNotifier()));
		e.addAttribute("target", nvl(nav.getTarget()));
		e.addAttribute("url", nvl(nav.getUrl()));
		e.addAttribute("deployType", nvl(nav.getDeployType()));
		e.addAttribute("source", String.valueOf(nav.getSource()));
		e.addAttribute("orderIndex", String.valueOf(nav.getOrderIndex()));
		// appId is written here, but toNav never reads it back.
		e.addAttribute("appId", appId);
	}

	/**
	 * Read and parse errors are swallowed here, so the deployment getters return empty results or
	 * null instead of throwing.
	 */
	private List<DeploymentSystem> systems(File file) {
		try {
			return readSystems(read(file).getRootElement());
		} catch (AppContainerException e) {
			return new ArrayList<DeploymentSystem>();
		}
	}

	public List<DeploymentSystem> getDeploymentSystems(File file) {
		return systems(file);
	}

	public DeploymentSystem getDeploymentSystemById(File file, String id) {
		for (DeploymentSystem s : systems(file)) {
			if (s.getId().equals(id)) {
				return s;
			}
		}
		return null;
	}

	public List<DeploymentDirectory> getDeploymentDirectorys(File file) {
		List<DeploymentDirectory> list = new ArrayList<DeploymentDirectory>();
		for (DeploymentSystem s : systems(file)) {
			list.addAll(s.getDeploymentDirectory());
		}
		return list;
	}

	public List<DeploymentDirectory> getDeploymentDirectorys(File file, String systemId) {
		DeploymentSystem s = getDeploymentSystemById(file, systemId);
		// The list belongs to a freshly parsed object, so changing it does not change the file.
		return s == null ? new ArrayList<DeploymentDirectory>() : s.getDeploymentDirectory();
	}

	/**
	 * Directory ids are searched across all systems; when an id repeats, the directory in the
	 * earliest system wins.
	 */
	public DeploymentDirectory getDeploymentDirectoryById(File file, String id) {
		for (DeploymentDirectory d : getDeploymentDirectorys(file)) {
			if (d.getId().equals(id)) {
				return d;
			}
		}
		return null;
	}

	public DeploymentDirectory getDeploymentDirectorysById(File file, String id, String systemId) {
		for (DeploymentDirectory d : getDeploymentDirectorys(file, systemId)) {
			if (d.getId().equals(id)) {
				return d;
			}
		}
		return null;
	}

	public List<DeploymentFunction> getDeploymentFunctions(File file) {
		List<DeploymentFunction> list = new ArrayList<DeploymentFunction>();
		for (DeploymentDirectory d : getDeploymentDirectorys(file)) {
			list.addAll(d.getDeploymentFunction());
		}
		return list;
	}

	public List<DeploymentFunction> getDeploymentFunctions(File file, String directoryId) {
		DeploymentDirectory d = getDeploymentDirectoryById(file, directoryId);
		return d == null ? new ArrayList<DeploymentFunction>() : d.getDeploymentFunction();
	}

	/**
	 * Searches the functions of every directory, and the first match in file order wins.
	 */
	public DeploymentFunction getDeploymentFunctionById(File file, String id) {
		for (DeploymentFunction f : getDeploymentFunctions(file)) {
			if (f.getId().equals(id)) {
				return f;
			}
		}
		return null;
	}

	public DeploymentFunction getDeploymentFunctionsById(File file, String id) {
		return getDeploymentFunctionById(file, id);
	}

	public DeploymentFunction getDeploymentFunctionById(File file, String id, String directoryId) {
		for (DeploymentFunction f : getDeploymentFunctions(file, directoryId)) {
			if (f.getId().equals(id)) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Removes all children of a first level element, e.g. "deployment".
	 */
	public void clearElement(File file, String name) throws AppContainerException {
		Document doc = read(file);
		// Only a direct child of the root is cleared; the emptied element stays in the file, and
		// nothing is written when it is missing.
		Element e = doc.getRootElement().element(name);
		if (e != null) {
			e.clearContent();
			write(file, doc);
		}
	}

	/**
	 * Removes the deployment entry of the given tag (system, directory, function) and id.
	 */
	public void removeElement(File file, String id, String tagName) throws AppContainerException {
		Document doc = read(file);
		Element deployment = doc.getRootElement().element("deployment");
		if (deployment == null) {
			return;
		}
		// The search reaches any depth under deployment, so removing a system or directory also
		// removes everything below it.
		Element e = find(deployment, tagName, id);
		if (e != null) {
			e.getParent().remove(e);
			write(file, doc);
		}
	}

	/**
	 * Depth-first in document order: each element is tested before its children, so the first
	 * match in the file is returned.
	 */
	private static Element find(Element parent, String tagName, String id) {
		for (Element e : parent.elements()) {
			if (e.getName().equals(tagName) && id.equals(e.attributeValue("id"))) {
				return e;
			}
			Element r = find(e, tagName, id);
			if (r != null) {
				return r;
			}
		}
		return null;
	}

	/**
	 * Only direct children with this tag are matched by id; a match is updated in place, so its
	 * position and its own children stay.
	 */
	private static Element replace(Element parent, String tagName, NavTpl nav, String appId, boolean ordered) {
		Element e = null;
		for (Element c : parent.elements(tagName)) {
			if (nav.getId().equals(c.attributeValue("id"))) {
				e = c;
				break;
			}
		}
		if (e == null) {
			e = parent.addElement(tagName);
			// within a batch, entries without an order keep the order in which they were saved
			if (ordered && nav.getOrderIndex() <= 0) {
				// The count already includes the new element, so indexes start at 1: a new
				// directory under a system that already has two gets 3. The value is also stored
				// in the caller's object.
				nav.setOrderIndex(parent.elements(tagName).size());
			}
		}
		toElement(nav, e, appId);
		return e;
	}

	public void saveDeploymentSystem(File file, DeploymentSystem system, String appId) throws AppContainerException {
		Document doc = read(file);
		// The deployment element is created if missing; ordered is false, so a system keeps the
		// orderIndex it was given.
		replace(child(doc.getRootElement(), "deployment"), "system", system, appId, false);
		write(file, doc);
	}

	/**
	 * Saves a directory under the deployed system systemId. A directory whose system is not
	 * deployed by this app is refused.
	 */
	public void saveDeploymentDirectory(File file, DeploymentDirectory directory, String systemId, String appId, boolean ordered) throws AppContainerException {
		Document doc = read(file);
		// find looks at every depth under deployment for a system with this id. When it fails,
		// nothing is written, so a deployment element that child() may have added stays out of the
		// file.
		Element system = find(child(doc.getRootElement(), "deployment"), "system", systemId);
		if (system == null) {
			throw new AppContainerException("The system [" + systemId + "] of directory [" + directory.getName() + "] is not deployed");
		}
		replace(system, "directory", directory, appId, ordered);
		write(file, doc);
	}

	public void saveDeploymentFunction(File file, DeploymentFunction function, String directoryId, String appId, boolean ordered) throws AppContainerException {
		Document doc = read(file);
		// The directory is searched the same way across all systems, so its id alone decides where
		// the function goes.
		Element dir = find(child(doc.getRootElement(), "deployment"), "directory", directoryId);
		if (dir == null) {
			throw new AppContainerException("The directory [" + directoryId + "] of function [" + function.getName() + "] is not deployed");
		}
		replace(dir, "function", function, appId, ordered);
		write(file, doc);
	}
}
