/*
 * Renders a form field that lists process tasks related to the current process instance. It embeds
 * an iframe that loads the CLIENT_UI_RELATEDPROCESSTASK_LIST command, plus a hidden input that
 * holds the field value. getUI passes the session id, URL-encoded config, versionId, ccTask, BO
 * id, field name, read/write mode and process instance id in the frame URL. Outside a process
 * instance it renders nothing, and in a grid it returns a message. getGridDisplayHtmlValue reads
 * the value as space-separated task ids and lists each history task's title and end time.
 * getConfigWebPage collects the dictionaries the current user administers across the BO's app and
 * its dependencies.
 */
package com.evvalio.bpms.ui.process.relatedprocesstask;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.HistoryTaskInstance;
import com.evvalio.bpms.commons.amc.util.AMCUtil;
import com.evvalio.bpms.commons.dictionary.model.DictModel;
import com.evvalio.bpms.commons.dictionary.util.Xml2DictUtil;
import com.evvalio.bpms.commons.dictionary.util.XmlUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.base.AbstractUIComponent;
import com.evvalio.bpms.ui.base.UIContext;
import com.evvalio.bpms.ui.process.relatedprocesstask.run.RelatedProcessTaskWeb;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 关联流程任务组件
 *
 */
public class FormUIComponentRelatedProcessTaskImpl extends AbstractUIComponent {
	public FormUIComponentRelatedProcessTaskImpl(UIContext context) {
		super(context);
	}

	@Override
	public String getInitScript(UIContext context, boolean readonly) {
		if(isMobile(context.getUserContext()) && !readonly) {
		}
		// Always returns an empty string, so no init script is sent for this component.
		return "";
	}

	/**
	 * Escapes & < > " and ' into entities, and passes null through. It is used for the hidden
	 * input value and for task titles.
	 */
	private static String encodeHtml(String s) {
		if (s == null) {
			return s;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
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
	
	@Override
	public String getUI(UIContext context, boolean readonly) {
		BOItemModel boItemModel=context.getBoItemModel();
		// Reloads the item model from BOCache by model id and item id. The config and the markup
		// below use this cached copy.
		boItemModel = BOCache.getInstance().getBOItemModel(boItemModel.getBoModelId(), boItemModel.getId());
		UserContext me = context.getUserContext();

		StringBuilder fieldHtml = new StringBuilder();

		if(context.getProcessInstance() == null){//如果获取流程实例对象为null直接返回(不是流程里面的表单)
			return "";
		}
		String id = context.getProcessInstance().getId();
		boolean isMobile = isMobile(context.getUserContext());


		if(context.getFormItemModel().isGrid()){//此为子表单情况不实现关联待办功能
			return I18nRes.findValue("_bpm.portal","子表字段不能实施关联流程任务");
		}

		JSONObject config = super.getConfigJson(boItemModel,context);
		// A missing versionId key gives null, which string concatenation writes into the frame URL
		// as the text null.
		String versionId=config.getString("versionId");
		boolean ccTask = false;
		// ccTask stays false unless the config contains the key, in which case getBoolean decides
		// it.
		if(config.containsKey("ccTask")) {
			ccTask = config.getBoolean("ccTask");
		}

		String isWrite = readonly ? "read" :"write";

		if(isMobile){
			// The onload handler sets the frame's height to the height of the form inside the
			// loaded page. The relative ./w src keeps that page on the same origin, which jQuery
			// contents() needs to reach it.
			fieldHtml.append("<iframe id='relateframe_"+boItemModel.getName()+"' frameborder=0 style='overflow:auto;' scrolling=no  src=\"./w?sid="+me.getSessionId()+"&config="+ URLEncoder.encode(config.toString())+"&versionId="+versionId+"&ccTask="+ccTask +"&boId="+boItemModel.getBoModelId()+"&boItemName="+boItemModel.getName()+"&cmd=CLIENT_UI_RELATEDPROCESSTASK_LIST&isWrite="+isWrite+"&processInstanceId="+id+"\" name=AWS_RELEATE_TASK_"+boItemModel.getName()+" id=AWS_RELEATE_TASK_"+boItemModel.getName()+" width=100% onload=\"$('#relateframe_"+boItemModel.getName()+"').css('height',$(this).contents().find('form').height());\"></iframe>");
		} else {
			// The desktop frame has a fixed 25px height, and the txt class is added only when the
			// field is editable.
			String clazz = readonly ? "": "class='txt'";
			fieldHtml.append("<iframe frameborder=0 "+clazz+"style='padding:0px;margin-top:4px;height:25px;' scrolling=no src=\"./w?sid="+me.getSessionId()+"&config="+ URLEncoder.encode(config.toString())+"&versionId="+versionId+"&ccTask="+ccTask +"&boId="+boItemModel.getBoModelId()+"&boItemName="+boItemModel.getName()+"&cmd=CLIENT_UI_RELATEDPROCESSTASK_LIST&isWrite="+isWrite+"&processInstanceId="+id+"\" name=AWS_RELEATE_TASK_"+boItemModel.getName()+" id=AWS_RELEATE_TASK_"+boItemModel.getName()+" width=100% ></iframe>");
		}
		// The hidden input carries the submitted value and the component id. Its value is
		// HTML-escaped because it sits in a single-quoted attribute.
		fieldHtml.append("<input type=hidden componentid ='"+boItemModel.getComponentId()+"' name='").append(boItemModel.getName()).append("' id='").append(boItemModel.getName()).append("' value='").append(encodeHtml(context.getValue())).append("' >");
		// The required wrapper applies only to editable, non-nullable fields. It is a block span
		// so it surrounds the whole frame.
		if (!boItemModel.isNullable() && !readonly){
			StringBuilder isNotNull = new StringBuilder();
			isNotNull.append("<span style='display:block;' class='required'>").append(fieldHtml.toString()).append("</span>");
			return isNotNull.toString();
		}
		return fieldHtml.toString();
	}

	@Override
	public String getValidateScript(UIContext context, boolean readonly) {
		BOItemModel boItemModel = context.getBoItemModel();
		JSONObject configJson = super.getConfigJson(boItemModel, context);
		String boName = "";
		BOModel model = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		if (model != null) {
			boName = model.getName();
		}
		// Here the config JSON is passed through Html.encodeForJSON, and boName is empty when the
		// model is not cached.
		return "UIValidate.validateUIComponentRelatedProcessTask('" + boName + "','" + boItemModel.getName() + "','"
				+ getI18NValue(context, boItemModel.getTitle()) + "'," + Html.encodeForJSON(configJson.toString()) + ",cellvalue, record)\n";
	}

	@Override
	public String getConfigWebPage(UIContext context){
		String categoryName = "";
		BOModel boModel = BOCache.getInstance().getModel(context.getBoItemModel().getBoModelId());
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		String appId = "";
		// Without a cached BO model, categoryName stays empty and appId falls back to
		// _bpm.platform.
		if(boModel == null){
			appId = "_bpm.platform";
		}else{
			appId = boModel.getAppId();
			categoryName = boModel.getCategoryName();
		}

		macroLibraries.put("categoryName",categoryName);
		AppContext appContext = SDK.getAppAPI().getAppContext(appId);
		// The list holds the app itself plus its dependencies, in the order the API sorts them.
		List<AppContext> list = AppsAPIManager.getInstance().queryDependenciesIncludeSelfAndSort(appContext);

		JSONArray arr = new JSONArray();
		for (AppContext sourceApp : list) {
			// Every dictionary file id of each app is loaded, and it is kept only when the current
			// user's UID is one of its administrators.
			List<String> fileName = XmlUtil.getFileName(sourceApp.getId(), true);
			for (String dictId : fileName) {
				DictModel oldModel = Xml2DictUtil.getModel(sourceApp.getId(),dictId, true);
				if (!oldModel.isAdministrator(context.getUserContext().getUID())) {
					continue;
				}
				String dictName = oldModel.getTitle();
				JSONObject item = new JSONObject();
				String img = AMCUtil.getAppIconNoClass(sourceApp.getId());
				// The display text is the title, three spaces, then the app name in parentheses.
				// For example, title Region from an app named Sales gives "Region   (Sales)".
				item.put("text", dictName + "   (" + sourceApp.getName() + ")");
				item.put("id", dictId);
				item.put("imgs", img);
				item.put("id", dictId);
				item.put("title", dictName);
				item.put("categoryName", categoryName);
				item.put("sourceAppId",sourceApp.getId());
				arr.add(item);
			}
		}

		macroLibraries.put("dictList", arr);
		// categoryName and dictList are handed to the common config page as macro values.
		return getCommonConfigWebPage(context, macroLibraries);
	}

	@Override
	public String getGridDisplayHtmlValue(UIContext context, boolean readonly, String eventStart, String eventEnd){
		StringBuilder list = new StringBuilder();
		new RelatedProcessTaskWeb(context.getUserContext());
		// The value is split on single spaces, so "t1  t2" yields an empty middle entry, which the
		// length check skips.
		String [] value = context.getValue().split(" ");
		boolean isMobile = isMobile(context.getUserContext());
		for(int i = 0,length = value.length; i < length; i++){
			String taskId = value[i];
			if(taskId.length() > 0){
				// Each id is looked up as a history task instance, and ids with no history record
				// add nothing.
				HistoryTaskInstance taskInstanceModel = ProcessRuntimeDaoFactory.createTaskInstance().getInstanceOfHistory(taskId);
				if(taskInstanceModel != null){
					// Mobile renders each task as a list cell with the end time on its own line.
					// The other branch renders an inline pill with the title and end time.
					if(isMobile) {
						list.append("<li class='mui-table-view-cell mui-media'>");
						list.append("<span href=''>");
						list.append("<div class='mui-media-body mui-ellipsis' style='margin-right:26px;color:blue;'>").append(encodeHtml(taskInstanceModel.getTitle()));
						// The end time goes through UtilDate.datetimeFormat, and only the title is
						// escaped with encodeHtml.
						list.append("<p class='mui-ellipsis'>" + UtilDate.datetimeFormat(taskInstanceModel.getEndTime()) + "</p>");
						list.append("</div></span>");
						list.append("</li>");
					} else {
						list.append("<span class='awsui-supertext-items' style='margin:1px 3px 2px 2px;padding:0px 1px;'><span class='awsui-supertext-item'>");
						String title = "<span href='' style='color:#fff;'>"+encodeHtml(taskInstanceModel.getTitle());
						list.append(title);
						list.append("&nbsp;");
						list.append(UtilDate.datetimeFormat(taskInstanceModel.getEndTime()));
						list.append("</span></span>");
						list.append("</span>");
					}
				}
			}
		}
		return list.toString();
	}
}
