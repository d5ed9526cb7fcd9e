package org.apache.cxf.interceptor;

import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.log.auditing.Auditor;
import com.evvalio.bpms.commons.log.auditing.model.LogModel;

import java.util.logging.Logger;

import org.apache.cxf.message.Message;

public class LoggingSoapIn extends LoggingInInterceptor {

	private CCModel cc;
	
	private boolean wsdl = false;
	
	
	/**
	 * A client reading the answers of a called service has no WSDL requests to skip.
	 */
	private boolean client = false;

	public LoggingSoapIn(CCModel cc) {
		this.cc = cc;
	}

	public LoggingSoapIn(CCModel cc, boolean client) {
		this.cc = cc;
		this.client = client;
	}

	@Override
	public void handleMessage(Message message) throws Fault {
		String query = (String) message.get(Message.QUERY_STRING);
		wsdl = !client && "wsdl".equalsIgnoreCase(query);
		if(wsdl||!cc.isLog()) return;
		Logger logger = super.getMessageLogger(message);
		logging(logger, message);
	}

	@Override
	protected void log(Logger logger, String message) {
		LogModel lg = new LogModel();
		lg.setLogCatalog("cc");
		lg.setLogObj(cc.getId());
		lg.setOp("IN");
		lg.setOpLevel(LogModel.LEVEL_INFO);
		lg.setOpInfo(message);
		try {
			Auditor.log(lg);
		} catch (Exception e) {
			System.err.println(e);
		}
	}
	
}
