/*
 * Streams a data-grid query result into an Excel 2007 workbook, saves it as a temporary file and
 * reports either a download URL or an error through the cached import/export model. exportData
 * first draws the header, either as one row built from the shown column list or as a merged
 * multi-row header built from the multi-header JSON. It then writes one sheet row per result
 * record directly below the header, with a sequence-number column in front. Body cell styles are
 * cached per field so that each field shares one style. Progress is published after every row, and
 * a "stop" order on the model ends the export early.
 */
package com.evvalio.bpms.dw.exec.exportdata.dataGrid;

import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.commons.cache.iae.IAECache;
import com.evvalio.bpms.commons.cache.iae.model.IAEModel;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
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
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.ResultSet;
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

@SuppressWarnings("deprecation")
public class ExportDWDataExcel2007 extends AbstractExportGridData {

	public ExportDWDataExcel2007(UserContext me,DWModel dw, String viewId,Connection conn,String countSQL,String sql,String cacheId,JSONObject configJson) {
		super(me,dw, viewId,conn, countSQL, sql, cacheId,configJson);
	}

	@Override
	public void exportData(ResultSet rs) {
		
		// The cached model supplies the sheet title and file name, carries the stop order, and
		// receives progress and the final result.
		IAEModel iaeModel = IAECache.getValue(this.getCacheId());
		// This check runs before the try block, so the exception reaches the caller after the
		// error has been recorded on the model.
		if(rs == null){
			iaeModel.error(ResponseObject.newErrResponse().msg("DW导出excel2007数据时，数据查询结果为null").toString());
			throw new AWSException("DW导出excel2007数据时，数据查询结果为null");
		}
	
		Map<String, CellStyle> colstyle = new HashMap<>();
		String viewId = super.getViewId();
		// Fixed at 1, so column 0 always holds the sequence number and each data column i is
		// written to column i + 1.
		int orderNum = 1;
		DataGridModel dgm = this.getDw().getViewById(viewId).getDatagrid();
		String showFileName = iaeModel.getFileName();
		iaeModel.setFileName(showFileName);
		
		//writeExcel
		try {
			int rowIndex = 0;
			// The streaming workbook keeps only this many rows in memory at a time.
			SXSSFWorkbook wb = new SXSSFWorkbook(getMaxExportNum());
			Sheet sheet = wb.createSheet(iaeModel.getTitle());
			boolean rsSizeNotZero = true;
			// This call consumes the first record, which is why the body loop below is a do-while:
			// the first record is written before next() is called again.
			if(!rs.next()){
				rsSizeNotZero=false;
			}
						
			CellStyle style_only_border = creatCellStyle(wb);
			List<Column> showColumnList = super.getShowColumnList();
			int clomnsize = showColumnList.size();
			
			//写表头
			int multRowNum = 0;
			if(this.getMultiHeaderJson()==null){
				Row rowHead = sheet.createRow(0);
				for (int i = 0; i < clomnsize; i++) {
					Column colModel = showColumnList.get(i);
					if(orderNum == 1){
						Cell cellHead = rowHead.createCell(0);
						cellHead.setCellStyle(creatHeadStyle(wb));
						cellHead.setCellValue(I18nRes.findValue(getDw().getAppId(), getMe().getLanguage(), "序号"));
						// The width is given in px, and "px" is stripped before multiplying by 33;
						// for example, "50px" gives a column width of 1650.
						String numStr = dgm.getShownumbercolwidth().replace("px", "");
						if(!"".equals(numStr)){
							sheet.setColumnWidth(0, Integer.parseInt(numStr)*33);
						}
					}
					Cell cell = rowHead.createCell(i + orderNum);
					
					int width = getColumnWidthNum(colModel);
					if(width>0){
						// Date columns are widened to at least 172; for example, a width of 120
						// becomes 172, which gives 172*33 = 5676.
						if("DATE".equals(colModel.getDataType())&&width<172) width=172;
						sheet.setColumnWidth(i + orderNum, width*33);
					}

					// Each header cell gets its own style, so setting one column's alignment does
					// not change the others.
					CellStyle style_color_border = creatHeadStyle(wb);
					setAlign(style_color_border, colModel.getAlign());
					cell.setCellStyle(style_color_border);
					cell.setCellValue(I18nRes.findValue(getDw().getAppId(), getMe().getLanguage(), colModel.getLabel()));
				}
			}else{
				// maxDeep is the number of header rows and maxLength is the number of header
				// columns; each list entry gives a position (x, y), a span c, and a title, field
				// and align.
				int maxDeep = this.getMultiHeaderJson().getIntValue("maxDeep");
				int maxLength = this.getMultiHeaderJson().getIntValue("maxLength");
				JSONArray ja = this.getMultiHeaderJson().getJSONArray("multiHeaderList");

				// With maxDeep = 3, rowIndex and multRowNum both become 2, so the first data row
				// lands on sheet row 3 and its sequence number is 2 - 2 + 1 = 1.
				rowIndex += maxDeep - 1;
				multRowNum = maxDeep - 1;
				//多表头样式处理
				for (int i = 0; i < maxDeep; i++) {
					// Every header cell is pre-created and styled so that merged areas keep their
					// borders and getCell below finds a cell for each entry.
					Row rowt = sheet.createRow(i);
					for (int m = 0; m < maxLength; m++) {
						Cell cellt = rowt.createCell(orderNum + m);
						CellStyle style_color_border = creatHeadStyle(wb);
						cellt.setCellStyle(style_color_border);
					}
				}
				
				//多表头内容
				int size = ja.size();
				for(int i=0;i<size;i++){
					if(orderNum==1){
						// The sequence column is merged down through all header rows only once,
						// and only when there is more than one header row.
						if(i==0&&0!=maxDeep-1){
							sheet.addMergedRegion(new CellRangeAddress(0, maxDeep-1, 0, 0));
						}
						Cell cellHead = sheet.getRow(0).createCell(0);
						cellHead.setCellStyle(creatHeadStyle(wb));
						cellHead.setCellValue(I18nRes.findValue(getDw().getAppId(), getMe().getLanguage(), "序号"));
						String numStr = dgm.getShownumbercolwidth().replace("px", "");
						if(!"".equals(numStr)){
							sheet.setColumnWidth(0, Integer.parseInt(numStr)*33);
						}
					}
					JSONObject jo = ja.getJSONObject(i);
					int x = jo.getIntValue("x"),
						y = jo.getIntValue("y"),
						c = jo.getIntValue("c");
					String title = jo.getString("title"),
						 field = jo.getString("field"),
						 align = jo.getString("align");
					
					Column colModel = null;
					if(field!=null)
						colModel = findColumnByList(field);
					// An entry with a field is a leaf column and extends down to the last header
					// row, while a group title stays on its own row y. A span c of 0 is treated
					// like 1; for example, x = 2 and c = 3 cover columns 3 to 5.
					int startRow = y, endRow = field!=null?maxDeep-1:y;
					int startCol = x + orderNum, endCol = (x + orderNum) + ((c==0)?c:c-1);
					if(!(startRow==endRow&&startCol==endCol))
						sheet.addMergedRegion(new CellRangeAddress(startRow, endRow, startCol, endCol));	
					// This relies on the pre-created cells, so y must be below maxDeep and x below
					// maxLength.
					Cell cell = sheet.getRow(y).getCell(x + orderNum);
					if(colModel!=null){
						int width = getColumnWidthNum(colModel);
						if(width>0){
							if("DATE".equals(colModel.getDataType())&&width<172) width=172;
							sheet.setColumnWidth(x + orderNum, width*33);
						}
					}
					// Leaf entries take their alignment and label from the matching column, and
					// group entries take them from the JSON.
					setAlign(cell.getCellStyle(), (colModel!=null?colModel.getAlign():align));
					cell.setCellValue(I18nRes.findValue(getDw().getAppId(), getMe().getLanguage(),(colModel!=null?colModel.getLabel():title)));
				}
			}
			// 行的高度
			short rowHeight = (short) (int) (super.getDw().getViewById(super.getViewId()).getDatagrid().getRowDefHeight() * 15.2);
			DataFormat format = wb.createDataFormat();
			// If the result is empty, no rows are written and the file holds only the header.
			if(rsSizeNotZero)
			do {
				 // 停止标识
				if ("stop".equals(iaeModel.getOrder())) { 
					IAECache.removeValue(iaeModel.getId());
					return;
				}
				Cell cell = null;
				Row row = null;
				
					row = sheet.createRow(rowIndex + 1);

				row.setHeight(rowHeight);
				
				for (int i = 0; i < clomnsize; i++) {
					Column colModel = showColumnList.get(i);
					if(i == 0 && orderNum==1){
						cell = row.createCell(0);
						style_only_border.setAlignment(HorizontalAlignment.CENTER);
						cell.setCellStyle(style_only_border);
						// With a single header row, the first record has rowIndex 0, which gives
						// sequence number 1.
						cell.setCellValue(rowIndex - multRowNum + orderNum);
					}
					String fieldId = colModel.getField();
					cell = row.createCell(i + orderNum);
					CellStyle multipleStyle = null;
					// Styles are created once per field name and formatted as text ("@"), so
					// fields with the same name share one style.
					if(colstyle.get(colModel.getField()) != null){
						multipleStyle =  colstyle.get(colModel.getField());
					}
					else{
						multipleStyle = creatCellStyle(wb);
						multipleStyle.setDataFormat(format.getFormat("@"));
						setAlign(multipleStyle, colModel.getAlign());
						colstyle.put(colModel.getField(), multipleStyle);
					}
					// Value precedence is: the interface-method result, then a show rule with a
					// type, then a numeric value for NUMBER columns, and otherwise the plain
					// string value.
					String eventValue = execInterfaceMethod(rs, colModel, fieldId);
					
					JSONObject showruleobj = getShowRuleByField(fieldId);
					if(eventValue != null){
						cell.setCellStyle(multipleStyle);
						cell.setCellValue(I18nRes.findValue(getDw().getAppId(), getMe().getLanguage(), eventValue));
					}else if(showruleobj != null && showruleobj.getString("type")!=null){
						// 执行规则
						String fieldValue = getStringValueInResultByField(rs, colModel, fieldId);
						cell.setCellStyle(multipleStyle);
						cell.setCellValue(I18nRes.findValue(getDw().getAppId(), getMe().getLanguage(), fieldValue));
					}else if("NUMBER".equals(colModel.getDataType())){
						// 数字处理
						Double value = getNumValueInResultByField(rs, colModel, fieldId, format, multipleStyle);
						cell.setCellStyle(multipleStyle);
						cell.setCellValue(value);
					}else{						
						String fieldValue = getStringValueInResultByField(rs, colModel, fieldId);
						cell.setCellStyle(multipleStyle);
						cell.setCellValue(I18nRes.findValue(getDw().getAppId(), getMe().getLanguage(), fieldValue));
					}
				}
				rowIndex++;
				// Progress counts only data rows, because the extra header rows are subtracted.
				iaeModel.setNowNum(rowIndex - multRowNum);
			} while (rs.next());
			
			iaeModel.setState("writing");
			DCContext dc = ImpExpHelper.createExcel2007TmpFile(wb, getDw().getAppId());
			dc.setSession(getMe());
			// The temporary file is registered under the "_bpm.platform" repository "tmp".
			DCPluginProfile dcProfile = SDK.getDCAPI().getDCProfile("_bpm.platform", "tmp");
			if (dcProfile == null) {
				iaeModel.error(ResponseObject.newErrResponse().msg("Not Find DCProfile! appId=" + getDw().getAppId() + "&repositoryName=" + "tmp").toString());
				// This throw falls into the catch below, which then reports a second, generic
				// error.
				throw new AWSException("Not Find DCProfile! appId=" + getDw().getAppId() + "&repositoryName=" + "tmp");
			}
			dc.setDCProfile(dcProfile);
			dc.setFileNameShow(showFileName);
			// On success, the response message carries the download URL of the temporary file.
			iaeModel.ok(ResponseObject.newOkResponse().msg(dc.getDownloadURL()).toString());
		} catch (Exception e) {
			// Any failure is printed and reported with a generic message, and the method does not
			// rethrow it.
			e.printStackTrace();
			iaeModel.error(ResponseObject.newErrResponse().msg("数据导出错误，详细请查看日志").toString());
		}
	}
	
	
	/**
	 * Builds on the bordered base style by adding a solid grey fill, a bold 12-point font and
	 * centred text; a new style and font are created on each call.
	 */
	private XSSFCellStyle creatHeadStyle(SXSSFWorkbook wb){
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
	 * Creates a new style with thin black borders on all four sides and vertically centred
	 * content.
	 */
	private XSSFCellStyle creatCellStyle(SXSSFWorkbook wb){
		XSSFCellStyle cellStyle = (XSSFCellStyle) wb.createCellStyle();
		cellStyle.setBorderBottom(BorderStyle.THIN); //下边框
		cellStyle.setBottomBorderColor(IndexedColors.BLACK.getIndex());//边框的颜色
		cellStyle.setBorderLeft(BorderStyle.THIN);//左边框
		cellStyle.setLeftBorderColor(IndexedColors.BLACK.getIndex());
		cellStyle.setBorderRight(BorderStyle.THIN);//右边框
		cellStyle.setRightBorderColor(IndexedColors.BLACK.getIndex());
		cellStyle.setBorderTop(BorderStyle.THIN);//上边框
		cellStyle.setTopBorderColor(IndexedColors.BLACK.getIndex());
		cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
		return cellStyle;
	}
	
	/**
	 * "center" and "right" are mapped directly and any other value becomes left alignment; align
	 * must not be null, because a switch on a null String throws NullPointerException.
	 */
	private void setAlign(CellStyle cellStyle ,String align){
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
