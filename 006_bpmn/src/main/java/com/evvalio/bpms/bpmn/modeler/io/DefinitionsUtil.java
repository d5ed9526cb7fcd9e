/*
 * Turns BPMN diagram XML extensions and designer JSON element arrays into modeler diagram models
 * and engine process models. The XML readers search a diagram element's extension block with an
 * XmlCursor for one evvalio-namespace child. They copy its plain fields, parse its JSON-text
 * fields with fastjson, and attach the result to the given DI model. The JSON side collects lanes
 * and pools, appends one edge or shape per call to the diagram plane, and builds a
 * ProcessDefinition from property text. setSequenceFlowSourceAndTargetByJson then rebuilds each
 * flow against nodes it looks up in that definition by id, so it depends on those nodes being
 * findable there.
 */
package com.evvalio.bpms.bpmn.modeler.io;

import cn.com.evvalio.bpmn.TElementNodeType;
import cn.com.evvalio.bpmn.TElementSchema;
import cn.com.evvalio.bpmn.TLinkerExtension;
import cn.com.evvalio.bpmn.TNodeExtension;

import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDocumentModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessNode;
import com.evvalio.bpms.bpmn.engine.model.def.SequenceFlowModel;
import com.evvalio.bpms.bpmn.modeler.diagram.bpmndi.BPMNDiagramModel;
import com.evvalio.bpms.bpmn.modeler.diagram.bpmndi.BPMNEdgeModel;
import com.evvalio.bpms.bpmn.modeler.diagram.bpmndi.BPMNLabelModel;
import com.evvalio.bpms.bpmn.modeler.diagram.bpmndi.BPMNPlaneModel;
import com.evvalio.bpms.bpmn.modeler.diagram.bpmndi.BPMNShapeModel;
import com.evvalio.bpms.bpmn.modeler.diagram.bpmndi.BaseElementDi;
import com.evvalio.bpms.bpmn.modeler.diagram.dc.BoundsModel;
import com.evvalio.bpms.bpmn.modeler.diagram.di.WayPointModel;
import com.evvalio.bpms.bpmn.modeler.io.helper.JsonToBpmnUtil;
import com.evvalio.bpms.bpmn.modeler.io.helper.JsonToEngineModelUtil;
import com.evvalio.bpms.bpmn.modeler.model.Documentation;
import com.evvalio.bpms.bpmn.modeler.model.Participant;
import com.evvalio.bpms.bpmn.modeler.model.extension.diagram.BasicExtensionModel;
import com.evvalio.bpms.bpmn.modeler.model.extension.diagram.ElementSchema;
import com.evvalio.bpms.bpmn.modeler.model.extension.diagram.LinkerExtension;
import com.evvalio.bpms.bpmn.modeler.model.extension.diagram.NodeExtension;
import com.evvalio.bpms.bpmn.modeler.model.node.Lane;
import com.evvalio.bpms.bpmn.modeler.type.ElementNodeType;
import com.evvalio.bpms.bpmn.modeler.util.BPMNJSONUtil;
import com.evvalio.bpms.util.UtilJson;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.omg.spec.dd.x20100524.di.DiagramElement;

/**
 * Holds only static helpers and no fields, so every call works on its arguments alone; callers'
 * objects are changed in place.
 */
public class DefinitionsUtil {
	/**
	 * 获得schema的扩展
	 * 
	 * @param basediel
	 * @param diagramElement
	 */
	public static void getSchemaExtension(BaseElementDi basediel, DiagramElement diagramElement) {
		// With no extension block the method returns and leaves basediel untouched, so any schema
		// it already had is kept.
		DiagramElement.Extension extension = diagramElement.getExtension();
		if (extension == null) {
			return;
		}
		// The cursor starts at the extension itself, and the "$this//" path matches elementSchema
		// at any depth below it, not only as a direct child.
		XmlCursor cursor = extension.newCursor();
		// Only the first elementSchema found under the extension, in the evvalio BPMN
		// namespace, is read. When nothing matches, the cursor stays where it is, the object is
		// not a TElementSchema, and the schema is left unset.
		cursor.selectPath("declare namespace any='http://www.evvalio.com.cn/bpmn'; $this//any:elementSchema");
		cursor.toNextSelection();
		XmlObject elementSchemaXML = cursor.getObject();
		// Reading goes ahead only on a TElementSchema; a cursor left on the extension fails this
		// test.
		if (elementSchemaXML instanceof TElementSchema) {
			TElementSchema tSchema = (TElementSchema) elementSchemaXML;

			ElementSchema schema = new ElementSchema();
			int orderIndex = tSchema.getOrderIndex();
			schema.setOrderIndex(orderIndex);
			String defaultLine = tSchema.getDefaultLine();
			schema.setDefultLine(defaultLine);
			String bpmnName = tSchema.getBpmnName();
			schema.setBpmnName(bpmnName);
			// fontStyle, lineStyle and props are held in the XML as JSON object text and are
			// parsed back into JSONObject values here.
			JSONObject fontStyle = JSONObject.parseObject(tSchema.getFontStyle());
			schema.setFontStyle(fontStyle);
			boolean locked = tSchema.getLocked();
			schema.setLocked(locked);
			String group = tSchema.getGroup();
			schema.setGroup(group);
			JSONObject lineStyle = JSONObject.parseObject(tSchema.getLineStyle());
			schema.setLineStyle(lineStyle);
			JSONObject props = JSONObject.parseObject(tSchema.getProps());
			schema.setProps(props);
			schema.setOrderIndex(tSchema.getOrderIndex());
			schema.setDefultLine(tSchema.getDefaultLine());

			// dataAttributes is held as JSON array text, such as a list of property objects, and
			// becomes a JSONArray.
			JSONArray dataAttributes = JSONArray.parseArray(tSchema.getDataAttributes());
			schema.setDataAttributes(dataAttributes);

			String text = tSchema.getText();
			String title = tSchema.getTitle();
			String name = tSchema.getName();
			schema.setText(text);
			schema.setTitle(title);
			schema.setName(name);
			// The schema is attached only after every field is filled, so a partly built schema is
			// never visible on basediel.
			basediel.setSchema(schema);
		}

	}

	/**
	 * 获得节点的扩展
	 * 
	 * @param basediel
	 * @param diagramElement
	 */
	public static void getNodeExtension(BaseElementDi basediel, DiagramElement diagramElement) {
		// The cast comes before the extension check, so every caller must pass a BPMNShapeModel
		// even when the element has no extension, or a ClassCastException is thrown.
		BPMNShapeModel bpmnDiShapeModel = (BPMNShapeModel) basediel;
		DiagramElement.Extension extension = diagramElement.getExtension();
		if (extension == null) {
			return;
		}
		XmlCursor cursor = extension.newCursor();
		// Same single-match lookup as for the schema, here for the nodeExtension element.
		cursor.selectPath("declare namespace any='http://www.evvalio.com.cn/bpmn'; $this//any:nodeExtension");
		cursor.toNextSelection();
		XmlObject nodeExtensionXML = cursor.getObject();
		if (nodeExtensionXML instanceof TNodeExtension) {
			TNodeExtension tNodeExtension = (TNodeExtension) nodeExtensionXML;
			NodeExtension nodeExtension = new NodeExtension();
			// anchors, children, path and resizeDir are JSON array texts, while attribute,
			// fillStyle, textBlock and shapeStyle are JSON object texts.
			JSONArray anchors = JSONArray.parseArray(tNodeExtension.getAnchors());
			nodeExtension.setAnchors(anchors);

			JSONObject attribute = JSONObject.parseObject(tNodeExtension.getAttribute());
			nodeExtension.setAttribute(attribute);

			String category = tNodeExtension.getCategory();
			nodeExtension.setCategory(category);

			JSONArray children = JSONArray.parseArray(tNodeExtension.getChildren());
			nodeExtension.setChildren(children);

			JSONObject fillStyle = JSONObject.parseObject(tNodeExtension.getFillStyle());
			nodeExtension.setFillStyle(fillStyle);

			String groupName = tNodeExtension.getGroupName();
			nodeExtension.setGroupName(groupName);

			String link = tNodeExtension.getLink();
			nodeExtension.setLink(link);

			String parent = tNodeExtension.getParent();
			nodeExtension.setParent(parent);

			JSONArray path = JSONArray.parseArray(tNodeExtension.getPath());
			nodeExtension.setPath(path);

			JSONArray resizeDir = JSONArray.parseArray(tNodeExtension.getResizeDir());
			nodeExtension.setResizeDir(resizeDir);

			JSONObject textBlock = JSONObject.parseObject(tNodeExtension.getTextBlock());
			nodeExtension.setTextBlock(textBlock);

			JSONObject shapeStyle = JSONObject.parseObject(tNodeExtension.getShapeStyle());
			nodeExtension.setShapeStyle(shapeStyle);

			// childrenElement is parsed into a typed List<String>; text such as ["a","b"] gives
			// two child ids.
			List<String> childrenElement = JSONArray.parseArray(tNodeExtension.getChildrenElement(), String.class);
			nodeExtension.setChildrenElement(childrenElement);

			String parentId = tNodeExtension.getParentId();
			nodeExtension.setParentId(parentId);

			// The nested element node type is read with no null check, so a nodeExtension in the
			// XML must carry it; its group, name and nodeType are copied into the modeler type.
			TElementNodeType tElementNodeType = tNodeExtension.getElementNodeType();
			ElementNodeType elementNodeType = new ElementNodeType();
			elementNodeType.setGroup(tElementNodeType.getGroup());
			elementNodeType.setName(tElementNodeType.getName());
			elementNodeType.setNodeType(tElementNodeType.getNodeType());
			nodeExtension.setElementNodeType(elementNodeType);

			bpmnDiShapeModel.setNodeExtension(nodeExtension);
		}
	}

	/**
	 * 获得lineExtension的扩展
	 * 
	 * @param basediel
	 * @param diagramElement
	 */
	public static void getLinkerExtension(BaseElementDi basediel, DiagramElement diagramElement) {
		// Only edge models are filled; any other DI model is left as it is without error, whereas
		// getNodeExtension casts and would throw.
		if (basediel instanceof BPMNEdgeModel) {
			BPMNEdgeModel bpmnEdgeModel = (BPMNEdgeModel) basediel;
			DiagramElement.Extension extension = diagramElement.getExtension();
			if (extension == null) {
				return;
			}
			XmlCursor cursor = extension.newCursor();
			cursor.selectPath("declare namespace any='http://www.evvalio.com.cn/bpmn'; $this//any:linkerExtension");
			cursor.toNextSelection();
			XmlObject linkerExtensionXML = cursor.getObject();
			if (linkerExtensionXML instanceof TLinkerExtension) {
				TLinkerExtension tLinkerExtension = (TLinkerExtension) linkerExtensionXML;
				LinkerExtension linkerExtension = new LinkerExtension();
				JSONObject from = JSONObject.parseObject(tLinkerExtension.getFrom());
				linkerExtension.setFrom(from);

				JSONObject to = JSONObject.parseObject(tLinkerExtension.getTo());
				linkerExtension.setTo(to);

				String linkerType = tLinkerExtension.getLinkerType();
				linkerExtension.setLinkerType(linkerType);

				JSONArray points = JSONArray.parseArray(tLinkerExtension.getPoints());
				linkerExtension.setPoints(points);

				String parent = tLinkerExtension.getParent();
				// A missing parent becomes an empty string, so readers of the linker extension
				// never see a null parent; parentId gets no such default.
				linkerExtension.setParent(parent == null ? "" : parent);
				
				List<String> childrenElement = JSONArray.parseArray(tLinkerExtension.getChildrenElement(), String.class);
				linkerExtension.setChildrenElement(childrenElement);

				String parentId = tLinkerExtension.getParentId();
				linkerExtension.setParentId(parentId);
				
				// As with nodes, the element node type must be present, since it is dereferenced
				// directly.
				TElementNodeType tElementNodeType = tLinkerExtension.getElementNodeType();
				ElementNodeType elementNodeType = new ElementNodeType();
				elementNodeType.setGroup(tElementNodeType.getGroup());
				elementNodeType.setName(tElementNodeType.getName());
				elementNodeType.setNodeType(tElementNodeType.getNodeType());
				linkerExtension.setElementNodeType(elementNodeType);
				bpmnEdgeModel.setLinkerExtension(linkerExtension);
			}
		}
	}

	/**
	 * Scans the designer elements in array order and stops at the first pool of either
	 * orientation; an empty array returns false.
	 */
	public static boolean hasPool(JSONArray elements) {
		boolean isPool = false;
		for (int j = 0; j < elements.size(); j++) {
			JSONObject map = elements.getJSONObject(j);
			String nodeType = JsonToBpmnUtil.getNodeType(map);
			// isPool is overwritten on each pass, but the break keeps a true result from being
			// reset by later elements.
			isPool = isHasPool(nodeType);
			if (isPool) {
				break;
			}
		}
		return isPool;
	}

	/**
	 * 获取所有的道
	 * 
	 * @param elements
	 * @return
	 */
	public static List<Lane> getALLLanes(JSONArray elements) {
		// Lanes are recognized by the raw "name" key of each element, while pools use
		// JsonToBpmnUtil.getNodeType.
		List<Lane> lanesList = new ArrayList<Lane>();
		for (int j = 0; j < elements.size(); j++) {
			JSONObject map = elements.getJSONObject(j);
			String nodeType = UtilJson.optString(map, "name");
			ElementNodeType elementNodeType = new ElementNodeType();
			elementNodeType.setNodeType(nodeType);
			if ("horizontalLane".equals(elementNodeType.getNodeType())
					|| "verticalLane".equals(elementNodeType.getNodeType())) {
				// id and text are cast to String, so a non-string value in either key throws
				// ClassCastException.
				String id = (String) map.get("id");
				String name = (String) map.get("text");
				Lane lane = new Lane();
				lane.setId(id);
				lane.setName(name);
				List<String> flowReferences = new ArrayList<String>();
				// Child ids come from JsonToBpmnUtil.getLaneChildren over the whole element array;
				// a null result gives an empty flowReferences list, never null.
				JSONArray laneChildren = JsonToBpmnUtil.getLaneChildren(map, elements);
				if (laneChildren != null) {
					for (int m = 0; m < laneChildren.size(); m++) {
						flowReferences.add((String) laneChildren.get(m));
					}
				}
				lane.setParent(UtilJson.optString(map, "parent"));
				lane.setFlowReferences(flowReferences);
				lanesList.add(lane);
			}
		}
		return lanesList;
	}

	/**
	 * 获取所有的池
	 * 
	 * @param elements
	 * @return
	 */
	public static List<Participant> getALLPools(JSONArray elements) {
		// Each pool of either orientation becomes a Participant with its id, text as name, and
		// poolType set to the orientation string, for example "verticalPool".
		List<Participant> poolList = new ArrayList<Participant>();
		for (int j = 0; j < elements.size(); j++) {
			JSONObject map = elements.getJSONObject(j);
			String nodeType = JsonToBpmnUtil.getNodeType(map);
			ElementNodeType elementNodeType = new ElementNodeType();
			elementNodeType.setNodeType(nodeType);
			if ("horizontalPool".equals(nodeType) || "verticalPool".equals(nodeType)) {
				// The children array is read and its size taken with no null check, so each pool
				// element must carry a "children" array.
				JSONArray refs = map.getJSONArray("children");
				String id = (String) map.get("id");
				String name = (String) map.get("text");
				Participant pool = new Participant();
				pool.setId(id);
				pool.setName(name);
				pool.setPoolType(nodeType);
				NodeExtension nodeExtension = new NodeExtension();
				nodeExtension = getNodeExtension(map, elementNodeType);
				List<Object> refLaneList = new ArrayList<Object>();
				for (int i = 0; i < refs.size(); i++) {
					refLaneList.add(refs.get(i));
				}
				poolList.add(pool);
			}
		}
		return poolList;
	}

	/**
	 * Only the two exact, case-sensitive strings match; equals is called on the literal, so a null
	 * nodeType returns false.
	 */
	public static boolean isHasPool(String nodeType) {
		if ("horizontalPool".equals(nodeType) || "verticalPool".equals(nodeType)) {
			return true;
		}
		return false;
	}

	/**
	 * 获取节点扩展属性NodeExtension的值
	 * 
	 * @param map
	 * @param elementNodeType
	 * @return
	 */
	private static NodeExtension getNodeExtension(JSONObject map, ElementNodeType elementNodeType) {
		// Builds a fresh NodeExtension from designer JSON through
		// BPMNIOControlUtil.setNodeExtensionAttr, in contrast to the public overload, which reads
		// XML.
		NodeExtension nodeExtension = new NodeExtension();
		BPMNIOControlUtil.setNodeExtensionAttr(nodeExtension, map, elementNodeType);
		return nodeExtension;
	}

	public static ProcessDefinition initProcessDefinitionByJSON(com.evvalio.bpms.bpmn.modeler.model.Process process,
			JSONObject processPropertiesJson, String processProperties) {
		// The definition is first parsed from the raw properties text; the JSON copy below then
		// overlays it.
		ProcessDefinition processDefinition = BPMNJSONUtil.parseProcessDefinition(processProperties);
		// id and name from the modeler process are written into the caller's JSON object before
		// the copy, so they override whatever the properties carried.
		processPropertiesJson.put("id", process.getId());
		processPropertiesJson.put("name", process.getName());
		JsonToEngineModelUtil.setProcessDefinitionFromJson(processDefinition, processPropertiesJson);
		// When versionId reads as empty, the definition's id is used, so a process with id "p1"
		// gets versionId "p1".
		if ("".equals(UtilJson.optString(processPropertiesJson, "versionId"))) {
			processDefinition.setVersionId(processDefinition.getId());
		}
		// Documentation entries are keyed by id; with a duplicate id, the later entry replaces the
		// earlier one in the HashMap.
		Map<String, ProcessDocumentModel> documentationModels = new HashMap<String, ProcessDocumentModel>();
		for (Documentation documentation : process.getDocumentations()) {
			ProcessDocumentModel documentationModel = new ProcessDocumentModel();
			documentationModel.setId(documentation.getId());
			documentationModel.setDocument(documentation.getContent());
			documentationModels.put(documentationModel.getId(), documentationModel);
		}
		processDefinition.setDocumentationModels(documentationModels);
		return processDefinition;
	}

	/**
	 * Rebuilds each parsed sequence flow as an outgoing transition of its source node, also
	 * recorded as incoming of its target node, visiting linkers in the order they appear in the
	 * designer array. Flows whose source or target node is not found keep the entry that was
	 * parsed from the properties.
	 */
	public static void setSequenceFlowSourceAndTargetByJson(ProcessDefinition processDefinition, JSONArray elements) {
		// The linker ids are collected in array order; that order supplies the position used for
		// default order indexes.
		List<String> uuids = getSequenceFlowUUids(elements);
		Map<String, SequenceFlowModel> sequenceFlows = processDefinition.getSequenceFlows();
		SequenceFlowModel seq;
		for (int ii = 0; ii < uuids.size(); ++ii) {
			String uuid = uuids.get(ii);
			// Linkers without a parsed flow of the same id are skipped and stay out of the map.
			seq = sequenceFlows.get(uuid);
			if (seq != null) {
				// getElement returns the first element with this id; the id came from the same
				// array, so it is found.
				JSONObject sequencemap = getElement(elements, uuid);
				// Only a zero orderIndex is replaced, with the 1-based array position: the third
				// linker with orderIndex 0 gets 3, while an explicit 5 stays 5.
				if (seq.getOrderIndex() == 0) {
					seq.setOrderIndex(ii + 1);
				}
				JSONObject from = sequencemap.getJSONObject("from");
				JSONObject to = sequencemap.getJSONObject("to");
				// A missing from or to object yields an empty id for the node lookup.
				String fromId = from != null ? UtilJson.optString(from, "id") : "";
				String toId = to != null ? UtilJson.optString(to, "id") : "";
				ProcessNode fromNodeModel = processDefinition.findProcessNode(fromId);
				ProcessNode toNodeModel = processDefinition.findProcessNode(toId);
				if (fromNodeModel != null && toNodeModel != null) {
					// The source node is given its owning definition when it has none, before the
					// transition is created on it.
					if (fromNodeModel.getProcessDefinition() == null) {
						fromNodeModel.setProcessDefinition(processDefinition);
					}
					// The new transition keeps the parsed flow's id and takes its compensate SQL,
					// condition, name and order index; it is then linked to the target node and
					// added to the target's incoming list.
					SequenceFlowModel transition = fromNodeModel.createOutgoingTransition(seq.getId());
					transition.setCompensateSQL(seq.getCompensateSQL());
					transition.setConditionItem(seq.getConditionItem());
					transition.setName(seq.getName());
					transition.setOrderIndex(seq.getOrderIndex());
					transition.setTarget(toNodeModel);
					toNodeModel.getIncoming().add(transition);
					seq = transition;
					// The wired transition replaces the parsed entry under the same id, so later
					// readers of the map see the linked version.
					sequenceFlows.put(uuid, seq);
				}
			}
		}
	}

	/**
	 * 获得转移ID
	 * 
	 * @param elements
	 * @return
	 */
	private static List<String> getSequenceFlowUUids(JSONArray elements) {
		// A null array gives an empty list, and null entries are skipped.
		List<String> uuidLineList = new ArrayList<String>();
		if (elements != null) {
			for (int i = 0; i < elements.size(); i++) {
				JSONObject element = elements.getJSONObject(i);
				if (element != null) {
					String nodeType = JsonToBpmnUtil.getNodeType(element);
					// equals is called on getNodeType's result, so each non-null element must
					// yield a non-null type.
					if (nodeType.equals("linker")) {
						// The id is stored as toString(), so a numeric id also becomes a string.
						uuidLineList.add(element.get("id").toString());
					}
				}
			}
		}
		return uuidLineList;
	}

	/**
	 * 获取节点
	 * 
	 * @param elements
	 * @param id
	 * @return
	 */
	private static JSONObject getElement(JSONArray elements, String id) {
		// Linear search that returns the first match, or null when the array is null or holds no
		// such id.
		if (elements != null) {
			for (int i = 0; i < elements.size(); i++) {
				JSONObject map = elements.getJSONObject(i);
				if (map != null) {
					// Every non-null element must have an id, because equals is called on it; the
					// comparison uses Object.equals, so a numeric id never matches the String id.
					if (map.get("id").equals(id)) {
						return map;
					}
				}
			}
		}
		return null;
	}

	public static LinkerExtension getLinkerExtension(JSONObject map, ElementNodeType elementType) {
		// Only from, to, linkerType, points, parent and node type are set here; childrenElement
		// and parentId stay unset, and parent is not defaulted to an empty string.
		LinkerExtension linkerExtension = new LinkerExtension();
		JSONObject from = map.getJSONObject("from");
		JSONObject to = map.getJSONObject("to");
		JSONArray points = map.getJSONArray("points");
		String parent = UtilJson.optString(map, "parent");
		String linkerType = UtilJson.optString(map, "linkerType");
		linkerExtension.setFrom(from);
		linkerExtension.setTo(to);
		linkerExtension.setLinkerType(linkerType);
		linkerExtension.setPoints(points);
		linkerExtension.setParent(parent);
		linkerExtension.setElementNodeType(elementType);
		return linkerExtension;
	}

	public static void setBPMNDiagram(BPMNDiagramModel bpmnDiagramModel, JSONObject element, BasicExtensionModel expand,
			String uuid, com.evvalio.bpms.bpmn.modeler.model.Process process) {
		// Appends one DI entry per call to the plane's list. expand must be a LinkerExtension for
		// linkers and a NodeExtension otherwise, because each branch casts it.
		BPMNPlaneModel bpmnPlaneModel = bpmnDiagramModel.getBpmnPlane();
		List<BaseElementDi> bpmnDIModels = bpmnPlaneModel.getBpmnDIModels();
		// 判断是线还是节点
		String nodeType = UtilJson.optString(element, "name");
		if (nodeType.equals("linker")) {
			BPMNEdgeModel edgeModel = new BPMNEdgeModel();
			// The DI id is the element id with a fixed prefix, while bpmnElement keeps the raw id,
			// which ties the DI entry to its semantic element.
			edgeModel.setId("AWS_" + UtilJson.optString(element, "id"));
			edgeModel.setBpmnElement(UtilJson.optString(element, "id"));
			// Waypoints run from-anchor, then bend points, then to-anchor, so a straight link
			// gives two waypoints and one bend gives three.
			List<WayPointModel> wayPoints = new ArrayList<WayPointModel>();
			JSONObject fromAnchor = element.getJSONObject("from");
			WayPointModel wayPointModel = new WayPointModel();
			wayPointModel.setX(fromAnchor.get("x").toString());
			wayPointModel.setY(fromAnchor.get("y").toString());
			wayPoints.add(wayPointModel);
			// points must be present, since its size is read without a null check.
			JSONArray points = (JSONArray) element.get("points");
			// 两个相同的折点视为没有折点
			if (!(points.size() == 2 && points.getString(0) != null && points.getString(0).equals(points.getString(1)))) {
				for (int j = 0; j < points.size(); j++) {
					JSONObject anchor = points.getJSONObject(j);
					WayPointModel bendPointModel = new WayPointModel();
					bendPointModel.setX(anchor.get("x").toString());
					bendPointModel.setY(anchor.get("y").toString());
					wayPoints.add(bendPointModel);
				}
			}
			JSONObject toAnchor = element.getJSONObject("to");
			WayPointModel toPointModel = new WayPointModel();
			toPointModel.setX(toAnchor.get("x").toString());
			toPointModel.setY(toAnchor.get("y").toString());
			wayPoints.add(toPointModel);

			edgeModel.setWayPointModels(wayPoints);
			BPMNLabelModel labelModel = new BPMNLabelModel();
			// Label bounds start from textBlock's x, y, w and h and are then adjusted by
			// JsonToBpmnUtil using props and textBlock.
			BoundsModel lableBound = getLabelBound(element, "textBlock");
			JsonToBpmnUtil.setLableBoundFormDesignerToBPMN(lableBound, element.getJSONObject("props"),
					element.getJSONObject("textBlock"));
			labelModel.setBoundsModel(lableBound);
			edgeModel.setBpmnLabel(labelModel);
			String from = "";
			String to = "";
			// Any exception while reading an endpoint id leaves that id as an empty string instead
			// of stopping the conversion.
			try {
				from = UtilJson.optString(element.getJSONObject("from"), "id");
			} catch (Exception e) {
				from = "";
			}
			try {
				to = UtilJson.optString(element.getJSONObject("to"), "id");
			} catch (Exception e) {
				to = "";
			}
			edgeModel.setSourceElemment(from);
			edgeModel.setTargetElemment(to);

			LinkerExtension linkerExtension = (LinkerExtension) expand;
			edgeModel.setLinkerExtension(linkerExtension);

			// Business properties are blanked in the element's dataAttributes before the schema is
			// attached to the edge.
			ElementSchema schemaModel = setSchema(element, nodeType);
			JSONArray businessProperties = element.getJSONArray("dataAttributes");
			if (businessProperties != null && businessProperties.size() > 0) {
				setBussessPropertiesSpace(businessProperties);
			}
			edgeModel.setSchema(schemaModel);
			// An equal model already in the list is not added a second time.
			if (!bpmnDIModels.contains(edgeModel)) {
				bpmnDIModels.add(edgeModel);
			}
		} else {
			BPMNShapeModel shapeModel = new BPMNShapeModel();
			shapeModel.setId("AWS_" + UtilJson.optString(element, "id"));
			shapeModel.setBpmnElement(UtilJson.optString(element, "id").toString());
			NodeExtension nodeExtension = (NodeExtension) expand;
			// The parent is set to an empty string when null and written into the NodeExtension
			// passed in, which changes the caller's object.
			String parent = "";
			parent = UtilJson.optString(element, "parent");
			if (parent == null) {
				parent = "";
			}
			nodeExtension.setParent(parent);
			shapeModel.setNodeExtension(nodeExtension);
			// Marker visibility is set only for these two types; every other shape keeps the
			// model's default.
			if (nodeType.equals("gateway")) {
				shapeModel.setMarkerVisible(false);
			} else if (nodeType.equals("exclusiveGateway")) {
				shapeModel.setMarkerVisible(true);
			}

			BPMNLabelModel labelModel = new BPMNLabelModel();
			BoundsModel lableBound = getLabelBound(element, "textBlock");
			JsonToBpmnUtil.setLableBoundFormDesignerToBPMN(lableBound, element.getJSONObject("props"),
					element.getJSONObject("textBlock"));

			labelModel.setBoundsModel(lableBound);
			// Orientation is always stored as the string "false".
			boolean isHorizontal = false;
			// Shape bounds come from props; with no props, all four values are "0".
			BoundsModel bound = getLabelBound(element, "props");
			shapeModel.setBpmnLabel(labelModel);
			shapeModel.setIsHorizontal(String.valueOf(isHorizontal));
			shapeModel.setBpmnBoundsModel(bound);
			ElementSchema schemaModel = setSchema(element, nodeType);
			// Here the schema's own dataAttributes are used; a null array becomes an empty
			// JSONArray, so the shape schema never carries null.
			JSONArray businessProperties = schemaModel.getDataAttributes();
			if (businessProperties != null) {
				if (businessProperties.size() > 0) {
					setBussessPropertiesSpace(businessProperties);
					schemaModel.setDataAttributes(businessProperties);
				}
			} else {
				schemaModel.setDataAttributes(new JSONArray());
			}

			shapeModel.setSchema(schemaModel);

			if (!bpmnDIModels.contains(shapeModel)) {
				bpmnDIModels.add(shapeModel);
			}
		}
		// The list written back is the same one read from the plane at the top.
		bpmnPlaneModel.setBpmnDIModels(bpmnDIModels);
	}

	/**
	 * Reads h, w, x and y as strings: {"x":10,"y":5,"w":80,"h":40} gives x "10", y "5", width "80"
	 * and height "40", and a missing sub-object gives "0" for all four.
	 */
	private static BoundsModel getLabelBound(JSONObject map, String type) {
		BoundsModel bound = new BoundsModel();
		JSONObject lableBound = map.getJSONObject(type);

		bound.setHeight(lableBound == null ? "0" : UtilJson.optString(lableBound, "h"));
		bound.setWidth(lableBound == null ? "0" : UtilJson.optString(lableBound, "w"));
		bound.setX(lableBound == null ? "0" : UtilJson.optString(lableBound, "x"));
		bound.setY(lableBound == null ? "0" : UtilJson.optString(lableBound, "y"));
		return bound;
	}

	private static ElementSchema setSchema(JSONObject element, String nodetype) {
		ElementSchema schemaModel = new ElementSchema();
		String name = UtilJson.optString(element, "name");
		String text = UtilJson.optString(element, "text");
		String title = UtilJson.optString(element, "title");
		JSONArray dataAttributes = element.getJSONArray("dataAttributes");

		JSONObject fontStyle = element.getJSONObject("fontStyle");
		JSONObject lineStyle = element.getJSONObject("lineStyle");
		JSONObject props = element.getJSONObject("props");
		String group = UtilJson.optString(element, "group");
		// getBooleanValue and getIntValue give false and 0 when the key is absent, so a missing
		// orderIndex becomes 0.
		boolean locked = element.getBooleanValue("locked");
		String bpmnName = UtilJson.optString(element, "bpmnName");
		String defultLine = UtilJson.optString(element, "defaultLine");
		int orderIndex = element.getIntValue("orderIndex");

		schemaModel.setText(text);
		schemaModel.setName(name);
		schemaModel.setTitle(title);
		schemaModel.setDataAttributes(dataAttributes);
		schemaModel.setFontStyle(fontStyle);
		schemaModel.setLineStyle(lineStyle);
		schemaModel.setProps(props);
		schemaModel.setGroup(group);
		schemaModel.setLocked(locked);
		schemaModel.setDefultLine(defultLine);
		schemaModel.setOrderIndex(orderIndex);
		schemaModel.setBpmnName(bpmnName);
		// The second call wins, so bpmnName always ends up equal to the nodetype argument rather
		// than the element's bpmnName.
		schemaModel.setBpmnName(nodetype);
		return schemaModel;
	}

	/**
	 * Changes the array's entries in place: [{"name":"AWSProperties","value":"x"}] becomes value
	 * "", while other entries are kept.
	 */
	private static void setBussessPropertiesSpace(JSONArray businessProperties) {
		for (int i = 0; i < businessProperties.size(); i++) {
			// Each entry must be a JSONObject, or the cast throws.
			JSONObject property = (JSONObject) businessProperties.get(i);
			if (UtilJson.optString(property, "name").equals("AWSProperties")) {
				property.put("value", "");
			}
		}
	}
}
