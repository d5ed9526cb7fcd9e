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

/**
 * 人工任务节点属性
 */
public class UserTaskPropertiesWeb extends BasePropertiesWeb
{
	public UserTaskPropertiesWeb(UserContext me)
	{
		super(me);
	}

	/**
	 * Resolved once, when the class is loaded.
	 */
	public static final String TASK_CLOSE_NOTIFY_TEMPLETE_DEFAULT = I18nRes.findValue("_bpm.platform", "任务通知已办理完毕");
	public static final String FORM_TO_KMS_OPTION_NONE = "none";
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
	 * Parses the button's feature JSON and returns it serialized again by fastjson.
	 */
	public static String getButFeatures(ButtonModel model)
	{
		JSONObject buttonFeatures = JSON.parseObject(model.getFeatures());
		return buttonFeatures.toString();
	}

	/**
	 * Replaces "&" first, so the "&" inside the entities added later is not escaped a second time.
	 * Null passes through as null.
	 */
	private static String escapeHtml(String text)
	{
		if (text == null)
		{
			return null;
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	@Override
	public String getPropertiesPage(String processDefId, String elementId, String extendParamJson)
	{
		// This fresh ProcessDefinition is handed to getModel before anything reads it. Everything
		// after this uses pd (user task list, gateways, ids, versions), so this call has to stay
		// first.
		ProcessDefinition pd = new ProcessDefinition();
		JSONObject ext = JSON.parseObject(extendParamJson);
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
		// The comments style and the notify message template are stored in Base64 and are decoded
		// before rendering.
		String commentsStyle = Base64Util.base64Decoder(userTaskModel.getCommentsStyle());// 常用语样式

		boolean isKMSAppActive = SDK.getAppAPI().isActive("com.evvalio.apps.kms");
		String formToKMSOption = userTaskModel.getFormToKMSOption(); //表单数据推送至知识库
		JSONObject formToKMSOptionJO = null;
		// An empty value and an unparseable value both fall back to the same default. The option
		// is "none", there are no dimensions, the card name is empty and the creator is "@uid".
		// The keys match the FORM_TO_KMS_OPTION_* constants.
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
				e.printStackTrace();
				formToKMSOptionJO = new JSONObject();
				formToKMSOptionJO.put("dimensionIdJsonArray", new JSONArray());
				formToKMSOptionJO.put("option", FORM_TO_KMS_OPTION_NONE);
				formToKMSOptionJO.put("cardName", "");
				formToKMSOptionJO.put("cardCreateUser", "@uid");
			}
		}
		String dimensionNames = "";
		// Each dimension id costs one call, made in the platform app context with the current
		// session. Failed calls are skipped, and names are joined by single spaces, e.g. "X Y".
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
					dimensionNames += JSON.parseObject(JSON.toJSONString(ro.get("dimension"))).getString("dimensionName") + " ";
				}
			}
			// Removes the one trailing space left by the loop.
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

		boolean isMultiSinkModel = true;
		boolean isMultiBranchModel = true;
		// A node with at most one incoming or outgoing flow gets its merge or branch gateway
		// setting rendered with "disabled=disabled".
		if (userTaskModel.getIncoming().size() <= 1)
		{
			isMultiSinkModel = false;
		}
		if (userTaskModel.getOutgoing().size() <= 1)
		{
			isMultiBranchModel = false;
		}

		String printMould = "";
		// An empty print config is replaced by "{}" so the template always receives JSON.
		// optionName holds the title of the chosen print form.
		if (!UtilString.isEmpty(printConfig))
		{
			JSONObject printConfigJson = JSON.parseObject(printConfig);
			printMould = printConfigJson.getString("optionName");
		}
		else
		{
			printConfig = "{}";
		}
		// The first entry, "not specified", has an empty id and is also the default display name.
		JSONArray printFormObj = new JSONArray();
		JSONObject print0 = new JSONObject();
		String printFormName = I18nRes.findValue("_bpm.platform", "不指定");
		print0.put("id", "");
		print0.put("name", I18nRes.findValue("_bpm.platform", "不指定"));
		printFormObj.add(print0);
		List<FormSetModel> formSetModelList = userTaskModel.getFormSets();
		if (formSetModelList != null && formSetModelList.size() > 0)
		{
			for (FormSetModel formSetModel : formSetModelList)
			{
				String formId = formSetModel.getFormId();
				FormModel model = (FormModel) FormCache.getInstance().get(formId);
				// Forms missing from the cache are left out. A form counts as chosen when its raw
				// title equals optionName, while the list shows the translated title. If several
				// forms share that title, all are marked active and the last one gives
				// printFormName.
				if (model != null)
				{
					JSONObject printOption = new JSONObject();
					String formName = model.getTitle();
					printOption.put("id", formId);
					printOption.put("name", I18nRes.findValue("_bpm.platform", formName));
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
		AuditMenuPosition.append("<option value='0' " + (commentPosition == 0 ? "selected" : "") + ">" + I18nRes.findValue("_bpm.platform", "表单内") + "</option>\n");
		AuditMenuPosition.append("<option value='1' " + (commentPosition == 1 ? "selected" : "") + ">" + I18nRes.findValue("_bpm.platform", "执行窗口") + "</option>\n");
		
		AuditMenuPosition.append("<option value='2' " + (commentPosition == 2 ? "selected" : "") + ">" + I18nRes.findValue("_bpm.platform", "工具栏") + "</option>\n");

		StringBuilder AuditMenuOpinion = new StringBuilder();
		// Options are emitted in the order 0, 1, 4, 5, 6, 2, with "hidden" (2) last. Any other
		// stored value leaves no option selected.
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
		// Types 1 and 2 both select option value 2, and every type other than 0, 1 and 2 selects
		// 3. No option with value 1 is offered.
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
		
		boolean isCommentsAppActive = SDK.getAppAPI().isActive("com.evvalio.apps.addons.comments");
		String commentsLibFilterData = "[";
		boolean isCommentsLibCkbox = false;
		if(isCommentsAppActive){
			isCommentsLibCkbox = true;
			final String queryCommentsCategoryAslp = "aslp://com.evvalio.apps.addons.comments/queryCommentsCategory";
			ResponseObject responseObject = SDK.getAppAPI().callASLP(SDK.getAppAPI().getAppContext("_bpm.platform"), queryCommentsCategoryAslp, new HashMap<String,Object>());
			if(responseObject.isOk()){
				JSONArray commentsLibJA = JSON.parseArray(responseObject.toDataString());
				if(commentsLibJA != null){
					String[] commentsLibFilterArr = null;
					List<String> commentsLibFilterArrCopy = null;
					// A stored filter is narrowed to categories that still exist, keeping the
					// stored order. For example, filter "A,B,C" with categories A and C becomes
					// "A,C". If the app is inactive, the call fails or the data is not an array,
					// the filter is passed on unchanged.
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
						commentsLibFilter = UtilString.join(commentsLibFilterArrCopy, ",");
					}
				}
			}
		}
		// Every appended name ends with a comma, so a comma here means at least one entry and the
		// last one is dropped. Names A and B give ["A","B"]; no names give "[]".
		if(commentsLibFilterData.indexOf(",")>0){
			commentsLibFilterData = commentsLibFilterData.substring(0,commentsLibFilterData.length()-1);
		}
		commentsLibFilterData = commentsLibFilterData + "]";
		// 显示邮件通知模板
		StringBuilder receiveMailTemplateHtml = new StringBuilder();
		StringBuilder receiveMailTemplateShow = new StringBuilder();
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
				// The data may arrive wrapped in one pair of double quotes. That pair is removed
				// so the text parses as a JSON array.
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
					// A template is marked selected only when the stored template id is non-blank
					// and equals the entry's "id".
					if (userTaskModel.getEmailNotifyTemplate() != null && userTaskModel.getEmailNotifyTemplate().trim().length() != 0)
					{
						selected = mailTemplateJO.getString("id").equals(userTaskModel.getEmailNotifyTemplate()) ? "selected" : "";
					}
					// templateContent is JavaScript-escaped, while the id and name are
					// HTML-escaped for the option markup.
					receiveMailTemplateHtml.append("<option templateContent='" + JavascriptEscape.escape(mailTemplateJO.getString("email_content")) + "' " + selected + " value='"
							+ escapeHtml(mailTemplateJO.getString("id")) + "' >" + escapeHtml(mailTemplateJO.getString("name")) + "</option>");
				}
			}
		}

		JSONArray dynamicJumpIUserTaskIdsData = new JSONArray();// 动态跳转可跳转的节点ID
		JSONArray ignoreDataUserTaskIds = new JSONArray();// 按排除人工任务类型组装排除掉不能忽略办理的人工任务
		// Tasks routed by these performer classes are never offered as ignorable.
		List<String> excludeRoute = Arrays.asList(new String[] { "com.evvalio.bpms.commons.performer.impl.user.DynamicUsers",
				"com.evvalio.bpms.commons.performer.impl.role.ClaimRole", "com.evvalio.bpms.commons.performer.impl.department.ClaimDepartment",
				"com.evvalio.bpms.commons.performer.impl.team.ClaimTeam" });// 不可忽略办理任务类型

		List<UserTaskModel> userTasks = pd.getUserTaskList();
		StringBuilder hiddenInput = new StringBuilder();
		JSONArray oneJSONArray = new JSONArray();
		JSONArray notifyApis = new JSONArray();
		String selectArrayStr = "";
		// Every user task in the definition, the current one included, goes into the jump list.
		// The same json object is also added to the ignore list, so an "active" flag set for
		// jumping shows up in both lists.
		for (int i = 0, size = userTasks.size(); i < size; i++)
		{
			UserTaskModel model = userTasks.get(i);
			JSONObject json = new JSONObject();
			json.put("id", model.getId());
			json.put("name", model.getName());
			dynamicJumpIUserTaskIdsData.add(json);

			// dynamicJumpNums is searched as plain text, so any task id that occurs anywhere
			// inside it counts as selected.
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

		// Drops the trailing comma, e.g. "t1,t2," becomes "t1,t2". When nothing was selected it
		// stays "".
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
		for (int i = 0; i < durationList.size(); i++)
		{
			String tmpValue = durationList.get(i);
			if (tmpValue.lastIndexOf("Days") > -1)
			{
				durationDays = tmpValue.substring(0, tmpValue.length() - 4);
			}
			if (tmpValue.lastIndexOf("Hours") > -1)
			{
				durationHours = tmpValue.substring(0, tmpValue.length() - 5);
			}
			if (tmpValue.lastIndexOf("Minutes") > -1)
			{
				durationMinutes = tmpValue.substring(0, tmpValue.length() - 7);
			}
			if (tmpValue.lastIndexOf("Seconds") > -1)
			{
				durationSeconds = tmpValue.substring(0, tmpValue.length() - 7);
			}
			if (tmpValue.lastIndexOf("Milliseconds") > -1)
			{
				durationMilliseconds = tmpValue.substring(0, tmpValue.length() - 12);
			}
		}

		String durationWarningDays = "0";
		String durationWarningHours = "0";
		String durationWarningMinutes = "0";
		String durationWarningSeconds = "0";
		String durationWarningMilliseconds = "0";
		// Same parsing as the expiry time above, applied to the warning time text.
		List<String> durationWarningList = new UtilString(wariningTimeDurationText).split(",");
		for (int i = 0; i < durationWarningList.size(); i++)
		{
			String tmpValue = durationWarningList.get(i);
			if (tmpValue.lastIndexOf("Days") > -1)
			{
				durationWarningDays = tmpValue.substring(0, tmpValue.length() - 4);
			}
			if (tmpValue.lastIndexOf("Hours") > -1)
			{
				durationWarningHours = tmpValue.substring(0, tmpValue.length() - 5);
			}
			if (tmpValue.lastIndexOf("Minutes") > -1)
			{
				durationWarningMinutes = tmpValue.substring(0, tmpValue.length() - 7);
			}
			if (tmpValue.lastIndexOf("Seconds") > -1)
			{
				durationWarningSeconds = tmpValue.substring(0, tmpValue.length() - 7);
			}
			if (tmpValue.lastIndexOf("Milliseconds") > -1)
			{
				durationWarningMilliseconds = tmpValue.substring(0, tmpValue.length() - 12);
			}

		}

		// 获取可以触发的人工任务节点,可跳转任务
		StringBuilder targetDefIdList = new StringBuilder();

		// The current node is left out of its own target list.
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
		// When the definition is cached, each gateway flow is swapped for the cached flow with the
		// same id, and flows the cache lacks are skipped. Without a cache entry, pd's own flows
		// are used.
		ProcessDefinition processDef = (ProcessDefinition) ProcessDefCache.getInstance().getModel(pd.getId());
		for (GatewayModel gatewayModel : pd.getGateways().values())
		{
			if (gatewayModel instanceof ParallelGatewayModel || gatewayModel instanceof InclusiveGatewayModel)
			{
				String name = I18nRes.findValue("_bpm.platform", "并行");

				if (gatewayModel instanceof InclusiveGatewayModel)
				{
					name = I18nRes.findValue("_bpm.platform", "包容");
				}

				List<SequenceFlowModel> incoming = gatewayModel.getIncoming();
				List<SequenceFlowModel> outgoing = gatewayModel.getOutgoing();
				// Branches are listed only when the gateway has more than one outgoing flow.
				// Merges below are listed only for more than one incoming flow.
				if (outgoing.size() > 1)
				{ // 输出大于1才是并行节点
					for (SequenceFlowModel sequenceFlowModel : outgoing)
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

						// Branch values have the form "o:<sourceId>:<flowId>" and merge values
						// "i:<targetId>:<flowId>", e.g. "o:gw1:sf3". The code that reads the
						// selection depends on this prefix and order.
						sfId = "o:" + sequenceFlowModel.getSource().getId() + ":" + sequenceFlowModel.getId();
						String sequenceFlowName = (UtilString.isNotEmpty(sequenceFlowModel.getName())) ? sequenceFlowModel.getName()
								: sequenceFlowModel.getId();
						// Unnamed flows and flows still named "linker" are shown by their id.
						if (sequenceFlowName.equals("linker"))
						{
							sequenceFlowName = sequenceFlowModel.getId();
						}

						// Labels look like "[G1]" + parallel/inclusive + branch + "：" + flow name.
						// The bracket part is present only when the gateway has a name.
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
		int commentHtmlIndex = 0;
		commentHtmlIndex = getCommentHtml(processDefId, commentModels, auditMenusListHtml, commentHtmlIndex,
				userTaskModel.getId());

		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("userTaskName",
				I18nMetadataUtil.findValue(pd.getAppId(), "PROCESSNODE_NAME_",
						pd.getVersionId() + "_" + userTaskModel.getId(), getContext().getLanguage(),
						userTaskModel.getName()));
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
		
		// The "front-end display" hint appears only while a label is still the default text and
		// the portal resource translates it to something else. Custom labels get an empty hint.
		String value = I18nRes.findValue("_bpm.portal", completeButtonLabel);
		// completeButtonLabel and delegateTaskButtonLabel must be non-null here, because equals is
		// called on them. The cc label check puts the constant first.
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

		macroLibraries.put("multiInstanceLoopType", isSequential);

		macroLibraries.put("wariningTimeDuration", wariningTimeDuration); // 超时预警
		macroLibraries.put("wariningTimeDurationText", wariningTimeDurationText);

		macroLibraries.put("hiddenInput", hiddenInput.toString());
		macroLibraries.put("formSets", JSON.toJSONString(userTaskModel.getFormSets()));

		macroLibraries.put("isBatchComplete", isBatchComplete);
		macroLibraries.put("isCCTask", isCCTask);
		macroLibraries.put("isClaimTask", isClaimTask);
		macroLibraries.put("isDelegateTask", isDelegateTask);
		macroLibraries.put("isDynamicJump", isDynamicJump);
		macroLibraries.put("isDynamicTask", isDynamicTask);
		macroLibraries.put("addUser", (userTaskModel.isAddUser() ? "checked" : ""));
		macroLibraries.put("removeUser", (userTaskModel.isRemoveUser() ? "checked" : ""));
		// An empty authorization setting is passed as "[]" so the template always gets a JSON
		// array.
		macroLibraries.put("operatingAuthorization",
				(UtilString.isEmpty(userTaskModel.getOperatingAuthorization()) ? "[]"
						: userTaskModel.getOperatingAuthorization()));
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
		// Unless the portal property is set to true, the page shows "hidden".
		macroLibraries.put("potentialOwnerDisplay",
				(SDK.getAppAPI().getPropertyBooleanValue("_bpm.portal", "potentialOwnerDisplay", false) == false)
						? I18nRes.findValue("_bpm.platform", "隐藏")
						: I18nRes.findValue("_bpm.platform", "显示"));

		macroLibraries.put("processDefId", pd.getId());
		macroLibraries.put("processDefVersionId", pd.getVersionId());

		// Same version-and-node key as the one used to look up the translated node name above.
		macroLibraries.put("nodeNameKeyID", pd.getVersionId() + "_" + userTaskModel.getId());
		macroLibraries.put("elementId", userTaskModel.getId());
		macroLibraries.put("propertyType", getPropertyType());
		macroLibraries.put("processVersion", pd.getHistoryMaxVersion());
		macroLibraries.put("operateType", getOperateType());
		macroLibraries.put("sessionId", getContext().getSessionId());
		macroLibraries.put("extendParamJson", JavascriptEscape.escape(extendParamJson));
		macroLibraries.put("auditMenusListHtml", auditMenusListHtml); // 审批菜单
		macroLibraries.put("extendProperty", userTaskModel.getExtendProperty());
		macroLibraries.put("customUniqueId", userTaskModel.getCustomUniqueId());
		macroLibraries.put("actionTypeList", getCommentActionTypeList());
		macroLibraries.put("targetDefIdList", targetDefIdList);
		macroLibraries.put("parallelGatewayIdList", parallelGatewayIdList.toString());

		// Engine type 1 hides the "type" section and shows the extended buttons. Every other type
		// does the opposite.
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

		// These helpers fill macroLibraries with further entries. They must run before the toolbar
		// merges below, or the sub-pages render without those values.
		getParticipantsForm(pd, userTaskModel, macroLibraries);
		getActiveApp(pd, userTaskModel, macroLibraries);
		getButton(pd, userTaskModel, macroLibraries);
		getFormImpExpsHtmlList(pd, userTaskModel, macroLibraries);
		getEvents(pd, userTaskModel, null, macroLibraries);
		getMonitorings(pd, userTaskModel, macroLibraries);

		getNotifyPolicys(pd, userTaskModel, macroLibraries);
		initExtendAttr(pd, userTaskModel, macroLibraries);

		macroLibraries.put("sid", super.getSIDFlag());
		
		//获取意见模板中个数
		String templateComment = SDK.getAppAPI().getProperty("_bpm.platform", "templateComment");
		String templateCommentHtm = "";
		JSONArray templateCommArr = new JSONArray();
		if(!UtilString.isEmpty(templateComment)){
			JSONArray templateArr =  JSON.parseArray(templateComment);
			templateCommArr = templateArr;
			// Template entries are numbered after the node's own comment menus plus 3. With 2
			// comment models they get orderIndex 5, 6, and so on.
			int size = commentModels.size()+3;
			for (int i = 0, size1=templateArr.size(); i <size1; i++) {
				JSONObject auditmenus = templateArr.getJSONObject(i);
				boolean isDefault = UtilJson.optBoolean(auditmenus,"isDefault",false);
				
				// Each template entry is rewritten in place into the comment-menu shape:
				// remindClazz comes from "msg", isValidateForm from "validateForm", and a missing
				// isDefault becomes false. templateCommArr is the same array, so it carries the
				// rewritten entries.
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
				String isValiForm=auditmenus.getBooleanValue("validateForm")?I18nRes.findValue("_bpm.platform",I18nRes.findValue("_bpm.platform","校验表单")+" "):I18nRes.findValue("_bpm.platform",I18nRes.findValue("_bpm.platform","不校验表单")+" ");
				// The checkbox value holds the whole entry as HTML-escaped JSON.
				templateCommentHtm += "<tr>"
									+ "<td style='text-align:center;width:32px;'>"
									+ "<input id='auditmenus"+i+"' class='awsui-checkbox auditmenus_tr'  type='checkbox' value='"+escapeHtml(auditmenus.toString())+"' atype='"+escapeHtml(auditmenus.getString("actionName"))+"'>"
									+ "</td>"
									+ "<td style='width:30%;'>"+escapeHtml(auditmenus.getString("actionName"))+"</td>"
									+ "<td style='text-align:left;color:#a7a7a7;'>"+(isDefault?I18nRes.findValue("_bpm.platform","默认"):I18nRes.findValue("_bpm.platform","不默认"))+","+isValiForm+"</td>"
									+ "</tr>";
			}
		}
		macroLibraries.put("templateCommentHtm", templateCommentHtm);
		macroLibraries.put("templateCommArr", templateCommArr);

		JSONArray companyInfos = new JSONArray();
		// Closed companies are left out. Active virtual units follow in order-index order, with a
		// suffix in the name; "v" tells the two kinds apart.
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

		// A user with only read-only rights on the app gets the action buttons hidden through
		// btnStyle.
		boolean isReadOnlyAppAuth = AMCAPIManager.isJustReadonlyAppAuth(pd.getAppId(), getContext().getUID());
		String btnStyle = "";
		if (isReadOnlyAppAuth)
		{
			btnStyle = "display:none;";
		}

		macroLibraries.put("isReadOnlyAppAuth", isReadOnlyAppAuth);
		macroLibraries.put("btnStyle", btnStyle);
		macroLibraries.put("companyInfos", companyInfos);

		// Each sub-page is merged with the map as it stands at that moment, and its HTML is stored
		// back under a toolbar key for the final page. Every value a sub-page template reads must
		// therefore be put before these merges. isHighSecurity and filterScheme are added later,
		// so only the final page template sees them.
		macroLibraries.put("toolbar-start", HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.usertask.properties.start.htm", macroLibraries));
		macroLibraries.put("toolbar-view", HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.usertask.properties.participants.htm", macroLibraries));
		macroLibraries.put("toolbar-data", HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.usertask.properties.data.htm", macroLibraries));
		macroLibraries.put("toolbar-button", HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.usertask.properties.button.htm", macroLibraries));
		macroLibraries.put("toolbar-event", HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.usertask.properties.event.htm", macroLibraries));
		macroLibraries.put("toolbar-monitoring",
				HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.usertask.properties.monitoring.htm", macroLibraries));

		macroLibraries.put("toolbar-notifyPolicy",
				HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.usertask.properties.notifyPolicy.htm", macroLibraries));
		
		// If the security check throws, the page renders as if high security were off.
		try{
			boolean isHighSecurity = HighSecurity.isON();
			macroLibraries.put("isHighSecurity", isHighSecurity);
		}catch(Exception e)
		{
			macroLibraries.put("isHighSecurity", false);
		}
		
		JSONObject filterSchemeObj = SDK.getAppAPI().getPropertyJSONObjectValue("_bpm.platform", "filterScheme", new JSONObject());
		
		// Without a schemeId parameter, or a matching scheme that has "datas", the template gets
		// "{}".
		String filterSchemeId = (String)DispatcherRequest.getContext().getExchange().getParameters().get("schemeId");
	    macroLibraries.put("filterScheme",filterSchemeObj.containsKey(filterSchemeId) && filterSchemeObj.getJSONObject(filterSchemeId).containsKey("datas") ? filterSchemeObj.getJSONObject(filterSchemeId).getString("datas"):"{}");
	    
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.process.design.usertask.properties.htm", macroLibraries);
	}
	
}
