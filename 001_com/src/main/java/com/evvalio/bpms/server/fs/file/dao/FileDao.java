/*
 * Maps FileModel to the SYS_FILE table through DBSql with positional parameters. insert writes
 * every column, delete removes a row by ID, and getFileList runs a caller-supplied condition and
 * turns each row back into a FileModel. The two boolean flags are stored as 1 and 0 and read back
 * as true only for 1.
 */
package com.evvalio.bpms.server.fs.file.dao;

import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.server.fs.file.model.FileModel;
import com.evvalio.bpms.util.DBSql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

/**
 * SYS_FILE: the files kept in cloud storages.
 */
public class FileDao {

	private static final String TABLE = FileModel.DATABASE_ENTITY;

	public int insert(FileModel model) {
		// A missing create date is set to the current time on the model itself, so the caller sees
		// the stamped value afterwards.
		if (model.getCreateDate() == null) {
			model.setCreateDate(new Timestamp(System.currentTimeMillis()));
		}
		String sql = "INSERT INTO " + TABLE + "(ID,APPID,REPOSITORYNAME,GROUPVALUE,FILEVALUE,FILENAME,FILESIZE,ISCLOUD,ISPUSH,CLOUDID,CLOUDAPPID,CLOUDINFO,CREATEUSER,CREATEDATE) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		// The values must follow the column list above in the same order, so adding a column means
		// changing both.
		return DBSql.update(sql, new Object[] { model.getId(), model.getAppId(), model.getRepositoryName(), model.getGroupValue(), model.getFileValue(), model.getFileName(), model.getFileSize(), model.isCloud() ? 1 : 0, model.isPush() ? 1 : 0, model.getCloudId(), model.getCloudAppId(), model.getCloudInfo(), model.getCreateUser(), model.getCreateDate() });
	}

	/**
	 * @return true when the row was removed
	 */
	public boolean delete(String id) {
		return DBSql.update("DELETE FROM " + TABLE + " WHERE ID=?", new Object[] { id }) > 0;
	}

	/**
	 * The files matching a condition with ? placeholders, e.g. "GROUPVALUE = ? AND FILEVALUE = ?".
	 */
	public List<FileModel> getFileList(String where, Object... args) {
		// The where text becomes part of the SQL itself, while the values in args are bound to its
		// ? marks in order.
		return DBSql.query("SELECT * FROM " + TABLE + " WHERE " + where, new FileModelMapper(), args);
	}

	private static class FileModelMapper implements RowMapper<FileModel> {
		@Override
		public FileModel mapRow(ResultSet rs, int rowNum) throws SQLException {
			FileModel model = new FileModel();
			model.setId(rs.getString("ID"));
			model.setAppId(rs.getString("APPID"));
			model.setRepositoryName(rs.getString("REPOSITORYNAME"));
			model.setGroupValue(rs.getString("GROUPVALUE"));
			model.setFileValue(rs.getString("FILEVALUE"));
			model.setFileName(rs.getString("FILENAME"));
			model.setFileSize(rs.getString("FILESIZE"));
			// Any value other than 1, including a NULL column, which getInt reads as 0, gives
			// false.
			model.setCloud(rs.getInt("ISCLOUD") == 1);
			model.setPush(rs.getInt("ISPUSH") == 1);
			model.setCloudId(rs.getString("CLOUDID"));
			model.setCloudAppId(rs.getString("CLOUDAPPID"));
			model.setCloudInfo(rs.getString("CLOUDINFO"));
			model.setCreateUser(rs.getString("CREATEUSER"));
			model.setCreateDate(rs.getTimestamp("CREATEDATE"));
			return model;
		}
	}
}
