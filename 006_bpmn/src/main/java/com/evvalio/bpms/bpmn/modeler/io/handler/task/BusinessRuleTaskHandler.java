package com.evvalio.bpms.bpmn.modeler.io.handler.task;

import cn.com.evvalio.bpmn.ExtendBusinessRuleTaskDocument;
import cn.com.evvalio.bpmn.TExtendBusinessRuleTask;

import com.evvalio.bpms.bpmn.engine.model.def.BusinessRuleTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.NotifyPolicyModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.modeler.io.handler.HandlerSupport;
import com.evvalio.bpms.bpmn.modeler.io.helper.JsonToBpmnUtil;
import com.evvalio.bpms.bpmn.modeler.model.BaseElement;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.evvalio.bpms.bpmn.modeler.model.node.task.imp.BusinessRuleTask;
import com.evvalio.bpms.util.UtilJson;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.omg.spec.bpmn.x20100524.model.BusinessRuleTaskDocument;
import org.omg.spec.bpmn.x20100524.model.TBaseElement;
import org.omg.spec.bpmn.x20100524.model.TBusinessRuleTask;
import org.omg.spec.bpmn.x20100524.model.TDefinitions;
import org.omg.spec.bpmn.x20100524.model.TExtensionElements;
import org.omg.spec.bpmn.x20100524.model.TProcess;

public class BusinessRuleTaskHandler extends HandlerSupport
{
  public void bpmnIOModelToXML(Definitions definitions, TDefinitions tDefinitions, com.evvalio.bpms.bpmn.modeler.model.Process process, TProcess tProcess, BaseElement task, File bpmn, String processDefId)
    throws Exception
  {
    // The task must be a BusinessRuleTask; any other type throws ClassCastException.
    BusinessRuleTask businessRuleTask = (BusinessRuleTask)task;
    // substitute renames the new flow element to businessRuleTask and retypes it as
    // TBusinessRuleTask. The id and name must be set on the returned object.
    TBusinessRuleTask tBusinessRuleTask = (TBusinessRuleTask)tProcess.addNewFlowElement().substitute(BusinessRuleTaskDocument.type.getDocumentElementName(), TBusinessRuleTask.type);
    tBusinessRuleTask.setId(businessRuleTask.getId());
    tBusinessRuleTask.setName(businessRuleTask.getName());

    JSONObject propertiesMap = getAWSProperties(businessRuleTask);
    // When getAWSProperties returns null, no extension element is written and the XML holds only
    // the id and name.
    if (propertiesMap != null) {
      // The task number is put into the map so setTBusinessRuleTaskFromJson reads it like the
      // other keys; this replaces any "no" already in that map.
      propertiesMap.put("no", Integer.valueOf(businessRuleTask.getNo()));
      setTBusinessRuleTaskFromJson(tBusinessRuleTask, propertiesMap);
    }
  }

  /**
   * Builds the extension in a separate XMLBeans document and then copies it into the task's
   * extensionElements with a cursor. getIntValue yields 0 when "no" is absent.
   */
  public void setTBusinessRuleTaskFromJson(TBusinessRuleTask tBusinessRuleTask, JSONObject propertiesMap)
  {
    TExtendBusinessRuleTask tExtendBusinessRuleTask = ExtendBusinessRuleTaskDocument.Factory.newInstance().addNewExtendBusinessRuleTask();
    tExtendBusinessRuleTask.setRuleFormat(UtilJson.optString(propertiesMap, "ruleFormat"));
    tExtendBusinessRuleTask.setRulesetPath(UtilJson.optString(propertiesMap, "rulesetPath"));
    tExtendBusinessRuleTask.setRules(UtilJson.optString(propertiesMap, "rules"));
    tExtendBusinessRuleTask.setInputVariables(UtilJson.optString(propertiesMap, "inputVariables"));
    tExtendBusinessRuleTask.setResultVariable(UtilJson.optString(propertiesMap, "resultVariable"));
    tExtendBusinessRuleTask.setNo(propertiesMap.getIntValue("no"));

    // The auto-task fields are written onto the same extension object before it is copied, so they
    // end up inside extendBusinessRuleTask.
    setTAutoTaskFromJson(tExtendBusinessRuleTask, propertiesMap);

    TExtensionElements tExtensionElements = tBusinessRuleTask.getExtensionElements();
    // An existing extensionElements container is reused so that any other extensions in it remain;
    // otherwise a new one is created.
    if (tExtensionElements == null) {
      tExtensionElements = tBusinessRuleTask.addNewExtensionElements();
    }
    XmlCursor extensionElementsCursor = tExtensionElements.newCursor();
    try {
      // A new cursor sits on the container's START token; moving one token forward puts the new
      // element first among its children.
      extensionElementsCursor.toNextToken();
      // beginElement inserts an empty element and leaves the cursor between its START and END
      // tokens.
      extensionElementsCursor.beginElement("extendBusinessRuleTask", "http://www.evvalio.com.cn/bpmn");
      // Stepping back to the START token makes getObject return the new element, and set then
      // copies the prepared extension's content into it.
      extensionElementsCursor.toPrevToken();
      XmlObject extensionElementsXmlObject = extensionElementsCursor.getObject();
      extensionElementsXmlObject.set(tExtendBusinessRuleTask);
    } finally {
      // Disposing in finally releases the cursor even if set throws.
      extensionElementsCursor.dispose();
    }
  }

  /**
   * Copies task fields from the JSON onto the engine model. getBooleanValue and getIntValue give
   * false and 0 for missing keys.
   */
  public void setOfJson(BusinessRuleTaskModel model, JSONObject json)
  {
    model.setId(UtilJson.optString(json, "id"));
    model.setName(UtilJson.optString(json, "name"));
    model.setDefaultSequenceFlow(UtilJson.optString(json, "defaultSequenceFlow"));
    model.setExtendProperty(UtilJson.optString(json, "extendProperty"));
    model.setCustomUniqueId(UtilJson.optString(json, "customUniqueId"));
    model.setIsForCompensation(json.getBooleanValue("isForCompensation"));
    model.setNo(json.getIntValue("no"));

    if (json.containsKey("notifyPolicys")) {
      // The array goes through its string form so fastjson can bind each entry to a
      // NotifyPolicyModel. Without the key, the model's current list is kept.
      model.setNotifyPolicys(JSONArray.parseArray(json.getJSONArray("notifyPolicys").toString(), NotifyPolicyModel.class));
    }

    // ruleFormat is replaced only when the key exists, whereas the four rule fields below are
    // always overwritten from the JSON.
    if (json.containsKey("ruleFormat")) {
      model.setRuleFormat(UtilJson.optString(json, "ruleFormat"));
    }
    model.setRulesetPath(UtilJson.optString(json, "rulesetPath"));
    model.setRules(UtilJson.optString(json, "rules"));
    model.setInputVariables(UtilJson.optString(json, "inputVariables"));
    model.setResultVariable(UtilJson.optString(json, "resultVariable"));
    setAutoTaskFromJson(json, model);
  }

  /**
   * Builds a BPMN-IO task holding only the id and name from the XML and appends it to the process.
   * It then builds or updates the engine model for the same id.
   */
  public void xmlToEngineModel(Definitions definitions, com.evvalio.bpms.bpmn.modeler.model.Process process, ProcessDefinition defModel, TDefinitions tDefinitions, TBaseElement tBaseElement, String operateType)
  {
    TBusinessRuleTask tBusinessRuleTask = (TBusinessRuleTask)tBaseElement;
    BusinessRuleTask businessRuleTask = new BusinessRuleTask();
    businessRuleTask.setId(tBusinessRuleTask.getId());
    businessRuleTask.setName(tBusinessRuleTask.getName());
    process.getTasks().add(businessRuleTask);
    getBusinessRuleTaskModelFromTBusinessRuleTaskAndPutProcessDefModel(defModel, businessRuleTask, tBusinessRuleTask, operateType);
  }

  public boolean isElementHandler(TBaseElement baseElement)
  {
    // Compares exact schema types, so an element whose type merely derives from TBusinessRuleTask
    // does not match.
    return baseElement.schemaType().equals(TBusinessRuleTask.type);
  }

  private void getBusinessRuleTaskModelFromTBusinessRuleTaskAndPutProcessDefModel(ProcessDefinition defModel, BusinessRuleTask businessRuleTask, TBusinessRuleTask tBusinessRuleTask, String operateType)
  {
    // A model already registered under this id is reused and rebound to defModel; otherwise a new
    // one is created. A non-business-rule model under the same id throws ClassCastException.
    BusinessRuleTaskModel businessRuleTaskModel = (BusinessRuleTaskModel)defModel.getTasks().get(businessRuleTask.getId());
    if (businessRuleTaskModel == null) {
      businessRuleTaskModel = new BusinessRuleTaskModel(businessRuleTask.getId(), defModel);
    } else {
      businessRuleTaskModel.setProcessDefinition(defModel);
    }
    // With a null XML element nothing is stored, and a freshly created model is discarded.
    if (tBusinessRuleTask != null) {
      String id = tBusinessRuleTask.getId();
      String name = tBusinessRuleTask.getName();
      TExtensionElements tExtensionElements = tBusinessRuleTask.getExtensionElements();
      if (tExtensionElements != null) {
        XmlCursor extensionElementsCursor = tExtensionElements.newCursor();
        // The namespace-qualified XPath finds extendBusinessRuleTask at any depth under
        // extensionElements, and toNextSelection moves the cursor to the first match.
        extensionElementsCursor.selectPath("declare namespace any='http://www.evvalio.com.cn/bpmn'; $this//any:extendBusinessRuleTask");
        extensionElementsCursor.toNextSelection();
        XmlObject schemaXML = extensionElementsCursor.getObject();
        // The instanceof check leaves the rule fields untouched when the object found is not an
        // extension of this type.
        if ((schemaXML instanceof TExtendBusinessRuleTask)) {
          TExtendBusinessRuleTask tExtendBusinessRuleTask = (TExtendBusinessRuleTask)schemaXML;

          // A missing ruleFormat falls back to the Drools format name; the other fields are copied
          // as they are, even when null.
          String ruleFormat = tExtendBusinessRuleTask.getRuleFormat() == null ? BusinessRuleTaskModel.RuleFormat.Drools.getName() : tExtendBusinessRuleTask.getRuleFormat();
          String rulesetPath = tExtendBusinessRuleTask.getRulesetPath();
          String rules = tExtendBusinessRuleTask.getRules();
          String inputVariables = tExtendBusinessRuleTask.getInputVariables();
          String resultVariable = tExtendBusinessRuleTask.getResultVariable();

          businessRuleTaskModel.setRuleFormat(ruleFormat);
          businessRuleTaskModel.setRulesetPath(rulesetPath);
          businessRuleTaskModel.setRules(rules);
          businessRuleTaskModel.setInputVariables(inputVariables);
          businessRuleTaskModel.setResultVariable(resultVariable);
          businessRuleTaskModel.setNo(tExtendBusinessRuleTask.getNo());
        }
        // The auto-task helper receives the object found whether or not it passed the instanceof
        // check above.
        getAutoTaskModelFromTAutoTaskAndPutProcessDefModel(schemaXML, businessRuleTaskModel);
      }
      businessRuleTaskModel.setId(id);
      businessRuleTaskModel.setName(name);
      // Storing under the XML id replaces any earlier entry with that id.
      defModel.getTasks().put(id, businessRuleTaskModel);
    }
  }

  public BaseElement jsonToBPMNIOModel(String nodeType, boolean isPool, com.evvalio.bpms.bpmn.modeler.model.Process process, ProcessDefinition processDef, JSONObject json, JSONArray elements)
  {
    // The incoming and outgoing link lists are looked up in the full element array, matched
    // against this node.
    JSONArray outLinkers = JsonToBpmnUtil.getOutLinkersJSONOArray(elements, json);
    JSONArray inLinkers = JsonToBpmnUtil.getInLinkersJSONOArray(elements, json);
    JSONArray businessProperties = json.getJSONArray("dataAttributes");

    String id = UtilJson.optString(json, "id");
    // The display name comes from "text", and the task number from "orderIndex", which is 0 when
    // absent.
    String name = UtilJson.optString(json, "text");

    BusinessRuleTask businessRuleTask = new BusinessRuleTask();
    businessRuleTask.setId(id);
    businessRuleTask.setName(name);
    businessRuleTask.setNo(json.getIntValue("orderIndex"));

    // The dataAttributes array is kept as its JSON string in the task's properties.
    businessRuleTask.setProperties(businessProperties.toString());
    if (isPool) {
      // Only nodes inside a pool record their parent.
      businessRuleTask.setParent(UtilJson.optString(json, "parent"));
    }
    businessRuleTask.setInComming(inLinkers.toJavaList(String.class));
    businessRuleTask.setOutGoing(outLinkers.toJavaList(String.class));

    process.addTask(businessRuleTask);

    return businessRuleTask;
  }

  public void jsonToEngineModel(String properties, String nodeType, com.evvalio.bpms.bpmn.modeler.model.Process process, ProcessDefinition def, JSONObject json, JSONArray elements)
  {
    JSONObject node = prepareJson(properties, nodeType, json, process, elements);
    // toBean builds the model with getClassMap, and setOfJson then explicitly copies the task and
    // rule fields from the same prepared node before the model is registered.
    BusinessRuleTaskModel model = (BusinessRuleTaskModel)toBean(node, BusinessRuleTaskModel.class, getClassMap());
    setOfJson(model, node);
    def.addTask(model);
  }
}
