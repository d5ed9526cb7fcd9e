/*
 * Builds the HTML or page string for opening a process instance's form from a data window, always
 * by delegating to the SDK form API. Every public method first turns a bindId into a process
 * instance and then into a cached process definition. Definitions with engine type 1 take the
 * data-window branch: a visitor check, then the data-window main page. The other definitions
 * resolve a task instance and call getFormPage with a state code, where 0 is edit and 2 is
 * read-only. The constructor sets dwModel and dwViewId, and only getForm reads them. The two
 * private helpers supply a fallback BO name and a fallback task id.
 */
package com.evvalio.bpms.dw.exec.web;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.FormSetModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.HistoryTaskInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.dw.design.cache.DWCache;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.HistoryTaskQueryAPI;
import com.evvalio.sdk.local.api.TaskQueryAPI;

import java.util.List;

/**
 * 数据窗口中打开流程表单页面的处理
 */
public class SysDWDataWeb extends ActionWeb {
    private String dwId;
    private String dwViewId;
    /**
     * Stays null when the constructor gets an empty dwId, so any reader has to null-check it, as
     * getForm does.
     */
    private DWModel dwModel;
    
    public SysDWDataWeb(UserContext user, String dwId,String dwViewId) {
        super(user);
        this.dwId = dwId;
        this.dwViewId = dwViewId;
        // The cache lookup is skipped for a null or empty dwId, which leaves dwModel null.
        if(UtilString.isNotEmpty(dwId)) {
            dwModel = DWCache.getInstance().get(dwId);
        }
    }

    /**
     * 
     * @param me 当前用户环境
     * @param bindId 流程实例Id
     * @param boName  业务对象名称
     * @param boId 业务数据ID
     * @param formDefId 表单定义ID
     * @param taskInstId 任务实例ID
     * @param action 动作
     * @return
     */
    public String getFormPage(UserContext me, String bindId, String boName, String boId, String formDefId, String taskInstId, String action) {
    	// With no bindId, the id is recovered from the business record that boName and boId point
    	// to, so a BO-only link can still open its process form.
    	if(UtilString.isEmpty(bindId)) {
			BO bo = SDK.getBOAPI().query(boName,true).detailById(boId);
			bindId = bo.getBindId();
			if(UtilString.isEmpty(bindId)) {
				// The message appends bindId, which is empty at this point, so only the fixed text
				// carries information.
				throw new AWSIllegalArgumentException("根据表名和BOId未能计算出有效的bindId参数，不能打开表单"+bindId,"EMPT");
			}
		}
		 
        // Any id shorter than 32 characters is rejected before a lookup is made; for example, a
        // 31-character id throws with code FORMAT.
        if(bindId.length() < 32) {
            throw new AWSIllegalArgumentException("bindId格式不正确:"+bindId,"FORMAT"); 
        }
        
        ProcessInstance processInst = SDK.getProcessQueryAPI().detailById(bindId);
        if (processInst == null) {
            throw new AWSObjectNotFindException("流程实例未发现："+ bindId);
        } 
        
        String processDefId = processInst.getProcessDefId();
		if (UtilString.isEmpty(processDefId)) {
			throw new AWSObjectNotFindException("未找到工作流模型ID");
		}

		ProcessDefinition processDefModel = ProcessDefCache.getInstance().getModel(processDefId);
		if(processDefModel == null) {
			throw new AWSObjectNotFindException("未找到工作流模型："+processDefId);
		}
		// Engine type 1 selects the data-window path, which ignores taskInstId and formDefId
		// entirely.
		boolean isDW = processDefModel.getEngineType() == 1;
		 
        int state = -1;
        // "R" maps to state 2 (read-only), "M" to 0 (edit), anything else to 1. A null action
        // also maps to 1.
        switch (action == null ? "" : action) {
                case "R": //只读
                                    state = 2;
                                    break;
                case "M": //编辑
                                    state = 0;
                                    break;
                default :
                                    state = 1;
                                    break;
        }
        
        //兼容数据窗口
        if(isDW){
        	//如果BO名称为空，加读取绑定流程的第一个节点对应的数据窗口的信息
		    if("".equals(boName)){    		   				
				// An empty BO name is replaced with the name derived from the definition's first
				// user task. The list must hold at least one entry, or get(0) throws, and the
				// helper may still return null.
				String firstBoName = getBoNameByUserTaskModel(processDefModel.getUserTaskList().get(0));				
				boName = firstBoName;				
			}				
			// The visitor check runs for this user, BO name and bindId before the data-window page
			// is built.
			DataWindowUtil.isDWvisitor(me, boName, bindId);
            return SDK.getFormAPI().getDWFormMainPage(me,bindId,state);
        }
        
        TaskInstance taskInst = null;
        // Both "0" and an empty id mean that no task was chosen, and the default task for this
        // user is resolved instead.
        if(UtilString.isEmpty(taskInstId) || "0".equals(taskInstId)){
			//没有置入任务实例时解析出默认任务
			taskInst = DataWindowUtil.getDefaultTaskInstance(bindId, me);
		}else{
			taskInst = SDK.getTaskAPI().getInstanceById(taskInstId);//获取任务
		}
        
        // The same no-task test is repeated, so the branch that uses the default task passes it on
        // with the action-derived state and the caller's formDefId.
        if(taskInstId == null || "0".equals(taskInstId) || "".equals(taskInstId)) {
        	return SDK.getFormAPI().getFormPage(me, processInst,taskInst, state, 1, formDefId,null);
        }else{
        	taskInst = SDK.getTaskAPI().getInstanceById(taskInstId);//根据参数任务ID直接指定当前读写任务
        	if(taskInst != null && state == -1) {
                state = taskInst.getState();
            }
        	// An explicit task id is looked up again, and the state mapped from action is passed
        	// through unchanged.
        	return SDK.getFormAPI().getFormPage(me,processInst, taskInst, state, 1, formDefId,null);
        }
	}
	/**
	 * 表单编辑（读写）
	 * @param me 当前用户
	 * @param bindid 流程实例ID
	 * @param boName 业务对象名称
	 * @param taskInstId   任务实例ID
	 * @param formDefId              表单定义ID
	 * @return
	 */
	public String getForm(UserContext me, String bindid, String boName,
			  String taskInstId, String formDefId) {
		// "0" is normalised to null so that the later isEmpty checks treat it as an absent task
		// id.
		taskInstId = "0".equals(taskInstId) ? null : taskInstId;
		if(UtilString.isEmpty(bindid)) {
			throw new AWSIllegalArgumentException("未送入bindId参数，不能打开表单"+bindid,"EMPT");
		}
		if(bindid.length() < 32) {
			throw new AWSIllegalArgumentException("bindId格式不正确:"+bindid,"FORMAT"); 
		}
	    ProcessInstance processInst = SDK.getProcessQueryAPI().detailById(bindid);
	    if (processInst == null) {
	        throw new AWSObjectNotFindException("流程实例未发现："+ bindid);
	    } 
	    String processDefId = processInst.getProcessDefId();
	    if (UtilString.isEmpty(processDefId)) {
	        throw new AWSObjectNotFindException("未找到工作流模型ID");
	    }
	
	    ProcessDefinition processDefModel = ProcessDefCache.getInstance().getModel(processDefId);
	    if(processDefModel == null) {
	        throw new AWSObjectNotFindException("未找到工作流模型："+processDefId);
	    }
	    boolean isDW = processDefModel.getEngineType() == 1;
	    // State 1 is the default for the data-window branch and stays in effect when no task id is
	    // resolved at all.
	    int state = 1;
	    //兼容数据窗口
	    if(isDW){
	    	//如果BO名称为空，加读取绑定流程的第一个节点对应的数据窗口的信息
		    if("".equals(boName)){    		   				
			      String firstBoName = getBoNameByUserTaskModel(processDefModel.getUserTaskList().get(0));				
				  boName = firstBoName;				
			}				
			DataWindowUtil.isDWvisitor(me, boName, bindid);
	        return SDK.getFormAPI().getDWFormMainPage(me,bindid,state);
	    }
	    
	    //"我创建的任务"视图中打开时使用流程的起始任务
	    if(dwModel != null && UtilString.isNotEmpty(dwViewId) && dwModel.getViewById(dwViewId).getImplClassName().indexOf("MyCreadeTaskDataView") > -1) {
	    	taskInstId = processInst.getStartTaskInstId();
        }
	    if(UtilString.isEmpty(taskInstId)) {
			//没有置入任务实例时解析出默认任务
			TaskInstance taskInst = DataWindowUtil.getDefaultTaskInstance(bindid, me);
			// The default task is dereferenced directly here, so it must be non-null for this path
			// to continue.
			taskInstId = taskInst.getId();
		}
	    TaskInstance taskInst = null;
	    if(UtilString.isNotEmpty(taskInstId)) {
			taskInst = SDK.getTaskAPI().getInstanceById(taskInstId);//获取任务
			// A live task keeps its own state. A missing task or a HistoryTaskInstance falls to
			// state 2, so finished work always opens read-only.
			if(taskInst != null && !(taskInst instanceof HistoryTaskInstance)) {
				state =taskInst.getState();
			}else {
				state = 2;//读取历史任务
			}
			return SDK.getFormAPI().getFormPage(me, processInst,taskInst, state, 1, formDefId,null);
	    }
	    else {
	    	// Reached only when no task id could be found, and it passes a null task with state 1.
	    	return SDK.getFormAPI().getFormPage(me, processInst,taskInst, state, 1, formDefId,null);
	    	
	    }
	    
	}
	/**
	 * 表单编辑（读写）
	 * @param me 当前用户
	 * @param bindid 流程实例ID
	 * @param boName 业务对象名称
	 * @param taskInstId   任务实例ID
	 * @param formDefId              表单定义ID
	 * @return
	 */
	public String getEditForm(UserContext me, String bindid, String boName,
			  String taskInstId, String formDefId) {
		// "0" becomes null, so findTaskByProcessInstId supplies a task below.
		taskInstId = "0".equals(taskInstId) ? null : taskInstId;
		if(UtilString.isEmpty(bindid)) {
			throw new AWSIllegalArgumentException("bindId参数","EMPT");
		}
		if(bindid.length() < 32) {
			throw new AWSIllegalArgumentException("bindId参数："+bindid,"FORMAT");
		}
		// The instance comes from the runtime DAO factory, unlike the SDK query used by getForm
		// and getReadOnlyForm.
		ProcessInstance processInst = ProcessRuntimeDaoFactory.createProcessInstance().getInstance(bindid);
		if (processInst == null) {
			throw new AWSObjectNotFindException("流程实例未发现："+ bindid);
		}
		String processDefId = ProcessRuntimeDaoFactory.createProcessInstance().getInstance(bindid).getProcessDefId();
		if (UtilString.isEmpty(processDefId)) {
			throw new AWSObjectNotFindException("未找到工作流模型ID");
		}
	
		ProcessDefinition processDefModel = ProcessDefCache.getInstance().getModel(processDefId);
		if(processDefModel == null) {
			throw new AWSObjectNotFindException("未找到工作流模型："+processDefId);
		}
		UserTaskModel userTaskModel = null;
		boolean isDW = processDefModel.getEngineType() == 1;
		//兼容数据窗口
	    if(isDW){
	    	//如果BO名称为空，加读取绑定流程的第一个节点对应的数据窗口的信息
		    if("".equals(boName)){    		   				
			      String firstBoName = getBoNameByUserTaskModel(processDefModel.getUserTaskList().get(0));				
				  boName = firstBoName;				
			}				
			DataWindowUtil.isDWvisitor(me, boName, bindid);
	        // Data-window processes open in state 0, the edit mode.
	        return SDK.getFormAPI().getDWFormMainPage(me,bindid,0);
	    }
	    if(UtilString.isEmpty(taskInstId)) {
	    	// The fallback task is the latest user task, which for an ended process is the most
	    	// recently ended one. It can be null when the process has no user tasks.
	    	taskInstId = findTaskByProcessInstId(processInst);
	    }
		// This overload takes bindid and a task id string rather than instance objects, and it
		// always uses edit state 0.
		return SDK.getFormAPI().getFormPage(me,bindid,taskInstId,0,1, formDefId,null);
	}
	/**
	 * 表单只读
	 * @param me 当前用户
	 * @param bindid 流程实例ID
	 * @param taskInstId   任务实例ID
	 * @param formDefId              表单定义ID
	 * @param boName 业务对象名称
	 * @return
	 */
	public String getReadOnlyForm(UserContext me, String bindid, String boName,
			  String taskInstId, String formDefId) {
			    // It follows the same flow as getEditForm but with state 2, and it reads the
			    // instance through the SDK query API.
			    taskInstId = "0".equals(taskInstId) ? null : taskInstId;
			    if(UtilString.isEmpty(bindid)) {
			        throw new AWSIllegalArgumentException("bindId参数","EMPT");
			    }
			    if(bindid.length() < 32) {
			        throw new AWSIllegalArgumentException("bindId参数："+bindid,"FORMAT");
			    }
			    ProcessInstance processInst = SDK.getProcessQueryAPI().detailById(bindid);
			    if (processInst == null) {
			        throw new AWSObjectNotFindException("流程实例未发现："+ bindid);
			    } 
			    String processDefId = processInst.getProcessDefId();
			    if (UtilString.isEmpty(processDefId)) {
			        throw new AWSObjectNotFindException("未找到工作流模型ID");
			    }
			
			    ProcessDefinition processDefModel = ProcessDefCache.getInstance().getModel(processDefId);
			    if(processDefModel == null) {
			        throw new AWSObjectNotFindException("未找到工作流模型："+processDefId);
			    }
			    UserTaskModel userTaskModel = null;
			    boolean isDW = processDefModel.getEngineType() == 1;
			  //兼容数据窗口
			    if(isDW){
			    	//如果BO名称为空，加读取绑定流程的第一个节点对应的数据窗口的信息
				    if("".equals(boName)){    		   				
					      String firstBoName = getBoNameByUserTaskModel(processDefModel.getUserTaskList().get(0));				
						  boName = firstBoName;				
					}				
					DataWindowUtil.isDWvisitor(me, boName, bindid);
			        return SDK.getFormAPI().getDWFormMainPage(me,bindid,2);
			    }
			    if(UtilString.isEmpty(taskInstId)) {
			    	taskInstId = findTaskByProcessInstId(processInst);
			    }
				// It always opens read-only with state 2, even when the resolved task is still
				// active.
				return SDK.getFormAPI().getFormPage(me,bindid,taskInstId,2,1, formDefId,null);
	}
	/**
	 * 表单编辑（读写）
	 * @param me 当前用户
	 * @param activityId 活动节点ID
	 * @param boName 业务对象名称
	 * @param bindid 流程实例ID
	 * @param taskInstId   任务实例ID
	 * @return
	 */
	@Deprecated
	public String getForm2(UserContext me, String activityId,String boName, String bindid,  String taskInstId) {
		if(UtilString.isEmpty(bindid)) {
			throw new AWSIllegalArgumentException("bindId参数","EMPT");
		}
		if(bindid.length() < 32) {
			throw new AWSIllegalArgumentException("bindId参数："+bindid,"FORMAT"); 
		}
		 
		ProcessInstance processInst = SDK.getProcessQueryAPI().detailById(bindid);
		if (processInst == null) {
			throw new AWSObjectNotFindException("流程实例未发现："+ bindid);
		} 
		
		String processDefId = processInst.getProcessDefId();
		if (UtilString.isEmpty(processDefId)) {
			throw new AWSObjectNotFindException("未找到工作流模型ID");
		}
	
		ProcessDefinition processDefModel = ProcessDefCache.getInstance().getModel(processDefId);
		if(processDefModel == null) {
			throw new AWSObjectNotFindException("未找到工作流模型："+processDefId);
		}
		UserTaskModel userTaskModel = null;
		boolean isDW = processDefModel.getEngineType() == 1;
		
		int state = 1;
		//兼容数据窗口
	    if(isDW){
	    	//如果BO名称为空，加读取绑定流程的第一个节点对应的数据窗口的信息
		    if("".equals(boName)){    		   				
			      String firstBoName = getBoNameByUserTaskModel(processDefModel.getUserTaskList().get(0));				
				  boName = firstBoName;				
			}				
			DataWindowUtil.isDWvisitor(me, boName, bindid);
	        return SDK.getFormAPI().getDWFormMainPage(me,bindid,state);
	    }
	    
		// An empty activityId together with a non-empty task id makes the task's activity the
		// target node. A null taskInstId also passes this test, because !"".equals(null) is true.
		if("".equals(activityId) && !"".equals(taskInstId)) {
			//如果参数任务实例存在,获得该参数指定的读写任务实例信息
			TaskInstance taskInst = SDK.getTaskAPI().getInstanceById(taskInstId);//获取任务
			if(taskInst != null) {
				activityId = taskInst.getActivityDefId();
			}
		}
		
		userTaskModel = ProcessDefUtil.getUserTaskModel(processDefId, activityId);
		// A missing node model or an empty task id switches to the default task and its activity.
		// A null taskInstId does not match "", so it skips this branch and reaches the no-task
		// call below.
		if(userTaskModel == null || "".equals(taskInstId) ) {
			//没有置入任务实例时解析出默认任务
			TaskInstance taskInst = DataWindowUtil.getDefaultTaskInstance(bindid, me);
			taskInstId = taskInst.getId();
			activityId = taskInst.getActivityDefId();
			userTaskModel = ProcessDefUtil.getUserTaskModel(processDefId, taskInst.getActivityDefId());
		}
		
		if(userTaskModel == null) {
			// This still fails if even the default task's activity has no user task model.
			throw new AWSObjectNotFindException("未找到工作流节点模型："+activityId);
		}
	
		// The node must have a default form model. Otherwise the error names the configured form
		// id in parentheses when one exists, for example "(abc)", and adds nothing when there is
		// none.
		FormModel formModel = ProcessDefUtil.getUserTaskDefaultFormModel(processDefId, activityId);
		if(formModel == null) {
			String msg = ProcessDefUtil.getUserTaskDefaultFormId(processDefId, activityId);
			msg = UtilString.isEmpty(msg) ? "" :"("+msg+")";
			throw new AWSObjectNotFindException("未找到表单模型"+msg);
		}
		TaskInstance taskInst = null;
        if(taskInstId == null || "0".equals(taskInstId) || "".equals(taskInstId)) {
        	// formDefId is null on both calls, which leaves the choice of form to the form API.
        	return SDK.getFormAPI().getFormPage(me, processInst,taskInst, state, 1, null,null);
        }else{
        	taskInst = SDK.getTaskAPI().getInstanceById(taskInstId);//根据参数任务ID直接指定当前读写任务
        	// As in getForm, history or missing tasks open with state 2, and live tasks open with
        	// their own state.
        	if(taskInst != null && !(taskInst instanceof HistoryTaskInstance)) {
                state =taskInst.getState();
            }else {
                state = 2;//读取历史任务
            }
        	return SDK.getFormAPI().getFormPage(me,processInst, taskInst, state, 1, null,null);
        }
	}
	/**
	 * 表单编辑（读写）
	 * @param me 当前用户
	 * @param activityId 活动节点ID
	 * @param boName 业务对象名称
	 * @param bindid 流程实例ID
	 * @param taskInstId   任务实例ID
	 * @return
	 */
	@Deprecated
	public String getEditForm2(UserContext me, String activityId,String boName, String bindid,  String taskInstId) {
		if(UtilString.isEmpty(bindid)) {
			throw new AWSIllegalArgumentException("bindId参数：","EMPT");
		}
		if(bindid.length() < 32) {
			throw new AWSIllegalArgumentException("bindId参数："+bindid,"FORMAT");
		}
		ProcessInstance processInst = ProcessRuntimeDaoFactory.createProcessInstance().getInstance(bindid);
		if (processInst == null) {
			throw new AWSObjectNotFindException("流程实例未发现："+ bindid);
		}
		String processDefId = ProcessRuntimeDaoFactory.createProcessInstance().getInstance(bindid).getProcessDefId();
		if (UtilString.isEmpty(processDefId)) {
			throw new AWSObjectNotFindException("未找到工作流模型ID");
		}
	
		ProcessDefinition processDefModel = ProcessDefCache.getInstance().getModel(processDefId);
		if(processDefModel == null) {
			throw new AWSObjectNotFindException("未找到工作流模型："+processDefId);
		}
		UserTaskModel userTaskModel = null;
		boolean isDW = processDefModel.getEngineType() == 1;
		//兼容数据窗口
	    if(isDW){
	    	//如果BO名称为空，加读取绑定流程的第一个节点对应的数据窗口的信息
		    if("".equals(boName)){    		   				
			      String firstBoName = getBoNameByUserTaskModel(processDefModel.getUserTaskList().get(0));				
				  boName = firstBoName;				
			}				
			DataWindowUtil.isDWvisitor(me, boName, bindid);
	        return SDK.getFormAPI().getDWFormMainPage(me,bindid,0);
	    }
		if("".equals(activityId) && !"".equals(taskInstId)) {
			//如果参数任务实例存在,获得该参数指定的读写任务实例信息
			TaskInstance taskInst = SDK.getTaskAPI().getInstanceById(taskInstId);//获取任务
			if(taskInst != null) {
				activityId = taskInst.getActivityDefId();
			}
		}
		
		// Unlike getForm2 and getReadOnlyForm2, a missing node model throws here with no fallback
		// to a default task.
		userTaskModel = ProcessDefUtil.getUserTaskModel(processDefId, activityId);
		
		if(userTaskModel == null) {
			throw new AWSObjectNotFindException("未找到工作流节点模型："+activityId);
		}
	
		FormModel formModel = ProcessDefUtil.getUserTaskDefaultFormModel(processDefId, activityId);
		if(formModel == null) {
			String msg = ProcessDefUtil.getUserTaskDefaultFormId(processDefId, activityId);
			msg = UtilString.isEmpty(msg) ? "" :"("+msg+")";
			throw new AWSObjectNotFindException("未找到表单模型"+msg);
		}
		// A real task id is used as given, with edit state 0.
		if(taskInstId != null && !"0".equals(taskInstId) && !"".equals(taskInstId)){
			return SDK.getFormAPI().getFormPage(me,bindid,taskInstId,0,1, null,null); 
		}else{
			// Active tasks come back newest-first by begin time, so the last element is the
			// earliest-begun one. With begin times t1<t2<t3 the list is [t3,t2,t1], and
			// get(size-1) picks t1.
			List<TaskInstance> lti = SDK.getTaskAPI().query().processInstId(bindid).activeTask().orderByBeginTime().desc().list();
			if(lti.size() > 0){
				return SDK.getFormAPI().getFormPage(me,bindid,lti.get(lti.size() - 1).getId(),0,1, null,null);
			}else{
				// The history query sets no order, so the last element depends on the order the
				// API returns.
				List<HistoryTaskInstance> ltih = SDK.getHistoryTaskQueryAPI().processInstId(bindid).list();
				if(ltih.size() > 0){
					taskInstId = ltih.get(ltih.size() - 1).getId();
				}
				// If there is no history either, taskInstId stays as passed in, which may be null,
				// "0" or empty.
				return SDK.getFormAPI().getFormPage(me,bindid,taskInstId,0,1, null,null);
			}
		}
	}
	/**
	 * 表单只读
	 * @param me 当前用户
	 * @param activityId 活动节点ID
	 * @param boName 业务对象名称
	 * @param bindid 流程实例ID
	 * @param taskInstId   任务实例ID
	 * @return
	 */
	@Deprecated
	public String getReadOnlyForm2(UserContext me, String activityId,String boName, String bindid,  String taskInstId) {
		    if(UtilString.isEmpty(bindid)) {
			    throw new AWSIllegalArgumentException("bindId参数","EMPT");
		    }
		    if(bindid.length() < 32) {
			    throw new AWSIllegalArgumentException("bindId参数："+bindid,"FORMAT");
		    }
		    ProcessInstance processInst = SDK.getProcessQueryAPI().detailById(bindid);
		    if (processInst == null) {
		    	throw new AWSObjectNotFindException("流程实例未发现："+ bindid);
		    } 
		    String processDefId = processInst.getProcessDefId();
		    if (UtilString.isEmpty(processDefId)) {
		    	throw new AWSObjectNotFindException("未找到工作流模型ID");
		    }	
		    ProcessDefinition processDefModel = ProcessDefCache.getInstance().getModel(processDefId);
		    if(processDefModel == null) {
		    	throw new AWSObjectNotFindException("未找到工作流模型："+processDefId);
		    }
		    UserTaskModel userTaskModel = null;	    
		    boolean isDW = processDefModel.getEngineType() == 1;    
		  //兼容数据窗口
		    if(isDW){
		    	//如果BO名称为空，加读取绑定流程的第一个节点对应的数据窗口的信息
			    if("".equals(boName)){    		   				
				      String firstBoName = getBoNameByUserTaskModel(processDefModel.getUserTaskList().get(0));				
					  boName = firstBoName;				
				}				
				DataWindowUtil.isDWvisitor(me, boName, bindid);
		        return SDK.getFormAPI().getDWFormMainPage(me,bindid,2);
		    }
		   
		    // The activity resolution and default-task fallback are the same as in getForm2, with
		    // the same handling of a null taskInstId.
		    if("".equals(activityId) && !"".equals(taskInstId)){
		    	//如果参数任务实例存在，获得该参数指定的读写任务的信息
		    	TaskInstance taskInst = SDK.getTaskAPI().getInstanceById(taskInstId);//获取任务
		    	if(taskInst != null){
		    		activityId = taskInst.getActivityDefId();
		    	  }	
		    }	
		    userTaskModel = ProcessDefUtil.getUserTaskModel(processDefId, activityId);
			if(userTaskModel == null || "".equals(taskInstId) ) {
				//没有置入任务实例时解析出默认任务
				TaskInstance taskInst = DataWindowUtil.getDefaultTaskInstance(bindid, me);
				activityId = taskInst.getActivityDefId();
				taskInstId = taskInst.getId();
				userTaskModel = ProcessDefUtil.getUserTaskModel(processDefId, taskInst.getActivityDefId());
			}
			if(userTaskModel == null) {
				throw new AWSObjectNotFindException("未找到工作流节点模型："+activityId);
			}

		    FormModel formModel = ProcessDefUtil.getUserTaskDefaultFormModel(processDefId, activityId);
		    if(formModel == null) {
			    String msg = ProcessDefUtil.getUserTaskDefaultFormId(processDefId, activityId);
			    msg = UtilString.isEmpty(msg) ? "" :"("+msg+")";
			    throw new AWSObjectNotFindException("未找到表单模型"+msg);
		    }
		    // An explicit task id opens read-only with state 2.
		    if(taskInstId != null && !"0".equals(taskInstId) && !"".equals(taskInstId)){
				return SDK.getFormAPI().getFormPage(me,bindid,taskInstId,2,1, null,null);
		    }else{
			    List<TaskInstance> lti = SDK.getTaskAPI().query().processInstId(bindid).activeTask().orderByBeginTime().desc().list();
			    if(lti.size() > 0){
				    // As in getEditForm2, the earliest-begun active task is chosen from the
				    // descending list.
				    return SDK.getFormAPI().getFormPage(me,bindid,lti.get(lti.size() - 1).getId(),2,1, null,null);
			    }else{
				    List<HistoryTaskInstance> ltih = SDK.getHistoryTaskQueryAPI().processInstId(bindid).list();
				    if(ltih.size() > 0){
					    taskInstId = ltih.get(ltih.size() - 1).getId();
			    	}		   		    
			}			
			// Reached when there are no active tasks. It uses the last history task when one
			// exists, or else the taskInstId as it stood.
			return SDK.getFormAPI().getFormPage(me,bindid,taskInstId,2,1, null,null);
		 }
	}
	
	/**
	 * 根据用户任务模型对象获取对应的业务对象名称
	 * @param utm 用户任务模型
	 */
	private String getBoNameByUserTaskModel(UserTaskModel utm) {
		// Returns null whenever any link in the chain is missing: the model, the form sets, the
		// form items or the BO model id.
		String boName = null;
		if(utm != null) {
			List<FormSetModel> utls = utm.getFormSets();
			if(utls != null &&  utls.size()>0) {
				// Only the first form set's form is used, and from it only the first form item's
				// BO model id.
				String fmid = utls.get(0).getFormId();
				List<FormItemModel>  bom = FormCache.getInstance().getFormItemList(fmid);
				if(bom != null && bom.size() > 0) {
					String boId = bom.get(0).getBoModelId();
					if (!UtilString.isEmpty(boId)) { 
						// The BO model found for the id is dereferenced without a null check.
						boName = BOCache.getInstance().getModel(boId).getName();
						// Newlines in the name become spaces, so "A\nB" turns into "A B", and a
						// null name stays null.
						boName = boName != null && boName.indexOf("\n")>-1?boName.replaceAll("\n", " "):boName;
					}
				}
			}
		}
		return boName;
	}
	
	/**
	 * 根据流程实例查找任务实例ID
	 */
	private String findTaskByProcessInstId(ProcessInstance processInst) {
		String taskInstId = null;
		// An ended process has only history tasks, so those are ordered by end time descending and
		// the most recently ended user task is taken.
		if (processInst.isEnd()) {
			List<HistoryTaskInstance> list = SDK.getHistoryTaskQueryAPI().processInstId(processInst.getId()).userTask().orderByEndTime().desc().list();
			if (list != null && !list.isEmpty()) {
				HistoryTaskInstance taskInst = list.get(0);
				taskInstId = taskInst.getId();
			}
		} else {
			// A running process uses the task query ordered by begin time descending, which takes
			// the most recently begun user task.
			List<TaskInstance> list = SDK.getTaskQueryAPI().processInstId(processInst.getId()).userTask().orderByBeginTime().desc().list();
			if (list != null && !list.isEmpty()) {
				TaskInstance taskInst = list.get(0);
				taskInstId = taskInst.getId();
			}
		}
		// Null when the query returns no user tasks, and callers pass that null straight to the
		// form API.
		return taskInstId;
	}
}
