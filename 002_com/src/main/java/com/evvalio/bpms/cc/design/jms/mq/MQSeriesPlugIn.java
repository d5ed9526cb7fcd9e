/*
 * Plug-in that keeps its CCModel through PlugInAbs and resolves no destination: resolveDestination
 * returns null for any session and destination model, so callers must handle a null Destination.
 */
package com.evvalio.bpms.cc.design.jms.mq;

import com.evvalio.bpms.cc.design.jms.DestinationModel;
import com.evvalio.bpms.cc.design.jms.PlugIn;
import com.evvalio.bpms.cc.design.jms.PlugInAbs;
import com.evvalio.bpms.cc.model.CCModel;

import javax.jms.Destination;
import javax.jms.Session;

public class MQSeriesPlugIn extends PlugInAbs implements PlugIn {
   public MQSeriesPlugIn(CCModel model) {
      super(model);
   }

   public Destination resolveDestination(Session session, DestinationModel destinationModel) {
      return null;
   }
}
