/*
 * Persists navigation directories to the SYS_NAV_DIRECTORY table and keeps
 * NavigationDirectoryCache in step after each write. Ordering decisions read the cache rather than
 * the database, so the cache must already be loaded. Deleting a directory also removes its
 * permissions and its navigation functions. Removing a system deletes each of its directories one
 * by one through the same path.
 */
package com.evvalio.bpms.commons.portal.navigation.dao;

import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationDirectoryCache;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationDirectoryModel;
import com.evvalio.bpms.commons.portal.navigation.model.impl.NavigationDirectoryModelImpl;
import com.evvalio.bpms.commons.security.basic.dao.PermissionDaoFactory;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * 菜单目录导航
 */
public class NavigationDirectory extends DaoObject<NavigationDirectoryModelImpl> {

    /**
     * Fills in a generated id when none is set, and treats an order index of 0 as a request to
     * append after the system's current last directory; both creation and update timestamps get
     * the current time.
     */
    @Override
    public int insert(NavigationDirectoryModelImpl model) {
        if (model.getId() == null || "".equals(model.getId())) {
            model.setId(UUIDGener.getObjectId());
        }
        if (model.getOrderIndex() == 0) {
			model.setOrderIndex(getMaxIndex(model.getSystemId()));
        }
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("ID", model.getId());
        paramsMap.put("SYSTEMID", model.getSystemId());
        paramsMap.put("DIRECTORYNAME", model.getDirectoryName());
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
        paramsMap.put("NOTIFIER", model.getNotifier());
        paramsMap.put("CREATEDATE", new Timestamp(System.currentTimeMillis()));
        paramsMap.put("UPDATEDATE", new Timestamp(System.currentTimeMillis()));
        // The cache is updated only after the insert statement returns, with the model as passed
        // in.
        int r = DBSql.update(DBSql.getInsertStatement(this.entityName(), paramsMap), paramsMap);
        NavigationDirectoryCache.putModel(model);
        return r;
    }

    /**
     * Looks up the previous version in the cache to see whether the directory moved to another
     * system; if so, it goes to the end of the new system. The cache still holds the old system id
     * at this point, so the moved directory is not counted in the new system's maximum.
     */
    @Override
    public int update(NavigationDirectoryModelImpl model) {
        // 修改将所属系统，则将其顺序号置为当前系统的最大一个顺序号
		NavigationDirectoryModel oldModel = NavigationDirectoryCache.getModel(model.getId());
		if (!model.getSystemId().equals(oldModel.getSystemId())) {
			model.setOrderIndex(getMaxIndex(model.getSystemId()));
		}
        // CREATEDATE is left out of the SET list, so the creation time stored at insert is kept.
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ").append(this.entityName()).append(" SET ");
        sql.append("SYSTEMID").append("=:").append("SYSTEMID").append(",");
        sql.append("DIRECTORYNAME").append("=:").append("DIRECTORYNAME").append(",");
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
        sql.append(" WHERE ").append("ID").append("=:").append("ID");
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("ID", model.getId());
        paramsMap.put("SYSTEMID", model.getSystemId());
        paramsMap.put("DIRECTORYNAME", model.getDirectoryName());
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
        // The finally block reloads the row from the database and puts it in the cache, so the
        // cache mirrors what is stored even when the update statement throws.
        try {
            r = DBSql.update(sql.toString(), paramsMap);
        } finally {
            NavigationDirectoryCache.updateModel(this.getModel(model.getId()));
        }
        return r;
    }

    /**
     * Removes the row, drops it from the cache, then deletes permissions tied to this directory as
     * a resource and every function under it.
     */
    @Override
    public int delete(Object oid) {
        String id = (String) oid;
        int r = super.delete(id);
        NavigationDirectoryCache.removeModel(id);
        // 删除目录关联的角色和功能
        PermissionDaoFactory.createPermissionList().removeByResource(id);
        NavigationDaoFactory.createNavigationFunction().removeByDirectory(id);
        return r;
    }

    /**
     * Takes the directory list from the cache index, so directories missing from the cache are not
     * deleted; each delete cascades as above.
     */
    public void removeBySystem(String systemId) {
        List<NavigationDirectoryModel> list = NavigationDirectoryCache.getListOfSystem(systemId);
        for (NavigationDirectoryModel model : list) {
            this.delete(model.getId());
        }
    }

    public NavigationDirectoryModel getModel(String id) {
        return this.queryById(id);
    }

    public List<NavigationDirectoryModelImpl> getModelList() {
        return this.query().list();
    }

    @Override
    public String entityName() {
        return "SYS_NAV_DIRECTORY";
    }

    @Override
    public RowMapper<NavigationDirectoryModelImpl> rowMapper() {
        return new NavigationDirectoryModelMapper();
    }
    
    /**
     * Returns one more than the highest order index among cached directories of the system, or 1
     * if it has none; e.g. indexes 3 and 7 give 8. systemId must not be null, since equals is
     * called on it.
     */
    private int getMaxIndex(String systemId) {
    	Stream<NavigationDirectoryModel> stream = NavigationDirectoryCache.getCache().stream();
		Optional<Integer> maxOrderIndex = stream.filter(model -> systemId.equals(model.getSystemId()))
				.map(NavigationDirectoryModel::getOrderIndex).max(Integer::compareTo);
		return maxOrderIndex.map(i -> ++i).orElse(1);
    }
}
