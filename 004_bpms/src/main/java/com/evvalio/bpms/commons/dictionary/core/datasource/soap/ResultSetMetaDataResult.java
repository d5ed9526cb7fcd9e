/*
 * Presents JDBC result-set metadata as a DataResult cursor over columns, not rows. Each next()
 * moves a 1-based column index forward, and the getters return that column's name or type name.
 * close() passes through to the wrapped DBResult.
 */
package com.evvalio.bpms.commons.dictionary.core.datasource.soap;

import com.evvalio.bpms.commons.dictionary.core.base.DBResult;
import com.evvalio.bpms.commons.dictionary.core.base.DataResult;
import com.evvalio.bpms.commons.dictionary.model.DictFieldModel;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class ResultSetMetaDataResult extends DataResult {
	private DBResult result;
	private ResultSetMetaData rd;
	/**
	 * Starts at 0 so the first next() lands on column 1, which matches JDBC's 1-based column
	 * numbering.
	 */
	private int i = 0;

	public ResultSetMetaDataResult(DBResult result, ResultSetMetaData rd) {
		this.result = result;
		this.rd = rd;
	}

	public void close() {
		result.close();
	}

	/**
	 * Returns false when the metadata is null, has no columns, the index has passed the last
	 * column, or reading the count throws. The index still advances in each of these cases.
	 */
	public boolean next() {
		i++;
		try {
			if (rd == null || rd.getColumnCount() <= 0 || i > rd.getColumnCount())
				return false;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public Object getFiledValue(DictFieldModel fm) throws AWSDataAccessException {
		return getFiledValue(fm.getName());
	}

	@Override
	public Object getFiledValue(String field) throws AWSDataAccessException {
		// The field argument is ignored, so every field asked for gets the current column's name.
		try {
			return rd.getColumnName(i);
		} catch (SQLException e) {
			throw new AWSDataAccessException(e);
		}
	}

	@Override
	public Object getFiledType(String field) throws AWSDataAccessException {
		try {
			return rd.getColumnTypeName(i);
		} catch (SQLException e) {
			throw new AWSDataAccessException(e);
		}
	}

}
