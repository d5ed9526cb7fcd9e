/*
 * Converts whole BPMN definitions between the XML beans, the JSON editor payload and the in-memory
 * Definitions model, including the diagram layout. Reading XML hands every root element to the
 * handler registered for it, then rebuilds each diagram plane, its shapes, edges, labels and
 * waypoints, and parses page settings from the diagram documentation. Writing XML stamps
 * namespaces and a signature on the definitions element, lets the collaboration and process
 * handlers write their parts first, then emits the diagram with custom extension elements. JSON
 * input is split per pool and handed to the process handler. Sequence-flow order indexes are taken
 * from the first process when edges are written.
 */
package com.evvalio.bpms.bpmn.modeler.io.handler;

import cn.com.evvalio.bpmn.ElementNodeTypeDocument;
import cn.com.evvalio.bpmn.ElementSchemaDocument;
import cn.com.evvalio.bpmn.LinkerExtensionDocument;
import cn.com.evvalio.bpmn.NodeExtensionDocument;
import cn.com.evvalio.bpmn.TElementNodeType;
import cn.com.evvalio.bpmn.TElementSchema;
import cn.com.evvalio.bpmn.TLinkerExtension;
import cn.com.evvalio.bpmn.TNodeExtension;

import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.SequenceFlowModel;
import com.evvalio.bpms.bpmn.modeler.diagram.bpmndi.BPMNDiagramModel;
import com.evvalio.bpms.bpmn.modeler.diagram.bpmndi.BPMNEdgeModel;
import com.evvalio.bpms.bpmn.modeler.diagram.bpmndi.BPMNLabelModel;
import com.evvalio.bpms.bpmn.modeler.diagram.bpmndi.BPMNPlaneModel;
import com.evvalio.bpms.bpmn.modeler.diagram.bpmndi.BPMNShapeModel;
import com.evvalio.bpms.bpmn.modeler.diagram.bpmndi.BaseElementDi;
import com.evvalio.bpms.bpmn.modeler.diagram.dc.BoundsModel;
import com.evvalio.bpms.bpmn.modeler.diagram.di.WayPointModel;
import com.evvalio.bpms.bpmn.modeler.io.BPMNIOControl;
import com.evvalio.bpms.bpmn.modeler.io.BPMNIOHandler;
import com.evvalio.bpms.bpmn.modeler.io.DefinitionsUtil;
import com.evvalio.bpms.bpmn.modeler.io.helper.JsonToBpmnUtil;
import com.evvalio.bpms.bpmn.modeler.io.out.JsonToBpmn;
import com.evvalio.bpms.bpmn.modeler.model.BaseElement;
import com.evvalio.bpms.bpmn.modeler.model.Collaboration;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.evvalio.bpms.bpmn.modeler.model.Participant;
import com.evvalio.bpms.bpmn.modeler.model.Process;
import com.evvalio.bpms.bpmn.modeler.model.extension.diagram.ElementSchema;
import com.evvalio.bpms.bpmn.modeler.model.extension.diagram.LinkerExtension;
import com.evvalio.bpms.bpmn.modeler.model.extension.diagram.NodeExtension;
import com.evvalio.bpms.bpmn.modeler.type.ElementNodeType;
import com.evvalio.bpms.server.DeveloperKey;
import com.evvalio.bpms.util.UUIDGener;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.omg.spec.bpmn.x20100524.di.BPMNDiagram;
import org.omg.spec.bpmn.x20100524.di.BPMNEdge;
import org.omg.spec.bpmn.x20100524.di.BPMNEdgeDocument;
import org.omg.spec.bpmn.x20100524.di.BPMNLabel;
import org.omg.spec.bpmn.x20100524.di.BPMNPlane;
import org.omg.spec.bpmn.x20100524.di.BPMNShape;
import org.omg.spec.bpmn.x20100524.di.BPMNShapeDocument;
import org.omg.spec.bpmn.x20100524.model.DefinitionsDocument;
import org.omg.spec.bpmn.x20100524.model.TBaseElement;
import org.omg.spec.bpmn.x20100524.model.TDefinitions;
import org.omg.spec.bpmn.x20100524.model.TProcess;
import org.omg.spec.bpmn.x20100524.model.TRootElement;
import org.omg.spec.dd.x20100524.dc.Bounds;
import org.omg.spec.dd.x20100524.dc.Point;
import org.omg.spec.dd.x20100524.di.DiagramElement;

/**
 * Handler registered for the definitions element; it coordinates the other handlers rather than
 * mapping a single flow element, so the two single-element JSON entry points are unsupported.
 */
public class DefinitionsHandler extends HandlerSupport {
	/**
	 * Qualified name of the signature attribute on the definitions element; it is read back from
	 * an existing file and written again on output.
	 */
	private final QName QSIGN = new QName("http://www.evvalio.com.cn/bpmn", "signature");

	@Override
	public void xmlToEngineModel(Definitions definitionsModel, Process models, ProcessDefinition definitions,
			TDefinitions args, TBaseElement baseElement, String handler) {
		// Each root element (process, collaboration and so on) is dispatched to whichever handler
		// claims it; elements no handler claims are skipped, and this runs before the diagram pass
		// so the processes it builds are already in definitionsModel.
		TRootElement[] rootArray = args.getRootElementArray();
		for (TRootElement e : rootArray) {
			BPMNIOHandler handlers = BPMNIOControl.getHandler(e);
			if (handlers != null)
				handlers.xmlToEngineModel(definitionsModel, models, definitions, args, e, handler);
		}
		Process process = null;
		BPMNDiagram[] bpmnDiagramArray = args.getBPMNDiagramArray();
		// Diagram index i picks the process at the same position in
		// definitionsModel.getProcesses(), so that list needs at least as many entries as there
		// are diagrams.
		int i = 0;
		for (BPMNDiagram diagram : bpmnDiagramArray) {
			BPMNDiagramModel bpmnDiagramModel = new BPMNDiagramModel();
			bpmnDiagramModel.setId(diagram.getId());
			bpmnDiagramModel.setName(diagram.getName());
			bpmnDiagramModel.setDocumentation(diagram.getDocumentation());
			// The lookup happens before i is incremented, so diagram 0 maps to process 0, diagram
			// 1 to process 1, and so on.
			process = (definitionsModel.getProcesses().get(i));
			if (models != null)
				process.setAppId(models.getAppId());
			// Documentation is treated as page settings only when it contains a semicolon; a
			// single pair such as "width=800" without one is left unparsed.
			if ((diagram.getDocumentation() != null) && (diagram.getDocumentation().length() > 0)
					&& (diagram.getDocumentation().indexOf(";") > -1)) {
				JSONObject map = new JSONObject();
				String documentation = diagram.getDocumentation();
				// Each "key=value" pair becomes a typed entry: "true" and "false" become Booleans,
				// whole numbers become Integers, anything else stays a String. For example
				// "width=800;grid=true;title=a" gives {width:800, grid:true, title:"a"}.
				String[] paras = documentation.split(";");
				for (int j = 0; j < paras.length; j++) {
					String[] pals = paras[j].split("=");
					// Pairs that do not split into exactly two parts, such as "flag" or "a=b=c",
					// are dropped.
					if (pals.length == 2) {
						if (pals[1].equals("true"))
							map.put(pals[0], Boolean.valueOf(true));
						else if (pals[1].equals("false"))
							map.put(pals[0], Boolean.valueOf(false));
						else
							try {
								// Non-integer numbers like "1.5" fail parseInt and fall through to
								// the catch, so they are stored as the string "1.5".
								int v = Integer.parseInt(pals[1]);
								map.put(pals[0], Integer.valueOf(v));
							} catch (Exception e) {
								map.put(pals[0], pals[1]);
							}
					}
				}
				// The page map is only set when at least one pair survived, so a process keeps its
				// previous page value when nothing parsed.
				if (map.size() > 0) {
					process.setPage(map);
				}
			}
			i++;
			BPMNPlane bpmnPlane = diagram.getBPMNPlane();
			BPMNPlaneModel planeModel = new BPMNPlaneModel();
			planeModel.setId(bpmnPlane.getId());
			if (bpmnPlane.xgetBpmnElement() != null) {
				// The attribute's raw DOM text is stored rather than a resolved QName, so any
				// prefix written in the file is kept as part of the reference string.
				planeModel.setBpmnElement(bpmnPlane.xgetBpmnElement().getDomNode().getNodeValue());
			}
			DiagramElement[] diagramElementArray = bpmnPlane.getDiagramElementArray();
			List<BaseElementDi> baseElementDis = new ArrayList<BaseElementDi>();
			for (DiagramElement diagramElement : diagramElementArray) {
				// Only exact BPMNShape and BPMNEdge schema types are mapped; any other diagram
				// element type is skipped silently.
				if (diagramElement.schemaType().equals(BPMNShape.type)) {
					BPMNShape shape = (BPMNShape) diagramElement;
					BPMNShapeModel shapeModel = new BPMNShapeModel();
					shapeModel.setId(shape.getId());
					// The model keeps isHorizontal as text, so a false flag becomes "false";
					// writing converts it back with Boolean.valueOf.
					shapeModel.setIsHorizontal(String.valueOf(shape.getIsHorizontal()));
					if (shape.xgetBpmnElement() != null)
						shapeModel.setBpmnElement(shape.xgetBpmnElement().getDomNode().getNodeValue());
					shapeModel.setMarkerVisible(shape.getIsMarkerVisible());
					// Node and schema extensions are pulled from the shape's custom extension
					// content into the shape model by the utility class.
					DefinitionsUtil.getNodeExtension(shapeModel, shape);
					DefinitionsUtil.getSchemaExtension(shapeModel, shape);
					Bounds shapeBounds = shape.getBounds();
					BoundsModel shapeBoundsModel = new BoundsModel();
					// Coordinates are stored as strings from doubles, so an X of 100 becomes
					// "100.0"; the writer parses them back with Double.valueOf.
					shapeBoundsModel.setX(String.valueOf(shapeBounds.getX()));
					shapeBoundsModel.setY(String.valueOf(shapeBounds.getY()));
					shapeBoundsModel.setWidth(String.valueOf(shapeBounds.getWidth()));
					shapeBoundsModel.setHeight(String.valueOf(shapeBounds.getHeight()));
					shapeModel.setBpmnBoundsModel(shapeBoundsModel);
					// A label is optional; when present its bounds are copied the same way as the
					// shape's, otherwise the shape model has no label.
					BPMNLabel bpmnLabel = shape.getBPMNLabel();
					if (bpmnLabel != null) {
						BPMNLabelModel bpmnLabelModel = new BPMNLabelModel();
						Bounds bounds = bpmnLabel.getBounds();
						BoundsModel boundsModel = new BoundsModel();
						boundsModel.setX(String.valueOf(bounds.getX()));
						boundsModel.setY(String.valueOf(bounds.getY()));
						boundsModel.setWidth(String.valueOf(bounds.getWidth()));
						boundsModel.setHeight(String.valueOf(bounds.getHeight()));
						bpmnLabelModel.setBoundsModel(boundsModel);
						shapeModel.setBpmnLabel(bpmnLabelModel);
					}
					baseElementDis.add(shapeModel);
				} else if (diagramElement.schemaType().equals(BPMNEdge.type)) {
					BPMNEdge edge = (BPMNEdge) diagramElement;
					BPMNEdgeModel edgeModel = new BPMNEdgeModel();
					edgeModel.setId(edge.getId());
					if (edge.xgetBpmnElement() != null)
						edgeModel.setBpmnElement(edge.xgetBpmnElement().getDomNode().getNodeValue());
					if (edge.xgetSourceElement() != null)
						edgeModel.setSourceElemment(edge.xgetSourceElement().getDomNode().getNodeValue());
					if (edge.xgetTargetElement() != null)
						edgeModel.setTargetElemment(edge.xgetTargetElement().getDomNode().getNodeValue());
					// Edges carry the schema and linker extensions but no node extension,
					// mirroring what the writer emits for edges.
					DefinitionsUtil.getSchemaExtension(edgeModel, edge);
					DefinitionsUtil.getLinkerExtension(edgeModel, edge);
					BPMNLabel bpmnLabel = edge.getBPMNLabel();
					if (bpmnLabel != null) {
						BPMNLabelModel labelModel = new BPMNLabelModel();
						Bounds bounds = bpmnLabel.getBounds();
						BoundsModel boundsModel = new BoundsModel();
						boundsModel.setX(String.valueOf(bounds.getX()));
						boundsModel.setY(String.valueOf(bounds.getY()));
						boundsModel.setWidth(String.valueOf(bounds.getWidth()));
						boundsModel.setHeight(String.valueOf(bounds.getHeight()));
						labelModel.setBoundsModel(boundsModel);
						edgeModel.setBpmnLabel(labelModel);
					}
					// Waypoints are copied in document order, which defines the route of the edge
					// from source to target.
					Point[] waypointArray = edge.getWaypointArray();
					List<WayPointModel> wayPointModels = new ArrayList<WayPointModel>();
					for (Point point : waypointArray) {
						WayPointModel wayPointModel = new WayPointModel();
						wayPointModel.setX(String.valueOf(point.getX()));
						wayPointModel.setY(String.valueOf(point.getY()));
						wayPointModels.add(wayPointModel);
					}
					edgeModel.setWayPointModels(wayPointModels);
					baseElementDis.add(edgeModel);
				}
			}
			planeModel.setBpmnDIModels(baseElementDis);
			bpmnDiagramModel.setBpmnPlane(planeModel);
			// definitionsModel holds a single diagram model, so with several diagrams each pass
			// replaces the previous one and the last diagram is what remains.
			definitionsModel.setBpmnDiagramModel(bpmnDiagramModel);
		}
	}

	@Override
	public void jsonToEngineModel(String name, String businessType, Process b, ProcessDefinition definitions,
			JSONObject element, JSONArray models) {
		throw new UnsupportedOperationException();
	}

	/**
	 * JSON格式转换，存放在Definitions对象中
	 * 
	 * @param jsonObject
	 * @param defintions
	 * @param operateType
	 */
	public void jsonToBPMNIOAndEngine(JSONObject jsonObject, Definitions defintions, String operateType) {
		// The JSON payload is flattened into one element array that both pool detection and the
		// process handler work from.
		JSONArray elementJsonArray = JsonToBpmnUtil.getElementsJSONObjectToArray(jsonObject);
		boolean hasPool = DefinitionsUtil.hasPool(elementJsonArray);
		Collaboration collaboration = null;
		// A collaboration with a fresh object id is created only when the payload has a pool;
		// otherwise null is stored, clearing any earlier collaboration on defintions.
		if (hasPool) {
			collaboration = new Collaboration();
			collaboration.setId(UUIDGener.getObjectId());
		}
		defintions.setCollaboration(collaboration);
		BPMNDiagramModel bpmnDiagramModel = new BPMNDiagramModel();
		JsonToBpmn.setBPMNDIHeader(bpmnDiagramModel, jsonObject, collaboration);
		/* 获取所有泳池 */
		List<Participant> allPools = DefinitionsUtil.getALLPools(elementJsonArray);
		if (allPools.size() > 0) {
			for (int i = 0; i < allPools.size(); i++) {
				Participant participant = allPools.get(i);
				ProcessHandler ph = BPMNIOControl.getHandler("process", ProcessHandler.class);
				// The operate type is set on the handler before every call so the conversion it
				// runs carries this request's mode.
				ph.setOperateType(operateType);
				ph.jsonToBPMNIOAndEngine(jsonObject, defintions, elementJsonArray, bpmnDiagramModel, allPools,
						participant);
			}
		} else {
			// Without pools the whole diagram is one process, signalled by passing a null
			// participant and the empty pool list.
			ProcessHandler ph = BPMNIOControl.getHandler("process", ProcessHandler.class);
			ph.setOperateType(operateType);
			ph.jsonToBPMNIOAndEngine(jsonObject, defintions, elementJsonArray, bpmnDiagramModel, allPools, null);
		}

	}

	/**
	 * 是否定义头
	 */
	@Override
	public boolean isElementHandler(TBaseElement flowElement) {
		// Matches only elements whose schema type is exactly TDefinitions, so BPMNIOControl routes
		// just the definitions element here.
		return flowElement.schemaType().equals(TDefinitions.type);
	}

	/**
	 * Definitions对象，到TDefinitions
	 * 
	 * @param bpmnIOModel
	 *            Definitions对象
	 * @param definitions
	 *            TDefinitions对象
	 * @param process
	 *            为null
	 * @param t
	 *            为null
	 * @param models
	 *            节点的集合(为null)
	 * @param desDocFile
	 *            .bpmn图文件
	 */
	@Override
	public void bpmnIOModelToXML(Definitions bpmnIOModel, TDefinitions definitions, Process process, TProcess t,
			BaseElement models, File desDocFile, String processDefId) throws Exception {
		// Moving one token from the start of the definitions element puts the cursor inside its
		// start tag, where namespace declarations and attributes can be inserted.
		XmlCursor cursor = definitions.newCursor();
		cursor.toNextToken();
		String bpmndiUri = "http://www.omg.org/spec/BPMN/20100524/DI";
		String dcUri = "http://www.omg.org/spec/DD/20100524/DC";
		String diUri = "http://www.omg.org/spec/DD/20100524/DI";
		cursor.insertNamespace("bpmndi", bpmndiUri);
		cursor.insertNamespace("dc", dcUri);
		cursor.insertNamespace("di", diUri);
		cursor.insertNamespace("xs", "http://www.w3.org/2001/XMLSchema");
		cursor.insertNamespace("aws", "http://www.evvalio.com.cn/bpmn");
		cursor.insertAttributeWithValue("targetNamespace", "http://www.omg.org/spec/BPMN/20100524/MODEL");
		String oldProcessSignature = null;
		// An existing target file is parsed only to recover its signature attribute, so re-saving
		// the same file keeps the signature it already had.
		if (desDocFile != null && desDocFile.exists()) {
			DefinitionsDocument definitionsDocument = DefinitionsDocument.Factory.parse(desDocFile);
			XmlCursor defCursor = definitionsDocument.getDefinitions().newCursor();
			oldProcessSignature = defCursor.getAttributeText(QSIGN);
			defCursor.dispose();
		}
		/* 判断该数据签名是否为空，如果为空，则重新签名 */
		if (oldProcessSignature == null) {
			// A new signature is computed from processDefId only when no file exists or the file
			// had no signature attribute.
			oldProcessSignature = DeveloperKey.signature(processDefId);
		}
		cursor.insertAttributeWithValue(QSIGN, oldProcessSignature);
		// The cursor is released before other handlers write into the same document.
		cursor.dispose();
		// Collaboration and process content are written before the diagram, so the diagram follows
		// the root elements in the output.
		BPMNIOControl.getHandler("collaboration").bpmnIOModelToXML(bpmnIOModel, definitions, process, t, null,
				desDocFile, processDefId);
		BPMNIOControl.getHandler("process").bpmnIOModelToXML(bpmnIOModel, definitions, process, t, null, desDocFile,
				processDefId);
		BPMNDiagram bpmnDiagram = definitions.addNewBPMNDiagram();
		// The model must already hold a diagram and plane; both are read without a null check.
		BPMNDiagramModel bpmnDiagramModel = bpmnIOModel.getBpmnDiagramModel();
		bpmnDiagram.setId(bpmnDiagramModel.getId());
		bpmnDiagram.setName(bpmnDiagramModel.getName());
		bpmnDiagram.setDocumentation(bpmnDiagramModel.getDocumentation());
		BPMNPlane bpmnPlane = bpmnDiagram.addNewBPMNPlane();
		BPMNPlaneModel bpmnPlaneModel = bpmnDiagramModel.getBpmnPlane();
		bpmnPlane.setId(bpmnPlaneModel.getId());
		bpmnPlane.setBpmnElement(new QName(bpmnPlaneModel.getBpmnElement()));
		List<BaseElementDi> bpmnDIModels = bpmnPlaneModel.getBpmnDIModels();
		for (BaseElementDi bpmnDIModel : bpmnDIModels) {
			if (bpmnDIModel instanceof BPMNShapeModel) {
				// substitute turns the generic diagram element into a bpmndi:BPMNShape element so
				// the output uses the concrete element name instead of the abstract one.
				BPMNShape bpmnShape = (BPMNShape) bpmnPlane.addNewDiagramElement()
						.substitute(BPMNShapeDocument.type.getDocumentElementName(), BPMNShape.type);
				BPMNShapeModel bpmnShapeModel = (BPMNShapeModel) bpmnDIModel;
				bpmnShape.setId(bpmnShapeModel.getId());
				bpmnShape.setBpmnElement(new QName(bpmnShapeModel.getBpmnElement()));
				// Any text other than "true" (case ignored), including null, gives false.
				bpmnShape.setIsHorizontal(Boolean.valueOf(bpmnShapeModel.getIsHorizontal()));
				bpmnShape.setIsMarkerVisible(bpmnShapeModel.isMarkerVisible());
				// Schema extension is written before node extension; because each extension is
				// opened right after the extension start, the node extension ends up ahead of the
				// schema one.
				setSchemaExtension(bpmnShapeModel, bpmnShape);
				setNodeExtension(bpmnShapeModel, bpmnShape);
				Bounds shapeBounds = bpmnShape.addNewBounds();
				BoundsModel shapeBoundsModel = bpmnShapeModel.getBpmnBoundsModel();
				// Missing X or Y default to 0, but width and height have no default, so a null
				// width or height stops the write with an exception.
				shapeBounds.setX(Double.valueOf(shapeBoundsModel.getX() == null ? "0" : shapeBoundsModel.getX()));
				shapeBounds.setY(Double.valueOf(shapeBoundsModel.getY() == null ? "0" : shapeBoundsModel.getY()));
				shapeBounds.setWidth(Double.valueOf(shapeBoundsModel.getWidth()));
				shapeBounds.setHeight(Double.valueOf(shapeBoundsModel.getHeight()));
				// A label with bounds is written when the model carries one, and its X and Y must be
				// numbers.
				if (bpmnShapeModel.getBpmnLabel() != null) {
				BPMNLabel bpmnLable = bpmnShape.addNewBPMNLabel();
				BPMNLabelModel bpmnLabelModel = bpmnShapeModel.getBpmnLabel();
				Bounds bounds = bpmnLable.addNewBounds();
				BoundsModel bds = bpmnLabelModel.getBoundsModel();
				bounds.setX(Double.valueOf(bds.getX()));
				bounds.setY(Double.valueOf(bds.getY()));
				// Label size is forgiving: a width or height that is null or not numeric, such as
				// "", falls back to 0 instead of failing.
				double w = 0;
				double h = 0;
				try {
					w = Double.valueOf(bds.getWidth());
				} catch (Exception e) {
					w = 0;
				}
				try {
					h = Double.valueOf(bds.getHeight());
				} catch (Exception e) {
					h = 0;
				}
				bounds.setWidth(w);
				bounds.setHeight(h);
				}
			} else if (bpmnDIModel instanceof BPMNEdgeModel) {
				// Same substitution as for shapes, producing a bpmndi:BPMNEdge element.
				BPMNEdge bpmnEdge = (BPMNEdge) bpmnPlane.addNewDiagramElement()
						.substitute(BPMNEdgeDocument.type.getDocumentElementName(), BPMNEdge.type);
				BPMNEdgeModel bpmnEdgeModel = (BPMNEdgeModel) bpmnDIModel;
				bpmnEdge.setId(bpmnEdgeModel.getId());
				bpmnEdge.setBpmnElement(new QName(bpmnEdgeModel.getBpmnElement()));
				// The edge's order index comes from the matching sequence flow and is stored on
				// its schema before the schema is written; this step needs getSchema() to be
				// non-null for edges, unlike setSchemaExtension which tolerates a missing schema.
				int orderIndex = this.getOrderIndex(bpmnIOModel, bpmnEdgeModel);
				bpmnEdgeModel.getSchema().setOrderIndex(orderIndex);
				setSchemaExtension(bpmnEdgeModel, bpmnEdge);
				if (bpmnEdgeModel.getBpmnLabel() != null) {
				BPMNLabel bpmnLabel = bpmnEdge.addNewBPMNLabel();
				BPMNLabelModel bpmnLabelModel = bpmnEdgeModel.getBpmnLabel();
				Bounds bounds = bpmnLabel.addNewBounds();
				// Unlike shape labels, edge label bounds have no fallback, so any non-numeric size
				// fails the write.
				BoundsModel bds = bpmnLabelModel.getBoundsModel();
				bounds.setX(Double.valueOf(bds.getX()));
				bounds.setY(Double.valueOf(bds.getY()));
				bounds.setWidth(Double.valueOf(bds.getWidth()));
				bounds.setHeight(Double.valueOf(bds.getHeight()));
				}
				// Waypoints are written in list order; the list must be non-null.
				List<WayPointModel> wayPointModels = bpmnEdgeModel.getWayPointModels();
				for (WayPointModel wayPointModel : wayPointModels) {
					Point point = bpmnEdge.addNewWaypoint();
					point.setX(Double.valueOf(wayPointModel.getX()));
					point.setY(Double.valueOf(wayPointModel.getY()));
				}

				// 封装线扩展属性
				setLinkerExtension(bpmnEdgeModel, bpmnEdge);
			}
		}

	}

	/**
	 * Builds the schema element from the model's ElementSchema and attaches it inside the diagram
	 * element's extension, creating the extension if absent. Nothing is written when the model has
	 * no schema.
	 */
	public void setSchemaExtension(BaseElementDi bpmnDIModel, DiagramElement diagramElement) throws Exception {
		ElementSchemaDocument elementSchemaDoc = ElementSchemaDocument.Factory.newInstance();
		TElementSchema telementSchema = elementSchemaDoc.addNewElementSchema();
		ElementSchema schema = bpmnDIModel.getSchema();
		if (schema != null) {
			JSONArray dataAttributes = schema.getDataAttributes();
			// JSON-valued fields are stored as their JSON text, with null written as an empty
			// string so the attribute is still present.
			telementSchema.setDataAttributes(dataAttributes == null ? "" : dataAttributes.toString());
			JSONObject fontStyle = schema.getFontStyle();
			telementSchema.setFontStyle(fontStyle == null ? "" : fontStyle.toString());
			boolean locked = schema.isLocked();
			telementSchema.setLocked(locked);
			String group = schema.getGroup();
			// Group and name are copied without null handling, unlike the JSON and text fields.
			telementSchema.setGroup(group);
			JSONObject lineStyle = schema.getLineStyle();
			telementSchema.setLineStyle(lineStyle == null ? "" : lineStyle.toString());
			JSONObject props = schema.getProps();
			telementSchema.setProps(props == null ? "" : props.toString());
			int orderIndex = schema.getOrderIndex();
			telementSchema.setOrderIndex(orderIndex);
			telementSchema.setDefaultLine(schema.getDefultLine());
			String bpmnName = schema.getBpmnName();
			telementSchema.setBpmnName(bpmnName == null ? "" : bpmnName);
			String text = schema.getText();
			telementSchema.setText(text == null ? "" : text);
			// Title is written from the same text value as text, so both always match.
			telementSchema.setTitle(text == null ? "" : text);
			String name = schema.getName();
			telementSchema.setName(name);
			DiagramElement.Extension shapeExtension = diagramElement.getExtension();
			if (shapeExtension == null) {
				shapeExtension = diagramElement.addNewExtension();
			}
			// The cursor opens an elementSchema element in the custom namespace right after the
			// extension start, ahead of any element already written there; stepping back lands on
			// the new element's start so it can be fetched as an XmlObject.
			XmlCursor newCursor = shapeExtension.newCursor();
			newCursor.toNextToken();
			newCursor.beginElement("elementSchema", "http://www.evvalio.com.cn/bpmn");
			newCursor.toPrevToken();
			XmlObject xmlObject = newCursor.getObject();
			newCursor.dispose();
			// set copies the built schema's content into the new element, which keeps the
			// elementSchema name; the cursor is disposed first because it is no longer needed.
			xmlObject.set(telementSchema);
		}
	}

	/**
	 * Writes the linker extension for edge models only; other models and edges without linker data
	 * are left untouched.
	 */
	public void setLinkerExtension(BaseElementDi bpmnDIModel, DiagramElement diagramElement) throws Exception {
		if (bpmnDIModel instanceof BPMNEdgeModel) {
			BPMNEdgeModel edgeModel = (BPMNEdgeModel) bpmnDIModel;
			LinkerExtension linkerExtension = edgeModel.getLinkerExtension();
			if (linkerExtension != null) {
				LinkerExtensionDocument linkerExtensionDocument = LinkerExtensionDocument.Factory.newInstance();
				TLinkerExtension tLinkerExtension = linkerExtensionDocument.addNewLinkerExtension();
				JSONObject from = linkerExtension.getFrom();
				tLinkerExtension.setFrom(from == null ? "" : from.toString());
				JSONObject to = linkerExtension.getTo();
				tLinkerExtension.setTo(to == null ? "" : to.toString());
				String linkerType = linkerExtension.getLinkerType();
				tLinkerExtension.setLinkerType(linkerType);
				JSONArray points = linkerExtension.getPoints();
				tLinkerExtension.setPoints(points == null ? "" : points.toString());
				tLinkerExtension.setParent(linkerExtension.getParent() == null ? "" : linkerExtension.getParent());
				List<String> childer = linkerExtension.getChildrenElement();
				// The children list is serialized as a JSON array text, for example ["a","b"].
				tLinkerExtension.setChildrenElement(JSON.toJSONString(childer));
				tLinkerExtension.setParentId(linkerExtension.getParentId() == null ? "" : linkerExtension.getParentId());
				// The element node type must be set on the linker extension; it is read without a
				// null check, while its three fields default to empty strings.
				ElementNodeType elementNodeType = linkerExtension.getElementNodeType();
				ElementNodeTypeDocument elementNodeTypeDoc = ElementNodeTypeDocument.Factory.newInstance();
				TElementNodeType tElementNodeType = elementNodeTypeDoc.addNewElementNodeType();
				tElementNodeType.setGroup(elementNodeType.getGroup() == null ? "" : elementNodeType.getGroup());
				tElementNodeType.setName(elementNodeType.getName() == null ? "" : elementNodeType.getName());
				tElementNodeType.setNodeType(elementNodeType.getNodeType() == null ? "" : elementNodeType.getNodeType());
				tLinkerExtension.setElementNodeType(tElementNodeType);
				DiagramElement.Extension shapeExtension = diagramElement.getExtension();
				if (shapeExtension == null) {
					shapeExtension = diagramElement.addNewExtension();
				}
				// Same insertion pattern as setSchemaExtension, producing a linkerExtension
				// element in the custom namespace.
				XmlCursor newCursor = shapeExtension.newCursor();
				newCursor.toNextToken();
				newCursor.beginElement("linkerExtension", "http://www.evvalio.com.cn/bpmn");
				newCursor.toPrevToken();
				XmlObject xmlObject = newCursor.getObject();
				newCursor.dispose();
				xmlObject.set(tLinkerExtension);
			}
		}

	}

	/**
	 * Returns the order index of the sequence flow the edge references, or 0 when the edge is null
	 * or no flow matches.
	 */
	public int getOrderIndex(Definitions definitions, BPMNEdgeModel bpmnEdgeModel) {
		int orderIndex = 0;
		if (bpmnEdgeModel != null) {
			String uuid = bpmnEdgeModel.getBpmnElement();
			// Only the first process is searched, so an edge whose flow belongs to another process
			// gets 0; at least one process with an extension model and process definition must
			// exist.
			Process process = definitions.getProcesses().get(0);
			SequenceFlowModel sequencFlowModel = process.getProcessExtensionModel().getProcessDef()
					.getSequenceFlows().get(uuid);
			if (sequencFlowModel != null) {
				orderIndex = sequencFlowModel.getOrderIndex();
			}
		}
		return orderIndex;
	}

	/**
	 * The model is cast to BPMNShapeModel, so callers must pass a shape; an edge here throws
	 * ClassCastException.
	 */
	public void setNodeExtension(BaseElementDi bpmnDIModel, DiagramElement diagramElement) throws Exception {
		BPMNShapeModel bpmnShapeModel = (BPMNShapeModel) bpmnDIModel;
		NodeExtension nodeExtension = bpmnShapeModel.getNodeExtension();
		if (nodeExtension != null) {
			NodeExtensionDocument nodeExtensionDocument = NodeExtensionDocument.Factory.newInstance();
			TNodeExtension tNodeExtension = nodeExtensionDocument.addNewNodeExtension();
			JSONArray anchors = nodeExtension.getAnchors();
			// As in the schema extension, JSON fields become their text and null becomes an empty
			// string.
			tNodeExtension.setAnchors(anchors == null ? "" : anchors.toString());
			JSONObject attribute = nodeExtension.getAttribute();
			tNodeExtension.setAttribute(attribute == null ? "" : attribute.toString());
			String category = nodeExtension.getCategory();
			// Category, group name, link and parent are passed through unchanged, null included.
			tNodeExtension.setCategory(category);
			JSONArray children = nodeExtension.getChildren();
			tNodeExtension.setChildren(children == null ? "" : children.toString());
			JSONObject fillStyle = nodeExtension.getFillStyle();
			tNodeExtension.setFillStyle(fillStyle == null ? "" : fillStyle.toString());
			String groupName = nodeExtension.getGroupName();
			tNodeExtension.setGroupName(groupName);
			String link = nodeExtension.getLink();
			tNodeExtension.setLink(link);
			String parent = nodeExtension.getParent();
			tNodeExtension.setParent(parent);
			JSONArray path = nodeExtension.getPath();
			tNodeExtension.setPath(path == null ? "" : path.toString());
			JSONArray resizeDir = nodeExtension.getResizeDir();
			tNodeExtension.setResizeDir(resizeDir == null ? "" : resizeDir.toString());
			JSONObject textBlock = nodeExtension.getTextBlock();
			tNodeExtension.setTextBlock(textBlock == null ? "" : textBlock.toString());
			JSONObject shapeStyle = nodeExtension.getShapeStyle();
			tNodeExtension.setShapeStyle(shapeStyle == null ? "" : shapeStyle.toString());
			List<String> childer = nodeExtension.getChildrenElement();
			// The children list becomes a JSON array text, the same encoding the linker extension
			// uses.
			tNodeExtension.setChildrenElement(JSON.toJSONString(childer));
			tNodeExtension.setParentId(nodeExtension.getParentId() == null ? "" : nodeExtension.getParentId());
			// The node type must be present on the node extension; it is dereferenced without a
			// check.
			ElementNodeType elementNodeType = nodeExtension.getElementNodeType();
			ElementNodeTypeDocument elementNodeTypeDoc = ElementNodeTypeDocument.Factory.newInstance();
			TElementNodeType tElementNodeType = elementNodeTypeDoc.addNewElementNodeType();
			tElementNodeType.setGroup(elementNodeType.getGroup() == null ? "" : elementNodeType.getGroup());
			tElementNodeType.setName(elementNodeType.getName() == null ? "" : elementNodeType.getName());
			tElementNodeType.setNodeType(elementNodeType.getNodeType() == null ? "" : elementNodeType.getNodeType());
			tNodeExtension.setElementNodeType(tElementNodeType);
			DiagramElement.Extension shapeExtension = diagramElement.getExtension();
			if (shapeExtension == null) {
				shapeExtension = diagramElement.addNewExtension();
			}
			// Same cursor pattern again, opening a nodeExtension element ahead of any extension
			// content already present.
			XmlCursor newCursor = shapeExtension.newCursor();
			newCursor.toNextToken();
			newCursor.beginElement("nodeExtension", "http://www.evvalio.com.cn/bpmn");
			newCursor.toPrevToken();
			XmlObject xmlObject = newCursor.getObject();
			newCursor.dispose();
			xmlObject.set(tNodeExtension);
		}

	}

	@Override
	public BaseElement jsonToBPMNIOModel(String name, boolean vertex, Process baseElement,
			ProcessDefinition definitions, JSONObject element, JSONArray models) {
		throw new UnsupportedOperationException();
	}

}
