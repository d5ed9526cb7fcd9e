/*
 * Writes the roles returned by the organization API to a legacy .xls workbook at the export path,
 * one row per role under a twelve-column header, ordered by each role's orderIndex. Rows are
 * filled into an array indexed like the sorted list and written below the header. The file is
 * saved even when there are no roles. Progress is set to 100 only at the end, on success or
 * failure, and a background thread removes the export from ExportManager a minute later.
 */
package com.evvalio.bpms.org.expimp.exp;

import com.evvalio.bpms.org.expimp.cache.ExportManager;
import com.evvalio.bpms.org.expimp.util.ExportExcelUtil;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.sdk.local.SDK;

import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class RoleExport extends OrgExport {

    public RoleExport(String id, String exportPath) {
        super(id, exportPath);
    }

    @Override
    public void executeExport() {
        try {
            this.appendLog("导出开始");
            HSSFWorkbook workbook = new HSSFWorkbook();
            HSSFSheet sheet = workbook.createSheet();
            ExportExcelUtil eeu = new ExportExcelUtil(workbook, sheet);

            String[] strArr = new String[]{"ID", "角色分组*", "角色名*", "角色代码", "创建日期", "修改日期", "描述", "扩展标记1", "扩展标记2", "扩展标记3", "扩展标记4", "扩展标记5"};
            int colNum = strArr.length;
            int rowNO = 0;
            eeu.createColumnHeader(sheet, rowNO, 300, strArr);
            rowNO++;

            List<RoleModel> roleList = SDK.getORGAPI().getRoles();
            if (roleList != null && roleList.size() > 0) {
                // Sorting happens before the array is filled, so spreadsheet rows follow
                // orderIndex rather than API order.
                roleList = this.sort(roleList);
                String[][] columnData = new String[roleList.size()][colNum];
                for (int i = 0; i < roleList.size(); i++) {
                    RoleModel role = roleList.get(i);
                    if (role != null) {
                        String[] columnData2 = new String[colNum];
                        columnData2[0] = role.getId();
                        columnData2[1] = role.getCategoryName();
                        columnData2[2] = role.getName();
                        columnData2[3] = role.getNo();
                        columnData2[4] = role.getCreateDate() == null ? "" : UtilDate.dateFormat(role.getCreateDate());
                        columnData2[5] = role.getUpdateDate() == null ? "" : UtilDate.dateFormat(role.getUpdateDate());
                        columnData2[6] = role.getDesc();
                        columnData2[7] = role.getExt1();
                        columnData2[8] = role.getExt2();
                        columnData2[9] = role.getExt3();
                        columnData2[10] = role.getExt4();
                        columnData2[11] = role.getExt5();
                        // A null role leaves row i null.
                        columnData[i] = columnData2;
                    }
                }
                this.appendLog("开始导出角色,总共" + columnData.length + "条数据");
                sheet = eeu.createColumnData(sheet, rowNO, columnData, 50000);
            }
            eeu.exportExcel(this.exportPath);
            this.appendLog("角色导出完毕");
            this.setExportProgress(100);
        } catch (Exception e) {
            e.printStackTrace();
            this.appendLog("导出异常:" + this.getStackTrace(e));
            this.setExportProgress(100);
        } finally {
            // Drop this export from the cache one minute after it ends
            (new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(60000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    ExportManager.getInstance().remove(RoleExport.this.getId());
                }
            }).start();
        }

    }

    // Orders the roles in place by ascending orderIndex
    public List sort(List<RoleModel> roleList) {
        RoleModel roleModel = null;
        RoleModel roleModel2 = null;

        // Each pass i compares position i with every later position and swaps whenever position i
        // holds the larger orderIndex, which leaves the smallest remaining value at i. Example:
        // [3, 1, 2] becomes [1, 3, 2] at i = 0 (3 > 1 swaps, 1 > 2 does not), then [1, 2, 3] at i
        // = 1. Equal values are never swapped.
        for (int i = 0; i < roleList.size() - 1; ++i) {
            for (int j = i + 1; j < roleList.size(); ++j) {
                // Both elements are re-read on each step because a swap may have changed what sits
                // at position i.
                roleModel = roleList.get(i);
                roleModel2 = roleList.get(j);
                int orderIndex = roleModel.getOrderIndex();
                int orderIndex2 = roleModel2.getOrderIndex();
                if (orderIndex > orderIndex2) {
                    roleList.set(i, roleModel2);
                    roleList.set(j, roleModel);
                }
            }
        }

        // The same list object is returned after being reordered in place.
        return roleList;
    }
}
