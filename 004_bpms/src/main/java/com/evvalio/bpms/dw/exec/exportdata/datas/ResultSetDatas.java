/*
 * Wraps a JSON array of row objects as a forward-only cursor with result-set style getters. The
 * index starts at -1, before the first row; next() moves it forward, and every column getter reads
 * from the row at the current index by column label. The date, time and timestamp getters return
 * null whatever the row holds.
 */
package com.evvalio.bpms.dw.exec.exportdata.datas;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class ResultSetDatas extends AbstractResultSetDatas {

	/**
	 * Replaced by the constructor argument; rows are read by position as JSONObjects.
	 */
	private JSONArray datas = new JSONArray();
	// -1表示游标位于第一行之前
	private int index = -1;

	public ResultSetDatas(JSONArray datas) {
		this.datas = datas;
	}

	@Override
	public String getString(String columnLabel) { // 拿到列值
		return this.getRowData().getString(columnLabel);
	}

	@Override
	public boolean getBoolean(String columnLabel) {
		return this.getRowData().getBooleanValue(columnLabel);
	}

	@Override
	public byte getByte(String columnLabel) {
		return this.getRowData().getByteValue(columnLabel);
	}

	@Override
	public short getShort(String columnLabel) {
		return this.getRowData().getShortValue(columnLabel);
	}

	@Override
	public int getInt(String columnLabel) {
		return this.getRowData().getIntValue(columnLabel);
	}

	@Override
	public long getLong(String columnLabel) {
		return this.getRowData().getLongValue(columnLabel);
	}

	@Override
	public float getFloat(String columnLabel) {
		return this.getRowData().getFloatValue(columnLabel);
	}

	@Override
	public double getDouble(String columnLabel) {
		return this.getRowData().getDoubleValue(columnLabel);
	}

	@Override
	public Date getDate(String columnLabel) {
		return null;
	}

	@Override
	public Time getTime(String columnLabel) {
		return null;
	}

	@Override
	public Timestamp getTimestamp(String columnLabel) {
		return null;
	}

	@Override
	public Object getObject(String columnLabel) {
		return this.getRowData().get(columnLabel);
	}

	@Override
	public boolean isFirst() {
		return this.first();
	}

	@Override
	public boolean isLast() {
		return this.last();
	}

	@Override
	public boolean first() {
		return this.index == 0;
	}

	@Override
	public boolean last() {
		// For an empty array size() - 1 is -1, so this is true in the starting before-first state.
		return this.index == datas.size() - 1;
	}

	/**
	 * 获取当前行数据的一个实体
	 */
	private JSONObject getRowData() {
		// Before the first next() the getters read an empty object, so the typed getters yield
		// fastjson's defaults (0, false) and getString/getObject yield null instead of failing.
		return this.index == -1 ? new JSONObject() : datas.getJSONObject(index);
	}

	@Override
	public int getRow() {
		// 当前行的索引，从0开始
		return this.index;
	}

	/**
	 * The test uses the index from before the increment: with two rows, calls return true (index
	 * 0), true (index 1), then false while the index still moves on to 2.
	 */
	@Override
	public boolean next() {
		// 游标移动到下一行；如果移动前已经是最后一行，则返回false
		return (this.index++ < datas.size() - 1);
	}
}
