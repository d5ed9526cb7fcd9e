/*
 * Answers questions about a process definition by reading the link table between PAL models and
 * published processes, keyed by the definition id (AWSID) or by its version group (AWSVERSIONID).
 * Each method runs one query through DBSql and keeps no state, so the shared instance can be used
 * from any thread.
 */
package com.evvalio.coe.pal.repository;

import com.evvalio.bpms.util.DBSql;

import java.util.List;

/**
 * The links between PAL models and the process definitions of the platform they are published
 * to (APP_ACT_COE_PAL_BPM), which let the CoE app manage those processes.
 */
public final class PALRepositoryQueryAPIManager {

	private static final String TABLE = "APP_ACT_COE_PAL_BPM";
	private static final PALRepositoryQueryAPIManager INSTANCE = new PALRepositoryQueryAPIManager();

	private PALRepositoryQueryAPIManager() {
	}

	public static PALRepositoryQueryAPIManager getInstance() {
		return INSTANCE;
	}

	/**
	 * The PAL model a process definition was published from, or null.
	 */
	public String queryPlIdByPlAwsId(String processDefId) {
		List<String> list = DBSql.getList("SELECT PLID FROM " + TABLE + " WHERE AWSID=?", String.class, processDefId);
		// Only the first row counts if a definition is linked more than once.
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Whether PAL locks the structure (the diagram) of the process definition.
	 */
	public boolean isLockStructure(String processDefId) {
		List<Integer> list = DBSql.getList("SELECT LOCKSTRUCTURE FROM " + TABLE + " WHERE AWSID=?", Integer.class, processDefId);
		// Strict: a definition with no link row, or with a NULL flag, is not locked.
		return !list.isEmpty() && list.get(0) != null && list.get(0).intValue() == 1;
	}

	/**
	 * Whether the process definition is shown in the process designer: processes PAL does not
	 * manage are always shown.
	 */
	public boolean isShowBpmProcess(String processDefId) {
		List<Integer> list = DBSql.getList("SELECT ISSHOW FROM " + TABLE + " WHERE AWSID=?", Integer.class, processDefId);
		// Lenient, the opposite of isLockStructure: no row or a NULL flag reads as shown, and only
		// an explicit 0 hides the definition.
		return list.isEmpty() || list.get(0) == null || list.get(0).intValue() == 1;
	}

	/**
	 * The process definitions of a version group that PAL shows.
	 */
	public List<String> getShowBpmProcessList(String versionId) {
		return DBSql.getList("SELECT AWSID FROM " + TABLE + " WHERE AWSVERSIONID=? AND ISSHOW=1", String.class, versionId);
	}

	/**
	 * Whether the processes of these version groups may be moved to another group: not when PAL
	 * forbids it for one of them.
	 */
	public boolean BpmUpdateGroup(List<String> versionIds) {
		// An empty list allows the move. Every row of every group is checked: group A with flags 1
		// and NULL and group B with flag 0 give false, and a NULL flag never forbids.
		for (String versionId : versionIds) {
			List<Integer> list = DBSql.getList("SELECT ALLOWUPDATEGROUP FROM " + TABLE + " WHERE AWSVERSIONID=?", Integer.class, versionId);
			for (Integer allow : list) {
				if (allow != null && allow.intValue() == 0) {
					return false;
				}
			}
		}
		return true;
	}
}
