/*
 * Turns a BPMN association read from XML into a modeler SequenceFlow and an engine
 * SequenceFlowModel, so associations are carried as sequence flows. isElementHandler picks this
 * handler by schema type. xmlToEngineModel builds the modeler flow from the association's id and
 * references. It then calls toEngine, which creates or reuses the engine model keyed by that id in
 * the process definition's sequence-flow map and copies extension data onto it. Writing XML and
 * building models from JSON do nothing for associations.
 */
package com.evvalio.bpms.bpmn.modeler.io.handler;

import cn.com.evvalio.bpmn.TConditionItem;
import cn.com.evvalio.bpmn.TExtendSequenceFlow;

import com.evvalio.bpms.bpmn.engine.model.def.ConditionItem;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.SequenceFlowModel;
import com.evvalio.bpms.bpmn.modeler.model.BaseElement;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.evvalio.bpms.bpmn.modeler.model.linker.SequenceFlow;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.omg.spec.bpmn.x20100524.model.TAssociation;
import org.omg.spec.bpmn.x20100524.model.TBaseElement;
import org.omg.spec.bpmn.x20100524.model.TDefinitions;
import org.omg.spec.bpmn.x20100524.model.TExpression;
import org.omg.spec.bpmn.x20100524.model.TExtensionElements;
import org.omg.spec.bpmn.x20100524.model.TProcess;

public class AssociationHandler extends HandlerSupport {

	@Override
	public boolean isElementHandler(TBaseElement flowElement) {
		// Compares the exact XMLBeans schema type, so only elements whose type is TAssociation are
		// routed to this handler.
		return flowElement.schemaType().equals(TAssociation.type);
	}

	@Override
	public void xmlToEngineModel(Definitions definitions, com.evvalio.bpms.bpmn.modeler.model.Process process,
			ProcessDefinition processDefModel, TDefinitions tDefinitions,
			TBaseElement flowElement, String operateType) {
		TAssociation tAssociation = (TAssociation)flowElement;
		SequenceFlow sequenceFlow = new SequenceFlow();
		sequenceFlow.setId(tAssociation.getId());
		// Associations carry no name here, and toEngine likewise gives the engine model an empty
		// name.
		sequenceFlow.setName("");
		// Both sourceRef and targetRef must be present. Only the local part is used, so the
		// references match the plain element ids whether or not a namespace is set.
		sequenceFlow.setSourceRef(tAssociation.getSourceRef().getLocalPart());
		sequenceFlow.setTargetRef(tAssociation.getTargetRef().getLocalPart());
		// toEngine runs before the flow is added to the process because it can set orderIndex on
		// sequenceFlow, so the flow stored in the list already carries that index.
		toEngine(processDefModel, sequenceFlow, tAssociation ,operateType );
		process.getSequenceFlows().add(sequenceFlow);
		
	}

	@Override
	public void bpmnIOModelToXML(Definitions modelDefinitions,
			TDefinitions tDefinitions,
			com.evvalio.bpms.bpmn.modeler.model.Process process,
			TProcess tProcess, BaseElement flowElement, File bpmnDir,
			String modelId) throws Exception {
		
	}
	
	/**
	 * Looks up the engine model by the flow id and creates one bound to defModel only when absent,
	 * so a repeated id updates the existing entry instead of adding a second one. The finished
	 * model is stored back under the association id, and its condition list is replaced on every
	 * call.
	 */
	private void toEngine(ProcessDefinition defModel,SequenceFlow sequenceFlow,TAssociation tSequenceFlow ,String operateType)
    {
		SequenceFlowModel sequenceFlowModel=(defModel.getSequenceFlows()).get(sequenceFlow.getId());
		if(sequenceFlowModel==null)
		{
			sequenceFlowModel = new SequenceFlowModel(sequenceFlow.getId(),defModel);
		}
        if(tSequenceFlow!=null)
        {
            String id = tSequenceFlow.getId();
            String name = "";
            TExtensionElements tExtensionElements = tSequenceFlow.getExtensionElements();
            XmlObject tschemaXML = null;
   
            //获取表达式
    		TExpression tExpression =null;
            List<ConditionItem> conditionItems=new ArrayList<ConditionItem>();
            if(tExtensionElements!=null)
            {
            	XmlCursor extensionElementsCursor=tExtensionElements.newCursor();
        		// Selects any descendant extendSequenceFlow element in the custom namespace, and
        		// only the first match is used. If nothing matches, the cursor stays on the
        		// extension element itself, so the instanceof check below fails and no extension
        		// values are copied.
        		extensionElementsCursor.selectPath("declare namespace any='http://www.evvalio.com.cn/bpmn'; $this//any:extendSequenceFlow");
        		extensionElementsCursor.toNextSelection();
        		XmlObject schemaXML = extensionElementsCursor.getObject();
        		// Id and name are set only when extension elements exist. Otherwise the model
        		// keeps the id given at construction, which is the same flow id.
        		sequenceFlowModel.setId(id);
        		sequenceFlowModel.setName(name);
            	if(schemaXML instanceof TExtendSequenceFlow)
        		{
            		TExtendSequenceFlow tExtendSequenceFlow = (TExtendSequenceFlow)schemaXML;
            		sequenceFlowModel.setCompensateSQL(tExtendSequenceFlow.getCompensateSQL());
            		sequenceFlowModel.setOrderIndex(tExtendSequenceFlow.getOrderIndex());
            		// The order index goes to both the engine model and the modeler flow so the
            		// two stay in step.
            		sequenceFlow.setOrderIndex(tExtendSequenceFlow.getOrderIndex());
        		}

            }
			
			if(tExpression != null)
			{
	            TExtensionElements ttExtensionElements = tExpression.getExtensionElements();
				XmlCursor textensionElementsCursor = ttExtensionElements.newCursor();
				textensionElementsCursor.selectPath("declare namespace any='http://www.evvalio.com.cn/bpmn'; $this/conditionItem");
				textensionElementsCursor.toNextSelection();
				tschemaXML = textensionElementsCursor.getObject();
				if(tschemaXML!=null && tschemaXML instanceof TExtensionElements)
				{
					TExtensionElements abExtensionElements =(TExtensionElements) tschemaXML;				
		            XmlObject[] conditionItemElements = abExtensionElements.selectChildren(new QName("http://www.evvalio.com.cn/bpmn", "conditionItem"));
		            for (int i =0; i < conditionItemElements.length;i++) {
	            		TConditionItem tConditionItem	= (TConditionItem)conditionItemElements[i];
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
			// With no condition items this stores an empty list, not null.
			sequenceFlowModel.setConditionItem(conditionItems);
			(defModel.getSequenceFlows()).put(id, sequenceFlowModel);

        }
    }

	@Override
	public BaseElement jsonToBPMNIOModel(String operateType, boolean isPool,
			com.evvalio.bpms.bpmn.modeler.model.Process process, ProcessDefinition definitions,
			JSONObject selectedObject, JSONArray jsonArray) {
		// No modeler element is built from JSON for associations, so callers receive null.
		return null;
	}

	@Override
	public void jsonToEngineModel(String modelId, String operateType,
			com.evvalio.bpms.bpmn.modeler.model.Process process, ProcessDefinition processDefModel,
			JSONObject selectedObject, JSONArray jsonArray) {
		
	}

}
