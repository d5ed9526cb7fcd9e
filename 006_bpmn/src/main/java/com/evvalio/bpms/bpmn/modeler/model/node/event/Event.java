/*
 * Node that keeps its event definitions in a list that starts empty; both accessors pass the list
 * by reference, so a caller's edits to it change this event directly.
 */
package com.evvalio.bpms.bpmn.modeler.model.node.event;

import com.evvalio.bpms.bpmn.modeler.model.node.Node;
import com.evvalio.bpms.bpmn.modeler.model.node.event.definition.EventDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * 事件
 *
 */
public class Event extends Node {

    /**
     * 事件类型扩展信息
     */
    List<EventDefinition> eventDefinitionList = new ArrayList<EventDefinition>();

    public List<EventDefinition> getEventDefinitionList() {
        return eventDefinitionList;
    }

    public void setEventDefinitionList(List<EventDefinition> eventDefinitionList) {
        this.eventDefinitionList = eventDefinitionList;
    }
}
