/*
 * Base for flow nodes, holding a parent reference, the ids of incoming and outgoing nodes as
 * string lists, and an integer no that starts at zero.
 */
package com.evvalio.bpms.bpmn.modeler.model.node;

import com.evvalio.bpms.bpmn.modeler.model.BaseElement;

import java.util.ArrayList;
import java.util.List;

public abstract class Node extends BaseElement {
	
	//父节点
	private String parent="";
	
	//上游节点
	private List<String> inComming=new ArrayList<String>(); 
	
	//下游节点
	private List<String> outGoing=new ArrayList<String>();
	
	private int no=0;

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	/**
	 * Returns the live list, so adding an id here changes this node's links directly.
	 */
	public List<String> getInComming() {
		return inComming;
	}

	public void setInComming(List<String> inComing) {
		this.inComming = inComing;
	}

	public List<String> getOutGoing() {
		return outGoing;
	}

	public void setOutGoing(List<String> outGoing) {
		this.outGoing = outGoing;
	}

	public int getNo() {
		return no;
	}

	public void setNo(int no) {
		this.no = no;
	}
	

}
