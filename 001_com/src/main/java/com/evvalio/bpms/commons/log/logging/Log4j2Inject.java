/*
 * Adds request data to the context of each log4j event. On a thread with a dispatcher context it
 * puts the command, client IP and trace id, then the user's UID when a user context exists, and
 * finally the configured properties. rawContextData returns the plain thread context map.
 */
package com.evvalio.bpms.commons.log.logging;

import com.evvalio.bpms.server.DispatcherRequest;

import java.util.List;

import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.ContextDataInjector;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.impl.ThreadContextDataInjector;
import org.apache.logging.log4j.util.ReadOnlyStringMap;
import org.apache.logging.log4j.util.StringMap;

public class Log4j2Inject implements ContextDataInjector{

	@Override
	public StringMap injectContextData(List<Property> props, StringMap reusable) {

		 if(DispatcherRequest.getContext()!=null) {
			reusable.putValue(Log2ESUtil.FD_CMD,DispatcherRequest.getContext().getExchange().getCmd());
			reusable.putValue(Log2ESUtil.FD_IP, DispatcherRequest.getContext().getIp());
			reusable.putValue(Log2ESUtil.FD_TRACEID, DispatcherRequest.getContext().getExchange().getId());
		 }
		 if(DispatcherRequest.getUserContext()!=null) {
			 reusable.putValue(Log2ESUtil.FD_USER,DispatcherRequest.getUserContext().getUID());
		 }
		// Properties are written after the request fields, so one with the key cmd, ip, traceid or
		// user replaces that value.
		ThreadContextDataInjector.copyProperties(props, reusable);
		return reusable;
	}

	@Override
	public ReadOnlyStringMap rawContextData() {
		return ThreadContext.getThreadContextMap().getReadOnlyContextData();
	}

}
