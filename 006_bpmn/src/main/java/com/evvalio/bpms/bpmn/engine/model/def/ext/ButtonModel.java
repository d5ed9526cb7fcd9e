/*
 * Describes one extra form button as plain strings and flags: an id and label, what it runs, its
 * target and window features, whether the form is saved, its order and return type, and scripts to
 * run before and after. The public constants name the values those strings use, such as the form
 * and ajax styles, the features keys and the return types. No setter checks a value against them,
 * so any string is stored as given.
 */
package com.evvalio.bpms.bpmn.engine.model.def.ext;

/**
 * An extra button of a user task form: what it runs (a form window or an ajax call), its window features and what comes back.
 */
public class ButtonModel implements java.io.Serializable {
	private String id = "";
	private String label = "";
	/**
	 * Stored verbatim; nothing in this class loads or checks the named class.
	 */
	private String clazz = "";
	private String target = "";
	/**
	 * The WINDOW_REF constants name the keys this text may hold; the text itself is not parsed
	 * here.
	 */
	private String features = "";
	/**
	 * Defaults to false, like every flag here; orderIndex defaults to 0 and nothing in this class
	 * sorts by it.
	 */
	private boolean saveForm;
	private int orderIndex;
	/**
	 * Any string is accepted; RETURN_AJAX, RETURN_HTML and RETURN_REFRESHFORM are the named
	 * choices, and an empty value matches none of them.
	 */
	private String returnType = "";
	/**
	 * Both scripts are kept as raw text; nothing in this class runs or checks them.
	 */
	private String beforeScript = "";
	private String afterScript = "";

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

	public String getClazz() {
		return clazz;
	}

	public void setClazz(String clazz) {
		this.clazz = clazz;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getFeatures() {
		return features;
	}

	public void setFeatures(String features) {
		this.features = features;
	}

	public boolean isSaveForm() {
		return saveForm;
	}

	public void setSaveForm(boolean saveForm) {
		this.saveForm = saveForm;
	}

	public int getOrderIndex() {
		return orderIndex;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}

	public String getReturnType() {
		return returnType;
	}

	public void setReturnType(String returnType) {
		this.returnType = returnType;
	}

	public String getBeforeScript() {
		return beforeScript;
	}

	public void setBeforeScript(String beforeScript) {
		this.beforeScript = beforeScript;
	}

	public String getAfterScript() {
		return afterScript;
	}

	public void setAfterScript(String afterScript) {
		this.afterScript = afterScript;
	}

	/** the button opens a form window */
	public static final String STYLE_FORM = "form";
	/** the button calls its class by ajax */
	public static final String STYLE_AJAX = "ajax";
	/** features key: window height */
	public static final String WINDOW_REF_H = "height";
	/** features key: window width */
	public static final String WINDOW_REF_W = "width";
	/** features key: window title */
	public static final String WINDOW_REF_T = "title";
	/** features key: the browser target of the window (_blank, _self, _parent) */
	public static final String WINDOW_REF_TARGET = "target";
	/** the ajax call answers data for the after-script */
	public static final String RETURN_AJAX = "ajax";
	/** the ajax call answers html to show */
	public static final String RETURN_HTML = "html";
	/** after the ajax call the form is reloaded */
	public static final String RETURN_REFRESHFORM = "refreshForm";
}
