/*
 * Starts a background import of an uploaded Excel file into a form grid and returns a JSON
 * response for the page. Jobs are keyed by user id, group value and form item id. A new job is
 * started only when IAECache holds no unfinished job for that key, and a pending stop order clears
 * such a job instead. The new IAEModel is cached before an ImportExcelEvent thread starts with its
 * id. The response carries the cache id and the status HTML from ImpExpHelper, and that HTML also
 * sets the audit log level.
 */
package com.evvalio.bpms.form.engine.helper.iae.excel.imp;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.cache.iae.IAECache;
import com.evvalio.bpms.commons.cache.iae.model.IAEModel;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.engine.helper.iae.ImpExpHelper;
import com.evvalio.bpms.form.engine.helper.iae.excel.imp.in.AbstractImportFormGridData;
import com.evvalio.bpms.form.engine.helper.iae.excel.imp.in.ImportExcelEvent;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.util.List;

public class ImportExcel {

    public static String importExcelData(UserContext me, String processInstId, String taskInstId, String formItemDefId, String fieldTableBindId, String groupValue, String fileName, String originalFileName) {
        ProcessInstance processInst = ProcessRuntimeDaoFactory.createProcessInstance().getInstance(processInstId);
        TaskInstance taskInst = ProcessRuntimeDaoFactory.createTaskInstance().getInstance(taskInstId);
        FormItemModel formItemModel = FormCache.getInstance().getItemModel(formItemDefId);
        BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());
        FormModel formModel = FormCache.getInstance().getModel(formItemModel.getFormId());
        String appId = ProcessDefCache.getInstance().get(processInst.getProcessDefId()).getAppId();
        // When a task instance id is given, it replaces the passed group value, so both the file
        // location and the job key follow the task.
        groupValue = UtilString.isEmpty(taskInstId) ? groupValue : taskInstId;
        String fileValue = formItemDefId;
        // The app's "!form-grid-upload" profile, together with the group value and form item id,
        // resolves the path of the uploaded file.
        DCContext dcContext = new DCContext(me, DCProfileManager.getDCProfile(appId, "!form-grid-upload"), appId, groupValue, fileValue, fileName);
        String fileFullName = dcContext.getFilePath();
        // Job key, e.g. uid "u1", group "t9" and item "f3" give "u1~t9~f3".
        String iaeObjId = me.getUID() + "~" + groupValue + "~" + formItemDefId;
        ResponseObject json = ResponseObject.newOkResponse();
        List<IAEModel> unfinishedJobs = IAECache.getUnFinishedModelsByObjId(iaeObjId);
        IAEModel iaeModel;
        if (unfinishedJobs.size() > 0) {
            iaeModel = unfinishedJobs.get(0);
            // A job with a "stop" order is removed, and an empty html is returned without starting
            // a new import.
            if ("stop".equals(iaeModel.getOrder())) {
                IAECache.removeValue(iaeModel.getId());
                json.put("html", "");
                return json.toString();
            }
            json.msg("存在正在执行的任务，请等待");
            json.put("cacheId", iaeModel.getId());
            json.put("html", ImpExpHelper.getInstance().getIAECacheHtmlByObjId(iaeObjId));
            return json.toString();
        }
        iaeModel = new IAEModel(me);
        iaeModel.setAction("import");
        iaeModel.setState("loading");
        iaeModel.setTitle(originalFileName);
        iaeModel.setFileName(originalFileName);
        iaeModel.setObjectId(iaeObjId);
        AbstractImportFormGridData aigd = new ImportExcelEvent(me, processInst, taskInst, boModel, formItemModel, fieldTableBindId, iaeModel.getId(), fileFullName);
        // Cached before the thread starts, so the model is already present under the id handed to
        // ImportExcelEvent.
        IAECache.putValue(iaeModel.getId(), iaeModel);
        json.put("cacheId", iaeModel.getId());
        Thread imp = new Thread(aigd);
        imp.setName("AWS-Form-IAE-import-" + me.getUID() + "-FormItemId:" + formItemModel.getId());
        imp.start();
        // Looked up again after the start; if an unfinished job exists for the key, its id becomes
        // the returned cacheId.
        unfinishedJobs = IAECache.getUnFinishedModelsByObjId(iaeObjId);
        if (unfinishedJobs.size() > 0) {
            iaeModel = unfinishedJobs.get(0);
            json.put("cacheId", iaeModel.getId());
        }
        String html = ImpExpHelper.getInstance().getIAECacheHtmlByObjId(iaeObjId);
        json.put("html", html);
        String logInfo = "导入文件名称：" + originalFileName + "，BO表名：" + formItemModel.getTitle() + "，流程实例标题：" + processInst.getTitle() + "，流程实例ID：" + processInst.getId();
        // The audit entry is logged at ERROR when the status HTML contains "操作失败", otherwise at
        // INFO; the user id and client IP come from the SDK's current user context.
        SDK.getLogAPI().auditClient("C01",
                SDK.getAppAPI().getUserContext().getUID(),
                "表单数据导入",
                originalFileName,
                logInfo,
                SDK.getAppAPI().getUserContext().getClientIP(), html.indexOf("操作失败") > -1 ? Level.ERROR : Level.INFO);
        return json.toString();
    }
}
