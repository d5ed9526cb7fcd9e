/*
 * On "profile", prints the settings held by the conf classes for conf/server.xml and
 * conf/aws-portal.xml. These are the instance name and version, main port and shell flag, database
 * provider, URL and user name, debug flags, each extra property, and the portal URL. All values
 * come from static getters, so they show what those classes hold at the moment of the call. Other
 * lines return false.
 */
package com.evvalio.bpms.server.shellcommand;

import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.server.conf.server.AWSServerConf;

import java.util.Map;

public class ProfileCommand implements BaseCommand {

	@Override
	public boolean executeCommand(String cmd) {
		if (cmd.equals("profile")) {
			System.out.println("[conf/server.xml]");
			System.out.println("instanceName=" + AWSServerConf.getInstanceName() + ",version=" + AWSServerConf.getVersion());
			System.out.println("mainServer.port=" + AWSServerConf.getMainServerPort() + ",shell=" + AWSServerConf.isMainServerShell());
			System.out.println("database.provider=" + AWSServerConf.getDatabaseProvider() + ",url=" + AWSServerConf.getDatabaseUrl() + ",username=" + AWSServerConf.getDatabaseUsername());
			System.out.println("debug.sql=" + AWSServerConf.isDebugSql() + ",debug.cmd=" + AWSServerConf.isDebugCmd());
			// One line per entry, as "property key=value", in the map's own iteration order.
			for (Map.Entry<String, String> e : AWSServerConf.getProperties().entrySet()) {
				System.out.println("property " + e.getKey() + "=" + e.getValue());
			}
			System.out.println("[conf/aws-portal.xml]");
			System.out.println("url=" + AWSPortalConf.getUrl());
			return true;
		}
		return false;
	}

	public String help() {
		StringBuilder sb = new StringBuilder();
		sb.append("[profile]\n");
		sb.append("-----------------------------------\n");
		sb.append("显示当前服务配置\n");
		return sb.toString();
	}
}
