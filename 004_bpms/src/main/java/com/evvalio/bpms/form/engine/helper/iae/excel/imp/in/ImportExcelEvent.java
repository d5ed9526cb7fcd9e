/*
 * Imports the rows of an uploaded Excel file into the form's BO table and reports progress and
 * failures through a shared IAEModel found by cache id. importData first builds a Workbook for a
 * before-import event, then counts rows for the progress total. It then streams the sheet through
 * ExcelDataHandler, which saves one record per data row on a single non-autocommit connection. The
 * transaction is committed only after the whole sheet has been read, followed by the after-import
 * event and action. Any failure sets the model state to "fail" with an error response and rolls
 * back what was not yet committed.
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
import com.evvalio.bpms.org.expimp.util.ExcelReader;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.exception.BPMNError;
import com.evvalio.exception.ExceptionUtil;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ImportExcelEvent extends AbstractImportFormGridData {
	
	public ImportExcelEvent(UserContext me, ProcessInstance processInst, TaskInstance taskInst, BOModel boModel,
			FormItemModel formItemModel, String fieldTableBindId, String cacheId, String fileFullName) {
		super(me, processInst, taskInst, boModel, formItemModel, fieldTableBindId, cacheId, fileFullName);
	}

	@Override
	public void importData() {
		
		// The same IAEModel carries state, errors, total and current count for the caller, and the
		// handler reads its order field to detect a "stop" request.
		IAEModel iaeModel = IAECache.getValue(this.getCacheId());
		
		// Separate streams are needed because building the workbook consumes one and counting
		// consumes the other; the row pass opens a third.
		FileInputStream fsCount = null;
		FileInputStream fs = null;
		try {
			fs = new FileInputStream(this.getFileFullName());
			fsCount = new FileInputStream(this.getFileFullName());
		} catch (IOException e1) {
			iaeModel.setState("fail");
			iaeModel.error(ResponseObject.newErrResponse(
					I18nRes.findValue(this.getAppId(), "读取文件异常")).toString());
			return;
		}
		
		FormEngine web = this.getFromEngine();
		FormEngineContext formEngineContext= this.getFormEngineContext();
		
		String fieldTableBindId = this.getFieldTableBindId();
		// Only a bound grid field puts these keys into the context's extend params, which are
		// shared with the save calls made later.
		if (!UtilString.isEmpty(fieldTableBindId)) {
			formEngineContext.getExtendParams().put("fieldTableBindId", fieldTableBindId);
			formEngineContext.getExtendParams().put("prevFormItemDefId", "");
		}
		
		Workbook workbook = null;
		try {
			//xlsx
			if (this.getFileFullName().toLowerCase().endsWith("xlsx")) {
				workbook = new XSSFWorkbook(fs);
			}
			if (this.getFileFullName().toLowerCase().endsWith("xls")) {
				workbook = new HSSFWorkbook(fs);
			}
			 // The before-import event may replace the workbook or return null, and the null check
			 // below treats null as the event blocking the import.
			 workbook = executeWorkbookEvent(getFormEngineContext(),workbook,"importbefore");
		} catch (IOException e1) {
			e1.printStackTrace();
			iaeModel.setState("fail");
			iaeModel.error(ResponseObject.newErrResponse(
					I18nRes.findValue(this.getAppId(), "文件格式不正确，请检查是否xls文件")).toString());
			return;
		}catch(BPMNError e1){
			e1.printStackTrace();
			iaeModel.setState("fail");
			iaeModel.error(
					ResponseObject.newErrResponse().msg("业务事件处理错误: " + ExceptionUtil.getMessage(e1))
				.toString());
			return;
		}catch(AWSException e1){
			e1.printStackTrace();
			iaeModel.setState("fail");
			iaeModel.error(
					ResponseObject.newErrResponse().msg("业务事件处理错误: " + ExceptionUtil.getMessage(e1))
				.toString());
			return;//stop
		}

		if (workbook == null) {
			iaeModel.setState("fail");
			iaeModel.error(ResponseObject.newErrResponse().msg("业务事件阻止了该操作，原因：导入资源被置空").toString());
			return;
		}
		
		
		// The SLA context started here is handed to importAfterAction once the rows are committed.
		SLATimeCollectionContext slaContext = FormEnginePush.getInstance().begin();
		
		try {
			ExcelReader er = new ExcelReader();
			
			if (this.getFileFullName().toLowerCase().endsWith(".xls")) { // 后缀xls
				// The total is the reader's count minus a fixed offset that differs by format. A
				// failure here records "fail" but does not return, so the write phase still runs.
				iaeModel.setTotal(er.readXlsCount(fsCount) - 3);
			} else {
				// 2007格式
				OPCPackage pkg = OPCPackage.open(fsCount);
				iaeModel.setTotal(er.readSheetCount(pkg) - 4);
			}
			fsCount.close();
		} catch (Exception e) {
			e.printStackTrace();
			iaeModel.setState("fail");
			iaeModel.error(ResponseObject.newErrResponse(
					I18nRes.findValue(this.getAppId(), ExceptionUtil.getMessage(e))).toString());
		}
		Connection conn = null;
		try {
			conn = DBSql.open();
			// Auto-commit is off so every row saved by the handler belongs to one transaction,
			// which becomes visible only at the commit below.
			conn.setAutoCommit(false);

			ExcelReader er = new ExcelReader();
			// The handler gets this same connection, so its saves and rollbacks act on this
			// transaction.
			er.setRowHandler(new ExcelDataHandler(iaeModel, web, conn));

			 // A fresh stream is opened because the first one was already read while building the
			 // workbook.
			 fs = new FileInputStream(this.getFileFullName());
			if (this.getFileFullName().toLowerCase().endsWith(".xls")) {
				er.readXls(fs);
			} else {
				// 2007格式
				OPCPackage pkg = OPCPackage.open(fs);
				er.readSheet(pkg);
			}			
			
			
			
			iaeModel.setState("writing");//写入中
			
			conn.commit();

			// 执行导入后事件
			boolean eventResult =  executeAfterEvent(iaeModel,workbook,this.getFormItemModel(),this.getBoModel(),formEngineContext);
			if(!eventResult){
				return;
			}
			// 执行导入后动作
			importAfterAction(iaeModel,fs,slaContext,formEngineContext);
	
		} catch (BPMNError  e) {
			e.printStackTrace();
			try {
				// The rollback undoes saved rows only if the failure came before the commit above.
				conn.rollback();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			iaeModel.setState("fail");
			iaeModel.error(ResponseObject.newErrResponse(
					I18nRes.findValue(this.getAppId(), ExceptionUtil.getMessage(e))).toString());
		} catch (Exception e) {
			e.printStackTrace();
			try {
				conn.rollback();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			iaeModel.setState("fail");
			iaeModel.error(ResponseObject.newErrResponse(
					I18nRes.findValue(this.getAppId(), ExceptionUtil.getMessage(e))).toString());
		} finally {
			// Runs on every exit after the connection is opened, including the early return after
			// the after-event.
			DBSql.close(conn);	
		}
	
	}
	
	
	/**
	 * Receives each sheet row from ExcelReader: it skips leading rows, reads the header row into
	 * field names and collects default-value overrides, then saves every later row.
	 */
	public class ExcelDataHandler extends ExcelReader.AbstRowHandler {
		/**
		 * Row indexes start at 0: rows 0 to 2 are skipped, row 3 is the header, and rows from 4 on
		 * are data.
		 */
		private final int TITLEROWNUM = 3;
		private List<String> fields = new ArrayList<String>();		
		private List<BOItemModel> boItemList = new ArrayList<BOItemModel>();
		/**
		 * Always true, so every saved row is a new record.
		 */
		boolean isCreate = true;
		private Connection conn = null;
		private IAEModel iaeModel;
		private FormEngine web;
		/**
		 * Filled from the outer class when the handler is built, and keyed by field name.
		 */
		private JSONObject isNulljson = validateColumnIsNull();
		/**
		 * Holds name and default value pairs for BO items that have a non-sequence default and no
		 * column in the file.
		 */
		private List<String[]> defaultValueHideColumn = new ArrayList<String[]>();
		/**
		 * Holds name and default value pairs for read-only items when the runtime setting forbids
		 * importing read-only columns.
		 */
		private List<String[]> defaultValueDisallowModifyColumn = new ArrayList<String[]>();

		public ExcelDataHandler(IAEModel iaeModel,FormEngine web,Connection conn) {
			this.iaeModel = iaeModel;
			this.conn= conn;
			this.web =web;
		}
		
		public List<BOItemModel> getFields() {
			return boItemList;
		}

		public void optRow(int sheetIndex, int curRow, String[] colList) {
			// The stop request is checked on every row, so each later row removes the cache entry
			// again and rolls back again.
			if ("stop".equals(iaeModel.getOrder())) {
				IAECache.removeValue(iaeModel.getId());
				try {
					conn.rollback();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				return;
			}
			if (curRow < TITLEROWNUM)
				return;
			if (curRow == TITLEROWNUM) {
				//每次导入重新读取一次字段表头Title
				for (String cellValue : colList) {
					// Header text is cut at the first "<" when it is not at the start, so
					// "AMOUNT<Sum>" becomes "AMOUNT", while "<x>" is kept whole.
					fields.add(cellValue.indexOf("<") > 0 ? cellValue.substring(0, cellValue.indexOf("<")) : cellValue);
				}

				String msg =validateColumn(fields);
				if (!UtilString.isEmpty(msg)) {
					iaeModel.setState("fail");
					iaeModel.error(ResponseObject.newErrResponse(
							I18nRes.findValue(getAppId(), msg)).toString());
					throw new AWSForbiddenException(msg);
				}
				for(BOItemModel boi : getBoModel().getBoItems()) {
					for(String f : fields) {
					 if(boi.getName().equals(f)) {
						 boItemList.add(boi);
						 break;
					 }
					}
					 // A default that is a sequence expression is not collected, so such items get
					 // no value here.
					 if(!UtilString.isEmpty(boi.getDefaultValue()) && !fields.contains(boi.getName())) {
							 if(FormEngineHelper.getInstance().isSequenceExp(boi.getDefaultValue())){
							 }else {
								 String field =  boi.getName();
							     String dva =FormEngineHelper.getInstance().getBoItemDefaultValue(getFormItemModel(), null, boi, getUserContext(),getProcessInst(),getTaskInst());
								 defaultValueHideColumn.add(new String[] {field,dva});
							 }
					 }
					 /**
						 * 获取表单布局设置项，是否允许导入更改只读列配置。
						 * 如果为false，需要获取默认值，进行入库操作
						 */
					 String readonlyAllowImport = FormEngineHelper.getInstance().getFormRuntimeParamVal("readonlyAllowImport");
					 // The setting is read once per BO item. Only the exact string "false" turns
					 // on the read-only default handling.
					 if("false".equals(readonlyAllowImport)) {
							int boItemSecurity = FormEngineHelper.getInstance().isBOItemSecurity(false, getUserContext(), getUserTaskModel(), getFormItemModel(),boi, getFormEngineContext());
							boolean uiReadonly = boItemSecurity == 1 ? true :false;
							if(uiReadonly) {
								 String field =  boi.getName();
							     String dva =FormEngineHelper.getInstance().getBoItemDefaultValue(getFormItemModel(), null, boi, getUserContext(),getProcessInst(),getTaskInst());
								 defaultValueDisallowModifyColumn.add(new String[] {field,dva});
							}
							 // An item that matches both read-only checks is added twice with the
							 // same default value.
							 if(boi.getComponentExtendCode().toLowerCase().indexOf("readonly")>-1) {
								 String field =  boi.getName();
							     String dva =FormEngineHelper.getInstance().getBoItemDefaultValue(getFormItemModel(), null, boi, getUserContext(),getProcessInst(),getTaskInst());
								 defaultValueDisallowModifyColumn.add(new String[] {field,dva});
							 }
						 }
				}
			} else {
				insertRow(curRow, colList);
			}
			
		}
		
		// 插入数据库表
		private boolean insertRow(int curRow, String[] colList) {
			JSONObject jsonBoData = new JSONObject();
			for (int i = 0; i < colList.length; i++) {
				// Cells beyond the header width are ignored, and a short row leaves its later
				// fields out of the record.
				if(fields.size()==i) break;
				String fieldName = fields.get(i);
				BOItemModel boItemModel = BOCache.getInstance().getBOItemModelByItemName(getBoModel(), fieldName);
				String value = colList[i];//当前行第i列的值
				// Line breaks inside a cell are stored as the "__eol__" marker.
				value = new UtilString(value).replace("\n", "__eol__");
				value = value.trim();
				// fastjson's getBooleanValue returns false for a missing key, so a field absent
				// from isNulljson is treated as required.
				if (value.length() == 0 && !isNulljson.getBooleanValue(fieldName)) {
					try {
						this.conn.rollback();
					} catch (Exception e3) {
						this.iaeModel.setState("fail");
						this.iaeModel.error(ResponseObject.newErrResponse(I18nRes.findValue(getAppId(),"事务回滚时异常") + ExceptionUtil.getMessage(e3)).toString());
					}
					// curRow + 1 turns the zero-based index into the row number the user sees;
					// curRow 4 is reported as row 5.
					String error = I18nRes.findValue(getAppId(), getUserContext().getLanguage(),
							"文件序号第{0}行，记录插入异常：字段[{1}({2})]不能为空",
							new Object[] { curRow+1,fieldName,
									FormEngineHelper.getInstance().getFieldTitle(getFormEngineContext(), boItemModel)});
					iaeModel.setState("fail");
					iaeModel.error(ResponseObject.newErrResponse(error).toString());
					throw new AWSDataAccessException(error);
				}
			
				if(value.trim().length()==0) {
				    BOItemModel itemModel = BOCache.getInstance().getBOItemModelByItemName(getBoModel(), fieldName);
					value =	FormEngineHelper.getInstance().getBoItemDefaultValue(getFormItemModel(), null,
						itemModel,getFormEngineContext().getUserContext(),getFormEngineContext().getProcessExecutionContext().getProcessInstance(),getFormEngineContext().getProcessExecutionContext().getTaskInstance());
				}
				
				jsonBoData.put(fieldName, value);
				// The ID is overwritten on every column, so one fresh UUID per row is kept. A row
				// with no cells gets none.
				jsonBoData.put("ID", UUIDGener.getUUID());
			}
			// Each row's timestamp is moved forward by curRow seconds, so with curRow 4 and 7 the
			// two records are stamped 4 s and 7 s ahead of now, keeping file order.
			jsonBoData.put("CREATEDATE",UtilDate.datetimeFormat(new Timestamp(new Date().getTime()+curRow * 1000)));
			
			// These defaults are applied after the file values, so they replace any value the file
			// gave for those columns.
			for(String[] dval:defaultValueHideColumn) {
				jsonBoData.put(dval[0],dval[1]);
			}
			for(String[] dval:defaultValueDisallowModifyColumn) {
				jsonBoData.put(dval[0],dval[1]);
			}
			
			// The save uses the import transaction's connection, so nothing is committed here.
			int r = web.saveDataAction(getFormEngineContext(), jsonBoData,getFormItemModel(), isCreate, false,true,conn);
			
			// A result of -9 means a business event stopped the save, and the exception ends the
			// read.
			if(r==-9){ //符合停止
				throw new AWSException("业务事件阻止了该操作，原因：业务事件返回false结果");
			}
			
			// Progress counts data rows from 1: curRow 4, the first data row, sets nowNum to 1.
			iaeModel.setNowNum(curRow - 3);
		
			return true;
		}

	}

}
