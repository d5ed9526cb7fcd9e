/*
 * Stores IAEModel entries by id in the shared cache registered under this class name and answers
 * list queries over them. Each query walks the whole cache by start time, newest first, and keeps
 * entries that match a user or object id and a completion flag. Entries whose order is "stop" are
 * left out of every query, whether complete or not.
 */
package com.evvalio.bpms.commons.cache.iae;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.cache.iae.model.IAEModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class IAECache extends Cache<String, IAEModel> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Looks the cache up in CacheManager on every call instead of holding a reference, and casts
     * it, so the registration must be an IAECache.
     */
    public static IAECache getCache() {
        return (IAECache) CacheManager.getCache(IAECache.class.getName());
    }

    public IAECache(CachePluginProfile configuration) {
        super(configuration);
    }

    @Override
    public void load() {
    }

    /**
     * 按缓存key写入值
     */
    public static void putValue(String id, IAEModel model) {
        getCache().put(id, model);
    }

    public static IAEModel getValue(String id) {
        return getCache().get(id);
    }

    public static void removeValue(String id) {
        getCache().remove(id);
    }

    /**
     * Returns the completed, non-stopped entries of one user, newest first, or an empty list if
     * none match; a null userId throws NullPointerException at the first entry, since equals is
     * called on it.
     */
    public static List<IAEModel> getCompletedModelsByUser(String userId) {
        Iterator<IAEModel> it = getCache().iteratorSorted(new Comparator<IAEModel>() {
            @Override
            public int compare(IAEModel o1, IAEModel o2) {
                // Reversed arguments give descending order: a task started at 11:00 sorts before
                // one started at 10:00.
                return o2.getStartTime().compareTo(o1.getStartTime());
            }

        });
        List<IAEModel> li = new ArrayList<IAEModel>();
        while (it.hasNext()) {
            IAEModel iae = it.next();
            if (userId.equals(iae.getUserId()) && iae.isComplete() && !iae.getOrder().equals("stop")) {
                li.add(iae);
            }
        }
        return li;
    }

    /**
     * Same as the user query, but matched on object id.
     */
    public static List<IAEModel> getCompletedModelsByObjId(String objId) {
        Iterator<IAEModel> it = getCache().iteratorSorted(new Comparator<IAEModel>() {
            @Override
            public int compare(IAEModel o1, IAEModel o2) {
                return o2.getStartTime().compareTo(o1.getStartTime());
            }

        });
        List<IAEModel> li = new ArrayList<IAEModel>();
        while (it.hasNext()) {
            IAEModel iae = it.next();
            if (objId.equals(iae.getObjectId()) && iae.isComplete() && !iae.getOrder().equals("stop")) {
                li.add(iae);
            }
        }
        return li;
    }

    /**
     * Mirror of the completed query for the user: keeps entries whose complete flag is still
     * false, such as tasks still running.
     */
    public static List<IAEModel> getUnFinishedModelsByUser(String userId) {
        Iterator<IAEModel> it = getCache().iteratorSorted(new Comparator<IAEModel>() {
            @Override
            public int compare(IAEModel o1, IAEModel o2) {
                return o2.getStartTime().compareTo(o1.getStartTime());
            }

        });
        List<IAEModel> li = new ArrayList<IAEModel>();
        while (it.hasNext()) {
            IAEModel iae = it.next();
            if (userId.equals(iae.getUserId()) && !iae.isComplete() && !iae.getOrder().equals("stop")) {
                li.add(iae);
            }
        }
        return li;
    }

    public static List<IAEModel> getUnFinishedModelsByObjId(String objId) {
        Iterator<IAEModel> it = getCache().iteratorSorted(new Comparator<IAEModel>() {
            @Override
            public int compare(IAEModel o1, IAEModel o2) {
                return o2.getStartTime().compareTo(o1.getStartTime());
            }

        });
        List<IAEModel> li = new ArrayList<IAEModel>();
        while (it.hasNext()) {
            IAEModel iae = it.next();
            if (objId.equals(iae.getObjectId()) && !iae.isComplete() && !iae.getOrder().equals("stop")) {
                li.add(iae);
            }
        }
        return li;
    }
}
