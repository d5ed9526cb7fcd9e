package com.evvalio.bpms.maintain.process;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.core.behavior.CallActivityBehavior;
import com.evvalio.bpms.bpmn.engine.model.def.CallActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.EndEventModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.SequenceFlowModel;
import com.evvalio.bpms.bpmn.engine.model.def.StartEventModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.bpmn.modeler.util.CallActivityUtil;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.maintain.plugin.PRMActionExtendsInterface;
import com.evvalio.bpms.maintain.plugin.PRMActionExtendsManager;
import com.evvalio.bpms.maintain.plugin.PRMActionExtendsPluginProfile;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class ProcessRuntimeMainWeb extends ActionWeb {

	/**
	 * Appends the plugin-supplied action links for the given scope to html. A plugin is used when
	 * its scope is "ALL" or equals type, ignoring case.
	 */
	private void getExtendsPluginBtnCommon(ProcessInstance processInst, TaskInstance taskInstance, String type, StringBuilder html) {
		JSONArray extendBtnArr=new JSONArray();
		List<PRMActionExtendsPluginProfile> list=PRMActionExtendsManager.getList();
		for(PRMActionExtendsPluginProfile prmActionExtendsPluginProfile:list){
			String scope=prmActionExtendsPluginProfile.getScope();
			if(scope.toUpperCase().equals("ALL") || scope.toUpperCase().equals(type.toUpperCase())){
				PRMActionExtendsInterface object=PRMActionExtendsManager.getObject(prmActionExtendsPluginProfile.getClazzName(), prmActionExtendsPluginProfile.getId());
				// Every plugin's actions go into one array, so the sort below orders buttons
				// across all plugins.
				JSONArray arr=object.getActions(processInst, taskInstance);
				extendBtnArr.addAll(arr);
			}
		}
		List<JSONObject> arrlist=new ArrayList<JSONObject>();
		for(int i=0;i<extendBtnArr.size();i++){
			arrlist.add(extendBtnArr.getJSONObject(i));
		}
		// Buttons are sorted by orderIndex, and a button without one counts as 0. The sort is
		// stable, so buttons with equal indexes keep the order in which the plugins were listed.
		Collections.sort(arrlist, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject o1, JSONObject o2) {
				int indx1 = 0;
				int indx2 = 0;
				if (!o1.containsKey("orderIndex") && !o2.containsKey("orderIndex")) {
					return 0;
				}
				if (o1.containsKey("orderIndex")) {
					indx1 = o1.getInteger("orderIndex");
				}
				if (o2.containsKey("orderIndex")) {
					indx2 = o2.getInteger("orderIndex");
				}
				return indx1 - indx2;
			}
		});
		for (JSONObject obj : arrlist) {
			String title = "";
			String target = "";
			if (obj.containsKey("title")) {
				title = obj.getString("title");
			}
			if (obj.containsKey("target")) {
				target = obj.getString("target");
			}
			if (obj.containsKey("url")) {
				// Sidebar links keep href='#' and carry the url and an instId attribute instead.
				// instId is the task id when processInst is null.
				if("sidebar".equals(target)){
					html.append("<a href='#' sidebar instId='" + (processInst == null ? taskInstance.getId() : processInst.getId()) + "' url='" + obj.getString("url") + "'");
				}else{
					html.append("<a href='" + obj.getString("url") + "'");
				}
				// A url with no target opens with target 'blank'.
				if ("".equals(target)) {
					target = "blank";
				}
			} else {
				html.append("<a href='#'");
			}
			// No target attribute is written for sidebar links, or for links that have neither a
			// url nor a target.
			if (!"".equals(target) && !"sidebar".equals(target)) {
				html.append(" target='" + target + "'");
			}
			html.append(" class='operation'");
			if (obj.containsKey("id")) {
				html.append(" id='" + obj.getString("id") + "'");
			}
			// title is an i18n key, resolved against _bpm.platform.
			html.append(UtilString.isEmpty(title) ? "" : " title='"+ I18nRes.findValue("_bpm.platform", title) +"'");

			html.append(" style='"+(obj.containsKey("style") ? obj.getString("style") : "")+"'");
			// An onclick event is only written when there is no url, so a url always takes
			// precedence.
			if(!obj.containsKey("url")) {
				html.append(obj.containsKey("event") ? " onclick=\"" + (obj.getString("event")) + "\"" : "");
			}
			html.append(">");
			html.append(obj.containsKey("text") ? obj.getString("text") : "").append("</a>");
		}
	}

	/**
	 * Writes one operations cell for the instance. Only definitions with engine type 0 get the
	 * full state-dependent set of actions. Other engine types, and a definition missing from the
	 * cache, get only delete.
	 */
	private void getProcessInstanceOperation(StringBuilder html, ProcessInstance processInst, boolean isPatition) {
		ProcessDefinition processDefinition = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
		boolean isReadOnlyAppAuth = false;
		// When the definition is missing, the read-only flag stays false, so the delete link is
		// still offered.
		if (processDefinition != null) {
			isReadOnlyAppAuth = AMCAPIManager.isJustReadonlyAppAuth(processDefinition.getAppId(), getContext().getUID());
		}
		if (processDefinition != null && processDefinition.getEngineType() == 0) {
			html.append("<td class=\"operate\" nowrap>");
			// The superman view link does not depend on the read-only check. It appears only if
			// that app is active and its view text property is set. Both properties are JSON, and
			// the "cn" value is used.
			AppContext superManApp = SDK.getAppAPI().getAppContext("com.evvalio.apps.addons.superman");
			if(SDK.getAppAPI().isActive(superManApp)){
				String viewText = SDK.getAppAPI().getProperty("com.evvalio.apps.addons.superman", "administratorFunctionViewText");
				String viewTooltip = SDK.getAppAPI().getProperty("com.evvalio.apps.addons.superman", "administratorFunctionViewTooltip");
				if(!UtilString.isEmpty(viewText)){
					JSONObject viewTextObj = JSON.parseObject(viewText);
					String viewTextTitleStr = "";
					if(!UtilString.isEmpty(viewTooltip)){
						JSONObject viewTooltipObj = JSON.parseObject(viewTooltip);
						viewTextTitleStr = viewTooltipObj.getString("cn");
					}
					html.append("<a href=\"#\" title=\"" + viewTextTitleStr + "\"  class=\"operation showop\" onclick=\"getTaskInstId('"+processInst.getId()+"');return true;\">"+viewTextObj.getString("cn")+"</a>");
				}
			}
			if (!isReadOnlyAppAuth) {
				// A track diagram type of "-1" gives a disabled track button with no click
				// handler.
				if (processDefinition.getTrackDiagramType().equals("-1")){
					html.append("<a href=\"#\" title=\""+ I18nRes.findValue("_bpm.platform", "未开启跟踪功能")+"\" class=\"operation disable\" style=\"background-color:#4BAD4F;\" >"
							+ I18nRes.findValue("_bpm.platform", "跟踪")
							+ "</a>");
				}else {
					html.append("<a href=\"#\" title=\""+ I18nRes.findValue("_bpm.platform", "流程跟踪图")+"\" class=\"operation\" style=\"background-color:#4BAD4F;\" onclick=\"openTrack(frmMain,'"
							+ processInst.getId()
							+ "','CLIENT_BPM_FORM_TRACK_OPEN','delete');return false;\">"
							+ I18nRes.findValue("_bpm.platform", "跟踪")
							+ "</a>");
				}
				// Instances with sub-instance type 4 get only the track button and the plugin
				// buttons. They get no lifecycle actions.
				if (processInst.getSubInstType() != 4) {
					if (processInst.getControlState().equals("active")) {
						// Instance control is only offered for instances that have a parent,
						// meaning those started by a call activity.
						if (!UtilString.isEmpty(processInst.getParentProcessInstId())) {
							ProcessInstance parentProcessInst = SDK.getProcessQueryAPI().detailById(processInst.getParentProcessInstId());
							TaskInstance taskInst = SDK.getTaskQueryAPI().detailById(processInst.getParentTaskInstId());
							CallActivityModel activityModel = (CallActivityModel) ProcessDefUtil.getActivityModel(taskInst.getProcessDefId(), taskInst.getActivityDefId());
							boolean isSequential = CallActivityBehavior.getSequential(taskInst);
							JSONArray ja = new JSONArray();
							if (activityModel != null) {
								new CallActivityUtil(activityModel);
								if (isSequential) {
									// For a sequential call activity, the loop elements after the
									// current loop counter are offered. For example, counter 1
									// with four elements gives ids 2 and 3.
									List<String> el = CallActivityUtil.getLoopEl(parentProcessInst, taskInst);
									if (el != null) {
										Integer index = (Integer) CallActivityUtil.getVariable(parentProcessInst, CallActivityUtil.LOOP_COUNTER, taskInst);
										for (int i = index + 1; i < el.size(); i++) {
											JSONObject jo = new JSONObject();
											jo.put("id", i);
											jo.put("v", el.get(i));
											ja.add(jo);
										}
									}
								}
							}
							// The instance control link is left out when there is no dispatcher
							// context, and on the instance search HTML command.
							if(DispatcherRequest.getContext() != null && !DispatcherRequest.getContext().getExchange().getCmd().equals("CONSOLE_PRM_MAIN_PROCESSINST_SEARCH_HTML")) {
								String x = Html.toCallJS("instControl", new Object[] { parentProcessInst.getId(), taskInst.getId(), isSequential, ja });
								html.append("<a href=\"#\" title=\""+ I18nRes.findValue("_bpm.platform", "新增或删除子流程实例")+"\"   class=\"operation\" onclick=\"" + x + ";return false;\">"
										+ I18nRes.findValue("_bpm.platform", "实例控制")
										+ "</a>");
							}
						}
						html.append("<a href=\"#\" title=\""+ I18nRes.findValue("_bpm.platform", "删除流程实例及相关业务数据")+"\" style=\"background-color:#DF5555;\" class=\"operation\" opType='delete' onclick=\"processInstOperate('"
								+ processInst.getId()
								+ "','delete');return false;\">"
								+ I18nRes.findValue("_bpm.platform", "删除")
								+ "</a>");
						html.append("<a href=\"#\"  title=\""+ I18nRes.findValue("_bpm.platform", "   挂起当前流程使其暂时不参与引擎的执行  ")+"\" class=\"operation\" opType='suspend'  onclick=\"processInstOperate('"
								+ processInst.getId()
								+ "','suspend');return false;\">"
								+ I18nRes.findValue("_bpm.platform", "挂起")
								+ "</a>");
						html.append("<a href=\"#\" title=\""+ I18nRes.findValue("_bpm.platform", "停止并结束子流程")+"\" class=\"operation\" opType='terminate' onclick=\"processInstOperate('"
								+ processInst.getId()
								+ "','terminate');return false;\">"
								+ I18nRes.findValue("_bpm.platform", "终止")
								+ "</a>");
						html.append("<a href=\"#\" title=\""+ I18nRes.findValue("_bpm.platform", "  撤销此流程重新办理  ")+"\" class=\"operation\" onclick=\"openResetWindow('"
								+ processInst.getId()
								+ "');return false;\">"
								+ I18nRes.findValue("_bpm.platform", "重置")
								+ "</a>");
						html.append("<a href=\"#\" title=\""+ I18nRes.findValue("_bpm.platform", "  取消流程其未完成的任务和子流程也被一并取消  ")+"\" class=\"operation\" opType='cancel' onclick=\"processInstOperate('"
								+ processInst.getId()
								+ "','cancel');return false;\">"
								+ I18nRes.findValue("_bpm.platform", "取消")
								+ "</a>");
						// The reissue (take) action is gated by the instReissue platform property.
						if (canCompensat(processInst)) {
							ProcessDefinition def = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
							JSONArray ja = new JSONArray();
							Map<String, SequenceFlowModel> fs = def.getSequenceFlows();
							for (Map.Entry<String, SequenceFlowModel> entry : fs.entrySet()) {
								SequenceFlowModel sf = entry.getValue();
								// Flows leaving a start event or entering an end event are
								// excluded as reissue targets.
								if (sf.getSource() instanceof StartEventModel || sf.getTarget() instanceof EndEventModel) {
									continue;
								}
								JSONObject jo = new JSONObject();
								jo.put("id", entry.getValue().getId());
								String text = entry.getValue().getName();
								// Unnamed flows are labelled by their id.
								if (UtilString.isEmpty(text)) {
									text = entry.getValue().getId();
								}
								jo.put("text", text);
								ja.add(jo);
							}
							// The take button is only written when at least one candidate flow
							// remains.
							if (ja.size() > 0) {
								String x = Html.toCallJS("processInstOperate", new Object[] { processInst.getId(), "take", ja });
								html.append("<a href=\"#\" title=\""+ I18nRes.findValue("_bpm.platform", "  包容网关补发子流程或者异常断线重连  ")+"\" class=\"operation\" opType='take' onclick=\"" + x + ";return false;\">"
										+ I18nRes.findValue("_bpm.platform", "补发")
										+ "</a>");
							}
						}
					} else if (processInst.getControlState().equals("cancel")) {
						html.append("<a href=\"#\" title=\""+ I18nRes.findValue("_bpm.platform", "删除流程实例及相关业务数据")+"\" style=\"background-color:#DF5555;\" class=\"operation\" opType='delete' onclick=\"processInstOperate('"
								+ processInst.getId()
								+ "','delete');return false;\">"
								+ I18nRes.findValue("_bpm.platform", "删除")
								+ "</a>");
						html.append(getReactive(processInst));
					} else if (processInst.getControlState().equals("end")) {
						// For a partition listing, ended instances get no delete or reactivate
						// actions.
						if (!isPatition) {
							html.append("<a href=\"#\" title=\""+ I18nRes.findValue("_bpm.platform", "删除流程实例及相关业务数据")+"\" style=\"background-color:#DF5555;\" class=\"operation\" opType='delete' onclick=\"processInstOperate('"
									+ processInst.getId()
									+ "','delete');return false;\">"
									+ I18nRes.findValue("_bpm.platform", "删除")
									+ "</a>");
							html.append(getReactive(processInst));
						}
					} else if (processInst.getControlState().equals("suspend")) {
						html.append("<a href=\"#\" title=\""+ I18nRes.findValue("_bpm.platform", "  把流程从暂停挂起状态恢复为正常状态  ")+"\" class=\"operation\" opType='resume' onclick=\"processInstOperate('"
								+ processInst.getId()
								+ "','resume');return false;\">"
								+ I18nRes.findValue("_bpm.platform", "恢复")
								+ "</a>");
					} else if (processInst.getControlState().equals("terminate")) {
						html.append("<a href=\"#\" title=\""+ I18nRes.findValue("_bpm.platform", "删除流程实例及相关业务数据")+"\" style=\"background-color:#DF5555;\" opType='delete' class=\"operation\" onclick=\"processInstOperate('"
								+ processInst.getId()
								+ "','delete');return false;\">"
								+ I18nRes.findValue("_bpm.platform", "删除")
								+ "</a>");
						html.append(getReactive(processInst));
					}
				} 
				// Plugin buttons with scope "process" are appended whatever the control state is,
				// but only without read-only authority.
				getExtendsPluginBtnCommon(processInst, null, "process", html);
			}
			html.append("</td>");
		} else {
			html.append("<td class=\"operate\" nowrap>");
			if (!isReadOnlyAppAuth) {
				html.append("<a href=\"#\" title=\""+ I18nRes.findValue("_bpm.platform", "删除流程实例及相关业务数据")+"\" style=\"background-color:#DF5555;\" opType='delete' class=\"operation\" onclick=\"processInstOperate('"
						+ processInst.getId()
						+ "','delete');return false;\">"
						+ I18nRes.findValue("_bpm.platform", "删除")
						+ "</a>");
			}
			html.append("</td>");

		}
	}
	/**
	 * Returns true only when instReissue is enabled and the instance's definition is found in the
	 * cache.
	 */
	private boolean canCompensat(ProcessInstance processInst) {
		boolean instReissue = SDK.getAppAPI().getPropertyBooleanValue("_bpm.platform", "instReissue", false);
		if (!instReissue) {
			return false;
		}
		ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
		if (pd != null) {
			return true;
		}
		return false;
	}
}
