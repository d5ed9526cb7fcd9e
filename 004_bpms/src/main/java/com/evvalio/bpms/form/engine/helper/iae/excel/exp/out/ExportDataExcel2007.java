/*
 * Writes a list of BO records from a form grid into a streaming .xlsx workbook, then passes the
 * workbook to outputFile along with the IAE progress model. exportData first lays out three info
 * rows: the form and grid title, the creation time, and the department path with user name and
 * process title. A styled header row follows, driven by the display policy. One row per record
 * comes after that, unless a template is requested. Progress and cancellation both go through the
 * IAEModel held in IAECache under the cache id. Each written record updates its count, and a
 * "stop" order ends the export early.
 */
package com.evvalio.bpms.form.engine.helper.iae.excel.exp.out;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.cache.iae.IAECache;
import com.evvalio.bpms.commons.cache.iae.model.IAEModel;
import com.evvalio.bpms.commons.log.sla.collection.core.SLATimeCollectionContext;
import com.evvalio.bpms.commons.log.sla.collection.core.collector.push.FormEnginePush;
import com.evvalio.bpms.dw.design.constant.DWConfigConst;
import com.evvalio.bpms.dw.exec.component.Column;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.engine.FormEngineContext;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.sdk.local.api.BOQueryAPI;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Excel 2007 (.xlsx) grid exporter; the constructor only forwards its arguments, and the getters
 * and outputFile used below come from the base class.
 */
public class ExportDataExcel2007 extends AbstractExportFormGridData {

    public ExportDataExcel2007(UserContext me, ProcessInstance processInst, TaskInstance taskInst, BOQueryAPI boQueryAPI, long total, BOModel boModel,
                               FormItemModel formItemModel, String cacheId, JSONObject configJson) {
        super(me, processInst, taskInst, boQueryAPI, total, boModel, formItemModel, cacheId, configJson);
    }

    @Override
    public void exportData(List<BO> list) {
        // A missing isTpl key counts as false. True means a template download that carries the
        // info and header rows but no data rows.
        boolean isTpl = getConfigJson().getBoolean("isTpl") == null ? false : getConfigJson().getBooleanValue("isTpl");
        IAEModel iaeModel = IAECache.getValue(getCacheId());
        iaeModel.setFileName(iaeModel.getFileName());
        int rowIndex = 0;
        int colIndex = 0;
        // The streaming workbook keeps up to 50005 rows in memory and flushes older rows to
        // temporary storage beyond that.
        SXSSFWorkbook wb = new SXSSFWorkbook(50005);
        Sheet sheet = wb.createSheet(iaeModel.getTitle());
        Row row = null;
        Cell cell = null;
        CellStyle multipleStyle = this.creatCellStyle(wb);
        DataFormat format = wb.createDataFormat();
        // data cells use the text format
        multipleStyle.setDataFormat(format.getFormat("@"));
        creatCellStyle(wb);
        wb.createFont();
        row = sheet.createRow(rowIndex);
        cell = row.createCell(0);
        CellStyle aws_head_cell = wb.createCellStyle();
        Font font = wb.createFont();
        // Font height is given in twentieths of a point, so 300 yields a 15-point title.
        font.setFontHeight((short) 300);
        aws_head_cell.setFont(font);
        cell.setCellStyle(aws_head_cell);
        cell.setCellValue(getI18nVal(getFormModel().getTitle()) + ":" + getI18nVal(getFormItemModel().getTitle()));
        ++rowIndex;
        row = sheet.createRow(rowIndex);
        cell = row.createCell(0);
        cell.setCellValue(getI18nVal("创建日期") + ":" + UtilDate.datetimeFormat(new Date()));
        ++rowIndex;
        row = sheet.createRow(rowIndex);
        cell = row.createCell(0);
        cell.setCellValue(getI18nVal("制表信息") + ":" + this.getUserContext().getDepartmentModel().getPathNameOfCache() + "/" + this.getUserContext().getUserModel().getUserName());
        cell = row.createCell(1);
        cell.setCellValue(getI18nVal("标题") + "：" + getProcessInst().getTitle());
        // After this increment rowIndex is 3, the header row, so data rows start at index 4.
        ++rowIndex;
        row = sheet.createRow(rowIndex);
        int headColumnIndex = 0;
        FormEngineContext formEngineContext = getFormEngineContext();
        List<String> displayPolicy = getDisplayPolicy(formEngineContext);

        String fieldName;
        BOItemModel model;
        int width;
        // Builds one header cell per display-policy field, in policy order; each column width
        // comes from the form engine context for that field's BO item.
        for (int i = 0; i < displayPolicy.size(); i++) {
            fieldName = displayPolicy.get(i);
            model = BOCache.getInstance().getBOItemModelByItemName(getBoModel(), fieldName);
            width = getColumnWidthNum(formEngineContext, model);
            sheet.setColumnWidth(headColumnIndex, width);
            cell = row.createCell(headColumnIndex);
            setHeaderCellValue(wb, sheet, cell, formEngineContext, model, isTpl);
            // A fresh head style is created for every header column.
            cell.setCellStyle(this.creatHeadStyle(wb));
            ++headColumnIndex;
        }
        // The SLA timing context begun here is handed to outputFile at the end.
        SLATimeCollectionContext slaContext = FormEnginePush.getInstance().begin();
        if (!isTpl) {
            for (BO boData : list) {
                // Checked before each record: a "stop" order drops the cache entry and returns
                // without writing any file.
                if ("stop".equals(iaeModel.getOrder())) {
                    IAECache.removeValue(iaeModel.getId());
                    return;
                }
                // rowIndex still points at the last written row, hence the +1. For example, the
                // first record lands at row 4, and rowIndex then becomes 4.
                row = sheet.createRow(rowIndex + 1);
                colIndex = 0;

                for (int i = 0; i < displayPolicy.size(); i++) {
                    fieldName = displayPolicy.get(i);
                    model = BOCache.getInstance().getBOItemModelByItemName(getBoModel(), fieldName);
                    cell = row.createCell(colIndex);
                    // multipleStyle is a single style object shared by every data cell, and
                    // setAlign changes it in place for each column.
                    setAlign(multipleStyle, FormEngineHelper.getInstance().getBOItemAlign(model));
                    cell.setCellStyle(multipleStyle);
                    Object currentData = boData.get(model.getName());
                    // Number fields are written as doubles. A null or unparseable value throws
                    // inside the try, the exception is caught, and the cell is left without a
                    // value.
                    if (model.getComponentId().equals("AWSUI.Number")) {
                        try {
                            cell.setCellValue(Double.parseDouble(currentData.toString()));
                        } catch (Exception e) {
                        }
                    } else if (model.getComponentId().equals("AWSUI.File")) {
                        // File values separate entries with "@@@@", which become commas, e.g.
                        // "a.pdf@@@@b.doc" becomes "a.pdf,b.doc"; null gives an empty string.
                        cell.setCellValue(currentData == null ? "" : currentData.toString().replaceAll("@@@@", ","));
                    } else if (!model.getComponentId().equals("AWSUI.Textarea") && !model.getComponentId().equals("AWSUI.HTMLEditor")) {
                        if (currentData != null) {
                            cell.setCellValue(currentData.toString());
                        } else {
                            cell.setCellValue("");
                        }
                    } else if (currentData == null) {
                        cell.setCellValue("");
                    } else {
                        // For text areas and HTML editors, "<br/>" and "__eol__" are turned into
                        // CRLF line breaks and the text is stored as a rich text string.
                        if (currentData.toString().toLowerCase().indexOf("<br/>") > -1) {
                            currentData = currentData.toString().replaceAll("<br/>", "\r\n");
                        }

                        if (currentData.toString().toLowerCase().indexOf("__eol__") > -1) {
                            currentData = currentData.toString().replaceAll("__eol__", "\r\n");
                        }

                        CreationHelper helper = wb.getCreationHelper();
                        RichTextString richText = helper.createRichTextString(currentData.toString());
                        cell.setCellValue(richText);
                    }

                    ++colIndex;
                }

                ++rowIndex;
                // nowNum reports 3 plus the number of records written so far, e.g. 5 after two
                // records.
                iaeModel.setNowNum(rowIndex);
            }
        }

        iaeModel.setState("writing");
        // The event name depends on isTpl: "downloadtplbefore" for templates, "exportafter" for
        // data exports.
        this.outputFile(iaeModel, wb, formEngineContext, isTpl ? "downloadtplbefore" : "exportafter", isTpl, slaContext);
    }

    /**
     * Header style: the thin black borders from creatCellStyle plus a solid 25% grey fill, a
     * 12-point bold font and centred text.
     */
    private CellStyle creatHeadStyle(SXSSFWorkbook wb) {
        CellStyle cellStyle = this.creatCellStyle(wb);
        cellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        Font hf = wb.createFont();
        hf.setFontHeightInPoints((short) 12);
        hf.setBold(true);
        cellStyle.setFont(hf);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        return cellStyle;
    }

    /**
     * Each call adds a new style to the workbook with thin black borders on all four sides.
     */
    private CellStyle creatCellStyle(SXSSFWorkbook wb) {
        CellStyle cellStyle = wb.createCellStyle();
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

    private void setBgColorStyle(SXSSFWorkbook wb, CellStyle cellStyle, Column colModelwb) {
        String color16 = colModelwb.getBgColor().replace("#", "");
        if (!"".equals(color16)) {
        }

    }

    /**
     * Only white (fff/ffffff) and black (000/000000) map to a font colour. Any other non-empty hex
     * leaves the colour unchanged, and an empty one uses the export default. Size drops "px" and
     * is read as points, e.g. "14px" gives 14; a non-numeric size throws NumberFormatException.
     */
    private void setFontStyle(SXSSFWorkbook wb, CellStyle cellStyle, Column colModelwb, Font hf) {
        String color16 = colModelwb.getFontColor().replace("#", "");
        if (!"".equals(color16)) {
            if (!"fff".equals(color16) && !"ffffff".equals(color16)) {
                if ("000".equals(color16) || "000000".equals(color16)) {
                    hf.setColor(HSSFColor.BLACK.index);
                }
            } else {
                hf.setColor(HSSFColor.WHITE.index);
            }
        } else {
            hf.setColor(DWConfigConst.EXPORT_DEFAULT_FONT_COLOR);
        }

        String fontSize = colModelwb.getFontSize().replaceAll("px", "");
        if (!"".equals(fontSize)) {
            int fontSizeNum = Integer.parseInt(fontSize);
            hf.setFontHeightInPoints((short) fontSizeNum);
        } else {
            hf.setFontHeightInPoints(DWConfigConst.EXPORT_DEFAULT_FONT_SIZE);
        }

        cellStyle.setFont(hf);
    }

    /**
     * "center" and "right" map to their alignments and any other value gives LEFT; a null align
     * throws NullPointerException from the switch.
     */
    private void setAlign(CellStyle cellStyle, String align) {
        switch (align) {
            case "center":
                cellStyle.setAlignment(HorizontalAlignment.CENTER);
                break;
            case "right":
                cellStyle.setAlignment(HorizontalAlignment.RIGHT);
                break;
            default:
                cellStyle.setAlignment(HorizontalAlignment.LEFT);
        }

    }
}
