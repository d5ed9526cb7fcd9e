/*
 * Getter-only, serializable record of a user's password, with a last date and an IP string.
 */
package com.evvalio.bpms.org.model;

import java.io.Serializable;
import java.sql.Timestamp;

public interface UserPwdCycleModel extends Serializable {
	
	public String getId();
	public String getUserId();
	public String getPassword();
	public Timestamp getLastDate();
	public String getIp();

}
