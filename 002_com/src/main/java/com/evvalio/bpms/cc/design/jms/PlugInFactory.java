/*
 * Creates the PlugIn for a JMS connection either from its model id or from an already loaded
 * CCModel.
 */
package com.evvalio.bpms.cc.design.jms;

import com.evvalio.bpms.cc.model.CCModel;

import javax.jms.JMSException;
import javax.naming.NamingException;

public abstract interface PlugInFactory {
	public abstract PlugIn createPlugIn(String jmsId) throws JMSException, NamingException;
	
	public abstract PlugIn createPlugIn(CCModel model) throws JMSException, NamingException;
}
