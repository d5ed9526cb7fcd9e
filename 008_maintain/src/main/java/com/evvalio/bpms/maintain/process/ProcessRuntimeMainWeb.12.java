package com.evvalio.bpms.maintain.process;

import com.evvalio.bpms.bpmn.engine.ProcessAPIManager;
import com.evvalio.bpms.bpmn.engine.TaskAPIManager;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.cache.util.UserTaskDefUtil;
import com.evvalio.bpms.bpmn.engine.core.BehaviorController;
import com.evvalio.bpms.bpmn.engine.core.behavior.CallActivityBehavior;
import com.evvalio.bpms.bpmn.engine.core.delegate.TaskBehaviorContext;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.CallActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.TaskMIDModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.HistoryTaskInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.bpmn.modeler.util.CallActivityUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.maintain.process.util.ProcessRuntimeUtil;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.SSOUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.exception.ExceptionUtil;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;

// Web actions that report and manage process runtime data: statistics, form page URLs,
// task lookup, targets and participants.
public class ProcessRuntimeMainWeb extends ActionWeb
{
	
	/**
	 * 获取任务态分布和实例态分布
	 * @param appId
	 * @param requestType 查询类型
	 * @param param
	 * @return
	 */
	public String statProcessRuntime(String appId,String requestType, String param)
	{
		JSONObject processInstStat=ProcessRuntimeUtil.statProcessInstByState(appId, requestType, param, this.getContext().getUID());
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("processInst", processInstStat);
		JSONObject taskInstStat=ProcessRuntimeUtil.statTaskInstByState(appId, requestType, param, this.getContext().getUID());
		ro.put("taskInst", taskInstStat);
		return ro.toString();
	}
	
	/**
	 * 系统扩展点配置入口
	 * @param me
	 * @return
	 */
	public String PrmExtension(UserContext me)
	{
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", super.getSIDFlag());
		//加载系统扩展点配置
		getExtensionList(macroLibraries);
		return HtmlPageTemplate.merge("_bpm.platform", "console.prm.extension.htm", macroLibraries);
	}
	
	/**
	 * 扩展点选择载入界面
	 * @param me
	 * @return
	 */
	public String PrmExtensionSel(UserContext me)
	{
		ResponseObject ro = ResponseObject.newOkResponse();
		return ro.toString();
	}
	
	/**
	 * 获取实例运行管理中的表单打开URL
	 * @param me 上下文
	 * @param processInstId 流程实例ID
	 * @param taskInstId 任务实例ID
	 * @param openState 打开状态
	 * @param currentPage 当前页面
	 * @param formDefId 表单打开的页面ID
	 * @param boId 要打开的业务数据版本ID
	 * @param lang 语种
	 * @param displayToolbar 是否显示表单工具栏
	 * @param opType 执行类型，diacrisis-问题排查
	 * @return
	 */
	public String getFormPageURL(UserContext me, String processInstId, String taskInstId, int openState, int currentPage, String formDefId, String boId, String lang, boolean displayToolbar,String opType)
	{
		ResponseObject ro = ResponseObject.newOkResponse();

		if (UtilString.isEmpty(processInstId))
		{
			throw new AWSIllegalArgumentException("processInstId", "EMPT");
		}
		ProcessInstance processInst = ProcessAPIManager.getInstance().getInstance(processInstId);
		if (processInst == null)
		{
			throw new AWSObjectNotFindException(I18nRes.findValue("_bpm.platform", me.getLanguage(), I18nRes.findValue("_bpm.platform", "流程实例不存在") + "。") + "processInstId：" + processInstId);
		}
		TaskInstance taskInst = TaskAPIManager.getInstance().getInstance(taskInstId);
		ProcessDefinition pd = (ProcessDefinition) ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
		String sid = "";
		if (pd == null)
		{
			throw new AWSObjectNotFindException(I18nRes.findValue("_bpm.platform", me.getLanguage(), I18nRes.findValue("_bpm.platform", "流程定义") + " " + I18nRes.findValue("_bpm.platform", "未找到") + "。") + "processDefId：" + processInst.getProcessDefId());
		}
		if (!GradeSecurityUtil.isSuperMaster(me.getUID()) && !ProcessDefUtil.isProcessDefAdminitrator(pd, me.getUID()))
		{
			throw new AWSObjectNotFindException(I18nRes.findValue("_bpm.platform", me.getLanguage(), I18nRes.findValue("_bpm.platform", "当前账户没有访问权限") + "。") + "processInstId：" + processInstId);
		}
		sid = new SSOUtil().registerClientSessionNoPassword(taskInst.getTarget(), "cn", me.getClientIP(), getDeviceType());
		String opStr = I18nRes.findValue("_bpm.platform", "查看");
		if("diacrisis".equals(opType))
		{
			opStr = I18nRes.findValue("_bpm.platform", "问题排查");
		}
		String detial = "[" + I18nRes.findValue("_bpm.platform", "主体")+"]" + I18nRes.findValue("_bpm.platform", "在实例运行管理通过")+opStr+I18nRes.findValue("_bpm.platform", "打开了表单") + ":" + taskInst.getTitle();
		String auditObject=I18nRes.findValue("_bpm.platform", "流程实例")+"："+processInst.getId()+","+I18nRes.findValue("_bpm.platform", "任务实例")+"："+taskInst.getId();
		SDK.getLogAPI().auditClient("prm", me.getUID(),"access",auditObject, detial.toString(), DispatcherRequest.getContext().getIp(), Level.INFO);
		String url=SDK.getFormAPI().getFormURL("", sid, processInstId, taskInstId, openState, formDefId, boId, "cn");
		ro.put("url", url);
		return ro.toString();
	}
	

	private String getDeviceType()
	{
		return "pc";
	}

	/**
	 * 判断并返回运行实例内的一个目标为正常使用的taskInstId
	 * @param me
	 * @param processInstId
	 * @return
	 */
	public String getTaskInstId(UserContext me,String processInstId)
	{
		ResponseObject ro = ResponseObject.newOkResponse();
		String taskInstId="";
		boolean flag=false;
		if(!UtilString.isEmpty(processInstId))
		{
			List<TaskInstance> taskList=SDK.getTaskQueryAPI().processInstId(processInstId).userTaskOfWorking().orderByBeginTime().desc().list();
			if(taskList.size()>0)
			{
				for(int m=0;m<taskList.size();m++)
				{
					TaskInstance taskInst=taskList.get(m);
					UserModel userModel=UserCache.getModel(taskInst.getTarget());
					if( userModel != null &&  !userModel.isClosed())
					{
						taskInstId=taskInst.getId();
						flag=true;
						break;
					}
				}
			}
			if(!flag)
			{
				List<HistoryTaskInstance> hisList=SDK.getHistoryTaskQueryAPI().processInstId(processInstId).userTaskOfWorking().orderByEndTime().desc().list();
				if(hisList.size()>0)
				{
					for(int i=0;i<hisList.size();i++)
					{
						HistoryTaskInstance instance=hisList.get(i);
						if(!UtilString.isEmpty(instance.getTarget()))
						{
							UserModel userMod=UserCache.getModel(instance.getTarget());
							if( userMod != null &&  !userMod.isClosed())
							{
								taskInstId=instance.getId();
								break;
							}
						}
					}
				}
			}
		}
		ro.put("taskInstId", taskInstId);
		return ro.toString();
	}

	/**
	 * 是否为远程调用环节
	 * 
	 * @param taskInst
	 * @return
	 */
	private boolean isRemoteCallActivity(TaskInstance taskInst)
	{
		boolean isRemoteCallActivity = false;
		if ("callActivity".equals(taskInst.getActivityType()))
		{
			return isRemoteCallActivity(ProcessDefUtil.getActivityModel(taskInst.getProcessDefId(), taskInst.getActivityDefId()));
		}
		return isRemoteCallActivity;
	}

	/**
	 * 是否为远程调用环节
	 * 
	 * @param m
	 * @return
	 */
	private boolean isRemoteCallActivity(ActivityModel m)
	{
		if (m instanceof CallActivityModel)
		{
			CallActivityModel callActivityModel = (CallActivityModel) m;
			CallActivityUtil util = new CallActivityUtil(callActivityModel);
			if (util.isServiceTypeRemote())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取所有处理人
	 * @param taskInstId  任务id
	 * @return
	 */
	public  String getTaskInstTarget(String taskInstId)
	{
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONArray targets=new JSONArray();
		JSONArray originalTargets=new JSONArray();
		String sequential="";
		TaskInstance taskInst = TaskAPIManager.getInstance().getInstance(taskInstId);
		
		UserTaskModel userTaskModel=UserTaskDefUtil.getModel(taskInst.getProcessDefId(), taskInst.getActivityDefId());
		if(userTaskModel.getSequential()==1)//异步
		{
			sequential="async";
			List<TaskInstance> taskInstances = SDK.getTaskQueryAPI().processInstId(taskInst.getProcessInstId())
					.activityDefId(taskInst.getActivityDefId()).userTaskOfWorking().list();
			for (TaskInstance t : taskInstances)
			{
				originalTargets.add(t.getTarget());
				UserModel user = SDK.getORGAPI().getUser(t.getTarget());
				if (user != null)
				{
					JSONObject target = new JSONObject();
					target.put("uid", t.getTarget());
					target.put("userName", user.getUserName());
					target.put("id", t.getId());
					targets.add(target);
				}
			}
		}
		else if(userTaskModel.getSequential()==0)//同步
		{
			sequential="sync";
			Connection conn = null;
			try
			{
				conn = DBSql.open();
				List<TaskMIDModel> taskMIDModelList = ProcessRuntimeDaoFactory.createTaskMID().getActiveTaskALL(conn,
						taskInst.getProcessInstId(), taskInst.getActivityDefId());
				for (TaskMIDModel t : taskMIDModelList)
				{
					originalTargets.add(t.getTarget());
					if (t.getState() == 0)
					{
						UserModel user = SDK.getORGAPI().getUser(t.getTarget());
						if (user != null)
						{
							JSONObject target = new JSONObject();
							target.put("uid", t.getTarget());
							target.put("userName", user.getUserName());
							target.put("id", t.getId());
							targets.add(target);
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				DBSql.close(conn);
			}
		}
		ro.put("originalTargets", originalTargets);
		ro.put("targets", targets);
		ro.put("sequential", sequential);
		return ro.toString();
	}
	
	/**
	 * 修改多实例子流程
	 * @param processInstId 流程id
	 * @param taskInstId 任务id
	 * @param operate add/delete
	 * @param targets json
	 * @return
	 */
	public String changeSubInst(String processInstId,String taskInstId,String operate,String targets)
	{
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject jo=JSONObject.parseObject(targets);
		TaskBehaviorContext ctx=BehaviorController.getInstance().initTaskContextFromValue(processInstId,taskInstId,(UserContext)null, null);
		if("add".equals(operate))
		{
			String loop = jo.getString("t");
			String sep = jo.getString("lr");
			List<String> list = CallActivityUtil.resolveNrOfInstances(ctx, loop, sep);
			boolean isSequential = CallActivityBehavior.getSequential(ctx.getTaskInstance());
			if (isSequential)
			{
				List<String> el = CallActivityUtil.getLoopEl(ctx.getProcessInstance(), ctx.getTaskInstance());
				if (el != null)
				{
					el.addAll(list);
					CallActivityUtil.setLoopEl(ctx.getProcessInstance(), ctx.getTaskInstance(),CallActivityUtil.LOOP_ELEMENT, el);
				}
			}
			else
			{
				CallActivityUtil util = new CallActivityUtil((CallActivityModel) ProcessDefUtil.getActivityModel(ctx.getTaskInstance().getProcessDefId(),ctx.getTaskInstance().getActivityDefId()));
				for (String s : list)
				{
					(new CallActivityBehavior()).createAction(ctx, s, util);
				}
			}
		}
		else if("delete".equals(operate))
		{
			boolean isSequential = CallActivityBehavior.getSequential(ctx.getTaskInstance());
			if (isSequential)
			{
				String loop = jo.getString("t");
				String[] ind = loop.trim().split("\\s");
				// remove from the highest index down so earlier removals don't shift later ones
				Arrays.sort(ind, new Comparator<String>() {
					public int compare(String o1, String o2) {
						return (Integer.valueOf(Integer.parseInt(o2)).compareTo(Integer.valueOf(Integer.parseInt(o1))));
					}
				});
				List<String> el = CallActivityUtil.getLoopEl(ctx.getProcessInstance(), ctx.getTaskInstance());
				if (el != null)
				{
					for (String t:ind) 
						el.remove(Integer.parseInt(t));
					CallActivityUtil.setLoopEl(ctx.getProcessInstance(), ctx.getTaskInstance(),CallActivityUtil.LOOP_ELEMENT, el);
				}
			}
		}
		return ro.toString();
	}
	
	/**
	 * 多实例子流程增加处理人
	 * @param taskInstId 任务id
	 * @param operate add/delete
	 * @param participant 用户Uid集合
	 * @param commentMsg 备注信息
	 * @return
	 */
	public  String changeTaskInstTarget(String taskInstId,String operate,String participant,String commentMsg)
	{
		ResponseObject ro = ResponseObject.newOkResponse();
		try
		{
			TaskInstance taskInst = TaskAPIManager.getInstance().getInstance(taskInstId);
			ProcessInstance processInstance = ProcessAPIManager.getInstance().getInstance(taskInst.getProcessInstId());

			List<String> userNames = new ArrayList<String>();
			List<String> userids = new ArrayList<String>();
			String[] addUser = participant.split(" ");
			for (String userId : addUser) 
			{
				if(!StringUtils.isEmpty(userId))
				{
					UserModel userModel = UserCache.getModel(userId);
					if (userModel.getUID().equals(this.getContext().getUID())) 
					{
						return ro.warn(I18nRes.findValue("_bpm.platform", "任务不能发送给自己")).toString();
					} 
					else 
					{
						userNames.add(userModel.getUserName());
						userids.add(userId);
					}
				}
			}

			String userName = StringUtils.join(userNames, ",");
			commentMsg = "增加：" + userName + "</br>" + commentMsg;
			participant=StringUtils.join(userids," ");
			if("add".equals(operate))
			{
				TaskAPIManager
						.getInstance()
						.addUserTaskInstance(processInstance, taskInst, this.getContext(),taskInst.getActivityDefId(), participant, taskInst.getTitle(), taskInst.getPriority(),taskInst.getState(),null);
				TaskAPIManager.getInstance().commitComment(taskInst, this.getContext(), "增加人员", commentMsg, true);
				ro.put("commentId", UUIDGener.getUUID());
				ro.put("isCommentCreate", true);
			}
			else if("delete".equals(operate))
			{
				TaskAPIManager.getInstance().subUserTaskInstance(processInstance.getId(), processInstance.getProcessDefId(), taskInst.getActivityDefId(), participant);
			}
		}
		catch (Throwable t)
		{
			ro.warn(ExceptionUtil.getMessage(t));
		}
		return ro.toString();
	}
}
