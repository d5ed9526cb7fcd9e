/*
 * Persists navigation function entries in the SYS_NAV_FUNCTION table and keeps
 * NavigationFunctionCache in step with each write. Inserts and updates build parameter maps keyed
 * by column name and run them through DBSql. Deletes go through the inherited delete, then drop
 * the cache entry and the permission rows for that ID. Order indexes for new or moved entries come
 * from the cache rather than the table, so the cache must already hold a directory's entries for
 * numbering to continue after the highest one. Full lists are read from the database, while link
 * lookups and max-index searches scan the cache.
 */
package com.evvalio.bpms.commons.portal.navigation.dao;

import com.evvalio.bpms.cc.TongESB;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationFunctionCache;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationFunctionModel;
import com.evvalio.bpms.commons.portal.navigation.model.impl.NavigationFunctionModelImpl;
import com.evvalio.bpms.commons.security.basic.dao.PermissionDaoFactory;
import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.Quota;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.sdk.local.SDK;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Data access for function rows keyed by ID; the entity name and row mapper below tell the
 * inherited query and delete helpers which table and mapping to use.
 */
public class NavigationFunction extends DaoObject<NavigationFunctionModelImpl> {

    @Override
    public int insert(NavigationFunctionModelImpl obj) {
        // A null or empty ID is replaced by a generated object ID, so callers may insert without
        // assigning one; the ID set here is also the one that gets cached.
        if (obj.getId() == null || "".equals(obj.getId())) {
            obj.setId(UUIDGener.getObjectId());
        }
        // An order index of 0 means unset, and the entry goes after the current highest in its
        // directory: cached indexes 1, 3 and 7 give 8, and an empty directory gives 1.
        if (obj.getOrderIndex() == 0) {
            obj.setOrderIndex(getMaxIndex(obj.getDirectoryId()));
        }
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("ID", obj.getId());
        paramsMap.put("DIRECTORYID", obj.getDirectoryId());
        paramsMap.put("FUNCTIONNAME", obj.getFunctionName());
        paramsMap.put("ORDERINDEX", obj.getOrderIndex());
        paramsMap.put("LINKURL", obj.getLinkUrl());
        paramsMap.put("LINKTARGET", obj.getLinkTarget());
        paramsMap.put("ICON16", obj.getIcon16());
        paramsMap.put("ICON64", obj.getIcon64());
        paramsMap.put("ICON96", obj.getIcon96());
        paramsMap.put("NAVDESC", obj.getNavDesc());
        paramsMap.put("APPID", obj.getAppId());
        // The flag is stored as 1 or 0, which the mapper reads back with getBoolean.
        paramsMap.put("ISACTIVITY", obj.isActivity() ? 1 : 0);
        paramsMap.put("EXT1", obj.getExt1());
        paramsMap.put("EXT2", obj.getExt2());
        paramsMap.put("NOTIFIER",obj.getNotifier());
        // Both dates come from separate clock reads taken at insert time, so they can differ by a
        // millisecond.
        paramsMap.put("CREATEDATE", new Timestamp(System.currentTimeMillis()));
        paramsMap.put("UPDATEDATE", new Timestamp(System.currentTimeMillis()));
        int r = DBSql.update(DBSql.getInsertStatement(entityName(), paramsMap), paramsMap);
        // The cache receives the caller's object as modified above, not a re-read row, so the two
        // dates put in the map are not set on the cached copy. A thrown database error skips this
        // step and leaves the cache untouched.
        NavigationFunctionCache.putModel(obj);
        return r;
    }

    @Override
    public int update(NavigationFunctionModelImpl model) {
        // The cached copy, not the database row, supplies the old directory that the new one is
        // compared with.
        NavigationFunctionModel oldModel = NavigationFunctionCache.getModel(model.getId());
        // Moving an entry to another directory discards its order index and places it after the
        // last entry there, as insert does. Staying in the same directory keeps the caller's
        // index.
        if (!model.getDirectoryId().equals(oldModel.getDirectoryId())){
            model.setOrderIndex(getMaxIndex(model.getDirectoryId()));
        }
        // Every column except ID and CREATEDATE is overwritten, so any field left null on the
        // model becomes null in the table.
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ").append(entityName()).append(" SET ");
        sql.append("DIRECTORYID").append("=:").append("DIRECTORYID").append(",");
        sql.append("FUNCTIONNAME").append("=:").append("FUNCTIONNAME").append(",");
        sql.append("ORDERINDEX").append("=:").append("ORDERINDEX").append(",");
        sql.append("LINKURL").append("=:").append("LINKURL").append(",");
        sql.append("LINKTARGET").append("=:").append("LINKTARGET").append(",");
        sql.append("ICON16").append("=:").append("ICON16").append(",");
        sql.append("ICON64").append("=:").append("ICON64").append(",");
        sql.append("ICON96").append("=:").append("ICON96").append(",");
        sql.append("NAVDESC").append("=:").append("NAVDESC").append(",");
        sql.append("APPID").append("=:").append("APPID").append(",");
        sql.append("ISACTIVITY").append("=:").append("ISACTIVITY").append(",");
        sql.append("EXT1").append("=:").append("EXT1").append(",");
        sql.append("EXT2").append("=:").append("EXT2").append(",");
        sql.append("UPDATEDATE").append("=:").append("UPDATEDATE").append(",");
        sql.append("NOTIFIER").append("=:").append("NOTIFIER");
        sql.append(" WHERE ");
        sql.append("ID").append("=:").append("ID");
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("ID", model.getId());
        paramsMap.put("DIRECTORYID", model.getDirectoryId());
        paramsMap.put("FUNCTIONNAME", model.getFunctionName());
        paramsMap.put("ORDERINDEX", model.getOrderIndex());
        paramsMap.put("LINKURL", model.getLinkUrl());
        paramsMap.put("LINKTARGET", model.getLinkTarget());
        paramsMap.put("ICON16", model.getIcon16());
        paramsMap.put("ICON64", model.getIcon64());
        paramsMap.put("ICON96", model.getIcon96());
        paramsMap.put("NAVDESC", model.getNavDesc());
        paramsMap.put("APPID", model.getAppId());
        paramsMap.put("ISACTIVITY", model.isActivity() ? 1 : 0);
        paramsMap.put("EXT1", model.getExt1());
        paramsMap.put("EXT2", model.getExt2());
        paramsMap.put("UPDATEDATE", new Timestamp(System.currentTimeMillis()));
        paramsMap.put("NOTIFIER", model.getNotifier());


        int r;
        // The finally block re-reads the row and refreshes the cache even when the update throws,
        // so the cache matches what the table holds.
        try {
            r = DBSql.update(sql.toString(), paramsMap);
        } finally {
            NavigationFunctionCache.updateModel(getModel(model.getId()));
        }
        return r;
    }


    @Override
    public int delete(Object oid) {
        String id = (String) oid;
        // The row is removed first, then the cache entry, then the permission rows for that
        // resource ID. A thrown database error here stops the later cleanup.
        int r = super.delete(id);
        NavigationFunctionCache.removeModel(id);
        PermissionDaoFactory.createPermissionList().removeByResource(id);
        return r;
    }

    /**
     * Deletes each function the cache lists for the directory, one at a time through delete, so
     * each one also loses its cache entry and permissions. It collects their IDs, separated by
     * spaces, for the audit text. A null list deletes nothing.
     */
    public void removeByDirectory(String directoryId){
        List<NavigationFunctionModel> functions = NavigationFunctionCache.getListOfDirectory(directoryId);
        StringBuilder ids = new StringBuilder();
        if (functions != null){
            for (NavigationFunctionModel nf : functions){
                ids.append(nf.getId()).append(" ");
                delete(nf.getId());
            }
        }
        // The audit entry is written only when both a request context and a user context exist,
        // and it is written even when no function was deleted.
        if (DispatcherRequest.getContext() != null && DispatcherRequest.getUserContext() != null){
            SDK.getLogAPI().audit("SYSTEM", "nav", DispatcherRequest.getUserContext().getUID(), "delete",directoryId,
                    "客体为目录ID，通过导航菜单的目录删除了功能菜单："+ids.toString(),DispatcherRequest.getContext().getIp(), Level.INFO);
        }
    }

    /**
     * Removes in one statement every function whose link URL contains the CLIENT_DW_PORTAL marker
     * followed later by the group ID; for example, group g1 gives the pattern
     * %CLIENT_DW_PORTAL%g1%. The audit entry is written before the delete, under the same context
     * check as removeByDirectory.
     */
    public void removeProcessDataWindow(String processGroupId){
        if (DispatcherRequest.getContext() != null && DispatcherRequest.getUserContext() != null){
            SDK.getLogAPI().audit("SYSTEM", "nav", DispatcherRequest.getUserContext().getUID(), "delete",processGroupId,
                    "删除了流程组对应的DW菜单",DispatcherRequest.getContext().getIp(), Level.INFO);
        }
        // This statement bypasses delete, so no permission rows are removed for the matched
        // entries.
        String sql = "DELETE FROM SYS_NAV_FUNCTION where LINKURL like :LINKURL";
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("LINKURL", new StringBuilder("%CLIENT_DW_PORTAL%").append(processGroupId).append("%").toString());
        int r = DBSql.update(sql, paramsMap);
        // The deleted IDs are not known here, so the whole cache is reloaded instead of having
        // entries removed one by one. Nothing is reloaded when no row matched.
        if (r > 0){
            NavigationFunctionCache.getCache().reload();
        }
    }


    public NavigationFunctionModel getModel(String id) {
        return queryById(id);
    }

    /**
     * Loads all rows from the database and filters them by link URL. A link with the connection
     * center console command found past its first character is dropped unless the CC service is
     * on. A link with the DI console command is kept only when the XBus service is on and TongESB
     * is not active. For example, with XBus off, a link holding cmd=CONSOLE_I_DI_MAIN_OPEN is
     * dropped.
     */
    public List<NavigationFunctionModel> getModelList() {
        List<NavigationFunctionModelImpl> list = query().list();
        return list.stream().filter(model -> {
            if (!Quota.isCCService() && model.getLinkUrl().indexOf("cmd=CONSOLE_I_CC_CONNECTIONCENTER_MAIN") > 0) {
                return false;
            }
            if (Quota.isXBusService() && !TongESB.isActive()) {
                return true;
            } else if (model.getLinkUrl().indexOf("cmd=CONSOLE_I_DI_MAIN_OPEN") > 0) {
                return false;
            } else {
                return true;
            }
        }).collect(Collectors.toList());

    }

    /**
     * Scans the cached functions, not the table, for the highest order index in the given
     * directory and returns one more, or 1 when the directory has no entries.
     */
    private int getMaxIndex(String directoryId) {
        Stream<NavigationFunctionModel> stream = NavigationFunctionCache.getCache().stream();
        Optional<Integer> maxOrderIndex = stream.filter(model -> directoryId.equals(model.getDirectoryId()))
                .map(NavigationFunctionModel::getOrderIndex).max(Integer::compareTo);
        return maxOrderIndex.map(i->i+1).orElse(1);
    }

    @Override
    public String entityName() {
        return "SYS_NAV_FUNCTION";
    }

    @Override
    public RowMapper<NavigationFunctionModelImpl> rowMapper() {
        return new NavigationFunctionModelMapper();
    }

    /**
     * Matches substrings against the cached link URLs, so an empty argument matches every cached
     * entry.
     */
    public List<NavigationFunctionModel> getFunModelByLinkUrl(String linkUrl) {
        Stream<NavigationFunctionModel> stream = NavigationFunctionCache.getCache().stream();
        return stream.filter(functionModel -> functionModel.getLinkUrl().contains(linkUrl)).collect(Collectors.toList());
    }

}
