/*
 * Turns one SYS_NAV_SYSTEM result row into a NavigationSystemModelImpl by copying each column,
 * read by name, into the matching setter.
 */
package com.evvalio.bpms.commons.portal.navigation.dao;

import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.portal.navigation.model.impl.NavigationSystemModelImpl;

import java.sql.ResultSet;
import java.sql.SQLException;

public class NavigationSystemModelMapper implements RowMapper<NavigationSystemModelImpl> {
    @Override
    public NavigationSystemModelImpl mapRow(ResultSet rs, int rowNum) throws SQLException {
        NavigationSystemModelImpl model = new NavigationSystemModelImpl();
        model.setId(getString(rs, "ID"));
        model.setSystemName(getString(rs,"SYSTEMNAME"));
        // Per JDBC, a NULL order index reads as 0, the value the DAO treats as unset.
        model.setOrderIndex(getInt(rs,"ORDERINDEX"));
        model.setLinkTarget(getString(rs,"LINKTARGET"));
        model.setLinkUrl(getString(rs,"LINKURL"));
        model.setIcon16(getString(rs,"ICON16"));
        model.setIcon64(getString(rs,"ICON64"));
        model.setIcon96(getString(rs,"ICON96"));
        model.setNavDesc(getString(rs,"NAVDESC"));
        model.setAppId(getString(rs,"APPID"));
        // Both flags are written as 1 or 0 and read back as true or false; per JDBC, NULL reads as
        // false.
        model.setHidden(getBoolean(rs,"ISHIDDEN"));
        model.setActivity(getBoolean(rs,"ISACTIVITY"));
        model.setPortalLayout(getString(rs,"PORTALLAYOUT"));
        model.setPortalLocked(getString(rs,"PORTALLOCKED"));
        model.setNotifier(getString(rs,"NOTIFIER"));
        // The timestamps are read directly, so a failure here throws out of mapRow instead of
        // yielding null.
        model.setCreateDate(rs.getTimestamp("CREATEDATE"));
        model.setUpdateDate(rs.getTimestamp("UPDATEDATE"));
        return model;
    }

    /**
     * A column that cannot be read prints its stack trace and yields null, so one bad column does
     * not fail the whole row.
     */
    private String getString(ResultSet rs, String columnName) {
        try {
            return rs.getString(columnName);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A null result comes only from a failed read, not from a NULL column value.
     */
    private Boolean getBoolean(ResultSet rs, String columnName){
        try {
            return rs.getBoolean(columnName);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A null result comes only from a failed read; a NULL column gives 0.
     */
    private Integer getInt(ResultSet rs, String columnName) {
        try {
            return rs.getInt(columnName);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
