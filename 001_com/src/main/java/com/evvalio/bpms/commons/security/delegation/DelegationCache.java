/*
 * In-memory store of delegation models keyed by id, obtained from CacheManager by class. load
 * fills it with every row that DelegationDaoUtil.getList returns, and the DAO's write methods keep
 * it current through putModel and removeModel. The two list lookups scan every entry on each call.
 */
package com.evvalio.bpms.commons.security.delegation;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.security.delegation.model.DelegationModel;
import com.evvalio.bpms.commons.security.delegation.util.DelegationDaoUtil;
import com.evvalio.bpms.util.ConsolePrinter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DelegationCache extends Cache<String, DelegationModel> {
	public DelegationCache(CachePluginProfile configuration) {
		super(configuration);
	}

	public static void putModel(DelegationModel model) {
		// The key is the id that the DAO assigns before caching.
		getCache().put(model.getId(), model);
	}

	public static void removeModel(String id) {
		getCache().remove(id);
	}

	public static DelegationModel getModel(String id) {
		return getCache().get(id);
	}

	/**
	 * Exact match on the applicant; every cached model needs a non-null applicant or equals
	 * throws.
	 */
	public static List<DelegationModel> getListByApplicantUser(String userId) {
		List<DelegationModel> list = new ArrayList<DelegationModel>();
		Iterator<DelegationModel> it = getCache().iterator();
		while (it.hasNext()) {
			DelegationModel model = it.next();
			if (model.getApplicantUser().equals(userId)) {
				list.add(model);
			}
		}
		return list;
	}

	public static List<DelegationModel> getListByDelegateUser(String userId) {
		List<DelegationModel> list = new ArrayList<DelegationModel>();
		Iterator<DelegationModel> it = getCache().iterator();
		while (it.hasNext()) {
			DelegationModel model = it.next();
			// 被委托人为空格分隔的账户，账户后也可能紧跟"<"
			String matchStr = new StringBuilder(" ").append(model.getDelegateUser()).append(" ").toString();
			if (matchStr.indexOf(new StringBuilder(" ").append(userId).append(" ").toString()) > -1
					|| matchStr.indexOf(new StringBuilder(" ").append(userId).append("<").toString()) > -1) {
				list.add(model);
			}
		}
		return list;
	}

	@Override
	public void load() {
		String pmpt = "Cache\u52a0\u8f7d\u7528\u6237\u4efb\u52a1\u59d4\u6258\u7533\u8bf7\u5b9e\u4f8b";
		List<DelegationModel> _list = DelegationDaoUtil.getInstance().getList();
		
		if (_list != null) {
			for (DelegationModel model : _list) {
				getCache().put(model.getId(), model, false);
			}
		}
		// The console message reports 0 when the DAO returns null.
		pmpt = new StringBuilder(pmpt).append(" [").append(_list == null ? 0 : _list.size()).append("\u4e2a][\u6210\u529f]")
				.toString();
		ConsolePrinter.info(pmpt);

	}

	/**
	 * Looks the instance up in CacheManager on every call, so the static helpers always use the
	 * registered cache.
	 */
	public static DelegationCache getCache() {
		return CacheManager.getCache(DelegationCache.class);
	}

}
