/*
 * Adds a free-text description field to the role import row model it extends.
 */
package com.evvalio.bpms.org.expimp.imp.model;

public class PermImportModel extends RoleImportModel{
	private String descrtption;

	public String getDescrtption() {
		return descrtption;
	}

	public void setDescrtption(String descrtption) {
		this.descrtption = descrtption;
	}
}
