/*
 * Keeps team records keyed by id, with design and published instances chosen through getInstance
 * and the version check in OrgCache. The per-user listing methods scan teams in orderIndex order.
 * Visibility depends on team type, creator, closed state, membership from TeamMemberCache and
 * VISIT permission from AccessControlAPI. The parent filters and the public list build on those
 * results. Member lists come from TeamMemberCache joined to UserCache, and reload fills a new
 * instance from the DAO before registering it.
 */
package com.evvalio.bpms.org.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.security.ac.AccessControlAPI;
import com.evvalio.bpms.commons.security.ac.model.TeamACCM;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.org.cache.version.TeamDesignCache;
import com.evvalio.bpms.org.constant.TeamConst;
import com.evvalio.bpms.org.dao.OrgDaoFactory;
import com.evvalio.bpms.org.model.TeamMemberModel;
import com.evvalio.bpms.org.model.TeamModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONObject;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class TeamCache extends OrgCache<String, TeamModel> {

  public TeamCache(CachePluginProfile configuration) {
    super(configuration);

  }

  public static void putModel(TeamModel model) {
    // Writes into the instance for the current request's version; updateModel delegates here.
    getInstance().put(model.getId(), model);
  }

  public static void updateModel(TeamModel model) {
    putModel(model);
  }

  public static void removeModel(String id) {
    getInstance().remove(id);
  }

  /**
   * Ascending orderIndex with explicit comparisons; equal indexes compare as 0.
   */
  public static Comparator<TeamModel> SORT_ORDERINDEX = new Comparator<TeamModel>() {

    @Override
    public int compare(TeamModel o1, TeamModel o2) {
      if (o1.getOrderIndex() > o2.getOrderIndex()) {
        return 1;
      } else if (o1.getOrderIndex() < o2.getOrderIndex()) {
        return -1;
      }
      return 0;
    }

  };

  /********************************
   * 获取用户可见的讨论组
   *******************************/
  public static List<TeamModel> getListByUser(String userId) {
    List<TeamModel> teams = new ArrayList<TeamModel>();
    // Private teams are listed for their creator or for anyone holding VISIT permission, whether
    // or not the team is closed. Other teams are listed for their creator, or for a member only
    // while the team is open.
    Iterator<TeamModel> it = getInstance().iteratorSorted(SORT_ORDERINDEX);
    while (it.hasNext()) {
      TeamModel model = it.next();
      //权限模式
      if (model.getTeamType() == TeamConst.TEAM_TYPE_PRIVATE) {
        // The null check on the creator comes first, so a team without one falls through to the
        // permission check.
        if ((model.getCreateUser() != null && model.getCreateUser().equals(userId))
            || AccessControlAPI.getInstance().havingPermission(userId, TeamACCM.resourceType, model.getId(), TeamACCM.VISIT.getType(), true)) {
          teams.add(model);
        }
      } else {
        if (model.getCreateUser() != null && model.getCreateUser().equals(userId)) {
          teams.add(model);
        } else {
          if (!model.isClosed()) {
            if (TeamMemberCache.isExistMemeber(model.getId(), userId)) {
              teams.add(model);
            }
          }
        }
      }
    }
    return teams;
  }

  /**
   * 获取用户使用的私有讨论组
   * 
   * @param uid
   * @return List<TeamModel>
   */
  public static List<TeamModel> getListOfPrivate(String uid) {
    List<TeamModel> list = new ArrayList<TeamModel>();
    // Only private teams with a non-empty creator qualify. Super masters and system masters get
    // all of them; other users get only those they created or may visit.
    Iterator<TeamModel> it = getInstance().iteratorSorted(SORT_ORDERINDEX);
    if (it != null) {
      while (it.hasNext()) {
        TeamModel model = it.next();
        String createUser = model.getCreateUser();
        int teamType = model.getTeamType();
        // 1.只取私有的Team列表 2. 管理员和系统权限调取时不进行分组权限过滤，直接列出全部
        if (!UtilString.isEmpty(createUser) && teamType == TeamConst.TEAM_TYPE_PRIVATE) {
          //权限模式
          String modelId = model.getId();
          if (GradeSecurityUtil.isSuperMaster(uid) || GradeSecurityUtil.isSystemMaster(uid)) {
            list.add(model);
          } else if (createUser.equals(uid) || AccessControlAPI.getInstance().havingPermission(uid, TeamACCM.resourceType, modelId, TeamACCM.VISIT.getType(), true)) {
            list.add(model);
          }
        }
      }
    }
    return list;
  }

  /**
   * 根据父ID获取模型
   * 
   * @param uid
   * @param pid
   * @return
   */
  public static List<TeamModel> getTeamListByParentId(String uid, String pid) {
    List<TeamModel> list = new ArrayList<TeamModel>();
    // Filters the teams visible to uid according to getListByUser, so a child the user cannot see
    // is left out even when its parentId matches.
    List<TeamModel> hTeamList = getListByUser(uid);
    for (TeamModel teamModel : hTeamList) {
      if (teamModel.getParentId().equals(pid)) {
        list.add(teamModel);
      }
    }
    return list;
  }

  /**
   * 获取用户可使用的所有公共讨论组
   * 
   * @param uid
   * @return List<TeamModel>
   */
  public static List<TeamModel> getListOfPublic(String uid) {
    // The private list's ids go into a JSONObject used as a set, and any team in it is skipped
    // below before the public check.
    List<TeamModel> privateList = getListOfPrivate(uid);
    JSONObject privateJson = new JSONObject();
    for (TeamModel team : privateList) {
      privateJson.put(team.getId(), 1);
    }
    List<TeamModel> list = new ArrayList<TeamModel>();
    Iterator<TeamModel> it = getInstance().iteratorSorted(SORT_ORDERINDEX);
    if (it != null) {
      while (it.hasNext()) {
        TeamModel model = it.next();
        String createUser = model.getCreateUser();
        int teamType = model.getTeamType();
        // 只取公共的Team列表
        if (privateJson.containsKey(model.getId())) {
          continue;
        }
        // Keeps public teams with a non-empty creator; no permission check is applied here, so uid
        // affects the result only through the exclusion above.
        if (!UtilString.isEmpty(createUser) && teamType == TeamConst.TEAM_TYPE_PUBLIC) {
          list.add(model);
        }
      }
    }

    return list;
  }

  /**
   * 获取讨论组的成员用户列表
   * 
   * @param id
   * @return List<UserModel>
   */
  public static List<UserModel> getUserListOfTeam(String id) {
    List<UserModel> userListOfTeam = new ArrayList<UserModel>();
    // Members whose user id no longer resolves in UserCache are skipped; inserting at index size
    // appends, keeping the member iteration order.
    Iterator<TeamMemberModel> teamMemberList = TeamMemberCache.getListOfMember(id);
    Iterator<TeamMemberModel> it = teamMemberList;
    while (it.hasNext()) {
      TeamMemberModel model = it.next();
      UserModel um = UserCache.getModel(model.getUserId());
      if (um != null) {
        userListOfTeam.add(Integer.valueOf(userListOfTeam.size()), um);
      }
    }

    return userListOfTeam;
  }

  /**
   * 获取讨论组未注销成员的账户，以空格分隔
   * 
   * @param id
   * @return String
   */
  public static String getUserAddressOfTeam(String id) {
    // Closed users are left out and each UID is followed by a space, which is trimmed at the end.
    // Members a, b (closed) and c give "a c"; a team with no open members gives an empty string.
    StringBuffer sb = new StringBuffer();
    List<UserModel> userList = getUserListOfTeam(id);
    for (int i = 0; i < userList.size(); i++) {
      UserModel model = userList.get(new Integer(i));
      if (!model.isClosed()) {
        sb.append(model.getUID()).append(" ");
      }

    }
    return sb.toString().trim();
  }

  /**
   * 获取子讨论组
   * 
   * @param teamId
   * @param uid
   * @return
   */
  public static List<TeamModel> getSubTeam(String teamId, String uid) {
    // Same result as getTeamListByParentId with the arguments reversed: the children of teamId
    // among the teams uid can see.
    List<TeamModel> list = getListByUser(uid);
    List<TeamModel> teamList = new ArrayList<TeamModel>();
    for (TeamModel subTeam : list) {
      if (subTeam.getParentId().equals(teamId)) {
        teamList.add(subTeam);
      }
    }
    return teamList;
  }

  /********************************
   * 获取单个团队实例信息
   *******************************/
  public static TeamModel getModel(String id) {
    return getInstance().get(id);
  }

  @Override
  protected void doReload() {
    // The new instance is filled from the DAO before CacheManager.setCache registers it, as the
    // other organization caches do.
    TeamCache newCache = new TeamCache(getConfiguration());
    load(newCache);
    CacheManager.setCache(newCache);

  }

  @Override
  protected void load() {
    load(this);

  }

  @Override
  protected void load(Cache<String, TeamModel> cache) {

    String pmpt = "Cache加载团队对象实例";

    // A null DAO result loads nothing and is logged as 0.
    List<TeamModel> _list = OrgDaoFactory.createTeam().getInstance();
    if (_list != null) {
      for (TeamModel team : _list) {
        cache.put(team.getId(), team, false);
      }
    }
    pmpt += " [" + (_list == null ? 0 : _list.size()) + "个][成功]";
    ConsolePrinter.info(pmpt);

  }

  /**
   * 获取当前缓存对象
   * 
   * @return TeamCache
   */
  public static TeamCache getInstance() {
    return getInstance(isDesignVersion());
  }

  /**
   * 获取当前缓存对象
   * 
   * @return TeamCache
   */
  public static TeamCache getInstance(boolean isDesign) {
    // The design instance is fetched under TeamDesignCache and cast, so that class must be
    // assignable to TeamCache.
    return isDesign ? (TeamCache) CacheManager.getCache(TeamDesignCache.class) : CacheManager.getCache(TeamCache.class);
  }

  public static final Comparator<TeamModel> SORT_TEAMNAME = new Comparator<TeamModel>() {

    Collator cmp = Collator.getInstance(Locale.CHINA);

    @Override
    public int compare(TeamModel t1, TeamModel t2) {
      // Orders by team name under Chinese collation, reducing the collator's result to -1, 0 or 1.
      if (cmp.compare(t1.getName(), t2.getName()) > 0) {
        return 1;
      } else if (cmp.compare(t1.getName(), t2.getName()) < 0) {
        return -1;
      }
      return 0;
    }
  };
}
