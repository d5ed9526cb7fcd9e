/*
 * Holds one toolbar's display settings and its list of ButtonModel entries as a JAXB-bound bean.
 * The id, isshow, extendcode and event values travel as XML attributes, while each list entry
 * becomes its own button child element. Any attribute missing from the XML keeps the default set
 * here when JAXB runs the implicit no-argument constructor.
 */
package com.evvalio.bpms.dw.design.model.awsdw.dataView;

import com.evvalio.bpms.dw.design.model.awsdw.dataView.toolbar.ButtonModel;
import com.evvalio.bpms.util.UUIDGener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = { "id", "isshow", "extendcode","event","button" })
public class ToolbarModel  implements Serializable {
	// A new instance gets a generated id, which unmarshalled XML replaces only when an id
	// attribute is present.
	private String id = UUIDGener.getObjectId();
	private boolean isshow = true;
	private String extendcode = "";
	private String event = "";
	private List<ButtonModel> button = new ArrayList<ButtonModel>();
	
	public String getId() {
		return id;
	}
	@XmlAttribute
	public void setId(String id) {
		this.id = id;
	}
	
	public boolean getIsshow() {
		return isshow;
	}
	@XmlAttribute
	public void setIsshow(boolean isshow) {
		this.isshow = isshow;
	}
	
	
	public String getExtendcode() {
		return extendcode;
	}
	@XmlAttribute
	public void setExtendcode(String extendcode) {
		this.extendcode = extendcode;
	}
	
	public String getEvent() {
		return event;
	}
	@XmlAttribute
	public void setEvent(String event) {
		this.event = event;
	}
	
	// Returns the stored list itself, so adding to it changes this model directly.
	public List<ButtonModel> getButton() {
		return button;
	}
	@XmlElement
	public void setButton(List<ButtonModel> button) {
		this.button = button;
	}
}
