/*
 * Serves portal work for a user: device sign-in, sign-out, password change, online state, photos,
 * profile and the user's own settings. Several methods return a ResponseObject as JSON text rather
 * than as an object, so callers parse the string to read the result. Per-app settings are JSON
 * objects stored under an app id, user account and key, written by setUserProfileSchema and read
 * back by queryUserProfileSchema.
 */
package com.evvalio.sdk.local.api;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.commons.session.model.OnlineUserModel;
import com.evvalio.bpms.server.UserContext;

/**
 * The portal: sessions, online users, user photos, profile and the user's own settings.
 */
public interface PortalAPI {

	/**
	 * Changes the password of the user; returns the answer (ResponseObject JSON).
	 */
	public String changePasswd(UserContext me, String oldPassword, String newPassword);

	/**
	 * Signs a user in from a device; returns the answer (ResponseObject JSON) that holds the sid.
	 */
	public String createClientSessionByDevice(String uid, String password, String lang, String ip, String deviceType);

	/**
	 * Closes (signs out) a session.
	 */
	public void closeSession(String sessionId);

	/**
	 * The HTML mark that shows whether a user is online.
	 */
	public String getOnlineIcon(String uid);

	/**
	 * The users online now; getOnlineIcon gives the mark for one user.
	 */
	public List<OnlineUserModel> getOnlineUserList();

	/**
	 * The address of the photo of a user.
	 */
	public String getUserPhoto(UserContext me, String uid);

	/**
	 * The profile of a user: the answer (ResponseObject JSON) holds it under data (userId, userName ...).
	 */
	public String getUserInfo(UserContext me, String uid);

	/**
	 * Stores the own contact data of the user (email, mobile, officeTel, officeFax); returns the
	 * answer (ResponseObject JSON).
	 */
	public String saveUserInfo(UserContext me, JSONObject data);

	/**
	 * The last sign-ins of the user, newest first (start time, ip, device type).
	 */
	public JSONArray getUserLoginLog(UserContext me, int count);

	/**
	 * A setting of a user kept for an app, an empty object if there is none.
	 */
	public JSONObject queryUserProfileSchema(String appId, String uid, String key);

	/**
	 * Stores the setting that queryUserProfileSchema reads back for the same app, user and key.
	 */
	public void setUserProfileSchema(String appId, String uid, String key, JSONObject value);
}
