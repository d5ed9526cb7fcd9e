/*
 * Resolves the performers of a user task by role, starting from the department of another task
 * instance whose id comes from the params and is first evaluated by the rule engine. Going up
 * (roadType "0"), role holders above that department are gathered into an ordered set without
 * duplicates. Going down ("1"), getUsers or getVUsers search the department, then its subtree
 * layer by layer, then each ancestor with its subtree, over entity or virtual departments. If that
 * finds nothing, the same layer is tried under every other root department, located through
 * getSameLayerId, which passes its answer back in the lessLayer and lessLayerId fields.
 * findDepartmentUserForRole does the per-department matching for both paths.
 */
package com.evvalio.bpms.commons.performer.impl.role;

import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.dao.TaskInstanceExec;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerAbst;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerInterface;
import com.evvalio.bpms.commons.performer.model.DeptEAndVModel;
import com.evvalio.bpms.commons.performer.util.PerformerUtil;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.cache.VDeptCache;
import com.evvalio.bpms.org.cache.VUserCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.model.VDeptModel;
import com.evvalio.bpms.org.model.VUserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import jodd.util.StringUtil;

public class DynamicTaskTarget extends HumanPerformerAbst implements HumanPerformerInterface {

	/**
	 * Working state for getSameLayerId and loopLayerId: the deepest layer seen so far, or -1 once
	 * a department at the wanted layer is found, which stops the recursive walk.
	 */
	private int lessLayer = 1;

	/**
	 * Id of the department chosen by the last getSameLayerId call; callers read it right after the
	 * call, because each call overwrites the previous answer.
	 */
	private String lessLayerId = null;

	public String getSetting(UserContext user, Map<String, Object> params) {
		return null;
	}

	@Override
	public String getHumanPerformer(UserContext user, ProcessInstance processInst, TaskInstance taskInst, UserTaskModel userTaskDefModel,
			Map<String, Object> params) {
		String roleId1 = (String) params.get("roleId1");
		String roleId2 = (String) params.get("roleId2");
		String roadType = (String) params.get("roadType");
		String taskId = (String) params.get("taskId");
		// isSupportMap is unboxed directly, so the params must carry it as a Boolean.
		boolean isSupportMap = (Boolean) params.get("isSupportMap");
		if (UtilString.isEmpty(taskId)) {
			return "";
		}
		//处理相关规则引擎逻辑
		taskId = SDK.getRuleAPI().executeAtScript(taskId.trim(), user, processInst, taskInst, params);
		// The evaluated id must name an existing task instance; its department, not the current
		// task's, is the starting point for every search below.
		TaskInstance dynamicTask = SDK.getTaskAPI().getInstanceById(taskId);
		if (dynamicTask == null) {
			return "";
		}
		String currentDepartmentId = getCurrentContextDepartmentId(user, processInst, dynamicTask);
		DeptEAndVModel deavm = new DeptEAndVModel(currentDepartmentId);
		if (deavm.isNoData()) {
			return "";
		}
		// No entity department list means the context department is virtual, so eandv 1 selects
		// the VDept caches and virtual users below, while 0 selects the entity ones.
		int eandv = (deavm.getEntityDeptList()) == null ? 1 : 0;
		String[] roleId = null;
		// Index 0 holds the primary role and index 1 the optional fallback role;
		// findDepartmentUserForRole keeps their matches in separate strings.
		if (!UtilString.isEmpty(roleId2)) {
			roleId = new String[2];
			roleId[0] = roleId1;
			roleId[1] = roleId2;
		} else {
			roleId = new String[1];
			roleId[0] = roleId1;
		}
		// LinkedHashSet drops duplicate performers while keeping the order in which they were
		// found.
		Set performerSet = new LinkedHashSet();
		if ("0".equals(roadType)) {//向上
			List<Object> users = deavm.getUpUserModelOfRole(roleId, false, processInst.getId(), isSupportMap);
			PerformerUtil.buildMapByList(performerSet, users);
		}
		if ("1".equals(roadType)) {//向下
			if (eandv == 0) {
				String[] performers = getUsers(processInst, currentDepartmentId, roleId, isSupportMap);
				// null means the climb ran out of ancestors without a match. Then the same layer
				// is tried in the other root trees of the company, skipping the root that holds
				// the current department. Example: the current department is at layer 3 under root
				// R1, and the roots are R1, R2 and R3; a layer-3 department under R2 and then one
				// under R3 are searched, stopping at the first hit.
				if (performers == null) {
					DepartmentModel currentDepartmentModel = DepartmentCache.getModel(currentDepartmentId);
					int layer = currentDepartmentModel.getLayer();

					List<DepartmentModel> rootDepts = DepartmentCache.getDepartmentListOfLayer(1, currentDepartmentModel.getCompanyId());
					String topDeptId = getTopDept(currentDepartmentModel);
					for (DepartmentModel dm : rootDepts) {
						if (dm.getId().equals(topDeptId)) {
							continue;
						}
						getSameLayerId(dm, layer);
						String sameLayerId = lessLayerId;
						performers = getUsers(processInst, sameLayerId, roleId, isSupportMap);
						if (performers != null) {
							break;
						}
					}
					if (performers == null) {
						return null;
					}
				}

				// Primary-role holders win; the fallback role's string is returned only when the
				// primary one is blank. Both strings come back untrimmed and space-separated.
				if (!"".equals(performers[0].trim())) {
					return performers[0];
				} else {
					return performers[1];
				}
			} else if (eandv == 1) {
				String[] performers = getVUsers(processInst, currentDepartmentId, roleId, isSupportMap);

				if (performers == null) {
					VDeptModel currentDepartmentModel = VDeptCache.getModel(currentDepartmentId);
					int layer = currentDepartmentModel.getLayer();

					List<VDeptModel> rootDepts = VDeptCache.getDepartmentListOfLayer(1, currentDepartmentModel.getUnitId());
					String topDeptId = getTopDept(currentDepartmentModel);
					for (VDeptModel dm : rootDepts) {
						if (dm.getId().equals(topDeptId)) {
							continue;
						}
						getSameLayerId(dm, layer);
						String sameLayerId = lessLayerId;
						performers = getVUsers(processInst, sameLayerId, roleId, isSupportMap);
						if (performers != null) {
							break;
						}
					}
					if (performers == null) {
						return null;
					}
				}
				if (!"".equals(performers[0].trim())) {
					return performers[0];
				} else {
					return performers[1];
				}
			}
		}
		// Reached only for a roadType other than "1", since eandv is always 0 or 1 and both
		// downward branches return; any roadType other than "0" gives an empty string here.
		return StringUtil.join(performerSet.toArray(), " ");
	}

	/**
	 * Follows parent ids recursively until it reaches a department whose parent id is "0", and
	 * returns that root's id.
	 */
	public String getTopDept(DepartmentModel currentDepartmentModel) {
		if (!currentDepartmentModel.getParentDepartmentId().equals("0")) {
			return getTopDept(DepartmentCache.getModel(currentDepartmentModel.getParentDepartmentId()));
		}
		return currentDepartmentModel.getId();
	}

	/**
	 * Resets the shared fields, then accepts dept itself if it is already at needLayer; otherwise
	 * it walks the subtree.
	 */
	public void getSameLayerId(DepartmentModel dept, int needLayer) {
		lessLayer = 1;
		lessLayerId = dept.getId();
		int nowL = dept.getLayer();
		if (nowL == needLayer) {
			lessLayerId = dept.getId();
			lessLayer = -1;
			return;
		}
		loopLayerId(dept, needLayer);
	}

	/**
	 * Depth-first walk: the first department at needLayer wins and sets lessLayer to -1, which
	 * makes every enclosing loop return at its next iteration. Until then, lessLayerId tracks the
	 * first department reached at the deepest layer seen, because only a strictly greater layer
	 * replaces it. Example: if needLayer is 4 but the tree only reaches layer 3, the first layer-3
	 * department visited is kept.
	 */
	public void loopLayerId(DepartmentModel dept, int needLayer) {
		List<DepartmentModel> ldm = DepartmentCache.getSubDepartments(dept.getId());
		for (DepartmentModel dm : ldm) {
			if (lessLayer == -1) {
				return;
			}
			int nowL = dm.getLayer();
			if (nowL == needLayer) {
				lessLayerId = dm.getId();
				lessLayer = -1;
				return;
			}
			if (lessLayer < nowL) {
				lessLayer = nowL;
				lessLayerId = dm.getId();
			}
			loopLayerId(dm, needLayer);
		}
	}

	/**
	 * Search order is the department itself, then its subtree one layer at a time, then each
	 * ancestor in turn with its subtree; the first non-empty pair wins. Returns null once the
	 * parent lookup yields no model.
	 */
	private String[] getUsers(ProcessInstance processInst, String rootDepartmentId, String[] roles, boolean isSupportMap) {
		String[] find1 = findDepartmentUserForRole(processInst, rootDepartmentId, roles, isSupportMap, 0);
		if (((find1[0].length() > 0) || (find1[1].length() > 0))) {
			return find1;
		}
		DepartmentModel currentDepartmentModel = DepartmentCache.getModel(rootDepartmentId);

		// A department whose id appears between slashes in notIds is still searched as a child but
		// is never expanded into the next layer.
		String notIds = currentDepartmentModel.getPathIdOfCache();
		Vector subDepartmentLayer = new Vector();
		if (currentDepartmentModel.isExistSubModelOfCache()) {
			subDepartmentLayer.add(currentDepartmentModel.getId());
			String[] found = loopDepartmentOfLayer(processInst, notIds, subDepartmentLayer, roles, isSupportMap);
			if (((found[0].length() > 0) || (found[1].length() > 0))) {
				return found;
			}
		}
		while (true) {
			currentDepartmentModel = DepartmentCache.getModel(currentDepartmentModel.getParentDepartmentId());
			if (currentDepartmentModel == null) {
				return null;
			}
			String[] found = findDepartmentUserForRole(processInst, currentDepartmentModel.getId(), roles, isSupportMap, 0);
			if (((found[0].length() > 0) || (found[1].length() > 0))) {
				return found;
			}
			
			subDepartmentLayer = new Vector();
			subDepartmentLayer.add(currentDepartmentModel.getId());
			found = loopDepartmentOfLayer(processInst, notIds, subDepartmentLayer, roles, isSupportMap);
			if (((found[0].length() > 0) || (found[1].length() > 0))) {
				return found;
			}
			if (UtilString.isEmpty(currentDepartmentModel.getParentDepartmentId())) {
				found = findDepartmentUserForRole(processInst, currentDepartmentModel.getId(), roles, isSupportMap, 0);
				if (((found[0].length() > 0) || (found[1].length() > 0))) {
					return found;
				}
			}
		}
	}

	/**
	 * One breadth-first step: scans the whole department cache for children of the current layer,
	 * merges their matches into two space-separated strings, and collects the children that can be
	 * expanded as the next layer. It descends only when no primary-role holder was found at this
	 * layer. A non-empty deeper result replaces this layer's result, so fallback-role holders
	 * found here are dropped when deeper matches exist.
	 */
	private String[] loopDepartmentOfLayer(ProcessInstance processInst, String notIds, Vector subDepartmentLayer, String[] roles,
			boolean isSupportMap) {
		Vector subDepartmentLayerNow = new Vector();

		StringBuffer uids1 = new StringBuffer();
		StringBuffer uids2 = new StringBuffer();

		Iterator<DepartmentModel> departmentList = DepartmentCache.getCache().iterator();
		while (departmentList.hasNext()) {
			DepartmentModel departmentModel = departmentList.next();
			if (subDepartmentLayer.contains(departmentModel.getParentDepartmentId())) {
				String[] found = findDepartmentUserForRole(processInst, departmentModel.getId(), roles, isSupportMap, 0);
				if (found[0].length() > 0) {
					uids1.append(found[0]).append(" ");
				}
				if (found[1].length() > 0) {
					uids2.append(found[1]).append(" ");
				}
				if ((new StringBuilder().append("/").append(notIds).toString().indexOf(
						new StringBuilder().append("/").append(departmentModel.getId()).append("/").toString()) == -1)
						&& (DepartmentCache.isExistSubModel(departmentModel.getId())))
					subDepartmentLayerNow.add(departmentModel.getId());
			}
		}
		if ((uids1.toString().trim().length() == 0) && (subDepartmentLayerNow.size() > 0)) {
			String[] found = loopDepartmentOfLayer(processInst, notIds, subDepartmentLayerNow, roles, isSupportMap);
			if (((found[0].length() > 0) || (found[1].length() > 0))) {
				return found;
			}
		}
		return new String[] { uids1.toString(), uids2.toString() };
	}

	/**
	 * Virtual counterpart of the entity version; virtual departments link upward through
	 * getParentId.
	 */
	public String getTopDept(VDeptModel currentDepartmentModel) {
		if (!currentDepartmentModel.getParentId().equals("0")) {
			return getTopDept(VDeptCache.getModel(currentDepartmentModel.getParentId()));
		}
		return currentDepartmentModel.getId();
	}

	public void getSameLayerId(VDeptModel dept, int needLayer) {
		lessLayer = 1;
		lessLayerId = dept.getId();
		int nowL = dept.getLayer();
		if (nowL == needLayer) {
			lessLayerId = dept.getId();
			lessLayer = -1;
			return;
		}
		loopLayerId(dept, needLayer);
	}

	public void loopLayerId(VDeptModel dept, int needLayer) {
		List<VDeptModel> ldm = VDeptCache.getSubDepartmentList(dept.getId());
		for (VDeptModel dm : ldm) {
			if (lessLayer == -1) {
				return;
			}
			int nowL = dm.getLayer();
			if (nowL == needLayer) {
				lessLayerId = dm.getId();
				lessLayer = -1;
				return;
			}
			if (lessLayer < nowL) {
				lessLayer = nowL;
				lessLayerId = dm.getId();
			}
			loopLayerId(dm, needLayer);
		}
	}

	/**
	 * Same search order as getUsers, over virtual departments and virtual users.
	 */
	private String[] getVUsers(ProcessInstance processInst, String rootDepartmentId, String[] roles, boolean isSupportMap) {
		String[] find1 = findDepartmentUserForRole(processInst, rootDepartmentId, roles, isSupportMap, 1);
		if (((find1[0].length() > 0) || (find1[1].length() > 0))) {
			return find1;
		}
		VDeptModel currentDepartmentModel = VDeptCache.getModel(rootDepartmentId);

		String notIds = currentDepartmentModel.getPathId();
		Vector subDepartmentLayer = new Vector();
		if (currentDepartmentModel.isExistSubModel()) {
			subDepartmentLayer.add(currentDepartmentModel.getId());
			String[] found = loopVDepartmentOfLayer(processInst, notIds, subDepartmentLayer, roles, isSupportMap);
			if (((found[0].length() > 0) || (found[1].length() > 0))) {
				return found;
			}
		}
		while (true) {
			currentDepartmentModel = VDeptCache.getModel(currentDepartmentModel.getParentId());
			if (currentDepartmentModel == null) {
				return null;
			}
			String[] found = findDepartmentUserForRole(processInst, currentDepartmentModel.getId(), roles, isSupportMap, 1);
			if (((found[0].length() > 0) || (found[1].length() > 0))) {
				return found;
			}
			subDepartmentLayer = new Vector();
			subDepartmentLayer.add(currentDepartmentModel.getId());
			found = loopVDepartmentOfLayer(processInst, notIds, subDepartmentLayer, roles, isSupportMap);
			if (((found[0].length() > 0) || (found[1].length() > 0))) {
				return found;
			}
			if (UtilString.isEmpty(currentDepartmentModel.getParentId())) {
				found = findDepartmentUserForRole(processInst, currentDepartmentModel.getId(), roles, isSupportMap, 1);
				if (((found[0].length() > 0) || (found[1].length() > 0))) {
					return found;
				}
			}
		}
	}

	/**
	 * Mirrors loopDepartmentOfLayer for virtual departments; whether a department can be expanded
	 * comes from the model itself rather than from a cache lookup.
	 */
	private String[] loopVDepartmentOfLayer(ProcessInstance processInst, String notIds, Vector subDepartmentLayer, String[] roles,
			boolean isSupportMap) {
		Vector subDepartmentLayerNow = new Vector();

		StringBuffer uids1 = new StringBuffer();
		StringBuffer uids2 = new StringBuffer();

		Iterator<VDeptModel> departmentList = VDeptCache.getCache().iterator();
		while (departmentList.hasNext()) {
			VDeptModel departmentModel = departmentList.next();
			if (subDepartmentLayer.contains(departmentModel.getParentId())) {
				String[] found = findDepartmentUserForRole(processInst, departmentModel.getId(), roles, isSupportMap, 1);
				if (found[0].length() > 0) {
					uids1.append(found[0]).append(" ");
				}
				if (found[1].length() > 0) {
					uids2.append(found[1]).append(" ");
				}
				if ((new StringBuilder().append("/").append(notIds).toString().indexOf(
						new StringBuilder().append("/").append(departmentModel.getId()).append("/").toString()) == -1)
						&& (departmentModel.isExistSubModel()))
					subDepartmentLayerNow.add(departmentModel.getId());
			}
		}
		if ((uids1.toString().trim().length() == 0) && (subDepartmentLayerNow.size() > 0)) {
			String[] found = loopVDepartmentOfLayer(processInst, notIds, subDepartmentLayerNow, roles, isSupportMap);
			if (((found[0].length() > 0) || (found[1].length() > 0))) {
				return found;
			}
		}
		return new String[] { uids1.toString(), uids2.toString() };
	}

	/**
	 * Returns {primary, fallback}. Each string is either empty or a run of entries, each preceded
	 * by a space, as in " u1 u3". A user who matches both role slots appears in both strings.
	 */
	private String[] findDepartmentUserForRole(ProcessInstance processInst, String departmentId, String[] roles, boolean isSupportMap,
			int eandv) {
		StringBuffer uids1 = new StringBuffer();
		StringBuffer uids2 = new StringBuffer();

		if (eandv == 0) {
			Iterator<UserModel> userList = UserCache.getUserListOfDepartment(departmentId);
			while (userList.hasNext()) {
				UserModel userModel = userList.next();
				for (int i = 0; i < roles.length; i++) {
					// Closed users are skipped, and only the user's own role id is compared
					// against each slot.
					if ((!userModel.isClosed()) && (roles[i].equals(userModel.getRoleId()))) {
						if (i == 0)
							uids1.append(" ").append(userModel.getUID());
						else {
							uids2.append(" ").append(userModel.getUID());
						}
					}
				}
			}
			// Role mappings add users assigned to this department under another role; their
			// entries use PerformerUtil's formatting rather than the bare UID.
			if (isSupportMap) {
				List<UserMapModel> userMapList = UserMapCache.getMapListOfDepartment(departmentId);
				for (UserMapModel mapModel : userMapList) {
					for (int i = 0; i < roles.length; i++) {
						if (roles[i].equals(mapModel.getRoleId())) {
							UserModel userModel = UserCache.getModel(mapModel.getUID());
							if ((userModel != null) && (userModel != null) && (!userModel.isClosed())) {
								if (i == 0)
									uids1.append(" ").append(PerformerUtil.getModelStr(mapModel));
								else {
									uids2.append(" ").append(PerformerUtil.getModelStr(mapModel));
								}
								// When a process id is present, each mapped match is also recorded
								// against the process through TaskInstanceExec, so a search writes
								// state even when the layer search later discards its result.
								if (!UtilString.isEmpty(processInst.getId())) {
									ProcessRuntimeDaoFactory.createTaskInstance();
									TaskInstanceExec.setRouteORGMapping(userModel.getUID(), processInst.getId(), "", mapModel.getDepartmentId(),
											mapModel.getRoleId());
								}
							}
						}
					}
				}
			}
		} else if (eandv == 1) {
			// A virtual membership counts only when the underlying user exists and is not closed.
			List<VUserModel> userList = VUserCache.getUserListOfDepartment(departmentId);
			for (VUserModel v : userList) {
				UserModel um = UserCache.getModel(v.getUID());
				if ((um != null) && (!um.isClosed())) {
					for (int i = 0; i < roles.length; i++) {
						if (roles[i].equals(v.getRoleId())) {
							if (i == 0)
								uids1.append(" ").append(PerformerUtil.getModelStr(v));
							else {
								uids2.append(" ").append(PerformerUtil.getModelStr(v));
							}
						}
					}
				}
			}
		}
		return new String[] { uids1.toString(), uids2.toString() };
	}

}
