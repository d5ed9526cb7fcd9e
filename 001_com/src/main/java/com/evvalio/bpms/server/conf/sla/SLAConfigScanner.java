/*
 * Polls conf/aws-sla.xml and calls AWSSLAConf.readXML when the file's timestamp differs from the
 * one last recorded. A missing file is skipped.
 */
package com.evvalio.bpms.server.conf.sla;

import com.evvalio.apps.resource.scanner.AbstScanner;
import com.evvalio.apps.resource.scanner.IScanner;

import java.io.File;

public class SLAConfigScanner extends AbstScanner implements IScanner {

	public SLAConfigScanner() {
		setName("AWS SLA Config Scanner");
		setInterval(10000L);
	}

	public void scan() {
		File xmlFile = new File("conf/aws-sla.xml");
		if (!xmlFile.exists()) {
			return;
		}
		if (AWSSLAConf.getLastModified() != xmlFile.lastModified()) {
			AWSSLAConf.readXML();
		}
	}
}
