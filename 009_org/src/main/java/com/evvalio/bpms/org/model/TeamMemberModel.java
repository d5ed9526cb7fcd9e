package com.evvalio.bpms.org.model;

import java.io.Serializable;

/**
 * Links one user to one team, with an int member type.
 */
public interface TeamMemberModel extends Serializable {
	/** 成员主键ID
	 * @return 成员主键ID

	 */
	public String getId();
	/**
	 * 工作组id
	 */
	public String getTeamId();
	/**
	 * 工作组成员id
	 */
	public String getUserId();
	/** 成员类型
	 * @return 成员类型

	 */
	public int getMemberType();
	/**
	 * ORDERINDEX
	 */
	public int getOrderIndex();
}
