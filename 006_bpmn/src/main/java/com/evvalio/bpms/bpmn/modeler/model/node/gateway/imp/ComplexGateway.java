package com.evvalio.bpms.bpmn.modeler.model.node.gateway.imp;

import com.evvalio.bpms.bpmn.modeler.model.node.gateway.Gateway;

/**
* 复杂网关
*
*/
public class ComplexGateway extends Gateway{
	
}
