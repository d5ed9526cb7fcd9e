/*
 * Static helpers that read process definitions from ProcessDefCache and answer lookups about their
 * activities, events, gateways, flows, variables, forms and business-object models, plus
 * operations that rewrite a definition's BPMN file and related records. Read-only lookups take a
 * process definition id, fetch the cached ProcessDefinition and walk its maps, and several of them
 * dereference the cached result directly, so they need the id to be cached. Most write paths load
 * Definitions through BPMNIO, edit the JSON properties of the first process and save through
 * BPMNFile. updateProcessDefinition instead edits the BPMN XML with dom4j and then copies the same
 * values into the cached model. moveProcess also moves files between app folders and sets the
 * group id in three database tables before it clears the process instance cache.
 */
package com.evvalio.bpms.bpmn.engine.cache.util;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.ProcessInstanceCache;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.BoundaryEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.EndEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.EventModel;
import com.evvalio.bpms.bpmn.engine.model.def.ExclusiveGatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.GatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.InclusiveGatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.MonitoringModel;
import com.evvalio.bpms.bpmn.engine.model.def.ParallelGatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessVarModel;
import com.evvalio.bpms.bpmn.engine.model.def.SequenceFlowModel;
import com.evvalio.bpms.bpmn.engine.model.def.ServiceTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.StartEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.BOPropertyModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.ButtonModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.FormSetModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.ListenerModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerHelper;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerUserModel;
import com.evvalio.bpms.bpmn.modeler.dao.ProcessDesignDaoFactory;
import com.evvalio.bpms.bpmn.modeler.io.BPMNIO;
import com.evvalio.bpms.bpmn.modeler.io.helper.BPMNFile;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.evvalio.bpms.bpmn.modeler.model.Documentation;
import com.evvalio.bpms.bpmn.modeler.util.BPMNFileUtil;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.mvc.model.PlatformXMetaModelHelper;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.BPMNDefException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * Holds only static methods and declares no fields, so callers use it without creating an
 * instance.
 */
public class ProcessDefUtil {

	/**
	 * 判断任务是否为串行办理
	 * @param targetUserTaskActivity
	 * @return
	 */
	public static boolean isSequential(UserTaskModel targetUserTaskActivity) {
		// A sequential value of 0 is what this method treats as serial handling; every other value
		// returns false.
		return targetUserTaskActivity.getSequential() == 0;
	}

	public static List<BoundaryEventModel> getAttachedEvents(
			String processDefId, String activityId) {
		// Resolves the definition from ProcessDefCache and delegates. An uncached id gives a null
		// definition, which the overload turns into an empty list.
		return getAttachedEvents(
				ProcessDefCache.getInstance().getModel(
						processDefId), activityId);
	}

	public static List<BoundaryEventModel> getAttachedEvents(
			ProcessDefinition pd, String activityId) {
		// The result is always a new list, so callers get an empty list rather than null when the
		// definition, its event map or the activity id is missing or empty.
		List<BoundaryEventModel> bes = new ArrayList<BoundaryEventModel>();
		if (activityId != null && pd != null && !"".equals(activityId)) {
			Map<String, EventModel> evts = pd.getEvents();
			if (evts != null) {
				for (EventModel evt : evts.values()) {
					// The empty-statement branch skips every event that is not a boundary event or
					// is attached to another activity. Only boundary events whose attachedTo
					// equals activityId reach the else branch, and attachedTo must be non-null on
					// every boundary event.
					if (!(evt instanceof BoundaryEventModel)
							|| !((BoundaryEventModel) evt).getAttachedTo()
									.equals(activityId))
						;
					else
						bes.add((BoundaryEventModel) evt);
				}
			}
		}
		return bes;
	}

	/**
	 * {@link com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil#participantRestrict(ProcessInstance, UserContext, UserTaskModel, String)}
	 * @param userContext
	 * @param userTaskModel
	 * @param participants
	 * @return
	 */
	public static String participantRestrict(UserContext userContext,
			UserTaskModel userTaskModel, String participants) {
		// Passes a null process instance, so the route JSON gets a null processInst entry before
		// the performer list is resolved.
		return participantRestrict(null, userContext, userTaskModel,
				participants);
	}

	/**
	 * 检查不合法的执行人，返回这些用户的名称，用空格隔开。没有不合法的用户，返回空字符串
	 * 
	 * @param processInst
	 * @param userContext
	 * @param userTaskModel
	 * @param participants
	 * @return
	 */
	public static String participantRestrict(ProcessInstance processInst,
			UserContext userContext, UserTaskModel userTaskModel,
			String participants) {
		// isLimit is set only together with an add to limitList. Whenever limitList ends empty,
		// this stays the empty string that is returned below.
		String isLimit = "";
		List<String> limitList = new ArrayList<String>();
		// Restriction applies only when a restriction type other than 0 is set and the restriction
		// text is not empty. Otherwise no performer is flagged and the empty string is returned.
		if (userTaskModel.getTransferRestrictionType() != 0
				&& !userTaskModel.getTransferRestriction().equals("")) {
			UserModel userModel = null;
			UtilString transferRestriction = null;// 设置条件
			List<String> restrictionList = null;

			List<UserMapModel> roleMapList = null;// 接受者--角色
			UserMapModel mapModel = null;
			RoleModel roleModel = null;
			JSONObject routeTxt = userTaskModel.getRouteJSONObject();
			// The process instance, possibly null, is placed in the route JSON so the performer
			// helper can resolve the participants against it.
			routeTxt.put("processInst", processInst);
			// participants must be non-null because it is trimmed before the helper expands it
			// into one entry per performer.
			List<HumanPerformerUserModel> humanPerformerUserModelList = HumanPerformerHelper
					.getHumanPerformerUserModelList(userContext.getUID(),
							participants.trim(), routeTxt);// 执行人列表
			for (HumanPerformerUserModel humanPerformerUserModel : humanPerformerUserModelList) {
				userModel = humanPerformerUserModel.getUserModel();
				// The restriction text is a space-separated list of role ids, and it is split
				// again for every performer.
				transferRestriction = new UtilString(userTaskModel
						.getTransferRestriction().trim());
				restrictionList = transferRestriction.split(" ");
				if (restrictionList != null && restrictionList.size() != 0) {
					boolean isRes = false;
					// A performer passes as soon as one restriction id equals either the role the
					// performer was chosen under or any role mapped to the user. Example:
					// restriction "r1 r2", performer role r3, user roles [r2]. r1 matches nothing,
					// so isRes becomes true; r2 matches the mapped role, so isRes becomes false
					// and both loops stop, and the user is not flagged.
					for (int ii = 0; ii < restrictionList.size(); ii++) {
						String restrictionRoldId = restrictionList.get(ii)
								.toString();
						// 第一次比较是角色，要判断这个执行人(user1)是否是合法的。要用RoleId来比较
						if (restrictionRoldId.equals(humanPerformerUserModel
								.getRoleId())) {
							isRes = false;
							break;
						}

						// 这一步走到这里，则需要判断这个执行人(user1)所属的全部角色(role1,role2.....),是否是合法的
						roleMapList = UserMapCache
								.getMapListOfUser(userModel.getUID());
						// A user with no role mappings fails this restriction id, and the loop
						// moves on to the next id. If no later id equals the performer's own role,
						// the user ends flagged.
						if (roleMapList == null || roleMapList.size() == 0) {
							isRes = true;
							continue;
						}
						for (int r = 0; r < roleMapList.size(); r++) {
							mapModel = roleMapList.get(Integer.valueOf(r));
							roleModel = RoleCache.getModel(mapModel.getRoleId());// 得到这个执行人所属的角色
							// This break leaves the inner loop over the user's roles. The outer
							// loop then stops too, so a later restriction id cannot set the flag again.
							if (restrictionRoldId.equals(roleModel.getId())) {// 第二次比较，判断这个执行人(user1)所属的某个角色(role1,role2.....)是否是合法的。要用RoleId来比较
								isRes = false;
								break;
							}
							// Set after every role that does not match, so a user whose roles all
							// differ from this restriction id leaves the inner loop flagged.
							isRes = true;
						}
						if (!isRes) {
							break;
						}
					}
					// isRes still being true means no restriction id matched. The user is added
					// once for each performer entry that fails, and duplicates are removed below.
					if (isRes) {
						limitList.add(userModel.getUID());
						isLimit = userModel.getUID();
					}
				}
			}
		}

		// Flagged UIDs are joined with spaces, skipping any UID already found inside the growing
		// string. The whole string is then turned into user alias names with one ORG API call.
		if (limitList.size() > 0) {
			String limit = "";
			for (String string : limitList) {
				// 跳过重复的用户
				if (limit.indexOf(string) == -1)
					limit += string + " ";
			}
			limit = SDK.getORGAPI().getUserAliasNames(limit.trim());
			return limit;
		} else {
			return isLimit;
		}
	}

	/**
	 * Collects only UserTaskModel entries from the definition's task map and sorts them by their
	 * natural ordering. An uncached id gives an empty list.
	 */
	public static List<UserTaskModel> getUserTasks(String processDefId) {
		List<UserTaskModel> list = new ArrayList<UserTaskModel>();
		ProcessDefinition process = ProcessDefCache
				.getInstance().getModel(processDefId);
		if (process != null) {
			for (Iterator<ActivityModel> i = process.getTasks().values()
					.iterator(); i.hasNext();) {
				ActivityModel activity = i.next();
				if ((activity instanceof UserTaskModel))
					list.add((UserTaskModel) activity);
			}
		}
		Collections.sort(list);
		return list;
	}

	/**
	 * Works like getUserTasks but keeps every activity type, so all task-map values must be
	 * mutually comparable for Collections.sort.
	 */
	public static List<ActivityModel> getActivityModels(String processDefId) {
		List<ActivityModel> list = new ArrayList<ActivityModel>();
		ProcessDefinition process = ProcessDefCache
				.getInstance().getModel(processDefId);

		if (ProcessDefCache.getInstance().getModel(processDefId) != null) {
			for (Iterator<ActivityModel> i = process.getTasks().values()
					.iterator(); i.hasNext();) {
				ActivityModel activity = i.next();
				list.add(activity);
			}
		}

		Collections.sort(list);
		return list;
	}

	public static ListenerModel getProcessExecutionListener(
			String processDefId, String eventName) {
		ProcessDefinition processDefinition = ProcessDefCache
				.getInstance().getModel(processDefId);
		// Returns null when the definition is not cached; otherwise the lookup by event name is
		// left to the definition itself.
		if (processDefinition != null) {
			return processDefinition.getExecutionListener(eventName);
		}
		return null;
	}

	public static ListenerModel getActivityExecutionListener(
			String processDefId, String activityId, String eventName) {
		ProcessDefinition processDefinition = ProcessDefCache
				.getInstance().getModel(processDefId);
		// Returns null when either the definition or the activity is missing. Only the task map is
		// searched, not events or gateways.
		if (processDefinition != null) {
			ActivityModel av = processDefinition.getTasks()
					.get(activityId);
			if (av != null) {
				return av.getExecutionListener(eventName);
			}
		}
		return null;
	}

	public static void archiveVolumeRemove(int ARCHIVESID) {
		return;
	}

	public static String copyProcess(String workflowGroup, String processDefId,
			String newWorkflowGroup, String newWorkFlowName) {
		return "";
	}

	/**
	 * 移动工作流程
	 * 
	 * @param processDefId
	 *            流程定义号
	 * @return
	 */
	public static boolean moveProcess(String sourceAppId, String targetAppId,
			String processDefId, String newProcessGroupId, String newProcessGroupName, String categoryName, UserContext me) {
		// Returns true only when the database updates complete. Failures while moving files are
		// printed and ignored, so the BPMN edit and the table updates still run against the target
		// app.
		String sql = "";
		boolean r = false;

		try {
			// A missing group id gets a fresh object id, so the process lands in a new group.
			if (UtilString.isEmpty(newProcessGroupId))
				newProcessGroupId = UUIDGener.getObjectId();

			/*
			 * 1.转移bpmn、png文件
			 */
			if (!sourceAppId.equals(targetAppId)) {
				String tbpmnFilePath = BPMNFileUtil.getBPMNFileRealpath(targetAppId, processDefId) + processDefId + ".bpmn";
				String timageFilePath = BPMNFileUtil.getBPMNFileRealpath(targetAppId, processDefId) + processDefId + ".png";
				String tsmallImageFilePath = BPMNFileUtil.getBPMNFileRealpath(targetAppId, processDefId) + processDefId + "_small.png";
				String thistoryDrawFilePath = BPMNFileUtil.getBPMNFileRealpath(targetAppId, processDefId) + processDefId + ".draw";
				String tcheckFilePath = BPMNFileUtil.getBPMNFileRealpath(targetAppId, processDefId) + processDefId + ".check";

				String sbpmnFilePath = BPMNFileUtil.getBPMNFileRealpath(sourceAppId, processDefId) + processDefId + ".bpmn";
				String simageFilePath = BPMNFileUtil.getBPMNFileRealpath(sourceAppId, processDefId) + processDefId + ".png";
				String ssmallImageFilePath = BPMNFileUtil.getBPMNFileRealpath(sourceAppId, processDefId) + processDefId + "_small.png";
				String shistoryDrawFilePath = BPMNFileUtil.getBPMNFileRealpath(sourceAppId, processDefId) + processDefId + ".draw";
				String scheckFilePath = BPMNFileUtil.getBPMNFileRealpath(sourceAppId, processDefId) + processDefId + ".check";

				try {
					if (new File(sbpmnFilePath).exists())
						UtilFile.moveFile(new File(sbpmnFilePath), new File(tbpmnFilePath));
					if (new File(simageFilePath).exists())
						UtilFile.moveFile(new File(simageFilePath), new File(timageFilePath));
					if (new File(ssmallImageFilePath).exists())
						UtilFile.moveFile(new File(ssmallImageFilePath), new File(tsmallImageFilePath));
					if (new File(shistoryDrawFilePath).exists())
						UtilFile.moveFile(new File(shistoryDrawFilePath), new File(thistoryDrawFilePath));
					if (new File(scheckFilePath).exists())
						UtilFile.moveFile(new File(scheckFilePath), new File(tcheckFilePath));

					// The cached definition is fetched and stored again under the same id with the
					// flag true. This runs only if every move above succeeded, because an
					// exception jumps straight to the catch.
					ProcessDefinition pd = ProcessDefCache.getInstance().get(processDefId);
					ProcessDefCache.getInstance().put(processDefId, pd, true);

				} catch (Exception e) {
					r = false;
					e.printStackTrace();
				}
			}
			/*
			 * 2.更新工作流程的 processGroupId和processGroupName的值 ==================
			 **/
			Definitions definitions = BPMNIO.getDefinitions(targetAppId, processDefId);
			com.evvalio.bpms.bpmn.modeler.model.Process process = definitions.getProcesses().get(0);
			JSONObject pp = JSON.parseObject(process.getProperties());
			pp.put("processGroupId", newProcessGroupId);
			pp.put("processGroupName", newProcessGroupName);
			pp.put("categoryName", categoryName);
			process.setProperties(pp.toString());
			BPMNFile.getInstance(targetAppId, processDefId).saveBPMN(targetAppId, definitions);
			
			/*
			 * 3.更新相关的系统表 ==================
			 **/
			Map<String, Object> paraMap = new HashMap<String, Object>();
			// The named parameters :newGroupId and :PROCESSDEFID are bound from this map for all
			// three updates.
			paraMap.put("newGroupId", newProcessGroupId);
			paraMap.put("PROCESSDEFID", processDefId);

			Connection conn = null;
			try {
				// All three updates share one connection, which the finally block closes on every
				// path.
				conn = DBSql.open();

				sql = "update WFC_PROCESS set PROCESSGROUPID=:newGroupId where PROCESSDEFID=:PROCESSDEFID";
				DBSql.update(conn, sql, paraMap);

				sql = "update WFC_TASK set PROCESSGROUPID=:newGroupId where PROCESSDEFID=:PROCESSDEFID";
				DBSql.update(conn, sql, paraMap);

				sql = "update WFH_TASK set PROCESSGROUPID=:newGroupId where PROCESSDEFID=:PROCESSDEFID";
				DBSql.update(conn, sql, paraMap);

				/*
				 * 4.清除流程实例缓存 ==================
				 */
				r = true;

				ProcessInstanceCache.getCache();
				// Drops every cached process instance, not only those of this definition.
				ProcessInstanceCache.removeAll();
			} catch (Exception e) {
				return r;
			} finally {
				DBSql.close(conn);
			}
		} catch (BPMNDefException e) {
			r = false;
			e.printStackTrace();
		}

		return r;
	}

	public static void modifyProcessCategoryNameByVersionId(String appId,
			boolean oldIsExist, String processVersionId, String oldCategoryName,
			String newCategoryName) {
		List<ProcessDefinition> list = ProcessDefCache.getInstance()
				.getListOfCategoryByVersionId(appId, processVersionId,
						oldCategoryName);
		// The affected definitions are those of this app and version that still carry the old
		// category name. Their files are rewritten only when oldIsExist is true, at least one is
		// found and the name actually changes.
		if (oldIsExist && list.size() > 0) {
			if (!newCategoryName.equals(oldCategoryName)) {
				for (ProcessDefinition processDefinition : list) {
					// 修改流程的相关文件
					modifyProcessCategoryName(appId,
							processDefinition.getId(), newCategoryName);
				}
			}
		}
	}

	public static void modifyProcessCategoryName(String appId,
			String processDefId, String newCategoryName) {
		Definitions definitions;
		try {
			// Rewrites categoryName inside the first process's JSON properties and saves. A
			// BPMNDefException is printed and swallowed, so callers get no sign of failure.
			definitions = BPMNIO.getDefinitions(appId, processDefId);
			com.evvalio.bpms.bpmn.modeler.model.Process proces = definitions.getProcesses().get(0);
			JSONObject propertyJO = JSON.parseObject(proces.getProperties());
			propertyJO.put("categoryName", newCategoryName);
			proces.setProperties(propertyJO.toString());
			BPMNFile.getInstance(appId, processDefId).saveBPMN(appId,
					definitions);
		} catch (BPMNDefException e) {
			e.printStackTrace();
		}
	}

	public static void modifyProcessDefinitionProperties(String appId,
			ProcessDefinition processDefModel) {
		try {
			// Delegates to the design DAO. A BPMNDefException is printed and not rethrown.
			ProcessDesignDaoFactory.createProcessDef()
					.modifyProcessDefinitionProperties(appId, processDefModel);
		} catch (BPMNDefException e) {
			e.printStackTrace();
		}
	}

	public static boolean modifyProcessDocument(String appId,
			String processDefId, String processDocContent) {
		ProcessDefinition processDefinition = ProcessDefCache
				.getInstance().getModel(processDefId);
		// 修改工作流程文档
		Definitions definitions = BPMNIO.getDefinitions(appId, processDefId);
		com.evvalio.bpms.bpmn.modeler.model.Process process = definitions.getProcesses().get(0);
		List<Documentation> documentations = new ArrayList<Documentation>();
		Documentation documentation = new Documentation();
		documentation.setContent(processDocContent);
		documentations.add(documentation);
		// Any existing documentation entries are replaced by this single one. The method returns
		// true whenever saving does not throw.
		process.setDocumentations(documentations);
		BPMNFile.getInstance(appId, processDefId).saveBPMN(appId, definitions);
		return true;
	}

	public static boolean modifyProcessGroupName(String appId,
			String processGroupId, String newGroupName) {
		// The new name is rejected with false when it equals any entry returned by getGroupIds for
		// the app, before any file is touched.
		String[] groupName = ProcessDefCache.getInstance().getGroupIds(appId);
		for (int i = 0; i < groupName.length; i++) {
			if (groupName[i].equals(newGroupName))
				return false;
		}

		ProcessDefinition processDefinition = null;
		Map<String, ProcessDefinition> processDefMap = ProcessDefCache
				.getInstance().getListByApp(appId);
		for (String processDefId : processDefMap.keySet()) {
			processDefinition = processDefMap.get(processDefId);
			// Every definition of the app whose processGroupId matches gets processGroupName
			// rewritten in its BPMN properties. processGroupId must be non-null on each cached
			// definition.
			if (processDefinition.getProcessGroupId().equals(processGroupId)) {
				Definitions definitions = BPMNIO.getDefinitions(appId,
						processDefId);
				com.evvalio.bpms.bpmn.modeler.model.Process proces = definitions.getProcesses().get(0);
				JSONObject processProperties = JSON.parseObject(proces
						.getProperties());
				processProperties.put("processGroupName", newGroupName);
				proces.setProperties(processProperties.toString());
				BPMNFile.getInstance(appId, processDefId).saveBPMN(appId,
						definitions);
			}
		}

		// The data window layer gets the same new name after all BPMN files are saved.
		DataWindowUtil.changeGroupName(appId, processGroupId, newGroupName);
		return true;
	}

	public static ProcessVarModel getProcessVar(String processDefId,
			String variableName) {
		ProcessDefinition processDefinition = ProcessDefCache
				.getInstance().getModel(processDefId);
		// Returns null both for an uncached definition and for an unknown variable name.
		if (processDefinition != null)
			return processDefinition.getProcessVars().get(
					variableName);
		return null;
	}

	public static List<ProcessVarModel> getProcessVars(String processDefId) {
		ProcessDefinition processDefinition = ProcessDefCache
				.getInstance().getModel(processDefId);
		List<ProcessVarModel> list = new ArrayList<ProcessVarModel>();
		// Null entries in the variable map are skipped. An uncached definition returns null rather
		// than an empty list, unlike getUserTasks.
		if (processDefinition != null) {
			for (Iterator<ProcessVarModel> i = processDefinition
					.getProcessVars().values().iterator(); i.hasNext();) {
				ProcessVarModel processVar = i.next();
				if (processVar != null)
					list.add(processVar);
			}
			return list;
		}
		return null;
	}

	public static ActivityModel getActivityModel(String processDefId,
			String activityDefId) {
		// An empty id returns null at once. processDefId must not be null, since equals is called
		// on it.
		if (processDefId.equals(""))
			return null;

		// Only the task map is searched, so events and gateways with this id are not found here.
		if (ProcessDefCache.getInstance().getModel(processDefId) != null) {
			return (ProcessDefCache
					.getInstance().getModel(processDefId)).getTasks().get(
					activityDefId);
		}
		return null;
	}

	public static List<MonitoringModel> getMonitoringDefs(String processDefId,
			String activityDefId) {
		// Non-user activities and missing ones both yield a new empty list.
		ActivityModel av = getActivityModel(processDefId, activityDefId);
		if ((av instanceof UserTaskModel)) {
			UserTaskModel userTaskModel = (UserTaskModel) av;
			return userTaskModel.getMonitorings();
		}
		return new ArrayList<MonitoringModel>();
	}

	public static List<BOModel> getListOfMetaData(String processDefId) {
		// Gathers the business-object models bound to form items of every user task's form sets.
		// It keeps first-seen order and one entry per name, and skips forms or BO models missing
		// from their caches.
		List<BOModel> list = new ArrayList<BOModel>();
		ProcessDefinition processDefModel = ProcessDefCache
				.getInstance().getModel(processDefId);
		if (processDefModel != null) {
			List<UserTaskModel> userTasks = processDefModel.getUserTaskList();
			for (UserTaskModel userTaskModel : userTasks) {
				List<FormSetModel> formSet = userTaskModel.getFormSets();
				for (FormSetModel formSetModel : formSet) {
					FormModel formModel = FormCache.getInstance().getModel(
							formSetModel.getFormId());
					if (formModel == null)
						continue;
					List<FormItemModel> formItems = FormCache.getInstance()
							.getFormItemList(formModel.getId());
					for (int ii = 0; ii < formItems.size(); ii++) {
						FormItemModel formItemModel = formItems
								.get(Integer.valueOf(ii));
						if (formItemModel == null)
							continue;
						BOModel metaDataModel = BOCache.getInstance().getModel(
								formItemModel.getBoModelId());
						if (metaDataModel == null)
							continue;
						// Scans the list linearly by name. Entries with a null name never match,
						// so a model with a null name is never treated as a duplicate.
						boolean exist = false;
						for (BOModel o : list) {
							if ((o.getName() == null)
									|| !o.getName().equals(
											metaDataModel.getName())) {
								continue;
							}
							exist = true;
							break;
						}
						if (exist)
							continue;
						list.add(metaDataModel);
					}
				}
			}
		}

		return list;
	}

	public static Map<String, BOModel> getListOfMetaData(
			ProcessDefinition processDefModel) {
		// This variant returns a map keyed by BO model name, so a later model with the same name
		// replaces the earlier one and the order is that of a HashMap. The definition must be
		// non-null, unlike in the id-based overload.
		Map<String, BOModel> h = new HashMap<String, BOModel>();
		List<UserTaskModel> userTasks = processDefModel.getUserTaskList();
		for (UserTaskModel userTaskModel : userTasks) {
			List<FormSetModel> formSet = userTaskModel.getFormSets();
			for (FormSetModel formSetModel : formSet) {
				FormModel formModel = FormCache.getInstance().getModel(
						formSetModel.getFormId());
				if (formModel == null)
					continue;
				List<FormItemModel> formItems = FormCache.getInstance()
						.getFormItemList(formModel.getId());
				for (int ii = 0; ii < formItems.size(); ii++) {
					FormItemModel formItemModel = formItems
							.get(Integer.valueOf(ii));
					if (formItemModel == null)
						continue;
					BOModel metaDataModel = BOCache.getInstance().getModel(
							formItemModel.getBoModelId());
					if (metaDataModel == null)
						continue;
					h.put(metaDataModel.getName(), metaDataModel);
				}
			}
		}

		return h;
	}

	public static Map<String, BOModel> getListOfMasterMetaData(
			ProcessDefinition processDefModel) {
		Map<String, BOModel> h = new HashMap<String, BOModel>();
		List<UserTaskModel> userTasks = processDefModel.getUserTaskList();
		for (UserTaskModel userTaskModel : userTasks) {
			List<FormSetModel> formSet = userTaskModel.getFormSets();
			for (FormSetModel formSetModel : formSet) {
				FormModel formModel = FormCache.getInstance().getModel(
						formSetModel.getFormId());
				if (formModel != null) {
					List<FormItemModel> formItems = FormCache.getInstance()
							.getFormItemList(formModel.getId());
					for (int ii = 0; ii < formItems.size(); ii++) {
						FormItemModel formItemModel = formItems
								.get(Integer.valueOf(ii));
						// Grid form items are skipped, so only BO models bound to non-grid items
						// are collected.
						if ((formItemModel == null)
								|| (formItemModel.isGrid()))
							continue;
						BOModel metaDataModel = BOCache.getInstance().getModel(
								formItemModel.getBoModelId());
						if (metaDataModel == null)
							continue;
						h.put(metaDataModel.getName(), metaDataModel);
					}
				}
			}
		}

		return h;
	}

	public static Map<String, FormItemModel> getListOfMasterFormItem(
			ProcessDefinition processDefModel) {
		// Keyed by form item id, so items shared by several forms or tasks appear only once; grid
		// items are left out.
		Map<String, FormItemModel> h = new HashMap<String, FormItemModel>();
		List<UserTaskModel> userTasks = processDefModel.getUserTaskList();
		for (UserTaskModel userTaskModel : userTasks) {
			List<FormSetModel> formSet = userTaskModel.getFormSets();
			for (FormSetModel formSetModel : formSet) {
				FormModel formModel = FormCache.getInstance().getModel(
						formSetModel.getFormId());
				if (formModel != null) {
					List<FormItemModel> formItems = FormCache.getInstance()
							.getFormItemList(formModel.getId());

					for (int ii = 0; ii < formItems.size(); ii++) {
						FormItemModel formItemModel = formItems
								.get(Integer.valueOf(ii));
						if (formItemModel == null) {
							continue;
						}
						if (!formItemModel.isGrid()) {
							h.put(formItemModel.getId(), formItemModel);
						}

					}
				}
			}
		}

		return h;
	}

	public static void removeOfForm(String formUuid) {
		return;
	}

	public static void removeOfSheet(String sheetUuid) {
		return;
	}

	public static List<ButtonModel> getButtonsOfActivity(String processDefId,
			String activityDefId) {
		// The activity must exist and be a user task. A null result throws on getButtons, and any
		// other activity type fails the cast.
		UserTaskModel av = (UserTaskModel) getActivityModel(processDefId,
				activityDefId);
		return av.getButtons();
	}

	/**
	 * {@link ProcessDefUtil#getUserTaskDefaultFormModel(String, String)}
	 * 
	 * @param processDefId
	 * @param activityDefId
	 * @return
	 */
	public static String getUserTaskDefaultFormId(String processDefId,
			String activityDefId) {
		// Only the first form set counts as the default, and the returned id comes from the cached
		// FormModel. An empty string means there is no form set or the form is not cached, and a
		// non-user-task activity fails the cast.
		UserTaskModel av = (UserTaskModel) getActivityModel(processDefId,
				activityDefId);
		if (av != null && av.getFormSets() != null
				&& av.getFormSets().size() > 0) {
			String uuid = av.getFormSets().get(0).getFormId();
			FormModel form = FormCache.getInstance().getModel(uuid);
			if (form != null) {
				return form.getId();
			}
		}
		return "";
	}

	public static FormModel getUserTaskDefaultFormModel(String processDefId,
			String activityDefId) {
		// Same lookup as getUserTaskDefaultFormId, but it returns the FormModel, or null where
		// that method returns an empty string.
		UserTaskModel av = (UserTaskModel) getActivityModel(processDefId,
				activityDefId);
		if (av != null && av.getFormSets() != null
				&& av.getFormSets().size() > 0) {
			String uuid = av.getFormSets().get(0).getFormId();
			FormModel form = FormCache.getInstance().getModel(uuid);
			if (form != null) {
				return form;
			}
		}
		return null;
	}

	public static List<FormModel> getUserTaskFormModels(String processDefId,
			String activityDefId) {
		List<FormModel> lfmList = new ArrayList<FormModel>();
		// Keeps form-set order and drops form ids missing from FormCache; the result is never
		// null.
		UserTaskModel av = (UserTaskModel) getActivityModel(processDefId,
				activityDefId);
		if (av != null && av.getFormSets() != null
				&& av.getFormSets().size() > 0) {
			for (FormSetModel fs : av.getFormSets()) {
				String uuid = fs.getFormId();
				FormModel form = FormCache.getInstance().getModel(uuid);
				if (form != null)
					lfmList.add(form);
			}
		}
		return lfmList;
	}

	/**
	 * {@link ProcessDefUtil#getUserTaskDefaultFormModel(String, String)}
	 * 
	 * @param formSets
	 * @return
	 */
	public static String getUserTaskDefaultFormId(List<FormSetModel> formSets) {
		// List variant of the default-form lookup: the first form set decides. An empty string
		// covers a null or empty list or an uncached form.
		if (formSets != null && formSets.size() > 0) {
			String uuid = formSets.get(0).getFormId();
			FormModel form = FormCache.getInstance().getModel(uuid);
			if (form != null) {
				return form.getId();
			}
		}
		return "";
	}

	public static UserTaskModel getUserTaskOfNo(String processDefId, int no) {
		// The definition must be cached. Returns the first user task whose number equals no, in
		// task-map iteration order, or null if none matches.
		Map<String, ActivityModel> tasks = (ProcessDefCache
				.getInstance().getModel(processDefId)).getTasks();
		for (ActivityModel activityModel : tasks.values()) {
			if ((activityModel instanceof UserTaskModel)) {
				UserTaskModel userTaskModel = (UserTaskModel) activityModel;
				if (userTaskModel.getNo() == no) {
					return userTaskModel;
				}
			}
		}
		return null;
	}

	public static StartEventModel getStartEventModel(String processDefId,
			String id) {
		// The definition must be cached. Start events are matched by id with a linear scan, and
		// each one must have a non-null id.
		List<StartEventModel> startEvents = (ProcessDefCache
				.getInstance().getModel(processDefId)).getStartEvents();
		if (startEvents != null) {
			for (StartEventModel startEventModel : startEvents) {
				if (startEventModel.getId().equals(id)) {
					return startEventModel;
				}
			}
		}
		return null;
	}

	public static EndEventModel getEndEventModel(String processDefId, String id) {
		// Same linear search by id, over the end events.
		List<EndEventModel> endEvents = (ProcessDefCache
				.getInstance().getModel(processDefId)).getEndEvents();
		if (endEvents != null) {
			for (EndEventModel endEventModel : endEvents) {
				if (endEventModel.getId().equals(id)) {
					return endEventModel;
				}
			}
		}
		return null;
	}

	public static UserTaskModel getUserTaskModel(String processDefId,
			String activityDefId) {
		ActivityModel activityModel = getActivityModel(processDefId,
				activityDefId);
		// Uses an instanceof check rather than a cast, so a missing or non-user activity gives
		// null instead of throwing.
		if ((activityModel instanceof UserTaskModel)) {
			return (UserTaskModel) activityModel;
		}
		return null;
	}

	public static ServiceTaskModel getServiceTaskModel(String processDefId,
			String activityDefId) {
		ActivityModel activityModel = getActivityModel(processDefId,
				activityDefId);
		if ((activityModel instanceof ServiceTaskModel)) {
			return (ServiceTaskModel) activityModel;
		}
		return null;
	}

	public static GatewayModel getGatewayModel(String processDefId, String id) {
		// The map is scanned even though it is keyed. Only exclusive, inclusive and parallel
		// gateways can match, so a gateway of any other subclass is never returned even when its
		// id equals id; the definition must be cached.
		Map<String, GatewayModel> gateways = (ProcessDefCache
				.getInstance().getModel(processDefId)).getGateways();
		if (gateways != null) {
			for (GatewayModel gatewayModel : gateways.values()) {
				if ((gatewayModel instanceof ExclusiveGatewayModel)) {
					ExclusiveGatewayModel exclusiveGatewayModel = (ExclusiveGatewayModel) gatewayModel;
					if (exclusiveGatewayModel.getId().equals(id)) {
						return exclusiveGatewayModel;
					}
				} else if ((gatewayModel instanceof InclusiveGatewayModel)) {
					InclusiveGatewayModel inclusiveGatewayModel = (InclusiveGatewayModel) gatewayModel;
					if (inclusiveGatewayModel.getId().equals(id)) {
						return inclusiveGatewayModel;
					}
				} else if ((gatewayModel instanceof ParallelGatewayModel)) {
					ParallelGatewayModel parallelGatewayModel = (ParallelGatewayModel) gatewayModel;
					if (parallelGatewayModel.getId().equals(id)) {
						return parallelGatewayModel;
					}
				}
			}
		}
		return null;
	}

	public static SequenceFlowModel getSequenceFlowModel(
			String processDefId, String id) {
		// Direct map lookup that gives null when the flow id is absent or there is no flow map; an
		// uncached definition throws.
		Map<String, SequenceFlowModel> maps = (ProcessDefCache
				.getInstance().getModel(processDefId)).getSequenceFlows();
		if (maps != null) {
			return maps.get(id);
		}
		return null;
	}

	public static void setAcSetting(String bOPropertyId, boolean set) {
		return;
	}

	public static FormModel getAccessDefaultForm(
			String processDefId, String activityDefId, UserContext me) {
		return null;
	}

	public static String createProcess(UserContext me, String formId,
			String entityName, String groupName, String dictname) {
		return "uuid";
	}

	/**
	 * 删除流程的全部记录
	 * 
	 * @param processDefId
	 * @return
	 */
	public static int removeProcess(String processDefId) {

		// The definition must be cached because its app id is read before the DAO removal. The
		// return value is whatever the DAO reports.
		ProcessDefinition model = ProcessDefCache
				.getInstance().getModel(processDefId);
		return ProcessDesignDaoFactory.createProcessDef().removeProcess(
				model.getAppId(), processDefId);

	}

	public static BOPropertyModel getUserTaskFormSetsOfBOPropertyModel(
			List<FormSetModel> formSets, String formDefId, String boDefId,
			String fieldName) {

		// Finds the first form set whose formId equals formDefId and, inside it, the property with
		// matching boDefId and fieldName. When none matches, a new empty BOPropertyModel is added
		// to that form set's list and returned, so the call changes the passed form set. Null
		// comes back only for a null list or when no form set matches.
		if (formSets != null) {
			for (int i = 0; i < formSets.size(); i++) {
				FormSetModel fsm = formSets.get(i);
				if (fsm.getFormId().equals(formDefId)) {
					int size = fsm.getBoPropertys().size();
					for (int j = 0; j < size; j++) {
						BOPropertyModel model = fsm.getBoPropertys().get(j);
						if (model.getBoDefId().equals(boDefId)
								&& model.getFieldName().equals(fieldName)) {
							return model;
						}
					}
					BOPropertyModel defaultModel = new BOPropertyModel();
					fsm.getBoPropertys().add(defaultModel);
					return defaultModel;
				}
			}
		}
	
		return null;
	}

	public static int publishProcessVersion(UserContext userContext, String processDefId)
			throws BPMNDefException, Exception {

		// Returns -3 for an uncached definition, and 1 after the DAO publishes using the
		// definition's own app and version ids. DAO exceptions propagate to the caller.
		ProcessDefinition pd = ProcessDefCache
				.getInstance().getModel(processDefId);
		if (pd == null)
			return -3;
		ProcessDesignDaoFactory.createProcessDef().publishVersion(userContext,
				pd.getAppId(), processDefId, pd.getVersionId());
		return 1;
	}

	/**
	 * 删除流程版本，流程不存在返回-3，存在流程实例返回-2
	 *
	 */
	public static int removeProcessVersion(String appId, String processDefId) {
		ProcessDefinition pd = ProcessDefCache
				.getInstance().getModel(processDefId);
		if (pd == null)
			return -3;

		int count = 0;
		// The connection is opened outside the try and closed in finally, which runs before either
		// return inside the block.
		Connection conn = DBSql.open();
		try {
			count = ProcessRuntimeDaoFactory.createProcessInstance()
					.getCountByProcessDef(conn, processDefId);
		} catch (Exception e) {
			e.printStackTrace();
			return -2;
		} finally {
			DBSql.close(conn);
		}

		if (count > 0) {
			return -2;
		}

		// Removal uses the appId argument, not the cached definition's app id.
		return ProcessDesignDaoFactory.createProcessDef().removeProcess(appId,
				processDefId);
	}

	public static Map<String, ProcessDefinition> getProcessDefinitonByTpl(
			String processDefId, UserContext me) {
		Map<String, ProcessDefinition> map = new HashMap<String, ProcessDefinition>();
		// Scans every visible installed app of the user and collects definitions whose tplSource
		// equals processDefId, keyed by their own id. The template definition itself is included
		// only if its tplSource names itself.
		List<AppContext> apps = AMCAPIManager.getVisibleInstalledApps(me
				.getUID());
		for (int i = 0; i < apps.size(); i++) {
			String appId = apps.get(i).getId();
			Map<String, ProcessDefinition> processDefMap = ProcessDefCache
					.getInstance().getListByApp(appId);
			for (ProcessDefinition processDefinition : processDefMap.values()) {
				if (!UtilString.isEmpty(processDefinition.getTplSource()) && processDefId.equals(processDefinition.getTplSource())) {
					map.put(processDefinition.getId(), processDefinition);
				}
			}
		}
		return map;
	}

	/**
	 * 更改流程的相关属性文件
	 * 
	 * @param appId
	 *            应用id
	 * @param processDefId
	 *            流程Id
	 * @param attrMap
	 *            要修改的属性值
	 */
	public static void updateProcessDefinition(String appId,
			String processDefId, Map<String, Object> attrMap) {
		// 0、应用是否存在
		AppContext appContext = SDK.getAppAPI().getAppContext(appId);
		// All edits are applied first to the parsed XML, which is written back to the file, and
		// only then copied into the cached ProcessDefinition. So any AWSException thrown while
		// editing the XML leaves both the file and the cache unchanged.
		if (appContext == null) {
			throw new AWSException("应用不存在");
		}

		// 1、获取缓存中的工作流程
		ProcessDefinition processDef = ProcessDefCache
				.getInstance().get(processDefId);
		if (processDef == null) {
			throw new AWSException("流程不存在");
		}

		// 2、检查流程文件是否存在
		File file = new File(appContext.getPath() + "/"
				+ "repository/process" + "/" + processDefId + "/"
				+ processDefId + ".bpmn");
		// The path is fixed as the app path plus repository/process/<id>/<id>.bpmn, built directly
		// rather than through BPMNFileUtil.
		if (!file.exists()) {
			throw new AWSException("流程模型文件不存在");
		}

		// 3.1、读取流程文件
		SAXReader saxReader = new SAXReader();
		// 禁止解析外部实体
		try {
			// These three SAX features turn off external general entities, external parameter
			// entities and loading of external DTDs. If the parser rejects a feature, the error is
			// only printed and parsing continues.
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		// The XPath expressions below use the bpmn prefix for the BPMN 2.0 model namespace and a
		// second prefix for the extension elements. Both are registered on the document factory
		// before the file is read.
		Map<String, String> nsMap = new HashMap<String, String>();
		nsMap.put("bpmn", "http://www.omg.org/spec/BPMN/20100524/MODEL");
		nsMap.put("aws", "http://www.evvalio.com.cn/bpmn");
		saxReader.getDocumentFactory().setXPathNamespaceURIs(nsMap);
		// These template and access keys are copied as String attributes onto the extendProcess
		// element and, after saving, into the matching setters, so their values must be Strings.
		String[] tplAttrArray = { "isTpl", "tplSource", "tplUpdateLog",
				"tplLockedInfo", "processAccessPerm" };
		try {
			Document document = saxReader.read(file);
			// processModel节点
			if (attrMap.containsKey("name") || attrMap.containsKey("isClosed")
					|| attrMap.containsKey("iconFontCode")
					|| attrMap.containsKey("iconFontColor")) {
				Element process = (Element) document
						.selectSingleNode("/bpmn:definitions/bpmn:process");
				if (process == null) {

					throw new AWSException("流程节点不存在");
				}
				if (attrMap.containsKey("name")) {
					process.addAttribute("name", (String) attrMap.get("name"));
				}
				if (attrMap.containsKey("isClosed")) {
					// isClosed is written here with toString, but the cache step casts it to
					// Boolean, so callers must pass a Boolean.
					process.addAttribute("isClosed", attrMap.get("isClosed")
							.toString());
				}
			}

			// extendProcess节点
			Element attrElement = (Element) document
					.selectSingleNode("/bpmn:definitions/bpmn:process/bpmn:extensionElements/aws:extendProcess");
			// attrElement is used without a null check, so the extendProcess element must exist
			// whenever any of the following keys is present.
			for (String key : tplAttrArray) {
				if (attrMap.containsKey(key)) {
					attrElement.addAttribute(key, (String) attrMap.get(key));
				}
			}
			// versionStatus may be any object whose toString parses as an int, since the cache
			// step applies Integer.parseInt to it.
			if (attrMap.containsKey("versionStatus")) {
				attrElement.addAttribute("versionStatus", attrMap.get(
						"versionStatus").toString());
			}
			if (attrMap.containsKey("releaseUser")) {
				attrElement.addAttribute("releaseUser",
						(String) attrMap.get("releaseUser"));
			}

			// releaseTime is stored as text here and parsed by Timestamp.valueOf later. It must
			// use the yyyy-mm-dd hh:mm:ss[.fffffffff] form, or the cache step throws after the
			// file is already written.
			if (attrMap.containsKey("releaseTime")) {
				attrElement.addAttribute("releaseTime",
						(String) attrMap.get("releaseTime"));
			}

			if (attrMap.containsKey("categoryName")) {
				attrElement.addAttribute("categoryName",
						(String) attrMap.get("categoryName"));
			}
			if (attrMap.containsKey("iconFontCode")) {
				attrElement.addAttribute("iconFontCode",
						(String) attrMap.get("iconFontCode"));
			}
			if (attrMap.containsKey("iconFontColor")) {
				attrElement.addAttribute("iconFontColor",
						(String) attrMap.get("iconFontColor"));
			}

			// Each entry describes one user task by id, with optional no, operatingAuthorization
			// and forms keys. The id must be present and must name a task of the cached
			// definition.
			if (attrMap.containsKey("userTasks")) {
				List<Map<String, Object>> tasks = (List<Map<String, Object>>) attrMap
						.get("userTasks");
				if (tasks != null) {
					for (Map<String, Object> usertaskAttrMap : tasks) {
						// usertask节点
						if (!usertaskAttrMap.containsKey("id")) {
							throw new AWSException("人工任务id不能为空");
						}
						String usertaskDefId = (String) usertaskAttrMap.get("id");
						
						if (!processDef.getTasks().containsKey(usertaskDefId)) {
							throw new AWSException("人工任务不存在");
						}
						if (usertaskAttrMap.containsKey("no")) {
							// The userTask is located by both the process id and the task id, and
							// then its extendUserTask extension element. no is cast to String here
							// but parsed as an int for the cache, so it must be a numeric String.
							Element element = (Element) document
									.selectSingleNode("/bpmn:definitions/bpmn:process[@id='"
											+ processDefId
											+ "']/bpmn:userTask[@id='"
											+ usertaskDefId
											+ "']/bpmn:extensionElements/aws:extendUserTask");

							if (element == null) {
								throw new AWSException("人工任务扩展节点不存在");
							}
							element.addAttribute("no",
									(String) usertaskAttrMap.get("no"));
						}
						if (usertaskAttrMap
								.containsKey("operatingAuthorization")) {
							Element element = (Element) document
									.selectSingleNode("/bpmn:definitions/bpmn:process[@id='"
											+ processDefId
											+ "']/bpmn:userTask[@id='"
											+ usertaskDefId
											+ "']/bpmn:extensionElements/aws:extendUserTask");

							if (element == null) {
								throw new AWSException("人工任务扩展节点不存在");
							}
							element.addAttribute(
									"operatingAuthorization",
									(String) usertaskAttrMap
											.get("operatingAuthorization"));
						}
						// Each form entry names a formSet by its id. Only entries with a formId
						// key change the XML, and the matching formSet element must exist.
						if (usertaskAttrMap.containsKey("forms")) {
							List<Map<String, Object>> forms = (List<Map<String, Object>>) usertaskAttrMap
									.get("forms");
							if (forms != null) {
								for (Map<String, Object> formAttrMap : forms) {
									if (!formAttrMap.containsKey("id")) {
										throw new AWSException("表单id不能为空");
									}
									String formSetId = (String) formAttrMap
											.get("id");
									if (formAttrMap.containsKey("formId")) {
										Element element = (Element) document
												.selectSingleNode("/bpmn:definitions/bpmn:process[@id='"
														+ processDefId
														+ "']/bpmn:userTask[@id='"
														+ usertaskDefId
														+ "']/bpmn:extensionElements/aws:extendUserTask/aws:formSet[@id='"
														+ formSetId
														+ "']");
										if (element == null) {
											throw new AWSException("表单节点不存在");
										}
										element.addAttribute("formId",
												(String) formAttrMap
														.get("formId"));
									}
								}
							}
						}

					}
				}
			}
			// The whole document is rewritten pretty-printed over the original file. On an
			// IOException the error is printed, isSaved stays false, and the method returns
			// without touching the cache or throwing.
			OutputFormat format = OutputFormat.createPrettyPrint();
			XMLWriter writer = null;
			boolean isSaved = false;
			try {
				writer = new XMLWriter(new FileOutputStream(file), format);
				writer.write(document);
				isSaved = true;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			// The cache updates mirror the XML edits, plus notifyConfig, which is applied only to
			// the cached model because no attribute is written for it.
			if (isSaved) {
				// 4.更新缓存
				if (attrMap.containsKey("name")) {
					processDef.setName((String) attrMap.get("name"));
				}
				if (attrMap.containsKey("isClosed")) {
					processDef.setClosed((Boolean) attrMap.get("isClosed"));
				}
				if (attrMap.containsKey("categoryName")) {
					processDef.setCategoryName((String) attrMap
							.get("categoryName"));
				}

				if (attrMap.containsKey("iconFontCode")) {
					processDef.setIconFontCode((String) attrMap
							.get("iconFontCode"));
				}

				if (attrMap.containsKey("iconFontColor")) {
					processDef.setIconFontColor((String) attrMap
							.get("iconFontColor"));
				}

				for (String key : tplAttrArray) {
					if (attrMap.containsKey(key)) {
						switch (key) {
						case "isTpl":
							// isTpl arrives as a String; Boolean.parseBoolean gives true only for
							// "true" ignoring case, and false for any other text.
							processDef.setTpl(Boolean
									.parseBoolean((String) attrMap.get(key)));
							break;
						case "tplSource":
							processDef.setTplSource((String) attrMap.get(key));
							break;
						case "tplUpdateLog":
							processDef
									.setTplUpdateLog((String) attrMap.get(key));
							break;
						case "tplLockedInfo":
							processDef
									.setTplLockedInfo((String) attrMap.get(key));
							break;
						case "processAccessPerm":
							processDef.setProcessAccessPerm((String) attrMap
									.get(key));
							break;
						default:
							break;
						}
					}
				}

				if (attrMap.containsKey("versionStatus")) {
					processDef
							.setVersionStatus(Integer.parseInt(attrMap.get(
									"versionStatus").toString()));
				}
				if (attrMap.containsKey("releaseUser")) {
					processDef.setReleaseUser(attrMap.get("releaseUser")
							.toString());
				}

				if (attrMap.containsKey("releaseTime")) {
					processDef.setReleaseTime(Timestamp.valueOf(attrMap.get(
							"releaseTime").toString()));
				}

				if (attrMap.containsKey("notifyConfig")) {
					processDef.setNotifyConfig(attrMap.get("notifyConfig")
							.toString());
				}

				if (attrMap.containsKey("userTasks")) {
					List<Map<String, Object>> tasks = (List<Map<String, Object>>) attrMap
							.get("userTasks");
					if (tasks != null) {
						for (Map<String, Object> usertaskAttrMap : tasks) {
							String usertaskDefId = (String) usertaskAttrMap
									.get("id");
							// The cast assumes that the task ids checked in the XML pass belong to
							// user tasks. For each form entry, the first formSet whose id matches
							// takes the new formId.
							UserTaskModel userTaskModel = (UserTaskModel) processDef
									.getTasks().get(usertaskDefId);
							if (usertaskAttrMap.containsKey("no")) {
								userTaskModel.setNo(Integer
										.parseInt(usertaskAttrMap.get("no")
												.toString()));
							}
							if (usertaskAttrMap.containsKey("operatingAuthorization")) {
								userTaskModel.setOperatingAuthorization(usertaskAttrMap.get("operatingAuthorization").toString());
							}
							
							
							if (usertaskAttrMap.containsKey("forms")) {
								List<Map<String, Object>> forms = (List<Map<String, Object>>) usertaskAttrMap
										.get("forms");
								if (forms != null) {
									for (Map<String, Object> formAttrMap : forms) {
										String formSetId = (String) formAttrMap
												.get("id");
										List<FormSetModel> formSets = userTaskModel
												.getFormSets();
										for (FormSetModel formSet : formSets) {
											if (formSet.getId().equals(formSetId)) {
												formSet.setFormId((String) formAttrMap
														.get("formId"));
												break;
											}
										}
									}
								}
							}

						}
					}
				}
				// 5.保存到缓存
				ProcessDefCache.getInstance().put(processDefId, processDef);
			}
		} catch (DocumentException e) {
			// A BPMN file that fails to parse is printed and rethrown wrapped in AWSException.
			e.printStackTrace();
			throw new AWSException(e);
		}
	}
	
	/**
	 * 根据设置判断是否是流程管理员
	 * @param pd 流程定义
	 * @param uid 用户账号
	 * @return
	 */

	public static boolean isProcessDefAdminitrator(ProcessDefinition pd,
			String uid) {
		// A null definition is never an administrator. Otherwise the configured administrator
		// string and the app id are passed to the platform helper, which decides.
		if(pd==null)return false;
		String adminStr=pd.getProcessAdministrator();
		String appId = pd.getAppId();
		return PlatformXMetaModelHelper.isAdministrator(appId, uid, adminStr);
	}

	
	
}
