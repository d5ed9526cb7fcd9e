/*
 * Routes SQL, command, cache and general access messages to four named log4j loggers. At class
 * load it bridges java.util.logging into SLF4J and replaces System.out and System.err with streams
 * that log at INFO and ERROR. checkChange compares the modification time of conf/aws-log4j.xml
 * with the recorded one and reconfigures the log4j context when they differ.
 */
package com.evvalio.bpms.commons.log.logging;

import com.evvalio.bpms.server.DispatcherRequest;

import java.io.File;
import java.io.PrintStream;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.slf4j.bridge.SLF4JBridgeHandler;

public class AWSLogger {
	private static Logger SQL = LogManager.getLogger("com.evvalio.sql");
	private static Logger CMD = LogManager.getLogger("com.evvalio.cmd");
	private static Logger CACHE = LogManager.getLogger("com.evvalio.cache");
	private static Logger ACCESS = LogManager.getLogger("com.evvalio");
    /**
     * Recorded at class load. File.lastModified returns 0 for a missing file, so a file created
     * later counts as changed.
     */
    private static long lastModify = new File("conf/aws-log4j.xml").lastModified();
	static {
		// Removing the root handlers first stops java.util.logging records from being printed by
		// the default console handler as well as through SLF4J.
		SLF4JBridgeHandler.removeHandlersForRootLogger();
		SLF4JBridgeHandler.install();
		System.setOut(new PrintStream(new LoggingOutputStream(Level.INFO), true));
		System.setErr(new PrintStream(new LoggingOutputStream(Level.ERROR), true));
	}

	/**
	 * The body is empty, so calling it only makes sure the static block above has run.
	 */
	public static void init() {

	}

	public static void sql2access(boolean sucess, String sql) {
		StringBuilder msg = new StringBuilder();
		msg.append("[Type=LOCAL]");
		if(DispatcherRequest.getContext()!=null) {
			// The exchange id is added only while DispatcherRequest reports a current context.
			msg.append("[WebID=").append(DispatcherRequest.getContext().getExchange().getId()).append("]");
		}
		msg.append("[").append(sucess ? "SUCCESS" : "ERROR").append("]");
		msg.append("[").append(Thread.currentThread().getName()).append("]");
		// A full message looks like [Type=LOCAL][WebID=x][SUCCESS][main][select 1].
		msg.append("[").append(sql).append("]");
		SQL.info(msg);
	}

	public static void cmd2access(String msg) {
		CMD.info(msg);
	}

	public static void cache2access(String msg) {
		CACHE.info(new StringBuilder("[Type=CACHE]").append(msg).toString());
	}

	public static void access(Object obj) {
		ACCESS.info(obj);
	}
	
	public static void checkChange(){
		File xmlFile = new File("conf/aws-log4j.xml");
        if (!xmlFile.exists()) {
            return;
        }
        if(changed(xmlFile)){
        	// The new timestamp is stored before reconfiguring, so the next check sees no change
        	// and does not reload again.
        	lastModify = xmlFile.lastModified();
        	LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
    		ctx.reconfigure();
        }
	}
	
	private static boolean changed(File xmlFile){
		if(lastModify!=xmlFile.lastModified()){
			return true;
		}
    	return false;
	}
}
