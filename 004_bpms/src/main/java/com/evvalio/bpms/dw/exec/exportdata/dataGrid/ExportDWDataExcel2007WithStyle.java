/*
 * Exports the rows of a data-window grid view into an XLSX workbook. The workbook has bordered
 * cells, a grey bold header row, a serial-number column, and per-column background colour, font
 * and alignment. It then registers the workbook as a temporary file and reports the download URL
 * through the import/export cache entry. exportData walks the ResultSet once and builds every cell
 * style through the private helpers below. Before each row it checks the cache entry for a stop
 * order and afterwards records progress there.
 */
package com.evvalio.bpms.dw.exec.exportdata.dataGrid;

import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.commons.cache.iae.IAECache;
import com.evvalio.bpms.commons.cache.iae.model.IAEModel;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.dw.design.constant.DWConfigConst;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.DataGridModel;
import com.evvalio.bpms.dw.exec.component.Column;
import com.evvalio.bpms.dw.exec.exportdata.AbstractExportGridData;
import com.evvalio.bpms.form.engine.helper.iae.ImpExpHelper;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.exception.AWSException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Supplies only the XLSX rendering; the query, the shown columns, show rules and value extraction
 * come from AbstractExportGridData.
 */
public class ExportDWDataExcel2007WithStyle extends AbstractExportGridData{

    public ExportDWDataExcel2007WithStyle(UserContext me, DWModel dw, String viewId, Connection conn, String countSQL, String sql, String cacheId, JSONObject configJson) {
        super(me, dw, viewId, conn, countSQL, sql, cacheId, configJson);
    }

    /**
     * Writes the header row together with the first record and one sheet row per record, then
     * saves the workbook as a temp file; success, failure and progress are reported on the cache
     * entry rather than returned.
     */
    @Override
    public void exportData(ResultSet rs) {
        // The cache entry found by the cache id carries the title, file name, stop order and
        // progress, and receives the final ok or error message.
        IAEModel iaeModel = IAECache.getValue(super.getCacheId());
        // A null result set is reported and thrown before the try block, so it escapes to the
        // caller instead of being turned into the generic error below.
        if(rs == null) {
            iaeModel.error(ResponseObject.newErrResponse().msg("DW导出excel2007数据时，数据查询结果为null").toString());
            throw new AWSException("DW导出excel2007数据时，数据查询结果为null");
        }

        String viewId = super.getViewId();
        // orderNum 1 switches on the serial-number column at sheet column 0 and shifts every shown
        // column right by one, e.g. the third shown column (i = 2) lands in sheet column 3.
        int orderNum = 1;
        DataGridModel dgm = super.getDw().getViewById(viewId).getDatagrid();
        String showFileName = iaeModel.getFileName();
        iaeModel.setFileName(showFileName);
        try {
            int rowIndex = 0;
            XSSFWorkbook wb = new XSSFWorkbook();
            XSSFSheet sheet = wb.createSheet(iaeModel.getTitle());
            boolean rsSizeNotZero = true;
            // This call already moves to the first record, so the do-while below must process it
            // before calling next again; with no records the sheet stays empty but is still saved.
            if(!rs.next()) {
                rsSizeNotZero = false;
            }

            //创建带边框的数据单元格样式
            XSSFCellStyle multipleStyle = this.creatCellStyle(wb);
            XSSFDataFormat format = wb.createDataFormat();
            multipleStyle.setDataFormat(format.getFormat("@"));

            // One shared style for all serial-number cells; its centre alignment is set again on
            // every row, which leaves it unchanged.
            XSSFCellStyle style_only_border = this.creatCellStyle(wb);
            XSSFFont hf = wb.createFont();

            List<Column> showColumnList = super.getShowColumnList();
            int clomnsize = showColumnList.size();
            // Indexed like showColumnList; caching one style per column keeps the number of styles
            // in the workbook tied to the column count rather than to the number of cells.
            XSSFCellStyle[] colStyles = new XSSFCellStyle[clomnsize];

            if(rsSizeNotZero) {
                do{
                    // A stop order removes the cache entry and returns without saving the workbook
                    // or sending an ok or error message.
                    if("stop".equals(iaeModel.getOrder())) {
                        IAECache.removeValue(iaeModel.getId());
                        return;
                    }
                    XSSFRow row = null;
                    XSSFRow rowHead = null;
                    XSSFCell cell = null;
                    //开始头部栏目填充
                    if(rowIndex == 0) {
                        // The header occupies sheet row 0, so data rows are written at rowIndex +
                        // 1.
                        rowHead = sheet.createRow(0);
                        if(orderNum == 1) {
                            XSSFCell cellHead = rowHead.createCell(0);
                            cellHead.setCellStyle(this.creatHeadStyle(wb));
                            cellHead.setCellValue("序号");
                            //设置列宽度
                            String numStr = dgm.getShownumbercolwidth().replace("px", "");
                            // An empty width leaves the default; otherwise pixels are scaled by 33
                            // into POI's 1/256-character units, e.g. "40px" gives 1320.
                            if(!"".equals(numStr)){
                                sheet.setColumnWidth(0, Integer.parseInt(numStr) * 33);
                            }
                        }
                    }
                    //开始数据填充
                    row = sheet.createRow(rowIndex+1);
                    int count = 0;
                    for (int i = 0;i < clomnsize;i++) {
                        Column colModel = showColumnList.get(i);
                        if(rowIndex == 0) {
                            // Header cells are created only while the first record is processed,
                            // in the same column as that column's data cells.
                            cell = rowHead.createCell(count+orderNum);
                            //设置列宽度
                            int width = super.getColumnWidthNum(colModel);
                            if(width > 0){
                                // Date columns are widened to at least 172 before scaling, e.g. a
                                // width of 100 becomes 172 and then 5676.
                                if("DATE".equals(colModel.getDataType())&&width<172){
                                    width= 172;
                                }
                                sheet.setColumnWidth(count+orderNum, width*33);
                            }
                            // A fresh header style per column is needed because each column may
                            // carry a different alignment.
                            XSSFCellStyle style_color_border = creatHeadStyle(wb);
                            this.setAlign(style_color_border, colModel.getAlign());
                            cell.setCellStyle(style_color_border);
                            // The label is translated through I18nRes for the DW's app and the
                            // current user's language.
                            cell.setCellValue(I18nRes.findValue(super.getDw().getAppId(),super.getMe().getLanguage(),colModel.getLabel()));	//列名
                        }

                        // The serial cell is written once per row, while handling the first
                        // column; its value is rowIndex + 1, so the first data row shows 1.
                        if(count==0&&orderNum==1) {
                            cell = row.createCell(0);
                            style_only_border.setAlignment(HorizontalAlignment.CENTER);
                            cell.setCellStyle(style_only_border);
                            cell.setCellValue(rowIndex+orderNum);
                        }

                        String fieldId = colModel.getField();
                        String fieldValue = null;
                        cell = row.createCell(count+orderNum);
                        // Each column gets its own style and font, built the first time the column
                        // is filled.
                        if(colStyles[i] == null) {
                            colStyles[i] = this.creatCellStyle(wb);
                            colStyles[i].setDataFormat(format.getFormat("@"));
                            this.setBgColorStyle(wb, colStyles[i], colModel);
                            this.setAlign(colStyles[i], colModel.getAlign());
                            this.setFontStyle(wb, colStyles[i], colModel, wb.createFont());
                        }
                        multipleStyle = colStyles[i];
                        //执行行交互接口
                        String eventValue = super.execInterfaceMethod(rs, colModel, fieldId);

                        JSONObject showruleobj = super.getShowRuleByField(fieldId);

                        if(eventValue!=null) {
                            cell.setCellStyle(multipleStyle);
                            cell.setCellValue(I18nRes.findValue(super.getDw().getAppId(),super.getMe().getLanguage(),eventValue));
                        }
                        else if(showruleobj!=null&&showruleobj.getString("type")!=null) {
                            fieldValue = super.getStringValueInResultByField(rs, colModel, fieldId);
                            cell.setCellStyle(multipleStyle);
                            cell.setCellValue(I18nRes.findValue(super.getDw().getAppId(),super.getMe().getLanguage(),fieldValue));
                        }
                        else if("NUMBER".equals(colModel.getDataType())){
                            // NUMBER columns are written as doubles so the spreadsheet treats them
                            // as numbers; the shared data format and the column's style are passed
                            // along to the superclass.
                            Double value = super.getNumValueInResultByField(rs,colModel,fieldId,format,multipleStyle);
                            cell.setCellStyle(multipleStyle);
                            cell.setCellValue(value);
                        }
                        else {
                            fieldValue = super.getStringValueInResultByField(rs, colModel, fieldId);
                            cell.setCellStyle(multipleStyle);
                            cell.setCellValue(I18nRes.findValue(super.getDw().getAppId(),super.getMe().getLanguage(),fieldValue));
                        }
                        count ++;
                    }
                    // Progress counts completed data rows.
                    rowIndex ++;
                    iaeModel.setNowNum(rowIndex);
                }
                while(rs.next());		//循环操作
            }
            // Marks the phase after all rows are filled and before the file is written.
            iaeModel.setState("writing");
            DCContext dc = ImpExpHelper.createExcel2007TmpFile(wb, super.getDw().getAppId());
            dc.setSession(super.getMe());		//设置所属人员
            // The profile is looked up by the fixed app id "_bpm.platform" and repository "tmp";
            // the message text names the DW's app id instead.
            DCPluginProfile dcProfile = SDK.getDCAPI().getDCProfile("_bpm.platform", "tmp");
            if(dcProfile==null){
                // The exception thrown next is caught by the catch below, which then reports the
                // generic error message.
                iaeModel.error(ResponseObject.newErrResponse().msg(new StringBuilder("Not Find DCProfile! appId=").append(super.getDw().getAppId()).append("&repositoryName=").append("tmp").toString() ).toString());
                throw new AWSException(new StringBuilder("Not Find DCProfile! appId=").append(super.getDw().getAppId()).append("&repositoryName=").append("tmp").toString());
            }
            dc.setDCProfile(dcProfile);
            // The name read from the cache entry before export becomes the file name shown for the
            // download.
            dc.setFileNameShow(showFileName);
            // On success the message body is the download URL of the temp file.
            iaeModel.ok(ResponseObject.newOkResponse().msg(dc.getDownloadURL()).toString());
        } catch (Exception e) {
            // Any failure in the try block ends here, such as SQL errors or a non-numeric width,
            // colour or font size; it is printed and reported generically, not rethrown.
            e.printStackTrace();
            iaeModel.error(ResponseObject.newErrResponse().msg("数据导出错误，详细请查看日志").toString());
        }
    }

    /**
     * 创建表头XSSFCellStyle
     */
    private XSSFCellStyle creatHeadStyle(XSSFWorkbook wb){
        // Builds on the bordered base style with a 25% grey solid fill, a new bold 12-point font
        // and centred text; each call adds a new style and font to the workbook.
        XSSFCellStyle cellStyle = creatCellStyle(wb);
        cellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());        //更改背景色为 25%灰色
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        XSSFFont hf = wb.createFont();
        hf.setFontHeightInPoints((short)12);      //设置标题字体大小
        hf.setBold(true);                //设置字体为粗体
        cellStyle.setFont(hf);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        return cellStyle;
    }

    /**
     * 创建CellStyle
     */
    private XSSFCellStyle creatCellStyle(XSSFWorkbook wb){
        // Every style used by the export starts from this one: thin black borders on all four
        // sides.
        XSSFCellStyle cellStyle = wb.createCellStyle();
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBottomBorderColor(IndexedColors.BLACK.getIndex());
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setLeftBorderColor(IndexedColors.BLACK.getIndex());
        cellStyle.setBorderRight(BorderStyle.THIN);
        cellStyle.setRightBorderColor(IndexedColors.BLACK.getIndex());
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setTopBorderColor(IndexedColors.BLACK.getIndex());
        return cellStyle;
    }

    /**
     * 根据列的BgColor设置单元格背景样式，无颜色则不填充
     * @param wb
     * @param cellStyle
     * @param colModel
     */
    private void setBgColorStyle(XSSFWorkbook wb, XSSFCellStyle cellStyle, Column colModel){
        // After the '#' is stripped, a three-digit shorthand is expanded by doubling each digit,
        // e.g. "f0a" becomes "ff00aa" and is parsed as RGB 0xFF00AA; an empty value means no fill.
        String color16 = colModel.getBgColor().replace("#", "");
        if(!"".equals(color16)){
            if(color16.length() == 3){
                StringBuffer tempColor = new StringBuffer();
                tempColor.append(color16.charAt(0)).append(color16.charAt(0));
                tempColor.append(color16.charAt(1)).append(color16.charAt(1));
                tempColor.append(color16.charAt(2)).append(color16.charAt(2));
                color16 = tempColor.toString();
            }
            // A value that is not hexadecimal throws NumberFormatException, which ends the export
            // through the catch in exportData.
            Color color = new Color(Integer.parseInt(color16,16));
            cellStyle.setFillForegroundColor(new XSSFColor(color));
            cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        else{
            cellStyle.setFillPattern(FillPatternType.NO_FILL);
        }
    }

    /**
     * 设置字体样式
     */
    private void setFontStyle(XSSFWorkbook wb, XSSFCellStyle cellStyle, Column colModel,XSSFFont hf){
        // The font colour is handled the same way as the background colour, but pure white and
        // pure black in either short or long form map to indexed colours.
        String color16 = colModel.getFontColor().replace("#", "");
        if(!"".equals(color16)){
            if("fff".equals(color16) || "ffffff".equals(color16)) {
                hf.setColor(HSSFColor.WHITE.index);
            }
            else if("000".equals(color16) || "000000".equals(color16)) {
                hf.setColor(HSSFColor.BLACK.index);
            }
            else{
                if(color16.length() == 3){
                    StringBuffer tempColor = new StringBuffer();
                    tempColor.append(color16.charAt(0)).append(color16.charAt(0));
                    tempColor.append(color16.charAt(1)).append(color16.charAt(1));
                    tempColor.append(color16.charAt(2)).append(color16.charAt(2));
                    color16 = tempColor.toString();
                }
                Color color = new Color(Integer.parseInt(color16,16));
                hf.setColor(new XSSFColor(color));
            }
        }
        else{
            // An empty colour falls back to the configured default font colour.
            hf.setColor(DWConfigConst.EXPORT_DEFAULT_FONT_COLOR);
        }
        // The pixel value is used directly as a point size, e.g. "14px" gives a 14-point font;
        // empty falls back to the configured default size.
        String fontSize = colModel.getFontSize().replaceAll("px", "");
        if(!"".equals(fontSize)){
            int fontSizeNum = Integer.parseInt(fontSize);
            hf.setFontHeightInPoints((short) fontSizeNum);
        }
        else{
            hf.setFontHeightInPoints(DWConfigConst.EXPORT_DEFAULT_FONT_SIZE);
        }
        cellStyle.setFont(hf);
    }

    /**
     * 单元格对齐方式
     * @param cellStyle
     * @param align
     */
    private void setAlign(CellStyle cellStyle, String align) {
        // "center" and "right" are matched exactly; any other value, including an empty string or
        // other casing, gives left alignment.
        switch (align) {
            case "center":
                cellStyle.setAlignment(HorizontalAlignment.CENTER);
                break;
            case "right":
                cellStyle.setAlignment(HorizontalAlignment.RIGHT);
                break;
            default:
                cellStyle.setAlignment(HorizontalAlignment.LEFT);
                break;
        }
    }

}
