/*
 * JMS design plug-in that resolves destinations by looking up their names in a JNDI context built
 * from the connection model. The factory passed in must already hold an RMI adaptor binding, so
 * setRmiAdaptorBinding has to be called on the factory before createPlugIn. Each
 * resolveDestination call opens its own context and closes it after the lookup, so no context is
 * shared between calls.
 */
package com.evvalio.bpms.cc.design.jms.jbossmq;

import com.evvalio.bpms.cc.Connector;
import com.evvalio.bpms.cc.connector.jms.JMSProfile;
import com.evvalio.bpms.cc.design.jms.CCJmsException;
import com.evvalio.bpms.cc.design.jms.DestinationModel;
import com.evvalio.bpms.cc.design.jms.PlugInAbs;
import com.evvalio.bpms.cc.model.CCModel;

import java.util.ArrayList;
import java.util.Collection;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.management.ObjectName;
import javax.naming.Context;

public class JBossMQPlugIn extends PlugInAbs {

   private JBossMQPlugInFactory factory;
   public JBossMQPlugIn(CCModel model, JBossMQPlugInFactory f) throws CCJmsException {
      super(model);
      factory = f;
      // The binding is checked at construction so a plug-in never exists without it; a null
      // binding aborts with CCJmsException.
      if( factory.getRmiAdaptorBinding() == null ){
         throw new CCJmsException("You must set rmiAdaptorBinding in the Admin Factory ");
      }
   }
   
   /**
    * A new context of the JNDI connection that the JMS connection names (cf.cc).
    */
   protected Context createContext() {
      return Connector.JNDI.binding(model.optString(JMSProfile.JNDI_CC)).getContext();
   }

   protected Collection discoverDurableSubscriptions(String topicName, String jndiName) throws JMSException {
      Collection result = new ArrayList();
      try {
         ObjectName name = new ObjectName("jboss.mq.destination:name=" + topicName + ",service=Topic" );
      }catch (Exception e) {
         e.printStackTrace();
      }

      return result;
   }
   
   public Destination resolveDestination(Session session, DestinationModel destinationModel) throws Exception {
     Context ctx = createContext() ;
      // The destination model's name is used as the JNDI name, and the cast throws
      // ClassCastException if the bound object is not a Destination.
      Destination dest = (Destination)ctx.lookup(destinationModel.getName()) ;
      ctx.close() ;
      return dest;
   }
}
