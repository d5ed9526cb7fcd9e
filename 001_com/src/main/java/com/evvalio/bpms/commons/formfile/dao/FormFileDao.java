/*
 * Reads and writes attachment records for business object fields. insert and the full update turn
 * a FormFile into parameter maps keyed by column name. The single-field updates and the
 * configurable sort pass caller-given column names through checkColumn. Every query goes through
 * list, which runs its SQL with a fresh FormFileMapper that turns each row into a FormFileModel.
 * The table name always comes from entityName.
 */
package com.evvalio.bpms.commons.formfile.dao;

import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.formfile.model.FormFileModel;
import com.evvalio.bpms.commons.formfile.model.delegate.FormFile;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSIllegalArgumentException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 表单附件DAO，表WFC_FORMFILES
 */
public class FormFileDao extends DaoObject<FormFile> {

	/**
	 * Columns that may be named by callers for sorting or a single-field update.
	 */
	private static final Set<String> COLUMNS = new HashSet<String>(Arrays.asList(FormFileModel.ID, FormFileModel.APP_ID, FormFileModel.PROCESS_INST_ID, FormFileModel.TASK_INST_ID, FormFileModel.BO_ID, FormFileModel.BO_NAME, FormFileModel.BO_FIELD_NAME, FormFileModel.FILE_NAME, FormFileModel.FILE_SIZE, FormFileModel.CREATE_USER, FormFileModel.CREATE_DATE, FormFileModel.REMARK, FormFileModel.ORDER_INDEX, FormFileModel.GROUP_NAME, FormFileModel.SECURITY_LEVEL, FormFileModel.CLOUD_INFO, FormFileModel.EXT1));

	/**
	 * 新增附件记录。没有ID时生成ID，没有上传时间时为当前时间(写回FormFileModel)
	 */
	@Override
	public int insert(FormFile file) throws AWSDataAccessException {
		// Only FormFileModel is accepted; any other FormFile implementation fails this cast with
		// ClassCastException.
		FormFileModel model = (FormFileModel) file;
		if (UtilString.isEmpty(model.getId())) {
			// The generated id and the create date are set on the model itself, so the caller can
			// read them after insert.
			model.setId(UUIDGener.getUUID());
		}
		if (model.getCreateDate() == null) {
			model.setCreateDate(new Timestamp(System.currentTimeMillis()));
		}
		// The keys are column names from FormFileModel constants, and the same map is passed first
		// to DBSql.getInsertStatement and then to DBSql.update.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(FormFileModel.ID, model.getId());
		params.put(FormFileModel.APP_ID, model.getAppId());
		params.put(FormFileModel.PROCESS_INST_ID, model.getProcessInstId());
		params.put(FormFileModel.TASK_INST_ID, model.getTaskInstId());
		params.put(FormFileModel.BO_ID, model.getBoId());
		params.put(FormFileModel.BO_NAME, model.getBoName());
		params.put(FormFileModel.BO_FIELD_NAME, model.getBoItemName());
		params.put(FormFileModel.FILE_NAME, model.getFileName());
		params.put(FormFileModel.FILE_SIZE, model.getFileSize());
		params.put(FormFileModel.CREATE_USER, model.getCreateUser());
		params.put(FormFileModel.CREATE_DATE, model.getCreateDate());
		params.put(FormFileModel.REMARK, model.getRemark());
		params.put(FormFileModel.ORDER_INDEX, model.getOrderIndex());
		params.put(FormFileModel.GROUP_NAME, model.getGroupName());
		params.put(FormFileModel.SECURITY_LEVEL, model.getSecurityLevel());
		params.put(FormFileModel.CLOUD_INFO, model.getCloudInfo());
		params.put(FormFileModel.EXT1, model.getExt1());
		return DBSql.update(DBSql.getInsertStatement(entityName(), params), params);
	}

	@Override
	public int update(FormFile model) throws AWSDataAccessException {
		// Only the editable columns are written. The id appears only in WHERE, and the owner,
		// business object and creation columns keep their stored values.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(FormFileModel.ID, model.getId());
		params.put(FormFileModel.FILE_NAME, model.getFileName());
		params.put(FormFileModel.FILE_SIZE, model.getFileSize());
		params.put(FormFileModel.REMARK, model.getRemark());
		params.put(FormFileModel.ORDER_INDEX, model.getOrderIndex());
		params.put(FormFileModel.GROUP_NAME, model.getGroupName());
		params.put(FormFileModel.SECURITY_LEVEL, model.getSecurityLevel());
		params.put(FormFileModel.CLOUD_INFO, model.getCloudInfo());
		params.put(FormFileModel.EXT1, model.getExt1());
		// The named markers in this SQL must equal the values of the FormFileModel constants used
		// as keys above.
		String sql = "UPDATE " + entityName() + " SET FILENAME=:FILENAME,FILESIZE=:FILESIZE,REMARK=:REMARK,ORDERINDEX=:ORDERINDEX,GROUPNAME=:GROUPNAME,SECURITYLEVEL=:SECURITYLEVEL,CLOUDINFO=:CLOUDINFO,EXT1=:EXT1 WHERE ID=:ID";
		return DBSql.update(sql, params);
	}

	/**
	 * 修改附件备注
	 */
	public int update(String id, String remark) throws AWSDataAccessException {
		return update(id, FormFileModel.REMARK, remark);
	}

	/**
	 * 修改附件的一个字段
	 *
	 * @param id 附件ID
	 * @param field 字段名，例如EXT1、SECURITYLEVEL
	 * @param value 字段值
	 */
	public int update(String id, String field, Object value) throws AWSDataAccessException {
		// The field name is trimmed, upper-cased and checked against COLUMNS before it is placed
		// into the SQL text; " ext1 " becomes EXT1.
		String column = checkColumn(field);
		// The id column is in COLUMNS so that callers can sort on it, but it may not be changed
		// here.
		if (FormFileModel.ID.equals(column)) {
			throw new AWSIllegalArgumentException("附件ID不能修改");
		}
		// The value and then the id are bound to the two ? markers in that order.
		return DBSql.update("UPDATE " + entityName() + " SET " + column + "=? WHERE ID=?", new Object[] { value, id });
	}

	public int updateOrderIndex(String id, int orderIndex) throws AWSDataAccessException {
		return update(id, FormFileModel.ORDER_INDEX, orderIndex);
	}

	public int updateGroupName(String id, String groupName) throws AWSDataAccessException {
		return update(id, FormFileModel.GROUP_NAME, groupName);
	}

	public int updateSecurityLevel(String id, int securityLevel) throws AWSDataAccessException {
		return update(id, FormFileModel.SECURITY_LEVEL, securityLevel);
	}

	private static String checkColumn(String field) {
		// A null field becomes empty text, which is not in COLUMNS and is therefore rejected.
		String column = field == null ? "" : field.trim().toUpperCase(Locale.ENGLISH);
		if (!COLUMNS.contains(column)) {
			throw new AWSIllegalArgumentException("附件字段[" + field + "]不存在");
		}
		return column;
	}

	private List<FormFile> list(String where, String orderBy, Object... args) {
		// where and orderBy are joined into the SQL text as given, and args bind to its ? markers
		// in order. Every caller passes fixed clauses or a column returned by checkColumn.
		String sql = "SELECT * FROM " + entityName() + " WHERE " + where + " ORDER BY " + orderBy;
		return DBSql.query(sql, rowMapper(), args);
	}

	/**
	 * 业务字段的附件，按上传时间排序
	 */
	public List<FormFile> queryByBoFieldName(String boId, String boFieldName) {
		return list("BOID=? AND BOFIELDNAME=?", "CREATEDATE ASC", boId, boFieldName);
	}

	/**
	 * 某个流程实例中业务字段的附件，按上传时间排序
	 */
	public List<FormFile> queryByBoFieldName(String processInstId, String boId, String boFieldName) {
		return list("PROCESSINSTID=? AND BOID=? AND BOFIELDNAME=?", "CREATEDATE ASC", processInstId, boId, boFieldName);
	}

	/**
	 * 业务字段的附件，按指定字段排序
	 *
	 * @param sortField 排序字段名，例如FILENAME、CREATEDATE、FILESIZE
	 * @param isAsc 是否升序
	 */
	public List<FormFile> queryByBoFieldName(String boId, String boFieldName, String sortField, boolean isAsc) {
		String column = UtilString.isEmpty(sortField) ? FormFileModel.CREATE_DATE : checkColumn(sortField);
		// Example: sortField "filesize" with isAsc false orders by FILESIZE DESC,CREATEDATE ASC,
		// so the upload time breaks ties.
		return list("BOID=? AND BOFIELDNAME=?", column + (isAsc ? " ASC" : " DESC") + ",CREATEDATE ASC", boId, boFieldName);
	}

	/**
	 * 业务字段的附件，按手工排序号排序
	 */
	public List<FormFile> queryByBoFieldNameByOrderIndex(String boId, String boFieldName) {
		return list("BOID=? AND BOFIELDNAME=?", "ORDERINDEX ASC,CREATEDATE ASC", boId, boFieldName);
	}

	/**
	 * 检查手工排序号是否重复用的附件列表(含未排序的，排序号为0)
	 */
	public List<FormFile> queryByBoFieldNameForCheckOrderIndex(String boId, String boFieldName) {
		// Only the order index is sorted on, so rows with equal index come back in whatever order
		// the database returns.
		return list("BOID=? AND BOFIELDNAME=?", "ORDERINDEX ASC", boId, boFieldName);
	}

	/**
	 * 重新编排序号用的附件列表，保持现有的先后顺序
	 */
	public List<FormFile> queryByBoItemName(String boId, String boItemName) {
		// ID is the last tie-break, which gives the same order on every call even when index and
		// date are equal.
		return list("BOID=? AND BOFIELDNAME=?", "ORDERINDEX ASC,CREATEDATE ASC,ID ASC", boId, boItemName);
	}

	/**
	 * 业务字段中指定文件名最后上传的一个附件，没有时返回null
	 */
	public FormFile queryByBoFieldNameLast(String boId, String boFieldName, String fileName) {
		// Every file of that name is read, and the newest by CREATEDATE is kept.
		List<FormFile> list = list("BOID=? AND BOFIELDNAME=? AND FILENAME=?", "CREATEDATE DESC", boId, boFieldName, fileName);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * 业务字段的一个分组中同名文件的数量
	 */
	public int queryByFileNameCount(String fileName, String boId, String boItemName, String groupName) {
		if (UtilString.isEmpty(groupName)) {
			// With no group given, both a NULL and an empty GROUPNAME count as ungrouped.
			return DBSql.getInt("SELECT COUNT(*) FROM " + entityName() + " WHERE FILENAME=? AND BOID=? AND BOFIELDNAME=? AND (GROUPNAME IS NULL OR GROUPNAME='')", new Object[] { fileName, boId, boItemName });
		}
		return DBSql.getInt("SELECT COUNT(*) FROM " + entityName() + " WHERE FILENAME=? AND BOID=? AND BOFIELDNAME=? AND GROUPNAME=?", new Object[] { fileName, boId, boItemName, groupName });
	}

	/**
	 * 任务审批意见的附件(以意见ID为业务数据ID)，按上传时间排序
	 */
	public List<FormFile> queryCommentFiles(String taskInstId, String commentId) {
		// Comment attachments store the comment id in BOID.
		return list("TASKINSTID=? AND BOID=?", "CREATEDATE ASC", taskInstId, commentId);
	}

	@Override
	public String entityName() {
		return FormFileModel.DATABASE_ENTITY;
	}

	@Override
	public RowMapper<FormFile> rowMapper() {
		// Each call creates a new mapper; the mapper holds no state.
		return new FormFileMapper();
	}

	private static class FormFileMapper implements RowMapper<FormFile> {
		@Override
		public FormFile mapRow(ResultSet rs, int rowNum) throws SQLException {
			FormFileModel model = new FormFileModel();
			// ID is kept as stored, while the other text columns go through safe so that NULL
			// becomes an empty string.
			model.setId(rs.getString(FormFileModel.ID));
			model.setAppId(safe(rs.getString(FormFileModel.APP_ID)));
			model.setProcessInstId(safe(rs.getString(FormFileModel.PROCESS_INST_ID)));
			model.setTaskInstId(safe(rs.getString(FormFileModel.TASK_INST_ID)));
			model.setBoId(safe(rs.getString(FormFileModel.BO_ID)));
			model.setBoName(safe(rs.getString(FormFileModel.BO_NAME)));
			model.setBoItemName(safe(rs.getString(FormFileModel.BO_FIELD_NAME)));
			model.setFileName(safe(rs.getString(FormFileModel.FILE_NAME)));
			// getLong and getInt return 0 for SQL NULL, so numeric fields are never null, while
			// CREATEDATE may be null.
			model.setFileSize(rs.getLong(FormFileModel.FILE_SIZE));
			model.setCreateUser(safe(rs.getString(FormFileModel.CREATE_USER)));
			model.setCreateDate(rs.getTimestamp(FormFileModel.CREATE_DATE));
			model.setRemark(safe(rs.getString(FormFileModel.REMARK)));
			model.setOrderIndex(rs.getInt(FormFileModel.ORDER_INDEX));
			model.setGroupName(safe(rs.getString(FormFileModel.GROUP_NAME)));
			model.setSecurityLevel(rs.getInt(FormFileModel.SECURITY_LEVEL));
			model.setCloudInfo(safe(rs.getString(FormFileModel.CLOUD_INFO)));
			model.setExt1(safe(rs.getString(FormFileModel.EXT1)));
			return model;
		}

		private static String safe(String s) {
			return s == null ? "" : s;
		}
	}
}
