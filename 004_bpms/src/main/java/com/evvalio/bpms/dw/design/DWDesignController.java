/*
 * Maps console command names to the data-window designer's operations, and each handler returns
 * the string its helper produces. A handler first normalizes or defaults a few request fields,
 * then builds a fresh helper for the call: DesignWeb, a DesignConfig* class, DWPortalDesignWeb,
 * DataSchemeDesignWeb or BpmnTemplate. Most helpers are scoped by the user context, app id, group
 * name and group id, and some of those are passed as empty or null. The grid data-source handlers
 * all rewrite dataSource into a type-prefixed string before the helper sees it. The node handlers
 * edit user tasks in a process definition and read the task list back from ProcessDefCache.
 */
package com.evvalio.bpms.dw.design;

import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.modeler.imp.BpmnTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.dw.design.datascheme.DataSchemeDesignWeb;
import com.evvalio.bpms.dw.design.model.awsdw.DataViewModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.LayoutModel;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.design.web.DWPortalDesignWeb;
import com.evvalio.bpms.dw.design.web.DesignConfigBase;
import com.evvalio.bpms.dw.design.web.DesignConfigDataGrid;
import com.evvalio.bpms.dw.design.web.DesignConfigEventTrigger;
import com.evvalio.bpms.dw.design.web.DesignConfigJSEvent;
import com.evvalio.bpms.dw.design.web.DesignConfigReport;
import com.evvalio.bpms.dw.design.web.DesignConfigSearcher;
import com.evvalio.bpms.dw.design.web.DesignConfigToolbar;
import com.evvalio.bpms.dw.design.web.DesignWeb;
import com.evvalio.bpms.dw.exec.component.DataGrid;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.component.ui.DataViewComboxUIComponent;
import com.evvalio.bpms.dw.exec.data.DataWindowJsonData;
import com.evvalio.bpms.dw.exec.web.SysDWPortalWeb;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.server.bind.annotation.Param;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jodd.util.URLDecoder;

/**
 * The class declares no fields, so nothing is shared between requests. Each handler builds the
 * objects it needs from its own arguments, and only the binding framework sees the whole class.
 */
@Controller
public class DWDesignController
{
	/**
	 * Gets the trigger helper through getInstance rather than a constructor, with the same four
	 * scope values as the listing and removal handlers below. The class name, formatting object
	 * and trigger value are then registered against the view id.
	 */
	@Mapping("CONSOLE_M_DW_REGISTER_SAVE")
	public String registerSysDW(com.evvalio.bpms.server.UserContext me, String appId, String classname, String triggerValue, String formattingObject, String dwViewId, String processGroupName, String processGroupId)
	{
		// 引擎类事件注册
		return DesignConfigEventTrigger.getInstance(me, appId, processGroupName, processGroupId).registerClass(me, classname, formattingObject, triggerValue, dwViewId);
	}

	/**
	 * processGroupId is used twice: once in the helper's scope and once as an argument of the
	 * listing call itself.
	 */
	@Mapping("CONSOLE_M_DW_REGISTERCONTENT_DATA_HTML")
	public String getSysDWRegisterContent(com.evvalio.bpms.server.UserContext me, String appId, String dwViewId, String processGroupName, String processGroupId)
	{
		// 引擎类事件注册,获取事件列表
		return DesignConfigEventTrigger.getInstance(me, appId, processGroupName, processGroupId).getRegisterContent(dwViewId, processGroupId);
	}

	/**
	 * Removal is described to the helper by the discharge name, view id, group name, trigger value
	 * and formatting object, in that order, which is not the order of this method's parameters.
	 */
	@Mapping("CONSOLE_M_DW_EVENTTRIGGER_REMOVE")
	public String getSysDWDischarge(com.evvalio.bpms.server.UserContext me, String appId, String processGroupName, String processGroupId, String dwViewId, String dischargeName, String triggerType, String formattingObject, String triggerValue)
	{
		// 引擎类事件卸载
		return DesignConfigEventTrigger.getInstance(me, appId, processGroupName, processGroupId).dischargeClass(me, dischargeName, dwViewId, processGroupName, triggerValue, formattingObject);
	}

	/**
	 * Only dwType is converted here. dtt is already an int from request binding, and categoryName
	 * is passed as received.
	 */
	@Mapping("CONSOLE_M_DW_DESIGN_PAGE")
	public String getSysDWDesign(com.evvalio.bpms.server.UserContext me, String appId, String processGroupName, String processGroupId, String title, String dwType, int dtt, String categoryName)
	{
		// When UtilString.isEmpty reports the type empty, -1 is used. Otherwise the text must be a
		// decimal integer, so "3" gives 3, and text such as "grid" makes Integer.parseInt throw
		// NumberFormatException before any page is built.
		int dwTypeInt = UtilString.isEmpty(dwType) ? -1 : Integer.parseInt(dwType);

		DesignWeb web = new DesignWeb(me, appId, processGroupName, processGroupId);
		return web.getDesign(processGroupId, title, dwTypeInt, dtt, categoryName);
	}

	// 打开数据存储设计页面
	@Mapping("CONSOLE_M_DW_DESIGN_DATASCHEME_PAGE")
	public String getSysDWDesignStorageInterface(com.evvalio.bpms.server.UserContext me, String appId, String processGroupName, String title, String processDefId, String processGroupId, String selId)
	{
		// The helper is scoped by group name and group id. The page call receives the group name,
		// title, process definition id and selected id.
		DataSchemeDesignWeb web = new DataSchemeDesignWeb(me, appId, processGroupName, processGroupId);
		return web.getDesignInterface(processGroupName, title, processDefId, selId);
	}

	// 添加节点
	@Mapping("CONSOLE_M_DW_DESIGN_NODE_CREATE")
	public String addSysDWDesignNode(com.evvalio.bpms.server.UserContext me, String appId, String nodeName, String nodeno, String processDefId, String userTaskId, String activityDefId, String expressioncontent, String proccessProperties, String elementProperties)
	{
		// Adds one user task through BpmnTemplate. The answer is a comma-separated list of
		// extension-code command names, one for each user task the cache reports after the add.
		String cmdStr = "";
		String cmdActivityDefId = "";
		// A non-empty elementProperties is escaped JSON. It is unescaped, parsed, given the node
		// name and the policy expression, and escaped again, so the template gets it in the
		// encoding it was sent in. Any existing name or dwAppSchemaPolicy keys are overwritten.
		if (!"".equals(elementProperties))
		{
			JSONObject jo = JSONObject.parseObject(JavascriptEscape.unescape(elementProperties));
			jo.put("name", nodeName);
			jo.put("dwAppSchemaPolicy", expressioncontent);
			elementProperties = JavascriptEscape.escape(jo.toString());
		}

		BpmnTemplate bt = new BpmnTemplate(me);
		// nodeno must parse as an int, or nothing is added. The literal "0" is passed positionally
		// between activityDefId and the node number, and the expression and both property strings
		// follow it.
		bt.addSingleUserTaskJsonToProcess(appId, processDefId, userTaskId, nodeName, activityDefId, "0", Integer.parseInt(nodeno), expressioncontent, proccessProperties, elementProperties);

		// 生成扩展代码
		List<UserTaskModel> userTaskList = ProcessDefCache.getInstance().getUserTaskListOfProcess(processDefId);
		// The task list is read after the add call. Each task id is appended as "ExtendCode" plus
		// the id plus a comma, so tasks with ids 3 and 5 build "ExtendCode3,ExtendCode5,".
		for (int i = 0; i < userTaskList.size(); i++)
		{
			UserTaskModel step = userTaskList.get(i);
			cmdActivityDefId = String.valueOf(step.getId());
			cmdStr += "ExtendCode";
			cmdStr += cmdActivityDefId;
			cmdStr += ",";
		}
		// Drops the trailing comma, giving "ExtendCode3,ExtendCode5". If the list is empty, cmdStr
		// is still "" and substring(0, -1) throws StringIndexOutOfBoundsException, so at least one
		// user task must be listed at this point.
		cmdStr = cmdStr.substring(0, cmdStr.length() - 1);

		// The command list is sent under the "cmds" key of an OK response, not as the message.
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("cmds", cmdStr);
		return ro.toString();
	}

	// 保存节点
	@Mapping("CONSOLE_M_DW_DESIGN_NODE_SAVE")
	public String saveSysDWDesignNode(com.evvalio.bpms.server.UserContext me, String appId, String processDefId, String usertaskId, String stepName, String isPrint, String otherConfig, String printTimes, String extendId, String AWSProperties, String proccessProperties)
	{
		// AWSProperties gets the same unescape, parse, overwrite and re-escape treatment as
		// elementProperties on create. Here the name comes from stepName and the policy from
		// extendId.
		if (!"".equals(AWSProperties))
		{
			JSONObject jo = JSONObject.parseObject(JavascriptEscape.unescape(AWSProperties));
			jo.put("name", stepName);
			jo.put("dwAppSchemaPolicy", extendId);
			AWSProperties = JavascriptEscape.escape(jo.toString());
		}
		// Only the exact string "0" turns printing off. "1", "true" and "" all turn it on, and a
		// null isPrint throws NullPointerException.
		boolean iisPrint = isPrint.equals("0") ? false : true;
		// printTimes must parse as an int, so an empty or non-numeric value fails here before the
		// template is touched.
		int printTimeses = Integer.parseInt(printTimes);

		BpmnTemplate bt = new BpmnTemplate(me);
		String flag = bt.updateSingleUserTaskJsonToProcess(appId, processDefId, usertaskId, stepName, iisPrint, printTimeses, extendId, otherConfig, AWSProperties, proccessProperties);

		ResponseObject ro = ResponseObject.newOkResponse();
		// Success is read from the returned string: any result containing the character 1 counts
		// as saved, for example "1" or "10". A result such as "0" or "" turns the OK response into
		// an error carrying the failure text.
		if (flag.indexOf("1") <= -1)
		{
			ro.err("保存失败");
		}
		return ro.toString();
	}

	// 删除节点
	@Mapping("CONSOLE_M_DW_DESIGN_NODE_REMOVE")
	public String deleteSysDWDesignNode(com.evvalio.bpms.server.UserContext me, String appId, String processDefId, String activityDefId)
	{
		String removedActivityDefId = "";
		int nodeSize = ProcessDefCache.getInstance().getUserTaskListOfProcess(processDefId).size();

		if (nodeSize <= 1)
		{
			removedActivityDefId = String.valueOf(nodeSize - 1);
		}

		// The string returned by the template's removal call becomes the response message.
		BpmnTemplate bt = new BpmnTemplate(me);
		removedActivityDefId = bt.removeSingleUserTaskJsonToProcess(appId, processDefId, activityDefId);

		// The result goes in the message field of an OK response, unlike node creation, which uses
		// a "cmds" entry.
		ResponseObject ro = ResponseObject.newOkResponse().msg(removedActivityDefId);
		return ro.toString();
	}

	// 打开流程全局配置页信息
	@Mapping("CONSOLE_M_DW_PROCESS_DESIGN_GLOBAL_OPEN")
	public String openDWProcessDesignGlobal(com.evvalio.bpms.server.UserContext me, String appId, String processDefId, String extendParamJson)
	{
		// The process definition id is used both as the helper's group id and as the subject of
		// the page. The group name is left empty.
		DataSchemeDesignWeb web = new DataSchemeDesignWeb(me, appId, "", processDefId);
		return web.getProcessPropertiesPage(processDefId, extendParamJson);
	}

	// 保存流程全局配置页信息
	@Mapping("CONSOLE_M_DW_PROCESS_DESIGN_GLOBAL_SAVE")
	public String saveDWProcessDesignGlobal(com.evvalio.bpms.server.UserContext me, String appId, String processDefId, String targetParamJson, String sourceParamJson)
	{
		// Built with the same scope as the open handler above, so the page and its save refer to
		// the same process definition.
		DataSchemeDesignWeb web = new DataSchemeDesignWeb(me, appId, "", processDefId);

		// targetParamJson must be a JSON object string. It is parsed only to inspect the
		// quick-start flag and, when needed, clear the title.
		JSONObject jo = JSONObject.parseObject(targetParamJson);

		// 未启用快速启动时清空默认实例标题
		if (!DataWindowUtil.jsonNullDef(jo, "isQuickStart", false))
		{
			jo.put("defaultInstanceTitle", "");
			// The JSON is re-serialized only in this branch. When quick start is on, the caller's
			// original target text is saved as sent.
			targetParamJson = jo.toString();
		}

		// sourceParamJson is forwarded untouched next to the possibly modified target.
		return web.saveProcessProperties(processDefId, targetParamJson, sourceParamJson);
	}

	@Mapping("CONSOLE_M_DW_DESIGN_NEW_OPEN")
	public String newSysDWDesign(UserContext me, String appId, String processGroupName, String processGroupId, String dwViewId)
	{
		// 打开新建数据窗口的元数据
		DesignWeb web = new DesignWeb(me, appId, processGroupName, processGroupId);
		// The helper gets both group name and group id, but the new-design call receives only the
		// group name and the view id.
		return web.getDesignNew(processGroupName, dwViewId);
	}

	@Mapping("CONSOLE_M_DW_DESIGN_REPORT_PROPERTIES_OPEN")
	public String reportModelProperties(UserContext me, String appId, String processGroupName, String processGroupId, String dwViewId)
	{
		// 打开报表模型属性
		DesignWeb web = new DesignWeb(me, appId, processGroupName, processGroupId);
		// Opening and saving report properties use the same helper scope. Open needs only the view
		// id.
		return web.setReportModelProperties(dwViewId);
	}

	@Mapping("CONSOLE_M_DW_DESIGN_REPORT_PROPERTIES_SAVE")
	public String saveReportModelProperties(UserContext me, String appId, String processGroupName, String processGroupId, String params)
	{
		// 保存报表模型属性
		DesignWeb web = new DesignWeb(me, appId, processGroupName, processGroupId);
		// The whole params string goes to DesignWeb, and nothing about it is parsed here.
		return web.saveReportModelProperties(params);
	}

	@Mapping("CONSOLE_M_DW_DESIGN_LIST")
	public String getSysDWDesignList(UserContext me, String appId, String ccId, String processGroupName, String processGroupId)
	{
		// ccId and processGroupId are what select the list returned.
		DesignWeb web = new DesignWeb(me, appId, processGroupName, processGroupId);
		return web.getDesignList(ccId, processGroupId);
	}

	@Mapping("CONSOLE_M_DW_DESIGN_ZONE_OPEN")
	public String getSysDWDesignZone(UserContext me, String appId, String ccId, String dwViewId, String tabType, String processGroupName, String processGroupId)
	{
		// A blank or whitespace-only tabType defaults to tab 0. Any other value must parse as an
		// int in the getDesignZone call, and a null tabType throws on trim.
		if (tabType.trim().length() == 0)
		{
			tabType = "0";
		}

		DesignWeb web = new DesignWeb(me, appId, processGroupName, processGroupId);
		return web.getDesignZone(processGroupName, Integer.parseInt(tabType), dwViewId, processGroupId);
	}

	@Mapping("CONSOLE_M_DW_DESIGN_TITLE_SAVE")
	public String saveSysDWDesignTitle(UserContext me, String appId, String titleId, String processGroupName, String processGroupId, String title, String extendCode)
	{
		DesignWeb web = new DesignWeb(me, appId, processGroupName, processGroupId);
		// titleId, title and extendCode are stored as received. Unlike the view save below,
		// nothing here is unescaped.
		return web.saveDesignTitle(titleId, title, extendCode);
	}

	@Mapping("CONSOLE_M_DW_DESIGN_SAVE")
	public String saveSysDWDesign(UserContext me, String appId, String label, String group, String processGroupName, String processGroupId, boolean isCopy, String dwViewId, int dwReportType)
	{
		DesignWeb web = new DesignWeb(me, appId, processGroupName, processGroupId);
		// isCopy and dwReportType arrive as primitives from request binding, and the group name is
		// passed again to saveDesignView.
		return web.saveDesignView(label, group, processGroupName, isCopy, dwViewId, dwReportType);
	}

    /**
     * Fills a DataViewModel and a LayoutModel from request fields and lets DesignConfigBase
     * persist them, together with the default-show code, the managed flag, the extension parameter
     * and the icon settings.
     */
    @Mapping("CONSOLE_M_DW_DESIGN_VIEW_SAVE")
    public String saveSysDWDesignView(UserContext me, String appId, String ccId, String defaultShow, String layoutId, String label, String layout, String viewShow, String processGroupName, String processGroupId, String URL, Boolean showHighSecurity, String layoutECategoryType, String extendParam, String layoutECategoryTypeLast, String iconFontCode, String iconFontColor, boolean isManaged) {
        // URL and label arrive JavaScript-escaped and are unescaped before storage. The other
        // string fields are stored as sent.
        URL = JavascriptEscape.unescape(URL);
        label = JavascriptEscape.unescape(label);
        // A blank defaultShow becomes 2. Any other value must parse as an int when saveSetting is
        // called, so "x" throws NumberFormatException there.
        if (defaultShow.trim().length() == 0)
            defaultShow = "2";

        DataViewModel view = new DataViewModel();
        view.setId(ccId);
        view.setLabel(label);
        view.setShowType(viewShow);
        view.setURL(URL);
        // showHighSecurity is a boxed Boolean so that an absent value can be told apart from
        // false. When it is null, the setter is skipped and the model keeps its own value.
        if (showHighSecurity != null)
            view.setShowHighSecurity(showHighSecurity.booleanValue());
        view.setLayoutECategoryType(layoutECategoryType);
        view.setLayoutECategoryTypeLast(layoutECategoryTypeLast);
        // Only the layout id and the layout class name, taken from the layout parameter, are set.
        LayoutModel layoutInstance = new LayoutModel();
        layoutInstance.setId(layoutId);
        layoutInstance.setClassname(layout);
        DesignConfigBase web = new DesignConfigBase(me, appId, processGroupName, processGroupId);
        return web.saveSetting(view, layoutInstance, Integer.parseInt(defaultShow), isManaged, extendParam, iconFontCode, iconFontColor);
    }

	@Mapping("CONSOLE_M_DW_VIEW_JSEVENT_SAVE")
	public String saveSysDWDesignViewJSEvent(UserContext me, String appId, String ccId, String call, String script, String processGroupName, String processGroupId)
	{
		// call and script are handed to the JS-event helper unchanged for view ccId.
		DesignConfigJSEvent web = new DesignConfigJSEvent(me, appId, processGroupName, processGroupId);
		return web.saveSetting(ccId, call, script);
	}

	// 保存按钮
	@Mapping("CONSOLE_M_DW_DESIGN_BUTTON_SAVE")
	public String saveSysDWDesignButton(UserContext me, String appId, String ccid, String dwViewId, String processGroupName, String processGroupId, String buttons)
	{
		// Saving and deleting toolbar buttons both pass the view id, ccid and buttons payload. The
		// JSON listing below needs only the view id.
		DesignConfigToolbar dct = new DesignConfigToolbar(me, appId, processGroupName, processGroupId);
		return dct.saveToolbarButton(dwViewId, ccid, buttons);
	}

	@Mapping("CONSOLE_M_DW_DESIGN_BUTTON_DATA_JSON")
	public String getSysDWDesignButtonJson(UserContext me, String appId, String ccid, String dwViewId, String processGroupName, String processGroupId)
	{
		DesignConfigToolbar dct = new DesignConfigToolbar(me, appId, processGroupName, processGroupId);
		// Returns the buttons of one view as JSON.
		return dct.getToolbarButtonsToJSON(dwViewId);
	}

	@Mapping("CONSOLE_M_DW_DESIGN_BUTTON_REMOVE")
	public String deleteSysDWDesignButton(UserContext me, String appId, String ccid, String dwViewId, String processGroupName, String processGroupId, String buttons)
	{
		DesignConfigToolbar dct = new DesignConfigToolbar(me, appId, processGroupName, processGroupId);
		// Deletion takes the same three values as save, so the buttons payload names which entries
		// to remove.
		return dct.deleteToolbarButton(dwViewId, ccid, buttons);
	}

	@Mapping("CONSOLE_M_DW_DESIGN_SEARCHER_JSON")
	public String getSysDWDesignSearcherJson(UserContext me, String appId, String ccid, String dwViewId, String processGroupName, String processGroupId, String type)
	{
		// type selects one of three condition listings by exact, case-sensitive match: LIKECOND,
		// COND or XCOND.
		DesignConfigSearcher dcs = new DesignConfigSearcher(me, appId, processGroupName, processGroupId);
		if ("LIKECOND".equals(type))
		{
			return dcs.getSearcherLikeConditionToJson(dwViewId);
		}
		else if ("COND".equals(type))
		{
			return dcs.getSearcherConditionToJson(dwViewId);
		}
		else if ("XCOND".equals(type))
		{
			return dcs.getSearcherXConditionToJson(dwViewId);
		}
		// Any other type, including null or a lower-case spelling, makes the handler return null.
		return null;
	}

	@Mapping("CONSOLE_M_DW_DESIGN_SEARCHER_SAVE")
	public String saveSysDWDesignSearcher(UserContext me, String appId, String ccid, String dwViewId, String processGroupName, String processGroupId, String conditions)
	{
		DesignConfigSearcher dcs = new DesignConfigSearcher(me, appId, processGroupName, processGroupId);
		// Ordinary conditions are saved through saveSearcherConditions and quick-search ones
		// through saveQuickSearcherConditions. Both take the view id, ccid and conditions payload.
		return dcs.saveSearcherConditions(dwViewId, ccid, conditions);
	}

	@Mapping("CONSOLE_M_DW_DESIGN_SEARCHERCON_SAVE")
	public String saveSysDWDesignSearcherCon(UserContext me, String appId, String ccid, String dwViewId, String processGroupName, String processGroupId, String conditions)
	{
		DesignConfigSearcher dcs = new DesignConfigSearcher(me, appId, processGroupName, processGroupId);
		return dcs.saveQuickSearcherConditions(dwViewId, ccid, conditions);
	}

	/**
	 * istree defaults to the string "false" when the request omits it, and it is passed on as text
	 * rather than as a boolean.
	 */
	@Mapping("CONSOLE_M_DW_DESIGN_CFG_OPEN")
	public String getSysDWDesignCfg(UserContext me, String appId, String dwViewId, String processGroupName, String processGroupId, String scope, String ccid, String orderIndex, String conditions, @Param(defaultValue = "false") String istree)
	{
		DesignConfigSearcher dcs = new DesignConfigSearcher(me, appId, processGroupName, processGroupId);
		return dcs.configureBusinessRulesConditions(dwViewId, processGroupName, conditions, scope, ccid, orderIndex, processGroupId, istree);
	}

	@Mapping("CONSOLE_M_DW_DESIGN_CFG_DATA_JSON")
	public String getSysDWDesignCfgJson(UserContext me, String appId, String dwViewId, String processGroupName, String processGroupId, String ccid, String orderIndex, String conditions)
	{
		DesignConfigSearcher dcs = new DesignConfigSearcher(me, appId, processGroupName, processGroupId);
		// Takes the same inputs as the configuration page except scope and istree, and returns the
		// configuration as JSON instead of a page.
		return dcs.getCfgToJson(dwViewId, processGroupName, conditions, ccid, orderIndex);
	}

	@Mapping("CONSOLE_M_DW_DESIGN_SEARCHER_UICONFIG")
	public String configSysDWDesignSearcherUi(UserContext me, String uiComponent, String uiRef, String tableName, String appId)
	{
		// The combo-box component is built with false as its second argument. The UI component,
		// reference and table name are then applied for the given app.
		DataViewComboxUIComponent viewCombox = new DataViewComboxUIComponent(me, false);
		return viewCombox.setUiConfig(uiComponent, uiRef, tableName, appId);
	}

	@Mapping("CONSOLE_M_DW_DESIGN_SEARCHER_LAYOUT_OPEN")
	public String openSysDWDesignSearcherLayout(UserContext me, String appId, String dwViewId, String processGroupId)
	{
		// The layout open and save handlers scope the searcher helper by group id only, with an
		// empty group name.
		DesignConfigSearcher dcs = new DesignConfigSearcher(me, appId, "", processGroupId);
		return dcs.openSearcherLayout(dwViewId);
	}

	@Mapping("CONSOLE_M_DW_DESIGN_SEARCHER_LAYOUT_SAVE")
	public String saveSysDWDesignSearcherLayout(UserContext me, String appId, String dwViewId, String processGroupId,
                                                String layoutType, String tdGroup, String textCls, String dwLeftCls, String dwRightCls, boolean autoSearch, boolean tileOpen)
	{
		DesignConfigSearcher dcs = new DesignConfigSearcher(me, appId, "", processGroupId);
		// autoSearch and tileOpen arrive as booleans from binding. The style fields are passed as
		// strings in the order saveSearcherLayout takes them.
		return dcs.saveSearcherLayout(dwViewId, layoutType, tdGroup, textCls, dwLeftCls, dwRightCls, autoSearch, tileOpen);
	}

	@Mapping("CONSOLE_M_DW_DESIGN_SEARCHER_XMLDATA")
	public String configSysDWDesignSearcherXMLData(UserContext me, String appId)
	{
		DataViewComboxUIComponent viewCombox = new DataViewComboxUIComponent(me, false);
		// Same combo-box setup as the UI-config handler, here returning the searcher's XML data
		// for the app.
		return viewCombox.getSearcherXMLData(appId);
	}

	@Mapping("CONSOLE_M_DW_DESIGN_SEARCHER_REMOVE")
	public String deleteSysDWDesignSearcher(UserContext me, String appId, String ccid, String dwViewId, String processGroupName, String processGroupId, String conditions)
	{
		DesignConfigSearcher dcs = new DesignConfigSearcher(me, appId, processGroupName, processGroupId);
		// Deleting ordinary conditions needs only the view and condition list, while removing
		// quick-search conditions below also passes ccid.
		return dcs.deleteSearcherConditions(dwViewId, conditions);
	}

	@Mapping("CONSOLE_M_DW_DESIGN_SEARCHERCON_REMOVE")
	public String deleteSysDWDesignSearcherCon(UserContext me, String appId, String ccid, String dwViewId, String processGroupName, String processGroupId, String conditions)
	{
		DesignConfigSearcher dcs = new DesignConfigSearcher(me, appId, processGroupName, processGroupId);
		return dcs.deleteSearcherCond(dwViewId, ccid, conditions);
	}

	/**
	 * The type is compared upper-cased, but the prefix keeps the caller's spelling: type "bo" with
	 * source "Orders" yields "bo:Orders". A null dataSourceType throws NullPointerException on
	 * toUpperCase.
	 */
	@Mapping(value = "CONSOLE_M_DW_DESIGN_DATAGRID_IDENTIFIER_DATA_HTML")
	public String getSysDWDesignDataGridiDentifierData(UserContext me, String appId, String dwViewId, String dataSourceType, String sqlDataSourceType, String ccUUID, String dataSource, String processGroupName, String processGroupId, String dataBaseConn) {
        if (dataSourceType.toUpperCase().equals("BO")) {
            dataSource = dataSourceType + ":" + dataSource;
        } else if (dataSourceType.toUpperCase().equals("SQL")) {
            // SQL text is first run through DataWindowUtil.assemble with the SQL sub-type and
            // ccUUID, and the assembled result is then prefixed. A type other than BO or SQL
            // leaves dataSource as sent.
            String tmpSqlDataSource = DataWindowUtil.assemble(sqlDataSourceType, dataSource, ccUUID);
            dataSource = dataSourceType + ":" + tmpSqlDataSource;
        }
        DesignConfigDataGrid web = new DesignConfigDataGrid(me, appId, processGroupName, processGroupId);
        return web.getIdentifierData(dwViewId, dataSource, dataSourceType, dataBaseConn);
    }
	/**
	 * Checks one identifier column. dataSource is normalized exactly as for the identifier page
	 * above before checkIDentifier runs.
	 */
	@Mapping(value = "CONSOLE_M_DW_DESIGN_DATAGRID_IDENTIFIER_CHECK_JSON")
	public String checkDWDesignDataGridiDentifierData(UserContext me, String appId, String columnName, String dwViewId, String dataSourceType, String sqlDataSourceType, String dataBaseConn, String ccUUID, String dataSource, String processGroupName, String processGroupId) {
		if (dataSourceType.toUpperCase().equals("BO")) {
			dataSource = dataSourceType + ":" + dataSource;
		} else if (dataSourceType.toUpperCase().equals("SQL")) {
			String tmpSqlDataSource = DataWindowUtil.assemble(sqlDataSourceType, dataSource, ccUUID);
			dataSource = dataSourceType + ":" + tmpSqlDataSource;
		}
		DesignConfigDataGrid web = new DesignConfigDataGrid(me, appId, processGroupName, processGroupId);
		return web.checkIDentifier(columnName, dwViewId, dataSource, dataSourceType, dataBaseConn);
	}

    @Mapping(value = "CONSOLE_M_DW_DESIGN_DATAGRID_DATASOURCE_COLUMN_DATA_JSON")
    public String getSysDWDesignDataGridDataSourceColumnData(UserContext me, String appId, String ccId, String dwViewId, String dataSourceType, String sqlDataSourceType, String ccUUID, String dataSource, String processGroupName, String processGroupId, String columnType, String dataBaseConn) {
		// A blank columnType means 0. It is parsed as an int only when the helper is called.
		if (columnType.trim().length() == 0) {
            columnType = "0";
        }

		// 计数占位符换成恒假条件,只取列信息;并还原被转义的加号
		dataSource = dataSource.replaceAll("!sql_count!", " 1=2 ").replaceAll("<''!_!''>", "+");
        // The placeholder swap runs before prefixing, so SQL reaches assemble already holding the
        // false condition. replaceAll treats both targets as regular expressions, but neither has
        // metacharacters, so they match literally. For example, "a<''!_!''>b where !sql_count!"
        // becomes "a+b where  1=2 ".
        if (dataSourceType.toUpperCase().equals("BO")) {
            dataSource = dataSourceType + ":" + dataSource;
        } else if (dataSourceType.toUpperCase().equals("SQL")) {
            String tmpSqlDataSource = DataWindowUtil.assemble(sqlDataSourceType, dataSource, ccUUID);
            dataSource = dataSourceType + ":" + tmpSqlDataSource;
        } else if (dataSourceType.toUpperCase().equals("ACROSS")) {
            dataSource = dataSourceType + ":" + dataSource;
        }
        DesignConfigDataGrid web = new DesignConfigDataGrid(me, appId, processGroupName, processGroupId);
        return web.getDataColumnJSONData(ccId, dwViewId, dataSourceType, dataSource, Integer.parseInt(columnType), dataBaseConn);
    }

	/**
	 * Reuses the column-data method name under a separate report mapping. params is unescaped, and
	 * it is parsed as a JSON object unless UtilString.isEmpty reports it empty, in which case an
	 * empty object is used.
	 */
	@Mapping(value = "CONSOLE_M_DW_DESIGN_REPORT_DATASOURCE_COLUMN_DATA_JSON")
	public String getSysDWDesignDataGridDataSourceColumnData(UserContext me, String appId,String dwViewId, String params, String processGroupId) {
		params = JavascriptEscape.unescape(params);
		JSONObject ps = new JSONObject();
		if (!UtilString.isEmpty(params)) {
			ps = JSONObject.parseObject(params);
		}
		DesignConfigReport web = new DesignConfigReport(me, appId,dwViewId, processGroupId);
		// The report columns are returned under "gridData" in an OK response rather than as raw
		// text.
		return ResponseObject.newOkResponse().put("gridData", web.getReportDataColumnByParams(ps)).toString();
	}

	@Mapping("CONSOLE_M_DW_DESIGN_DATAGRID_FONTCONFIG_OPEN")
	public String configSysDWDesignDataGridfont(UserContext me, String appId, String fontStr, String processGroupName, String processGroupId)
	{
		// fontStr is handed unchanged to the page builder.
		DesignConfigDataGrid web = new DesignConfigDataGrid(me, appId, processGroupName, processGroupId);
		return web.getFontConfigWeb(fontStr);
	}

	@Mapping("CONSOLE_M_DW_DESIGN_DATAGRID_DYNAMICRULE_OPEN")
	public String openDynamicRule(UserContext me, String appId, String processGroupId, String dwViewId)
	{
		// The dynamic-rule open and save handlers pass null as the group name, so only the group
		// id scopes the grid helper.
		DesignConfigDataGrid web = new DesignConfigDataGrid(me, appId, null, processGroupId);
		return web.openDynamicRule(dwViewId);
	}

	@Mapping("CONSOLE_M_DW_DESIGN_DATAGRID_DYNAMICRULE_SAVE")
	public String saveDynamicRule(UserContext me, String appId, String processGroupId, String rule, String dwViewId)
	{
		DesignConfigDataGrid web = new DesignConfigDataGrid(me, appId, null, processGroupId);
		// rule is stored for the given view as sent.
		return web.saveDynamicRule(rule, dwViewId);
	}

	@Mapping("CONSOLE_M_DW_DESIGN_DATAGRID_SHOWRULE_CONFIG_OPEN")
	public String configSysDWDesignDataGridShowRule(UserContext me, String appId, String rule, String rowIndx, String processGroupName, String processGroupId, String boName, String boItemName, String dataType, String length, String valueType)
	{
		DesignConfigDataGrid web = new DesignConfigDataGrid(me, appId, processGroupName, processGroupId);
		// The column's BO name, item name, data type, length and value type travel as strings next
		// to the rule and row index.
		return web.getColumnShowRulesPage(rule, rowIndx, boName, boItemName, dataType, length, valueType);
	}

	@Mapping("CONSOLE_M_DW_DESIGN_DATAGRID_SHOWUPDATERULE_CONFIG_OPEN")
	public String configSysDWDesignDataGridShowUpdateRule(UserContext me, String appId, String javaeventinterface, String rule, String processGroupName, String processGroupId, String rowIndx)
	{
		DesignConfigDataGrid web = new DesignConfigDataGrid(me, appId, processGroupName, processGroupId);
		// The Java event interface name is passed alongside the rule and the row index.
		return web.getColumnShowUpdateRulesPage(rule, javaeventinterface, rowIndx);
	}

	@Mapping("CONSOLE_M_DW_DESIGN_DATAGRID_PERFECTDATAS")
	public String perfectDatas(UserContext me, String appId, String dwViewId, String processGroupName, String processGroupId)
	{
		DesignConfigBase web = new DesignConfigBase(me, appId, processGroupName, processGroupId);
		// Delegates to DesignConfigBase with the view id only.
		return web.perfectDatas(dwViewId);
	}

	// 保存引擎栅格信息
	@Mapping("CONSOLE_M_DW_DESIGN_DATAGRID_SAVE")
	public String saveSysDWDesignDataGrid(UserContext me, RequestParams params)
	{
		// The grid settings are read by name from RequestParams instead of bound as method
		// parameters. rowDefHeight is the only one read as an int here, and the rest are parsed
		// below.
		String appId = params.get("appId");
		String dwViewId = params.get("dwViewId");
		String ccId = params.get("ccId");
		String pageSize = params.get("pageSize");
		String isMultiple = params.get("isMultiple");
		String isShowNumberCol = params.get("isShowNumberCol");
		String showNumberColWidth = params.get("showNumberColWidth");
		String dataBaseConn = params.get("dataBaseConn");
		int rowDefHeight = params.getInt("rowDefHeight");
		String numberCellTotal = params.get("numberCellTotal");
		String wrap = params.get("wrap");
		String freezeCols = params.get("freezeCols");
		String nowrapTitle = params.get("nowrapTitle");
		String dataSourceType = params.get("dataSourceType");
		String sqlDataSourceType = params.get("sqlDataSourceType");
		String ccUUID = params.get("ccUUID");
		String dataSource = params.get("dataSource");
		String countSql = params.get("countSql");
		String extendSql = params.get("extendSql");
		String iDentifier = params.get("iDentifier");
		String behavior = params.get("behavior");
		String behaviorTarget = params.get("behaviorTarget");
		String behaviorConfig = params.get("behaviorConfig");
		String processGroupName = params.get("processGroupName");
		String processGroupId = params.get("processGroupId");
		String column = params.get("column");
		String isSelect = params.get("isSelect");
		String customSet = params.get("customSet");
		String reportExtend = params.get("reportExtend");
		String dataParams = params.get("dataParams");

        // Blank values fall back to defaults: page size 15, number-column width 40, and 0 for the
        // flag and frozen-column fields. Each check calls trim on what get returned.
        if (pageSize.trim().length() == 0) {
            pageSize = "15";
        }
        if (isMultiple.trim().length() == 0) {
            isMultiple = "0";
        }
        if (isShowNumberCol.trim().length() == 0) {
            isShowNumberCol = "0";
        }
        if (showNumberColWidth.trim().length() == 0) {
            showNumberColWidth = "40";
        }
        // Heights of 15 or less are replaced, so 12 and 15 both become 25, while 16 stays 16.
        rowDefHeight = rowDefHeight > 15 ? rowDefHeight : 25;
        if (freezeCols.trim().length() == 0) {
            freezeCols = "0";
        }
        if (wrap.trim().length() == 0) {
            wrap = "0";
        }
        if (numberCellTotal.trim().length() == 0) {
            numberCellTotal = "0";
        }
        if (nowrapTitle.trim().length() == 0) {
            nowrapTitle = "0";
        }
        if (isSelect.trim().length() == 0) {
            isSelect = "0";
        }
        if (customSet.trim().length() == 0) {
            customSet = "0";
        }
        // Same BO/SQL prefixing as the identifier handlers, and the prefixed string is what the
        // grid stores as its data source.
        if (dataSourceType.toUpperCase().equals("BO")) {
            dataSource = dataSourceType + ":" + dataSource;
        } else if (dataSourceType.toUpperCase().equals("SQL")) {
            String tmpSqlDataSource = DataWindowUtil.assemble(sqlDataSourceType, dataSource, ccUUID);
            dataSource = dataSourceType + ":" + tmpSqlDataSource;
        }
        // Flag fields become booleans by comparing the parsed int with 1, so "1" is true while "0"
        // or "2" are false. Any non-numeric value throws NumberFormatException before the grid is
        // saved.
        DataGrid dataGrid = new DataGrid(me);
        dataGrid.setId(ccId);
        dataGrid.setPageSize(Integer.parseInt(pageSize));
        dataGrid.setIsMultiple(Integer.parseInt(isMultiple) == 1);
        dataGrid.setIsShowNumbercol(Integer.parseInt(isShowNumberCol) == 1);
        dataGrid.setShowNumberColWidth(showNumberColWidth);
        dataGrid.setDataBaseConn(dataBaseConn);
        dataGrid.setRowDefHeight(rowDefHeight);
        dataGrid.setNumberCellTotal(Integer.parseInt(numberCellTotal) == 1);
        // freezeCols stays a count, not a flag, and showNumberColWidth is kept as text.
        dataGrid.setFreezeCols(Integer.parseInt(freezeCols));
        dataGrid.setWrap(Integer.parseInt(wrap) == 1);
        dataGrid.setNowrapTitle(Integer.parseInt(nowrapTitle) == 1);
        dataGrid.setDataSource(dataSource);
        dataGrid.setCountSql(countSql);
        dataGrid.setExtendSql(extendSql);
        dataGrid.setIdentifier(iDentifier);
        dataGrid.setBehaviorTarget(behaviorTarget);
        // The request's behavior value becomes the grid's referenced behavior id.
        dataGrid.setRefBehaviorId(behavior);
        dataGrid.setBehaviorConfig(behaviorConfig);
        dataGrid.setSelect(Integer.parseInt(isSelect) == 1);
        dataGrid.setCustomSet(Integer.parseInt(customSet) == 1);

        // dataParams and reportExtend are not set on the grid. They travel in a side map under
        // their request names, next to the column payload, into saveSetting.
        DesignConfigDataGrid web = new DesignConfigDataGrid(me, appId, processGroupName, processGroupId);
        Map<String, Object> mapContents = new HashMap<String, Object>();
        mapContents.put("dataParams", dataParams);
        mapContents.put("reportExtend", reportExtend);
        return web.saveSetting(dwViewId, dataGrid, column, mapContents);
    }
    @Mapping(value = "CONSOLE_M_DW_DESIGN_DATAGRID_SMART_UPDATE")
    public String dwDataGridSmartUpdate(UserContext me, RequestParams params) {
        // isCreate is read with getBoolean. The old column list stays a string for the helper to
        // interpret.
        String appId = params.get("appId");
        String processGroupName = params.get("processGroupName");
        String processGroupId = params.get("processGroupId");
        String dwViewId = params.get("dwViewId");
        String boname = params.get("boname");
        boolean isCreate = params.getBoolean("isCreate");
        String oldColumnsList = params.get("oldColumnsList");
        DesignConfigDataGrid web = new DesignConfigDataGrid(me, appId, processGroupName, processGroupId);
        return web.smartUpdateDWModel(dwViewId, boname, isCreate, oldColumnsList);
    }

    // 保存Report的基本设置
    @Mapping(value = "CONSOLE_M_DW_DESIGN_REPORT_SAVE")
    public String saveSysDWDesignReport(UserContext me, RequestParams params) {
        // Reads only the app id, view id and group id, and hands the whole RequestParams to
        // DesignConfigReport, which receives the view id at construction.
        String appId = params.get("appId");
        String dwViewId = params.get("dwViewId");
        String processGroupId = params.get("processGroupId");
        DesignConfigReport web = new DesignConfigReport(me, appId, dwViewId, processGroupId);
        return web.saveSetting(params);
    }

    // 保存Report图表的基本设置
    @Mapping(value = "CONSOLE_M_DW_DESIGN_REPORT_CHART_SAVE")
    public String saveSysDWDesignReportChart(UserContext me, RequestParams params) {
        // The chart save has the same setup as the report save and differs only in the helper
        // method called.
        String appId = params.get("appId");
        String dwViewId = params.get("dwViewId");
        String processGroupId = params.get("processGroupId");
        DesignConfigReport web = new DesignConfigReport(me, appId, dwViewId, processGroupId);
        return web.saveChartSetting(params);
    }

    // 预览图表设置
    @Mapping(value = "CONSOLE_M_DW_DESIGN_REPORT_CHART_PREVIEW")
    public String previewSysDWDesignReportChart(UserContext me, RequestParams params) {
        // The preview is built from the same parameters as the chart save, through
        // previewChartSetting.
        String appId = params.get("appId");
        String dwViewId = params.get("dwViewId");
        String processGroupId = params.get("processGroupId");
        DesignConfigReport web = new DesignConfigReport(me, appId, dwViewId, processGroupId);
        return web.previewChartSetting(params);
    }

	// 删除卡片元数据
	@Mapping("CONSOLE_M_DW_DESIGN_REMOVE")
	public String deleteSysDWDesign(UserContext me, String appId, String ccId, String processGroupName, String processGroupId)
	{
		// Describes the deletion with a DataView whose only field set here is its id.
		DesignConfigBase web = new DesignConfigBase(me, appId, processGroupName, processGroupId);
		DataView view = new DataView(me);
		view.setId(ccId);
		return web.deleteSetting(view);
	}

	@Mapping("CONSOLE_M_DW_DESIGN_ORDER_SAVE")
	public String orderSysDWDesign(UserContext me, String appId, String processGroupId, String selectDvId, String changeTarget, String dvindex, String changeDivId)
	{
		// The group name is empty. changeDivId, changeTarget, dvindex and selectDvId are passed in
		// that order, which differs from the order of this method's parameters.
		DesignWeb web = new DesignWeb(me, appId, "", processGroupId);
		return web.orderSave(changeDivId, changeTarget, dvindex, selectDvId);
	}

	@Mapping("CONSOLE_M_DW_DESIGN_DATAGRID_MULTIHEADER_OPEN")
	public String openDatagridMultiheader(UserContext me, String appId, String processGroupName, String processGroupId, String dwViewId)
	{
		// The multi-header, order and batch-setting open handlers scope the grid helper by group
		// name and id. The two matching save handlers pass an empty group name.
		DesignConfigDataGrid dct = new DesignConfigDataGrid(me, appId, processGroupName, processGroupId);
		return dct.openDatagridMultiheader(dwViewId);
	}

	@Mapping("CONSOLE_M_DW_DESIGN_DATAGRID_ORDER_OPEN")
	public String openDatagridOrder(UserContext me, String appId, String processGroupName, String processGroupId, String dwViewId)
	{
		DesignConfigDataGrid dct = new DesignConfigDataGrid(me, appId, processGroupName, processGroupId);
		return dct.openDatagridOrder(dwViewId);
	}

	@Mapping("CONSOLE_M_DW_DESIGN_DATAGRID_BATCHSETTING_OPEN")
	public String openDatagridBatchsetting(UserContext me, String appId, String processGroupName, String processGroupId, String dwViewId, String gridData)
	{
		DesignConfigDataGrid dct = new DesignConfigDataGrid(me, appId, processGroupName, processGroupId);
		// gridData is forwarded as received along with the view id.
		return dct.openDatagridBatchsetting(dwViewId, gridData);
	}

	@Mapping("CONSOLE_M_DW_DESIGN_DATAGRID_ORDER_SAVE")
	public String saveDatagridOrder(UserContext me, String appId, String orderRule, String processGroupId, String dwViewId)
	{
		DesignConfigDataGrid dct = new DesignConfigDataGrid(me, appId, "", processGroupId);
		// orderRule is saved as sent for the view.
		return dct.saveDatagridOrder(dwViewId, orderRule);
	}

	@Mapping("CONSOLE_M_DW_DESIGN_DATAGRID_MULTIHEADER_SAVE")
	public String saveDatagridMultiheader(UserContext me, String appId, String multHeaderRule, String processGroupId, String dwViewId)
	{
		DesignConfigDataGrid dct = new DesignConfigDataGrid(me, appId, "", processGroupId);
		// multHeaderRule is saved through savemultHeader for the view.
		return dct.savemultHeader(dwViewId, multHeaderRule);
	}

	// 创建新页面
	@Mapping("CONSOLE_M_DW_DESIGN_LIST_PAGE")
	public String openDWDesignCreatePage(UserContext me, String appId, String dwViewId, String processGroupName, String processGroupId, String groupName, String formId)
	{
		// formId and groupName pick the page, and false is passed as the third argument of
		// openDWPage.
		DWPortalDesignWeb web = new DWPortalDesignWeb(me, appId, processGroupName, processGroupId);
		return web.openDWPage(formId, groupName, false);
	}

	// 创建数据存储流程
	@Mapping("CONSOLE_M_DW_DESIGN_PROCESS_CREATE")
	public String createDWDesignProcess(UserContext me, String appId, String processGroupName, String processGroupId, String categoryName)
	{
		DWPortalDesignWeb web = new DWPortalDesignWeb(me, appId, processGroupName, processGroupId);
		// categoryName arrives URL-encoded and is decoded as UTF-8 here, so "a%20b" becomes "a b",
		// before the process is created under it.
		return web.createDWProcess(appId, URLDecoder.decode(categoryName, "UTF-8"));
	}

	// 创建BO的流程
	@Mapping("CONSOLE_M_DW_BO_PROCESS_CREATE")
	public String createDWBoprocess(UserContext me, String appId, String processGroupName, String processName, String groupName, String formModelId, String initStepName, String step, int dwType)
	{
		// A null or empty step becomes "wfg". Any other value is passed through.
		if (step == null || step.equals(""))
		{
			step = "wfg";
		}

		// Only the group name and the category, taken from groupName, are set on the definition
		// handed to the helper.
		ProcessDefinition model = new ProcessDefinition();
		model.setProcessGroupName(processGroupName);
		model.setCategoryName(groupName);

		DWPortalDesignWeb web = new DWPortalDesignWeb(me, appId, processGroupName, "");
		// Commas in the initial step names become ":_:" before saving, so "Draft,Review" becomes
		// "Draft:_:Review". initStepName must not be null here.
		initStepName = initStepName.replaceAll(",", ":_:");
		return web.saveProcessGroupAndCreateBoWFStep(appId, model, formModelId, initStepName, step, dwType);
	}

	// 创建流程视图
	@Mapping("CONSOLE_M_DW_PROCESS_VIEW_CREATE")
	public String createDWProcessView(UserContext me, String appId, String title, String processDefId, String categoryName)
	{
		// The portal helper is built with empty group name and id. The view is described by title,
		// process definition id and category.
		DWPortalDesignWeb web = new DWPortalDesignWeb(me, appId, "", "");
		return web.creaetFlowProcessView(title, processDefId, categoryName);
	}

	// 删除功能菜单数据窗口视图
	@Mapping("CONSOLE_M_DW_VIEW_REMOVE")
	public String removeDWView(UserContext me, String appId, String ids)
	{
		DWPortalDesignWeb web = new DWPortalDesignWeb(me, appId, "", "");
		// ids is trimmed of surrounding whitespace only, and its internal format is left to
		// dwRemove.
		return web.dwRemove(ids.trim());
	}

	// 刷新当前菜单的列表视图html
	@Mapping("CONSOLE_M_DW_VIEW_GETDWLISTHTML_JSON")
	public String refreshDWListHtml(UserContext me, String appId, String categoryName)
	{
		DWPortalDesignWeb web = new DWPortalDesignWeb(me, appId, "", "");
		// Rebuilds the list HTML for one category under an unscoped portal helper.
		return web.refreshDWListHtml(categoryName);
	}

	@Mapping("CONSOLE_M_DW_XML_UPLOAD")
	public String uploadDWXML(UserContext me, String appId, String processGroupName)
	{
		DWPortalDesignWeb web = new DWPortalDesignWeb(me, appId, "", "");
		// The upload is scoped by app and receives only the group name. The file itself is not
		// read in this handler.
		return web.XMLFlieUpload(processGroupName);
	}

	@Mapping("CONSOLE_M_DW_XML_DOWNLOAD")
	public String downloadDWXML(UserContext me, String appId, String processDefId, String title)
	{
		DWPortalDesignWeb web = new DWPortalDesignWeb(me, appId, "", "");
		// Returns a download dialog for the process definition, labelled with title.
		return web.getDownloadDWXMLDialog(processDefId, title);
	}

	@Mapping("CONSOLE_M_DW_CUSTOM_BUTTON_OPEN")
	public String getDWCustomButton(UserContext me, String appId, String processGroupName, String processGroupId, String btId, String rowindexs)
	{
		// Only null is replaced with "0". An empty rowindexs string is passed on as is.
		if (rowindexs == null)
		{
			rowindexs = "0";
		}
		DesignConfigToolbar dct = new DesignConfigToolbar(me, appId, processGroupName, processGroupId);
		return dct.getCustomButtonHtml(btId, rowindexs);
	}

	// 自定义按钮配置
	@Mapping("CONSOLE_M_DW_CUSTOM_SAVE")
	public String saveDWCustom(UserContext me, String appId, String processGroupName, String processGroupId, String btname, String eventcall, String eventscript, String beforeeventcall, String beforeeventscript, String aftereventcall, String btid, String type)
	{
		DesignConfigToolbar dct = new DesignConfigToolbar(me, appId, processGroupName, processGroupId);
		// The before, main and after event settings and the type are passed in the order
		// getCustomButtonSave takes them, with btid first.
		return dct.getCustomButtonSave(btid, btname, eventcall, eventscript, beforeeventcall, beforeeventscript, aftereventcall, type);
	}

	// 自定义行为配置
	@Mapping("CONSOLE_M_DW_CUSTOM_BEHAVIOUR_SAVE")
	public String saveDWCustomBehaviour(UserContext me, String appId, String processGroupName, String processGroupId, String btname, String eventcall, String eventscript, String btid)
	{
		DesignConfigDataGrid dcDataGrid = new DesignConfigDataGrid(me, appId, processGroupName, processGroupId);
		// An empty btid means a new behavior and goes to the save call. Any other value, null
		// included, updates the behavior with that id.
		if ("".equals(btid))
		{
			return dcDataGrid.getCustomBehaviourSave(btid, btname, eventcall, eventscript);
		}
		else
		{
			return dcDataGrid.getCustomBehaviourUpdate(btid, btname, eventcall, eventscript);
		}
	}

	// 判断事件是否已经存在
	@Mapping("CONSOLE_M_DW_CUSTOM_BEHAVIOUR_EXIST_QUERY")
	public String existDWCustomBehaviour(UserContext me, String appId, String processGroupName, String processGroupId, String btid, String dwViewId)
	{
		DesignConfigDataGrid dcDataGrid = new DesignConfigDataGrid(me, appId, processGroupName, processGroupId);
		// Asks the grid helper whether a behavior with btid exists for the view.
		return dcDataGrid.getCustomBehaviourExist(btid, dwViewId);
	}

	// 删除自定义行为
	@Mapping("CONSOLE_M_DW_CUSTOM_BEHAVIOUR_REMOVE")
	public String deleteDWCustomBehaviour(UserContext me, String appId, String processGroupName, String processGroupId, String btid, String dwViewId)
	{
		DesignConfigDataGrid dcDataGrid = new DesignConfigDataGrid(me, appId, processGroupName, processGroupId);
		// Deletion is keyed by the same btid and view id as the existence check.
		return dcDataGrid.getCustomBehaviourDelete(btid, dwViewId);
	}

	@Mapping("CONSOLE_M_DW_CUSTOM_BEHAVIOUR_OPEN")
	public String getDWCustomBehaviour(UserContext me, String appId, String dwViewId, String processGroupId, String btId, String rowindexs)
	{
		// Same null-only default as the custom-button handler, and the grid helper here gets an
		// empty group name.
		if (rowindexs == null)
		{
			rowindexs = "0";
		}
		DesignConfigDataGrid dcDataGrid = new DesignConfigDataGrid(me, appId, "", processGroupId);
		return dcDataGrid.getCustomBehaviourHtml(btId, rowindexs, dwViewId);
	}

	// 换一组
	@Mapping("CONSOLE_M_DW_DESIGN_REMAINVIEW_OPEN")
	public String viewSysDWDesignRemain(UserContext me, String processGroupName, String dwViewId, String processGroupId)
	{
		// SysDWPortalWeb is built from the view id with an empty third argument. getRemainView
		// then receives the group name, view id and group id.
		SysDWPortalWeb web = new SysDWPortalWeb(me, dwViewId, "");
		return web.getRemainView(processGroupName, dwViewId, processGroupId);
	}

	// 接口校验
	@Mapping("CONSOLE_M_DW_CHECKTREESQLCLASSNAME")
	public String checkSysDWTreeSqlClassName(UserContext me, String appId, String className)
	{
		// DataWindowJsonData is built with an empty third argument and checks the class name for
		// the tree SQL filter event.
		DataWindowJsonData web = new DataWindowJsonData(me, appId, "");
		return web.checkTreeSqlFiterEvent(className);
	}

	// 连续创建卡片元数据(经典)
	@Mapping("CONSOLE_M_DW_DESIGN_CONTINUOUS_SAVE")
	public String saveSysDWDesignContinuous(UserContext me, String appId, String label, String group, String processGroupName, String processGroupId, int dwType, int dwReportType, String categoryName)
	{
		DesignWeb web = new DesignWeb(me, appId, processGroupName, processGroupId);
		// Creates and saves a view in one call. dwType and dwReportType arrive as ints from
		// binding, and the group values are passed both to the helper and to the call.
		return web.createAndSaveDW(label, group, processGroupName, processGroupId, dwType, categoryName, dwReportType);
	}

	// BO元数据发生了变化(添加/删除)时的检测
	@Mapping("CONSOLE_M_DW_DESIGN_DATAGRID_CHECKBOCOLUMNCHANGE_QUERY")
	public String checkSysDWDesignDataGridBOColumnChange(UserContext me, String appId, String dwViewId, String processGroupName, String processGroupId)
	{
		DesignConfigDataGrid web = new DesignConfigDataGrid(me, appId, processGroupName, processGroupId);
		// The BO column-change check needs only the view id.
		return web.checkBOColumnChange(dwViewId);
	}

	@Mapping("CONSOLE_M_DW_DESIGN_DWAC_SAVE")
	public String saveDWAC(UserContext me, String appId, String processGroupId, String dataViewId, String aboutTypeId, String type)
	{
		DesignWeb web = new DesignWeb(me, appId, "", processGroupId);
		// processGroupId is passed both to the helper and to saveDWAC.
		return web.saveDWAC(processGroupId, dataViewId, aboutTypeId, type);
	}

	@Mapping("CONSOLE_M_DW_DESIGN_JS_EXTEND_SAVE")
	public String DWJSExtendSave(UserContext me, String appId, String processGroupId, String dwViewId, String jsExtend)
	{
		DesignConfigJSEvent web = new DesignConfigJSEvent(me, appId, "", processGroupId);
		// The JS extension text is saved for the view under a helper with an empty group name.
		return web.DWJSExtendSave(dwViewId, jsExtend);
	}

	@Mapping("CONSOLE_M_DW_DESIGN_LAYOUTE_DWDATA")
	public String getDWLayoutEData(UserContext me, String appId, String dwViewId, String processGroupId, String appIdandCate)
	{
		DWPortalDesignWeb web = new DWPortalDesignWeb(me, appId, "", processGroupId);
		// false is passed as the third argument of getLayoutEData.
		return web.getLayoutEData(dwViewId, appIdandCate, false);
	}

	@Mapping("CONSOLE_M_DW_DESIGN_DWVIEWLIST")
	public String getDWViewListData(UserContext me, String option)
	{
		// The only handler here that builds no helper object. option goes straight to the static
		// utility.
		return DataWindowUtil.getDWViewListData(me, option);
	}

	@Mapping("CONSOLE_M_DW_DESIGN_REPORTDATA_JSON")
	public String getSysDWDesignReportJson(UserContext me, String appId, String dwViewId, String processGroupId, String type)
	{
		DesignConfigReport dcs = new DesignConfigReport(me, appId, dwViewId, processGroupId);
		// type selects which report JSON is returned, and the view id is already fixed in the
		// helper.
		return dcs.getReportJson(type);
	}

	@Mapping("CONSOLE_M_DW_DESIGN_ACTION_FIELD_SOURCE")
	public String getActionFieldSource(UserContext me, String appId, String processGroupId, String pgIdANDdvId)
	{
		DWPortalDesignWeb web = new DWPortalDesignWeb(me, appId, "", processGroupId);
		// pgIdANDdvId is forwarded unchanged and left for the helper to split.
		return web.getActionFieldSource(pgIdANDdvId);
	}

	@Mapping("CONSOLE_M_DW_DESIGN_GET_NAV_LIST")
	public String getDwNavList(UserContext me, String appId, String proGroupId)
	{
		DWPortalDesignWeb web = new DWPortalDesignWeb(me, appId, "", proGroupId);
		// proGroupId is used for the helper's scope and again in the list call, together with
		// appId.
		return web.getDwNavList(proGroupId, appId);
	}

	@Mapping("CONSOLE_M_DW_IDE_CONFIG_OPEN")
	public String getDWImportConfigPage(UserContext me, String appId, String processGroupName, String processGroupId, String dwViewId, String config, String btnName)
	{
		DesignConfigToolbar dct = new DesignConfigToolbar(me, appId, processGroupName, processGroupId);

		// The import configuration page is built from the view id, the config text and the button
		// name.
		return dct.getDWImportConfigPage(dwViewId, config, btnName);
	}

	@Mapping("CONSOLE_M_DW_IDE_CONFIG_GETFORMINFO")
	public String getDWImportFormInfo(UserContext me, String appId, String processGroupName, String processGroupId, String formDefId)
	{
		DesignConfigToolbar dct = new DesignConfigToolbar(me, appId, processGroupName, processGroupId);

		// Returns form information for the given form definition id.
		return dct.getDWImportFormInfo(formDefId);
	}

	@Mapping("CONSOLE_M_DW_IDE_IMPORT_EVENTVALIDATE")
	public String validateImportEvent(UserContext me, String appId, String processGroupName, String processGroupId, String eventType, String className)
	{
		DesignConfigToolbar dct = new DesignConfigToolbar(me, appId, processGroupName, processGroupId);
		// appId goes to the constructor and again to validateImportEvent, together with the event
		// type and class name.
		return dct.validateImportEvent(appId, eventType, className);
	}

	@Mapping("CONSOLE_M_DW_IDE_IMPORT_INITEVENTVALIDATE")
	public String initImportEvent(UserContext me, String appId, String processGroupName, String processGroupId, String events)
	{
		DesignConfigToolbar dct = new DesignConfigToolbar(me, appId, processGroupName, processGroupId);
		// appId is passed again along with the events payload to initialize import-event
		// validation.
		return dct.initImportEvent(appId, events);
	}

}
