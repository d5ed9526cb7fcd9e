/*
 * Turns a parsed BPMN model into one JSON object for the diagram editor. The header fields and the
 * page come from the first process. The element map is keyed by element id and is filled in a
 * fixed order: pools, then each process's lanes and flow components, then the collaboration's text
 * annotations. Because these are plain puts into one map, a later entry with the same id replaces
 * an earlier one. Each element merges three sources: the model object, its diagram shape or edge
 * found by element id, and that diagram entry's node or linker extension and schema.
 */
package com.evvalio.bpms.bpmn.modeler.io.in;

import com.evvalio.bpms.bpmn.engine.model.def.ComplexGatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.ExclusiveGatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.GatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.InclusiveGatewayModel;
import com.evvalio.bpms.bpmn.modeler.diagram.bpmndi.BPMNDiagramModel;
import com.evvalio.bpms.bpmn.modeler.diagram.bpmndi.BPMNEdgeModel;
import com.evvalio.bpms.bpmn.modeler.diagram.bpmndi.BPMNShapeModel;
import com.evvalio.bpms.bpmn.modeler.diagram.bpmndi.BaseElementDi;
import com.evvalio.bpms.bpmn.modeler.io.BPMNIOControl;
import com.evvalio.bpms.bpmn.modeler.model.BaseElement;
import com.evvalio.bpms.bpmn.modeler.model.Collaboration;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.evvalio.bpms.bpmn.modeler.model.Documentation;
import com.evvalio.bpms.bpmn.modeler.model.Participant;
import com.evvalio.bpms.bpmn.modeler.model.Process;
import com.evvalio.bpms.bpmn.modeler.model.artifact.Group;
import com.evvalio.bpms.bpmn.modeler.model.artifact.TextAnnotation;
import com.evvalio.bpms.bpmn.modeler.model.extension.diagram.ElementSchema;
import com.evvalio.bpms.bpmn.modeler.model.extension.diagram.LinkerExtension;
import com.evvalio.bpms.bpmn.modeler.model.extension.diagram.NodeExtension;
import com.evvalio.bpms.bpmn.modeler.model.linker.SequenceFlow;
import com.evvalio.bpms.bpmn.modeler.model.node.CallActivity;
import com.evvalio.bpms.bpmn.modeler.model.node.Lane;
import com.evvalio.bpms.bpmn.modeler.model.node.SubProcess;
import com.evvalio.bpms.bpmn.modeler.model.node.event.imp.BoundaryEvent;
import com.evvalio.bpms.bpmn.modeler.model.node.event.imp.EndEvent;
import com.evvalio.bpms.bpmn.modeler.model.node.event.imp.IntermediateCatchEvent;
import com.evvalio.bpms.bpmn.modeler.model.node.event.imp.IntermediateThrowEvent;
import com.evvalio.bpms.bpmn.modeler.model.node.event.imp.StartEvent;
import com.evvalio.bpms.bpmn.modeler.model.node.gateway.Gateway;
import com.evvalio.bpms.bpmn.modeler.model.node.task.Task;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BpmnToJson {

  /**
   * 模型转成json格式
   */
  public String getJsonString(Definitions definitions) {
    // A null model gives an empty string rather than the text of a null object.
    if (definitions == null) {
      return "";
    }
    return this.getJsonObject(definitions).toString();
  }

  /**
   * 模型转成jsonObject
   */
  public JSONObject getJsonObject(Definitions definitions) {
    // A null model gives null. A model with no process gives an empty object with no header, page
    // or elements.
    if (definitions == null) {
      return null;
    }
    List<Process> processList = definitions.getProcesses();
    JSONObject jsonHeader = new JSONObject();
    if (processList.size() > 0) {
      Process process = processList.get(0);
      initJsonHeader(jsonHeader, process);
      initJsonPage(jsonHeader, definitions);
      initJsonElments(jsonHeader, definitions);
    }
    return jsonHeader;
  }

  /**
   * Init json for "uuid", "processName", "processProperties","processDocument"
   * 
   * @param jsonHeader
   * @param process
   */
  private void initJsonHeader(JSONObject jsonHeader, Process process) {
    String processId = process.getId();
    String processName = process.getName();
    String processProperties = process.getProperties();

    // The raw id read above is replaced by its part before the first hyphen, and that part becomes
    // the "uuid".
    processId = splitStr(process.getId());
    // json setting to current models
    String uuid = processId;
    jsonHeader.put("uuid", uuid);
    // The name, and later the group name, title and name, are looked up in the "_bpm.platform"
    // resource bundle through I18nRes before they reach the editor.
    jsonHeader.put("processName", I18nRes.findValue("_bpm.platform", processName));
    jsonHeader.put("processProperties", processProperties);
    // Only the first documentation entry is sent. With no documentation the value is an empty
    // string rather than absent.
    jsonHeader.put("processDocument", process.getDocumentations().size() > 0 ? process.getDocumentations().get(0).getContent() : "");
  }

  /**
   * Init json for "page"
   * 
   * @param jsonHeader
   * @param definitions
   */
  private void initJsonPage(JSONObject jsonHeader, Definitions definitions) {
    List<Process> processList = definitions.getProcesses();
    Process process = processList.get(0);
    // Only the first process is read, so callers must have already checked that the process list
    // is not empty, as getJsonObject does.
    jsonHeader.put("page", process.getPage());
  }

  /**
   * Init json for "elements"
   * 
   * @param jsonHeader
   * @param definitions
   */
  private void initJsonElments(JSONObject jsonHeader, Definitions definitions) {
    // Elements for all processes and all pools share this one map, so ids must be unique across
    // the whole model or entries replace each other.
    JSONObject elements = new JSONObject();
    Collaboration collaboration = definitions.getCollaboration();
    if(collaboration != null) {
      //主要处理泳池
      List<Participant> poolList = collaboration.getParticipants();
      // A pool's "elements" holds the ids of the lanes of the process the pool references. Without
      // a matching process it is an empty array.
      for(Participant pool : poolList) {
        JSONArray refLanes = new JSONArray();
        String type = pool.getPoolType();
        List<BaseElementDi> diList = definitions.getBpmnDiagramModel().getBpmnPlane().getBpmnDIModels();
        // The diagram entry may be null if no shape has the pool's id. getElementToJSON casts and
        // dereferences it for pools, so every pool is expected to have a shape.
        BaseElementDi di = this.getBaseElementDiModel(diList, pool);
        JSONObject element = this.getElementToJSON(definitions, type, pool, di);
        List<String> lanes = this.getLanesIdByPool(pool, definitions);
        for(String uuid : lanes) {
          refLanes.add(uuid);
        }
        element.put("elements", refLanes);
        // Entries are keyed by the "id" that getElementToJSON copied from the model element.
        elements.put(element.get("id").toString(), element);
      }
    }
    //主要处理泳道
    List<Process> processes = definitions.getProcesses();
    for (Process process : processes) {
      this.initJsonByProcess(process, definitions, elements);
    }
    if(collaboration != null) {
      // These are collaboration-level annotations. initElementComponent skips process-level
      // annotations whenever a pool exists, so when pools are present only these are shown.
      List<TextAnnotation> TextAnnotations = collaboration.getTextAnnotations();
      List<BaseElementDi> diList = definitions.getBpmnDiagramModel().getBpmnPlane().getBpmnDIModels();
      for (TextAnnotation textAnnotation : TextAnnotations) {
        BaseElementDi di = getBaseElementDiModel(diList, textAnnotation);
        Map map = initJsonToEveryComponent(textAnnotation, definitions,di);
        elements.put(map.get("id").toString(), map);
      }
    }
    jsonHeader.put("elements", elements);
  }

  /**
   * 根据模型结构数据化
   * 
   * @param process
   * @param elementList
   */
  private void initJsonByProcess(Process process, Definitions definitions, JSONObject elementList) {
    // 处理泳道
    if (process.getLaneSet() != null && process.getLaneSet().getLanes().size() > 0) {
      // Lanes are written before the process's other components. Their "elements" come from the
      // lane's flow references, not from the diagram.
      List<Lane> lanes = process.getLaneSet().getLanes();
      for (Lane lane : lanes) {
        JSONArray refOtherElement = new JSONArray();
        // The lane type name depends on the shape's isHorizontal flag. getElementToJSON and
        // setNodeExtensionAttr later branch on these names.
        boolean fs = this.isHorizontal(definitions.getBpmnDiagramModel(), lane);
        String direction = "";
        if(fs) {
          direction = "horizontalLane";
        }else { 
          direction = "verticalLane";
        }
        List<BaseElementDi> diList = definitions.getBpmnDiagramModel().getBpmnPlane().getBpmnDIModels();
        BaseElementDi di = this.getBaseElementDiModel(diList, lane);
        JSONObject element = this.getElementToJSON(definitions, direction, lane, di);
        List<String> refIds = lane.getFlowReferences();
        for (String id : refIds) {
          refOtherElement.add(id);
        }
        element.put("elements", refOtherElement);
        elementList.put(element.get("id").toString(), element);
      }
    }
    // 处理全部组件
    this.initALLComponent(process, definitions, elementList);
  }

  /**
   * 根据元素Id来找到diagram，判断是否为横向泳池
   * 
   * @Title: isHorizontal
   * @param diagramModel
   * @param obj
   * @return boolean 返回类型
   */
  private boolean isHorizontal(BPMNDiagramModel diagramModel, BaseElement obj) {
    // The default is false, so a lane with no shape, or with a flag other than "true" in any
    // letter case, is treated as vertical.
    boolean f = false;
    List<BaseElementDi> diList = diagramModel.getBpmnPlane().getBpmnDIModels();
    for (BaseElementDi di : diList) {
      if(!(di instanceof BPMNShapeModel))
        continue;
      BPMNShapeModel shapeModel = (BPMNShapeModel)di;
      // Only the first shape with this element id is read. Edges are skipped because only shapes
      // carry the flag.
      if (shapeModel.getBpmnElement().equals(obj.getId())) {
        f = Boolean.parseBoolean(shapeModel.getIsHorizontal());
        break;
      }
    }
    return f;
  }

  /**
   * 初始化全部组件
   * 
   * @param process
   * @param elementList
   */
  @SuppressWarnings("unchecked")
  private void initALLComponent(Process process, Definitions definitions, JSONObject elementList) {
    List<StartEvent> startEvents = process.getStartEvents();
    List<EndEvent> endEvents = process.getEndEvents();
    List<Task> task = process.getTasks();
    List<CallActivity> callActivity = process.getCallActivitys();
    List<SubProcess> subProcesses = process.getSubProcesses();
    List<SequenceFlow> sequenceFlow = process.getSequenceFlows();
    List<IntermediateThrowEvent> intermediateThrowEvents = process.getIntermediateThrowEvents();
    List<IntermediateCatchEvent> intermediateCatchEvents = process.getIntermediateCatchEvents();
    List<Gateway> gateways = process.getGateways();
    List<TextAnnotation> textAnnotation = process.getTextAnnotations();
    List<Group> group = process.getGropus();
    List<BoundaryEvent> boundaryEvents = process.getBoundaryEvents();
    
    // One diagram list is fetched and shared by every component group below instead of being read
    // again for each group.
    List<BaseElementDi> list = definitions.getBpmnDiagramModel().getBpmnPlane().getBpmnDIModels();


    // adding start event
    this.initElementComponent(startEvents, definitions, elementList, list);
    // adding end event
    this.initElementComponent(endEvents, definitions, elementList, list);
    // adding task
    this.initElementComponent(task, definitions, elementList, list);
    // adding CallActivity
    this.initElementComponent(callActivity, definitions, elementList, list);
    // adding subProcess
    this.initElementComponent(subProcesses, definitions, elementList, list);
    // adding sequenceFlow
    this.initElementComponent(sequenceFlow, definitions, elementList, list);
    // adding boundaryEvent
    this.initElementComponent(boundaryEvents, definitions, elementList, list);
    // adding intermediateThrowEvent
    this.initElementComponent(intermediateThrowEvents, definitions, elementList, list);
    // adding intermediateCatchEvents
    this.initElementComponent(intermediateCatchEvents, definitions, elementList, list);
    // adding gateway
    this.initElementComponent(gateways, definitions, elementList, list);
    // adding textAnnotation
    this.initElementComponent(textAnnotation, definitions, elementList, list);

    // adding group
    this.initElementComponent(group, definitions, elementList, list);
  }
  
  /**
   * 从指定的的到图形对象
   * @param diList
   * @param element
   * @return
   */
  private BaseElementDi getBaseElementDiModel(List<?> diList, BaseElement element) {
    // The search is linear and returns the first match. Any entry that is not a shape is cast to
    // an edge, so the list must hold only shapes and edges. Null means no diagram entry has the
    // element's id.
    for(int i = 0; i < diList.size(); i++) {
      BaseElementDi di = (BaseElementDi)diList.get(i);
      if(di instanceof BPMNShapeModel) {
        BPMNShapeModel shape = (BPMNShapeModel)di;
        if(shape.getBpmnElement().equals(element.getId())) {
          return shape;
        }
      }else {
        BPMNEdgeModel edgeModel = (BPMNEdgeModel)di;
        if(edgeModel.getBpmnElement().equals(element.getId())) {
          return edgeModel;
        }
      }
    }
    return null;
  }

  /**
   * 初始化组件
   * 
   * @param list
   * @param elementList
   */
  @SuppressWarnings("unchecked")
  private void initElementComponent(List<?> list, Definitions definitions, JSONObject elementList, List<?> diList) {
    // The elements are cast to BaseElement, so every list passed here must contain only model
    // elements.
    for (int i = 0; i < list.size(); i++) {
      BaseElement element = (BaseElement) list.get(i);
      BaseElementDi di = getBaseElementDiModel((List<BaseElementDi>)diList, element);
      Map map = this.initJsonToEveryComponent(element, definitions,di);
      // The pool check is repeated for each element, but its result depends only on the
      // definitions, so it is the same for the whole loop.
      boolean f = this.isHasPool(definitions);
      // Process-level text annotations are kept only when the model has no pool. Example: with one
      // participant, every process annotation is skipped and only collaboration annotations
      // appear.
      if(element instanceof TextAnnotation) {
        if(f) {
          continue;
        }else {
          elementList.put(map.get("id").toString(), map);
          continue;
        }
      }else {
        elementList.put(map.get("id").toString(), map);
        continue;
      }
    }
  }

  /**
   *  判断模型是否有泳池
   */
  private boolean isHasPool(Definitions definitions) {
    // A collaboration with an empty participant list counts as having no pool.
    if(definitions.getCollaboration() != null ) {
      List<Participant> pools = definitions.getCollaboration().getParticipants();
      if(pools.size() > 0) {
        return true;
      }else {
        return false;
      }
    }
    return false;
  }

  /**
   * 
   * Init json information in immediate element 部件初始化并转成JSONObject传给前台
   * 
   * @param obj
   * @return
   */
  private Map initJsonToEveryComponent(BaseElement obj, Definitions definitions, BaseElementDi di) {
    // The type name comes from BPMNIOControl. The value "linker" makes getElementToJSON treat the
    // element as a connection.
    String type = BPMNIOControl.getNodeType(obj);
    return this.getElementToJSON(definitions, type, obj, di);
  }

  /**
   * 根据BPMN模型转化成JSONObject
   * 
   * @Title: getElementToJSON
   * @param definitions
   * @param type
   * @param obj
   * @param di
   * @return JSONObject 返回类型
   */
  private JSONObject getElementToJSON(Definitions definitions, String type, BaseElement obj ,BaseElementDi di) {
    JSONObject element = new JSONObject();
    // The editor's "type" field has only two values here, "Node" or "Linker". The BPMN kind goes
    // into "bpmnName" from the schema.
    String nodeTpe = "Node";
    // init element
    element.put("id", obj.getId());
    // This title is replaced by the localized schema title in setJsonSchemaToElement whenever a
    // diagram entry exists.
    element.put("title", obj.getName());
    // adding Model attr
    if (type.equals("linker")) {
      nodeTpe = "Linker";
      // 添加线条属性
      this.setLinkerElement(obj, element, di);
    } else {
      // In a model with a collaboration, every non-pool node's diagram entry is cast to a shape
      // and its node extension is read. Such nodes therefore need a shape with a node extension.
      if (definitions.getCollaboration() != null && (!type.equals("horizontalPool") && !type.equals("verticalPool"))) {
        BPMNShapeModel bpmnShapeModel = (BPMNShapeModel)di;
        element.put("parent", bpmnShapeModel.getNodeExtension().getParent());
      }
      // This runs before setNodeExtensionAttr so that a boundary event's attachTo is already
      // stored in its node extension when that method reads it.
      setBoundaryAttachTo(definitions, di);
      // setNodeExtensionAttr writes "parent" and "children" again, so the lane and pool values
      // below must come after it to take effect.
      setNodeExtensionAttr(element, di);
      if (definitions.getCollaboration() != null) {
        if (type.equals("horizontalLane") || type.equals("verticalLane")) {
          Lane lane = (Lane) obj;
          // For lanes, the parent comes from the model lane, not from the diagram extension.
          element.put("parent", lane.getParent());
        }
        if (type.equals("verticalPool") || type.equals("horizontalPool")) {
          Participant pool = (Participant) obj;
          List<String> lanes = this.getLanesIdByPool(pool, definitions);
          // For pools, "children" is the list of lane ids. initJsonElments later adds the same ids
          // as "elements".
          element.put("children", lanes);
        }
      }

    }
    // put type
    element.put("type", nodeTpe);
    // put schema info into the current element
    setJsonSchemaToElement(element, di, definitions);
    return element;
  }

  /**
   * 绑定模型边界事件属性
   * @param di
   */
  private void setBoundaryAttachTo(Definitions definitions , BaseElementDi di) {
    // This casts to a shape, so it must not be reached for linkers. getElementToJSON only calls it
    // on the node branch.
    BPMNShapeModel shapeModel = (BPMNShapeModel)di;
    // Only boundary events of the first process are matched. The attachTo value is written into
    // the shape's node extension, which changes the diagram model itself.
    List<BoundaryEvent> boundaryEvents = definitions.getProcesses().get(0).getBoundaryEvents();
    for(BoundaryEvent boundaryEvent : boundaryEvents) {
      if(boundaryEvent.getId().equals(shapeModel.getBpmnElement())) {
        shapeModel.getNodeExtension().setAttachTo(boundaryEvent.getAttachedToRef());
      }
    }
  }

  /**
   * 给连接线添加属性
   * 
   * @param obj
   * @param element
   */
  private void setLinkerElement(BaseElement obj, Map element, BaseElementDi di) {
    BPMNEdgeModel edgeModel  = (BPMNEdgeModel)di;
    LinkerExtension linkerExtension = edgeModel.getLinkerExtension();
    // Without a linker extension, the edge gets no endpoint or point fields at all.
    if (linkerExtension != null) {
      element.put("from", linkerExtension.getFrom());
      element.put("points", linkerExtension.getPoints());
      element.put("to", linkerExtension.getTo());
      element.put("linkerType", linkerExtension.getLinkerType());
    }
  }

  /**
   * 给节点添加属性
   * 
   * @param element
   * @param di
   */
  private void setNodeExtensionAttr(JSONObject element, BaseElementDi di) {
    // These defaults are sent unchanged when the entry is not a shape or has no node extension. In
    // that case every field below is empty but still present.
    NodeExtension parent = null;
    JSONArray anchors = new JSONArray();
    JSONObject attribute = new JSONObject();
    String category = "";
    JSONArray children = new JSONArray();
    JSONObject fillStyle = new JSONObject();
    String groupName = "";
    String link = "";
    JSONArray path = new JSONArray();
    JSONArray resizeDir = new JSONArray();
    JSONObject shapeStyle = new JSONObject();
    JSONObject textBlock = new JSONObject();
    String parentStr = "";
    String nodeType = "";
    if(di instanceof BPMNShapeModel) {
      BPMNShapeModel bpmnShapeModel = (BPMNShapeModel)di;
      if (bpmnShapeModel.getNodeExtension() != null) {
        parentStr = bpmnShapeModel.getNodeExtension().getParent();
        parent = bpmnShapeModel.getNodeExtension();
        anchors = parent.getAnchors();
        attribute = parent.getAttribute();
        category = parent.getCategory();
        children = parent.getChildren();
        fillStyle = parent.getFillStyle();
        groupName = parent.getGroupName();
        link = parent.getLink();
        path = parent.getPath();
        resizeDir = parent.getResizeDir();
        shapeStyle = parent.getShapeStyle();
        textBlock = parent.getTextBlock();
        nodeType = bpmnShapeModel.getNodeExtension().getElementNodeType().getNodeType();
        // The checks run in order and the first hit wins. "vertical" and "horizontal" are
        // case-sensitive, while the later checks lower-case the type. Example: "verticalLane" gets
        // only w="w-20". A type containing "StartEvent" gets x="w/2-60" and y="h", which places
        // its label under the shape.
        if (nodeType.indexOf("vertical") > -1) {
          textBlock.put("w", "w-20");
        } else if (nodeType.indexOf("horizontal") > -1) {
          textBlock.put("h", "h-20");
        } else if (nodeType.toLowerCase().indexOf("startevent") > -1 || nodeType.toLowerCase().indexOf("endevent") > -1
            || nodeType.toLowerCase().indexOf("gateway") > -1 || nodeType.toLowerCase().indexOf("intermediate") > -1
            || nodeType.toLowerCase().indexOf("boundary") > -1) {
          textBlock.put("x", "w/2-60");
          textBlock.put("y", "h");
        } else {
          textBlock.put("w", "w-20");
          textBlock.put("h", "h");
        }
        // Only types containing "boundary" in any letter case get an "attachTo" field, with the
        // value set earlier by setBoundaryAttachTo.
        if (((BPMNShapeModel)di).getNodeExtension().getElementNodeType().getNodeType().toLowerCase().indexOf("boundary") > -1) {
          String attachTo = "";
          attachTo = parent.getAttachTo();
          element.put("attachTo", attachTo);
        }
      }
    }
    element.put("anchors", anchors);
    // put attribute
    element.put("category", category);
    element.put("attribute", attribute);
    // put category;
    element.put("category", category);
    // put children
    element.put("children", children);
    // put fillStyle
    element.put("fillStyle", fillStyle);
    //put parent
    element.put("parent", parentStr);
    // put groupName
    element.put("groupName", I18nRes.findValue("_bpm.platform", groupName));
    // put path
    element.put("path", path);
    // put link
    element.put("link", link);
    // put resizeDir
    element.put("resizeDir", resizeDir);
    // put shapeStyle
    element.put("shapeStyle", shapeStyle);
    // put textBlock
    element.put("textBlock", textBlock);
  }

  /**
   * 需要处理uuid
   * @param str
   * @return
   */
  private String splitStr(String str) {
    // Only the text before the first hyphen is kept. Example: "Process_1-abc-2" becomes
    // "Process_1". An id with no hyphen is returned unchanged.
    if (str.indexOf("-") > -1) {
      str = str.substring(0, str.indexOf("-"));
    }
    return str;
  }

  /**
   * 根据泳池中查询泳道的Id
   * 
   * @param pool
   * @param definitions
   * @return
   */
  private List<String> getLanesIdByPool(Participant pool, Definitions definitions) {
    // Every process whose id equals the pool's processRef contributes its lanes in lane-set order.
    // If none matches, the list is empty.
    List<String> list = new ArrayList<String>();
    List<Process> processList = definitions.getProcesses();
    for (Process process : processList) {
      if (process.getId().equals(pool.getProcessRef())) {
        if (process.getLaneSet() != null) {
          List<Lane> lanes = process.getLaneSet().getLanes();
          for (Lane lane : lanes) {
            list.add(lane.getId());
          }
        }
      }
    }
    return list;
  }

  /**
   * put the schema
   * 
   * @param element
   * @param obj
   * @param definitions
   */
  private JSONObject setJsonSchemaToElement(JSONObject element, BaseElementDi obj, Definitions definitions) {
    ElementSchema schemaModel = null;
    int orderIndex = 0;
    // With no diagram entry, the element gets no schema fields and keeps its model title.
    if (obj != null) {
      String nodeType;
      schemaModel = obj.getSchema();
      if (obj instanceof BPMNEdgeModel) {
        // put row attr into the current BPMN model,don't handle the business attr
        String refuuid = ((BPMNEdgeModel) obj).getBpmnElement();
        nodeType = obj.getSchema().getBpmnName();
        JSONArray businessProperties = obj.getSchema().getDataAttributes();
        // Business data attributes are built by BPMNIOControl from the schema's BPMN name, the
        // element id and the schema's attribute array.
        element.put("dataAttributes", BPMNIOControl.getJsonFromBPMNIOModel(definitions, nodeType, refuuid, businessProperties));

        // 设置线条属性
        orderIndex = getOrderindex(definitions, refuuid);
        // Default flows are looked up only among the gateways of the first process's extension
        // definition.
        Map<String, GatewayModel> gatewayModels = definitions.getProcesses().get(0).getProcessExtensionModel().getProcessDef().getGateways();
        boolean isDefaultLine = this.isDefaultLine(refuuid, gatewayModels);
        if (isDefaultLine) {
          // A default flow gets a cross at its start and a solid arrow at its end. These keys are
          // written into the schema's own line style map, so the change stays in the diagram
          // model.
          schemaModel.getLineStyle().put("beginArrowStyle", "cross");
          schemaModel.getLineStyle().put("endArrowStyle", "solidArrow");
          element.put("lineStyle", schemaModel.getLineStyle());
        }
      } else if (obj instanceof BPMNShapeModel) {
        // put row attr into the current BPMN model,don't handle the business attr
        String refuuid = ((BPMNShapeModel) obj).getBpmnElement();
        // check if the current model is pool or lane
        this.isPoolOrLane(refuuid, definitions);
        // The schema is read from the diagram entry, so a shape without a schema fails here.
        nodeType = obj.getSchema().getBpmnName();
        JSONArray businessProperties = obj.getSchema().getDataAttributes();
        element.put("dataAttributes", BPMNIOControl.getJsonFromBPMNIOModel(definitions, nodeType, refuuid, businessProperties));

        orderIndex = schemaModel.getOrderIndex();
      }
      // Both edges and shapes get the line style here. For a default flow this is the map already
      // changed above.
      element.put("lineStyle", schemaModel.getLineStyle());
      element.put("fontStyle", schemaModel.getFontStyle());
      element.put("group", schemaModel.getGroup());
      element.put("locked", schemaModel.isLocked());
      element.put("props", schemaModel.getProps());
      element.put("bpmnName", schemaModel.getBpmnName());
      element.put("orderIndex", orderIndex);
      element.put("defaultLine", schemaModel.getDefultLine());
      element.put("text", schemaModel.getText());
      // The localized schema title and name replace the model name that was used as the title.
      element.put("title", I18nRes.findValue("_bpm.platform", schemaModel.getTitle()));
      element.put("name", I18nRes.findValue("_bpm.platform", schemaModel.getName()));
    }
    return element;
  }

  /**
   * 根据线Id查询该线是否为默认连线
   * 
   * @Title: isDefaultLine
   * @param seqId
   * @param gatewayModels
   * @return boolean 返回类型
   */
  private boolean isDefaultLine(String seqId, Map<String, GatewayModel> gatewayModels) {
    Iterator<GatewayModel> models = gatewayModels.values().iterator();
    while (models.hasNext()) {
      // 初始化
      String myDefaultLine = "";
      // start
      GatewayModel model = models.next();
      // Null map values are skipped. Only complex, exclusive and inclusive gateways have their
      // default flow read, and other gateway kinds never match.
      if (model != null) {
        if (model instanceof ComplexGatewayModel) {
          myDefaultLine = ((ComplexGatewayModel) model).getDefaultSequenceFlow();
        } else if (model instanceof ExclusiveGatewayModel) {
          myDefaultLine = ((ExclusiveGatewayModel) model).getDefaultSequenceFlow();
        } else if (model instanceof InclusiveGatewayModel) {
          myDefaultLine = ((InclusiveGatewayModel) model).getDefaultSequenceFlow();
        }
        // The result is true as soon as any gateway names this flow as its default.
        if (myDefaultLine != null && myDefaultLine.equals(seqId)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * 获取顺序流的orderIndex
   * 
   * @Title: getOrderindex
   * @param definitions
   * @param elementId
   * @return int 返回类型
   */
  private int getOrderindex(Definitions definitions, String elementId) {
    Process process = definitions.getProcesses().get(0);
    List<SequenceFlow> sequenceFlows = process.getSequenceFlows();
    for (SequenceFlow sequenceFlow : sequenceFlows) {
      // The first sequence flow with this id gives the order. A flow that is not found, or that
      // belongs to another process, gets 0.
      if (sequenceFlow.getId().equals(elementId)) {
        return sequenceFlow.getOrderIndex();
      }
    }
    return 0;
  }

  /**
   * 判断该元素是否为该泳池或通道
   * 
   * @param refuuid
   * @param definitions
   * @return
   */
  private boolean isPoolOrLane(String refuuid, Definitions definitions) {
    boolean f = false;
    List<Process> processList = definitions.getProcesses();
    for (Process process : processList) {
      if (process.getLaneSet() != null) {
        List<Lane> lanes = process.getLaneSet().getLanes();
        for (Lane lane : lanes) {
          // The break leaves only the lane loop of the current process. The remaining processes
          // and the participants are still checked, which can only set the flag to true, never
          // back to false.
          if (lane.getId().equals(refuuid)) {
            f = true;
            break;
          }
        }
      }
    }
    if (definitions.getCollaboration() != null) {
      List<Participant> pools = definitions.getCollaboration().getParticipants();
      for (Participant pool : pools) {
        if (pool.getId().equals(refuuid)) {
          f = true;
          break;
        }
      }
    }
    return f;
  }
}
