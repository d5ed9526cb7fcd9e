/*
 * Reads ti.xml through the class loader once, at class initialization, and reports whether the
 * root's "active" element holds "true", ignoring case and surrounding whitespace. Any failure,
 * such as a missing file or element, leaves the flag false.
 */
package com.evvalio.bpms.cc;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;

public class TongESB {

	private static boolean active = false;
	
	static {
		try {
			SAXReader reader = new SAXReader();
			Document doc = reader.read(CCLoader.class.getClassLoader().getResource("ti.xml"));
			active = doc.getRootElement().elementTextTrim("active").equalsIgnoreCase("true");						
		} catch (Exception e) {
		}
	}
	
	public static boolean isActive(){
		return active;
	}
}
