/*
 * Exports the rows of a form grid to an Excel workbook as a background task whose progress and
 * outcome are recorded on the IAEModel that IAECache holds under the cache id. run() picks the
 * sort order, loads the rows bound to the process or to a given bindId, keeps those the grid
 * filter listener allows, and hands them to the subclass's exportData. Subclasses then use the
 * header, width and prompt helpers to build the sheet. They finish with outputFile, which lets a
 * transform listener change or veto the workbook, stores it as a temp file and publishes its
 * download URL.
 */
package com.evvalio.bpms.form.engine.helper.iae.excel.exp.out;

import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.TaskBehaviorContext;
import com.evvalio.bpms.bpmn.engine.event.EventBus;
import com.evvalio.bpms.bpmn.engine.listener.ExcelTransformListener;
import com.evvalio.bpms.bpmn.engine.listener.FormGridFilterListener;
import com.evvalio.bpms.bpmn.engine.listener.FormGridRowLookAndFeel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.cache.iae.IAECache;
import com.evvalio.bpms.commons.cache.iae.model.IAEModel;
import com.evvalio.bpms.commons.log.sla.collection.core.SLATimeCollectionContext;
import com.evvalio.bpms.commons.log.sla.collection.core.collector.push.FormEnginePush;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.engine.FormEngineContext;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.form.engine.helper.iae.ImpExpHelper;
import com.evvalio.bpms.form.engine.helper.iae.excel.AbstractIAEFormGridData;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.server.fs.impl.TempFileProcessor;
import com.evvalio.bpms.ui.base.FormUIManager;
import com.evvalio.bpms.ui.base.UIComponentModel;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.BPMNError;
import com.evvalio.exception.ExceptionUtil;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.api.BOQueryAPI;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.DVConstraint;
import org.apache.poi.hssf.usermodel.HSSFDataValidation;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public abstract class AbstractExportFormGridData extends AbstractIAEFormGridData implements Runnable {
	private JSONObject configJson;
	private BOQueryAPI boQueryAPI;
	/**
	 * Row count written to the IAE model in run() before export starts; it is taken from this
	 * field, not from the size of the filtered list.
	 */
	private long total;

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public BOQueryAPI getBoQueryAPI() {
		return boQueryAPI;
	}

	public void setBoQueryAPI(BOQueryAPI boQueryAPI) {
		this.boQueryAPI = boQueryAPI;
	}

	public JSONObject getConfigJson() {
		return configJson;
	}

	public void setConfigJson(JSONObject configJson) {
		this.configJson = configJson;
	}

	/**
	 * Passes the context, instances, models and cache id to the superclass and keeps the query
	 * API, the expected total and the export configuration for subclasses.
	 */
	public AbstractExportFormGridData(UserContext me, ProcessInstance processInst, TaskInstance taskInst,
			BOQueryAPI boQueryAPI, long total, BOModel boModel, FormItemModel formItemModel, String cacheId,
			JSONObject configJson) {
		super(me, processInst, taskInst, boModel, formItemModel, cacheId);
		this.configJson = configJson;
		this.boQueryAPI = boQueryAPI;
		this.total = total;
	}

	public String getI18nVal(String value) {
		return I18nRes.findValue(getAppId(), getUserContext().getLanguage(), value);
	}

	/**
	 * Receives the filtered rows in query order and must build the workbook and normally finish by
	 * calling outputFile, which marks the IAE model complete or failed.
	 */
	public abstract void exportData(List<BO> boList);

	@Override
	public void run() {
		// Looked up before the try block so that the catch can record the failure on the same
		// progress entry.
		IAEModel iaeModel = IAECache.getValue(getCacheId());
		try {
		FormGridFilterListener filterAdapter = FormEngineHelper.getInstance().getFormGridBuildEvent(
				getFormEngineContext(), getBoModel(), getFormItemModel());
		String diyOrderByStatement = null;
		if (filterAdapter != null) {
			diyOrderByStatement = filterAdapter
					.orderByStatement(getFormEngineContext().getProcessExecutionContext());
		}
		// The listener's order-by wins unless it is null or empty, in which case the form item's
		// configured order is used.
		if (diyOrderByStatement == null || diyOrderByStatement.equals("")) {
			diyOrderByStatement = getFormItemModel().getOrderBy(); // 从FormConfigContent中获得排序字符串
		}

		String bindId = "";
		// An explicit bindId in the extended parameters overrides the process instance id, so the
		// grid can be exported for data bound to another record.
		if(getFormEngineContext().getExtendParams().containsKey("bindId")){
			bindId = (String) getFormEngineContext().getExtendParams().get("bindId");
		}else{
			bindId = getProcessInst().getId();
		}
		List<BO> list = FormEngineHelper.getInstance().getBOQueryData(getBoModel().getName(), bindId, diyOrderByStatement,
				0, 0); // 开启无分页

		// 数据准备
		List<BO> filterList = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			BO bo = list.get(i);
			FormGridRowLookAndFeel diyRowLookAndFeel = null;
			if (filterAdapter != null) {
				diyRowLookAndFeel = filterAdapter.acceptRowData(
						getFormEngineContext().getProcessExecutionContext(),
						getBoModel().getBoItems(), bo);
			}

			// A row is kept when there is no listener, when the listener returns no look-and-feel,
			// or when it says the row is displayed; only an explicit non-display drops it.
			if (diyRowLookAndFeel == null || diyRowLookAndFeel.isDisplay()) { // 元素不验证或者显示为true的情况下会进行输出
				filterList.add(bo);
			}
		}
		iaeModel.setTotal(getTotal());
		// The state is set to reading only after loading and filtering, just before the subclass
		// writes rows.
		iaeModel.setState("reading");
		// 输出数据
		exportData(filterList);
		} catch (RuntimeException e) {
			// The state becomes fail with the message before the exception is rethrown, so a
			// poller sees the error even though the thread ends abnormally.
			if (iaeModel != null) {
				iaeModel.setState("fail");
				iaeModel.error(ResponseObject.newErrResponse().msg("导出失败: " + e.getMessage()).toString());
			}
			throw e;
		}
	}

	/**
	 * 获取栏位宽度
	 */
	public int getColumnWidthNum(FormEngineContext formEngineContext, BOItemModel model) {
		// The result is the larger of the scaled configured width and a width derived from the
		// header text, so the title "NAME<title>(*)" is not cut off.
		int width = 0;
		width = model.getColumnWidth();
		// Date and date-time components get at least 175 before scaling, leaving room for the
		// formatted value.
		if ("AWSUI.Date".equals(model.getComponentId()) && width < 175) {
			width = 175;
		}
		if ("AWSUI.DateTime".equals(model.getComponentId()) && width < 175) {
			width = 175;
		}
		// Example: name AMOUNT and title Amount give 6+2+6+3 = 17 counted units, so 17*10*35.7 =
		// 6069; a configured width of 100 becomes 3570, so 6069 is returned.
		int charWidth = (int) (getWordCount(
				model.getName() + "<>" + FormEngineHelper.getInstance().getFieldTitle(formEngineContext, model) + "(*)")
				* 10 * 35.7);
		width = (int) (width * 35.7);
		if (width < charWidth) {
			width = charWidth;
		}
		return width;
	}

	/**
	 * Counts each character with a code point from 0 to 255 as one unit and any other as two, so
	 * "AB中" counts 4; this approximates display width for wide scripts.
	 */
	private int getWordCount(String s) {
		int length = 0;
		for (int i = 0; i < s.length(); i++) {
			int codePoint = Character.codePointAt(s, i);
			if (codePoint >= 0 && codePoint <= 255) {
				// 0-255，算一个字节
				length++;
			} else {
				// 大于255，算两个字节，两个length++
				length = length + 2;
			}
		}
		return length;
	}

	/**
	 * state is passed to the listener as $TIMESTATE; isTpl marks a template download, which skips
	 * the SLA end push.
	 */
	protected void outputFile(IAEModel iaeModel, Workbook wb, FormEngineContext feContext, String state, boolean isTpl,
			SLATimeCollectionContext slaContext) {
		// 执行Excel编码处理，支持开发者处理EXCEL结果
		TaskBehaviorContext context = (TaskBehaviorContext) feContext.getProcessExecutionContext();
		context.setParameter("$TIMESTATE", state);
		ExcelTransformListener event = null;
		try {
			// A listener may return a replacement workbook or null; null is treated below as a
			// veto of the export.
			event = EventBus.getInstance().createExcelTransform(context, feContext);
			if (event != null) {
				wb = event.fixExcel(context, wb);
			}
		} catch (BPMNError e1) {
			// Business errors from the listener end the export as failed with the error text, and
			// no file is produced.
			iaeModel.setState("fail");
			iaeModel.error(ResponseObject.newErrResponse().msg("业务事件处理错误: " + ExceptionUtil.getMessage(e1)).toString());
			return;
		} catch (AWSException e1) {
			iaeModel.setState("fail");
			iaeModel.error(ResponseObject.newErrResponse().msg("业务事件处理错误: " + ExceptionUtil.getMessage(e1)).toString());
			return;
		}
		if (wb == null) {
			iaeModel.setState("fail");
			iaeModel.error(ResponseObject.newErrResponse().msg("业务事件阻止，操作被拒绝").toString());
			return;
		}

		// 文件拷贝到临时目录进行下载
		DCContext dc = null;
		// The temp file format follows the workbook class: HSSFWorkbook for the legacy .xls writer
		// and SXSSFWorkbook for the streaming 2007 writer.
		if (wb instanceof HSSFWorkbook) {
			dc = ImpExpHelper.createExcelTmpFile((HSSFWorkbook) wb, getAppId());
		}
		if (wb instanceof SXSSFWorkbook) {
			dc = ImpExpHelper.createExcel2007TmpFile((SXSSFWorkbook) wb, getAppId());

		}
		dc.setSession(getUserContext());

		// 设置临时上传仓
		DCPluginProfile dcProfile = DCProfileManager.getDCProfile("_bpm.platform", "tmp");
		// Falls back to a locally built temporary repository profile when the platform has none
		// registered, so the download link can still be produced.
		if (dcProfile == null) {
			dcProfile = new DCPluginProfile("tmp", TempFileProcessor.class.getName(), "临时文件库，定时清空", false);
		}

		// 设置下载文件名
		dc.setFileNameShow(iaeModel.getFileName());
		dc.setDCProfile(dcProfile);

		// The success message carries the download URL; complete is set after it so a poller
		// seeing completion can already read the URL.
		iaeModel.ok(ResponseObject.newOkResponse().msg(dc.getDownloadURL()).toString());
		iaeModel.setComplete(true);
		if (!isTpl) {
			// >>统计表单执行式系统内部自带方法
			FormEnginePush.getInstance().excelDownloadEnd(slaContext, context); // 内部自行判断是否采集，无需前置判断
			// <<统计表单执行式系统内部自带方法
		}
	}

	protected void setHeaderCellValue(Workbook wb, Sheet sheet, Cell cell, FormEngineContext formEngineContext,
			BOItemModel boItemModel, boolean isTpl) {
		// True means the field may be empty; false adds the required marker to the header.
		boolean isNullable = checkIsNullable(formEngineContext, boItemModel); // 检查栏位是否有必填
		// 制作表头标题
		String title = getI18nVal(FormEngineHelper.getInstance().getFieldTitle(formEngineContext, boItemModel));
		title = boItemModel.getName() + "<" + getI18nVal(FormEngineHelper.getInstance().getFieldTitle(formEngineContext, boItemModel)) + ">";
		// 设置表头单元格样式
		Font font = wb.createFont();
		int fontSize = 12;
		font.setFontHeightInPoints((short) fontSize);
		font.setBold(true); // 设置粗体
		font.setItalic(false);
		// Only the asterisk is red: for "AMT<Amount>(*)" of length 14, characters 0 to 11 use the
		// bold font, index 12 ('*') the red font and index 13 (')') the bold font again.
		if (false == isNullable) { // 栏位必填，标题后加红色星号
			title += "(*)";
			Font redFont = wb.createFont();
			redFont.setFontHeightInPoints((short) fontSize);
			redFont.setColor(HSSFColor.RED.index); // 红色
			redFont.setBold(true); // 设置粗体
			redFont.setItalic(false);
			HSSFRichTextString richText = new HSSFRichTextString(title);
			richText.applyFont(0, richText.length() - 2, font);
			richText.applyFont(richText.length() - 2, richText.length() - 1, redFont);
			richText.applyFont(richText.length() - 1, richText.length(), font);
			cell.setCellType(Cell.CELL_TYPE_STRING);
			cell.setCellValue(richText);
		} else {
			cell.setCellValue(title);
		}
		// 设置表头提示
		StringBuilder text = new StringBuilder();
		text.append("字段名：").append(boItemModel.getName()).append("\n");
		text.append("字段类型：");
		// Column types other than the four listed leave the type line empty after its label.
		if ("TEXT".equals(boItemModel.getColumnType())) {
			text.append("文本");
		} else if ("NUMBER".equals(boItemModel.getColumnType())) {
			text.append("数值");
		} else if ("DATE".equals(boItemModel.getColumnType())) {
			text.append("日期");
		} else if ("BIGTEXT".equals(boItemModel.getColumnType())) {
			text.append("大文本");
		}
		UIComponentModel uiComponentModel = FormUIManager.getUIComponentModel(boItemModel.getComponentId());
		if (uiComponentModel != null) {
			text.append("\n").append("UI组件：").append(uiComponentModel.getTitle());
		}
		// Length is shown for every column type except DATE.
		if (!"DATE".equals(boItemModel.getColumnType())) {
			text.append("\n").append("长度：").append(boItemModel.getLength());
		}
		title = "请不要修改该单元格的内容";
		// The prompt is attached only to row index 3 in this header cell's column, so headers are
		// expected on the fourth row.
		createCellPromptBox(sheet, 3, 3, cell.getColumnIndex(), cell.getColumnIndex(), title, text.toString());

	}

	/**
	 * 在EXCEL中为指定区域创建一个提示框
	 * 
	 * @param sheet
	 * @param firstRow 起始行，从0开始
	 * @param lastRow  结束行
	 * @param firstCol 起始列，从0开始
	 * @param lastCol  结束列
	 * @param title    提示框的标题
	 * @param text     说明的文字
	 */
	protected void createCellPromptBox(Sheet sheet, int firstRow, int lastRow, int firstCol, int lastCol, String title,
			String text) {

		// 构造constraint对象
		DVConstraint constraint = DVConstraint.createCustomFormulaConstraint("A1");
		// 四个参数分别是：起始行、结束行、起始列、结束列
		CellRangeAddressList regions = new CellRangeAddressList(firstRow, lastRow, firstCol, lastCol);
		// 数据有效性对象
		HSSFDataValidation prompt = new HSSFDataValidation(regions, constraint);
		// The custom formula constraint on A1 serves only to carry this input prompt, which Excel
		// shows when a cell in the range is selected.
		prompt.createPromptBox(title, text);
		sheet.addValidationData(prompt);
	}

	/**
	 * Form security rules override the model: an entry "BO-FIELD-notnull" makes the field required
	 * and wins over "BO-FIELD-nullable"; without either, the BO item's own nullable flag decides.
	 */
	private boolean checkIsNullable(FormEngineContext formEngineContext, BOItemModel boItemModel) {
		BOModel boModel = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		List<String> securityList = FormEngineHelper.getInstance()
				.getFormBeforeLoadSecurityList(formEngineContext);
		if (securityList != null && securityList
				.contains(boModel.getName() + "-" + boItemModel.getName() + "-" + "notnull")) {
			return false;
		}
		if (securityList != null && securityList
				.contains(boModel.getName() + "-" + boItemModel.getName() + "-" + "nullable")) {
			return true;
		}
		return boItemModel.isNullable();
	}

}
