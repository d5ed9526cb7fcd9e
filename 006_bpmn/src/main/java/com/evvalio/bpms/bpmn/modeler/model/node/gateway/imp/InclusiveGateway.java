package com.evvalio.bpms.bpmn.modeler.model.node.gateway.imp;

import com.evvalio.bpms.bpmn.modeler.model.node.gateway.Gateway;

/**
* 包容网关
*
*/
public class InclusiveGateway extends Gateway {
	
}
