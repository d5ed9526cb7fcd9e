/*
 * Serves the batch-import feature in two ways: instance methods look up a BatchImport task by id
 * in the ImportManager registry and hand validation, progress, preview, error and result requests
 * to it, and static helpers decorate Excel import templates. For templates, addValidationData
 * reads each field's component settings and gathers allowed values from a fixed text list, a
 * dictionary, a JSON source or a SQL source, all reduced to label/value JSON pairs. It then
 * attaches either a drop-down list backed by a hidden sheet through setHSSFValidation, or only a
 * prompt box through setHSSFPrompt.
 */
package com.evvalio.bpms.dw.exec.imp.util;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.database.ResultSetHandler;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.dw.exec.imp.BatchImport;
import com.evvalio.bpms.dw.exec.imp.cache.ImportManager;
import com.evvalio.bpms.dw.exec.imp.model.ValidateResult;
import com.evvalio.bpms.org.expimp.util.ExportExcelUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.helper.UICascadeUtil;
import com.evvalio.bpms.ui.helper.UIDBSourceUtil;
import com.evvalio.bpms.ui.helper.UIDictUtil;
import com.evvalio.bpms.ui.helper.UIJsonDataSourceUtil;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.APIErrorHander;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.DVConstraint;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDataValidation;
import org.apache.poi.hssf.usermodel.HSSFName;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.CellRangeAddressList;

public class ImportUtil {
	
	/**
	 * Eagerly built shared instance returned by getInstance; the class keeps no other fields, so
	 * every caller uses the same stateless object.
	 */
	private static ImportUtil util = new ImportUtil(); 
	
	private ImportUtil(){
		
	}
	
	public static ImportUtil getInstance(){
		return util;
	}
	/**
	 * Hands the posted parameters to the registered task. Like every instance method here, an
	 * unknown id does not return null but throws the not-found exception (message: import task
	 * does not exist) wrapped by APIErrorHander.
	 */
	public void validate(String importId,JSONObject postParams) {
		BatchImport task = ImportManager.getInstance().get(importId);
		if(task != null){
			task.validate(postParams);
		}else{
			throw APIErrorHander.causeThrowable(new AWSObjectNotFindException("导入任务不存在,id:"+importId));
		}
	}
	
	/**
	 * The progress number comes straight from the task; its scale is whatever BatchImport reports.
	 */
	public int getValidateProgress(String importId){
		BatchImport task = ImportManager.getInstance().get(importId);
		if(task != null){
			return task.getValidateProgress();
		}else{
			throw APIErrorHander.causeThrowable(new AWSObjectNotFindException("导入任务不存在,id:"+importId));
		}
	}
	
	public String getValidateResult(String importId){
		BatchImport task = ImportManager.getInstance().get(importId);
		if(task != null){
			return task.getValidateResult();
		}else{
			throw APIErrorHander.causeThrowable(new AWSObjectNotFindException("导入任务不存在,id:"+importId));
		}
	}
	
	public int getImportProgress(String importId){
		BatchImport task = ImportManager.getInstance().get(importId);
		if(task != null){
			return task.getImportProgress();
		}else{
			throw APIErrorHander.causeThrowable(new AWSObjectNotFindException("导入任务不存在,id:"+importId));
		}
	}
	
	public void executeImport(String importId){
		BatchImport task = ImportManager.getInstance().get(importId);
		if(task != null){
			task.executeImport();
		}else{
			throw APIErrorHander.causeThrowable(new AWSObjectNotFindException("导入任务不存在,id:"+importId));
		}
	}
	
	/**
	 * Only records the path on the task; when and how the log is written is up to BatchImport.
	 */
	public void setLogFilePath(String importId,String logFilePath){
		BatchImport task = ImportManager.getInstance().get(importId);
		if(task != null){
			task.setLogFilePath(logFilePath);
		}else{
			throw APIErrorHander.causeThrowable(new AWSObjectNotFindException("导入任务不存在,id:"+importId));
		}
	}
	
	public void stopImport(String importId){
		BatchImport task = ImportManager.getInstance().get(importId);
		if(task != null){
			task.stopImport();
		}else{
			throw APIErrorHander.causeThrowable(new AWSObjectNotFindException("导入任务不存在,id:"+importId));
		}
	}

	public void setHSSFValidate(ExportExcelUtil eeu,HSSFSheet sheet, JSONArray validFields) {
		for(Object object:validFields){
			JSONObject validField = (JSONObject)object;
			int firstRow = validField.getInteger("firstRow");
			int endRow = validField.getInteger("endRow");
			int firstCol = validField.getInteger("firstCol");
			int endCol = validField.getInteger("endCol");
			String type = validField.getString("type");
		}
	}
	
	
	/**
	 * Each element of validFields describes one cell range (firstRow..endRow, firstCol..endCol,
	 * zero-based as POI uses them) plus the BO field that fills it, and gets exactly one of three
	 * treatments: a drop-down list with prompt, a prompt with reference values only, or a
	 * placeholder prompt.
	 */
	public static void addValidationData(UserContext me,ExportExcelUtil eeu,HSSFSheet sheet, JSONArray validFields) {
		
		for(Object object:validFields){
			JSONObject validField = (JSONObject)object;
			int firstRow = validField.getInteger("firstRow");
			int endRow = validField.getInteger("endRow");
			int firstCol = validField.getInteger("firstCol");
			int endCol = validField.getInteger("endCol");
			String boName = validField.getString("boName");
			String entityName = validField.getString("entityName");
			String appId = validField.getString("appId");
			// entityName is passed first and boName second; the returned model is used without a
			// null check, so the field must exist in the BO cache.
			BOItemModel model = BOCache.getInstance().getBOItemModelByBOName(entityName, boName);
			String[] groups = null;
			StringBuilder promptStr = new StringBuilder();
			String placeholder =  "" ;
			List<String> list = new ArrayList<String>();
			List<String> promptList = new ArrayList<String>();
			// placeholder stays empty unless the component setting defines one; it feeds every
			// prompt built below.
			JSONObject componentSetting = UtilSerialize.parseObject(model.getComponentSetting());
			if(componentSetting!=null && componentSetting.containsKey("placeholder")){
				placeholder = componentSetting.getString("placeholder");
			}
			// A radio group whose exportDataValidity flag is missing or false is skipped by
			// continue, so its range gets no list and no prompt at all.
			if(model.getComponentId().equals("AWSUI.RadioGroups")){
				boolean isExportDataValidity = componentSetting != null && componentSetting.getBooleanValue("exportDataValidity");
				if(!isExportDataValidity) continue;
				JSONArray data = JSONArray.parseArray(getRedioGroupData(me,componentSetting,model));
				for(Object obj:data){
					JSONObject jo = (JSONObject)obj;
					list.add(jo.getString("value"));
					// Each prompt line pairs the stored value with its localized label, e.g. value
					// 1 with label Yes gives "1:Yes".
					promptList.add(jo.getString("value")+":"+I18nRes.findValue(appId,me.getLanguage(), jo.getString("label")));
				}
			}
			if(model.getComponentId().equals("AWSUI.ComboBox")){
				boolean isExportDataValidity = componentSetting != null && componentSetting.getBooleanValue("exportDataValidity");
				if(!isExportDataValidity) continue;
				String str = getComboBoxData(me, componentSetting, model);
				JSONArray data = JSONArray.parseArray(str);
				if(data != null){
					for(Object obj:data){
						JSONObject jo = (JSONObject)obj;
						list.add(jo.getString("value"));
						promptList.add(jo.getString("value")+":"+I18nRes.findValue(appId,me.getLanguage(), jo.getString("label")));
					}
				}
			}
			// A nullable field gets an empty string prepended to the allowed values so a blank
			// cell passes the list check; promptList is not changed, so the prompt shows only real
			// values.
			if(list.size()>0){
				if(model.isNullable()){
					List<String> temp = new ArrayList<String>();
					temp.add("");
					temp.addAll(list);
					list.clear();
					list.addAll(temp);
				}
				groups = list.toArray(new String[list.size()]);
				for(String value : promptList){
					promptStr.append(value).append("\n");
				}
			}
			
			// Reaching here with a ComboBox means componentSetting was non-null, because the field
			// was otherwise skipped earlier. Multi-select combos get no list constraint, since a
			// cell holds several values joined by the separator, which a single-choice list would
			// reject.
			if(model.getComponentId().equals("AWSUI.ComboBox") && componentSetting.containsKey("multiple") && componentSetting.getBoolean("multiple")){
				String promptContent = promptStr.toString();
				String promptTitle = placeholder+"\n请填写值，多个用" + componentSetting.getString("separator") + "隔开";
				promptContent = "参考值\n"+promptStr.toString();
				// Excel caps prompt titles at 32 characters, so a longer title is moved to the top
				// of the content and the title left empty.
				if(promptTitle.length()>32){
					promptContent = promptTitle+"\n" + promptContent;
					promptTitle = "";
				}
				setHSSFPrompt(sheet,promptTitle,promptContent,firstRow,endRow,firstCol,endCol);
			}else if(groups!=null && groups.length>0){
				// setHSSFValidation builds the list constraint from groups and already adds it to
				// the sheet; the prompt box is set on the returned object.
				HSSFDataValidation v = setHSSFValidation(sheet,groups,firstRow,endRow,firstCol,endCol);
				String promptContent = promptStr.toString();
				String promptTitle = placeholder+"参考值\n";
				if(promptTitle.length()>32){
					promptContent = promptTitle+"\n" + promptContent;
					promptTitle = "";
				}
				// Excel limits prompt text to 255 characters; longer text is cut to 240 characters
				// plus an ellipsis, leaving room below the limit.
				if(promptContent.length()>255){
					promptContent = promptContent.substring(0,240)+"...";
				}
				v.createPromptBox(promptTitle, promptContent);
				sheet.addValidationData(v);
			}else{
				// Fields with no allowed values, such as plain text inputs, still get their
				// placeholder shown as a prompt with an empty title.
				setHSSFPrompt(sheet,"",placeholder,firstRow,endRow,firstCol,endCol);
			}
		}
	}
	
	/**
	 * Chooses the value source by dataType: sampleText parses the inline list, dictKey reads a
	 * dictionary, json uses the JSON data source, and any other type is treated as a SQL source.
	 * Every branch returns a JSON array string of label/value entries.
	 */
	public static String getRedioGroupData(UserContext me,JSONObject configJson,BOItemModel boItemModel){
		String upType = configJson.getString("dataType");
		if(upType.equals("sampleText")){
			return getCommonAndConstant(configJson).toString();
		}else if (upType.equals("dictKey")) {
			return getDictData(me,configJson,boItemModel).toString();
		}else if(upType.equals("json")){
			return UIJsonDataSourceUtil.getDataSource(me, configJson).toString();
		}
		else{
			
			// The SQL text lives under the data object of the setting; getSourceData also reads
			// data.id to choose the database source.
			JSONObject data = configJson.getJSONObject("data");
			String sql = data.getString("sql");
			List<?> jsonArray = (List<?>) getSourceData(me, upType, configJson, sql, false);
			return UtilSerialize.toJSONString(jsonArray);
		}
	}

	/**
	 * Same dispatch as the radio-group helper, plus cascade handling for SQL sources. An empty
	 * dataType, or a json source whose mode is not common, falls through and yields an empty array
	 * string.
	 */
	public static String getComboBoxData(UserContext me,JSONObject configJson,BOItemModel boItemModel){
		JSONArray returnJson = new JSONArray();
		
		String boDefId = boItemModel.getBoModelId();
		BOModel boModel = BOCache.getInstance().getModel(boDefId);
		boModel.getAppId();
		String dataType = configJson.getString("dataType");
		if(!UtilString.isEmpty(dataType)){
			if(dataType.equals("dictKey")){
				return getDictData(me,configJson,boItemModel).toString();
			}else if(dataType.equals("json")){
				if(configJson.getString("mode").equals("common")){
					return UIJsonDataSourceUtil.getDataSource(me, configJson).toString();
				}
			}else if ("sampleText".equals(dataType)) {
				return getCommonAndConstant(configJson).toString();
			}else{
				JSONObject data = configJson.getJSONObject("data");
				String ccId = "";
				if(dataType.equals("ccJDBC")){
					ccId = data.getString("id");
				}
				String sql = data.getString("sql");
				// 分析sql中的变量，匹配级联字段
				List<String> fields = UICascadeUtil.matchCascadeFields(sql);
				Map<String,Object> cascadeFields = new HashMap<String,Object>();
				for(int i=0;i<fields.size();i++){
					String fieldName=fields.get(i).replace("$", "");
					String oldFielName = fields.get(i);
					cascadeFields.put(oldFielName,fieldName );
				}
				if(cascadeFields.size()>0){
					configJson.put("cascade", cascadeFields);
				}
				List<?> jsonArray = (List<?>) getSourceData(me, dataType, configJson, sql, false);
				return UtilSerialize.toJSONString(jsonArray);
			}
		}
		return returnJson.toString();
		
	}
	
	/**
	 * Writes boData as an empty JSON object string into config before building filters, so the
	 * caller's setting is modified and filters see no form data. Values come from the dictionary
	 * response: NAME, localized by the BO model's app, becomes the label and ITEMNO the value.
	 */
	private static JSONArray getDictData(UserContext context,JSONObject config,BOItemModel boItemModel) {
		JSONArray returnJson = new JSONArray();
		String boDefId = boItemModel.getBoModelId();
		BOModel boModel = BOCache.getInstance().getModel(boDefId);
		config.put("boData", "{}");
		String dictKey = config.getString("dictKey");
		JSONArray filterJA = UIDictUtil.getFilterJSONArray(config, context, "", "");
		ResponseObject dictData = UIDictUtil.getDictData(context, dictKey, "",filterJA.toString(), boModel.getAppId());
		JSONObject data = UtilSerialize.parseObject(dictData.toString()).getJSONObject("data");
		// A response without a data object yields an empty array rather than an error.
		if(data== null){
			return returnJson;
		}
		JSONArray items = (JSONArray) data.get("items");
		for (int i = 0; i < items.size(); i++) {
			JSONObject item = (JSONObject) items.get(i);
			JSONObject m = new JSONObject();
			String label = item.getString("NAME");
			label = I18nRes.findValue(boModel.getAppId(), label);
			m.put("label", label);
			m.put("value", item.getString("ITEMNO"));
			returnJson.add(m);
		}
		return returnJson;
	}
	
	/**
	 * Parses an inline list where entries are separated by | and each entry is value:label; with
	 * the text "a:Alpha|b" the result is [{label:Alpha,value:a},{label:b,value:b}].
	 */
	private static JSONArray getCommonAndConstant(JSONObject config) {
		JSONArray array = new JSONArray();
		UtilString us = new UtilString(config.getString("data"));
		List<String> v = us.split("|");
		String key = "";
		String displayValue = "";
		for (int i = 0; i < v.size(); i++) {
			JSONObject json = new JSONObject();
			String data = v.get(i);
			data = data.trim();
			// Blank entries, such as between two adjacent | delimiters, are skipped after
			// trimming.
			if (data.length() > 0) {
				UtilString tmpUtil = new UtilString(data);
				List<String> tmpV = tmpUtil.split(":");
				key = tmpV.get(0).toString();
				if (tmpV.size() == 1)
					displayValue = key;
				else {
					displayValue = tmpV.get(1).toString();
				}
				json.put("label", displayValue);
				json.put("value", key);
				array.add(json);
			}

		}
		return array;
	}
	
	/**
	 * Runs sql against a data source and collects each row both as a value-to-label map and as a
	 * list of label/value maps; isReturnMap picks which is returned, and every caller in this
	 * class passes false.
	 */
	private static Object getSourceData(final UserContext context,final String dataType,final JSONObject configJson,final String sql,final boolean isReturnMap){
		final Map<String,String> map=new HashMap<String,String>();
		final List<Map<String,String>> jsonArray =new  ArrayList<Map<String,String>>();
		
		JSONObject data = configJson.getJSONObject("data");
		String ccId = "";
		Connection conn = null;
		final String displayName = configJson.getString("display");
		final JSONObject mapping = configJson.getJSONObject("mapping");
		final String sourceName =  mapping.getString("source");
		try {
			
			// For localJDBC no connection is opened, so conn stays null when passed to
			// DBSql.query; every other type opens the source named by data.id, which the finally
			// block closes again.
			if(dataType.equals("localJDBC")){
				ccId="local";
			}else{
				ccId = data.getString("id");
				conn = UIDBSourceUtil.open(ccId,context);
			}
			DBSql.query(conn, sql,new ResultSetHandler() {
				
				@Override
				public void handle(ResultSet rset) throws SQLException {
					String display = "";
					// When the display setting is an empty string, the label is read from the same
					// column as the value, mapping.source.
					if("".equals(displayName))
						display = sourceName;
					else
						display = displayName;
					while(rset.next()){
						map.put(rset.getString(sourceName), rset.getString(display));
						
						Map<String,String> jsonData = new HashMap<String,String>();
						jsonData.put("label", rset.getString(display));
						jsonData.put("value", rset.getString(sourceName));
						jsonArray.add(jsonData);
						// The check runs after adding, so at most 201 rows are collected, which
						// bounds the size of the list placed in the sheet.
						if(jsonArray.size()>200){
						    break;
						}
					}
				}
			});
			
		} catch (Exception e) {
		
		}finally{
			if(!dataType.equals("localJDBC")){
				UIDBSourceUtil.close(ccId, conn);
			}
		}
		if(isReturnMap){
			return map;
		}else{
			return jsonArray;
		}
		
	}

	private static String sampleDataFormate(List<String> v,String appId){
		Map<String,String> map=new HashMap<String,String>();
		JSONArray jsonArray =new  JSONArray();
		for(int i=0;i<v.size();i++){
			JSONObject jsonData = new JSONObject();
			String data = v.get(i);
			data = data.trim();
			String dataOfValue = "";
			String dataOfDisplay = "";
			if(data.length()>0){
				if(data.indexOf(":")== -1){
					dataOfDisplay = data;
					dataOfValue = data;
				}else{
					UtilString datas = new UtilString(data);
					List<String> vs = datas.split(":");
					if(vs.size()==2){
						dataOfValue = vs.get(0).toString();
						dataOfDisplay = vs.get(1).toString();
					}
					else if(vs.size()==1){
						dataOfValue = vs.get(0).toString();
						dataOfDisplay = dataOfValue;
					}
				}
			}
			if(!UtilString.isEmpty(appId)){
				dataOfDisplay = I18nRes.findValue(appId,dataOfDisplay);
			}
			jsonData.put("label", dataOfDisplay);
			jsonData.put("value", dataOfValue);
			jsonArray.add(jsonData);
			map.put(dataOfValue, dataOfDisplay);
		}
		return UtilSerialize.toJSONString(jsonArray);
	}
	
	 /**
     * 设置有效性
     * 
     * @param sheet
     *            要设置的sheet。
     * @param textlist
     *            下拉框显示的内容
     * @param firstRow
     *            开始行
     * @param endRow
     *            结束行
     * @param firstCol
     *            开始列
     * @param endCol
     *            结束列
     * @return 设置好的数据有效性
     */
    public static HSSFDataValidation setHSSFValidation(HSSFSheet sheet,
    		String[] textlist, int firstRow, int endRow, int firstCol,
    		int endCol) {
    	// Allowed values are stored on a hidden sheet, one per target sheet, and the list
    	// constraint refers to them through a workbook name.
    	HSSFWorkbook workbook = sheet.getWorkbook();
    	HSSFSheet hidden = null;
    	// Hyphens are removed from the sheet name so the hidden sheet's name can appear unquoted
    	// in the formula built below; for sheet "Sheet-1" the helper sheet is "hiddenSheet1".
    	String hiddenSheetName =  "hidden" + sheet.getSheetName().replaceAll("-", "");
    	int hIndex = workbook.getSheetIndex(hiddenSheetName) ;
    	if(hIndex<0){
    		 hidden = workbook.createSheet(hiddenSheetName);
    		 // createSheet appends the new sheet, so the last index is the one just created.
    		 workbook.setSheetHidden(sheet.getWorkbook().getNumberOfSheets()-1,true);
    	}else{
    		hidden = workbook.getSheetAt(hIndex) ;
    	}

        HSSFRow row = null;
        HSSFCell cell = null;
        int length = textlist.length;
        // Values go into rows 0..n-1 of the hidden sheet in column firstCol, so lists for
        // different target columns share rows but never overwrite each other's cells.
        for (int i = 0;i<length; i++) {
            row = hidden.getRow(i);
            if (row == null) {
                row = hidden.createRow(i);
            }
           
            cell = row.getCell(firstCol);
            if(cell==null){
            	  cell = row.createCell(firstCol);
            }
            cell.setCellValue(textlist[i]);
        }
        // 名称，隐藏工作表公式
        String columLabel = getExcelColumnLabel(firstCol);
        // The name is the hidden sheet name plus the column number, e.g. "hiddenSheet1" and column
        // 3 give "hiddenSheet13"; an existing name is reused as is.
        String nameCellKey = hiddenSheetName + firstCol;
        HSSFName namedCell = workbook.getName(nameCellKey) ;
        if(namedCell== null){
        	namedCell = workbook.createName();
            namedCell.setNameName(nameCellKey);
            // With firstCol 3 and five values the formula is hiddenSheet1!$D$1:$D$5, the same
            // cells written by the loop above.
            String formula = hiddenSheetName + "!$" + columLabel + "$1:$" + columLabel + "$" + textlist.length;
            namedCell.setRefersToFormula(formula);
        }
       

        DVConstraint constraint = DVConstraint.createFormulaListConstraint(nameCellKey);
        // 设置数据有效性加载在哪个单元格上。
        // 四个参数分别是：起始行、终止行、起始列、终止列
        CellRangeAddressList regions = new CellRangeAddressList(firstRow, endRow, firstCol,endCol);

        // The validation is added to the sheet here and also returned so the caller can attach a
        // prompt box.
        HSSFDataValidation validation = new HSSFDataValidation(regions, constraint);
        sheet.addValidationData(validation);
        return validation;
    }
    /**
     * 设置提示
     * 
     * @param sheet
     *            要设置的sheet。
     * @param promptTitle
     *            提示标题
     * @param promptContent
     *            提示内容
     * @param firstRow
     *            开始行
     * @param endRow
     *            结束行
     * @param firstCol
     *            开始列
     * @param endCol
     *            结束列
     * @return 设置好提示的sheet
     */
    public static HSSFSheet setHSSFPrompt(HSSFSheet sheet,String promptTitle,String promptContent
    		,int firstRow, int endRow, int firstCol,int endCol) {
        // 设置提示信息
    	if(promptContent.length()>255){
    		// Same Excel 255-character prompt limit as in addValidationData: longer content is cut
    		// to 240 characters plus an ellipsis.
    		promptContent = promptContent.substring(0,240)+"...";
    	}
        // The custom-formula constraint refers to cell BB1; what this method adds to the given
        // range is the prompt box shown when a cell is selected.
        DVConstraint constraint = DVConstraint.createCustomFormulaConstraint("BB1");
        CellRangeAddressList regions = new CellRangeAddressList(firstRow,endRow, firstCol,endCol);
        HSSFDataValidation data_validation_view = new HSSFDataValidation(regions, constraint);
        data_validation_view.createPromptBox(promptTitle, promptContent);
        sheet.addValidationData(data_validation_view);
        return sheet;
    }
    
     
    /**
     * 取得iCol代表的列号
     * 
     * @param iCol
     *            Excel的列的序号 从0开始计数
     * @return 转化成Excel的列号
     */
    public static String getExcelColumnLabel(int iCol) {
        String strCol = "";

        // Handles one- and two-letter labels: 0 gives A, 25 gives Z, 26 gives AA.
        int baseCol = 'A' + iCol;

        if (baseCol > 'Z') {
            int firstLetter = 0;

            // Past Z the first letter counts completed blocks of 26: iCol 52 gives baseCol 117,
            // (117-90-1)/26 = 1, so the first letter is B.
            if (((baseCol - 'Z') / 26) > 0) {
                firstLetter = 'A'
                        + ((baseCol - 'Z' - 1) / 26);
            } else {
                firstLetter = 'A';

            }
            // The second letter is the offset inside the block: for iCol 52, 26 % 26 = 0 gives A,
            // so the label is BA.
            int secondLetter = (baseCol - 'Z' - 1) % 26;
            secondLetter = 'A' + secondLetter;

            strCol = String.valueOf((char) firstLetter) + String.valueOf((char) secondLetter);

        } else {

            strCol = String.valueOf((char) baseCol);

        }
        return strCol;
    }

	/**
	 * Returns the ITEMNO of each dictionary entry in the order the SDK returns them; any failure
	 * is printed and turns into null, so callers must check for null.
	 */
	public static String[] getDictValue(String appId,final String dictKey){
		try {
			JSONArray items = SDK.getDictAPI().queryValue(appId,dictKey);
			String[] arr = new String[items.size()];
			for(int i=0;i<items.size();i++){
				JSONObject json = items.getJSONObject(i);
				arr[i] = json.getString("ITEMNO");
			}
			return arr;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}	
	}

	/**
	 * Like the other lookups, the returned header structure is built by the task; this method only
	 * resolves the id.
	 */
	public Map<String, Map<String, List<String>>> getSheetHeader(String importId) {
		BatchImport task = ImportManager.getInstance().get(importId);
		if(task != null){
			return task.getSheetHeader();
		}else{
			throw APIErrorHander.causeThrowable(new AWSObjectNotFindException("导入任务不存在,id:"+importId));
		}
	}

	public JSONObject getDefaultHeader(String importId) {
		BatchImport task = ImportManager.getInstance().get(importId);
		if(task != null){
			return task.getDefaultHeader();
		}else{
			throw APIErrorHander.causeThrowable(new AWSObjectNotFindException("导入任务不存在,id:"+importId));
		}
	}

	/**
	 * Passes the caller's column mapping to the task, which computes the validation figures from
	 * it.
	 */
	public JSONObject calcValidateResultPer(String importId, JSONObject headerMap) {
		BatchImport task = ImportManager.getInstance().get(importId);
		if(task != null){
			return task.calcValidateResultPer(headerMap);
		}else{
			throw APIErrorHander.causeThrowable(new AWSObjectNotFindException("导入任务不存在,id:"+importId));
		}
	}

	public JSONObject getPreviewResult(String importId, JSONObject headerMap) {
		BatchImport task = ImportManager.getInstance().get(importId);
		if(task != null){
			return task.getPreviewResult(headerMap);
		}else{
			throw APIErrorHander.causeThrowable(new AWSObjectNotFindException("导入任务不存在,id:"+importId));
		}
	}

	/**
	 * Paging arguments stay strings and are passed on unparsed; the task decides how to read them.
	 */
	public JSONObject getErrorMsg(String importId, String formDefId,
			String boDefName, String boItemName, String pageSize,
			String pageNo) {
		BatchImport task = ImportManager.getInstance().get(importId);
		if(task != null){
			return task.getErrorMsg(formDefId,boDefName,boItemName,pageSize,pageNo);
		}else{
			throw APIErrorHander.causeThrowable(new AWSObjectNotFindException("导入任务不存在,id:"+importId));
		}
	}

	public JSONObject getBoDefNameMap(String importId) {
		BatchImport task = ImportManager.getInstance().get(importId);
		if(task != null){
			return task.getBoDefNameMap();
		}else{
			throw APIErrorHander.causeThrowable(new AWSObjectNotFindException("导入任务不存在,id:"+importId));
		}
	}

	/**
	 * Returns the task's validation results as a map of named lists.
	 */
	public Map<String, List<ValidateResult>> getWholeValidateResult(String importId) {
		BatchImport task = ImportManager.getInstance().get(importId);
		if(task != null){
			return task.getWholeValidateResult();
		}else{
			throw APIErrorHander.causeThrowable(new AWSObjectNotFindException("导入任务不存在,id:"+importId));
		}
	}

	/**
	 * Result content is produced by the task once its import has run; this method only resolves
	 * the id.
	 */
	public JSONObject getImportResult(String importId) {
		BatchImport task = ImportManager.getInstance().get(importId);
		if(task != null){
			return task.getImportResult();
		}else{
			throw APIErrorHander.causeThrowable(new AWSObjectNotFindException("导入任务不存在,id:"+importId));
		}
	}
	
}
