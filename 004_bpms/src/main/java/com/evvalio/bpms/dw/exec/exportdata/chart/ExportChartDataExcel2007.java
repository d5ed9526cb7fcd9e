/*
 * Produces the same export as the .xls version, but as .xlsx through POI's streaming
 * SXSSFWorkbook, which keeps only a window of recent rows in memory. For each data-source entry it
 * creates a sheet with a merged title row, optional column widths, a grey header row and bordered
 * body rows, applying mergeRow/mergeColumn spans from object items. Data rows keep the sheet's
 * default height. The workbook is saved through ImpExpHelper into a temporary file, and its
 * download URL goes to the cached IAEModel. Errors while building are caught and reported there as
 * a generic message.
 */
package com.evvalio.bpms.dw.exec.exportdata.chart;

import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.commons.cache.iae.IAECache;
import com.evvalio.bpms.commons.cache.iae.model.IAEModel;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.exec.exportdata.AbstractExportReportChartData;
import com.evvalio.bpms.form.engine.helper.iae.ImpExpHelper;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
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

public class ExportChartDataExcel2007 extends AbstractExportReportChartData {

	public ExportChartDataExcel2007(UserContext me, DWModel dw, String viewId,String cacheId,JSONObject configJson) {
		super(me, dw, viewId, cacheId, configJson);
	}

	/**
	 * 导出数据
	 */
	@Override
	public void exportData(JSONArray dataSource) {
		IAEModel iaeModel = IAECache.getValue(getCacheId());
		// This check sits outside the try, so a null data source is both recorded on the model and
		// thrown to the caller.
		if (dataSource == null) {
			iaeModel.error(ResponseObject.newErrResponse().msg("Report导出excel数据时，数据查询结果为null").toString());
			throw new AWSException("Report导出excel数据时，数据查询结果为null");
		}

		JSONObject configJson = super.getConfigJson();
		boolean useShowRule = configJson.containsKey("useShowRule") ? configJson.getBooleanValue("useShowRule") : false;
		Map<String, Object> map = new HashMap<String, Object>();
		String viewId = super.getViewId();
		iaeModel.setFileName(iaeModel.getFileName());
		try {
			//创建工作薄对像
			SXSSFWorkbook wb = new SXSSFWorkbook(getMaxExportNum());
			int sizek = dataSource.size();
			for(int k = 0 ; k < sizek ; k ++){
				JSONObject dataBody = dataSource.getJSONObject(k);
				JSONArray data = dataBody.getJSONArray("data");
				// An entry without a title uses the cached model's title for the sheet name and
				// the title cell.
				String title = (dataBody.getString("title") == null) ? iaeModel.getTitle() : dataBody.getString("title");
				//创建工作表对像
				Sheet sheet = wb.createSheet(title);
				//创建行
				int rowIndex = 0;//行索引
				// A first data row of 5 cells merges the title over columns 0 to 4. An empty first
				// row falls back to 2, giving columns 0 to 1.
				int columnSize = data.getJSONArray(0).size()>0?data.getJSONArray(0).size():2;//列数
				//创建行对象
				Row row = null;
				//创建单元格对象
				Cell cell = null;
				row = sheet.createRow(rowIndex++);
				row.setHeight((short)500);
				cell = row.createCell(0);
				//需要将标题居中显示
				cell.setCellStyle(creatTitleStyle(wb));
				cell.setCellValue(title);
				if (columnSize > 1) {
					sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, columnSize-1));
				}
				//设置列宽
				JSONArray columnWidths = (dataBody.getJSONArray("width") == null)?null:dataBody.getJSONArray("width");
				//获取列宽数组，然后循环设置列宽
				if(columnWidths != null){
    				int size = columnWidths.size();
    				for(int i = 0 ; i < size ; i ++){
    					// The width is multiplied by 100 into 1/256-character units, so 60 becomes
    					// 6000.
    					sheet.setColumnWidth(i, columnWidths.getIntValue(i) * 100);
    				}
				}
				int mergeRow = 0;//合并行数
				int mergeColumn = 0;//合并列数
				//获取表头样式　XSSFCellStyle
				XSSFCellStyle headStyle = creatHeadStyle(wb);
				//获取单元格样式
				XSSFCellStyle cellStyle = creatCellStyle(wb);
				//循环所有的数据，依次写入EXCEL
				for(int i = 0 ; i < data.size() ; i ++){
					JSONArray arr = data.getJSONArray(i);
					//创建行
					row = sheet.createRow(rowIndex++);
					//循环创建列
					for(int j = 0 ; j < arr.size() ; j ++){
						Object o = arr.get(j);
						JSONObject item = null;
						String value = null;
						if(o instanceof String){
							value = (String)o;
						}else{
							item = (JSONObject)o;
							if (useShowRule && item.containsKey("displayValue")) {
								value = item.getString("displayValue");
							}else{
								value = item.getString("value");
							}
						}
						
						cell = row.createCell(j);
						// The first data row is styled as the header, and all later rows as body
						// cells.
						if(i == 0){
							cell.setCellStyle(headStyle);
						}else{
							cell.setCellStyle(cellStyle);
						}
						cell.setCellValue(value);
						
						// Plain strings never merge. For objects, a missing mergeRow or
						// mergeColumn, or a value of 1, keeps a span of 1.
						if(item != null){
							mergeRow = 1;
							mergeColumn = 1;
							if(item.containsKey("mergeRow") && (item.getInteger("mergeRow") != 1)){
								mergeRow = item.getInteger("mergeRow");
							}
							if(item.containsKey("mergeColumn") && (item.getInteger("mergeColumn") != 1)){
								mergeColumn = item.getInteger("mergeColumn");
							}
							// A mergeColumn of 3 at column 1 merges columns 1 to 3; with a row merge
							// as well, both form one block.
							if(mergeRow != 1 || mergeColumn != 1){
								// The title occupies row 0, so data row i is sheet row i+1. For
								// example, mergeRow 3 at data row 0 spans sheet rows 1 to 3.
								sheet.addMergedRegion(new CellRangeAddress(i + 1, i + mergeRow, j, j + mergeColumn - 1));
							}
						}
					}
				}
			}

			iaeModel.setState("writing");//修改状态为开始准备文件
			
			DCContext dc = ImpExpHelper.createExcel2007TmpFile(wb,this.getDw().getAppId());
	       	dc.setSession(getMe());
			DCPluginProfile dcProfile = SDK.getDCAPI().getDCProfile("_bpm.platform", "tmp");
	       	if(dcProfile==null){
	       		iaeModel.error(ResponseObject.newErrResponse().msg("Not Find DCProfile! appId="+getDw().getAppId()+"&repositoryName="+"tmp").toString());
	   			// This exception is raised inside the try, so the catch below replaces the outcome
	   			// with the generic error and the method returns normally.
	   			throw new AWSException("Not Find DCProfile! appId="+getDw().getAppId()+"&repositoryName="+"tmp");
	       	}
	       	dc.setDCProfile(dcProfile);
	       	//设置下载文件名
	       	dc.setFileNameShow(iaeModel.getFileName());
	       	iaeModel.ok(ResponseObject.newOkResponse().msg(dc.getDownloadURL()).toString());
		} catch (Exception e) {
			e.printStackTrace();
			iaeModel.error(ResponseObject.newErrResponse().msg("数据导出错误，详细请查看日志").toString());
		}
	}

	/**
	 * Starts from the bordered base and adds a solid fill, a bold 20-point font and horizontal
	 * centring.
	 */
	private XSSFCellStyle creatTitleStyle(SXSSFWorkbook wb){
		XSSFCellStyle cellStyle = creatCellStyle(wb);
        // 设置标题样式
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        Font hf = wb.createFont();
        hf.setFontHeightInPoints((short) 20);
        hf.setBold(true);
        cellStyle.setFont(hf);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        return cellStyle;
	}

	/**
	 * Starts from the bordered base and adds a 25% grey solid fill, a bold 12-point font and
	 * centring.
	 */
	private XSSFCellStyle creatHeadStyle(SXSSFWorkbook wb) {
		XSSFCellStyle cellStyle = creatCellStyle(wb);
        // 设置表头　　　
        cellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());// 设置背景色
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        Font hf = wb.createFont();
        hf.setFontHeightInPoints((short) 12);
        hf.setBold(true);
        cellStyle.setFont(hf);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        return cellStyle;
    }
	
	private XSSFCellStyle creatCellStyle(SXSSFWorkbook wb){
		// SXSSF creates XSSF styles underneath, so this cast holds. This is the bordered,
		// vertically centred base that both other builders use.
		XSSFCellStyle cellStyle = (XSSFCellStyle) wb.createCellStyle();
        // 设置这些样式　　　
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBottomBorderColor(IndexedColors.BLACK.getIndex());
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setLeftBorderColor(IndexedColors.BLACK.getIndex());
        cellStyle.setBorderRight(BorderStyle.THIN);
        cellStyle.setRightBorderColor(IndexedColors.BLACK.getIndex());
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setTopBorderColor(IndexedColors.BLACK.getIndex());
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        return cellStyle;
	}

}
