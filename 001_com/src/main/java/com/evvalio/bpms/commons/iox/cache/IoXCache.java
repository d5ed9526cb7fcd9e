/*
 * Keeps IoXModel rules in memory, keyed by model id. load fills the cache from IoXDao. The static
 * helpers reach that same instance through getCache, which asks CacheManager for the registered
 * IoXCache.
 */
package com.evvalio.bpms.commons.iox.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.iox.dao.IoXDao;
import com.evvalio.bpms.commons.iox.model.IoXModel;
import com.evvalio.bpms.util.ConsolePrinter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public final class IoXCache extends Cache<String, IoXModel>{
	
	public IoXCache(CachePluginProfile profile) {
		super(profile);
	}

	/**
	 * Filters all cached models by advance type and sorts them; a null argument matches nothing
	 * and gives an empty list.
	 */
	public static List<IoXModel> getListOfType(String advanceType){
		List<IoXModel> list = new ArrayList<IoXModel>();
		Iterator<IoXModel> it = getCache().iterator();
		while(it.hasNext()){
			IoXModel iox = it.next();
			if(iox.getAdvanceType().equals(advanceType)){
				list.add(iox);
			}
		}
		// Sorts in ascending orderIndex order, e.g. indexes 3 and 1 compare as 2, so 1 comes
		// first.
		Collections.sort(list,new Comparator<IoXModel>() {

			@Override
			public int compare(IoXModel o1, IoXModel o2) {
				return o1.getOrderIndex() - o2.getOrderIndex();
			}
		});
		return list;
	}
	
	public static void putModel(IoXModel model){
		getCache().put(model.getId(), model,true);
	}
	
	public static IoXModel getModel(String id){
		return getCache().get(id);
	}

	public static void removeById(String id){
		getCache().remove(id);
	}

	@Override
	public void load() {
		List<IoXModel> list = new IoXDao().query().list();
		for (Iterator<IoXModel> it = list.iterator(); it.hasNext();) {
			IoXModel model = it.next();
			// Calls put on this instance directly, passing false, unlike putModel, which passes
			// true.
			put(model.getId(), model,false);
		}
		ConsolePrinter.info("Cache加载IoX规则 ["+list.size()+"个]"+"[成功]");
	}
	
	public static IoXCache getCache(){
		return CacheManager.getCache(IoXCache.class);
	}

}
