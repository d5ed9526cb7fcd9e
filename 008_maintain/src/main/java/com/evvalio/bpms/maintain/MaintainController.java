/*
 * Maps console command names, through @Mapping, to handlers for process-runtime monitoring: pages,
 * tree and statistics JSON, search results, and operations on process, task and claim instances.
 * Every handler builds a new ProcessRuntimeMainWeb bound to the caller's UserContext and returns
 * the string it produces, sometimes via toString. The process-operation, task-operation and
 * transfer handlers wrap their work in an EventLockedUtil lock keyed on the instance id and a
 * command string. They turn a lock failure into AWSForbiddenException and release the lock in
 * finally only when locking did not fail. The class keeps no fields, so requests share no state
 * here.
 */
package com.evvalio.bpms.maintain;

import com.evvalio.bpms.bpmn.engine.locked.EventLockedUtil;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.maintain.process.ProcessRuntimeMainWeb;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.server.bind.annotation.Param;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.exception.AWSLockedException;

import net.sf.json.JSONObject;

/**
 * Has no fields, so concurrent requests can share one instance; the only per-request state is the
 * ProcessRuntimeMainWeb each handler creates.
 */
@Controller
public class MaintainController {
	
	/**
	 * 获取人工任务页面
	 * 
	 * @param me
	 * @return
	 */
	@Mapping("CONSOLE_PRM_MAIN_TASKINST_OPEN")
	public String getCONSOLEPRMMainTaskInstPage(UserContext me) {
		// A new helper per call ties all data access to this user's context; nothing is cached
		// between requests.
		ProcessRuntimeMainWeb web = new ProcessRuntimeMainWeb(me);
		return web.getTaskInst();
	}

	/**
	 * 获取待签收任务页面
	 * 
	 * @param me
	 * @return
	 */
	@Mapping("CONSOLE_PRM_MAIN_CLAIMINST_OPEN")
	public String getCONSOLEPRMMainClaimInstPage(UserContext me) {
		ProcessRuntimeMainWeb web = new ProcessRuntimeMainWeb(me);
		return web.getClaimInst();
	}
	
	/**
	 * 获取主页面
	 */
	@Mapping("CONSOLE_PRM_MAIN_HOME_OPEN")
	public String getCONSOLEPRMMainHomePage(UserContext me,String appId) {
		ProcessRuntimeMainWeb web = new ProcessRuntimeMainWeb(me);
		return web.getHome(appId);
	}

	/**
	 * 获取过程实例页面
	 */
	@Mapping("CONSOLE_PRM_MAIN_PROCESSINST_OPEN")
	public String getCONSOLEPRMMainProcessInstPage(UserContext me) {
		ProcessRuntimeMainWeb web = new ProcessRuntimeMainWeb(me);
		return web.getProcessInst();
	}
	
	/**
	 * 获取过程实例反应区HTML
	 * 
	 * @param me
	 * @param processInstId
	 * @return
	 */
	@Mapping("CONSOLE_PRM_MAIN_PROCESSINST_REACTIVE_DATA_HTML")
	public String getCONSOLEPRMMainProcessInstReactiveHtml(UserContext me, String processInstId) {
		ProcessRuntimeMainWeb web = new ProcessRuntimeMainWeb(me);
		return web.getProcessReactiveHtml(processInstId);
	}

	/**
	 * 获取流程运行监控树的JSON数据
	 * @param me
	 * @param appId
	 * @param requestType
	 * @param param1
	 * @param param2
	 * @return
	 */
	@Mapping("CONSOLE_PRM_TREE_DATA_JSON")
	public String getBMTreeJsonData(UserContext me, @Param(defaultValue = "_bpm.platform") String appId,
									String requestType, String param1,String param2) {
		// When the request omits appId, the @Param default "_bpm.platform" is used; requestType,
		// param1 and param2 are forwarded unchanged and in that order.
		ProcessRuntimeMainWeb web = new ProcessRuntimeMainWeb(me);
		return web.getPRMTreeJsonData(appId, requestType, param1,param2);
	}

	/**
	 * 过程实例操作事件
	 * 
	 * @param me
	 * @param processInstId
	 * @param operationFlag
	 * @param otherData
	 * @return
	 */
	@Mapping("CONSOLE_PRM_MAIN_PROCESSINST_OPERATION_SAVE")
	public String saveCONSOLEPRMMainProcessInstOperation(UserContext me, String processInstId, String operationFlag, String otherData) {
		// Lock, dispatch and unlock must stay in this order; the lock id is the process instance
		// id, so concurrent operations on one instance contend for the same lock.
		ProcessRuntimeMainWeb web = new ProcessRuntimeMainWeb(me);
		// Records that lock acquisition itself failed, so finally does not unlock a lock this call
		// never obtained.
		boolean isThrowLocked = false;
		try {
			// 全局锁
			EventLockedUtil.getInstance().lock(processInstId, "CMD:CONSOLE_PRM_MAIN_PROCESSINST_OPERATION_SAVE", 2000L, 0L, false);
			// A null operationFlag throws NullPointerException here, after the lock is taken, so
			// finally still releases it.
			if (operationFlag.equals("delete")) {
				return web.deleteProcsssInst(processInstId);
			} else if (operationFlag.equals("suspend")) {
				return web.suspendProcsssInst(processInstId);
			} else if (operationFlag.equals("resume")) {
				return web.resumeProcessInst(processInstId);
			} else if (operationFlag.equals("reset")) {

			} else if (operationFlag.equals("cancel")) {
				return web.cancelProcessInst(processInstId);
			} else if (operationFlag.equals("terminate")) {
				return web.terminateProcessInst(processInstId);
			} else if (operationFlag.equals("restart")) {
				return web.restartProcessInst(processInstId, otherData);
			} else if (operationFlag.equals("take")) {
				// The take result is an object rather than a string, so its toString form is the
				// response body.
				return web.takeProcessInst(processInstId, otherData).toString();
			} else if (operationFlag.equals("reactive")) {
				// otherData must be a JSON object here; optString yields "" and optBoolean yields
				// false for absent keys, so {"activitySelect":"a1"} reactivates with
				// isClearHistory false, targetUser "" and reactiveReason "".
				JSONObject jo = JSONObject.fromObject(otherData);
				return web.reactiveProcessInst(processInstId, jo.optString("activitySelect"), jo.optBoolean("isClearHistory"),
						jo.optString("targetUser"), jo.optString("reactiveReason"));
			}
		} catch (AWSLockedException e) {
			// Set before rethrowing so the finally block skips unLock; other exceptions leave the
			// flag false and the lock is released.
			isThrowLocked = true;
			throw new AWSForbiddenException(e);
		} finally {
			// Runs after every return inside the try as well as after exceptions other than
			// AWSLockedException.
			if (!isThrowLocked) {
				// 释放全局锁
				EventLockedUtil.getInstance().unLock(processInstId, "CMD:CONSOLE_PRM_MAIN_PROCESSINST_OPERATION_SAVE", false);
			}
		}
		// Reached only when no branch returned, that is, for a flag that matches no case or whose
		// branch is empty; the lock is already released by then.
		return "";

	}

	/**
	 * 获取子过程实例的页面数据
	 * 
	 * @param me
	 * @param processInstId
	 * @param subProcessPath
	 * @return
	 */
	@Mapping("CONSOLE_PRM_MAIN_SUBPROCESSINST_DATA_HTML")
	public String getCONSOLEPRMMainSubProcessInstHtml(UserContext me, String processInstId, String subProcessPath) {
		ProcessRuntimeMainWeb web = new ProcessRuntimeMainWeb(me);
		return web.getSubProcessPage(processInstId, subProcessPath);
	}
	
	@Mapping("CONSOLE_PRM_MAIN_SUBPROCESSINST_GETPROCESS_DATA_HTML")
	public String getCONSOLEPRMMainSubProcessInstProcess(UserContext me, String processInstId, String subProcessPath) {
		ProcessRuntimeMainWeb web = new ProcessRuntimeMainWeb(me);
		// Converts the sub-process result object to its string form for the response.
		return web.getSubProcessInstProcess(processInstId, subProcessPath).toString();
	}
	
	/**
	 * 获取子任务实例的页面数据
	 * 
	 * @param me
	 * @param processInstId
	 * @return
	 */
	@Mapping("CONSOLE_PRM_MAIN_SUBPROCESSINST_GETTASK_DATA_HTML")
	public String getCONSOLEPRMMainSubProcessInstgetTask(UserContext me, String processInstId) {
		ProcessRuntimeMainWeb web = new ProcessRuntimeMainWeb(me);
		// Like the sub-process variant, the result object is stringified for the response.
		return web.getSubProcessInstTask(processInstId).toString();
	}
	
	/*
	 * 获取补偿对象类,返回是否可以补偿
	 */
	@Mapping("CONSOLE_PRM_MAIN_PROCESSINST_REACTIVE_COMPENSATIONCLAZZ_QUERY")
	public String reactiveCONSOLEPRMMainProcessInstCompensationClazz(UserContext me, String className) {
		ProcessRuntimeMainWeb web = new ProcessRuntimeMainWeb(me);
		// Passes the submitted class name through; the returned string reports whether
		// compensation is possible with it.
		return web.checkCompensationClazz(className);
	}

	/**
	 * 任务实例操作事件
	 * 
	 * @param me
	 * @param taskInstId
	 * @param operationFlag
	 * @param otherData
	 * @return
	 */
	@Mapping("CONSOLE_PRM_MAIN_TASKINST_OPERATION_SAVE")
	public String saveCONSOLEPRMMainTaskInstOperation(UserContext me, String taskInstId, String operationFlag, String otherData) {
		// Uses the same lock pattern as the process-operation handler, keyed on taskInstId with
		// this handler's own command string.
		ProcessRuntimeMainWeb web = new ProcessRuntimeMainWeb(me);
		boolean isThrowLocked = false;
		try {
			// 全局锁
			EventLockedUtil.getInstance().lock(taskInstId, "CMD:CONSOLE_PRM_MAIN_TASKINST_OPERATION_SAVE", 2000L, 0L, false);
			// Only claim and cancel use otherData; the other task operations act on the id alone.
			if (operationFlag.equals("delete")) {
				return web.deleteTaskInst(taskInstId);
			} else if (operationFlag.equals("suspend")) {
				return web.suspendTaskInst(taskInstId);
			} else if (operationFlag.equals("resume")) {
				return web.resumeTaskInst(taskInstId);
			} else if (operationFlag.equals("claim")) {
				return web.claimTaskInst(taskInstId, otherData);
			} else if (operationFlag.equals("jump")) {

			} else if (operationFlag.equals("retry")) {
				return web.retryTaskInst(taskInstId);
			} else if (operationFlag.equals("ignore")) {
				return web.ignoreTaskInst(taskInstId);
			} else if (operationFlag.equals("cancel")) {
				return web.cancelTaskInst(taskInstId, otherData);
			}
		} catch (AWSLockedException e) {
			// Marks the failed lock attempt so the finally block does not unlock.
			isThrowLocked = true;
			throw new AWSForbiddenException(e);
		} finally {
			if (!isThrowLocked) {
				// 释放全局锁
				EventLockedUtil.getInstance().unLock(taskInstId, "CMD:CONSOLE_PRM_MAIN_TASKINST_OPERATION_SAVE", false);
			}
		}
		// Returned for flags that match no case or whose branch is empty, after finally has
		// released the lock.
		return "";
	}

	/**
	 * 获取主页面
	 * 
	 * @param me
	 * @param openType
	 * @return
	 */
	@Mapping("CONSOLE_PRM_PORTAL_OPEN")
	public String getCONSOLEPRMPortal(UserContext me, String openType) {
		ProcessRuntimeMainWeb web = new ProcessRuntimeMainWeb(me);
		return web.getPortal(openType);
	}

	/**
	 * 签收事件执行
	 * 
	 * @param me
	 * @param claimInstId
	 * @param operationFlag
	 * @param otherData
	 * @return
	 */
	@Mapping("CONSOLE_PRM_MAIN_CLAIMINST_OPERATION_SVAE")
	public String saveCONSOLEPRMMainClaimInstOperation(UserContext me, String claimInstId, String operationFlag, String otherData) {
		ProcessRuntimeMainWeb web = new ProcessRuntimeMainWeb(me);
		// Claims without taking the event lock that the task-operation handler's claim branch
		// uses; any other flag yields an empty string.
		if (operationFlag.equals("claim")) {
			return web.claimTaskInst(claimInstId, otherData);
		}
		return "";
	}

	/**
	 * 执行转办事件
	 * 
	 * @param me
	 * @param taskInstId
	 * @param participant
	 * @param opinion
	 * @return
	 */
	@Mapping("CONSOLE_PRM_TASK_TRANSFER_SAVE")
	public String saveCONSOLEPRMTaskTransfer(UserContext me, String taskInstId,String participant,String opinion){
		ProcessRuntimeMainWeb web = new ProcessRuntimeMainWeb(me);
		boolean isThrowLocked = false;
		try {
			// Same lock and unlock discipline as the operation handlers, keyed on taskInstId with
			// the transfer command string.
			EventLockedUtil.getInstance().lock(taskInstId, "CMD:CONSOLE_PRM_TASK_TRANSFER_SAVE", 2000L, 0L, false);
			// The return value is computed before finally runs, so the lock is held for the whole
			// transfer and released afterwards.
			return web.transferTask(me, taskInstId,participant,opinion);
		}catch(AWSLockedException e){
			isThrowLocked = true;
			throw new AWSForbiddenException(e);
		}finally{
			if(!isThrowLocked){
				EventLockedUtil.getInstance().unLock(taskInstId, "CMD:CONSOLE_PRM_TASK_TRANSFER_SAVE", false);
			}
		}
	}
	
	
	/**
	 * 获取流程任务日志
	 * 
	 * @param taskInstId
	 * @return
	 */
	@Mapping("CONSOLE_PRM_TASK_LOG")
	public String getPRMTaskLog(UserContext me, String taskInstId) {
		ProcessRuntimeMainWeb web = new ProcessRuntimeMainWeb(me);
		return web.getLog(taskInstId);
	}

	/**
	 * 获取流程运行监控展示页面
	 * 
	 * @param appId
	 * @param me
	 * @return
	 */
	@Mapping("CONSOLE_PRM_MAIN_OPEN")
	public String getCONSOLEPRMMainPage(String appId,UserContext me) {
		ProcessRuntimeMainWeb web = new ProcessRuntimeMainWeb(me);
		return web.getMain(appId);
	}

	/**
	 * 当前流程运行状态统计数据获取
	 * 
	 * @param appId
	 * @param me
	 * @param requestType
	 * @param param1
	 * @return
	 */
	@Mapping("CONSOLE_PRM_MAIN_HOME_STAT_DATA_JSON")
	public String getCONSOLEPRMMainHomeStatPage(String appId, UserContext me, String requestType, String param1) {
		ProcessRuntimeMainWeb web = new ProcessRuntimeMainWeb(me);
		// appId, requestType and param1 are forwarded in the helper's order; the result is
		// returned as produced.
		return web.statProcessRuntime(appId, requestType, param1);
	}

	/**
	 * 过程实例数据获取
	 * 
	 * @param appId
	 * @param me
	 * @param requestType
	 * @param start
	 * @param limit
	 * @param param1
	 * @param condition
	 * @return
	 */
	@Mapping("CONSOLE_PRM_MAIN_PROCESSINST_SEARCH_HTML")
	public String getCONSOLEPRMMainProcessInstSearchHtml(String appId, UserContext me, String requestType, String start,
			String limit, String param1, String condition) {
		ProcessRuntimeMainWeb web = new ProcessRuntimeMainWeb(me);
		// The helper takes start and limit last, after param1 and condition, so the order differs
		// from this method's parameters; keep that mapping if either signature changes.
		return web.getProcessInstanceData(appId, requestType, param1, condition, start, limit);
	}
	
	/**
	 * 获取待签收实例数量
	 * @param appId
	 * @param me
	 * @param requestType
	 * @param param1
	 * @return
	 */
	@Mapping("CONSOLE_PRM_CLAIMINST_COUNT_QUERY")
	public String getCONSOLEPRMClaimInstCount(String appId, UserContext me, String requestType, String param1) {
		ProcessRuntimeMainWeb web = new ProcessRuntimeMainWeb(me);
		// Wraps the count in an OK ResponseObject under the key claimCount and returns its string
		// form.
		ResponseObject ro = ResponseObject.newOkResponse().put("claimCount", web.getClaimInstCount(appId, requestType, param1));
		return ro.toString();
	}
	
	/**
	 * 待签收数据获取
	 * 
	 * @param appId
	 * @param me
	 * @param requestType
	 * @param start
	 * @param limit
	 * @param param1
	 * @param condition
	 * @return
	 */
	@Mapping("CONSOLE_PRM_MAIN_CLAIMINST_SEARCH_HTML")
	public String getCONSOLEPRMMainClaimInstSearchHtml(String appId, UserContext me, String requestType, String start,String limit,
			String param1, String condition) {
		ProcessRuntimeMainWeb web = new ProcessRuntimeMainWeb(me);
		// Same argument reordering as the process-instance search: start and limit move to the
		// end.
		return web.getClaimInstanceData(appId, requestType, param1, condition, start,limit);
	}

	/**
	 * 人工任务数据获取
	 * 
	 * @param appId
	 * @param me
	 * @param requestType
	 * @param start
	 * @param limit
	 * @param param1
	 * @param condition
	 * @return
	 */
	@Mapping("CONSOLE_PRM_MAIN_TASKINST_SEARCH_HTML")
	public String getCONSOLEPRMMainTaskInstSearchHtml(String appId, UserContext me, String requestType, String start,
			String limit, String param1, String condition) {
		ProcessRuntimeMainWeb web = new ProcessRuntimeMainWeb(me);
		// Same argument reordering as the other search handlers.
		return web.getTaskInstanceData(appId, requestType, param1, condition, start, limit);
	}
	
	@Mapping("CONSOLE_PRM_MAIN_TASKINST_GETTARGET")
	public String getTaskInstTarget(UserContext me,String taskInstId){
		ProcessRuntimeMainWeb web = new ProcessRuntimeMainWeb(me);
		// Returns whatever target information the helper produces for this task instance.
		return web.getTaskInstTarget(taskInstId);
	}
	
	@Mapping("CONSOLE_PRM_MAIN_TASKINST_CHANGETARGET")
	public String changeTaskInstTarget(UserContext me,String taskInstId,String operate,String targets,String commentMsg){
		ProcessRuntimeMainWeb web = new ProcessRuntimeMainWeb(me);
		// All four request values go straight to the helper; what operate and targets mean is
		// decided there.
		return web.changeTaskInstTarget(taskInstId, operate, targets, commentMsg);
	}
	
	@Mapping("CONSOLE_PRM_MAIN_TASKINST_CHANGE_SUBINST")
	public String changeSubInst(UserContext me,String processInstId,String taskInstId,String operate,String targets){
		ProcessRuntimeMainWeb web = new ProcessRuntimeMainWeb(me);
		// Takes both the process and the task instance ids and forwards them with operate and
		// targets.
		return web.changeSubInst(processInstId, taskInstId, operate, targets);
	}
	
	@Mapping("CONSOLE_PRM_MAIN_EXTENSION")
	public String getExtension(UserContext me){
		ProcessRuntimeMainWeb web = new ProcessRuntimeMainWeb(me);
		// The user context is passed again explicitly, besides being bound to the helper at
		// construction.
		return web.PrmExtension(me);
	}
	
	@Mapping("CONSOLE_PRM_MAIN_EXTENSION_SEL")
	public String getExtensionSel(UserContext me){
		ProcessRuntimeMainWeb web = new ProcessRuntimeMainWeb(me);
		// Follows the same pattern as getExtension, with the user context passed again.
		return web.PrmExtensionSel(me);
	}
	
	@Mapping("CONSOLE_PRM_MAIN_TASKINST_OPEN_FORM_PAGE")
	public String getFormPage(UserContext me,String processInstId,String taskInstId,int openState ,int currentPage,String formDefId,String boId,String lang,boolean displayToolbar,String opType){
		ProcessRuntimeMainWeb web = new ProcessRuntimeMainWeb(me);
		// Only processInstId, taskInstId, openState and opType come from the request; currentPage,
		// formDefId, boId, lang and displayToolbar are replaced by 1, "", "", "" and false.
		return web.getFormPageURL(me, processInstId, taskInstId, openState, 1, "", "", "", false, opType);
	}
	
	@Mapping("CONSOLE_PRM_MAIN_TASKINST_OPEN_FORM_GET_TASKINSID")
	public String getTaskInsId(UserContext me,String processInstId){
		ProcessRuntimeMainWeb web = new ProcessRuntimeMainWeb(me);
		// Looks up a task instance id for the given process instance and returns it as produced.
		return web.getTaskInstId(me, processInstId);
	}
}
