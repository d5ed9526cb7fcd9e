/*
 * Converts script task nodes between four forms: the designer's JSON node, the modeler's
 * ScriptTask, BPMN XML built with XMLBeans, and the engine's ScriptTaskModel. On export,
 * bpmnIOModelToXML adds a scriptTask element, and setTScriptTaskFromJson fills it with the script
 * body, an extendScriptTask extension element and the script format. On import, xmlToEngineModel
 * adds a modeler ScriptTask to the process. It then merges the XML content into an engine model
 * kept in processDef's task map under the node id. The script is Base64-decoded when written into
 * XML and Base64-encoded again when read back, so only the XML holds it as plain text.
 */
package com.evvalio.bpms.bpmn.modeler.io.handler.task;

import cn.com.evvalio.bpmn.ExtendScriptTaskDocument;
import cn.com.evvalio.bpmn.TExtendScriptTask;

import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ScriptTaskModel;
import com.evvalio.bpms.bpmn.modeler.io.handler.HandlerSupport;
import com.evvalio.bpms.bpmn.modeler.io.helper.JsonToBpmnUtil;
import com.evvalio.bpms.bpmn.modeler.model.BaseElement;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.evvalio.bpms.bpmn.modeler.model.Process;
import com.evvalio.bpms.bpmn.modeler.model.node.task.imp.ScriptTask;
import com.evvalio.bpms.bpmn.modeler.util.Base64Util;
import com.evvalio.bpms.util.UtilJson;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;

import org.apache.xmlbeans.CDataBookmark;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.omg.spec.bpmn.x20100524.model.ScriptTaskDocument;
import org.omg.spec.bpmn.x20100524.model.TBaseElement;
import org.omg.spec.bpmn.x20100524.model.TDefinitions;
import org.omg.spec.bpmn.x20100524.model.TExtensionElements;
import org.omg.spec.bpmn.x20100524.model.TProcess;
import org.omg.spec.bpmn.x20100524.model.TScript;
import org.omg.spec.bpmn.x20100524.model.TScriptTask;

/**
 * {@link ScriptTask} 节点
 * 
 */
public class ScriptTaskHandler extends HandlerSupport {

	@Override
	public void bpmnIOModelToXML(Definitions definitions, TDefinitions def,
			Process process, TProcess cProcess, BaseElement element,
			File modelDir, String pdid) throws Exception {
		ScriptTask task = (ScriptTask) element;
		// substitute swaps the generic flowElement for one named and typed as scriptTask, so the
		// saved XML carries a scriptTask element.
		TScriptTask cTask = (TScriptTask) cProcess.addNewFlowElement().substitute(ScriptTaskDocument.type.getDocumentElementName(), TScriptTask.type);
		cTask.setId(task.getId());
		cTask.setName(task.getName());
		// When there are no properties, the script, the extension element and the script format
		// are all left out. The node's own number overrides any "no" in the properties.
		JSONObject map = getAWSProperties(task);
		if (map != null) {
			map.put("no", task.getNo());
			setTScriptTaskFromJson(cTask, map);
		}
	}

	private void setTScriptTaskFromJson(TScriptTask task, JSONObject map) {
		// <script>
		TScript script = task.addNewScript();
		// The cursor starts on the script element's start token. After toNextToken it sits inside
		// the element, where the decoded text is inserted. toPrevToken then steps back onto that
		// text, so the CDATA bookmark marks the script body for output as a CDATA section.
		XmlCursor cursor = script.newCursor();
		cursor.toNextToken();
		cursor.insertChars(Base64Util.base64Decoder(UtilJson.optString(map, "script")));
		cursor.toPrevToken();
		cursor.setBookmark(CDataBookmark.CDATA_BOOKMARK);
		cursor.dispose();
		
		// 扩展属性 extendScriptTask
		TExtendScriptTask extend = ExtendScriptTaskDocument.Factory.newInstance().addNewExtendScriptTask();
		// Fills the fields shared with other automatic tasks before the script-specific ones.
		setTAutoTaskFromJson(extend, map);
		extend.setExtendProperty(UtilJson.optString(map, "extendProperty"));
		extend.setIOBD(UtilJson.optString(map, "IOBD"));
		extend.setIOR(UtilJson.optString(map, "IOR"));
		extend.setIOS(UtilJson.optString(map, "IOS"));
		extend.setIOC(UtilJson.optString(map, "IOC"));
		// fastjson's getIntValue gives 0 when "no" is absent.
		extend.setNo(map.getIntValue("no"));
		TExtensionElements elements = task.getExtensionElements();
		if (elements == null) {
			elements = task.addNewExtensionElements();
		}
		// Inserts an empty extendScriptTask element at the start of extensionElements and steps
		// back onto it. set then copies the prepared extension's content into that element, and
		// the finally block disposes the cursor even if a step fails.
		cursor = elements.newCursor();
		try{
			cursor.toNextToken();
			cursor.beginElement("extendScriptTask", "http://www.evvalio.com.cn/bpmn");
			cursor.toPrevToken();
			org.apache.xmlbeans.XmlObject data = cursor.getObject();
			data.set(extend);
		} finally {
			cursor.dispose();
		}
		
		// Falls back to Groovy when the properties give no scriptFormat.
		task.setScriptFormat(UtilJson.optString(map, "scriptFormat", ScriptTaskModel.ScriptFormat.Groovy.getName()));
	}

	/**
	 * The script is copied as it stands in the JSON, which is its Base64 form. The script format
	 * is only set when it is non-empty, so an empty value keeps the model's own default.
	 */
	public void setOfJson(ScriptTaskModel model, JSONObject map) {
		model.setId(UtilJson.optString(map, "id"));
		model.setName(UtilJson.optString(map, "name"));
		model.setScript(UtilJson.optString(map, "script"));
		String scriptFormat = UtilJson.optString(map, "scriptFormat");
		if(!scriptFormat.equals("")){
			model.setScriptFormat(scriptFormat);
		}
		setAutoTaskFromJson(map, model);
		model.setExtendProperty(UtilJson.optString(map, "extendProperty"));
		model.setIOBD(UtilJson.optString(map, "IOBD"));
		model.setIOR(UtilJson.optString(map, "IOR"));
		model.setIOS(UtilJson.optString(map, "IOS"));
		model.setIOC(UtilJson.optString(map, "IOC"));
		model.setNo(map.getIntValue("no"));
	}
	
	@Override
	public void xmlToEngineModel(Definitions definitions, Process process,
			ProcessDefinition processDef, TDefinitions def,
			TBaseElement baseElement, String operateType) {
		TScriptTask task = (TScriptTask) baseElement;
		ScriptTask model = new ScriptTask();
		model.setId(task.getId());
		model.setName(task.getName());
		process.getTasks().add(model);
		// The engine model is built from the XML element, not from the new modeler node. The node
		// only supplies the id used to look it up.
		getScriptTaskModelFromTScriptTaskAndPutProcessDefModel(processDef, model, task, operateType);
	}

	@Override
	public boolean isElementHandler(TBaseElement element) {
		return element.schemaType().equals(org.omg.spec.bpmn.x20100524.model.TScriptTask.type);
	}

	private void getScriptTaskModelFromTScriptTaskAndPutProcessDefModel(ProcessDefinition processDef, ScriptTask model, TScriptTask task, String operateType) {
		// Reuses an engine model already stored under this id and rebinds it to processDef.
		// Otherwise a new one is created, so repeated imports update one entry.
		ScriptTaskModel target = (ScriptTaskModel) processDef.getTasks().get(model.getId());
		if (target == null) {
			target = new ScriptTaskModel(model.getId(), processDef);
		} else {
			target.setProcessDefinition(processDef);
		}

		if (task != null) {
			String id = task.getId();
			String name = task.getName();
			TExtensionElements elements = task.getExtensionElements();
			if (elements != null){
				XmlCursor cursor = elements.newCursor();
				// Selects the first extendScriptTask anywhere below extensionElements, using the
				// extension namespace.
				cursor.selectPath("declare namespace any='http://www.evvalio.com.cn/bpmn'; $this//any:extendScriptTask");
				cursor.toNextSelection();
				XmlObject node = cursor.getObject();
				// Auto-task fields are read from the selected node before the script-specific
				// copy. Because of the instanceof check, the script-specific fields are copied
				// only when that node is a TExtendScriptTask.
				getAutoTaskModelFromTAutoTaskAndPutProcessDefModel(node, target);
				try {
					if (node instanceof TExtendScriptTask) {
						TExtendScriptTask extend = (TExtendScriptTask) node;
						target.setExtendProperty(extend.getExtendProperty());
						target.setIOBD(extend.getIOBD());
						target.setIOC(extend.getIOC());
						target.setIOR(extend.getIOR());
						target.setIOS(extend.getIOS());
						target.setNo(extend.getNo());
					
					}
				} catch (Exception e) {
					// A failure while copying extension fields is printed, and conversion carries
					// on with whatever was set.
					e.printStackTrace();
				}
			}
			
			// Id and name come from the XML element's attributes and are set after the extension
			// fields.
			target.setId(id);
			target.setName(name);
			TScript script = task.getScript();
			if (script != null) {
				XmlCursor scriptCursor = script.newCursor();
				// Selects the script element itself; its text value, which includes CDATA content,
				// is Base64-encoded to match the decoding done on export.
				scriptCursor.selectPath("declare namespace any='http://www.omg.org/spec/BPMN/20100524/MODEL'; $this");
				scriptCursor.toNextSelection();
				target.setScript(Base64Util.base64Encoder(scriptCursor.getTextValue()));
			}
			target.setScriptFormat(task.getScriptFormat() == null ? ScriptTaskModel.ScriptFormat.Groovy.getName() :task.getScriptFormat());
			// put replaces any earlier entry with the same id.
			processDef.getTasks().put(id, target);// 添加活动节点至流程定义中
		}
	}

	@Override
	public BaseElement jsonToBPMNIOModel(String nodeType, boolean inPool,
			Process process, ProcessDefinition processDef, JSONObject task,
			JSONArray edges) {
		/**
		 * 拿到连线
		 */
		JSONArray outgoings = JsonToBpmnUtil.getOutLinkersJSONOArray(edges, task);
		// Links come from the edge list. The name is read from "text", the number from
		// "orderIndex", and the dataAttributes array is stored as a JSON string; the parent is
		// recorded only when the node sits in a pool.
		JSONArray incomings = JsonToBpmnUtil.getInLinkersJSONOArray(edges, task);
		JSONArray attributes = task.getJSONArray("dataAttributes");
		String id = UtilJson.optString(task, "id");
		String name = UtilJson.optString(task, "text");
		ScriptTask model = new ScriptTask();
		model.setId(id);
		model.setName(name);
		model.setNo(task.getIntValue("orderIndex"));
		model.setProperties(attributes.toString());
		if (inPool) {
			model.setParent(UtilJson.optString(task, "parent"));
		}
		model.setInComming(incomings.toJavaList(String.class));
		model.setOutGoing(outgoings.toJavaList(String.class));
		process.addTask(model);
		return model;
	}

	@Override
	public void jsonToEngineModel(String properties, String nodeType,
			Process process, ProcessDefinition processDef, JSONObject task,
			JSONArray edges) {
		// prepareJson builds the property map, which setOfJson copies field by field into a fresh
		// engine model before it is added to processDef.
		JSONObject map = prepareJson(properties, nodeType, task, process, edges);
		ScriptTaskModel model = new ScriptTaskModel();
		setOfJson(model, map);
		processDef.addTask(model);
	}

}
