/*
 * Web action behind the process-scope picker, reading the same setting keys as the form component,
 * passed in as a JSON string. getProcessDefInitDataByConfig filters the sorted process definition
 * cache by version status and engine type, and maps each definition to app, group and optional
 * user-task data. It returns this data as a JSON response, or merges it into the grid picker
 * template. getProcessDefNameById turns stored ids and "defId|taskId" pairs back into display
 * names, and initFullScreen merges a full-screen page template.
 */
package com.evvalio.bpms.ui.process.scope;

import com.evvalio.apps.AppsConst;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefVersionUtil;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ProcessDefScopeWeb extends ActionWeb {

    public ProcessDefScopeWeb() {
    }

    public ProcessDefScopeWeb(UserContext me) {
        super(me);
    }

    /**
     * With an empty config, every flag stays false, so no definition passes the filter and the
     * list is empty.
     */
    public String getProcessDefInitDataByConfig(String config) {

        boolean showAllProcess = false;
        boolean showDWProcess = false;
        boolean showTestProcess = false;
        boolean showStopProcess = false;
        boolean showOnlineProcess = false;
        String processType = "completeProcess";
        JSONObject configJson = new JSONObject();// 存配置
        if (StringUtils.isNotEmpty(config)) {
            configJson = JSONObject.parseObject(config);
            showAllProcess = configJson.getBooleanValue("showAllProcess");
            showDWProcess = configJson.getBooleanValue("showDWProcess");
            showTestProcess = configJson.getBooleanValue("showTestProcess");
            showStopProcess = configJson.getBooleanValue("showStopProcess");
            showOnlineProcess = configJson.getBooleanValue("showOnlineProcess");
            // A config without processType sets it to null here, replacing the "completeProcess"
            // default.
            processType = configJson.getString("processType");

        }
        ResponseObject responseObject = ResponseObject.newOkResponse();
        // 按应用名称、模型分组、流程名称、版本号进行排序
        Iterator<ProcessDefinition> it = ProcessDefCache.getInstance().iteratorSorted(new Comparator<ProcessDefinition>() {
            @Override
            public int compare(ProcessDefinition p1, ProcessDefinition p2) {
                int i = 0;
                AppContext a1 = AppsAPIManager.getInstance().getAppContext(p1.getAppId());
                AppContext a2 = AppsAPIManager.getInstance().getAppContext(p2.getAppId());

                Collator myCollator = Collator.getInstance(Locale.CHINA);

                // 1,应用名称比较
                i = myCollator.compare(a1.getName(), a2.getName());
                if (i == 0) {
                    // 2、模型分组比较
                    i = myCollator.compare(p1.getProcessGroupName(), p2.getProcessGroupName());
                    if (i == 0) {
                        // 3、流程名称进行比较
                        i = myCollator.compare(p1.getName(), p2.getName());
                        if (i == 0) {
                            // 4、版本号进行比较
                            Integer no1 = new Integer(p1.getVersionNo());
                            Integer no2 = new Integer(p2.getVersionNo());
                            i = no1.compareTo(no2);
                        }
                    }
                }
                return i;
            }
        });
        List<Map<String, Object>> li = new ArrayList<Map<String, Object>>();
        List<ProcessDefinition> readyProcess = new ArrayList<ProcessDefinition>();
        // The three status flags admit version status -1, 0 and 1, which their comments call
        // disabled, test and running. These statuses exclude each other, so each definition is
        // added at most once by them. The DW check uses contains so that an engine type 1
        // definition already admitted by status is not added twice. The list keeps the sorted
        // order.
        while (it.hasNext()) {
            ProcessDefinition p = it.next();
            if (showStopProcess) {// 包含禁用流程
                if (p.getVersionStatus() == -1) {
                    readyProcess.add(p);
                }
            }
            if (showTestProcess) {// 包含测试流程
                if (p.getVersionStatus() == 0) {
                    readyProcess.add(p);
                }
            }
            if (showOnlineProcess) {// 包含运行流程
                if (p.getVersionStatus() == 1) {
                    readyProcess.add(p);
                }
            }
            if (showDWProcess) {// 包含DW类型流程
                if (p.getEngineType() == 1 && !readyProcess.contains(p)) {
                    readyProcess.add(p);
                }
            }
        }
        for (ProcessDefinition p : readyProcess) {
            AppContext app = SDK.getAppAPI().getAppContext(p.getAppId());
            Map<String, Object> map = new HashMap<String, Object>();
            // The name follows the same rule as the form component: a version-aware name when
            // showAllProcess is set, and otherwise the localized definition name.
            map.put("name", showAllProcess ? ProcessDefVersionUtil.getProcessNameOfVersion(this.getContext().getLanguage(), p)
                    : I18nRes.findValue(p.getAppId(), p.getName()));
            map.put("processGroupId", p.getProcessGroupId());
            map.put("processGroupName", I18nRes.findValue(p.getAppId(), p.getProcessGroupName()));
            map.put("processDefId", p.getId());
            map.put("appIcon", app.getIcon64Url(this.getContext()));
            map.put("appName", I18nRes.findValue(AppsConst.APPS_ROOT, app.getName()));
            map.put("appId", app.getId());
            map.put("categoryName", p.getCategoryName());
            JSONArray taskList = new JSONArray();// 流程任务
            // Only "nodeProcess" fills taskList with the definition's user tasks, sorted by
            // number. Each task has taskDefId and a taskDefName such as "3.Approve". For any other
            // processType the array stays empty.
            if ("nodeProcess".equals(processType)) {
                List<ActivityModel> taskModelList = p.getTaskList();
                Collections.sort(taskModelList, new Comparator<ActivityModel>() {
                    @Override
                    public int compare(ActivityModel o1, ActivityModel o2) {
                        return o1.getNo() - o2.getNo();
                    }
                });
                for (ActivityModel activityModel : taskModelList) {
                    if (activityModel instanceof UserTaskModel) {
                        JSONObject task = new JSONObject();
                        task.put("taskDefId", activityModel.getId());
                        task.put("taskDefName", activityModel.getNo() + "." + activityModel.getName());
                        taskList.add(task);
                    }
                }
            }
            map.put("taskList", taskList);
            li.add(map);
        }
        // For the grid popup, the list is serialized to JSON and merged into the picker template,
        // together with the raw config, the field name from boItemDefName and the ScopeBackData
        // value.
        if (configJson.getBooleanValue("isGrid")) {// 如果获取列表界面的弹窗
            String boItemName = configJson.getString("boItemDefName");
            Map<String, Object> macroLibraries = new HashMap<String, Object>();
            JSONArray listArr = JSONArray.parseArray(JSON.toJSONString(li));
            String ScopeBackData = configJson.getString("ScopeBackData");
            macroLibraries.put("list", listArr.toString());
            macroLibraries.put("config", config);
            macroLibraries.put("boItemName", boItemName);
            macroLibraries.put("ScopeBackData", ScopeBackData);
            return HtmlPageTemplate.merge("_bpm.platform", "console.process.grid.scope.list.htm", macroLibraries);
        } else {
            return responseObject.put("list", li).toString();
        }

    }

    /**
     * Resolves each comma-separated entry to a name. A "defId|taskId" pair becomes
     * "DefName/no.TaskName" only when processType is "nodeProcess"; otherwise the whole entry is
     * looked up as a definition id. Entries whose definition is missing are skipped, so "p1,bad"
     * gives one name, and the showname array can be shorter than the input.
     */
    public String getProcessDefNameById(String config, String ids) {
        boolean isAdvMode = false;
        String processType = "completeProcess";
        StringBuilder showName = new StringBuilder();
        ResponseObject result = ResponseObject.newOkResponse();
        JSONArray nameArr = new JSONArray();
        JSONObject configJson = new JSONObject();// 存配置
        if (StringUtils.isNotEmpty(config)) {
            configJson = JSONObject.parseObject(config);
            isAdvMode = configJson.getBooleanValue("isAdvMode");
            processType = configJson.getString("processType");
        }
        if (!StringUtils.isEmpty(ids) && ids != "") {
            String[] processArr = ids.split(",");
            for (String processId : processArr) {
                boolean isProcessTask = processId.toString().contains("|");
                if ("nodeProcess".equals(processType) && isProcessTask) {// 如果是模型任务并且类型是多流程配置
                    String[] processTaskAndId = processId.toString().split("\\|");
                    String processDefId = processTaskAndId[0];
                    String processTaskId = processTaskAndId[1];
                    ProcessDefinition processDefinition = ProcessDefCache.getInstance().get(processDefId);
                    if (processDefinition == null) {
                        continue;
                    }
                    String processDefName = processDefinition.getName();
                    List<ActivityModel> taskModelList = processDefinition.getTaskList();
                    Collections.sort(taskModelList, new Comparator<ActivityModel>() {
                        @Override
                        public int compare(ActivityModel o1, ActivityModel o2) {
                            return o1.getNo() - o2.getNo();
                        }
                    });
                    for (ActivityModel activityModel : taskModelList) {
                        if (activityModel instanceof UserTaskModel) {
                            String activityModelId = activityModel.getId();
                            if (activityModelId.equals(processTaskId)) {
                                String activityModelName = processDefName + "/" + activityModel.getNo() + "." + activityModel.getName();
                                showName.append(activityModelName);
                                nameArr.add(activityModelName);
                            }
                        }
                    }
                } else {
                    ProcessDefinition processDefinition = ProcessDefCache.getInstance().get(processId.toString());
                    if (processDefinition == null) {
                        continue;
                    }
                    Boolean showAllProcess = configJson.getBooleanValue("showAllProcess");
                    String processName = showAllProcess
                            ? ProcessDefVersionUtil.getProcessNameOfVersion(this.getContext().getLanguage(), processDefinition)
                            : I18nRes.findValue(processDefinition.getAppId(), processDefinition.getName());
                    showName.append(processName);
                    nameArr.add(processName);
                }

            }
        }
        result.put("showname", nameArr).toString();
        return result.toString();
    }

    /**
     * The sqlVal parameter is put into the template unchanged under the key sqlVal.
     */
    public String initFullScreen(String sqlVal) {
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("sqlVal", sqlVal);
        return HtmlPageTemplate.merge("_bpm.platform", "console.fullscreen.page.htm", macroLibraries);
    }

}
