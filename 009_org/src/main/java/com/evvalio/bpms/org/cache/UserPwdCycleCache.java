/*
 * Keeps password-change cycle records in memory keyed by record id, with an index that groups
 * records by user id. load fills the cache from the DAO's query list. The static helpers reach the
 * live instance through CacheManager. getCurrentPwds returns one user's records in the order
 * SORT_ORDERINDEX gives, newest lastDate first. removeAll destroys the entire cache and passes
 * true to notify the cluster.
 */
package com.evvalio.bpms.org.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.org.dao.OrgDaoFactory;
import com.evvalio.bpms.org.model.UserPwdCycleModel;
import com.evvalio.bpms.org.model.impl.UserPwdCycleImpl;
import com.evvalio.bpms.util.ConsolePrinter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.IteratorUtils;

public class UserPwdCycleCache extends Cache<String, UserPwdCycleModel> {

    public UserPwdCycleCache(CachePluginProfile cacheConfiguration) {
        super(cacheConfiguration);
        // The user-id index is registered before load runs, so getCurrentPwds can look records up
        // by user.
        this.registeIndex(UserPwdCycleIndex.class, new UserPwdCycleIndex());
    }

    @Override
    protected void load() {
        String pmpt = "Cache加载密码修改周期对象实例";
        List<UserPwdCycleImpl> h = OrgDaoFactory.createUserPwdCycle().query().list();
        if (h != null) {
            for (UserPwdCycleImpl model : h) {
                this.put(model.getId(), model, false);
            }
        }
        // A null query result is logged as 0 records loaded.
        pmpt += " [" + (h == null ? 0 : h.size()) + "个][成功]";
        ConsolePrinter.info(pmpt);
    }

    public static UserPwdCycleCache getInstance() {
        return CacheManager.getCache(UserPwdCycleCache.class);
    }

    /**
     * The argument serves as the cache key, the same key that putModel stores under
     * (model.getId()).
     */
    public static void removeModel(String uid) {
        getCache().remove(uid);
    }

    public static void putModel(UserPwdCycleModel model) {
        getInstance().put(model.getId(), model);
    }

    public static UserPwdCycleCache getCache() {
        return CacheManager.getCache(UserPwdCycleCache.class);
    }

    public static  Iterator<UserPwdCycleModel> getListOfUserPwdCycle() {
        return UserPwdCycleCache.getCache().iterator();
    }
    
    /**
     * Sorts by lastDate, newest first. With times t1 earlier than t2, compare(t1, t2) returns 1,
     * so t2 comes first. A null lastDate on either side compares as 0.
     */
    public static final Comparator<UserPwdCycleModel> SORT_ORDERINDEX = new Comparator<UserPwdCycleModel>() {
        public int compare(UserPwdCycleModel o1, UserPwdCycleModel o2) {
           if(o1.getLastDate()==null||o2.getLastDate()==null){
               return 0;
           }
           if (o1.getLastDate().before(o2.getLastDate())) {
               return 1;
           }
           return -1;
        }
    };
    
    
    public static List<UserPwdCycleModel> getCurrentPwds(String userId){
    	 List<UserPwdCycleModel> list = new ArrayList<UserPwdCycleModel>();
    	 // The index returns only this user's records, already ordered by SORT_ORDERINDEX.
    	 // IteratorUtils.toList then copies them into a new list, which replaces the one created
    	 // above.
    	 Iterator<UserPwdCycleModel> it = getCache().getByIndex(UserPwdCycleIndex.class, userId,SORT_ORDERINDEX);
    	 list=IteratorUtils.toList(it);
    	 return list;
    }

    @Override
    public void destroy(boolean notifyCluster) {
        super.destroy(notifyCluster);
    }
    
    public static void removeAll(){
        // destroy(true) clears the whole cache, not a single user's entries.
        UserPwdCycleCache.getCache().destroy(true);
    }
}
