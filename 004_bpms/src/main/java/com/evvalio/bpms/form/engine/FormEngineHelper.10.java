package com.evvalio.bpms.form.engine;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.formfile.model.delegate.FormFile;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.high.model.HighSecurityModel;
import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.commons.security.processor.SecurityProcessorHelper;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import jodd.util.StringUtil;

/**
 * 表单引擎辅助类
 * 
 */
public class FormEngineHelper {

	private static Pattern IMG = Pattern.compile("(\\.)(jpg|png|bmp|jpeg|gif)", Pattern.CASE_INSENSITIVE);

	/**
	 * Walks nested AWSUI.FieldTable components depth first. The rows of each nested table are
	 * bound to the parent BO id, and every file item of every row goes to the same card.
	 */
	private void fieldFormToKMS(UserContext me, AppContext appContext, String cardId, BOModel subBoModel, BO subBo) {
		if (subBo == null) {
			return;
		}
		List<BOItemModel> fieldBoItemList = subBoModel.getBoItems();
		for (BOItemModel fieldBoItemModel : fieldBoItemList) {
			if (fieldBoItemModel.getComponentId().equals("AWSUI.FieldTable")) {

				String formItemId = UtilSerialize.parseObject(fieldBoItemModel.getComponentSetting())
						.getString("formItemId");

				if (!UtilString.isEmpty(formItemId)) {
					FormItemModel fieldFormItemModel = FormCache.getInstance().getItemModel(formItemId);
					BOModel fieldBoModel = BOCache.getInstance().getModel(fieldFormItemModel.getBoModelId());
					List<BO> fieldBoList = SDK.getBOAPI().query(fieldBoModel.getName()).bindId(subBo.getId()).list();
					for (BO fieldBo : fieldBoList) {
						for (BOItemModel boItemModel : fieldBoModel.getBoItems()) {
							this.boFilesToKMS(me, appContext, cardId, fieldBo, boItemModel);
						}
						// The recursion ends at BO models with no FieldTable items, or when the
						// row is null.
						this.fieldFormToKMS(me, appContext, cardId, fieldBoModel, fieldBo);
					}
				}
			}
		}
	}

	private void boFilesToKMS(UserContext me, AppContext appContext, String cardId, BO bo, BOItemModel boItemModel) {
		if (bo == null) {
			return;
		}
		// Only AWSUI.File items carry files. One CreateFile call is made per file.
		if (boItemModel.getComponentId().equals("AWSUI.File")) {
			List<FormFile> files = SDK.getBOAPI().getFiles(bo.getId(), boItemModel.getName());
			for (FormFile file : files) {
				DCContext fileDCContext = SDK.getBOAPI().getFileDCContext(file);
				String aslp = "aslp://com.evvalio.apps.kms/CreateFile";
				Map paramsFile = new HashMap();
				paramsFile.put("sid", me.getSessionId());
				paramsFile.put("cardId", cardId);
				paramsFile.put("dc", fileDCContext);
				SDK.getAppAPI().callASLP(appContext, aslp, paramsFile);
			}
		}
	}

	/**
	 * 拼接表单地址 根据表单地址进行拼接，最终，拼接生成的表单地址在请求地址的后方拼接在
	 * 
	 * @param url
	 *            表单地址
	 * @param processInst
	 *            自定义地址的拼接会从流程对象中取：1.流程实例id 2.流程定义id 3.版本号
	 * @param taskInstId
	 *            任务实例Id
	 * @param activityDefId
	 *            节点定义Id
	 * @param formReadonly
	 *            是否只读
	 * @return
	 */
	public String getURLFormRuntimeURL(String url, ProcessInstance processInst, String taskInstId, String activityDefId,
			boolean formReadonly) {

		String processDefId = processInst.getProcessDefId();

		ProcessDefinition model = (ProcessDefinition) ProcessDefCache.getInstance().getModel(processDefId);
		String processInstId = processInst.getId();
		StringBuilder param = new StringBuilder();
		param.append(
				"processInstId=" + processInstId + "&taskInstId=" + taskInstId + "&activityDefId=" + activityDefId + "&formReadonly=" + formReadonly);
		param.append("&processDefId=" + processDefId);
		// versionNo and versionStatus are appended only when the definition is found in the cache.
		if (model != null) {
			param.append("&versionNo=" + model.getVersionNo());
			param.append("&versionStatus=" + model.getVersionStatus());
		}
		// If the url already has a query string, the parameters are joined with "&", otherwise
		// with "?". For example, "a.jsp" becomes "a.jsp?processInstId=...".
		if (url.indexOf("?") == -1) {
			url = url + "?" + param.toString();
		} else {
			url = url + "&" + param.toString();
		}
		return url;
	}

	/**
	 * 审计日志+日志存储器的记录
	 * 
	 * @param catalog
	 * @param context
	 * @param auditSubject
	 * @param op
	 * @param auditObject
	 * @param logInfo
	 * @param level
	 */
	public void operateAuditLog(String catalog, UserContext context, String auditSubject, String op,
			String auditObject, String logInfo, com.evvalio.bpms.commons.security.logging.model.Level level) {
		// A delete is recorded only with logInfo, and other operations only with auditObject.
		// Otherwise nothing is written.
		if ("delete".equals(op)) {
			if (UtilString.isEmpty(logInfo)) {
				return;
			}
		} else {
			if (UtilString.isEmpty(auditObject)) {
				return;
			}
		}
		// Logging failures are swallowed so auditing never breaks the caller.
		try {
			SDK.getLogAPI().auditClient(catalog, auditSubject, op, auditObject, logInfo, context.getClientIP(),
					level);
		} catch (Exception e) {
		}
	}

	/**
	 * 审计日志
	 * 
	 * @param context
	 *            附件上下文
	 * @param formFileModel
	 *            附件对象
	 * @param op
	 *            操作类型
	 */
	public void operateAuditLog(DCContext context, FormFile formFileModel, String op) {
		// auditObject stays empty for file audits in this overload.
		String auditObject = "";
		String info = context.getFilePath();
		String fileName = context.getFileName();
		// A level 0 file whose name matches IMG is never audited. find() accepts the extension
		// anywhere in the name, e.g. "logo.PNG".
		if (formFileModel != null && formFileModel.getSecurityLevel() == 0 && IMG.matcher(fileName).find()) {
			return;
		}
		if (formFileModel != null) {
			HighSecurityModel highSecurityMod = HighSecurity.getSecModel();
			List<List<String>> formSecurityList = highSecurityMod.getFormSecurityList();
			String fileLevelText = "普通";
			int fileLevel = formFileModel.getSecurityLevel();
			// Entries are [level, label] pairs, and entries of any other size are ignored. The
			// first matching level wins and "普通" is kept when none matches. A non-numeric first
			// element throws NumberFormatException.
			for (List listItem : formSecurityList) {
				if (listItem.size() == 2 && Integer.parseInt(listItem.get(0).toString()) == fileLevel) {
					fileLevelText = listItem.get(1).toString();
					break;
				}
			}
			// With a FormFile, this description replaces the file path. The path is logged only
			// when formFileModel is null.
			info = "附件级别：" + fileLevelText + "，附件名称：" + formFileModel.getFileName() + "，流程实例："
					+ formFileModel.getProcessInstId() + "，任务实例：" + formFileModel.getTaskInstId();
		}
		try {
			SDK.getLogAPI().auditClient("client", context.getSession().getUID(), op, auditObject, info,
					context.getSession().getClientIP(), Level.INFO);
		} catch (Exception e) {
		}
	}

	/**
	 * <b>说明：</b><br/>
	 * 判断表单项是否配置了查询条件
	 * 
	 * @param formItemModel
	 *            表单项
	 * @return
	 */
	public boolean isFormItemDataSearch(FormItemModel formItemModel) {
		// The result is true only when conditionControl is non-empty and parses to a non-empty
		// JSON object, so "{}" gives false.
		boolean isFormDataSearch = true;
		String conditionControl = formItemModel.getConditionControl();
		if (StringUtil.isEmpty(conditionControl)) {
			isFormDataSearch = false;
		} else {
			JSONObject conditionControlJ = JSONObject.parseObject(conditionControl);
			if (conditionControlJ.isEmpty()) {
				isFormDataSearch = false;
			}
		}
		return isFormDataSearch;
	}

	/**
	 * <b>说明：</b><br/>
	 * 判断表单项是否需要进行求和
	 * 
	 * @param formItemModel
	 *            表单项
	 * @return
	 */
	public boolean isFormItemDataSummary(FormItemModel formItemModel, List<BOItemModel> colHiddenList) {
		// The hidden column names are removed from summaryControl as regex text, each with an
		// optional trailing comma. With "AMOUNT,PRICE", hiding PRICE leaves "AMOUNT," and the
		// result stays true. Hiding both leaves "" and the result is false.
		boolean isFormDataSummary = true;
		String summaryControl = formItemModel.getSummaryControl();
		if (StringUtil.isEmpty(summaryControl)) {
			isFormDataSummary = false;
		}
		if (summaryControl != null && colHiddenList != null && colHiddenList.size() > 0) {
			for (BOItemModel col : colHiddenList) {
				summaryControl = summaryControl.replaceAll(col.getName() + ",{0,1}", "");
				if (summaryControl.equals("")) {
					// The loop stops once every summary column is removed.
					break;
				}
			}
			if (summaryControl.equals("")) {
				isFormDataSummary = false;
			}
		}
		return isFormDataSummary;
	}

	/**
	 * <b>说明：</b><br/>
	 * 判断表单项是否需要进行求和
	 * 
	 * @param formItemModel
	 *            表单项
	 * @return
	 */
	public boolean isFormItemDataSummary(FormItemModel formItemModel) {
		// Same as the two-argument form with no hidden columns.
		return isFormItemDataSummary(formItemModel, null);
	}

	/**
	 * 自定义bo字段模型
	 */
	public void customBoItemModel(FormEngineContext context, String oldBoItemDefId, BOItemModel handle) {
		List<BOItemModel> list = new ArrayList<BOItemModel>();
		Object parameter = context.getProcessExecutionContext().getParameter("$CUSTOM_BOITEMMODEL");
		// The custom models come from the "$CUSTOM_BOITEMMODEL" execution parameter and are
		// ignored unless it is a List. The first item with a matching id is used, and handle is
		// left unchanged when none matches.
		if (parameter == null || !(parameter instanceof List)) {
			return;
		}
		list = (List<BOItemModel>) parameter;
		BOItemModel customBoItemModel = null;
		if (list != null) {
			for (BOItemModel item : list) {
				if (item.getId().equals(oldBoItemDefId)) {
					customBoItemModel = new BOItemModel();
					customBoItemModel.setModel(item);
					break;
				}
			}

			if (customBoItemModel != null) {
				handle.setModel(customBoItemModel);
			}
		}
	}

	/**
	 * 检查某个字段，是否可编辑
	 * 
	 * @param context
	 *            表单上下文
	 * @param linkFormItemModel
	 *            检查的关联表单项对象
	 * @param readonly
	 *            表单是否只读
	 * @return
	 */
	public boolean checkFieldEditState(FormEngineContext context, FormItemModel linkFormItemModel, boolean readonly) {
		// Only a readonly form is examined; otherwise the result is false. For a readonly form,
		// true is returned when the whole table is denied, when the field list holds "<BO
		// name>-false", or when any field of the sub BO is not readonly.
		if (readonly) {

			// 关联表单对应的BOModel
			String boModelId = linkFormItemModel.getBoModelId();
			BOModel subModel = BOCache.getInstance().getModel(boModelId);

			// 如果某一个字段能编辑，则代表可以编辑
			String securityKey = subModel.getName();

			// 检查表格整体权限控制
			Map<String, Boolean> formBeforeLoadSecurity = FormEngineHelper.getInstance()
					.getFormBeforeLoadSecurity(context);
			if (formBeforeLoadSecurity != null && formBeforeLoadSecurity.containsKey(securityKey)) {
				Boolean securityAllowed = formBeforeLoadSecurity.get(securityKey);
				if (securityAllowed == false) {
					// 代表表格不能编辑
					return true;
				}
			}

			// 表格字段级权限控制
			List<String> formBeforeLoadSecurityList = FormEngineHelper.getInstance()
					.getFormBeforeLoadSecurityList(context);
			// Field-level denial for the whole table is listed as the BO name joined to "false",
			// e.g. "BO_X-false".
			if (formBeforeLoadSecurityList != null
					&& formBeforeLoadSecurityList.contains(securityKey + "-" + Boolean.FALSE)) {

				return true;
			}

			// 遍历字段,根据权限获得某个子表字段是否可编辑
			for (BOItemModel boItemModel : subModel.getBoItems()) {

				// 获得Field组件内Grid字段的状态,同步Form上下文控制，与字段本身控制
				int boItemSecurity = FormEngineHelper.getInstance().isBOItemSecurity(readonly, context.getUserContext(),
						context.getUserTaskModel(), linkFormItemModel, boItemModel, context);
				// 1 表示只读
				boolean uiReadonly = boItemSecurity == 1;
				// Only the value 1 means readonly. The first field with any other value makes the
				// table editable.
				if (uiReadonly == false) {
					// 若可编辑
					return true;
				}
			}
		}
		return false;
	}

	private String getPQGridJS() {
		StringBuilder js = new StringBuilder();
		// Script tags run in document order, so the message variables and jQuery UI come before
		// the pqgrid files and the edit grid script.
		js.append("<script>\n");
		js.append("//client.bpm.form.page.editgrid.js\n");
		js.append("var 请填写正确的数字 = \"<I18N#请填写正确的数字>\";\n");
		js.append("var 提示 = \"<I18N#提示>\";\n");
		js.append("var 保存成功 = \"<I18N#保存成功>\";\n");
		js.append("var 请选择要复制的数据 = \"<I18N#请选择要复制的数据>\";\n");
		js.append("var 详细信息 = \"<I18N#详细信息>\";\n");
		js.append("var 请保存子表数据 = \"<I18N#请保存子表数据>\";\n");
		js.append("var 保存 = \"<I18N#保存>\";\n");
		js.append("var 树形数据字典 = \"<I18N#树形数据字典>\";\n");
		js.append("var 并签任务未获取编辑权时不能新增数据 = \"<I18N#并签任务未获取编辑权时不能新增数据>\";\n");
		js.append("var 验证未通过 = \"<I18N#验证未通过>\";\n");
		js.append("var 附件 = \"<I18N#附件>\";\n");
		js.append("var 编辑 = \"<I18N#编辑>\";\n");
		js.append("var 分类选择 = \"<I18N#分类选择>\";\n");
		js.append("var 请选择一条数据 = \"<I18N#请选择一条数据>\";\n");
		js.append("var 表格对象未能初始化 = \"<I18N#表格对象未能初始化>\";\n");
		js.append("var 没有被修改的数据 = \"<I18N#没有被修改的数据>\";\n");
		js.append("var 查看附件 = \"<I18N#查看附件>\";\n");
		js.append("var 编辑附件 = \"<I18N#编辑附件>\";\n");
		js.append("var 添加附件 = \"<I18N#添加附件>\";\n");
		js.append("var 请选择记录 = \"<I18N#请选择记录>\";\n");
		js.append("var 确定 = \"<I18N#确定>\";\n");
		js.append("var 请先保存表单数据 = \"<I18N#请先保存表单数据>\";\n");
		js.append("var 附件上传 = \"<I18N#附件上传>\";\n");
		js.append("var 明细 = \"<I18N#明细>\";\n");
		js.append("var 数据已刷新 = \"<I18N#数据已刷新>\";\n");
		js.append("var 确定要删除吗 = \"<I18N#确定要删除吗>\";\n");
		js.append("var 请先保存数据 = \"<I18N#请先保存数据>\";\n");
		js.append("var 数值超出范围支持的最大数值为 = \"<I18N#数值超出范围支持的最大数值为>\";\n");
		js.append("var 操作失败 = \"<I18N#操作失败>\";\n");
		js.append("var 请选择要删除的记录 = \"<I18N#请选择要删除的记录>\";\n");
		js.append("var 自定义权限 = \"<I18N#自定义权限>\";\n");
		js.append("var 请输入要复制记录的条数 = \"<I18N#请输入要复制记录的条数>\";\n");
		js.append("var 请先保存子表数据 = \"<I18N#请先保存子表数据>\";\n");
		js.append("var 暂无数据 = \"<I18N#暂无数据>\";\n");
		js.append("var 关闭 = \"<I18N#关闭>\";\n");
		js.append("var 取消 = \"<I18N#取消>\";\n");
		js.append("var 展开 = \"<I18N#展开>\";\n");
		js.append("var 收起 = \"<I18N#收起>\";\n");
		js.append("var 最大化 = \"<I18N#最大化>\";\n");
		js.append("var 还原窗口 = \"<I18N#还原窗口>\";\n");
		js.append("</script>\n");
		js.append("<script type='text/javascript' src='../commons/js/jquery/scripts/jQueryUI/jquery-ui.min.js'></script>\n");
		js.append("<script type='text/javascript' src='../commons/js/jquery/scripts/ui/aws.pqgrid.js'></script>\n");
		js.append("<script type='text/javascript' src='../commons/js/jquery/scripts/ui/aws.pqgrid.custom.js'></script>\n");
		js.append(
				"<script type='text/javascript' src='../apps/_bpm.portal/js/client.bpm.form.page.editgrid.js'></script>\n");
		return js.toString();
	}
	
	public String executeAtScript(UserContext me, String processInstId, String taskInstId, String script) {
		ResponseObject ro = ResponseObject.newOkResponse();
		try {
			// The result is the ResponseObject as a string. An AWSException reports its cause's
			// message as the error, and other exceptions propagate.
			ro.put("script", SDK.getRuleAPI().executeAtScript(script, me, processInstId, taskInstId, null));
		} catch (AWSException e) {
			ro.err(e.getCause().getMessage());
		}
		return ro.toString();
	}
	
	/**
	 * The SaaS lookup runs first. A non-empty value from it skips the direct WeChat lookup, which
	 * leaves corpId and agentId out of map. jsapiTicket is always put into map, as "" when nothing
	 * is found.
	 */
	private void initWeixinTicket(UserContext context, Map<String, Object> map) {
		String jsapiTicket = "";
		boolean isWechat = true;

		// 判断微信SaaS应用是否启用
		AppAPI appAPI = SDK.getAppAPI();
		if (appAPI.isActive("com.evvalio.apps.wechatsaas")) {
			String saasAslp = "aslp://com.evvalio.apps.wechatsaas/getCorpAccessTokenByUid";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("uid", context.getUID());
			ResponseObject ro = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.workbench"), saasAslp,
					params);
			if (ro.isOk() && ro.containsKey("jsapiTicket")) {
				jsapiTicket = (String) ro.get("accessToken");
				if (UtilString.isNotEmpty(jsapiTicket)) {
					isWechat = false;
				}
			}
		}

		if (isWechat) {
			String cookies = (String) DispatcherRequest.getContext().getExchange().getHeader().get("Cookies");
			String corpId = null, agentId = null;
			// corpId and agentId are read from the "Cookies" header as JSON. When they are empty,
			// the first comma-separated value of the workbench property is used. Without the
			// header both stay null and map gets "".
			if (cookies != null) {
				JSONObject cookieJson = JSONObject.parseObject(cookies);
				corpId = cookieJson.getString("wechatCorpId");
				if (corpId == null || corpId.length() == 0) {
					corpId = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "wx-corpid").split(",")[0];
				}
				agentId = cookieJson.getString("wechatAgentId");
				if (agentId == null || agentId.length() == 0) {
					agentId = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "agentId").split(",")[0];
				}
			}

			String aslp = "aslp://com.evvalio.apps.wechat/getJsapiTicket";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("corpId", corpId);
			params.put("agentId", agentId);
			map.put("corpId", UtilString.isEmpty(corpId) ? "" : corpId);
			map.put("agentId", UtilString.isEmpty(agentId) ? "" : agentId);
			ResponseObject ro = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.workbench"), aslp, params);
			if (ro.isOk() && ro.containsKey("jsapiTicket")) {
				jsapiTicket = (String) ro.get("jsapiTicket");
			}
		}
		map.put("jsapiTicket", jsapiTicket);
	}
	
	/**
	 * 验证数据hash (展示表单，验证完整性)
	 *
	 * @param boModel
	 * @param bo
	 * @return
	 */
	public boolean compareHash(BOModel boModel, BO bo) {
		// The result is false only when a computed hash differs from _AWSHASH. A null bo, no hash
		// fields, no _AWSHASH item or a null hash from the processor all give true.
		if(bo!=null){
			String HashFields = boModel.getHashFields();
			if(UtilString.isNotEmpty(HashFields) && ifHasHash(boModel)) {// 要求BO中存在_AWSHASH字段
				String data = "";
				// The values are joined in HashFields order with no separator, and keys absent
				// from the BO are skipped. For example, A="1" and B="2" with "A,B" hash the data
				// "12".
				for(String key : HashFields.split(",")) {
					if(bo.containsKey(key)) {
						data = data + bo.getString(key);
					}				
				}
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("data", data);
				String hash = SecurityProcessorHelper.fireCalculateHashcode(params);
				if(hash != null) {
					if(bo.getString("_AWSHASH").equals(hash)) {
						return true;
					}else {
						return false;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * boModel是否有_AWSHASH字段
	 * @param boModel
	 * @return
	 */
	public boolean ifHasHash(BOModel boModel) {
		List<BOItemModel> boItems = boModel.getBoItems();
		for (BOItemModel boItem : boItems) {
			if ("_AWSHASH".equals(boItem.getName())) {
				return true;
			}
		}
		return false;
	}

}
