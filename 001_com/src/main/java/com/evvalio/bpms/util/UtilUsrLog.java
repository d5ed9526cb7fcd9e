/*
 * Static front for one Log4j logger for user logs, picked once when the class loads.
 */
package com.evvalio.bpms.util;

import com.evvalio.bpms.commons.log.logging.AWSLogger;
import com.evvalio.bpms.server.conf.server.AWSServerConf;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/***
 * 日志工具类
 * 
 */
public class UtilUsrLog {  
	
	private static Logger logger = null;
    static {  
    	// AWSLogger.init runs before the logger is looked up. In cluster mode the logger name is
    	// "USR-LOGGER-" plus the instance name, so each instance logs under its own name.
    	AWSLogger.init();
    	if(AWSServerConf.isClusterService()){
    		logger =  LogManager.getLogger("USR-LOGGER-"+AWSServerConf.getInstanceName());
    	}else{
    		logger =  LogManager.getLogger("USR-LOGGER"); 
    	}
    }
  
    public static void info(Object str) {  
    	logger.info(getStr(str));  
    }
    public static void debug(Object str) {
    	logger.debug(getStr(str));
    }    
    public static void warn(Object str) {  
    	logger.warn(getStr(str));  
    }
    public static void err(Object str) {  
    	logger.error(getStr(str));
    }  
    /**
     * Audit messages are written at error level, the same level as err.
     */
    public static void audit(Object str){
    	logger.error(getStr(str));
    }
    
    private static Object getStr(Object str){
    	return str;
    }
    
   
}
