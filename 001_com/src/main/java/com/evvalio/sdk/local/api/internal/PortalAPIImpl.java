/*
 * Serves the user-facing portal: password changes, sign-in that opens a session, closing sessions
 * and showing online status. It also builds a user's profile card and login history and stores
 * per-app user settings as JSON. Most methods return the JSON text of a ResponseObject, an error
 * response with a localized message when a check fails, an ok response otherwise. Users come from
 * UserCache, org details from the department, company and role caches, and writes go through the
 * user DAO or DBSql.
 */
package com.evvalio.sdk.local.api.internal;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.commons.login.control.LoginResult;
import com.evvalio.bpms.commons.login.control.ValidateIdentity;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.pagination.SQLPagination;
import com.evvalio.bpms.commons.session.SessionImpl;
import com.evvalio.bpms.commons.session.cache.SessionCache;
import com.evvalio.bpms.commons.session.dao.Session;
import com.evvalio.bpms.commons.session.model.OnlineUserModel;
import com.evvalio.bpms.commons.session.model.SessionModel;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserPwdCycleCache;
import com.evvalio.bpms.org.dao.OrgDaoFactory;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.model.UserPwdCycleModel;
import com.evvalio.bpms.org.model.impl.UserModelImpl;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.server.fs.impl.PhotoProcessor;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.api.PortalAPI;

/**
 * The portal API on the sessions (SessionImpl, SYS_SESSION), the sign-in check (ValidateIdentity),
 * the org caches and DAOs, the photo repository and the user settings of the apps
 * (SYS_USER_PROFILE_SCHEMA).
 */
public class PortalAPIImpl implements PortalAPI {
	/**
	 * Each row of this table is keyed by APPID, USERID and PROFILEKEY and holds JSON text in
	 * PROFILEVALUE.
	 */
	private static final String PROFILE_TABLE = "SYS_USER_PROFILE_SCHEMA";

	/**
	 * Finds the localized text in the _bpm.platform resource; the keys passed in throughout this
	 * class are the message texts themselves.
	 */
	private static String i18n(String key) {
		return I18nRes.findValue("_bpm.platform", key);
	}

	/**
	 * Changes the password after checking the old one, the length and complexity rules and the
	 * passwords of the last cycle.
	 */
	@Override
	public String changePasswd(UserContext me, String oldPassword, String newPassword) {
		UserModel user = UserCache.getModel(me.getUID());
		if (user == null) {
			return ResponseObject.newErrResponse(i18n("账户不存在")).toString();
		}
		// The old password goes through the same getPassword call used for the new one below, and
		// that result is compared with the stored value. An empty old password fails before any
		// lookup.
		if (UtilString.isEmpty(oldPassword) || !OrgDaoFactory.createUser().getPassword(user.getUID(), oldPassword).equals(user.getPassword())) {
			return ResponseObject.newErrResponse(i18n("原口令不正确")).toString();
		}
		if (UtilString.isEmpty(newPassword)) {
			return ResponseObject.newErrResponse(i18n("新口令不能为空")).toString();
		}
		int min = AWSPortalConf.getSecurityMinPwdLength();
		int max = AWSPortalConf.getSecurityMaxPwdLength();
		// A bound of 0 or less turns that side off. With min 6 and max 0, a 4-character password
		// fails and a 40-character one passes; the message would still show (6-0).
		if ((min > 0 && newPassword.length() < min) || (max > 0 && newPassword.length() > max)) {
			return ResponseObject.newErrResponse(i18n("口令长度不符合要求") + "(" + min + "-" + max + ")").toString();
		}
		if (AWSPortalConf.isSecurityPwdComplexity() && !isComplex(newPassword)) {
			return ResponseObject.newErrResponse(i18n("口令必须包含字母、数字和特殊字符")).toString();
		}
		// Computed once and reused both to refuse the current password and to match the passwords
		// of the recent cycle.
		String encoded = OrgDaoFactory.createUser().getPassword(user.getUID(), newPassword);
		if (encoded.equals(user.getPassword())) {
			return ResponseObject.newErrResponse(i18n("新口令不能与原口令相同")).toString();
		}
		// History is only consulted when a cycle is configured; UserPwdCycleCache supplies the
		// passwords of the current cycle for the uid.
		if (AWSPortalConf.getSecurityPwdCycle() > 0) {
			for (UserPwdCycleModel old : UserPwdCycleCache.getCurrentPwds(user.getUID())) {
				if (encoded.equals(old.getPassword())) {
					return ResponseObject.newErrResponse(i18n("新口令不能与最近使用过的口令相同")).toString();
				}
			}
		}
		// The DAO receives the plain new password, not the form computed above.
		OrgDaoFactory.createUser().updatePassword(user.getUID(), newPassword, false);
		return ResponseObject.newOkResponse(i18n("口令修改成功")).toString();
	}

	/**
	 * True only when the text has at least one letter, one digit and one other character: "abc123"
	 * fails for lack of the third kind, "abc12!" passes. Kinds follow Character, so a space or
	 * punctuation counts as other and non-Latin letters count as letters.
	 */
	private static boolean isComplex(String pwd) {
		boolean letter = false;
		boolean digit = false;
		boolean other = false;
		for (char c : pwd.toCharArray()) {
			if (Character.isLetter(c)) {
				letter = true;
			} else if (Character.isDigit(c)) {
				digit = true;
			} else {
				other = true;
			}
		}
		return letter && digit && other;
	}

	@Override
	public String createClientSessionByDevice(String uid, String password, String lang, String ip, String deviceType) {
		// On failure the check's status becomes the errorCode, so callers can tell causes apart
		// beyond the message; the same login type, device and flags are passed on to
		// registerSession.
		LoginResult r = new ValidateIdentity().validate("P", uid, password, lang, ip, deviceType, true, null);
		if (!r.isOk()) {
			return ResponseObject.newErrResponse(r.getMsg()).errorCode(String.valueOf(r.getStatus())).toString();
		}
		// The session is opened for the uid the check returned, not the argument, and the reply
		// gives that session's uid next to its sid.
		SessionModel session = new SessionImpl().registerSession("P", r.getLocalUID(), ip, lang, deviceType, true, null);
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("sid", session.getSessionId());
		ro.put("uid", session.getUid());
		return ro.toString();
	}

	@Override
	public void closeSession(String sessionId) {
		new SessionImpl().closeSession(sessionId);
	}

	/**
	 * A green mark for a user with an open session, a grey one for the others.
	 */
	@Override
	public String getOnlineIcon(String uid) {
		// Online means the session cache holds at least one session for the uid. The inline styles
		// let the mark render without any stylesheet.
		boolean online = !SessionCache.getListByUid(uid).isEmpty();
		String title = online ? i18n("在线") : i18n("离线");
		return "<span class='online-icon " + (online ? "online" : "offline") + "' title='" + title + "' style='display:inline-block;width:8px;height:8px;margin-left:4px;border-radius:4px;background:" + (online ? "#3fbf3f" : "#c0c0c0") + "'></span>";
	}

	@Override
	public List<OnlineUserModel> getOnlineUserList() {
		return new SessionImpl().getOnlineUserList();
	}

	@Override
	public String getUserPhoto(UserContext me, String uid) {
		return PhotoProcessor.getPhotoUrl(me, uid);
	}

	@Override
	public String getUserInfo(UserContext me, String uid) {
		// The argument may be either a uid or a unique id; the uid lookup is tried first.
		UserModel user = UserCache.getModel(uid);
		if (user == null) {
			user = UserCache.getModelOfUniqueId(uid);
		}
		if (user == null) {
			return ResponseObject.newErrResponse(i18n("账户不存在")).toString();
		}
		JSONObject data = new JSONObject();
		data.put("userId", user.getUID());
		data.put("uniqueId", user.getUniqueId());
		data.put("userName", user.getUserName());
		data.put("userNameI18N", user.getUserNameI18N());
		data.put("userNo", user.getUserNo());
		data.put("email", user.getEmail());
		data.put("mobile", user.getMobile());
		data.put("officeTel", user.getOfficeTel());
		data.put("officeFax", user.getOfficeFax());
		data.put("positionName", user.getPositionName());
		data.put("isManager", user.isManager());
		data.put("isClosed", user.isClosed());
		// Department, company and role are optional: a missing cache entry gives an empty string
		// instead of failing, and without a department no company lookup is made.
		DepartmentModel department = DepartmentCache.getModel(user.getDepartmentId());
		data.put("departmentId", user.getDepartmentId());
		data.put("departmentName", department == null ? "" : department.getNameI18N());
		data.put("departmentPath", department == null ? "" : department.getPathNameI18NOfCache());
		CompanyModel company = department == null ? null : CompanyCache.getModel(department.getCompanyId());
		data.put("companyId", company == null ? "" : company.getId());
		data.put("companyName", company == null ? "" : company.getNameI18N());
		RoleModel role = RoleCache.getModel(user.getRoleId());
		data.put("roleId", user.getRoleId());
		data.put("roleName", role == null ? "" : role.getNameI18N());
		data.put("photo", getUserPhoto(me, user.getUID()));
		data.put("online", !SessionCache.getListByUid(user.getUID()).isEmpty());
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.setData(data);
		return ro.toString();
	}

	@Override
	public String saveUserInfo(UserContext me, JSONObject data) {
		// Only the caller's own record changes, and only the four contact fields. A key absent
		// from data keeps the stored value, while a key present with null writes null.
		UserModel user = UserCache.getModel(me.getUID());
		if (user == null) {
			return ResponseObject.newErrResponse(i18n("账户不存在")).toString();
		}
		// The cached model is copied into a new UserModelImpl before the edits, and that copy is
		// what update receives.
		UserModelImpl model = new UserModelImpl();
		model.setModel(user);
		if (data.containsKey("email")) {
			model.setEmail(data.getString("email"));
		}
		if (data.containsKey("mobile")) {
			model.setMobile(data.getString("mobile"));
		}
		if (data.containsKey("officeTel")) {
			model.setOfficeTel(data.getString("officeTel"));
		}
		if (data.containsKey("officeFax")) {
			model.setOfficeFax(data.getString("officeFax"));
		}
		OrgDaoFactory.createUser().update(model);
		return ResponseObject.newOkResponse(i18n("保存成功")).toString();
	}

	@Override
	public JSONArray getUserLoginLog(UserContext me, int count) {
		JSONArray log = new JSONArray();
		String sql = "SELECT * FROM " + SessionModel.DATABASE_ENTITY + " WHERE " + SessionModel.FIELD_USERID + "=? ORDER BY " + SessionModel.FIELD_STARTTIME + " DESC";
		// Newest sessions first, at most count rows, and a count of 0 or below falls back to 10;
		// closed sessions are listed too, marked by the closed flag.
		List<SessionModel> sessions = DBSql.query(SQLPagination.getPaginitionSQL(sql, 0, count > 0 ? count : 10), new Session.SessionModelMapper(), me.getUID());
		for (SessionModel s : sessions) {
			JSONObject item = new JSONObject();
			item.put("startTime", new Timestamp(s.getStartTime()).toString());
			item.put("ip", s.getIp());
			item.put("deviceType", s.getDeviceType());
			item.put("closed", s.isClosed());
			log.add(item);
		}
		return log;
	}

	@Override
	public JSONObject queryUserProfileSchema(String appId, String uid, String key) {
		// A missing row and an empty value both give an empty JSONObject, never null.
		String value = DBSql.getString("SELECT PROFILEVALUE FROM " + PROFILE_TABLE + " WHERE APPID=? AND USERID=? AND PROFILEKEY=?", new Object[] { appId, uid, key });
		if (UtilString.isEmpty(value)) {
			return new JSONObject();
		}
		return JSONObject.parseObject(value);
	}

	@Override
	public void setUserProfileSchema(String appId, String uid, String key, JSONObject value) {
		Object[] where = new Object[] { appId, uid, key };
		// Saving is a delete followed by an insert, so a key keeps at most one row; a null value
		// only deletes, which clears the setting.
		DBSql.update("DELETE FROM " + PROFILE_TABLE + " WHERE APPID=? AND USERID=? AND PROFILEKEY=?", where);
		if (value != null) {
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("APPID", appId);
			row.put("USERID", uid);
			row.put("PROFILEKEY", key);
			row.put("PROFILEVALUE", value.toJSONString());
			row.put("UPDATETIME", new Timestamp(System.currentTimeMillis()));
			DBSql.update(DBSql.getInsertStatement(PROFILE_TABLE, row), row);
		}
	}
}
