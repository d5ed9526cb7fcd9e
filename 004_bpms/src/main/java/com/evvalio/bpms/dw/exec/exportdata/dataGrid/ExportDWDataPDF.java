/*
 * Writes the rows of a data-window grid query result into a PDF table and publishes the file for
 * download, reporting progress and outcome through a cached import/export status model. exportData
 * reads page size and orientation from the config JSON, creates a temp file from a template, then
 * adds a title row, a single-row or multi-level header, and one row per result record led by a
 * running sequence number. The private helpers turn column style settings (background color, font
 * color and size, alignment) into iText cell and paragraph settings. After each record, progress
 * is written to the status model, and a "stop" order found there ends the export early.
 */
package com.evvalio.bpms.dw.exec.exportdata.dataGrid;

import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.commons.cache.iae.IAECache;
import com.evvalio.bpms.commons.cache.iae.model.IAEModel;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.dw.design.constant.DWConfigConst;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.DataGridModel;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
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
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class ExportDWDataPDF extends AbstractExportGridData{

	/**
	 * Passes every argument unchanged to the superclass, which supplies the getters used below.
	 */
	public ExportDWDataPDF(UserContext me, DWModel dw, String viewId, Connection conn, String countSQL, String sql, String cacheId, JSONObject configJson) {
		super(me, dw, viewId, conn, countSQL, sql,cacheId, configJson);
	}


	@SuppressWarnings("deprecation")
	@Override
	public void exportData(ResultSet resultSet) {
		// Fixed at 1, so the table gets one extra leading column for the sequence number and every
		// column index and width slot below is shifted by it.
		int orderNum = 1;
		JSONObject jo = super.getConfigJson();
		// Any value other than A0, A1, A2, A3 or A5 falls to the default branch and gives A4.
		String paperSize = DataWindowUtil.jsonNullDef(jo, "paperSize");

		Rectangle rectangleObj = null;
		// Used as both the left and right margin at document construction, with top and bottom set
		// to 0; A0 to A3 use -70, the rest keep -50.
		int leftRightPadding = -50;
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
			default: //A4
				rectangleObj = PageSize.A4;
				break;
		}
		//0:纵向  1:横向
		String paperLayout = DataWindowUtil.jsonNullDef(jo, "paperLayout");
		// An empty layout is treated as "1", so the page is rotated by default.
		if("".equals(paperLayout)){paperLayout = "1";}

		// Fetched before the null check so that the failure message can be stored on the status
		// model that the caller polls.
		IAEModel iaeModel = IAECache.getValue(getCacheId());
		if(resultSet==null){
			iaeModel.error(
					ResponseObject.newErrResponse().msg("DW导出pdf数据时，数据查询结果为null").toString()
			);
			throw new AWSException("DW导出pdf数据时，数据查询结果为null");
		}
		String viewId = super.getViewId();
		DCContext dcc = null;
		try {
			// The returned context supplies the output path for the writer below and, at the end,
			// the download URL.
			dcc = ImpExpHelper.createPdfTmpFile(new FileInputStream("../bin/conf/tpl/iae_pdf.tpl"), getDw().getAppId());
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		String fileFullPath = dcc.getFilePath();

		if("1".equals(paperLayout)){
			// rotate swaps width and height, turning the chosen portrait size into landscape.
			rectangleObj = rectangleObj.rotate();
		}
		Document document = new Document(rectangleObj,leftRightPadding,leftRightPadding,0, 0);

		DataGridModel dgm = getDw().getViewById(viewId).getDatagrid();
		
		String showFileName = iaeModel.getFileName();
		iaeModel.setFileName(showFileName);
		List<Column> showColumnList = super.getShowColumnList();
		int clomnsize = showColumnList.size();
		try {
			int rowIndex = 0;
			PdfPCell tCell;
			PdfPCell tCellnum;
			Paragraph par;  
			Paragraph phnum;  
			Paragraph ph;
			PdfWriter.getInstance(document, new FileOutputStream(fileFullPath));
			document.open(); 
			// An iText Asian font with a Chinese CMap, not embedded; the three sizes serve the
			// sequence cells (8), header cells (10 bold) and title (15 bold).
			BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
			Font FontChinese = new Font(bfChinese,8,Font.NORMAL);
			Font FontChineseTitle = new Font(bfChinese,10,Font.BOLD);  
			Font FontChineseHeader = new Font(bfChinese,15,Font.BOLD);
			for(int i=0;i<clomnsize;i++){
				Column colModel = showColumnList.get(i);
				filterChangeColumn(colModel);
			}
			// Column count is the shown columns plus the sequence column; cellWidth holds relative
			// widths in the same order.
			PdfPTable table = new PdfPTable(clomnsize+orderNum);  
			int[] cellWidth = new int[clomnsize+orderNum];

			par = new Paragraph(iaeModel.getTitle(), FontChineseHeader);  
			par.setAlignment(Element.ALIGN_CENTER);  
			// Borderless title cell spanning every column, so it forms the table's first row.
			PdfPCell titleCell = new PdfPCell();  
			titleCell.setVerticalAlignment(Element.ALIGN_TOP);  
			titleCell.setColspan(clomnsize+orderNum);
			titleCell.setBorder(0);
			titleCell.setPadding(9.0f);
			titleCell.addElement(par);  
			table.addCell(titleCell);
			// Counts the extra header rows in multi-level mode so the sequence number still starts
			// at 1; with maxDeep 3, rowIndex starts at 2, multRowNum is 2, and the first record
			// shows (2-2)+1 = 1.
			int multRowNum = 0;
			// 单级表头
			if(getMultiHeaderJson() == null){
				for(int i=0;i<clomnsize;i++){
					Column colModel = showColumnList.get(i);
					// The sequence header is added only before the first column's header, keeping
					// it in slot 0.
					if(i == 0 && orderNum == 1){
						tCellnum = new PdfPCell();
						phnum = new Paragraph(I18nRes.findValue(getDw().getAppId(), getMe().getLanguage(), "序号"), FontChineseTitle);  
						tCellnum.setVerticalAlignment(Element.ALIGN_MIDDLE);
						tCellnum.setGrayFill(0.8f);  
						// "40px" gives a width of 40; an empty setting gives 30.
						String numStr = dgm.getShownumbercolwidth().replace("px", "");
						if(!"".equals(numStr)){
							cellWidth[0] = Integer.parseInt(numStr);
						}else{
							cellWidth[0] = 30;
						}
						setAlign(phnum, "center");
						tCellnum.addElement(phnum);
						table.addCell(tCellnum);
					}
					
					// 栏目宽度
					int width = getColumnWidthNum(colModel);
					// Non-positive widths leave the slot at its initial 0.
					if(width > 0){
						cellWidth[i+orderNum] = width;
					}

					tCell = new PdfPCell();
					ph = new Paragraph(I18nRes.findValue(getDw().getAppId(), getMe().getLanguage(), colModel.getLabel()), FontChineseTitle);  
					tCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
					tCell.setGrayFill(0.8f);  
					setAlign(ph, colModel.getAlign());
					tCell.addElement(ph);
					table.addCell(tCell);
				}
			}else{// 多级表头
				// maxDeep is the number of header rows; multiHeaderDeepMap maps level keys "0",
				// "1", … to arrays of cell descriptors with column x, row y and colspan c.
				int maxDeep = getMultiHeaderJson().getIntValue("maxDeep");
				JSONObject jmo = getMultiHeaderJson().getJSONObject("multiHeaderDeepMap");
				rowIndex += maxDeep -1;
				multRowNum = maxDeep -1;
				if(orderNum == 1){
					tCellnum = new PdfPCell();
					phnum = new Paragraph(I18nRes.findValue(getDw().getAppId(), getMe().getLanguage(), "序号"), FontChineseTitle);  
					tCellnum.setVerticalAlignment(Element.ALIGN_MIDDLE);
					tCellnum.setGrayFill(0.8f);  
					String numStr = dgm.getShownumbercolwidth().replace("px", "");
					if(!"".equals(numStr)){
						cellWidth[0] = Integer.parseInt(numStr);
					}else{
						cellWidth[0] = 30;
					}
					setAlign(phnum, "center");
					tCellnum.addElement(phnum);
					// Spans all header rows so the level loop can fill the remaining columns of
					// each row.
					tCellnum.setRowspan(maxDeep);
					table.addCell(tCellnum);
				}
				
				int size = jmo.size();
				// Levels are looked up by the string keys "0" to size-1.
				for(int i = 0; i < size; i++)
				{
					JSONArray jaj = jmo.getJSONArray(i+"");
					int sizea = jaj.size();
					for(int j = 0; j < sizea; j++)
					{
						JSONObject param = jaj.getJSONObject(j);
						int x = param.getIntValue("x");
						int y = param.getIntValue("y");
						int c = param.getIntValue("c");
						String title = param.getString("title");
						String field = param.getString("field");
						String align = param.getString("align");
						Column colModel = null;
						if(field != null){
							colModel = findColumnByList(field);
						}
						int startRow = y;
						// A cell with a field reaches down to the last header row, one without
						// stays one row; with maxDeep 3, a field cell at y=1 gets rowspan 2, while
						// a group cell gets 0 and no rowspan is set.
						int endRow = field != null ? (maxDeep) : y;

						int rowspan = (endRow - startRow);
						// Shifted past the sequence column, so x=0 uses width slot 1.
						int startCol = x + orderNum;
						int colspan = c;

						// Only field cells that match a shown column set a width; label and
						// alignment then come from the column, otherwise from the descriptor's
						// title and align.
						if(colModel != null){
							int width = getColumnWidthNum(colModel);
							if(width > 0){
								cellWidth[startCol] = width;
							}
						}

						tCell = new PdfPCell();
						ph = new Paragraph(I18nRes.findValue(getDw().getAppId(), getMe().getLanguage(), colModel != null ? colModel.getLabel() : title), FontChineseTitle);  
						tCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
						tCell.setGrayFill(0.8f);  
						setAlign(ph, colModel != null ? colModel.getAlign() : align);
						tCell.addElement(ph);

						if(colspan > 1)
							tCell.setColspan(colspan);
						if(rowspan > 1)
							tCell.setRowspan(rowspan);
						// PdfPTable places cells in the order added, skipping slots taken by
						// earlier row spans, so descriptors must come level by level, left to
						// right.
						table.addCell(tCell);
					}

				}
			}
			// The array length equals the table's column count, as setWidths requires.
			table.setWidths(cellWidth); 
			// Each data cell's minimum height is 80% of the grid's default row height.
			float rowHeight = (float)(super.getDw().getViewById(super.getViewId()).getDatagrid().getRowDefHeight() * 0.8);
			while(resultSet.next()){
				// Checked once per record; on "stop" the cache entry is removed and the method
				// returns without adding the table or reporting a result.
				if("stop".equals(iaeModel.getOrder())){
					IAECache.removeValue(iaeModel.getId());
					return;
				}
				for(int i=0;i<clomnsize;i++){
					Column colModel = showColumnList.get(i);
					if(i == 0 && orderNum == 1){
						tCellnum = new PdfPCell();
						ph = new Paragraph((rowIndex-multRowNum)+orderNum+"", FontChinese);  
						tCellnum.setVerticalAlignment(Element.ALIGN_MIDDLE);
						ph.setAlignment(Element.ALIGN_CENTER);
						tCellnum.addElement(ph);
						table.addCell(tCellnum);

					}
					String fieldId = colModel.getField();
					// The cell text is the field value, passed to I18nRes.findValue as a lookup
					// key together with the app id and user language.
					String fieldValue = getStringValueInResultByField(resultSet, colModel, fieldId);
					tCell = new PdfPCell();
					ph = new Paragraph(I18nRes.findValue(getDw().getAppId(), getMe().getLanguage(), fieldValue), getFontStyle(bfChinese, colModel));  
					tCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
					tCell.setMinimumHeight(rowHeight);

					setBgColorStyle(tCell, colModel);

					setAlign(ph, colModel.getAlign());

					tCell.addElement(ph);
					table.addCell(tCell);
				}
				rowIndex++;
				// Progress counts the header offset too; with maxDeep 3 the first record sets
				// nowNum to 3.
				iaeModel.setNowNum(rowIndex);
			}
			// The whole table is kept in memory and written only now, after every record has been
			// read.
			iaeModel.setState("writing");
			document.add(table);
			document.close();
			dcc.setSession(getMe());
			// The download context is bound to the "tmp" repository of the "_bpm.platform" app;
			// without it no URL can be issued.
			DCPluginProfile dcProfile = SDK.getDCAPI().getDCProfile("_bpm.platform", "tmp");
			if (dcProfile == null) {
				iaeModel.error(
						ResponseObject.newErrResponse().msg("Not Find DCProfile! appId=" + getDw().getAppId() + "&repositoryName=" + "tmp").toString()
				);
				throw new AWSException("Not Find DCProfile! appId=" + getDw().getAppId() + "&repositoryName=" + "tmp");
			}
			dcc.setDCProfile(dcProfile);
			dcc.setFileNameShow(showFileName);
			// On success the response message is the download URL itself.
			iaeModel.ok(
					ResponseObject.newOkResponse().msg(

							dcc.getDownloadURL()
					).toString()
			);
			return;
		} catch (SQLException e) {
			iaeModel.error(
					ResponseObject.newErrResponse().msg("数据导出错误，详细请查看日志").toString()
			);
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			iaeModel.error(
					ResponseObject.newErrResponse().msg("数据导出错误，详细请查看日志").toString()
			);
			e.printStackTrace();
		} catch (DocumentException e) {
			iaeModel.error(
					ResponseObject.newErrResponse().msg("数据导出错误，详细请查看日志").toString()
			);
			e.printStackTrace();
		} catch (IOException e) {
			iaeModel.error(
					ResponseObject.newErrResponse().msg("数据导出错误，详细请查看日志").toString()
			);
			e.printStackTrace();
		}catch (Exception e) {
			iaeModel.error(
					ResponseObject.newErrResponse().msg("数据导出错误，详细请查看日志").toString()
			);
			e.printStackTrace();
		}
	}


	/**
	 * Strips "#", widens a three-digit shorthand by doubling each digit and parses the result as
	 * hex RGB; "#f80" becomes "ff8800", i.e. red 255, green 136, blue 0. An empty color leaves the
	 * cell unchanged.
	 */
	private void setBgColorStyle(PdfPCell tCell, Column colModel) {
		String color16 = colModel.getBgColor().replace("#", "");
		if(!"".equals(color16)){
			if(color16.length() == 3){
				StringBuffer tempColor = new StringBuffer();
				tempColor.append(color16.charAt(0)).append(color16.charAt(0));
				tempColor.append(color16.charAt(1)).append(color16.charAt(1));
				tempColor.append(color16.charAt(2)).append(color16.charAt(2));
				color16 = tempColor.toString();
			}
			Color color = new Color(Integer.parseInt(color16, 16));	
			tCell.setBackgroundColor(new BaseColor(color.getRed(),color.getGreen(),color.getBlue()));
		}
	}


	/**
	 * Builds a font from the column settings: color is parsed as in setBgColorStyle, and a size
	 * such as "12px" becomes (int)(12 / 1.4) = 8, while an empty size uses the export default.
	 */
	private Font getFontStyle(BaseFont bfChinese, Column colModel) {
		String color16 = colModel.getFontColor().replace("#", "");
		Font ft = new Font(bfChinese);
		ft.setStyle(Font.NORMAL);
		if(!"".equals(color16)){
			if(color16.length() == 3){
				StringBuffer tempColor = new StringBuffer();
				tempColor.append(color16.charAt(0)).append(color16.charAt(0));
				tempColor.append(color16.charAt(1)).append(color16.charAt(1));
				tempColor.append(color16.charAt(2)).append(color16.charAt(2));
				color16 = tempColor.toString();
			}
			Color color = new Color(Integer.parseInt(color16, 16));	
			ft.setColor(color.getRed(),color.getGreen(),color.getBlue());
		}

		String fontSize = colModel.getFontSize().replaceAll("px", "");
		if(!"".equals(fontSize)){
			int fontSizeNum = Integer.parseInt(fontSize);
			ft.setSize((int)(fontSizeNum / 1.4));
		}else{
			ft.setSize(DWConfigConst.EXPORT_DEFAULT_FONT_SIZE.shortValue());
		}
		return ft;
	}


	/**
	 * Only "center" and "right" are recognized; any other value aligns left.
	 */
	private void setAlign(Paragraph ph, String align) {
		switch(align){
			case "center":ph.setAlignment(Element.ALIGN_CENTER);break;
			case "right":ph.setAlignment(Element.ALIGN_RIGHT);break;
			default:ph.setAlignment(Element.ALIGN_LEFT);;break;
		}


	}
}
