/*
 * Represents one saved per-user setting for a data view, keyed by view id and user id, with a type
 * code choosing what the entry holds. The constants name the backing table, its columns and the
 * type codes. This class only holds the values and does no database work itself.
 */
package com.evvalio.bpms.dw.design.model;

import com.evvalio.bpms.commons.mvc.model.PlatformMetaModelBean;

/**
 * 数据视图，用户参数模型对象
 *
 */
public class DWUserProfileModel extends PlatformMetaModelBean {
	public static final int PROFILE_TYPE_PAGE = 1;					//分页
	public static final int PROFILE_TYPE_COLUMN = 2;				//列排序
	public static final int PROFILE_TYPE_CONDITION = 3;				//querybar
	public static final int PROFILE_SPLIT_MULTIHEADER_SAVE = 1990;	//多级表头结果将多个map对象合并为单个map保存到数据库
	
	public static final String DATABASE_ENTITY = "SYS_DW_USER_PROFILE";
	
	//数据库字段
	public static final String FIELD_ID = "ID";
	public static final String FIELD_VIEWID = "VIEWID";
	public static final String FIELD_UID = "USERID";
	public static final String FIELD_PROFILE_TYPE = "PROFILE_TYPE";
	public static final String FIELD_PROFILE_VAL = "PROFILE_VAL";
	public static final String FIELD_WIDTH = "WIDTH";
	public static final String FIELD_PAGE = "PAGE";
	public static final String FIELD_ISDISPLAY = "ISDISPLAY";
	public static final String FIELD_ORDERINDEX = "ORDERINDEX";
	
	private String id;
	
	private String viewId;
	
	private String uid;
	
	private int profileType;
	
	/**
	 * Entries count as displayed until setDisplay(false) runs.
	 */
	private boolean isDisplay =  true;

	private String profileVal;		//key=value;key=value
	
	private String width;			//key=width

	/**
	 * Stays -1 until setPage is called; getPage returns it unchanged.
	 */
	private int page = -1;
	
	/**
	 * Defaults to 0, so entries with no explicit order sort ahead of any with a positive index.
	 */
	private int orderIndex;			//列顺序，由小到大

	public String getId() {
		// Each String getter swaps a null field for an empty string and stores it. After the first
		// get the field itself is "", and callers never receive null from these getters.
		if(id == null) id = "";
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUid() {
		if(uid == null) uid = "";
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getWidth() {
		if(width == null) width = "";
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public int getOrderIndex() {
		return orderIndex;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}

	public String getViewId() {
		if(viewId == null) viewId = "";
		return viewId;
	}

	public void setViewId(String viewId) {
		this.viewId = viewId;
	}

	public int getProfileType() {
		return profileType;
	}

	public void setProfileType(int profileType) {
		this.profileType = profileType;
	}

	public boolean isDisplay() {
		return isDisplay;
	}

	public void setDisplay(boolean isDisplay) {
		this.isDisplay = isDisplay;
	}

	public String getProfileVal() {
		if(profileVal == null) profileVal = "";
		return profileVal;
	}

	public void setProfileVal(String profile_val) {
		this.profileVal = profile_val;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}
}
