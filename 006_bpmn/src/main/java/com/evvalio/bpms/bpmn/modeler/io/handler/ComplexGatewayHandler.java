/*
 * Converts complex gateways between the BPMN XML schema objects, the modeler model, the engine
 * definition model and designer JSON. Reading XML adds a modeler ComplexGateway to the parent
 * process. It also fills a ComplexGatewayModel, keyed by id in the process definition's gateway
 * map, with activation, cancel and implementation settings taken from an extendComplexGateway
 * extension element. Writing XML adds a complexGateway flow element and stores the same settings
 * from the node's JSON properties in that extension element. The JSON methods build the modeler
 * node from designer JSON and the engine model from prepared property JSON.
 */
package com.evvalio.bpms.bpmn.modeler.io.handler;

import cn.com.evvalio.bpmn.ExtendComplexGatewayDocument;
import cn.com.evvalio.bpmn.TExtendComplexGateway;

import com.evvalio.bpms.bpmn.engine.model.def.ComplexGatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.modeler.io.helper.JsonToBpmnUtil;
import com.evvalio.bpms.bpmn.modeler.model.BaseElement;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.evvalio.bpms.bpmn.modeler.model.Process;
import com.evvalio.bpms.bpmn.modeler.model.node.gateway.imp.ComplexGateway;
import com.evvalio.bpms.util.UtilJson;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.omg.spec.bpmn.x20100524.model.ComplexGatewayDocument;
import org.omg.spec.bpmn.x20100524.model.TBaseElement;
import org.omg.spec.bpmn.x20100524.model.TComplexGateway;
import org.omg.spec.bpmn.x20100524.model.TDefinitions;
import org.omg.spec.bpmn.x20100524.model.TExtensionElements;
import org.omg.spec.bpmn.x20100524.model.TProcess;

public class ComplexGatewayHandler extends HandlerSupport {
  
  /**
   * Registers the modeler node in the parent process before the engine model is built, so both
   * sides hold a gateway with the same id and name.
   */
  public void xmlToEngineModel(Definitions tBpmn, Process parentFlowElement, ProcessDefinition processDefModel,
      TDefinitions tDefinitions, TBaseElement tBaseElement, String operateType) {
    TComplexGateway tComplexGateway = (TComplexGateway) tBaseElement;
    ComplexGateway complexGateway = new ComplexGateway();
    complexGateway.setId(tComplexGateway.getId());
    complexGateway.setName(tComplexGateway.getName());
    parentFlowElement.getGateways().add(complexGateway);
    getComplexGatewayModelFromTComplexGatewayAndPutProcessDefModel(processDefModel, complexGateway, tComplexGateway,
        operateType);
    
  }
  
  /**
   * Writes only the element passed in; the default flow and the extension element are added only
   * when getAWSProperties returns a non-null JSON object.
   */
  public void bpmnIOModelToXML(Definitions tBpmn, TDefinitions tDefinitions, Process process, TProcess parentFlowElement,
      BaseElement base, File bpmn, String processDefId) throws Exception {
    ComplexGateway complexGateway = (ComplexGateway) base;
    // addNewFlowElement creates a generic flowElement, and substitute replaces it with a
    // complexGateway element of type TComplexGateway; the returned object must be used from here
    // on.
    TComplexGateway tComplexGateway = (TComplexGateway) (parentFlowElement.addNewFlowElement()
        .substitute(ComplexGatewayDocument.type.getDocumentElementName(), TComplexGateway.type));
    tComplexGateway.setId(complexGateway.getId());
    tComplexGateway.setName(complexGateway.getName());
    JSONObject propertiesMap = getAWSProperties(complexGateway);
    if (propertiesMap != null) {
      setTComplexGatewayFromJson(tComplexGateway, propertiesMap);
    }


  }
  
  /**
   * Compares schema types by equality, so only elements whose type is exactly TComplexGateway are
   * handled here.
   */
  public boolean isElementHandler(TBaseElement tElement) {
    return tElement.schemaType().equals(TComplexGateway.type);
  }
  
  /**
   * Reuses an engine model already stored under the gateway's id and rebinds it to defModel, or
   * creates a new one; the id, name and default flow read from XML then overwrite its fields. The
   * model is stored back under the XML id only when an XML object is given.
   */
  private void getComplexGatewayModelFromTComplexGatewayAndPutProcessDefModel(ProcessDefinition defModel,
      ComplexGateway complexGateway, TComplexGateway tComplexGateway, String operateType) {
    ComplexGatewayModel complexGatewayModel = (ComplexGatewayModel) defModel.getGateways().get(complexGateway.getId());
    if (null == complexGatewayModel) {
      complexGatewayModel = new ComplexGatewayModel(complexGateway.getId(), defModel);
    } else {
      complexGatewayModel.setProcessDefinition(defModel);
    }
    if (null != tComplexGateway) {
      String id = tComplexGateway.getId();
      String name = tComplexGateway.getName();
      String defaultLine = tComplexGateway.getDefault();
      complexGatewayModel.setId(id);
      complexGatewayModel.setName(name);
      complexGatewayModel.setDefaultSequenceFlow(defaultLine);
      TExtensionElements tExtensionElements = tComplexGateway.getExtensionElements();
      if (tExtensionElements != null) {
        XmlCursor extensionElementsCursor = tExtensionElements.newCursor();
        // Selects the first extendComplexGateway descendant in the evvalio namespace. If there
        // is none, the cursor stays on the extensionElements itself, the instanceof test fails and
        // no extension values are copied.
        extensionElementsCursor
            .selectPath("declare namespace any='http://www.evvalio.com.cn/bpmn'; $this//any:extendComplexGateway");
        extensionElementsCursor.toNextSelection();
        XmlObject schemaXML = extensionElementsCursor.getObject();
        if (schemaXML instanceof TExtendComplexGateway) {
          TExtendComplexGateway tExtendComplexGateway = (TExtendComplexGateway) schemaXML;
          String activationCondition = tExtendComplexGateway.getActivationCount();
          String cancelIncoming = tExtendComplexGateway.getCancelIncoming();
          String complexImpl = tExtendComplexGateway.getComplexImpl();
          complexGatewayModel.setActivationCondition(activationCondition);
          complexGatewayModel.setCancelIncoming(cancelIncoming);
          complexGatewayModel.setComplexImpl(complexImpl);
        }
      }
      defModel.getGateways().put(id, complexGatewayModel);
    }
  }
  
  /**
   * 通过JSON属性设置XML扩展属性
   */
  private void setTComplexGatewayFromJson(TComplexGateway tComplexGateway, JSONObject propertiesMap) {
    // A missing or empty defaultSequenceFlow leaves the default attribute unset rather than
    // writing an empty value.
    String defaultSequenceFlow = propertiesMap.getString("defaultSequenceFlow");
    if (null != defaultSequenceFlow && !"".equals(defaultSequenceFlow)) {
      tComplexGateway.setDefault(defaultSequenceFlow);
    }
    TExtensionElements tExtensionElements = tComplexGateway.getExtensionElements();
    if (tExtensionElements == null)
      tExtensionElements = tComplexGateway.addNewExtensionElements();
    XmlCursor extensionElementsCursor = tExtensionElements.newCursor();
    // The values are set on a detached instance from a fresh document and copied into the tree at
    // the end.
    TExtendComplexGateway tExtendComplexGateway = ExtendComplexGatewayDocument.Factory.newInstance()
        .addNewExtendComplexGateway();
    String complexImpl = UtilJson.optString(propertiesMap, "complexImpl");
    // The JSON key activationCondition feeds the XML activationCount attribute, the reverse of the
    // mapping in the XML reader above.
    String activationCount = UtilJson.optString(propertiesMap, "activationCondition");
    String cancelIncoming = UtilJson.optString(propertiesMap, "cancelIncoming");
    tExtendComplexGateway.setActivationCount(activationCount);
    tExtendComplexGateway.setCancelIncoming(cancelIncoming);
    tExtendComplexGateway.setComplexImpl(complexImpl);
    // The cursor starts on the extensionElements start token. Stepping one token in lets
    // beginElement insert an empty extendComplexGateway there, as the first content, with the
    // cursor left inside it. toPrevToken then moves back to its start token so getObject returns
    // the new element, and set copies the prepared values into it. Existing children are kept.
    extensionElementsCursor.toNextToken();
    extensionElementsCursor.beginElement("extendComplexGateway", "http://www.evvalio.com.cn/bpmn");
    extensionElementsCursor.toPrevToken();
    XmlObject schemaXML = extensionElementsCursor.getObject();
    extensionElementsCursor.dispose();
    schemaXML.set(tExtendComplexGateway);
  }

/**
 * Builds the modeler gateway from a designer node. The id and text fields become id and name,
 * dataAttributes is kept as a JSON string, and the linkers found in the whole diagram array give
 * the incoming and outgoing lists. parent is set only for nodes inside a pool.
 */
@Override
public BaseElement jsonToBPMNIOModel(String nodeName, boolean isPool, Process process,
    ProcessDefinition processDefinition, JSONObject nodeJsonObject, JSONArray jsonArray) {
	JSONArray outLinkersJson = JsonToBpmnUtil.getOutLinkersJSONOArray(jsonArray, nodeJsonObject);
    JSONArray inLinkersJson = JsonToBpmnUtil.getInLinkersJSONOArray(jsonArray, nodeJsonObject);
    JSONArray businessProperties = nodeJsonObject.getJSONArray("dataAttributes");
    String bpmnId = UtilJson.optString(nodeJsonObject, "id");
    String label = UtilJson.optString(nodeJsonObject, "text"); 
    ComplexGateway complexGateway = new ComplexGateway();
    complexGateway.setId(bpmnId);
    complexGateway.setName(label);
    complexGateway.setProperties(businessProperties.toString());
    if(isPool) {
    	String parent = UtilJson.optString(nodeJsonObject, "parent");
    	complexGateway.setParent(parent);
  	  }
    complexGateway.setInComming(inLinkersJson.toJavaList(String.class));
    complexGateway.setOutGoing(outLinkersJson.toJavaList(String.class));
    process.addGateway(complexGateway);
    return complexGateway;
}

/**
 * toBean maps the prepared property JSON onto a ComplexGatewayModel, and setGatewayFromJson fills
 * gateway fields from the same JSON before the model is added to the definition.
 */
@Override
public void jsonToEngineModel( String businessPropertiesStr, String nodeName, Process bpmnIOFlowElement,
    ProcessDefinition processDefinition, JSONObject bpmnIOJsonModelObject, JSONArray bpmnIOJsonModelArray) {
	JSONObject awsPropertiesJson = prepareJson(businessPropertiesStr, nodeName, bpmnIOJsonModelObject,
	        bpmnIOFlowElement,bpmnIOJsonModelArray);
	ComplexGatewayModel complexGatewayModel = (ComplexGatewayModel) toBean(awsPropertiesJson, ComplexGatewayModel.class,getClassMap());
	setGatewayFromJson(complexGatewayModel,awsPropertiesJson);
    processDefinition.addGateway(complexGatewayModel);
}
}
