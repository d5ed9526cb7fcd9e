/*
 * Renders the detail form for rows of a grid-bound business object (BO). Subclasses implement
 * getCommonGridRowDataPage and use the protected helpers to check the context, fire the
 * before-load and after-load form events, fill a macro map with field HTML and scripts, and build
 * the toolbar. The single-row layout walks every item of the BO model, while the multi-row layout
 * repeats a display-policy field list for each stored row. The isCreate flag is set during
 * single-row layout and read by getToolbarButtons, so layout must run before the toolbar is built.
 * The nav method finds previous and next row ids over the filtered and ordered rows of the bind
 * instance.
 */
package com.evvalio.bpms.form.engine.buildform.grid;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.cache.util.UserTaskDefUtil;
import com.evvalio.bpms.bpmn.engine.core.delegate.TaskBehaviorContext;
import com.evvalio.bpms.bpmn.engine.event.EventBus;
import com.evvalio.bpms.bpmn.engine.listener.FormGridFilterListener;
import com.evvalio.bpms.bpmn.engine.listener.FormGridRowLookAndFeel;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.design.util.FormDesignUtil;
import com.evvalio.bpms.form.engine.FormEngineContext;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.form.engine.buildform.toolbar.model.FormToolbarButtonGroupModel;
import com.evvalio.bpms.ui.base.FormUIManager;
import com.evvalio.bpms.ui.base.UIComponent;
import com.evvalio.bpms.ui.base.UIComponentModel;
import com.evvalio.bpms.ui.base.UIContextImpl;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.BPMNError;
import com.evvalio.exception.ExceptionUtil;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.BOQueryAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstGridRender {

	/**
	 * Set to true by buildCommonGridFormUI when the requested row id has no stored row;
	 * getToolbarButtons then leaves out the add button. This class only ever sets it to true, so
	 * an instance reused for another row keeps the flag.
	 */
	private boolean isCreate=false;

	public boolean isCreate() {
		return isCreate;
	}

	public void setCreate(boolean isCreate) {
		this.isCreate = isCreate;
	}

	/**
	 * Subclasses produce the row data page for a row id and bind id, typically by combining
	 * checkInfo, the event helpers, a layout builder and getToolbarButtons.
	 */
	public abstract String getCommonGridRowDataPage(FormEngineContext context, FormItemModel formItemModel, String boId,String bindId);
	
	/**
	 * 检查表单明细对象中配置的属性信息
	 */
	protected String checkInfo(FormEngineContext context, FormItemModel formItemModel) {
		// The checks run in order and the first failure returns its message page. An empty string
		// means every check passed, so callers must test for empty rather than null. The
		// formItemModel null check runs only after the access-security check.
		if (context.getProcessDefinition() == null)
			return AlertWindow.getNotFoundMessagePage("流程模型未找到", null);
		if (context.getUserTaskModel() == null)
			return AlertWindow.getNotFoundMessagePage("人工节点模型未找到", null);
		// An empty default form id for this process definition and user task means no form is
		// configured for the node, so a wait page is returned instead of an error page.
		if ("".equals(UserTaskDefUtil.getUserTaskDefaultFormId(context.getProcessDefinition().getId(),
				context.getUserTaskModel().getId())))
			return AlertWindow.getWaitMessagePage("内容暂时无法访问", "没有可访问的表单");
		if (!FormEngineHelper.getInstance().checkAccessSecurity(context))
			return AlertWindow.getAuthorityMessagePage("内容暂时无法访问", "权限不够");
		if (formItemModel == null)
			return AlertWindow.getWaitMessagePage("内容暂时无法访问", "没有可访问的表单数据源");
		return "";
	}

	/**
	 * 表单加载前事件
	 */
	protected void executeBeforeEvent(FormEngineContext context, FormItemModel formItemModel, String rowBoId, Map<String, Object> macroLibraries) {
		// Preset to a JavaScript empty-string literal so the template always finds a value. It is
		// replaced by a serialized error response only when the event throws.
		macroLibraries.put("beforeLoadEventErrorMsg", "''");
		try {
			BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
			// The row id, BO name and form id are set as execution parameters before
			// FORM_BEFORE_LOAD fires, so handlers can read them. The form id falls back to empty
			// when the context has no form model.
			context.getProcessExecutionContext().setParameter("$BOID", rowBoId);
			context.getProcessExecutionContext().setParameter("$BONAME", boModel.getName());
			context.getProcessExecutionContext().setParameter("$FORMID", context.getFormModel() == null ? "" : context.getFormModel().getId());
			EventBus.getInstance().handlerFormExecuteEvent((TaskBehaviorContext) context.getProcessExecutionContext(), context, "FORM_BEFORE_LOAD");
			// Runs only when the event returned normally; a BPMNError or AWSException skips it,
			// and any other exception propagates to the caller.
			FormEngineHelper.getInstance().initFormBeforeLoadSecurity(context);
		} catch (BPMNError e) {
			// A BPMNError response carries the extra BPMNErr flag and the bare message. An
			// AWSException response has no flag, and its message is prefixed with an event-failure
			// note before lookup in the _bpm.portal resources.
			ResponseObject ro = ResponseObject.newErrResponse();
			ro.put("BPMNErr", "true");
			ro.err(I18nRes.findValue("_bpm.portal", ExceptionUtil.getMessage(e)));
			macroLibraries.put("beforeLoadEventErrorMsg", ro.toString());
		} catch (AWSException e) {
			ResponseObject ro = ResponseObject.newErrResponse();
			ro.err(I18nRes.findValue("_bpm.portal", "事件处理失败\n" + ExceptionUtil.getMessage(e)));
			macroLibraries.put("beforeLoadEventErrorMsg", ro.toString());
		}
	}

	/**
	 * 表单加载后事件
	 */
	protected void executeAfterEvent(FormEngineContext context, Map<String, Object> macroLibraries) {
		// Same pattern as the before-load event: an empty JavaScript literal unless
		// FORM_AFTER_LOAD throws.
		macroLibraries.put("afterLoadEventErrorMsg", "''");
		try {
			// The macro map itself is passed as $TAGS, so handlers see every entry already put
			// into it. Calling this after the layout builders therefore exposes the generated
			// field HTML and scripts to the handlers.
			context.getProcessExecutionContext().setParameter("$TAGS", macroLibraries);
			// 表单加载后事件
			EventBus.getInstance().handlerFormExecuteEvent((TaskBehaviorContext) context.getProcessExecutionContext(), context, "FORM_AFTER_LOAD");

		} catch (BPMNError e) {
			ResponseObject ro = ResponseObject.newErrResponse();
			ro.put("BPMNErr", "true");
			ro.err(I18nRes.findValue("_bpm.portal", ExceptionUtil.getMessage(e)));
			macroLibraries.put("afterLoadEventErrorMsg", ro.toString());
		} catch (AWSException e) {
			ResponseObject ro = ResponseObject.newErrResponse();
			ro.err(I18nRes.findValue("_bpm.portal", "事件处理失败\n" + ExceptionUtil.getMessage(e)));
			macroLibraries.put("afterLoadEventErrorMsg", ro.toString());
		}
	}

	/**
	 * 构造布局
	 * 
	 * @param rowBoId
	 * @param formItemModel
	 */
	@SuppressWarnings("static-access")
	protected void buildCommonGridFormUI(FormEngineContext context, String rowBoId, FormItemModel formItemModel, Map<String, Object> macroLibraries, int currentPage) {
		// Renders one row (rowBoId) as a two-column title/value table and fills macroLibraries
		// with one entry per field, plus "list" and "Evvalio".
		String deviceType = context.getUserContext().getDeviceType();
		// On mobile, only components flagged as mobile-capable are created for each field.
		boolean isMobile = FormEngineHelper.getInstance().isMobileDevice(context.getUserContext());

		String fieldTableBindId = "";		// 明细BindId
		String prevFormItemDefId = "";		// 父级表单定义
		String prevBoId = "";				// 父级BoId
		boolean isDetail = false;
		String fieldTableBoItemName = "";
		// Each optional extend param replaces its empty or false default only when present. A
		// non-empty fieldTableBoItemName narrows the whole layout to that one field.
		if(context.getExtendParams().containsKey("fieldTableBindId")){
			fieldTableBindId = context.getExtendParams().get("fieldTableBindId").toString();
		}
		if(context.getExtendParams().containsKey("prevFormItemDefId")){
			prevFormItemDefId = context.getExtendParams().get("prevFormItemDefId").toString();
		}
		if(context.getExtendParams().containsKey("prevBoId")){
			prevBoId = context.getExtendParams().get("prevBoId").toString();
		}
		if(context.getExtendParams().containsKey("isDetail")){
			// parseBoolean yields true only for the text "true" in any letter case; any other
			// value gives false.
			isDetail = Boolean.parseBoolean(context.getExtendParams().get("isDetail").toString());
		}
		if(context.getExtendParams().containsKey("fieldTableBoItemName")){
			fieldTableBoItemName = context.getExtendParams().get("fieldTableBoItemName").toString();
		}

		// When the form item has its own template file, no title/value rows are appended to the
		// table. The list entry then holds an empty table, and the fields reach the page through
		// their per-field macro entries.
		boolean isUserDefineHtmlModel = FormDesignUtil.hasTemplateFile(formItemModel);

		BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
		List<BOItemModel> boItemList = BOCache.getInstance().getBOItemList(boModel);
		FormModel formModel = FormCache.getInstance().getModel(formItemModel.getFormId());
		// A null result means the id has no stored row yet, which marks this renderer as creating
		// a new row.
		BO boData = SDK.getBOAPI().query(boModel.getName(), true).detailById(rowBoId);
		if(boData==null){
			setCreate(true);
		}
		BO boDefaultValue = new BO();
		boolean readonly = FormEngineHelper.getInstance().isTaskReadonlyStateAndBeforeLoadSecurity(context, formModel, boModel.getName());
		StringBuilder validateJs = new StringBuilder();
		StringBuilder initUIJs = new StringBuilder();
		// Both functions are opened here and closed after the loop, so every field's init and
		// validate fragments land inside one initFormUI and one validateForm.
		initUIJs.append("\n<!--初始化UI组件-->\n<script>\n");
		initUIJs.append("function initFormUI(){\n");

		validateJs.append("\n<!--表单校验-->\n<script>\n");
		validateJs.append("function validateForm() {\n");
		validateJs.append("var cellvalue='',record='';\n");
		// A single UI context serves all fields; setBoItemModel and setValue retarget it on each
		// pass before the component is built.
		UIContextImpl uiContext = FormEngineHelper.getInstance().getUIContext(context, formItemModel, null, rowBoId, "", "");

		StringBuilder html = new StringBuilder();// 布局用的变量

		// Field values are read from this merge of stored values and configured defaults, so a new
		// row shows its default values.
		boDefaultValue = FormEngineHelper.getInstance().getBOAndIncludeDefaultValue(formItemModel, context, boModel, boData);
		context.getExtendParams().put("boDefaultValue", boDefaultValue);
		// Items are visited in the BO model's order. Each cached item fills a new BOItemModel, and
		// customBoItemModel applies its per-request changes to that new instance, not to tmp.
		for (BOItemModel tmp : boModel.getBoItems()) {
			BOItemModel boItemModel = new BOItemModel();
			boItemModel.setModel(tmp);
			FormEngineHelper.getInstance().customBoItemModel(context, tmp.getId(), boItemModel);
			// The cast requires every value in the merged BO to be a String or null; any other
			// type throws ClassCastException.
			String fieldValue = (String) boDefaultValue.get(boItemModel.getName());
			
			if (!UtilString.isEmpty(fieldTableBoItemName)) {
				if (!boItemModel.getName().equals(fieldTableBoItemName)) {
					continue;
				}
			}
			
			boolean isShow = FormEngineHelper.getInstance().isBOItemDisplayInForm(context.getUserContext(), context.getUserTaskModel(), formItemModel, boItemModel, context);
			uiContext.setBoItemModel(boItemModel);
			uiContext.setValue(fieldValue);

			UIComponent ui = null;

			String componentId = boItemModel.getComponentId();

			// 移动端只加载支持移动端的UI组件
			if (isMobile && isMobileSupportComponentUI(componentId)) {
				ui = FormUIManager.getInstance(boItemModel, fieldValue, uiContext);
			} else if (!isMobile) {
				ui = FormUIManager.getInstance(boItemModel, fieldValue, uiContext);
			}
			context.getExtendParams().put("isFormOpen", true);

			// A result of -1 drops the field completely: no row, no script and no macro entry. A
			// result of 1 makes the component read-only, and any other value leaves it editable.
			int boItemSecurity = FormEngineHelper.getInstance().isBOItemSecurity(readonly, context.getUserContext(), context.getUserTaskModel(), formItemModel, boItemModel, context);
			if (boItemSecurity == -1) {
				continue;
			}
			boolean uiReadonly = boItemSecurity == 1;
			String init = "";
			if (ui != null) {
				init = ui.getInitScript(uiContext, uiReadonly);
			}
			String uiHtml = FormEngineHelper.getInstance().getUIHtml(ui, uiContext, isShow, boItemSecurity);
			StringBuilder fieldHtml = new StringBuilder();
			// Fields that are not displayed are still emitted with display:none, so their values
			// and scripts remain in the page.
			String css = isShow ? "" : " style='display:none;'";
			// 用于表单明细字段
			if (!UtilString.isEmpty(fieldTableBoItemName)) {
				html.append("<tr" + css + ">").append("\n");
				html.append("<td>").append("\n");
				html.append(uiHtml).append("\n");
				html.append("</td>").append("\n");
				html.append("</tr>").append("\n");
			} else {
				// 判断是否自定义模板
				if (isUserDefineHtmlModel) {
					fieldHtml.append(uiHtml).append("\n");
				} else {
					// The row id is the item id, and the value cell holds the [#name] placeholder.
					// That placeholder matches the macro entry put under the same field name at
					// the end of this pass.
					html.append("<tr id='" + boItemModel.getId() + "' " + css + ">").append("\n");
					html.append("<td class='awsui-ux-title'><label id='" + boItemModel.getName() + "Label' for='" + boItemModel.getName() + "'>");
					html.append(FormEngineHelper.getInstance().getFieldTitle(context, boItemModel) + "</label></td>").append("\n");

					String tdClass = "";
					// On mobile the value cell gets the content class; on desktop the td has no
					// class.
					if (isMobile) {
						tdClass = "class='aws-form-ux-content'";
					}
					html.append("<td " + tdClass + ">").append("\n");
					html.append("[#" + boItemModel.getName() + "]").append("\n");
					html.append("</td>").append("\n");
					html.append("</tr>").append("\n");
				}
			}
			if (!UtilString.isEmpty(init)) {
				initUIJs.append(init).append("\n");
			}

			String validate = "";
			if (ui != null) {
				validate = ui.getValidateScript(uiContext, uiReadonly);
			}
			if (!UtilString.isEmpty(validate)) {
				// For a field named AMOUNT this emits "var validateAMOUNT = <fragment> if
				// (validateAMOUNT == "break") { return false; }". validateForm therefore stops at
				// the first fragment that yields "break" and otherwise reaches return true.
				String vName = "validate" + boItemModel.getName();
				validateJs.append(" var ").append(vName).append(" = ").append(validate);
				validateJs.append(" if (").append(vName).append(" == \"break\") {\n");
				validateJs.append("  return false;\n");
				validateJs.append(" }\n");
			}

			macroLibraries.put(boItemModel.getName(), uiHtml);
		}
		validateJs.append("  return true;\n");
		validateJs.append("}\n");
		validateJs.append("</script>\n");

		initUIJs.append("}").append("\n");
		initUIJs.append("</script>\n\n");

		// 获取前一条数据或后一条数据ID
		String prevId = nav(context, rowBoId, formItemModel.getId(), true);
		String nextId = nav(context, rowBoId, formItemModel.getId(), false);
		Map<String, Object> hidden = FormEngineHelper.getInstance().getSubFormHiddenTag(context, rowBoId, formItemModel, fieldTableBindId, prevFormItemDefId, prevBoId, isDetail, boModel, formModel, boData, boDefaultValue, readonly, prevId, nextId);
		// The hidden fields must be built first, because setEvvalioTag renders them after the two
		// scripts.
		setEvvalioTag(context, formItemModel, macroLibraries, validateJs, initUIJs, hidden);

		StringBuilder table = new StringBuilder();
		// The table wrapper is added only outside field-table mode. On mobile it switches to
		// striped, full-width styling with padding.
		if(UtilString.isEmpty(fieldTableBoItemName)){

			String className = "table table-bordered table-striped";
			String style = "table-layout:fixed;";
			if(isMobile){
				className = "table-striped";
				style = "table-layout:fixed;padding:12px 4px;width:100%;";
			}
			table.append("<table class='"+className+"' style='" + style + "'>");
			table.append("<tbody>");
		}

		table.append(html);

		if(UtilString.isEmpty(fieldTableBoItemName)){
			table.append("</tbody>");
			table.append("</table>");
		}

		macroLibraries.put("list", table.toString());
	}

	/**
	 * 生成Actionsoft标签（脚本、校验、初始化及隐藏域）
	 * 
	 * @param currentFormItemModel
	 * @param macroLibraries
	 */
	private void setEvvalioTag(FormEngineContext context, FormItemModel currentFormItemModel, Map<String, Object> macroLibraries, StringBuilder validateJs,StringBuilder initUIJs, Map<String, Object> hidden) {
		// Concatenates, in this order, the import script, the form controls, validateForm,
		// initFormUI and the hidden fields, and stores the result under "Evvalio".
		StringBuilder evvalio = new StringBuilder();
		// The shared import script template is merged with no variables and placed first, so later
		// scripts can rely on it.
		evvalio.append("\n\n" + HtmlPageTemplate.merge("_bpm.portal", "client.bpm.form.page.import.main.js.htm", null) + "\n\n");

		evvalio.append(FormEngineHelper.getInstance().getFormControlHtml(context, currentFormItemModel));

		evvalio.append(validateJs);
		evvalio.append(initUIJs);
		evvalio.append(FormEngineHelper.getInstance().getHiddenHtml(hidden));
		macroLibraries.put("Evvalio", evvalio.toString());
	}

	/**
	 * 构造多行布局
	 * 
	 * @param bindId
	 * @param formItemModel
	 */
	@SuppressWarnings("static-access")
	protected void buildMultiCommonGridFormUI(FormEngineContext context, String bindId, FormItemModel formItemModel, Map<String, Object> macroLibraries, int currentPage) {
		// Renders every row bound to bindId one after another, each in its own titled block and
		// table. Each field's HTML is stored under the field name plus the zero-based row index,
		// for example AMOUNT0 and AMOUNT1.
		String deviceType = context.getUserContext().getDeviceType();

		String fieldTableBindId = "";		// 明细BindId
		String prevFormItemDefId = "";		// 父级表单定义
		String prevBoId = "";				// 父级BoId
		boolean isDetail = false;
		String fieldTableBoItemName = "";

		if(context.getExtendParams().containsKey("fieldTableBindId")){
			fieldTableBindId = context.getExtendParams().get("fieldTableBindId").toString();
		}
		if(context.getExtendParams().containsKey("prevFormItemDefId")){
			prevFormItemDefId = context.getExtendParams().get("prevFormItemDefId").toString();
			// Unlike the single-row builder, these two params are URL-decoded as UTF-8. UTF-8 is
			// always supported, so the catch keeps the raw value in theory only. A malformed
			// percent-escape throws IllegalArgumentException, which this code does not catch.
			try {
				prevFormItemDefId = URLDecoder.decode(prevFormItemDefId, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
		}
		if(context.getExtendParams().containsKey("prevBoId")){
			prevBoId = context.getExtendParams().get("prevBoId").toString();
			try {
				prevBoId = URLDecoder.decode(prevBoId, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
		}
		if(context.getExtendParams().containsKey("isDetail")){
			isDetail = Boolean.parseBoolean(context.getExtendParams().get("isDetail").toString());
		}
		if(context.getExtendParams().containsKey("fieldTableBoItemName")){
			fieldTableBoItemName = context.getExtendParams().get("fieldTableBoItemName").toString();
		}

		BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());

		List<BOItemModel> boItemList = boModel.getBoItems();
		// The display policy decides which fields each row shows and in what order; BO items
		// missing from it are not rendered.
		List<String> displayPolicy = FormEngineHelper.getInstance().getDisplayPolicy(context,formItemModel, boItemList);
		FormModel formModel = FormCache.getInstance().getModel(formItemModel.getFormId());
		// Loads every row whose BINDID equals bindId. No ordering is added here, so rows appear in
		// the order the query returns them.
		BOQueryAPI query = SDK.getBOAPI().query(boModel.getName()).addQuery("BINDID=", bindId);
		List<BO> boList = query.list();
		boolean readonly = FormEngineHelper.getInstance().isTaskReadonlyStateAndBeforeLoadSecurity(context, formModel, formItemModel, boModel.getName());
		
		StringBuilder validateJs = new StringBuilder();
		StringBuilder initUIJs = new StringBuilder();
		
		StringBuilder table = new StringBuilder();
		JSONArray datas = new JSONArray();
		UserTaskModel userTaskModel = context.getUserTaskModel();
		// Delete permission is computed once and applies to every row block.
		boolean isdelete = isCanRemove(context, userTaskModel, formItemModel);
		// 判断boList不为空
		if(boList != null && boList.size() > 0){
			initUIJs.append("\n<!--初始化UI组件-->\n<script>\n");
			initUIJs.append("function initFormUI(){\n");
			validateJs.append("\n<!--表单校验-->\n<script>\n");
			validateJs.append("function validateForm() {\n");
			validateJs.append("var cellvalue='',record='';\n");
			
			for (int i = 0; i < boList.size(); i++) {
				BO boData = boList.get(i);
				// boRowDataId is refreshed for each row on both the context and the row's UI
				// context. After the loop, the context still holds the last row's id.
				context.getExtendParams().put("boRowDataId", boData.get("ID"));
				BO boDefaultValue = new BO();
				UIContextImpl uiContext = FormEngineHelper.getInstance().getUIContext(context, formItemModel, null, boData.getBindId(), "", "");
				uiContext.getExtendParams().put("boRowDataId", boData.get("ID"));
				StringBuilder html = new StringBuilder();// 布局用的变量
				boDefaultValue = FormEngineHelper.getInstance().getBOAndIncludeDefaultValue(formItemModel, context, boModel, boData);
				
				// Each row's data as JSON is collected in order into datas, which becomes the
				// hidden formData value.
				JSONObject formData = FormEngineHelper.getInstance().getJSONBoDataByBO(context,formItemModel,boDefaultValue);
				datas.add(formData);

				for (int j = 0; j < displayPolicy.size(); j++) {
					String fieldName = displayPolicy.get(j);
					// Each name in the display policy must resolve to a BO item, because
					// cachedItem.getId() is dereferenced below.
					BOItemModel cachedItem = BOCache.getInstance().getBOItemModelByItemName(boModel, fieldName);
					BOItemModel boItemModel = new BOItemModel();
					boItemModel.setModel(cachedItem);
					FormEngineHelper.getInstance().customBoItemModel(context, cachedItem.getId(), boItemModel);

					String fieldValue = (String) boDefaultValue.get(boItemModel.getName());
					
					// In field-table mode, every field except the named one is skipped for every
					// row.
					if (!UtilString.isEmpty(fieldTableBoItemName)) {
						if (!boItemModel.getName().equals(fieldTableBoItemName)) {
							continue;
						}
					}
					
					boolean isShow = FormEngineHelper.getInstance().isBOItemDisplayInForm(context.getUserContext(),
							context.getUserTaskModel(), formItemModel,
							boItemModel, context);
					
					uiContext.setBoItemModel(boItemModel);
					uiContext.setValue(fieldValue);

					UIComponent ui = null;

					// ui
					ui = FormUIManager.getInstance(boItemModel, fieldValue, uiContext);

					// A result of -1 does not skip the field here. Only 1 makes it read-only, and
					// the raw value is still passed to getUIHtml.
					int boItemSecurity = FormEngineHelper.getInstance().isBOItemSecurity(readonly, context.getUserContext(), context.getUserTaskModel(), formItemModel, boItemModel, context);
					boolean uiReadonly = boItemSecurity==1;
					String init = "";
					if (ui != null) {
						init = ui.getInitScript(uiContext, uiReadonly);
					}

					String uiHtml = FormEngineHelper.getInstance().getUIHtml(ui, uiContext, isShow, boItemSecurity);
					
					String css = isShow?"":" style='display:none;'";
					
					html.append("<tr id='" + boItemModel.getId() + "' " + css + ">").append("\n");
					html.append("<td class='awsui-ux-title'><label id='" + boItemModel.getName() + "Label' for='" + boItemModel.getName() + "'>");
					html.append(FormEngineHelper.getInstance().getFieldTitle(context, boItemModel) + "</label></td>").append("\n");
					html.append("<td class='aws-form-ux-content'>").append("\n");
					// The placeholder carries the row index: field AMOUNT in the second row gives
					// [#AMOUNT1], matching the macro key put below.
					html.append("[#" + (boItemModel.getName() + i) + "]").append("\n");
					html.append("</td>").append("\n");
					html.append("</tr>").append("\n");

					if (!UtilString.isEmpty(init)) {
						initUIJs.append(init).append("\n");
					}

					String validate = "";
					if (ui != null) {
						validate = ui.getValidateScript(uiContext, uiReadonly);
					}
					if (!UtilString.isEmpty(validate)) {
						// Names carry an underscore and the row index, such as validateAMOUNT_1,
						// so rows never collide. The check here compares with false, not with
						// "break" as in the single-row builder.
						String vName = "validate" + boItemModel.getName() + "_" + i;
						validateJs.append(" var ").append(vName).append(" = ").append(validate);
						validateJs.append(" if (").append(vName).append(" == false) {\n");
						validateJs.append("  return false;\n");
						validateJs.append(" }\n");
					}
					macroLibraries.put(boItemModel.getName() + i, uiHtml);

				}
				// Attributes identifying the row and form item for the client-side delete handler;
				// they are attached only to the delete button below.
				String fnDelete = " boId = '" + boData.get("ID") + "' fmId = '" + formItemModel.getId() + "' name='rowDeleteBtn' ";
				table.append("<div style='width:100%;' class='multi-row-child' id='"+boData.get("ID") +"'>");
				table.append("<div border='0' style='width:100%;height:40px;background-color:#E6E6E6;line-height:40px;vertical-align:middle;'>");
				// Rows are numbered only when there is more than one: three rows give Title1,
				// Title2 and Title3, while a single row shows just Title.
				String num = boList.size() > 1 ? String.valueOf(i + 1) : "";
				table.append("<div style='width:80%;float:left;padding-left:10px;'>"+boModel.getTitle()+num+"</div>");
				// The delete button appears only when the task is editable and delete is
				// permitted. Otherwise an empty div of the same width keeps the header layout.
				if(!readonly && isdelete){
					table.append("<div style='width:20%;float:right;padding-right:10px;' align='right' "+fnDelete+ Html.toHtmlJSEvent("onclick", "AWSCommonGrid.removeMobileRowData", formItemModel.getId(),boData.get("ID"))+">删除</div>");
				}else{
					table.append("<div style='width:20%;float:right;padding-right:10px;' align='right'></div>");
				}
				table.append("</div>");
				table.append("<div style='width:100%;padding:10px;'>");
				table.append("<table class='table-striped' style='table-layout:fixed;padding:12px 4px;width:100%;'>");
				table.append("<tbody>");
				table.append(html);
				table.append("</tbody>");
				table.append("</table>");
				table.append("</div>");
				table.append("</div>");
			}
		    
			validateJs.append("  return true;\n");
			validateJs.append("}\n");
			validateJs.append("</script>\n");
			
			initUIJs.append("}").append("\n");
			initUIJs.append("</script>\n\n");
		}

		// These hidden fields are built here instead of through getSubFormHiddenTag. Navigation
		// ids and rowBoId are left empty because this layout shows all rows at once.
		Map<String, Object> hidden =  new HashMap<String, Object>();
		hidden.put("mobileNextId", "");
		hidden.put("mobilePrevId", "");
		hidden.put("sid", context.getUserContext().getSessionId());
		// Requires the context to have a process instance and a form model, since both are
		// dereferenced without checks.
		hidden.put("processInstId", context.getProcessExecutionContext().getProcessInstance().getId());
		hidden.put("taskInstId", context.getTaskInstanceId());
		hidden.put("openState", context.getOpenState());
		hidden.put("currentPage", context.getCurrentPage());
		hidden.put("boId", context.getBoId());
		hidden.put("appId", context.getFormModel().getAppId());
		hidden.put("formDefId", context.getFormModel().getId());
		hidden.put("boItemList", FormEngineHelper.getInstance().getBOItemList(BOCache.getInstance().getModel(formItemModel.getBoModelId())));
		hidden.put("formData", datas);
		hidden.put("cmd", "");
		hidden.put("formItemDefId", formItemModel.getId());
		hidden.put("fieldTableBindId", fieldTableBindId); 		// 用于明细NEW时
		hidden.put("prevFormItemDefId", prevFormItemDefId);		// 用于保存明细拼接表单定义
		hidden.put("prevBoId", prevBoId);						// 用于保存明细拼接BoId
		hidden.put("isDetail", isDetail);						// 用于检测是否是明细布局
		hidden.put("boName", boModel.getName());
		hidden.put("boDefId", boModel.getId());
		hidden.put("readonly", readonly);						// 是否只读
		hidden.put("rowBoId", "");								// 当前要新建的明细数据ID
		
		// The value must be a String or null. It is JavaScript-escaped only when it contains "{";
		// otherwise it is stored as given, possibly null.
		String mainFormData = (String) context.getExtendParams().get("mainFormData");
		if (mainFormData != null && mainFormData.indexOf("{") > -1) {
			mainFormData = JavascriptEscape.escape(mainFormData);
		}
		hidden.put("mainFormData", mainFormData);				// 主表单数据
		// The scripts may be empty here when there were no rows; setEvvalioTag appends them
		// unchanged.
		setEvvalioTag(context, formItemModel, macroLibraries, validateJs, initUIJs, hidden);

		macroLibraries.put("list", table.toString());
		
	}

	/**
	 * 生成工具栏按钮
	 * 
	 * @return
	 */
	protected String getToolbarButtons(FormEngineContext context, FormItemModel formItemModel, String boId, Map<String, Object> macroLibraries) {
		// Three button groups are filled independently and emitted in the order back, data
		// operations, then navigation.
		FormToolbarButtonGroupModel navOp = new FormToolbarButtonGroupModel("grid", true);
		FormToolbarButtonGroupModel dbOp = new FormToolbarButtonGroupModel("grid", true);
		FormToolbarButtonGroupModel backOp = new FormToolbarButtonGroupModel("grid", true);
		UserTaskModel userTaskModel = context.getUserTaskModel();

		FormModel formModel = FormCache.getInstance().getModel(formItemModel.getFormId());
		BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
		boolean isReadonly = FormEngineHelper.getInstance().isTaskReadonlyStateAndBeforeLoadSecurity(context, formModel,boModel.getName());
		boolean isAdd = FormEngineHelper.getInstance().isFormDataAdd(userTaskModel, formModel);
		boolean isMofify = FormEngineHelper.getInstance().isFormDataModify(userTaskModel, formModel);
		// A read-only task state turns off both add and modify before the per-item rules below.
		if (isReadonly) {
			isAdd = false;
			isMofify = false;
		}
		
		// 是否配置对表单明细字段的独立权限
		boolean isNew = FormEngineHelper.getInstance().getOPAByForm(userTaskModel.getOperatingAuthorization(), formModel.getId(), "~");
		if(isNew){
			isAdd = FormEngineHelper.getInstance().isFormItemDataAdd(userTaskModel, formModel, formItemModel.getId());
		}

		// The perBufferData map is created once per context and shared with isCanRemove, so later
		// permission checks receive the same map instance.
		if(context.getExtendParams().get("perBufferData")==null){
			context.getExtendParams().put("perBufferData", new HashMap());
		}
		
		// 判断非管理员是否勾选了对象权限
		if(isAdd){
			if(context.getExtendParams().get("perBufferData")==null){
				context.getExtendParams().put("perBufferData", new HashMap());
			}
			// 对象权限
			isAdd = SDK.getPermAPI().havingBoModelPermission(context.getUserContext(), boModel.getId(), "TA", context.getProcessExecutionContext().getProcessInstance(), context.getProcessExecutionContext().getTaskInstance(), (HashMap)context.getExtendParams().get("perBufferData"));
		}
		
		// 是否是表单字段
		boolean isFieldTable = false;
		// Field-table mode is active only when the param is present and non-empty.
		if (context.getExtendParams().containsKey("fieldTableBoItemName") && !UtilString.isEmpty(context.getExtendParams().get("fieldTableBoItemName").toString())) {
			isFieldTable = true;
		}
		
		// 判断是否通过链接地址打开明细
		boolean openByBOUrl = false;
		if (context.getExtendParams().containsKey("openByBOUrl")) {
			// The stored value must be a Boolean; any other type throws ClassCastException.
			openByBOUrl = (Boolean) context.getExtendParams().get("openByBOUrl");
		}
		
		// 非表单字段显示前后按钮
		if(!isFieldTable && !openByBOUrl){
			// Neighbour ids come from the boId argument, while the guard tests context.getBoId().
			// A button appears only when the context has a bo id and that neighbour exists.
			String prevId = nav(context, boId, formItemModel.getId(), true);
			if (!UtilString.isEmpty(context.getBoId()) && prevId.length() > 0) {
				navOp.addButton("prev", "上一条", "green", Html.toHtmlJSEvent("onclick", "AWSCommonGrid.openRowDataByNav", prevId));
			}
			String nextId = nav(context, boId, formItemModel.getId(), false);
			if (!UtilString.isEmpty(context.getBoId()) && nextId.length() > 0) {
				navOp.addButton("next", "下一条", "green", Html.toHtmlJSEvent("onclick", "AWSCommonGrid.openRowDataByNav", nextId));
			}
		}
		// 表单字段，不允许操作
		if (isFieldTable) {
			isMofify = false;
		}
		
		// Add requires a row id, a renderer that is not creating, both modify and add rights, an
		// editable open state and no open-by-URL.
		if (!UtilString.isEmpty(boId) && !isCreate() && isMofify && isAdd && !isReadonlyOpenState(context) && !openByBOUrl) {
			dbOp.addButton("FORM_S_BTN_ADD", "新增", "blue", Html.toHtmlJSEvent("onclick", "AWSCommonGrid.addData"));
		}
		
		// Copy has the same rights and open-state conditions as add, does not depend on isCreate,
		// and also requires Copy/Record export rights on the node and a copyable BO model.
		if (!UtilString.isEmpty(boId) && isMofify && isAdd && !isReadonlyOpenState(context) && UserTaskDefUtil.checkImpExp(context.getProcessDefinition().getId(), context.getUserTaskModel().getId(), formItemModel.getId(), "Copy","Record") && BOUtil.hasCopyBOModel(formItemModel.getBoModelId()) && !openByBOUrl) {
			dbOp.addButton("FORM_S_BTN_COPY", "复制", "", Html.toHtmlJSEvent("onclick", "AWSCommonGrid.copyRowData"));
		}
		// Save is offered when modify is allowed in an editable open state. It is also offered
		// when checkFieldEditState reports editable fields, even if the task is otherwise
		// read-only.
		if ((isMofify && (!isReadonlyOpenState(context))) || FormEngineHelper.getInstance().checkFieldEditState(context, formItemModel, isReadonly)) {
			dbOp.addButton("FORM_S_BTN_SAVE", "保存", "", Html.toHtmlJSEvent("onclick", "AWSCommonGrid.saveRowData"));
		}
		if (!openByBOUrl) {
			backOp.addButton("FORM_S_BTN_BACK", "返回", "hide align-left", Html.toHtmlJSEvent("onclick", "AWSCommonGrid.back"));
		}
		
		StringBuilder bar = new StringBuilder();
		bar.append(backOp).append(dbOp).append(navOp);
		
		// A hidden marker input tells the page that the form was opened by BO URL.
		if(openByBOUrl){
			bar.append("<input type='hidden' class='hidden' id='openByBOUrl'>");
		}
		return bar.toString();
	}
	
	/**
	 * 判断是否有删除权限
	 *
	 * @param context
	 * @param userTaskModel
	 * @param formItemModel
	 * @return
	 */
	protected boolean isCanRemove(FormEngineContext context, UserTaskModel userTaskModel, FormItemModel formItemModel){
		// Follows the same rule as the add right: form-item rights replace form rights when
		// configured, then a "TD" BO-model permission check can only narrow the result.
		FormModel formModel = FormCache.getInstance().getModel(formItemModel.getFormId());
		BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
		
		// 有没有配置表单作的独立权限权限
		boolean isNew = FormEngineHelper.getInstance().getOPAByForm(userTaskModel.getOperatingAuthorization(), formModel.getId(), "~");
		boolean isdelete = FormEngineHelper.getInstance().isFormDataRemove(userTaskModel, formModel);
		if(isNew){
			isdelete = FormEngineHelper.getInstance().isFormItemDataRemove(userTaskModel, formModel, formItemModel.getId());
		}
		if(context.getExtendParams().get("perBufferData")==null){
			context.getExtendParams().put("perBufferData", new HashMap());
		}
		if(isdelete){
			isdelete = SDK.getPermAPI().havingBoModelPermission(context.getUserContext(), boModel.getId(), "TD", context.getProcessExecutionContext().getProcessInstance(), context.getProcessExecutionContext().getTaskInstance(), (HashMap)context.getExtendParams().get("perBufferData"));
		}
		return isdelete;
	}
	
	/**
	 * Open states 2, 6, 8 and 9, and any detail layout, are always read-only. State 11 is
	 * read-only unless the task title is prefixed with the collaboration marker.
	 */
	protected boolean isReadonlyOpenState(FormEngineContext context) {
		int addParticipantsType = -1;
		boolean isDetail = false;
		if(context.getOpenState() == 11){
			TaskInstance taskInst = context.getProcessExecutionContext().getTaskInstance();
			String title = taskInst.getTitle();
			// The text between the leading "(" and the first ")" is matched. For example,
			// "(协同)Contract" gives substring(1, 3) = "协同", type 3, which keeps state 11 editable.
			// The other three markers, or no marker at all, leave it read-only.
			if (null != title && title.startsWith("(") && title.indexOf(")") > -1) {
				title = title.substring(1, title.indexOf(")"));
				if ("阅办".equals(title)) {
					addParticipantsType = 0;
				} else if ("会签".equals(title)) {
					addParticipantsType = 1;
				} else if ("加签".equals(title)) {
					addParticipantsType = 2;
				} else if ("协同".equals(title)) {
					addParticipantsType = 3;
				}
			}
		}
		if(context.getExtendParams().containsKey("isDetail")){
			isDetail = Boolean.parseBoolean(context.getExtendParams().get("isDetail").toString());
		}
		
		if(isDetail || (context.getOpenState()==11&&addParticipantsType!=3) ||  context.getOpenState()==2||context.getOpenState()==6||context.getOpenState()==8||
                context.getOpenState()==9) {
			return true;
		}else{                                                                                                                         
			return false;
		}
	}

	/**
	 * 导航
	 * 
	 * @param context
	 * @param currentId
	 * @param formItemId
	 * @param pre
	 * @return
	 */
	private String nav(FormEngineContext context, String currentId, String formItemId, boolean pre) {
		// The row order comes from the filter listener's order-by first, then from the form item's
		// order-by, and finally falls back to CREATEDATE.
		FormItemModel formItemModel = FormCache.getInstance().getItemModel(formItemId);
		FormModel formModel = FormCache.getInstance().getModel(formItemModel.getFormId());

		BOModel metaDataModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());

		FormGridFilterListener filterAdapter = EventBus.getInstance().createFormGridFilter((TaskBehaviorContext) context.getProcessExecutionContext(), context);
		String orderByStatement = null;
		if (filterAdapter != null) {
			orderByStatement = filterAdapter.orderByStatement(context.getProcessExecutionContext());
		}
		if (orderByStatement == null || orderByStatement.equals("")) {
			orderByStatement = formItemModel.getOrderBy();
		}
		if (orderByStatement == null || orderByStatement.equals("")) {
			orderByStatement = "CREATEDATE";
		}

		List<BOItemModel> boItemList = BOCache.getInstance().getBOItemList(metaDataModel);
		
		int indexParentSubId = -1;
		String parentId = "";
		List<BO> rawdatas = null;
		
		
		String fieldTableBindId = ""; 		// 用于记录明细的BindId
		// Detail rows use fieldTableBindId only when both params are present and prevFormItemDefId
		// does not end with the master form item id. Otherwise the process instance id is the bind
		// id.
		if (context.getExtendParams().containsKey("fieldTableBindId") && context.getExtendParams().containsKey("prevFormItemDefId")) {
			String prevFormItemDefId = context.getExtendParams().get("prevFormItemDefId").toString();
			// 判断是否是明细的上一条数据
			if (!prevFormItemDefId.endsWith(context.getMasterFormItemModel().getId())) {
				fieldTableBindId = context.getExtendParams().get("fieldTableBindId").toString();
			}
		}
		String bindId = "";
		// 明细的BindID
		if (!UtilString.isEmpty(fieldTableBindId)) {
			bindId = fieldTableBindId;
		} else {
			bindId = context.getProcessExecutionContext().getProcessInstance().getId();
		}

		rawdatas = FormEngineHelper.getInstance().getBOQueryData(metaDataModel.getName(), bindId, orderByStatement, 0, 0);
		

		List<BO> datas = new ArrayList<BO>();
		FormGridRowLookAndFeel diyRowLookAndFeel = null;
		int size = rawdatas != null ? rawdatas.size() : 0;
		// The listener may drop a row by marking it as not displayed or not linkable. Rows it does
		// not judge, including all rows when there is no listener, are kept.
		for (int i = 0; i < size; i++) {
			BO data = rawdatas.get(i);
			if (filterAdapter != null) {
				diyRowLookAndFeel = filterAdapter.acceptRowData(context.getProcessExecutionContext(), boItemList, data);
			}
			if (diyRowLookAndFeel != null && !diyRowLookAndFeel.isDisplay()) {
				continue;
			}
			if (diyRowLookAndFeel != null && !diyRowLookAndFeel.isLink()) {
				continue;
			}
			datas.add(data);
		}
		// With indexParentSubId at -1, ids [a, b, c] and current b give a for pre and c for next.
		// Current a with pre, c with next, or an id not in the list all return an empty string.
		for (int i = 0; i < datas.size(); i++) {
			BO data = datas.get(i);
			String id = data.getId();
			if (!id.equals(currentId)) {
				continue;
			}
			if (pre && i != 0) {
				if (indexParentSubId == -1) {
					return datas.get(i - 1).getId();
				} else {
					for (int j = i - 1; j > -1; j--) {
						BO d = datas.get(j);
						if (parentId.equals(d.getId())) {
							return d.getId();
						}
					}
				}
			} else if (!pre && i != (datas.size() - 1)) {
				if (indexParentSubId == -1) {
					return datas.get(i + 1).getId();
				} else {
					for (int j = i + 1; j < datas.size(); j++) {
						BO d = datas.get(j);
						if (parentId.equals(d.getId())) {
							return d.getId();
						}
					}
				}
			}
			// Only the first match is considered; reaching an end of the list stops the search
			// here.
			break;
		}
		return "";
	}
	
	
	/**
	 * 判断移动端是否支持UI组件
	 * @param componentId 组件ID
	 * @return
	 */
	public boolean isMobileSupportComponentUI(String componentId){
		// The list is rebuilt from the component registry on every call, so each mobile field
		// walks the whole registry once.
		List<String> mobileSupportUIs = initMobileSupportUIs();
		if(mobileSupportUIs.contains(componentId)){
			return true;
		}
		return false;
	}
	
	/**
	 * 初始化移动端支持的UI
	 * @return
	 */
	public List<String> initMobileSupportUIs(){
		// Collects the ids of every registered UI component whose model reports mobile support.
		List<String> mobileSupportUIs = new ArrayList<String>();
		Map<String, UIComponentModel> uiList = FormUIManager.getUIList();
		for(UIComponentModel ui:uiList.values()){
			if(ui.isSupportMobile()){
				mobileSupportUIs.add(ui.getId());
			}
		}
		return mobileSupportUIs;
	}

}
