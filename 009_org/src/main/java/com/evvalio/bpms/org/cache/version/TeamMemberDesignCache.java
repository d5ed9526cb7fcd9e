/*
 * Holds the design-version team member models in memory, keyed by id, with a TeamIndex registered
 * at construction. load() fills this instance, while doReload() builds and fills a fresh instance
 * and only then swaps it in through CacheManager, so readers keep the old cache until the new one
 * is complete. The static helpers each resolve the instance CacheManager currently holds for this
 * class, so after a swap they act on the reloaded cache.
 */
package com.evvalio.bpms.org.cache.version;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.org.cache.TeamIndex;
import com.evvalio.bpms.org.cache.TeamMemberCache;
import com.evvalio.bpms.org.dao.OrgDaoFactory;
import com.evvalio.bpms.org.dao.TeamMember;
import com.evvalio.bpms.org.model.TeamMemberModel;
import com.evvalio.bpms.org.model.impl.TeamMemberModelImpl;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.exception.AWSDataAccessException;

import java.util.List;

public class TeamMemberDesignCache extends TeamMemberCache
{
  public TeamMemberDesignCache(CachePluginProfile configuration)
  {
    super(configuration);
    registeIndex(TeamIndex.class, new TeamIndex());
  }

  protected void doReload()
  {
    TeamMemberDesignCache cache = new TeamMemberDesignCache(getConfiguration());
    load(cache);
    // Registering only after load returns means a failed load, which rethrows
    // AWSDataAccessException, leaves the previous cache in place.
    CacheManager.setCache(cache);
  }

  protected void load()
  {
    load(this);
  }

  protected void load(Cache<String, TeamMemberModel> cache)
  {
    String pmpt = "Cache加载团队对象实例（Design）";
    try
    {
      // When the design table is absent nothing is put, the cache stays empty and the log records
      // that no design version exists rather than failing.
      if (BOUtil.hasTables(new String[] { "ORGDESIGNTEAM_MEMBER" })) {
        TeamMember orgDao = OrgDaoFactory.createDesignTeamMember();
        List<TeamMemberModelImpl> list = orgDao.getList();
        if (list != null)
          for (TeamMemberModel model : list) {
            cache.put(model.getId(), model, false);
          }
        // A null list is logged as 0 entries, so a null result and an empty table produce the same
        // message.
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

  public static void putModel(TeamMemberModel model)
  {
    getCache().put(model.getId(), model);
  }

  public static void updateModel(TeamMemberModel model) {
    putModel(model);
  }

  public static void removeModel(String id) {
    getCache().remove(id);
  }

  public static TeamMemberCache getCache() {
    return (TeamMemberCache)CacheManager.getCache(TeamMemberDesignCache.class);
  }
}
