/*
 * Sends the outgoing SOAP traffic of one CC model to the audit log instead of a java.util.logging
 * logger. handleMessage decides whether to log at all, and the inherited LoggingOutInterceptor
 * formats the message and passes the text to the overridden log method, which wraps it in a
 * LogModel.
 */
package org.apache.cxf.interceptor;

import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.log.auditing.Auditor;
import com.evvalio.bpms.commons.log.auditing.model.LogModel;

import java.util.logging.Logger;

import org.apache.cxf.message.Message;

/**
 * Writes the outgoing SOAP messages of a CC model to the audit log (catalog "cc") when the model's
 * log is on. For a published service (server) the WSDL answers are not logged.
 */
public class LoggingSoapOut extends LoggingOutInterceptor {

	private CCModel cc;

	/**
	 * Set only by the two-argument constructor; false means client side, where the WSDL check is
	 * skipped.
	 */
	private boolean server = false;

	public LoggingSoapOut(CCModel cc) {
		this.cc = cc;
	}

	public LoggingSoapOut(CCModel cc, boolean server) {
		this.cc = cc;
		this.server = server;
	}

	@Override
	public void handleMessage(Message message) throws Fault {
		if (!cc.isLog()) {
			return;
		}
		// On the server side, a request whose query string is "wsdl" in any case is a WSDL fetch
		// and its answer is not logged; the null checks cover messages with no exchange or no
		// inbound message.
		if (server && message.getExchange() != null && message.getExchange().getInMessage() != null) {
			String query = (String) message.getExchange().getInMessage().get(Message.QUERY_STRING);
			if ("wsdl".equalsIgnoreCase(query)) {
				return;
			}
		}
		super.handleMessage(message);
	}

	@Override
	protected void log(Logger logger, String message) {
		LogModel lg = new LogModel();
		lg.setLogCatalog("cc");
		lg.setLogObj(cc.getId());
		lg.setOp("OUT");
		lg.setOpLevel(LogModel.LEVEL_INFO);
		lg.setOpInfo(message);
		try {
			Auditor.log(lg);
		} catch (Exception e) {
			// A failing audit write is printed and swallowed rather than thrown into the
			// interceptor chain.
			System.err.println(e);
		}
	}
}
