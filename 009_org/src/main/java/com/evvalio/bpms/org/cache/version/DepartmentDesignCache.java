/*
 * Holds the design version of department models, loaded only when the ORGDESIGNDEPARTMENT table
 * exists. Each instance registers a parent-id index and a replication listener in its constructor,
 * so reloaded instances get them too. After all departments are put, a second pass derives each
 * department's slash-joined path of names and ids and whether it has sub-departments. doReload
 * builds and fills a new instance before registering it with CacheManager.
 */
package com.evvalio.bpms.org.cache.version;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.DepartmentParentIndex;
import com.evvalio.bpms.org.dao.Department;
import com.evvalio.bpms.org.dao.OrgDaoFactory;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.impl.DepartmentModelImpl;
import com.evvalio.bpms.server.ShutdownAWSServer;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.exception.AWSDataAccessException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 设计版本单位部门对象
 * @addInterface DepartmentParentIndex
 * @addInterface ReplicateActionListener
 */
public class DepartmentDesignCache extends DepartmentCache {
  
	public DepartmentDesignCache(CachePluginProfile configuration) {
		super(configuration);
	    // The parent index is what lets synchronizationTempCache find a department's children by
	    // its id.
	    registeIndex(DepartmentParentIndex.class, new DepartmentParentIndex());
	    registeReplicateActionListener(new DeptActionPut());
	}
	
	@Override
	protected void doReload() {
		DepartmentDesignCache t = new DepartmentDesignCache(getConfiguration());
		load(t);
		CacheManager.setCache(t);
	}
	
	@Override
	protected void load() {
		load(this);
	}

	protected void load(Cache<String, DepartmentModel> target) {
		String pmpt = "Cache加载部门对象实例（Design）";
		try {
			if (BOUtil.hasTables("ORGDESIGNDEPARTMENT")) {
				Department orgDao = OrgDaoFactory.createDesignDepartment();
				List<DepartmentModelImpl> departments = orgDao.getList();
				for (DepartmentModel model : departments) {
					target.put(model.getId(), model, false);
				}
			// 同步内存操作
			for (Iterator<DepartmentModel> it = target.iterator(); it.hasNext();) {
				DepartmentModel tmpModel = it.next();
				synchronizationTempCache((DepartmentDesignCache)target, tmpModel);
			}
				pmpt = pmpt + " [" + (departments == null ? 0 : departments.size()) + "个][成功]";
			} else {
				pmpt = pmpt + " [未创建设计版本]";
			}
		} catch (AWSDataAccessException e) {
			ConsolePrinter.info(pmpt + "[设计版本未加载成功]");
			throw e;
		}
		ConsolePrinter.info(pmpt);
	}
	
	/**
	 * Walks up through parents in the same cache. For a chain C→B→A where A's parent is not
	 * cached, fullName grows from "C/" to "B/C/" to "A/B/C/", and fullId grows the same way from
	 * the ids.
	 */
	private static void synchronizationTempCache(DepartmentDesignCache t, DepartmentModel model) {
		String fullName = "";
		String fullId = "";
		Set<String> pidSet = new HashSet<String>();
		DepartmentModel tmpModel = model;
		while (tmpModel != null) {
			// A parent id seen twice on one chain means the parents loop back on themselves, so
			// the server is warned about a circular reference.
			if (!pidSet.add(tmpModel.getParentDepartmentId())) {
				ShutdownAWSServer.warnDown("发现部门ID出现循环引用,departmentId=" + model.getId() + ",pidSet=" + pidSet);
			}
			fullName = tmpModel.getName() + "/" + fullName;
			fullId = tmpModel.getId() + "/" + fullId;
			tmpModel = t.get(tmpModel.getParentDepartmentId());
		}

		DepartmentModelImpl currentModel = (DepartmentModelImpl) model;
		currentModel.setPathNameOfCache(fullName);
		currentModel.setPathIdOfCache(fullId);
		// Any child listed under this id in the parent index marks the department as having
		// sub-departments.
		Iterator<DepartmentModel> depts = t.getByIndex(DepartmentParentIndex.class, model.getId());
		currentModel.setExistSubDepartmentOfCache(depts.hasNext());
		DepartmentModelImpl myParent = (DepartmentModelImpl) t.get(model.getParentDepartmentId());
		// The parent is marked here as well, so its flag holds whatever order the departments are
		// processed in.
		if (myParent != null) {
			myParent.setExistSubDepartmentOfCache(true);
		}
	}

	public static void putModel(DepartmentModel model) {
		getCache().put(model.getId(), model);
	}

	public static void updateModel(DepartmentModel model) {
		putModel(model);
	}

	public static void removeModel(String id) {
		getCache().remove(id);
	}

	public static DepartmentCache getCache() {
		return (DepartmentCache) CacheManager.getCache(DepartmentDesignCache.class);
	}
}
