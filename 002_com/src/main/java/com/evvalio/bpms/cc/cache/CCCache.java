/*
 * Caches connection-center models per app and keeps web-service registrations in step with what
 * the cache holds. When an app loads, its wsprovider models are registered with WsServer. When an
 * app's models are destroyed, each removed model is unregistered. Replicated put and remove
 * actions go through replacement listeners that also register or unregister the model with
 * WSHandler. The query methods scan the whole cache on each call and filter by type, group, app or
 * user access.
 */
package com.evvalio.bpms.cc.cache;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.bo.design.cache.XModelCacheAbst;
import com.evvalio.bpms.cc.connector.ws.WSHandler;
import com.evvalio.bpms.cc.dao.CCDaoFactory;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.cache.replicate.DefReplicateActionPut;
import com.evvalio.bpms.commons.cache.replicate.DefReplicateActionRemove;
import com.evvalio.bpms.commons.cache.replicate.Element;
import com.evvalio.bpms.server.ws.WsServer;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.bpms.util.UtilString;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CCCache extends XModelCacheAbst<CCModel> {
  public CCCache(CachePluginProfile configuration) {
    super(configuration);
    // The default put and remove listeners are dropped first, so the replacements below, which are
    // registered under the same names, are the ones that handle replicated actions.
    this.unRegisteReplicateActionListener("put");
    this.unRegisteReplicateActionListener("remove");

    this.registeReplicateActionListener(new DefReplicateActionPut<String, CCModel>(this) {

      @Override
      public void onReplicate(Object param) {
        // The inherited action stores the replicated element first; only then is its value
        // registered with WSHandler.
        super.onReplicate(param);
        Element<String, CCModel> e = (Element<String, CCModel>) param;

        WSHandler.regist(e.v);
      }

      @Override
      public String getName() {

        return "put";
      }

    });

    this.registeReplicateActionListener(new DefReplicateActionRemove<String, CCModel>(this) {

      @Override
      public void onReplicate(Object param) {
        // For a remove, the replicated parameter is the model id itself, and WSHandler unregisters
        // it before the inherited action drops the model from the cache.
        String id = ((String) param);

        WSHandler.unregist(id);
        super.onReplicate(param);
      }

      @Override
      public String getName() {

        return "remove";
      }

    });
  }

  public static final CCCache getInstance() {
    // Looks up the shared instance by this class's name in CacheManager; the cast assumes the
    // cache stored under that name is a CCCache.
    return (CCCache) CacheManager.getCache(CCCache.class.getName());
  }

  /**
   * Loads the models of every installed app when the cache is created; an app that fails is
   * reported and the others go on.
   */
  @Override
  public void load() {
    for (AppContext app : AppsAPIManager.getInstance().getInstalledApps()) {
      try {
        loadInstancesByApp(app);
      } catch (RuntimeException e) {
        ConsolePrinter.err("[" + app.getId() + "]CC连接加载失败[" + e + "]");
      }
    }
  }

  protected Map<String, CCModel> loadOfApp(AppContext app) {
    return CCDaoFactory.createCC().getInstanceByApp(app);
  }

  /**
   * 返回该类型下CC服务的分组名称列表,无分组则返回一个大小为0的空数组
   *
   * @param type
   *          CC服务类型
   * @return 一个字符串数组
   */
  public String[] getGroupList(String type) {
    // getListByType keys its result 0 to n-1, so this index loop reads every model of the type in
    // scan order.
    Map<Integer, CCModel> h = getListByType(type);
    // The LinkedHashMap drops repeated group names but keeps first-seen order: groups a, b, a give
    // [a, b].
    Map<String, String> groupNames = new LinkedHashMap<String, String>();
    for (int i = 0; i < h.size(); i++) {
      CCModel m = h.get(i);
      String group = getGroup(m);
      groupNames.put(group, "");
    }
    String[] groups = new String[groupNames.size()];
    return groupNames.keySet().toArray(groups);
  }

  private static String getGroup(CCModel property) {
    // A null model, or one with no properties, falls into the empty-string group.
    if ((property == null) || (property.getProperties() == null)) {
      return "";
    }
    return property.getGroup();
  }

  /**
   * 返回特定分组名称下的配置列表
   *
   * @param type
   *          CC服务类型
   * @param group
   *          分组名称
   * @return
   */
  public Map<Integer, CCModel> getListOfGroup(String type, String group) {
    Map<Integer, CCModel> h = new Hashtable<Integer, CCModel>();
    Iterator<CCModel> iterator = iterator();
    while (iterator.hasNext()) {
      CCModel m = iterator.next();
      if (m.getType().equals(type) && getGroup(m).equals(group)) {
        // Keying each match by the current size gives indexes 0, 1, 2 in iteration order.
        h.put(h.size(), m);
      }
    }
    return h;
  }

  /**
   * 返回特定类型的配置列表
   *
   * @param type
   *          CC服务类型
   *
   * @return
   */
  public Map<Integer, CCModel> getListByType(String type) {
    Map<Integer, CCModel> h = new Hashtable<Integer, CCModel>();
    Iterator<CCModel> iterator = iterator();
    while (iterator.hasNext()) {
      CCModel m = iterator.next();
      if (m.getType().equals(type)) {
        h.put(h.size(), m);
      }
    }
    return h;
  }

  /**
   * 返回特定类型的配置
   *
   * @param type
   *          CC服务类型
   * @return the models of the type, in cache order
   */
  public Iterator<CCModel> getListByType2(String type) {
    // Matches are copied into a new list, so the returned iterator is not affected by later cache
    // changes.
    List<CCModel> h = new ArrayList<CCModel>();
    Iterator<CCModel> iterator = iterator();
    while (iterator.hasNext()) {
      CCModel m = iterator.next();
      if (m.getType().equals(type)) {
        h.add(m);
      }
    }
    return h.iterator();
  }

  /**
   * 返回特定权限的某类型服务列表
   *
   * @param type
   *          CC服务类型
   * @param uid
   *          用户ID，为空时不做权限过滤
   * @return
   */
  public Map<Integer, CCModel> getListByType(String type, String uid) {
    Map<Integer, CCModel> h = new Hashtable<Integer, CCModel>();
    Iterator<CCModel> iterator = iterator();
    while (iterator.hasNext()) {
      CCModel m = iterator.next();
      if (m.getType().equals(type)) {
        if (UtilString.isEmpty(uid) || AMCAPIManager.isXModelAccess(m, uid)) {
          h.put(h.size(), m);
        }
      }
    }
    return h;
  }

  /**
   * 返回特定应用下特定权限的某类型服务列表
   *
   * @param appId
   *          应用ID
   * @param type
   *          CC服务类型
   * @param uid
   *          用户ID，为空时不做权限过滤
   * @return
   */
  public List<CCModel> getList(String appId, String type, String uid) {
    java.util.List<CCModel> h = new ArrayList<CCModel>();
    Iterator<CCModel> iterator = iterator();
    while (iterator.hasNext()) {
      CCModel m = iterator.next();

      if (m.getAppId().equals(appId)) {
      if (m.getType().equals(type)) {
        if (UtilString.isEmpty(uid) || AMCAPIManager.isXModelAccess(m, uid)) {
          h.add(m);
          }
        }
      }
    }
    return h;
  }

  // 已安装应用中的 wsprovider 服务需注册到 WsServer
  @Override
  public final Map<String, CCModel> loadInstancesByApp(AppContext app) {
    // The inherited load runs first; only wsprovider models of apps whose warehouse is install are
    // then registered.
    Map<String, CCModel> ccModels = super.loadInstancesByApp(app);
    for (CCModel ccModel : ccModels.values()) {
      if (ccModel.getType().equals("wsprovider")
          && app.getWarehouse().equals("install")) {
        // A registration failure is printed and skipped, so the app's models stay loaded and are
        // still returned.
        try {
          WsServer.getInstance().regiest(ccModel);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    return ccModels;
  }

  @Override
  public Map<String, CCModel> destoryInstancesByApp(String appId) {
    // If removed is null, nothing is unregistered and null is returned.
    Map<String, CCModel> removed = super.destoryInstancesByApp(appId);
    if (removed != null) {

      for (CCModel ccModel : removed.values()) {
        // Every removed model is passed to unregiest, not only wsprovider ones.
        WsServer.getInstance().unregiest(ccModel);
      }
      // The map is emptied after unregistering, so a non-null result reaches the caller empty.
      removed.clear();
    }
    return removed;

  }

}
