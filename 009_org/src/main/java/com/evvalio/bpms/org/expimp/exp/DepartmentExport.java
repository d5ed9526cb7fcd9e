/*
 * Writes each company's departments to a legacy .xls workbook built with Apache POI at the export
 * path, one row per department under an 18-column header. Companies come from CompanyCache and
 * departments from DepartmentCache. It logs through appendLog and reports progress from 0 to 100,
 * which pollers read from the export kept in ExportManager. Progress reaches 100 on success and on
 * failure alike, and a background thread then removes the export from ExportManager after a
 * minute.
 */
package com.evvalio.bpms.org.expimp.exp;

import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.expimp.cache.ExportManager;
import com.evvalio.bpms.org.expimp.util.ExportExcelUtil;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.util.UtilDate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class DepartmentExport extends OrgExport {

    public DepartmentExport(String id, String exportPath) {
        super(id, exportPath);
    }

    @Override
    public void executeExport() {
        try {
            this.appendLog("导出开始");
            HSSFWorkbook workbook = new HSSFWorkbook();
            HSSFSheet sheet = workbook.createSheet();
            ExportExcelUtil eeu = new ExportExcelUtil(workbook, sheet);

            // The column order here fixes the index used for each value in the row-filling loop
            // below, so the two must change together.
            String[] strArr = new String[]{"ID", "单位名称*", "部门名称全路径*", "部门类型", "部门描述", "部门代码", "区域划分", "创建日期", "修改日期", "扩展标记A", "扩展标记B", "扩展标记C", "扩展标记D", "扩展标记E", "有效起始日期", "有效截止日期", "是否注销*", "注销日期"};
            int colNum = strArr.length;
            int rowNO = 0;
            int rowNum = 0;
            eeu.createColumnHeader(sheet, rowNO, 300, strArr);
            rowNO++;

            List<CompanyModel> comList = CompanyCache.getList();
            List<DepartmentModel> deptList;
            // This first pass only counts departments across companies, to size columnData before
            // any row is built.
            if (comList != null && comList.size() > 0) {
                for (int index = 0; index < comList.size(); ++index) {
                    CompanyModel com = comList.get(index);
                    if (com != null) {
                        String comId = com.getId();
                        deptList = DepartmentCache.getListOfCompany(comId);
                        rowNum += deptList.size();
                    }
                }
            }

            Map<Integer, String[]> map = new HashMap();
            // The array is allocated before the empty-company check, so rowNum is 0 in that case
            // and the array goes unused.
            String[][] columnData = new String[rowNum][colNum];
            // With no companies a file with only the header row is written.
            if (comList == null || comList.size() <= 0) {
                eeu.exportExcel(this.exportPath);
                this.setExportProgress(100);
                return;
            }

            int key = 0;
            for (int index = 0; index < comList.size(); ++index) {
                CompanyModel com = comList.get(index);
                if (com != null) {
                    String comId = com.getId();
                    deptList = DepartmentCache.getListOfCompany(comId);
                    if (deptList != null && deptList.size() > 0) {
                        for (int i = 0; i < deptList.size(); ++i) {
                            DepartmentModel dept = deptList.get(i);
                            if (dept != null) {
                                String[] columnData2 = new String[colNum];
                                columnData2[0] = dept.getId();
                                columnData2[1] = com.getName();
                                // Column 2 holds the department's full path from DepartmentCache,
                                // not its own name.
                                columnData2[2] = DepartmentCache.getFullName(dept.getId());
                                columnData2[3] = dept.getType();
                                columnData2[4] = dept.getDesc();
                                columnData2[5] = dept.getNo();
                                columnData2[6] = dept.getZone();
                                // Each date column holds an empty string when the date is null,
                                // and UtilDate.dateFormat output otherwise.
                                columnData2[7] = dept.getCreateDate() == null ? "" : UtilDate.dateFormat(dept.getCreateDate());
                                columnData2[8] = dept.getUpdateDate() == null ? "" : UtilDate.dateFormat(dept.getUpdateDate());
                                columnData2[9] = dept.getExt1();
                                columnData2[10] = dept.getExt2();
                                columnData2[11] = dept.getExt3();
                                columnData2[12] = dept.getExt4();
                                columnData2[13] = dept.getExt5();
                                columnData2[14] = dept.getBeginDate() == null ? "" : UtilDate.dateFormat(dept.getBeginDate());
                                columnData2[15] = dept.getEndDate() == null ? "" : UtilDate.dateFormat(dept.getEndDate());
                                columnData2[16] = dept.isClosed() ? "是" : "否";
                                columnData2[17] = dept.getCloseDate() == null ? "" : UtilDate.dateFormat(dept.getCloseDate());
                                // key counts only non-null departments, so it is also the next
                                // free row index.
                                map.put(key++, columnData2);
                            }
                            // Progress runs over the departments of all companies and stays
                            // below 100 until the file is written.
                            this.setExportProgress(key * 100 / (rowNum + 1));
                        }
                    }
                }
            }

            // Rows are copied from the map by their integer key, so HashMap iteration order does
            // not affect row order; row positions left unfilled stay null.
            for (Map.Entry<Integer, String[]> entry : map.entrySet()) {
                columnData[(int) entry.getKey()] = entry.getValue();
            }
            this.appendLog("开始导出部门,总共" + map.size() + "条数据");
            // Data rows start below the header, at rowNO 1.
            sheet = eeu.createColumnData(sheet, rowNO, columnData, 50000);

            eeu.exportExcel(this.exportPath);
            this.appendLog("部门导出完毕");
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

                    ExportManager.getInstance().remove(DepartmentExport.this.getId());
                }
            }).start();
        }

    }
}
