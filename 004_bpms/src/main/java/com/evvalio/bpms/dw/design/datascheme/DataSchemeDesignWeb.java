/*
 * Builds the HTML pages for designing a data view's scheme, and saves the process properties
 * edited on those pages. getDesignInterface reads the data-view configuration and the process
 * definition from ProcessDefCache. It renders one editable card per user task, rebuilds the
 * process JSON through a template and a BPMN round trip, and merges the results into a page
 * template. getProcessPropertiesPage fills a second template from the definition's fields, its
 * managers, roles, durations and listeners; getEvent and validateListenerClass add the listener
 * list. saveProcessProperties writes the edited values back into the process template JSON and
 * saves it to file.
 */
package com.evvalio.bpms.dw.design.datascheme;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bo.design.web.BOBaseDataTabWeb;
import com.evvalio.bpms.bpmn.constant.values.ProcessListenerNames;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.event.impl.ExecuteHandler;
import com.evvalio.bpms.bpmn.engine.event.impl.InterruptHandler;
import com.evvalio.bpms.bpmn.engine.event.impl.ValueHandler;
import com.evvalio.bpms.bpmn.engine.listener.BizBeanInterface;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListenerInterface;
import com.evvalio.bpms.bpmn.engine.listener.InterruptListenerInterface;
import com.evvalio.bpms.bpmn.engine.listener.ValueListenerInterface;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.FormSetModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.ListenerModel;
import com.evvalio.bpms.bpmn.modeler.designer.properties.impl.ProcessPropertiesWeb;
import com.evvalio.bpms.bpmn.modeler.imp.BpmnTemplate;
import com.evvalio.bpms.bpmn.modeler.io.in.BpmnToJson;
import com.evvalio.bpms.bpmn.modeler.io.out.JsonToBpmn;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.evvalio.bpms.bpmn.modeler.util.AWSPropertiesUtil;
import com.evvalio.bpms.bpmn.modeler.util.Base64Util;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.dw.design.model.DWSchemeUtilModel;
import com.evvalio.bpms.dw.design.model.awsdw.TitleModel;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.design.web.DesignConfig;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.config.ConfigUtil;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.util.SecurityUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSClassLoaderException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 数据视图设计器，负责生成配置页面
 */
public class DataSchemeDesignWeb extends DesignConfig {
	/**
	 * Hidden input carrying the session id, built once in the constructor and handed to the design
	 * page as the "sid" macro.
	 */
	private String _sid = "";

	/**
	 * The session id in the user context is read immediately, so the context must already hold a
	 * session when the designer is constructed.
	 */
	public DataSchemeDesignWeb(UserContext user, String appId,String processGroupName,String processGroupId) {
		super(user, appId,processGroupName,processGroupId);
		_sid = "<input type=hidden name=sid id=sid value=" + user.getSessionId() + " />\n";
	}

	/**
	 * 返回一个用于配置数据视图的HTML
	 * 
	 * @param processGroupName
	 *            流程分组名称
	 */
	public String getDesignInterface(String processGroupName,String title,String processDefId,String selId) {
		// The design page is built in stages: ensure a title component exists, choose the default
		// data view, build one card per user task, rebuild the process properties from the
		// template, then merge everything into the page macros.
		ConfigUtil cu = getConfigUtil();
		String titleId = "";
		String titleLabel = "";
		String extendCode = "";
		String defaultSelectedId = "";
		StringBuffer nodelistName = new StringBuffer();
		String userTaskId = "";
		String nodeName = "";
		String extendId="";
		Boolean isprint=false;
		int _printTimes = -1;
		int nodeNo = 0;
		String cmdStr = "";
		String uuid = "";
		// When no title exists yet, one is created from the title argument, or from the group name
		// when the title is empty or the literal "undefined". Its extend code then starts empty.
		if (cu.getTitle() == null) {
			TitleModel t = new TitleModel();
			if (!title.equals("")&&!title.equals("undefined"))
				t.setLabel(title);
			else
				t.setLabel(processGroupName);
			titleLabel = t.getLabel();
			// The id is read back through cu rather than from t, so the component created via
			// getConfigUtil(true) must be visible through cu by the time the next line runs.
			this.getConfigUtil(true).createComponent(t);
			extendCode="";
			titleId = cu.getTitle().getId();
		} else {
			titleId = cu.getTitle().getId();
			titleLabel = cu.getTitle().getLabel();
			extendCode = cu.getTitle().getExtendCode();
		}
		DataView defaultView = null;
		DataView firstView = null;
		if (cu != null) {
			// Views are looked up with integer keys 0 to size-1, so the map is expected to be
			// keyed by position. The first view is remembered as a fallback, and the loop stops at
			// the first view flagged as default.
			HashMap views = cu.getAllViews();
			for (int i = 0; views != null && i < views.size(); i++) {
				DataView tempView = (DataView) views.get(i);
				if ((i) ==0) {
					firstView = tempView;
				}
				if (tempView.isDefault()) {
					defaultView = tempView;
					defaultSelectedId = defaultView.getId();
					break;
				}
			}
		}
		String toolBarId = "";
		String dataGridId = "";
		String searcherId = "";

		// With no view marked default, the first view is used. With no views at all, the toolbar,
		// grid and searcher ids stay empty strings.
		if (defaultView == null)
			defaultView = firstView;

		if (defaultView != null) {
			defaultSelectedId = defaultView.getId();
			// Each chosen view is expected to carry a toolbar, a datagrid and a searcher, since
			// their ids are read without null checks.
			toolBarId = defaultView.getToolbar().getId();
			dataGridId = defaultView.getDatagrid().getId();
			searcherId = defaultView.getSearcher().getId();
		}
		// 授权信息
		boolean isReadonlyAppAuth=AMCAPIManager.isJustReadonlyAppAuth(appId, getContext().getUID());
		ProcessDefinition processDefModel = ProcessDefCache.getInstance().getModel(processDefId);
		List<UserTaskModel> userTaskList = ProcessDefCache.getInstance().getUserTaskListOfProcess(processDefId);
		// userTaskList is dereferenced at once, so the cache must return a list, possibly empty,
		// for the given process definition id.
		nodeNo = userTaskList.size();
		JSONArray elementsProperties = new JSONArray();
		DWSchemeUtilModel schemeUtilModel = new DWSchemeUtilModel();
		JSONObject processProperties = new JSONObject();
		String categoryName = "";
		String processDefTitle = "";
		int no = 0;
		int usize=userTaskList.size();
		for (int i =0 ; i < usize; i++) {
			UserTaskModel userTaskModel = userTaskList.get(i);
			// The no attribute is one-based and is also written back into the task model. For
			// example, the third task in the list gets no 3.
			no = i + 1;
			nodeName = userTaskModel.getName();
			// Only a node literally named "默认" is shown under its translated label.
			// schemeUtilModel still receives the raw name below.
			if(nodeName.equals("默认")){
				nodeName=I18nRes.findValue("_bpm.platform", nodeName);
			}
			extendId = userTaskModel.getDwAppSchemaPolicy();
			userTaskModel.setNo(no);
			// The "__eol__" marker is stripped only from the text shown in the textarea. The
			// policy stored in schemeUtilModel keeps its original value.
			if(extendId.contains("__eol__")){
				extendId=extendId.replace("__eol__", "");
			}
			isprint = userTaskModel.isPrintForm();
			_printTimes = userTaskModel.getPrintFormMaxTimes();
			userTaskId = String.valueOf(userTaskModel.getId());
			// The node name is escaped once and reused in both the elementName attribute and the
			// visible text, because either could otherwise break the markup.
			String nodeNameHtml = escapeHtml(nodeName);
			nodelistName.append("<div class=\"xboxcontent\" id='content_" + userTaskId + "' elementId='" + userTaskId + "' no='" + (i+1) + "' elementName='" + nodeNameHtml
					+ "' onclick=\"selectNode('" + userTaskId + "')\">");
			nodelistName.append("<table width=\"100%\">");
			nodelistName.append("<tr><td colspan=\"2\" >");
			nodelistName.append("<table style=\" width:100%;\"><tr><td id=\"nodename" + userTaskId + "\" style=\"height: 20px;padding-left: 7px;width: 160px;\"><font size=\"2px\" onclick=\"edit(this,event)\">" + nodeNameHtml + "</font></td>");

			nodelistName.append("<td name=\"buttonTd\" align=\"right\">");
			// Reorder arrows appear only when there is more than one task. The first card gets no
			// up arrow and the last gets no down arrow. For example, with three tasks the first
			// gets down only, the middle both, and the last up only; a single task shows only the
			// delete icon.
			if(!isReadonlyAppAuth){
				if(usize>1){
					if(i>0)
						nodelistName.append("<img name=\"dwup\" class=\"deleteimg\" src=\"../commons/js/jquery/themes/default/ui/images/dw_up.png\" onclick=\"upNode(event,'content_" + userTaskId + "')\">");
					if(i<usize-1)
						nodelistName.append("<img  name=\"dwdown\" class=\"deleteimg\" src=\"../commons/js/jquery/themes/default/ui/images/dw_down.png\" onclick=\"downNode(event,'content_" + userTaskId + "')\">");
				}
				nodelistName.append("<img class=\"deleteimg\" src=\"../commons/js/jquery/themes/default/ui/images/delete_dw.png\" onclick=\"handledelete('" + userTaskId + "',event)\">");
			}
			nodelistName.append("</td></tr></table>");
			nodelistName.append("</td></tr>");
			nodelistName.append("<tr><td colspan=\"2\" class=\"ttd\"><textarea name=\"ExtendCode" + userTaskId + "\" id=\"ExtendCode" + userTaskId +"\"  class=\"awsui-textarea awsui-at\" onclick='cancelEvent(event)'>" + escapeHtml(extendId) + "</textarea></td></tr>");
			
			// These lists are filled in parallel, one entry per task in list order, so the same
			// index in each list refers to the same task. The template call further down reads
			// them.
			schemeUtilModel.getUserTaskNameList().add(userTaskModel.getName());
			schemeUtilModel.getPrintList().add(userTaskModel.isPrintForm()+"");
			schemeUtilModel.getPrintTimeList().add(userTaskModel.getPrintFormMaxTimes()+"");
			schemeUtilModel.getUserTaskIdList().add(userTaskModel.getId());
			schemeUtilModel.getAppSchemaPolicyList().add(userTaskModel.getDwAppSchemaPolicy());
			schemeUtilModel.getNoList().add(no+"");
			List<FormSetModel> formSet = userTaskModel.getFormSets();
			
			// Form ids from every task go into one shared list. The first form of a task is added
			// plain and each further form gets a leading "|". For example, tasks with forms [A, B]
			// and [C] give A, |B, C.
			int j=0;
			for(FormSetModel formSetModel:formSet) {
				if(j==0)
					schemeUtilModel.getFormModelIdList().add(formSetModel.getFormId());
				else
					schemeUtilModel.getFormModelIdList().add("|"+formSetModel.getFormId());
				j++;
			}
			
			// When printing is enabled the checkbox is checked and the limit cell is visible.
			// Otherwise the cell is rendered hidden with -1, so the client script can reveal it
			// when the box is ticked.
			if (isprint) {
				nodelistName.append("<tr height='33'><td style=\"width:100px\"><font size=\"2px\" style=\"margin:0px 0px 0px 10px;\">" + I18nRes.findValue("_bpm.platform", "表单打印")
						+ "&nbsp;</font><input type=\"checkbox\" id=\"formPrint\" name=\"formPrint\" onclick=\"showTriesLimit(this,event)\" checked></td>");
				// A stored limit of 0 or more is shown as is. For example, 3 shows 3, while -1,
				// which the input's tooltip describes as no limit, falls through to the branch
				// that writes -1.
				if (_printTimes>-1) {
					nodelistName.append("<td id=\"tries\" align=\"right\" style=\"padding-right:10px\"><label style='line-height:31px;'>" + I18nRes.findValue("_bpm.platform", "次数限制") + "&nbsp;</label><input type=\"text\" name=\"triesLimit\" style=\"width:40px;margin-top: 3px;\" class=\"txt\" " + "title=\"" + I18nRes.findValue("_bpm.platform", "输入") + "-1"
							+ I18nRes.findValue("_bpm.platform", "则无限制") + "\" onclick='cancelEvent(event)' onblur=\"checkValue1(this,event)\" value = \"").append(_printTimes).append("\"></td></tr></table>");
				} else {
					nodelistName.append("<td id=\"tries\" align=\"right\" style=\"padding-right:10px\"><label style='line-height:31px;'>" + I18nRes.findValue("_bpm.platform", "次数限制") + "&nbsp;</label><input type=\"text\" name=\"triesLimit\" style=\"width:40px;margin-top: 3px;\" class=\"txt\" " + "title=\"" + I18nRes.findValue("_bpm.platform", "输入")
							+ "-1" + I18nRes.findValue("_bpm.platform", "则无限制") + "\" onclick='cancelEvent(event)' onblur=\"checkValue1(this,event)\" value = \"-1\"></td></tr></table>");
				}
			} else {
				nodelistName.append("<tr height='33'><td style=\"width:100px\"><font size=\"2px\" style=\"margin:0px 0px 0px 10px;\">" + I18nRes.findValue("_bpm.platform", "表单打印")
						+ "&nbsp;</font><input type=\"checkbox\" id=\"formPrint\" name=\"formPrint\" onclick=\"showTriesLimit(this,event)\" ></td>");
				nodelistName.append("<td id=\"tries\" align=\"right\" style=\"display:none;padding-right:10px;\"><label style='line-height:31px;'>" + I18nRes.findValue("_bpm.platform", "次数限制") + "&nbsp;</label><input type=\"text\" name=\"triesLimit\" style=\"width:40px;margin-top: 3px;\" class=\"txt\" " + "title=\"" + I18nRes.findValue("_bpm.platform", "输入")
						+ "-1" + I18nRes.findValue("_bpm.platform", "则无限制") + "\" onclick='cancelEvent(event)' onblur=\"checkValue1(this,event)\" value = \"-1\"></td></tr></table>");
			}
			
			nodelistName.append("</div>");
			// Collects the textarea names as a comma list, for example "ExtendCodeA,ExtendCodeB,".
			// The trailing comma is cut after the loop.
			cmdStr += "ExtendCode";
			cmdStr += userTaskId;
			cmdStr += ",";
			// The task's properties are converted to a fastjson object so they can be adjusted and
			// added to the array handed to the page.
			JSONObject node =JSONObject.parseObject(AWSPropertiesUtil.getAWSProperties("userTask", userTaskModel).toString());
			JSONObject jo=JSONObject.parseObject("{\"CCTask\":false,\"IOBD\":\"\",\"IOC\":\"\",\"IOR\":\"\",\"IOS\":\"\",\"addressConfig\":\"\",\"analysisType\":0,\"batchComplete\":false,\"branchGatewayType\":\"Parallel\",\"buttons\":[],\"ccTaskButtonLabel\":\"传阅\",\"claimTask\":false,\"commentModels\":[],\"commentPosition\":0,\"commentsCycleCoverRule\":\"\",\"commentsLib\":false,\"commentsLibFilter\":\"\",\"commentsStyle\":\"\",\"completeButtonLabel\":\"办理\",\"completionCondition\":1,\"customUniqueId\":\"\",\"defaultSequenceFlow\":\"\",\"delegateTask\":false,\"delegateTaskButtonLabel\":\"转办\",\"diyRoute\":\"\",\"dwAppSchemaPolicy\":\"\",\"dynamicBehaviorType\":\"\",\"dynamicJump\":false,\"dynamicJumpNums\":\"\",\"dynamicTask\":false,\"emailNotifyTemplate\":\"\",\"emailNotifyType\":0,\"extendProperty\":\"\",\"formImpExps\":[],\"formSets\":[{\"boPropertys\":[{\"ACSetting\":false,\"boDefId\":\"cec212cb-e8dc-43fa-b753-5986497d147a\",\"display\":true,\"fieldName\":\"NAME\",\"id\":\"obj_0bcf264a289a47a080e385c6dbe5b7b8\",\"modify\":true},{\"ACSetting\":false,\"boDefId\":\"cec212cb-e8dc-43fa-b753-5986497d147a\",\"display\":true,\"fieldName\":\"NUM\",\"id\":\"obj_f4b07f6959374762b5becb4da23ac2f9\",\"modify\":true}],\"formId\":\"695bcbf6-9cc3-471e-9fbd-d86f63f97f6e\",\"id\":\"obj_8663564c16054c73b2de0e1d20ea2a10\",\"orderIndex\":0}],\"formToKMSOption\":\"\",\"hiddenFormToolbar\":false,\"historyRoute\":false,\"humanPerformer\":{\"id\":\"obj_58bbd513351448a4bb4d6a02a0e50896\",\"name\":\"\",\"resourceAssignmentExpressionModel\":{\"formalExpression\":\"\"}},\"humanPerformerId\":\"obj_58bbd513351448a4bb4d6a02a0e50896\",\"humanPerformerName\":\"\",\"id\":\"obj_305f9d4f69234bc8a6cbfba4ffee57f9\",\"ignoreTask\":false,\"implementation\":\"\",\"incoming\":[],\"incomingGatewayType\":\"Parallel\",\"isForCompensation\":false,\"loopCardinality\":1,\"monitorings\":[],\"multiSelect\":true,\"multiSelectDisabledCheckBox\":true,\"name\":\"默认\",\"no\":1,\"notifyMessageTpl\":\"\",\"notifyPolicys\":[],\"operatingAuthorization\":\"\",\"opinionOption\":0,\"outgoing\":[],\"performerOwner\":\"\",\"potentialOwnerId\":\"obj_03090234a5ca45d39c677c8f7a16b1c2\",\"potentialOwnerModel\":{\"id\":\"obj_03090234a5ca45d39c677c8f7a16b1c2\",\"name\":\"\"},\"potentialOwnerName\":\"\",\"printConfig\":\"\",\"printForm\":false,\"printFormMaxTimes\":-1,\"processDefId\":\"obj_29573214186f45589f7c3f0dd9b1fa27\",\"processDefinition\":{},\"processElemenetType\":\"userTask\",\"refActivityDefId\":\"\",\"refRoleId1\":\"0\",\"refRoleId1s\":\"0\",\"rendering\":\"\",\"roleIds\":\"\",\"routeClazzName\":\"com.actionsoft.bpms.commons.performer.impl.user.DynamicUsers\",\"routeExt\":\"{}\",\"routeRef\":\"\",\"routeText\":\"{}\",\"routeTxt\":{},\"routeType\":0,\"sequential\":-1,\"shareOpinion\":true,\"shortMessageNotify\":false,\"supplyComment\":true,\"supplyUnusualTransfer\":false,\"teamId\":\"\",\"timeDuration\":0,\"timeDurationText\":\"\",\"traceOpinion\":true,\"transferRestriction\":\"\",\"transferRestrictionType\":0,\"wariningTimeDuration\":0,\"wariningTimeDurationText\":\"\"}");
		    JSONObject keyAndValue = new JSONObject();
		    for(String k:jo.keySet()) {
		    	boolean isFind = false;
		    	for(String k2:node.keySet()) {
		    		if(k.equals(k2)) {
		    			isFind = true;
		    			break;
		    		}
		    	}
		    	if(!isFind) {
		    		keyAndValue.put(k,jo.get(k));
		    	}
		    }
		    JSONObject keyAndValue2 = new JSONObject();
		    for(String k:node.keySet()) {
		    	boolean isFind = false;
		    	for(String k2:jo.keySet()) {
		    		if(k.equals(k2)) {
		    			isFind = true;
		    			if(!node.get(k).equals(jo.get(k))) {
		    			}
		    			break;
		    		}
		    	}
		    	if(!isFind) {
		    		keyAndValue2.put(k,node.get(k));
		    	}
		    }
			// A non-empty extendProperty is Base64-encoded before it reaches the page. An empty
			// one is left as is.
			if(!UtilString.isEmpty(DataWindowUtil.jsonNullDef(node, "extendProperty"))){
				node.put("extendProperty", Base64Util.base64Encoder(DataWindowUtil.jsonNullDef(node, "extendProperty")));	
			}
			/*****设置活动的执行监听器*****/ 
			node.put("executionListeners", JSON.toJSON(userTaskModel.getExecutionListeners().values()));
			// elementsProperties keeps the same order as userTaskList and the rendered cards.
			elementsProperties.add(node);
		}
		// Without a cached definition, processProperties stays an empty object and the category
		// name and title stay empty strings.
		if (processDefModel != null) {
			JSONObject obj = null;
			BpmnTemplate bpmnTemplate = new BpmnTemplate(getContext());
			categoryName = processDefModel.getCategoryName();
			processDefTitle = processDefModel.getName();
			try {
				// The template is built from the schemeUtilModel lists gathered in the loop above,
				// so those lists must be complete before this call.
				obj = bpmnTemplate.getBPMNJsonStrFromTemplate(appId, processDefId, processGroupName, categoryName,schemeUtilModel, processDefId, "", "");
				//读取返回流程的JSON格式
				if (obj != null) {
					// The template's processProperties are overwritten with values from the cached
					// definition before conversion, so the page shows the stored settings rather
					// than template defaults.
					setJSONFormProcessDefCache(processDefModel,obj);
					//将BPMNJson转换为BPMN
					Definitions definitions = new JsonToBpmn(getContext(), processDefId, "new").getJsonToBPMN(obj);
					//将BPMN转换为Json
					String jsonstr = new BpmnToJson().getJsonString(definitions);
					// The JSON-to-BPMN-to-JSON round trip yields the property set that the BPMN
					// converters produce. Only its processProperties part is kept.
					JSONObject json=JSONObject.parseObject(jsonstr);
					processProperties=json.getJSONObject("processProperties");	
				}
			} catch (IOException e) {
				// On an IOException the trace is printed and processProperties stays an empty
				// object, so the page still renders.
				e.printStackTrace();
			}
		}
		// setJSONFormProcessDefCache stores listeners and variables as JSON strings. When a string
		// is still present here it is parsed back into an array, so the page receives arrays.
		Object exObj = processProperties.get("executionListeners");
		if(exObj!=null&&exObj instanceof String){
			processProperties.put("executionListeners",JSONArray.parseArray(String.valueOf(exObj)));
		}
		Object varObj = processProperties.get("processVars");
		if(varObj!=null&&varObj instanceof String){
			processProperties.put("processVars",JSONArray.parseArray(String.valueOf(varObj)));	
		}
		if (!"".equals(cmdStr)) {
			// Drops the trailing comma. For example, "ExtendCodeA,ExtendCodeB," becomes
			// "ExtendCodeA,ExtendCodeB". With no tasks the string stays empty.
			cmdStr = cmdStr.substring(0, cmdStr.length() - 1);
		}
		int engineType = 0;
		// The group is looked up under the definition's own app id when one is cached, otherwise
		// under this designer's appId. The engine type of the last definition in the group wins,
		// and it stays 0 when the list is null or empty.
		List<ProcessDefinition> h = ProcessDefCache.getInstance().getListOfGroupId(processDefModel != null ? processDefModel.getAppId() : appId, processGroupId);
		if (h != null) {
			for (int i = 0; i < h.size(); i++) {
				ProcessDefinition model = h.get(i);
				engineType = model.getEngineType();
			}
		}
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("uuid", uuid);
		macroLibraries.put("sid", this._sid);
		macroLibraries.put("cmds", cmdStr);
		macroLibraries.put("nodeNo", nodeNo);
		// nodeName still holds the last task's display name from the loop, or an empty string when
		// there are no tasks.
		macroLibraries.put("nodeName", nodeName);
		macroLibraries.put("processGroupName", processGroupName);
		macroLibraries.put("processGroupId", processGroupId);
		macroLibraries.put("categoryName", categoryName);
		macroLibraries.put("processGroupName_b64",processGroupName);
		macroLibraries.put("nodeNames", nodelistName.toString());
		macroLibraries.put("processDefId", processDefId);
		macroLibraries.put("engineType", engineType);
		macroLibraries.put("elementsProperties", elementsProperties.toString());
		macroLibraries.put("processProperties", processProperties.toString());
		macroLibraries.put("nodeList", new JSONArray());
		macroLibraries.put("processDefTitle", processDefTitle);
		macroLibraries.put("toolBarId", toolBarId);
		macroLibraries.put("defaultSelectedId", defaultSelectedId);
		macroLibraries.put("toolBarId", toolBarId);
		macroLibraries.put("dataGridId", dataGridId);
		macroLibraries.put("searcherId", searcherId);
		macroLibraries.put("titleId", titleId);
		macroLibraries.put("titleLabel", titleLabel);
		macroLibraries.put("extendCode", extendCode);
		macroLibraries.put("appId", appId);
		macroLibraries.put("selId", selId);

		// The read-only flag is looked up again for the template rather than reusing
		// isReadonlyAppAuth.
		macroLibraries.put("isReadOnlyAppAuth",AMCAPIManager.isJustReadonlyAppAuth(appId, getContext().getUID()));
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.dw.design.datascheme.htm", macroLibraries);
	}
	
	private void setJSONFormProcessDefCache(ProcessDefinition processDefModel,JSONObject obj) {
		// obj must contain a processProperties object, since it is written to without a null
		// check. Listeners and variables are stored as JSON strings here, which is why the caller
		// converts them back to arrays.
		JSONObject processProperties=obj.getJSONObject("processProperties");
		processProperties.put("processName", processDefModel.getName());
		processProperties.put("categoryName", processDefModel.getCategoryName());
		processProperties.put("processGroupName", processDefModel.getCategoryName());
		processProperties.put("isDraftRemove", processDefModel.isDraftRemove());
		processProperties.put("isWorklistPopMini", processDefModel.isWorklistPopMini());
		processProperties.put("isSecurityLayer", processDefModel.isSecurityLayer());
		processProperties.put("accessSecurityType", processDefModel.getAccessSecurityType());
		processProperties.put("extendProperty", "");
		processProperties.put("processType", processDefModel.getProcessType());
		processProperties.put("processAdministrator", processDefModel.getProcessAdministrator());
		processProperties.put("isMobileStart", processDefModel.isMobileStart());
		processProperties.put("isQuickStart", processDefModel.isQuickStart());
		processProperties.put("defaultInstanceTitle", processDefModel.getDefaultInstanceTitle());
		
		/*****设置流程的执行监听器*****/ 
		processProperties.put("executionListeners", JSON.toJSONString(processDefModel.getExecutionListeners().values()));
		/*****设置流程变量对象*****/ 
		processProperties.put("processVars", JSON.toJSONString(processDefModel.getProcessVars().values()));
		
	}

	/**
	 * 流程属性面板
	 */
	public String getProcessPropertiesPage(String processDefId,String extendParamJson) {
		// pd is dereferenced immediately, so this page requires a definition already present in
		// ProcessDefCache.
		ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processDefId);
		String versionId = pd.getVersionId();
		String processGroupName = pd.getProcessGroupName();
		String categoryName = pd.getCategoryName();
		StringBuffer selectGroupName = new StringBuffer();
		ArrayList<String> cs = AppsAPIManager.getInstance().getCategorys(appId);
		// Builds the category drop-down and marks the definition's current category as selected.
		// categoryName must be non-null for the comparison.
		for (String c : cs) {
			selectGroupName.append("<option value=\"" + c + "\" " + ((categoryName.equals(c)) ? "selected" : "") + ">" + c + "</option>");
		}
		String engineType = String.valueOf(pd.getEngineType());
		String processVer = String.valueOf(pd.getVersionNo());
		String versionStatus = String.valueOf(pd.getVersionStatus());
		// An empty administrator falls back to the current user's id, and that value feeds both
		// the split below and the processAdministrator macro.
		String processAdministrator = pd.getProcessAdministrator().equals("") ? getContext().getUID() : pd.getProcessAdministrator();
		String createUser = pd.getCreateUser();
		String createTime = UtilDate.datetimeFormat(pd.getCreateTime());
		String updateUser = pd.getUpdateUser();
		String updateTime = UtilDate.datetimeFormat(pd.getUpdateTime());
		int updateTimes = pd.getHistoryMaxVersion();
		String processType = pd.getProcessType().toString();
		String isExecutable = String.valueOf(pd.isExecutable());
		boolean isClosed = pd.isClosed();
		String dataShare = String.valueOf(pd.isDataShare());
		String quickStart = String.valueOf(pd.isQuickStart());
		String defaultInstanceTitle = pd.getDefaultInstanceTitle();
		StringBuffer archivesIdSB = new StringBuffer();
		archivesIdSB.append("<option value=0>" + I18nRes.findValue("_bpm.platform", "请指定一个档案案卷名称") + ":</option>");
		String trackForm = String.valueOf(pd.isTrackForm());
		String securityLayer = String.valueOf(pd.isSecurityLayer());
		String accessSecurityType = String.valueOf(pd.getAccessSecurityType());
		String mobileStart = String.valueOf(pd.isMobileStart());
		String timeDurationText = pd.getTimeDurationText();
		String timeDuration = String.valueOf(pd.getTimeDuration());
		String wariningTimeDuration = String.valueOf(pd.getWariningTimeDuration());
		String wariningTimeDurationText = pd.getWariningTimeDurationText();
		String durationDays = "0";
		String durationHours = "0";
		String durationMinutes = "0";
		String durationSeconds = "0";
		String durationMilliseconds = "0";
		// The duration text is split on commas, and each part keeps its number by cutting off the
		// unit suffix. For example, "2Days,3Hours" gives durationDays "2" (5 characters minus 4)
		// and durationHours "3". Units that are absent stay "0".
		List<String> durationList = new UtilString(timeDurationText).split(",");
		for (int i = 0; i < durationList.size(); i++) {
			String tmpValue = durationList.get(i);
			if (tmpValue.lastIndexOf("Days") > -1) {
				durationDays = tmpValue.substring(0, tmpValue.length() - 4);
			}
			if (tmpValue.lastIndexOf("Hours") > -1) {
				durationHours = tmpValue.substring(0, tmpValue.length() - 5);
			}
			if (tmpValue.lastIndexOf("Minutes") > -1) {
				durationMinutes = tmpValue.substring(0, tmpValue.length() - 7);
			}
			if (tmpValue.lastIndexOf("Seconds") > -1) {
				durationSeconds = tmpValue.substring(0, tmpValue.length() - 7);
			}
			if (tmpValue.lastIndexOf("Milliseconds") > -1) {
				durationMilliseconds = tmpValue.substring(0, tmpValue.length() - 12);
			}
		}
		// One input per unit, pre-filled with the parsed values. The maxlength limits the days to
		// 3 digits, hours, minutes and seconds to 2, and milliseconds to 4, and checkRange runs on
		// each change.
		String timeDurationComplex = "<td><input type='text' style='width:40px;' name='durationDays' id='durationDays' size=1 maxlength=3 value='" + durationDays + "' onchange=\"checkRange('Days',this)\"> " + I18nRes.findValue("_bpm.platform", "工作日") + ",</td>";
		timeDurationComplex += "<td><input type=text style='width:40px;' name=durationHours id='durationHours' size=1 maxlength=2 value='" + durationHours + "' onchange=\"checkRange('Hours',this)\"> " + I18nRes.findValue("_bpm.platform", "小时") + ",</td>";
		timeDurationComplex += "<td><input type=text style='width:40px;' name=durationMinutes id='durationMinutes' size=1 maxlength=2 value='" + durationMinutes + "' onchange=\"checkRange('Minutes',this)\"> " + I18nRes.findValue("_bpm.platform", "分钟") + ",</td>";
		timeDurationComplex += "<td><input type=text style='width:40px;' name=durationSeconds id='durationSeconds' size=1 maxlength=2 value='" + durationSeconds + "' onchange=\"checkRange('Seconds',this)\"> " + I18nRes.findValue("_bpm.platform", "秒") + ",</td>";
		timeDurationComplex += "<td><input type=text style='width:40px;' name=durationMilliseconds id='durationMilliseconds' size=1 maxlength=4 value='" + durationMilliseconds + "' onchange=\"checkRange('Milliseconds',this)\"> " + I18nRes.findValue("_bpm.platform", "毫秒") + "</td>";

		String durationWarningDays = "0";
		String durationWarningHours = "0";
		String durationWarningMinutes = "0";
		String durationWarningSeconds = "0";
		String durationWarningMilliseconds = "0";
		// The warning duration is parsed the same way as the duration above, with the same suffix
		// lengths.
		List<String> durationWarningList = new UtilString(wariningTimeDurationText).split(",");
		for (int i = 0; i < durationWarningList.size(); i++) {
			String tmpValue = durationWarningList.get(i);
			if (tmpValue.lastIndexOf("Days") > -1) {
				durationWarningDays = tmpValue.substring(0, tmpValue.length() - 4);
			}
			if (tmpValue.lastIndexOf("Hours") > -1) {
				durationWarningHours = tmpValue.substring(0, tmpValue.length() - 5);
			}
			if (tmpValue.lastIndexOf("Minutes") > -1) {
				durationWarningMinutes = tmpValue.substring(0, tmpValue.length() - 7);
			}
			if (tmpValue.lastIndexOf("Seconds") > -1) {
				durationWarningSeconds = tmpValue.substring(0, tmpValue.length() - 7);
			}
			if (tmpValue.lastIndexOf("Milliseconds") > -1) {
				durationWarningMilliseconds = tmpValue.substring(0, tmpValue.length() - 12);
			}
		}
		String wariningTimeDurationComplex = "<td><input type=text style='width:40px;' name=durationWarningDays id=durationWarningDays size=1 maxlength=3 value='" + durationWarningDays + "' onchange=\"checkRange('Days',this)\"> " + I18nRes.findValue("_bpm.platform", "工作日") + ",</td>";
		wariningTimeDurationComplex += "<td><input type=text style='width:40px;' name=durationWarningHours id=durationWarningHours size=1 maxlength=2 value='" + durationWarningHours + "' onchange=\"checkRange('Hours',this)\"> " + I18nRes.findValue("_bpm.platform", "小时") + ",</td>";
		wariningTimeDurationComplex += "<td><input type=text style='width:40px;' name=durationWarningMinutes id=durationWarningMinutes size=1 maxlength=2 value='" + durationWarningMinutes + "' onchange=\"checkRange('Minutes',this)\"> " + I18nRes.findValue("_bpm.platform", "分钟") + ",</td>";
		wariningTimeDurationComplex += "<td><input type=text style='width:40px;' name=durationWarningSeconds id=durationWarningSeconds size=1 maxlength=2 value='" + durationWarningSeconds + "' onchange=\"checkRange('Seconds',this)\"> " + I18nRes.findValue("_bpm.platform", "秒") + ",</td>";
		wariningTimeDurationComplex += "<td><input type=text style='width:40px;' name=durationWarningMilliseconds id=durationWarningMilliseconds size=1 maxlength=4 value='" + durationWarningMilliseconds + "' onchange=\"checkRange('Milliseconds',this)\"> " + I18nRes.findValue("_bpm.platform", "毫秒") + "</td>";

		String worklistPopMini = String.valueOf(pd.isWorklistPopMini());
		String cancelTask = String.valueOf(pd.isCancelTask());
		String trackDiagramType = String.valueOf(pd.getTrackDiagramType());
		String draftRemove = String.valueOf(pd.isDraftRemove());
		String shortMessageNotifyTemplate = pd.getShortMessageNotifyTemplate();
		String mailNotifyTemplate = pd.getMailNotifyTemplate();
		String cancelProcess = String.valueOf(pd.isCancelProcess());
		String cancelProcessExclusiveActivities = pd.getCancelProcessExclusiveActivities();
		StringBuffer cancelProcessExclusiveActivitiesHtml = new StringBuffer();
		// The exclusive activities are stored space-separated and passed on comma-separated. For
		// example, "t1 t2" becomes "t1,t2", and an empty value yields an empty string.
		String[] checkedUserTaskIds = cancelProcessExclusiveActivities.split(" ");
		String checkedUserTaskIdsStr = "";
		for (int i = 0; i < checkedUserTaskIds.length; i++) {
			checkedUserTaskIdsStr += checkedUserTaskIds[i];
			if (i != checkedUserTaskIds.length - 1) {
				checkedUserTaskIdsStr += ",";
			}
		}
		List<ActivityModel> tasks = pd.getTaskList();
		// Each task is written as {k:"id",v:"name"} with "|" between entries and none after the
		// last. For example, two tasks give {k:"a",v:"A"}|{k:"b",v:"B"}.
		for (int i = 1; i <= tasks.size(); i++) {
			ActivityModel taskModel = tasks.get(i - 1);
			cancelProcessExclusiveActivitiesHtml.append("{k:\"" + taskModel.getId() + "\",v:\"" + taskModel.getName() + "\"}");
			if (i != tasks.size())
				cancelProcessExclusiveActivitiesHtml.append("|");

		}

		String processLevelType = String.valueOf(pd.getProcessLevelType());

		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		
		/*****流程管理员 *****/ 
		JSONArray arr = new JSONArray();
		// Each pass removes the first raw user id and appends a {value, text} object with that
		// user's names, so the size never changes. After size passes every entry has been
		// converted in its original order. For example, [u1,u2] becomes [u2,{u1}] and then
		// [{u1},{u2}].
		arr=JSONArray.parseArray(BOBaseDataTabWeb.loadModelManager(pd.getAppId(), pd.getCreateUser()).toString());
		for (int i=0;i<arr.size();i++){
			String userId = arr.get(0).toString();
			String userName = SDK.getORGAPI().getUserNames(userId);
			arr.remove(0);
			JSONObject user=new JSONObject();
			user.put("value", userId);
			user.put("text", userName);
			arr.add(user);
		}
		// The array is serialized here before it is cleared and reused for roles, so this put must
		// stay ahead of the clear.
		macroLibraries.put("modelManager", arr.toString());
			
		/*****业务模型管理员 *****/ 
		arr.clear();	
		
	    // Only roles whose category the current user may assign, according to
	    // SecurityUtil.hasRoleAssignSec, are offered as role managers.
	    Iterator<RoleModel> h= RoleCache.getCache().iterator();
		 while(h.hasNext()) {
		    	RoleModel role =h.next();
 
					if (SecurityUtil.hasRoleAssignSec(super.getContext(), role.getCategoryName())) {
						JSONObject json = new JSONObject();
						json.put("value", role.getId());
						json.put("text", role.toName());
						arr.add(json);
					}		   
		    }	      
	      macroLibraries.put("modelRoleManager", arr.toString());
		
		// This page takes its sid from getSIDFlag() rather than the _sid field used by the design
		// page.
		macroLibraries.put("sid", super.getSIDFlag());
		macroLibraries.put("sessionId", getContext().getSessionId());
		macroLibraries.put("isProcessSaved", ProcessDefCache.getInstance().getModel(processDefId) == null ? "false" : "true");
		macroLibraries.put("id", pd.getId());
		macroLibraries.put("name", pd.getName());
		macroLibraries.put("processName", pd.getName());
		macroLibraries.put("processDefId", pd.getId());
		macroLibraries.put("elementId", pd.getId());
		macroLibraries.put("propertyType", "process");
		macroLibraries.put("processVersion", pd.getHistoryMaxVersion());
		macroLibraries.put("operateType", "");
		macroLibraries.put("checkedUserTaskIds", checkedUserTaskIdsStr);
		macroLibraries.put("extendProperty", pd.getExtendProperty());
		macroLibraries.put("versionId", versionId);
		macroLibraries.put("processGroupName", processGroupName);
		macroLibraries.put("categoryName", selectGroupName);
		macroLibraries.put("engineType", engineType);
		macroLibraries.put("versionNo", processVer);
		macroLibraries.put("versionStatus", versionStatus);
		// The creator's id is removed from the administrator string and the rest is split on
		// spaces. A 36-character id found in RoleCache counts as a role; any other id that
		// resolves to a user name counts as a team member. For example, "creator u1 <role-id>"
		// sends u1 to the team and the role id to the roles.
		String[] temp = processAdministrator.replaceAll(createUser, "").trim().split(" ");
		String processAdministratorTeam = "";
		String processAdministratorRole = "";
		for (int i = 0; i < temp.length; i++) {
			String id = temp[i];
			if (id.length() == 36 && RoleCache.getModel(id) != null) {
				processAdministratorRole += " " + id;
			} else if (SDK.getORGAPI().getUserNames(id).length() > 0) {
				processAdministratorTeam += " " + id;
			}
		}

		
		
		macroLibraries.put("processAdministratorTeam", processAdministratorTeam.trim());
		macroLibraries.put("processAdministratorRole", processAdministratorRole.trim());
		macroLibraries.put("processAdministrator", processAdministrator);
		macroLibraries.put("createUser", createUser);
		macroLibraries.put("createTime", createTime);
		macroLibraries.put("updateUser", updateUser);
		macroLibraries.put("updateTime", updateTime);
		macroLibraries.put("updateTimes", updateTimes);
		macroLibraries.put("releaseUser", "");
		macroLibraries.put("releaseTime", "");
		macroLibraries.put("processType", processType);
		macroLibraries.put("isExecutable", isExecutable);
		macroLibraries.put("isClosed", isClosed);
		macroLibraries.put("isDataShare", dataShare);
		macroLibraries.put("isQuickStart", quickStart);
		macroLibraries.put("defaultInstanceTitle", defaultInstanceTitle);
		macroLibraries.put("archivesId", archivesIdSB);
		macroLibraries.put("isTrackForm", trackForm);
		macroLibraries.put("isSecurityLayer", securityLayer);
		macroLibraries.put("accessSecurityType", accessSecurityType);
		macroLibraries.put("isMobileStart", mobileStart);
		macroLibraries.put("timeDurationComplex", timeDurationComplex);
		macroLibraries.put("timeDuration", timeDuration);
		macroLibraries.put("timeDurationText", timeDurationText);
		macroLibraries.put("wariningTimeDurationComplex", wariningTimeDurationComplex);
		macroLibraries.put("wariningTimeDuration", wariningTimeDuration);
		macroLibraries.put("wariningTimeDurationText", wariningTimeDurationText);
		macroLibraries.put("isWorklistPopMini", worklistPopMini);
		macroLibraries.put("isCancelTask", cancelTask);
		macroLibraries.put("trackDiagramType", trackDiagramType);
		macroLibraries.put("taskOpenTypeList",getTtaskOpenTypeList(pd.getTaskOpenType()));
		macroLibraries.put("isDraftRemove", draftRemove);
		macroLibraries.put("shortMessageNotifyTemplate", shortMessageNotifyTemplate);
		macroLibraries.put("mailNotifyTemplate", mailNotifyTemplate);
		macroLibraries.put("isCancelProcess", cancelProcess);
		macroLibraries.put("cancelProcessExclusiveActivities", cancelProcessExclusiveActivities);
		macroLibraries.put("cancelProcessExclusiveActivitiesHtml", cancelProcessExclusiveActivitiesHtml);
		macroLibraries.put("processLevelType", processLevelType);
		macroLibraries.put("propertyTypeStart", "startEvent");
		macroLibraries.put("extendParamJson", extendParamJson);
		macroLibraries.put("WORKDAY", 8);//每天工作时间
		/*****设置执行监听器事件（事件管理列表）*****/ 
		getEvent(pd, macroLibraries);
		
		/*****设置流程变量（变量管理列表）*****/ 
		ProcessPropertiesWeb processPropertiesWeb = new ProcessPropertiesWeb(getContext());
		// Process variables are added to the same macro map, so the call must come before the
		// merge below.
		processPropertiesWeb.setProcessVariable(pd, macroLibraries);

		macroLibraries.put("isReadOnlyAppAuth",AMCAPIManager.isJustReadonlyAppAuth(pd.getAppId(), getContext().getUID()));
		
		
		// Every macro the template reads must be in the map by now, since this merge produces the
		// final page.
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.dw.design.global.properties.htm", macroLibraries);
	}
	
	/**
	 * 节点打开方式
	 * @param openType 当前选中的打开方式
	 */
	private String getTtaskOpenTypeList(String openType) {		
		// The first option carries an empty value and is never marked selected, so it is the one
		// shown when openType is anything other than "_blank".
		StringBuilder option =new StringBuilder();
		   option.append("<option value='' ").append(">").append(I18nRes.findValue("_bpm.platform", "默认使用工作台工作箱的配置)")).append("</option>");
		   option.append("<option value='_blank' ").append("_blank".equals(openType)?"selected":"").append(">").append(I18nRes.findValue("_bpm.platform", "新窗口打开浏览器标签页")).append("</option>");		
		return option.toString();	
	}
	

	/**
	 * 保存流程属性面板
	 */
	public String saveProcessProperties(String processDefId, String targetParamJson, String sourceJson) {
		// Saving follows a fixed order: load the current process JSON from the template, parse
		// both client payloads, copy the edited values into the source and into processProperties,
		// set the title and name, then write the file.
		BpmnTemplate bpmnTemplate = new BpmnTemplate(getContext());
		String flag = "1";
		JSONObject target=new JSONObject();
		JSONObject source=new JSONObject();
		JSONObject process=new JSONObject();
		try {
			ProcessDefinition processDefModel = ProcessDefCache.getInstance().getModel(processDefId);
			// Returns the definition's current template JSON, whose processProperties object is
			// overwritten below.
			String processJsonStr = bpmnTemplate.updateSingleUserTaskJsonToProcessTmp(appId, processDefId, "", "", false, -1, "", "", "");
			target = JSONObject.parseObject(targetParamJson);
			source = JSONObject.parseObject(sourceJson);
			process = JSONObject.parseObject(processJsonStr);
			JSONObject processProperties=process.getJSONObject("processProperties");
			// source is updated too, so the response echoes the edited values back to the client.
			if((target!=null)&&(source!=null))
				this.putPropertiesJson(target, source);
			// The process title and name are set from target's processName, so the saved title
			// follows the edited name.
			if((target!=null)&&(processProperties!=null)){
				this.putPropertiesJson(target, processProperties);
				process.put("title", DataWindowUtil.jsonNullDef(target, "processName"));	
				process.put("processName", DataWindowUtil.jsonNullDef(target, "processName"));	
			}
			// processDefModel must be cached, because its app id decides where the file is saved.
			// The returned flag replaces the initial "1".
			flag=bpmnTemplate.saveBpmnToFile(processDefModel.getAppId(), process.toString(), processDefId, flag);
		} catch (IOException e) {
			// A failed template read or save reports "-1" to the client, along with whatever
			// source held at that point.
			flag="-1";
			e.printStackTrace();
		}
		// The response always carries the flag and the source JSON, whether or not saving
		// succeeded.
		ResponseObject ro = ResponseObject.newOkResponse().put("flag", flag).put("source", source.toString());
		return ro.toString();
	}

	/**
	 * Copies the editable process fields from target into processProperties, overwriting existing
	 * values. Boolean fields fall back to false when missing in target. Listeners and variables
	 * are copied as JSON arrays, unlike the string form written by setJSONFormProcessDefCache.
	 */
	private void putPropertiesJson (JSONObject target, JSONObject processProperties) {
		processProperties.put("processName", DataWindowUtil.jsonNullDef(target, "processName"));
		processProperties.put("categoryName", DataWindowUtil.jsonNullDef(target, "categoryName"));
		processProperties.put("processGroupName", DataWindowUtil.jsonNullDef(target, "processGroupName"));
		processProperties.put("isDraftRemove", DataWindowUtil.jsonNullDef(target, "isDraftRemove",false));
		processProperties.put("isWorklistPopMini", DataWindowUtil.jsonNullDef(target, "isWorklistPopMini",false));
		processProperties.put("isSecurityLayer", DataWindowUtil.jsonNullDef(target, "isSecurityLayer",false));
		processProperties.put("accessSecurityType", DataWindowUtil.jsonNullDef(target, "accessSecurityType"));
		processProperties.put("extendProperty", DataWindowUtil.jsonNullDef(target, "extendProperty",false));
		processProperties.put("processType", DataWindowUtil.jsonNullDef(target, "processType"));
		processProperties.put("processAdministrator", DataWindowUtil.jsonNullDef(target, "processAdministrator"));
		processProperties.put("isMobileStart", DataWindowUtil.jsonNullDef(target, "isMobileStart",false));
		processProperties.put("isQuickStart", DataWindowUtil.jsonNullDef(target, "isQuickStart",false));
		processProperties.put("defaultInstanceTitle", DataWindowUtil.jsonNullDef(target, "defaultInstanceTitle"));
		processProperties.put("executionListeners", target.getJSONArray("executionListeners"));
		processProperties.put("processVars", target.getJSONArray("processVars"));
		processProperties.put("taskOpenType", DataWindowUtil.jsonNullDef(target, "taskOpenType"));
	}
	
	
	/**
	 * 获取执行监听器事件（事件管理列表）
	 */
	public void getEvent(ProcessDefinition model, Map<String, Object> macroLibraries) {
		// The new ListenerModel only supplies the event used to pre-select an option, so no option
		// is selected unless that default event matches a listener type.
		ListenerModel listenerModel = new ListenerModel();
		StringBuffer rtTypeHtml = new StringBuffer();
		List<String> listenerTypes = ProcessListenerNames.getListenerTypes();
		List<String> listenerNames = ProcessListenerNames.getListenerNames();
		List<String> dwEventList = new ArrayList<String>();
		dwEventList.add("PROCESS_BEFORE_CREATE");
		dwEventList.add("PROCESS_AFTER_CREATE");
		dwEventList.add("PROCESS_BEFORE_DELETE");
		dwEventList.add("PROCESS_AFTER_DELETE");
		dwEventList.add("PROCESS_FORM_BEFORE_LOAD");
		dwEventList.add("PROCESS_FORM_AFTER_LOAD");
		dwEventList.add("PROCESS_FORM_GRID_FILTER");
		int size = 0;
		// For engine type 1, only the events in dwEventList are offered. Numbering counts only the
		// options that are kept and is zero-padded below 10: 1 shows as "01", 10 as "10". The
		// label uses listenerNames at the original index i, so names stay aligned with their types
		// even when some types are skipped.
		for (int i = 0; i < listenerTypes.size(); i++) {
			String ltg = listenerTypes.get(i);
			if (model != null) {
				if (model.getEngineType() == 1) {
					if (!dwEventList.contains(ltg)) {
						continue;
					}	
				}
			}
			size += 1;
			rtTypeHtml.append("<option value='").append(ltg).append("' ").append(listenerModel.getEvent().equals(ltg) ? "selected" : "").append(">").append(size >= 10 ? size : "0" + size).append(".").append(ltg + "  " + listenerNames.get(i).replace(I18nRes.findValue("_bpm.platform", "流程"), I18nRes.findValue("_bpm.platform", "实例"))).append("</option>");
		}
		
		StringBuffer classInfo = new StringBuffer();
		if (model != null) {
			// Each listener is checked against the app context of the definition's app, and the
			// resulting HTML rows are concatenated in map iteration order.
			Map<String, ListenerModel> rtList = model.getExecutionListeners();
			for (String key : rtList.keySet()) {
				ListenerModel currentListenerModel = rtList.get(key);
				AppContext app = SDK.getAppAPI().getAppContext(model.getAppId());
				classInfo.append(validateListenerClass(app, currentListenerModel));
			}
		}
		macroLibraries.put("classInfo", classInfo.toString());
		macroLibraries.put("rtType", rtTypeHtml.toString());
	}
/**
 *  数据任务事件校验并验证
 */
	public String validateListenerClass(AppContext app, ListenerModel currentListenerModel) {
		// Builds one table row showing the listener's event and class with a remove button. The
		// event decides which handler loads the class and which interface the loaded bean must
		// implement. A match adds provider, version and description through getInfo; a mismatch
		// adds an error naming the expected interface. Events outside all three lists get only the
		// header row.
		String alertImage = "<i class='awsui-iconfont eventErrIconfontCls'>&#59197;</i>";
		String _removeButton ="<div class=\"awsui-iconfont delButton\"   onclick='removeRTClass(this);return false;'>&#58918;</div>";
		StringBuilder classInfo = new StringBuilder("<tr><td>");
		classInfo.append("<div class='eventItem'><div class='processEventNameCls'><font name='rtType'><b>" + escapeHtml(currentListenerModel.getEvent()) + "</b></font><font color='#5092e3' style='font-size:14px;' name='clazz'>" + escapeHtml(currentListenerModel.getClazz()) + "</font>" + _removeButton + "</div>");
		try {
			List<String> interrupEvents=new ArrayList<String>();
			List<String> valueEvents=new ArrayList<String>();
			List<String> executeEvents=new ArrayList<String>();
				interrupEvents.add("PROCESS_BEFORE_CREATE");
				interrupEvents.add("PROCESS_BEFORE_COMPLETE");
				interrupEvents.add("PROCESS_BEFORE_TERMINATE");
				interrupEvents.add("PROCESS_BEFORE_CANCEL");
				interrupEvents.add("PROCESS_BEFORE_DELETE");
				valueEvents.add("PROCESS_ACTIVITY_ADHOC_BRANCH");
				valueEvents.add("PROCESS_FORM_GRID_FILTER");
				executeEvents.add("PROCESS_AFTER_CREATE");
				executeEvents.add("PROCESS_START");
				executeEvents.add("PROCESS_SUSPEND");
				executeEvents.add("PROCESS_RESUME");
				executeEvents.add("PROCESS_AFTER_COMPLETE");
				executeEvents.add("PROCESS_AFTER_TERMINATE");
				executeEvents.add("PROCESS_AFTER_CANCEL");
				executeEvents.add("PROCESS_AFTER_DELETE");
				executeEvents.add("PROCESS_FORM_BEFORE_LOAD");
				executeEvents.add("PROCESS_FORM_AFTER_LOAD");

			// The event lists are checked in order, interrupt, then execute, then value, so an
			// event appears in the first list that contains it.
			if(interrupEvents.contains(currentListenerModel.getEvent()))
			{
				Object o = InterruptHandler.create(currentListenerModel.getEvent()).getBeans(currentListenerModel.getClazz(), app);
				if (o instanceof InterruptListenerInterface) {
					BizBeanInterface listener = (BizBeanInterface) o;
					getInfo(classInfo,listener);
				} else {
					classInfo.append(alertImage).append(I18nRes.findValue("_bpm.platform", "接口实现错误")+"，"+I18nRes.findValue("_bpm.platform", "正确的接口是")+"：" + InterruptListenerInterface.class.getName() + "<br/>");
				}
			}
			else if(executeEvents.contains(currentListenerModel.getEvent()))
			{
				Object o = ExecuteHandler.create(currentListenerModel.getEvent()).getBeans(currentListenerModel.getClazz(), app);
				if (o instanceof ExecuteListenerInterface) {
					BizBeanInterface listener = (BizBeanInterface) o;
					getInfo(classInfo,listener);
				} else {
					classInfo.append(alertImage).append(I18nRes.findValue("_bpm.platform", "接口实现错误正确的接口是")+"：" + ExecuteListenerInterface.class.getName() + "<br/>");
				}
			}
			else if(valueEvents.contains(currentListenerModel.getEvent()))
			{
				Object o = ValueHandler.create(currentListenerModel.getEvent()).getBeans(currentListenerModel.getClazz(), app);
				if (o instanceof ValueListenerInterface) {
					BizBeanInterface listener = (BizBeanInterface) o;
					getInfo(classInfo,listener);
				} else {
					classInfo.append(alertImage).append(I18nRes.findValue("_bpm.platform", "接口实现错误正确的接口是")+"：" + ValueListenerInterface.class.getName() + "<br/>");
				}
			}			
		} catch (AWSClassLoaderException ae) {
			// Both class-loading failures and any other exception are written into the row with an
			// alert icon, and their traces go to standard error, so a single bad listener does not
			// stop the rest of the page.
			classInfo.append(alertImage).append(ae.getMessage());
			ae.printStackTrace(System.err);
		} catch (Exception e) {
			classInfo.append(alertImage).append(I18nRes.findValue("_bpm.platform", "构造测试出错") + "!" + e.getMessage() + "<br/>");
			e.printStackTrace(System.err);
		}
		classInfo.append("<br/></td></tr>");
		return classInfo.toString();
	}
	
	
	/**
	 * Escapes the five HTML-special characters so text can be placed inside element content or
	 * inside attributes quoted with either quote character. For example, a<b & "c" becomes a&lt;b
	 * &amp; &quot;c&quot;. A null input returns null.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Appends the provider and version on one line and the description on another. Any value that
	 * is null is shown as "无".
	 */
	private void getInfo(StringBuilder classInfo,BizBeanInterface listener) {
		String providerStr = I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "开发商")) + ":&nbsp;" + (listener.getProvider() == null ? "无" : listener.getProvider());
		String versionStr = I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "版本")) + ":&nbsp;" + (listener.getVersion() == null ? "无" : listener.getVersion());
		String _provider_div = "<div class='eventInfoFontCls'>" + providerStr +"&nbsp;&nbsp;|&nbsp;&nbsp;"+versionStr + "</div>";
		classInfo.append(_provider_div);
		String descriptionStr = I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "说明")) + ":&nbsp;" + (listener.getDescription() == null ? "无" : listener.getDescription());
		String description = "<div class='eventDescCls'>" + descriptionStr + "</div>";
		classInfo . append(description).append("<br>");
	}


}
