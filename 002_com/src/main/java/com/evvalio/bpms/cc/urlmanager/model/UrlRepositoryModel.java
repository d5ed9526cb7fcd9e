/*
 * Holds one row of the SYS_URL table. The string constants name its columns, and the public fields
 * carry their values. A URL belongs to a group through its group UUID, and a blank group UUID
 * makes it a root-level entry in the tree built by UrlRepositoryUtil. Status and page type both
 * start at 0, which is outside the enabled value 1 and the page-type values 1 and 2 described
 * below, until the caller sets them.
 */
package com.evvalio.bpms.cc.urlmanager.model;

import com.evvalio.bpms.commons.mvc.model.PlatformMetaModelBean;

import java.sql.Timestamp;

public class UrlRepositoryModel extends PlatformMetaModelBean
{

	public static final String DATABASE_ENTITY = "SYS_URL";

	public static final String FIELD_ID = "ID";
	public static final String FIELD_UUID = "UUID";
	/**
	 * Shown as the tree node's name and searched, together with the URL, by the substring filter.
	 */
	public static final String FIELD_URL_NAME = "URLNAME";
	public static final String FIELD_STATUS = "STATUS";
	/**
	 * Sent to the client as the node's qtip and matched by the filter as a case-sensitive
	 * substring.
	 */
	public static final String FIELD_URL = "URL";
	public static final String FIELD_PAGE_TYPE = "PAGETYPE";
	/**
	 * Compared with the requested group UUID by exact equality, so stray spaces stop a URL from
	 * appearing under its group.
	 */
	public static final String FIELD_GROUP_UUID = "GROUPUUID";
	public static final String FIELD_CREATE_USER = "CREATEUSER";
	public static final String FIELD_UPDATE_USER = "UPDATEUSER";
	public static final String FIELD_CREATE_DATE = "CREATEDATE";
	public static final String FIELD_UPDATE_DATE = "UPDATEDATE";

	/**
	 * 唯一主键
	 */
	public String _id = "";

	/**
	 * 用url名称生成uuid
	 */
	public String _uuid = "";

	/**
	 * url名称
	 */
	public String _urlname = "";
	/**
	 * url启用状态值1表示启用,值0表示不启用
	 */
	public int _status = 0;

	/**
	 * url地址
	 */
	public String _url = "";

	/**
	 * 页面类型
	 * 全屏1
	 * 非全屏2
	 */
	public int _pagetype = 0;

	/**
	 * 所属的分组UUID
	 */
	public String _groupuuid = "";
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
