/*
 * Reads and writes the BPMN collaboration root element: its participants, modelled as pools, and
 * its text annotations, held on the Definitions model. Pool orientation is kept in a custom
 * poolType attribute; on import, when that attribute is absent, it falls back to the diagram
 * shape's isHorizontal flag. Export mirrors import, writing one participant and one text
 * annotation per model entry. Both JSON conversion methods throw UnsupportedOperationException, so
 * collaborations move only through XML.
 */
package com.evvalio.bpms.bpmn.modeler.io.handler;

import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.modeler.model.BaseElement;
import com.evvalio.bpms.bpmn.modeler.model.Collaboration;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.evvalio.bpms.bpmn.modeler.model.Participant;
import com.evvalio.bpms.bpmn.modeler.model.Process;
import com.evvalio.bpms.bpmn.modeler.model.artifact.TextAnnotation;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.omg.spec.bpmn.x20100524.di.BPMNShape;
import org.omg.spec.bpmn.x20100524.model.CollaborationDocument;
import org.omg.spec.bpmn.x20100524.model.TArtifact;
import org.omg.spec.bpmn.x20100524.model.TBaseElement;
import org.omg.spec.bpmn.x20100524.model.TCollaboration;
import org.omg.spec.bpmn.x20100524.model.TDefinitions;
import org.omg.spec.bpmn.x20100524.model.TParticipant;
import org.omg.spec.bpmn.x20100524.model.TProcess;
import org.omg.spec.bpmn.x20100524.model.TText;
import org.omg.spec.bpmn.x20100524.model.TTextAnnotation;
import org.omg.spec.bpmn.x20100524.model.TextAnnotationDocument;

public class CollaborationHandler extends HandlerSupport {

	@Override
	public void xmlToEngineModel(Definitions definitionsModel,
			Process processIOModel, ProcessDefinition defModel,
			TDefinitions tDefinitions, TBaseElement tRootElement,
			String operateType) {
		TCollaboration tCollaboration = (TCollaboration)tRootElement;
		
		Collaboration collaboration = new Collaboration();
		collaboration.setId(tCollaboration.getId());
		List<Participant> pools = new ArrayList<Participant>();
		TParticipant[] tParticipants = tCollaboration.getParticipantArray();
		for(TParticipant tParticipant:tParticipants){
			Participant pool = new Participant();
			pool.setId(tParticipant.getId());
			pool.setName(tParticipant.getName());
			if(tParticipant.xgetProcessRef()!=null){
				// The raw attribute text is kept, prefix included, rather than a resolved QName.
				pool.setProcessRef(tParticipant.xgetProcessRef().getDomNode().getNodeValue());
			}
			XmlCursor poolTypeCursor = tParticipant.newCursor();
			// getAttributeText returns null when the attribute is absent, which triggers the
			// diagram fallback.
			String poolType = poolTypeCursor.getAttributeText(new QName("http://www.evvalio.com.cn/bpmn","poolType"));
			if(poolType==null){
				// no stored pool type: derive it from the diagram shape orientation
				XmlObject[] bpmnShapes = tDefinitions.selectPath("declare namespace bpmndi='http://www.omg.org/spec/BPMN/20100524/DI'; bpmndi:BPMNDiagram/bpmndi:BPMNPlane/bpmndi:BPMNShape[@bpmnElement='"+tParticipant.getId()+"']");
				// Orientation is derived only when exactly one shape references this participant;
				// zero or several matches leave poolType null.
				if(bpmnShapes!=null && bpmnShapes.length==1){
					boolean isHorizontal = ((BPMNShape)bpmnShapes[0]).getIsHorizontal();
					if(isHorizontal){
						poolType = "horizontalPool";
					}
					else{
						poolType = "verticalPool";
					}
				}
			}
			pool.setPoolType(poolType);
			pools.add(pool);
		}
		List<TextAnnotation> textAnnotations = new ArrayList<TextAnnotation>();
		TArtifact[] tArtifacts = tCollaboration.getArtifactArray();
		for(TArtifact tArtifact:tArtifacts){
			// Artifacts of any other type are ignored.
			if(tArtifact.schemaType().equals(TTextAnnotation.type)){
				TTextAnnotation tTextAnnotation = (TTextAnnotation)tArtifact;
				TextAnnotation textAnnotation = new TextAnnotation();
				textAnnotation.setId(tTextAnnotation.getId());
				TText tText = tTextAnnotation.getText();
				if(tText!=null){
					XmlCursor selectionCursor = tText.newCursor();
					// The $this path selects the text element itself, so getTextValue returns its
					// contained text.
					selectionCursor.selectPath("declare namespace any='http://www.omg.org/spec/BPMN/20100524/MODEL'; $this");
					selectionCursor.toNextSelection();
					textAnnotation.setName(selectionCursor.getTextValue());
				}
				// An annotation without a text child is still added, with no name set.
				textAnnotations.add(textAnnotation);
			}
		}
		collaboration.setParticipants(pools);
		collaboration.setTextAnnotations(textAnnotations);
		definitionsModel.setCollaboration(collaboration);
	}

	@Override
	public boolean isElementHandler(TBaseElement flowElement) {
		return flowElement.schemaType().equals(TCollaboration.type);
	}

	@Override
	public void bpmnIOModelToXML(Definitions definitionsModel,
			TDefinitions tDefinitions, Process processIOModel,
			TProcess tProcess, BaseElement baseElementIOModel, File bpmn,
			String processDefId) throws Exception {
		Collaboration collaboration = definitionsModel.getCollaboration();
		// Without a collaboration, nothing is written.
		if(collaboration==null){
			return;
		}
		
		// A generic root element is substituted so that it serialises as a collaboration element.
		TCollaboration tCollaboration = (TCollaboration)tDefinitions.addNewRootElement().substitute(CollaborationDocument.type.getDocumentElementName(), TCollaboration.type);
		tCollaboration.setId(collaboration.getId());
		List<Participant> pools = collaboration.getParticipants();
		for(Participant pool:pools){
			TParticipant tParticipant = tCollaboration.addNewParticipant();
			tParticipant.setId(pool.getId());
			tParticipant.setName(pool.getName());
			if(pool.getProcessRef()!=null){
				// The single-argument QName treats the whole stored string as a local part with no
				// namespace.
				tParticipant.setProcessRef(new QName(pool.getProcessRef()));
			}
			XmlCursor anyAttributeCursor = tParticipant.newCursor();
			// Stepping past the start token places the cursor where insertAttributeWithValue
			// attaches the attribute to this participant.
			anyAttributeCursor.toNextToken();
			// A null pool type is written as an empty string; on re-import that is not null, so
			// the diagram fallback is skipped and the pool type becomes empty.
			anyAttributeCursor.insertAttributeWithValue(new QName("http://www.evvalio.com.cn/bpmn","poolType"), pool.getPoolType()==null?"":pool.getPoolType());
			anyAttributeCursor.toPrevToken();
			anyAttributeCursor.dispose();
		}
		
		List<TextAnnotation> textAnnotations = collaboration.getTextAnnotations();
		for(TextAnnotation textAnnotation:textAnnotations){
			// Substituting makes the artifact serialise as a textAnnotation element.
			TTextAnnotation tTextAnnotation = (TTextAnnotation)tCollaboration.addNewArtifact().substitute(TextAnnotationDocument.type.getDocumentElementName(), TTextAnnotation.type);
			tTextAnnotation.setId(textAnnotation.getId());
			TText tText = tTextAnnotation.addNewText();
			XmlCursor tTextCursor = tText.newCursor();
			// The cursor moves inside the new text element so that insertChars writes the
			// annotation name as its content.
			tTextCursor.toNextToken();
			tTextCursor.insertChars(textAnnotation.getName());
			tTextCursor.toPrevToken();
			tTextCursor.dispose();
		}
	}

	@Override
	public BaseElement jsonToBPMNIOModel(String nodeType, boolean isPool,
			Process processIOModel, ProcessDefinition defModel,
			JSONObject element, JSONArray elements) {
		// Collaborations are not built from designer JSON; any caller reaching this throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public void jsonToEngineModel(String properties, String nodeType,
			Process processIOModel, ProcessDefinition defModel,
			JSONObject element, JSONArray elements) {
		throw new UnsupportedOperationException();
	}
}
