/*
 * Holds one toolbar button as strings plus a FunctionModel click handler; type starts as "button"
 * and the rest as empty text. Only style and attr are null-guarded in their setters, so only those
 * two are sure to read back non-null.
 */
package com.evvalio.bpms.form.engine.buildform.pc.model.pqgrid;

/**
 * One button of the grid toolbar. group sorts the button into the refresh, db, iae or search
 * group; render holds its click function. A style containing display:none hides the button.
 */
public class GridToolbarButtonModel extends AbstractModel {

	private String type = "button";
	private String id = "";
	private String label = "";
	private String group = "";
	private String cls = "";
	private String style = "";
	private String attr = "";
	/**
	 * The handler starts as its own empty FunctionModel, so a button never given one still has
	 * function text "" rather than null.
	 */
	private FunctionModel render = new FunctionModel();

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getCls() {
		return cls;
	}

	public void setCls(String cls) {
		this.cls = cls;
	}

	public String getStyle() {
		return style;
	}

	/**
	 * Turning null into "" lets string checks on the style, such as a search for display:none, run
	 * without a null test.
	 */
	public void setStyle(String style) {
		this.style = style == null ? "" : style;
	}

	public String getAttr() {
		return attr;
	}

	public void setAttr(String attr) {
		this.attr = attr == null ? "" : attr;
	}

	public FunctionModel getRender() {
		return render;
	}

	public void setRender(FunctionModel render) {
		this.render = render;
	}
}
