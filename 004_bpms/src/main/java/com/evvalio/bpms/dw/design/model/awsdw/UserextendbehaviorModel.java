/*
 * A JAXB-mapped bean whose id and name are XML attributes, while the two templates are child
 * elements in the propOrder order, so multi-line script text is kept as element content. A missing
 * id in the XML leaves the generated one.
 */
package com.evvalio.bpms.dw.design.model.awsdw;

import com.evvalio.bpms.util.UUIDGener;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A user-defined behavior of a data window: a name, the call template and the script template,
 * both stored escaped. Each new instance gets its own id, kept unless the XML carries one.
 */
@XmlType(propOrder = { "id", "name", "templatecall", "templatescript" })
public class UserextendbehaviorModel implements Serializable {

	// Generated by UUIDGener.getObjectId() on every construction, also for instances JAXB creates
	// while reading.
	private String id = UUIDGener.getObjectId();
	private String name = "";
	private String templatecall = "";
	private String templatescript = "";

	public String getId() {
		return id;
	}

	@XmlAttribute
	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	@XmlAttribute
	public void setName(String name) {
		this.name = name;
	}

	public String getTemplatecall() {
		return templatecall;
	}

	@XmlElement
	public void setTemplatecall(String templatecall) {
		this.templatecall = templatecall;
	}

	public String getTemplatescript() {
		return templatescript;
	}

	@XmlElement
	public void setTemplatescript(String templatescript) {
		this.templatescript = templatescript;
	}

}
