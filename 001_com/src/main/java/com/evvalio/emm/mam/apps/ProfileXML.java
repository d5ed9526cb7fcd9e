/*
 * Loads a mobile profile XML file into a map from element name to trimmed text, and writes changed
 * values back by rewriting the whole file. Both paths parse with dom4j's SAXReader, and parse or
 * write errors become AppContainerException.
 */
package com.evvalio.emm.mam.apps;

import com.evvalio.exception.AppContainerException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Reads and writes the mobile profile of an app (mobile/mobile-profile.xml): one element per
 * value below the root.
 */
public final class ProfileXML {

	private static final ProfileXML INSTANCE = new ProfileXML();

	private ProfileXML() {
	}

	public static ProfileXML getInstance() {
		return INSTANCE;
	}

	private Document read(File file) {
		try {
			return new SAXReader().read(file);
		} catch (DocumentException e) {
			throw new AppContainerException("The mobile profile " + file + " is not valid: " + e.getMessage());
		}
	}

	/**
	 * The values of the profile by element name.
	 */
	public Map<String, String> getValues(File file) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		// Only the direct children of the root are read; when a name repeats, the last element's
		// text wins.
		for (Element e : read(file).getRootElement().elements()) {
			values.put(e.getName(), e.getTextTrim());
		}
		return values;
	}

	/**
	 * Sets values of the profile, creating missing elements.
	 */
	public synchronized void saveKeyValue(File file, Map<String, String> values) {
		// The method is synchronized on the shared instance, so two saves in this process cannot
		// interleave their read-modify-write of a file.
		Document doc = read(file);
		Element root = doc.getRootElement();
		for (Map.Entry<String, String> e : values.entrySet()) {
			// element() finds the first child with that name, so when names repeat only the first
			// is updated.
			Element el = root.element(e.getKey());
			if (el == null) {
				el = root.addElement(e.getKey());
			}
			// A null value writes an empty element rather than dropping it.
			el.setText(e.getValue() == null ? "" : e.getValue());
		}
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding("UTF-8");
		// The stream truncates the file before writing, and try-with-resources closes it even when
		// writing fails.
		try (OutputStream out = new FileOutputStream(file)) {
			XMLWriter w = new XMLWriter(out, format);
			w.write(doc);
			w.flush();
		} catch (IOException e) {
			throw new AppContainerException("Cannot write " + file + ": " + e.getMessage());
		}
	}
}
