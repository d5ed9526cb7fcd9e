/*
 * Writes app categories to the table and mirrors each write into AppCategoryCache, whose first
 * load reads all rows through getAll.
 */
package com.evvalio.emm.mam.dao;

import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.emm.mam.cache.AppCategoryCache;
import com.evvalio.emm.mam.model.AppCategoryModel;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * EMM_APP_CATEGORY: the category of each mobile app.
 */
public class AppCategoryDao {

	private static final String TABLE = AppCategoryModel.DATABASE_ENTITY;

	public int insert(AppCategoryModel model) {
		int r = DBSql.update("INSERT INTO " + TABLE + "(APPID,CATEGORY) VALUES(?,?)", new Object[] { model.getAppId(), model.getCategory() });
		// Runs after the statement, so a statement that throws leaves the cache unchanged.
		AppCategoryCache.put(model);
		return r;
	}

	public int update(AppCategoryModel model) {
		int r = DBSql.update("UPDATE " + TABLE + " SET CATEGORY=? WHERE APPID=?", new Object[] { model.getCategory(), model.getAppId() });
		// r is the number of rows changed, 0 for an unknown APPID; the cache takes the model in
		// either case.
		AppCategoryCache.put(model);
		return r;
	}

	/**
	 * Unordered and unfiltered: every row, as AppCategoryCache loads them.
	 */
	public List<AppCategoryModel> getAll() {
		return DBSql.query("SELECT APPID,CATEGORY FROM " + TABLE, new RowMapper<AppCategoryModel>() {
			@Override
			public AppCategoryModel mapRow(ResultSet rs, int rowNum) throws SQLException {
				AppCategoryModel m = new AppCategoryModel();
				m.setAppId(rs.getString("APPID"));
				m.setCategory(rs.getString("CATEGORY"));
				return m;
			}
		});
	}
}
