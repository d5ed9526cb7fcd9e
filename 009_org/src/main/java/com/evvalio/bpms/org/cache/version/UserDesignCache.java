/*
 * Holds design-version user models keyed by UID, with a UserDepartmentIndex registered at
 * construction. Loading first checks that the design table exists. It then reads all users through
 * the DAO, puts each one and logs the count, and on a data access failure it logs and rethrows.
 * After the puts it hands ThreadMgr a task that walks the cache and calls getSpell and getPreSpell
 * on each model, so that work runs off the loading thread. doReload fills a new instance before
 * CacheManager.setCache swaps it in, and the static helpers resolve the current instance on each
 * call.
 */
package com.evvalio.bpms.org.cache.version;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserDepartmentIndex;
import com.evvalio.bpms.org.dao.OrgDaoFactory;
import com.evvalio.bpms.org.dao.User;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.model.impl.UserModelImpl;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.bpms.util.ThreadMgr;
import com.evvalio.exception.AWSDataAccessException;

import java.util.Iterator;
import java.util.List;

public class UserDesignCache extends UserCache
{
  public UserDesignCache(CachePluginProfile cacheConfiguration)
  {
    super(cacheConfiguration);
    registeIndex(UserDepartmentIndex.class, new UserDepartmentIndex());
  }

  public void destroy(boolean notifyCluster)
  {
    // Only notifyCluster is taken from the caller; the second argument to the superclass is always
    // true.
    super.destroy(notifyCluster, true);
  }

  protected void doReload()
  {
    UserDesignCache cache = new UserDesignCache(getConfiguration());
    load(cache);
    CacheManager.setCache(cache);
  }

  protected void load()
  {
    load(this);
  }
  protected void load(final Cache<String, UserModel> cache) {
    String pmpt = "Cache加载用户对象实例（Design）";
    try {
      if (BOUtil.hasTables(new String[] { "ORGDESIGNUSER" })) {
        User orgDao = OrgDaoFactory.createDesignUser();
        List<UserModelImpl> list = orgDao.query().list();
        if (list != null)
          for (UserModel model : list) {
            cache.put(model.getUID(), model, false);
          }
        // The task iterates the cache passed in, not this, so during a reload it walks the new
        // instance, which may already be registered when the task runs. The getter results are
        // discarded; the calls are made only for their effect on each model.
        ThreadMgr.execute(new Runnable()
        {
          public void run() {
            Iterator<UserModel> it = cache.iterator();
            while (it.hasNext()) {
              UserModelImpl model = (UserModelImpl)it.next();
              model.getSpell();
              model.getPreSpell();
            }
          }
        });
        // The count is logged right after scheduling, without waiting for the background task to
        // finish.
        pmpt = pmpt + " [" + (list == null ? 0 : list.size()) + "个][成功]";
      } else {
        pmpt = pmpt + " [未创建设计版本]";
      }
    } catch (AWSDataAccessException e) {
      ConsolePrinter.info(pmpt + "[设计版本未加载成功]");
      throw e;
    }
    ConsolePrinter.info(pmpt);
  }

  public static UserModel getModel(String uid)
  {
    // Answers from the current in-memory cache only; no database read happens here.
    return getCache().get(uid);
  }

  public static void putModel(UserModel model) {
    getCache().put(model.getUID(), model);
  }

  public static void updateModel(UserModel model) {
    putModel(model);
  }

  public static void removeModel(String id) {
    getCache().remove(id);
  }

  public static UserCache getCache() {
    return (UserCache)CacheManager.getCache(UserDesignCache.class);
  }
}
