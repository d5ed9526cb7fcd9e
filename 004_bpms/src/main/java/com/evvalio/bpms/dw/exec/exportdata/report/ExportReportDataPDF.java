/*
 * Renders report data into a PDF file for download, one iText table per report section. exportData
 * reads page size and orientation from the export config. It builds each table from a section's
 * title, optional header, rows of cell items and optional footer, and sizes the columns from
 * widths carried by header-row items. getColumnWidthNum and setAlign turn an item's width and
 * flags into column widths and paragraph alignment. Progress, the download URL or an error message
 * are reported through the IAEModel cached under the export's cache id.
 */
package com.evvalio.bpms.dw.exec.exportdata.report;

import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.commons.cache.iae.IAECache;
import com.evvalio.bpms.commons.cache.iae.model.IAEModel;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.Column;
import com.evvalio.bpms.dw.exec.exportdata.AbstractExportReportData;
import com.evvalio.bpms.form.engine.helper.iae.ImpExpHelper;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPTableEvent;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Report导出PDF数据
 */
public class ExportReportDataPDF extends AbstractExportReportData {

    public ExportReportDataPDF(UserContext me, DWModel dw, String viewId, String cacheId, JSONObject configJson) {
        super(me, dw, viewId, cacheId, configJson);
    }

    /**
     * Each dataSource element is a section object with title, header, footer and a data array of
     * rows, each row being an array of cell items. An empty dataSource is recorded on the IAEModel
     * and then thrown. Exceptions raised while the document is written are caught at the end and
     * reported only as a generic error.
     */
    public void exportData(JSONArray dataSource) {
        IAEModel iaeModel = IAECache.getValue(this.getCacheId());
        if (dataSource.size() == 0) {
            iaeModel.error(ResponseObject.newErrResponse().msg("Report导出pdf数据时，数据查询结果为null").toString());
            throw new AWSException("Report导出pdf数据时，数据查询结果为null");
        }
        JSONObject configJson = super.getConfigJson();
        // Defaults to false when absent; when true, a cell's displayValue is printed in place of
        // its raw value.
        boolean useShowRule = configJson.containsKey("useShowRule") ? configJson.getBooleanValue("useShowRule") : false;

        List<Column> showColumnList = super.getShowColumnList();
        // Serves as a set of the chosen field names; the value "1" is only a marker.
        JSONObject exportJson = new JSONObject();
        for (Column c : showColumnList) {
            exportJson.put(c.getFieldName(), "1");
        }
        String paperSize = DataWindowUtil.jsonNullDef(configJson, "paperSize");
        Rectangle rectangleObj = null;
        // Negative left and right margins widen the printable area past the nominal margins. A0 to
        // A3 use -70, while A5 and A4 keep -50, and any unrecognised size falls back to A4.
        int leftRightPadding = -50;// 默认左右边距
        switch (paperSize) {
            case "A0":
                leftRightPadding = -70;
                rectangleObj = PageSize.A0;
                break;
            case "A1":
                leftRightPadding = -70;
                rectangleObj = PageSize.A1;
                break;
            case "A2":
                leftRightPadding = -70;
                rectangleObj = PageSize.A2;
                break;
            case "A3":
                leftRightPadding = -70;
                rectangleObj = PageSize.A3;
                break;
            case "A5":
                rectangleObj = PageSize.A5;
                break;
            default:
                rectangleObj = PageSize.A4;
                break;
        }
        String paperLayout = DataWindowUtil.jsonNullDef(configJson, "paperLayout");
        // A missing layout counts as "1", the landscape layout, so the default export uses a
        // rotated page.
        if ("".equals(paperLayout)) {
            paperLayout = "1";
        }
        String viewId = super.getViewId();
        DCContext dcc = null;
        try {
            // dcc supplies the temporary path written below and, after writing, the download URL.
            dcc = ImpExpHelper.createPdfTmpFile(new FileInputStream("../bin/conf/tpl/iae_pdf.tpl"), this.getDw().getAppId());
        } catch (
                FileNotFoundException e1) {
            e1.printStackTrace();
        }
        String fileFullPath = dcc.getFilePath();
        // 横版
        if ("1".equals(paperLayout)) {
            // rotate() returns a landscape copy of the page size, e.g. A4 at 595x842 points
            // becomes 842x595.
            rectangleObj = rectangleObj.rotate();
        }
        Document document = new Document(rectangleObj, leftRightPadding, leftRightPadding, 0, 0);
        this.getDw().getViewById(viewId).getDatagrid();
        // 导出文件名
        String showFileName = iaeModel.getFileName();
        iaeModel.setFileName(showFileName);
        try {
            PdfWriter.getInstance(document, new FileOutputStream(fileFullPath));
            document.open();
            // STSong-Light with UniGB-UCS2-H is an iText Asian font, needed for Chinese text; the
            // false argument leaves it unembedded.
            BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
            Font FontChinese = new Font(bfChinese, 8, Font.NORMAL);
            Font FontChineseTitle = new Font(bfChinese, 15, Font.BOLD);
            Font FontChineseHeader = new Font(bfChinese, 10, Font.BOLD);
            /* 开始写入数据 */
            int sizek = dataSource.size();
            for (int k = 0; k < sizek; k++) {
                JSONObject dataBody = dataSource.getJSONObject(k);
                JSONArray data = dataBody.getJSONArray("data");
                // One column more than the shown fields; the title, header and footer cells span
                // all of them.
                int clomnsize = showColumnList.size() + 1, i;
                String title = dataBody.getString("title");
                PdfPTable table = new PdfPTable(clomnsize);
                Paragraph par = new Paragraph(title, FontChineseTitle);
                par.setAlignment(1);
                PdfPCell titleCell = new PdfPCell();
                titleCell.setVerticalAlignment(4);
                titleCell.setColspan(clomnsize);
                titleCell.setBorder(0);
                titleCell.setPadding(9.0F);
                titleCell.addElement(par);
                table.addCell(titleCell);
                String header = dataBody.getString("header");
                if (!UtilString.isEmpty(header)) {
                    par = new Paragraph(header, FontChinese);
                    PdfPCell headerCell = new PdfPCell();
                    headerCell.setVerticalAlignment(0);
                    headerCell.setColspan(clomnsize);
                    headerCell.setBorder(0);
                    headerCell.setPadding(9.0F);
                    headerCell.addElement(par);
                    table.addCell(headerCell);
                }
                int[] cellWidth = new int[clomnsize];
                // headRows starts at 1 and is raised only by a row-merging first item of the first
                // row. Rows below headRows get header styling and supply the column widths.
                int headRows = 1;
                int colIndex = 0;
                // Header rows still covered in each column by a cell above that spans rows.
                int[] rowsLeft = new int[clomnsize];
                for (i = 0; i < data.size(); ++i) {
                    JSONArray arr = data.getJSONArray(i);
                    colIndex = 0;
                    JSONObject item;
                    for (int j = 0; j < arr.size(); ++j) {
                        item = arr.getJSONObject(j);
                        // 根据用户选择的导出字段来排除导出字段
                        String value = null;
                        // An item is kept when it has an index key, has no fieldName, or its
                        // fieldName was chosen. A dropped item adds no cell, so the following
                        // cells move one slot left.
                        if (item.containsKey("index") || !item.containsKey("fieldName") || exportJson.containsKey(item.getString("fieldName"))) {
                            if (useShowRule && item.containsKey("displayValue")) {
                                value = item.getString("displayValue");
                            } else {
                                value = item.getString("value");
                            }
                            if (item == null || !item.containsKey("placeholder")) {
                                PdfPCell tCell = new PdfPCell();
                                int width = getColumnWidthNum(item);
                                Paragraph ph;
                                if (i == 0 || i < headRows) {
                                    // A merged header cell shares its width over the empty slots
                                    // of its columns; single-column cells set their own column.
                                    while (colIndex < clomnsize && rowsLeft[colIndex] > 0) {
                                        colIndex++;
                                    }
                                    // Example: a first item with width "80px" and mergeRow 2 sets
                                    // cellWidth[0]=60 and rowsLeft[0]=2. A next item with width
                                    // "120px" and colspan 2 gives 90/2=45 to columns 1 and 2 if
                                    // they are still 0. After row 0, rowsLeft[0] is 1, so row 1
                                    // starts at column 1, where single-column items overwrite 45
                                    // with their own widths.
                                    int span = item.containsKey("colspan") ? item.getInteger("colspan") : 1;
                                    int rows = item.containsKey("mergeRow") ? item.getInteger("mergeRow") : 1;
                                    for (int c = colIndex; c < colIndex + span && c < clomnsize; c++) {
                                        // A merged cell never overwrites a width already set;
                                        // width 0 (no width given) leaves the column untouched.
                                        if (width > 0 && (span == 1 || cellWidth[c] == 0)) {
                                            cellWidth[c] = span == 1 ? width : Math.max(1, width / span);
                                        }
                                        rowsLeft[c] = rows;
                                    }
                                    colIndex += span;
                                    tCell.setGrayFill(0.8f);
                                    ph = new Paragraph(value, FontChineseHeader);
                                } else {
                                    ph = new Paragraph(value, FontChinese);
                                }
                                setAlign(ph, item);
                                tCell.addElement(ph);
                                // Only the first item of the first row sets headRows, so the
                                // header block is as tall as that cell's row span.
                                if (item.containsKey("mergeRow") && item.getInteger("mergeRow") != 1) {
                                    int mergeRow = item.getInteger("mergeRow");
                                    tCell.setRowspan(mergeRow);
                                    if (i == 0 && j == 0) {
                                        headRows = mergeRow;
                                    }
                                }
                                if (item.containsKey("colspan") && item.getInteger("colspan") != 1) {
                                    int mergeColumn = item.getInteger("colspan");
                                    tCell.setColspan(mergeColumn);
                                }
                                table.addCell(tCell);
                            }
                        }
                    }
                    // Counting down after each header row frees the columns whose spanning cell
                    // ends here; body rows leave rowsLeft alone.
                    if (i < headRows) {
                        for (int c = 0; c < clomnsize; c++) {
                            if (rowsLeft[c] > 0) {
                                rowsLeft[c]--;
                            }
                        }
                    }
                }
                String footer = dataBody.getString("footer");
                if (!UtilString.isEmpty(footer)) {
                    par = new Paragraph(footer, FontChinese);
                    PdfPCell footerCell = new PdfPCell();
                    footerCell.setVerticalAlignment(0);
                    footerCell.setColspan(clomnsize);
                    footerCell.setBorder(0);
                    footerCell.setPadding(9.0F);
                    footerCell.addElement(par);
                    table.addCell(footerCell);
                }
                // The values are relative widths; a column that got no width in the header rows
                // keeps 0.
                table.setWidths(cellWidth);
                iaeModel.setState("writing");
                document.add(table);
            }
            // Closing writes the complete PDF to the temporary file before it is registered and
            // its URL is handed out.
            document.close();
            dcc.setSession(this.getMe());
            DCPluginProfile dcProfile = SDK.getDCAPI().getDCProfile("_bpm.platform", "tmp");
            // This AWSException is caught by the catch below, which stores the generic error
            // message in place of this one.
            if (dcProfile == null) {
                iaeModel.error(ResponseObject.newErrResponse().msg("Not Find DCProfile! appId=" + this.getDw().getAppId() + "&repositoryName=" + "tmp").toString());
                throw new AWSException("Not Find DCProfile! appId=" + this.getDw().getAppId() + "&repositoryName=" + "tmp");
            }
            dcc.setDCProfile(dcProfile);
            dcc.setFileNameShow(showFileName);
            iaeModel.ok(ResponseObject.newOkResponse().msg(dcc.getDownloadURL()).toString());
        } catch (Exception e) {
            iaeModel.error(ResponseObject.newErrResponse().msg("数据导出错误，详细请查看日志").toString());
            e.printStackTrace();
        }
    }

    /**
     * Converts a width such as "80px" to points by stripping px and scaling by 0.75, so 80 gives
     * 60 and 81 gives 60 after truncation. A null item gives 30, and a missing or empty width
     * gives 0, which exportData treats as no width. A non-numeric width throws
     * NumberFormatException, which ends the export in exportData's catch.
     */
    public int getColumnWidthNum(JSONObject dataItem) {
        if (dataItem == null) {
            return 30;
        }
        String width = dataItem.getString("width");
        if (!UtilString.isEmpty(width)) {
            width = width.replaceAll("px", "");
            return (int) (Integer.parseInt(width) * 0.75);
        } else {
            return 0;
        }
    }

    /**
     * Number cells are right-aligned, title cells centred, and others and null items left-aligned;
     * number wins when both flags are "true".
     */
    private void setAlign(Paragraph ph, JSONObject dataItem) {
        if (dataItem == null) {
            ph.setAlignment(Element.ALIGN_LEFT);
            return;
        }
        if ("true".equals(dataItem.getString("number"))) {
            ph.setAlignment(Element.ALIGN_RIGHT);
        } else if ("true".equals(dataItem.getString("title"))) {
            ph.setAlignment(Element.ALIGN_CENTER);
        } else {
            ph.setAlignment(Element.ALIGN_LEFT);
        }
    }

    /**
     * Table event that shades alternate body rows with a light gray rectangle on canvas 0, the
     * layer drawn beneath cell content.
     */
    class AlternatingBackground implements PdfPTableEvent {

        public void tableLayout(PdfPTable table,
                                float[][] widths,
                                float[] heights,
                                int headerRows,
                                int rowStart,
                                PdfContentByte[] canvases) {
            // widths has one entry per row and heights one more, so heights[row + 1] is the row's
            // bottom edge. getHeaderRows includes footer rows, hence the subtraction; with one
            // header row and no footer, rows 2, 4, 6 and so on are shaded.
            int footer = widths.length - table.getFooterRows();
            int header = table.getHeaderRows() - table.getFooterRows() + 1;
            for (int row = header; row < footer; row += 2) {
                int columns = widths[row].length - 1;
                Rectangle rect = new Rectangle(widths[row][0], heights[row],
                        widths[row][columns], heights[row + 1]);
                rect.setBackgroundColor(new BaseColor(235, 235, 235));
                rect.setBorder(0);
                canvases[0].rectangle(rect);
            }
        }
    }
}
