/*
 * Polls conf/server.xml on an interval of 10000 and, when the file's modification time no longer
 * matches the one AWSServerConf recorded, reloads the shared server settings. Some values are
 * captured before the reload: ip, both connector ports, database provider, url, username,
 * password, driver, initial size and the main-server shell flag. Each is compared with the
 * reloaded value afterwards. A differing value is written back to AWSServerConf and a console
 * message says it needs a restart, so the in-memory settings keep the values the server is running
 * with.
 */
package com.evvalio.bpms.server.conf.server;

import com.evvalio.apps.resource.scanner.AbstScanner;
import com.evvalio.apps.resource.scanner.IScanner;
import com.evvalio.bpms.util.ConsolePrinter;

import java.io.File;

public class ServerXMLScanner extends AbstScanner implements IScanner {

	public ServerXMLScanner() {
		setName("AWS Server Config Scanner");
		setInterval(10000L);
	}

	public void scan() {
		File xmlFile = new File("conf/server.xml");
		if (!xmlFile.exists()) {
			return;
		}
		// Any difference, newer or older, triggers a reload; an equal timestamp means the file is
		// unchanged since it was last read.
		if (AWSServerConf.getLastModified() != xmlFile.lastModified()) {
			// 变化前
			String ip = AWSServerConf.getIp();
			int mainServerPort = AWSServerConf.getMainServerPort();
			int fileServerPort = AWSServerConf.getFileServerPort();

			String provider = AWSServerConf.getDatabaseProvider();
			String driver = AWSServerConf.getDatabaseDriver();
			String url = AWSServerConf.getDatabaseUrl();
			String username = AWSServerConf.getDatabaseUsername();
			String password = AWSServerConf.getDatabasePassword();
			int initialSize = AWSServerConf.getDatabaseInitialSize();
			
			boolean shell = AWSServerConf.isMainServerShell();
			
			// The captured values above must be taken before this call, since readXML replaces
			// them in AWSServerConf.
			AWSServerConf.isInit = false;
			AWSServerConf.readXML();// 自动重新加载
			// 变化后
		    ConsolePrinter.info("[conf/server.xml]配置文件[更新]");
			// String settings are compared by calling equals on the captured value, and int and
			// boolean settings with !=.
			if (!ip.equals(AWSServerConf.getIp())) {
				AWSServerConf.setIp(ip);// 强制为原来的值
				ConsolePrinter.info("[conf/server.xml]配置文件[ip已更新，重新启动生效]");
			}
			if(mainServerPort!=AWSServerConf.getMainServerPort()){	
				AWSServerConf.setMainServerPort(mainServerPort);// 强制为原来的值
				ConsolePrinter.info("[conf/server.xml]配置文件[mainConnector/port已更新，重新启动生效]");
			}
			if(fileServerPort!=AWSServerConf.getFileServerPort()){	
				AWSServerConf.setFileServerPort(fileServerPort);// 强制为原来的值
				ConsolePrinter.info("[conf/server.xml]配置文件[fileConnector/port已更新，重新启动生效]");
			}
			
			if (!provider.equals(AWSServerConf.getDatabaseProvider())) {
				AWSServerConf.setDatabaseProvider(provider);// 强制为原来的值
				ConsolePrinter.info("[conf/server.xml]配置文件[database/provider已更新，重新启动生效]");
			}
			if (!url.equals(AWSServerConf.getDatabaseUrl())) {
				AWSServerConf.setDatabaseUrl(url);// 强制为原来的值
				ConsolePrinter.info("[conf/server.xml]配置文件[database/url已更新，重新启动生效]");
			}
			if (!username.equals(AWSServerConf.getDatabaseUsername())) {
				AWSServerConf.setDatabaseUsername(username);// 强制为原来的值
				ConsolePrinter.info("[conf/server.xml]配置文件[database/username已更新，重新启动生效]");
			}
			if (!password.equals(AWSServerConf.getDatabasePassword())) {
				AWSServerConf.setDatabasePassword(password);// 强制为原来的值
				ConsolePrinter.info("[conf/server.xml]配置文件[database/password已更新，重新启动生效]");
			}
			if (!driver.equals(AWSServerConf.getDatabaseDriver())) {
				AWSServerConf.setDatabaseDriver(driver);// 强制为原来的值
				ConsolePrinter.info("[conf/server.xml]配置文件[database/driver已更新，重新启动生效]");
			}
			if (initialSize!=AWSServerConf.getDatabaseInitialSize()) {
				AWSServerConf.setDatabaseInitialSize(initialSize);// 强制为原来的值
				ConsolePrinter.info("[conf/server.xml]配置文件[database/initialSize已更新，重新启动生效]");
			}
			
			
			if (shell!=AWSServerConf.isMainServerShell()) {
				AWSServerConf.setMainServerShell(shell);// 强制为原来的值
				ConsolePrinter.info("[conf/server.xml]配置文件[mainConnector/shell已更新，重新启动生效]");
			}
		}
	}

}
