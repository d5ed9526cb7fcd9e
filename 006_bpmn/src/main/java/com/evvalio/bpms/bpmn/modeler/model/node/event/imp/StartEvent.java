package com.evvalio.bpms.bpmn.modeler.model.node.event.imp;

import com.evvalio.bpms.bpmn.modeler.model.node.event.Event;

/**
 * 定义开始事件
 * 
 *
 */
public class StartEvent extends Event {

}
