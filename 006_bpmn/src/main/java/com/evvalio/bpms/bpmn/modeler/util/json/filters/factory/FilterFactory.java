/*
 * Maps a node type string to the property filter used when serializing that node: process gets
 * ProcessFilter, the listed boundary and intermediate event types get their event filters, and any
 * other type falls back to CommonFilter. A new filter instance is created on every call, so no
 * filter state is shared between callers.
 */
package com.evvalio.bpms.bpmn.modeler.util.json.filters.factory;

import com.evvalio.bpms.bpmn.modeler.util.json.filters.CommonFilter;
import com.evvalio.bpms.bpmn.modeler.util.json.filters.CompensationEventFilter;
import com.evvalio.bpms.bpmn.modeler.util.json.filters.ErrorEventFilter;
import com.evvalio.bpms.bpmn.modeler.util.json.filters.MessageEventFilter;
import com.evvalio.bpms.bpmn.modeler.util.json.filters.ProcessFilter;
import com.evvalio.bpms.bpmn.modeler.util.json.filters.SignalEventFilter;
import com.evvalio.bpms.bpmn.modeler.util.json.filters.TimerEventFilter;
import com.evvalio.bpms.bpmn.modeler.util.json.filters.base.BasePropertyFilter;

/**
 * 过滤器工厂
 * @ClassName FilterFactory
 */
public class FilterFactory {
	
	public static BasePropertyFilter getInstanceFactory(String nodeType){
		
		BasePropertyFilter baseFilter =null;
		// nodeType must not be null, since equals is called on it; matching is exact and
		// case-sensitive, so "Process" falls through to CommonFilter.
		if(nodeType.equals("process")){
			baseFilter = new ProcessFilter();
		}else if(nodeType.equals("compensateBoundaryInterrputingEvent")){
			baseFilter = new CompensationEventFilter();
		}else if(nodeType.equals("errorBoundaryInterrputingEvent")){
			baseFilter = new ErrorEventFilter();
		}else if(nodeType.equals("messageBoundaryInterrputingEvent")){
			baseFilter = new MessageEventFilter();
		}else if(nodeType.equals("timerIntermediateCatchEvent")){
			baseFilter = new TimerEventFilter();
		}else if(nodeType.equals("messageIntermediateCatchEvent")){
			// Message boundary, catch and throw events all share MessageEventFilter, and signal
			// catch and throw events share SignalEventFilter.
			baseFilter = new MessageEventFilter();
		}else if(nodeType.equals("signalIntermediateCatchEvent")){
			baseFilter = new SignalEventFilter();
		}else if(nodeType.equals("messageIntermediateThrowingEvent")){
			baseFilter = new MessageEventFilter();
		}else if(nodeType.equals("signalIntermediateThrowingEvent")){
			baseFilter = new SignalEventFilter();
		}else{
			baseFilter = new CommonFilter();
		}
		return baseFilter;
	}

}
