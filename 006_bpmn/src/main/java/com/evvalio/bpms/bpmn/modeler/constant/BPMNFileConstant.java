/*
 * Gathers the XML names, namespace declarations, file extensions and lock names used when reading
 * and writing BPMN model files. Each namespace string is an XQuery prolog declaration ending in a
 * semicolon and a space, so several can be concatenated in front of one path expression.
 */
package com.evvalio.bpms.bpmn.modeler.constant;

import javax.xml.namespace.QName;

/**
 * AWS的bpmn文件常量
 * 
 *
 */
public class BPMNFileConstant {
	public static final String AWS_NAMESPACE_URI ="http://www.evvalio.com.cn/bpmn";
	public static final String BPMNDI_NAMESPACE_URI = "http://www.omg.org/spec/BPMN/20100524/DI";
	public static final String DI_NAMESPACE_URI = "http://www.omg.org/spec/DD/20100524/DI";
	// 声明XMLSchema标准词汇
	public static final QName TYPE_STRING = new QName("http://www.w3.org/2001/XMLSchema", "string");
	/**
	 * TYPE_STRING and TYPE_NUMBER pair the XML Schema namespace with the local names string and
	 * decimal. XS_TYPES lists exactly these two.
	 */
	public static final QName TYPE_NUMBER = new QName("http://www.w3.org/2001/XMLSchema","decimal");
	// 支持的XMLSchema的所有数据类型集合
	public final static QName[] XS_TYPES = { TYPE_STRING, TYPE_NUMBER };
	/**
	 * NAMESPACE_DECLARE and AWS_NAMESPACE_DECLARE bind the same URI under the prefixes any and
	 * aws. DEFAULT_NAMESPACE_URI also binds any, but to the BPMN model namespace, so a single
	 * query should use only one declaration of any.
	 */
	public static final String NAMESPACE_DECLARE = "declare namespace any='"+AWS_NAMESPACE_URI+"'; ";
	public static final String BPMNDI_NAMESPACE_DECLARE = "declare namespace bpmndi='"+BPMNDI_NAMESPACE_URI+"'; ";
	public static final String DI_NAMESPACE_DECLARE = "declare namespace di='"+DI_NAMESPACE_URI+"'; ";
	public static final String AWS_NAMESPACE_DECLARE = "declare namespace aws='"+AWS_NAMESPACE_URI+"'; ";
	public static final String DEFAULT_NAMESPACE="http://www.omg.org/spec/BPMN/20100524/MODEL";
	public static final String DEFAULT_NAMESPACE_URI = "declare namespace any='"+DEFAULT_NAMESPACE+"'; ";
	
	public static final String BPMN_FILE_EXT_NAME = ".bpmn";
	public static final String IMG_FILE_EXT_NAME = ".png";
	/**
	 * Each suffix replaces the whole extension. For a base name p these give p.bpmn, p.png,
	 * p_small.png, p.draw and p.check.
	 */
	public static final String IMG_SMALL_FILE_EXT_NAME = "_small.png";
	public static final String DRAW_FILE_EXT_NAME = ".draw";
	public static final String CHECKOUT_FILE_EXT_NAME = ".check";
	public static final String BPMN_FILE_LOCK_NAME = "BPMN_FILE_LOCK";
	public static final String BPMN_IMG_LOCK_NAME = "BPMN_IMG_LOCK";
	public static final String BPMN_SMALL_IMG_LOCK_NAME = "BPMN_SMALL_IMG_LOCK";
	
}
