/*
 * Reads the first sheet of an .xls or .xlsx workbook, checks each data row as a permission group
 * (ID, category, name, description), and then inserts the accepted rows into the database.
 * validate must run before executeImport: it fills importModels with only the rows that produced
 * no error, and executeImport writes exactly that list in one transaction. Errors go through
 * appendValidateResult keyed by 1-based sheet row, with row 1 for header problems and row 0 for
 * unexpected exceptions. Duplicate checks run against PermissionCache for stored data and against
 * importModels for earlier rows of the same file.
 */
package com.evvalio.bpms.org.expimp.imp;

import com.evvalio.bpms.commons.security.basic.cache.PermissionCache;
import com.evvalio.bpms.commons.security.basic.dao.Permission;
import com.evvalio.bpms.commons.security.basic.dao.PermissionDaoFactory;
import com.evvalio.bpms.commons.security.basic.model.PermissionModel;
import com.evvalio.bpms.org.expimp.cache.ImportManager;
import com.evvalio.bpms.org.expimp.imp.model.PermImportModel;
import com.evvalio.bpms.org.expimp.imp.model.ValidateResult;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;

import java.io.FileInputStream;
import java.io.IOException;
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

public class PermissionImport  extends OrgImport{
	/**
	 * Expected header labels in column order; index j in validate and parseCellValue maps cell j
	 * to ID, category, name and description in turn, and the array length bounds how many cells of
	 * each row are read.
	 */
	private static String[] columnNames = {"ID", "权限组分类", "权限组名称", "说明"};
	private int headerRowIndex = 0;
	/**
	 * Opened in executeImport and kept as a field so the catch block can roll back the same
	 * transaction.
	 */
	private Connection connection;
	/**
	 * Rows that passed every check; filled by validate, then read by executeImport, validSize and
	 * the duplicate lookups.
	 */
	private List<PermImportModel> importModels = new ArrayList<PermImportModel>();

	public PermissionImport(String id, String fileToImport) {
		super(id, fileToImport);
	}
	
	@Override
	public void validate(){
		InputStream input = null;
		try {
			// Grouping is off so a numeric ID like 1234567 becomes "1234567" rather than a
			// locale-grouped "1,234,567".
			NumberFormat numberFormat = NumberFormat.getInstance();
			numberFormat.setGroupingUsed(false);
			
			setValidateProgress(0);
			boolean isE2007 = false;
			// The format is chosen by file extension only: names ending in xlsx open as XSSF,
			// anything else as HSSF.
			if(fileToImport.toLowerCase().endsWith("xlsx")){
				isE2007 = true;
			}
			input = new FileInputStream(fileToImport);
			Workbook wb  = null;
			if(isE2007){
				wb = new XSSFWorkbook(input);
			}else{
				wb = new HSSFWorkbook(input);
			}
			Sheet sheet = wb.getSheetAt(0);
			boolean headerOk = validateHeader(sheet);
			if(headerOk){
				// getLastRowNum is zero-based, so 0 means the sheet holds only the header row.
				if (sheet.getLastRowNum() > 0) {
					for (int i = headerRowIndex + 1; i <= sheet.getLastRowNum(); i++) {
						Row row = sheet.getRow(i);
						if (row != null) {
							PermImportModel impModel = new PermImportModel();
							// Stored 1-based to match the row number shown in the spreadsheet;
							// sheet index 1 is reported as row 2.
							impModel.setRow(i + 1);
							// Only a non-blank string or numeric cell clears this flag; rows made
							// only of blank, missing or unsupported cells are skipped without any
							// message.
							boolean rowIsEmpty = true;
							for (int j = 0; j < columnNames.length; j++) {
								Cell cell = row.getCell(j);
								if (cell != null) {
									if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
										String cellValue = cell.getStringCellValue().trim();
										if (!UtilString.isEmpty(cellValue)) {
											rowIsEmpty = false;
										}
										// 解析单元格内容
										parseCellValue(impModel, j, cellValue);
									} else if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
										String cellValue = numberFormat.format(cell.getNumericCellValue());
										if(cellValue.endsWith(".0")){
											cellValue = cellValue.substring(0, cellValue.length() - 2);
										}
										if (!UtilString.isEmpty(cellValue)) {
											rowIsEmpty = false;
										}
										// 解析单元格内容
										parseCellValue(impModel, j, cellValue);
									} else if (cell.getCellType() == Cell.CELL_TYPE_BLANK) {
										// 解析单元格内容
										parseCellValue(impModel, j, "");
									} else {
										// Formula, boolean and error cells land here; the row gets
										// an error and the field is treated as empty.
										ValidateResult validateResult = ValidateResult.newErrorResult();
										String msg = columnNames[j] + "数据类型不正确";
										validateResult.setMsg(msg);
										appendValidateResult(impModel.getRow(), validateResult);
										parseCellValue(impModel, j, "");
									}
								} else{
									// 解析单元格内容
									parseCellValue(impModel, j, "");
								}
							}

							if (!rowIsEmpty) {// 忽略空行
								if(UtilString.isEmpty(impModel.getGroup())){
									ValidateResult validateResult = ValidateResult.newErrorResult();
									String msg = "权限组分类不能为空";
									validateResult.setMsg(msg);
									appendValidateResult(impModel.getRow(), validateResult);
								}else{
									if(impModel.getGroup().length() > 36){
										ValidateResult validateResult = ValidateResult.newErrorResult();
										String msg = "权限组分类应为长度不大于64位的字符串";
										validateResult.setMsg(msg);
										appendValidateResult(impModel.getRow(), validateResult);
									}
									if(regExStr(impModel.getGroup())){
										ValidateResult validateResult = ValidateResult.newErrorResult();
										String msg = "权限组分类不能包含特殊字符";
										validateResult.setMsg(msg);
										appendValidateResult(impModel.getRow(), validateResult);
									}
								}

								if (UtilString.isEmpty(impModel.getName())) {
									ValidateResult validateResult = ValidateResult.newErrorResult();
									String msg = "权限组名称不能为空";
									validateResult.setMsg(msg);
									appendValidateResult(impModel.getRow(), validateResult);
								} else {
									if(impModel.getName().length() > 128){
										ValidateResult validateResult = ValidateResult.newErrorResult();
										String msg = "权限组名称应为长度不大于128位的字符串";
										validateResult.setMsg(msg);
										appendValidateResult(impModel.getRow(), validateResult);
									}
									if(regExStr(impModel.getName())){
										ValidateResult validateResult = ValidateResult.newErrorResult();
										String msg = "权限组名称不能包含特殊字符";
										validateResult.setMsg(msg);
										appendValidateResult(impModel.getRow(), validateResult);
									}
								}

								// Never null here: every column index reaches parseCellValue in
								// the loop above, and index 3 stores "" in place of null.
								if (impModel.getDescrtption().length() > 225) {
									ValidateResult validateResult = ValidateResult.newErrorResult();
									String msg = "说明应为长度不大于225位的字符串";
									validateResult.setMsg(msg);
									appendValidateResult(impModel.getRow(), validateResult);
								}
								if(!UtilString.isEmpty(impModel.getId())){
									if (impModel.getId().length() > 36) {
										ValidateResult validateResult = ValidateResult.newErrorResult();
										String msg = "ID应为长度不大于36位的字符串或数字";
										validateResult.setMsg(msg);
										appendValidateResult(impModel.getRow(), validateResult);
									} else if (PermissionCache.getModel(impModel.getId()) != null) {
										ValidateResult validateResult = ValidateResult.newErrorResult();
										String msg = "ID为'" + impModel.getId() + "'的权限组在数据库中已存在";
										validateResult.setMsg(msg);
										appendValidateResult(impModel.getRow(), validateResult);
									} else if (containsId(impModel.getId())) {
										ValidateResult validateResult = ValidateResult.newErrorResult();
										String msg = "文档中存在重复的ID：" + impModel.getId();
										validateResult.setMsg(msg);
										appendValidateResult(impModel.getRow(), validateResult);
									}
								}
								// Group and name are checked as a pair, both against stored
								// permissions and against earlier accepted rows.
								if(!UtilString.isEmpty(impModel.getGroup()) 
										&& !UtilString.isEmpty(impModel.getName())){
									if (containsInCache(impModel)) {
										ValidateResult validateResult = ValidateResult.newErrorResult();
										String msg = "权限组'" + impModel.getGroup()+"/"+impModel.getName() + "'在数据库中已存在";
										validateResult.setMsg(msg);
										appendValidateResult(impModel.getRow(), validateResult);
									}
									PermImportModel existModel = containsInFile(impModel);
									if (existModel != null) {
										ValidateResult validateResult = ValidateResult.newErrorResult();
										String msg = "权限组'" + impModel.getGroup()+"/"+impModel.getName() + "'在第" + existModel.getRow() + "行已存在";
										validateResult.setMsg(msg);
										appendValidateResult(impModel.getRow(), validateResult);
									}
								}
								
								// A row joins the import list only if containsErrorResult finds no
								// error recorded for it, so any one failed check excludes the
								// whole row.
								if (!containsErrorResult(impModel)) {
									this.importModels.add(impModel);
								}
							}
						}
					}
				}else{
					ValidateResult validateResult = ValidateResult.newErrorResult();
					validateResult.setMsg("请填写导入权限数据");
					// Reported against row 2, the first data row, when the sheet has no data rows.
					appendValidateResult(2, validateResult);
				}
			}
			setValidateProgress(100);
		}catch (Exception e) {
			e.printStackTrace(System.err);
			setValidateProgress(100);
			ValidateResult validateResult = ValidateResult.newErrorResult();
			validateResult.setMsg("校验异常:" + getStackTrace(e));
			appendValidateResult(0, validateResult);
		} finally {
			// Closed in finally so the stream is released whether parsing succeeded or threw.
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace(System.err);
				}
			}
		}
	}
	
	/**
	 * Matches by exact string equality against accepted rows only; rows with a null ID are
	 * skipped.
	 */
	protected boolean containsId(String id) {
		for (PermImportModel impModel : importModels) {
			if (impModel.getId() != null && impModel.getId().equals(id)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the first earlier accepted row with the same group and name, whose row number goes
	 * into the message; accepted rows always have non-empty group and name, so equals is never
	 * called on null.
	 */
	private PermImportModel containsInFile(PermImportModel permImportModel) {
		for (PermImportModel existModel : this.importModels) {
			if (existModel.getGroup().equals(permImportModel.getGroup())
					&& existModel.getName().equals(permImportModel.getName())) {
				return existModel;
			}
		}
		return null;
	}

	/**
	 * Walks every cached category and, for the one whose name equals the row's group, compares
	 * permission names exactly; case or whitespace differences count as different.
	 */
	private boolean containsInCache(PermImportModel permImportModel) {
		for (String groupName : PermissionCache.getCategorys()) {
			if(groupName.equals(permImportModel.getGroup())){
				List<PermissionModel> permissionModels = PermissionCache.getListOfCategory(groupName);
				for (PermissionModel permissionModel : permissionModels) {
					if (permissionModel.getPermissionName().equals(permImportModel.getName())) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Collects only string-typed header cells in iteration order, so a non-string header cell
	 * shifts later labels one position left.
	 */
	private boolean validateHeader(Sheet sheet) {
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
		for (int i = 0; i < columnNames.length; i++) {
			// Columns beyond the collected header cells are not compared, so a header with fewer
			// labels passes for the absent ones.
			if (i < rowList.size()) {
				String header = columnNames[i];
				// Uses contains, so extra text around a label, for example "ID(optional)", still
				// matches "ID".
				if (!rowList.get(i).contains(header)) {
					ValidateResult validateResult = ValidateResult.newErrorResult();
					validateResult.setMsg("第" + (i + 1) + "列应该为" + header + ",文档中实际为" + rowList.get(i));
					appendValidateResult(1, validateResult);
					headValid = false;
				}
			}
		}
		return headValid;
	}

	/**
	 * Indexes beyond 3 are ignored; callers pass "" for blank, missing or unsupported cells, so
	 * each of the four fields is set for every row read.
	 */
	private void parseCellValue(PermImportModel impModel, int index, String cellValue) {
		switch (index) {
		case 0:
			impModel.setId(cellValue);
			break;
		case 1:
			impModel.setGroup(cellValue);
			break;
		case 2:
			impModel.setName(cellValue);
			break;
		case 3:
			impModel.setDescrtption(cellValue == null?"":cellValue);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void executeImport() {
		try {
			appendLog("导入开始");
			setImportProgress(0);
			// Auto-commit is off so all inserts form one transaction: committed after the loop, or
			// rolled back in the catch block.
			connection = DBSql.open();
			connection.setAutoCommit(false);
			// Copies the validation results into the import log before any rows are written.
			appendValidateLog();
			
			appendLog("开始导入权限组,总共" + importModels.size() + "条数据");
			Permission permission = PermissionDaoFactory.createPermission();
			for (int i = 0; i < importModels.size(); i++) {
				PermImportModel iportModel = importModels.get(i);
				//保存权限
				PermissionModel model = new PermissionModel();
				// validate always sets the ID, possibly to ""; only a null value is left unset
				// here.
				if(iportModel.getId() != null){
					model.setId(iportModel.getId());
				}
				model.setCategoryName(iportModel.getGroup());
				model.setPermissionName(iportModel.getName());
				model.setPermissionDesc(iportModel.getDescrtption());
				int r = permission.insert(connection, model);
				// A non-positive count only logs the row; the loop continues and the transaction
				// is still committed.
				if (r <= 0) {
					appendLog("第" + iportModel.getRow() + "行导入失败");
				}
				// Integer percentage of rows done; with 3 rows it reports 33, 66, then 100. The
				// loop body runs only when the list is non-empty, so the division never sees zero.
				setImportProgress((i + 1) * 100 / importModels.size());
			}
			setImportProgress(100);
			appendLog("权限组导入完毕");
			connection.commit();
			connection.setAutoCommit(true);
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
			// Runs on success and failure alike; a background thread waits 60000 ms, then removes
			// this import from ImportManager by its id, so its state stays registered for a minute
			// after the import ends.
			new Thread() {
				public void run() {
					try {
						Thread.sleep(60000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					ImportManager.getInstance().remove(PermissionImport.this.getId());
				}
			}.start();
		}
	}
	
	@Override
	protected int validSize() {
		return importModels.size();
	}
	
	/**
	 * True when the text contains at least one character from the set | ' " 。 + * % ^ = ! & : ; ~
	 * ` # < > $; for example "a#b" gives true and "a-b" gives false. The pattern is compiled again
	 * on every call.
	 */
	public boolean regExStr(String text) {
		String regEx = "[|'\"。+*%^=!&:;~`#<>$]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(text);
		return m.find();

	}
}
