/*
 * Use one instance per workbook: call createColumnHeader once, then createColumnData, then
 * exportExcel. The header given to createColumnHeader is remembered, so createColumnData can
 * repeat it on each extra sheet it opens. The header and data styles are each created once, on
 * first use, and shared by every cell. All data is written as text, never as numbers or dates.
 */
package com.evvalio.bpms.org.expimp.util;

import com.evvalio.exception.AWSException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;

/**
 * Writes a header row and rows of text cells into an Excel 97 workbook and saves it to a file.
 * The sheets written here are the ones the organisation import reads back: header in row 0, data
 * from row 1, one text cell per column.
 */
public class ExportExcelUtil {

	/**
	 * Column width in units of 1/256 of a character.
	 */
	private static final int COLUMN_WIDTH = 20 * 256;

	private HSSFWorkbook workbook;
	private HSSFSheet sheet;
	private HSSFCellStyle headerStyle;
	/**
	 * Both styles are null until their getters first run; use the getters, not these fields.
	 */
	private HSSFCellStyle dataStyle;
	/**
	 * The last header written, repeated on every sheet that createColumnData starts when a sheet
	 * is full.
	 */
	private String[] columnHeader;
	/**
	 * Row height in twips; 0 or less leaves the default height.
	 */
	private int headerHeight;

	/**
	 * The sheet stored here is replaced by whichever sheet the create methods are given or start.
	 */
	public ExportExcelUtil(HSSFWorkbook workbook, HSSFSheet sheet) {
		this.workbook = workbook;
		this.sheet = sheet;
	}

	/**
	 * Writes the header cells into row rowNo of the sheet, bold on a grey fill; height is the row
	 * height in twips (1/20 point), e.g. 300 gives 15 points.
	 */
	public HSSFSheet createColumnHeader(HSSFSheet sheet, int rowNo, int height, String[] columnHeader) {
		this.columnHeader = columnHeader;
		this.headerHeight = height;
		this.sheet = sheet;
		writeHeader(sheet, rowNo);
		return sheet;
	}

	/**
	 * Writes columnData from row rowNo on, one row per array and one text cell per value (null is
	 * written as an empty cell, a null row is skipped). When a sheet holds sheetMaxRow data rows,
	 * a new sheet is started with the same header; the sheet written last is returned.
	 */
	public HSSFSheet createColumnData(HSSFSheet sheet, int rowNo, String[][] columnData, int sheetMaxRow) {
		HSSFSheet current = sheet;
		int row = rowNo;
		int firstDataRow = rowNo;
		for (String[] rowData : columnData) {
			if (rowData == null) {
				continue;
			}
			// A sheetMaxRow of 0 or less turns splitting off. Example: rowNo 1, sheetMaxRow 3 and
			// 7 rows put rows 1 to 3 on the given sheet, then rows 1 to 3 of a new sheet under its
			// header, then one row on a third sheet. Skipped null rows do not count.
			if (sheetMaxRow > 0 && row - firstDataRow >= sheetMaxRow) {
				current = workbook.createSheet();
				row = 0;
				// Without an earlier createColumnHeader, the new sheet starts its data at row 0.
				if (columnHeader != null) {
					writeHeader(current, row);
					row++;
				}
				firstDataRow = row;
			}
			HSSFRow dataRow = current.createRow(row);
			// Cells are made only for the values given, so a shorter array leaves the trailing
			// cells absent.
			for (int i = 0; i < rowData.length; i++) {
				HSSFCell cell = dataRow.createCell(i);
				cell.setCellStyle(getDataStyle());
				cell.setCellValue(new HSSFRichTextString(rowData[i] == null ? "" : rowData[i]));
			}
			row++;
		}
		this.sheet = current;
		return current;
	}

	/**
	 * Saves the workbook to the given file, creating its directory when missing; a write failure
	 * is thrown as AWSException.
	 */
	public void exportExcel(String filePath) {
		File file = new File(filePath);
		File dir = file.getParentFile();
		// A bare file name has no parent directory, so nothing is created for it.
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				workbook.write(out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new AWSException("Excel文件写入失败:" + filePath, e);
		}
	}

	private void writeHeader(HSSFSheet target, int rowNo) {
		HSSFRow row = target.createRow(rowNo);
		if (headerHeight > 0) {
			// POI takes the row height as a short, so the header height must fit in one.
			row.setHeight((short) headerHeight);
		}
		for (int i = 0; i < columnHeader.length; i++) {
			// Only the columns covered by the header get the fixed width; further columns keep the
			// default.
			target.setColumnWidth(i, COLUMN_WIDTH);
			HSSFCell cell = row.createCell(i);
			cell.setCellStyle(getHeaderStyle());
			cell.setCellValue(new HSSFRichTextString(columnHeader[i]));
		}
	}

	private HSSFCellStyle getHeaderStyle() {
		if (headerStyle == null) {
			headerStyle = workbook.createCellStyle();
			HSSFFont font = workbook.createFont();
			font.setBold(true);
			headerStyle.setFont(font);
			headerStyle.setAlignment(HorizontalAlignment.CENTER);
			headerStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
			headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			setBorder(headerStyle);
		}
		return headerStyle;
	}

	private HSSFCellStyle getDataStyle() {
		if (dataStyle == null) {
			dataStyle = workbook.createCellStyle();
			// "@" is the text format, so values such as codes with leading zeros stay as typed.
			dataStyle.setDataFormat(workbook.createDataFormat().getFormat("@"));
			setBorder(dataStyle);
		}
		return dataStyle;
	}

	private void setBorder(HSSFCellStyle style) {
		// Thin borders on all four sides, shared by header and data cells.
		style.setBorderTop(BorderStyle.THIN);
		style.setBorderBottom(BorderStyle.THIN);
		style.setBorderLeft(BorderStyle.THIN);
		style.setBorderRight(BorderStyle.THIN);
	}
}
