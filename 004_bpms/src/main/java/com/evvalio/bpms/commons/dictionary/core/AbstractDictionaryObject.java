/*
 * Backs the dictionary pop-ups: it reads a dictionary definition from its XML file through
 * Xml2DictUtil, queries rows through the model's data factory, and renders the main selection
 * page, the grid row pages and single-value ajax lookups. getMainPage is the main entry. It keeps
 * only shared or own saved queries, calls initTargetAndSelectFiedlds to fill the pipe-separated
 * field strings, renders the first page with getGridRows and merges everything into a page
 * template. Subclasses supply each row's HTML through getGridRow and may override getHeader,
 * getPage and getDiyJavaScript. The context, the field strings, totalPage and the cached models
 * are instance state shared between calls, so the methods that fill them must run before the
 * values are read.
 */
package com.evvalio.bpms.commons.dictionary.core;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.dictionary.core.base.DataResult;
import com.evvalio.bpms.commons.dictionary.model.DictFieldModel;
import com.evvalio.bpms.commons.dictionary.model.DictModel;
import com.evvalio.bpms.commons.dictionary.model.QueryModel;
import com.evvalio.bpms.commons.dictionary.util.DictCommonUtil;
import com.evvalio.bpms.commons.dictionary.util.Xml2DictUtil;
import com.evvalio.bpms.commons.dictionary.util.XmlUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.ui.base.UIContextImpl;
import com.evvalio.bpms.ui.dict.treedictionary.FormUIComponentTreeDictionaryImpl;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSException;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jodd.util.StringUtil;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;

/**
 * 字典业务模型的内部逻辑对象
 * 
 */
public abstract class AbstractDictionaryObject extends ActionWeb {

	/**
	 * Pipe-separated target field names, filled by initTargetAndSelectFiedlds; each entry lines up
	 * position for position with DWIDs.
	 */
	public String targetFields = "";// 当前字典的目标字段
	/**
	 * Pipe-separated DWID values, one per target field; a field without a DWID adds an empty entry
	 * so that positions still match targetFields.
	 */
	public String DWIDs = "";// 当前字段字典的目标字段对应的bo字段ID
	/**
	 * Pipe-separated entries of the form title,name,component type,name,date format, one per
	 * dictionary field, built by initTargetAndSelectFiedlds.
	 */
	public String selectFields = ""; // 当前字段字典选择字段
	/**
	 * Id of the BO model whose entity name matches the table after FROM in the dictionary SQL; it
	 * stays empty when no model is found.
	 */
	public String sourceTableId = "";// 当前字典数据表ID

	/**
	 * Supplies the app id, XML file, user, condition, bind value and paging data to every method;
	 * it can be replaced through setDictionaryContext.
	 */
	public DictionaryContext context;
	/**
	 * Set by getGridRows from the context's total record count, so it holds a number of records,
	 * and it is passed to the page templates as totalPage.
	 */
	public int totalPage = 0;// 数据总页数
	/**
	 * Cache for getBoModelBySql; once a model is found, later calls return it without looking at
	 * their sql argument.
	 */
	private BOModel boModel;
	/**
	 * Set just before each query so that the data factory, which receives this object, can read
	 * the current model through getDictModel.
	 */
	private DictModel dictModel;

	public AbstractDictionaryObject(DictionaryContext context) {
		this.context = context;
	}

	/**
	 * 获取过滤条件
	 * 
	 * @param context
	 * @return
	 */
	public static String getConDitions(DictionaryContext context, String boName, String value) {

		// Returns a JSON array with one condition per filter field, each matching that field with
		// "like" against the same value as TEXT. For example, filter fields NAME and CODE with
		// value "ab" give [{"field":"NAME","op":"like","value":"ab","type":"TEXT"},…] in the map's
		// iteration order. With no filter fields the result is "[]", which getAjaxData checks for.
		JSONArray fileds = new JSONArray();

		// The model comes from the context's BO id first and falls back to the entity name; if
		// both miss, boItems stays null and is passed as null to DictCommonUtil.getFileterFields.
		BOModel boModel = BOCache.getInstance().getModel(context.getBoId());
		if (boModel == null) {
			boModel = BOCache.getInstance().getModelByEntityName(boName);
		}

		List<BOItemModel> boItems = null;

		if (boModel != null) {
			boItems = boModel.getBoItems();
		}

		Map<String, DictFieldModel> linkMap = DictCommonUtil.getFileterFields(context, boItems, true);

		for (DictFieldModel model : linkMap.values()) {

			JSONObject json = new JSONObject();
			String fieldName = model.getName();

			json.put("field", fieldName);
			json.put("op", "like");
			json.put("value", value);
			json.put("type", "TEXT");
			fileds.add(json);
		}

		return fileds.toString();
	}

	/**
	 * 合并字典页面模板。各字典页面共用的值（会话、字典所在应用、字典文件、容器及是否移动端）
	 * 在没有设置时补上
	 */
	protected String mergeTemplate(String templateAppId, String templateFile, Map<String, Object> macroLibraries) {
		// Each shared value is filled only when the caller has not set it, so keys already put by
		// getMainPage win; the caller's map is changed in place before HtmlPageTemplate.merge
		// receives it.
		if (!macroLibraries.containsKey("sessionId")) {
			macroLibraries.put("sessionId", context.getUserContext().getSessionId());
		}
		if (!macroLibraries.containsKey("appId")) {
			macroLibraries.put("appId", context.getAppId());
		}
		if (!macroLibraries.containsKey("xmlFile")) {
			macroLibraries.put("xmlFile", context.getXmlFile());
		}
		if (!macroLibraries.containsKey("containerId")) {
			macroLibraries.put("containerId", context.getContainerId());
		}
		if (!macroLibraries.containsKey("isMobile")) {
			macroLibraries.put("isMobile", context.getUserContext().isMobileClient());
		}
		return HtmlPageTemplate.merge(templateAppId, templateFile, macroLibraries);
	}

	public DictionaryContext getDictionaryContext() {
		return context;
	}

	public void setDictionaryContext(DictionaryContext dictionaryContext) {
		this.context = dictionaryContext;
	}

	/**
	 * 根据sql获取BOModel
	 * 
	 * @param sql
	 * @return
	 */
	public BOModel getBoModelBySql(String sql) {
		// The lookup runs only while no model is cached; a failed lookup leaves the field null, so
		// the next call tries again.
		if (boModel == null) {
			String tablePrefix = "BO_";
			// SQL without a BO_ table reference, checked case-insensitively, yields null and
			// caches nothing.
			if (sql == null || sql.toUpperCase().indexOf(tablePrefix) == -1) {
				return null;
			}
			// The trailing space gives the regex a terminator when the table name ends the
			// statement.
			sql = sql + " ";
			// "select CODE,NAME #0# from aws_class,bo_asc_attachment where CODE=B and BO_ATTACHMENT!='1' #1#";
			String entityName = sql.toUpperCase().replaceAll(".*?(" + tablePrefix + ".*?)[ ,\\)].*", "$1");
			boModel = BOCache.getInstance().getModelByEntityName(entityName);
		}
		return boModel;
	}

	/**
	 * 获取Grid每一行的标签内容
	 * 
	 * @param o
	 * @param custom
	 * @param rowIndx
	 * @return
	 */
	abstract public String getGridRow(DataResult o, StringBuilder colGroup, int rowIndx, Map<String, String> custom,
			String symbo);

	/**
	 * The default table header markup is empty; getMainPage passes the result to the template as
	 * thead.
	 */
	public String getHeader() {
		return "";
	}

	/**
	 * 翻页模式重写此方法，返回当前页面的html
	 * 
	 * @param page
	 * @param isFuzzySearch
	 * @return
	 */
	public String getPage(int page, boolean isFuzzySearch, String runModel, Map<String, String> custom, String symbo) {
		// Default paging returns the whole getGridRows JSON (content, uiJsonArr, totalPage) as a
		// string.
		return getGridRows(page, isFuzzySearch, custom, symbo).toString();
	}

	/**
	 * 获取grid中的内容行
	 *
	 * @param page
	 * @param isFuzzySearch
	 * @return
	 */
	public JSONObject getGridRows(int page, boolean isFuzzySearch, Map<String, String> custom, String symbo) {

		boolean isMobile = context.getUserContext().isMobileClient();
		JSONArray uiJsonArr = new JSONArray();
		StringBuilder trHtml = new StringBuilder();

		StringBuilder gridRows = new StringBuilder();
		// The model is read with the dictionary flag false only for classes whose name contains
		// Copy2GridDictionary.
		boolean isDict = !(this.getClass().getName().indexOf("Copy2GridDictionary") != -1);
		DictModel dictModel = Xml2DictUtil.getModel(context.getAppId(), context.getXmlFile(), isDict);
		List<QueryModel> list = dictModel.getQueryList();
		List<QueryModel> copyList = new ArrayList<QueryModel>();
		// Only saved queries marked shared or owned by the current user are kept, and the filtered
		// list replaces the query list on the returned model.
		for (QueryModel model : list) {

			if (model.isShare() || context.getUserContext().getUID().equals(model.getUser())) {
				copyList.add(model);
			} else
				continue;
		}
		dictModel.setQueryList(copyList);
		DataResult dataResult = null;

		// Rows per page set the offset, and page is one-based: page 3 with 20 rows queries from
		// offset 40 for 20 rows.
		int lineNumber = dictModel.getPage();// 每页行数

		StringBuilder colGroup = new StringBuilder();
		colGroup.append("<colgroup>\n");
		if (!isMobile)
			colGroup.append("<col align='center'").append(" style='width:20px'>").append("</col>\n");
		try {
			// 设置dictModel
			setDictModel(dictModel);
			// The model is set before the call because the factory receives this object along with
			// the context's current condition.
			dataResult = dictModel.getDataFactory().queryData(this, context.getCondition(), lineNumber * (page - 1),
					lineNumber, isFuzzySearch);
			int m = 0;
			while (dataResult != null && dataResult.next()) {

				// Rows are rendered here only when the result does not do its own paging; m is the
				// zero-based row index passed to getGridRow.
				if (!dataResult.isUsePaging()) {// 在方法getPage中已处理
					trHtml.append(getGridRow(dataResult, colGroup, m, custom, symbo));
					m++;
				}
			}

			// 最多取3个字段的UI配置
			DictModel dictModelUIType = Xml2DictUtil.getModel(context.getAppId(), context.getXmlFile(), isDict);
			List<DictFieldModel> dictModelUITypeList = dictModelUIType.getFieldList();
			List<DictFieldModel> clientDictModelUITypeList = new ArrayList<DictFieldModel>();
			boolean filterAndExact = false;
			// Picks at most the first three fields, in field-list order, that are exact and
			// neither filter nor hidden; the fourth such field stops the scan.
			for (DictFieldModel dictFieldModelUI : dictModelUITypeList) {
				boolean filter = dictFieldModelUI.isFilter();
				boolean hidden = dictFieldModelUI.isHidden();
				boolean exact = dictFieldModelUI.isExact();
				if (filter)
					continue;
				if (hidden)
					continue;
				if (!exact) {
					continue;
				}
				if (clientDictModelUITypeList.size() < 3) {
					clientDictModelUITypeList.add(dictFieldModelUI);
				} else {
					break;
				}
			}
			for (int i = 0; i < clientDictModelUITypeList.size(); i++) {
				JSONObject uiJsonObj = new JSONObject();
				uiJsonObj.put("name", clientDictModelUITypeList.get(i).getName());
				String uicomponent = clientDictModelUITypeList.get(i).getUicomponent();
				String uiref = clientDictModelUITypeList.get(i).getUiref();
				String title = clientDictModelUITypeList.get(i).getTitle();
				String config = clientDictModelUITypeList.get(i).getUiref();
				// uiref is rewritten by component type. 列表 becomes combo data from DictCommonUtil.
				// 树形数据字典 becomes tree input HTML, with config replaced by the JSON that
				// changeTreeCof rewrites. 数据字典 becomes a plain input from getXMLTict. Any other
				// type keeps its uiref unchanged.
				if (uicomponent.trim().equals("列表")) {
					uiref = DictCommonUtil.getComboxData(context, uiref);
				}
				if (uicomponent.trim().equals("树形数据字典")) {
					uiref = getTreeTict(context, uiref, clientDictModelUITypeList.get(i).getName());
					config = changeTreeCof(context, clientDictModelUITypeList.get(i).getUiref(),
							clientDictModelUITypeList.get(i).getName());
				}
				if (uicomponent.trim().equals("数据字典")) {
					uiref = getXMLTict(context, clientDictModelUITypeList.get(i).getName());
				}
				uiJsonObj.put("uicomponent", uicomponent);
				uiJsonObj.put("uiref", uiref);
				uiJsonObj.put("title", title);
				uiJsonObj.put("config", config);
				uiJsonArr.add(uiJsonObj);
			}

		} catch (AWSDataAccessException e) {
			// Data access errors propagate, and the finally block still closes the result set.
			throw e;
		} finally {
			if (dataResult != null) {
				dataResult.close(); // 最后关闭结果集
			}
		}
		totalPage = context.getTotalRecord();// 数据总数

		colGroup.append("<col style='width:auto;'></col>\n");
		colGroup.append("</colgroup>\n");

		gridRows.append(trHtml.toString());
		totalPage = context.getTotalRecord();// 数据总数
		// The result carries the rendered rows, the UI configuration of up to three search fields
		// and the total record count.
		JSONObject json = new JSONObject();
		json.put("content", gridRows.toString());
		json.put("uiJsonArr", uiJsonArr);
		json.put("totalPage", totalPage);
		return json;
	}

	/**
	 * No extra script by default; getMainPage places the result under js.
	 */
	public String getDiyJavaScript() {
		return null;
	}

	/**
	 * An empty map serialises to {}, so the default is an empty JSONObject.
	 */
	public JSONObject getGridJSON() {
		Map<Integer, DictFieldModel> fields = new HashMap<Integer, DictFieldModel>();
		return JSONObject.parseObject(JSONArray.toJSONString(fields));
	}

	public JSONArray getConditionListJSON() {
		// Reads the dictionary XML and returns all of its saved conditions as JSON; unlike
		// getConditionGroup, it keeps entries whatever their sharing or owner.
		Document doc = XmlUtil.read(context.getAppId(), context.getXmlFile(), true);
		List<QueryModel> queryModels = Xml2DictUtil.parseConditions(doc);
		return JSONArray.parseArray(JSON.toJSONString(queryModels));
	}

	/**
	 * 初始化目标字段和选择字段
	 */
	public void initTargetAndSelectFiedlds(boolean isDic) {
		String type = "";
		String dateFmt = "";
		Document doc = XmlUtil.read(context.getAppId(), context.getXmlFile(), isDic);
		List<DictFieldModel> fields = Xml2DictUtil.parserField(doc);
		DictModel dictModel = Xml2DictUtil.getModel(context.getAppId(), context.getXmlFile(), isDic);
		String tableName = "";
		if (dictModel != null) {
			String sql = dictModel.getData(); // SQLString
			// The table name is the first word after the first FROM: "select a,b from bo_x where
			// c=1" leaves "bo_x where c=1", which gives BO_X.
			if (!StringUtil.isEmpty(sql) && sql.toUpperCase().indexOf("FROM") > -1) {
				String str = sql.substring(sql.toUpperCase().indexOf("FROM") + 4, sql.length()).trim();
				tableName = str.substring(0, str.indexOf(" ") == -1 ? str.length() : str.indexOf(" ")).trim()
						.toUpperCase();
			}
		}
		BOModel boModel = null;
		if (!StringUtil.isEmpty(tableName))
			boModel = BOCache.getInstance().getModelByEntityName(tableName);
		// Fields are processed only when the XML defines any, and sourceTableId is set only when a
		// BO model matches.
		if (fields.size() > 0) {
			if (boModel != null)
				sourceTableId = boModel.getId();
			for (DictFieldModel model : fields) {
				// Results are appended to the current values of the fields, and nothing here
				// clears them first.
				if (!StringUtil.isEmpty(model.getTargetName())) {
					// Only fields with a target name contribute, and each one adds to both strings
					// so they stay aligned. For example, target A without a DWID and target B with
					// DWID d2 give targetFields "A|B" and DWIDs "|d2" once the leading separator
					// is removed.
					targetFields += "|" + model.getTargetName();
					DWIDs += "|" + (model.getDWID() != null ? model.getDWID() : "");
				}
				type = "";
				// The component type and date format come from the matching BO item's component id
				// and its JSON settings. Without an item, the type follows the field's name type:
				// 日期 gives AWSUI.Date, 文本 gives AWSUI.Text, 数值 gives AWSUI.Number, and anything
				// else gives an empty type.
				BOItemModel boItem = BOCache.getInstance().getBOItemModelByItemName(boModel, model.getName());
				dateFmt = "";
				if (boItem != null) {
					type = boItem.getComponentId();

					// 获取config中的扩展参数值
					JSONObject config = JSONObject.parseObject(boItem.getComponentSetting());
					dateFmt = UtilJson.optString(config, "dateFmt", "");
				} else {
					if ("日期".equals(model.getNameType())) {
						type = "AWSUI.Date";
					} else if ("文本".equals(model.getNameType())) {
						type = "AWSUI.Text";
					} else if ("数值".equals(model.getNameType())) {
						type = "AWSUI.Number";
					}
				}

				// The title is translated into the user's language, and each entry reads
				// title,name,type,name,dateFmt, for example "Name,NAME,AWSUI.Text,NAME,".
				selectFields += "|"
						+ I18nRes.findValue(context.getAppId(), context.getUserContext().getLanguage(),
								model.getTitle())
						+ "," + model.getName() + "," + type + "," + model.getName() + "," + dateFmt;
			}
		}
		// Every entry is written with a leading separator, so only the first one is stripped here.
		if (targetFields.startsWith("|")) {
			targetFields = targetFields.substring(1, targetFields.length());
		}
		if (selectFields.startsWith("|")) {
			selectFields = selectFields.substring(1, selectFields.length());
		}
		if (DWIDs.startsWith("|")) {
			DWIDs = DWIDs.substring(1, DWIDs.length());
		}

	}

	/**
	 * 手机端引入iScroll
	 */
	public String getIScroll() {
		String resource = "";
		// The script and stylesheet are added only when the device type is exactly mobile;
		// otherwise the template gets an empty string.
		if (context.getUserContext().getDeviceType().equals("mobile")) {
			resource = "<script src='../commons/plug-in/iScroll/iscroll.js'></script>\n "
					+ "<link rel='stylesheet' href='../apps/_bpm.platform/css/model/aws-form-mobile-scroll-commons.css'>";
		}
		return resource;
	}

	public String getAjaxData(DictionaryContextImpl context, String inputVal) {
		ResponseObject jsonData = ResponseObject.newOkResponse();
		try {
			// Reading the XML first turns a missing or unreadable dictionary file into an error
			// response instead of running the lookup.
			XmlUtil.read(context.getAppId(), context.getXmlFile(), true, true);
		} catch (AWSException e) {
			jsonData.err(e.getMessage());
			return jsonData.toString();
		}

		DictModel dictModel = Xml2DictUtil.getModel(context.getAppId(), context.getXmlFile(), true);
		// Fills selectFields and targetFields, which are returned with the lookup result.
		initTargetAndSelectFiedlds(true);

		DataResult dataResult = null;
		JSONObject backJson = new JSONObject();
		List<DictFieldModel> _fields = dictModel.getFieldList();
		// The typed value is matched with like against every filter field, and this condition is
		// used for the query in place of the context's condition.
		String conDition = getConDitions(context, "", inputVal);
		int m = 0;
		try {
			// 设置dictModel
			setDictModel(dictModel);
			// The model is set before the query, in the same order as in getGridRows, and fuzzy
			// search is on.
			dataResult = dictModel.getDataFactory().queryData(this, conDition, 0, 0, true);
			while (dataResult != null && dataResult.next()) {
				// Only a unique match is filled back: the first row fills backJson, and a second
				// row empties it and sets m to 2, so size is 0, 1 or 2, where 2 means two or more.
				if (m == 1) {
					m = 2;// 有两条及以上，不处理
					backJson = new JSONObject();
					break;
				}
				backJson = getBackValue(backJson, dataResult, _fields);
				m++;
			}
		} catch (AWSDataAccessException e) {
			throw e;
		} finally {
			if (dataResult != null) {
				dataResult.close(); // 最后关闭结果集
			}
		}
		jsonData.put("size", m);
		jsonData.put("backJson", backJson);
		// undo is flagged only when there were no filter fields, which gives the condition "[]",
		// and more than one row came back.
		if ("[]".equals(conDition) && m > 1) {
			jsonData.put("undo", true);// 已撤销标记
		}
		jsonData.put("selectFields", selectFields);
		jsonData.put("targetFields", targetFields);
		return jsonData.toString();
	}

	public JSONObject getBackValue(JSONObject backJson, DataResult dataResult, List<DictFieldModel> _fields) {
		try {
			// Rows without an ID column are tolerated, because any exception just leaves boId
			// unset.
			backJson.put("boId", dataResult.getFiledValue("ID"));
		} catch (Exception e) {
		}
		// 依次取出该行的值
		for (int i = 0; i < _fields.size(); i++) {
			DictFieldModel model = _fields.get(i);
			Object obj = dataResult.getFiledValue(model);
			String value = obj == null ? "" : String.valueOf(obj);
			String targetValue = value;
			if (value == null) {
				value = "&nbsp;";
			}
			// 回车符处理
			value = new UtilString(value).replace("\n", "<br>");
			value = new UtilString(value).replace("__eol__", "<br>"); // 如果数据库中已处理为__eol__的换行符，则此处能正常被转换
			if (value.indexOf(".") == 0) {
				value = "0" + value;
			}

			if ("日期".equals(model.getNameType())) {
				value = UtilDate.datetimeFormat(UtilDate.parseDatetime(value));
			}

			// Only fields with a target name are written, keyed by that name. The value is the raw
			// string with __eol__ turned into <br>, and for 日期 fields it is reparsed and
			// reformatted by UtilDate.
			if (!model.getTargetName().equals("")) {
				value = targetValue;
				if (value == null) {
					value = "";
				}
				value = new UtilString(value).replace("__eol__", "<br>");

				if ("日期".equals(model.getNameType())) {
					value = UtilDate.datetimeFormat(UtilDate.parseDatetime(value));
				}
				backJson.put(model.getTargetName(), value);
			}
		}
		return backJson;
	}

	public String getMainPage(String uiConfig, boolean isFuzzySearch, String runModel, Map<String, String> custom) {

		// uiConfig must be JSON; its separator is passed down to getGridRow as symbo.
		JSONObject config = JSONObject.parseObject(uiConfig);// 将字符串类型转成JSon
		String symbo = UtilJson.optString(config, "separator");

		Map<String, Object> macroLibraries = new HashMap<String, Object>(); // 传参到页面的Map

		DictModel dictModel = Xml2DictUtil.getModel(context.getAppId(), context.getXmlFile(), true);
		List<QueryModel> list = dictModel.getQueryList();
		List<QueryModel> copyList = new ArrayList<QueryModel>();

		// Same sharing filter as in getGridRows.
		for (QueryModel model : list) {
			if (model.isShare() || context.getUserContext().getUID().equals(model.getUser())) {
				copyList.add(model);
			} else
				continue;
		}
		dictModel.setQueryList(copyList);
		String searchValue = "";

		// For fuzzy search, the value of the first condition is shown again in the search box; for
		// example, the condition [{"field":"NAME","op":"like","value":"ab"}] gives searchValue
		// "ab".
		if (isFuzzySearch) {
			String c = context.getCondition();
			if (!c.equals("")) {
				JSONArray array = JSONArray.parseArray(c);
				if (array.size() > 0) {
					searchValue = UtilJson.optString(array.getJSONObject(0), "value");
				}
			}
		}

		// This must run before the field strings are placed in the map below, and getGridRows must
		// run before totalPage is placed, because both fill instance fields that are read later.
		this.initTargetAndSelectFiedlds(true);

		// Only the first page is rendered into the main page.
		JSONObject json = getGridRows(1, isFuzzySearch, custom, symbo);
		String content = json.getString("content");

		macroLibraries.put("uiJsonArr", json.getString("uiJsonArr"));
		macroLibraries.put("parentBoItemName", config.getString("boItemName"));
		macroLibraries.put("content", content);
		macroLibraries.put("sid", getSIDFlag());
		macroLibraries.put("page_title", "<I18N#" + context.getXmlFile() + ">");
		macroLibraries.put("pageIndex", context.getPageIndex());
		macroLibraries.put("processId", context.getProcessInstance() == null ? "" : context.getProcessInstance().getId());
		macroLibraries.put("taskId", context.getTaskInstance() == null ? "" : context.getTaskInstance().getId());
		macroLibraries.put("js", this.getDiyJavaScript());
		macroLibraries.put("bindValue", JavascriptEscape.escape(context.getBindValue()));
		macroLibraries.put("xmlFile", context.getXmlFile());
		macroLibraries.put("thead", this.getHeader());

		String radioHtml = "";
		macroLibraries.put("radioHtml", radioHtml);
		macroLibraries.put("pager", dictModel.getPage());
		macroLibraries.put("conditionGroup", this.getConditionGroup());
		macroLibraries.put("totalPage", totalPage);
		macroLibraries.put("appId", context.getAppId());

		macroLibraries.put("boId", context.getBoId());
		macroLibraries.put("uiConfig", uiConfig);
		macroLibraries.put("fields", this.getfields());
		macroLibraries.put("searchValue", searchValue);
		macroLibraries.put("fieldList", DictCommonUtil.getFiles(context, true, ""));
		macroLibraries.put("searchList", DictCommonUtil.getSearchFiles(context, true, ""));
		macroLibraries.put("uiList", DictCommonUtil.getUIFiles(context, true, ""));

		// The request's config parameter may name a field through exticName:
		// "DEPT_tict_other_name" yields dictOtherName "DEPT" and sets extictTag, matching the
		// input id that getXMLTict produces.
		String back_config = DispatcherRequest.getContext().getExchange().getParameters().get("config");
		JSONObject exdictJson = JSONObject.parseObject(back_config);
		boolean extictTag = false;
		String dictOtherName = "";
		String exdictName = exdictJson.getString("exticName");
		if (StringUtils.isNotEmpty(exdictName) && exdictName.contains("_tict_other_name")) {
			dictOtherName = exdictName.substring(0, exdictName.indexOf("_tict_other_name"));
			extictTag = true;
		}
		macroLibraries.put("dictOtherName", dictOtherName);
		macroLibraries.put("extictTag", extictTag);

		macroLibraries.put("targetFields", targetFields);
		macroLibraries.put("DWIDs", DWIDs);
		macroLibraries.put("selectFields", selectFields);
		macroLibraries.put("sourceTableId", sourceTableId);

		macroLibraries.put("containerType", context.getContainerType());
		macroLibraries.put("containerId", context.getContainerId());

		String boDefName = "";

		// A boDefName given in custom wins; otherwise it is looked up in BOCache from the boDefId
		// in uiConfig, and it stays empty if neither is set.
		if (UtilString.isEmpty(custom.get("boDefName"))) {
			if (!UtilString.isEmpty(UtilJson.optString(config, "boDefId"))) {
				boDefName = BOCache.getInstance().get(config.getString("boDefId")).getName();
			}
		} else {
			boDefName = custom.get("boDefName");
		}

		macroLibraries.put("boDefName", boDefName);

		// 流程运行态逻辑
		String jsBefore = dictModel.getJsBefore() == null ? "" : dictModel.getJsBefore();
		String jsAfter = dictModel.getJsAfter() == null ? "" : dictModel.getJsAfter();
		// runModel is compared directly, so it must not be null; in simulated mode both script
		// hooks are sent empty.
		if (runModel.equals("simulated")) {// 如果是流程设计态，关闭JsBefore和JsAfter
			jsBefore = "";
			jsAfter = "";
		}

		macroLibraries.put("JsBefore", jsBefore);
		macroLibraries.put("JsAfter", jsAfter);

		macroLibraries.put("condition", context.getCondition());// 常用字典的过滤条件

		// The display flag is empty for list mode and none for any other mode.
		macroLibraries.put("display", UtilJson.optString(config, "mode").equals("list") ? "" : "none");
		macroLibraries.put("iScroll", getIScroll()); // 手机端引入滚动条

		macroLibraries.put("runModel", runModel);// 流程的运行态

		macroLibraries.put("isFuzzySearch", isFuzzySearch);// 保持获取更多之前的模糊搜索状态

		macroLibraries.put("isGrid", context.getIsGrid());

		macroLibraries.put("rowIndx", custom.get("rowIndx") == null ? "" : custom.get("rowIndx")); // grid 字典的行索引号
		// 若 bindValue 中有该字段时，就变为选中的回写字段
		macroLibraries.put("customField", custom.get("customField") == null ? "" : custom.get("customField"));
		macroLibraries.put("customVal", custom.get("customVal") == null ? "" : custom.get("customVal"));// 变为选中的 bindvalue
																										// 字段

		// 为true时展示共享组件
		boolean shared = false;
		String createUser = dictModel.getCreateUser();
		String uid = context.getUserContext().getUID();
		// shared is true only when the dictionary's creator equals the current user id, ignoring
		// case.
		if (UtilString.isNotEmpty(createUser) && UtilString.isNotEmpty(uid) && createUser.equalsIgnoreCase(uid)) {
			shared = true;// true时展示共享组件
		}
		macroLibraries.put("shared", shared);

		// mergeTemplate adds sessionId and isMobile; the other shared keys are already set here
		// and are kept as they are.
		return mergeTemplate("_bpm.portal", "client.xmldict.main.htm", macroLibraries);
	}

	public String getfields() {
		// Builds the markup for the first search condition row, index 0, which appears in every id
		// and in the deleteCon(0) call; mobile clients get a MUI-styled stack and desktop clients
		// a row of tddiv blocks.
		StringBuilder fieldSelect = new StringBuilder();
		fieldSelect.append(DictCommonUtil.getFieldsSelect(context, true));
		StringBuilder sb = new StringBuilder();
		if (context.getUserContext().isMobileClient()) {
			sb.append("<div class=\"searchview_extended_prop_and mobile_and\"><I18N#且></div>");

			sb.append("<div class='mobile_select_con'>");
			sb.append("<table width=\"100%\">");
			sb.append("<tr>");
			sb.append("<td>");
			sb.append("<div id='expval_0' class='mobile_select'>" + fieldSelect.toString() + "</div>");
			sb.append("</td>");
			sb.append("<td>");
			sb.append("<div id='comdiv_0'>" + DictCommonUtil.getcompareSelectHtml() + "</div>");
			sb.append("</td>");
			sb.append("</tr>");
			sb.append("</table>");
			sb.append("</div>");

			sb.append(
					"<div id='comvaldiv_0' class='mui-input-row con_content_mobile con_content_mobile_val'>");
			sb.append(
					"<span class='required'><input type='text' id='compareValue0' name='compareValue0' class='mui-input-clear con_content_mobile_input' placeholder='请输入内容'></span></div>");
			sb.append("<div class='mobile_remove'><div class='mobile_remove_text'><span onclick='deleteCon(0);'>删除</span></div>");
			sb.append("</div>");
		} else {
			sb.append("<div class='tddiv' id='expval_0'  >\n");
			sb.append(fieldSelect.toString());
			sb.append("</div>\n");
			sb.append("<div class='tddiv' id='comdiv_0' >\n");
			sb.append(DictCommonUtil.getcompareSelectHtml());
			sb.append("</div>\n");
			sb.append("<div class='tddiv' id='comvaldiv_0' ><span class='required'>"
					+ "<input class='txt awsui-input' id='compareValue0' name='compareValue0' style='width:175px;'/></span></div>");
			sb.append(
					"<a id='span_0' class='select_field_con_del'  onclick='deleteCon(0);'><i class='awsui-iconfont'>&#58918;</i></a>\n");
		}
		return sb.toString();
	}

	public String getConditionGroup() {
		StringBuilder builder = new StringBuilder();
		// Saved conditions are limited to shared ones and the user's own before
		// XmlUtil.getConditionGroup renders them for mobile or desktop.
		DictModel dictModel = Xml2DictUtil.getModel(context.getAppId(), context.getXmlFile(), true);
		List<QueryModel> list = dictModel.getQueryList();
		List<QueryModel> copyList = new ArrayList<QueryModel>();
		for (QueryModel model : list) {

			if (model.isShare() || context.getUserContext().getUID().equals(model.getUser())) {
				copyList.add(model);
			} else
				continue;
		}
		builder = XmlUtil.getConditionGroup(builder, copyList, context.getUserContext().isMobileClient());
		return builder.toString();
	}

	public DictModel getDictModel() {
		return dictModel;
	}

	public void setDictModel(DictModel dictModel) {
		this.dictModel = dictModel;
	}

	/**
	 * 方法说明:处理bigdecimal数值的显示格式
	 *
	 * @param obj
	 * @param model
	 * @return
	 */
	public String changeObjectToString(Object obj, DictFieldModel model, DictModel dictModel) {
		String value = "";
		if (obj != null) {
			// BigDecimal uses toPlainString to avoid exponent notation, so 1E+3 prints as 1000;
			// null gives an empty string, and other types give their String.valueOf.
			if (obj instanceof BigDecimal) {
				value = String.valueOf(((BigDecimal) obj).toPlainString());
			} else {
				value = String.valueOf(obj);
			}
		}
		return value;
	}

	public String getXMLTict(DictionaryContext me, String name) {
		// 格式化输出 bpmsxmldictionary

		StringBuffer dict = new StringBuffer();
		// Emits an empty text input whose id is the field name plus _tict_other_name, the suffix
		// that getMainPage looks for in exticName.
		dict.append("<input class=\"txt dictInput\" nofit='true'   type='text' ");
		dict.append(" id='").append(name + "_tict_other_name").append("'");
		dict.append(" value=\"").append("").append("\"");
		dict.append("/>");
		return dict.toString();
	}

	public String getTreeTict(DictionaryContext me, String uiref, String name) {
		// 格式化输出 bpmstreedictionary
		StringBuffer dict = new StringBuffer();
		String fieldId = name;
		String html = null;
		String config = uiref;
		// uiref must be a JSON object with fillBackFields and a mapping object; otherwise a
		// NullPointerException is thrown here or when mapping is updated.
		JSONObject configObj = JSONObject.parseObject(uiref);
		configObj.get("fillBackFields").toString();

		UIContextImpl context = new UIContextImpl();
		// A new BO item, named and titled after the field, carries the rewritten config with
		// fill-back and mapping target set to the field name, so the tree component writes its
		// selection into that field.
		BOItemModel boItemModel = new BOItemModel();
		boItemModel.setName(name);
		boItemModel.setTitle(name);
		boItemModel.setColumnType("");
		configObj.put("fillBackFields", name);
		configObj.getJSONObject("mapping").put("target", name);
		config = configObj.toJSONString();

		boItemModel.setComponentSetting(config);
		boItemModel.setNullable(true);
		boItemModel.setComponentId("AWSUI.TreeDictionary");
		context.setBoItemModel(boItemModel);
		FormUIComponentTreeDictionaryImpl futdd = new FormUIComponentTreeDictionaryImpl();
		futdd.setContext(context);
		context.setValue("");
		// Mobile clients get a hidden input with the field id plus a read-only input with VAL
		// appended to the id; desktop markup comes from FormUIComponentTreeDictionaryImpl.getUI.
		if (me.getUserContext().isMobileClient()) {
			html = "<input class=\"awsui-input\" componentid=\"AWSUI.TreeDictionary\" type=\"text\" id=\"" + fieldId
					+ "\" style='display:none;'>";
			html += "<input class=\"awsui-input\" type=\"text\" id=\"" + fieldId + "VAL\" readonly >";
		} else {
			html = futdd.getUI(context, false);
		}
		dict.append(html);
		return dict.toString();
	}

	/**
	 * 树形字典变量
	 *
	 * @param context
	 * @param uiref
	 * @return
	 */
	private String changeTreeCof(DictionaryContext context, String uiref, String name) {
		String config = uiref;
		JSONObject configObj = JSONObject.parseObject(uiref);

		String bindValue = context.getBindValue();
		String isGrid = context.getIsGrid();
		JSONArray newArr = new JSONArray();
		// Filters whose value has no $GETFORM or $GETGRID, checked case-insensitively, are kept
		// unchanged; the rest are resolved from the bind value JSON and are dropped if that fails.
		if (configObj.containsKey("filter")) {
			JSONArray filter = configObj.getJSONArray("filter");

			for (int i = 0; i < filter.size(); i++) {
				JSONObject newJSON = new JSONObject();
				JSONObject item = filter.getJSONObject(i);
				String filterField = item.getString("filterField");
				String filterS = item.getString("filterS");
				String filterValue = item.getString("filterValue");

				if (!(filterValue.toUpperCase().contains("$GETFORM")
						|| filterValue.toUpperCase().contains("$GETGRID"))) {
					newArr.add(item);
					continue;
				}

				if (UtilString.isNotEmpty(bindValue) && UtilJson.mayBeJSON(bindValue)) {
					JSONObject bindValJson = JSONObject.parseObject(bindValue);
					if (bindValJson.size() > 0) {
						Iterator<String> it = bindValJson.keySet().iterator();
						while (it.hasNext()) {
							String key = it.next();
							// In grid mode only the JSON under rowData is searched; otherwise the
							// top-level keys are. The first key found as a substring of the filter
							// value replaces it: filter value "$GETFORM(DEPT)" with bind value
							// {"DEPT":"D01"} becomes "D01".
							if ("true".equals(isGrid)) {
								if (key.equals("rowData")) {
									JSONObject gridJson = JSONObject.parseObject(bindValJson.getString(key));
									if (gridJson.size() > 0) {
										Iterator<String> gridIt = gridJson.keySet().iterator();
										while (gridIt.hasNext()) {
											String gridKey = gridIt.next();
											if (filterValue.indexOf(gridKey) > -1) {
												filterValue = gridJson.getString(gridKey);
												newJSON.put("filterField", filterField);
												newJSON.put("filterS", filterS);
												newJSON.put("filterValue", filterValue);
												newArr.add(newJSON);
												break;
											}
										}
									}
								}

							} else {
								if (filterValue.indexOf(key) > -1) {
									filterValue = bindValJson.getString(key);
									newJSON.put("filterField", filterField);
									newJSON.put("filterS", filterS);
									newJSON.put("filterValue", filterValue);
									newArr.add(newJSON);
									break;
								}

							}
						}

					}
				}
			}
		}

		// The filter list is always replaced, so a config without filter ends up with an empty
		// one; fill-back and mapping target are set to the field name, as in getTreeTict.
		configObj.put("filter", newArr);
		configObj.put("fillBackFields", name);
		configObj.getJSONObject("mapping").put("target", name);
		config = configObj.toJSONString();

		return config;

	}

}
