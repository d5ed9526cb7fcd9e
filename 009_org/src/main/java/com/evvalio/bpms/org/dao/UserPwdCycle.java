/*
 * Records users' password history in ORGUSER_PWD_CYCLE. Insert stamps the model with a new UUID,
 * the request IP when a dispatcher context exists, and the current time. It then builds the
 * statement from a column-to-value map, writes the row and caches the model on success. Reads turn
 * rows back into models through UsersPwdCycleModelMapper.
 */
package com.evvalio.bpms.org.dao;

import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.org.cache.UserPwdCycleCache;
import com.evvalio.bpms.org.model.impl.UserPwdCycleImpl;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class UserPwdCycle extends DaoObject<UserPwdCycleImpl> {

	@Override
	public int insert(UserPwdCycleImpl obj) throws AWSDataAccessException {
		StringBuffer sql = new StringBuffer();
		UserPwdCycleImpl model = obj;
		model.setId(UUIDGener.getUUID());
		// The IP is set only when a request context is present; otherwise whatever IP the model
		// already holds is stored.
		if (!UtilString.isEmpty(DispatcherRequest.getContext())) {
			model.setIp(DispatcherRequest.getContext().getIp());
		}
		// LASTDATE is always the server time of the insert, overriding any value from the caller.
		model.setLastDate(new Timestamp(System.currentTimeMillis()));

		// The map keys are column names; the same map generates the INSERT and binds its values,
		// so keys must match the table's columns.
		Map<String,Object> paraMap = new HashMap<String,Object>();
		paraMap.put("ID", model.getId());
		paraMap.put("IP", model.getIp());
		paraMap.put("LASTDATE", model.getLastDate());
		paraMap.put("PASSWORD", model.getPassword());
		paraMap.put("USERID", model.getUserId());
		sql.append(DBSql.getInsertStatement(entityName(), paraMap));
		int r = 0;
		// If the update throws, r stays 0, so the cache is left unchanged and the exception
		// propagates.
		try {
			r = DBSql.update(sql.toString(), paraMap);
		} finally {
			if (r > 0) {
				// The cached model carries the generated ID, IP and timestamp set above.
				UserPwdCycleCache.putModel(model);
				UserPwdCycleImpl newModel = new UserPwdCycleImpl();
				newModel.setModel(model);
			}
		}
		return r;
	}

	private class UsersPwdCycleModelMapper implements RowMapper<UserPwdCycleImpl> {
		@Override
		public UserPwdCycleImpl mapRow(ResultSet rset, int rowNum) throws SQLException {
			UserPwdCycleImpl model = new UserPwdCycleImpl();
			// Reads back the same five columns that insert writes.
			model.setId(rset.getString("ID"));
			model.setUserId(rset.getString("USERID"));
			model.setIp(rset.getString("IP"));
			model.setLastDate(rset.getTimestamp("LASTDATE"));
			model.setPassword(rset.getString("PASSWORD"));
			return model;
		}
	}

	@Override
	public int update(UserPwdCycleImpl model) throws AWSDataAccessException {
		return 0;
	}

	public String entityName() {
		// The table name is fixed here rather than resolved by version.
		return "ORGUSER_PWD_CYCLE";
	}

	public RowMapper<UserPwdCycleImpl> rowMapper() {
		return new UsersPwdCycleModelMapper();
	}
}
