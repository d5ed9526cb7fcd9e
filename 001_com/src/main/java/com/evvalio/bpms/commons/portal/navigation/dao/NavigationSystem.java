/*
 * Persists top-level navigation systems in SYS_NAV_SYSTEM and keeps NavigationSystemCache in step
 * with each write. Writes use column-keyed parameter maps run through DBSql, as in the function
 * DAO. Deleting a system also removes its permission rows and, through the directory DAO, its
 * directories, before dropping the cache entry. One fixed system ID is pinned to order index 9999
 * on update and left out when the next order index is computed, so it stays last without pushing
 * new systems after it.
 */
package com.evvalio.bpms.commons.portal.navigation.dao;

import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationSystemCache;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationSystemModel;
import com.evvalio.bpms.commons.portal.navigation.model.impl.NavigationSystemModelImpl;
import com.evvalio.bpms.commons.security.basic.dao.PermissionDaoFactory;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public class NavigationSystem extends DaoObject<NavigationSystemModelImpl> {

    @Override
    public int insert(NavigationSystemModelImpl obj) {
        if (obj.getId() == null || obj.getId().equals("")) {
            obj.setId(UUIDGener.getObjectId());
        }
        // Order index 0 means unset, and the new system goes after the highest cached index:
        // cached indexes 2, 5 and the pinned 9999 give 6.
        if (obj.getOrderIndex() == 0) {
            obj.setOrderIndex(getMaxIndex());
        }
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("ID", obj.getId());
        paramsMap.put("SYSTEMNAME", obj.getSystemName());
        paramsMap.put("ORDERINDEX", obj.getOrderIndex());
        paramsMap.put("LINKURL", obj.getLinkUrl());
        paramsMap.put("LINKTARGET", obj.getLinkTarget());
        paramsMap.put("ICON16", obj.getIcon16());
        paramsMap.put("ICON64", obj.getIcon64());
        paramsMap.put("ICON96", obj.getIcon96());
        paramsMap.put("NAVDESC", obj.getNavDesc());
        paramsMap.put("APPID", obj.getAppId());
        paramsMap.put("ISHIDDEN", obj.isHidden() ? 1 : 0);
        paramsMap.put("ISACTIVITY", obj.isActivity() ? 1 : 0);
        paramsMap.put("PORTALLAYOUT", obj.getPortalLayout());
        paramsMap.put("PORTALLOCKED", obj.getPortalLocked());
        paramsMap.put("NOTIFIER",obj.getNotifier());
        paramsMap.put("CREATEDATE", new Timestamp(System.currentTimeMillis()));
        paramsMap.put("UPDATEDATE", new Timestamp(System.currentTimeMillis()));
        int r = DBSql.update(DBSql.getInsertStatement(entityName(), paramsMap), paramsMap);
        // Unlike the function DAO, this caches the row re-read from the database, so the cached
        // copy carries the stored dates.
        NavigationSystemCache.putModel(getModel(obj.getId()));
        return r;
    }

    @Override
    public int update(NavigationSystemModelImpl model) {
        // Every column except ID and CREATEDATE is overwritten, so fields left null on the model
        // become null in the table.
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ").append(entityName()).append(" SET ");
        sql.append("SYSTEMNAME").append("=:").append("SYSTEMNAME").append(",");
        sql.append("ORDERINDEX").append("=:").append("ORDERINDEX").append(",");
        sql.append("LINKURL").append("=:").append("LINKURL").append(",");
        sql.append("LINKTARGET").append("=:").append("LINKTARGET").append(",");
        sql.append("ICON16").append("=:").append("ICON16").append(",");
        sql.append("ICON64").append("=:").append("ICON64").append(",");
        sql.append("ICON96").append("=:").append("ICON96").append(",");
        sql.append("NAVDESC").append("=:").append("NAVDESC").append(",");
        sql.append("APPID").append("=:").append("APPID").append(",");
        sql.append("ISHIDDEN").append("=:").append("ISHIDDEN").append(",");
        sql.append("ISACTIVITY").append("=:").append("ISACTIVITY").append(",");
        sql.append("PORTALLAYOUT").append("=:").append("PORTALLAYOUT").append(",");
        sql.append("PORTALLOCKED").append("=:").append("PORTALLOCKED").append(",");
        sql.append("UPDATEDATE").append("=:").append("UPDATEDATE").append(",");
        sql.append("NOTIFIER").append("=:").append("NOTIFIER");
        sql.append(" WHERE ");
        sql.append("ID").append("=:").append("ID");
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("ID", model.getId());
        paramsMap.put("SYSTEMNAME", model.getSystemName());
        paramsMap.put("ORDERINDEX", model.getOrderIndex());
        paramsMap.put("LINKURL", model.getLinkUrl());
        paramsMap.put("LINKTARGET", model.getLinkTarget());
        paramsMap.put("ICON16", model.getIcon16());
        paramsMap.put("ICON64", model.getIcon64());
        paramsMap.put("ICON96", model.getIcon96());
        paramsMap.put("NAVDESC", model.getNavDesc());
        paramsMap.put("APPID", model.getAppId());
        paramsMap.put("ISHIDDEN", model.isHidden() ? 1 : 0);
        paramsMap.put("ISACTIVITY", model.isActivity() ? 1 : 0);
        paramsMap.put("PORTALLAYOUT", model.getPortalLayout());
        paramsMap.put("PORTALLOCKED", model.getPortalLocked());
        paramsMap.put("UPDATEDATE", new Timestamp(System.currentTimeMillis()));
        paramsMap.put("NOTIFIER", model.getNotifier());

        // The pinned system always gets order index 9999. This overrides the caller's value both
        // in the parameters and on the model itself.
        if ("obj_007801f265cbfd38310eb1acdd53dc02".equals(model.getId())) {
            model.setOrderIndex(9999);
            paramsMap.put("ORDERINDEX", model.getOrderIndex());
        }
        int r;
        // The finally block re-reads the row and refreshes the cache even when the update throws.
        try {
            r = DBSql.update(sql.toString(), paramsMap);
        } finally {
            NavigationSystemCache.updateModel(getModel(model.getId()));
        }
        return r;
    }


    @Override
    public int delete(Object oid) {
        String id = (String) oid;
        // The steps run in order: the row, then permission rows, then the directories under this
        // system, then the cache entry. An exception at any step skips the later ones.
        int r = super.delete(id);
        PermissionDaoFactory.createPermissionList().removeByResource(id);
        NavigationDaoFactory.createNavigationDirectory().removeBySystem(id);
        NavigationSystemCache.removeModel(id);
        return r;
    }


    public NavigationSystemModel getModel(String id) {
        return queryById(id);
    }

    /**
     * Reads every row straight from the database, with no filtering and no use of the cache.
     */
    public List<NavigationSystemModelImpl> getModelList() {
        return query().list();
    }

    /**
     * Leaving out the pinned ID keeps its 9999 from counting; otherwise every new system would get
     * 10000.
     */
    private int getMaxIndex() {
        Stream<NavigationSystemModel> stream = NavigationSystemCache.getCache().stream();
        Optional<Integer> maxOrderIndex = stream.filter(model -> !"obj_007801f265cbfd38310eb1acdd53dc02".equals(model.getId()))
                .map(NavigationSystemModel::getOrderIndex)
                .max(Integer::compareTo);
        return maxOrderIndex.map(i -> i + 1).orElse(1);
    }

    @Override
    public String entityName() {
        return "SYS_NAV_SYSTEM";
    }

    @Override
    public RowMapper<NavigationSystemModelImpl> rowMapper() {
        return new NavigationSystemModelMapper();
    }

}
