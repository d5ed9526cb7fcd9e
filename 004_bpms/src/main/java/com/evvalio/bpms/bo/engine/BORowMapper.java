/*
 * Maps each row of a JDBC result set to a BO, with one field per item of the given model. On the
 * first row it records the result's column labels in a case-insensitive map and reuses it for
 * later rows, so one mapper instance should serve the rows of one query. ENTITY items are read
 * from their own column and formatted by type. File-stored items are loaded through
 * WorkFlowBigText only when loadBigText is set. Other items get their value from a @linkForeignKey
 * lookup query, and system columns are copied as strings when present.
 */
package com.evvalio.bpms.bo.engine;

import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.bigtext.WorkFlowBigText;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.TypeUtil;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

public class BORowMapper implements RowMapper<BO> {
	/**
	 * Used only as a set of column names; each value is an empty string.
	 */
	private Map<String, String> cols = null;
	private List<BOItemModel> items = null;
	private boolean loadBigText;

	public BORowMapper(BOModel boModel, boolean loadBigText) {
		if (boModel != null) {
			this.items = boModel.getBoItems();
		}
		this.loadBigText = loadBigText;
	}

	@Override
	public BO mapRow(ResultSet rset, int rowNum) throws SQLException {
		BO data = new BO();
		String value = null;
		if (cols == null) {
			cols = new CaseInsensitiveMap<String, String>();
			ResultSetMetaData rsmd = rset.getMetaData();
			int columnCount = rsmd.getColumnCount();
			String name = null;
			for (int i = 1; i <= columnCount; i++) {
				// The column label is preferred so that SQL aliases match item names, and the
				// column name is used when the label is empty.
				name = rsmd.getColumnLabel(i);
				if (name == null || name.length() < 1) {
					name = rsmd.getColumnName(i);
				}
				cols.put(name, "");
			}
		}
		// ID is stored first so that data.getId() is available to BOEngine.getItemValue while the
		// items are mapped.
		putIfExist(data, cols, rset, "ID");
		for (BOItemModel metaDataMapModel : items) {
			// An ENTITY item whose column is missing from the result is skipped entirely, so the
			// BO has no key for it rather than an empty value.
			if ("ENTITY".equals(metaDataMapModel.getPersistenceType())
					&& !cols.containsKey(metaDataMapModel.getName())) {
				// 实体映射字段未出现在查询结果中，忽略当前字段
				continue;
			}
			value = "";
			// 实体映射
			if ("ENTITY".equals(metaDataMapModel.getPersistenceType())) {
				if (metaDataMapModel.isFileStorage()) {
					// When loadBigText is off, file-stored items keep the empty string.
					if (loadBigText) {
						String processInstId = getIfExist(cols, rset, "BINDID");
						String processDefId = getIfExist(cols, rset, "PROCESSDEFID");
						// The big text is read only when both the BINDID and PROCESSDEFID columns
						// are present and non-null.
						if (processInstId != null && processDefId != null) {
							WorkFlowBigText bigText = new WorkFlowBigText(processDefId, processInstId,
									rset.getString("ID"), metaDataMapModel);
							if (bigText.getDc() != null)
								try {
									value = bigText.getBigText();
								} catch (Exception e) {
									e.printStackTrace();
									// An exception with no message, or with a message containing
									// the not-exist text, is printed and swallowed, leaving the
									// value empty. Any other exception is rethrown.
									if (e.getMessage() != null
											&& !e.getMessage().contains("The specified key does not exist")) {
										throw e;
									} else
										System.err.println(e);
								}
						}
					}
				} else {
					// A DATE column is formatted as a date for AWSUI.Date and as a date-time for
					// AWSUI.DateTime; any other component leaves the value empty.
					if (metaDataMapModel.getColumnType().equals("DATE")) {
						Timestamp t = rset.getTimestamp(metaDataMapModel.getName());
						if (metaDataMapModel.getComponentId().equals("AWSUI.Date"))
							value = UtilDate.dateFormat(t);
						else if (metaDataMapModel.getComponentId().equals("AWSUI.DateTime")) {
							value = UtilDate.datetimeFormat(t);
						}
					} else if (metaDataMapModel.getColumnType().equals("NUMBER")) {
						// A null number becomes "0", and a leading decimal point gets a zero
						// prefix, so ".5" becomes "0.5".
						value = rset.getString(metaDataMapModel.getName());
						if (value == null)
							value = "0";
						else if (value.indexOf(".") == 0) {
							// 数值型小数点前补0
							value = "0" + value;
						}
					} else {
						// Other column types map null to an empty string and then pass through
						// BOEngine.getItemValue, with the result converted back to a String.
						value = rset.getString(metaDataMapModel.getName());
						if (value == null) {
							value = "";
						}
						value = TypeUtil.convert(
								BOEngine.getItemValue(value, metaDataMapModel, data.getId(), false), String.class);
					}
				}
			} else {
				value = "";
				// @linkForeignKey(外键,源表,源主键,源字段)：按外键从源表取值
				if (metaDataMapModel.getDefaultValue().trim().toLowerCase().indexOf("@linkforeignkey") == 0) {
					List<String> list = new UtilString(
							new UtilString(metaDataMapModel.getDefaultValue().trim()).matchValue("(", ")"))
									.split(",");
					if (list != null && list.size() == 4) {
						String fk = list.get(0).toUpperCase();
						String source_table = list.get(1).toUpperCase();
						String source_pk = list.get(2).toUpperCase();
						String source_f = list.get(3).toUpperCase();
						if (fk.length() > 0 && source_table.length() > 0 && source_pk.length() > 0
								&& source_f.length() > 0) {
							Object fkValue = rset.getObject(fk);
							// A null foreign key is bound as an empty string, so the lookup still
							// runs.
							fkValue = fkValue == null ? "" : fkValue;
							String sql = "select " + source_f + " from " + source_table + " where " + source_pk
									+ " = ?";
							value = DBSql.getString(sql, new Object[] { fkValue });
							// When the lookup finds nothing, the value becomes an empty string.
							if (value == null)
								value = "";
						}
					}
				}
			}
			// Every item not skipped above is stored, and a non-entity item without a valid link
			// expression gets an empty string.
			data.set(metaDataMapModel.getName(), value);
		}

		// System columns are copied after the items, so any item with the same name is overwritten
		// by the raw string from the result set.
		putIfExist(data, cols, rset, "ORGID");
		putIfExist(data, cols, rset, "BINDID");
		putIfExist(data, cols, rset, "CREATEDATE");
		putIfExist(data, cols, rset, "CREATEUSER");
		putIfExist(data, cols, rset, "UPDATEDATE");
		putIfExist(data, cols, rset, "UPDATEUSER");
		putIfExist(data, cols, rset, "PROCESSDEFID");
		putIfExist(data, cols, rset, "ISEND");

		return data;
	}

	/**
	 * 获取结果集中存在的列值，列不存在时返回null
	 */
	private String getIfExist(Map<String, String> cols, ResultSet rset, String key) throws SQLException {
		if (cols.containsKey(key)) {
			return rset.getString(key);
		}
		return null;
	}

	private void putIfExist(BO data, Map<String, String> cols, ResultSet rset, String key) throws SQLException {
		if (cols.containsKey(key)) {
			data.set(key, rset.getString(key));
		}
	}
}
