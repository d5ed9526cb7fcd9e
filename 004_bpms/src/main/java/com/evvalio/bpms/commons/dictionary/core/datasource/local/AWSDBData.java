/*
 * Provides the dictionary data source backed by the platform's own database connection from DBSql,
 * with no per-instance settings. Its option and serialized adapter carry only the class name, so
 * the screen needs no id to restore it.
 */
package com.evvalio.bpms.commons.dictionary.core.datasource.local;

import com.evvalio.bpms.commons.dictionary.core.base.DBData;
import com.evvalio.bpms.commons.dictionary.core.base.DBResult;
import com.evvalio.bpms.commons.dictionary.core.base.DataAdapterConfigInterface;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.i18n.I18nRes;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * 
 * 数据字典：本地数据库数据源
 *
 */
public class AWSDBData extends DBData implements DataAdapterConfigInterface {

	@Override
	public DBResult createResult(Connection conn, Statement stmt, ResultSet rs) {
		return new AWSDBResult( conn, stmt, rs);
	}

	@Override
	public Connection open() throws SQLException, AWSDataAccessException {
		return DBSql.open();
	}

	@Override
	public String getName() {
		// Passes null because getOptionsHtml ignores its parameters.
		return getOptionsHtml(null);
	}

	@Override
	public String getOptionsHtml(Map<String, Object> params) {
		
		return "<option value='" + this.getClass().getSimpleName() +"'>"+I18nRes.findValue("_bpm.platform","当前BPM数据源")+"</option>";
	}
	
	private String serialize(){
		return "<dataAdapter class = \""+this.getClass().getName()+"\"></dataAdapter>";
	}

	@Override
	public String getDataAdapterJS() {
		StringBuilder sb = new StringBuilder();
		// When the chosen option is this class, the script returns the fixed empty adapter element
		// built by serialize.
		sb.append(" \nif(params[0]=='" + this.getClass().getSimpleName() + "'){\n");
		sb.append("\t\treturn '"+serialize()+"';\n");
		sb.append("\t}\n");
		return sb.toString();
	}
}
