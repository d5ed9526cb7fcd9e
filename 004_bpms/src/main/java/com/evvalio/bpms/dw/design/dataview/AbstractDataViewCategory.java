/*
 * Builds the per-row JSON of fixed columns (task id, a style object with icons and flags, tooltip,
 * open target) that a data view shows next to each result-set row. getCommonColumnValue branches
 * on the grid's data source. Plain "sql" sources get placeholders only. "bo" sources get an open
 * target from the process definition or the behavior config. Process-bound rows then get delete,
 * cancel, read, state and priority flags; other rows get simpler defaults. canRemove and
 * isShortProcess feed those flags. Definition lookups share the per-instance processDefinitions
 * cache, and subclasses reuse extendList.
 */
package com.evvalio.bpms.dw.design.dataview;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.UserTaskDefUtil;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.HistoryTaskInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.AbstractDataGrid;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.data.util.DWJSONutil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractDataViewCategory implements IDataViewCategory {
	public static HashMap viewCategoryInstance = new HashMap();
	/**
	 * Extension column list that subclasses such as CommonDataView return from getExtendColumn; it
	 * starts empty.
	 */
	protected List extendList = new ArrayList();
	/**
	 * Per-instance cache of process definitions keyed by definition id, filled by getProcessDef
	 * and by the TASKID branch; null results are stored too, so a missing definition is looked up
	 * only once per instance.
	 */
	Map<String,ProcessDefinition> processDefinitions = new HashMap<String,ProcessDefinition>();

	/**
	 * 获取一行的数据【共用列信息】 <br>
	 * 
	 * 新增一个jsonobject，加入style、tooltip标签</br> style 为icon样式标签 tooltip 为提示信息
	 */
	public JSONObject getCommonColumnValue(UserContext me, DataView view,
			Connection conn, ResultSet rset) {
		JSONObject row = new JSONObject();
		AbstractDataGrid dg = view.getDatagrid();
		String datasource = dg.getDataSource();
		JSONObject jsono = new JSONObject();
		// SQL data sources carry no workflow fields, so the row gets task id "0", a style object
		// with empty icon and colour, and an empty tooltip, and returns before any result-set
		// column is read.
		if (datasource.startsWith("sql")) {
			jsono.put("statusImg", "");
			jsono.put("fontColor", "");
			DWJSONutil.businessSetValue(row, "AWS_DW_FIXED_COLUMN_TASKID", "0");
			DWJSONutil.businessSetValue(row, "AWS_DW_FIXED_COLUMN_STYLE", jsono);
			DWJSONutil.businessSetValue(row, "AWS_DW_FIXED_COLUMN_TOOLTIP", "");
			return row;
		}
		// 定义几个变量
		String img = "";
		String priority = "";
		String clr = "";
		String title = "";
		int priorityValue = 0;
		int status = 0;
		String columnName = "";
		String columnValue = "";
		int engineType = view.getEngineType();
		String boName = "";
		String defId = "";
		boolean isCommonView = false;
		if (datasource.startsWith("bo")) {
			boName = DataWindowUtil.getDataSourceValue(me, datasource);
			BOModel boModel = BOCache.getInstance().getModelByEntityName(boName);
			// The COMMON view type sets isCommonView, which skips every process lookup here and
			// routes the row to the simple branch further down.
			if (boModel.getViewType().equals("COMMON")) {
				isCommonView = true;
			} else {
				String target = null;
				try {
					// PROCESSDEFID picks the process definition whose task open type is used; a
					// read failure is logged with the view's app, category and label and leaves
					// target null, so the behavior config decides.
					defId = rset.getString("PROCESSDEFID");
					if (!UtilString.isEmpty(defId)) {
						ProcessDefinition processDef = getProcessDef(defId);
						if (processDef != null) {
							target = processDef.getTaskOpenType();
						}
					}
				} catch (SQLException e) {
					DataWindowUtil.sysoDWlink(view.getAppId(), view.getCategory(), view.getLabel());
					e.printStackTrace();
				}
				// 流程定义的打开方式优先于数据窗口的行为配置
				if(UtilString.isEmpty(target)) {
					// The grid's own behavior config wins; when it is empty the referenced
					// behavior id is used instead.
					String behaviorConfig = UtilString.isEmpty(dg.getBehaviorConfig()) ? dg.getRefBehaviorId() :dg.getBehaviorConfig();
					if(UtilString.isNotEmpty(behaviorConfig)) {
						// A value containing "|" takes the target from dg.getBehaviorTarget() and
						// swallows any exception; otherwise the value is unescaped and parsed as
						// JSON and its "target" key is used, so {"target":"_blank"} gives _blank.
						if(behaviorConfig.indexOf("|")>-1) { // 旧格式的行为配置
							try {
								UtilString us = new UtilString(behaviorConfig);
								us.split("|");
								DWJSONutil.businessSetValue(row, "AWS_DW_FIXED_COLUMN_TASKTARGETOPEN", dg.getBehaviorTarget());
							}catch(Exception e) {}
						}else{
							JSONObject json = JSONObject.parseObject(JavascriptEscape.unescape(behaviorConfig));
							DWJSONutil.businessSetValue(row, "AWS_DW_FIXED_COLUMN_TASKTARGETOPEN", json.getString("target"));
						}
					}
				}else {
					DWJSONutil.businessSetValue(row, "AWS_DW_FIXED_COLUMN_TASKTARGETOPEN", target);
				}
			}
		}
		// The detailed task branch needs a process-bound BO view, engine type 0 and a non-null
		// result set; every other non-sql row falls to the else branch.
		if (isCommonView == false && engineType == 0 && datasource.startsWith("bo") && rset != null) {
			// 用BINDID 来对应processInstanceId
			String processInstId = "";
			try {
				// BINDID holds the process instance id that the history queries below filter on.
				processInstId = rset.getString("BINDID");
			} catch (SQLException e) {
				DataWindowUtil.sysoDWlink(view.getAppId(), view.getCategory(), view.getLabel());
				e.printStackTrace();
			}
			columnName = "AWS_DW_FIXED_COLUMN_TASKID";
			// 非“我创建的”视图时从TASKID字段取任务实例
			if (!view.getImplClassName().equals("com.evvalio.bpms.dw.design.dataview.MyCreadeTaskDataView")) {
				try {
					// A missing TASKID column leaves columnValue empty, which later makes the row
					// report task id "0" and skips the delete checks.
					columnValue = rset.getString("TASKID");
				} catch (SQLException e) {
					columnValue = "";
				}
				if (!"".equals(columnValue)) {
					// The task's definition is cached inline through ProcessDefCache.get, while
					// getProcessDef uses getModel; both share the processDefinitions map.
					TaskInstance taskInstance = SDK.getTaskAPI().getInstanceById(columnValue);
					ProcessDefinition processDef = null;
					// 在本视图内缓存流程定义
					String processDefId = taskInstance.getProcessDefId();
					if(processDefinitions.containsKey(processDefId)) {
						processDef = processDefinitions.get(processDefId);
					}else {
						processDef = ProcessDefCache.getInstance().get(processDefId);
						processDefinitions.put(processDefId, processDef);
					}
					// isCanDelete is true only when the definition exists, allows draft removal
					// and canRemove passes; dMsg records which check failed.
					if (processDef == null) {
						jsono.put("isCanDelete", false);
					} else {
						jsono.put("isCancelTask", processDef.isCancelTask());
						if (!processDef.isDraftRemove()) {
							jsono.put("isCanDelete", false);
							jsono.put("dMsg", 1); // 此流程路由模式不支持删除业务数据
						} else {
							if (!canRemove(processInstId, taskInstance)) { 
								jsono.put("isCanDelete", false);
								jsono.put("dMsg", 2); // 已走过的路径不能中间删除
								if(taskInstance.getTitle().indexOf("流程通知")>-1){
									jsono.put("dMsg", 3);//通知的事项不能删除
								}
							} else {
								jsono.put("isCanDelete", true);
							}
						}
					}
				}
			} else {
				// 构造workflow补充内容
				List<HistoryTaskInstance> hisTasks = SDK.getHistoryTaskQueryAPI()
						.processInstId(processInstId).taskState(1)
						.list();
				boolean cancelFlag = false;// 是否可撤销当前流程
				// revocation starts true only when the definition allows cancelling, then is
				// cleared if any user-task history step has an id in the comma-separated exclusive
				// list; with list "a,b" and a history step on b it ends false. No state-1 history
				// task leaves it false.
				if(hisTasks.size()>0) {
					jsono.put("taskId", hisTasks.get(0).getId());
					//根据processDefId 获取processDef
					ProcessDefinition processDef = getProcessDef(defId);
					// 流程可撤销，存在指定的ID,则不能撤销
					if(processDef!=null && processDef.isCancelProcess()){
						cancelFlag = true;
						String cancelTasks = processDef.getCancelProcessExclusiveActivities();
						List<String> cancelTaskList = Arrays.asList(cancelTasks.split(","));
						List<HistoryTaskInstance> models = SDK.getHistoryTaskQueryAPI().processInstId(processInstId).list();
						//查询当下各节点中是否存在配置的撤销节点
						for (HistoryTaskInstance hisTaskInstance : models) {
							UserTaskModel userTaskModel = null;
							if ("userTask".equals(hisTaskInstance.getActivityType())) {
								userTaskModel = UserTaskDefUtil.getModel(hisTaskInstance.getProcessDefId(), hisTaskInstance.getActivityDefId());
								for (String cancelTask : cancelTaskList) {
									if (userTaskModel.getId().equals(cancelTask)) {
										cancelFlag = false;
									}
								}
							}
						}
					}
				}
				// SMS is offered only when the sms property parses as true and sms.adapter is
				// non-empty; Boolean.valueOf gives false for null or any text other than "true",
				// ignoring case.
				String flag = SDK.getConfAPI().getServerProperty("sms");
				boolean isHaveSms = Boolean.valueOf(flag);
				String smsClass = SDK.getConfAPI().getServerProperty("sms.adapter");
				if (isHaveSms && (smsClass != null && !"".equals(smsClass))) {
					jsono.put("isHaveSMS", true);
				} else {
					jsono.put("isHaveSMS", false);
				}
				int isend = 0;
				try {
					// WFISEND of 1 marks the process as ended; a missing column is printed and
					// leaves isend at 0, so isEnd is false.
					isend = rset.getInt("WFISEND");
				} catch (SQLException e) {
					e.printStackTrace(System.err);
				}
				jsono.put("isEnd", (isend == 1));
				jsono.put("shortProcess", isShortProcess(defId));
				jsono.put("isCanDelete", false);
				jsono.put("revocation", cancelFlag);
			}
			// In the created-by-me branch columnValue is still empty here, so the final check
			// replaces the task id with "0".
			DWJSONutil.businessSetValue(row, columnName, columnValue);
			// The created and finished views always count as read; other views use READTIME, and a
			// missing READTIME column also counts as read.
			if(view.getImplClassName().equals("com.evvalio.bpms.dw.design.dataview.MyCreadeTaskDataView") || view.getImplClassName().equals("com.evvalio.bpms.dw.design.dataview.MyFinishTaskDataView")) {
				jsono.put("isReaded", 1);
			}else {
				try {
					// READTIME 有值表示已读，没有该字段时视为已读
					jsono.put("isReaded", rset.getTimestamp("READTIME") == null ? 0 : 1);
				} catch (SQLException e) {
					jsono.put("isReaded", 1);
				}
			}
			try {
				status = rset.getInt("TASKSTATE");
			} catch (SQLException e) {
				// 如果没有TASKSTATE这个字段说明全部为已结束
				status = 6;
			}

			// TASKSTATE picks the status icon: states 1, 2, 4, 9 and 11 each get one, 4, 9 and 11
			// also get gray text, and any other state, including the fallback 6, gets no icon.
			clr = "";
			// 0-->草稿 图标为 空
			if (status == 1) {
				img = "<span class='stateicon icon_taskstate_1' awsui-qtip='常规任务'></span>";
			} else if (status == 2) {
				img = "<span class='stateicon icon_taskstate_2' awsui-qtip='传阅任务'></span>";
			} else if (status == 4) { // 等待半同步的事项
				img = "<span class='stateicon icon_taskstate_4' awsui-qtip='等待任务'></span>";
				clr = " gray ";
			} else if (status == 9) {
				img = "<span class='stateicon icon_taskstate_9' awsui-qtip='通知'></span>";
				clr = " gray ";
			} else if (status == 11) {
				img = "<span class='stateicon icon_taskstate_11' awsui-qtip='加签任务'></span>";
				clr = " gray ";
			} else {
				img = "";
			}
			String tooltip = "";
			try {
				title = rset.getString("TASKTITLE");
			} catch (SQLException e) {
				title = "已结束";
			}
			jsono.put("statusImg", img);
			jsono.put("fontColor", clr);
			// 增加优先级
			try {
				// A missing PRIORITY counts as 1; values 1, 2 and 3 map to the none, medium and
				// high icons, and any other value, such as 0, maps to the low icon.
				priorityValue = rset.getInt("PRIORITY");
			} catch (SQLException e) {
				priorityValue = 1;
			}
			if (priorityValue == 1) {
				priority = "<span class='icon-16 icon-priority1' awsui-qtip='优先级-无'></span>";
			} else if (priorityValue == 2) {
				priority = "<span class='icon-16 icon-priority2' awsui-qtip='优先级-中'></span>";
			} else if (priorityValue == 3) {
				priority = "<span class='icon-16 icon-priority3' awsui-qtip='优先级-高'></span>";
			} else {
				priority = "<span class='icon-16 icon-priority0' awsui-qtip='优先级-低'></span>";
			}
			jsono.put("priority", priority);
			DWJSONutil.businessSetValue(row, "AWS_DW_FIXED_COLUMN_STYLE", jsono);
			DWJSONutil.businessSetValue(row, "AWS_DW_FIXED_COLUMN_TOOLTIP", tooltip);
		} else {
			// 如果是非闪电模式的视图，或者不是从bo上取数据，从默认名称中取列名
			if (isCommonView == false) {
				// Non-COMMON rows outside the task branch expose BINDID as PROCESSINSTID; a read
				// failure is logged and the column is left unset.
				try {
					DWJSONutil.businessSetValue(row, "PROCESSINSTID", rset
							.getString("BINDID"));
				} catch (SQLException e) {
					DataWindowUtil.sysoDWlink(view.getAppId(), view.getCategory(), view.getLabel());
					e.printStackTrace();
				}
			}
			jsono.put("isReaded", 1);
			if (rset != null && isCommonView == false) {
				try {
					// ISEND 0 allows deletion (1) and any other value forbids it (0); here the
					// flags are integers, while the task branch uses booleans.
					int isend = rset.getInt("ISEND");
					if (isend == 0) {
						jsono.put("isCanDelete", 1);
					} else {
						jsono.put("isCanDelete", 0);
					}
				} catch (SQLException e) {
					DataWindowUtil.sysoDWlink(view.getAppId(), view.getCategory(), view.getLabel());
					e.printStackTrace();
				}
			} else {
				// 通用模式下不能删除
				jsono.put("isCanDelete", 0);
			}
			jsono.put("statusImg", "");
			jsono.put("fontColor", "");
			jsono.put("priority", "");
		}
		// Every row that got no task id, whether from a missing TASKID or a non-task branch,
		// reports "0".
		if (UtilString.isEmpty(columnValue)) {
			DWJSONutil.businessSetValue(row, "AWS_DW_FIXED_COLUMN_TASKID", "0");
		}
		DWJSONutil.businessSetValue(row, "AWS_DW_FIXED_COLUMN_STYLE", jsono);
		DWJSONutil.businessSetValue(row, "AWS_DW_FIXED_COLUMN_TOOLTIP", "");
		return row;
	}
	
	/**
	 * Refuses removal when the task's parent task id differs from the fixed all-zero constant, or
	 * when any history step of the instance has the current task's activity definition id; only
	 * when neither holds does it return true.
	 */
	public boolean canRemove(String processInstId,TaskInstance taskInstance){
		//非环节fork出来的流程实例不能删除
		if(!taskInstance.getParentTaskInstId().equals("00000000-0000-0000-0000-000000000000"))return false;
		//已经走过的路由节点，不能删除
		List<HistoryTaskInstance> models = SDK.getHistoryTaskQueryAPI().processInstId(processInstId).list();
		for (HistoryTaskInstance hisTaskInstance : models) {
				if(hisTaskInstance.getActivityDefId().equals(taskInstance.getActivityDefId())){
					return false;
				}
			
		} 
		return true;
	}
	
	/**
	 * 是否支持 撤销
	 */
	public boolean canCancel(String processInstId, List<String> cancelTaskList){
		// Starts true and turns false once any user-task history step resolves to a model whose id
		// is in cancelTaskList; steps whose model is null are skipped, and an empty history or
		// list keeps true.
		boolean cancelFlag = true;
		//已经走过的节点中存在配置的节点，不能撤销
		List<HistoryTaskInstance> models = SDK.getHistoryTaskQueryAPI().processInstId(processInstId).list();
		for (HistoryTaskInstance hisTaskInstance : models) {
			UserTaskModel userTaskModel = null;
			if ("userTask".equals(hisTaskInstance.getActivityType())) {
				userTaskModel = UserTaskDefUtil.getModel(hisTaskInstance.getProcessDefId(), hisTaskInstance.getActivityDefId());
				for (String cancelTask : cancelTaskList) {
					if (userTaskModel != null && userTaskModel.getId().equals(cancelTask)) {
						cancelFlag = false;
					}
				}
			}
		} 
		return cancelFlag;
	}
	
	/**
	 * 流程存在人工节点则非闪电版，返回false
	 */
	private boolean isShortProcess(String processDefId){
		// A definition counts as short only if it is found and no task list entry is a
		// UserTaskModel; an empty task list gives true and a missing definition gives false.
		ProcessDefinition processDefModel = getProcessDef(processDefId);
		if(processDefModel!=null){
			List<ActivityModel> activityModels = processDefModel.getTaskList();
			for (ActivityModel activityModel : activityModels) {
				if(activityModel instanceof UserTaskModel)return false;
			}
			return true;
		}
		return false;
	}
	
	// 按流程定义ID缓存流程定义
	private ProcessDefinition getProcessDef(String processDefId){
		// Checks processDefinitions first, then ProcessDefCache.getModel, and caches the result
		// even when it is null.
		ProcessDefinition processDef = null;
		if(processDefinitions.containsKey(processDefId)) {
			processDef = processDefinitions.get(processDefId);
		}else {
			processDef = ProcessDefCache.getInstance().getModel(processDefId);
			processDefinitions.put(processDefId, processDef);
		}
		return processDef;
	}
	
	/**
	 * 在MyWork增加支持流程扩展字段
	 */
	public static String getExtendCol(){
		// The returned text starts with a comma so it can be appended straight to an existing
		// column list; it is empty when the platform property DWProcessExtColumnOpen is off or
		// absent.
		boolean isSupportExt = SDK.getAppAPI().getPropertyBooleanValue("_bpm.platform", "DWProcessExtColumnOpen", false);
		return isSupportExt ? ",IOBD,IOR,IOS,IOC,EXT1,EXT2,EXT3,EXT4,EXT5,EXT6,EXT7,EXT8" :"";
	}
}
