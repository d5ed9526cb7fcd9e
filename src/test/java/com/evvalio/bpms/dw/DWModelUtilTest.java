package com.evvalio.bpms.dw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.commons.dictionary.model.DictConditionModel;
import com.evvalio.bpms.commons.dictionary.model.QueryModel;
import com.evvalio.bpms.dw.design.util.FuncCustom;
import com.evvalio.bpms.dw.design.util.FuncCustomObj;
import com.evvalio.bpms.dw.design.util.SortForListUtil;
import com.evvalio.bpms.dw.exec.exportdata.datas.ResultSetDatas;

/**
 * Rules the data window design and export rest on: functions written raw into options, models
 * sorted by their order index, the in-memory export cursor, dictionary query plans as JSON.
 */
public class DWModelUtilTest {

	@Test
	public void functionsAreWrittenRawIntoJson() {
		JSONObject btn = new JSONObject(true);
		btn.put("id", "b1");
		btn.put("render", new FuncCustomObj("function(){doQuery();}"));
		btn.put("formatter", new FuncCustom("function(v){return v;}"));
		assertEquals("{\"id\":\"b1\",\"render\":function(){doQuery();},\"formatter\":function(v){return v;}}", btn.toJSONString());
	}

	@Test
	public void sortByOrderIndex() {
		List<Item> items = new ArrayList<Item>(Arrays.asList(new Item("x", 3), new Item("y", 1), new Item("z", null), new Item("w", 2)));
		new SortForListUtil<Item>().sortInteger(items, "getOrderindex", null);
		assertEquals("y,w,x,z", names(items));
		new SortForListUtil<Item>().sortInteger(items, "getOrderindex", "desc");
		assertEquals("x,w,y,z", names(items));
	}

	@Test
	public void exportCursorOverJsonRows() throws Exception {
		JSONArray rows = JSONArray.parseArray("[{\"_NAME\":\"a\",\"_N\":1},{\"_NAME\":\"b\",\"_N\":2.5}]");
		ResultSetDatas rs = new ResultSetDatas(rows);
		assertTrue(rs.next());
		assertTrue(rs.isFirst());
		assertEquals("a", rs.getString("_NAME"));
		assertTrue(rs.next());
		assertEquals(2.5, rs.getDouble("_N"), 0.0001);
		assertEquals("2.5", rs.getBigDecimal("_N").toPlainString());
		assertTrue(rs.isLast());
		assertFalse(rs.next());
		try {
			rs.getString(1);
			throw new AssertionError("index access must be refused");
		} catch (SQLFeatureNotSupportedException e) {
			// expected: the rows have labels only
		}
		rs.close();
		assertTrue(rs.isClosed());
	}

	@Test
	public void dictionaryQueryPlanFromJson() {
		JSONObject c = JSONObject.parseObject("{\"field\":\"NAME\",\"op\":\"like\",\"type\":\"文本\",\"value\":\"x\"}");
		DictConditionModel m = JSONObject.toJavaObject(c, DictConditionModel.class);
		assertEquals("NAME", m.getField());
		assertEquals("like", m.getOp());
		QueryModel q = new QueryModel();
		q.setConditionModel(null);
		assertEquals(0, q.getConditionModel().size());
		q.getConditionModel().add(m);
		assertTrue(q.isShare());
		assertTrue(JSONArray.toJSONString(q.getConditionModel()).contains("\"field\":\"NAME\""));
	}

	private static String names(List<Item> items) {
		StringBuilder sb = new StringBuilder();
		for (Item i : items) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(i.name);
		}
		return sb.toString();
	}

	public static class Item {
		private final String name;
		private final Integer orderindex;

		Item(String name, Integer orderindex) {
			this.name = name;
			this.orderindex = orderindex;
		}

		public Integer getOrderindex() {
			return orderindex;
		}
	}
}
