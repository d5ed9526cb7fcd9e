/*
 * Holds the fixed type identifiers and Chinese display titles for the elements a BPMN process
 * diagram can contain: the process, events, sequence flows, gateways, tasks, sub-processes,
 * annotations, groups, pools and lanes. Almost every element comes as a pair, with a *_TITLE
 * constant placed right after the identifier it labels, so code that works with an element type
 * can take the matching label from the same class. The BPMN_TYPE_* values name a base element. The
 * AWS_ELEMENT_* values name an event refined by one event definition, and each is built from its
 * base name by the same prefix rule.
 */
package com.evvalio.bpms.bpmn.modeler.constant;

/**
 * AWS元素常量类
 * 
 *
 */
public class BPMNConstant {
	
	/**
	 * 节点：process
	 */
	public static final String BPMN_TYPE_PROCESS = "process";
	/**
	 * This is a display label only. Code that matches element types should compare against the
	 * identifier, because titles are not unique in this class: both pool kinds share one title,
	 * and so do both lane kinds.
	 */
	public static final String BPMN_TYPE_PROCESS_TITLE = "流程";

	/**
	 * 节点：开始事件
	 */
	public static final String BPMN_TYPE_START_EVENT = "startEvent";
	public static final String BPMN_TYPE_START_EVENT_TITLE = "开始事件";
	/**
	 * Each variant identifier is the definition kind in lower case followed by the base type with
	 * its first letter capitalised. For example, message plus startEvent gives messageStartEvent,
	 * and the same rule yields every AWS_ELEMENT_* value in this class.
	 */
	public static final String AWS_ELEMENT_START_EVENT_MESSAGE_EVENT_DEFINITION = "messageStartEvent";
	public static final String AWS_ELEMENT_START_EVENT_MESSAGE_EVENT_DEFINITION_TITLE = "消息开始事件";
	public static final String AWS_ELEMENT_START_EVENT_TIMER_EVENT_DEFINITION = "timerStartEvent";
	public static final String AWS_ELEMENT_START_EVENT_TIMER_EVENT_DEFINITION_TITLE = "时间开始事件";	
	
	public static final String AWS_ELEMENT_START_EVENT_SIGNAL_EVENT_DEFINITION = "signalStartEvent";
	public static final String AWS_ELEMENT_START_EVENT_SIGNAL_EVENT_DEFINITION_TITLE = "信号开始事件";
	
	/**
	 * 节点：顺序流（连线）
	 */
	public static final String BPMN_TYPE_SEQUENCE_FLOW = "linker";
	/**
	 * Sequence flows use the identifier linker rather than a BPMN element name. Their title is the
	 * same string, so no separate Chinese label exists for them.
	 */
	public static final String BPMN_TYPE_SEQUENCE_FLOW_TITLE = "linker";

	/**
	 * 节点：中间事件
	 */
	public static final String BPMN_TYPE_INTERMEDIATE_CATCH_EVENT = "intermediateCatchEvent";
	public static final String BPMN_TYPE_INTERMEDIATE_CATCH_EVENT_TITLE = "捕获中间事件";
	/**
	 * Four catch variants are defined (timer, message, signal and cancel), each formed as a prefix
	 * on intermediateCatchEvent, for example timer plus IntermediateCatchEvent gives
	 * timerIntermediateCatchEvent.
	 */
	public static final String AWS_ELEMENT_INTERMEDIATE_CATCH_EVENT_TIMER_EVENT_DEFINITION = "timerIntermediateCatchEvent";
	public static final String AWS_ELEMENT_INTERMEDIATE_CATCH_EVENT_TIMER_EVENT_DEFINITION_TITLE = "捕获时间事件";
	public static final String AWS_ELEMENT_INTERMEDIATE_CATCH_EVENT_MESSAGE_EVENT_DEFINITION = "messageIntermediateCatchEvent";
	public static final String AWS_ELEMENT_INTERMEDIATE_CATCH_EVENT_MESSAGE_EVENT_DEFINITION_TITLE = "捕获消息事件";
	public static final String AWS_ELEMENT_INTERMEDIATE_CATCH_EVENT_SIGNAL_EVENT_DEFINITION = "signalIntermediateCatchEvent";
	public static final String AWS_ELEMENT_INTERMEDIATE_CATCH_EVENT_SIGNAL_EVENT_DEFINITION_TITLE = "捕获信号事件";
	public static final String AWS_ELEMENT_INTERMEDIATE_CATCH_EVENT_CANCEL_EVENT_DEFINITION = "cancelIntermediateCatchEvent";
	public static final String AWS_ELEMENT_INTERMEDIATE_CATCH_EVENT_CANCEL_EVENT_DEFINITION_TITLE = "捕获取消事件";
	
	/**
	 * The throw base identifier is spelled intermediateThrowingEvent, and its three variants
	 * (message, signal and compensate) carry the same spelling, for example
	 * messageIntermediateThrowingEvent. String comparisons should therefore go through these
	 * constants rather than a typed-in BPMN element name.
	 */
	public static final String BPMN_TYPE_INTERMEDIATE_THROW_EVENT = "intermediateThrowingEvent";
	public static final String BPMN_TYPE_INTERMEDIATE_THROW_EVENT_TITLE = "抛出中间事件";
	public static final String AWS_ELEMENT_INTERMEDIATE_THROW_EVENT_MESSAGE_EVENT_DEFINITION = "messageIntermediateThrowingEvent";
	public static final String AWS_ELEMENT_INTERMEDIATE_THROW_EVENT_MESSAGE_EVENT_DEFINITION_TITLE = "抛出消息事件";
	public static final String AWS_ELEMENT_INTERMEDIATE_THROW_EVENT_SIGNAL_EVENT_DEFINITION = "signalIntermediateThrowingEvent";
	public static final String AWS_ELEMENT_INTERMEDIATE_THROW_EVENT_SIGNAL_EVENT_DEFINITION_TITLE = "抛出信号事件";
	public static final String AWS_ELEMENT_INTERMEDIATE_THROW_EVENT_COMPENSATE_EVENT_DEFINITION = "compensateIntermediateThrowingEvent";
	public static final String AWS_ELEMENT_INTERMEDIATE_THROW_EVENT_COMPENSATE_EVENT_DEFINITION_TITLE = "抛出补偿事件";
	
	
	/**
	 * The boundary base and all six variants end in BoundaryInterrputingEvent exactly as spelled
	 * here. For example, timer plus boundaryInterrputingEvent gives
	 * timerBoundaryInterrputingEvent. Any lookup must use these constants verbatim.
	 */
	public static final String BPMN_TYPE_BOUNDARY_EVENT = "boundaryInterrputingEvent";
	public static final String BPMN_TYPE_BOUNDARY_EVENT_TITLE = "边界事件";
	public static final String AWS_ELEMENT_BOUNDARY_EVENT_CANCEL_EVENT_DEFINITION = "cancelBoundaryInterrputingEvent";
	public static final String AWS_ELEMENT_BOUNDARY_EVENT_CANCEL_EVENT_DEFINITION_TITLE = "边界取消事件";
	public static final String AWS_ELEMENT_BOUNDARY_EVENT_SIGNAL_EVENT_DEFINITION = "signalBoundaryInterrputingEvent";
	public static final String AWS_ELEMENT_BOUNDARY_EVENT_SIGNAL_EVENT_DEFINITION_TITLE = "边界信号事件";
	public static final String AWS_ELEMENT_BOUNDARY_EVENT_COMPENSATE_EVENT_DEFINITION = "compensateBoundaryInterrputingEvent";
	public static final String AWS_ELEMENT_BOUNDARY_EVENT_COMPENSATE_EVENT_DEFINITION_TITLE = "边界补偿事件";
	public static final String AWS_ELEMENT_BOUNDARY_EVENT_ERROR_EVENT_DEFINITION = "errorBoundaryInterrputingEvent";
	public static final String AWS_ELEMENT_BOUNDARY_EVENT_ERROR_EVENT_DEFINITION_TITLE = "边界错误事件";
	public static final String AWS_ELEMENT_BOUNDARY_EVENT_MESSAGE_EVENT_DEFINITION = "messageBoundaryInterrputingEvent";
	public static final String AWS_ELEMENT_BOUNDARY_EVENT_MESSAGE_EVENT_DEFINITION_TITLE = "边界消息事件";
	public static final String AWS_ELEMENT_BOUNDARY_EVENT_TIMER_EVENT_DEFINITION = "timerBoundaryInterrputingEvent";
	public static final String AWS_ELEMENT_BOUNDARY_EVENT_TIMER_EVENT_DEFINITION_TITLE = "边界时间事件";
	

	/**
	 * End events have six variants, and terminate is the one definition kind that no other event
	 * group in this class defines.
	 */
	public static final String BPMN_TYPE_END_EVENT = "endEvent";
	public static final String BPMN_TYPE_END_EVENT_TITLE = "结束事件";
	public static final String AWS_ELEMENT_END_EVENT_TERMINATE_EVENT_DEFINITION = "terminateEndEvent";
	public static final String AWS_ELEMENT_END_EVENT_TERMINATE_EVENT_DEFINITION_TITLE = "终止事件";		
	public static final String AWS_ELEMENT_END_EVENT_MESSAGE_EVENT_DEFINITION = "messageEndEvent";
	public static final String AWS_ELEMENT_END_EVENT_MESSAGE_EVENT_DEFINITION_TITLE = "消息结束事件";
	public static final String AWS_ELEMENT_END_EVENT_SIGNAL_EVENT_DEFINITION = "signalEndEvent";
	public static final String AWS_ELEMENT_END_EVENT_SIGNAL_EVENT_DEFINITION_TITLE = "信号结束事件";
	public static final String AWS_ELEMENT_END_EVENT_ERROR_EVENT_DEFINITION = "errorEndEvent";
	public static final String AWS_ELEMENT_END_EVENT_ERROR_EVENT_DEFINITION_TITLE = "错误结束事件";
	public static final String AWS_ELEMENT_END_EVENT_CANCEL_EVENT_DEFINITION = "cancelEndEvent";
	public static final String AWS_ELEMENT_END_EVENT_CANCEL_EVENT_DEFINITION_TITLE = "结束取消事件";
	public static final String AWS_ELEMENT_END_EVENT_COMPENSATE_EVENT_DEFINITION = "compensateEndEvent";
	public static final String AWS_ELEMENT_END_EVENT_COMPENSATE_EVENT_DEFINITION_TITLE = "结束补偿事件";
	
	/**
	 * 节点：网关
	 */
	public static final String BPMN_TYPE_GATEWAY = "gateway";
	public static final String BPMN_TYPE_GATEWAY_TITLE = "网关";
	/**
	 * Specific gateways use gateway as their generic base and follow the same prefix pattern
	 * (parallel plus Gateway gives parallelGateway). eventBasedGateway is the one whose prefix is
	 * itself camel-cased.
	 */
	public static final String BPMN_TYPE_PARALLEL_GATEWAY = "parallelGateway";
	public static final String BPMN_TYPE_PARALLEL_GATEWAY_TITLE = "并行网关";
	public static final String BPMN_TYPE_INCLUSIVE_GATEWAY = "inclusiveGateway";
	public static final String BPMN_TYPE_INCLUSIVE_GATEWAY_TITLE = "包容网关";
	public static final String BPMN_TYPE_EXCLUSIVE_GATEWAY = "exclusiveGateway";
	public static final String BPMN_TYPE_EXCLUSIVE_GATEWAY_TITLE = "排他网关";
	public static final String BPMN_TYPE_COMPLEX_GATEWAY = "complexGateway";
	public static final String BPMN_TYPE_COMPLEX_GATEWAY_TITLE = "复杂网关";
	public static final String BPMN_TYPE_EVENTBASED_GATEWAY = "eventBasedGateway";
	public static final String BPMN_TYPE_EVENTBASED_GATEWAY_TITLE = "事件网关";
	
	//任务
	public static final String BPMN_TYPE_TASK = "task";
	public static final String BPMN_TYPE_TASK_TITLE = "任务";
	/**
	 * Task kinds extend the generic task identifier in the same way, giving userTask, serviceTask
	 * and so on. callActivityCallingProcess is the entry in this group that does not end in Task.
	 */
	public static final String BPMN_TYPE_USER_TASK = "userTask";//人工任务
	public static final String BPMN_TYPE_USER_TASK_TITLE = "人工任务";
	public static final String BPMN_TYPE_SERVICE_TASK = "serviceTask";//服务任务
	public static final String BPMN_TYPE_SERVICE_TASK_TITLE = "服务任务";
	public static final String BPMN_TYPE_SCRIPT_TASK = "scriptTask";//脚本任务
	public static final String BPMN_TYPE_SCRIPT_TASK_TITLE = "脚本任务";
	public static final String BPMN_TYPE_MANUAL_TASK = "manualTask";//手工任务
	public static final String BPMN_TYPE_MANUAL_TASK_TITLE = "手工任务";
	public static final String BPMN_TYPE_BUSINESSRULE_TASK = "businessRuleTask";//业务规则任务
	public static final String BPMN_TYPE_BUSINESSRULE_TASK_TITLE = "业务规则任务";
	public static final String BPMN_TYPE_SEND_TASK = "sendTask";//发送任务
	public static final String BPMN_TYPE_SEND_TASK_TITLE = "发送任务";
	public static final String BPMN_TYPE_RECEIVE_TASK = "receiveTask";//接收任务
	public static final String BPMN_TYPE_RECEIVE_TASK_TITLE = "接收任务";
	public static final String BPMN_TYPE_CALL_ACTIVITY_CALLING_PROCESS = "callActivityCallingProcess";//调用子流程
	public static final String BPMN_TYPE_CALL_ACTIVITY_CALLING_PROCESS_TITLE = "调用子流程";
	public static final String  BPMN_TYPE_SUB_PROCESS = "subProcess";//子流程
	public static final String  BPMN_TYPE_SUB_PROCESS_TITLE = "子流程";
	/**
	 * The transaction identifier is labelled 事务块 (transaction block), while its trailing comment
	 * calls it a transaction sub-process. Both names refer to this one identifier.
	 */
	public static final String BPMN_TYPE_TRANSACTION= "transaction";// 事务子流程
	public static final String BPMN_TYPE_TRANSACTION_TITLE= "事务块";
	
	/**
	 * The association identifier has no *_TITLE partner. The title below it belongs to
	 * textAnnotation, even though it sits after the association line.
	 */
	public static final String BPMN_TYPE_TEXT_ANNOTATION = "textAnnotation";//文本注解
	public static final String BPMN_TYPE_ASSOCIATION = "association";//关联连线
	public static final String BPMN_TYPE_TEXT_ANNOTATION_TITLE = "注释";
	public static final String BPMN_TYPE_GROUP = "group"; //组
	public static final String BPMN_TYPE_GROUP_TITLE = "组";
	/**
	 * Pools and lanes come in horizontal and vertical forms with distinct identifiers but
	 * identical titles. The orientation can therefore be recovered only from the identifier, never
	 * from the label.
	 */
	public static final String BPMN_TYPE_POOL = "horizontalPool";//泳池
	public static final String BPMN_TYPE_POOL_TITLE = "泳池";
	public static final String BPMN_TYPE_VERTICAL_POOL = "verticalPool";//纵向泳池
	public static final String BPMN_TYPE_VERTICAL_POOL_TITLE = "泳池";
	public static final String BPMN_TYPE_LANE = "horizontalLane";//泳道
	public static final String BPMN_TYPE_LANE_TITLE = "泳道";
	public static final String BPMN_TYPE_VERTICAL_LANE = "verticalLane";//纵向泳道
	public static final String BPMN_TYPE_VERTICAL_LANE_TITLE = "泳道";

	
}
