/*
 * Supports form import and export jobs in two ways. It renders the progress table for cached
 * import/export jobs as HTML table rows, taking jobs from IAECache by user or by object id, split
 * into an unfinished list and a completed list. It also answers polling, stop and pause requests
 * for one cached job as a ResponseObject string. Its static helpers write POI workbooks or a PDF
 * stream into temporary files obtained from DCUtil, and build prompts and dropdown validations for
 * xls sheets.
 */
package com.evvalio.bpms.form.engine.helper.iae;

import com.evvalio.bpms.commons.cache.iae.IAECache;
import com.evvalio.bpms.commons.cache.iae.model.IAEModel;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCUtil;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONObject;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

import org.apache.poi.hssf.usermodel.DVConstraint;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDataValidation;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 导入导出相关的帮助类
 */
public class ImpExpHelper {

	/**
	 * Shared instance, created lazily by getInstance; the class keeps no other fields.
	 */
	private static ImpExpHelper iaeHelper;

	private ImpExpHelper() {
	}

	/**
	 * Creates the instance on the first call while the field is still null and returns the stored
	 * one after that.
	 */
	public static ImpExpHelper getInstance() {
		if (iaeHelper == null) {
			iaeHelper = new ImpExpHelper();
		}
		return iaeHelper;
	}

	/**
	 * 根据UID获取缓存中与用户相关的{@link IAEModel}
	 * 
	 * @param id
	 * @return
	 */
	public String getIAECacheHtml(String id) {
		// Unfinished jobs go in the first list and completed ones awaiting download in the second,
		// so running jobs are listed above finished ones.
		List<IAEModel> unFinishedList = IAECache.getUnFinishedModelsByUser(id);
		List<IAEModel> unDownLoadList = IAECache.getCompletedModelsByUser(id);
		return getIAECacheHtml(unFinishedList, unDownLoadList);
	}

	public String getIAECacheHtmlByObjId(String objId) {
		// Same as the per-user version, but selects the jobs bound to one object id.
		List<IAEModel> unFinishedList = IAECache.getUnFinishedModelsByObjId(objId);
		List<IAEModel> unDownLoadList = IAECache.getCompletedModelsByObjId(objId);
		return getIAECacheHtml(unFinishedList, unDownLoadList);
	}

	/**
	 * 获取表单的List<IAEModel>中展现列表的HTML
	 * 
	 * @param unFinishedList
	 * @param unDownLoadList
	 * @return
	 */
	public String getIAECacheHtml(List<IAEModel> unFinishedList, List<IAEModel> unDownLoadList) {
		// Each job becomes one tr whose id is the job id, holding title, time, state and action
		// cells; a null list is skipped, so two nulls give an empty string.
		StringBuilder sb = new StringBuilder();
		// 放置未完成任务
		if (unFinishedList != null) {
			for (IAEModel model : unFinishedList) {
				sb.append("<tr id='" + model.getId() + "'>");
				// 标题
				sb.append("<td>" + escapeHtml(model.getFileName())).append("<input type='hidden' id='IAEAction' name='IAEAction' value='").append(model.getAction()).append("'/>").append("</td>");
				// 时间
				sb.append("<td style='text-align:center'>" + UtilDate.datetimeFormat(model.getDate()) + "</td>");
				// 状态
				switch (model.getState()) {
				// A loading job shows a text status plus a link that calls removeExport with the
				// job id.
				case "loading":
					sb.append("<td style='text-align:center'>正在准备数据</td>");
					sb.append("<td style='text-align:center'>");
					sb.append("<a href='#' title=\"删除任务\" onclick=\"removeExport('" + model.getId() + "');return false;\"><img src='../commons/img/instance/process/terminate16.png'/></a>");
					sb.append("</td>");
					break;
				case "reading":
					// A zero total would make the percentage below a division by zero, so it falls
					// back to the same preparing display as loading.
					if (model.getTotal() == 0) {
						sb.append("<td style='text-align:center'>正在准备数据</td>");
						sb.append("<td style='text-align:center'>");
						sb.append("<a href='#' title=\"删除任务\" onclick=\"removeExport('" + model.getId() + "');return false;\"><img src='../commons/img/instance/process/terminate16.png'/></a>");
						sb.append("</td>");
					} else {
						// Percentage of processed rows over total, e.g. 25 of 200 gives 12.5, used
						// both as the bar width and as the tooltip.
						float per = model.getNowNum().floatValue() / model.getTotal() * 100;
						String borderRadius;
						// Only a full bar gets rounded corners on both ends; a partial bar rounds
						// just its left end.
						if (per != 100) {
							borderRadius = "3px 0px 0px 3px";
						} else {
							borderRadius = "3px;";
						}
						String html = "<div class=\"iae-progressBar\" >";
						html += "<div style=\"width: " + per + "%;border-radius:" + borderRadius + "\">";
						html += "<span style=\"\" title=\"" + per + "%\">" + model.getNowNum() + "/" + model.getTotal() + "</span></div></div>";
						sb.append("<td style='text-align:center'>").append(html).append("</td>");
						sb.append("<td style='text-align:center'>");
						sb.append("<a href='#' title=\"删除任务\" onclick=\"removeExport('" + model.getId() + "');return false;\"><img src='../commons/img/instance/process/terminate16.png'/></a>");
						sb.append("</td>");
					}
					break;
				// While writing, the state cell shows text only for export jobs, and the action
				// cell stays empty, so no remove link is offered.
				case "writing":
					sb.append("<td style='text-align:center'>")
							.append(model.getAction().equals("export") ? "正在写入文件" : "").append("</td>");
					sb.append("<td style='text-align:center'>").append("</td>");
					break;
				}
				// States other than these three cases add no state or action cells, leaving a row
				// with only title and time.
				sb.append("</tr>");
			}
		}
		// 放置已完成任务
		if (unDownLoadList != null) {
			for (IAEModel model : unDownLoadList) {
				sb.append("<tr id='" + model.getId() + "'>");
				// 标题
				sb.append("<td>" + escapeHtml(model.getFileName())).append("<input type='hidden' id='IAEAction' name='IAEAction' value='").append(model.getAction()).append("'/>").append("</td>");
				// 时间
				sb.append("<td style='text-align:center'>" + UtilDate.datetimeFormat(model.getDate()) + "</td>");
				// 状态
				if ("fail".equals(model.getState())) {
					// For a failed job, urlJson holds a JSON object with msg and result; an empty
					// string leaves both blank.
					String msg = "";
					String result = "";
					if (!"".equals(model.getUrlJson())) {
						msg = JSONObject.parseObject(model.getUrlJson()).getString("msg");
						result = JSONObject.parseObject(model.getUrlJson()).getString("result");
					}

					sb.append("<td style='text-align:center'>").append("<font name='imperrorbtn' color='red' style='cursor:help;' >操作失败</font>");
					// An inline script binds a click on the red failure label inside this row; a
					// result of error opens an error alert, any other value an alert-type confirm
					// box, both showing the escaped message.
					sb.append("<script>$(\"#" + model.getId() + " font[name=imperrorbtn]\").on(\"click\",function(){");
					if ("error".equals(result)) {
						sb.append(" $.simpleAlert(\"").append(escapeJs(msg)).append("\",\"error\");");
					} else {
						sb.append(" $.confirm({title : \"提示\",content:\"").append(escapeJs(msg)).append("\",model:false,type:\"alert\"});");
					}
					sb.append("})</script>");
					sb.append("</td>");
					sb.append("<td style='text-align:center'>");
					sb.append("<a href='#' title=\"删除\" onclick=\"removeExport('" + model.getId() + "');return false;\"><img src=\"../commons/img/instance/task/delete16.png\"/></a>");
				} else {
					// Any completed state other than fail is shown as finished with the localized
					// label.
					sb.append("<td style='text-align:center'>").append(I18nRes.findValue("_bpm.portal", "完成")).append("</td>");
					sb.append("<td style='text-align:center'>");
					// 如果是导出的话，提供下载
					if (model.getAction().equals("export")) {
						String msg = "";
						if (!"".equals(model.getUrlJson())) {
							msg = JSONObject.parseObject(model.getUrlJson()).getString("msg");
						}

						// The msg from urlJson is passed to downLoadExport next to the job id;
						// import jobs only get the delete link.
						sb.append("<a href='#' title=\"下载\" onclick=\"downLoadExport('" + model.getId() + "','" + escapeJs(msg) + "');return false;\"><img src=\"../commons/js/jquery/themes/default/ui/images/download.png\"/></a>");
						sb.append("&nbsp;&nbsp;<a href='#' title=\"删除\" onclick=\"removeExport('" + model.getId() + "');return false;\"><img src=\"../commons/img/instance/task/delete16.png\"/></a>");
					} else {
						sb.append("<a href='#' title=\"删除\" onclick=\"removeExport('" + model.getId() + "');return false;\"><img src=\"../commons/img/instance/task/delete16.png\"/></a>");
					}
				}
				// Closes the action cell opened in either branch above.
				sb.append("</td>");
				sb.append("</tr>");
			}

		}
		return sb.toString();
	}

	/**
	 * Replaces the five HTML-special characters with entities; a null argument becomes the text
	 * null through String.valueOf.
	 */
	private static String escapeHtml(String s) {
		String str = String.valueOf(s);
		StringBuilder out = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
			case '&':
				out.append("&amp;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&#39;");
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}

	private static String escapeJs(String s) {
		String str = String.valueOf(s);
		StringBuilder out = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c == '\\') {
				out.append("\\\\");
			} else if (c == '\n') {
				out.append("\\n");
			} else if (c == '\r') {
				out.append("\\r");
			} else if (c < 0x20 || c == '"' || c == '\'' || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029') {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * 根据缓存ID查询{@link IAEModel}的状态，或对其下达停止、暂停指令
	 * 
	 * @param cacheId
	 * @param order
	 * @param type
	 * @return
	 */
	public String checkIAECacheState(String cacheId, String order, String type) {
		// Polling and control share this call: order picks stop, pause or, for any other value, a
		// progress report.
		IAEModel iaeModel = IAECache.getValue(cacheId);
		ResponseObject ro = ResponseObject.newOkResponse();

		if (iaeModel == null) {
			return ro.warn("此次任务已完成或不存在").toString();
		}
		switch (order) {
		case "stop":
			// A finished job is just dropped from the cache; an unfinished one only gets the stop
			// order recorded on its model.
			if (iaeModel.isComplete()) {
				IAECache.removeValue(iaeModel.getId());
			} else {
				iaeModel.setOrder("stop");
			}
			return ro.toString();
		case "pause":
			// Pause is only recorded on the model, whatever its current state.
			iaeModel.setOrder("pause");
			return ro.toString();
		default:
			ro.put("nownum", iaeModel.getNowNum());
			ro.put("total", iaeModel.getTotal());
			ro.put("complete", iaeModel.isComplete());
			ro.put("state", iaeModel.getState());
			// Once complete, the result JSON is returned and the job is removed, so the next poll
			// gets the not-found warning; a type of interface keeps the entry in the cache.
			if (iaeModel.isComplete()) {
				ro.put("urljson", JSONObject.parseObject(iaeModel.getUrlJson()));
				if (!"interface".equals(type)) {
					IAECache.removeValue(iaeModel.getId());
				}
			}
			return ro.toString();
		}

	}

	/**
	 * 创建临时文件，这里的FilePath用于java后台程序打开文件，而FileName是用于回显到前端，让用户自行下载的
	 * 
	 * @param wb
	 * @return
	 */
	public static String createExcelTmpFile(HSSFWorkbook wb) {

		// Any write failure is printed and rethrown unchecked; errors while closing the stream are
		// ignored.
		DCContext dcContext = DCUtil.getInstance().createTempFileContext("_bpm.platform", "Form", "Sheet", "xls");
		FileOutputStream out = null;
		String filePath = dcContext.getFilePath();
		try {
			out = new FileOutputStream(filePath);
			wb.write(out);

		} catch (Exception e) {
			e.printStackTrace(System.err);
			throw new RuntimeException(e);
		} finally {
			try {
				out.close();
			} catch (Exception e) {
			}
		}
		return dcContext.getFileName();
	}
	/**
	 * Same flow as the xls writer, but with an xlsx extension, and it returns the whole context,
	 * so callers get both the path and the name.
	 */
	public static DCContext createExcel2007TmpFile(XSSFWorkbook wb,String appId) {
		DCContext dcContext = DCUtil.getInstance().createTempFileContext("_bpm.platform", "Form", "Sheet", "xlsx");
		FileOutputStream out = null;
		String filePath = dcContext.getFilePath();
		try {
			out = new FileOutputStream(filePath);
			wb.write(out);

		} catch (Exception e) {
			e.printStackTrace(System.err);
			throw new RuntimeException(e);
		} finally {
			try {
				out.close();
			} catch (Exception e) {
			}
		}
		return dcContext;
	}

	/**
	 * Returns the full context instead of only the file name.
	 */
	public static DCContext createExcelTmpFile(HSSFWorkbook wb, String appId) {

		DCContext dcContext = DCUtil.getInstance().createTempFileContext("_bpm.platform", "Form", "Sheet", "xls");
		FileOutputStream out = null;
		String filePath = dcContext.getFilePath();
		try {
			out = new FileOutputStream(filePath);
			wb.write(out);

		} catch (Exception e) {
			e.printStackTrace(System.err);
			throw new RuntimeException(e);
		} finally {
			try {
				out.close();
			} catch (Exception e) {
			}
		}
		return dcContext;
	}
	/**
	 * Streaming workbook variant of the xlsx writer, with the same temp-file flow.
	 */
	public static DCContext createExcel2007TmpFile(SXSSFWorkbook wb,String appId) {
		DCContext dcContext = DCUtil.getInstance().createTempFileContext("_bpm.platform", "Form", "Sheet", "xlsx");
		FileOutputStream out = null;
		String filePath = dcContext.getFilePath();
		try {
			out = new FileOutputStream(filePath);
			wb.write(out);
			
		} catch (Exception e) {
			e.printStackTrace(System.err);
			throw new RuntimeException(e);
		} finally {
			try {
				out.close();
			} catch (Exception e) {
			}
		}
		return dcContext;
	}

	/**
	 * Copies the stream into a new pdf temp file; the source stream is not closed here, so closing
	 * it stays with the caller.
	 */
	public static DCContext createPdfTmpFile(FileInputStream srcPdf, String appId) {
		FileOutputStream out = null;

		DCContext dcContext = DCUtil.getInstance().createTempFileContext("_bpm.platform", "Form", "Sheet", "pdf");
		String filePath = dcContext.getFilePath();
		try {
			out = new FileOutputStream(filePath);
			byte[] btSrcPdf = new byte[16];
			int len;
			// Reads at most 16 bytes per pass and stops once read returns -1 at end of stream (or
			// 0).
			while ((len = srcPdf.read(btSrcPdf)) > 0) {
				out.write(btSrcPdf, 0, len);
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			try {
				out.close();
			} catch (Exception e) {
			}
		}
		return dcContext;
	}

	/**
	 * Attaches a custom-formula validation over the rectangle to carry the prompt shown when a
	 * cell is selected; arguments go firstRow, endRow, firstCol, endCol; returns the same sheet.
	 */
	public static HSSFSheet setHSSFPrompt(HSSFSheet sheet, String promptTitle, String promptContent, int firstRow, int endRow, int firstCol, int endCol) {
		String STR_BB1 = "BB1";
		DVConstraint constraint = DVConstraint.createCustomFormulaConstraint(STR_BB1);
		CellRangeAddressList regions = new CellRangeAddressList(firstRow, endRow, firstCol, endCol);
		HSSFDataValidation data_validation_view = new HSSFDataValidation(regions, constraint);
		data_validation_view.createPromptBox(promptTitle, promptContent);
		sheet.addValidationData(data_validation_view);

		return sheet;
	}

	/**
	 * Builds an inline dropdown for the rectangle; the arguments here go firstRow, firstCol,
	 * endRow, endCol, unlike setHSSFPrompt. The validation is only returned, so the caller must
	 * add it to a sheet; a null list gives null.
	 */
	public static HSSFDataValidation setDataValidation(HSSFWorkbook wb, int firstRow, int firstCol, int endRow, int endCol, String[] textList) {
		if (textList == null) {
			return null;
		}
		int length = textList.length;
		StringBuilder textStr = new StringBuilder();
		for (int i = 0; i < length; i++) {
			textStr.append(textList[i]);

		}
		// The items' own characters are counted together with one separator between each pair;
		// e.g. the items "ab" and "cd" count as 5. Longer lists get no validation at all, and null is returned.
		if (textStr.length() + (length - 1) > 255) {
			// 内容太长时不创建校验
			return null;
		}
		DVConstraint constraint = DVConstraint.createExplicitListConstraint(textList);
		CellRangeAddressList regions = new CellRangeAddressList(firstRow, endRow, firstCol, endCol);
		HSSFDataValidation data_validation = new HSSFDataValidation(regions, constraint);

		return data_validation;
	}

	/**
	 * Writes the options into column A of a hidden sheet named after the field plus the _字典 suffix
	 * and points the dropdown at that range, so this variant makes no length check. A null list or
	 * field name gives null; a blank name is replaced by the current time in milliseconds.
	 */
	public static HSSFDataValidation setDataValidation(HSSFWorkbook wb, int firstRow, int firstCol, int endRow, int endCol, String[] textList, String fieldName) {
		if (textList == null) {
			return null;
		}
		if (fieldName == null) {
			return null;
		}
		if (fieldName.trim().length() == 0) {
			fieldName = String.valueOf(System.currentTimeMillis());
		}
		HSSFSheet sheet = wb.getSheet(fieldName + "_字典");
		// Reuses an existing dictionary sheet of the same name, so a later list with the same
		// field name writes its rows again starting from row 0.
		sheet = (sheet == null) ? wb.createSheet(fieldName + "_字典") : sheet;
		int length = textList.length;

		HSSFRow row = null;
		HSSFCell cell = null;
		for (int i = 0; i < length; i++) {
			row = sheet.createRow(i);
			cell = row.createCell(0);
			cell.setCellValue(textList[i]);
		}
		// setSheetHidden(int pos,boolean hidden) pos为sheet序号
		wb.setSheetHidden(wb.getSheetIndex(fieldName + "_字典"), true);

		// The range has one row per item, e.g. three items for field color give
		// 'color_字典'!$A$1:$A$3; the quotes keep names with spaces or other special characters
		// valid.
		DVConstraint dvConstraint = DVConstraint.createFormulaListConstraint("'" + fieldName + "_字典'!$A$1:$A$" + textList.length);
		CellRangeAddressList regions = new CellRangeAddressList(firstRow, endRow, firstCol, endCol);
		HSSFDataValidation data_validation = new HSSFDataValidation(regions, dvConstraint);

		return data_validation;
	}

}
