/*
 * Picks one of two stateless Marshaller singletons by format name: one built on JAXB for XML and
 * one built on fastjson for JSON. A caller gets one from getMarshaller and uses it both to write
 * an object as text and to read text back as a given class.
 */
package com.evvalio.bpms.api.common;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.transform.stream.StreamSource;

import com.alibaba.fastjson.JSON;

/**
 * Turns API objects into text and back, as XML (JAXB) or JSON (fastjson)
 */
public class MarshallerUtil {

	public static final String FORMAT_XML = "xml";
	public static final String FORMAT_JSON = "json";

	/**
	 * Turns objects of one format into text and back
	 */
	public interface Marshaller {

		String marshaller(Object obj);

		Object unmarshaller(String text, Class<?> clazz);
	}

	private static final Marshaller XML = new Marshaller() {
		@Override
		public String marshaller(Object obj) {
			try {
				StringWriter w = new StringWriter();
				// A new JAXBContext is built for the object's class on every call, so any
				// JAXB-annotated class works without being registered first.
				javax.xml.bind.Marshaller m = JAXBContext.newInstance(obj.getClass()).createMarshaller();
				// This property sets the encoding named in the XML declaration; the text itself
				// goes into a StringWriter.
				m.setProperty(javax.xml.bind.Marshaller.JAXB_ENCODING, "UTF-8");
				m.marshal(obj, w);
				return w.toString();
			} catch (JAXBException e) {
				// JAXB's checked exception is wrapped in an unchecked IllegalArgumentException
				// that names the class.
				throw new IllegalArgumentException("Object of " + obj.getClass().getName() + " cannot be written as XML", e);
			}
		}

		@Override
		public Object unmarshaller(String text, Class<?> clazz) {
			try {
				// Unmarshalling with the target class returns a JAXBElement, so the root type need
				// not be marked @XmlRootElement; getValue gives the object.
				return JAXBContext.newInstance(clazz).createUnmarshaller().unmarshal(new StreamSource(new StringReader(text)), clazz).getValue();
			} catch (JAXBException e) {
				throw new IllegalArgumentException("XML cannot be read as " + clazz.getName(), e);
			}
		}
	};

	private static final Marshaller JSON_MARSHALLER = new Marshaller() {
		@Override
		public String marshaller(Object obj) {
			return JSON.toJSONString(obj);
		}

		@Override
		public Object unmarshaller(String text, Class<?> clazz) {
			// fastjson maps the JSON onto clazz; its errors are passed on without wrapping.
			return JSON.parseObject(text, clazz);
		}
	};

	/**
	 * The marshaller of the format "xml" or "json"
	 *
	 * @throws IllegalArgumentException for another format
	 */
	public static Marshaller getMarshaller(String format) {
		// Format names match without regard to case, so "XML" and "Json" work; null or any other
		// name throws.
		if (FORMAT_XML.equalsIgnoreCase(format)) {
			return XML;
		}
		if (FORMAT_JSON.equalsIgnoreCase(format)) {
			return JSON_MARSHALLER;
		}
		throw new IllegalArgumentException("Unknown format " + format);
	}
}
