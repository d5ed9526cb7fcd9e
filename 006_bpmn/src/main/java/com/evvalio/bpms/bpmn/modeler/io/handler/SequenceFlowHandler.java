/*
 * Converts BPMN sequence flows between three forms: the XmlBeans TSequenceFlow read from or
 * written to a BPMN file, the modeler's SequenceFlow kept in a Process, and the engine's
 * SequenceFlowModel kept by id in a ProcessDefinition. Reading XML builds a SequenceFlow, then
 * toEngine fills or reuses the engine model from two extension blocks: an extendSequenceFlow
 * element carrying order index and compensation SQL, and condition items under the condition
 * expression's extension elements. Writing XML reverses this, rebuilding both blocks from the
 * flow's property JSON. Editor JSON feeds either the modeler model or, through
 * setSequenceFlowFromJson, the engine model.
 */
package com.evvalio.bpms.bpmn.modeler.io.handler;

import cn.com.evvalio.bpmn.ExtendSequenceFlowDocument;
import cn.com.evvalio.bpmn.TConditionItem;
import cn.com.evvalio.bpmn.TExtendSequenceFlow;

import com.evvalio.bpms.bpmn.engine.model.def.ConditionItem;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.SequenceFlowModel;
import com.evvalio.bpms.bpmn.modeler.model.BaseElement;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.evvalio.bpms.bpmn.modeler.model.Process;
import com.evvalio.bpms.bpmn.modeler.model.linker.SequenceFlow;
import com.evvalio.bpms.util.UtilJson;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.omg.spec.bpmn.x20100524.model.SequenceFlowDocument;
import org.omg.spec.bpmn.x20100524.model.TBaseElement;
import org.omg.spec.bpmn.x20100524.model.TDefinitions;
import org.omg.spec.bpmn.x20100524.model.TExpression;
import org.omg.spec.bpmn.x20100524.model.TExtensionElements;
import org.omg.spec.bpmn.x20100524.model.TProcess;
import org.omg.spec.bpmn.x20100524.model.TSequenceFlow;

/**
 * 
 * 路由
 * 
 */
public class SequenceFlowHandler extends HandlerSupport {

	/**
	 * Claims an element only when its schema type is exactly TSequenceFlow; a type derived from it
	 * fails this equality test.
	 */
	@Override
	public boolean isElementHandler(TBaseElement flowElement) {
		return flowElement.schemaType().equals(TSequenceFlow.type);
	}

	/**
	 * XML流程定义文件解析成模型
	 */
	@Override
	public void xmlToEngineModel(Definitions definitions, Process process, ProcessDefinition processDefModel, TDefinitions tDefinitions,
			TBaseElement flowElement, String operateType) {
		TSequenceFlow tSequenceFlow = (TSequenceFlow) flowElement;
		SequenceFlow sequenceFlow = new SequenceFlow();
		sequenceFlow.setId(tSequenceFlow.getId());
		sequenceFlow.setName(tSequenceFlow.getName());
		sequenceFlow.setSourceRef(tSequenceFlow.getSourceRef());
		sequenceFlow.setTargetRef(tSequenceFlow.getTargetRef());
		// Runs before the flow is added to the process; toEngine also copies the stored order
		// index back onto this SequenceFlow.
		toEngine(processDefModel, sequenceFlow, tSequenceFlow, operateType);
		process.getSequenceFlows().add(sequenceFlow);
	}

	@Override
	public void bpmnIOModelToXML(Definitions definitions, TDefinitions tDefinitions, Process process, TProcess tProcess, BaseElement baseElement, File bpmn,
			String processDefId) throws Exception {
		List<SequenceFlow> sequenceFlows = process.getSequenceFlows();
		for (SequenceFlow sequenceFlow : sequenceFlows) {
			// substitute turns the generic flowElement slot into a sequenceFlow element, so the
			// written XML uses the concrete BPMN tag and the returned object can be cast.
			TSequenceFlow tSequenceFlow = (TSequenceFlow) tProcess.addNewFlowElement().substitute(SequenceFlowDocument.type.getDocumentElementName(), TSequenceFlow.type);
			tSequenceFlow.setId(sequenceFlow.getId());
			// An empty name is left unwritten.
			if (!"".equals(sequenceFlow.getName())) {
				tSequenceFlow.setName(sequenceFlow.getName());
			}
			tSequenceFlow.setSourceRef(sequenceFlow.getSourceRef());
			tSequenceFlow.setTargetRef(sequenceFlow.getTargetRef());

			// Flows without property JSON get no extension elements and no condition expression.
			JSONObject propertiesMap = getAWSProperties(sequenceFlow);
			if (propertiesMap != null) {
				// The model's own order index is put in the map, replacing any value already
				// there, because setTSequenceFlowFromJson reads it from this key.
				propertiesMap.put("orderIndex", sequenceFlow.getOrderIndex());
				setTSequenceFlowFromJson(tSequenceFlow, propertiesMap);
			}
		}
	}

	/**
	 * Builds two extendSequenceFlow objects in standalone documents: the contents of one become a
	 * new extendSequenceFlow element in the flow's extension elements, and the condition items of
	 * the other are copied into a new condition expression. A missing orderIndex yields 0.
	 */
	private void setTSequenceFlowFromJson(TSequenceFlow tSequenceFlow, JSONObject propertiesMap) {
		TExtensionElements tExtensionElements = tSequenceFlow.getExtensionElements();
		if (tExtensionElements == null) {
			tExtensionElements = tSequenceFlow.addNewExtensionElements();
		}
		TExtendSequenceFlow tExtendSequenceFlow = ExtendSequenceFlowDocument.Factory.newInstance().addNewExtendSequenceFlow();
		TExtendSequenceFlow conTExtendSequenceFlow = ExtendSequenceFlowDocument.Factory.newInstance().addNewExtendSequenceFlow();
		tExtendSequenceFlow.setOrderIndex(propertiesMap.getIntValue("orderIndex"));
		tExtendSequenceFlow.setCompensateSQL(UtilJson.optString(propertiesMap, "compensateSQL"));

		XmlCursor extensionElementsCursor = tExtensionElements.newCursor();

		JSONArray cond = (JSONArray) propertiesMap.get("conditionItem");
		// A missing or empty conditionItem array produces no conditionExpression, so toEngine
		// later finds no condition items.
		if (cond != null && cond.size() > 0) {
			TExpression tExpression = tSequenceFlow.addNewConditionExpression();
			TExtensionElements conTExtensionElements = tExpression.getExtensionElements();
			if (conTExtensionElements == null) {
				conTExtensionElements = tExpression.addNewExtensionElements();
			}
			XmlCursor conextensionElementsCursor = conTExtensionElements.newCursor();

			TConditionItem[] tconditionItems = null;

			tconditionItems = new TConditionItem[(cond.size())];

			for (int i = 0; i < cond.size(); i++) {
				TConditionItem c = TConditionItem.Factory.newInstance();
				// A null entry leaves its array slot null.
				if (cond.get(i) != null) {
					JSONObject jsonObject = (JSONObject) cond.get(i);
					c.setName(UtilJson.optString(jsonObject, "itemName"));
					c.setTitle(UtilJson.optString(jsonObject, "itemTitle"));
					c.setCompareType(UtilJson.optString(jsonObject, "compareType"));
					c.setCompareValue(UtilJson.optString(jsonObject, "compareValue"));
					c.setContextScope(UtilJson.optString(jsonObject, "contextScope"));
					c.setResourceSet(UtilJson.optString(jsonObject, "resourceSet"));
					// Items without a group fall into "group1".
					c.setGroup(UtilJson.optString(jsonObject, "group", "group1"));
					c.setGroupOrderIndex(jsonObject.getIntValue("groupOrderIndex"));
					tconditionItems[i] = c;
				}
			}
			conTExtendSequenceFlow.setConditionItemArray(tconditionItems);

			// A new cursor sits on the container's start token, so stepping forward and back
			// returns it there and getObject yields the condition extension elements themselves;
			// set then copies the condition items in as their children.
			conextensionElementsCursor.toNextToken();
			conextensionElementsCursor.toPrevToken();
			XmlObject conschemaXML = conextensionElementsCursor.getObject();
			conextensionElementsCursor.dispose();
			conschemaXML.set(conTExtendSequenceFlow);
		}

		// 将提取到的values写到对象里
		extensionElementsCursor.toNextToken();
		// beginElement inserts an empty extendSequenceFlow element in the evvalio namespace and
		// leaves the cursor inside it. Stepping back lands on its start, so getObject returns that
		// new element, which set fills with order index and compensation SQL.
		extensionElementsCursor.beginElement("extendSequenceFlow", "http://www.evvalio.com.cn/bpmn");
		extensionElementsCursor.toPrevToken();
		XmlObject schemaXML = extensionElementsCursor.getObject();
		extensionElementsCursor.dispose();
		schemaXML.set(tExtendSequenceFlow);
	}

	private void toEngine(ProcessDefinition defModel, SequenceFlow sequenceFlow, TSequenceFlow tSequenceFlow, String operateType) {
		// An engine model already registered under this id is reused and updated; otherwise a new
		// one bound to defModel is created.
		SequenceFlowModel sequenceFlowModel = defModel.getSequenceFlows().get(sequenceFlow.getId());
		if (sequenceFlowModel == null) {
			sequenceFlowModel = new SequenceFlowModel(sequenceFlow.getId(), defModel);
		}
		if (tSequenceFlow != null) {
			String id = tSequenceFlow.getId();
			String name = tSequenceFlow.getName();
			TExtensionElements tExtensionElements = tSequenceFlow.getExtensionElements();
			XmlObject tschemaXML = null;
			TExpression tExpression = tSequenceFlow.getConditionExpression();

			List<ConditionItem> conditionItems = new ArrayList<ConditionItem>();
			if (tExtensionElements != null) {
				XmlCursor extensionElementsCursor = tExtensionElements.newCursor();

				// Searches all descendants for extendSequenceFlow in the evvalio namespace; only
				// the first match is read.
				extensionElementsCursor.selectPath("declare namespace any=" + "'" + "http://www.evvalio.com.cn/bpmn" + "'; "
						+ "$this//any:extendSequenceFlow");

				extensionElementsCursor.toNextSelection();
				XmlObject schemaXML = extensionElementsCursor.getObject();

				// Id and name are set here only when extension elements exist.
				sequenceFlowModel.setId(id);
				sequenceFlowModel.setName(name);
				// The type check skips this block when the object under the cursor is not an
				// extendSequenceFlow, leaving the model's order index and compensation SQL as they
				// were.
				if (schemaXML instanceof TExtendSequenceFlow) {
					TExtendSequenceFlow tExtendSequenceFlow = (TExtendSequenceFlow) schemaXML;
					sequenceFlowModel.setCompensateSQL(tExtendSequenceFlow.getCompensateSQL());
					sequenceFlowModel.setOrderIndex(tExtendSequenceFlow.getOrderIndex());
					// Mirrored onto the modeler flow so bpmnIOModelToXML writes the same order
					// index back.
					sequenceFlow.setOrderIndex(tExtendSequenceFlow.getOrderIndex());
				}
			}

			if (tExpression != null) {
				TExtensionElements ttExtensionElements = tExpression.getExtensionElements();

				if (ttExtensionElements != null) {
					XmlCursor textensionElementsCursor = ttExtensionElements.newCursor();

					textensionElementsCursor.selectPath("declare namespace any=" + "'" + "http://www.evvalio.com.cn/bpmn" + "'; "
							+ "$this/conditionItem");

					textensionElementsCursor.toNextSelection();
					tschemaXML = textensionElementsCursor.getObject();
					// Only an object typed as extension elements is scanned; each of its
					// conditionItem children in the evvalio namespace becomes one ConditionItem,
					// in document order.
					if (tschemaXML != null && tschemaXML instanceof TExtensionElements) {
						TExtensionElements abExtensionElements = (TExtensionElements) tschemaXML;

						XmlObject[] obj = abExtensionElements.selectChildren(new QName("http://www.evvalio.com.cn/bpmn", "conditionItem"));

						for (int i = 0; i < obj.length; i++) {
							TConditionItem tConditionItem = (TConditionItem) obj[i];

							ConditionItem comConditionItem = new ConditionItem();

							comConditionItem.setItemTitle(tConditionItem.getTitle());
							comConditionItem.setResourceSet(tConditionItem.getResourceSet());
							comConditionItem.setCompareType(tConditionItem.getCompareType());
							comConditionItem.setContextScope(tConditionItem.getContextScope());
							comConditionItem.setItemName(tConditionItem.getName());
							comConditionItem.setCompareValue(tConditionItem.getCompareValue());
							comConditionItem.setGroup(tConditionItem.getGroup());
							comConditionItem.setGroupOrderIndex(tConditionItem.getGroupOrderIndex());
							conditionItems.add(comConditionItem);
						}
					}
				}
			}
			// The condition list is always replaced, with an empty list when there is no condition
			// expression or no items.
			sequenceFlowModel.setConditionItem(conditionItems);

			// Keyed by the XML id, the same id used for the lookup, since xmlToEngineModel copies
			// it onto the SequenceFlow.
			defModel.getSequenceFlows().put(id, sequenceFlowModel);
		}
	}

	/**
	 * Overwrites name, order index, compensation SQL and conditions from editor JSON. A missing
	 * orderIndex or groupOrderIndex becomes 0, and a missing compensateSQL becomes an empty
	 * string.
	 */
	private void setSequenceFlowFromJson(SequenceFlowModel sequenceFlowModel, JSONObject propertiesMap) {
		sequenceFlowModel.setName(UtilJson.optString(propertiesMap, "name"));
		sequenceFlowModel.setOrderIndex(propertiesMap.getIntValue("orderIndex"));
		sequenceFlowModel.setCompensateSQL((propertiesMap.get("compensateSQL") == null) ? "" : (propertiesMap.get("compensateSQL")).toString());

		List<ConditionItem> conditionItems = new ArrayList<ConditionItem>();
		JSONArray cond = (JSONArray) propertiesMap.get("conditionItem");
		if (cond != null) {
			for (int i = 0; i < cond.size(); i++) {
				ConditionItem c = new ConditionItem();
				// Unlike the XML export, a null entry still adds an empty ConditionItem, so the
				// list length equals the array length; no default group is applied here.
				if (cond.get(i) != null) {
					JSONObject jsonObject = (JSONObject) cond.get(i);
					c.setItemName(jsonObject.getString("itemName"));
					c.setItemTitle(jsonObject.getString("itemTitle"));
					c.setCompareType(jsonObject.getString("compareType"));
					c.setContextScope(jsonObject.getString("contextScope"));
					c.setResourceSet(jsonObject.getString("resourceSet"));
					c.setCompareValue(UtilJson.optString(jsonObject, "compareValue"));
					c.setGroup(UtilJson.optString(jsonObject, "group"));
					c.setGroupOrderIndex(jsonObject.getIntValue("groupOrderIndex"));
				}
				conditionItems.add(c);
			}
		}
		sequenceFlowModel.setConditionItem(conditionItems);
	}

	@Override
	public BaseElement jsonToBPMNIOModel(String nodeType, boolean isPool, Process process, ProcessDefinition processDefinition, JSONObject element,
			JSONArray elements) {
		JSONArray businessProperties = element.getJSONArray("dataAttributes");
		String id = UtilJson.optString(element, "id");
		String name = UtilJson.optString(element, "text");

		SequenceFlow sequenceFlow = new SequenceFlow();
		String sourceRef = "";
		// A from or to id whose text is "null" is stored as an empty reference.
		sourceRef = UtilJson.optString(element.getJSONObject("from"), "id").equals("null") ? "" : UtilJson.optString(element.getJSONObject("from"), "id");
		String targetRef = "";
		targetRef = UtilJson.optString(element.getJSONObject("to"), "id").equals("null") ? "" : UtilJson.optString(element.getJSONObject("to"), "id");
		sequenceFlow.setId(id);
		sequenceFlow.setName(name);
		sequenceFlow.setSourceRef(sourceRef);
		sequenceFlow.setTargetRef(targetRef);
		sequenceFlow.setOrderIndex(element.getIntValue("orderIndex"));
		// The dataAttributes array is kept on the flow as JSON text.
		sequenceFlow.setProperties(businessProperties.toString());
		process.getSequenceFlows().add(sequenceFlow);

		return sequenceFlow;
	}

	@Override
	public void jsonToEngineModel(String properties, String nodeType, Process process, ProcessDefinition def, JSONObject element, JSONArray elements) {
		// The engine model is stored under the element's own id.
		String id = element.getString("id");
		JSONObject json = prepareJson(properties, nodeType, element, process, elements);
		SequenceFlowModel sequenceFlowModel = (SequenceFlowModel) toBean(json, SequenceFlowModel.class, getClassMap());
		sequenceFlowModel.setProcessDefinition(def);
		// Runs after toBean, so these explicit values replace whatever the bean mapping set for
		// name, order index, compensation SQL and conditions.
		setSequenceFlowFromJson(sequenceFlowModel, json);
		def.getSequenceFlows().put(id, sequenceFlowModel);
	}
}
