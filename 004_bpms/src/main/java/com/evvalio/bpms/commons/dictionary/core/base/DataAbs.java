/*
 * Shared base for dictionary data sources. It holds the DictModel the source serves, turns the
 * dictionary's data text into a DataReaderConfig, and converts raw responses into DataResult
 * cursors. JSON goes through parseJsonResult into a JSONArrayResult, and XML through
 * parseXMLResult into a NodeListResult. Both set the total row count and the paging flag on the
 * result, so subclasses only fetch the response and hand it over.
 */
package com.evvalio.bpms.commons.dictionary.core.base;

import com.evvalio.bpms.commons.dictionary.core.datasource.soap.JSONArrayResult;
import com.evvalio.bpms.commons.dictionary.core.datasource.xbus.NodeListResult;
import com.evvalio.bpms.commons.dictionary.model.DictModel;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSException;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 数据字典数据源的基类：持有所属的字典模型，并提供读取配置和解析JSON、XML响应的公共方法。
 */
public abstract class DataAbs implements DataFactoryInterface {

	private DictModel dictModel;

	@Override
	public void setDictModel(DictModel dictModel) {
		this.dictModel = dictModel;
	}

	@Override
	public DictModel getDictModel() {
		return dictModel;
	}

	/**
	 * 把字典的data内容读成读取配置（JSON配置或直接的数据记录名）
	 */
	protected DataReaderConfig initReaderConfig(String data) throws AWSDataAccessException {
		DataReaderConfig cfg = new DataReaderConfig();
		// Null becomes an empty string, and surrounding whitespace is trimmed before
		// DataReaderConfig parses it.
		cfg.read(data == null ? "" : data.trim());
		return cfg;
	}

	/**
	 * 解析JSON响应。dataRecords是记录数组所在的属性路径（用.分隔），为空时响应本身就是数组；
	 * errorProperty有值时视为服务端错误；totalProperty给出总数，否则取记录数；
	 * filterLocal为true时在本地按过滤串筛选记录。
	 */
	protected DataResult parseJsonResult(String content, DataReaderConfig cfg, String dbFilter) throws AWSDataAccessException {
		Object root = JSON.parse(content);
		JSONArray records;
		JSONObject rootObj = root instanceof JSONObject ? (JSONObject) root : null;
		// The error check runs before records are extracted, so an error flag aborts even when
		// records are present. Any value other than empty or "false" counts, so true, 1 or a
		// message text all throw.
		if (rootObj != null && !UtilString.isEmpty(cfg.getErrorProperty())) {
			Object error = readPath(rootObj, cfg.getErrorProperty());
			if (error != null && !"".equals(error.toString()) && !"false".equalsIgnoreCase(error.toString())) {
				throw new AWSException("字典[" + (getDictModel() == null ? "" : getDictModel().getTitle()) + "]数据源返回错误：" + error);
			}
		}
		// A top-level array is used directly as the records, and dataRecords is ignored.
		if (root instanceof JSONArray) {
			records = (JSONArray) root;
		} else if (rootObj != null) {
			// For example, dataRecords "data.list" on {"data":{"list":[...]}} gives the inner
			// array; an empty path returns the root object, which then becomes a single record.
			Object recordsNode = readPath(rootObj, cfg.getDataRecords());
			if (recordsNode instanceof JSONArray) {
				records = (JSONArray) recordsNode;
			} else if (recordsNode instanceof JSONObject) {
				records = new JSONArray();
				records.add(recordsNode);
			} else {
				throw new AWSException("字典[" + (getDictModel() == null ? "" : getDictModel().getTitle()) + "]无法从响应中获得数据[" + cfg.getDataRecords() + "]");
			}
		} else {
			// A scalar or null root yields an empty result without error.
			records = new JSONArray();
		}
		if (cfg.isFilterLocal()) {
			records = filterLocal(records, dbFilter);
		}
		JSONArrayResult result = new JSONArrayResult(records);
		// The default total is the number of records after local filtering.
		int total = records.size();
		if (rootObj != null && !UtilString.isEmpty(cfg.getTotalProperty())) {
			Object totalNode = readPath(rootObj, cfg.getTotalProperty());
			// A server total is ignored under local filtering, because it would count records the
			// filter removed; an unparsable total such as "abc" falls back to the record count.
			if (totalNode != null && !cfg.isFilterLocal()) {
				try {
					total = Integer.parseInt(totalNode.toString().trim());
				} catch (NumberFormatException e) {
					total = records.size();
				}
			}
		}
		result.setTotal(total);
		result.setUsePaging(cfg.getUsePaging());
		return result;
	}

	/**
	 * 解析XML响应：dataRecords是记录节点的标签名，totalProperty是总数节点的标签名
	 */
	protected DataResult parseXMLResult(Element xml, DataReaderConfig cfg) throws AWSDataAccessException {
		// getElementsByTagName searches all descendants, so matching elements are found at any
		// depth.
		NodeList nl = xml.getElementsByTagName(cfg.getDataRecords());
		NodeListResult result = new NodeListResult(nl);
		int total = nl == null ? 0 : nl.getLength();
		if (!UtilString.isEmpty(cfg.getTotalProperty())) {
			NodeList tl = xml.getElementsByTagName(cfg.getTotalProperty());
			if (tl != null && tl.getLength() > 0) {
				try {
					// Only the first total element counts; if its text is not a number, the record
					// count stays.
					total = Integer.parseInt(tl.item(0).getTextContent().trim());
				} catch (NumberFormatException e) {
				}
			}
		}
		result.setTotal(total);
		result.setUsePaging(cfg.getUsePaging());
		return result;
	}

	/**
	 * 按a.b.c路径读取JSON属性，路径为空时返回对象本身
	 */
	private Object readPath(JSONObject root, String path) {
		if (UtilString.isEmpty(path)) {
			return root;
		}
		Object current = root;
		// Returns null as soon as a step is not an object; for example "a.b" on {"a":5} gives
		// null.
		for (String p : path.split("\\.")) {
			if (!(current instanceof JSONObject)) {
				return null;
			}
			current = ((JSONObject) current).get(p);
		}
		return current;
	}

	/**
	 * 本地过滤：过滤串为空或是条件方案（~~~~开头）时不过滤，否则保留任一字段值包含过滤串的记录
	 */
	private JSONArray filterLocal(JSONArray records, String dbFilter) {
		// An empty filter, and any filter starting with "~~~~" or "^^^", passes every record
		// through unfiltered.
		if (UtilString.isEmpty(dbFilter) || dbFilter.startsWith("~~~~") || dbFilter.startsWith("^^^")) {
			return records;
		}
		// Matching is a case-insensitive substring test on the trimmed filter; for example "bei"
		// keeps a record with a value "Beijing".
		String key = dbFilter.trim().toLowerCase();
		JSONArray out = new JSONArray();
		for (Object o : records) {
			if (o instanceof JSONObject) {
				for (Object v : ((JSONObject) o).values()) {
					if (v != null && v.toString().toLowerCase().contains(key)) {
						out.add(o);
						// break stops a record from being added once for each matching field.
						break;
					}
				}
			} else if (o != null && o.toString().toLowerCase().contains(key)) {
				out.add(o);
			}
		}
		return out;
	}
}
