package com.evvalio.bpms.bpmn.modeler.model.node.gateway.imp;

import com.evvalio.bpms.bpmn.modeler.model.node.gateway.Gateway;

/**
* 事件网关
*
*/
public class EventBasedGateway extends Gateway{

}
