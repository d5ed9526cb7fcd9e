/*
 * Holds one row of the PAL repository table as filled by PALRepository's mapper; it has no logic
 * of its own.
 */
package com.evvalio.coe.pal.repository.model;

/**
 * A model of the process architecture repository (PAL) of the CoE app.
 */
public class PALRepositoryModel {

	/**
	 * The table name that PALRepository queries.
	 */
	public static final String DATABASE_ENTITY = "APP_ACT_COE_PAL_REPOSITORY";

	/**
	 * Row id (ID), the key that PALRepository.getInstance looks up.
	 */
	private String id;
	private String wsId;
	private String name;
	/**
	 * Column PLVERSIONID; PALRepository.getCoeUseProcessLevelByRid matches on it.
	 */
	private String versionId;
	private String filePath;
	/**
	 * Set from ISUSE: true only when the column is 1.
	 */
	private boolean use;

	public PALRepositoryModel() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * The workspace the model belongs to.
	 */
	public String getWsId() {
		return wsId;
	}

	public void setWsId(String wsId) {
		this.wsId = wsId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The id shared by all versions of the model (rid).
	 */
	public String getVersionId() {
		return versionId;
	}

	public void setVersionId(String versionId) {
		this.versionId = versionId;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * Whether this is the version in use.
	 */
	public boolean isUse() {
		return use;
	}

	public void setUse(boolean use) {
		this.use = use;
	}
}
