/*
 * Writes each cached permission group to a legacy .xls workbook at the export path, one row of id,
 * category, name and description under a four-column header. It copies PermissionCache into a
 * list, fills a row array indexed like that list, writes it below the header and saves the file.
 * Progress is only ever set to 100, once the file is written or the export fails. A background
 * thread then removes the export from ExportManager after a minute.
 */
package com.evvalio.bpms.org.expimp.exp;

import com.evvalio.bpms.commons.security.basic.cache.PermissionCache;
import com.evvalio.bpms.commons.security.basic.model.PermissionModel;
import com.evvalio.bpms.org.expimp.cache.ExportManager;
import com.evvalio.bpms.org.expimp.util.ExportExcelUtil;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class PermissionExport extends OrgExport {

    public PermissionExport(String id, String exportPath) {
        super(id, exportPath);
    }

    @Override
    public void executeExport() {
        try {
            this.appendLog("导出开始");
            HSSFWorkbook workbook = new HSSFWorkbook();
            HSSFSheet sheet = workbook.createSheet();
            ExportExcelUtil eeu = new ExportExcelUtil(workbook, sheet);

            String[] strArr = new String[]{"ID", "权限组分类*", "权限组名称*", "说明"};
            int colNum = strArr.length;
            int rowNO = 0;
            eeu.createColumnHeader(sheet, rowNO, 300, strArr);
            rowNO++;

            Iterator<PermissionModel> permission = PermissionCache.getCache().iterator();
            // The cache iterator is drained into a list so the rows can be sized and addressed by
            // index.
            List<PermissionModel> list = Lists.newArrayList(permission);
            // With no permission groups, a file with only the header row is written.
            if (list != null && list.size() > 0) {
                String[][] columnData = new String[list.size()][colNum];
                for (int i = 0; i < list.size(); i++) {
                    PermissionModel permissionModel = list.get(i);
                    if (permissionModel != null) {
                        String[] columnData2 = new String[colNum];
                        columnData2[0] = permissionModel.getId();
                        columnData2[1] = permissionModel.getCategoryName();
                        columnData2[2] = permissionModel.getPermissionName();
                        columnData2[3] = permissionModel.getPermissionDesc();
                        // Row i matches list position i; a null model leaves that row null.
                        columnData[i] = columnData2;
                    }
                }
                this.appendLog("开始导出权限,总共" + columnData.length + "条数据");
                sheet = eeu.createColumnData(sheet, rowNO, columnData, 50000);
            }
            eeu.exportExcel(this.exportPath);
            this.appendLog("权限导出完毕");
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

                    ExportManager.getInstance().remove(PermissionExport.this.getId());
                }
            }).start();
        }

    }
}
