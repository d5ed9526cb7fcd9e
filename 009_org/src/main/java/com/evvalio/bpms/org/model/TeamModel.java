package com.evvalio.bpms.org.model;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * A node in a team tree, linked to its parent through getParentId, with isGroup marking group
 * nodes. It has no begin or end date, so ORGExpiredJob never closes teams.
 */
public interface TeamModel extends Serializable {
	/** 工作组主键ID
	 * @return 工作组主键ID

	 */
	public String getId();
	/** 工作组名称
	 * @return 工作组名称

	 */
	public String getName();
	/** 工作组描述
	 * @return 工作组描述

	 */
	public String getDesc();
	/**
	 * 工作组是否关闭
	 * @return true表示工作组已经关闭。

	 */
	public boolean isClosed();
	/**
	 * 工作组类别
	 * @return 工作组类别

	 */
	public int getTeamType();
	/**
	 * ORDERINDEX
	 */
	public int getOrderIndex();
	/**
	 * 创建的用户ID
	 * @return 创建的用户ID

	 */
	public String getCreateUser();
	
	/**
	 * 父节点id
	 */
	public String getParentId();

	/**
	 * 是不是组
	 * @return true|false

	 */
	public boolean isGroup();
	/**
	 * 扩展字段1
	 * @return 扩展字段1

	 */
	public String getExt1();
	/**
	 * 扩展字段2
	 * @return 扩展字段2

	 */
	public String getExt2();
	/**
	 * 扩展字段3
	 * @return 扩展字段3

	 */
	public String getExt3();
	/**
	 * 扩展字段4
	 * @return 扩展字段4

	 */
	public String getExt4();
	/**
	 * 扩展字段5
	 * @return 扩展字段5

	 */
	public String getExt5();
	/**
	 * 创建时间
	 * @return 创建时间

	 */
	public Timestamp getCreateDate();
	/**
	 * 更新时间
	 * @return 更新时间

	 */
	public Timestamp getUpdateDate();
	
	/**
	 * 获取节点路径名称
	  * @return 节点路径名称
	 */
	public String getPathName();
	/**
	 * 获取多语言工作组名称
	  * @return 多语言工作组名称
	 */
	public String getNameI18N();
}
