/*
 * Getter-only, serializable record that maps a user id to a department and role, with report-to,
 * operation type, manager and show flags.
 */
package com.evvalio.bpms.org.model;

import java.io.Serializable;

public interface UserMapModel extends Serializable {
	public String getId();
	public String getUID();
	public String getDepartmentId();
	public String getRoleId();
	public String getReportTo();
	public int getOperationType();
	public boolean isManager();
	public boolean isShow();
}
