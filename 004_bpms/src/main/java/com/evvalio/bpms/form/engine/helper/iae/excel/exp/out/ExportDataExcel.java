/*
 * Builds an .xls workbook of form grid data with Apache POI HSSF, either filled with BO records or
 * as an empty import template with dropdown validation. exportData writes a title row, a
 * creation-date row, an author row, then one header cell per display-policy field. Unless the
 * template flag is set, it then writes one row per record, converting each value by component
 * type. Progress and a stop order pass through the IAEModel kept in IAECache under the cache id.
 * addValidationData, the style builders and setAlign support the header and data cells, and the
 * finished workbook goes to the inherited outputFile.
 */
package com.evvalio.bpms.form.engine.helper.iae.excel.exp.out;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.cache.iae.IAECache;
import com.evvalio.bpms.commons.cache.iae.model.IAEModel;
import com.evvalio.bpms.commons.log.sla.collection.core.SLATimeCollectionContext;
import com.evvalio.bpms.commons.log.sla.collection.core.collector.push.FormEnginePush;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.form.engine.FormEngineContext;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.form.engine.helper.iae.ImpExpHelper;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.base.FormUIManager;
import com.evvalio.bpms.ui.base.UIComponent;
import com.evvalio.bpms.ui.base.UIContextImpl;
import com.evvalio.bpms.ui.common.checkboxgroups.run.GridCheckboxGroups;
import com.evvalio.bpms.ui.common.combobox.FormUIComponentComboBoxImpl;
import com.evvalio.bpms.ui.common.combobox.FormUISelect2;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.BOQueryAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFDataValidation;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.RichTextString;

/**
 * Excel writer over AbstractExportFormGridData; the constructor hands every argument unchanged to
 * the parent, whose getters the methods here read.
 */
public class ExportDataExcel extends AbstractExportFormGridData {
	public ExportDataExcel(UserContext me, ProcessInstance processInst, TaskInstance taskInst, BOQueryAPI boQueryAPI, long total, BOModel boModel, FormItemModel formItemModel, String cacheId, JSONObject configJson) {
		super(me, processInst, taskInst, boQueryAPI, total, boModel, formItemModel, cacheId, configJson);
	}

	@Override
	public void exportData(List<BO> list) {
		// A missing isTpl key counts as false, so the default is a data export; true writes
		// headers with validation only and never reads the record list.
		boolean isTpl = getConfigJson().getBoolean("isTpl") == null ? false : getConfigJson().getBooleanValue("isTpl");

		// The progress entry is expected in IAECache under getCacheId(); its title names the
		// sheet, and row count and state are written back to it.
		IAEModel iaeModel = IAECache.getValue(getCacheId());// 获得此进度条数据
		iaeModel.setFileName(iaeModel.getFileName());

		// rowIndex is the last row written; after the three info rows it points at the header row
		// (index 3), and each record goes at rowIndex + 1.
		int rowIndex = 0, colIndex = 0;
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet(iaeModel.getTitle());
		HSSFRow row = null;
		HSSFCell cell = null;
		// Bordered text-format ("@") style shared by every non-currency data cell; setAlign
		// changes its alignment before each cell receives it.
		HSSFCellStyle multipleStyle = creatCellStyle(wb);
		HSSFDataFormat format = wb.createDataFormat();
		multipleStyle.setDataFormat(format.getFormat("@"));
		
		HSSFFont hf = wb.createFont();
		HSSFCellStyle cellStyle = creatCellStyle(wb);

		// 创建标题
		row = sheet.createRow(rowIndex);
		cell = row.createCell(0);
		
		// Font height is in twentieths of a point, so 300 gives a 15 pt title.
		HSSFCellStyle aws_head_cell = wb.createCellStyle();
		HSSFFont font = wb.createFont();
		font.setFontName("宋体");
		font.setFontHeight((short) 300);
		aws_head_cell.setFont(font);
		HSSFCellStyle aws_default_cell = wb.createCellStyle();
		HSSFFont defaultFont = wb.createFont();
		defaultFont.setFontName("宋体");
		aws_default_cell.setFont(defaultFont);
		
		cell.setCellStyle(aws_head_cell);
		cell.setCellValue(getI18nVal(getFormModel().getTitle()) + ":" + getI18nVal(getFormItemModel().getTitle()));
		rowIndex += 1;

		// 创建日期及制表信息
		row = sheet.createRow(rowIndex);
		cell = row.createCell(0);
		cell.setCellStyle(aws_default_cell);
		cell.setCellValue(getI18nVal("创建日期") + ":" + UtilDate.datetimeFormat(new Date()));
		rowIndex += 1;

		row = sheet.createRow(rowIndex);
		cell = row.createCell(0);
		cell.setCellStyle(aws_default_cell);
		cell.setCellValue(getI18nVal("制表信息") + ":" + getUserContext().getDepartmentModel().getPathNameOfCache() + "/" + getUserContext().getUserModel().getUserName());

		cell = row.createCell(1);
		cell.setCellStyle(aws_default_cell);
		// Second cell of the author row holds the process instance title, passed through
		// getI18nVal.
		cell.setCellValue(getI18nVal("标题") + "：" + getI18nVal(getProcessInst().getTitle()));
		rowIndex += 1;

		// 创建表头
		row = sheet.createRow(rowIndex);
		// headColumnIndex and i advance together, so header column n belongs to display-policy
		// entry n, and data columns follow the same order.
		int headColumnIndex = 0;
		FormEngineContext formEngineContext = getFormEngineContext();

		List<String> displayPolicy = getDisplayPolicy(formEngineContext);
		HSSFCellStyle columnType = wb.createCellStyle();
		columnType.setDataFormat(format.getFormat("@"));

		JSONObject KVSource = new JSONObject();
		JSONObject separatorJson = new JSONObject();
		for (int i = 0; i < displayPolicy.size(); i++) {
			String fieldName = displayPolicy.get(i);
			// The result is used without a check, so each display-policy name is expected to
			// resolve to a field of the BO model.
			BOItemModel model = BOCache.getInstance().getBOItemModelByItemName(getBoModel(), fieldName);
			int width = getColumnWidthNum(formEngineContext, model);
			sheet.setColumnWidth(headColumnIndex, width);

			// Columns not stored as NUMBER get the text format as their default style, so values
			// typed into them later stay text.
			if (!model.getColumnType().equals("NUMBER")) {
				sheet.setDefaultColumnStyle(i, columnType);
			}
			cell = row.createCell(headColumnIndex);
			setHeaderCellValue(wb, sheet, cell, formEngineContext, model, isTpl);
			cell.setCellStyle(creatHeadStyle(wb));

			// Validation is only added to templates; a failure sets the progress state to fail and
			// records an error, but the loop still moves on to the next column.
			if (isTpl) {
				// 增加数据验证
				try {
					addValidationData(getFormItemModel(), model, wb, sheet, cell, formEngineContext, getConfigJson().getString("boId"));
				} catch (Exception e) {
					e.printStackTrace();
					iaeModel.setState("fail");
					iaeModel.error(ResponseObject.newErrResponse(getI18nVal("处理单元格数据有效性时错误")).toString());
				}
			}

			headColumnIndex++;
		}

		Map<String, HSSFCellStyle> dataIndxStyle = new HashMap();
		// SLA timing starts before the record loop and the context is handed to outputFile at the
		// end.
		SLATimeCollectionContext slaContext = FormEnginePush.getInstance().begin();
		if (!isTpl) {
			// settingCache keeps the currency format string per field name, so the component
			// setting is parsed once per field rather than once per row.
			JSONObject settingCache = new JSONObject();
			for (BO boData : list) { // 遍历所有行数据
				// 收到停止指令则取消导出此文件
				if ("stop".equals(iaeModel.getOrder())) {
					IAECache.removeValue(iaeModel.getId());
					return;
				}
				row = sheet.createRow(rowIndex + 1);
				colIndex = 0;
				for (int i = 0; i < displayPolicy.size(); i++) { // 遍历所有列数据
					String fieldName = displayPolicy.get(i);
					BOItemModel itemModel = BOCache.getInstance().getBOItemModelByItemName(getBoModel(), fieldName); // 获得当前字段对应的数据结构

					cell = row.createCell(colIndex);
					setAlign(multipleStyle, FormEngineHelper.getInstance().getBOItemAlign(itemModel));
					cell.setCellStyle(multipleStyle);

					Object currentData = boData.get(itemModel.getName());
					// 如果是数值组件
					if (itemModel.getComponentId().equals("AWSUI.Number")) {
						try {
							cell.setCellValue(currentData.toString());
						} catch (Exception e) {
						}
					} else if (itemModel.getComponentId().equals("AWSUI.File")) {
						// Several attachments arrive joined by @@@@ and are shown comma-separated.
						if (currentData != null)
							cell.setCellValue(currentData.toString().replaceAll("@@@@", ",")); // 批量导出解析附件多件使用@@@@连接起来
					} else if (itemModel.getComponentId().equals("AWSUI.Textarea") || itemModel.getComponentId().equals("AWSUI.HTMLEditor")) {
						// Null becomes an empty string, then <br/> and __eol__ markers become CRLF
						// line breaks before the value is written as rich text.
						if (currentData == null)
							currentData = "";
						if (currentData.toString().toLowerCase().indexOf("<br/>") > -1)
							currentData = currentData.toString().replaceAll("<br/>", "\r\n");
						if (currentData.toString().toLowerCase().indexOf("__eol__") > -1)
							currentData = currentData.toString().replaceAll("__eol__", "\r\n");
						CreationHelper helper = wb.getCreationHelper();
						cell.setCellValue(helper.createRichTextString(currentData.toString()));
					} else if (itemModel.getComponentId().equals("AWSUI.Currency")) {
						// The value must parse as a double; a non-numeric value throws here and
						// the exception is not caught in this method. A null value leaves the cell empty.
						if (currentData != null) {
							cell.setCellValue(Double.parseDouble(currentData.toString()));
						}
						// dataIndxStyle holds one style per field id, built at that field's first
						// currency cell and reused for later rows.
						if (dataIndxStyle.get(itemModel.getId()) == null) {
							String formatStr = null;
							if (settingCache.containsKey(itemModel.getName())) {
								formatStr = settingCache.getJSONObject(itemModel.getName()).getString("formatStr");
							} else {
								JSONObject set = JSONObject.parseObject(itemModel.getComponentSetting());
								int point = 0;
								// Length is read as precision,scale and the scale sets the decimal
								// places. Example: length 16,2 gives pointstr .00, so a currency
								// symbol ¥ yields ¥#,##0.00; a length without a comma yields
								// ¥#,##0.
								if (itemModel.getLength().indexOf(",") > -1) {
									String[] length = itemModel.getLength().split(",");
									point = Integer.parseInt(length[1]);
								}
								String pointstr = "";
								if (point > 0) {
									pointstr += ".";
									for (int s = 0; s < point; s++) {
										pointstr += "0";
									}

								}
								formatStr = set.getString("currencySymbol") + "#,##0" + pointstr;
								JSONObject itemset = new JSONObject();
								itemset.put("formatStr", formatStr);
								settingCache.put(itemModel.getName(), itemset);

							}
							HSSFCellStyle numberStyle = creatCellStyle(wb);
							HSSFDataFormat formt = wb.createDataFormat();
							numberStyle.setDataFormat(formt.getFormat(formatStr));
							dataIndxStyle.put(itemModel.getId(), numberStyle);
						}

						cell.setCellStyle(dataIndxStyle.get(itemModel.getId()));
					} else {
						// Other components get the raw stored value; when it is non-empty, its
						// display text is looked up from the component's option list.
						if (currentData != null) {
							String value = currentData.toString();
							cell.setCellValue(value);

							if (!UtilString.isEmpty(value)) {
								UIComponent ui = FormUIManager.getInstance(itemModel, value);
								UIContextImpl uiContext = FormEngineHelper.getInstance().getUIContext(formEngineContext, getFormItemModel(), itemModel, boData.getId(), "", "");
								JSONObject config = ui.getConfigJson(itemModel, uiContext);
								String componentId = itemModel.getComponentId();
								String title = "显示值";
								String text = "";
								if (componentId.equals("AWSUI.ComboBox")) {
									JSONArray selectSource;
									String sep = ",";
									// KVSource caches the option list per field name, so a source
									// is loaded only for the first record that has a value in that
									// field.
									if (KVSource.containsKey(itemModel.getName())) {
										selectSource = (JSONArray)KVSource.get(itemModel.getName());
										sep = separatorJson.containsKey("separator") ? separatorJson.getString("separator") : ",";
									} else {
										// Before the first lookup every field of the record
										// becomes a string array, split on the separator when it
										// contains one, and this JSON goes to getSelect2Source as
										// the record context.
										JSONObject boJSON = boData.toJSONObject();
										for(Object tt : boJSON.keySet()) {
											String item = (String)boJSON.get(tt);
											if(item!=null && item.indexOf(sep)>-1) {
												boJSON.put(tt.toString(), item.split(sep));
											}else {
												String[] values = {item};
												boJSON.put(tt.toString(), values);
											}
										}
										selectSource = FormUISelect2.getSelect2Source(getUserContext(), itemModel, config.toString(), boJSON.toString());
										KVSource.put(itemModel.getName(), selectSource);
										if (config.containsKey("separator")) {
											separatorJson.put(itemModel.getName(), config.getString("separator"));
										}
									}
									// Each stored id is matched against option ids and matching
									// texts are joined with the separator. Example: value a,b with
									// options a→Alpha and b→Beta gives Alpha,Beta once the
									// trailing separator is cut.
									String values[] = value.split(sep);
									for (String v : values) {
										if (!UtilString.isEmpty(v)) {
											for (int j = 0; j < selectSource.size(); j++) {
												JSONObject item = selectSource.getJSONObject(j);
												if (v.equals(item.getString("id"))) {
													text += item.getString("text") + sep;
												}
											}
										}
									}
									if (text.endsWith(sep)) {
										text = text.substring(0, text.length() - 1);
									}
								} else if (componentId.equals("AWSUI.RadioGroups")) {
									JSONArray radioSource;
									if (KVSource.containsKey(itemModel.getName())) {
										radioSource = (JSONArray) KVSource.get(itemModel.getName());
									} else {
										GridCheckboxGroups gridCheckboxGroups = new GridCheckboxGroups();
										// Radio options come from the component setting after
										// executeAtScript runs on it for the current user, turned
										// by GridCheckboxGroups into a value/label array.
										String data = gridCheckboxGroups.getConfig(uiContext, SDK.getRuleAPI().executeAtScript(itemModel.getComponentSetting(), super.getUserContext()));
										radioSource = UtilSerialize.parseArray(data);
										KVSource.put(itemModel.getName(), radioSource);
									}
									for (int j = 0; j < radioSource.size(); j++) {
										JSONObject json = radioSource.getJSONObject(j);
										// The label of the last option whose value equals the
										// whole stored value is kept.
										if (value.equals(json.getString("value"))) {
											text = json.getString("label");
										}
									}
								} else if (componentId.equals("AWSUI.CheckboxGroups")) {
									JSONArray checkboxSource;
									if (KVSource.containsKey(itemModel.getName())) {
										checkboxSource = (JSONArray) KVSource.get(itemModel.getName());
									} else {
										GridCheckboxGroups gridCheckboxGroups = new GridCheckboxGroups();
										String data = gridCheckboxGroups.getConfig(uiContext, SDK.getRuleAPI().executeAtScript(itemModel.getComponentSetting(), super.getUserContext()));
										checkboxSource = UtilSerialize.parseArray(data);
										KVSource.put(itemModel.getName(), checkboxSource);

									}
									// Checkbox values are split on comma only; matching labels are
									// appended with a comma, and a trailing comma is trimmed after
									// each value.
									String values[] = value.split(",");
									for (String v : values) {
										if (!UtilString.isEmpty(v)) {
											for (int j = 0; j < checkboxSource.size(); j++) {
												JSONObject item = checkboxSource.getJSONObject(j);
												if (v.equals(item.getString("value"))) {
													text += item.getString("label") + ",";
												}
											}
											if (text.endsWith(",")) {
												text = text.substring(0, text.length() - 1);
											}
										}
									}
								}
							}
						} else {
							// A null value still gets an explicit empty string.
							cell.setCellValue("");
						}
					}
					colIndex++;
				}
				rowIndex++;
				// Because rowIndex started at 3, nowNum is 4 after the first record, that is
				// records written plus three.
				iaeModel.setNowNum(rowIndex);
			}
		}
		// Reached directly when isTpl is true, and after the record loop otherwise.
		iaeModel.setState("writing");

		// The event name is downloadtplbefore for templates and exportafter for data exports.
		outputFile(iaeModel, wb, formEngineContext, isTpl ? "downloadtplbefore" : "exportafter", isTpl, slaContext);
	}

	/**
	 * 增加数据有效性
	 * 
	 * @param formItemModel
	 * @param model
	 * @param wb
	 * @param sheet
	 * @param cell
	 * @param context
	 * @param boId
	 */
	private static void addValidationData(FormItemModel formItemModel, BOItemModel model, HSSFWorkbook wb, HSSFSheet sheet, HSSFCell cell, FormEngineContext context, String boId) {
		// The component config is built with an empty value and the given boId, to read the option
		// data and the exportDataValidity flag.
		UIComponent ui = FormUIManager.getInstance(model, "");
		UIContextImpl uiContext = FormEngineHelper.getInstance().getUIContext(context, formItemModel, model, boId, "", "");
		JSONObject config = ui.getConfigJson(model, uiContext);
		String[] groups = null;
		StringBuilder promptStr = new StringBuilder();
		List<String> list = new ArrayList<String>();
		List<String> promptList = new ArrayList<String>();
		FormModel formModel = FormCache.getInstance().getModel(formItemModel.getFormId());
		// i18n lookups for option labels fall back to the _bpm.portal app when the form is not in
		// FormCache.
		String appId = "_bpm.portal";
		if (formModel != null) {
			appId = formModel.getAppId();
		}
		// Radio groups and combo boxes return without validation when exportDataValidity is
		// missing or false; any other component leaves both lists empty, so nothing is added.
		if (model.getComponentId().equals("AWSUI.RadioGroups")) {
			boolean isExportDataValidity = config.getBoolean("exportDataValidity") == null ? false : config.getBooleanValue("exportDataValidity");
			if (!isExportDataValidity) {
				return;
			}
			JSONArray data = config.getJSONArray("data");
			for (Object obj : data) {
				JSONObject jo = (JSONObject) obj;
				list.add(jo.getString("value"));
				promptList.add(jo.getString("value") + ":" + I18nRes.findValue(appId, uiContext.getUserContext().getLanguage(), jo.getString("label")));
			}
		}

		if (model.getComponentId().equals("AWSUI.ComboBox")) {
			boolean isExportDataValidity = config.getBoolean("exportDataValidity") == null ? false : config.getBooleanValue("exportDataValidity");
			if (!isExportDataValidity) {
				return;
			}
			// An inline dataSource is used when present, otherwise the component's SQL source is
			// run; an error there is ignored and the column gets no list.
			JSONArray data = config.getJSONArray("dataSource");
			if (data == null) {
				try {
					data = JSONArray.parseArray(FormUIComponentComboBoxImpl.getComboboxSource(uiContext.getUserContext(), model, "{}", config.toString(), config.getJSONObject("data").getString("sql"), ""));
				} catch (Exception e) {

				}
			}
			if (data != null) {
				for (Object obj : data) {
					JSONObject jo = (JSONObject) obj;
					list.add(jo.getString("value"));
					promptList.add(jo.getString("value") + ":" + I18nRes.findValue(appId, uiContext.getUserContext().getLanguage(), jo.getString("label")));
				}
			}
		}
		if (list.size() > 0) {
			// Nullable fields get an empty first entry so a blank cell passes the list check; the
			// prompt text lists only value:label lines.
			if (model.isNullable()) {
				List<String> withEmpty = new ArrayList<String>();
				withEmpty.add("");
				withEmpty.addAll(list);
				list.clear();
				list.addAll(withEmpty);
			}
			groups = list.toArray(new String[list.size()]);
			for (String value : promptList) {
				promptStr.append(value).append("\n");
			}
		}
		// Multi-select combo boxes get only a prompt naming the separator and listing the values,
		// over the row bounds 4 and 500 of this column, and no list rule.
		if (model.getComponentId().equals("AWSUI.ComboBox") && config.containsKey("multiple") && config.getBoolean("multiple")) {
			promptStr.toString();
			ImpExpHelper.setHSSFPrompt(sheet, "请填写值，多个用" + config.getString("separator") + "隔开", "参考值\n" + promptStr.toString(), 4, 500, cell.getColumnIndex(), cell.getColumnIndex());
			return;
		}
		if (groups != null && groups.length > 0) {
			// setDataValidation may return null; only a non-null rule gets the 参考值 prompt box and
			// is added to the sheet.
			HSSFDataValidation v = ImpExpHelper.setDataValidation(wb, 4, cell.getColumnIndex(), 500, cell.getColumnIndex(), groups);
			if (v != null) {
				v.createPromptBox("参考值", promptStr.toString());
				sheet.addValidationData(v);
			}
		}

	}

	/**
	 * 获得单元格表头样式
	 * 
	 * @param wb
	 * @return
	 */
	private HSSFCellStyle creatHeadStyle(HSSFWorkbook wb) {
		// Grey 25% solid fill with a bold 12 pt centered font over the thin black borders from
		// creatCellStyle; exportData builds a new one for each header cell.
		HSSFCellStyle cellStyle = creatCellStyle(wb);
		cellStyle.setFillForegroundColor(HSSFColor.GREY_25_PERCENT.index);
		cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		HSSFFont hf = wb.createFont();
		hf.setFontHeightInPoints((short) 12);
		hf.setBold(true);
		cellStyle.setFont(hf);
		cellStyle.setAlignment(HorizontalAlignment.CENTER);
		return cellStyle;
	}

	/**
	 * 获得单元格样式
	 * 
	 * @param wb
	 * @return
	 */
	private HSSFCellStyle creatCellStyle(HSSFWorkbook wb) {
		// Thin black border on all four sides; callers add data formats, fills and fonts on top.
		HSSFCellStyle cellStyle = wb.createCellStyle();
		cellStyle.setBorderBottom(BorderStyle.THIN); // 下边框
		cellStyle.setBottomBorderColor(HSSFColor.BLACK.index);// 设置边框颜色

		cellStyle.setBorderLeft(BorderStyle.THIN);// 左边框
		cellStyle.setLeftBorderColor(HSSFColor.BLACK.index);

		cellStyle.setBorderRight(BorderStyle.THIN);// 右边框
		cellStyle.setRightBorderColor(HSSFColor.BLACK.index);

		cellStyle.setBorderTop(BorderStyle.THIN);// 上边框
		cellStyle.setTopBorderColor(HSSFColor.BLACK.index);

		return cellStyle;
	}

	/**
	 * 设置内容的样式
	 * 
	 * @param cellStyle
	 * @param align
	 */
	private void setAlign(HSSFCellStyle cellStyle, String align) {
		// Any value other than center or right, including an empty string, falls to left; a null
		// align throws NullPointerException, as a switch on a null String does.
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
