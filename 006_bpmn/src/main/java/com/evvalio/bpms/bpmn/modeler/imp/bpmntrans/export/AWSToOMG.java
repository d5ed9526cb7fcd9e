/*
 * Turns a BPMN XML string into a standalone definitions document with fixed BPMN, DI and Activiti
 * namespace declarations. Only the root's direct process and bpmndi:BPMNDiagram children are kept.
 * Each kept child is pruned recursively: extension elements are removed from processes and
 * di:extension elements from diagrams. The pruned children are then serialized and concatenated
 * inside the new root.
 */
package com.evvalio.bpms.bpmn.modeler.imp.bpmntrans.export;

import java.io.StringReader;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class AWSToOMG {


	
	/**
	 * 处理 process元素 返回处理后的Element
	 */
	public  Element HandleProcess(Element element){
		// Matching is on the exact qualified name, so only unprefixed extensionElements children
		// are removed; every other child is searched recursively at any depth.
		List<Element> elementList = element.elements();
		for(Element e : elementList){
			if("extensionElements".equals(e.getQualifiedName())){
				element.remove(e);
			}else{
				HandleProcess(e) ;
			}
		}
		return element ;
	}
	
	
	/**
	 * 处理  BPMNDiagram元素 返回处理后的元素
	 */
	public   Element HandleBPMNDiagram(Element element){
		List<Element> elementList = element.elements();
		for(Element e : elementList){
			// Matching is on the literal prefix "di:", so an extension element written under
			// another prefix stays in place.
			if("di:extension".equals(e.getQualifiedName())){
				
				element.remove(e);
			}else{
				HandleBPMNDiagram(e) ;
			}
		}
		return element ;
		
	}
	
	
	
	/**
	 * 生成activiti XML 
	 * @param awsXml  要解析的XML
	 * @return  生成的 activiti XML
	 */
	public String generateActivitiXml(String awsXml) throws Exception{
		SAXReader reader = new SAXReader();
		// With this feature set, input containing a DOCTYPE declaration fails to parse instead of
		// being processed.
		reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document document = reader.read(new StringReader(awsXml));  
		Element rootElem = document.getRootElement();
		Attribute rootAttr = null ;
		
		
		List<Element> elementList = rootElem.elements();
		String processStr = "";
		String diagramStr = "" ;
		// All processes are emitted before all diagrams regardless of source order; other root
		// children, such as a collaboration, are not copied into the result.
		for(Element e : elementList){
			
			if("process".equals(e.getQualifiedName())){
				System.out.println("*********处理Process**********");
				e = HandleProcess(e);
				processStr += e.asXML().toString() ;
			}else if("bpmndi:BPMNDiagram".equals(e.getQualifiedName())){
				System.out.println("*********处理BPMNDiagram**********");
				e = HandleBPMNDiagram(e) ;
				diagramStr += e.asXML().toString() ;
			}
			
		}
		
		String definationStr =  
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>  \n" + 
				"<definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\"   \n" + 
				"              xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"   \n" + 
				"              xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"   \n" + 
				"              xmlns:activiti=\"http://activiti.org/bpmn\"   \n" + 
				"              xmlns:bpmndi=\"http://www.omg.org/spec/BPMN/20100524/DI\"   \n" + 
				"              xmlns:omgdc=\"http://www.omg.org/spec/DD/20100524/DC\"   \n" + 
				"              xmlns:omgdi=\"http://www.omg.org/spec/DD/20100524/DI\"   \n" + 
				"              typeLanguage=\"http://www.w3.org/2001/XMLSchema\"   \n" + 
				"              expressionLanguage=\"http://www.w3.org/1999/XPath\"   \n" + 
				"              targetNamespace=\"http://www.activiti.org/test\">" ;
		
		
		return definationStr+ "\n" + processStr+ diagramStr+"\n</definitions>";
	}
	
	
	public static void main(String[] args) throws Exception {
		
		AWSToOMG atoA  =  new AWSToOMG()  ;
		atoA .generateActivitiXml("");
	}
	
}
