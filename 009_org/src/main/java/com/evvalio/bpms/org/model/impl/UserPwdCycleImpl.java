/*
 * Holds one entry of the ORGUSER_PWD_CYCLE entity (an id, a user id, a password value, a last date
 * and an IP), filled either by the five-argument constructor or field by field through the
 * setters.
 */
package com.evvalio.bpms.org.model.impl;

import com.evvalio.bpms.commons.mvc.model.PlatformMetaModelBean;
import com.evvalio.bpms.org.model.UserPwdCycleModel;

import java.sql.Timestamp;

public class UserPwdCycleImpl extends PlatformMetaModelBean implements UserPwdCycleModel {

	public final static String DATABASE_ENTITY = "ORGUSER_PWD_CYCLE";
	public final static String MODEL_ID = "ID";
	public final static String MODEL_USERID = "USERID";
	public final static String MODEL_PASSWORD = "PASSWORD";
	public final static String MODEL_LAST_DATE = "LASTDATE";
	public final static String MODEL_IP = "IP";
	private String id;
	private String userId;
	private String password;
	private Timestamp lastDate;
	private String ip;

	public UserPwdCycleImpl() {
	}

	public UserPwdCycleImpl(String id, String userId, String password, Timestamp lastDate, String ip) {
		this.id = id;
		this.userId = userId;
		this.password = password;
		this.lastDate = lastDate;
		this.ip = ip;
	}

	/**
	 * Copies all five fields through the getters, so null strings arrive as empty strings; the
	 * argument must be a UserPwdCycleImpl, or the cast throws ClassCastException.
	 */
	public void setModel(Object model) {
		UserPwdCycleImpl u = (UserPwdCycleImpl) model;
		this.setId(u.getId());
		this.setPassword(u.getPassword());
		this.setIp(u.getIp());
		this.setLastDate(u.getLastDate());
		this.setUserId(u.getUserId());
	}

	@Override
	public String getId() {
		if (this.id == null) {
			this.id = "";
		}
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getUserId() {
		if (this.userId == null) {
			this.userId = "";
		}
		return this.userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setLastDate(Timestamp lastDate) {
		this.lastDate = lastDate;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	@Override
	public String getPassword() {
		if (this.password == null) {
			this.password = "";
		}
		return this.password;
	}

	@Override
	public Timestamp getLastDate() {
		// lastDate is the only field returned without null normalization, so callers may receive
		// null.
		return this.lastDate;
	}

	@Override
	public String getIp() {
		if (this.ip == null) {
			this.ip = "";
		}
		return this.ip;
	}

}
