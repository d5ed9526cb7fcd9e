/*
 * Maps one SYS_NAV_DIRECTORY result row to a directory model, column by column, for the directory
 * DAO's queries.
 */
package com.evvalio.bpms.commons.portal.navigation.dao;

import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.portal.navigation.model.impl.NavigationDirectoryModelImpl;

import java.sql.ResultSet;
import java.sql.SQLException;

public class NavigationDirectoryModelMapper implements RowMapper<NavigationDirectoryModelImpl> {
    @Override
    public NavigationDirectoryModelImpl mapRow(ResultSet rs, int rowNum) throws SQLException {
        NavigationDirectoryModelImpl model = new NavigationDirectoryModelImpl();
        model.setId(this.getString(rs, "ID"));
        model.setSystemId(this.getString(rs, "SYSTEMID"));
        model.setDirectoryName(this.getString(rs, "DIRECTORYNAME"));
        // Through JDBC, a SQL NULL order index reads as 0 and a NULL ISACTIVITY reads as false.
        model.setOrderIndex(this.getInt(rs, "ORDERINDEX"));
        model.setLinkUrl(this.getString(rs, "LINKURL"));
        model.setLinkTarget(this.getString(rs, "LINKTARGET"));
        model.setIcon16(this.getString(rs, "ICON16"));
        model.setIcon64(this.getString(rs, "ICON64"));
        model.setIcon96(this.getString(rs, "ICON96"));
        model.setNavDesc(this.getString(rs, "NAVDESC"));
        model.setAppId(this.getString(rs, "APPID"));
        model.setActivity(this.getBoolean(rs, "ISACTIVITY"));
        model.setExt1(this.getString(rs, "EXT1"));
        model.setExt2(this.getString(rs, "EXT2"));
        model.setNotifier(this.getString(rs, "NOTIFIER"));
        // The timestamps are read without the helpers, so a failure on these columns throws
        // SQLException to the caller.
        model.setCreateDate(rs.getTimestamp("CREATEDATE"));
        model.setUpdateDate(rs.getTimestamp("UPDATEDATE"));
        return model;
    }

    /**
     * Any read error is printed and yields null instead of failing the row; getBoolean and getInt
     * below follow the same pattern.
     */
    private String getString(ResultSet rs, String columnName) {
        try {
            return rs.getString(columnName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private Boolean getBoolean(ResultSet rs, String columnName) {
        try {
            return rs.getBoolean(columnName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns Integer so the failure case can be null; a successful read is boxed from the JDBC
     * int.
     */
    private Integer getInt(ResultSet rs, String columnName) {
        try {
            return rs.getInt(columnName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
