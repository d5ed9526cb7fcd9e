/*
 * Describes one sort entry of an order group as a JAXB bean whose six properties all travel as XML
 * attributes of its element. The defaults set by the implicit constructor remain for any attribute
 * the XML omits, so sort and field stay empty strings.
 */
package com.evvalio.bpms.dw.design.model.awsdw.dataView.datagrid.OrderGroup;

import com.evvalio.bpms.util.UUIDGener;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = { "id", "sort", "field" ,"orderIndex","backHide","handleType" })

public class OrderModel implements Serializable {
	private String id = UUIDGener.getObjectId();
	private String sort = "";
    private String field = "";
	// This field is boxed, so setOrderIndex can store null and getOrderIndex then returns it; the
	// property and attribute are named orderIndex here, unlike ColumnModel's orderindex.
	private Integer orderIndex=0;

	private boolean backHide=false;
    private int handleType=0;



	public String getId() {
		return id;
	}
	 @XmlAttribute
	public void setId(String id) {
		this.id = id;
	}
	
		
	 public String getSort() {
			return sort;
		}
		 @XmlAttribute
		public void setSort(String sort) {
			this.sort = sort;
		}
	
	public String getField() {
		return field;
	}
	 @XmlAttribute
	public void setField(String field) {
		this.field = field;
	}
	
	public Integer getOrderIndex() {
		return orderIndex;
	}
	 @XmlAttribute
	public void setOrderIndex(Integer orderIndex) {
		this.orderIndex = orderIndex;
	}
	public int getHandleType() {
		return handleType;
	}
	@XmlAttribute
	public void setHandleType(int handleType) {
		this.handleType = handleType;
	}
	public boolean isBackHide() {
		return backHide;
	}
	@XmlAttribute
	public void setBackHide(boolean backHide) {
		this.backHide = backHide;
	}
	
	

	
	
	
}
