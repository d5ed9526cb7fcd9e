/*
 * Checks a BPMN diagram model for structural errors and then, if none are found, checks the
 * attached process definition for broken references and missing required settings. Level-two
 * checks walk the diagram's lists of events, flows, tasks and gateways. Level-three checks walk
 * the ProcessDefinition taken from the first process's extension model. Every check reports
 * through putError, which turns an error code into a ValidateMessageModel built from the shared
 * static error tables and pushes it onto the caller's LinkedList. putError keeps at most one
 * message per element id, so the order of the checks decides which error an element shows, and
 * most errors about the process as a whole share the empty id.
 */
package com.evvalio.bpms.bpmn.modeler.validate;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.CallActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.ComplexGatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.ConditionItem;
import com.evvalio.bpms.bpmn.engine.model.def.EndEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.ErrorEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.EventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.EventModel;
import com.evvalio.bpms.bpmn.engine.model.def.ExclusiveGatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.GatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.InclusiveGatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.MessageEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.NotifyPolicyModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessVarModel;
import com.evvalio.bpms.bpmn.engine.model.def.SequenceFlowModel;
import com.evvalio.bpms.bpmn.engine.model.def.SignalEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.TimerEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.CommentModel;
import com.evvalio.bpms.bpmn.modeler.constant.BPMNErrorConstant;
import com.evvalio.bpms.bpmn.modeler.model.BaseElement;
import com.evvalio.bpms.bpmn.modeler.model.Collaboration;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.evvalio.bpms.bpmn.modeler.model.LaneSet;
import com.evvalio.bpms.bpmn.modeler.model.Participant;
import com.evvalio.bpms.bpmn.modeler.model.Process;
import com.evvalio.bpms.bpmn.modeler.model.artifact.TextAnnotation;
import com.evvalio.bpms.bpmn.modeler.model.linker.SequenceFlow;
import com.evvalio.bpms.bpmn.modeler.model.node.Activity;
import com.evvalio.bpms.bpmn.modeler.model.node.CallActivity;
import com.evvalio.bpms.bpmn.modeler.model.node.Node;
import com.evvalio.bpms.bpmn.modeler.model.node.Transaction;
import com.evvalio.bpms.bpmn.modeler.model.node.event.definition.EventDefinition;
import com.evvalio.bpms.bpmn.modeler.model.node.event.definition.imp.ErrorEventDefinition;
import com.evvalio.bpms.bpmn.modeler.model.node.event.definition.imp.TimerEventDefinition;
import com.evvalio.bpms.bpmn.modeler.model.node.event.imp.BoundaryEvent;
import com.evvalio.bpms.bpmn.modeler.model.node.event.imp.EndEvent;
import com.evvalio.bpms.bpmn.modeler.model.node.event.imp.IntermediateCatchEvent;
import com.evvalio.bpms.bpmn.modeler.model.node.event.imp.IntermediateThrowEvent;
import com.evvalio.bpms.bpmn.modeler.model.node.event.imp.StartEvent;
import com.evvalio.bpms.bpmn.modeler.model.node.gateway.Gateway;
import com.evvalio.bpms.bpmn.modeler.model.node.gateway.imp.ComplexGateway;
import com.evvalio.bpms.bpmn.modeler.model.node.gateway.imp.EventBasedGateway;
import com.evvalio.bpms.bpmn.modeler.model.node.gateway.imp.ExclusiveGateway;
import com.evvalio.bpms.bpmn.modeler.model.node.gateway.imp.InclusiveGateway;
import com.evvalio.bpms.bpmn.modeler.model.node.gateway.imp.ParallelGateway;
import com.evvalio.bpms.bpmn.modeler.model.node.task.Task;
import com.evvalio.bpms.bpmn.modeler.model.node.task.imp.UserTask;
import com.evvalio.bpms.bpmn.modeler.util.BPMNErrorUtil;
import com.evvalio.bpms.bpmn.modeler.util.CallActivityUtil;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.BPMNDefException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.sf.ezmorph.bean.MorphDynaBean;

import org.apache.xmlbeans.impl.common.XMLChar;

/**
 * 二级验证和三级验证
 *
 */
public class BPMNValidate
{

	public static LinkedList<ValidateMessageModel> getAllNodeValidateResult(LinkedList<ValidateMessageModel> validateResult,Definitions definitions) throws BPMNDefException
	{
		// Level two runs first and the same list is returned at once if it now holds anything;
		// only a diagram with no level-two messages gets the level-three definition checks. Each
		// level uses a fresh instance that holds no state, so all results travel in the passed
		// list. A list that is already non-empty on entry also skips level three, because the size
		// test counts existing entries.
		new BPMNValidate().validateLevel2(validateResult, definitions);
		if(validateResult.size()>0)
		{
			return validateResult;
		}
		else
		{
			//如果二级校验都没有出现错误，就进行三级校验
			new BPMNValidate().validateLevel3(validateResult, definitions);
		}
		return validateResult;
	}
	
	public void validateLevel2(LinkedList<ValidateMessageModel> validateResult,Definitions definitions)
	{
		// Requires at least one process, since get(0) runs before the size test. Three gate checks
		// (several processes, a pool without lanes, an empty diagram) each return as soon as they
		// add an error; after them the element checks all run and accumulate, with earlier checks
		// winning any clash on an element id.
		Process process = definitions.getProcesses().get(0);
		if(definitions.getProcesses().size()>1)
		{   //多个流程不能同时存在画布中
			// Several processes on one canvas give ERROR0620 with an empty id and end level two at
			// once.
			HashMap<String, String> map = putMap("","","");;
			putError(map, "ERROR0620", validateResult);
			if(validateResult.size()>0)
			{
				return;
			}
		}
		if(null!=process)
		{   //协作关系存在的情况下，不能没有泳道关系
			// A collaboration with at least one participant requires a lane set holding at least
			// one lane; otherwise ERROR0621 is reported against the first pool's id and name.
			Collaboration collaboration = definitions.getCollaboration();
			if(collaboration!=null)
			{
				List<Participant> pools = collaboration.getParticipants();
				if(pools!=null)
				{
					if(pools.size()>0)
					{
						LaneSet laneSet = process.getLaneSet();
						if(laneSet==null || laneSet.getLanes()==null || laneSet.getLanes().size()==0)
						{   //协作关系存在的情况下，没有泳道关系
							HashMap<String, String> map = putMap("",pools.get(0).getId(),pools.get(0).getName());
							putError(map, "ERROR0621", validateResult);
							if(validateResult.size()>0)
							{
								return;
							}
						}
					}
				}
			}
			
			// An empty diagram stops here, so the later checks never report missing start events,
			// end events or flows on a blank canvas.
			validateDiagram(validateResult, definitions, process);
			if(validateResult.size()>0)
			{
				return;
			}
			//验证顺序流
			validateSequenceFlow(process, validateResult);
			
			//验证开始事件
			validateStartEvent(process, validateResult);
			
			//验证结束事件
			validateEndEvent(process, validateResult);
			
			//验证边界事件
			List<BoundaryEvent>  boundarEvents = process.getBoundaryEvents();
			validateBoundaryEvent(boundarEvents, validateResult, process);
			
			List tasks = process.getTasks();
			List gateways = process.getGateways();
			List callActivitys = process.getCallActivitys();
			process.getTextAnnotations();
			List intermediateThrowEvents = process.getIntermediateThrowEvents();
			List intermediateCatchEvents = process.getIntermediateCatchEvents();
			List subProcesses = process.getSubProcesses();
			// 验证用户任务
			validateList(tasks, validateResult, process);
			// Tasks and intermediate catch events pass through both validateList and
			// validateInvisibleGateway; because messages are unique per id, the multiple-incoming
			// error ERROR0521 only shows for a node that validateList left without a message.
			validateInvisibleGateway(tasks, validateResult, process);
			// 验证网关任务
			validateList(gateways, validateResult, process);
			//验证呼叫活动任务
			validateList(callActivitys, validateResult, process);
			
			// 验证事件任务中间事件投
			validateList(intermediateThrowEvents, validateResult, process);
			// 验证事件任务中间事件接
			validateList(intermediateCatchEvents, validateResult, process);
			validateInvisibleGateway(intermediateCatchEvents, validateResult, process);
			//验证子流程任务
			validateList(subProcesses, validateResult, process);
		}

	}

	/**
	 * 验证三级校验
	 * @param validateResult
	 * @param definitions
	 */
	private void validateLevel3(LinkedList<ValidateMessageModel> validateResult, Definitions definitions) 
	{
		Process process = definitions.getProcesses().get(0);
		// Level three reads the ProcessDefinition built for the first process; without one there
		// is nothing to cross-check and no message is added.
		ProcessDefinition pd=process.getProcessExtensionModel().getProcessDef();
		if(pd==null)
		{
			return;
		}
		//互斥活动
		String cancel=pd.getCancelProcessExclusiveActivities();
		// Each space-separated id in the mutually exclusive activity setting is checked; ids that
		// the cached definition still knows but the diagram lacks are reported as ERROR0540 by
		// activity name.
		String errorCede="ERROR0540";
		getTaskValidate(validateResult, process, pd, cancel,errorCede);
		getUserTaskValidate(pd,  validateResult, process);
		//检查顺序流条件
		getSequenceFlowAuditMenuValidate(pd, validateResult, process);
		//检查任务通知规则相关的
		getUserTaskNoticeValidate(pd,  validateResult, process);
		// Default-flow checks compare gateway models from the definition with the diagram's flows,
		// and the required-property checks run last.
		Map<String, GatewayModel> gateway = pd.getGateways();
		checkGatewayDefaultLine(validateResult, gateway, process);
		checkRequiredProperties(pd, validateResult, process);
	}

	private void checkRequiredProperties(ProcessDefinition pd, LinkedList<ValidateMessageModel> validateResult,Process process) 
	{
		// Session scope defaults to A when no user context is bound, so only an explicit C scope
		// skips these checks.
		String sessionScope="A";
		if(DispatcherRequest.getUserContext()!=null){
			sessionScope=DispatcherRequest.getUserContext().getSessionScope();
		}
		// A thread whose name contains batchReplace marks a batch operation; the thread name is
		// the only signal read for it.
		String name=Thread.currentThread().getName();
		if(name.contains("batchReplace")){
			//批量操作中,排除验证
			return;
		}
		if("C".equals(sessionScope)){
			//资源库设计器中,排除本次验证
			return;
		}
		// The exchange's command and parameters identify repository calls: the repository validate
		// command and any request with a non-empty versionId both skip the checks. The parameter
		// map is used directly, so it must be non-null once an exchange is present.
		if(DispatcherRequest.getContext()!=null){
			if(DispatcherRequest.getContext().getExchange()!=null){
				String cmd=DispatcherRequest.getContext().getExchange().getCmd();
				//流程校验
				if("COE_PAL_PL_RESPOSITORY_DESIGNER_BPMN_VALIDATE".equals(cmd)){
					//跳过资源库保存时的验证
					return;
				}
				Map<String, String> parameters=DispatcherRequest.getContext().getExchange().getParameters();
				String string=parameters.get("versionId");
				if(UtilString.isNotEmpty(string)){//如果是资源库发布调用
					return;
				}
			}
		}
		Map<String, EventModel> events=pd.getEvents();
		for (EventModel eventModel : events.values()) 
		{
			// Entries of the event definition list can be MorphDynaBean objects rather than typed
			// models; those are skipped, and only EventDefModel instances are checked.
			List<?> list=eventModel.getEventDefinitions();
			if(list!=null){
				for (int i = 0; i < list.size(); i++) {
					if(list.get(i) instanceof MorphDynaBean){
						continue;
					}
					if(list.get(i) instanceof EventDefModel){
						EventDefModel ed=(EventDefModel)list.get(i);
						// Signal, message and timer definitions each need a non-empty extension
						// (ERROR0710, ERROR0720, ERROR0740); an error definition needs an error
						// code only on an end event (ERROR0730). Several misses on one event still
						// yield one message, because they share the event's id.
						if(ed instanceof SignalEventDefModel){
							SignalEventDefModel sem=(SignalEventDefModel)ed;
							if(UtilString.isEmpty(sem.getExtension())){
								putError(eventModel.getId(), eventModel.getName(), "ERROR0710", validateResult);
							}
						}
						if(ed instanceof MessageEventDefModel){
							MessageEventDefModel msg=(MessageEventDefModel)ed;
							if(UtilString.isEmpty(msg.getExtension())){
								putError(eventModel.getId(), eventModel.getName(), "ERROR0720", validateResult);
							}
						}
						if((Object)ed instanceof ErrorEventDefModel){
							ErrorEventDefModel edm=(ErrorEventDefModel)(Object)ed;
							if(eventModel instanceof EndEventModel && UtilString.isEmpty(edm.getErrorCode()))
							{//结束事件中需要检查错误代码；开始事件中不需要；中间事件中不需要
								putError(eventModel.getId(), eventModel.getName(), "ERROR0730", validateResult);
							}
						}
						if((Object)ed instanceof TimerEventDefModel){
							TimerEventDefModel tem=(TimerEventDefModel)(Object)ed;
							if(UtilString.isEmpty(tem.getExtension())){
								putError(eventModel.getId(), eventModel.getName(), "ERROR0740", validateResult);
							}
						}
					}
				}
			}
		}
		List<ActivityModel> tasks=pd.getTaskList();
		if(tasks!=null){
			// A call activity needs both a sub-process definition id and a loop array, both read
			// through CallActivityUtil; either one empty gives ERROR0750.
			for (ActivityModel activityModel : tasks) {
				if(activityModel instanceof CallActivityModel){
					CallActivityModel callActivityModel=(CallActivityModel)activityModel;
					CallActivityUtil callActivityUtil=new CallActivityUtil(callActivityModel);
					if(UtilString.isEmpty(callActivityUtil.getSubProcessDefId()) || UtilString.isEmpty(callActivityUtil.getLoopArray())){
						putError(callActivityModel.getId(), callActivityModel.getName(), "ERROR0750", validateResult);
					}
				}
			}
		}
	}
	/**
	 * 检查任务通知规则相关的
	 * 
	 * @param pd
	 * @param validateResult
	 * @param process
	 */
	public void getUserTaskNoticeValidate(
			ProcessDefinition pd,
			LinkedList<ValidateMessageModel> validateResult,
			Process process) 
	{
		// For every user task, each notification policy whose range type is RANGE_TYPE_TASKS lists
		// target task ids separated by commas. Every non-empty id must match a user task in the
		// same definition, else ERROR0570 is reported on the task that owns the policy. Range
		// types and range strings must be non-null, since equals is called on them.
		List<UserTaskModel> userTaskModels = pd.getUserTaskList();
		for(UserTaskModel userTaskModel : userTaskModels)
		{
			if(userTaskModel != null)
			{
				List<NotifyPolicyModel> notifyPolicyModels= userTaskModel.getNotifyPolicys();
				for(NotifyPolicyModel notifyPolicyModel : notifyPolicyModels)
				{
					//只针对自定义类型的
					if(!notifyPolicyModel.getRangeType().equals(NotifyPolicyModel.RANGE_TYPE_TASKS))
					{
						continue;
					}
					String ids = notifyPolicyModel.getRange();
					if(!ids.equals(""))
					{
						// For a range of t1,,t2 the split gives t1, an empty piece and t2; the
						// empty piece is skipped and the other two are looked up.
						String [] myArray = ids.split(",");
						for(String userTaskId : myArray)
						{
							if(!userTaskId.equals(""))
							{
								boolean f = getUserTaskNoticeVadidateById(userTaskId,userTaskModels);
								if(f == false)
								{
									String id = userTaskModel.getId();
									String name = userTaskModel.getName();
									HashMap<String, String> map = putMap("",id,name);
									putError(map, "ERROR0570",validateResult);
								}
							}
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * 检查任务节点的no代码是否重复
	 * @param pd
	 * @param validateResult
	 * @param process
	 */
	public void getTaskNoValidate(
			ProcessDefinition pd,
			LinkedList<ValidateMessageModel> validateResult,
			Process process) 
	{
		// Two passes: the first collects every no value seen more than once, the second reports
		// each activity carrying such a value, so every member of a duplicate group gets
		// ERROR0530. For nos 1, 2, 1 the repeated list is [1] and the first and third activities
		// are reported.
		List<ActivityModel> activityModels = pd.getTaskList();
		List<Integer>  no = new ArrayList();
		List<Integer> repetitiveNo = new ArrayList<Integer>();
		//检查任务实体中包含重复时的任务no代码
		for(ActivityModel activityModel : activityModels)
		{
			if(!no.contains(activityModel.getNo()))
			{
				no.add(activityModel.getNo());
			}
			else
			{
				if(!repetitiveNo.contains(activityModel.getNo()))
				{
					repetitiveNo.add(activityModel.getNo());
				}
			}
		}
		for(ActivityModel activityModel : activityModels)
		{
			if(repetitiveNo.contains(activityModel.getNo()))
			{
				String id = activityModel.getId();
				String name = activityModel.getName();
				HashMap<String, String> map = putMap("", id, name);
				putError(map, "ERROR0530", validateResult);
			}
		}
	}
	
	
	/**
	 * 一级校验通知规则相关的任务节点是否都存在模型内根据id
	 * @param id
	 * @param userTaskModels
	 * @return
	 */
	public boolean getUserTaskNoticeVadidateById(
			String id,
			List<UserTaskModel> userTaskModels
			) 
	{
		// Linear scan by exact, case-sensitive id equality; an empty task list returns false.
		boolean f = false;
		for(UserTaskModel model : userTaskModels)
		{
			if(model.getId().equals(id))
			{
				f = true;
				break;
			}
		}
		return f;
	}

	/**
	 * 验证自由跳转以及节点特有的验证
	 * @param pd
	 * @param validateResult
	 * @param process
	 */
	public void getUserTaskValidate(ProcessDefinition pd,
			LinkedList<ValidateMessageModel> validateResult,
			Process process) 
	{
		// Each user task's dynamic-jump target list is checked the same way as the exclusive
		// activity list, reporting ERROR0550.
		List<UserTaskModel> userTaskModels = pd.getUserTaskList();
		for(UserTaskModel userTaskModel : userTaskModels)
		{
			if(userTaskModel != null)
			{
				//验证自由跳转的目标元素节点是否有效
				String nums = userTaskModel.getDynamicJumpNums();
				String errorCede = "ERROR0550";
				// The ERROR0550 template in the shared static error table is overwritten with this
				// task's name before the check, so the message text built inside putError names
				// the current task; the entry keeps the last task's name afterwards.
				BPMNErrorConstant.BPMNErrorList.put(errorCede,new String[]{userTaskModel.getName()," 设置的允许自由跳转节点，该节点在流程上被删除了"});
				getTaskValidate(validateResult, process, pd, nums,errorCede);
			}
		}
	}
	
	/**
	 * 验证顺序流条件中引用的审批意见、BO字段和流程变量
	 * @param pd
	 * @param validateResult
	 * @param process
	 */
	public void getSequenceFlowAuditMenuValidate(
			ProcessDefinition pd,
			LinkedList<ValidateMessageModel> validateResult,
			Process process) 
	{
		// Each value of the raw map is cast to SequenceFlowModel. Condition items are checked by
		// context scope, and scopes other than the three below pass without any check.
		Map sequenceFlowModels = pd.getSequenceFlows();
		for(Iterator it=sequenceFlowModels.values().iterator();it.hasNext();)
		{
			SequenceFlowModel sequenceFlowModel = (SequenceFlowModel)it.next();
			if(sequenceFlowModel != null)
			{
				List<ConditionItem> conditionItems = sequenceFlowModel.getConditionItem();
				for(ConditionItem conditionItem : conditionItems)
				{
					//针对审批意见
					if(conditionItem.getContextScope().equals("USER_COMMENT"))
					{
						// USER_COMMENT conditions name a comment model id in resourceSet; an empty
						// id is skipped, and an id found on no user task gives ERROR0560.
						String auditId = conditionItem.getResourceSet();
						if(!auditId.equals(""))
						{
							boolean f = getAuditMenuValidate(auditId, validateResult, process, pd);
							if(f == false)
							{
								String id = sequenceFlowModel.getId();
								String name = sequenceFlowModel.getName();
								HashMap<String, String> map = putMap("",id,name);
								putError(map, "ERROR0560",validateResult);
							}
						}
					}
					//针对BO表单数据
					else if(conditionItem.getContextScope().equals("BO_DATA"))
					{
						// BO_DATA conditions name a business object and a field; the cache lookup
						// runs in every case, but ERROR0561 is raised only when both names are
						// non-empty and the lookup returns null.
						String boName= conditionItem.getResourceSet();
						String fieldName= conditionItem.getItemName();
						BOItemModel model=BOCache.getInstance().getBOItemModelByBOName(boName,fieldName);
						if(!UtilString.isEmpty(boName)&&!UtilString.isEmpty(fieldName)&&model==null)
						{
							String id = sequenceFlowModel.getId();
							String name = sequenceFlowModel.getName();
							HashMap<String, String> map = putMap("",id,name);
							putError(map, "ERROR0561",validateResult);
						}
					}
					//针对流程变量
					else if(conditionItem.getContextScope().equals("PROCESS_VAR")){
						// PROCESS_VAR conditions must name a key of the definition's process
						// variable map, else ERROR0562.
						String processVarName=conditionItem.getItemName();
						Map<String, ProcessVarModel> varMap=pd.getProcessVars();
						if(false==varMap.containsKey(processVarName))
						{
							String id = sequenceFlowModel.getId();
							String name = sequenceFlowModel.getName();
							HashMap<String, String> map = putMap("",id,name);
							putError(map, "ERROR0562",validateResult);
						}
					}
				}
			}
		}
	}
	
	/**
	 *只有针对审批意见才用到 
	 * @param auditId
	 * @param validateResult
	 * @param process
	 * @param pd
	 * @return
	 */
	public boolean getAuditMenuValidate(String auditId,LinkedList<ValidateMessageModel> validateResult,Process process,ProcessDefinition pd)
	{
		// Returns true when any user task owns a comment model with this id. The break only leaves
		// the inner loop, so later tasks are still scanned, but the flag stays true once set.
		boolean isHas = false;
		List<UserTaskModel> userTaskModels = pd.getUserTaskList();
		for(UserTaskModel userTaskModel : userTaskModels)
		{
			List<CommentModel> commentModels = userTaskModel.getCommentModels();
			for(CommentModel commentModel : commentModels)
			{
				String id =commentModel.getId();
				if(id.equals(auditId))
				{
					isHas = true;
					break;
				}
			}
		}
		return isHas;
	}
	
	/**
	 * 验证自由跳转的目标元素节点是否有效
	 * @param validateResult
	 * @param process
	 * @param pd
	 * @param str
	 * @param errorCede
	 */
	private void getTaskValidate(LinkedList<ValidateMessageModel> validateResult,Process process,ProcessDefinition pd,String str,String errorCede) 
	{
		// str must be non-null; an empty string means there is nothing to check. The value is
		// split on single spaces, and empty pieces, such as those from double spaces, are skipped.
		if(!str.equals(""))
		{
			UtilString sp = new UtilString(str);
			List<String> v = sp.split(" ");
			for(String nodeId : v)
			{
				if(!nodeId.equals(""))
				{
					// An id is reported only when the diagram has no task with it and the cached
					// definition for pd's id still has the activity; an id unknown to both is
					// passed over. The message uses an empty id and the activity name, so it
					// competes for the empty-id slot with other process-level messages.
					Task task = process.getTask(nodeId);
					ActivityModel activityModel = ProcessDefUtil.getActivityModel(pd.getId(), nodeId);
					if(task==null && activityModel!=null)
					{
						String name = activityModel.getName();
						HashMap<String, String> map = putMap("","",name);
						putError(map, errorCede, validateResult);
					}
				}
			}
		}
	}


	/**
	 * 验证边界事件
	 * 
	 * @param boundarEvents
	 * @param validateResult
	 * @param process
	 */
	private void validateBoundaryEvent(List<BoundaryEvent> boundarEvents,
			LinkedList<ValidateMessageModel> validateResult, Process process) {
		// Each boundary event gets at most one message, because all its checks use its id: an
		// unattached event (ERROR0161) wins over incoming flows (ERROR0150), and those win over
		// the outgoing count (ERROR0160) and the error-code name check.
		List<SequenceFlow> sequenceFlows = process.getSequenceFlows();
		if (boundarEvents.size() > 0) {
			for (BoundaryEvent boundarEvent : boundarEvents) {
				String id = boundarEvent.getId();
				String name = boundarEvent.getName();
				HashMap<String, String> map = putMap("", id, name);
				//边界事件是否附着在节点上
				if(boundarEvent.getAttachedToRef()==null || boundarEvent.getAttachedToRef().equals(""))
				{
					putError(map, "ERROR0161", validateResult);
				}
				if (boundarEvent.getInComming().size() > 0) {
					putError(map, "ERROR0150", validateResult);
				} else {
					// Counts outgoing flows that exist in the process and do not end on a text
					// annotation; exactly one is required. With outgoing [f1, f2] where f2 targets
					// an annotation the count is 1 and passes; with no outgoing flows it is 0 and
					// ERROR0160 is raised. An outgoing id matching no flow is not counted.
					int count = 0;
					List<String> list = boundarEvent.getOutGoing();
					for (String sequenceFlowId : list) {
						for (SequenceFlow sequenceFlow : sequenceFlows) {
							if (sequenceFlow.getId().equals(sequenceFlowId)) {
								String targetId = sequenceFlow.getTargetRef();
								boolean isAnnotation = false;
								for (TextAnnotation textAnnotation : process.getTextAnnotations()) {
									if (textAnnotation.getId().equals(targetId)) {
										isAnnotation = true;
										break;
									}
								}
								if (!isAnnotation) {
									count++;
								}
							}
						}
					}
					if (count != 1) {
						putError(map, "ERROR0160", validateResult);
					}
				}
				vlidateNCName(validateResult,boundarEvent.getEventDefinitionList(),map);
			}
		}

	}
	
	/**
	 * 验证隐形网关
	 * 规则：对于任务节点，子流程节点，呼叫活动等的入口节点，只允许有一个入口，如果有多个，则属于隐形并行网关
	 * @param nodeList
	 * @param validateResult
	 * @param process
	 */
	private void validateInvisibleGateway(List<Node> nodeList,
			LinkedList<ValidateMessageModel> validateResult, Process process) {
		
		// Several incoming flows into an activity or intermediate catch event form an implicit
		// parallel join, reported as ERROR0521; other node types in the list are ignored.
		if(nodeList.size()>0)
		{ 
			for (Node node : nodeList) 
			{
				String id = node.getId();
				String name = node.getName();
				HashMap<String, String> map = putMap("", id, name);
				if (node instanceof Activity || node instanceof IntermediateCatchEvent) 
				{	
					if(node.getInComming().size()>1)
					{   
						putError(map, "ERROR0521", validateResult);
					}
				} 
			}
		}
		
	}

	/**
	 * 验证结束事件
	 * 
	 * @param process
	 * @param validateResult
	 */
	private void validateEndEvent(Process process,
			LinkedList<ValidateMessageModel> validateResult) {

		List<EndEvent> endEvents = process.getEndEvents();

		// With no end events, ERROR0120 is reported once with an empty id.
		if (endEvents.size() == 0) {
			HashMap<String, String> map = putMap("", "", "");
			putError(map, "ERROR0120", validateResult);
		} else {
			for (EndEvent endEvent : endEvents) {
				String id = endEvent.getId();
				String name = endEvent.getName();
				HashMap<String, String> map = putMap("", id, name);
				//验证结束事件
				if (endEvent.getOutGoing().size() > 0) {//结束事件有对外连接的流
					// Outgoing flows are allowed only when each leads to a text annotation; any
					// other outgoing flow gives ERROR0130. The free-floating check ERROR0140 runs
					// only for an end event with no outgoing flows at all, so an end event with no
					// incoming flow whose only outgoing flow goes to an annotation passes both.
					List<String> outgoings = endEvent.getOutGoing();
					int count = 0;
					for (String outgoing : outgoings) {
						String annotationFlag = getTextAnnotationFlag(process, outgoing);
						if (!annotationFlag.equals("1")) {
							count++;
						}
					}
					if (count > 0) {
						putError(map, "ERROR0130", validateResult);
					}
				}
				else if (endEvent.getInComming().size() == 0) {
					//结束事件咩有流入，那么，也没有流出，验证结束事件的入口，如果既没有入口也没有出口，那么，此结束事件就是游离事件
					putError(map, "ERROR0140", validateResult);
				}
				vlidateNCName(validateResult,endEvent.getEventDefinitionList(),map);
			}
		}
	}
	
	private void vlidateNCName(LinkedList<ValidateMessageModel> validateResult,List<EventDefinition> defList,HashMap<String, String> map){
		// Only error event definitions are checked. An empty or absent error code is allowed,
		// while a present one must satisfy XMLChar.isValidName, so a code starting with a digit,
		// such as 1ERR, fails.
		for (EventDefinition eventDefinition : defList) {
			if(eventDefinition instanceof ErrorEventDefinition){
				ErrorEventDefinition err=(ErrorEventDefinition)eventDefinition;
				String errCode=err.getErrorCode();
				if(!UtilString.isEmpty(errCode) && !XMLChar.isValidName(errCode)){
					//错误代码(如果有)必须是合法的XML名称
					putError(map,BPMNErrorConstant.BPMN_ERROR_LEVEL2_ERROR_REF_NCNAME_INVALID, validateResult);
				}
			}
		}
	}

	/**
	 * 验证开始节点
	 * 
	 * @param process
	 * @param validateResult
	 */
	private void validateStartEvent(Process process,
			LinkedList<ValidateMessageModel> validateResult) {

		List<StartEvent> startEvents = process.getStartEvents();

		// No start event gives ERROR0040 with an empty id.
		if (startEvents.size() < 1) {
			// 开始节点数最少为1个
			String id = "";
			String name = "";
			HashMap<String, String> map = putMap("", id, name);
			putError(map, "ERROR0040", validateResult);
		} else {
			for (StartEvent startEvent : startEvents) {
				String id = startEvent.getId();
				String name = startEvent.getName();
				HashMap<String, String> map = putMap("", id, name);
				// 入口是开始节点和文本注释对象
				if (startEvent.getInComming().size() > 0) {
					// Any incoming flow into a start event is an error, and its outgoing flows are
					// then not examined.
					putError(map, "ERROR0100", validateResult);
				} else {
					// Exactly one outgoing flow is accepted without looking at its target. Any
					// other count is redone with annotation links left out and must come to
					// exactly one, else ERROR0110. With outgoing [f1, fNote] where fNote leads to
					// an annotation the count is 1 and passes; with no outgoing flows it is 0 and
					// fails.
					if (startEvent.getOutGoing().size() == 1) {

					} else {
						int count = 0;
						List<String> outgoings = startEvent.getOutGoing();
						for (String outgoing : outgoings) {
							String annotationFlag = getTextAnnotationFlag(process,
									outgoing);
							if (!annotationFlag.equals("1")) {
								count++;
							}
						}
						if (count != 1) {
							// 但是出口的文本注释对象不算入出口之内
							putError(map, "ERROR0110", validateResult);
						}
					}
				}
				List<EventDefinition> evts = startEvent.getEventDefinitionList();
				if(evts !=null)
				{
					for (EventDefinition evt : evts) {
						if(evt instanceof TimerEventDefinition )
						{
							if(!"".equals(((TimerEventDefinition)evt).getProperties()) && null == ((TimerEventDefinition)evt).getProperties()){
							}
						}
						
					}
				}
			}
		}

	}

	//验证出口的文本注释对象不算入出口之内
	private String getTextAnnotationFlag(Process process, String id) {
		// Returns "1" when some text annotation lists the given flow id among its incoming flows,
		// else "-1"; callers use it to leave annotation links out of outgoing counts. Every
		// annotation is scanned, since the break only ends the inner loop.
		String flag = "-1";
		List<TextAnnotation> list = process.getTextAnnotations();
		for (TextAnnotation textAnntation : list) {
			List<String> incommings = textAnntation.getInComming();
			for (String in : incommings) {
				if (in.equals(id)) {
					flag = "1";
					break;
				}
			}
		}
		return flag;
	}

	/**
	 * 显示信息
	 * 
	 * @param id
	 * @param errorCode
	 * @return
	 */
	public String showMes(String id, String errorCode) {
		// Builds the HTML message for one error from the template in the static error table. A
		// non-empty id wraps it in a link whose click handler calls BPMNBiz.selectElement with the
		// escaped id and returns false to suppress navigation. The i18n suggestion text follows
		// when the code has one. Two non-breaking spaces end the result in both branches. id must
		// be non-null.
		String mes = BPMNErrorUtil
				.getErrorJSON(BPMNErrorConstant.BPMNErrorList.get(errorCode));
		if (!id.equals("")) {
			mes = "<a href='#' onclick=\"BPMNBiz.selectElement('" + escapeScriptString(id)
					+ "');return false;\">" + mes + "</a>";
		}
		if (BPMNErrorConstant.BPMNErrorSuggestionList.get(errorCode) != null) {
			mes = mes + "&nbsp;&nbsp;"
					+ I18nRes.findValue("_bpm.platform", BPMNErrorConstant.BPMNErrorSuggestionList
							.get(errorCode).trim());
		}
		else
		{
			mes = mes + "&nbsp;&nbsp;";
		}
		return mes;
	}

	/**
	 * 将字符串编码为可放入HTML属性内JavaScript单引号字符串的形式
	 * 
	 * @param value
	 * @return
	 */
	private static String escapeScriptString(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '_' || c == '-' || c == '.') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	/**
	 * 只要有一个元素即可，否则为空流程
	 * 
	 * @param validateResult
	 * @param definitions
	 * @param process
	 */
	private void validateDiagram(LinkedList<ValidateMessageModel> validateResult, Definitions definitions,
			Process process) {
		//验证参与者，有参与者时，不允许为空流程
		if (process.getSequenceFlows().size() != 0
				|| process.getTasks().size() != 0
				|| process.getStartEvents().size() != 0
				|| process.getEndEvents().size() != 0
				|| process.getIntermediateCatchEvents().size() != 0
				|| process.getIntermediateThrowEvents().size() != 0
				|| process.getGateways().size() != 0
				|| process.getCallActivitys().size() != 0
				|| process.getSubProcesses().size() != 0
				|| process.getTextAnnotations().size() != 0
				|| process.getBoundaryEvents().size() != 0)
		{
			
		} else {
			// The diagram counts as empty only when all eleven element lists above are empty; then
			// ERROR0610 is reported when the collaboration has participants and ERROR0600
			// otherwise, both with an empty id.
			if (definitions.getCollaboration() != null
					&& definitions.getCollaboration().getParticipants() != null
					&& definitions.getCollaboration().getParticipants().size() > 0) {//Collaboration（协作）-->Participant（参与者）
				//有所谓的参与者
				HashMap<String, String> map = putMap("", "", "");
				putError(map, "ERROR0610", validateResult);
			}
			else
			{
				HashMap<String, String> map = putMap("", "", "");
				putError(map, "ERROR0600", validateResult);
			}
		}
		
		
		
	}

	/**
	 * 验证顺序流
	 * 
	 * @param process
	 * @param validateResult
	 */
	private void validateSequenceFlow(Process process,
			LinkedList<ValidateMessageModel> validateResult) {
		// No sequence flows at all gives ERROR0050 with an empty id. The start-event and end-event
		// checks run afterwards and also report under the empty id, so their process-level errors
		// ERROR0040 and ERROR0120 are then dropped by putError.
		List<SequenceFlow> sequenceFlows = process.getSequenceFlows();
		List<SequenceFlow> tmpSequenceFlows = new ArrayList<SequenceFlow>();
		if (sequenceFlows.size() > 0) {
			for (SequenceFlow sequenceFlow : sequenceFlows) {//SequenceFlowModel顺序流实体
				
				// tmpSequenceFlows is refilled for each flow with every flow that is not equal to
				// it.
				tmpSequenceFlows.clear();
				for (SequenceFlow s : sequenceFlows) {//除当前顺序流以外的其他顺序流
					if (!s.equals(sequenceFlow)) {
						tmpSequenceFlows.add(s);
					}
				}
				
				if (sequenceFlow != null) {
					String id = sequenceFlow.getId();
					String name = sequenceFlow.getName();
					String source = sequenceFlow.getSourceRef();
					String target = sequenceFlow.getTargetRef();
					HashMap<String, String> map = putMap("", id, name);

					if (tmpSequenceFlows.contains(sequenceFlow))//存在重复的顺序流
					{
						putError(map, "ERROR0091", validateResult);
					}

					// Source and target must be non-null here. If either is the empty string, the
					// matching case is chosen: both empty gives ERROR0080, only the source
					// ERROR0070, only the target ERROR0060. Otherwise a flow that starts and ends
					// on the same node gives ERROR0090.
					if (source.equals("") || target.equals("")) {
						if (UtilString.isEmpty(source)&&UtilString.isEmpty(target)) {
							//源元素和目标元素都为空
							putError(map, "ERROR0080", validateResult);
						}else if (UtilString.isEmpty(source)) {
							//源元素为空
							putError(map, "ERROR0070", validateResult);
						}else if (UtilString.isEmpty(target)) {
							//目标元素为空
							putError(map, "ERROR0060", validateResult);
						}
					} else {
						if (sequenceFlow.getSourceRef().equals(sequenceFlow.getTargetRef())) {
							//顺序流源节点和目标节点相同时
							putError(map, "ERROR0090", validateResult);
						}
					}
				}
			}
		} else {
			HashMap<String, String> map = putMap("", "", "");
			putError(map, "ERROR0050", validateResult);
		}
	}


	/**
	 * 通用的一些节点的验证
	 * 
	 * @param nodeElementList
	 * @param validateResult
	 * @param process
	 */
	public void validateList(List<Node> nodeElementList,
			LinkedList<ValidateMessageModel> validateResult, Process process) {
		
			// The node's element type picks the concrete error code through getErrorCodeByType:
			// kind 1 for a node with no flows at all, kind 2 for no incoming flow, kind 3 for no
			// outgoing flow. Since messages are unique per id, the first rule that fires for a
			// node is the one shown.
			List<SequenceFlow> sequenceFlows = process.getSequenceFlows();
			List<IntermediateCatchEvent> intermediateCatchEvents = process.getIntermediateCatchEvents();
			//验证节点游离
			for (Node node : nodeElementList) 
			{
				String id = node.getId();
				String name = node.getName();
				HashMap<String, String> map = putMap("", id, name);

				if (node.getInComming().size() == 0 && node.getOutGoing().size() == 0) 
				{
					// 是游离的
					String errorCode = getErrorCodeByType(node, "1");
					putError(map, errorCode, validateResult);
				} 
				else if (node.getInComming().size() == 0) 
				{
					// 入口为空，少于一个入口
					String errorCode = getErrorCodeByType(node, "2");
					putError(map, errorCode, validateResult);
				} 
				
				if (node instanceof Gateway) 
				{	
					// Gateways need an outgoing flow whatever the boundary-event checks below
					// decide.
					checkOutGoing(validateResult, node, map);
				}
				if(node instanceof EventBasedGateway)
				{   //基于事件网关
					// An event-based gateway needs at least one outgoing flow ending on an
					// intermediate catch event of this process, otherwise ERROR0592. Flow ids are
					// matched against the process's flow list, so an id with no matching flow
					// contributes nothing.
					boolean hasIntermediateCatchEventNode = false; 
					for(String sfId : node.getOutGoing())
					{
						for (SequenceFlow sequenceFlow : sequenceFlows) 
						{
							if(sfId.equals(sequenceFlow.getId()))
							{
								String target = sequenceFlow.getTargetRef();
								for(IntermediateCatchEvent intermediateCatchEvent : intermediateCatchEvents)
								{
									if(target.equals(intermediateCatchEvent.getId()))
									{
										hasIntermediateCatchEventNode = true;
									}
								}
							}
						}
					}
					if(!hasIntermediateCatchEventNode)
					{
						putError(map, "ERROR0592", validateResult);
					}
				}
				// Outgoing flows are not required on a node whose first incoming flow starts at a
				// boundary event, nor on a user task that has a boundary event attached; every
				// other node gets the no-outgoing check.
				boolean isBoundaryCheck =  isBoundaryCheck(process, node);
				if(isBoundaryCheck == false)
				{
					//边界节点不需要判断应该为空的时候
					if(node instanceof UserTask)
					{
						boolean isOutgoing = isOutGoing(process,(UserTask) node);
						if(isOutgoing)
						{//当一个节点有边界事件的时候,就不需要走出口必须为1的验证了,因为它应该是0
							checkOutGoing(validateResult, node, map);
						}
					}else{
						checkOutGoing(validateResult, node, map);
					}
				}
			}
	}

	private void checkOutGoing(LinkedList<ValidateMessageModel> validateResult,
			Node node, HashMap<String, String> map) {
		// Adds the kind-3 code for the node's type when it has no outgoing flow; a node with
		// outgoing flows passes, whatever their targets.
		if(node.getOutGoing().size() == 0){
			// 出口为空，少于一个出口
			String errorCode = getErrorCodeByType(node, "3");
			putError(map, errorCode, validateResult);
		}
		
	}
	
	/**
	 * 验证网关的默认连接线
	 * @param validateResult
	 * @param lineMap
	 * @param process
	 */
	private void checkGatewayDefaultLine(
			LinkedList<ValidateMessageModel> validateResult,
			Map<String, GatewayModel> lineMap,Process process) 
	{
		// Exclusive, complex and inclusive gateway models from the definition have their default
		// flow checked against the diagram's flows; other gateway types are skipped.
		List<SequenceFlow> lineList = process.getSequenceFlows();
		for (GatewayModel gateway : lineMap.values()) 
		{   
			//排他网关验证
			if(gateway instanceof ExclusiveGatewayModel){
				ExclusiveGatewayModel egm = (ExclusiveGatewayModel) gateway;
				String defaultLine = egm.getDefaultSequenceFlow();
				checkDefaultSequenceFLow(validateResult, lineList, gateway, defaultLine);
			}
			if(gateway instanceof ComplexGatewayModel){
				//复杂网关验证
				ComplexGatewayModel cgm = (ComplexGatewayModel) gateway;
				String defaultLine = cgm.getDefaultSequenceFlow();
				checkDefaultSequenceFLow(validateResult, lineList, gateway, defaultLine);
			}
			if(gateway instanceof InclusiveGatewayModel){
				//包容网关验证
				InclusiveGatewayModel igm = (InclusiveGatewayModel) gateway;
				String defaultLine = igm.getDefaultSequenceFlow();
				checkDefaultSequenceFLow(validateResult, lineList, gateway, defaultLine);
			}
			if(gateway instanceof  ComplexGatewayModel)
			{
				ComplexGatewayModel igm = (ComplexGatewayModel)gateway;
				String defaultLine = igm.getDefaultSequenceFlow();
				checkDefaultSequenceFLow(validateResult, lineList, gateway, defaultLine);
			}
		}
	}

	private void checkDefaultSequenceFLow(
			LinkedList<ValidateMessageModel> validateResult,
			List<SequenceFlow> lineList, GatewayModel gateway, String defaultLine) 
	{
		boolean find;
		String id = gateway.getId();
		String name = gateway.getName();
		
		// An empty default flow is an error only when the platform property
		// checkBPMNDefaultLineIsNotSet is true, read with a default of false. A non-empty default
		// must equal the id of some diagram flow, else ERROR0580.
		if(UtilString.isEmpty(defaultLine)){//如果为空则检测在配置中心是否开启该规则
			boolean checkBPMNDefaultLineIsNotSet=SDK.getAppAPI().getPropertyBooleanValue("_bpm.platform","checkBPMNDefaultLineIsNotSet",false);
			if(checkBPMNDefaultLineIsNotSet){
				HashMap<String, String> map = putMap("", id, name);
				putError(map, "ERROR0580", validateResult);
			}
			return;
		}
		find = false;
		for (SequenceFlow sequenceFlow : lineList) 
		{
			if(sequenceFlow.getId().equals(defaultLine))
			{
				find = true;
				break;
			}
		}
		if(!find)
		{//不存在默认连接线id
			HashMap<String, String> map = putMap("", id, name);
			putError(map, "ERROR0580", validateResult);
		}
	}

	/**
	 * 通过管线检测当前的节点是否是边界事件反应节点
	 * @param process
	 * @param node
	 * @return
	 */
	private boolean isOutGoing(Process process,UserTask node)
	{
		// Returns false when any boundary event's attachedToRef equals this task's id, true
		// otherwise; validateList demands an outgoing flow from a user task only when it is true.
		List<BoundaryEvent> boundaryEnents = process.getBoundaryEvents();
		for(BoundaryEvent boundaryEvent : boundaryEnents)
		{
			String refUUID = boundaryEvent.getAttachedToRef();
			if(node.getId().equals(refUUID))
			{///当前的节点是否是边界事件管线的反应节点,当存在有边界事件反应的管线的时候,就默认当前的节点有可能会操作边界事件
				return false;
			}
		}
		return true;
	}
	
	
	
	/**
	 * 通过管线检测当前的节点所属是否是边界事件的接口
	 * @param process
	 * @param node
	 * @return
	 */
	private boolean isBoundaryCheck(Process process,Node node)
	{
		// Only the node's first incoming flow id is examined: the result is true when that flow
		// exists in the process and its source is a boundary event. A node with no incoming flows
		// returns false.
		List<SequenceFlow> sequencees = process.getSequenceFlows();
		//遍历边界事件集合
		List<BoundaryEvent> boundaryEnents = process.getBoundaryEvents();
		for(SequenceFlow sequenceFlow : sequencees)
		{
			if(node.getInComming().size()>0 && node.getInComming().get(0).equals(sequenceFlow.getId()))
			{//当前节点有准入管线,并且第一根连接线是需要进行检测的
				String sourceId = sequenceFlow.getSourceRef();
				//循环边界事件，看是否为接口节点的来源节点是边界事件
				for(BoundaryEvent boundaryEvent: boundaryEnents)
				{
					if(boundaryEvent.getId().equals(sourceId))
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 通过类型和异常的代码值来获取验证提示信息
	 * 
	 * @param obj
	 * @param errortype
	 * @return constance
	 */
	private String getErrorCodeByType(BaseElement obj, String errortype) {
		// The first matching type in this chain picks the code table, then the kind "1", "2" or
		// "3" picks the code inside it. A type matching no branch, or an unknown kind, returns the
		// empty string passed in.
		String constance = "";
		if (obj instanceof Task) {
			constance = getTaskErrorCode(errortype, constance);
		} else if (obj instanceof ExclusiveGateway) {
			constance = getExclusiveGatewayErrorCode(errortype, constance);
		} else if (obj instanceof InclusiveGateway) {
			constance = getInclusiveGatewayErrorCode(errortype, constance);
		} else if (obj instanceof ParallelGateway) {
			constance = getParallelGatewayErrorCode(errortype, constance);
		} else if (obj instanceof CallActivity) {
			constance = getCallActivityErrorCode(errortype, constance);
		} else if (obj instanceof IntermediateThrowEvent) {
			constance = getIntermediateThroweventErrorCode(errortype, constance);
		} else if (obj instanceof IntermediateCatchEvent) {
			constance = getIntermediateCatchEventErrorCode(errortype, constance);
		} else if (obj instanceof EventBasedGateway) {
			//基于事件网关
			constance = getEventBasedGatewayErrorCode(errortype, constance);
		} 
		else if (obj instanceof ComplexGateway) {
			//复杂网关
			constance = getComplexGatewayErrorCode(errortype, constance);
		} 
		else if (obj instanceof Transaction) {
			//子流程
			constance = getTransactionErrorCode(errortype, constance);
		} 
		return constance;
	}

	private String getTaskErrorCode(String errortype, String constance) {
		// Maps kinds 1, 2 and 3 to ERROR0500, ERROR0510 and ERROR0520; any other kind returns
		// constance unchanged, as in every mapper below.
		if (errortype.equals("1")) {
			// 是游离的
			constance = "ERROR0500";
		} else if (errortype.equals("2")) {
			// 入口为空，少于一个入口
			constance = "ERROR0510";
		} else if (errortype.equals("3")) {
			// 出口为空，少于一个出口
			constance = "ERROR0520";
		}
		return constance;
	}

	private String getExclusiveGatewayErrorCode(String errortype,
			String constance) {
		if (errortype.equals("1")) {
			// 是游离的
			constance = "ERROR0290";
		} else if (errortype.equals("2")) {
			// 入口为空，少于一个入口
			constance = "ERROR0300";
		} else if (errortype.equals("3")) {
			// 出口为空，少于一个出口
			constance = "ERROR0310";
		}
		return constance;
	}
	
	private String getEventBasedGatewayErrorCode(String errortype,
			String constance) {
		// Event-based gateways can also get ERROR0592 from validateList when no catch event
		// follows them.
		if (errortype.equals("1")) {
			// 是游离
			constance = "ERROR0581";
		} else if (errortype.equals("2")) {
			// 入口为空，少于一个入口
			constance = "ERROR0590";
		} else if (errortype.equals("3")) {
			// 出口为空，少于一个出口
			constance = "ERROR0591";
		}
		return constance;
	}
	
	private String getComplexGatewayErrorCode(String errortype,
			String constance) {
		if (errortype.equals("1")) {
			// 是游离
			constance = "ERROR0630";
		} else if (errortype.equals("2")) {
			// 入口为空，少于一个入口
			constance = "ERROR0640";
		} else if (errortype.equals("3")) {
			// 出口为空，少于一个出口
			constance = "ERROR0650";
		}
		return constance;
	}
	
	private String getTransactionErrorCode(String errortype,
			String constance) {
		if (errortype.equals("1")) {
			// 是游离
			constance = "ERROR0660";
		} else if (errortype.equals("2")) {
			// 入口为空，少于一个入口
			constance = "ERROR0670";
		} else if (errortype.equals("3")) {
			// 出口为空，少于一个出口
			constance = "ERROR0680";
		}
		return constance;
	}

	private String getParallelGatewayErrorCode(String errortype,
			String constance) {
		if (errortype.equals("1")) {
			// 游离模型
			constance = "ERROR0350";
		} else if (errortype.equals("2")) {
			// 入口为空，少于一个入口
			constance = "ERROR0360";
		} else if (errortype.equals("3")) {
			// 出口为空，少于一个出口
			constance = "ERROR0370";
		}
		return constance;
	}

	private String getInclusiveGatewayErrorCode(String errortype,
			String constance) {
		if (errortype.equals("1")) {
			// 是游离的
			constance = "ERROR0320";
		} else if (errortype.equals("2")) {
			// 入口为空，少于一个入口
			constance = "ERROR0330";
		} else if (errortype.equals("3")) {
			// 出口为空，少于一个出口
			constance = "ERROR0340";
		}
		return constance;
	}

	private String getCallActivityErrorCode(String errortype, String constance) {
		if (errortype.equals("1")) {
			// 是游离的
			constance = "ERROR0380";
		} else if (errortype.equals("2")) {
			// 入口为空，少于一个入口
			constance = "ERROR0390";
		} else if (errortype.equals("3")) {
			// 出口为空，少于一个出口
			constance = "ERROR0400";
		}
		return constance;
	}

	private String getTextannotationErrorCode(String errortype, String constance) {
		// Unlike the node mappers, these kinds stand for other faults, so the same kind number
		// means something else here.
		if (errortype.equals("1")) {
			// 文本注解对象多于一个入口
			constance = "ERROR0410";
		} else if (errortype.equals("2")) {
			// 文本注解对象多于一个出口
			constance = "ERROR0420";
		} else if (errortype.equals("3")) {
			// 文本注解对象是独立游离的
			constance = "ERROR0430";
		}
		return constance;
	}

	private String getIntermediateThroweventErrorCode(String errortype,
			String constance) {
		if (errortype.equals("1")) {
			// 是游离的
			constance = "ERROR0440";
		} else if (errortype.equals("2")) {
			// 入口为空，少于一个入口
			constance = "ERROR0450";
		} else if (errortype.equals("3")) {
			// 出口为空，少于一个出口
			constance = "ERROR0460";
		}
		return constance;
	}

	private String getIntermediateCatchEventErrorCode(String errortype,
			String constance) {
		if (errortype.equals("1")) {
			// 是游离的
			constance = "ERROR0470";
		} else if (errortype.equals("2")) {
			// 入口为空，少于一个入口
			constance = "ERROR0480";
		} else if (errortype.equals("3")) {
			// 出口为空，少于一个出口
			constance = "ERROR0490";
		}
		return constance;
	}

	private void putError(String id, String name, String errorCode,
			LinkedList<ValidateMessageModel> validateResult) {
		// Wraps id and name into the map form read by the main putError.
		HashMap<String, String> map = putMap("", id, name);
		putError(map, errorCode, validateResult);
	}

	private void putError(HashMap<String, String> map, String errorCode,
			LinkedList<ValidateMessageModel> validateResult) {
		// errorMes is the HTML from showMes with link and suggestion; errorText is the plain
		// template JSON. push inserts at the head of the list, so messages end up newest first.
		String id = "";
		String name = "";
		String errorMes = "";
		ValidateMessageModel validateModel = new ValidateMessageModel();//存储验证状态
		id = map.get("id");
		name = map.get("name");
		errorMes = showMes(id, errorCode);

		validateModel.setId(id);
		validateModel.setName(name);
		validateModel.setErrorCode(errorCode);
		validateModel.setErrorMes(errorMes);
		
		String errorText = BPMNErrorUtil.getErrorJSON(BPMNErrorConstant.BPMNErrorList
				.get(errorCode));
		validateModel.setErrorText(errorText);

		// The model is dropped when a message with the same id already exists, so of all
		// process-level errors that use the empty id at most one appears.
		if (!isHasValidate(id, validateResult)) {
			validateResult.push(validateModel);
		}
	}

	private boolean isHasValidate(String id,
			LinkedList<ValidateMessageModel> validateResult) {
		// Linear scan comparing ids with equals; each stored id must be non-null.
		for (ValidateMessageModel validateMessageModel : validateResult) {
			if (validateMessageModel.getId().equals(id)) {
				return true;
			}
		}
		return false;
	}

	private HashMap<String, String> putMap(String error, String id, String name) {
		// Returns a fresh map with keys error, id and name; putError reads id and name from it.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("error", error);
		map.put("id", id);
		map.put("name", name);

		return map;
	}
	
}
