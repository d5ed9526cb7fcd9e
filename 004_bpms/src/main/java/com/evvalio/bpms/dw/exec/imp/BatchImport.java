/*
 * Base for a batch import job that validates spreadsheet data and then loads it into BO records,
 * optionally starting a process per record. The constructor stores the job settings and builds
 * three maps from the JSON config for the chosen strategy: the default header per form and BO, the
 * BO titles and, for updates, each BO's key fields. Subclasses implement validation, import,
 * preview and error lookup on top of these. Validation and import progress live in two caches
 * keyed by the job id, while results and totals stay on the instance. createProcess starts one
 * process instance, stores its BO record and can notify the first user task's assignee.
 */
package com.evvalio.bpms.dw.exec.imp;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionTrack;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.dw.exec.imp.cache.ImpProgressCache;
import com.evvalio.bpms.dw.exec.imp.cache.ValidateProgressCache;
import com.evvalio.bpms.dw.exec.imp.model.ValidateResult;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BatchImport implements Serializable {

    /**
     * 会话ID
     */
    protected String sid;
    /**
     * 应用ID
     */
    protected String appId;
    /**
     * 导入文件
     */
    protected Map<String, String> fileToImports;
    protected String processGroupId;
    /**
     * appendLog creates the part of this path before its last '/' as a directory when missing.
     */
    protected String logFilePath;

    protected boolean headValid = true;
    private String id;
    protected String dwViewId;
    /**
     * Set by stopImport; this class itself never reads it, so stopping depends on the subclass
     * running the import.
     */
    protected boolean stop;
    protected String config;
    /**
     * excel最大行数
     */
    protected int maxRow;

    /**
     * "add" or "update" selects which config section initDefaultHeader reads; any other value
     * leaves the header maps empty.
     */
    protected String importStrategy;
    /**
     * Maps formDefId to an object from boDefName to its array of field items, filled by
     * initDefaultHeader.
     */
    protected JSONObject defaultHeader;

    protected Map<String, List<ValidateResult>> wholeValidateResult;

    /**
     * Maps formDefId to boDefName and row count, created lazily by setImportTotal.
     */
    protected Map<String, HashMap<String, Integer>> importTotalMap;

    protected Map<String, Map<String, List<String>>> sheetHeader;
    /**
     * Maps boDefName to its keyFields string; filled only for update imports.
     */
    protected Map<String, String> keyFieldsMap;
    /**
     * Maps formDefId to an array of {boDefName, boTitle} entries in config order.
     */
    protected JSONObject boDefNameMap;


    protected int importTotal;
    protected int validateTotal;
    protected int importNum;
    protected Map<String, String> importBeforeException;
    protected Map<String, String> importAfterException;
    protected List<String> importResult;
    /**
     * Created with the instance, so getImportResult always includes it even when no row was
     * imported.
     */
    protected List<String> importWholeResult = new ArrayList<>();
    protected Date importBeginTime;
    protected Date importEndTime;
    protected String dwTitle;
    protected Map<Integer, String> processInstMap = new HashMap<>();
    protected Map<String, HashMap<String, Integer>> updateSuccess;
    protected Map<String, HashMap<String, Integer>> addSuccess;
    /**
     * createProcess adds to this list, but this class never assigns it, so it has to be set before
     * that branch runs.
     */
    protected List<String> processInsIds;

    /**
     * config and importStrategy are assigned before initDefaultHeader, which reads both.
     * initSheetHeader is abstract, so the subclass override runs here, before the subclass's own
     * field initialisers and constructor body.
     */
    public BatchImport(String id, String sid, String appId, String processGroupId, Map<String, String> fileToImports, String config, String importStrategy, String dwTitle, String dwViewId) {
        this.sid = sid;
        this.appId = appId;
        this.processGroupId = processGroupId;
        this.fileToImports = fileToImports;
        this.id = id;
        this.dwViewId = dwViewId;
        this.config = config;
        this.importStrategy = importStrategy;
        this.dwTitle = dwTitle;
        initDefaultHeader();
        initSheetHeader();
    }

    public void setSid(String sid) {
        this.sid = sid;
    }


    /**
     * 批量导入前校验
     */
    public abstract void validate(final JSONObject optionFields);

    /**
     * 批量导入excel数据到BO实体及发起流程
     */
    public abstract void executeImport();


    public String getLogFilePath() {
        return logFilePath;
    }

    public void setLogFilePath(String logFilePath) {
        this.logFilePath = logFilePath;
    }

    /**
     * 停止导入过程
     */
    public void stopImport() {
        // Only raises the flag; an import already running is not interrupted by this call.
        this.stop = true;
    }

    /**
     * 缓存标识
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImportStrategy() {
        return importStrategy;
    }

    public void setImportStrategy(String importStrategy) {
        this.importStrategy = importStrategy;
    }

    public int getValidateProgress() {
        // Progress lives in a shared cache under the job id, not on the instance, so changing id
        // through setId points these reads and writes at another entry.
        return ValidateProgressCache.getProgress(id);
    }

    /**
     * 获取导入总进度
     */
    public int getImportProgress() {
        return ImpProgressCache.getProgress(id);
    }

    /**
     * 设置导入进度
     */
    protected void setImportProgress(int progress) {
        ImpProgressCache.putProgress(id, progress);
    }

    protected void setValidateProgress(int progress) {
        ValidateProgressCache.putProgress(id, progress);
    }

    /**
     * 获取验证结果
     */
    public abstract String getValidateResult();

    /**
     * 获取导入结果
     */
    public JSONObject getImportResult() {
        // The exception maps are turned into JSONObjects by serialising and re-parsing them. Each
        // of the three nullable parts is left out when null, while importWholeResult is always
        // written.
        JSONObject result = new JSONObject();
        if (importBeforeException != null) {
            result.put("importBeforeException", JSONObject.parseObject(JSON.toJSONString(importBeforeException)));
        }
        if (importAfterException != null) {
            result.put("importAfterException", JSONObject.parseObject(JSON.toJSONString(importAfterException)));
        }
        if (importResult != null) {
            result.put("importResult", importResult);
        }
        result.put("importWholeResult", importWholeResult);
        return result;
    }

    /**
     * 写日志文件
     */
    protected void appendLog(String content) {
        // Each call opens the file in append mode, creates the parent directory first if needed,
        // and writes one UTF-8 line. Closing the writer flushes the text. An IOException is
        // printed and swallowed, so a failed log write does not stop the import.
        try {
            int index = logFilePath.lastIndexOf("/");
            String dir = logFilePath.substring(0, index);
            File fileDir = new File(dir);
            if (!fileDir.exists()) {

                fileDir.mkdirs();
            }
            FileOutputStream fos = new FileOutputStream(logFilePath, true);
            OutputStreamWriter osw = new OutputStreamWriter(fos, "utf-8");
            osw.write(content + "\n");
            osw.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("文件写入失败！" + e);
        }
    }

    /**
     * 写验证日志
     */
    protected void appendValidateLog() {
    }

    /***
     * 获取错误栈信息
     */
    public static String getStackTrace(final Throwable t) {
        // Renders the full stack trace, including causes, into a string through an in-memory
        // writer.
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);

        try {
            t.printStackTrace(pw);
            return sw.toString();
        } finally {
            pw.close();
        }
    }

    /**
     * 初始化sheet默认的默认的表头在第一行
     */
    public abstract void initSheetHeader();

    /**
     * 获取智能导入字段所在模块的中文名
     */
    public abstract Map<String, Map<String, List<String>>> getSheetHeader();

    public abstract JSONObject getDefaultHeader();

    /**
     * 创建智能导入excel模版的第一行
     */
    public void initDefaultHeader() {
        // All three maps are rebuilt from scratch, so they stay empty when config is empty or the
        // strategy is neither add nor update. Example: a boList of M then C yields
        // defaultHeader[formDefId] = {M: items, C: [_mainIndex, ...items]} and
        // boDefNameMap[formDefId] = [{M, title}, {C, title}].
        defaultHeader = new JSONObject();
        boDefNameMap = new JSONObject();
        keyFieldsMap = new HashMap<>();
        if (UtilString.isNotEmpty(config)) {
            JSONArray configArray = JSONArray.parseArray(config);
            for (Object o : configArray) {
                JSONObject configJ = (JSONObject) o;
                if ("add".equals(this.importStrategy)) {
                    JSONObject addImport = configJ.getJSONObject("importStrategy").getJSONObject("addImport");
                    if (addImport != null) {
                        JSONArray boList = addImport.getJSONArray("boList");
                        JSONObject bo = new JSONObject();
                        JSONArray boArray = new JSONArray();
                        // For each BO the title comes from BOCache by entity name, and its field
                        // items are taken as they appear in the parsed config array.
                        for (int i = 0; i < boList.size(); i++) {
                            JSONObject boJson = (JSONObject) boList.get(i);
                            JSONArray boItems = boJson.getJSONArray("boItems");
                            // Every BO after the first in boList gets a _mainIndex item titled 主序列
                            // at position 0. It is inserted into the parsed config array itself.
                            if (i > 0) {
                                JSONObject mainIndex = new JSONObject();
                                mainIndex.put("name", "_mainIndex");
                                mainIndex.put("title", "主序列");
                                boItems.add(0, mainIndex);
                            }
                            bo.put(boJson.getString("boDefName"), boItems);
                            JSONObject boJ = new JSONObject();
                            boJ.put("boDefName", boJson.getString("boDefName"));
                            BOModel boModel = BOCache.getInstance().getModelByEntityName(boJson.getString("boDefName"));
                            boJ.put("boTitle", boModel.getTitle());
                            boArray.add(boJ);
                        }
                        // A later config entry with the same formDefId replaces the earlier one in
                        // both defaultHeader and boDefNameMap.
                        defaultHeader.put(configJ.getString("formDefId"), bo);
                        boDefNameMap.put(configJ.getString("formDefId"), boArray);
                    }
                } else if ("update".equals(this.importStrategy)) {
                    JSONObject updateImport = configJ.getJSONObject("importStrategy").getJSONObject("updateImport");
                    if (updateImport != null) {
                        JSONArray boList = updateImport.getJSONArray("boList");
                        JSONObject bo = new JSONObject();
                        JSONArray boArray = new JSONArray();
                        for (int i = 0; i < boList.size(); i++) {
                            JSONObject boJson = (JSONObject) boList.get(i);
                            // Update imports also record each BO's key fields; a repeated
                            // boDefName keeps the value from the last entry.
                            keyFieldsMap.put(boJson.getString("boDefName"), boJson.getString("keyFields"));
                            JSONArray boItems = boJson.getJSONArray("boItems");
                            if (i > 0) {
                                JSONObject mainIndex = new JSONObject();
                                mainIndex.put("name", "_mainIndex");
                                mainIndex.put("title", "主序列");
                                boItems.add(0, mainIndex);
                            }
                            bo.put(boJson.getString("boDefName"), boItems);
                            JSONObject boJ = new JSONObject();
                            boJ.put("boDefName", boJson.getString("boDefName"));
                            BOModel boModel = BOCache.getInstance().getModelByEntityName(boJson.getString("boDefName"));
                            boJ.put("boTitle", boModel.getTitle());
                            boArray.add(boJ);
                        }
                        defaultHeader.put(configJ.getString("formDefId"), bo);
                        boDefNameMap.put(configJ.getString("formDefId"), boArray);
                    }
                }
            }
        }
    }

    public Map<String, List<ValidateResult>> getWholeValidateResult() {
        return wholeValidateResult;
    }

    /**
     * 设置excel数据总条数
     */
    public void setImportTotal(String formDefId, String boDefName, int total) {
        // The outer and inner maps are created on demand. Putting the inner map back matters only
        // when it is new, and a repeated formDefId and boDefName pair overwrites the earlier
        // total.
        if (importTotalMap == null) {
            importTotalMap = new HashMap<>();
        }
        HashMap<String, Integer> m = importTotalMap.get(formDefId);
        if (m == null) {
            m = new HashMap<>();
        }
        m.put(boDefName, total);
        importTotalMap.put(formDefId, m);
    }

    /**
     * 获取excel数据总条数
     */
    public int getImportTotal(String formDefId, String boDefName, int total) {
        // Returns 0 when nothing was recorded for the form or the BO, so callers cannot tell an
        // empty sheet from a missing entry.
        if (importTotalMap == null) {
            return 0;
        }
        HashMap<String, Integer> m = importTotalMap.get(formDefId);
        if (m == null) {
            return 0;
        }
        Integer boTotal = m.get(boDefName);
        return boTotal == null ? 0 : boTotal;
    }


    public abstract JSONObject calcValidateResultPer(final JSONObject optionFields);

    public abstract JSONObject getPreviewResult(final JSONObject optionFieldsExistList);

    public abstract JSONObject getBoDefNameMap();


    public abstract JSONObject getErrorMsg(final String formDefId, final String boDefName, final String sheetName, final String rowIndex, final String fileName);

    /**
     * @param sender    发起人
     * @param target    接收人
     * @param isEnd     是否只有一个节点的流程
     * @param boDefName BO编号
     * @param recordData BO数据，可为null
     * @return 返回流程实例ID
     */
    public String createProcess(UserModel sender, UserModel target, String processDefId, boolean isEnd, String boDefName, BO recordData, Connection connection) {
        // The instance is created for the target user with the sender's department and role, and
        // then started. Its id is returned once a user task assigned to the target appears in the
        // start tracks. Otherwise "" is returned and no BO record is written, although the
        // instance has already been created and started.
        ProcessDefinition processDef = ProcessDefCache.getInstance().getModel(processDefId);
        String defaultTitle = "";
        // A non-empty default title is run as an @-rule script in the sender's context; otherwise
        // the instance gets an empty title.
        if (!"".equals(processDef.getDefaultInstanceTitle())) {
            defaultTitle = SDK.getRuleAPI().executeAtScript(processDef.getDefaultInstanceTitle(), UserContext.fromUID(sender.getUID()));
        }
        ProcessInstance processInst = SDK.getProcessAPI().createProcessInstance(processDefId, target.getUID(), sender.getDepartmentId(),
                sender.getRoleId(), defaultTitle, null);
        List<ProcessExecutionTrack> tracks = SDK.getProcessAPI().start(processInst).fetch();
        TaskInstance userTaskInst = null;
        // break leaves only the inner loop, so when several tracks hold a matching user task, the
        // match from the last track wins.
        for (ProcessExecutionTrack track : tracks) {
            if (track.getObjectList() != null) {
                List<?> taskList = track.getObjectList();
                for (Object o : taskList) {
                    if (o instanceof TaskInstance) {
                        TaskInstance taskInst = (TaskInstance) o;
                        if (taskInst.getActivityType().equals("userTask") && taskInst.getTarget().equals(target.getUID())) {
                            userTaskInst = taskInst;
                            break;
                        }
                    }
                }
            }
        }
        if (userTaskInst != null) {
            if (recordData != null) {
                // The record is written bound to the new instance, created as the sender, and uses
                // the caller's connection.
                SDK.getBOAPI().create(boDefName, recordData, processInst.getId(), sender.getUID(), connection);
            }
            // For a single-node process, only the id is collected into processInsIds, and only
            // when a record was written; otherwise the target is notified.
            if (isEnd) {
                if (recordData != null) {
                    processInsIds.add(processInst.getId());
                }
            } else if (target != null) {
                // A notification is sent only when the notification app is present, through an
                // ASLP call made in the workbench app's context. The message content is JSON with
                // the task title, task id and process instance id. Any failure is printed and
                // ignored, so the instance id is still returned.
                AppContext notificationApp = SDK.getAppAPI().getAppContext("com.evvalio.apps.notification");
                if (notificationApp != null) {
                    AppContext sourceApp = SDK.getAppAPI().getAppContext("com.evvalio.apps.workbench");
                    String aslp = "aslp://com.evvalio.apps.notification/sendMessage";
                    Map<String, Object> params = new HashMap<String, Object>();
                    try {
                        params.put("sender", userTaskInst.getOwner());
                        params.put("targetIds", userTaskInst.getTarget());
                        params.put("sourceId", userTaskInst.getId());
                        JSONObject json = new JSONObject();
                        json.put("title", userTaskInst.getTitle());
                        json.put("taskInstId", userTaskInst.getId());
                        json.put("processInstId", userTaskInst.getProcessInstId());
                        params.put("content", json.toString());
                        params.put("level", "info");
                        params.put("systemName", SDK.getAppAPI().getAppContext("com.evvalio.apps.workbench").getName());
                        String result = SDK.getAppAPI().callASLP(sourceApp, aslp, params).toString();
                        System.out.println("微信result=" + result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return processInst.getId();
        }
        return "";
    }
}
