/*
 * Defines the string codes for BPMN model checks and service failures, and fills two lookup tables
 * keyed by those codes: one maps a code to its message text, the other to a suggested remedy.
 * Apart from the first three short codes, each value is "ERROR" followed by four digits. A static
 * initializer fills both maps once, when the class is initialized; there are no methods, so
 * callers read the constants and call get on the maps. A code that was never put in a map yields
 * null from that map, and several declared codes are absent from one or both.
 */
package com.evvalio.bpms.bpmn.modeler.constant;

import java.util.HashMap;

/**
 * Holds only static state. Instances carry nothing, and no constructor is declared, so the
 * compiler supplies the default public one.
 */
public class BPMNErrorConstant {
	/**
	 * These three values are not keys in either map, so looking them up in BPMNErrorList or
	 * BPMNErrorSuggestionList returns null.
	 */
	public static final String NO_INCOMINGANDGOING = "1";
	public static final String NO_INCOMING = "2";
	public static final String NO_OUTGOING = "3";

	// 服务相关错误定义
	// 服务器连接失败或者已经关闭
	public static final String AWS_ERROR_SHUTDOWN = "ERROR0000";
	// 会话超时
	public static final String AWS_ERROR_SESSION_TIMEOUT = "ERROR0010";

	/**
	 * The two file codes have messages meaning "process definition file does not exist" and "error
	 * creating process definition file", and each has an empty suggestion.
	 */
	public static final String BPMN_ERROR_BPMNFILE_NOT_EXIST = "ERROR0020";
	public static final String BPMN_ERROR_BPMNFILE_CREATE_ERROR = "ERROR0030";

	// 画布相关错误定义
	public static final String BPMN_ERROR_LEVEL2_START_EVENT_NUM_ERROR = "ERROR0040";
	/**
	 * Sequence-flow codes: ERROR0050 means the canvas needs at least one line, ERROR0060 a line
	 * lacks a target node, ERROR0070 a line lacks a source node, and ERROR0080 a line lacks both.
	 */
	public static final String BPMN_ERROR_LEVEL2_SEQUENCEFLOW_NUM_ERROR = "ERROR0050";
	public static final String BPMN_ERROR_LEVEL2_SEQUENCEFLOW_NO_TARGET_ERROR = "ERROR0060";
	public static final String BPMN_ERROR_LEVEL2_SEQUENCEFLOW_NO_SOURCE_ERROR = "ERROR0070";
	public static final String BPMN_ERROR_LEVEL2_SEQUENCEFLOW_NO_SOURCE_AND_TARGET_ERROR = "ERROR0080";
	/**
	 * ERROR0090 is a line whose source and target are the same node (a self-loop). ERROR0091 is
	 * two separate lines sharing the same source and target pair, so a check can raise either
	 * independently.
	 */
	public static final String BPMN_ERROR_LEVEL2_SEQUENCEFLOW_SOURCE_EQUALS_TARGET_ERROR = "ERROR0090";
	public static final String BPMN_ERROR_LEVEL2_SEQUENCEFLOW_SAME_SOURCE_AND_TARGET_ERROR = "ERROR0091";
	/**
	 * Start and end event rules, from the stored messages: a start event may have no incoming line
	 * and exactly one outgoing line, at least one end event is needed, and an end event has no
	 * outgoing line and must have one incoming line.
	 */
	public static final String BPMN_ERROR_LEVEL2_START_EVENT_INCOMMING_ERROR = "ERROR0100";
	public static final String BPMN_ERROR_LEVEL2_START_EVENT_OUTGOING_NUM_ERROR = "ERROR0110";
	public static final String BPMN_ERROR_LEVEL2_END_EVENT_NUM_ERROR = "ERROR0120";
	public static final String BPMN_ERROR_LEVEL2_END_EVENT_OUTGOING_ERROR = "ERROR0130";
	public static final String BPMN_ERROR_LEVEL2_END_EVENT_INCOMMING_NUM_ERROR = "ERROR0140";
	/**
	 * Boundary events may have no incoming line and exactly one outgoing line. ERROR0161 is the
	 * "must be attached to a node" case, and its message is stored in two parts.
	 */
	public static final String BPMN_ERROR_LEVEL2_BOUNDARY_EVENT_INCOMMING_NUM_ERROR = "ERROR0150";
	public static final String BPMN_ERROR_LEVEL2_BOUNDARY_EVENT_OUTGOING_NUM_ERROR = "ERROR0160";
	public static final String BPMN_ERROR_LEVEL2_BOUNDARY_EVENT_DEPENDON_ERROR = "ERROR0161";
	/**
	 * The user, service, script and manual task codes (ERROR0170 to ERROR0280) are never put in
	 * either map, so a lookup for any of them returns null. The generic task codes ERROR0500 to
	 * ERROR0520 do have entries.
	 */
	public static final String BPMN_ERROR_LEVEL2_USERTASK_NO_INCOMMING_AND_OUTGOING_ERROR = "ERROR0170";
	public static final String BPMN_ERROR_LEVEL2_USERTASK_NO_INCOMMING_ERROR = "ERROR0180";
	public static final String BPMN_ERROR_LEVEL2_USERTASK_NO_OUTGOING_ERROR = "ERROR0190";
	public static final String BPMN_ERROR_LEVEL2_SERVICETASK_NO_INCOMMING_AND_OUTGOING_ERROR = "ERROR0200";
	public static final String BPMN_ERROR_LEVEL2_SERVICETASK_NO_INCOMMING_ERROR = "ERROR0210";
	public static final String BPMN_ERROR_LEVEL2_SERVICETASK_NO_OUTGOING_ERROR = "ERROR0220";
	public static final String BPMN_ERROR_LEVEL2_SCRIPTTASK_NO_INCOMMING_AND_OUTGOING_ERROR = "ERROR0230";
	public static final String BPMN_ERROR_LEVEL2_SCRIPTTASK_NO_INCOMMING_ERROR = "ERROR0240";
	public static final String BPMN_ERROR_LEVEL2_SCRIPTTASK_NO_OUTGOING_ERROR = "ERROR0250";
	public static final String BPMN_ERROR_LEVEL2_MANUALTASK_NO_INCOMMING_AND_OUTGOING_ERROR = "ERROR0260";
	public static final String BPMN_ERROR_LEVEL2_MANUALTASK_NO_INCOMMING_ERROR = "ERROR0270";
	public static final String BPMN_ERROR_LEVEL2_MANUALTASK_NO_OUTGOING_ERROR = "ERROR0280";
	/**
	 * From here each node type gets three codes: both incoming and outgoing lines missing, only
	 * incoming missing, and only outgoing missing. A check that finds both missing would use the
	 * first code rather than the other two.
	 */
	public static final String BPMN_ERROR_LEVEL2_EXCLUSIVEGATEWAY_NO_INCOMMING_AND_OUTGOING_ERROR = "ERROR0290";
	public static final String BPMN_ERROR_LEVEL2_EXCLUSIVEGATEWAY_NO_INCOMMING_ERROR = "ERROR0300";
	public static final String BPMN_ERROR_LEVEL2_EXCLUSIVEGATEWAY_NO_OUTGOING_ERROR = "ERROR0310";
	public static final String BPMN_ERROR_LEVEL2_INCLUSIVEGATEWAY_NO_INCOMMING_AND_OUTGOING_ERROR = "ERROR0320";
	public static final String BPMN_ERROR_LEVEL2_INCLUSIVEGATEWAY_NO_INCOMMING_ERROR = "ERROR0330";
	public static final String BPMN_ERROR_LEVEL2_INCLUSIVEGATEWAY_NO_OUTGOING_ERROR = "ERROR0340";
	public static final String BPMN_ERROR_LEVEL2_PARALLELGATEWAY_NO_INCOMMING_AND_OUTGOING_ERROR = "ERROR0350";
	public static final String BPMN_ERROR_LEVEL2_PARALLELGATEWAY_NO_INCOMMING_ERROR = "ERROR0360";
	public static final String BPMN_ERROR_LEVEL2_PARALLELGATEWAY_NO_OUTGOING_ERROR = "ERROR0370";
	public static final String BPMN_ERROR_LEVEL2_CALLACTIVITY_NO_INCOMMING_AND_OUTGOING_ERROR = "ERROR0380";
	public static final String BPMN_ERROR_LEVEL2_CALLACTIVITY_NO_INCOMMING_ERROR = "ERROR0390";
	public static final String BPMN_ERROR_LEVEL2_CALLACTIVITY_NO_OUTGOING_ERROR = "ERROR0400";
	public static final String BPMN_ERROR_LEVEL2_TEXTANNOTATION_NO_INCOMMING_AND_OUTGOING_ERROR = "ERROR0410";
	public static final String BPMN_ERROR_LEVEL2_TEXTANNOTATION_NO_INCOMMING_ERROR = "ERROR0420";
	public static final String BPMN_ERROR_LEVEL2_TEXTANNOTATION_NO_OUTGOING_ERROR = "ERROR0430";
	public static final String BPMN_ERROR_LEVEL2_INTERMEDIATETHROWEVENT_NO_INCOMMING_AND_OUTGOING_ERROR = "ERROR0440";
	public static final String BPMN_ERROR_LEVEL2_INTERMEDIATETHROWEVENT_NO_INCOMMING_ERROR = "ERROR0450";
	public static final String BPMN_ERROR_LEVEL2_INTERMEDIATETHROWEVENT_NO_OUTGOING_ERROR = "ERROR0460";
	public static final String BPMN_ERROR_LEVEL2_INTERMEDIATECATCHEVENT_NO_INCOMMING_AND_OUTGOING_ERROR = "ERROR0470";
	public static final String BPMN_ERROR_LEVEL2_INTERMEDIATECATCHEVENT_NO_INCOMMING_ERROR = "ERROR0480";
	public static final String BPMN_ERROR_LEVEL2_INTERMEDIATECATCHEVENT_NO_OUTGOING_ERROR = "ERROR0490";
	public static final String BPMN_ERROR_LEVEL2_TASK_NO_INCOMMING_AND_OUTGOING_ERROR = "ERROR0500";
	public static final String BPMN_ERROR_LEVEL2_TASK_NO_INCOMMING_ERROR = "ERROR0510";
	public static final String BPMN_ERROR_LEVEL2_TASK_NO_OUTGOING_ERROR = "ERROR0520";
	/**
	 * ERROR0521 has a one-part message: a node that supports an invisible gateway (activity task
	 * or catch intermediate event types) must have exactly one incoming line. It has no suggestion
	 * entry.
	 */
	public static final String BPMN_ERROR_LEVEL2_INVISIBLE_GATEWAY_INCOMMING_NUM_ERROR = "ERROR0521";
	/**
	 * These LEVEL3 messages describe settings that point at something since removed from the
	 * process: a duplicated node sequence number, a node marked non-cancellable that was deleted,
	 * a free-jump target that was deleted, or an audit menu used in a line expression that was
	 * deleted.
	 */
	public static final String BPMN_ERROR_LEVEL3_ACTIVITY_NO_REPEATIVE_ERROR = "ERROR0530";
	public static final String BPMN_ERROR_LEVEL3_CANCELPROCESSEXCLUSIVEACTIVITIES_ERROR = "ERROR0540";
	public static final String BPMN_ERROR_LEVEL3_DYNAMICJUMPNUM_ERROR = "ERROR0550";
	public static final String BPMN_ERROR_LEVEL3_SEQUENCEFLOW_AUDITMENU_DEPEND_SOURCE_ERROR = "ERROR0560";
	public static final String BPMN_ERROR_LEVEL3_SEQUENCEFLOW_BODATA_DEPEND_SOURCE_ERROR = "ERROR0561";
	public static final String BPMN_ERROR_LEVEL3_SEQUENCEFLOW_PROCESSVAR_DEPEND_SOURCE_ERROR = "ERROR0562";
	public static final String BPMN_ERROR_LEVEL3_USERTASK_NOTIFYPOLICYS_ERROR = "ERROR0570";
	/**
	 * The message reads "the gateway's default line is not set or does not exist".
	 */
	public static final String BPMN_ERROR_LEVEL3_GATEWAY_DEFAULT_SEQUENCEFLOW_NOTFOUND = "ERROR0580";

	/**
	 * Required-property codes for signal, message, error and timer events and for call activities.
	 * REQUIRED_PROP_NULL_ERROR concerns error events, not a generic failure.
	 */
	public static final String BPMN_ERROR_LEVEL3_REQUIRED_PROP_NULL_SIGNAL = "ERROR0710";
	public static final String BPMN_ERROR_LEVEL3_REQUIRED_PROP_NULL_MESSAGE = "ERROR0720";
	public static final String BPMN_ERROR_LEVEL3_REQUIRED_PROP_NULL_ERROR = "ERROR0730";
	public static final String BPMN_ERROR_LEVEL3_REQUIRED_PROP_NULL_TIMER = "ERROR0740";
	public static final String BPMN_ERROR_LEVEL3_REQUIRED_PROP_NULL_CALLACTIVITY = "ERROR0750";

	/**
	 * Codes are strings, so they compare by characters, not declaration order. "ERROR0581" sorts
	 * after "ERROR0580" and before "ERROR0590", even though it is declared after ERROR0750.
	 */
	public static final String BPMN_ERROR_LEVEL2_EVENTBASEDGATEWAY_NO_INCOMMING_AND_OUTGOING_ERROR = "ERROR0581";
	public static final String BPMN_ERROR_LEVEL2_EVENTBASEDGATEWAY_NO_INCOMMING_ERROR = "ERROR0590";
	public static final String BPMN_ERROR_LEVEL2_EVENTBASEDGATEWAY_NO_OUTGOING_ERROR = "ERROR0591";
	/**
	 * ERROR0592 covers an event-based gateway whose outgoing line does not end at a catch
	 * intermediate event.
	 */
	public static final String BPMN_ERROR_LEVEL2_EVENTBASEDGATEWAY_OUTGOING_ISNOT_ICE_ERROR = "ERROR0592";

	/**
	 * ERROR0600 is an empty canvas, ERROR0610 a pool on the canvas that holds no shapes, ERROR0620
	 * more than one pool, and ERROR0621 a pool with no matching lane.
	 */
	public static final String BPMN_ERROR_LEVEL2_DIAGRAM_NO_ELEMENT = "ERROR0600";
	public static final String BPMN_ERROR_LEVEL2_DIAGRAM_NO_ELEMENT2 = "ERROR0610";
	public static final String BPMN_ERROR_LEVEL2_MULTI_PROCESS = "ERROR0620";
	public static final String BPMN_ERROR_LEVEL2_LANESET_NUM_ERROR = "ERROR0621";
	/**
	 * The message reads "process definition file format is invalid". There is no suggestion entry,
	 * so a suggestion lookup returns null.
	 */
	public static final String BPMN_ERROR_BPMNFILE_NOT_VALIDATE = "ERROR0700";

	public static final String BPMN_ERROR_LEVEL2_COMPLEXGATEWAY_NO_INCOMMING_AND_OUTGOING_ERROR = "ERROR0630";
	public static final String BPMN_ERROR_LEVEL2_COMPLEXGATEWAY_NO_INCOMMING_ERROR = "ERROR0640";
	public static final String BPMN_ERROR_LEVEL2_COMPLEXGATEWAY_NO_OUTGOING_ERROR = "ERROR0650";

	public static final String BPMN_ERROR_LEVEL2_TRANSACTION_NO_INCOMMING_AND_OUTGOING_ERROR = "ERROR0660";
	public static final String BPMN_ERROR_LEVEL2_TRANSACTION_NO_INCOMMING_ERROR = "ERROR0670";
	public static final String BPMN_ERROR_LEVEL2_TRANSACTION_NO_OUTGOING_ERROR = "ERROR0680";

	/**
	 * ERROR0690 is for timer event parameters that are missing or incomplete. ERROR0740 separately
	 * covers timer event property data that is empty.
	 */
	public static final String BPMN_ERROR_LEVEL2_TIMER_EVENT_DEF_NO_SETTING = "ERROR0690";

	/**
	 * The message says an error code must be a valid XML NCName. Under that standard a name cannot
	 * contain a colon or start with a digit, so "1001" fails while "E1001" passes.
	 */
	public static final String BPMN_ERROR_LEVEL2_ERROR_REF_NCNAME_INVALID = "ERROR0701";

	/**
	 * These four remedy texts ask for a predecessor and successor node, only a predecessor, only a
	 * successor, or an end node. The map below stores its own literals rather than these
	 * constants.
	 */
	public static final String BPMN_ERROR_SEQUENCEFLOW_NO_SOURCE_AND_TARGET_ERROR_SUGGESTION = "建议添加一个前驱和后继节点";
	public static final String BPMN_ERROR_SEQUENCEFLOW_NO_SOURCE_ERROR_SUGGESTION = "建议添加一个前驱节点";
	public static final String BPMN_ERROR_SEQUENCEFLOW_NO_TARGET_ERROR_SUGGESTION = "建议添加一个后继节点";
	public static final String BPMN_ERROR_END_EVENT_NUM_SUGGESTION = "建议添加一个结束节点";

	/**
	 * Maps a code to a message split into one or two parts. In every entry below, a two-element
	 * array holds a node-type label followed by the rest of the sentence, and a one-element array
	 * holds the whole text. Readers must check the length before indexing [1]. HashMap iteration
	 * order is unrelated to insertion order.
	 */
	public static HashMap<String, String[]> BPMNErrorList = new HashMap<String, String[]>();
	/**
	 * Maps a code to remedy text. An empty string means the code is known but has no advice, and
	 * null means the code was never added. The two cases differ if a caller tests for null rather
	 * than emptiness.
	 */
	public static HashMap<String, String> BPMNErrorSuggestionList = new HashMap<String, String>();
	static {
		// Runs once during class initialization. Reading one of the String constants above does
		// not trigger it, because compile-time constants are inlined, but the first access to
		// either map does. A later put with an existing key replaces the earlier value.
		BPMNErrorList.put(AWS_ERROR_SHUTDOWN, new String[] { "服务器连接失败或已经关闭" });
		BPMNErrorList.put(AWS_ERROR_SESSION_TIMEOUT, new String[] { "会话超时" });
		BPMNErrorList.put(BPMN_ERROR_BPMNFILE_NOT_EXIST, new String[] { "流程定义文件不存在" });
		BPMNErrorList.put(BPMN_ERROR_BPMNFILE_CREATE_ERROR, new String[] { "创建流程定义文件错误" });
		BPMNErrorList.put(BPMN_ERROR_BPMNFILE_NOT_VALIDATE, new String[] { "流程定义文件格式非法" });

		// Whole-diagram checks come first: an empty canvas, an empty pool, several pools, a
		// missing lane, and a missing start event or line.
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_DIAGRAM_NO_ELEMENT, new String[] { "画布中还没有图形" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_DIAGRAM_NO_ELEMENT2, new String[] { "画布的泳池中还没有图形" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_MULTI_PROCESS, new String[] { "画布中出现多个泳池" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_LANESET_NUM_ERROR, new String[] { "画布存在泳池但是不存在对应的泳道" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_START_EVENT_NUM_ERROR, new String[] { "开始事件个数至少有一个" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_SEQUENCEFLOW_NUM_ERROR, new String[] { "画布中至少有一条线" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_SEQUENCEFLOW_NO_TARGET_ERROR, new String[] { "线没有目标节点" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_SEQUENCEFLOW_NO_SOURCE_ERROR, new String[] { "线没有源节点" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_SEQUENCEFLOW_NO_SOURCE_AND_TARGET_ERROR, new String[] { "线没有目标和源节点" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_SEQUENCEFLOW_SOURCE_EQUALS_TARGET_ERROR, new String[] { "不允许自连接" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_SEQUENCEFLOW_SAME_SOURCE_AND_TARGET_ERROR, new String[] { "不允许出现相同源和目标的连线" });

		// Event-shape messages: a start event with no incoming line and a single outgoing line,
		// end event rules, and boundary event line counts.
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_START_EVENT_INCOMMING_ERROR, new String[] { "开始事件不可以有进入线" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_START_EVENT_OUTGOING_NUM_ERROR, new String[] { "开始事件有且仅有一条出线" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_END_EVENT_NUM_ERROR, new String[] { "结束事件个数至少有一个" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_END_EVENT_OUTGOING_ERROR, new String[] { "结束事件不可以有出线" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_END_EVENT_INCOMMING_NUM_ERROR, new String[] { "结束事件必须有一条进线" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_BOUNDARY_EVENT_INCOMMING_NUM_ERROR, new String[] { "边界事件不能有进线" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_BOUNDARY_EVENT_OUTGOING_NUM_ERROR, new String[] { "边界事件出线有且只有一根" });
		// The call-activity required-property message ("call subprocess properties are
		// incomplete") is placed among the event entries. In a HashMap, placement affects nothing.
		BPMNErrorList.put(BPMN_ERROR_LEVEL3_REQUIRED_PROP_NULL_CALLACTIVITY, new String[] { "调用子流程属性设置不完整" });
		// Two-part example: the parts are "boundary event" and "must be attached to a node", and
		// joined directly they read as one sentence.
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_BOUNDARY_EVENT_DEPENDON_ERROR, new String[] { "边界事件", "必须依附在一个节点上" });

		// The generic task messages are single strings that name the node type "activity node"
		// themselves, unlike the gateway messages that follow.
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_TASK_NO_INCOMMING_AND_OUTGOING_ERROR, new String[] { "活动节点必须有一条入线和一条出线" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_TASK_NO_INCOMMING_ERROR, new String[] { "活动节点必须有一条入线" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_TASK_NO_OUTGOING_ERROR, new String[] { "活动节点必须有一条出线" });

		// For each gateway type the first element is the type label, for example "exclusive
		// gateway", and the second is the shared sentence about the required incoming or outgoing
		// line.
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_EXCLUSIVEGATEWAY_NO_INCOMMING_AND_OUTGOING_ERROR, new String[] { "排他网关", "节点必须有一条入线和一条出线" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_EXCLUSIVEGATEWAY_NO_INCOMMING_ERROR, new String[] { "排他网关", "节点必须有一条入线" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_EXCLUSIVEGATEWAY_NO_OUTGOING_ERROR, new String[] { "排他网关", "节点必须有一条出线" });

		BPMNErrorList.put(BPMN_ERROR_LEVEL2_INCLUSIVEGATEWAY_NO_INCOMMING_AND_OUTGOING_ERROR, new String[] { "包容网关", "节点必须有一条入线和一条出线" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_INCLUSIVEGATEWAY_NO_INCOMMING_ERROR, new String[] { "包容网关", "节点必须有一条入线" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_INCLUSIVEGATEWAY_NO_OUTGOING_ERROR, new String[] { "包容网关", "节点必须有一条出线" });

		BPMNErrorList.put(BPMN_ERROR_LEVEL2_PARALLELGATEWAY_NO_INCOMMING_AND_OUTGOING_ERROR, new String[] { "并行网关", "节点必须有一条入线和一条出线" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_PARALLELGATEWAY_NO_INCOMMING_ERROR, new String[] { "并行网关", "节点必须有一条入线" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_PARALLELGATEWAY_NO_OUTGOING_ERROR, new String[] { "并行网关", "节点必须有一条出线" });

		BPMNErrorList.put(BPMN_ERROR_LEVEL2_CALLACTIVITY_NO_INCOMMING_AND_OUTGOING_ERROR, new String[] { "调用子流程", "节点必须有一条入线和一条出线" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_CALLACTIVITY_NO_INCOMMING_ERROR, new String[] { "调用子流程", "节点必须有一条入线" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_CALLACTIVITY_NO_OUTGOING_ERROR, new String[] { "调用子流程", "节点必须有一条出线" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_TEXTANNOTATION_NO_INCOMMING_AND_OUTGOING_ERROR, new String[] { "事务块", "节点必须有一条入线和一条出线" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_TEXTANNOTATION_NO_INCOMMING_ERROR, new String[] { "事务块", "节点必须有一条入线" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_TEXTANNOTATION_NO_OUTGOING_ERROR, new String[] { "事务块", "节点必须有一条出线" });

		// Throw and catch intermediate events reuse the same second-part sentences and differ only
		// in the first-element label.
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_INTERMEDIATETHROWEVENT_NO_INCOMMING_AND_OUTGOING_ERROR, new String[] { "抛出中间事件", "节点必须有一条入线和一条出线" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_INTERMEDIATETHROWEVENT_NO_INCOMMING_ERROR, new String[] { "抛出中间事件", "节点必须有一条入线" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_INTERMEDIATETHROWEVENT_NO_OUTGOING_ERROR, new String[] { "抛出中间事件", "节点必须有一条出线" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_INTERMEDIATECATCHEVENT_NO_INCOMMING_AND_OUTGOING_ERROR, new String[] { "捕获中间事件", "节点必须有一条入线和一条出线" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_INTERMEDIATECATCHEVENT_NO_INCOMMING_ERROR, new String[] { "捕获中间事件", "节点必须有一条入线" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_INTERMEDIATECATCHEVENT_NO_OUTGOING_ERROR, new String[] { "捕获中间事件", "节点必须有一条出线" });

		BPMNErrorList.put(BPMN_ERROR_LEVEL2_EVENTBASEDGATEWAY_NO_INCOMMING_AND_OUTGOING_ERROR, new String[] { "事件网关", "节点必须有一条入线和一条出线" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_EVENTBASEDGATEWAY_NO_INCOMMING_ERROR, new String[] { "事件网关", "节点必须有一条入线" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_EVENTBASEDGATEWAY_NO_OUTGOING_ERROR, new String[] { "事件网关", "节点必须有一条出线" });
		// This is the only event-based gateway message beyond the three line-count cases. Its
		// second part says the outgoing line must point to a catch intermediate event.
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_EVENTBASEDGATEWAY_OUTGOING_ISNOT_ICE_ERROR, new String[] { "事件网关", "节点的出线必须指定到一个捕获中间事件" });

		BPMNErrorList.put(BPMN_ERROR_LEVEL2_COMPLEXGATEWAY_NO_INCOMMING_AND_OUTGOING_ERROR, new String[] { "复杂网关", "节点必须有一条入线和一条出线" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_COMPLEXGATEWAY_NO_INCOMMING_ERROR, new String[] { "复杂网关", "节点必须有一条入线" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_COMPLEXGATEWAY_NO_OUTGOING_ERROR, new String[] { "复杂网关", "节点必须有一条出线" });

		BPMNErrorList.put(BPMN_ERROR_LEVEL2_TRANSACTION_NO_INCOMMING_AND_OUTGOING_ERROR, new String[] { "事务块", "节点必须有一条入线和一条出线" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_TRANSACTION_NO_INCOMMING_ERROR, new String[] { "事务块", "节点必须有一条入线" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_TRANSACTION_NO_OUTGOING_ERROR, new String[] { "事务块", "节点必须有一条出线" });
		// A single string with its scope in parentheses, so this entry is one element long.
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_INVISIBLE_GATEWAY_INCOMMING_NUM_ERROR, new String[] { "支持隐形网关（活动任务类型，捕获中间事件类型）的节点有且仅有一条入线" });

		BPMNErrorList.put(BPMN_ERROR_LEVEL2_TIMER_EVENT_DEF_NO_SETTING, new String[] { "时间类型事件的参数未配置或者不完整" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL2_ERROR_REF_NCNAME_INVALID, new String[] { "异常代码不符合xml的NCName标准" });

		// LEVEL3 property-reference messages. The free-jump and notification entries are two-part
		// with the label "manual task", and the others are single strings.
		BPMNErrorList.put(BPMN_ERROR_LEVEL3_ACTIVITY_NO_REPEATIVE_ERROR, new String[] { "节点序号重复" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL3_CANCELPROCESSEXCLUSIVEACTIVITIES_ERROR, new String[] { "节点在流程属性上设置为不允许撤销，但却在流程上被删除了" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL3_DYNAMICJUMPNUM_ERROR, new String[] { "人工任务", "设置的允许自由跳转节点，该节点却在流程上被删除了" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL3_SEQUENCEFLOW_AUDITMENU_DEPEND_SOURCE_ERROR, new String[] { "连线表达式设置了审核菜单，该审核菜单被删除了" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL3_USERTASK_NOTIFYPOLICYS_ERROR, new String[] { "人工任务", "节点通知中向办理过的节点发送通知，办理过的节点丢失" });
		// ERROR0561 and ERROR0562 cover a business field or a process variable used in a line
		// expression that was later deleted.
		BPMNErrorList.put(BPMN_ERROR_LEVEL3_SEQUENCEFLOW_BODATA_DEPEND_SOURCE_ERROR, new String[] { "连线表达式设置了业务参数，该字段被删除了" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL3_SEQUENCEFLOW_PROCESSVAR_DEPEND_SOURCE_ERROR, new String[] { "连线表达式设置了流程变量，该流程变量被删除了" });

		BPMNErrorList.put(BPMN_ERROR_LEVEL3_GATEWAY_DEFAULT_SEQUENCEFLOW_NOTFOUND, new String[] { "网关的默认连线未设置或不存在" });

		// Event property data for error, signal, message and timer events must not be empty.
		// ERROR0750 for call activities was added earlier in this block.
		BPMNErrorList.put(BPMN_ERROR_LEVEL3_REQUIRED_PROP_NULL_ERROR, new String[] { "错误事件属性数据不能为空" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL3_REQUIRED_PROP_NULL_SIGNAL, new String[] { "信号事件属性数据不能为空" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL3_REQUIRED_PROP_NULL_MESSAGE, new String[] { "消息事件属性数据不能为空" });
		BPMNErrorList.put(BPMN_ERROR_LEVEL3_REQUIRED_PROP_NULL_TIMER, new String[] { "时间事件属性数据不能为空" });

		// Only a few codes carry real advice: one pool only, add a line, add a successor, add a
		// predecessor, add both, and add an end node. Many codes present in BPMNErrorList, such as
		// ERROR0700 and ERROR0600, are not keys here, so get returns null for them.
		BPMNErrorSuggestionList.put(BPMN_ERROR_LEVEL2_MULTI_PROCESS, "建议画布中只有一个泳池");
		BPMNErrorSuggestionList.put(AWS_ERROR_SHUTDOWN, "");
		BPMNErrorSuggestionList.put(AWS_ERROR_SESSION_TIMEOUT, "");
		BPMNErrorSuggestionList.put(BPMN_ERROR_BPMNFILE_NOT_EXIST, "");
		BPMNErrorSuggestionList.put(BPMN_ERROR_BPMNFILE_CREATE_ERROR, "");
		BPMNErrorSuggestionList.put(BPMN_ERROR_LEVEL2_START_EVENT_NUM_ERROR, "");
		BPMNErrorSuggestionList.put(BPMN_ERROR_LEVEL2_SEQUENCEFLOW_NUM_ERROR, "建议添加一条连线");
		// This value ends with a space, which matters if it is compared or concatenated without
		// trimming.
		BPMNErrorSuggestionList.put(BPMN_ERROR_LEVEL2_SEQUENCEFLOW_NO_TARGET_ERROR, "建议添加后继节点 ");
		BPMNErrorSuggestionList.put(BPMN_ERROR_LEVEL2_SEQUENCEFLOW_NO_SOURCE_ERROR, "建议添加前驱节点");
		BPMNErrorSuggestionList.put(BPMN_ERROR_LEVEL2_SEQUENCEFLOW_NO_SOURCE_AND_TARGET_ERROR, "建议添加前驱和后继节点");
		// A single space, not an empty string, so an isEmpty check treats this entry as having
		// text while a trim-then-check does not.
		BPMNErrorSuggestionList.put(BPMN_ERROR_LEVEL2_SEQUENCEFLOW_SOURCE_EQUALS_TARGET_ERROR, " ");
		BPMNErrorSuggestionList.put(BPMN_ERROR_LEVEL2_START_EVENT_INCOMMING_ERROR, "");
		BPMNErrorSuggestionList.put(BPMN_ERROR_LEVEL2_START_EVENT_OUTGOING_NUM_ERROR, "");
		BPMNErrorSuggestionList.put(BPMN_ERROR_LEVEL2_END_EVENT_NUM_ERROR, "建议添加一个结束节点");
		BPMNErrorSuggestionList.put(BPMN_ERROR_LEVEL2_END_EVENT_OUTGOING_ERROR, "");
		BPMNErrorSuggestionList.put(BPMN_ERROR_LEVEL2_END_EVENT_INCOMMING_NUM_ERROR, "");
		BPMNErrorSuggestionList.put(BPMN_ERROR_LEVEL2_BOUNDARY_EVENT_INCOMMING_NUM_ERROR, "");
		BPMNErrorSuggestionList.put(BPMN_ERROR_LEVEL2_BOUNDARY_EVENT_OUTGOING_NUM_ERROR, "");

		// Empty strings register these codes as having no advice, keeping them distinct from codes
		// with no entry at all.
		BPMNErrorSuggestionList.put(BPMN_ERROR_LEVEL2_TASK_NO_INCOMMING_AND_OUTGOING_ERROR, "");
		BPMNErrorSuggestionList.put(BPMN_ERROR_LEVEL2_TASK_NO_INCOMMING_ERROR, "");
		BPMNErrorSuggestionList.put(BPMN_ERROR_LEVEL2_TASK_NO_OUTGOING_ERROR, "");

		BPMNErrorSuggestionList.put(BPMN_ERROR_LEVEL2_EXCLUSIVEGATEWAY_NO_INCOMMING_AND_OUTGOING_ERROR, "");
		BPMNErrorSuggestionList.put(BPMN_ERROR_LEVEL2_EXCLUSIVEGATEWAY_NO_INCOMMING_ERROR, "");
		BPMNErrorSuggestionList.put(BPMN_ERROR_LEVEL2_EXCLUSIVEGATEWAY_NO_OUTGOING_ERROR, "");
		BPMNErrorSuggestionList.put(BPMN_ERROR_LEVEL2_INCLUSIVEGATEWAY_NO_INCOMMING_AND_OUTGOING_ERROR, "");
		BPMNErrorSuggestionList.put(BPMN_ERROR_LEVEL2_INCLUSIVEGATEWAY_NO_INCOMMING_ERROR, "");
		BPMNErrorSuggestionList.put(BPMN_ERROR_LEVEL2_INCLUSIVEGATEWAY_NO_OUTGOING_ERROR, "");
		BPMNErrorSuggestionList.put(BPMN_ERROR_LEVEL2_PARALLELGATEWAY_NO_INCOMMING_AND_OUTGOING_ERROR, "");
		BPMNErrorSuggestionList.put(BPMN_ERROR_LEVEL2_PARALLELGATEWAY_NO_INCOMMING_ERROR, "");
		BPMNErrorSuggestionList.put(BPMN_ERROR_LEVEL2_PARALLELGATEWAY_NO_OUTGOING_ERROR, "");
		BPMNErrorSuggestionList.put(BPMN_ERROR_LEVEL2_CALLACTIVITY_NO_INCOMMING_AND_OUTGOING_ERROR, "");
		BPMNErrorSuggestionList.put(BPMN_ERROR_LEVEL2_CALLACTIVITY_NO_INCOMMING_ERROR, "");
		BPMNErrorSuggestionList.put(BPMN_ERROR_LEVEL2_CALLACTIVITY_NO_OUTGOING_ERROR, "");
		BPMNErrorSuggestionList.put(BPMN_ERROR_LEVEL2_TEXTANNOTATION_NO_INCOMMING_AND_OUTGOING_ERROR, "");
		BPMNErrorSuggestionList.put(BPMN_ERROR_LEVEL2_TEXTANNOTATION_NO_INCOMMING_ERROR, "");
		BPMNErrorSuggestionList.put(BPMN_ERROR_LEVEL2_TEXTANNOTATION_NO_OUTGOING_ERROR, "");
		BPMNErrorSuggestionList.put(BPMN_ERROR_LEVEL2_INTERMEDIATETHROWEVENT_NO_INCOMMING_AND_OUTGOING_ERROR, "");
		BPMNErrorSuggestionList.put(BPMN_ERROR_LEVEL2_INTERMEDIATETHROWEVENT_NO_INCOMMING_ERROR, "");
		BPMNErrorSuggestionList.put(BPMN_ERROR_LEVEL2_INTERMEDIATETHROWEVENT_NO_OUTGOING_ERROR, "");
		BPMNErrorSuggestionList.put(BPMN_ERROR_LEVEL2_INTERMEDIATECATCHEVENT_NO_INCOMMING_AND_OUTGOING_ERROR, "");
		BPMNErrorSuggestionList.put(BPMN_ERROR_LEVEL2_INTERMEDIATETHROWEVENT_NO_INCOMMING_ERROR, "");
		BPMNErrorSuggestionList.put(BPMN_ERROR_LEVEL2_INTERMEDIATETHROWEVENT_NO_OUTGOING_ERROR, "");

		// The boundary-event attachment code and the LEVEL3 reference codes also map to empty
		// advice.
		BPMNErrorSuggestionList.put(BPMN_ERROR_LEVEL2_BOUNDARY_EVENT_DEPENDON_ERROR, "");
		BPMNErrorSuggestionList.put(BPMN_ERROR_LEVEL3_ACTIVITY_NO_REPEATIVE_ERROR, "");
		BPMNErrorSuggestionList.put(BPMN_ERROR_LEVEL3_CANCELPROCESSEXCLUSIVEACTIVITIES_ERROR, "");
		BPMNErrorSuggestionList.put(BPMN_ERROR_LEVEL3_DYNAMICJUMPNUM_ERROR, "");
		BPMNErrorSuggestionList.put(BPMN_ERROR_LEVEL3_SEQUENCEFLOW_AUDITMENU_DEPEND_SOURCE_ERROR, "");

		// The notification-target code is the last suggestion put. Several LEVEL3 codes declared
		// above, including ERROR0561, ERROR0562, ERROR0580 and ERROR0710 to ERROR0750, have no
		// entry in this map.
		BPMNErrorSuggestionList.put(BPMN_ERROR_LEVEL3_USERTASK_NOTIFYPOLICYS_ERROR, "");

	}

}
