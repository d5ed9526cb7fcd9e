package com.evvalio.bpms.form.engine;

import com.evvalio.apps.AppPlatformConfig;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.UserTaskDefUtil;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.FormSetModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.cache.checkout.CheckoutCache;
import com.evvalio.bpms.commons.cache.checkout.model.CheckoutModel;
import com.evvalio.bpms.commons.security.high.model.HighSecurityModel;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.base.FormUIManager;
import com.evvalio.bpms.ui.base.UIComponent;
import com.evvalio.bpms.ui.common.combobox.FormUIComponentComboBoxImpl;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FormEngineHelper {



	private void initCommonHiddenTag(Map<String, Object> hidden, FormEngineContext context) {
		ProcessInstance processInst = context.getProcessExecutionContext().getProcessInstance();
		ProcessDefinition pd = null;
		if (processInst != null) {
			pd = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
		}
		hidden.put("sid", context.getUserContext().getSessionId()); //Session ID 增加此参数
		hidden.put("processInstId", (processInst != null) ? processInst.getId() : "");
		hidden.put("processDefId", (processInst != null) ? processInst.getProcessDefId() : "");
		hidden.put("processGroupId", (processInst != null) ? processInst.getProcessGroupId() : "");
		hidden.put("engineType", pd != null ? pd.getEngineType() : "");
		hidden.put("taskInstId", context.getTaskInstanceId());
		hidden.put("openState", context.getOpenState());
		hidden.put("currentPage", context.getCurrentPage());
		hidden.put("boId", context.getBoId());
		hidden.put("appId", (context.getProcessDefinition() != null) ? context.getProcessDefinition().getAppId() : "");
		hidden.put("formDefId", (context.getFormModel() != null) ? context.getFormModel().getId() : "");

		//file --begin
		hidden.put("formFileSecurityCheck", HighSecurityModel.getProperty("form.file.security.check"));
		hidden.put("isYijingCloud", "dingtalk".equals(AppPlatformConfig.getAppsFilter()));   //是否易经云  easyBusiness（AWS自建云）  dingtalk（钉钉易经云）
		//file --end

		hidden.put("cmd", "");

		UserContext uc = context.getUserContext();
		boolean isMobileForm = (uc.isMobileClient());
		boolean isTablet = (uc.getDeviceType().equals("tablet"));
		hidden.put("isMobile", isMobileForm);
		hidden.put("isTablet", isTablet);
		hidden.put("deviceType", uc.getDeviceType());
	}

	public Map<String, Object> getSubFormHiddenTag(FormEngineContext context,
                                                   String rowBoId, FormItemModel formItemModel, String fieldTableBindId,
                                                   String prevFormItemDefId, String prevBoId, boolean isDetail,
                                                   BOModel boModel, FormModel formModel, BO boData, BO boDefaultValue, boolean readonly, String prevId, String nextId) {
		Map<String, Object> hidden = new HashMap<String, Object>();
		hidden.put("mobileNextId", nextId);
		hidden.put("mobilePrevId", prevId);
		hidden.put("isCreate", (boData == null));
		hidden.put("boDefName", boModel.getName());
		hidden.put("boDefId", boModel.getId());
		hidden.put("boDefTitle", BOCache.getInstance().getModel(formItemModel.getBoModelId()).getTitleI18N());
		hidden.put("boItemList", FormEngineHelper.getInstance().getBOItemList(
				BOCache.getInstance().getModel(formItemModel.getBoModelId())));
		hidden.put("rowBoId", (boData == null) ? UUIDGener.getUUID() : rowBoId);
		JSONObject formData = FormEngineHelper.getInstance().getJSONBoDataByBO(context, formItemModel, boDefaultValue);
		hidden.put("formData", formData);
		hidden.put("oldFormData", formData);
		hidden.put("formItemDefId", formItemModel.getId());


		/*
		 * “”:表示第一级子表单
		 */
		if (!"".equals(prevBoId) && !"|".equals(prevBoId)) {
			fieldTableBindId = rowBoId;
		}

		hidden.put("fieldTableBindId", fieldTableBindId);
		hidden.put("prevFormItemDefId", prevFormItemDefId);
		hidden.put("prevBoId", prevBoId);
		hidden.put("isDetail", isDetail);
		hidden.put("boName", boModel.getName());
		hidden.put("readonly", readonly);
		hidden.put("isMainForm", false);


		// 复制按钮
		UserTaskModel userTaskModel = context.getUserTaskModel();
		if (FormEngineHelper.getInstance().isFormItemDataAdd(userTaskModel, formModel, formItemModel.getId())
				&& context.getOpenState() != 2
				&& context.getOpenState() != 8
				&& context.getOpenState() != 2
				&& !UtilString.isEmpty(context.getBoId())) {

			if (UserTaskDefUtil.checkImpExp(context.getProcessDefinition().getId(), context.getUserTaskModel().getId(), formItemModel.getId(), "Copy", "Record") && BOUtil.hasCopyBOModel(formItemModel.getBoModelId())) {
				hidden.put("isShowCopyBtn", true);
			} else {
				hidden.put("isShowCopyBtn", false);
			}
		}

		String mainFormData = (String) context.getExtendParams().get("mainFormData");
		if (mainFormData != null && mainFormData.indexOf("{") > -1) {
			mainFormData = JavascriptEscape.escape(mainFormData);
		}

		hidden.put("mainFormData", mainFormData);
		this.initCommonHiddenTag(hidden, context);
		return hidden;
	}


	/**
	 * 获取表单被他人签出的状态
	 *
	 * @param userContext
	 * @param formModel
	 * @param processInstId
	 * @param userTaskDefId
	 * @return
	 */
	public CheckoutModel getFormPageOthersCheckOutState(UserContext userContext, FormModel formModel, String processInstId, String userTaskDefId) {
		if (formModel == null) {
			return null;
		}
		CheckoutModel checkoutModel = (CheckoutModel) CheckoutCache.getValue(processInstId + "~" + userTaskDefId + "~"
				+ formModel.getId());
		if ((checkoutModel != null) && (!checkoutModel.getState().equals(""))
				&& (checkoutModel.getState().equals("CHECKOUT"))
				&& (!checkoutModel.getUser().equals(userContext.getUID()))) {
			return checkoutModel;
		}
		return null;
	}

	/**
	 * 获取表单被他人签出的状态（只检查第一个表单）
	 *
	 * @param userContext
	 * @param userTaskModel
	 * @param processInstId
	 * @return
	 */
	public CheckoutModel getFormPageOthersCheckOutState(UserContext userContext, UserTaskModel userTaskModel,
                                                        String processInstId) {
		List<FormSetModel> formSets = userTaskModel.getFormSets();
		for (Iterator<FormSetModel> iterator = formSets.iterator(); iterator.hasNext(); ) {
			FormSetModel formSetModel = (FormSetModel) iterator.next();
			FormModel formModel = FormCache.getInstance().getModel(formSetModel.getFormId());
			CheckoutModel checkoutModel = this
					.getFormPageOthersCheckOutState(userContext, formModel, processInstId, userTaskModel.getId());
			return checkoutModel;
		}
		return null;
	}

	/**
	 * 获取自己表单签出状态
	 *
	 * @param userContext
	 * @param formModel
	 * @param processInstId
	 * @param userTaskDefId
	 * @return
	 */
	public CheckoutModel getFormPageSelfCheckOutState(UserContext userContext, FormModel formModel, String processInstId, String userTaskDefId) {
		if (formModel == null) {
			return null;
		}
		CheckoutModel checkoutModel = (CheckoutModel) CheckoutCache.getValue(processInstId + "~" + userTaskDefId + "~"
				+ formModel.getId());
		if ((checkoutModel != null) && (!checkoutModel.getState().equals(""))
				&& (checkoutModel.getState().equals("CHECKOUT"))
				&& (checkoutModel.getUser().equals(userContext.getUID()))) {
			return checkoutModel;
		}
		return null;
	}

	/**
	 * 获取自己表单签出状态（只检查第一个表单）
	 *
	 * @param userContext
	 * @param userTaskModel
	 * @param processInstId
	 * @return
	 */
	public CheckoutModel getFormPageSelfCheckOutState(UserContext userContext, UserTaskModel userTaskModel,
                                                      String processInstId) {
		List<FormSetModel> formSets = userTaskModel.getFormSets();
		for (Iterator<FormSetModel> iterator = formSets.iterator(); iterator.hasNext(); ) {
			FormSetModel formSetModel = (FormSetModel) iterator.next();
			FormModel formModel = FormCache.getInstance().getModel(formSetModel.getFormId());
			CheckoutModel checkoutModel = this.getFormPageSelfCheckOutState(userContext, formModel, processInstId, userTaskModel.getId());
			return checkoutModel;
		}
		return null;
	}

	public String getHiddenHtml(Map<String, Object> hidden) {
		StringBuilder sb = new StringBuilder();
		for (Iterator<String> iterator = hidden.keySet().iterator(); iterator.hasNext(); ) {
			String obj = (String) iterator.next();
			Object value = (Object) hidden.get(obj);


			value = UtilString.isEmpty(value) ? "" : value;
			if (obj.equals("oldFormData") || obj.equals("formData") || obj.endsWith("EventErrorMsg")) {
				sb.append("<textarea style='display:none;' id=\"").append(obj).append("\" name=\"").append(obj)
						.append("\">").append(Html.encodeForJSON(value.toString())).append("</textarea>\n");
			} else {
				sb.append("<input type=\"hidden\" id=\"").append(obj).append("\" name=\"").append(obj)
						.append("\" value=\"").append(encodeAttributeValue(value.toString())).append("\"/>\n");
			}
		}
		return sb.toString();
	}

	private static String encodeAttributeValue(String s) {
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	public JSONObject getJSONBoDataByBO(FormEngineContext formEngineContext, FormItemModel formItemModel, BO bo) {
		JSONObject attr = new JSONObject();
		if (formItemModel == null || bo == null) {
			return attr;
		}
		attr.put("isCreate", false);
		return getJSONBoDataByBO(formEngineContext, formItemModel, bo, attr);
	}

	public JSONObject getJSONBoDataByBO(FormEngineContext formEngineContext, FormItemModel formItemModel, BO bo, Map<String, Object> attr) {
		JSONObject boData = new JSONObject();

		//System
		if (bo != null) {
			if (bo.getId() != null)
				boData.put("ID", bo.getId());
			if (bo.getOrgId() != null)
				boData.put("ORGID", bo.getOrgId());
			if (bo.getBindId() != null)
				boData.put("BINDID", bo.getBindId());
			if (bo.getCreateDate() != null)
				boData.put("CREATEDATE", UtilDate.datetimeFormat(bo.getCreateDate()));
			if (bo.getCreateUser() != null)
				boData.put("CREATEUSER", bo.getCreateUser());
			if (bo.getUpdateDate() != null)
				boData.put("UPDATEDATE", UtilDate.datetimeFormat(bo.getUpdateDate()));
			if (bo.getUpdateUser() != null)
				boData.put("UPDATEUSER", bo.getUpdateUser());
			if (bo.getProcessDefId() != null)
				boData.put("PROCESSDEFID", bo.getProcessDefId());
			if (bo.containsKey("ISEND")) {
				boData.put("ISEND", bo.isEnd());
			}
		}

		//Extend
		boData.put("FORM_EDITGRID_DATA_ATTR_COLUMN", attr); //用于editGrid记录附加属性

		//1.需要先处理特殊属性
		// "插行与删行控制"：增加 "AWS_Grid_noCheckbox" 标记信息
		if (attr.get("remove") != null && (!(boolean) attr.get("remove"))) {
			boData.put("AWS_Grid_noCheckbox", true); //用于控制隐藏
		}
		/*
		 * 行样式
		 */
		if (attr.get("rowStyle") != null) {
			boData.put("pq_cellattr", JSONObject.parseObject("{\"allCell_Set\":{\"style\":\"" + attr.get("rowStyle") + "\"}}"));
		}
		/* 
		 * 处理自定义行样式 
		 */
		if (attr.get("pq_rowattr") != null) {
			boData.put("pq_rowattr", attr.get("pq_rowattr"));
			attr.remove("pq_rowattr");
		}
		if (attr.get("pq_rowcls") != null) {
			boData.put("pq_rowcls", attr.get("pq_rowcls"));
			attr.remove("pq_rowcls");
		}
		if (attr.get("pq_cellattr") != null) {
			boData.put("pq_cellattr", attr.get("pq_cellattr"));
			attr.remove("pq_cellattr");
		}
		if (attr.get("pq_cellcls") != null) {
			boData.put("pq_cellcls", attr.get("pq_cellcls"));
			attr.remove("pq_cellcls");
		}

		//2.业务数据
		BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());

		if (boModel != null) {
			for (BOItemModel boItemModel : boModel.getBoItems()) {
				String name = boItemModel.getName();
				String value = "";

				if (boItemModel.getPersistenceType().equals("ENTITY")) {
					value = bo != null ? bo.getString(name) : "";
					value = getBOItemValueByComponent(boItemModel, value, formEngineContext.getUserContext(),
							formEngineContext.getProcessExecutionContext().getProcessInstance(),
							formEngineContext.getProcessExecutionContext().getTaskInstance());
				} else {
					value = getBoItemDefaultValue(formItemModel, bo,
							boItemModel, formEngineContext.getUserContext(),
							formEngineContext.getProcessExecutionContext().getProcessInstance(),
							formEngineContext.getProcessExecutionContext().getTaskInstance());
				}

				// 空
				if (UtilString.isEmpty(value)) {
					value = "";
				}

				//不为空进行翻译
				if (false == UtilString.isEmpty(boItemModel.getDisplayRule())) {
					String newValue = getBoItemDisplayValue(formEngineContext.getUserContext(), formEngineContext.getFormModel().getAppId(), boItemModel, value);
					if (!value.equals(newValue)) {
						boData.put(name + "_DISPLAYVALUE", newValue);
					}
				} else {
					if (boItemModel.getComponentId().equals("AWSUI.ComboBox")) {
						//获取最新的 完整setting配置，以支持脚本动态获取
						String componentSetting = boItemModel.getComponentSetting();
						try {
							componentSetting = SDK.getRuleAPI().executeAtScript(componentSetting, formEngineContext);
						} catch (Exception ecx) {
							//不处理异常，解析失败将按原配置解析
						}
						JSONObject config = UtilSerialize.parseObject(componentSetting);
						Map<String, Object> mso = new HashMap<String, Object>();
						mso.put("mainFormData", formEngineContext.getExtendParams().get("mainFormData"));
						Map<String, Object> map = FormUIComponentComboBoxImpl.getComboboxSourceByValue(bo, boItemModel, config, value, mso);
						String separator = config.getString("separator") == null ? "," : config.getString("separator");
						StringBuilder label = new StringBuilder();
						for (Map.Entry<String, Object> entry : map.entrySet()) {
							if (!entry.getKey().endsWith("_select2_title_show")) {
								label.append("<label");
								if (map.containsKey(entry.getKey() + "_select2_title_show")) {
									label.append(" title=\"").append(I18nRes.findValue(boModel.getAppId(), (String) map.get(entry.getKey() + "_select2_title_show"))).append("\"");
								}
								label.append(">").append(I18nRes.findValue(boModel.getAppId(), (String) entry.getValue())).append(separator);
							}
						}
						if (label.length() > 0) {
							label.deleteCharAt(label.length() - 1);
							label.append("</label>");
						}
						boData.put(name + "_DISPLAYVALUE", label);
					} else {
						/*
						 * 对于 EditGrid 翻译，尝试调用翻译方法
						 */
						UIComponent ui = FormUIManager.getInstance(boItemModel, value);
						if (ui != null) {
							String displayVal = ui.getEditGridDisplayValue(formEngineContext);
							if (UtilString.isNotEmpty(displayVal) && (!value.equals(displayVal))) {
								boData.put(name + "_DISPLAYVALUE", displayVal);
							}
						}
					}
				}

				if(bo != null && bo.containsKey(name+"_DISPLAYVALUE")){
					boData.put(name+"_DISPLAYVALUE", bo.get(name+"_DISPLAYVALUE"));
				}
				
				boData.put(name, value);
			}
		}

		return boData;
	}

}
