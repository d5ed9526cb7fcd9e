/*
 * Keeps department–role records in memory, keyed by record id, with one instance for the design
 * version and one for the published version, both registered in CacheManager. Static accessors
 * pick an instance through getCache, which asks isDesignVersion about the current request unless a
 * flag is passed. They then scan that instance in orderIndex order to filter by department, by
 * role or by both. Reloading builds and fills a fresh instance from the DAO first and only then
 * registers it with CacheManager.
 */
package com.evvalio.bpms.org.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.org.cache.version.DepartmentRoleDesignCache;
import com.evvalio.bpms.org.dao.OrgDaoFactory;
import com.evvalio.bpms.org.model.DepartmentRoleModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.util.ConsolePrinter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class DepartmentRoleCache extends OrgCache<String, DepartmentRoleModel> {

  public DepartmentRoleCache(CachePluginProfile configuration) {
    super(configuration);

  }

  /**
   * Writes into the instance for the current request's version; updateModel uses this same put, so
   * inserts and updates are not told apart here.
   */
  public static void putModel(DepartmentRoleModel model) {
    getCache().put(model.getId(), model);

  }

  public static void updateModel(DepartmentRoleModel model) {
    putModel(model);
  }

  public static void removeModel(String id) {
    getCache().remove(id);

  }

  @Override
  protected void doReload() {
    // The new instance is filled from the DAO before CacheManager.setCache registers it, so the
    // currently registered instance keeps serving lookups while the read runs.
    DepartmentRoleCache newCache = new DepartmentRoleCache(getConfiguration());
    load(newCache);
    CacheManager.setCache(newCache);
  }

  @Override
  protected void load() {
    load(this);

  }

  /**
   * Reads every record from the DAO and stores each under its id; a null DAO result loads nothing
   * and is logged as 0 items.
   */
  protected void load(Cache<String, DepartmentRoleModel> cache) {
    String pmpt = "Cache加载部门角色关系对象实例";
    List<DepartmentRoleModel> DepartmentRoleModels = OrgDaoFactory.createDepartmentRole().getInstance();
    if (DepartmentRoleModels != null) {
      for (DepartmentRoleModel model : DepartmentRoleModels) {
        cache.put(model.getId(), model, false);
      }
    }
    pmpt += " [" + (DepartmentRoleModels == null ? 0 : DepartmentRoleModels.size()) + "个][成功]";
    ConsolePrinter.info(pmpt);

  }

  public static DepartmentRoleModel getModel(String id) {
    return getCache().get(id);
  }

  /**
   * 获取部门下的所有角色设置
   * 
   * @param departmentId
   * @return List
   */
  public static List<DepartmentRoleModel> getDepartmentRoleOfDepartmentId(String departmentId) {
    List<DepartmentRoleModel> list = new ArrayList<DepartmentRoleModel>();
    // Scanning in orderIndex order means the returned list is already sorted by orderIndex; no
    // match gives an empty list, not null.
    Iterator<DepartmentRoleModel> it = getCache().iteratorSorted(SORT_ORDERINDEX);

    while (it.hasNext()) {
      DepartmentRoleModel model = it.next();
      if (model.getDepartmentId().equals(departmentId)) {
        list.add(model);
      }
    }
    return list;
  }

  /**
   * 获取部门下的某角色设置
   * 
   * @param departmentId
   * @param roleId
   */
  public static DepartmentRoleModel getDepartmentRoleOfDepartmentIdAndRoleId(String departmentId, String roleId) {
    // Uses the version of the current request, as decided by isDesignVersion.
    return getDepartmentRoleOfDepartmentIdAndRoleId(departmentId, roleId, isDesignVersion());
  }

  /**
   * 获取部门下的某角色设置，基于版本（设计版和发布版）
   * 
   * @param departmentId
   * @param roleId
   * @param isDesign
   * @return DepartmentRoleModel
   */
  public static DepartmentRoleModel getDepartmentRoleOfDepartmentIdAndRoleId(String departmentId, String roleId,
      boolean isDesign) {
    // Returns the first match in orderIndex order, or null; if several records share the
    // department and role, the one with the lowest orderIndex is returned.
    Iterator<DepartmentRoleModel> it = getCache(isDesign).iteratorSorted(SORT_ORDERINDEX);

    while (it.hasNext()) {
      DepartmentRoleModel model = it.next();
      if (model.getDepartmentId().equals(departmentId) && model.getRoleId().equals(roleId)) {
        return model;
      }
    }
    return null;
  }

  /**
   * 获取指定角色的所有部门设置
   * 
   * @param roleId
   * @return List
   */
  public static List<DepartmentRoleModel> getDepartmentRoleOfRoleId(String roleId) {
    List<DepartmentRoleModel> list = new ArrayList<DepartmentRoleModel>();
    Iterator<DepartmentRoleModel> it = getCache().iteratorSorted(SORT_ORDERINDEX);

    while (it.hasNext()) {
      DepartmentRoleModel model = it.next();
      if (model.getRoleId().equals(roleId)) {
        list.add(model);
      }
    }
    return list;
  }

  public static List<DepartmentRoleModel> getList() {
    List<DepartmentRoleModel> list = new ArrayList<DepartmentRoleModel>();
    // When no instance is registered for this version, an empty list is returned instead.
    if (getCache() != null) {
      Iterator<DepartmentRoleModel> it = getCache().iteratorSorted(SORT_ORDERINDEX);
      while (it.hasNext()) {
        DepartmentRoleModel model = it.next();
        list.add(model);
      }
    }
    return list;
  }

  public static boolean hasDepartmentRoleByUserModel(UserModel userModel) {
    // True when a record exists for the user's own department id and role id in the current
    // request's version.
    return getDepartmentRoleOfDepartmentIdAndRoleId(userModel.getDepartmentId(), userModel.getRoleId()) == null ? false
        : true;
  }

  /**
   * The sorted scan puts the largest orderIndex last, so that element's value is returned; for
   * orderIndex values 3, 7 and 5 the list becomes 3, 5, 7 and 7 is returned. An empty or
   * unregistered cache gives 0.
   */
  public static int getMaxOrderIndex() {
    List<DepartmentRoleModel> list = new ArrayList<DepartmentRoleModel>();
    if (getCache() != null) {
      Iterator<DepartmentRoleModel> it = getCache().iteratorSorted(SORT_ORDERINDEX);
      while (it.hasNext()) {
        DepartmentRoleModel model = it.next();
        list.add(model);
      }
    }
    if (list.size() > 0) {
      return list.get(list.size() - 1).getOrderIndex();
    }
    return 0;
  }

  /**
   * 获取当前缓存对象
   * 
   * @return DepartmentRoleCache
   */
  public static DepartmentRoleCache getCache() {
    return getCache(isDesignVersion());
  }

  /**
   * 获取当前缓存对象
   * 
   * @return DepartmentRoleCache
   */
  public static DepartmentRoleCache getCache(boolean isDesign) {
    // The design instance is fetched from CacheManager under DepartmentRoleDesignCache and cast,
    // so that class must be assignable to DepartmentRoleCache.
    return isDesign ? (DepartmentRoleCache) CacheManager.getCache(DepartmentRoleDesignCache.class)
        : CacheManager.getCache(DepartmentRoleCache.class);
  }

  /**
   * Orders ascending by orderIndex using explicit comparisons; equal indexes compare as 0.
   */
  public static final Comparator<DepartmentRoleModel> SORT_ORDERINDEX = (DepartmentRoleModel o1,
      DepartmentRoleModel o2) -> {
    if (o1.getOrderIndex() > o2.getOrderIndex()) {
      return 1;
    } else if (o1.getOrderIndex() < o2.getOrderIndex()) {
      return -1;
    }
    return 0;
  };

}
