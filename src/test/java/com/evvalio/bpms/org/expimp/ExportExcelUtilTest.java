/*
 * Writes sheets through ExportExcelUtil into an HSSF workbook and reads them back with POI, and
 * feeds a hand-built file to ExcelReader, to show that export and import agree on layout and cell
 * text. The first test checks header, text cells and null values, the second the overflow onto a
 * new sheet, and the third a number whose format is absent.
 */
package com.evvalio.bpms.org.expimp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;

import com.evvalio.bpms.org.expimp.util.ExcelReader;
import com.evvalio.bpms.org.expimp.util.ExportExcelUtil;

/**
 * The organisation export writes the sheets that the import reads back: header in row 0, one text
 * cell per value from row 1, a new sheet with the same header when a sheet is full.
 */
public class ExportExcelUtilTest {

	@Test
	public void writesHeaderAndRowsThatReadBack() throws Exception {
		File file = File.createTempFile("org-export", ".xls");
		file.deleteOnExit();
		HSSFWorkbook workbook = new HSSFWorkbook();
		HSSFSheet sheet = workbook.createSheet();
		ExportExcelUtil util = new ExportExcelUtil(workbook, sheet);
		String[] header = new String[] { "ID", "角色分组*", "角色名*" };
		// The header goes in row 0 with a width argument of 300.
		util.createColumnHeader(sheet, 0, 300, header);
		String[][] data = new String[][] { { "1", "Sales", "Manager" }, { "2", "Sales", null } };
		// Data starts in row 1, and 50000 is the number of data rows a sheet may take, far above
		// the two rows written here.
		util.createColumnData(sheet, 1, data, 50000);
		util.exportExcel(file.getPath());

		InputStream in = new FileInputStream(file);
		try {
			HSSFWorkbook read = new HSSFWorkbook(in);
			assertEquals(1, read.getNumberOfSheets());
			Sheet s = read.getSheetAt(0);
			// getLastRowNum is zero-based, so the header plus two data rows gives 2.
			assertEquals(2, s.getLastRowNum());
			assertEquals("角色分组*", s.getRow(0).getCell(1).getStringCellValue());
			Row row = s.getRow(1);
			// Even a value that looks like a number, such as 1, is stored as a string cell.
			assertEquals(Cell.CELL_TYPE_STRING, row.getCell(0).getCellType());
			assertEquals("1", row.getCell(0).getStringCellValue());
			assertEquals("Manager", row.getCell(2).getStringCellValue());
			// A null value is written as an empty text cell.
			assertEquals("", s.getRow(2).getCell(2).getStringCellValue());
			read.close();
		} finally {
			in.close();
		}
		workbook.close();
	}

	@Test
	public void fullSheetContinuesOnANewSheetWithTheSameHeader() throws Exception {
		HSSFWorkbook workbook = new HSSFWorkbook();
		HSSFSheet sheet = workbook.createSheet();
		ExportExcelUtil util = new ExportExcelUtil(workbook, sheet);
		util.createColumnHeader(sheet, 0, 300, new String[] { "ID", "名称" });
		String[][] data = new String[][] { { "a", "A" }, { "b", "B" }, { "c", "C" } };
		// With a limit of 2, rows a and b fill rows 1 and 2 of the first sheet, and c opens a
		// second sheet that repeats the header in row 0 and holds c in row 1; the method returns
		// that last sheet.
		HSSFSheet last = util.createColumnData(sheet, 1, data, 2);

		assertEquals(2, workbook.getNumberOfSheets());
		assertTrue(last == workbook.getSheetAt(1));
		assertEquals(2, workbook.getSheetAt(0).getLastRowNum());
		assertEquals("ID", last.getRow(0).getCell(0).getStringCellValue());
		assertEquals("c", last.getRow(1).getCell(0).getStringCellValue());
		workbook.close();
	}

	@Test
	public void excelReaderReadsNumberWhoseCustomFormatIsMissing() throws Exception {
		// A cell style pointing at a custom number format the file does not hold.
		File file = File.createTempFile("org-import", ".xls");
		file.deleteOnExit();
		HSSFWorkbook workbook = new HSSFWorkbook();
		HSSFCellStyle style = workbook.createCellStyle();
		// No format with this index is added to the workbook, so the style points at a format the
		// file does not hold.
		style.setDataFormat((short) 200);
		Cell cell = workbook.createSheet().createRow(0).createCell(0);
		cell.setCellValue(12.5);
		cell.setCellStyle(style);
		FileOutputStream out = new FileOutputStream(file);
		workbook.write(out);
		out.close();
		workbook.close();

		final List<String[]> rows = new ArrayList<String[]>();
		// The handler gathers each row's cell texts in the order the reader passes them to optRow.
		ExcelReader reader = new ExcelReader(new ExcelReader.AbstRowHandler() {
			@Override
			public void optRow(int sheet, int curRow, String[] rowList) {
				rows.add(rowList);
			}
		});
		FileInputStream in = new FileInputStream(file);
		try {
			reader.readXls(in);
		} finally {
			in.close();
		}
		assertEquals(1, rows.size());
		// The reader must still give the number's text, 12.5, rather than failing on the format it
		// cannot find.
		assertEquals("12.5", rows.get(0)[0]);
	}
}
