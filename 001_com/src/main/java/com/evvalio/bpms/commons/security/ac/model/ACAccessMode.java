/*
 * Pairs an access mode's display name with its number; instances are immutable and printed as
 * name(number), for example a name with mode 1 prints as name(1).
 */
package com.evvalio.bpms.commons.security.ac.model;

/**
 * An access mode of an access control resource type: its number, stored in the ACCESSMODE column
 * of the access control list, and its name (an i18n key of the platform)
 */
public class ACAccessMode {
	private final String name;
	private final int type;

	/**
	 * type is the value a grant stores in its access mode column.
	 */
	public ACAccessMode(String name, int type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public String toString() {
		return name + "(" + type + ")";
	}
}
