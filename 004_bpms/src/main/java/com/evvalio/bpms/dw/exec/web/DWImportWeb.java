/*
 * Drives the data-window import flow, from building Excel templates to running and reporting
 * background validation and import jobs. getFormItems reads a view's "importDWData" toolbar button
 * config and keeps only forms that hasBindToDw finds in the process group. For each enabled add or
 * update strategy it writes an .xls template through getUrl, with header prompts from
 * getBoValidFields. checkExcelFile registers a BOImport under a new UUID and records the step in
 * ImportTaskCache under a client-IP, view and user key. The polling, re-validation, execute,
 * result and cleanup calls then reuse that id and that key, while configUtil is built lazily and
 * shared by the view lookups.
 */
package com.evvalio.bpms.dw.exec.web;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.FormSetModel;
import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.dw.design.cache.DWCache;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.ToolbarModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.toolbar.ButtonModel;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.dw.exec.config.ConfigUtil;
import com.evvalio.bpms.dw.exec.imp.BatchImport;
import com.evvalio.bpms.dw.exec.imp.cache.ImportManager;
import com.evvalio.bpms.dw.exec.imp.cache.ImportTaskCache;
import com.evvalio.bpms.dw.exec.imp.cache.ValidateProgressCache;
import com.evvalio.bpms.dw.exec.imp.impl.BOImport;
import com.evvalio.bpms.dw.exec.imp.model.ValidateResult;
import com.evvalio.bpms.dw.exec.imp.util.ImportUtil;
import com.evvalio.bpms.form.design.cache.FormCache;
import com.evvalio.bpms.form.design.model.FormModel;
import com.evvalio.bpms.org.expimp.util.ExportExcelUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.ui.base.FormUIManager;
import com.evvalio.bpms.ui.base.UIComponentModel;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;

public class DWImportWeb extends ActionWeb 
{

	/**
	 * Loaded only when processGroupId is non-empty; otherwise it stays null and is passed that way
	 * to ConfigUtil and read in checkExcelFile.
	 */
	protected DWModel dwModel;
	protected ConfigUtil configUtil = null;
	protected String processGroupId = "";
	protected String appId;

	public DWImportWeb(UserContext user, String appId, String processGroupId) 
	{
		super(user);
		this.appId = appId;
		this.processGroupId = processGroupId;
		if (UtilString.isNotEmpty(processGroupId)) 
		{
			dwModel = DWCache.getInstance().getModel(appId, processGroupId);
		}
	}

	public String getFormItems(String dwViewId) 
	{
		ResponseObject ro = ResponseObject.newOkResponse();
		DataView view = getConfigUtil().getViewById(dwViewId);
		if (view == null) 
		{
			// When the requested view id is unknown, the entry stored under key 0 of the view map
			// is used and its id replaces dwViewId; with no views at all an HTML not-found page is
			// returned instead of the JSON response.
			HashMap views = getConfigUtil().getAllViews();
			if (views.size() > 0) 
			{
				view = (DataView) views.get(0);
				dwViewId = view.getId();
			} 
			else 
			{
				return AlertWindow.getNotFoundMessagePage(
						I18nRes.findValue("_bpm.platform", "暂无可用的模型配置"),
						I18nRes.findValue("_bpm.platform", "请点击左侧新建按钮进行操作"));
			}
		}

		String importConfig = "";
		ToolbarModel tb = getConfigUtil().getViewModelById(dwViewId).getToolbar();
		List<ButtonModel> buttons = tb.getButton();
		// Only the first button referencing importDWData supplies the config; if none exists
		// importConfig stays empty and the "no import rules" message is returned.
		for (ButtonModel but : buttons) 
		{
			if ("importDWData".equals(but.getRefbuttonid())) 
			{
				importConfig = but.getConfig();
				break;
			}
		}
		if (UtilString.isNotEmpty(importConfig)) 
		{
			// The config is a JSON array with one entry per form, each carrying formDefId, maxRow,
			// the add/update flags and an importStrategy object with per-strategy boList arrays.
			JSONArray configArr = JSONArray.parseArray(importConfig);
			JSONArray configArrNew = new JSONArray();
			for (Object o : configArr) 
			{
				JSONObject config = (JSONObject) o;
				// Unbound forms are dropped here, so configArrNew and the generated templates
				// cover only forms reachable from the process group.
				if(!hasBindToDw(config.getString("formDefId"))) 
				{
					continue;//未绑定到表单则不显示
				}
				
				String formDefIdRef = "";
				// formDefId has the "processDefId|formId" shape that hasBindToDw matches, so index
				// 1 is the form id: "p1|f9" gives "f9"; with no pipe the lookup uses "" and
				// formName keeps its configured value when no model is found.
				if ((config.getString("formDefId").split("\\|")).length >= 2) 
				{
					formDefIdRef = config.getString("formDefId").split("\\|")[1];
				}

				FormModel formModel = FormCache.getInstance().getModel(formDefIdRef);
				if (formModel != null) 
				{
					// The form title overwrites formName, and that value becomes templateName, the
					// prefix of the generated file name.
					config.put("formName", formModel.getTitle());
				}
				// maxRow becomes the last row of every validation range built below, so a maxRow
				// of 500 covers data rows 1 to 500.
				int maxRow = config.getInteger("maxRow");
				if (config.getBoolean("enableAddImport")) 
				{
					String templateShowName = config.getString("formExcelShowName");
					String templateName = config.getString("formName");
					JSONArray sheetInfos = new JSONArray();
					JSONObject addImport = config.getJSONObject("importStrategy").getJSONObject("addImport");
					JSONArray boList = addImport.getJSONArray("boList");
					// Each BO in boList becomes one sheet, in list order; the first BO is treated
					// as the main one and gets no index column.
					for (int i = 0; i < boList.size(); i++) 
					{
						JSONObject bo = (JSONObject) boList.get(i);
						JSONObject sheetInfo = new JSONObject();
						BOModel boModel = BOCache.getInstance().getModelByEntityName(bo.getString("boDefName"));
						if (boModel != null) 
						{
							sheetInfo.put("sheetName", boModel.getTitle());
						}

						String titles = "";
						JSONArray boItems = bo.getJSONArray("boItems");

						// For every BO after the first, a _mainIndex column is inserted at
						// position 0 of the config's own boItems array, so the returned config
						// contains it too and every real field shifts one column right; it has no
						// BO item model, so it gets no prompt but still counts as column 0.
						if (i > 0) 
						{
							JSONObject mainIndex = new JSONObject();
							mainIndex.put("name", "_mainIndex");
							mainIndex.put("title", I18nRes.findValue("_bpm.platform", "主序列(*)"));
							boItems.add(0, mainIndex);
						}

						JSONArray validFields = getBoValidFields(bo.getString("boDefName"), boItems, maxRow);
						sheetInfo.put("validFields", validFields);

						// Required fields (non-nullable models) get a "(*)" suffix; items without
						// a model count as nullable, so A required and B optional give "A(*),B".
						for (Object o2 : boItems) 
						{
							JSONObject boItem = (JSONObject) o2;
							BOItemModel boItemModel = BOCache.getInstance().getBOItemModelByBOName(bo.getString("boDefName"),
									boItem.getString("name"));
							boolean isNullable = true;
							if (boItemModel != null) 
							{
								isNullable = boItemModel.isNullable();
							}
							if (!isNullable) 
							{
								titles += boItem.getString("title") + "(*),";
							} else {
								titles += boItem.getString("title") + ",";
							}
						}
						// Drops the trailing comma left by the loop; an empty boItems leaves
						// titles as "".
						if (titles.length() > 0) 
						{
							titles = titles.substring(0, titles.length() - 1);
						}
						sheetInfo.put("titles", titles);
						sheetInfos.add(sheetInfo);
					}
					// getUrl writes the workbook to disk and returns its download URL, which the
					// client uses to fetch the add-import template.
					String url = getUrl("import_template", "ide_import", templateName, templateShowName, sheetInfos);
					config.put("addImportTemplateUrl", url);

				}
				// Mirrors the add branch with the updateImport strategy and a different file
				// value; getBooleanValue yields false when the flag key is absent.
				if (config.getBooleanValue("enableupdateimport")) 
				{
					String templateShowName = config.getString("formExcelShowName");
					String templateName = config.getString("formName");
					JSONArray sheetInfos = new JSONArray();
					JSONObject updateImport = config.getJSONObject("importStrategy").getJSONObject("updateImport");
					JSONArray boList = updateImport.getJSONArray("boList");
					for (int i = 0; i < boList.size(); i++) 
					{
						JSONObject bo = (JSONObject) boList.get(i);
						JSONObject sheetInfo = new JSONObject();
						BOModel boModel = BOCache.getInstance().getModelByEntityName(bo.getString("boDefName"));
						if (boModel != null) 
						{
							sheetInfo.put("sheetName", boModel.getTitle());
						}

						String titles = "";
						JSONArray boItems = bo.getJSONArray("boItems");

						if (i > 0) 
						{
							JSONObject mainIndex = new JSONObject();
							mainIndex.put("name", "_mainIndex");
							mainIndex.put("title", I18nRes.findValue("_bpm.platform", "主序列(*)"));
							boItems.add(0, mainIndex);
						}

						JSONArray validFields = getBoValidFields(bo.getString("boDefName"), boItems, maxRow);
						sheetInfo.put("validFields", validFields);
						for (Object o2 : boItems) 
						{
							JSONObject boItem = (JSONObject) o2;
							BOItemModel boItemModel = BOCache.getInstance().getBOItemModelByBOName(bo.getString("boDefName"),
									boItem.getString("name"));
							boolean isNullable = true;
							if (boItemModel != null) 
							{
								isNullable = boItemModel.isNullable();
							}
							if (!isNullable) 
							{
								titles += boItem.getString("title") + "(*),";
							} else {
								titles += boItem.getString("title") + ",";
							}
						}
						if (titles.length() > 0) 
						{
							titles = titles.substring(0, titles.length() - 1);
						}
						sheetInfo.put("titles", titles);
						sheetInfos.add(sheetInfo);
					}
					String url = getUrl("update_template", "ide_import", templateName, templateShowName, sheetInfos);
					config.put("updateImportTemplateUrl", url);
				}
				configArrNew.add(config);
			}
			// If every entry was filtered out, the client gets the same message as when no import
			// config exists.
			if (configArrNew.size() == 0) 
			{
				ro.put("msg", I18nRes.findValue("_bpm.platform", "暂时没有配置导入规则"));
			} 
			else 
			{
				ro.put("configArr", configArrNew);
			}
		} 
		else 
		{
			ro.put("msg", I18nRes.findValue("_bpm.platform", "暂时没有配置导入规则"));
		}
		// The server instance name is added on every successful path, including the message-only
		// responses.
		String BPMNHostName = AWSServerConf.getInstanceName();
		ro.put("BPMNHostName", BPMNHostName);

		return ro.toString();
	}

	/**
	 * Builds one HSSF sheet per sheetInfo with a header row, header-cell prompts, text formats and
	 * data validations, saves it under the tmp profile, and returns the download URL.
	 */
	private String getUrl(String fileValue, String groupValue, String templateName, String templateShowName,
			JSONArray sheetInfos) 
	{
		HSSFWorkbook workbook = new HSSFWorkbook();
		ExportExcelUtil eeu = null;
		List<HSSFSheet> sheetList = new ArrayList<HSSFSheet>();
		for (int i = 0; i < sheetInfos.size(); i++) 
		{
			JSONObject sheetInfo = (JSONObject) sheetInfos.get(i);
			String sheetName = sheetInfo.getString("sheetName");
			// The comma-joined titles from getFormItems are split back into header cells, one per
			// column in boItems order.
			String[] titleArr = sheetInfo.getString("titles").split(",");
			JSONArray validFields = new JSONArray();
			if (sheetInfo.containsKey("validFields")) 
			{
				validFields = sheetInfo.getJSONArray("validFields");
			}
			HSSFSheet sheet = workbook.createSheet();
			int index = workbook.getSheetIndex(sheet);
			workbook.setSheetName(index, sheetName);
			// eeu is replaced for each sheet, so after the loop it wraps the last sheet; the
			// validation pass and the final export both use that instance, and all sheets share
			// one workbook.
			eeu = new ExportExcelUtil(workbook, sheet);
			int rowNO = 0;
			eeu.createColumnHeader(sheet, rowNO, 500, titleArr);
			// "@" is Excel's Text format; it is applied only to text-type columns so typed values
			// such as leading-zero codes stay strings.
			CellStyle css = workbook.createCellStyle();
			DataFormat format = workbook.createDataFormat();
			css.setDataFormat(format.getFormat("@"));
			// 对不同的单元格进行批注
			for (int j = 0; j < validFields.size(); j++) 
			{
				JSONObject validField = (JSONObject) validFields.get(j);
				String promptTitle = validField.getString("promptTitle"); // 提示标题
				String promptContent = validField.getString("promptContent"); // 提示内容
				int firstCol = validField.getInteger("firstCol"); // 起始列
				int endCol = validField.getInteger("endCol"); // 结束列
				// The prompt range is row 0 to row 0, so the comment sits on the header cell of
				// each described column only.
				ImportUtil.getInstance().setHSSFPrompt(sheet, promptTitle, promptContent, 0, 0, firstCol, endCol);
				// 设置单元格内容为字符串
				try {
					// Takes the part of the prompt between the field-type label and the UI
					// component label; if either label is missing, indexOf returns -1, substring
					// throws, and the empty catch leaves the column's default style.
					String type = promptContent.substring(promptContent.indexOf("字段类型"), promptContent.indexOf("UI组件"));
					if (type.contains("文本")) 
					{
						sheet.setDefaultColumnStyle(firstCol, css);
					}
				} catch (Exception e) 
				{
				}
			}
			sheetList.add(sheet);
		}
		// Validations are added in a second pass once all sheets exist; index i lines up sheetList
		// with sheetInfos because each sheetInfo produced exactly one sheet.
		for (int i = 0; i < sheetList.size(); i++) 
		{
			JSONObject sheetInfo = (JSONObject) sheetInfos.get(i);
			JSONArray validFields = new JSONArray();
			if (sheetInfo.containsKey("validFields")) 
			{
				validFields = sheetInfo.getJSONArray("validFields");
			}
			ImportUtil.getInstance().addValidationData(getContext(), eeu, sheetList.get(i), validFields); // 添加约束
		}
		// Targets the platform tmp profile under groupValue/fileValue; the stored name gets
		// templateName and an underscore as a prefix, while the name shown on download is
		// templateShowName plus ".xls".
		DCContext dc = new DCContext(getContext(), DCProfileManager.getDCProfile("_bpm.platform", "tmp"),
				"_bpm.platform", groupValue, fileValue, "template.xls");
		dc.setFileName(templateName + "_" + dc.getFileName());
		dc.setFileNameShow(templateShowName + ".xls");
		String fileName = dc.getFileName();
		File file = new File(dc.getPath(), fileName);
		// Directories and an empty placeholder file are created only when the parent folder is
		// missing; an IOException is printed and the method continues.
		if (!file.getParentFile().exists()) 
		{
			file.getParentFile().mkdirs();
			try {
				file.createNewFile();
			} catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		String xlsFile = dc.getDownloadURL();
		String filepath = dc.getFilePath();
		// eeu is null only when sheetInfos is empty; then nothing is exported but the URL is still
		// returned.
		if (eeu != null) 
		{
			eeu.exportExcel(filepath);
		}
		return xlsFile;
	}

	/**
	 * Produces one prompt/validation descriptor per boItem that resolves to a BO item model; the
	 * column is the item's position in boItems, so unresolved items leave a column gap. Rows start
	 * at 1 because row 0 holds the headers.
	 */
	public JSONArray getBoValidFields(String entityName, JSONArray boItems, int endRow) 
	{
		JSONArray validFields = new JSONArray();
		for (int i = 0; i < boItems.size(); i++) 
		{
			JSONObject boItemJ = (JSONObject) boItems.get(i);
			String boName = boItemJ.getString("name");
			BOItemModel boItemModel = BOCache.getInstance().getBOItemModelByBOName(entityName, boName);
			if (boItemModel != null) 
			{
				JSONObject validField = new JSONObject();
				validField.put("boName", boName); // 字段标识
				validField.put("entityName", entityName); // BO实体标识
				validField.put("firstRow", 1); // 起始行
				validField.put("endRow", endRow);
				validField.put("firstCol", i); // 起始列
				validField.put("endCol", i); // 结束列

				validField.put("appId", getAppContext().getId()); // 应用Id
				StringBuilder text = new StringBuilder();
				text.append(I18nRes.findValue("_bpm.platform", "字段名") + "：").append(boItemModel.getName()).append("\n");
				text.append(I18nRes.findValue("_bpm.portal", "字段类型") + "：");
				// Only the four known column types get a label; any other type leaves the text
				// after the field-type label empty.
				if ("TEXT".equals(boItemModel.getColumnType())) 
				{
					text.append(I18nRes.findValue("_bpm.platform", "文本"));
				} 
				else if ("NUMBER".equals(boItemModel.getColumnType())) 
				{
					text.append(I18nRes.findValue("_bpm.platform", "数值"));
				} 
				else if ("DATE".equals(boItemModel.getColumnType())) 
				{
					text.append(I18nRes.findValue("_bpm.platform", "日期"));
				} 
				else if ("BIGTEXT".equals(boItemModel.getColumnType())) 
				{
					text.append(I18nRes.findValue("_bpm.platform", "大文本"));
				}
				
				UIComponentModel uiComponentModel = FormUIManager.getUIComponentModel(boItemModel.getComponentId());
				if (uiComponentModel != null)
				{
					text.append("\n").append("UI" + I18nRes.findValue("_bpm.platform", "组件") + "：")
					.append(uiComponentModel.getTitle());
				}	
				
				// Length is reported for every type except DATE.
				if (!"DATE".equals(boItemModel.getColumnType())) 
				{
					text.append("\n").append(I18nRes.findValue("_bpm.platform", "长度") + "：").append(boItemModel.getLength());
				}

				String title = I18nRes.findValue("_bpm.platform", "请不要修改该单元格的内容");
				validField.put("promptTitle", title);
				validField.put("promptContent", text.toString());
				validFields.add(validField);
			}
		}
		return validFields;
	}

	/**
	 * Lazily creates the shared ConfigUtil; if construction throws, the exception is printed, null
	 * is returned, and the next call tries again.
	 */
	protected ConfigUtil getConfigUtil() 
	{
		if (configUtil == null) 
		{
			try {
				configUtil = new ConfigUtil(getContext(), dwModel);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return configUtil;
	}

	/**
	 * Starts validation of uploaded files for a view and returns the new import id at once; the
	 * client polls getCheckPorgress with that id.
	 */
	public String checkExcelFile(String dwViewId, String importFiles, String importStrategy)
	{
		ResponseObject ro = ResponseObject.newOkResponse();
		DataView view = getConfigUtil().getViewById(dwViewId);
		if (view == null) 
		{
			HashMap views = getConfigUtil().getAllViews();
			if (views.size() > 0) 
			{
				view = (DataView) views.get(0);
				dwViewId = view.getId();
			} 
			else 
			{
				return AlertWindow.getNotFoundMessagePage(
						I18nRes.findValue("_bpm.platform", "暂无可用的模型配置"),
						I18nRes.findValue("_bpm.platform", "请点击左侧新建按钮进行操作"));
			}
		}
		// The view label is passed to BOImport as the data-window title.
		String dwTitle = view.getLabel();

		String importConfig = "";
		ToolbarModel tb = getConfigUtil().getViewModelById(dwViewId).getToolbar();
		List<ButtonModel> buttons = tb.getButton();
		for (ButtonModel but : buttons) 
		{
			if ("importDWData".equals(but.getRefbuttonid())) 
			{
				importConfig = but.getConfig();
				break;
			}
		}
		Map<String, String> filePaths = new HashMap<String, String>();
		// importFiles maps keys to uploaded file names, each resolved in the tmp profile under
		// ide_import/ide_file; any path that resolves outside that folder, such as "../x.xls", is
		// skipped and never reaches the import.
		if (UtilString.isNotEmpty(importFiles)) 
		{
			JSONObject fileNames = JSONObject.parseObject(importFiles);
			for (String key : fileNames.keySet()) 
			{
				DCContext dc = new DCContext(getContext(), DCProfileManager.getDCProfile("_bpm.platform", "tmp"),
						"_bpm.platform", "ide_import", "ide_file", fileNames.getString(key));
				String filePath = dc.getFilePath();
				if (!isInsideFolder(dc.getPath(), filePath))
				{
					continue;
				}
				filePaths.put(key, filePath);
			}
		}

		// A fresh UUID per call, so each check creates a separate job; earlier jobs stay in
		// ImportManager until removeImpCache removes them.
		String importId = UUIDGener.getUUID();
		BatchImport batchImport = new BOImport(importId, getContext().getSessionId(), appId, processGroupId, filePaths,
				importConfig, importStrategy, dwTitle, dwViewId);
		// The job is registered before the validation thread starts, so it is already in
		// ImportManager when validate(importId, null) runs.
		ImportManager.getInstance().put(importId, batchImport, true);
		JSONObject importInfo = new JSONObject();
		importInfo.put("importId", importId);
		importInfo.put("step", "validate");
		importInfo.put("dwId", dwModel.getId());
		importInfo.put("dwViewId", dwViewId);
		importInfo.put("importStrategy", importStrategy);
		importInfo.put("header", "");
		// The key is clientIP_dwViewId_uid; reCheckExcelFile, removeImpCache and getImportTaskByIp
		// rebuild the same string, and a new check from the same user, IP and view overwrites the
		// earlier entry.
		ImportTaskCache.getInstance().put(getContext().getClientIP() + "_" + dwViewId + "_" + getContext().getUID(),
				importInfo);

		// Validation runs on a plain new thread with no header mapping; reCheckExcelFile runs it
		// again with the mapping the user chose.
		new Thread() {
			@Override
			public void run() 
			{
				ImportUtil.getInstance().validate(importId, null);

			}
		}.start();

		ro.put("id", importId);
		return ro.toString();
	}

	/**
	 * Canonical paths resolve ".." and links before comparing. The separator is appended so base
	 * "/tmp/a" does not accept "/tmp/ab/f.xls". Any IOException counts as outside.
	 */
	private static boolean isInsideFolder(String folder, String filePath)
	{
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Re-runs validation for an existing job with a user-chosen header mapping instead of creating
	 * a new BOImport.
	 */
	public String reCheckExcelFile(String id, String header, String dwViewId) 
	{
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject headers = JSONObject.parseObject(header);
		// Progress is reset to 0 before the thread starts, so a poll right after this call does
		// not read the previous run's finished value.
		ValidateProgressCache.putProgress(id, 0);
		JSONObject importInfo = ImportTaskCache.getInstance().get(getContext().getClientIP() + "_" + dwViewId + "_" + getContext().getUID());
		if (importInfo != null) 
		{
			// The raw header string is stored in the task entry so getImportTaskByIp can restore
			// the mapping; the parsed object goes to validate.
			importInfo.put("header", header);
			ImportTaskCache.getInstance().put(getContext().getClientIP() + "_" + dwViewId + "_" + getContext().getUID(),
					importInfo);
		}
		new Thread() {
			@Override
			public void run() 
			{
				ImportUtil.getInstance().validate(id, headers);
			}
		}.start();

		ro.put("id", id);
		return ro.toString();
	}

	public String getCheckPorgress(String id) 
	{
		ResponseObject result = ResponseObject.newOkResponse();
		// An empty id reports 100, which a polling client reads as finished.
		int progress = 100;
		String validateResult = "";
		if (!UtilString.isEmpty(id)) 
		{
			BatchImport batchImport = ImportManager.getInstance().get(id);
			if (batchImport != null) 
			{
				// The current session id is written onto the job and the job put back, so later
				// background work carries the caller's latest session.
				batchImport.setSid(getContext().getSessionId());
				ImportManager.getInstance().put(id, batchImport, true);
			}
			progress = ImportUtil.getInstance().getValidateProgress(id);
		}
		result.put("progress", progress);
		return result.toString();
	}

	/**
	 * Starts the import for a validated job on a new thread and answers "ok" at once; progress
	 * comes from getImportProcess.
	 */
	public String executeImportEvent(String id) 
	{
		ResponseObject ro = ResponseObject.newOkResponse();
		BatchImport batchImport = ImportManager.getInstance().get(id);
		if (batchImport != null) 
		{
			batchImport.setSid(getContext().getSessionId());
			ImportManager.getInstance().put(id, batchImport, true);
		}
		new Thread() {
			@Override
			public void run() 
			{
				ImportUtil.getInstance().executeImport(id);

			}
		}.start();

		ro.put("result", "ok");
		return ro.toString();
	}

	// 获取导入的进度
	public String getImportProcess(String id) 
	{
		ResponseObject ro = ResponseObject.newOkResponse();
		int progress = 100;
		if (!UtilString.isEmpty(id)) 
		{
			BatchImport batchImport = ImportManager.getInstance().get(id);
			if (batchImport != null) 
			{
				batchImport.setSid(getContext().getSessionId());
				ImportManager.getInstance().put(id, batchImport, true);
			}
			progress = ImportUtil.getInstance().getImportProgress(id);
		}
		ro.put("progress", progress);
		return ro.toString();
	}

	// 停止导入
	public String stopImport(String id) 
	{
		ResponseObject ro = ResponseObject.newOkResponse();
		if (!UtilString.isEmpty(id)) 
		{
			// Nothing is stopped for an empty id, but the response is "ok" either way.
			ImportUtil.getInstance().stopImport(id);
		}
		ro.put("result", "ok");
		return ro.toString();
	}

	// 移除导入缓存
	public String removeImpCache(String id, String dwViewId) 
	{
		ResponseObject ro = ResponseObject.newOkResponse();
		// Removes both the job and the per-user task entry, so getImportTaskByIp afterwards
		// returns no importInfo for this view.
		ImportManager.getInstance().remove(id, true);
		ImportTaskCache.getInstance().remove(getContext().getClientIP() + "_" + dwViewId + "_" + getContext().getUID(),
				true);
		return ro.toString();
	}

	/**
	 * Builds the validation summary; an explicit header mapping wins, otherwise a default mapping
	 * is derived from the sheet headers found during validation.
	 */
	public String getCheckResult(String id, String header) 
	{
		System.err.println("---------------getCheckResult---------------");
		ResponseObject result = ResponseObject.newOkResponse();
		Map<String, Map<String, List<String>>> sheetHeader = ImportUtil.getInstance().getSheetHeader(id);
		JSONObject defaultHeader = ImportUtil.getInstance().getDefaultHeader(id);
		JSONObject boDefNameMap = ImportUtil.getInstance().getBoDefNameMap(id);
		JSONObject headerMap = new JSONObject();
		if (UtilString.isNotEmpty(header)) 
		{
			headerMap = JSONObject.parseObject(header);
		} 
		else if (sheetHeader != null) 
		{
			// Pairs the i-th sheet column title with the i-th default BO item, stopping at the
			// shorter list: titles X,Y,Z with defaults a,b give X→a and Y→b, and Z is left
			// unmapped. BOs whose form has no default header are omitted.
			for (String formDefId : sheetHeader.keySet()) 
			{
				JSONObject boHeaderMap = new JSONObject();
				Map<String, List<String>> boSheetHeader = sheetHeader.get(formDefId);
				for (String boDefName : boSheetHeader.keySet()) 
				{
					JSONArray boItemList = new JSONArray();
					if (defaultHeader.getJSONObject(formDefId) != null) 
					{
						JSONArray defaultBoItemList = defaultHeader.getJSONObject(formDefId).getJSONArray(boDefName);
						for (int i = 0; i < boSheetHeader.get(boDefName).size(); i++) 
						{
							if (defaultBoItemList != null && defaultBoItemList.size() > i) 
							{
								JSONObject boItemMap = new JSONObject();
								boItemMap.put("sheetTitle", boSheetHeader.get(boDefName).get(i));
								boItemMap.put("name", defaultBoItemList.getJSONObject(i).getString("name"));
								boItemMap.put("title", defaultBoItemList.getJSONObject(i).getString("title"));
								boItemList.add(boItemMap);
							}
						}
						boHeaderMap.put(boDefName, boItemList);
					}
				}
				headerMap.put(formDefId, boHeaderMap);
			}
		}
		result.put("defaultHeader", defaultHeader);
		result.put("boDefNameMap", boDefNameMap);
		result.put("sheetHeader", sheetHeader);

		// Per-field result percentages are calculated from the chosen mapping before the preview
		// is fetched, and the preview replaces headerMap in the response.
		ImportUtil.getInstance().calcValidateResultPer(id, headerMap);
		JSONObject headerMapN2 = ImportUtil.getInstance().getPreviewResult(id, headerMap);

		JSONObject wholeValidateResult = new JSONObject();
		Map<String, List<ValidateResult>> wholeValidateResultMap = ImportUtil.getInstance().getWholeValidateResult(id);
		if (wholeValidateResultMap != null) 
		{
			// Each whole-sheet result list is flattened to msg/result pairs under its original
			// key.
			for (String key : wholeValidateResultMap.keySet()) 
			{
				JSONArray validateResultArr = new JSONArray();
				List<ValidateResult> validateResultList = wholeValidateResultMap.get(key);
				for (ValidateResult v : validateResultList) 
				{
					JSONObject validateResult = new JSONObject();
					validateResult.put("msg", v.getMsg());
					validateResult.put("result", v.getResult());
					validateResultArr.add(validateResult);
				}
				wholeValidateResult.put(key, validateResultArr);
			}
		}
		result.put("headerMap", headerMapN2);
		result.put("wholeValidateResult", wholeValidateResult);
		return result.toString();
	}

	// 获取详细错误信息
	public String getErrorMsg(String id, String formDefId, String boDefName, String boItemName, String pageSize,
			String pageNo) 
	{
		ResponseObject result = ResponseObject.newOkResponse();
		JSONObject errorInfo = ImportUtil.getInstance().getErrorMsg(id, formDefId, boDefName, boItemName, pageSize,
				pageNo);
		result.put("errorInfo", errorInfo);
		return result.toString();
	}

	// 获取导入结果
	public String getImportResult(String id) 
	{
		ResponseObject result = ResponseObject.newOkResponse();
		JSONObject importResult = ImportUtil.getInstance().getImportResult(id);
		result.put("result", importResult);
		return result.toString();
	}

	/**
	 * Lets the client resume an import step after a reload by returning the task info saved for
	 * this IP, view and user; importInfo is omitted when no entry exists.
	 */
	public String getImportTaskByIp(String dwViewId) 
	{
		ResponseObject result = ResponseObject.newOkResponse();
		JSONObject importInfo = ImportTaskCache.getInstance().get(getContext().getClientIP() + "_" + dwViewId + "_" + getContext().getUID());
		if (importInfo != null) 
		{
			result.put("importInfo", importInfo);
		}
		return result.toString();
	}
	
	/**
	 * Returns true when "processDefId|formId" for some user-task form set equals formDefIdConfig.
	 * Engine type 1 checks only the first process definition of the group, type 0 checks all of
	 * them, and any other type returns false. Every activity is cast to UserTaskModel.
	 */
	public boolean hasBindToDw(String formDefIdConfig)
	{
		int engineType = ProcessDefCache.getInstance().getEngineType(processGroupId);
		if(1 == engineType)
		{
			List<ProcessDefinition> processList = ProcessDefCache.getInstance().getListOfGroupIdAndDependencies(appId, processGroupId);
			if(null != processList && processList.size()>0)
			{
				ProcessDefinition pdef = processList.get(0);
				String processDefId = pdef.getId();
				
				List<ActivityModel> amList = pdef.getTaskList();
				for(ActivityModel am:amList)
				{
					UserTaskModel userTask = (UserTaskModel)am;
					List<FormSetModel> formSetList = userTask.getFormSets();
					for(FormSetModel formSet:formSetList)
					{
						String formDefId = formSet.getFormId();
						if(formDefIdConfig.equals(processDefId+"|"+formDefId))
						{
							return true;
						}
					}
				}
			}
		}else if(0 == engineType)
		{
			List<ProcessDefinition> processList = ProcessDefCache.getInstance().getListOfGroupIdAndDependencies(appId, processGroupId);
			if(null != processList && processList.size()>0)
			{
				for(ProcessDefinition p:processList)
				{
					JSONArray jsonArray = new JSONArray();
					List<ActivityModel> amList = p.getTaskList();
					for(ActivityModel am:amList)
					{
						UserTaskModel userTask = (UserTaskModel)am;
						List<FormSetModel> formSetList = userTask.getFormSets();
						for(FormSetModel formSet:formSetList)
						{
							String formDefId = formSet.getFormId();
							if(formDefIdConfig.equals(p.getId()+"|"+formDefId))
							{
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}
}
