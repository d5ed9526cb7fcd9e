/*
 * Starts a background Excel export of one form grid's business-object rows and returns a JSON
 * response with the job's cache id and status HTML. A job key built from the user, the task or
 * process, and the form item blocks a new export while an earlier one with the same key is
 * unfinished. The row count picks the workbook format, and the job is cached before its worker
 * thread starts. A non-template export also writes an audit entry.
 */
package com.evvalio.bpms.form.engine.helper.iae.excel.exp;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.cache.iae.IAECache;
import com.evvalio.bpms.commons.cache.iae.model.IAEModel;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.engine.helper.iae.ImpExpHelper;
import com.evvalio.bpms.form.engine.helper.iae.excel.exp.out.AbstractExportFormGridData;
import com.evvalio.bpms.form.engine.helper.iae.excel.exp.out.ExportDataExcel;
import com.evvalio.bpms.form.engine.helper.iae.excel.exp.out.ExportDataExcel2007;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.BOQueryAPI;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;

public class ExportExcel {

	public static String exportExcelData(UserContext me, String processInstId, String taskInstId, String formItemDefId,
			String bindId, String config) {
		FormItemModel formItemModel = FormCache.getInstance().getItemModel(formItemDefId);

		BOModel boModel = BOCache.getInstance().getModel(formItemModel.getBoModelId());

		ProcessInstance processInst = ProcessRuntimeDaoFactory.createProcessInstance().getInstance(processInstId);
		TaskInstance taskInst = ProcessRuntimeDaoFactory.createTaskInstance().getInstance(taskInstId);
		String fileName = UtilDate.datetimeFormat(new Date(), "yyyyMMdd-HHmmss");

		JSONObject configJson = JSON.parseObject(config);

		// With an empty task id the process instance id takes its place; for example, user u1,
		// process p9 and form item f3 give u1~p9~f3.
		String iaeObjId = me.getUID() + "~" + taskInstId + "~" + formItemDefId;

		if (UtilString.isEmpty(taskInstId)) {
			iaeObjId = me.getUID() + "~" + processInstId + "~" + formItemDefId;
		}

		ResponseObject json = ResponseObject.newOkResponse();

		List<IAEModel> unfinishedJobs = IAECache.getUnFinishedModelsByObjId(iaeObjId);

		// An unfinished job with the same key short-circuits: its id and status HTML are returned
		// and no thread starts.
		if (unfinishedJobs.size() > 0) {
			IAEModel job = unfinishedJobs.get(0);
			json.msg("存在正在执行的任务，请等待");
			json.put("cacheId", job.getId());
			json.put("html", ImpExpHelper.getInstance().getIAECacheHtmlByObjId(iaeObjId));
			return json.toString();
		}

		// Rows bind to the process instance when no bind id is given.
		if (UtilString.isEmpty(bindId)) {
			bindId = processInstId;
		}

		BOQueryAPI boQueryAPI = SDK.getBOAPI().query(boModel.getName(), true).bindId(bindId);
		long total = boQueryAPI.count();

		IAEModel iaeModel = new IAEModel(me);
		iaeModel.setObjectId(iaeObjId);
		iaeModel.setAction("export");
		iaeModel.setState("loading");
		iaeModel.setTitle(fileName);

		AbstractExportFormGridData aegd = null;

		// Counts below 65535 use the .xls exporter and others the .xlsx one; for example, 70000
		// rows gives an .xlsx file.
		if (total < 65535) {
			iaeModel.setFileName(fileName + ".xls");

			aegd = new ExportDataExcel(me, processInst, taskInst, boQueryAPI, total, boModel, formItemModel,
					iaeModel.getId(), configJson);

		} else {
			iaeModel.setFileName(fileName + ".xlsx");
			aegd = new ExportDataExcel2007(me, processInst, taskInst, boQueryAPI, total, boModel, formItemModel,
					iaeModel.getId(), configJson);
		}
		// Set before the thread starts so the worker's context already carries the bind id.
		aegd.getFormEngineContext().getExtendParams().put("bindId", bindId);
		// Cached before start so the job can be found while the worker runs.
		IAECache.putValue(iaeModel.getId(), iaeModel);
		json.put("cacheId", iaeModel.getId());

		Thread exp = new Thread(aegd);

		exp.setName("AWS-Form-IAE-export-" + me.getUID() + "-FormItemId:" + formItemModel.getId() + "@"
				+ aegd.getFormEngineContext().getProcessDefinition().getAppId());

		exp.start();

		// If unfinished jobs are found after start, the first one's id replaces the cacheId set
		// above.
		unfinishedJobs = IAECache.getUnFinishedModelsByObjId(iaeObjId);
		if (unfinishedJobs.size() > 0) {
			IAEModel job = unfinishedJobs.get(0);
			json.put("cacheId", job.getId());
		}

		String html = ImpExpHelper.getInstance().getIAECacheHtmlByObjId(iaeObjId);

		json.put("html", html);

		// getBooleanValue gives false when isTpl is absent, so only exports explicitly marked as
		// templates skip the audit.
		if (!configJson.getBooleanValue("isTpl")) {
			String logInfo = "导出文件名称：" + fileName + (total < 65535 ? ".xls" : ".xlsx") + "，BO表名："
					+ formItemModel.getTitle() + "，流程实例标题："
					+ processInst.getTitle() + "，流程实例ID：" + processInst.getId();
			// The audit takes the SDK's current user context rather than me, and logs at ERROR
			// when the status HTML contains the failure marker text, otherwise at INFO.
			SDK.getLogAPI().auditClient("C01", SDK.getAppAPI().getUserContext().getUID(), "表单数据导出", fileName,
					logInfo, SDK.getAppAPI().getUserContext().getClientIP(),
					html.indexOf("操作失败") > -1 ? Level.ERROR : Level.INFO);
		}
		return json.toString();
	}
}
