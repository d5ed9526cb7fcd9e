/*
 * Groups OrderModel sort entries under a named order group that can be shown or hidden, for JAXB
 * binding. The scalar settings are XML attributes, and each OrderModel in the list becomes an
 * orderModelList child element carrying its own attributes. Values omitted from the XML keep the
 * defaults set here: show true, empty name and orderText, index 0 and an empty list.
 */
package com.evvalio.bpms.dw.design.model.awsdw.dataView.datagrid;

import com.evvalio.bpms.dw.design.model.awsdw.dataView.datagrid.OrderGroup.OrderModel;
import com.evvalio.bpms.util.UUIDGener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = { "id", "name" ,"show" ,"orderText","orderIndex","orderModelList"} )
public class OrderGroupModel implements Serializable {
	private String id = UUIDGener.getObjectId();
	 private boolean show=true;
	private String name = "";
	private Integer orderIndex=0;
	private List<OrderModel> orderModelList = new ArrayList<OrderModel>();
	private String orderText="";
	public String getId() {
		return id;
	}
	 @XmlAttribute
	public void setId(String id) {
		this.id = id;
	}
	
	 public boolean isShow() {
			return show;
		}
		 @XmlAttribute
		public void setShow(boolean show) {
			this.show = show;
		}
		public String getName() {
			return name;
		}
		 @XmlAttribute
		public void setName(String name) {
			this.name = name;
		}
		
		public String getOrderText() {
			return orderText;
		}
		 @XmlAttribute
		public void setOrderText(String orderText) {
			this.orderText = orderText;
		}
		public Integer getOrderIndex() {
			return orderIndex;
		}
		 @XmlAttribute
		public void setOrderIndex(Integer orderIndex) {
			this.orderIndex = orderIndex;
		}
	
	
	
	// Returns the stored list itself rather than a copy, so callers that add entries modify this
	// group directly.
	public List<OrderModel> getOrderModelList() {
		return orderModelList;
	}
	@XmlElement()
	public void setOrderModelList(List<OrderModel> orderModelList) {
		this.orderModelList = orderModelList;
	}
	
}
