/*
 * Renders and edits a form field that stores links to completed tasks as a space-separated list of
 * task ids in one column of a business-object table, keyed by BINDID. getList reads that column
 * and builds the field page, desktop or mobile, through getListHtml. appendTask and removeTask
 * read the same column through getRelatedId, change the id list and write it back through
 * updateRelatedId. getMainWeb, getPage and getTaskData feed the selection dialog: they page
 * through the current user's completed tasks with getHistoryTaskMap and render rows with getTr. No
 * state is kept between calls apart from the fixed page size.
 */
package com.evvalio.bpms.ui.process.relatedprocesstask.run;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.bo.design.util.ModelCallback;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.EAITaskInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.HistoryTaskInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.evvalio.sdk.local.api.HistoryTaskQueryAPI;
import com.evvalio.sdk.local.api.cc.RDSAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.SQLException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Each instance acts for the UserContext given to the constructor; methods read the device type,
 * session id and user id from it.
 */
public class RelatedProcessTaskWeb extends ActionWeb {

	/**
	 * Rows per page in the selection dialog; with pages counted from 1, page 3 starts at row 21
	 * (10 * (3 - 1) + 1) in getHistoryTaskMap.
	 */
	private final int PAGE_SIZE = 10; //分页,分页量

	public RelatedProcessTaskWeb(UserContext userContext) {
		super(userContext);
	}

	/**
	 * Builds the field as shown inside a form: it reads the stored id list for the row whose
	 * BINDID is processInstanceId and merges the rendered items, an optional add button and the
	 * table header into the list template. The field is read-only unless isWrite is exactly
	 * "write"; an unknown boItemName throws IllegalArgumentException before any query runs.
	 */
	public String getList(String versionId, boolean ccTask, String boId, String isWrite, String processInstanceId,
			String boItemName, String config) {
		JSONObject configJson = JSONObject.parseObject(config);
		boolean readOnly = !isWrite.equals("write");

		UserContext me = super.getContext();
		BOModel boModel = BOCache.getInstance().getModel(boId);
		BOItemModel boItemModel = BOCache.getInstance().getBOItemModelByBOName(boModel.getName(), boItemName);
		if (boItemModel == null) {
			throw new IllegalArgumentException("BO item not found in " + boModel.getName());
		}
		// The item name becomes the column name, so the lookup above must succeed first; the query
		// returns that column for the form's process instance.
		String sql = "select " + boItemName + " from " + boModel.getName() + " where BINDID=?";
		String relatedId = this.getRelatedId(boModel, sql, processInstanceId);
		if (relatedId == null) {
			relatedId = "";
		}
		StringBuilder list = new StringBuilder();
		String btn = "";
		String onclick = "";
		// In write mode the desktop add button calls addTaskList in the parent window with the
		// item, BO, instance, version and ccTask values, so the dialog can later call appendTask
		// for the same column.
		if (!readOnly) {

			String tooltip = boItemModel.getTooltip();
			tooltip = tooltip.length() > 0 ? ("title=\"" + tooltip + "\"") : "";
			String disable = "";
			onclick = " onclick=\"parent.addTaskList('" + boItemName + "','" + boId + "','" + processInstanceId + "','"
					+ versionId + "'," + ccTask + ");return false;\"";
			btn = "<button type='button' class='button" + disable + "'"
					+ onclick
					+ " style='margin:-1px 1px auto 3px; width:28px; height:26px; padding-left:5px; padding-right:5px; padding-top:1px;'><img src=../apps/_bpm.platform/ui/process/relatedprocesstask/img/but_add.gif border=0></button>";
		}

		boolean isMobile = FormEngineHelper.getInstance().isMobileDevice(me);
		// On mobile the button is replaced by a full-width one and also placed at the top of the
		// list itself, while on desktop it only reaches the template through the "btn" tag.
		if (isMobile && !readOnly) {
			onclick = " onclick=\"parent.addTaskList('" + boItemName + "','" + boId + "','" + processInstanceId + "','"
					+ versionId + "'," + ccTask + ");return false;\"";
			btn = "<button type='button'" + onclick + " style='width:100%; height:32px;'>选择</button>";
			list.append(btn);
		}
		// getListHtml emits li elements on mobile, so they are wrapped in a ul here.
		if (isMobile) {
			list.append("<ul class=''>");
		}
		// isInit true makes getListHtml return plain HTML rather than a JSON response.
		list.append(this.getListHtml(relatedId, readOnly, true));
		if (isMobile) {
			list.append("</ul>");
		}

		HashMap<String, Object> hashTags = new HashMap<String, Object>();
		hashTags.put("btn", btn);
		hashTags.put("processInstanceId", processInstanceId);
		hashTags.put("list", list.toString());
		hashTags.put("relatedId", relatedId);
		hashTags.put("boName", boModel.getName());
		hashTags.put("boId", boId);
		hashTags.put("boItemName", boItemName);
		hashTags.put("sid", super.getSIDFlag());
		// The header cells are desktop only; on mobile the "header" tag is an empty string.
		StringBuilder header = new StringBuilder();
		if (!isMobile) {
			header.append("<td width='10%' align=center><I18N#操作></td>");
			header.append("<td width='40%' align=center><I18N#办理时间></td>");
		}
		hashTags.put("header", header.toString());
		hashTags.put("versionId", versionId);
		hashTags.put("ccTask", ccTask);
		hashTags.put("config", configJson);
		String html = HtmlPageTemplate.merge("_bpm.platform", "console.m.ui.run.process.relatedprocesstask.list.htm",
				hashTags);
		return html;
	}

	/**
	 * Splits relatedId on single spaces and skips empty pieces, so "t1  t2" still gives two tasks;
	 * ids with no history task are skipped silently. Mobile gets list cells and desktop gets
	 * inline tag spans; remove controls appear only when not read-only. With isInit it returns the
	 * HTML alone, otherwise an ok response carrying the HTML as "data" and task descriptors as
	 * "jsonArrayVal".
	 */
	public String getListHtml(String relatedId, boolean readOnly, boolean isInit) {
		UserContext me = super.getContext();
		boolean isMobile = FormEngineHelper.getInstance().isMobileDevice(me);
		StringBuilder list = new StringBuilder();

		JSONArray array = new JSONArray();
		if (relatedId.length() > 0) {
			List<String> relatedList = new UtilString(relatedId).split(" ");
			for (int i = 0; i < relatedList.size(); i++) {
				String taskId = relatedList.get(i);
				if (taskId.length() > 0) {
					HistoryTaskInstance taskInstanceModel = ProcessRuntimeDaoFactory.createTaskInstance()
							.getInstanceOfHistory(taskId);
					if (taskInstanceModel != null) {
						JSONObject json = new JSONObject();
						String eaiUrl = "";
						boolean isEAI = false;
						// For an EAI task the open link needs a URL, which is fetched from the
						// workbench app only when that app is active; otherwise eaiUrl stays
						// empty.
						if (taskInstanceModel.isEAITask()) {
							isEAI = true;
							// 获取EAI URL
							if (SDK.getAppAPI().isActive("com.evvalio.apps.workbench")) {
								String aslp = "aslp://com.evvalio.apps.workbench/EaiTodoTaskASLP";
								Map params = new HashMap();
								params.put("sid", this.getContext().getSessionId());
								List<TaskInstance> taskInstanceList = new ArrayList<TaskInstance>();
								taskInstanceList.add(taskInstanceModel);
								params.put("list", taskInstanceList);
								AppAPI appAPI = SDK.getAppAPI();
								// The ASLP call gets the session id and a one-element task list;
								// its data is expected as nested maps under "eai". Any exception
								// in the call or the casts leaves eaiUrl empty.
								try {
									ResponseObject ro = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.workbench"), aslp,
											params);

									Map<String, Map<String, Map<String, String>>> eaiBehaviors = (HashMap<String, Map<String, Map<String, String>>>) ro
											.getData();

									Map<String, Map<String, String>> eai = (HashMap<String, Map<String, String>>) eaiBehaviors
											.get("eai");
									Map<String, String> map = eai.get("AWS5.2-Worklist");
									Iterator iterator = map.keySet().iterator();
									// Only the first entry of the behavior map is read, and the
									// URL is its "url" value; which entry is first depends on that
									// map's iteration order.
									if (iterator.hasNext()) {
										String key = (String) iterator.next();
										Object behavior = map.get(key);
										HashMap m = (HashMap) behavior;
										eaiUrl = (String) m.get("url");
									}
								} catch (Exception e) {

								}
							}
						}

						// Descriptors are only collected for the JSON response; in init mode the
						// array is never returned.
						if (!isInit) {
							json.put("processInstanceId", taskInstanceModel.getProcessInstId());
							json.put("taskInstanceId", taskInstanceModel.getId());
							json.put("title", taskInstanceModel.getTitle());
							json.put("isEAI", isEAI);
							array.add(json);
						}
						// The title is HTML-escaped before output and shown with the task's
						// formatted end time.
						if (isMobile) {
							list.append("<li class='mui-table-view-cell mui-media'>");
							list.append("<a href='' onclick=\"openTaskFile('" + taskInstanceModel.getProcessInstId()
									+ "','" + taskInstanceModel.getId() + "','" + eaiUrl
									+ "');return false;\">");
							list.append("<div class='mui-media-body mui-ellipsis' style='margin-right:26px;color:blue;'>")
									.append(Html.escape(taskInstanceModel.getTitle()));
							list.append("<p class='mui-ellipsis'>"
									+ UtilDate.datetimeFormat(taskInstanceModel.getEndTime()) + "</p>");
							list.append("</div></a>");
							if (!readOnly) {
								list.append(
										"<span style='position:absolute;right:0px;top:16px;'><a style='display:block;width:32px;height:32px;padding:4px 8px;' href='#' onclick=\"removeTask(this,'"
												+ taskInstanceModel.getId()
												+ "');return false;\"><img style='' src='../commons/img/delete2_16.png'></a></span>");
							}
							list.append("</li>");
						} else {
							list.append(
									"<span class='awsui-supertext-items' style='margin:1px 3px 2px 2px;padding:0px 1px;'><span class='awsui-supertext-item'>");
							String title = "<a href='' style='color:#fff;' onclick=\"openTaskFile('"
									+ taskInstanceModel.getProcessInstId() + "','" + taskInstanceModel.getId() + "','"
									+ eaiUrl + "');return false;\">"
									+ Html.escape(taskInstanceModel.getTitle());
							list.append(title);
							list.append("&nbsp;");
							list.append(UtilDate.datetimeFormat(taskInstanceModel.getEndTime()));
							list.append("</a></span>");
							if (!readOnly) {
								list.append("<span class='forms-icon down close' onclick=\"removeTask(this,'"
										+ taskInstanceModel.getId() + "');return false;\"></span>");
							}
							list.append("</span>");
						}
					}
				}
			}
		}
		// 初始化 editor控件原始浏览页面，layer 及表单编辑窗时返回
		if (isInit) {
			return list.toString();
		}
		// Non-init callers receive both the rendered HTML and the task descriptors so the page can
		// refresh the field after a change.
		ResponseObject rsponse = ResponseObject.newOkResponse();
		rsponse.put("data", list.toString());
		rsponse.put("jsonArrayVal", array);
		return rsponse.toString();
	}

	/**
	 * 添加关联
	 *
	 * @param bindId
	 * @param taskId
	 * @param boId
	 * @param boItemName
	 * @return
	 */
	public String appendTask(String bindId, String taskId, String boId, String boItemName) {
		// Reads the current list; if it is empty, taskId is stored as given, which may already be
		// several space-separated ids. Otherwise each id not found in the stored string is
		// appended after a space, e.g. stored "a b" plus "b c" gives "a b c". It always answers
		// with an ok response.
		ResponseObject rsponse = ResponseObject.newOkResponse();
		BOModel boModel = BOCache.getInstance().getModel(boId);
		// Throws IllegalArgumentException for an item unknown to the BO; the name itself is
		// returned unchanged and used as the column.
		boItemName = this.getBOItemColumn(boModel, boItemName);

		String sql = "select " + boItemName + " from " + boModel.getName() + " where BINDID=?";
		String relatedId = this.getRelatedId(boModel, sql, bindId);
		if (relatedId == null) {
			relatedId = "";
		}
		if (relatedId.length() == 0) {
			relatedId = taskId;
		} else {

			String taskIds[] = taskId.split(" ");
			for (int i = 0; i < taskIds.length; i++) {
				if (relatedId.indexOf(taskIds[i]) < 0) {
					relatedId += " " + taskIds[i];
				}
			}

		}

		String updateSql = "update " + boModel.getName() + " set " + boItemName + "=? where BINDID=?";
		this.updateRelatedId(boModel, updateSql, relatedId, bindId);

		return rsponse.toString();
	}

	/**
	 * 移除关联
	 *
	 * @param bindId
	 * @param taskId
	 * @param boId
	 * @param boItemName
	 * @return
	 */
	public String removeTask(String bindId, String taskId, String boId, String boItemName) {
		// Deletes every occurrence of taskId's text from the stored string, then turns double
		// spaces into single ones and trims, e.g. "a b c" minus "b" becomes "a  c", then "a c".
		// getRelatedId never returns null, so indexOf is reached with a string.
		BOModel boModel = BOCache.getInstance().getModel(boId);
		boItemName = this.getBOItemColumn(boModel, boItemName);
		String sql = "select " + boItemName + " from " + boModel.getName() + " where BINDID=?";
		String relatedId = this.getRelatedId(boModel, sql, bindId);
		if (relatedId.indexOf(taskId) > -1) {
			relatedId = new UtilString(relatedId).replace(taskId, "");
			relatedId = new UtilString(relatedId).replace("  ", " ");
		}
		// The special id "all" clears the whole list; it is checked after the replacement so it
		// overrides any partial result.
		if ("all".equals(taskId)) {
			relatedId = "";
		}
		relatedId = relatedId.trim();
		String updateSql = "update " + boModel.getName() + " set " + boItemName + "=? where BINDID=?";
		this.updateRelatedId(boModel, updateSql, relatedId, bindId);
		return "";
	}

	/**
	 * Confirms that the item exists in the BO's cached model before its name is used as a column
	 * in SQL.
	 */
	private String getBOItemColumn(BOModel boModel, String boItemName) {
		BOItemModel boItemModel = BOCache.getInstance().getBOItemModelByBOName(boModel.getName(), boItemName);
		if (boItemModel == null) {
			throw new IllegalArgumentException("BO item not found in " + boModel.getName());
		}
		return boItemName;
	}

	/**
	 * Supplies both a DBSql and an RDSAPI variant of the same parameterised query to
	 * BOUtil.execute, which runs one of them for this model. A null result becomes "", so callers
	 * can use string methods directly.
	 */
	private String getRelatedId(BOModel boModel, String sql, String bindId) {
		final String finalSql = sql;
		String relatedId = BOUtil.execute(boModel, new ModelCallback<String>() {
			public String doInDBsql() throws SQLException {
				return DBSql.getString(finalSql, new Object[] { bindId });
			}

			public String doInRDSAPI(RDSAPI api) throws SQLException {
				return api.getString(finalSql, new Object[] { bindId });
			}

		});
		if (relatedId == null) {
			relatedId = "";
		}
		return relatedId;
	}

	/**
	 * Parameters bind in the order relatedId then bindId, matching "set column=? where BINDID=?";
	 * the return value is the row count reported by whichever path BOUtil.execute runs.
	 */
	private int updateRelatedId(BOModel boModel, String sql, String relatedId, String bindId) {
		int count = 0;

		final String updateSql = sql;
		count = BOUtil.execute(boModel, new ModelCallback<Integer>() {
			public Integer doInDBsql() throws SQLException {
				return DBSql.update(updateSql, new Object[] { relatedId, bindId });
			}

			public Integer doInRDSAPI(RDSAPI api) throws SQLException {
				return api.update(updateSql, new Object[] { relatedId, bindId });
			}

		});

		return count;
	}

	/**
	 * 加载选择框页面
	 *
	 * @param versionId
	 * @param ccTask
	 * @param boId
	 * @param processInstanceId
	 * @param boItemName
	 * @param condition
	 * @param pager
	 * @return
	 */
	public String getMainWeb(String versionId, boolean ccTask, String boId, String processInstanceId, String boItemName,
			String condition, int pager) {
		// A condition starting with "^^^" or "~~~" marks a search from the open dialog, so only
		// the refreshed table rows and count are returned through getPage.
		if (condition.startsWith("^^^") || condition.startsWith("~~~")) {
			// 执行查询
			return this.getPage(condition, pager, versionId, ccTask);
		}
		int cnt = (pager - 1) * PAGE_SIZE;
		StringBuilder table = new StringBuilder();
		StringBuilder processGroup = new StringBuilder();
		processGroup.append("<select style='width:95%' name='group' id='group' class='awsui-select'>");
		processGroup.append("<option value=''>请选择...</option>");
		// The first load builds both the task rows for the requested page and a select of process
		// definitions with group name and definition name as labels.
		List<ProcessDefinition> groups = this.getProcessDefinitions();
		Map<String, Object> map = this.getHistoryTaskMap(condition, pager, versionId, ccTask);
		List<HistoryTaskInstance> list = (List<HistoryTaskInstance>) map.get("list");
		for (HistoryTaskInstance historyTaskInstance : list) {
			this.getTr(table, historyTaskInstance);
		}
		for (ProcessDefinition pd : groups) {
			// 下拉清单
			processGroup.append("<option value='").append(pd.getId() + "'>")
					.append(pd.getProcessGroupName() + "/" + pd.getName()).append("</option>");
		}
		// With an empty boId the caller wants data only: rows and total count as JSON, without the
		// select or the page template.
		if ("".equals(boId)) {
			ResponseObject object = ResponseObject.newOkResponse();
			object.put("html", table.toString());
			object.put("num", map.get("num"));
			return object.toString();
		}
		// 下拉清单
		processGroup.append("</select>");
		HashMap<String, Object> hashTags = new HashMap<String, Object>();
		hashTags.put("boId", boId);
		BOModel boModel = BOCache.getInstance().getModel(boId);
		hashTags.put("boName", boModel.getName());
		hashTags.put("processInstanceId", processInstanceId);
		hashTags.put("versionId", versionId);
		hashTags.put("ccTask", ccTask);
		hashTags.put("boItemName", boItemName);
		hashTags.put("list", table.toString());
		hashTags.put("num", map.get("num"));
		hashTags.put("sid", this.getContext().getSessionId());
		hashTags.put("processGroup", processGroup.toString());
		String html = HtmlPageTemplate.merge("_bpm.platform",
				"console.m.ui.run.process.relatedprocesstask.main.htm", hashTags);
		return html;
	}

	/**
	 * 获取流程定义列表（按名称排序）
	 *
	 * @return
	 */
	private List<ProcessDefinition> getProcessDefinitions() {
		// Keeps definitions whose engine type is not 1 and whose id equals their version id, then
		// sorts them by name with a Chinese-locale collator.
		List<ProcessDefinition> groups = new ArrayList<ProcessDefinition>();
		Map<String, Map<String, ProcessDefinition>> cachedDefinitions = ProcessDefCache.getInstance().getList();
		for (Map<String, ProcessDefinition> value : cachedDefinitions.values()) {
			for (ProcessDefinition processDefinition : value.values()) {
				if (processDefinition.getEngineType() == 1
						|| !processDefinition.getId()
								.equals(processDefinition
										.getVersionId())) {
					continue;
				}
				groups.add(processDefinition);
			}
		}
		Collections.sort(groups, new Comparator<ProcessDefinition>() {
			@Override
			public int compare(ProcessDefinition o1, ProcessDefinition o2) {
				Collator myCollator = Collator.getInstance(Locale.CHINA);
				return myCollator.compare(o1.getName(), o2.getName());
			}
		});
		return groups;
	}

	/**
	 * 获取当前流程已办的
	 *
	 * @param versionId
	 * @return
	 */
	public JSONArray getProcessIds(String versionId) {
		// 查看当前流程配置的所有子流程的办理记录
		HistoryTaskQueryAPI query = SDK.getHistoryTaskQueryAPI().completedTask().target(this.getContext().getUID());
		// A versionId containing a comma after its first character becomes an IN list, e.g.
		// "v1,v2" gives [v1, v2]; anything else non-empty is an equality filter.
		if (UtilString.isNotEmpty(versionId)) {
			if (versionId.indexOf(",") > 0) {
				query.addQuery("PROCESSDEFVERID IN", Arrays.asList(versionId.split(",")));
			} else {
				query.addQuery("PROCESSDEFVERID =", versionId);
			}
		}
		List<HistoryTaskInstance> result = new ArrayList<HistoryTaskInstance>();
		// EAI activities are excluded; rows come ordered by process group ascending, then begin
		// time descending.
		List<HistoryTaskInstance> historyTaskInstances = query.addQuery("ACTIVITYTYPE <>", "EAI").orderBy("PROCESSGROUPID")
				.asc().orderByBeginTime().desc().list();
		for (int i = 0; i < historyTaskInstances.size(); i++) {
			HistoryTaskInstance historyTaskInstance = historyTaskInstances.get(i);
			String processId = historyTaskInstance.getProcessDefId();
			ProcessDefinition definition = ProcessDefCache.getInstance()
					.getModel(processId);
			if (definition != null) {
				result.add(historyTaskInstance);
			}

		}
		// Keyed by definition name, so each name appears once: a later task with the same name
		// overwrites the id but keeps the first position. Tasks whose definition is not cached are
		// dropped, and each resulting item has the definition id as "key" and the name as "value".
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i < result.size(); i++) {
			HistoryTaskInstance historyTaskInstance = result.get(i);
			String processId = historyTaskInstance.getProcessDefId();
			ProcessDefinition definition = ProcessDefCache.getInstance()
					.getModel(processId);
			if (definition != null) {
				map.put(definition.getName(), processId);
			}

		}
		JSONArray groups = new JSONArray();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			JSONObject group = new JSONObject();
			group.put("key", entry.getValue());
			group.put("value", entry.getKey());
			groups.add(group);
		}
		return groups;
	}

	/**
	 * 异步加载列表数据
	 *
	 * @param versionId
	 * @param ccTask
	 * @param boId
	 * @param processInstanceId
	 * @param boItemName
	 * @param condition
	 *            查询条件（标题或子流程ID）
	 * @param start
	 *            查询开始数
	 * @param pageSize
	 *            每页大小
	 * @return
	 */
	public String getTaskData(String versionId, boolean ccTask, String boId, String processInstanceId, String boItemName,
			String condition, int start, int pageSize) {
		// Like getMainWeb but paged by explicit start and pageSize, returning JSON only. Tasks
		// whose definition is not cached are skipped; the "processId" field carries the task
		// instance id. "groups" lists all definitions from getProcessDefinitions, not just those
		// found in the results.
		ResponseObject object = ResponseObject.newOkResponse();
		Map<String, Object> historyTaskMap = this.getHistoryTaskMap(condition, start, pageSize, versionId, ccTask);
		List<HistoryTaskInstance> list = (List<HistoryTaskInstance>) historyTaskMap.get("list");
		Map<String, String> map = new LinkedHashMap<String, String>();
		JSONArray data = new JSONArray();
		int i = -1;
		for (HistoryTaskInstance historyTaskInstance : list) {
			i++;
			String processId = historyTaskInstance.getProcessDefId();
			ProcessDefinition processDef = ProcessDefCache.getInstance().getModel(processId);
			if (processDef == null) {
				continue;
			}
			map.put(processDef.getName(), processId);
			JSONObject task = new JSONObject();
			task.put("processId", historyTaskInstance.getId());
			task.put("processName",ProcessDefCache.getInstance().getModel(historyTaskInstance.getProcessDefId()).getName());
			task.put("title", historyTaskInstance.getTitle());
			task.put("time", UtilDate.datetimeFormat(historyTaskInstance.getEndTime()));
			data.add(task);
		}
		List<ProcessDefinition> processDefinitions = this.getProcessDefinitions();
		JSONArray groups = new JSONArray();
		for (ProcessDefinition processDefinition : processDefinitions) {
			JSONObject group = new JSONObject();
			group.put("key", processDefinition.getId());
			group.put("value", processDefinition.getName());
			groups.add(group);
		}

		object.put("tasks", data);
		object.put("groups", groups);
		return object.toString();
	}

	private Map<String, Object> getHistoryTaskMap(String condition, int pager, String versionId, boolean ccTask) {
		// Converts a 1-based page number into a 1-based start row, e.g. pager 2 gives 10 * 1 + 1 =
		// 11.
		int start = PAGE_SIZE * (pager - 1) + 1;
		return this.getHistoryTaskMap(condition, start ,PAGE_SIZE,versionId,ccTask);
	}

	private Map<String, Object> getHistoryTaskMap(String condition, int start ,int limit, String versionId, boolean ccTask) {
		// Restricts to completed tasks targeted at the current user, optionally to the given
		// process versions, using the same comma rule as getProcessIds.
		HistoryTaskQueryAPI query = SDK.getHistoryTaskQueryAPI().completedTask().target(this.getContext().getUID());
		if (versionId != null && !versionId.isEmpty()) {
			if (versionId.indexOf(",") > 0) {
				query.addQuery("PROCESSDEFVERID IN", Arrays.asList(versionId.split(",")));
			} else {
				query.addQuery("PROCESSDEFVERID =", versionId);
			}
		}
		// The whole expression is passed with a null value; only user tasks and EAI tasks are
		// listed.
		query.addQuery("(ACTIVITYTYPE='userTask' OR ACTIVITYTYPE='EAI')", null);
		// Task states 1, 4 and 11 are always included; state 2 is added only when ccTask is true.
		String state = "(TASKSTATE =1 OR TASKSTATE =4 OR TASKSTATE =11";
		if (ccTask) {
			state += " OR TASKSTATE=2";
		}
		state += ")";
		query.addQuery(state, null);

		// The condition is an optional "^^^" prefix, then a title fragment, "~~~", and a process
		// definition id. For example, "^^^abc~~~pd1" filters titles containing "abc" and
		// PROCESSDEFID pd1, while "~~~pd1" has an empty title part and filters only by definition.
		// String.split drops trailing empty parts, so "abc~~~" yields one part.
		if (condition.startsWith("^^^")) {
			condition = condition.substring(3);
		}
		String[] conditions = condition.split("~~~");
		// 标题
		if (conditions[0].length() > 0) {
			query.addQuery("TASKTITLE LIKE ", "%" + conditions[0] + "%");
		}
		if (conditions.length == 2) {
			// 子流程ID
			if (conditions[1].length() > 0) {
				query.addQuery("PROCESSDEFID =", conditions[1]);
			}
		}

		Map<String, Object> map = new HashMap<>();
		// The count is taken before paging, so "num" is the total number of matches, which the
		// dialog uses for its pager.
		map.put("num", query.count());

		// Newest end time first, then the page window from start for limit rows.
		List<HistoryTaskInstance> historyTaskInstances  = query.orderByEndTime().desc()
				.listPage(start, limit);
		map.put("list",historyTaskInstances);
		return map;
	}

	/**
	 * 查询并返回表格分页内容
	 *
	 * @param condition
	 * @param pager
	 * @param versionId
	 * @param ccTask
	 * @return
	 */
	public String getPage(String condition, int pager, String versionId, boolean ccTask) {
		// Returns the rows for one page of search results plus the total match count, using the
		// same query rules as the first load.
		ResponseObject object = ResponseObject.newOkResponse();
		StringBuilder table = new StringBuilder();
		int cnt = (pager - 1) * PAGE_SIZE;
		Map<String, Object> map = this.getHistoryTaskMap(condition, pager, versionId, ccTask);
		int total = map.size() >= pager * PAGE_SIZE ? pager * PAGE_SIZE : map.size();
		int searchTotal = 0;
		if (condition.startsWith("^^^")) {
			condition = condition.substring(3);
		}
		String[] conditions = condition.split("~~~");
		int i = -1;
		List<HistoryTaskInstance> list = (List<HistoryTaskInstance>) map.get("list");
		for (HistoryTaskInstance historyTaskInstance : list) {
			this.getTr(table, historyTaskInstance);
		}
		object.put("html", table.toString());
		object.put("num", map.get("num"));
		return object.toString();
	}

	/**
	 * 获取表格行内容
	 *
	 * @param table
	 * @param historyTaskInstance
	 * @return
	 */
	private String getTr(StringBuilder table, HistoryTaskInstance historyTaskInstance) {
		String processName = "";
		if (historyTaskInstance.isEAITask()) {
			EAITaskInstance eaiTaskInstance = historyTaskInstance.toEAITask();
			JSONObject actionParameter = JSONObject.parseObject(eaiTaskInstance.getActionParameter());
			processName = actionParameter.getString("processGroupName");
		} else {
			ProcessDefinition model = ProcessDefCache.getInstance()
					.getModel(historyTaskInstance.getProcessDefId());
			if (model != null) {
				processName = model.getName();
			}
		}
		table.append("<tr>");
		table.append("<td style='width:20px;'>")
				.append("<input type='checkbox' class='awsui-checkbox' name='checkbox' bindId='"
						+ historyTaskInstance.getProcessInstId() + "' value='" + historyTaskInstance.getId() + "'>")
				.append("</td>");
		table.append("<td style='width:150px'><div class='title' style='width:150px;overflow-x:hidden;'>")
				.append(processName).append("</div></td>");
		table.append(
				"<td style='max-width:100%;'><div class='title' style='min-widths:240px;overflow-x:hidden;' title=\""
						+ Html.escape(historyTaskInstance.getTitle()) + "\">")
				.append(Html.escape(historyTaskInstance.getTitle())).append("</div></td>");
		table.append("<td style='width:160px'><div class='title' >")
				.append(UtilDate.datetimeFormat(historyTaskInstance.getEndTime())).append("</div></td>");
		table.append("</tr>");
		return table.toString();
	}
}
