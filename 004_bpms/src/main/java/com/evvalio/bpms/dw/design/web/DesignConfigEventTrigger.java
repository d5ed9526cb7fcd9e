/*
 * Serves the data-window designer's event-trigger page: it renders the triggers registered on one
 * view and registers or unloads Java trigger classes on that view's model. Grid-level triggers
 * share the data grid's event string as type:class segments joined by "|". Component triggers are
 * stored as customize_comp:class on the chosen components, and for DataGrid as one more segment of
 * the grid event. registerClass and dischargeClass edit these strings on the model from
 * getConfigUtil(true), persist it through saveOrUpdateModel and return a ResponseObject as text.
 * getEventTrigger calls getRegisterContent, which reads the runtime view and turns each stored
 * event into HTML through getTextAreaContent and checkClassName.
 */
package com.evvalio.bpms.dw.design.web;

import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.dw.design.event.DataWindowEvent;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.model.awsdw.DataViewModel;
import com.evvalio.bpms.dw.design.model.awsdw.TitleModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.DataGridModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.LayoutModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.NavTreeModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.SearcherModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.ToolbarModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.datagrid.ColumnModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.searcher.ConditionModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.searcher.LikeconditionModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.toolbar.ButtonModel;
import com.evvalio.bpms.dw.exec.component.AbstractComponent;
import com.evvalio.bpms.dw.exec.component.AbstractDataGrid;
import com.evvalio.bpms.dw.exec.component.Button;
import com.evvalio.bpms.dw.exec.component.Column;
import com.evvalio.bpms.dw.exec.component.Condition;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.component.Layout;
import com.evvalio.bpms.dw.exec.component.LikeCondition;
import com.evvalio.bpms.dw.exec.component.NavTree;
import com.evvalio.bpms.dw.exec.component.Searcher;
import com.evvalio.bpms.dw.exec.component.Title;
import com.evvalio.bpms.dw.exec.component.Toolbar;
import com.evvalio.bpms.dw.exec.component.XCondition;
import com.evvalio.bpms.dw.exec.config.ConfigUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DesignConfigEventTrigger extends DesignConfig {
	/**
	 * Read by getInstance; while it stays null, each call builds a new object.
	 */
	private static DesignConfigEventTrigger _instance = null;

	public DesignConfigEventTrigger(UserContext uc, String appId, String processGroupName, String processGroupId) {
		super(uc, appId, processGroupName, processGroupId);
	}

	public static DesignConfigEventTrigger getInstance(UserContext uc, String appId, String processGroupName,
			String processGroupId) {
		// While _instance is null, a fresh object is built from this call's context and ids, so
		// nothing from an earlier call carries over.
		if (_instance == null) {
			return new DesignConfigEventTrigger(uc, appId, processGroupName, processGroupId);

		}
		return _instance;
	}

	/**
	 * Builds the trigger page for a view. It picks the view, hides actions for read-only app
	 * access, lists trigger types suited to the report type, renders the registered triggers and
	 * merges all of it into the console template.
	 */
	public String getEventTrigger(String dwViewId, String processGroupName, String processGroupId) {
		String textareaContent = "";
		DataView view = getConfigUtil().getViewById(dwViewId);
		// An unknown id falls back to the entry under key 0 of getAllViews. dwViewId is rewritten
		// to that view's id so the template and the register content refer to the same view. With
		// no views at all, an alert page is returned instead.
		if (null == view) {
			HashMap views = getConfigUtil().getAllViews();
			if (views.size() <= 0) {
				return AlertWindow.getNotFoundMessagePage(
						I18nRes.findValue("_bpm.platform", "暂无可用的模型配置"),
						I18nRes.findValue("_bpm.platform", "请点击左侧新建按钮进行操作"));
			}
			view = (DataView) views.get(0);
			dwViewId = view.getId();
		}
		// Users with only read-only access to the app get display:none through btnStyle.
		boolean isReadOnlyAppAuth = AMCAPIManager.isJustReadonlyAppAuth(appId, getContext().getUID());
		String btnStyle = "";
		if (isReadOnlyAppAuth) {
			btnStyle = "display:none;";
		}
		Map<String, Object> macroLibraries = new HashMap();

		// Holds the HTML of every trigger already stored on the view; see getRegisterContent.
		textareaContent = getRegisterContent(dwViewId, processGroupName);

		StringBuilder options = new StringBuilder();
		// Report type 3 offers only the SQL-format trigger. Every other type offers SQL and grid
		// formatting, custom grid data, after-delete and component formatting. before_load and
		// before_delete are not offered here, though registerClass accepts them.
		if (view.getDwReportType() == 3) {
			options.append("<option value=\"format_sql\" >"
					+ I18nRes.findValue("_bpm.platform", "格式化语句的触发器") + "</option>");

		} else {
			options.append("<option value=\"format_sql\" >"
					+ I18nRes.findValue("_bpm.platform", "格式化表格语句的触发器") + "</option>");
			options.append("<option value=\"after_delete\" >"
					+ I18nRes.findValue("_bpm.platform", "删除数据后事件") + "</option>");
			options.append("<option value=\"format_grid\"  >"
					+ I18nRes.findValue("_bpm.platform", "格式化表格数据的触发器") + "</option>");
			options.append("<option value=\"custom_grid_data\"  >"
					+ I18nRes.findValue("_bpm.platform", "自定义表格数据的触发器") + "</option>");

			options.append("<option value=\"customize_comp\" >"
					+ I18nRes.findValue("_bpm.platform", "格式化界面元素组件的触发器") + "</option>");
		}
		// These keys are the macro names handed to HtmlPageTemplate.merge; typeOptions carries the
		// StringBuilder itself.
		macroLibraries.put("btnStyle", btnStyle);
		macroLibraries.put("typeOptions", options);
		macroLibraries.put("sid", getContext().getSessionId());
		macroLibraries.put("dwViewId", dwViewId);
		macroLibraries.put("appId", appId);
		macroLibraries.put("processGroupName", processGroupName);
		macroLibraries.put("processGroupId", processGroupId);
		macroLibraries.put("textareaContent", textareaContent);
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.dw.design.event.trigger.htm",
				macroLibraries);
	}

	/**
	 * Installs classname as the trigger of kind triggerValue. Grid kinds go into the data grid's
	 * event string, and customize_comp goes onto the components chosen by formattingObject. The
	 * whole model is then saved with the current user as updater.
	 */
	public String registerClass(UserContext me, String classname, String formattingObject,
			String triggerValue, String dwViewId) {
		// The model from getConfigUtil(true) is edited in place; the edits last only through the
		// saveOrUpdateModel call at the end.
		ConfigUtil cu = getConfigUtil(true);
		DWModel dwModel = cu.getAwsDwModel();
		DataViewModel view = cu.getViewModelById(dwViewId);
		// Each test is literal.endsWith(triggerValue), so an exact name matches, and so does any
		// tail of one; an empty triggerValue also takes this branch.
		if ("format_sql".endsWith(triggerValue) || "format_grid".endsWith(triggerValue)
				|| "custom_grid_data".endsWith(triggerValue) || "before_load".endsWith(triggerValue)
				|| "before_delete".endsWith(triggerValue) || "after_delete".endsWith(triggerValue)) {
			DataGridModel datagrid = view.getDatagrid();
			String grideventname = "";
			// Each grid kind follows three cases. An empty event becomes just this segment, and an
			// event already holding the kind gets its class swapped. Otherwise the new segment
			// goes in front: "format_grid:B" with format_sql class C gives
			// "format_sql:C|format_grid:B".
			if ("format_sql".endsWith(triggerValue)) {
				if ((null == datagrid.getEvent()) || (datagrid.getEvent().trim().length() == 0)) {
					grideventname = "format_sql:" + classname;
				} else if (datagrid.getEvent().contains("format_sql")) {
					// This swaps the class of the format_sql segment and keeps the rest.
					// "format_sql:A|format_grid:B" with class C becomes
					// "format_sql:C|format_grid:B".
					grideventname = replaceGridEventClass(datagrid.getEvent(), "format_sql", classname);
				} else {
					grideventname = "format_sql:" + classname + "|" + datagrid.getEvent();
				}
			} else if ("custom_grid_data".endsWith(triggerValue)) {
				if ((null == datagrid.getEvent()) || (datagrid.getEvent().trim().length() == 0)) {
					grideventname = "custom_grid_data:" + classname;
				} else if (datagrid.getEvent().contains("custom_grid_data")) {
					grideventname = replaceGridEventClass(datagrid.getEvent(), "custom_grid_data", classname);
				} else {
					grideventname = "custom_grid_data:" + classname + "|" + datagrid.getEvent();
				}
			} else if ("before_load".endsWith(triggerValue)) {
				if ((null == datagrid.getEvent()) || (datagrid.getEvent().trim().length() == 0)) {
					grideventname = "before_load:" + classname;
				} else if (datagrid.getEvent().contains("before_load")) {
					grideventname = replaceGridEventClass(datagrid.getEvent(), "before_load", classname);
				} else {
					grideventname = "before_load:" + classname + "|" + datagrid.getEvent();
				}
			} else if ("before_delete".endsWith(triggerValue)) {
				if ((null == datagrid.getEvent()) || (datagrid.getEvent().trim().length() == 0)) {
					grideventname = "before_delete:" + classname;
				} else if (datagrid.getEvent().contains("before_delete")) {
					grideventname = replaceGridEventClass(datagrid.getEvent(), "before_delete", classname);
				} else {
					grideventname = "before_delete:" + classname + "|" + datagrid.getEvent();
				}
			} else if ("after_delete".endsWith(triggerValue)) {
				if ((null == datagrid.getEvent()) || (datagrid.getEvent().trim().length() == 0)) {
					grideventname = "after_delete:" + classname;
				} else if (datagrid.getEvent().contains("after_delete")) {
					grideventname = replaceGridEventClass(datagrid.getEvent(), "after_delete", classname);
				} else {
					grideventname = "after_delete:" + classname + "|" + datagrid.getEvent();
				}
			} else if ("format_grid".endsWith(triggerValue)) {
				// format_grid differs in the last cases: when a format_sql segment exists, it is
				// placed after that segment instead of in front.
				if ((null == datagrid.getEvent()) || (datagrid.getEvent().trim().length() == 0)) {
					grideventname = "format_grid:" + classname;
				} else if (datagrid.getEvent().contains("format_grid")) {
					// The new class replaces the format_grid segment's, and the others are kept.
					// "format_sql:A|format_grid:B|customize_comp:D" with class C becomes
					// "format_sql:A|format_grid:C|customize_comp:D".
					grideventname = replaceGridEventClass(datagrid.getEvent(), "format_grid", classname);
				} else if (datagrid.getEvent().contains("format_sql")) {
					// The cut is at the first "|": "format_sql:A|customize_comp:D" with C becomes
					// "format_sql:A|" + "format_grid:C" + "|customize_comp:D".
					if (datagrid.getEvent().contains("customize_comp")) {
						grideventname = datagrid.getEvent().substring(0, datagrid.getEvent().indexOf("|") + 1) + "format_grid:" + classname
								+ datagrid.getEvent().substring(
										datagrid.getEvent().indexOf("|"),
										datagrid.getEvent().length());
					} else {
						// Only format_sql is present, so "format_sql:A" with C becomes
						// "format_sql:A|format_grid:C".
						grideventname = datagrid.getEvent() + "|format_grid:" + classname;
					}
				} else {
					// Without format_sql, format_grid goes first: "customize_comp:D" with C gives
					// "format_grid:C|customize_comp:D".
					grideventname = "format_grid:" + classname + "|" + datagrid.getEvent();
				}

			}
			// The whole grid event is overwritten with the rebuilt string.
			datagrid.setEvent(grideventname);
		} else if ("customize_comp".endsWith(triggerValue)) {
			// Component targets are matched against formattingObject with the same suffix test.
			// Row has an empty branch, so it changes nothing but still saves the model.
			if ("Button".endsWith(formattingObject)) {
				ToolbarModel toolbar = cu.getViewModelById(dwViewId).getToolbar();
				// This only normalizes the toolbar's own event: a non-empty value is written back
				// unchanged and an empty one stays empty. The toolbar's trigger itself is set
				// through the Toolbar target.
				if ((!toolbar.getEvent().equals("")) && (toolbar.getEvent().length() > 0)) {
					toolbar.setEvent(toolbar.getEvent());
				} else {
					toolbar.setEvent("");
				}
				List<ButtonModel> buttons = toolbar.getButton();
				// With no buttons, a warning is returned before saving, so nothing is persisted;
				// Column, Condition and LikeCondition below behave the same way.
				if (buttons.size() <= 0) {
					return ResponseObject.newWarnResponse(
							I18nRes.findValue("_bpm.platform", "未找到按钮信息请至少配置一条按钮信息")).toString();
				}
				// Every button gets the same customize_comp:class event, which is why
				// getRegisterContent reads only the first one.
				for (ButtonModel b : buttons) {
					b.setEvent("customize_comp" + ":" + classname);

				}
			} else if ("Column".endsWith(formattingObject)) {

				DataGridModel datagrid = view.getDatagrid();
				List<ColumnModel> columns = datagrid.getColumn();
				if (columns.size() <= 0) {
					return ResponseObject.newWarnResponse(I18nRes.findValue("_bpm.platform", "未找到字段信息请至少配置一条字段信息"))
							.toString();
				}
				for (ColumnModel c : columns) {
					c.setEvent("customize_comp" + ":" + classname);

				}
			} else if ("Condition".endsWith(formattingObject)) {
				SearcherModel searcher = view.getSearcher();
				List<ConditionModel> conditions = searcher.getCondition();
				if (conditions.size() <= 0) {
					return ResponseObject
							.newWarnResponse(I18nRes.findValue("_bpm.platform", "未找到范围查询信息请至少配置一条范围查询信息")).toString();
				}
				for (ConditionModel conditionVal : conditions) {
					conditionVal.setEvent("customize_comp" + ":" + classname);
				}
			} else if ("DataGrid".endsWith(formattingObject)) {
				DataGridModel datagrid = view.getDatagrid();
				String gridEvent = datagrid.getEvent();

				// An empty event takes the segment alone. Otherwise an existing customize_comp
				// segment gets its class replaced, or a new segment is appended.
				if ((gridEvent.length() == 0) || (gridEvent == "")) {
					datagrid.setEvent("customize_comp" + ":" + classname);
				} else {
					if (gridEvent.contains("customize_comp")) {
						// 15 is the length of "customize_comp:", so the cut keeps the type and
						// colon and drops the old class and anything after it.
						// "format_sql:A|customize_comp:D" with C gives
						// "format_sql:A|customize_comp:C".
						datagrid.setEvent(gridEvent.substring(0,
								gridEvent.indexOf("customize_comp") + 15) + classname);
					} else {
						datagrid.setEvent(gridEvent + "|" + "customize_comp" + ":" + classname);
					}
				}
			} else if ("Layout".endsWith(formattingObject)) {
				LayoutModel layout = view.getLayout();
				// Layout, NavTree, Searcher, Title, Toolbar and DataView are single objects here
				// and are skipped when absent.
				if (layout != null) {
					layout.setEvent("customize_comp" + ":" + classname);
				}
			} else if ("LikeCondition".endsWith(formattingObject)) {
				SearcherModel searcher = view.getSearcher();
				List<LikeconditionModel> likeconditions = searcher.getLikecondition();
				if (likeconditions.size() <= 0) {
					return ResponseObject
							.newWarnResponse(I18nRes.findValue("_bpm.platform", "未找到条件查询信息请至少配置一条条件查询信息"))
							.toString();
				}
				for (LikeconditionModel likeconditionVal : likeconditions) {
					likeconditionVal.setEvent("customize_comp" + ":" + classname);
				}
			} else if ("NavTree".endsWith(formattingObject)) {
				NavTreeModel navTree = view.getNavTree();
				if (navTree != null) {
					navTree.setEvent("customize_comp" + ":" + classname);
				}
			} else if ("Row".endsWith(formattingObject)) {
			} else if ("Searcher".endsWith(formattingObject)) {
				SearcherModel searcher = view.getSearcher();
				if (searcher != null) {
					searcher.setEvent("customize_comp" + ":" + classname);
				}
			} else if ("Title".endsWith(formattingObject)) {
				// Title is read from the whole DWModel rather than from the view, so its trigger
				// is shared by all views of the model.
				TitleModel title = dwModel.getTitle();
				if (title != null) {
					title.setEvent("customize_comp" + ":" + classname);
				}
			} else if ("Toolbar".endsWith(formattingObject)) {
				ToolbarModel toolbar = view.getToolbar();
				if (toolbar != null) {
					toolbar.setEvent("customize_comp" + ":" + classname);
				}
			} else if ("DataView".endsWith(formattingObject)) {
				if (view != null) {
					view.setEvent("customize_comp" + ":" + classname);
				}
			} else if ("XCondition".endsWith(formattingObject)) {
				SearcherModel searcher = view.getSearcher();
				if (searcher != null) {
					// XCondition has no model of its own; its trigger is kept on the searcher as a
					// separate xcondition event.
					searcher.setXconditionEvent("customize_comp" + ":" + classname);
				}
			}
		}
		// saveOrUpdateModel returns an error message, and null or empty means success. Otherwise
		// the OK response is turned into an error carrying that message.
		dwModel.setUpdateUser(getContext().getUID());
		String errormsg = cu.saveOrUpdateModel(dwModel);

		ResponseObject ro = ResponseObject.newOkResponse();
		if ((null != errormsg) && (!errormsg.equals(""))) {
			ro.err(errormsg);
		}
		return ro.toString();
	}

	/**
	 * Reverses registerClass. Grid kinds are cut out of the grid event through subStr, and
	 * customize_comp targets get their events blanked. The model is then saved the same way.
	 * Targets are compared ignoring case, except Layout, which uses the suffix test.
	 */
	public String dischargeClass(UserContext me, String dischargeName, String dwViewId,
			String processGroupName, String triggerValue, String formattingObject) {
		ConfigUtil cu = getConfigUtil(true);
		DWModel dwModel = cu.getAwsDwModel();
		DataViewModel view = cu.getViewModelById(dwViewId);

		if ("format_sql".endsWith(triggerValue) || "format_grid".endsWith(triggerValue)
				|| "custom_grid_data".endsWith(triggerValue) || "before_load".endsWith(triggerValue)
				|| "before_delete".endsWith(triggerValue) || "after_delete".endsWith(triggerValue)) {
			DataGridModel datagrid = view.getDatagrid();
			String beforeEvent = datagrid.getEvent();
			// dischargeName and formattingObject are passed along, but subStr decides only from
			// triggerValue and the event.
			String afterEvent = subStr(beforeEvent, dischargeName, triggerValue, formattingObject);
			datagrid.setEvent(afterEvent);
		}
		// This is a separate if, but no grid kind name ends with customize_comp, so only one of
		// the two blocks runs for any triggerValue.
		if ("customize_comp".equalsIgnoreCase(triggerValue)) {
			if ("Button".equalsIgnoreCase(formattingObject)) {
				ToolbarModel toolbar = view.getToolbar();
				if ((!toolbar.getEvent().equals("")) && (toolbar.getEvent().length() > 0)) {
					toolbar.setEvent(toolbar.getEvent());
				} else {
					toolbar.setEvent("");
				}
				List<ButtonModel> buttons = toolbar.getButton();
				// Every button is cleared, matching registerClass, which set them all.
				for (ButtonModel buttonVal : buttons) {
					buttonVal.setEvent("");
				}
			} else if ("Column".equalsIgnoreCase(formattingObject)) {
				DataGridModel datagrid = view.getDatagrid();
				List<ColumnModel> columns = datagrid.getColumn();
				for (ColumnModel columnVal : columns) {
					columnVal.setEvent("");
				}
			} else if ("Condition".equalsIgnoreCase(formattingObject)) {
				SearcherModel searcher = view.getSearcher();
				List<ConditionModel> conditions = searcher.getCondition();
				for (ConditionModel conditionVal : conditions) {
					conditionVal.setEvent("");
				}
			} else if ("DataGrid".equalsIgnoreCase(formattingObject)) {
				DataGridModel datagrid = view.getDatagrid();
				String gridEvent = datagrid.getEvent();
				// With several segments, the customize_comp segment, its leading "|" and
				// everything after it are dropped: "format_sql:A|customize_comp:D" becomes
				// "format_sql:A". A single segment is cleared.
				if (gridEvent.contains("|")) {
					datagrid.setEvent(gridEvent.substring(0, gridEvent.indexOf("customize_comp") - 1));
				} else {
					datagrid.setEvent("");
				}
			} else if ("Layout".endsWith(formattingObject)) {
				LayoutModel layout = view.getLayout();
				layout.setEvent("");
			} else if ("LikeCondition".equalsIgnoreCase(formattingObject)) {
				SearcherModel searcher = view.getSearcher();
				List<LikeconditionModel> likeconditions = searcher.getLikecondition();
				for (LikeconditionModel likeconditionVal : likeconditions) {
					likeconditionVal.setEvent("");
				}
			} else if ("NavTree".equalsIgnoreCase(formattingObject)) {
				NavTreeModel navTree = view.getNavTree();
				navTree.setEvent("");
			} else if ("Row".equalsIgnoreCase(formattingObject)) {
			} else if ("Searcher".equalsIgnoreCase(formattingObject)) {
				SearcherModel searcher = view.getSearcher();
				searcher.setEvent("");
			} else if ("Title".equalsIgnoreCase(formattingObject)) {
				// The title sits on the DWModel, so clearing it removes the trigger from every
				// view of the model.
				TitleModel title = dwModel.getTitle();
				title.setEvent("");
			} else if ("Toolbar".equalsIgnoreCase(formattingObject)) {
				ToolbarModel toolbar = view.getToolbar();
				toolbar.setEvent("");
			} else if ("DataView".equalsIgnoreCase(formattingObject)) {
				view.setEvent("");
			} else if ("XCondition".equalsIgnoreCase(formattingObject)) {
				SearcherModel searcher = view.getSearcher();
				searcher.setXconditionEvent("");
			}
		}
		String triggerType = "";
		String errormsg = cu.saveOrUpdateModel(dwModel);

		ResponseObject ro = ResponseObject.newOkResponse();
		if ((null != errormsg) && (!errormsg.equals(""))) {
			ro.err(errormsg);
		}
		return ro.toString();
	}

	/**
	 * Renders one registered trigger as an HTML block. The block holds the class name, the trigger
	 * type label, the target component for component triggers, an unload button wired to
	 * discharge(type, class, target) and checkClassName's output.
	 */
	public String getTextAreaContent(String classname, String triggerValue, String formattingObjects, AbstractComponent comp, DataView view) {
		// Component events arrive as the stored customize_comp:class text, so any value with a
		// colon loses its first 15 characters: "customize_comp:com.x.C" becomes "com.x.C". Grid
		// classes come in already split and keep their text.
		if (classname.indexOf(":") > -1) {
			classname = classname.substring("customize_comp".length() + 1);
		}
		String triggerName = "";
		StringBuffer formattingObjectsName = new StringBuffer();
		switch (triggerValue) {
		case "format_sql":
			triggerName = I18nRes.findValue("_bpm.platform", "格式化表格语句的触发器");
			break;
		case "format_grid":
			triggerName = I18nRes.findValue("_bpm.platform", "格式化表格数据的触发器");
			break;
		case "custom_grid_data":
			triggerName = I18nRes.findValue("_bpm.platform", "自定义表格数据的触发器");
			break;
		case "before_load":
			triggerName = I18nRes.findValue("_bpm.platform", "视图加载前的触发器");
			break;
		case "after_delete":
			triggerName = I18nRes.findValue("_bpm.platform", "数据删除后事件触发器");
			break;
		case "before_delete":
			triggerName = I18nRes.findValue("_bpm.platform", "数据删除前事件触发器");
			break;
		// Any trigger not named above is treated as a component trigger, which also adds the
		// target label.
		default:
			triggerName = I18nRes.findValue("_bpm.platform", "格式化界面元素组件的触发器");
			formattingObjectsName.append(I18nRes.findValue("_bpm.platform", "格式化的目标") + ":<font color='blue'>");
			switch (formattingObjects.toLowerCase()) {
			case "datagrid": {
				formattingObjectsName.append("DataGrid(" + I18nRes.findValue("_bpm.platform", "数据表格") + ")");
				break;
			}
			case "column": {
				formattingObjectsName.append("Column(" + I18nRes.findValue("_bpm.platform", "字段") + ")");
				break;
			}
			case "condition": {
				formattingObjectsName.append("Condition(" + I18nRes.findValue("_bpm.platform", "范围查询") + ")");
				break;
			}
			// Java tries the listed cases first wherever default sits, so layout, navtree,
			// xcondition or any other value gets the Xcondition label.
			default: {
				formattingObjectsName.append("Xcondition(" + I18nRes.findValue("_bpm.platform", "模糊查询_筛选") + ")");
				break;
			}
			case "likecondition": {
				formattingObjectsName.append("LikeCondition(" + I18nRes.findValue("_bpm.platform", "条件查询") + ")");
				break;
			}
			case "searcher": {
				formattingObjectsName.append("Searcher(" + I18nRes.findValue("_bpm.platform", "查询器") + ")");
				break;
			}
			case "title": {
				formattingObjectsName.append("Title(" + I18nRes.findValue("_bpm.platform", "标题") + ")");
				break;
			}
			case "toolbar": {
				formattingObjectsName.append("Toolbar(" + I18nRes.findValue("_bpm.platform", "工具条") + ")");
				break;
			}
			case "button": {
				formattingObjectsName.append("Button(" + I18nRes.findValue("_bpm.platform", "按钮") + ")");
				break;
			}
			case "dataview": {
				formattingObjectsName.append("DataView(" + I18nRes.findValue("_bpm.platform", "数据视图") + ")");
				break;
			}
			}
			formattingObjectsName.append("</font>&nbsp;&nbsp;");
			break;
		}
		StringBuffer sb = new StringBuffer();
		sb.append("<div id='flopName'  style='margin:10px 0px 0px 0px;'>");
		sb.append("<img src='../apps/_bpm.platform/img/model/javaclass.gif' align='top'>");
		sb.append("<span  id='LoginName' style='padding-left:2px;color:green;font-size:14px;'>");
		// Values from the event text pass through escapeHtml; labels from I18nRes are inserted as
		// they are.
		sb.append(escapeHtml(classname)).append("</span><br/>");

		sb.append("<span style='font-size:14px;'>"+I18nRes.findValue("_bpm.platform", "触发器类型")+":<font color='blue'>");
		sb.append(triggerName).append("</font>&nbsp;&nbsp;");
		sb.append(formattingObjectsName);
		// Arguments to discharge are first escaped for a single-quoted JavaScript string, then for
		// the double-quoted onclick attribute. In this order, the browser's attribute decoding
		// gives back the JS-escaped text.
		sb.append("<button class=\"button red\" type=\"button\" onclick=\"discharge('"
				+ escapeHtml(escapeJs(triggerValue)) + "','" + escapeHtml(escapeJs(classname)) + "','"
				+ escapeHtml(escapeJs(formattingObjects))
				+ "')\" >").append(I18nRes.findValue("_bpm.platform", "卸载")).append("</button>");
		sb.append("</span>");
		// The check runs on the rebuilt type:class event, for example "format_sql:com.x.C".
		sb.append("<span style='font-size:14px;'>").append(checkClassName(triggerValue + ":" + classname, comp, view));
		sb.append("</font>");
		sb.append("</div>");
		return sb.toString();
	}

	/**
	 * Replaces the five HTML-special characters with entities; null gives an empty string.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return "";
		}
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

	/**
	 * Escapes backslash, both quotes, angle brackets and CR/LF for use inside a JavaScript string
	 * literal. Quotes and brackets become hex escapes, so no raw markup characters remain; null
	 * gives an empty string.
	 */
	private static String escapeJs(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': out.append("\\\\"); break;
			case '\'': out.append("\\x27"); break;
			case '"': out.append("\\x22"); break;
			case '<': out.append("\\x3c"); break;
			case '>': out.append("\\x3e"); break;
			case '\n': out.append("\\n"); break;
			case '\r': out.append("\\r"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Collects the text shown under a trigger: a shared-use note for Title components plus the
	 * text returned by the DataWindowEvent call for the event's type, each called with a trailing
	 * true. No type name is a prefix of another, so at most one call runs.
	 */
	private String checkClassName(String event, AbstractComponent comp, DataView view) {
		String result = "";
		if (comp instanceof Title) {
			result = "<br/><b>Title" + I18nRes.findValue("_bpm.platform", "对象为公共组件注册后所有的视图将会共用。") + "。</b>";
		}
		if (event.startsWith("before_load")) {
			result = result + DataWindowEvent.executeBeforeLoadEvent(getContext(), event, view, true);
		}
		if (event.startsWith("customize_comp")) {
			result = result + DataWindowEvent.executeCustomizeComponentEvent(getContext(), comp, true);
		}
		if (event.startsWith("format_grid")) {
			result = result + DataWindowEvent.executeFormatGridEvent(getContext(), event, new JSONArray(),
					appId, true);
		}
		if (event.startsWith("custom_grid_data")) {
			// Unlike the others, this call returns JSON, and only its msg field is appended.
			JSONObject jo = DataWindowEvent.executeCustomGridDataEvent(getContext(), view, 1, null,
					null, true);
			result =  result + jo.getString("msg");
		}
		if (event.startsWith("after_delete")) {
			result = result
					+ DataWindowEvent.executeAfterDeleteEvent(getContext(), event, null, null, appId, true);
		}
		if (event.startsWith("before_delete")) {
			result = result + DataWindowEvent.executeBeforeDeleteEvent(getContext(), event, null, null, null, appId, true);
		}
		if (event.startsWith("format_sql")) {
			result = result + DataWindowEvent.executeFormatSQLEvent(getContext(), event, view, "", true);
		}
		return result;
	}

	/**
	 * Removes the named grid kind from a grid event. An event without "|" is cleared whatever
	 * trigger is named, and an unlisted trigger leaves a multi-segment event unchanged.
	 */
	private String subStr(String event, String dischargeName, String triggerValue, String formattingObject) {
		if (event.contains("|")) {
			if ("format_sql".equals(triggerValue)) {
				// This drops the format_sql segment wherever it sits and keeps the others.
				// "format_sql:A|format_grid:B" becomes "format_grid:B".
				event = removeGridEventSegment(event, "format_sql");
			} else if ("before_load".equals(triggerValue)) {
				event = removeGridEventSegment(event, "before_load");
			} else if ("custom_grid_data".equals(triggerValue)) {
				event = removeGridEventSegment(event, "custom_grid_data");
			} else if ("before_delete".equals(triggerValue)) {
				event = removeGridEventSegment(event, "before_delete");
			} else if ("after_delete".equals(triggerValue)) {
				event = removeGridEventSegment(event, "after_delete");
			} else if ("format_grid".equals(triggerValue)) {
				// "format_sql:A|format_grid:B|customize_comp:D" becomes
				// "format_sql:A|customize_comp:D", and "format_grid:B|customize_comp:D" becomes
				// "customize_comp:D".
				event = removeGridEventSegment(event, "format_grid");
			} else if ("customize_comp".equals(triggerValue)) {
				// Cuts from the "|" before customize_comp to the end, like dischargeClass's
				// DataGrid branch: "format_sql:A|customize_comp:D" becomes "format_sql:A".
				event = event.substring(0, event.indexOf("customize_comp") - 1);
			}
		} else {
			event = "";
		}
		return event;
	}

	/**
	 * Swaps the class of every segment that starts with type plus colon and keeps all others in
	 * order. The -1 limit keeps trailing empty segments, so the rejoined text keeps its
	 * separators. If type appears only inside a class name, no segment matches and the event comes
	 * back unchanged.
	 */
	private static String replaceGridEventClass(String event, String type, String classname) {
		String[] segments = event.split("\\|", -1);
		for (int i = 0; i < segments.length; i++) {
			if (segments[i].startsWith(type + ":")) {
				segments[i] = type + ":" + classname;
			}
		}
		return String.join("|", segments);
	}

	/**
	 * Rebuilds the event from the segments not starting with type plus colon, rejoined with single
	 * "|" in their original order. Removing the only segment yields "". split drops trailing empty
	 * segments.
	 */
	private static String removeGridEventSegment(String event, String type) {
		StringBuilder sb = new StringBuilder();
		for (String segment : event.split("\\|")) {
			if (!segment.startsWith(type + ":")) {
				if (sb.length() > 0) {
					sb.append("|");
				}
				sb.append(segment);
			}
		}
		return sb.toString();
	}

	/**
	 * Gathers the HTML of every trigger on a view: first each type:class segment of the grid
	 * event, then component triggers on buttons, columns, conditions, layout, like-conditions, nav
	 * tree, searcher, title, toolbar, view and xcondition, concatenated in that order. It reads
	 * the runtime DataView from getConfigUtil(), not the model that registerClass edits.
	 */
	public String getRegisterContent(String dwViewId, String processGroupId) {
		String textareaContent = "";
		DataView view = getConfigUtil().getViewById(dwViewId);
		// Same fallback as getEventTrigger; with no views, the alert page HTML itself is returned
		// as the content.
		if (null == view) {
			HashMap views = getConfigUtil().getAllViews();
			if (views.size() <= 0) {
				return AlertWindow.getNotFoundMessagePage(
						I18nRes.findValue("_bpm.platform", "暂无可用的模型配置"),
						I18nRes.findValue("_bpm.platform", "请点击左侧新建按钮进行操作"));
			}
			view = (DataView) views.get(0);
			dwViewId = view.getId();
		}
		AbstractDataGrid datagrid = view.getDatagrid();
		String event = datagrid.getEvent();
		if ((event != null) && (event.trim().length() != 0)) {
			if (event.contains("|")) {
				// Each segment is split on ":" into type and class: "format_sql:com.x.C" gives
				// type format_sql and class com.x.C. Segments with an empty type or class are
				// skipped.
				String[] splitEvent = event.split("\\|");
				for (int i = 0; i < splitEvent.length; i++) {
					String[] events = splitEvent[i].split(":");
					if (((events[1].length() > 0) && (events[1] != "")) && ((events[0].length() > 0) && (events[1] != ""))) {
						textareaContent = textareaContent
								+ getTextAreaContent(events[1], events[0], "DataGrid", datagrid, view);
					}
				}
			} else {
				String[] events = event.split(":");
				if (((events[1].length() > 0) && (events[1] != "")) && ((events[0].length() > 0) && (events[1] != ""))) {
					textareaContent = getTextAreaContent(events[1], events[0], "DataGrid", datagrid, view);
				}
			}

		}
		// Fetched by view id and reused further down for the toolbar's own trigger.
		Toolbar toolbar = getConfigUtil().getToolbarByDwViewId(dwViewId);
		String buttonEvent = "";

		// only the first button is inspected
		HashMap buttons = toolbar.getButtons();
		for (Iterator it = buttons.keySet().iterator(); it.hasNext();) {
			Object id = it.next();
			Button buttonVal = (Button) buttons.get(id);
			buttonEvent = buttonVal.getEvent();
			if ((buttonEvent.length() > 0) && (buttonEvent != "")) {
				textareaContent = textareaContent
						+ getTextAreaContent(buttonEvent, "customize_comp", "Button", buttonVal, view);
			}
			// The unconditional break reads only the first entry in HashMap iteration order.
			// registerClass gives every button the same event, so that one stands for all.
			break;
		}
		String colEvent = "";

		// only the first column is inspected
		HashMap columns = datagrid.getColumns();
		for (Iterator it = columns.keySet().iterator(); it.hasNext();) {
			Object id = it.next();
			Column columnVal = (Column) columns.get(id);
			colEvent = columnVal.getEvent();
			if ((colEvent.length() > 0) && (colEvent != "")) {
				textareaContent = textareaContent
						+ getTextAreaContent(colEvent, "customize_comp", "Column", columnVal, view);
			}
			// Same reasoning as for buttons: registerClass writes one event to every column.
			break;
		}

		String conEvent = "";
		Searcher searcher = view.getSearcher();
		HashMap conditions = searcher.getConditions();
		// Unlike buttons and columns, this loop keeps going until it finds a condition with a
		// non-empty event and shows only that one.
		for (Iterator it = conditions.keySet().iterator(); it.hasNext();) {
			Object id = it.next();
			Condition conditionVal = (Condition) conditions.get(id);
			conEvent = conditionVal.getEvent();
			if ((conEvent.length() > 0) && (conEvent != "")) {
				textareaContent = textareaContent
						+ getTextAreaContent(conEvent, "customize_comp", "Condition", conditionVal, view);
				break;
			}
		}

		Layout layout = view.getLayout();
		String layOutEvent = layout.getEvent();
		if ((layOutEvent.length() > 0) && (layOutEvent != "")) {
			textareaContent = textareaContent
					+ getTextAreaContent(layOutEvent, "customize_comp", "Layout", layout, view);
		}

		String likeConEvent = "";
		if (searcher != null) {
			HashMap likeconditions = searcher.getLikeConditions();
			if (likeconditions.size() > 0) {
				// only the first like-condition is inspected
				for (Iterator it = likeconditions.keySet().iterator(); it.hasNext();) {
					Object id = it.next();
					LikeCondition likeconditionVal = (LikeCondition) likeconditions.get(id);
					likeConEvent = likeconditionVal.getEvent();
					if ((likeConEvent.length() > 0) && (likeConEvent != "")) {
						textareaContent = textareaContent
								+ getTextAreaContent(likeConEvent, "customize_comp", "LikeCondition", likeconditionVal, view);
					}
					break;
				}
			}
		}
		NavTree navTree = view.getNavTree();
		String navTreeEvent = navTree.getEvent();
		if ((navTreeEvent.length() > 0) && (navTreeEvent != "")) {
			textareaContent = textareaContent
					+ getTextAreaContent(navTreeEvent, "customize_comp", "NavTree", navTree, view);
		}
		String searcherEvent = searcher.getEvent();
		if ((searcherEvent.length() > 0) && (searcherEvent != "")) {
			textareaContent = textareaContent
					+ getTextAreaContent(searcherEvent, "customize_comp", "Searcher", searcher, view);
		}

		// The title's event comes from the config, but a fresh Title is passed as the component,
		// so checkClassName still adds its shared-use note.
		Title title = getConfigUtil().getTitle();
		String titleEvent = title.getEvent();
		if ((titleEvent.length() > 0) && (titleEvent != "")) {
			textareaContent = textareaContent
					+ getTextAreaContent(titleEvent, "customize_comp", "Title", new Title(getContext()), view);
		}
		String toolbarEvent = toolbar.getEvent();
		if ((toolbarEvent.length() > 0) && (toolbarEvent != "")) {
			textareaContent = textareaContent
					+ getTextAreaContent(toolbarEvent, "customize_comp", "Toolbar", toolbar, view);
		}

		String viewEvent = view.getEvent();
		if ((viewEvent.length() > 0) && (viewEvent != "")) {
			textareaContent = textareaContent
					+ getTextAreaContent(viewEvent, "customize_comp", "DataView", view, view);
		}

		String xConditionEvent = searcher.getXconditionEvent();
		if ((xConditionEvent.length() > 0) && (xConditionEvent != "")) {
			// No XCondition object is stored, so one is built carrying the app id and the
			// searcher's xcondition event for the check.
			XCondition xcondition = new XCondition(getContext());
			xcondition.setAppId(appId);
			xcondition.setEvent(xConditionEvent);
			textareaContent = textareaContent
					+ getTextAreaContent(xConditionEvent, "customize_comp", "XCondition", xcondition, view);
		}

		// Empty when the view has no registered triggers.
		return textareaContent;
	}
}
