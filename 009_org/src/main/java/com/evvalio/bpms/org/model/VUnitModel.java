/*
 * Getter-only, serializable view of a unit: a status code with an active flag, an rDept id, name,
 * administrators, group, description and five extension fields.
 */
package com.evvalio.bpms.org.model;

import java.io.Serializable;

/**
 * 虚拟单位（或部门）
 *
 */
public interface VUnitModel extends Serializable {
	public String getId();
	public int getStatus();
	public boolean isActive();
	public String getrDeptId();
	public String getName();
	public String getAdministrators();
	public String getGroup();
	public String getDesc();
	public String getExt1();
	public String getExt2();
	public String getExt3();
	public String getExt4();
	public String getExt5();
}
