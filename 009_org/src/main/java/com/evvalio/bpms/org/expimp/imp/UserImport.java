/*
 * Runs in two passes over one spreadsheet. validate reads the first sheet, checks the header row
 * against USER_HEADERS and turns every non-empty data row into a UserImportModel, keeping the rows
 * without errors in impModels. executeImport then writes those kept rows in one database
 * transaction, updating accounts found in UserCache and inserting the rest. validate must run
 * first, since executeImport only sees what it kept. Messages go to appendValidateResult keyed by
 * sheet row (1 for the header, 2 for "no data", 0 for an exception), and progress goes to
 * setValidateProgress and setImportProgress.
 */
package com.evvalio.bpms.org.expimp.imp;

import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.high.model.HighSecurityModel;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.dao.Department;
import com.evvalio.bpms.org.dao.User;
import com.evvalio.bpms.org.expimp.cache.ImportManager;
import com.evvalio.bpms.org.expimp.imp.model.DepartmentImportModel;
import com.evvalio.bpms.org.expimp.imp.model.UserImportModel;
import com.evvalio.bpms.org.expimp.imp.model.ValidateResult;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.model.impl.UserModelImpl;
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

/**
 * Imports user accounts from the sheet the user export writes: header in row 0, one account per
 * row. A row whose account (UID) already exists rewrites that account; missing companies and
 * departments of a row are created on import.
 */
public class UserImport extends OrgImport {

	private static final long serialVersionUID = 1L;

	/**
	 * Column order is fixed: the index here is the cell index passed to parseCellValue. Header
	 * cells are matched with contains, so the "*" markers are part of the expected text.
	 */
	private static String[] USER_HEADERS = new String[] { "ID", "单位名称*", "部门全路径*", "员工代码", "账户*", "姓名*", "默认密码", "是否加密*", "角色*", "部门管理者*", "密级", "职位", "职位编码", "职位等级", "电话", "传真", "手机", "邮箱", "微信id", "汇报人", "创建日期", "修改日期", "注销日期", "扩展标记1", "扩展标记2", "扩展标记3", "扩展标记4", "扩展标记5" };

	/**
	 * Data starts at headerRowIndex + 1, so with 0 here the first data row is reported as row 2.
	 */
	private int headerRowIndex = 0;
	/**
	 * Opened in executeImport and held for the whole run, so every row and every department lookup
	 * use the same transaction.
	 */
	private transient Connection connection;
	private transient Department departmentDao = new Department();
	private transient User userDao = new User();
	/**
	 * Filled by validate with the rows that passed, in sheet order; executeImport writes exactly
	 * these, and validSize reports their count.
	 */
	private List<UserImportModel> impModels = new ArrayList<UserImportModel>();

	public UserImport(String id, String fileToImport) {
		super(id, fileToImport);
	}

	/**
	 * Collects only the string cells of the header row, in order, and compares the i-th of them
	 * with the i-th expected header, so extra text around a header passes. Every mismatch is
	 * reported on row 1, not just the first; this method only ever sets headValid to false.
	 */
	private boolean validateHeader(Sheet sheet) {
		List<String> rowList = new ArrayList<String>();
		Row row = sheet.getRow(headerRowIndex);
		if (row == null) {
			ValidateResult validateResult = ValidateResult.newErrorResult();
			validateResult.setMsg("文档第1行应为表头");
			appendValidateResult(1, validateResult);
			this.headValid = false;
			return false;
		}
		Iterator<Cell> cells = row.cellIterator();
		while (cells.hasNext()) {
			Cell cell = cells.next();
			if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
				rowList.add(cell.getStringCellValue());
			}
		}
		for (int i = 0; i < USER_HEADERS.length; i++) {
			String header = USER_HEADERS[i];
			// With fewer string cells than headers, the tail is compared with "", which fails for
			// every header.
			String actual = i < rowList.size() ? rowList.get(i) : "";
			if (!actual.contains(header)) {
				ValidateResult validateResult = ValidateResult.newErrorResult();
				validateResult.setMsg("第" + (i + 1) + "列应该为" + header + ",文档中实际为" + actual);
				appendValidateResult(1, validateResult);
				this.headValid = false;
			}
		}
		return this.headValid;
	}

	/**
	 * Any exception, including an unreadable file, ends validation with progress 100 and a single
	 * error on row 0 that holds the stack trace.
	 */
	@Override
	public void validate() {
		try {
			// With grouping off, a long number typed as a number reads as plain digits, e.g.
			// 13800000000 rather than 13,800,000,000.
			NumberFormat numberFormat = NumberFormat.getInstance();
			numberFormat.setGroupingUsed(false);
			setValidateProgress(0);
			InputStream input = new FileInputStream(fileToImport);
			Workbook wb = null;
			try {
				// The reader follows the file name: a name ending in xlsx, in any case, is read as
				// OOXML, and anything else as Excel 97.
				if (fileToImport.toLowerCase().endsWith("xlsx")) {
					wb = new XSSFWorkbook(input);
				} else {
					wb = new HSSFWorkbook(input);
				}
			} finally {
				// The workbook constructor reads the whole stream, so the stream can be closed
				// before the sheet is used.
				input.close();
			}
			Sheet sheet = wb.getSheetAt(0);
			if (validateHeader(sheet)) {
				int lastRow = sheet.getLastRowNum();
				// A getLastRowNum of 0 means only the header row is there, which is reported as an
				// error on row 2.
				if (lastRow > 0) {
					for (int i = headerRowIndex + 1; i <= lastRow; i++) {
						Row row = sheet.getRow(i);
						if (row == null) {
							continue;
						}
						UserImportModel impModel = new UserImportModel();
						// Row numbers are 1-based, as the spreadsheet shows them.
						impModel.setRow(i + 1);
						boolean rowIsEmpty = true;
						// A row whose 28 cells all read empty gets no validation and no message,
						// though it still counts towards progress.
						for (int j = 0; j < USER_HEADERS.length; j++) {
							String cellValue = readCell(row.getCell(j), numberFormat, impModel);
							if (!UtilString.isEmpty(cellValue)) {
								rowIsEmpty = false;
							}
							// A null from readCell (an unsupported cell type) is stored as "", so
							// after its type error the row goes on with that field blank.
							parseCellValue(impModel, j, cellValue == null ? "" : cellValue);
						}
						if (!rowIsEmpty) {
							validateRow(impModel);
						}
						// Progress is the share of rows read: with lastRow 9, row 1 gives 10 and
						// row 9 gives 90, and the 100 below is set once the loop ends.
						setValidateProgress((i * 100) / (lastRow + 1));
					}
				} else {
					ValidateResult validateResult = ValidateResult.newErrorResult();
					validateResult.setMsg("请填写导入账户数据");
					appendValidateResult(2, validateResult);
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
	 * Text of a cell: strings trimmed, numbers without grouping and without a trailing ".0",
	 * date-formatted numbers as yyyy-MM-dd, blank or missing cells as "". Any other cell type is
	 * reported as an error on the row and read as null.
	 */
	private String readCell(Cell cell, NumberFormat numberFormat, UserImportModel impModel) {
		if (cell == null) {
			return "";
		}
		if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
			return cell.getStringCellValue().trim();
		}
		if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
			if (HSSFDateUtil.isCellDateFormatted(cell)) {
				DateFormat formater = new SimpleDateFormat("yyyy-MM-dd");
				return formater.format(cell.getDateCellValue());
			}
			// NumberFormat.getInstance keeps at most three fraction digits, so 1.23456 reads as
			// "1.235".
			String cellValue = numberFormat.format(cell.getNumericCellValue());
			if (cellValue.endsWith(".0")) {
				cellValue = cellValue.substring(0, cellValue.length() - 2);
			}
			return cellValue;
		}
		if (cell.getCellType() == Cell.CELL_TYPE_BLANK) {
			return "";
		}
		ValidateResult validateResult = ValidateResult.newErrorResult();
		// The error is keyed by impModel's row, so setRow must run before the first readCell of
		// that row.
		validateResult.setMsg(USER_HEADERS[cell.getColumnIndex()] + "数据类型不正确");
		appendValidateResult(impModel.getRow(), validateResult);
		return null;
	}

	private void parseCellValue(UserImportModel impModel, int index, String cellValue) {
		// Cases follow the USER_HEADERS order; an index past 27 matches no case and is ignored.
		switch (index) {
		case 0:
			impModel.setId(cellValue);
			break;
		case 1:
			impModel.setCompanyName(cellValue);
			break;
		case 2:
			// "A/B" and "A/B/" are stored alike.
			if (!(UtilString.isEmpty(cellValue) || cellValue.endsWith("/"))) {
				cellValue = cellValue + "/";
			}
			impModel.setDepartmentFullPath(cellValue);
			break;
		case 3:
			impModel.setUserNo(cellValue);
			break;
		case 4:
			impModel.setUid(cellValue);
			break;
		case 5:
			impModel.setUserName(cellValue);
			break;
		case 6:
			impModel.setPassword(cellValue);
			break;
		case 7:
			// Through isTrue, a blank cell or "否" gives false.
			impModel.setEncrypted(isTrue(cellValue));
			break;
		case 8:
			impModel.setRole(cellValue);
			break;
		case 9:
			impModel.setManager(isTrue(cellValue));
			break;
		case 10:
			impModel.setSecurityLevel(getSecurityLevel(cellValue));
			break;
		case 11:
			impModel.setPositionName(cellValue);
			break;
		case 12:
			impModel.setPositionNo(cellValue);
			break;
		case 13:
			impModel.setPositionLayer(cellValue);
			break;
		case 14:
			impModel.setOfficeTel(cellValue);
			break;
		case 15:
			impModel.setOfficeFax(cellValue);
			break;
		case 16:
			impModel.setMobile(cellValue);
			break;
		case 17:
			impModel.setEmail(cellValue);
			break;
		case 18:
			impModel.setWechat(cellValue);
			break;
		case 19:
			impModel.setReportTo(cellValue);
			break;
		case 20:
			impModel.setCreateDate(cellValue);
			break;
		case 21:
			impModel.setUpdateDate(cellValue);
			break;
		case 22:
			impModel.setCloseDate(cellValue);
			break;
		case 23:
			impModel.setExt1(cellValue);
			break;
		case 24:
			impModel.setExt2(cellValue);
			break;
		case 25:
			impModel.setExt3(cellValue);
			break;
		case 26:
			impModel.setExt4(cellValue);
			break;
		case 27:
			impModel.setExt5(cellValue);
			break;
		}
	}

	/**
	 * "是", "true" and "1" read as true; anything else as false.
	 */
	private boolean isTrue(String value) {
		return "是".equals(value) || "true".equalsIgnoreCase(value) || "1".equals(value);
	}

	/**
	 * The level whose name in the security list equals the cell; "内部" and unknown names give 0.
	 */
	private int getSecurityLevel(String levelName) {
		if (UtilString.isEmpty(levelName)) {
			return 0;
		}
		// Entries that do not have exactly two items are skipped. The first item is parsed as the
		// level number, and a non-numeric one throws out to the catch in validate.
		HighSecurityModel highSecurityMod = HighSecurity.getSecModel();
		for (List<String> item : highSecurityMod.getUserSecurityList()) {
			if (item.size() == 2 && levelName.equals(item.get(1))) {
				return Integer.parseInt(item.get(0).toString());
			}
		}
		return 0;
	}

	/**
	 * Runs every check and records each failure, so one row can get several errors. A row is kept
	 * only if containsErrorResult returns false after all checks.
	 */
	private void validateRow(UserImportModel impModel) {
		int row = impModel.getRow();
		if (UtilString.isEmpty(impModel.getCompanyName())) {
			addError(row, "单位名称不能为空");
		}
		if (UtilString.isEmpty(impModel.getDepartmentFullPath())) {
			addError(row, "部门全路径不能为空");
		} else if (regExStr(impModel.getDepartmentFullPath())) {
			addError(row, "部门全路径不能包含特殊字符");
		}
		if (UtilString.isEmpty(impModel.getUid())) {
			addError(row, "账户不能为空");
		} else if (impModel.getUid().length() > 64) {
			addError(row, "账户应为长度不大于64位的字符串");
		} else if (regExStr(impModel.getUid()) || impModel.getUid().indexOf(' ') > -1) {
			addError(row, "账户不能包含空格或特殊字符");
		}
		if (UtilString.isEmpty(impModel.getUserName())) {
			addError(row, "姓名不能为空");
		} else if (impModel.getUserName().length() > 128) {
			addError(row, "姓名应为长度不大于128位的字符串");
		}
		if (UtilString.isEmpty(impModel.getRole())) {
			addError(row, "角色不能为空");
		} else {
			// A role that getRoleId cannot resolve is an error. A resolved id is stored on the
			// row, and fillModel later copies it to the account.
			String roleId = getRoleId(impModel.getRole());
			if (roleId == null) {
				addError(row, "角色[" + impModel.getRole() + "]不存在，应为\"角色分组/角色名\"");
			} else {
				impModel.setRoleId(roleId);
			}
		}
		if (!UtilString.isEmpty(impModel.getId()) && impModel.getId().length() > 36) {
			addError(row, "ID应为长度不大于36位的字符串或数字");
		}
		if (!UtilString.isEmpty(impModel.getUid())) {
			// Compares only with rows already kept, so the first valid row with a UID wins and
			// each later duplicate is reported with that row's number.
			for (UserImportModel existModel : impModels) {
				if (existModel.getUid().equals(impModel.getUid())) {
					addError(row, "账户[" + impModel.getUid() + "]在第" + existModel.getRow() + "行已存在");
				}
			}
			UserModel user = UserCache.getModel(impModel.getUid());
			// An account found by UID becomes an update when the sheet ID is empty or equals its
			// unique ID; a different ID is an error.
			if (user != null) {
				if (UtilString.isEmpty(impModel.getId()) || impModel.getId().equals(user.getUniqueId())) {
					// Rows that already have errors get no update warning, but the update flag is
					// still set.
					if (!containsErrorResult(impModel)) {
						ValidateResult validateResult = ValidateResult.newWarnResult();
						validateResult.setMsg("即将更新账户'" + impModel.getUid() + "'的数据");
						appendValidateResult(row, validateResult);
					}
					impModel.setUpdate(true);
				} else {
					addError(row, "账户[" + impModel.getUid() + "]已存在，其ID与文档中的ID不同");
				}
			} else if (!UtilString.isEmpty(impModel.getId()) && UserCache.getModelOfUniqueId(impModel.getId()) != null) {
				addError(row, "ID为'" + impModel.getId() + "'的账户在数据库中已存在");
			}
		}
		if (!containsErrorResult(impModel)) {
			DepartmentImportModel deptModel = toDepartmentImportModel(impModel);
			// The lookup here runs without a connection and with false, and a null result only
			// warns. executeImport resolves the department again with the open connection and
			// true.
			if (getDepartmentId(departmentDao, null, deptModel, false) == null) {
				ValidateResult validateResult = ValidateResult.newWarnResult();
				validateResult.setMsg("部门[" + impModel.getCompanyName() + "/" + impModel.getDepartmentFullPath() + "]不存在，导入时将创建");
				appendValidateResult(row, validateResult);
			}
			impModels.add(impModel);
		}
	}

	private void addError(int row, String msg) {
		ValidateResult validateResult = ValidateResult.newErrorResult();
		validateResult.setMsg(msg);
		appendValidateResult(row, validateResult);
	}

	private DepartmentImportModel toDepartmentImportModel(UserImportModel impModel) {
		DepartmentImportModel deptModel = new DepartmentImportModel();
		deptModel.setRow(impModel.getRow());
		deptModel.setCompanyName(impModel.getCompanyName());
		deptModel.setDepartmentFullPath(impModel.getDepartmentFullPath());
		return deptModel;
	}

	/**
	 * Rows are written in impModels order. A row whose insert or update returns a failure code is
	 * logged and the loop goes on. A stop breaks the loop but still commits the rows already
	 * written.
	 */
	@Override
	public void executeImport() {
		try {
			appendLog("导入开始");
			setImportProgress(0);
			connection = DBSql.open();
			// All rows share one transaction, committed after the last row; any exception rolls
			// back every row.
			connection.setAutoCommit(false);
			appendValidateLog();
			appendLog("开始导入账户,总共" + impModels.size() + "条数据");
			for (int i = 0; i < impModels.size(); i++) {
				if (stop) {
					appendLog("导入已停止");
					break;
				}
				UserImportModel impModel = impModels.get(i);
				// Gets the open connection, so whatever it writes through it is committed or
				// rolled back together with the users.
				String departmentId = getDepartmentId(departmentDao, connection, toDepartmentImportModel(impModel), true);
				int r = 0;
				if (impModel.isUpdate()) {
					// An update starts from the cached account and overwrites only the fields that
					// fillModel sets, so the UID, unique ID and password stay as stored.
					UserModelImpl model = new UserModelImpl();
					model.setModel(UserCache.getModel(impModel.getUid()));
					fillModel(model, impModel, departmentId);
					r = userDao.update(connection, model);
				} else {
					UserModelImpl model = new UserModelImpl();
					if (!UtilString.isEmpty(impModel.getId())) {
						model.setUniqueId(impModel.getId());
					}
					model.setUID(impModel.getUid());
					if (UtilString.isEmpty(impModel.getPassword())) {
						// An empty password takes the default one, encoded on insert.
						model.setEntrypt(false);
					} else {
						model.setPassword(impModel.getPassword());
						model.setEntrypt(impModel.isEncrypted());
					}
					fillModel(model, impModel, departmentId);
					r = userDao.insert(connection, model);
				}
				// OVER_QUOTA is tested before the general r <= 0 case so it gets its own message.
				if (r == User.OVER_QUOTA) {
					appendLog("第" + impModel.getRow() + "行导入失败：超出许可的账户数");
				} else if (r <= 0) {
					appendLog("第" + impModel.getRow() + "行导入失败");
				}
				// With 4 rows, progress reads 25, 50, 75 and then 100. An empty list skips the
				// loop, so the division never sees zero.
				setImportProgress(((i + 1) * 100) / impModels.size());
			}
			// Also reached after a stop, so the rows written before the stop are kept.
			connection.commit();
			connection.setAutoCommit(true);
			DBSql.close(connection);
			setImportProgress(100);
			appendLog("账户导入完毕");
		} catch (Exception e) {
			e.printStackTrace(System.err);
			appendLog("导入异常:" + getStackTrace(e));
			try {
				// Progress is set to 100 first, so a poller sees the run as finished even if the
				// rollback fails.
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
			// The import stays in the import manager for one minute after it ends.
			new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(60000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					ImportManager.getInstance().remove(UserImport.this.getId());
				}
			}.start();
		}
	}

	/**
	 * Copies every row field except UID, unique ID, password and the create and update dates. The
	 * insert path in executeImport sets the first three itself.
	 */
	private void fillModel(UserModelImpl model, UserImportModel impModel, String departmentId) {
		model.setDepartmentId(departmentId);
		model.setUserName(impModel.getUserName());
		model.setUserNo(impModel.getUserNo());
		model.setRoleId(impModel.getRoleId());
		model.setManager(impModel.isManager());
		model.setSecurityLevel(impModel.getSecurityLevel());
		model.setPositionName(impModel.getPositionName());
		model.setPositionNo(impModel.getPositionNo());
		model.setPositionLayer(impModel.getPositionLayer());
		model.setOfficeTel(impModel.getOfficeTel());
		model.setOfficeFax(impModel.getOfficeFax());
		model.setMobile(impModel.getMobile());
		model.setEmail(impModel.getEmail());
		model.setWechat(impModel.getWechat());
		model.setReportTo(impModel.getReportTo());
		model.setExt1(impModel.getExt1());
		model.setExt2(impModel.getExt2());
		model.setExt3(impModel.getExt3());
		model.setExt4(impModel.getExt4());
		model.setExt5(impModel.getExt5());
		// A close date marks a closed account.
		if (!UtilString.isEmpty(impModel.getCloseDate())) {
			model.setClosed(true);
			// readCell gives date-formatted cells as yyyy-MM-dd; text cells pass through as typed.
			model.setCloseDate(UtilDate.parseTsFromDate(impModel.getCloseDate()));
		}
	}

	/**
	 * Number of rows that passed validation, the rows executeImport will write.
	 */
	@Override
	protected int validSize() {
		return impModels.size();
	}

	/**
	 * True when the text holds one of the characters not allowed in accounts and paths; "/" is
	 * allowed, so paths pass.
	 */
	public boolean regExStr(String findStr) {
		// "?" appears in both full-width and ASCII forms, and "\\!" is an escaped "!".
		String regEx = "[？?|'\"+*%^=\\!&:;~`#<>$]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(findStr);
		return m.find();
	}
}
