/*
 * Plain holder of a workspace row, filled by CoeWorkSpace from the columns ID, WSNAME and ISUSE.
 */
package com.evvalio.coe.pal.ws.model;

/**
 * A workspace of the process architecture repository.
 */
public class CoeWorkSpaceModel {

	public static final String DATABASE_ENTITY = "APP_ACT_COE_PAL_WORKSPACE";

	private String id;
	private String name;
	/**
	 * The raw column value; it is also 0 for a NULL column or for a workspace that was not found.
	 */
	private int isUse;

	public CoeWorkSpaceModel() {
	}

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

	/**
	 * 1 when the workspace is in use.
	 */
	public int getIsUse() {
		return isUse;
	}

	public void setIsUse(int isUse) {
		this.isUse = isUse;
	}
}
