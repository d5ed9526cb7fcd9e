/*
 * Buffers JSON documents bound for ES in one static bounded queue and builds such documents from
 * log4j events. At class load, init(true) creates the queue only if the log2es app directory is
 * installed. init(false) marks output started, reads the file-logging setting and creates the
 * queue if it is missing. stop drops the queue and restores file-only flags on
 * AWSRollingFileAppender. push and append need the queue: while it is null, documents are
 * discarded silently.
 */
package com.evvalio.bpms.commons.log.logging;

import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.impl.ThrowableProxy;
import org.apache.logging.log4j.util.ReadOnlyStringMap;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class Log2ESUtil {
	public final static int TYPE_LOG=1;
	public final static int TYPE_AUDIT=2;
	public final static int TYPE_SLA=3;
	
	public final static String FD_DOCTYPE="doct";
	public final static String FD_DATE="@timestamp";
	
	public final static String FD_CMD="cmd";
	public final static String FD_INST="inst";
	public final static String FD_USER="user";
	public final static String FD_IP="ip";
	public final static String FD_TRACEID="traceid";
	
	private final static String PROP_FILE_LOG_ENABLE="file.log.enable";
	
	public static boolean STARTED=false;
	private static BlockingQueue<JSONObject> eq=null;//用于在内存中缓存输出到ES的日志消息
	public static String APP_ES="com.evvalio.apps.addons.log2es";
	/**
	 * Counts failed offers so push warns at most ten times; stop and init(false) reset it.
	 */
	private static int logtimes=0;
	
	static {
		init(true);
		logtimes=0;
	}

	public static BlockingQueue<JSONObject> getQueue(){
		return eq;
	}
	public static boolean log2esExist(){
		File elkLog = new File("../apps/install",Log2ESUtil.APP_ES);
		return elkLog.exists();
	}
	/**
	 * Reads file.log.enable straight from the installed app's manifest.xml. It returns true when
	 * the manifest is absent, the property is not found, or reading fails.
	 */
	public static boolean isFileLog() {
    	
    	File elkLog = new File("../apps/install",Log2ESUtil.APP_ES);
		File srcManifest = new File(elkLog,"manifest.xml");
		boolean fileEnable=true;
	    if (srcManifest.exists()) {
			SAXReader saxreader = new SAXReader();
			try {
				Document updateDoc = saxreader.read(srcManifest);
				Element updateEl = updateDoc.getRootElement();
				List list = updateEl.element("properties").elements();
				for (Object n : list) {
					if (n instanceof Element && "file.log.enable".equals(((Element) n).attributeValue("name"))) {
						// parseBoolean yields false for any text other than "true", ignoring case.
						fileEnable=Boolean.parseBoolean(((Element) n).getTextTrim());
						break;
					}
				}
				return fileEnable;//是否文件输出由manifest.xml的file.log.enable决定
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
	    return fileEnable;//manifest.xml不存在或读取失败时默认文件输出
    	
    }
	
	public static synchronized void stop(){
		eq=null;
		STARTED=false;
		logtimes=0;
		
		AWSRollingFileAppender.ES_ENABLE=false;
		AWSRollingFileAppender.FILE_ENABLE=true;
	}
	public static synchronized void init(boolean startup){//修改安装状态
		if(!startup) {
			STARTED=true;
			AWSRollingFileAppender.ES_ENABLE=true;
			AWSRollingFileAppender.FILE_ENABLE=SDK.getAppAPI().getPropertyBooleanValue(APP_ES,PROP_FILE_LOG_ENABLE,true);
		}
		// An existing queue is kept, so repeated init calls never discard buffered documents; with
		// startup false the flags above are still updated first.
		if(eq!=null) {
			return;
		}
		boolean initQ=false;
		if(startup) {
			if(log2esExist()){
				initQ=true;
			}
		}else {//非启动调用时直接初始化队列
			logtimes=0;
			initQ=true;
		}
		if(initQ) {
			// With capacity 1000, push's offer fails once the queue is full and the document is
			// lost.
			eq=new ArrayBlockingQueue<JSONObject>(1000);
		}		
	}
	
	//往队列添加数据，队列已满时只记录前10次警告
	public static void push(JSONObject model){
		if(eq!=null) {//队列未初始化时丢弃
			// offer never blocks. Because of the short-circuit, logtimes advances only on a failed
			// offer, and the post-increment lets warnings fire for counts 0 through 9, exactly ten
			// times.
			if(!eq.offer(model) && logtimes++<10) {
				SDK.getAppAPI().warn(SDK.getAppAPI().getAppContext(APP_ES), "log to es fail");
			}
		}
	}
	
	public static void  append(LogEvent event) {
    	JSONObject jsonObject=new JSONObject();
    	jsonObject.put(Log2ESUtil.FD_DOCTYPE, Log2ESUtil.TYPE_LOG);
    	jsonObject.put(Log2ESUtil.FD_INST, AWSServerConf.getInstanceName());
    	jsonObject.put("name", event.getLoggerName());
    	if(event.getSource()!=null) {//这个事件创建的来源
    		jsonObject.put("source", JSON.toJSONString(event.getSource()));
    	}
    	jsonObject.put("level", event.getLevel().name());
    	jsonObject.put("message", event.getMessage().getFormattedMessage());
    	
        //捕获的异常
    	if(event.getThrown()!=null) {//异常信息
    		// The proxy supplies the exception's name and message, and the full stack trace text
    		// is rendered from its throwable.
    		ThrowableProxy thrownProxy=event.getThrownProxy();
    		JSONObject thrown=new JSONObject();
    		if(thrownProxy.getName()!=null) {
    			thrown.put("name", thrownProxy.getName());
    		}
    		if(thrownProxy.getMessage()!=null) {
    			thrown.put("msg", thrownProxy.getMessage());
    		}
    		thrown.put("stackTrace",ExceptionUtils.getStackTrace(thrownProxy.getThrowable()));
    		jsonObject.put("thrown",thrown);
    	}
    	jsonObject.put(Log2ESUtil.FD_DATE, event.getTimeMillis());
	    ReadOnlyStringMap rm= event.getContextData();
	    // Context entries are copied last, so a key that matches an earlier field name such as
	    // message replaces that field.
	    rm.forEach((String key, Object value) -> jsonObject.put(key, value));
	    
	    Log2ESUtil.push(jsonObject);
    }
  
}
