/*
 * Holds team member records in memory keyed by member id, with a secondary index by team id used
 * to list, check or remove a team's members. The static accessors reach the instance through
 * getCache(), which picks either the design-version cache or this runtime cache according to
 * isDesignVersion(). Loading reads the whole member list from the DAO, and reload fills a fresh
 * instance before swapping it into CacheManager.
 */
package com.evvalio.bpms.org.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.org.cache.version.TeamMemberDesignCache;
import com.evvalio.bpms.org.dao.OrgDaoFactory;
import com.evvalio.bpms.org.model.TeamMemberModel;
import com.evvalio.bpms.org.model.impl.TeamMemberModelImpl;
import com.evvalio.bpms.util.ConsolePrinter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.IteratorUtils;

public class TeamMemberCache extends OrgCache<String, TeamMemberModel> {
	
	public TeamMemberCache(CachePluginProfile configuration) {
		super(configuration);
		// Every instance, including the copy built in doReload, needs this index registered, or
		// the getByIndex lookups by team id have nothing to search.
		registeIndex(TeamIndex.class, new TeamIndex());
	}

	public static void putModel(TeamMemberModel model) {
		getCache().put(model.getId(), model);
	}
	
	public static void removeModel(String id) {
		getCache().remove(id);
	}
	
	public static void removeModelByTeam(String teamId) {
		List<TeamMemberModel> list = new ArrayList<TeamMemberModel>();
		Iterator<TeamMemberModel> it = getCache().getByIndex(TeamIndex.class, teamId);
		// The matches are copied into a list first, so entries are removed only after the index
		// iteration has finished.
		list = IteratorUtils.toList(it);
		for (int i = 0; i < list.size(); i++) {
			TeamMemberModel model = list.get(i);
			getCache().remove(model.getId());
		}
	}
	
	public static TeamMemberModel getModel(String id) {
		return getCache().get(id);
	}
	
	public static Iterator<TeamMemberModel> getListOfMember(String teamId) {
		Iterator<TeamMemberModel> it = getCache().getByIndex(TeamIndex.class, teamId, new Comparator<TeamMemberModel>() {
			@Override
			public int compare(TeamMemberModel o1, TeamMemberModel o2) {
				// Sorts ascending by order index; for order indexes 2 and 5 this returns -3, so
				// the member with index 2 comes first.
				return o1.getOrderIndex() - o2.getOrderIndex();
			}
		});
		return it;
	}

	public static boolean isExistMemeber(String teamId, String userId) {
		Iterator<TeamMemberModel> members = getCache().getByIndex(TeamIndex.class, teamId);
		for (Iterator<TeamMemberModel> it = members; it.hasNext();) {
			TeamMemberModel teamMemberModel = it.next();
			// Returns on the first member whose user id matches; a team with no indexed members
			// gives false.
			if (teamMemberModel.getUserId().equals(userId)) {
				return true;
			}	
		}
		return false;
	}
	
	@Override
	protected void doReload() {
		// 创建一个缓存副本
		TeamMemberCache cache = new TeamMemberCache(getConfiguration());
		// 将数据加载到缓存副本
		load(cache);
		// 使用缓存副本替换当前活动缓存
		CacheManager.setCache(cache);
	}
	

	@Override
	protected void load() {
		load(this);
	}

	
	protected void load(Cache<String, TeamMemberModel> cache) {
		String message = "Cache加载团队对象实例";
		List<TeamMemberModelImpl> list = OrgDaoFactory.createTeamMember().getList();
		if (list != null) {
			// 加载到内存并创建索引
			for (TeamMemberModel model : list) {
				cache.put(model.getId(), model, false);
			}
		}
		// The count is reported as 0 when the DAO returns null.
		message = message + " [" + (list == null ? 0 : list.size()) + "个][成功]";
		ConsolePrinter.info(message);
	}

	public static TeamMemberCache getCache() {
		return getCache(isDesignVersion());
	}
	
	public static TeamMemberCache getCache(boolean isDesign) {
		return isDesign ? (TeamMemberCache) CacheManager.getCache(TeamMemberDesignCache.class):CacheManager.getCache(TeamMemberCache.class);
	}
}
