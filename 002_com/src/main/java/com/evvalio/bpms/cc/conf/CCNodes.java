/*
 * The JAXB root of the connection-type file. With field access the list of node elements is bound
 * directly to the field. It starts empty, so a file without node elements yields an empty list.
 */
package com.evvalio.bpms.cc.conf;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The connection types of the connection center, read from aws-cc.xml:
 * &lt;nodes&gt;&lt;node id="jdbc" name="…" group="tech" icon="…" desc="…"/&gt;…&lt;/nodes&gt;
 */
@XmlRootElement(name = "nodes")
@XmlAccessorType(XmlAccessType.FIELD)
public class CCNodes {

	/**
	 * The list is returned as is, so changes made by callers change the loaded configuration.
	 */
	@XmlElement(name = "node")
	private List<Node> node = new ArrayList<Node>();

	public List<Node> getNode() {
		return node;
	}
}
