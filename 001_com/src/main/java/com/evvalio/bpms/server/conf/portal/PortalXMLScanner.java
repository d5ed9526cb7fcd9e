/*
 * Polls conf/aws-portal.xml and, when its modification time differs from the one AWSPortalConf
 * last recorded, reloads the shared portal settings. The login adapter and SSO provider are
 * captured before the reload and compared afterwards. A changed login adapter is only reported. A
 * changed SSO provider is reported and written back to its prior value.
 */
package com.evvalio.bpms.server.conf.portal;

import com.evvalio.apps.resource.scanner.AbstScanner;
import com.evvalio.apps.resource.scanner.IScanner;
import com.evvalio.bpms.util.ConsolePrinter;

import java.io.File;

public class PortalXMLScanner extends AbstScanner implements IScanner {

	public PortalXMLScanner() {
		setName("AWS Portal Config Scanner");
		setInterval(10000L);
	}

	public void scan() {
		File xmlFile = new File("conf/aws-portal.xml");
		if (!xmlFile.exists()) {
			return;
		}
		if (AWSPortalConf.getLastModified() != xmlFile.lastModified()) {
			// 变化前
			String loginAdapter = AWSPortalConf.getSecurityLoginAdapter();
			String provider = AWSPortalConf.getSsoProvider();
			if (AWSPortalConf.getLastModified() != xmlFile.lastModified()) {
				ConsolePrinter.info("[conf/aws-portal.xml]配置文件[更新]");
			}
			AWSPortalConf.isInit = false;
			AWSPortalConf.readXML();// 自动重新加载
			// 变化后
			if(!loginAdapter.equals(AWSPortalConf.getSecurityLoginAdapter())){
				ConsolePrinter.info("[conf/aws-portal.xml]配置文件[loginAdapter已更新，如果注册bin/patch目录新加的文件，重新启动生效；已经存在类和应用中的类直接生效]");	
			}
			if (!provider.equals(AWSPortalConf.getSsoProvider())) {
				// provider was captured before readXML, so writing it back undoes the reload for
				// this one field only.
				AWSPortalConf.setSsoProvider(provider);// 强制为原来的值
				ConsolePrinter.info("[conf/aws-portal.xml]配置文件[sso/provider已更新，重新启动生效]");
			}
		}
	}

}
