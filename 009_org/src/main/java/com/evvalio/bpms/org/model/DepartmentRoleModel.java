/*
 * Getter-only, serializable link from a department id to a role id, with an order index and five
 * extension fields.
 */
package com.evvalio.bpms.org.model;

import java.io.Serializable;

public interface DepartmentRoleModel extends Serializable {
	public String getId();
	public String getDepartmentId();
	public String getRoleId();
	public int getOrderIndex();
	public String getExt1();
	public String getExt2();
	public String getExt3();
	public String getExt4();
	public String getExt5();
}
