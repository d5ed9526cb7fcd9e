/*
 * Read-only view of a patch record, with one getter per SYS_PATCH column, which VersionPatchDao
 * reads on insert and returns from queries.
 */
package com.evvalio.bpms.commons.patch.model;

import java.sql.Timestamp;

public abstract interface VersionModel {
	public abstract String getId();

	public abstract String getDownloadid();

	public abstract String getVersionid();

	public abstract String getOpstate();

	public abstract Timestamp getOpdate();

	public abstract String getMd5digest();

	public abstract String getIsdegrade();

	public abstract String getReleasetype();
}
