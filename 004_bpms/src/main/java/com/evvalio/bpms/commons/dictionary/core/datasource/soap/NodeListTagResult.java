/*
 * Walks the element nodes of a DOM node list as dictionary records, giving each element's tag name
 * as the value of every field.
 */
package com.evvalio.bpms.commons.dictionary.core.datasource.soap;

import com.evvalio.bpms.commons.dictionary.core.base.DataResult;
import com.evvalio.bpms.commons.dictionary.model.DictFieldModel;
import com.evvalio.exception.AWSDataAccessException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NodeListTagResult extends DataResult {
	private NodeList nl;
	/**
	 * Starts before the first node, so next must be called before reading.
	 */
	private int i = -1;

	public NodeListTagResult(NodeList nl) {
		this.nl = nl;
	}

	
	@Override
	public Object getFiledValue(DictFieldModel fm) throws AWSDataAccessException {
		return getFiledValue(fm.getName());
	}

	@Override
	public Object getFiledValue(String field) throws AWSDataAccessException {
		return nl.item(i).getNodeName();
	}

	@Override
	public boolean next() {
		i++;
		// A null or empty list ends at once; non-element nodes are skipped by recursing, so for
		// text, a, text the first next lands on a and the second returns false.
		boolean exist = nl != null && nl.getLength() > 0 && i < nl.getLength();
		if(exist && nl.item(i).getNodeType()!=Node.ELEMENT_NODE){
			return next();
		}
		return exist;
	}

	@Override
    public void close() {
    }
}
