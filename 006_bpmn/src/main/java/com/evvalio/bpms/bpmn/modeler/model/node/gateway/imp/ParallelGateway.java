package com.evvalio.bpms.bpmn.modeler.model.node.gateway.imp;

import com.evvalio.bpms.bpmn.modeler.model.node.gateway.Gateway;

/**
* 并行网关
*
*/
public class ParallelGateway extends Gateway{

}
