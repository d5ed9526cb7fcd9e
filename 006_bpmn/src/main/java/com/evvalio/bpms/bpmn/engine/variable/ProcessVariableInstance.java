/*
 * Stores process variables as typed text rows keyed by instance, task id and name. Writes go
 * through encode, which picks a type tag and a text form; reads go through decode, which turns
 * that pair back into a Java value. The two must stay in step, because a tag that only one side
 * knows is read back as plain text. The class holds no state beyond its singleton, and every call
 * works directly on the table.
 */
package com.evvalio.bpms.bpmn.engine.variable;

import com.evvalio.bpms.bpmn.engine.model.run.FileItem;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 流程变量：流程实例（或其中一个任务）的变量，保存在WFC_VARIABLE
 *
 * A variable of the instance has an empty task id; a task's own variable (e.g. the loop elements
 * of a call activity) carries the task id. Strings, numbers, booleans, dates, lists and maps
 * (as JSON) and file items are kept; null removes the variable.
 */
public final class ProcessVariableInstance {

	private static final ProcessVariableInstance INSTANCE = new ProcessVariableInstance();

	private static final String ENTITY = "WFC_VARIABLE";

	private ProcessVariableInstance() {
	}

	public static ProcessVariableInstance getInstance() {
		return INSTANCE;
	}

	/**
	 * Sets a variable of the instance.
	 */
	public void setVariable(ProcessInstance processInst, String varName, Object value) {
		setVariable(processInst, varName, value, null);
	}

	/**
	 * Sets a variable of the instance (taskInstId null or empty) or of one of its tasks.
	 */
	public void setVariable(ProcessInstance processInst, String varName, Object value, String taskInstId) {
		// Null is folded into the empty task id used for instance variables, so both forms address
		// the same rows in every method.
		String taskId = taskInstId == null ? "" : taskInstId;
		// Deleting first makes each set replace the earlier value and keeps one row per name. It
		// also lets a null value simply remove the variable.
		DBSql.update("DELETE FROM " + ENTITY + " WHERE PROCESSINSTID=? AND TASKINSTID=? AND VARNAME=?", new Object[] { processInst.getId(), taskId, varName });
		if (value == null) {
			return;
		}
		String[] typed = encode(value);
		Map<String, Object> p = new LinkedHashMap<String, Object>();
		p.put("ID", UUIDGener.getUUID());
		p.put("PROCESSINSTID", processInst.getId());
		p.put("TASKINSTID", taskId);
		p.put("VARNAME", varName);
		p.put("VARTYPE", typed[0]);
		p.put("VARVALUE", typed[1]);
		DBSql.update(DBSql.getInsertStatement(ENTITY, p), p);
	}

	/**
	 * The value of a variable of the instance (taskInstId null or empty) or of a task, or null.
	 */
	public Object getVariable(ProcessInstance processInst, String varName, String taskInstId) {
		// Since setVariable keeps one row per name, the first row is the value, and no row gives
		// null.
		List<Object> list = DBSql.query("SELECT VARTYPE, VARVALUE FROM " + ENTITY + " WHERE PROCESSINSTID=? AND TASKINSTID=? AND VARNAME=?", new ValueMapper(), processInst.getId(), taskInstId == null ? "" : taskInstId, varName);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * All variables of the instance (taskInstId null or empty) or of a task, by name.
	 */
	public Map<String, Object> getVariables(ProcessInstance processInst, String taskInstId) {
		final Map<String, Object> vars = new LinkedHashMap<String, Object>();
		// The mapper fills the map as a side effect and returns null. ORDER BY together with the
		// LinkedHashMap keeps the names in sorted order.
		DBSql.query("SELECT VARNAME, VARTYPE, VARVALUE FROM " + ENTITY + " WHERE PROCESSINSTID=? AND TASKINSTID=? ORDER BY VARNAME", new RowMapper<Object>() {
			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				vars.put(rs.getString("VARNAME"), decode(rs.getString("VARTYPE"), rs.getString("VARVALUE")));
				return null;
			}
		}, processInst.getId(), taskInstId == null ? "" : taskInstId);
		return vars;
	}

	private static String[] encode(Object v) {
		if (v instanceof String) {
			return new String[] { "string", (String) v };
		}
		// Whole numbers of any width are tagged long, so an Integer 42 is read back as a Long 42.
		if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
			return new String[] { "long", v.toString() };
		}
		if (v instanceof Number) {
			// Other numbers go through BigDecimal to get plain text; for example, a Double 1.5E10
			// is stored as "15000000000" and read back as a BigDecimal.
			return new String[] { "double", new BigDecimal(v.toString()).toPlainString() };
		}
		if (v instanceof Boolean) {
			return new String[] { "boolean", v.toString() };
		}
		if (v instanceof Date) {
			// Dates are stored as epoch milliseconds and come back as a Timestamp.
			return new String[] { "date", String.valueOf(((Date) v).getTime()) };
		}
		if (v instanceof FileItem[]) {
			JSONArray files = new JSONArray();
			for (FileItem f : (FileItem[]) v) {
				JSONObject jo = new JSONObject();
				jo.put("name", f.getName());
				// File contents become Base64 text inside a JSON array of name and data objects,
				// so binary data fits the text column.
				jo.put("data", Base64.getEncoder().encodeToString(f.getContent()));
				files.add(jo);
			}
			return new String[] { "file", files.toJSONString() };
		}
		// Anything else, including lists and maps, is stored as fastjson JSON and parsed back into
		// fastjson structures.
		return new String[] { "json", JSON.toJSONString(v) };
	}

	private static Object decode(String type, String value) {
		if (value == null) {
			return null;
		}
		// A missing tag is read as string, and string or unknown tags return the stored text
		// unchanged.
		switch (type == null ? "string" : type) {
		case "long":
			return Long.valueOf(value);
		case "double":
			return new BigDecimal(value);
		case "boolean":
			return Boolean.valueOf(value);
		case "date":
			return new Timestamp(Long.parseLong(value));
		case "json":
			return JSON.parse(value);
		case "file":
			JSONArray files = JSON.parseArray(value);
			FileItem[] items = new FileItem[files.size()];
			for (int i = 0; i < items.length; i++) {
				items[i] = new FileItem();
				items[i].setName(files.getJSONObject(i).getString("name"));
				items[i].setContent(Base64.getDecoder().decode(files.getJSONObject(i).getString("data")));
			}
			return items;
		default:
			return value;
		}
	}

	private static class ValueMapper implements RowMapper<Object> {
		public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
			return decode(rs.getString("VARTYPE"), rs.getString("VARVALUE"));
		}
	}
}
