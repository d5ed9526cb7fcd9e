/*
 * Holds one company row as a mutable bean: column-name constants, string properties that turn null
 * into "" on first read, a validity test over the closed flag and the date window, and a localized
 * name lookup. setModel copies another instance through its getters, so null strings on the source
 * become "" on both beans, while Timestamp references are shared rather than copied. equals and
 * hashCode both go through getId(), so two beans that never got an id count as equal and hash
 * alike.
 */
package com.evvalio.bpms.org.model.impl;

import com.evvalio.bpms.commons.mvc.model.PlatformMetaModelBean;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.i18n.I18nMetadataUtil;
import com.evvalio.i18n.I18nRes;

import java.sql.Timestamp;

/**
 * Mutable company bean held by CompanyCache; the FIELD_ constants name the ORGCOMPANY columns.
 * String getters store "" in place of null, so they never return null. Equality and hash use the
 * id only.
 */
public class CompanyModelImpl extends PlatformMetaModelBean implements CompanyModel {
	public static final String DATABASE_ENTITY = "ORGCOMPANY";
	public static final String DESIGN_DATABASE_ENTITY = "ORGDESIGNCOMPANY";

	public static final String FIELD_ID = "ID";
	public static final String FIELD_COMPANY_NAME = "COMPANYNAME";
	public static final String FIELD_COMPANY_DESC = "COMPANYDESC";
	public static final String FIELD_COMPANY_TYPE = "COMPANYTYPE";
	public static final String FIELD_COMPANY_NO = "COMPANYNO";
	public static final String FIELD_ORDERINDEX = "ORDERINDEX";
	public static final String FIELD_LOOKANDFEEL = "LOOKANDFEEL";
	/**
	 * Spelled as the column is; the Java field is workCalendar, and getWorkcanlendar() returns
	 * that same field under this spelling.
	 */
	public static final String FIELD_WORKCANLENDAR = "WORKCANLENDAR";
	public static final String FIELD_EXT1 = "EXT1";
	public static final String FIELD_EXT2 = "EXT2";
	public static final String FIELD_EXT3 = "EXT3";
	public static final String FIELD_EXT4 = "EXT4";
	public static final String FIELD_EXT5 = "EXT5";
	public static final String FIELD_CLOSED = "CLOSED";
	public static final String FIELD_CLOSEDATE = "CLOSEDATE";
	public static final String FIELD_BEGINDATE = "BEGINDATE";
	public static final String FIELD_ENDDATE = "ENDDATE";
	public static final String FIELD_CREATEDATE = "CREATEDATE";
	public static final String FIELD_UPDATEDATE = "UPDATEDATE";

	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private String desc;
	private String type;
	private String no;
	/**
	 * A primitive with no empty default: an unset bean reports 0.
	 */
	private int orderIndex;
	private String lookAndFeel;
	private String workCalendar;
	private String ext1;
	private String ext2;
	private String ext3;
	private String ext4;
	private String ext5;
	/**
	 * A SaaS tenant company carries the date its subscription started.
	 */
	private boolean saaSModel;
	/**
	 * May stay null; unlike the strings, no Timestamp getter substitutes a default.
	 */
	private Timestamp subscribeDate;
	/**
	 * When true, isValid() returns false at once, whatever the begin and end dates say.
	 */
	private boolean closed;
	private Timestamp closeDate;
	private Timestamp beginDate;
	private Timestamp endDate;
	private Timestamp createDate;
	private Timestamp updateDate;

	/**
	 * Copies every field from another CompanyModelImpl; any other type throws ClassCastException.
	 * A null model leaves this bean as it is.
	 */
	public void setModel(Object model) {
		if (model == null) {
			return;
		}
		// Reading through impl's getters writes "" into impl's own null string fields as a side
		// effect, so the source bean changes too.
		CompanyModelImpl impl = (CompanyModelImpl) model;
		setId(impl.getId());
		setName(impl.getName());
		setDesc(impl.getDesc());
		setType(impl.getType());
		setNo(impl.getNo());
		setOrderIndex(impl.getOrderIndex());
		setLookAndFeel(impl.getLookAndFeel());
		setWorkCalendar(impl.getWorkCalendar());
		setExt1(impl.getExt1());
		setExt2(impl.getExt2());
		setExt3(impl.getExt3());
		setExt4(impl.getExt4());
		setExt5(impl.getExt5());
		setSaaSModel(impl.isSaaSModel());
		// Timestamp is mutable and only the reference is passed, so a later setTime on either
		// bean's date shows in the other.
		setSubscribeDate(impl.getSubscribeDate());
		setClosed(impl.isClosed());
		setCloseDate(impl.getCloseDate());
		setBeginDate(impl.getBeginDate());
		setEndDate(impl.getEndDate());
		setCreateDate(impl.getCreateDate());
		setUpdateDate(impl.getUpdateDate());
	}

	@Override
	public String getId() {
		// The default is stored, not just returned: after the first read the field holds "", and a
		// later setId(null) makes it null again until the next read.
		if (this.id == null) {
			this.id = "";
		}
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getName() {
		if (this.name == null) {
			this.name = "";
		}
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getDesc() {
		if (this.desc == null) {
			this.desc = "";
		}
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Override
	public String getType() {
		if (this.type == null) {
			this.type = "";
		}
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String getNo() {
		if (this.no == null) {
			this.no = "";
		}
		return no;
	}

	public void setNo(String no) {
		this.no = no;
	}

	@Override
	public int getOrderIndex() {
		return orderIndex;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}

	@Override
	public String getLookAndFeel() {
		if (this.lookAndFeel == null) {
			this.lookAndFeel = "";
		}
		return lookAndFeel;
	}

	public void setLookAndFeel(String lookAndFeel) {
		this.lookAndFeel = lookAndFeel;
	}

	/**
	 * Reads the same field as getWorkCalendar(), under the column's spelling.
	 */
	@Override
	public String getWorkcanlendar() {
		return getWorkCalendar();
	}

	@Override
	public String getWorkCalendar() {
		if (this.workCalendar == null) {
			this.workCalendar = "";
		}
		return workCalendar;
	}

	public void setWorkCalendar(String workCalendar) {
		this.workCalendar = workCalendar;
	}

	@Override
	public String getExt1() {
		if (this.ext1 == null) {
			this.ext1 = "";
		}
		return ext1;
	}

	public void setExt1(String ext1) {
		this.ext1 = ext1;
	}

	@Override
	public String getExt2() {
		if (this.ext2 == null) {
			this.ext2 = "";
		}
		return ext2;
	}

	public void setExt2(String ext2) {
		this.ext2 = ext2;
	}

	@Override
	public String getExt3() {
		if (this.ext3 == null) {
			this.ext3 = "";
		}
		return ext3;
	}

	public void setExt3(String ext3) {
		this.ext3 = ext3;
	}

	@Override
	public String getExt4() {
		if (this.ext4 == null) {
			this.ext4 = "";
		}
		return ext4;
	}

	public void setExt4(String ext4) {
		this.ext4 = ext4;
	}

	@Override
	public String getExt5() {
		if (this.ext5 == null) {
			this.ext5 = "";
		}
		return ext5;
	}

	public void setExt5(String ext5) {
		this.ext5 = ext5;
	}

	@Override
	public boolean isSaaSModel() {
		return saaSModel;
	}

	public void setSaaSModel(boolean saaSModel) {
		this.saaSModel = saaSModel;
	}

	@Override
	public Timestamp getSubscribeDate() {
		return subscribeDate;
	}

	public void setSubscribeDate(Timestamp subscribeDate) {
		this.subscribeDate = subscribeDate;
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	@Override
	public Timestamp getCloseDate() {
		return closeDate;
	}

	public void setCloseDate(Timestamp closeDate) {
		this.closeDate = closeDate;
	}

	@Override
	public Timestamp getBeginDate() {
		return beginDate;
	}

	public void setBeginDate(Timestamp beginDate) {
		this.beginDate = beginDate;
	}

	@Override
	public Timestamp getEndDate() {
		return endDate;
	}

	public void setEndDate(Timestamp endDate) {
		this.endDate = endDate;
	}

	@Override
	public Timestamp getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Timestamp createDate) {
		this.createDate = createDate;
	}

	@Override
	public Timestamp getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(Timestamp updateDate) {
		this.updateDate = updateDate;
	}

	/**
	 * A company is valid while it is open and the current time lies within its begin and end
	 * dates; a missing date leaves that side open.
	 */
	@Override
	public boolean isValid() {
		if (closed) {
			return false;
		}
		// The clock is read once so both bounds are compared against the same instant.
		long now = System.currentTimeMillis();
		// Both comparisons are strict, so the bounds count as valid: with beginDate at 1000 ms and
		// now at 1000, 1000 < 1000 is false and the check passes.
		if (beginDate != null && now < beginDate.getTime()) {
			return false;
		}
		// With endDate at 5000 ms, now = 5000 is still valid and only now = 5001 returns false.
		if (endDate != null && now > endDate.getTime()) {
			return false;
		}
		return true;
	}

	@Override
	public String getNameI18N() {
		// The plain name is the fallback when no translation is stored for the user's language.
		return I18nMetadataUtil.findValue(I18nMetadataUtil.META_TYPE_COMPANY_NAME, this.id, I18nRes.getUserLanguage(), this.name);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o instanceof CompanyModelImpl) {
			// getId() on both sides makes null ids compare as "", and reading o's id also stores
			// "" into o.
			return ((CompanyModelImpl) o).getId().equals(getId());
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Matches equals by hashing the id; changing the id while the bean sits in a hash-based
		// set or map keeps it under the old bucket.
		return getId().hashCode();
	}

}
