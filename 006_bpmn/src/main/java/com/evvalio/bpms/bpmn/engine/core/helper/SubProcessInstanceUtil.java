/*
 * Answers questions about a process instance that a call activity started: the service location
 * its call activity names, its definition's name and app, and what the track page needs.
 * getMatrixId and getTrackObject go through callActivityOf, which loads the parent instance, takes
 * the parent's definition from the cache and finds the node whose id equals the child's process
 * profile id. callMatrix refuses every remote call by throwing, so nothing here runs on another
 * server.
 */
package com.evvalio.bpms.bpmn.engine.core.helper;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefVersionUtil;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.def.CallActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessNode;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.modeler.util.CallActivityUtil;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSForbiddenException;
import com.alibaba.fastjson.JSONObject;

/**
 * 子流程实例辅助：子流程的名称、所在的流程服务（matrix）及轨迹参数
 *
 * A call activity may start its sub process on another process server (its service location,
 * the "matrix"). This server runs sub processes locally only: a call to another server is
 * refused.
 */
public class SubProcessInstanceUtil {

	/**
	 * Calls a method of the process server at the location (args[0]); refused, as only local
	 * sub processes run here.
	 */
	public static Object callMatrix(String method, Object[] args) {
		// The location is used only in the message; a null or empty args array or a null first
		// element gives "", so building the message cannot fail.
		String location = args == null || args.length == 0 || args[0] == null ? "" : args[0].toString();
		// Always throws; callers never receive a return value.
		throw new AWSForbiddenException("远程流程服务[" + location + "]不可用，不能执行[" + method + "]");
	}

	/**
	 * Calls a method of the process server matrixId with one argument; refused like
	 * callMatrix(method, args).
	 */
	public static Object callMatrix(String method, String matrixId, String arg) {
		// matrixId goes in as args[0], so it appears as the location in the refusal message.
		return callMatrix(method, new Object[] { matrixId, arg });
	}

	/**
	 * The service location of the call activity that started the sub instance, "" for a local
	 * one or a main process.
	 */
	public static String getMatrixId(ProcessInstance processInst) {
		CallActivityModel activity = callActivityOf(processInst);
		// A main instance, an unknown parent or a node that is not a call activity all give null
		// here, and so "".
		return activity == null ? "" : new CallActivityUtil(activity).getServiceLocation();
	}

	/**
	 * The process name (with version) of the instance's definition.
	 */
	public static String getLocalProcessName(ProcessInstance processInst) {
		ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
		// Falls back to the raw definition id when the definition is not in the cache.
		return pd == null ? processInst.getProcessDefId() : ProcessDefVersionUtil.getProcessNameOfVersion(pd);
	}

	/**
	 * The name of the app of the instance's definition.
	 */
	public static String getLocalProcessAppName(ProcessInstance processInst) {
		ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
		// A missing definition or a missing app context both give "".
		AppContext app = pd == null ? null : AppsAPIManager.getInstance().getAppContext(pd.getAppId());
		return app == null ? "" : app.getName();
	}

	/**
	 * What the track page needs to open the sub instance's track for the user.
	 */
	public static JSONObject getTrackObject(ProcessInstance processInst, String uid) {
		JSONObject jo = new JSONObject();
		jo.put("processInstId", processInst.getId());
		jo.put("processDefId", processInst.getProcessDefId());
		ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
		// appId is "" when the definition is not cached, so the key is always present.
		jo.put("appId", pd == null ? "" : pd.getAppId());
		jo.put("uid", uid);
		// matrixId is "" for a main instance or a local sub instance; see getMatrixId.
		jo.put("matrixId", getMatrixId(processInst));
		return jo;
	}

	/**
	 * Finds the call activity in the parent's definition that started this instance; null for an
	 * instance without a parent id.
	 */
	private static CallActivityModel callActivityOf(ProcessInstance processInst) {
		if (UtilString.isEmpty(processInst.getParentProcessInstId())) {
			return null;
		}
		ProcessInstance parent = ProcessRuntimeDaoFactory.createProcessInstance().getInstance(processInst.getParentProcessInstId());
		ProcessDefinition pd = parent == null ? null : ProcessDefCache.getInstance().getModel(parent.getProcessDefId());
		// The child's process profile id is looked up as a node id of the parent definition; that
		// is how the starting call activity is found.
		ProcessNode node = pd == null ? null : pd.findProcessNode(processInst.getProcessProfileId());
		// instanceof also rejects null, so every failed step above ends in null.
		return node instanceof CallActivityModel ? (CallActivityModel) node : null;
	}
}
