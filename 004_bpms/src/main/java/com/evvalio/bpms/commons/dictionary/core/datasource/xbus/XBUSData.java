/*
 * XML dictionary source that runs an XBUS .xmt file through XBusAPI and hands the resulting string
 * to XMLData's XPath queries via xmlSource. The configured parameter elements and the caller's
 * UserContext are packed into a Properties map for that call. getOptionsHtml searches XBUS_DIR
 * recursively for .xmt files and lists each one with its variables. getDataAdapterJS emits the
 * matching editor snippet holding the xmtFile and parameters properties.
 */
package com.evvalio.bpms.commons.dictionary.core.datasource.xbus;

import com.evvalio.bpms.commons.dictionary.core.AbstractDictionaryObject;
import com.evvalio.bpms.commons.dictionary.core.base.DataAdapterConfigInterface;
import com.evvalio.bpms.commons.dictionary.core.base.DataResult;
import com.evvalio.bpms.commons.dictionary.model.DictModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.sdk.local.api.cc.XBusAPI;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.dom4j.Element;
import org.xml.sax.InputSource;

public class XBUSData extends XMLData implements DataAdapterConfigInterface {
	private Element xmtFile;
	private Element parameters;  

	public Element getXmtFile() {
		return xmtFile;
	}

	public void setXmtFile(Element xmtFile) {
		this.xmtFile = xmtFile;
	}

	public Element getParameters() {
		return parameters;
	}

	public void setParameters(Element parameters) {
		this.parameters = parameters;
	}

	@Override
	protected InputSource xmlSource(AbstractDictionaryObject dictionaryObject) throws Exception {
		// Keys are the parameter elements' "key" attributes, plus the UserContext class object
		// itself as the key for the context. Properties, being a Hashtable, accepts such
		// non-string keys.
		Properties p = new Properties();
		if (this.parameters != null) {
			for (Iterator it = this.parameters.elementIterator(); it.hasNext();) {
				Element el = (Element) it.next();
				p.put(el.attributeValue("key"), el.getTextTrim());
			}
		}
		DictModel dictionaryModel =null;
		// A null dictionary object, as passed by XMLData.querySourceField, leaves the context out.
		if (dictionaryObject != null) {
			p.put(UserContext.class, dictionaryObject.getContext()); 
		}
		int start = 0;
		int end = -1;//全部
		if (dictionaryModel != null) {
			if (dictionaryModel.getPage() != 0) {
				int lineNumber = 20;
				try {
					lineNumber = dictionaryModel.getPage();
				} catch (Exception e) {
					e.printStackTrace();
				}
				int pageNow = 1;
				if (pageNow < 1) {
					pageNow = 1;
				}
				// With a page size of 20 on page 1, start is (1-1)*20 = 0 and end is 1*20 = 20.
				start = (pageNow - 1) * lineNumber; // 具体到某条数据
				end = pageNow * lineNumber;
			}
		}
		// The xmtFile element's trimmed text names the .xmt file. The returned string is wrapped
		// as the XML input for XPath evaluation.
		String s = XBusAPI.getInstance().execute(this.xmtFile.getTextTrim(), p, start, end);
		return new InputSource(new StringReader(s));
	}

	@Override
	public String getDataAdapterJS() {
		StringBuilder sb = new StringBuilder();
		sb.append("\t\tif(params[0]=='" + this.getClass().getSimpleName() + "'){\n");
		sb.append(" \t\tvar s = '<dataAdapter class = \"" + this.getClass().getName() + "\">';\n");
		sb.append("\t\t\ts+='<property name=\"xmtFile\">{0}</property>';\n");
		sb.append("\t\t\ts+='<property name=\"parameters\">{1}</property>';\n");
		sb.append("\t\t\ts+='</dataAdapter>';\n");
		sb.append("\t\t\treturn s.format(params[1],params[2]);\n");
		sb.append("\t \t }\n");
		return sb.toString();
	}

	public String getOptionsHtml(Map<String, Object> params) {
		String appId =(String)params.get("appId");
		String type =(String)params.get("type");
		String uid =(String)params.get("uid");
		// Dictionaries of type "createCD" get no XBUS options at all.
		if("createCD".equalsIgnoreCase(type)){	
			return "";
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<optgroup label=\"XBUS XML数据源\">");
		List xmtFiles = new ArrayList();
		collectXmtFile(XBusAPI.XBUS_DIR, xmtFiles);
		// Returns an empty string when no .xmt files are found, dropping the optgroup header too.
		if (xmtFiles.size() == 0)
			return "";
		for (int i = 0; i < xmtFiles.size(); i++) {
			String path = (String) xmtFiles.get(i);
			Map map = XBusAPI.getInstance().getAllVariables(path);
			String entries = "";
			// Each variable becomes an <entry key="..."> element. All entries are joined and
			// placed after a second ":::" in the option value, giving
			// "XBUSData:::<path>:::<entries>".
			for (Iterator it = map.keySet().iterator(); it.hasNext();) {
				Object key = it.next();
				entries += "<entry key=\"" + key + "\">" + map.get(key) + "</entry>";
			}
			sb.append("<option value='" + XBUSData.class.getSimpleName() + ":::" + path + ":::" + entries + "'>" + path + "</option>");
		}

		return sb.toString();
	}

	public String getName() {

		return "<option value='" + XBUSData.class.getSimpleName() + ":::" + xmtFile.getTextTrim() + "'>" + xmtFile.getTextTrim() + "</option>";
	}

	/**
	 * Adds every .xmt file under f to l, searching subdirectories recursively. A null or missing f
	 * adds nothing.
	 */
	private static void collectXmtFile(File f, List l) {
		if (f == null || !f.exists())
			return;
		if (f.isDirectory()) {
			File[] fs = f.listFiles();
			if (fs != null) {
				for (int i = 0; i < fs.length; i++) {
					if (fs[i].isFile() && fs[i].getName().endsWith(".xmt")) {
						// Stores the path relative to XBUS_DIR by cutting off its path plus one
						// separator. For example, XBUS_DIR "/d/xbus" and the file
						// "/d/xbus/a/b.xmt" give "a/b.xmt".
						l.add(fs[i].getPath().substring((XBusAPI.XBUS_DIR.getPath()).length() + 1));
					}
					if (fs[i].isDirectory())
						collectXmtFile(fs[i], l);
				}
			}
		}
	}

	@Override
	public void setDictModel(DictModel dictionaryModel) {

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
