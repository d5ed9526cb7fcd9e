/*
 * Reads the first sheet of an .xls or .xlsx workbook and turns its rows into role records that are
 * checked, then inserted in one database transaction. validate() must run before executeImport():
 * it fills importModels with only the rows that passed every check, and executeImport() inserts
 * exactly that list. Errors are reported by spreadsheet row through appendValidateResult, and
 * import progress and log lines go through setImportProgress and appendLog. After an import
 * finishes or fails, a background thread removes the task from ImportManager one minute later.
 */
package com.evvalio.bpms.org.expimp.imp;

import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.dao.Role;
import com.evvalio.bpms.org.expimp.cache.ImportManager;
import com.evvalio.bpms.org.expimp.imp.model.RoleImportModel;
import com.evvalio.bpms.org.expimp.imp.model.ValidateResult;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.impl.RoleModelImpl;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 
 * @Description: 角色数据导入类
 */
public class RoleImport extends OrgImport {

	/**
	 * Expected header texts in column order. The index of each name is the column index used by
	 * parseCellValue, by the header check and by the per-cell type error message, so the three
	 * must change together.
	 */
	private static String[] columnNames = { "ID", "角色分组*","角色名*", "角色代码", "创建日期", "修改日期", "描述", "扩展标记1", "扩展标记2", "扩展标记3", "扩展标记4", "扩展标记5"};
	
	/**
	 * The header is always read from sheet row 0, and data rows start right after it.
	 */
	private int headerRowIndex = 0;
	// 连接
	private Connection connection;

	private Role roleDao = new Role();
	
	/**
	 * Rows that passed validation, in sheet order. validate() fills it and executeImport() reads
	 * it, and it also serves as the set against which later rows are checked for duplicate IDs and
	 * group/name pairs.
	 */
	private List<RoleImportModel> importModels = new ArrayList<RoleImportModel>();
	
	public RoleImport(String id, String fileToImport) {
		super(id, fileToImport);
	}

	@Override
	public void validate() {
		NumberFormat numberFormat = NumberFormat.getInstance();
		numberFormat.setGroupingUsed(false);
		try {
			setValidateProgress(0);
			// The format is chosen by file extension only: names ending in "xlsx" (any case) use
			// XSSF, and every other name uses the older HSSF format.
			boolean isE2007 = false;
			if (fileToImport.toLowerCase().endsWith("xlsx"))
				isE2007 = true;
			InputStream input = new FileInputStream(fileToImport);
			Workbook wb = null;
			try {
				if (isE2007) {
					wb = new XSSFWorkbook(input);
				} else {
					wb = new HSSFWorkbook(input);
				}
			} finally {
				// The workbook has read the whole file, or failed to.
				input.close();
			}
			Sheet sheet = wb.getSheetAt(0);
			// 校验表头
			boolean headerOk = validateHeader(sheet);
			if(headerOk){
				// getLastRowNum() of 0 means only the header row can exist, so a sheet with no
				// data gets a single error reported against row 2.
				if (sheet.getLastRowNum() > 0) {
					for (int i = headerRowIndex + 1; i <= sheet.getLastRowNum(); i++) {
						Row row = sheet.getRow(i);
						if (row == null) {
							continue;
						}
						
						RoleImportModel impModel = new RoleImportModel();
						// Stores the 1-based row number a user sees in the spreadsheet, so sheet
						// index 1 is reported as row 2.
						impModel.setRow(i + 1);

						// Stays true unless some cell yields non-empty text, so rows whose cells
						// are all blank or missing are skipped without errors.
						boolean rowIsEmpty = true;
						// Every one of the twelve columns is passed to parseCellValue, with
						// missing, blank or wrongly typed cells stored as "", so each field of the
						// model is set.
						for (int j = 0; j < columnNames.length; j++) {
							Cell cell = row.getCell(j);
							if (cell == null) {
								parseCellValue(impModel, j,"");
								continue;
							}
							if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
								String cellValue = cell.getStringCellValue().trim();
								if (!UtilString.isEmpty(cellValue)) {
									rowIsEmpty = false ;
								}
								parseCellValue(impModel, j, cellValue);
							} else if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
								// Grouping is turned off so a numeric ID such as 12345 becomes
								// "12345" rather than "12,345". A trailing ".0" is stripped if it
								// appears.
								String cellValue = numberFormat.format(cell
										.getNumericCellValue());
								if (cellValue.endsWith(".0")) {
									cellValue = cellValue.substring(0,
											cellValue.length() - 2);
								}
								if (!UtilString.isEmpty(cellValue)) {
									rowIsEmpty = false ;
								}
								parseCellValue(impModel, j, cellValue);
							} else if(cell.getCellType() == Cell.CELL_TYPE_BLANK){
								parseCellValue(impModel, j, "");
							}
							else {
								// Any other cell type, such as a formula or boolean, is flagged as
								// an error under that column's header name, and the field is then
								// stored as "".
								ValidateResult validateResult = ValidateResult
										.newErrorResult();
								String msg = columnNames[j] + "数据类型不正确";
								validateResult.setMsg(msg);
								appendValidateResult(impModel.getRow(),
										validateResult);
								parseCellValue(impModel, j, "");
							}
						}
						if (!rowIsEmpty) {
							// The group and name checks each run on their own, so one row can
							// collect several errors, for example an empty group and a name longer
							// than 128 characters.
							if(UtilString.isEmpty(impModel.getGroup())){
								ValidateResult validateResult = ValidateResult.newErrorResult();
								String msg = "角色分组不能为空";
								validateResult.setMsg(msg);
								appendValidateResult(impModel.getRow(), validateResult);
							}else if(regExStr(impModel.getGroup())){
								ValidateResult validateResult = ValidateResult.newErrorResult();
								String msg = "角色分组不能包含特殊字符";
								validateResult.setMsg(msg);
								appendValidateResult(impModel.getRow(), validateResult);
							}
							
							if(impModel.getGroup().length() > 64){
								ValidateResult validateResult = ValidateResult.newErrorResult();
								String msg = "角色分组应为长度不大于64位的字符串";
								validateResult.setMsg(msg);
								appendValidateResult(impModel.getRow(), validateResult);
							}
							
							if(impModel.getName().length() > 128){
								ValidateResult validateResult = ValidateResult.newErrorResult();
								String msg = "角色名称应为长度不大于128位的字符串";
								validateResult.setMsg(msg);
								appendValidateResult(impModel.getRow(), validateResult);
							}
							
							if(impModel.getRoleNo().length() > 36){
								ValidateResult validateResult = ValidateResult.newErrorResult();
								String msg = "角色代码应为长度不大于36位的字符串";
								validateResult.setMsg(msg);
								appendValidateResult(impModel.getRow(), validateResult);
							}
							
							if(UtilString.isEmpty(impModel.getName())){
								ValidateResult validateResult = ValidateResult.newErrorResult();
								String msg = "角色名称不能为空";
								validateResult.setMsg(msg);
								appendValidateResult(impModel.getRow(), validateResult);
							}else if(regExStr(impModel.getName())){
								ValidateResult validateResult = ValidateResult.newErrorResult();
								String msg = "角色名称不能包含特殊字符";
								validateResult.setMsg(msg);
								appendValidateResult(impModel.getRow(), validateResult);
							}
							
							// Only the first failing ID check is reported, in this order: length
							// over 36, ID already in RoleCache, then ID already taken by an
							// earlier accepted row of this file.
							if(!UtilString.isEmpty(impModel.getId())){
								if(impModel.getId().length() > 36){
									ValidateResult validateResult = ValidateResult.newErrorResult();
									String msg = "ID应为长度不大于36位的字符串或数字";
									validateResult.setMsg(msg);
									appendValidateResult(impModel.getRow(), validateResult);
								}else if(RoleCache.getModel(impModel.getId()) != null ){
									ValidateResult validateResult = ValidateResult.newErrorResult();
									String msg = "ID为'" + impModel.getId() + "'的角色在数据库中已存在";
									validateResult.setMsg(msg);
									appendValidateResult(impModel.getRow(), validateResult);
								}else if (containsId(impModel.getId())) {
									ValidateResult validateResult = ValidateResult.newErrorResult();
									String msg = "文档中存在重复的ID："
											+ impModel.getId();
									validateResult.setMsg(msg);
									appendValidateResult(impModel.getRow(), validateResult);
								}
							}
							
							if(!UtilString.isEmpty(impModel.getGroup()) && !UtilString.isEmpty(impModel.getName())){
								if(containsInCache(impModel)){
									ValidateResult validateResult = ValidateResult.newErrorResult();
									String msg = "角色'" + impModel.getGroup() + "/" +impModel.getName() + "'在数据库中已存在";
									validateResult.setMsg(msg);
									appendValidateResult(impModel.getRow(), validateResult);
								}
								
								// Compared only with rows already accepted. If row 3 and row 5
								// share a group and name, row 5 is rejected with a message
								// pointing at row 3, unless row 3 itself failed and was never
								// added.
								RoleImportModel existModel = containsInFile(impModel);
								if (existModel != null) {
									ValidateResult validateResult = ValidateResult.newErrorResult();
									String msg = "角色'" + impModel.getGroup() + "/" +impModel.getName() + "'在第" + existModel.getRow() + "行已存在";
									validateResult.setMsg(msg);
									appendValidateResult(impModel.getRow(), validateResult);
								}
							}
							
							// containsErrorResult decides acceptance, so a row with any error
							// recorded during this pass is left out of the import.
							if (!containsErrorResult(impModel)) {
								importModels.add(impModel);
							}
						}
					}
				} else {
					ValidateResult validateResult = ValidateResult
							.newErrorResult();
					validateResult.setMsg("请填写导入角色数据");
					appendValidateResult(
							2, validateResult);
				}
			}
			
			setValidateProgress(100);
		} catch (Exception e) {
			e.printStackTrace(System.err);
			setValidateProgress(100);
			ValidateResult validateResult = ValidateResult.newErrorResult();
			validateResult.setMsg("校验异常:" + getStackTrace(e));
			appendValidateResult(0, validateResult);
		}
	}
	
	/**
	 * Linear scan over accepted rows. Rows whose ID is null are skipped.
	 */
	protected boolean containsId(String id) {
		for (RoleImportModel impModel : importModels) {
			if(impModel.getId() != null && impModel.getId().equals(id)){
				return true;
			}
		}
		return false;
	}
	
	private RoleImportModel containsInFile(RoleImportModel roleImportModel){
		for (RoleImportModel existModel : importModels) {
			if(existModel.getGroup().equals(roleImportModel.getGroup()) && existModel.getName().equals(roleImportModel.getName())){
				return existModel;
			}
		}
		return null;
	}
	
	/**
	 * Matches the group against RoleCache category names first, then compares the name only with
	 * roles listed under that group. The same name in another group does not count as existing.
	 */
	private boolean containsInCache(RoleImportModel roleImportModel){
		for (String groupName : RoleCache.getCategoryNames()) {
			if(groupName.equals(roleImportModel.getGroup())){
				List<RoleModel> roleModels = RoleCache.getListOfGroup(groupName);
				for (RoleModel roleModel : roleModels) {
					if(roleModel.getName().equals(roleImportModel.getName())){
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 校验表头
	 * @param sheet
	 * @return
	 */
	private boolean validateHeader(Sheet sheet) {
		// Header texts are collected only from string cells, in iteration order, and each is
		// checked only for containing the expected name, so "角色名*(必填)" still matches "角色名*".
		// Columns beyond the texts found are not checked, and mismatches are reported against row
		// 1.
		headerRowIndex = 0;
		List<String> rowList = new ArrayList<String>();
		Row row = sheet.getRow(headerRowIndex);
		Iterator<Cell> cells = row.cellIterator();
		while (cells.hasNext()) {
			Cell cell = cells.next();
			if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
				String cellValue = cell.getStringCellValue();
				rowList.add(cellValue);
			}
		}
		String header = "";
		for (int i = 0; i < columnNames.length; i++) {
			if(i  < rowList.size()){
				header = columnNames[i];
				if(!rowList.get(i).contains(header)){
					ValidateResult validateResult = ValidateResult.newErrorResult();
					validateResult.setMsg("第"+(i+1)+"列应该为" + header + ",文档中实际为" + rowList.get(i));
					appendValidateResult(1, validateResult);
					headValid = false;
				}
			}
		}
		return headValid;
	}

	private void parseCellValue(RoleImportModel impModel, int index,
			String cellValue) {
		// Column indexes not listed here are ignored, and callers only pass 0 to 11.
		switch (index) {
		case 0: impModel.setId(cellValue);
		break;
		case 1: impModel.setGroup(cellValue);
			break;
		case 2: impModel.setName(cellValue);
			break;
		case 3: impModel.setRoleNo(cellValue);
			break;
		case 4:impModel.setCreateDate(cellValue);
			break;
		case 5:impModel.setUpdateDate(cellValue);
			break;
		case 6:impModel.setDescrtption(cellValue);
			break;
		case 7:impModel.setExt1(cellValue);
			break;
		case 8:impModel.setExt2(cellValue);
			break;
		case 9:impModel.setExt3(cellValue);
			break;
		case 10:impModel.setExt4(cellValue);
			break;
		case 11:impModel.setExt5(cellValue);
			break;
		}
	}

	@Override
	public void executeImport() {
		try {
			appendLog("导入开始");
			setImportProgress(0);
			// Auto-commit is turned off so all inserts form one transaction: commit happens only
			// after the loop, and an exception rolls back every row.
			connection = DBSql.open();
			connection.setAutoCommit(false);
			appendValidateLog();
			appendLog("开始导入角色,总共" + importModels.size() + "条数据");
			for (int i = 0; i < importModels.size(); i++) {
				RoleImportModel roleImportModel = importModels.get(i);
				RoleModelImpl model = new RoleModelImpl();
				model.setCategoryName(roleImportModel.getGroup()); // 角色分组
				model.setName(roleImportModel.getName()); // 名称
				model.setNo(roleImportModel.getRoleNo()); // 角色编码
				model.setCreateDate(UtilDate.parseTsFromDate(roleImportModel.getCreateDate())); // 创建时间
				model.setUpdateDate(UtilDate.parseTsFromDate(roleImportModel.getUpdateDate())); // 修改时间
				model.setDesc(roleImportModel.getDescrtption() == null ? "" : roleImportModel.getDescrtption()); // 描述
				model.setExt1(roleImportModel.getExt1() == null ? "" : roleImportModel.getExt1()); // 扩展1
				model.setExt2(roleImportModel.getExt2() == null ? "" : roleImportModel.getExt2()); // 扩展2
				model.setExt3(roleImportModel.getExt3() == null ? "" : roleImportModel.getExt3()); // 扩展3
				model.setExt4(roleImportModel.getExt4() == null ? "" : roleImportModel.getExt4()); // 扩展4
				model.setExt5(roleImportModel.getExt5() == null ? "" : roleImportModel.getExt5()); // 扩展5
				// The spreadsheet ID is applied only when present. Otherwise RoleModelImpl keeps
				// whatever ID it already holds.
				if (roleImportModel.getId() != null) {
					model.setId(roleImportModel.getId());
				}
				model.setOrderIndex(getOrderIndex());
				int r = roleDao.insert(connection, model);
				// A non-positive insert count is only logged. The loop continues, and the
				// remaining rows are still committed.
				if(r <= 0){
					appendLog("第" + roleImportModel.getRow() + "行导入失败");
				}
				// Integer percentage of rows done. For example, after the 3rd of 4 rows the value
				// is (3*100)/4 = 75.
				setImportProgress(((i + 1) * 100) / importModels.size());
			}
			setImportProgress(100);
			appendLog("角色导入完毕");
			connection.commit();
			connection.setAutoCommit(true);
			// 关闭连接
			DBSql.close(connection);
		} catch (Exception e) {
			e.printStackTrace(System.err);
			appendLog("导入异常:" + getStackTrace(e));
			try {
				setImportProgress(100);
				if (connection != null) {
					connection.rollback();
					connection.setAutoCommit(true);

					DBSql.close(connection);
				}
			} catch (SQLException e1) {
				e1.printStackTrace(System.err);
			}
		} finally {
			// 一分钟后从导入管理器中移除本次导入任务
			new Thread() {
				public void run() {
					try {
						Thread.sleep(1000 * 60);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					ImportManager.getInstance().remove(RoleImport.this.getId());
				};
			}.start();
		}
	}

	@Override
	protected int validSize() {
		return importModels.size();
	}
	
	private int maxIndex = -1;
	
	/**
	 * The first call reads the current maximum from the DAO on the open connection, and each later
	 * call adds 1. If getMaxIndex returns 7, the imported rows get 7, 8, 9 and so on. This relies
	 * on connection already being open.
	 */
	private int getOrderIndex(){
		if(maxIndex == -1){
			maxIndex = roleDao.getMaxIndex(connection);
		}else{
			maxIndex++;
		}
		return maxIndex;
	}
	
	/**
	 * 判断字符串中是否包含特殊字符
	 * @param str
	 * @return
	 */
    public boolean regExStr(String str) {  
    	// Character class: a match on any one of these characters, anywhere in the string, makes
    	// the method return true. "A&B" returns true and "AB" returns false.
    	String regEx = "[|'\"。、，+*%^=\\!&:;~`#<>$]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str); 
        return m.find();  
    }  
}
