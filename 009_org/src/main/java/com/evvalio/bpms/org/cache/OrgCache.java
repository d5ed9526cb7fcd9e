/*
 * Base for the organization caches: each subclass fills a cache through load(Cache) and exposes a
 * design instance and a published instance. The static reload helpers refresh the organization
 * caches of one version in a fixed sequence. isDesignVersion inspects the current request and its
 * session to decide whether lookups should use design data or published data.
 */
package com.evvalio.bpms.org.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.session.cache.SessionCache;
import com.evvalio.bpms.commons.session.model.SessionModel;
import com.evvalio.bpms.org.cache.version.CompanyDesignCache;
import com.evvalio.bpms.org.cache.version.DepartmentDesignCache;
import com.evvalio.bpms.org.cache.version.RoleDesignCache;
import com.evvalio.bpms.org.cache.version.TeamDesignCache;
import com.evvalio.bpms.org.cache.version.TeamMemberDesignCache;
import com.evvalio.bpms.org.cache.version.UserDesignCache;
import com.evvalio.bpms.org.cache.version.UserMapDesignCache;
import com.evvalio.bpms.org.util.OrgUtil;
import com.evvalio.bpms.org.versionchange.VersionChange;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.RequestContext;

import java.io.Serializable;

public abstract class OrgCache<K extends Serializable, V extends Serializable> extends Cache<K, V> {

  public OrgCache(CachePluginProfile configuration) {
    super(configuration);
  }

  /**
   * Loads the organization data into the given cache. doReload fills a new instance this way before
   * swapping it in with CacheManager.setCache, and load() fills this one.
   */
  protected abstract void load(Cache<K, V> cache);

  /**
   * 重载设计版组织机构数据缓存
   */
  public static void reloadOrgDesignCahce() {
    // Every call passes true, so each reload targets the design-version instance of that cache.
    CompanyDesignCache.getCache(true).reload();
    DepartmentDesignCache.getCache(true).reload();
    UserDesignCache.getCache(true).reload();
    UserMapDesignCache.getCache(true).reload();
    RoleDesignCache.getCache(true).reload();
    TeamDesignCache.getInstance(true).reload();
    TeamMemberDesignCache.getCache(true).reload();
    DepartmentRoleCache.getCache(true).reload();
  }

  /**
   * 重载发布版组织机构数据缓存
   */
  public static void reloadOrgCahce() {
    // Same sequence as the design reload, but with false, so only the published instances are
    // rebuilt.
    CompanyCache.getCache(false).reload();
    DepartmentCache.getCache(false).reload();
    UserCache.getCache(false).reload();
    UserMapCache.getCache(false).reload();
    RoleCache.getCache(false).reload();
    TeamCache.getInstance(false).reload();
    TeamMemberCache.getCache(false).reload();
    DepartmentRoleCache.getCache(false).reload();
  }

  public static boolean isDesignVersion() {
    boolean isDesign = false;

    // Prefers the dispatcher's request context and falls back to the one held by VersionChange;
    // with neither, the result stays false, meaning published.
    RequestContext r = DispatcherRequest.getContext();
    r = r == null ? VersionChange.getRequestContext() : r;
    // 只有组织机构相关操作的查询类在版本维度上才需要区别设计版和发布版数据，其它情况为默认为发布版
    if (r != null) {
      if (OrgUtil.isOrgCmd(r.getExchange().getCmd())) {
        SessionModel sm = SessionCache.getModel(r.getSid());
        // Putting the literal first means a session whose extParams lack a versionState entry
        // yields false rather than an exception.
        if ("design".equals(sm.getExtParams().get("versionState"))) {
          isDesign = true;
        }
      }
    }
    return isDesign;
  }
}
