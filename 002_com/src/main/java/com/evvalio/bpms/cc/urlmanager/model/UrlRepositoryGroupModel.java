/*
 * Holds one row of the SYS_URL_GROUP table. The string constants name its columns, and the public
 * fields carry their values, starting as empty strings except the two timestamps, which stay null
 * until set. Groups form a tree through the parent UUID, and a blank parent UUID marks a root
 * group; the utility's root listing and location walk both rely on this.
 */
package com.evvalio.bpms.cc.urlmanager.model;

import com.evvalio.bpms.commons.mvc.model.PlatformMetaModelBean;

import java.sql.Timestamp;

public class UrlRepositoryGroupModel extends PlatformMetaModelBean
{

	public static final String DATABASE_ENTITY = "SYS_URL_GROUP";
	public static final String FIELD_ID = "ID";
	public static final String FIELD_UUID = "UUID";
	public static final String FIELD_GROUP_NAME = "GROUPNAME";
	/**
	 * Read by checkAc as a space-separated list of entries; each non-blank entry is resolved to a
	 * user id and compared with the caller's UID.
	 */
	public static final String FIELD_URL_MASTER = "URLMASTER";
	public static final String FIELD_PARENT_UUID = "PARENTUUID";
	public static final String FIELD_CREATE_USER = "CREATEUSER";
	public static final String FIELD_UPDATE_USER = "UPDATEUSER";
	public static final String FIELD_CREATE_DATE = "CREATEDATE";
	public static final String FIELD_UPDATE_DATE = "UPDATEDATE";

	/** 唯一键*/
	public String _id = "";

	/**
	 * 用url名称生成uuid
	 */
	public String _uuid = "";

	/**
	 * url分组名称
	 */
	public String _groupname = "";
	/**
	 * url库管理者
	 */
	public String _urlmaster = "";
	/**
	 * 父级节点UUID
	 */
	public String _parentUUID = "";
	/**
	 * 创建者
	 */
	public String _createuser = "";
	/**
	 * 更新者
	 */
	public String _updateuser = "";
	/**
	 * 创建日期
	 */
	public Timestamp _createdate;
	/**
	 * 更新日期
	 */
	public Timestamp _updatedate;

	
}
