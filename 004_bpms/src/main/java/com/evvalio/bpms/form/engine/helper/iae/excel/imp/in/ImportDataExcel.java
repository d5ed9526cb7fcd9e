/*
 * Imports the first sheet of a binary .xls workbook as new rows of the form grid's business
 * object, saving every row inside one JDBC transaction. The file is opened and parsed, and the
 * "importbefore" workbook event runs. Then the header row at index 3 is read and checked with
 * validateColumn, and the defaults for fields missing from the sheet are computed once. Each data
 * row is turned into a JSON record of trimmed strings, checked for required fields, filled with
 * defaults and saved through FormEngine.saveDataAction. After the commit, the after events run,
 * then the cleanup. Any failure or a "stop" order rolls back every row saved so far.
 */
package com.evvalio.bpms.form.engine.helper.iae.excel.imp.in;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.cache.iae.IAECache;
import com.evvalio.bpms.commons.cache.iae.model.IAEModel;
import com.evvalio.bpms.commons.log.sla.collection.core.SLATimeCollectionContext;
import com.evvalio.bpms.commons.log.sla.collection.core.collector.push.FormEnginePush;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.engine.FormEngine;
import com.evvalio.bpms.form.engine.FormEngineContext;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.BPMNError;
import com.evvalio.exception.ExceptionUtil;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class ImportDataExcel extends AbstractImportFormGridData
{

	public ImportDataExcel(UserContext me, ProcessInstance processInst, TaskInstance taskInst, BOModel boModel, FormItemModel formItemModel, String fieldTableBindId, String cacheId, String fileFullName)
	{
		super(me, processInst, taskInst, boModel, formItemModel, fieldTableBindId, cacheId, fileFullName);
	}

	@Override
	public void importData()
	{
		IAEModel iaeModel = IAECache.getValue(this.getCacheId());
		HSSFWorkbook workbook = null;
		FileInputStream fs = null;
		FormItemModel formItemModel = this.getFormItemModel();
		BOModel boModel = this.getBoModel();
		// Number of sheet rows after the header, empty rows included; saved rows are counted
		// separately as nowNum.
		int total = 0;
		try
		{
			fs = new FileInputStream(this.getFileFullName());
		}
		catch (IOException e)
		{
			iaeModel.setState("fail");
			iaeModel.error(ResponseObject.newErrResponse(I18nRes.findValue(this.getAppId(), "读取文件异常")).toString());
			return;
		}
		try
		{
			// Only the binary .xls format is parsed here, which is why an IOException is reported
			// as a wrong file format.
			workbook = new HSSFWorkbook(fs);
		}
		catch (IOException e1)
		{
			iaeModel.setState("fail");
			iaeModel.error(ResponseObject.newErrResponse(I18nRes.findValue(this.getAppId(), "文件格式不正确，请检查是否xls文件")).toString());
			return;
		}
		try
		{
			// The listener may hand back a replacement workbook; the cast assumes it is still an
			// HSSFWorkbook.
			workbook = (HSSFWorkbook) executeWorkbookEvent(this.getFormEngineContext(), workbook, "importbefore");
		}
		catch (BPMNError e1)
		{
			iaeModel.setState("fail");
			iaeModel.error(ResponseObject.newErrResponse().msg("业务事件处理错误: " + ExceptionUtil.getMessage(e1)).toString());
			return;
		}
		catch (AWSException e1)
		{
			iaeModel.setState("fail");
			iaeModel.error(ResponseObject.newErrResponse().msg("业务事件处理错误: " + ExceptionUtil.getMessage(e1)).toString());
			return;
		}

		// 记录实时采集数据
		SLATimeCollectionContext slaContext = FormEnginePush.getInstance().begin();
		HSSFSheet sheet = workbook.getSheetAt(0);
		// getLastRowNum is a zero-based index. With the last row at index 10, the data rows are 4
		// to 10, giving 7; a negative total means the sheet has fewer than 4 rows.
		total = sheet.getLastRowNum() - 3;// 第4行（行号从0开始为3）是字段行，其后为数据行
		if (total < 0)
		{
			iaeModel.setState("fail");
			iaeModel.error(ResponseObject.newErrResponse(I18nRes.findValue(this.getAppId(), "文件格式不正确，请检查")).toString());
			return;
		}
		iaeModel.setTotal(Long.valueOf(total));
		int rowIndex = 3;
		HSSFRow row = sheet.getRow(rowIndex);
		if (row == null)
		{
			iaeModel.setState("fail");
			iaeModel.error(ResponseObject.newErrResponse(I18nRes.findValue(this.getAppId(), "文件格式不正确，请检查")).toString());
			return;
		}
		HSSFCell cell = row.getCell(0);
		boolean isCreate = true;

		// 判断Excel每一列是否与表单匹配
		List<String> fields = new ArrayList<String>();
		// getLastCellNum is one past the last cell index, so it equals the header's column count;
		// every data row is read with this same count.
		int lastCellNum = row.getLastCellNum();
		try
		{
			for (int i = 0; i < lastCellNum; i++)
			{
				cell = row.getCell(i);
				String fieldName = "";
				// Text from "<" onward is dropped, e.g. "AMOUNT<br>Amount" becomes "AMOUNT".
				// Because of indexOf > 0, a "<" in the first position keeps the whole text. A
				// missing or non-text header cell throws and is reported as a format error.
				if (cell.getStringCellValue().indexOf("<") > 0)
				{
					fieldName = cell.getStringCellValue().substring(0, cell.getStringCellValue().indexOf("<"));
				}
				else
				{
					fieldName = cell.getStringCellValue();
				}
				fields.add(fieldName);
			}

		}
		catch (Exception e)
		{
			iaeModel.setState("fail");
			iaeModel.error(ResponseObject.newErrResponse(I18nRes.findValue(this.getAppId(), "文件格式不正确，请检查")).toString());
			return;
		}

		String msg = validateColumn(fields);
		if (!UtilString.isEmpty(msg))
		{
			iaeModel.setState("fail");
			iaeModel.error(ResponseObject.newErrResponse(I18nRes.findValue(this.getAppId(), msg)).toString());
			return;
		}

		// 隐藏的默认值
		List<String[]> defaultValueHideColumn = new ArrayList<String[]>();
		// Items with a default value but no column in the sheet get that default computed once
		// here, and it is applied to every row.
		for (BOItemModel boi : boModel.getBoItems())
		{
			if (!UtilString.isEmpty(boi.getDefaultValue()))
			{
				if (!fields.contains(boi.getName()))
				{
					String field = boi.getName();
					String dva = FormEngineHelper.getInstance().getBoItemDefaultValue(formItemModel, null, boi, this.getUserContext(), this.getProcessInst(), this.getTaskInst());
					defaultValueHideColumn.add(new String[] { field, dva });
				}
			}
		}

		// 字段是否允许为空
		JSONObject isNulljson = validateColumnIsNull();

		// Rows are saved through this new engine's context rather than the one inherited from the
		// base class.
		FormEngine web = getFromEngine();
		FormEngineContext formEngineContext = web.getContext();
		String fieldTableBindId = this.getFieldTableBindId();
		// The extend params send the save into the given table bind instead of the usual one.
		if (!UtilString.isEmpty(fieldTableBindId))// 确定保存哪个from_table_bind_id
		{ // 通过非正常的方式指定保存入哪张表
			formEngineContext.getExtendParams().put("fieldTableBindId", fieldTableBindId);
			formEngineContext.getExtendParams().put("prevFormItemDefId", "");
		}
		rowIndex++;
		// Reached when the header row is the last row of the sheet.
		if (rowIndex > sheet.getLastRowNum())
		{
			iaeModel.setState("writing");
			iaeModel.error(ResponseObject.newErrResponse(I18nRes.findValue(this.getAppId(), "没有可以导入的数据")).toString());
			return;
		}

		int i = 0;
		Connection conn = null;

		try
		{
			// Auto-commit is off, so all rows commit together at the end or none do.
			conn = DBSql.open();
			conn.setAutoCommit(false);
			int count = 0;
			for (i = rowIndex; i <= sheet.getLastRowNum(); i++)
			{
				// 标识是否停止
				if ("stop".equals(iaeModel.getOrder()))
				{
					IAECache.removeValue(iaeModel.getId());
					conn.rollback();
					return;
				}
				row = sheet.getRow(i);
				// Rows missing from the sheet are skipped and do not count toward nowNum.
				if (row != null)
				{
					JSONObject jsonBoData = new JSONObject();
					for (int columnIndex = 0; columnIndex < lastCellNum; columnIndex++)
					{
						cell = null;
						if (row != null)
						{
							cell = row.getCell(columnIndex);
						}
						// The upper-cased name is used both as the JSON key and for the item
						// lookup.
						String fieldName = fields.get(columnIndex).toUpperCase();
						BOItemModel boItemModel = BOCache.getInstance().getBOItemModelByItemName(this.getBoModel(), fieldName);
						// Columns with security level 1 are read-only and left out of the record,
						// so their Excel values are ignored.
						int boItemSecurity = FormEngineHelper.getInstance().isBOItemSecurity(false, this.getUserContext(), this.getUserTaskModel(), formItemModel, boItemModel, formEngineContext);
						boolean uiReadonly = boItemSecurity == 1;
						if (!uiReadonly)
						{
							String value = "";
							// 单元格类型：0 数值，1 字符串，3 空白，4 布尔
							if (cell != null && cell.getCellType() != 3)
							{
								if (cell.getCellType() == 0)
								{
									short format = cell.getCellStyle().getDataFormat();
									if (format == 22)// xxxx-xx-xx xx:xx
									{
										value = UtilDate.datetimeFormat(cell.getDateCellValue());
									}
									else if (format == 14 || format == 17 || format == 31 || format == 57) // YYYY-MM-DD
									{
										value = UtilDate.dateFormat(cell.getDateCellValue());
									}
									else if (format == 21 || format == 20 || format == 32 || format == 180) // HH:MM:SS
									{
										value = UtilDate.timeFormat(cell.getDateCellValue());
									}
									else
									{
										// BigDecimal.valueOf goes through Double.toString, so 42.0
										// becomes "42.0" and is trimmed to "42", while
										// toPlainString keeps large values out of exponent form.
										BigDecimal bd = BigDecimal.valueOf(cell.getNumericCellValue());
										value = bd.toPlainString();
										if (value.endsWith(".0"))
										{
											value = value.substring(0, value.length() - 2);
										}
									}
								}
								else if (cell.getCellType() == 4)
								{
									value = String.valueOf(cell.getBooleanCellValue());
								}
								else if (cell.getCellType() == 1)
								{
									value = cell.getStringCellValue();
									value = value == null ? "" : value;
								}
							}
							value = value.trim();
							// An empty value in a non-nullable field rolls back the whole batch.
							// The reported row is i + 1, e.g. i = 4 is row 5 as Excel numbers it,
							// the first data row.
							if (value.length() == 0 && !isNulljson.getBooleanValue(fieldName))
							{
								try
								{
									conn.rollback();
								}
								catch (Exception e3)
								{
									iaeModel.setState("fail");
									iaeModel.error(ResponseObject.newErrResponse(I18nRes.findValue(this.getAppId(), "事务回滚时异常") + ExceptionUtil.getMessage(e3)).toString());
								}
								iaeModel.setState("fail");
								iaeModel.error(ResponseObject.newErrResponse(I18nRes.findValue(this.getAppId(), "第") + (i + 1) + I18nRes.findValue(this.getAppId(), "条记录插入异常：字段[") + boItemModel.getName() + "(" + FormEngineHelper.getInstance().getFieldTitle(formEngineContext, boItemModel) + ")]不能为空").toString());
								return;
							}
							// An empty but allowed value is replaced by the form's default for
							// that field.
							if (value.trim().length() == 0)
							{
								BOItemModel itemModel = BOCache.getInstance().getBOItemModelByItemName(boModel, fieldName);
								value = FormEngineHelper.getInstance().getBoItemDefaultValue(formItemModel, null, itemModel, formEngineContext, value);
							}
							jsonBoData.put(fieldName, value);
							// ID is reassigned for every writable column, so each record ends up
							// with the UUID from the last one.
							jsonBoData.put("ID", UUIDGener.getUUID());
						}
					}
					// Each row's timestamp is offset by i seconds, e.g. row index 4 gets now + 4 s
					// and index 5 gets now + 5 s, so saved rows keep the sheet's order.
					jsonBoData.put("CREATEDATE", UtilDate.datetimeFormat(new Timestamp(new Date().getTime() + i * 1000)));// 控制导入顺序
					for (String[] dval : defaultValueHideColumn)
					{
						jsonBoData.put(dval[0], dval[1]);
					}
					// isCreate is true, so every row becomes a new record, and passing conn keeps
					// the save inside this transaction.
					web.saveDataAction(formEngineContext, jsonBoData, formItemModel, isCreate, false, true, conn);
					count++;
					iaeModel.setNowNum(count);
				}
			}

			iaeModel.setState("writing");
			conn.commit();

		}
		catch (Exception e)
		{
			e.printStackTrace();
			try
			{
				conn.rollback();
			}
			catch (Exception e2)
			{
				iaeModel.setState("fail");
				iaeModel.error(ResponseObject.newErrResponse(I18nRes.findValue(this.getAppId(), "事务回滚时异常") + ExceptionUtil.getMessage(e2)).toString());
			}
			iaeModel.setState("fail");
			iaeModel.error(ResponseObject.newErrResponse(I18nRes.findValue(this.getAppId(), "第") + (i + 1) + I18nRes.findValue(this.getAppId(), "条记录插入异常：") + ExceptionUtil.getMessage(e)).toString());
			return;
		}
		finally
		{

			// Runs on every path, including the stop and required-field returns. The stream is
			// therefore already closed before importAfterAction closes it again.
			DBSql.close(conn, null, null);
			try
			{
				fs.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// 导入后事件执行
		boolean eventResult = executeAfterEvent(iaeModel, workbook, formItemModel, boModel, formEngineContext);
		if (!eventResult)
		{
			return;
		}

		// 导入后续动作
		importAfterAction(iaeModel, fs, slaContext, formEngineContext);
	}
}
