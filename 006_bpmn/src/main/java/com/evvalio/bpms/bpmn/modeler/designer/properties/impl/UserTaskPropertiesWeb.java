/*
 * Renders the process designer's property panel for one human-task node and answers the panel's
 * follow-up requests. getPropertiesPage reads the task model and turns each setting into option
 * lists, flags or JSON strings in one macro map. Helpers such as getParticipantsForm, getButton,
 * getMonitorings and getNotifyPolicys add their own keys to that map, then the tab sub-templates
 * and the page template are merged. The other public methods take JSON posted by the panel for
 * approval menus, monitoring rules, role ranges and buttons, and return rebuilt HTML together with
 * JSON. Because every helper writes into the same map, a key written later replaces an earlier
 * one.
 */
package com.evvalio.bpms.bpmn.modeler.designer.properties.impl;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.GatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.HumanPerformerModel;
import com.evvalio.bpms.bpmn.engine.model.def.InclusiveGatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.MonitoringModel;
import com.evvalio.bpms.bpmn.engine.model.def.ParallelGatewayModel;
import com.evvalio.bpms.bpmn.engine.model.def.PotentialOwnerModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.SequenceFlowModel;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.ButtonModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.CommentModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.FormSetModel;
import com.evvalio.bpms.bpmn.modeler.designer.properties.base.BasePropertiesWeb;
import com.evvalio.bpms.bpmn.modeler.io.ProcessDefPropertiesUtil;
import com.evvalio.bpms.bpmn.modeler.util.Base64Util;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.VCompanyCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.VUnitModel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nMetadataUtil;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import com.evvalio.bpms.bpmn.engine.model.def.NotifyPolicyModel;
import com.evvalio.bpms.commons.portal.notification.SystemNotificationUtil;
import com.evvalio.bpms.util.Html;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bpmn.constant.values.ActivityListenerNames;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.cache.util.UserTaskDefUtil;
import com.evvalio.bpms.bpmn.engine.model.def.ext.ListenerModel;
import java.util.Collections;
import org.apache.commons.lang.StringUtils;
import com.evvalio.apps.resource.plugin.profile.HumanPerformerGroup;
import com.evvalio.apps.resource.plugin.profile.HumanPerformerPluginProfile;
import com.evvalio.bpms.bpmn.engine.cache.util.UserTaskPropertiesActorUtil;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.performer.HumanPerformerManager;
import com.evvalio.bpms.commons.performer.impl.department.ClaimDepartment;
import com.evvalio.bpms.commons.performer.impl.role.ClaimRole;
import com.evvalio.bpms.commons.performer.impl.team.ClaimTeam;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.TeamCache;
import com.evvalio.bpms.org.cache.VDeptCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.TeamModel;
import com.evvalio.bpms.org.model.VDeptModel;
import com.evvalio.bpms.server.AWSServerEngineConfiguration;
import com.evvalio.bpms.ui.dict.address.FormUIComponentAddressImpl;
import com.evvalio.bpms.util.Base64;
import java.io.UnsupportedEncodingException;
import java.util.Set;
import com.evvalio.bpms.bpmn.engine.listener.ValueListener;
import com.evvalio.bpms.commons.security.ac.model.ExtButtonACCM;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.FormImpExpModel;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import java.util.LinkedHashMap;

/**
 * 人工任务节点属性
 */
public class UserTaskPropertiesWeb extends BasePropertiesWeb
{
	/**
	 * The UserContext goes to the base class. getContext() is read from there later for the
	 * session id, the language and the UID.
	 */
	public UserTaskPropertiesWeb(UserContext me)
	{
		super(me);
	}

	/**
	 * Resolved once when the class loads, so the label is fixed in whatever language
	 * I18nRes.findValue returns at that moment. It is the fallback notify title in
	 * getNotifyHtmlList and the value of the taskTitle macro.
	 */
	public static final String TASK_CLOSE_NOTIFY_TEMPLETE_DEFAULT = I18nRes.findValue("_bpm.platform", "任务通知已办理完毕");
	/**
	 * Values and keys of the task's formToKMSOption JSON. getPropertiesPage writes the same keys
	 * as string literals when it builds the default object, so renaming a constant here does not
	 * change those writes.
	 */
	public static final String FORM_TO_KMS_OPTION_NONE = "none";
	/**
	 * getPropertiesPage checks whether this app is active, using the same text written as a
	 * literal. While it is active, each stored dimension id is resolved to a name through this
	 * app's GetDimension service.
	 */
	public static final String KMS_APP_ID = "com.evvalio.apps.kms";
	public static final String FORM_TO_KMS_OPTION_URL = "url";
	public static final String FORM_TO_KMS_OPTION_PDF = "pdf";
	public static final String FORM_TO_KMS_OPTION_ATTACHMENT = "attachment";
	public static final String FORM_TO_KMS_OPTION_DIMENSION = "dimensionIdJsonArray";
	public static final String FORM_TO_KMS_OPTION_OPTION = "option";
	public static final String FORM_TO_KMS_OPTION_CARDNAME = "cardName";
	public static final String FORM_TO_KMS_OPTION_CARD_CREATEUSER = "cardCreateUser";
	public static final String EXT_ATTR_TASK_COMPLETE_CUSTOM_INFO = "TASK_COMPLETE_CUSTOM_INFO";
	public static final String EXT_ATTR_COMPLEX_GATEWAY_CANCEL_REASON = "COMPLEX_GATEWAY_CANCEL_REASON";

	/**
	 * Parses the stored features text and serializes it again with fastjson. The output is compact
	 * JSON, and its key order and spacing may differ from the stored text.
	 */
	public static String getButFeatures(ButtonModel model)
	{
		JSONObject buttonFeatures = JSON.parseObject(model.getFeatures());
		return buttonFeatures.toString();
	}

	/**
	 * Escapes the five characters that are special in HTML text and attributes. The ampersand is
	 * replaced first so that the entities added afterwards are not escaped a second time. Example:
	 * a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;. A null input returns null, which string
	 * concatenation then prints as the text null.
	 */
	private static String escapeHtml(String text)
	{
		if (text == null)
		{
			return null;
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * Builds the whole property page in one pass. Values are read from the model, each is turned
	 * into HTML, JSON or a flag under a macro key, and the helpers add their own keys. The tab
	 * sub-templates are then merged with the map as it stands and embedded into the final page.
	 * Remote ASLP lookups (dimensions, comment categories, mail templates) run only while the
	 * owning app is active, and a failed reply simply leaves that part empty.
	 */
	@Override
	public String getPropertiesPage(String processDefId, String elementId, String extendParamJson)
	{
		ProcessDefinition pd = new ProcessDefinition();
		JSONObject ext = JSON.parseObject(extendParamJson);
		// pd is created empty and handed to getModel together with the parsed extend parameters.
		// Everything this method later reads from pd (id, version, app id, user tasks, gateways,
		// engine type) is whatever that call left there.
		UserTaskModel userTaskModel = (UserTaskModel) ProcessDefPropertiesUtil.getModel(pd, ext, elementId,
				getPropertyType());

		int opinionOption = userTaskModel.getOpinionOption(); // 审批意见栏 0 显示可填 1 显示必填 2 隐藏
		int commentPosition = userTaskModel.getCommentPosition(); // 审批意见栏 0表单内 1执行窗口内 2 工具栏
		String ccTaskButtonLabel = userTaskModel.getCcTaskButtonLabel(); // 传阅办理按钮名称
		String completeButtonLabel = userTaskModel.getCompleteButtonLabel(); // 办理按钮名称
		double completionCondition = userTaskModel.getCompletionCondition(); // 活动参与范围
		String defaultSequenceFlow = userTaskModel.getDefaultSequenceFlow(); // 选择分支线
		String delegateTaskButtonLabel = userTaskModel.getDelegateTaskButtonLabel(); // 委托办理按钮名称
		String dynamicBehaviorType = userTaskModel.getDynamicBehaviorType(); // 动态行为类型

		String emailNotifyTemplate = userTaskModel.getEmailNotifyTemplate(); // 邮件通知模板
		int emailNotifyType = userTaskModel.getEmailNotifyType(); // 邮件通知方式

		boolean isCommentsLib = userTaskModel.isCommentsLib();// 是否启动常用语库
		String commentsLibFilter = userTaskModel.getCommentsLibFilter();// 常用语库筛选条目
		String commentsCycleCoverRule = userTaskModel.getCommentsCycleCoverRule();// 循环节点意见处理规则
		// The style is stored Base64-encoded in the model and decoded here, so the template
		// receives plain text.
		String commentsStyle = Base64Util.base64Decoder(userTaskModel.getCommentsStyle());// 常用语样式

		boolean isKMSAppActive = SDK.getAppAPI().isActive("com.evvalio.apps.kms");
		String formToKMSOption = userTaskModel.getFormToKMSOption(); //表单数据推送至知识库
		JSONObject formToKMSOptionJO = null;
		// An empty stored option becomes a default object: no push option, no dimensions, an empty
		// card name and "@uid" as the card creator. The reads further down therefore find each of
		// these keys.
		if(UtilString.isEmpty(formToKMSOption)){
			formToKMSOptionJO = new JSONObject();
			formToKMSOptionJO.put("dimensionIdJsonArray", new JSONArray());
			formToKMSOptionJO.put("option", FORM_TO_KMS_OPTION_NONE);
			formToKMSOptionJO.put("cardName", "");
			formToKMSOptionJO.put("cardCreateUser", "@uid");
		}else{
			try{
				formToKMSOptionJO = JSON.parseObject(formToKMSOption);
			}catch(Exception e){
				// A stored value that is not valid JSON falls back to exactly the same defaults as
				// an empty one. One bad setting therefore becomes the none option instead of
				// breaking the page, and the stack trace is only printed.
				e.printStackTrace();
				formToKMSOptionJO = new JSONObject();
				formToKMSOptionJO.put("dimensionIdJsonArray", new JSONArray());
				formToKMSOptionJO.put("option", FORM_TO_KMS_OPTION_NONE);
				formToKMSOptionJO.put("cardName", "");
				formToKMSOptionJO.put("cardCreateUser", "@uid");
			}
		}
		String dimensionNames = "";
		// Each stored dimension id is looked up through the app's GetDimension service with the
		// caller's session id. The names from successful replies are joined with single spaces.
		// Example: ids [d1, d2] answering Sales and Legal give "Sales Legal". A failed reply adds
		// nothing, so the name list can be shorter than the id list.
		if(isKMSAppActive){
			JSONArray dimensionIdJA = formToKMSOptionJO.getJSONArray("dimensionIdJsonArray");
			for(int i = 0;i < dimensionIdJA.size();i++){
				String dimensionId = dimensionIdJA.getString(i);
				String getDimensionASLP = "aslp://"+KMS_APP_ID+"/GetDimension";
				Map<String,Object> params = new HashMap<String,Object>();
				params.put("sid", getContext().getSessionId());
				params.put("dimensionId", dimensionId);
				ResponseObject ro = SDK.getAppAPI().callASLP(SDK.getAppAPI().getAppContext("_bpm.platform"), getDimensionASLP, params);
				if(ro.isOk()){
					// The reply value is serialized and parsed again, which yields a JSONObject
					// whatever type the response object holds it as. A space follows each name and
					// is trimmed once after the loop.
					dimensionNames += JSON.parseObject(JSON.toJSONString(ro.get("dimension"))).getString("dimensionName") + " ";
				}
			}
			// Drops the single trailing separator left by the loop. With no successful lookup the
			// string stays empty.
			if(dimensionNames.toString().endsWith(" ")){
				dimensionNames = dimensionNames.substring(0,dimensionNames.length() - 1);
			}
		}
		
		String id = userTaskModel.getId(); // 标识
		int loopCardinality = userTaskModel.getLoopCardinality(); // 默认审批人数
		int no = userTaskModel.getNo(); // 节点序号

		int printFormMaxTimes = userTaskModel.getPrintFormMaxTimes(); // 可打印次数
		String printConfig = userTaskModel.getPrintConfig(); // 打印配置
		JSONObject routeTxt = userTaskModel.getRouteJSONObject(); // 自定义人员选择范围方案
		int timeDuration = userTaskModel.getTimeDuration(); // 过期天数(AMS日历对象)
		String timeDurationText = userTaskModel.getTimeDurationText(); // 过期天数(AMS日历对象天数拼字符串)
		String transferRestriction = userTaskModel.getTransferRestriction(); // 可转做范围
		int transferRestrictionType = userTaskModel.getTransferRestrictionType(); // 可转做范围类型

		String dwAppSchemaPolicy = userTaskModel.getDwAppSchemaPolicy(); // 文号应用

		int wariningTimeDuration = userTaskModel.getWariningTimeDuration(); // 超时预警(AMS日历对象
		String wariningTimeDurationText = userTaskModel.getWariningTimeDurationText(); // 超时预警(AMS日历对象天数拼字符串)

		boolean isBatchComplete = userTaskModel.isBatchComplete();// 允许不同人同时办理
		boolean isCCTask = userTaskModel.isCCTask(); // 允许传阅
		boolean isClaimTask = userTaskModel.isClaimTask(); // 允许认领
		boolean isDelegateTask = userTaskModel.isDelegateTask(); // 允许委托

		boolean isDynamicJump = userTaskModel.isDynamicJump();// 动态跳转
		boolean isDynamicTask = userTaskModel.isDynamicTask(); // 允许加签
		boolean isIgnoreTask = userTaskModel.isIgnoreTask(); // 可否忽略办理
		boolean isPrintForm = userTaskModel.isPrintForm(); // 是否打印
		int isSequential = userTaskModel.getSequential(); // 会签方式

		boolean isShareOpinion = userTaskModel.isShareOpinion(); // 共享意见
		boolean isShortMessageNotify = userTaskModel.isShortMessageNotify(); // 短信通知
		boolean isSupplyComment = userTaskModel.isSupplyComment(); // 可否补充意见
		boolean isSupplyUnusualTransfer = userTaskModel.isSupplyUnusualTransfer(); // 可否意外转交
		boolean isTraceOpinion = userTaskModel.isTraceOpinion(); // 跟踪查看意见

		String routeRef = userTaskModel.getRouteRef(); // 选择人员范围
		String dynamicJumpNums = userTaskModel.getDynamicJumpNums();// 可跳转的节点ID

		List<CommentModel> commentModels = userTaskModel.getCommentModels(); // 审批菜单
		List<MonitoringModel> monitorings = userTaskModel.getMonitorings();
		int auditMenusSize = commentModels.size(); // 审批菜单

		// Flags for the gateway selectors: only a node with two or more incoming flows may choose
		// an incoming gateway type, and only one with two or more outgoing flows may choose a
		// branch type. Further down, the false case becomes the raw attribute text
		// disabled=disabled.
		boolean isMultiSinkModel = true;
		boolean isMultiBranchModel = true;
		if (userTaskModel.getIncoming().size() <= 1)
		{
			isMultiSinkModel = false;
		}
		if (userTaskModel.getOutgoing().size() <= 1)
		{
			isMultiBranchModel = false;
		}

		String printMould = "";
		// printConfig stores JSON whose optionName is the title of the chosen print form. An empty
		// value is replaced by "{}", so the template receives parsable JSON in that case too.
		if (!UtilString.isEmpty(printConfig))
		{
			JSONObject printConfigJson = JSON.parseObject(printConfig);
			printMould = printConfigJson.getString("optionName");
		}
		else
		{
			printConfig = "{}";
		}
		// The print-form choices start with an unselected entry whose id is empty. Each form set
		// whose form is still in FormCache adds {id, name}, and a form set whose form is missing
		// is skipped. If no title matches optionName, printFormName keeps the unselected label.
		JSONArray printFormObj = new JSONArray();
		JSONObject noPrintForm = new JSONObject();
		String printFormName = I18nRes.findValue("_bpm.platform", "不指定");
		noPrintForm.put("id", "");
		noPrintForm.put("name", I18nRes.findValue("_bpm.platform", "不指定"));
		printFormObj.add(noPrintForm);
		List<FormSetModel> formSetModelList = userTaskModel.getFormSets();
		if (formSetModelList != null && formSetModelList.size() > 0)
		{
			for (FormSetModel formSetModel : formSetModelList)
			{
				String formId = formSetModel.getFormId();
				FormModel model = FormCache.getInstance().get(formId);
				if (model != null)
				{
					JSONObject printOption = new JSONObject();
					String formName = model.getTitle();
					printOption.put("id", formId);
					printOption.put("name", I18nRes.findValue("_bpm.platform", formName));
					// Matching uses the untranslated title, the same text that optionName stores.
					// The matched entry is flagged active and its translated title becomes
					// printFormName.
					if (formName.equals(printMould))
					{
						printOption.put("active", true);
						printFormName = I18nRes.findValue("_bpm.platform", formName);
					}
					printFormObj.add(printOption);
				}
			}
		}

		StringBuilder AuditMenuPosition = new StringBuilder();
		// Options for where the opinion box sits. The stored commentPosition (0, 1 or 2) gets the
		// selected attribute. Any other stored value leaves all three unselected, and a browser
		// then shows the first option.
		AuditMenuPosition.append("<option value='0' " + (commentPosition == 0 ? "selected" : "") + ">" + I18nRes.findValue("_bpm.platform", "表单内") + "</option>\n");
		AuditMenuPosition.append("<option value='1' " + (commentPosition == 1 ? "selected" : "") + ">" + I18nRes.findValue("_bpm.platform", "执行窗口") + "</option>\n");
		
		AuditMenuPosition.append("<option value='2' " + (commentPosition == 2 ? "selected" : "") + ">" + I18nRes.findValue("_bpm.platform", "工具栏") + "</option>\n");

		StringBuilder AuditMenuOpinion = new StringBuilder();
		// Opinion modes are listed in the order 0, 1, 4, 5, 6, 2, with hidden (2) last. No option
		// carries value 3, so a stored 3 selects nothing and the first option is displayed.
		AuditMenuOpinion
				.append("<option value='0' " + (opinionOption == 0 ? "selected" : "") + ">" + I18nRes.findValue("_bpm.platform", "留言可填") + "</option>\n");
		AuditMenuOpinion
				.append("<option value='1' " + (opinionOption == 1 ? "selected" : "") + ">" + I18nRes.findValue("_bpm.platform", "留言必填") + "</option>\n");
		AuditMenuOpinion
				.append("<option value='4' " + (opinionOption == 4 ? "selected" : "") + ">" + I18nRes.findValue("_bpm.platform", "留言和附件可填") + "</option>\n");
		AuditMenuOpinion
				.append("<option value='5' " + (opinionOption == 5 ? "selected" : "") + ">" + I18nRes.findValue("_bpm.platform", "留言和附件必填") + "</option>\n");
		AuditMenuOpinion
				.append("<option value='6' " + (opinionOption == 6 ? "selected" : "") + ">" + I18nRes.findValue("_bpm.platform", "留言必填附件可填") + "</option>\n");
		AuditMenuOpinion.append("<option value='2' " + (opinionOption == 2 ? "selected" : "") + ">" + I18nRes.findValue("_bpm.platform", "隐藏") + "</option>\n");

		String emailAlertType = "";
		// Email notify select: stored 0 selects value 0, stored 1 and stored 2 both select value
		// 2, and any other number selects value 3. The select offers no value 1, so a stored 1 is
		// displayed under value 2.
		if (emailNotifyType == 0)
		{
			emailAlertType = "<option value='0' selected>" + I18nRes.findValue("_bpm.platform", "不提供") + "</option>" + "<option value='2'>"
					+ I18nRes.findValue("_bpm.platform", "提供") + "</option>" + "<option value='3'>"
					+ I18nRes.findValue("_bpm.platform", "提供需验证口令") + "</option>";
		}
		else if (emailNotifyType == 1)
		{
			emailAlertType = "<option value='0'>" + I18nRes.findValue("_bpm.platform", "不提供") + "</option>" + " <option value='2' selected>"
					+ I18nRes.findValue("_bpm.platform", "提供") + "</option>" + "<option value='3'>"
					+ I18nRes.findValue("_bpm.platform", "提供需验证口令") + "</option>";
		}
		else if (emailNotifyType == 2)
		{
			emailAlertType = "<option value='0'>" + I18nRes.findValue("_bpm.platform", "不提供") + "</option>" + " <option value='2' selected>"
					+ I18nRes.findValue("_bpm.platform", "提供") + "</option>" + "<option value='3'>"
					+ I18nRes.findValue("_bpm.platform", "提供需验证口令") + "</option>";
		}
		else
		{
			emailAlertType = "<option value='0'>" + I18nRes.findValue("_bpm.platform", "不提供") + "</option>" + " <option value='2' >"
					+ I18nRes.findValue("_bpm.platform", "提供") + "</option>" + "<option value='3' selected>"
					+ I18nRes.findValue("_bpm.platform", "提供需验证口令") + "</option>";
		}
		
		// The comments add-on supplies the category names. While it is active, the library
		// checkbox is offered, the names are written into a JavaScript array literal, and a stored
		// filter is reduced to the names that still exist. Example: filter A,B,X with categories
		// A, B, C yields the data ["A","B","C"] and the filter A,B.
		boolean isCommentsAppActive = SDK.getAppAPI().isActive("com.evvalio.apps.addons.comments");
		String commentsLibFilterData = "[";
		boolean isCommentsLibCkbox = false;
		if(isCommentsAppActive){
			isCommentsLibCkbox = true;
			final String queryCommentsCategoryAslp = "aslp://com.evvalio.apps.addons.comments/queryCommentsCategory";
			ResponseObject responseObject = SDK.getAppAPI().callASLP(SDK.getAppAPI().getAppContext("_bpm.platform"), queryCommentsCategoryAslp, new HashMap<String,Object>());
			if(responseObject.isOk()){
				// The reply data is parsed as a JSON array. If parsing gives null, both the data
				// literal and the stored filter stay as they were.
				JSONArray commentsLibJA = JSON.parseArray(responseObject.toDataString());
				if(commentsLibJA != null){
					String[] commentsLibFilterArr = null;
					List<String> commentsLibFilterArrCopy = null;
					// The stored filter is a comma-separated list of category names.
					// commentsLibFilterArr stays null when no filter is stored, and both loops
					// below use that null to skip the filter work.
					if(!UtilString.isEmpty(commentsLibFilter)){
						commentsLibFilterArr = commentsLibFilter.split(",");
						commentsLibFilterArrCopy = new ArrayList<String>();
					}
					List<String> commentsLibFilterAllList = new ArrayList<String>();
					for(Object tmpObj : commentsLibJA){
						JSONObject commentsLibJO = JSON.parseObject(JSON.toJSONString(tmpObj));
						commentsLibFilterData += "\""+commentsLibJO.getString("NAME")+"\",";
						if(commentsLibFilterArr != null){
							commentsLibFilterAllList.add(commentsLibJO.getString("NAME"));
						}
					}
					if(commentsLibFilterArr != null){
						for(int i = 0;i < commentsLibFilterArr.length;i++){
							if(commentsLibFilterAllList.contains(commentsLibFilterArr[i])){
								commentsLibFilterArrCopy.add(commentsLibFilterArr[i]);
							}
						}
						// Rejoins the surviving names in their stored order. If none survive, the
						// filter becomes the empty join result.
						commentsLibFilter = UtilString.join(commentsLibFilterArrCopy, ",");
					}
				}
			}
		}
		// Every name was followed by a comma, so the last character is dropped once any comma
		// exists. An inactive app or an empty reply leaves just "[" and yields "[]". Example:
		// names A and B give ["A","B",], which becomes ["A","B"].
		if(commentsLibFilterData.indexOf(",")>0){
			commentsLibFilterData = commentsLibFilterData.substring(0,commentsLibFilterData.length()-1);
		}
		commentsLibFilterData = commentsLibFilterData + "]";
		// 显示邮件通知模板
		StringBuilder receiveMailTemplateHtml = new StringBuilder();
		StringBuilder receiveMailTemplateShow = new StringBuilder();
		// The received-mail template row is visible only for notify types 2 and 3; every other
		// type emits display:none.
		if ((userTaskModel.getEmailNotifyType() == 2) || (userTaskModel.getEmailNotifyType() == 3))
		{
			receiveMailTemplateShow.append("display:\"\";");
		}
		else
		{
			receiveMailTemplateShow.append("display:none;");
		}
		receiveMailTemplateHtml.append("<option value='' templateContent=''>"
				+ I18nRes.findValue("_bpm.platform", "无需邮件通知") + "</option>");
		// While the mail add-on is active, its templates of type taskReceivedNotification become
		// options after a fixed no-mail entry. An option is selected when its id equals the stored
		// template id, and a blank stored id selects none of them.
		if (SDK.getAppAPI().isActive("com.evvalio.apps.addons.mail"))
		{
			final String queryMailTemplateAslp = "aslp://com.evvalio.apps.addons.mail/queryTemplatesByType";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("type", "taskReceivedNotification");
			ResponseObject responseObject = SDK.getAppAPI().callASLP(SDK.getAppAPI().getAppContext("_bpm.platform"),
					queryMailTemplateAslp, params);
			if (responseObject.isOk())
			{
				String mailTemplatesStr = responseObject.toDataString();
				// The data string may arrive wrapped in one pair of double quotes, and these outer
				// quotes are stripped before parsing. Both checks must pass, so a string that only
				// starts with a quote is parsed unchanged.
				if(mailTemplatesStr.startsWith("\"")){
					if(mailTemplatesStr.endsWith("\"")){
						mailTemplatesStr = mailTemplatesStr.substring(1,mailTemplatesStr.length()-1);
					}
				}
				JSONArray mailTemplateJA = JSON.parseArray(mailTemplatesStr);
				for (int i = 0; i < mailTemplateJA.size(); i++)
				{
					JSONObject mailTemplateJO = mailTemplateJA.getJSONObject(i);
					String selected = "";
					if (userTaskModel.getEmailNotifyTemplate() != null && userTaskModel.getEmailNotifyTemplate().trim().length() != 0)
					{
						selected = mailTemplateJO.getString("id").equals(userTaskModel.getEmailNotifyTemplate()) ? "selected" : "";
					}
					// The template body goes into a templateContent attribute through
					// JavascriptEscape. The id and name are HTML-escaped for the value and the
					// label.
					receiveMailTemplateHtml.append("<option templateContent='" + JavascriptEscape.escape(mailTemplateJO.getString("email_content")) + "' " + selected + " value='"
							+ escapeHtml(mailTemplateJO.getString("id")) + "' >" + escapeHtml(mailTemplateJO.getString("name")) + "</option>");
				}
			}
		}

		JSONArray dynamicJumpIUserTaskIdsData = new JSONArray();// 动态跳转可跳转的节点ID
		JSONArray ignoreDataUserTaskIds = new JSONArray();// 按排除人工任务类型组装排除掉不能忽略办理的人工任务
		// Tasks whose participant route class is one of these dynamic or claim routes are left out
		// of the list offered for ignore handling. Every user task still appears in the
		// dynamic-jump list.
		List<String> excludeRoute = Arrays.asList(new String[] { "com.evvalio.bpms.commons.performer.impl.user.DynamicUsers",
				"com.evvalio.bpms.commons.performer.impl.role.ClaimRole", "com.evvalio.bpms.commons.performer.impl.department.ClaimDepartment",
				"com.evvalio.bpms.commons.performer.impl.team.ClaimTeam" });// 不可忽略办理任务类型

		List<UserTaskModel> userTasks = pd.getUserTaskList();
		StringBuilder hiddenInput = new StringBuilder();
		JSONArray oneJSONArray = new JSONArray();
		JSONArray notifyApis = new JSONArray();
		String selectArrayStr = "";
		// Each user task of the definition, including the current one, becomes an {id, name}
		// entry. The same JSONObject is added to both arrays, so the active flag set on a
		// dynamic-jump match is also visible in the ignore list.
		for (int i = 0, size = userTasks.size(); i < size; i++)
		{
			UserTaskModel model = userTasks.get(i);
			JSONObject json = new JSONObject();
			json.put("id", model.getId());
			json.put("name", model.getName());
			dynamicJumpIUserTaskIdsData.add(json);

			// A task counts as selected when its id occurs anywhere inside the stored
			// comma-separated dynamicJumpNums string. Its id is then collected for the
			// dynamicJumpVal macro.
			if (dynamicJumpNums.indexOf(model.getId()) > -1)
			{
				selectArrayStr += model.getId() + ",";
				json.put("active", true);

			}

			if (!excludeRoute.contains(model.getRouteClazzName()))
			{
				ignoreDataUserTaskIds.add(json);
			}
		}

		// Removes the trailing comma: t1,t2, becomes t1,t2. With no match the string stays empty.
		if (selectArrayStr.indexOf(",") > -1)
		{
			selectArrayStr = selectArrayStr.substring(0, selectArrayStr.lastIndexOf(","));
		}

		String durationDays = "0";
		String durationHours = "0";
		String durationMinutes = "0";
		String durationSeconds = "0";
		String durationMilliseconds = "0";
		// 过期时间拆分回显
		List<String> durationList = new UtilString(timeDurationText).split(",");
		// The overdue text is a comma list of number-plus-unit parts, and each unit word is cut
		// off by its length (Days 4, Hours 5, Minutes 7, Seconds 7, Milliseconds 12). Example:
		// 1Days,2Hours,30Minutes gives days 1, hours 2 and minutes 30, while seconds and
		// milliseconds keep "0". Capitalised Seconds does not occur inside Milliseconds, so those
		// two units never match the same part.
		for (int i = 0; i < durationList.size(); i++)
		{
			String durationPart = durationList.get(i);
			if (durationPart.lastIndexOf("Days") > -1)
			{
				durationDays = durationPart.substring(0, durationPart.length() - 4);
			}
			if (durationPart.lastIndexOf("Hours") > -1)
			{
				durationHours = durationPart.substring(0, durationPart.length() - 5);
			}
			if (durationPart.lastIndexOf("Minutes") > -1)
			{
				durationMinutes = durationPart.substring(0, durationPart.length() - 7);
			}
			if (durationPart.lastIndexOf("Seconds") > -1)
			{
				durationSeconds = durationPart.substring(0, durationPart.length() - 7);
			}
			if (durationPart.lastIndexOf("Milliseconds") > -1)
			{
				durationMilliseconds = durationPart.substring(0, durationPart.length() - 12);
			}
		}

		String durationWarningDays = "0";
		String durationWarningHours = "0";
		String durationWarningMinutes = "0";
		String durationWarningSeconds = "0";
		String durationWarningMilliseconds = "0";
		// The warning text is split the same way into its own five fields. A part without a known
		// unit changes nothing, and a unit that is absent keeps "0".
		List<String> durationWarningList = new UtilString(wariningTimeDurationText).split(",");
		for (int i = 0; i < durationWarningList.size(); i++)
		{
			String durationPart = durationWarningList.get(i);
			if (durationPart.lastIndexOf("Days") > -1)
			{
				durationWarningDays = durationPart.substring(0, durationPart.length() - 4);
			}
			if (durationPart.lastIndexOf("Hours") > -1)
			{
				durationWarningHours = durationPart.substring(0, durationPart.length() - 5);
			}
			if (durationPart.lastIndexOf("Minutes") > -1)
			{
				durationWarningMinutes = durationPart.substring(0, durationPart.length() - 7);
			}
			if (durationPart.lastIndexOf("Seconds") > -1)
			{
				durationWarningSeconds = durationPart.substring(0, durationPart.length() - 7);
			}
			if (durationPart.lastIndexOf("Milliseconds") > -1)
			{
				durationWarningMilliseconds = durationPart.substring(0, durationPart.length() - 12);
			}

		}

		// 获取可以触发的人工任务节点,可跳转任务
		StringBuilder targetDefIdList = new StringBuilder();

		// Options for every other user task of the definition; the current element is skipped, so
		// a node cannot target itself. Ids and names are HTML-escaped because they land inside
		// attributes and option text.
		for (UserTaskModel tmpUserTaskModel : pd.getUserTaskList())
		{
			if (tmpUserTaskModel.getId().equals(elementId))
			{
				continue;
			}
			targetDefIdList.append("<option value='").append(escapeHtml(tmpUserTaskModel.getId())).append("' ").append("").append('>')
					.append(escapeHtml(tmpUserTaskModel.getName())).append("</option>");
		}
		// 获取并行网关分支以及聚合节点
		StringBuilder parallelGatewayIdList = new StringBuilder();
		String sfId = "";
		String sfName = "";
		// The definition is also fetched from ProcessDefCache by id. When it is found, each
		// gateway flow is replaced by the cached flow with the same id, and flows the cache lacks
		// are skipped. When nothing is cached, the flows from pd are used as they are.
		ProcessDefinition processDef = ProcessDefCache.getInstance().getModel(pd.getId());
		for (GatewayModel gatewayModel : pd.getGateways().values())
		{
			// Only parallel and inclusive gateways are listed. The kind word for parallel or
			// inclusive goes into the label, and other gateway types never appear.
			if (gatewayModel instanceof ParallelGatewayModel || gatewayModel instanceof InclusiveGatewayModel)
			{
				String name = I18nRes.findValue("_bpm.platform", "并行");

				if (gatewayModel instanceof InclusiveGatewayModel)
				{
					name = I18nRes.findValue("_bpm.platform", "包容");
				}

				List<SequenceFlowModel> incoming = gatewayModel.getIncoming();
				List<SequenceFlowModel> outgoing = gatewayModel.getOutgoing();
				// With several outgoing flows, each flow becomes a branch option valued o:<source
				// id>:<flow id>. With several incoming flows, each becomes a merge option valued
				// i:<target id>:<flow id>. The source of an outgoing flow and the target of an
				// incoming one are the gateway itself, so both forms begin with the gateway's id.
				// Example: gateway g1 with flows f1 and f2 gives o:g1:f1 and o:g1:f2.
				if (outgoing.size() > 1)
				{ // 输出大于1才是并行节点
					for (SequenceFlowModel sequenceFlowModel : outgoing)
					{
						// A flow missing either end is skipped, because the option value needs
						// that end's id.
						if (sequenceFlowModel.getSource() == null || sequenceFlowModel.getTarget() == null)
						{
							continue;
						}
						if (processDef != null)
						{
							sequenceFlowModel = processDef.getSequenceFlows().get(sequenceFlowModel.getId());
						}
						if (sequenceFlowModel == null)
						{
							continue;
						}

						sfId = "o:" + sequenceFlowModel.getSource().getId() + ":" + sequenceFlowModel.getId();
						// The label falls back from the flow name to the flow id, and the name
						// linker is also replaced by the id. A named gateway adds the prefix
						// [name]. Example: gateway Review with an unnamed flow f3 gives [Review]
						// plus the parallel word, the branch word and ：f3.
						String sequenceFlowName = (UtilString.isNotEmpty(sequenceFlowModel.getName())) ? sequenceFlowModel.getName()
								: sequenceFlowModel.getId();
						if (sequenceFlowName.equals("linker"))
						{
							sequenceFlowName = sequenceFlowModel.getId();
						}

						sfName = (UtilString.isEmpty(gatewayModel.getName()) ? ""
								: "[" + gatewayModel.getName() + "]") + name
								+ I18nRes.findValue("_bpm.platform", "分支") + "："
								+ sequenceFlowName;
						parallelGatewayIdList.append("<option value='").append(escapeHtml(sfId)).append("' ").append('>')
								.append(escapeHtml(sfName)).append("</option>");
					}
				}
				if (incoming.size() > 1)
				{
					for (SequenceFlowModel sequenceFlowModel : incoming)
					{
						if (sequenceFlowModel.getSource() == null || sequenceFlowModel.getTarget() == null)
						{
							continue;
						}
						if (processDef != null)
						{
							sequenceFlowModel = processDef.getSequenceFlows().get(sequenceFlowModel.getId());
						}
						if (sequenceFlowModel == null)
						{
							continue;
						}
						// Merge options are built like branch options, with the merge word in the
						// label.
						sfId = "i:" + sequenceFlowModel.getTarget().getId() + ":" + sequenceFlowModel.getId();
						String sequenceFlowName = (UtilString.isNotEmpty(sequenceFlowModel.getName())) ? sequenceFlowModel.getName()
								: sequenceFlowModel.getId();
						if (sequenceFlowName.equals("linker"))
						{
							sequenceFlowName = sequenceFlowModel.getId();
						}

						sfName = (UtilString.isEmpty(gatewayModel.getName()) ? ""
								: "[" + gatewayModel.getName() + "]") + name
								+ I18nRes.findValue("_bpm.platform", "汇聚") + "："
								+ sequenceFlowName;
						parallelGatewayIdList.append("<option value='").append(escapeHtml(sfId)).append("' ").append('>')
								.append(escapeHtml(sfName)).append("</option>");
					}
				}

			}
		}

		// 审批菜单列表
		StringBuilder auditMenusListHtml = new StringBuilder();
		// getCommentHtml appends one row per approval menu and returns the next free index. Rows
		// are numbered from the 0 passed in, and the hidden input names rely on that numbering.
		int commentHtmlIndex = 0;
		commentHtmlIndex = getCommentHtml(processDefId, commentModels, auditMenusListHtml, commentHtmlIndex,
				userTaskModel.getId());

		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		// The node label is looked up as localized metadata under <version id>_<task id> in the
		// request language, with the model name as the fallback. nodeNameKeyID further down passes
		// the same key to the client.
		macroLibraries.put("userTaskName",
				I18nMetadataUtil.findValue(pd.getAppId(), "PROCESSNODE_NAME_",
						pd.getVersionId() + "_" + userTaskModel.getId(), getContext().getLanguage(),
						userTaskModel.getName()));
		// Passed as raw attribute text: empty when the node has several flows on that side,
		// disabled=disabled otherwise.
		macroLibraries.put("isMultiSinkModel", (isMultiSinkModel == true ? "" : "disabled=disabled"));
		macroLibraries.put("isMultiBranchModel", (isMultiBranchModel == true ? "" : "disabled=disabled"));

		macroLibraries.put("opinionOption", AuditMenuOpinion);
		macroLibraries.put("commentPosition", AuditMenuPosition);

		macroLibraries.put("commentPostionVal", commentPosition);
		macroLibraries.put("opinionOptionVal", opinionOption);

		macroLibraries.put("durationDays", durationDays);
		macroLibraries.put("durationHours", durationHours);
		macroLibraries.put("durationMinutes", durationMinutes);
		macroLibraries.put("durationSeconds", durationSeconds);
		macroLibraries.put("durationMilliseconds", durationMilliseconds);

		macroLibraries.put("durationWarningDays", durationWarningDays);
		macroLibraries.put("durationWarningHours", durationWarningHours);
		macroLibraries.put("durationWarningMinutes", durationWarningMinutes);
		macroLibraries.put("durationWarningSeconds", durationWarningSeconds);
		macroLibraries.put("durationWarningMilliseconds", durationWarningMilliseconds);

		macroLibraries.put("completeButtonLabel", completeButtonLabel);
		
		macroLibraries.put("completeButtonLabelI18N", "");
		
		// A hint with the translated text is shown only when the label is still the built-in
		// default and the portal translation differs from it. A custom label, or a default that
		// has no translation, gets an empty hint. The cc-task and delegate labels below follow the
		// same rule.
		String value = I18nRes.findValue("_bpm.portal", completeButtonLabel);
		if(completeButtonLabel.equals("办理") && !value.equals(completeButtonLabel)){
			
			macroLibraries.put("completeButtonLabelI18N", "<br/>" + I18nRes.findValue("_bpm.platform", "前端展示内容") + "：" + value);
		}
		
		value = I18nRes.findValue("_bpm.portal", ccTaskButtonLabel);
		
		macroLibraries.put("ccTaskButtonLabel", ccTaskButtonLabel);
		macroLibraries.put("ccTaskButtonLabelI18N", "");
		
		if("传阅".equals(ccTaskButtonLabel) && !value.equals(ccTaskButtonLabel)){
			
			macroLibraries.put("ccTaskButtonLabelI18N", "<br/>" + I18nRes.findValue("_bpm.platform", "前端展示内容") + "：" + value);
		}
		
		
		macroLibraries.put("completionCondition", completionCondition);
		macroLibraries.put("defaultSequenceFlow", defaultSequenceFlow);
		macroLibraries.put("delegateTaskButtonLabel", delegateTaskButtonLabel);
		
		macroLibraries.put("delegateTaskButtonLabelI18N", "");
		
		value = I18nRes.findValue("_bpm.portal", delegateTaskButtonLabel);
		
		
		if(delegateTaskButtonLabel.equals("委托办理") && !value.equals(delegateTaskButtonLabel)){
			
			macroLibraries.put("delegateTaskButtonLabelI18N", "<br/>" + I18nRes.findValue("_bpm.platform", "前端展示内容") + "：" + value);
		}
		
		macroLibraries.put("dynamicBehaviorType", dynamicBehaviorType);

		macroLibraries.put("emailNotifyTemplate", emailNotifyTemplate);
		macroLibraries.put("emailNotifyType", emailAlertType);
		
		macroLibraries.put("isKMSAppActive", isKMSAppActive);
		macroLibraries.put("formToKMSOptionDimensionNames", dimensionNames);
		// Dimension ids, creator, option and card name are read back from the normalised object.
		// The raw stored string is passed as well, under formToKMSOption.
		macroLibraries.put("formToKMSOptionDimensionIdJA", formToKMSOptionJO.getJSONArray("dimensionIdJsonArray"));
		macroLibraries.put("formToKMSOptionCardCreateUser", formToKMSOptionJO.getString("cardCreateUser"));
		macroLibraries.put("formToKMSOptionOption", formToKMSOptionJO.getString("option"));
		macroLibraries.put("formToKMSOptionCardName", formToKMSOptionJO.getString("cardName"));
		macroLibraries.put("formToKMSOption", formToKMSOption);
		
		macroLibraries.put("id", id);
		macroLibraries.put("loopCardinality", loopCardinality);
		macroLibraries.put("no", no);

		macroLibraries.put("printFormMaxTimes", printFormMaxTimes); // 可打印次数
		macroLibraries.put("printConfig", printConfig);
		macroLibraries.put("printFormName", printFormName); // 可打印表单名称
		macroLibraries.put("printFormObj", printFormObj); // 可打印表单Json

		macroLibraries.put("routeTxt", routeTxt);
		macroLibraries.put("timeDuration", timeDuration);

		macroLibraries.put("dynamicJumpIUserTaskIdsData", dynamicJumpIUserTaskIdsData.toString());
		macroLibraries.put("ignoreDataUserTaskIds", ignoreDataUserTaskIds.toString());
		macroLibraries.put("dynamicJumpNums", dynamicJumpNums);
		macroLibraries.put("dynamicJumpVal", selectArrayStr);
		macroLibraries.put("auditMenusSize", auditMenusSize); // 审批菜单个数

		macroLibraries.put("timeDurationText", timeDurationText);

		macroLibraries.put("transferRestriction", transferRestriction);
		macroLibraries.put("transferRestrictionType", transferRestrictionType);

		macroLibraries.put("dwAppSchemaPolicy", dwAppSchemaPolicy);

		// The sequential setting is passed twice, as multiInstanceLoopType here and as
		// isSequential further down, with the same value.
		macroLibraries.put("multiInstanceLoopType", isSequential);

		macroLibraries.put("wariningTimeDuration", wariningTimeDuration); // 超时预警
		macroLibraries.put("wariningTimeDurationText", wariningTimeDurationText);

		macroLibraries.put("hiddenInput", hiddenInput.toString());
		// Form sets are passed as JSON text; fastjson serializes them through their getters.
		macroLibraries.put("formSets", JSON.toJSONString(userTaskModel.getFormSets()));

		macroLibraries.put("isBatchComplete", isBatchComplete);
		macroLibraries.put("isCCTask", isCCTask);
		macroLibraries.put("isClaimTask", isClaimTask);
		macroLibraries.put("isDelegateTask", isDelegateTask);
		macroLibraries.put("isDynamicJump", isDynamicJump);
		macroLibraries.put("isDynamicTask", isDynamicTask);
		macroLibraries.put("addUser", (userTaskModel.isAddUser() ? "checked" : ""));
		macroLibraries.put("removeUser", (userTaskModel.isRemoveUser() ? "checked" : ""));
		// An empty operating authorization becomes "[]", so the page receives a JSON array in that
		// case too.
		macroLibraries.put("operatingAuthorization",
				(UtilString.isEmpty(userTaskModel.getOperatingAuthorization()) ? "[]"
						: userTaskModel.getOperatingAuthorization()));
		// The notify message template is stored Base64-encoded and is decoded here for editing.
		macroLibraries.put("notifyMessageTpl", Base64Util.base64Decoder(userTaskModel.getNotifyMessageTpl()));
		macroLibraries.put("notifyConfig", userTaskModel.getNotifyConfig());
		macroLibraries.put("addressConfig", userTaskModel.getAddressConfig());
		macroLibraries.put("isHiddenFormToolbar", "false");

		macroLibraries.put("isIgnoreTask", isIgnoreTask);
		macroLibraries.put("isPrintForm", isPrintForm);
		macroLibraries.put("isSequential", isSequential);

		macroLibraries.put("isShareOpinion", isShareOpinion);
		macroLibraries.put("isShortMessageNotify", isShortMessageNotify);
		macroLibraries.put("isSupplyComment", isSupplyComment);
		macroLibraries.put("isSupplyUnusualTransfer", isSupplyUnusualTransfer);
		macroLibraries.put("isTraceOpinion", isTraceOpinion);

		macroLibraries.put("WORKDAY", 24);
		macroLibraries.put("receiveMailTemplateHtml", receiveMailTemplateHtml);

		macroLibraries.put("routeRef", routeRef);
		macroLibraries.put("commentModels", JSON.toJSONString(commentModels));
		macroLibraries.put("monitorings", JSON.toJSONString(monitorings));

		HumanPerformerModel humanPerformerModel = userTaskModel.getHumanPerformer();
		PotentialOwnerModel potentialOwnerModel = userTaskModel.getPotentialOwnerModel();
		macroLibraries.put("humanPerformerId", humanPerformerModel.getId());
		macroLibraries.put("potentialOwnerId", potentialOwnerModel.getId());
		macroLibraries.put("humanPerformer", JSON.toJSON(humanPerformerModel));
		macroLibraries.put("potentialOwnerModel", JSON.toJSON(potentialOwnerModel));
		// Shows a localized shown or hidden label for the portal property potentialOwnerDisplay,
		// which counts as off when it is unset.
		macroLibraries.put("potentialOwnerDisplay",
				(SDK.getAppAPI().getPropertyBooleanValue("_bpm.portal", "potentialOwnerDisplay", false) == false)
						? I18nRes.findValue("_bpm.platform", "隐藏")
						: I18nRes.findValue("_bpm.platform", "显示"));

		macroLibraries.put("processDefId", pd.getId());
		macroLibraries.put("processDefVersionId", pd.getVersionId());

		macroLibraries.put("nodeNameKeyID", pd.getVersionId() + "_" + userTaskModel.getId());
		macroLibraries.put("elementId", userTaskModel.getId());
		macroLibraries.put("propertyType", getPropertyType());
		macroLibraries.put("processVersion", pd.getHistoryMaxVersion());
		macroLibraries.put("operateType", getOperateType());
		macroLibraries.put("sessionId", getContext().getSessionId());
		// The raw extend parameters are escaped with JavascriptEscape before they are placed on
		// the page.
		macroLibraries.put("extendParamJson", JavascriptEscape.escape(extendParamJson));
		macroLibraries.put("auditMenusListHtml", auditMenusListHtml); // 审批菜单
		macroLibraries.put("extendProperty", userTaskModel.getExtendProperty());
		macroLibraries.put("customUniqueId", userTaskModel.getCustomUniqueId());
		macroLibraries.put("actionTypeList", getCommentActionTypeList());
		macroLibraries.put("targetDefIdList", targetDefIdList);
		macroLibraries.put("parallelGatewayIdList", parallelGatewayIdList.toString());

		// Engine type 1, which getEvents treats as a BO process, hides the elements styled by type
		// and shows those styled by extendButtontype. Any other engine type does the opposite.
		macroLibraries.put("type", (pd.getEngineType() == 1 ? "display:none;" : ""));
		macroLibraries.put("extendButtontype", (pd.getEngineType() == 1 ? "" : "display:none;"));
		macroLibraries.put("incomingGatewayType", userTaskModel.getIncomingGatewayType());
		macroLibraries.put("branchGatewayType", userTaskModel.getBranchGatewayType());

		macroLibraries.put("incomingGatewayTypeList",
				ProcessDefPropertiesUtil.getIncomingGatewayTypeList(getContext(), userTaskModel.getIncomingGatewayType()));
		macroLibraries.put("branchGatewayTypeList",
				ProcessDefPropertiesUtil.getBranchGatewayTypeList(getContext(), userTaskModel.getBranchGatewayType()));
		
		macroLibraries.put("isCommentsLibCkbox", isCommentsLibCkbox);
		macroLibraries.put("commentsLibFilterData", commentsLibFilterData.toString());
		macroLibraries.put("isCommentsLib", isCommentsLib);
		macroLibraries.put("commentsLibFilter", commentsLibFilter);
		macroLibraries.put("commentsCycleCoverRule", commentsCycleCoverRule);
		macroLibraries.put("commentsStyle", commentsStyle);

		// The helpers write into the same map in this order. getButton sets id to "0", replacing
		// the node id stored above, and getMonitorings writes list and sid, with sid replaced
		// again right after. getEvents receives null, so it shows the listener of the
		// ACTIVITY_BEFORE_LEAVE event.
		getParticipantsForm(pd, userTaskModel, macroLibraries);
		getActiveApp(pd, userTaskModel, macroLibraries);
		getButton(pd, userTaskModel, macroLibraries);
		getFormImpExpsHtmlList(pd, userTaskModel, macroLibraries);
		getEvents(pd, userTaskModel, null, macroLibraries);
		getMonitorings(pd, userTaskModel, macroLibraries);

		getNotifyPolicys(pd, userTaskModel, macroLibraries);
		initExtendAttr(pd, userTaskModel, macroLibraries);

		// Replaces the hidden-input HTML that getMonitorings put under sid with the base class's
		// SID flag, so the templates merged from here on see this value.
		macroLibraries.put("sid", super.getSIDFlag());
		
		//获取意见模板中个数
		String templateComment = SDK.getAppAPI().getProperty("_bpm.platform", "templateComment");
		String templateCommentHtm = "";
		JSONArray templateCommArr = new JSONArray();
		// The platform property templateComment holds a JSON array of preset approval menus,
		// offered as checkboxes. Each entry is rewritten into the shape of a stored menu:
		// remindClazz is taken from msg, isValidateForm from validateForm, isDefault defaults to
		// false, and target, remind type and SQL are blank. The entries are changed in place, and
		// the same array goes to the page as templateCommArr.
		if(!UtilString.isEmpty(templateComment)){
			JSONArray templateArr =  JSON.parseArray(templateComment);
			templateCommArr = templateArr;
			// Preset entries take orderIndex values after the existing menus, offset by three.
			// With 2 stored menus the first preset gets 5 and the next gets 6.
			int size = commentModels.size()+3;
			for (int i = 0, size1=templateArr.size(); i <size1; i++) {
				JSONObject auditmenus = templateArr.getJSONObject(i);
				boolean isDefault = UtilJson.optBoolean(auditmenus,"isDefault",false);
				
				auditmenus.put("actionName", auditmenus.getString("actionName"));
				auditmenus.put("actionType", auditmenus.getString("actionType"));
				auditmenus.put("isBack", false);
				auditmenus.put("compensateSQL", "");
				auditmenus.put("orderIndex",size+i);
				auditmenus.put("remindClazz", auditmenus.getString("msg"));
				auditmenus.put("remindType", "");
				auditmenus.put("targetDefId", "");
				auditmenus.put("isValidateForm", auditmenus.getBooleanValue("validateForm"));
				auditmenus.put("isDefault", isDefault);
				// The description cell combines the validate or no-validate text with the default
				// or not-default text, each localized.
				String validateFormText=auditmenus.getBooleanValue("validateForm")?I18nRes.findValue("_bpm.platform",I18nRes.findValue("_bpm.platform","校验表单")+" "):I18nRes.findValue("_bpm.platform",I18nRes.findValue("_bpm.platform","不校验表单")+" ");
				// The checkbox value carries the entry's JSON text, HTML-escaped for the
				// single-quoted attribute, and atype holds its action name.
				templateCommentHtm += "<tr>"
									+ "<td style='text-align:center;width:32px;'>"
									+ "<input id='auditmenus"+i+"' class='awsui-checkbox auditmenus_tr'  type='checkbox' value='"+escapeHtml(auditmenus.toString())+"' atype='"+escapeHtml(auditmenus.getString("actionName"))+"'>"
									+ "</td>"
									+ "<td style='width:30%;'>"+escapeHtml(auditmenus.getString("actionName"))+"</td>"
									+ "<td style='text-align:left;color:#a7a7a7;'>"+(isDefault?I18nRes.findValue("_bpm.platform","默认"):I18nRes.findValue("_bpm.platform","不默认"))+","+validateFormText+"</td>"
									+ "</tr>";
			}
		}
		macroLibraries.put("templateCommentHtm", templateCommentHtm);
		macroLibraries.put("templateCommArr", templateCommArr);

		JSONArray companyInfos = new JSONArray();
		// Company list for the page: open companies are flagged v=false. They are followed by
		// active virtual units in order-index order, flagged v=true and labelled with a localized
		// virtual-unit suffix.
		for (CompanyModel companyModel : CompanyCache.getList())
		{
			if (companyModel.isClosed())
			{
				continue;
			}
			JSONObject companyJson = new JSONObject();
			companyJson.put("id", companyModel.getId());
			companyJson.put("text", companyModel.getNameI18N());
			companyJson.put("v", false);
			companyInfos.add(companyJson);
		}

		Iterator<VUnitModel> it = VCompanyCache.getCache().iteratorSorted(VCompanyCache.SORT_ORDERINDEX);
		while (it.hasNext())
		{
			VUnitModel vCompany = it.next();
			if (vCompany.isActive())
			{
				JSONObject companyJson = new JSONObject();
				companyJson.put("id", vCompany.getId());
				companyJson.put("text", vCompany.getName() + "(" + I18nRes.findValue("_bpm.portal", getContext().getLanguage(), "虚拟单位") + ")");
				companyJson.put("v", true);
				companyInfos.add(companyJson);
			}
		}

		// btnStyle becomes display:none when the user's access to the process's app is read-only,
		// and stays empty otherwise.
		boolean isReadOnlyAppAuth = AMCAPIManager.isJustReadonlyAppAuth(pd.getAppId(), getContext().getUID());
		String btnStyle = "";
		if (isReadOnlyAppAuth)
		{
			btnStyle = "display:none;";
		}

		macroLibraries.put("isReadOnlyAppAuth", isReadOnlyAppAuth);
		macroLibraries.put("btnStyle", btnStyle);
		macroLibraries.put("companyInfos", companyInfos);

		// Each tab sub-template is merged now, with the map as filled so far, and its HTML is
		// stored under a toolbar-* key for the page template. The keys added after these merges,
		// isHighSecurity and filterScheme, reach only the final page template.
		macroLibraries.put("toolbar-start", HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.usertask.properties.start.htm", macroLibraries));
		macroLibraries.put("toolbar-view", HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.usertask.properties.participants.htm", macroLibraries));
		macroLibraries.put("toolbar-data", HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.usertask.properties.data.htm", macroLibraries));
		macroLibraries.put("toolbar-button", HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.usertask.properties.button.htm", macroLibraries));
		macroLibraries.put("toolbar-event", HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.usertask.properties.event.htm", macroLibraries));
		macroLibraries.put("toolbar-monitoring",
				HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.usertask.properties.monitoring.htm", macroLibraries));

		macroLibraries.put("toolbar-notifyPolicy",
				HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.usertask.properties.notifyPolicy.htm", macroLibraries));
		
		// A failure while checking high security counts as off, so the page still renders.
		try{
			boolean isHighSecurity = HighSecurity.isON();
			macroLibraries.put("isHighSecurity", isHighSecurity);
		}catch(Exception e)
		{
			macroLibraries.put("isHighSecurity", false);
		}
		
		// The platform property filterScheme maps scheme ids to objects. The request parameter
		// schemeId picks one, and its datas string is passed on. A missing parameter, an unknown
		// id or an entry without datas yields "{}".
		JSONObject filterSchemeObj = SDK.getAppAPI().getPropertyJSONObjectValue("_bpm.platform", "filterScheme", new JSONObject());
		
		String filterSchemeId = DispatcherRequest.getContext().getExchange().getParameters().get("schemeId");
	    macroLibraries.put("filterScheme",filterSchemeObj.containsKey(filterSchemeId) && filterSchemeObj.getJSONObject(filterSchemeId).containsKey("datas") ? filterSchemeObj.getJSONObject(filterSchemeId).getString("datas"):"{}");
	    
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.usertask.properties.htm", macroLibraries);
	}


	/**
	 * 审批菜单的动作类型下拉选项
	 */
	private String getCommentActionTypeList()
	{
		// The option values are the action-type codes that getCommentActionTypeDesc and
		// appendEndNodeDesc compare against. The first option, with an empty value, means no
		// special action.
		StringBuilder html = new StringBuilder();
		html.append("<option value='").append("").append("' ").append("'>").append(I18nRes.findValue("_bpm.platform", "无特殊动作")).append("</option>");
		html.append("<optgroup label='" + I18nRes.findValue("_bpm.platform", "跳转") + "'>");
		html.append("<option value='").append("JUMP_TO_USERSTART").append("'>").append(I18nRes.findValue("_bpm.platform", "跳转到开始节点")).append("</option>");
		html.append("<option value='").append("JUMP_TO_SPECIFY_USERTASK").append("'>").append(I18nRes.findValue("_bpm.platform", "跳转到指定节点")).append("</option>");
		html.append("<option value='").append("JUMP_TO_USERTASK").append("'>").append(I18nRes.findValue("_bpm.platform", "跳转等待（指定节点处理完再回来）")).append("</option>");
		html.append("<option value='").append("JUMP_PARENTPROCESS_TO_USERTASK").append("'>").append("跳转等待（终止当前任务，跳转到父流程节点处理完再回来）").append("</option>");
		html.append("</optgroup>");
		html.append("<optgroup label='" + I18nRes.findValue("_bpm.platform", "退回") + "'>");
		html.append("<option value='").append("BACK_TO_USERTASK_HISTORY").append("'>").append(I18nRes.findValue("_bpm.platform", "退回（当前节点前的历史任务节点）")).append("</option>");
		html.append("<option value='").append("BACK_TO_USERTASK").append("'>").append(I18nRes.findValue("_bpm.platform", "退回（从哪来回哪去）")).append("</option>");
		html.append("<option value='").append("BACK_TO_PRE_USERTASK").append("'>").append(I18nRes.findValue("_bpm.platform", "退回（前一个节点）")).append("</option>");
		html.append("<option value='").append("BACK_TO_USERTASK_TERMINATE_TASK").append("'>").append(I18nRes.findValue("_bpm.platform", "退回（结束指定节点任务）")).append("</option>");
		html.append("<option value='").append("BACK_PARENTPROCESS_TO_USERTASK").append("'>").append("退回（终止所有子流程实例，退回到父流程节点）").append("</option>");
		html.append("</optgroup>");
		html.append("<optgroup label='" + I18nRes.findValue("_bpm.platform", "结束") + "'>");
		html.append("<option value='").append("END_EVENT").append("'>").append(I18nRes.findValue("_bpm.platform", "自然结束（结束当前分支，如果没有其他活动分支，流程自然结束）")).append("</option>");
		html.append("<option value='").append("TERMINATE_EVENT").append("'>").append(I18nRes.findValue("_bpm.platform", "终止结束（终止当前分支和其他分支，流程被终止）")).append("</option>");
		html.append("</optgroup>");
		return html.toString();
	}


	/**
	 * 准备通知策略及通知模板的页面数据
	 */
	private void getNotifyPolicys(ProcessDefinition pd, UserTaskModel userTaskModel, Map<String, Object> macroLibraries)
	{
		// The first three event values (empty, leave, adhoc) and each menu's action name are the
		// values that getNotifyHtmlList maps back to titles when it renders a saved policy.
		StringBuilder auditMenuName = new StringBuilder();
		auditMenuName.append("<option value=''>" + I18nRes.findValue("_bpm.platform", "当任务办理完毕时") + "</option>");
		auditMenuName.append("<option value='leave'>" + I18nRes.findValue("_bpm.platform", "当节点向下一节点推进时") + "</option>");
		auditMenuName.append("<option value='adhoc'>" + I18nRes.findValue("_bpm.platform", "当沟通任务办理完毕时") + "</option>");// 沟通完成
		List<CommentModel> commentModels = userTaskModel.getCommentModels();
		if (commentModels != null && commentModels.size() > 0)
		{
			for (int i = 0; i < commentModels.size(); i++)
			{
				CommentModel model = commentModels.get(i);
				// A menu option's value is its raw action name, and its label shows the localized
				// form inside quotes.
				auditMenuName.append("<option value='" + model.getActionName() + "'>" + I18nRes.findValue("_bpm.platform", "当用户选择") + "'" + I18nRes.findValue("_bpm.platform", model.getActionName()) + "'" + I18nRes.findValue("_bpm.platform", "菜单时") + "</option>");
			}
		}

		initNotifyStatus(macroLibraries);

		StringBuilder messagePolicy = new StringBuilder();
		messagePolicy.append("")
				.append("<option value=''>" + I18nRes.findValue("_bpm.platform", "请选择") + "...</option>");
		messagePolicy.append("<option value=-2>" + I18nRes.findValue("_bpm.platform", "指定节点的已办用户") + "</option>");
		messagePolicy.append("<option value=-1>" + I18nRes.findValue("_bpm.platform", "指定的用户") + "</option>");
		messagePolicy.append("<option name=adhocopt value=-3>" + I18nRes.findValue("_bpm.platform", "发起沟通的用户") + "</option>");// 沟通完成
		messagePolicy.append("<option value=-100>" + I18nRes.findValue("_bpm.platform", "自定义范围事件") + "</option>");// 范围

		StringBuilder listHtml = new StringBuilder();
		List<NotifyPolicyModel> notifyPolicyModels = null;
		notifyPolicyModels = userTaskModel.getNotifyPolicys();
		// Each saved policy is rendered by getNotifyHtmlList into the shared listHtml. Its
		// position i becomes the row's index attribute and the argument of its edit handler.
		for (int i = 0; i < notifyPolicyModels.size(); i++)
		{
			NotifyPolicyModel model = notifyPolicyModels.get(i);
			getNotifyHtmlList(pd, listHtml, i, model);
		}

		/**获取关联节点**/
		StringBuilder userTaskIdsData = new StringBuilder();
		// Every user task except this one becomes {text, id}, with the name localized through
		// I18nRes.
		List<UserTaskModel> userTaskModels = pd.getUserTaskList();
		UserTaskModel otherTaskModel = null;
		JSONArray array = new JSONArray();
		int size = userTaskModels.size();
		for (int i = 0; i < size; i++)
		{
			otherTaskModel = userTaskModels.get(i);
			if (!otherTaskModel.getId().equals(userTaskModel.getId()))
			{
				JSONObject json = new JSONObject();
				json.put("text", I18nRes.findValue("_bpm.platform", otherTaskModel.getName()));
				json.put("id", otherTaskModel.getId());
				array.add(json);
			}
		}
		userTaskIdsData.append(array.toString());

		//--------------------------------------------------
		StringBuilder notifyMailTemplateListHtml = new StringBuilder();
		// Task-complete mail templates become options, and a template whose isdefault is 1 carries
		// the selected attribute.
		if (SDK.getAppAPI().isActive("com.evvalio.apps.addons.mail"))
		{
			String queryMailTemplateAslp = "aslp://com.evvalio.apps.addons.mail/queryTemplatesByType";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("type", "taskCompleteNotification");

			ResponseObject responseObject = SDK
					.getAppAPI()
					.callASLP(SDK.getAppAPI().getAppContext("_bpm.platform"), queryMailTemplateAslp, params);

			if (responseObject.isOk())
			{
				String mailTemplatesStr = responseObject.toDataString();

				// 返回数据可能被包在一对引号中
				if (mailTemplatesStr.startsWith("\"") && mailTemplatesStr.endsWith("\""))
				{
					mailTemplatesStr = mailTemplatesStr.substring(1, mailTemplatesStr.length() - 1);//去除前后引号
				}

				JSONArray mailTemplateJA = JSON.parseArray(mailTemplatesStr);
				for (int i = 0; i < mailTemplateJA.size(); i++)
				{
					JSONObject mailTemplateJO = mailTemplateJA.getJSONObject(i);
					String selected = mailTemplateJO.getIntValue("isdefault") == 1 ? "selected" : "";
					notifyMailTemplateListHtml.append("<option " + selected + " value='" + mailTemplateJO.getString("id") + "' >" + I18nRes.findValue("_bpm.platform", mailTemplateJO.getString("name")) + "</option>");
				}
			}
		}

		macroLibraries.put("notifyMailTemplateListHtml", notifyMailTemplateListHtml.toString());
		//--------------------------------------------------
		StringBuilder notifyMsgTemplateListHtml = new StringBuilder();
		if (SDK.getAppAPI().isActive("com.evvalio.apps.addons.sms"))
		{
			String queryMsgTemplateAslp = "aslp://com.evvalio.apps.addons.sms/queryTemplateByType";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("type", "taskCompleteNotification");

			ResponseObject responseObject = SDK
					.getAppAPI()
					.callASLP(SDK.getAppAPI().getAppContext("_bpm.platform"), queryMsgTemplateAslp, params);

			if (responseObject.isOk())
			{
				// The SMS reply data is cast straight to a JSONArray, without the quote stripping
				// that the mail replies get.
				JSONArray msgTemplateJA = (JSONArray) responseObject.getData();
				for (int i = 0; i < msgTemplateJA.size(); i++)
				{
					JSONObject msgTemplateJO = msgTemplateJA.getJSONObject(i);
					String selected = msgTemplateJO.getIntValue("isdefault") == 1 ? "selected" : "";
					notifyMsgTemplateListHtml.append("<option " + selected + " value='" + msgTemplateJO.getString("id") + "' >" + I18nRes.findValue("_bpm.platform", msgTemplateJO.getString("name")) + "</option>");
				}
			}
		}

		macroLibraries.put("notifyMsgTemplateListHtml", notifyMsgTemplateListHtml.toString());
		//--------------------------------------------------

		// 消息
		macroLibraries.put("auditMenuName", auditMenuName.toString());// 事件节点
		macroLibraries.put("messagePolicy", messagePolicy.toString());// 推送范围
		macroLibraries.put("userTaskIdsData", userTaskIdsData.toString());// 关联的节点数据
		macroLibraries.put("listMessage", listHtml.toString());
		// listMessageMaxNum is the number of saved policies, which equals the number of rows
		// rendered above.
		macroLibraries.put("listMessageMaxNum", notifyPolicyModels.size());

		//通知模板
		//任务完成通知
		JSONArray channelRadioNames = new JSONArray();
		JSONObject mailChannel = new JSONObject();
		mailChannel.put("channel", "mail");
		mailChannel.put("radioName", "notify-mailradiogroup");

		JSONObject smsChannel = new JSONObject();
		smsChannel.put("channel", "sms");
		smsChannel.put("radioName", "notify-smsradiogroup");

		JSONObject dingdingChannel = new JSONObject();
		dingdingChannel.put("channel", "dingding");
		dingdingChannel.put("radioName", "notify-dingdingradiogroup");

		JSONObject wechatChannel = new JSONObject();
		wechatChannel.put("channel", "wechat");
		wechatChannel.put("radioName", "notify-wechatradiogroup");

		JSONObject feishuChannel = new JSONObject();
		feishuChannel.put("channel", "feishu");
		feishuChannel.put("radioName", "notify-feishuradiogroup");

		channelRadioNames.add(mailChannel);
		channelRadioNames.add(smsChannel);
		channelRadioNames.add(dingdingChannel);
		channelRadioNames.add(wechatChannel);
		channelRadioNames.add(feishuChannel);

		// Task-complete block: prefix notify-notifyTpl, type taskCompleteNotification. The three
		// calls below differ only in prefix, notification type, radio names and their last two
		// arguments.
		macroLibraries
				.put("notifyTplHtml", SystemNotificationUtil
						.getInstance()
						.getNotificationTplHtmlByType("notify-notifyTpl", "taskCompleteNotification", "mail,sms,wechat,dingding,feishu", channelRadioNames, false, "", false));

		//任务到达通知
		JSONArray start_channelRadioNames = new JSONArray();
		JSONObject start_mailChannel = new JSONObject();
		start_mailChannel.put("channel", "mail");
		start_mailChannel.put("radioName", "start_mailradiogroup");

		JSONObject start_smsChannel = new JSONObject();
		start_smsChannel.put("channel", "sms");
		start_smsChannel.put("radioName", "start_smsradiogroup");

		JSONObject start_dingdingChannel = new JSONObject();
		start_dingdingChannel.put("channel", "dingding");
		start_dingdingChannel.put("radioName", "start_dingdingradiogroup");

		JSONObject start_wechatChannel = new JSONObject();
		start_wechatChannel.put("channel", "wechat");
		start_wechatChannel.put("radioName", "start_wechatradiogroup");

		JSONObject start_feishuChannel = new JSONObject();
		start_feishuChannel.put("channel", "feishu");
		start_feishuChannel.put("radioName", "start_feishuradiogroup");

		start_channelRadioNames.add(start_mailChannel);
		start_channelRadioNames.add(start_smsChannel);
		start_channelRadioNames.add(start_dingdingChannel);
		start_channelRadioNames.add(start_wechatChannel);
		start_channelRadioNames.add(start_feishuChannel);

		// Task-received block: prefix start_notifyTpl, type taskReceivedNotification.
		macroLibraries.put("start_notifyTplHtml", SystemNotificationUtil
				.getInstance()
				.getNotificationTplHtmlByType("start_notifyTpl", "taskReceivedNotification", "mail,sms,wechat,dingding,feishu", start_channelRadioNames, false, "无需邮件通知", true));

		//任务抄送通知
		JSONArray taskcc_channelRadioNames = new JSONArray();
		JSONObject taskcc_mailChannel = new JSONObject();
		taskcc_mailChannel.put("channel", "mail");
		taskcc_mailChannel.put("radioName", "taskcc_mailradiogroup");

		JSONObject taskcc_smsChannel = new JSONObject();
		taskcc_smsChannel.put("channel", "sms");
		taskcc_smsChannel.put("radioName", "taskcc_smsradiogroup");

		JSONObject taskcc_dingdingChannel = new JSONObject();
		taskcc_dingdingChannel.put("channel", "dingding");
		taskcc_dingdingChannel.put("radioName", "taskcc_dingdingradiogroup");

		JSONObject taskcc_wechatChannel = new JSONObject();
		taskcc_wechatChannel.put("channel", "wechat");
		taskcc_wechatChannel.put("radioName", "taskcc_wechatradiogroup");

		JSONObject taskcc_feishuChannel = new JSONObject();
		taskcc_feishuChannel.put("channel", "feishu");
		taskcc_feishuChannel.put("radioName", "taskcc_feishuradiogroup");

		taskcc_channelRadioNames.add(taskcc_mailChannel);
		taskcc_channelRadioNames.add(taskcc_smsChannel);
		taskcc_channelRadioNames.add(taskcc_dingdingChannel);
		taskcc_channelRadioNames.add(taskcc_wechatChannel);
		taskcc_channelRadioNames.add(taskcc_feishuChannel);

		// Task-cc block: prefix taskcc-notifyTpl, type taskCCNotification.
		macroLibraries.put("taskcc-notifyTplHtml", SystemNotificationUtil.getInstance().getNotificationTplHtmlByType("taskcc-notifyTpl", "taskCCNotification", "mail,sms,wechat,dingding,feishu", taskcc_channelRadioNames, false, "无需邮件通知", false));

		//待办任务超时提醒
		JSONArray taskTimeout_channelRadioNames = new JSONArray();
		JSONObject taskTimeout_mailChannel = new JSONObject();
		taskTimeout_mailChannel.put("channel", "mail");
		taskTimeout_mailChannel.put("radioName", "taskTimeout_mailradiogroup");

		JSONObject taskTimeout_smsChannel = new JSONObject();
		taskTimeout_smsChannel.put("channel", "sms");
		taskTimeout_smsChannel.put("radioName", "taskTimeout_smsradiogroup");

		JSONObject taskTimeout_dingdingChannel = new JSONObject();
		taskTimeout_dingdingChannel.put("channel", "dingding");
		taskTimeout_dingdingChannel.put("radioName", "taskTimeout_dingdingradiogroup");

		JSONObject taskTimeout_wechatChannel = new JSONObject();
		taskTimeout_wechatChannel.put("channel", "wechat");
		taskTimeout_wechatChannel.put("radioName", "taskTimeout_wechatradiogroup");

		JSONObject taskTimeout_feishuChannel = new JSONObject();
		taskTimeout_feishuChannel.put("channel", "feishu");
		taskTimeout_feishuChannel.put("radioName", "taskTimeout_feishuradiogroup");

		taskTimeout_channelRadioNames.add(taskTimeout_mailChannel);
		taskTimeout_channelRadioNames.add(taskTimeout_smsChannel);
		taskTimeout_channelRadioNames.add(taskTimeout_dingdingChannel);
		taskTimeout_channelRadioNames.add(taskTimeout_wechatChannel);
		taskTimeout_channelRadioNames.add(taskTimeout_feishuChannel);

		// Task-timeout block: prefix taskTimeout-notifyTpl, type taskTimeoutNotification.
		macroLibraries.put("taskTimeout-notifyTplHtml", SystemNotificationUtil
				.getInstance()
				.getNotificationTplHtmlByType("taskTimeout-notifyTpl", "taskTimeoutNotification", "mail,sms,wechat,dingding,feishu", taskTimeout_channelRadioNames, false, "无需邮件通知", false));

		// taskTitle carries the default completion title fixed when the class loaded.
		macroLibraries.put("taskTitle", TASK_CLOSE_NOTIFY_TEMPLETE_DEFAULT);
	}


    /** 获取通知策略Html */
    public String getNotifyHtmlList(ProcessDefinition pd, StringBuilder listHtml, int i, NotifyPolicyModel model) {

        // The title and warning depend on notifyType. For the five known types the title names the
        // channel. If the app that delivers that channel is inactive, unInstallMsg holds a warning
        // that is shown as a red icon after the event text. Any other type keeps the generic title
        // and gets no warning.
        String messageTypeTitle = I18nRes.findValue("_bpm.platform", "通知类任务");
        String unInstallMsg = null;
        if (model.getNotifyType().equals("mail")) {
            if (!SDK.getAppAPI().isActive("com.evvalio.apps.addons.mail")) {
                // 邮件通知未启用
                unInstallMsg = I18nRes.findValue("_bpm.platform", "邮件通知未启用");
            }
            messageTypeTitle = I18nRes.findValue("_bpm.platform", "邮件通知");
        } else if (model.getNotifyType().equals("message")) {
            if (!SDK.getAppAPI().isActive("com.evvalio.apps.addons.sms")) {
                // 短信群发未启用
                unInstallMsg = I18nRes.findValue("_bpm.platform", "短信群发未启用");
            }
            messageTypeTitle = I18nRes.findValue("_bpm.platform", "短信通知");
        } else if (model.getNotifyType().equals("enterpriseWechat")) {
            if (!SDK.getAppAPI().isActive("com.evvalio.apps.wechat")) {
                // 企业微信集成未启用
                unInstallMsg = I18nRes.findValue("_bpm.platform", "企业微信集成未启用");
            }
            messageTypeTitle = I18nRes.findValue("_bpm.platform", "企业微信通知");
        } else if (model.getNotifyType().equals("dingTalk")) {
            if (!SDK.getAppAPI().isActive("com.evvalio.apps.dingding")) {
                // 钉钉集成未启用
                unInstallMsg = I18nRes.findValue("_bpm.platform", "钉钉集成未启用");
            }
            messageTypeTitle = I18nRes.findValue("_bpm.platform", "阿里钉钉通知");
        } else if (model.getNotifyType().equals("feishu")) {
            if (!SDK.getAppAPI().isActive("com.evvalio.apps.feishu.open")) {
                // 飞书集成未启用
                unInstallMsg = I18nRes.findValue("_bpm.platform", "飞书集成未启用");
            }
            messageTypeTitle = I18nRes.findValue("_bpm.platform", "飞书通知");
        }
        listHtml.append("<div class=\"datas_list_content_row\" index='" + i + "'>"
                + "<table class=\"datas_list_table\" style=\"width:100%\" cellpadding=\"0\" cellspacing=\"0\"><tr class=\"datas_list_tr\">");

        // The hidden input carries the whole policy as JSON, attribute-encoded for the
        // single-quoted value.
        listHtml.append("<input type='hidden' name='messageModel' value='" + Html.encodeForHTMLAttribute(JSON.toJSONString(model)) + "'/>");
        String auditMenuTitle = "";
        // The event text mirrors the options of getNotifyPolicys. Empty means the task is
        // completed, adhoc and leave have fixed texts, and any other value is shown as an approval
        // menu name.
        if (model.getAuditMenuName().length() > 0) {
            if (model.getAuditMenuName().equals("adhoc")) {
                auditMenuTitle = I18nRes.findValue("_bpm.platform", "当沟通任务办理完毕时");
            } else if (model.getAuditMenuName().equals("leave")) {
                auditMenuTitle = I18nRes.findValue("_bpm.platform", "当节点向下一节点推进时");
            } else {
                auditMenuTitle = I18nRes.findValue("_bpm.platform", "当用户选择") + "'" + Html.encodeForHTMLAttribute(model.getAuditMenuName()) + "'" + I18nRes.findValue("_bpm.platform", "审核菜单时");
            }
        } else {
            auditMenuTitle = I18nRes.findValue("_bpm.platform", "当任务办理完毕时");
        }
        if (unInstallMsg != null) {
            auditMenuTitle += "<i class='awsui-iconfont' style='color:red;cursor: help;' title='" + unInstallMsg + "'>&#58890;</i>";
        }
        listHtml.append("<td style='width: 300px;'>").append(auditMenuTitle).append("</td>");
        listHtml.append("<td style='white-space: normal;' class='datas_list_center_text'>");
        listHtml.append("发送[" + messageTypeTitle + "]");
        // Task range: getRange is a comma list of node ids, each resolved through pd.getTasks().
        // An id no longer in the definition is shown with a placeholder name instead of failing,
        // and empty parts from doubled commas are skipped. Example: t1,,t9 with t9 deleted shows
        // t1's name and then the placeholder.
        if (NotifyPolicyModel.RANGE_TYPE_TASKS.equals(model.getRangeType())) {// 给指定的节点成员
            listHtml.append(I18nRes.findValue("_bpm.platform", "给节点") + " [");
            String[] myArray = model.getRange().split(",");
            for (int ii = 0; ii < myArray.length; ii++) {
                if (myArray[ii] != null && !myArray[ii].equals("")) {

                    UserTaskModel stepModel = (UserTaskModel) pd.getTasks().get(myArray[ii]);
                    if (stepModel == null) {// 可能已经删除了该节点
                        stepModel = new UserTaskModel();
                        stepModel.setName(I18nRes.findValue("_bpm.platform", "无效的节点应该移走此策略"));
                    }
                    // Only the last name leaves out the trailing space inside the font tag.
                    if (ii == myArray.length - 1) {
                        listHtml.append("<font color=red>'<strong>" + Html.encodeForHTMLAttribute(stepModel.getName()) + "</strong>'</font>");
                    } else {
                        listHtml.append("<font color=red>'<strong>" + Html.encodeForHTMLAttribute(stepModel.getName()) + "</strong>' </font>");
                    }
                }
            }

            listHtml.append("]");
        } else if (NotifyPolicyModel.RANGE_TYPE_USERS.equals(model.getRangeType())) {// 给指定的用户
            listHtml.append(I18nRes.findValue("_bpm.platform", "给用户") + "[");
            if (!model.getRange().equals("adhoc")) {//排除沟通的意见
                String userNameRef = "";
                List<String> list = new UtilString(model.getRange().trim()).split(" ");
                for (String uid : list) {
                    String userName = SDK.getORGAPI().getUserNames(uid);
                    if (UtilString.isNotEmpty(userName)) {
                        userNameRef += userName + " ";
                    } else {
                        userNameRef += uid + " ";
                    }
                }
                if (userNameRef.length() > 0) {
                    userNameRef = userNameRef.substring(0, userNameRef.length() - 1);
                }
                listHtml.append(Html.encodeForHTMLAttribute(userNameRef));

            }
            listHtml.append("]");

        } else if (NotifyPolicyModel.RANGE_TYPE_EVENT.equals(model.getRangeType())) {
            listHtml.append(I18nRes.findValue("_bpm.platform", "给自定义范围事件指定的用户") + "[" + Html.encodeForHTMLAttribute(model.getClassName()) + "]");

        } else if (NotifyPolicyModel.RANGE_TYPE_ADHOC.equals(model.getRangeType())) { //发给沟通的参与者
            listHtml.append(I18nRes.findValue("_bpm.platform", "给发起沟通的用户"));

        }

        listHtml.append("<br>");
        // A blank notify title falls back to the default completion title. The result is
        // attribute-encoded once and reused by every channel that shows a title.
        String title = Html.encodeForHTMLAttribute(model.getNotifyTitle().trim().length() == 0 ? TASK_CLOSE_NOTIFY_TEMPLETE_DEFAULT
                : model.getNotifyTitle());

        // A mail policy shows its template name as a preview link. A failed lookup leaves the JSON
        // object empty, and the link is then built from UtilJson.optString results for the missing
        // keys.
        if (model.getNotifyType().equals("mail")) {
            String getMailTemplate = "aslp://com.evvalio.apps.addons.mail/getTemplate";
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("id", model.getMailTemplate());
            ResponseObject responseObject = SDK.getAppAPI().callASLP(SDK.getAppAPI().getAppContext("_bpm.platform"), getMailTemplate, params);
            JSONObject mailTemplateJO = new JSONObject();
            if (responseObject.isOk()) {
                mailTemplateJO = JSON.parseObject(responseObject.toDataString());
            }
            // Name and body go through JavascriptEscape because they sit inside JavaScript string
            // literals in the onclick attribute. The visible name is attribute-encoded separately.
            String templeteLink = "<span style='color: #2196F3;cursor: pointer;' " +
                    "onclick='previewMailTemplate(\"" + JavascriptEscape.escape(UtilJson.optString(mailTemplateJO, "name")) + "\",\"" + JavascriptEscape.escape(UtilJson.optString(mailTemplateJO, "email_content")) + "\")' " +
                    "href='#' title='" + I18nRes.findValue("_bpm.platform", "点击可预览邮件模板") + "'>" +
                    Html.encodeForHTMLAttribute(UtilJson.optString(mailTemplateJO, "name")) + "</span>";
            listHtml.append(I18nRes.findValue("_bpm.platform", "模板为") + "[" + templeteLink + "]");

        } else if (model.getNotifyType().equals("message")) {
            // An SMS policy shows the template name from the SMS add-on when that add-on is active
            // and answers with templateInfo. Otherwise the stored template id is shown.
            String templateId = model.getMsgTemplate();
            String templateText = templateId;
            boolean isInstallSms = SDK.getAppAPI().isActive("com.evvalio.apps.addons.sms");
            if (isInstallSms) {
                String queryMsgTemplateAslp = "aslp://com.evvalio.apps.addons.sms/queryTemplateById";
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("templateId", model.getMsgTemplate());
                ResponseObject responseObject = SDK.getAppAPI().callASLP(SDK.getAppAPI().getAppContext("_bpm.platform"), queryMsgTemplateAslp, params);
                if (responseObject.isOk()) {
                    JSONObject msgObject = (JSONObject) responseObject.get("templateInfo");
                    if (msgObject != null) {
                        templateText = msgObject.getString("templateName");
                    }
                }
            }

            String templateTitle = Html.encodeForHTMLAttribute(templateText);
            listHtml.append(I18nRes.findValue("_bpm.platform", "模板为") + "[" + templateTitle + "]");

        } else if (model.getNotifyType().equals("enterpriseWechat")) {
            listHtml.append(I18nRes.findValue("_bpm.platform", "通知标题为") + "[" + title + "]");
        } else if (model.getNotifyType().equals("dingTalk")) {
            listHtml.append(I18nRes.findValue("_bpm.platform", "通知标题为") + "[" + title + "]");
        } else if (model.getNotifyType().equals("feishu")) {
            listHtml.append(I18nRes.findValue("_bpm.platform", "通知标题为") + "[" + title + "]");
        } else {
            listHtml.append(I18nRes.findValue("_bpm.platform", "通知标题为") + "[" + title + "]");
        }
        listHtml.append("</td>");
        listHtml.append("<td align='center' style='width:80px'><i class=\"awsui-iconfont datas_list_btn_edit\" onclick=\"notifyPolicyRender.edit(this,'" + i + "')\">&#58934;</i>" +
                "<span class=\"awsui-iconfont datas_list_btn_del\" style=\"cursor:pointer;\"  onclick=\"notifyPolicyRender.remove(this);return false;\">&#58918;</span></td>");
        listHtml.append("</td></tr></table></div>");
        // Returns everything in listHtml, including rows appended by earlier calls, not only this
        // policy's row. getNotifyPolicys reads the builder and does not use the return value.
        return listHtml.toString();
    }




    /**
     * Appends one row per approval menu to auditMenusListHtml and returns the index after the last
     * row. m is both the row number written into element ids (tr_m, optionName_m and so on) and
     * the position tested for the ordering arrows. Example with three menus: row 0 gets only a
     * down arrow, row 1 gets both, and row 2 gets only an up arrow. The up_down class is added
     * only when there are more than two menus.
     */
    private int getCommentHtml(String processDefId, List<CommentModel> commentModels,
                               StringBuilder auditMenusListHtml, int m, String userTaskId) {

        for (CommentModel model : commentModels) {
            String actionType = model.getActionType();
            StringBuilder listHtml = new StringBuilder();
            ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processDefId);

            String buttonDown = "<i class=\"awsui-iconfont order_icon\" onClick=\"execAuditMenuOrder('" + model.getId() + "','CONSOLE_M_PROCESS_USERTASK_AUDITMENUS_ARRORDOWN');return false;\">&#xe707;</i>";
            String buttonUp = "<i class=\"awsui-iconfont order_icon\" onClick=\"execAuditMenuOrder('" + model.getId() + "','CONSOLE_M_PROCESS_USERTASK_AUDITMENUS_ARRORUP');return false;\">&#xe70f;</i>";

            listHtml.append("<span class='" + (commentModels.size() > 2 ? "up_down" : "") + "'>");
            listHtml.append((m > 0 & commentModels.size() > 1 ? buttonUp : ""))
                    .append(m < commentModels.size() - 1 ? buttonDown : "").append("</span>");
            auditMenusListHtml.append("<div class='console-item trrow' ><div class='console-main' id='tr_" + m + "'>");
            auditMenusListHtml.append("<div class='awsui-col-sm-2 awsui-col-md-2 awsui-col-xs-2 ' >");
            // A default menu gets a (default) marker and the isDefault_option class, and the
            // isDefault attribute carries the boolean as text.
            String defaultLabel = "<span class=\"isDefault_label\" isDefault='" + model.isDefault() + "'>" + (model.isDefault() ? "(" + I18nRes.findValue("_bpm.platform", "默认") + ")" : "") + "</span> ";
            auditMenusListHtml.append("<label id=\"optionName_label\" " + (model.isDefault() ? " class='isDefault_option'" : "") + "><span class='commentI18Name'>" + Html.encodeForHTMLAttribute(I18nRes.findValue("_bpm.platform", model.getActionName())) + "</span>" + defaultLabel + "</label>");
            auditMenusListHtml.append("</div>");
            auditMenusListHtml.append("<div class='awsui-col-sm-8 awsui-col-md-8 awsui-col-xs-8 console-type' style='text-align:left'>");
            // The description is joined to the validate text by a full-width comma only when it is
            // not empty.
            String desc = getCommentActionTypeDesc(processDefId, model);
            String info = model.isValidateForm()
                    ? I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "校验表单"))
                    : I18nRes.findValue("_bpm.platform", I18nRes.findValue("_bpm.platform", "不校验表单"));
            auditMenusListHtml.append(info);
            if (desc.length() > 0) {
                auditMenusListHtml.append('，');
            }

            auditMenusListHtml.append("<label id=\"actionType_label\" actionType='" + Html.encodeForHTMLAttribute(actionType) + "'>" + I18nRes.findValue("_bpm.platform", desc) + "</label> ");
            auditMenusListHtml.append("</div>");

            auditMenusListHtml.append("<div class='comments_op'><span class='comment_i'>");
            auditMenusListHtml.append("<i class='awsui-iconfont ' onclick=\"editComment(" + m + ", '" + model.getId() + "');return false;\" style='margin-left:8px; '>&#58934;</i>");
            auditMenusListHtml.append("<i class='awsui-iconfont remove_icon' onclick=\"removeAuditList('" + model.getId() + "');\" style='margin-left:8px; '>&#58918;</i>");
            // The orderIndex shown here is m + 1, the 1-based row position, not the model's stored
            // orderIndex.
            auditMenusListHtml.append("<label class='orderindex' id='orderindex' orderIndex=" + (m + 1) + " >" + listHtml + "</label> ");
            auditMenusListHtml.append("</span></div>");

            // Hidden inputs repeat each menu's fields under names suffixed with the row index, for
            // example optionName_0, so each field of menu i can be read by its suffixed name.
            auditMenusListHtml.append("<input type='hidden' id=\"optionName_" + (m) + "\" name=\"optionName_" + (m) + "\" value='" + Html.encodeForHTMLAttribute(model.getActionName()) + "'>");
            auditMenusListHtml.append("<input type='hidden' id=\"actionType_" + (m) + "\" name=\"actionType_" + (m) + "\" value='" + Html.encodeForHTMLAttribute(model.getActionType()) + "'>");
            auditMenusListHtml.append("<input type='hidden' id=\"commentId_" + (m) + "\" name=\"commentId_" + (m) + "\" value='" + model.getId() + "'>");
            auditMenusListHtml.append("<input type='hidden' id=\"isDefault_" + (m) + "\" name=\"isDefault_" + (m) + "\" value='" + model.isDefault() + "'>");
            auditMenusListHtml.append("<input type='hidden' id=\"isValidateForm_" + (m) + "\" name=\"isValidateForm_" + (m) + "\" value='" + model.isValidateForm() + "'>");


            // String.valueOf turns a null remind type, remind class, target or SQL into the text
            // null before encoding.
            auditMenusListHtml.append("<input type='hidden' id=\"remindType_" + (m) + "\" name=\"remindType_" + (m) + "\" value='" + Html.encodeForHTMLAttribute(String.valueOf(model.getRemindType())) + "'>");
            auditMenusListHtml.append("<input type='hidden' id=\"remindClazz_" + (m) + "\" name=\"remindClazz_" + (m) + "\" value='" + Html.encodeForHTMLAttribute(String.valueOf(model.getRemindClazz())) + "'>");


            auditMenusListHtml.append("<input type='hidden' id=\"targetDefId_" + (m) + "\" name=\"targetDefId_" + (m) + "\" value='" + Html.encodeForHTMLAttribute(String.valueOf(model.getTargetDefId())) + "'>");
            auditMenusListHtml.append("<input type='hidden' id=\"compensateSQL_" + (m) + "\" name=\"compensateSQL_" + (m) + "\" value='" + Html.encodeForHTMLAttribute(String.valueOf(model.getCompensateSQL())) + "'>");

            auditMenusListHtml.append("</div></div>");
            m++;
        }
        return m;
    }


    /**
     * Maps the action type to a fixed description. Types that end or target nodes get node names,
     * either through appendEndNodeDesc or through an inline replace, and an unknown type gives an
     * empty description. A non-empty compensate SQL is Base64-decoded, then unescaped with
     * JavascriptEscape, and appended after SQL:. The whole text is finally passed through I18nRes.
     */
    private String getCommentActionTypeDesc(String processDefId, CommentModel model) {
        String desc = "";
        // utm is the task named by targetDefId and is used only for JUMP_TO_USERTASK. When that
        // task is missing, the node word stays unchanged.
        UserTaskModel utm = ProcessDefUtil.getUserTaskModel(processDefId, model.getTargetDefId());
        if (model.getActionType().equals("JUMP_TO_USERSTART")) {
            desc = "跳转到开始节点";
            desc = appendEndNodeDesc(processDefId, model, desc);
        } else if (model.getActionType().equals("JUMP_TO_USERTASK")) {
            // replaceAll treats the localized node word as a regular expression and puts [task
            // name] after each occurrence of it in the description.
            desc = "跳转等待（指定节点处理完再回来）".replaceAll(I18nRes.findValue("_bpm.platform", "节点"), utm != null ? I18nRes.findValue("_bpm.platform", "节点") + "[" + utm.getName() + "]" : I18nRes.findValue("_bpm.platform", "节点"));
        } else if (model.getActionType().equals("BACK_TO_USERTASK")) {
            desc = "退回（从哪来回哪去）";
        } else if (model.getActionType().equals("BACK_TO_PRE_USERTASK")) {
            desc = "退回（前一个节点）";
            desc = appendEndNodeDesc(processDefId, model, desc);
        } else if (model.getActionType().equals("JUMP_PARENTPROCESS_TO_USERTASK")) {
            // For the parent-process types, the raw targetDefId, not a name, is inserted after the
            // localized parent-node word.
            desc = "跳转等待（终止当前任务，跳转到父流程节点处理完再回来）".replaceAll(I18nRes.findValue("_bpm.platform", "父流程节点"), I18nRes.findValue("_bpm.platform", "父流程节点") + ":[" + model.getTargetDefId() + "]");
        } else if (model.getActionType().equals("BACK_TO_USERTASK_HISTORY")) {
            desc = "退回（当前节点前的历史任务节点）";
            desc = appendEndNodeDesc(processDefId, model, desc);
        } else if (model.getActionType().equals("BACK_PARENTPROCESS_TO_USERTASK")) {
            desc = "退回（终止所有子流程实例，退回到父流程节点）".replaceAll(I18nRes.findValue("_bpm.platform", "父流程节点"), I18nRes.findValue("_bpm.platform", "父流程节点") + ":[" + model.getTargetDefId() + "]");
        } else if (model.getActionType().equals("BACK_TO_USERTASK_TERMINATE_TASK")) {
            desc = "退回（结束指定节点任务）";
            desc = appendEndNodeDesc(processDefId, model, desc);
        } else if (model.getActionType().equals("END_EVENT")) {
            desc = "自然结束（结束当前分支，如果没有其他活动分支，流程自然结束）";
        } else if (model.getActionType().equals("TERMINATE_EVENT")) {
            desc = "终止结束（终止当前分支和其他分支，流程被终止）";
        } else if (model.getActionType().equals("JUMP_TO_SPECIFY_USERTASK")) {
            desc = "跳转到指定节点";
            desc = appendEndNodeDesc(processDefId, model, desc);
        }
        if (UtilString.isNotEmpty(model.getCompensateSQL())) {
            if (UtilString.isNotEmpty(desc)) {
                desc += "，";
            }
            desc += "SQL:" + JavascriptEscape.unescape(Base64Util.base64Decoder(model.getCompensateSQL()));
        }
        return I18nRes.findValue("_bpm.platform", desc);
    }


    /**
     * targetDefId may have the form ids%jumpTarget|rest. The part from | on is dropped, the part
     * after % is the jump target, and the comma list before it names the tasks to end. Example:
     * t1,t2%t5|x gives the end list t1,t2 and the target t5. Ids that are not found are left out
     * of the name list, and an empty targetDefId returns desc unchanged.
     */
    private String appendEndNodeDesc(String processDefId, CommentModel model, String desc) {
        String targetDefId = model.getTargetDefId();
        String targetId = "";
        List<String> userTaskNames = new ArrayList<String>();
        if (UtilString.isNotEmpty(targetDefId)) {
            // 截取节点ID
            if (targetDefId.contains("|")) {
                targetDefId = targetDefId.substring(0, targetDefId.indexOf("|"));
            }
            if (targetDefId.contains("%")) {
                targetId = targetDefId.substring(targetDefId.indexOf("%") + 1, targetDefId.length());
                targetDefId = targetDefId.substring(0, targetDefId.indexOf("%"));
            }
            List<String> list = (new UtilString(targetDefId)).split(",");
            for (String s : list) {
                UserTaskModel userTaskModel = UserTaskDefUtil.getModel(processDefId, s);
                if (userTaskModel != null) {
                    userTaskNames.add(userTaskModel.getName());
                }
            }
            // For BACK_TO_USERTASK_TERMINATE_TASK the names go after the node word already in
            // desc. Every other calling type gets a separate clause appended that ends the named
            // node tasks. JUMP_TO_SPECIFY_USERTASK first has the target's name inserted into desc.
            if (model.getActionType().equals("BACK_TO_USERTASK_TERMINATE_TASK")) {
                desc = desc.replaceAll(I18nRes.findValue("_bpm.platform", "节点"), I18nRes.findValue("_bpm.platform", "节点") + ":[" + StringUtils.join(userTaskNames, ",") + "]");
            } else {
                if (model.getActionType().equals("JUMP_TO_SPECIFY_USERTASK") && UtilString.isNotEmpty(targetId)) {
                    UserTaskModel utm = UserTaskDefUtil.getModel(processDefId, targetId);
                    if (utm != null) {
                        desc = desc.replaceAll(I18nRes.findValue("_bpm.platform", "跳转到指定节点"), I18nRes.findValue("_bpm.platform", "跳转到指定节点") + ":[" + utm.getName() + "]");
                    }
                }
                desc += "，" + "结束指定节点任务".replaceAll(I18nRes.findValue("_bpm.platform", "节点"),
                        I18nRes.findValue("_bpm.platform", "节点") + ":[" + StringUtils.join(userTaskNames, ",") + "]");
            }
        }
        return desc;
    }


    /**
     * Receives the full menu list as JSON, with the newly added menu last. If an earlier menu has
     * the same action name, the new one is dropped and isexist is true. The remaining entries are
     * bound to CommentModel, keeping a posted non-empty id and the isDefault and isValidateForm
     * flags, and are then rendered. The reply holds the list in getJsonStr form under json, the
     * rows under html, and the duplicate flag.
     */
    public String getAuditMenuListHtml(String processDefId, String elementId, String extendParamJson) {
        JSONArray jsonArray = JSON.parseArray(extendParamJson);
        List<CommentModel> commentModels = new ArrayList<CommentModel>();
        boolean isExist = isAuditMenuExist(jsonArray);
        // The duplicate check runs on the original array before it is trimmed, so isExist reports
        // the state that was posted.
        jsonArray = getNewAuditMenuList(jsonArray);
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject obj = (JSONObject) jsonArray.get(i);
            CommentModel model = JSON.toJavaObject(obj, CommentModel.class);
            String id = UtilJson.optString(obj, "id");
            if (id.length() > 0) {
                model.setId(id);
            }
            model.setDefault(obj.getBoolean("isDefault"));
            model.setValidateForm(obj.getBoolean("isValidateForm"));
            commentModels.add(model);
        }
        StringBuilder auditMenusListHtml = new StringBuilder();
        int commentIndex = 0;
        commentIndex = getCommentHtml(processDefId, commentModels, auditMenusListHtml, commentIndex, elementId);
        Map map = new HashMap();
        map.put("json", getJsonStr(commentModels));
        map.put("html", auditMenusListHtml.toString());
        map.put("isexist", isExist);
        return JSON.toJSONString(map);
    }


    // The last entry is the newly added menu; true if an earlier entry has the same actionName
    private boolean isAuditMenuExist(JSONArray jsonArray) {
        // Example by action name: [A, B, A] gives true and [A, B] gives false. A list of zero or
        // one entries is false.
        if (jsonArray.size() > 1) {
            JSONObject targetObj = (JSONObject) jsonArray.get(jsonArray.size() - 1);
            for (int i = 0; i < jsonArray.size() - 1; i++) {
                JSONObject obj = (JSONObject) jsonArray.get(i);
                if (UtilJson.optString(targetObj, "actionName").equals(UtilJson.optString(obj, "actionName"))) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Returns a new array without the last entry when that entry duplicates an earlier action
     * name, and otherwise returns the same array instance. Example: [A, B, A] becomes [A, B].
     */
    private JSONArray getNewAuditMenuList(JSONArray jsonArray) {
        JSONArray newJSONArray = new JSONArray();
        if (isAuditMenuExist(jsonArray)) {
            for (int i = 0; i < jsonArray.size() - 1; i++) {
                JSONObject obj = (JSONObject) jsonArray.get(i);
                newJSONArray.add(obj);
            }
        } else {
            newJSONArray = jsonArray;
        }
        return newJSONArray;
    }


    /**
     * The posted list is unescaped with JavascriptEscape before parsing, bound to MonitoringModel,
     * and rendered by getCostHtml against the cached definition. The reply is a ResponseObject
     * holding the list under json and the rows under html.
     */
    public String getCreateConstAfterHtml(String processDefId, String elementId, String extendParamJson) {
        JSONArray jsonArray = JSON.parseArray(JavascriptEscape.unescape(extendParamJson));
        List<MonitoringModel> monitoringModels = new ArrayList<MonitoringModel>();
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject obj = (JSONObject) jsonArray.get(i);
            monitoringModels.add(JSON.toJavaObject(obj, MonitoringModel.class));
        }
        StringBuilder monitoringListHtml = new StringBuilder();
        monitoringListHtml = getCostHtml(monitoringModels, ProcessDefCache.getInstance().get(processDefId));
        ResponseObject ro = ResponseObject.newOkResponse();
        ro.put("json", getConstJsonStr(monitoringModels));
        ro.put("html", monitoringListHtml.toString());
        return ro.toString();
    }


    /**
     * ids is space-separated, and each matching rule is removed from the posted list.
     * getMonitoringModel returns null for an unknown id, and removing null leaves a list of
     * non-null rules unchanged. The remaining list is serialized and passed to
     * saveMonitoringModel, whose arguments come in the order (parameter, processDefId).
     */
    public String removeConst(String ids, String formSetsJson, String processDefId) {
        List<MonitoringModel> auditMenuSets = getMonitoringConstList(formSetsJson);
        UtilString myStr = new UtilString(ids);
        List<String> myArray = myStr.split(" ");
        for (int i = 0; i < myArray.size(); i++) {
            String id = myArray.get(i).toString();
            MonitoringModel model = getMonitoringModel(auditMenuSets, id);
            auditMenuSets.remove(model);
        }
        myStr = null;
        myArray = null;
        String parameter = JSON.toJSONString(auditMenuSets);
        return saveMonitoringModel(parameter, processDefId);
    }


    /**
     * Linear search for an exact id match. Null entries are skipped, and a null id never matches.
     */
    private boolean isExistInArray(String id, String[] array) {
        boolean isExist = false;
        for (String str : array) {
            if (str != null && str.equals(id)) {
                isExist = true;
                break;
            }
        }
        return isExist;
    }


    /**
     * Moves one menu up by swapping its orderIndex with a neighbour's. After sorting, the loop
     * walks from the end and stops at the last menu whose orderIndex is smaller than the moved
     * one's. Example: with indexes 1, 2 and 3, moving 3 swaps it with 2. If no menu is smaller,
     * targetModel ends as the first sorted entry. The list is sorted again and handed to
     * saveCommentModels, which renders it.
     */
    public String upCommentModelIndex(String processDefId, String id, String formSetsJson) {
        List<CommentModel> commentModels = getAuditMenuList(formSetsJson);
        CommentModel model = getAuditMenuModel(commentModels, id);
        int oldIndex = model.getOrderIndex();
        Collections.sort(commentModels);
        CommentModel targetModel = null;
        for (int i = commentModels.size(); i > 0; i--) {
            targetModel = commentModels.get(i - 1);
            if (targetModel.getOrderIndex() < model.getOrderIndex()) {
                break;
            }
        }
        model.setOrderIndex(targetModel.getOrderIndex());
        targetModel.setOrderIndex(oldIndex);
        Collections.sort(commentModels);
        return saveCommentModels(processDefId, getJsonStr(commentModels));
    }


    /**
     * isDefault is read from the isDefault key and, if that is absent, from default. default is
     * the name bean-style serialization gives an isDefault() getter, so lists from either source
     * keep their defaults.
     */
    private List<CommentModel> getAuditMenuList(String formSetsJson) {
        List<CommentModel> commentModels = new ArrayList<CommentModel>();
        JSONArray jsonArray = JSON.parseArray(formSetsJson);
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject obj = (JSONObject) jsonArray.get(i);
            CommentModel model = JSON.toJavaObject(obj, CommentModel.class);
            model.setDefault(UtilJson.optBoolean(obj, "isDefault", obj.getBooleanValue("default")));
            commentModels.add(model);
        }
        return commentModels;
    }


    private List<MonitoringModel> getMonitoringConstList(String formSetsJson) {
        List<MonitoringModel> monitoringModels = new ArrayList<MonitoringModel>();
        JSONArray jsonArray = JSON.parseArray(formSetsJson);
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject obj = (JSONObject) jsonArray.get(i);
            monitoringModels.add(JSON.toJavaObject(obj, MonitoringModel.class));
        }
        return monitoringModels;
    }


    /**
     * Mirror of upCommentModelIndex: the loop walks from the start and stops at the first menu
     * with a larger orderIndex, and the two indexes are then swapped. If no menu is larger,
     * targetModel ends as the last sorted entry.
     */
    public String downCommentModelIndex(String processDefId, String id, String formSetsJson) {
        List<CommentModel> commentModels = getAuditMenuList(formSetsJson);
        CommentModel model = getAuditMenuModel(commentModels, id);
        int oldIndex = model.getOrderIndex();
        Collections.sort(commentModels);
        CommentModel targetModel = null;
        for (int i = 0; i < commentModels.size(); i++) {
            targetModel = commentModels.get(i);
            if (targetModel.getOrderIndex() > model.getOrderIndex()) {
                break;
            }
        }
        model.setOrderIndex(targetModel.getOrderIndex());
        targetModel.setOrderIndex(oldIndex);
        Collections.sort(commentModels);
        return saveCommentModels(processDefId, getJsonStr(commentModels));
    }


    /**
     * ids is space-separated, and an id with no matching menu changes nothing. The remaining menus
     * are sorted and rendered through saveCommentModels.
     */
    public String removeAuditMenuModel(String processDefId, String ids, String formSetsJson) {
        List<CommentModel> commentModels = getAuditMenuList(formSetsJson);
        UtilString myStr = new UtilString(ids);
        List<String> myArray = myStr.split(" ");
        for (int i = 0; i < myArray.size(); i++) {
            String id = myArray.get(i).toString();
            CommentModel model = getAuditMenuModel(commentModels, id);
            commentModels.remove(model);
        }
        myStr = null;
        myArray = null;
        Collections.sort(commentModels);
        return saveCommentModels(processDefId, getJsonStr(commentModels));
    }


    /**
     * Serializes each menu and replaces the default key, produced from the isDefault() getter,
     * with isDefault. That is the key the parsers in this class read first.
     */
    private String getJsonStr(List<CommentModel> commentModels) {
        JSONArray ja = new JSONArray();
        for (int i = 0; i < commentModels.size(); i++) {
            CommentModel model = commentModels.get(i);
            JSONObject jb = JSON.parseObject(JSON.toJSONString(model));
            jb.remove("default");
            jb.put("isDefault", Boolean.valueOf(model.isDefault()));
            ja.add(jb);
        }
        return ja.toString();
    }


    /**
     * Round-trips each rule through JSON text, so the array holds plain JSONObjects with
     * fastjson's property names.
     */
    private String getConstJsonStr(List<MonitoringModel> monitoringModels) {
        JSONArray ja = new JSONArray();
        for (int i = 0; i < monitoringModels.size(); i++) {
            MonitoringModel model = monitoringModels.get(i);
            JSONObject jb = JSON.parseObject(JSON.toJSONString(model));
            ja.add(jb);
        }
        return ja.toString();
    }


    /**
     * Binds the posted list to CommentModel and renders the rows, numbered from 0 and with an
     * empty element id. It returns the posted text unchanged under auditSets and the rows under
     * html; no other state is touched here.
     */
    public String saveCommentModels(String processDefId, String parameter) {
        JSONArray jsonArray = JSON.parseArray(parameter);
        List<CommentModel> commentModels = new ArrayList<CommentModel>();
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject obj = (JSONObject) jsonArray.get(i);
            CommentModel model = JSON.toJavaObject(obj, CommentModel.class);
            model.setDefault(obj.getBoolean("isDefault"));
            commentModels.add(model);
        }
        StringBuilder auditMenusListHtml = new StringBuilder();
        int commentIndex = 0;
        commentIndex = getCommentHtml(processDefId, commentModels, auditMenusListHtml, commentIndex, "");
        Map map = new HashMap();
        map.put("auditSets", parameter);
        map.put("html", auditMenusListHtml.toString());
        return JSON.toJSONString(map);
    }


    /**
     * Returns the first menu whose id equals the given id, or null when none does.
     */
    private CommentModel getAuditMenuModel(List<CommentModel> formSets, String id) {
        for (int i = 0; i < formSets.size(); i++) {
            CommentModel fsm = formSets.get(i);
            if (fsm.getId().equals(id)) {
                return fsm;
            }
        }
        return null;
    }


    /**
     * Parses the rule list and renders it with getCostHtml against the cached definition. It
     * returns the posted text under constSets and the rows under html.
     */
    public String saveMonitoringModel(String parameter, String processDefId) {
        JSONArray jsonArray = JSON.parseArray(parameter);
        List<MonitoringModel> monitoringModels = new ArrayList<MonitoringModel>();
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject obj = (JSONObject) jsonArray.get(i);
            monitoringModels.add(JSON.toJavaObject(obj, MonitoringModel.class));
        }
        StringBuilder monitoringListHtml = new StringBuilder();
        monitoringListHtml = getCostHtml(monitoringModels, ProcessDefCache.getInstance().get(processDefId));
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("constSets", parameter);
        map.put("html", monitoringListHtml.toString());
        return JSON.toJSONString(map);
    }


    /**
     * Returns the first rule whose id equals the given id, or null when none does.
     */
    private MonitoringModel getMonitoringModel(List<MonitoringModel> formSets, String id) {
        for (int i = 0; i < formSets.size(); i++) {
            MonitoringModel fsm = formSets.get(i);
            if (fsm.getId().equals(id)) {
                return fsm;
            }
        }
        return null;
    }


    /**
     * Builds the event selector and the listener info for the events tab. A null or empty
     * listenerType means ACTIVITY_BEFORE_LEAVE. The listener registered for that event, or a blank
     * ListenerModel when there is none, decides the selected option and the className shown.
     */
    public void getEvents(ProcessDefinition processDefModel, UserTaskModel userTaskModel, String listenerType, Map<String, Object> macroLibraries) {
        boolean isBOProcess = processDefModel.getEngineType() == 1;
        if (listenerType == null || listenerType.equals("")) {
            listenerType = "ACTIVITY_BEFORE_LEAVE";
        }
        ListenerModel listenerModel = UserTaskDefUtil.getListenerOfEventName(processDefModel.getId(), userTaskModel.getId(), listenerType);
        if (listenerModel == null) {
            listenerModel = new ListenerModel();
        }
        List<String> listenerTypes = ActivityListenerNames.getListenerTypes();
        List<String> listenerNames = ActivityListenerNames.getListenerNames();
        StringBuilder listenerTypeHtml = new StringBuilder();
        int no = 1;
        // The test inside the loop reads as: not a BO process, or (not FORM_COMPLETE_VALIDATE and
        // the type name contains FORM_, SHEET_ or TOOLBAR_), because && binds tighter than ||.
        // Options are numbered with two digits counting only the types shown, so the ninth is 09
        // and the tenth is 10.
        for (int i = 0; i < listenerTypes.size(); i++) {
            // BO processes only offer form, sheet and toolbar events, without the form-complete validation
            if (!isBOProcess || !listenerTypes.get(i).equals("FORM_COMPLETE_VALIDATE") && (listenerTypes.get(i).indexOf("FORM_") != -1 || listenerTypes.get(i).indexOf("SHEET_") != -1 || listenerTypes.get(i).indexOf("TOOLBAR_") != -1)) {
                listenerTypeHtml.append("<option value='").append(listenerTypes.get(i)).append("' ").append(listenerModel.getEvent().equals(listenerTypes.get(i)) ? "selected" : "").append('>').append(no >= 10 ? no : "0" + no).append(".")
                        .append(listenerTypes.get(i) + "  " + I18nRes.findValue("_bpm.platform", listenerNames.get(i))).append("</option>");
                no++;
            }
        }
        StringBuilder classInfo = new StringBuilder();
        // Each registered listener of the task is checked by validateListenerClass against the
        // context of the process's app, and the returned texts are concatenated into classInfo.
        Map<String, ListenerModel> listenerList = userTaskModel.getExecutionListeners();
        if (listenerList != null) {
            AppContext app = AppsAPIManager.getInstance().getAppContext(processDefModel.getAppId());
            for (String key : listenerList.keySet()) {
                ListenerModel currentListenerModel = listenerList.get(key);
                classInfo.append(validateListenerClass(app, currentListenerModel));
            }
        }
        macroLibraries.put("className", Html.encodeForHTML(listenerModel.getClazz()));
        macroLibraries.put("classInfo", classInfo.toString());
        macroLibraries.put("rtType", listenerTypeHtml.toString());
        macroLibraries.put("appId", processDefModel.getAppId());
    }


    /**
     * Delegates to UserTaskPropertiesActiveAppWeb with the same context, passing -1 as its third
     * argument and the shared map for its keys.
     */
    public void getActiveApp(ProcessDefinition pd, UserTaskModel userTaskModel, Map<String, Object> macroLibraries) {
        UserTaskPropertiesActiveAppWeb activeApp = new UserTaskPropertiesActiveAppWeb(getContext());
        activeApp.getActiveApp(pd, userTaskModel, -1, macroLibraries);
    }


    /**
     * Builds the participant tab: route buttons grouped by performer group, a JSON map of route
     * options per group injected as a script, each performer's setting HTML, and lookup lists
     * (teams, other tasks, web-service and HTTP connectors). The platform properties
     * filterRouteScheme and commonRouteScheme can hide routes or pull them into a leading often
     * group. A route pulled there is removed from its own group.
     */
    public void getParticipantsForm(ProcessDefinition pd, UserTaskModel userTaskModel, Map<String, Object> macroLibraries) {
        StringBuilder routeTypeSelect = new StringBuilder();
        StringBuilder customSetting = new StringBuilder();
        List<HumanPerformerPluginProfile> performers = HumanPerformerManager.getList();

        List<HumanPerformerGroup> performersGroup = new ArrayList<HumanPerformerGroup>();

        // Groups are collected in first-seen order with List.contains, so their order follows
        // HumanPerformerManager.getList().
        for (HumanPerformerPluginProfile profile : performers) {
            if (!performersGroup.contains(profile.getGroup())) {
                performersGroup.add(profile.getGroup());
            }
        }
        // 后台设置认领的线路
        // <property
        // name="engine.claim.support">team,role,department,personal</property>
        List<String> claimSupportList = new ArrayList<String>();
        // The engine's claim-support setting is matched by substring: team, role and department
        // each enable the matching claim route class. Claim routes not enabled here are skipped in
        // both route loops below.
        String engineClaimSupport = AWSServerEngineConfiguration.getEngineClaimSupport();
        if (UtilString.isNotEmpty(engineClaimSupport)) {
            if (engineClaimSupport.indexOf("team") > -1) {
                claimSupportList.add(ClaimTeam.class.getName());
            }
            if (engineClaimSupport.indexOf("role") > -1) {
                claimSupportList.add(ClaimRole.class.getName());
            }
            if (engineClaimSupport.indexOf("department") > -1) {
                claimSupportList.add(ClaimDepartment.class.getName());
            }
        }

        String filterRouteScheme = "";
        JSONObject descriptionJSONObject = new JSONObject();

        filterRouteScheme = SDK.getAppAPI().getProperty("_bpm.platform", "filterRouteScheme");
        // filterRouteScheme is a comma list of group/title pairs, and the first profile matching a
        // pair is removed from performers. The group name 团队群组 is matched as 群组. An entry without
        // a slash gets an empty group and title. The break right after remove stops the for-each
        // before its iterator is used again, which iterating a modified list requires.
        if (!UtilString.isEmpty(filterRouteScheme)) {
            String[] filterRouteSchemes = filterRouteScheme.split(",");
            for (int i = 0; i < filterRouteSchemes.length; i++) {
                String routeInfo = filterRouteSchemes[i];
                String[] routeArr = routeInfo.split("\\/");
                String type = "";
                String routetitle = "";
                if (routeArr.length >= 2) {
                    type = routeArr[0];
                    routetitle = routeArr[1];
                }
                // 过滤掉配置中要隐藏的路由
                for (HumanPerformerPluginProfile profile : performers) {
                    String groupName = profile.getGroup().getName();
                    groupName = groupName.equals("团队群组") ? "群组" : groupName;
                    if (groupName.equals(type) && profile.getTitle().equals(routetitle)) {
                        performers.remove(profile);
                        break;
                    }
                }
            }
        }
        String commonRouteScheme = SDK.getAppAPI().getProperty("_bpm.platform", "commonRouteScheme");
        JSONObject routeInfos = new JSONObject();
        // commonRouteScheme uses the same group/title format. When it is set, an often button
        // comes first. Each matching profile is listed there as group/title, contributes its
        // setting HTML and description, and is removed from performers so it does not appear again
        // in its own group. Claim routes are included only if they are enabled.
        if (!UtilString.isEmpty(commonRouteScheme)) {
            routeTypeSelect
                    .append("<button type='button' class='awsui-btn' onclick = 'changeSchemeGroup(this,true)' name='often'>" + I18nRes.findValue("_bpm.platform", "常用") + "</button>");
            JSONArray routeOpt = new JSONArray();
            String[] commonRouteItem = commonRouteScheme.split(",");
            for (int i = 0; i < commonRouteItem.length; i++) {
                String routeInfo = commonRouteItem[i];
                String[] routeArr = routeInfo.split("\\/");
                String type = "";
                String routetitle = "";
                if (routeArr.length >= 2) {
                    type = routeArr[0];
                    routetitle = routeArr[1];
                }
                // commonRouteScheme 不为空时必须在 常用路由中展示
                for (HumanPerformerPluginProfile profile : performers) {
                    String groupName = profile.getGroup().getName();
                    String clazzName = profile.getClazzName();
                    if (clazzName.startsWith("com.evvalio.bpms.commons.performer.impl")) {
                        // 认领默认不展示
                        if (clazzName.indexOf("Claim") > -1) {
                            if (!claimSupportList.contains(clazzName)) {
                                continue;
                            }
                        }
                    }
                    if (groupName.equals(type) || ("群组".equals(type) && "团队群组".equals(groupName))) {
                        if (profile.getTitle().equals(routetitle)) {
                            JSONObject opt = new JSONObject();
                            opt.put("text",
                                    I18nRes.findValue("_bpm.platform", groupName) + "/" + I18nRes.findValue("_bpm.platform", profile.getTitle()));
                            opt.put("id", profile.getId());
                            routeOpt.add(opt);
                            descriptionJSONObject.put(profile.getId(), I18nRes.findValue("_bpm.platform", profile.getDesc()));

                            // The task model reaches each performer's getSetting through this map
                            // key.
                            macroLibraries.put("####usertaskmodel####", userTaskModel);
                            String html = HumanPerformerManager.getHumanPerformerObject(profile.getClazzName()).getSetting(getContext(),
                                    macroLibraries);
                            customSetting.append(html == null ? "" : html);
                            performers.remove(profile);
                            break;
                        }
                    }
                }
                routeInfos.put("often", routeOpt);
            }
        }

        // Every group gets a button, even when all its profiles were filtered out or moved to
        // often. Only groups with at least one option get an entry in routeInfos.
        for (HumanPerformerGroup group : performersGroup) {
            routeTypeSelect
                    .append("<button type='button' class='awsui-btn' onclick = 'changeSchemeGroup(this,true)' name='" + group.getName() + "'>"
                            + I18nRes.findValue("_bpm.platform", group.getName()) + "</button>");
            JSONArray routeOpt = new JSONArray();

            for (HumanPerformerPluginProfile profile : performers) {
                String clazzName = profile.getClazzName();
                if (clazzName.startsWith("com.evvalio.bpms.commons.performer.impl")) {
                    // 认领默认不展示
                    if (clazzName.indexOf("Claim") > -1) {
                        if (!claimSupportList.contains(clazzName)) {
                            continue;
                        }
                    }
                }
                if (profile.getGroup().equals(group)) {
                    JSONObject opt = new JSONObject();
                    opt.put("text", I18nRes.findValue("_bpm.platform", profile.getTitle()));
                    opt.put("id", profile.getId());
                    routeOpt.add(opt);
                    descriptionJSONObject.put(profile.getId(), I18nRes.findValue("_bpm.platform", profile.getDesc()));

                    macroLibraries.put("####usertaskmodel####", userTaskModel);
                    String html = HumanPerformerManager.getHumanPerformerObject(profile.getClazzName()).getSetting(getContext(),
                            macroLibraries);
                    customSetting.append(html == null ? "" : html);
                }

            }
            if (routeOpt.size() > 0) {
                routeInfos.put(group.getName(), routeOpt);
            }

        }
        // routeInfos maps often and the group names to option arrays, and an inline script assigns
        // it to routeParamConfig.routeTypeSelect.
        routeTypeSelect.append("<script> routeParamConfig.routeTypeSelect = ").append(routeInfos.toJSONString()).append("; </script>");
        // 取得team列表
        JSONArray teamId = new JSONArray();
        Iterator<TeamModel> h = TeamCache.getInstance().iterator();
        while (h.hasNext()) {
            TeamModel teamModel = h.next();
            JSONObject jsono = new JSONObject();
            jsono.put("id", teamModel.getId());
            jsono.put("text", I18nRes.findValue("_bpm.platform", teamModel.getName()));
            teamId.add(jsono);
        }

        // 取得流程中的人工任务节点列表
        List tmpPositionList = ProcessDefUtil.getUserTasks(pd.getId());
        StringBuilder activityIdList = new StringBuilder();
        // A please-select option with value 0 is added only when no referenced activity is stored.
        // Otherwise the stored task is marked selected among the other tasks.
        if (userTaskModel.getRefActivityDefId() == null || "".equals(userTaskModel.getRefActivityDefId())) {
            activityIdList.append("<option value=0>" + I18nRes.findValue("_bpm.platform", "请选择") + "</option>");
        }

        for (int i = 0; i < tmpPositionList.size(); i++) {
            UserTaskModel otherTaskModel = (UserTaskModel) tmpPositionList.get(i);
            if (!otherTaskModel.getId().equals(userTaskModel.getId())) {
                activityIdList.append("<option value='").append(otherTaskModel.getId()).append(
                        "'" + (otherTaskModel.getId().equals(userTaskModel.getRefActivityDefId()) ? " selected" : "") + ">").append(
                        I18nRes.findValue("_bpm.platform", otherTaskModel.getName())).append("</option>");
            }
        }
        // 取得设计器输入参数
        JSONObject jo = UserTaskPropertiesActorUtil.getDesignData(userTaskModel.getRouteText());
        StringBuilder dLayerStr = new StringBuilder();
        // The layer select offers levels 1 to 10 with the stored dLayer selected. It is built only
        // when design data exists; otherwise the dLayer macro is empty.
        if (!jo.isEmpty()) {
            int dLayer = jo.getIntValue(UserTaskPropertiesActorUtil.KEY_dLayer);
            dLayerStr = new StringBuilder();
            for (int i = 1; i <= 10; i++) {
                String selected = "";
                if (i == dLayer) {
                    selected = "selected";
                }
                dLayerStr.append("<option value=" + i + " " + selected + " >" + i + I18nRes.findValue("_bpm.platform", "级") + "</option>");
            }
        }
        // 是否包含自己默认包含
        boolean includeSelf = true;
        // includeSelf, multiSelect and multiSelectDisabledCheckBox default to true. Each becomes
        // false only when its stored integer is 0 or less.
        if (jo.containsKey(UserTaskPropertiesActorUtil.KEY_INCLUDESELF)) {
            includeSelf = jo.getInteger(UserTaskPropertiesActorUtil.KEY_INCLUDESELF) > 0 ? true : false;
        }
        // 是否多选默认多选
        boolean multiSelect = true;
        if (jo.containsKey(UserTaskPropertiesActorUtil.KEY_multiSelect)) {
            multiSelect = jo.getInteger(UserTaskPropertiesActorUtil.KEY_multiSelect) > 0 ? true : false;
        }
        // 是否多选人员可直接点击人员名字，不需要点击复选框来勾选，默认勾选
        boolean multiSelectDisabledCheckBox = true;
        if (jo.containsKey(UserTaskPropertiesActorUtil.KEY_multiSelectDisabledCheckBox)) {
            multiSelectDisabledCheckBox = jo.getInteger(UserTaskPropertiesActorUtil.KEY_multiSelectDisabledCheckBox) > 0 ? true : false;
        }

        // companySource comes from the address component and is passed as JSON text.
        // stepTogetherUser is the potential owner's name.
        macroLibraries.put("companySource", JSON.toJSONString(FormUIComponentAddressImpl.getCompanySource()));
        macroLibraries.put("stepTogetherUser", userTaskModel.getPotentialOwnerModel().getName());
        macroLibraries.put("dLayer", dLayerStr.toString());
        macroLibraries.put("teamId", teamId.toString());
        macroLibraries.put("refStepId", activityIdList.toString());

        macroLibraries.put("diyRoute", "");
        // Checkbox states are passed as the text checked or as empty text, for direct use as
        // attributes.
        macroLibraries.put("isHistoryRoute", userTaskModel.isHistoryRoute() ? "checked" : "");
        macroLibraries.put("includeSelf", includeSelf ? "checked" : "");
        macroLibraries.put("multiSelect", multiSelect ? "checked" : "");
        macroLibraries.put("multiSelectDisabledCheckBox", multiSelectDisabledCheckBox ? "checked" : "");

        macroLibraries.put("routeTypeSelect", routeTypeSelect.toString());

        macroLibraries.put("descriptionObject", descriptionJSONObject);
        macroLibraries.put("customR", customSetting.toString());

        StringBuilder soapId = new StringBuilder();
        // The map is read by Integer keys 0 through size-1. Connectors whose app id equals the
        // process's app id become options; the HTTP connectors below are read the same way.
        Map<Integer, CCModel> soapMap = CCCache.getInstance().getListByType("ws");
        Set<Integer> soapSet = soapMap.keySet();

        String appId = pd.getAppId();
        int j = soapSet.size();
        for (int i = 0; i < j; i++) {
            CCModel cc = soapMap.get(i);
            if (appId.equals(cc.getAppId())) {
                soapId.append("<option value='").append(cc.getId()).append("'>").append(I18nRes.findValue("_bpm.platform", cc.getName())).append(
                        "</option>");
            }
        }

        StringBuilder restId = new StringBuilder();
        Map<Integer, CCModel> httpMap = CCCache.getInstance().getListByType("http");
        Set<Integer> httpSet = httpMap.keySet();

        int j1 = httpSet.size();
        for (int i = 0; i < j1; i++) {
            CCModel cc = httpMap.get(i);
            if (appId.equals(cc.getAppId())) {
                restId.append("<option value='").append(cc.getId()).append("'>").append(I18nRes.findValue("_bpm.platform", cc.getName())).append(
                        "</option>");
            }
        }
        macroLibraries.put("serviceIdsoap", soapId.toString());
        macroLibraries.put("serviceIdrest", restId.toString());
        // rebuildParticipantJSON adds display names to the route JSON and also writes
        // addressSetting into the map.
        JSONObject json = userTaskModel.getRouteJSONObject();
        json = rebuildParticipantJSON(json, macroLibraries);
        macroLibraries.put("routeExt", json);
    }


    /**
     * Adds display names next to the ids stored in the route JSON, changing the object passed in.
     * includeSelf is set to true when it is absent. For any non-null routeType, roleId1 and
     * roleId2 get category/name labels, or the raw id when the role is unknown. The fixed and
     * dynamic role and department routes then resolve their range and department ids through the
     * org caches, and unknown ids get no name.
     */
    private JSONObject rebuildParticipantJSON(JSONObject jo, Map<String, Object> macroLibraries) {
        if (!jo.containsKey(UserTaskPropertiesActorUtil.KEY_INCLUDESELF)) {
            jo.put(UserTaskPropertiesActorUtil.KEY_INCLUDESELF, true);
        }
        String routeType = jo.getString("routeType");
        String addressSetting = "{}";
        // The null check guards the switch, since switching on a null String throws a
        // NullPointerException.
        if (routeType != null) {
            String roleId1 = jo.getString("roleId1");
            if (UtilString.isNotEmpty(roleId1)) {
                String roleIdName1 = roleId1;
                RoleModel m1 = RoleCache.getModel(roleId1);
                if (m1 != null) {
                    roleIdName1 = m1.getCategoryNameI18N() + "/" + m1.getNameI18N();
                }
                jo.put("roleId1Name", roleIdName1);

            }
            String roleId2 = jo.getString("roleId2");
            if (UtilString.isNotEmpty(roleId2)) {
                String roleIdName2 = roleId2;
                RoleModel m2 = RoleCache.getModel(roleId2);
                if (m2 != null) {
                    roleIdName2 = m2.getCategoryNameI18N() + "/" + m2.getNameI18N();
                }
                jo.put("roleId2Name", roleIdName2);
            }
            switch (routeType) {
                case "com.evvalio.bpms.commons.performer.impl.role.FixRoles":
                    if (jo.containsKey("roleIds")) {
                        JSONArray roleIds = jo.getJSONArray("roleIds");
                        if (roleIds.size() > 0) {
                            JSONArray roleNames = new JSONArray();
                            int size = roleIds.size();
                            for (int i = 0; i < size; i++) {
                                String roleId = roleIds.getString(i);
                                RoleModel model = RoleCache.getModel(roleId);
                                if (model != null) {
                                    roleNames.add(I18nRes.findValue("_bpm.platform", model.getCategoryName()) + "/"
                                            + model.getNameI18N());
                                } else {
                                    roleNames.add(roleId);
                                }
                            }
                            jo.put("roleIdsName", roleNames);
                        }
                    }

                    // Here filterRangeIds is an array of {rangeType, rangeId}, and each known
                    // range gets rangeName and pathName. Company and vcompany ranges are both
                    // looked up in CompanyCache and get an empty path.
                    JSONArray jArray = jo.getJSONArray("filterRangeIds");
                    for (int i = 0; i < jArray.size(); i++) {
                        JSONObject jObject = (JSONObject) jArray.get(i);
                        String rangeType = jObject.getString("rangeType");
                        if ("company".equals(rangeType)) {
                            CompanyModel model = CompanyCache.getModel(jObject.getString("rangeId"));
                            if (model != null) {
                                jObject.put("rangeName", I18nRes.findValue("_bpm.platform", model.getName()));
                                jObject.put("pathName", "");
                            }
                        }
                        if ("vcompany".equals(rangeType)) {
                            CompanyModel model = CompanyCache.getModel(jObject.getString("rangeId"));
                            if (model != null) {
                                jObject.put("rangeName", I18nRes.findValue("_bpm.platform", model.getName()));
                                jObject.put("pathName", "");
                            }
                        }
                        if ("department".equals(rangeType)) {
                            DepartmentModel model = DepartmentCache.getModel(jObject.getString("rangeId"));
                            if (model != null) {
                                jObject.put("rangeName", I18nRes.findValue("_bpm.platform", model.getName()));
                                jObject.put("pathName", I18nRes.findValue("_bpm.platform", model.getPathNameOfCache()));
                            }
                        }
                        if ("vdepartment".equals(rangeType)) {
                            VDeptModel model = VDeptCache.getModel(jObject.getString("rangeId"));
                            if (model != null) {
                                jObject.put("rangeName", I18nRes.findValue("_bpm.platform", model.getName()));
                                jObject.put("pathName", I18nRes.findValue("_bpm.platform", model.getPathName()));
                            }
                        }
                    }
                    break;
                case "com.evvalio.bpms.commons.performer.impl.role.DynamicRoles": {
                    // 动态角色
                    String rangeType = jo.getString("filterRangeType");
                    if ("company".equals(rangeType)) {
                        CompanyModel model = CompanyCache.getModel(jo.getString("filterRangeIds"));
                        if (model != null) {
                            jo.put("filterRangeIdsName", I18nRes.findValue("_bpm.platform", model.getName()));
                            jo.put("pathName", "");
                        }
                    }
                    if ("vcompany".equals(rangeType)) {
                        CompanyModel model = CompanyCache.getModel(jo.getString("filterRangeIds"));
                        if (model != null) {
                            jo.put("filterRangeIdsName", I18nRes.findValue("_bpm.platform", model.getName()));
                            jo.put("pathName", "");
                        }
                    }
                    if ("department".equals(rangeType)) {
                        DepartmentModel model = DepartmentCache.getModel(jo.getString("filterRangeIds"));
                        if (model != null) {
                            jo.put("filterRangeIdsName", I18nRes.findValue("_bpm.platform", model.getName()));
                            jo.put("pathName", I18nRes.findValue("_bpm.platform", model.getPathNameOfCache()));
                        }
                    }
                    if ("vdepartment".equals(rangeType)) {
                        VDeptModel model = VDeptCache.getModel(jo.getString("filterRangeIds"));
                        if (model != null) {
                            jo.put("filterRangeIdsName", I18nRes.findValue("_bpm.platform", model.getName()));
                            jo.put("pathName", I18nRes.findValue("_bpm.platform", model.getPathName()));
                        }
                    }

                    RoleModel model = RoleCache.getModel(jo.getString("roleIds"));
                    if (model != null) {
                        jo.put("roleIdsName", I18nRes.findValue("_bpm.platform", model.getCategoryName()) + "/" + I18nRes.findValue(
                                "_bpm.platform", model.getName()));
                    }
                    break;
                }
                case "com.evvalio.bpms.commons.performer.impl.department.FixDepartments":
                    // Fixed departments store an array of {rangeType, rangeId} under
                    // departmentIds, and only department and vdepartment entries are resolved.
                    JSONArray jArrayFix = jo.getJSONArray("departmentIds");
                    for (int i = 0; i < jArrayFix.size(); i++) {
                        JSONObject jObject = (JSONObject) jArrayFix.get(i);
                        String rangeTypeFix = jObject.getString("rangeType");
                        if ("department".equals(rangeTypeFix)) {
                            DepartmentModel modelFix = DepartmentCache.getModel(jObject.getString("rangeId"));
                            if (modelFix != null) {
                                jObject.put("rangeName", I18nRes.findValue("_bpm.platform", modelFix.getName()));
                                jObject.put("pathName", I18nRes.findValue("_bpm.platform", modelFix.getPathNameOfCache()));
                            }
                        }
                        if ("vdepartment".equals(rangeTypeFix)) {
                            VDeptModel modelFix = VDeptCache.getModel(jObject.getString("rangeId"));
                            if (modelFix != null) {
                                jObject.put("rangeName", I18nRes.findValue("_bpm.platform", modelFix.getName()));
                                jObject.put("pathName", I18nRes.findValue("_bpm.platform", modelFix.getPathName()));
                            }
                        }
                    }
                    break;
                case "com.evvalio.bpms.commons.performer.impl.department.DynamicDepartments":
                    String rangeTypeDy = jo.getString("departmentType");
                    if ("department".equals(rangeTypeDy)) {
                        DepartmentModel modelDy = DepartmentCache.getModel(jo.getString("departmentIds"));
                        if (modelDy != null) {
                            jo.put("departmentIdsName", I18nRes.findValue("_bpm.platform", modelDy.getName()));
                            jo.put("pathName", I18nRes.findValue("_bpm.platform", modelDy.getPathNameOfCache()));
                        }
                    }
                    if ("vdepartment".equals(rangeTypeDy)) {
                        VDeptModel modelDy = VDeptCache.getModel(jo.getString("departmentIds"));
                        if (modelDy != null) {
                            jo.put("departmentIdsName", I18nRes.findValue("_bpm.platform", modelDy.getName()));
                            jo.put("pathName", I18nRes.findValue("_bpm.platform", modelDy.getPathName()));
                        }
                    }
                    break;
                case "1":
                default:
                    break;
            }
        }

        // When present, addressSetting is Base64-encoded from its UTF-8 bytes before it goes to
        // the template. Without it the macro is the plain text "{}".
        if (jo != null && jo.containsKey("addressSetting")) {
            addressSetting = jo.getString("addressSetting");
            try {
                addressSetting = new String(Base64.encode(addressSetting.getBytes("utf-8")), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        macroLibraries.put("addressSetting", addressSetting);
        return jo;
    }


	/**
	 * 加载审批人的综合属性列表
	 */
	public String getRouteRefPage(String processDefId, String elementId, int selectRouteType,
			final String transferRestriction, String index, String tempRouteRef) {
		// When the definition or the node is not cached, an empty definition with this id and a
		// new UserTaskModel are created instead, so the role picker still opens for a node that
		// has not been saved.
		ProcessDefinition pd = (ProcessDefCache.getInstance().getModel(processDefId));
		if (pd == null) {
			pd = new ProcessDefinition();
			pd.setId(processDefId);
		}
		UserTaskModel userTaskModel = ProcessDefUtil.getUserTaskModel(processDefId, elementId);
		if(userTaskModel == null){
			userTaskModel = new UserTaskModel(elementId,pd);
		}
		Map<String,Object> macroLibraries = new HashMap<String,Object>();
		buildRouteRefParams(userTaskModel, selectRouteType, transferRestriction, index, tempRouteRef, macroLibraries);
		macroLibraries.put("processDefId",pd.getId());
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.usertask.route.ref.htm", macroLibraries);
	}

	
	
	public void buildRouteRefParams(UserTaskModel userTaskModel, int selectRouteType, String transferRestriction,
			String index, String tempRouteRef, Map<String, Object> macroLibraries) {
		// selectRouteType chooses routeRef. A positive type uses tempRouteRef, where "{}" counts
		// as empty. -1 uses transferRestriction, or the model's stored restriction when that is
		// undefined or empty, and any other value leaves routeRef empty. The value is padded with
		// spaces so getJsonOfRole can test for " id ". Each id naming a known role becomes {id,
		// name, category}, and unknown ids are dropped.
		String routeRef = "";
		if (userTaskModel != null) {
			if (selectRouteType > 0) {
				if (tempRouteRef.equals("{}")) {
					tempRouteRef = "";
				}
				routeRef = " " + tempRouteRef + " ";
			} else if (selectRouteType == -1) {
	
				if (transferRestriction.equals("undefined") || transferRestriction.equals("")) {
					transferRestriction = userTaskModel.getTransferRestriction();
				}
				routeRef = " " + transferRestriction + " ";
			}
		}
		JSONArray list = new JSONArray();
		List<String> routeRoleList = new UtilString(routeRef.trim()).split(" ");
		for (int i = 0; i < routeRoleList.size(); i++) {
			String roleId = routeRoleList.get(i);
			if (roleId.length() != 0) {
				RoleModel roleModel = RoleCache.getModel(roleId);
				if (roleModel != null) {
					JSONObject jo = new JSONObject();
					jo.put("id", roleModel.getId());
					jo.put("name", I18nRes.findValue("_bpm.platform", roleModel.getName()));
					jo.put("category", I18nRes.findValue("_bpm.platform", roleModel.getCategoryName()));
					list.add(jo);
				}
			}
		}
	
		macroLibraries.put("sid", getContext().getSessionId());
		macroLibraries.put("list", list);
		macroLibraries.put("selectRouteType", Integer.toString(selectRouteType));
		macroLibraries.put("elementId", userTaskModel.getId());
		macroLibraries.put("index", index);
		macroLibraries.put("routeRef", routeRef);
	}

	
	/**
	 * 列表树形结构
	 * @param requestType "RoleGroup" 返回角色分类节点，"Role" 返回某分类下的角色节点
	 * @param param1 父节点id
	 * @param param2 角色分类名称
	 * @param param3 已选的角色路由
	 * @return
	 */
	public String getJsonOfRoleGroup(String requestType, String param1, String param2, String param3) {
		// RoleGroup returns a fixed root plus one closed, uncheckable node per role category, with
		// ids built from the category's position in getCategoryNames(). Role returns the roles of
		// category param2 sorted by role name; each is checked when it appears in param3 and
		// placed under parent param1.
		JSONArray jsonArray = new JSONArray();
		if ("RoleGroup".equals(requestType)) {
			JSONObject root = new JSONObject();
			root.put("id", "AWS_TREE_ROOT");
			root.put("name", I18nRes.findValue("_bpm.platform", "角色列表"));
			root.put("open", true);
			root.put("nocheck", true);
			JSONObject iconFont = new JSONObject();
			iconFont.put("code", "&#59208;");
			iconFont.put("color", "rgb(230, 155, 67)");
			root.put("iconFont", iconFont);
			jsonArray.add(root);
	
			String[] groupNames = RoleCache.getCategoryNames();
			for (int i = 0; i < groupNames.length; i++) {
				String groupName = groupNames[i];
				JSONObject jsonObj = new JSONObject();
				String id = "AWS_NODE_RG_ID_" + String.valueOf(i);
				jsonObj.put("id", id);
				jsonObj.put("pid", "AWS_TREE_ROOT");
				jsonObj.put("name", I18nRes.findValue("_bpm.platform", groupName));
				jsonObj.put("open", false);
				jsonObj.put("nocheck", true);
				JSONObject role = new JSONObject();
				role.put("code", "&#58995;");
				role.put("color", "rgb(230, 155, 67)");
				jsonObj.put("iconFont", role);
				jsonArray.add(jsonObj);
			}
		} else if ("Role".equals(requestType)) {
			String pid = param1;
			String groupName = param2;
			String routeRef = param3;
			Iterator<RoleModel> roleList = RoleCache.getCache().iteratorSorted(RoleCache.SORT_ROLENAME);
			while (roleList.hasNext()) {
				RoleModel roleModel = roleList.next();
				if (roleModel.getCategoryName().equals(groupName)) {
					JSONObject jsonObj = getJsonOfRole(roleModel, pid, routeRef);
					jsonArray.add(jsonObj);
				}
			}
		}
		return jsonArray.toString();
	}

	
	/**
	 * 保存选择的人员信息对象
	 * @param processDefId
	 * @param elementId
	 * @param selectRouteType
	 * @param sourceIds
	 * @param opt
	 * @param transferRestriction
	 * @param index
	 * @param tempRouteRef
	 * @return
	 */
	public String saveRouteRefObj(String processDefId, String elementId, int selectRouteType, String sourceIds, int opt,
			String transferRestriction, String index, String tempRouteRef) {
		// opt -1 clears the transfer restriction and returns at once. Any other non-zero opt
		// merges sourceIds into the stored routeRef, keeping the existing ids first and adding
		// only new ones. opt 0 uses sourceIds as sent. The result goes to routeRef and routeType
		// for a positive selectRouteType, or to the transfer restriction with type 1 for -1. The
		// reply carries buildRouteRefParams output for that value.
		ProcessDefinition pd = (ProcessDefCache.getInstance().getModel(processDefId));
		if (pd == null) {
			pd = new ProcessDefinition();
			pd.setId(processDefId);
		}
		// The node is taken from pd's task map here, whereas getRouteRefPage asks ProcessDefUtil.
		// A missing node becomes a new UserTaskModel in both cases.
		UserTaskModel userTaskModel = ((UserTaskModel)pd.getTasks().get(elementId));
		if(userTaskModel == null){
			userTaskModel = new UserTaskModel(elementId,pd);
		}
		if (opt != 0) {
			if (opt == -1) {
				ResponseObject ro = ResponseObject.newOkResponse();
				userTaskModel.setTransferRestriction("");
				userTaskModel.setTransferRestrictionType(0);
				return ro.toString();
			}
			String tmpRef = userTaskModel.getRouteRef() == null ? "" : userTaskModel.getRouteRef();
			if (tmpRef.equals("{}")) {
				tmpRef = "";
			}
			tmpRef = " " + tmpRef.trim() + " ";
			String newRef = "";
			List<String> tmpList = new UtilString(sourceIds.trim()).split(" ");
			for (int i = 0; i < tmpList.size(); i++) {
				String tmpId = tmpList.get(i);
				// Padding the stored value (" r1 r2 ") lets " id " containment reject duplicates
				// without matching inside longer ids. Example: routeRef r1 r2 with sourceIds r2 r3
				// yields r1 r2 r3.
				if ((tmpId.trim().length() != 0) && (tmpRef.indexOf(" " + tmpId + " ") == -1)) {
					newRef = newRef + " " + tmpId;
				}
			}
			sourceIds = tmpRef.trim() + " " + newRef.trim();
		}
		if (selectRouteType > 0) {
			userTaskModel.setRouteRef(sourceIds.trim());
			userTaskModel.setRouteType(String.valueOf(selectRouteType));
		} else if (selectRouteType == -1) {
			userTaskModel.setTransferRestriction(sourceIds.trim());
			userTaskModel.setTransferRestrictionType(1);
		}
		Map<String, Object> mso = new HashMap<String, Object>();
		buildRouteRefParams(userTaskModel, selectRouteType, sourceIds, index, sourceIds, mso);
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put(mso);
		return ro.toString();
	}


	/**
	 * 角色列表树形结构对象
	 * @param model
	 * @param pid
	 * @param routeRef
	 * @return
	 */
	private JSONObject getJsonOfRole(RoleModel model, String pid, String routeRef) {
		// A role is checked when " <id> " occurs in routeRef, so routeRef must carry the leading
		// and trailing spaces that buildRouteRefParams adds. Unpadded r1 r2 would not find r1.
		boolean checked = false;
		if (routeRef.indexOf(" " + model.getId() + " ") > -1) {
			checked = true;
		}
		String id = "AWS_NODE_OR_ID_" + model.getId();
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("id", id);
		jsonObj.put("pid", pid);
		jsonObj.put("name", I18nRes.findValue("_bpm.platform", model.getName()));
		jsonObj.put("nocheck", false);
		JSONObject role = new JSONObject();
		role.put("code", "&#59048");
		role.put("color", "#555");
		jsonObj.put("iconFont", role);
		jsonObj.put("checked", checked);
		return jsonObj;
	}

	
	/**
	 * The button list goes to buttonList for ordinary processes and to dwExtendBtnHtml for engine
	 * type 1. A fresh ButtonModel supplies the values of the empty add-button form through
	 * getTarget, setRef, getReturn and setAjaxCode. id is set to "0" here, replacing any earlier
	 * value in the shared map.
	 */
	public void getButton(ProcessDefinition pd,UserTaskModel userTaskModel, Map<String, Object> macroLibraries) {
		macroLibraries.put("resource", ExtButtonACCM.resourceType);
		String buttonListHtml = getButtonListHtml(userTaskModel, userTaskModel.getId());
		macroLibraries.put("buttonList", pd.getEngineType() == 1 ? "" : buttonListHtml);
		macroLibraries.put("dwExtendBtnHtml", pd.getEngineType() == 1 ? buttonListHtml : "");
		macroLibraries.put("buttonOpType", pd.getEngineType() == 1 ? "DW" : "PROCESS");
		ButtonModel model = new ButtonModel();
		macroLibraries.put("butName", I18nRes.findValue("_bpm.platform", model.getLabel()));
		macroLibraries.put("butExec", model.getClazz());
		macroLibraries.put("butScript", model.getBeforeScript());
		macroLibraries.put("butIsSave", model.isSaveForm() ? "checked" : "");
		macroLibraries.put("butTarget", getTarget(model.getTarget()));
		setRef(macroLibraries, model.getTarget(), model.getFeatures());
		macroLibraries.put("butReturn", getReturn(model.getReturnType()));
		setAjaxCode(macroLibraries, model.getTarget(), model.getAfterScript());
		macroLibraries.put("STYLE_FORM", ButtonModel.STYLE_FORM);
		macroLibraries.put("id", "0");
		macroLibraries.put("stateDisplay", pd.getEngineType() == 1 ? "display:none;" : "");
	}


	/**
	 * 生成按钮UUID
	 * @return
	 */
	public String getUUID(){
		// The new object id from UUIDGener is returned inside an ok ResponseObject under uuid.
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("uuid", UUIDGener.getObjectId());
		return ro.toString();
	}


	/**
	 * The after-script is offered as butAjaxCode only for the AJAX target style; every other style
	 * gets an empty string.
	 */
	private void setAjaxCode(Map<String, Object> macroLibraries, String ret, String ajaxcode) {
		if (ButtonModel.STYLE_AJAX.equals(ret)) {
			macroLibraries.put("butAjaxCode", ajaxcode);
		} else {
			macroLibraries.put("butAjaxCode", "");
		}
	}


	/**
	 * For the form-window style with a non-empty features string, height, width and top come from
	 * the features JSON, with missing ones as empty text. The target select lists the stored
	 * target first, then the remaining ones of _blank, _self and _parent. Every other case gets
	 * empty values, including rv, and the three targets in fixed order.
	 */
	private void setRef(Map<String, Object> macroLibraries, String style, String ref) {

		String[] ss = { "_blank", "_self", "_parent" };
		if (style.equals(ButtonModel.STYLE_FORM) && !"".equals(ref)) {
			JSONObject jo = JSON.parseObject(ref);
			macroLibraries.put("hv", jo.getString(ButtonModel.WINDOW_REF_H) == null ? ""
					: jo.getString(ButtonModel.WINDOW_REF_H));
			macroLibraries.put("wv", jo.getString(ButtonModel.WINDOW_REF_W) == null ? ""
					: jo.getString(ButtonModel.WINDOW_REF_W));
			macroLibraries.put("tv", jo.getString(ButtonModel.WINDOW_REF_T) == null ? ""
					: jo.getString(ButtonModel.WINDOW_REF_T));
			String target = jo.getString(ButtonModel.WINDOW_REF_TARGET);
			StringBuilder t = new StringBuilder();
			t.append("<select id = '" + ButtonModel.WINDOW_REF_TARGET + "' name = '" + ButtonModel.WINDOW_REF_TARGET
					+ "' onchange = 'isBlank(this.value);return false;'>");
			if (target != null && !"".equals(target)) {
				t.append("<option value = '" + target + "'>" + target);
				for (int i = 0; i < ss.length; i++) {
					if (!ss[i].equals(target)) {
						t.append("<option value = '" + ss[i] + "'>" + ss[i]);
					}
				}
			} else {
				for (int i = 0; i < ss.length; i++) {
					t.append("<option value = '" + ss[i] + "'>" + ss[i]);
				}
			}
			t.append("</select>");
			macroLibraries.put(ButtonModel.WINDOW_REF_TARGET, t.toString());
		} else {
			macroLibraries.put("hv", "");
			macroLibraries.put("wv", "");
			macroLibraries.put("tv", "");
			macroLibraries.put("rv", "");
			StringBuilder t = new StringBuilder();
			t.append("<select id = '" + ButtonModel.WINDOW_REF_TARGET + "' name = '" + ButtonModel.WINDOW_REF_TARGET
					+ "' onchange = 'isBlank(this.value);return false;'>");
			for (int i = 0; i < ss.length; i++) {
				t.append("<option value = '" + ss[i] + "'>" + ss[i]);
			}
			t.append("</select>");
			macroLibraries.put(ButtonModel.WINDOW_REF_TARGET, t.toString());
		}

	}


	/**
	 * Returns an empty string when butExec is empty, or when it names a class that ClassReflect
	 * can load for the app and that implements ValueListener. Otherwise it returns a localized
	 * message that the class must extend ValueListener or does not exist.
	 */
	public String checkButExec(String butExec, String appId) {
		if ("".equals(butExec)) {
			return "";
		}
		try {
			Class cls = ClassReflect.forName(butExec, appId);
			if (ValueListener.class.isAssignableFrom(cls)) {
				return "";
			} else {
				return I18nRes.findValue("_bpm.platform", "输入的类必须继承") + "：" + ValueListener.class.getName();
			}
		} catch (ClassNotFoundException e) {
			return I18nRes.findValue("_bpm.platform", "类") + "：" + butExec + I18nRes.findValue("_bpm.platform", "不存在");

		}
	}


	/**
	 * Builds the red delete icon whose onclick passes the id to removePro. getFormImpExpsHtmlList
	 * puts it in the last cell of each row.
	 */
	@SuppressWarnings("unused")
	private String getRemoveButton(String id, int index) {
		return "<span class=\"awsui-iconfont\" style=\"cursor:pointer;color:red\" " + " onclick=\"removePro(this,'" + id + "');return false;\">&#58918;</span>";
	}

	
	/**
	 * 修改按钮
	 * @param id
	 * @param index
	 * @return
	 */
	@SuppressWarnings("unused")
	private String getModifyButton(String id, int index) {
		// Builds a hidden checkbox named chk_<index> holding the id, plus a link that calls
		// modifyBut with that id.
		return "<input style='display:none;' type=checkbox name='chk_" + index + "' value =" + id + " >"
				+ "<a style='display:inline-block' href='#' onclick=\"modifyBut(this,'" + id + "');return false;\"><img src='../apps/_bpm.platform/img/model/comments.gif' style='vertical-align: text-top;' bordor='0'/></a>";
	}

	
	/**
	 * 展现按钮列表html
	 * @param userTaskModel
	 * @param elementId
	 * @return
	 */
	private String getButtonListHtml(UserTaskModel userTaskModel, String elementId) {
		// Renders each extension button as a row: a hidden buttonJsonHidden value with the button
		// as hand-built JSON, the label, a description, edit, authorization and delete icons, and
		// ordering arrows placed like those of the approval menu rows. The hidden buttonListNum
		// input holds the button count.
		StringBuilder listHtml = new StringBuilder();
		List<ButtonModel> buttons = userTaskModel.getButtons();
		listHtml.append("<input type='hidden' id='buttonListNum' value='" + buttons.size() + "'/>");
		for (int i = 0; i < buttons.size(); i++) {
			ButtonModel button = buttons.get(Integer.valueOf(i));
			String buttonUp = "<i onClick=\"butExecOrder(this,'up');return false;\" class='awsui-iconfont order_icon'>&#xe70f;</i>";
			String buttonDown = "<i onClick=\"butExecOrder(this ,'down');return false;\" class='awsui-iconfont order_icon'>&#xe707;</i>";
			// The JSON is written by hand, with beforeScript, returnType and afterScript left
			// blank, and only clazz has its quotes backslash-escaped. The whole text is
			// HTML-escaped when it is placed in the value attribute.
			String buttonJson = "{\"id\":\"" + button.getId() + "\",\"label\":\"" + button.getLabel() + "\",\"clazz\":\"" + button.getClazz().replaceAll("\"", "\\\\\"").replaceAll("'", "\\\\'") + "\",\"beforeScript\":\"" + ""
					+ "\",\"isSaveForm\":" + button.isSaveForm() + ",\"target\":\"" + button.getTarget() + "\",\"returnType\":\"" + "" + "\",\"afterScript\":\"\",\"features\":\"" + button.getFeatures() + "\"}";
			// features is unescaped with JavascriptEscape before parsing, and its actionType and
			// rwStatus keys decide the description.
			String features = JavascriptEscape.unescape(button.getFeatures());
			JSONObject featuresObj = new JSONObject();
			featuresObj = JSON.parseObject(features);
			listHtml.append("<div class='console-item'><div class='console-main'>");
			listHtml.append("<input type='hidden' name='buttonJsonHidden' value='" + escapeHtml(buttonJson) + "'/>");
			listHtml.append("<div class='awsui-col-sm-2 awsui-col-md-2 awsui-col-xs-2'>");
			listHtml.append("<span class='console-opt-title'>" + escapeHtml(button.getLabel()) + "</span>");
			listHtml.append("</div>"); // console-opt-item
			listHtml.append("<div class='awsui-col-sm-8 awsui-col-md-8 awsui-col-xs-8'><span class='console-type'>");

			boolean isScript = false;
			// A JavaScript action shows only JavaScript plus the localized execute word. Other
			// buttons show the class (if any), whether the form is saved first, and the target.
			if (featuresObj.containsKey("actionType")) {
				if (featuresObj.get("actionType").equals("JavaScript")) {
					isScript = true;
					listHtml.append("JavaScript" + I18nRes.findValue("_bpm.platform", "执行") + ",");
				} else {
					listHtml.append(button.getClazz().equals("") ? "" : escapeHtml(button.getClazz()) + ",")
					.append(button.isSaveForm() ? I18nRes.findValue("_bpm.platform", "执行前保存表单") : I18nRes.findValue("_bpm.platform", "执行前不保存表单")).append(",");
					listHtml.append(escapeHtml(button.getTarget()));
				}
			} else {
				listHtml.append(button.getClazz().equals("") ? "" : escapeHtml(button.getClazz()) + ",")
				.append(button.isSaveForm() ? I18nRes.findValue("_bpm.platform", "执行前保存表单") : I18nRes.findValue("_bpm.platform", "执行前不保存表单")).append(",");
				listHtml.append(escapeHtml(button.getTarget()));
			}

			String rwSta = "";
			// rwStatus entries are joined with 、, so ["read","write"] becomes read、write. A
			// separating comma is added only for a non-script button that has a target.
			if (featuresObj.containsKey("rwStatus")) {
				for (int k = 0; k < featuresObj.getJSONArray("rwStatus").size(); k++) {
					rwSta += featuresObj.getJSONArray("rwStatus").getString(k) + "、";
				}
				if (!UtilString.isEmpty(rwSta)) {
					rwSta = rwSta.substring(0, rwSta.length() - 1);
				}
			}
			if (rwSta.length() > 0) {
				listHtml.append(isScript == false && button.getTarget().length() != 0 ? "," : "").append(escapeHtml(rwSta));
			}

			listHtml.append("</span></div>");
			listHtml.append("<div class='extend_op'><span>");
			listHtml.append("<i onclick=\"modifyBut(this,'" + button.getId() + "');return false;\" class='awsui-iconfont'>&#58934;</i>");
			listHtml.append("<a onclick=\"authBut('" + getContext().getSessionId() + "','" + button.getId() + "','" + ExtButtonACCM.resourceType
					+ "'); return false;\"  class='awsui-iconfont'><img src='../apps/_bpm.platform/img/model/primaryKey.gif'></a>");
			listHtml.append(
					"<i onclick=\"btnRemovePro(this,'" + button.getId() + "');return false;\" class='awsui-iconfont remove_icon'>&#58918;</i>");

			listHtml.append("<span class='ordercls " + (buttons.size() > 2 ? "up_down" : "") + "'>");
			// Bitwise & on the 1/0 ints gives the same test as for the menu rows: an up arrow when
			// i > 0 and there are at least two buttons, and a down arrow unless the button is the
			// last.
			listHtml.append(((i > 0 ? 1 : 0) & (buttons.size() > 1 ? 1 : 0)) != 0 ? buttonUp : "").append(i < buttons.size() - 1 ? buttonDown : "");
			listHtml.append("</span></span></div>");
			listHtml.append("</div></div>");

		}

		return listHtml.toString();
	}

	
	/**
	 * Select of return types: the stored value comes first and is preselected by position,
	 * followed by the other constants. A stored value outside the three constants still appears
	 * first, and with no stored value the three appear in fixed order.
	 */
	private String getReturn(String r) {
		StringBuilder t = new StringBuilder();
		String[] ss = { ButtonModel.RETURN_AJAX, ButtonModel.RETURN_HTML, ButtonModel.RETURN_REFRESHFORM };
		t.append("<select class='awsui-select' id = 'butReturn' name = 'butReturn' onchange = 'returnChange(this.value);'>");
		if (r != null && !"".equals(r)) {
			t.append("<option value = '" + r + "'>" + r);
			for (int i = 0; i < ss.length; i++) {
				if (!ss[i].equals(r)) {
					t.append("<option value = '" + ss[i] + "'>" + ss[i]);
				}
			}
		} else {
			for (int i = 0; i < ss.length; i++) {
				t.append("<option value = '" + ss[i] + "'>" + ss[i]);
			}
		}
		t.append("</select>");
		return t.toString();
	}


	/**
	 * Same layout for the target styles. The other options are localized, while the stored one is
	 * shown as stored.
	 */
	private String getTarget(String target) {
		StringBuilder t = new StringBuilder();
		String[] ss = { ButtonModel.STYLE_FORM, ButtonModel.STYLE_AJAX };
		t.append("<select id = 'butTarget' name = 'butTarget' onchange = 'targetChange(this.value);'>");
		if (target != null && !"".equals(target)) {
			t.append("<option value = '" + target + "'>" + target);
			for (int i = 0; i < ss.length; i++) {
				if (!ss[i].equals(target)) {
					t.append("<option value = '" + ss[i] + "'>" + I18nRes.findValue("_bpm.platform", ss[i]));
				}
			}
		} else {
			for (int i = 0; i < ss.length; i++) {
				t.append("<option value = '" + ss[i] + "'>" + I18nRes.findValue("_bpm.platform", ss[i]));
			}
		}
		t.append("</select>");
		return t.toString();
	}

	/**
	 * 获取“表单导入导出”相关配置
	 * 
	 * @param pd
	 * @param model
	 * @param macroLibraries
	 */
	public void getFormImpExpsHtmlList(ProcessDefinition pd, final UserTaskModel model,
			final Map<String, Object> macroLibraries) {
		// Fills the import/export tab: a source select built from the task's form sets, action and
		// data-type options, and one table row per stored rule. The PDF-related options appear
		// only while the app checked here is active. listImpExpTRMaxNum is the stored rule count,
		// including rules that are skipped.
		StringBuilder sourceId = new StringBuilder();
		sourceId.append(getFormSetsSelectOption(model.getFormSets()));

		StringBuilder action = new StringBuilder();
		action.append("<option value=''>" + I18nRes.findValue("_bpm.platform", "请选择") + "...</option>")
				.append("<option value=Import>" + I18nRes.findValue("_bpm.platform", "允许用户从本地导入") + "</option>")
				.append("<option value=Export>" + I18nRes.findValue("_bpm.platform", "允许用户导出至PC机") + "</option>");
		action.append(
				"<option value=Copy>" + I18nRes.findValue("_bpm.platform", "允许用户复制该记录") + "</option>");

		if (SDK.getAppAPI().isActive("com.evvalio.apps.htmltopdf")) {
			// 是否在线安装htmltopdf插件
			action.append(
					"<option value=exportPDF>" + I18nRes.findValue("_bpm.platform", "允许用户导出PDF") + "</option>");
		}

		StringBuilder dataType = new StringBuilder();
		dataType.append("<option value=Excel>Excel" + I18nRes.findValue("_bpm.platform", "文件") + "</option>")
				.append("<option value=Record>" + I18nRes.findValue("_bpm.platform", "数据记录") + "</option>");
		if (SDK.getAppAPI().isActive("com.evvalio.apps.htmltopdf")) {
			// 是否在线安装htmltopdf插件
			dataType.append("<option value=PDF>PDF" + I18nRes.findValue("_bpm.platform", "文件") + "</option>");
		}

		StringBuilder listHtml = new StringBuilder();

		java.util.List<FormImpExpModel> formImpExps = model.getFormImpExps();
		for (int i = 0; i < formImpExps.size(); i++) {
			FormImpExpModel formImpExpModel = formImpExps.get(i);

			String sourceTitle = "No Support";
			String formTitle = "No Support";
			String formId = "";
			// A sourceId of "0" means no source and keeps the No Support titles. A PDF export of
			// the main form stores a form id. Every other rule stores a sub-form item id, and a
			// rule whose item is gone is skipped without a row.
			if (!formImpExpModel.getSourceId().equals(String.valueOf(0))) {
				if (formImpExpModel.getActionType().equals("exportPDF")
						&& formImpExpModel.getExchangeType().equals("PDF")) {
					formTitle = I18nRes.findValue("_bpm.platform", "主表单");
					FormModel fromModel = FormCache.getInstance().getModel(formImpExpModel.getSourceId());
					if (fromModel != null) {
						sourceTitle = I18nRes.findValue("_bpm.platform", "主表");
						formTitle = fromModel.getTitle();
						formId = fromModel.getId();
					}
				} else {
					FormItemModel tmpModel = FormCache.getInstance().getItemModel(formImpExpModel.getSourceId());
					if (tmpModel == null) {
						continue;
					}

					FormModel fromModel = FormCache.getInstance().getModel(tmpModel.getFormId());
					if ((tmpModel != null) && (fromModel != null)) {
						sourceTitle = I18nRes.findValue("_bpm.platform", "子表") + ":"
								+ I18nRes.findValue("_bpm.platform", tmpModel.getTitle());
						formTitle = fromModel.getTitle();
						formId = fromModel.getId();
					}
				}
			}
			// Values are escaped because they land inside single-quoted attributes, and escapeHtml
			// turns ' into &#39;.
			listHtml.append("<tr formname='" + escapeHtml(formTitle) + "' formid='" + escapeHtml(formId) + "'>");

			listHtml.append("<td><input type='hidden' name='iaeId' value='").append(escapeHtml(formImpExpModel.getId()))
					.append("'/><img src='../commons/img/model/biz/form16.png' style='margin-top:-4px' width='16' >"
							+ I18nRes.findValue("_bpm.platform", "表单") + "：")
					.append(escapeHtml(I18nRes.findValue("_bpm.platform", formTitle))).append("</td>");

			listHtml.append("<td><input type='hidden' name='sourceId' value='").append(escapeHtml(formImpExpModel.getSourceId()))
					.append("'/><img src='../commons/img/model/biz/bo16.png' style='margin-top:-4px' width='16'>")
					.append(escapeHtml(I18nRes.findValue("_bpm.platform", sourceTitle))).append("</td>");

			listHtml.append("<td><input type='hidden' name='actionType' value='")
					.append(escapeHtml(formImpExpModel.getActionType())).append("'/>")
					.append(escapeHtml(formImpExpModel.getActionType())).append("</td>");

			listHtml.append("<td><input type='hidden' name='exchangeType' value='")
					.append(escapeHtml(formImpExpModel.getExchangeType())).append("'/>");

			// Each known exchange type closes the cell with its icon or text and label.
			if (formImpExpModel.getExchangeType().equals("Excel")) {
				listHtml.append(
						"<img src='../commons/img/fileSuffix/xls.png' style='margin-top:-4px' width='16px' align='absmiddle'> Excel"
								+ I18nRes.findValue("_bpm.platform", "文件") + "</td>");
			} else if (formImpExpModel.getExchangeType().equals("PDF")) {
				listHtml.append(
						"<img src='../commons/img/fileSuffix/pdf.png' width='16px' style='margin-top:-4px' align='absmiddle'> PDF"
								+ I18nRes.findValue("_bpm.platform", "文件") + "</td>");
			}
			if (formImpExpModel.getExchangeType().equals("Record")) {
				listHtml.append(I18nRes.findValue("_bpm.platform", "数据记录") + "</td>");
			}
			listHtml.append("<td align='center' nowrap>").append(getRemoveButton(formImpExpModel.getId(), i + 1))
					.append("</td>");
			listHtml.append("</tr>");
		}

		macroLibraries.put("source", sourceId.toString());
		macroLibraries.put("action", action.toString());
		macroLibraries.put("dataType", dataType.toString());
		macroLibraries.put("listImpExp", listHtml.toString());
		macroLibraries.put("listImpExpTRMaxNum", formImpExps.size());
	}


	/**
	 * 获取表单集合选项
	 * 
	 * @param formSets
	 * @return
	 */
	public String getFormSetsSelectOption(java.util.List<FormSetModel> formSets) {
		// Adds one optgroup per form set whose form is cached. The group offers mainform while the
		// app checked there is active, plus an option per sub-form item whose BO model exists,
		// labelled with the sub-table title, the storage title and the BO name. Missing forms and
		// BO models are skipped, and the first option is an empty please-select.
		StringBuilder sourceId = new StringBuilder();
		sourceId.append("<option value=''>" + I18nRes.findValue("_bpm.platform", "请选择") + "...</option>");
		for (int j = 0; j < formSets.size(); j++) {
			FormSetModel formSetModel = formSets.get(j);
			FormModel fromModel = FormCache.getInstance().getModel(formSetModel.getFormId());
			if ((formSetModel != null) && (fromModel != null)) {
				java.util.List<FormItemModel> sheetList = FormCache.getInstance()
						.getSubFormItemList(fromModel.getId());
				sourceId.append("<optgroup label=\"" + escapeHtml(fromModel.getTitle()) + "\">");
				if (SDK.getAppAPI().isActive("com.evvalio.apps.htmltopdf")) {
					sourceId.append("<option value='mainform'>" + I18nRes.findValue("_bpm.platform", "主表单") + "</option>");
				}
				if (sheetList.size() > 0) {
					for (int i = 0; i < sheetList.size(); i++) {
						FormItemModel formItemModel = sheetList.get(Integer.valueOf(i));
						BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
						if ((formItemModel != null) && (boModel != null)) {
							sourceId.append("<option value='").append(escapeHtml(formItemModel.getId()))
									.append("'>" + I18nRes.findValue("_bpm.platform", "子表标题") + "：")
									.append(escapeHtml(I18nRes.findValue("_bpm.platform", formItemModel.getTitle())))
									.append("；" + I18nRes.findValue("_bpm.platform", "存储") + "：")
									.append(escapeHtml(I18nRes.findValue("_bpm.platform", boModel.getTitle()))).append("(")
									.append(escapeHtml(I18nRes.findValue("_bpm.platform", boModel.getName()))).append(")</option>");
						}
					}
				}
				sourceId.append(" </optgroup>");
			}
		}
		return sourceId.toString();
	}


	/**
	 * 构建改造活动定时器监控
	 * 
	 * @param processDefModel
	 * @param userTaskModel
	 * @param macroLibraries
	 */
	public void getMonitorings(ProcessDefinition processDefModel, UserTaskModel userTaskModel,
			Map<String, Object> macroLibraries) {
		// Builds the monitoring tab. Its parts are an action select whose codes each match a
		// branch in getCostHtml, a target-task select without the current task, a timing-basis
		// select, the rendered rule list, and the timeout mail templates with isdefault 1
		// preselected. It also writes list and sid into the shared map.
		boolean isTaskTimeoutAppActive = SDK.getAppAPI().isActive("com.evvalio.apps.addons.tasktimeout");
		boolean isMailAppActive = SDK.getAppAPI().isActive("com.evvalio.apps.addons.mail");

		// sid here is an HTML hidden input, not the bare id, and getPropertiesPage replaces this
		// key after the helpers have run.
		String sid = "<input type=hidden name=sid value=" + super.getContext().getSessionId() + ">\n";
		// 动作选项列表
		StringBuilder costPolicy = new StringBuilder();
		costPolicy.append("<option value=''>" + I18nRes.findValue("_bpm.platform", "请选择") + "...</option>");
		costPolicy.append("<option value=").append(-99).append(">" + I18nRes.findValue("_bpm.platform", "无动作只记录日志")
				+ "</option>");
		costPolicy.append("<option value=").append(-1)
				.append(">" + I18nRes.findValue("_bpm.platform", "自动向下执行") + "</option>");
		costPolicy.append("<option value=").append(-4)
				.append(">" + I18nRes.findValue("_bpm.platform", "自动退回到上个节点") + "</option>");
		costPolicy.append("<option value=").append(-6)
				.append(">" + I18nRes.findValue("_bpm.platform", "给办理者发送超时提醒") + "</option>");
		costPolicy.append("<option value=").append(-100)
				.append(">" + I18nRes.findValue("_bpm.platform", "触发一个自定义事件") + "</option>");
		costPolicy.append("<option value=").append(-10)
				.append(">" + I18nRes.findValue("_bpm.platform", "跳转到指定节点") + "</option>");
		costPolicy.append("<option value=").append(-15)
				.append(">" + I18nRes.findValue("_bpm.platform", "结束流程") + "</option>");
		costPolicy.append("<option value=").append(-20)
				.append(">" + I18nRes.findValue("_bpm.platform", "执行一个SQL语句") + "</option>");

		// 目标节点列表
		StringBuilder taskNodes = new StringBuilder();
		java.util.List<UserTaskModel> userTaskModels = processDefModel.getUserTaskList();
		new JSONArray();
		for (int i = 0, size = userTaskModels.size(); i < size; i++) {
			UserTaskModel otherTaskModel = userTaskModels.get(i);
			if (otherTaskModel.getId().equals(userTaskModel.getId())) {
				continue;
			} else {
				taskNodes.append("<option value=").append(escapeHtml(otherTaskModel.getId())).append(">")
						.append(escapeHtml(I18nRes.findValue("_bpm.platform", otherTaskModel.getName()))).append("</option>");
			}
		}

		// 计算类型
		StringBuilder calcType = new StringBuilder();
		// Timing-basis values: 0 counts from receipt, 1 from reading, 3 is a fixed schedule, and 2
		// takes its time from business data. getCostHtml labels calcType with the same numbers.
		calcType.append("<option value='0'>" + I18nRes.findValue("_bpm.platform", "从接收到任务后开始计算")
				+ "</option><option value=1>" + I18nRes.findValue("_bpm.platform", "从阅读任务后开始计算")
				+ "</option><option value=3>" + I18nRes.findValue("_bpm.platform", "固定的周期频率") + "</option>"
				+ "<option value=2>" + I18nRes.findValue("_bpm.platform", "时间来自业务数据") + "...</option></select>");

		// 定时监控列表
		java.util.List<MonitoringModel> monitoringModels = userTaskModel.getMonitorings();
		StringBuilder listHtml = getCostHtml(monitoringModels, processDefModel);

		// 构建可选邮件模板
		StringBuilder costMailTemplateListHtml = new StringBuilder();
		if (SDK.getAppAPI().isActive("com.evvalio.apps.addons.mail")) {
			// 目前的邮件模板类型为taskTimeoutNotification，故采用如下的逻辑
			String queryMailTemplateAslp = "aslp://com.evvalio.apps.addons.mail/queryTemplatesByType";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("type", "taskTimeoutNotification");
			ResponseObject responseObject = SDK.getAppAPI().callASLP(SDK.getAppAPI().getAppContext("_bpm.platform"),
					queryMailTemplateAslp, params);
			if (responseObject.isOk()) {
				String mailTemplatesStr = responseObject.toDataString();
				if (mailTemplatesStr.startsWith("\"") && mailTemplatesStr.endsWith("\""))
					mailTemplatesStr = mailTemplatesStr.substring(1, mailTemplatesStr.length() - 1);

				JSONArray mailTemplateJA = JSON.parseArray(mailTemplatesStr);
				for (int i = 0; i < mailTemplateJA.size(); i++) {
					JSONObject mailTemplateJO = mailTemplateJA.getJSONObject(i);
					String selected = mailTemplateJO.getIntValue("isdefault") == 1 ? "selected" : "";
					costMailTemplateListHtml
							.append("<option " + selected + " value='" + escapeHtml(mailTemplateJO.getString("id")) + "' >"
									+ escapeHtml(I18nRes.findValue("_bpm.platform", mailTemplateJO.getString("name"))) + "</option>");
				}
			}
		}

		// 填充宏，动作选项列表/目标节点列表/计算类型/定时监控列表
		macroLibraries.put("costPolicy", costPolicy.toString());
		macroLibraries.put("taskNodes", taskNodes);
		macroLibraries.put("calcType", calcType.toString());
		macroLibraries.put("list", listHtml.toString());
		macroLibraries.put("sid", sid);
		macroLibraries.put("costMailTemplateListHtml", costMailTemplateListHtml.toString());
		
		macroLibraries.put("constList", monitoringModels.size());
		macroLibraries.put("isTaskTimeoutAppActive", isTaskTimeoutAppActive);
		macroLibraries.put("isMailAppActive", isMailAppActive);
	}

  /*
   * Renders each monitoring rule as a table row followed by hidden inputs
   * holding the rule's settings for the client-side editor.
   */
  private StringBuilder getCostHtml(List<MonitoringModel> monitoringModelList, ProcessDefinition processDefModel) {
    // Each rule is rendered as "if <condition> then <action>". calcType 0, 1 and 3 get fixed
    // labels, and 2 shows advanceDuration. A fixed schedule shows its cron text, durations -100
    // and -101 have their own labels, and any other duration is shown as hours. The hidden inputs
    // use index i + 1, while the edit handler receives i.
    StringBuilder listHtml = new StringBuilder();
    for (int i = 0; i < monitoringModelList.size(); i++) {
      int index = i + 1;
      MonitoringModel model = monitoringModelList.get(i);
      listHtml.append("<tr>");
      listHtml.append("<td style='width:300px'>");
      if (model.getCalcType() == 0) {
        listHtml.append(I18nRes.findValue("_bpm.platform", "从接收到任务后开始计算"));
      } else if (model.getCalcType() == 1) {
        listHtml.append(I18nRes.findValue("_bpm.platform", "从阅读任务后开始计算"));
      } else if (model.getCalcType() == 2)
        listHtml.append(escapeHtml(model.getAdvanceDuration()));
      else if (model.getCalcType() == 3) {
        listHtml.append(I18nRes.findValue("_bpm.platform", "固定的周期频率"));
      }
      listHtml.append("</td>");

      listHtml.append(
          "<td><div style=\"font-size:12px;color:#aaaaaa;line-height:20px\">如果&nbsp;");
      if (model.getCalcType() == 3) {
        listHtml.append(escapeHtml(getCostTextViewName(model.getTiggerCron())));
      } else if (model.getDuration().equals("-100")) {
        listHtml.append(I18nRes.findValue("_bpm.platform", "超过合理时限"));
      } else if (model.getDuration().equals("-101")) {
        listHtml.append(I18nRes.findValue("_bpm.platform", "超过宽延时限"));
      } else {
        listHtml.append(I18nRes.findValue("_bpm.platform", "超过") + "<font color=red>").append(escapeHtml(model
            .getDuration())).append("</font>" + I18nRes.findValue("_bpm.platform", "小时"));
      }
      if (UtilString.isNotEmpty(model.getAdvanceRule())) {
        listHtml.append("&nbsp;且&nbsp;").append(escapeHtml(model.getAdvanceRule()));
      }
      listHtml.append("</div>");
      listHtml.append(
          "<div style=\"font-size:12px;color:#aaaaaa;line-height:20px\">那么&nbsp;");
      // For action -6, a mailTemplate containing [ and ] is parsed as an array of channel entries,
      // and their channel words are listed. Any other value is a single mail template id, which is
      // fetched and shown as mail. Example: [{notifyType:mail},{notifyType:message}] lists the
      // mail and SMS words separated by a space, with the trailing space removed.
      if (model.getActionType() == -6) {
        String templateConfig = model.getMailTemplate();
        if ((templateConfig.contains("[")) && (templateConfig.contains("]"))) {
          JSONArray templateConfigArr = JSONArray.parseArray(templateConfig);
          String notifyType = "";
          for (int j = 0; j < templateConfigArr.size(); j++) {
            JSONObject template = templateConfigArr.getJSONObject(j);
            if ("mail".equals(template.getString("notifyType"))) {
              notifyType = notifyType + "邮件 ";
            } else if ("message".equals(template.getString("notifyType"))) {
              notifyType = notifyType + "短信 ";
            } else if ("dingTalk".equals(template.getString("notifyType"))) {
              notifyType = notifyType + "阿里钉钉 ";
            } else if ("enterpriseWechat".equals(template.getString("notifyType"))) {
              notifyType = notifyType + "微信 ";
            } else if ("feishu".equals(template.getString("notifyType"))) {
              notifyType = notifyType + "飞书 ";
            }
          }
          if (notifyType.length() > 0)
            notifyType = notifyType.substring(0, notifyType.length() - 1);
          listHtml.append(I18nRes.findValue("_bpm.platform", "给办理者发送超时提醒") + "，" + I18nRes
              .findValue("_bpm.platform", "提醒方式为") + "[" + notifyType + "]");
        } else {
          String templateUrl = "aslp://com.evvalio.apps.addons.mail/getTemplate";
          Map<String, Object> params = new HashMap<String, Object>();
          params.put("id", model.getMailTemplate());
          ResponseObject responseObject = SDK.getAppAPI().callASLP(
              SDK.getAppAPI().getAppContext("_bpm.platform"), templateUrl, params);
          JSONObject mailTemplateJO = new JSONObject();
          if (responseObject.isOk()) {
            mailTemplateJO = JSON.parseObject(responseObject.toDataString());
          }
          String templeteLink = "邮件";
          listHtml.append(I18nRes.findValue("_bpm.platform", "给办理者发送超时提醒") + "，" + I18nRes
              .findValue("_bpm.platform", "提醒方式为") + "[" + templeteLink + "]");
        }
      } else if (model.getActionType() == -1) {
        listHtml.append(I18nRes.findValue("_bpm.platform", "自动向下执行"));
      } else if (model.getActionType() == -4) {
        listHtml.append(I18nRes.findValue("_bpm.platform", "自动退回到上个节点"));
      } else if (model.getActionType() == -99) {
        listHtml.append(I18nRes.findValue("_bpm.platform", "无动作只记录日志"));
      } else if (model.getActionType() == -100) {
        listHtml.append(I18nRes.findValue("_bpm.platform", "触发一个自定义事件") + "："
            + escapeHtml(model.getAdvanceEventClazz()));
      } else if (model.getActionType() == -10) {
        // For a jump target, the name, with node id and participants in its title, is shown only
        // when the node still exists in the definition.
        ActivityModel am = processDefModel.getTasks().get(model.getTaskNodeId());
        String showName = (am != null) ? "<span title='节点：" + escapeHtml(am.getNameI18N()) + "<br>节点ID：" +
            escapeHtml(model.getTaskNodeId()) + "<br>参与人：" + escapeHtml(model.getTaskTarget()) + "'>" + escapeHtml(am.getNameI18N()) +
            "</span>" : "";
        listHtml.append(I18nRes.findValue("_bpm.platform", "跳转指点节点") + "：" + showName);
      } else if (model.getActionType() == -15) {
        listHtml.append(I18nRes.findValue("_bpm.platform", "结束流程"));
      } else if (model.getActionType() == -20) {
        listHtml.append(I18nRes.findValue("_bpm.platform", "执行一个SQL语句") + "：<span title=\"" + escapeHtml(model
            .getExcuteSql()) + "\">" + escapeHtml(model.getExcuteSql()) + "</span>");
      }
      // A positive score appends the performance deduction; zero or a negative score adds nothing.
      if (model.getScore() > 0) {
        listHtml.append("&nbsp;扣绩效分" + model.getScore());
      }
      listHtml.append("</div></td>");
      // The rule id is JavaScript-escaped for the quoted argument and then HTML-escaped for the
      // attribute. The browser undoes the HTML layer before it runs the handler, so the order of
      // the two escapes matters.
      listHtml.append(
          "<td  style='width:50px' align='center'><span class=\"awsui-iconfont datas_list_btn_edit\" style=\"cursor:pointer;margin-right:10px\"  onclick=\"monitoringRender.edit(" +
              i + ");return false;\">&#58934;</span><span class=\"awsui-iconfont datas_list_btn_del\" style=\"cursor:pointer;color:red\"  onclick=\"monitoringRender.remove(this,'" + escapeHtml(escapeJs(model
              .getId())) + "');return false;\">&#58918;</span></td>");
      listHtml.append("</tr>");
      listHtml.append("<input type='hidden' id='tempId_" + index + "' value='" + escapeHtml(model.getId()) + "'>"); 
      listHtml.append("<input type='hidden' id='tempCalcType_" + index + "' value='" + model.getCalcType() + "'>"); 
      listHtml.append("<input type='hidden' id='tempActionType_" + index + "' value='" + model.getActionType() + "'>"); 
      listHtml.append("<input type='hidden' id='tempAdvanceDuration_" + index + "' value='" + escapeHtml(model.getAdvanceDuration()) + "'>"); 
      listHtml.append("<input type='hidden' id='tempAdvanceEventClazz_" + index + "' value='" + escapeHtml(model.getAdvanceEventClazz()) + "'>"); 
      listHtml.append("<input type='hidden' id='tempAdvanceRule_" + index + "' value='" + escapeHtml(model.getAdvanceRule()) + "'>");
      listHtml.append("<input type='hidden' id='tempDuration_" + index + "' value='" + escapeHtml(model.getDuration()) + "'>");
      listHtml.append("<input type='hidden' id='tempMailTemplate_" + index + "' value='" + escapeHtml(model.getMailTemplate()) + "'>");
      listHtml.append("<input type='hidden' id='tempMailTo_" + index + "' value='" + escapeHtml(model.getMailTo()) + "'>");
      listHtml.append("<input type='hidden' id='tempScore_" + index + "' value='" + model.getScore() + "'>");
      listHtml.append("<input type='hidden' id='tempTaskNodeId_" + index + "' value='" + escapeHtml(model.getTaskNodeId()) + "'>");
      listHtml.append("<input type='hidden' id='tempTaskTarget_" + index + "' value='" + escapeHtml(model.getTaskTarget()) + "'>");
      listHtml.append("<input type='hidden' id='tempExcuteSql_" + index + "' value=\"" + escapeHtml(model.getExcuteSql()) + "\">");
      listHtml.append("<input type='hidden' id='tempgetTiggerCron_" + index + "' value='" + escapeHtml(model.getTiggerCron()) + "'>");
    }
    return listHtml;
  }


  /*
   * Turns a colon-separated schedule (rule type first, hour and minute last)
   * into a readable label.
   */
  public String getCostTextViewName(String costText) {
    // Blank input gives an empty label. The first colon field is the rule and must be an integer,
    // as Integer.parseInt requires. The formats are: 0 daily 0:h:m, 1 weekly 1:days:h:m, 2 monthly
    // 2:days:h:m, 3 quarterly 3:month:day:h:m, and 4 yearly 4:month:day:h:m. Commas in day lists
    // become full-width commas. Example: 1:1,3:09:30 reads weekly, weekdays (1，3), (09:30). Any
    // other rule number gives an empty label.
    if ((costText == null) || (costText.trim().length() == 0)) {
      return "";
    }
    String[] cost = costText.split(":");
    int rule = Integer.parseInt(cost[0]);
    StringBuilder viewName = new StringBuilder();
    switch (rule) {
    case 0:
      String h = cost[1];
      String m = cost[2];
      viewName.append(I18nRes.findValue("_bpm.platform", "每日") + "，(" + h + ":" + m + ")");
      break;
    case 1:
      h = cost[2];
      m = cost[3];
      viewName.append(I18nRes.findValue("_bpm.platform", "每周") + "，" + I18nRes.findValue("_bpm.platform", "星期") + "(" + 
          cost[1].replaceAll(",", "，") + ")，(" + h + ":" + m + ")");
      break;
    case 2:
      h = cost[2];
      m = cost[3];
      viewName.append(I18nRes.findValue("_bpm.platform", "每月") + "，" + I18nRes.findValue("_bpm.platform", "第") + "(" + 
          cost[1].replaceAll(",", "，") + ")" + I18nRes.findValue("_bpm.platform", "天") + "，(" + h + ":" + m + ")");
      break;
    case 3:
      h = cost[3];
      m = cost[4];
      viewName.append(I18nRes.findValue("_bpm.platform", "每季度") + "，" + I18nRes.findValue("_bpm.platform", "第") + "(" + cost[1] + ")" + 
          I18nRes.findValue("_bpm.platform", "月") + "，" + I18nRes.findValue("_bpm.platform", "第") + "(" + cost[2] + ")" + 
          I18nRes.findValue("_bpm.platform", "天") + "，(" + h + ":" + m + ")");
      break;
    case 4:
      h = cost[3];
      m = cost[4];
      viewName.append(I18nRes.findValue("_bpm.platform", "每年") + "，" + I18nRes.findValue("_bpm.platform", "第") + "(" + cost[1] + ")" + 
          I18nRes.findValue("_bpm.platform", "月") + "，" + I18nRes.findValue("_bpm.platform", "第") + "(" + cost[2] + ")" + 
          I18nRes.findValue("_bpm.platform", "天") + "，(" + h + ":" + m + ")");
    }

    return viewName.toString();
  }


  /*
   * Builds a tree of business object columns for the forms listed in source,
   * optionally filtered by the "filterVal" of extend.
   */
  public static String getColumnInfoBySource(UserContext uc, String source, String extend) {
    // source is a JSON array of {formId}. For each form, the BO of its first form item is listed
    // as one group of columns, keyed by BO id in insertion order, and a column id is <BO
    // name>.<field name>. When filterVal is set, a column is kept if the field name contains the
    // upper-cased filter or the title contains the filter as typed; name keeps USER_NAME. Groups
    // left without columns are omitted. Any exception is printed, and an ok response, possibly
    // without selDatas, is returned.
    ResponseObject result = ResponseObject.newOkResponse();
    try {
      String filterVal = null;
      boolean isFilter = false;
      if (UtilString.isNotEmpty(extend)) {
        JSONObject extendobj = JSONObject.parseObject(extend);
        filterVal = extendobj.getString("filterVal");
        isFilter = !UtilString.isEmpty(filterVal);
      }

      if (UtilString.isNotEmpty(source)) {
        JSONArray formInfo = JSONArray.parseArray(source);
        JSONArray selectData = new JSONArray();
        Map<String, JSONObject> boInfoMap = new LinkedHashMap<String, JSONObject>();
        int size = formInfo.size();
        for (int i = 0; i < size; i++) {
          JSONObject formObj = formInfo.getJSONObject(i);
          String formId = formObj.getString("formId");
          FormModel formModel = FormCache.getInstance().get(formId);
          List<FormItemModel> formItems = formModel.getFormItems();
          String mainBoId = formItems.get(0).getBoModelId();
          String formName = formModel.getTitleI18N();
          if (!UtilString.isEmpty(mainBoId)) {
            BOModel boModel = (BOModel) (Object) BOCache.getInstance().getModel(mainBoId);
            int boItemCount = boModel.getBoItems().size();
            for (int j = 0; j < boItemCount; j++) {
              BOItemModel boItem = boModel.getBoItems().get(j);
              String fieldName = boItem.getName();

              String boDefId = boModel.getId();
              JSONObject boInfo = null;
              // Forms sharing a BO reuse the same group, whose text keeps the first form's name.
              if (boInfoMap.get(boDefId) != null) {
                boInfo = boInfoMap.get(boDefId);
              } else {
                boInfo = new JSONObject();
                String boLabel = boModel.getTitleI18N();
                String boName = boModel.getName();
                boInfo.put("text", formName + "-" + boLabel + "(" + boName + ")");
                boInfo.put("boDefId", boDefId);
                boInfo.put("boName", boName);
                boInfoMap.put(boDefId, boInfo);
              }
              JSONArray columns = null;
              if (boInfo.containsKey("children")) {
                columns = boInfo.getJSONArray("children");
              } else {
                columns = new JSONArray();
                boInfo.put("children", columns);
              }
              JSONObject column = new JSONObject();
              if (boItem != null) {
                column.put("text", boItem.getTitleI18N() + "(" + fieldName + ")");
                column.put("id", boInfo.getString("boName") + "." + fieldName);
                if ((!isFilter) || 
                    (fieldName.indexOf(filterVal.toUpperCase()) > -1) || 
                    (boItem.getTitle().indexOf(filterVal) > -1)) {
                  columns.add(column);
                }
              }
            }
          }
        }
        for (Map.Entry<String, JSONObject> entry : boInfoMap.entrySet()) {
          if (entry.getValue().getJSONArray("children").size() > 0) {
            selectData.add(entry.getValue());
          }
        }
        result.put("selDatas", selectData);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result.toString();
  }


  /**
   * Java picks the String overload for arguments typed as String, so this version serves other
   * static types. String.valueOf turns null into the text null, and the double quote becomes &#34;
   * rather than &quot;.
   */
  private static String escapeHtml(Object value) {
    String s = String.valueOf(value);
    StringBuilder sb = new StringBuilder(s.length());
    for (int k = 0; k < s.length(); k++) {
      char c = s.charAt(k);
      switch (c) {
      case '&': sb.append("&amp;"); break;
      case '<': sb.append("&lt;"); break;
      case '>': sb.append("&gt;"); break;
      case '"': sb.append("&#34;"); break;
      case '\'': sb.append("&#39;"); break;
      default: sb.append(c);
      }
    }
    return sb.toString();
  }


  /**
   * Backslashes are doubled first, so the backslashes added for quotes and line breaks are not
   * doubled again. Example: a'b followed by a newline becomes a\'b\n as literal characters, usable
   * inside a single-quoted JavaScript string.
   */
  private static String escapeJs(Object value) {
    return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")
        .replace("\r", "\\r").replace("\n", "\\n");
  }
}
