/*
 * Holds one team as a mutable bean with name, description, closed flag, type, order, creator,
 * parent id, group flag, extension strings and timestamps. String getters replace null with "" and
 * store it, and getParentId stores "0" for an empty parent, which getPathName treats as the top of
 * the tree. getPathName climbs the parents through TeamCache to build a slash path, then adds a
 * localized label chosen from this team's type. getNameI18N resolves the name through
 * I18nMetadataUtil.
 */
package com.evvalio.bpms.org.model.impl;

import com.evvalio.bpms.commons.mvc.model.PlatformMetaModelBean;
import com.evvalio.bpms.org.cache.TeamCache;
import com.evvalio.bpms.org.constant.TeamConst;
import com.evvalio.bpms.org.model.TeamModel;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nMetadataUtil;
import com.evvalio.i18n.I18nRes;

import java.sql.Timestamp;

/**
 * 团队的pojo类
 */
public class TeamModelImpl extends PlatformMetaModelBean implements TeamModel {
	
	public final static String DATABASE_ENTITY = "ORGTEAM";
	public final static String DESIGN_DATABASE_ENTITY = "ORGDESIGNTEAM";
	
	public final static String FIELD_ID = "ID";
	public final static String FIELD_TEAM_NAME="TEAMNAME";
	public final static String FIELD_TEAM_DESC="TEAMDESC";
	public final static String FIELD_CLOSED="CLOSED";
	public final static String FIELD_TEAM_TYPE="TEAMTYPE";
	public final static String FIELD_ORDER_INDEX="ORDERINDEX";
	public final static String FIELD_CREATEUSER="CREATEUSER";
	public final static String FIELD_PARENTID="PARENTID";
	public final static String FIELD_ISGROUP="ISGROUP";
	public final static String FIELD_EXT1="EXT1";
	public final static String FIELD_EXT2="EXT2";
	public final static String FIELD_EXT3="EXT3";
	public final static String FIELD_EXT4="EXT4";
	public final static String FIELD_EXT5="EXT5";
	public final static String FIELD_CREATEDATE="CREATEDATE";
	public final static String FIELD_UPDATEDATE="UPDATEDATE";
	
	private static final long serialVersionUID = 1L;

	private String id;// 团队Id
	private String name;// 团队名称
	private String desc;// 团队描述
	private boolean closed;// 是否禁用

	private int type = 0;// 团队类别，0:公共，1:私有
	private int orderIndex;
	private String createUser;// 创建者
	private String parentId;
	private boolean isGroup;
	private String ext1;
	private String ext2;
	private String ext3;
	private String ext4;
	private String ext5;
	private Timestamp createDate;
	private Timestamp updateDate;

	/**
	 * Copies every property from another TeamModelImpl through its getters, so an empty parent on
	 * the source is stored here as "0" and null strings as "".
	 */
	public void setModel(Object model) {
		TeamModelImpl m = (TeamModelImpl) model;
		setClosed(m.isClosed());
		setId(m.getId());
		setName(m.getName());
		setDesc(m.getDesc());
		setTeamType(m.getTeamType());
		setOrderIndex(m.getOrderIndex());
		setCreateUser(m.getCreateUser());
		setParentId(m.getParentId());
		setIsGroup(m.isGroup());
		setExt1(m.getExt1());
		setExt2(m.getExt2());
		setExt3(m.getExt3());
		setExt4(m.getExt4());
		setExt5(m.getExt5());
		setCreateDate(m.getCreateDate());
		setUpdateDate(m.getUpdateDate());
	}

	public String getId() {
		if (this.id == null) {
			this.id = "";
		}
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDesc() {
		if (this.desc == null) {
			this.desc = "";
		}
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getName() {
		if (this.name == null) {
			this.name = "";
		}
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean disabled) {
		this.closed = disabled;
	}

	public int getTeamType() {
		return type;
	}

	public void setTeamType(int teamType) {
		this.type = teamType;
	}

	public int getOrderIndex() {
		return orderIndex;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}

	public String getCreateUser() {
		if (this.createUser == null) {
			this.createUser = "";
		}
		return createUser;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}
	
	public String getParentId() {
		// Both null and whatever UtilString.isEmpty counts as empty become "0", which is written
		// back into the field.
		if(UtilString.isEmpty(parentId)){
			parentId="0";
		}
		return parentId;
	}
	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
	
	public void setIsGroup(boolean isGroup) {
		this.isGroup = isGroup;
	}
	
	public boolean isGroup() {
		return isGroup;
	}
	
	public String getExt1() {
		if (this.ext1 == null) {
			this.ext1 = "";
		}
		return ext1;
	}
	
	public void setExt1(String ext1) {
		this.ext1 = ext1;
	}
	
	public String getExt2() {
		if (this.ext2 == null) {
			this.ext2 = "";
		}
		return ext2;
	}
	
	public void setExt2(String ext2) {
		this.ext2 = ext2;
	}
	
	public String getExt3() {
		if (this.ext3 == null) {
			this.ext3 = "";
		}
		return ext3;
	}
	
	public void setExt3(String ext3) {
		this.ext3 = ext3;
	}
	
	public String getExt4() {
		if (this.ext4 == null) {
			this.ext4 = "";
		}
		return ext4;
	}
	
	public void setExt4(String ext4) {
		this.ext4 = ext4;
	}
	
	public String getExt5() {
		if (this.ext5 == null) {
			this.ext5 = "";
		}
		return ext5;
	}
	
	public void setExt5(String ext5) {
		this.ext5 = ext5;
	}
	
	public java.sql.Timestamp getCreateDate() {
		return createDate;
	}

	public void setCreateDate(java.sql.Timestamp createDate) {
		this.createDate = createDate;
	}

	public java.sql.Timestamp getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(java.sql.Timestamp updateDate) {
		this.updateDate = updateDate;
	}
	@Override
	public String getPathName() {
		StringBuilder pathName=new StringBuilder();
		// The type is read from this team before the walk, so ancestors' types never affect the
		// prefix.
		int teamType = 0;
		TeamModel teamModel = this;
		teamType = teamModel.getTeamType();
		//沿上级团队逐级向上拼接路径
		for(;teamModel!=null;){
			// Each pass prepends one segment, and the root check comes after the append, so the
			// root's own name is included. For example, team "Dev" whose parent "t1" is "Eng" with
			// parent "0" yields "/Eng/Dev".
			pathName.insert(0,"/"+teamModel.getName());
			if("0".equals(teamModel.getParentId())){
				break;
			}
			// When TeamCache.getModel returns null, the loop ends and the path starts at the last
			// team found.
			teamModel=TeamCache.getModel(teamModel.getParentId());
		}
		// A type equal to neither TEAM_TYPE_PUBLIC nor TEAM_TYPE_PRIVATE leaves the path with no
		// prefix; otherwise the label goes before the leading slash, giving the label followed by
		// "/Eng/Dev".
		if (TeamConst.TEAM_TYPE_PUBLIC == teamType) {
			pathName.insert(0, I18nRes.findValue("_bpm.platform", "公共群组"));
		} else if (TeamConst.TEAM_TYPE_PRIVATE == teamType) {
			pathName.insert(0, I18nRes.findValue("_bpm.platform", "私有群组"));
		}
		return pathName.toString();

	}
	@Override
	public String getNameI18N() {
		// Passes the raw id and name fields under prefix TEAM_NAME_ with the current user
		// language, so unset fields go through as null rather than "".
		return I18nMetadataUtil.findValue("TEAM_NAME_", this.id, I18nRes.getUserLanguage() , this.name);
	}
	
}
