/*
 * Renders the mobile page for one row, or a multi-row batch, of a common grid sub-form, together
 * with its bottom button bar. getCommonGridRowDataPage reads optional extended params and runs the
 * before-load event. It then builds the form UI, fills a shared macro map (including the buttons
 * from getMobileOperateButtons) and runs the after-load event. Last, it substitutes keys in the
 * "list" entry and merges everything into an HTML template. The macro map is shared by every step,
 * so the order of puts, events, replacement and merge decides what the template finally receives.
 */
package com.evvalio.bpms.form.engine.buildform.mobile.grid;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.commons.htmlframework.HtmlFormTemplate;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.htmlframework.ReplaceKey;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.design.util.FormDesignUtil;
import com.evvalio.bpms.form.engine.FormEngineContext;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.form.engine.buildform.grid.AbstGridRender;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class MobileCommonGridRender extends AbstGridRender {
	public MobileCommonGridRender() {
	
	}

	@Override
	public String getCommonGridRowDataPage(FormEngineContext context,
			FormItemModel formItemModel, String boId, String bindId) {
		// A non-empty message from checkInfo is returned as the whole page, and nothing below
		// runs.
		String msg = checkInfo(context, formItemModel);
		if (!UtilString.isEmpty(msg)) {
			return msg;
		}
		String prevFormItemDefId = "";
		String prevBoId = "";
		boolean isDetail = false;
		String fieldTableBoItemName = "";
		// Each extended param is optional and keeps its empty or false default when the key is
		// absent.
		if(context.getExtendParams().containsKey("prevFormItemDefId")){
			prevFormItemDefId = context.getExtendParams().get("prevFormItemDefId").toString();
		}
		if(context.getExtendParams().containsKey("prevBoId")){
			prevBoId = context.getExtendParams().get("prevBoId").toString();
		}
		if(context.getExtendParams().containsKey("isDetail")){
			// parseBoolean yields true only for "true", ignoring case, so "yes" or "1" leave the
			// back button hidden.
			isDetail = Boolean.parseBoolean(context.getExtendParams().get("isDetail").toString());
		}
		if(context.getExtendParams().containsKey("fieldTableBoItemName")){
			fieldTableBoItemName = context.getExtendParams().get("fieldTableBoItemName").toString();
		}
		// Collects every template variable; the events, UI builders, button builder and library
		// import all write into this one map.
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		// 先执行加载前事件
		executeBeforeEvent(context, formItemModel, boId, macroLibraries);
		
		// 子表单HTML模板ID
		String formModelName = FormDesignUtil.hasTemplateFile(formItemModel)
				 ? FormDesignUtil.getTemplateFile(formItemModel, context.getUserContext())
				 : "client.bpm.form.childbindtable.mobile.htm";
		
		// An empty bindId renders the single row identified by boId; otherwise the rows for bindId
		// are built together.
		if (UtilString.isEmpty(bindId)) {
			buildCommonGridFormUI(context, boId, formItemModel, macroLibraries,
					context.getCurrentPage());
		}else{
			buildMultiCommonGridFormUI(context, bindId, formItemModel, macroLibraries,
					context.getCurrentPage());
		}
		
		// 处理按钮和UI表格的内容
		JSONObject toolbar = getMobileOperateButtons(context, formItemModel, boId, macroLibraries, bindId);
		
		// Same check as the template choice above; it also decides the appId and which merge
		// method runs at the end.
		boolean isUserDefineHtmlModel = FormDesignUtil.hasTemplateFile(formItemModel);

		macroLibraries.put("title", formItemModel.getTitle());
		macroLibraries.put("TITLE", formItemModel.getTitle());
		macroLibraries.put("ToolBar", toolbar.getString("ToolBar"));
		macroLibraries.put("operateButtons", toolbar.getString("operateButtons"));
		
		macroLibraries.put("prevFormItemDefId", prevFormItemDefId);
	    macroLibraries.put("prevBoId", prevBoId);
	    macroLibraries.put("isShow", "none");
	    // isBackShow is empty in detail mode and "none" otherwise, while isShow stays "none" in
	    // both cases.
	    if(isDetail){
	    	macroLibraries.put("isBackShow", "");
	    }else{
	    	macroLibraries.put("isBackShow", "none");
	    }
	    macroLibraries.put("isMobileShow", "");
	    // Put even when the key is absent, in which case the map simply holds null.
	    macroLibraries.put("mainFormData", context.getExtendParams().get("mainFormData"));
	    // 再执行加载后事件
		executeAfterEvent(context, macroLibraries);

		// A custom template resolves its keys against the form's own app; the built-in template
		// uses "_bpm.portal".
		String appId = isUserDefineHtmlModel ? context.getFormModel().getAppId() : "_bpm.portal";

		// 替换关键词
		String list = (String) macroLibraries.get("list");
		if (!UtilString.isEmpty(list)) {
			// Replaces keys written as [#name] inside the list HTML with the matching macro
			// values, then stores the result back.
			list = ReplaceKey.replace(appId, list, macroLibraries, "[#", "]");
			macroLibraries.put("list", list);
		}
		
		// 引入AWSUI样式和脚本库
		FormEngineHelper.getInstance().getAWSUIImportLibraries(context.getUserContext(), macroLibraries, context,
				formItemModel);
		
		// Put after the library import, so any AWSToolbar value set there is replaced with an
		// empty string.
		macroLibraries.put("AWSToolbar", "");

		// Only a plain single-row request may use the custom template; a field-table row or a
		// bindId request, for example fieldTableBoItemName "items", always uses the built-in
		// mobile template.
		if(UtilString.isEmpty(fieldTableBoItemName) && UtilString.isEmpty(bindId)){
			if (isUserDefineHtmlModel) {
				// 若定制了子表单HTML模板，优先使用定制的模板
				return HtmlFormTemplate.merge(appId, formModelName, macroLibraries,context);
			} else {
				return HtmlPageTemplate.formStyleMerge(appId, formModelName, macroLibraries);
			}
		}else{
			return HtmlPageTemplate.formStyleMerge("_bpm.portal", "client.bpm.form.childbindtable.mobile.htm", macroLibraries);
		}
		
	}
	
	/**
	 * 处理移动端按钮的输出
	 * @param context
	 * @param formItemModel
	 * @param boId
	 * @param macroLibraries
	 * @param bindId
	 * @return
	 */
	private JSONObject getMobileOperateButtons(FormEngineContext context,FormItemModel formItemModel, String boId,Map<String, Object> macroLibraries,String bindId){
		// ToolBar and operateButtons are returned as two HTML strings that the caller copies into
		// the macro map.
		JSONObject json = new JSONObject();
		StringBuilder toolbars = new StringBuilder();
		StringBuilder operateButtons = new StringBuilder();
		UserTaskModel userTaskModel = context.getUserTaskModel();
		FormModel formModel = FormCache.getInstance().getModel(formItemModel.getFormId());
		BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
		// Read-only state overrides the task's add and modify rights.
		boolean isReadonly = FormEngineHelper.getInstance().isTaskReadonlyStateAndBeforeLoadSecurity(context,formModel, boModel.getName());
		boolean isAdd = FormEngineHelper.getInstance().isFormDataAdd(userTaskModel, formModel);
		boolean isMofify = FormEngineHelper.getInstance().isFormDataModify(userTaskModel, formModel);
		if(isReadonly){
			isAdd = false;
			isMofify = false;
		}
		// When this form-level check returns true, isAdd is replaced by the add right of this
		// particular form item.
		boolean isNew = FormEngineHelper.getInstance().getOPAByForm(userTaskModel.getOperatingAuthorization(), formModel.getId(), "~");
		if(isNew){
			isAdd = FormEngineHelper.getInstance().isFormItemDataAdd(userTaskModel, formModel, formItemModel.getId());
		}
		if(isAdd){
			// The buffer map is stored in the extended params once and passed to each later
			// permission check made with the same context.
			if(context.getExtendParams().get("perBufferData") == null){
				context.getExtendParams().put("perBufferData", new HashMap<String,Boolean>());
			}
			isAdd = SDK.getPermAPI().havingBoModelPermission(context.getUserContext(), formItemModel.getBoModelId(), "TA", context.getProcessExecutionContext().getProcessInstance(), context.getProcessExecutionContext().getTaskInstance(),(HashMap)context.getExtendParams().get("perBufferData"));
		}
		boolean isFieldTable = false;
		// A non-empty fieldTableBoItemName marks a field-table row, whose data cannot be modified
		// here.
		if(context.getExtendParams().containsKey("fieldTableBoItemName") && !UtilString.isEmpty(context.getExtendParams().get("fieldTableBoItemName").toString())){
			isFieldTable = true;
		}
		//字段表
		if(isFieldTable){
			isMofify = false;
		}
		
		operateButtons.append("<nav class='mui-bar mui-bar-tab'>");
		//网格添加
		String onclick = Html.toHtmlJSEvent("onclick","AWSCommonGrid.addData");
		// The add link is always display:none; only its display attribute changes. Example: boId
		// "" and bindId "" give "hidden" even with full rights.
		if((UtilString.isEmpty(boId) && UtilString.isEmpty(bindId)) || !isMofify || !isAdd || isReadonlyOpenState(context)){
			operateButtons.append("<a id='aws-form-grid-add' display='hidden' style='display:none;' "+onclick+"></a>");
		}else{
			operateButtons.append("<a id='aws-form-grid-add' display='visible' style='display:none;' "+onclick+"></a>");
		}
		operateButtons.append("<div id='subFormSaveButtons'>");
		// The back button is hidden in the mobile portal, matched ignoring case, and in two other
		// clients whose user-agent markers are matched case-sensitively.
		String userAgent=DispatcherRequest.getContext().getUserAgent();
		boolean isShowBack = true;
		if(userAgent.toLowerCase().contains("awsmobileportal")){
			isShowBack = false;
		}
		if(userAgent.contains("alibaba") || userAgent.contains("DingTalk")){
			isShowBack = false;
		}
		if(isShowBack){
			operateButtons.append("<div class='mui-tab-item'><button type='button' type='button' class='mobile-button mui-btn-task-border' "+Html.toHtmlJSEvent("event","AWSCommonGrid.back")+">").append(I18nRes.findValue("_bpm.portal",context.getUserContext().getLanguage(),"返回")).append("</button></div>");
		}
		// Previous and next buttons start hidden and carry no click handler here.
		operateButtons.append("<div class='mui-tab-item' style='display:none;' id='mobilePrevSpan'><button type='button' type='button' class='mobile-button mui-btn-task-border' >").append(I18nRes.findValue("_bpm.portal",context.getUserContext().getLanguage(),"上一条")).append("</button></div>");
		operateButtons.append("<div class='mui-tab-item' style='display:none;' id='mobileNextSpan'><button type='button' type='button' class='mobile-button mui-btn-task-border' >").append(I18nRes.findValue("_bpm.portal",context.getUserContext().getLanguage(),"下一条")).append("</button></div>");
		// Save is offered only when modify is allowed and the form is not open read-only.
		if(isMofify && !isReadonlyOpenState(context)){
			Object[] params = new Object[] { Html.toJSObj("AWSCommonGrid.triggerNext") };
			String isHold = SDK.getAppAPI().getProperty("_bpm.portal", "saveGridHold");
			// With the portal property saveGridHold set to "true", saveRowData gets no arguments
			// instead of the triggerNext callback.
			if("true".equals(isHold)){
				params = new Object[] {};
			}
			String save = Html.toHtmlJSEvent("event","AWSCommonGrid.saveRowData",params);
			// A bindId request saves all rows with saveMultiRowData, without the triggerNext
			// argument.
			if(!UtilString.isEmpty(bindId)){
				save = Html.toHtmlJSEvent("event","AWSCommonGrid.saveMultiRowData");
			}
			operateButtons.append("<div class='mui-tab-item' ><button type='button' class='mobile-button mui-btn-task-blue' "+save+">").append(I18nRes.findValue("_bpm.portal",context.getUserContext().getLanguage(),"保存")).append("</button></div>");
		}
		boolean isdelete = isCanRemove(context, userTaskModel, formItemModel);
		// Delete is shown only for an existing single row (boId set, bindId empty), outside
		// read-only state and when removal is allowed; it passes the item id and boId.
		if(!UtilString.isEmpty(boId) && UtilString.isEmpty(bindId) && !isReadonly && isdelete){
			operateButtons.append("<div class='mui-tab-item'><button type='button' class='mobile-button mui-btn-task-zuofei' "+Html.toHtmlJSEvent("event","AWSCommonGrid.removeMobileRowData",new Object[]{formItemModel.getId(),boId})+">").append(I18nRes.findValue("_bpm.portal",context.getUserContext().getLanguage(),"删除")).append("</button></div>");
		}
		operateButtons.append("</div>");
		operateButtons.append("</nav>");
		json.put("ToolBar", toolbars.toString());
		json.put("operateButtons", operateButtons.toString());
		return json;
	}
	
}
