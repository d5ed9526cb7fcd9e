/*
 * Holds one role as a mutable bean: id, name, description, number, category, look-and-feel, five
 * extension strings, order index and create and update timestamps. Most string getters turn a null
 * field into an empty string and store it. getCategoryName stores a fixed default label when
 * UtilString.isEmpty reports the category empty, so reading the bean, and setModel, can change its
 * state. The display methods join category and name with a slash, either from the stored values or
 * from I18nMetadataUtil lookups in the current user language.
 */
package com.evvalio.bpms.org.model.impl;

import com.evvalio.bpms.commons.mvc.model.PlatformMetaModelBean;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nMetadataUtil;
import com.evvalio.i18n.I18nRes;

import java.sql.Timestamp;

/**
 * RoleModel的实现类
 */
public class RoleModelImpl extends PlatformMetaModelBean implements RoleModel {

	public final static String DATABASE_ENTITY="ORGROLE";
	public final static String DESIGN_DATABASE_ENTITY="ORGDESIGNROLE";
	
	public final static String FIELD_ID = "ID";
	
	public final static String FIELD_ROLE_NAME="ROLENAME";
	
	public final static String FIELD_ROLE_DESC="ROLEDESC";
	
	public final static String FIELD_ROLE_NO="ROLENO";
	
	public final static String FIELD_ORDER_INDEX="ORDERINDEX";
	
	public final static String FIELD_CATEGORYNAME="CATEGORYNAME";
	
	public final static String FIELD_LOOKANDFEEL="LOOKANDFEEL";
	
	public final static String FIELD_EXT1="EXT1";
	public final static String FIELD_EXT2="EXT2";
	public final static String FIELD_EXT3="EXT3";
	public final static String FIELD_EXT4="EXT4";
	public final static String FIELD_EXT5="EXT5";
	public final static String FIELD_CREATEDATE="CREATEDATE";
	public final static String FIELD_UPDATEDATE="UPDATEDATE";
	private static final long serialVersionUID = 1L;
	
	/**
	 * Copies every property from another RoleModelImpl through its getters, and an argument of any
	 * other type fails the cast. Because the getters normalize, a null name on the source arrives
	 * here as "" and an empty category arrives as the default label.
	 */
	public void setModel(Object model) {
		RoleModelImpl m = (RoleModelImpl)model;
		setId(m.getId());
		setCategoryName( m.getCategoryName());
		setName(m.getName());
		setDesc(m.getDesc());
		setNo(m.getNo());
		setOrderIndex(m.getOrderIndex());
		setLookAndFeel(m.getLookAndFeel());
		setExt1(m.getExt1());
		setExt2(m.getExt2());
		setExt3(m.getExt3());
		setExt4(m.getExt4());
		setExt5(m.getExt5());
		setCreateDate(m.getCreateDate());
		setUpdateDate(m.getUpdateDate());
	}
	
	private String id;
	private String name;
	private String desc;
	private String no;
	private String categoryName;
	/**
	 * Starts at -1, so a role that was never given an order reports -1.
	 */
	private int orderIndex = -1;
	private String lookAndFeel;
	private String ext1;
	private String ext2;
	private String ext3;
	private String ext4;
	private String ext5;
	private Timestamp createDate;
	private Timestamp updateDate;
	
	@Override
	public String getId() {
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
		if(this.name == null){
			this.name = "";
		}
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getDesc() {
		if(this.desc == null){
			this.desc = "";
		}
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
	
	@Override
	public String getNo() {
		if(this.no == null){
			this.no = "";
		}
		return no;
	}

	public void setNo(String no) {
		this.no = no;
	}
	
	@Override
	public String getCategoryName() {
		// The default label is written back into the field, so later reads, including
		// getCategoryNameI18N, see it.
		if(UtilString.isEmpty(this.categoryName)){
			this.categoryName = "未分类";
		}
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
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
	public java.sql.Timestamp getCreateDate() {
		return createDate;
	}

	public void setCreateDate(java.sql.Timestamp createDate) {
		this.createDate = createDate;
	}

	@Override
	public java.sql.Timestamp getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(java.sql.Timestamp updateDate) {
		this.updateDate = updateDate;
	}

	@Override
	public String toString() {
		// Uses the normalizing getters: id "r1", no category and name "Admin" give "r1:", then the
		// default label, then "/Admin".
		return getId()+":"+getCategoryName()+"/"+getName();
	}
	
	@Override
	public String toName() {
		return getCategoryName()+"/"+getName();
	}

	@Override
	public String toNameI18N() {
		// Calls getCategoryNameI18N before getNameI18N; both read raw fields rather than the
		// getters.
		return getCategoryNameI18N()+"/"+getNameI18N();
	}

	@Override
	public String getNameI18N() {
		// Reads this.id and this.name directly, so a null field is passed on as null instead of
		// the empty string the getters would give. The key prefix is ROLE_NAME_, and the language
		// comes from I18nRes.getUserLanguage.
		return I18nMetadataUtil.findValue("ROLE_NAME_", this.id, I18nRes.getUserLanguage() , this.name);
	}

	@Override
	public String getCategoryNameI18N() {
		// Passes the raw category as both the key and the last argument, under prefix
		// ROLE_GROUPNAME_; it sees the default label only if getCategoryName has already stored
		// it.
		return I18nMetadataUtil.findValue("ROLE_GROUPNAME_", this.categoryName, I18nRes.getUserLanguage() , this.categoryName);
	}
	
}
