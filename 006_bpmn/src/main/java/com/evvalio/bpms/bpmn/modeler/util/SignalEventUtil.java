/*
 * Wraps a signal event definition's extension JSON and adds empty or false defaults for the name,
 * rule flag, range, meAt, fromCorelation and fromAt keys. It reads those settings plus the input
 * mapping. The C_ constants are public key names not used inside this class.
 */
package com.evvalio.bpms.bpmn.modeler.util;

import com.evvalio.bpms.bpmn.engine.model.def.SignalEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.SimpleMapper;
import com.evvalio.bpms.bpmn.modeler.io.handler.task.ServiceTaskHandler;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

public class SignalEventUtil {

public static final String C_PROCESSDEFID="processDefId";
public static final String C_PROCESSINSTID="processInstId";
public static final String C_ACTIVITYDEFID="activityDefId";
public static final String C_TASKINSTID="taskInstId";
public static final String C_AT = ":at";

	JSONObject jsonObject = null;

	public SignalEventUtil(SignalEventDefModel signalEventDefModel) {
		this.jsonObject = signalEventDefModel.getExtension();
		if (this.jsonObject == null) {
			this.jsonObject = new JSONObject();
		}
		// Defaults are written into the held object, so defExtend returns them too.
		if (!this.jsonObject.containsKey("name")) {
			this.jsonObject.put("name", "");
		}
		if (!this.jsonObject.containsKey("isUseRule")) {
			this.jsonObject.put("isUseRule", false);
		}
		if (!this.jsonObject.containsKey("range")) {
			this.jsonObject.put("range", "");
		}
		if (!this.jsonObject.containsKey("meAt")) {
			this.jsonObject.put("meAt", "");
		}
		if (!this.jsonObject.containsKey("fromCorelation")) {
			this.jsonObject.put("fromCorelation", "");
		}
		if (!this.jsonObject.containsKey("fromAt")) {
			this.jsonObject.put("fromAt", "");
		}
	}
	
    public String getName() {
        return UtilJson.optString(this.jsonObject, "name");
    }
    
    /**
     * Reads the range key.
     */
    public String getMeCorelation() {
        return UtilJson.optString(this.jsonObject, "range");
    }
    
    /**
     * Derived from range, not from the stored isUseRule key: any non-empty range counts as using
     * the rule.
     */
    public boolean isUseRule() {
        return !UtilString.isEmpty(getMeCorelation());
    }
    
    public String getMeAt(){
    	 return UtilJson.optString(this.jsonObject, "meAt");
    }

    public String getFromCorelation() {
        return UtilJson.optString(this.jsonObject, "fromCorelation");
    }

    public String getFromAt(){
    	return UtilJson.optString(this.jsonObject, "fromAt");
    }

    /**
     * 入参
     */
    public List<SimpleMapper> getInMapping() {
        // inMapping gets no constructor default, unlike the other keys.
        return ServiceTaskHandler.parseMapper(UtilJson.optString(this.jsonObject, "inMapping"));
    }
    
    public JSONObject defExtend() {
    	// Returns the live object, not a copy.
    	return this.jsonObject;
    }
}
