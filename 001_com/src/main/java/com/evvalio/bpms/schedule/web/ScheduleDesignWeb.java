/*
 * Backs the scheduled-job console: it lists jobs from AWSScheduleCache as paged JSON with HTML
 * action links, shows each job's logs, and handles start, stop, pause, resume, interrupt, lock,
 * delete, save and apply requests. Access rests on getAuthAppIds, the set of apps the current user
 * may develop or manage, and on AMCAPIManager.isXModelAccess for locking and deleting. The
 * engine's Quartz trigger state drives both the status label and which action links a row gets.
 * Writes go through saveModel, which persists via the DAO; applySchedule then drops any existing
 * engine job and schedules the saved model again unless it is disabled.
 */
package com.evvalio.bpms.schedule.web;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.managed.ManagedControl;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bpmn.engine.JobAPIManager;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.amc.util.AMCUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.log.auditing.constant.AuditConst;
import com.evvalio.bpms.commons.log.auditing.model.LogModel;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.schedule.AWSScheduleEngine;
import com.evvalio.bpms.schedule.ITrigger;
import com.evvalio.bpms.schedule.cache.AWSScheduleCache;
import com.evvalio.bpms.schedule.dao.AWSScheduleDaoFactory;
import com.evvalio.bpms.schedule.model.AWSScheduleModel;
import com.evvalio.bpms.schedule.util.JobGroup;
import com.evvalio.bpms.schedule.util.JobGroupFactory;
import com.evvalio.bpms.cc.util.Pager;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.quartz.Job;
import org.quartz.Trigger;
import org.quartz.Trigger.TriggerState;

/**
 * Each instance serves the UserContext given to its constructor; the uid and session id read
 * through getContext() feed every permission check and template merge below.
 */
public class ScheduleDesignWeb extends ActionWeb
{
  public ScheduleDesignWeb(UserContext me)
  {
    super(me);
  }

  /**
   * Maps a job type to an icon-font entity for the list row. A null type or any unlisted type
   * yields an empty string, and DEFAULT and NativeCall share one glyph.
   */
  private static String getJOBIoc(String group) {
    if (group == null) {
      return "";
    }
    String ioc = "";
    if (group.equals("DEFAULT"))
      ioc = "&#58978;";
    else if (group.equals("http"))
      ioc = "&#xe9e7;";
    else if (group.equals("NativeCall"))
      ioc = "&#58978;";
    else if (group.equals("SQL"))
      ioc = "&#58898;";
    else if (group.equals("webservice")) {
      ioc = "&#58899;";
    }

    return ioc;
  }

  @SuppressWarnings("incomplete-switch")
private static String getFrequency(AWSScheduleModel scheduleModel) {
    // The trigger rule is a colon-separated string: field 0 picks the plan kind and later fields
    // are read by position. A rule with fewer fields than its kind reads throws
    // ArrayIndexOutOfBoundsException, and a non-numeric kind throws NumberFormatException.
    String[] r = scheduleModel.getTriggerRule().split(":");
    StringBuilder sb = new StringBuilder();
    // Only kinds 0 to 7 produce text; any other kind falls through the switch and returns an empty
    // string. For example, rule 0:8:30 gives a daily-plan label ending in (8:30).
    switch (Integer.parseInt(r[0])) {
    case 0:
      sb.append("天计划(" + r[1] + ":" + r[2] + ")");
      break;
    case 1:
      // Day numbers run from 1 for Sunday to 7 for Saturday. For example, rule 1:2,4:9:00 splits
      // r[1] into 2 and 4, giving Monday and Wednesday, with 9 and 00 as the time.
      Map<Integer, String> m = new HashMap<Integer, String>();
      m.put(1, "日");
      m.put(2, "一");
      m.put(3, "二");
      m.put(4, "三");
      m.put(5, "四");
      m.put(6, "五");
      m.put(7, "六");
      String[] ss = r[1].split(",");
      List<String> weekdayNames = new ArrayList();
      for (String str : ss) {
        int w = Integer.parseInt(str);
        weekdayNames.add(m.get(Integer.valueOf(w)));
      }
      sb.append("周计划(周" + UtilString.join(weekdayNames, ",") + "，" + r[2] + 
        ":" + r[3] + ")");
      break;
    case 2:
      sb.append("月计划(" + r[1] + "号 " + r[2] + ":" + r[3] + ")");
      break;
    case 3:
      sb.append("季计划(第" + r[1] + "月第" + r[2] + "天 " + r[3] + ":" + r[4] + 
        ")");
      break;
    case 4:
      sb.append("年计划(第" + r[1] + "月第" + r[2] + "天 " + r[3] + ":" + r[4] + 
        ")");
      break;
    case 5:
      sb.append("CRON(" + r[1] + ")");
      break;
    // Kind 6 is a simple repeat: r[1] is the interval in seconds and r[2] the repeat count. A
    // count of 0 means run once and -1 means unlimited, so 6:30:5 reads repeat 5 times, 30 seconds
    // apart.
    case 6:
      if (r[2].equals("0")) {
        sb.append("执行一次");
      } else {
        String repetitions = r[2].equals("-1") ? "无限" : "重复" + r[2];
        sb.append(repetitions + "次，间隔" + r[1] + "秒");
      }
      break;
    case 7:
      sb.append("触发器(" + r[1] + ")");
    }

    return sb.toString();
  }

  /**
   * Looks up the Quartz trigger state for the job id and group and turns it into a short label. A
   * null or unlisted state shows as "-".
   */
  public static String getTriggerStatus(String jobId, String group) {
    TriggerState s = AWSScheduleEngine.getInstance().getTriggerState(jobId, group);
    String str = "-";
    if (s == TriggerState.BLOCKED)
      str = "阻塞";
    else if (s == TriggerState.COMPLETE)
      str = "结束";
    else if (s == TriggerState.ERROR)
      str = "错误";
    else if (s == TriggerState.NONE)
      str = "无调度";
    else if (s == TriggerState.NORMAL)
      str = "运行";
    else if (s == TriggerState.PAUSED) {
      str = "暂停";
    }

    return str;
  }

  /**
   * Only exec entries below error level get reformatted; any other op, or a failed exec, returns
   * the raw op info. JSON info is rendered in a fixed order (firetime, endtime, runtime, nextfire,
   * result), with epoch-millisecond times formatted through df.
   */
  public static String getInfo(LogModel logModel, SimpleDateFormat df) {
    if ((logModel.getOp().equals("exec")) && (logModel.getOpLevel() != LogModel.LEVEL_ERR)) {
      String infoStr = logModel.getOpInfo();
      if (UtilJson.mayBeJSON(infoStr)) {
        JSONObject info = JSONObject.parseObject(infoStr);
        StringBuilder sb = new StringBuilder();
        if (info.containsKey("firetime")) {
          // The length check puts a full-width comma only between parts, so the first field
          // present never gets a leading separator.
          if (sb.length() > 0) {
            sb.append("，");
          }
          sb.append("触发时间：" + df.format(new Date(info.getLongValue("firetime"))));
        }
        if (info.containsKey("endtime")) {
          if (sb.length() > 0) {
            sb.append("，");
          }
          sb.append("结束时间：" + df.format(new Date(info.getLongValue("endtime"))));
        }
        if (info.containsKey("runtime")) {
          if (sb.length() > 0) {
            sb.append("，");
          }
          sb.append("用时：" + UtilJson.optString(info, "runtime") + "毫秒");
        }
        if (info.containsKey("nextfire")) {
          if (sb.length() > 0) {
            sb.append("，");
          }
          sb.append("下次触发：" + df.format(new Date(info.getLongValue("nextfire"))));
        }
        if (info.containsKey("result")) {
          if (sb.length() > 0) {
            sb.append("，");
          }
          sb.append("用户数据：" + UtilJson.optString(info, "result"));
        }
        return sb.toString();
      }
      // Non-JSON info is read as comma-separated pieces, and only runtime and nextfire pieces are
      // kept. For runtime the text after the first colon is used, so runtime:15 gives 15 ms. For
      // nextfire it is the text after the first space, or the whole piece when there is no space.
      StringBuilder sb = new StringBuilder();
      for (String s : infoStr.split(",")) {
        if (s.contains("runtime")) 
          sb.append("用时：" + s.split(":")[1] + "毫秒" + ","); else if (s
          .contains("nextfire")) {
          sb.append("下次触发：" + s.substring(s.indexOf(" ") + 1) + ",");
        }
      }
      // drop the trailing separator, if anything was appended
      return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
    }
    return logModel.getOpInfo();
  }

  /**
   * Builds a new set on every call from the dev and management apps that AMCAPIManager reports as
   * visible to the context user. Listing, permission checks, saving and the app dropdown all
   * filter against it.
   */
  private Set<String> getAuthAppIds(String uid, boolean dev)
  {
    Set<String> set = new HashSet<String>();

    List<AppContext> list = AMCAPIManager.getVisibleInstalledDevAndManagementApps(getContext().getUID());
    for (AppContext app : list) {
      set.add(app.getId());
    }

    return set;
  }

  /**
   * true if the schedule belongs to an app that the current user develops or manages
   */
  public boolean chargeHasPermSchedule(AWSScheduleModel scheduleModel)
  {
    // A null model, as from an unknown id, is denied rather than dereferenced, so callers can
    // answer "no permission" before touching the model.
    return scheduleModel != null && getAuthAppIds(getContext().getUID(), false).contains(scheduleModel.getAppId());
  }

  /**
   * Gathers models per app, filters them, sorts them, slices the list with Pager, then renders
   * each row as JSON with embedded HTML fragments for the name and actions.
   */
  public String getSchedulesAsJson(int curPage, int pageSize, String appId, String jobType, String jobName)
  {
    ResponseObject response = ResponseObject.newOkResponse();

    Map<String, Map<String, AWSScheduleModel>> jobList = new HashMap<String, Map<String, AWSScheduleModel>>();
    // A non-empty appId narrows the source to that one app's map. Otherwise the whole cache, keyed
    // by app id and then job id, is scanned.
    if (!UtilString.isEmpty(appId)) {
      Map<String, AWSScheduleModel> list = AWSScheduleCache.getInstance().getListByApp(appId);
      jobList.put(appId, list);
    } else {
      jobList = AWSScheduleCache.getInstance().getList();
    }

    List<AWSScheduleModel> scheduleModels = new ArrayList<AWSScheduleModel>();
    Set<String> authAppIds = getAuthAppIds(getContext().getUID(), false);

    for (String jobAppId : jobList.keySet()) {
      Map<String, AWSScheduleModel> appJobList = jobList.get(jobAppId);
      for (String jobId : appJobList.keySet()) {
        AWSScheduleModel scheduleModel = appJobList.get(jobId);
        // A job is kept when jobType is empty or equals its group, when jobName is empty or occurs
        // in its name, id or class, and when its app is in the user's set. Name and class match
        // case-insensitively; id matching is case-sensitive.
        if (((UtilString.isEmpty(jobType)) || (jobType.equals(scheduleModel.getGroup()))) && ((UtilString.isEmpty(jobName)) || (scheduleModel.getName().toLowerCase().contains(jobName.toLowerCase())) || (scheduleModel.getId().contains(jobName)) || (scheduleModel.getClassz().toLowerCase().contains(jobName.toLowerCase()))) && (authAppIds.contains(jobAppId))) {
          scheduleModels.add(scheduleModel);
        }
      }
    }
    // Orders newest creation date first. On equal dates a locked (system) job comes before an
    // unlocked one, and null entries sort last.
    Collections.sort(scheduleModels, new Comparator<AWSScheduleModel>() {
      public int compare(AWSScheduleModel o1, AWSScheduleModel o2) {
        if ((o1 == null) && (o2 == null))
          return 0;
        if (o1 == null)
          return 1;
        if (o2 == null) {
          return -1;
        }
        int result = o2.getCreateDate().compareTo(o1.getCreateDate());
        if (result == 0) {
          return (o2.isSystem() ? 1 : 0) - (o1.isSystem() ? 1 : 0);
        }
        return result;
      }
    });
    Pager pager = new Pager(curPage, pageSize, scheduleModels.size());

    JSONArray jobJA = new JSONArray();

    // Pager's start is read as 1-based, so one is subtracted and the result clamped at 0, while
    // its end is used as an exclusive index. If Pager reports start 11 and end 20, rows at indexes
    // 10 to 19 are emitted.
    for (int i = pager.getStart_size() - 1 >= 0 ? pager.getStart_size() - 1 : 0; i < pager.getEnd_size(); i++) {
      AWSScheduleModel scheduleModel = scheduleModels.get(i);
      JSONObject jobJO = new JSONObject();
      jobJO.put("id", scheduleModel.getId());

      String groupName = "";
      JobGroup group = JobGroupFactory.getJobGroup(scheduleModel.getGroup());
      if (group != null)
        groupName = group.getGroupName();
      else {
        // An unknown group still yields a row, with an empty group name and no icon; the mismatch
        // only goes to standard error.
        System.err.println("定时器" + scheduleModel.getAppId() + "/" + scheduleModel.getId() + "的属性可能不正确，group=" + scheduleModel.getGroup());
      }

      jobJO.put("group", groupName);
      jobJO.put("name", Html.escape(scheduleModel.getName()));
      jobJO.put("status", getTriggerStatus(scheduleModel.getId(), scheduleModel.getGroup()));
      jobJO.put("ioc", getJOBIoc(group == null ? null : group.getJobType()));
      jobJO.put("isSystem", Boolean.valueOf(scheduleModel.isSystem()));

      jobJO.put("edit", getEdit(scheduleModel));

      jobJO.put("statusManager", getStatus(scheduleModel));
      jobJO.put("frequency", getFrequency(scheduleModel));
      // Falls back to the raw creator id when UserCache has no such user.
      UserModel u = UserCache.getModel(scheduleModel.getCreateUser());
      jobJO.put("createUser", u == null ? scheduleModel.getCreateUser() : u.getUserName());
      jobJO.put("createDate", UtilDate.dateFormat(scheduleModel.getCreateDate()));

      // Descriptions longer than 195 characters are cut to 195 plus an ellipsis before HTML
      // escaping, so the escaped text can be longer than that.
      jobJO.put("desc", Html.escape(scheduleModel.getDesc().length() > 195 ? scheduleModel.getDesc().substring(0, 195) + "..." : scheduleModel.getDesc()));

      jobJO.put("appId", scheduleModel.getAppId());

      String appName = "";
      AppContext appContext = AppsAPIManager.getInstance().getAppContext(scheduleModel.getAppId());
      if (appContext != null) {
        appName = appContext.getName();
      }
      jobJO.put("appName", appName);

      jobJA.add(jobJO);
    }
    JSONObject pagedData = new JSONObject();
    // totalRecords is the filtered count before paging, not the number of rows on this page.
    pagedData.put("totalRecords", Integer.valueOf(scheduleModels.size()));
    pagedData.put("data", jobJA);
    pagedData.put("pager", pager);

    response.setData(pagedData);

    return response.toString();
  }

  private TriggerState getTriggerState(AWSScheduleModel scheduleModel) {
    return AWSScheduleEngine.getInstance().getTriggerState(scheduleModel.getId(), scheduleModel.getGroup());
  }

  /**
   * Builds one row's action cell from state-dependent start or pause links, an interrupt link, a
   * log link, and lock and delete links, joined by two non-breaking spaces.
   */
  private String getStatus(AWSScheduleModel scheduleModel)
  {
    TriggerState s = getTriggerState(scheduleModel);

    boolean outOfDay = AWSScheduleEngine.isScheduleModelOutDay(scheduleModel);

    TriggerState itemState = s;
    if ((!isStartRunOnceModel(scheduleModel)) && (!outOfDay) && (AWSScheduleEngine.isValideScheduleModel(scheduleModel)) && 
      (s != TriggerState.NONE)) {
      itemState = TriggerState.COMPLETE;
    }

    List<String> actions = new ArrayList<String>();
    // A job past its end date gets no start or pause link at all. NONE offers start via
    // schedule(id,1), COMPLETE offers nothing, blocked, error and paused pass 1 to pause, and
    // normal passes 0.
    if (!outOfDay) {
      if (s == TriggerState.NONE) {
        actions.add(
          "<a href = '#' class='' onclick = 'schedule(\"" + 
          scheduleModel.getId() + "\"," + 1 + ");return false;'>" + 
          "<span title= '未调度，点击启动任务'>" + 
          "<i class='awsui-iconfont' style='font-size:16px;color:#c8a202;'>&#59204;</i>" + 
          "</span>" + 
          "</a>");
      }
      else if (s != TriggerState.COMPLETE)
      {
        if (s == TriggerState.BLOCKED) {
          actions.add("<a href = '#' class='' onclick = 'pause(\"" + 
            scheduleModel.getId() + "\"," + 1 + ");return false;'" + 
            " title= '阻塞状态'>" + 
            "<span>" + 
            "<i class='awsui-iconfont' style='font-size:16px;color:#8c8c8c;'>&#58905;</i>" + 
            "</span>" + 
            "</a>");
        } else if (s == TriggerState.ERROR) {
          actions.add("<a href = '#' class='' onclick = 'pause(\"" + 
            scheduleModel.getId() + "\"," + 1 + ");return false;'" + 
            " title= '出错状态'>" + 
            "<span>" + 
            "<i class='awsui-iconfont' style='font-size:16px;color:#f3a327;'>&#58941;</i>" + 
            "</span>" + 
            "</a>");
        } else {
          if (s == TriggerState.PAUSED) {
            actions.add(
              "<a href = '#' class='' onclick = 'pause(\"" + 
              scheduleModel.getId() + "\"," + 1 + ");return false;'>" + 
              "<span title= '暂停状态，点击运行'>" + 
              "<i class='awsui-iconfont' style='font-size:16px;color:#ffbd53;'>&#xe783;</i>" + 
              "</span>" + 
              "</a>");
          }

          if (s == TriggerState.NORMAL)
          {
            actions.add("<a href = '#'  class='' onclick = 'pause(\"" + 
              scheduleModel.getId() + "\"," + 0 + ");return false;'>" + 
              "<span title = '运行状态，点击暂停'>" + 
              "<i class='awsui-iconfont' style='font-size:16px;color:#48c521;'>&#xe768;</i>" + 
              "</span>" + 
              "</a>");
          }
        }
      }
    }

    // The interrupt link depends only on the job being enabled and the engine calling it
    // interruptable, not on the trigger state shown above.
    if ((!scheduleModel.isDisabled()) && (AWSScheduleEngine.getInstance().interruptable(scheduleModel))) {
      actions.add("<a href = '#' class='' style='color:#2c96ea' onclick = 'interrupt(\"" + scheduleModel.getId() + "\");return false;'>" + 
        "<img src = '../apps/_bpm.platform/img/model/admin.gif' awsui-qtip = '运行状态，点击执行中断'>" + 
        "</a>");
    }

    actions.add("<a href='#' onclick=openLogDialog(\"" + scheduleModel.getId() + "\")>" + 
      "<span title='查看日志'>" + 
      "<i class='awsui-iconfont' style='font-size:16px;color:#49c521;'>&#59183;</i>" + 
      "</span>" + 
      "</a>");

    // Without edit access the lock link is still written but hidden rather than left out; the
    // separator appears only for users with edit access.
    String visibilityStyle = "style='visibility: hidden;'";
    boolean isCanEdit = AMCAPIManager.isXModelAccess(scheduleModel, getContext().getUID());
    if (isCanEdit) {
      visibilityStyle = "";
      actions.add("<span class='separator'>｜</span>");
    }

    String tip = "title='未锁定'";
    if (scheduleModel.isSystem()) {
      tip = "title='锁定任务，不允许修改和删除'";
    }

    // The lock link toggles: a locked job passes 0 to setSystem and an unlocked one passes 1, with
    // a matching icon and tooltip.
    String iconfont = scheduleModel.isSystem() ? "&#xe7b3;" : "&#xe7bc;";
    actions.add(
      "<a " + 
      visibilityStyle + 
      " href = '#' onclick = 'setSystem(\"" + scheduleModel.getId() + "\",\"" + (
      scheduleModel.isSystem() ? "0" : "1") + "\");return false;'>" + 
      "<span " + tip + " >" + 
      "<i class='awsui-iconfont' style='font-size:16px;color:#49c521;'>" + iconfont + "</i>" + "</span></a>");

    // The delete link is hidden for locked jobs, and deleteSchedules also refuses them on the
    // server side.
    String evt = Html.toHtmlJSEvent("onclick", "btnRemoveHandle", new Object[] { scheduleModel.getName(), scheduleModel.getId(), Boolean.valueOf(scheduleModel.isSystem()) });
    actions.add(
      "<a href='#'  " + 
      (scheduleModel.isSystem() ? "style='visibility: hidden;'" : "") + 
      evt + 
      "><span title='删除' >" + 
      "<i class='awsui-iconfont' style='font-size:16px;color:#49c521;'>&#58918;</i>" + 
      "</span>" + 
      "</a>");

    return StringUtils.join(actions, "&nbsp;&nbsp;");
  }

  /**
   * Resolves the class name for the given app and adds a warning, not an error, when it is missing
   * or does not implement what the type needs. Any type other than job or trigger only checks that
   * the class exists. Exceptions other than ClassNotFoundException propagate.
   */
  public String checkClass(String input, String appId, String type) {
    ResponseObject ro = ResponseObject.newOkResponse();
    try {
      Class inputClass = ClassReflect.forName(input, appId);
      if (type.equals("job")) {
        if (!Job.class.isAssignableFrom(inputClass)) {
          ro.warn("输入不正确，类[" + input + "]需要是" + Job.class.getName() + 
            "的子类");
        }
      } else if ((type.equals("trigger")) && 
        (!ITrigger.class.isAssignableFrom(inputClass)))
        ro.warn("输入不正确，类：[" + input + "]需要是" + Trigger.class.getName() + 
          "的子类");
    }
    catch (ClassNotFoundException e) {
      ro.warn("输入不正确，类：[" + input + "]不存在");
    }
    return ro.toString();
  }

  /**
   * Renders the escaped job name as a link whose onclick calls addSchedule with the id, group,
   * disabled flag and name.
   */
  private String getEdit(AWSScheduleModel scheduleModel) {
    StringBuilder str = new StringBuilder();
    String evt = Html.toHtmlJSEvent("onclick", "addSchedule", new Object[] { scheduleModel.getId(), scheduleModel.getGroup(), Boolean.valueOf(scheduleModel.isDisabled()), scheduleModel.getName() });

    str.append("<a href = '#' style='font-size:24px;vertical-align: middle;' " + evt + " title='" + Html.escape(scheduleModel.getName()) + "'>" + Html.escape(scheduleModel.getName()) + "</a>");

    return str.toString();
  }

  /**
   * True only for kind-6 rules with a repeat count of 0: 6:10:0 is a run-once job, while 6:10:3 is
   * not.
   */
  private boolean isStartRunOnceModel(AWSScheduleModel scheduleModel) {
    String[] rule = scheduleModel.getTriggerRule().split(":");

    if (("6".equals(rule[0])) && (rule[2].equals("0"))) {
      return true;
    }
    return false;
  }

  /**
   * Fetches the job's logs from JobAPIManager, passing the bounds 0 and 120. Each becomes a row
   * with the localized op type, the full timestamp, the day of month, the level and the text from
   * getInfo. An unknown schedule id fails at sm.getId().
   */
  public String getScheduleLogsAsJson(String schedule)
  {
    ResponseObject response = ResponseObject.newOkResponse();

    AWSScheduleModel sm = AWSScheduleCache.getInstance().getModel(schedule);

    List<LogModel> logs = JobAPIManager.getInstance().getJobLogs(sm.getId(), sm.getGroup(), 0, 120);
    JSONArray ja = new JSONArray();
    Calendar c = new GregorianCalendar();
    // getInfo formats with this HH:mm:ss pattern, so info shows only times of day; rdate and day
    // carry the date. The formatter and calendar are local, so no other request shares them.
    SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
    for (LogModel logModel : logs) {
      JSONObject jo = new JSONObject();
      jo.put("type", AuditConst.getOpI18N(logModel.getOp()));
      jo.put("rdate", UtilDate.datetimeFormat(logModel.getOpTime()));
      c.setTime(logModel.getOpTime());
      jo.put("day", Integer.toString(c.get(Calendar.DAY_OF_MONTH)));
      jo.put("status", Integer.valueOf(logModel.getOpLevel()));

      jo.put("info", getInfo(logModel, df));

      ja.add(jo);
    }
    JSONObject result = new JSONObject();
    result.put("success:true", Boolean.valueOf(true));
    result.put("root", ja);
    response.setData(result);

    return response.toString();
  }

  /**
   * Checks permission first, so an unknown id answers "no permission". isSchedule 1 starts the job
   * unless it is disabled; any other value removes it from the engine.
   */
  public String schedule(String scheduleId, String isSchedule) {
    ResponseObject response = ResponseObject.newOkResponse();
    AWSScheduleModel m = AWSScheduleCache.getInstance().getModel(scheduleId);
    if (!chargeHasPermSchedule(m)) {
      response.err("没有权限");
      return response.toString();
    }
    if (isSchedule.equals("1"))
      try {
        if (m.isDisabled()) {
          response.msg("任务被停用，不能启动");
          return response.toString();
        }
        // The success text is set before scheduling; if schedule throws, the catch sets the
        // failure text, marks an error and returns early.
        response.msg("启动成功");
        AWSScheduleEngine.getInstance().schedule(m);
      } catch (Exception e) {
        e.printStackTrace();
        response.msg("任务：[" + m.getName() + "]启动失败" + "\\n" + 
          "原因：" + e.getMessage());
        response.err();
        return response.toString();
      }
    else {
      try {
        AWSScheduleEngine.getInstance().deleteJob(m);
        response.msg("停止成功");
      } catch (Exception e) {
        e.printStackTrace();
        response.msg("任务：[" + m.getName() + 
          "_" + m.getId() + "]" + "停止失败" + "\\n" + "原因：" + e.getMessage());

        response.err();
        return response.toString();
      }
    }
    return response.toString();
  }

  /**
   * Locks the job for "1" and unlocks it for anything else, after an edit-access check, and
   * persists it through the DAO. The response starts as an error and becomes ok only after the
   * store.
   */
  public String setSystem(String scheduleId, String beSystem) {
    ResponseObject response = ResponseObject.newErrResponse();
    AWSScheduleModel m = AWSScheduleCache.getInstance().getModel(scheduleId);

    boolean isCanEdit = AMCAPIManager.isXModelAccess(m, getContext().getUID());
    if (!isCanEdit) {
      response.err("没有权限");
    } else {
      m.setSystem("1".equals(beSystem));
      AWSScheduleDaoFactory.creatAWSSchedule().store(m);
      response.ok("设置成功");
    }
    return response.toString();
  }

  /**
   * isSchedule 1 resumes the trigger and any other value pauses it. Engine exceptions turn into an
   * error response instead of propagating.
   */
  public String pauseSchedule(String scheduleId, String isSchedule) {
    ResponseObject response = ResponseObject.newErrResponse();
    AWSScheduleModel m = AWSScheduleCache.getInstance().getModel(scheduleId);
    if (!chargeHasPermSchedule(m)) {
      response.err("没有权限");
      return response.toString();
    }
    try
    {
      if (isSchedule.equals("1"))
        AWSScheduleEngine.getInstance().resum(m);
      else
        AWSScheduleEngine.getInstance().pause(m);
      response.ok("操作成功");
    } catch (Exception e) {
      e.printStackTrace();
      response.err("操作失败[" + e.getMessage() + "]");
    }
    return response.toString();
  }

  /**
   * The response starts as an error and is switched to ok only when the engine reports a
   * successful interrupt. A false result gets a message that the instance may no longer exist; an
   * exception returns with its cause in the message.
   */
  public String interruptSchedule(String scheduleId)
  {
    ResponseObject response = ResponseObject.newErrResponse();
    AWSScheduleModel m = AWSScheduleCache.getInstance().getModel(scheduleId);
    if (!chargeHasPermSchedule(m)) {
      response.err("没有权限");
      return response.toString();
    }

    boolean sucess = false;
    try {
      sucess = AWSScheduleEngine.getInstance().interrupt(m);
    } catch (Exception e) {
      e.printStackTrace();
      response.msg("任务：[" + m.getName() + 
        "_" + m.getId() + "]" + "中断异常" + "\\n" + "原因：" + e.getMessage());
      return response.toString();
    }

    if (sucess) {
      response.ok();
      response.msg("成功运行中断");
    } else {
      response.msg("任务实例可能已经不存在");
    }

    return response.toString();
  }

  /**
   * Merges the job list page template with a group-index map, the session id, an app dropdown, and
   * optType and appId encoded for JavaScript.
   */
  public String getList(String optType, String appId)
  {
    Map macroLibraries = new HashMap();
    List l = JobGroupFactory.getSupportGroup();
    JSONObject jo = new JSONObject();
    // Each supported group's name maps to its position in getSupportGroup's list, so the third
    // group maps to 2.
    for (int j = 0; j < l.size(); j++) {
      jo.put(((JobGroup)l.get(j)).getGroupName(), Integer.valueOf(j));
    }
    macroLibraries.put("indexObj", jo.toString());
    macroLibraries.put("sid", getContext().getSessionId());

    Set authAppIds = getAuthAppIds(getContext().getUID(), true);
    List<AppContext> appContexts = AppsAPIManager.getInstance().getInstalledApps();
    AppsAPIManager.getInstance().sortAppByName(appContexts);
    StringBuilder sb = new StringBuilder();
    sb.append("<option selected='selected' value='' >请选择APP</option>");
    for (AppContext appContext : appContexts) {
      // Only ACTIVE apps in the user's set are offered, in name order, after a leading empty
      // "select app" option.
      if ((appContext.getRuntimeState().equals("ACTIVE")) && (authAppIds.contains(appContext.getId()))) {
        sb.append("<option value='" + appContext.getId() + "'>" + appContext.getName() + "</option>");
      }

    }

    macroLibraries.put("appOptions", sb.toString());
    macroLibraries.put("optType", Html.encodeForJavaScript(optType));
    macroLibraries.put("targetAppId", Html.encodeForJavaScript(appId));
    return HtmlPageTemplate.merge("_bpm.platform", "console.i.job.list.htm", 
      macroLibraries);
  }

  /**
   * Status is true only when the id names a cached, locked job; an unknown id gives false, not an
   * error.
   */
  public String checkSys(String id) {
    ResponseObject ro = ResponseObject.newOkResponse();
    AWSScheduleModel model = AWSScheduleCache.getInstance().getModel(id);

    ro.put("status", Boolean.valueOf((model != null) && (model.isSystem())));

    return ro.toString();
  }

  /**
   * Returns picker entries: first a blank entry, then each ACTIVE dev app of the user in name
   * order. Each app entry carries both id/text and value/label keys plus its icon.
   */
  public String getAppList(String appName)
  {
    List<AppContext> appContexts = AMCAPIManager.getDevApps(super.getContext().getUID());
    AppsAPIManager.getInstance().sortAppByName(appContexts);

    JSONArray appNames = new JSONArray();
    JSONObject empty = new JSONObject();
    empty.put("id", "");
    empty.put("text", "");
    empty.put("imgs", "");
    appNames.add(empty);
    for (AppContext appContext : appContexts) {
      if (appContext.getRuntimeState().equals("ACTIVE")) {
        JSONObject jsObject = new JSONObject();
        String img = AMCUtil.getAppIconNoClass(appContext.getId());
        jsObject.put("label", appContext.getName());
        jsObject.put("value", appContext.getId());

        jsObject.put("id", appContext.getId());
        jsObject.put("imgs", img);
        jsObject.put("text", appContext.getName());

        appNames.add(jsObject);
      }
    }
    return appNames.toString();
  }

  /**
   * Merges the log dialog template with the schedule id, session id and title. The id must name a
   * cached schedule, since the title is read from it.
   */
  public String getLogList(String taskID)
  {
    Map macroLibraries = new HashMap();
    macroLibraries.put("schedules", taskID);

    AWSScheduleModel model = AWSScheduleCache.getInstance().getModel(taskID);
    macroLibraries.put("sid", getContext().getSessionId());
    String title = model.getName();
    macroLibraries.put("title", title);
    return HtmlPageTemplate.merge("_bpm.platform", "console.i.job.log.htm", 
      macroLibraries);
  }

  /**
   * Checks run in order: the job must exist, the user needs edit access, and the job must not be
   * locked. Only then is the job dropped from the engine and afterwards removed from storage
   * through the DAO.
   */
  public String deleteSchedules(String id)
  {
    ResponseObject response = ResponseObject.newOkResponse();

    AWSScheduleModel xModel = AWSScheduleCache.getInstance().getModel(id);

    if (xModel == null) {
      response.msg("模型不存在，id=" + id);
    } else if (!AMCAPIManager.isXModelAccess(xModel, getContext().getUID())) {
      response.warn("没有权限");
    } else if (xModel.isSystem()) {
      // a locked job is neither changed nor deleted; it has to be unlocked first
      response.warn("锁定任务，不允许删除");
    }
    else {
      AWSScheduleEngine.getInstance().deleteJob(id);
      AWSScheduleDaoFactory.creatAWSSchedule().remove(id);
      response.msg("删除成功");
    }

    return response.toString();
  }

  /**
   * An empty id means a new job and skips the check; an existing job needs develop rights on its
   * app or AWSForbiddenException is thrown. The form comes from the JobGroup of the model's group.
   */
  public String getSchedulePage(AWSScheduleModel scheduleModel)
  {
    if (!UtilString.isEmpty(scheduleModel.getId()))
    {
      if (!AMCAPIManager.isDevelopApp(scheduleModel.getAppId(), getContext().getUID())) {
        throw new AWSForbiddenException("没有操作权限");
      }
    }

    return JobGroupFactory.getJobGroup(scheduleModel.getGroup()).getPage(
      getContext(), scheduleModel);
  }

  /**
   * Persists without touching the engine. The response says whether a model was created and
   * carries its id either way.
   */
  public String saveSchedule(RequestParams params) {
    ResponseObject ro = ResponseObject.newOkResponse();

    boolean isCreate = UtilString.isEmpty(params.get("planId"));
    AWSScheduleModel model = saveModel(params);
    if (isCreate) {
      ro.put("type", "create");
      ro.put("planId", model.getId());
    } else {
      ro.put("type", "save");
      ro.put("planId", model.getId());
    }
    ro.msg("保存成功");

    return ro.toString();
  }

  /**
   * An empty planId creates a new model. Otherwise the cached model is loaded, app permission is
   * required, locked jobs are refused, and it passes ManagedControl's interceptor before any field
   * is overwritten.
   */
  private AWSScheduleModel saveModel(RequestParams params) {
    AWSScheduleModel model = null;

    String planId = params.get("planId");
    boolean isCreate = UtilString.isEmpty(planId);
    if (isCreate) {
      model = new AWSScheduleModel();
    } else {
      model = AWSScheduleCache.getInstance().getModel(planId);
      if (!chargeHasPermSchedule(model)) {
        throw new AWSForbiddenException("没有操作权限");
      }
      if (model.isSystem()) {
        throw new AWSForbiddenException("锁定任务，不允许修改");
      }
      ManagedControl.getInstance().interceptor(model);
    }

    // Flags become true only for the exact value 1, or "on" for managed, so an update without a
    // flag turns it off.
    model.setSystem("1".equals(params.get("isSystem")));

    model.setDisabled("1".equals(params.get("isDisabled")));

    model.setGroup(params.get("jobGroup"));

    model.setName(params.get("name"));

    String cz = params.get("classz");
    model.setAppId(params.get("appId"));
    model.setManaged("on".equalsIgnoreCase(params.get("managed")));
    // The target app must exist and be in the user's set. The check runs on the submitted appId,
    // so an update may move a job to another permitted app.
    if (AppsAPIManager.getInstance().getAppContext(model.getAppId()) == null) {
      throw new AWSIllegalArgumentException("appId参数不正确，可能没有输入正确的应用名称");
    }
    if (!getAuthAppIds(getContext().getUID(), false).contains(model.getAppId())) {
      throw new AWSForbiddenException("没有操作权限");
    }
    model.setClassz(cz);

    model.setStateful(params.getBoolean("isStateful"));
    model.setConcurrent(params.getBoolean("concurrent"));

    model.setUserParam(params.get("userParam"));

    String desc = params.get("desc");
    model.setDesc(desc);

    String triggerRule = params.get("triggerRule");
    model.setTriggerRule(triggerRule);

    // The three notification fields are replaced only when notificationList is present, so an
    // update without it keeps the earlier settings.
    if (params.get("notificationList") != null) {
      model.setNotificationList(params.get("notificationList"));
      model.setNotificationEvent(params.get("notificationEvent"));
      model.setNotificationTemplate(params.get("notificationTemplate"));
    }

    // Creator and creation date are set only on create; the list sorts by this date.
    if (isCreate) {
      model.setCreateUser(getContext().getUID());
      model.setCreateDate(new Date());
    }

    if (isCreate)
      AWSScheduleDaoFactory.creatAWSSchedule().create(model);
    else {
      AWSScheduleDaoFactory.creatAWSSchedule().store(model);
    }
    return model;
  }

  /**
   * Saves first, then for an existing job removes its engine job so the new rule replaces the old
   * trigger. A disabled job stays saved but is not scheduled, and the response carries a warning.
   */
  public String applySchedule(RequestParams params) {
    boolean isCreate = UtilString.isEmpty(params.get("planId"));
    AWSScheduleModel m = saveModel(params);

    ResponseObject ro = ResponseObject.newOkResponse();
    if (!isCreate) {
      AWSScheduleEngine.getInstance().deleteJob(m);
    }
    if (!m.isDisabled()) {
      AWSScheduleEngine.getInstance().schedule(m);
      ro.ok("应用成功");
    } else {
      ro.warn("应用新设置不成功，原因：定时任务被禁用");
    }
    if (isCreate)
      ro.put("type", "applyCreate");
    else
      ro.put("type", "apply");
    ro.put("planId", m.getId());

    return ro.toString();
  }
}
