/*
 * Getter-only, serializable view of a department: its place in the company tree (parent id, layer,
 * cached path names and ids, sub-department flag), display fields, five extension fields, and the
 * closed flag with its dates.
 */
package com.evvalio.bpms.org.model;

import java.io.Serializable;
import java.sql.Timestamp;

public interface DepartmentModel extends Serializable {
	public String getId();
	public String getName();
	public String getDesc();
	public String getCompanyId();
	/** 获取上级部门id,父ID为“0”时说明此部门为根节点
	 * @return String 父部门ID

	 */
	public String getParentDepartmentId();
	public String getAdministrators();
	/** 获取部门在组织树上的深度
	 * @return 获取部门在组织树上的深度

	 */
	public int getLayer();
	public int getOrderIndex();
	public String getNo();
	public String getZone();
	public String getPathNameOfCache();
	public String getPathNameI18NOfCache();
	public String getPathIdOfCache();
	public boolean isExistSubModelOfCache();
	public String getOuterId();
	public String getWorkCalendar();
	public String getExt1();
	public String getExt2();
	public String getExt3();
	public String getExt4();
	public String getExt5();
	public boolean isRoot();
	
	/**
	 * Both overloads ask whether this department lies on the other department's path;
	 * DepartmentModelImpl answers by finding this id as a segment of the other's cached path id.
	 */
	public boolean isAncestor(String departmentId);
	public boolean isAncestor(DepartmentModel departmentModel);
	public boolean isUnit();
	@Deprecated
	public String getIsunit();
	public String getType();
	public boolean isClosed();
	public Timestamp getCloseDate();
	public Timestamp getBeginDate();
	public Timestamp getEndDate();
	public Timestamp getCreateDate();
	public Timestamp getUpdateDate();
	public boolean isValid();
	public String getNameI18N();
}
