/*
 * Maps named request commands to handlers that build a helper from the caller's UserContext and
 * return its String result unchanged. Expression editor commands go to the expression editor web
 * helpers, job schedule commands to ScheduleDesignWeb, licence commands to ModelRepositoryWeb, and
 * user lookups to ORGAPI or UserQuery. The controller has no fields, so nothing is kept between
 * calls and no call order is needed. Two handlers build JSON arrays themselves from user search
 * results, and one checks a Quartz cron string directly.
 */
package com.evvalio.bpms.server.webcommand;

import com.evvalio.bpms.commons.at.web.ExpressionEditorLeftWeb;
import com.evvalio.bpms.commons.at.web.ExpressionEditorMainWeb;
import com.evvalio.bpms.commons.at.web.ExpressionEditorTopWeb;
import com.evvalio.bpms.commons.at.web.ExpressionEditorWeb;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.repository.ModelRepositoryWeb;
import com.evvalio.bpms.schedule.cache.AWSScheduleCache;
import com.evvalio.bpms.schedule.model.AWSScheduleModel;
import com.evvalio.bpms.schedule.web.ScheduleDesignWeb;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.server.bind.annotation.Param;
import com.evvalio.bpms.ui.helper.UserQuery;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.ORGAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.util.List;

import org.quartz.CronExpression;

@Controller
public class ToolsController {

	@Mapping("CONSOLE_M_AT_EDITOR_OPEN")
	public String getMainExpressionWeb(UserContext me, String target_value, String text_value) {
		ExpressionEditorMainWeb web = new ExpressionEditorMainWeb(me);
		return web.getMainWeb(target_value, text_value);

	}
	@Mapping("CONSOLE_M_AT_LEFT_TREE_OPEN")
	public String getLeftExpressionTree(UserContext me) {
		ExpressionEditorLeftWeb web = new ExpressionEditorLeftWeb(me);
		return web.getWeb();

	}
	@Mapping("CONSOLE_M_AT_TOP_OPEN")
	public String getTopExpressionWeb(UserContext me) {
		ExpressionEditorTopWeb web = new ExpressionEditorTopWeb(me);
		return web.getWeb();
	}
	@Mapping("CONSOLE_M_AT_RIGHT_EDITOR_OPEN")
	public String getRightExpressionWeb(UserContext me,
			RequestParams params) {
		ExpressionEditorWeb web = new ExpressionEditorWeb(me);
		String target = params.get("target");
		String target_value = params.get("target_value");
		return web.getWeb(target, target_value);

	}

	@Mapping("CLIENT_M_AT_EDITOR_UI")
	public String getExpressionUI(UserContext me) {
		ExpressionEditorWeb web = new ExpressionEditorWeb(me);
		return web.getUI();
	}

	@Mapping("CONSOLE_M_AT_EDITOR_TABLES")
	public String getBoTables(UserContext me, @Param(defaultValue = "_bpm.platform") String appId) {
		ExpressionEditorWeb web = new ExpressionEditorWeb(me);
		return web.getBOJson(appId);
	}

	@Mapping("CONSOLE_M_AT_EDITOR_FIELDS")
	public String getBoFields(UserContext me, String boName) {
		ExpressionEditorWeb web = new ExpressionEditorWeb(me);
		return web.getBOFieldsByBoName(boName);
	}

	@Mapping("CLIENT_M_AT_EDITOR_EXPS")
	public String getExpJson(UserContext me) {
		ExpressionEditorWeb web = new ExpressionEditorWeb(me);
		return web.getExpJson();
	}

	@Mapping("CLIENT_LIEVE_SEARCH_ALL_USER")
	public String liveSearchOfAllUser(UserContext me, String term) {
		JSONArray userArray = new JSONArray();
		ORGAPI orgApi = SDK.getORGAPI();
		// At most 10 matches are requested; each becomes an object whose id and value both hold
		// the UID and whose label holds the user name.
		List<UserModel> users = orgApi.liveSearchUser(me.getUID(), term, 10);
		for (UserModel user : users) {
			JSONObject json = new JSONObject();
			json.put("id", user.getUID());
			json.put("label", user.getUserName());
			json.put("value", user.getUID());
			userArray.add(json);
		}
		return userArray.toString();
	}
	
	@Mapping("CLIENT_LIEVE_SEARCH_AT_SOMEONE")
	public String liveSearchOfAtSomeone(UserContext me, String term, int limit) {
		// A limit of 0 is replaced by 9; any other value, including a negative one, is passed on
		// as given.
		if (limit==0) {
			limit=9;
		}
		JSONArray userArray = new JSONArray();
		ORGAPI orgApi = SDK.getORGAPI();
		List<UserModel> users = orgApi.liveSearchUser(me.getUID(), term, limit);
		for (UserModel user : users) {
			JSONObject json = new JSONObject();
			json.put("id", user.getUniqueId());
			json.put("uid", user.getUID());
			// When the alias equals the UID, the UID is appended in angle brackets, so alias
			// "jdoe" with UID "jdoe" gives "jdoe<jdoe>"; otherwise only the alias is shown. Here
			// id is the unique id, not the UID.
			if (user.getUserNameAlias().equals(user.getUID())) {
				json.put("userName", user.getUserNameAlias()+"<"+user.getUID()+">");
			} else {
				json.put("userName", user.getUserNameAlias());
			}
			userArray.add(json);
		}
		return userArray.toString();
	}
	@Mapping("CONSOLE_I_JOB_SCHEDULE_LIST")
	public String getSysSCheduleList(UserContext me,
			@Param(defaultValue = "") String optType, String appId) {
		ScheduleDesignWeb web = new ScheduleDesignWeb(me);
		return web.getList(optType, appId);
	}

	@Mapping("CONSOLE_I_JOB_SCHEDULE_APPLIST")
	public String getSysSCheduleAppList(UserContext me, String appName) {
		ScheduleDesignWeb web = new ScheduleDesignWeb(me);
		return web.getAppList(appName);
	}

	@Mapping("CONSOLE_I_JOB_SCHEDULE_CHECKSYS")
	public String getCheckSys(UserContext me, String id) {
		ScheduleDesignWeb web = new ScheduleDesignWeb(me);
		return web.checkSys(id);
	}

	@Mapping("CONSOLE_I_JOB_SCHEDULE_JSON")
	public String getSchedulesAsJson(UserContext me, String curPage,
			String rPP, String jobType, String jobName, String appId) {
		ScheduleDesignWeb web = new ScheduleDesignWeb(me);
		// curPage and rPP must be decimal integer strings, so "2" and "20" become 2 and 20, while
		// a null, empty or non-numeric value makes Integer.parseInt throw NumberFormatException.
		// appId is passed ahead of jobType and jobName, which differs from this method's parameter
		// order.
		return web.getSchedulesAsJson(Integer.parseInt(curPage),
				Integer.parseInt(rPP), appId, jobType, jobName);
	}

	@Mapping("CONSOLE_I_JOB_SCHEDULE_LOGJSON")
	public String getScheduleLogsAsJson(UserContext me, String schedules) {
		ScheduleDesignWeb web = new ScheduleDesignWeb(me);
		return web.getScheduleLogsAsJson(schedules);
	}

	@Mapping("CONSOLE_I_JOB_SCHEDULE_REMOVE")
	public String AWS_Sys_Schedule_Remove(UserContext me, RequestParams params) {
		ScheduleDesignWeb web = new ScheduleDesignWeb(me);
		// The tasks parameter is passed to deleteSchedules as one unparsed string.
		String task = params.get("tasks");
		return web.deleteSchedules(task);
	}

	@Mapping("CONSOLE_I_JOB_SCHEDULE_SCHEDULE")
	public String schedule(UserContext me, RequestParams params) {
		ScheduleDesignWeb web = new ScheduleDesignWeb(me);
		// The tasks parameter serves as the schedule id here, as it does in the set system, pause
		// and interrupt commands.
		String scheduleId = params.get("tasks");
		String isSchedule = params.get("isSchedule");
		return web.schedule(scheduleId, isSchedule);
	}

	@Mapping("CONSOLE_I_JOB_SCHEDULE_CRON_CHECK")
	public String checkCronException(UserContext me, String cron)
			throws ParseException {
		// Building the CronExpression parses the string and throws ParseException when it is
		// malformed. A valid expression returns its toString text, and an invalid one sends the
		// exception on to the caller.
		return String.valueOf(new CronExpression(cron));
	}

	@Mapping("CONSOLE_I_JOB_SCHEDULE_SETSYSTEM")
	public String setScheduleSystem(UserContext me, RequestParams params) {
		ScheduleDesignWeb web = new ScheduleDesignWeb(me);
		String scheduleId = params.get("tasks");
		String beSystem = params.get("beSystem");
		return web.setSystem(scheduleId, beSystem);
	}

	@Mapping("CONSOLE_I_JOB_SCHEDULE_PAUSE")
	public String pauseSchedule(UserContext me, RequestParams params) {
		ScheduleDesignWeb web = new ScheduleDesignWeb(me);
		String scheduleId = params.get("tasks");
		String isPause = params.get("isPause");
		return web.pauseSchedule(scheduleId, isPause);
	}

	@Mapping("CONSOLE_I_JOB_SCHEDULE_INTERRUPT")
	public String interruptSchedule(UserContext me, RequestParams params) {
		ScheduleDesignWeb web = new ScheduleDesignWeb(me);
		String scheduleId = params.get("tasks");
		return web.interruptSchedule(scheduleId);
	}

	@Mapping("CONSOLE_I_JOB_SCHEDULE_OPEN")
	public String getSchedulePage(UserContext me, RequestParams params) {
		ScheduleDesignWeb web = new ScheduleDesignWeb(me);
		String planId = params.get("planId");
		String appId = params.get("appId");

		// Only an empty planId or "0" marks a new schedule. A null planId matches neither, so it
		// goes to the cache lookup.
		boolean isNew = "".equals(planId) || "0".equals(planId);
		AWSScheduleModel scheduleModel = null;

		if (isNew) {
			// A new model gets an empty id, the requested jobType as its group and the given app
			// id, so the page is built from a model that is not in the cache.
			scheduleModel = new AWSScheduleModel();
			scheduleModel.setId("");
			String jobType = params.get("jobType");
			scheduleModel.setGroup(jobType);
			scheduleModel.setAppId(appId);
		} else {
			// Whatever the cache returns for this id, including for an unknown one, is passed
			// straight to the page builder.
			scheduleModel = AWSScheduleCache.getInstance().getModel(planId);
		}
		return web.getSchedulePage(scheduleModel);
	}

	@Mapping("CONSOLE_I_JOB_SCHEDULE_APPLY")
	public String AWS_Sys_Schedule_Apply(UserContext me, RequestParams params) throws Exception {
		ScheduleDesignWeb web = new ScheduleDesignWeb(me);
		// The whole parameter set goes to applySchedule, and any exception it raises goes to the
		// caller.
		return web.applySchedule(params);
	}

	@Mapping("CONSOLE_COMMON_CLASS_CHECK")
	public String checkClass(UserContext me, String input, String appId,
			String type) {
		ScheduleDesignWeb web = new ScheduleDesignWeb(me);
		// A missing type only checks that the class exists; a missing name is a class that does not.
		return web.checkClass(input == null ? "" : input.trim(), appId, type == null ? "" : type);
	}

	@Mapping("CONSOLE_I_JOB_SCHEDULE_VIWELOG")
	public String openScheduleViewLog(UserContext me, RequestParams params) {
		ScheduleDesignWeb web = new ScheduleDesignWeb(me);
		// planId is passed on as the ids whose logs are listed.
		String ids = params.get("planId");
		return web.getLogList(ids);
	}
	
	@Mapping("CONSOLE_COMMON_AJAX_CHECK_USER_QUERY")
	public String checkUser(UserContext me, RequestParams params) {
		String checkData = params.get("checkData");
		// This check calls a static method and does not use the caller's context.
		return UserQuery.checkUser(checkData);
	}
	
	@Mapping("CLIENT_COMMON_LIVESEARCH_DATA_JSON")
	public String LiveSearch_QueryData(UserContext me, RequestParams params) {
		String query = params.get("query");
		String param1 = params.get("param1");
		String param2 = params.get("param2");
		String param3 = params.get("param3");
		String opt = params.get("opt");
		// query and opt configure the UserQuery, and param1 to param3 are supplied only when the
		// result is rendered.
		UserQuery uq = new UserQuery(me,query,opt);
		return uq.getWeb(param1,param2,param3);
	}
	
	@Mapping("CONSOLE_COMMON_AT_JSON")
	public String getATCommandToJSON(UserContext me,RequestParams params) {
		ExpressionEditorLeftWeb web = new ExpressionEditorLeftWeb(me);
		// Without a filter the whole tree of groups is listed, as for "@".
		String filter = params.get("filter", "@");
		return web.getATCommandToJSON(filter);
	}
	
	@Mapping("CONSOLE_COMMON_AT_JSON_FIELD")
	public String getFieldsOfTable(UserContext me,RequestParams params) {
		ExpressionEditorLeftWeb web = new ExpressionEditorLeftWeb(me);
		String metaDataId = params.get("metaDataId");
		return web.getFieldsOfTable(metaDataId);
	}	
	
	@Mapping("CONSOLE_M_LICENSE_BATCH")
	public String batchLicense(UserContext me,String type,String modelId,String target,String appId) {
		ModelRepositoryWeb web = new ModelRepositoryWeb(me);
		// Unlike transfer below, the caller's UID is not passed on here.
		return web.batchLicense(type,modelId, target, appId);
	}
	
	@Mapping("CONSOLE_M_LICENSE_TRANSFER")
	public String transfer(UserContext me,String type, String modelId, String target, String appId) {
		ModelRepositoryWeb web = new ModelRepositoryWeb(me);
		// The caller's UID is passed ahead of the other arguments.
		return web.transfer(me.getUID(),type,modelId, target, appId);
	}	
	
}
