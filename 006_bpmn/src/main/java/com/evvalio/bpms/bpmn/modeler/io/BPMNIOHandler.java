package com.evvalio.bpms.bpmn.modeler.io;

import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.modeler.model.BaseElement;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;

import org.omg.spec.bpmn.x20100524.model.TBaseElement;
import org.omg.spec.bpmn.x20100524.model.TDefinitions;
import org.omg.spec.bpmn.x20100524.model.TProcess;

/***
 * bpmn模型转换处理器
 * 
 */

public interface BPMNIOHandler {
	/***
	 * 是否是元素处理
	 * 
	 * @param element
	 * @return
	 */
	boolean isElementHandler(TBaseElement element);

	/***
	 * xml转为流程定义模型
	 * 
	 * @param definitions
	 * @param processModel
	 * @param processDefinition
	 * @param tDefinitions
	 * @param baseElement
	 * @param parentId
	 */
	void xmlToEngineModel(Definitions definitions, com.evvalio.bpms.bpmn.modeler.model.Process processModel,
			ProcessDefinition processDefinition, TDefinitions tDefinitions, TBaseElement baseElement,
			String parentId);

	/***
	 * 将BPMN.IO模型转为XML
	 * 
	 * @param definitions
	 * @param tDefinitions
	 * @param processModel
	 * @param tProcess
	 * @param baseElementModel
	 * @param file
	 * @param processDefId
	 * @throws Exception
	 */
	void bpmnIOModelToXML(Definitions definitions, TDefinitions tDefinitions,
			com.evvalio.bpms.bpmn.modeler.model.Process processModel, TProcess tProcess,
			BaseElement baseElementModel, File file, String processDefId) throws Exception;

	/**
	 * 设计器json转BPMN.IO模型
	 * 
	 * @param json
	 * @param isPool
	 * @param processModel
	 * @param processDefinition
	 * @param nodeShape
	 * @param list
	 * @return
	 */
	BaseElement jsonToBPMNIOModel(String json, boolean isPool, com.evvalio.bpms.bpmn.modeler.model.Process processModel,
			ProcessDefinition processDefinition, JSONObject nodeShape, JSONArray list);

	/***
	 * 将设计器JSON数据转换为流程定义模型
	 * 
	 * @param json
	 * @param type
	 *            子流程或是进程
	 * @param processModel
	 * @param processDefinition
	 */
	void jsonToEngineModel(String json, String type, com.evvalio.bpms.bpmn.modeler.model.Process processModel,
			ProcessDefinition processDefinition, JSONObject nodeShape, JSONArray rules);

	/***
	 * 检查JSON是否为指定属性，如果不是则返回默认值
	 * 
	 * @param baseElem
	 * @param json
	 * @return
	 */
	String initDefaultPropertiesValue(com.evvalio.bpms.bpmn.engine.model.def.BaseElement baseElem, JSONObject json);
}
