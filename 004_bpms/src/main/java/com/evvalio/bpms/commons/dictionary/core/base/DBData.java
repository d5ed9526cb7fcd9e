/*
 * Builds and runs SQL against a relational dictionary data source and turns the rows into
 * DataResult objects. Subclasses supply open() for the connection and createResult() to wrap the
 * connection, statement and result set. Every query first takes the dictionary model's SQL and
 * resolves form placeholders and @ scripts. It then puts a generated filter where the "???" marker
 * is, or before GROUP BY, ORDER BY or at the end. Finally it pages the SQL and executes it. The
 * returned result holds the open JDBC objects, so the caller must close it; on any failure they
 * are closed here before the exception is rethrown.
 */
package com.evvalio.bpms.commons.dictionary.core.base;

import com.evvalio.bpms.commons.log.logging.AWSLogger;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.core.context.TaskBehaviorContextImpl;
import com.evvalio.bpms.bpmn.engine.core.delegate.TaskBehaviorContext;
import com.evvalio.bpms.bpmn.engine.event.impl.ValueHandler;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.cc.Adapter;
import com.evvalio.bpms.commons.dictionary.core.AbstractDictionaryObject;
import com.evvalio.bpms.commons.dictionary.core.DictionaryContextImpl;
import com.evvalio.bpms.commons.dictionary.core.datasource.soap.ResultSetMetaDataResult;
import com.evvalio.bpms.commons.dictionary.model.DictConditionModel;
import com.evvalio.bpms.commons.dictionary.model.DictFieldModel;
import com.evvalio.bpms.commons.dictionary.model.QueryModel;
import com.evvalio.bpms.commons.pagination.SQLPagination;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSClassLoaderException;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.internal.RuleAPIImpl;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Subclasses decide which database is reached and how its rows become results; all SQL building
 * stays in this class.
 */
public abstract class DBData extends DataAbs {

	/**
	 * Used as the ccId: when present, queryChoice reads the database supply from the Adapter.DB
	 * binding of this id and passes the id on to @ scripts and the custom SQL event.
	 */
	private String uuid;

	/**
	 * Whitelist for the op of a JSON filter condition, compared in lower case; a condition whose
	 * op is not listed is dropped rather than put into the SQL.
	 */
	private static final List<String> FILTER_OPS = Arrays.asList("=", "<>", "!=", ">", "<", ">=", "<=", "like", "not like", "in");

	/** the value of an in: a list of quoted or numeric literals, as Copy2GridDictionaryImpl builds it */
	private static final String IN_LIST = "\\(\\s*('([^']|'')*'|-?[0-9.]+)(\\s*,\\s*('([^']|'')*'|-?[0-9.]+))*\\s*\\)";

	public Object getUuid() {
		return uuid;
	}

	/**
	 * Called with whatever of conn, stmt and rs exist, possibly null, both to return live results
	 * and to close partly opened resources after a failure.
	 */
	public abstract DBResult createResult(Connection conn, Statement stmt,
			ResultSet rs);

	/**
	 * Each query opens its own connection, and the DBResult built from it takes over closing it.
	 */
	public abstract Connection open() throws SQLException,
			AWSDataAccessException;

	/**
	 * Runs the source SQL with no real filter only to read its column metadata, which is returned
	 * next to the open result.
	 */
	@Override
	public DataResult querySourceField() throws AWSDataAccessException {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		DBResult result = null;
		try {
			conn = open();
			stmt = conn.createStatement();
			// "???" becomes 1=1, so the marker's slot always holds a true condition before the @
			// script is evaluated.
			String sql = SDK.getRuleAPI().executeAtScript(getDictModel().getData().replaceAll("\\?\\?\\?", " 1=1 "), DispatcherRequest.getUserContext());
			if (sql.toUpperCase().indexOf("WHERE") < 0) {
				// 数据源SQL中如果没有where(比如union all联合查询语句)，追加where条件
				if (sql.toUpperCase().indexOf("ORDER BY") > 0) {
					// For example "select a from t order by a" becomes "select a from t WHERE 1=1
					// order by a".
					String statmentTmp = sql.substring(0, sql.toUpperCase().indexOf("ORDER BY")).trim();
					String orderBy = sql.substring(sql.toUpperCase().indexOf("ORDER BY"));
					sql = statmentTmp + " WHERE 1=1 " + orderBy;
				} else {
					sql = sql + " WHERE 1=1";
				}
			}
			rs = stmt.executeQuery(sql);
			result = createResult(conn, stmt, rs);
			return new ResultSetMetaDataResult(result,
					rs == null ? null : rs.getMetaData());
		} catch (SQLException e) {
			// Closes whichever JDBC objects were opened before the failure, then wraps the
			// SQLException.
			this.createResult(conn, stmt, rs).close();
			throw new AWSDataAccessException(e);
		} catch (Throwable e) {
			this.createResult(conn, stmt, rs).close();
			throw e;
		}
	}

	

	/**
	 * Returns one page of candidate rows for a dictionary field and stores the total row count on
	 * the dictionary context. The choice filter comes from getConndition. It goes into the "???"
	 * slot if there is one; otherwise it goes before GROUP BY, then before ORDER BY, or at the
	 * end, with "where 1=1" added when the SQL has no WHERE.
	 */
	@Override
	public DataResult queryChoice(AbstractDictionaryObject dictionaryObject,String choice, int start, int rowCount, boolean isFuzzySearch) throws AWSDataAccessException {
		RuleAPIImpl impl = new RuleAPIImpl();
		String _choiceSql = executeFormFunction(dictionaryObject, getDictModel().getData());
		String bindValue = dictionaryObject.getDictionaryContext().getBindValue();
		DictionaryContextImpl  context = (DictionaryContextImpl) dictionaryObject.getDictionaryContext();
		
		// With no uuid the server's default database provider is used, and no ccId is handed to
		// the script.
		String ccId = getUuid() == null?"":getUuid().toString();
		String dbSupply = AWSServerConf.getDatabaseProvider();
		Map<String, Object> executeAtScriptMap = new HashMap<String, Object>();
		executeAtScriptMap.put("formData", bindValue);
		if(!"".equals(ccId)){
			Adapter.DB db = Adapter.DB.binding(ccId);
			executeAtScriptMap.put("ccId", ccId);
			dbSupply = db.getSupply();
		}
		// The script sees the form's bind value as formData, and also ccId when a binding exists.
		_choiceSql = impl.executeAtScript(_choiceSql, dictionaryObject.getContext(), dictionaryObject.getDictionaryContext().getProcessInstance(), dictionaryObject.getDictionaryContext().getTaskInstance(), executeAtScriptMap);
		
		
		String conndition = this.getConndition(choice, isFuzzySearch);
		if(_choiceSql.indexOf("???") > -1)
		{
			// With "???" the filter follows " (1=1) ", so "where ???" becomes "where  (1=1)  AND
			// (name like '%x%')".
			_choiceSql = new UtilString(_choiceSql).replace("???", " (1=1) " + conndition);
		}
		else if (_choiceSql.toUpperCase().indexOf("GROUP BY") > -1)
		{
			if (_choiceSql.toUpperCase().indexOf("WHERE") > -1)
			{
				_choiceSql = _choiceSql.substring(0,_choiceSql.toUpperCase().indexOf("GROUP BY")).trim() + " "+conndition+_choiceSql.substring(_choiceSql.toUpperCase().indexOf("GROUP BY"),_choiceSql.length()).trim();
			}
			else
			{
				// For example "select d, count(*) from t group by d" becomes "select d, count(*)
				// from t where 1=1   AND (...)group by d".
				_choiceSql = _choiceSql.substring(0,_choiceSql.toUpperCase().indexOf("GROUP BY")).trim() + " where 1=1  "+conndition+_choiceSql.substring(_choiceSql.toUpperCase().indexOf("GROUP BY"),_choiceSql.length()).trim();
			}
			
		}
		else if(_choiceSql.toUpperCase().indexOf("ORDER BY") != -1)
		{
			if (_choiceSql.toUpperCase().indexOf("WHERE") > -1)
			{
				_choiceSql = _choiceSql.substring(0,_choiceSql.toUpperCase().indexOf("ORDER BY")).trim() + " "+conndition+_choiceSql.substring(_choiceSql.toUpperCase().indexOf("ORDER BY"),_choiceSql.length()).trim();
			}
			else
			{
				_choiceSql = _choiceSql.substring(0,_choiceSql.toUpperCase().indexOf("ORDER BY")).trim() + " where 1=1  "+conndition+_choiceSql.substring(_choiceSql.toUpperCase().indexOf("ORDER BY"),_choiceSql.length()).trim();
			}
		}
		else if(_choiceSql.toUpperCase().indexOf("WHERE") > -1)
		{
			_choiceSql = _choiceSql+" "+conndition;
		}
		else
		{
			_choiceSql = _choiceSql+" where 1=1  "+conndition;
		}
		
		// Oracle rejects AS before a table alias, so only a space follows the sub-select there.
		String as = " as count ";
		if("ORACLE".equals(dbSupply.toUpperCase())){
			as = " ";
		}
		String countSql = "select count(*) as cnt from ("+_choiceSql +" )"+as;
		// The count wraps the SQL without its ORDER BY part, and it is built before the custom
		// event runs, so it counts the SQL as it was up to here.
		if (_choiceSql.toUpperCase().indexOf("ORDER BY") > -1) {
			countSql = "select count(*) as cnt from (" + _choiceSql.substring(0, _choiceSql.toUpperCase().indexOf("ORDER BY")).trim() +" )"+as;
		}
		// A row count of 0 means the default page of 1000 rows.
		if(rowCount == 0)
		{
			rowCount = 1000;
		}
		// The _bpm.portal app property may hold a JSON object that maps a dictionary XML name to
		// an event. If this dictionary's name is there, the event can rewrite the page SQL.
		String clazzObj = SDK.getAppAPI().getProperty("_bpm.portal", "xmlDictCustomSqlEvent");
		if (UtilString.isNotEmpty(clazzObj)) {
			JSONObject events = null;
			try {
				events = JSONObject.parseObject(clazzObj);
			} catch (Exception e) {
				System.out.println("app门户：xmlDictCustomSqlEvent参数格式不正确， 应该是JSONObject格式");
			}
			//获取事件key
			String key = dictionaryObject.getDictionaryContext().getXmlFile().replace(".xml", "");
			if(events != null && events.containsKey(key)){
				try {
					TaskBehaviorContext tc = new TaskBehaviorContextImpl();
					tc.setParameter("sql", _choiceSql);
					tc.setParameter("ccId", ccId);
					tc.setParameter("filter", choice);
					tc.setUserContext(dictionaryObject.getContext());
					tc.setTaskInstance(dictionaryObject.getDictionaryContext().getTaskInstance());
					tc.setProcessInstance(dictionaryObject.getDictionaryContext().getProcessInstance());
					tc.setParameter("conditionStr", conndition);
					tc.setParameter("formData", bindValue);
					tc.setProcessDef(ProcessDefCache.getInstance().get(dictionaryObject.getDictionaryContext().getProcessInstance().getProcessDefId()));
					// The handler's return value becomes the SQL; if it throws, the trace is
					// printed and the SQL from before the event is kept.
					_choiceSql = ValueHandler.create("xmlDictCustomSql").handlerEvent(tc,events.getString(key));
				} catch (Exception e) {
					e.printStackTrace(System.err);
				}
			}
		}
		
		// Paging uses the same database supply as the count, so the ccId binding's dialect applies
		// to both.
		_choiceSql =  SQLPagination.getPaginitionSQL(dbSupply, _choiceSql, start,rowCount);
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = open();
			// The count runs on the same connection before the page query.
			context.setTotalRecord(DBSql.getInt(conn, countSql, "cnt")); //添加总数设置
			stmt = conn.createStatement();
			rs = stmt.executeQuery(_choiceSql);
			AWSLogger.sql2access(true, _choiceSql);
		} catch (SQLException e) {
			e.printStackTrace();
			this.createResult(conn, stmt, rs).close();
			throw new AWSDataAccessException(e);
		} catch (Throwable e) {
			e.printStackTrace();
			this.createResult(conn, stmt, rs).close();
			throw e;
		}
		// Ownership of conn, stmt and rs passes to the returned result.
		return this.createResult(conn, stmt, rs);
	}

	/**
	 * Turns a filter string into SQL text that starts with " AND ", or returns "" when nothing
	 * applies. Conditions are joined by AND, or by OR in fuzzy search. Filters that are 36
	 * characters long, empty, or start with "~~~~" take the second branch; every other filter is
	 * parsed as a JSON array of {field, op, type, value}.
	 */
	private String getConndition(String dbFilter, boolean isFuzzySearch) {
		String operator = "AND";
		if (isFuzzySearch) {
			operator = "OR";
		}
		String diyCondition = "";
		if (dbFilter.length() != 36 && !"".equals(dbFilter) && dbFilter.indexOf("~~~~") != 0) {
			JSONArray conditions = JSONArray.parseArray(dbFilter);
			int c = 0;
			for (int i = 0; i < conditions.size(); i++) {
				JSONObject jsonObject = conditions.getJSONObject(i);
				String value = optString(jsonObject, "value");
				
				if ((value != null) && (value.length() > 0)) {
					String tmpValue = value;
					String fieldName = optString(jsonObject, "field");
					String op = optString(jsonObject, "op");
					String type = optString(jsonObject, "type");
					// A field must be word characters and dots only, and the op must be in
					// FILTER_OPS; anything else drops the condition.
					if (!fieldName.matches("(?U)[\\w.]+") || !FILTER_OPS.contains(op.toLowerCase())) {
						continue;
					}
					if(isFuzzySearch){
						tmpValue = tmpValue.toUpperCase();
						// Fuzzy search makes the match case-insensitive by upper-casing both the
						// column and the value.
						fieldName = "UPPER("+fieldName+")";
					}
					if (op.toLowerCase().equals("in")) {
						// An in value is used as written only if it is a parenthesised list of
						// quoted or numeric literals, such as ('a','b''c') or (1, -2.5).
						if (!tmpValue.matches(IN_LIST)) {
							continue;
						}
					} else {
						if (op.toLowerCase().indexOf("=") > -1) {
							tmpValue = tmpValue.replaceAll("'", "''");
						} else {
							// Ops without "=" also escape % and _ with "/", which the ESCAPE
							// clause below declares.
							tmpValue = tmpValue.replaceAll("'", "''").replaceAll("%","/%").replaceAll("_","/_");
						}
					}
					if (op.toLowerCase().equals("like")
							|| op.toLowerCase().equals("not like")) {
						tmpValue = "%" + tmpValue + "%";
					}
					// Example: field name, op like, type text, value a_b. The value becomes %a/_b%
					// and is quoted, and ESCAPE '/' is added because the raw value has "_". The
					// result is " AND (name like '%a/_b%' ESCAPE   '/' )".
					if (type.toLowerCase().equals("text")) {
						if (op.toLowerCase().indexOf("=") > -1) {
							tmpValue = "'" + tmpValue + "'";
						} else {
							if ((value.indexOf("%") > -1)
									|| (value.indexOf("_") > -1)) {
								tmpValue = "'" + tmpValue
										+ "' ESCAPE   '/' ";
							} else {
								tmpValue = "'" + tmpValue + "'";
							}
						}
					} else if (type.toLowerCase().equals("date")) {
						tmpValue = convertShortDate(tmpValue);
					} else if (!op.toLowerCase().equals("in")) {
						continue;
					}
					// The first kept condition opens the parenthesis that closes after the loop,
					// so the OR of fuzzy search stays inside it.
					if (c == 0) {
						diyCondition = diyCondition + " AND (" + fieldName+ " " + op + " " + tmpValue;
					} else {
						diyCondition = diyCondition + " " + operator + " " + fieldName + " " + op + " " + tmpValue;
					}
					c++;
				}
			}
			if(c > 0){
				diyCondition += ")";
			}
		} else {
			// Here the filter's values come from the model's query conditions instead of JSON.
			List<QueryModel> _condition = getDictModel().getQueryList();
			if (_condition.size() > 0) {
				int count = 0;
				for (int i = 0; i < _condition.size(); i++) {
					QueryModel condModel = _condition.get(i);
					List<DictConditionModel> dicModel = condModel.getConditionModel();
					for (DictConditionModel dictConditionModel : dicModel) {
						// The value for a field f is the text between "_f{" and "}f_" in the
						// filter string.
						String value = new UtilString(dbFilter).matchValue("_"+ dictConditionModel.getField() + "{", "}"+ dictConditionModel.getField() + "_");
						if ((value != null) && (value.length() > 0)) {
							String tmpValue = value;
							if (!dictConditionModel.getOp().toLowerCase().equals("in")) {
								tmpValue = tmpValue.replaceAll("'", "''").replaceAll("%", "/%");
							} else if (!tmpValue.matches(IN_LIST)) {
								continue;
							}
							if ((dictConditionModel.getOp().toLowerCase().equals("like")) || (dictConditionModel.getOp().toLowerCase().equals("not like"))) {
								tmpValue = "%" + tmpValue + "%";
							}
							if (dictConditionModel.getType().equals("文本")) {
								if ((value.indexOf("%") > -1)|| (value.indexOf("_") > -1)) {
									tmpValue = "'" + tmpValue + "' ESCAPE   '/' ";
								} else {
									tmpValue = "'" + tmpValue + "'";
								}
							} else if (dictConditionModel.getType().equals("日期")) {
								tmpValue = convertShortDate(tmpValue);
							} else if (dictConditionModel.getType().equals("数值")) {
								continue;
							}
							if (count == 0) {
								diyCondition = diyCondition + " AND " + dictConditionModel.getField() + " "+ dictConditionModel.getOp() + tmpValue;
							} else {
								diyCondition = diyCondition + " " + operator + " " + dictConditionModel.getField() + " " + dictConditionModel.getOp() + tmpValue;
							}
							count++;
						}
					}
				}
			}
		}
		return diyCondition;
	}

	/**
	 * 转换为短日期
	 */
	String convertShortDate(String tmpValue) {
		return DBSql.getDBFunctionOfDate(tmpValue);
	}

	/**
	 * Builds the unpaged SQL by filling the model's "???" slot in one of three ways chosen by a
	 * prefix of dbFilter. A "~~~~" prefix uses getConndition. A "^^^" prefix splits the filter and
	 * adds an equality on every query-condition field, using the second piece as the value. Any
	 * other filter becomes a LIKE over each filter field.
	 */
	protected String prepareSQL(AbstractDictionaryObject dictionaryObject, String dbFilter, boolean isFuzzySearch) {
		String sql = getDictModel().getData();
		sql = executeFormFunction(dictionaryObject, sql);
		String nDbFilter = "";
		String nChoiceValue = "";

		if (dbFilter.indexOf("~~~~") == 0) {
			String diyCondition = " (1=1) " + getConndition(dbFilter, isFuzzySearch);
			sql = new UtilString(sql).replace("???", diyCondition);
		} else {
			if (dbFilter.indexOf("^^^") == 0) {
				List<String> dbFilterValue = new ArrayList<String>();
				dbFilterValue = new UtilString(dbFilter).split("^^^");
				nDbFilter = dbFilterValue.get(0);
				nChoiceValue = dbFilterValue.get(1);
				String condition = " (1=1) ";
				for (QueryModel model : getDictModel().getQueryList()) {
					for (DictConditionModel dModel : model.getConditionModel()) {
						if (!nChoiceValue.equals("")) {
							// Single quotes are doubled so that the choice value stays inside its
							// literal.
							condition = condition + " and " + dModel.getField() + "='"+ nChoiceValue.replaceAll("'", "''") + "' ";
						}

					}
				}
				sql = new UtilString(sql).replace("???", condition);
			} else {
				nDbFilter = dbFilter;
				String condition = " (";
				for (DictFieldModel model : getDictModel().getFieldList()) {
					if (model.isFilter()) {
						// For example, with filter fields a and b and the filter x, this builds "
						// (a like '%x%' or b like '%x%') " once the trailing " or " is removed.
						condition = condition + model.getName() + " like '%"+ nDbFilter.replaceAll("'", "''") + "%' or ";
					}
				}
				if (condition.equals(" (")) {
					condition = " (1=1) ";
				} else {
					// Removes the last " or ", which is four characters.
					condition = condition.substring(0, condition.length() - 4);
					condition = condition + ") ";
//					condition的值为 "(  xxxxx like '%xxxx%')"
				}
				for (QueryModel model : getDictModel().getQueryList()) {
					for (DictConditionModel dModel : model.getConditionModel()) {
						if (!nChoiceValue.equals("")) {
							condition = condition + " and " + dModel.getField() + "='"+ nChoiceValue + "' ";
						}

					}
				}
				sql = new UtilString(sql).replace("???", condition);
			}
		}
		return sql;
	}
	
	/**
	 * Puts values from the form's bind-value JSON into the SQL, doubling their single quotes. Only
	 * the exact spellings $getForm, $GetForm, $getform and $GETFORM are replaced, and the same
	 * four forms of $getGrid. For example, {"dept":"O'Neil"} turns name='$getForm(dept)' into
	 * name='O''Neil'. An empty bind value leaves the SQL unchanged.
	 */
	public String executeFormFunction(AbstractDictionaryObject dictionaryObject, String sql) {
		String masterFormValues = dictionaryObject.getDictionaryContext().getBindValue();
		if (!masterFormValues.equals("")) {
			// 解析主表单数据进行字段的替换
			JSONObject masterFormJSON = JSONObject.parseObject(masterFormValues);
			// The check ignores case, but a placeholder written in any other mixed case is left in
			// the SQL.
			if(sql.toLowerCase().indexOf("$getform(") > -1){
				Iterator it = masterFormJSON.keySet().iterator();
				while (it.hasNext()) {
					String key = (String) it.next();
					String value = optString(masterFormJSON, key).replaceAll("'", "''");
					sql = new UtilString(sql).replace("$getForm(" + key + ")", value);
					sql = new UtilString(sql).replace("$GetForm(" + key + ")", value);
					sql = new UtilString(sql).replace("$getform(" + key + ")", value);
					sql = new UtilString(sql).replace("$GETFORM(" + key + ")", value);					
				}
			}
			if(sql.toLowerCase().indexOf("$getgrid(") > -1){
				// Grid values come from the nested rowData object when there is one, else from the
				// top level.
				if(masterFormJSON.containsKey("rowData")){
					masterFormJSON = masterFormJSON.getJSONObject("rowData");
				}
				if(masterFormJSON != null){
					Iterator it = masterFormJSON.keySet().iterator();
					while (it.hasNext()) {
						String key = (String) it.next();
						String value = optString(masterFormJSON, key).replaceAll("'", "''");
						sql = new UtilString(sql).replace("$getGrid(" + key + ")", value);
						sql = new UtilString(sql).replace("$GetGrid(" + key + ")", value);
						sql = new UtilString(sql).replace("$getgrid(" + key + ")", value);
						sql = new UtilString(sql).replace("$GETGRID(" + key + ")", value);
					}					
				}
			}
		}
		return sql;
	}
	
	/**
	 * Runs the whole filtered SQL without paging; the caller owns the returned result.
	 */
	public DataResult queryData(AbstractDictionaryObject dictionaryObject, String dbFilter, boolean isFuzzySearch)
			throws Exception {
		String sql = prepareSQL(dictionaryObject, dbFilter, isFuzzySearch);
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = open();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
		} catch (Exception e) {
			e.printStackTrace();
			this.createResult(conn, stmt, rs).close();
			throw e;
		}
		return this.createResult(conn, stmt, rs);
	}

	/**
	 * Runs one page of the filtered SQL; a limit of 0 means 1000 rows. Failures are closed here
	 * and rethrown as AWSClassLoaderException with the cause's text.
	 */
	@Override
	public DataResult queryData(AbstractDictionaryObject dictionaryObject, String dbFilter, int start, int limit, boolean isFuzzySearch)
			throws AWSDataAccessException {
		String sql = prepareSQL(dictionaryObject, dbFilter, isFuzzySearch);
		if (limit == 0) {
			limit = 1000;
		}
		// This paging call gets no database supply, unlike the one in queryChoice.
		sql = SQLPagination.getPaginitionSQL(sql, start, limit);
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = open();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
		} catch (SQLException e) {
			e.printStackTrace();
			this.createResult(conn, stmt, rs).close();
			throw new AWSClassLoaderException("发生异常sql异常[" + e.toString() + "]");
		} catch (Exception e) {
			e.printStackTrace();
			this.createResult(conn, stmt, rs).close();
			throw new AWSClassLoaderException("发生异常[" + e.toString() + "]");
		}
		return this.createResult(conn, stmt, rs);
	}


	/**
	 * Returns "" for a missing or null key, so callers can call string methods on the result
	 * straight away.
	 */
	public String optString(JSONObject obj, String key) {
		if (obj.get(key) != null) {
			return obj.getString(key);
		}
		return "";
	}

}
