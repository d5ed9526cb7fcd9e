/*
 * Reads and writes user accounts and keeps UserCache and the organization sync listeners in step
 * with each write. Writes follow one order: check the input, ask
 * OrganizationSyncEvent.beforeOperationExecuteEvent for approval and throw if it refuses, run the
 * SQL, and only when a row changed update the cache and related DAOs and fire executeEvent with
 * the old and new models. Methods that take a Connection use the caller's; the others open their
 * own or go through DBSql's default. The table follows the version state through entityName.
 */
package com.evvalio.bpms.org.dao;

import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.event.OrganizationSyncEvent;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.model.impl.UserModelImpl;
import com.evvalio.bpms.org.model.impl.UserPwdCycleImpl;
import com.evvalio.bpms.server.Quota;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.exception.AWSIllegalArgumentException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DAO for user accounts (ORGUSER and its design and history copies). The password column holds the
 * encoded password only, see getPassword(uid, pwd). The cache is keyed by UID, and the UID of an
 * account is never changed by update.
 */
public class User extends OrgDaoObject<UserModelImpl> {

	/**
	 * Returned by insert and disableAccount when one more active account would exceed the licensed
	 * number of users.
	 */
	public static final int OVER_QUOTA = -2;

	/**
	 * Opens its own connection, runs the connection-taking insert for the current version and
	 * closes the connection even when the insert throws.
	 */
	public int insert(UserModelImpl model) throws AWSException {
		Connection con = DBSql.open();
		int r = 0;
		try {
			r = insert(con, model);
		} finally {
			DBSql.close(con);
		}
		return r;
	}

	/**
	 * Runs on the caller's connection, which the caller must close.
	 */
	public int insert(Connection conn, UserModelImpl model) throws AWSException {
		return insert(conn, model, isDesignVersion());
	}

	/**
	 * Writes a new account. The UID must be unique within the given version; a plain password
	 * (isEntrypt false) is encoded before it is stored, an empty one is replaced by the default
	 * password. In the release version an open account is refused with OVER_QUOTA when the
	 * licensed number of users is reached.
	 */
	public int insert(Connection conn, UserModelImpl model, boolean isDesign) throws AWSException {
		// The three required fields are checked before anything else, so a missing one throws
		// without touching the cache, the quota or the database.
		if (UtilString.isEmpty(model.getUID())) {
			throw new AWSIllegalArgumentException("账户", "EMPT");
		}
		if (UtilString.isEmpty(model.getUserName())) {
			throw new AWSIllegalArgumentException("姓名", "EMPT");
		}
		if (UtilString.isEmpty(model.getDepartmentId())) {
			throw new AWSIllegalArgumentException("部门", "EMPT");
		}
		// Uniqueness is checked against UserCache for the target version, without a database
		// query.
		if (UserCache.getModel(model.getUID(), isDesign) != null) {
			throw new AWSDataAccessException("[" + model.getUID() + "]不能与现有账户重复");
		}
		// An account created closed skips the quota check, and so does any design-version account.
		if (!isDesign && !model.isClosed() && isOverQuota()) {
			return OVER_QUOTA;
		}
		// A unique id that is already set is kept; a missing one gets a fresh UUID, which becomes
		// the row's ID column.
		if (UtilString.isEmpty(model.getUniqueId())) {
			model.setUniqueId(UUIDGener.getUUID());
		}
		// After this block the model always holds the encoded value and is flagged as encoded, so
		// inserting the same model again would not encode it twice.
		if (!model.isEntrypt()) {
			String password = model.getPassword();
			if (UtilString.isEmpty(password)) {
				password = AWSPortalConf.getSecurityPwdDefault();
			}
			model.setPassword(getPassword(model.getUID(), password));
			model.setEntrypt(true);
		}
		// An unset order places the account after the last one of its department.
		if (model.getOrderIndex() <= 0) {
			model.setOrderIndex(getMaxIndex(conn, model.getDepartmentId()));
		}
		// A new row gets the same instant as its create and update date.
		model.setCreateDate(new Timestamp(System.currentTimeMillis()));
		model.setUpdateDate(model.getCreateDate());

		// ID, USERID, PASSWORD and CREATEDATE are set only here; putColumns adds the columns that
		// update also writes.
		Map<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put(UserModelImpl.FIELD_ID, model.getUniqueId());
		paraMap.put(UserModelImpl.FIELD_USER_ID, model.getUID());
		paraMap.put(UserModelImpl.FIELD_PASSWORD, model.getPassword());
		putColumns(paraMap, model);
		paraMap.put(UserModelImpl.FIELD_CREATEDATE, model.getCreateDate());

		// The listeners see only the new model, with the password already encoded, and a refusal
		// throws before any row is written.
		boolean approve = OrganizationSyncEvent.beforeOperationExecuteEvent(null, model, OrganizationSyncEvent.ADD);
		if (!approve) {
			throw new AWSException(OrganizationSyncEvent.EVENT_PREVENT_MSG);
		}
		String sql = DBSql.getInsertStatement(entityName(), paraMap);
		int r = DBSql.update(conn, sql, paraMap);

		// A "refreshCache" param of false leaves cache, department-role link and after-event to
		// the caller (the design version copies them itself).
		if ((r > 0) && isRefreshCache()) {
			// The department-role DAO receives this DAO's params, so it works with the same
			// version and refreshCache setting.
			DepartmentRole drDao = OrgDaoFactory.createDepartmentRole();
			drDao.getParams().putAll(this.getParams());
			drDao.insertDepartmentRoleByUserModel(conn, model);
			UserCache.putModel(model);
			// Listeners receive a new UserModelImpl filled from the model, not the instance just
			// placed in the cache.
			UserModelImpl newModel = new UserModelImpl();
			newModel.setModel(model);
			OrganizationSyncEvent.executeEvent(null, newModel, OrganizationSyncEvent.ADD);
		}
		return r;
	}

	/**
	 * Opens and closes its own connection, like the insert wrapper.
	 */
	public int update(UserModelImpl model) throws AWSException {
		Connection con = DBSql.open();
		int r = 0;
		try {
			r = update(con, model);
		} finally {
			DBSql.close(con);
		}
		return r;
	}

	/**
	 * Rewrites every column of the account except ID, USERID, PASSWORD and CREATEDATE; the row is
	 * found by its unique id.
	 */
	public int update(Connection conn, UserModelImpl model) throws AWSException {
		// The UID is not checked because the row is found by unique id; the UID is used only to
		// look up the cached old state.
		if (UtilString.isEmpty(model.getUserName())) {
			throw new AWSIllegalArgumentException("姓名", "EMPT");
		}
		if (UtilString.isEmpty(model.getDepartmentId())) {
			throw new AWSIllegalArgumentException("部门", "EMPT");
		}
		model.setUpdateDate(new Timestamp(System.currentTimeMillis()));
		Map<String, Object> paraMap = new HashMap<String, Object>();
		putColumns(paraMap, model);

		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ").append(entityName()).append(" SET ");
		boolean first = true;
		// Builds "column=:column" for each shared column. HashMap order varies, but each pair
		// names its own parameter, so the order does not matter.
		for (String column : paraMap.keySet()) {
			if (!first) {
				sql.append(',');
			}
			sql.append(column).append("=:").append(column);
			first = false;
		}
		sql.append(" WHERE ").append(UserModelImpl.FIELD_ID).append("=:").append(UserModelImpl.FIELD_ID);
		// ID is added after the SET loop, so it appears only in the WHERE clause and is never
		// rewritten.
		paraMap.put(UserModelImpl.FIELD_ID, model.getUniqueId());

		// Snapshot taken from the cache before the write, so listeners see the old state.
		UserModel cached = UserCache.getModel(model.getUID(), isDesignVersion());
		// oldModel stays null for an account missing from the cache; listeners then get null as
		// the old state, and the password copy below is skipped.
		UserModelImpl oldModel = null;
		if (cached != null) {
			oldModel = new UserModelImpl();
			oldModel.setModel(cached);
		}
		boolean approve = OrganizationSyncEvent.beforeOperationExecuteEvent(oldModel, model, OrganizationSyncEvent.MODIFY);
		if (!approve) {
			throw new AWSException(OrganizationSyncEvent.EVENT_PREVENT_MSG);
		}
		int r = DBSql.update(conn, sql.toString(), paraMap);
		// With refreshCache false, the cache, the department-role link and the after-event are all
		// skipped, and the cache keeps the old state.
		if ((r > 0) && isRefreshCache()) {
			DepartmentRole drDao = OrgDaoFactory.createDepartmentRole();
			drDao.getParams().putAll(this.getParams());
			drDao.insertDepartmentRoleByUserModel(conn, model);
			// The password is not written here, so the cache keeps the stored one.
			if (oldModel != null) {
				model.setPassword(oldModel.getPassword());
				model.setEntrypt(true);
			}
			UserCache.updateModel(model);
			UserModelImpl newModel = new UserModelImpl();
			newModel.setModel(model);
			OrganizationSyncEvent.executeEvent(oldModel, newModel, OrganizationSyncEvent.MODIFY);
		}
		return r;
	}

	/**
	 * Deletes an account by its unique id, together with its part-time posts and team
	 * memberships. The built-in admin account cannot be deleted.
	 */
	public int delete(Object oid) throws AWSException {
		// The cast requires oid to be a String unique id; any other type throws
		// ClassCastException.
		String uniqueId = (String) oid;
		// The cache is tried first and the database second, so an account missing from the cache
		// can still be removed.
		UserModel model = UserCache.getModelOfUniqueId(uniqueId);
		if (model == null) {
			model = (UserModel) queryById(uniqueId);
		}
		if (model == null) {
			return 0;
		}
		if ("admin".equals(model.getUID())) {
			throw new AWSForbiddenException("系统管理员账户不允许删除");
		}
		// Listeners get the current model as the old state and null as the new one.
		boolean approve = OrganizationSyncEvent.beforeOperationExecuteEvent(model, null, OrganizationSyncEvent.REMOVE);
		if (!approve) {
			throw new AWSException(OrganizationSyncEvent.EVENT_PREVENT_MSG);
		}
		// The UserMap and TeamMember rows, the cache entry and the after-event follow only when a
		// row was removed, and unlike insert and update this ignores refreshCache.
		int r = super.delete(uniqueId);
		if (r > 0) {
			UserMap userMapDao = OrgDaoFactory.createUserMap();
			userMapDao.getParams().putAll(this.getParams());
			userMapDao.removeByUser(model.getUID());
			TeamMember teamMemberDao = OrgDaoFactory.createTeamMember();
			teamMemberDao.getParams().putAll(this.getParams());
			teamMemberDao.deleteByUid(model.getUID());
			UserCache.removeModel(model.getUID());
			OrganizationSyncEvent.executeEvent(null, model, OrganizationSyncEvent.REMOVE);
		}
		return r;
	}

	/**
	 * Closes (isDisable true) or reopens an account found by its unique id. Reopening is refused
	 * with OVER_QUOTA when the licensed number of users is reached; admin cannot be closed.
	 * Returns 0 when the account is unknown or already in the asked state.
	 */
	public int disableAccount(String uniqueId, boolean isDisable) throws AWSException {
		// Only the cache is consulted, so an account missing from it returns 0 even if its row
		// exists.
		UserModel cached = UserCache.getModelOfUniqueId(uniqueId);
		if (cached == null || cached.isClosed() == isDisable) {
			return 0;
		}
		if (isDisable && "admin".equals(cached.getUID())) {
			throw new AWSForbiddenException("系统管理员账户不允许注销");
		}
		// Only reopening can add an active user, so closing never checks the quota.
		if (!isDisable && !isDesignVersion() && isOverQuota()) {
			return OVER_QUOTA;
		}
		int action = isDisable ? OrganizationSyncEvent.USER_DISABLE_ACCOUNT : OrganizationSyncEvent.USER_UNDISABLE_ACCOUNT;
		// Two copies of the cached model are made: the old one keeps the current state for the
		// listeners, and the new one gets the closed flag and the dates.
		UserModelImpl oldModel = new UserModelImpl();
		oldModel.setModel(cached);
		UserModelImpl model = new UserModelImpl();
		model.setModel(cached);
		model.setClosed(isDisable);
		// Reopening clears the close date, and closing stamps it with the current time.
		model.setCloseDate(isDisable ? new Timestamp(System.currentTimeMillis()) : null);
		model.setUpdateDate(new Timestamp(System.currentTimeMillis()));
		boolean approve = OrganizationSyncEvent.beforeOperationExecuteEvent(oldModel, model, action);
		if (!approve) {
			throw new AWSException(OrganizationSyncEvent.EVENT_PREVENT_MSG);
		}
		// Only the three changed columns are written, found by unique id, through DBSql's own
		// connection; unlike update, this ignores refreshCache.
		String sql = "UPDATE " + entityName() + " SET CLOSED=?,CLOSEDATE=?,UPDATEDATE=? WHERE ID=?";
		int r = DBSql.update(sql, new Object[] { isDisable ? 1 : 0, model.getCloseDate(), model.getUpdateDate(), uniqueId });
		if (r > 0) {
			UserCache.updateModel(model);
			OrganizationSyncEvent.executeEvent(oldModel, model, action);
		}
		return r;
	}

	/**
	 * Stores a new password for an account. isInit marks a reset to the default password (the
	 * listeners receive USER_INI_PASSWORD instead of USER_SET_PASSWORD). The encoded value is also
	 * recorded in the password history that the password cycle check reads.
	 */
	public int updatePassword(String uid, String password, boolean isInit) throws AWSException {
		// An unknown UID returns 0 before the null check below, so a null password for an unknown
		// account does not throw.
		UserModel cached = UserCache.getModel(uid, isDesignVersion());
		if (cached == null) {
			return 0;
		}
		if (password == null) {
			throw new AWSIllegalArgumentException("口令", "EMPT");
		}
		int action = isInit ? OrganizationSyncEvent.USER_INI_PASSWORD : OrganizationSyncEvent.USER_SET_PASSWORD;
		UserModelImpl oldModel = new UserModelImpl();
		oldModel.setModel(cached);
		UserModelImpl model = new UserModelImpl();
		model.setModel(cached);
		// The plain password is encoded together with this account's UID, so the same password
		// gives different stored values for two accounts.
		model.setPassword(getPassword(uid, password));
		model.setEntrypt(true);
		model.setUpdateDate(new Timestamp(System.currentTimeMillis()));
		boolean approve = OrganizationSyncEvent.beforeOperationExecuteEvent(oldModel, model, action);
		if (!approve) {
			throw new AWSException(OrganizationSyncEvent.EVENT_PREVENT_MSG);
		}
		String sql = "UPDATE " + entityName() + " SET PASSWORD=?,UPDATEDATE=? WHERE ID=?";
		int r = DBSql.update(sql, new Object[] { model.getPassword(), model.getUpdateDate(), model.getUniqueId() });
		if (r > 0) {
			UserCache.updateModel(model);
			// Only release-version changes go into the password history; design-version passwords
			// are not recorded there.
			if (!isDesignVersion()) {
				OrgDaoFactory.createUserPwdCycle().insert(new UserPwdCycleImpl(null, uid, model.getPassword(), null, null));
			}
			OrganizationSyncEvent.executeEvent(oldModel, model, action);
		}
		return r;
	}

	/**
	 * The value stored in the PASSWORD column for this account and plain password: the lower-case
	 * hex MD5 of the UTF-8 bytes of the UID followed by the password. Comparing it with the stored
	 * value checks a password.
	 */
	public String getPassword(String uid, String pwd) {
		// A null UID or password is rejected, while an empty password is encoded like any other
		// string.
		if (uid == null || pwd == null) {
			throw new AWSIllegalArgumentException("口令", "EMPT");
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// The UID goes first: for UID "u" and password "p", the digest covers the bytes of
			// "up".
			byte[] digest = md.digest((uid + pwd).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// Each byte gives two hex digits, high nibble then low, masked to 0-15 so negative
				// bytes do not sign-extend. Byte 0x0A becomes "0a", so the result is always 32
				// characters with leading zeros kept.
				hex.append(Character.forDigit((b >> 4) & 0xF, 16));
				hex.append(Character.forDigit(b & 0xF, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this path is not expected to run.
			throw new AWSException(e);
		}
	}

	/**
	 * Swaps the order index with the next account of the same department; at the last position
	 * nothing changes.
	 */
	public void downIndex(String uid, String departmentId) {
		swapIndex(uid, departmentId, true);
	}

	/**
	 * Swaps the order index with the previous account of the same department; at the first
	 * position nothing changes.
	 */
	public void upIndex(String uid, String departmentId) {
		swapIndex(uid, departmentId, false);
	}

	/**
	 * Finds the nearest neighbour by order index: down looks for greater indexes in ascending
	 * order, up for smaller ones in descending order, and the first row returned is the neighbour.
	 * An account missing from the cache leaves the order unchanged.
	 */
	private void swapIndex(String uid, String departmentId, boolean down) {
		UserModel cached = UserCache.getModel(uid);
		if (cached == null) {
			return;
		}
		UserModelImpl model = new UserModelImpl();
		model.setModel(cached);
		int oldIndex = model.getOrderIndex();
		String sql = "SELECT * FROM " + entityName() + " WHERE DEPARTMENTID=? AND ORDERINDEX" + (down ? ">" : "<") + "? ORDER BY ORDERINDEX " + (down ? "ASC" : "DESC");
		// The departmentId comes from the caller and is not compared with the account's own
		// department.
		UserModelImpl target = DBSql.getObject(sql, new UserModelMapper(), new Object[] { departmentId, oldIndex });
		if (target != null) {
			// For an account at 3 with its neighbour at 5, the account is updated to 5 and the
			// neighbour to 3. Each goes through a full update that opens its own connection and
			// fires its own MODIFY events.
			model.setOrderIndex(target.getOrderIndex());
			update(model);
			target.setOrderIndex(oldIndex);
			update(target);
		}
	}

	/**
	 * Reads the database by unique id, not the cache.
	 */
	public UserModel getModel(String uniqueId) {
		return (UserModel) queryById(uniqueId);
	}

	/**
	 * All accounts of the current table, lowest order index first.
	 */
	public List<UserModelImpl> getInstance() {
		return query().orderBy(UserModelImpl.FIELD_ORDER_INDEX).asc().list();
	}

	/**
	 * refreshCache defaults to true when the param is absent; a value that is not a Boolean throws
	 * ClassCastException.
	 */
	private boolean isRefreshCache() {
		if (getParams().containsKey("refreshCache")) {
			return ((Boolean) getParams().get("refreshCache")).booleanValue();
		}
		return true;
	}

	/**
	 * True when the licence limits the number of users and the open accounts already reach it.
	 */
	private boolean isOverQuota() {
		// A limit of 0 or less means no limit. With a limit of 100 and 100 active accounts in the
		// cache, the next insert of an open account or the next reopen is refused.
		int maxUser = Quota.getMaxUser();
		return maxUser > 0 && UserCache.getActiveList().size() >= maxUser;
	}

	/**
	 * Runs on the caller's connection and returns the department's maximum plus one, so with
	 * indexes 1, 2 and 5 a new account gets 6.
	 */
	private int getMaxIndex(Connection conn, String departmentId) {
		String sql = "SELECT MAX(ORDERINDEX) AS M FROM " + entityName() + " WHERE DEPARTMENTID=?";
		return DBSql.getInt(conn, sql, new Object[] { departmentId }) + 1;
	}

	/**
	 * The columns that insert and update share.
	 */
	private void putColumns(Map<String, Object> paraMap, UserModelImpl model) {
		paraMap.put(UserModelImpl.FIELD_DEPARTMENT_ID, model.getDepartmentId());
		paraMap.put(UserModelImpl.FIELD_ROLE_ID, model.getRoleId());
		paraMap.put(UserModelImpl.FIELD_SESSION_TIME, model.getSessionTime());
		// Booleans are stored as 1 or 0, matching the mapper, which reads only 1 as true.
		paraMap.put(UserModelImpl.FIELD_CLOSED, model.isClosed() ? 1 : 0);
		paraMap.put(UserModelImpl.FIELD_USER_NAME, model.getUserName());
		paraMap.put(UserModelImpl.FIELD_USER_NO, model.getUserNo());
		paraMap.put(UserModelImpl.FIELD_IS_MANAGER, model.isManager() ? 1 : 0);
		paraMap.put(UserModelImpl.FIELD_OFFICE_TEL, model.getOfficeTel());
		paraMap.put(UserModelImpl.FIELD_OFFICE_FAX, model.getOfficeFax());
		paraMap.put(UserModelImpl.FIELD_MOBILE, model.getMobile());
		paraMap.put(UserModelImpl.FIELD_EMAIL, model.getEmail());
		paraMap.put(UserModelImpl.FIELD_ORDER_INDEX, model.getOrderIndex());
		paraMap.put(UserModelImpl.FIELD_USER_IP, model.getUserIp());
		paraMap.put(UserModelImpl.FIELD_IS_SINGLE_LOGIN, model.isSingleLogin() ? 1 : 0);
		paraMap.put(UserModelImpl.FIELD_WORK_STATUS, model.getWorkStatus());
		paraMap.put(UserModelImpl.FIELD_POSITION_NO, model.getPositionNo());
		paraMap.put(UserModelImpl.FIELD_POSITION_NAME, model.getPositionName());
		paraMap.put(UserModelImpl.FIELD_POSITION_LAYER, model.getPositionLayer());
		paraMap.put(UserModelImpl.FIELD_WORKCANLENDAR, model.getWorkCalendar());
		paraMap.put(UserModelImpl.FIELD_EXTEND_1, model.getExt1());
		paraMap.put(UserModelImpl.FIELD_EXTEND_2, model.getExt2());
		paraMap.put(UserModelImpl.FIELD_EXTEND_3, model.getExt3());
		paraMap.put(UserModelImpl.FIELD_EXTEND_4, model.getExt4());
		paraMap.put(UserModelImpl.FIELD_EXTEND_5, model.getExt5());
		paraMap.put(UserModelImpl.FIELD_OUTERID, model.getOuterId());
		paraMap.put(UserModelImpl.FIELD_WECHAT, model.getWechat());
		paraMap.put(UserModelImpl.FIELD_REPORTTO, model.getReportTo());
		paraMap.put(UserModelImpl.FIELD_CLOSEDATE, model.getCloseDate());
		paraMap.put(UserModelImpl.FIELD_UPDATEDATE, model.getUpdateDate());
		paraMap.put(UserModelImpl.FIELD_SECURITYLEVEL, model.getSecurityLevel());
		paraMap.put(UserModelImpl.FIELD_USER_SUMMARY, model.getUserSummary());
	}

	/**
	 * Maps one ORGUSER row. The stored password is already encoded, so the model is marked as
	 * such.
	 */
	private class UserModelMapper implements RowMapper<UserModelImpl> {
		/**
		 * Reads every column by name, so the query must return all of them, as the SELECT * in
		 * swapIndex does.
		 */
		public UserModelImpl mapRow(ResultSet rset, int rowNum) throws SQLException {
			UserModelImpl model = new UserModelImpl();
			model.setUniqueId(rset.getString(UserModelImpl.FIELD_ID));
			model.setUID(rset.getString(UserModelImpl.FIELD_USER_ID));
			model.setPassword(rset.getString(UserModelImpl.FIELD_PASSWORD));
			model.setEntrypt(true);
			model.setDepartmentId(rset.getString(UserModelImpl.FIELD_DEPARTMENT_ID));
			model.setRoleId(rset.getString(UserModelImpl.FIELD_ROLE_ID));
			model.setSessionTime(rset.getLong(UserModelImpl.FIELD_SESSION_TIME));
			// Only a stored 1 counts as closed.
			model.setClosed(rset.getInt(UserModelImpl.FIELD_CLOSED) == 1);
			model.setUserName(rset.getString(UserModelImpl.FIELD_USER_NAME));
			model.setUserNo(rset.getString(UserModelImpl.FIELD_USER_NO));
			model.setManager(rset.getInt(UserModelImpl.FIELD_IS_MANAGER) == 1);
			model.setOfficeTel(rset.getString(UserModelImpl.FIELD_OFFICE_TEL));
			model.setOfficeFax(rset.getString(UserModelImpl.FIELD_OFFICE_FAX));
			model.setMobile(rset.getString(UserModelImpl.FIELD_MOBILE));
			model.setEmail(rset.getString(UserModelImpl.FIELD_EMAIL));
			model.setOrderIndex(rset.getInt(UserModelImpl.FIELD_ORDER_INDEX));
			model.setUserIp(rset.getString(UserModelImpl.FIELD_USER_IP));
			model.setSingleLogin(rset.getInt(UserModelImpl.FIELD_IS_SINGLE_LOGIN) == 1);
			model.setWorkStatus(rset.getString(UserModelImpl.FIELD_WORK_STATUS));
			model.setPositionNo(rset.getString(UserModelImpl.FIELD_POSITION_NO));
			model.setPositionName(rset.getString(UserModelImpl.FIELD_POSITION_NAME));
			model.setPositionLayer(rset.getString(UserModelImpl.FIELD_POSITION_LAYER));
			model.setWorkCalendar(rset.getString(UserModelImpl.FIELD_WORKCANLENDAR));
			model.setExt1(rset.getString(UserModelImpl.FIELD_EXTEND_1));
			model.setExt2(rset.getString(UserModelImpl.FIELD_EXTEND_2));
			model.setExt3(rset.getString(UserModelImpl.FIELD_EXTEND_3));
			model.setExt4(rset.getString(UserModelImpl.FIELD_EXTEND_4));
			model.setExt5(rset.getString(UserModelImpl.FIELD_EXTEND_5));
			model.setOuterId(rset.getString(UserModelImpl.FIELD_OUTERID));
			model.setWechat(rset.getString(UserModelImpl.FIELD_WECHAT));
			model.setReportTo(rset.getString(UserModelImpl.FIELD_REPORTTO));
			model.setCloseDate(rset.getTimestamp(UserModelImpl.FIELD_CLOSEDATE));
			model.setCreateDate(rset.getTimestamp(UserModelImpl.FIELD_CREATEDATE));
			model.setUpdateDate(rset.getTimestamp(UserModelImpl.FIELD_UPDATEDATE));
			model.setSecurityLevel(rset.getInt(UserModelImpl.FIELD_SECURITYLEVEL));
			model.setUserSummary(rset.getString(UserModelImpl.FIELD_USER_SUMMARY));
			return model;
		}
	}

	/**
	 * The table name depends on the version state: ORGUSER, ORGDESIGNUSER or ORG_n_USER.
	 */
	public String entityName() {
		return getEntityNameByVersion(UserModelImpl.DATABASE_ENTITY);
	}

	/**
	 * Returns a new mapper on each call; the mapper reads no state of this DAO.
	 */
	public RowMapper<UserModelImpl> rowMapper() {
		return new UserModelMapper();
	}
}
