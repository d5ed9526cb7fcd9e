/*
 * Builds the JSON answer of a command with chained calls, and parse reads one back. The result and
 * message are set by the factories and by ok, err, warn and info. The data starts as an empty
 * ordered JSONObject that put fills; it turns into a JSONArray once addObject is called, or is
 * replaced by setData. toJsonObject assembles the output and leaves out data only while the
 * initial empty object is still in place, so an answer with nothing put has only result and msg.
 */
package com.evvalio.bpms.commons.mvc.view;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * The result of a command: a state (ok, error or warning), a message and data.
 * Its text form is the JSON object <code>{"result":"ok","msg":"...","data":{...}}</code>
 * that the web client reads (result is "ok", "error", "warning" or "info"); an error may also
 * carry an "errorCode".
 */
public class ResponseObject {

	public static final String SUCCESS = "ok";
	public static final String ERROR = "error";
	public static final String WARNING = "warning";
	public static final String INFO = "info";

	private String result = SUCCESS;
	private String msg = "";
	/**
	 * While null, errorCode is left out of the output.
	 */
	private String errorCode;
	/**
	 * A JSONObject that put() fills, a JSONArray that addObject() fills, or whatever setData() gave
	 */
	private Object data = new JSONObject(true);
	/**
	 * The data object of a new answer: while it stays the data and nothing was put, the answer
	 * has no "data"
	 */
	private final JSONObject none = (JSONObject) data;

	/**
	 * Outside subclasses, answers are made through the static factories.
	 */
	protected ResponseObject(String result) {
		this.result = result;
	}

	public static ResponseObject newOkResponse() {
		return new ResponseObject(SUCCESS);
	}

	public static ResponseObject newOkResponse(String msg) {
		return newOkResponse().msg(msg);
	}

	public static ResponseObject newErrResponse() {
		return new ResponseObject(ERROR);
	}

	public static ResponseObject newErrResponse(String msg) {
		return newErrResponse().msg(msg);
	}

	public static ResponseObject newWarnResponse() {
		return new ResponseObject(WARNING);
	}

	public static ResponseObject newWarnResponse(String msg) {
		return newWarnResponse().msg(msg);
	}

	/**
	 * Reads the JSON text that toString() gives back into a ResponseObject
	 */
	public static ResponseObject parse(String json) {
		JSONObject jo = JSON.parseObject(json);
		// A null from the parser becomes an error answer rather than an exception.
		if (jo == null) {
			return newErrResponse("empty response");
		}
		String r = jo.getString("result");
		// A missing result counts as an error and a missing msg as empty, so isOk is true only
		// when the text says ok.
		ResponseObject ro = new ResponseObject(r == null ? ERROR : r);
		String m = jo.getString("msg");
		ro.msg = m == null ? "" : m;
		ro.errorCode = jo.getString("errorCode");
		// A present data key, even with a null value, replaces the initial object, so toJsonObject
		// writes the data back as it was read. Without the key, the answer keeps the empty initial
		// object and writes no data.
		if (jo.containsKey("data")) {
			Object d = jo.get("data");
			ro.data = d;
		}
		return ro;
	}

	public ResponseObject msg(String msg) {
		this.msg = msg == null ? "" : msg;
		return this;
	}

	public String getMsg() {
		return msg;
	}

	public ResponseObject ok() {
		this.result = SUCCESS;
		return this;
	}

	public ResponseObject ok(String msg) {
		return ok().msg(msg);
	}

	public ResponseObject err() {
		this.result = ERROR;
		return this;
	}

	public ResponseObject err(String msg) {
		return err().msg(msg);
	}

	/**
	 * An error answer carrying the exception's message, or its class name when it has none.
	 */
	public ResponseObject err(Exception e) {
		return err(e.getMessage() == null ? e.toString() : e.getMessage());
	}

	public ResponseObject warn() {
		this.result = WARNING;
		return this;
	}

	public ResponseObject warn(String msg) {
		return warn().msg(msg);
	}

	/**
	 * Makes the answer a piece of information for the user, neither success nor error
	 */
	public ResponseObject info(String msg) {
		// For an info answer, isOk, isErr and isWarn are all false.
		this.result = INFO;
		return msg(msg);
	}

	public boolean isOk() {
		return SUCCESS.equals(result);
	}

	public boolean isErr() {
		return ERROR.equals(result);
	}

	public boolean isWarn() {
		return WARNING.equals(result);
	}

	public ResponseObject errorCode(String errorCode) {
		this.errorCode = errorCode;
		return this;
	}

	/**
	 * Puts a value into the data object
	 */
	public ResponseObject put(String key, Object value) {
		dataObject().put(key, value);
		return this;
	}

	public ResponseObject put(Map<String, ?> values) {
		// A null map adds nothing.
		if (values != null) {
			dataObject().putAll(values);
		}
		return this;
	}

	/**
	 * A value of the data object, null if there is none or the data is no object
	 */
	public Object get(String key) {
		JSONObject jo = dataAsObject();
		return jo == null ? null : jo.get(key);
	}

	public boolean containsKey(String key) {
		JSONObject jo = dataAsObject();
		return jo != null && jo.containsKey(key);
	}

	/**
	 * Adds a new object to the data, which becomes an array of objects
	 *
	 * @return the new object, whose put() chains
	 */
	public ObjectData addObject() {
		JSONArray list;
		// Data that is not already an array is replaced, so calling addObject after put drops the
		// values put before.
		if (data instanceof JSONArray) {
			list = (JSONArray) data;
		} else {
			list = new JSONArray();
			data = list;
		}
		// Ordered, so the item's keys come out in the order they were put.
		JSONObject item = new JSONObject(true);
		list.add(item);
		return new ObjectData(item);
	}

	public ResponseObject setData(Object data) {
		this.data = data;
		return this;
	}

	public Object getData() {
		return data;
	}

	/**
	 * The data converted to the class (e.g. JSONArray.class, JSONObject.class or a bean)
	 */
	public <T> T getData(Class<T> clazz) {
		if (data == null) {
			return null;
		}
		// Example: a String data "[1,2]" asked for as JSONArray is parsed; a bean asked for as
		// JSONObject is written to JSON text and read back.
		if (clazz.isInstance(data)) {
			return clazz.cast(data);
		}
		if (data instanceof String) {
			return JSON.parseObject((String) data, clazz);
		}
		return JSON.parseObject(JSON.toJSONString(data), clazz);
	}

	/**
	 * The data as JSON text (a string data is given as it is)
	 */
	public String toDataString() {
		if (data == null) {
			return "";
		}
		if (data instanceof String) {
			return (String) data;
		}
		// Circular reference detection is off, so an object reached twice is written twice rather
		// than as a $ref reference.
		return JSON.toJSONString(data, SerializerFeature.DisableCircularReferenceDetect);
	}

	public JSONObject toJsonObject() {
		JSONObject jo = new JSONObject(true);
		jo.put("result", result);
		jo.put("msg", msg);
		if (errorCode != null) {
			jo.put("errorCode", errorCode);
		}
		Object d = data;
		// Other objects, such as beans or plain maps, are converted to fastjson's tree so they are
		// written by their properties.
		if (d != null && !(d instanceof JSONObject) && !(d instanceof JSONArray) && !(d instanceof String) && !(d instanceof Number) && !(d instanceof Boolean)) {
			d = JSON.toJSON(d);
		}
		// A reference comparison: data is left out only while it is still the initial object and
		// empty, so an empty object given by setData is written.
		if (d != none || !none.isEmpty()) {
			jo.put("data", d);
		}
		return jo;
	}

	public JSONObject toJSONObject() {
		return toJsonObject();
	}

	@Override
	public String toString() {
		// WriteMapNullValue keeps keys with null values, so a null data set by setData is written
		// as "data":null.
		return JSON.toJSONString(toJsonObject(), SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteMapNullValue);
	}

	private JSONObject dataObject() {
		// A Map data, such as a HashMap given by setData, is copied into an ordered JSONObject
		// with string keys; any other data that is not an object, such as an array or text, is
		// dropped.
		if (!(data instanceof JSONObject)) {
			JSONObject jo = new JSONObject(true);
			if (data instanceof Map) {
				for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) {
					jo.put(String.valueOf(e.getKey()), e.getValue());
				}
			}
			data = jo;
		}
		return (JSONObject) data;
	}

	private JSONObject dataAsObject() {
		// Unlike dataObject, this converts only Map data and returns null for arrays and text
		// instead of replacing them.
		if (data instanceof JSONObject) {
			return (JSONObject) data;
		}
		if (data instanceof Map) {
			return dataObject();
		}
		return null;
	}

	/**
	 * One object of an array data
	 */
	public static class ObjectData {
		private final JSONObject item;

		ObjectData(JSONObject item) {
			this.item = item;
		}

		public ObjectData put(String key, Object value) {
			item.put(key, value);
			return this;
		}
	}
}
