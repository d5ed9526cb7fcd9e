/*
 * Factory that creates JBossMQPlugIn instances bound to itself and holds the RMI adaptor binding
 * those plug-ins need; set the binding first, or the plug-in constructor will throw.
 */
package com.evvalio.bpms.cc.design.jms.jbossmq;

import com.evvalio.bpms.cc.design.jms.PlugIn;
import com.evvalio.bpms.cc.design.jms.PlugInFactoryAbs;
import com.evvalio.bpms.cc.model.CCModel;

import javax.jms.JMSException;
import javax.naming.NamingException;

public class JBossMQPlugInFactory extends PlugInFactoryAbs {

	public PlugIn createPlugIn(CCModel model) throws JMSException, NamingException {
		return new JBossMQPlugIn(model, this);
	}

	public String getRmiAdaptorBinding() {
		return rmiAdaptorBinding;
	}

	public void setRmiAdaptorBinding(String rmiAdaptorBinding) {
		this.rmiAdaptorBinding = rmiAdaptorBinding;
	}

	private String rmiAdaptorBinding;
}
