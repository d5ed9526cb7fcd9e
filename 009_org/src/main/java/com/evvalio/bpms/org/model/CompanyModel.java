/*
 * Getter-only, serializable view of a company: identity and display fields, five extension fields,
 * SaaS and subscription data, and the closed flag with begin, end, close, create and update
 * timestamps. ORGExpiredJob reads isClosed, getBeginDate and getEndDate to decide whether to close
 * a company.
 */
package com.evvalio.bpms.org.model;

import java.io.Serializable;
import java.sql.Timestamp;

public interface CompanyModel extends Serializable {
	public String getId();
	public String getName();
	public String getDesc();
	public String getType();
	public String getNo();
	public int getOrderIndex();
	public String getWorkcanlendar();
	public String getWorkCalendar();
	public String getLookAndFeel();
	public String getExt1();
	public String getExt2();
	public String getExt3();
	public String getExt4();
	public String getExt5();
	public boolean isSaaSModel();
	public Timestamp getSubscribeDate();
	public boolean isClosed();
	public Timestamp getCloseDate();
	public Timestamp getBeginDate();
	public Timestamp getEndDate();
	public Timestamp getCreateDate();
	public Timestamp getUpdateDate();
	public boolean isValid();
	public String getNameI18N();
}
