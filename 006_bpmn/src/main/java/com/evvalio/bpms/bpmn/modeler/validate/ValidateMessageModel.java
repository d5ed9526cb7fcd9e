/*
 * Carries one validation finding as five strings that start empty, together with an ordering used
 * to sort lists of findings.
 */
package com.evvalio.bpms.bpmn.modeler.validate;

/**
 * One finding of the check of a process model: the element, its error code and the messages to show.
 */
public class ValidateMessageModel implements Comparable<ValidateMessageModel> {
	private String id = "";
	private String name = "";
	private String errorCode = "";
	private String errorMes = "";
	private String errorText = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMes() {
		return errorMes;
	}

	public void setErrorMes(String errorMes) {
		this.errorMes = errorMes;
	}

	public String getErrorText() {
		return errorText;
	}

	public void setErrorText(String errorText) {
		this.errorText = errorText;
	}

	/** findings sort by error code, then by element id, so the findings of one kind stand together */
	public int compareTo(ValidateMessageModel o) {
		// String.valueOf turns a null stored through a setter into the text "null", so nulls
		// compare as that word instead of throwing. For example, codes "E1" and "E2" sort E1
		// first, and two E1 findings are then ordered by id.
		int c = String.valueOf(errorCode).compareTo(String.valueOf(o.errorCode));
		return c != 0 ? c : String.valueOf(id).compareTo(String.valueOf(o.id));
	}
}
