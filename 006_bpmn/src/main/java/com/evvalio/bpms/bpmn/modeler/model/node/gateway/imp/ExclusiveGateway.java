/*
 * Holds the settings of an exclusive gateway: whether its marker is shown and which sequence flow
 * is its default. Both are plain fields with getters and setters, and they start as false and an
 * empty id.
 */
package com.evvalio.bpms.bpmn.modeler.model.node.gateway.imp;

import com.evvalio.bpms.bpmn.modeler.model.node.gateway.Gateway;

/**
* 排他网关
*
*/
public class ExclusiveGateway extends Gateway{
	private boolean isMarkerVisible = false;		// 是否显示"x"标记
	private String defaultSequenceFlow = "";		// 默认sequenceFlow,缺省值，当没有匹配任何条件时，所匹配的线
	
	public boolean isMarkerVisible() {
		return isMarkerVisible;
	}
	public void setMarkerVisible(boolean isMarkerVisible) {
		this.isMarkerVisible = isMarkerVisible;
	}

	public String getDefaultSequenceFlow() {
		return defaultSequenceFlow;
	}
	public void setDefaultSequenceFlow(String defaultSequenceFlow) {
		this.defaultSequenceFlow = defaultSequenceFlow;
	}
}
