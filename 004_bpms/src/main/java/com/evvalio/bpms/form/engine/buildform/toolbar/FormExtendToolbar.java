/*
 * Builds the HTML for a process form's extended toolbar and runs the click handler of one of its
 * buttons. getButtons returns an empty list when the process is missing, or when the process or
 * task is suspended or cancelled. Otherwise it collects the activity's buttons, keeps those the
 * user may visit and passes them through a toolbar builder listener, which may append the
 * "NO!SAVE" and "NO!TRANS" marker entries. getExtendButtonsHtml then filters that list by each
 * button's rwStatus feature against the open state, renders the rest and turns the markers into
 * hidden visibility flags. execOnClickEvent rebuilds the list through getButtons to find the
 * clicked button, then passes its class to the event handler.
 */
package com.evvalio.bpms.form.engine.buildform.toolbar;

import com.evvalio.bpms.bpmn.engine.TaskAPIManager;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.core.BehaviorController;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.core.delegate.TaskBehaviorContext;
import com.evvalio.bpms.bpmn.engine.event.EventBus;
import com.evvalio.bpms.bpmn.engine.event.impl.ValueHandler;
import com.evvalio.bpms.bpmn.engine.listener.FormToolbarBuilderListener;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.ButtonModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.security.ac.AccessControlAPI;
import com.evvalio.bpms.commons.security.ac.cache.AccessControlCache;
import com.evvalio.bpms.commons.security.ac.model.AccessControlModel;
import com.evvalio.bpms.commons.security.ac.model.ExtButtonACCM;
import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.form.engine.FormEngineContext;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.form.engine.buildform.toolbar.model.FormToolbarButtonGroupModel;
import com.evvalio.bpms.form.engine.buildform.toolbar.model.FormToolbarButtonModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FormExtendToolbar
{

	/**
	 * A button with this label is never rendered; its presence in the list sets the hidden
	 * saveButtonVisible flag to false.
	 */
	public static final String NOT_BUTTON_SAVE = "NO!SAVE";

	/**
	 * A button with this label is never rendered; its presence sets the hidden
	 * transcationButtonVisible flag to false.
	 */
	public static final String NOT_BUTTON_TRANSCATION = "NO!TRANS";

	/**
	 * Set to the size of the filtered list, marker entries included, and only when that list is
	 * non-empty; otherwise it keeps its earlier value.
	 */
	public int extendButtonCount = 0;

	public int getExtendButtonCount()
	{
		return this.extendButtonCount;
	}

	/**
	 * 输出表单扩展工具条
	 */
	public String getExtendButtonsHtml(UserContext me, ProcessInstance processInst, TaskInstance taskInst,UserTaskModel userTaskDefModel,int openState) {
		// Both flags start true and only a marker label in the list turns them false.
		boolean saveButtonAccepte = true;
		boolean transcationButtonAccepte = true;
		boolean isMobile =FormEngineHelper.getInstance().isMobileDevice(me);
		StringBuilder extendButtons = new StringBuilder();
		// Stays empty when there is no process instance or cached definition; it scopes the i18n
		// lookup of button labels.
		String appId="";
		if(processInst!=null){
			ProcessDefinition processDefinition=ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
			if(processDefinition!=null)
				appId=processDefinition.getAppId();
		}
		
		// Permission checks and the listener run first, and the rwStatus filter runs on their
		// result, so marker entries added by the listener also pass through that filter.
		List<ButtonModel> extButList = getButtons(me, processInst, taskInst, userTaskDefModel);
		
		//按权限过滤后过滤流程按钮的读写状态
		extButList = getButtonsByRwStatus(me, processInst, taskInst,userTaskDefModel, extButList, openState);
		
		// On mobile devices the handler is bound through an "event" attribute instead of onclick.
		String eventName="onclick";
		if (FormEngineHelper.getInstance().isMobileDevice(me))
		{
			eventName="event";
		}
		
		//保存按钮对应的按钮lable
		List<String> list = new ArrayList<String >();
		if(extButList!=null&&extButList.size()>0)
		{
			// Marker entries are counted even though they are not rendered.
			this.extendButtonCount = extButList.size();
			StringBuilder moreButtons = new StringBuilder();
			// On desktop, buttons whose showPosition is "more" go into this dropdown list; it is
			// closed and appended after the main group.
			moreButtons.append("<div id='extend-buttons-div' ><ul id='more-buts' class='awsui-menu'>");
			boolean moreBut = false;
			int gindex = 0;
			FormToolbarButtonGroupModel group = new FormToolbarButtonGroupModel();
			List<FormToolbarButtonModel> btns = new ArrayList<FormToolbarButtonModel>();
			for (int i=0;i<extButList.size();i++)
					
			{
				ButtonModel bm = extButList.get(i);
				if (NOT_BUTTON_SAVE.equals(bm.getLabel()))
				{
					saveButtonAccepte = false;
				}
				else if (NOT_BUTTON_TRANSCATION.equals(bm.getLabel()))
				{
					transcationButtonAccepte = false;
				}
				else
				{
					// Features are stored escaped, so they are unescaped before JSON parsing; the
					// same parse happens again in getButtonsByRwStatus.
					JSONObject features = JSONObject.parseObject(JavascriptEscape
							.unescape(bm.getFeatures()));
					// Ajax buttons pass an empty object to the client handler; other buttons pass
					// their full features, with double quotes turned into single quotes so the
					// JSON fits inside the HTML attribute.
					boolean isAjax = bm.getTarget().equals(ButtonModel.STYLE_AJAX);
					String bf = "{}";
					if (!isAjax)
					{
						bf = features.toString();
						bf = bf.replaceAll("\"", "'");
					}
					String label = I18nRes.findValue(appId,bm.getLabel());
					// For example, features {"butColor":"red"} give the style "color^^^red", and
					// no butColor gives an empty style.
					String style = (features.containsKey("butColor")) ? "color^^^"+features.getString("butColor")
							: "";
					FormToolbarButtonModel btn = new FormToolbarButtonModel(bm.getId(),label, style, "main");
					String event=Html.toHtmlJSEvent(eventName, "FormToolBarAction.extendButtonClick",
							new Object[] { bm.getId(),label, bm.isSaveForm(),
							isAjax, features.getString(ButtonModel.WINDOW_REF_TARGET),
							 Html.toJSObj(bf)});

					//处理javascript类型的按钮。
					String actionType = "";
					// An actionType of "javascript", in any letter case, replaces the default
					// handler with extendButtonClickJS, which receives the button's class value as
					// script text with its double quotes made single.
					if (features.containsKey("actionType")) {
						actionType=features.getString("actionType");
						if(actionType.equalsIgnoreCase("javascript")){
							event=Html.toHtmlJSEvent(eventName, "FormToolBarAction.extendButtonClickJS",
									new Object[] {bm.getId(),label, bm.getClazz().replaceAll("\"", "'") });
						}
					}
					String showPosition="show";
					if (features.containsKey("showPosition"))
						showPosition=features.getString("showPosition");
					btn.setEvent(event);
					// On mobile each button gets its own wrapper div and is appended directly,
					// ignoring showPosition; the ternaries inside are always true in this branch.
					if(isMobile){
						extendButtons.append((isMobile)?"<div class='more-button-div'>":"")
										 .append(btn.toString())
										 .append(isMobile?"</div>":"");
					}else{
						
					// Only the exact value "more" sends a button to the dropdown; the default
					// "show" and any other value put it in the main group.
					if(showPosition.equals("more")){
						String butinfo="<li class='align-right' id='"+bm.getId()+"' name='"+bm.getId()+"' "+event+">"+label+"</li>";
						moreButtons.append(butinfo);
						moreBut=true;
					}else{
						btns.add(btn);
					}
                  }
				    //记录按钮的lable
					list.add(bm.getLabel());
				}
			}
			
		
			// The group is rendered even when every button went to the dropdown or the mobile
			// wrappers, and the closing span follows it.
			group.setButtons(btns);
			extendButtons.append(group.toString());
			extendButtons.append("</span>");

 
			// The dropdown markup is appended on every desktop page, but its toggle button appears
			// only when at least one button was placed in it.
			if(!isMobile){
				moreButtons.append("</ul></div>");
				if(moreBut){
					// The inline script fades the dropdown in and then binds a namespaced document
					// click handler that hides it again; clicking the toggle while the dropdown is
					// visible hides it directly.
					extendButtons.append("<button class='button blue align-right' onclick='javascript:{var extend_div = $(\"#extend-buttons-div\");if($(extend_div).css(\"display\")==\"none\"){$(extend_div).fadeIn(\"fast\",null,function(){$(\"#extend-buttons-div\").addClass(\"extendShow\");$(document).off(\"click.close\").on(\"click.close\",function(e){if($(\"#extend-buttons-div\").hasClass(\"extendShow\")){$(\"#extend-buttons-div\").hide().removeClass(\"extendShow\");}});});}else{$(\"#extend-buttons-div\").hide().removeClass(\"extendShow\");}};'>更多</button>");
				}
				extendButtons.append(moreButtons);
			}
		}
		// The flags are written as the strings "true" or "false" in hidden fields.
		Map<String, Object> macroLibraries = new HashMap<>();
		macroLibraries.put("saveButtonVisible", Boolean.valueOf(saveButtonAccepte).toString());
		macroLibraries.put("transcationButtonVisible", Boolean.valueOf(transcationButtonAccepte).toString());
		extendButtons.append(FormEngineHelper.getInstance().getHiddenHtml(macroLibraries));
		return extendButtons.toString();
	}
	
	
	/**
	 * 流程按钮根据读写状态过滤
	 * @param me
	 * @param processInst
	 * @param taskInst
	 * @param userTaskModel
	 * @param buttons
	 * @param openState =1 流程发起 =2 已办
	 * @return 当前环境下应该显示的按钮列表
	 */
	private List<ButtonModel> getButtonsByRwStatus(UserContext me, ProcessInstance processInst, TaskInstance taskInst,UserTaskModel userTaskModel,List<ButtonModel> buttons,int openState){
		// A null process yields an empty list. Buttons without rwStatus follow the rule at the
		// bottom; buttons with it are matched entry by entry against the task type, process end
		// and open state.
		List<ButtonModel> newbuttons = new ArrayList<ButtonModel>();
		if (processInst == null)
		{
			return newbuttons;
		}
		ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
		boolean isClaimTask = false;
		if (taskInst != null)
		{
			isClaimTask = TaskAPIManager.getInstance().isClaimTask(taskInst);
		}
		for(int i=0;i<buttons.size();i++){
			Boolean allStaFlag = false;
			ButtonModel button = buttons.get(i);
			JSONObject features = JSONObject.parseObject(JavascriptEscape.unescape(button.getFeatures()));
			if(features.containsKey("rwStatus")){				
				JSONArray rwstatus = JSONArray.parseArray(features.getString("rwStatus"));
				// An empty rwStatus array shows the button only for a non-claim task in an engine
				// type 1 definition; the loops below do nothing for an empty array.
				if(!isClaimTask){
					if(rwstatus.size() == 0){
						if(1 == pd.getEngineType()){
							newbuttons.add(button);
						}
					}
				}

				// A "全部状态" entry shows the button whatever the state.
				for(int k=0;k<rwstatus.size();k++)
				{
					String stat = rwstatus.getString(k);
					if (!"".equals(stat) && stat != null)
					{
						if (stat.equals("全部状态"))
						{
							allStaFlag = true;
							break;
						}
					}
				}
				if (allStaFlag)
				{
					newbuttons.add(button);
				}
				else
				{

					// Entries are checked in order and the first match adds the button; the break
					// keeps it from being added twice.
					for(int k=0;k<rwstatus.size();k++){
						String stat = rwstatus.getString(k);
						if (!"".equals(stat) && stat != null)
						{
							// For claim tasks only "共享状态" matches and every other entry is
							// skipped, so the process-end and open-state rules never apply to
							// them.
							if (isClaimTask)
							{
								if (stat.equals("共享状态"))
								{
									newbuttons.add(button);
									break;
								}
								else
								{
									continue;
								}
							}
							
							// An ended process matches "流程结束后" under any open state.
							if(processInst.isEnd() && stat.equals("流程结束后")){//流程已结束
								newbuttons.add(button);
								break;
							}
							// Example: with engine type 1, openState 0 and rwStatus ["普通待办"], the
							// second condition holds and the button is shown.
							if(openState==1||(1==pd.getEngineType()&&openState==0)) //流程发起
							{//process start
								if(stat.equals("普通待办")){
									newbuttons.add(button);
									break;
								}
							}
							else if(openState==2) //已办
							{//task finished
								//实例对象为空或标题不含传阅则为普通的已办事宜，否则为传阅
								if(taskInst!=null && taskInst.getTitle().startsWith("(传阅)"))
								{
									if(stat.equals("传阅")){
										newbuttons.add(button);
										break;
									}
								}
								else
								{
									if(stat.equals("已办")){ 
										newbuttons.add(button);
										break;
									}
								}
							}
							else if(openState==11)  //意见沟通
							{
								// Open state 11 matches only "沟通"; any open state not handled here
								// matches only through "全部状态", "共享状态" or "流程结束后".
								if(stat.equals("沟通")){
									newbuttons.add(button);
									break;
								}
							}
							else if(openState==9)  //通知
							{
								// Open state 9 matches only "通知".
								if(stat.equals("通知")){
									newbuttons.add(button);
									break;
								}
							}
						}
					}
				}
			}
			else
			{
				//未定义的按钮只允许在流程发起和普通待办中显示
				if ((isClaimTask == false && openState == 1) || (1 == pd.getEngineType())) {
					// Example: with engine type 0, a claim task and openState 1, this condition is
					// false, so a button without rwStatus is dropped.
					newbuttons.add(button);
				}
			}
		}
		return newbuttons;
	}
	

	/**
	 * 获取在当前节点定义下的扩展按钮，已经经过按钮的扩展类执行调整。
	 * @param me
	 * @param processInst
	 * @param taskInst
	 * @param userTaskDefModel
	 * @return
	 */
	public List<ButtonModel> getButtons(UserContext me, ProcessInstance processInst,
			TaskInstance taskInst, UserTaskModel userTaskDefModel)
	{

		List<ButtonModel> buttons = new ArrayList<ButtonModel>();
		if (processInst == null){

			return buttons;
		}
		//流程暂停或取消时，表单为只读状态
		boolean processIsSuspend = processInst.getControlState().equals("suspend")
				|| processInst.getControlState().equals("cancel");

		boolean taskIsSuspend = false;
		if (taskInst != null)
		{

			//任务Task暂停时，表单为只读状态
			taskIsSuspend = taskInst.getControlState().equals("suspend")
					|| taskInst.getControlState().equals("cancel");
		}

		// A suspended or cancelled process or task gives no buttons, which leaves the form
		// read-only.
		if (processIsSuspend || taskIsSuspend)
		{

			return buttons;
		}

		//获取流程表单扩展工具条
		ProcessDefinition processDefModel = null;
		// Without a task instance the permission check runs directly, with no engine type or claim
		// checks.
		if (taskInst == null)
		{

			//节点为空的情况下，默认为首节点，可以直接手动发起
			buttons = getButtonsByAuth(me,processInst, taskInst, userTaskDefModel);
			return buttons;
		}
		else
		{
			//获取任务定义
			processDefModel = ProcessDefCache.getInstance().getModel(
					processInst.getProcessDefId());
			if (processDefModel.getEngineType() == 0)
			{

				boolean isClaimTask = false;
				if (taskInst != null)
				{
					isClaimTask = SDK.getTaskAPI().isClaimTask(taskInst);
				}
				// This applies only to a non-claim task at a sequential (value 1) claim activity.
				// Example: two pending tasks (TASKSTATE=1) at this activity give taskCount 2, and
				// no buttons are shown; a single pending task lets the buttons through.
				if (isClaimTask == false && userTaskDefModel != null)
				{

					if ((userTaskDefModel.getSequential() == 1)
							&& userTaskDefModel.isClaimTask())
					{

						//统计同一节点下处于待办状态的任务数
						String sql = "select count(*) as c from WFC_TASK where PROCESSINSTID=:PROCESSINSTID and TASKSTATE=1 and ACTIVITYDEFID=:ACTIVITYDEFID";

						int taskCount = DBSql.getInt(sql, new Object[] { processInst.getId(),
								userTaskDefModel.getId() });

						if (taskCount > 1)
						{
							//存在可以签收的节点，不显示按钮
							return buttons;
						}
					}
				}
				// Engine type 0 reaches this point only after passing the claim check; every other
				// engine type skips it.
				buttons = getButtonsByAuth(me,processInst, taskInst, userTaskDefModel);
				return buttons;
			}
			else
			{
				//半结构化流程，随时都可以打开
				buttons = getButtonsByAuth(me,processInst, taskInst, userTaskDefModel);
				return buttons;
			}
		}
	}
	
	
	/**
	 * userTaskModel must not be null, because its id selects the activity's buttons.
	 */
	private List<ButtonModel> getButtonsByAuth(UserContext me, ProcessInstance processInst, TaskInstance taskInst,
			UserTaskModel userTaskModel)
	{
		List<ButtonModel> buttons = new ArrayList<ButtonModel>();

			List<ButtonModel> list = ProcessDefUtil.getButtonsOfActivity(
					processInst.getProcessDefId(), userTaskModel.getId());
		
		
		for(ButtonModel buttonModel:list){
			//检查当前用户对是否有这个按钮的使用权限
			Iterator<AccessControlModel> acEntries = AccessControlCache.getACList(
					ExtButtonACCM.resourceType, buttonModel.getId());
			// Access is granted to a super master, to anyone when the button has no access-control
			// entries, or otherwise only with VISIT permission; the permission lookup runs only
			// when entries exist.
			boolean isAccess = GradeSecurityUtil.isSuperMaster(me.getUID())
					|| (!acEntries.hasNext())
					|| AccessControlAPI.getInstance().havingPermission(me,
							ExtButtonACCM.resourceType, buttonModel.getId(),
							ExtButtonACCM.VISIT.getType());
			if (isAccess == true)
			{
				buttons.add(buttonModel);
			}
		
		}
		
		//执行表单按钮扩展事件
		buttons=executeToolbarBuildEvent(me, processInst, taskInst, userTaskModel,buttons);

		return buttons;
	}
 
	/**
	 * When the event bus returns no listener for the activity, the list comes back unchanged. A
	 * listener may replace the list and append markers for a disabled complete or save button. Any
	 * exception is printed, and the list as it stood at that point is returned.
	 */
	private List<ButtonModel> executeToolbarBuildEvent(UserContext me,ProcessInstance processInst, TaskInstance taskInst,UserTaskModel userTaskModel,List<ButtonModel> buttons){
		try
		{
			
		 TaskBehaviorContext taskContext = BehaviorController.getInstance()
				.initTaskContextFromValue(me, processInst, taskInst, null);
		 
		
		
		FormToolbarBuilderListener clazz =  EventBus.getInstance()
				.createFormToolbarBuilder(taskContext, userTaskModel);

		if (clazz != null)
		{
			buttons = clazz.buttonFactory(taskContext, buttons);
			if (!clazz.isCompleteButton())
			{
				// The marker carries only a label, which getExtendButtonsHtml matches against
				// NOT_BUTTON_TRANSCATION.
				ButtonModel newButtonModel = new ButtonModel();
				newButtonModel.setLabel(NOT_BUTTON_TRANSCATION);
				buttons.add(newButtonModel);
			}
			if (!clazz.isSaveButton())
			{
				ButtonModel newButtonModel = new ButtonModel();
				newButtonModel.setLabel(NOT_BUTTON_SAVE);
				buttons.add(newButtonModel);
			}
		}

		}catch(Exception e){
			e.printStackTrace(System.err);
		}
		
	 
		return buttons; 
	}
	
	/**
	 * The button is looked up in the getButtons result, so a button that was denied access or
	 * hidden by a suspended state cannot be run, even though rwStatus filtering is not applied
	 * here. Missing step models, unknown ids and empty classes all throw.
	 */
	public String execOnClickEvent(UserContext me, FormEngineContext formEngineContext, String buttonId, String buttonName){
		String result="";
		UserTaskModel stepModel = formEngineContext.getUserTaskModel();
		if (stepModel == null)
		{
			throw new AWSObjectNotFindException("未发现节点定义");
		}
		ButtonModel currentButton=null;
		List<ButtonModel> button_list = this.getButtons(me, formEngineContext
				.getProcessExecutionContext().getProcessInstance(),
				formEngineContext.getProcessExecutionContext().getTaskInstance(),
				stepModel);	
		for(int i=0;i<button_list.size();i++){	
			ButtonModel button = button_list.get(i);
			if(button.getId().equals(buttonId)){
				currentButton=button;
				break;
			}
		}
		if(currentButton==null){
			throw new AWSObjectNotFindException("指定的扩展按钮未找到：buttonId:" + buttonId + ";buttonName:" + buttonName);
		}
		String butClickClazz=currentButton.getClazz();
		if(UtilString.isEmpty(butClickClazz)){
			throw new AWSIllegalArgumentException("按钮单击事件类", "EMPT");
		}
		ProcessExecutionContext ctx=formEngineContext.getProcessExecutionContext();
		// The business object id, its name and the form id are exposed to the click class as
		// context parameters; the name and form id fall back to empty strings when their models
		// are absent.
		ctx.setParameter("$BOID", formEngineContext.getBoId());
		ctx.setParameter("$BONAME",formEngineContext.getBoModel()!=null?formEngineContext.getBoModel().getName():"");
		ctx.setParameter("$FORMID",formEngineContext.getFormModel()!=null?formEngineContext.getFormModel().getId():"");
		
		//add logs
		String logInfo = "扩展按钮点击事件，按钮名称：" + buttonName;
		// The audit entry takes the user id and client IP from the SDK's current user context, not
		// from the me parameter.
		SDK.getLogAPI().auditClient("C01", SDK.getAppAPI().getUserContext().getUID(), "扩展按钮点击事件", buttonName, logInfo, SDK.getAppAPI().getUserContext().getClientIP(), Level.INFO);
		// The execution context is cast to TaskBehaviorContext, so a context of any other type
		// fails here with a ClassCastException.
		result=ValueHandler.create("FORM_TOOLBAR_BUTTON").handlerEvent(
				(TaskBehaviorContext)ctx, butClickClazz);

		return result;
	}
	
}
