/*
 * Builds an .xls workbook with one sheet per grid in dataSource, stores it as a temporary file and
 * posts its download link to the import/export cache entry. Each sheet is built in two passes. The
 * first lays out a merged title row, an optional header row, a block of blank bordered cells for
 * the data rows and an optional footer row. The second fills those cells with values, styles,
 * column widths, numeric conversions and merges. Styles for aligned cells are cached in one map
 * for the whole workbook. A null input throws, and any failure inside the build is printed and
 * reported as a generic error rather than rethrown.
 */
package com.evvalio.bpms.dw.exec.exportdata.report;

import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.commons.cache.iae.IAECache;
import com.evvalio.bpms.commons.cache.iae.model.IAEModel;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.dw.design.model.DWModel;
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

import java.awt.Color;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;

public class ExportReportDataExcel extends AbstractExportReportData {


	public ExportReportDataExcel(UserContext me, DWModel dw, String viewId, String cacheId, JSONObject configJson) {
		super(me, dw, viewId, cacheId, configJson);
	}

	@Override
	public void exportData(JSONArray dataSource) {
		IAEModel iaeModel = IAECache.getValue(this.getCacheId());
		// This check sits outside the try, so its exception reaches the caller; an empty array
		// passes and produces a workbook with no sheets.
		if (dataSource == null) {
			iaeModel.error(
					ResponseObject.newErrResponse().msg("Report导出excel数据时，数据查询结果为null").toString());
			throw new AWSException("Report导出excel数据时，数据查询结果为null");
		}
		iaeModel.setFileName(iaeModel.getFileName());
		JSONObject configJson = super.getConfigJson();
		// Maps a cache key (field name or a synthetic key) to one CellStyle, shared by every sheet
		// and row of this export.
		Map<String, CellStyle> colstyle = new HashMap<String, CellStyle>();
		boolean useShowRule = configJson.containsKey("useShowRule")
				? configJson.getBooleanValue("useShowRule")
				: false;

		// 获取表头显示需要导出的字段
		List<Column> showColumnList = super.getShowColumnList();
		// 将显示需要显示的字段保存为json
		JSONObject exportJson = new JSONObject();
		for (Column c : showColumnList ) {
			exportJson.put(c.getFieldName(), "1");
		}

		try {
			HSSFWorkbook wb = new HSSFWorkbook();
			CellStyle headStyle = creatHeadStyle(wb);
			CellStyle cellStyle = creatCellStyle(wb);
			int dataSize = dataSource.size();
			for (int k = 0; k < dataSize; k++) {
				JSONObject dataBody = dataSource.getJSONObject(k);
				JSONArray data = dataBody.getJSONArray("data");// rows
				// 获取dataGrid标题
				String title = dataBody.getString("title");
				HSSFSheet sheet = wb.createSheet(title);// 创建一个sheet

				int rowIndex = 0;// 重置行号
				// Title, header and footer merges span columns 0 through columnSize, i.e.
				// columnSize + 1 columns; with 4 shown columns they cover A to E.
				int columnSize = showColumnList.size();
				HSSFRow row = null;
				HSSFCell cell = null;
				// 生成标题
				row = sheet.createRow(rowIndex++);
				row.setHeight((short) 500);
				cell = row.createCell(0);
				cell.setCellStyle(creatTitleStyle(wb));
				cell.setCellValue(title);
				sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, columnSize));// 合并单元格

				// 获取dataGrid页头数据
				String header = dataBody.getString("header");
				String footer = dataBody.getString("footer");
				boolean hasHeader = false;
				if (!UtilString.isEmpty(header)) {
					hasHeader = true;
					// 生成页头
					row = sheet.createRow(rowIndex++);
					cell = row.createCell(0);
					// The header can only be row 1, because the title always takes row 0.
					sheet.addMergedRegion(new CellRangeAddress(1, 1, 0, columnSize));
					cell.setCellStyle(creatFooterStyle(wb));
					cell.setCellValue(header);
				}
				// 生成表格

				int ySize = data.size();
				// One more cell than distinct shown field names; duplicate field names collapse in
				// exportJson, so this can be smaller than columnSize + 1.
				int xSize = exportJson.size() + 1;
				// Pre-creates every data row and cell, so the fill pass can use getRow/getCell
				// without null checks on positions inside this block.
				for (int i = 1; i <= ySize; i++) { // 初始化生成单元格
					row = sheet.createRow(rowIndex++);
					for (int j = 0; j < xSize; j++) {
						cell = row.createCell(j);
						cell.setCellStyle(cellStyle);
					}
				}

				if (!UtilString.isEmpty(footer)) {
					// 生成表格底部
					row = sheet.createRow(rowIndex++);
					cell = row.createCell(0);
					// The footer row directly follows the data block: with 5 data rows and a
					// header, the data fills rows 2–6 and the footer is row 7 = 5 + 2.
					sheet.addMergedRegion(new CellRangeAddress(ySize + (hasHeader ? 2 : 1), ySize + (hasHeader ? 2 : 1),
							0, columnSize));
					cell.setCellStyle(creatFooterStyle(wb));
					cell.setCellValue(footer);
				}

				// Number of leading data rows styled as table head; starts at 1 and is raised by a
				// mergeRow on the first cell of the first row.
				int headRows = 1;
				int mergeRow = 0;
				int mergeColumn = 0;
				// Row height from the grid's default row height, truncated to int: a default of 30
				// gives 456.
				short rowHeight = (short) ((int) (super.getDw().getViewById(super.getViewId()).getDatagrid()
						.getRowDefHeight() * 15.2));

				HSSFDataFormat format = wb.createDataFormat();

				for (int i = 0; i < data.size(); i++) {

					JSONArray arr = data.getJSONArray(i);
					// Skips the title row and, when present, the header row, matching the rows
					// pre-created above.
					int rowNum = (i + (hasHeader ? 2 : 1));
					row = sheet.getRow(rowNum);
					row.setHeight(rowHeight);
					int colIndex = 0;
					// j walks every item in the row, while colIndex advances only for kept items,
					// so hidden fields leave no gap in the sheet.
					for (int j = 0; j < arr.size(); j++) {

						Object o = arr.get(j);
						JSONObject item = null;
						String value = null;

						if (o instanceof String) {
							value = (String) o;
						} else {
							item = (JSONObject) o;
							// 判断是否隐藏在Report，序号列始终导出
							if (item.containsKey("index")||!item.containsKey("fieldName")||exportJson.containsKey(item.getString("fieldName"))) {
								if (useShowRule && item.containsKey("displayValue")) {
									value = item.getString("displayValue");
								} else {
									value = item.getString("value");
								}
							} else {
								continue;
							}

						}

						// Values go to colIndex, which counts only kept items. Column widths and
						// merges below use the same column, colIndex - 1.
						cell = row.getCell(colIndex++);
						cell.setCellValue(value);
						// Head rows get the shared head style, and these rows alone set column
						// widths.
						if (i == 0 || i < headRows) { // 标题行
							cell.setCellStyle(headStyle);
							if (item != null && item.containsKey("width")) { // 设置列宽
								// Units are stripped and the number is scaled by 33: "120px" gives
								// 3960 and "20%" gives 660. A width that is not a number throws
								// and ends the export through the outer catch.
								String width = item.getString("width").replace("px", "").replace("%", "");
								if (!"".equals(width))
									sheet.setColumnWidth(colIndex - 1, (Integer.parseInt(width) * 33));
							}

						} else {

							if (item != null && item.containsKey("align")) { // 如果需要对齐
								CellStyle style = null;
								if (item.containsKey("fieldName")) {
									// Keyed by field name, so all cells of a field share one
									// style; cells without a field share a key built from align,
									// type and length.
									style = getTempStyleCache(colstyle, item.getString("fieldName"), wb);// 如果已经创建了这种对齐的样式就不创建第2种了
								} else {
									style = getTempStyleCache(colstyle, "DW-report-nofield-" + item.getString("align") + "-"
											+ item.getString("type") + "-" + item.getString("length"), wb);
								}
								// This changes the cached style itself, so every cell using the
								// same key shows the alignment applied last.
								style = setAlign(style, item.getString("align"));
								if ("CURRENCY".equals(item.getString("type"))) { // 货币类型
									String length = item.getString("length");// 获得长度
									String dataFmt = "#,##0";
									// A length of "12,2" gives the format "#,##0.00"; a length
									// without a comma gives "#,##0".
									if (length.contains(",")) {
										dataFmt += ".";
										// 获得小数点长度
										int decimalLength = Integer.parseInt(
												length.substring(length.indexOf(",") + 1, length.length()));
										// 生成小数点
										for (int m = 0; m < decimalLength; m++) {
											dataFmt += "0";
										}
									}
									// 定义数字格式
									style.setDataFormat(format.getFormat(dataFmt));

									try {
										// Thousands separators and the ￥ sign are removed before
										// parsing; any failure, including a null value, leaves the
										// text value set earlier.
										value = value.replaceAll(",", "").replace("￥", "");
										if (UtilString.isNotEmpty(value)) {
											cell.setCellValue(Double.parseDouble(value));
										}

									} catch (Exception e) {
									}

								} else if ("NUMBER".equals(item.getString("type"))) {
									// A non-numeric value keeps the text value set above.
									value = value.replace(",", "");
									if (UtilString.isNotEmpty(value)) {
										try {
											cell.setCellValue(Double.parseDouble(value));
										} catch (NumberFormatException e) {
										}
									}

								}
								cell.setCellStyle(style);
							} else if (item != null && item.containsKey("index") && item.getBoolean("index")) { // 如果是序号列,居中显示
								CellStyle style = getTempStyleCache(colstyle,
										"DW-report-index-col-center-style-wdm", wb);// 如果已经创建了这种对齐的样式就不创建第2种了
								setAlign(style, "center");
								cell.setCellStyle(style);
							}
						}
						if (item != null) {// 依次判断是否需要进行单元格合并
							// mergeRow 3 at row 2 merges rows 2 to 4 in the cell's column c; colspan
							// likewise spans columns c to c + colspan - 1. A value of 1 needs no merge.
							if (item.containsKey("mergeRow") && item.getInteger("mergeRow") != 1) { // 合并行
								mergeRow = item.getInteger("mergeRow");
								sheet.addMergedRegion(
										new CellRangeAddress(rowNum, rowNum + mergeRow - 1, colIndex - 1, colIndex - 1));
								// Only the first cell of the first row decides headRows: a
								// mergeRow of 2 there styles data rows 0 and 1 as head.
								if (i == 0 && j == 0)
									headRows = mergeRow;
							}
							if (item.containsKey("colspan") && item.getInteger("colspan") != 1) { // 合并列
								mergeColumn = item.getInteger("colspan");
								sheet.addMergedRegion(new CellRangeAddress(rowNum, rowNum, colIndex - 1, colIndex - 1 + mergeColumn - 1));
							}
						}
					}
				}
			}
			// The workbook is complete at this point; the state marks the start of writing it to a
			// file.
			iaeModel.setState("writing");
			DCContext dc = ImpExpHelper.createExcelTmpFile(wb, this.getDw().getAppId());
			dc.setSession(this.getMe());
			DCPluginProfile dcProfile = SDK.getDCAPI().getDCProfile("_bpm.platform", "tmp");
			if (dcProfile == null) {
				iaeModel.error(ResponseObject.newErrResponse()
						.msg("Not Find DCProfile! appId=" + this.getDw().getAppId() + "&repositoryName=" + "tmp").toString());
				throw new AWSException("Not Find DCProfile! appId=" + this.getDw().getAppId() + "&repositoryName=" + "tmp");
			}
			dc.setDCProfile(dcProfile);
			dc.setFileNameShow(iaeModel.getFileName());
			iaeModel.ok(ResponseObject.newOkResponse().msg(dc.getDownloadURL()).toString());

		} catch (Exception e) {
			e.printStackTrace();
			iaeModel.error(ResponseObject.newErrResponse().msg("数据导出错误，详细请查看日志").toString());
		}

	}

	/**
	 * Returns the style stored under the key, or creates a bordered base style and stores it.
	 * Reuse avoids a new workbook-level style per cell, since an .xls file holds a limited number
	 * of styles.
	 */
	private CellStyle getTempStyleCache(Map<String, CellStyle> colstyle, String field, HSSFWorkbook wb) {
		CellStyle style = null;
		if (colstyle.get(field) != null) {
			style = colstyle.get(field);
		} else {
			style = creatCellStyle(wb);
			colstyle.put(field, style);
		}
		return style;
	}

	/**
	 * 创建标题格式
	 */
	private HSSFCellStyle creatTitleStyle(HSSFWorkbook wb) {
		// Starts from the bordered base, clears all four borders, then sets the right border thin
		// again; 16-point bold, centered. A new style is created for each sheet that calls it.
		HSSFCellStyle cellStyle = creatCellStyle(wb);
		cellStyle.setBorderTop(BorderStyle.NONE);
		cellStyle.setBorderLeft(BorderStyle.NONE);
		cellStyle.setBorderRight(BorderStyle.NONE);
		cellStyle.setBorderBottom(BorderStyle.NONE);
		// 设置字体
		HSSFFont hf = wb.createFont();
		// 设置字体大小
		hf.setFontHeightInPoints((short) 16);
		hf.setBold(true);
		cellStyle.setFont(hf);
		// 设置右边框
		cellStyle.setBorderRight(BorderStyle.THIN);
		// 设置对齐方式
		cellStyle.setAlignment(HorizontalAlignment.CENTER);

		return cellStyle;
	}

	/**
	 * 创建表格脚格式
	 */
	private HSSFCellStyle creatFooterStyle(HSSFWorkbook wb) {
		// Base style with every border removed; used for both the header and the footer rows.
		HSSFCellStyle cellStyle = creatCellStyle(wb);
		cellStyle.setBorderTop(BorderStyle.NONE);
		cellStyle.setBorderLeft(BorderStyle.NONE);
		cellStyle.setBorderRight(BorderStyle.NONE);
		cellStyle.setBorderBottom(BorderStyle.NONE);
		return cellStyle;
	}

	/**
	 * 创建表格头格式
	 */
	private HSSFCellStyle creatHeadStyle(HSSFWorkbook wb) {
		// Base bordered style with a solid 25% grey fill and a 12-point bold, centered font;
		// created once and shared by all head cells.
		HSSFCellStyle cellStyle = creatCellStyle(wb);
		// 设置单元格背景颜色
		cellStyle.setFillForegroundColor(HSSFColor.GREY_25_PERCENT.index);
		cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

		// 设置字体
		HSSFFont hf = wb.createFont();
		// 设置字体大小
		hf.setFontHeightInPoints((short) 12);
		hf.setBold(true);
		cellStyle.setFont(hf);

		// 设置对齐方式
		cellStyle.setAlignment(HorizontalAlignment.CENTER);

		return cellStyle;
	}

	/**
	 * Vertically centered with thin black borders on all four sides; every other style here is
	 * built from this one.
	 */
	private HSSFCellStyle creatCellStyle(HSSFWorkbook wb) {
		HSSFCellStyle cellStyle = wb.createCellStyle();
		// 设置对齐方式
		cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
		// 设置边框
		cellStyle.setBorderBottom(BorderStyle.THIN);
		cellStyle.setBottomBorderColor(HSSFColor.BLACK.index);
		cellStyle.setBorderLeft(BorderStyle.THIN);
		cellStyle.setLeftBorderColor(HSSFColor.BLACK.index);
		cellStyle.setBorderRight(BorderStyle.THIN);
		cellStyle.setRightBorderColor(HSSFColor.BLACK.index);
		cellStyle.setBorderTop(BorderStyle.THIN);
		cellStyle.setTopBorderColor(HSSFColor.BLACK.index);
		return cellStyle;
	}

	/**
	 * 设置背景颜色格式
	 */
	private HSSFCellStyle setBgColorStyle(HSSFWorkbook wb, HSSFCellStyle cellStyle, JSONObject json) {
		// A color such as "#336699" loses its "#" and is parsed as hex into RGB values written
		// into palette slot 9. Every style using slot 9 shows the color set last; an empty color
		// removes the fill instead.
		String color16 = json.getString("color").replace("#", "");
		if (!"".equals(color16)) {
			HSSFPalette palette = wb.getCustomPalette();

			Color color = new Color(Integer.parseInt(color16, 16));

			// 用自定义颜色覆盖调色板索引9
			palette.setColorAtIndex((short) 9, (byte) color.getRed(), (byte) color.getGreen(),
					(byte) color.getBlue());

			// 设置单元格背景颜色
			cellStyle.setFillForegroundColor((short) 9);
			cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		} else {
			cellStyle.setFillPattern(FillPatternType.NO_FILL);
		}
		return cellStyle;
	}

	/**
	 * 设置对齐格式
	 */
	private CellStyle setAlign(CellStyle cellStyle, String align) {
		// Only "center" and "right" are matched; any other value, including an empty string,
		// aligns left.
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
		return cellStyle;
	}

}
