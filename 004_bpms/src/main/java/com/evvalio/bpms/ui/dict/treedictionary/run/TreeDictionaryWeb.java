/*
 * Builds the runtime data for a tree dictionary form component. getWeb renders the page template
 * from the config and the parsed form and row data. getJson, getSearchJson and getDisplayVal
 * answer the later data requests, and each first merges the BO item's stored component setting
 * into the client config through getStoredConfig. Each then branches on the source: an HTTP JSON
 * data source, a dictionary named by dictKey, or a SQL data source. SQL sources get filters
 * appended and $getForm/$getGrid placeholders swapped for value marks collected in a values list,
 * then rule scripts run through execRule. UICascadeUtil.bindValues finally binds those marks as
 * prepared-statement parameters. Rows become JSON nodes holding id, name, leaf or parent flags,
 * icon classes and fillBackFields entries shaped "sourceField^value".
 */
package com.evvalio.bpms.ui.dict.treedictionary.run;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bpmn.modeler.util.Base64Util;
import com.evvalio.bpms.commons.database.DBUtils;
import com.evvalio.bpms.commons.database.ResultSetHandler;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.ui.dict.treedictionary.FormUIComponentTreeDictionaryImpl;
import com.evvalio.bpms.ui.helper.UICascadeUtil;
import com.evvalio.bpms.ui.helper.UIDBSourceUtil;
import com.evvalio.bpms.ui.helper.UIDictUtil;
import com.evvalio.bpms.ui.helper.UIJsonDataSourceUtil;
import com.evvalio.bpms.ui.helper.UIUtil;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.internal.RuleAPIImpl;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 树形字典运行时
 */
public class TreeDictionaryWeb extends ActionWeb {

	public TreeDictionaryWeb(UserContext userContext) {
		super(userContext);
	}

	/*
	 * 运行时构建树形
	 */
	public String getWeb(UserContext me, String config, String boItemName, String formData, String rowData) {
		// The raw config string is also handed to the template unchanged, so the page keeps the
		// exact text it sent.
		JSONObject uiConfig = UtilSerialize.parseObject(config);
		JSONObject formDataJSON = new JSONObject();
		JSONObject rowDataJSON = new JSONObject();
		// Form data may arrive as plain JSON or Base64-encoded JSON. If the first parse throws,
		// the text is decoded and parsed again; a failure on that second attempt propagates to the
		// caller.
		if (UtilString.isNotEmpty(formData)) {
			try {
				formDataJSON = UtilSerialize.parseObject(formData);
			} catch (Exception e) {
				formData = Base64Util.base64Decoder(formData);
				formDataJSON = UtilSerialize.parseObject(formData);
			}
		}
		// Row data is handled the same way: a plain JSON parse first, with the Base64 decode used
		// only as the fallback.
		if (UtilString.isNotEmpty(rowData)) {
			try {
				rowDataJSON = UtilSerialize.parseObject(rowData);
			} catch (Exception e) {
				rowData = Base64Util.base64Decoder(rowData);
				rowDataJSON = UtilSerialize.parseObject(rowData);
			}
		}

		// Both icon and style settings use the "parent{...}" / "leaf{...}" text format that getCls
		// splits into a map keyed by "parent" and "leaf".
		Map<String, String> iconClsMap = getCls(uiConfig.getString("iconCls"));
		Map<String, String> advClsMap = getCls(uiConfig.getString("advCls"));
		// 准备渲染变量
		HashMap<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", me.getSessionId());
		macroLibraries.put("config", config);
		macroLibraries.put("formData", formDataJSON);
		macroLibraries.put("boItemName", boItemName);
		macroLibraries.put("rowData", rowDataJSON);
		// A missing class is rendered as an empty string, so the template always receives a
		// defined variable for each of the four class slots.
		macroLibraries.put("parentCls", advClsMap.get("parent") == null ? "" : advClsMap.get("parent"));
		macroLibraries.put("leafCls", advClsMap.get("leaf") == null ? "" : advClsMap.get("leaf"));
		macroLibraries.put("parentIconCls", iconClsMap.get("parent") == null ? "" : iconClsMap.get("parent"));
		macroLibraries.put("leafIconCls", iconClsMap.get("leaf") == null ? "" : iconClsMap.get("leaf"));
		return HtmlPageTemplate.merge("_bpm.platform", "console.m.ui.design.dict.treedictionary.runtime.htm",
				macroLibraries);
	}

	// 构造sql语句
	private String getConditionSql(String filterField, String filterS, String filterValue) {
		// "1=1" is the neutral condition. It is returned when any of the three parts is empty or
		// the operator is not recognised, so the caller can always append the result after WHERE
		// or AND. Example: ("STATUS", "contain", "A") gives STATUS LIKE '%A%', and ("STATUS",
		// "gt", "5") gives STATUS > '5'.
		String sql = "1=1";
		if (!(UtilString.isEmpty(filterField) || UtilString.isEmpty(filterS) || UtilString.isEmpty(filterValue))) {
			if (filterS.equals("eql")) {
				sql = filterField + "= '" + filterValue + "'";
			} else if (filterS.equals("notEql")) {
				sql = filterField + " <> '" + filterValue + "'";
			} else if (filterS.equals("contain")) {
				sql = filterField + " LIKE '%" + filterValue + "%'";
			} else if (filterS.equals("notContain")) {
				sql = filterField + " NOT LIKE '%" + filterValue + "%'";
			} else if (filterS.equals("gt")) {
				sql = filterField + " > '" + filterValue + "'";
			} else if (filterS.equals("lt")) {
				sql = filterField + " < '" + filterValue + "'";
			}
			return sql;
		} else {
			return sql;
		}
	}

	/**
	 * 解析sql，表单与子表的值放入values，SQL中放入其标记
	 */
	private String analyzeGetFormSql(String sql, String config, String formData, String rowData, List<String> values) {
		// The ORDER BY tail is split off so filter conditions can be appended to the statement
		// body; it is reattached just before returning. Example: "SELECT A FROM T ORDER BY A"
		// gives a body of "SELECT A FROM T" and a tail of "ORDER BY A". The test is "> 0", so a
		// statement that starts with ORDER BY is not split.
		String statmentTmp = sql;
		String orderby = "";
		if (sql.toUpperCase().indexOf("ORDER BY") > 0) {
			statmentTmp = sql.substring(0, sql.toUpperCase().indexOf("ORDER BY")).trim();
			orderby = sql.substring(sql.toUpperCase().indexOf("ORDER BY"));
		}
		sql = statmentTmp;
		// filter
		JSONObject uiConfig = UtilSerialize.parseObject(config);
		JSONObject formdata = new JSONObject();
		if (!UtilString.isEmpty(formData)) {
			formdata = JSONObject.parseObject(formData);
		}
		JSONObject rowdata = new JSONObject();
		if (!UtilString.isEmpty(rowData)) {
			rowdata = JSONObject.parseObject(rowData);
		}

		// 合并其他字段数据
		JSONObject otherDataObj = new JSONObject();
		// The keys of the nested otherData object are lifted to the top level of the form data so
		// $getForm can reach them. putAll lets them overwrite top-level keys of the same name. The
		// check runs on the raw text, not on the parsed keys.
		if (formData.contains("otherData")) {
			otherDataObj = formdata.getJSONObject("otherData");
			formdata.putAll(otherDataObj);
			formdata.remove("otherData");
		}
		// A "filter" array takes precedence over the single filterField/filterS/filterValue keys.
		// Each entry adds one condition, joined with WHERE when the statement has no WHERE yet and
		// with AND otherwise.
		if (uiConfig.containsKey("filter")) {
			JSONArray filter = uiConfig.getJSONArray("filter");
			for (int i = 0; i < filter.size(); i++) {
				JSONObject item = filter.getJSONObject(i);
				String filterField = item.getString("filterField");
				String filterS = item.getString("filterS");
				String filterValue = item.getString("filterValue");
				sql += sql.toUpperCase().indexOf("WHERE") > -1 ? " AND " : " WHERE ";
				sql += getConditionSql(filterField, filterS, filterValue);
			}
		} else if (uiConfig.containsKey("filterField")) {
			String filterField = uiConfig.getString("filterField");
			String filterS = uiConfig.getString("filterS");
			String filterValue = uiConfig.getString("filterValue");
			sql += sql.toUpperCase().indexOf("WHERE") > -1 ? " AND " : " WHERE ";
			sql += getConditionSql(filterField, filterS, filterValue);
		}

		// getForm
		if (sql.toLowerCase().indexOf("$getform(") > -1) {
			for (String key : formdata.keySet()) {
				String value = markSqlValue(formdata.getString(key), values);
				sql = new UtilString(sql).replace("$getForm(" + key + ")", value);
				sql = new UtilString(sql).replace("$GetForm(" + key + ")", value);
				sql = new UtilString(sql).replace("$getform(" + key + ")", value);
				sql = new UtilString(sql).replace("$GETFORM(" + key + ")", value);
			}
		}

		// getGrid
		if (sql.toLowerCase().indexOf("$getgrid(") > -1) {
			// Grid placeholders are resolved from the row data in the same way, adding one value
			// mark per row key.
			for (String key : rowdata.keySet()) {
				String value = markSqlValue(rowdata.getString(key), values);
				sql = new UtilString(sql).replace("$getGrid(" + key + ")", value);
				sql = new UtilString(sql).replace("$GetGrid(" + key + ")", value);
				sql = new UtilString(sql).replace("$getgrid(" + key + ")", value);
				sql = new UtilString(sql).replace("$GETGRID(" + key + ")", value);
			}
		}

		// The ORDER BY tail is appended directly, with no space added in front of it.
		sql += orderby;
		return sql;
	}

	/*
	 * 点击节点获取所有子节点的数据
	 */
	public String getJson(UserContext me, String config, String boItemName, String pid, boolean isDeep,
			String formData, String rowData) {
		// From here on the merged config is used, including the copy passed to analyzeGetFormSql,
		// so stored data source, SQL and filter settings override whatever the client sent.
		config = getStoredConfig(me, config);
		JSONObject uiConfig = UtilSerialize.parseObject(config);
		// The device type decides both the response envelope and, for dictionary arrays, whether
		// rows outside the requested level are dropped.
		boolean isMobile = FormEngineHelper.getInstance().isMobileDevice(me);
		// getFields and fillBackFields are pipe-separated lists paired by index. fillBackFields
		// needs at least as many entries as getFields, or the fill-back loops in rsToJson run past
		// its end.
		String[] sourceField = uiConfig.getString("getFields").split("\\|");
		String[] fillbackArray = uiConfig.getString("fillBackFields").split("\\|");
		List<JSONObject> childNodes = new ArrayList<JSONObject>();

		Map<String, String> iconClsMap = getCls(uiConfig.getString("iconCls"));
		if ("http".equals(uiConfig.getString("dataType"))) {
			JSONObject newConfig = new JSONObject();
			JSONObject newUrlParams = uiConfig.getJSONObject("URLParams") == null ? new JSONObject()
					: uiConfig.getJSONObject("URLParams");
			// A pid of "-1" marks the root request. The root merges rootParams into the URL
			// parameters, while a child request sends its pid under the relation's childKey. The
			// URLParams object taken from uiConfig is modified in place.
			boolean isRoot = "-1".equals(pid);
			if (isRoot) {
				newUrlParams.putAll(uiConfig.getJSONObject("rootParams"));
			} else {
				JSONObject relation = uiConfig.getJSONObject("relationParams");
				if (relation != null) {
					newUrlParams.put(relation.getString("childKey"), pid);
				}
			}
			newConfig.put("URLParams", newUrlParams);
			// The data object is read here before the containsKey check below, so an HTTP config
			// must carry "data" with an "id" naming the JSON data source.
			newConfig.put("jsonDataSource", uiConfig.getJSONObject("data").getString("id"));
			newConfig.put("jsonRoot", uiConfig.getString("jsonRoot"));
			newConfig.put("dataUIBuilderClass", uiConfig.getString("dataUIBuilderClass"));

			if (uiConfig.containsKey("data")) {
				JSONObject data = uiConfig.getJSONObject("data");
				newConfig.put("processInstId", data.getString("processInstId"));
				newConfig.put("taskInstId", data.getString("taskInstId"));
			}

			JSONObject infos = UIJsonDataSourceUtil.getJSONDataByConfig(me, newConfig);
			Object itemsObj = infos.get("items");
			// Only a JSONArray under "items" produces nodes; any other shape leaves childNodes
			// empty.
			if (itemsObj != null && itemsObj instanceof JSONArray) {
				JSONArray items = infos.getJSONArray("items");
				rsToJson(me, items, childNodes, uiConfig, sourceField, fillbackArray, iconClsMap, pid, isMobile);
			}
		}
		// 字典树
		else if (uiConfig.get("dictKey") != null) {
			// The dictionary branch uses an empty pid for the root instead of "-1", and this empty
			// value is what rsToJson receives.
			if ("-1".equals(pid)) {
				pid = "";
			}

			// 获取字典树字典项编号
			String dkFieldValue = uiConfig.getString("dkFieldValue");
			// A $getForm(FIELD) value is replaced by that form field. The substring skips the
			// 9-character prefix and drops the final ")", so "$getForm(DEPT)" reads the key
			// "DEPT". If the key is absent, the placeholder text stays as the item number.
			if (dkFieldValue.toLowerCase().contains("$getform(")) {
				JSONObject formDataObj = JSONObject.parseObject(formData);
				String fieldVal = dkFieldValue.substring("$getForm(".length(), dkFieldValue.length() - 1);
				if (formDataObj.containsKey(fieldVal)) {
					dkFieldValue = formDataObj.getString(fieldVal);
					uiConfig.put("dkFieldValue", dkFieldValue);
				}
			} else if (!UtilString.isEmpty(rowData) && dkFieldValue.toLowerCase().contains("$getgrid(")) {
				JSONObject rowDataObj = JSONObject.parseObject(rowData);
				String fieldVal = dkFieldValue.substring("$getgrid(".length(), dkFieldValue.length() - 1);
				if (rowDataObj.containsKey(fieldVal)) {
					dkFieldValue = rowDataObj.getString(fieldVal);
					uiConfig.put("dkFieldValue", dkFieldValue);
				}
			}
			String processInstId = uiConfig.getString("processInstId");
			String taskInstId = uiConfig.getString("taskInstId");
			// 获取字典树应用编号
			String appId = uiConfig.getString("appId");
			// A blank configured appId falls back to the appId field of the form data.
			if (StringUtils.isEmpty(appId.trim())) {
				appId = JSONObject.parseObject(formData).get("appId").toString();
			}

			// After this call the dictionary items are read from uiConfig's "data" array, so
			// uiConfig serves as both input and output here.
			UIDictUtil.setConfigJsonTreeDictData(me, uiConfig, appId, pid, processInstId, taskInstId);

			JSONArray dataJA = uiConfig.getJSONArray("data");
			rsToJson(me, dataJA, childNodes, uiConfig, sourceField, fillbackArray, iconClsMap, pid, isMobile);
			// Leaf status is recomputed for each dictionary node with a count query, overriding
			// the ISLEAF flag rsToJson applied. Leaves lose their parent and open markers and get
			// the leaf icon and style. Non-leaf nodes keep rsToJson's parent styling and only have
			// isLeaf rewritten.
			for (int i = 0; i < childNodes.size(); i++) {
				JSONObject node = childNodes.get(i);
				String itemNo = node.getString("id");
				boolean isLeaf = dictNodeIsLeaf(uiConfig.get("dictKey").toString(), itemNo);
				if (isLeaf) {
					if (iconClsMap.get("leaf") != null) {
						node.put("icon", iconClsMap.get("leaf"));
					}
					node.put("cls", "leafCls");
					node.remove("parent");
					node.remove("open");
				}
				node.put("isLeaf", isLeaf);
			}
		} else {
			JSONObject sqlJson = uiConfig.getJSONObject("data");// 树形字典数据配置

			String id = "";
			if (sqlJson.containsKey("id")) {
				id = sqlJson.getString("id");
			}
			String sql = UIDBSourceUtil.decodeBase64Sql(sqlJson.getString("sql"));// 获取SQL语句

			// 原始SQL与当前SQL不一致时，重新解析原始SQL
			String originalSql = UIDBSourceUtil.decodeBase64Sql(sqlJson.getString("originalSql"));
			// When the stored originalSql differs from sql, the at-scripts of originalSql are run
			// again with the configured process and task instance, so the current user's values
			// are used.
			if (StringUtils.isNotEmpty(originalSql) && (!sql.equals(originalSql))) {
				String processInstId = sqlJson.getString("processInstId");
				String taskInstId = sqlJson.getString("taskInstId");
				sql = SDK.getRuleAPI().executeAtScript(originalSql, me, processInstId, taskInstId, null);
			}

			List<String> values = new ArrayList<String>();
			// For the root, filters and form/grid values are applied, then rule scripts run, and
			// finally any {X} is unwrapped to X. Example: "WHERE T={ABC}" becomes "WHERE T=ABC".
			if ("-1".equals(pid)) {
				sql = analyzeGetFormSql(sql, config, formData, rowData, values);
				// 脚本解析
				sql = execRule(sql, me).replaceAll("\\{(.+?)\\}", "$1");
			} else {
				// 脚本解析
				String pId = uiConfig.getString("pId");
				// For a child level, the whole statement is upper-cased (literals included), the
				// ORDER BY tail is kept, and everything from the first WHERE on is replaced with
				// "pId = '<mark of pid>'". The SQL must therefore contain WHERE. Example: "select
				// * from t where pid='' order by sort" with pId "pid" becomes "SELECT * FROM T
				// WHERE PID = '<mark>'" plus " ORDER BY SORT".
				sql = execRule(sql, me).toUpperCase();
				String orderByStr = "";
				if (sql.contains("ORDER BY")) {
					orderByStr = " " + sql.substring(sql.indexOf("ORDER BY"));
				}
				sql = sql.substring(0, sql.indexOf("WHERE")) + "WHERE " + pId.toUpperCase() + " = '" + markSqlValue(pid, values) + "'";
				sql = analyzeGetFormSql(sql, config, formData, rowData, values);

				// Rules run again because analyzeGetFormSql may have added filter text; the ORDER
				// BY tail kept earlier is appended only after that.
				sql = execRule(sql, me) + orderByStr;
			}

			Map<String, String> pididMap = new HashMap<String, String>();

			Connection conn = null;
			PreparedStatement st = null;
			ResultSet rs = null;
			try {
				conn = UIDBSourceUtil.open(id, me);
				List<Object> params = new ArrayList<Object>();
				// bindValues turns the value marks into positional parameters collected in params,
				// and the parameters are bound in that order.
				st = DBUtils.createPreparedStatement(conn, UICascadeUtil.bindValues(sql, values, params), params.toArray());
				rs = st.executeQuery();
				String leafValue = uiConfig.getString("leafValue");// 获取字典树叶子节点判断值

				// 空处理特殊处理
				if ("空".equals(leafValue)) {
					leafValue = "";
				}

				// 表单字段解析
				if (leafValue.startsWith("$") && !UtilString.isEmpty(formData)) {
					String key = "";
					if (leafValue.toLowerCase().contains("getform")) {
						key = leafValue.substring("$getForm(".length(), leafValue.length() - 1);
					} else {
						key = leafValue.substring(1);
					}
					JSONObject data = JSON.parseObject(formData);
					leafValue = data.getString(key);
					uiConfig.put("leafValue", leafValue);
				}

				// rsToJson appends one node per row and, when isDeep is set, recurses through
				// every descendant on the same connection.
				rsToJson(me, rs, childNodes, uiConfig, sourceField, fillbackArray, iconClsMap, pid, conn, isDeep);
				// In a shallow load, setMapValue counts each node's children in one union query.
				// Nodes with at least one child get open=false, and all others are marked isLeaf.
				if (!isDeep) {
					/*
					 * 根据子节点数量判断是否为父节点，数量大于 0 时认为是父
					 */
					setMapValue(pididMap, childNodes, conn, sql, values, uiConfig);
					for (JSONObject jo : childNodes) {
						if (pididMap.get(jo.getString("id")) != null) {
							jo.put("open", false);
						} else {
							jo.put("isLeaf", true);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace(System.err);
			} finally {
				// The connection goes back through UIDBSourceUtil with the data source id it was
				// opened with, while the statement and result set are closed by DBSql.
				UIDBSourceUtil.close(id, conn);
				DBSql.close(st, rs);
			}
		}

		// Mobile clients receive the nodes wrapped in an OK response under "data"; desktop clients
		// receive a pretty-printed bare JSON array.
		if (isMobile) {
			return ResponseObject.newOkResponse().put("data", childNodes).toString();
		}

		return JSON.toJSONString(childNodes, true);
	}

	/*
	 * 检查数据字典节点是否为叶子节点
	 */
	private boolean dictNodeIsLeaf(String dictKey, String itemNo) {
		// Item numbers encode the hierarchy by prefix: a node has children when another active
		// item in the same dictionary starts with its number. Example: for itemNo "01", the items
		// "0101" and "010" are counted and "01" itself is excluded; a count of zero means leaf.
		boolean isLeaf = true;
		String sql = "SELECT COUNT(1) C FROM BO_ACT_DICT_KV_ITEM";
		// The AS keyword before the table alias is left out on Oracle, which does not accept AS
		// for table aliases.
		if (!AWSServerConf.isOracle())
			sql += " AS";
		sql += " ITEM WHERE ITEM.ISACTIVE=1 AND ITEM.DICTKEY=? AND ITEM.ITEMNO LIKE ? AND ITEM.ITEMNO<>?";
		int count = DBSql.getInt(sql, new Object[] { dictKey, itemNo + "%", itemNo });
		if (count > 0) {
			isLeaf = false;
		}
		return isLeaf;
	}

	/**
	 * 根据所有数据求出是否含子，sql中标记的值在values中
	 */
	private void setMapValue(Map<String, String> pididMap, List<JSONObject> childNodes, Connection conn, String sql,
			List<String> values, JSONObject uiConfig) {
		String pId = uiConfig.getString("pId");
		StringBuilder finalSql = new StringBuilder();
		// The row query becomes a count query, with the select list up to FROM replaced and the
		// ORDER BY removed. Example: "SELECT ID,NAME FROM T WHERE PID = '<mark>' ORDER BY ID"
		// becomes "SELECT COUNT(*) FROM T WHERE PID = '<mark>'".
		sql = execRule(sql, getContext()).toUpperCase().replaceAll("SELECT.*FROM", "SELECT COUNT(*) FROM")
				.replaceAll("ORDER\\s*BY.*$", "");
		if (childNodes.size() > 0) {
			final int size = childNodes.size();
			// One count query is built per node and they are joined with UNION ALL. In each one
			// the regex rewrites the "pId = value" condition, matched case-insensitively with
			// optional quotes, to that node's id. The value may consist of word characters,
			// hyphens, CJK characters or the value-mark character.
			for (int i = 0; i < size; i++) {
				if (i != 0) {
					finalSql.append(" \nUNION ALL \n");
				}
				final JSONObject jo = childNodes.get(i);
				final String sqlc = sql.replaceAll(
						"((?i)" + pId + "\\s*=\\s*'?)(([\\w-\u4e00-\u9fa5" + UICascadeUtil.VALUE_MARK + "])+)('?)", "$1" + jo.getString("id") + "$4");

				finalSql.append(sqlc);
			}
			List<Object> params = new ArrayList<Object>();
			final List<RowMap> data = DBSql.getMaps(conn, UICascadeUtil.bindValues(finalSql.toString(), values, params), params.toArray());
			int i = 0;
			// Result row i is paired with childNodes entry i, so the rows must come back in union
			// order for the counts to land on the right nodes.
			for (final RowMap rm : data) {
				Integer value = 0;
				// Each row holds a single count column, so the last column value read is that
				// count.
				for (final Map.Entry<String, Object> m : rm.entrySet()) {
					final Object val = m.getValue();
					value = Integer.parseInt(String.valueOf(val));
				}
				// Only nodes with a positive count are recorded, and the rest are treated as
				// leaves by the caller.
				if (value > 0) {
					pididMap.put(childNodes.get(i).getString("id"), value + "");
				}
				i++;
			}
		}

	}

	/**
	 * 根据所有数据求出是否含子
	 */
	private void setMapValue(Map<String, String> pididMap, Map<String, JSONObject> idJsonMap, List<JSONObject> alldatas,
			JSONObject uiConfig, String formData, String rowData) {
		// Loads every node of a SQL tree for searching. pididMap is keyed by parent id, so any id
		// present as a key has at least one child; later rows overwrite the stored child id.
		// idJsonMap is keyed by the node's own id, and alldatas keeps the row order.
		String[] sourceField = uiConfig.getString("getFields").split("\\|");
		String[] fillbackArray = uiConfig.getString("fillBackFields").split("\\|");

		// 解析表单字段
		JSONObject formdata = new JSONObject();
		if (!UtilString.isEmpty(formData)) {
			formdata = JSONObject.parseObject(formData);
		}
		JSONObject rowdata = new JSONObject();
		if (!UtilString.isEmpty(rowData)) {
			rowdata = JSONObject.parseObject(rowData);
		}

		JSONObject sqlJson = uiConfig.getJSONObject("data");
		String sqlid = "";
		if (sqlJson.containsKey("id")) {
			sqlid = sqlJson.getString("id");
		}

		String baseSql = "";
		List<String> values = new ArrayList<String>();

		boolean isRootSql = false;
		if (sqlJson.containsKey("rootSql") && !UtilString.isEmpty(sqlJson.getString("rootSql"))) {
			isRootSql = true;
		}

		// A configured rootSql is used whole, with only form and grid placeholders resolved.
		// Otherwise the data SQL is cut before its first WHERE so that all rows load, and only the
		// configured filters are applied back on.
		if (isRootSql) {
			String rootSql = UIDBSourceUtil.decodeBase64Sql(sqlJson.getString("rootSql"));

			// getForm
			if (rootSql.toLowerCase().indexOf("$getform(") > -1) {
				for (String key : formdata.keySet()) {
					String value = markSqlValue(formdata.getString(key), values);
					rootSql = new UtilString(rootSql).replace("$getForm(" + key + ")", value);
					rootSql = new UtilString(rootSql).replace("$GetForm(" + key + ")", value);
					rootSql = new UtilString(rootSql).replace("$getform(" + key + ")", value);
					rootSql = new UtilString(rootSql).replace("$GETFORM(" + key + ")", value);
				}
			}

			// getGrid
			if (rootSql.toLowerCase().indexOf("$getgrid(") > -1) {
				for (String key : rowdata.keySet()) {
					String value = markSqlValue(rowdata.getString(key), values);
					rootSql = new UtilString(rootSql).replace("$getGrid(" + key + ")", value);
					rootSql = new UtilString(rootSql).replace("$GetGrid(" + key + ")", value);
					rootSql = new UtilString(rootSql).replace("$getgrid(" + key + ")", value);
					rootSql = new UtilString(rootSql).replace("$GETGRID(" + key + ")", value);
				}
			}

			baseSql = execRule(rootSql, getContext());
		} else {
			String sql = UIDBSourceUtil.decodeBase64Sql(sqlJson.getString("sql"));

			// 原始SQL与当前SQL不一致时，重新解析原始SQL
			String originalSql = UIDBSourceUtil.decodeBase64Sql(sqlJson.getString("originalSql"));
			if (StringUtils.isNotEmpty(originalSql) && (!sql.equals(originalSql))) {

				String processInstId = sqlJson.getString("processInstId");
				String taskInstId = sqlJson.getString("taskInstId");
				sql = SDK.getRuleAPI().executeAtScript(originalSql, getContext(), processInstId, taskInstId, null);
			}
			// The data SQL must contain WHERE, since the cut point is its index.
			baseSql = sql.substring(0, sql.toUpperCase().indexOf("WHERE"));
			// The filters and placeholders come from the merged uiConfig itself, serialised back
			// to text for analyzeGetFormSql.
			baseSql = analyzeGetFormSql(baseSql, uiConfig.toString(), formData, rowData, values);

			baseSql = execRule(baseSql, getContext()).toUpperCase();
		}

		PreparedStatement st = null;
		ResultSet rs = null;
		Connection conn = null;
		try {
			conn = UIDBSourceUtil.open(sqlid, getContext());

			List<Object> params = new ArrayList<Object>();
			st = DBUtils.createPreparedStatement(conn, UICascadeUtil.bindValues(baseSql, values, params), params.toArray());
			rs = st.executeQuery();

			// If the result has a column named exactly displayField + "_PINYIN" (for example
			// NAME_PINYIN for NAME), its value is stored so a search can also match on pinyin.
			String displayField = null;
			String dipalyField_PINYIN = null;
			if (uiConfig.containsKey("displayField")) {
				displayField = uiConfig.getString("displayField");
			}
			if (UtilString.isNotEmpty(displayField)) {
				ResultSetMetaData rsmd = rs.getMetaData();
				for (int i = 0; i < rsmd.getColumnCount(); i++) {
					if (rsmd.getColumnName(i + 1).equals(displayField + "_PINYIN")) {
						dipalyField_PINYIN = rsmd.getColumnName(i + 1);
						break;
					}
				}
			}

			while (rs.next()) {
				String pid = rs.getString(uiConfig.getString("pId"));
				String id = rs.getString(uiConfig.getString("dId"));
				pididMap.put(pid, id);
				JSONObject jo = new JSONObject();
				Map<String, Object> fillback = new HashMap<String, Object>();

				String displayFieldValue = "";

				String displayFieldValue_PINYIN = null;
				if (UtilString.isNotEmpty(displayField)) {
					// A missing display column is ignored and leaves the display value empty.
					try {
						displayFieldValue = rs.getString(displayField);
						if (UtilString.isNotEmpty(dipalyField_PINYIN)) {
							displayFieldValue_PINYIN = rs.getString(dipalyField_PINYIN);
						}
					} catch (Exception e) {
					}
				}

				jo.put("displayFieldValue", displayFieldValue);
				if (displayFieldValue_PINYIN != null) {
					jo.put("displayFieldValue_pinyin", displayFieldValue_PINYIN);
				}
				// Each fill-back entry is keyed by the upper-cased target field and stores
				// "sourceField^value".
				for (int i = 0; i < sourceField.length; i++) {
					String value = getValue(getContext(), sourceField[i], rs, null);
					fillback.put(fillbackArray[i].toUpperCase(), sourceField[i] + "^" + value);
				}

				jo.put("fillBackFields", UtilSerialize.parseObject(JSON.toJSONString(fillback)));
				jo.put("pId", pid);
				jo.put("dId", id);
				// "notFind" is a placeholder that getSearchJson replaces with the real path when
				// the node matches.
				jo.put("path", "notFind");
				jo.put("name", getShowName(uiConfig.getString("fileName"), rs));
				idJsonMap.put(id, jo);
				alldatas.add(jo);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			UIDBSourceUtil.close(sqlid, conn);
			DBSql.close(st, rs);
		}

	}

	private boolean rsToJson(UserContext me, ResultSet rs, List<JSONObject> childNodes, JSONObject uiConfig,
			String[] sourceField, String[] fillbackArray, Map<String, String> iconClsMap, String pid, Connection conn,
			boolean isDeep) throws SQLException {
		// Leaf status for each row compares the leafField column with leafValue using the leafS
		// operator. A null column counts as "". "gt" and "lt" compare as integers, so a
		// non-numeric side leaves the row a parent, and so does an unknown operator.
		String leafField = uiConfig.getString("leafField");// 获取字典树叶子节点判断字段
		String leafValue = uiConfig.getString("leafValue");// 获取字典树叶子节点判断值
		// 空处理特殊处理
		if ("空".equals(leafValue)) {
			leafValue = "";
		}
		String leafS = uiConfig.getString("leafS");// 获取字典树叶子节点判断关系
		// The return value tells the recursive caller whether the level had any rows at all.
		boolean isChild = false;
		while (rs.next()) {
			isChild = true;
			JSONObject data = new JSONObject();
			data.put("id", rs.getObject(uiConfig.getString("dId")));

			boolean leafFlag = false;
			String leafFieldValue = rs.getString(leafField);
			if (leafFieldValue == null)
				leafFieldValue = "";
			if (leafS.equals("eql")) {
				leafFlag = leafValue.equals(leafFieldValue);
			} else if (leafS.equals("notEql")) {
				leafFlag = !leafValue.equals(leafFieldValue);
			} else if (leafS.equals("contain")) {
				leafFlag = leafFieldValue.contains(leafValue);
			} else if (leafS.equals("notContain")) {
				leafFlag = !leafFieldValue.contains(leafValue);
			} else if (leafS.equals("gt")) {
				try {
					leafFlag = Integer.parseInt(leafFieldValue) > Integer.parseInt(leafValue);
				} catch (NumberFormatException e) {
				}
			} else if (leafS.equals("lt")) {
				try {
					leafFlag = Integer.parseInt(leafFieldValue) < Integer.parseInt(leafValue);
				} catch (NumberFormatException e) {
				}
			}

			if (leafFlag) {
				// Leaves carry their parent id and the leaf icon and style. Parents get the parent
				// markers and are tagged root when the request pid is "-1". That pid is passed
				// unchanged into the recursion, so in a deep root load every non-leaf node at any
				// depth is tagged root.
				data.put("pid", rs.getObject(uiConfig.getString("pId")));
				if (iconClsMap.get("leaf") != null) {
					data.put("icon", iconClsMap.get("leaf"));
				}
				data.put("cls", "leafCls");
			} else {
				if ("-1".equals(pid)) {
					data.put("root", "root");
				}

				data.put("parent", "parent");
				if (iconClsMap.get("parent") != null) {
					data.put("icon", iconClsMap.get("parent"));
				}
				data.put("cls", "parentCls");
			}

			Map<String, Object> fillback = new HashMap<String, Object>();

			String displayFieldValue = "";
			if (uiConfig.containsKey("displayField")) {
				String displayField = uiConfig.getString("displayField");
				if (!UtilString.isEmpty(displayField)) {
					try {
						displayFieldValue = rs.getString(displayField);
					} catch (Exception e) {
					}
				}
			}
			data.put("displayFieldValue", displayFieldValue);

			String[] getField = uiConfig.getString("getFields").split("\\|");
			// The first getFields entry supplies getFieldValue; split on "|", it names a single
			// column, so getValue reads it directly.
			String getFieldValue = getValue(me, getField[0], rs, null);
			data.put("getFieldValue", getFieldValue);

			for (int i = 0; i < sourceField.length; i++) {
				String val = getValue(me, sourceField[i], rs, null);
				fillback.put(fillbackArray[i].toUpperCase(), sourceField[i] + "^" + val);
			}

			data.put("fillBackFields", UtilSerialize.parseObject(JSON.toJSONString(fillback)));
			data.put("name", getShowName(uiConfig.getString("fileName"), rs));
			childNodes.add(data);

			// 递归加载所有子节点
			if (isDeep) {
				String pId = uiConfig.getString("pId");
				JSONObject sqlJson = uiConfig.getJSONObject("data");
				String sql = UIDBSourceUtil.decodeBase64Sql(sqlJson.getString("sql"));
				// 脚本解析

				final String sqlc = execRule(sql, me).replaceAll(
						"((?i)" + pId + "\\s*=\\s*'?)(([\\w-\u4e00-\u9fa5])+)('?)", "$1" + data.getString("id") + "$4");

				if (sql.equals(sqlc)) {
					throw new AWSException(
							"SQL语句可能因为含有特殊字符或大小写不匹配而转换失败，请联系管理员进行更改。SQL语句："
									+ sqlc + "。配置：" + uiConfig.toJSONString());
				}
				PreparedStatement st = null;
				ResultSet rsC = null;
				boolean isHasChild = false;
				try {
					// No parameters are bound here because the child id is written straight into
					// the SQL text.
					st = DBUtils.createPreparedStatement(conn, sqlc);
					rsC = st.executeQuery();
					isHasChild = rsToJson(me, rsC, childNodes, uiConfig, sourceField, fillbackArray, iconClsMap, pid,
							conn, isDeep);
				} finally {

					DBSql.close(st, rsC);
				}
				// A node whose recursion found rows is opened; one whose recursion found none
				// becomes a leaf.
				if (isHasChild) {
					data.put("open", true);
				} else {
					data.put("isLeaf", !isHasChild);
				}
			}
		}
		return isChild;
	}

	private void rsToJson(UserContext me, JSONArray jsArray, List<JSONObject> childNodes, JSONObject uiConfig,
			String[] sourceField, String[] fillbackArray, Map<String, String> iconClsMap, String pid,
			boolean isMobile) {
		boolean isPutPath = uiConfig.getBooleanValue("allPath") && !isMobile;
		Map<String, List<String>> path = null;
		String pathSep = null;
		if (isPutPath) {
			pathSep = uiConfig.getString("allPathSeparator");
			path = new HashMap<String, List<String>>();
		}

		for (int n = 0; n < jsArray.size(); n++) {
			JSONObject rs = jsArray.getJSONObject(n);
			JSONObject data = new JSONObject();
			List<String> ls = new ArrayList<String>();
			String id = null;
			String pNO = null;
			String showName = null;
			boolean leafFlag = false;

			// HTTP rows use the "_http" leaf settings and the relationParams keys: parentKey holds
			// the node id and childKey holds the parent id. Dictionary rows use the fixed ITEMNO,
			// PNO and ISLEAF fields instead.
			if ("http".equals(uiConfig.getString("dataType"))) {
				String showNameConfig = uiConfig.getString("fileName");
				// A fileName containing "$[" is treated as a template of fields; otherwise it is
				// the single key of the display value.
				if (showNameConfig.indexOf("$[") > -1) {
					showName = getShowName(showNameConfig, rs);
				} else {
					showName = rs.getString(showNameConfig);// 获取字典树显示值字段
				}
				String leafField = uiConfig.getString("leafField_http");// 获取字典树叶子节点判断字段
				String leafFieldValue = rs.getString(leafField);
				String leafS = uiConfig.getString("leafS_http");// 获取字典树叶子节点判断关系
				String leafValue = uiConfig.getString("leafValue_http");// 获取字典树叶子节点判断值

				if (leafS.equals("eql")) {
					leafFlag = leafValue.equals(leafFieldValue);
				} else if (leafS.equals("notEql")) {
					leafFlag = !leafValue.equals(leafFieldValue);
				} else if (leafS.equals("contain")) {
					leafFlag = leafFieldValue.contains(leafValue);
				} else if (leafS.equals("notContain")) {
					leafFlag = !leafFieldValue.contains(leafValue);
				} else if (leafS.equals("gt")) {
					try {
						leafFlag = Integer.parseInt(leafFieldValue) > Integer.parseInt(leafValue);
					} catch (NumberFormatException e) {
					}
				} else if (leafS.equals("lt")) {
					try {
						leafFlag = Integer.parseInt(leafFieldValue) < Integer.parseInt(leafValue);
					} catch (NumberFormatException e) {
					}
				}

				String idCol = null;
				String pidCol = null;

				JSONObject relation = uiConfig.getJSONObject("relationParams");
				if (relation != null) {
					idCol = relation.getString("parentKey");
					pidCol = relation.getString("childKey");
				}

				id = rs.getString(idCol);
				pNO = rs.getString(pidCol);
			} else {
				showName = getShowName(uiConfig.getString("fileName").toUpperCase(), rs);
				leafFlag = rs.getBoolean("ISLEAF");
				pNO = rs.getString("PNO");
				id = rs.getString("ITEMNO");
				// On mobile only the requested level is kept: rows whose PNO equals pid. For the
				// root, getJson has already turned "-1" into an empty pid, so only rows with an
				// empty PNO remain.
				if (isMobile) {
					if ("-1".equals(pid) ? !UtilString.isEmpty(pNO) : !pNO.equals(pid)) {
						continue;
					}
				}
			}

			if (leafFlag) {
				data.put("isLeaf", true);
				data.put("pid", pNO);
				if (iconClsMap.get("leaf") != null) {
					data.put("icon", iconClsMap.get("leaf"));
				}
				data.put("cls", "leafCls");
			} else {
				data.put("isLeaf", false);
				// A parent with an empty PNO is tagged root, and any other parent, including one
				// with a null PNO, records its pid.
				if ("".equals(pNO)) {
					data.put("root", "root");
				} else {
					data.put("pid", pNO);
				}
				data.put("parent", "parent");
				data.put("open", false);

				if (iconClsMap.get("parent") != null) {
					data.put("icon", iconClsMap.get("parent"));
				}
				data.put("cls", "parentCls");
			}

			data.put("id", id);

			Map<String, Object> fillback = new HashMap<String, Object>();

			String displayFieldValue = "";
			if (uiConfig.containsKey("displayField")) {
				String displayField = uiConfig.getString("displayField");
				if (!UtilString.isEmpty(displayField)) {
					try {
						displayFieldValue = rs.getString(displayField);
					} catch (Exception e) {
					}
				}
			}
			data.put("displayFieldValue", displayFieldValue);

			// The flag is fixed at false, so fields and fill-back keys are used exactly as
			// configured here. The SQL path, by contrast, upper-cases the fill-back keys.
			boolean toUpperCase = false;

			String[] getField = uiConfig.getString("getFields").split("\\|");
			String getFieldValue = getValue(me, toUpperCase ? getField[0].toUpperCase() : getField[0], rs, null);
			data.put("getFieldValue", getFieldValue);

			for (int i = 0; i < sourceField.length; i++) {
				String val = getValue(me, toUpperCase ? sourceField[i].toUpperCase() : sourceField[i], rs, null);
				if (isPutPath) {
					ls.add(val);
				}
				fillback.put(toUpperCase ? fillbackArray[i].toUpperCase() : fillbackArray[i],
						sourceField[i] + "^" + val);
			}

			if (isPutPath) {
				path.put(id, ls);
			}

			data.put("fillBackFields", UtilSerialize.parseObject(JSON.toJSONString(fillback)));
			data.put("name", showName);
			childNodes.add(data);
		}
	}

	/*
	 * 解析字符串，取出需要的样式
	 */
	private Map<String, String> getCls(String cls) {
		// The input format is "parent{A}" and/or "leaf{B}", with the parent part first when both
		// occur, since the text is split on "leaf". Example: "parent{icon-p}leaf{icon-l}" gives
		// parent "icon-p" and leaf "icon-l". With only one of them, the first braces are taken.
		Map<String, String> clsMap = new HashMap<String, String>();
		// 父节点和叶子节点都有自定义图标样式，需要拆分map
		if ((cls.indexOf("parent") >= 0) && (cls.indexOf("leaf") >= 0)) {
			String[] array = cls.split("leaf");
			clsMap.put("parent",
					array[0].substring(array[0].indexOf("{") + 1, array[0].indexOf("}")));
			clsMap.put("leaf",
					array[1].substring(array[1].indexOf("{") + 1, array[1].indexOf("}")));
		} else if ((cls.indexOf("parent") >= 0)) {
			clsMap.put("parent",
					cls.substring(cls.indexOf("{") + 1, cls.indexOf("}")));
		} else if ((cls.indexOf("leaf") >= 0)) {
			clsMap.put("leaf",
					cls.substring(cls.indexOf("{") + 1, cls.indexOf("}")));
		}
		return clsMap;
	}

	/*
	 * 页面的配置，其数据源、SQL、过滤条件与请求地址取自配置所指字段的设置
	 */
	private String getStoredConfig(UserContext me, String config) {
		JSONObject uiConfig = UtilSerialize.parseObject(config);
		// The config must name a boItemId. That item's stored component setting is run through
		// execRule before parsing, and the listed keys are then taken from it in place of the
		// client values.
		JSONObject setting = UtilSerialize.parseObject(execRule(BOCache.getInstance().getBOItemModel(uiConfig.getString("boItemId")).getComponentSetting(), me));
		return UIUtil.putStoredSetting(uiConfig, setting, "dataType", "data", "filter", "filterField", "filterS", "filterValue", "pId", "URLParams", "rootParams", "relationParams", "dataUIBuilderClass").toString();
	}

	/*
	 * 脚本解析
	 */
	private String execRule(String sql, UserContext me) {
		// A new RuleAPIImpl is built for each call. getJson passes its own user context, while the
		// setMapValue overload used by search and getDisplayVal pass getContext().
		RuleAPIImpl apiImpl = new RuleAPIImpl();
		return apiImpl.executeAtScript(sql, me);

	}

	/**
	 * 值放入values，返回其标记，UICascadeUtil.bindValues将其作为SQL参数绑定
	 */
	private String markSqlValue(String value, List<String> values) {
		// A null value is stored as "", so a mark is still returned and the count of values stays
		// in step with the marks.
		return UICascadeUtil.markValue(value == null ? "" : value, values);
	}

	/**
	 * A single field is read with String.valueOf, so a null column becomes the text "null".
	 * Several pipe-separated fields are joined with the separator and run through execRule. Any
	 * exception, such as a missing column, returns the field name itself.
	 */
	private String getValue(UserContext me, String field, ResultSet rs, String separator) {
		try {
			if (field.contains("|")) {
				StringBuffer text = new StringBuffer();
				String[] fields = field.split("\\|");
				int i = 0;
				for (String f : fields) {
					text.append(String.valueOf(rs.getObject(f)));
					i++;
					if (i != fields.length)
						text.append(separator);
				}
				return execRule(text.toString(), me);
			} else {
				return String.valueOf(rs.getObject(field));
			}
		} catch (Exception e) {
			return field;
		}
	}

	/**
	 * Any requested field whose name contains "NAME" is read from the "NAME" key. For example,
	 * CNNAME reads NAME.
	 */
	private String getValue(UserContext me, String field, JSONObject jo, String separator) {
		try {
			if (field.contains("|")) {
				StringBuffer text = new StringBuffer();
				String[] fields = field.split("\\|");
				int i = 0;
				for (String f : fields) {
					text.append(jo.getString(f.contains("NAME") ? "NAME" : f));
					if (++i != fields.length)
						text.append(separator);
				}
				return execRule(text.toString(), me);
			} else {
				return jo.getString(field.contains("NAME") ? "NAME" : field);
			}
		} catch (Exception e) {
			return field;
		}
	}

	/**
	 * Each token found by matchSwitchFields has "$", "[" and "]" stripped to form the column name;
	 * for example, the token $[CODE] reads column CODE. If a read fails, the template is returned
	 * with only the tokens replaced before the failure.
	 */
	private String getShowName(String field, ResultSet rs) {

		try {
			List<String> fieldNames = UICascadeUtil.matchSwitchFields(field);
			for (String fileName : fieldNames) {
				String value = String
						.valueOf(rs.getObject(fileName.replace("$", "").replace("[", "").replace("]", "")));
				field = field.replace(fileName, value);
			}
		} catch (Exception e) {

		}
		return field;

	}

	private String getShowName(String field, JSONObject jo) {

		try {
			List<String> fieldNames = UICascadeUtil.matchSwitchFields(field);
			for (String fileName : fieldNames) {
				String key = fileName.replace("$", "").replace("[", "").replace("]", "");
				// The language-specific name tokens $CNNAME, $ENNAME and $BIG5NAME all read the
				// single "NAME" key of the JSON row.
				if ((fileName.toUpperCase().equals("$CNNAME")) || (fileName.toUpperCase().equals("$ENNAME"))
						|| (fileName.toUpperCase().equals("$BIG5NAME"))) {
					key = "NAME";
				}
				String value = jo.getString(key);
				field = field.replace(fileName, value);
			}
		} catch (Exception e) {

		}
		return field;

	}

	/*
	 * 获取搜索的节点的所有数据
	 */
	public String getSearchJson(UserContext me, String config, String boItemName, String fromData, String rowData) {
		// The search text comes from the "searchValue" key of the merged config, and the three
		// branches mirror those of getJson.
		JSONObject uiConfig = UtilSerialize.parseObject(getStoredConfig(me, config));
		List<JSONObject> childNodes = new ArrayList<JSONObject>();
		String keyValue = uiConfig.getString("searchValue");
		String dataType = uiConfig.getString("dataType");
		if ("http".equals(dataType)) {
			JSONObject newConfig = new JSONObject();
			JSONObject newUrlParams = uiConfig.getJSONObject("URLParams") == null ? new JSONObject()
					: uiConfig.getJSONObject("URLParams");

			// The search text is sent to the HTTP source as the "condition" parameter, and the
			// returned items are still filtered locally below.
			newUrlParams.put("condition", keyValue);
			newConfig.put("URLParams", newUrlParams);
			newConfig.put("jsonDataSource", uiConfig.getJSONObject("data").getString("id"));
			newConfig.put("dataUIBuilderClass", uiConfig.getString("dataUIBuilderClass"));

			if (uiConfig.containsKey("data")) {
				JSONObject data = uiConfig.getJSONObject("data");
				newConfig.put("processInstId", data.getString("processInstId"));
				newConfig.put("taskInstId", data.getString("taskInstId"));
			}

			JSONObject infos = UIJsonDataSourceUtil.getJSONDataByConfig(me, newConfig);
			Object itemsObj = infos.get("items");
			if (itemsObj != null && itemsObj instanceof JSONArray) {
				String getFields = uiConfig.getString("getFields");// 获取被回填数据字段
				String fillBackFields = uiConfig.getString("fillBackFields");// 获取回填数据字段

				String[] fields = getFields.split("\\|");
				String[] source = fillBackFields.split("\\|");
				JSONArray allDatas = new JSONArray();
				JSONArray dataArray = infos.getJSONArray("items");
				for (int i = 0; i < dataArray.size(); i++) {
					JSONObject dictJo = new JSONObject();
					JSONObject dictObj = dataArray.getJSONObject(i);
					for (String key : dictObj.keySet()) {
						String val = dictObj.getString(key);
						dictJo.put(key, val);
						// Styling follows whether PNO is empty, not ISLEAF: a row without a parent
						// gets the parent classes, and any other row gets the leaf classes.
						if (key.equals("PNO")) {
							if (UtilString.isEmpty(val)) {
								dictJo.put("iconCls", "parentIconCls");
								dictJo.put("cls", "parentCls");
							} else {
								dictJo.put("iconCls", "leafIconCls");
								dictJo.put("cls", "leafCls");
							}
						}
					}
					String itemNo = dictObj.getString("ITEMNO");
					String name = dictObj.getString("NAME");
					dictJo.put("value", itemNo);
					// An empty NAME makes the label fall back to the item number.
					if ("".equals(name)) {
						name = itemNo;
					}
					dictJo.put("label", name);
					if (dictObj.getBoolean("ISLEAF")) {
						dictJo.put("isLeaf", true);
					} else {
						dictJo.put("isLeaf", false);
					}
					Map<String, Object> fillback = new HashMap<String, Object>();
					for (int j = 0; j < fields.length; j++) {
						fillback.put(source[j], fields[j] + "^" + dictJo.getString(fields[j]));
					}
					dictJo.put("fillBackFields", UtilSerialize.parseObject(JSON.toJSONString(fillback)));
					allDatas.add(dictJo);
				}

				int size = allDatas.size();
				for (int i = 0; i < size; i++) {
					JSONObject jo = allDatas.getJSONObject(i);
					boolean findVal = false;
					// A row matches when any getFields value contains the search text. A field
					// missing from the row but whose name contains "NAME" is checked against the
					// NAME column instead.
					for (int s = 0; s < fields.length; s++) {
						String key = fields[s];
						if (jo.containsKey(key)) {
							if (jo.getString(key).contains(keyValue)) {
								findVal = true;
							}
						} else {
							if (key.toUpperCase().contains("NAME")) {
								if (jo.getString("NAME").contains(keyValue)) {
									findVal = true;
								}
							}
						}
					}
					if (findVal) {
						// 将路径放入 list中
						List<String> path = new ArrayList<String>();
						String pid = jo.getString("PNO");
						// The ancestor chain is walked by scanning all rows for ITEMNO equal to
						// the current PNO and collecting each ancestor's CNNAME. The walk stops
						// when PNO is empty or no row has that number.
						findParent: while (!UtilString.isEmpty(pid)) {
							for (int k = 0; k < allDatas.size(); k++) {
								JSONObject j = allDatas.getJSONObject(k);
								if (j.getString("ITEMNO").equals(pid)) {
									pid = j.getString("PNO");
									path.add(j.getString("CNNAME"));
									continue findParent;
								}
								if (k == (allDatas.size() - 1)) {
									break findParent;
								}
							}
						}
						StringBuffer sp = new StringBuffer();
						// Ancestors were collected nearest first, so they are emitted in reverse
						// with a trailing "/". Example: a match with PNO "01", where "01" has an
						// empty PNO and CNNAME "A", gets the path "A/".
						for (int m = path.size() - 1; m > -1; m--) {
							sp.append(path.get(m)).append("/");
						}
						jo.put("path", sp.toString());
						jo.put("name", jo.getString("CNNAME"));

						jo.put("number", jo.getString("PNO"));
						childNodes.add(jo);
					}
				}
				// The HTTP branch returns here; when items is not an array, control falls through
				// to the final return with an empty list.
				return ResponseObject.newOkResponse().put("array", childNodes).toString();
			}
		} else if (uiConfig.get("dictKey") != null) {// 字典树
			String getFields = uiConfig.getString("getFields");// 获取被回填数据字段
			String fillBackFields = uiConfig.getString("fillBackFields");// 获取回填数据字段
			String[] fields = getFields.split("\\|");
			String[] source = fillBackFields.split("\\|");
			String processInstId = uiConfig.getString("processInstId");
			String taskInstId = uiConfig.getString("taskInstId");
			JSONArray filterJA = UIDictUtil.getFilterJSONArray(uiConfig, me, processInstId, taskInstId);

			// All dictionary items matching the configured filters are fetched in one call, and
			// the search is then applied locally.
			ResponseObject response = UIDictUtil.getDictData(me, uiConfig.get("dictKey").toString(), "",
					filterJA.toString(), uiConfig.get("appId").toString());

			List<JSONObject> allDatas = new ArrayList<JSONObject>();
			JSONObject dataJO = UtilSerialize.parseObject(response.toString()).getJSONObject("data");
			if (response.toJsonObject().get("data") != null) {
				JSONArray dataArray = dataJO.getJSONArray("items");
				for (int i = 0; i < dataArray.size(); i++) {
					JSONObject dictJo = new JSONObject();
					JSONObject dictObj = dataArray.getJSONObject(i);
					for (String key : dictObj.keySet()) {
						String val = dictObj.getString(key);
						dictJo.put(key, val);
						if (key.equals("PNO")) {
							if (UtilString.isEmpty(val)) {
								dictJo.put("iconCls", "parentIconCls");
								dictJo.put("cls", "parentCls");
							} else {
								dictJo.put("iconCls", "leafIconCls");
								dictJo.put("cls", "leafCls");
							}
						}
					}
					String itemNo = dictObj.getString("ITEMNO");
					String name = dictObj.getString("NAME");
					dictJo.put("value", itemNo);

					// An empty NAME falls back to the language-specific column, such as "ENNAME"
					// for language "en", and then to the item number.
					if (UtilString.isEmpty(name)) {
						name = dictObj.getString(me.getLanguage().toUpperCase() + "NAME");
					}

					if (UtilString.isEmpty(name)) {
						name = itemNo;
					}

					dictJo.put("label", name);
					if (dictObj.getBoolean("ISLEAF")) {
						dictJo.put("isLeaf", true);
					} else {
						dictJo.put("isLeaf", false);
					}

					Map<String, Object> fillback = new HashMap<String, Object>();
					for (int j = 0; j < fields.length; j++) {
						// getValue with a JSON row maps any *NAME field to NAME, so fill-back
						// values for name fields come from the NAME key.
						fillback.put(source[j], fields[j] + "^" + getValue(me, fields[j], dictJo, null));
					}

					dictJo.put("fillBackFields", UtilSerialize.parseObject(JSON.toJSONString(fillback)));
					allDatas.add(dictJo);
				}
			}

			for (JSONObject jo : allDatas) {
				boolean findVal = false;
				for (int i = 0; i < fields.length; i++) {
					String key = fields[i];
					if (jo.containsKey(key)) {
						if (jo.getString(key).contains(keyValue)) {
							findVal = true;
						}
					} else {
						if (key.toUpperCase().contains("NAME")) {
							if (jo.getString("NAME").contains(keyValue)) {
								findVal = true;
							}
						}
					}
				}
				if (!findVal)
					continue;

				// 将路径放入 list中
				List<String> path = new ArrayList<String>();
				String pid = jo.getString("PNO");
				findParent: while (!UtilString.isEmpty(pid)) {
					for (int i = 0; i < allDatas.size(); i++) {
						JSONObject j = allDatas.get(i);
						if (j.getString("ITEMNO").equals(pid)) {
							pid = j.getString("PNO");
							path.add(j.getString("CNNAME"));
							continue findParent;
						}
						if (i == (allDatas.size() - 1)) {
							break findParent;
						}
					}
				}
				StringBuffer sp = new StringBuffer();
				for (int i = path.size() - 1; i > -1; i--) {
					sp.append(path.get(i)).append("/");
				}
				jo.put("path", sp.toString());
				jo.put("name", jo.getString("CNNAME"));

				jo.put("number", jo.getString("PNO"));
				childNodes.add(jo);
			}

		} else {
			// The SQL branch loads every row through setMapValue and matches the search text
			// against the node name or its pinyin value.
			Map<String, String> pididMap = new HashMap<String, String>();
			Map<String, JSONObject> idJsonMap = new HashMap<String, JSONObject>();
			List<JSONObject> allDatas = new ArrayList<JSONObject>();

			setMapValue(pididMap, idJsonMap, allDatas, uiConfig, fromData, rowData);

			// mappingRule decides which kinds of match may be returned: containing "parent" allows
			// nodes with children, and containing "leaf" allows nodes without. A match of a
			// disallowed kind is flagged hidden and left out of the result.
			boolean isShowParent = uiConfig.getString("mappingRule").indexOf("parent") > -1 ? true : false;
			boolean isShowLeaf = uiConfig.getString("mappingRule").indexOf("leaf") > -1 ? true : false;
			for (JSONObject jo : allDatas) {
				if ((jo.getString("name").indexOf(keyValue) > -1) || (jo.containsKey("displayFieldValue_pinyin")
						&& jo.getString("displayFieldValue_pinyin").indexOf(keyValue) > -1)) {

					// 是否为父
					if (pididMap.get(jo.getString("dId")) != null) {
						jo.put("isLeaf", false);
						if (!isShowParent) {
							jo.put("hidden", true);
							continue;
						}
					} else {
						jo.put("isLeaf", true);
						if (!isShowLeaf) {
							jo.put("hidden", true);
							continue;
						}
					}
					List<String[]> path = new ArrayList<String[]>();

					// getAllpath collects [id, name] pairs from the direct parent upward; they are
					// reversed into a name path and an id path, each ending with "/".
					getAllpath(idJsonMap, uiConfig, jo.getString("pId"), path);

					StringBuffer sp = new StringBuffer();
					StringBuffer spId = new StringBuffer();
					for (int i = path.size() - 1; i > -1; i--) {
						sp.append(path.get(i)[1]).append("/");
						spId.append(path.get(i)[0]).append("/");
					}
					jo.put("path", sp.toString());
					jo.put("pathId", spId.toString());

					// With allPath on, the display value is prefixed by the ancestor path, for
					// example "A/B/" + "C".
					if (uiConfig.getBooleanValue("allPath")) {
						jo.put("displayFieldValue", jo.getString("path") + jo.getString("displayFieldValue"));
					}

					childNodes.add(jo);
				}
			}

		}
		return ResponseObject.newOkResponse().put("array", childNodes).toString();
	}

	/**
	 * 递归获取父
	 */
	private void getAllpath(Map<String, JSONObject> idJsonMap, JSONObject uiConfig, String pid, List<String[]> path) {
		String showName = null;
		String npid = null;
		String id = null;
		// The recursion stops at the first parent id that is not among the loaded rows, such as
		// the empty parent id of a top node.
		JSONObject node = idJsonMap.get(pid);
		if (node != null) {
			showName = node.getString("name");
			id = node.getString("dId");
			npid = node.getString("pId");
			path.add(new String[] { id, showName });
			getAllpath(idJsonMap, uiConfig, npid, path);
		}
	}

	public String getDisplayVal(String uiSetting, String value, String boItemDefName) {
		ResponseObject rs = ResponseObject.newOkResponse();
		Map<String, String> dataSource = new HashMap<String, String>();
		JSONObject config = JSONObject.parseObject(getStoredConfig(getContext(), uiSetting));
		String dataType = config.getString("dataType");
		// If displayField is absent or the value is empty, the stored value is returned unchanged.
		String displayValue = value;
		if (config.containsKey("displayField") && !UtilString.isEmpty(value)) {

			String displayField = config.getString("displayField");
			if (!UtilString.isEmpty(displayField)) {

				String newValue = "";
				String[] getFields = config.getString("getFields").split("\\|");
				String[] fillBackFields = config.getString("fillBackFields").split("\\|");
				int fieldsIndex = 0;
				// The source column is the getFields entry at the same index as boItemDefName in
				// fillBackFields, falling back to index 0 when the name is not listed.
				for (int i = 0; i < fillBackFields.length; i++) {
					if (boItemDefName.equals(fillBackFields[i])) {
						fieldsIndex = i;
						break;
					}
				}
				String sourceField = getFields[fieldsIndex];
				// A stored value may hold several ids separated by "|", "," or spaces. For
				// example, "A1|B2,C3 D4" yields the tokens A1, B2, C3 and D4.
				String[] firstArr = value.split("\\|");
				if ("localJDBC".equals(dataType)) {

					List<Object> params = new ArrayList<Object>();
					for (int i = 0; i < firstArr.length; i++) {
						String[] secArr = firstArr[i].split(",");
						for (int j = 0; j < secArr.length; j++) {
							String[] thirdArr = secArr[j].split(" ");
							for (String str : thirdArr) {
								// One "?" placeholder is added per token, and the trailing comma
								// is removed afterwards. Two tokens give "?,?".
								newValue = newValue + "?,";
								params.add(str);
							}
						}
					}

					if (newValue.length() > 0) {
						newValue = newValue.substring(0, newValue.length() - 1);
					}

					JSONObject data = config.getJSONObject("data");
					String sql = UIDBSourceUtil.decodeBase64Sql(data.getString("sql")).toUpperCase();// 获取SQL语句
					// The upper-cased stored SQL keeps only its part before the first WHERE, which
					// it must contain, and gets "WHERE <sourceField> IN(?,...)". Example: "WHERE
					// CODE IN(?,?)".
					sql = sql.substring(0, sql.indexOf("WHERE")) + "WHERE " + sourceField + " IN(" + newValue + ")";

					DBSql.query(sql, new ResultSetHandler() {

						@Override
						public void handle(ResultSet rset) throws SQLException {
							// Each returned row maps its source value to its display label in
							// dataSource.
							String label = rset.getString(displayField);
							String val = rset.getString(sourceField);
							dataSource.put(val, label);
						}
					}, params.toArray());
				} else if ("dictKey".equals(dataType)) {

					for (int i = 0; i < firstArr.length; i++) {
						String[] secArr = firstArr[i].split(",");
						for (int j = 0; j < secArr.length; j++) {
							String[] thirdArr = secArr[j].split(" ");
							for (String str : thirdArr) {
								// The tokens are rejoined with commas and split again below, so
								// each one is looked up in the dictionary separately.
								newValue = newValue + str + ",";
							}
						}
					}
					if (newValue.length() > 0) {
						newValue = newValue.substring(0, newValue.length() - 1);
					}
					String[] newValueArr = newValue.split(",");
					String processInstId = config.getString("processInstId");
					String taskInstId = config.getString("taskInstId");
					String appId = config.getString("appId");
					UIDictUtil.setConfigJsonTreeDictData(getContext(), config, appId, "", processInstId, taskInstId);

					for (int m = 0; m < newValueArr.length; m++) {
						// Each item number is translated through the dictionary of the configured
						// appId and dictKey into its display text.
						String disVal = UIDictUtil.getDictValueByKV(appId, config.get("dictKey").toString(),
								newValueArr[m], "");
						dataSource.put(newValueArr[m], disVal);
					}
				}
			}
			// The original value string, with its separators intact, is passed to replaceKeys
			// together with the id-to-label map.
			displayValue = FormUIComponentTreeDictionaryImpl.replaceKeys(displayValue, dataSource);
		}
		rs.put("displayValue", displayValue);
		return rs.toString();
	}

}
