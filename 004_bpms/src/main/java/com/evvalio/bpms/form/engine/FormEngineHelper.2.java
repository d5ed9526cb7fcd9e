package com.evvalio.bpms.form.engine;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.dw.exec.component.ShowRule;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.design.util.FormURLUtil;
import com.evvalio.bpms.form.engine.buildform.pc.grid.FormGridHelper;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.base.FormUIManager;
import com.evvalio.bpms.ui.base.UIComponent;
import com.evvalio.bpms.ui.base.UIContextImpl;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.ValueFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jodd.util.StringUtil;

public class FormEngineHelper {

	/**
	 * Consumes beforeLoadEventErrorMsg, afterLoadEventErrorMsg and bannerMsg from macroLibraries,
	 * then stores AWSImport, AWSImportJS, AWSUIImport and AWSToolbar in it.
	 */
	public void getAWSUIImportLibraries(final UserContext uc, Map<String, Object> macroLibraries, final FormEngineContext context,
			FormItemModel formItemModel) {
		boolean findEditGrid = false;
		boolean findOtherGrid = false;
		boolean isMobile = isMobileDevice(uc);
		boolean isFieldTable = false;
		StringBuilder uiImport = new StringBuilder();
		JSONArray jsApiList = new JSONArray();// 微信的
		if (formItemModel != null) {
			Map<String, String> map = new HashMap<String, String>();
			Map<String, Object> mapWeixin = new HashMap<String, Object>();
			// 为微信脚本作准备
			FormModel formModel = FormCache.getInstance().getModel(formItemModel.getFormId());
			BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
			if (boModel != null) {
				// The master item runs first, then every other item; scripts are keyed by
				// component id, so each component's script is imported once and a later item with
				// the same component replaces an earlier one.
				initBoItemScript(uc, context, formItemModel, map, mapWeixin, formModel, boModel);
				// 找出所有其他的boItem
				List<FormItemModel> formItems = formModel.getFormItems();
				for (FormItemModel formItem : formItems) {
					// The master item was handled above and is skipped here.
					if (formItem.getId().equals(formItemModel.getId())) {
						continue;
					}
					BOModel model = BOCache.getInstance().getModel(formItem.getBoModelId());
					// 脚本
					if (model != null) {
						initBoItemScript(uc, context, formItem, map, mapWeixin, formModel, model);
					}
				}
				if (map.size() > 0) {
					for (String key : map.keySet()) {
						uiImport.append(map.get(key).toString()).append("\n");
					}
				}
				// 排重微信引入
				if (mapWeixin.size() > 0) {
					// Each component's API entry is either a JSONArray, flattened item by item, or
					// a single value added as is.
					for (Map.Entry<String, Object> entry : mapWeixin.entrySet()) {
						if (entry.getValue() instanceof JSONArray) {
							JSONArray array = (JSONArray) entry.getValue();
							for (Object apiItem : array) {
								jsApiList.add(apiItem);
							}
						} else {
							jsApiList.add(entry.getValue());
						}
					}
				}
			}
		}
		if (context != null && context.getFormModel() != null) {
			FormModel formModel = context.getFormModel();
			// Any grid whose setting type is "grid" counts as editable and any other as plain;
			// isFieldTable turns true if any grid's BO has a FieldTable field.
			for (FormItemModel iModel : formModel.getFormItems()) {
				if (iModel.isGrid()) {
					BOModel boModel = BOCache.getInstance().getModel(iModel.getBoModelId());
					if (boModel != null) {
						for (BOItemModel boItemModel : boModel.getBoItems()) {
							if (boItemModel.getComponentId().equals("AWSUI.FieldTable")) {
								isFieldTable = true;
								break;
							}
						}
					}
					if (FormGridHelper.getInstance().getFormItemSettingType(iModel).equals("grid")) {
						findEditGrid = true;
					} else {
						findOtherGrid = true;
					}
				}
			}
		}
		// Mobile gets no editable-grid script, so a mobile form whose grids are all editable loads
		// the plain grid script instead.
		if (isMobile && findEditGrid && !findOtherGrid) {
			findOtherGrid = true;
			findEditGrid = false;
		}
		// An editable grid whose BO holds an AWSUI.FieldTable field also needs the plain grid
		// script.
		if (findEditGrid && isFieldTable) {
			findOtherGrid = true;
		}
		String AWS_Import_Grid_JavaScript = findOtherGrid ? getHtmlContent("client.bpm.form.page.import.grid.htm") : "";
		if (!findOtherGrid) {
			// The openByBOUrl value must be a Boolean: another type throws ClassCastException and
			// null throws on unboxing.
			if (context != null && context.getExtendParams().containsKey("openByBOUrl")) {
				boolean openByBOUrl = (boolean) context.getExtendParams().get("openByBOUrl");
				if (openByBOUrl) {
					AWS_Import_Grid_JavaScript = getHtmlContent("client.bpm.form.page.import.grid.htm");
				}
			}
		}
		String AWS_Import_EditGrid_JavaScript = (findEditGrid && !isMobile) ? getHtmlContent("client.bpm.form.page.import.editgrid.htm") : "";
		// 引入UI的样式
		String AWS_Import_AWSUI_CSS = isMobile ? getHtmlContent("client.bpm.form.page.import.css.mobile.htm") : getHtmlContent("client.bpm.form.page.import.css.pc.htm");

		// 从表列表的分页js

		String AWS_Import_CommonGrid_Pagination_JavaScript = isMobile ? "" : getHtmlContent("client.bpm.form.page.import.pagination.htm");

		// 如果走新版PQGRID
		if ((!isMobile) && isNewGrid()) {
			// On PC with the new grid, the PQGrid script is used even when no editable grid was
			// found.
			AWS_Import_EditGrid_JavaScript = getPQGridJS();
		}
		// 移动端路径
		Map<String, Object> mobileJs = new HashMap<String, Object>();
		mobileJs.put("iScroll", formItemModel != null && formItemModel.isGrid() ? "" : "");
		// 微信脚本
		if (uc.getDeviceType().equals("weixin")) {
			// hideMenuItems is always requested for WeChat, whatever the components ask for.
			jsApiList.add("hideMenuItems");
			mobileJs.put("jsApiList", jsApiList.toString());
			// The ticket must be put into mobileJs before the WeChat template is merged from it.
			initWeixinTicket(uc, mobileJs);
			mobileJs.put("jweixin", HtmlPageTemplate.merge("_bpm.portal", "client.bpm.form.page.import.js.weixin.htm", mobileJs));
		} else {
			mobileJs.put("jweixin", "");
		}
		String AWS_Import_MobileJS = isMobile ? HtmlPageTemplate.merge("_bpm.portal", "client.bpm.form.page.import.js.mobile.htm", mobileJs) : "";
		Map<String, Object> lib = new HashMap<String, Object>();
		lib.put("isMobile", isMobile);
		lib.put("AWS_Import_Grid_JavaScript", AWS_Import_Grid_JavaScript);
		lib.put("AWS_Import_EditGrid_JavaScript", AWS_Import_EditGrid_JavaScript);
		lib.put("AWS_Import_CommonGrid_Pagination_JavaScript", AWS_Import_CommonGrid_Pagination_JavaScript);
		lib.put("AWS_Import_AWSUI_CSS", AWS_Import_AWSUI_CSS);
		lib.put("AWS_Import_MobileJS", AWS_Import_MobileJS);
		lib.put("formRuntimeParam", getFormRuntimeParam());
		// The fallback is the quoted literal '' rather than an empty string, so the template
		// always receives a script value.
		lib.put("beforeLoadEventErrorMsg", macroLibraries.containsKey("beforeLoadEventErrorMsg") ? macroLibraries.get("beforeLoadEventErrorMsg") : "''");
		lib.put("afterLoadEventErrorMsg", macroLibraries.containsKey("afterLoadEventErrorMsg") ? macroLibraries.get("afterLoadEventErrorMsg") : "''");
		boolean transactDialogDisplayTitle = true;
		// Only the text "false", in any case, turns the option off; any other value leaves it on,
		// and a null property would throw.
		if (SDK.getAppAPI().getProperty("_bpm.portal", "transactDialogDisplayTitle").equalsIgnoreCase("false")) {
			transactDialogDisplayTitle = false;
		}
		boolean transactDialogDisplayPriority = true;
		if (SDK.getAppAPI().getProperty("_bpm.portal", "transactDialogDisplayPriority").equalsIgnoreCase("false")) {
			transactDialogDisplayPriority = false;
		}
		lib.put("transactDialogDisplayTitle", transactDialogDisplayTitle);
		lib.put("transactDialogDisplayPriority", transactDialogDisplayPriority);
		if (context != null && context.getUserTaskModel() != null) {
			lib.put("commentPosition", context.getUserTaskModel().getCommentPosition());
		} else {
			// 0 is used when there is no user task model.
			lib.put("commentPosition", 0);
		}
		// These keys are removed only after being copied into lib, so they reach the page through
		// the import templates and not as separate macros.
		macroLibraries.remove("beforeLoadEventErrorMsg");
		macroLibraries.remove("afterLoadEventErrorMsg");
		String msg = "";
		if (macroLibraries.containsKey("bannerMsg")) {
			msg = macroLibraries.get("bannerMsg").toString();
		}
		if (UtilString.isEmpty(msg)) {
			msg = "''";
		}
		lib.put("bannerMsg", msg);
		if (formItemModel != null) {
			FormModel formModel = FormCache.getInstance().getModel(formItemModel.getFormId());
			JSONObject ruleControl = JSONObject.parseObject(formItemModel.getRuleControl());
			// ruleControl only translates "tip" values through the form's app resources, while
			// parsedRuleControl also evaluates any "expression" or "value" string holding "@",
			// passing the process instance and task ids when a context is present.
			lib.put("ruleControl", JSONObject.toJSONString(ruleControl, new ValueFilter() {
				@Override
				public Object process(Object object, String propertyName, Object propertyValue) {
					if ("tip".equals(propertyName)) {
						return I18nRes.findValue(formModel.getAppId(), propertyValue.toString());
					}
					return propertyValue;
				}
			}, new SerializerFeature[0]));
			lib.put("parsedRuleControl", JSONObject.toJSONString(ruleControl, new ValueFilter() {
				@Override
				public Object process(Object object, String propertyName, Object propertyValue) {
					if ("tip".equals(propertyName)) {
						return I18nRes.findValue(formModel.getAppId(), propertyValue.toString());
					}

					if (("expression".equals(propertyName) || "value".equals(propertyName)) && propertyValue instanceof String) {
						String propertyValueStr = (String) propertyValue;
						if (propertyValueStr.contains("@")) {
							if (context == null) {
								return SDK.getRuleAPI().executeAtScript(propertyValueStr, uc);
							} else {
								return SDK.getRuleAPI().executeAtScript(propertyValueStr, uc, context.getProcessExecutionContext().getProcessInstance().getId(), context.getTaskInstanceId(), null);
							}
						}
					}
					return propertyValue;
				}
			}, new SerializerFeature[0]));
		} else {
			lib.put("ruleControl", "undefined");
			lib.put("parsedRuleControl", "undefined");
		}

		boolean hasCalcRule = false;
		// Calculation rules are built only for forms rendered by the form engine that have no
		// custom URL form for this device type.
		if (context == null || context.getFormModel() == null || !UtilString.isEmpty(FormURLUtil.getURLFormByClient(context.getFormModel().getId(), context.getUserContext().getDeviceType()))) {
			//不是表单引擎输出 或者 是开发者自定义表单 ，都不走当前的自动计算
			lib.put("calcRules", "undefined");
		} else {
			FormModel formModel = context.getFormModel();
			JSONArray calcRules = new JSONArray();
			List<FormItemModel> formItemModels = formModel.getFormItems();
			for (FormItemModel formItem : formItemModels) {
				BOModel boModel = BOCache.getInstance().getModel(formItem.getBoModelId());
				if (boModel == null) {
					continue;
				}
				JSONObject calcRule = new JSONObject();
				calcRule.put("boDefName", boModel.getName());
				JSONArray calcRuleObj = new JSONArray();
				String ruleControl = formItem.getRuleControl();
				// The text "null" is treated the same as an empty rule.
				if (StringUtil.isNotEmpty(ruleControl) && !"null".equals(ruleControl)) {
					JSONObject ruleControlObj = JSONObject.parseObject(ruleControl);
					if (ruleControlObj.containsKey("calcRule")) {
						calcRuleObj = ruleControlObj.getJSONArray("calcRule");
						if (calcRuleObj.size() > 0) {
							hasCalcRule = true;
						}
					}
				}
				for (int j = 0; j < calcRuleObj.size(); j++) {
					JSONObject calc = (JSONObject) calcRuleObj.get(j);
					String targetField = calc.getString("targetField");
					String targetFormat = "";
					if (StringUtil.isNotEmpty(targetField)) {
						// targetField is "BOName.FIELD"; the part after the first dot is looked
						// up, e.g. "BO_ORDER.AMOUNT" gives AMOUNT, and a value with no dot throws.
						BOItemModel item = BOCache.getInstance().getBOItemModelByBOName(boModel.getName(), targetField.split("\\.")[1]);
						if (item != null) {
							// targetFormat carries the item length only for NUMBER columns and is
							// "" for all others.
							if (item.getColumnType().equals("NUMBER")) {
								targetFormat = item.getLength();
							}
						}
					}
					calc.put("targetFormat", targetFormat);
				}
				calcRule.put("calcRule", calcRuleObj);
				calcRule.put("isGrid", formItem.isGrid());
				calcRule.put("formItemModelId", formItem.getId());
				JSONObject calcField = new JSONObject();
				List<String> field = new ArrayList<String>();
				// Each formula is matched by plain substring against every "BOName.FIELD" of every
				// form item's BO; calcField keys stay unique, while field gets a repeat each time
				// another rule mentions the same name.
				for (FormItemModel innerFormItem : formItemModels) {
					BOModel boModelInner = BOCache.getInstance().getModel(innerFormItem.getBoModelId());
					List<BOItemModel> boItemList = BOCache.getInstance().getBOItemList(boModelInner);
					for (Object calcRuleItem : calcRuleObj) {
						JSONObject calcR = (JSONObject) calcRuleItem;
						String formula = calcR.getString("formula");
						if (StringUtil.isNotEmpty(formula)) {
							int size = boItemList.size();
							for (int i = 0; i < size; i++) {
								BOItemModel boItem = boItemList.get(i);
								if (formula.contains(boModelInner.getName() + "." + boItem.getName())) {
									calcField.put(boModelInner.getName() + "." + boItem.getName(), "");
									field.add(boModelInner.getName() + "." + boItem.getName());
								}
							}
						}
					}
				}
				calcRule.put("calcField", calcField);
				calcRule.put("field", field);
				calcRules.add(calcRule);
			}
			lib.put("calcRules", calcRules.toJSONString());
		}
		// True only when some item holds a non-empty calcRule array; always false for custom
		// forms.
		lib.put("hasCalcRules", hasCalcRule);
		macroLibraries.remove("bannerMsg");

		StringBuilder formImport = new StringBuilder();
		StringBuilder formImportJS = new StringBuilder();
		formImport.append(HtmlPageTemplate.merge("_bpm.portal", "client.bpm.form.page.import.variable.htm", lib));
		formImport.append(HtmlPageTemplate.merge("_bpm.portal", "client.bpm.form.page.import.css.htm", lib));
		formImportJS.append(HtmlPageTemplate.merge("_bpm.portal", "client.bpm.form.page.import.js.htm", lib));
		macroLibraries.put("AWSImport", formImport.toString());
		macroLibraries.put("AWSImportJS", formImportJS.toString());
		macroLibraries.put("AWSUIImport", uiImport.toString());
		macroLibraries.put("AWSToolbar", getAWSToolbarHtml(context));
	}

	/**
	 * Only fields placed on the form template, or every field of a grid whose setting type is
	 * "grid", contribute scripts; a component that throws is printed and skipped so the page still
	 * renders.
	 */
	private void initBoItemScript(UserContext uc, FormEngineContext context, FormItemModel formItemModel, Map<String, String> map, Map<String, Object> mapWeixin, FormModel formModel,
			BOModel boModel) {
		List<String> tplFields = formItemModel.getFormTplFields();
		boolean isSubAjaxGrid = false;
		if (formItemModel.isGrid()) {
			isSubAjaxGrid = "grid".equals(FormGridHelper.getInstance().getFormItemSettingType(formItemModel));
		}
		for (BOItemModel boItemModel : boModel.getBoItems()) {
			UIContextImpl uiContext = new UIContextImpl();
			uiContext.setBoItemModel(boItemModel);
			uiContext.setContainerId("");
			uiContext.setDeviceType(uc.getDeviceType());
			uiContext.setFormModel(formModel);
			uiContext.setMasterFormItemModel(formItemModel);
			uiContext.setUserContext(uc);
			if (context != null) {
				uiContext.setProcessInstance(context.getProcessExecutionContext().getProcessInstance());
			}
			UIComponent ui = FormUIManager.getInstance(boItemModel, "");
			if (ui != null) {
				if (tplFields.contains(boItemModel.getName()) || isSubAjaxGrid) {
					String script = null;
					JSONObject weixinJSApiList = null;
					try {
						script = ui.getCustomUIJoinScript(uiContext);
						weixinJSApiList = ui.getWeixinJSApiList();
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (!UtilString.isEmpty(script)) {
						// 附件比较特殊，有可能重复出现相同的组件
						if ("AWSUI.File".equals(boItemModel.getComponentId()) && map.containsKey("AWSUI.File")) {
							// A stored AWSUI.File script is replaced only when it lacks
							// "cameraType" or the new one has it, so once a cameraType variant is
							// stored, a plain variant from a later field never overwrites it.
							if (!map.get("AWSUI.File").contains("cameraType") || script.contains("cameraType")) {
								map.put(boItemModel.getComponentId(), script);
							}
						} else {
							map.put(boItemModel.getComponentId(), script);
						}
					}
					if (weixinJSApiList != null) {
						// A component's WeChat APIs are read from its "winxinapi" key.
						mapWeixin.put(boItemModel.getComponentId(), weixinJSApiList.get("winxinapi"));
					}
				}
			}
		}
	}

	/**
	 * Merges the template with no variables.
	 */
	private String getHtmlContent(String htmlFile) {
		Map<String, Object> variable = new HashMap<String, Object>();
		return HtmlPageTemplate.merge("_bpm.portal", htmlFile, variable);
	}

	public BO getBOAndIncludeDefaultValue(FormItemModel fm, FormEngineContext context, BOModel boModel, BO boData) {
		BO boDefaultValue = new BO();

		for (BOItemModel boItemModel : boModel.getBoItems()) {

			String fieldValue = "";
			/* 解析并获得默认值 */
			fieldValue = getBoItemDefaultValue(fm, boData, boItemModel, context, fieldValue);
			boDefaultValue.set(boItemModel.getName(), fieldValue);
		}
		return boDefaultValue;
	}

	public String getBODataValue(FormItemModel formItemModel, BO boData) {
		JSONObject json = new JSONObject();
		BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
		for (BOItemModel boItemModel : boModel.getBoItems()) {
			json.put(boItemModel.getName(), boData.get(boItemModel.getName()));
		}
		return "";
	}

	/**
	 * 获取boItem的align值
	 */
	public String getBOItemAlign(BOItemModel boItemModel) {
		if (boItemModel.getComponentId().equals("AWSUI.DateTime")) {
			return "center";
		} else if (boItemModel.getComponentId().equals("AWSUI.Date")) {
			return "center";
		} else if (boItemModel.getComponentId().equals("AWSUI.HTMLEditor")) {
			return "center";
		} else if (boItemModel.getComponentId().equals("AWSUI.Time")) {
			return "center";
		} else if (boItemModel.getComponentId().equals("AWSUI.BOAC")) {
			return "center";
		} else if (boItemModel.getComponentId().equals("AWSUI.XCode")) {
			return "center";
		} else if (boItemModel.getComponentId().equals("AWSUI.Currency")) {
			return "right";
		} else if (boItemModel.getComponentId().equals("AWSUI.Number")) {
			return "right";
		} else {
			return "left";
		}

	}

	/**
	 * Sequence expressions are evaluated for Number fields only when the request is
	 * CLIENT_BPM_FORM_EDITGRID_GET_DEFAULT_ROWDATA; elsewhere they become placeholders. This needs
	 * a dispatcher request context.
	 */
	public String getBoItemDefaultValue(FormItemModel fm, BO boData, BOItemModel boItemModel, FormEngineContext context, String fieldValue) {
		TaskInstance taskInst = null;
		if (context.getProcessExecutionContext().getTaskInstance() != null) {
			taskInst = context.getProcessExecutionContext().getTaskInstance();
		}
		boolean skip = true;
		if ("AWSUI.Number".equals(boItemModel.getComponentId()) && "CLIENT_BPM_FORM_EDITGRID_GET_DEFAULT_ROWDATA".equals(DispatcherRequest.getContext().getExchange().getCmd())) {
			skip = false;
		}
		return getBoItemDefaultValue(fm, boData, boItemModel, context.getUserContext(), context.getProcessExecutionContext().getProcessInstance(), taskInst, skip);
	}

	public String getBoItemDefaultValue(FormItemModel fm, BO boData, BOItemModel boItemModel, UserContext userContext, ProcessInstance processInst, TaskInstance taskInst) {
		return getBoItemDefaultValue(fm, boData, boItemModel, userContext, processInst, taskInst, false);
	}

	private String getBoItemDefaultValue(FormItemModel fm, BO boData, BOItemModel boItemModel, UserContext userContext, ProcessInstance processInst, TaskInstance taskInst, boolean skipSequence) {
		String fieldValue = "";

		if (boData != null) {
			Object o = boData.get(boItemModel.getName());
			if (o instanceof String) {
				fieldValue = (String) o;
				if (fieldValue == null) {
					fieldValue = "";
				}
			}
			if (!UtilString.isEmpty(boItemModel.getDefaultValue()) && boItemModel.getDefaultValue().indexOf("!@") > -1) {
				fieldValue = executeAtScript(fm, boData, boItemModel, userContext, processInst, taskInst);
			}

			// Persistence type and default value must be non-null here.
			if (boItemModel.getPersistenceType().equals("VIRTUAL") && boItemModel.getDefaultValue().indexOf("@linkForeignKey") < 0) {

				fieldValue = boItemModel.getDefaultValue();
				if (!UtilString.isEmpty(fieldValue) && boItemModel.getDefaultValue().indexOf("@") > -1) {
					fieldValue = executeAtScript(fm, boData, boItemModel, userContext, processInst, taskInst);
				}
			}
		} else {
			fieldValue = boItemModel.getDefaultValue();
			if (!UtilString.isEmpty(fieldValue) && boItemModel.getDefaultValue().indexOf("@") > -1) {
				// 如果是新建状态下并且是流水号标准或者复杂规则则构造占位符
				// 对于非编辑框的流水号输入框，直接为空值
				if (skipSequence && (boData == null || boData.isNew()) && isSequenceExp(fieldValue)) {
					// An XCode field gets an empty value; other sequence fields get the
					// placeholder.
					if ("AWSUI.XCode".equals(boItemModel.getComponentId())) {
						fieldValue = "";
					} else {
						fieldValue = getSequencePlaceholder();
					}
				} else {
					fieldValue = executeAtScript(fm, boData, boItemModel, userContext, processInst, taskInst);
				}
			}
		}
		fieldValue = getBOItemValueByComponent(boItemModel, fieldValue, userContext, processInst, taskInst);
		return fieldValue;
	}

	public String getBoItemDisplayValue(UserContext userContext, String appId, BOItemModel boItemModel, String value, boolean isExpData) {
		// 处理展示規則的值
		String displayRule = boItemModel.getDisplayRule();
		// The display rule is applied first, then its result is looked up in the platform
		// resources.
		if (false == UtilString.isEmpty(displayRule)) {
			JSONObject ruleJson = JSONObject.parseObject(displayRule);
			ShowRule rule = new ShowRule(userContext, appId);
			rule.setExpData(isExpData);
			value = rule.getColumnShowRuleValue(userContext, ruleJson, boItemModel.getName(), value, null);
			// 国际化处理
			value = I18nRes.findValue("_bpm.platform", value);
		}
		return value;
	}

	/**
	 * Uses isExpData true.
	 */
	public String getBoItemDisplayValue(UserContext userContext, String appId, BOItemModel boItemModel, String value) {
		return getBoItemDisplayValue(userContext, appId, boItemModel, value, true);
	}

	/**
	 * Each name is followed by ';', e.g. "A;B;"; a null model gives "".
	 */
	public String getBOItemList(BOModel boModel) {
		if (boModel == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (BOItemModel boItemModel : boModel.getBoItems()) {
			String name = boItemModel.getName();
			sb.append(name).append(";");
		}
		return sb.toString();
	}
}
