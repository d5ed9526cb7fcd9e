/*
 * Turns a DOM node list into a row cursor: next() moves to the next element node, and the
 * getFiledValue methods read a column of the current element from a child element, else from an
 * attribute. The position is shared state, so reads are valid only after next() returned true.
 * getRawContent stands apart and returns a node's text, or its children written out as XML.
 */
package com.evvalio.bpms.commons.dictionary.core.datasource.xbus;

import com.evvalio.bpms.commons.dictionary.core.base.DataResult;
import com.evvalio.bpms.commons.dictionary.model.DictFieldModel;
import com.evvalio.exception.AWSDataAccessException;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML数据源的查询结果：每个元素节点是一行，字段值取同名子元素的文本，没有子元素时取同名属性。
 */
public class NodeListResult extends DataResult {
	private NodeList nl;
	/**
	 * Starts before the first node so the first next() lands on index 0.
	 */
	private int i = -1;

	public NodeListResult(NodeList nl) {
		this.nl = nl;
	}

	@Override
	public boolean next() {
		i++;
		boolean exist = nl != null && i < nl.getLength();
		// Items that are not elements, such as whitespace text or comments, are skipped by
		// advancing again.
		if (exist && nl.item(i).getNodeType() != Node.ELEMENT_NODE) {
			return next();
		}
		return exist;
	}

	@Override
	public Object getFiledValue(DictFieldModel fm) throws AWSDataAccessException {
		return getFiledValue(fm.getName());
	}

	@Override
	public Object getFiledValue(String field) throws AWSDataAccessException {
		Node record = nl.item(i);
		NodeList children = record.getChildNodes();
		for (int k = 0; k < children.getLength(); k++) {
			Node c = children.item(k);
			// Names match case-insensitively, the first matching child wins, and its text is
			// trimmed.
			if (c.getNodeType() == Node.ELEMENT_NODE && field.equalsIgnoreCase(c.getNodeName())) {
				return c.getTextContent().trim();
			}
		}
		// Unlike the child lookup, the attribute lookup uses the exact name; with neither match
		// the value is an empty string.
		if (record instanceof Element && ((Element) record).hasAttribute(field)) {
			return ((Element) record).getAttribute(field);
		}
		return "";
	}

	@Override
	public void close() {
	}

	/**
	 * 取节点的原始内容：只有文本（或CDATA）时返回文本，含有子元素时返回子节点序列化后的XML
	 */
	public static String getRawContent(Node node) {
		if (node == null) {
			return null;
		}
		NodeList children = node.getChildNodes();
		boolean hasElement = false;
		for (int k = 0; k < children.getLength(); k++) {
			if (children.item(k).getNodeType() == Node.ELEMENT_NODE) {
				hasElement = true;
				break;
			}
		}
		if (!hasElement) {
			return node.getTextContent();
		}
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			// Each child is transformed on its own into the same writer, so without this every
			// child would be preceded by an XML declaration.
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter sw = new StringWriter();
			for (int k = 0; k < children.getLength(); k++) {
				t.transform(new DOMSource(children.item(k)), new StreamResult(sw));
			}
			return sw.toString();
		} catch (Exception e) {
			throw new AWSDataAccessException(e);
		}
	}
}
