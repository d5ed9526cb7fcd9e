/*
 * Writes report data to an Excel 2007 (.xlsx) workbook, with one sheet per data source entry, and
 * publishes it as a downloadable temporary file. exportData builds each sheet in fixed stages: a
 * title, an optional header, pre-created bordered body rows, an optional footer, then the values
 * and merges. It then saves the workbook to a temporary file and reports the download URL or an
 * error through the cached progress model. Every style helper starts from the bordered body style,
 * and a per-call map lets the cells of one field share a single style.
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;

/**
 * 导出Excel2007的处理类
 */
public class ExportReportDataExcel2007 extends AbstractExportReportData {

	/**
	 * @param me
	 * @param dw
	 * @param viewId
	 * @param cacheId
	 * @param configJson
	 */
	public ExportReportDataExcel2007(UserContext me, DWModel dw, String viewId, String cacheId, JSONObject configJson) {
		super(me, dw, viewId, cacheId, configJson);
	}

	/**
	 * Each data source entry carries a title, optional header and footer strings, and a data array
	 * of rows, where each row holds plain strings or JSON items. Results are reported only through
	 * the cached model. After the null check, any failure is caught and turned into a generic
	 * error message.
	 */
	@Override
	public void exportData( JSONArray dataSource) {
		// The model is found by the cache id given to the constructor, and every later step relies
		// on it being present.
		IAEModel iaeModel = IAECache.getValue(getCacheId());

		if (dataSource == null) {
			iaeModel.error(ResponseObject.newErrResponse().msg("Report导出excel数据时，数据查询结果为null").toString());
			throw new AWSException("Report导出excel数据时，数据查询结果为null");
		}

		iaeModel.setFileName(iaeModel.getFileName());

		JSONObject configJson = super.getConfigJson();

		/**
		 * 临时的Style缓存，在重复的导出过程中不用反复创建。
		 */
		Map<String, CellStyle> colstyle = new HashMap<>();

		// 是否使用显示值（displayValue）
		boolean useShowRule = configJson.containsKey("useShowRule") ? configJson.getBooleanValue("useShowRule") : false;

		// 被显示的列对象
		List<Column> showColumnList = super.getShowColumnList();

		// 被显示的列的索引对象
		JSONObject exportJson = new JSONObject();
		// The keys act as a set of exportable field names; item values whose fieldName is absent
		// here are skipped later.
		for (Column c : showColumnList) {
			exportJson.put(c.getFieldName(), "1");
		}

		try {

			// The streaming workbook keeps only this many rows in memory, and body rows are
			// fetched again later with getRow, so each sheet's rows must stay within that window
			// to be found.
			SXSSFWorkbook wb = new SXSSFWorkbook(getMaxExportNum());
			XSSFCellStyle headStyle = creatHeadStyle(wb);// 创建表头的样式，在下面loop中循环使用不会导致重复创建
			XSSFCellStyle cellStyle = creatCellStyle(wb);// 创建表体的样式，在下面loop中循环使用不会导致重复创建

			int sizek = dataSource.size();
			for (int k = 0; k < sizek; k++) {

				JSONObject dataBody = dataSource.getJSONObject(k);
				
				JSONArray data = dataBody.getJSONArray("data");
				String title = dataBody.getString("title");
				Sheet sheet = wb.createSheet(title);
				
				int rowIndex = 0 ;
				int columnSize = showColumnList.size();//列数
				
				// 创建excel标题
				Row row = null;
				Cell cell = null;
				row = sheet.createRow(rowIndex++);
				row.setHeight((short) 500);

				cell = row.createCell(0);
				// The title spans columns 0 through columnSize, one more than the shown column
				// count, which matches the cells per body row when field names are distinct.
				sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, columnSize));
				cell.setCellStyle(creatTitleStyle(wb));
				cell.setCellValue(title);
				
				// 创建header和footer
				String header = dataBody.getString("header");
				String footer = dataBody.getString("footer");
				boolean hasHeader = false;//是否存在头部
				if (!UtilString.isEmpty(header)) {
					hasHeader = true;
					row = sheet.createRow(rowIndex++);
					cell = row.createCell(0);
					// The header always sits at row 1, directly below the title.
					sheet.addMergedRegion(new CellRangeAddress(1, 1, 0, columnSize));
					cell.setCellStyle(creatFooterStyle(wb));
					cell.setCellValue(header);
				}
				
				// 预先创建单元格样式
				int ySize = data.size();
				// Each body row gets this many bordered cells up front, and the filling loop only
				// looks them up, so a data row must not yield more written values than this.
				int xSize = exportJson.size() + 1;
				for (int i = 1; i <= ySize; i++) {
					row = sheet.createRow(rowIndex++);
					for (int j = 0; j < xSize; j++) {
						cell = row.createCell(j);
						cell.setCellStyle(cellStyle);
					}
				}

				// 创建页脚
				if (!UtilString.isEmpty(footer)) {
					row = sheet.createRow(rowIndex++);
					cell = row.createCell(0);
					// The footer index equals the number of rows written so far: with a header and
					// 5 data rows, the title is row 0, the header row 1, data rows 2 to 6 and the
					// footer row 7.
					sheet.addMergedRegion(new CellRangeAddress((ySize + (hasHeader ? 2 : 1)), 
							(ySize + (hasHeader ? 2 : 1)),0, columnSize));
					cell.setCellStyle(creatFooterStyle(wb));
					cell.setCellValue(footer);
				}
				
				// Row 0 is always styled as table head; a mergeRow on the first item of row 0
				// raises this count so the merged head rows get the head style too.
				int headRows = 1;//表头的行数
				int mergeRow = 0;//当前的合并行数
				int mergeColumn = 0;//当前的合并列数
				DataFormat format = wb.createDataFormat(); // 创建一个数据模式对象
				
				for (int i = 0; i < data.size(); i ++) {
					// This skips the title row and, when present, the header row, matching the
					// rows pre-created above.
					int rowNum = i + (hasHeader?2:1);//行索引
					row = sheet.getRow(rowNum);
					JSONArray arr = data.getJSONArray(i);
					int colIndex = 0;
					for (int j = 0; j < arr.size(); j++) {
						Object o = arr.get(j);
						JSONObject item = null;
						String value = null;
						if (o instanceof String) {
							value = (String) o;
						} else {
							item = (JSONObject) o;
							// Items without an index key whose field is not chosen for display are
							// skipped without advancing colIndex, so the next value moves left
							// into the free cell.
							if (!item.containsKey("index") && item.containsKey("fieldName")) {
								if (!exportJson.containsKey(item.getString("fieldName")) ) {
									continue;
								}
							}
							if (useShowRule && item.containsKey("displayValue")) {
								value = item.getString("displayValue");
							} else {
								value = item.getString("value");
							}
						}
						
						cell = row.getCell(colIndex ++);
						cell.setCellValue(value);
						
						if (i == 0 || i < headRows) {//表头
							cell.setCellStyle(headStyle);	
							// 设置列宽
							if(item != null && item.containsKey("width")){//只设置了width的才设置列宽，否则就保留模版列宽
								String width=item.getString("width");
								// A width such as "120px" becomes 120, giving 120 * 33 = 3960
								// units, since POI counts column width in 1/256 of a character.
								width=width.replace("px","").replace("%","");
								if (!("".equals(width))){
									sheet.setColumnWidth(colIndex - 1, Integer.parseInt(width) * 33);
								}
							}
						}else{//表体
							if(item != null && item.containsKey("align")) {//按列指定对齐方式				
								CellStyle style = null;
								if(item.containsKey("fieldName")){
									// Every cell of this field shares this one cached style, so
									// the alignment and number format set below apply to the whole
									// column, and the last values set win.
									style = getTempStyleCache(colstyle,item.getString("fieldName"), wb);
								}else{
									style = this.creatCellStyle(wb);
								}
								style = setAlign(style, item.getString("align"));
								if ("CURRENCY".equals(item.getString("type"))){
									String length = item.getString("length");
									String dataFmt = "#,##0";
									// A length like "16,2" yields "#,##0.00"; without a comma the
									// format stays "#,##0" with no decimals.
									if(length.contains(",")){
										dataFmt = dataFmt + ".";
										int decimalLength = Integer.parseInt(length.substring(length.indexOf(",") + 1, length.length()));
										for (int m = 0; m < decimalLength; m++){
											dataFmt = dataFmt + "0";
										}
									}
									style.setDataFormat(format.getFormat(dataFmt)); // 设置数字格式
									try {
										// Thousands separators and the yuan sign are removed so
										// the text can be stored as a number; if parsing fails,
										// the text value written above remains.
										value = value.replaceAll(",", "").replace("￥", "");
										cell.setCellValue(Double.parseDouble(value));
									} catch (Exception e) {
									}
								} else if ("NUMBER".equals(item.getString("type"))) {// 对于number类型作特殊处理（原数据中带,）
									value = value.replace(",", "");
										if (UtilString.isNotEmpty(value)) {
											// A non-numeric value keeps the text value set above.
											try {
												cell.setCellValue(Double.parseDouble(value));
											} catch (NumberFormatException e) {
											}
										}
								}
								cell.setCellStyle(style);
							}else if(item != null && item.containsKey("index") && item.getBoolean("index")){//针对显示序列号的手工设计样式
								// All index cells share one centered style, stored under a fixed
								// key that is not a field name.
								CellStyle style = getTempStyleCache(colstyle,"DW-report-index-col-center-style-wdm", wb);
								style = setAlign(style, "center");
								cell.setCellStyle(style);
							}	
						}
						
						if(item != null){//判断是否合并行列	
							// 合并行
							if (item.containsKey("mergeRow") && item.getInteger("mergeRow")!=1) {
								mergeRow = item.getInteger("mergeRow");
								// mergeRow 3 at row 2 merges rows 2 to 4 in the cell's column.
								sheet.addMergedRegion(new CellRangeAddress(rowNum, (rowNum+mergeRow-1), colIndex - 1, colIndex - 1));
								// Only the first item of the first data row sets headRows; for
								// example, mergeRow 2 there makes rows 0 and 1 use the head style.
								if (i==0 && j==0) {//表头
									headRows = mergeRow ;
								}
							}
							// 合并列
							if (item.containsKey("colspan") && item.getInteger("colspan")!=1) {
								mergeColumn = item.getInteger("colspan");
								// colspan 3 on the value in column 1 merges columns 1 to 3 of this
								// row, but colIndex still moves by one, so the row data must
								// supply an item for each covered cell.
								sheet.addMergedRegion(new CellRangeAddress(rowNum, rowNum, colIndex - 1, (colIndex - 1 + mergeColumn - 1)));
							}
							
						}
						
					}
				}
				
			}
			
			// The model is marked as writing before the workbook is saved to the temporary file.
			iaeModel.setState("writing");

			// 生成临时文件
			DCContext dc = ImpExpHelper.createExcel2007TmpFile(wb, getDw().getAppId());

			dc.setSession(getMe());

			// The file is served from the platform's tmp repository, whose profile must exist
			// before a download URL can be built.
			DCPluginProfile dcProfile = SDK.getDCAPI().getDCProfile("_bpm.platform", "tmp");
			if (dcProfile == null) {
				iaeModel.error(ResponseObject.newErrResponse()
						.msg("Not Find DCProfile! appId=" + getDw().getAppId() + "&repositoryName=" + "tmp").toString());
				throw new AWSException("Not Find DCProfile! appId=" + getDw().getAppId() + "&repositoryName=" + "tmp");
			}

			dc.setDCProfile(dcProfile);

			// The name users see on download comes from the progress model, not from the temporary
			// file.
			dc.setFileNameShow(iaeModel.getFileName());

			// On success, the model's message carries the download URL.
			iaeModel.ok(ResponseObject.newOkResponse().msg(dc.getDownloadURL()).toString());
		} catch (Exception e) {
			// Any failure while building or saving ends here: the stack trace goes to standard
			// error and the model gets only a generic message.
			e.printStackTrace();
			iaeModel.error(ResponseObject.newErrResponse().msg("数据导出错误，详细请查看日志").toString());
		}

	}

	
	/**
	 * 从缓存中得到临时样式
	 * @param colstyle
	 * @param field
	 * @param wb
	 * @return
	 */
	private CellStyle getTempStyleCache(Map<String, CellStyle> colstyle,String field, SXSSFWorkbook wb){
		// This creates a style for a key on first request and returns the same instance
		// afterwards, so any change a caller makes affects every cell already using that key; the
		// map lives only for one exportData call.
		CellStyle style = null;
		if(colstyle.get(field) != null){
			style = colstyle.get(field);
		}else{
			style = this.creatCellStyle(wb);
			colstyle.put(field, style);
		}
		return style;
	}
	
	/**
	 * 标题的样式
	 * 
	 * @return
	 */
	private XSSFCellStyle creatTitleStyle(SXSSFWorkbook wb) {
		// This starts from the body style and removes its borders; a new style and font are made
		// on each call, once per sheet.
		XSSFCellStyle cellStyle = creatCellStyle(wb);

		cellStyle.setBorderTop(BorderStyle.NONE);
		cellStyle.setBorderLeft(BorderStyle.NONE);
		cellStyle.setBorderRight(BorderStyle.NONE);
		cellStyle.setBorderBottom(BorderStyle.NONE);

		Font hf = wb.createFont();
		hf.setFontHeightInPoints((short) 16);
		hf.setBold(true);
		cellStyle.setFont(hf);
		cellStyle.setAlignment(HorizontalAlignment.CENTER);
		return cellStyle;
	}

	/**
	 * 页脚的单元格样式
	 * 
	 * @return
	 */
	private XSSFCellStyle creatFooterStyle(SXSSFWorkbook wb) {
		// This borderless body style is used for both header and footer rows, with a fresh
		// instance per call.
		XSSFCellStyle cellStyle = creatCellStyle(wb);

		cellStyle.setBorderTop(BorderStyle.NONE);
		cellStyle.setBorderLeft(BorderStyle.NONE);
		cellStyle.setBorderRight(BorderStyle.NONE);
		cellStyle.setBorderBottom(BorderStyle.NONE);
		return cellStyle;
	}

	/**
	 * 表头单元格的Style
	 * 
	 * @return
	 */
	private XSSFCellStyle creatHeadStyle(SXSSFWorkbook wb) {
		// This style is created once per export and shared by all head cells on every sheet.
		XSSFCellStyle cellStyle = creatCellStyle(wb);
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
	 * 普通字段的Style
	 */
	private XSSFCellStyle creatCellStyle(SXSSFWorkbook wb) {
		// This is the base for every other style here: thin black borders on all sides and
		// vertical centering.
		XSSFCellStyle cellStyle = (XSSFCellStyle) wb.createCellStyle();
		// 单元格边框
		cellStyle.setBorderBottom(BorderStyle.THIN);
		cellStyle.setBottomBorderColor(IndexedColors.BLACK.getIndex());
		cellStyle.setBorderLeft(BorderStyle.THIN);
		cellStyle.setLeftBorderColor(IndexedColors.BLACK.getIndex());
		cellStyle.setBorderRight(BorderStyle.THIN);
		cellStyle.setRightBorderColor(IndexedColors.BLACK.getIndex());
		cellStyle.setBorderTop(BorderStyle.THIN);
		cellStyle.setTopBorderColor(IndexedColors.BLACK.getIndex());
		// 单元格内容的垂直对齐方式
		cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
		return cellStyle;
	}
	
	/**
	 * 设置对齐方式
	 * 
	 * @param cellStyle
	 * @param align
	 * @return
	 */
	private CellStyle setAlign(CellStyle cellStyle, String align) {
		// Any value other than center or right, including left or unknown text, gives left
		// alignment; the given style is changed in place and returned.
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
		return cellStyle;
	}

}
