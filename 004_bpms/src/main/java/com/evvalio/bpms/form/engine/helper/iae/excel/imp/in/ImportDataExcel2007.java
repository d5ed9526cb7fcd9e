/*
 * Reads an .xlsx upload and saves the data rows of its first sheet as form records, reporting
 * progress and errors through the IAEModel found in IAECache under the cache id. The file is
 * opened and parsed, and the "importbefore" workbook event may swap the workbook. Field names come
 * from the fourth row, are checked, and BO items with defaults that the header lacks are gathered.
 * Each later row becomes a JSON object saved by saveDataAction on one shared connection with
 * auto-commit off, so the rows commit together at the end. The after event and importAfterAction
 * run only when that commit succeeds.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ImportDataExcel2007 extends AbstractImportFormGridData {

	public ImportDataExcel2007(UserContext me, ProcessInstance processInst, TaskInstance taskInst, BOModel boModel,
			FormItemModel formItemModel, String fieldTableBindId, String cacheId, String fileFullName) {
		super(me, processInst, taskInst, boModel, formItemModel, fieldTableBindId, cacheId, fileFullName);
	}

	@Override
	public void importData(){
		// The shared progress record: each failure below sets state "fail", stores an error
		// response on it and returns.
		IAEModel iaeModel = IAECache.getValue(getCacheId());
		XSSFWorkbook workbook = null;
		FileInputStream fs = null;
		FormItemModel formItemModel = getFormItemModel();
		BOModel boModel = getBoModel();
		int total = 0;
		try {
			fs = new FileInputStream(getFileFullName());
		} catch (IOException e) {
			iaeModel.setState("fail");
			iaeModel.error(ResponseObject.newErrResponse(I18nRes.findValue(getAppId(), "读取文件异常")).toString());
			return;
		}
		try {
			workbook = new XSSFWorkbook(fs);
		} catch (IOException e1) {
			iaeModel.setState("fail");
			iaeModel.error(ResponseObject.newErrResponse(I18nRes.findValue(getAppId(), "文件格式不正确，请检查是否xls文件"))
					.toString());
			return;
		}
		try {
			// The before event gets the parsed workbook and may return another one, which replaces
			// it for the rest of the import.
			workbook = (XSSFWorkbook) executeWorkbookEvent(getFormEngineContext(), workbook,
					"importbefore");
		} catch (BPMNError e1) {
			iaeModel.setState("fail");
			iaeModel.error(ResponseObject.newErrResponse()
					.msg("业务事件处理错误: " + ExceptionUtil.getMessage(e1))
					.toString());
			return;
		} catch (AWSException e1) {
			iaeModel.setState("fail");
			iaeModel.error(ResponseObject.newErrResponse()
					.msg("业务事件处理错误: " + ExceptionUtil.getMessage(e1))
					.toString());
			return;
		}
		// This SLA context is opened here and handed to importAfterAction at the very end.
		SLATimeCollectionContext slaContext = FormEnginePush.getInstance().begin();
		Sheet sheet = workbook.getSheetAt(0);
		// Rows 0 to 3 are header area, so a sheet whose last row index is 10 reports 7 rows,
		// indices 4 to 10. Null rows count toward this total but are skipped later.
		total = sheet.getLastRowNum() - 3;
		iaeModel.setTotal(Long.valueOf(total));
		int rowIndex = 3;
		Row row = sheet.getRow(rowIndex);
		if (row == null) {
			iaeModel.setState("fail");
			iaeModel.error(ResponseObject.newErrResponse(I18nRes.findValue(getAppId(), "没有可以导入的数据")).toString());
			return;
		}
		Cell cell = row.getCell(0);
		boolean isCreate = true;
		// the fourth row holds the field names
		rowIndex = 3;
		row = sheet.getRow(rowIndex);
		List<String> fields = new ArrayList<String>();
		// The header's cell count fixes the column loop for every data row, so data cells right of
		// the last header cell are ignored.
		int lastCellNum = row.getLastCellNum();
		for (int i = 0; i < lastCellNum; i++) {
			cell = row.getCell(i);
			String fieldName = "";
			String headerValue = cell == null ? "" : cell.toString();
			// Text before "<" is the field name, so "NAME<Name>" gives "NAME". The check is "> 0",
			// so a header that starts with "<" is kept whole.
			if (headerValue.indexOf("<") > 0) {
				fieldName = headerValue.substring(0, headerValue.indexOf("<"));
			} else {
				fieldName = headerValue;
			}
			fields.add(fieldName);
		}
		String msg = validateColumn(fields);
		if (!UtilString.isEmpty(msg)) {
			iaeModel.setState("fail");
			iaeModel.error(ResponseObject.newErrResponse(I18nRes.findValue(getAppId(), msg)).toString());
			return;
		}
		// Each pair holds a field name and its default, worked out once here and written into
		// every row.
		List<String[]> defaultValueHideColumn = new ArrayList<>();
		for (BOItemModel boi : boModel.getBoItems()) {
			if (!UtilString.isEmpty(boi.getDefaultValue()) && !fields.contains(boi.getName())) {
				String field = boi.getName();
				String dva = FormEngineHelper.getInstance().getBoItemDefaultValue(formItemModel, null, boi,
						getUserContext(), getProcessInst(), getTaskInst());
				defaultValueHideColumn.add(new String[] { field, dva });
			}
		}
		// fastjson's getBooleanValue returns false for a missing key, so a field absent from this
		// object counts as required below.
		JSONObject isNulljson = validateColumnIsNull();
		FormEngine web = getFromEngine();
		FormEngineContext formEngineContext = web.getContext();
		String fieldTableBindId = getFieldTableBindId();
		if (!UtilString.isEmpty(fieldTableBindId)) {
			formEngineContext.getExtendParams().put("fieldTableBindId", fieldTableBindId);
			formEngineContext.getExtendParams().put("prevFormItemDefId", "");
		}
		rowIndex++;
		// A header with no data rows after it ends here with an error, but the state is set to
		// "writing", not "fail".
		if (rowIndex > sheet.getLastRowNum()) {
			iaeModel.setState("writing");
			iaeModel.error(ResponseObject.newErrResponse(I18nRes.findValue(getAppId(), "没有可以导入的数据")).toString());
			return;
		}
		int i = 0;
		Connection conn = null;
		try {
			conn = DBSql.open();
			// With auto-commit off, every saved row stays pending until the commit after the loop,
			// so any failure or stop discards the whole batch.
			conn.setAutoCommit(false);
			int count = 0;
			for (i = rowIndex; i <= sheet.getLastRowNum(); i++) {
				// The stop order is checked before each row; rolling back drops rows already saved
				// and the model is removed from the cache.
				if ("stop".equals(iaeModel.getOrder())) {
					IAECache.removeValue(iaeModel.getId());
					conn.rollback();
					return;
				}
				row = sheet.getRow(i);
				// Empty sheet rows are skipped without raising the progress count.
				if (row != null) {
					JSONObject jsonBoData = new JSONObject();
					for (int column = 0; column < lastCellNum; column++) {
						cell = null;
						if (row != null) {
							cell = row.getCell(column);
						}
						String fieldName = fields.get(column).toUpperCase();
						BOItemModel boItemModel = BOCache.getInstance().getBOItemModelByItemName(getBoModel(),
								fieldName);
						// A column for which the security check returns 1 is left out of the row's
						// JSON.
						if (FormEngineHelper.getInstance().isBOItemSecurity(false, getUserContext(), getUserTaskModel(),
								formItemModel, boItemModel, formEngineContext) == 1) {
							continue;
						}
						String value = "";
						// cell types: 0 numeric, 1 string, 3 blank, 4 boolean
						if (cell != null && cell.getCellType() != 3) {
							if (cell.getCellType() == 0) {
								short format = cell.getCellStyle().getDataFormat();
								// These data-format indexes are output as a date string, and the
								// next group as hours and minutes; other numbers stay plain
								// numbers.
								if (format == 14 || format == 31 || format == 57 || format == 58) {
									value = UtilDate.dateFormat(cell.getDateCellValue());
								} else if (format == 20 || format == 32 || format == 180 || format == 181) {
									value = new SimpleDateFormat("HH:mm").format(cell.getDateCellValue());
								} else {
									// BigDecimal.valueOf and toPlainString avoid exponent form, so
									// 1.5E10 becomes "15000000000". A trailing ".0" is cut, so
									// 42.0 becomes "42".
									BigDecimal bd = BigDecimal.valueOf(cell.getNumericCellValue());
									value = bd.toPlainString();
									if (value.endsWith(".0")) {
										value = value.substring(0, value.length() - 2);
									}
								}
							} else if (cell.getCellType() == 4) {
								value = String.valueOf(cell.getBooleanCellValue());
							} else if (cell.getCellType() == 1) {
								value = cell.getStringCellValue();
								value = value == null ? "" : value;
							}
						}
						// Newlines become the "__eol__" marker before trimming, so a trailing line
						// break keeps its place in the value.
						value = new UtilString(value).replace("\n", "__eol__");
						value = value.trim();
						// An empty required cell rolls back the batch and fails with i + 1, the
						// row's 1-based sheet number.
						if (value.length() == 0 && isNulljson.getBooleanValue(fieldName) == false) {
							try {
								conn.rollback();
							} catch (Exception e3) {
								iaeModel.setState("fail");
								iaeModel.error(ResponseObject.newErrResponse(I18nRes.findValue(getAppId(), "事务回滚时异常") + ExceptionUtil.getMessage(e3)).toString());
							}
							iaeModel.setState("fail");
							iaeModel.error(ResponseObject.newErrResponse(I18nRes.findValue(getAppId(), "第") + (i + 1)
									+ I18nRes.findValue(getAppId(), "条记录插入异常：字段[") + boItemModel.getName() + "("
									+ FormEngineHelper.getInstance().getFieldTitle(formEngineContext, boItemModel)
									+ ")]不能为空").toString());
							return;
						} else if (value.trim().length() == 0) {
							BOItemModel itemModel = BOCache.getInstance().getBOItemModelByItemName(boModel, fieldName);
							value = FormEngineHelper.getInstance().getBoItemDefaultValue(formItemModel, null, itemModel,
									formEngineContext, value);
						}
						jsonBoData.put(fieldName, value);
						// A new ID is generated for every saved column, and only the last one remains.
						jsonBoData.put("ID", UUIDGener.getUUID());
					}
					// Adding i seconds to the current time gives each row a distinct, rising
					// creation time, so row index 4 gets now plus 4 seconds.
					jsonBoData.put("CREATEDATE",
							UtilDate.datetimeFormat(new Timestamp(new Date().getTime() + i * 1000)));
					for (String[] dval : defaultValueHideColumn) {
						jsonBoData.put(dval[0], dval[1]);
					}
					// Every row is saved as a new record (isCreate stays true) on the shared
					// transaction connection.
					web.saveDataAction(formEngineContext, jsonBoData, formItemModel, isCreate, false, true, conn);
					count++;
					// nowNum counts saved rows and, with the total set earlier, shows progress.
					iaeModel.setNowNum(count);
				}
			}
			iaeModel.setState("writing");
			conn.commit();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				conn.rollback();
			} catch (Exception e2) {
				iaeModel.setState("fail");
				iaeModel.error(ResponseObject.newErrResponse(I18nRes.findValue(getAppId(), "事务回滚时异常") + ExceptionUtil.getMessage(e2)).toString());
			}
			iaeModel.setState("fail");
			iaeModel.error(ResponseObject.newErrResponse(I18nRes.findValue(getAppId(), "第") + (i + 1)
					+ I18nRes.findValue(getAppId(), "条记录插入异常：") + ExceptionUtil.getMessage(e).replace("\"", "")).toString());
			return;
		} finally {
			// This runs on every exit from the transaction block, including the stop and
			// required-field returns, closing the connection and the file stream.
			DBSql.close(conn, null, null);
			try {
				fs.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// A false result from the after event ends the import, so importAfterAction is skipped.
		boolean eventResult = executeAfterEvent(iaeModel, workbook, formItemModel, boModel, formEngineContext);
		if (!eventResult) {
			return;
		}
		importAfterAction(iaeModel, fs, slaContext, formEngineContext);
	}
}
