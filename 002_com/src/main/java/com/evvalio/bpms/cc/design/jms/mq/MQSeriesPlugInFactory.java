/*
 * Factory whose createPlugIn returns null for any model rather than a plug-in instance, so callers
 * must check the result.
 */
package com.evvalio.bpms.cc.design.jms.mq;

import com.evvalio.bpms.cc.design.jms.PlugIn;
import com.evvalio.bpms.cc.design.jms.PlugInFactoryAbs;
import com.evvalio.bpms.cc.model.CCModel;

import javax.jms.JMSException;
import javax.naming.NamingException;

public class MQSeriesPlugInFactory extends PlugInFactoryAbs {

   public PlugIn createPlugIn(CCModel model) throws JMSException, NamingException {
      return null;
   }
}
