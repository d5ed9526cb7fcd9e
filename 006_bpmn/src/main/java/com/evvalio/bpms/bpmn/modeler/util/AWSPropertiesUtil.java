/*
 * Builds JSON for a process element in two steps. First the element bean is serialized through
 * filters and then read back as a JSONObject. Then an exclusive gateway's JSON gets its incoming
 * and outgoing link arrays, which are found from the full element list.
 */
package com.evvalio.bpms.bpmn.modeler.util;

import com.evvalio.bpms.bpmn.engine.model.def.BaseElement;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.modeler.io.helper.JsonToBpmnUtil;
import com.evvalio.bpms.bpmn.modeler.util.json.filters.JsonValueFiler;
import com.evvalio.bpms.bpmn.modeler.util.json.filters.factory.FilterFactory;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * 获取BPMNProperties中的Properties属性，主要用于组装AWS数据Properties属性
 *
 */
public class AWSPropertiesUtil {
	
	public static JSONObject getAWSProperties(String nodeType, BaseElement element) {
		// Two filters run on each serialized field: the shared JsonValueFiler, then a filter that
		// FilterFactory picks for nodeType. The resulting JSON holds only what these filters keep
		// or change.
		SerializeFilter[] filter={new JsonValueFiler(),FilterFactory.getInstanceFactory(nodeType)};
		// Turning the element into a string and parsing it back yields a JSONObject that callers
		// can edit without touching the bean.
		return JSON.parseObject(JSON.toJSONString(element,filter,new SerializerFeature[0]));
	}
	
	public static void setGateWayIncomingAndOutgoing(JSONObject element,ProcessDefinition def, JSONObject obj, JSONArray elements) {
		// getNodeType must return a non-null value, because equals is called on it.
		String nodeType = JsonToBpmnUtil.getNodeType(element);
		// Only exclusive gateways get link arrays here, and every other node type leaves obj as it
		// is.
		if(nodeType.equals("exclusiveGateway")) {
			JSONArray	incomings=JsonToBpmnUtil.getInLinkersJSONOArray(elements,element);
			JSONArray	outgoings=JsonToBpmnUtil.getOutLinkersJSONOArray(elements,element);
			obj.put("incoming", incomings);
			obj.put("outgoing", outgoings);
		}else if(nodeType.equals("")) {
			
		}
	}
}
