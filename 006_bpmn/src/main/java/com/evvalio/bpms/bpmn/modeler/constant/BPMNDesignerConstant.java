/*
 * Collects the string constants the process designer shares: the properties key, the AWS_ name
 * prefix, two fixed group identifiers, the new, newversion, restoreversion and edit operation
 * types, an order-index key and the checkout states. The default page style is a JSON string
 * describing a 1600 by 2500 canvas with 60 padding and a visible grid of size 15, with the
 * background colour given as a comma-separated string.
 */
package com.evvalio.bpms.bpmn.modeler.constant;

/**
 * AWS设计器常量类
 * 
 *
 */
public class BPMNDesignerConstant {
	public static final String BPMN_DESIGNER_AWS_PROPERTIES = "AWSProperties";
	public static final String BPMN_NANE_PREFIX = "AWS_";
	public static final String BPMN_GROUP_CATEGORY_ID = "obj_b4457c9bb3534ae887200ffc1867fcbf";
	public static final String BPMN_GROUP_CATEGORY_VALUE_ID = "obj_9eff6c8ca2d54137b6c5aebcf436282b";
	public static final String BPMN_DESIGNER_BPMNNANE_KEY = "bpmnName";
	//操作类型相关常量
	public static final String BPMN_DESIGNER_OPERATE_TYPE_NEW = "new";//新建流程定义
	public static final String BPMN_DESIGNER_OPERATE_TYPE_NEWVERSION = "newversion";//更新流程定义新版本
	public static final String BPMN_DESIGNER_OPERATE_TYPE_RESTOREVERSION = "restoreversion";//恢复流程定义版本
	public static final String BPMN_DESIGNER_OPERATE_TYPE_EDIT = "edit";//业务编辑流程
	//流程设计器的规范名称属性
	public static final String BPMN_DESIGNER_NANE_KEY = "name";
	//标准默认样式
	public static final String BPMN_DESIGNER_PAGESTYLE = "{\"height\":2500,\"width\":1600,\"padding\":60,\"showGrid\":true,\"gridSize\":15,\"backgroundColor\":\"255,255,255\"}";
	public static final String BPMN_DESIGNER_ORDERINDEX = "orderIndex";//顺序排序标识
	
	/**
	 * IDLE and CHECKOUT are the only two checkout states defined here.
	 */
	public static final String BPMN_DESIGNER_CHECKOUT_IDLE= "IDLE";
	public static final String BPMN_DESIGNER_CHECKOUT_CHECKOUTING= "CHECKOUT";
	
}
