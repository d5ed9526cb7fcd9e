/*
 * Contract for parsing an imported file at a path, with a parameter map, into a ResponseObject.
 */
package com.evvalio.bpms.bpmn.modeler.imp.bpmntrans;

import com.evvalio.bpms.commons.mvc.view.ResponseObject;

import java.util.Map;

public interface BPMNParser {

	public ResponseObject parseFile(String filepath, Map<String, Object> param) throws Exception;

}
