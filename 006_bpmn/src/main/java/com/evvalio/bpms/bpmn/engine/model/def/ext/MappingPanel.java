/*
 * Holds one panel of a data mapping: its id, type and value, plus its _x and _y position. All
 * fields are strings that start empty, and SimpleMapper gathers these panels in a list beside the
 * mapping lines.
 */
package com.evvalio.bpms.bpmn.engine.model.def.ext;

/**
 * One panel of a data mapping (a data source or target drawn at _x, _y).
 */
public class MappingPanel implements java.io.Serializable {
	private String id = "";
	private String type = "";
	private String value = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * The position is kept as text, not as numbers, so any arithmetic on it needs parsing first.
	 */
	private String _x = "";
	private String _y = "";

	public String get_x() {
		return _x;
	}

	public void set_x(String _x) {
		this._x = _x;
	}

	public String get_y() {
		return _y;
	}

	public void set_y(String _y) {
		this._y = _y;
	}
}
