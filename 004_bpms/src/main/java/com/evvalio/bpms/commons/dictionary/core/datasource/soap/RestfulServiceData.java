/*
 * Dictionary data source that calls an HTTP service registered as a CC model and reads its JSON
 * answer. The dictionary designer sees it through getOptionsHtml and getDataAdapterJS, which
 * produce the option list and the dataAdapter XML whose uuid property names the CC model. At query
 * time, queryChoice builds a DataReaderConfig from the dictionary's data. invoke then adds
 * parameters, paging and filter to the query string and runs the request. Finally parseJsonResult
 * turns the body into a JSONArrayResult, whose total is written back to the dictionary context.
 */
package com.evvalio.bpms.commons.dictionary.core.datasource.soap;

import com.evvalio.bpms.cc.Adapter;
import com.evvalio.bpms.cc.CCUtil;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.dictionary.core.AbstractDictionaryObject;
import com.evvalio.bpms.commons.dictionary.core.DictionaryContextImpl;
import com.evvalio.bpms.commons.dictionary.core.base.DataAbs;
import com.evvalio.bpms.commons.dictionary.core.base.DataAdapterConfigInterface;
import com.evvalio.bpms.commons.dictionary.core.base.DataReaderConfig;
import com.evvalio.bpms.commons.dictionary.core.base.DataResult;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.httpclient.HttpMethod;
import org.dom4j.Element;

/**
 * 数据字典：CC中登记的REST(HTTP)服务数据源，响应为JSON。
 * 字典的data是读取配置（dataRecords、totalProperty、分页和过滤参数名）。
 */
public class RestfulServiceData extends DataAbs implements DataAdapterConfigInterface {
	/**
	 * Id of the http CC model that supplies the connection.
	 */
	private String uuid;
	/**
	 * Optional element whose children each become one query parameter, named by their key
	 * attribute and valued by their text.
	 */
	private Element parameters;

	public Object getUuid() {
		return uuid;
	}

	/**
	 * 接受dom4j元素（取其文本）或字符串
	 */
	public void setUuid(Object uuid) {
		// Values of any other type are ignored and leave the previous uuid in place.
		if (uuid instanceof Element) {
			this.uuid = ((Element) uuid).getTextTrim();
		} else if (uuid instanceof String) {
			this.uuid = (String) uuid;
		}
	}

	public Element getParameters() {
		return parameters;
	}

	public void setParameters(Element parameters) {
		this.parameters = parameters;
	}

	@Override
	public String getName() {
		// Renders the selected source as an HTML option whose value is "SimpleClassName:::uuid",
		// the same form getOptionsHtml emits.
		return "<option value='" + this.getClass().getSimpleName() + ":::" + uuid + "'>" + CCCache.getInstance().getModel(uuid).getName() + "</option>";
	}

	/**
	 * 调用REST服务并返回响应文本：配置的参数先经@公式计算，再加上页码、页大小和过滤参数
	 */
	private String invoke(AbstractDictionaryObject dictionaryObject, DataReaderConfig cfg, String dbFilter, int pageIndex) throws Exception {
		Adapter.HTTP http = Adapter.HTTP.binding(uuid);
		HttpMethod method = http.getMethod();
		// Any query string the bound method already carries is kept, and new parameters are
		// appended after it.
		StringBuilder query = new StringBuilder(method.getQueryString() == null ? "" : method.getQueryString());
		if (parameters != null) {
			for (Iterator<?> it = parameters.elementIterator(); it.hasNext();) {
				Element el = (Element) it.next();
				String v = el.getTextTrim();
				// Non-empty values are run as @ formulas in the dictionary object's context; with
				// no dictionary object, as when listing fields, they are sent literally.
				if (dictionaryObject != null && !UtilString.isEmpty(v)) {
					v = SDK.getRuleAPI().executeAtScript(v, dictionaryObject.getContext());
				}
				appendParam(query, el.attributeValue("key"), v);
			}
		}
		if (cfg.getUsePaging()) {
			appendParam(query, cfg.getPageNowProperty(), String.valueOf(pageIndex));
			// Page number comes from the context and page size from the dictionary model; for
			// example, with pageNowProperty "page", pageSizeProperty "limit", page 3 and size 20,
			// the query gains "page=3&limit=20".
			appendParam(query, cfg.getPageSizeProperty(), String.valueOf(getDictModel().getPage()));
		}
		// The filter goes to the server only when local filtering is off; otherwise
		// parseJsonResult applies it to the answer.
		if (!cfg.isFilterLocal() && !UtilString.isEmpty(dbFilter)) {
			appendParam(query, cfg.getFilterProperty(), dbFilter);
		}
		method.setQueryString(query.toString());
		int status = http.executeMethod(method);
		// Any status other than 200, including other 2xx codes, is treated as a failure.
		if (status != 200) {
			throw new AWSDataAccessException("REST字典[" + getDictModel().getTitle() + "]请求失败，HTTP状态" + status);
		}
		// Trimmed so that parseJsonResult gets no surrounding whitespace.
		return method.getResponseBodyAsString().trim();
	}

	private void appendParam(StringBuilder query, String key, String value) throws Exception {
		// A blank parameter name means the option is not configured, so nothing is appended.
		if (UtilString.isEmpty(key)) {
			return;
		}
		if (query.length() > 0) {
			query.append("&");
		}
		// Name and value are URL-encoded as UTF-8, and a null value is sent as empty; for example
		// key "q" with value "a b" gives "q=a+b".
		query.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
	}

	@Override
	public DataResult queryData(AbstractDictionaryObject dictionaryObject, String dbFilter, int start, int rowCount, boolean isFuzzySearch)
			throws AWSDataAccessException {
		// Full queries and choice lists use the same request; start, rowCount and isFuzzySearch
		// are not used, and paging comes from the context's page index instead.
		return queryChoice(dictionaryObject, dbFilter, start, rowCount, isFuzzySearch);
	}

	@Override
	public DataResult queryChoice(AbstractDictionaryObject dictionaryObject, String dbFilter, int start, int rowCount, boolean isFuzzySearch)
			throws AWSDataAccessException {
		DataReaderConfig cfg = initReaderConfig(getDictModel().getData());
		// Without a dictionary object the first page is requested.
		int pageIndex = dictionaryObject == null ? 1 : dictionaryObject.getDictionaryContext().getPageIndex();
		try {
			DataResult result = parseJsonResult(invoke(dictionaryObject, cfg, dbFilter, pageIndex), cfg, dbFilter);
			// The total is written back only to the concrete DictionaryContextImpl, because the
			// interface has no setter.
			if (dictionaryObject != null && dictionaryObject.getDictionaryContext() instanceof DictionaryContextImpl) {
				((DictionaryContextImpl) dictionaryObject.getDictionaryContext()).setTotalRecord(result.getTotal());
			}
			return result;
		} catch (AWSDataAccessException e) {
			// Data access errors pass through unchanged; any other exception, such as a failure
			// inside invoke, is wrapped.
			throw e;
		} catch (Exception e) {
			throw new AWSDataAccessException(e);
		}
	}

	/**
	 * 字段列表取第一条记录的属性名
	 */
	@Override
	public DataResult querySourceField() throws AWSDataAccessException {
		DataReaderConfig cfg = initReaderConfig(getDictModel().getData());
		try {
			// Calls the service once for page 1, with no filter and no formula evaluation; the
			// cast holds because parseJsonResult either returns a JSONArrayResult or throws.
			JSONArrayResult records = (JSONArrayResult) parseJsonResult(invoke(null, cfg, "", 1), cfg, "");
			JSONArray names = new JSONArray();
			// Field names are the keys of the first record only; for example [{"id":1,"name":"x"}]
			// gives id and name, and an empty answer gives an empty list.
			if (records.getRecords().size() > 0 && records.getRecords().get(0) instanceof JSONObject) {
				names.addAll(((JSONObject) records.getRecords().get(0)).keySet());
			}
			return new JSONArrayResult(names);
		} catch (AWSDataAccessException e) {
			throw e;
		} catch (Exception e) {
			throw new AWSDataAccessException(e);
		}
	}

	@Override
	public String getDataAdapterJS() {
		StringBuilder sb = new StringBuilder();
		// The emitted JavaScript handles params[0] equal to this class's simple name and builds
		// the dataAdapter XML with params[1] as the uuid property.
		sb.append(" \tif(params[0]=='" + this.getClass().getSimpleName() + "'){\n");
		sb.append(" \t\tvar s = '<dataAdapter class = \"" + this.getClass().getName() + "\">';\n");
		sb.append("\t\t\ts+='<property name=\"uuid\">{0}</property>';\n");
		sb.append("\t\t\ts+='</dataAdapter>';\n");
		sb.append("\t\t\treturn s.format(params[1]);\n");
		sb.append("\t\t}\n");
		return sb.toString();
	}

	@Override
	public String getOptionsHtml(Map<String, Object> params) {
		Map<Integer, CCModel> ccModels = CCCache.getInstance().getListByType("http");
		if (ccModels.size() == 0)
			return "";
		StringBuilder sb = new StringBuilder();
		sb.append("<optgroup label=\"" + I18nRes.findValue("_bpm.platform", "CC REST数据源") + "\">");
		// Models are looked up by the Integer keys 0 to size-1 of the map returned by
		// getListByType.
		for (int i = 0; i < ccModels.size(); i++) {
			CCModel cp = ccModels.get(i);
			// Each option value uses the same "SimpleClassName:::id" form as getName.
			sb.append("<option value='" + this.getClass().getSimpleName() + ":::" + cp.getId() + "'>" + CCUtil.getName(cp) + "</option>");
		}
		return sb.toString();
	}
}
