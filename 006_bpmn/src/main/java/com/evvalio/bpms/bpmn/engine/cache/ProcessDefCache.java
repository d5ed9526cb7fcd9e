/*
 * Caches every app's process definitions, parsed from the app's BPMN folders when the cache loads,
 * and answers lookups over them. Queries read one app through getListByApp or all apps through the
 * inherited iterator. They filter by version, category, group, closed state or user access, and
 * return new lists sorted by version number, name or create time. getRunDefsOfVersion relies on
 * the version-ordered list to pick one definition per process, and getVersionListOfGroupId uses it
 * to reduce a group to one entry per process. An empty user id turns off the access filter
 * everywhere.
 */
package com.evvalio.bpms.bpmn.engine.cache;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.AppDependencyHelper;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.bo.design.cache.XModelCacheAbst;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.modeler.dao.ProcessDesignDaoFactory;
import com.evvalio.bpms.bpmn.modeler.util.BPMNFileUtil;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.UtilString;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 描述：流程定义的缓存
 *
 * Every process definition of every app, parsed from the BPMN files under the app's
 * repository/process folder (one folder a definition, named by its id). A definition's
 * versionId joins the versions of one process; versionStatus is 0 for a design version, 1 for
 * the published (running) version and -1 for a version replaced by a later one. A definition is
 * active while it is not closed. processGroupId groups the processes of one model (a data window
 * process for engine type 1).
 */
public final class ProcessDefCache extends XModelCacheAbst<ProcessDefinition> {

	/** engine type of the BPMN processes */
	private static final int ENGINE_BPMN = 0;

	/** engine type of the data window processes */
	private static final int ENGINE_DW = 1;

	/**
	 * The profile is handed unchanged to the base cache.
	 */
	public ProcessDefCache(CachePluginProfile configuration) {
		super(configuration);
	}

	public final static ProcessDefCache getInstance() {
		// Looks up the instance registered with CacheManager under this class's name and casts it,
		// so that registration must hold a ProcessDefCache.
		return (ProcessDefCache) CacheManager.getCache(ProcessDefCache.class.getName());
	}

	/**
	 * Loads the definitions of every installed app when the cache is created.
	 */
	@Override
	public void load() {
		for (AppContext app : AppsAPIManager.getInstance().getInstalledApps()) {
			loadInstancesByApp(app);
		}
	}

	/**
	 * Parses each process folder of the app. A folder whose BPMN file is missing or does not
	 * parse is left out, with the error written to the console, so one broken definition does not
	 * hide the others.
	 */
	@Override
	protected Map<String, ProcessDefinition> loadOfApp(AppContext app) {
		Map<String, ProcessDefinition> definitions = new HashMap<String, ProcessDefinition>();
		// An empty id part asks for the app's process root; an empty result means the app has no
		// such folder, so the app gets an empty map rather than an error.
		String path = BPMNFileUtil.getBPMNFileRealpath(app.getId(), "");
		if (UtilString.isEmpty(path)) {
			return definitions;
		}
		File[] dirs = new File(path).listFiles();
		// listFiles gives null when the path is not a readable directory; that case also yields an
		// empty map.
		if (dirs == null) {
			return definitions;
		}
		for (File dir : dirs) {
			// Plain files next to the process folders are skipped; only folders are taken as
			// definitions.
			if (!dir.isDirectory()) {
				continue;
			}
			try {
				// The folder name is passed as the definition to read, so each folder yields at
				// most one definition.
				ProcessDefinition pd = ProcessDesignDaoFactory.createProcessDef().bpmnIO2EngineModel(app.getId(), dir.getName());
				// A definition with no id cannot be keyed and is dropped. The app id is then
				// stamped on, and a later folder giving the same id replaces the earlier entry.
				if (pd != null && !UtilString.isEmpty(pd.getId())) {
					pd.setAppId(app.getId());
					definitions.put(pd.getId(), pd);
				}
			} catch (Exception e) {
				System.err.println("process definition [" + app.getId() + "/" + dir.getName() + "] not loaded: " + e.getMessage());
			}
		}
		return definitions;
	}

	/**
	 * All definitions of every app that are not closed.
	 */
	public List<ProcessDefinition> getActiveDefs() {
		List<ProcessDefinition> list = new ArrayList<ProcessDefinition>();
		// Walks the cache of every app, not one app; closed definitions are left out.
		Iterator<ProcessDefinition> it = iterator();
		while (it.hasNext()) {
			ProcessDefinition pd = it.next();
			if (!pd.isClosed()) {
				list.add(pd);
			}
		}
		return list;
	}

	/**
	 * The definitions of the app that are not closed.
	 */
	public List<ProcessDefinition> getActiveDefs(String appId) {
		List<ProcessDefinition> list = new ArrayList<ProcessDefinition>();
		for (ProcessDefinition pd : getListByApp(appId).values()) {
			if (!pd.isClosed()) {
				list.add(pd);
			}
		}
		return list;
	}

	/**
	 * The definitions of one process (versionId) that are not closed.
	 */
	public List<ProcessDefinition> getActiveDefsOfVersion(String appId, String versionId) {
		List<ProcessDefinition> list = new ArrayList<ProcessDefinition>();
		for (ProcessDefinition pd : getListOfProcessVersion(appId, versionId)) {
			if (!pd.isClosed()) {
				list.add(pd);
			}
		}
		return list;
	}

	/**
	 * The published version of a process, else its active version with the highest version
	 * number, else null.
	 */
	public ProcessDefinition getRunDefsOfVersion(String appId, String versionId) {
		ProcessDefinition run = null;
		for (ProcessDefinition pd : getActiveDefsOfVersion(appId, versionId)) {
			// Returns at the first published version met, so the loop stops there.
			if (pd.getVersionStatus() == 1) {
				return pd;
			}
			// Without a published version, the highest version number wins. Example: active
			// versions 1, 2 and 3, none with status 1, gives 3; if 2 has status 1, 2 is returned
			// before 3 is seen. Null is returned only when every version is closed or none exists.
			if (run == null || pd.getVersionNo() > run.getVersionNo()) {
				run = pd;
			}
		}
		return run;
	}

	/**
	 * All versions of a process, ordered by version number.
	 */
	public List<ProcessDefinition> getListOfProcessVersion(String appId, String versionId) {
		List<ProcessDefinition> list = new ArrayList<ProcessDefinition>();
		// A null versionId matches nothing and gives an empty list instead of a
		// NullPointerException in equals.
		if (versionId == null) {
			return list;
		}
		for (ProcessDefinition pd : getListByApp(appId).values()) {
			if (versionId.equals(pd.getVersionId())) {
				list.add(pd);
			}
		}
		Collections.sort(list, new Comparator<ProcessDefinition>() {
			public int compare(ProcessDefinition o1, ProcessDefinition o2) {
				// Ascending version number, so the first element is the oldest version.
				return o1.getVersionNo() - o2.getVersionNo();
			}
		});
		return list;
	}

	/**
	 * The versions of a process that the user may see.
	 */
	public List<ProcessDefinition> getListOfProcessVersionAndAuth(String appId, String versionId, String uid) {
		List<ProcessDefinition> list = new ArrayList<ProcessDefinition>();
		for (ProcessDefinition pd : getListOfProcessVersion(appId, versionId)) {
			// isAccess passes every definition when uid is empty.
			if (isAccess(pd, uid)) {
				list.add(pd);
			}
		}
		return list;
	}

	/**
	 * The definitions of the app in a category (all versions).
	 */
	public List<ProcessDefinition> getListOfCategory(String appId, String categoryName) {
		List<ProcessDefinition> list = new ArrayList<ProcessDefinition>();
		for (ProcessDefinition pd : getListByApp(appId).values()) {
			// A null categoryName argument matches nothing, because definitions without a category
			// are skipped first.
			if (pd.getCategoryName() != null && pd.getCategoryName().equals(categoryName)) {
				list.add(pd);
			}
		}
		return list;
	}

	/**
	 * The versions of a process that stand in a category.
	 */
	public List<ProcessDefinition> getListOfCategoryByVersionId(String appId, String versionId, String categoryName) {
		List<ProcessDefinition> list = new ArrayList<ProcessDefinition>();
		for (ProcessDefinition pd : getListOfProcessVersion(appId, versionId)) {
			if (pd.getCategoryName() != null && pd.getCategoryName().equals(categoryName)) {
				list.add(pd);
			}
		}
		return list;
	}

	/**
	 * The categories of the app's BPMN processes, sorted.
	 */
	public String[] getCategorys(String appId) {
		return getCategorys(appId, null, ENGINE_BPMN);
	}

	/**
	 * The categories of the app's BPMN processes that the user may see, sorted.
	 */
	public String[] getCategorys(String appId, String uid) {
		return getCategorys(appId, uid, ENGINE_BPMN);
	}

	/**
	 * The categories of the app's data window processes that the user may see, sorted.
	 */
	public String[] getDWCategorys(String appId, String uid) {
		return getCategorys(appId, uid, ENGINE_DW);
	}

	private String[] getCategorys(String appId, String uid, int engineType) {
		// The map is used as a set, so a category shared by many definitions appears once.
		Map<String, String> m = new HashMap<String, String>();
		for (ProcessDefinition pd : getListByApp(appId).values()) {
			// Definitions with no category are left out, as are those of the other engine type and
			// those the user may not access.
			if (pd.getEngineType() == engineType && !UtilString.isEmpty(pd.getCategoryName()) && isAccess(pd, uid)) {
				m.put(pd.getCategoryName(), pd.getCategoryName());
			}
		}
		String[] categorys = m.keySet().toArray(new String[m.size()]);
		// Chinese-locale collation orders the names for display instead of by raw char codes.
		Arrays.sort(categorys, Collator.getInstance(Locale.CHINA));
		return categorys;
	}

	/**
	 * The process groups of the app: id to name.
	 */
	public Map<String, String> getGroups(String appId) {
		Map<String, String> groups = new LinkedHashMap<String, String>();
		// Sorting by name first sets the group order, and LinkedHashMap keeps it. When several
		// definitions share a group id, the group name comes from the first one by name.
		for (ProcessDefinition pd : sortByName(new ArrayList<ProcessDefinition>(getListByApp(appId).values()))) {
			if (!UtilString.isEmpty(pd.getProcessGroupId()) && !groups.containsKey(pd.getProcessGroupId())) {
				groups.put(pd.getProcessGroupId(), pd.getProcessGroupName());
			}
		}
		return groups;
	}

	/**
	 * The ids of the app's process groups.
	 */
	public String[] getGroupIds(String appId) {
		Map<String, String> groups = getGroups(appId);
		return groups.keySet().toArray(new String[groups.size()]);
	}

	/**
	 * The process groups of the app that have a process in the category: id to name.
	 */
	public Map<String, String> getGroupsOfCategory(String appId, String categoryName) {
		Map<String, String> groups = new LinkedHashMap<String, String>();
		// Same rule as getGroups, but only over definitions in the category.
		for (ProcessDefinition pd : sortByName(getListOfCategory(appId, categoryName))) {
			if (!UtilString.isEmpty(pd.getProcessGroupId()) && !groups.containsKey(pd.getProcessGroupId())) {
				groups.put(pd.getProcessGroupId(), pd.getProcessGroupName());
			}
		}
		return groups;
	}

	/**
	 * Engine type of the processes of a group (0 BPMN, 1 data window), -1 when no process is in
	 * the group.
	 */
	public int getEngineType(String processGroupId) {
		ProcessDefinition pd = getFirstProcessByGroupId(processGroupId);
		// -1 is returned both for an unknown group and for an empty group id.
		return pd == null ? -1 : pd.getEngineType();
	}

	/**
	 * The first created definition of a group in any app, or null.
	 */
	public ProcessDefinition getFirstProcessByGroupId(String processGroupId) {
		if (UtilString.isEmpty(processGroupId)) {
			return null;
		}
		List<ProcessDefinition> list = new ArrayList<ProcessDefinition>();
		// Searches every app, so a group id used in two apps returns whichever definition was
		// created first.
		Iterator<ProcessDefinition> it = iterator();
		while (it.hasNext()) {
			ProcessDefinition pd = it.next();
			if (processGroupId.equals(pd.getProcessGroupId())) {
				list.add(pd);
			}
		}
		if (list.isEmpty()) {
			return null;
		}
		// Under CREATE_TIME, a definition with no create time sorts first and is the one returned.
		sortByCreateTime(list);
		return list.get(0);
	}

	/**
	 * The definitions of the app in a process group (all versions).
	 */
	public List<ProcessDefinition> getListOfGroupId(String appId, String processGroupId) {
		List<ProcessDefinition> list = new ArrayList<ProcessDefinition>();
		// A null group id gives an empty list; callers below rely on this list being new and free
		// to change.
		if (processGroupId == null) {
			return list;
		}
		for (ProcessDefinition pd : getListByApp(appId).values()) {
			if (processGroupId.equals(pd.getProcessGroupId())) {
				list.add(pd);
			}
		}
		return list;
	}

	/**
	 * The definitions of the app in a process group, ordered by name.
	 */
	public List<ProcessDefinition> getListOfProcessGroup(String appId, String processGroupId) {
		return sortByName(getListOfGroupId(appId, processGroupId));
	}

	/**
	 * The definitions of a process group in a category that the user may see, ordered by name.
	 */
	public List<ProcessDefinition> getListOfGroupIdAndCategoryName(String appId, String processGroupId, String categoryName, String uid) {
		List<ProcessDefinition> list = new ArrayList<ProcessDefinition>();
		for (ProcessDefinition pd : getListOfGroupId(appId, processGroupId)) {
			if (pd.getCategoryName() != null && pd.getCategoryName().equals(categoryName) && isAccess(pd, uid)) {
				list.add(pd);
			}
		}
		return sortByName(list);
	}

	/**
	 * The definitions of a process group in the app and in the apps it depends on.
	 */
	public List<ProcessDefinition> getListOfGroupIdAndDependencies(String appId, String processGroupId) {
		// The app's own definitions come first, then each dependency's in the order
		// queryDependencies returns them; a definition reached twice is not removed.
		List<ProcessDefinition> list = getListOfGroupId(appId, processGroupId);
		AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
		// An unknown app id still returns the definitions found under that id, without
		// dependencies.
		if (app != null) {
			for (AppContext depend : AppDependencyHelper.queryDependencies(app)) {
				list.addAll(getListOfGroupId(depend.getId(), processGroupId));
			}
		}
		return list;
	}

	/**
	 * The definitions of the app whose process group has this name.
	 */
	public List<ProcessDefinition> getListOfGroupName(String appId, String processGroupName) {
		List<ProcessDefinition> list = new ArrayList<ProcessDefinition>();
		if (processGroupName == null) {
			return list;
		}
		for (ProcessDefinition pd : getListByApp(appId).values()) {
			if (processGroupName.equals(pd.getProcessGroupName())) {
				list.add(pd);
			}
		}
		return list;
	}

	/**
	 * One definition for each process of a group: its published version, else its latest active
	 * one; ordered by name.
	 */
	public List<ProcessDefinition> getVersionListOfGroupId(String appId, String processGroupId) {
		Map<String, ProcessDefinition> versions = new LinkedHashMap<String, ProcessDefinition>();
		for (ProcessDefinition pd : getListOfGroupId(appId, processGroupId)) {
			// Each versionId is resolved once; later definitions of the same process are skipped.
			if (!versions.containsKey(pd.getVersionId())) {
				ProcessDefinition run = getRunDefsOfVersion(appId, pd.getVersionId());
				// When every version of the process is closed, getRunDefsOfVersion gives null and
				// the first definition met stands in.
				versions.put(pd.getVersionId(), run == null ? pd : run);
			}
		}
		return sortByName(new ArrayList<ProcessDefinition>(versions.values()));
	}

	/**
	 * The user tasks of a definition, ordered by number; empty when the definition is not
	 * cached.
	 */
	public List<UserTaskModel> getUserTaskListOfProcess(String processDefId) {
		ProcessDefinition pd = getModel(processDefId);
		// A definition not in the cache gives a new empty list rather than null.
		return pd == null ? new ArrayList<UserTaskModel>() : pd.getUserTaskList();
	}

	/**
	 * Sorts the list by create time, oldest first; definitions without a time come first.
	 */
	public List<ProcessDefinition> sortByCreateTime(List<ProcessDefinition> list) {
		// Sorts the given list in place and returns it, so the caller's list changes too.
		Collections.sort(list, CREATE_TIME);
		return list;
	}

	/**
	 * Sorts the list by create time, newest first.
	 */
	public List<ProcessDefinition> sortByCreateTimeDesc(List<ProcessDefinition> list) {
		// Reversing the comparator also moves definitions without a create time to the end.
		Collections.sort(list, Collections.reverseOrder(CREATE_TIME));
		return list;
	}

	/**
	 * Sorts the list by name, then by version number.
	 */
	public List<ProcessDefinition> sortByName(List<ProcessDefinition> list) {
		// The collator is taken once and used by the comparator for every comparison.
		final Collator collator = Collator.getInstance(Locale.CHINA);
		Collections.sort(list, new Comparator<ProcessDefinition>() {
			public int compare(ProcessDefinition o1, ProcessDefinition o2) {
				int c = collator.compare(o1.getName(), o2.getName());
				// Definitions with equal names fall back to ascending version number, so all
				// versions of one process end up side by side.
				return c != 0 ? c : o1.getVersionNo() - o2.getVersionNo();
			}
		});
		return list;
	}

	private static final Comparator<ProcessDefinition> CREATE_TIME = new Comparator<ProcessDefinition>() {
		public int compare(ProcessDefinition o1, ProcessDefinition o2) {
			// A null create time ranks lowest. Two nulls give 0, a null on the left gives -1 and a
			// null on the right gives 1, so compareTo is called only when both times are set.
			if (o1.getCreateTime() == null || o2.getCreateTime() == null) {
				return o1.getCreateTime() == null ? (o2.getCreateTime() == null ? 0 : -1) : 1;
			}
			return o1.getCreateTime().compareTo(o2.getCreateTime());
		}
	};

	private boolean isAccess(ProcessDefinition pd, String uid) {
		// An empty uid skips the AMC check and grants access, which is how the uid-less overloads
		// list everything.
		return UtilString.isEmpty(uid) || AMCAPIManager.isXModelAccess(pd, uid);
	}
}
