package com.evvalio.bpms.bpmn.modeler.model.node.gateway;

import com.evvalio.bpms.bpmn.modeler.model.node.Node;

/**
 * 网关元素
 *
 */
public class Gateway extends Node {

}
