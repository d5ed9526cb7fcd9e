/*
 * Writes the rows of a data-grid query result into a single-sheet HSSF (.xls) workbook, then
 * stores it as a temporary file and publishes its download URL through the IAE model cached under
 * the cache id. exportData drives the work: it builds either a multi-row header from the
 * multi-header JSON or a single header row, then walks the ResultSet. Each record becomes one
 * sheet row, with a serial number in column 0 and one cell per shown column. Before each row it
 * checks the model for a stop order, and it reports progress with setNowNum. The private helpers
 * build bordered data styles, bold grey header styles, fonts and horizontal alignment.
 */
package com.evvalio.bpms.dw.exec.exportdata.dataGrid;

import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.commons.cache.iae.IAECache;
import com.evvalio.bpms.commons.cache.iae.model.IAEModel;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.dw.design.constant.DWConfigConst;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.DataGridModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.datagrid.ColumnModel;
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

import java.awt.Color;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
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
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;

public class ExportDWDataExcel extends AbstractExportGridData {

	/**
	 * Keeps no state of its own; every argument goes to the base class.
	 */
	public ExportDWDataExcel(UserContext me,DWModel dw, String viewId, Connection conn, String countSQL, String sql,
			String cacheId,JSONObject configJson) {
		super(me, dw, viewId, conn, countSQL, sql, cacheId,configJson);
	}

	/**
	 * The ResultSet must be positioned before its first row, because this method calls next
	 * itself. Failures inside the export are reported on the IAE model instead of being thrown.
	 */
	@Override
	public void exportData(ResultSet rs) {
		IAEModel iaeModel = IAECache.getValue(getCacheId());
		// This check sits outside the try block, so this AWSException reaches the caller after the
		// error is recorded on the model.
		if (rs == null) {
			iaeModel.error(ResponseObject.newErrResponse().msg("DW导出excel2007数据时，数据查询结果为null").toString());
			throw new AWSException("DW导出excel数据时，数据查询结果为null");
		}
		// Holds one data style per field, so each column's style and font are created once instead
		// of once per cell.
		Map<String,HSSFCellStyle> colstyle = new HashMap<String, HSSFCellStyle>();
		String viewId = super.getViewId();
		// With the value 1, column 0 holds the serial numbers and every header and data column is
		// shifted right by one.
		int orderNum = 1; // 维持序号列所需空列数

		//设置导出的文件名称
		iaeModel.setFileName(iaeModel.getFileName());
		try {
			int rowIndex = 0;
			HSSFWorkbook wb = new HSSFWorkbook();
			HSSFSheet sheet = wb.createSheet(iaeModel.getTitle());
			boolean rsSizeNotZero = true;
			// This call consumes the first record, so the loop starts on it. If it returns false,
			// the loop writes only the header and stops.
			if(!rs.next()){
				rsSizeNotZero = false;
			}
			DataGridModel dgm = getDw().getViewById(viewId).getDatagrid();
			//空数据为0的时候生成表头

			List<Column> showColumnList = super.getShowColumnList();
			int clomnsize = showColumnList.size();
			int multRowNum = 0;
			/**
			 * 多表头JSON格式
			 * {maxDeep:3,maxLength:5,multiHeaderList:[
			 * {x:0,y:0,c:2,align:"center",title:"基础信息"},
			 * {x:0,y:1,c:1,field:"FILEDNAME",align:"center",title:"文件名称"},
			 * {x:1,y:1,c:1,field:"PROTYPE",align:"center",title:"文件类型"},
			 * {x:0,y:2,c:1,field:"FILECODE",align:"center",title:"编号"},
			 * {x:1,y:2,c:1,field:"PRONAME",align:"center",title:"专业"},
			 * {x:2,y:2,c:1,field:"FILETITLE",align:"center",title:"标题"}
			 * ]}
			 */
			if(getMultiHeaderJson()!=null){
				int maxDeep = getMultiHeaderJson().getIntValue("maxDeep");
				int maxLength = getMultiHeaderJson().getIntValue("maxLength");
				JSONArray ja = getMultiHeaderJson().getJSONArray("multiHeaderList");
				// Moves the data rows below the header. For example, with maxDeep 3, rowIndex
				// becomes 2, the first data row is sheet row 3, and its serial number is 2 - 2 + 1
				// = 1.
				rowIndex += (maxDeep - 1);
				multRowNum = (maxDeep - 1);
				//先生成表头空行
				for(int i=0;i<maxDeep;i++){
					HSSFRow rowt = sheet.createRow(i);
					for(int m=0;m<maxLength;m++){
						HSSFCell cellt = rowt.createCell(orderNum+m);
						HSSFCellStyle style_color_border = this.creatHeadStyle(wb);
						cellt.setCellStyle(style_color_border);
					}
				}
				int size = ja.size();
				for(int i=0;i<size;i++){
					if(orderNum==1){
						//序号默认跨所有列
						if(i==0&&0!=maxDeep - 1){
							// The serial-number header is merged down over all header rows when
							// there is more than one.
							sheet.addMergedRegion(new CellRangeAddress(0, maxDeep - 1, 0, 0 ));
						}
						//生成序号表头单元格
						HSSFCell cellHead = sheet.getRow(0).createCell(0);
						cellHead.setCellStyle(this.creatHeadStyle(wb));
						cellHead.setCellValue(I18nRes.findValue(getDw().getAppId(), getMe().getLanguage(), "序号"));
						// A width such as "40px" becomes 40 * 33 = 1320 width units. An empty
						// value leaves the default width.
						String numStr = dgm.getShownumbercolwidth().replace("px", "");
						if(!"".equals(numStr)){
							//设置序号列宽度
							sheet.setColumnWidth(0, Integer.parseInt(numStr)*33);
						}
					}
					JSONObject jo = ja.getJSONObject(i);
					//表头单元格自定义时的开始列号
					int x = jo.getIntValue("x");
					//表头单元格自定义时的开始行号
					int y = jo.getIntValue("y");
					//表头单元格跨多少列
					int c = jo.getIntValue("c");
					//多表头标题,给自定义表头时用的标题
					String title = jo.getString("title");
					//多表头标题对应的field,如果是合并表头，没有field属性
					String field = jo.getString("field");
					String align = jo.getString("align");
					Column colModel = null;
					if(field!=null){
						colModel = this.findColumnByList(field);
					}
					int startRow = y;
					// A leaf header (one with a field) extends down to the last header row, while
					// a group header stays on its own row. For example, y 1 with a field and
					// maxDeep 3 covers rows 1 to 2.
					int endRow = field!=null?maxDeep - 1:y;
					//表头单元格自定义时的开始列号
					int startCol = x + orderNum;
					//表头单元格自定义时的结束列号
					int endCol = x + orderNum +(c==0?c:c -1);
					// Only areas larger than one cell are merged.
					if(startRow!=endRow||startCol!=endCol){
						//设置跨单元格标题
						sheet.addMergedRegion(new CellRangeAddress(startRow, endRow,startCol,endCol));
					}
					//表头单元格
					HSSFCell cell = sheet.getRow(y).getCell(x + orderNum);
					if(colModel!=null){
						//设置列宽度
						int width = this.getColumnWidthNum(colModel);
						if(width>0){
							// Date columns get at least 172 px before the 33-per-pixel scaling.
							if("DATE".equals(colModel.getDataType())&&width<172){
								//时间类型列的最小宽度
								width = 172;
							}
							//设置表头列宽
							sheet.setColumnWidth(x+orderNum, width*33);
						}
					}
					// Each pre-created header cell has its own style, so changing its alignment
					// affects no other cell.
					this.setAlign(cell.getCellStyle(), colModel!=null?colModel.getAlign():align);
					cell.setCellValue(I18nRes.findValue(getDw().getAppId(), getMe().getLanguage(), colModel!=null?colModel.getLabel():title));
				}
			}

			//设置行高
			short rowHeight = (short) (int)(super.getDw().getViewById(super.getViewId()).getDatagrid().getRowDefHeight()*15.2);
			HSSFDataFormat format = wb.createDataFormat();
			// One shared centered, bordered style is used by all serial-number cells.
			HSSFCellStyle style_only_border = this.creatCellStyle(wb);
			style_only_border.setAlignment(HorizontalAlignment.CENTER);
			while (true) {
				//获取iaemodel 看状态是否被修改为stop
				if("stop".equals(iaeModel.getOrder())){
					IAECache.removeValue(iaeModel.getId());
					return;
				}
				HSSFRow row = null;
				HSSFRow rowHead = null;
				HSSFCell cell = null;
				// The single header row is built only on the first pass, and only when no
				// multi-header was given.
				if(rowIndex == 0&&getMultiHeaderJson()==null){
					//创建表头所在行
					rowHead = sheet.createRow(0);
					if(orderNum == 1){
						//生成序号表头单元格
						HSSFCell cellHead = rowHead.createCell(0);
						cellHead.setCellStyle(this.creatHeadStyle(wb));
						cellHead.setCellValue(I18nRes.findValue(getDw().getAppId(), getMe().getLanguage(), "序号"));
						String numStr = dgm.getShownumbercolwidth().replace("px", "");
						if(!"".equals(numStr)){
							//设置序号列宽度
							sheet.setColumnWidth(0, Integer.parseInt(numStr)*33);
						}
					}
				}
				//创建数据行
				row = sheet.createRow(rowIndex + 1);
				//设置数据行高
				row.setHeight(rowHeight);

				int count = 0;//维持导出列所需空列数
				for (int i = 0; i < clomnsize; i++) {
					Column colModel = showColumnList.get(i);
					if(rowIndex==0&&getMultiHeaderJson()==null){
						//设置表头中的单元格
						cell = rowHead.createCell(count + orderNum);
						// This path scales differently from the multi-header one: a minimum of 175
						// and a factor of 35.7, so 100 px gives 3570 units.
						int width = this.getColumnWidthNum(colModel);
						if(width>0){
							if("DATE".equals(colModel.getDataType())&&width<175){
								//时间类型列宽小于175时按175设置
								width = 175;
							}
							//设置表头列宽
							sheet.setColumnWidth(count + orderNum,(int)(width*35.7));
						}
						HSSFCellStyle style_color_border = this.creatHeadStyle(wb);
						this.setAlign(style_color_border, colModel.getAlign());
						cell.setCellStyle(style_color_border);
						cell.setCellValue(I18nRes.findValue(getDw().getAppId(), getMe().getLanguage(), colModel.getLabel()));
					}
					// With no records, count still advances so that the header cells land in
					// successive columns.
					if(!rsSizeNotZero){
						count++;
					}else{
						if(count==0&&orderNum==1){
							cell = row.createCell(0);
							//生成序号单元格
							cell.setCellStyle(style_only_border);
							// The serial number counts data rows from 1, subtracting the extra
							// header rows.
							cell.setCellValue(rowIndex - multRowNum + orderNum);
						}
						String fieldId = colModel.getField();
						cell = row.createCell(count + orderNum);
						HSSFCellStyle multipleStyle = null;
						if(colstyle.get(colModel.getField())!=null){
							multipleStyle = colstyle.get(colModel.getField());
						}else{
							multipleStyle = this.creatCellStyle(wb);
							// Cells are marked with the "@" (text) format. Number values may be
							// reformatted by getNumValueInResultByField, which receives the same
							// style and format.
							multipleStyle.setDataFormat(format.getFormat("@"));
							this.setAlign(multipleStyle, colModel.getAlign());

							HSSFFont hf = wb.createFont();
							this.setFontStyle(wb, multipleStyle, colModel, hf);
							colstyle.put(colModel.getField(), multipleStyle);
						}
						// Value precedence is an interface-method value first, then a field with a
						// typed show rule (as a string), then NUMBER columns as doubles, then any
						// other column as a string. Every string passes through the i18n lookup.
						String eventValue = this.execInterfaceMethod(rs, colModel, fieldId);
						JSONObject showruleobj = this.getShowRuleByField(fieldId);
						if(eventValue != null){
							cell.setCellStyle(multipleStyle);
							cell.setCellValue(I18nRes.findValue(getDw().getAppId(), getMe().getLanguage(),eventValue));
						}else {
							if(showruleobj!=null&&showruleobj.getString("type")!=null){
								String fieldValue = this.getStringValueInResultByField(rs, colModel, fieldId);
								cell.setCellStyle(multipleStyle);
								cell.setCellValue(I18nRes.findValue(getDw().getAppId(), getMe().getLanguage(),fieldValue));
							}else if("NUMBER".equals(colModel.getDataType())){
								Double value = this.getNumValueInResultByField(rs, colModel, fieldId, format, multipleStyle);
								cell.setCellStyle(multipleStyle);
								cell.setCellValue(value.doubleValue());
							}else{
								String fieldValue = this.getStringValueInResultByField(rs, colModel, fieldId);
								cell.setCellStyle(multipleStyle);
								cell.setCellValue(I18nRes.findValue(getDw().getAppId(), getMe().getLanguage(),fieldValue));
							}
						}
						count++;
					}
				}
				
				// An empty result stops here, after the header has been written.
				if(!rsSizeNotZero){
					break;
				}
				//刷新行索引
				rowIndex++;
				// Reports the number of records written so far.
				iaeModel.setNowNum(rowIndex);
				//下一个记录集
				if (!rs.next()) {
					break;
				}
			}
			//获取导出完成的文件下载地址
			iaeModel.setState("writing");
			DCContext dc = ImpExpHelper.createExcelTmpFile(wb,getDw().getAppId());
			dc.setSession(this.getMe());
			DCPluginProfile dcProfile=SDK.getDCAPI().getDCProfile("_bpm.platform", "tmp");
			if(dcProfile==null){
				//没有获取到临时文件夹插件
				iaeModel.error(ResponseObject.newErrResponse().msg("Not Find DCProfile! appId="+getDw().getAppId()+"&repositoryName="+"tmp").toString());
				throw new AWSException("Not Find DCProfile! appId="+getDw().getAppId()+"&repositoryName="+"tmp");
			}
			dc.setDCProfile(dcProfile);
			dc.setFileNameShow(iaeModel.getFileName());
			//导出完成,并将下载地址赋值返回
			iaeModel.ok(ResponseObject.newOkResponse().msg(dc.getDownloadURL()).toString());
		} catch (SQLException e) {
			e.printStackTrace();
			iaeModel.error(ResponseObject.newErrResponse().msg("数据导出错误，详细请查看日志").toString());
		} catch (Exception e) {
			e.printStackTrace();
			iaeModel.error(ResponseObject.newErrResponse().msg("数据导出错误，详细请查看日志").toString());
		}
	}

	/**
	 * Each call adds a new style to the workbook: bordered, 25% grey fill, bold 12 pt, centered.
	 * setAlign may change the alignment later.
	 */
	private HSSFCellStyle creatHeadStyle(HSSFWorkbook wb){
		HSSFCellStyle cellStyle = this.creatCellStyle(wb);
		//背景色
		cellStyle.setFillForegroundColor(HSSFColor.GREY_25_PERCENT.index);
		//填充样式
		cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		//设置字体
		HSSFFont hf = wb.createFont();
		hf.setFontHeightInPoints((short) 12);
		hf.setBold(true);
		cellStyle.setFont(hf);
		// 设置水平居中
	    cellStyle.setAlignment(HorizontalAlignment.CENTER);
		return cellStyle;
	}
	/**
	 * Creates a new workbook style with thin black borders on all four sides and vertical
	 * centering.
	 */
	private HSSFCellStyle creatCellStyle(HSSFWorkbook wb){
		HSSFCellStyle cellStyle = wb.createCellStyle();
		//设置垂直居中对齐及细边框
	    cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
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
	 * Writes a hex colour such as "#FF0000" (red 255, green 0, blue 0) into palette slot 9. Every
	 * style filled with index 9 therefore shows the last colour set. An empty colour clears the
	 * fill.
	 */
	private void setBgColorStyle(HSSFWorkbook wb,HSSFCellStyle cellStyle,ColumnModel colModelwb){
		String color16 = colModelwb.getBgcolor().replace("#", "");
		if(!"".equals(color16)){
			//将16进制颜色值设定至调色板
			HSSFPalette palette = wb.getCustomPalette();
			Color color = new Color(Integer.parseInt(color16, 16));
			palette.setColorAtIndex((short) 9,(byte)color.getRed(),(byte)color.getGreen(),(byte)color.getBlue());
			//设置背景颜色，这里使用调色板中设置过的颜色
			cellStyle.setFillForegroundColor((short) 9);
			cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		}else{
			cellStyle.setFillPattern(FillPatternType.NO_FILL);
		}
	}

	/**
	 * A size such as "14px" becomes 14 points. An empty size uses the configured export default.
	 */
	private void setFontStyle(HSSFWorkbook wb,HSSFCellStyle cellStyle,Column colModelwb,HSSFFont hf){
		//按列设置的字体大小设置字体，未设置时使用默认大小
		String fontSize = colModelwb.getFontSize().replaceAll("px", "");
		if(!"".equals(fontSize)){
			int fontSizeNum = Integer.parseInt(fontSize);
			hf.setFontHeightInPoints((short) fontSizeNum);
		}else{
			hf.setFontHeightInPoints(DWConfigConst.EXPORT_DEFAULT_FONT_SIZE);
		}
		cellStyle.setFont(hf);
	}

	/**
	 * The align value must not be null, because a switch on a null String throws
	 * NullPointerException. Any value other than "center" or "right" gives left alignment.
	 */
	private void setAlign(HSSFCellStyle cellStyle,String align){
		//按对齐方式设置水平对齐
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
