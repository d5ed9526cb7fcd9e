/*
 * Updates the values of named property elements in a portal XML file and writes the file back,
 * pretty-printed. It then runs a PortalXMLScanner scan. Only property elements that already exist
 * under the first properties element of a portal root are changed; keys that match none of them
 * are ignored.
 */
package com.evvalio.bpms.server.conf.portal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public final class PortalXML {

	/**
	 * Created eagerly; the instance holds no state, so sharing it is free.
	 */
	private static PortalXML config = new PortalXML();

	private PortalXML() {
	}

	public static final PortalXML getInstance() {
		return config;
	}

	/**
	 * 保存属性并重新加载配置
	 */
	public final void saveProperty(File appConfigFile, Map<String, String> values) throws Exception {
		try {
			Document doc = getDocument(appConfigFile);
			// Keys must match the name attribute exactly and case-sensitively, unlike the
			// upper-cased lookup in AWSPortalConf.getProperty.
			for (String key : values.keySet()) {
				Element node = getElement(doc, key);
				if (node != null) {
					node.setText(values.get(key));
				}
			}
			// The file is written before the scan runs, so the scan sees the new content.
			saveXML(doc, appConfigFile);
			new PortalXMLScanner().scan();
		} catch (Exception e) {
			throw e;
		}
	}

	private final Document getDocument(File configFile) throws Exception {
		SAXReader saxreader = new SAXReader();
		saxreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc = DocumentFactory.getInstance().createDocument();
		doc = saxreader.read(configFile);
		return doc;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private final Element getElement(Document doc, String name) throws Exception {
		// Selecting "portal" from the document matches only a root element of that name. Only the
		// first properties element under it is searched.
		List portalList = doc.selectNodes("portal");
		if (portalList.size() > 0) {
			Element portalNode = (Element) portalList.get(0);
			List propertiesList = portalNode.selectNodes("properties");
			if (propertiesList.size() > 0) {
				Element propertiesNode = (Element) propertiesList.get(0);
				List propertyList = propertiesNode.selectNodes("property");
				if (propertyList.size() > 0) {
					for (int i = 0; i < propertyList.size(); i++) {
						Element propertyNode = (Element) propertyList.get(i);
						Attribute attrName = propertyNode.attribute("name");
						// A property element without a name attribute gives a null attrName here.
						if (attrName.getText().equals(name)) {
							return propertyNode;
						}
					}
					return null;
				}
			}
		}
		return null;
	}

	public void saveXML(Document doc, File configFile) throws IOException {
		// Overwrites the file in place, pretty-printed with four-space indentation.
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setIndentSize(4);
		XMLWriter writer = new XMLWriter(new FileOutputStream(configFile), format);
		writer.write(doc);
		writer.close();
	}
}
