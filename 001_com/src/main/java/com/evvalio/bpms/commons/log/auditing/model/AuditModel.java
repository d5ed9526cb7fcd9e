/*
 * Holds one rule, read by JAXB from its catalog, op and enabled attributes. The defaults "*", "*"
 * and true mean an element with no attributes enables everything.
 */
package com.evvalio.bpms.commons.log.auditing.model;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * A rule of conf/aws-audit.xml that switches the recording of a catalog (and an operation, "*"
 * for all) on or off
 */
public class AuditModel {
	private String catalog = "*";
	private String op = "*";
	private boolean enabled = true;

	@XmlAttribute
	public String getCatalog() {
		return catalog;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	@XmlAttribute
	public String getOp() {
		return op;
	}

	public void setOp(String op) {
		this.op = op;
	}

	@XmlAttribute
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * true if the rule is about the catalog and operation
	 */
	public boolean matches(String catalog, String op) {
		// Names are compared ignoring case; a null catalog or operation matches only "*".
		return ("*".equals(this.catalog) || this.catalog.equalsIgnoreCase(catalog)) && ("*".equals(this.op) || this.op.equalsIgnoreCase(op));
	}
}
