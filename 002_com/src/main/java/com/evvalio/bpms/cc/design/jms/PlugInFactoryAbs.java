/*
 * Implements the id-based createPlugIn by fetching the model from CCCache and delegating to the
 * CCModel overload that subclasses supply.
 */
package com.evvalio.bpms.cc.design.jms;

import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.model.CCModel;

import javax.jms.JMSException;
import javax.naming.NamingException;

public abstract class PlugInFactoryAbs implements PlugInFactory {
	@Override
	public PlugIn createPlugIn(String jmsId) throws JMSException, NamingException { 
		return createPlugIn(CCCache.getInstance().getModel(jmsId));
	}
}
