/*
 * Getter-only, serializable view of a department-like tree node: unit and parent ids,
 * administrators, layer, order, path name and id, a child flag, a root flag and five extension
 * fields.
 */
package com.evvalio.bpms.org.model;

import java.io.Serializable;

public interface VDeptModel extends Serializable {
	public String getId();
	public String getName();
	public String getUnitId();
	public String getParentId();
	public String getAdministrators();
	public String getNo();
	public int getLayer();
	public int getOrderIndex();
	public String getPathName();
	public String getPathId();
	public boolean isExistSubModel();
	public String getExt1();
	public String getExt2();
	public String getExt3();
	public String getExt4();
	public String getExt5();
	public boolean isRoot();
}
