/*
 * Shared string constants: the type keys of the connection models, two operation names and three
 * group names.
 */
package com.evvalio.bpms.cc;

public interface CCConst {
	
	public static final String TYPE_JDBC = "jdbc";// 数据库连接
	public static final String TYPE_WS = "ws"; //  webservice
	public static final String TYPE_LDAP = "ldap"; //LDAP
	public static final String TYPE_JMS = "jms"; //JMS服务器
	public static final String TYPE_FTP = "ftp";
	public static final String TYPE_VFS = "vfs";
	public static final String TYPE_NATIVECALL = "nativecall";
	public static final String TYPE_HTTP = "http";
	public static final String TYPE_COM = "com";		
	public static final String TYPE_APP_SAP = "sap";
	public static final String TYPE_APP_JDE = "jde";
	public static final String TYPE_DBPOLL = "dbpoll";
	public static final String TYPE_FILEPOLL = "filepoll";
	public static final String TYPE_SERVICETASK = "servicetask";
	public static final String TYPE_KEYSTORE = "keystore";
	public static final String TYPE_WSPOLICY = "wspolicy";
	public static final String TYPE_SYSIDENTITY = "sysidentity";
	public static final String TYPE_WSPROVIDER = "wsprovider";
	public static final String TYPE_LOGIN = "login";
	public static final String TYPE_REDIS = "redis";
	public static final String TYPE_HBASE = "hbase";
	/**
	 * Unlike the other type keys, this value is mixed case, so a case-sensitive comparison must
	 * use "mongoDB" exactly as written.
	 */
	public static final String TYPE_MONGODB = "mongoDB";
	public static final String TYPE_KAFKA= "kafka";
	public static final String TYPE_ZOOKEEPER = "zookeeper";
	public static final String TYPE_SPARK = "spark";
	/**
	 * These operation names form a separate set from the type keys above and are not themselves
	 * connection types.
	 */
	public static final String OPERAT_EDIT = "edit";
	public static final String OPERAT_CREATE = "create";
	
	public static final String GROUP_TECH = "tech";
	
	public static final String GROUP_APP = "app";
	
	public static final String GROUP_SR = "sr";
}
