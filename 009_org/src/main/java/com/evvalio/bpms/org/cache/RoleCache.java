/*
 * Holds role records keyed by id, with design and published instances resolved through getCache
 * and the per-request version check in OrgCache. Lookups either go by id or scan the whole
 * instance, filtering by number, by category name or by the roles linked to a user. The user-based
 * methods combine UserCache for the main role with UserMapCache for additional roles. Reload fills
 * a new instance from the DAO before registering it. One comparator orders by orderIndex; the
 * other orders by category and then name under Chinese collation, with memoized collation keys.
 */
package com.evvalio.bpms.org.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.org.cache.version.RoleDesignCache;
import com.evvalio.bpms.org.dao.OrgDaoFactory;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.bpms.util.UtilString;

import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RoleCache extends OrgCache<String, RoleModel> {

  public RoleCache(CachePluginProfile configuration) {
    super(configuration);
  }

  public static void putModel(RoleModel model) {
    getCache().put(model.getId(), model);
  }

  public static void updateModel(RoleModel model) {
    putModel(model);
  }

  public static void removeModel(String id) {
    getCache().remove(id);
  }

  public static RoleModel getModel(String id) {
    return getModel(id, isDesignVersion());
  }

  public static RoleModel getModel(String id, boolean isDesign) {
    return getCache(isDesign).get(id);
  }

  public static RoleModel getModelByNo(String no) {
    // Linear scan in the cache's own iteration order; returns the first role whose number equals
    // no, or null.
    Iterator<RoleModel> it = getCache().iterator();
    while (it.hasNext()) {
      RoleModel model = it.next();
      if (model.getNo().equals(no)) {
        return model;
      }
    }
    return null;
  }

  /**
   * 获取用户的角色列表[主角色和附加角色]
   * 
   * @param uid
   * @return 返回结果为空时，不会返回null，List长度为0
   */
  public static List<RoleModel> getListByUser(String uid) {
    // The main role always comes first. If the user or its main role is missing, the list is empty
    // even when additional roles exist. Additional roles whose id no longer resolves are skipped.
    List<RoleModel> list = new ArrayList<RoleModel>();
    UserModel user = UserCache.getModel(uid);
    if (user == null)
      return list;
    RoleModel masterRole = getModel(user.getRoleId());
    if (masterRole == null) {
      return list;
    }
    list.add(masterRole);
    List<UserMapModel> mapList = UserMapCache.getMapListOfUser(user.getUID());
    if (mapList == null || mapList.isEmpty())
      return list;
    for (int i = 0; i < mapList.size(); i++) {
      UserMapModel userMapModel = mapList.get(new Integer(i));
      RoleModel mapRole = getModel(userMapModel.getRoleId());
      if (mapRole != null) {
        // Skips a role the list already contains, as judged by equals, so each role appears at
        // most once.
        if (!list.contains(mapRole)) {
          list.add(mapRole);
        }
      }
    }
    return list;
  }

  /**
   * 查询所有的角色组名称列表，基于当前用户的会话，区分版本（设计版和发布版）
   * 
   * @return 返回结果不为null
   */
  public static String[] getCategoryNames() {
    return getCategoryNames(isDesignVersion());
  }

  /**
   * 查询所有的角色组名称列表，基于版本（设计版和发布版）
   * 
   * @param isDesign
   * @return 返回结果不为null
   */
  public static String[] getCategoryNames(boolean isDesign) {
    // The map keeps each category name once; the array is then sorted in natural String order, so
    // categories B, A, B give [A, B]. An empty cache yields an empty array.
    Map<String, String> categoryNameMap = new HashMap<String, String>();
    Iterator<RoleModel> it = getCache(isDesign).iterator();
    while (it.hasNext()) {
      RoleModel model = it.next();
      categoryNameMap.put(model.getCategoryName(), model.getCategoryName());
    }

    String[] groupNames = new String[categoryNameMap.size()];
    int p = 0;

    for (String groupName : categoryNameMap.values()) {
      groupNames[p] = groupName;
      p++;
    }
    Arrays.sort(groupNames);
    return groupNames;
  }

  /**
   * 获取某些角色组名下的所有角色
   * 
   * @param groupNames
   * @return List<RoleModel>
   */
  public static List<RoleModel> getListOfGroups(String groupNames) {
    // groupNames is a space-separated list. Padding the list and each candidate with spaces makes
    // only whole names match: for "HR Finance", a role in category "HR" is included but one in
    // "Fin" is not.
    groupNames = " " + groupNames.trim() + " ";
    List<RoleModel> roleModels = new ArrayList<RoleModel>();
    Iterator<RoleModel> it = getCache().iterator();

    while (it.hasNext()) {
      RoleModel model = it.next();

      if (groupNames.indexOf(" " + model.getCategoryName() + " ") > -1) {
        roleModels.add(model);
      }
    }
    return roleModels;
  }

  /**
   * 获取某个角色组名下的所有角色，基于当前用户的会话，区分版本（设计版和发布版）
   * 
   * @param groupName
   * @return
   */
  public static List<RoleModel> getListOfGroup(String groupName) {
    return getListOfGroup(groupName, isDesignVersion());
  }

  /**
   * 获取某个角色组名下的所有角色，基于版本（设计版和发布版）
   * 
   * @param groupName
   * @param isDesign
   * @return List<RoleModel>
   */
  public static List<RoleModel> getListOfGroup(String groupName, boolean isDesign) {
    List<RoleModel> roleModels = new ArrayList<RoleModel>();
    // The result is in orderIndex order and keeps only roles whose category name matches exactly.
    Iterator<RoleModel> it = getCache(isDesign).iteratorSorted(SORT_ORDERINDEX);

    while (it.hasNext()) {
      RoleModel model = it.next();
      if (model.getCategoryName().equals(groupName)) {
        roleModels.add(model);
      }
    }
    return roleModels;
  }

  /**
   * 验证用户是否拥有主角色或兼任角色
   * 
   * @param uid
   * @param roleId
   * @return
   */
  public static boolean confirmRole(String uid, String roleId) {
    UserModel user = UserCache.getModel(uid);
    if (user == null) {
      return false;
    }
    // An empty roleId is rejected before any comparison.
    if (UtilString.isEmpty(roleId)) {
      return false;
    }
    if (user.getRoleId().equals(roleId)) {
      return true;
    }
    // An additional role counts only while its id still resolves to a role in the current
    // version's cache.
    List<UserMapModel> mapListOfUser = UserMapCache.getMapListOfUser(uid);
    for (UserMapModel umm : mapListOfUser) {
      RoleModel mapRole = getModel(umm.getRoleId());
      if ((mapRole != null) && (roleId.equals(umm.getRoleId()))) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected void doReload() {
    // Fills a new instance from the DAO before CacheManager.setCache registers it, as the other
    // organization caches do.
    RoleCache newCache = new RoleCache(getConfiguration());
    load(newCache);
    CacheManager.setCache(newCache);
  }

  @Override
  protected void load(Cache<String, RoleModel> cache) {
    String pmpt = "Cache加载角色对象实例";
    // A null DAO result loads nothing and is logged as a count of 0.
    List<RoleModel> _list = OrgDaoFactory.createRole().getInstance();
    if (_list != null) {
      for (RoleModel role : _list) {
        cache.put(role.getId(), role, false);
      }
    }
    pmpt += " [" + (_list == null ? 0 : _list.size()) + "个][成功]";
    ConsolePrinter.info(pmpt);

  }

  public void load() {
    load(this);
  }

  /**
   * 获取当前缓存对象
   * 
   * @return RoleCache
   */
  public static RoleCache getCache() {
    return getCache(isDesignVersion());
  }

  /**
   * 获取当前缓存对象
   * 
   * @return RoleCache
   */
  public static RoleCache getCache(boolean isDesign) {
    return isDesign ? (RoleCache) CacheManager.getCache(RoleDesignCache.class) : CacheManager.getCache(RoleCache.class);
  }

  /**
   * Looks up each string's CollationKey in keys and computes and stores it on a miss, so repeated
   * sorts reuse keys instead of collating the same strings again.
   */
  private static int compareTo(Collator cmp, String s1, String s2, Map<String, CollationKey> keys) {
    CollationKey k1;
    CollationKey k2;
    CollationKey cachedKey1 = keys.get(s1);
    if (cachedKey1 == null) {
      cachedKey1 = cmp.getCollationKey(s1);
      keys.put(s1, k1 = cachedKey1);
    } else {
      k1 = cachedKey1;
    }
    CollationKey cachedKey2 = keys.get(s2);
    if (cachedKey2 == null) {
      cachedKey2 = cmp.getCollationKey(s2);
      keys.put(s2, k2 = cachedKey2);
    } else {
      k2 = cachedKey2;
    }
    return k1.compareTo(k2);
  }

  // 按角色组名称、角色名称排序
  public static final Comparator<RoleModel> SORT_ROLENAME = new Comparator<RoleModel>() {
    Collator cmp = Collator.getInstance(Locale.CHINA);
    Map<String, CollationKey> keys = new HashMap<String, CollationKey>();

    @Override
    public synchronized int compare(RoleModel o1, RoleModel o2) {
      // Roles in the same category are ordered by role name; roles in different categories are
      // ordered by category name, both under Chinese collation.
      if (o1.getCategoryName().equals(o2.getCategoryName())) {
        return compareTo(cmp, o1.getName(), o2.getName(), keys);
      } else {
        return compareTo(cmp, o1.getCategoryName(), o2.getCategoryName(), keys);
      }
    }
  };

  public static final Comparator<RoleModel> SORT_ORDERINDEX = new Comparator<RoleModel>() {

    @Override
    public int compare(RoleModel o1, RoleModel o2) {
      // Ascending by orderIndex via subtraction; for indexes 2 and 5 the result is -3, so 2 sorts
      // first.
      return o1.getOrderIndex() - o2.getOrderIndex();
    }

  };

}
