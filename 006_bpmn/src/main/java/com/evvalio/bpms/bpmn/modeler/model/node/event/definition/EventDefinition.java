package com.evvalio.bpms.bpmn.modeler.model.node.event.definition;

import com.evvalio.bpms.bpmn.modeler.model.BaseElement;

/**
 * 事件类型扩展继承自BaseElement
 */
public class EventDefinition extends BaseElement {
}
