/*
 * Getter-only, serializable record that places a user id in a dept with a role, a manager flag, an
 * order index and five extension fields.
 */
package com.evvalio.bpms.org.model;

import java.io.Serializable;

public interface VUserModel extends Serializable {
	public String getId();
	public String getUID();
	public String getRoleId();
	public boolean isManager();
	public int getOrderIndex();
	public String getDeptId();
	public String getExt1();
	public String getExt2();
	public String getExt3();
	public String getExt4();
	public String getExt5();
}
