/*
 * Getter-only, serializable view of a role: name and category, each also in a localized form, plus
 * number, order index, look-and-feel, five extension fields, and create and update times.
 */
package com.evvalio.bpms.org.model;

import java.io.Serializable;
import java.sql.Timestamp;

public interface RoleModel extends Serializable {
	public String getId();
	public String getName();
	public String getDesc();
	public String getCategoryName();
	public String getNo();
	public int getOrderIndex();
	public String getLookAndFeel();
	public String getExt1();
	public String getExt2();
	public String getExt3();
	public String getExt4();
	public String getExt5();
	public Timestamp getCreateDate();
	public Timestamp getUpdateDate();
	@Override
	public String toString();
	public String toName();
	public String toNameI18N();
	public String getNameI18N();
	public String getCategoryNameI18N();
	
}
