/*
 * Converts a BPMN service task between four forms: the modeler's JSON element, the modeler object
 * model, BPMN 2.0 XML built with XmlBeans, and the engine's ServiceTaskModel. Export to XML writes
 * the id, name, default flow and compensation flag as BPMN attributes. Everything else (listeners,
 * async flag, number, in/out mappings and several string settings) goes into one JSON object,
 * stored as the text of an extension element in a custom namespace. Import from XML finds that
 * element by path, parses the JSON and fills a ServiceTaskModel kept in the definition's task map
 * under the task id. The JSON-to-engine path fills the model from the properties JSON directly,
 * and both import paths turn mapping arrays into SimpleMapper lists through parseMapper.
 */
package com.evvalio.bpms.bpmn.modeler.io.handler.task;

import cn.com.evvalio.bpmn.TMapItem;
import cn.com.evvalio.bpmn.TMappingLine;
import cn.com.evvalio.bpmn.TMappingPanel;
import cn.com.evvalio.bpmn.TSimpleMapper;

import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ServiceTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.ListenerModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.MappingLine;
import com.evvalio.bpms.bpmn.engine.model.def.ext.MappingPanel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.SimpleMapper;
import com.evvalio.bpms.bpmn.modeler.io.handler.HandlerSupport;
import com.evvalio.bpms.bpmn.modeler.io.helper.JsonToBpmnUtil;
import com.evvalio.bpms.bpmn.modeler.model.BaseElement;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.evvalio.bpms.bpmn.modeler.model.node.task.imp.ServiceTask;
import com.evvalio.bpms.bpmn.modeler.util.BPMNJSONUtil;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlIDREF;
import org.apache.xmlbeans.XmlObject;
import org.omg.spec.bpmn.x20100524.model.ExpressionDocument;
import org.omg.spec.bpmn.x20100524.model.ServiceTaskDocument;
import org.omg.spec.bpmn.x20100524.model.TAssignment;
import org.omg.spec.bpmn.x20100524.model.TBaseElement;
import org.omg.spec.bpmn.x20100524.model.TDataInput;
import org.omg.spec.bpmn.x20100524.model.TDataInputAssociation;
import org.omg.spec.bpmn.x20100524.model.TDataOutput;
import org.omg.spec.bpmn.x20100524.model.TDefinitions;
import org.omg.spec.bpmn.x20100524.model.TExpression;
import org.omg.spec.bpmn.x20100524.model.TExtensionElements;
import org.omg.spec.bpmn.x20100524.model.TInputOutputSpecification;
import org.omg.spec.bpmn.x20100524.model.TInputSet;
import org.omg.spec.bpmn.x20100524.model.TItemDefinition;
import org.omg.spec.bpmn.x20100524.model.TOutputSet;
import org.omg.spec.bpmn.x20100524.model.TProcess;
import org.omg.spec.bpmn.x20100524.model.TServiceTask;

public class ServiceTaskHandler extends HandlerSupport {

	public ServiceTaskHandler() {
		super();
	}

	@Override
	public void bpmnIOModelToXML(Definitions definitions, TDefinitions tDefinitions,
			com.evvalio.bpms.bpmn.modeler.model.Process process, TProcess tProcess, BaseElement task, File bpmn,
			String processDefId) throws Exception {

		ServiceTask serviceTask = (ServiceTask) task;

		// substitute renames the generic flowElement child to the serviceTask element and retypes
		// it, so the cast on its returned object is valid; the original placeholder object must
		// not be used afterwards.
		TServiceTask tServiceTask = (TServiceTask) tProcess.addNewFlowElement()
				.substitute(ServiceTaskDocument.type.getDocumentElementName(), TServiceTask.type);

		tServiceTask.setId(serviceTask.getId());
		tServiceTask.setName(serviceTask.getName());

		JSONObject propertiesMap = getAWSProperties(serviceTask);
		// With no properties the serviceTask element stays in the process with only id and name,
		// and no extension element is written.
		if (propertiesMap == null) {
			return;
		}

		// The modeler task's number is copied into the properties so it travels inside the
		// extension JSON and is read back as "no" in toModel.
		propertiesMap.put("no", serviceTask.getNo());

		setTServiceTaskFromJson(tDefinitions, tProcess, tServiceTask, propertiesMap);

	}

	/**
	 * Writes the BPMN attributes straight onto tServiceTask and serializes the remaining settings
	 * as JSON text inside an extension element, in the shape toModel parses back.
	 */
	public void setTServiceTaskFromJson(TDefinitions tDefinitions, TProcess tProcess, TServiceTask tServiceTask,
			JSONObject propertiesMap) {
		String defaultSequenceFlow = UtilJson.optString(propertiesMap, "defaultSequenceFlow");
		// An empty default flow is skipped so no empty default attribute is written.
		if ((defaultSequenceFlow != null) && !"".equals(defaultSequenceFlow)) {
			tServiceTask.setDefault(defaultSequenceFlow);
		}
		// getBooleanValue yields false when the key is absent, so compensation defaults to off.
		tServiceTask.setIsForCompensation(propertiesMap.getBooleanValue("isForCompensation"));

		// Reuses an existing extensionElements container so other extensions already on the task
		// are kept.
		TExtensionElements tExtensionElements = tServiceTask.getExtensionElements();
		if (tExtensionElements == null) {
			tExtensionElements = tServiceTask.addNewExtensionElements();
		}

		/* 扩展属性 */
		JSONObject extension = new JSONObject();
		JSONArray ja = propertiesMap.getJSONArray("executionListeners");
		// Missing arrays are replaced with empty ones, so the extension JSON always carries
		// executionListeners, inMapping and outMapping as arrays.
		if (ja == null) {
			ja = new JSONArray();
		}
		extension.put("executionListeners", ja);

		// Both the "isAsync" and the "async" keys are consulted when computing the async flag.
		extension.put("isAsync",
				UtilJson.optBoolean(propertiesMap, "isAsync", propertiesMap.getBooleanValue("async")));
		// typeId is written only when it is non-empty, so it is absent rather than blank in the
		// extension.
		if ((UtilJson.optString(propertiesMap, "typeId") != null)
				&& !"".equals(UtilJson.optString(propertiesMap, "typeId"))) {
			extension.put("typeId", UtilJson.optString(propertiesMap, "typeId"));
		}
		// getIntValue yields 0 when "no" is absent.
		extension.put("no", propertiesMap.getIntValue("no"));

		// 输入映射json格式数组
		JSONArray inMapping = propertiesMap.getJSONArray("inMapping");
		if (inMapping == null) {
			inMapping = new JSONArray();
		}
		extension.put("inMapping", inMapping);

		// 输出映射json格式数组
		JSONArray outMappings = propertiesMap.getJSONArray("outMapping");
		if (outMappings == null) {
			outMappings = new JSONArray();
		}
		extension.put("outMapping", outMappings);

		// Passes the extension and the properties to the inherited helper; keys put after this
		// call replace any of the same name it set, since JSONObject.put overwrites.
		setTAutoTaskFromJson(extension, propertiesMap);

		extension.put("optSetting", UtilJson.optString(propertiesMap, "optSetting"));
		extension.put("extendProperty", UtilJson.optString(propertiesMap, "extendProperty"));
		extension.put("customUniqueId", UtilJson.optString(propertiesMap, "customUniqueId"));

		extension.put("IOBD", UtilJson.optString(propertiesMap, "IOBD"));
		extension.put("IOR", UtilJson.optString(propertiesMap, "IOR"));
		extension.put("IOS", UtilJson.optString(propertiesMap, "IOS"));
		extension.put("IOC", UtilJson.optString(propertiesMap, "IOC"));

		XmlCursor extensionElementsCursor = tExtensionElements.newCursor();
		// A fresh cursor sits on the start token of extensionElements; stepping one token moves it
		// inside, so the new element becomes the first child.
		extensionElementsCursor.toNextToken();
		// beginElement leaves the cursor between the start and end of the new element, so the
		// following insertChars writes the JSON as its text content.
		extensionElementsCursor.beginElement("extension", "http://www.evvalio.com.cn/bpmn");
		extensionElementsCursor.insertChars(extension.toString());
		// The cursor is released once the text is inserted.
		extensionElementsCursor.dispose();

	}

	/**
	 * Adds a root itemDefinition whose structureRef is a QName in the Java language namespace with
	 * refName as its local part; isCollection is written only when true.
	 */
	private void addItemDef(TDefinitions tDefinitions, String id, String refName, boolean isCollection) {
		TItemDefinition tItemDefinition = (TItemDefinition) tDefinitions.addNewRootElement().substitute(
				org.omg.spec.bpmn.x20100524.model.ItemDefinitionDocument.type.getDocumentElementName(),
				TItemDefinition.type);

		tItemDefinition.setId(id);
		if (isCollection) {
			tItemDefinition.setIsCollection(isCollection);
		}

		QName sRef = new QName(ProcessDefinition.LANG_JAVA_NS, refName);
		tItemDefinition.setStructureRef(sRef);
	}

	/**
	 * Declares a data input on the io specification and lists its id in the given input set; the
	 * item reference is a QName with no namespace.
	 */
	private void addInput(TInputOutputSpecification io, TInputSet inset, String id, boolean isCollection,
			String itemRef) {
		TDataInput inData = io.addNewDataInput();
		inData.setId(id);
		if (isCollection) {
			inData.setIsCollection(true);
		}
		inData.setItemSubjectRef(new javax.xml.namespace.QName(itemRef));
		inset.addDataInputRefs(id);
	}

	/**
	 * Same as addInput for outputs: declares the data output and adds its id to the output set.
	 */
	private void addOutput(TInputOutputSpecification io, TOutputSet inset, String id, boolean isCollection,
			String itemRef) {
		TDataOutput inData = io.addNewDataOutput();
		inData.setId(id);
		if (isCollection) {
			inData.setIsCollection(true);
		}
		inData.setItemSubjectRef(new javax.xml.namespace.QName(itemRef));
		inset.addDataOutputRefs(id);
	}

	/**
	 * Builds the expression text for a mapped item from its scope: PROCESS_VAR gives
	 * "$PROCESS_VAR/" plus the map name (mapName "amount" gives "$PROCESS_VAR/amount"), BO_DATA
	 * gives an empty string, and any other scope gives the bare map name.
	 */
	private String getInOrOutStr(TMappingLine mapperLine, TMapItem mapItem) {

		String contextScope = mapItem.getContextScope();
		StringBuilder builder = new StringBuilder();

		if ("PROCESS_VAR".equals(contextScope)) {
			builder.append("$");
			builder.append(mapItem.getContextScope());
			builder.append("/");
			builder.append(mapItem.getMapName());
		} else if ("BO_DATA".equals(contextScope)) {
			// business object data contributes no text
		} else {
			builder.append(mapItem.getMapName());
		}

		return builder.toString();
	}

	/**
	 * Collects, in mapper order, every line whose "to" contains the panel id; the test is a
	 * substring check with indexOf, not equality.
	 */
	private List<TMappingLine> getSourceLinesOfPanel(TSimpleMapper mapper, TMappingPanel panel) {

		List<TMappingLine> lines = new ArrayList<TMappingLine>();

		for (TMappingLine line : mapper.getLinesArray()) {
			if (line.getTo().indexOf(panel.getId()) > -1) {
				lines.add(line);
			}
		}
		return lines;
	}

	/**
	 * Returns the first panel whose id occurs as a substring of the line's "from"; when none
	 * matches it returns a new empty panel instead of null.
	 */
	private TMappingPanel getPanelByTargetLine(TSimpleMapper tMapper, TMappingLine mapperLine) {

		TMappingPanel[] mapperPanels = tMapper.getPanelsArray();
		for (TMappingPanel mapperPanel : mapperPanels) {
			if (mapperLine.getFrom().indexOf(mapperPanel.getId()) > -1) {
				return mapperPanel;
			}
		}

		return TMappingPanel.Factory.newInstance();
	}

	/**
	 * Returns the first line whose "to" equals the mapper's end node id, or a new empty line when
	 * there is none, so callers never get null.
	 */
	private TMappingLine getEndLine(TSimpleMapper tMapper) {
		TMappingLine[] mapperLines = tMapper.getLinesArray();
		for (TMappingLine tLine : mapperLines) {
			if (tLine.getTo().equals(tMapper.getEndNodeId())) {
				return tLine;
			}
		}
		return TMappingLine.Factory.newInstance();
	}

	/**
	 * Each source reference is stored as an IDREF using its toString text; a null array adds no
	 * sources, but the target is always set.
	 */
	private void addRef(TDataInputAssociation tDataInputAssociation, Object[] sourceRefs, String targetRef) {
		if (sourceRefs != null) {
			for (int i = 0; i < sourceRefs.length; i++) {
				XmlIDREF ref = tDataInputAssociation.addNewSourceRef();
				ref.setStringValue(sourceRefs[i].toString());
			}
		}
		tDataInputAssociation.setTargetRef(targetRef);
	}

	/**
	 * Adds one assignment with a from and a to expression, each renamed to the expression element
	 * and filled with the given text.
	 */
	private void addAssignment(TDataInputAssociation tDataInputAssociation, String fstr, String tstr) {
		TAssignment assignment = tDataInputAssociation.addNewAssignment();
		TExpression from = assignment.addNewFrom();
		TExpression fExp = (TExpression) from.substitute(ExpressionDocument.type.getDocumentElementName(),
				TExpression.type);
		addExpression(fExp, fstr);

		TExpression to = assignment.addNewTo();
		TExpression tExp = (TExpression) to.substitute(ExpressionDocument.type.getDocumentElementName(),
				TExpression.type);
		addExpression(tExp, tstr);
	}

	/**
	 * Moves the cursor inside the expression element and inserts the text as its content.
	 */
	private void addExpression(TExpression tFormalExpression, String text) {
		XmlCursor tformalExpressionCursor = tFormalExpression.newCursor();
		tformalExpressionCursor.toNextToken();
		tformalExpressionCursor.insertChars(text);
		tformalExpressionCursor.toPrevToken();
		tformalExpressionCursor.dispose();
	}

	/**
	 * Fills an engine model straight from the properties JSON; the keys and defaults mirror what
	 * toModel reads from the XML extension, so both import paths give the same fields.
	 */
	public void setServiceTaskFromJson(ServiceTaskModel serviceTaskModel, JSONObject propertiesMap) {
		serviceTaskModel.setName(UtilJson.optString(propertiesMap, "name"));
		// getIntValue yields 0 when "no" is missing.
		serviceTaskModel.setNo(propertiesMap.getIntValue("no"));
		serviceTaskModel.setAsync(
				UtilJson.optBoolean(propertiesMap, "isAsync", propertiesMap.getBooleanValue("async")));
		// The try covers the whole listener loop, so a listener that fails to convert stops the
		// remaining ones while the fields after the loop are still set.
		try {
			JSONArray eventListenerJA = propertiesMap.getJSONArray("executionListeners");
			int size = (eventListenerJA != null) ? eventListenerJA.size() : 0;
			for (int i = 0; i < size; i++) {
				ListenerModel lm = JSONObject.toJavaObject(eventListenerJA.getJSONObject(i), ListenerModel.class);
				// Listeners are registered under their event value.
				serviceTaskModel.addExecutionListener(lm.getEvent(), lm);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 解析输入映射
		String inMappings = UtilJson.optString(propertiesMap, "inMapping");
		serviceTaskModel.setInMapping(parseMapper(inMappings));

		// 解析输出映射
		String outMappings = UtilJson.optString(propertiesMap, "outMapping");
		serviceTaskModel.setOutMapping(parseMapper(outMappings));

		setAutoTaskFromJson(propertiesMap, serviceTaskModel);

		serviceTaskModel.setOptSetting(UtilJson.optString(propertiesMap, "optSetting"));
		serviceTaskModel.setExtendProperty(UtilJson.optString(propertiesMap, "extendProperty"));
		serviceTaskModel.setCustomUniqueId(UtilJson.optString(propertiesMap, "customUniqueId"));
		serviceTaskModel.setIOBD(UtilJson.optString(propertiesMap, "IOBD"));
		serviceTaskModel.setIOR(UtilJson.optString(propertiesMap, "IOR"));
		serviceTaskModel.setIOS(UtilJson.optString(propertiesMap, "IOS"));
		serviceTaskModel.setIOC(UtilJson.optString(propertiesMap, "IOC"));
	}

	/**
	 * Turns a JSON array of mappers into SimpleMapper objects and never returns null: malformed
	 * text is swallowed, leaving the initial empty array, and a null parse result skips the loop,
	 * so both give an empty list.
	 */
	public static List<SimpleMapper> parseMapper(String str) {
		JSONArray inMappings = new JSONArray();
		try {
			inMappings = JSONArray.parseArray(str);
		} catch (Exception e) {
		}
		List<SimpleMapper> list = new ArrayList<SimpleMapper>();
		if (inMappings != null) {
			for (int i = 0; i < inMappings.size(); i++) {
				JSONObject inMapping = inMappings.getJSONObject(i);
				List<MappingLine> mapperLines = new ArrayList<MappingLine>();
				JSONArray lines = inMapping.getJSONArray("lines");
				if (lines != null) {
					for (int j = 0; j < lines.size(); j++) {
						JSONObject mappingLine = lines.getJSONObject(j);
						MappingLine line = new MappingLine();
						line.setFrom(UtilJson.optString(mappingLine, "from"));
						line.setTo(UtilJson.optString(mappingLine, "to"));
						line.setSource(UtilJson.optString(mappingLine, "source"));
						line.setTarget(UtilJson.optString(mappingLine, "target"));
						// Only when a mapper has exactly one line does that line inherit a missing
						// source or target from the mapper. For example,
						// {"source":"A","target":"B","lines":[{"from":"p1","to":"end"}]} gives a
						// line with source "A" and target "B"; with two lines nothing is
						// inherited.
						if (lines.size() == 1) {
							if ((line.getSource() == null) || line.getSource().isEmpty()) {
								line.setSource(inMapping.getString("source"));
							}
							if ((line.getTarget() == null) || line.getTarget().isEmpty()) {
								line.setTarget(inMapping.getString("target"));
							}
						}
						mapperLines.add(line);
					}
				}
				
				List<MappingPanel> mapperPanels = new ArrayList<MappingPanel>();
				JSONArray panels = inMapping.getJSONArray("panels");
				// The null check is in the loop condition, so a mapper without panels gets an
				// empty panel list.
				for (int k = 0; (panels != null) && (k < panels.size()); k++) {
					JSONObject mappingPanel = panels.getJSONObject(k);
					MappingPanel panel = new MappingPanel();
					panel.setId(UtilJson.optString(mappingPanel, "id"));
					panel.set_x(UtilJson.optString(mappingPanel, "_x"));
					panel.set_y(UtilJson.optString(mappingPanel, "_y"));
					panel.setType(UtilJson.optString(mappingPanel, "type"));
					panel.setValue(UtilJson.optString(mappingPanel, "value"));
					mapperPanels.add(panel);
				}
				
				SimpleMapper mapper = new SimpleMapper();
				mapper.setEndNodeId(UtilJson.optString(inMapping, "endNodeId"));
				mapper.setLines(mapperLines);
				mapper.setPanels(mapperPanels);
				
				list.add(mapper);
			}
		}
		return list;
	}

	/**
	 * Builds a modeler ServiceTask with only id and name, appends it to the process's task list,
	 * then fills or updates the engine model from the XML element.
	 */
	@Override
	public void xmlToEngineModel(Definitions definitions, com.evvalio.bpms.bpmn.modeler.model.Process process,
			ProcessDefinition processDefModel, TDefinitions tDefinitions, TBaseElement tBaseElement,
			String operateType) {
		TServiceTask tServiceTask = (TServiceTask) tBaseElement;
		ServiceTask serviceTask = new ServiceTask();
		serviceTask.setId(tServiceTask.getId());
		serviceTask.setName(tServiceTask.getName());
		process.getTasks().add(serviceTask);
		toModel(processDefModel, serviceTask, tServiceTask, operateType);
	}

	@Override
	public boolean isElementHandler(TBaseElement baseElement) {
		// Compares the element's schema type to the service task type for equality.
		return (baseElement.schemaType()).equals(TServiceTask.type);
	}

	private void toModel(ProcessDefinition defModel, ServiceTask serviceTask, TServiceTask tServiceTask,
			String operateType) {
		// An engine model already registered under this id is reused, so fields set earlier
		// survive and are only overwritten by what the XML provides; otherwise a new model is
		// bound to this definition.
		ServiceTaskModel serviceTaskModel = (ServiceTaskModel) defModel.getTasks().get(serviceTask.getId());
		if (serviceTaskModel == null) {
			serviceTaskModel = new ServiceTaskModel(serviceTask.getId(), defModel);
		} else {
			// A reused model is reattached to the definition currently being built.
			serviceTaskModel.setProcessDefinition(defModel);
		}

		if (tServiceTask == null) {
			return;
		}

		String id = tServiceTask.getId();

		TExtensionElements tExtensionElements = tServiceTask.getExtensionElements();

		serviceTaskModel.setId(id);
		serviceTaskModel.setName(tServiceTask.getName());
		serviceTaskModel.setIsForCompensation(tServiceTask.getIsForCompensation());
		serviceTaskModel.setDefaultSequenceFlow(tServiceTask.getDefault());

		if (tExtensionElements != null) {
			XmlCursor textensionElementsCursor = tExtensionElements.newCursor();
			// Selects the extension children in the custom namespace directly under
			// extensionElements; only the first match is read below.
			textensionElementsCursor
					.selectPath("declare namespace any='http://www.evvalio.com.cn/bpmn'; $this/any:extension");

			XmlObject schemaXML = textensionElementsCursor.toNextSelection() ? textensionElementsCursor.getObject() : null;
			// The element's concatenated text is the JSON written by setTServiceTaskFromJson; an
			// empty result skips parsing, leaving only id, name, compensation flag and default
			// flow on the model.
			String s = schemaXML == null ? "" : schemaXML.newCursor().getTextValue();
			if (!UtilString.isEmpty(s)) {
				try {
					JSONObject extension = JSONObject.parseObject(s);
					setAutoTaskFromJson(extension, serviceTaskModel);
					// Missing keys read as false and 0 through getBooleanValue and getIntValue.
					serviceTaskModel.setAsync(extension.getBooleanValue("isAsync"));
					serviceTaskModel.setNo(extension.getIntValue("no"));

					JSONArray ja = extension.getJSONArray("executionListeners");
					// A missing listener array is replaced with an empty one so parseArray gets
					// valid JSON text.
					if (ja == null) {
						ja = new JSONArray();
					}
					List<ListenerModel> ls = JSONArray.parseArray(ja.toString(), ListenerModel.class);
					if (!UtilString.isEmpty(ls)) {
						for (ListenerModel listenerModel : ls) {
							serviceTaskModel.addExecutionListener(listenerModel.getEvent(), listenerModel);
						}
					}

					// 解析输入映射
					String inMappings = UtilJson.optString(extension, "inMapping");
					serviceTaskModel.setInMapping(parseMapper(inMappings));
					
					// 解析输出映射
					String outMappings = UtilJson.optString(extension, "outMapping");
					serviceTaskModel.setOutMapping(parseMapper(outMappings));

					setAutoTaskFromJson(serviceTaskModel, extension);

					serviceTaskModel.setOptSetting(UtilJson.optString(extension, "optSetting"));
					serviceTaskModel.setExtendProperty(UtilJson.optString(extension, "extendProperty"));
					serviceTaskModel.setCustomUniqueId(UtilJson.optString(extension, "customUniqueId"));
					serviceTaskModel.setIOBD(UtilJson.optString(extension, "IOBD"));
					serviceTaskModel.setIOR(UtilJson.optString(extension, "IOR"));
					serviceTaskModel.setIOS(UtilJson.optString(extension, "IOS"));
					serviceTaskModel.setIOC(UtilJson.optString(extension, "IOC"));

					// Runs after the extension fields are applied; the inherited helper takes both
					// the XML element and the filled model.
					addDataAssociation(tServiceTask, serviceTaskModel);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Registering under the XML id keeps the task map keyed the same way as the lookup at the
		// start of this method.
		defModel.getTasks().put(id, serviceTaskModel);
	}

	/**
	 * Builds the modeler ServiceTask from a diagram JSON element: "text" becomes the name,
	 * "orderIndex" the number (0 if absent), and the dataAttributes array is kept as its JSON text
	 * for later export.
	 */
	@Override
	public BaseElement jsonToBPMNIOModel(String nodeType, boolean isPool,
			com.evvalio.bpms.bpmn.modeler.model.Process process, ProcessDefinition processDefinition,
			JSONObject element, JSONArray elements) {

		JSONArray outLinkers = JsonToBpmnUtil.getOutLinkersJSONOArray(elements, element);
		JSONArray inLinkers = JsonToBpmnUtil.getInLinkersJSONOArray(elements, element);
		JSONArray businessProperties = element.getJSONArray("dataAttributes");
		String id = UtilJson.optString(element, "id");
		String name = UtilJson.optString(element, "text");

		ServiceTask serviceTask = new ServiceTask();
		serviceTask.setId(id);
		serviceTask.setName(name);
		serviceTask.setNo(element.getIntValue("orderIndex"));
		serviceTask.setProperties(businessProperties.toString());
		// The parent reference is recorded only for elements inside a pool.
		if (isPool) {
			serviceTask.setParent(UtilJson.optString(element, "parent"));
		}

		// Incoming and outgoing link lists come from the helper that scans all diagram elements
		// for links touching this one.
		serviceTask.setInComming(inLinkers.toJavaList(String.class));
		serviceTask.setOutGoing(outLinkers.toJavaList(String.class));
		process.addTask(serviceTask);

		return serviceTask;
	}

	@Override
	public void jsonToEngineModel(String properties, String nodeType,
			com.evvalio.bpms.bpmn.modeler.model.Process process, ProcessDefinition processDefinition,
			JSONObject element, JSONArray elements) {

		JSONObject json = prepareJson(properties, nodeType, element, process, elements);
		getClassMap();
		// The prepared JSON is first bound to a ServiceTaskModel generically, then
		// setServiceTaskFromJson sets the name, number, async flag, listeners, mappings and extra
		// settings from the same JSON.
		ServiceTaskModel serviceTaskModel = (ServiceTaskModel) BPMNJSONUtil.parseEngineModel(json.toJSONString(),
				ServiceTaskModel.class);

		setServiceTaskFromJson(serviceTaskModel, json);
		processDefinition.addTask(serviceTaskModel);

	}

}
