/*
 * Reads one Excel workbook per form key, turns its rows into ImportModel trees, checks them, and
 * then writes them to business-object tables inside one JDBC transaction. Sheet 0 holds the main
 * rows. Each later sheet is matched to the BO name at the same position in the form's configured
 * sheet list and holds child or grid-detail rows. Such a row points at its parent through the
 * Excel row number in its _mainIndex column. initSheetHeader fills validateTotal and sheetHeader,
 * validate builds importMap and wholeValidateResult, and executeImport writes what importMap
 * holds, so validate must run before executeImport. The report methods read these maps and the
 * success counters that the import fills.
 */
package com.evvalio.bpms.dw.exec.imp.impl;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.dw.exec.event.ideimport.DataWindowImportEvent;
import com.evvalio.bpms.dw.exec.imp.BatchImport;
import com.evvalio.bpms.dw.exec.imp.cache.ImportManager;
import com.evvalio.bpms.dw.exec.imp.cache.ImportTaskCache;
import com.evvalio.bpms.dw.exec.imp.model.ImportModel;
import com.evvalio.bpms.dw.exec.imp.model.ValidateResult;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.org.expimp.util.ExcelReader;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.ui.common.datetime.FormUIComponentDateTimeImpl;
import com.evvalio.bpms.ui.common.time.FormUIComponentTimeImpl;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.BOQueryAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * <p>标题:业务数据导入</p>
 * <p>描述:BO数据导入</p>
 */
public class BOImport extends BatchImport implements ExcelReader.RowHandler {
	private static final long serialVersionUID = -3567465925610050356L;

	/**
	 * Kept main rows, keyed by the form key from fileToImports; each model carries its child rows
	 * and, below them, grid-detail rows. validate replaces the whole map, batchInsert and the
	 * report methods read it, and importBeforeEvent may store a list back under a key rebuilt from
	 * the same two parts.
	 */
	private Map<String, List<ImportModel>> importMap = new HashMap<>();
	/**
	 * Index of the header row in every sheet; data rows start at the next index. Rows are reported
	 * as index + 1, so messages and _mainIndex values use Excel's 1-based numbering: sheet index 4
	 * is row 5.
	 */
	private int headerRowIndex = 0;
	/**
	 * Size of one insert slice; batchInsert sets it for each form, before cutting that form's rows
	 * into slices.
	 */
	private int BATCH_SIZE=500;

	/**
	 * All arguments are handed to BatchImport; this class reads them back through the inherited
	 * fields fileToImports, config, importStrategy, dwTitle and dwViewId.
	 */
	public BOImport(String id, String sid, String appId, String processGroupId, Map<String, String> fileToImports,
			String config,String importStrategy ,String dwTitle,String dwViewId) {
		super(id, sid, appId, processGroupId,fileToImports,config,importStrategy,dwTitle,dwViewId);
	}
	
	/**
	 * Builds importMap and wholeValidateResult from the uploaded files; headers, when given,
	 * replaces defaultHeader as the column-to-field mapping per form and BO. For each form it
	 * makes three passes over the workbook: main rows with their matching child and grid-detail
	 * rows, then a scan of the child sheets for rows that attached nowhere, then the same scan for
	 * grid-detail sheets. When the loop finishes, the job is registered in ImportManager with
	 * progress 100.
	 */
	@Override
	public void validate(JSONObject headers){
		// Resetting progress, both result maps and validNum lets validate run again on the same
		// object without mixing in results from an earlier run.
		this.setValidateProgress(0);
		wholeValidateResult = new HashMap<String, List<ValidateResult>>();
		int validNum = 0;
		importMap = new HashMap<String, List<ImportModel>>();
		long langTime = System.currentTimeMillis();
		//如果需要导入的内容为空则直接完成
		if(fileToImports.keySet().size()==0){
			// With nothing to import, the job is registered and marked complete at once.
			ImportManager.getInstance().put(getId(), this, true);
			this.setValidateProgress(100);
		}else{
		for (String formDefId:fileToImports.keySet()){
			String fileToImport = fileToImports.get(formDefId);
			boolean isE2007 = false;    //判断是否是excel2007格式
			// Names ending in "xlsx", in any case, use XSSF, and every other name is opened as .xls.
			if(fileToImport.toLowerCase().endsWith("xlsx"))
				isE2007 = true;
			
			try {
				// The POI constructor loads the whole workbook into memory, so the stream can be
				// closed right after and all later reads go through wb.
				InputStream input = new FileInputStream(fileToImport);  //建立输入流
				// The form config supplies maxRow, the event list, sheetList and sheetInfos. In
				// sheetList, entry k names the BO read from sheet k, and entry 0 is the main BO.
				// sheetInfos marks which BOs are grid-detail tables and names their parent BO.
				JSONObject formConfig = this.getFormConfig(formDefId);
				int maxRow = formConfig.getIntValue("maxRow");
				JSONArray javaEvents = formConfig.getJSONArray("javaEvents");
				List<String> sheetList = (List<String>) formConfig.get("sheetList");
				JSONObject sheetInfos = (JSONObject) formConfig.get("sheetInfos");
				Sheet sheet = null;
				Workbook wb = null;
				JSONArray header = null;
				if(isE2007){
					wb = new XSSFWorkbook(input);
					sheet = wb.getSheetAt(0);
				}else{
					wb = new HSSFWorkbook(input);
					sheet = wb.getSheetAt(0);
				}
				input.close();
				// getLastRowNum is the 0-based index of the last row, so with the header at index
				// 0 it equals the number of data rows, and 0 means a header only. With maxRow 100,
				// a last index of 100 passes, while 101 falls to the else branch that reports the
				// limit.
				if(sheet.getLastRowNum()>0&&sheet.getLastRowNum()<=maxRow){
					// validNum counts every main row index visited, blank or missing rows
					// included, plus each child and grid row that gets attached; it drives the
					// progress figure.
					for (int i=headerRowIndex+1;i<=sheet.getLastRowNum();i++){
						validNum++;
						// header is looked up again for each main row because the child loop below
						// reassigns the same variable to a child sheet's columns.
						if(headers!=null){
							header = headers.getJSONObject(formDefId).getJSONArray(sheetList.get(0));
						}else{
							header = defaultHeader.getJSONObject(formDefId).getJSONArray(sheetList.get(0));
						}
						Row row = sheet.getRow(i);
						if(row!=null){
							ImportModel impModel = new ImportModel();
							// The stored row number is the 1-based Excel row; child sheets refer
							// to their parent by this number.
							impModel.setRow(i+1);
							impModel.setFormDefId(formDefId);
							impModel.setBoDefName(sheetList.get(0));
							impModel.setSheetName(sheet.getSheetName());
							boolean rowIsEmpty = true;
							// Column j maps to header entry j, and parseCell writes the cell into
							// the row's BO under that entry's name even when blank, so every
							// mapped field is present. Emptiness is judged from the returned text,
							// because parseCell cannot change the caller's rowIsEmpty variable.
							for (int j=0;j<header.size();j++){
								Cell cell = row.getCell(j);
								String cellValue = parseCell(cell, impModel, rowIsEmpty, j, header);
								if(!UtilString.isEmpty(cellValue)){
									rowIsEmpty = false;
								}
							}
							Sheet childSheet = null;
							Map<String, List<ImportModel>> childrenMap=new HashMap<String, List<ImportModel>>();
							// For the current main row, each non-grid child sheet is scanned in
							// full, and rows whose _mainIndex equals this row's Excel number are
							// collected, so a child sheet is read once per main row. Grid-detail
							// sheets are not scanned here; setFieldTableListBySheet hangs them
							// under the matching child.
							for (int s=1;s<sheetList.size();s++){
								String boDefName = sheetList.get(s);
								JSONObject sheetInfo = sheetInfos.getJSONObject(boDefName);
								if(!"true".equals(sheetInfo.getString("isFieldTable"))){
									if(headers!=null){
										header = headers.getJSONObject(formDefId).getJSONArray(boDefName);
									}else{
										header = defaultHeader.getJSONObject(formDefId).getJSONArray(boDefName);
									}
									try {
										childSheet=wb.getSheetAt(s);
										if(childSheet.getLastRowNum()>0&&childSheet.getLastRowNum()<=maxRow){
											List<ImportModel> children=new ArrayList<ImportModel>();
											for (int m=headerRowIndex+1;m<=childSheet.getLastRowNum();m++){
												row = childSheet.getRow(m);
												if(row!=null){
													ImportModel impModelChild = new ImportModel();
													impModelChild.setRow(m+1);
													impModelChild.setBoDefName(boDefName);
													impModelChild.setSheetName(childSheet.getSheetName());
													boolean childRowIsEmpty = true;
													// The link column is the first header entry named
													// _mainIndex; without such an entry, column 0 serves
													// as the link.
													int mainIndex=0;
													for (int h=0;h<header.size();h++){
														String name=header.getJSONObject(h).getString("name");
														if(name.equals("_mainIndex")){
															mainIndex=h;
															break;
														}
													}
													Cell mainCell = row.getCell(mainIndex);
													// Reading the link cell also stores its value in the
													// child's BO, so the link column travels on as an
													// ordinary field value.
													String cellValue = parseCell(mainCell, impModelChild, childRowIsEmpty, mainIndex, header);
													
													// Matching is by text: a main row at index 4 is
													// Excel row 5, so only children whose link reads "5"
													// attach. A numeric cell holding 5 arrives as "5"
													// because parseCell strips the trailing ".0".
													// Children attached to a main row that turns out
													// blank are lost with it, since blank main rows are
													// not kept.
													if(cellValue.equals(i+1+"")){
														validNum++;
														for (int h=0;h<header.size();h++){
															Cell cell = row.getCell(h);
															parseCell(cell, impModelChild, childRowIsEmpty, h, header);
														}
														// validateRow returns null when the validation event
														// returns no BO; such a child is dropped and no grid
														// details are looked up for it. For a kept child,
														// grid rows pointing at the child's own Excel row (m
														// + 1) are attached, and validNum comes back raised
														// by their count.
														impModelChild = this.validateRow(impModelChild, javaEvents);
														if(impModelChild!=null){
															validNum = setFieldTableListBySheet(formDefId, sheetInfos, boDefName, sheetList, wb, impModelChild, headers, javaEvents, m, validNum, maxRow);
															children.add(impModelChild);
														}
													}
												}
											}
											childrenMap.put(boDefName, children);
										}
									} catch (Exception e) {
										// A failure while reading a child sheet, such as a missing
										// sheet at that index, is filed under the child BO name
										// once per affected main row; the other child sheets are
										// still read.
										ValidateResult validateResult = ValidateResult.newErrorResult();
										validateResult.setMsg("第"+(i+1)+"行的子表数据读取失败："+e.getMessage());
										List<ValidateResult> vs = wholeValidateResult.get(boDefName);
										if(vs==null){
											vs = new ArrayList<ValidateResult>();
										}
										vs.add(validateResult);
										wholeValidateResult.put(boDefName, vs);
									}
								}
							}
							// The children map is attached even when empty, so later code iterates
							// getChildren without a null check.
							impModel.setChildren(childrenMap);
							// Blank main rows are skipped entirely: they are not checked, not
							// kept, and do not move progress.
							if(!rowIsEmpty){
								impModel = this.validateRow(impModel, javaEvents);
								if(impModel!=null){
									List<ImportModel> importModels = new ArrayList<ImportModel>();
									if(importMap.containsKey(formDefId)){
										importModels = importMap.get(formDefId);
									}
									importModels.add(impModel);				
									importMap.put(formDefId, importModels);
								}
								// The denominator validateTotal is summed by initSheetHeader from
								// every sheet's last row index. For example, validNum 50 and
								// validateTotal 200 give (5000 - 1) / 200, which ends as 24 after
								// the cast.
								double progress=(validNum*100-1)/validateTotal;
								setValidateProgress((int)progress);
							}
						}
					}
					//判断主从表数据是否重复
					if("update".equals(importStrategy)&&importMap.containsKey(formDefId)){
						// Under the update strategy, the kept main rows and their children are
						// checked against the database, so rows whose key fields match no record,
						// or several records, are flagged before import.
						List<ImportModel> importModels = importMap.get(formDefId);
						JSONObject config = this.getFormConfig(formDefId);
						String strategybase = config.getString("strategybase");
						//判断bo key字段是否唯一
						this.validateUpdateKey(importModels,strategybase);
					}

					// Second pass, over non-grid child sheets only. It reports rows that the first
					// pass never attached: the link is blank while other cells are filled, the
					// link is not an integer, or it names a row with no kept main row. Sheets
					// longer than maxRow get an error; any other exception on a sheet is ignored.
					for (int s=1;s<sheetList.size();s++){
						String boDefName = sheetList.get(s);
						JSONObject sheetInfo = sheetInfos.getJSONObject(boDefName);
						if(!"true".equals(sheetInfo.getString("isFieldTable"))){
							if(headers!=null){
								header = headers.getJSONObject(formDefId).getJSONArray(boDefName);
							}else{
								header = defaultHeader.getJSONObject(formDefId).getJSONArray(boDefName);
							}
							try {
								Sheet childSheet=wb.getSheetAt(s);
								if(childSheet.getLastRowNum()>0&&childSheet.getLastRowNum()<=maxRow){
									for (int m=headerRowIndex+1;m<=childSheet.getLastRowNum();m++){
										Row row = childSheet.getRow(m);
										if(row!=null){
											ImportModel impModelChild = new ImportModel();
											impModelChild.setRow(m+1);
											impModelChild.setBoDefName(boDefName);
											impModelChild.setSheetName(childSheet.getSheetName());
											boolean childRowIsEmpty = true;
											int mainIndex=0;
											for (int h=0;h<header.size();h++){
												String name=header.getJSONObject(h).getString("name");
												if(name.equals("_mainIndex")){
													mainIndex=h;
													break;
												}
											}
											Cell mainCell = row.getCell(mainIndex);
											String cellValue = parseCell(mainCell, impModelChild, childRowIsEmpty, mainIndex, header);
											if(UtilString.isEmpty(cellValue)){
												//空行跳过
												boolean rowIsEmpty_c = true;
												for (int h=0;h<header.size();h++){
													Cell cell = row.getCell(h);
													String cellValue_c = parseCell(cell, impModelChild, childRowIsEmpty, h, header);
													if(UtilString.isNotEmpty(cellValue_c)){
														rowIsEmpty_c = false;
													}
												}
												//子行不为空，主序列为空，跳过
												if(!rowIsEmpty_c){
													ValidateResult validateResult = ValidateResult.newWarnResult();
													validateResult.setMsg("第"+(m+1)+"行主序列为空");
													validateResult.setResult(ValidateResult.VALIDATE_WARN);
													List<ValidateResult> vs = wholeValidateResult.get(boDefName);
													if(vs==null){
														vs = new ArrayList<ValidateResult>();
													}
													vs.add(validateResult);
													wholeValidateResult.put(boDefName, vs);
												}
											}else{
												// Integer.parseInt rejects values such as "5.5" or
												// "abc"; these land in the catch below and give the
												// not-an-integer warning.
												try {
													//主序列是数字
													int mainCellValue = Integer.parseInt(cellValue);
													List<ImportModel> importModels = importMap.get(formDefId);
													boolean isMatch = false;
													for(ImportModel importModel:importModels){
														// The link must equal the stored Excel row of a kept
														// main row; a row that was blank or dropped by its
														// event cannot be matched.
														if(importModel.getRow()==mainCellValue){
															isMatch = true;
															break;
														}
													}
													if(!isMatch){
														ValidateResult validateResult = ValidateResult.newWarnResult();
														validateResult.setMsg("第"+(m+1)+"行主序列没有匹配到数据");
														validateResult.setResult(ValidateResult.VALIDATE_WARN);
														List<ValidateResult> vs = wholeValidateResult.get(boDefName);
														if(vs==null){
															vs = new ArrayList<ValidateResult>();
														}
														vs.add(validateResult);
														wholeValidateResult.put(boDefName, vs);
													}
												} catch (Exception e) {
													ValidateResult validateResult = ValidateResult.newWarnResult();
													validateResult.setMsg("第"+(m+1)+"行主序列不是整数");
													validateResult.setResult(ValidateResult.VALIDATE_WARN);
													List<ValidateResult> vs = wholeValidateResult.get(boDefName);
													if(vs==null){
														vs = new ArrayList<ValidateResult>();
													}
													vs.add(validateResult);
													wholeValidateResult.put(boDefName, vs);
												}
											}
										}
									}
								}else{
									// The limit error is raised only for an overlong child sheet;
									// a child sheet holding only a header passes without a
									// message.
									if(childSheet.getLastRowNum()>maxRow){
										ValidateResult validateResult = ValidateResult.newErrorResult();
										validateResult.setMsg("导入条数不要超过"+maxRow+"条");
										List<ValidateResult> vs = wholeValidateResult.get(boDefName);
										if(vs==null){
											vs = new ArrayList<ValidateResult>();
										}
										vs.add(validateResult);
										wholeValidateResult.put(boDefName, vs);
									}
								}
							} catch (Exception e) {}
						}
					}
					//判断列表类型的明细子表数据
					for (int s=1;s<sheetList.size();s++){
						// Third pass, over grid-detail sheets. For each kept main row whose
						// children include the configured parent BO (fieldTableBoDefName), the
						// link is matched against those child rows. Otherwise, the nested grid
						// tables under all that row's children are searched recursively.
						// Unmatched, blank-link and non-integer rows get warnings as in the second
						// pass.
						String boDefName = sheetList.get(s);
						JSONObject sheetInfo = sheetInfos.getJSONObject(boDefName);
						if("true".equals(sheetInfo.getString("isFieldTable"))){
								String fieldTableBoDefName = sheetInfo.getString("fieldTableBoDefName");
								if(headers!=null){
									header = headers.getJSONObject(formDefId).getJSONArray(boDefName);
								}else{
									header = defaultHeader.getJSONObject(formDefId).getJSONArray(boDefName);
								}
								try {
									Sheet fieldSheet=wb.getSheetAt(s);
									if(fieldSheet.getLastRowNum()>0&&fieldSheet.getLastRowNum()<=maxRow){
										for (int m=headerRowIndex+1;m<=fieldSheet.getLastRowNum();m++){
											Row row = fieldSheet.getRow(m);
											if(row!=null){
												ImportModel impModelChild = new ImportModel();
												impModelChild.setRow(m+1);
												impModelChild.setBoDefName(boDefName);
												impModelChild.setSheetName(fieldSheet.getSheetName());
												boolean childRowIsEmpty = true;
												int mainIndex=0;
												for (int h=0;h<header.size();h++){
													String name=header.getJSONObject(h).getString("name");
													if(name.equals("_mainIndex")){
														mainIndex=h;
														break;
													}
												}
												Cell mainCell = row.getCell(mainIndex);
												String cellValue = parseCell(mainCell, impModelChild, childRowIsEmpty, mainIndex, header);
												if(UtilString.isEmpty(cellValue)){
													//空行跳过
													boolean rowIsEmpty_c = true;
													for (int h=0;h<header.size();h++){
														Cell cell = row.getCell(h);
														String cellValue_c = parseCell(cell, impModelChild, childRowIsEmpty, h, header);
														if(UtilString.isNotEmpty(cellValue_c)){
															rowIsEmpty_c = false;
														}
													}
													//子行不为空，主序列为空，跳过
													if(!rowIsEmpty_c){
														ValidateResult validateResult = ValidateResult.newWarnResult();
														validateResult.setMsg("第"+(m+1)+"行主序列为空");
														validateResult.setResult(ValidateResult.VALIDATE_WARN);
														List<ValidateResult> vs = wholeValidateResult.get(boDefName);
														if(vs==null){
															vs = new ArrayList<ValidateResult>();
														}
														vs.add(validateResult);
														wholeValidateResult.put(boDefName, vs);
													}
												}else{
													try {
														//主序列是数字
														int mainCellValue = Integer.parseInt(cellValue);
														List<ImportModel> importModels = importMap.get(formDefId);
														boolean isMatch = false;
														for(ImportModel importModel:importModels){
															Map<String, List<ImportModel>> childrenMap = importModel.getChildren();
															//判断是否是当前BO的子明细，true为是子明细，false为是其他BO的列表明细
															boolean fieldTableIsChild=false;
															// fieldTableIsChild tells a grid table whose parent
															// is a direct child BO apart from one hanging under
															// another grid table deeper in the tree.
															for (String cm : childrenMap.keySet()){
																if(cm.equals(fieldTableBoDefName)){
																	fieldTableIsChild=true;
																	List<ImportModel> children = childrenMap.get(cm);
																	for (ImportModel c:children) {
																		if(c.getRow()==mainCellValue){
																			isMatch = true;
																			break;
																		}
																	}
																}
																if(isMatch)break;
															}
															//如果是其他BO的列表明细，进行判断
															if(!fieldTableIsChild){
																for (String cm : childrenMap.keySet()){
																	List<ImportModel> children = childrenMap.get(cm);
																	for (ImportModel c:children) {
																		Map<String, List<ImportModel>> fieldTableMap = c.getFieldTable();
																		isMatch = findFieldTableMainCell(fieldTableMap, isMatch, fieldTableBoDefName,mainCellValue);
																		if(isMatch)break;
																	}
																	if(isMatch)break;
																}
															}
															if(isMatch)break;
														}
														if(!isMatch){
															ValidateResult validateResult = ValidateResult.newWarnResult();
															validateResult.setMsg("第"+(m+1)+"行主序列没有匹配到数据");
															validateResult.setResult(ValidateResult.VALIDATE_WARN);
															List<ValidateResult> vs = wholeValidateResult.get(boDefName);
															if(vs==null){
																vs = new ArrayList<ValidateResult>();
															}
															vs.add(validateResult);
															wholeValidateResult.put(boDefName, vs);
														}
													} catch (Exception e) {
														ValidateResult validateResult = ValidateResult.newWarnResult();
														validateResult.setMsg("第"+(m+1)+"行主序列不是整数");
														validateResult.setResult(ValidateResult.VALIDATE_WARN);
														List<ValidateResult> vs = wholeValidateResult.get(boDefName);
														if(vs==null){
															vs = new ArrayList<ValidateResult>();
														}
														vs.add(validateResult);
														wholeValidateResult.put(boDefName, vs);
													}
												}
											}
										}
									}else{
										if(fieldSheet.getLastRowNum()>maxRow){
											ValidateResult validateResult = ValidateResult.newErrorResult();
											validateResult.setMsg("导入条数不要超过"+maxRow+"条");
											List<ValidateResult> vs = wholeValidateResult.get(boDefName);
											if(vs==null){
												vs = new ArrayList<ValidateResult>();
											}
											vs.add(validateResult);
											wholeValidateResult.put(boDefName, vs);
										}
									}
								} catch (Exception e) {}
						}
					}
				} else {
					// A main sheet over maxRow gets the limit error, and a main sheet with only a
					// header gets the fill-in-data error; both are filed under the main BO name.
					if(sheet.getLastRowNum()>maxRow){
						ValidateResult validateResult = ValidateResult.newErrorResult();
						validateResult.setMsg("导入条数不要超过"+maxRow+"条");
						List<ValidateResult> vs = wholeValidateResult.get(sheetList.get(0));
						if(vs==null){
							vs = new ArrayList<ValidateResult>();
						}
						vs.add(validateResult);
						wholeValidateResult.put(sheetList.get(0), vs);
					}else{
						ValidateResult validateResult = ValidateResult.newErrorResult();
						validateResult.setMsg("请填写导入数据");
						List<ValidateResult> vs = wholeValidateResult.get(sheetList.get(0));
						if(vs==null){
							vs = new ArrayList<ValidateResult>();
						}
						vs.add(validateResult);
						wholeValidateResult.put(sheetList.get(0), vs);
					}
				}
			} catch (IOException e) {
				// An unreadable file ends this form's processing; the job is registered and marked
				// complete at once, and the loop goes on with the remaining forms.
				ValidateResult validateResult = ValidateResult.newErrorResult();
				validateResult.setMsg(getStackTrace(e));
				e.printStackTrace(System.err);
				ImportManager.getInstance().put(getId(), this, true);
				this.setValidateProgress(100);
			}
		}
		// Registering the job with progress 100 after all forms marks validation as finished for
		// callers polling ImportManager.
		ImportManager.getInstance().put(getId(), this, true);
		this.setValidateProgress(100);
		}
	}
	
	/**
	 * Depth-first search for a grid row with the given Excel row number, following only map
	 * entries named fieldTableBoDefName. The incoming isMatch comes back unchanged when nothing is
	 * found, so calls can be chained. For example, with rows 3 and 7 under that name, the value 7
	 * returns true after row 3 and its nested tables are searched.
	 */
	public boolean findFieldTableMainCell(Map<String, List<ImportModel>> fieldTableMap,boolean isMatch,String fieldTableBoDefName,int mainCellValue){
		if(fieldTableMap!=null){
			for(String fm:fieldTableMap.keySet()){
				if(fm.equals(fieldTableBoDefName)){
					List<ImportModel> fieldTable = fieldTableMap.get(fm);
					for(ImportModel f:fieldTable){
						if(f.getRow()==mainCellValue){
							isMatch=true;
							break;
						}
						isMatch = findFieldTableMainCell(f.getFieldTable(), isMatch, fieldTableBoDefName, mainCellValue);
					}
				}
				if(isMatch)break;
			}
		}
		return isMatch;
	}
	
	//子表设置子表数据之后判断是否是列表类型的明细，如果是，查找其明细数据，并放入对应数据结构中
	public int setFieldTableListBySheet(String formDefId,JSONObject sheetInfos,String boDefName,List<String> sheetList,Workbook wb,ImportModel impModelChild,JSONObject headers,JSONArray javaEvents,int curIndex,int validNum,int maxRow){
		// Attaches grid-detail rows to one child row. For every sheet configured as a grid table
		// of boDefName, it scans for rows whose link equals the child's Excel row (curIndex + 1),
		// checks them, and recurses so their own grid tables fill in turn. Kept rows are stored
		// under the grid BO name. The method returns validNum raised by one per matched row; read
		// errors on a grid sheet are ignored.
		JSONArray header;

		Map<String, List<ImportModel>> fieldTableMap = new HashMap<String, List<ImportModel>>();
		for(String key:sheetInfos.keySet()){
			JSONObject subSheet = sheetInfos.getJSONObject(key);
			// A sheet qualifies when it is flagged as a grid table and names boDefName as its
			// parent; several grid tables may hang off the same parent.
			if("true".equals(subSheet.getString("isFieldTable"))&&boDefName.equals(subSheet.getString("fieldTableBoDefName"))){
				//找到对应的列表类型子表
				String fieldTableBoDefName = key;
				//找到对应的子表
				for (int k=1;k<sheetList.size();k++){
					String boDefNameK = sheetList.get(k);
					//找到sheet页
					if(boDefNameK.equals(fieldTableBoDefName)){
						header = new JSONArray();
						//找到对应的header
						if(headers!=null){
							header = headers.getJSONObject(formDefId).getJSONArray(boDefNameK);
						}else{
							header = defaultHeader.getJSONObject(formDefId).getJSONArray(boDefNameK);
						}
						try {
							Sheet fieldSheet=wb.getSheetAt(k);
							// Sheets holding only a header, or longer than maxRow, are skipped
							// here without a message; the third pass of validate reports the
							// overlong case.
							if(fieldSheet.getLastRowNum()>0&&fieldSheet.getLastRowNum()<=maxRow){
								List<ImportModel> fieldchildren=new ArrayList<ImportModel>();
								//遍历每一行数据
								for (int c=headerRowIndex+1;c<=fieldSheet.getLastRowNum();c++){
									Row row = fieldSheet.getRow(c);
									if(row!=null){
										ImportModel impModelFieldChild = new ImportModel();
										impModelFieldChild.setRow(c+1);
										impModelFieldChild.setBoDefName(boDefNameK);
										impModelFieldChild.setSheetName(fieldSheet.getSheetName());
										boolean fieldChildRowIsEmpty = true;
										int fieldMainIndex=0;
										for (int h=0;h<header.size();h++){
											String name=header.getJSONObject(h).getString("name");
											if(name.equals("_mainIndex")){
												fieldMainIndex=h;
												break;
											}
										}
										Cell fieldMainCell = row.getCell(fieldMainIndex);
										String fieldCellValue = parseCell(fieldMainCell, impModelFieldChild, fieldChildRowIsEmpty, fieldMainIndex, header);
										//如果主序列和对应的序列强匹配上，则设置为当前行数据的子项数据
										if(fieldCellValue.equals(curIndex+1+"")){
											// Example: a child at sheet index 6 is Excel row 7, so
											// grid rows whose link reads "7" attach to it.
											validNum++;
											for (int h=0;h<header.size();h++){
												Cell cell = row.getCell(h);
												parseCell(cell, impModelFieldChild, fieldChildRowIsEmpty, h, header);
											}
											impModelFieldChild = this.validateRow(impModelFieldChild, javaEvents);
											if(impModelFieldChild!=null){
												validNum = setFieldTableListBySheet(formDefId, sheetInfos, boDefNameK, sheetList, wb, impModelFieldChild, headers, javaEvents, c, validNum, maxRow);
												fieldchildren.add(impModelFieldChild);
											}
										}
									}
								}
								// A key is added only when its sheet was read, so a missing or
								// skipped grid sheet leaves no entry rather than an empty list.
								fieldTableMap.put(boDefNameK, fieldchildren);
							}
						} catch (Exception e) {}
					}
				}
			}	
		}
		// The map replaces any earlier grid map on the child and is empty when boDefName has no
		// grid tables.
		impModelChild.setFieldTable(fieldTableMap);
		return validNum;
	}
	
	/**
	 * Checks a sheet's header row against the default titles for this form and BO, after removing
	 * the "(*)" marker from each cell. The first mismatch, null cell, column beyond the configured
	 * list, or missing header row adds one error under boDefName and returns false. A sheet with
	 * fewer columns passes, since only existing cells are compared: titles [A, B] against cells
	 * "A(*)", "B" return true.
	 */
	public boolean validateHeader(Sheet sheet,String formDefId,String boDefName){
		JSONArray dheaderArray = defaultHeader.getJSONObject(formDefId).getJSONArray(boDefName);
		Row row = sheet.getRow(headerRowIndex);
		if(row!=null){
			for (int j=0;j<row.getLastCellNum();j++){
				Cell cell = row.getCell(j);
				if(dheaderArray.size()>j){
					JSONObject dheader = dheaderArray.getJSONObject(j);
					String title = dheader.getString("title");
					if(cell!=null){
						// Header cells must hold text, since getStringCellValue is called directly
						// and POI throws for numeric cells.
						String cellValue = cell.getStringCellValue();
						cellValue = cellValue.replace("(*)", "");
						if(!cellValue.equals(title)){
							ValidateResult validateResult = ValidateResult.newErrorResult();
							validateResult.setMsg("Excel文件列数和导入数据列数不一致");
							List<ValidateResult> vs = wholeValidateResult.get(boDefName);
							if(vs==null){
								vs = new ArrayList<ValidateResult>();
							}
							vs.add(validateResult);
							wholeValidateResult.put(boDefName, vs);			
							return false;
						}
					}else{
						ValidateResult validateResult = ValidateResult.newErrorResult();
						validateResult.setMsg("Excel文件列数和导入数据列数不一致");
						List<ValidateResult> vs = wholeValidateResult.get(boDefName);
						if(vs==null){
							vs = new ArrayList<ValidateResult>();
						}
						vs.add(validateResult);
						wholeValidateResult.put(boDefName, vs);			
						return false;
					}
				}else{
					ValidateResult validateResult = ValidateResult.newErrorResult();
					validateResult.setMsg("Excel文件列数和导入数据列数不一致");
					List<ValidateResult> vs = wholeValidateResult.get(boDefName);
					if(vs==null){
						vs = new ArrayList<ValidateResult>();
					}
					vs.add(validateResult);
					wholeValidateResult.put(boDefName, vs);			
					return false;
				}
			}
		}else{
			ValidateResult validateResult = ValidateResult.newErrorResult();
			validateResult.setMsg("Excel文件列数和导入数据列数不一致");
			List<ValidateResult> vs = wholeValidateResult.get(boDefName);
			if(vs==null){
				vs = new ArrayList<ValidateResult>();
			}
			vs.add(validateResult);
			wholeValidateResult.put(boDefName, vs);			
			return false;
		}
		return true;
    }
    
    //解析列
    private String parseCell(Cell cell,ImportModel importModel,boolean rowIsEmpty,int index,JSONArray header){
		// Converts one cell to text, stores it in the row's BO under header[index].name, and
		// returns it. Text cells pass through. A numeric cell becomes a date-time, date or time
		// string when its data-format index is in one of the lists below, and a plain decimal
		// otherwise. Blank and absent cells store an empty string.
		NumberFormat numberFormat = NumberFormat.getInstance();
		numberFormat.setGroupingUsed(false);
		String cellValue = "";
		if(cell!=null){
		    // 判断数据的类型   
		    if(cell.getCellType()==Cell.CELL_TYPE_STRING){
		    	cellValue = cell.getStringCellValue();
		    	if(!UtilString.isEmpty(cellValue)){
		    		rowIsEmpty = false;
		    	}
		    	this.parseCellValue(importModel, index, cellValue, header);
		    }else if(cell.getCellType()==Cell.CELL_TYPE_NUMERIC){
		    	
		    	// The style's format index, not the stored number, decides whether a numeric cell
		    	// is rendered as a date or time.
		    	short format = cell.getCellStyle().getDataFormat();
		    	
		    	if(format == 22){  //excel中的时间格式
		    		cellValue = UtilDate.datetimeFormat(cell.getDateCellValue());
		    	}else if(format == 14 ||format == 17 ||format == 31
		    			||format == 57 ||format == 183 ||format == 180){   //日期
		    		cellValue = UtilDate.dateFormat(cell.getDateCellValue());
		    	}else if(format == 21 ||format == 20 ||format == 32){  //时间
		    		cellValue = UtilDate.timeFormat(cell.getDateCellValue());
		    	}
		    	else{
		    		// BigDecimal.valueOf goes through Double.toString, and toPlainString avoids
		    		// exponent notation. So 5.0 becomes "5.0" and then "5", 1.5 stays "1.5", and
		    		// 1.0E10 becomes "10000000000". Dropping the ".0" lets whole numbers match
		    		// link values such as "5".
		    		BigDecimal bd = BigDecimal.valueOf(cell.getNumericCellValue());
		    		cellValue = bd.toPlainString();
		    		if(cellValue.endsWith(".0")){
		    			cellValue = cellValue.substring(0, cellValue.length()-2);
		    		}
		    	}
		    	this.parseCellValue(importModel, index, cellValue, header);
		    }else if(cell.getCellType()==Cell.CELL_TYPE_BLANK){
		    	this.parseCellValue(importModel, index, cellValue, header);
		    }else{
		    	// Formula, boolean and error cells end here. The field is set to an empty string,
		    	// and an error keyed by the field name is added to the row, which
		    	// calcValidateResultPer counts against that column.
		    	JSONObject h = (JSONObject) header.get(index);
		    	BO bo = importModel.getBo();
				if(bo==null)bo = new BO();
				bo.set(h.getString("name"), "");
				importModel.setBo(bo);
				ValidateResult validateResult = ValidateResult.newErrorResult();
				String msg = h.getString("name")+"数据类型不正确";
				validateResult.setMsg(msg);
				Map<String, ValidateResult> validateResults = importModel.getValidateResults();
				if(validateResults==null)validateResults = new HashMap<String, ValidateResult>();
				validateResults.put(h.getString("name"), validateResult);
				importModel.setValidateResults(validateResults);
		    }
		}else{
			this.parseCellValue(importModel, index, "", header);
		}
	    return cellValue;  
    }
	
	//检查是否关键字重复
	private void validateUpdateKey(List<ImportModel> importModels,String strategybase){
		// For update imports, counts database records matching each main row's key fields. Under a
		// single match, it also checks each child row's key fields within that record's BINDID.
		// More than one match, or none, produces a warning; only checks are made and nothing is
		// written.
		for (ImportModel importModel:importModels){
			BO recordData = importModel.getBo();
			String keyFields = this.keyFieldsMap.get(importModel.getBoDefName());
			String whereSql = "";
			Map<String,Object> params = new HashMap<String, Object>();
			for(int m=0;m<keyFields.split(",").length;m++){
				// Key fields come from keyFieldsMap as a comma-separated list. "CODE,NAME" yields
				// " AND CODE =:CODE AND NAME =:NAME", with both values taken from the row's BO as
				// named parameters.
				whereSql+=" AND "+keyFields.split(",")[m] + " =:"+keyFields.split(",")[m];
				params.put(keyFields.split(",")[m], recordData.get(keyFields.split(",")[m]));
			}
			String endSql="";
			// Unless the form updates ended processes, records whose ISEND is 1 are left out of
			// the match.
			if(!"updateendprocess".equals(strategybase)){
				endSql = " AND ISEND != 1";
			}
			String bindCountSql = "SELECT COUNT(BINDID) C FROM "+importModel.getBoDefName()+" WHERE 1=1 "+whereSql+endSql;
			int c = DBSql.getInt(bindCountSql, "C",params);
			if (c > 1) {
				ValidateResult validateResult = ValidateResult.newWarnResult();
				validateResult.setMsg(importModel.getSheetName()+"第" + importModel.getRow() + "行更新数据的关键字段不唯一。");
				validateResult.setResult(ValidateResult.VALIDATE_WARN);
				List<ValidateResult> vs = wholeValidateResult.get(importModel.getBoDefName());
				if (vs == null) {
					vs = new ArrayList<ValidateResult>();
				}
				vs.add(validateResult);
				wholeValidateResult.put(importModel.getBoDefName(), vs);
				continue;
			}else if(c == 1){
				//校验子项数据
				if(importModel.getChildren()==null){
					ValidateResult validateResult = ValidateResult.newWarnResult();
					validateResult.setMsg("第"+importModel.getRow() + "行没有匹配到更新数据");
					validateResult.setResult(ValidateResult.VALIDATE_WARN);
					List<ValidateResult> vs = wholeValidateResult.get(importModel.getBoDefName());
					if (vs == null) {
						vs = new ArrayList<ValidateResult>();
					}
					vs.add(validateResult);
					wholeValidateResult.put(importModel.getBoDefName(), vs);
				}else{
					// A single match with children present looks up that record's BINDID and
					// checks every child row against records of its child BO carrying that BINDID.
					String bindIdSql = "SELECT BINDID  FROM "+importModel.getBoDefName()+" WHERE 1=1 "+whereSql+endSql;
					String bindId = DBSql.getString(bindIdSql, "BINDID",params);
					Map<String,List<ImportModel>> children =importModel.getChildren();
					for(String boDefName:children.keySet()){
						for(ImportModel childImportModel:children.get(boDefName)){
							String childKeyFields = this.keyFieldsMap.get(boDefName);
							String childWhereSql = "";
							Map<String,Object> childParams = new HashMap<String, Object>();
							for(int m=0;m<childKeyFields.split(",").length;m++){
								childWhereSql+=" AND "+childKeyFields.split(",")[m] + " =:"+childKeyFields.split(",")[m];
								childParams.put(childKeyFields.split(",")[m], childImportModel.getBo().get(childKeyFields.split(",")[m]));
							}
							// The child count is limited to records with the parent's BINDID; a
							// count of exactly one passes without a message.
							String childCountSql = "SELECT COUNT(ID) C FROM "+childImportModel.getBoDefName()+" WHERE BINDID = '"+bindId+"' "+childWhereSql+endSql;
							int c1 = DBSql.getInt(childCountSql, "C",childParams);
							if(c1>1){
								ValidateResult validateResult = ValidateResult.newWarnResult();
								validateResult.setMsg("第"+childImportModel.getRow() + "行更新数据的关键字段不唯一");
								List<ValidateResult> vs = wholeValidateResult.get(childImportModel.getBoDefName());
								if (vs == null) {
									vs = new ArrayList<ValidateResult>();
								}
								vs.add(validateResult);
								wholeValidateResult.put(childImportModel.getBoDefName(), vs);
								continue;
							}else if(c1 == 0){
								ValidateResult validateResult = ValidateResult.newWarnResult();
								validateResult.setMsg("第"+childImportModel.getRow()+"行没有匹配到更新数据");
								validateResult.setResult(ValidateResult.VALIDATE_WARN);
								List<ValidateResult> vs = wholeValidateResult.get(childImportModel.getBoDefName());
								if (vs == null) {
									vs = new ArrayList<ValidateResult>();
								}
								vs.add(validateResult);
								wholeValidateResult.put(childImportModel.getBoDefName(), vs);
							}
						}
					}
				}
			}else{
				ValidateResult validateResult = ValidateResult.newWarnResult();
				validateResult.setMsg("第"+importModel.getRow()+"行没有匹配到更新数据");
				validateResult.setResult(ValidateResult.VALIDATE_WARN);
				List<ValidateResult> vs = wholeValidateResult.get(importModel.getBoDefName());
				if (vs == null) {
					vs = new ArrayList<ValidateResult>();
				}
				vs.add(validateResult);
				wholeValidateResult.put(importModel.getBoDefName(), vs);
			}
		}
	}

	/**
	 * Writes a value into the row's BO under the field named by header entry index, creating the
	 * BO on first use; a later write to the same field replaces the earlier value.
	 */
	private void parseCellValue(ImportModel impModel,int index,String cellValue,JSONArray header){
		JSONObject h = (JSONObject) header.get(index);
		String field = h.getString("name");
		BO bo = impModel.getBo();
		if(bo==null)bo = new BO();
		bo.set(field, cellValue);
		impModel.setBo(bo);
	}
	
	//基本校验
	private ImportModel basicValidateRow(ImportModel impModel){
		// Checks each field of the row against its BO item metadata and normalizes values in
		// place; fields with no item model for this BO are ignored. Messages go through
		// addValidateResult, so a field keeps only its last message.
		String boDefName = impModel.getBoDefName();
		BO bo =  impModel.getBo();
		for (String field:bo.asMap().keySet()){
			BOItemModel boItemModel = BOCache.getInstance().getBOItemModelByBOName(boDefName, field);
			if(boItemModel!=null){
				if(UtilString.isEmpty(bo.getString(field))){
					//判断是否可以为空
					if(boItemModel.isNullable()){
						
					}else{
						// Nullable fields accept an empty value; non-nullable ones get an error.
						this.addValidateResult("不能为空", impModel, field, ValidateResult.VALIDATE_ERROR);
					}
				}else{
					//校验长度
					if(boItemModel.getColumnType().equals("TEXT")){
						// For TEXT columns the item length caps the character count: length 10
						// rejects an 11-character value.
						int length = Integer.parseInt(boItemModel.getLength());
						if(bo.getString(field).length()>length){
							this.addValidateResult("长度不能大于"+length, impModel, field, ValidateResult.VALIDATE_ERROR);
						}
					}
					//判断是日期还是日期时间
					if(boItemModel.getComponentId().equals("AWSUI.Date")){
						//日期
						if(boItemModel.getColumnType().equals("TEXT")){
							// For a date in a TEXT column, a yyyy-MM-dd value is rewritten into
							// the display format configured for the component; a value that does
							// not parse is left as it is, without a message.
							try {
								String fmt = FormUIComponentDateTimeImpl.getDateFmt(boItemModel, UserContext.fromSessionId(this.sid),null, null);
								Date date = UtilDate.parse(bo.getString(field), "yyyy-MM-dd");
								bo.set(field, UtilDate.datetimeFormat(date, fmt));
							} catch (Exception e) {
							} 
						}else{
							// For other column types, the value must parse as yyyy-MM-dd.
							// Otherwise it is tried as milliseconds since the epoch and
							// reformatted as a date; only when both fail is an error recorded.
							try {
								Date date = UtilDate.parse(bo.getString(field), "yyyy-MM-dd");
							} catch (Exception e) {
								try {
									bo.set(field, UtilDate.dateFormat(new Date(Long.parseLong(bo.getString(field)))));
								} catch (Exception ex) {
									this.addValidateResult("不是日期格式", impModel, field, ValidateResult.VALIDATE_ERROR);
								}
							}
						}
					}else if(boItemModel.getComponentId().equals("AWSUI.DateTime")){
						//日期时间
						String fmt = FormUIComponentDateTimeImpl.getDateFmt(boItemModel, UserContext.fromSessionId(this.sid),null, null);
						// Date-time values follow the same pattern with yyyy-MM-dd HH:mm:ss. TEXT
						// columns get the parsed value rewritten into the component's format;
						// other columns fall back to epoch milliseconds, and the error names the
						// expected format.
						if(boItemModel.getColumnType().equals("TEXT")){
							try {
								Date date = UtilDate.parse(bo.getString(field), "yyyy-MM-dd HH:mm:ss");
								bo.set(field, UtilDate.datetimeFormat(date, fmt));
							} catch (Exception e) {
							} 
						}else{
							try {
								Date date = UtilDate.parse(bo.getString(field), "yyyy-MM-dd HH:mm:ss");
							} catch (Exception e) {
								try {
									bo.set(field, UtilDate.datetimeFormat(new Date(Long.parseLong(bo.getString(field))),fmt));
								} catch (Exception ex) {
									this.addValidateResult("不是日期时间格式("+fmt+")", impModel, field, ValidateResult.VALIDATE_ERROR);
								}
							}
						}
					}
					else if(boItemModel.getComponentId().equals("AWSUI.Time")){
						// Time fields are checked against the component's time format. The bare
						// "HH" format is checked as an integer from 0 to 23, so "24" fails; any
						// other format must parse with UtilDate. Valid times are left unchanged.
						String fmt = FormUIComponentTimeImpl.getTimeFmt(boItemModel, UserContext.fromSessionId(this.sid),null, null);
						try {
							if(fmt.equals("HH")){
								int hh = Integer.parseInt(bo.getString(field));
								if(hh<0||hh>23){
									this.addValidateResult("不是时间格式("+fmt+")", impModel, field, ValidateResult.VALIDATE_ERROR);
								}
							}else{
								Date date = UtilDate.parse(bo.getString(field), fmt);
							}
						} catch (Exception e) {
							this.addValidateResult("不是时间格式("+fmt+")", impModel, field, ValidateResult.VALIDATE_ERROR);
						}
					}else if(boItemModel.getColumnType().equals("NUMBER")){
						// For NUMBER columns the item length is either "precision" or
						// "precision,scale". The value is rounded by DecimalFormat to the scale
						// (no decimals without a scale part) and written back. Its digit count,
						// not counting the decimal point, must then not exceed the precision.
						try {
							double number = Double.parseDouble(bo.getString(field));
							String length = boItemModel.getLength();
							int len = 0;
							String format = "######0";
							if(length.contains(",")){
								len = Integer.parseInt(length.split(",")[0]);
								int dotLen = Integer.parseInt(length.split(",")[1]);
								
								format+=".";
								for (int i=0;i<dotLen;i++){
									format+="0";
								}
								if(bo.getString(field).contains(".")){
									int numDotLen = bo.getString(field).split("\\.")[1].length();
									if(numDotLen>dotLen){
										this.addValidateResult("值 "+bo.getString(field)+" 精度超长已经四舍五入", impModel, field, ValidateResult.VALIDATE_WARN);
									}
								}
							}else{
								len = Integer.parseInt(length);
								if(bo.getString(field).contains(".")){
									this.addValidateResult("原值 "+bo.getString(field)+" 精度超长已经四舍五入", impModel, field, ValidateResult.VALIDATE_WARN);
								}
							}
							// Example: length "10,2" and "3.14159" give pattern "######0.00" and
							// value "3.14", with a precision warning; 3 digits fit within 10.
							// Length "3" and "12.7" give "13" with a warning. Length "3" and
							// "1234" give 4 digits, hence an error. DecimalFormat rounds half-even
							// by default.
							DecimalFormat df = new DecimalFormat(format);
							String value=df.format(number);
							int fieldLen = value.length();
							if(value.contains(".")){
								fieldLen = value.length()-1;
							}

							bo.set(field, value);
							if(fieldLen>len)this.addValidateResult("数字超出长度", impModel, field, ValidateResult.VALIDATE_ERROR);
						} catch (Exception e) {
							this.addValidateResult("不是数字格式", impModel, field, ValidateResult.VALIDATE_ERROR);
						}
					}
				}
			}
		}
		return impModel;
	}
	
	/**
	 * 校验每行，同步调用事件，如果没有事件则跳过
	 * */
	private ImportModel validateRow(ImportModel impModel,JSONArray javaEvents){
		// Runs the configured ideValidateImportEvent class, if any, then basicValidateRow. The
		// event may replace the BO or return null; in that case null comes back and the caller
		// drops the row without basic checks. Each errorMsg entry becomes an error on the field
		// named by its key. If the event throws, the message is filed under the BO name and the
		// row still goes through the basic checks.
		String className = this.getClassNameByEvent(javaEvents,"ideValidateImportEvent");
		if(UtilString.isNotEmpty(className)){
			Map<String,String> errorMsg = new HashMap<String, String>();
			try{
				BO bo = DataWindowImportEvent.executeValidateImportEvent(UserContext.fromSessionId(this.sid), this.appId, "", className, impModel.getBo(), impModel.getBoDefName(),errorMsg,this.importStrategy);
				if(bo==null)return null;
				impModel.setBo(bo);
				for(String key:errorMsg.keySet()){
					ValidateResult validateResult = ValidateResult.newErrorResult();
					validateResult.setMsg(errorMsg.get(key));
					Map<String, ValidateResult> validateResults = impModel.getValidateResults();
					if(validateResults==null)validateResults = new HashMap<String, ValidateResult>();
					validateResults.put(key, validateResult);
					impModel.setValidateResults(validateResults);
				}
			}catch(Exception e){
				ValidateResult validateResult = ValidateResult.newErrorResult();
				validateResult.setMsg("校验事件（"+className+"）报错，错误信息如下："+e.getMessage());
				List<ValidateResult> vs = wholeValidateResult.get(impModel.getBoDefName());
				if(vs==null){
					vs = new ArrayList<ValidateResult>();
				}
				vs.add(validateResult);
				wholeValidateResult.put(impModel.getBoDefName(), vs);
				e.printStackTrace();
			}
		}
		//基本校验
		impModel=this.basicValidateRow(impModel);
		return impModel;
	}
	
	/**
	 * 导入前事件，同步调用事件，如果没有事件则跳过
	 * */
	private boolean importBeforeEvent(String processDefId, String formDefId,List<ImportModel> impModels,JSONArray javaEvents) throws AWSException{
		// Calls the ideBeforeImportEvent class for one form's rows when configured, and returns
		// its verdict; false makes batchInsert skip the whole form, and with no class it returns
		// true. After a call, the list is stored again under processDefId + "|" + formDefId, the
		// same two parts batchInsert cut from the importMap key.
		String className = this.getClassNameByEvent(javaEvents,"ideBeforeImportEvent");
		if(UtilString.isNotEmpty(className)){
			Map<String,String> errorMsg = new HashMap<String, String>();
			boolean result = DataWindowImportEvent.executeBeforeImportEvent(UserContext.fromSessionId(this.sid), this.appId, "", className, processDefId, formDefId, impModels,this.importStrategy);
			importMap.put(processDefId+"|"+formDefId, impModels);
			return result;
		}
		return true;
	}
	
	/**
	 * 导入后事件，同步调用事件，如果没有事件则跳过
	 * */
	private void importAfterEvent(String processDefId, String formDefId,List<ImportModel> impModels,JSONArray javaEvents){
		// Calls the ideAfterImportEvent class after all slices of a form have finished, before
		// executeImport commits; nothing happens when no class is configured.
		String className = this.getClassNameByEvent(javaEvents,"ideAfterImportEvent");
		if(UtilString.isNotEmpty(className)){
			Map<String,String> errorMsg = new HashMap<String, String>();
			DataWindowImportEvent.executeAfterImportEvent(UserContext.fromSessionId(this.sid), this.appId, "", className, processDefId, formDefId, impModels,this.importStrategy);
		}
	}

	//导入失败后回滚方法
	public void importFailCallback(){
		//如果流程是撤销了，则判断，如果是新建的，需要删除新建的流程
		if("add".equals(importStrategy)){
			// After a rollback under the add strategy, deletes the process instance bound to each
			// row's BINDID. Forms set to onlyimportdata are skipped, because their BINDID is a
			// plain UUID with no process behind it; update imports have nothing to delete.
			for(String formDefId:importMap.keySet()){
				// rows imported as data only have no process instance to remove
				if("onlyimportdata".equals(this.getFormConfig(formDefId).getString("strategybase"))){
					continue;
				}
				List<ImportModel> importModels = importMap.get(formDefId);
				for(ImportModel importModel:importModels){
					String bindId=importModel.getBo().getBindId();
					SDK.getProcessAPI().deleteById(bindId, UserContext.fromSessionId(this.sid).getUID());
				}
			}
		}
	}
	
	/**
	 * Runs the import for all kept rows in one transaction. The task-cache entry is marked step
	 * "import" and removed again in finally. A set stop flag or an exception leads to rollback
	 * plus importFailCallback. Otherwise the transaction commits, the processes in processInsIds
	 * are terminated, and success summaries plus an audit log entry are written.
	 */
	@Override
	public void executeImport(){
		// The task-cache key joins client IP, data-window view id and user id with "_", giving one
		// entry per user and view; an existing entry keeps its other fields, and only its step
		// changes.
		JSONObject importInfo = ImportTaskCache.getInstance().get(UserContext.fromSessionId(this.sid).getClientIP()+"_"+this.dwViewId+"_"+UserContext.fromSessionId(this.sid).getUID());
		if(importInfo!=null){
			importInfo.put("step", "import");
		}else{
			importInfo = new JSONObject();
			importInfo.put("importId", this.getId());
			importInfo.put("step", "import");
			importInfo.put("importStrategy", this.getImportStrategy());
		}
		ImportTaskCache.getInstance().put(UserContext.fromSessionId(this.sid).getClientIP()+"_"+this.dwViewId+"_"+UserContext.fromSessionId(this.sid).getUID(), importInfo);
		this.importBeginTime=new Date();
		this.processInsIds = new ArrayList<String>();
		Connection connection = DBSql.open();
		try {
			this.importTotal = 0;
			// importTotal is the number of main rows over all forms and is the denominator of
			// every import progress figure; child and grid rows are not counted.
			for(String formDefId:importMap.keySet()){
				this.importTotal+=importMap.get(formDefId).size();
			}

			// With auto-commit off, every write made through this connection by the slices belongs
			// to one transaction that commits or rolls back as a whole.
			connection.setAutoCommit(false);
			this.setImportProgress(0);
			//有序批处理  循环往数据库中insert
			this.batchInsert(connection);
			// stop may be set by a failing row in BatchInsert.run; the writes on this connection
			// are then rolled back and the created processes deleted.
			if(this.stop){
				connection.rollback();
				connection.setAutoCommit(true);
				importFailCallback();
			}else{
				connection.commit();
				connection.setAutoCommit(true);
				this.importEndTime=new Date();
				// Processes are terminated only after the commit, so a rolled-back run never
				// reaches this step.
				for(String bindId:this.processInsIds){
					SDK.getProcessAPI().terminateById(bindId, UserContext.fromSessionId(this.sid).getUID());
				}
				if("update".equals(importStrategy)){
					if(this.updateSuccess!=null){
						for(String formDefId:updateSuccess.keySet()){
							String formDefIdRef="";
							// Success maps are keyed by the form key; the part after "|" is the
							// form id used to fetch the form title, so "P1|F1" gives "F1".
							if(formDefId.split("\\|").length>=2){
								formDefIdRef=formDefId.split("\\|")[1];
							}
							FormModel formModel = FormCache.getInstance().getModel(formDefIdRef);
							Map<String,Integer> boCounts = updateSuccess.get(formDefId);
							for(String boDefName:boCounts.keySet()){
								BOModel bo = BOCache.getInstance().getModelByEntityName(boDefName);
								if(this.importResult==null)this.importResult = new ArrayList<String>();
								// The BO title comes from the BO cache by table name, giving one
								// summary line per form and BO with its count.
								String result = "["+formModel.getTitle()+"]的["+bo.getTitle()+"]成功更新了"+boCounts.get(boDefName)+"条数据";
								this.importResult.add(result);
							}
						}
					}
				}else if("add".equals(importStrategy)){
					if(this.addSuccess!=null){
						for(String formDefId:addSuccess.keySet()){
							String formDefIdRef="";
							if(formDefId.split("\\|").length>=2){
								formDefIdRef=formDefId.split("\\|")[1];
							}
							FormModel formModel = FormCache.getInstance().getModel(formDefIdRef);
							Map<String,Integer> boCounts = addSuccess.get(formDefId);
							for(String boDefName:boCounts.keySet()){
								BOModel bo = BOCache.getInstance().getModelByEntityName(boDefName);
								if(this.importResult==null)this.importResult = new ArrayList<String>();
								String result = "["+formModel.getTitle()+"]的["+bo.getTitle()+"]成功新增了"+boCounts.get(boDefName)+"条数据";
								this.importResult.add(result);
							}
						}
					}
				}
				// Duration is in whole seconds by integer division: 12 345 ms gives 12.
				String logDesc = "["+UserContext.fromSessionId(this.sid).getUID()+"]"+UtilDate.datetimeFormat(this.importBeginTime)+"执行了"+this.dwTitle+"的导入操作，花了"+(this.importEndTime.getTime()-this.importBeginTime.getTime())/1000+"秒，最终";
				if(this.importResult!=null){
					for(String s:this.importResult){
						logDesc += s+" ";
					}
				}
				SDK.getLogAPI().audit("CLIENT", "client", UserContext.fromSessionId(this.sid).getUID(),"DW导入", "", logDesc,UserContext.fromSessionId(this.sid).getClientIP(),Level.INFO);
			}
			// A stopped run discards event errors and success summaries and leaves only the
			// terminated notice in importWholeResult.
			if(this.stop){
				this.importBeforeException=null;
				this.importAfterException=null;
				this.importResult=null;
				this.importWholeResult.add("导入被终止");
			}
			this.setImportProgress(100);
			ImportManager.getInstance().put(getId(), this, true);
		} catch (Exception e) {
			try {
				e.printStackTrace();
				this.setImportProgress(100);
				connection.rollback();
				connection.setAutoCommit(true);
				importFailCallback();
			} catch (SQLException e1) {
				e1.printStackTrace(System.err);
			}
		}finally{
			// The cache entry is removed whether the run succeeded or not. Removal from
			// ImportManager is delayed by a background thread sleeping 60 seconds; an interrupt
			// only cuts the wait short.
			ImportTaskCache.getInstance().remove(UserContext.fromSessionId(this.sid).getClientIP()+"_"+this.dwViewId+"_"+UserContext.fromSessionId(this.sid).getUID());
			DBSql.close(connection);
			//一分钟后缓存中清理掉数据
			new Thread(){
				public void run(){
					try {
						Thread.sleep(60000);
					}catch(InterruptedException e){
						e.printStackTrace();
					}
					ImportManager.getInstance().remove(BOImport.this.getId());
				}
			}.start();
		}
	}
	
	//1、有序批处理  循环往数据库中insert
	public void batchInsert(Connection connection) throws SQLException{
		// Writes every form's rows on the given connection. For each form key, it runs the
		// before-event; a false result or an AWSException skips the form and keeps the message. It
		// then picks a slice size, runs one BatchInsert per slice, and runs the after-event.
		// importNum restarts at zero per form, while importTotal spans all forms.
		int importTotalNum=0;
		for(String formDefId:importMap.keySet()){
			List<ImportModel> importModels = importMap.get(formDefId);
			importTotalNum+=importModels.size();
		}
		for(String formDefId:importMap.keySet()){
			JSONObject config = this.getFormConfig(formDefId);
			String strategybase = config.getString("strategybase");
			// Form keys have the shape processDefId|formDefId; a key without "|" leaves the form
			// id empty.
			String processDefId = formDefId.split("\\|")[0];
			String formDefIdRef="";
			if(formDefId.split("\\|").length>=2){
				formDefIdRef=formDefId.split("\\|")[1];
			}
			List<ImportModel> importModels = importMap.get(formDefId);
			
			boolean importBeforeEventResult = true;
			try {
				importBeforeEventResult = this.importBeforeEvent(processDefId, formDefIdRef, importModels,config.getJSONArray("javaEvents"));
			} catch (AWSException e) {
				importBeforeEventResult=false;
				if(this.importBeforeException==null){
					this.importBeforeException = new HashMap<String,String>();
				}
				this.importBeforeException.put(formDefId, e.getMessage());
			}
			if(!importBeforeEventResult){
				
			}else{
				int totalSize=importModels.size();
				// Up to 1000 rows use slices of 100, larger lists slices of 500; the size only
				// changes how the list is cut.
				if(totalSize<=1000){
					BATCH_SIZE=100;
				}else if(totalSize<=5000){
					BATCH_SIZE=500;
				}else{
					BATCH_SIZE=500;
				}
				importNum=0;
				if(importModels.size()>BATCH_SIZE){
					// Example: 1200 rows give a size of 500 and 1200 / 500 + 1 = 3 slices,
					// [0,500), [500,1000) and [1000,1200). When the count is an exact multiple,
					// such as 1000 rows in slices of 100, the last of 11 slices is empty.
					int threadCount = importModels.size()/BATCH_SIZE +1;
					Thread[] threads = new Thread[threadCount];
					// Slices are all built before any runs, so stop only blocks creation if it is
					// already set when the form starts.
					for(int i=0;i<threadCount&&!stop;i++){
						int endIndex = (i+1)*BATCH_SIZE;
						if(endIndex>=importModels.size())endIndex = importModels.size();
						// Every slice receives the shared connection and the full list, and works
						// only on its own index range.
						threads[i] = new Thread(new BOImport.BatchInsert(connection, importModels,i*BATCH_SIZE,endIndex,processDefId,strategybase));
					}
					// Each thread is joined before the next starts, so the slices run one after
					// another in index order on the shared connection, never at the same time.
					for(Thread thread:threads){
						thread.start();
						try {
							thread.join();
						}catch (InterruptedException e){
							
						}
					}
				}else{
					// A list no larger than one slice runs as a single slice, and the join makes
					// batchInsert wait for it.
					Thread thread = new Thread(new BOImport.BatchInsert(connection, importModels,0,importModels.size(),processDefId,strategybase));
					thread.start();
					try {
						thread.join();
					}catch (InterruptedException e){
						
					}
				}
				try {
					this.importAfterEvent(processDefId, formDefIdRef, importModels,config.getJSONArray("javaEvents"));
				}catch (AWSException e) {
					if(this.importAfterException==null){
						this.importAfterException = new HashMap<String,String>();
					}
					this.importAfterException.put(formDefId, e.getMessage());
				}
			}
		}
	}
	
	/**
	 * 1、有序批处理
	 */
	class BatchInsert implements Runnable{
		/**
		 * BatchInsert handles rows from startIndex (inclusive) to endIndex (exclusive) of one
		 * form's main rows on the shared connection. It reads the outer import's strategy, stop
		 * flag, key fields, process map and counters. Under add, it collects main BOs for one bulk
		 * create at the end of the slice and creates child rows row by row. Under update, it looks
		 * up existing records by key fields and updates them one at a time.
		 */
		private Connection connection;
		private List<ImportModel> importModels;
		private int startIndex;
		private int endIndex;
		private String processDefId;
		private String strategybase;
		
		BatchInsert(Connection connection,List<ImportModel> importModels,int startIndex,int endIndex,String processDefId,String strategybase){
			this.connection=connection;
			this.startIndex=startIndex;
			this.endIndex=endIndex;
			this.processDefId=processDefId;
			this.strategybase=strategybase;
			this.importModels=importModels;
		}
		
		/**
		 * Adds to the outer importNum, the numerator of the progress figures; the lock is this
		 * runnable.
		 */
		synchronized public void incrementImportNum(int incrementNum){
			importNum = importNum + incrementNum;
		}
		
		@Override
		public void run(){
			String boDefName = "";
			String formDefId = "";
			List<BO> recordDatas = new ArrayList<BO>();
			for(int i=startIndex;i<endIndex;i++){
				try {
					if(stop)break;
					ImportModel impModel = importModels.get(i);
					BO recordData = impModel.getBo();
					// Every main BO is tagged with the process definition id taken from the form
					// key before it is written.
					recordData.set("PROCESSDEFID", processDefId);
					boDefName = impModel.getBoDefName();
					formDefId = impModel.getFormDefId();
					String bindId = "";
					String mainId = "";
					if("add".equals(importStrategy)){
						// processInstMap, keyed by Excel row number, lets a row that already has a
						// process reuse its BINDID. Under processend the BO is created right here;
						// onlyimportdata and maintainable rows still go to the bulk create at the
						// end; firstnodecreate creates nothing more for the row.
						if(processInstMap.containsKey(impModel.getRow())){
							bindId = processInstMap.get(impModel.getRow());
							if("processend".equals(strategybase)){
								SDK.getBOAPI().create(boDefName, recordData, bindId, UserContext.fromSessionId(sid).getUID(),this.connection);
								incrementImportNum(1);
								int p = (importNum-1)*100/importTotal;
								setImportProgress(p);
								addSuccessCount(impModel.getFormDefId(),boDefName);
							}
						}else{
							// New rows get a fresh ID, and the BINDID depends on strategybase.
							// onlyimportdata uses a random UUID with no process, and maintainable
							// starts a BO process instance. firstnodecreate and processend call
							// createProcess with the current user as both users, passing true only
							// for processend; these two count the row at once and are left out of
							// the bulk create below.
							recordData.set("ID", UUIDGener.getUUID());
							
							if("onlyimportdata".equals(strategybase)){
								bindId=UUIDGener.getUUID();
							}else if("maintainable".equals(strategybase)){
								ProcessInstance processInst = SDK.getProcessAPI().createBOProcessInstance(processDefId,UserContext.fromSessionId(sid).getUID(), "");
								bindId =  processInst.getId();
							}else if("firstnodecreate".equals(strategybase)){
								bindId =  createProcess(SDK.getORGAPI().getUser(UserContext.fromSessionId(sid).getUID()),SDK.getORGAPI().getUser(UserContext.fromSessionId(sid).getUID()), processDefId,false,boDefName,recordData, connection);
								incrementImportNum(1);
								int p = (importNum-1)*100/importTotal;
								setImportProgress(p);
								addSuccessCount(impModel.getFormDefId(),boDefName);
							}else if("processend".equals(strategybase)){
								bindId =  createProcess(SDK.getORGAPI().getUser(UserContext.fromSessionId(sid).getUID()),SDK.getORGAPI().getUser(UserContext.fromSessionId(sid).getUID()), processDefId,true,boDefName,recordData, connection);
								incrementImportNum(1);
								int p = (importNum-1)*100/importTotal;
								setImportProgress(p);
								addSuccessCount(impModel.getFormDefId(),boDefName);
							}
							// Stores the BINDID so a later row with the same Excel row number
							// takes the reuse branch above.
							processInstMap.put(impModel.getRow(), bindId);
						}
						recordData.set("BINDID", bindId);
					}else if("update".equals(importStrategy)){
						// Under update, the main BO's key fields select existing records; records
						// with ISEND '1' are excluded unless strategybase is updateendprocess.
						String keyFields = keyFieldsMap.get(boDefName);
						if("updateendprocess".equals(strategybase)){
							String whereSql = "";
							Map<String,Object> params = new HashMap<String, Object>();
							for(int m=0;m<keyFields.split(",").length;m++){
								whereSql+=" AND "+keyFields.split(",")[m] + " =:"+keyFields.split(",")[m];
								params.put(keyFields.split(",")[m], recordData.get(keyFields.split(",")[m]));
							}
							int c = DBSql.getInt(connection, "SELECT COUNT(*) C FROM "+boDefName+" WHERE 1=1 "+whereSql, "C", params);
							// When several records match, each one is updated with a copy of the
							// row's values carrying that record's own ID and BINDID. mainId and
							// bindId stay empty, so the single-record update and the child updates
							// below are skipped for this row.
							if (c > 1) {
								List<RowMap> boList = DBSql.getMaps(connection, "SELECT ID,BINDID FROM "+boDefName+" WHERE 1=1 "+whereSql, params);
								for(RowMap m:boList){
									BO boTemp = new BO();		
									for(String key:recordData.asMap().keySet()){
										boTemp.set(key, recordData.get(key));
									}
									boTemp.set("ID", m.getString("ID"));
									boTemp.set("BINDID", m.getString("BINDID"));
									boTemp.set("UPDATEUSER", UserContext.fromSessionId(sid).getUID());
									SDK.getBOAPI().update(boDefName, boTemp,this.connection);
									updateSuccessCount(impModel.getFormDefId(), boDefName);
								}
								incrementImportNum(1);
								int p = (importNum-1)*100/importTotal;
								setImportProgress(p);
							}else{
								// With one match, the record's BINDID and ID are read; the
								// single-record update below runs only when an ID was found.
								String bindIdSql = "SELECT BINDID FROM "+boDefName+" WHERE 1=1 "+whereSql;
								bindId = DBSql.getString(connection, bindIdSql, "BINDID", params);
								String idSql = "SELECT ID FROM "+boDefName+" WHERE 1=1 "+whereSql;
								mainId = DBSql.getString(connection, idSql, "ID", params);
							}
						}else{
							String whereSql = "";
							Map<String,Object> params = new HashMap<String, Object>();
							for(int m=0;m<keyFields.split(",").length;m++){
								whereSql+=" AND "+keyFields.split(",")[m] + " =:"+keyFields.split(",")[m];
								params.put(keyFields.split(",")[m], recordData.get(keyFields.split(",")[m]));
							}
							int c = DBSql.getInt(connection, "SELECT COUNT(*) C FROM "+boDefName+" WHERE 1=1 "+whereSql+" AND ISEND != '1'", "C", params);
							if (c > 1) {
								List<RowMap> boList = DBSql.getMaps(connection, "SELECT ID,BINDID FROM "+boDefName+" WHERE 1=1 "+whereSql+" AND ISEND != '1'", params);
								for(RowMap m:boList){
									BO boTemp = new BO();		
									for(String key:recordData.asMap().keySet()){
										boTemp.set(key, recordData.get(key));
									}
									boTemp.set("ID", m.getString("ID"));
									boTemp.set("BINDID", m.getString("BINDID"));
									boTemp.set("UPDATEUSER", UserContext.fromSessionId(sid).getUID());
									SDK.getBOAPI().update(boDefName, boTemp,this.connection);
									updateSuccessCount(impModel.getFormDefId(), boDefName);
								}
								incrementImportNum(1);
								int p = (importNum-1)*100/importTotal;
								setImportProgress(p);
							}else{
								String bindIdSql = "SELECT BINDID FROM "+boDefName+" WHERE 1=1"+whereSql+" AND ISEND != '1' ";
								bindId = DBSql.getString(connection, bindIdSql, "BINDID", params);
								String idSql = "SELECT ID FROM "+boDefName+" WHERE 1=1 "+whereSql+" AND ISEND != '1' ";
								mainId = DBSql.getString(connection, idSql, "ID", params);
							}
						}
						//更新主业务数据
						if(!stop&&UtilString.isNotEmpty(mainId)){
							// The stored record is loaded to take its ID and BINDID, and the row's
							// values then overwrite it, with UPDATEUSER set to the importing user.
							BO boOrigin = SDK.getBOAPI().query(boDefName).connection(connection).detailById(mainId);
							recordData.set("ID", boOrigin.getId());
							recordData.set("BINDID", boOrigin.getBindId());
							recordData.set("UPDATEUSER", UserContext.fromSessionId(sid).getUID());
							SDK.getBOAPI().update(boDefName, recordData,this.connection);
							updateSuccessCount(impModel.getFormDefId(), boDefName);
							incrementImportNum(1);
							int p = (importNum-1)*100/importTotal;
							setImportProgress(p);
						}
					}
					//子表数据放置准备带入数据库
					Map<String,List<ImportModel>> childrenMap = impModel.getChildren();
					// Child rows follow their main row. Under add, each child gets a new ID and
					// the main BINDID, and its grid details are created with the child ID as their
					// BINDID; the row's whole child list is then created in one call. Under
					// update, each child is matched by its own key fields within the main BINDID.
					for(String c:childrenMap.keySet()){
						List<BO> subRecordDatas=new ArrayList<BO>();
						List<ImportModel> subImpModels=childrenMap.get(c);
						for(int j=0;j<subImpModels.size();j++){
							BO subRecordData = subImpModels.get(j).getBo();
							if("add".equals(importStrategy)){
								String subId=UUIDGener.getUUID();
								subRecordData.set("ID", subId);
								subRecordData.set("BINDID", bindId);
								Map<String, List<ImportModel>> fieldImpModelMap = subImpModels.get(j).getFieldTable();
								createFieldTable(connection,fieldImpModelMap,subId,impModel.getFormDefId());
							}else if("update".equals(importStrategy)){
								// Child key fields come from keyFieldsMap by the child's own BO
								// name; a child BO without key fields is not matched, so it is
								// neither updated nor counted.
								String keyFields = keyFieldsMap.get(subImpModels.get(j).getBoDefName());
								String subId = "";
								if("updateendprocess".equals(strategybase)){
									if(UtilString.isNotEmpty(keyFields)){
										String whereSql = "";
										Map<String,Object> params = new HashMap<String, Object>();
										for(int m=0;m<keyFields.split(",").length;m++){
											whereSql+=" AND "+keyFields.split(",")[m] + " =:"+keyFields.split(",")[m];
											params.put(keyFields.split(",")[m], subRecordData.get(keyFields.split(",")[m]));
										}
										// Child matching needs the main BINDID, so children of a
										// main row that matched several records, or none, are not
										// updated.
										if(UtilString.isNotEmpty(bindId)){
											int cc = DBSql.getInt(connection, "SELECT COUNT(*) C FROM "+subImpModels.get(j).getBoDefName()+" WHERE BINDID = '"+bindId+"' "+whereSql, "C",params);
											if(cc>1){
												params.put("parentBindId", bindId);
												List<RowMap> boList = DBSql.getMaps(connection, "SELECT ID,BINDID FROM "+subImpModels.get(j).getBoDefName()+" WHERE BINDID = :parentBindId "+whereSql, params);
												for(RowMap m:boList){
													BO boTemp = new BO();		
													for(String key:subRecordData.asMap().keySet()){
														boTemp.set(key, subRecordData.get(key));
													}
													boTemp.set("ID", m.getString("ID"));
													boTemp.set("BINDID", m.getString("BINDID"));
													boTemp.set("UPDATEUSER", UserContext.fromSessionId(sid).getUID());
													SDK.getBOAPI().update(subImpModels.get(j).getBoDefName(), boTemp,this.connection);
													updateSuccessCount(impModel.getFormDefId(), c);
												}
											}else{
												String subIdSql = "SELECT ID FROM "+subImpModels.get(j).getBoDefName()+" WHERE BINDID = '"+bindId+"' "+whereSql;
												subId = DBSql.getString(connection, subIdSql, "ID", params);
												subRecordData.set("ID", subId);
											}
										}
									}
								}else{
									if(UtilString.isNotEmpty(keyFields)){
										String whereSql = "";
										Map<String,Object> params = new HashMap<String, Object>();
										for(int m=0;m<keyFields.split(",").length;m++){
											whereSql+=" AND "+keyFields.split(",")[m] + " =:"+keyFields.split(",")[m];
											params.put(keyFields.split(",")[m], subRecordData.get(keyFields.split(",")[m]));
										}
										if(UtilString.isNotEmpty(bindId)){
											int cc = DBSql.getInt(connection, "SELECT COUNT(*) C FROM "+subImpModels.get(j).getBoDefName()+" WHERE BINDID = '"+bindId+"' "+whereSql+" AND ISEND != '1'", "C",params);
											if(cc>1){
												params.put("parentBindId", bindId);
												List<RowMap> boList = DBSql.getMaps(connection, "SELECT ID,BINDID FROM "+subImpModels.get(j).getBoDefName()+" WHERE BINDID = :parentBindId "+whereSql+" AND ISEND != '1'", params);
												for(RowMap m:boList){
													BO boTemp = new BO();		
													for(String key:subRecordData.asMap().keySet()){
														boTemp.set(key, subRecordData.get(key));
													}
													boTemp.set("ID", m.getString("ID"));
													boTemp.set("BINDID", m.getString("BINDID"));
													boTemp.set("UPDATEUSER", UserContext.fromSessionId(sid).getUID());
													SDK.getBOAPI().update(subImpModels.get(j).getBoDefName(), boTemp,this.connection);
													updateSuccessCount(impModel.getFormDefId(), c);
												}
											}else{
												String subIdSql = "SELECT ID FROM "+subImpModels.get(j).getBoDefName()+" WHERE BINDID='"+bindId+"' "+whereSql+" AND ISEND != '1' ";
												subId = DBSql.getString(connection, subIdSql, "ID", params);
												subRecordData.set("ID", subId);
											}
										}
									}
								}
								
								try {
									// A single matched child is reloaded, overwritten with the
									// row's values and saved, and its grid details are then
									// updated with the child ID as their parent BINDID. Failures
									// here are printed and do not set stop.
									if(!stop&&UtilString.isNotEmpty(subId)){
										BO boOrigin = SDK.getBOAPI().query(subImpModels.get(j).getBoDefName()).connection(connection).detailById(subId);
										subRecordData.set("ID", boOrigin.getId());
										subRecordData.set("BINDID", boOrigin.getBindId());
										subRecordData.set("UPDATEUSER", UserContext.fromSessionId(sid).getUID());
										SDK.getBOAPI().update(c, subRecordData, this.connection);
										updateSuccessCount(impModel.getFormDefId(), c);
										Map<String, List<ImportModel>> fieldImpModelMap = subImpModels.get(j).getFieldTable();
										updateFieldTable(connection, fieldImpModelMap, strategybase, subId,impModel.getFormDefId());
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							subRecordDatas.add(subRecordData);							
						}
						
						//子表批量新增准备带入数据库
						try {
							// Each create result of 1 counts as one added child row.
							if(!stop&&subRecordDatas.size()>0&&"add".equals(importStrategy)){
								int[] results = SDK.getBOAPI().create(c, subRecordDatas, null, UserContext.fromSessionId(sid),this.connection);
								for(int n=0;n<results.length;n++){
									if((results[n]==1)){
										addSuccessCount(impModel.getFormDefId(), c);
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					recordDatas.add(recordData);
				} catch (Exception e) {
					// Any exception on a row sets stop. This ends the current slice, makes later
					// slices exit at their first row, and makes executeImport roll back.
					e.printStackTrace();
					stop = true;
				}
			}
			//主表批量新增准备带入数据库
			try {
				// The bulk create runs only for strategies whose main rows were not already
				// created row by row. Progress advances by the whole slice length, and each
				// success counts one added main row.
				if(!stop&&"add".equals(importStrategy)&&!"processend".equals(strategybase)&&!"firstnodecreate".equals(strategybase)){
					if(recordDatas!=null&&recordDatas.size()>0){
						if(!stop){
							// boDefName and formDefId come from the last row read; every main row
							// of a form carries the same BO name, set from sheetList entry 0 in
							// validate.
							int[] results = SDK.getBOAPI().create(boDefName, recordDatas, null, UserContext.fromSessionId(sid),this.connection);
							incrementImportNum(endIndex-startIndex);
							int p = (importNum-1)*100/importTotal;
							setImportProgress(p);
							for(int n=0;n<results.length;n++){
								// Oracle drivers may report Statement.SUCCESS_NO_INFO (-2) for a
								// batched row, which is counted as success there.
								if(AWSServerConf.isOracle()){
									if((results[n]==1)||results[n]==-2){
										addSuccessCount(formDefId, boDefName);
									}
								}else{
									if((results[n]==1)){
										addSuccessCount(formDefId, boDefName);
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	//导入新增列表类型明细表
	public void createFieldTable(Connection connection, Map<String, List<ImportModel>> fieldImpModelMap,String fieldBindId,String formDefId){
		// Creates grid-detail rows under one parent whose ID is passed as fieldBindId. Each row
		// gets a new ID, and its own nested grid rows are created first by recursion with that ID
		// as their BINDID. Then all rows of a grid BO are created in one call, with each success
		// counted under the form key.
		if(fieldImpModelMap!=null){
			for(String k:fieldImpModelMap.keySet()){
				List<ImportModel> fieldImpModels = fieldImpModelMap.get(k);
				List<BO> fieldRecordDatas=new ArrayList<BO>();
				for(int m=0;m<fieldImpModels.size();m++){
					BO fieldBO = fieldImpModels.get(m).getBo();
					String fieldId=UUIDGener.getUUID();
					fieldBO.set("BINDID", fieldBindId);
					fieldBO.set("ID", fieldId);
					fieldRecordDatas.add(fieldBO);
					//递归处理下级列表明细
					createFieldTable(connection,fieldImpModels.get(m).getFieldTable(),fieldId,formDefId);
				}
				if(fieldRecordDatas.size()>0){
					int[] results = SDK.getBOAPI().create(k, fieldRecordDatas, null, UserContext.fromSessionId(sid),connection);
					for(int n=0;n<results.length;n++){
						if((results[n]==1)){
							addSuccessCount(formDefId, k);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Update counterpart of createFieldTable: each grid row is matched by its BO's key fields
	 * among records whose BINDID is the parent's ID. Several matches are all updated with a copy.
	 * A single match is reloaded, overwritten and saved, and its own grid rows are then matched
	 * under its ID. Rows of a BO without key fields are skipped.
	 */
	public void updateFieldTable(Connection connection, Map<String, List<ImportModel>> fieldImpModelMap,String strategybase,String fieldBindId,String formDefId){
		if(fieldImpModelMap!=null){
			for(String k:fieldImpModelMap.keySet()){
				List<ImportModel> fieldSubImpModels = fieldImpModelMap.get(k);
				for(int h=0;h<fieldSubImpModels.size();h++){
					BO fieldSubRecordData = fieldSubImpModels.get(h).getBo();
					String fieldKeyFields = keyFieldsMap.get(fieldSubImpModels.get(h).getBoDefName());
					String fieldSubId = "";
					if("updateendprocess".equals(strategybase)){
						if(UtilString.isNotEmpty(fieldKeyFields)){
							String whereSql = "";
							Map<String,Object> params = new HashMap<String, Object>();
							for(int m=0;m<fieldKeyFields.split(",").length;m++){
								whereSql+=" AND "+fieldKeyFields.split(",")[m] + " =:"+fieldKeyFields.split(",")[m];
								params.put(fieldKeyFields.split(",")[m], fieldSubRecordData.get(fieldKeyFields.split(",")[m]));
							}
							if(UtilString.isNotEmpty(fieldBindId)){
								int cc = DBSql.getInt(connection, "SELECT COUNT(*) C FROM "+fieldSubImpModels.get(h).getBoDefName()+" WHERE BINDID = '"+fieldBindId+"' "+whereSql, "C",params);
								if(cc>1){
									params.put("parentBindId", fieldBindId);
									List<RowMap> boList = DBSql.getMaps(connection, "SELECT ID,BINDID FROM "+fieldSubImpModels.get(h).getBoDefName()+" WHERE BINDID = :parentBindId "+whereSql, params);
									for(RowMap m:boList){
										BO boTemp = new BO();		
										for(String key:fieldSubRecordData.asMap().keySet()){
											boTemp.set(key, fieldSubRecordData.get(key));
										}
										boTemp.set("ID", m.getString("ID"));
										boTemp.set("BINDID", m.getString("BINDID"));
										boTemp.set("UPDATEUSER", UserContext.fromSessionId(sid).getUID());
										SDK.getBOAPI().update(fieldSubImpModels.get(h).getBoDefName(), boTemp,connection);
										updateSuccessCount(formDefId, k);
									}
								}else{
									String subIdSql = "SELECT ID FROM "+fieldSubImpModels.get(h).getBoDefName()+" WHERE BINDID = '"+fieldBindId+"' "+whereSql;
									fieldSubId = DBSql.getString(connection, subIdSql, "ID", params);
									fieldSubRecordData.set("ID", fieldSubId);
								}
							}
						}
					}else{
						if(UtilString.isNotEmpty(fieldKeyFields)){
							String whereSql = "";
							Map<String,Object> params = new HashMap<String, Object>();
							for(int m=0;m<fieldKeyFields.split(",").length;m++){
								whereSql+=" AND "+fieldKeyFields.split(",")[m] + " =:"+fieldKeyFields.split(",")[m];
								params.put(fieldKeyFields.split(",")[m], fieldSubRecordData.get(fieldKeyFields.split(",")[m]));
							}
							if(UtilString.isNotEmpty(fieldBindId)){
								int cc = DBSql.getInt(connection, "SELECT COUNT(*) C FROM "+fieldSubImpModels.get(h).getBoDefName()+" WHERE BINDID = '"+fieldBindId+"' "+whereSql+" AND ISEND != '1'", "C",params);
								if(cc>1){
									params.put("parentBindId", fieldBindId);
									List<RowMap> boList = DBSql.getMaps(connection, "SELECT ID,BINDID FROM "+fieldSubImpModels.get(h).getBoDefName()+" WHERE BINDID = :parentBindId "+whereSql+" AND ISEND != '1'", params);
									for(RowMap m:boList){
										BO boTemp = new BO();		
										for(String key:fieldSubRecordData.asMap().keySet()){
											boTemp.set(key, fieldSubRecordData.get(key));
										}
										boTemp.set("ID", m.getString("ID"));
										boTemp.set("BINDID", m.getString("BINDID"));
										boTemp.set("UPDATEUSER", UserContext.fromSessionId(sid).getUID());
										SDK.getBOAPI().update(k, boTemp,connection);
										updateSuccessCount(formDefId, k);
									}
								}else{
									String subIdSql = "SELECT ID FROM "+fieldSubImpModels.get(h).getBoDefName()+" WHERE BINDID='"+fieldBindId+"' "+whereSql+" AND ISEND != '1' ";
									fieldSubId = DBSql.getString(connection, subIdSql, "ID", params);
									fieldSubRecordData.set("ID", fieldSubId);
								}
							}
						}
					}
					if(!stop&&UtilString.isNotEmpty(fieldSubId)){
						BO fieldBoOrigin = SDK.getBOAPI().query(fieldSubImpModels.get(h).getBoDefName()).connection(connection).detailById(fieldSubId);
						fieldSubRecordData.set("ID", fieldBoOrigin.getId());
						fieldSubRecordData.set("BINDID", fieldBoOrigin.getBindId());
						fieldSubRecordData.set("UPDATEUSER", UserContext.fromSessionId(sid).getUID());
						SDK.getBOAPI().update(k, fieldSubRecordData, connection);
						updateSuccessCount(formDefId, k);
						updateFieldTable(connection, fieldSubImpModels.get(h).getFieldTable(), strategybase, fieldSubId,formDefId);
					}
				}
			}
		}
	}
	
	/**
	 * These three handlers follow the SAX callback signatures and set validation progress to 100;
	 * error and fatalError also print the parse exception.
	 */
	public void endDocument() throws SAXException {	
		this.setValidateProgress(100);
	}
	
	public void error(SAXParseException e) throws SAXException {
		this.setValidateProgress(100);
		ValidateResult validateResult = ValidateResult.newErrorResult();
		validateResult.setMsg(getStackTrace(e));
		e.printStackTrace(System.err);
	}

	public void fatalError(SAXParseException e) throws SAXException {
		this.setValidateProgress(100);
		ValidateResult validateResult = ValidateResult.newErrorResult();
		validateResult.setMsg(getStackTrace(e));
		e.printStackTrace(System.err);
	}
	
	/**
	 * Returns true when the text contains at least one listed punctuation character anywhere, such
	 * as "a&b" or "x;y"; letters and digits alone give false.
	 */
	public boolean regExStr(String text){
		String regEx = "[|'\"。、，+*%^=\\!&:;~`#<>$]";
		Pattern p=Pattern.compile(regEx);
		Matcher m=p.matcher(text);
		return m.find();
	}
	
	public boolean checkEmail(String email) {
		boolean flag = false;
		try {
			String check = "^(\\w|\\.|-|\\+)+@(\\w|-)+(\\.(\\w|-)+)+$";
			Pattern regex = Pattern.compile(check);
			Matcher matcher = regex.matcher(email.trim());
			flag = matcher.matches();
		} catch (Exception e) {
			flag = false;
		}
		return flag;
	}
	
	/**
	 * Requires exactly 11 digits after trimming, starting with 1 and followed by a character from
	 * the bracketed set: "15000000000" passes and "12000000000" fails. A null input throws.
	 */
	public boolean isMobile(String text){
		Pattern p = null;
		Matcher m = null;
		boolean b = false;
		p = Pattern.compile("^[1][3,4,5,7,8][0-9]{9}$"); // 验证手机号
		m = p.matcher(text.trim());
		b = m.matches();
		return b;
	}
	
	/**
	 * True when the trimmed text is non-empty and made only of digits, '-', '.' and '+': "010-123"
	 * passes and "12 34" fails.
	 */
	public boolean isPhone(String text){
		String regEx = "^([-.+0-9]+)$";
		Pattern p=Pattern.compile(regEx);
		Matcher m=p.matcher(text.trim());
		return m.matches();
	}

	/**
	 * RowHandler callback required by the interface; validate reads rows through POI directly, and
	 * this body is empty.
	 */
	public void optRow(int sheetIndex, int curRow, String[] rowList) {
	}
	
	/**
	 * Parses the JSON config string on every call and builds the view for the entry whose
	 * formDefId matches: maxRow, javaEvents, formExcelShowName, sheetList, sheetInfos and
	 * strategybase. With no matching entry the result is an empty object, so maxRow reads as 0 and
	 * sheetList as null. If several entries match, the last one wins.
	 */
	public JSONObject getFormConfig(String formDefId){
		JSONObject formConfig = new JSONObject();
		if(UtilString.isNotEmpty(this.config)){
			JSONArray configArray = JSONArray.parseArray(this.config);
			for(Object o:configArray){
				JSONObject configJ = (JSONObject) o;
				if(configJ.getString("formDefId").equals(formDefId)){
					formConfig.put("maxRow", configJ.getIntValue("maxRow"));
					formConfig.put("javaEvents", configJ.getJSONArray("javaEvents"));
					formConfig.put("formExcelShowName", configJ.getString("formExcelShowName"));
					List<String> sheetList = new ArrayList<String>();
					JSONObject sheetInfos = new JSONObject();
					// The BO list order defines the sheet order, since entry k is read from sheet
					// k; BOs without an isFieldTable key are marked "false".
					if("add".equals(this.importStrategy)){
						JSONArray boList = configJ.getJSONObject("importStrategy").getJSONObject("addImport").getJSONArray("boList");
						for (int i=0;i<boList.size();i++){
							JSONObject bo = (JSONObject) boList.get(i);
							sheetList.add(bo.getString("boDefName"));
							JSONObject sheetInfo = new JSONObject();
							if(bo.containsKey("isFieldTable")){
								sheetInfo.put("isFieldTable", bo.getString("isFieldTable"));
								sheetInfo.put("fieldTableBoDefId", bo.getString("fieldTableBoDefId"));
								sheetInfo.put("fieldTableBoDefName", bo.getString("fieldTableBoDefName"));
							}else{
								sheetInfo.put("isFieldTable", "false");
							}
							sheetInfos.put(bo.getString("boDefName"), sheetInfo);
						}
						formConfig.put("strategybase", configJ.getJSONObject("importStrategy").getJSONObject("addImport").getString("strategybase"));
					}else{
						JSONArray boList = configJ.getJSONObject("importStrategy").getJSONObject("updateImport").getJSONArray("boList");
						for (int i=0;i<boList.size();i++){
							JSONObject bo = (JSONObject) boList.get(i);
							sheetList.add(bo.getString("boDefName"));
							JSONObject sheetInfo = new JSONObject();
							if(bo.containsKey("isFieldTable")){
								sheetInfo.put("isFieldTable", bo.getString("isFieldTable"));
								sheetInfo.put("fieldTableBoDefId", bo.getString("fieldTableBoDefId"));
								sheetInfo.put("fieldTableBoDefName", bo.getString("fieldTableBoDefName"));
							}else{
								sheetInfo.put("isFieldTable", "false");
							}
							sheetInfos.put(bo.getString("boDefName"), sheetInfo);
						}
						//未设置updateendprocess时默认为updateendprocess
						String strategybase="";
						// Under update, strategybase is "updateendprocess" when the flag is
						// missing or true, and an empty string when it is false. The empty value
						// is what adds the ISEND filter to update lookups.
						if(configJ.getJSONObject("importStrategy").getJSONObject("updateImport").containsKey("updateendprocess")){
							if(configJ.getJSONObject("importStrategy").getJSONObject("updateImport").getBooleanValue("updateendprocess")){
								strategybase="updateendprocess";
							}else{
								strategybase="";
							}
						}else{
							strategybase="updateendprocess";
						}
						formConfig.put("strategybase", strategybase);
					}
					formConfig.put("sheetList", sheetList);
					formConfig.put("sheetInfos", sheetInfos);
				}
			}
		}
		return formConfig;
	}
	
	/**
	 * Returns the className of the first event whose eventType matches, or "" when none does;
	 * callers treat "" as no event configured.
	 */
	public String getClassNameByEvent(JSONArray javaEvents,String eventType){
		for(int i=0;i<javaEvents.size();i++){
			JSONObject event = (JSONObject) javaEvents.get(i);
			if(eventType.equals(event.getString("eventType"))){
				return event.getString("className");
			}
		}
		return "";
	}

	/**
	 * Returns the header texts collected by initSheetHeader, keyed by form and then by BO name.
	 */
	@Override
	public Map<String, Map<String, List<String>>> getSheetHeader() {
		return sheetHeader;
	}
	@Override
	public JSONObject getDefaultHeader(){
		return defaultHeader;
	}

	/**
	 * Opens each form's workbook, reads the header row of every sheet named in sheetList, and
	 * stores the non-null header texts per BO name. It also adds each sheet's last row index to
	 * validateTotal, the progress denominator of validate; the total is only added to here, never
	 * reset. Files that fail to open or read are skipped without a message.
	 */
	@Override
	public void initSheetHeader() {
		NumberFormat numberFormat = NumberFormat.getInstance();
		numberFormat.setGroupingUsed(false);
		Map<String, Map<String, List<String>>> result = new HashMap<String, Map<String, List<String>>>();
		for(String formDefId:fileToImports.keySet()){
			String fileToImport = fileToImports.get(formDefId);
			boolean isE2007 = false;    //判断是否是excel2007格式
			if(fileToImport.toLowerCase().endsWith("xlsx"))
				isE2007 = true;
			
			try {
				InputStream input = new FileInputStream(fileToImport);  //建立输入流
				Workbook wb = null;
				if(isE2007){
					wb = new XSSFWorkbook(input);
				}else{
					wb = new HSSFWorkbook(input);
				}
				JSONObject formConfig = this.getFormConfig(formDefId);
				List<String> sheetList = (List<String>) formConfig.get("sheetList");
				Map<String, List<String>> sheetHeader = new HashMap<String, List<String>>();
				for(int s=0;s<sheetList.size();s++){
					List<String> headers = new ArrayList<String>();
					Sheet sheet = null;
					sheet = wb.getSheetAt(s);
					if(sheet!=null){
						// With the header at index 0, a sheet's last row index equals its count of
						// data rows.
						validateTotal+=sheet.getLastRowNum();
						Row row = sheet.getRow(headerRowIndex);
						if(row!=null){
							for (int j=0;j<row.getLastCellNum();j++){
								Cell cell = row.getCell(j);
								if(cell!=null){
									String cellValue = cell.getStringCellValue();
									headers.add(cellValue);
								}
							}
							sheetHeader.put(sheetList.get(s), headers);
						}
					}
				}
				result.put(formDefId, sheetHeader);
				input.close();
			} catch (IOException e) {
			    
			} catch (Exception e) {
			    	
			}
			// sheetHeader is set after each form to the same result map, so it holds every form
			// read so far.
			this.sheetHeader = result;
		}
	}

	/**
	 * Fills each column entry of headerMap with importTotal, errorNum, warnNum and
	 * validateResultPer. importTotal counts rows of that BO among main rows, their children and
	 * nested grid rows; the two message counts are keyed by the column's field name.
	 * validateResultPer is 100 minus the error share: 40 rows and 3 errors give 100 - 7.5 = 92.5,
	 * formatted as "92.50". With no rows the value is 100.
	 */
	@Override
	public JSONObject calcValidateResultPer(JSONObject headerMap) {
		DecimalFormat df = new DecimalFormat("#.00");
		for(Object o:headerMap.keySet()){
			String formDefId = (String) o;
			JSONObject boHeader = headerMap.getJSONObject(formDefId);
			List<ImportModel> impList = importMap.get(formDefId);
			if(impList!=null){
				for(Object o1:boHeader.keySet()){
					String boDefName = (String) o1;
					JSONArray boItems = boHeader.getJSONArray(boDefName);
					int total = 0;
					// The total is the same for every column of a BO, since it counts rows rather
					// than messages.
					for(int i=0;i<impList.size();i++){
						if(impList.get(i).getBoDefName().equals(boDefName))total++;
						Map<String, List<ImportModel>> children = impList.get(i).getChildren();
						for(String key:children.keySet()){
							if(key.equals(boDefName))total+=children.get(key).size();
						}
						for(String key:children.keySet()){
							List<ImportModel> childrenList = children.get(key);
							for(ImportModel im:childrenList){
								Map<String, List<ImportModel>> fieldTableMap = im.getFieldTable();
								total = getTotalFieldTable(fieldTableMap, boDefName, total);
							}
						}
					}
					for(int i=0;i<boItems.size();i++){
						JSONObject boItem = (JSONObject)boItems.get(i);
						boItem.put("importTotal", total);
						int errorNum = 0;
						int warnNum = 0;
						for(int j=0;j<impList.size();j++){
							if(impList.get(j).getBoDefName().equals(boDefName)&&impList.get(j).getValidateResults()!=null){
								for(String key:impList.get(j).getValidateResults().keySet()){
									if(key.equals(boItem.getString("name"))&&impList.get(j).getValidateResults().get(key).getResult()==ValidateResult.VALIDATE_ERROR)errorNum++;
									if(key.equals(boItem.getString("name"))&&impList.get(j).getValidateResults().get(key).getResult()==ValidateResult.VALIDATE_WARN)warnNum++;
								}
							}
							Map<String, List<ImportModel>> children = impList.get(j).getChildren();
							for(String key:children.keySet()){
								if(key.equals(boDefName)){
									for(ImportModel m:children.get(key)){
										if(m.getValidateResults()!=null){
											for(String key1:m.getValidateResults().keySet()){
												if(key1.equals(boItem.getString("name"))&&m.getValidateResults().get(key1).getResult()==ValidateResult.VALIDATE_ERROR)errorNum++;
												if(key1.equals(boItem.getString("name"))&&m.getValidateResults().get(key1).getResult()==ValidateResult.VALIDATE_WARN)warnNum++;
											}
										} 
									}
								}
							}
							for(String key:children.keySet()){
								for(ImportModel m:children.get(key)){
									Map<String, List<ImportModel>> fieldTableMap = m.getFieldTable();
									errorNum = getErrorNumFieldTable(fieldTableMap,boItem,boDefName,errorNum);
									warnNum = getWarnNumFieldTable(fieldTableMap,boItem,boDefName,warnNum);
								}
							}
						}
						boItem.put("errorNum", errorNum);
						boItem.put("warnNum", warnNum);
						if(total>0){
							String validateResultPer = df.format(100-errorNum*100.0/total);
							boItem.put("validateResultPer", validateResultPer);
						}else{
							boItem.put("validateResultPer", 100);
						}
					}
				}
			}
		}
		return headerMap;
	}
	
	/**
	 * Counts rows stored under boDefName in a grid map, recursing only into entries with another
	 * name. A map with 2 rows under the BO, plus 1 row elsewhere holding 3 nested rows under the
	 * BO, adds 5.
	 */
	public int getTotalFieldTable(Map<String, List<ImportModel>> fieldTableMap,String boDefName,int total){
		if(fieldTableMap!=null){
			for(String f:fieldTableMap.keySet()){
				if(f.equals(boDefName)){
					total+=fieldTableMap.get(f).size();
				}else{
					for(ImportModel i:fieldTableMap.get(f)){
						total = getTotalFieldTable(i.getFieldTable(),boDefName,total);
					}
				}
			}
		}
		return total;
	}
	
	/**
	 * Counts error messages for the column's field in grid rows under boDefName, searching below
	 * rows of other grid BOs but not below matching rows.
	 */
	public int getErrorNumFieldTable(Map<String, List<ImportModel>> fieldTableMap,JSONObject boItem,String boDefName,int errorNum){
		if(fieldTableMap!=null){
			for(String f:fieldTableMap.keySet()){
				if(f.equals(boDefName)){
					for(ImportModel i:fieldTableMap.get(f)){
						if(i.getValidateResults()!=null){
							for(String key1:i.getValidateResults().keySet()){
								if(key1.equals(boItem.getString("name"))&&i.getValidateResults().get(key1).getResult()==ValidateResult.VALIDATE_ERROR)errorNum++;
							}
						} 
					}
				}else{
					for(ImportModel i:fieldTableMap.get(f)){
						errorNum = getErrorNumFieldTable(i.getFieldTable(),boItem,boDefName,errorNum);
					}
				}
			}
		}
		return errorNum;
	}
	
	/**
	 * Counts warnings the same way, and also descends into the grid tables of matching rows.
	 */
	public int getWarnNumFieldTable(Map<String, List<ImportModel>> fieldTableMap,JSONObject boItem,String boDefName,int warnNum){
		if(fieldTableMap!=null){
			for(String f:fieldTableMap.keySet()){
				if(f.equals(boDefName)){
					for(ImportModel i:fieldTableMap.get(f)){
						if(i.getValidateResults()!=null){
							for(String key1:i.getValidateResults().keySet()){
								if(key1.equals(boItem.getString("name"))&&i.getValidateResults().get(key1).getResult()==ValidateResult.VALIDATE_WARN)warnNum++;
							}
						} 
						warnNum = getWarnNumFieldTable(i.getFieldTable(),boItem,boDefName,warnNum);
					}
				}else{
					for(ImportModel i:fieldTableMap.get(f)){
						warnNum = getWarnNumFieldTable(i.getFieldTable(),boItem,boDefName,warnNum);
					}
				}
			}
		}
		return warnNum;
	}

	/**
	 * Adds HTML-escaped sample values to each column entry. preview_0 and preview_1 come from the
	 * first and second rows of importMap's list when they belong to that BO. preview_n comes from
	 * the last row when the list has more than two rows. Only main rows are sampled.
	 */
	@Override
	public JSONObject getPreviewResult(JSONObject headerMap) {
		for(Object o:headerMap.keySet()){
			String formDefId = (String) o;
			JSONObject boHeader = headerMap.getJSONObject(formDefId);
			List<ImportModel> impList = importMap.get(formDefId);
			if(impList!=null){
				for(Object o1:boHeader.keySet()){
					String boDefName = (String) o1;
					JSONArray boItems = boHeader.getJSONArray(boDefName);
					for(int i=0;i<boItems.size();i++){
						JSONObject boItem = (JSONObject)boItems.get(i);
						for(int j=0;j<impList.size();j++){
							if(impList.get(j).getBoDefName().equals(boDefName)){
								for(String key:impList.get(j).getBo().asMap().keySet()){
									if(key.equals(boItem.getString("name"))&&j==0)boItem.put("preview_0", Html.htmlEscape(String.valueOf(impList.get(j).getBo().get(key))));
									if(key.equals(boItem.getString("name"))&&j==1)boItem.put("preview_1", Html.htmlEscape(String.valueOf(impList.get(j).getBo().get(key))));
									if(key.equals(boItem.getString("name"))&&j==impList.size()-1&&j>1)boItem.put("preview_n", Html.htmlEscape(String.valueOf(impList.get(j).getBo().get(key))));
								}
							}
							Map<String, List<ImportModel>> children = impList.get(j).getChildren();
							for(String key:children.keySet()){
								if(key.equals(boDefName)){
									for(ImportModel m:children.get(key)){
										if(m.getValidateResults()!=null){
											for(String key1:m.getValidateResults().keySet()){}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return headerMap;
	}
	/**
	 * 记录错误信息到校验消息
	 * */
	public void addValidateResult(String msg,ImportModel importModel,String field,int result){
		// Stores one result per field on the row; the level is error, warning or, for any other
		// value, ok. A second call for the same field replaces the first, so a length error
		// followed by a date error leaves only the date error.
		ValidateResult validateResult = ValidateResult.newOkResult();
		if(result==ValidateResult.VALIDATE_ERROR){
			validateResult = ValidateResult.newErrorResult();
		}else if(result==ValidateResult.VALIDATE_WARN){
			validateResult = ValidateResult.newWarnResult();
		}
		validateResult.setMsg(msg);
		Map<String, ValidateResult> validateResults = importModel.getValidateResults();
		if(validateResults==null)validateResults = new HashMap<String, ValidateResult>();
		validateResults.put(field, validateResult);
		importModel.setValidateResults(validateResults);
	}

	@Override
	public JSONObject getBoDefNameMap(){
		return this.boDefNameMap;
	}

	/**
	 * Returns a response whose validateResult is "error" or "ok", with an HTML-formatted
	 * validateMsg. Sheet-level messages from wholeValidateResult come first. Then each main row
	 * with field results gets a line listing its messages, using titles from defaultHeader.
	 * Validation still running (progress not 100) also yields "error".
	 */
	@Override
	public String getValidateResult(){
		//获取校验结果
		ResponseObject result = ResponseObject.newOkResponse();
		StringBuilder validateBuilder = new StringBuilder();
		validateBuilder.append("校验结果:</br>");
		StringBuilder errinfo = new StringBuilder();
		//文档结构问题
		for(String formDefId:wholeValidateResult.keySet()){
			List<ValidateResult> validateResults = wholeValidateResult.get(formDefId);
			for(ValidateResult v:validateResults){
				errinfo.append(v.getMsg() + "</br>");
			}
		}
		//数据错误
		for(String formDefId:importMap.keySet()){
			List<ImportModel> list = importMap.get(formDefId);
			for (ImportModel im:list){
				if(im.getValidateResults()!=null){
					JSONArray dHeaderArray = defaultHeader.getJSONObject(formDefId).getJSONArray(im.getBoDefName());
					errinfo.append("第"+im.getRow()+"行：");
					for(String field:im.getValidateResults().keySet()){
						String title = field;
						for(Object o:dHeaderArray){
							JSONObject h = (JSONObject) o;
							if(h.getString("name").equals(field))title=h.getString("title");
						}
						errinfo.append(title+"："+im.getValidateResults().get(field).getMsg()+"；");
					}
					errinfo.append("</br>");
				}
			}
		}
		
		//有错误或者正在校验
		if(errinfo.length()!=0||this.getValidateProgress()!=100){
			result.put("validateResult", "error");
			validateBuilder.append(errinfo);
		}else{
			validateBuilder.append("文档没有问题，可正常导入。");
			result.put("validateResult", "ok");
		}
		
		result.put("validateMsg", validateBuilder.toString());
		return result.toString();
	}

	/**
	 * Lists every message for one field of one BO from main rows, their children or nested grid
	 * rows. Each entry carries the row number, field title, value, message text and level.
	 */
	@Override
	public JSONObject getErrorMsg(String formDefId, String boDefName, String boItemName,String pageSizeStr,String pageNoStr) {
		JSONObject result = new JSONObject();
		JSONArray errorArray = new JSONArray();
		List<ImportModel> importList = importMap.get(formDefId);
		for(int i=0;i<importList.size();i++){
			if(importList.get(i).getBoDefName().equals(boDefName)){
				Map<String, ValidateResult> validateResult = importList.get(i).getValidateResults();
				if(validateResult!=null){
					for(String key:validateResult.keySet()){
						if(key.equals(boItemName)){
							JSONObject error = new JSONObject();
							error.put("rowNum", importList.get(i).getRow());
							error.put("boItemName", key);
							BOItemModel boItemModel = BOCache.getInstance().getBOItemModelByBOName(boDefName, key);
							error.put("boItemTitle", boItemModel.getTitle());
							error.put("boItemValue", importList.get(i).getBo().getString(key));
							error.put("msg", validateResult.get(key).getMsg());
							error.put("result", validateResult.get(key).getResult());
							errorArray.add(error);
						}
					}
				}
			}else{
				Map<String, List<ImportModel>> children = importList.get(i).getChildren();
				for(String key1:children.keySet()){
					if(key1.equals(boDefName)){
						List<ImportModel> childrenModel = children.get(key1);
						for(int j=0;j<childrenModel.size();j++){
							Map<String, ValidateResult> validateResult = childrenModel.get(j).getValidateResults();
							if(validateResult!=null){
								for(String key:validateResult.keySet()){
									if(key.equals(boItemName)){
										JSONObject error = new JSONObject();
										error.put("rowNum", childrenModel.get(j).getRow());
										error.put("boItemName", key);
										BOItemModel boItemModel = BOCache.getInstance().getBOItemModelByBOName(boDefName, key);
										error.put("boItemTitle", boItemModel.getTitle());
										error.put("boItemValue", childrenModel.get(j).getBo().getString(key));
										error.put("msg", validateResult.get(key).getMsg());
										error.put("result", validateResult.get(key).getResult());
										errorArray.add(error);
									}
								}
							}
						}
					}else{
						List<ImportModel> childrenModel = children.get(key1);
						for(int j=0;j<childrenModel.size();j++){
							Map<String, List<ImportModel>> fieldTable = childrenModel.get(j).getFieldTable();
							getFieldTableErrorMsg(fieldTable,boDefName,boItemName,errorArray);
						}
					}
				}
			}
		}
		int pageSize = 0;
		int pageNo = 0;
		if(UtilString.isNotEmpty(pageSizeStr))pageSize=Integer.parseInt(pageSizeStr);
		if(UtilString.isNotEmpty(pageNoStr))pageNo=Integer.parseInt(pageNoStr);
		// With both paging values set, one page is returned, and pageNo in the result is the next
		// page. For example, pageNo 2, pageSize 10 and 25 messages return items 10 to 19, with
		// hasNextPage "true" and pageNo 3. Without paging, all messages come back with pageNo 0.
		if(pageSize!=0&&pageNo!=0){
			int start = pageNo;
			int end= pageSize;
			String hasNextPage = "true";
			start = (start-1) * end;
			JSONArray returnJson = new JSONArray();
			for(int i=start;i<start+end&&i<=errorArray.size()-1;i++) {
				returnJson.add(errorArray.get(i));
			}
			if((start+end)>=errorArray.size()){
				hasNextPage = "false";
			}
			result.put("errorMsg", returnJson);
			result.put("hasNextPage", hasNextPage);
			result.put("pageNo", pageNo+1);
		}else{
			result.put("errorMsg", errorArray);
			result.put("hasNextPage", "false");
			result.put("pageNo", 0);
		}
		return result;
	}

	/**
	 * Recursive helper for getErrorMsg: adds messages for the field from grid rows stored under
	 * boDefName, and searches below rows stored under other names.
	 */
	public void getFieldTableErrorMsg(Map<String, List<ImportModel>> fieldTable,String boDefName, String boItemName,JSONArray errorArray){
		if(fieldTable!=null){
			for(String fkey:fieldTable.keySet()){
				List<ImportModel> fieldModel=fieldTable.get(fkey);
				if(fkey.equals(boDefName)){
					for(int k=0;k<fieldModel.size();k++){
						Map<String, ValidateResult> validateResult = fieldModel.get(k).getValidateResults();
						if(validateResult!=null){
							for(String key:validateResult.keySet()){
								if(key.equals(boItemName)){
									JSONObject error = new JSONObject();
									error.put("rowNum", fieldModel.get(k).getRow());
									error.put("boItemName", key);
									BOItemModel boItemModel = BOCache.getInstance().getBOItemModelByBOName(boDefName, key);
									error.put("boItemTitle", boItemModel.getTitle());
									error.put("boItemValue", fieldModel.get(k).getBo().getString(key));
									error.put("msg", validateResult.get(key).getMsg());
									error.put("result", validateResult.get(key).getResult());
									errorArray.add(error);
								}
							}
						}
					}
				}else{
					for(int k=0;k<fieldModel.size();k++){
						this.getFieldTableErrorMsg(fieldModel.get(k).getFieldTable(),boDefName,boItemName,errorArray);
					}
				}
			}
		}
	}
	
	/**
	 * Counts one successful update per call in a map from form key to BO name to count, created on
	 * first use; executeImport turns it into summary lines. Three updates of BO X under form key K
	 * leave {K: {X: 3}}.
	 */
	public void updateSuccessCount(String formDefId,String boDefName){
		if(this.updateSuccess==null){
			updateSuccess = new HashMap<String,HashMap<String,Integer>>();
			HashMap<String,Integer> boCounts = new HashMap<String,Integer>();
			boCounts.put(boDefName,1);
			updateSuccess.put(formDefId, boCounts);
		}else{
			HashMap<String,Integer> boCounts = this.updateSuccess.get(formDefId);
			if(boCounts==null){
				boCounts = new HashMap<String,Integer>();
				boCounts.put(boDefName,1);
				updateSuccess.put(formDefId, boCounts);
			}else{
				if(boCounts.containsKey(boDefName)){
					boCounts.put(boDefName, boCounts.get(boDefName)+1);
				}else{
					boCounts.put(boDefName, 1);
				}
				updateSuccess.put(formDefId, boCounts);
			}
		}
	}
	
	/**
	 * Same bookkeeping for added records; batchInsert and createFieldTable call it once per
	 * successful create, and executeImport reports the sums.
	 */
	public void addSuccessCount(String formDefId,String boDefName){
		if(this.addSuccess==null){
			addSuccess = new HashMap<String,HashMap<String,Integer>>();
			HashMap<String,Integer> boCounts = new HashMap<String,Integer>();
			boCounts.put(boDefName,1);
			addSuccess.put(formDefId, boCounts);
		}else{
			HashMap<String,Integer> boCounts = this.addSuccess.get(formDefId);
			if(boCounts==null){
				boCounts = new HashMap<String,Integer>();
				boCounts.put(boDefName,1);
				addSuccess.put(formDefId, boCounts);
			}else{
				if(boCounts.containsKey(boDefName)){
					boCounts.put(boDefName, boCounts.get(boDefName)+1);
				}else{
					boCounts.put(boDefName, 1);
				}
				addSuccess.put(formDefId, boCounts);
			}
		}
	}
	
}
