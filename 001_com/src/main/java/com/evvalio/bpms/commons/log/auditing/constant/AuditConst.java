/*
 * Holds the string keys that audit entries use for channels, catalogs and operations, and turns a
 * key into display text for the current user's language. Each of the three lookup methods prepends
 * its own private prefix to the given value and asks the "_bpm.platform" resource set for it in
 * the language of the request's user context. If the result still begins with that prefix, the
 * method treats the entry as untranslated and returns the raw value. Every lookup therefore needs
 * a user context on the current request.
 */
package com.evvalio.bpms.commons.log.auditing.constant;

import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.sdk.local.SDK;

public class AuditConst {
	@Deprecated
	public static final String CHANNEL_APP = "APP";
	
	/**
	 * 集成服务运行日志通道键值
	 */
	public static final String CHANNEL_INTEGERAT = "INTEGERAT";
	/**
	 * 系统运行日志通道键值
	 */
	public static final String CHANNEL_SYSTEM = "SYSTEM";
	/**
	 * 安全运行日志通道键值
	 */
	public static final String CHANNEL_SECURITY = "SECURITY";
	/**
	 * 业务运行日志通道键值
	 */
	public static final String CHANNEL_CLIENT = "CLIENT";
	
	public static final String CATALOG_JOB = "job";
	/**
	 * 办理历史日志目录编号
	 */
	public static final String CATALOG_CC = "cc";
	public static final String CATALOG_PROCESS = "client";
	/**
	 * 模型管理
	 */
	public static final String CATALOG_MODEL = "model";
	/**
	 * 云管理
	 */
	public static final String CATALOG_AMC = "amc";
	/**
	 * 文件明细日志
	 */
	public static final String CATALOG_FILE = "A10";
	/**
	 * 待办日志
	 */
	public static final String CATALOG_WORKLIST = "C01";
	/**
	 * 组织架构审计
	 */
	public static final String CATALOG_ORG = "org";
	public static final String CATALOG_PRM = "prm";
	public static final String CATALOG_NAV = "nav";
	/**
	 * 云组件
	 */
	public static final String CATALOG_ADDONS = "addons";
	
	public static final String CATALOG_FREEZE = "freeze";
	public static final String CATALOG_UNAUTHORIZED = "unauthorized";

	public static final String OP_JOB_VETO = "veto";
	public static final String OP_JOB_MISFIRE = "misfire";
	public final static String OP_JOB_EXEC = "exec";
	public static final String OP_CALL = "call";
	public static final String OP_ACCESS = "access";
	public static final String OP_PRINT = "print";
	public static final String OP_RENAME = "rename";
	public static final String OP_UPDATE = "update";
	public static final String OP_DELETE = "delete";
	public static final String OP_CANCEL = "cancel";
	public static final String OP_SUSPEND = "suspend";
	public static final String OP_RESUME = "resume";
	public static final String OP_TRANSFER = "transfer";
	public static final String OP_UPLOAD = "upload";
	public static final String OP_DOWNLOAD = "download";
	public static final String OP_INSTALL = "install";
	public static final String OP_UPGRADE = "upgrade";
	public static final String OP_RESTORE = "restore";
	public static final String OP_UNINSTALL = "uninstall";
	public static final String OP_reset = "reset";
	public static final String OP_disable = "disable";
	public static final String OP_active = "active";
	
	/**
	 * Prefixes of the resource keys built by the lookup methods below; each one also serves as the
	 * marker that a lookup came back untranslated.
	 */
	private static final String channel_ = "audit.channel.";
	private static final String catalog_ = "audit.catalog.";
	private static final String op_ = "audit.op.";
	
	/**
	 * Example: getOpI18N("delete") looks up "audit.op.delete". A result that starts with
	 * "audit.op." gives back "delete"; any other result is returned as the localized text.
	 */
	public static String getOpI18N(String str){
		// If getUserContext() returns null, which LogDao.insert allows for, calling getLanguage()
		// here throws NullPointerException.
		String langCode = DispatcherRequest.getUserContext().getLanguage();
		String key = op_ + str;
		String v = SDK.getAppAPI().i18NValue("_bpm.platform", langCode, key);
		if(v.startsWith(op_)){
			return str;
		}else{
			return v;
		}
	}
	/**
	 * Same scheme as getOpI18N, with keys under "audit.catalog.", so "org" is looked up as
	 * "audit.catalog.org".
	 */
	public static String getCatalogI18N(String str){
		String langCode = DispatcherRequest.getUserContext().getLanguage();
		String key = catalog_ + str;
		String v = SDK.getAppAPI().i18NValue("_bpm.platform", langCode, key);
		if(v.startsWith(catalog_)){
			return str;
		}else{
			return v;
		}
	}
	/**
	 * Same scheme as getOpI18N, with keys under "audit.channel.", so "SYSTEM" is looked up as
	 * "audit.channel.SYSTEM".
	 */
	public static String getChannelI18N(String str){
		String langCode = DispatcherRequest.getUserContext().getLanguage();
		String key = channel_ + str;
		String v = SDK.getAppAPI().i18NValue("_bpm.platform", langCode, key);
		if(v.startsWith(channel_)){
			return str;
		}else{
			return v;
		}
	}
}
