/*
 * Holds fixed relative paths to configuration files and templates, environment codes and fixed
 * record ids. It also works out the log directory and console log file name from server
 * configuration when the class loads.
 */
package com.evvalio.bpms.server.conf;

import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.UtilString;

public final class ConfigConst {

	/**
	 * The paths are relative, so a java.io.File built from them, as AWSPortalConf does, resolves
	 * against the process working directory.
	 */
	public final static String DIR_CONFIG_ROOT = "conf/";

	public final static String DIR_TPL = "conf/tpl/";

	/**
	 * BPMN模板目录
	 */
	public final static String DIR_BPMN_TPL = "conf/tpl/bpmn/";

	/**
	 * 日志文件所在的根目录
	 */
	public final static String DIR_LOG_ROOT = UtilString.isEmpty(AWSServerConf.getProperty("logs.path")) ? "../logs/"
			: AWSServerConf.getProperty("logs.path");

	/**
	 * 服务器配置
	 */
	public final static String FILE_CONF_SERVER = "conf/server.xml";

	/**
	 * 门户配置
	 */
	public final static String FILE_CONF_PORTAL = "conf/aws-portal.xml";

	/**
	 * 服务水平配置
	 */
	public final static String FILE_CONF_SLA = "conf/aws-sla.xml";

	/**
	 * 日志配置
	 */
	public final static String FILE_CONF_LOG4J = "conf/aws-log4j.xml";

	public final static String FILE_CONF_LOG = "conf/aws-audit.xml";

	/**
	 * 控制台日志文件
	 */
	public static String FILE_LOG_CONSOLE;

	public static final String ENV_PRD = "PRD";

	public static final String ENV_QAS = "QAS";

	public static final String ENV_DEV = "DEV";

	public static final String ENV_TEST = "TEST";
	
	/**
	 * 系统默认用户头像文件
	 */
	public static final String FILE_USER_PHOTO = "conf/tpl/user.photo.jpg";
	
	public static final String DEPARTMENT_PID = "0";
	
	public static final String COMPANY_FIRST_ID = "8911e732-b42a-4556-853f-ad32761bcbee";

	public static final String CONSOLE_SYSTEM_ID = "obj_ed721d4f4b5e468caa6fb5e0438c9918";

	public static final String CONSOLE_HOMEPAGE_ID = "obj_ce318c5a66d546afbe22db8fa0c2f4eb";

	/**
	 * 控制台管理员角色
	 */
	public static final String CONSOLE_ADMIN_ROLE_ID = "d102c89d-55f3-4865-9d5c-c00b7f47b803";

	public static final String SYS_NAV_HOME_PAGE = "obj_00093403df6a17ed729913d64f48f930";

	public static final String SYS_NAV_MAINTAIN_MENU_ID = "obj_007801f265cbfd38310eb1acdd53dc02";

	public static final String SYS_SECURITY_ADMIN_ID = "ff6a0ce9-1a01-4091-b8c2-7eb3547b0c31";

	static {
		// Static initializers run in the order they appear, so DIR_LOG_ROOT is already set here.
		// With logs.path blank this gives "../logs/aws.log". A configured logs.path is joined as
		// written, so it needs its own trailing separator.
		FILE_LOG_CONSOLE = DIR_LOG_ROOT + "aws.log";
		// In cluster mode each instance logs to a file named after itself. For example, instance
		// "node1" with the default root gives "../logs/node1.log".
		if (AWSServerConf.isClusterService()) {
			FILE_LOG_CONSOLE = DIR_LOG_ROOT + AWSServerConf.getInstanceName() + ".log";
		}
	}
}
