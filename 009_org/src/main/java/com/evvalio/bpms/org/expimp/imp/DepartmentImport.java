/*
 * Reads the first sheet of an .xls or .xlsx department workbook, checks its header and every data
 * row, and then writes the accepted rows to the database. validate fills impModels with rows to
 * create and updateModels with rows whose ID already exists in DepartmentCache, recording errors
 * and warnings against sheet row numbers. executeImport must run after validate, because it only
 * consumes those two lists, and it does so inside a single transaction. parseCellValue maps column
 * positions onto the row model, and regExStr screens names for disallowed characters; progress,
 * logs and results go through methods inherited from OrgImport.
 */
package com.evvalio.bpms.org.expimp.imp;

import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.dao.Department;
import com.evvalio.bpms.org.expimp.cache.ImportManager;
import com.evvalio.bpms.org.expimp.imp.model.DepartmentImportModel;
import com.evvalio.bpms.org.expimp.imp.model.ValidateResult;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.impl.DepartmentModelImpl;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class DepartmentImport extends OrgImport{
	/**
	 * Expected header texts in column order; the position of each entry is the column index that
	 * parseCellValue switches on, so reordering here changes which model field each column fills.
	 */
	private static String[] DEPARTMENT_HEADERS = new String[] { "ID", "单位名称",  "部门名称全路径", "部门类型", "部门描述", "部门代码", "区域划分", "创建日期", "修改日期", "扩展标记A", "扩展标记B", "扩展标记C", "扩展标记D", "扩展标记E", "有效起始日期", "有效截止日期", "是否注销", "注销日期" };
	/**
	 * Zero-based sheet row holding the header, set in validateHeader; data rows are read from the
	 * next row on.
	 */
	private int headerRowIndex;
	/**
	 * Opened in executeImport and shared with getDepartmentId and updateDept so all writes belong
	 * to one transaction.
	 */
	private Connection connection;
	private Department departmentDao = new Department();
	/**
	 * Full paths of rows already accepted for insert or update, used to reject later rows
	 * repeating the same path regardless of company.
	 */
	private List<String> impFullPath = new ArrayList<String>();
	/**
	 * Rows to be created, in sheet order until executeImport sorts them by layer.
	 */
	private List<DepartmentImportModel> impModels = new ArrayList<DepartmentImportModel>();
	/**
	 * Rows whose ID matched a department in DepartmentCache and had no errors, to be written with
	 * updateDept.
	 */
	private List<DepartmentImportModel> updateModels = new ArrayList<DepartmentImportModel>();
	
	public DepartmentImport(String id, String fileToImport){
		super(id, fileToImport);
	}
	
	/**
	 * Collects only string cells of the header row, so a non-string header cell shifts later texts
	 * one position left. Each expected header is matched with contains, e.g. "ID (required)"
	 * passes for "ID". Expected columns beyond the number of collected cells are not checked.
	 * Mismatches are logged against row 1 and clear headValid, whose current value is returned.
	 */
	private boolean validateHeader(Sheet sheet){
		headerRowIndex = 0; //指定表头所在的行号
		List<String> rowList = new ArrayList<String>();
		Row row = sheet.getRow(headerRowIndex);
		Iterator<Cell> cells = row.cellIterator();
		while(cells.hasNext()){
			Cell cell = cells.next();
			if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
				String cellValue = cell.getStringCellValue();
				rowList.add(cellValue);
			}
		}
		int length = DEPARTMENT_HEADERS.length;
		for(int i = 0; i < length; i++){
			if(i < rowList.size()){
				String header = DEPARTMENT_HEADERS[i];
				if(!rowList.get(i).contains(header)){
					ValidateResult validateResult = ValidateResult.newErrorResult();
					validateResult.setMsg("第"+(i+1)+"列应该为"+header +",文档中实际为" + rowList.get(i));
					appendValidateResult(1, validateResult);
					this.headValid = false;
				}
			}
		}
		return this.headValid;
	}

	@Override
	public void validate() {
		try {
			// Grouping is turned off so a numeric ID or code such as 1234567 is read back without
			// thousands separators.
			final NumberFormat numberFormat = NumberFormat.getInstance();
			numberFormat.setGroupingUsed(false);
			setValidateProgress(0);
			Workbook wb = null;
			boolean isE2007 = false;
			// The file extension alone picks the XSSF reader for "xlsx" and the HSSF reader for
			// anything else.
			if(fileToImport.toLowerCase().endsWith("xlsx")){
				isE2007 = true;
			}
			InputStream input = new FileInputStream(fileToImport);
			try {
				if (isE2007){
					wb = new XSSFWorkbook(input);
				}else{
					wb = new HSSFWorkbook(input);
				}
			} finally {
				// The stream is closed as soon as the workbook has been built, even if parsing
				// throws.
				input.close();
			}
			Sheet sheet = wb.getSheetAt(0);
			boolean headerOk = validateHeader(sheet);
			if (headerOk) {
				// A last row number of 0 means only the header exists, which is reported as an
				// error on row 2.
				if (sheet.getLastRowNum() > 0) {
					for (int i = headerRowIndex + 1; i <= sheet.getLastRowNum(); i++) {
						Row row = sheet.getRow(i);
						if (row != null) {
							DepartmentImportModel impModel = new DepartmentImportModel();
							//表格索引从0开始，行号从1开始
							impModel.setRow(i + 1);
							//是否是空行
							boolean rowIsEmpty = true;
							// Every one of the 18 columns passes through parseCellValue, with ""
							// for missing or blank cells, so the full path and the other text
							// fields are never null after this loop.
							for (int j = 0; j < DEPARTMENT_HEADERS.length; j++) {
								Cell cell = row.getCell(j);
								if (cell != null) {
									if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
										String cellValue = cell.getStringCellValue().trim();
										if (!UtilString.isEmpty(cellValue)) {
											rowIsEmpty = false;
										}
										parseCellValue(impModel, j, cellValue);
									} else if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
										String cellValue = numberFormat.format(cell.getNumericCellValue());
										// Drops a trailing ".0" so a whole number read as a
										// double, e.g. "42.0", becomes "42".
										if (cellValue.endsWith(".0")) {
											cellValue = cellValue.substring(0, cellValue.length() - 2);
										}
										if (!UtilString.isEmpty(cellValue)) {
											rowIsEmpty = false;
										}

										// The emptiness check above used the number, and only
										// afterwards is a date-formatted cell replaced by its
										// yyyy-MM-dd text.
										if (HSSFDateUtil.isCellDateFormatted(cell)) {
											Date d = cell.getDateCellValue();
											DateFormat formater = new SimpleDateFormat("yyyy-MM-dd");
											cellValue = formater.format(d);
										}
										parseCellValue(impModel, j, cellValue);
									} else if (cell.getCellType() == Cell.CELL_TYPE_BLANK) {
										parseCellValue(impModel, j, "");
									} else { //异常
										ValidateResult validateResult = ValidateResult.newErrorResult();
										String msg = DEPARTMENT_HEADERS[j] + "数据类型不正确";
										validateResult.setMsg(msg);
										appendValidateResult(impModel.getRow(), validateResult);
										parseCellValue(impModel, j, "");
									}
								} else {
									parseCellValue(impModel, j, "");
								}
							}
							
							// Layer is the count of path segments; "HQ/Sales/" splits into two
							// segments, giving 2, while an empty path still yields 1 because split
							// returns one empty element.
							impModel.setLayer(impModel.getDepartmentFullPath().split("/").length);
							// Rows where every string or numeric cell is empty are skipped
							// silently, without errors.
							if (!rowIsEmpty) {
								if(UtilString.isEmpty(impModel.getCompanyName())){
									ValidateResult validateResult = ValidateResult.newErrorResult();
									String msg = "单位名称不能为空";
									validateResult.setMsg(msg);
									appendValidateResult(impModel.getRow(), validateResult);
								}else{
									String cn = impModel.getCompanyName().trim();
									if(cn.length() > 128){
										ValidateResult validateResult = ValidateResult.newErrorResult();
										String msg = "单位名称应为长度不大于128位的字符串";
										validateResult.setMsg(msg);
										appendValidateResult(impModel.getRow(), validateResult);
									}
									// Company names must be 1–128 characters after trimming and
									// free of the characters in regExStr.
									if(regExStr(cn)){
										ValidateResult validateResult = ValidateResult.newErrorResult();
										String msg = "单位名称不能包含特殊字符";
										validateResult.setMsg(msg);
										appendValidateResult(impModel.getRow(), validateResult);
									}
								}
								if(UtilString.isEmpty(impModel.getDepartmentFullPath())){
									ValidateResult validateResult = ValidateResult.newErrorResult();
									String msg = "部门名称全路径不能为空";
									validateResult.setMsg(msg);
									appendValidateResult(impModel.getRow(), validateResult);
								}else if(regExStr(impModel.getDepartmentFullPath())){
									ValidateResult validateResult = ValidateResult.newErrorResult();
									String msg = "部门名称全路径不能包含特殊字符";
									validateResult.setMsg(msg);
									appendValidateResult(impModel.getRow(), validateResult);
								}
								
								if(!UtilString.isEmpty(impModel.getDepartmentDes()) && impModel.getDepartmentDes().length() > 225){
									ValidateResult validateResult = ValidateResult.newErrorResult();
									String msg = "部门描述应为长度不大于225位的字符串";
									validateResult.setMsg(msg);
									appendValidateResult(impModel.getRow(), validateResult);
								}
								
								if(!UtilString.isEmpty(impModel.getDepartmentNo()) && impModel.getDepartmentNo().length() > 64){
									ValidateResult validateResult = ValidateResult.newErrorResult();
									String msg = "部门代码应为长度不大于64位的字符串";
									validateResult.setMsg(msg);
									appendValidateResult(impModel.getRow(), validateResult);
								}
								if(!UtilString.isEmpty(impModel.getDepartmentZone()) && impModel.getDepartmentZone().length() > 64){
									ValidateResult validateResult = ValidateResult.newErrorResult();
									String msg = "区域划分应为长度不大于64位的字符串";
									validateResult.setMsg(msg);
									appendValidateResult(impModel.getRow(), validateResult);
								}
								if(!UtilString.isEmpty(impModel.getExt1()) && impModel.getExt1().length() > 64){
									ValidateResult validateResult = ValidateResult.newErrorResult();
									String msg = "扩展标记A应为长度不大于64位的字符串";
									validateResult.setMsg(msg);
									appendValidateResult(impModel.getRow(), validateResult);
								}
								if(!UtilString.isEmpty(impModel.getExt2()) && impModel.getExt2().length() > 128){
									ValidateResult validateResult = ValidateResult.newErrorResult();
									String msg = "扩展标记B应为长度不大于128位的字符串";
									validateResult.setMsg(msg);
									appendValidateResult(impModel.getRow(), validateResult);
								}
								
								// The check runs against previously accepted rows only, so the
								// first row with a given path is kept and later ones get the
								// error.
								if(impFullPath.contains(impModel.getDepartmentFullPath())){
									ValidateResult validateResult = ValidateResult.newErrorResult();
									String msg = "存在重复的部门全路径：" + impModel.getDepartmentFullPath();
									validateResult.setMsg(msg);
									appendValidateResult(impModel.getRow(), validateResult);
								}
								
								// An ID longer than 36 characters is rejected. An ID known to
								// DepartmentCache turns the row into an update, with a warning, if
								// no error has been recorded for it yet. Any other ID must not
								// repeat an ID of an already accepted row.
								if(!UtilString.isEmpty(impModel.getId())){
									if(impModel.getId().length() > 36){
										ValidateResult validateResult = ValidateResult.newErrorResult();
										String msg = "ID应为长度不大于36位的字符串或数字";
										validateResult.setMsg(msg);
										appendValidateResult(impModel.getRow(), validateResult);
									}else if(DepartmentCache.getModel(impModel.getId()) != null){
										DepartmentModel deptModel = DepartmentCache.getModel(impModel.getId());
										if(containsErrorResult(impModel) == false){
											ValidateResult validateResult = ValidateResult.newWarnResult();
											validateResult.setMsg("即将更新ID为'"+deptModel.getId()+"'的部门数据");
											appendValidateResult(impModel.getRow(), validateResult);
											updateModels.add(impModel);
											impFullPath.add(impModel.getDepartmentFullPath());
										}
									}else if(containsId(impModel.getId())){
										ValidateResult validateResult = ValidateResult.newErrorResult();
										String msg = "文档中存在重复的ID：" + impModel.getId();
										validateResult.setMsg(msg);
										appendValidateResult(impModel.getRow(), validateResult);
									}
								}
								
								// A row enters impModels only if it is not already queued as an
								// update and has no recorded error. Optional text fields still
								// null are set to "" before it is stored.
								if(!impModels.contains(impModel) && !updateModels.contains(impModel) && !containsErrorResult(impModel)){
									if(impModel.getDepartmentType() == null) {
										impModel.setDepartmentType("");
									}
									if(impModel.getDepartmentDes() == null) {
										impModel.setDepartmentDes("");
									}
									if(impModel.getDepartmentNo() == null) {
										impModel.setDepartmentNo("");
									}
									if(impModel.getDepartmentZone() == null) {
										impModel.setDepartmentZone("");
									}
									if(impModel.getExt1() == null) {
										impModel.setExt1("");
									}
									if(impModel.getExt2() == null) {
										impModel.setExt2("");
									}
									if(impModel.getExt3() == null) {
										impModel.setExt3("");
									}
									if(impModel.getExt4() == null) {
										impModel.setExt4("");
									}
									if(impModel.getExt5() == null) {
										impModel.setExt5("");
									}
									impModels.add(impModel);
									impFullPath.add(impModel.getDepartmentFullPath());
								}
							}
						}
					}
				} else {
					ValidateResult validateResult = ValidateResult.newErrorResult();
					validateResult.setMsg("请填写导入部门数据");
					appendValidateResult(2, validateResult);
				}
			}

			setValidateProgress(100);
		} catch (Exception e) {
			e.printStackTrace(System.err);
			setValidateProgress(100);
			ValidateResult validateResult = ValidateResult.newErrorResult();
			validateResult.setMsg("校验异常:"+ getStackTrace(e));
			appendValidateResult(0, validateResult);
		}
	}
	
	/**
	 * Scans both pending lists in order and returns on the first non-null ID equal to the given
	 * one; rows with a null ID never match.
	 */
	protected boolean containsId(String id){
		for(DepartmentImportModel impModel : impModels){
			if(impModel.getId()!= null && impModel.getId().equals(id)){
				return true;
			}
		}
		for(DepartmentImportModel impModel : updateModels){
			if(impModel.getId()!= null && impModel.getId().equals(id)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the first pending row, searching new rows before update rows, whose company name and
	 * full path both equal the given row's, or null when none match.
	 */
	private DepartmentImportModel getExistModel(DepartmentImportModel impModel){
		for (DepartmentImportModel existModel : impModels) {
			if(existModel.getCompanyName().equals(impModel.getCompanyName()) && existModel.getDepartmentFullPath().equals(impModel.getDepartmentFullPath())){
				return existModel;
			}
		}
		for (DepartmentImportModel existModel : updateModels) {
			if(existModel.getCompanyName().equals(impModel.getCompanyName()) && existModel.getDepartmentFullPath().equals(impModel.getDepartmentFullPath())){
				return existModel;
			}
		}
		return null;
	}

	private void parseCellValue(DepartmentImportModel impModel, int index, String cellValue) {
		switch (index) {
		case 0: //处理ID
			impModel.setId(cellValue);
			break;
		case 1: //单位名称
			impModel.setCompanyName(cellValue);
			break;
		case 2: //部门名称全路径
			// Appends a trailing slash so "HQ/Sales" and "HQ/Sales/" are stored, and compared for
			// duplicates, as the same path; an empty value stays empty.
			if(!(UtilString.isEmpty(cellValue) || cellValue.endsWith("/"))){
				cellValue = cellValue + "/";
			}
			impModel.setDepartmentFullPath(cellValue);
			break;
		case 3: //部门类型
			impModel.setDepartmentType(cellValue);
			break;
		case 4: //部门描述
			impModel.setDepartmentDes(cellValue);
			break;
		case 5: //部门代码
			impModel.setDepartmentNo(cellValue);
			break;
		case 6: //区域划分
			impModel.setDepartmentZone(cellValue);
			break;
		case 7: //创建日期
			impModel.setCreateDate(cellValue);
			break;
		case 8: //修改日期
			impModel.setUpdateDate(cellValue);
			break;
		case 9: //扩展标记A
			impModel.setExt1(cellValue);
			break;
		case 10: //扩展标记B
			impModel.setExt2(cellValue);
			break;
		case 11: //扩展标记C
			impModel.setExt3(cellValue);
			break;
		case 12: //扩展标记D
			impModel.setExt4(cellValue);
			break;
		case 13: //扩展标记E
			impModel.setExt5(cellValue);
			break;
		case 14: //有效起始日期
			impModel.setBeginDate(cellValue);
			break;
		case 15: //有效截止日期
			impModel.setEndDate(cellValue);
			break;
		case 16: //是否注销
			// An empty closed flag is an error and leaves isClosed unset on the model.
			if(UtilString.isEmpty(cellValue)){
				ValidateResult validateResult = ValidateResult.newErrorResult();
				String msg = "是否注销不能为空";
				validateResult.setMsg(msg);
				appendValidateResult(impModel.getRow(), validateResult);
			}else{
				// "是", "true" or "1" (case-insensitive for the latter two) yield true; "否",
				// "false", "0" and any other text all yield false.
				if(cellValue.equals("是") || cellValue.equalsIgnoreCase("true") || cellValue.equalsIgnoreCase("1")){
					cellValue = "true";
				}else if(cellValue.equals("否") || cellValue.equalsIgnoreCase("false") || cellValue.equalsIgnoreCase("0")){
					cellValue = "false";
				}else{
					cellValue = "false";
				}
				impModel.setIsClosed(Boolean.valueOf(cellValue));
			}
			break;
		case 17: //注销日期
			impModel.setCloseDate(cellValue);
			break;
		}
	}

	@Override
	public void executeImport() {
		try {
			connection = DBSql.open();
			// Auto-commit is off so that the inserts and updates below are committed together at
			// the end or rolled back together on any exception.
			connection.setAutoCommit(false);
			setImportProgress(0);
			appendLog("导入开始");
			this.appendValidateLog();
			this.appendLog("开始导入部门,总共"+(impModels.size()+updateModels.size())+"条数据");
			// Sorting by layer ascending processes shallower paths before deeper ones, e.g. "HQ/"
			// before "HQ/Sales/".
			Collections.sort(impModels, new Comparator<DepartmentImportModel>() {
				public int compare(DepartmentImportModel o1, DepartmentImportModel o2) {
					return o1.getLayer() - o2.getLayer();
				}
			});
			Collections.sort(updateModels, new Comparator<DepartmentImportModel>() {
				public int compare(DepartmentImportModel o1, DepartmentImportModel o2) {
					return o1.getLayer() - o2.getLayer();
				}
			});
			for (int i = 0; i< impModels.size(); i++) {
				DepartmentImportModel impModel = impModels.get(i);
				getDepartmentId(departmentDao, connection, impModel, true);
				// Progress runs from 0 up to just below 100 within each loop; with 4 rows it
				// reports 0, 25, 50 and 75, and the update loop starts again at 0.
				setImportProgress(i*100/this.impModels.size());
			}
			for (int i = 0; i< updateModels.size(); i++) {
				DepartmentImportModel impModel = updateModels.get(i);
				updateDept(departmentDao, connection, impModel);
				setImportProgress(i*100/this.updateModels.size());
			}
			
			this.appendLog("部门导入完毕");
			setImportProgress(100);
			connection.commit();
			connection.setAutoCommit(true);
			DBSql.close(connection);
		} catch (Exception e) {
			e.printStackTrace(System.err);
			appendLog("导入异常:" + getStackTrace(e));
			try {
				setImportProgress(100);
				// The rollback discards every insert and update from this run, including those
				// that succeeded before the failure.
				connection.rollback();
				connection.setAutoCommit(true);
				DBSql.close(connection);
			} catch (SQLException e1) {
				e1.printStackTrace(System.err);
			}
		}finally {
			// A background thread waits 60 seconds and then removes this import from ImportManager
			// by its ID, so its progress and log stay reachable for that minute after the run
			// ends.
			new Thread(){
				@Override
				public  void run() {
					try {
						sleep(60000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					 ImportManager.getInstance().remove(DepartmentImport.this.getId());
				}
			}.start();
			
		}
	}
	
	/**
	 * Loads the stored department by the row's ID and overwrites its text, date and closed fields
	 * from the row, with null text fields written as "". Each pass of the loop sets the name to
	 * one path segment and calls update, so "HQ/Sales/" is written twice and ends with the name
	 * "Sales". An update count of 0 or less is logged with the company name looked up through
	 * CompanyCache.
	 */
	private void updateDept(Department departmentDao, Connection connection, DepartmentImportModel importModel){
		DepartmentModelImpl model = (DepartmentModelImpl) departmentDao.getModel(importModel.getId());
		String departmentFullPath = importModel.getDepartmentFullPath().substring(0, importModel.getDepartmentFullPath().length());
		String[] paths = departmentFullPath.split("/");
		for(int i = 0 ; i < paths.length; i++){
			String departmentName = paths[i];
			model.setName(departmentName);
			model.setDesc(importModel.getDepartmentDes());
			model.setNo(importModel.getDepartmentNo()==null?"":importModel.getDepartmentNo());
			model.setZone(importModel.getDepartmentZone()==null?"":importModel.getDepartmentZone());
			model.setExt1(importModel.getExt1()==null?"":importModel.getExt1());
			model.setExt2(importModel.getExt2()==null?"":importModel.getExt2());
			model.setExt3(importModel.getExt3()==null?"":importModel.getExt3());
			model.setExt4(importModel.getExt4()==null?"":importModel.getExt4());
			model.setExt5(importModel.getExt5()==null?"":importModel.getExt5());
			// Null dates stay null; other values are converted with UtilDate.parseTsFromDate.
			model.setBeginDate(importModel.getBeginDate()==null?null:UtilDate.parseTsFromDate(importModel.getBeginDate()));
			model.setEndDate(importModel.getEndDate()==null?null:UtilDate.parseTsFromDate(importModel.getEndDate()));
			model.setUpdateDate(importModel.getUpdateDate()==null?null:UtilDate.parseTsFromDate(importModel.getUpdateDate()));
			model.setClosed(importModel.getIsClosed());
			model.setCloseDate(importModel.getCloseDate()==null?null:UtilDate.parseTsFromDate(importModel.getCloseDate()));
			int result = departmentDao.update(model);
			if(result <= 0){
				appendLog("更新部门失败，部门名称：" + departmentName + ", 公司名称：" + CompanyCache.getModel(importModel.getCompanyId()).getName());
			}
		}
	}
	
	@Override
	protected int validSize() {
		return this.impModels.size() + this.updateModels.size();
	}
	
	
	/**
	 * Returns true as soon as the text contains any character from the class below, which includes
	 * both the full-width and the ASCII question mark; the pattern is compiled again on every
	 * call.
	 */
	public boolean regExStr(String findStr){
		String regEx="[？?|'\"+*%^=\\!&:;~`#<>$]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(findStr);
		if(m.find()){
			return true;
		}
		return false;
	}

}
