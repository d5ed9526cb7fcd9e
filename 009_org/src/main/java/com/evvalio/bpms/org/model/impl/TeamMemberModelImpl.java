/*
 * Holds one team membership as a mutable bean with id, team id, user id, member type and order
 * index, and its identity rests on the id alone. setModel copies all five properties from another
 * instance. equals and hashCode both read the id, so the id must not change while an instance sits
 * in a hash-based collection.
 */
package com.evvalio.bpms.org.model.impl;

import com.evvalio.bpms.commons.mvc.model.PlatformMetaModelBean;
import com.evvalio.bpms.org.model.TeamMemberModel;

/**
 * com.evvalio.bpms.org.model包下的TeamMemberModel的实现类
 */
public class TeamMemberModelImpl extends PlatformMetaModelBean implements TeamMemberModel{
	private static final long serialVersionUID = 1L;
	
	public final static String DATABASE_ENTITY="ORGTEAM_MEMBER";
	public final static String DESIGN_DATABASE_ENTITY="ORGDESIGNTEAM_MEMBER";
	
	public final static String FIELD_ID = "ID";
	public final static String FIELD_TEAM_ID = "TEAMID";
	public final static String FIELD_USER_ID = "USERID";
	public final static String FIELD_MEMBER_TYPE = "MEMBERTYPE";
	public final static String FIELD_ORDER_INDEX = "ORDERINDEX";
	
	private String id;
	private String teamId;
	private String userId;
	/**
	 * Member type and order both start at 0.
	 */
	private int memberType = 0;
	private int orderIndex = 0;
	/**
	 * Copies through the source's getters, so null ids on the source arrive here as empty strings.
	 */
	public void setModel(Object model) {
		TeamMemberModelImpl m = (TeamMemberModelImpl)model;
		setId(m.getId());
		setMemberType(m.getMemberType());
		setTeamId(m.getTeamId());
		setUserId(m.getUserId());
		setOrderIndex(m.getOrderIndex());
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getId() {
		if (this.id == null) {
			this.id = "";
		}

		return id;
	}
	
	public void setTeamId(String teamId) {
		this.teamId = teamId;
	}
	public String getTeamId() {
		if (this.teamId == null) {
			this.teamId = "";
		}

		return teamId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getUserId() {
		if (this.userId == null) {
			this.userId = "";
		}
		return userId;
	}
	public void setMemberType(int memberType) {
		this.memberType = memberType;
	}
	public int getMemberType() {
		return memberType;
	}
	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}
	public int getOrderIndex() {
		return orderIndex;
	}
	
	public boolean equals(Object p){
		if(this == p){
			return true;
		}else if(p instanceof TeamMemberModelImpl){
			// Two members with the same id are equal even if their team or user differ.
			return ((TeamMemberModelImpl)p).getId().equals(this.id);
		}else{
			return false;
		}
	}
	
	public int hashCode(){
		// Goes through getId, so an unset id hashes as the empty string, which is 0.
		return getId().hashCode();
	}

}
