/*
 * Converts receive-task nodes between three forms: editor JSON, BPMN XML built with XmlBeans, and
 * the engine's ReceiveTaskModel. jsonToBPMNIOModel turns a shape into a ReceiveTask.
 * bpmnIOModelToXML writes it as a receiveTask element with an extendReceiveTask extension that
 * carries only the order number. xmlToEngineModel reads both back into the process and into the
 * definition's task map, which is keyed by id. jsonToEngineModel builds the engine model from
 * prepared properties via toBean, then overwrites its core fields.
 */
package com.evvalio.bpms.bpmn.modeler.io.handler.task;

import cn.com.evvalio.bpmn.ExtendReceiveTaskDocument;
import cn.com.evvalio.bpmn.TExtendReceiveTask;

import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ReceiveTaskModel;
import com.evvalio.bpms.bpmn.modeler.io.handler.HandlerSupport;
import com.evvalio.bpms.bpmn.modeler.io.helper.JsonToBpmnUtil;
import com.evvalio.bpms.bpmn.modeler.model.BaseElement;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.evvalio.bpms.bpmn.modeler.model.Process;
import com.evvalio.bpms.bpmn.modeler.model.node.task.imp.ReceiveTask;
import com.evvalio.bpms.util.UtilJson;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.omg.spec.bpmn.x20100524.model.ReceiveTaskDocument;
import org.omg.spec.bpmn.x20100524.model.TBaseElement;
import org.omg.spec.bpmn.x20100524.model.TDefinitions;
import org.omg.spec.bpmn.x20100524.model.TExtensionElements;
import org.omg.spec.bpmn.x20100524.model.TFlowElement;
import org.omg.spec.bpmn.x20100524.model.TProcess;
import org.omg.spec.bpmn.x20100524.model.TReceiveTask;

public class ReceiveTaskHandler extends HandlerSupport {
    @Override
    public void bpmnIOModelToXML(Definitions definitionsModel, TDefinitions definitions, Process processModel, TProcess process,
                                 BaseElement element, File file, String defId) throws Exception {
        ReceiveTask receiveTaskModel = (ReceiveTask) element;
        TFlowElement flowElement = process.addNewFlowElement();
        // substitute makes the new flow element a concrete receiveTask element.
        TReceiveTask receiveTask = (TReceiveTask) flowElement.substitute(ReceiveTaskDocument.type.getDocumentElementName(), TReceiveTask.type);
        receiveTask.setId(receiveTaskModel.getId());
        receiveTask.setName(receiveTaskModel.getName());

        JSONObject json = getAWSProperties(receiveTaskModel);
        // Without a properties JSON, only the id and name are written and no extension element is
        // added.
        if(json!=null){
            // A zero model number leaves "no" as the properties had it. For example, model 3
            // writes 3; model 0 with a stored 5 writes 5; with neither set, it writes 0.
            if(receiveTaskModel.getNo()!=0){
                json.put("no", receiveTaskModel.getNo());
            }

            setExtendProps(receiveTask, json);

        }
    }

    /**
     * Copies the order number into a detached extendReceiveTask and inserts it as the first child
     * of the task's extension container. The container is created only when it is absent.
     */
    private void setExtendProps(TReceiveTask tReceiveTask,JSONObject json){
        TExtensionElements tExtensionElements = tReceiveTask.getExtensionElements();
        if(tExtensionElements==null){
            tExtensionElements=tReceiveTask.addNewExtensionElements();
        }
        XmlCursor cursor=tExtensionElements.newCursor();
        TExtendReceiveTask tExtendReceiveTask=ExtendReceiveTaskDocument.Factory.newInstance().addNewExtendReceiveTask();
        tExtendReceiveTask.setNo(json.getIntValue("no"));
        // Move inside the container and insert an empty element, then step back onto its start
        // token so getObject returns that new element.
        cursor.toNextToken();
        cursor.beginElement("extendReceiveTask","http://www.evvalio.com.cn/bpmn");
        cursor.toPrevToken();

        XmlObject ob = cursor.getObject();
        // The XmlObject stays usable after its cursor is disposed, so set can still copy the
        // content into it.
        cursor.dispose();
        ob.set(tExtendReceiveTask);
    }

    @Override
    public void xmlToEngineModel(Definitions definitionsModel, Process processModel, ProcessDefinition processDefModel, TDefinitions definitions,
                                 TBaseElement element, String bpmnPath) {
        TReceiveTask tReceiveTask = (TReceiveTask) element;
        ReceiveTask receiveTask = new ReceiveTask();
        receiveTask.setId(tReceiveTask.getId());
        receiveTask.setName(tReceiveTask.getName());
        // The task is added to the modeler process first; the engine model is then built from the
        // same XML element.
        processModel.getTasks().add(receiveTask);
        this.getReceiveTaskModelFromTReceiveTaskAndPutProcessDefModel(processDefModel, receiveTask, tReceiveTask, bpmnPath);
    }


    @Override
    public boolean isElementHandler(TBaseElement tbe) {
        return tbe.schemaType().equals(TReceiveTask.type);
    }

    private void getReceiveTaskModelFromTReceiveTaskAndPutProcessDefModel(ProcessDefinition processDef,ReceiveTask receiveTask,TReceiveTask tReceiveTask, String bpmnPath){
        // An existing entry under this id is reused and rebound to this definition; it must be a
        // ReceiveTaskModel or the cast throws.
        ReceiveTaskModel receiveTaskModel = (ReceiveTaskModel) processDef.getTasks().get(receiveTask.getId());
        if(receiveTaskModel==null){
            receiveTaskModel = new ReceiveTaskModel(receiveTask.getId(),processDef);
        }
        else{
            receiveTaskModel.setProcessDefinition(processDef);
        }
        if(tReceiveTask!=null) {
            String id = tReceiveTask.getId();
            String name = tReceiveTask.getName();
            TExtensionElements extensionElements = tReceiveTask.getExtensionElements();
            if(extensionElements!=null){
                XmlCursor extensionCursor = extensionElements.newCursor();
                // Selects the first extendReceiveTask at any depth below the extension container.
                String query = "declare namespace any='http://www.evvalio.com.cn/bpmn'; $this//any:extendReceiveTask";  //通配符
                extensionCursor.selectPath(query);
                extensionCursor.toNextSelection();
                // With no match, the cursor stays on the container, so ob is the
                // TExtensionElements itself and the number keeps its prior value.
                XmlObject ob = extensionCursor.getObject();
                if (ob instanceof TExtendReceiveTask) {
                    TExtendReceiveTask extendManualTask = (TExtendReceiveTask)ob;
                    receiveTaskModel.setNo(extendManualTask.getNo());
                }
                // This runs on both paths, so the inherited helper may receive either the
                // extension element or the container itself.
                this.getAutoTaskModelFromTAutoTaskAndPutProcessDefModel(ob,receiveTaskModel);
            }
            receiveTaskModel.setId(id);
            receiveTaskModel.setName(name);
            // Id and name always come from the XML element, and put replaces any earlier entry
            // under the same id.
            processDef.getTasks().put(id, receiveTaskModel);
        }
    }




    /**
     * Overwrites the listed fields from the properties; an absent isForCompensation becomes false
     * and an absent no becomes 0.
     */
    public void setReceiveTaskFromJson(ReceiveTaskModel receiveTaskModel,JSONObject json){
        receiveTaskModel.setId(UtilJson.optString(json, "id"));
        receiveTaskModel.setName(UtilJson.optString(json, "name"));
        receiveTaskModel.setDefaultSequenceFlow(UtilJson.optString(json, "defaultSequenceFlow"));
        receiveTaskModel.setExtendProperty(UtilJson.optString(json, "extendProperty"));
        receiveTaskModel.setCustomUniqueId(UtilJson.optString(json, "customUniqueId"));
        receiveTaskModel.setIsForCompensation(json.getBooleanValue("isForCompensation"));
        receiveTaskModel.setNo(json.getIntValue("no"));
    }




    /**
     * The id comes from "id", the name from "text" and the order number from "orderIndex" (0 if
     * absent), and "dataAttributes" is kept as a string. The incoming and outgoing lists come from
     * the linker arrays found in shapes.
     */
    @Override
    public BaseElement jsonToBPMNIOModel(String elementType, boolean isChoreography, Process process, ProcessDefinition processDef, JSONObject backJSON, JSONArray shapes) {
        JSONArray outRelationShapes = JsonToBpmnUtil.getOutLinkersJSONOArray(shapes, backJSON);
        JSONArray inRelationShapes = JsonToBpmnUtil.getInLinkersJSONOArray(shapes, backJSON);

        JSONArray dataJSONArr = backJSON.getJSONArray("dataAttributes");
        String id = UtilJson.optString(backJSON,"id"); //唯一图形ID
        String name = UtilJson.optString(backJSON,"text"); //节点名称
        ReceiveTask task = new ReceiveTask();
        task.setId(id);
        task.setName(name);
        task.setNo(backJSON.getIntValue("orderIndex"));
        task.setProperties(dataJSONArr.toString());
        // A parent shape id is set only for choreography diagrams.
        if(isChoreography){
            task.setParent(UtilJson.optString(backJSON,"parent"));
        }
        task.setInComming(inRelationShapes.toJavaList(String.class));
        task.setOutGoing(outRelationShapes.toJavaList(String.class));
        process.addTask(task);

        return task;
    }

    @Override
    public void jsonToEngineModel(String json, String elementType, Process process, ProcessDefinition processDef, JSONObject backJSON, JSONArray shapes) {
        JSONObject properties = prepareJson(json, elementType, backJSON, process, shapes);
        // toBean maps the properties using the class map from getClassMap. setReceiveTaskFromJson
        // then sets its listed fields explicitly, so those values win over the mapped ones.
        ReceiveTaskModel receiveTaskModel =  (ReceiveTaskModel) this.toBean(properties, ReceiveTaskModel.class, getClassMap());
        this.setReceiveTaskFromJson(receiveTaskModel, properties);
        processDef.addTask(receiveTaskModel);
    }



}
