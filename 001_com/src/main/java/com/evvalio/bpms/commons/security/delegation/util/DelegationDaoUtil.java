/*
 * Singleton data access for delegations. The header goes in SYS_DELEGATION and the scope rows go
 * in SYS_DELEGATIONSCOPE, linked by PID. DelegationCache is kept in step after each successful
 * write. create validates the model, assigns the id and create time, inserts the header and scope
 * rows in one transaction, and only then caches the model. The change methods update one column
 * and then re-put the cached model; remove deletes both tables and the cache entry. getList loads
 * every record with its scopes for DelegationCache.load.
 */
package com.evvalio.bpms.commons.security.delegation.util;

import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.security.delegation.DelegationCache;
import com.evvalio.bpms.commons.security.delegation.model.DelegationModel;
import com.evvalio.bpms.commons.security.delegation.model.DelegationScopeModel;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.sdk.local.SDK;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DelegationDaoUtil {

	private static DelegationDaoUtil dao = new DelegationDaoUtil();

	private DelegationDaoUtil() {

	}

	public static DelegationDaoUtil getInstance() {
		return dao;
	}

	public void create(DelegationModel delegationModel) {

		// Scope types "1" and "2" need at least one scope entry. Other types may have an empty
		// scope, but any entries they carry are still checked below.
		if (delegationModel.getScopeType().equals("1")
				|| (delegationModel.getScopeType().equals("2"))) {
			if (delegationModel.getScope().isEmpty()) {
				throw new AWSIllegalArgumentException("scope", "EMPT");
			}
		}

		for (DelegationScopeModel scoepModel : delegationModel.getScope()) {
			if (UtilString.isEmpty(scoepModel.getResourceId())) {
				throw new AWSIllegalArgumentException("resourceId", "EMPT");
			}
			if (UtilString.isEmpty(scoepModel.getResourceType())) {
				throw new AWSIllegalArgumentException("resourceType", "EMPT");
			}
		}

		if (UtilString.isEmpty(delegationModel.getApplicantUser())) {
			throw new AWSIllegalArgumentException("applicantUser", "EMPT");
		}
		// The applicant must exist in UserCache; whether the account is closed is not checked
		// here.
		UserModel user = UserCache.getModel(delegationModel.getApplicantUser());
		if (user == null) {
			throw new AWSIllegalArgumentException("applicantUser", "FORMAT");
		}
		if (UtilString.isEmpty(delegationModel.getDelegateUser())) {
			throw new AWSIllegalArgumentException("delegateUser", "EMPT");
		}
		// Each account in the delegate field is checked by validateUsers. A value naming any
		// unknown user is rejected as FORMAT.
		if (!UtilString.isEmpty(SDK.getORGAPI().validateUsers(delegationModel.getDelegateUser()))) {
			throw new AWSIllegalArgumentException("delegateUser", "FORMAT");
		}
		if (delegationModel.getBeginTime() == null) {
			throw new AWSIllegalArgumentException("beginTime", "EMPT");
		}
		if (delegationModel.getEndTime() == null) {
			throw new AWSIllegalArgumentException("endTime", "EMPT");
		}
		// Begin must be strictly before end: equal times are rejected with FORMAT on beginTime.
		if (delegationModel.getBeginTime().getTime() >= delegationModel.getEndTime().getTime()) {
			throw new AWSIllegalArgumentException("beginTime", "FORMAT");
		}
		// Any id or create time the caller set is overwritten here.
		delegationModel.setId(UUIDGener.getUUID());
		delegationModel.setCreateTime(new Timestamp(System.currentTimeMillis()));

		Map<String, Object> vars = new HashMap<String, Object>();
		vars.put("ID", delegationModel.getId());
		vars.put("APPLICANTUSER", delegationModel.getApplicantUser());
		vars.put("DELEGATEUSER", delegationModel.getDelegateUser());
		vars.put("SCOPETYPE", delegationModel.getScopeType());
		vars.put("DELEGATEREASON", delegationModel.getDelegateReason());
		vars.put("BEGINTIME", delegationModel.getBeginTime());
		vars.put("ENDTIME", delegationModel.getEndTime());
		vars.put("CREATETIME", delegationModel.getCreateTime());
		vars.put("PROCESSINSTID", delegationModel.getProcessInstId());
		Connection conn = null;
		try {
			conn = DBSql.open();
			// Auto-commit is off so that the header and all scope inserts commit or roll back
			// together.
			conn.setAutoCommit(false);
			DBSql.update(
					conn,
					"INSERT INTO SYS_DELEGATION(ID,APPLICANTUSER,DELEGATEUSER,SCOPETYPE,DELEGATEREASON,BEGINTIME,ENDTIME,CREATETIME,PROCESSINSTID) VALUES(:ID,:APPLICANTUSER,:DELEGATEUSER,:SCOPETYPE,:DELEGATEREASON,:BEGINTIME,:ENDTIME,:CREATETIME,:PROCESSINSTID)",
					vars);

			if (!delegationModel.getScope().isEmpty()) {
				for (DelegationScopeModel scoepModel : delegationModel.getScope()) {
					// Each scope row gets its own id and points to the header through PID.
					scoepModel.setId(UUIDGener.getUUID());
					vars = new HashMap<String, Object>();
					vars.put("ID", scoepModel.getId());
					vars.put("PID", delegationModel.getId());
					vars.put("RESOURCETYPE", scoepModel.getResourceType());
					vars.put("RESOURCEID", scoepModel.getResourceId());
					DBSql.update(
							conn,
							"INSERT INTO SYS_DELEGATIONSCOPE(ID,PID,RESOURCETYPE,RESOURCEID) VALUES(:ID,:PID,:RESOURCETYPE,:RESOURCEID)",
							vars);
				}
			}
			conn.commit();
			// The cache is touched only after the commit succeeds, so a failed insert leaves it
			// unchanged.
			DelegationCache.putModel(delegationModel);
		} catch (Exception e) {
			try {
				// If the rollback itself fails, that failure is thrown in place of the original
				// one.
				conn.rollback();
			} catch (Exception ee) {
				throw new AWSDataAccessException(ee);
			}
			throw new AWSDataAccessException(e);
		} finally {
			if (conn != null) {
				try {
					// Auto-commit is restored before DBSql.close releases the connection.
					conn.setAutoCommit(true);
				} catch (Exception e) {
					throw new AWSDataAccessException(e);
				}
			}
			DBSql.close(conn);
		}
	}

	public void changeDelegateUser(String id, String userIds) {
		if (UtilString.isEmpty(id)) {
			throw new AWSIllegalArgumentException("id", "NULL");
		}
		if (userIds == null || userIds.isEmpty()) {
			throw new AWSIllegalArgumentException("userIds", "EMPT");
		}
		// A non-empty result from validateUsers aborts the change, and that result is appended to
		// the message.
		String not = SDK.getORGAPI().validateUsers(userIds);
		if (!UtilString.isEmpty(not)) {
			throw new AWSIllegalArgumentException(new StringBuilder("\u8d26\u6237\u4e0d\u5408\u6cd5:").append(not).toString());
		}
		// The value returned by getUserIds, not the raw input, is what gets stored and cached.
		userIds = SDK.getORGAPI().getUserIds(userIds);
		// A missing id throws before any database write.
		DelegationModel delegationModel = DelegationCache.getModel(id);
		if (delegationModel == null) {
			throw new AWSIllegalArgumentException(new StringBuilder("[").append(id).append("]\u5bf9\u5e94\u7684\u59d4\u6258\u7533\u8bf7\u4e0d\u5b58\u5728")
					.toString());
		}
		Map<String, Object> vars = new HashMap<String, Object>();
		vars.put("ID", id);
		vars.put("DELEGATEUSER", userIds.trim());
		DBSql.update("UPDATE SYS_DELEGATION SET DELEGATEUSER=:DELEGATEUSER WHERE ID=:ID", vars);
		if (delegationModel != null) {
			delegationModel.setDelegateUser(userIds);
		}
		DelegationCache.putModel(delegationModel);
	}

	public void changeEndtime(String id, Timestamp endTime) {
		// endTime is checked before id, so a call with both null reports endTime.
		if (endTime == null) {
			throw new AWSIllegalArgumentException("endTime", "NULL");
		}
		if (UtilString.isEmpty(id)) {
			throw new AWSIllegalArgumentException("id", "NULL");
		}
		DelegationModel delegationModel = DelegationCache.getModel(id);
		if (delegationModel == null) {
			throw new AWSIllegalArgumentException(new StringBuilder("[").append(id).append("]\u5bf9\u5e94\u7684\u59d4\u6258\u7533\u8bf7\u4e0d\u5b58\u5728")
					.toString());
		}

		Map<String, Object> vars = new HashMap<String, Object>();
		vars.put("ID", id);
		vars.put("ENDTIME", endTime);
		DBSql.update("UPDATE SYS_DELEGATION SET ENDTIME=:ENDTIME WHERE ID=:ID", vars);

		// The cached model is changed in place and put back under the same id.
		delegationModel.setEndTime(endTime);
		DelegationCache.putModel(delegationModel);
	}

	/**
	 * There is no existence check. The header delete and the scope delete are separate statements
	 * sharing the ID variable, which the scope delete matches against PID.
	 */
	public void remove(String id) {
		Map<String, Object> vars = new HashMap<String, Object>();
		vars.put("ID", id);
		DBSql.update("DELETE FROM SYS_DELEGATION WHERE ID=:ID", vars);
		DBSql.update("DELETE FROM SYS_DELEGATIONSCOPE WHERE PID=:ID", vars);
		DelegationCache.removeModel(id);
	}
	
	public List<DelegationModel> getList(){
		List<DelegationModel> list = null;
		// Newest first by CREATETIME; each row becomes a model without scopes.
		list = DBSql.query("SELECT * FROM SYS_DELEGATION ORDER BY CREATETIME DESC", new RowMapper<DelegationModel>() {
			@Override
			public DelegationModel mapRow(ResultSet rset, int arg1) throws SQLException {
				DelegationModel model = new DelegationModel();
				model.setId(rset.getString("ID"));
				model.setApplicantUser(rset.getString("APPLICANTUSER"));
				model.setDelegateUser(rset.getString("DELEGATEUSER"));
				model.setScopeType(rset.getString("SCOPETYPE"));
				model.setDelegateReason(rset.getString("DELEGATEREASON"));
				model.setBeginTime(rset.getTimestamp("BEGINTIME"));
				model.setEndTime(rset.getTimestamp("ENDTIME"));
				model.setCreateTime(rset.getTimestamp("CREATETIME"));
				model.setProcessInstId(rset.getString("PROCESSINSTID"));
				return model;
			}
		});
		// 加载域数据
		for (final DelegationModel delegationModel : list) {
			// Scope rows are queried one delegation at a time, and only for scope types other than
			// "0"; for type "0", setScope is never called.
			if (!delegationModel.getScopeType().equals("0")) {
				List<DelegationScopeModel> scopeList = DBSql.query("SELECT * FROM SYS_DELEGATIONSCOPE WHERE PID=?",
						new RowMapper<DelegationScopeModel>() {
							@Override
							public DelegationScopeModel mapRow(ResultSet rset, int arg1) throws SQLException {
								DelegationScopeModel model = new DelegationScopeModel();
								model.setId(rset.getString("ID"));
								model.setResourceType(rset.getString("RESOURCETYPE"));
								model.setResourceId(rset.getString("RESOURCEID"));
								return model;
							}
						}, delegationModel.getId());
				delegationModel.setScope(scopeList);
			}
		}
		return list;
	}

}
