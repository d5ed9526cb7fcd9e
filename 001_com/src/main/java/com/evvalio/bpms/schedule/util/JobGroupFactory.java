/*
 * Keeps one shared instance of each schedule group, keyed by its job type, and a second map from
 * job type to the system executor class that runs it. Both maps are filled once in the static
 * block and only read afterwards. JobGroup.getJobClassName reads the executor map, and
 * getSupportGroup lists the groups.
 */
package com.evvalio.bpms.schedule.util;

import com.evvalio.bpms.schedule.system.SYS_HttpExecute;
import com.evvalio.bpms.schedule.system.SYS_NativeCallExecute;
import com.evvalio.bpms.schedule.system.SYS_SQLExecute;
import com.evvalio.bpms.schedule.system.SYS_WSExecute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The groups of schedule models: DEFAULT (a class of an app), http, NativeCall, SQL and
 * webservice (run by the system executors of schedule.system).
 */
public class JobGroupFactory {

	/**
	 * Insertion order is kept, so groups are listed in the order they are registered; a second
	 * group with the same key would replace the first.
	 */
	private static final Map<String, JobGroup> GROUPS = new LinkedHashMap<String, JobGroup>();

	/**
	 * A key without an entry here, such as DEFAULT, means the model's own class runs.
	 */
	private static final Map<String, String> EXECUTORS = new LinkedHashMap<String, String>();

	static {
		register(new DefaultGroup());
		register(new HttpGroup());
		register(new NativeCallGroup());
		register(new SQLGroup());
		register(new WebServiceGroup());
		EXECUTORS.put("http", SYS_HttpExecute.class.getName());
		EXECUTORS.put("NativeCall", SYS_NativeCallExecute.class.getName());
		EXECUTORS.put("SQL", SYS_SQLExecute.class.getName());
		EXECUTORS.put("webservice", SYS_WSExecute.class.getName());
	}

	private JobGroupFactory() {
	}

	private static void register(JobGroup group) {
		GROUPS.put(group.getJobType(), group);
	}

	/**
	 * The group of the key, null for a key that is no group of schedule models
	 */
	public static JobGroup getJobGroup(String jobType) {
		if (jobType == null) {
			return null;
		}
		return GROUPS.get(jobType);
	}

	/**
	 * All groups, in the order of the list page
	 */
	public static List<JobGroup> getSupportGroup() {
		// A copy wrapped as unmodifiable, so callers cannot change the registry through it.
		return Collections.unmodifiableList(new ArrayList<JobGroup>(GROUPS.values()));
	}

	/**
	 * The class of the system executor of the group, null for the custom jobs (DEFAULT)
	 */
	static String getExecutor(String jobType) {
		return EXECUTORS.get(jobType);
	}
}
