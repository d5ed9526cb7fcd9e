/*
 * Base for a background job that imports rows from an uploaded Excel file into the business object
 * behind a form grid. Subclasses implement importData(), and run() marks the progress record as
 * "reading" before calling it. Helpers here cover the steps around the import: a workbook
 * transform event, mapping and checking header columns, the after-save and "importafter" events,
 * and cleanup once the import succeeds. Progress, state and error messages are shared through the
 * IAEModel that IAECache holds under getCacheId(). Every helper that can fail writes state "fail"
 * and an error message into that record instead of throwing.
 */
package com.evvalio.bpms.form.engine.helper.iae.excel.imp.in;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bpmn.engine.core.delegate.TaskBehaviorContext;
import com.evvalio.bpms.bpmn.engine.event.EventBus;
import com.evvalio.bpms.bpmn.engine.listener.ExcelTransformListener;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.cache.iae.IAECache;
import com.evvalio.bpms.commons.cache.iae.model.IAEModel;
import com.evvalio.bpms.commons.log.sla.collection.core.SLACollectionContext;
import com.evvalio.bpms.commons.log.sla.collection.core.collector.push.FormEnginePush;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.engine.FormEngine;
import com.evvalio.bpms.form.engine.FormEngineContext;
import com.evvalio.bpms.form.engine.helper.iae.excel.AbstractIAEFormGridData;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.BPMNError;
import com.evvalio.exception.ExceptionUtil;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.apache.poi.ss.usermodel.Workbook;

public abstract class AbstractImportFormGridData extends AbstractIAEFormGridData implements Runnable
{

	/**
	 * Path of the uploaded file; importAfterAction deletes this file once the import succeeds.
	 */
	private String fileFullName;

	/**
	 * Optional bind id of the target table; a subclass may use it to choose where rows are saved.
	 */
	private String fieldTableBindId;

	public String getFieldTableBindId()
	{
		return fieldTableBindId;
	}

	public void setFieldTableBindId(String fieldTableBindId)
	{
		this.fieldTableBindId = fieldTableBindId;
	}

	public String getFileFullName()
	{
		return fileFullName;
	}

	/**
	 * The value is opened with FileInputStream and later deleted, so it must be a usable file path
	 * even though it is stored as a "name".
	 */
	public void setFileFullName(String fileFullPath)
	{
		this.fileFullName = fileFullPath;
	}

	public AbstractImportFormGridData(UserContext me, ProcessInstance processInst, TaskInstance taskInst, BOModel boModel, FormItemModel formItemModel, String fieldTableBindId, String cacheId, String fileFullName)
	{
		super(me, processInst, taskInst, boModel, formItemModel, cacheId);
		this.fileFullName = fileFullName;
		this.fieldTableBindId = fieldTableBindId;
	}

	/**
	 * Implementations do the actual reading and saving, and report total, progress, state and
	 * errors through the cached IAEModel.
	 */
	public abstract void importData();

	@Override
	public void run()
	{
		// The progress record must already be in IAECache under this cache id before the thread
		// starts, because it is used without a null check.
		IAEModel iaeModel = IAECache.getValue(getCacheId());
		iaeModel.setState("reading");
		importData();
	}

	public Workbook executeWorkbookEvent(FormEngineContext feContext, Workbook wb, String state) throws BPMNError, AWSException
	{
		// The cast requires the form engine's execution context to be a TaskBehaviorContext.
		TaskBehaviorContext context = (TaskBehaviorContext) feContext.getProcessExecutionContext();
		// $TIMESTATE tells the listener which phase it runs in; this document passes
		// "importbefore" and "importafter".
		context.setParameter("$TIMESTATE", state);
		ExcelTransformListener event = EventBus.getInstance().createExcelTransform(context, feContext);
		// With no registered listener the workbook passes through unchanged; otherwise the
		// listener's returned workbook replaces it.
		if (event != null)
		{
			return event.fixExcel(context, wb);
		}
		return wb;
	}

	protected boolean executeAfterEvent(IAEModel iaeModel, Workbook workbook, FormItemModel formItemModel, BOModel boModel, FormEngineContext formEngineContext)
	{
		try
		{
			// $FORMID and $BONAME are set before FORM_AFTER_SAVE fires so its handlers know which
			// form and business object were imported.
			formEngineContext.getProcessExecutionContext().setParameter("$FORMID", formItemModel.getFormId());
			formEngineContext.getProcessExecutionContext().setParameter("$BONAME", boModel.getName());
			EventBus.getInstance().handlerFormExecuteEvent((TaskBehaviorContext) formEngineContext.getProcessExecutionContext(), formEngineContext, "FORM_AFTER_SAVE");
		}
		catch (BPMNError e1)
		{
			iaeModel.setState("fail");
			iaeModel.error(ResponseObject.newErrResponse().msg("子表导入事件处理错误: " + ExceptionUtil.getMessage(e1)).toString());
			return false;
		}
		catch (AWSException e1)
		{
			iaeModel.setState("fail");
			iaeModel.error(ResponseObject.newErrResponse().msg("子表导入事件处理错误: " + ExceptionUtil.getMessage(e1)).toString());
			return false;
		}

		try
		{
			// Uses this object's own form engine context, not the formEngineContext parameter, and
			// ignores the returned workbook, so only the listener's side effects count.
			executeWorkbookEvent(this.getFormEngineContext(), workbook, "importafter");
		}
		catch (BPMNError e1)
		{
			iaeModel.setState("fail");
			iaeModel.error(ResponseObject.newErrResponse().msg("业务事件处理错误: " + ExceptionUtil.getMessage(e1)).toString());
			return false;
		}
		catch (AWSException e1)
		{
			iaeModel.setState("fail");
			iaeModel.error(ResponseObject.newErrResponse().msg("业务事件处理错误: " + ExceptionUtil.getMessage(e1)).toString());
			return false;
		}
		return true;
	}

	/**
	 * Rewrites fields in place to business object item names, then requires them to match the
	 * form's display order exactly; returns "" on success or a localized message.
	 */
	protected String validateColumn(List<String> fields)
	{
		FormEngineContext formEngineContext = this.getFormEngineContext();

		// 表单模板定义，获取表格字段的显示顺序
		List<String> displayPolicy = this.getDisplayPolicy(formEngineContext);

		for (int i = 0; i < fields.size(); i++)
		{
			String fieldName = fields.get(i);
			// Strips the required-column marker, e.g. "AMOUNT(*)" becomes "AMOUNT".
			if (fieldName.indexOf("(*)") > -1)
			{
				fieldName = fieldName.replaceAll("\\(\\*\\)", "");
			}
			BOItemModel boItemModel = BOCache.getInstance().getBOItemModelByItemName(this.getBoModel(), fieldName);
			// The header text is then treated as a title, and the first item with an equal title
			// supplies the name; with no match the entry stays as is and fails the name check
			// below.
			if (boItemModel == null)// 可能是字段标题名称，按标题映射成为字段名称
			{
				for (BOItemModel boi : this.getBoModel().getBoItems())
				{
					if (boi.getTitle().equals(fieldName))
					{
						fields.set(i, boi.getName());
						break;
					}
				}
			}
			else if (boItemModel.getName().equalsIgnoreCase(fieldName))
			{
				fields.set(i, boItemModel.getName());
			}
		}
		// 验证列数
		if (displayPolicy.size() != fields.size())
		{
			return I18nRes.findValue("_bpm.portal", "导入文件的列数不匹配；表单列数：" + displayPolicy.size() + "，Excel文件列数：" + fields.size() + "<br>请使用系统提供的模板并删除多余的表头再尝试");
		}

		// 验证列名称是否正确
		for (int i = 0; i < fields.size(); i++)
		{
			if (!displayPolicy.get(i).equals(fields.get(i)))
			{
				return I18nRes.findValue("_bpm.portal", "导入文件的列名称不正确；表单列：" + displayPolicy.get(i) + "，Excel文件列：" + fields.get(i) + "<br>请使用系统提供的模板并删除多余的表头再尝试");
			}
		}
		return "";
	}

	/**
	 * Maps each item name to its nullable flag, so callers can look up whether a field may be left
	 * empty.
	 */
	protected JSONObject validateColumnIsNull()
	{
		JSONObject obj = new JSONObject();
		for (BOItemModel model : this.getBoModel().getBoItems())
		{
			obj.put(model.getName(), model.isNullable());
		}
		return obj;
	}

	protected FormEngine getFromEngine()
	{
		// A task-less process context gets an empty task instance id.
		String taskInstId = this.getTaskInst() != null ? this.getTaskInst().getId() : "";
		return new FormEngine(this.getUserContext(), this.getProcessInst().getId(), taskInstId, 1, 1);
	}

	/**
	 * Runs only after a successful import: closes the stream, deletes the upload, ends the SLA
	 * timing and writes the success message.
	 */
	protected void importAfterAction(IAEModel iaeModel, FileInputStream fs, SLACollectionContext slaContext, FormEngineContext formEngineContext)
	{
		try
		{
			fs.close();
			File delFile = new File(this.getFileFullName());
			delFile.delete();
		}
		catch (Exception e)
		{
		}
		FormEnginePush.getInstance().excelUploadEnd(slaContext, (TaskBehaviorContext) formEngineContext.getProcessExecutionContext());

		iaeModel.ok(ResponseObject.newOkResponse("导入成功").toString());
	}
}
