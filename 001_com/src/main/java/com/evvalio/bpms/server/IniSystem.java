/*
 * Prepares the server once per process. It creates the log directory and points log4j at its
 * configuration file when that file exists. It then forces the three configuration classes to load
 * and prints a one-line summary. initEngine is synchronized and guarded by a flag, so a second or
 * concurrent call returns at once after the first one has finished.
 */
package com.evvalio.bpms.server;

import com.evvalio.bpms.server.conf.ConfigConst;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.server.conf.sla.AWSSLAConf;
import com.evvalio.bpms.util.ConsolePrinter;

import java.io.File;

import org.apache.logging.log4j.core.config.Configurator;

/**
 * Reads the settings of the server from its working directory: conf/server.xml, conf/aws-portal.xml,
 * conf/aws-sla.xml, and sets up logging from conf/aws-log4j.xml. Each file is read once.
 */
public final class IniSystem {

	private static boolean engineInit = false;

	private IniSystem() {
	}

	public static synchronized void initEngine() {
		if (engineInit) {
			return;
		}
		// The log directory is made before logging is configured, so the configuration can write
		// files there.
		File logDir = new File(ConfigConst.DIR_LOG_ROOT);
		if (!logDir.exists()) {
			logDir.mkdirs();
		}
		File log4j = new File(ConfigConst.FILE_CONF_LOG4J);
		if (log4j.isFile()) {
			Configurator.initialize(null, log4j.getPath());
		} else {
			ConsolePrinter.warn("Not find[" + ConfigConst.FILE_CONF_LOG4J + "]");
		}
		// The scanners read their file when the class is first used; a missing or broken file stops the process.
		AWSServerConf.isInit();
		AWSPortalConf.isInit();
		AWSSLAConf.isService();
		ConsolePrinter.info("[" + ConfigConst.FILE_CONF_SERVER + "][instance=" + AWSServerConf.getInstanceName() + "][port=" + AWSServerConf.getMainServerPort() + "][" + AWSServerConf.getDatabaseProvider() + "]");
		// The flag is set only after every step succeeded. A call that threw leaves it false, and
		// a later call tries again.
		engineInit = true;
	}
}
