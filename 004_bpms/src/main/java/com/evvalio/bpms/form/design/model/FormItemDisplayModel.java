/*
 * Holds the display settings for one field of a form item and is serialized with JAXB in the order
 * given by propOrder. FormItemModel keeps a list of these and looks them up by itemName.
 */
package com.evvalio.bpms.form.design.model;

import com.evvalio.bpms.commons.xmetadata.XDaoUtil;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;

/**
 * The "display" entry names the JavaBean property behind isDisplay/setDisplay, not the isDisplay
 * field itself.
 */
@XmlType(propOrder = { "id", "itemName", "display", "useValue"})
public class FormItemDisplayModel implements Serializable{
	
	private static final long serialVersionUID = 6940560460273790046L;
	
	private String id="";
	private String itemName="";
	private boolean isDisplay=false;
	
	private boolean useValue=false;
	
	
	
	
	public boolean isUseValue() {
		return useValue;
	}
	public void setUseValue(boolean useValue) {
		this.useValue = useValue;
	}
	public boolean isDisplay() {
		return isDisplay;
	}
	public void setDisplay(boolean isDisplay) {
		this.isDisplay = isDisplay;
	}
	public void setModel(FormItemDisplayModel model){
		XDaoUtil.copyProperties(this, model);
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getItemName() {
		return itemName;
	}
	public void setItemName(String itemName) {
		this.itemName = itemName;
	}
	
	
}
