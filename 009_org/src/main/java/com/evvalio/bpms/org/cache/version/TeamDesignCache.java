/*
 * Holds the design version of team models, loaded only when the ORGDESIGNTEAM table exists.
 * doReload fills a new instance and registers it with CacheManager only after loading succeeds,
 * and data access errors are logged and rethrown. The static accessor is named getInstance rather
 * than getCache, and putModel, updateModel and removeModel all go through it.
 */
package com.evvalio.bpms.org.cache.version;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.org.cache.TeamCache;
import com.evvalio.bpms.org.dao.OrgDaoFactory;
import com.evvalio.bpms.org.dao.Team;
import com.evvalio.bpms.org.model.TeamModel;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.exception.AWSDataAccessException;

import java.util.List;

/**
 * 设计版本团队对象
 */
public class TeamDesignCache extends TeamCache {

	public TeamDesignCache(CachePluginProfile configuration) {
		super(configuration);
	}

	@Override
    protected void doReload() {
		TeamDesignCache t = new TeamDesignCache(getConfiguration());
		load(t);
		CacheManager.setCache(t);
	}

	@Override
    protected void load() {
		load(this);
	}

	@Override
    protected void load(Cache<String, TeamModel> target) {
		String pmpt = "Cache加载团队对象实例（Design）";
		try {
			if (BOUtil.hasTables("ORGDESIGNTEAM")) {
				Team orgDao = OrgDaoFactory.createDesignTeam();
				List<TeamModel> teamList = orgDao.getInstance();
				if (teamList != null) {
					for (TeamModel team : teamList) {
						target.put(team.getId(), team, false);
					}
				}
				pmpt = pmpt + " [" + (teamList == null ? 0 : teamList.size()) + "个][成功]";
			} else {
				pmpt = pmpt + " [未创建设计版本]";
			}
		} catch (AWSDataAccessException e) {
			ConsolePrinter.info(pmpt + "[设计版本未加载成功]");
			throw e;
		}
		ConsolePrinter.info(pmpt);
	}

	public static void putModel(TeamModel model) {
		getInstance().put(model.getId(), model);
	}

	public static void updateModel(TeamModel model) {
		putModel(model);
	}

	public static void removeModel(String id) {
		getInstance().remove(id);
	}

	/**
	 * Returns whatever instance CacheManager currently holds for this class, so after a reload the
	 * helpers act on the new instance.
	 */
	public static TeamCache getInstance() {
		return (TeamCache) CacheManager.getCache(TeamDesignCache.class);
	}
}
