/*
 * Holds design-version UserMapModel entries keyed by id, with a UserMapUserIndex registered at
 * construction. load reads every row through the design UserMap DAO's getInstance and puts each
 * entry. It logs the count, or the absence of the design table, and a data access failure is
 * logged and rethrown. doReload fills a new instance and swaps it in through CacheManager only
 * after loading completes, and the static helpers act on whichever instance CacheManager holds.
 */
package com.evvalio.bpms.org.cache.version;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.cache.UserMapUserIndex;
import com.evvalio.bpms.org.dao.OrgDaoFactory;
import com.evvalio.bpms.org.dao.UserMap;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.exception.AWSDataAccessException;

import java.util.List;

public class UserMapDesignCache extends UserMapCache
{
  public UserMapDesignCache(CachePluginProfile configuration)
  {
    super(configuration);
    registeIndex(UserMapUserIndex.class, new UserMapUserIndex());
  }

  protected void doReload()
  {
    UserMapDesignCache cache = new UserMapDesignCache(getConfiguration());
    load(cache);
    CacheManager.setCache(cache);
  }

  protected void load()
  {
    load(this);
  }

  protected void load(Cache<String, UserMapModel> cache)
  {
    String pmpt = "Cache加载用户兼职对象实例（Design）";
    try
    {
      // Without the design table no DAO is created and the cache is left empty.
      if (BOUtil.hasTables(new String[] { "ORGDESIGNUSERMAP" })) {
        UserMap orgDao = OrgDaoFactory.createDesignUserMap();
        List<UserMapModel> _list = orgDao.getInstance();
        if (_list != null)
          for (UserMapModel model : _list) {
            cache.put(model.getId(), model, false);
          }
        pmpt = pmpt + " [" + (_list == null ? 0 : _list.size()) + "个][成功]";
      } else {
        pmpt = pmpt + " [未创建设计版本]";
      }
    } catch (AWSDataAccessException e) {
      ConsolePrinter.info(pmpt + "[设计版本未加载成功]");
      throw e;
    }
    ConsolePrinter.info(pmpt);
  }

  public static void putModel(UserMapModel model)
  {
    getCache().put(model.getId(), model);
  }

  public static void updateModel(UserMapModel model) {
    // updateModel is the same put as putModel, so updating an id that is not yet cached simply
    // adds it.
    putModel(model);
  }

  public static void removeModel(String id) {
    getCache().remove(id);
  }

  public static UserMapCache getCache() {
    return (UserMapCache)CacheManager.getCache(UserMapDesignCache.class);
  }
}
