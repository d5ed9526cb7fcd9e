package com.evvalio.bpms.bpmn.engine.core.helper;

import javax.xml.namespace.QName;

/**
 * 数据映射工具
 */
public class MappingUtil {

	/**
	 * Whether two qualified names are the same type: same local part and same namespace (a
	 * missing namespace counts as the empty one).
	 */
	public static boolean eq(QName a, QName b) {
		if (a == null || b == null) {
			return a == b;
		}
		String na = a.getNamespaceURI() == null ? "" : a.getNamespaceURI();
		String nb = b.getNamespaceURI() == null ? "" : b.getNamespaceURI();
		return na.equals(nb) && a.getLocalPart().equals(b.getLocalPart());
	}
}
