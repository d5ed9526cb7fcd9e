/*
 * Converts BPMN node data between three forms: the modeler's JSON property bags, the engine's
 * definition models, and XMLBeans schema objects used to read and write BPMN 2.0 XML. A node keeps
 * its settings as an escaped JSON string in the entry named AWSProperties of its
 * business-properties array; prepareJson and getAWSProperties unescape that string, and
 * setEventDefinition turns it into modeler event definitions. On export, setEventDefinitions calls
 * the two-argument createTEventDef(EventDefinition, TEvent) to add typed XML children and fill
 * them. On import, getEventDefinitions calls the createTEventDef(TEventDefinition, List) overload
 * to rebuild modeler definitions from those children. The auto-task helpers move error strategy
 * and gateway types between JSON, AutoTaskModel and TExtendAutoTask, and addDataAssociation copies
 * service-task data associations. The only instance state is operateType.
 */
package com.evvalio.bpms.bpmn.modeler.io.handler;

import cn.com.evvalio.bpmn.TErrorStrategy;
import cn.com.evvalio.bpmn.TExtendAutoTask;
import cn.com.evvalio.bpmn.TGatewayType;

import com.evvalio.bpms.bpmn.engine.model.def.AutoTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.BaseElement;
import com.evvalio.bpms.bpmn.engine.model.def.ConditionItem;
import com.evvalio.bpms.bpmn.engine.model.def.EventModel;
import com.evvalio.bpms.bpmn.engine.model.def.GatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessNode;
import com.evvalio.bpms.bpmn.engine.model.def.SequenceFlowModel;
import com.evvalio.bpms.bpmn.engine.model.def.ServiceTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.SignalEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.ErrorStrategyModel;
import com.evvalio.bpms.bpmn.engine.servicetask.bpmn.data.AbstractDataAssociation;
import com.evvalio.bpms.bpmn.engine.servicetask.bpmn.data.Assignment;
import com.evvalio.bpms.bpmn.engine.servicetask.bpmn.data.InAssociation;
import com.evvalio.bpms.bpmn.engine.servicetask.bpmn.data.OutAssociation;
import com.evvalio.bpms.bpmn.modeler.io.BPMNIOControl;
import com.evvalio.bpms.bpmn.modeler.io.BPMNIOHandler;
import com.evvalio.bpms.bpmn.modeler.model.linker.SequenceFlow;
import com.evvalio.bpms.bpmn.modeler.model.node.event.Event;
import com.evvalio.bpms.bpmn.modeler.model.node.event.definition.EventDefinition;
import com.evvalio.bpms.bpmn.modeler.model.node.event.definition.imp.CancelEventDefinition;
import com.evvalio.bpms.bpmn.modeler.model.node.event.definition.imp.CompensateEventDefinition;
import com.evvalio.bpms.bpmn.modeler.model.node.event.definition.imp.ErrorEventDefinition;
import com.evvalio.bpms.bpmn.modeler.model.node.event.definition.imp.MessageEventDefinition;
import com.evvalio.bpms.bpmn.modeler.model.node.event.definition.imp.SignalEventDefinition;
import com.evvalio.bpms.bpmn.modeler.model.node.event.definition.imp.TerminateEventDefinition;
import com.evvalio.bpms.bpmn.modeler.model.node.event.definition.imp.TimerEventDefinition;
import com.evvalio.bpms.bpmn.modeler.model.node.event.imp.BoundaryEvent;
import com.evvalio.bpms.bpmn.modeler.model.node.event.imp.EndEvent;
import com.evvalio.bpms.bpmn.modeler.model.node.event.imp.IntermediateCatchEvent;
import com.evvalio.bpms.bpmn.modeler.model.node.event.imp.IntermediateThrowEvent;
import com.evvalio.bpms.bpmn.modeler.model.node.event.imp.StartEvent;
import com.evvalio.bpms.bpmn.modeler.model.node.task.GatewayType;
import com.evvalio.bpms.bpmn.modeler.util.BPMNJSONUtil;
import com.evvalio.bpms.bpmn.modeler.util.SignalEventUtil;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.omg.spec.bpmn.x20100524.model.CancelEventDefinitionDocument;
import org.omg.spec.bpmn.x20100524.model.CompensateEventDefinitionDocument;
import org.omg.spec.bpmn.x20100524.model.ErrorEventDefinitionDocument;
import org.omg.spec.bpmn.x20100524.model.MessageEventDefinitionDocument;
import org.omg.spec.bpmn.x20100524.model.SignalEventDefinitionDocument;
import org.omg.spec.bpmn.x20100524.model.TAssignment;
import org.omg.spec.bpmn.x20100524.model.TBoundaryEvent;
import org.omg.spec.bpmn.x20100524.model.TCancelEventDefinition;
import org.omg.spec.bpmn.x20100524.model.TCompensateEventDefinition;
import org.omg.spec.bpmn.x20100524.model.TDataAssociation;
import org.omg.spec.bpmn.x20100524.model.TDataInputAssociation;
import org.omg.spec.bpmn.x20100524.model.TDataOutputAssociation;
import org.omg.spec.bpmn.x20100524.model.TDefinitions;
import org.omg.spec.bpmn.x20100524.model.TEndEvent;
import org.omg.spec.bpmn.x20100524.model.TErrorEventDefinition;
import org.omg.spec.bpmn.x20100524.model.TEvent;
import org.omg.spec.bpmn.x20100524.model.TEventDefinition;
import org.omg.spec.bpmn.x20100524.model.TExpression;
import org.omg.spec.bpmn.x20100524.model.TExtensionElements;
import org.omg.spec.bpmn.x20100524.model.TFormalExpression;
import org.omg.spec.bpmn.x20100524.model.TIntermediateCatchEvent;
import org.omg.spec.bpmn.x20100524.model.TIntermediateThrowEvent;
import org.omg.spec.bpmn.x20100524.model.TMessage;
import org.omg.spec.bpmn.x20100524.model.TMessageEventDefinition;
import org.omg.spec.bpmn.x20100524.model.TRootElement;
import org.omg.spec.bpmn.x20100524.model.TServiceTask;
import org.omg.spec.bpmn.x20100524.model.TSignal;
import org.omg.spec.bpmn.x20100524.model.TSignalEventDefinition;
import org.omg.spec.bpmn.x20100524.model.TStartEvent;
import org.omg.spec.bpmn.x20100524.model.TTerminateEventDefinition;
import org.omg.spec.bpmn.x20100524.model.TTimerEventDefinition;
import org.omg.spec.bpmn.x20100524.model.TerminateEventDefinitionDocument;
import org.omg.spec.bpmn.x20100524.model.TimerEventDefinitionDocument;

/**
 * Abstract base that concrete BPMN handlers extend. It supplies shared conversion helpers and two
 * defaults for BPMNIOHandler, and subclasses implement the remaining interface methods.
 */
abstract public class HandlerSupport implements BPMNIOHandler {

	/**
	 * Starts as an empty string and is only read or written through the accessors below; nothing
	 * in this class branches on it.
	 */
	private String operateType = "";

	/**
	 * Serves two roles: it is the JSON key for the definition properties in setEventDefinition,
	 * and the local name of the XML child that setEventDefinitions writes and createTEventDef
	 * searches for. Changing it would stop previously written files from being read back.
	 */
	public static final String EXTENSION = "extension";

	public String getOperateType() {
		return operateType;
	}

	public void setOperateType(String operateType) {
		this.operateType = operateType;
	}

	@SuppressWarnings("unchecked")
	protected void setEvtText(ProcessNode pn, JSONObject element) {
		// The modeler keeps a node's display label under "text", so that value becomes the engine
		// node's name.
		pn.setName(UtilJson.optString(element, "text"));
	}

	@Override
	public String initDefaultPropertiesValue(BaseElement engineModel, JSONObject awsPropertiesJson) {
		// Default implementation: it ignores engineModel and returns the property JSON serialized
		// unchanged, or an empty string when no properties were given. Subclasses override it to
		// seed node-specific defaults.
		return awsPropertiesJson != null ? awsPropertiesJson.toString() : "";
	}

	/**
	 * 默认类型映射
	 * 
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	protected static Map<String, Class<?>> getClassMap() {
		// 存在对象        对应的类型
		Map<String, Class<?>> classmap = new HashMap<String, Class<?>>();
		// Tells the JSON parser which class to build for the elements of the named collection
		// fields. Without these entries, the elements of outgoing, incoming and conditionItem
		// would not be typed as SequenceFlowModel or ConditionItem.
		classmap.put("outgoing", SequenceFlowModel.class);
		classmap.put("incoming", SequenceFlowModel.class);
		classmap.put("conditionItem", ConditionItem.class);
		// A new map is built on every call, so a caller such as getEventClassMap can add entries
		// without affecting other callers.
		return classmap;
	}

	@SuppressWarnings("rawtypes")
	protected static Map<String, Class<?>> getEventClassMap(Class<?> cls) {
		// Takes a fresh base map and adds an "eventDefinitions" entry, so each event type can name
		// its own definition class without touching the shared mappings.
		Map<String, Class<?>> map = getClassMap();
		map.put("eventDefinitions", cls);
		return map;
	}

	/**
	 * 给定一个JSON对象,一个类型,一个映射关系
	 * 
	 * 1.解析并将对象且填充成对应的类型对象.
	 * 
	 * @param json
	 *            JSON对象
	 * @param beanClass
	 *            类型
	 * @param classMap
	 *            映射关系
	 */
	@SuppressWarnings("rawtypes")
	protected static BaseElement toBean(JSONObject json, Class beanClass, Map classMap) {
		//JSON字符串,解析成实体类
		return BPMNJSONUtil.parseEngineModel(json.toJSONString(), beanClass, classMap);
	}

	/**
	 * 将JSON对象转换成引擎中可使用的EngineModel类型对象.
	 * 
	 * @param json
	 *            JSONObject
	 * @param processDefinition
	 *            ProcessDefinition 需要将解析出的事件对象填充到引擎模型中.
	 * @param cls
	 *            Class 类型
	 * @param evtCls
	 *            Class 类型
	 * @return
	 */
	public static EventModel jsonToEngineModel(JSONObject json, ProcessDefinition processDefinition, Class<?> cls,
			Class<?> evtCls) {
		//将对象转换成字符串,之后将字符串转成对应的类(对应应用实体类,例如StartEventModel 开始事件)
		EventModel endEventModel = (EventModel) toBean(json, cls, getEventClassMap(evtCls));
		//增加事件
		processDefinition.addEvent(endEventModel);
		// parseEngineModel runs before addEvent, so a parse failure leaves processDefinition
		// unchanged. The cast assumes cls is an EventModel subtype; any other class fails with
		// ClassCastException before the event is added.
		return endEventModel;
	}

	/**
	 * Builds the working JSON for one modeler node. It first looks up the stored AWSProperties
	 * value and unescapes it. When that value is empty, it generates a default through
	 * BPMNIOControl. It then parses the result and stamps in the element's id, its order index
	 * and, for some types, its name, so the returned object reflects the diagram element.
	 */
	protected JSONObject prepareJson(String businessProperties,String nodeType,JSONObject element,com.evvalio.bpms.bpmn.modeler.model.Process process,JSONArray elements){
		String value = "";
		// businessProperties is parsed into a new array here. When no entry is named
		// AWSProperties, getAWSProperty hands back an empty object, so the value lookup below
		// finds no key.
		JSONObject property = getAWSProperty(JSONArray.parseArray(businessProperties));//将属性转换成JSONObject对象，再将其中名称是“AWSProperties”的对象找出来
		String v = UtilJson.optString(property, "value");
		v = JavascriptEscape.unescape(v);//JSON属性value中包含的JSON对象是转义后的,将其中的转义反转回来
		// value stays empty unless the unescaped text has content, so the default branch below
		// runs whenever the stored value is missing or blank.
		if(v.length() != 0){//说明定义了模型中的部件所对应的AWS属性信息
			value = v;
		}
		if(value.equals("")){//未定义的模型的部件所对应的AWS属性,比如是从AWS空模型转成BPMN模型时,AWS中关心属性事先未有值.
			// The default engine-model JSON is generated from the node type, the element, the
			// process id and name, and the full element list.
			JSONObject obj = BPMNIOControl.getJsonInitOfEngineModel(nodeType, element, process.getId(), process.getName(), elements);//生成默认JSON对象
			if(nodeType.equals("linker")){//链接中orderIndex在外层，因为AWS要用，不能放HashMap里，解析、保存、再解析时会丢失这个元素
				int orderIndex = element.getIntValue("orderIndex");//默认的序号
				obj.put("orderIndex", orderIndex);
			}
			// A null default from the generator is replaced by an empty JSON object, so parsing
			// below still receives valid JSON ("{}").
			value = obj != null ? obj.toString() : new JSONObject().toString();
		}
		// Each real line break becomes a backslash followed by n before parsing. Inside a JSON
		// string value this is the escape for a newline, matching how the text was stored.
		value = value.replace("\n", "\\n");//存入数据库是将换行转化了
		JSONObject json = JSONObject.parseObject(value);//将value转变成JSONObject对象
		// The element must carry an id; if "id" is missing, get returns null and toString throws a
		// NullPointerException.
		String id = element.get("id").toString();//事件标识ID

		// For ordinary nodes the order index is stored as "no". getIntValue yields 0 when
		// orderIndex is absent, so such a node gets no = 0.
		if(!nodeType.equals("linker")){
			int orderIndex = element.getIntValue("orderIndex");//默认的序号
			json.put("no", orderIndex);
		}
		// Linkers keep their index under "orderIndex" at the top level, and also take their name
		// from the element's text.
		if(nodeType.equals("linker")){//链接中orderIndex在外层，因为AWS要用，不能放HashMap里，解析、保存、再解析时会丢失这个元素
			int orderIndex = element.getIntValue("orderIndex");//默认的序号
			json.put("orderIndex", orderIndex);
			json.put("name", element.getString("text"));
		}
		// Start and end events also take their name from the diagram text; other node types keep
		// whatever name the stored value held.
		if(nodeType.equals("startEvent") || nodeType.equals("endEvent")){
			json.put("name", element.getString("text"));
		}
		
		// The id is written last, so the element's id overrides any id inside the stored or
		// default JSON.
		json.put("id", id);
		property.put("value", JavascriptEscape.escape(json.toString()));//重置属性值
		
		return json;
	}
	
	/**
	 * Linear scan that returns the first entry named AWSProperties. A null array, or an array with
	 * no such entry, gives an empty object.
	 */
	private JSONObject getAWSProperty(JSONArray businessProperties) {
		if (businessProperties != null) {
			for (int i = 0; i < businessProperties.size(); i++) {
				JSONObject property = businessProperties.getJSONObject(i);
				// Each entry must have a "name"; if get returns null, calling equals on it throws
				// a NullPointerException.
				if (property.get("name").equals("AWSProperties")) {
					return property;
				}
			}
		}
		return  new JSONObject();
	}

	/**
	 * 获取节点中与AWS相关的扩展属性
	 * @param baseElement
	 * @return
	 */
	protected JSONObject getAWSProperties(com.evvalio.bpms.bpmn.modeler.model.BaseElement baseElement){
		// Starts from "{}", so a node without an AWSProperties entry yields an empty object
		// instead of null.
		String properties = "{}";
		// Unlike getAWSProperty, this parses the element's own properties string directly, so that
		// string must be a JSON array.
		JSONArray businessProperties = JSONArray.parseArray(baseElement.getProperties());
		for (int i = 0; i < businessProperties.size(); i++) {
			JSONObject property = businessProperties.getJSONObject(i);
			// Null array slots are skipped. Only the first matching entry is used because of the
			// break below.
			if (property != null && property.get("name").equals("AWSProperties")) {
				String value = UtilJson.optString(property, "value");
				properties = JavascriptEscape.unescape(value);
				break;
			}
		}
		JSONObject propertiesMap = new JSONObject();
		// An entry whose value unescapes to an empty string keeps the empty JSONObject;
		// parseObject is not called on an empty string.
		if (!"".equals(properties)) {
			propertiesMap = JSONObject.parseObject(properties);
		}
		if(baseElement instanceof SequenceFlow){
		}
		return propertiesMap;
	}
	/**
	 * 根据节点类型,从节点的AWS扩展属性中生成事件定义并添加到事件上
	 * @param nodeType
	 * @param id
	 * @param event
	 * @param eventDefinitionList
	 */
	protected void setEventDefinition(String nodeType, String id, Event event,
			List<EventDefinition> eventDefinitionList) {
		// 事件定义,只有在事件节点中才有定义(根据节点类型,设置相应的事件定义)
		EventDefinition eventDefinition = null;
		/**
		 * 节点为定时节点
		 */
		if (nodeType.indexOf("timer") != -1) {
			// setEventDefinition tests nodeType by substring in a fixed order: timer, message,
			// signal, compensate, terminate, error, cancel. The first match wins, so
			// "timerStartEvent" takes this branch. Timer, message and signal definitions are
			// created only when the stored "eventDefinitions" array has exactly one entry; with
			// zero or several entries no definition is attached.
			JSONObject json = getAWSProperties(event);
			JSONArray ja = json.getJSONArray("eventDefinitions");
			if(ja != null && ja.size() == 1){
				JSONObject jo = ja.getJSONObject(0);
				TimerEventDefinition timerEventDefinition = new TimerEventDefinition();
				// The definition's properties are the string stored under the "extension" key of
				// that single array entry.
				timerEventDefinition.setProperties(UtilJson.optString(jo, EXTENSION));
				timerEventDefinition.setId("TED_" + id);
				eventDefinition = timerEventDefinition;
			}
		}
		/**
		 * 节点为消息节点
		 */
		else if (nodeType.indexOf("message") != -1) {
			// Same one-entry rule as the timer branch: a message definition exists only when
			// exactly one stored definition is present.
			JSONObject json = getAWSProperties(event);
			JSONArray ja = json.getJSONArray("eventDefinitions");
			if(ja != null && ja.size() == 1){
				JSONObject jo = ja.getJSONObject(0);
				MessageEventDefinition messageEventDefinition = new MessageEventDefinition();
				messageEventDefinition.setId("MED_" + id);
				messageEventDefinition.setProperties(UtilJson.optString(jo, EXTENSION));
				eventDefinition = messageEventDefinition;
			}
		}
		/**
		 * 节点为信号事件模型
		 */
		else if (nodeType.indexOf("signal") != -1) {
			// Signal nodes follow the same pattern, with the "SED_" base id.
			JSONObject jsonObject = getAWSProperties(event);
			JSONArray jsonArray = jsonObject.getJSONArray("eventDefinitions");
			if(jsonArray != null && jsonArray.size() == 1){
				JSONObject jObject = jsonArray.getJSONObject(0);
				SignalEventDefinition signalEventDefinition = new SignalEventDefinition();
				signalEventDefinition.setId("SED_" + id);
				signalEventDefinition.setProperties(UtilJson.optString(jObject, EXTENSION));
				eventDefinition = signalEventDefinition;
			}
		}
		/**
		 * 节点为补偿事件模型
		 */
		else if (nodeType.indexOf("compensate") != -1) {
			// Unlike timer, message and signal, a compensate definition is created even when no
			// stored definition exists. It then keeps its default settings and still gets an id.
			CompensateEventDefinition compensateEventDefinition = new CompensateEventDefinition();

			JSONObject jsonObject = getAWSProperties(event);
			JSONArray jsonArray = jsonObject.getJSONArray("eventDefinitions");
			if(jsonArray != null && jsonArray.size() == 1){
				JSONObject jo = jsonArray.getJSONObject(0);
				// waitForCompletion becomes true only when the stored text is exactly "true". Any
				// other text, including "True" or a missing key, gives false.
				compensateEventDefinition.setWaitForCompletion(Boolean.toString(true).equals(UtilJson.optString(jo, "waitForCompletion")) ? true: false);
				// A missing activityRef becomes an empty string, which setEventDefinitions treats
				// as "no reference" when writing XML.
				compensateEventDefinition.setActivityRef(UtilJson.optString(jo, "activityRef", ""));
			}
			eventDefinition = compensateEventDefinition;
			eventDefinition.setId("CED_" + id);
		}
		/**
		 * 节点为终止事件模型
		 */
		else if (nodeType.indexOf("terminate") != -1) {
			// Terminate definitions carry no properties, so no stored JSON is read for them.
			TerminateEventDefinition terminateEventDefinition = new TerminateEventDefinition();
			eventDefinition = terminateEventDefinition;
			eventDefinition.setId("TED_" + id);
		}
		/**
		 * 节点为错误事件模型
		 */
		else if (nodeType.indexOf("error") != -1) {
			// An error definition is created with or without stored data; errorCode is filled only
			// from a single stored entry.
			ErrorEventDefinition errorEventDefinition = new ErrorEventDefinition();
			JSONObject jsonObject = getAWSProperties(event);
			JSONArray jsonArray = jsonObject.getJSONArray("eventDefinitions");
			if(jsonArray != null && jsonArray.size() == 1){
				JSONObject jo = jsonArray.getJSONObject(0);
				errorEventDefinition.setErrorCode(UtilJson.optString(jo, "errorCode"));
			}
			eventDefinition = errorEventDefinition;
			eventDefinition.setId("EED_" + id);
		}
		/**
		 * 节点为撤销事件模型
		 */
		else if (nodeType.indexOf("cancel") != -1) {
			// Cancel definitions carry no properties, only the "CLED_" base id.
			CancelEventDefinition cancelEventDefinition = new CancelEventDefinition();
			eventDefinition = cancelEventDefinition;
			eventDefinition.setId("CLED_" + id);
		}
		// The base id gets a prefix for the event kind, taken from the first matching class in the
		// order shown. Example: nodeType "timerStartEvent", id "n1" on a StartEvent gives "TED_n1"
		// and then "STED_n1". An event of none of these classes keeps the base id.
		if(eventDefinition != null){
			// The new definition is appended to the event's own list, returned by
			// getEventDefinitionList, and is not replaced.
			event.getEventDefinitionList().add(eventDefinition);
			String pre = "";
			if(event instanceof StartEvent){
				pre = "S";
			}else if(event instanceof EndEvent){
				pre = "E";
			}else if(event instanceof BoundaryEvent){
				pre = "B";
			}else if(event instanceof IntermediateCatchEvent){
				pre = "IC";
			}else if(event instanceof IntermediateThrowEvent){
				pre = "IT";
			}
			eventDefinition.setId(pre + eventDefinition.getId());
		}
	}

	/**
	 * 设置事件的配置信息,这里的事件就只需要给一个id和名字就可以;
	 * @param impObjNames
	 * @return
	 */
	protected List<EventDefinition> setEventDefinitionList(List<String> impObjNames,
			List<EventDefinition> eventDefinitionList) {

		// Each name in impObjNames is checked by exact, case-sensitive comparison against every
		// known kind. A match appends a definition with only an id, made of a prefix plus the
		// name's index in the list. Example: ["timerStartEvent", "messageEndEvent"] adds STED_0
		// and MED_1. Unrecognized names add nothing, and the given list is mutated and returned.
		for (int i = 0; i < impObjNames.size(); i++) {
			String impObjName = impObjNames.get(i);
			// 补偿边界中断事件
			if (impObjName.equals("compensateBoundaryInterrputingEvent")) {
				// Names must match the literals here exactly as written, including their spelling,
				// for a definition to be added.
				CompensateEventDefinition compensateEventDefinition = new CompensateEventDefinition();
				compensateEventDefinition.setId("BCED_" + i);
				eventDefinitionList.add(compensateEventDefinition);
			}
			// 错误边界中断事件
			if (impObjName.equals("errorBoundaryInterrputingEvent")) {
				ErrorEventDefinition errorEventDefinition = new ErrorEventDefinition();
				errorEventDefinition.setId("BEED_" + i);
				eventDefinitionList.add(errorEventDefinition);
			}
			// 消息边界中断事件
			if (impObjName.equals("messageBoundaryInterrputingEvent")) {
				MessageEventDefinition messageEventDefinition = new MessageEventDefinition();
				messageEventDefinition.setId("BMED_" + i);
				eventDefinitionList.add(messageEventDefinition);
			}
			// 定时边界中断事件
			if (impObjName.equals("timerBoundaryInterrputingEvent")) {
				TimerEventDefinition timerEventDefinition = new TimerEventDefinition();
				timerEventDefinition.setId("BTED" + i);
				eventDefinitionList.add(timerEventDefinition);
			}
			// 消息开始事件
			if (impObjName.equals("messageStartEvent")) {
				MessageEventDefinition startEventDefinition = new MessageEventDefinition();
				startEventDefinition.setId("SMED_" + i);
				eventDefinitionList.add(startEventDefinition);
			}
			// 定时开始事件
			if (impObjName.equals("timerStartEvent")) {
				TimerEventDefinition timerEventDefinition = new TimerEventDefinition();
				timerEventDefinition.setId("STED_" + i);
				eventDefinitionList.add(timerEventDefinition);
			}
			// 信号开始事件
			if (impObjName.equals("signalStartEvent")) {
				SignalEventDefinition signalEventDefinition = new SignalEventDefinition();
				signalEventDefinition.setId("STED_" + i);
				eventDefinitionList.add(signalEventDefinition);
			}
			// 终止结束事件
			if (impObjName.equals("terminateEndEvent")) {
				TerminateEventDefinition terminateEventDefinition = new TerminateEventDefinition();
				terminateEventDefinition.setId("TED_" + i);
				eventDefinitionList.add(terminateEventDefinition);
			}
			// 消息结束事件
			if (impObjName.equals("messageEndEvent")) {
				MessageEventDefinition messageEventDefinition = new MessageEventDefinition();
				messageEventDefinition.setId("MED_" + i);
				eventDefinitionList.add(messageEventDefinition);
			}
			// 信号结束事件
			if (impObjName.equals("signalEndEvent")) {
				SignalEventDefinition signalEventDefinition = new SignalEventDefinition();
				signalEventDefinition.setId("ESED_" + i);
				eventDefinitionList.add(signalEventDefinition);
			}
			// 错误结束事件
			if (impObjName.equals("errorEndEvent")) {
				ErrorEventDefinition errorEventDefinition = new ErrorEventDefinition();
				errorEventDefinition.setId("EED_" + i);
				eventDefinitionList.add(errorEventDefinition);
			}
			// 撤销中间捕获事件
			if (impObjName.equals("cancelIntermediateCatchEvent")) {
				CancelEventDefinition cancelEventDefinition = new CancelEventDefinition();
				cancelEventDefinition.setId("CECED_" + i);
				eventDefinitionList.add(cancelEventDefinition);
			}
			// 撤销结束事件
			if (impObjName.equals("cancelEndEvent")) {
				CancelEventDefinition cancelEventDefinition = new CancelEventDefinition();
				cancelEventDefinition.setId("CEED_" + i);
				eventDefinitionList.add(cancelEventDefinition);
			}
			// 定时中间捕获事件
			if (impObjName.equals("timerIntermediateCatchEvent")) {
				TimerEventDefinition timerEventDefinition = new TimerEventDefinition();
				timerEventDefinition.setId("ICTED_" + i);
				eventDefinitionList.add(timerEventDefinition);
			}
			// 消息中间捕获事件
			if (impObjName.equals("messageIntermediateCatchEvent")) {
				MessageEventDefinition messageEventDefinition = new MessageEventDefinition();
				messageEventDefinition.setId("ICMED_" + i);
				eventDefinitionList.add(messageEventDefinition);
			}
			// 信号中间捕获事件
			if (impObjName.equals("signalIntermediateCatchEvent")) {
				SignalEventDefinition signalEventDefinition = new SignalEventDefinition();
				signalEventDefinition.setId("ICSED_" + i);
				eventDefinitionList.add(signalEventDefinition);
			}
			// 消息中间抛出事件
			if (impObjName.equals("messageIntermediateThrowingEvent")) {
				MessageEventDefinition messageEventDefinition = new MessageEventDefinition();
				messageEventDefinition.setId("ITMED_" + i);
				eventDefinitionList.add(messageEventDefinition);
			}
			// 信号中间抛出事件
			if (impObjName.equals("signalIntermediateThrowingEvent")) {
				SignalEventDefinition signalEventDefinition = new SignalEventDefinition();
				signalEventDefinition.setId("ITSED_" + i);
				eventDefinitionList.add(signalEventDefinition);
			}
		}
		return eventDefinitionList;
	}

	/**
	 * <pre>
	 * 从JSONObject中获取出错策略和网关信息.
	 * ErrorStrategyModel类中定义了错误策略的信息.数据库持久化的字段
	 * 网关信息由     incomingGatewayType(mergeGatewayType) 与 branchGatewayType 构成,具体的规则如下:
	 * 1.incomingGatewayType(mergeGatewayType)  :  发散方式成为汇聚节点
	 * 2.branchGatewayType                      :  本节点发散节点的汇聚方式
	 * </pre>
	 * @param propertiesMap  JSONObject
	 * @param autoTaskModel  AutoTaskModel
	 */
	protected void setAutoTaskFromJson(JSONObject propertiesMap, AutoTaskModel autoTaskModel) {

		// Exceptions are printed and swallowed. If the error-strategy conversion throws, the
		// gateway types below are not set, and the model keeps whatever it had.
		try {
			// 错误策略
			JSONObject strategy = propertiesMap.getJSONObject("errorStrategyModel");
			// fastjson maps the nested object's fields onto ErrorStrategyModel by property name.
			ErrorStrategyModel errorStrategyModel = JSONObject.toJavaObject(strategy, ErrorStrategyModel.class);
			autoTaskModel.setErrorStrategyModel(errorStrategyModel);
			// 流转网关信息(incomingGatewayType)(mergeGatewayType) // branchGatewayType
			autoTaskModel.setIncomingGatewayType(UtilJson.optString(propertiesMap, "incomingGatewayType"));
			autoTaskModel.setBranchGatewayType(UtilJson.optString(propertiesMap, "branchGatewayType"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void setTAutoTaskFromJson(TExtendAutoTask tExtendAutoTask,JSONObject propertiesMap) {


		// When "errorStrategyModel" is absent, no error strategy is written, but the gateway
		// types are still set.
		try {
			// 错误策略
			JSONObject strategy = propertiesMap.getJSONObject("errorStrategyModel");
			// Each numeric field missing from the strategy object becomes 0 through getIntValue or
			// getLongValue; the two string fields come from optString.
			if (strategy != null) {
				TErrorStrategy tErr = TErrorStrategy.Factory.newInstance();
				tErr.setStrategyType(strategy.getIntValue("strategyType"));
				tErr.setRetryPeriod(strategy.getLongValue("retryPeriod"));
				tErr.setRetrytimes(strategy.getIntValue("retrytimes"));
				tErr.setLoopMaxCardinality(UtilJson.optString(strategy,"loopMaxCardinality"));
				tErr.setRollbackId(UtilJson.optString(strategy,"rollbackId"));
				tExtendAutoTask.setErrorStrategy(tErr);
			}
			// 流转网关信息(incomingGatewayType)(mergeGatewayType) // branchGatewayType
			tExtendAutoTask.setIncomingGatewayType(TGatewayType.Enum.forString(UtilJson.optString(propertiesMap, "incomingGatewayType")));
			tExtendAutoTask.setBranchGatewayType(TGatewayType.Enum.forString(UtilJson.optString(propertiesMap, "branchGatewayType")));
		} catch (Exception e) {
			// Any failure is only printed. Setters that ran before it stay applied on the XML
			// object, and later ones are skipped.
			e.printStackTrace();
		}
	}

	/**
	 * <pre>
	 * 从JSONObject中获取出错策略和网关信息.
	 * ErrorStrategyModel类中定义了错误策略的信息.数据库持久化的字段
	 * 网关信息由     incomingGatewayType(mergeGatewayType) 与 branchGatewayType 构成,具体的规则如下:
	 * 1.incomingGatewayType(mergeGatewayType)  :  发散方式成为汇聚节点
	 * 2.branchGatewayType                      :  本节点发散节点的汇聚方式
	 * </pre>
	 * @param autoTask  AutoTaskModel
	 * @param extension  JSONObject
	 */
	protected void setAutoTaskFromJson(AutoTaskModel autoTask,JSONObject extension){

		
		// This overload differs from setAutoTaskFromJson(JSONObject, AutoTaskModel) only in
		// parameter order and strategy handling. Here a missing strategy is replaced by an empty
		// object, so the model receives whatever readJson builds from "{}" instead of being left
		// out.
		try {
			JSONObject strategy = extension.getJSONObject("errorStrategyModel");
			if(strategy == null){
				strategy = new JSONObject();
			}
			// The strategy is round-tripped through its string form and deserialized by
			// UtilSerialize rather than converted by fastjson directly.
			ErrorStrategyModel es = UtilSerialize.readJson(strategy.toString(), ErrorStrategyModel.class);
			autoTask.setErrorStrategyModel(es);
			autoTask.setIncomingGatewayType(UtilJson.optString(extension, "incomingGatewayType"));
			autoTask.setBranchGatewayType(UtilJson.optString(extension, "branchGatewayType"));
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Copies the auto-task settings from propertiesMap into another JSON object. Unlike the other
	 * helpers, it has no exception handling, so failures reach the caller.
	 */
	protected void setTAutoTaskFromJson(JSONObject extension,JSONObject propertiesMap){

		JSONObject strategy = propertiesMap.getJSONObject("errorStrategyModel");
		if (strategy == null) {
			strategy = new JSONObject();
		}
		// When a strategy is present, the same JSONObject instance is put into extension, so later
		// edits to it show up in both objects.
		extension.put("errorStrategyModel", strategy);
		// GatewayType.Parallel.name() is the string "Parallel". It is passed to optString as the
		// fallback for both gateway types.
		extension.put("incomingGatewayType", UtilJson.optString(propertiesMap,"incomingGatewayType",GatewayType.Parallel.name()));
		extension.put("branchGatewayType",UtilJson.optString(propertiesMap,"branchGatewayType",GatewayType.Parallel.name()));

	}

	/**
	 * Adds one typed event-definition child to the XML event. addNewEventDefinition appends a
	 * generic child, and substitute swaps it for the concrete element name and schema type so the
	 * type-specific setters work. Each event element accepts only certain kinds. Start: message,
	 * timer, signal. End: terminate, message, signal, error, cancel, compensate. Boundary:
	 * message, signal, compensate, error, cancel, timer. Intermediate catch: timer, message,
	 * signal. Intermediate throw: message, signal, compensate.
	 */
	private TEventDefinition createTEventDef(EventDefinition eventDefinition,TEvent tEvent) {
		Object o = null;
		if(tEvent instanceof TStartEvent){
			TStartEvent tStartEvent = (TStartEvent) tEvent;
			if(eventDefinition instanceof MessageEventDefinition){
				o = (TMessageEventDefinition) tStartEvent.addNewEventDefinition().substitute(
												MessageEventDefinitionDocument.type.getDocumentElementName(),
												TMessageEventDefinition.type);
			}else if(eventDefinition instanceof TimerEventDefinition){
				o = (TTimerEventDefinition) tStartEvent.addNewEventDefinition().substitute(
												TimerEventDefinitionDocument.type.getDocumentElementName(),
												TTimerEventDefinition.type);
			}else if(eventDefinition instanceof SignalEventDefinition){
				o = (TSignalEventDefinition) tStartEvent.addNewEventDefinition().substitute(
												SignalEventDefinitionDocument.type.getDocumentElementName(),
												TSignalEventDefinition.type);
			}
		}else if(tEvent instanceof TEndEvent){
			TEndEvent tEndEvent = (TEndEvent) tEvent;
			if(eventDefinition instanceof TerminateEventDefinition){
				o = (TTerminateEventDefinition) tEndEvent.addNewEventDefinition().substitute(
												TerminateEventDefinitionDocument.type.getDocumentElementName(),
												TTerminateEventDefinition.type);
			}else if(eventDefinition instanceof MessageEventDefinition){
				o = (TMessageEventDefinition) tEndEvent.addNewEventDefinition().substitute(
												MessageEventDefinitionDocument.type.getDocumentElementName(),
												TMessageEventDefinition.type);
			}else if(eventDefinition instanceof SignalEventDefinition){
				o = (TSignalEventDefinition) tEndEvent.addNewEventDefinition().substitute(
												SignalEventDefinitionDocument.type.getDocumentElementName(),
												TSignalEventDefinition.type);
			}else if(eventDefinition instanceof ErrorEventDefinition){
				o = (TErrorEventDefinition) tEndEvent.addNewEventDefinition().substitute(
												ErrorEventDefinitionDocument.type.getDocumentElementName(),
												TErrorEventDefinition.type);
			}else if(eventDefinition instanceof CancelEventDefinition){
				o = (TCancelEventDefinition) tEndEvent.addNewEventDefinition().substitute(
												CancelEventDefinitionDocument.type.getDocumentElementName(),
												TCancelEventDefinition.type);
			}else if(eventDefinition instanceof CompensateEventDefinition){
				o = (TCompensateEventDefinition) tEndEvent.addNewEventDefinition().substitute(
												CompensateEventDefinitionDocument.type.getDocumentElementName(),
												TCompensateEventDefinition.type);
			}
		}else if(tEvent instanceof TBoundaryEvent){
			TBoundaryEvent tBoundaryEvent = (TBoundaryEvent) tEvent;
			if(eventDefinition instanceof MessageEventDefinition){
				o = (TMessageEventDefinition) tBoundaryEvent.addNewEventDefinition().substitute(
												MessageEventDefinitionDocument.type.getDocumentElementName(),
												TMessageEventDefinition.type);
			}else if(eventDefinition instanceof SignalEventDefinition){
				o = (TSignalEventDefinition) tBoundaryEvent.addNewEventDefinition().substitute(
												SignalEventDefinitionDocument.type.getDocumentElementName(),
												TSignalEventDefinition.type);
			}else if(eventDefinition instanceof CompensateEventDefinition){
				o = (TCompensateEventDefinition) tBoundaryEvent.addNewEventDefinition().substitute(
												CompensateEventDefinitionDocument.type.getDocumentElementName(),
												TCompensateEventDefinition.type);
			}else if(eventDefinition instanceof ErrorEventDefinition){
				o = (TErrorEventDefinition) tBoundaryEvent.addNewEventDefinition().substitute(
												ErrorEventDefinitionDocument.type.getDocumentElementName(),
												TErrorEventDefinition.type);
			}else if(eventDefinition instanceof CancelEventDefinition){
				o = (TCancelEventDefinition) tBoundaryEvent.addNewEventDefinition().substitute(
												CancelEventDefinitionDocument.type.getDocumentElementName(),
												TCancelEventDefinition.type);
			}else if(eventDefinition instanceof TimerEventDefinition){
				o = (TTimerEventDefinition) tBoundaryEvent.addNewEventDefinition().substitute(
												TimerEventDefinitionDocument.type.getDocumentElementName(),
												TTimerEventDefinition.type);
			}
		}else if(tEvent instanceof TIntermediateCatchEvent){
			TIntermediateCatchEvent tIntermediateCatchEvent = (TIntermediateCatchEvent) tEvent;
			if(eventDefinition instanceof TimerEventDefinition){
				o = (TTimerEventDefinition) tIntermediateCatchEvent.addNewEventDefinition().substitute(
												TimerEventDefinitionDocument.type.getDocumentElementName(),
												TTimerEventDefinition.type);
			}else if(eventDefinition instanceof MessageEventDefinition){
				o = (TMessageEventDefinition) tIntermediateCatchEvent.addNewEventDefinition().substitute(
												MessageEventDefinitionDocument.type.getDocumentElementName(),
												TMessageEventDefinition.type);
			}else if(eventDefinition instanceof SignalEventDefinition){
				o = (TSignalEventDefinition) tIntermediateCatchEvent.addNewEventDefinition().substitute(
												SignalEventDefinitionDocument.type.getDocumentElementName(),
												TSignalEventDefinition.type);
			}
		}else if(tEvent instanceof TIntermediateThrowEvent){
			TIntermediateThrowEvent tIntermediateThrowEvent = (TIntermediateThrowEvent) tEvent;
			if(eventDefinition instanceof MessageEventDefinition){
				o = (TMessageEventDefinition) tIntermediateThrowEvent.addNewEventDefinition().substitute(
												MessageEventDefinitionDocument.type.getDocumentElementName(),
												TMessageEventDefinition.type);
			}else if(eventDefinition instanceof SignalEventDefinition){
				o = (TSignalEventDefinition) tIntermediateThrowEvent.addNewEventDefinition().substitute(
												SignalEventDefinitionDocument.type.getDocumentElementName(),
												TSignalEventDefinition.type);
			}else if(eventDefinition instanceof CompensateEventDefinition){
				o = (TCompensateEventDefinition) tIntermediateThrowEvent.addNewEventDefinition().substitute(
												CompensateEventDefinitionDocument.type.getDocumentElementName(),
												TCompensateEventDefinition.type);
			}

		}
		// For any other pairing, for example an ErrorEventDefinition on a TIntermediateCatchEvent,
		// no child has been added and o is still null. The method then fails instead of returning
		// null.
		if(o == null){
			
			throw new IllegalArgumentException();
		}
		// The substituted object is returned typed as TEventDefinition, so the caller can test its
		// concrete class with instanceof.
		return (TEventDefinition)o;
	}
	
	
	/**
	 * 将内存对象(EventDefinition)数据对象转换成Scheme对应的数据对象(TEventDefinition),并将其转换成的结构设置到Event节点上
	 * 
	 * 
	 * 
	 * @param event
	 * @param tEvent
	 */
	protected void setEventDefinitions(Event event,TEvent tEvent,TDefinitions tDefinitions) {
		// Writes each modeler definition into the XML event in list order. If createTEventDef
		// throws partway, the definitions already written stay on tEvent.
		List<EventDefinition> eventDefinitions = event.getEventDefinitionList();//事件定义列表（如果有的话）

		for(EventDefinition eventDefinition:eventDefinitions){
			TEventDefinition tEventDefinition = createTEventDef(eventDefinition, tEvent);
			// The branch is chosen from the XML object's type, which createTEventDef derived from
			// the modeler class, so the matching downcast of eventDefinition holds.
			if(tEventDefinition instanceof TMessageEventDefinition){
				MessageEventDefinition startMessageEventDefinition = (MessageEventDefinition) eventDefinition;
				TMessageEventDefinition tMessageEventDefinition = (TMessageEventDefinition) tEventDefinition;
				tMessageEventDefinition.setId(startMessageEventDefinition.getId());

				String messageRef = null;
				// messageRef is resolved by name. The definition's properties are wrapped in a
				// SignalEventDefModel so SignalEventUtil can extract a name, and the first
				// TMessage root with that name supplies its id.
				TRootElement[] roots = tDefinitions.getRootElementArray();
				if(roots != null){
					SignalEventDefModel def = new SignalEventDefModel();
					def.setExtension(startMessageEventDefinition.getProperties());
					SignalEventUtil su = new SignalEventUtil(def);
					for(int i=0;i<roots.length;i++){
						if(roots[i] instanceof TMessage){
							String name = ((TMessage)roots[i]).getName();
							if(su.getName().equals(name)){
								messageRef = ((TMessage)roots[i]).getId();
								break;
							}
						}
					}
				}
				// If no TMessage has that name, the definition is written without a messageRef.
				if(messageRef != null){
					tMessageEventDefinition.setMessageRef(new QName(messageRef));
				}

				
				// An existing extensionElements container is reused; one is created only when
				// absent.
				TExtensionElements tExtensionElements = tMessageEventDefinition.getExtensionElements();
				if(tExtensionElements == null){
					tExtensionElements = tMessageEventDefinition.addNewExtensionElements();
				}
					
				XmlCursor extensionElementsCursor = tExtensionElements.newCursor();
				// Moving from the container's start token places the cursor inside it.
				// beginElement then creates the extension element in the module's namespace and
				// leaves the cursor inside that new element.
				extensionElementsCursor.toNextToken();
				extensionElementsCursor.beginElement(EXTENSION, "http://www.evvalio.com.cn/bpmn");
				// The properties JSON goes in as character text, so XMLBeans escapes it on save.
				// createTEventDef reads it back with getTextValue.
				extensionElementsCursor.insertChars(startMessageEventDefinition.getProperties());
				// The cursor is disposed once the text is in place, which releases its hold on the
				// XML store.
				extensionElementsCursor.dispose();
				
			}else if(tEventDefinition instanceof TTimerEventDefinition){
				TimerEventDefinition startTimerEventDefinition = (TimerEventDefinition) eventDefinition;
				TTimerEventDefinition tTimerEventDefinition = (TTimerEventDefinition) tEventDefinition;
				//时间定义id
				if(startTimerEventDefinition.getId()!= null && !"".equals(startTimerEventDefinition.getId())){
					// The id is copied only when non-empty; otherwise the new XML definition has
					// no id attribute.
					tTimerEventDefinition.setId(startTimerEventDefinition.getId());
				}
				/**
				 * APPSTUDIO扩展属性
				 */
				TExtensionElements tExtensionElements = tTimerEventDefinition.getExtensionElements();
				// Timer definitions get the same extension child as message definitions but no
				// root-element reference.
				if(tExtensionElements == null){
					tExtensionElements = tTimerEventDefinition.addNewExtensionElements();
				}
				XmlCursor extensionElementsCursor = tExtensionElements.newCursor();
				extensionElementsCursor.toNextToken();
				extensionElementsCursor.beginElement(EXTENSION, "http://www.evvalio.com.cn/bpmn");
				extensionElementsCursor.insertChars(startTimerEventDefinition.getProperties());
				extensionElementsCursor.dispose();
			}else if(tEventDefinition instanceof TSignalEventDefinition){
				SignalEventDefinition startSignalEventDefinition = (SignalEventDefinition) eventDefinition;
				TSignalEventDefinition tSignalEventDefinition = (TSignalEventDefinition) tEventDefinition;
				if(!UtilString.isEmpty(startSignalEventDefinition.getId())){
					tSignalEventDefinition.setId(startSignalEventDefinition.getId());
				}
				// Same lookup as for messages, but against TSignal root elements; the first
				// TSignal with the matching name supplies signalRef.
				String sigRef = null;
				TRootElement[] roots = tDefinitions.getRootElementArray();
				if(roots != null){
					SignalEventDefModel  def = new SignalEventDefModel();
					def.setExtension(startSignalEventDefinition.getProperties());
					SignalEventUtil su = new SignalEventUtil(def);
					for(int i=0;i<roots.length;i++){
						if(roots[i] instanceof TSignal){
							String sigName = ((TSignal)roots[i]).getName();
							if(su.getName().equals(sigName)){
								sigRef = ((TSignal)roots[i]).getId();
								break;
							}
						}
					}
				}
				if(sigRef != null){
					tSignalEventDefinition.setSignalRef(new QName(sigRef));
				}
				// The signal's properties are stored in its own extension child, the same way as
				// for message and timer definitions.
				TExtensionElements tExtensionElements = tSignalEventDefinition.getExtensionElements();
				if(tExtensionElements == null){
					tExtensionElements = tSignalEventDefinition.addNewExtensionElements();
				}
				XmlCursor extensionElementsCursor = tExtensionElements.newCursor();
				extensionElementsCursor.toNextToken();
				extensionElementsCursor.beginElement(EXTENSION, "http://www.evvalio.com.cn/bpmn");
				extensionElementsCursor.insertChars(startSignalEventDefinition.getProperties());
				extensionElementsCursor.dispose();
			}else if(tEventDefinition instanceof TTerminateEventDefinition){
				 TerminateEventDefinition terminateEventDefinition = (TerminateEventDefinition) eventDefinition;
				 TTerminateEventDefinition tTerminateEventDefinition = (TTerminateEventDefinition) tEventDefinition;
				 // Only the id is carried over for terminate definitions.
				 tTerminateEventDefinition.setId(terminateEventDefinition.getId());
			}else if(tEventDefinition instanceof TErrorEventDefinition){
				ErrorEventDefinition errorEventDefinition = (ErrorEventDefinition) eventDefinition;
				TErrorEventDefinition tErrorEventDefinition = (TErrorEventDefinition) tEventDefinition;
				// The error code becomes the local part of errorRef. On import, getLocalPart
				// restores it as errorCode. An empty code writes no errorRef.
				tErrorEventDefinition.setId(errorEventDefinition.getId());
				if(!UtilString.isEmpty(errorEventDefinition.getErrorCode())){
					tErrorEventDefinition.setErrorRef(new QName(errorEventDefinition.getErrorCode()));
				}
			}else if(tEventDefinition instanceof TCancelEventDefinition){
				CancelEventDefinition cancelEventDefinition = (CancelEventDefinition) eventDefinition;
				TCancelEventDefinition tCancelEventDefinition = (TCancelEventDefinition) tEventDefinition;
				// Only the id is carried over for cancel definitions.
				tCancelEventDefinition.setId(cancelEventDefinition.getId());
			}else if(tEventDefinition instanceof TCompensateEventDefinition){
				CompensateEventDefinition compensateEventDefinition = (CompensateEventDefinition) eventDefinition;
				TCompensateEventDefinition tCompensateEventDefinition = (TCompensateEventDefinition) tEventDefinition;
				// waitForCompletion is written every time. activityRef is written only when
				// non-empty, and on import a missing reference comes back as "".
				tCompensateEventDefinition.setWaitForCompletion(compensateEventDefinition.getWaitForCompletion());
				if(compensateEventDefinition.getActivityRef() != null && !"".equals(compensateEventDefinition.getActivityRef())){
					tCompensateEventDefinition.setActivityRef(new QName(compensateEventDefinition.getActivityRef()));
				}
				tCompensateEventDefinition.setId(compensateEventDefinition.getId());
			}
			
		}
		
	}
	
	

	/**
	 * Import counterpart of setEventDefinitions: one XML definition becomes one modeler definition
	 * appended to eventDefinitionList. Only the parameter types tell this overload apart from the
	 * export helper. XML definition types not listed here are skipped without adding anything.
	 */
	protected void createTEventDef(TEventDefinition tEventDefinition, List<EventDefinition> eventDefinitionList) {
		if(tEventDefinition instanceof TTimerEventDefinition){
			TTimerEventDefinition tTimerEventDefinition = (TTimerEventDefinition) tEventDefinition;
			TimerEventDefinition timerEventDefinition = new TimerEventDefinition();
			timerEventDefinition.setId(tTimerEventDefinition.getId());
			TExtensionElements tExtensionElements = tEventDefinition.getExtensionElements();
			// With no extensionElements container, the properties default to "{}".
			if(tExtensionElements == null){
				timerEventDefinition.setProperties("{}");
			}else{
				XmlCursor textensionElementsCursor = tExtensionElements.newCursor();
				// The path finds extension children of the container in the same namespace that
				// setEventDefinitions writes. toNextSelection moves to the first hit, and its text
				// value becomes the properties.
				textensionElementsCursor.selectPath("declare namespace any='http://www.evvalio.com.cn/bpmn'; $this/any:extension");
				XmlObject obj = textensionElementsCursor.toNextSelection() ? textensionElementsCursor.getObject() : null;
				// If the container exists but has no extension child, setProperties is not called,
				// and the definition keeps its class's default properties.
				if(obj != null){
					timerEventDefinition.setProperties(obj.newCursor().getTextValue());
				}
			}
			eventDefinitionList.add(timerEventDefinition);
		}else if(tEventDefinition instanceof TMessageEventDefinition){
			TMessageEventDefinition tMessageEventDefinition = (TMessageEventDefinition) tEventDefinition;
			MessageEventDefinition messageEventDefinition = new MessageEventDefinition();
			messageEventDefinition.setId(tMessageEventDefinition.getId());
			TExtensionElements tExtensionElements = tEventDefinition.getExtensionElements();
			// Message definitions follow the same extension lookup as timer definitions.
			if(tExtensionElements == null){
				messageEventDefinition.setProperties("{}");
			}else{
				XmlCursor textensionElementsCursor = tExtensionElements.newCursor();
				textensionElementsCursor.selectPath("declare namespace any='http://www.evvalio.com.cn/bpmn'; $this/any:extension");
				XmlObject obj = textensionElementsCursor.toNextSelection() ? textensionElementsCursor.getObject() : null;
				if(obj != null){
					messageEventDefinition.setProperties(obj.newCursor().getTextValue());
				}
			}
			eventDefinitionList.add(messageEventDefinition);
		}else if(tEventDefinition instanceof TSignalEventDefinition){
			TSignalEventDefinition tSignalEventDefinition = (TSignalEventDefinition) tEventDefinition;
			SignalEventDefinition  signalEventDefinition = new SignalEventDefinition ();
			signalEventDefinition.setId(tSignalEventDefinition.getId());
			TExtensionElements tExtensionElements = tEventDefinition.getExtensionElements();
			// Signal definitions follow the same extension lookup as timer definitions.
			if(tExtensionElements == null){
				signalEventDefinition.setProperties("{}");
			}else{
				XmlCursor textensionElementsCursor = tExtensionElements.newCursor();
				textensionElementsCursor.selectPath("declare namespace any='http://www.evvalio.com.cn/bpmn'; $this/any:extension");
				XmlObject obj = textensionElementsCursor.toNextSelection() ? textensionElementsCursor.getObject() : null;
				if(obj != null){
					signalEventDefinition.setProperties(obj.newCursor().getTextValue());
				}
			}
			eventDefinitionList.add(signalEventDefinition);
		}else if(tEventDefinition instanceof TTerminateEventDefinition){
			TTerminateEventDefinition tTerminateEventDefinition = (TTerminateEventDefinition) tEventDefinition;
			TerminateEventDefinition  terminateEventDefinition = new TerminateEventDefinition ();
			terminateEventDefinition.setId(tTerminateEventDefinition.getId());
			eventDefinitionList.add(terminateEventDefinition);
		}else if(tEventDefinition instanceof TErrorEventDefinition){
			TErrorEventDefinition tErrorEventDefinition = (TErrorEventDefinition) tEventDefinition;
			ErrorEventDefinition  errorEventDefinition = new ErrorEventDefinition ();
			errorEventDefinition.setId(tErrorEventDefinition.getId());
			// Only the QName's local part is kept as errorCode; a namespace on errorRef is
			// dropped.
			if(tErrorEventDefinition.getErrorRef() != null){
				errorEventDefinition.setErrorCode(tErrorEventDefinition.getErrorRef().getLocalPart());
			}
			eventDefinitionList.add(errorEventDefinition);
		}else if(tEventDefinition instanceof TCancelEventDefinition){
			TCancelEventDefinition tCancelEventDefinition = (TCancelEventDefinition) tEventDefinition;
			CancelEventDefinition  cancelEventDefinition = new CancelEventDefinition ();
			cancelEventDefinition.setId(tCancelEventDefinition.getId());
			eventDefinitionList.add(cancelEventDefinition);
		}else if(tEventDefinition instanceof TCompensateEventDefinition){
			TCompensateEventDefinition tCompensateEventDefinition = (TCompensateEventDefinition) tEventDefinition;
			CompensateEventDefinition  compensateEventDefinition = new CompensateEventDefinition ();
			compensateEventDefinition.setId(tCompensateEventDefinition.getId());
			compensateEventDefinition.setWaitForCompletion(tCompensateEventDefinition.getWaitForCompletion());
			// Any exception while reading activityRef is treated like a missing reference and
			// falls back to an empty string.
			try{
				QName q = tCompensateEventDefinition.getActivityRef();
				compensateEventDefinition.setActivityRef(q == null ? "" : q.getLocalPart());
			}catch(Exception e){
				compensateEventDefinition.setActivityRef("");
			}
			eventDefinitionList.add(compensateEventDefinition);
		}

	}


	protected void getEventDefinitions(Event event, TEvent tEvent) {
		
		// The modeler event and the XML event must be of the corresponding kind; a mismatched
		// pair, such as StartEvent with TEndEvent, leaves the event unchanged.
		if(event instanceof StartEvent && tEvent instanceof TStartEvent){
			TStartEvent tStartEvent = (TStartEvent) tEvent;
			StartEvent startEvent = (StartEvent) event;
			TEventDefinition[] tEventDefinitions = tStartEvent.getEventDefinitionArray();
			List<EventDefinition>  eventDefinitionList = new ArrayList<>();
			// Definitions are converted in document order into a fresh list.
			for(TEventDefinition tEventDefinition:tEventDefinitions){
				createTEventDef(tEventDefinition, eventDefinitionList);
			}
			// The fresh list replaces the event's existing list rather than being merged with it.
			startEvent.setEventDefinitionList(eventDefinitionList);
		}else if(event instanceof EndEvent && tEvent instanceof TEndEvent){
			TEndEvent tEndEvent = (TEndEvent) tEvent;
			EndEvent endEvent = (EndEvent) event;
			TEventDefinition[] tEventDefinitions = tEndEvent.getEventDefinitionArray();
			List<EventDefinition> eventDefinitionList = new ArrayList<>();
			for(TEventDefinition tEventDefinition:tEventDefinitions){
				createTEventDef(tEventDefinition, eventDefinitionList);
			}
			endEvent.setEventDefinitionList(eventDefinitionList);
		}else if(event instanceof BoundaryEvent && tEvent instanceof TBoundaryEvent){
			TBoundaryEvent tBoundaryEvent = (TBoundaryEvent) tEvent;
			BoundaryEvent boundaryEvent = (BoundaryEvent) event;
			TEventDefinition[] tEventDefinitions = tBoundaryEvent.getEventDefinitionArray();
			List<EventDefinition>  eventDefinitionList = new ArrayList<>();
			for(TEventDefinition tEventDefinition:tEventDefinitions){
				createTEventDef(tEventDefinition, eventDefinitionList);
			}
			boundaryEvent.setEventDefinitionList(eventDefinitionList);
		}else if(event instanceof IntermediateCatchEvent && tEvent instanceof TIntermediateCatchEvent){
			TIntermediateCatchEvent tIntermediateCatchEvent = (TIntermediateCatchEvent) tEvent;
			IntermediateCatchEvent intermediateCatchEvent = (IntermediateCatchEvent) event;
			TEventDefinition[] tEventDefinitions = tIntermediateCatchEvent.getEventDefinitionArray();
			List<EventDefinition>  eventDefinitionList = new ArrayList<>();
			for(TEventDefinition tEventDefinition:tEventDefinitions){
				createTEventDef(tEventDefinition, eventDefinitionList);
			}
			intermediateCatchEvent.setEventDefinitionList(eventDefinitionList);
		}else if(event instanceof IntermediateThrowEvent && tEvent instanceof TIntermediateThrowEvent){
			TIntermediateThrowEvent tIntermediateThrowEvent = (TIntermediateThrowEvent) tEvent;
			IntermediateThrowEvent intermediateThrowEvent = (IntermediateThrowEvent) event;
			TEventDefinition[] tEventDefinitions = tIntermediateThrowEvent.getEventDefinitionArray();
			List<EventDefinition>  eventDefinitionList = new ArrayList<>();
			for(TEventDefinition tEventDefinition:tEventDefinitions){
				createTEventDef(tEventDefinition, eventDefinitionList);
			}
			intermediateThrowEvent.setEventDefinitionList(eventDefinitionList);
		}
		
	}

	/**
	 * Reads the error strategy and gateway types from an XML auto task into the engine model. Any
	 * other XmlObject is ignored.
	 */
	protected void getAutoTaskModelFromTAutoTaskAndPutProcessDefModel(XmlObject schemaXML,
			AutoTaskModel autoTaskModel) {

		if (schemaXML instanceof TExtendAutoTask) {
			try {

				TExtendAutoTask tExtendAutoTask = (TExtendAutoTask) schemaXML;
				// If the task has no error strategy, the first getter on the null result throws a
				// NullPointerException, which is caught below. The model then gets neither a
				// strategy nor gateway types.
				TErrorStrategy tErrorStrategy = tExtendAutoTask.getErrorStrategy();
				ErrorStrategyModel error = new ErrorStrategyModel();
				error.setRetryPeriod(tErrorStrategy.getRetryPeriod());
				error.setRetrytimes(tErrorStrategy.getRetrytimes());
				error.setRollbackId(tErrorStrategy.getRollbackId());
				error.setStrategyType(tErrorStrategy.getStrategyType());
				autoTaskModel.setErrorStrategyModel(error);
				// The enum's toString gives its schema string value, which is stored as plain text
				// on the model.
				autoTaskModel.setIncomingGatewayType(tExtendAutoTask.getIncomingGatewayType().toString());// 发散方式成为汇聚节点
				autoTaskModel.setBranchGatewayType(tExtendAutoTask.getBranchGatewayType().toString());

			} catch (Exception e) {
				// Failures are printed and swallowed, so the caller cannot tell a partial copy
				// from a complete one.
				e.printStackTrace();
			}
		}
	}

	public void setGatewayFromJson(GatewayModel gatewayModel,JSONObject propertiesMap){
		// Only id and name are copied from the properties; any other gateway settings are not read
		// here.
		gatewayModel.setId(UtilJson.optString(propertiesMap, "id"));
		gatewayModel.setName(UtilJson.optString(propertiesMap, "name"));

	}
	/**
	 * Converts each XML data input association to an InAssociation and each output association to
	 * an OutAssociation, in document order. Both go through the shared toDataAssociation.
	 */
	protected void addDataAssociation(TServiceTask tServiceTask,ServiceTaskModel serviceTaskModel) {
		TDataInputAssociation[] inputs = tServiceTask.getDataInputAssociationArray();
		TDataOutputAssociation[] outputs = tServiceTask.getDataOutputAssociationArray();
		if(inputs != null){
			for (TDataInputAssociation inputAssociation : inputs) {
				InAssociation in = new InAssociation();
				toDataAssociation(inputAssociation, in);
				serviceTaskModel.addDataInputAssociation(in);
			}
		}
		if(outputs != null){
			for (TDataOutputAssociation dataOutputAssociation : outputs) {
				OutAssociation out = new OutAssociation();
				toDataAssociation(dataOutputAssociation, out);
				serviceTaskModel.addDataOutputAssociation(out);
			}
		}
	}
	/**
	 * Copies source references, the target reference, an optional transformation and the
	 * assignments from one XML data association into the engine association. It serves both input
	 * and output associations.
	 */
	private void toDataAssociation(TDataAssociation dataOutputAssociation, AbstractDataAssociation ass) {
		String[] sfs = dataOutputAssociation.getSourceRefArray();
		dataOutputAssociation.getTargetRef();
		if(sfs != null){
			// Source references are appended in document order; nothing is cleared first.
			for (String sf : sfs) {
				ass.addSourceRef(sf);
			}
		}
		ass.setTargetRef(dataOutputAssociation.getTargetRef());
		TFormalExpression fe = dataOutputAssociation.getTransformation();
		if(fe != null){
			// The transformation is stored as its XML text from xmlText, so markup inside the
			// expression is kept. The assignments below keep only text values.
			ass.setTransformation(dataOutputAssociation.getTransformation().xmlText());
		}
		TAssignment[] as = dataOutputAssociation.getAssignmentArray();
		if (as != null){
			// Each assignment must have both a from and a to expression; a missing one makes
			// newCursor fail with a NullPointerException, which is not caught here.
			for (TAssignment assignment : as) {
				TExpression from = assignment.getFrom();
				XmlCursor tselectionCursor = from.newCursor();
				// The path "$this" selects the expression node itself, and toNextSelection moves
				// the cursor onto it, so getTextValue returns that node's full text content.
				tselectionCursor.selectPath("declare namespace any='http://www.omg.org/spec/BPMN/20100524/MODEL'; $this");
				tselectionCursor.toNextSelection();
				TExpression to = assignment.getTo();
				XmlCursor toCursor = to.newCursor();
				toCursor.selectPath("declare namespace any='http://www.omg.org/spec/BPMN/20100524/MODEL'; $this");
				toCursor.toNextSelection();
				// The from text and the to text become one Assignment, added in document order.
				ass.addAssignment(new Assignment(tselectionCursor.getTextValue(),toCursor.getTextValue()));
			}
		}
	}

}
