package com.evvalio.bpms.maintain.process;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bpmn.engine.ProcessAPIManager;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.cache.util.UserTaskDefUtil;
import com.evvalio.bpms.bpmn.engine.core.behavior.CallActivityBehavior;
import com.evvalio.bpms.bpmn.engine.model.def.BoundaryEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.TimerEventDefModel;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.util.SADUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.List;

public class ProcessRuntimeMainWeb extends ActionWeb  {


	/**
	 * Returns the link that reopens an ended process, or an empty string when reopening is not
	 * allowed. It is blocked when the parent task is already history, when the parent is a
	 * sequential call activity, when the instance is archived, or when the sub-instance type is 2
	 * or 4.
	 */
	private String getReactive(ProcessInstance processInst) {
		boolean canActive = true;
		// The parent task is only consulted when both parent ids are present. If either id is
		// empty, only the archive and sub-type checks apply.
		if (!UtilString.isEmpty(processInst.getParentTaskInstId()) && !UtilString.isEmpty(processInst.getParentProcessInstId())) { //存在父流程实例
			TaskInstance ti = SDK.getTaskQueryAPI().detailById(processInst.getParentTaskInstId());
			if (ti.isHistoryTask()) {
				canActive = false;
			} else if ("callActivity".equals(ti.getActivityType())) {
				boolean seq = CallActivityBehavior.getSequential(ti);
				if (seq) {
					canActive = false;
				}
			}
		}
		if (SADUtil.isArchive(processInst) || processInst.getSubInstType() == 2 || processInst.getSubInstType() == 4) {
			canActive = false;
		}
		if (canActive) {
			return "<a href=\"#\" title=\""+I18nRes.findValue("_bpm.platform","把已经结束的流程重新打开并且将其流转到指定的节点")+"\" " +
					"class=\"operation\" onclick=\"openReactiveWindow('"
					+ processInst.getId()
					+ "')\">"+I18nRes.findValue("_bpm.platform","复活")+"</a>";
		}
		return "";
	}

	/**
	 * Appends the operation links for one task instance to the caller's buffer. Nothing is cleared
	 * first, so the caller controls order and reuse. A user with only read-only app rights gets at
	 * most the superman view link.
	 */
	private void getTaskInstanceOperation(StringBuilder html, TaskInstance taskInst) {
		AppContext superManApp = SDK.getAppAPI().getAppContext("com.evvalio.apps.addons.superman");
		ProcessDefinition processDefinition = ProcessDefCache.getInstance().getModel(taskInst.getProcessDefId());
		boolean isReadOnlyAppAuth=false;//仅具备应用查阅权限
		if(processDefinition!=null) {//应用管理员配置为只读管理权
			isReadOnlyAppAuth=AMCAPIManager.isJustReadonlyAppAuth(processDefinition.getAppId(), getContext().getUID());
		}
		// The view and diagnose links come from the superman app's properties. Those links are
		// only offered while that app is active.
		if(SDK.getAppAPI().isActive(superManApp)) {//超级管理员安装激活状态
			String viewText  =SDK.getAppAPI().getProperty("com.evvalio.apps.addons.superman","administratorFunctionViewText");
			String viewTooltip  =SDK.getAppAPI().getProperty("com.evvalio.apps.addons.superman","administratorFunctionViewTooltip");
			String diacrisisText  =SDK.getAppAPI().getProperty("com.evvalio.apps.addons.superman","administratorFunctionDiacrisisText");
			String diacrisisTooltip  =SDK.getAppAPI().getProperty("com.evvalio.apps.addons.superman","administratorFunctionDiacrisisTooltip");
			UserModel userMod = UserCache.getModel(taskInst.getTarget());
			//以登录帐号查看任务办理界面
			if(!UtilString.isEmpty(viewText)&&!UtilString.isEmpty(taskInst.getTarget())) {
				// The label and tooltip properties are JSON objects, and only their "cn" entry is
				// shown.
				JSONObject viewTextObj = JSON.parseObject(viewText);
				String viewTextTitleStr = "";
				if(!UtilString.isEmpty(viewTooltip)) {
					JSONObject viewTooltipObj=JSON.parseObject(viewTooltip);
					viewTextTitleStr= viewTooltipObj.getString("cn");
				}
				// When the task's target user is unknown or closed, a greyed, disabled link with
				// the same label takes its place.
				if(userMod!=null && !userMod.isClosed()){
					html.append("<a href=\"#\" title=\"" + viewTextTitleStr + "\"  class=\"operation\" onclick=\"openTaskPage('"
							+ taskInst.getProcessInstId()
							+ "','"+taskInst.getId()+"','2',1,'','view');return true;\">" + viewTextObj.getString("cn") + "</a>");
				}else {
					html.append("<a href=\"#\" title=\"" + viewTextTitleStr + "\" style='background:#a5d4f7;cursor:default;'  class=\"operation\" disabled>" + viewTextObj.getString("cn") + "</a>");
				}

			}
			//以登录帐号处理人的身份处理此任务（异常诊断）
			if(!UtilString.isEmpty(diacrisisText)&&!UtilString.isEmpty(taskInst.getTarget())&&!isReadOnlyAppAuth) {
				JSONObject diacrisisTextObj = JSON.parseObject(diacrisisText);
				String diacrisisTextTitleStr = "";
				if(!UtilString.isEmpty(diacrisisTooltip)) {
					JSONObject diacrisisTooltipObj = JSON.parseObject(diacrisisTooltip);
					diacrisisTextTitleStr= diacrisisTooltipObj.getString("cn");
				}
				if(userMod!=null && !userMod.isClosed()){
					html.append("<a href=\"#\"  title=\"" + diacrisisTextTitleStr + "\" class=\"operation\" onclick=\"openTaskPage('"
							+ taskInst.getProcessInstId()
							+ "','"+taskInst.getId()+"','"+ (taskInst.getEndTime()!=null? 2 :taskInst.getState()) +"',1,'','diacrisis');return false;\">" + diacrisisTextObj.getString("cn") + "</a>");
				}else {
					html.append("<a href=\"#\" disabled style='background:#a5d4f7;cursor:default;' title=\"" + diacrisisTextTitleStr + "\" class=\"operation\" >" + diacrisisTextObj.getString("cn") + "</a>");
				}

			}
		}

		// Read-only app rights suppress everything below, including the track link and the
		// extension plugin buttons at the end. The superman view link above is not affected.
		if(!isReadOnlyAppAuth) {//非超级应用查阅权限
			html.append("<a href=\"#\" title=\"" + I18nRes.findValue("_bpm.platform","流程跟踪图") + "\" class=\"operation\" style=\"background-color:#4BAD4F;\" onclick=\"openTrack(frmMain,'"
					+ taskInst.getProcessInstId()
					+ "','CLIENT_BPM_FORM_TRACK_OPEN','delete');return false;\">"+I18nRes.findValue("_bpm.platform","跟踪")+"</a>");
			// Throw events get only the track link.
			if (taskInst.getActivityType().equals("throwEvent")) {

			} else if (taskInst.getActivityType().equals("catchEvent")) {
				if ("timer".equals(taskInst.getExt1())) {
					if (taskInst.getControlState().equals("error")) {
					}
					html.append("<a href=\"#\" title=\""
							+ I18nRes.findValue("_bpm.platform","事件信息")
							+ "\" class=\"operation\" onclick=\"openLog('', '"
							+ taskInst.getId() + "')\" style=\"background:#ef8b27\">"+ I18nRes.findValue("_bpm.platform","日志")
							+ "</a>");
				}
			} else {
				//EAI任务
				if (taskInst.isEAITask()) {
					// EAI tasks get only a delete link. It is hidden for state 11 and for tasks
					// already deleted or completed.
					if (taskInst.getState() != 11 && !taskInst.getControlState().equals("delete")
							&& !taskInst.getControlState().equals("complete")) {
						html.append("<a href=\"#\" title=\""+I18nRes.findValue("_bpm.platform","删除该任务")+"\"  style=\"background-color:#DF5555;\" class=\"operation\" opType='delete' onclick=\"taskInstOperate('"
								+ taskInst.getId() + "','delete');return false;\">"+I18nRes.findValue("_bpm.platform","删除")+"</a>");
					}
				} else {
//任务实例的控制包含三类，处于未激活状态(create,delay)、已经终结(complete、cancel、compensate、delete、terminate)是不需要行移任何控制操作,只有active、suspend、error这三类有操作

					boolean isRemoteCallActivity = isRemoteCallActivity(taskInst);
					boolean isProcessSuspend = false;
					// Only these control states look up the owning process. When that process is
					// suspended, a red notice replaces every task control, so no suspend, delete
					// or resume is offered against a suspended process.
					if (taskInst.getControlState().equals("active") || taskInst.getControlState().equals("error")
							|| taskInst.getControlState().equals("suspend")
							|| taskInst.getControlState().equals("cancel") ) {
						// 上述状态判断流程是否被挂起
						ProcessInstance processInst = ProcessAPIManager.getInstance().getInstance(taskInst.getProcessInstId());
						if(processInst!=null && "suspend".equals(processInst.getControlState())) {
							isProcessSuspend = true;
							html.append("<span style='color:red'>"+I18nRes.findValue("_bpm.platform","流程实例已挂起")+"</span>&nbsp;&nbsp;");
						}
					}

					if(!isProcessSuspend) {

						if (taskInst.getControlState().equals("active")) {
							if (SDK.getTaskAPI().isClaimTask(taskInst)) {
								html.append("<a href=\"#\" title=\"" + I18nRes.findValue("_bpm.platform","把从属于公共的任务认领为私有任务") + "\" class=\"operation\" onclick=\"openClaimWindow('"
										+ taskInst.getId() + "')\">"+I18nRes.findValue("_bpm.platform","分配")+"</a>");
							} else if (taskInst.getActivityType().equals("userTask")) {
								// State 2 offers only delete. The transfer, jump, control, suspend
								// and cancel links are all skipped.
								if(taskInst.getState()==2) {
									html.append("<a href=\"#\" title=\"" + I18nRes.findValue("_bpm.platform","删除未完成的任务") + "\"  style=\"background-color:#DF5555;\" class=\"operation\" onclick=\"taskInstOperate('"
											+ taskInst.getId() + "','delete');return false;\">"+I18nRes.findValue("_bpm.platform","删除")+"</a>");
								}else {
									if(taskInst.getState()==1) {
										html.append("<a href=\"#\" title=\"" + I18nRes.findValue("_bpm.platform","将该任务转移给其他人处理") + "\" class=\"operation\" onclick=\"taskInstOperate('"
												+ taskInst.getId() + "','transfer','"
												+ taskInst.getProcessInstId()
												+ "');return false;\">"+I18nRes.findValue("_bpm.platform","移交")+"</a>");
										html.append("<a href=\"#\" title=\"" + I18nRes.findValue("_bpm.platform","跳转到其它节点继续流转") + "\" class=\"operation\" onclick=\"taskInstOperate('"
												+ taskInst.getId() + "','jump');return false;\">"+I18nRes.findValue("_bpm.platform","跳转")+"</a>");

										UserTaskModel userTaskModel = UserTaskDefUtil.getModel(taskInst.getProcessDefId(),
												taskInst.getActivityDefId());
										// The instance control link needs a user task model whose
										// sequential value is not -1. If the model is missing, no
										// link is shown.
										if (userTaskModel != null && userTaskModel.getSequential() != -1) {
											html.append("<a href=\"#\" title=\"" + I18nRes.findValue("_bpm.platform","新增或删除任务办理人") + "\"   " +
													"class=\"operation\" onclick=\"taskInstControl('"
													+ taskInst.getId() + "');return false;\">"+I18nRes.findValue("_bpm.platform","实例控制")+"</a>");
										}
									}
									html.append("<a href=\"#\" title=\"" + I18nRes.findValue("_bpm.platform","删除未完成的任务") + "\" style=\"background-color:#DF5555;\" class=\"operation\" opType='delete' onclick=\"taskInstOperate('"
											+ taskInst.getId() + "','delete');return false;\">"+I18nRes.findValue("_bpm.platform","删除")+"</a>");
									// State 9 keeps delete but loses suspend and cancel.
									if(taskInst.getState()!=9){
										html.append("<a href=\"#\" title=\"" + I18nRes.findValue("_bpm.platform","  挂起当前任务暂停执行  ") + "\" class=\"operation\" opType='suspend' onclick=\"taskInstOperate('"
												+ taskInst.getId() + "','suspend');return false;\">"+I18nRes.findValue("_bpm.platform","挂起")+"</a>");
										html.append("<a href=\"#\" title=\""+I18nRes.findValue("_bpm.platform","取消此任务")+"\" class=\"operation\" opType='cancel' onclick=\"openCancelWindow('"
												+ taskInst.getId()
												+ "');return false;\">"+I18nRes.findValue("_bpm.platform","取消")+"</a>");
									}
								}
							} else {
								// Remote call activities get no delete or cancel links here.
								if(isRemoteCallActivity) { //外部流程节点
									//过滤远程流程的删除和取消
								}else {
									html.append("<a href=\"#\" title=\"" + I18nRes.findValue("_bpm.platform","删除未完成的任务") + "\"  style=\"background-color:#DF5555;\" opType='delete' class=\"operation\" onclick=\"taskInstOperate('"
											+ taskInst.getId() + "','delete');return false;\">"+I18nRes.findValue("_bpm.platform","删除")+"</a>");
									html.append("<a href=\"#\" title=\""+I18nRes.findValue("_bpm.platform","取消此任务")+"\" class=\"operation\" opType='cancel' onclick=\"openCancelWindow('"
											+ taskInst.getId()
											+ "');return false;\">"+I18nRes.findValue("_bpm.platform","取消")+"</a>");
								}
							}
						} else if (taskInst.getControlState().equals("suspend")) {
							html.append("<a href=\"#\" title=\"" + I18nRes.findValue("_bpm.platform","  恢复暂停挂起的任务  ") + "\" class=\"operation\" opType='resume' onclick=\"taskInstOperate('"
									+ taskInst.getId() + "','resume');return false;\">"+I18nRes.findValue("_bpm.platform","恢复")+"</a>");
						} else if (taskInst.getControlState().equals("error") && !taskInst.isHistoryTask()) {
							if (taskInst.getActivityType().equals("serviceTask")
									|| taskInst.getActivityType().equals("callActivity")
									|| taskInst.getActivityType().equals("scriptTask")) {
								html.append("<a href=\"#\" title=\"" + I18nRes.findValue("_bpm.platform","重试执行当前任务") + "\" class=\"operation\" onclick=\"taskInstOperate('"
										+ taskInst.getId() + "','retry');return false;\">"+I18nRes.findValue("_bpm.platform","重试")+"</a>");
								html.append("<a href=\"#\" title=\"" + I18nRes.findValue("_bpm.platform","忽略执行当前任务")+","+I18nRes.findValue("_bpm.platform","激活后继路线") + "\" class=\"operation\" onclick=\"taskInstOperate('"
										+ taskInst.getId() + "','ignore');return false;\">"+I18nRes.findValue("_bpm.platform","忽略")+"</a>");
							}
						} else if (taskInst.getControlState().equals("complete") || taskInst.getControlState().equals("cancel")
								|| taskInst.getControlState().equals("compensate")
								|| taskInst.getControlState().equals("delete")
								|| taskInst.getControlState().equals("terminate")) {
						}
					}
				}

				ProcessDefinition pd = ProcessDefCache.getInstance().getModel(taskInst.getProcessDefId());

				// States 9 and 2 are excluded here, the same states that also drop the suspend and
				// cancel or the transfer and jump links above.
				if (pd != null && taskInst.getActivityType().equals("userTask") && taskInst.getState() != 9
						&& taskInst.getState() != 2) {

					List<BoundaryEventModel> bes = ProcessDefUtil.getAttachedEvents(pd, taskInst.getActivityDefId());
					// Only the first event definition of each attached event is checked. Each
					// timer boundary event adds its own link, so a task with several timer events
					// shows several identical buttons.
					for (BoundaryEventModel be : bes) {
						if (be.getEventDefinitions() != null && be.getEventDefinitions().size() > 0
								&& (be.getEventDefinitions().get(0) instanceof TimerEventDefModel)) {
							html.append("<a href=\"#\" title=\"" + I18nRes.findValue("_bpm.platform","  查看任务边界事件信息异常日志   ") + "\" class=\"operation\" onclick=\"openLog('', '"
									+ taskInst.getId() + "')\" style=\"background:#ef8b27\">"+I18nRes.findValue("_bpm.platform","边界事件")+"</a>");
						}
					}
				}
			}
			// Extension plugin buttons are appended last, after all built-in links.
			getExtendsPluginBtnCommon(null,taskInst,"task",html);
		}

	}



}
