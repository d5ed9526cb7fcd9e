/*
 * Writes every active user from the user cache to an .xls workbook at the export path, one
 * 28-column row per user under a header row. Company and department come from the SDK org API, the
 * role text from RoleCache, and the security label from the high-security model. The rows are
 * gathered into a string matrix, which ExportExcelUtil then writes out. Progress ends at 100
 * whether the export succeeds or fails, and in both cases the task is removed from ExportManager
 * sixty seconds later.
 */
package com.evvalio.bpms.org.expimp.exp;

import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.high.model.HighSecurityModel;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.expimp.cache.ExportManager;
import com.evvalio.bpms.org.expimp.util.ExportExcelUtil;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class UserExport extends OrgExport {

	public UserExport(String id,String exportPath) {
		super(id,exportPath);
	}

	@Override
	public void executeExport() {
		//创建HSSFWorkbook
		try {
			appendLog("导出开始");
			HSSFWorkbook workbook = new HSSFWorkbook();
			//创建Sheet
			HSSFSheet sheet = workbook.createSheet();
			ExportExcelUtil excelUtil = new ExportExcelUtil(workbook,sheet);
			String[] headers =new String[]{"ID","单位名称*","部门全路径*","员工代码","账户*","姓名*","默认密码","是否加密*","角色*","部门管理者*","密级","职位","职位编码","职位等级","电话","传真","手机","邮箱","微信id","汇报人","创建日期","修改日期","注销日期","扩展标记1","扩展标记2","扩展标记3","扩展标记4","扩展标记5"};
			int colNum = headers.length;
			int rowNO = 0;
			excelUtil.createColumnHeader(sheet,rowNO,300,headers);
			rowNO++;
			List<UserModel> userList = UserCache.getActiveList();
			if(userList!=null&&userList.size()>0) {
				// Rows are indexed by list position, so a null user leaves its slot in the matrix
				// unset rather than shifting later rows up.
				String[][] columnData = new String[userList.size()][colNum];
				for(int i=0;i<userList.size();i++) {
					UserModel user = userList.get(i);
					if(user!=null) {
						String[] rowData = new String[colNum];
						rowData[0] = user.getUniqueId();
						CompanyModel company = SDK.getORGAPI().getCompanyByUser(user.getUID());
						if(company!=null) {
							rowData[1] = company.getName();
						}
						DepartmentModel dept = SDK.getORGAPI().getDepartmentByUser(user.getUID());
						if(dept!=null) {
							rowData[2] = DepartmentCache.getFullName(dept.getId());
						}
						rowData[3] = user.getUserNo();
						rowData[4] = user.getUID();
						rowData[5] = user.getUserName();
						rowData[6] = user.getPassword();
						// Every user gets "1" in this column, next to the password value read from
						// the model.
						rowData[7] = "1";
						String roleId = user.getRoleId();
						// The role column reads "category/name": category "Sales" and role "Clerk"
						// give "Sales/Clerk". An empty role id leaves the cell null.
						if(!UtilString.isEmpty(roleId)) {
							String roleCategoryName = RoleCache.getModel(roleId).getCategoryName();
							String roleName = RoleCache.getModel(roleId).getName();
							String role = roleCategoryName+"/"+roleName;
							rowData[8] = role;
						}
						rowData[9] = user.isManager()?"是":"否";
						int securityLevel = user.getSecurityLevel();
						// The label stays "内部" unless an entry in the user security list matches
						// the level. The first matching entry wins.
						String levelName = "内部";
						HighSecurityModel highSecurityMod = HighSecurity.getSecModel();
				        List<List<String>> formSecurityList = highSecurityMod.getUserSecurityList();
				        for (List item:formSecurityList) {
				        	// Entries that do not have exactly two items are skipped. The first
				        	// item must parse as an int, or NumberFormatException ends the whole
				        	// export in the catch block. For example, entry ["2","X"] labels a
				        	// level-2 user "X".
				        	if (item.size() != 2 || Integer.parseInt(item.get(0).toString()) != securityLevel)
				        		continue;
				        	levelName = item.get(1).toString();
				        	break;
				        }
						rowData[10] = levelName;
						rowData[11] = user.getPositionName();
						rowData[12] = user.getPositionNo();
						rowData[13] = user.getPositionLayer();
						rowData[14] = user.getOfficeTel();
						rowData[15] = user.getOfficeFax();
						rowData[16] = user.getMobile();
						rowData[17] = user.getEmail();
						rowData[18] = user.getWechat();
						rowData[19] = user.getReportTo();
						// Missing dates become empty strings, while other missing fields stay null
						// in the matrix.
						rowData[20] = user.getCreateDate()==null?"":UtilDate.dateFormat(user.getCreateDate());
						rowData[21] = user.getUpdateDate()==null?"":UtilDate.dateFormat(user.getUpdateDate());
						rowData[22] = user.getCloseDate()==null?"":UtilDate.dateFormat(user.getCloseDate());
						rowData[23] = user.getExt1();
						rowData[24] = user.getExt2();
						rowData[25] = user.getExt3();
						rowData[26] = user.getExt4();
						rowData[27] = user.getExt5();
						columnData[i] = rowData;
					}
				}
				appendLog("开始导出成员,总共"+columnData.length+"条数据");
				// Data rows start at row 1, directly under the header written at row 0.
				sheet = excelUtil.createColumnData(sheet, rowNO, columnData,50000);
			}
			// With no active users, a file with only the header row is written.
			excelUtil.exportExcel(exportPath);
			appendLog("成员导出完毕");
			setExportProgress(100);
		} catch (Exception e) {
			e.printStackTrace();
			appendLog("导出异常:" + getStackTrace(e));
			// Failure also reports 100 progress, so only the log tells the two outcomes apart.
			setExportProgress(100);
		}finally {
			// 一分钟后从导出管理器中移除该任务
			new Thread() {
				public void run() {
					try {
						Thread.sleep(60000);
					} catch (InterruptedException e) {
						// An interrupted sleep is only printed, and the task is then removed at
						// once.
						e.printStackTrace();
					}
					ExportManager.getInstance().remove(UserExport.this.getId());
				}
			}.start();
			
		}
	}

}
