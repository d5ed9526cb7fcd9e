/*
 * Loads the JMS provider catalogue once, in the static initializer, from the cc-jms-config.xml
 * resource beside this class, turning every provider element into a PlugInModel keyed by its id.
 * findPlugIn and plugInList both read this same shared map.
 */
package com.evvalio.bpms.cc.design.jms;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ProviderFactory {
	/**
	 * The map keeps insertion order, so plugInList follows document order. A repeated id replaces
	 * the earlier model but keeps its first position.
	 */
	public static Map _list = new LinkedHashMap();
	static {
		loadPlugIn();
	}

	public static void loadPlugIn() {
		try {
			parse();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	private static void parse() {
		try { 
			SAXReader reader = new SAXReader();
			Document doc = new SAXReader().read(ProviderFactory.class.getResourceAsStream("cc-jms-config.xml"));
			List list = doc.selectNodes("//provider");
			for (int i = 0; i < list.size(); i++) {
				Element el = (Element) list.get(i);
				provider2Model(el);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null for an id that no provider element declared.
	 */
	public static PlugInModel findPlugIn(String id) {
		return (PlugInModel) _list.get(id);
	}

	public static Collection<PlugInModel> plugInList() {
		return _list.values();
	}

	private static void provider2Model(Element el) {
		PlugInModel pi = new PlugInModel();
		pi.setId(elText(el, PlugInModel.ELEMENT_ID));
		pi.setName(elText(el, PlugInModel.ELEMENT_NAME));
		pi.setIcon(elText(el,PlugInModel.ELEMENT_ICON));
		pi.setPluginFactory(elText(el,PlugInModel.ELEMENT_PLUGIN_FACTORY));
		pi.setDesc(elText(el, PlugInModel.ELEMENT_DESC));
		pi.setJndiFactory(Boolean.parseBoolean(elText(el, PlugInModel.ELEMENT_CONNFACTORY_JNDI)));
		pi.setReflectFactory(Boolean.parseBoolean(elText(el, PlugInModel.ELEMENT_CONNFACTORY_REFLECT)));
		_list.put(elText(el, PlugInModel.ELEMENT_ID), pi);
	}

	private static String elText(Element el, String key) {
		return el.elementText(key);
	}
}
