/*
 * Connector aspect bound to a model; its isIntercept accepts every join point.
 */
package com.evvalio.apps.cc.connector.soap;

import com.evvalio.bpms.cc.aop.AbstCCAspect;
import com.evvalio.bpms.cc.aop.Joinpoint;
import com.evvalio.bpms.cc.model.CCModel;

public class SOAPAspect extends AbstCCAspect {

	public SOAPAspect(CCModel model) {
		super(model);
	}

	public boolean isIntercept(Joinpoint jp) {
		return true;
	}
}
