/*
 * Acts as a dispatcher for writing gateways to XML: for each gateway in the process it looks up
 * the handler matching that node type and lets it emit the element. It returns false for every
 * element in isElementHandler, and its three other conversion methods throw
 * UnsupportedOperationException, so it takes part only in the modeler-to-XML direction.
 */
package com.evvalio.bpms.bpmn.modeler.io.handler;

import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.modeler.io.BPMNIOControl;
import com.evvalio.bpms.bpmn.modeler.io.BPMNIOHandler;
import com.evvalio.bpms.bpmn.modeler.model.BaseElement;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.evvalio.bpms.bpmn.modeler.model.Process;
import com.evvalio.bpms.bpmn.modeler.model.node.gateway.Gateway;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.List;

import org.omg.spec.bpmn.x20100524.model.TBaseElement;
import org.omg.spec.bpmn.x20100524.model.TDefinitions;
import org.omg.spec.bpmn.x20100524.model.TProcess;

public class GateWayHandler extends HandlerSupport {

	@Override
	public boolean isElementHandler(TBaseElement baseElement) {
		// It claims no XML element type, so XML reading never goes through this class.
		return false;
	}

	@Override
	public void bpmnIOModelToXML(Definitions definitions, TDefinitions tDefinitions, Process process,
			TProcess tProcess, BaseElement baseElement,File bpmn,String processDefId) throws Exception {
		// The baseElement argument is ignored; one call writes every gateway of the process.
		List<Gateway> gateways = process.getGateways();
		for (Gateway gateway : gateways) {
			BPMNIOHandler handler = BPMNIOControl.getHandlerByNodeType(gateway);
			// Gateways whose node type has no handler are skipped without any error.
			if (handler != null) {
				handler.bpmnIOModelToXML(definitions, tDefinitions, process, tProcess, gateway,bpmn,processDefId);
			}
		}

	}

	@Override
	public void xmlToEngineModel(Definitions definitions, Process process, ProcessDefinition processDefModel, TDefinitions tDefinitions, TBaseElement tBaseElement, String operateType) {
		// Reading a gateway from XML is done by the handler for each concrete gateway type.
		throw new UnsupportedOperationException();
	}

	@Override
	public BaseElement jsonToBPMNIOModel(String nodeType, boolean isPool, Process process,
			ProcessDefinition processDefinition, JSONObject element, JSONArray elements) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void jsonToEngineModel(String properties, String nodeType, Process process,
			ProcessDefinition processDefinition, JSONObject element, JSONArray elements) {
		throw new UnsupportedOperationException();
	}


}
