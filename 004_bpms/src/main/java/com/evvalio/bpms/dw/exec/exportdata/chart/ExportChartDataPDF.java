/*
 * Renders chart or report data that arrives as JSON into a PDF temp file and publishes it as a
 * download through the import/export progress record cached under the cache id. exportData picks
 * the page size, orientation and margins from the config JSON, then writes one iText table per
 * entry of the data source, each with a centred title row, a grey header row and any row and
 * column merges. getColumnWidthNum turns a cell's "width" into a column width, and setAlign sets
 * each cell's alignment from its flags. The outcome, a download URL or an error message, is
 * written back to that same cached record.
 */
package com.evvalio.bpms.dw.exec.exportdata.chart;

import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.commons.cache.iae.IAECache;
import com.evvalio.bpms.commons.cache.iae.model.IAEModel;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.exportdata.AbstractExportReportChartData;
import com.evvalio.bpms.form.engine.helper.iae.ImpExpHelper;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Arrays;

public class ExportChartDataPDF extends AbstractExportReportChartData {

	public ExportChartDataPDF(UserContext me, DWModel dw, String viewId, String cacheId, JSONObject configJson) {
		super(me, dw, viewId, cacheId, configJson);
	}

	/**
	 * Each data source entry holds "data", an array of rows where each row is an array of plain
	 * strings or cell objects, plus an optional "title" and an optional "width" array; row 0 is
	 * treated as the header row.
	 */
	public void exportData(JSONArray dataSource) {
		IAEModel iaeModel = IAECache.getValue(this.getCacheId());
		
		// An empty source is recorded as an error on the cached record and also thrown, so both
		// the polling client and the caller see the failure.
		if (dataSource.size() == 0) {
			iaeModel.error(ResponseObject.newErrResponse().msg("Report导出pdf数据时，数据查询结果为null").toString());
			throw new AWSException("Report导出pdf数据时，数据查询结果为null");
		}
		/*数据处理设置*/
		JSONObject configJson = super.getConfigJson();
		// When true, a cell's "displayValue" is printed instead of its raw "value" wherever a
		// display value is present.
		boolean useShowRule = configJson.containsKey("useShowRule")?configJson.getBooleanValue("useShowRule"):false; 
		
		/*notice:获取相关配置并设置对应配置值*/
		String paperSize =DataWindowUtil.jsonNullDef(configJson,"paperSize");
		Rectangle rectangleObj = null;
		// A0 to A3 get -70 and every other size gets -50; this value is used as both the left and
		// right margin below.
		int leftRightPadding = -50;
		switch (paperSize) {
		case "A0":
			leftRightPadding=-70;
			rectangleObj=PageSize.A0;
			break;
		case "A1":
			leftRightPadding=-70;
			rectangleObj=PageSize.A1;
			break;
		case "A2":
			leftRightPadding=-70;
			rectangleObj=PageSize.A2;
			break;
		case "A3":
			leftRightPadding=-70;
			rectangleObj=PageSize.A3;
			break;
		case "A5":
			rectangleObj=PageSize.A5;
			break;
		default:
			rectangleObj=PageSize.A4;
			break;
		}
		;
		
		String paperLayout =DataWindowUtil.jsonNullDef(configJson,"paperLayout");
		
		// An empty layout defaults to "1", which is the value that turns the page to landscape
		// further down.
		if("".equals(paperLayout))
		{
			paperLayout="1";
		}

		String viewId = super.getViewId();
		
		DCContext dcc = null ;
		try {
			// The temp file is created from the template under the app id, and its file path is
			// where the PDF is written.
			dcc = ImpExpHelper.createPdfTmpFile(new FileInputStream("../bin/conf/tpl/iae_pdf.tpl"), this.getDw().getAppId());
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		String fileFullPath = dcc.getFilePath();

		if("1".equals(paperLayout))
		{
			// rotate() swaps width and height, so for example an A4 portrait page becomes A4
			// landscape.
			rectangleObj=rectangleObj.rotate();
		}
		Document document = new Document(rectangleObj, leftRightPadding, leftRightPadding, 0, 0);
		
		this.getDw().getViewById(viewId).getDatagrid();
		String showFileName = iaeModel.getFileName();
		iaeModel.setFileName(showFileName);
		try {

			PdfWriter.getInstance(document, new FileOutputStream(fileFullPath));// 添加一个rapdf输出目标得

			document.open();
			// The built-in STSong-Light CJK font with the UniGB-UCS2-H encoding lets Chinese
			// titles and values render without embedding a font file.
			BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
			Font FontChinese = new Font(bfChinese, 8, Font.NORMAL);
			Font FontChineseTitle = new Font(bfChinese, 10, Font.BOLD);
			Font FontChineseHeader = new Font(bfChinese, 15, Font.BOLD);
			
			int sizek=dataSource.size();
			for(int k=0;k<sizek;k++)
			{
				JSONObject dataBody = dataSource.getJSONObject(k);
				JSONArray data = dataBody.getJSONArray("data");
				// The first row fixes the column count for the whole table, so "data" must contain
				// at least one row; otherwise the exception lands in the catch at the end.
				int clomnsize=data.getJSONArray(0).size();
				// An entry without its own "title" falls back to the title on the cached record.
				String title=dataBody.getString("title")==null?iaeModel.getTitle():dataBody.getString("title");
				PdfPTable table =  new PdfPTable(data.getJSONArray(0).size());
				//添加标题
				Paragraph par = new Paragraph(title, FontChineseHeader);
				par.setAlignment(Element.ALIGN_CENTER);   //标题居中
				// This borderless title cell spans every column, so it fills the table's first row
				// by itself.
				PdfPCell titleCell = new PdfPCell();
				titleCell.setVerticalAlignment(Element.ALIGN_TOP);
				titleCell.setColspan(clomnsize);
				titleCell.setBorder(0);
				titleCell.setPadding(9);
				titleCell.addElement(par);
				table.addCell(titleCell);
				JSONArray columnWidths = dataBody.getJSONArray("width")==null?null:dataBody.getJSONArray("width");
				// A "width" array is applied only when its length equals the column count; for
				// example three widths for a four-column table are ignored.
				if(columnWidths!=null && columnWidths.size()==clomnsize){
					int[] cellwidth = new int[columnWidths.size()];
					int size = columnWidths.size();
					for (int i = 0; i < size; i++) {
						cellwidth[i]=columnWidths.getIntValue(i);
					}
					table.setWidths(cellwidth);
				}
				
				int[] cellWidth = new int[data.getJSONArray(0).size()];
				// Every column starts at 30, the value getColumnWidthNum returns for a missing
				// cell object.
				Arrays.fill(cellWidth, getColumnWidthNum((JSONObject) null));
				for (int i = 0; i < data.size(); i++) {
					JSONArray arr = data.getJSONArray(i);
					
					for(int j = 0; j < arr.size(); j++) {
						Object o = arr.get(j);
						JSONObject item = null;
						String value = null;
						// A plain string cell has no object, so it gets no merge, no placeholder
						// check, left alignment and the default width.
						if(o instanceof String){
							value = (String)o;
						}else{
							item = (JSONObject )o;
							if(useShowRule && item.containsKey("displayValue")){ //数据处理
								value = item.getString("displayValue");
							}else{
								value = item.getString("value");
							}
						}
						// Placeholder cells add nothing to the table, so the next cell takes the
						// table's next free position.
						if(item != null && "true".equals(item.getString("placeholder"))){
							continue;
						}
						PdfPCell tCell = new PdfPCell();
						int width = getColumnWidthNum(item);
						// Only header cells set column widths and get the grey fill; for example
						// header widths "100px", "" and "200px" give cellWidth [75, 30, 150].
						if(i == 0){
							if(width > 0){
								cellWidth[j] = width;
							}
							tCell.setGrayFill(0.8f);
						}
						// Every value is passed through the app's i18n lookup in the user's
						// language before it is printed.
						Paragraph ph = new Paragraph(I18nRes.findValue(this.getDw().getAppId(),this.getMe().getLanguage(),value), FontChineseTitle);
						setAlign(ph, item);
						tCell.addElement(ph);
						//单元格合并
				        if(item != null){
				        	// A merge count of 1 means no merge, so only other values change the
				        	// row span or column span.
				        	if(item.containsKey("mergeRow") && item.getInteger("mergeRow") != 1){
				        		int mergeRow = item.getInteger("mergeRow");
					            tCell.setRowspan(mergeRow);
				        	}
				            if(item.containsKey("mergeColumn") && item.getInteger("mergeColumn") != 1){
				            	int mergeColumn = item.getInteger("mergeColumn");
					            tCell.setColspan(mergeColumn);
				            }
				        }
				        table.addCell(tCell);
					}
				}
				// Header widths are used only when no matching "width" array was applied.
				// Header cells with a width set their column, and columns whose header cell is a
				// placeholder keep the default width.
				if(columnWidths==null || columnWidths.size()!=clomnsize){
					table.setWidths(cellWidth);
				}

				// The record is marked "writing" before each table is added, so progress is
				// visible while multiple tables are written.
				iaeModel.setState("writing");
				document.add(table);
				
			}
			document.close();
			
			// The temp file is tied to the current user's session and to the "tmp" repository
			// profile of the platform app, which together make up the download URL.
			dcc.setSession(this.getMe());
			DCPluginProfile dcProfile = SDK.getDCAPI().getDCProfile("_bpm.platform", "tmp");
			if (dcProfile == null) {
				iaeModel.error(ResponseObject.newErrResponse()
						.msg("Not Find DCProfile! appId=" + this.getDw().getAppId() + "&repositoryName=" + "tmp").toString());
				// This exception is thrown inside the try, so the catch below also handles it.
				throw new AWSException("Not Find DCProfile! appId=" + this.getDw().getAppId() + "&repositoryName=" + "tmp");
			} else {
				dcc.setDCProfile(dcProfile);
				dcc.setFileNameShow(showFileName);
				iaeModel.ok(ResponseObject.newOkResponse().msg(dcc.getDownloadURL()).toString());
			}
		} catch (Exception e) {
			// Any failure while writing, including bad widths or malformed cells, is reported to
			// the client only as a generic message, and the stack trace is printed.
			iaeModel.error(ResponseObject.newErrResponse().msg("数据导出错误，详细请查看日志").toString());
			e.printStackTrace();
		}
	

	}

	/**
	 * The "px" suffix is stripped and the number is scaled by 0.75, so "120px" gives 90; a missing
	 * or empty width gives 30, and a non-numeric width throws NumberFormatException.
	 */
	public int getColumnWidthNum(JSONObject dataItem) {
		if(dataItem == null){
			return 30;
		}
		String width = dataItem.getString("width");
		if (!UtilString.isEmpty(width)) {
			width = width.replaceAll("px", "");
			int ww = Integer.parseInt(width);
			return (int) (ww * 0.75);
		} else {
			return 30;
		}
	}
	
	/**
	 * Checks run in order, so a cell flagged both "number" and "title" is right-aligned; cells
	 * with neither flag, and plain string cells, are left-aligned.
	 */
	private void setAlign(Paragraph ph, JSONObject dataItem){
		if(dataItem == null){
			ph.setAlignment(Element.ALIGN_LEFT);
			return;
		}
		if("true".equals(dataItem.getString("number"))){  //数字列右对齐
			ph.setAlignment(Element.ALIGN_RIGHT);
			return;
		}
		if("true".equals(dataItem.getString("title"))){  //表头居中对齐
			ph.setAlignment(Element.ALIGN_CENTER);
			return;
		}
		ph.setAlignment(Element.ALIGN_LEFT);
	}
	

}
