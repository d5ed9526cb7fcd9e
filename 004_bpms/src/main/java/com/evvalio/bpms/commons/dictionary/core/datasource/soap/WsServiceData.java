/*
 * Dictionary data adapter that calls a CC SOAP web service chosen by uuid and turns its SOAP body
 * into a DataResult. setUuid must run before getName or queryData, because it is the only place
 * wsUuid is set. queryData builds the call's parameters in layers, where later puts override
 * earlier ones. It then invokes the service and parses either JSON held inside one XML node or the
 * XML itself. The remaining methods produce the editor's option HTML and JavaScript snippet for
 * choosing this adapter.
 */
package com.evvalio.bpms.commons.dictionary.core.datasource.soap;

import com.evvalio.bpms.cc.Adapter;
import com.evvalio.bpms.cc.CCUtil;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.dictionary.core.AbstractDictionaryObject;
import com.evvalio.bpms.commons.dictionary.core.base.DataAbs;
import com.evvalio.bpms.commons.dictionary.core.base.DataAdapterConfigInterface;
import com.evvalio.bpms.commons.dictionary.core.base.DataReaderConfig;
import com.evvalio.bpms.commons.dictionary.core.base.DataResult;
import com.evvalio.bpms.commons.dictionary.core.datasource.xbus.NodeListResult;
import com.evvalio.bpms.commons.dictionary.model.DictModel;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.sdk.local.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.soap.SOAPMessage;

import org.dom4j.Element;
import org.w3c.dom.NodeList;

public class WsServiceData extends DataAbs implements DataAdapterConfigInterface {
	private String wsUuid;
	private Element parameters;
	private Element uuidEl;

	public Element getUuid() {
		return uuidEl;
	}

	public void setUuid(Element httpUuid) {
		this.uuidEl = httpUuid;
		this.wsUuid = httpUuid.getTextTrim();
	}

	public Element getParameters() {
		return parameters;
	}

	public void setParameters(Element parameters) {
		this.parameters = parameters;
	}

	public String getName() {
		// Option value has the form "WsServiceData:::<uuid>", and the label is the CC model's name
		// from the cache.
		return "<option value='" + WsServiceData.class.getSimpleName() + ":::" + wsUuid + "'>" + CCCache.getInstance().getModel(wsUuid).getName() + "</option>";
	}

	/**
	 * 内联字典参数
	 */
	private Map parseFilterParams(String dbFilter) {
		Map m = new HashMap();
		if (dbFilter.indexOf("~~~~") != 0 && dbFilter.indexOf("^^^") == 0) {
			List<String> dbFilterValue = new ArrayList<String>();
			dbFilterValue = new UtilString(dbFilter).split("^^^");
		}
		return m;
	}

	/**
	 * 参数值为空时返回空串，否则原样返回
	 */
	private String prepareParam(AbstractDictionaryObject dictionaryObject, String v) {
		if (v == null || "".equals(v))
			return "";	

		return v;
	}

	public DataResult queryData(AbstractDictionaryObject dictionaryObject, String dbFilter) throws Exception {

		// The dictionary model's data text is trimmed and parsed into the reader config, which
		// supplies paging and filter property names and the data type.
		DataReaderConfig cfg = initReaderConfig(getDictModel().getData().trim());// 拆分参数
		Map<String, Object> p = new HashMap<String, Object>();  
		Adapter.WS ws = Adapter.WS.binding(this.wsUuid); 
		// Every dynamic parameter the service declares is seeded with an empty string, so
		// parameters nobody sets are still sent, as blanks.
		Set s = ws.getDynamicParameters();
		if (s != null) {
			DictModel dictionaryModel=null;
			for (Iterator it = s.iterator(); it.hasNext();) {
				String key = (String) it.next();
				p.put(key, "");
			}
		}
		p.putAll(parseFilterParams(dbFilter));
		if (this.parameters != null) {
			// Each child element's "key" attribute names a parameter. Its trimmed text is run
			// through the rule API's @-script evaluation with the dictionary object's context.
			for (Iterator it = this.parameters.elementIterator(); it.hasNext();) {
				Element el = (Element) it.next();
				String v = prepareParam(dictionaryObject, el.getTextTrim());
				p.put(el.attributeValue("key"), SDK.getRuleAPI().executeAtScript(v, dictionaryObject.getContext()));
			}
		}
		// These puts come last, so they override any same-named parameter set above. The page size
		// comes from the dictionary model, not the reader config.
		p.put(cfg.getPageNowProperty(), dictionaryObject.getDictionaryContext().getPageIndex());
		p.put(cfg.getFilterProperty(), dbFilter);
		p.put(cfg.getPageSizeProperty(), getDictModel().getPage());
		org.w3c.dom.Element xml = ws.invoke(p).getSOAPBody(); // 返回的完整报文
		// The data type is compared ignoring case. Any value other than "xml/json" sends the whole
		// SOAP body to the XML parser.
		if (cfg.getDataType().equalsIgnoreCase("xml/json")) {

			// Only the first element named by the config's record tag is read, and its raw content
			// is treated as JSON text.
			NodeList nl = xml.getElementsByTagName(cfg.getXmlRecord());
			if (nl != null && nl.getLength() > 0) {
				String c = NodeListResult.getRawContent(nl.item(0));
				if (c != null) {
					return parseJsonResult(c, cfg, dbFilter);
				}else{
				throw  new Exception("XML字典["+getDictModel().getTitle()+"]解析SOAP数据源"+"xml/json"+"数据失败，无法从节点["+ cfg.getXmlRecord()+"]获得json数据");	
				}
			}else{
			throw  new Exception("XML字典["+getDictModel().getTitle()+"]解析SOAP数据源"+"xml/json"+"数据失败，无法从响应中获得["+ cfg.getXmlRecord()+"]节点");
			}
		} else {

			return parseXMLResult(xml, cfg);
		}
	}

	public DataResult querySourceField() throws AWSDataAccessException {
		return null;
	}

	@Override
	public String getDataAdapterJS() {
		// Builds a JavaScript fragment. When params[0] equals this class's simple name, it returns
		// a dataAdapter XML string, with the uuid and parameters properties taken from params[1]
		// and params[2] via the {0} and {1} placeholders.
		StringBuilder sb = new StringBuilder();
		sb.append("\t\tif(params[0]=='" + this.getClass().getSimpleName() + "'){\n");
		sb.append(" \t\tvar s = '<dataAdapter class = \"" + this.getClass().getName() + "\">';\n");
		sb.append("\t\t\ts+='<property name=\"uuid\">{0}</property>';\n");
		sb.append("\t\t\ts+='<property name=\"parameters\">{1}</property>';\n");
		sb.append("\t\t\ts+='</dataAdapter>';\n");
		sb.append("\t\t\treturn s.format(params[1],params[2]);\n");
		sb.append("\t \t }\n");
		return sb.toString();

	}

	@Override
	public String getOptionsHtml(Map<String, Object> params) {
		StringBuilder sb = new StringBuilder();
		sb.append("<optgroup label=\"CC SOAP WebService数据源\">");
		// Returns an empty string when there are no "ws" models, which drops the optgroup header
		// as well.
		Map<Integer, CCModel> ccModels = CCCache.getInstance().getListByType("ws");
		if (ccModels.size() == 0)
			return "";
		// Looks models up by Integer keys 0 to size-1. Each option value has the form
		// "WsServiceData:::<model id>".
		for (int i = 0; i < ccModels.size(); i++) {
			CCModel cp = ccModels.get(i);
			sb.append("<option value='" + this.getClass().getSimpleName() + ":::" + cp.getId() + "'>" + CCUtil.getName(cp) + "</option>");
		}

		return sb.toString();
	}

	@Override
	public DataResult queryData(AbstractDictionaryObject dictionaryObject, String dbFilter, int start, int rowCount, boolean isFuzzySearch)
			throws AWSDataAccessException {
		return null;
	}

	@Override
	public DataResult queryChoice(AbstractDictionaryObject dictionaryObject, String dbFilter, int start, int rowCount, boolean isFuzzySearch)
			throws AWSDataAccessException {
		return null;
	}

}
