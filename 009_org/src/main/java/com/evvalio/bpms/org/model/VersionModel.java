/*
 * Getter-only, serializable view of a version: number, description, order index, an integer state,
 * three extension fields, and create and archive times.
 */
package com.evvalio.bpms.org.model;

import java.io.Serializable;
import java.sql.Timestamp;

public interface VersionModel extends Serializable {
	public String getId();
	public String getVersionNo();
	public String getDesc();
	public int getOrderIndex();
	public int getVersionState();
	public String getExt1();
	public String getExt2();
	public String getExt3();
	public Timestamp getCreateDate();
	public Timestamp getArchiveDate();
}
