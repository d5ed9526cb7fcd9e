/*
 * Caches department models by id, with a secondary index from parent department id to children. On
 * top of these it derives tree data: each department's cached path of names and ids, a
 * has-children flag, and recursive or layer-ordered descendant lists. putModel and load walk up
 * the parent chain to fill the path fields. A replicated put that changes the parent runs doReCal
 * to rebuild the whole subtree's paths. Static accessors pick the live or design instance from
 * CacheManager. Sorting everywhere uses getComparator.
 */
package com.evvalio.bpms.org.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.cache.ReplicateActionListener;
import com.evvalio.bpms.commons.cache.replicate.Element;
import com.evvalio.bpms.org.cache.version.DepartmentDesignCache;
import com.evvalio.bpms.org.dao.OrgDaoFactory;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.model.impl.DepartmentModelImpl;
import com.evvalio.bpms.server.ShutdownAWSServer;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.server.conf.portal.LanguageModel;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nMetadataUtil;
import com.evvalio.sdk.local.SDK;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DepartmentCache extends OrgCache<String, DepartmentModel> {

	/**
	 * Each call reads the platform property deptSortField once. If it is set, the comparator calls
	 * the public no-argument method of that name on DepartmentModelImpl for both models and parses
	 * the String results as ints. For example, "9" and "10" compare as 9 - 10 = -1, so 9 sorts
	 * first, unlike string order. An empty value, a missing method, a non-String or a non-numeric
	 * result falls back to the orderIndex difference.
	 */
	public static Comparator<DepartmentModel> getComparator() {
		return new Comparator<DepartmentModel>() {
			String deptSortField = SDK.getAppAPI().getProperty("_bpm.platform", "deptSortField");

			@Override
			public int compare(DepartmentModel o1, DepartmentModel o2) {
				if (!UtilString.isEmpty(deptSortField)) {
					try {
						Method method = DepartmentModelImpl.class.getMethod(deptSortField);
						String s1 = (String) method.invoke(o1);
						String s2 = (String) method.invoke(o2);
						if (!UtilString.isEmpty(s1) && !UtilString.isEmpty(s2)) {
							int v1 = Integer.parseInt(s1);
							int v2 = Integer.parseInt(s2);
							return v1 - v2;
						}
					} catch (Exception e) {

					}
				}
				return o1.getOrderIndex() - o2.getOrderIndex();
			}
		};
	}

	public DepartmentCache(CachePluginProfile configuration) {
		super(configuration);
		// Registering the index in the constructor gives both the live and the reloaded instances
		// the parent lookup used by getByIndex(DepartmentParentIndex.class, parentId).
		registeIndex(DepartmentParentIndex.class, new DepartmentParentIndex());
		registeReplicateActionListener(new DeptActionPut());
	}

	/**
	 * Listener registered under the name "put" that applies a replicated department entry to this
	 * cache.
	 */
	public class DeptActionPut implements ReplicateActionListener {
		@Override
		public void onReplicate(Object param) {
			@SuppressWarnings("unchecked")
			Element<String, DepartmentModel> e = (Element<String, DepartmentModel>) param;
			DepartmentModel d = e.v;
			// The incoming model is compared with the copy already cached. Only a changed parent
			// requires recomputing the descendants' paths and removing the old entry before the
			// put. A department not yet cached is simply put.
			DepartmentModel me = DepartmentCache.getModel(e.k);
			if (me != null && !d.getParentDepartmentId().equals(me.getParentDepartmentId())) {// 仅计算 parent 时，需要计算层级关系
				doReCal((DepartmentModelImpl) d);
				remove(e.k, false);
			}
			put(e.k, e.v, false);
		}

		@Override
		public String getName() {
			return "put";
		}
	}

	static public void putModel(DepartmentModel model) {
		// Path fields are computed against the current cache before the put, so the parent chain
		// must already be cached for a complete path.
		synchronizationTempCache(DepartmentCache.getCache(), model);
		getCache().put(model.getId(), model);
	}

	static public void updateModel(DepartmentModel model) {
		putModel(model);
	}

	static public void removeModel(String id) {
		getCache().remove(id);
	}

	static public DepartmentModel getModel(String id, boolean isDesign) {
		return getCache(isDesign).get(id);
	}

	static public DepartmentModel getModel(String id) {
		return getCache().get(id);
	}

	/**
	 * Linear scan; returns the first department whose number matches exactly, or null.
	 */
	static public DepartmentModel getModelOfNo(String departmentNo) {
		Iterator<DepartmentModel> it = DepartmentCache.getCache().iterator();
		while (it.hasNext()) {
			DepartmentModel model = it.next();
			if (model.getNo().equals(departmentNo)) {
				return model;
			}
		}
		return null;
	}

	/**
	 * Departments without an outer id are skipped; the match ignores case and returns the first
	 * hit or null.
	 */
	static public DepartmentModel getModelOfOuterId(String outerId) {
		Iterator<DepartmentModel> it = DepartmentCache.getCache().iterator();
		while (it.hasNext()) {
			DepartmentModel model = it.next();
			if (UtilString.isEmpty(model.getOuterId())) {
				continue;
			}
			if (model.getOuterId().equalsIgnoreCase(outerId)) {
				return model;
			}

		}
		return null;
	}

	/**
	 * 判断该节点下是否存在子节点，使用已缓存的判断值
	 * 
	 * @param id
	 * @return
	 */
	static public boolean isExistSubModel(String id) {
		DepartmentModel departmentModel = getModel(id);
		// Unknown ids report no children.
		if (departmentModel == null) {
			return false;
		}
		return departmentModel.isExistSubModelOfCache();
	}

	/**
	 * The user's own department comes first, then departments from the user's mappings in mapping
	 * order, each at most once. An unknown user or a missing own department yields an empty list.
	 */
	static public List<DepartmentModel> getListByUser(String uid) {
		List<DepartmentModel> list = new ArrayList<DepartmentModel>();
		UserModel user = UserCache.getModel(uid);
		if (user == null)
			return list;

		DepartmentModel masterDept = DepartmentCache.getModel(user.getDepartmentId());
		if (masterDept == null)
			return list;
		list.add(masterDept);

		List<UserMapModel> mapList = UserMapCache.getMapListOfUser(user.getUID());
		if (mapList == null || mapList.isEmpty())
			return list;
		for (int i = 0; i < mapList.size(); i++) {
			UserMapModel userMapModel = mapList.get(new Integer(i));
			DepartmentModel mapDept = DepartmentCache.getModel(userMapModel.getDepartmentId());
			if (mapDept != null && !list.contains(mapDept)) {
				list.add(mapDept);
			}
		}
		return list;
	}

	/**
	 * 获取指定单位下所有部门，包括子一级，孙子级，结果按部门排序规则排序
	 * 
	 * @param companyId
	 * @return
	 */
	static public List<DepartmentModel> getListOfCompany(String companyId) {
		List<DepartmentModel> listOfCompany = new ArrayList<DepartmentModel>();
		// Parent id "0" selects the company's top-level departments. Deeper levels are reached
		// through parent ids, which already stay inside the company.
		List<DepartmentModel> pp = getListOfParentDepartment(companyId, "0", false);
		addChilds(listOfCompany, pp);
		// The final sort flattens the collected tree into one list ordered only by the comparator;
		// the level order from addChilds is lost.
		listOfCompany.sort(getComparator());
		return listOfCompany;
	}

	/**
	 * 按部门顺序递归添加部门,本方法中的排序无效，排序由{@link #getListOfCompany(String)}负责
	 * 
	 * @param list
	 * @param parents
	 */
	private static void addChilds(List<DepartmentModel> list, List<DepartmentModel> parents) {
		list.addAll(parents);
		for (DepartmentModel parent : parents) {
			List<DepartmentModel> children = getListOfParentDepartment(parent.getCompanyId(), parent.getId(), false);
			addChilds(list, children);
		}
	}

	/**
	 * 
	 * @param companyId
	 *            指定部门所属单位的ID
	 * @param parentId
	 *            指定上级部门的ID。 如果parentId=="0"，表示该单位下的一级部门
	 * @param sort
	 *            是否需要排序
	 * @return
	 */
	private static List<DepartmentModel> getListOfParentDepartment(String companyId, String parentId, boolean sort) {
		// The parent index is not scoped by company, so with parentId "0" it returns the top-level
		// departments of every company. Only that case is filtered by companyId; for other parents
		// companyId is unused.
		List<DepartmentModel> list = null;
		if (sort) {
			list = iteratorToList(getCache().getByIndex(DepartmentParentIndex.class, parentId, getComparator()));
		} else {
			list = iteratorToList(getCache().getByIndex(DepartmentParentIndex.class, parentId));
		}
		if ("0".equals(parentId)) {
			List<DepartmentModel> result = new ArrayList<DepartmentModel>();
			for (DepartmentModel d : list) {
				if (d.getCompanyId().equals(companyId)) {
					result.add(d);
				}
			}
			return result;
		} else {
			return list;
		}
	}

	static public List<DepartmentModel> getListOfParentDepartment(String companyId, String parentId) {
		return getListOfParentDepartment(companyId, parentId, true);
	}

	/**
	 * Counts the steps up the chain until a department's parent id is empty or no department is
	 * cached under it. For example, D under C, with C's parent "0" and nothing cached as "0",
	 * gives 2.
	 */
	static public int getLayer(String departmentId) {
		int layer = 0;
		DepartmentModel model = getModel(departmentId);
		while (model != null && !"".equals(model.getParentDepartmentId())) {
			layer++;
			model = getModel(model.getParentDepartmentId());
		}
		return layer;
	}

	/**
	 * 获取下一级部门列表<br>
	 * 当参数id为“root:”开头，表示要获取一个单位最上级的部门列表，此时id参数格式为
	 * “root:companyId”，而companyId即为一个单位的ID
	 * 
	 * @param id
	 * @return
	 */
	static public List<DepartmentModel> getSubDepartments(String id) {
		// "root:" is five characters, so "root:c1" yields the sorted top-level departments of
		// company c1. Any other id returns its direct children, sorted.
		if (id != null && id.startsWith("root:")) {
			return getListOfParentDepartment(id.substring(5), "0");
		}
		List<DepartmentModel> subDepartmentList = new ArrayList<DepartmentModel>();
		Iterator<DepartmentModel> depts = getCache().getByIndex(DepartmentParentIndex.class, id);
		while (depts.hasNext()) {
			DepartmentModel model = depts.next();
			subDepartmentList.add(model);
		}
		Collections.sort(subDepartmentList, getComparator());
		return subDepartmentList;
	}

	/**
	 * Depth-first pre-order: each child is added, followed by all of its descendants. The caller's
	 * list is filled and returned.
	 */
	static public List<DepartmentModel> getAllDepartmentList(String departmentId, List<DepartmentModel> departmenList) {
		List<DepartmentModel> subVDeptModels = DepartmentCache.getSubDepartments(departmentId);
		for (DepartmentModel deptModel : subVDeptModels) {
			departmenList.add(deptModel);
			getAllDepartmentList(deptModel.getId(), departmenList);
		}
		return departmenList;
	}

	/**
	 * 将指定部门以下的所有部门按层级顺序加入列表
	 */
	static public void getAllDepartmentListOrder(String departmentId, List<DepartmentModel> listdm) {
		// Descendants are grouped by their stored getLayer() value, then the groups are appended
		// in rising layer order starting at 0.
		Map<Integer, List<DepartmentModel>> departmenListMap = new HashMap<Integer, List<DepartmentModel>>();
		buildDeptMapOrder(departmentId, departmenListMap);
		if (departmenListMap.size() > 0) {
			boolean isBegin = false;
			// Missing layers are skipped until the first group is found; after that the loop runs
			// only while consecutive layers exist. For example, groups at layers 2 and 3 are
			// appended, and the loop stops at 4.
			for (int i = 0; departmenListMap.get(i) != null || isBegin == false; i++) {
				if (departmenListMap.get(i) != null) {
					listdm.addAll(departmenListMap.get(Integer.valueOf(i)));
					isBegin = true;
					// Ends the walk with a printed message once a group above layer 20000 has been
					// appended.
					if (i > 20000) {
						System.out.println("路由方案：查找部门及以下出现循环问题");
						break;
					}
				}
			}
		}
	}

	/**
	 * 递归组装部门
	 */
	private static void buildDeptMapOrder(String departmentId, Map<Integer, List<DepartmentModel>> departmenListMap) {
		// Descendants are visited depth first, with each sibling set already sorted, so within a
		// layer the order follows that visit.
		List<DepartmentModel> subVDeptModels = DepartmentCache.getSubDepartments(departmentId);
		for (DepartmentModel deptModel : subVDeptModels) {
			if (departmenListMap.get(deptModel.getLayer()) != null) {
				departmenListMap.get(deptModel.getLayer()).add(deptModel);
			} else {
				List<DepartmentModel> ld = new ArrayList<DepartmentModel>();
				ld.add(deptModel);
				departmenListMap.put(deptModel.getLayer(), ld);
			}
			buildDeptMapOrder(deptModel.getId(), departmenListMap);
		}
	}

	/**
	 * Appends ancestors nearest first and stops at a department whose parent id is "0". For
	 * example, for C under B under top-level A, it adds B, then A.
	 */
	static public void getDepartmentsAbove(DepartmentModel departmentModel, List<DepartmentModel> DepartmentModels) {
		if (!"0".equals(departmentModel.getParentDepartmentId())) {
			DepartmentModel dm = getModel(departmentModel.getParentDepartmentId());
			DepartmentModels.add(dm);
			getDepartmentsAbove(dm, DepartmentModels);
		}
	}

	static public List<DepartmentModel> getDepartmentListOfLayer(int layer, String companyId) {
		// Layer 1 uses the parent index. Other layers scan the whole sorted cache and filter by
		// stored layer and company.
		if (layer == 1) {
			return getListOfParentDepartment(companyId, "0");
		} else {
			List<DepartmentModel> departmentListOfLayerList = new ArrayList<DepartmentModel>();
			Iterator<DepartmentModel> it = DepartmentCache.getCache().iteratorSorted(DepartmentCache.getComparator());
			while (it.hasNext()) {
				DepartmentModel model = it.next();
				if (model.getLayer() == layer && model.getCompanyId().equals(companyId)) {
					departmentListOfLayerList.add(model);
				}
			}
			return departmentListOfLayerList;
		}
	}

	static public List<DepartmentModel> getParentDepartmentList(String parentDepartmentId, String companyId) {
		return getListOfParentDepartment(companyId, parentDepartmentId);
	}

	/**
	 * Builds the path by prepending from the model upward while the parent id resolves in the
	 * cache, leaving a trailing slash. For example, B under A, with A's parent not cached, gives
	 * "A/B/" and "idA/idB/". It then sets the model's has-children flag from the index and marks
	 * the cached parent as having children.
	 */
	private static void synchronizationTempCache(DepartmentCache cache, DepartmentModel model) {
		String fullName = "";
		String fullId = "";
		Set<String> pidSet = new HashSet<String>();
		DepartmentModel tmpModel = model;
		while (tmpModel != null) {
			// Set.add returns false when a parent id repeats along the walk, meaning the chain has
			// come back to a department it already passed.
			if (!pidSet.add(tmpModel.getParentDepartmentId())) {
				ShutdownAWSServer.warnDown("发现部门ID出现循环引用," + "departmentId=" + model.getId() + ",pidSet=" + pidSet);
			}
			fullName = tmpModel.getName() + "/" + fullName;
			fullId = tmpModel.getId() + "/" + fullId;
			tmpModel = cache.get(tmpModel.getParentDepartmentId());
		}
		// The path setters exist only on DepartmentModelImpl, so every model passed in must be
		// that type.
		DepartmentModelImpl currentModel = (DepartmentModelImpl) model;
		currentModel.setPathNameOfCache(fullName);
		currentModel.setPathIdOfCache(fullId);

		Iterator<DepartmentModel> depts = cache.getByIndex(DepartmentParentIndex.class, model.getId());
		currentModel.setExistSubDepartmentOfCache(depts.hasNext());

		DepartmentModelImpl myParent = (DepartmentModelImpl) cache.get(model.getParentDepartmentId());
		if (myParent != null) {
			myParent.setExistSubDepartmentOfCache(true);
		}
	}

	/**
	 * 重新计算某一部门的FullId、FullName、isLeaf等路径缓存数据
	 * 
	 * @param model
	 */
	static public void reCalPath(DepartmentModel model) {
		if (model == null) {
			return;
		}
		// The model's own path is refreshed first, because doReCal derives every child path from
		// it.
		synchronizationTempCache(DepartmentCache.getCache(), model);
		doReCal((DepartmentModelImpl) model);
	}

	/**
	 * Each child's path is the parent's path, a "/" added if missing, and the child's name or id.
	 * For example, "A/B/" plus C gives "A/B/C". The recursion then carries the new path down the
	 * subtree depth first.
	 */
	private static void doReCal(DepartmentModelImpl parent) {
		List<DepartmentModel> list = getSubDepartments(parent.getId());
		for (DepartmentModel currentModel : list) {
			DepartmentModelImpl currentImpl = (DepartmentModelImpl) currentModel;

			// 重新赋值FullName
			String fullName = parent.getPathNameOfCache();
			if (!fullName.endsWith("/")) {
				fullName = fullName + "/";
			}
			fullName = fullName + currentModel.getName();
			// 重新赋值FullNameI18N
			Map<String, String> fullNameI18NMap = null;
			fullNameI18NMap = parent.getPathNameI18NMap();
			List<LanguageModel> langArr = AWSPortalConf.getLanguages();
			// Translated names are appended per configured language only when translations are
			// found for this department.
			Map<String, String> map = I18nMetadataUtil.findValues("_bpm.platform", "DEPARTMENT_NAME_", currentModel.getId());
			if (map != null) {
				for (LanguageModel model : langArr) {
					String key = model.getName();
					String value = fullNameI18NMap.get(key);
					if (!value.endsWith("/")) {
						value = value + "/";
					}
					value = value + map.get(key);
					fullNameI18NMap.put(key, value);
				}
			}
			// 重新赋值FullId
			String fullId = parent.getPathIdOfCache();
			if (!fullId.endsWith("/")) {
				fullId = fullId + "/";
			}
			fullId = fullId + currentModel.getId();

			currentImpl.setPathNameOfCache(fullName);
			currentImpl.setPathNameI18NMap(fullNameI18NMap);
			currentImpl.setPathIdOfCache(fullId);
			// Set only when the loop runs, that is, when the parent has at least one cached child.
			parent.setExistSubDepartmentOfCache(true);
			doReCal(currentImpl);
		}
	}

	public static String getFullName(String departmentId) {
		DepartmentModel model = getModel(departmentId);
		// Returns the translated path name, or "" for an unknown id.
		return (model == null) ? "" : model.getPathNameI18NOfCache();
	}

	public static String getFullID(String departmentId) {
		DepartmentModel model = getModel(departmentId);
		return (model == null) ? "" : model.getPathIdOfCache();
	}

	public static String getDepartmentZone(String departmentId) {
		DepartmentModel model = getModel(departmentId);
		// Walks upward and returns the first non-empty zone; "" if no department on the chain has
		// one.
		while (model != null) {
			if (!model.getZone().equals("")) {
				return model.getZone();
			} else {
				model = getModel(model.getParentDepartmentId());
			}
		}
		return "";
	}

	@Override
	protected void doReload() {
		DepartmentCache newCache = new DepartmentCache(getConfiguration());
		load(newCache);
		CacheManager.setCache(newCache);
	}

	@Override
	protected void load() {
		load(this);
	}

	protected void load(Cache<String, DepartmentModel> cache) {
		String message = "Cache加载部门对象实例";
		List<DepartmentModelImpl> departments = OrgDaoFactory.createDepartment().getList();
		// All departments are inserted before any path is computed, so parent lookups succeed
		// whatever order the DAO returns them in.
		for (DepartmentModel model : departments) {
			cache.put(model.getId(), model, false);
		}

		for (Iterator<DepartmentModel> it = cache.iterator(); it.hasNext();) {
			DepartmentModel tmpModel = it.next();
			synchronizationTempCache((DepartmentCache) cache, tmpModel);
		}
		message += " [" + ((departments == null) ? 0 : departments.size()) + "个][成功]";
		ConsolePrinter.info(message);
	}

	static public DepartmentCache getCache() {
		return getCache(isDesignVersion());
	}

	static public DepartmentCache getCache(boolean isDesign) {
		// The design cache is fetched by its own class and cast, so DepartmentDesignCache must be
		// a DepartmentCache.
		return (isDesign) ? (DepartmentCache) CacheManager.getCache(DepartmentDesignCache.class) : CacheManager.getCache(DepartmentCache.class);
	}

}
