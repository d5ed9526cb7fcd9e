/*
 * Converts BPMN textAnnotation artifacts between the designer JSON, the TextAnnotation modeler
 * object and BPMN XML. The annotation's visible text lives in the modeler object's name: import
 * reads it from the text child element, and export writes it back as that element's character
 * content. Only id and text go to XML; properties, parent and links read from JSON stay on the
 * modeler object. No engine model is built, since jsonToEngineModel has an empty body and
 * xmlToEngineModel never touches processDefModel.
 */
package com.evvalio.bpms.bpmn.modeler.io.handler;

import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.modeler.io.helper.JsonToBpmnUtil;
import com.evvalio.bpms.bpmn.modeler.model.BaseElement;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.evvalio.bpms.bpmn.modeler.model.Process;
import com.evvalio.bpms.bpmn.modeler.model.artifact.TextAnnotation;
import com.evvalio.bpms.util.UtilJson;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.List;

import org.apache.xmlbeans.XmlCursor;
import org.omg.spec.bpmn.x20100524.model.TBaseElement;
import org.omg.spec.bpmn.x20100524.model.TDefinitions;
import org.omg.spec.bpmn.x20100524.model.TProcess;
import org.omg.spec.bpmn.x20100524.model.TText;
import org.omg.spec.bpmn.x20100524.model.TTextAnnotation;
import org.omg.spec.bpmn.x20100524.model.TextAnnotationDocument;

public class TextAnnotationHandler extends HandlerSupport
{

	@Override
	public boolean isElementHandler(TBaseElement baseElement)
	{
		return baseElement.schemaType().equals(TTextAnnotation.type);
	}

	@Override
	public void xmlToEngineModel(Definitions definitions, Process process, ProcessDefinition processDefModel, TDefinitions tDefinitions, TBaseElement tBaseElement, String operateType)
	{
		TTextAnnotation tTextAnnotation = (TTextAnnotation) tBaseElement;
		TextAnnotation textAnnotation = new TextAnnotation();
		textAnnotation.setId(tTextAnnotation.getId());
		// A missing text child leaves the annotation's name unset.
		TText tText = tTextAnnotation.getText();
		XmlCursor selectionCursor;
		if (tText != null)
		{
			selectionCursor = tText.newCursor();
			// Selecting $this puts the cursor on the text element itself, so getTextValue returns
			// all its character content, including text inside nested elements.
			selectionCursor.selectPath("declare namespace any='http://www.omg.org/spec/BPMN/20100524/MODEL'; $this");
			selectionCursor.toNextSelection();
			textAnnotation.setName(selectionCursor.getTextValue());
		}
		process.addTextAnnotation(textAnnotation);
	}

	@Override
	public BaseElement jsonToBPMNIOModel( String nodeType, boolean isPool,
			Process process, ProcessDefinition processDefinition, JSONObject element,
			JSONArray elements) {
		String id = UtilJson.optString(element, "id");
		// The designer's text field becomes the annotation's name, which export writes as the text
		// element's content.
		String name = UtilJson.optString(element, "text");
		JSONArray outLinkers = JsonToBpmnUtil.getOutLinkersJSONOArray(elements, element);
		JSONArray inLinkers = JsonToBpmnUtil.getInLinkersJSONOArray(elements, element);
		JSONArray businessProperties = element.getJSONArray("dataAttributes");
		
		TextAnnotation textAnnotation = new TextAnnotation();
		textAnnotation.setId(id);
		textAnnotation.setName(name);
		// dataAttributes is kept as its JSON text, and parent is recorded only for elements inside
		// a pool.
		textAnnotation.setProperties(businessProperties.toString());
		if(isPool) {
			textAnnotation.setParent(UtilJson.optString(element, "parent"));
		}
		textAnnotation.setInComming(inLinkers.toJavaList(String.class));
		textAnnotation.setOutGoing(outLinkers.toJavaList(String.class));
		process.addTextAnnotation(textAnnotation);
		return textAnnotation;
	}

	@Override
	public void jsonToEngineModel( String properties, String nodeType,
			Process bpmnModelProcess, ProcessDefinition processDefinition,
			JSONObject element, JSONArray elements) {

	}

	@Override
	public void bpmnIOModelToXML( Definitions definitions,
			TDefinitions tDefinitions, Process modelProcess,
			TProcess tProcess, BaseElement baseElement, File bpmn, String processDefId)
			throws Exception {
		TTextAnnotation tTextAnnotation;
		TText tText;
		XmlCursor tTextCursor;
		List<TextAnnotation> textAnnotations = modelProcess.getTextAnnotations();
		for(TextAnnotation textAnnotation:textAnnotations) {
			  // substitute replaces the generic artifact tag with a textAnnotation element of type
			  // TTextAnnotation.
			  tTextAnnotation = (TTextAnnotation)tProcess.addNewArtifact().substitute(TextAnnotationDocument.type.getDocumentElementName(), TTextAnnotation.type);
			  tTextAnnotation.setId(textAnnotation.getId());
			  tText = tTextAnnotation.addNewText();
			  tTextCursor = tText.newCursor();
			  // The new cursor sits on the START token of the empty text element, and toNextToken
			  // moves it to the END token. insertChars therefore places the name as the element's
			  // only content.
			  tTextCursor.toNextToken();
			  tTextCursor.insertChars(textAnnotation.getName());
			  tTextCursor.toPrevToken();
			  tTextCursor.dispose();
			}

	}

}
