package com.evvalio.bpms.bpmn.modeler.model.node.event.imp;

import com.evvalio.bpms.bpmn.modeler.model.node.event.Event;

/**
 * 定义结束事件
 */
public class EndEvent extends Event {
}
